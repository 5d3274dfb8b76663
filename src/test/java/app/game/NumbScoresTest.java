/*
 * Seeds b_r with both score tables, no saved game and kept settings (sound on, language 1). It
 * opens each table from the menu and matches its scores in rank order.
 */
package app.game;

import static org.junit.jupiter.api.Assertions.*;

import app.Emu;
import org.junit.jupiter.api.Test;

/** B6: the Campaign and Endless tables kept in b_r; a kept language is not asked again. */
class NumbScoresTest extends NumbTest {

    @Test
    void showsBothKeptTables() {
        Emu.seed("b_r", record(new int[] {900, 700, 500, 0, 0}, new int[] {1200, 300, 0, 0, 0}, new int[] {-1, -1, -1, -1, -1},
                1, 1, 1, 5, 0, 1, 1));
        startNumb();
        waitScreen(50);
        assertEquals(1, GMIDlet.languageIndex, "kept language, no chooser");
        assertEquals(1, settings()[0], "kept sound setting");
        press(Emu.RSK);
        waitScreen(12);
        choose(50);
        waitScreen(21);

        choose(89);
        waitScreen(32);
        String text = shownText();
        // Each tag from <d9> to <d13> must be followed by its Campaign score in order.
        assertTrue(text.matches("(?s).*<d9>.*900.*<d10>.*700.*<d11>.*500.*<d12>.*0.*<d13>.*0"), text);
        Emu.snap("numb-campaign-table");
        press(Emu.RSK);
        waitScreen(21);

        choose(90);
        waitScreen(31);
        text = shownText();
        assertTrue(text.matches("(?s).*<d9>.*1200.*<d10>.*300.*<d11>.*0.*"), text);
        // 900 is only in the Campaign table, so its absence shows the other table was not drawn.
        assertFalse(text.contains("900"), "Endless table only");
        press(Emu.RSK);
        waitScreen(21);
        choose(11);
        waitScreen(12);
    }
}
