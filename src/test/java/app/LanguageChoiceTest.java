/*
 * With no stored selection, the first start shows the language choice (menu state 2). Choosing the
 * second entry stores it and opens the carousel with texts in that language.
 */
package app;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class LanguageChoiceTest {
    @Test
    void firstStartAsksTheLanguageAndKeepsTheChoice() {
        Emu.start();
        assertTrue(Emu.waitFor(() -> Emu.menuState() == 2, 10000), "language choice");
        assertNull(Emu.record("Rubiks_Selection_V1", 1));
        Emu.key(Emu.DOWN);
        Emu.snap("launcher-language");
        Emu.key(Emu.FIRE);
        assertEquals(3, Emu.menuState());
        // The choice is stored 1-based in the fourth byte, the same form startAtCarousel seeds.
        assertArrayEquals(new byte[] {0, 0, 0, 2}, Emu.record("Rubiks_Selection_V1", 1));
        assertEquals("Über", Menu.texts[0][0]);
    }
}
