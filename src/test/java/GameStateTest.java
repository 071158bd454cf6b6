/*
 * Tests GameState as a table of clamped counters addressed by id: setSize sets the count, setEntry
 * gives each id its initial value and range, and set, add and reset act through that id. Further
 * checks cover the bytes written by toBytes and read back by fromBytes, and snapshot with
 * rollback.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class GameStateTest {
    private GameState state;

    @Before public void setUp() {
        state = new GameState();
        state.setSize(3);
        state.setEntry(0, 1, 0, 1000);
        state.setEntry(1, 258, 0, 1000);
        state.setEntry(2, -2, -5, 5);
    }

    @Test public void entriesAreClampedAndResetThroughTheirIds() {
        assertEquals(1000, state.set(1, 5000));
        assertEquals(-5, state.add(2, -10));
        state.reset(1);
        assertEquals(258, state.get(1));
        assertEquals(1, state.get(0));
    }

    @Test public void toBytesWritesFourByteBigEndianIntsInIdOrder() {
        // Each counter takes four big-endian bytes: 1 is 0,0,0,1; 258 is 0,0,1,2 (256 + 2); -2 is
        // -1,-1,-1,-2 in two's complement.
        assertArrayEquals(new byte[] { 0, 0, 0, 1, 0, 0, 1, 2, -1, -1, -1, -2 }, state.toBytes());
    }

    @Test public void fromBytesRestoresWhatToBytesWrote() {
        state.set(0, 77);
        state.set(1, 999);
        state.set(2, 3);
        byte[] bytes = state.toBytes();
        setUp();
        state.fromBytes(bytes);
        assertEquals(77, state.get(0));
        assertEquals(999, state.get(1));
        assertEquals(3, state.get(2));
    }

    @Test public void shortInputSetsOnlyTheCountersItCovers() {
        // Six bytes cover all of counter 0 and half of counter 1, so only counter 0 changes, to 9.
        state.fromBytes(new byte[] { 0, 0, 0, 9, 0, 0 });
        assertEquals(9, state.get(0));
        assertEquals(258, state.get(1));
        assertEquals(-2, state.get(2));
    }

    @Test public void rollbackRestoresTheSnapshot() {
        state.snapshot();
        state.set(0, 500);
        state.add(2, 4);
        state.rollback();
        assertEquals(1, state.get(0));
        assertEquals(-2, state.get(2));
    }

    @Test public void rollbackClampsToTheRangesSetSinceTheSnapshot() {
        state.set(0, 7);
        state.snapshot();
        // The snapshot holds 7, but the new range of id 0 ends at 5, so rollback yields 5.
        state.setEntry(0, 0, 0, 5);
        state.rollback();
        assertEquals(5, state.get(0));
    }

    @Test public void setSizeTakesAnAllZeroSnapshot() {
        state.setSize(2);
        state.setEntry(0, 50, -10, 100);
        // setSize(2) replaced the snapshot with zeros, so rollback gives 0 although id 0 starts at
        // 50.
        state.rollback();
        assertEquals(0, state.get(0));
    }
}
