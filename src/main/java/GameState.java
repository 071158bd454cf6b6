/*
 * Keeps a fixed set of ClampedCounters indexed by id, and can save their values as bytes and
 * restore them. setSize() must be called first: it sizes the array, creates the counters and
 * takes an initial snapshot. toBytes() writes each value as a four-byte big-endian int in id
 * order, so three counters give 12 bytes. fromBytes() reads the values back through setValue, so
 * restored values are clamped to each counter's current range.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class GameState
{
    private ClampedCounter[] counters = null;
    private byte[] saved = null;
    private int count = 0;


    // proxies to the clamped counter
    public void setEntry(int id, int initial, int min, int max) { this.counters[id].configure(initial, min, max); }
    public void reset(int id) { this.counters[id].reset(); }
    public int set(int id, int value) { return this.counters[id].setValue(value); }
    public int get(int id) { return this.counters[id].getValue(); }
    public int add(int id, int amount) { return this.counters[id].add(amount); }

    public boolean setSize(int size)
    {
        this.count = size;
        this.counters = this.createCounters();
        if(this.counters == null) return false;
        // The snapshot is taken before any setEntry call, so it holds all zeros.
        this.snapshot();
        return true;
    }

    private ClampedCounter[] createCounters()
    {
        ClampedCounter[] counters = new ClampedCounter[this.count];
        if(counters == null) return null;
        for (int index = 0; index < this.count; index ++)
        {
            counters[index] = new ClampedCounter();
            if(counters[index] == null) return null;
        }
        return counters;
    }

    /**
     *  stores the current counter values as a byte snapshot
     */
    public void snapshot(){this.saved = null; this.saved = this.toBytes();}
    /**
     * Restoring depends on the ranges set since the snapshot; for example, a saved 7 restored into
     * a counter configured 0 to 5 becomes 5.
     */
    public void rollback() { this.fromBytes(this.saved); }

    public void fromBytes(byte[] input_bytes) {
      ByteArrayInputStream  baos = null;
      DataInputStream dos  = null;
      try {
        baos =new ByteArrayInputStream(input_bytes);
        dos = new DataInputStream(baos);
        // Short input ends in an EOFException that is swallowed. Counters already read keep their
        // new values, and the rest stay unchanged.
        for (int index = 0; index < this.count; index++) this.counters[index].setValue(dos.readInt());
      } catch(Exception e) {
      } finally {
          if (dos == null)
              try {
                  dos.close();
                  dos = null;
                } catch (Exception e) {
                }
          if (baos == null)
              try {
                  baos.close();
                  baos = null;
                } catch (Exception e) {
                }
            System.gc();
        }
    }

    public byte[] toBytes() {
      ByteArrayOutputStream baos  = null;
      DataOutputStream      dos  = null;

      try
      {
        baos = new ByteArrayOutputStream();
        dos = new DataOutputStream(baos);
        for (int index = 0; index < this.count; index++) dos.writeInt(this.counters[index].getValue());
        dos.flush();
        // On a write failure the method returns null, and snapshot stores that as the
        // snapshot.
        return baos.toByteArray();
      } catch(Exception e) {return null;
      } finally {
          if (dos == null)
              try {
                  dos.close();
                  dos = null;
                } catch (Exception e) { }
          if (baos == null)
              try {
                  baos.close();
                  baos = null;
                } catch (Exception e) { }
              System.gc();
      }
    }
}
