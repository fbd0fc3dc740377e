/*
 * Loads a bitmap font resource into per-glyph row masks and plots text pixel by pixel with
 * fillRect. load reads the whole stream, parses the header line, then walks fixed-length glyph
 * records. The constructor selects palette 0, and selectPalette later changes the colour that
 * drawString sets before plotting.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A pixel font read from a .fnt file: a line "width height", then a line a
 * glyph: the character, a space, and one hex byte a pixel row (bit 7 is the
 * left column). Drawn in the colour of the selected palette.
 */
final class Font {
    private final int width, height;
    private final String chars;
    private final int[][] rows;
    private final int[][] palette;
    private int colour;

    private Font(int width, int height, String chars, int[][] rows, int[][] palette) {
        this.width = width;
        this.height = height;
        this.chars = chars;
        this.rows = rows;
        this.palette = palette;
        selectPalette(0);
    }

    static Font load(String path, int[][] palette) throws IOException {
        InputStream in = Font.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException("no font " + path);
        }
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            bout.write(b);
        }
        in.close();
        String text = new String(bout.toByteArray(), "UTF-8");
        int end = text.indexOf('\n');
        String head = text.substring(0, end).trim();
        int width = Integer.parseInt(head.substring(0, head.indexOf(' ')));
        int height = Integer.parseInt(head.substring(head.indexOf(' ') + 1));
        StringBuffer chars = new StringBuffer();
        // Each record is 3 + 2*height characters (glyph, space, hex digits, one newline), so this
        // is an upper bound on the glyph count; unused slots stay null.
        int[][] rows = new int[text.length() / (2 * height + 3)][];
        int count = 0;
        // A record is taken once its hex digits fit in the text, so the last record's newline may
        // be missing; at height 8 the stride is 19.
        for (int start = end + 1; start + 2 + 2 * height <= text.length(); start += 3 + 2 * height) {
            chars.append(text.charAt(start));
            rows[count] = new int[height];
            for (int r = 0; r < height; r++) {
                // Row r sits two hex digits at a time after the space, e.g. "3C" gives 60,
                // lighting the middle four columns.
                rows[count][r] = Integer.parseInt(text.substring(start + 2 + 2 * r, start + 4 + 2 * r), 16);
            }
            count++;
        }
        return new Font(width, height, chars.toString(), rows, palette);
    }

    void selectPalette(int i) {
        // Only the first entry of the chosen palette row is used as the colour.
        colour = palette[i][0];
    }

    int stringWidth(String s) {
        // Each character advances width plus a one-pixel gap, even ones with no glyph.
        return s.length() * (width + 1);
    }

    void drawString(Graphics g, String s, int x, int y, int anchor) {
        // With width 5, "AB" measures 12, so centring shifts x left by 6.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(s) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(s);
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= height / 2;
        }
        g.setColor(colour);
        for (int i = 0; i < s.length(); i++) {
            // An unknown character draws nothing but keeps its slot, because x is computed from i.
            int glyph = chars.indexOf(s.charAt(i));
            if (glyph < 0) {
                continue;
            }
            for (int r = 0; r < height; r++) {
                for (int c = 0; c < width; c++) {
                    if ((rows[glyph][r] & (0x80 >> c)) != 0) {
                        g.fillRect(x + i * (width + 1) + c, y + r, 1, 1);
                    }
                }
            }
        }
    }
}
