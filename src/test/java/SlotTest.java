/*
 * Tests one Slot timer: start in milliseconds and startSeconds, expiry that includes start +
 * duration, reset, pause and resume, and the shift methods that stop at zero. While a slot is
 * paused, expiry is judged at the pause time instead of the time given, and resuming moves the
 * start forward by the paused span.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class SlotTest {
    private Slot slot;

    @Before public void setUp() {
        slot = new Slot();
    }

    /**
     * Start 1000 plus 500 ms expires at exactly 1500 and not at 1499.
     */
    @Test public void expiryIsInclusiveAtStartPlusDuration() {
        slot.start(1000, 500);
        assertFalse(slot.isExpired(1499));
        assertTrue(slot.isExpired(1500));
    }

    @Test public void startSecondsCountsSecondsWithoutIntOverflow() {
        // The total is start + 3000 = 4000. Then 3000000 s × 1000 = 3e9 exceeds the int maximum of
        // 2147483647, so the duration must be computed as a long.
        slot.startSeconds(1000, 3);
        assertEquals(4000, slot.getTotal());
        slot.startSeconds(0, 3000000);
        assertEquals(3000000000L, slot.getDuration());
    }

    /**
     * Neither a fresh slot nor a reset one expires, even at Long.MAX_VALUE.
     */
    @Test public void idleOrResetSlotNeverExpires() {
        assertFalse(slot.isExpired(Long.MAX_VALUE));
        slot.start(0, 0);
        slot.reset();
        assertFalse(slot.isExpired(Long.MAX_VALUE));
    }

    @Test public void pauseFreezesExpiryAndResumeMovesTheStartForward() {
        slot.start(1000, 500);
        slot.pause(1200);
        assertFalse(slot.isExpired(100000));
        // Paused from 1200 to 1700 is 500 ms, so the start moves from 1000 to 1500 and expiry from
        // 1500 to 2000.
        slot.resume(1700);
        assertFalse(slot.isPaused());
        assertEquals(1500, slot.getStartTime());
        assertFalse(slot.isExpired(1999));
        assertTrue(slot.isExpired(2000));
    }

    @Test public void repeatedPauseAndResumeDoNothing() {
        slot.start(1000, 500);
        slot.pause(1200);
        // The second pause keeps the first pause time, and the second resume leaves the start at
        // 1500.
        slot.pause(1400);
        assertEquals(1200, slot.getPauseStart());
        slot.resume(1700);
        slot.resume(1900);
        assertEquals(1500, slot.getStartTime());
    }

    @Test public void pauseOnAnIdleSlotDoesNothing() {
        // An idle slot ignores pause, so the pause start stays 0.
        slot.pause(1200);
        assertFalse(slot.isPaused());
        assertEquals(0, slot.getPauseStart());
    }

    @Test public void restartDropsAPause() {
        slot.start(1000, 500);
        slot.pause(1200);
        // Restarting at 3000 clears the pause, and the slot expires at 3500.
        slot.start(3000, 500);
        assertFalse(slot.isPaused());
        assertTrue(slot.isExpired(3500));
    }

    @Test public void shiftStartShiftsExpiryAndClampsTheStartAtZero() {
        slot.start(1000, 500);
        // The start moves to 1200, so expiry moves to 1700; a shift of -5000 would go below zero
        // and stops at 0.
        slot.shiftStart(200);
        assertFalse(slot.isExpired(1699));
        assertTrue(slot.isExpired(1700));
        slot.shiftStart(-5000);
        assertEquals(0, slot.getStartTime());
    }

    @Test public void shiftPauseMovesTheFrozenTimeAndClampsAtZero() {
        slot.start(1000, 500);
        slot.pause(1200);
        // The pause time moves from 1200 to 1500, which is start + duration, so even now = 0
        // counts as expired.
        slot.shiftPause(300);
        assertTrue(slot.isExpired(0));
        // 1500 − 5000 would be negative, so the pause start stops at 0.
        slot.shiftPause(-5000);
        assertEquals(0, slot.getPauseStart());
    }
}
