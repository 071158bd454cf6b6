/*
 * Tests PackReader on packs built in memory by the pack helper: readEntry gives each entry in
 * order with its size and data and then null, and skipEntries passes whole entries and returns the
 * number of bytes passed. Streams from trickle return only a few bytes per read, so further checks
 * confirm that the reader keeps reading until an offset table or an entry is complete.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class PackReaderTest {
    /** A pack in PackReader's format: short count, count int offsets, int end offset, the entries. */
    static byte[] pack(byte[]... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(entries.length);
        // Offsets count from the start of the entry data, so for A, EMPTY, B the table holds 0, 3,
        // 3 and the end offset 7.
        int offset = 0;
        for (byte[] entry : entries) {
            out.writeInt(offset);
            offset += entry.length;
        }
        out.writeInt(offset);
        for (byte[] entry : entries) out.write(entry);
        return bytes.toByteArray();
    }

    static final byte[] A = { 1, 2, 3 }, EMPTY = {}, B = { 4, 5, 6, 7 };

    private static PackReader reader(InputStream in) throws IOException {
        return new PackReader(in);
    }

    @Test public void readEntryGivesEachEntryWithItsSizeThenNull() throws IOException {
        PackReader reader = reader(new ByteArrayInputStream(pack(A, EMPTY, B)));
        PackEntry entry = reader.readEntry();
        assertEquals(3, entry.size);
        assertArrayEquals(A, entry.data);
        assertEquals(0, reader.readEntry().size);
        assertArrayEquals(B, reader.readEntry().data);
        assertNull(reader.readEntry());
    }

    @Test public void skipEntriesReturnsTheBytesSkippedAndStopsAtTheEnd() throws IOException {
        PackReader reader = reader(new ByteArrayInputStream(pack(A, EMPTY, B)));
        // Skipping A and EMPTY passes 3 + 0 = 3 bytes and leaves B next.
        assertEquals(3, reader.skipEntries(2));
        assertArrayEquals(B, reader.readEntry().data);
        reader = reader(new ByteArrayInputStream(pack(A, EMPTY, B)));
        // Asking for 10 entries when three remain stops at the end after 3 + 0 + 4 = 7 bytes; a
        // later skip passes 0 and readEntry gives null.
        assertEquals(7, reader.skipEntries(10));
        assertNull(reader.readEntry());
        assertEquals(0, reader.skipEntries(1));
    }

    @Test public void skipEntriesOverFiftyKilobytesReadsInBlocks() throws IOException {
        // 2 * 51200 + 5 bytes: two full 50-kilobyte blocks and a 5-byte remainder, followed by B.
        byte[] big = new byte[51200 * 2 + 5];
        PackReader reader = reader(new ByteArrayInputStream(pack(big, B)));
        assertEquals(big.length, reader.skipEntries(1));
        assertArrayEquals(B, reader.readEntry().data);
    }

    /** A stream that gives at most max bytes a read, as resource streams may. */
    private static InputStream trickle(byte[] bytes, final int max) {
        return new ByteArrayInputStream(bytes) {
            // Caps every read at max bytes, so a reader that reads only once per table or entry
            // would get too little.
            @Override public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, max));
            }
        };
    }

    @Test public void offsetTableIsReadWholeFromAStreamGivingFewBytesAtATime() throws IOException {
        // At four bytes per read, the 2-byte count and the 16-byte offset table arrive in several
        // pieces.
        PackReader reader = reader(trickle(pack(A, EMPTY, B), 4));
        assertArrayEquals(A, reader.readEntry().data);
    }

    @Test public void skipEntriesSkipsWholeEntriesFromAStreamGivingFewBytesAtATime() throws IOException {
        // At eight bytes per read, the 20-byte entry needs three reads to skip.
        PackReader reader = reader(trickle(pack(new byte[20], B), 8));
        assertEquals(20, reader.skipEntries(1));
        assertArrayEquals(B, reader.readEntry().data);
    }

}
