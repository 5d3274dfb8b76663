package app.game;

import static org.junit.jupiter.api.Assertions.*;

import app.Emu;
import org.junit.jupiter.api.Test;

/** B3: Endless from a chosen start set, played until the time is up; the score goes into the Endless table. */
class NumbEndlessTest extends NumbTest {

    @Test
    void playUntilTimeUpThenTheScoreIsInTheTable() {
        startPlay(90, QUICK);
        waitScreen(25);
        assertEquals(6, MarkupCanvas.itemCount, "five start sets and Back");
        // A digit key picks the start set directly.
        press('3');
        waitPlay();
        assertFalse((Boolean) game("campaignMode"));
        assertEquals(3, num("stage"), "start set 3");
        // 80000 ms is two thirds of 120000 ms.
        assertEquals(80000, num("timeLimit"), "two thirds of 120 s");
        select(ballsAddingUpTo(num("targetSum")));
        assertTrue(Emu.waitFor(() -> num("score") > 0, 3000));
        int score = num("score");

        cheat("#000*");
        cheat("#51*");
        waitScreen(37);
        Emu.snap("numb-time-up");
        // the code's 5 also clicks the ball under the cursor, which may clear it and score
        int kept = ((int[]) game("endlessScores"))[0];
        // At least the earlier score, because the cheat's click may score again.
        assertTrue(kept >= score, "score in the Endless table: " + kept + " < " + score);
        assertEquals(kept, recordInt(Emu.record("b_r", 1), 5), "and kept");
        press(Emu.FIRE);
        waitScreen(36);
        press(Emu.RSK);
        waitScreen(12);
        choose(50);
        waitScreen(21);
        choose(90);
        waitScreen(31);
        // The table is markup. The kept score follows the right-align and colour tags of its row.
        assertTrue(shownText().contains("<d9> <ar><cff9f3f>" + kept), shownText());
    }
}
