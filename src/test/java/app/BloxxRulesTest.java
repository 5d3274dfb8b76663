/*
 * Checks scoring and board rules on one game, started once for the whole class, so the tests
 * depend on their order. Each test lays a board with board(), plays a key, and waits with
 * waitScore, and the score keeps growing from test to test. Expected totals therefore include the
 * points of every earlier test, ending at 380 in the game over test, which also checks the result
 * dialog, the best list and the saved record.
 */
package app;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The rules play rests on, on boards laid out by the test and played with keys. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BloxxRulesTest extends BloxxTest {

    @BeforeAll
    static void startGame() {
        // Best scores of 500 and 400 make the final 380 land third, and the total of 900 becomes
        // 1280 at the end.
        Emu.seed("a_opt", opt(1, 0, new int[] {500, 400, 0, 0, 0}, new int[] {900, 60, 90, 2}, 1000L, false));
        startToMainMenu(false);
        play();
    }

    /**
     * First waits for the score, then for a still board: no pending score groups, nothing falling
     * and no settle time. This lets the next test lay its board on a quiet game.
     */
    static void waitScore(int expected) {
        assertTrue(Emu.waitFor(() -> score() == expected, 10000), "score " + expected + ", is " + score());
        assertTrue(Emu.waitFor(() -> ((java.util.Vector<?>) Emu.field(Mid.board, "scoreGroups")).isEmpty()
                && !(Boolean) Emu.field(Mid.board, "falling") && (Integer) Emu.field(Mid.board, "settleTimer") == 0, 10000), "settled");
    }

    @Test
    @Order(1)
    void aSwapThatMakesALineClearsItAndScoresLevelTimesTenPerCube() {
        // Level 1 and three cubes: 1 * 10 * 3 = 30.
        board("5 4 5 4 5 4", "2 1 3 1 1 4");
        cursor(1, 1);
        Emu.key(Emu.FIRE);
        Emu.sleep(300);
        assertEquals("2 3 1 1 1 4", row(1), "swapped");
        waitScore(30);
        assertEquals("2 3 0 0 0 4", row(1), "three in a row cleared");
        Emu.snap("bloxx-rule-clear");
    }

    @Test
    @Order(2)
    void aChainMultiplies() {
        board("5 4 5 4 5 4", "3 1 1 2 1 3", "5 3 3 5 4 5");
        cursor(3, 1);
        // Key 5 performs the swap here, as FIRE does.
        Emu.key('5');
        Emu.sleep(1800);
        Emu.snap("bloxx-rule-chain");
        // The leading 30 is the previous test's score; the rest is what this swap and its chain
        // add.
        waitScore(30 + (30 + 30) * 2);
        Emu.sleep(300);
        Emu.snap("bloxx-rule-chain-done");
        assertEquals("5 0 0 5 2 3", row(1));
        assertEquals("0 0 0 0 4 5", row(2));
        assertEquals(2, GameScreen2.maxCombo, "a chain of two");
    }

    @Test
    @Order(3)
    void aBombClearsItsNeighbours() {
        // Swapping columns 2 and 3 of row 1 brings the 7 from column 3 next to the 7s at columns 0
        // and 1.
        board("5 4 5 4 5 4", "7 7 1 7 2 3", "4 5 4 5 4 5");
        cursor(2, 1);
        Emu.key(Emu.FIRE);
        Emu.sleep(900);
        Emu.snap("bloxx-rule-bomb");
        // 150 is the total after the first two tests, and 30 is what this test adds.
        waitScore(150 + 30);
        // Row 0 is the rising row below the well; the clear must leave it as laid out.
        assertEquals("5 4 5 4 5 4", row(0), "the rising row is not touched");
        assertEquals("0 0 0 0 2 3", row(1));
        assertEquals("0 0 0 0 4 5", row(2));
    }

    @Test
    @Order(4)
    void aColourBombClearsItsColour() {
        // Integer.decode in board reads 0x21 as hexadecimal; the helper's comment names it a
        // colour bomb of colour 1.
        board("5 4 5 4 5 4", "0x21 1 2 1 3 4", "2 3 1 4 1 5", "1 5 4 1 4 2");
        cursor(2, 1);
        Emu.key(Emu.FIRE);
        waitScore(180 + 30);
        // Every visible cell is checked for colour 1 in either its plain form or its 0x21 form.
        for (int i = 6; i < 72; i++) {
            assertTrue(cells()[i] != 1 && cells()[i] != 0x21, "cube " + i + " of colour 1 left");
        }
        assertEquals("2 3 4 2 3 4", row(1), "the cubes above fell");
        assertEquals("0 5 0 4 4 5", row(2));
        assertEquals("0 0 0 0 0 2", row(3));
    }

    @Test
    @Order(5)
    void theLevelRisesAt300Points() {
        assertEquals(1, Mid.board.level);
        int delay = Mid.board.riseDelay;
        ((int[]) Emu.field(Mid.board, "scoreStats"))[0] = 290;
        // With the score set to 290 just above, this 30-point clear takes it to 320, past 300.
        board("5 4 5 4 5 4", "2 1 3 1 1 4");
        cursor(1, 1);
        Emu.key(Emu.FIRE);
        waitScore(320);
        assertEquals(2, Mid.board.level, "level 2 from 300 points");
        assertEquals(850, Mid.board.nextLevelScore, "next at 300 + 300 + 250");
        // Integer arithmetic: for example, a delay of 70 would become 70 * 6 / 7 = 60.
        assertEquals(delay * 6 / 7, Mid.board.riseDelay, "the stack rises faster");
        assertEquals(295, Mid.board.dangerTime);
        // The cursor is still at column 1 of row 1, so the same swap at level 2 scores 2 * 10 * 3
        // = 60.
        board("5 4 5 4 5 4", "2 1 3 1 1 4");
        Emu.key(Emu.FIRE);
        waitScore(320 + 2 * 10 * 3);
    }

    @Test
    @Order(6)
    void theStackAtTheTopEndsTheGameInTheResultDialog() {
        // Each cell gets colour (c + 2r) % 5 + 1. Neighbours in a row differ by one colour and
        // neighbours in a column by two, so no three cubes match and twelve full rows reach the
        // top without a clear.
        String[] rows = new String[12];
        for (int r = 0; r < 12; r++) {
            StringBuilder s = new StringBuilder();
            for (int c = 0; c < 6; c++) {
                s.append((c + 2 * r) % 5 + 1).append(' ');
            }
            rows[r] = s.toString();
        }
        board(rows);
        // The danger timer starting shows the stack is at the top; the game must stay in state 1
        // until the timer runs out.
        assertTrue(Emu.waitFor(() -> (Integer) Emu.field(Mid.board, "dangerTimer") > 0, 3000), "danger time starts");
        assertEquals(1, GameScreen2.state, "still playing while the danger time runs");
        assertTrue(Emu.waitFor(() -> GameScreen2.state == 3 && MenuScreen.overlayActive, 10000), "game over");
        Emu.sleep(300);
        Emu.snap("bloxx-result");
        assertEquals(Engine.labels[3], MenuScreen.overlayTitle);
        // 380 is 320 plus the 60 from the previous test.
        assertTrue(String.join(" ", MenuScreen.overlayLines).contains("380"), String.join(" ", MenuScreen.overlayLines));
        // 380 is below 500 and 400, so it takes third place.
        assertArrayEquals(new int[] {500, 400, 380, 0, 0}, MenuScreen.bestScores, "score into the top 5");
        assertEquals(900 + 380, MenuScreen.totalScore, "total score");
        assertArrayEquals(opt(1, 0, new int[] {500, 400, 380, 0, 0}, new int[] {MenuScreen.totalScore, MenuScreen.totalCleared,
                MenuScreen.bestChain, MenuScreen.bestCombo}, MenuScreen.playTimeMs, false), Emu.record("a_opt", 1), "kept");
        assertTrue(MenuScreen.totalCleared >= 60 + 15, "cubes cleared counted");
        assertTrue(MenuScreen.playTimeMs > 1000L, "play time counted");

        Emu.key(Emu.RSK);
        assertTrue(Emu.waitFor(() -> Mid.board == null && Mid.menuScreen != null && MenuScreen.state == 0, 5000), "right soft key: menu");
        settle();
        open(STATS);
        assertTrue(shownText().contains("1. 500 2. 400 3. 380 "), shownText());
    }
}
