/*
 * Exercises the Options screen, starting from a seeded a_opt record with English selected and
 * non-zero statistics. It cycles the sound entry through its volume steps and moves the language
 * on with key 5. It then asks to reset the statistics, answers no and then yes, and checks the
 * record written back on leaving. Each a_opt check compares the stored bytes with a record built
 * by opt.
 */
package app;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** A6: sound volume, language and the reset of statistics (asked first), kept in a_opt. */
class BloxxOptionsTest extends BloxxTest {

    @Test
    void changesVolumeLanguageAndResetsStatisticsAfterAsking() {
        // The seeded record starts with sound shown as off (checked below) and a best score of
        // 700, so the reset has something to clear.
        Emu.seed("a_opt", opt(1, 0, new int[] {700, 0, 0, 0, 0}, new int[] {700, 30, 70, 2}, 60000L, true));
        startToMainMenu(false);
        open(OPTIONS);
        assertEquals(4, MenuScreen.state);
        assertEquals(3, MenuScreen.itemCounts[4], "sound, language, reset");
        Emu.snap("bloxx-options");
        String sound = Engine.labels[11] + ": ";
        assertEquals(sound + Engine.labels[13], Engine.getSoundStatus(), "off");
        // Each FIRE moves to the next step: three bar lengths, then off, then the first bar again.
        // Five presses therefore end at the lowest volume, with sound on and volumeIndex 0.
        String[] steps = {"II", "IIII", "IIIIII", Engine.labels[13], "II"};
        for (int i = 0; i < steps.length; i++) {
            Emu.key(Emu.FIRE);
            assertEquals(sound + steps[i], Engine.getSoundStatus(), "volume step " + i);
        }
        assertTrue(Engine.soundOn);
        assertEquals(0, Engine.volumeIndex);

        Emu.key(Emu.DOWN);
        String english = Engine.labels[32];
        // Key 5 on the language entry moves to language index 1; labels[32] is compared before and
        // after to see the texts reload.
        Emu.key('5');
        assertEquals(1, Engine.languageIndex);
        assertNotEquals(english, Engine.labels[32], "the texts of the next language");
        Emu.snap("bloxx-options-language");

        // Key 8 moves one entry down, here to the reset entry at position 2.
        Emu.key('8');
        assertEquals(2, MenuScreen.selection[4]);
        Emu.key(Emu.FIRE);
        assertTrue(MenuScreen.overlayActive, "reset asks first");
        assertEquals(Engine.hints[21], MenuScreen.overlayTitle);
        Emu.snap("bloxx-options-reset");
        Emu.key(Emu.RSK);
        assertFalse(MenuScreen.overlayActive);
        assertEquals(700, MenuScreen.bestScores[0], "no keeps the statistics");
        Emu.key(Emu.FIRE);
        Emu.key(Emu.LSK);
        assertEquals(0, MenuScreen.bestScores[0], "yes clears them");
        assertEquals(0, MenuScreen.totalScore);
        assertEquals(0L, MenuScreen.playTimeMs);
        assertTrue(MenuScreen.overlayActive);
        assertEquals(Engine.hints[23], MenuScreen.overlayTitle, "and says so");
        // The reset is saved at once, before leaving the screen; the record then holds volume 0
        // and language 1 from the earlier steps.
        assertArrayEquals(opt(0, 1, new int[5], new int[4], 0L, true), Emu.record("a_opt", 1), "cleared statistics saved");
        Emu.key(Emu.LSK);
        assertFalse(MenuScreen.overlayActive);

        // Two UP presses return to the sound entry, and two FIRE presses step from index 0 to 2,
        // which the record written on leaving shows in its first byte.
        Emu.key(Emu.UP);
        Emu.key(Emu.UP);
        Emu.key(Emu.FIRE);
        Emu.key(Emu.FIRE);
        assertEquals(2, Engine.volumeIndex);
        press(Emu.RSK);
        assertEquals(0, MenuScreen.state, "back to the main menu");
        assertArrayEquals(opt(2, 1, new int[5], new int[4], 0L, true), Emu.record("a_opt", 1), "options saved on leaving");
    }
}
