/*
 * Starts Numb while the launcher also lists French, and follows the first run through the loading
 * screens, the language chooser, the sound question and the main menu. The chooser offers only
 * languages with texts, so it shows two flags. The language choice and the sound answer are both
 * stored as settings.
 */
package app.game;

import static org.junit.jupiter.api.Assertions.*;

import app.Emu;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** L5 and B1: Numb starts from carousel item 1, loads, asks the language (first run), then sound, then shows its menu. */
class NumbStartTest extends NumbTest {

    @Test
    void firstStartAsksLanguageThenSoundThenShowsTheMenu() {
        startNumbListingFrench();
        List<Integer> seen = new ArrayList<>();
        // Records each screen once, in the order first seen, until screen 51, the chooser,
        // appears, so a failure lists the path taken.
        assertTrue(Emu.waitFor(() -> {
            if (!seen.contains(MarkupCanvas.currentScreen)) {
                seen.add(MarkupCanvas.currentScreen);
            }
            return MarkupCanvas.currentScreen == 51;
        }, 15000), "language chooser on the first run, screens " + seen);
        assertTrue(Emu.current() instanceof PlayScreen, "game 2's canvas is shown");
        assertTrue(seen.contains(2) && seen.contains(3), "logo and splash screens while loading: " + seen);
        assertEquals(2, GMIDlet.flagImages.length, "one flag per language with texts");
        assertNotNull(GMIDlet.okImage, "the chooser's ok icon");
        Emu.snap("numb-language");

        // Down then fire picks the second flag, index 1, which labels[2] names Deutsch.
        press(Emu.DOWN);
        press(Emu.FIRE);
        waitScreen(50);
        assertEquals(1, GMIDlet.languageIndex);
        assertEquals("Deutsch", GMIDlet.labels[2]);
        assertEquals(1, settings()[6], "the choice is a setting");
        Emu.snap("numb-sound");

        // The left soft key answers yes, which turns sound on and opens the seven-entry menu whose
        // entries are text indices.
        press(Emu.LSK);
        waitScreen(12);
        assertEquals(1, settings()[0], "yes: sound on");
        assertFalse(MarkupCanvas.isMuted);
        assertEquals(7, MarkupCanvas.itemCount);
        int[] entries = {82, 50, 1003, 41, 83, 14, 55};
        for (int i = 0; i < entries.length; i++) {
            assertEquals(entries[i], MarkupCanvas.menuItems[i], "menu entry " + i);
        }
        assertEquals(GMIDlet.texts[132], MarkupCanvas.keyLabels[0], "soft keys in the chosen language");
        // the menu's entries wrap as GMIDlet.wrapText breaks them
        assertArrayEquals(new String[] {"Zahlen", "rätsel"}, GMIDlet.wrapText("Zahlenrätsel", BitmapFont.stringWidth(0, "Zahlen"), 0),
                "a word wider than the line keeps every letter");
        Emu.snap("numb-menu");
    }
}
