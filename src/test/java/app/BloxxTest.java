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
        // State 98 is the splash.
        assertTrue(Emu.waitFor(() -> Mid.menuScreen != null && MenuScreen.state == 98, 5000), "Bloxx splash");
    }

    /** Starts game 1 and answers the language question (if asked) and the sound question. */
    static void startToMainMenu(boolean sound) {
        startBloxx();
        // State 5 is the language question and 99 is the sound question.
        assertTrue(Emu.waitFor(() -> MenuScreen.state == 5 || MenuScreen.state == 99, 10000), "first question");
        if (MenuScreen.state == 5) {
            // Fire accepts the preselected language.
            Emu.key(Emu.FIRE);
        }
        assertEquals(99, MenuScreen.state, "sound question");
        // The left soft key answers yes and the right one answers no.
        press(sound ? Emu.LSK : Emu.RSK);
        assertEquals(0, MenuScreen.state, "main menu");
    }

    /** Presses a key and waits until a screen change it started is over. */
    static void press(int key) {
        Emu.key(key);
        settle();
    }

    static void settle() {
        // A short extra pause follows the end of the transition before the next key.
        assertTrue(Emu.waitFor(() -> !Backdrop.isTransitionActive(), 3000), "transition ends");
        Emu.sleep(100);
    }

    /** From the main menu: moves the carousel to the entry and selects it. */
    static void open(int entry) {
        assertEquals(0, MenuScreen.state, "in the main menu");
        // Only moves right; the carousel wraps, so any of the seven entries is reached. The entry
        // must be one of the constants.
        while (MenuScreen.selection[0] != entry) {
            Emu.key(Emu.RIGHT);
        }
        press(Emu.FIRE);
    }

    /** From the main menu: starts a game (no tutorial) and waits for the countdown to end. */
    static void play() {
        open(PLAY);
        // The tutorial offer appears only when the record asks for it; the right soft key declines
        // it.
        if (MenuScreen.overlayActive) {
            assertEquals(Engine.hints[19].replaceAll("\\s", ""), String.join("", MenuScreen.overlayLines).replaceAll("\\s", ""));
            Emu.key(Emu.RSK);
        }
        assertTrue(Emu.waitFor(() -> Mid.board != null && Mid.board.countdownActive, 3000), "countdown");
        assertTrue(Emu.waitFor(() -> !Mid.board.countdownActive, 6000), "countdown ends");
        Emu.sleep(200);
    }

    /** The board's cells: index column + 6 * row, row 0 rising in from below, rows 1-11 visible. */
    static byte[] cells() {
        return (byte[]) Emu.field(Mid.board, "cells");
    }

    static int score() {
        return ((int[]) Emu.field(Mid.board, "scoreStats"))[0];
    }

    /** Lays out the board, rows given from row 0 up ("0x21" is a colour bomb of colour 1), nothing moving. */
    static void board(String... rows) {
        GameScreen2 b = Mid.board;
        // Held so that the game loop never sees a half-built board.
        synchronized (GameScreen2.lock) {
            // Timers, flags and pending cells are cleared along with the cells, so no leftover
            // animation acts on the new layout.
            for (String name : new String[] {"cells", "clearTimers", "chainFlags", "dirtyCells"}) {
                java.util.Arrays.fill((byte[]) Emu.field(b, name), (byte) 0);
            }
            java.util.Arrays.fill((byte[]) Emu.field(b, "swapOffsets"), (byte) 0);
            java.util.Arrays.fill((byte[]) Emu.field(b, "fallOffsets"), (byte) 0);
            for (int r = 0; r < rows.length; r++) {
                // Values are split on runs of spaces, and Integer.decode also reads "0x21".
                String[] v = rows[r].trim().split(" +");
                // Each given row needs six values; rows not given stay 0.
                for (int c = 0; c < 6; c++) {
                    cells()[c + 6 * r] = (byte) (int) Integer.decode(v[c]);
                }
            }
            // The rise offset and counter are reset, so the stack starts a fresh rise.
            Emu.set(b, "riseOffset", 0);
            b.riseCounter = 0;
            Emu.set(b, "dangerTimer", 0);
            Emu.set(b, "gravityPending", true);
            GameScreen2.needsRedraw = true;
        }
    }

    /** Puts the cursor's left cell on a column and row. */
    static void cursor(int column, int row) {
        Emu.set(Mid.board, "cursorColumn", column);
        Emu.set(Mid.board, "cursorRow", row);
    }

    /** Row r of the board as text. */
    static String row(int r) {
        StringBuilder s = new StringBuilder();
        for (int c = 0; c < 6; c++) {
            s.append(c == 0 ? "" : " ").append(cells()[c + 6 * r]);
        }
        return s.toString();
    }

    /** The text lines the menu shows, joined by spaces. */
    static String shownText() {
        // Gives "" when no text lines are shown, and collapses runs of spaces to one.
        return MenuScreen.textLines == null ? "" : String.join(" ", MenuScreen.textLines).replaceAll(" +", " ");
    }

    /** An a_opt record as Engine.saveOptions writes it. */
    static byte[] opt(int volume, int language, int[] best, int[] counters, long playMillis, boolean askTutorial) {
        // Field order and widths must match the record exactly, 50 bytes in all.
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
            // ByteArrayOutputStream does not fail, so this only satisfies the checked exception.
            throw new RuntimeException(e);
        }
    }
}
