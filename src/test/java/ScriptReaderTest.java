/*
 * Tests ScriptReader stepping through scripts made of 16-bit values. start enters a script at
 * offset 0, and arg(i) reads the i-th value from the current offset. next moves past the current
 * command, jump sets the offset, and returnFromScript goes back to the caller of a nested start.
 * Script 0 holds 203 with three arguments, 1104 with four, then 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class ScriptReaderTest {
    private ScriptReader script;

    /**
     * Stores each value low byte first, keeping only 16 bits; for example, 1104 = 0x0450 becomes
     * 0x50, 0x04.
     */
    static ShortReader shorts(int... values) {
        byte[] bytes = new byte[values.length * 2];
        for (int i = 0; i < values.length; i++) {
            bytes[i * 2] = (byte) values[i];
            bytes[i * 2 + 1] = (byte) (values[i] >> 8);
        }
        ShortReader reader = new ShortReader();
        reader.load(bytes);
        return reader;
    }

    @Before public void setUp() {
        script = new ScriptReader();
        script.setScripts(new ShortReader[] {
            shorts(203, 7, 8, 9, 1104, 1, 2, 3, 4, 0),
            shorts(100, 42),
        });
    }

    @Test public void startReadsArgumentsFromOffsetZero() {
        // Before any start, no script is running, so the reader reports finished.
        assertTrue(script.isFinished());
        script.start(0);
        assertFalse(script.isFinished());
        assertEquals(0, script.currentScript());
        assertEquals(203, script.arg(0));
        assertEquals(9, script.arg(3));
    }

    /**
     * 203 % 100 + 1 = 4 moves the offset from 0 to 1104 at 4; then 1104 % 100 + 1 = 5 moves it to
     * the 0 at 9.
     */
    @Test public void nextAdvancesByCommandModuloHundredPlusOne() {
        script.start(0);
        script.next();
        assertEquals(1104, script.arg(0));
        script.next();
        assertEquals(0, script.arg(0));
    }

    @Test public void jumpSetsTheOffsetFromAShortArgument() {
        script.start(0);
        // arg(1) is 7, and offset 7 holds the value 3.
        script.jump(script.arg(1));
        assertEquals(3, script.arg(0));
    }

    @Test public void nestedStartReturnsToTheCallersOffset() {
        script.start(0);
        script.next();
        script.start(1);
        assertEquals(1, script.currentScript());
        assertEquals(42, script.arg(1));
        // The first return still has a caller and answers false, resuming at offset 4; the second
        // leaves the outermost script and answers true.
        assertFalse(script.returnFromScript());
        assertEquals(0, script.currentScript());
        assertEquals(1104, script.arg(0));
        assertTrue(script.returnFromScript());
    }
}
