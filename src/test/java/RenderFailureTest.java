import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** An exception in render is recorded, and the game loop then ends the MIDlet. */
public class RenderFailureTest extends Phone {

    @Test public void anExceptionInRenderEndsTheGame() throws Exception {
        start("memory");
        waitUntil("the language menu", 20000, () -> GameMain.mode == 0 && GameMain.subState == 1);
        GameMain.text.langMenu = null; // only the language menu's painting reads it
        canvas().keyPressed(DOWN);
        waitUntil("the end", 10000, () -> GameCanvasBase.getInstance().isDestroyed());
        assertTrue(GameHost.lastException instanceof NullPointerException);
    }
}
