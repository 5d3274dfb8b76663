/*
 * Drives a quick-settings Campaign game through its stages with cheat codes. It then checks the
 * riddle that ends level 1 and the points for solving it, and runs the time out four times to
 * check the retry count and the restart. The messages call the stage field the level and the level
 * field the stage.
 */
package app.game;

import static org.junit.jupiter.api.Assertions.*;

import app.Emu;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Progression: finished stages advance the stage, the riddle stage 4 ends the level; the fourth time up restarts at level 1. */
class NumbProgressTest extends NumbTest {

    /**
     * Types cheat #57*, waits up to 3 s for phase 5, the stage result, and leaves it with fire so
     * that the next stage starts.
     */
    static void finishStage() {
        cheat("#57*");
        assertTrue(Emu.waitFor(() -> num("gamePhase") == 5, 3000), "stage result");
        press(Emu.FIRE);
    }

    @Test
    void stagesRiddleLevelAndRetries() {
        startPlay(89, QUICK);
        waitPlay();
        cheat("#000*");
        assertTrue(MarkupCanvas.cheatMode);
        finishStage();
        waitPlay();
        assertEquals(1, num("stage"));
        assertEquals(2, num("level"));
        finishStage();
        waitPlay();
        finishStage();

        // Three finished stages move the level field from 1 to 4, where phase 3 shows a riddle
        // instead of play.
        assertTrue(Emu.waitFor(() -> num("gamePhase") == 3, 5000), "stage 4 of level 1 is a riddle");
        assertEquals(4, num("level"));
        String riddle = (String) game("riddleText");
        assertTrue(riddle.endsWith("=" + GMIDlet.texts[57]), riddle);
        Emu.snap("numb-riddle");
        press(Emu.FIRE);
        waitPlay();
        int score = num("score");
        List<Unit> pick = ballsAddingUpTo(num("targetSum"));
        select(pick);
        assertTrue(Emu.waitFor(() -> num("gamePhase") == 5, 5000), "one riddle in level 1, then the result");
        assertTrue((Boolean) game("timeUp") == false);
        assertEquals(score + 5, num("score"), "a right answer: 5 points per level");
        press(Emu.FIRE);
        waitPlay();
        assertEquals(2, num("stage"), "level 2");
        assertEquals(1, num("level"), "stage 1");

        // Each pass types #51*, passes screens 37 and 36 with fire and the left soft key, and
        // waits for play. Passes 1 to 3 count up retries, and pass 4 resets them.
        for (int retry = 1; retry <= 4; retry++) {
            cheat("#51*");
            waitScreen(37);
            press(Emu.FIRE);
            waitScreen(36);
            press(Emu.LSK);
            waitPlay();
            if (retry <= 3) {
                assertEquals(retry, num("retries"));
                assertEquals(2, num("stage"), "retry " + retry + " stays in level 2");
            }
        }
        assertEquals(0, num("retries"));
        assertEquals(1, num("stage"), "the fourth time up restarts at level 1");
        assertEquals(1, num("level"));
    }
}
