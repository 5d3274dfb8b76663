/*
 * Plays one game entirely through keys: the countdown, cursor moves, a manual raise, a swap, and a
 * game over reached by raising the stack. It then starts another game from the result dialog.
 * column and cursorRow read the board's cursor fields, and cell checks use the index column + 6 *
 * row. The seeded best score of 5000 makes the new score land second, so the total can be
 * computed.
 */
package app;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** A2: a game played with keys from the countdown to game over, the result dialog and another game. */
class BloxxPlayTest extends BloxxTest {

    static int column() {
        return (Integer) Emu.field(Mid.board, "cursorColumn");
    }

    static int cursorRow() {
        return (Integer) Emu.field(Mid.board, "cursorRow");
    }

    @Test
    void playsAGameToTheResultDialogAndAgain() {
        Emu.seed("a_opt", opt(1, 0, new int[] {5000, 0, 0, 0, 0}, new int[] {5000, 50, 90, 2}, 1000L, false));
        startToMainMenu(false);
        open(PLAY);
        // The seeded record's last flag is false, so no tutorial question comes before the
        // countdown.
        assertFalse(MenuScreen.overlayActive, "the tutorial is not offered again");
        assertTrue(Emu.waitFor(() -> Mid.board != null && Mid.board.countdownActive, 3000), "countdown");
        assertTrue(Emu.current() instanceof GameScreen);
        Emu.sleep(800);
        Emu.snap("bloxx-countdown");
        int before = column();
        Emu.key(Emu.RIGHT);
        // A RIGHT press during the countdown must leave the column unchanged.
        assertEquals(before, column(), "keys wait for the countdown");
        assertTrue(Emu.waitFor(() -> !Mid.board.countdownActive, 5000), "countdown ends");
        Emu.sleep(300);
        Emu.snap("bloxx-play");
        byte[] cells = cells();
        int filled = 0;
        // Indices 6 to 71 are rows 1 to 11, the visible well; row 0, the rising row, is left out.
        for (int i = 6; i < 72; i++) {
            filled += cells[i] != 0 ? 1 : 0;
        }
        assertTrue(filled > 40, "the well starts filled: " + filled);

        // The cursor starts at column 2. RIGHT and 6 both move it right, to 4, and a further RIGHT
        // is refused because the cursor then covers columns 4 and 5 of the six.
        assertEquals(2, column());
        Emu.key(Emu.RIGHT);
        Emu.key('6');
        assertEquals(4, column());
        Emu.key(Emu.RIGHT);
        assertEquals(4, column(), "the cursor stays in the well");
        // Four presses of 4 reach column 0, and the fifth checks that the left edge holds.
        for (int i = 0; i < 5; i++) {
            Emu.key('4');
        }
        assertEquals(0, column());
        int r = cursorRow();
        Emu.key(Emu.UP);
        assertEquals(r + 1, cursorRow(), "up");
        // Key 8 moves down like DOWN: from r + 1 back to r, and DOWN then takes it to r - 1.
        Emu.key('8');
        Emu.key(Emu.DOWN);
        assertEquals(r - 1, cursorRow(), "down");

        String[] rows = new String[11];
        for (int i = 0; i < 11; i++) {
            rows[i] = row(i);
        }
        // Key 0 raises the stack by one row at once. The wait polls two rows until the shift
        // shows, and then each row i must equal the old row i - 1.
        Emu.key('0');
        assertTrue(Emu.waitFor(() -> row(10).equals(rows[9]) && row(1).equals(rows[0]), 3000), "raised");
        for (int i = 1; i < 11; i++) {
            assertEquals(rows[i - 1], row(i), "0 raises the stack by a row: row " + i);
        }
        assertEquals(r, cursorRow(), "the cursor rises with the stack");

        // The two cubes are read before the swap and compared after it at the same indices.
        int left = cells()[column() + 6 * cursorRow()];
        int right = cells()[column() + 1 + 6 * cursorRow()];
        Emu.key(Emu.FIRE);
        Emu.sleep(300);
        assertEquals(right, cells()[column() + 6 * cursorRow()], "fire swaps the two cubes");
        assertEquals(left, cells()[column() + 1 + 6 * cursorRow()]);
        Emu.snap("bloxx-swap");

        // Up to 80 raises, each followed by 300 ms, push the stack to the top; the loop stops as
        // soon as the state leaves 1.
        for (int i = 0; i < 80 && GameScreen2.state == 1; i++) {
            Emu.key('0');
            Emu.sleep(300);
            if (i == 10) {
                Emu.snap("bloxx-top");
            }
        }
        assertTrue(Emu.waitFor(() -> GameScreen2.state == 3 && MenuScreen.overlayActive, 10000), "the stack at the top ends the game");
        int score = score();
        Emu.snap("bloxx-game-over");
        assertEquals(Engine.labels[3], MenuScreen.overlayTitle);
        // The seeded best list was 5000 and zeros, so a score under 5000 lands second.
        assertEquals(score, MenuScreen.bestScores[1], "into the top 5");
        assertEquals(5000 + score, MenuScreen.totalScore);
        assertTrue(MenuScreen.playTimeMs > 1000L);
        assertNotNull(Emu.record("a_opt", 1));
        // Offset 9 of the record is the second best score, after the volume byte and the language
        // int.
        assertEquals(score, java.nio.ByteBuffer.wrap(Emu.record("a_opt", 1)).getInt(9), "kept");

        // The board is kept to show that the new game reuses the same GameScreen2 object, reset to
        // score 0 and level 1.
        GameScreen2 board = Mid.board;
        Emu.key(Emu.LSK);
        assertTrue(Emu.waitFor(() -> board.countdownActive && GameScreen2.state == 1, 3000), "left soft key: a new game");
        assertSame(board, Mid.board);
        assertFalse(MenuScreen.overlayActive);
        assertEquals(0, score());
        assertEquals(1, board.level);
    }
}
