/*
 * Ties a counter to a cell on a six-column grid and draws it once, as an 'X' followed by the
 * count's digits, through Backdrop.
 */
package app;

final public class NumberTile {


    public NumberTile(int index, int cellIndex) {
        this.index = index;
        this.count = 0;
        // Six columns per row: cellIndex 14 gives col 2, row 2.
        this.cell = new Cell(cellIndex % 6, cellIndex / 6);
    }

    public final void increment() {
        // Changes only the cell's row; count stays the same.
        this.cell.row++;
    }

    // Draws an 'X' followed by the count once, optionally with a sound.
    public final void draw(int shift, boolean withSound) {
        if (this.drawn) {
            return;
        }
        int offset = GameScreen2.halfCell;
        int originX = offset;
        int originY = offset;
        // Rows count up from the bottom of the board; a merged cell moves the text down by half a
        // cell.
        int textY = offset + (GameScreen2.rows - this.cell.row - 1) * GameScreen2.cellSize;
        if (this.cell.merged) {
            textY += GameScreen2.cellSize >> 1;
        }
        int startX = originX + this.cell.col * GameScreen2.cellSize;
        String str = Integer.toString(this.count);
        // The shift binds after the subtraction, so cellSize 30 gives startX - 10 + shift; each
        // digit then sits 10 pixels further right.
        int textX = startX - (GameScreen2.cellSize - 10 >> 1) + shift;
        Backdrop.spawnCharacter(textX, textY, 0L, 'X');
        int pos = 0;
        while (pos < str.length()) {
            Backdrop.spawnCharacter(textX + (pos + 1) * 10, textY, 0L, str.charAt(pos));
            pos++;
        }
        if (!MenuScreen.overlayActive && !GameScreen2.pauseMenuOpen && withSound) {
            Engine.playSound(6);
        }
        // Nothing in this class clears drawn, so each tile draws at most once.
        this.drawn = true;
    }
    public int index;
    private Cell cell;
    public int count;
    private boolean drawn = false;
}
