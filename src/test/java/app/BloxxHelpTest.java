/*
 * Checks the help and About screens against the English text resource, which table reads with its
 * own DataInputStream parser rather than the game's reader. The loop opens each of the four
 * topics, compares the page with its table and closes it. An unknown language code then makes the
 * next page unreadable. Finally About is compared and scrolled, and Engine.wrapText is checked on
 * its own.
 */
package app;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

/** A7: help pages and About; a page whose text cannot be read stays empty. */
class BloxxHelpTest extends BloxxTest {

    /** Lines of one table of /a/text__en.txt, read here independently of the game. */
    static String table(int index) throws Exception {
        // Tables follow one another, each a short line count and then that many UTF strings, so
        // reaching a table means reading and discarding every table before it; for index 3 the
        // loop reads tables 0 to 3 and keeps the last. A missing resource or too few tables throws
        // instead of returning.
        try (InputStream in = BloxxHelpTest.class.getResourceAsStream("/a/text__en.txt")) {
            DataInputStream d = new DataInputStream(in);
            String[] lines = null;
            for (int t = 0; t <= index; t++) {
                lines = new String[d.readShort()];
                for (int i = 0; i < lines.length; i++) {
                    lines[i] = d.readUTF();
                }
            }
            // Whitespace is removed so the comparison ignores where the game breaks lines.
            return String.join("", lines).replaceAll("\\s", "");
        }
    }

    @Test
    void showsHelpPagesAndAbout() throws Exception {
        startToMainMenu(false);
        assertEquals("en", Engine.languageCodes[Engine.languageIndex]);
        open(HELP);
        assertEquals(1, MenuScreen.state);
        assertEquals(5, MenuScreen.itemCounts[1], "tutorial and four topics");
        Emu.snap("bloxx-help");
        // The tutorial is entry 0, so each pass moves down one entry first; topic n is compared
        // with table 2 + n, which covers tables 3 to 6.
        for (int topic = 1; topic <= 4; topic++) {
            Emu.key(Emu.DOWN);
            press(Emu.FIRE);
            assertEquals(Boolean.TRUE, Emu.field(Mid.menuScreen, "menuHidden"), "page " + topic + " open");
            assertEquals(table(2 + topic), shownText().replaceAll("\\s", ""), "page " + topic);
            Emu.snap("bloxx-help-" + topic);
            press(Emu.RSK);
            assertEquals(Boolean.FALSE, Emu.field(Mid.menuScreen, "menuHidden"), "right soft key closes the page");
            assertEquals(1, MenuScreen.state);
        }

        String code = Engine.languageCodes[Engine.languageIndex];
        // FIRE with no DOWN reopens topic 4 while the code is swapped; restoring it straight after
        // the press keeps later steps reading English.
        Engine.languageCodes[Engine.languageIndex] = "xx";   // as if the text file had lost its help tables
        press(Emu.FIRE);
        Engine.languageCodes[Engine.languageIndex] = code;
        assertEquals(Boolean.TRUE, Emu.field(Mid.menuScreen, "menuHidden"));
        assertEquals("", shownText(), "an unreadable page is empty");
        // The first right soft key closes the empty page and the second leaves help for the main
        // menu.
        press(Emu.RSK);
        press(Emu.RSK);
        assertEquals(0, MenuScreen.state);

        open(ABOUT);
        assertEquals(2, MenuScreen.state);
        // About is table 7, the one after the four help topics.
        assertEquals(table(7), shownText().replaceAll("\\s", ""));
        assertEquals(wrapper.WrapperMIDlet.getInstance().handleGetAppProperty("MIDlet-Version"), Mid.version);
        assertFalse(Mid.version.isEmpty(), "version shown");
        Emu.snap("bloxx-about");
        // creditsOffset goes negative while down is held and must return to exactly 0 after the
        // longer up hold, so scrolling up stops at the top.
        Emu.hold(Emu.DOWN, 600);
        int scrolled = (Integer) Emu.field(Mid.menuScreen, "creditsOffset");
        assertTrue(scrolled < 0, "holding down scrolls: " + scrolled);
        Emu.hold(Emu.UP, 1500);
        assertEquals(0, Emu.field(Mid.menuScreen, "creditsOffset"), "holding up scrolls back");
        press(Emu.RSK);
        assertEquals(0, MenuScreen.state);

        // Leading and inner empty lines must come back as empty strings, so the lines after them
        // keep their places.
        assertArrayEquals(new String[] {"", "Bloxx", "", "About"}, Engine.wrapText("\nBloxx\n\nAbout", MenuScreen.textMaxWidth),
                "empty lines keep the text after them");
    }
}
