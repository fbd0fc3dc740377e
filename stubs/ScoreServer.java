/*
 * Stand-in for the game's score server (www.scores.example), which cannot be
 * had here: keeps every submitted score in memory and answers the top ten from
 * what it holds. The game reaches it through the JVM's HTTP proxy setting
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT).
 *
 * Run: java stubs/ScoreServer.java PORT
 *
 * GET /backend/scoresubmission.asp?game=G&name=N&score=S&series=X&email=E&country=C
 *     -> 200 "OK\n", or 400 "BAD SCORE\n" if the score is missing or not a number
 * GET /backend/topten.asp?game=G
 *     -> 200, best ten of game G (all games if absent), one "NAME|SCORE|COUNTRY\n" each
 * anything else -> 404
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class ScoreServer {

	static class Entry {
		String game, name, email, country;
		int score;
	}

	static final List<Entry> entries = Collections.synchronizedList(new ArrayList<Entry>());

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ScoreServer::handle);
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.start();
		System.out.println("score server on 127.0.0.1:" + port);
	}

	static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
			if ("/backend/scoresubmission.asp".equals(path)) {
				Entry e = new Entry();
				e.game = q.getOrDefault("game", "");
				e.name = q.getOrDefault("name", "");
				e.email = q.getOrDefault("email", "");
				e.country = q.getOrDefault("country", "");
				try {
					e.score = Integer.parseInt(q.getOrDefault("score", ""));
				} catch (NumberFormatException nfe) {
					System.out.println("submit " + e.name + " BAD SCORE");
					reply(ex, 400, "BAD SCORE\n");
					return;
				}
				entries.add(e);
				System.out.println("submit " + e.name + " " + e.score);
				reply(ex, 200, "OK\n");
			} else if ("/backend/topten.asp".equals(path)) {
				String game = q.get("game");
				List<Entry> list = new ArrayList<Entry>();
				synchronized (entries) {
					for (Entry e : entries)
						if (game == null || game.equals(e.game))
							list.add(e);
				}
				// stable sort: equal scores keep their submission order
				list.sort((a, b) -> Integer.compare(b.score, a.score));
				StringBuilder sb = new StringBuilder();
				int n = Math.min(10, list.size());
				for (int i = 0; i < n; i++) {
					Entry e = list.get(i);
					sb.append(clean(e.name)).append('|').append(e.score).append('|').append(clean(e.country)).append('\n');
				}
				System.out.println("topten " + n);
				reply(ex, 200, sb.toString());
			} else {
				reply(ex, 404, "NOT FOUND\n");
			}
		} finally {
			ex.close();
		}
	}

	static Map<String, String> parseQuery(String raw) throws UnsupportedEncodingException {
		Map<String, String> q = new HashMap<String, String>();
		if (raw == null)
			return q;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				q.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8").trim());
			} catch (IllegalArgumentException iae) {
				q.put(k, v.trim()); // malformed escape: keep it as it came
			}
		}
		return q;
	}

	static String clean(String s) {
		return s.replace('|', ' ').replace('\n', ' ').replace('\r', ' ');
	}

	static void reply(HttpExchange ex, int code, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		if (b.length > 0) {
			OutputStream os = ex.getResponseBody();
			os.write(b);
		}
	}
}
