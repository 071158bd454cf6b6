import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** With the label property set, the main menu has a sixth entry that opens the dialog and returns. */
public class DialogTest extends Phone {

    @Test public void theExtraEntryOpensTheDialogAndComesBack() throws Exception {
        start("memory", "Extra-Label: More");
        toPetScreen();
        press(LEFT_SOFT);
        waitUntil("the options menu", 5000, () -> GameMain.mode == 4 && GameMain.subState == 0);
        assertEquals(6, GameMain.text.mainMenu.length);
        assertEquals("MORE", GameMain.text.mainMenu[5]);
        press(UP);
        canvas().keyPressed(CONFIRM); // the game stops while the dialog is shown
        final Display display = Display.getDisplay(game());
        waitUntil("the dialog", 5000, () -> display.getCurrent() instanceof DialogScreen);
        canvas().keyReleased(CONFIRM);
        ((DialogScreen) display.getCurrent()).keyPressed(RIGHT_SOFT);
        waitUntil("the game's screen", 5000, () -> display.getCurrent() == canvas());
        waitUntil("the resume question", 5000, () -> game().getState() == 3);
        press(CONFIRM);
        assertEquals(0, game().getState());
        assertEquals(4, GameMain.mode);
        assertEquals(0, GameMain.subState);
    }
}
