/*
 * Tests ResourceLoader copying entries of a pack file into byte arrays or ShortReader objects
 * through ArrayLoader tasks. writePack puts the pack in the test classes' directory once per
 * class, and every test opens it through the same path. Each test adds tasks, then calls loadStep
 * until it answers true. The last argument of open changes how much one step loads: with 1, one
 * step loads both tasks; with 2, the first step loads only one.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourceLoaderTest {
    /**
     * The leading slash makes this a path from the classpath root; writePack drops it to get the
     * file name.
     */
    static final String PACK = "/resource-loader-test.bin";

    /** Writes a pack of four entries (A, an empty one, B, {8, 9}) next to the test classes. */
    @BeforeClass public static void writePack() throws Exception {
        // The directory the test classes are loaded from, so the pack sits at the root of that
        // classpath entry.
        File dir = new File(ResourceLoaderTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        FileOutputStream out = new FileOutputStream(new File(dir, PACK.substring(1)));
        out.write(PackReaderTest.pack(PackReaderTest.A, PackReaderTest.EMPTY, PackReaderTest.B, new byte[] { 8, 9 }));
        out.close();
    }

    /**
     * Caps the work at 10 steps, so a loader that never finishes fails the test instead of hanging
     * it.
     */
    private static boolean loadAll(ResourceLoader loader) {
        for (int i = 0; i < 10; i++) if (loader.loadStep()) return true;
        return false;
    }

    @Test public void tasksAddedOutOfOrderAreLoadedByPackOffset() {
        byte[] bytes = new byte[8];
        ResourceLoader loader = new ResourceLoader();
        loader.open(PACK, 0, 1);
        // createFromBytes(target, mode, target index, entry count, pack entry)
        loader.add(ArrayLoader.createFromBytes(bytes, 1, 4, 1, 2));
        loader.add(ArrayLoader.createFromBytes(bytes, 1, 0, 1, 0));
        assertTrue(loader.loadStep());
        // A is three bytes, 1, 2, 3, so index 3 keeps its 0; B fills indexes 4..7.
        assertArrayEquals(new byte[] { 1, 2, 3, 0, 4, 5, 6, 7 }, bytes);
        assertEquals(2, loader.loadedCount());
        assertFalse(loader.hasError());
    }

    @Test public void objectModeLoadsOneShortReaderPerEntryOfATask() {
        ShortReader[] readers = new ShortReader[3];
        ResourceLoader loader = new ResourceLoader();
        loader.open(PACK, 0, 1);
        // Mode 2 from target index 1 over two entries starting at entry 2: B goes to readers[1]
        // and {8, 9} to readers[2], while readers[0] stays null.
        loader.add(ArrayLoader.createFromObjects(readers, 2, 1, 2, 2));
        assertTrue(loadAll(loader));
        assertNull(readers[0]);
        // B starts with bytes 4, 5, read little-endian as 0x0504.
        assertEquals(0x0504, readers[1].readShort(0));
        assertEquals(0x0908, readers[2].readShort(0));
    }

    @Test public void objectModeReadsTheChunkNotTheBufferStart() {
        ShortReader[] readers = new ShortReader[1];
        // The chunk is bytes 4, 5 at offset 2; reading from the buffer's start would give 0x0201
        // instead.
        ArrayLoader.createFromObjects(readers, 2, 0, 1, 0).writeChunk(new byte[] { 1, 2, 4, 5 }, 2, 2);
        assertEquals(0x0504, readers[0].readShort(0));
    }

    @Test public void batchSizeSpreadsTasksOverSteps() {
        byte[] bytes = new byte[8];
        ResourceLoader loader = new ResourceLoader();
        loader.open(PACK, 0, 2);
        loader.add(ArrayLoader.createFromBytes(bytes, 1, 0, 1, 0));
        loader.add(ArrayLoader.createFromBytes(bytes, 1, 4, 1, 2));
        assertFalse(loader.loadStep());
        assertEquals(1, loader.loadedCount());
        // The entry 2 task is still waiting, so index 4 keeps its 0 after the first step.
        assertEquals(0, bytes[4]);
        assertTrue(loadAll(loader));
        assertEquals(2, loader.loadedCount());
        assertEquals(7, bytes[7]);
    }

    @Test public void addingANullTaskIsAnError() {
        ResourceLoader loader = new ResourceLoader();
        loader.open(PACK, 0, 1);
        // A null task is not thrown back; it sets the error flag.
        loader.add(null);
        assertTrue(loader.hasError());
    }
}
