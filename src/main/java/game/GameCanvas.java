/*
 * Runs every screen of the game from one integer state field: paint draws the screen for the
 * current state, and keyPressed moves between states. Startup goes from a loading bar (-1) to a
 * sound prompt (-11) or intro image (0), then to the menu (1). The menu delegates further to the
 * MenuButton's own sub-state, while gameplay (3) hands painting to the renderer and advances the
 * updater once per paint. Game over (11) leads to score submission through a country selector
 * (10), and score loading (12) leads to the score table (-4). The static page field and the reused
 * frameCount counter are shared across these states, so transitions reset them where later logic
 * counts from a known value.
 */
package game;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.BoardRenderer;
import unnamed.GameAssets;
import unnamed.GameWorld;

/**
 * Owns the game world and renderer and switches them in and out with state, so most transitions
 * also clear or reload images and labels to keep memory low.
 */
public final class GameCanvas extends Canvas {

	public GameMIDlet midlet;
	/**
	 * Values seen here are -11, -10, -4, -3, -1, 0, 1, 3, 6, 8, 10, 11 and 12. Only some of them
	 * have a paint case of their own; the rest fall through to the black clear with nothing drawn
	 * on top.
	 */
	public int state;
	/**
	 * A per-state counter advanced by paint. The loading bar, the idle screen -3 and the loading
	 * dots each read it differently, so entering those states depends on where it was left.
	 */
	int frameCount;

	/** Current page of the paged text screens; also carries the score handed to the score form. */
	public static int page;
	/**
	 * The menu's MenuButton; its own state selects the menu page, pending is the highlighted row,
	 * and alpha/active drive the highlight fade.
	 */
	MenuButton scene;
	/**
	 * Drawn by paintBackground. The game-over path reloads it from "/mbg" when startGame has set
	 * it to null.
	 */
	Image backgroundImage;
	/**
	 * Created lazily on the first score submission and dropped by releaseResources and
	 * returnToMenu.
	 */
	ScoreEntryForm scoreSender;
	/**
	 * Read by paintLoading for its finished flag and painted in state -4; it is nulled when the
	 * score table is left.
	 */
	ScoreTable loader;
	/**
	 * Country picker used in state 10; created on demand before the score form is shown.
	 */
	Entity selector;
	public GameAssets resources;
	GameWorld gameData;
	BoardRenderer renderer;
	/**
	 * Created on the first startGame; each later game reuses it through update().
	 */
	private GameUpdater updater;
	/**
	 * Ensures only one score-loading thread starts per visit to the loading screen.
	 */
	private boolean loaderStarted;
	private GameTicker ticker;

	/**
	 * The world is wired to the assets, renderer and this canvas before the ticker starts, because
	 * the first paint in state -1 already reads renderer.background.
	 */
	public GameCanvas(GameMIDlet midlet, GameAssets resources) {

		this.midlet = midlet;
		this.resources = resources;
		gameData = new GameWorld();
		gameData.utils = resources;
		renderer = new BoardRenderer(gameData);

		gameData.setRenderer(renderer);

		gameData.setMenu(this);
		state = -1;
		renderer.background = GameAssets.loadImage("/loading");

		ticker = new GameTicker(this, this);
		// First run after 1 ms, then every 90 ms; frame-counted timings below are in these ticks
		// when each tick leads to a paint.
		new Timer().schedule(ticker, 1L, 90L);
	}

	/**
	 * Sets page to 0 and frameCount to 0 so the game's screens start clean. Labels and the menu
	 * background are dropped because gameplay paints only through the renderer.
	 */
	public final void startGame() {
		frameCount = 0;
		state = 3;
		page = 0;
		if (updater == null)
			updater = new GameUpdater(this);
		else
			updater.update();
		renderer.labels = null;
		backgroundImage = null;
	}

	/**
	 * Both objects are recreated lazily by the score paths, so dropping them here only frees
	 * memory until the next submission.
	 */
	public final void releaseResources() {
		scoreSender = null;
		selector = null;
		System.gc();
	}

