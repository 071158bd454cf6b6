/**
 * Screen area and sound tables. A sound key is: low byte the sound id (an index into
 * soundFiles), bits 8-11 the priority, bit 12 set when the sound is not kept for resume.
 * soundGroups: -1 shares the voices, any other group plays one sound at a time.
 * soundLoops: 0 loops until stopped, 1 plays once.
 */
public interface ScreenRects
{
public static final int viewX = 0, viewY = 0, viewWidth = 176, viewHeight = 220;
/** Keys queued for an animation frame's sound byte (0..3). */
public static final int[] soundIds = { 4100, 4101, 4103, 4104 };
/** Keys played by script command 8202 (music 0..1). */
public static final int[] musicIds = { 4098, 4099 };
public static final String[] soundFiles = { "/sound0.mid", "/sound1.mid", "/sound2.mid", "/sound3.mid", "/sound4.mid", "/sound5.mid", "/sound6.mid", "/sound7.mid", "/sound8.mid", "/sound9.mid", "/sound10.mid", "/sound11.mid", "/sound12.mid" };
public static final int[] soundGroups = { 0, 0, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
public static final int[] soundPriorities = { 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
public static final int[] soundLoops = { 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
}
