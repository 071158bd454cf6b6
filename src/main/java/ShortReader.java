/**
 * Reads 16-bit values from a loaded byte array in little-endian order, with index counting shorts,
 * so index 1 reads bytes 2 and 3.
 */
public class ShortReader {

	private byte[] data;

	public ShortReader() {
		this.data = null;
	}

	public void load(byte[] data) {
		this.data = data;
	}

	public short readShort(int index) {
		return (short) ((this.data[(index * 2) + 1] & 0xFF) << 8 | this.data[index * 2 + 0] & 0xFF);
	}

}
