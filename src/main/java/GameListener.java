/**
 * Constant tables shared by implementers: coordinate values, two image resource paths and two
 * colour tables.
 */
public interface GameListener
{
public static final int[] layout = { 40,52, 67,91, 43,174, 74,180, 105,174 };
public static final String[] logoPaths = { "/progLogo.png", "/softkey.png" };
public static final int[] swatchColors = {0x262626,0xFFFFFF,0xE52683,0x953590};
public static final int[] dialogColors = {0x363635,0xC8C8C8,0xFFFFFF};
}
