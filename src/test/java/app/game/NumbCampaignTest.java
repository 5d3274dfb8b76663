/*
 * Plays one Campaign stage from a fresh start with tutorials on. The run goes from the tutorial
 * panel (phase 0) through get ready (1) and the board filling (2) to play. A matching pick must
 * score, then cheat codes clear the board to reach the stage result (5). FIRE moves to the next
 * stage and saves progress in b_r. The test then quits through the menus and chooses continue,
 * which must restore the saved level and score.
 */
package app.game;

import static org.junit.jupiter.api.Assertions.*;

import app.Emu;
import java.util.List;
import org.junit.jupiter.api.Test;

/** B2: a new Campaign with its tutorial, get ready, the board filling, a match, the stage result, then continue after quitting. */
class NumbCampaignTest extends NumbTest {

    @Test
    void playAStageThenContinueTheSavedGame() {
        startPlay(89, 0, 1, 1, 5, 0, 1, 0);
        waitScreen(35);
        assertEquals(0, num("gamePhase"), "tutorial panel first");
        assertEquals(0, num("animPhase"), "first tutorial");
        Emu.snap("numb-tutorial");
        press(Emu.FIRE);
        assertEquals(1, num("gamePhase"), "get ready");
        assertTrue(Emu.waitFor(() -> num("gamePhase") == 2, 3000), "then the board fills");
        // Read as soon as phase 2 starts, fewer than the full 24 balls shows that they arrive over
        // time.
        assertTrue(PlayScreen.ballCount < 24, "balls fall in one by one");
        waitPlay();
        assertEquals(24, PlayScreen.ballCount);
        assertEquals(1, num("stage"));
        assertEquals(1, num("level"));

        // Picks balls whose values add up to the target sum, and select then presses them in turn.
        List<Unit> pick = ballsAddingUpTo(num("targetSum"));
        select(pick);
        assertTrue(Emu.waitFor(() -> num("score") > 0, 3000), "the match scores");
        Emu.snap("numb-match");

        // #000* switches cheat mode on, which the codes need; #57* then clears the board and ends
        // the stage.
        cheat("#000*");
        cheat("#57*");
        assertTrue(Emu.waitFor(() -> num("gamePhase") == 5, 3000), "board cleared: stage result");
        Emu.snap("numb-stage-result");
        int score = num("score");
        press(Emu.FIRE);
        assertEquals(2, num("level"), "next stage");
        // The stage bonus must lift the score by 1000 or more over its value at the result screen.
        assertTrue(num("score") >= score + 1000, "stage bonus of at least 1000");
        // Record 1 of b_r holds the score at offset 10, with 2 at offset 12 and 1 at offset 13
        // after the first stage.
        byte[] r = Emu.record("b_r", 1);
        assertEquals(num("score"), recordInt(r, 10), "progress saved: score");
        assertEquals(2, recordInt(r, 12), "stage");
        assertEquals(1, recordInt(r, 13), "level");

        // From here the test quits through the in-game menu and its question, then goes through
        // the main menu screens to the continue entry.
        press(Emu.FIRE);
        waitPlay();
        press(Emu.LSK);
        waitScreen(13);
        choose(56);
        waitScreen(26);
        press(Emu.LSK);
        waitScreen(12);
        choose(82);
        waitScreen(23);
        choose(89);
        waitScreen(24);
        choose(91);
        waitScreen(28);
        press(Emu.RSK);
        waitScreen(24);
        choose(92);
        waitScreen(35);
        // Continuing must bring back level 2, stage 1 and the score stored at offset 10.
        assertEquals(2, num("level"), "continue restores the stage");
        assertEquals(1, num("stage"));
        assertEquals(recordInt(r, 10), num("score"));
    }
}
