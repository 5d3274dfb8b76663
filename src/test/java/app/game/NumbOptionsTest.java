/*
 * Seeds b_r with three tables of five ints and the settings bytes, then lists French among the
 * languages. Each option entry must change its setting in the live settings array. The settings
 * reset and the score reset each ask first, and declining leaves things as they were. Leaving the
 * options writes the settings to bytes 60 to 66 of record 1.
 */
package app.game;

import static org.junit.jupiter.api.Assertions.*;

import app.Emu;
import org.junit.jupiter.api.Test;

/** B5: every option entry changes its setting; resets ask first; leaving the options keeps them in b_r. */
class NumbOptionsTest extends NumbTest {

    @Test
    void optionsChangeResetAndAreKept() {
        // The third table starts with 400, which the score reset must keep as the saved game. The
        // trailing seven values are the settings, with language 0.
        Emu.seed("b_r", record(new int[] {900, 0, 0, 0, 0}, new int[] {700, 0, 0, 0, 0}, new int[] {400, 0, 2, 1, 0},
                0, 1, 1, 5, 0, 1, 0));
        startNumbListingFrench();
        toMainMenu();
        choose(41);
        waitScreen(19);
        // s is read again after each choose without being fetched anew, so the asserts pass only
        // if the game changes this same array.
        byte[] s = settings();

        // Sound toggles 0 to 1 and back to 0, and isMuted follows the opposite way.
        choose(42);
        assertEquals(1, s[0], "sound on");
        assertFalse(MarkupCanvas.isMuted);
        choose(42);
        assertEquals(0, s[0], "sound off");
        assertTrue(MarkupCanvas.isMuted);
        choose(43);
        assertEquals(0, s[1], "balls appear at once");
        choose(44);
        assertEquals(0, s[2], "no tutorials");
        // Difficulty steps 0, 1, 2 and wraps back to 0 on each choose; LEFT steps from 0 back to
        // 2.
        choose(46);
        assertEquals(1, s[4], "difficulty medium");
        choose(46);
        choose(46);
        assertEquals(0, s[4], "difficulty wraps to easy");
        press(Emu.LEFT);
        assertEquals(2, s[4], "left steps back to hard");
        choose(47);
        assertEquals(0, s[5], "no sum helper");
        // The language steps from 0 to 1 (Deutsch). The next step lands on French, which has no
        // texts, so the index falls back to 0. One more step reaches 1 again.
        choose(1001);
        assertEquals(1, GMIDlet.languageIndex);
        assertEquals(1, s[6]);
        assertEquals("Deutsch", GMIDlet.labels[2], "texts of the new language");
        choose(1001);
        assertEquals(0, GMIDlet.languageIndex, "French has no texts: back to English");
        assertEquals("English", GMIDlet.labels[2]);
        choose(1001);
        assertEquals(1, GMIDlet.languageIndex);
        Emu.snap("numb-options");

        choose(124);
        waitScreen(29);
        press(Emu.RSK);
        waitScreen(19);
        // Declining the reset leaves difficulty at 2.
        assertEquals(2, s[4], "no: settings stay");
        choose(124);
        waitScreen(29);
        press(Emu.LSK);
        waitScreen(19);
        // Accepting restores 0, 1, 1, 5, 0, 1 in the first six bytes, but the language byte keeps
        // 1.
        assertArrayEquals(new byte[] {0, 1, 1, 5, 0, 1, 1}, s, "yes: defaults, the language stays");

        choose(125);
        waitScreen(30);
        press(Emu.LSK);
        waitScreen(19);
        assertEquals(0, ((int[]) game("scores"))[0], "Campaign table cleared");
        assertEquals(0, ((int[]) game("endlessScores"))[0], "Endless table cleared");
        // The score reset clears both tables, while the saved game's 400 survives.
        assertEquals(400, ((int[]) game("savedGame"))[0], "the saved game stays");

        choose(11);
        waitScreen(12);
        byte[] r = Emu.record("b_r", 1);
        // On leaving the options, record 1 holds 0 at offset 0, 400 at offset 10, and the seven
        // settings in bytes 60 to 66.
        assertEquals(0, recordInt(r, 0));
        assertEquals(400, recordInt(r, 10));
        for (int i = 0; i < 7; i++) {
            assertEquals(s[i], r[60 + i], "setting " + i + " kept");
        }
    }
}
