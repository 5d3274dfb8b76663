/*
 * Mutable grid position with a merged flag; unset coordinates are -1.
 */
package app;

public final class Cell {
    public boolean merged;
    public int col;
    public int row;

    public Cell() {
        this.col = -1;
        this.row = -1;
        this.merged = false;
    }

    /**
     * x fills the column and y the row.
     */
    public Cell(int x, int y) {
        this.col = x;
        this.row = y;
    }
}
