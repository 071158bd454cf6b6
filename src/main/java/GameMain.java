/*
 * Runs a game whose progress lives in numbered gameState slots and 33 timer slots, advanced one
 * frame at a time by update() and drawn by render(). update() first handles the interruption
 * states. It then moves between intro, loading, title, map and options modes: every change of
 * nextMode passes through the loading mode, which reads the packs listed in stageTable, and after
 * that the target mode's init method runs once and its update method runs each frame. On the map,
 * runScript interprets event scripts, processEvents replays timers that fell due while the game
 * was not running, and due timer slots start scripts 30 and up. Snapshots taken before each script
 * and after each save let an interrupted script be rolled back, and writeRecords keeps the game
 * state and the timers in two records.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameMain extends GameCanvasBase implements GameListener, ScreenRects, FrameTable, StageTable
{
	/** Resource load table per stage: first sprite to release, then groups of (type, first index, count, pack), ended by -1. */
	static final int stageTable[][] =
	{
		{0,  0,0,1,2,  0,4,2,6,  -1},
		{0,  1,0,1,0,  2,0,61,1,  0,6,6,7,  0,12,17,8,  0,29,14,9,  0,43,8,10,  0,70,2,12,  -1},
		{-1},
		{70,  0,70,2,12,  -1},
		{-1}
	};

	/** Sprite images; entries are (re)loaded from the packed archives. */
	static Image sprites[] = new Image[378];
	/** Logo images. */
	static Image logoImages[] = null;
	/** Animation data that the SpriteAnimators play. */
	static byte animationData[] = new byte[11216];
	/** Event scripts. */
	static ShortReader scripts[] = new ShortReader[61];

	static TextRenderer screen = null;
	static RecordStoreBuffer recordStore = null;
	/**
	 * 49 integer slots, always addressed by number. Slots 9 and 10 hold the two halves of the
	 * stored clock, and slot 8 holds the clock offset in seconds.
	 */
	static GameState gameState = null;
	/**
	 * Slot 0 is the input timeout, slot 1 the language wait, and slots 2 to 32 are event timers
	 * that start scripts 30 to 60.
	 */
	static SlotStore timers = null;
	static ScriptReader script = null;
	static GameClock clock = null;
	/**
	 * Four animators share animationData. Command 4500 compares the frames of actors 1 and 2.
	 */
	static SpriteAnimator[] actors = new SpriteAnimator[4];
	/** Internationalised string tables. */
	static LocalText text = null;

	/** Main mode constants. */
	private static final int
		MODE_INTRO       = 0,
		MODE_LOADING     = 1,
		MODE_TITLE       = 2,
		MODE_MAP         = 3,
		MODE_OPTIONS     = 4;
	/** Sub states of the map screen. */
	private static final int
		MODE_SUB_MAP    = 0,
		MODE_SUB_ICONS  = 1,
		MODE_SUB_CLOCK  = 2,
		MODE_SUB_SCRIPT = 4;

	/** The current main mode. */
	static int mode;
	/**
	 * Mode whose init step ran last. Setting it to -1 makes the while loop in update() run the
	 * init of the current mode again.
	 */
	static int prevMode;
	/**
	 * Mode to enter after loading. update() compares it with lastNextMode, so each new value
	 * causes exactly one pass through MODE_LOADING.
	 */
	static int nextMode;
	static int lastNextMode;
	/** The sub state of the current main mode. */
	static int subState;
	/**
	 * Map sub state to resume when the running script ends, or -1 while none is set.
	 */
	static int returnState;
	/**
	 * Map sub state to resume after the options screen. initMap consumes it.
	 */
	static int pendingState;
	/**
	 * All bits set (-1) requests a full redraw, bit 1 a cursor move, and bit 2 the lower frame
	 * with the key marks. render() clears it after each painted frame.
	 */
	static int redrawFlags;
	/**
	 * Counts update() calls. paintTitle blinks the prompt from this count.
	 */
	static int frameCount;
	/**
	 * Set when a language was stored earlier, so the intro goes straight to sound selection.
	 */
	boolean multiLanguage;
	// Clock slide
	static int slideX;
	/**
	 * 0 sliding in, 1 waiting for input, 2 sliding out, 3 done, as returned by updateSlide.
	 */
	static int slideState;
	/**
	 * Pixels moved per frame, an eighth of the panel width, so each slide takes about eight
	 * frames.
	 */
	static int slideStep;
	/**
	 * Frame countdown shared by the score count command (5102) and the wait command (9702).
	 */
	static int repeatCount;
	/** Flags of the script commands that are waiting for input. */
	static int actionFlags;
	/**
	 * Choice in the quit dialog, toggled by updateQuitDialog. A value of 1 quits on confirm.
	 */
	static int selectFlag;
	// Language selection
	static int langState;
	/**
	 * Index into LocalText.languages. It is saved to slot 6 once a language is chosen.
	 */
	static int languageIndex;
	/**
	 * Frames spent in language state 1, so the new table loads one frame after the wait box
	 * appears.
	 */
	static int langTimer;
	// Map cursor
	static int cursor;
	/**
	 * Cursor position before this frame's keys. A difference triggers the move sound and the
	 * cursor redraw.
	 */
	static int prevCursor;
	/**
	 * Keys pressed this frame on the map: bit 1 direction, bit 2 confirm, bit 4 back. paintMap
	 * draws a mark for each set bit.
	 */
	static int eventFlags;
	/**
	 * Panel rectangle derived from sprite 8 in initMap and used by every map overlay.
	 */
	static int panelX;
	static int panelY;
	static int panelWidth;
	static int panelHeight;
	// Option menu
	static String[] menuItems;
	/**
	 * Highlighted entry of the main option menu. openMenu enters sub state menuIndex + 1.
	 */
	static int menuIndex;
	/**
	 * Selected line in the settings list and in the yes/no lists, or the first visible line on a
	 * help page.
	 */
	static int menuSelection;
	/**
	 * Position of the colour swatch, recorded by drawSelectableList while it draws line
	 * swatchLine.
	 */
	static int swatchX;
	static int swatchY;
	/**
	 * Colour variant when the options opened. A different variant on leaving reloads the map's
	 * title sprites through stage 3.
	 */
	static int startTitleVariant;
	static int swatchLine;
	static int helpPage;
	/**
	 * Help lines that fit above the footer, and in lineOffset the leftover pixels, half of which
	 * shift the text down.
	 */
	static int visibleLines;
	static int lineOffset;
	/**
	 * Panel shown by paintOptionPanel, from 0 to 3.
	 */
	static int optionIndex;
	/**
	 * Choice in the exit confirmation. 0 quits, and resetConfirm preselects 1.
	 */
	static int confirmFlag;

	// Resource loading
	static ResourceLoader loader;
	/**
	 * 0 while loading, 1 while the exit confirmation covers the loading screen.
	 */
	static int loadPhase;
	/**
	 * Row of stageTable being loaded. It is set to -1 when loading ends.
	 */
	static int stageIndex;
	/**
	 * 0 loads without a screen, 1 shows the progress bar, 2 shows only the logo.
	 */
	static int loadMode;
	/**
	 * Read position in the stage row, advanced by 4 for each group.
	 */
	static int stagePos;
	/**
	 * Items loaded so far, for the progress bar.
	 */
	static int loadDone;
	/**
	 * Sum of the items in packs already finished.
	 */
	static int loadSum;
	static int loadTotal;
	static int loadPacks;
	/**
	 * Counts passes that found no group left. With a loading screen, the time limits are checked
	 * only from the third such pass.
	 */
	static int loadRetries;
	/**
	 * Minimum loading time after which a key press ends loading.
	 */
	static long timeLimit;
	/**
	 * Loading time after which loading ends without a key.
	 */
	static long endTime;
	static long startTime;
	/**
	 * Start of an exit confirmation. The pause is added to startTime so it does not count as
	 * loading time.
	 */
	static long pauseStart;

	private Image titleImage;
	private boolean finished = false;
	private int tickCount = 0;
	/**
	 * Language and variant of the loaded title image. A difference restarts the image's slide-in.
	 */
	int loadedTitleVariant;
	int[] scratch = null;
	boolean showingWait = false;
	/**
	 * Vertical position of the title image, negative while it slides in.
	 */
	private int titleY;
	private int loadedLanguage;
	private long lastTick = 0L;
	int lastFrameMark = -999;

	static int releaseCount = 0, touchX = 0, touchY = 0, dragDelta = 0,
			   lastKey = 0, repeatDelay = 0, holdTimer = 0, pressCount = 0, scrollLimit = 0;

	public static int  gridCols = 24,
					   gridRows = 26,
					   gridSpacing = 15;

	private static Hashtable imageCache = new Hashtable();
	private static Hashtable fontCache = new Hashtable();
	static int cacheCount = 0;
	public static int [][] grid = null;

	/**
	 * Starts in the intro with every return and pending state cleared. prevMode -1 makes the first
	 * update() run the intro set-up.
	 */
	public GameMain()
	{
		mode = MODE_INTRO;
		prevMode = -1;
		nextMode = -1;
		lastNextMode = -1;
		subState = 0;
		returnState = -1;
		pendingState = -1;
	}

	/**
	 * Builds the renderer, animators, state slots, timers, script reader and clock, then opens the
	 * record store. The store must come after gameState and timers exist, because initRecords
	 * sizes the records from their serialized form and reads them back. After that it chooses the
	 * language, sound and logos and requests the intro.
	 */
	public void initialize()
	{
		loadedLanguage = -1;
		loadedTitleVariant = -1;

		// Create the screen model
		screen = new TextRenderer(GameHost.screenWidth, GameHost.screenHeight, 384, 256);
		if(screen == null)
		{
			GameHost.reportError(null);
			return;
		}
		screen.attachHost(canvas);

		screen.setFontSize(0);
		screen.reset();
		screen.setSoftKeys(0, 0);
		screen.clearInput();
		screen.setViewport(ScreenRects.viewX, ScreenRects.viewY, ScreenRects.viewWidth, ScreenRects.viewHeight);
		screen.init(ScreenRects.soundFiles, ScreenRects.soundGroups, ScreenRects.soundPriorities, ScreenRects.soundLoops);

		for(int i = 0; i < 4; i++)
		{
			actors[i] = new SpriteAnimator();
			if(actors[i] == null) { GameHost.reportError(null); return; }
		}

		gameState = new GameState();
		if(gameState == null) { GameHost.reportError(null); return; }
		// Each of the 49 slots takes three values from stateDefaults at offsets i*3 to i*3+2; slot
		// 5, for example, uses indices 15 to 17.
		gameState.setSize(49);
		for(int i = 0; i < 49; i++)
		{
			gameState.setEntry(i, FrameTable.stateDefaults[i*3+0], FrameTable.stateDefaults[i*3+1], FrameTable.stateDefaults[i*3+2]);
		}

		timers = new SlotStore();
		if(timers == null) { GameHost.reportError(null); return; }
		timers.setSize(33);

		script = new ScriptReader();
		if(script == null) { GameHost.reportError(null); return; }

		clock = new GameClock();
		if(clock == null) { GameHost.reportError(null); return; }
		GameClock.init();

		// Create record store
		recordStore = new RecordStoreBuffer();
		if(recordStore == null) { GameHost.reportError(null); return; }
		initRecords();

		try
		{
			// A missing property makes toLowerCase throw, so the catch supplies the default
			// language list.
			LocalText.availableLanguages = getAppProperty("NAMCO-AVAILABLE-LANGUAGES").toLowerCase();
		} catch(Exception ex) { LocalText.availableLanguages = "de_en_es_fr_it"; }

		// First-run detection.
		if(gameState.get(5) == 0)
		{
			// Game runs for the first time. So select language from the "NAMCO-DEFAULT-LANGUAGE" property.
			multiLanguage = false;
			// Slot 5 stays 0 until a language has been confirmed, so this branch uses the
			// default-language app property. The first language whose two-letter prefix matches
			// wins; with no match, languageIndex is left unchanged.
			String currLanguage = "en";
			try {  currLanguage = getAppProperty("NAMCO-DEFAULT-LANGUAGE").toLowerCase();  } catch (Exception ex) { }
			for(int i = 0; i < LocalText.languages.length; i++)
			{
				if( LocalText.languages[i].substring(0, 2).equals(currLanguage) )
				{
					languageIndex = i;  break;
				}
			}
		}
		else
		{
			// Existing entry found. So select stored language.
			multiLanguage = true;
			// Slot 6 holds the index stored by updateLanguageSelect.
			languageIndex = gameState.get(6);
		}

		loadLanguage();
		// Sound starts off and is enabled only when slot 2 is set.
		screen.setSoundEnabled(false);
		if(gameState.get(2) != 0) screen.setSoundEnabled(true);
		// Logos must be loaded before any painting, because getFooterHeight and the soft key
		// labels measure logoImages[1].
		loadLogos();
		nextMode = MODE_INTRO;
		prevMode = -1;
		frameCount = 0;
	}

	/**
	 * A script that is still running is rolled back to the snapshot taken when it started, so the
	 * saved records never hold a half-run script. The flag -1 saves both records.
	 */
	public void onHide()
	{
		screen.stopChannel(0);
		screen.stopSound();
		if(script.isFinished() == false)
		{
			gameState.rollback();
			timers.rollback();
		}
		writeRecords(-1);
	}

	public void onResume()
	{
	  screen.stopChannel(0);
	  screen.clearInput();
	}

	/**
	 * Stops channel 0, pauses sound and sets interruption state 2. update() moves from there to
	 * the quit dialog once isRunning() is true.
	 */
	public void resetToTitle()
	{
	  screen.stopChannel(0);  screen.pauseSound();
	  setState(2);
	}

	// Main loop step
	public void update()
	{
		// Game time is system time plus the offset in slot 8, in seconds. Resetting the save sets
		// this offset to 0.
		GameClock.setTime(System.currentTimeMillis() + gameState.get(8) * 1000L);

		TextRenderer.pollInput();
		screen.updateFrame();

		// State 1 leads to state 2. State 2 waits for isRunning() and then opens the quit dialog
		// as state 3.
		if( getState() == 1 )
		{
			resetToTitle();
		}

		if( getState() == 2 )
		{
			if(!isRunning()) return;
			setState(3);

			setRunning(false);
		}

		if( getState() == 3 )
		{
			// Until a choice is confirmed, only sound and the frame end are serviced, so no mode
			// updates or paints take place.
			if(!updateQuitDialog())
			{
				screen.playQueuedSound();
				canvas.endFrame();
				return;
			}
			// Leaving the dialog on the map undoes the interrupted script and clears prevMode, so
			// initMap runs again and starts from a clean snapshot.
			if(mode == MODE_MAP)
			{
				undoScript();
				prevMode = -1;
			}
			screen.clearInput();
			screen.resumeSound();
			setState(0);
		}

		// Every new nextMode goes through MODE_LOADING first. The stage to load was chosen by the
		// startLoading call made together with the nextMode change.
		if(nextMode != lastNextMode)
		{
			lastNextMode = nextMode;
			mode = MODE_LOADING;
		}

		// Runs the init of each newly entered mode once. When MODE_LOADING has nothing to load it
		// sets mode to nextMode, so the loop repeats and the target mode is set up in the same
		// frame.
		while((mode != prevMode))
		{
			prevMode = mode;
			switch(mode)
			{
				case MODE_INTRO:
					if(multiLanguage)
					{
						subState = 3;
						screen.setSoftKeys(6, 7);
					}
					else	subState = 1;
					break;

				case MODE_LOADING:
					if(beginLoad() == false) mode = nextMode;
					break;

				case MODE_TITLE:
					initTitle();
					break;

				case MODE_MAP:
					initMap();
					break;

				case MODE_OPTIONS:
					initOptions();
					break;
			}
		}

		switch(mode)
		{
			case MODE_INTRO:
				// Called on every intro frame, so the logo stage is set again until the intro
				// finishes and nextMode changes. The stage shows only the logo, for at least 2000
				// and at most 3000 ms.
				startLoading(0, 2, 2000L, 3000L);
				// Any sub state other than the language screen (1) and the sound screen (3) falls
				// back to the language screen.
				if(!(subState == 1 || subState == 3)) subState = 1;
				updateIntro();
				if(finished == true) nextMode = MODE_TITLE;
				break;

			case MODE_LOADING:
				// Loading returns true once all packs are in and the time limits are met. The next
				// frame's while loop then runs the target mode's init.
				if( updateLoading() == true ) mode = nextMode;
				break;

			case MODE_TITLE:
				updateTitle();
				break;

			case MODE_MAP:
				updateMap();
				break;

			case MODE_OPTIONS:
				updateOptions();
				break;
		}

		screen.playQueuedSound();
		screen.advanceFrame();

		// If rendering resolution changed: Initiate complete screen refresh.
		if(screen.isUpdated())
			redrawFlags |= 0xFFFFFFFF;

		// Finish frame
		frameCount++;
		canvas.endFrame();
	}

	public void render(Graphics g)
	{
		screen.applyFont(g);

		// While the wait box is requested, during the synchronous repaints from the options and
		// from wrapPage, nothing else is painted.
		if(showingWait == true)
		{
			drawMenuBox(g, text.waitText, -1);
			return;
		}

		if(getState() == 3) paintQuitDialog(g);

        // Interruption states other than 0 paint at most the quit dialog.
        if( getState() != 0) 	return;

        // Don't paint if mode changes
        if(mode != prevMode)  return;

		switch(mode)
		{
			case MODE_INTRO:
				paintIntro(g);
	      		break;

			case MODE_LOADING:
				paintLoading(g);
				break;

			case MODE_TITLE:
				paintTitle(g);
				break;

			case MODE_MAP:
				paintMap(g);
				break;

			case MODE_OPTIONS:
				paintOptions(g);
				break;
		}

		paintHud(g);
		screen.drawButtons(g, null);
		// redrawFlags is cleared only after a painted frame, so the requests made by update()
		// reach exactly one paint.
		redrawFlags = 0;
	}

	/**
	 * Labels are looked up in text.gameButtons by soft key number. 0 means no label, and nothing
	 * is drawn before a language table exists.
	 */
	public void paintHud(Graphics g)
	{
		// Soft key labels
		if(text != null)
		{
			int textNumber = screen.leftSoftKey();
			if(textNumber != 0)
				drawSoftKeyLabel(g, text.gameButtons[ textNumber ], 0);
			textNumber = screen.rightSoftKey();
			if(textNumber != 0)
				drawSoftKeyLabel(g, text.gameButtons[ textNumber ], 1);
		}
	}

	/**
	 * Builds the box from layers of GameListener.dialogColors, each layer inset by one more pixel,
	 * with shadow strips inside. horzPlacement 0 puts the box at the bottom left and any other
	 * value at the bottom right. The width is the text width plus two widths of logoImages[1].
	 */
	public void drawSoftKeyLabel(Graphics g, String str, int horzPlacement)
	{
		int dlgWidth = TextRenderer.font.stringWidth(str) + logoImages[1].getWidth() * 2;
		int dlgHeight = getFooterHeight();
		int dlgX = 1,   dlgY = TextRenderer.height - dlgHeight;
		if(horzPlacement != 0)	dlgX = TextRenderer.width - 1 - dlgWidth;

		for(int colorIdx = 0;  colorIdx < GameListener.dialogColors.length;  ++colorIdx)
		{
			// Shadow
			for(int i = 0;  i < colorIdx;  ++i)
			{
				screen.setColor(g, GameListener.dialogColors[i]);
				screen.fillRect(g, dlgX + (GameListener.dialogColors.length - colorIdx) + i, dlgY + colorIdx,
						   dlgWidth - (GameListener.dialogColors.length - colorIdx + i) * 2, 1, 17, 1);
			}

			// Dialog box
			screen.setColor(g, GameListener.dialogColors[colorIdx]);
			screen.fillRect(g, dlgX + (0 + colorIdx), dlgY + (1 + colorIdx) + (colorIdx == 0 ? 2 : 0),
				   dlgWidth - (0 + colorIdx) * 2, dlgHeight - (2 + colorIdx) * 1 - (colorIdx == 0 ? 2 : 0), 17, 1);
		}
		// Small corner marks
		screen.setColor(g, GameListener.dialogColors[1]);
		screen.fillRect(g, dlgX + dlgWidth - 3, dlgY + 4, 2, 2, 33, 1);
		screen.fillRect(g, dlgX + 3, dlgY + 4, 2, 2, 17, 1);
		// Text
		screen.setColor(g, 0x202020);
		// The text is centred on the box at the bottom edge of the screen.
		drawText(g, str, dlgX + dlgWidth/2, TextRenderer.height - 1, 66, 1);
	}

	/**
	 * @return Height of the footer containing the soft key labels.
	 */
	public int getFooterHeight()
	{
		// Requires loadLogos to have run.
		return logoImages[1].getHeight() + TextRenderer.fontHeight;
	}

	/**
	 * The clock starts one panel width to the right and moves left by an eighth of that width per
	 * frame. With panelWidth 96 the step is 12, and the clock reaches panelX after 8 frames.
	 */
	public void startSlide()
	{
		slideStep = panelWidth/8;
		slideX = panelX + panelWidth;
		slideState = 0;
	}

	// Slide state: 0 = sliding in, 1 = waiting for input, 2 = sliding out, 3 = done
	public int updateSlide()
	{
		// Each step moves all four actors by the same delta as slideX, so they travel with the
		// panel.
		if(slideState == 0)
		{
			final int oldX = slideX;
			slideX -= slideStep;
			if(slideX <= panelX)
			{
				// Once the clock is in place, soft key 3 is shown. Confirm or key event 3 then
				// starts the slide out.
				screen.setSoftKeys(3, 0);
				slideX = panelX;
				slideState = 1;
			}
			for(int i = 0; i < actors.length; i++)
				actors[i].setPosition(actors[i].getX() + (slideX - oldX), actors[i].getY());
		}
		else if(slideState == 1)
		{
			if(isConfirmPressed() == false && TextRenderer.keyEvent != 3)
				return slideState;

			screen.clearInput();
			screen.setSoftKeys(0, 0);
			screen.playSound(4102);
			slideState = 2;
		}
		else if(slideState == 2)
		{
			final int oldX = slideX;
			slideX += slideStep;
			// Clamped so that slideX ends exactly one panel width to the right, where the slide
			// began.
			if(slideX >= panelX + panelWidth)
			{
				slideX = panelX + panelWidth;
				slideState = 3;
			}
			for(int i = 0; i < actors.length; i++)
				actors[i].setPosition(actors[i].getX() + (slideX - oldX), actors[i].getY());
		}
		return slideState;
	}

	/**
	 * Draws the time right-aligned from slideX + panelWidth: seconds with sprite 41 digits,
	 * minutes with sprite 40, the separator sprite 42, then the hour modulo 12. Seconds and
	 * minutes always show two digits; the hour drops a leading zero.
	 */
	public void paintClock(Graphics g)
	{
		int hour = GameClock.hour(), min = GameClock.minute(), sec = GameClock.second();

		// Write time
		final int digWidth = sprites[41].getWidth() / 5, smallDigWidth = sprites[40].getWidth() / 5;
		int posX = slideX + panelWidth, posY = panelY + panelHeight / 2;
		drawNumber(g, 41, sec, 2, posX, posY, 0, 34, true); posX -= digWidth * 2;
		drawNumber(g, 40, min, 2, posX, posY, 0, 34, true); posX -= smallDigWidth * 2;
		screen.drawImage(g, sprites[42], posX, posY, 34, 1); posX -= sprites[42].getWidth();
		drawNumber(g, 40, hour % 12, 2, posX, posY, 0, 34, false);

		// AM/PM indicator
		final int indWidth = sprites[32].getWidth() / 2, indHeight = sprites[32].getHeight();
		// Sprite 32 holds two halves. hour / 12 picks the left half before noon and the right half
		// after; hour 15, for example, gives 1.
		screen.drawRegion(g, sprites[32], indWidth * (hour / 12), 0, indWidth, indHeight, slideX, panelY + panelHeight, 18, 1);

		// Seconds dots
		final int dotWidth = sprites[39].getWidth() / 2, dotHeight = sprites[39].getHeight();
		for(int i = 0; i < 5; i++)
		{
			int frameX = dotWidth;
			// One of the five dots is lit, at i = 4 - sec % 5. At second 37, 37 % 5 = 2 lights dot
			// 2. Dot 0 is the rightmost.
			if(4 - sec % 5 != i)	frameX = 0;
			screen.drawRegion(g, sprites[39], frameX, 0, dotWidth, dotHeight, slideX + panelWidth - i * dotWidth, panelY + panelHeight, 34, 1);
		}
	}

	/**
	 * Restores state and timers to the last snapshot, then unwinds nested script calls until
	 * returnFromScript reports that the outermost script is finished.
	 */
	public void undoScript()
	{
		if(script.isFinished() == false)
		{
			gameState.rollback();
			timers.rollback();
			while(script.returnFromScript() == false);
		}
	}

	// Get the time until the next event
	public long nextEventTime(long curClock, long findPeriod)
	{
		// Starts at findPeriod and lowers it to the time left on the nearest active, unpaused slot
		// from 2 to 32; an overdue slot gives a negative value. processEvents passes the current
		// clock as findPeriod, so with no active timer the step is large enough to end its loop.
		long result = findPeriod;
		for(int i = 0; i < 31; i++)
		{
			int event = 2 + i;
			if(timers.isActive(event) && timers.isPaused(event) == false)
			{
				long eventTime = timers.dueTime(event) - curClock;
				if(eventTime < result)
					result = eventTime;
			}
		}
		return result;
	}

	// Catch up with all events due since the last stored clock
	public void processEvents()
	{
		// Replays the timer events between the stored clock and now. Each due script runs
		// immediately, without animations or waits, with the game clock set to the event's time.
		long curClock = GameClock.now();
		long storedTime = storedClock();

		// Clock went back: shift all timers.
		if(storedTime > curClock)
	  	{
			// shift is negative: stored 5000 and now 3000 give -2000. This moves every timer and
			// the stored clock back so they keep their distance to now; script 29 then runs to
			// completion.
			long shift = curClock - storedTime;
			shiftTimers(shift);
			storedTime += shift;

			GameClock.setTime(storedTime);

			scheduleEvent(29, true);
			do runScript(true);
			while(script.isFinished() == false);
		}

		// The loop stops early when slot 35 turns positive. Each pass jumps to the next due time
		// found by nextEventTime, so an idle stretch is skipped in a single step.
		for(; storedTime < curClock && gameState.get(35) <= 0; storedTime += nextEventTime(storedTime, curClock))
		{
			GameClock.setTime(storedTime);

			int event = findNextEvent(storedTime);
			if(event >= 0)
			{
				// Timer slot n starts script 30 + (n - 2), so slot 2 runs script 30 and slot 32
				// runs script 60.
				scheduleEvent(30 + (event - 2), true);
				do runScript(true);
				while(script.isFinished() == false);
			}
		}
	 	// The real time is restored, stored in slots 9 and 10, and saved with both records.
	 	GameClock.setTime(curClock);

		storeClock(curClock);
		writeRecords(-1);
	}

	// Find the due event that is longest overdue
	public int findNextEvent(long curClock)
	{
		// Scans slots 32 down to 2 for active, unpaused, due timers and keeps the one with the
		// greatest lateness. Because of the >= test, the lower slot, scanned later, wins a tie.
		// Returns -1 when no slot is due.
		long prevTime = 0L;
		int found = -1;
		int i = 30;
		do
		{
			int event = i + 2;
			if(timers.isActive(event) && timers.isPaused(event) == false && timers.isDue(event, curClock))
			{
				long lateness = curClock - timers.dueTime(event);
				if(lateness >= prevTime)
				{
					prevTime = lateness;
					found = event;
				}
			}
		} while(--i >= 0);
		return found;
	}

	/**
	 * A non-immediate start snapshots state and timers, which undoScript and onHide roll back to,
	 * and loads the script's extra sprites. Catch-up starts skip both. Either way, the repeat
	 * counter and the waiting flags are cleared.
	 */
	public void scheduleEvent(int event, boolean bImmediately)
	{
		repeatCount = 0;  actionFlags = 0;

		if(bImmediately == false)
		{
			// Save game state
			gameState.snapshot();
			timers.snapshot();

			loadEventSprites(event);
		}

		script.start(event);
	}

	/** Executes script commands until one has to wait for the next frame. */
	public void runScript(boolean bImmediately)
	{
		// Each pass reads arg(0) once, so only the handler for that code runs. A handler that
		// moves on leaves bNextStep true, and the next command runs in the same frame; a waiting
		// handler sets it false, which ends the frame. actionFlags marks commands that wait across
		// frames: 1 yes/no, 2 option panel, 4 score count, 8 direction choice, 0x10 wait.
		if(script.isFinished() == true)  return;
		boolean bNextStep = true;

		while(bNextStep == true)
		{
			short cmd = script.arg(0);

			// 1002: set animation
			if(cmd == 1002)
			{
				// During catch-up (bImmediately) the animation is not changed, but the command
				// still advances.
				if(bImmediately == false)
				{
					short actor = script.arg(1);
					int animation = script.arg(2);
					// Animation 0 is replaced by the value of slot 11. Slot 11 also selects the
					// 25-image block starting at 78 + slot11 * 25, which loadCharacterSprites
					// fills.
					if(animation == 0) animation += gameState.get(11);
					actors[actor].setAnimation(animation);
					loadCharacterSprites(animation);
					if(gameState.get(11) >= 0)
						actors[actor].setImageBase(0, 78 + gameState.get(11)*25);
					if(gameState.get(41) >= 0)
						actors[actor].setImageBase(1, 19 + gameState.get(41)*4);
					// For animations 15 and 17, image bases 2 to 9 show sprite 27 for the first
					// slot-20 entries and sprite 10 for the rest. With slot 20 at 3, bases 2 to 4
					// get 27 and bases 5 to 9 get 10.
					if(animation == 15 || animation == 17)
					{
						for(int j = 0; j < 8; j++)
						{
							int spriteNo = 27;
							if(gameState.get(20) <= j)		spriteNo = 10;
							actors[actor].setImageBase(2 + j, spriteNo);
						}
					}
				}
				script.next();
			}

			// 1104: wait for the animation
			if(cmd == 1104)
			{
				short actor = script.arg(1);
				short untilFrame = script.arg(2);
				short jump = script.arg(3);
				short skippable = script.arg(4);

				// Catch-up does not wait. Otherwise the script waits while the actor is still
				// playing and untilFrame is negative or beyond its lastFrame. Key event 3 skips
				// when arg 4 allows it, jumping to arg 3 halved, or to the next command when arg 3
				// is negative.
				if(bImmediately)
					script.next();
				else if(actors[actor].isDone() == false && (untilFrame < 0 || untilFrame > actors[actor].lastFrame()))
				{
					if(TextRenderer.keyEvent == 3 && skippable != 0)
					{
						// Skip
						screen.playSound(4102);
						screen.clearInput();
						if(jump >= 0)
							script.jump(jump/2);
						else	script.next();
					}
					else
						bNextStep = false;
				}
				else
					script.next();
			}

			// 1203: set position
			if(cmd == 1203)
			{
				short actor = script.arg(1);
				// Script coordinates pass through screen.scale before use.
				int x = screen.scale(script.arg(2));
				int y = screen.scale(script.arg(3));
				actors[actor].setPosition(x, y);
				script.next();
			}

			// 1303: add position
			if( cmd == 1303 )
			{
				short actor = script.arg(1);
				int x = actors[actor].getX() + screen.scale(script.arg(2));
				int y = actors[actor].getY() + screen.scale(script.arg(3));
				actors[actor].setPosition(x, y);
				script.next();
			}

			// 1401: freeze the sprite
			if(cmd == 1401)
			{
				short actor = script.arg(1);
				actors[actor].freeze();
				script.next();
			}

			// 2002: set timer
			if(cmd == 2002)
			{
				// arg 2 is a time in seconds. A negative value lets setTimer pick an
				// event-specific duration.
				setTimer(script.arg(1), script.arg(2));
				script.next();
			}

			// 2104: set timer from hours, minutes and seconds
			if(cmd == 2104)
			{
				short event = script.arg(1);
				short hours = script.arg(2);
				short minutes = script.arg(3);
				short seconds = script.arg(4);
				// The time until the given hour, minute and second, divided by 1000 into seconds.
				setTimer(event, GameClock.millisUntil(hours, minutes, seconds) / 1000L);
				script.next();
			}

			// 2202: set timer from a state value
			if(cmd == 2202)
			{
				setTimer(script.arg(1), gameState.get(script.arg(2)));
				script.next();
			}

			// 2401: pause timer
			if(cmd == 2401)
			{
				short event = script.arg(1);
				// Pausing records now as the pause time. setTimer clears it again by setting 0.
				timers.setPauseTime(event, GameClock.now());
				script.next();
			}

			// 2301: resume timer
			if(cmd == 2301)
			{
				short event = script.arg(1);
				timers.resume(event, GameClock.now());
				script.next();
			}

			// 2501: stop timer
			if(cmd == 2501)
			{
				short event = script.arg(1);
				// A negative slot stops all event timers 2 to 32 at once.
				if(event < 0)
				{
					for(int i = 0; i < 31; i++)	timers.stop(2 + i);
				}
				else	timers.stop(event);
				script.next();
			}

			// 2601: store the current hour
			if(cmd == 2601)
			{
				short index = script.arg(1);
				gameState.set(index, GameClock.hour());
				script.next();
			}

			// 3002: set value
			if(cmd == 3002)
			{
				short index = script.arg(1);
				short value = script.arg(2);
				gameState.set(index, value);
				script.next();
			}

			// 3102: copy value
			if(cmd == 3102)
			{
				short index = script.arg(1);
				int value = gameState.get(script.arg(2));
				gameState.set(index, value);
				script.next();
			}

			// 3202: add value
			if(cmd == 3202)
			{
				short index = script.arg(1);
				short value = script.arg(2);
				gameState.add(index, value);
				script.next();
			}

			// 3302: add other value
			if(cmd == 3302)
			{
				short index = script.arg(1);
				int value = gameState.get(script.arg(2));
				gameState.add(index, value);
				script.next();
			}

			// 3402: set random value
			if(cmd == 3402)
			{
				short index = script.arg(1);
				short range = script.arg(2);

				// Avoid 0: use 1
				if(range <= 0) range = 1;
				int value = TextRenderer.randomBelow(range);
				gameState.set(index, value);
				script.next();
			}

			// 3501: reset values
			if(cmd == 3501)
			{
				short index = script.arg(1);
				// A negative index resets slots 11 to 48 and leaves the settings and clock slots 0
				// to 10 untouched.
				if(index < 0)
				{
					for(int i = 0; i < 38; i++) gameState.reset(11 + i);
				}
				else	gameState.reset(index);
				script.next();
			}

			// 4004: jump on comparison with a constant
			if(cmd == 4004)
			{
				// Jumps when slot arg 1, compared by condition arg 2 with the constant arg 3,
				// holds. As in every jump command, the offset is halved before script.jump.
				int value = gameState.get(script.arg(1));
				short operand = script.arg(3);
				if(compare(value, script.arg(2), operand))
					script.jump(script.arg(4)/2);
				else script.next();
			}

			// 4104: jump on comparison of two values
			if(cmd == 4104)
			{
				int value = gameState.get(script.arg(1));
				int operand = gameState.get(script.arg(3));
				if(compare(value, script.arg(2), operand))
					script.jump(script.arg(4)/2);
				else script.next();
			}

			// 4204: jump depending on a running timer
			if(cmd == 4204)
			{
				// An active timer counts as 1 and an inactive one as 0; the result is then
				// compared like a constant.
				int running = 0;
				if(timers.isActive(script.arg(1)))
				{
					running = 1;
				}
				short operand = script.arg(3);
				if(compare(running, script.arg(2), operand))
					script.jump(script.arg(4)/2);
				else script.next();
			}

			// 4302: yes/no choice
			if(cmd == 4302)
			{
				bNextStep = false;
				// The first pass stores the image (slot 40) and the default choice (slot 39),
				// restarts the slot-0 timeout, and sets flag 1 so paintOverlays shows the box.
				if((actionFlags & 1) == 0)
				{
					screen.clearInput();
					short image = script.arg(1);
					short choice = script.arg(2);
					gameState.set(40, image);
					gameState.set(39, choice);
					timers.start(0, GameClock.now(), 20);
					actionFlags |= 1;
				}
				if(TextRenderer.keyEvent == 17 || TextRenderer.keyEvent == 19 || TextRenderer.keyEvent == 1)
				{
					screen.playSound(4102);
					screen.clearInput();
					// Swap the choice
					int choice = gameState.get(39) ^ 1;
					gameState.set(39, choice);
				}

				if(isConfirmPressed())
				{
					screen.playSound(4102);
					bNextStep = true;
				}

				// Back or the slot-0 timeout ends the command with slot 39 set to -1, meaning no
				// choice was made.
				if(isBackPressed() || timers.isDue(0, GameClock.now()))
				{
					if(isBackPressed())
						screen.playSound(4102);
					gameState.set(39, -1);
					bNextStep = true;
				}

				if(bNextStep == true)
				{
					screen.clearInput();
					script.next();
					actionFlags &= ~1;
				}
			}

			// 4400: two-way choice by direction
			if(cmd == 4400)
			{
				bNextStep = false;
				if((actionFlags & 8) == 0)
				{
					timers.start(0, GameClock.now(), 20);
					actionFlags |= 8;
				}

				// Key events 1 or 16 pick 0, and 2 or 18 pick 1. Slot 39 receives the choice.
				if(TextRenderer.keyEvent == 1 || TextRenderer.keyEvent == 16)
				{
					screen.playSound(4102);
					gameState.set(39, 0);
					bNextStep = true;
				}
				if(TextRenderer.keyEvent == 2 || TextRenderer.keyEvent == 18)
				{
					screen.playSound(4102);
					gameState.set(39, 1);
					bNextStep = true;
				}

				if(isBackPressed() || timers.isDue(0, GameClock.now()))
				{
					if(isBackPressed())
						screen.playSound(4102);
					gameState.set(39, -1);
					bNextStep = true;
				}

				if(bNextStep == true)
				{
					screen.clearInput();
					script.next();
					actionFlags &= ~8;
				}
			}

			// 4500: timing decision between two actors
			if(cmd == 4500)
			{
				// Scores only while actor 1 is in frames 6 to 9. With slot 39 nonzero, actor 2
				// must be in frames 6 to 10; with slot 39 zero, in frames 0 to 2 or 14 to 15. A
				// hit adds 1 to slot 42 and advances. If actor 1 finishes without a hit, the
				// script also advances. This command always ends the frame.
				int otherFrame = actors[2].currentFrame();
				int frame = actors[1].currentFrame();
				if(frame >= 6 && frame <= 9)
				{
					if(otherFrame >= 6 && otherFrame <= 10 && gameState.get(39) != 0)
					{
						screen.playSound(4102);
						gameState.add(42, 1);
						script.next();
					}
					if((otherFrame >= 0 && otherFrame <= 2 || otherFrame >= 14 && otherFrame <= 15) && gameState.get(39) == 0)
					{
						screen.playSound(4102);
						gameState.add(42, 1);
						script.next();
					}
				}
				else if(actors[1].isDone())
				{
					script.next();
				}
				bNextStep = false;
			}

			// 4601: random jump
			if(cmd == 4601)
			{
				// The chance grows with slots 16 and 21. With 6 and 9 it is 10 + 15 / 3 = 15,
				// which is compared with randomBelow(100).
				int chance = 10 + (gameState.get(16) + gameState.get(21)) / 3;
				if(chance > TextRenderer.randomBelow(100))
				{
					script.jump(script.arg(1) / 2);
				}
				else script.next();
			}

			// 5000: apply difficulty
			if(cmd == 5000)
			{
				applyDifficulty();
				script.next();
			}

			// 5102: score count
			if(cmd == 5102)
			{
				bNextStep = false;
				if((actionFlags & 4) == 0)
				{
					// Counts down arg 1 frames from the first pass. arg 2 of 0 selects sound 4108,
					// any other value 4107. While flag 4 is set, paintDigits shows the scores.
					repeatCount = script.arg(1);
					int sound = 4107;
					if(script.arg(2) == 0) sound = 4108;
					screen.playSound(sound);
					actionFlags |= 4;
				}

				repeatCount--;

				if(repeatCount < 0)
				{
				  	actionFlags &= ~4;
					repeatCount = 0;
					script.next();
					bNextStep = true;
				}
			}
			// 5200: option panel
			else if(cmd == 5200)
			{
				bNextStep = false;
				if((actionFlags & 2) == 0)
				{
					// Flag 2 keeps the option panel on screen. handleOptions decides when it
					// closes.
					timers.start(0, GameClock.now(), 20);
					actionFlags |= 2;
				}

				if(handleOptions())	{ actionFlags &= ~2; script.next(); }
			}

			// 8002: set soft keys
			if(cmd == 8002)
			{
				short leftKey = script.arg(1);
				short rightKey = script.arg(2);
				screen.setSoftKeys(leftKey, rightKey);
				script.next();
			}

			// 8101: no operation
			if(cmd == 8101)
			{
				script.next();
			}

			// 8202: play or stop music
			if(cmd == 8202)
			{
				if(bImmediately == false)
				{
					short music = script.arg(1);
					short wait = script.arg(2);

					// A negative music index stops sound; otherwise the index is looked up in
					// ScreenRects.musicIds. A nonzero arg 2 ends the frame after this command.
					if(music < 0)	screen.stopSound();
					else		screen.playSound(ScreenRects.musicIds[music]);

					if(wait != 0)	bNextStep = false;
				}
				script.next();
			}

			// 9601: call another script
			if(cmd == 9601)
			{
				short nextScript = script.arg(1);
				// The caller's position is advanced before the new script starts, so a return
				// resumes after the call.
				script.next();
				script.start(nextScript);

				loadEventSprites(nextScript);
			}

			// 9702: wait
			if(cmd == 9702)
			{
				if(bImmediately == true)    	script.next();
				else
				{
					bNextStep = false;
					if((actionFlags & 0x10) == 0)
					{
						// Counts down arg 1 frames. Key event 3 ends the wait early when arg 2 is
						// nonzero.
						repeatCount = script.arg(1);
						actionFlags |= 0x10;
					}
					short skippable = script.arg(2);
					repeatCount--;
					// Finished when the time is over or skipped
					if(repeatCount < 0 || (TextRenderer.keyEvent == 3 && skippable != 0))
					{
						actionFlags &= ~0x10;
						repeatCount = 0;
						script.next();
						bNextStep = true;
					}
				}
			}

			// 9801: jump
			if(cmd == 9801)
			{
				short offset = script.arg(1);
				script.jump(offset / 2);
			}

			// 9900: end of script
			if(cmd == 9900)
			{
				bNextStep = false;
				// returnFromScript returns false when control went back to a calling script; that
				// script's sprites are reloaded and execution continues. true ends the run.
				if(script.returnFromScript() == false)
				{
					loadEventSprites(script.currentScript());
					bNextStep = true;
				}
			}
		}
	}

	/**
	 * Draws the boxes of the waiting script commands according to actionFlags bits 1, 2 and 4.
	 */
	public void paintOverlays(Graphics g)
	{
		if( (actionFlags & 1) != 0) paintYesNo(g, gameState.get(40));
		if( (actionFlags & 2) != 0)
		{
			paintOptionPanel(g);
		}
		if((actionFlags & 4) != 0) paintDigits(g);
	}

	/**
	 * The image id comes from slot 40. The pointer sprite 34 moves down by half a panel height for
	 * choice 1.
	 */
	public void paintYesNo(Graphics g, int id)
	{
		int posX = panelX + sprites[34].getWidth();

		screen.drawImage(g, sprites[id], posX, panelY, 17, 1);
		screen.drawImage(g, sprites[34], panelX, panelY + panelHeight / 2 * gameState.get(39), 17, 1);
	}

	/**
	 * Shows slot 42 and the remainder slot 43 minus slot 42 as single-digit glyphs. Glyph d sits
	 * at column d % 5, row d / 5 of sprite 40, so 7 is column 2, row 1.
	 */
	public void paintDigits(Graphics g)
	{
		int curScore = gameState.get(42);
		int diffScore = gameState.get(43) - curScore;

		final int mouthWidth = sprites[38].getWidth() / 2, mouthHeight = sprites[38].getHeight();
		screen.drawRegion(g, sprites[38], 0, 0, mouthWidth, mouthHeight, panelX + screen.scale(2), panelY + screen.scale(-2), 17, 1);
		screen.drawImage(g, sprites[36], panelX + panelWidth + screen.scale(-2), panelY, 33, 1);

		final int digWidth = sprites[40].getWidth() / 5, digHeight = sprites[40].getHeight() / 2;
		screen.drawRegion(g, sprites[40], digWidth * (curScore % 5), digHeight * (curScore / 5),
						digWidth, digHeight,  panelX + screen.scale(6), panelY + panelHeight, 18, 1);
		screen.drawImage(g, sprites[35], panelX + panelWidth / 2, panelY + panelHeight, 66, 1);
		screen.drawRegion(g, sprites[40], digWidth * (diffScore % 5), digHeight * (diffScore / 5),
						digWidth, digHeight,  panelX + screen.scale(48), panelY + panelHeight, 18, 1);
	}

	/**
	 * Copies one ten-entry row of difficultyTable, chosen by slot 11, into slots 26 to 33, 15 and
	 * 17; slot 11 = 2 reads entries 20 to 29. It then limits slot 14 to at most slot 15 and raises
	 * slot 16 to at least slot 17.
	 */
	public void applyDifficulty()
	{
		int offset = gameState.get(11) * 10;
		gameState.set(26, FrameTable.difficultyTable[offset+0]);
		gameState.set(27, FrameTable.difficultyTable[offset+1]);
		gameState.set(28, FrameTable.difficultyTable[offset+2]);
		gameState.set(29, FrameTable.difficultyTable[offset+3]);
		gameState.set(31, FrameTable.difficultyTable[offset+5]);
		gameState.set(32, FrameTable.difficultyTable[offset+7]);
		gameState.set(30, FrameTable.difficultyTable[offset+8]);
		gameState.set(33, FrameTable.difficultyTable[offset+9]);

		gameState.set(15, FrameTable.difficultyTable[offset+4]);
		gameState.set(17, FrameTable.difficultyTable[offset+6]);
		if(gameState.get(14) >= gameState.get(15))
			gameState.set(14, gameState.get(15));
		if(gameState.get(16) < gameState.get(17))
			gameState.set(16, gameState.get(17));
	}

	/** Starts an event timer. A non-negative time is taken in seconds, otherwise the duration depends on the event. */
	public void setTimer(int eventId, long eventTime)
	{
		long duration = eventTime;
		long extra = 0; // seconds that the pet's state adds to events 11, 14 and 16

		// Clearing the pause time makes the new timer run unpaused.
		timers.setPauseTime(eventId, 0L);

		// Extra seconds for slots 14, 11 and 16 come from state slots, in steps of five minutes.
		// For slot 14, with slots 23, 21 and 16 at 1, 2 and 6, the extra is (1 + 2 + 4) * 300 =
		// 2100 s.
		if(eventId == 14)
   			extra = (gameState.get(23) + gameState.get(21) + (10 - gameState.get(16))) * 5 * 60;
		if(eventId == 11)
	  	   extra = (gameState.get(13) - 2 + (gameState.get(14) / 2 - 2)) * 5 * 60;
		if(eventId == 16)
	  		extra = (gameState.get(14) / 2 - 2 + gameState.get(22)) * 5 * 60;
		// The extra seconds are converted to ms and added to the given time.
		duration += extra * 1000;

		// Slots 6 and 7 run until the hour stored in slots 26 and 27. Slot 8 runs for three days,
		// in ms.
		if(eventId == 6)
			duration = GameClock.millisUntilFrom(GameClock.now(), gameState.get(26), 0, 0);
	  	if(eventId == 7)
			duration = GameClock.millisUntilFrom(GameClock.now(), gameState.get(27), 0, 0);
	  	if(eventId == 8)
			duration = 3 * 24 * 60 * 60 * 1000;

	  	// At 13:40 the hour is odd, so 14:30 is next. At 14:10 the hour stays, giving 14:30. At
	  	// 14:45 it becomes 16:30.
	  	if(eventId == 18)
		{
	  	  	int hour = GameClock.hour(), min = GameClock.minute();

	  		// next half past an even hour
	  	  	if(hour % 2 == 0)
	  	  	{
	  	    	if(min >= 30) hour = (hour + 2) % 24;
	  	  	}
	  	    else 	hour = (hour + 1) % 24;

	  		duration = GameClock.millisUntilFrom(GameClock.now(), hour, 30, 0);
		}

	  	// At 13:xx the next hour, 14, is even and is used. At 14:xx the next hour, 15, is odd and
	  	// becomes 16.
	  	if(eventId == 30)
		{
			int hour;
	  		hour = (GameClock.hour() + 1) % 24;

	  		// next even hour
	  		if(hour % 2 != 0)
	  			hour = (hour + 1) % 24;

	  		duration = GameClock.millisUntilFrom(GameClock.now(), hour, 0, 0);
		}
	  	// Slot 31 runs until the start of the next hour.
	  	if(eventId == 31)
		{
			int hour;
	  		hour = (GameClock.hour() + 1) % 24;

	  		duration = GameClock.millisUntilFrom(GameClock.now(), hour, 0, 0);
		}

		// Slots 2 to 5 get twelve hours.
		if(eventId == 2 || eventId == 3  || eventId == 4 || eventId == 5)
			duration = 12 * 60 * 60 * 1000;

		// A non-negative time overrides all of the above: given seconds plus extra, in ms.
		if(eventTime >= 0)
			duration = (eventTime + extra) * 1000;

		timers.start(eventId, GameClock.now(), duration);
	}

	/**
	 * Moves the start and due times of all 33 slots, and the stored clock, by the same offset, so
	 * they stay in step.
	 */
	public void shiftTimers(long offset)
	{
		for(int i = 0; i < 33; i++)
		{
			timers.shiftStart(i, offset);
			timers.shiftDue(i, offset);
		}

		storeClock(storedClock() + offset);
	}

	/**
	 * Splits the 64-bit time into slot 9 (high word) and slot 10 (low word). For example,
	 * 0x0000012380000000 stores 0x123 and the int -2147483648.
	 */
	public void storeClock(long storeTime)
	{
		gameState.set(9, (int)((storeTime & 0xffffffff00000000L) >> 32));
		gameState.set(10, (int)((storeTime & 0x00000000ffffffffL) >> 0 ));
	}

	/**
	 * Masks each word with 0xffffffffL so a negative low word is not sign-extended. -2147483648
	 * becomes 0x80000000, which rebuilds 0x0000012380000000.
	 */
	public long storedClock()
	{
		long maxTime = 0L;
		maxTime |= (gameState.get(9) & 0xffffffffL) << 32;
		maxTime |= (gameState.get(10) & 0xffffffffL) << 0;
		return maxTime;
	}

	// 0: equal, 1: not equal, 2: greater, 3: less
	public boolean compare(int left, int condition, int right)
	{
		// Any other condition code yields false.
		if((condition == 0) && (left == right)) return true;
		if((condition == 1) && (left != right)) return true;
		if((condition == 2) && (left > right)) return true;
		if((condition == 3) && (left < right)) return true;

		return false;
	}

	/**
	 * Quit dialog shown after an interruption.
	 * @return true if the game continues.
	 */
	public boolean updateQuitDialog()
	{
		// Direction keys toggle selectFlag. Confirm with 1 quits and returns false; confirm with 0
		// returns true and resets the flag for the next dialog.
		if(TextRenderer.keyEvent == 17 || TextRenderer.keyEvent == 19 || TextRenderer.keyEvent == 1)
		{
			screen.playSound(4102);
			selectFlag ^= 1;
		}

		if(isConfirmPressed())
		{
			screen.playSound(4102);
			if(selectFlag != 0)
			{
				GameHost.quit();
				return false;
			}
			selectFlag = 0;
			return true;
		}

		return false;
	}

	public void paintQuitDialog(Graphics g)
	{
		screen.setColor(g, 16777215);
		screen.fillRect(g, 0, 0, TextRenderer.width, TextRenderer.height, 17, 1);
		drawChoices(g, text.pauseLabel, text.resumeLabels, selectFlag);
	}

	/**
	 * Starts from the stored language in slot 6, in state 0.
	 */
	public void startLanguageSelect()
	{
		screen.clearInput();

		languageIndex = gameState.get(6);

		langTimer = 0;
		langState = 0;
	}

	/**
	 * Three states: 0 browses languages and waits for confirm, 1 loads the table one frame after
	 * the wait box is shown, and 2 keeps the box until timer slot 1 is due. Returns true once,
	 * when the change completes. With exactly one available language, state 0 passes without a
	 * confirm. With five languages at index 0, key event 17 gives (0 + 5 - 1) % 5 = 4.
	 */
	public boolean updateLanguageSelect()
	{
		boolean bChanged = false;
		screen.setSoftKeys(0, 0);
		if(langState == 0)
		{
			if( text.countLanguages(LocalText.availableLanguages) > 1 )
			{
				if(TextRenderer.keyEvent == 17) languageIndex = (languageIndex + LocalText.languages.length - 1) % LocalText.languages.length;
				if(TextRenderer.keyEvent == 19 || TextRenderer.keyEvent == 1) languageIndex = (languageIndex + 1) % LocalText.languages.length;
			}
			if(isConfirmPressed() == false && text.countLanguages(LocalText.availableLanguages) != 1) return bChanged;
			screen.clearInput();
			// Timer slot 1 sets the minimum time the wait box stays on screen.
			timers.start(1, GameClock.now(), 1);
			langTimer = 0;
			langState = 1;
		}
		else if(langState == 1)
		{
			// Change the language one frame after showing the wait message
			if(langTimer != 0)
			{
				loadLanguage();
				// Slot 5 set to 1 records that a language was chosen; initialize and initTitle
				// read it.
				gameState.set(6, languageIndex);
				gameState.set(5, 1);
				langState = 2;
			}
			langTimer++;
		}
		else if(langState == 2)
		{
			if(timers.isDue(1, GameClock.now()) == true)
			{
				langState = 0;
				bChanged = true;
			}
		}
		return bChanged;
	}

	/**
	 * Key event 21 turns sound on and 22 turns it off, stored in slot 2. Returns true once either
	 * key is pressed.
	 */
	public boolean updateSoundSelect()
	{
		if( TextRenderer.keyEvent == 21)
		{
			gameState.set(2, 1);
			screen.setSoundEnabled(true);
			screen.playSound(4102);
			return true;
		}
		if( TextRenderer.keyEvent == 22)
		{
			gameState.set(2, 0);
			screen.setSoundEnabled(false);
			return true;
		}
		return false;
	}

	public void paintSoundSelect(Graphics g)
	{
		drawMenuBox(g, text.soundQuestion, -1);
	}

	/**
	 * The list appears only when more than one language is available. The wait box covers it in
	 * states 1 and 2.
	 */
	public void paintLanguageSelect(Graphics g)
	{
		// language selection menu
		if(text.countLanguages(LocalText.availableLanguages) > 1)
			drawMenuBox(g, text.langMenu, languageIndex);

		if(langState == 1 || langState == 2)
			drawMenuBox(g, text.waitText, -1);
	}

	/**
	 * Builds /title_<lang>_<variant>.png from the default-language app property, not from
	 * languageIndex. lang is limited to fr, de or en, and the variant comes from slot 7. A load
	 * failure is only printed and keeps the previous image.
	 */
	public void loadTitleImage()
	{
	    // Choose language of title-background images.
	    String langString;
	    try { langString = getAppProperty("NAMCO-DEFAULT-LANGUAGE").toLowerCase(); } catch (Exception ex) { langString = "en"; }
	    if( langString.compareTo("fr") != 0 && langString.compareTo("de") != 0 )	langString = "en";
	    String fileName = new StringBuffer("/title_").append(langString).append("_").append(gameState.get(7)).
	           	append(".png").toString();

	    try
	    {
	        titleImage = Image.createImage(fileName);
	        // On a change, let the image slide in from above.
	        if( loadedLanguage != languageIndex  ||  loadedTitleVariant != gameState.get(7) )
	        	titleY = 0 - titleImage.getHeight();
	    }
	    catch (Exception ex)
	    {	ex.printStackTrace();  }
	    loadedLanguage = languageIndex;
	    loadedTitleVariant = gameState.get(7);
	}

	/**
	 * Drops the old table and collects garbage before building the new one, so the two tables are
	 * never held together. It then reloads the title image.
	 */
	public void loadLanguage()
	{
		text = null;
		screen.collectGarbage();
	    // Allocate the string table for the currently selected language.
		text = new LocalText( LocalText.languages[languageIndex] );
		if(text == null) GameHost.reportError(null);

		loadTitleImage();
	}

	public boolean isLanguageChanging()
	{
		if(langState != 0) return true;
		return false;
	}

	/**
	 * Lays out the panel from sprite 8, cut into four horizontal bands: the panel covers the
	 * middle two, starting one band below layout[1]. A save marked fresh (slot 1 nonzero) starts
	 * script 7. Otherwise missed events are replayed first and script 10 starts, returning to the
	 * sub state saved before the options. The first script always runs in MODE_SUB_SCRIPT.
	 */
	public void initMap()
	{
		panelX = TextRenderer.width/2 - sprites[8].getWidth()/2;
		panelY = GameListener.layout[1] + sprites[8].getHeight()/4 * 1;
		panelWidth = sprites[8].getWidth();
		panelHeight = sprites[8].getHeight()/4 * 2;

		script.setScripts(scripts);

		for(int i = 0; i < 4; i++)
		{
			// Each actor gets the shared animation data and starts at the bottom centre of the
			// panel.
			actors[i].init(screen, animationData, 57, panelX + panelWidth/2, panelY + panelHeight, 18);
		}

		int startScript = 7;
        returnState = MODE_SUB_MAP;
        subState = MODE_SUB_SCRIPT;
		if(gameState.get(1) == 0)
		{
			processEvents();
			// pendingState comes from the options screen, so the map resumes in the sub state it
			// was left in.
			if(pendingState >= 0)
			{
				returnState = pendingState;
				pendingState = -1;
			}
			if(returnState == MODE_SUB_CLOCK)
			{
				screen.setSoftKeys(3, 0);
			}
			else
			{
				if(returnState == MODE_SUB_MAP)  screen.setSoftKeys(3, 0);
				else							 screen.setSoftKeys(0, 0);
				// Slot 48 is cleared unless the clock is being resumed.
				gameState.set(48, 0);
			}
			startScript = 10;
		}
		else			screen.setSoftKeys(0, 0);
		scheduleEvent(startScript, false);
		// Flush undecided key presses.
		screen.clearInput();
		// Restarts the slot-0 inactivity timeout.
		timers.start(0, GameClock.now(), 20);

		cursor = -1;
		prevCursor = -1;
		redrawFlags |= 0xFFFFFFFF;
	}

	/**
	 * Runs one map frame. It checks whether the clock went back, records pressed keys, and starts
	 * due timer scripts when no script runs. It then handles the active sub state and ticks the
	 * animators.
	 */
	public void updateMap()
	{
		// If time ran backwards since the previous tick, the game goes to the quit dialog via
		// state 2 with running set.
		if(GameClock.previousTime() > GameClock.now())
		{
			resetToTitle();
			setRunning(true);
			return;
		}

		// Last frame's key marks are cleared and the lower area is redrawn.
		if( eventFlags != 0 )
		{
			eventFlags = 0;
			redrawFlags |= 2;
		}
		if( isDirectionPressed() ) eventFlags |= 1;
		if( isConfirmPressed() ) eventFlags |= 2;
		if( isBackPressed() ) eventFlags |= 4;

		if( eventFlags > 0 )
		{
			screen.playSound(4102);
			redrawFlags |= 2;
		}

		// Any key restarts the slot-0 timeout used by the icon cursor and the choices.
		if( TextRenderer.keyEvent != -1)
		{
			timers.start(0, GameClock.now(), 20);
		}

		if(TextRenderer.keyEvent == 10)	toggleSound();
		if(TextRenderer.keyEvent == 11)	onSecondaryKey();

		// Due timers only interrupt when no script runs. The started script returns to the current
		// sub state.
		if(subState != MODE_SUB_SCRIPT)
		{
			// Check for events
			final int eventId = findNextEvent(GameClock.now());
			if(eventId >= 0)
			{
	  			scheduleEvent(30 + (eventId - 2), false);
				returnState = subState;
				subState = MODE_SUB_SCRIPT;

				redrawFlags |= 0xFFFFFFFF;
			}
		}

		if( subState == MODE_SUB_MAP)
		{
			if( TextRenderer.keyEvent == 21)
			{
				screen.playSound(4102);
				startLoading(4, 0, 0L, 0L);
				pendingState = MODE_SUB_MAP;
				nextMode = MODE_OPTIONS;
			}
			else
			{
				// Slot 35 selects how the map reacts. At 0 with slot 34 set, it opens the icons or
				// the clock; at 1, any key starts script 9; at 2, a key opens the option panel
				// script.
				if(gameState.get(35) == 0 && gameState.get(34) != 0)
				{
					if(isDirectionPressed())
					{
						cursor = 0;
						// Key event 16 enters at the last icon (6); other directions enter at the
						// first.
						if(TextRenderer.keyEvent == 16)  cursor = 6;
						screen.playSound(4102);
						screen.setSoftKeys(4, 0);
						subState = MODE_SUB_ICONS;

						redrawFlags |= 0xFFFFFFFF;
					}
					else if(isConfirmPressed())
					{
						// Slide in the clock
						gameState.set(48, 1);
						screen.clearInput();
						screen.playSound(4102);
						screen.setSoftKeys(0, 0);
						startSlide();
						subState = MODE_SUB_CLOCK;
						redrawFlags |= 0xFFFFFFFF;
					}
				}

				if(gameState.get(35) == 1 && (isConfirmPressed() || isDirectionPressed()))
				{
					screen.clearInput();
					screen.playSound(4102);

					scheduleEvent(9, false);
					returnState = subState;
					subState = MODE_SUB_SCRIPT;
				}

				if(gameState.get(35) == 2)
				{
					int panel = -1;
					// 16 opens panel 3, and 18 or 3 opens panel 0. These are the two panels
					// handleOptions allows in this case.
					if(TextRenderer.keyEvent == 16) panel = 3;
					if(TextRenderer.keyEvent == 18 || TextRenderer.keyEvent == 3) panel = 0;
					if(panel >= 0)
					{
						screen.resetKeys();
						screen.clearInput();
						scheduleEvent(0, false);
						setOptionPanel(panel);

						returnState = subState;
						subState = MODE_SUB_SCRIPT;
					}
				}
			}
		}
		else if(subState == MODE_SUB_ICONS)
		{
			if(isConfirmPressed())
			{
				screen.resetKeys();
				setOptionPanel(0);
				// The icon index selects script 0 to 6.
				scheduleEvent(0 + cursor, false);
				returnState = subState;
				subState = MODE_SUB_SCRIPT;
			}
			else
			{
				// Update cursor position
				prevCursor = cursor;

				if(TextRenderer.keyEvent == 16)
					cursor--;
				if(TextRenderer.keyEvent == 18 || TextRenderer.keyEvent == 1)
					cursor++;
				// Icons form two rows of four. Vertical moves add or subtract 4 modulo 8, except
				// at 3, whose partner 7 is no icon. Examples: 1 with event 19 goes to 5, 5 with
				// event 17 goes to 1, and 6 with event 19 goes to 2.
				if(cursor != 3)
				{
					if(TextRenderer.keyEvent == 17)
						cursor = (cursor + 8 - 4) % 8;
					if(TextRenderer.keyEvent == 19)
						cursor = (cursor + 4) % 8;
				}

				if(cursor != prevCursor)
				{
					// Moving past either end, below 0 or above 6, closes the icons.
					if(cursor < 0 || cursor > 6)
					{
						subState = MODE_SUB_MAP;
					}
					screen.playSound(4102);

					// Cursor position changed, so command cursor redraw.
					redrawFlags |= 1;
				}
				else if(isBackPressed() || timers.isDue(0, GameClock.now()))
				{
					if(isBackPressed())
						screen.playSound(4102);
					subState = MODE_SUB_MAP;
				}

				// Leaving the icons resets the cursor, the soft keys and the timeout.
				if(subState != MODE_SUB_ICONS)
				{
					screen.clearInput();
					screen.setSoftKeys(3, 0);
					timers.start(0, GameClock.now(), 20);

					cursor = -1;
					prevCursor = -1;

					redrawFlags |= 0xFFFFFFFF;
				}
			}
		}
		else if(subState == MODE_SUB_CLOCK)
		{
			final int slide = updateSlide();
			// Once the clock has slid out, script 10 runs and returns to the plain map.
			if(slide == 3)
			{
				gameState.set(48, 0);
				scheduleEvent(10, false);
				returnState = MODE_SUB_MAP;
				subState = MODE_SUB_SCRIPT;
				redrawFlags |= 0xFFFFFFFF;
			}
			if(slide == 1)
			{
				if(TextRenderer.keyEvent == 21)
				{
					screen.playSound(4102);
					startLoading(4, 0, 0L, 0L);
					pendingState = MODE_SUB_CLOCK;
					nextMode = MODE_OPTIONS;
				}
			}
		}
		else if(subState == MODE_SUB_SCRIPT)
		{
			runScript(false);
			// A finished script saves the clock and snapshots state and timers, so a later
			// rollback keeps its effects. The sub state it returns to decides the soft keys.
			if(script.isFinished() == true)
			{
				screen.clearInput();
				timers.start(0, GameClock.now(), 20);
				storeClock(GameClock.now());
				gameState.snapshot();
				timers.snapshot();
				// A positive slot 35 forces the return to the plain map.
				if(gameState.get(35) > 0)
				{
					gameState.set(48, 0);
					cursor = -1;
					prevCursor = -1;
					returnState = MODE_SUB_MAP;
				}
				if(returnState == MODE_SUB_MAP || returnState == MODE_SUB_CLOCK)
				{
					cursor = -1;
					prevCursor = -1;
					screen.setSoftKeys(3, 0);
				}
				if(returnState == MODE_SUB_ICONS)
				{
					screen.setSoftKeys(4, 0);
				}

				subState = returnState;
				returnState = -1;
				redrawFlags |= 0xFFFFFFFF;
			}
			else if(TextRenderer.keyEvent == 21)
			{
				screen.playSound(4102);
				startLoading(4, 0, 0L, 0L);
				pendingState = MODE_SUB_MAP;
				nextMode = MODE_OPTIONS;
			}
		}

		//  Tick sprite animations
		for(int i = 0; i < 4; i++)		actors[i].update();
	}

	/**
	 * Paints the panel's middle band, the actors and overlays, and the top and bottom bands.
	 * Around them it paints the background chosen by slot 7, the icon cursor and a status icon. A
	 * full repaint request runs initMap again, which also restarts the opening script.
	 */
	public void paintMap(Graphics g)
	{
		final int savedPanelY = panelY;

		g.setColor(0);
		g.fillRect(0, 0, TextRenderer.width, TextRenderer.height);

		if(canvas.fullRepaint == true)
		{
			initMap();
			canvas.fullRepaint = false;
		}

		final int centerY = panelY + panelHeight/2 - sprites[8].getHeight()/2;
		screen.drawRegion(g, sprites[8], 0, sprites[8].getHeight()/4, sprites[8].getWidth(), sprites[8].getHeight()/2, panelX, panelY, 17, 1);

		for(int a = 0; a < 4; a++) actors[a].paint(g, sprites);

		paintOverlays(g);

		if(subState == MODE_SUB_CLOCK) paintClock(g);

		screen.drawRegion(g, sprites[8], 0, 0, sprites[8].getWidth(), sprites[8].getHeight()/4, panelX, panelY, 18, 1);
		screen.drawRegion(g, sprites[8], 0, sprites[8].getHeight()/4 * 3, sprites[8].getWidth(), sprites[8].getHeight()/4, panelX, panelY + panelHeight, 17, 1);

		// Background and mark sprites come in pairs from 70, two per colour variant, matching what
		// stages 1 and 3 load at 70.
		final int titleBase = 70 + gameState.get(7) * 2;
		final int backSprite = titleBase + 0, markSprite = titleBase + 1;
		// (redrawFlags & ~0) equals redrawFlags, so this holds only for a full redraw (-1).
		if((redrawFlags & ~0) == -1)
		{
			screen.drawRegion(g, sprites[backSprite], 0, 0, sprites[backSprite].getWidth(), panelY, TextRenderer.width >> 1, 0, 65, 1);
		}

		if( (redrawFlags & 2) != 0)
		{
			screen.drawRegion(g, sprites[backSprite], 0, centerY, sprites[backSprite].getWidth(), TextRenderer.height - centerY, TextRenderer.width >> 1, centerY, 65, 1);

			// Marks for the pressed keys
			final int markX = (TextRenderer.width - sprites[backSprite].getWidth())/2;
			for(int i=0; i < 3; i++)
				if((eventFlags & (1 << i)) != 0)
						screen.drawImage(g, sprites[markSprite], markX + GameListener.layout[4+2*i], GameListener.layout[5+2*i], 17, 1);
		}
		// Black borders if the frame image is narrower than the screen
		if(sprites[backSprite].getWidth() < TextRenderer.width)
		{
			g.setColor(0);
			g.fillRect(0, 0, (TextRenderer.width - sprites[backSprite].getWidth()) >> 1, TextRenderer.height);
			g.fillRect(sprites[backSprite].getWidth() + ((TextRenderer.width - sprites[backSprite].getWidth()) >> 1), 0, (TextRenderer.width - sprites[backSprite].getWidth()) >> 1, TextRenderer.height);
		}

		final int iconWidth = sprites[6].getWidth()/4;
		final int iconHeight = sprites[6].getHeight()/2;
		// Icon n is cut from column n % 4, row n / 4 of sprite 6 and drawn in the same grid cell
		// on the panel. Icon 5, for example, is column 1, row 1.
		if( ( subState == MODE_SUB_ICONS || subState == MODE_SUB_SCRIPT) && cursor >= 0)
		{
			screen.drawRegion(g, sprites[6], iconWidth * (cursor % 4), iconHeight * (cursor / 4),
									iconWidth, iconHeight, panelX + iconWidth*(cursor % 4), panelY + (panelHeight + iconHeight)*(cursor/4), 18, 1);

			if(gameState.get(4) != 0)	paintCursorLabel(g);
		}
		// Since && binds tighter than ||, slot 25 is checked only together with timer 19.
		if(timers.isActive(13) || timers.isActive(15) || timers.isActive(21) ||
			timers.isActive(17) || timers.isActive(19) && gameState.get(25) != 0)
		{
			screen.drawRegion(g, sprites[6], 3 * iconWidth, 1 * iconHeight,
									iconWidth, iconHeight, panelX + iconWidth*3, panelY + (panelHeight + iconHeight)*1, 18, 1);
		}

		screen.drawRegion(g, sprites[backSprite], 0, centerY, sprites[backSprite].getWidth(), sprites[8].getHeight(), TextRenderer.width >> 1, centerY, 65, 1);
		panelY = savedPanelY;
	}

	/**
	 * Draws a box as wide as the longest status label plus four characters, a black outline under
	 * a white box, holding the label of the current icon.
	 */
	public void paintCursorLabel(Graphics g)
	{
		final int textWidth = maxTextWidth( text.statusLabels );
		final int w = textWidth + TextRenderer.charWidth * 4, h = TextRenderer.fontHeight + 2 + 4;
		final int y = panelY + panelHeight/2 - sprites[8].getHeight()/2 + cursor/4 * (sprites[8].getHeight() + h);

		// Print box with thin border
		screen.setColor(g, 0);
		fillRoundRect(g, TextRenderer.width/2, y + 0, w - 0, h - 0, 4, 4, 66, 1);
		screen.setColor(g, 16777215);
		fillRoundRect(g, TextRenderer.width/2, y - 2, w - 4, h - 4, 4, 4, 66, 1);

		// Print string in the box
		screen.setColor(g, 0);
		drawText(g, text.statusLabels[cursor], TextRenderer.width/2, y - h/2 + TextRenderer.fontHeight/2, 66, 1);
	}

	/**
	 * Confirm is key event 20 or 2.
	 */
	public boolean isConfirmPressed()
	{
		int action;
		action = TextRenderer.keyEvent;

		if( action == 20 || action == 2)
		return true;

		return false;
	}

	/**
	 * Back is key event 21 or 3. Event 3 also serves as the skip key in scripts.
	 */
	public boolean isBackPressed()
	{
    	int action;
    	action = TextRenderer.keyEvent;

		if( action == 21 || action == 3)
    		return true;

		return false;
	}

	/**
	 * Directions are key events 16 to 19 and 1.
	 */
	public boolean isDirectionPressed()
	{
		int action;
		action = TextRenderer.keyEvent;

	    if( action == 16 || action == 18 || action == 17 || action == 19 || action == 1)
			return true;

		return false;
	}

	/**
	 * Saves the clock, rolls back any running script, and remembers the colour variant so that
	 * leaving can tell whether the map's sprites need reloading.
	 */
	public void initOptions()
	{
		storeClock(GameClock.now());

		undoScript();

		startTitleVariant = gameState.get(7);

		menuIndex = 0;
		menuSelection = 0;
		swatchX = 0;
		swatchY = 0;
		helpPage = 0;
		visibleLines = 0;
		lineOffset = 0;
		swatchLine = 0;

		screen.clearInput();
		screen.setSoftKeys(4, 0);
		redrawFlags |= 0xFFFFFFFF;

		subState = 0;
	}

	// Option menu
	public void updateOptions()
	{
		// Sub states: 0 main menu, 1 settings, 2 help, 3 credits, 4 restart confirm, 5 quit
		// confirm, 6 dialog hand-off, 7 language, 8 after a restart. Event 10 toggles sound
		// everywhere except in the settings, which map it to their first item instead.
		if(subState != 1)
		{
			if(TextRenderer.keyEvent == 10)	toggleSound();
			if(TextRenderer.keyEvent == 11)	onSecondaryKey();
		}

		// Main selection
		if(subState == 0)
		{
			if(TextRenderer.keyEvent == 17)
			{
				screen.playSound(4102);
				menuIndex = (menuIndex + text.mainMenu.length - 1) %  text.mainMenu.length;
			}

			if(TextRenderer.keyEvent == 19 || TextRenderer.keyEvent == 1)
			{
				screen.playSound(4102);
				menuIndex = (menuIndex + 1) %  text.mainMenu.length;
			}

			if(TextRenderer.keyEvent == 20 || TextRenderer.keyEvent == 2)
			{
				screen.clearInput();
				screen.playSound(4102);
				openMenu(menuIndex);
			}
		}
		else if(subState == 1)
		{
			if(TextRenderer.keyEvent == 17)
			{
				screen.playSound(4102);

				menuSelection = (menuSelection + menuItems.length - 1) % menuItems.length;
				// skip the language item with only one language
				if(menuSelection == 3 && text.countLanguages(LocalText.availableLanguages) == 1)
					menuSelection = (menuSelection + menuItems.length - 1) % menuItems.length;
			}

			if(TextRenderer.keyEvent == 19 || TextRenderer.keyEvent == 1)
			{
				screen.playSound(4102);
				menuSelection = (menuSelection + 1) % menuItems.length;
				if(menuSelection == 3 && text.countLanguages(LocalText.availableLanguages) == 1)
					menuSelection = (menuSelection + 1) % menuItems.length;
			}

			int newIndex = -1;

			if(TextRenderer.keyEvent == 10)
			{
				// itemAtKey maps event 10 to item 0 (sound) and event 11 to -1 (nothing).
				newIndex = itemAtKey(0);
			}

			if(TextRenderer.keyEvent == 11)
			{
				newIndex = itemAtKey(1);
			}

			if(isConfirmPressed()) newIndex = menuSelection;
			if(newIndex >= 0)
			{
   				screen.playSound(4102);
				selectMenuItem(newIndex);
			}
		}
		else if(subState == 2)
		{
            //  Scroll up
			if(TextRenderer.keyEvent == 17 || (TextRenderer.keyState & 0x20000) != 0)
			{
				// menuSelection is the first visible line, kept within 0 to length - visibleLines.
				// The keyState bits let a held key scroll.
				if(menuSelection > 0) menuSelection--;
			}

            //  Scroll down
			if(TextRenderer.keyEvent == 19 || (TextRenderer.keyState & 0x80000) != 0)
			{
                if(menuSelection < (menuItems.length - visibleLines)) menuSelection++;
            }

            //  Forward page
			if(TextRenderer.keyEvent == 18 || TextRenderer.keyEvent == 1)
			{
				screen.playSound(4102);
				// The three help pages cycle. Each page change rewraps its text and returns to the
				// top.
				helpPage = (helpPage + 1) % 3;
				wrapPage(helpPage);
				menuSelection = 0;
			}

            //  Backward page
			if(TextRenderer.keyEvent == 16)
			{
				screen.playSound(4102);
				helpPage = (helpPage + 3 - 1) % 3;
				wrapPage(helpPage);
				menuSelection = 0;
			}

            //  Return to main selection
			if( isConfirmPressed() )
			{
				screen.playSound(4102);
				subState = 0;
			}
		}
		else if(subState == 3)
		{
			if(isConfirmPressed())
				subState = 0;
		}
		else if(subState == 4)
		{
			if(TextRenderer.keyEvent == 17 || TextRenderer.keyEvent == 19 || TextRenderer.keyEvent == 1)
			{
				screen.playSound(4102);
				// Toggle between yes and no
				menuSelection ^= 1;
			}

			if( isConfirmPressed() )
			{
				screen.clearInput();

				// Entry 0 resets the game: slot 8 (the clock offset) becomes 0 and slot 1 becomes
				// 1, which makes initMap start script 7. The records are then saved.
				if(menuSelection == 0)
				{
					// Reset the saved game
					screen.playSound(4097);
					screen.setSoftKeys(5, 0);

					gameState.set(8, 0);
					gameState.set(1, 1);

					writeRecords(-1);
					subState = 8;
				}
				else
				{
					screen.playSound(4102);
					subState = 0;
				}
			}
		}
		else if(subState == 5)
		{
			if(TextRenderer.keyEvent == 17 || TextRenderer.keyEvent == 19 || TextRenderer.keyEvent == 1)
			{
				screen.playSound(4102);
				menuSelection ^= 1;
			}

			if( isConfirmPressed() )
			{
				screen.clearInput();
				if(menuSelection == 0)
				{
					GameHost.quit();
					return;
				}

				screen.playSound(4102);
				subState = 0;
			}
		}
		else if(subState == 6)
		{
			screen.clearInput();
			// Hands over to GameHost via showingDialog and returns to the main menu.
			GameHost.showingDialog = true;
			subState = 0;
		}
		else if(subState == 7)
		{
			if(updateLanguageSelect())
			{
				screen.setSoftKeys(4, 0);
				subState = 1;
				openMenu(0);
			}
		}
		else if(subState == 8)
		{
			if(isConfirmPressed() || TextRenderer.keyEvent == 21 )
			{
				screen.playSound(4102);

				// After a reset, stage 0 loads without a screen and the title follows.
				startLoading(0, 0, 0L, 0L);
				nextMode = MODE_TITLE;
			}
		}

		// The wait box is painted synchronously before any work. Leaving is blocked in state 8 and
		// while a language change runs.
		if(isBackPressed())
		{
			// Show the wait message while leaving
			showingWait = true;
            canvas.repaint();
            canvas.serviceRepaints();
			if(subState != 8 && !isLanguageChanging())
			{
				screen.clearInput();
				screen.playSound(4102);

				if(subState == 0)
				{
					// Leaving the main menu saves and returns to the map. Stage 3 (the two sprites
					// at 70) is loaded only if the colour variant changed; otherwise stage 2,
					// which loads nothing.
					writeRecords(-1);
					int newStage = 2;
					if(startTitleVariant != gameState.get(7)) newStage = 3;

					startLoading(newStage, 0, 0L, 0L);
					nextMode = MODE_MAP;
					menuItems = null;
				}
				else if(subState == 7)
				{
					subState = 1;
				}
				else
				{
					subState = 0;
					menuItems = null;
				}
			}
			showingWait = false;
		}
	}

	/**
	 * A full redraw repaints the background: sprite 9 tiled in a column near the right edge, one
	 * colour to its left and another in the right margin.
	 */
	public void paintOptions(Graphics g)
	{
		if((redrawFlags & ~0) == -1)
		{
			// Wallpaper column on the right
			for(int posY = 0; posY < TextRenderer.height / sprites[9].getHeight() + 1; posY++)
			{
				screen.drawImage(g, sprites[9], TextRenderer.width - TextRenderer.charWidth * 2, posY * sprites[9].getHeight(), 33, 1);
			}
			screen.setColor(g, 9198253);
			screen.fillRect(g, 0, 0, TextRenderer.width - sprites[9].getWidth() - TextRenderer.charWidth * 2, TextRenderer.height, 17, 1);
			screen.setColor(g, 9217461);
			screen.fillRect(g, TextRenderer.width, 0, TextRenderer.charWidth * 2, TextRenderer.height, 33, 1);
		}

		if(subState == 0)
		{
			final int listTop = drawTitleBox(g, text.menuTitle);
			drawSelectableList(g, text.mainMenu, menuIndex, listTop, 0);
		}

		if(subState == 1 || subState == 7)
		{
			// The settings list is at least as wide as the padded colour line plus one font
			// height.
			final int minWidth = TextRenderer.font.stringWidth(menuItems[swatchLine]) + TextRenderer.fontHeight;
			final int listTop = drawTitleBox(g, text.settingsMenu);
			drawSelectableList(g, menuItems, menuSelection, listTop, minWidth);
			paintColorSwatch(g);
			if(subState == 7)
				paintLanguageSelect(g);
		}

		if( subState == 2 )
		{
			screen.setColor(g, 128);
			screen.fillRect(g, 0, 0, TextRenderer.width, TextRenderer.height, 17, 1);

            //  Limit number of visible entries
			int maxVisible = visibleLines;
			if(menuItems.length - menuSelection < visibleLines)	maxVisible = menuItems.length - menuSelection;

			screen.setColor(g, 16777024);
			for(int i = 0; i < maxVisible; i++)
				drawText(g, menuItems[menuSelection + i], 4, TextRenderer.fontHeight + (TextRenderer.fontHeight + 1) * i + lineOffset/2, 18, 1);

			// Page number
			String pageString = new StringBuffer().append("<<").append(Integer.toString( helpPage+1 ) ).append("/").
			                append(3).append(">>").toString();
			drawText( g, pageString, TextRenderer.width, TextRenderer.height, 34, 1 );

			paintScrollbar(g);
		}

		if(subState == 3)
		{
			screen.setColor(g, 128);
			screen.fillRect(g, 0, 0, TextRenderer.width, TextRenderer.height, 17, 1);
			screen.setColor(g, 16777024);
			for(int i = 0; i < text.credits.length; i++)
				drawText(g, text.credits[i], 4, TextRenderer.fontHeight + (TextRenderer.fontHeight + 1) * i, 18, 1);
		}

		if(subState == 4)
		{
			final int listTop = drawTitleBox(g, text.restartLabels);
			drawSelectableList(g, text.yesNoLabels, menuSelection, listTop, 0);
		}
		if(subState == 5)
		{
			final int listTop = drawTitleBox(g, text.quitLabels);
			drawSelectableList(g, text.yesNoLabels, menuSelection, listTop, 0);
		}
		if(subState == 8)
		{
			final int listTop = drawTitleBox(g, text.doneLabel);
			drawSelectableList(g, text.okLabel, 0, listTop, 0);
		}
	}

	/** Draws a title box at the top of the screen and returns the space it takes. */
	public int drawTitleBox(Graphics g, String[] lines)
	{
		// Returns the box height plus two margins of height/16, the space the list below must keep
		// free.
		final int boxWidth = maxTextWidth(lines) + TextRenderer.charWidth * 2;
		final int boxHeight = TextRenderer.fontHeight * lines.length + (lines.length - 1) * 1 + 2;
		final int centerX = TextRenderer.width / 2;
		final int top = TextRenderer.height / 16;

		screen.setColor(g, 16777215);
		fillRoundRect(g, centerX, top - 2, boxWidth + 4, boxHeight + 4, 4, 4, 65, 1);
		screen.setColor(g, 16719904);
		fillRoundRect(g, centerX, top - 0, boxWidth + 0, boxHeight + 0, 4, 4, 65, 1);
		screen.setColor(g, 16777215);
		for(int i = 0; i < lines.length; i++)
			drawText(g, lines[i], centerX, top + 1 + TextRenderer.fontHeight + (TextRenderer.fontHeight + (lines.length - 1) * 1) * i, 66, 1);

		return boxHeight + TextRenderer.height / 16 * 2;
	}

	/** Draws a list centered below the given top; the text after an "@" is not shown. */
	public void drawSelectableList(Graphics g, String[] items, int selIndex, int top, int minWidth)
	{
		// Sized for two more rows than items and centred between top and the footer. Empty items
		// are skipped without taking a row.
		final int rows = items.length + 2;
		final int lineHeight = TextRenderer.fontHeight + 2;
		final int listHeight = TextRenderer.fontHeight * rows + (rows - 1) * 2;
		final int listTop = top + ((TextRenderer.height - getFooterHeight() - top) / 2 - listHeight / 2);
		int textWidth = maxTextWidth(items);
		if(textWidth < minWidth)
			textWidth = minWidth;
		final int boxWidth = textWidth + TextRenderer.charWidth * 2;
		int posY = listTop + (TextRenderer.fontHeight + lineHeight / 2);

		for(int line = 0; line < items.length; line++)
		{
			if(items[line].length() == 0) continue;

			int color = 8274;
			if(selIndex == line)
			{
				color = 16777024;
				screen.setColor(g, 128);
				fillRoundRect(g, TextRenderer.width / 2, posY, boxWidth, lineHeight, 4, 4, 68, 1);
				screen.drawImage(g, sprites[7], TextRenderer.width / 2 - boxWidth / 2 - TextRenderer.charWidth / 2, posY, 36, 1);
				screen.drawTransformed(g, sprites[7], 0, 0, -1, -1, 2, TextRenderer.width / 2 + boxWidth / 2 + TextRenderer.charWidth / 2, posY, 20, 1);
			}
			String str = items[line];
			// Width is measured on the full string, so trailing "@" padding shifts the visible
			// text left and leaves room for the swatch at its end.
			final int strWidth = TextRenderer.font.stringWidth(str);
			final int marker = items[line].indexOf("@");
			if(marker >= 0)
				str = items[line].substring(0, marker);
			screen.setColor(g, color);
			drawText(g, str, TextRenderer.width / 2 - strWidth / 2, posY, 20, 1);
			g.setClip(0, 0, TextRenderer.width, TextRenderer.height);
			if(line == swatchLine)
			{
				// Remember where the colour swatch goes
				swatchX = TextRenderer.width / 2 + strWidth / 2;
				swatchY = posY;
			}
			posY += lineHeight;
		}
	}

	/**
	 * Uses 16.16 fixed point. With a 160-pixel track, 40 lines and 12 visible, step is 4.0, the
	 * thumb starts at selection * 4 + 2 and is 48 pixels tall. The thumb is at least 1 pixel tall.
	 */
	public void paintScrollbar(Graphics g)
	{
		if(menuItems.length <= visibleLines) return;

		final int barWidth = 2;
		final int trackHeight = TextRenderer.height - getFooterHeight() - 4;
		screen.setColor(g, 16777024);
		screen.drawRect(g, TextRenderer.width - 1, 0, barWidth + 4 - 1, trackHeight + 4 - 1, 33, 1);
		final int step = (trackHeight << 16) / menuItems.length;
		final int thumbY = (menuSelection * step >> 16) + 2;
		int thumbHeight = visibleLines * step >> 16;
		if(thumbHeight == 0)
			thumbHeight = 1;
		screen.fillRect(g, TextRenderer.width - 2, thumbY, barWidth, thumbHeight, 33, 1);
	}

	/**
	 * Two filled circles: an outline in the text colour, and inside it the variant colour from
	 * swatchColors, chosen by slot 7.
	 */
	public void paintColorSwatch(Graphics g)
	{
		screen.setColor(g, 16777024);
		screen.fillArc(g, swatchX, swatchY, TextRenderer.fontHeight, TextRenderer.fontHeight - 1, 0, 360, 36, 1);
		screen.setColor(g, GameListener.swatchColors[gameState.get(7)]);
		screen.fillArc(g, swatchX - 1, swatchY, TextRenderer.fontHeight - 2, TextRenderer.fontHeight - 1 - 2, 0, 360, 36, 1);
	}

	/**
	 * Key 0 breaks on the first pass and returns 0. Key 1 reaches i == 1 and returns -1. Keys 2 to
	 * 5 count up to themselves.
	 */
	public int itemAtKey(int key)
	{
		int itemPos = 0;

		for(int i = 0; i < 6; i++)
		{
			if(i == 1 && i == key)
				return -1;

			if(itemPos == key)
				break;

			itemPos++;
		}

		return itemPos;
	}

	/**
	 * Flips slot 2. Sound is turned off first and back on only when the new value is 1, with a
	 * confirmation sound.
	 */
	public void toggleSound()
	{
		final int soundOn = gameState.get(2)^1;
		gameState.set(2, soundOn);

		screen.setSoundEnabled(false);

		if(soundOn != 0)
		{
			screen.setSoundEnabled(true);
			screen.playSound(4102);
		}
	}

	public void onSecondaryKey()
	{
	}

	/**
	 * Items follow the settings list built by openMenu: 0 sound, 1 cursor labels, 2 colour
	 * variant, 3 language (only when LocalText.matchCount exceeds 1), 4 back to the main menu. The
	 * toggles rebuild their line with the new value label.
	 */
	public void selectMenuItem(int item)
	{
		int optionCursor = 0;

		// Toggle sound
		if(item == optionCursor)
		{
			toggleSound();
			menuItems[optionCursor] = withValueLabel(2, text.optionsMenu[0]);
		}

		// Toggle cursor labels
		if(item == ++optionCursor)
		{
			final int labelsOn = gameState.get(4)^1;
			gameState.set(4, labelsOn);
			menuItems[optionCursor] = withValueLabel(4, text.optionsMenu[2]);
		}

		// Next colour variant
		if(item == ++optionCursor)
		{
			// Cycles through the variants; with n colours, n - 1 wraps to 0. The title image is
			// reloaded at once.
			int cnt = (gameState.get(7) + 1) % GameListener.swatchColors.length;
			gameState.set(7, cnt);
			loadTitleImage();
		}

		// Language selection
		optionCursor++;
		if( LocalText.matchCount > 1 && item == optionCursor)
		{
			startLanguageSelect();
			subState = 7;
		}

		if(item == ++optionCursor)
		{
			subState = 0;
		}
	}

	/**
	 * Enters sub state optionType + 1 and prepares its content: the settings list, the first help
	 * page, the wrapped credits, or a yes/no list. The yes/no list preselects entry 1, the choice
	 * the confirm handlers treat as cancel.
	 */
	public void openMenu(int optionType)
	{
		subState = optionType + 1;

		menuSelection = 0;

		if(subState == 1)
		{
			int length = text.optionsMenu.length;
			length--;
			menuItems = new String[length];

			int optionCursor = 0;

			for(int i = 0; i < text.optionsMenu.length; i++)
			{
				if(i == 1)	continue;
				if(i == 0)	menuItems[optionCursor] = withValueLabel(2, text.optionsMenu[i]);
				else if(i == 1)     	menuItems[optionCursor] = withValueLabel(3, text.optionsMenu[i]);
				else if(i == 2)     	menuItems[optionCursor] = withValueLabel(4, text.optionsMenu[i]);
				else if(i == 3)
				{
					// Appends ceil(fontHeight / charWidth) "@" characters, such as 3 for a
					// 12-pixel font with 5-pixel characters. drawSelectableList hides them but
					// counts their width.
					menuItems[optionCursor] = text.optionsMenu[i];
					// Pad with "@" to leave room for the colour swatch
					for(int push = 0; push < ((TextRenderer.fontHeight + (TextRenderer.charWidth - 1))/TextRenderer.charWidth); push++)
						menuItems[optionCursor] = new StringBuffer().append(menuItems[optionCursor]).append("@").toString();
					swatchLine = optionCursor;
				}
				else if(i == 4)
				{
					// only one language, hide the item
					if(text.countLanguages(LocalText.availableLanguages) == 1) menuItems[optionCursor] = "";
					else menuItems[optionCursor] = text.optionsMenu[i];
				}
				else	menuItems[optionCursor] = text.optionsMenu[i];
				optionCursor++;
				// Stops once the shortened array is full.
				if(optionCursor >= length)
					return;
			}
		}
		else if(subState == 2)
		{
			helpPage = 0;  wrapPage( helpPage );
		}
		else if(subState == 3)
			wrapPage(4);
		else
		{
			menuSelection = 1;
		}
	}

	/** Wraps the text of a help page (0 to 2) or the credits (4) to the screen width. */
	public void wrapPage( int page )
	{
		// Paints the wait box synchronously before wrapping.
		showingWait = true;
        canvas.repaint();
        canvas.serviceRepaints();

        int maxValWidth = TextRenderer.width - TextRenderer.charWidth*2;
		int visibleHeight = TextRenderer.height - getFooterHeight();

        if( page == 0 )
        	menuItems = LocalText.wrapLines(text.operateHelp, maxValWidth, screen);
        if(page == 1)
        	menuItems = LocalText.wrapLines(text.playHelp, maxValWidth, screen);
        if( page == 2 )
            menuItems = LocalText.wrapLines(text.careHelp, maxValWidth, screen);
		if( page == 4 )
		{
			// The credits array is replaced by its wrapped form.
			text.credits = LocalText.wrapLines(text.credits, maxValWidth, screen);
		}

		// A height of 180 pixels with a 13-pixel font and a 1-pixel gap fits 12 lines with 12
		// pixels left over. paintOptions shifts the text down by half of that.
		visibleLines = visibleHeight / (TextRenderer.fontHeight+1);
		lineOffset  = visibleHeight % (TextRenderer.fontHeight+1);

		showingWait = false;
	}

	/**
	 * Appends the toggle label for the 0 or 1 value held in the given slot.
	 */
	public String withValueLabel(int id, String str)
	{
		return new StringBuffer().append( str ).append( text.toggleLabels[gameState.get(id)] ).toString();
	}

	public void setOptionPanel(int panel)
	{
		optionIndex = panel;
	}

	/** Browses the option panel during a script. @return true when done. */
	public boolean handleOptions()
	{
		// With slot 35 at 2, only panels 0 and 3 are reachable. From 0, event 18 or 3 skips 1 and
		// 2 to reach 3. A step past 3 or below 0 ends the command.
		if(gameState.get(35) == 2)
		{
			if( TextRenderer.keyEvent == 18 || TextRenderer.keyEvent == 3)
			{
				screen.playSound(4102);
				do optionIndex++;  while(optionIndex == 1 || optionIndex == 2);
			}
			if( TextRenderer.keyEvent == 16)
			{
				screen.playSound(4102);
				do optionIndex--;  while(optionIndex == 1 || optionIndex == 2);
			}
			if(optionIndex < 0 || optionIndex >= 4) return true;
		}
		else
		{
			// Otherwise the four panels wrap around, and back or the slot-0 timeout ends the
			// command.
			if(TextRenderer.keyEvent == 19 || TextRenderer.keyEvent == 18
			    || TextRenderer.keyEvent == 20 || TextRenderer.keyEvent == 2)
			{
				screen.playSound(4102);
				optionIndex = (optionIndex + 1) % 4;
			}
			if(TextRenderer.keyEvent == 17 || TextRenderer.keyEvent == 16
			    || TextRenderer.keyEvent == 1)
			{
				screen.playSound(4102);
				optionIndex = (optionIndex + 4 - 1) % 4;
			}

			if(isBackPressed())
			{
				screen.clearInput();
				screen.playSound(4102);
				return true;
			}

			if(timers.isDue(0, GameClock.now())) return true;
		}
		return false;
	}

	/**
	 * Sprite 29 holds four stacked panel images, picked by optionIndex. Panels 0 and 3 add a label
	 * from sprite 33 and a number; panels 1 and 2 add a gauge.
	 */
	public void paintOptionPanel(Graphics g)
	{
		final int pWidth = sprites[29].getWidth();
		final int sSize = sprites[29].getHeight()/4;

		screen.drawRegion(g, sprites[29], 0, optionIndex*sSize, pWidth, sSize, panelX, panelY, 17, 1);

		if(optionIndex == 0)
		{
			final int siWidth = sprites[33].getWidth(), siHeight = sprites[33].getHeight()/2;
			screen.drawRegion(g, sprites[33], 0, 0, siWidth, siHeight, panelX + panelWidth, panelY + panelHeight, 34, 1);
			drawNumber(g, 41, gameState.get(12), 2, panelX + screen.scale(6), panelY + panelHeight, screen.scale(5), 18, false);
		}

		if(optionIndex == 1)
		{
			drawGauge(g, 37, gameState.get(13));
		}

		if(optionIndex == 2)
		{
			// Slot 14 is halved, rounding up, so 5 lights 3 cells.
			drawGauge(g, 38, (gameState.get(14)+1)/2);
		}

		if(optionIndex == 3)
		{
			final int siWidth = sprites[33].getWidth(), siHeight = sprites[33].getHeight()/2;
			screen.drawRegion(g, sprites[33], 0, siHeight, siWidth, siHeight, panelX + panelWidth, panelY + panelHeight, 34, 1);
			// Slot 16 is shown multiplied by five, with up to three digits.
			drawNumber(g, 41, gameState.get(16)*5, 3, panelX + screen.scale(6), panelY + panelHeight, screen.scale(5), 18, false);
		}
	}

	/** Draws a gauge of four cells; the first value cells are lit. */
	public void drawGauge(Graphics g, int itemNo, int value)
	{
		// The left half of the sprite is an unlit cell and the right half a lit one; value 2
		// lights cells 0 and 1.
		final int S_WIDTH = sprites[itemNo].getWidth()/2;
		final int S_HEIGHT = sprites[itemNo].getHeight();

		for(int i = 0; i < 4; i++)
		{
			int pos = 0;
			if(value > i) pos++;
			screen.drawRegion(g, sprites[itemNo], pos*S_WIDTH, 0, S_WIDTH, S_HEIGHT, panelX + S_WIDTH*i, panelY + panelHeight, 18, 1);
		}
	}

	/**
	 * Preselects 1, the choice that keeps the game running.
	 */
	public void resetConfirm()
	{
		confirmFlag = 1;
	}

	/**
	 * Exit confirmation; choosing the first entry quits the application.
	 * @return true if the dialog was closed.
	 */
	public boolean updateConfirm()
	{
		boolean decided = false;

		if(TextRenderer.keyEvent == 17 || TextRenderer.keyEvent == 19 || TextRenderer.keyEvent == 1)
		{
			screen.playSound(4102);
			confirmFlag ^= 1;
		}
		if( isConfirmPressed() )
		{
			screen.clearInput();

			// 0 quits. 1 only closes the dialog.
			if(confirmFlag == 0)
				GameHost.quit();
			else	decided = true;
		}

		if(isBackPressed())
		{
			screen.clearInput();
			decided = true;
		}

		return decided;
	}

	public void paintConfirm(Graphics g)
	{
		drawChoices(g, text.quitLabels, text.yesNoLabels, confirmFlag);
	}

    /**
     * Marks the save as initialised (slot 0) and as fresh (slot 1), clears slot 3, and stores the
     * current clock as the last processed time.
     */
    public void initSaveData()
    {
		gameState.set(0, 1);
		gameState.set(1, 1);
		gameState.set(3, 0);
		storeClock(GameClock.now());
    }

    public boolean initRecords()
	{
		recordStore.open(canvas, "record", 2);

        // Record sizes
        byte stateData[] = gameState.toBytes();
		// Each record is sized at its serialized length plus 4 bytes, room for the length that
		// writeRecords writes before the data.
		recordStore.setRecordSize(0, stateData.length + 4);
		stateData = null;
        byte timerEvents[] = timers.toBytes();
		recordStore.setRecordSize(1, timerEvents.length + 4);
		timerEvents = null;

		// Without an existing store, the empty records are created. Otherwise both records are
		// read (flag -1).
		if(recordStore.checkStore()==false)
		{
			recordStore.saveRecords();
			if(recordStore.hasError())
			{
				GameHost.reportError(null);
				return false;
			}
		}
		else	readRecords(-1);

		// Slot 0 stays 0 until initSaveData runs, so a new store gets defaults and is written
		// once.
		if(gameState.get(0)==0)
		{
			initSaveData();
			writeRecords(-1);
		}

		return true;
	}

    // Bit 1: game state, bit 2: timers
    public void readRecords(int recordFlag)
    {
		recordStore.loadRecords();

		if(recordStore.hasError())
		{
			GameHost.reportError(null);
			return;
		}

        // Bit 1 reads the game state from record 0, and bit 2 the timers from record 1. -1 reads
        // both.
        if( (recordFlag & 1) != 0)
        {
    		recordStore.seek(0, 0, 0);
            byte stateData[] = readRecord();
            gameState.fromBytes(stateData);
            stateData = null;
        }
        if( (recordFlag & 2) != 0)
        {
    		recordStore.seek(1, 0, 0);
            byte timerEvents[] = readRecord();
            timers.fromBytes(timerEvents);
            timerEvents = null;
        }
    }

    public byte[] readRecord()
    {
        // Reads the length stored ahead of the data, then that many bytes from the current
        // position.
        int length = recordStore.readLength();
        byte[] data = new byte[length];
        if(data==null) { GameHost.reportError(null); return null; }
        recordStore.read(data, 0, length);
        return data;
    }

    // Bit 1: game state, bit 2: timers
    public void writeRecords(int storeFlag)
	{
        // Bit 1 writes record 0 and bit 2 writes record 1. -1 writes both.
        if( (storeFlag & 1) != 0)
        {
	        byte stateData[] = gameState.toBytes();
            recordStore.seek(0, 0, 0);
			recordStore.writeLength(stateData.length);
	        recordStore.write(stateData, 0, stateData.length);
	        stateData = null;
        }

        if( (storeFlag & 2) != 0)
        {
            byte timerEvents[] = timers.toBytes();
        	recordStore.seek(1, 0, 0);
			recordStore.writeLength(timerEvents.length);
	        recordStore.write(timerEvents, 0, timerEvents.length);
	        timerEvents = null;
        }

		// Snapshots are taken only after a successful commit, so a later rollback returns to what
		// was saved.
		recordStore.commit();
		if(recordStore.hasError())
		{
			GameHost.reportError(null);
			return;
		}

        gameState.snapshot();
        timers.snapshot();
    }

	/**
	 * Only records the stage, the screen type and the time limits; loading begins when the
	 * resulting MODE_LOADING runs beginLoad. minTime lets a key end loading early, and maxTime
	 * ends it without a key.
	 */
	public void startLoading(int nextStage, int loadingScreen, long minTime, long maxTime)
	{
		stageIndex = nextStage;
		loadMode   = loadingScreen;

		stagePos = 0;
		loadDone = 0;
		loadSum = 0;
		loadTotal = 0;
		loadPacks = 0;
		loadRetries = 0;
		timeLimit = minTime;  endTime = maxTime;
		startTime = 0L;
		pauseStart = 0L;

		loadPhase = 0;
	}

	/** Starts loading the current stage; returns false if there is nothing to load. */
	public boolean beginLoad()
	{
		// A row starts with the first sprite index to release. -1 means the stage loads nothing.
		int firstSprite = stageTable[stageIndex][stagePos];  if(firstSprite < 0) return false;

		int partCount = 0;
		// The total number of items for the progress bar is the sum of each four-value group's
		// count field. loadPacks is that total divided by 5, rounded up.
		for(int i = 1;  stageTable[stageIndex][i] >= 0;  i += 4)
			partCount += stageTable[stageIndex][i+2];
		loadTotal = partCount;

		loadPacks = (loadTotal + 4) / 5;

		// stagePos moves past the release index. The first group is queued before sprites from
		// firstSprite up are released; the items themselves are read later by loadStep.
		stagePos++;
		if(loadNextPack() == false)  return false;

		// Flush old images.
		releaseSprites(firstSprite, 378);

		screen.clearInput();
		// Loading screens show soft key 2.
		if(loadMode != 0)
			screen.setSoftKeys(2, 0);
		return true;
	}

	/** Opens the next pack of the current stage and queues its items. */
	public boolean loadNextPack()
	{
		// Queues one group: type 0 images into sprites, 1 bytes into animationData, 2 scripts into
		// scripts. Item i of the pack goes to index localBaseId + i.
		if(stageTable[stageIndex][stagePos] < 0)  return false;

		final int type = stageTable[stageIndex][stagePos+0];
		int localBaseId = stageTable[stageIndex][stagePos+1];
		final int partCount = stageTable[stageIndex][stagePos+2];
		int basePack = stageTable[stageIndex][stagePos+3];

		// Packs that depend on the colour variant or the difficulty
		if(type == 0 && basePack == 2)
		{
			// Packs 2 and 12 have one file per colour variant (slot 7), and pack 16 one file per
			// slot-11 value. With slot 7 at 2, the group (0,70,2,12) reads pack14.bin into sprites
			// 74 and 75.
			localBaseId += gameState.get(7) * partCount;
			basePack    += gameState.get(7);
		}

		if(type == 0 && basePack == 12)
		{
			localBaseId += gameState.get(7) * partCount;
			basePack    += gameState.get(7);
		}

		if(type == 0 && basePack == 16)
		{
			localBaseId += gameState.get(11) * partCount;
			basePack    += gameState.get(11);
		}

		// The previous loader is dropped and garbage collected before the next one opens.
		loader = null;
		screen.collectGarbage();
		loader = new ResourceLoader();
		if(loader == null) { GameHost.reportError(null); return false; }

		loader.open(new StringBuffer().append("/pack").append(basePack).append(".bin").toString(), 0, loadPacks);
		if(loader.hasError()) { GameHost.reportError(null); return false; }
		for(int i=0; i < partCount; i++)
		{
			if(type == 0)
				loader.add( ArrayLoader.createFromObjects(sprites, 0, localBaseId + i, 1, i) );
			if(type == 1)	loader.add( ArrayLoader.createFromBytes(animationData, 1, localBaseId + i, 1, i));
			if(type == 2)	loader.add( ArrayLoader.createFromObjects(scripts, 2, localBaseId + i, 1, i) );
			if(loader.hasError()) { GameHost.reportError(null); return false; }
		}
		// Moves on to the next group.
		stagePos += 4;
		return true;
	}

	/** Loads step by step; returns true when loading and the minimum display time are over. */
	public boolean updateLoading()
	{
		// Loading time counts from the first update, not from startLoading.
		if(startTime == 0L)  startTime = GameClock.now();

		// On a loading screen, key event 21 pauses on an exit confirmation. The paused time is
		// added to startTime when the confirmation closes.
		if( loadPhase == 0 && TextRenderer.keyEvent == 21 && loadMode != 0)
		{
			screen.clearInput();
			screen.playSound(4102);
			screen.setSoftKeys(4, 0);
			pauseStart = GameClock.now();
			loadPhase = 1;
			resetConfirm();
			return false;
		}

		if( loadPhase==1 )
		{
			if(TextRenderer.keyEvent == 10)
			{
				toggleSound();
			}

			if(TextRenderer.keyEvent == 11)
			{
				onSecondaryKey();
			}

			if( updateConfirm() == true)
			{
				screen.playSound(4102);
				screen.setSoftKeys(2, 0);
				startTime += GameClock.now() - pauseStart;
				loadPhase = 0;
			}
			return false;
		}

		// One loadStep runs per frame. loadDone follows partial progress for the bar.
		boolean packLoaded = loader.loadStep();
		if( loader.hasError()) { GameHost.reportError(null); return false; }

		if( packLoaded == true)
		{
			// Items of a finished pack are added to loadSum only when another group follows.
			final int deltaLoadSum = loader.loadedCount();
			if( loadNextPack() == false )
			{
				loadDone = loadTotal;
				// After the last group, a key press after timeLimit ends loading at once;
				// otherwise it waits until endTime. For the logo stage (2000, 3000), a key after 2
				// s skips the last second.
				if(loadRetries >= 2 || loadMode == 0)
				{
					long loadingTime = GameClock.now() - startTime;
					if(loadingTime >= timeLimit && TextRenderer.keyEvent != -1)
						loadingTime = endTime;
					if(loadingTime >= endTime)
					{
						// stageIndex -1 marks loading as done.
						stageIndex = -1;
						return true;
					}
				}
				loadRetries++;
			}
			else loadSum += deltaLoadSum;
		}
		else	loadDone = loadSum + loader.loadedCount();

		return false;
	}

	public void paintLoading(Graphics g)
	{
		paintLoadingScreen(g);
		if(loadPhase==1) paintConfirm(g);
	}

	/** Delete old images. */
	public void releaseSprites(int initIdx, int end)
	{
    	// Walks down from end - 1 to initIdx, then collects garbage to free the images.
    	for(int i = end-1; i >= initIdx;  --i)
    		sprites[i] = null;
    	screen.collectGarbage();
	}

	/** Loads the missing images of an animation set for the current difficulty. */
	public void loadCharacterSprites(int animation)
	{
		// A negative set number means the animation needs no images.
		final byte setNum = StageTable.animationSets[animation];  if(setNum < 0) return;

        final int diffLevel = gameState.get(11);
		// Each slot-11 value owns 43 entries in frameImages, and a set's entries start after the
		// counts of the sets before it. Set 2 at level 1, for example, starts at 43 +
		// frameCounts[0] + frameCounts[1].
		int firstFrame = diffLevel * 43;
		for(int i = 0; i < setNum; i++)
			firstFrame += FrameTable.frameCounts[i];

		boolean missing = false;
		for(int frameId = 0;  frameId < FrameTable.frameCounts[setNum];  ++frameId)
		{
			if(FrameTable.frameImages[firstFrame + frameId] >= 0)
			{
				final int imageId = 78 + diffLevel*25 + (FrameTable.frameImages[firstFrame + frameId]&0xFF);
				if(sprites[imageId] == null)
				{
					// A single missing image clears the whole block from 78 to 377, so afterwards
					// only this set's images are loaded.
					releaseSprites(78, 378);
					missing = true;
					break;
				}
			}
		}
		if(missing == false)
			return;

		loader = null;
		screen.collectGarbage();
		loader = new ResourceLoader();
		if(loader == null) { GameHost.reportError(null); return; }
		if(loader.hasError()) { GameHost.reportError(null); return; }

		final String fileName = new StringBuffer().append("/pack").append(16 + diffLevel).append(".bin").toString();
		loader.open(fileName, 0, 1);
		if(loader.hasError()) { GameHost.reportError(null); return; }
		int countLoaded = 0;
		// For each image i of pack 16 + slot 11, the first frame that uses it queues it into index
		// 78 + level*25 + i. The loop stops once as many images as the set has frames have been
		// matched.
		for(int i=0; i < 25; i++)
		{
			int frameId = 0;
			while(frameId < FrameTable.frameCounts[setNum])
			{
				if(FrameTable.frameImages[firstFrame + frameId] < 0 || (FrameTable.frameImages[firstFrame + frameId]&0xFF) != i)
				{
					frameId++;
					continue;
				}
				final int imageId = 78 + diffLevel*25 + (FrameTable.frameImages[firstFrame + frameId]&0xFF);
				if(sprites[imageId]==null)
					loader.add( ArrayLoader.createFromObjects(sprites, 0, imageId, 1, i) );
				if(loader.hasError()) { GameHost.reportError(null); return; }
				countLoaded++;
				break;
			}
			if(countLoaded >= FrameTable.frameCounts[setNum])  break;
		}
		// Runs loadStep once, inside this call.
		loader.loadStep();
		if(loader.hasError()) { GameHost.reportError(null); return; }
	}

	/** Loads the additional images used by an event script. */
	public void loadEventSprites(int curEvent)
	{
		// Events without extra images keep the current ones.
		if(FrameTable.eventImages[curEvent][0] < 0) return;

		// Flush old images.
		releaseSprites(51, 70);

		loader = null;
		screen.collectGarbage();
		loader = new ResourceLoader();
		if(loader == null) { GameHost.reportError(null); return; }
		if(loader.hasError()) { GameHost.reportError(null); return; }

		// Sprites 51 to 69 map to items 0 to 18 of pack11.bin. Each image listed for the event is
		// queued once, and the scan stops when the entry at countLoaded is the -1 end mark.
		loader.open("/pack11.bin", 0, 1);
		if(loader.hasError()) { GameHost.reportError(null); return; }
		int countLoaded=0;
		for(int i=0; i < 19; i++)
		{
			int frameId = 0;
			while(FrameTable.eventImages[curEvent][frameId] >= 0)
			{
				final short imageId = FrameTable.eventImages[curEvent][frameId];  if(imageId != 51+i)  { ++frameId;  continue;  }
				if(sprites[imageId] == null)
					loader.add( ArrayLoader.createFromObjects(sprites, 0, imageId, 1, i) );
				if(loader.hasError()) { GameHost.reportError(null); return; }
				++countLoaded;
				break;
			}
			if(FrameTable.eventImages[curEvent][countLoaded] < 0)  break;
		}
		loader.loadStep();
		if(loader.hasError()) { GameHost.reportError(null); return; }
	}

	public void paintLoadingScreen(Graphics g)
	{
		// loadMode 0 draws nothing. 2 draws only the centred logo. 1 draws the logo, the progress
		// bar and the text, separated by equal gaps.
		if(loadMode == 0)	return;

		final int footH = getFooterHeight();
		screen.setColor(g, 16777215);
		screen.fillRect(g, 0, 0, TextRenderer.width, TextRenderer.height, 17, 1);

		if(loadMode == 2)
		{
			screen.drawImage(g, logoImages[0], TextRenderer.width/2, (TextRenderer.height - footH)/2, 68, 1);
		}
		else
		{
			final int lineCount = text.loadingText.length;
			final int textHeight = TextRenderer.fontHeight * lineCount + lineCount * (TextRenderer.fontHeight / 6);
			final int barHeight = TextRenderer.fontHeight / 3 * 2;
			final int gap = (TextRenderer.height - (logoImages[0].getHeight() + textHeight + barHeight + footH)) / 4;
			int posY = gap;

			screen.drawImage(g, logoImages[0], TextRenderer.width/2, posY, 65, 1);
			posY += logoImages[0].getHeight() + gap;

	    	// Percent of items loaded: 54 of 109 gives 49, filling 49% of the inner bar width.
	    	final int percent = loadDone * 100 / loadTotal;
			final int barWidth = TextRenderer.width / 10 * 8;
	    	final int perPos  = (barWidth - 2) * percent / 100;
			// Progress bar
			screen.setColor(g, 0);         screen.fillRect(g, (TextRenderer.width - barWidth)/2 + 0, posY + 0, barWidth - 0, barHeight - 0, 17, 1);
			screen.setColor(g, 16777215);  screen.fillRect(g, (TextRenderer.width - barWidth)/2 + 1, posY + 1, barWidth - 2, barHeight - 2, 17, 1);
			screen.setColor(g, 3586797);   screen.fillRect(g, (TextRenderer.width - barWidth)/2 + 1, posY + 1, perPos, barHeight - 2, 17, 1);
			posY += barHeight + gap;

			gameState.get(6);
			screen.setColor(g, 0);
			for(int i=0; i < text.loadingText.length; i++)
				drawText(g, text.loadingText[i], TextRenderer.width/2, posY + TextRenderer.fontHeight + (TextRenderer.fontHeight + TextRenderer.fontHeight/6) * i, 66, 1);
		}
	}

	/**
	 * A logo that fails to load is reported and left null.
	 */
	public void loadLogos()
	{
        logoImages = new Image[GameListener.logoPaths.length];
        if(logoImages == null) { GameHost.reportError(null); return; }
    	for(int i=0;  i< GameListener.logoPaths.length;  ++i)
    	{
    		try
    		{
    			logoImages[i] = Image.createImage(GameListener.logoPaths[i]);
    		}
    		catch(Exception ex) { GameHost.reportError(null); }
    	}
	}

	/**
	 * Without a chosen language (slot 5 is 0), the title stays in sub state 1 with no music and no
	 * start. Otherwise music 0 plays and sub state 0 accepts start.
	 */
	public void initTitle()
	{
		screen.clearInput();

		if(gameState.get(5) == 0)
		{
			screen.setSoftKeys(2, 0);

			subState = 1;
		}
		else
		{
			screen.playSound(0);
			screen.setSoftKeys(2, 1);

			subState = 0;
		}
		pendingState = -1;
	}

	/**
	 * Event 10 toggles sound and restarts the music on the start screen. Confirm or event 22 saves
	 * and loads stage 1 behind the progress screen before entering the map. Event 21 opens the
	 * exit confirmation as sub state 2, remembering the sub state to return to.
	 */
	public void	updateTitle()
	{
		if(TextRenderer.keyEvent == 10)
		{
			toggleSound();

			if(subState == 0 && gameState.get(2) != 0)
				screen.playSound(0);
		}

		if(TextRenderer.keyEvent == 11)
			onSecondaryKey();

		if(subState == 0)
    	{
			if(isConfirmPressed() || TextRenderer.keyEvent == 22)
			{
				writeRecords(-1);

				screen.playSound(4102);
				startLoading(1, 1, 0L, 0L);
				nextMode = MODE_MAP;
				pendingState = -1;
			}
    	}
		else if(subState == 2 && updateConfirm())
		{
			subState = pendingState;
			pendingState = -1;
			if( subState == 0)
			{
				screen.playSound(0);
				screen.setSoftKeys(2, 1);
			}
			else
			{
				screen.playSound(4102);
				screen.setSoftKeys(2, 0);
			}
		}

		// Blocked while a language change is still running.
		if(subState != 2 && isLanguageChanging() == false)
		{
		    if(TextRenderer.keyEvent == 21)
		    {
					screen.playSound(4102);
					screen.setSoftKeys(4, 0);
					resetConfirm();
					pendingState = subState;
				    subState = 2;
		    }
		}
	}

	/**
	 * The language screen (1) saves and moves on to the sound screen (3). Answering the sound
	 * question sets finished, which update() turns into nextMode = MODE_TITLE.
	 */
	public void updateIntro()
	{
		// language selection screen
		if(subState == 1)
		{
			if(updateLanguageSelect())
			{
				writeRecords(-1);
				subState = 3;
				screen.setSoftKeys(6, 7);
			}
		}
		else if(subState == 3) // sound selection
		{
			if(updateSoundSelect())
			{
				subState = 0;
				finished = true;
			}
		}
	}

	/** Draws text with an outline by drawing it repeatedly with offsets. */
	public void drawOutlinedText(Graphics g, String str, int x, int y, int anchor, int outlineColor, int textColor, int outlineX, int outlineY, int textX, int textY)
	{
        // The outline is the string drawn at every offset within ±outlineX and ±outlineY, and the
        // text likewise. With (1, 1, 0, 0) that is nine outline draws and one text draw.
        g.setClip(0, 0, TextRenderer.width, TextRenderer.height);
        g.setColor(outlineColor);
        for(int k = -outlineX; k <= outlineX; k++)
			for(int l = -outlineY; l <= outlineY; l++)
			    g.drawString(str, x + k, y + l, anchor);
		g.setColor(textColor);
		for(int k = -textX; k <= textX; k++)
			for(int l = -textY; l <= textY; l++)
			    g.drawString(str, x + k, y + l, anchor);
	}

	public void paintTitle(Graphics g)
	{
		g.setColor(5128046);
		g.fillRect(0, 0, TextRenderer.width, TextRenderer.height);

		if(canvas.fullRepaint == true)
		{
			initTitle();
			canvas.fullRepaint = false;
		}
		final int footerHeight = getFooterHeight();
		// Sprite 0 + slot 7 is the title background that stage 0 loads for that variant.
		final int titleSprite = 0 + gameState.get(7) * 1;

		screen.drawImage(g, sprites[ titleSprite ], TextRenderer.width >> 1, 0, 65, 1);

	    if(titleImage != null)
	    {
	    	// Slide the title image in from above
	    	if(titleY < 0)  titleY += (1 + Math.abs(titleY/5));
	    	if(titleY > 0)  titleY = 0;
		    g.drawImage(titleImage, TextRenderer.width >> 1, titleY, Graphics.HCENTER | Graphics.TOP);
	    }

	    // Blinking push prompt
		int pushWidth = sprites[5].getWidth()/2;
		final int pushHeight = sprites[5].getHeight();
		int pushFrame = 0;

		// The prompt frames alternate every 8 frames.
		if(frameCount % 16 < 8)	pushFrame++;
		screen.drawRegion(g, sprites[5], pushWidth*pushFrame, 0, pushWidth, pushHeight, TextRenderer.width >> 1, GameListener.layout[3], 65, 1);

		// Sound icon
		final int iconWidth = sprites[4].getWidth()/2;
		final int iconHeight = sprites[4].getHeight();

		int copyrightWidth = TextRenderer.font.stringWidth(text.copyright[ text.copyright.length-1 ]);
		int alternativeButtonWidth = TextRenderer.font.stringWidth( text.gameButtons[ screen.leftSoftKey() ] );
		// Space taken by both soft key labels: twice the wider label plus four logo widths.
		int windowWidth = (Math.max( alternativeButtonWidth, TextRenderer.font.stringWidth( text.gameButtons[ screen.rightSoftKey() ] ) ) << 1) + logoImages[1].getWidth() * 4;

		// Print copyright strings, one line higher if they do not fit between the soft keys
		for(int i = text.copyright.length-1; i >= 0; i--)
		{
			if(copyrightWidth >= TextRenderer.width - windowWidth)
			{
				drawOutlinedText(g, text.copyright[i], TextRenderer.width >> 1, TextRenderer.height - 2 - (text.copyright.length-1 - i + 1) * (TextRenderer.fontHeight + 3), Graphics.HCENTER | Graphics.BOTTOM, 3355443, 16777215, 1, 1, 0, 0);
			}
			else
			{
				drawOutlinedText(g, text.copyright[i], TextRenderer.width >> 1, TextRenderer.height - 2 - (text.copyright.length-1 - i) * (TextRenderer.fontHeight + 3), Graphics.HCENTER | Graphics.BOTTOM, 3355443, 16777215, 1, 1, 0, 0);
			}
		}
		if(gameState.get(2) != 0)
		{
			screen.drawRegion(g, sprites[4], 0, 0, iconWidth, iconHeight, TextRenderer.charWidth/2, TextRenderer.height - footerHeight - TextRenderer.fontHeight/4, 18, 1);
		}

		if(subState == 2)
			paintConfirm(g);
	}

	public void paintIntro(Graphics g)
	{
		g.setColor(5128046);
		g.fillRect(0, 0, TextRenderer.width, TextRenderer.height);

		if(canvas.fullRepaint == true)
		{
			canvas.fullRepaint = false;
		}

		if(subState == 1)
		{
			paintLanguageSelect(g);
		}

		if(subState == 3)
		{
			paintSoundSelect(g);
		}
	}

	/** Get text line with biggest width.
	 * @param subTable Array of Strings.
	 * @return max Width
	 */
	public int maxTextWidth(String[] subTable)
	{
		// Null entries are skipped, and an empty array gives 0.
		int maxWidth = 0;
		for(int i = 0; i < subTable.length; i++)
		{
			if(subTable[i] == null)  continue;
			final int textWidth = TextRenderer.font.stringWidth(subTable[i]);
			if(maxWidth < textWidth)
				maxWidth = textWidth;
		}

		return maxWidth;
	}

	/**
	 * relative 1 adds the renderer's offset; the anchor is then applied through alignX and alignY.
	 */
	public void fillRoundRect(Graphics g, int x, int y, int w, int h, int arcWidth, int arcHeight, int anchor, int relative)
	{
		if(relative == 1)
		{
			x += TextRenderer.offsetX;
			y += TextRenderer.offsetY;
		}
		final int left = TextRenderer.alignX(x, w, anchor);
		g.fillRoundRect(left, TextRenderer.alignY(y, h, anchor), w, h, arcWidth, arcHeight);
	}

	public void drawText(Graphics g, String str, int x, int y, int anchor, int relative)
	{
		screen.drawString(g, str, x, y, anchor, relative);
	}

	/**
	 * Splits val into digits, lowest first, then draws from the highest, skipping leading zeros
	 * unless force is set; the last digit is always drawn. With val 7 and two digits, force false
	 * draws only 7 in the right cell, and force true draws 07. Glyph d is column d % 5, row d / 5
	 * of the image.
	 */
	public void drawNumber(Graphics g, int imageIdx, int val, int digits, int x, int y, int offsetX, int anchor, boolean force)
	{
		int[] stack = new int[digits];
		if(stack == null) { GameHost.reportError(null); return; }

		// Decimal digits, lowest first
		int valTemp = val;
		int numPos = 0;
		do
		{
			stack[numPos++] = (valTemp % 10);
		} while( (valTemp /= 10) > 0 );

		final int cW = sprites[imageIdx].getWidth() / 5, cH = sprites[imageIdx].getHeight() / 2;
		// offsetX adds extra spacing after each digit.
		final int scoreWidth = (cW + offsetX) * digits;
		x = TextRenderer.alignX(x, scoreWidth, anchor);
		y = TextRenderer.alignY(y, cH, anchor);

		// Leading zeros are only drawn if forced
		boolean colored = false;
		for(int i = digits-1;  i >= 0;  --i)
		{
			if(i == 0 || stack[i] > 0 || force == true)  colored = true;
			if(colored != true)
				continue;
			screen.drawRegion(g, sprites[imageIdx],
							cW * (stack[i] % 5), cH * (stack[i] / 5),
							cW, cH, x + (cW + offsetX)*(digits-1 - i), y, 17, 1);
		}
		stack = null;
	}

	/** Draws a framed box and returns its top. */
	public int drawFrame(Graphics g, int x, int y, int w, int h, int anchor, int relative)
	{
		// The inner fill is inset by 2 pixels on every side, leaving a 2-pixel border.
		final int left = TextRenderer.alignX(x, w, anchor);
		final int top = TextRenderer.alignY(y, h, anchor);

		// Outer border
		screen.setColor(g, 8274);
		fillRoundRect( g, left + 0, top + 0, w - 0, h - 0, 4, 4, 17, relative);

		// Inside
		screen.setColor(g, 11591176);
		fillRoundRect( g, left + 2, top + 2, w - 4, h - 4, 4, 4, 17, relative);

		return top;
	}

	/** Draws a centered menu box; a negative index highlights all lines. */
	public void drawMenuBox(Graphics g, String[] subTable, int selIndex)
	{
		// The height holds the lines plus one empty row above and one below, with 2 pixels between
		// rows.
		final int INNER_MENU_SIZE = subTable.length + 2;
		final int windowHeight = INNER_MENU_SIZE*TextRenderer.fontHeight + 2*(INNER_MENU_SIZE - 1);
		final int maxWidth = maxTextWidth( subTable ) + TextRenderer.charWidth * 4;

		final int posX = TextRenderer.width / 2;
		final int posY = drawFrame(g, posX, (TextRenderer.height - getFooterHeight())/2, maxWidth, windowHeight, 68, 1);
		int posY1 = posY + (TextRenderer.fontHeight + 2 + TextRenderer.fontHeight/2);

		for(int line = 0; line < subTable.length; line++)
		{
			int color = 858701;
			if(selIndex < 0 || line == selIndex)
			{
				color = 15084350;
			}

			screen.setColor(g, color);
			drawText(g, subTable[line], posX, posY1, 68, 1);
			posY1 += (TextRenderer.fontHeight+2);
		}
	}

	/** Draws a box with fixed lines followed by selectable choices. */
	public void drawChoices(Graphics g, String[] subTable0, String[] subTable1, int selIndex)
	{
		// Adds three extra rows: one above, one between the fixed lines and the choices, and one
		// below. The selected choice is shown in brackets.
		final int INNER_MENU_SIZE = subTable0.length + subTable1.length+3;
		final int windowHeight = INNER_MENU_SIZE*TextRenderer.fontHeight + 2*(INNER_MENU_SIZE - 1);
		int maxWidth = maxTextWidth( subTable0 );
		// Take the longest of the possible selections.
		if(maxWidth < maxTextWidth( subTable1 ) )
		{
			maxWidth = maxTextWidth( subTable1 );
		}

		maxWidth += TextRenderer.charWidth * 4;

		final int posX = TextRenderer.width / 2;
		final int posY = drawFrame(g, posX, (TextRenderer.height - getFooterHeight())/2, maxWidth, windowHeight, 68, 1);
		int posY1 = posY + (TextRenderer.fontHeight + 2 + TextRenderer.fontHeight/2);

		screen.setColor(g, 15084350);
		for(int line = 0; line < subTable0.length; line++)
		{
			drawText(g, subTable0[line], posX, posY1, 68, 1);
			posY1 += (TextRenderer.fontHeight+2);
		}

		// One empty line before the choices
		posY1 += TextRenderer.fontHeight+2;

		for(int line = 0; line < subTable1.length; line++)
		{
			String str = subTable1[line];

			int lineColor = 858701;
			if(line == selIndex)
			{
				lineColor = 15084350;
				str = new StringBuffer().append("[").append( subTable1[line] ).append("]").toString();
			}

			screen.setColor(g, lineColor);
			drawText(g, str, posX, posY1, 68, 1);
			posY1 += (TextRenderer.fontHeight+2);
		}
	}

}
