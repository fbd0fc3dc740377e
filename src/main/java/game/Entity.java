/*
 * Keeps a cursor, row and column, into a table of country names grouped by first letter, and draws
 * it as two crossing strips. The constructor runs update, which points the cursor at the cell
 * naming the MIDlet's stored country. paint then reads row and column each time it draws. Within
 * this class only update writes them.
 */
package game;

import javax.microedition.lcdui.Graphics;

import unnamed.GameAssets;

/** The country selector of the score submission: a row a letter, the countries of that letter along it. */
final class Entity {
    final GameCanvas canvas;
    int row, column;
    /**
     * Row r holds the names that paint labels with the letter 'A' + r. There are 26 rows, so
     * paint's modulo wraps over the whole alphabet. Rows run from one name to eight.
     */
    final String[][] grid = {
            { "Afghanistan", "Albania", "Algeria", "Argentina", "Australia", "Austria" },
            { "Bahrain", "Bangladesh", "Belgium", "Bolivia", "Brazil", "Bulgaria" },
            { "Cambodia", "Canada", "Chile", "China", "Colombia", "Croatia", "Cyprus", "Czech Republic" },
            { "Denmark", "Dominican Republic" },
            { "Ecuador", "Egypt", "Estonia", "Ethiopia" },
            { "Fiji", "Finland", "France" },
            { "Germany", "Ghana", "Greece", "Guatemala" },
            { "Honduras", "Hong Kong", "Hungary" },
            { "Iceland", "India", "Indonesia", "Iran", "Ireland", "Israel", "Italy" },
            { "Jamaica", "Japan", "Jordan" },
            { "Kazakhstan", "Kenya", "Korea", "Kuwait" },
            { "Latvia", "Lebanon", "Lithuania", "Luxembourg" },
            { "Malaysia", "Malta", "Mexico", "Morocco" },
            { "Nepal", "Netherlands", "New Zealand", "Nigeria", "Norway" },
            { "Oman" },
            { "Pakistan", "Panama", "Peru", "Philippines", "Poland", "Portugal" },
            { "Qatar" },
            { "Romania", "Russia" },
            { "Saudi Arabia", "Singapore", "South Africa", "Spain", "Sri Lanka", "Sweden", "Switzerland" },
            { "Taiwan", "Thailand", "Tunisia", "Turkey" },
            { "Uganda", "Ukraine", "United Kingdom", "United States", "Uruguay" },
            { "Venezuela", "Vietnam" },
            { "Wales" },
            { "Other" },
            { "Yemen" },
            { "Zambia", "Zimbabwe" } };

    Entity(GameCanvas canvas) {
        this.canvas = canvas;
        update();
    }

    /** Puts the selection on the player's country. */
    final void update() {
        // Every cell is scanned. With no match, row and column keep their values, which are 0 and
        // 0 on a new object.
        for (int r = 0; r < grid.length; r++) {
            for (int c = 0; c < grid[r].length; c++) {
                // equals is called on the grid name, so a null country gives no match rather than
                // an exception.
                if (grid[r][c].equals(canvas.midlet.country)) {
                    row = r;
                    column = c;
                }
            }
        }
    }

    /** Letters run left and right, the countries of a letter up and down. */
    final void paint(Graphics g) {
        int x = GameAssets.screenWidth / 2;
        WrappedText.drawText(g, "SELECT YOUR COUNTRY", x, 40, GameAssets.fontImage);
        for (int i = -3; i <= 3; i++) {
            // Adding grid.length before the modulo keeps the index non-negative: row 1 with i = -3
            // gives (1 - 3 + 26) % 26 = 24.
            int r = (row + i + grid.length) % grid.length;
            WrappedText.drawText(g, String.valueOf((char) ('A' + r)), x + i * 24, 80,
                    i == 0 ? GameAssets.highlightStyle : GameAssets.fontImage);
        }
        for (int i = -2; i <= 2; i++) {
            // Countries do not wrap. At column 0 only offsets 0 to 2 are drawn, and a one-name row
            // shows a single line at y 150.
            int c = column + i;
            if (c >= 0 && c < grid[row].length) {
                WrappedText.drawText(g, grid[row][c], x, 150 + i * 16,
                        i == 0 ? GameAssets.highlightStyle : GameAssets.fontImage);
            }
        }
    }
}
