/*
 * Hosts the game on a full-screen canvas and drives it from a loop thread. run() calls
 * app.update() roughly every 100 ms and raises the static needsRepaint flag. paint() renders only
 * when that flag is set, and clears it first. Key events from the system thread set bits in
 * heldKeys and record the last key for pollKey(). Errors from update or render go to reportError,
 * which stores the exception and a 10 s deadline and marks the app as quitting. The app reference
 * is static, so setApp must be called before any callback fires.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Owns the game's {@link Canvas}, manages the low-level MIDP key/paint/timer
 * callbacks, and forwards engine ticks to the game in {@link GameCanvasBase#update()}
 * and {@link GameCanvasBase#render(Graphics)}.
 */
public class GameHost extends Canvas implements Runnable
{

	/**
	 * Static, so every GameHost shares the one app given to setApp.
	 */
	private static GameCanvasBase app;  // pointer to midlet application
	static int screenWidth;    // canvas width
	static int screenHeight;   // canvas height
	static int offsetX;        // gameplay area x origin, default centers
	static int offsetY;        // gameplay area y origin, default centers


	private volatile int heldKeys; // bitfield of held keys, bit index = mapped key id
	private volatile int lastKey; // most recently pressed key, cleared when polled
	private volatile int pendingKey; // key taken before lastKey when polled, cleared when polled
	/**
	 * Cleared by paint before rendering and set by the loop and by keyPressed, so a frame is drawn
	 * only after a tick or a key press.
	 */
	public static boolean needsRepaint = true;

	String[] labels =
	{   "", ""    };

	Command[] commands =
	{   null, null    };

	public static boolean showingDialog;
	/** Millisecond timestamps used by the game loop. */
	private static long nextCheck = 0;
	private static long frameDeadline = 0;

	public static String defaultValue = "-1";

	public static long errorUntil = -1; //stores timeout for error status
	public static Exception lastException = null;

	boolean fullRepaint = false;

	protected void hideNotify()
	{
		// The canvas going off screen is treated like pauseApp, and then the game's onHide runs.
		app.setState(1);
		app.onHide();
	}

	protected void showNotify()
	{
		app.resume();
	}


	   /**
	    * Waits (up to 5 s) for the full-screen switch to change the canvas height,
	    * reads the canvas dimensions, and centers the gameplay area on the canvas.
	    */
	   public GameHost(int gameWidth, int gameHeight)
	   {
	        // The height before the full-screen switch is kept, so the wait below can tell when
	        // the switch has taken effect.
	        int waitFor = getHeight();
	        setFullScreenMode(true);
	        long maxWait = System.currentTimeMillis();

	        while(waitFor == getHeight() && System.currentTimeMillis() - maxWait <= 5000);
	        this.screenWidth  = getWidth();
	        this.screenHeight = getHeight();
	        // A negative request means the whole canvas; GameCanvasBase passes -1, -1.
	        gameWidth  = gameWidth < 0 ? this.screenWidth  : gameWidth;  // default full screen
	        gameHeight = gameHeight < 0 ? this.screenHeight : gameHeight;
	        // screen offsets defaults center
	        this.offsetX = 0;
	        this.offsetY = 0;
	        // Centres a smaller gameplay area. For example, a 176-wide canvas and a 160-wide
	        // request give offsetX 8; a request as wide or wider keeps the offset at 0.
	        if( (this.screenWidth - gameWidth) > 0) this.offsetX = (this.screenWidth - gameWidth)/2;
	        if( (this.screenHeight - gameHeight) > 0) this.offsetY = (this.screenHeight - gameHeight)/2;
	        resetInput(); // safe baseline: no stale held keys or pending presses
	   }

	   /**
	    * Game loop. Updates the app about every 100 ms, flags a repaint every 250 ms
	    * and opens the dialog when requested. Once an error is recorded (an uncaught
	    * exception here, or one reported by render) the loop calls {@link #quit()} once
	    * and the thread ends.
	    */
	   public void run()
	   {
	        long now = 0, last = System.currentTimeMillis();
	        try
	        {
		        while(GameHost.errorUntil == -1)
		        {
			        	if( !app.isDestroyed() ) app.update();
			        	if( nextCheck <= now ) nextCheck = now + 1500;
			        	// Once reached, the deadline moves 250 past now, and that pass asks for a redraw.
			        	if( frameDeadline <= now ) { frameDeadline = now + 250; needsRepaint = true; }
			            // The flag is cleared before the dialog opens, so each request shows it
			            // once; -6 and -7 are the raw soft key codes that mapKey also recognises.
			            if( GameHost.showingDialog ) {GameHost.showingDialog = false; new DialogScreen(GameMain.getInstance(), -6, -7, 0x8, 0x1, 10, 0x1, 10, GameMain.text.getMessage()).show(this);}
			            // wait until 100 ms have passed (or the clock went backwards)
			            do{Thread.yield(); now = System.currentTimeMillis();} while(now >= last && now <= last + 100);
		        		// Each tick is timed from the end of the previous wait.
		        		last = now;
		        } // end while
	        }
            catch(Exception e)
            {
                // reportError also marks the app as quitting, so the quit() below destroys it
                // without onExit.
                this.reportError(e);
            }
	        quit(); // the loop ends only on an error: the failed game is ended once, and this thread with it
	   }

