import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The save across runs: each run is a new JVM with MicroEmulator's file record store in a temporary home. */
public class RestartTest {

    /** One run of the game; prints what the test reads, then ends the JVM. */
    public static void main(String[] args) throws Exception {
        try {
            play(args[0]);
        } finally {
            System.exit(0);
        }
    }

    static void play(String action) throws Exception {
        Phone.start("file");
        Phone.waitUntil("the first screen", 20000, () -> GameMain.mode == 0 && GameMain.subState != 0);
        if (GameMain.subState == 1) System.out.println("LANGUAGE MENU");
        if (action.equals("damage")) {
            RecordStore store = RecordStore.openRecordStore("record", false);
            byte[] timers = store.getRecord(2);
            timers[timers.length / 2] ^= 0x55;
            store.setRecord(2, timers, 0, timers.length);
            store.closeRecordStore();
            Runtime.getRuntime().halt(0); // ends before the game could save again
        }
        Phone.toPetScreen();
        if (action.equals("quit")) {
            // feed the pet: icon 1
            Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.CONFIRM);
            Phone.waitUntil("the feeding", 20000, () -> GameMain.subState == 1 && GameMain.script.isFinished());
            Phone.press(Phone.BACK);
            Phone.petScreen();
        }
        print();
        if (action.equals("quit")) {
            Phone.press(Phone.LEFT_SOFT);
            Phone.waitUntil("the options menu", 20000, () -> GameMain.mode == 4 && GameMain.subState == 0);
            Phone.press(Phone.UP, Phone.CONFIRM, Phone.DOWN);
            Phone.canvas().keyPressed(Phone.CONFIRM);
            Phone.waitUntil("the end", 10000, () -> GameCanvasBase.getInstance().isDestroyed());
            Phone.sleep(2000); // the emulator may still be writing its record store

        }
        if (action.equals("close")) {
            // the event timer 2 (60 s) falls due a second from now; the phone hides the game and ends it
            GameMain.timers.shiftStart(2, -59000);
            Phone.canvas().hideNotify();
        }
    }

    /** Prints the counters but the stored clock (9, 10), and the event timers (2..32, 24 bytes each). */
    static void print() {
        StringBuffer counters = new StringBuffer("COUNTERS");
        for (int i = 0; i < 49; i++) if (i != 9 && i != 10) counters.append(' ').append(GameMain.gameState.get(i));
        System.out.println(counters);
        System.out.println("TIMERS " + Arrays.toString(Arrays.copyOfRange(GameMain.timers.toBytes(), 2 * 24, 33 * 24)));
    }

    /** Runs the game once; answers its counters line, timers line and whether it showed the language menu. */
    static String[] run(File home, String action) throws Exception {
        Process p = new ProcessBuilder("java", "-Djava.awt.headless=true", "-Duser.home=" + home,
            "-cp", System.getProperty("java.class.path"), "RestartTest", action).redirectErrorStream(true).start();
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String[] seen = new String[3];
        for (String line; (line = in.readLine()) != null; ) {
            if (line.startsWith("COUNTERS ")) seen[0] = line;
            if (line.startsWith("TIMERS ")) seen[1] = line;
            if (line.equals("LANGUAGE MENU")) seen[2] = line;
        }
        p.waitFor();
        return seen;
    }

    static int counter(String line, int id) {
        return Integer.parseInt(line.split(" ")[1 + id - (id > 10 ? 2 : 0)]);
    }

    @Test public void countersAndTimersComeBackAfterQuitting() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        String[] first = run(home, "quit");
        String[] second = run(home, "look");
        assertEquals(3, counter(first[0], 13)); // fed once from 2
        assertEquals(first[0], second[0]);
        assertEquals(first[1], second[1]);
        assertEquals(null, second[2]);
    }

    @Test public void eventsThatFellDueWhileClosedRunOnTheNextStart() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        String[] first = run(home, "close");
        String[] second = run(home, "look");
        // event script 30 lowered the hunger gauge and started its timer again
        assertEquals(counter(first[0], 13) - 1, counter(second[0], 13));
        assertFalse(first[1].equals(second[1]));
    }

    @Test public void aDamagedStoreStartsAFreshSave() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        String[] first = run(home, "quit");
        run(home, "damage");
        String[] second = run(home, "look");
        assertEquals("LANGUAGE MENU", second[2]);
        assertEquals(3, counter(first[0], 13));
        assertEquals(2, counter(second[0], 13));
    }
}
