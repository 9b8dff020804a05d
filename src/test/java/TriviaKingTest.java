/*
 * Plays each feature as a player would, driving the MIDlet inside MicroEmulator's headless host.
 * Each test starts the MIDlet and then works through static helpers that poll the current screen
 * every 20 ms until a title, type or list item appears, failing once 10 seconds have passed. Keys
 * and commands are sent to screens directly, and private game state such as score, points and the
 * current question is read by reflection. The static midlet field ties these helpers together, so
 * it must be set by start or awaitInitialized before any helper runs.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.net.Socket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.SoftKeys;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Each feature as a player uses it: the MIDlet starts in MicroEmulator's headless host with the
 * shipped JAD and a fresh memory record store.
 */
public class TriviaKingTest {
    /**
     * Set only by awaitInitialized; current, select and every helper built on them read it.
     */
    static TriviaKing midlet;

    /** Starts the MIDlet as the host does and waits until initialize() has finished. */
    static void start() {
        // "--rms memory" keeps record stores in memory, and "--propertiesjad" supplies the
        // application properties from the shipped JAD.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "TriviaKing",
            "--propertiesjad", "src/main/jad/TriviaKing.jad"});
        // The wait is for the initialized flag, not just for the MIDlet to exist, so tests never
        // meet a half-built screen.
        awaitInitialized();
    }

    static void awaitInitialized() {
        long end = System.currentTimeMillis() + 10000;
        // The instanceof check comes first, so the cast only runs once the host's current MIDlet
        // is a TriviaKing.
        while (!(MIDletBridge.getCurrentMIDlet() instanceof TriviaKing
            && ((TriviaKing) MIDletBridge.getCurrentMIDlet()).initialized)) {
            pause(end, "initialize()");
        }
        // Read again here so that after a restart midlet points to the new instance, not the old
        // one.
        midlet = (TriviaKing) MIDletBridge.getCurrentMIDlet();
    }

    /** Starts, skips the splash with a key, dismisses the trial notice and returns its text. */
    static String startAtMainMenu() {
        start();
        return skipSplash();
    }

    static String skipSplash() {
        // Key 0 leaves the splash; the Trial alert follows, and after OK the main menu is awaited
        // by its title before returning.
        waitFor(SplashScreen.class).keyPressed(Canvas.KEY_NUM0);
        Alert trial = (Alert) waitFor("Trial");
        SoftKeys.press(trial, "OK");
        waitFor("TriviaKing");
        // The notice is read after it is dismissed; with the expired record planted it reads "This
        // is a trial version. 0 days remain."
        return trial.getString();
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static Displayable waitFor(String title) {
        long end = System.currentTimeMillis() + 10000;
        // The null check comes first because nothing may be on screen yet; a screen with a null
        // title simply keeps the loop waiting.
        while (current() == null || !title.equals(current().getTitle())) {
            pause(end, title);
        }
        return current();
    }

    static <T> T waitFor(Class<T> type) {
        long end = System.currentTimeMillis() + 10000;
        // isInstance is false for null, so an empty display just keeps waiting.
        while (!type.isInstance(current())) {
            pause(end, type.getName());
        }
        return type.cast(current());
    }

    /** Selects the item with this text in the list on screen. */
    static void select(String item) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The screen is fetched again on every pass because it can change while waiting; a
            // list that lacks the item is polled again until the deadline.
            if (current() instanceof List) {
                List list = (List) current();
                for (int i = 0; i < list.size(); i++) {
                    if (list.getString(i).equals(item)) {
                        list.setSelectedIndex(i, true);
                        // The selected index is set first, then the list is handed with
                        // SELECT_COMMAND to the MIDlet's commandAction, as pressing select on an
                        // implicit list would.
                        midlet.commandAction(List.SELECT_COMMAND, list);
                        return;
                    }
                }
            }
            pause(end, "a list with " + item);
        }
    }

    static Object field(Object owner, String name) {
        try {
            // getDeclaredField searches only the owner's own class, not its superclasses; any
            // failure becomes an AssertionError carrying the cause.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        }
        catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Answers the question on screen with its right choice, or else with a wrong one. */
    static void answer(QuestionCanvas game, boolean right) {
        Object question = field(game, "currentQuestion");
        String[] choices = (String[]) field(question, "choices");
        for (int i = 0; i < choices.length; i++) {
            // Comparing with right picks the first choice equal to correctAnswer when right is
            // true, or the first that differs when false; if none qualifies, no key is pressed.
            if (choices[i].equals(field(question, "correctAnswer")) == right) {
                // The key codes for 1 to 9 run in sequence, so choice i gets key i+1; the third
                // choice, at index 2, presses 3.
                game.keyPressed(Canvas.KEY_NUM1 + i);
                return;
            }
        }
    }

    static int points(QuestionCanvas game) {
        return ((Integer) field(field(game, "currentQuestion"), "points")).intValue();
    }

    static byte[] record(String store) throws Exception {
        // With false the store must already exist; only record 1, the first one added, is read.
        RecordStore records = RecordStore.openRecordStore(store, false);
        byte[] data = records.getRecord(1);
        records.closeRecordStore();
        return data;
    }

    /** Fails once the deadline has passed, else waits a moment before the next look. */
    static void pause(long deadline, String what) {
        // The deadline is checked before sleeping, and the message names what was awaited, such as
        // "waited for Trial".
        assertTrue("waited for " + what, System.currentTimeMillis() < deadline);
        sleep(20);
    }

    static void sleep(long millis) {
        try {
            // An interrupt is ignored, since the caller's loop just looks again.
            Thread.sleep(millis);
        }
        catch (InterruptedException e) {}
    }

    @Test
    public void startShowsSplashThenMainMenuWithTrialNotice() {
        start();
        waitFor(SplashScreen.class);
        Alert trial = (Alert) waitFor("Trial");
        assertEquals("This is a trial version. 30 days remain.", trial.getString());
        SoftKeys.press(trial, "OK");
        List menu = (List) waitFor("TriviaKing");
        assertEquals("New Game", menu.getString(0));
        assertEquals("Sound Off", menu.getString(1));
    }

    @Test
    public void expiredTrialShowsNoDaysAndOpensNothingButExitWorks() throws Exception {
        start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Thirty-one days in milliseconds is 2,678,400,000, more than an int holds, so 31L keeps
        // the product in long arithmetic; this timestamp becomes the trial store's first record
        // before the splash is skipped.
        new DataOutputStream(out).writeLong(System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000);
        RecordStore store = RecordStore.openRecordStore("trial", true);
        store.addRecord(out.toByteArray(), 0, out.size());
        store.closeRecordStore();
        assertEquals("This is a trial version. 0 days remain.", skipSplash());

        select("New Game");
        select("Help");
        // The pause gives any screen that New Game or Help might open time to appear before
        // checking that the menu is still showing.
        sleep(300);
        assertEquals("TriviaKing", current().getTitle());
        SoftKeys.press(current(), "Exit");
        // Exit must destroy the MIDlet, so the host no longer reports it as current.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void categoryGameAddsPointsOfRightAnswersUntilGameOver() {
        startAtMainMenu();
        select("New Game");
        select("History");
        QuestionCanvas game = waitFor(QuestionCanvas.class);
        int expected = 0;
        for (int i = 0; i < 4; i++) {
            assertFalse((Boolean) field(game, "finished"));
            if (i != 1) {
                // Points are read before answering, because the answer moves the game on to the
                // next question; the second question is answered wrong and adds nothing.
                expected += points(game);
            }
            answer(game, i != 1);
            assertEquals(expected, field(game, "score"));
        }
        assertTrue((Boolean) field(game, "finished"));
    }

    @Test
    public void stakesPlaysBundledSetWhereRightSetsScoreAndWrongEnds() {
        startAtMainMenu();
        select("New Game");
        select("Stakes");
        waitFor("Stakes");
        select("Play");
        QuestionCanvas game = waitFor(QuestionCanvas.class);
        // The bundled set's first two questions are worth 100 and 250; a right answer makes the
        // score 100, and a wrong one keeps it at 100 and ends the game.
        assertEquals(100, points(game));
        answer(game, true);
        assertEquals(250, points(game));
        assertEquals(100, field(game, "score"));
        answer(game, false);
        assertEquals(100, field(game, "score"));
        assertTrue((Boolean) field(game, "finished"));
    }

    @Test
    public void soundOffIsStoredAndRestoredOnNextStart() throws Exception {
        startAtMainMenu();
        select("Sound Off");
        assertEquals("Sound On", ((List) current()).getString(1));
        // Sound off is stored as byte 0 in the first record of the "sound" store.
        assertEquals(0, record("sound")[0]);
        SoftKeys.press(current(), "Exit");

        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // The restart keeps the in-memory record store, so seeing Sound On again shows the stored
        // setting was read back.
        awaitInitialized();
        skipSplash();
        assertEquals("Sound On", ((List) current()).getString(1));
        select("Sound On");
        assertEquals("Sound Off", ((List) current()).getString(1));
    }

    @Test
    public void helpAndAboutOpenAlerts() {
        startAtMainMenu();
        select("Help");
        assertTrue(((Alert) waitFor("Help")).getString().startsWith(
            "Pick a category and answer each question with keys 1 to 5.\nScroll"));
        SoftKeys.press(current(), "OK");
        select("About");
        assertTrue(((Alert) waitFor("About")).getString().indexOf("version 1.0.0") > -1);
    }

    @Test
    public void checkAndDownloadAgainstTheStandIn() throws Exception {
        startAtMainMenu();
        select("New Game");
        select("Stakes");
        // The server runs in a separate JVM in source-file mode on port 8089, serving
        // stubs/StakesSet; the loop below polls that port for up to 30 seconds.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "stubs/StakesServer.java", "8089", "stubs/StakesSet").inheritIO().start();
        try {
            long end = System.currentTimeMillis() + 30000;
            while (true) {
                try {
                    new Socket("localhost", 8089).close();
                    break;
                }
                catch (Exception e) {
                    pause(end, "the stand-in");
                }
            }
            select("Check for Update");
            Displayable form = waitFor("Check for Update");
            // While an update is on offer the form has No rather than Back, and No returns to
            // Stakes.
            assertNull(SoftKeys.find(form, "Back"));
            SoftKeys.press(form, "No");
            waitFor("Stakes");
            select("Check for Update");
            SoftKeys.press(waitFor("Check for Update"), "Yes");
            Alert done = waitFor(Alert.class);
            assertEquals("Check for Update", done.getTitle());
            assertEquals("The new Stakes questions are ready to play.", done.getString());
            // The downloaded set is saved in the "stakesset" store, so Play now starts on its
            // 200-point question instead of the bundled 100.
            assertTrue(new String(record("stakesset")).startsWith("stakes\n200|"));
            SoftKeys.press(done, "OK");
            waitFor("Stakes");

            select("Play");
            assertEquals(200, points(waitFor(QuestionCanvas.class)));
            SoftKeys.press(current(), "Back");

            select("Stakes");
            select("Check for Update");
            form = waitFor("Check for Update");
            // Once the set is current the form offers no Yes, only Back.
            assertNull(SoftKeys.find(form, "Yes"));
            SoftKeys.press(form, "Back");
        }
        finally {
            server.destroy();
            // Waiting for the process to end frees the port, so the next check cannot connect and
            // must show an Error alert.
            server.waitFor();
        }
        waitFor("Stakes");
        select("Check for Update");
        SoftKeys.press(waitFor("Error"), "OK");
        waitFor("Stakes");
    }

    @Test
    public void backReturnsToTheScreenAbove() {
        startAtMainMenu();
        select("New Game");
        select("Geography");
        SoftKeys.press(waitFor(QuestionCanvas.class), "Back");
        waitFor("Categories");
        select("Stakes");
        SoftKeys.press(waitFor("Stakes"), "Back");
        SoftKeys.press(waitFor("Categories"), "Back");
        waitFor("TriviaKing");
    }

    @Test
    public void resumeReturnsToTheScreenLeft() throws Exception {
        startAtMainMenu();
        select("New Game");
        waitFor("Categories");
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        // The MIDlet is paused and another screen takes the display, as an incoming call would;
        // startApp must bring Categories back.
        Display.getDisplay(midlet).setCurrent(new Alert("Call"));
        MIDletBridge.getMIDletAccess(midlet).startApp();
        waitFor("Categories");
    }
}
