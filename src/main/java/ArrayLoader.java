/*
 * Writes chunks of a shared byte buffer into a target array in one of three ways fixed by mode at
 * construction: decoding an Image, copying raw bytes, or loading a ShortReader. The target array
 * and range go to the inherited reset, and writeData receives each chunk.
 */
import javax.microedition.lcdui.Image;

public class ArrayLoader extends ChunkTask {
    private int mode;

    /**
     * Object[] targets suit modes 0 and 2, since writeData casts them to Image[] or ShortReader[];
     * byte[] targets go through createFromBytes for mode 1.
     */
    public static ArrayLoader createFromObjects(Object[] target, int mode, int start, int length, int offset) {
        return new ArrayLoader(target, mode, start, length, offset);
    }

    public static ArrayLoader createFromBytes(byte[] target, int mode, int start, int length, int offset) {
        return new ArrayLoader(target, mode, start, length, offset);
    }

    protected ArrayLoader(Object[] target, int mode, int start, int length, int offset) {
        reset(target, start, length, offset);
        this.mode = mode;
    }

    protected ArrayLoader(byte[] target, int mode, int start, int length, int offset) {
        reset(target, start, length, offset);
        this.mode = mode;
    }

    // mode 0: images, mode 1: raw bytes, mode 2: ShortReader instances
    @Override
    protected void writeData(Object target, int offset, byte[] buffer, int idx, int len) {
        try {
            if (this.mode == 0) {
                Image[] images = (Image[]) target;
                try {
                    // Only an empty slot is filled, so a later chunk for the same index is
                    // ignored; a failed decode leaves the slot null.
                    if (images[offset] == null) {
                        images[offset] = Image.createImage(buffer, idx, len);
                    }
                } catch (Exception e) {
                }
            } else if (this.mode == 1) {
                byte[] bytes = (byte[]) target;
                if (bytes != null) {
                    // An index past either array's end throws into the outer catch, leaving the
                    // bytes already copied in place.
                    for (int i = 0; i < len; i++) {
                        bytes[offset + i] = buffer[idx + i];
                    }
                }
            } else if (this.mode == 2) {
                ShortReader[] readers = (ShortReader[]) target;
                if (readers[offset] == null) {
                    byte[] chunk = new byte[len];
                    System.arraycopy(buffer, idx, chunk, 0, len);
                    readers[offset] = new ShortReader();
                    readers[offset].load(chunk);
                }
            }
        } catch (Exception e2) {
        }
    }
}
