package app.game;

import static org.junit.jupiter.api.Assertions.*;

import app.Emu;
import java.util.ArrayList;
import java.util.List;

/** Starts Numb from the launcher's carousel (item 1) and drives it with keys held as long as a thumb does. */
abstract class NumbTest {

    static void startNumb() {
        Emu.startAtCarousel(1);
        Emu.startGame(1);
    }

    /** Starts Numb with the launcher also listing French, for which Numb has no texts. */
    static void startNumbListingFrench() {
        Emu.startAtCarousel(1);
        // Set after the carousel start and before the game starts, so the game reads three
        // languages.
        app.Menu.lang_code = new String[] {"en", "de", "fr"};
        app.Menu.lang_num = 3;
        Emu.startGame(1);
    }

    /** The game reads keys once a frame (66 ms): a press must outlast a frame. */
    static void press(int key) {
        // 150 ms outlasts a 66 ms frame; the 250 ms pause then lets the release be read before the
        // next press.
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
        // If an entry is listed twice, the last one is chosen.
        int index = -1;
        for (int i = 0; i < MarkupCanvas.itemCount; i++) {
            if (MarkupCanvas.menuItems[i] == entry) {
                index = i;
            }
        }
        assertTrue(index >= 0, "entry " + entry + " listed");
        while (MarkupCanvas.currentItem != index) {
            press(MarkupCanvas.currentItem < index ? Emu.DOWN : Emu.UP);
        }
        press(Emu.FIRE);
    }

    static Object game(String field) {
        return Emu.field(MarkupCanvas.instance, field);
    }

    static byte[] settings() {
        return (byte[]) game("flags");
    }

    /** The markup text the screen shows (help, tables, About's top). */
    static String shownText() {
        return (String) Emu.field(MarkupCanvas.instance, "text");
    }

    /** A b_r record: Campaign table, Endless table, saved Campaign game, then the seven settings. */
    static byte[] record(int[] campaign, int[] endless, int[] saved, int... settings) {
        // 67 bytes: 15 ints of 4 bytes, then 7 settings. Each array must hold 5 values and
        // settings at least 7.
        byte[] r = new byte[67];
        for (int i = 0; i < 15; i++) {
            int v = i < 5 ? campaign[i] : i < 10 ? endless[i - 5] : saved[i - 10];
            for (int b = 0; b < 4; b++) {
                // Low byte first: 900 (0x384) is stored as 0x84, 0x03, 0, 0.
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
            // & 0xff stops sign extension: byte 0x84 would otherwise be -124 and set every higher
            // bit.
            v |= (r[index * 4 + b] & 0xff) << (8 * b);
        }
        return v;
    }

    static int value(Unit ball) {
        // A stored value of 0 or more shows as one more (4 shows 5); a negative one shows as it
        // is.
        return ball.value >= 0 ? ball.value + 1 : ball.value;
    }

    static int num(String field) {
        return ((Number) game(field)).intValue();
    }

    /** Waits for play (phase 4) with a target set. */
    static void waitPlay() {
        // A target of 0 counts as not yet set.
        assertTrue(Emu.waitFor(() -> MarkupCanvas.currentScreen == 35 && num("gamePhase") == 4 && num("targetSum") != 0, 20000),
                "play, phase " + num("gamePhase"));
        Emu.sleep(300);
    }

    /** Moves the cursor onto the ball: down to the bottom row, along it, then up its column. */
    static void moveTo(Unit ball) {
        for (int i = 0; i < 10 && num("cursorY") != Unit.maxY; i++) {
            press(Emu.DOWN);
        }
        for (int i = 0; i < 10 && num("cursorX") != ball.posX; i++) {
            press(num("cursorX") < ball.posX ? Emu.RIGHT : Emu.LEFT);
        }
        for (int i = 0; i < 10 && num("cursorY") != ball.posY; i++) {
            press(Emu.UP);
        }
        assertEquals(ball.posX + "," + ball.posY, num("cursorX") + "," + num("cursorY"), "cursor on the ball");
    }

    /** Balls without effects whose shown numbers add up to the sum (as many as can be), negatives first. */
    static List<Unit> ballsAddingUpTo(int sum) {
        // Maps each reachable sum to the longest ball list found for it. Each ball is tried once
        // against a copy of the map, so no ball is used twice; on ties the first list stays.
        java.util.Map<Integer, List<Unit>> best = new java.util.HashMap<>();
        best.put(0, new ArrayList<>());
        for (int i = 0; i < PlayScreen.ballCount; i++) {
            Unit b = PlayScreen.balls[i];
            // Balls with a badge, of kind 3 or in a state other than 0 are left out.
            if (b.hasBadge || b.kind == 3 || b.state != 0) {
                continue;
            }
            for (java.util.Map.Entry<Integer, List<Unit>> e : new java.util.HashMap<>(best).entrySet()) {
                List<Unit> longer = new ArrayList<>(e.getValue());
                longer.add(b);
                List<Unit> old = best.get(e.getKey() + value(b));
                if (old == null || old.size() < longer.size()) {
                    best.put(e.getKey() + value(b), longer);
                }
            }
        }
        List<Unit> pick = best.get(sum);
        // Null when no set of usable balls reaches the sum.
        assertNotNull(pick, "balls adding up to " + sum);
        // Ascending by shown value, for example -2, 3, 5.
        pick.sort((x, y) -> value(x) - value(y));
        return pick;
    }

    static void select(List<Unit> balls) {
        for (Unit b : balls) {
            moveTo(b);
            press(Emu.FIRE);
        }
    }

    /** Settings: sound off, balls appear at once, no tutorials, volume 5, easy, sum helper, English. */
    static final int[] QUICK = {0, 0, 0, 5, 0, 1, 0};

    /** Starts with the given settings kept and nothing else, and opens the Play menu's entry (89 or 90). */
    static void startPlay(int mode, int... settings) {
        Emu.seed("b_r", record(new int[5], new int[5], new int[] {-1, -1, -1, -1, -1}, settings));
        startNumb();
        toMainMenu();
        choose(82);
        waitScreen(23);
        choose(mode);
    }

    /** Types a cheat code; the game reads them on release, as any key. */
    static void cheat(String code) {
        for (int i = 0; i < code.length(); i++) {
            // The character's code is the key code pressed.
            press(code.charAt(i));
        }
    }
}
