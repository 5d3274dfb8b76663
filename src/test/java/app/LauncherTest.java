/*
 * Starts one emulator in @BeforeAll with language 1 seeded, and all tests then share the static
 * menu. Each ordered test starts where the previous one stopped. Order 1 leaves "More games"
 * (index 2) selected for order 2; order 3 ends the MIDlet; order 4 only reads a Bundle and needs
 * no running launcher.
 */
package app;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Launcher jobs with the language already chosen: start, carousel, More games, exit. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LauncherTest {
    /**
     * Kept from startup, so that after exit the test can still read the state of the Menu that was
     * shown.
     */
    static Menu menu;

    @BeforeAll
    static void start() {
        Emu.seed("Rubiks_Selection_V1", new byte[] {0, 0, 0, 1});
        Emu.start();
        // The splash state 1 must be seen before the carousel's 3, so a start that skips the
        // splash fails here.
        assertTrue(Emu.waitFor(() -> Emu.menuState() == 1, 5000), "splash");
        assertTrue(Emu.waitFor(() -> Emu.menuState() == 3, 10000), "carousel after the splash");
        menu = Emu.menu();
        Emu.sleep(300);
    }

    @Test
    @Order(1)
    void carouselCyclesThroughGamesMoreGamesAndAbout() {
        Emu.snap("launcher-carousel");
        assertArrayEquals(new String[] {"Bloxx", "Numb", "More games", "About"}, (String[]) Emu.field(menu, "names"));
        // LEFT from index 0 wraps to 3, the last of the four names, which is About.
        Emu.key(Emu.LEFT);
        assertEquals(3, Emu.field(menu, "selected"));
        assertEquals(null, Emu.field(menu, "lsk"), "no OK on About");
        String about = String.join(" ", (String[]) Emu.field(menu, "txtAbout"));
        assertTrue(about.contains("Version 1.0.0"), about);
        Emu.snap("launcher-about");
        Emu.key(Emu.RIGHT);
        // RIGHT from 3 wraps to 0; two more presses reach index 2, where the left soft key reads
        // OK again.
        assertEquals(0, Emu.field(menu, "selected"), "wraps to the first game");
        Emu.key(Emu.RIGHT);
        Emu.key(Emu.RIGHT);
        assertEquals(2, Emu.field(menu, "selected"));
        assertEquals("OK", Emu.field(menu, "lsk"));
    }

    @Test
    @Order(2)
    void moreGamesOpensThePortal() {
        // FIRE on More games, still selected from order 1, asks the platform for the portal URL.
        // The emulator reports that request as a message, and the carousel stays shown.
        Emu.key(Emu.FIRE);
        assertTrue(Emu.waitFor(() -> Emu.messages().contains("http://localhost:8080/moregames"), 3000),
                Emu.messages());
        assertEquals(3, Emu.menuState());
    }

    @Test
    @Order(3)
    void exitAsksAndBackReturns() {
        // The right soft key opens the exit question (state 6), and a second press cancels it back
        // to the carousel. The later right soft key and FIRE confirm the exit.
        Emu.key(Emu.RSK);
        assertEquals(6, Emu.menuState());
        Emu.snap("launcher-exit");
        Emu.key(Emu.RSK);
        assertEquals(3, Emu.menuState());
        Emu.key(Emu.RSK);
        Emu.key(Emu.FIRE);
        assertTrue(Emu.waitFor(() -> Emu.current() != menu, 3000), "MIDlet ended");
        // After the MIDlet ends, the old Menu is left in state 100.
        assertEquals(100, Emu.field(menu, "state"));
    }

    @Test
    @Order(4)
    void textFilesWithLfLineEndingsAndEmptyLinesLoad() throws Exception {
        // The resource uses LF line endings and has empty lines, yet both the "lang" list and the
        // portal key must parse.
        Bundle bundle = new Bundle("/lf-lang.txt");
        assertArrayEquals(new String[] {"en,English", "de,Deutsch"}, bundle.getArray("lang"));
        assertEquals("http://localhost:8080/moregames", bundle.get("urls.portal"));
    }
}
