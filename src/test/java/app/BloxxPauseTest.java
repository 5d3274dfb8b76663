/*
 * Tests the in-game pause menu, opened with the left soft key during a running game. A first clear
 * puts 30 points on the board. The test then resumes, changes the volume, declines the tutorial
 * and the quit questions, and finally quits. Quitting must record the score into the best scores,
 * the total and the a_opt record.
 */
package app;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** A3: the in-game pause menu: resume, sound volume, tutorial (asked), quit (asked, records the score). */
class BloxxPauseTest extends BloxxTest {

    /**
     * Selected pause menu entry, read from the board's menuIndex field through Emu.field.
     */
    static int menuIndex() {
        return (Integer) Emu.field(Mid.board, "menuIndex");
    }

    @Test
    void pauseMenuResumesChangesVolumeAndQuitsRecordingTheScore() {
        Emu.seed("a_opt", opt(1, 0, new int[] {100, 0, 0, 0, 0}, new int[] {100, 3, 30, 1}, 1000L, false));
        startToMainMenu(false);
        play();
        // Row 1 reads 2 1 3 1 1 4 and the cursor's left cell is column 1, so the swap gives 2 3 1
        // 1 1 4: three 1s, worth 30 points at level 1.
        board("5 4 5 4 5 4", "2 1 3 1 1 4");
        cursor(1, 1);
        Emu.key(Emu.FIRE);
        assertTrue(Emu.waitFor(() -> score() == 30, 10000), "a clear: 30 points");

        Emu.key(Emu.LSK);
        assertTrue(GameScreen2.pauseMenuOpen, "left soft key pauses");
        Emu.sleep(300);
        Emu.snap("bloxx-pause");
        assertTrue(GameScreen2.timerPaused, "the clock stops");
        // The frame counter is sampled after the pause, so an unchanged value half a second later
        // shows the game loop has stopped.
        int frame = Mid.board.frame;
        Emu.sleep(500);
        assertEquals(frame, Mid.board.frame, "the game stands still");
        // LEFT is a play key; menuIndex staying at 0 shows the pause menu swallowed it.
        Emu.key(Emu.LEFT);
        assertEquals(0, menuIndex(), "play keys do not reach the board");

        Emu.key(Emu.DOWN);
        assertEquals(1, menuIndex());
        Emu.key(Emu.FIRE);
        assertTrue(Engine.soundOn, "sound on at the lowest volume");
        assertEquals(0, Engine.volumeIndex);
        // Key 5 on the volume entry steps the volume as FIRE does.
        Emu.key('5');
        assertEquals(1, Engine.volumeIndex, "next volume");
        Emu.key(Emu.UP);
        Emu.key(Emu.FIRE);
        assertFalse(GameScreen2.pauseMenuOpen, "resume");
        assertTrue(Emu.waitFor(() -> Mid.board.frame > frame, 2000), "the game goes on");

        Emu.key(Emu.LSK);
        // Each 8 moves one entry down, from resume at 0 to the tutorial at 2.
        Emu.key('8');
        Emu.key('8');
        assertEquals(2, menuIndex());
        Emu.key(Emu.FIRE);
        assertTrue(MenuScreen.overlayActive, "tutorial asks first");
        assertEquals(Engine.hints[33], MenuScreen.overlayTitle);
        assertEquals(Engine.hints[16].replaceAll("\\s", ""), String.join("", MenuScreen.overlayLines).replaceAll("\\s", ""));
        Emu.key(Emu.RSK);
        assertFalse(MenuScreen.overlayActive);
        assertTrue(GameScreen2.pauseMenuOpen, "no: back in the pause menu");
        assertFalse(GameScreen2.tutorialMode);

        // After a no the menu reopens at entry 0, so UP wraps to quit at 3.
        assertEquals(0, menuIndex(), "reopened at the top");
        Emu.key(Emu.UP);
        assertEquals(3, menuIndex(), "up wraps to the last entry");
        Emu.key(Emu.FIRE);
        assertTrue(MenuScreen.overlayActive, "quit asks first");
        assertEquals(Engine.hints[15].replaceAll("\\s", ""), String.join("", MenuScreen.overlayLines).replaceAll("\\s", ""));
        Emu.snap("bloxx-quit");
        Emu.key(Emu.RSK);
        assertTrue(GameScreen2.pauseMenuOpen, "no: back in the pause menu");
        assertEquals(100, MenuScreen.bestScores[0], "nothing recorded yet");
        // No reopens the menu at entry 0 again, so one UP reaches quit before FIRE and the yes.
        Emu.key(Emu.UP);
        Emu.key(Emu.FIRE);
        Emu.key(Emu.LSK);
        assertTrue(Emu.waitFor(() -> Mid.board == null && MenuScreen.state == 0, 5000), "yes: back to the main menu");
        // The seeded best list was 100 and zeros, so 30 enters second; the seeded total of 100
        // plus 30 gives 130.
        assertArrayEquals(new int[] {100, 30, 0, 0, 0}, MenuScreen.bestScores, "the score is recorded");
        assertEquals(130, MenuScreen.totalScore);
        // Offset 9 skips the volume byte and the language int, which makes it the second best
        // score.
        assertEquals(30, java.nio.ByteBuffer.wrap(Emu.record("a_opt", 1)).getInt(9), "and kept");
        settle();
        Emu.snap("bloxx-after-quit");
    }
}