	   /** Central render valve: draws only while {@link #needsRepaint} is set, never after destruction. */
	   public void paint(Graphics g)
	   {
          if(!GameHost.needsRepaint) return;
          // Cleared before render, so a repaint requested during render stays pending for the next
          // call.
          GameHost.needsRepaint = false;
          if(!GameHost.app.isDestroyed()) try{
          // Render exceptions are recorded instead of propagating into the system's paint call.
          GameHost.app.render(g);
        	  } catch(Exception e){reportError(e);}
	   } // end paint


	   /** Requests a frame and pushes pending drawing to the screen synchronously. */
	   public void endFrame()
	   {
		   repaint();
		   serviceRepaints();
	   }

	   /** Latches the failure, records it, and starts the error countdown. */
	   public final static void reportError(Exception e)
	   {
		   app.setQuitting(true); // skip onExit when destroyed
		   GameHost.lastException = e;
		   // Setting the deadline (10 s ahead) ends the loop in run(), which then calls quit().
		   GameHost.errorUntil = System.currentTimeMillis() + 10000;
	   }

	   public final static void quit()
	   {
		   // destroyApp marks the app destroyed, which stops update and render, before the
		   // platform is told the MIDlet has ended.
		   app.destroyApp(false);
		   app.notifyDestroyed();
	   }

	   /** Vibrates for the given duration in tenths of a second. */
	   public static void vibrate(int duration)
	   {
		   // For example, vibrate(5) vibrates for 500 ms.
		   Display.getDisplay(GameHost.app).vibrate(duration*100);
	   }

	   public final int getColor(int value)
	   {
		   return value;
	   }

// -------------------
// INPUT HANDLING
// -------------------

	   /** Clears all latched key state so no stale input carries across screen/state changes. */
	   public void resetInput()
	   {
		   lastKey = -1;
		   pendingKey = -1;
		   heldKeys = 0;
	   }

	   /** Returns the bitfield of keys currently held down, indexed by the mapped key ids. */
	   public final int getHeldKeys() { return heldKeys; }

	   /** Queues a key id as the next key-down event that pollKey returns. */
	   public final void sendKey(int k) { pendingKey = k; }

	   /**
	    * Returns the next key-down event (pending key first, then the last pressed key)
	    * and clears it; -1 if none.
	    */
	   public final int pollKey()
	   {
		   int k = -1;
		   // A pending key is returned before the last pressed key. Each is cleared as it is
		   // returned, so every press is reported once.
		   if( pendingKey != -1 ) { k = pendingKey; pendingKey = -1; }
		   else if( lastKey != -1 ) { k = lastKey; lastKey = -1; }
		   return k;
	   }

	   // maps a font id to a MIDP font
	   public final Font getFont(int id)
	   {
			// Ids outside 0 to 4 return null.
			if(id == 0) return Font.getDefaultFont();
			if(id == 1) return Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
			if(id == 2) return Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
			if(id == 3) return Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
			if(id == 4) return Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_LARGE);
			return null;
	   } // end getFont

	   public void setApp(GameCanvasBase midlet)
	   {
		   app = midlet;
	   }

	   // Maps a raw key code to a key id (bit index in heldKeys), -1 if unknown.
	   private int mapKey(int keyCode)
	   {
		   // fixed keypad and soft key codes first, then game actions
		   switch(keyCode)
		   {
		   case Canvas.KEY_NUM0: return 0;
		   case Canvas.KEY_NUM1: return 1;
		   case Canvas.KEY_NUM2: return 2;
		   case Canvas.KEY_NUM3: return 3;
		   case Canvas.KEY_NUM4: return 4;
		   case Canvas.KEY_NUM5: return 5;
		   case Canvas.KEY_NUM6: return 6;
		   case Canvas.KEY_NUM7: return 7;
		   case Canvas.KEY_NUM8: return 8;
		   case Canvas.KEY_NUM9: return 9;
		   case Canvas.KEY_POUND: return 11;
		   case Canvas.KEY_STAR: return 10;
		   // The raw codes -6 and -7 get fixed ids without consulting game actions.
		   case -6: return 21;
		   case -7: return 22;
		   }
		   int ga = 0;
		   try
		   {
			   // getGameAction throws for key codes the platform does not know, and that is
			   // treated as no action.
			   ga = super.getGameAction(keyCode);
		   }
		   catch(Throwable t){ga = 0;}
		   switch(ga)
		   {
		   case Canvas.UP: return 17;
		   case Canvas.DOWN: return 19;
		   case Canvas.LEFT: return 16;
		   case Canvas.RIGHT: return 18;
		   case Canvas.FIRE: return 20;
		   }
		   // Keys with no keypad code and no listed game action return -1.
		   return -1;
	   }

		public final synchronized void keyPressed(int keyCode)
		{
			GameHost.needsRepaint = true;
			int k = this.mapKey(keyCode);
			// The mapped id is the bit index, so KEY_NUM5 sets bit 5 (0x20) and RIGHT sets bit 18.
			if(k != -1) heldKeys |= (1 << k);
			// A press not yet polled becomes the pending key, so pollKey still returns it first.
			if(this.pendingKey == -1) this.pendingKey = this.lastKey;
			this.lastKey = k;
		}

		public final synchronized void keyReleased(int keyCode)
		{
			int k = this.mapKey(keyCode);
			if(k != -1) heldKeys &= ~(1 << k);
		}

		protected void sizeChanged(int w, int h)
		{
			GameHost.screenWidth = w;
			GameMain.screen.width = w;
			GameHost.screenHeight = h;
			GameMain.screen.height = h;
			this.fullRepaint = true;
		}
}
