package game;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The bitmap font of the menus: each font image holds the glyphs in one row of
 * 8 pixel wide cells, in the order of the characters of /t/font.txt, whose
 * second line gives each glyph's width.
 */
final class TextRenderer {
    private static final int CELL = 8;
    private static String chars = "";
    private static int[] widths = new int[0];

    static void load() {
        try {
            InputStream in = TextRenderer.class.getResourceAsStream("/t/font.txt");
            StringBuffer text = new StringBuffer();
            int b;
            while ((b = in.read()) != -1) {
                text.append((char) b);
            }
            in.close();
            // Without a newline, substring throws, and after the catch chars keeps its earlier
            // value.
            int end = text.toString().indexOf('\n');
            chars = text.toString().substring(0, end);
            widths = new int[chars.length()];
            for (int i = 0; i < widths.length; i++) {
                // There is one digit for each glyph, so widths run 0 to 9: '6' gives 6.
                widths[i] = text.charAt(end + 1 + i) - '0';
            }
        } catch (Exception e) {
            System.out.println("no font: " + e);
        }
    }

    static int stringWidth(String str) {
        int w = 0;
        for (int i = 0; i < str.length(); i++) {
            int glyph = chars.indexOf(str.charAt(i));
            if (glyph >= 0) {
                w += widths[glyph];
            }
        }
        return w;
    }

    /** Draws str centred on x, its top at y, letterSpacing pixels between its letters. */
    static void drawString(Graphics g, String str, int x, int y, int letterSpacing, Image font) {
        // The spacing is also counted after the last letter. Example: "AB" with widths 6 and 5 and
        // spacing 1 gives (11 + 2) / 2 = 6, so drawing starts at x - 6.
        x -= (stringWidth(str) + letterSpacing * str.length()) / 2;
        for (int i = 0; i < str.length(); i++) {
            int glyph = chars.indexOf(str.charAt(i));
            if (glyph < 0) {
                continue;
            }
            // Math.min keeps a glyph of width 9 inside its 8 pixel cell.
            g.drawRegion(font, glyph * CELL, 0, Math.min(CELL, widths[glyph]), font.getHeight(),
                    Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
            x += widths[glyph] + letterSpacing;
        }
    }
}
