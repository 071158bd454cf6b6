/*
 * Tests SlotStore, a sized set of timer slots. It covers the two start overloads, saving to bytes
 * at 24 per slot, loading those bytes into another store, and snapshot with rollback.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class SlotStoreTest {
    private SlotStore store;

    @Before public void setUp() {
        store = new SlotStore();
        store.setSize(3);
    }

    /**
     * The int overload counts seconds, so 1000 + 20 × 1000 = 21000; the long overload counts
     * milliseconds, so 1000 + 20 = 1020.
     */
    @Test public void intOverloadTakesSecondsAndLongOverloadMilliseconds() {
        store.start(0, 1000, 20);
        store.start(1, 1000, 20L);
        assertEquals(21000, store.dueTime(0));
        assertEquals(1020, store.dueTime(1));
    }

    @Test public void bytesRoundTripKeepsRunningPausedAndIdleSlots() {
        store.start(0, 1000, 500L);
        store.setPauseTime(0, 1200);
        store.start(1, 5000, 3);
        byte[] bytes = store.toBytes();
        // Three slots at 24 bytes each make 72 bytes.
        assertEquals(3 * 24, bytes.length);

        SlotStore copy = new SlotStore();
        copy.setSize(3);
        // Slot 2 is started before loading, and it is idle afterwards, so fromBytes replaces every
        // slot, idle ones included.
        copy.start(2, 1, 1L);
        copy.fromBytes(bytes);
        assertTrue(copy.isPaused(0));
        assertFalse(copy.isDue(0, 100000));
        // Paused at 1200 with 300 ms left, then resumed at 1700, the slot is due at 2000 in both
        // stores.
        copy.resume(0, 1700);
        store.resume(0, 1700);
        assertEquals(2000, copy.dueTime(0));
        assertEquals(store.dueTime(0), copy.dueTime(0));
        assertTrue(copy.isActive(1));
        assertFalse(copy.isPaused(1));
        // Slot 1 started at 5000 for 3 s, so it is due at 8000.
        assertEquals(8000, copy.dueTime(1));
        assertFalse(copy.isActive(2));
    }

    @Test public void rollbackRestoresTheSnapshot() {
        store.start(0, 1000, 500L);
        // With no snapshot taken since setSize, rollback leaves slot 0 idle.
        store.rollback();
        assertFalse(store.isActive(0));
        store.start(0, 1000, 500L);
        store.snapshot();
        // The stop after the snapshot is undone, and the due time of 1500 comes back.
        store.stop(0);
        store.rollback();
        assertTrue(store.isActive(0));
        assertEquals(1500, store.dueTime(0));
    }
}
