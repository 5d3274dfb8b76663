/*
 * Seeds a full a_opt record, restarts Bloxx and reads the statistics screen as joined text,
 * checking one figure at a time. The record holds a language, so the start skips the language
 * question, and the right soft key declines sound before the menu is reached.
 */
package app;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** A5: statistics kept in a_opt are shown after a restart. */
class BloxxStatsTest extends BloxxTest {

    @Test
    void showsTheKeptStatistics() {
        // 3661000 ms is 1 hour, 1 minute and 1 second, which must end the text as 1:01:01.
        Emu.seed("a_opt", opt(1, 0, new int[] {900, 500, 300, 0, 0}, new int[] {12345, 321, 150, 4}, 3661000L, false));
        startBloxx();
        assertTrue(Emu.waitFor(() -> MenuScreen.state == 99, 10000), "language kept: straight to the sound question");
        assertEquals(0, Engine.languageIndex);
        press(Emu.RSK);
        assertFalse(Engine.soundOn);
        open(STATS);
        assertEquals(3, MenuScreen.state);
        Emu.snap("bloxx-stats");
        String text = shownText();
        assertTrue(text.contains(Engine.hints[56] + " 12345"), text);
        assertTrue(text.contains(Engine.hints[45] + " 1. 900 2. 500 3. 300 "), text);
        // The two zero best scores produce no fourth or fifth entry.
        assertFalse(text.contains("4. "), "only scores above zero are listed");
        assertTrue(text.contains(Engine.hints[46] + " 3 "), "level reached with 900 points: " + text);
        assertTrue(text.contains(Engine.hints[47] + " 321 "), text);
        assertTrue(text.contains(Engine.hints[48] + " 150 "), text);
        assertTrue(text.contains(Engine.hints[49] + " 4 "), text);
        assertTrue(text.endsWith(Engine.hints[50] + " 1:01:01"), text);
        assertTrue(MenuScreen.scrollable, "longer than the screen");
        // DOWN and key 2 move scrollPos by one step in opposite directions.
        Emu.key(Emu.DOWN);
        assertEquals(1, MenuScreen.scrollPos, "down scrolls");
        Emu.key('2');
        assertEquals(0, MenuScreen.scrollPos, "2 scrolls back");
        press(Emu.RSK);
        assertEquals(0, MenuScreen.state, "back to the main menu");
    }
}
