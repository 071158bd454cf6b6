/*
 * Keeps a fixed-size array of Slot objects addressed by index, and passes each start, pause,
 * resume, shift and query call to the slot at that index. setSize must run before any other call,
 * because it fills the array and takes the first snapshot. snapshot writes every slot as three
 * longs (start time, duration, pause start) in index order. rollback and fromBytes read those
 * longs back into the existing slots. The shared count field sets how many entries are written and
 * read, so the bytes must come from a store of the same size.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SlotStore
{
    //------------------------------------------------------------------------
    private Slot[] slots = null;
    /**
     * Bytes from the most recent snapshot() call, which rollback restores; it stays null until
     * setSize or snapshot runs.
     */
    private byte[] snapshot = null;
    /**
     * Number of slots, used as the loop bound in createSlots, toBytes and fromBytes; each slot
     * takes 24 bytes, so 3 slots give a 72-byte snapshot.
     */
    private int count = 0;

    //------------------------------------------------------------------------
    public void start (int index, long startTime, int seconds)
    { slots [index].startSeconds (startTime, seconds);
    }

    //------------------------------------------------------------------------
    public void start (int index, long startTime, long milliseconds)
    { slots [index].start (startTime, milliseconds);
    }

    //------------------------------------------------------------------------
    public void stop (int index)
    { slots [index].reset ();
    }

    //------------------------------------------------------------------------
    public void setPauseTime (int index, long time)
    { slots [index].pause (time);
    }

    //------------------------------------------------------------------------
    public void resume (int index, long time)
    { slots [index].resume (time);
    }

    //------------------------------------------------------------------------
    public void shiftStart (int index, long amount)
    { slots [index].shiftStart (amount);
    }

    //------------------------------------------------------------------------
    public void shiftDue (int index, long amount)
    { slots [index].shiftPause (amount);
    }

    //------------------------------------------------------------------------
    public long dueTime (int index)
    { return slots [index].getTotal ();
    }

    //------------------------------------------------------------------------
    public boolean isDue (int index, long time)
    { return slots [index].isExpired (time);
    }

    //------------------------------------------------------------------------
    public boolean isActive (int index)
    { return slots [index].isRunning ();
    }

    //------------------------------------------------------------------------
    public boolean isPaused (int index)
    { return slots [index].isPaused ();
    }

    //------------------------------------------------------------------------
    // Set/reset the count of slots in this Store
    // Also allocates necessary space
    // *** All previous information is lost ***
    // Returns: true o.k.; false: slots could not be created
    public boolean setSize (int count)
    {
        // Must be set before createSlots, which sizes the new array from this.count.
        this.count = count;

        // Replaces the whole array, so every earlier slot state is dropped; the snapshot that
        // follows is rebuilt from these fresh slots, so rollback returns to this empty state and
        // not to bytes of the old size.
        slots = createSlots ();

        if (slots == null)
            return false;

        // Save the new slots into the snapshot
        snapshot ();

        return true;
    }

    //------------------------------------------------------------------------
    // Construct array of Slots for this Store
    private Slot[] createSlots ()
    {
        Slot[] les = new Slot [this.count];

        if (les == null)
        {
            return null;
        }

        // Construct the slots
        for (int i = 0; i < this.count; i++)
        {
            les [i] = new Slot ();

            if (les [i] == null)
            {
                return null;
            }
        }

        return les;
   }

    //------------------------------------------------------------------------
    public void snapshot ()
    {
        snapshot = null;
        snapshot = toBytes ();
    }

    //------------------------------------------------------------------------
    public void rollback ()
    {
        // Restores every slot to its state at the last snapshot(); changes made since then are
        // discarded.
        fromBytes (snapshot);
    }

    //------------------------------------------------------------------------
    // Load byte array into Slots array
    public void fromBytes (byte [] bytes)
    {
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;

        try
        {
            // Get a Stream from the bytes
            bais = new ByteArrayInputStream (bytes);
            dis = new DataInputStream (bais);

            // Read entries from the Stream
            for (int i = 0; i < this.count; i++)
            {
                // Reads the three longs in the same order toBytes writes them; if the array is
                // shorter than 24 times count, readLong throws, and slots already read stay
                // restored while later ones keep their current state.
                long startTime = dis.readLong ();
                long duration = dis.readLong ();
                long pauseStart = dis.readLong ();

                // Reset each entry and populate it with the data
                slots [i].reset ();

                // A start time of zero or less marks an idle slot, which stays reset; a pause is
                // only restored on a slot that was started.
                if (startTime > 0)
                {
                    slots [i].start (startTime, duration);

                    if (pauseStart > 0)
                        slots [i].pause (pauseStart);
                }
            }
        }

        catch (Exception e)
        {
            // Any read failure is swallowed, so the caller cannot tell a partial restore from a
            // full one.
            return;
        }

        finally
        {
            if (dis != null)
            {
                try
                {
                    dis.close ();
                    dis = null;
                }

                catch (Exception e)
                {
                }
            }

            if (bais != null)
            {
                try
                {
                    bais.close ();
                    bais = null;
                }

                catch (Exception e)
                {
                }
            }

            // Asks the runtime to collect the discarded streams once loading finishes, on success
            // or failure.
            System.gc ();
        }
    }

    //------------------------------------------------------------------------
    // Save entries in the Slots array into a byte array
    public byte[] toBytes()
    {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        byte[] bytes = null;

        try
        {
            // Open Streams
            baos = new ByteArrayOutputStream ();
            dos = new DataOutputStream (baos);

            // Write entries into the Stream
            for (int i = 0; i < count; i++)
            {
                // The field order here defines the record layout that fromBytes depends on;
                // changing one side without the other corrupts every later slot.
                dos.writeLong (slots [i].getStartTime ());
                dos.writeLong (slots [i].getDuration ());
                dos.writeLong (slots [i].getPauseStart ());
            }

            // Pushes any buffered data into baos so that toByteArray sees all 24 times count
            // bytes.
            dos.flush();

            // Return bytes in the Stream
            bytes = baos.toByteArray ();
            return bytes;
        }

        catch (Exception e)
        {
            // On failure null is returned, and snapshot() then stores that null as the rollback
            // target.
            return null;
        }

        finally
        {
            if (dos != null)
            {
                try
                {
                    dos.close ();
                    dos = null;
                }

                catch (Exception e)
                {
                }
            }

            if (baos != null)
            {
                try
                {
                    baos.close ();
                    baos = null;
                }

                catch (Exception e)
                {
                }
            }

            System.gc ();
        }
    }
}
