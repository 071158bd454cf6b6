/**
 * Holds a target object, a base index, an entry count (length) and a pack offset for one load job;
 * writeChunk passes each incoming chunk to the subclass's writeData at start plus a running
 * counter, and reset zeroes that counter.
 */
public abstract class ChunkTask {

  private Object array;
  private int start;
  public int length;
  public int offset;

  private int reader;

  protected ChunkTask() {
    this.reset(null, 0, 0, 0);
  }

  protected void reset(Object array, int start, int length, int pos) {
    this.array = array;
    this.start = start;
    this.length = length;
    this.offset = pos;
    this.reader = 0;
  }

  protected void writeChunk(byte[] source, int off, int size) {
    this.writeData(this.array, this.start + this.reader, source, off, size);
    this.reader += 1;
  }

  protected abstract void writeData(Object target, int pos, byte[] source, int off, int size);

}
