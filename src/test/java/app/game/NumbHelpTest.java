/*
 * Walks through the Help pages and About. Each page is opened from the help list and left with the
 * right soft key back to that list. The first two pages must show their text exactly, and the
 * controls page must name the digit key pairs. About must show its title and the version from the
 * JAD, and its text must scroll up over time.
 */
package app.game;

import static org.junit.jupiter.api.Assertions.*;

import app.Emu;
import org.junit.jupiter.api.Test;

/** B7: the three help pages, and About with its scrolling text and the version. */
class NumbHelpTest extends NumbTest {

    @Test
    void helpPagesAndAbout() {
        startNumb();
        waitScreen(51);
        press(Emu.FIRE);
        toMainMenu();
        choose(83);
        waitScreen(15);

        choose(98);
        waitScreen(16);
        // Each page's text must equal the texts entry that follows the one used to choose it.
        assertEquals(GMIDlet.texts[99], shownText());
        press(Emu.RSK);
        waitScreen(15);
        choose(100);
        waitScreen(17);
        assertEquals(GMIDlet.texts[101], shownText());
        press(Emu.RSK);
        waitScreen(15);
        choose(102);
        waitScreen(18);
        String text = shownText();
        assertTrue(text.contains(GMIDlet.texts[103]) && text.contains(GMIDlet.texts[110]), text);
        // The controls page must show digit keys as the pairs 2/8 and 4/6.
        assertTrue(text.contains("2/8") && text.contains("4/6"), "digit keys named: " + text);
        Emu.snap("numb-controls");
        press(Emu.RSK);
        waitScreen(15);
        choose(11);
        waitScreen(12);

        choose(14);
        waitScreen(22);
        String[] top = (String[]) game("entries");
        assertEquals(GMIDlet.texts[14], top[0]);
        // The wrapped lines are joined with spaces because wrapping may split the version line
        // from its label.
        StringBuilder lines = new StringBuilder();
        StringBuffer[] wrapped = (StringBuffer[]) game("wrappedLines");
        for (int i = 0; i < (Integer) game("wrappedLineCount"); i++) {
            lines.append(wrapped[i]).append(' ');
        }
        // The version 1.0.0 comes from the JAD and must follow the label texts[12].
        assertTrue(lines.toString().contains(GMIDlet.texts[12] + " 1.0.0"), "version from the JAD: " + lines);
        int first = (Integer) game("scrollPos");
        Emu.sleep(500);
        // After half a second scrollPos must be lower than before, which shows the text moving up.
        assertTrue((Integer) game("scrollPos") < first, "the text scrolls up");
        Emu.snap("numb-about");
        press(Emu.RSK);
        waitScreen(12);
    }
}
