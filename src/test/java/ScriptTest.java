/*
 * Runs script commands inside the live game on the emulator and checks the game counters, timers,
 * actors and sounds they change. The class setup reaches the pet screen once with sound on and
 * sound logging started. Before each test, idle() waits for the pet screen and clears counters
 * 36..38, 45..47 and the sound log. Assertions on those counters and sounds therefore see only the
 * current script. The tests share the game, so each one ends by waiting for the pet screen again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Script commands, each run as the game runs a due event: the script stands in the place of event
 * script 60 and timer 32 falls due. Every script first stops timer 32, as event scripts do.
 */
public class ScriptTest extends Phone {

    /**
     * Turning sound on and recording sounds lets the score and music test find played ids in
     * sounds.played.
     */
    @BeforeClass public static void toThePet() throws Exception {
        start("memory");
        toPetScreen();
        press(STAR); // sound on
        recordSounds();
    }

    /**
     * Returns to the pet screen and clears the counters the tests use as markers, so earlier
     * scripts leave no values behind.
     */
    @Before public void idle() {
        petScreen();
        for (int id = 36; id <= 38; id++) GameMain.gameState.set(id, 0);
        for (int id = 45; id <= 47; id++) GameMain.gameState.set(id, 0);
        sounds.played.removeAllElements();
    }

    /** Starts the script; answers once its first command (2501 32) has run. */
    static void run(int... shorts) {
        GameMain.scripts[60] = ScriptReaderTest.shorts(shorts);
        // Starting timer 32 at now with 0 ms makes it due at once.
        GameMain.timers.start(32, GameClock.now(), 0L);
        // Timer 32 going inactive is the sign that the script's first command, 2501 32, has run.
        waitUntil("the script to start", 5000, () -> !GameMain.timers.isActive(32));
    }

    static int counter(int id) { return GameMain.gameState.get(id); }

    @Test public void valuesAreSetCopiedAddedClampedAndReset() {
        // Trace: 20 = 3, 21 copies 20 (3), 20 += 2 gives 5, and 3302 adds counter 20 to 21 for 8.
        // Counter 22 gets a value in 0..2, 23 is set to 7 and reset to 0, and 24 takes the hour.
        // Adding 5 to 25 stops at 1.
        run(2501, 32, 3002, 20, 3, 3102, 21, 20, 3202, 20, 2, 3302, 21, 20, 3402, 22, 3,
            3002, 23, 7, 3501, 23, 2601, 24, 3202, 36, 2, 3202, 25, 5, 9900);
        petScreen();
        assertEquals(5, counter(20));
        assertEquals(8, counter(21));
        assertTrue(counter(22) >= 0 && counter(22) < 3);
        assertEquals(0, counter(23));
        assertEquals(GameClock.hour(), counter(24));
        assertEquals(2, counter(36));
        assertEquals(1, counter(25)); // its range is 0..1
    }

    @Test public void jumpsFollowTheirConditions() {
        run(2501, 32,                 // s0
            3002, 36, 3,              // s2
            4004, 36, 0, 3, 30,       // s5: 36 == 3: to s15
            3002, 37, 9, 8101, 0,     // s10: passed over
            4004, 36, 3, 3, 60,       // s15: 36 < 3 fails
            3002, 38, 1,              // s20
            4104, 36, 2, 38, 66,      // s23: 36 > 38: to s33
            3002, 45, 9, 8101, 0,     // s28: passed over
            4204, 2, 0, 1, 86,        // s33: timer 2 runs: to s43
            3002, 46, 9, 8101, 0,     // s38: passed over
            9801, 96,                 // s43: to s48
            3002, 47, 9,              // s45: passed over
            9900);                    // s48
        // Counters 37, 45, 46 and 47 staying 0 show that each passed-over block was skipped; the
        // jump arguments are twice the short index they reach, as the s labels show. Counter 38 =
        // 1 shows that s20 ran after the failed test at s15.
        petScreen();
        assertEquals(0, counter(37));
        assertEquals(1, counter(38));
        assertEquals(0, counter(45));
        assertEquals(0, counter(46));
        assertEquals(0, counter(47));
    }

    @Test public void aCalledScriptReturnsToItsCaller() {
        GameMain.scripts[59] = ScriptReaderTest.shorts(3002, 45, 5, 9900);
        // Script 59 sets 45 to 5 and returns, and the caller then adds 1, so 6 proves the return
        // came before 3202.
        run(2501, 32, 9601, 59, 3202, 45, 1, 9900);
        petScreen();
        assertEquals(6, counter(45));
    }

    @Test public void timersAreSetPausedResumedAndStopped() {
        // Two hours ahead, wrapping past midnight through % 24.
        int hour = (GameClock.hour() + 2) % 24;
        run(2501, 32, 2002, 20, 100, 2104, 21, hour, 0, 0, 3002, 36, 50, 2202, 22, 36,
            2002, 23, 100, 2401, 23, 2002, 24, 100, 2401, 24, 2301, 24, 2002, 25, 100, 2501, 25,
            2002, 5, -1, 3002, 13, 4, 3002, 14, 8, 2002, 11, 100, 9900);
        petScreen();
        long now = GameClock.now();
        assertEquals(100000, GameMain.timers.dueTime(20) - now, 2000);
        // The clock-time timer is compared after rounding down to whole seconds, within 2 s for
        // the time the script took.
        assertEquals(GameClock.millisUntil(hour, 0, 0) / 1000 * 1000, GameMain.timers.dueTime(21) - now, 2000);
        assertEquals(50000, GameMain.timers.dueTime(22) - now, 2000);
        assertTrue(GameMain.timers.isPaused(23));
        assertTrue(GameMain.timers.isActive(24) && !GameMain.timers.isPaused(24));
        assertFalse(GameMain.timers.isActive(25));
        assertEquals(12 * 60 * 60 * 1000L, GameMain.timers.dueTime(5) - now, 2000);
        // With counter 13 = 4 and counter 14 = 8, the expected due time is 100 s plus (4 − 2 + 4 −
        // 2) × 300 s, which is 1300 s.
        assertEquals((100 + (4 - 2 + 8 / 2 - 2) * 5 * 60) * 1000L, GameMain.timers.dueTime(11) - now, 2000);
    }

