/*
 * Checks that drawTransformed, called with these arguments, writes a two-pixel image part into the
 * target with its pixels in reverse order, by reading the drawn pixels back through getRGB.
 */
import static org.junit.Assert.assertArrayEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** TextRenderer's drawing of image parts. */
public class TextRendererTest extends Phone {

    @Test public void aMirroredPartIsDrawnMirrored() throws Exception {
        start("memory");
        Image part = Image.createRGBImage(new int[] { 0xFFFF0000, 0xFF0000FF }, 2, 1, false);
        Image drawn = Image.createImage(2, 1);
        GameMain.screen.drawTransformed(drawn.getGraphics(), part, 0, 0, -1, -1, 2, 0, 0, 20, 0);
        int[] rgb = new int[2];
        drawn.getRGB(rgb, 0, 2, 0, 0, 2, 1);
        // Expects the order of the two source pixels to be swapped.
        assertArrayEquals(new int[] { 0xFF0000FF, 0xFFFF0000 }, rgb);
    }
}
