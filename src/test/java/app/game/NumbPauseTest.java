/*
 * Covers a system pause, the sounds requested, and the cheat codes. A daemon thread collects every
 * sound the game asks for while the test plays an Endless game. hideNotify followed by showNotify
 * must show the pause screen with the clock stopped, and the right soft key resumes it. The pause
 * is repeated with showNotify arriving from inside Player.stop. Finally each code is checked in
 * cheat mode, along with the sounds collected.
 */
package app.game;

import static org.junit.jupiter.api.Assertions.*;

import app.Emu;
import java.lang.reflect.Proxy;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;
import javax.microedition.media.Player;
import org.junit.jupiter.api.Test;

/** B9: system pause and resume, the sounds the game asks for, and the cheat codes. */
class NumbPauseTest extends NumbTest {

    /**
     * volatile so that the polling thread sees the test set it to false and exits its loop.
     */
    static volatile boolean listening = true;

    @Test
    void pauseSoundsAndCheats() {
        // A concurrent set, since the polling thread adds to it while the test thread reads it.
        Set<Integer> asked = ConcurrentHashMap.newKeySet();
        Thread ears = new Thread(() -> {
            while (listening) {
                // Only a request equal to 2 is counted; the sound number is read from
                // requestedSound at that moment.
                if (MarkupCanvas.soundRequest == 2) {
                    asked.add(MarkupCanvas.requestedSound);
                }
                LockSupport.parkNanos(100000);
            }
        });
        // A daemon thread, so it cannot keep the JVM alive if the test fails before listening is
        // cleared.
        ears.setDaemon(true);
        ears.start();
        Emu.seed("b_r", record(new int[5], new int[5], new int[] {-1, -1, -1, -1, -1}, QUICK));
        startNumb();
        waitScreen(50);
        press(Emu.LSK);
        waitScreen(12);
        assertFalse(MarkupCanvas.isMuted);
        choose(82);
        waitScreen(23);
        choose(90);
        waitScreen(25);
        press('1');
        waitPlay();
        select(ballsAddingUpTo(num("targetSum")));
        assertTrue(Emu.waitFor(() -> num("score") > 0, 3000));

        // A hide followed by a show, 300 ms apart, as the system would send them, must land on
        // screen 8 with the clock stopped.
        MarkupCanvas.instance.hideNotify();
        Emu.sleep(300);
        MarkupCanvas.instance.showNotify();
        waitScreen(8);
        Emu.snap("numb-paused");
        int time = num("timeLeft");
        Emu.sleep(500);
        assertEquals(time, num("timeLeft"), "paused: the clock stands");
        press(Emu.RSK);
        waitScreen(35);
        // After the right soft key, timeLeft must fall within 2 s.
        assertTrue(Emu.waitFor(() -> num("timeLeft") < time, 2000), "resumed: the clock runs");

        // shown again while the loop stops the sound for the pause, before it goes to sleep
        MarkupCanvas.isMuted = true;
        // playingSound 2 and the proxy Player give the pause something to stop; every Player call
        // on the proxy returns null.
        GMIDlet.playingSound = 2;
        Emu.set(GMIDlet.class, "player", Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Player.class},
                (p, m, a) -> {
                    if (m.getName().equals("stop")) {
                        MarkupCanvas.instance.showNotify();
                    }
                    return null;
                }));
        MarkupCanvas.instance.hideNotify();
        waitScreen(8);
        press(Emu.RSK);
        waitScreen(35);
        // Sound is switched back on so that later events can request their sounds.
        MarkupCanvas.isMuted = false;

        cheat("#57*");
        // Without cheat mode #57* is ignored and play stays in phase 4.
        assertEquals(4, num("gamePhase"), "codes need cheat mode");
        cheat("#000*");
        assertTrue(MarkupCanvas.cheatMode);
        int before = num("timeLeft");
        cheat("#50*");
        // #50* adds time, capped by the limit. For example, with before 70000 and limit 80000 the
        // check needs more than min(86000, 79000), which is 79000.
        assertTrue(num("timeLeft") > Math.min(before + 16000, num("timeLimit") - 1000), "#50*: 17.5 s more, up to the limit");
        cheat("#54*");
        waitPlay();
        // #54* moves the level from 1 to 2; #56* then moves it to 3.
        assertEquals(2, num("level"), "#54*: next stage");
        cheat("#56*");
        waitPlay();
        assertEquals(3, num("level"), "#56*: next level (Endless counts on)");
        cheat("#57*");
        // #57* clears the board to the result phase, and FIRE goes on to the next board.
        assertTrue(Emu.waitFor(() -> num("gamePhase") == 5, 3000), "#57*: board cleared");
        press(Emu.FIRE);
        waitPlay();
        cheat("#51*");
        waitScreen(37);
        // Stops the polling thread once time is up, before the sounds are checked.
        listening = false;
        // Sounds 1, 0, 4 and 3 must each have been requested at least once during the run.
        for (int sound : new int[] {1, 0, 4, 3}) {
            assertTrue(asked.contains(sound), "sound " + sound + " asked for: " + asked);
        }
        cheat("#000*");
        // Entering #000* a second time switches cheat mode off.
        assertFalse(MarkupCanvas.cheatMode, "#000* toggles");
    }
}
