package app.game;

import static org.junit.jupiter.api.Assertions.*;

import app.Emu;
import java.lang.reflect.Field;

/** Starts Numb from the launcher's carousel (item 1) and drives it with keys held as long as a thumb does. */
abstract class NumbTest {

    static void startNumb() {
        Emu.startAtCarousel(1);
        Emu.startGame(1);
    }

    /** The game reads keys once a frame (66 ms): a press must outlast a frame. */
    static void press(int key) {
        Emu.hold(key, 150);
        Emu.sleep(250);
    }

    static void waitScreen(int screen) {
        assertTrue(Emu.waitFor(() -> MarkupCanvas.currentScreen == screen, 10000),
                "screen " + screen + " expected, shown " + MarkupCanvas.currentScreen);
    }

    /** Answers the sound question with No and waits for the main menu. */
    static void toMainMenu() {
        waitScreen(50);
        press(Emu.RSK);
        waitScreen(12);
    }

    /** Moves the list cursor to the entry with this text index and selects it with fire. */
    static void choose(int entry) {
        int index = -1;
        for (int i = 0; i < MarkupCanvas.itemCount; i++) {
            if (MarkupCanvas.tempBuffer[i] == entry) {
                index = i;
            }
        }
        assertTrue(index >= 0, "entry " + entry + " listed");
        while (MarkupCanvas.currentItem != index) {
            press(MarkupCanvas.currentItem < index ? Emu.DOWN : Emu.UP);
        }
        press(Emu.FIRE);
    }

    static Object get(Class<?> c, String field) {
        try {
            Field f = c.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(MarkupCanvas.instance);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Object game(String field) {
        return get(PlayScreen.class, field);
    }

    static byte[] settings() {
        return (byte[]) game("flags");
    }

    /** The markup text the screen shows (help, tables, About's top). */
    static String shownText() {
        return (String) get(MarkupCanvas.class, "text");
    }

    /** A b_r record: Campaign table, Endless table, saved Campaign game, then the seven settings. */
    static byte[] record(int[] campaign, int[] endless, int[] saved, int... settings) {
        byte[] r = new byte[67];
        for (int i = 0; i < 15; i++) {
            int v = i < 5 ? campaign[i] : i < 10 ? endless[i - 5] : saved[i - 10];
            for (int b = 0; b < 4; b++) {
                r[i * 4 + b] = (byte) (v >>> (8 * b));
            }
        }
        for (int i = 0; i < 7; i++) {
            r[60 + i] = (byte) settings[i];
        }
        return r;
    }

    static int recordInt(byte[] r, int index) {
        int v = 0;
        for (int b = 0; b < 4; b++) {
            v |= (r[index * 4 + b] & 0xff) << (8 * b);
        }
        return v;
    }
}
