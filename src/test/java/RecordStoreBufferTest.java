/*
 * Checks that RecordStoreBuffer keeps records in MicroEmulator's in-memory record store and
 * accepts them back only when the checksum and record sizes match. buffer() opens a named store
 * with a record count of 2 and fixes both record sizes. saved() then writes known values and
 * commits, so later tests can reopen, alter or resize that store. Each test uses its own store
 * name, so tests share one emulator without seeing each other's records.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The save store's records and checksum, on MicroEmulator's record store. */
public class RecordStoreBufferTest extends Phone {

    /**
     * One emulator, with the memory-backed record store, serves every test in the class.
     */
    @BeforeClass public static void startEmulator() throws Exception {
        start("memory");
    }

    /** A buffer of two records of 8 and 4 bytes (and the checksum record) on the named store. */
    static RecordStoreBuffer buffer(String name, int firstSize) {
        RecordStoreBuffer buffer = new RecordStoreBuffer();
        buffer.open(canvas(), name, 2);
        buffer.setRecordSize(0, firstSize);
        buffer.setRecordSize(1, 4);
        return buffer;
    }

    /**
     * Saves a fresh store: record 0 holds the length 4 and bytes 1..4, and record 1 holds only the
     * length -7; commit must answer true.
     */
    static RecordStoreBuffer saved(String name) {
        RecordStoreBuffer buffer = buffer(name, 8);
        // The store name is new, so nothing has been saved under it and checkStore must reject it.
        assertFalse(buffer.checkStore());
        buffer.saveRecords();
        buffer.seek(0, 0, 0);
        // The length goes in front of the data; readLength later reads it back in the same
        // position.
        buffer.writeLength(4);
        buffer.write(new byte[] { 1, 2, 3, 4 }, 0, 4);
        buffer.seek(1, 0, 0);
        buffer.writeLength(-7);
        assertTrue(buffer.commit());
        return buffer;
    }

    @Test public void committedRecordsReadBackInANewBuffer() {
        saved("roundtrip");
        // A second buffer on the same name proves the values came from the record store, not from
        // the first buffer's memory.
        RecordStoreBuffer again = buffer("roundtrip", 8);
        assertTrue(again.checkStore());
        assertTrue(again.loadRecords());
        again.seek(0, 0, 0);
        assertEquals(4, again.readLength());
        byte[] data = new byte[4];
        again.read(data, 0, 4);
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, data);
        again.seek(1, 0, 0);
        assertEquals(-7, again.readLength());
        assertFalse(again.hasError());
    }

    @Test public void aStoreWithoutAChecksumIsNotValid() {
        RecordStoreBuffer buffer = buffer("unsummed", 8);
        // Records are saved but never committed, and checkStore then fails.
        buffer.saveRecords();
        assertFalse(buffer.checkStore());
    }

    @Test public void aChangedRecordFailsTheChecksum() throws Exception {
        saved("damaged");
        RecordStore store = RecordStore.openRecordStore("damaged", false);
        // RMS record ids start at 1. This writes the length 4 with data 1, 2, 3, 5, one byte off
        // from what saved() wrote, and leaves the checksum untouched.
        store.setRecord(1, new byte[] { 0, 0, 0, 4, 1, 2, 3, 5 }, 0, 8);
        store.closeRecordStore();
        assertFalse(buffer("damaged", 8).checkStore());
    }

    @Test public void recordsOfAnotherSizeAreNotValid() {
        saved("resized");
        // The same store is opened with record 0 sized 12 instead of 8, and it is rejected.
        assertFalse(buffer("resized", 12).checkStore());
    }
}
