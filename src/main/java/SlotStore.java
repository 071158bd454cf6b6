import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SlotStore
{
    //------------------------------------------------------------------------
    private Slot[] slots = null;
    private byte[] snapshot = null;
    private int count = 0;

    //------------------------------------------------------------------------
    public void setEntry (int index, long position, int size)
    { slots [index].setEntry (position, size);
    }

    //------------------------------------------------------------------------
    public void setRange (int index, long position, long end)
    { slots [index].setRange (position, end);
    }

    //------------------------------------------------------------------------
    public void resetSlot (int index)
    { slots [index].reset ();
    }

    //------------------------------------------------------------------------
    public void setLastUsed (int index, long lastUsed)
    { slots [index].setLastUsed (lastUsed);
    }

    //------------------------------------------------------------------------
    public void setCreated (int index, long created)
    { slots [index].setCreated (created);
    }

    //------------------------------------------------------------------------
    public void setPosition (int index, long position)
    { slots [index].setPosition (position);
    }

    //------------------------------------------------------------------------
    public void setSize (int index, long size)
    { slots [index].setSize (size);
    }

    //------------------------------------------------------------------------
    public long getValue (int index)
    { return slots [index].getValue ();
    }

    //------------------------------------------------------------------------
    public boolean checkValue (int index, long value)
    { return slots [index].checkValue (value);
    }

    //------------------------------------------------------------------------
    public boolean isLocked (int index)
    { return slots [index].isLocked ();
    }

    //------------------------------------------------------------------------
    public boolean isDirty (int index)
    { return slots [index].isDirty ();
    }

    //------------------------------------------------------------------------
    // Set/reset the count of slots in this Store
    // Also allocates necessary space
    // *** All previous information is lost ***
    // Returns: true o.k.; false: slots could not be created
    public boolean setCount (int count)
    {
        this.count = count;

        slots = createSlots ();

        if (slots == null)
            return false;

        // Save the new slots into the snapshot
        refreshSnapshot ();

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
    public void refreshSnapshot ()
    {
        snapshot = null;
        snapshot = save ();
    }

    //------------------------------------------------------------------------
    public void restore ()
    {
        load (snapshot);
    }

    //------------------------------------------------------------------------
    // Load byte array into Slots array
    public void load (byte [] bytes)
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
                long created = dis.readLong ();
                long size = dis.readLong ();
                long lastUsed = dis.readLong ();

                // Reset each entry and populate it with the data
                slots [i].reset ();

                if (created > 0)
                {
                    slots [i].setRange (created, size);

                    if (lastUsed > 0)
                        slots [i].setLastUsed (lastUsed);
                }
            }
        }

        catch (Exception e)
        {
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

            System.gc ();
        }
    }

    //------------------------------------------------------------------------
    // Save entries in the Slots array into a byte array
    public byte[] save()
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
                dos.writeLong (slots [i].getCreated ());
                dos.writeLong (slots [i].getSize ());
                dos.writeLong (slots [i].getLastUsed ());
            }

            dos.flush();

            // Return bytes in the Stream
            bytes = baos.toByteArray ();
            return bytes;
        }

        catch (Exception e)
        {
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
