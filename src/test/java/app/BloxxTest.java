package app;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Helpers for the game 1 (Bloxx) tests: start it from the launcher, drive its menus, read what it keeps. */
abstract class BloxxTest {
    /** Main menu entries, in carousel order. */
    static final int PLAY = 0, STATS = 1, OPTIONS = 2, HELP = 3, ABOUT = 4, MORE = 5, EXIT = 6;

    /** Starts the launcher, chooses carousel item 0 and waits for game 1's splash. */
    static void startBloxx() {
        Emu.startAtCarousel(1);
        Emu.startGame(0);
        assertTrue(Emu.waitFor(() -> Mid.gameLoop != null && MenuScreen.state == 98, 5000), "Bloxx splash");
    }

    /** Starts game 1 and answers the language question (if asked) and the sound question. */
    static void startToMainMenu(boolean sound) {
        startBloxx();
        assertTrue(Emu.waitFor(() -> MenuScreen.state == 5 || MenuScreen.state == 99, 10000), "first question");
        if (MenuScreen.state == 5) {
            Emu.key(Emu.FIRE);
        }
        assertEquals(99, MenuScreen.state, "sound question");
        press(sound ? Emu.LSK : Emu.RSK);
        assertEquals(0, MenuScreen.state, "main menu");
    }

    /** Presses a key and waits until a screen change it started is over. */
    static void press(int key) {
        Emu.key(key);
        settle();
    }

    static void settle() {
        assertTrue(Emu.waitFor(() -> !Backdrop.isTransitionActive(), 3000), "transition ends");
        Emu.sleep(100);
    }

    /** From the main menu: moves the carousel to the entry and selects it. */
    static void open(int entry) {
        assertEquals(0, MenuScreen.state, "in the main menu");
        while (MenuScreen.selection[0] != entry) {
            Emu.key(Emu.RIGHT);
        }
        press(Emu.FIRE);
    }

    /** The text lines the menu shows, joined by spaces. */
    static String shownText() {
        return MenuScreen.textLines == null ? "" : String.join(" ", MenuScreen.textLines).replaceAll(" +", " ");
    }

    /** An a_opt record as Engine.saveOptions writes it. */
    static byte[] opt(int volume, int language, int[] best, int[] counters, long playMillis, boolean askTutorial) {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            d.writeByte(volume);
            d.writeInt(language);
            for (int i = 0; i < 5; i++) {
                d.writeInt(best[i]);
            }
            for (int i = 0; i < 4; i++) {
                d.writeInt(counters[i]);
            }
            d.writeLong(playMillis);
            d.writeBoolean(askTutorial);
            return b.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
