/*
 * Starts the launcher from a JAD whose game class cannot be loaded, picks the first game, and
 * checks that the error lands in the Menu's field t and is drawn in red. The wrapper must be free
 * to start another game afterwards. That second game, whose class is not a Wrapped, must report
 * its ClassCastException the same way.
 */
package app;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import wrapper.WrapperMIDlet;

class GameErrorTest {
    @Test
    void aGameThatCannotBeLoadedShowsItsError() {
        Emu.seed("Rubiks_Selection_V1", new byte[] {0, 0, 0, 1});
        Emu.start("src/test/resources/missing-game.jad");
        assertTrue(Emu.waitFor(() -> Emu.menuState() == 3, 10000));
        Emu.startGame(0);
        Menu menu = Emu.menu();
        assertNotNull(menu, "the launcher's screen is shown again");
        // Field t is filled after the failed start, so the test polls for it.
        assertTrue(Emu.waitFor(() -> Emu.field(menu, "t") != null, 3000));
        assertTrue(Emu.field(menu, "t").toString().contains("app.NoSuchGame"));
        Emu.sleep(300);
        Emu.snap("launcher-error");
        // Only the presence of pure red in rows 20 to 39 is checked, not the drawn letters.
        assertEquals(0xFF0000, redAt(Emu.screen()), "red error text");
        // Field executing must be null again after the failure, or executeMIDlet(1) below would
        // have no effect to observe.
        assertNull(Emu.field(WrapperMIDlet.getInstance(), "executing"), "another game can be started");
        WrapperMIDlet.getInstance().executeMIDlet(1);
        assertTrue(Emu.waitFor(() -> Emu.field(menu, "t").toString().contains("ClassCastException"), 3000),
                "a class that is not a Wrapped shows its error");
    }

    /** Some red pixel of the error text on the black screen. */
    private static int redAt(java.awt.image.BufferedImage img) {
        // Scans every pixel of rows 20 to 39. The mask drops the alpha byte, so an opaque
        // 0xFFFF0000 counts as red.
        for (int y = 20; y < 40; y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                if ((img.getRGB(x, y) & 0xFFFFFF) == 0xFF0000) {
                    return 0xFF0000;
                }
            }
        }
        // 0 means no pure red pixel was found in the band.
        return 0;
    }
}
