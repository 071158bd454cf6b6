import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** An exception in update is recorded and the MIDlet ends. */
public class FailureTest extends Phone {

    @Test public void anExceptionInUpdateEndsTheGame() throws Exception {
        start("memory");
        waitUntil("the language menu", 20000, () -> GameMain.mode == 0 && GameMain.subState == 1);
        GameMain.timers = null; // confirming the language starts a timer
        canvas().keyPressed(CONFIRM);
        waitUntil("the end", 10000, () -> GameCanvasBase.getInstance().isDestroyed());
        assertTrue(GameHost.lastException instanceof NullPointerException);
    }
}
