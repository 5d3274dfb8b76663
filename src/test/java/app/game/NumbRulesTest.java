/*
 * Plays by hand. It first selects plain balls until their sum passes the target, which must clear
 * the selection and remove no ball. It then selects balls that reach the target exactly and checks
 * the points per ball count, the time bonus and the new target.
 */
package app.game;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import org.junit.jupiter.api.Test;

/** Play rules: one over the target clears the selection; the target clears the balls, scores by count and adds time. */
class NumbRulesTest extends NumbTest {

    @Test
    void overTheTargetThenOnTheTarget() {
        startPlay(89, QUICK);
        waitPlay();
        int target = num("targetSum");
        int count = PlayScreen.ballCount;
        int sum = 0;
        // The loop stops once sum exceeds target. Balls that would land exactly on the target are
        // skipped, so the selection can only overshoot. A non-negative value counts one more, so
        // value 3 counts as 4.
        for (int i = 0; i < PlayScreen.ballCount && sum <= target; i++) {
            Unit b = PlayScreen.balls[i];
            if (b.kind == 0 && sum + value(b) != target) {
                moveTo(b);
                press(app.Emu.FIRE);
                sum += value(b);
                if (sum <= target) {
                    assertEquals(sum, num("currentSum"), "selected balls add up");
                    assertTrue(b.selected);
                }
            }
        }
        assertTrue(sum > target, "went over " + target);
        assertEquals(0, num("currentSum"), "over the target: selection cleared");
        for (int i = 0; i < PlayScreen.ballCount; i++) {
            assertFalse(PlayScreen.balls[i].selected);
        }
        assertTrue(PlayScreen.ballCount >= count, "no ball cleared");

        List<Unit> pick = ballsAddingUpTo(num("targetSum"));
        int n = pick.size();
        int score = num("score");
        select(pick.subList(0, n - 1));
        moveTo(pick.get(n - 1));
        int time = num("timeLeft");
        press(app.Emu.FIRE);
        assertTrue(app.Emu.waitFor(() -> num("score") != score, 3000), "the target clears the balls");
        // Points per ball by count: 1–2 balls score 10, 3–4 score 30, 5–7 score 50, 8–9 score 80
        // and more score 100. Four balls give 4 × 30 = 120.
        int each = n <= 2 ? 10 : n <= 4 ? 30 : n <= 7 ? 50 : n <= 9 ? 80 : 100;
        assertEquals(score + n * each, num("score"), n + " balls, " + each + " points each");
        // The wait lets the clock tick, so with no bonus timeLeft falls below the reading taken
        // before fire.
        app.Emu.sleep(300);
        if (n >= 3) {
            assertTrue(num("timeLeft") > time, "time added for " + n + " balls");
        } else {
            assertTrue(num("timeLeft") < time, "no time for " + n + " balls");
        }
        assertEquals(0, num("currentSum"));
        assertNotEquals(0, num("targetSum"), "a new target");
    }
}
