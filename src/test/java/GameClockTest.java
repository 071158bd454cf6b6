/*
 * Tests GameClock's time arithmetic: millisBetween measures forward from one hour, minute and
 * second to another, wrapping past midnight, while millisUntil, millisUntilFrom and setTime work
 * against a cached current time. The default time zone is set to UTC before any test, so the
 * epoch-based constants such as TEN_AM give the hours the asserts expect.
 */
import static org.junit.Assert.assertEquals;

import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameClockTest {
    static final long H = 3600000L, M = 60000L, S = 1000L;
    /** 2 January 1970, 10:00:00 UTC. */
    static final long TEN_AM = 24 * H + 10 * H;

    @BeforeClass public static void utc() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @Test public void millisBetweenMeasuresForwardWithinTheDay() {
        assertEquals(2 * H + 30 * M, GameClock.millisBetween(10, 0, 0, 12, 30, 0));
        assertEquals(15 * M - 5 * S, GameClock.millisBetween(10, 15, 5, 10, 30, 0));
    }

    @Test public void millisBetweenWrapsPastMidnightFromALaterHour() {
        // The end hour is earlier than the start, so a day is added: 1 + 24 - 23 = 2 hours.
        assertEquals(2 * H, GameClock.millisBetween(23, 0, 0, 1, 0, 0));
    }

    @Test public void millisBetweenWrapsWithinTheSameHourAndGivesADayForEqualTimes() {
        assertEquals(23 * H + 45 * M, GameClock.millisBetween(10, 30, 0, 10, 15, 0));
        // Equal start and end times give a full day rather than zero.
        assertEquals(24 * H, GameClock.millisBetween(7, 8, 9, 7, 8, 9));
    }

    @Test public void millisUntilMeasuresFromTheCachedTime() {
        GameClock.init();
        GameClock.setTime(TEN_AM + 30 * S);
        assertEquals(2 * H + 30 * M - 30 * S, GameClock.millisUntil(12, 30, 0));
    }

    @Test public void millisUntilFromMeasuresFromTheGivenTimeAndLeavesTheCacheAlone() {
        GameClock.init();
        GameClock.setTime(TEN_AM);
        // TEN_AM + 13 h is 23:00, and 23:00 to 01:00 is 2 hours; hour() still reports 10, so the
        // cached time was not changed.
        assertEquals(2 * H, GameClock.millisUntilFrom(TEN_AM + 13 * H, 1, 0, 0));
        assertEquals(10, GameClock.hour());
    }

    @Test public void setTimeKeepsThePreviousTime() {
        new GameClock();
        GameClock.init();
        // After init, previousTime is 0, since no setTime has been made yet.
        assertEquals(0, GameClock.previousTime());
        GameClock.setTime(TEN_AM);
        GameClock.setTime(TEN_AM + 5 * S);
        assertEquals(TEN_AM, GameClock.previousTime());
        assertEquals(TEN_AM + 5 * S, GameClock.now());
    }
}
