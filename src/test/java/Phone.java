import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.microemu.app.Headless;

/**
 * Test helper: starts GameMain in MicroEmulator's Headless runner inside this JVM (its classes and
 * statics are the test's own) and presses keys on the game's canvas as a player would.
 */
public class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int NEXT = '1', CONFIRM = '2', BACK = '3', STAR = '*';

    /**
     * Starts the game with the JAD's properties plus the extra "name: value" lines, less those named
     * by an extra "-name"; rms is "memory" or "file".
     */
    static void start(String rms, String... extraProperties) throws Exception {
        final File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        BufferedReader in = new BufferedReader(new InputStreamReader(Phone.class.getResourceAsStream("/game.jad"), "ISO-8859-1"));
        OutputStream out = new FileOutputStream(jad);
        List<String> extras = Arrays.asList(extraProperties);
        for (String line; (line = in.readLine()) != null; )
            if (!extras.contains("-" + line.split(":")[0])) out.write((line + "\n").getBytes("ISO-8859-1"));
        for (String line : extraProperties) if (!line.startsWith("-")) out.write((line + "\n").getBytes("ISO-8859-1"));
        out.close();
        in.close();
        final String[] args = { "--rms", rms, "--appclassloader", "system", "GameMain", "--propertiesjad", jad.getPath() };
        Thread thread = new Thread() {
            public void run() { Headless.main(args); }
        };
        thread.setDaemon(true);
        thread.start();
        waitUntil("the game loop runs", 30000, () -> GameCanvasBase.getInstance() != null && GameMain.frameCount > 2);
    }

    static GameHost canvas() { return GameCanvasBase.getInstance().canvas; }

    static GameMain game() { return (GameMain) GameCanvasBase.getInstance(); }

    /** Answers the first screens as a player would (first language, sound off) and starts the pet. */
    static void toPetScreen() {
        waitUntil("the language menu or the sound question", 20000,
            () -> GameMain.mode == 0 && (GameMain.subState == 1 || GameMain.subState == 3));
        if (GameMain.subState == 1) press(CONFIRM);
        softKeys(6, 7);
        press(RIGHT_SOFT);
        waitUntil("the title", 20000, () -> GameMain.mode == 2 && GameMain.prevMode == 2);
        softKeys(2, 1);
        press(RIGHT_SOFT);
        petScreen();
    }

    /** Waits until the pet screen is idle: no script running, no menu open. */
    static void petScreen() {
        waitUntil("the pet screen", 60000, () -> GameMain.mode == 3 && GameMain.prevMode == 3
            && GameMain.subState == 0 && GameMain.script.isFinished());
        softKeys(3, 0);
    }

    /** Waits until the soft keys show these labels, so that a soft key press is not dropped. */
    static void softKeys(int left, int right) {
        waitUntil("soft keys " + left + "/" + right, 10000,
            () -> GameMain.screen.leftSoftKey() == left && GameMain.screen.rightSoftKey() == right);
    }

    /** Counter id as the save store holds it now: record 0 is a length, then one int a counter. */
    static int savedCounter(int id) throws Exception {
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("record", false);
        byte[] state = store.getRecord(1);
        store.closeRecordStore();
        return new java.io.DataInputStream(new java.io.ByteArrayInputStream(state, 4 + id * 4, 4)).readInt();
    }

    /** Records the sounds that reach the sound player. */
    static class Sounds extends SoundPlayer {
        final Vector<Integer> played = new Vector<Integer>();
        public void play(int soundIndex, boolean startOver) { played.addElement(soundIndex); }
    }

    static Sounds sounds = new Sounds();

    /** Puts the recorder in the place of the screen's sound player. */
    static void recordSounds() throws Exception {
        sounds.load(ScreenRects.soundFiles, ScreenRects.soundGroups, ScreenRects.soundPriorities, ScreenRects.soundLoops, null);
        Field player = TextRenderer.class.getDeclaredField("player");
        player.setAccessible(true);
        player.set(GameMain.screen, sounds);
    }

    /** The sound key kept for resume, -1 for none. */
    static int heldSound() throws Exception {
        Field held = TextRenderer.class.getDeclaredField("heldKey");
        held.setAccessible(true);
        return held.getInt(GameMain.screen);
    }

    interface Condition { boolean holds(); }

    static void waitUntil(String what, long millis, Condition condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting until " + what);
            sleep(20);
        }
    }

    static void frames(int count) {
        final int target = GameMain.frameCount + count;
        waitUntil(count + " frames", 10000 + count * 200L, () -> GameMain.frameCount >= target);
    }

    /** Presses and releases a key, giving the game two frames to read it. */
    static void press(int keyCode) {
        canvas().keyPressed(keyCode);
        frames(2);
        canvas().keyReleased(keyCode);
        frames(1);
    }

    static void press(int... keyCodes) {
        for (int keyCode : keyCodes) press(keyCode);
    }

    static void sleep(long millis) {
        try { Thread.sleep(millis); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }
}
