/**
 * Lightweight 'flexable' timer.
 *
 */
public class Slot
{
   // Fields
   private long  startTime;
   /**
    * Milliseconds counted from startTime, which finished pauses move forward; getTotal adds the
    * two.
    */
   private long  duration;
   /**
    * 0 whenever the slot is not paused.
    */
   private long    pauseStart;
   /**
    * Set by start and cleared only by reset; pause and resume act only while it is set.
    */
   private boolean running;
   /**
    * Guards pause and resume, so repeated calls do nothing.
    */
   private boolean paused;

   /**
    * Creates an uninitialized (idle) timer slot. Call {@link #start} or
    * {@link #startSeconds} before querying time.
    */
   public Slot()
   {
       // Starts idle and not running, so isExpired returns false until start is called.
       this.reset();
   }

   // Management

   /**
    * Starts the slot lasting the given number of seconds from {@code currentTime}.
    *
    * @param currentTime the current time (ms) the timer starts counting from
    * @param seconds     the duration in seconds
    */
   public void startSeconds(long currentTime, int seconds)
   {
       // The long multiplier keeps large second counts from overflowing int; startSeconds(t, 3)
       // lasts 3000 ms.
       this.start(currentTime, seconds*1000L);
   }

   /**
    * Resets the timer and starts counting for {@code milliseconds} from
    * {@code currentTime}.
    *
    * @param currentTime the current time (ms) the timer starts counting from
    * @param milliseconds the duration in milliseconds
    */
   public void start(long currentTime, long milliseconds)
   {
       // Restarting in the middle of a pause drops that pause, because pauseStart and paused are
       // cleared.
       this.startTime = currentTime;
       this.duration = milliseconds;
       this.pauseStart = 0;
       this.running = true;
       this.paused = false;
   }

   /**
    * Clears all timer state back to the idle condition.
    */
   public void reset()
   {
       this.startTime = 0;
       this.duration = 0;
       this.pauseStart = 0;
       this.running = false;
       this.paused = false;
   }

   /**
    * Marks the slot paused at {@code currentTime}; no effect unless running and
    * not already paused.
    *
    * @param currentTime the current time (ms)
    */
   public void pause(long currentTime)
   {  if(isRunning() && !isPaused()) {paused = true; pauseStart = currentTime;}
   }

   /**
    * Ends a pause at {@code currentTime}, moving the start time forward by the
    * paused span; no effect unless running and paused.
    *
    * @param currentTime the current time (ms)
    */
   public void resume(long currentTime)
   {if(isRunning() && isPaused()){startTime += (currentTime - pauseStart);pauseStart = 0;paused = false;}}

   /**
    * Shifts the start time by {@code amountAdded} milliseconds, clamping the
    * result at zero (may be negative).
    *
    * @param amountAdded milliseconds to add to the start time
    */
   public void shiftStart(long amountAdded)
   {
       // A positive amount delays expiry: start(1000, 500) then shiftStart(200) expires at 1700. A
       // negative amount brings expiry forward, but the start never goes below time 0.
       this.startTime += amountAdded;
       if(this.startTime < 0)
            this.startTime = 0;
   }

   /**
    * Offsets the recorded pause-start time by {@code amt} milliseconds, clamped
    * at zero.
    *
    * @param amt milliseconds to shift the pause start point
    */
   public void shiftPause(long amt)
   {this.pauseStart += amt; if(this.pauseStart < 0) this.pauseStart = 0;}

   /**
    * Returns the start time, moved forward by any finished pauses.
    *
    * @return the start timestamp in milliseconds
    */
   public long getStartTime(){return this.startTime;}

   /**
    * Returns the slot's absolute end time: the start point plus the configured
    * duration.
    *
    * @return the end timestamp in milliseconds
    */
   public long getTotal(){return this.startTime+this.duration;}

   /**
    * Returns the configured duration of the slot in milliseconds.
    *
    * @return the duration in milliseconds
    */
   public long getDuration(){return this.duration;}

   /**
    * Returns the time at which the current pause began.
    *
    * @return the pause-start timestamp in milliseconds
    */
   public long getPauseStart(){return this.pauseStart;}

   /**
    * Tests whether the slot has run its full duration as of {@code currentTime}
    * (or as of the pause start while paused).
    *
    * @param currentTime the current time (ms)
    * @return {@code true} if the slot is running and expired, {@code false} otherwise
    */
   public boolean isExpired(long currentTime)
   {
       if(isRunning())
       {
           // Time freezes at the pause start, so a paused slot cannot expire. Example: start(1000,
           // 500), pause(1200), then resume(1700) moves the start to 1500, so expiry comes at
           // 2000.
           if(isPaused()) currentTime = pauseStart;
           // The test is inclusive: at exactly start plus duration the slot is expired, and a zero
           // duration expires at once.
           if(duration <= currentTime - startTime) return true;
       }
       // An idle or reset slot never reports expiry.
       return false;
   }

   /**
    * Indicates whether the slot has been started and not yet reset.
    *
    * @return {@code true} while the slot is active
    */
   public boolean isRunning()   {return this.running;}

   // Management


   // Status
   /**
    * Indicates whether the slot is currently paused.
    *
    * @return {@code true} while paused
    */
   public boolean isPaused(){return this.paused;}
   // Status

} // end Slot
