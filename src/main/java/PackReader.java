/*
 * Reads a pack stream whose header is a big-endian short entry count, that many four-byte
 * big-endian offsets and one final int offset, with the entry bytes following in order. readEntry
 * and skipEntries both move a shared index forward and size each entry from the difference of
 * neighbouring offsets, so the entries have to be consumed in stream order.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PackReader {

  private DataInputStream input;
  private int count;
  private int[] offsets;

  private int index;

  PackReader(InputStream input) throws IOException {
    this.input = new DataInputStream(input);
    this.count = this.input.readShort();
    this.offsets = new int[this.count + 1];
    byte[] offsets = new byte[this.count * 4];
    this.input.readFully(offsets, 0, this.count * 4);
    for (int i = 0; i < this.count; i++) {
		this.offsets[i] = (offsets[i * 4 + 0] & 0xFF) << 24 | (offsets[i * 4 + 1] & 0xFF) << 16 | (offsets[i * 4 + 2] & 0xFF) << 8 | (offsets[i * 4 + 3] & 0xFF) << 0;
	}
    offsets = null;
    // The trailing int closes the last entry, so entry i's size is always offsets[i+1] -
    // offsets[i], the last entry included.
    this.offsets[this.count] = this.input.readInt();
    this.index = 0;
  }

  public PackEntry readEntry() throws IOException {
    if (this.index >= this.count) {
		return null;
	}
    PackEntry entry = new PackEntry();
    entry.size = this.offsets[this.index + 1] - this.offsets[this.index];
    entry.data = new byte[entry.size];
    int index = 0;
    int size;
    do {
		// Loops because read may return fewer bytes than were asked for.
		int read = this.input.read(entry.data, index, entry.size - index);
		index += read;
		size = read;
    } while (size != -1 && index < entry.size);
    this.index++;
    return entry;
  }

  public int skipEntries(int count) throws IOException {
    if (this.index >= this.count) {
		return 0;
	}
    // Clamps the request to the entries left; for example, with count 5, index 3 and a request of
    // 4, count becomes 2.
    if (this.index + count >= this.count) {
		count = this.count - this.index;
	}
    int size = this.offsets[this.index + count] - this.offsets[this.index];
    // Skips by reading: sizes under 51200 are read in one buffer, and larger sizes are read in
    // 51200-byte pieces plus a remainder, which bounds the allocation.
    if (size < 51200) {
		byte[] buffer = new byte[size];
		this.input.readFully(buffer);
		buffer = null;
    } else {
    	int full = size / 51200;
    	int last = size % 51200;
    	byte[] buffer = new byte[51200];
    	for (int i = 0; i < full; i++) {
			this.input.readFully(buffer);
		}
    	if (last != 0) {
			this.input.readFully(buffer, 0, last);
		}
    	buffer = null;
    }
    this.index += count;
    return size;
  }

  public void close() throws IOException {
    this.input.close();
  }

}
