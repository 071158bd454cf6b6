/*
 * Checks that ShortReader reads index i from bytes 2i and 2i + 1, low byte first and signed, so FE
 * FF gives -2.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShortReaderTest {
    @Test public void readsSignedLittleEndianShortsByIndex() {
        ShortReader reader = new ShortReader();
        reader.load(new byte[] { 0x34, 0x12, (byte) 0xFE, (byte) 0xFF });
        assertEquals(0x1234, reader.readShort(0));
        assertEquals(-2, reader.readShort(1));
    }
}
