/*
 * Starts Bloxx from launcher carousel item 0 and walks through the first screens: the splash, the
 * language question, the sound question and the main menu carousel. Both tests share the running
 * game, so the order annotations are needed: the second continues where the first stops. A
 * three-byte a_opt record is seeded first. This makes the game ask for a language as on a first
 * start and replace the record once one is chosen.
 */
package app;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** L4 and A1: carousel item 0 starts Bloxx; title splash, language and sound questions, main menu. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BloxxStartTest extends BloxxTest {

    @Test
    @Order(1)
    void carouselItemZeroStartsBloxx() {
        // Three bytes are far short of the 50-byte record checked later, so no language can be
        // read from it.
        Emu.seed("a_opt", new byte[] {1, 0, 0});   // a short record left by an older run
        startBloxx();
        assertTrue(Emu.current() instanceof GameScreen, "game 1's canvas replaces the launcher");
        assertNotNull(Mid.instance);
        assertEquals("app.Mid", wrapper.WrapperMIDlet.getInstance().getClass(0));
    }

    @Test
    @Order(2)
    void titleSplashLanguageAndSoundQuestionsThenTheMainMenu() {
        Emu.sleep(500);
        BufferedImage splash = Emu.screen();
        Emu.snap("bloxx-splash");
        // The pixel is compared with the alpha byte masked off.
        assertEquals(0xFFFFFF, splash.getRGB(2, 2) & 0xFFFFFF, "splash on white");
        assertNotNull(Backdrop.titleImage, "title image loaded");

        assertTrue(Emu.waitFor(() -> MenuScreen.state == 5, 10000), "a short record holds no language: asked as on a first start");
        assertEquals(2, Engine.languageCount);
        assertEquals(2, Engine.localizedLabels.length);
        // localizedLabels holds label 32 for each language; labels[32] must still be the current
        // language's text after loading them all.
        Mid.engine.loadAllLabels();
        assertEquals(Engine.localizedLabels[0], Engine.labels[32], "naming every language keeps the texts of the current one");
        Emu.sleep(300);
        Emu.snap("bloxx-language");
        // Key 8 moves to language 1 and key 5 chooses it, which loads its texts and saves the
        // record at once.
        Emu.key('8');
        assertEquals(1, MenuScreen.selection[5]);
        Emu.key('5');
        assertEquals(1, Engine.languageIndex);
        assertEquals("de", Engine.languageCodes[Engine.languageIndex]);
        assertEquals(Engine.localizedLabels[1], Engine.labels[32], "texts of the chosen language");
        byte[] saved = Emu.record("a_opt", 1);
        assertNotNull(saved, "choice kept, the short record replaced");
        // 50 bytes is volume byte 1 + language int 4 + five best ints 20 + four counter ints 16 +
        // long 8 + boolean 1, as opt writes. The language int starts at offset 1, so its low byte
        // sits at offset 4.
        assertEquals(50, saved.length);
        assertEquals(1, saved[4], "language index saved");

        assertEquals(99, MenuScreen.state, "sound question");
        String question = shownText().replaceAll("\\s", "");
        assertTrue(question.contains(Engine.hints[51].replaceAll("\\s", "")), question);
        assertTrue(question.contains(Engine.hints[52].replaceAll("\\s", "")), question);
        Emu.snap("bloxx-sound");
        press(Emu.LSK);
        assertTrue(Engine.soundOn, "yes turns sound on");

        assertEquals(0, MenuScreen.state, "main menu");
        assertEquals(7, MenuScreen.itemCounts[0], "seven entries");
        assertEquals(0, MenuScreen.selection[0]);
        Emu.snap("bloxx-menu");
        // The carousel wraps: LEFT from entry 0 goes to 6, and 6 moves right, wrapping back to 0.
        Emu.key(Emu.LEFT);
        assertEquals(6, MenuScreen.selection[0], "wraps to the last entry");
        Emu.key('6');
        assertEquals(0, MenuScreen.selection[0]);
        Emu.key(Emu.RIGHT);
        Emu.key(Emu.RIGHT);
        assertEquals(2, MenuScreen.selection[0]);
        Emu.key('4');
        assertEquals(1, MenuScreen.selection[0]);
        Emu.key(Emu.RSK);
        assertEquals(0, MenuScreen.state, "the unlabelled right soft key does nothing");
    }
}
