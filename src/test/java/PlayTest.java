/*
 * Plays one game from the first start to quitting on a single emulator, started once for the class
 * with sounds recorded. The tests run in name order, and each relies on the screen the one before
 * left. They press keys as a player would and check GameMain's modes, sub-states, counters by
 * their FrameTable ids, timers and the sounds that reach the recorder.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** What the player does, one step after another in one game, from the first start to quitting. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends Phone {

    /**
     * Replacing the sound player straight after start means every later play call is recorded, not
     * played.
     */
    @BeforeClass public static void startGame() throws Exception {
        start("memory");
        recordSounds();
    }

    @Test public void t01_firstStartShowsTheLanguageMenu() {
        waitUntil("the language menu", 20000, () -> GameMain.mode == 0 && GameMain.subState == 1);
        assertEquals(0, GameMain.languageIndex);
    }

    @Test public void t02_languageChoiceChangesTheTextsAndIsSaved() throws Exception {
        // Two DOWN presses from English reach index 2, French in LocalText.languages order.
        press(DOWN, DOWN);
        assertEquals(2, GameMain.languageIndex);
        press(CONFIRM);
        assertTrue(game().isLanguageChanging());
        waitUntil("the sound question", 10000, () -> GameMain.subState == 3);
        assertEquals("fr", GameMain.text.getLanguageCode());
        assertEquals("Oui", GameMain.text.yesNoLabels[0]);
        // Counter 6 is the language; savedCounter reads it from the record store, so the choice is
        // already saved.
        assertEquals(2, savedCounter(6));
    }

    @Test public void t03_soundIsSwitchedByTheQuestionAndByStar() throws Exception {
        softKeys(6, 7);
        // The left soft key answers yes to the sound question, so counter 2 becomes 1 and the
        // click, sound 6, is played.
        press(LEFT_SOFT);
        assertEquals(1, GameMain.gameState.get(2));
        assertTrue(GameMain.screen.isActive());
        assertTrue(sounds.played.contains(Integer.valueOf(6))); // the click
        waitUntil("the title", 20000, () -> GameMain.mode == 2 && GameMain.prevMode == 2);
        frames(2);
        assertTrue(sounds.played.contains(Integer.valueOf(0))); // the title music
        // The title music, sound 0, is the key kept for resume.
        assertEquals(0, heldSound());
        press(STAR);
        assertEquals(0, GameMain.gameState.get(2));
        assertFalse(GameMain.screen.isActive());
        sounds.played.removeAllElements();
        // With sound off, NEXT must send nothing to the player; STAR then restarts the held title
        // music.
        press(NEXT);
        assertTrue(sounds.played.isEmpty());
        press(STAR);
        assertTrue(GameMain.screen.isActive());
        assertTrue(sounds.played.contains(Integer.valueOf(0)));
    }

    @Test public void t04_titleAsksBeforeQuitting() {
        assertNotNull(GameMain.sprites[GameMain.gameState.get(7)]);
        softKeys(2, 1);
        press(LEFT_SOFT);
        assertEquals(2, GameMain.subState);
        // confirmFlag 1 means no is chosen, so CONFIRM closes the question and the MIDlet keeps
        // running.
        assertEquals(1, GameMain.confirmFlag); // "no" is chosen
        press(CONFIRM);
        assertEquals(0, GameMain.subState);
        assertFalse(GameCanvasBase.getInstance().isDestroyed());
    }

    @Test public void t05_loadingCanBeHeldByItsQuitQuestion() {
        sounds.played.removeAllElements();
        softKeys(2, 1);
        press(RIGHT_SOFT);
        waitUntil("the loading screen", 5000, () -> GameMain.mode == 1 && GameMain.prevMode == 1);
        assertEquals(1, GameMain.loadMode);
        softKeys(2, 0);
        // The left soft key during loading opens its quit question, loadPhase 1, and loadDone
        // stays the same over five frames.
        press(LEFT_SOFT);
        assertEquals(1, GameMain.loadPhase);
        int done = GameMain.loadDone;
        frames(5);
        assertEquals(done, GameMain.loadDone);
        // Answering no sets loadPhase back to 0, and loading runs on to loadTotal.
        press(CONFIRM); // no
        assertEquals(0, GameMain.loadPhase);
        waitUntil("loading to end", 30000, () -> GameMain.mode == 3);
        assertEquals(GameMain.loadTotal, GameMain.loadDone);
    }

    @Test public void t06_newPetStartsAndAnimates() {
        petScreen();
        assertEquals(0, GameMain.gameState.get(1));
        assertEquals(1, GameMain.gameState.get(34));
        // Timer 2 drives the hunger event, script 30.
        assertTrue(GameMain.timers.isActive(2));
        assertNotNull(GameMain.sprites[78]);
        // musicIds hold sound keys; the player receives only their low byte, the sound index.
        assertTrue(sounds.played.contains(Integer.valueOf(ScreenRects.musicIds[0] & 0xFF))); // script music
        int frame = GameMain.actors[0].lastFrame();
        frames(20);
        assertTrue(GameMain.actors[0].lastFrame() > frame);
    }

    @Test public void t07_iconMenuRunsAnIconAndCloses() {
        // RIGHT on the idle pet screen opens the icon menu at icon 0; a second RIGHT moves to icon
        // 1, feeding.
        press(RIGHT);
        assertEquals(1, GameMain.subState);
        assertEquals(0, GameMain.cursor);
        press(RIGHT);
        assertEquals(1, GameMain.cursor);
        int hunger = GameMain.gameState.get(13);
        press(CONFIRM);
        waitUntil("the feeding", 20000, () -> GameMain.subState == 1 && GameMain.script.isFinished());
        assertEquals(hunger + 1, GameMain.gameState.get(13));
        press(BACK);
        assertEquals(0, GameMain.subState);
        press(RIGHT);
        assertEquals(1, GameMain.subState);
        // Moving timer 0's start 20 seconds earlier lets the menu close by its idle time-out
        // within the 5-second wait.
        GameMain.timers.shiftStart(0, -20000);
        waitUntil("the idle time-out", 5000, () -> GameMain.subState == 0);
    }

    @Test public void t08_clockSlidesInAndOut() {
        petScreen();
        // CONFIRM on the idle pet screen slides the clock in and sets counter 48; CONFIRM again
        // hides the clock and clears the counter.
        press(CONFIRM);
        waitUntil("the clock", 5000, () -> GameMain.slideState == 1);
        assertEquals(2, GameMain.subState);
        assertEquals(1, GameMain.gameState.get(48));
        press(CONFIRM);
        petScreen();
        assertEquals(0, GameMain.gameState.get(48));
    }

    @Test public void t09_statusPanelPagesAndCloses() {
        press(RIGHT, CONFIRM);
        waitUntil("the status panel", 5000, () -> (GameMain.actionFlags & 2) != 0);
        assertEquals(0, GameMain.optionIndex);
        press(RIGHT);
        assertEquals(1, GameMain.optionIndex);
        // Two LEFT presses from page 1 wrap to page 3, so pages 0 to 3 form a ring.
        press(LEFT, LEFT);
        assertEquals(3, GameMain.optionIndex);
        press(BACK);
        waitUntil("the panel to close", 5000, () -> GameMain.script.isFinished());
        press(CONFIRM);
        waitUntil("the status panel", 5000, () -> (GameMain.actionFlags & 2) != 0);
        // This time the panel is left to close by its own time-out.
        GameMain.timers.shiftStart(0, -20000);
        waitUntil("the panel's time-out", 5000, () -> GameMain.script.isFinished());
        press(BACK);
        petScreen();
    }

    @Test public void t11_eventTimersFireAndAClockSetBackShiftsThem() {
        int hunger = GameMain.gameState.get(13);
        // Moving timer 2's start a minute earlier runs the hunger event, lowering counter 13 by
        // one; after it the timer is not due again.
        GameMain.timers.shiftStart(2, -60000);
        waitUntil("event 2", 5000, () -> GameMain.gameState.get(13) == hunger - 1);
        assertFalse(GameMain.timers.isDue(2, GameClock.now()));
        petScreen();
        long due = GameMain.timers.dueTime(3);
        int happy = GameMain.gameState.get(14);
        // Counter 8 is the clock offset in seconds. At -3600 the game sees its clock go back an
        // hour, asks to resume, runs script 29 (which lowers happy counter 14) and moves timer 3's
        // due time more than 3500 seconds earlier.
        GameMain.gameState.set(8, -3600); // the phone's clock goes back an hour
        waitUntil("the resume question", 5000, () -> game().getState() == 3);
        press(CONFIRM);
        waitUntil("script 29", 10000, () -> GameMain.gameState.get(14) == happy - 1);
        assertTrue(GameMain.timers.dueTime(3) < due - 3500000L);
        petScreen();
    }

    @Test public void t13_optionsMenuOpensFromThePetScreen() {
        press(LEFT_SOFT);
        waitUntil("the options menu", 5000, () -> GameMain.mode == 4 && GameMain.subState == 0);
        // Five entries, because no Extra-Label property was given.
        assertEquals(5, GameMain.text.mainMenu.length);
    }

    @Test public void t14_settingsSwitchSoundLabelsColourAndLanguage() {
        press(CONFIRM);
        assertEquals(1, GameMain.subState);
        int sound = GameMain.gameState.get(2);
        press(CONFIRM);
        // Each setting changes on CONFIRM: sound and labels flip by XOR with 1, and the colour
        // steps modulo the four variants.
        assertEquals(sound ^ 1, GameMain.gameState.get(2));
        press(DOWN);
        int labels = GameMain.gameState.get(4);
        press(CONFIRM);
        assertEquals(labels ^ 1, GameMain.gameState.get(4));
        press(DOWN);
        int colour = GameMain.gameState.get(7);
        press(CONFIRM);
        assertEquals((colour + 1) % 4, GameMain.gameState.get(7));
        press(DOWN, CONFIRM);
        assertEquals(7, GameMain.subState);
        // The fourth entry opened the language list, sub-state 7; two UP presses from French reach
        // English, index 0.
        press(UP, UP, CONFIRM);
        waitUntil("the settings again", 10000, () -> GameMain.subState == 1);
        assertEquals("en", GameMain.text.getLanguageCode());
        press(BACK);
        assertEquals(0, GameMain.subState);
        press(BACK);
        petScreen();
        // After the colour change, the pet screen has sprite 70 + 2 * colour and sprite 78 loaded.
        assertNotNull(GameMain.sprites[70 + 2 * GameMain.gameState.get(7)]);
        assertNotNull(GameMain.sprites[78]);
    }

    @Test public void t15_helpPagesWrapScrollAndTurn() {
        press(LEFT_SOFT);
        waitUntil("the options menu", 5000, () -> GameMain.mode == 4 && GameMain.subState == 0);
        press(DOWN, CONFIRM);
        assertEquals(2, GameMain.subState);
        // Every wrapped help line must fit the screen width less two character widths, and there
        // must be more lines than fit on the screen, so the text scrolls.
        for (int i = 0; i < GameMain.menuItems.length; i++)
            assertTrue(TextRenderer.font.stringWidth(GameMain.menuItems[i]) <= TextRenderer.width - TextRenderer.charWidth * 2);
        assertTrue(GameMain.menuItems.length > GameMain.visibleLines);
        press(DOWN);
        assertTrue(GameMain.menuSelection > 0);
        String[] first = GameMain.menuItems;
        // RIGHT turns to help page 1, resets the selection to 0 and shows other text; LEFT turns
        // back.
        press(RIGHT);
        assertEquals(1, GameMain.helpPage);
        assertEquals(0, GameMain.menuSelection);
        assertFalse(first[0].equals(GameMain.menuItems[0]));
        press(LEFT);
        assertEquals(0, GameMain.helpPage);
        press(CONFIRM);
        assertEquals(0, GameMain.subState);
    }

    @Test public void t16_aboutShowsTheNameAndVersion() {
        // Each entry returns to the options menu at sub-state 0, and one DOWN then reaches the
        // next entry.
        press(DOWN, CONFIRM); // from help
        assertEquals(3, GameMain.subState);
        StringBuffer credits = new StringBuffer();
        for (int i = 0; i < GameMain.text.credits.length; i++) credits.append(GameMain.text.credits[i]).append(' ');
        assertTrue(credits.toString().indexOf("Pocket Pet Keeper") >= 0);
        assertTrue(credits.toString().indexOf("1.0.0") >= 0);
        press(CONFIRM);
        assertEquals(0, GameMain.subState);
    }

    @Test public void t17_resetStartsANewPetFromTheTitle() {
        press(DOWN, CONFIRM); // from about
        assertEquals(4, GameMain.subState);
        // The reset question opens with no chosen; DOWN then CONFIRM answers yes, shows sub-state
        // 8 and sets counter 1, so script 7 starts a new pet.
        assertEquals(1, GameMain.menuSelection); // "no" is chosen
        press(DOWN, CONFIRM);
        assertEquals(8, GameMain.subState);
        assertEquals(1, GameMain.gameState.get(1));
        press(CONFIRM);
        waitUntil("the title", 20000, () -> GameMain.mode == 2 && GameMain.prevMode == 2);
        softKeys(2, 1);
        press(RIGHT_SOFT);
        petScreen();
        // Counter 1 is 0 again once the new pet has started.
        assertEquals(0, GameMain.gameState.get(1));
    }

    @Test public void t18_pauseUndoesAHalfRunScriptAndAsksToResume() throws Exception {
        int choice = GameMain.gameState.get(39);
        press(LEFT);
        // LEFT opens the icon menu on icon 6, the light, whose script asks yes/no and changes
        // counter 39.
        assertEquals(6, GameMain.cursor);
        press(CONFIRM); // the light: a yes/no question
        waitUntil("the question", 5000, () -> (GameMain.actionFlags & 1) != 0);
        assertFalse(choice == GameMain.gameState.get(39));
        // Hiding the canvas mid-script rolls counter 39 back to its value from before the script,
        // saves that value and drops the held sound.
        canvas().hideNotify();
        assertEquals(choice, GameMain.gameState.get(39));
        assertEquals(choice, savedCounter(39));
        assertEquals(-1, heldSound());
        // Showing the canvas again brings the resume question, state 3; CONFIRM returns to state
        // 0.
        canvas().showNotify();
        waitUntil("the resume question", 5000, () -> game().getState() == 3);
        press(CONFIRM);
        assertEquals(0, game().getState());
        petScreen();
    }

    @Test public void t19_quitEndsTheGame() {
        press(LEFT_SOFT);
        waitUntil("the options menu", 5000, () -> GameMain.mode == 4 && GameMain.subState == 0);
        // UP reaches the quit entry, sub-state 5; as in the reset question, DOWN moves from no to
        // yes.
        press(UP, CONFIRM);
        assertEquals(5, GameMain.subState);
        press(DOWN);
        canvas().keyPressed(CONFIRM); // the game ends before the key is let go
        waitUntil("the end", 5000, () -> GameCanvasBase.getInstance().isDestroyed());
    }
}
