/*
 * Keeps a fixed set of RMS records as one contiguous byte buffer, with an extra four-byte record
 * at the end that holds a checksum of every byte before it. open fixes the record count, and
 * setRecordSize then sizes each record. seek picks a record and a position, and readNumber and
 * writeNumber move through the buffer big-endian; each write marks that record's bit in dirtyMask.
 * saveRecords writes every record, commit writes only the marked ones after refreshing the
 * checksum, and checkStore checks the record sizes and then reloads to verify the checksum. A
 * storage exception reports to the owner and sets failed.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class RecordStoreBuffer {

  private GameHost owner;

  private String storeName;

  private int recordCount;
  private int currentRecord;
  private int totalSize;
  private int[] recordSizes;

  private byte[] buffer;
  private int position;
  private int dirtyMask;
  private boolean failed;

  public void open(GameHost owner, String storeName, int recordCount) {
    this.failed = false;
    this.owner = owner;
    this.storeName = storeName;
    this.currentRecord = 0;
    this.totalSize = 0;
    this.buffer = null;
    this.position = 0;
    this.dirtyMask = 0;
    // The extra last record is the checksum slot, sized to 4 bytes just below.
    this.recordCount = recordCount + 1; // Add 1 for checksum record
    this.recordSizes = new int[this.recordCount];
    this.setRecordSize(this.recordCount - 1, 4); // Checksum record size

  }

  public boolean setRecordSize(int recordIndex, int size) {
    if (recordIndex >= 0 && recordIndex < this.recordCount) {
      // Subtracts the old size before adding the new one, so totalSize stays the sum of
      // recordSizes; the buffer is then reallocated at that total and earlier contents are not
      // kept.
      if (this.recordSizes[recordIndex] > 0) {
		this.totalSize -= this.recordSizes[recordIndex];
	}
      this.recordSizes[recordIndex] = size;
      this.totalSize += size;
      this.buffer = new byte[this.totalSize];
      return true;
    }
    return false;
  }

  public boolean saveRecords() {
    try {
		RecordStore store = RecordStore.openRecordStore(this.storeName, true);
		int existing = store.getNextRecordID(); // IDs start at 1
		// If the next ID is past recordCount, IDs 1..recordCount are overwritten in place.
		// Otherwise the IDs below it are overwritten and the rest are added in order: with
		// recordCount 3 and next ID 2, record 1 is set and records 2 and 3 are added.
		if (existing > this.recordCount) {
			int offset = 0;
			for (int i = 0; i < this.recordCount; i++) {
				store.setRecord(i + 1, this.buffer, offset, this.recordSizes[i]);
				offset += this.recordSizes[i];
			}
		} else {
			int i = 0;
			int offset = 0;
			while (i < existing - 1) {
				store.setRecord(i + 1, this.buffer, offset, this.recordSizes[i]);
				offset += this.recordSizes[i];
				i++;
			}
			while (i < this.recordCount) {
				store.addRecord(this.buffer, offset, this.recordSizes[i]);
				offset += this.recordSizes[i];
				i++;
			}
		}
		store.closeRecordStore();
		store = null;
		this.dirtyMask = 0;
		return true;
    } catch (Exception e) {
		this.owner.reportError(null);
		this.failed = true;
		return false;
    }
  }

  public boolean commit() {
    if (this.dirtyMask == 0) {
		return true;
	}
    try {
		RecordStore store = RecordStore.openRecordStore(this.storeName, true);
		// The checksum covers every byte except the last four and is stored in those four with the
		// least significant byte first.
		int checksum = crc32(this.buffer, this.totalSize - 4);
		for (int i = 3; i >= 0; i--) {
			this.buffer[(this.totalSize - 4) + i] = (byte) (checksum >> (i * 8));
		}
		// The checksum record changed just above, so it is written even if no writeNumber touched
		// it.
		this.dirtyMask |= 1 << (this.recordCount - 1); // Mark checksum record dirty
		int i = 0;
		int offset = 0;
		while (i < this.recordCount) {
			// Bit i stands for record i, whose RMS ID is i + 1.
			if ((this.dirtyMask & 1 << i) != 0) {
				store.setRecord(i + 1, this.buffer, offset, this.recordSizes[i]);
				this.dirtyMask &= ~(1 << i);
			}
			offset += this.recordSizes[i];
			i++;
		}
		store.closeRecordStore();
		store = null;
		this.dirtyMask = 0;
		return true;
	} catch (Exception e) {
		this.owner.reportError(null);
		this.failed = true;
		return false;
	}
  }

  public boolean loadRecords() {
    // Does nothing when no record is marked; verifyChecksum sets every bit first so that a full
    // read happens.
    if (this.dirtyMask == 0) {
		return true;
	}
    try {
		RecordStore store = RecordStore.openRecordStore(this.storeName, false);
		int i = 0;
		int offset = 0;
		while (i < this.recordCount) {
			store.getRecord(i + 1, this.buffer, offset);
			offset += this.recordSizes[i];
			i++;
		}
		store.closeRecordStore();
		store = null;
		this.dirtyMask = 0;
    	return true;
    } catch (Exception e) {
    	this.owner.reportError(null);
    	this.failed = true;
    	return false;
    }
  }

  public boolean checkStore() {
    boolean isInvalid = false;
    try {
		RecordStore store = RecordStore.openRecordStore(this.storeName, false);
		// A matching store has exactly recordCount records with IDs 1..recordCount, so the next ID
		// must be recordCount + 1, and each stored size must equal its expected size.
		if (store.getNextRecordID() == this.recordCount + 1) {
			for (int i = 0; i < this.recordCount; i++) {
				store.getRecordSize(i + 1);
				if (store.getRecordSize(i + 1) != this.recordSizes[i]) {
					isInvalid = true;
					break;
				}
			}
		} else {
			isInvalid = true;
		}
		store.closeRecordStore();
		store = null;
    } catch (RecordStoreNotFoundException e) {
    	isInvalid = true;
    } catch (Exception e) {
    	this.owner.reportError(null);
    	isInvalid = true;
		this.failed = true;
    }
    if (isInvalid) {
		return false;
	}
    return this.verifyChecksum();
  }

	public boolean verifyChecksum() {
		// One bit per record: with recordCount 4 this gives 0b1111, so loadRecords reads all of
		// them.
		this.dirtyMask = (1 << this.recordCount) - 1;
		if (!this.loadRecords()) {
			return false;
		} else {
			int checksum = crc32(this.buffer, this.totalSize - 4);
			int stored = 0;
			for (int i = 3; i >= 0; i--) {
				// Reassembles the value in the same low-byte-first order that commit wrote.
				stored |= (this.buffer[(this.totalSize - 4) + i] & 0xFF) << (i * 8);
			}
			return stored == checksum;
		}
	}

	public void seek(int recordIndex, int whence, int offset) {
		if (recordIndex < 0 && recordIndex >= this.recordCount) {
			return;
		}
		int start = 0;
		// start and end bound the chosen record: with sizes 10, 6, 4 and recordIndex 1, start is
		// 10 and end is 16.
		int end = this.recordSizes[0];
		for (int i = 0; i < recordIndex; i++) {
			start += this.recordSizes[i];
			end += this.recordSizes[i + 1];
		}
		// whence 1 moves relative to the current position, 0 from the record start, and 2 from the
		// record end.
		if (whence == 1) {
			if (this.position + offset < start && this.position + offset >= end) {
				return;
			}
			this.position += offset;
			this.currentRecord = recordIndex;
		} else if (whence == 0) {
			if (start + offset < start && start + offset >= end) {
				return;
			}
			this.position = start + offset;
			this.currentRecord = recordIndex;
		} else if (whence == 2) {
			if (end + offset < start && end + offset >= end) {
				return;
			}
			this.position = end + offset;
			this.currentRecord = recordIndex;
		}
	}

	/**
	 * Big-endian over count bytes: the bytes 0x01 0x02 with count 2 give 0x0102; only count 4 can
	 * give a negative result.
	 */
	public int readNumber(int count) {
		int result = 0;
		int shift = (count - 1) * 8;
		int i = 0;
		while (i < count) {
			result |= (this.buffer[this.position + i] & 0xFF) << shift;
			i++;
			shift -= 8;
		}
		this.position += count;
		return result;
	}

	public void writeNumber(int value, int count) {
		int shift = (count - 1) * 8;
		int i = 0;
		while (i < count) {
			this.buffer[this.position + i] = (byte) (value >> shift);
			i++;
			shift -= 8;
		}
		this.position += count;
		// Only the record chosen by the last seek is marked, even when the bytes run into the next
		// record.
		this.dirtyMask |= 1 << this.currentRecord;
	}

	/* Reads a four-byte big-endian integer from the underlying buffer. */
	public int readLength() {
		return this.readNumber(4);
	}

	public void read(byte[] data, int offset, int length) {
		for (int i = 0; i < length; i++) {
			data[offset + i] = (byte) this.readNumber(1);
		}
	}

	/* Writes a four-byte big-endian integer to the underlying buffer. */
	public void writeLength(int value) {
		this.writeNumber(value, 4);
	}

	public void write(byte[] data, int offset, int length) {
		for (int i = 0; i < length; i++) {
			this.writeNumber(data[offset + i], 1);
		}
	}

	/* Computes a CRC-32 style checksum over the first length bytes of data. Its signed shifts
	 * make it differ from the standard CRC-32; saved stores hold this value. */
	public static int crc32(byte[] data, int length) {
		int[] table = new int[256];
		for (int i = 0; i < 256; i++) {
			int c = i;
			for (int k = 0; k < 8; k++) {
				if ((c & 1) != 0) {
					c = (0xEDB88320 ^ (c >> 1));
				} else {
					c >>= 1;
				}
			}
			table[i] = c;
		}
		int crc = 0xFFFFFFFF;
		for (int i = 0; i < length; i++) {
			// data[i] is sign-extended, but the & 0xFF after the xor keeps only the low byte as
			// the table index.
			crc = table[(crc ^ data[i]) & 0xFF] ^ (crc >> 8);
		}
		table = null;
		return ~crc;
	}

	public boolean hasError() {
		return this.failed;
	}

}