	public final void paint(Graphics gfx) {

		// Every state except gameplay starts from a black 320x320 square; the gameplay renderer
		// paints the full frame itself.
		if (state != 3) {
			gfx.setColor(0);
			gfx.fillRect(
					0,
					0,
					320,
					320);
		}

		switch (state) {

		// Idle screen: the counter climbs to 20 and then holds there, since reaching 21 is
		// immediately undone; keyPressed leaves this state on fire.
		case -3:
			gfx.setColor(
					0);
			gfx.fillRect(0, 0, GameAssets.screenWidth,
					GameAssets.screenHeight);

			if (++frameCount == 21) {
				frameCount--;
			}
			return;
		// Startup loading screen with the loading image centred on white.
		case -1:
			Graphics g = gfx;
			GameCanvas canvas = this;
			g.setColor(0xffffff);
			g.fillRect(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
			g.drawImage(
					canvas.renderer.background,
					GameAssets.screenWidth / 2,
					GameAssets.screenHeight / 2,
					Graphics.HCENTER | Graphics.VCENTER);
			canvas.frameCount++;
			// progress bar; the counter speeds up and slows down over parts of the range
			if (canvas.frameCount <= 105
					&& canvas.frameCount >= 5) {
				if (canvas.frameCount > 10
						&& canvas.frameCount <= 90) {
					canvas.frameCount++;
				}
				if (canvas.frameCount > 15
						&& canvas.frameCount <= 60) {
					canvas.frameCount--;
				}
				g.setColor(0xff0000);
				// The 100-pixel outline is centred horizontally 15 px above the bottom, and the
				// fill width frameCount-5 grows from 0 to 100 across the range.
				g.fillRect((GameAssets.screenWidth - 100) / 2, GameAssets.screenHeight - 15,
						canvas.frameCount - 5, 3);
				g.setColor(0x000000);
				g.drawRect((GameAssets.screenWidth - 100) / 2, GameAssets.screenHeight - 15,
						100, 3);
			}
			switch (canvas.frameCount) {
			default:
				break;
			// Clearing the reference before loading lets the loading image be reclaimed while the
			// next one loads. The "N40" model skips the sound prompt and goes straight to the
			// intro.
			case 106:

				if (GameAssets.deviceModel == "N40") {
					canvas.renderer.background = null;
					canvas.renderer.background = GameAssets
							.loadImage("/intro");
					canvas.state = 0;
				} else {
					canvas.renderer.background = null;
					canvas.renderer.background = GameAssets
							.loadImage("/sound");
					canvas.state = -11;
				}
			}
			return;
		// Intro screen: the full-screen image that the fire key replaces with the menu.
		case 0: // '\0'

			gfx.drawImage(
					renderer.background,
					0,
					0,
					Graphics.LEFT | Graphics.TOP);

			return;

		// Game-over screen: a title image, a subtitle image and the final score stacked down the
		// middle.
		case 11: // '\013'
			gfx.setColor(
					0);
			gfx.fillRect(
					0,
					0,
					GameAssets.screenWidth,
					GameAssets.screenHeight);
			paintBackground(
					gfx);

			int imageY;
			// On "N40" the title sits at y 5; elsewhere its bottom edge touches the vertical
			// midpoint.
			if (GameAssets.deviceModel == "N40") {
				imageY = 5;
			} else {
				imageY = GameAssets.screenHeight / 2
						- renderer.background.getHeight();
			}

			gfx.drawImage(
					renderer.background,
					GameAssets.screenWidth / 2,
					imageY,
					Graphics.HCENTER | Graphics.TOP);

			int y = imageY + (5 + renderer.background.getHeight());

			gfx.drawImage(
					renderer.subtitleImage,
					GameAssets.screenWidth / 2,
					y,
					Graphics.HCENTER | Graphics.TOP);

			// The score sits below the subtitle, separated by the subtitle height, one digit image
			// height and 5 px.
			renderer.drawNumber(gfx, renderer.numberImages, GameAssets.screenWidth / 2,
					y += (renderer.subtitleImage.getHeight() + renderer.numberImages[0].getHeight() + 5), gameData.score,
					16, 1);

			// A zero score offers replay instead of submission, matching keyPressed state 11,
			// where star with score 0 or less restarts the game.
			if (gameData.score == 0) {
				drawSoftKeys("PLAY AGAIN(*)", "MENU(#)", gfx);
			} else {
				drawSoftKeys("SUBMIT(*)", "MENU(#)", gfx);
			}

			break;
		// The menu screen; what is drawn depends on the MenuButton's own state, not on this
		// canvas's state.
		case 1:
			MenuButton button = scene;
			Graphics menuGfx = gfx;
			MenuButton btn = button;
			menuGfx.setColor(0, 0, 0);
			menuGfx.fillRect(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
			btn.owner.paintBackground(
					menuGfx);
			switch (btn.state) {
			// List menus: 0 is the main menu and 99 the in-game menu (continue, restart, quit to
			// menu, exit in keyPressed). Rows are 19 px apart, with row graphics 5 px above each
			// label.
			case 0: // '\0'
			case 99:
				String[] items = btn.owner.resources.menuItems;
				int menuY = btn.owner.resources.textTop;
				int menuX = btn.owner.resources.textX;
				int itemHeight = 19;
				int x = menuX;
				int itemsTop = menuY;
				String[] labels = items;
				Graphics gg = menuGfx;
				MenuButton b2 = btn;

				for (int i = 0; i < labels.length; i++) {
					int rowY = itemsTop + i * itemHeight - 5;
					// The highlighted row redraws its pixel array with the current fade alpha;
					// zero pixels are left as fully transparent.
					if (i == b2.pending) {
						int centerX = GameAssets.screenWidth / 2;
						int[] px = b2.pixels;
						int rowYy = rowY;
						int[] pixels = px;
						int cx = centerX;
						Graphics gr = gg;
						MenuButton mb = b2;
						// apply the current fade alpha to every non-transparent pixel of the highlight
						int p = 0;
						while (p < pixels.length) {
							int red = (pixels[p] >> 16) & 0xff;
							int green = (pixels[p] >> 8) & 0xff;
							int blue = (pixels[p] & 0xff);
							if (pixels[p] != 0) {
								// The array is overwritten in place, so each frame replaces the
								// alpha of the previous frame rather than stacking on it.
								pixels[p] = (mb.alpha << 24) | (red << 16)
										| (green << 8) | (blue);
							}

							p++;
						}

						// Fade: active 1 lowers alpha by 20 until the next step would reach 0,
						// then active 2 raises it until the next step would reach 255, then 3
						// stops. From 255 it goes 235…15 and back up to 235. Up/down keys set
						// active to 1 again.
						switch (mb.active) {
						case 1: // '\001'
							if (mb.alpha - 20 > 0) {
								mb.alpha -= 20;
							} else {
								mb.active = 2;
							}
							break;
						case 2: // '\002'
							if (mb.alpha + 20 < 255) {
								mb.alpha += 20;
							} else {
								mb.active = 3;
							}
							break;
						}
						gr.drawImage(
								Image.createRGBImage(pixels, mb.owner.renderer.subtitleImage.getWidth(),
										mb.owner.renderer.subtitleImage
												.getHeight(), true),
								cx,
								rowYy,
								Graphics.TOP | Graphics.HCENTER);

						// A new RGB image is built every frame for the highlight, so a collection
						// is requested once it has been drawn.
						System.gc();
						gg.drawImage(
								b2.owner.renderer.background,
								GameAssets.screenWidth / 2,
								rowY - 1,
								Graphics.TOP | Graphics.HCENTER);
						WrappedText.drawText(
								gg,
								labels[i],
								x,
								itemsTop + i * itemHeight,
								GameAssets.fontImageAlt);
					} else {
						// Unselected rows use the plain icon in place of the faded highlight.
						gg.drawImage(
								b2.icon,
								GameAssets.screenWidth / 2,
								rowY,
								Graphics.HCENTER | Graphics.TOP);
						WrappedText.drawText(
								gg,
								labels[i],
								x,
								itemsTop + i * itemHeight,
								GameAssets.fontImageAlt);
					}
				}

				break;
			// Text pages drawn from GameAssets.wrappedText at the resource text origin.
			case 1: // '\001'
			case 2: // '\002'
			case 6: // '\006'
			case 7: // '\007'
			case 30: // '\036'
				Graphics gg2 = menuGfx;
				MenuButton b3 = btn;
				switch (btn.state) {
				case 1: // '\001'
				case 2: // '\002'
					GameAssets.wrappedText.drawLines(
							gg2,
							b3.owner.resources.textTop,
							b3.owner.resources.textX,
							GameAssets.fontImage);
					// Paged help screens show a navigation arrow keyed by the current page at y
					// 190.
					MenuButton.drawArrow(
							gg2,
							GameCanvas.page,
							GameAssets.screenWidth / 2,
							190);
					break;
				case 5: // '\005'
					GameAssets.wrappedText.drawLines(
							gg2,
							70,
							12,
							GameAssets.fontImage);
					break;
				// Confirmation text with its own YES/NO bar, positioned with softKeyOffset where
				// drawSoftKeys uses a fixed 11 px.
				case 7: // '\007'
					GameAssets.wrappedText.drawLines(
							gg2,
							b3.owner.resources.textTop,
							b3.owner.resources.textX,
							GameAssets.fontImage);
					gg2.setColor(0);
					gg2.fillRect(0, GameAssets.screenHeight - 15, GameAssets.screenWidth, 15);
					WrappedText.drawTextRight(
							gg2,
							"NO(#)",
							GameAssets.screenWidth - 2,
							GameAssets.screenHeight - b3.owner.resources.softKeyOffset,
							GameAssets.fontImage);
					WrappedText.drawTextCentered(
							gg2,
							"YES(*)",
							2,
							GameAssets.screenHeight - b3.owner.resources.softKeyOffset,
							GameAssets.fontImage);

					break;

				default:
					if (b3.state == 211) {
						WrappedText.drawText(
								gg2,
								"Time Mode",
								GameAssets.screenWidth / 2,
								b3.owner.resources.textTop - 20,
								GameAssets.fontImage);
					} else if (b3.state == 212) {
						WrappedText.drawText(
								gg2,
								"Build Mode",
								GameAssets.screenWidth / 2,
								b3.owner.resources.textTop - 20,
								GameAssets.fontImage);
					}
					GameAssets.wrappedText.drawLines(
							gg2,
							b3.owner.resources.textTop,
							b3.owner.resources.textX,
							GameAssets.fontImage);
				}
				break;
			// Local score table, with its top edge chosen per device model string; unlisted models
			// keep 0.
			case 3: // '\003'

				int tableTop = 0;
				if (GameAssets.deviceModel.equals("N60")
						|| GameAssets.deviceModel.equals("M2")
						|| GameAssets.deviceModel.equals("S4")) {
					tableTop = 77;
				} else if (GameAssets.deviceModel.equals("N240_320")
						|| GameAssets.deviceModel.equals("M3")
						|| GameAssets.deviceModel.equals("S3")) {
					tableTop = 122;
				} else if (GameAssets.deviceModel.equals("N40")
						|| GameAssets.deviceModel.equals("S1")
						|| GameAssets.deviceModel.equals("S2")
						|| (GameAssets.deviceModel.equals("SE1"))) {
					tableTop = 0;
				} else if (GameAssets.deviceModel.equals("N40_128_160")) {
					tableTop = 45;
				} else if (GameAssets.deviceModel.equals("BB_320_240")
						|| GameAssets.deviceModel.equals("N320_240")
						|| GameAssets.deviceModel.equals("M320_240")
						|| GameAssets.deviceModel.equals("S320_240")) {
					tableTop = 95;
				} else if (GameAssets.deviceModel.equals("BB_240_260")) {
					tableTop = 0;
				}
				y = tableTop;

				// Three equal columns fill the screen minus 40 px; for a 240-px screen, colWidth
				// is 66 and the 198-px table starts at x 21.
				int colWidth = (GameAssets.screenWidth - 40) / 3;
				int row;
				// Six bands, 17 px apart but 20 px tall so each overlaps the next by 3: a black
				// header, then alternating grey shades.
				for (row = 0; row <= 5; row++) {
					if (row == 0) {
						gfx.setColor(0, 0, 0);
					} else if (row % 2 == 1) {
						gfx.setColor(
								62,
								62,
								62);
					} else {
						gfx.setColor(
								42,
								42,
								42);
					}

					gfx.fillRect(
							(GameAssets.screenWidth - (colWidth * 3)) / 2,
							row * 17 + y,
							colWidth * 3,
							20);
				}

				gfx.setColor(0xFFFFFF);
				// A 1-px divider after the rank column, 102 px tall, which is six bands of 17.
				gfx.fillRect(
						(GameAssets.screenWidth - (colWidth * 3)) / 2
								+ colWidth,
						y,
						1,
						102);
				WrappedText.drawText(
						gfx,
						"TOP SCORE",
						GameAssets.screenWidth / 2,
						y - 9,
						GameAssets.fontImage);
				WrappedText.drawText(
						gfx,
						"RANK",
						(GameAssets.screenWidth - (colWidth * 3)) / 2
								+ colWidth / 2,
						y + 5,
						GameAssets.fontImage);
				WrappedText.drawText(
						gfx,
						"SCORE",
						(GameAssets.screenWidth - (colWidth * 3)) / 2
								+ colWidth * 2,
						y + 5,
						GameAssets.fontImage);
				gfx.setColor(0xFFFFFF);
				for (row = 0; row < 5; row++) {
					WrappedText.drawText(
							gfx,
							String.valueOf(row + 1),
							(GameAssets.screenWidth - (colWidth * 3)) / 2
									+ colWidth / 2,
							row * 17 + y + 20,
							GameAssets.fontImage);
					// Reads midlet.highScores[0..4], so that array needs at least five entries.
					WrappedText.drawText(
							gfx,
							String.valueOf(btn.owner.midlet.highScores[row]),
							(GameAssets.screenWidth - (colWidth * 3)) / 2
									+ colWidth * 2,
							row * 17 + y + 20,
							GameAssets.fontImage);

				}
				drawSoftKeys("", "BACK(#)", gfx);
				break;
			// Paged label screens (10 story, 5 about, 21 instructions, 4 notice) reading
			// renderer.labels, which loadText fills; pages here count from 1.
			case 4: // '\004'
			case 5: // '\005'
			case 10: // '\n'
			case 21: // '\025'

				y = 0;
				// First label of the page: with page 2 and linesPerPage 6 the loop draws labels 6
				// to 11, stopping early if the array ends.
				int labelIndex = (GameCanvas.page - 1) * btn.owner.resources.linesPerPage;
				int count = 0;
				for (; count < btn.owner.resources.linesPerPage; labelIndex++, count++) {
					if (btn.owner.renderer.labels.length <= labelIndex) {
						break;
					}
					// Lines are 11 px apart; the first line of the story screen is lifted 25 px,
					// and later lines drop 2 px.
					if (count == 0) {
						if (btn.state == 10) {
							y = -25;
						} else {
							y = 0;
						}
					} else {
						y = 2;
					}
					WrappedText.drawText(
							gfx,
							btn.owner.renderer.labels[labelIndex],
							GameAssets.screenWidth / 2,
							count * 11 + btn.owner.resources.textTop + y,
							GameAssets.fontImage);
				}
				// Arrows only when the labels are not exactly one page. Page 1 gets arrow 0, the
				// last full page gets arrow 1, and middle pages get both, 10 px apart. With 24
				// labels and 6 per page, page 4 is the last.
				if (btn.owner.renderer.labels.length != btn.owner.resources.linesPerPage) {
					if (GameCanvas.page - 1 == 0) {
						MenuButton.drawArrow(
								gfx,
								0,
								GameAssets.screenWidth / 2,
								count * 11 + btn.owner.resources.textTop + y);
					} else if (GameCanvas.page - 1 == btn.owner.renderer.labels.length / btn.owner.resources.linesPerPage - 1) {
						MenuButton.drawArrow(
								gfx,
								1,
								GameAssets.screenWidth / 2,
								count * 11 + btn.owner.resources.textTop + y);
					} else {
						MenuButton.drawArrow(
								gfx,
								1,
								GameAssets.screenWidth / 2,
								count * 11 + btn.owner.resources.textTop + y);
						MenuButton.drawArrow(
								gfx,
								0,
								GameAssets.screenWidth / 2,
								count * 11 + btn.owner.resources.textTop + y + 10);

					}
				}
				// Soft keys per screen; the story screen's right key starts the game, matching
				// keyPressed.
				if (btn.state == 4) {
					drawSoftKeys("CONTINUE(*)", "BACK(#)", gfx);
				} else if (btn.state == 7) {

					drawSoftKeys("YES(*)", "NO(#)", gfx);
				} else if (btn.state == 21) {
					drawSoftKeys("", "BACK(#)", gfx);
				} else if (btn.state == 10) {
					drawSoftKeys("BACK(*)", "START(#)", gfx);
				} else if (btn.state == 5) {
					drawSoftKeys("", "BACK(#)", gfx);
				}
				break;
			default:
				break;
			}
			return;
		// Background plus the animated "PLEASE WAIT" while scores load.
		case 12: // '\f'
			paintBackground(
					gfx);
			paintLoading(
					gfx);
			break;
		case 8: // '\b'
			paintBackground(
					gfx);
			break;
		// Country selection before score submission; the selector paints itself over the
		// background.
		case 10: // '\n'
			paintBackground(
					gfx);

			selector.paint(
					gfx);

			break;
		// Game logic advances once per paint, so game speed follows the paint rate.
		case 3: // '\003'
			renderer.paint(
					gfx);
			updater.tick();

			break;
		case 2: // '\002'
		case 9: // '\t'
		case 4: // '\004'
		case 5: // '\005'
		case 6: // '\006'
		case 7: // '\007'
		default:
			break;

		// Loaded score table, painted by the loader over the background.
		case -4:
			paintBackground(
					gfx);
			loader.paint(
					gfx);
			break;
		// Sound prompt with the image's bottom at mid-screen; star enables sound and hash disables
		// it.
		case -11:
			gfx.setColor(
					0xffffff);
			gfx.fillRect(
					0,
					0,
					GameAssets.screenWidth,
					GameAssets.screenHeight);
			gfx.drawImage(
					renderer.background,
					GameAssets.screenWidth / 2,
					GameAssets.screenHeight / 2,
					Graphics.BOTTOM | Graphics.HCENTER);
			drawSoftKeys("YES(*)", "NO(#)", gfx);
			break;
		}

	}

	/**
	 * Animated wait text that also starts and watches the score-loading thread.
	 */
	private void paintLoading(Graphics g) {

		WrappedText.drawText(
				g,
				"PLEASE WAIT",
				GameAssets.screenWidth / 2,
				GameAssets.screenHeight / 2,
				GameAssets.fontImage);
		// The counter wraps after 20 to 0, so the dot count frameCount/4 cycles through 0 to 5
		// dots.
		if (++frameCount > 20) {
			frameCount = 0;
		}
		for (int i = 0; i < frameCount / 4; i++) {
			WrappedText.drawText(
					g,
					".",
					GameAssets.screenWidth/ 2 - 10 + (i * 5),
					GameAssets.screenHeight/ 2 + 10,
					GameAssets.fontImage);
		}
		// The thread starts when the counter passes 1. Entering with a counter above 20 wraps it
		// to 0 and starts on the next paint; otherwise it counts up to 20 first.
		if (frameCount == 1 && !loaderStarted) {
			ScoreLoadThread thread = (new ScoreLoadThread(this));
			thread.start();
			loaderStarted = true;
		}
		// Moves to the table once the loader reports finished, with the counter reset for the next
		// screen.
		if (loader != null) {
			if (loader.finished) {
				state = -4;
				frameCount = 0;
			}
		}
	}

	/**
	 * mapKey's codes follow MIDP Canvas constants (1 up, 6 down, 2 left, 5 right, 8 fire) and the
	 * '*' (42) and '#' (35) key codes. Each check also accepts two per-device alternates from
	 * resources.
	 */
	public final void keyPressed(int keyCode) {
		getGameAction(keyCode);
		int key = GameAssets.mapKey(keyCode);

		switch (state) {
		case -3:
			if ((key == 8 || key == resources.keyFireA || key == resources.keyFireB)) {
				if (scene.state == -99) {
					scene.setState(0);

				} else {
					startGame();
				}
			}
			break;

		// Fire leaves the score table for the menu and clears the guard so the next visit loads
		// again; other keys go to the loader.
		case -4:
			if ((key == 8 || key == resources.keyFireA || key == resources.keyFireB)) {
				state = 1;
				scene.setState(0);
				loader = null;
				loaderStarted = false;
			} else {
				loader.keyPressed(key);
			}
			break;
		case -10:
			if ((key == 8 || key == resources.keyFireA || key == resources.keyFireB)) {
				state = 1;
				renderer.background = null;
			}
			break;
		// Star selects sound mode 1 and starts the menu, intro and effect sounds; hash selects
		// mode 2 and stops sounds. Both go to the intro image.
		case -11:
			if ((key == 42 || key == resources.keyStarA || key == resources.keyStarB)) {
				renderer.background = null;
				renderer.background = GameAssets.loadImage("/intro");
				state = 0;
				resources.soundMode = 1;
				resources.playMenuMusic();
				resources.playIntroMusic();
				resources.playSoundEffects();
				System.out.println("menu sound..");
			} else if ((key == 35 || key == resources.keyHashA || key == resources.keyHashB)) {
				resources.soundMode = 2;
				resources.stopSounds();
				renderer.background = null;
				renderer.background = GameAssets.loadImage("/intro");
				state = 0;
			}
			break;
		case 8:
			break;
		// A fresh MenuButton is built each time the intro is left, and the intro image is dropped
		// first.
		case 0:
			if ((key == 8 || key == resources.keyFireA || key == resources.keyFireB)) {
				renderer.background = null;
				backgroundImage = null;
				scene = new MenuButton(this, 0);
				state = 1;
				System.gc();
			}
			break;
		// Here the local state holds the MenuButton's state; it is passed to loadText as the
		// screen id.
		case 1: {
			MenuButton scene = this.scene;
			int pressed = key;

			MenuButton button = scene;
			int state;
			switch (state = scene.state) {

			// Fire moves from -200 to -20; -20 is entered directly below with page 1 and the
			// counter reset.
			case -200:
				if ((pressed == 8 || pressed == button.owner.resources.keyFireA || pressed == button.owner.resources.keyFireB)) {
					button.setState(-20);
				}
				break;

			// For ids 1 and 2, loadText only sets the page, so down switches page 0 to 1 and up
			// switches it back.
			case 2: // '\002'
				if ((pressed == 8 || pressed == button.owner.resources.keyFireA || pressed == button.owner.resources.keyFireB)) {

					button.setState(0);

					break;
				} else if ((pressed == 6 || pressed == button.owner.resources.keyDownA || pressed == button.owner.resources.keyDownB)) {
					if (page == 0) {
						button.owner.loadText(state, 1);
					}
					break;
				} else if (((pressed == 1 || pressed == button.owner.resources.keyUpA || pressed == button.owner.resources.keyUpB))
						&& page == 1) {
					button.owner.loadText(state, 0);

				}
				break;
			case 1:
				if ((pressed == 8 || pressed == button.owner.resources.keyFireA || pressed == button.owner.resources.keyFireB)) {
					button.setState(10);

					break;
				} else if ((pressed == 6 || pressed == button.owner.resources.keyDownA || pressed == button.owner.resources.keyDownB)) {
					if (page == 0) {
						button.owner.loadText(state, 1);
					}
					break;
				} else if (((pressed == 1 || pressed == button.owner.resources.keyUpA || pressed == button.owner.resources.keyUpB))
						&& page == 1) {
					button.owner.loadText(state, 0);

				}
				break;
			// Confirmation before submission. Star goes through the country selector with the
			// score passed in the static page; hash saves the score anonymously and returns to the
			// main menu.
			case 7:
				if ((pressed == 42 || pressed == button.owner.resources.keyStarA || pressed == button.owner.resources.keyStarB)) {
					if (button.owner.selector == null) {
						button.owner.selector = new Entity(button.owner);
					}
					if (button.owner.scoreSender == null) {
						button.owner.scoreSender = new ScoreEntryForm(button.owner.midlet);
					}
					page = button.owner.gameData.score;
					button.owner.scoreSender.setResult(
							true,
							page);

					button.owner.state = 10;

				} else if ((pressed == 35 || pressed == button.owner.resources.keyHashA || pressed == button.owner.resources.keyHashB)) {
					if (button.owner.scoreSender == null) {
						button.owner.scoreSender = new ScoreEntryForm(button.owner.midlet);
					}

					page = button.owner.gameData.score;
					button.owner.scoreSender.setResult(
							false,
							page);
					button.owner.scoreSender.saveAnonymous();

					button.setState(0);
					button.owner.state = 1;
				}
				break;
			// Any key leaves this page for sub-state 66 and canvas state 6.
			case 6:
				button.setState(66);
				button.owner.state = 6;
				break;

			case 3: // '\003'
				if ((pressed == 35 || pressed == button.owner.resources.keyHashA || pressed == button.owner.resources.keyHashB)) {
					button.setState(0);
				} else if ((pressed == 8 || pressed == button.owner.resources.keyFireA || pressed == button.owner.resources.keyFireB)) {

					button.setState(0);
				}
				break;
			// Star starts the global score load (state 12); hash goes back.
			case 4: // '\004'
				if ((pressed == 35 || pressed == button.owner.resources.keyHashA || pressed == button.owner.resources.keyHashB)) {
					button.setState(0);
				} else if ((pressed == 42 || pressed == button.owner.resources.keyStarA || pressed == button.owner.resources.keyStarB)) {
					button.owner.state = 12;

				}
				break;
			default:
				// On the main menu the row-to-screen mapping differs by model: "N40" maps rows 2-5
				// to 3, 4, 5 and exit, while other models use row 2 for startMusicOnly, rows 3-5
				// for 3, 4, 5, and row 6 for exit.
				if ((pressed == 8 || pressed == button.owner.resources.keyFireA || pressed == button.owner.resources.keyFireB)) {
					switch (button.state) {
					case 0: // '\0'
						switch (button.pending) {
						case 0: // '\0'
							if (GameAssets.deviceModel == "N40") {
								button.setState(10);
							} else {
								button.setState(10);
							}

							break;
						case 1: // '\001'
							if (GameAssets.deviceModel == "N40") {
								button.setState(21);
							} else {
								button.setState(21);
							}

							break;
						case 4: // '\004'
							if (GameAssets.deviceModel == "N40") {
								button.setState(5);
							} else {
								button.setState(4);
							}

							break;
						case 5: // '\005'
							if (GameAssets.deviceModel == "N40") {
								button.owner.resources.stopSounds();
								button.owner.midlet.exitApp();
							} else {
								button.setState(5);
							}

							break;
						case 2: // '\002'
							if (GameAssets.deviceModel == "N40") {
								button.setState(3);
							} else {
								button.owner.resources.startMusicOnly();
							}
							break;

						case 3: // '\003'
							if (GameAssets.deviceModel == "N40") {
								button.setState(4);
							} else {
								button.setState(3);
							}
							break;

						case 6: // '\006'
							if (GameAssets.deviceModel != "N40") {
								button.owner.resources.stopSounds();
								button.owner.midlet.exitApp();
							}

							break;
						default:
							break;
						}

						break;

					// In-game menu: continue resumes state 3 without resetting, restart calls
					// startGame, and quit frees the renderer and score objects before returning to
					// the main menu.
					case 99:
						switch (button.pending) {
						case 0:
							button.owner.state = 3;
							break;
						case 1:
							button.owner.startGame();
							break;
						case 2:
							button.owner.releaseResources();
							button.owner.renderer.release();
							button.owner.scene.setState(0);
							button.owner.state = 1;
							break;
						case 3:
							button.owner.midlet.exitApp();
							break;
						default:
							break;
						}
						break;

					// Row 0 returns to the main menu; any other row sets state -200 directly,
					// bypassing setState.
					case -20:
						switch (button.pending) {
						case 0:
							button.setState(0);
							break;

						default:
							button.owner.frameCount = 0;
							GameCanvas.page = 1;
							button.state = -200;

							break;
						}

						break;
					case 21: // '\025'
					case 5: // '\005'
						button.setState(0);
						break;
					// Fire on the story screen frees the renderer and menu items and starts the
					// game; the hash path below does the same except for stopping sounds.
					case 10: // '\n'

						GameCanvas.page = 0;
						button.owner.resources.stopSounds();
						button.owner.renderer.release();
						button.owner.startGame();
						button.owner.resources.menuItems = null;
						System.out.println("game start...");
						break;

					case 211:
					case 212:
						button.setState(21);
						break;
					case 30:
						GameCanvas.page = 0;
						button.owner.state = 3;
						break;

					}

				} else if ((pressed == 6 || pressed == button.owner.resources.keyDownA || pressed == button.owner.resources.keyDownB)) {
					switch (button.state) {
					case 0: // '\0'
					case 99:
						button.active = 1;
						// Pre-increment then modulo wraps the last row to 0; with 7 items, row 6
						// becomes 0.
						button.pending = ++button.pending % button.owner.resources.menuItems.length;
						break;
					case 10: // '\n'
					case 21: // '\025'
					case 5: // '\005'

						// Page may grow while it is at most labels/linesPerPage - 1; with 24
						// labels and 6 per page it stops at 4.
						if (GameCanvas.page <= (button.owner.renderer.labels.length / button.owner.resources.linesPerPage) - 1) {
							GameCanvas.page++;
						}

						System.out.println("55----55");
						break;
					case 30: // '\036'
						GameCanvas.page = 2;
						break;

					}

				} else if ((pressed == 1 || pressed == button.owner.resources.keyUpA || pressed == button.owner.resources.keyUpB)) {
					switch (button.state) {
					case 0: // '\0'
					case 99:
						button.active = 1;
						// Wraps row 0 to the last row by adding the item count.
						if (--button.pending < 0) {
							button.pending += button.owner.resources.menuItems.length;
						}
						break;
					case 10: // '\n'
					case 21: // '\025'
					case 5: // '\005'
						if (GameCanvas.page > 1) {
							GameCanvas.page--;
						}
						System.out.println("5555");
						break;

					case 30: // '\036'
						GameCanvas.page = 1;
						break;

					}

				} else if ((pressed == 35 || pressed == button.owner.resources.keyHashA || pressed == button.owner.resources.keyHashB)) {
					switch (button.state) {
					case 5: // '\005'
					case 21: // '\025'
					case 3: // '\003'
						button.setState(0);
						break;
					case 10: // '\n'

						GameCanvas.page = 0;

						button.owner.renderer.release();
						button.owner.startGame();

						button.owner.resources.menuItems = null;

						System.out.println("game start...");
					}

				}
				// Checked after the chain above, so star returns these sub-states to the main
				// menu.
				if ((pressed == 42 || pressed == button.owner.resources.keyStarA || pressed == button.owner.resources.keyStarB)) {
					button.setState(0);
				}
				break;
			}
			break;
		}

		case 3: // '\003'
			gameData.handleKey(
					key);
			break;

		// Country grid navigation: left/right move across 26 rows (0-25) with wraparound and reset
		// the column; up/down wrap within the current row's length.
		case 10: // '\n'
			Entity sel = selector;
			int pressed2 = key;

			Entity ent = sel;
			if ((pressed2 == 2 || pressed2 == ent.canvas.resources.keyLeftA || pressed2 == ent.canvas.resources.keyLeftB)) {
				ent.row = ent.row <= 0 ? 25 + ent.row : ent.row - 1;
				ent.column = 0;

			} else if ((pressed2 == 5 || pressed2 == ent.canvas.resources.keyRightA || pressed2 == ent.canvas.resources.keyRightB)) {
				ent.row = ent.row >= 25 ? 0 : ent.row + 1;
				ent.column = 0;
			} else if ((pressed2 == 1 || pressed2 == ent.canvas.resources.keyUpA || pressed2 == ent.canvas.resources.keyUpB)) {
				ent.column = ent.column <= 0 ? ent.column + (ent.grid[ent.row].length - 1) : ent.column - 1;
			} else if ((pressed2 == 6 || pressed2 == ent.canvas.resources.keyDownA || pressed2 == ent.canvas.resources.keyDownB)) {
				ent.column = (ent.column >= ent.grid[ent.row].length - 1 ? 0 : ent.column + 1);
			} else if ((pressed2 == 8 || pressed2 == ent.canvas.resources.keyFireA || pressed2 == ent.canvas.resources.keyFireB)) {
				// The chosen grid entry is stored on the midlet and the score form replaces this
				// canvas on the display.
				ent.canvas.midlet.country = ent.grid[ent.row][ent.column];

				ent.canvas.midlet.display.setCurrent(
						ent.canvas.scoreSender);
			}
			break;

		// Game over: star with a positive score goes to the country selector; hash saves
		// anonymously and rebuilds the menu and its background if they were released.
		case 11: // '\013'
			if ((key == 42 || key == resources.keyStarA || key == resources.keyStarB)) {
				if (gameData.score <= 0) {
					startGame();
					break;
				}
				if (selector == null) {
					selector = new Entity(this);
				}
				if (scoreSender == null) {
					scoreSender = new ScoreEntryForm(midlet);
				}
				page = gameData.score;
				scoreSender.setResult(
						true,
						page);
				state = 10;

			} else if ((key == 35 || key == resources.keyHashA || key == resources.keyHashB)) {
				if (scoreSender == null) {
					scoreSender = new ScoreEntryForm(midlet);
				}

				page = gameData.score;
				scoreSender.setResult(
						false,
						page);
				scoreSender.saveAnonymous();

				if (scene == null) {
					scene = new MenuButton(this, 0);
				} else {
					scene.setState(0);
				}
				if (backgroundImage == null) {
					backgroundImage = GameAssets.loadImage("/mbg");
				}
				System.out.println("go to menu");
				state = 1;
			}
			break;
		}

	}

	/**
	 * Only gameplay reacts to releases, ending held-key cursor movement.
	 */
	public final void keyReleased(int keyCode) {

		switch (state) {
		case 3: // '\003'
			gameData.resetCursorDir();
			break;
		}

	}

	/**
	 * MIDP's drawImage throws NullPointerException for a null image, so callers need
	 * backgroundImage loaded.
	 */
	public final void paintBackground(Graphics gfx) {
		gfx.drawImage(
				backgroundImage,
				0,
				0,
				Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Acts only while the canvas is in menu state 1, but sets the static page in every case. Ids
	 * 10, 5, 21 and 4 replace renderer.labels with 24, 18, 24 and 6 entries; id 7 sets the wrapped
	 * text instead.
	 */
	final void loadText(int toID, int page) {
		switch (state) {
		default:
			break;

		case 1:
			switch (toID) {

			default:
				break;

			case 10:
				renderer.labels = null;
				renderer.labels = new String[] {
						"", "As the Roman legions ", "marched their way ",
						"through most of the ", "civilized world, ",
						"conquering and laying", "", "waste to the land, ",
						"it was only a small ", "band of men known as ",
						"'The guardians of the", "scepter' who stood in ", "",
						"their way, fierce ", "defenders of the ",
						"Golden Scepter, whose", "magical powers would",
						"make the Roman legions ", "",
						"unstoppable. As a ", "guardian of the ",
						"scepter, it is up", "to you to stop the",
						"Roman legions..." };

				break;
			case 7:
				GameAssets.wrappedText
						.setText(
								"SUBMIT YOUR SCORE TO COMPETE WITH GAMERS ALL AROUND THE GLOBE. (THIS FEATURE WILL DEPEND ON CARRIER NETWORKS AND HANDSET COMPATIBILITY)",
								20);
				break;

			case 5:

				renderer.labels = null;
				renderer.labels = new String[] {
						"ABOUT ACME GAMES",
						"DID YOU KNOW THAT  ",
						"FUGU IS A FATAL ",
						"DELICACY? NOW ",
						"EXPERIENCE THE SAME",
						"HEART POUNDING BUT",
						"ABOUT ACME GAMES",
						"YET DELICIOUSLY ",
						"PREPARED MENU OF ",
						"GAMES",
						"@WWW.ACMEGAMES.EXAMPLE.",
						"WHAT R U WAITING ", "ABOUT ACME GAMES",
						"FOR? GET HOOKED!", "", "", "", "" };

				break;
			case 21:

				renderer.labels = null;
				renderer.labels = new String[] {
						"INSTRUCTIONS",
						"Place the defence",
						"towers at strategic ",
						"locations to avert ",
						"the invasion. Press",
						"key 1 to place the ",
						"INSTRUCTIONS",
						"towers. You can also",
						"upgrade and move the",
						"towers during the ",
						"game. Select the ",
						"tower and press key ", "INSTRUCTIONS",
						"5 to upgrade, sell ", "or move the tower.",
						"To let the battle ", "commence, press key",
						"7. Press 0 to ", "INSTRUCTIONS",
						"activate the help", "menu.", "", "", "" };

				System.out.println("instricoution...");
				break;
			case 4:

				renderer.labels = null;
				renderer.labels = new String[] { "GLOBAL SCORECARD",
						"RETRIEVAL OF GLOBAL", "SCORECARD DEPENDS ON",
						"CARRIER NETWORK AND", "HANDSET ", "COMPATIBILITY" };

				break;

			}
			break;

		}

		GameCanvas.page = page;
	}

	/**
	 * Returns from the score form: sets page to 0 and canvas state 10, resets the menu to its main
	 * page, and shows this canvas again. It calls the midlet's selector only when a score form
	 * exists, then drops the score-flow references.
	 */
	public final void returnToMenu() {
		page = 0;
		state = 10;
		if (scene == null) {
			scene = new MenuButton(this, 0);
		} else {
			scene.setState(0);
		}
		midlet.display.setCurrent(
				midlet.canvas);

		if (scoreSender != null && midlet.selector != null) {
			midlet.selector.update();
		}
		midlet.selector = null;
		scoreSender = null;
		selector = null;
		midlet.loader = null;
		System.gc();
	}

	/**
	 * Bottom bar 15 px tall; the left label starts at x 2 and the right ends 2 px from the edge,
	 * both 11 px above the bottom. An empty string leaves that side blank.
	 */
	static void drawSoftKeys(String left, String right, Graphics g) {
		g.setColor(0);
		g.fillRect(
				0,
				GameAssets.screenHeight - 15,
				GameAssets.screenWidth,
				15);
		WrappedText.drawTextCentered(
				g,
				left,
				2,
				GameAssets.screenHeight - 11,
				GameAssets.fontImage);

		WrappedText.drawTextRight(
				g,
				right,
				GameAssets.screenWidth - 2,
				GameAssets.screenHeight - 11,
				GameAssets.fontImage);
	}

}
