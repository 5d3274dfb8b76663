/*
 * Checks the "More games" entry in three cases. Declining its question opens nothing, and
 * accepting it makes a platform request for GMIDlet.portalUrl. With an empty portal URL the entry
 * is left off the main menu. The test then answers the exit question first with no, then with yes,
 * and checks that the game loop stops and the language byte stays stored.
 */
package app.game;

import static org.junit.jupiter.api.Assertions.*;

import app.Emu;
import org.junit.jupiter.api.Test;

/** B8: More games opens the portal (and is listed only with one); Exit asks, then ends with the settings kept. */
class NumbExitTest extends NumbTest {

    @Test
    void moreGamesAndExit() {
        startNumb();
        waitScreen(51);
        press(Emu.DOWN);
        press(Emu.FIRE);
        toMainMenu();

        choose(1003);
        waitScreen(52);
        press(Emu.RSK);
        waitScreen(12);
        // The right soft key on the question screen declines, so no portal request appears in the
        // emulator's messages.
        assertFalse(Emu.messages().contains("moregames"), "back opens nothing");
        choose(1003);
        waitScreen(52);
        press(Emu.LSK);
        waitScreen(12);
        // The left soft key accepts, and the emulator logs the request with the configured portal
        // URL.
        assertTrue(Emu.messages().contains("handle the following URL: " + GMIDlet.portalUrl), Emu.messages());

        String portal = GMIDlet.portalUrl;
        // portalUrl is a shared static, so it is blanked only while the main menu is rebuilt and
        // put back afterwards. Going into options and back rebuilds that menu.
        GMIDlet.portalUrl = "";
        choose(41);
        waitScreen(19);
        choose(11);
        waitScreen(12);
        // With the portal URL blank, the main menu shows 6 items.
        assertEquals(6, MarkupCanvas.itemCount, "no portal: no More games");
        GMIDlet.portalUrl = portal;

        choose(55);
        waitScreen(27);
        press(Emu.RSK);
        waitScreen(12);
        choose(55);
        waitScreen(27);
        press(Emu.LSK);
        // Accepting the exit question stops the canvas loop; byte 66 of record 1 still holds
        // language 1.
        assertTrue(Emu.waitFor(() -> !MarkupCanvas.instance.running, 5000), "yes ends the game");
        assertEquals(1, Emu.record("b_r", 1)[66], "the chosen language is kept");
    }
}
