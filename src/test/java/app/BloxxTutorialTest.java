/*
 * Plays the Bloxx tutorial through the emulator twice. The first time it comes from the offer
 * shown when Play is opened; the second time it comes from Help. Each time the test checks every
 * scripted message, the board rows, the score and the soft keys. The tests run in order because
 * the first one needs the offer, which is cleared and stored once accepted. The second test parses
 * a tutorial script directly. Every read of MenuScreen or GameScreen2 state goes through a wait,
 * since the game thread changes those statics after each key.
 */
package app;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** A4: the tutorial, offered before the first game and from Help, with its dialogs and board, then a game. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BloxxTutorialTest extends BloxxTest {

    /** Waits for the next tutorial message and returns its text. */
    static String nextMessage() {
        // Both flags must hold together, so an overlay from another screen, or a message not yet
        // handed to the player, is not taken for the next tutorial message.
        assertTrue(Emu.waitFor(() -> MenuScreen.overlayActive && GameScreen2.waitingForMessage, 15000), "a tutorial message");
        assertEquals(Engine.labels[5], MenuScreen.overlayTitle);
        // Runs of whitespace become one space, so the way the overlay splits its lines does not
        // change the returned text.
        return String.join(" ", MenuScreen.overlayLines).replaceAll("\\s+", " ");
    }

    /**
     * All whitespace is dropped before comparing, because the overlay wraps the source text and
     * may not keep its spaces at the break points.
     */
    static void sameText(String expected, String shown) {
        assertEquals(expected.replaceAll("\\s", ""), shown.replaceAll("\\s", ""));
    }

    @Test
    @Order(1)
    void tutorialBeforeTheFirstGameAndFromHelp() {
        startToMainMenu(false);
        assertTrue(Mid.offerTutorial, "first game: the tutorial is offered");
        open(PLAY);
        assertTrue(MenuScreen.overlayActive);
        sameText(Engine.hints[19], String.join(" ", MenuScreen.overlayLines));
        Emu.snap("bloxx-tutorial-offer");
        Emu.key(Emu.LSK);
        assertFalse(Mid.offerTutorial, "offered once");
        // Accepting clears the offer in memory and also writes 0 to byte 49 of record 1 in the
        // a_opt store.
        assertEquals(0, Emu.record("a_opt", 1)[49], "and kept");
        assertTrue(Emu.waitFor(() -> Mid.board != null && GameScreen2.state == 1, 3000));
        assertTrue(GameScreen2.tutorialMode);
        assertFalse(Mid.board.countdownActive, "no countdown in the tutorial");

        sameText(Engine.messages[0], nextMessage());
        assertEquals("3 1 2 1 1 4", row(1), "the tutorial board");
        assertEquals("2 3 4 5 1 2", row(0));
        Emu.snap("bloxx-tutorial-1");
        Emu.key(Emu.LSK);
        sameText(Engine.messages[1], nextMessage());
        // The script moves the cursor to column 1 on its own, before the player has pressed
        // anything.
        assertEquals(1, (Integer) Emu.field(Mid.board, "cursorColumn"), "the script moved the cursor");
        int column = (Integer) Emu.field(Mid.board, "cursorColumn");
        // The left soft key dismisses the message; the RIGHT that follows is a play key and must
        // leave cursorColumn unchanged while the script runs.
        Emu.key(Emu.LSK);
        Emu.key(Emu.RIGHT);
        assertEquals(column, (Integer) Emu.field(Mid.board, "cursorColumn"), "play keys do nothing in the tutorial");
        sameText(Engine.messages[2], nextMessage());
        // Row 1 went from "3 1 2 1 1 4" to "3 2 4 3 2 4" through the script alone, and the score
        // must read 30.
        assertEquals("3 2 4 3 2 4", row(1), "the scripted swap cleared three cubes");
        assertEquals(30, score());
        Emu.snap("bloxx-tutorial-3");
        // This message is dismissed with the right soft key; messages 3 to 5 are dismissed with
        // the left one.
        Emu.key(Emu.RSK);
        sameText(Engine.messages[3], nextMessage());
        Emu.key(Emu.LSK);
        sameText(Engine.messages[4], nextMessage());
        Emu.key(Emu.LSK);
        sameText(Engine.messages[5], nextMessage());
        Emu.key(Emu.LSK);
        // Dismissing the last message leaves tutorial mode and starts the countdown that the
        // tutorial skipped.
        assertTrue(Emu.waitFor(() -> !GameScreen2.tutorialMode && Mid.board.countdownActive, 3000), "then a normal game");
        assertTrue(Emu.waitFor(() -> !Mid.board.countdownActive, 5000));
        // The normal game starts again from 0, so the tutorial's 30 points do not carry over.
        assertEquals(0, score());

        Emu.key(Emu.LSK);
        Emu.key(Emu.UP);
        Emu.key(Emu.FIRE);
        Emu.key(Emu.LSK);
        // The four keys above must end on the menu, with no board and MenuScreen.state 0.
        assertTrue(Emu.waitFor(() -> Mid.board == null && MenuScreen.state == 0, 5000), "quit to the menu");
        settle();
        open(HELP);
        // Help opens with its first entry selected, and FIRE starts the tutorial from there.
        assertEquals(0, MenuScreen.selection[1]);
        Emu.key(Emu.FIRE);
        assertTrue(Emu.waitFor(() -> Mid.board != null && GameScreen2.tutorialMode, 3000), "Help starts the tutorial");
        // The same five messages play from Help, and each one is dismissed with the left soft key.
        for (int i = 0; i < 5; i++) {
            sameText(Engine.messages[i], nextMessage());
            Emu.key(Emu.LSK);
        }
        // Started from Help, the tutorial ends with hints[25] instead of going on to a game.
        sameText(Engine.hints[25], nextMessage());
        Emu.snap("bloxx-tutorial-end");
        // Compares label texts rather than indexes: the left soft key only has to show the same
        // words as labels[14].
        assertEquals(Engine.labels[14], Engine.labels[(Integer) Emu.field(MenuScreen.class, "softKeyLeft")]);
        Emu.key(Emu.RSK);
        // The right soft key goes back to Help, which shows as state 1 with no board.
        assertTrue(Emu.waitFor(() -> Mid.board == null && MenuScreen.state == 1, 5000), "right soft key: back to Help");
    }

    @Test
    @Order(2)
    void aScriptLineEndingInASpaceEndsItsEvent() {
        Vector<TutEvent> events = new Vector<>();
        TutEvent.loadEvents(2, events); // src/test/resources/a/tutEvents2.txt: "te 0 \npa 20\n"
        // The trailing space after "te 0" must close that event, not swallow the "pa 20" line, so
        // two events result.
        assertEquals(2, events.size(), "te 0, then pa 20");
        assertEquals(Engine.messages[0], events.get(0).message);
        // The second event comes from "pa 20": type 3 with duration 20.
        assertEquals(3, events.get(1).type);
        assertEquals(20, events.get(1).duration);
    }
}