    @Test public void animationsArePlacedWaitedForAndFrozen() {
        run(2501, 32, 1002, 1, 20, 1203, 1, 10, 20, 1303, 1, 2, 2, 1104, 1, -1, -1, 0, 3002, 36, 1,
            1002, 2, 0, 1401, 2, 9900);
        // The script waits on actor 1 (1104) until the actor reaches x 18; afterwards the script
        // must go on to set counter 36.
        waitUntil("the wait", 5000, () -> GameMain.actors[1].getX() == 18);
        assertEquals(33, GameMain.actors[1].getY());
        petScreen();
        assertTrue(GameMain.actors[1].isDone());
        assertEquals(1, counter(36));
        int frame = GameMain.actors[2].lastFrame();
        // After 1401 2, actor 2's last frame must not change over 20 frames.
        frames(20);
        assertEquals(frame, GameMain.actors[2].lastFrame());
    }

    @Test public void waitingForAnAnimationCanBeSkippedToAJump() {
        // The wait's jump target 26 is a byte offset, short 13, which is the 3002 37 1; BACK
        // therefore skips the setting of 36.
        run(2501, 32, 1002, 1, 26, 1104, 1, -1, 26, 1, 3002, 36, 9, 3002, 37, 1, 1002, 1, 57, 9900);
        frames(5);
        assertFalse(GameMain.script.isFinished());
        press(BACK);
        petScreen();
        assertEquals(0, counter(36));
        assertEquals(1, counter(37));
    }

    @Test public void choicesFollowKeysBackAndTimeOut() {
        run(2501, 32, 4302, 43, 0, 3002, 36, 1, 9900);
        // Bit 1 of actionFlags marks the question as shown, and counter 40 takes its id, 43.
        waitUntil("the yes/no question", 5000, () -> (GameMain.actionFlags & 1) != 0);
        assertEquals(43, counter(40));
        press(NEXT);
        assertEquals(1, counter(39));
        press(CONFIRM);
        petScreen();
        assertEquals(1, counter(39));
        assertEquals(1, counter(36));

        run(2501, 32, 4302, 43, 0, 9900);
        waitUntil("the yes/no question", 5000, () -> (GameMain.actionFlags & 1) != 0);
        // Moving timer 0's start 20 s into the past lets the question time out, which leaves -1 in
        // counter 39.
        GameMain.timers.shiftStart(0, -20000);
        petScreen();
        assertEquals(-1, counter(39));

        // Under 4400, LEFT answers 0, RIGHT answers 1 and BACK answers -1, each in counter 39.
        run(2501, 32, 4400, 9900);
        frames(2);
        press(LEFT);
        petScreen();
        assertEquals(0, counter(39));
        run(2501, 32, 4400, 9900);
        frames(2);
        press(RIGHT);
        petScreen();
        assertEquals(1, counter(39));
        run(2501, 32, 4400, 9900);
        frames(2);
        press(BACK);
        petScreen();
        assertEquals(-1, counter(39));
    }

    @Test public void theTimingGameEndsWithItsAnimation() {
        GameMain.gameState.set(42, 0);
        // Counter 42 is set to 0 first; counter 36 = 1 afterwards shows that the script went on
        // past 4500.
        run(2501, 32, 1002, 1, 22, 4500, 3002, 36, 1, 1002, 1, 57, 9900);
        petScreen();
        assertEquals(1, counter(36));
        assertEquals(0, counter(42));
    }

    @Test public void scoreWaitMusicSoftKeysAndDifficulty() throws Exception {
        GameMain.gameState.set(26, 0);
        // Counter 26 starts at 0, so its final value shows the difficulty command wrote
        // difficultyTable[0]. Bits 4 and 0x10 of actionFlags mark the score and the wait.
        run(2501, 32, 5102, 5, 1, 8002, 4, 5, 9702, 10, 0, 8202, 1, 0, 5000, 9900);
        waitUntil("the score", 5000, () -> (GameMain.actionFlags & 4) != 0);
        waitUntil("the wait", 5000, () -> (GameMain.actionFlags & 0x10) != 0);
        softKeys(4, 5);
        petScreen();
        assertTrue(sounds.played.contains(11)); // the score's sound
        assertTrue(sounds.played.contains(ScreenRects.musicIds[1] & 0xFF));
        assertEquals(FrameTable.difficultyTable[0], counter(26));

        // The second run sets music to -1 and cuts a long wait short with BACK; after that, no
        // sound is held.
        run(2501, 32, 9702, 1000, 1, 8202, -1, 0, 9900);
        waitUntil("the wait", 5000, () -> (GameMain.actionFlags & 0x10) != 0);
        press(BACK);
        petScreen();
        assertEquals(-1, heldSound());
    }
}
