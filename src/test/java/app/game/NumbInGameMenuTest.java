/*
 * Starts an Endless game and scores once. It then opens the in-game menu with the left soft key
 * and checks that the clock stops and that resume keeps the score. The options reached from the
 * game must leave out the score reset. Declining the quit question returns to the menu; confirming
 * it clears the board and records the Endless score in memory and in b_r.
 */
package app.game;

import static org.junit.jupiter.api.Assertions.*;

import app.Emu;
import org.junit.jupiter.api.Test;

/** B4: the left soft key in play opens the in-game menu: resume, options, help, quit with confirmation. */
class NumbInGameMenuTest extends NumbTest {

    @Test
    void resumeOptionsHelpAndQuit() {
        startPlay(90, QUICK);
        waitScreen(25);
        press('1');
        waitPlay();
        select(ballsAddingUpTo(num("targetSum")));
        assertTrue(Emu.waitFor(() -> num("score") > 0, 3000));
        int score = num("score");

        press(Emu.LSK);
        waitScreen(13);
        Emu.snap("numb-ingame-menu");
        // timeLeft must not change while the menu is open for half a second.
        int time = num("timeLeft");
        Emu.sleep(500);
        assertEquals(time, num("timeLeft"), "the clock stops in the menu");
        choose(88);
        waitScreen(35);
        // Resuming returns to phase 4 with the score unchanged.
        assertEquals(4, num("gamePhase"), "back in play");
        assertEquals(score, num("score"));

        press(Emu.LSK);
        waitScreen(13);
        choose(41);
        waitScreen(19);
        for (int i = 0; i < MarkupCanvas.itemCount; i++) {
            // Entry 125, the score reset, must be absent from every options item while a game
            // runs.
            assertNotEquals(125, MarkupCanvas.menuItems[i], "no score reset during a game");
        }
        choose(11);
        waitScreen(13);
        choose(83);
        waitScreen(15);
        choose(11);
        waitScreen(13);

        choose(56);
        waitScreen(26);
        press(Emu.RSK);
        waitScreen(13);
        choose(56);
        waitScreen(26);
        // Confirming the quit clears the board and reaches the main menu. The score becomes the
        // first Endless entry, which record offset 5 also holds.
        press(Emu.LSK);
        waitScreen(12);
        assertEquals(0, PlayScreen.ballCount, "board cleared");
        assertEquals(score, ((int[]) game("endlessScores"))[0], "the Endless score is recorded");
        assertEquals(score, recordInt(Emu.record("b_r", 1), 5));
    }
}
