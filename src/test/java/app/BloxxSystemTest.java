/*
 * Covers two ways of acting on a running game from outside normal play. Putting a Form on the
 * display hides the canvas, which must freeze the frame counter and the game clock, and showing
 * the canvas again must return with the pause menu open. Then key sequences from # to * move the
 * cursor, jump a level and drop the stack. Digits typed inside such a sequence must not act as
 * play keys.
 */
package app;

import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Form;

import org.junit.jupiter.api.Test;

/** A9: another screen over the game (hideNotify/showNotify) pauses and resumes it; the cheat codes. */
class BloxxSystemTest extends BloxxTest {

    @Test
    void systemPauseAndResumeThenCheatCodes() {
        Emu.seed("a_opt", opt(1, 0, new int[5], new int[4], 0L, false));
        startToMainMenu(false);
        play();
        Emu.sleep(1200);
        // The clock is taken in seconds before hiding, so the time counted across the hidden 2.5 s
        // can be bounded afterwards.
        long clock = GameScreen2.minutes * 60 + GameScreen2.seconds;

        assertTrue(GameScreen.visible);
        Emu.display().setCurrent(new Form("Incoming call"));
        assertTrue(Emu.waitFor(() -> !GameScreen.visible, 2000), "hideNotify reached the game");
        Emu.sleep(300);
        int frame = Mid.board.frame;
        Emu.sleep(2500);
        assertEquals(frame, Mid.board.frame, "the game stands still while hidden");
        Emu.display().setCurrent(Mid.canvas);
        assertTrue(Emu.waitFor(() -> GameScreen2.pauseMenuOpen, 3000), "back with the pause menu");
        assertTrue(GameScreen.visible);
        Emu.sleep(300);
        Emu.snap("bloxx-resumed");
        // FIRE on the first pause entry resumes the game.
        Emu.key(Emu.FIRE);
        assertFalse(GameScreen2.pauseMenuOpen);
        assertTrue(Emu.waitFor(() -> Mid.board.frame > frame, 2000), "the game goes on");
        Emu.sleep(300);
        long now = GameScreen2.minutes * 60 + GameScreen2.seconds;
        assertTrue(now - clock <= 1, "the hidden time is not counted: " + clock + " -> " + now);

        int row = (Integer) Emu.field(Mid.board, "cursorRow");
        Emu.keys("#56*");
        assertEquals(row + 1, Emu.field(Mid.board, "cursorRow"), "#56* moves the cursor up");
        Emu.keys("#55*");
        assertEquals(row, Emu.field(Mid.board, "cursorRow"), "#55* moves it down");
        int column = (Integer) Emu.field(Mid.board, "cursorColumn");
        // Key 4 alone moves the cursor left in play; inside #4* it must not.
        Emu.keys("#4*");
        assertEquals(column, Emu.field(Mid.board, "cursorColumn"), "digits after # never reach the game");

        assertEquals(1, Mid.board.level);
        Emu.keys("#88*");
        assertTrue(Emu.waitFor(() -> Mid.board.level == 2, 3000), "#88* jumps to the next level");
        assertEquals(300, score());

        // Seven rows fill rows 0 to 6; #57* must bring row 6 down to row 1 and leave row 2 empty.
        board("1 2 3 4 5 1", "2 3 4 5 1 2", "3 4 5 1 2 3", "4 5 1 2 3 4", "5 1 2 3 4 5", "1 3 5 2 4 1", "2 4 1 3 5 2");
        String top = row(6);
        Emu.keys("#57*");
        assertEquals(top, row(1), "#57* drops the stack by five rows");
        assertEquals("0 0 0 0 0 0", row(2));
    }
}
