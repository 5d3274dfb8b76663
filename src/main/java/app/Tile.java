/*
 * A numbered label tied to a grid position on a six-column board and shown once as floating digit
 * characters. place turns linear indices into column (index % 6) and row (index / 6) and averages
 * positions. When the stored column is -1, the stored cell is set from the two indices. Otherwise
 * the two indices are averaged first, and that result is averaged into the stored cell. draw
 * converts the position to pixels, with row 0 at the bottom.
 */
package app;

public final class Tile {
    public int value;

    public int index;
    private boolean locked;
    private Cell cell;
    private boolean drawn = false;

    // When set, drawing the tile plays no sound.
    private boolean hinted;

    public Tile(int _index) {
        this.cell = new Cell();
        this.value = 0;
        this.index = _index;
        this.hinted = false;
    }

    public final void bump() {
        this.cell.row++;
    }

    public final void lock() {
        this.locked = true;
    }

    public final void add(int val) {
        this.value += val;
    }

    private void mergeCells(Cell cellA, Cell cellB) {
        // Average both cells into cellA; an odd row sum means a half-row offset.
        int rowSum = cellA.row + cellB.row;

        cellA.col = (cellA.col + cellB.col) / 2;
        cellA.row = rowSum / 2;

        // For example, rows 1 and 2 sum to 3, which gives row 1 with merged set. Once set, merged
        // is never cleared.
        if ((rowSum % 2) == 1) {
            cellA.merged = true;
        }
    }

    /**
     * For example, place(8, 15) on an unset cell maps to column 2 row 1 and column 3 row 2. These
     * average to column 2, row 1, with merged set.
     */
    public final void place(int cellStart, int tileStart) {
        Cell cellB = new Cell();
        if (this.cell.col == -1) {
            this.cell.col = cellStart % 6;
            this.cell.row = cellStart / 6;

            cellB.col = tileStart % 6;
            cellB.row = tileStart / 6;

            this.mergeCells(this.cell, cellB);
        } else {
            Cell cellC = new Cell();
            cellB.col = cellStart % 6;
            cellB.row = cellStart / 6;

            cellC.col = tileStart % 6;
            cellC.row = tileStart / 6;

            this.mergeCells(cellB, cellC);

            this.mergeCells(this.cell, cellB);
        }
    }

    public final void draw(int offset, boolean withSound) {
        // drawn is never reset, so each tile is drawn at most once. The sound needs no overlay, no
        // open pause menu, and a caller request.
        if (this.drawn) {
            return;
        }

        if (!MenuScreen.overlayActive && !GameScreen2.pauseMenuOpen && withSound && !this.hinted) {
            Engine.playSound(3);
        }

        int top = Mid.board.boardY;
        int left = Mid.board.boardX;

        int x = top;

        // Rows count up from the bottom: row 0 sits on the last screen row, and a merged cell
        // drops half a cell lower.
        int y = top + (((GameScreen2.rows - this.cell.row) - 1)
                * GameScreen2.cellSize);

        if (this.cell.merged) {
            y += (GameScreen2.cellSize >> 1);
        }

        x = left + (this.cell.col * GameScreen2.cellSize);

        if (this.value > 0) {
            int glyphWidth = 10;
            String text = Integer.toString(this.value);
            // Digits are spaced 10 pixels apart. The first glyph sits at left + col * cellSize -
            // (cellSize - 10) / 2 + offset + 10, one line height above y.
            x -= ((GameScreen2.cellSize - glyphWidth) >> 1);
            x += offset;

            for (int j = 0; j < text.length(); j++) {
                Backdrop.spawnCharacter(x + ((j + 1) * glyphWidth), y - Engine
                        .lineHeight(1), 0L, text.charAt(j));
            }
        }

        this
                .drawn = true;
    }

}
