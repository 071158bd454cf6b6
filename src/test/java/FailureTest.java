import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** An exception in update is recorded, the MIDlet ends, and so does the game loop. */
public class FailureTest extends Phone {

    @Test public void anExceptionInUpdateEndsTheGame() throws Exception {
        start("memory");
        waitUntil("the language menu", 20000, () -> GameMain.mode == 0 && GameMain.subState == 1);
        GameMain.timers = null; // confirming the language starts a timer
        canvas().keyPressed(CONFIRM);
        waitUntil("the end", 10000, () -> GameCanvasBase.getInstance().isDestroyed());
        assertTrue(GameHost.lastException instanceof NullPointerException);
        waitUntil("the game loop to end", 5000, () -> Thread.getAllStackTraces().keySet().stream()
            .noneMatch(thread -> Arrays.toString(thread.getStackTrace()).contains("GameHost.run")));
    }
}
