/*
 * Ties the MIDlet lifecycle to a GameHost canvas and its loop thread. The constructor registers
 * the single instance, builds a full-screen GameHost, links it back through setApp and runs the
 * subclass's initialize(). The first startApp shows the canvas and starts the loop thread that
 * calls update() and render(). Later startApp calls, and GameHost.showNotify, go to resume().
 * pauseApp and hideNotify set the pause state, and destroyApp marks the game destroyed so the loop
 * stops updating and drawing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// Game skeleton. Sub-class must implement the following:
// initialize()
// update()
// onHide()
// render(Graphics)

public abstract class GameCanvasBase extends MIDlet
{
   /**
    * Set by the constructor, so it refers to the most recently constructed game.
    */
   public static GameCanvasBase     instance        = null;

   protected GameHost      				canvas = null;

   // control variables
   private boolean                        started; // true = startGame called, false = not yet called
   private boolean                        running; // true = resumed after start
   private boolean                        quitting; // true = skip onExit when destroyed
   private boolean                        destroyed; // true = destroyApp called
   /**
    * 0 after construction and 1 after pauseApp or GameHost.hideNotify; resume leaves it unchanged.
    */
   private int                            pauseState; // pauseState

   public static GameCanvasBase getInstance() {return instance;}

   public GameCanvasBase()
   {
        // set appropriate variable status
        instance    = this;
        setStarted(false);
        setRunning(false);
        setState(0);

        // full-screen game canvas
        canvas = new GameHost(-1, -1);

        // initialize() runs from inside this constructor, after the canvas is linked but before
        // the subclass's own field initializers and constructor body have run.
        canvas.setApp(this);

        // run child's initialization
        initialize();
   }

   public final void startGame()
   {
        setStarted(true);
        Display.getDisplay(this).setCurrent(canvas);
        // The loop thread starts only once, because startApp checks the started flag.
        Thread thread = new Thread(canvas);
        thread.start(); // kick off thread
   }

   public final void resume()
   {
      setRunning(true);
      onResume();
   }

   public void onExit(){}
   public void onResume(){}

   public void setStarted(boolean s)    {this.started  = s;}
   public void setRunning(boolean r)    {this.running  = r;}
   public void setQuitting(boolean q)   {this.quitting = q;}
   public void setDestroyed(boolean d)  {this.destroyed= d;}
   public void setState(int s)     {this.pauseState = s;}

   public boolean isRunning(){return this.running;}
   public boolean isDestroyed(){return this.destroyed;}
   public int getState(){return this.pauseState;}

	public abstract void initialize();

	public abstract void update();

	public abstract void onHide();

	abstract public void render(Graphics g);

   public final void destroyApp(boolean unconditional)
   {
        setDestroyed(true);
        // reportError sets quitting, so a game that failed is destroyed without onExit.
        if( !quitting ) onExit();
   }

   public final void pauseApp()
   {
        setState(1);
   }

   public final void startApp()
   {
        if(!started) startGame();
        else resume();
   }
}
