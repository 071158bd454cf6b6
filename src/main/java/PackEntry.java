/**
 * Holds a byte buffer and a length.
 */
class PackEntry
{
    /**
     * Byte buffer; the paired length field is kept separately from data.length.
     */
    byte[] data;
    int  size;
}
