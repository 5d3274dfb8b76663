/*
 * Drives two confirmations from the main menu: the More games entry, answered no and then yes, and
 * the Exit entry, answered no and then yes. Each answer is checked through MenuScreen's static
 * state and overlay fields and through the emulator's message log. The steps must run in this
 * order, because the final yes ends the MIDlet and nothing can follow it.
 */
package app;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** A8: More games opens the portal; Exit asks, no stays, yes ends the suite. */
class BloxxExitTest extends BloxxTest {

    @Test
    void moreGamesAndExitWithConfirmation() {
        startToMainMenu(false);
        open(MORE);
        assertEquals(6, MenuScreen.state);
        // Whitespace is removed on both sides because the shown text is wrapped into lines joined
        // by spaces.
        assertTrue(shownText().replaceAll("\\s", "").contains(Engine.labels[35].replaceAll("\\s", "")), shownText());
        assertEquals("http://localhost:8080/moregames", Engine.portalUrl, "the launcher's portal URL");
        Emu.snap("bloxx-more");
        press(Emu.RSK);
        assertEquals(0, MenuScreen.state, "no goes back");
        // This check is what gives meaning to the later wait for the same URL in the messages.
        assertFalse(Emu.messages().contains("moregames"));
        open(MORE);
        press(Emu.LSK);
        assertTrue(Emu.waitFor(() -> Emu.messages().contains("http://localhost:8080/moregames"), 3000), Emu.messages());
        assertEquals(0, MenuScreen.state);

        open(EXIT);
        assertTrue(MenuScreen.overlayActive, "exit asks");
        assertEquals(Engine.hints[27], MenuScreen.overlayTitle);
        Emu.snap("bloxx-exit");
        // Emu.key, not press, so no wait for a transition follows before the overlay is checked.
        Emu.key(Emu.RSK);
        assertFalse(MenuScreen.overlayActive, "no stays");
        assertEquals(0, MenuScreen.state);
        assertTrue(Emu.current() instanceof GameScreen);
        // FIRE with the selection still on Exit reopens the question without calling open again.
        Emu.key(Emu.FIRE);
        assertTrue(MenuScreen.overlayActive);
        Emu.key(Emu.LSK);
        assertTrue(Emu.waitFor(() -> !(Emu.current() instanceof GameScreen), 3000), "yes ends the MIDlet");
        assertTrue(Mid.destroyed);
        assertFalse(MenuScreen.running, "menu loop stopped");
    }
}
