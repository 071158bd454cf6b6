/*
 * Caches a wall-clock time and its predecessor in static fields, plus a Calendar that breaks the
 * cached time into hour, minute and second. init() must run before setTime, refresh or the plain
 * getters, since the calendar is null until then, and constructing an instance clears it again.
 * The *At getters build a separate Calendar for any timestamp and leave the cache untouched.
 * millisUntil and millisUntilFrom pass those fields to millisBetween, which measures forward to a
 * time of day, wrapping past midnight.
 */
import java.util.Calendar;
import java.util.Date;

/**
 * Tracks wall-clock time for the game logic.
 *
 * Caches the current and previous timestamps (ms) plus a {@link java.util.Calendar}
 * so callers can query hour/minute/second of the cached time or of an arbitrary
 * timestamp, and compute time remaining until a target time of day.
 *
 */
public class GameClock
{
    private static Calendar calendar;
    private static long    currentMillis;
    private static long    previousMillis;

    /** Zeroes the cached clock state. */
    public GameClock()
    {
        // Clears state shared by every caller, so init() is needed again before the getters.
        calendar = null;
        currentMillis = 0;
        previousMillis = 0;
    }

    // Management

    /**
     * Instantiates the calendar and primes it with the current system time.
     *
     * @return {@code true} if the calendar was created
     */
    public static boolean init()
    {
        calendar = Calendar.getInstance();
        if(calendar == null) return false;
        // Priming runs setTime, so the previous time becomes the value held before, which is 0 on
        // a fresh start.
        refresh();
        return true;
    }

    /** Re-reads the system clock and updates the cached current time. */
    public static void refresh()  {setTime(System.currentTimeMillis());}

    /**
     * Promotes the current time to the previous-time slot and loads
     * {@code currentTime} into the calendar. The prior value is kept so callers
     * can compute the delta between two consecutive updates
     * (see {@link #previousTime()}).
     *
     * @param currentTime the new current time (ms)
     */
    public static void setTime(long currentTime)
    {
        // now minus previousTime gives the span between the last two updates.
        previousMillis = currentMillis;
        currentMillis = currentTime;

        Date date = new Date();
        date.setTime(currentMillis);
        calendar.setTime(date);
    }
    // Management

    // Time Check
    /**
     * Returns milliseconds from the cached current time until the given time of
     * day (rolling past midnight if that time is not later today).
     *
     * @param hr  0-23 target hour
     * @param min 0-59 target minute
     * @param sec 0-59 target second
     * @return milliseconds until that time of day
     */
    public static long millisUntil(int hr, int min, int sec)
    {return GameClock.millisBetween(GameClock.hour(), GameClock.minute(), GameClock.second(), hr, min, sec);}

    /**
     * Returns milliseconds from {@code fromMillis}'s time of day until the
     * given time of day.
     *
     * @param fromMillis timestamp (ms) defining the start time of day
     * @param hr  0-23 target hour
     * @param min 0-59 target minute
     * @param sec 0-59 target second
     * @return milliseconds from the start time until the target time
     */
    public static long millisUntilFrom(long fromMillis, int hr, int min, int sec)
    {return GameClock.millisBetween(GameClock.getHourAt(fromMillis), GameClock.getMinuteAt(fromMillis), GameClock.getSecondAt(fromMillis), hr, min, sec);}

    /**
     * Computes the milliseconds between two times of day. If the start is at or
     * after the end, the result rolls over midnight.
     *
     * @return milliseconds from the start time of day to the end time of day
     */
    public static long millisBetween(int curHr, int curMin, int curSec, int endHr, int endMin, int endSec)
    {
        long milliseconds = 0;
        // Adds whole hours forward when the end hour is later; for example, 10:00:00 to 12:30:00
        // gives 2 h here and 30 min below.
        if(curHr < endHr) milliseconds += ((endHr - curHr)*(60*60*1000));
        // A start at or after the end wraps a day: 23:00:00 to 01:00:00 adds (24 - 22) h = 2 h,
        // and equal times give 24 h, never 0.
        if(curHr > endHr || (curHr == endHr && (curMin > endMin || curMin == endMin && curSec >= endSec)))
            milliseconds += ((24 -(curHr - endHr))*(60*60*1000));
        // Minute and second differences may be negative and trim the hour part: 10:30:00 to
        // 10:15:00 adds 24 h, then -15 min, giving 23 h 45 min.
        milliseconds += ((endMin - curMin)*(60*1000));
        // Each product is at most 86,400,000, within int range, before widening to long.
        milliseconds += ((endSec - curSec)*1000);
        return milliseconds;
    }
    // Time Check

    // Time Test
    /**
     * Builds a fresh {@link java.util.Calendar} set to the given timestamp
     * (used by the *At query methods so they never disturb the cached clock).
     *
     * @param millis the timestamp (ms) to load
     * @return a calendar positioned at {@code millis}
     */
    private static Calendar toCalendar(long millis)
    {
        Date date = new Date();
        date.setTime(millis);
        // A new instance per call keeps these queries from moving the shared calendar.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }

    /**
     * Returns the cached current time in milliseconds.
     *
     * @return the cached current time (ms)
     */
    public static long now(){return currentMillis;}

    /**
     * Returns the previous time in milliseconds.
     *
     * @return the prior time (ms)
     */
    public static long previousTime(){return previousMillis;}

    /**
     * Returns the hour-of-day (0-23) of the cached current time.
     *
     * @return the current hour
     */
    public static int hour(){return calendar.get(Calendar.HOUR_OF_DAY);}

    /** Returns the hour-of-day (0-23) of the given time in milliseconds. */
    public static int getHourAt(long millis){return toCalendar(millis).get(Calendar.HOUR_OF_DAY);}

    /**
     * Returns the minute (0-59) of the cached current time.
     *
     * @return the current minute
     */
    public static int minute(){return calendar.get(Calendar.MINUTE);}

    /** Returns the minute (0-59) of the given time in milliseconds. */
    public static int getMinuteAt(long millis){return toCalendar(millis).get(Calendar.MINUTE);}

    /**
     * Returns the second (0-59) of the cached current time.
     *
     * @return the current second
     */
    public static int second(){return calendar.get(Calendar.SECOND);}

    /** Returns the second (0-59) of the given time in milliseconds. */
    public static int getSecondAt(long millis){return toCalendar(millis).get(Calendar.SECOND);}
} // end GameClock
