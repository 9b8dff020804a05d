/*
 * Runs a trivia game MIDlet. On first start it shows one or two chained splash screens and starts
 * a thread that builds the localized menus, commands, category table and question canvas, then
 * sets initialized, which the splash screens wait for before showing the main menu. commandAction
 * drives all navigation between the main menu, category list, stakes menu and forms. Question
 * loading, the update check and the question download each run on their own thread behind a
 * loading form, and the shared busy flag lets the back command cancel their final screen switch.
 * The sound setting, downloaded questions, their timestamp and the trial start each live in a
 * separate record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Trivia game MIDlet. Offers question categories, a sound setting,
 * downloadable "Stakes" questions and an optional trial period.
 */
public class TriviaKing extends MIDlet implements CommandListener, Runnable {
    /**
     * Default address for the question server, replaced in initialize by the ServletUrl
     * application property when it is set.
     */
    private static String servletUrl = "http://www.examplegames.example/midp/triviaking/stakes.jsp";
    /**
     * Localized strings, assigned once in initialize; commandAction compares menu labels against
     * these values, so labels and lookups must come from the same bundle.
     */
    static Localizer strings;
    /**
     * Screen saved by pauseApp and restored, then cleared, by the next startApp.
     */
    private Displayable previousScreen;
    /**
     * False until the first startApp; any later startApp is a resume and skips the splash and
     * initialization.
     */
    private boolean started = false;
    private Command exitCommand;
    private Command backCommand;
    private Command selectCommand;
    private Command yesCommand;
    private Command noCommand;
    private Image iconImage;
    private Image soundIcon;
    private List mainMenu = new List("", List.IMPLICIT);
    private List categoryList;
    private List stakesMenu;
    private Form updateForm;
    private Form loadingForm;
    private QuestionCanvas game;
    /**
     * Polled by SplashScreen.dismiss, which waits until this is true before showing the next
     * screen.
     */
    public boolean initialized = false;
    /**
     * Set by showTrialNotice when less than one day is left; while true, the selection branches of
     * commandAction do nothing.
     */
    private boolean trialExpired = false;
    /**
     * True while a background load or network call runs. The back command clears it, and each
     * worker thread switches the display only if it is still true, so a task the user left no
     * longer takes over the screen.
     */
    private boolean busy = false;
    /**
     * Maps each category label shown in categoryList to the resource path of its questions.
     */
    private Hashtable categories = new Hashtable(10);

    /**
     * Performs costly initialization of the application in a background thread.
     * This method does not return until initialization is complete.
     */
    public void run() {
        // Body of the thread started in startApp.
        initialize();
    }

    /**
     * See run().
     */
    private void initialize() {
        // The SplashScreen built here with null arguments is never shown; it only serves as the
        // argument to MiscUtils.isSendOrEnterKey, whose result goes to Localizer.getInstance.
        strings = Localizer.getInstance("TriviaKingStrings",
            MiscUtils.isSendOrEnterKey(new SplashScreen(null, null, null, null, -1, -1, null)));

        if (getAppProperty("ServletUrl") != null)
        {
            servletUrl = getAppProperty("ServletUrl");
        }

        // Each image loads in its own try, so a missing one leaves only that icon null and its
        // list item appears without an image.
        try {
            iconImage = Image.createImage("/icon.png");
        }
        catch (Exception e) {}
        try {
            soundIcon = Image.createImage("/icon_sound.png");
        }
        catch (Throwable e) {}        

        Image helpIcon = null;
        try {
            helpIcon = Image.createImage("/icon_help.png");
        }
        catch (Throwable e) {}

        Image aboutIcon = null;
        try {
            aboutIcon = Image.createImage("/icon_about.png");
        }
        catch (Throwable e) {}

        selectCommand = new Command(strings.getString("menu.select"), Command.SCREEN, 3);
        backCommand = new Command(strings.getString("menu.back"), Command.BACK, 6);
        exitCommand = new Command(strings.getString("menu.exit"), Command.EXIT, 7);
        yesCommand = new Command(strings.getString("menu.yes"), Command.OK, 4);
        noCommand = new Command(strings.getString("menu.no"), Command.CANCEL, 5);

        // The game canvas shares this command listener, so its back command reaches commandAction
        // and returns to categoryList.
        game = new QuestionCanvas(this);
        game.setCommandListener(this);
        game.addCommand(backCommand);

        // Record 1 of the sound store holds one byte, 1 for on. On first run it is created from
        // the game's default, and later runs restore the saved value. Any failure is ignored and
        // the default stays.
        try {
            // sound settings are recorded between invocations on RecordStore.
            RecordStore store = RecordStore.openRecordStore("sound", true);
            if (store.getNumRecords() == 0) {
                byte[] data = {(byte) (game.isSoundEnabled() ? 1 : 0)};
                store.addRecord(data, 0, 1);
            }
            else {
                game.setSoundEnabled(
                    store.getRecord(1)[0] == 1);
            }
            store.closeRecordStore();
        }
        catch (Throwable e) {
        }

        mainMenu.setTitle(strings.getString("title"));
        mainMenu.setCommandListener(this);
        mainMenu.addCommand(selectCommand);
        mainMenu.addCommand(exitCommand);

        // Item order matters: setSoundEnabled rewrites index 1, which must stay the sound item.
        mainMenu.append(strings.getString("menu.newGame"), iconImage);
        // The label names the action, not the state: with sound on, the item offers to turn it
        // off.
        mainMenu.append(
            game.isSoundEnabled() ? strings.getString("menu.soundOff")
            : strings.getString("menu.soundOn"), soundIcon);
        mainMenu.append(strings.getString("menu.help"), helpIcon);
        mainMenu.append(strings.getString("menu.about"), aboutIcon);

        categoryList = new List(
            strings.getString("subList.title"), List.IMPLICIT);
        categoryList.setCommandListener(this);
        categoryList.addCommand(selectCommand);
        categoryList.addCommand(backCommand);

        // Build the category list from the values in the language bundle.
        int index = 1;
        // Reads keys category1, category2 and so on until one is missing. Each value is a label
        // and a resource path joined by '|', so "History|hist" adds the label History mapped to
        // path hist. A repeated label shows twice in the list but keeps only the last path.
        while (true) {
            String item = strings.getString("category" + index);
            if (item == null) break;

            int separator = item.indexOf("|");
            String keyword = item.substring(0, separator);
            String path = item.substring(separator + 1);
            categories.put(keyword, path);

            categoryList.append(keyword, iconImage);
            index++;
        }

        stakesMenu = new List(strings.getString("stakesList.title"),
            List.IMPLICIT);
        stakesMenu.setCommandListener(this);
        stakesMenu.addCommand(selectCommand);
        stakesMenu.addCommand(backCommand);
        // commandAction matches these items by label, not by index.
        stakesMenu.append(strings.getString("menu.play"), null);
        stakesMenu.append(strings.getString("menu.checkForUpdate"), null);

        // Shown while any background task runs; its back command clears busy to cancel the pending
        // screen switch.
        loadingForm = new Form(strings.getString("loading"));
        loadingForm.setCommandListener(this);
        loadingForm.addCommand(backCommand);
        loadingForm.append(strings.getString("loading"));

        // Holds one item at index 0, which the update check replaces with set(0, ...); the empty
        // string makes that index exist.
        updateForm = new Form(strings.getString("menu.checkForUpdate"));
        updateForm.setCommandListener(this);
        updateForm.append("");

        // Set last, because the splash screens hand over to mainMenu as soon as this is true.
        initialized = true;
    }

    /**
     * Application startup.
     */
    public void startApp() {
        if (!started) {
            started = true;

            Image image1 = null;
            Image image2 = null;
            try {
                // Picks the color or monochrome splash image by display type; a failed load leaves
                // the image null.
                image1 = Image.createImage(
                    Display.getDisplay(this).isColor() ? "/splash_color.png"
                    : "/splash_bw.png");
            }
            catch (Exception e) {
            }
            try {
                image2 = Image.createImage("/splash2.png");
            }
            catch (Exception e) {
            }

            String[] unused = null;
            // Background colors are read from application properties as hexadecimal text, so
            // "ffffff" parses to 0xFFFFFF; the given defaults apply when a property is absent.
            int color1 = Integer.parseInt(getAppProperty("Splash1-BG-Color")
                != null ? getAppProperty("Splash1-BG-Color") : "323296", 16);
            int color2 = Integer.parseInt(getAppProperty("Splash1-BG-BW")
                != null ? getAppProperty("Splash1-BG-BW") : "ffffff", 16);
            int color3 = Integer.parseInt(getAppProperty("Splash2-BG") != null
                ? getAppProperty("Splash2-BG") : "ffffff", 16);

            SplashScreen second;
            SplashScreen first;
            // Without the second image, one splash leads to mainMenu. Otherwise the first leads to
            // the second, which leads to mainMenu. Each one waits 2500 ms or until a key press or
            // tap.
            if (image2 == null) {
                first = new SplashScreen(Display.getDisplay(this), mainMenu,
                    image1, unused, 2500,
                    Display.getDisplay(this).isColor() ? color1 : color2, this);
            }
            else {
                second = new SplashScreen(Display.getDisplay(this), mainMenu,
                    image2, unused, 2500, color3, this);

                first = new SplashScreen(Display.getDisplay(this), second,
                    image1, unused, 2500,
                    Display.getDisplay(this).isColor() ? color1 : color2, this);
            }
            // The splash is shown before the initialization thread starts, so the user sees it
            // while the menus are built.
            Display.getDisplay(this).setCurrent(first);

            // Initialization runs in the background; the splash screens
            // wait for initialized == true before moving on.
            new Thread(this).start();
        }
        else {
            // Resume: return to the screen saved at pause, or to the main menu if none was saved.
            if (previousScreen != null) {
                Display.getDisplay(this).setCurrent(previousScreen);
            }
            else {
                Display.getDisplay(this).setCurrent(mainMenu);
            }
            previousScreen = null;
        }
    }

    /**
     * Remembers the current screen when the application is paused.
     */
    public void pauseApp() {
        // Captures whatever is displayed, including an alert or the loading form, for startApp to
        // restore.
        previousScreen = Display.getDisplay(this).getCurrent();
    }

    /**
     * Application shutdown.
     */
    public void destroyApp(boolean unconditional) {}

    /**
     * Command callback.
     */
    public void commandAction(Command c, Displayable d) {
        // Main menu items are told apart by comparing their text with the localized labels, so the
        // sound item matches whichever of its two labels it currently shows.
        if (d == mainMenu && (c == List.SELECT_COMMAND || c == selectCommand) && !trialExpired) {

            String item = mainMenu.getString(mainMenu.getSelectedIndex());
            if (item.equals(strings.getString("menu.newGame")) && !trialExpired) {
                Display.getDisplay(this).setCurrent(categoryList);
            }
            else if (item.equals(strings.getString("menu.soundOff"))) {
                setSoundEnabled(false);
            }
            else if (item.equals(strings.getString("menu.soundOn"))) {
                setSoundEnabled(true);
            }
            else if (item.equals(strings.getString("menu.help"))) {
                showHelp();
            }
            else if (item.equals(strings.getString("menu.about"))) {
                showAbout();
            }
        }
        else if (d == categoryList
            && (c == List.SELECT_COMMAND || c == selectCommand) && !trialExpired) {
            String item = categoryList.getString(categoryList.getSelectedIndex());
            // A category whose path contains "Stakes" opens the stakes menu instead of loading a
            // bundled resource.
            final String path = categories.get(item).toString();
            if (path.indexOf("Stakes") > -1) {
                Display.getDisplay(this).setCurrent(stakesMenu);
            }
            else {
                // busy is set before the worker starts so that its later check sees a back press,
                // which clears it.
                busy = true;
                Display.getDisplay(this).setCurrent(loadingForm);
                new Thread(new Runnable() {
                    public void run() {
                        // Loading runs off the event thread so the loading form stays responsive;
                        // the leading "/" makes path an absolute resource name.
                        game.load(getClass().getResourceAsStream("/" + path));

                        // user may have pressed backButton while we were gone.
                        if (busy) {
                            Display.getDisplay(TriviaKing.this).setCurrent(
                                game);
                        }
                        busy = false;
                    }
                }).start();
            }
        }
        else if (d == stakesMenu
            && (c == List.SELECT_COMMAND || c == selectCommand) && !trialExpired) {
            String item = stakesMenu.getString(stakesMenu.getSelectedIndex());
            if (item.equals(strings.getString("menu.checkForUpdate"))) {
                busy = true;
                Display.getDisplay(this).setCurrent(loadingForm);

                new Thread(new Runnable() {
                    public void run() {
                        // The check posts c=a and reads the trimmed reply as a number; a value
                        // larger than the stored one means newer questions. With no stored record
                        // the local value stays -1, so any non-negative server value offers a
                        // download, e.g. 5 > -1.
                        try {
                            // server supplies a timestamp as a sort of 'version'
                            long serverTimestamp = Long.parseLong(
                                MiscUtils.postForm(servletUrl, "c=a").trim());

                            // get our local timestamp
                            RecordStore store = RecordStore.openRecordStore(
                                "stakestimestamp", true);
                            long localTimestamp = -1;
                            try {
                                localTimestamp = new DataInputStream(
                                    new ByteArrayInputStream(
                                        store.getRecord(1))).readLong();
                            }
                            catch (Throwable e) {} // no record found
                            store.closeRecordStore();

                            // if a newer version exists on servlet
                            if (serverTimestamp > localTimestamp) {
                                // Bundle texts hold the two characters backslash and n, which are
                                // replaced with real newlines before display.
                                updateForm.set(0, new StringItem(
                                    MiscUtils.replaceAll(strings.getString(
                                        "updateForm.available"), "\\n", "\n"),
                                        null));
                                // The reused form offers yes and no when an update exists and only
                                // back otherwise, so the commands are swapped on every check.
                                updateForm.addCommand(yesCommand);
                                updateForm.addCommand(noCommand);
                                updateForm.removeCommand(backCommand);
                            }
                            else {
                                updateForm.set(0, new StringItem(
                                    MiscUtils.replaceAll(strings.getString(
                                        "updateForm.notAvailable"), "\\n", "\n"),
                                        null));
                                updateForm.removeCommand(yesCommand);
                                updateForm.removeCommand(noCommand);
                                updateForm.addCommand(backCommand);
                            }

                            if (busy) {
                                Display.getDisplay(TriviaKing.this).setCurrent(
                                    updateForm);
                            }
                        }
                        catch (Throwable x) {
                            // Any failure, including an unparsable reply, shows an error alert
                            // that stays until dismissed and then returns to the stakes menu,
                            // unless the user has already left.
                            x.printStackTrace();
                            if (busy) {
                                Alert alert = new Alert(
                                    strings.getString("error.title"),
                                    strings.getString("error.text") + ": " + x, null,
                                    AlertType.ERROR);
                                alert.setTimeout(Alert.FOREVER);
                                Display.getDisplay(TriviaKing.this).setCurrent(
                                    alert, stakesMenu);
                            }
                        }
                        // Cleared whether the check succeeded or failed.
                        busy = false;
                    }
                }).start();
            }
            else if (item.equals(strings.getString("menu.play"))) {
                // Read stakes questions from RecordStore        	
                busy = true;
                Display.getDisplay(this).setCurrent(loadingForm);
                new Thread(new Runnable() {
                    public void run() {
                        RecordStore store = null;
                        // Plays the downloaded set in record 1 of stakesset; when it is absent or
                        // unreadable, the bundled /Stakes resource is loaded instead.
                        try {
                            store = RecordStore.openRecordStore(
                                "stakesset", true);
                            game.load(
                                new ByteArrayInputStream(store.getRecord(1)));
                            store.closeRecordStore();
                        }
                        catch (Throwable e) {
                            // The store is closed here too when the read failed.
                            try { store.closeRecordStore(); } catch (Throwable x) {}
                            // Fall back to built-in questions.
                            game.load(getClass().getResourceAsStream(
                                "/Stakes"));
                        }

                        // user might have pressed back button while we load.
                        if (busy) {
                            Display.getDisplay(TriviaKing.this).setCurrent(
                                game);
                        }                        
                        busy = false;
                    }
                }).start();
            }
        }
        else if (c == backCommand) {
            // Clearing busy cancels the screen switch of any worker still running. Back from
            // updateForm returns to stakesMenu, from the game or stakesMenu to categoryList, and
            // from any other screen to mainMenu.
            busy = false;
            if (d == updateForm) Display.getDisplay(this).setCurrent(stakesMenu);
            else if (d == game) Display.getDisplay(this).setCurrent(categoryList);
            else if (d == stakesMenu) Display.getDisplay(this).setCurrent(categoryList);
            else Display.getDisplay(this).setCurrent(mainMenu);
        }
        else if (c == exitCommand) {
            // destroyApp is called first because the platform does not call it on an exit the
            // MIDlet starts itself through notifyDestroyed.
            destroyApp(false);
            notifyDestroyed();
        }
        else if (c == yesCommand) {
            // Yes on updateForm downloads the question set with c=b and stores it trimmed as
            // record 1 of stakesset. It then stores the current device time as the new local
            // timestamp for later checks.
            busy = true;
            Display.getDisplay(this).setCurrent(loadingForm);

            new Thread(new Runnable() {
                public void run() {
                    try {
                        // get Stakes questions
                        String questions = MiscUtils.postForm(
                            servletUrl, "c=b");
                        RecordStore store = RecordStore.openRecordStore(
                            "stakesset", true);
                        // Adds record 1 on the first download and overwrites it afterwards, so the
                        // store holds one set.
                        if (store.getNumRecords() == 0) {
                            store.addRecord(questions.trim().getBytes(), 0,
                                questions.trim().getBytes().length);
                        } else
                        {
                            store.setRecord(1, questions.trim().getBytes(), 0,
                                    questions.trim().getBytes().length);
                        }
                        store.closeRecordStore();

                        // get a blank, current timestamp
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        DataOutputStream dumper = new DataOutputStream(out);
                        // Written as an 8-byte long, the format the update check reads back with
                        // readLong.
                        dumper.writeLong(System.currentTimeMillis());
                        dumper.close();
                        store = RecordStore.openRecordStore(
                            "stakestimestamp", true);

                        if (store.getNumRecords() == 0) {
                            store.addRecord(out.toByteArray(), 0,
                                out.toByteArray().length);
                        }
                        else {
                            store.setRecord(1, out.toByteArray(), 0,
                                out.toByteArray().length);
                        }
                        store.closeRecordStore();

                        // The confirmation stays until dismissed, then returns to the stakes menu.
                        if (busy) {
                            Alert alert = new Alert(
                                strings.getString("menu.checkForUpdate"),
                                strings.getString("updateForm.downloadComplete"),
                                null, AlertType.INFO);
                            alert.setTimeout(Alert.FOREVER);
                            Display.getDisplay(TriviaKing.this).setCurrent(
                                alert, stakesMenu);
                        }
                    }
                    catch (Throwable e) {
                        e.printStackTrace();

                        if (busy) {
                            Alert alert = new Alert(
                                strings.getString("error.title"),
                                strings.getString("error.text") + ": " + e, null,
                                AlertType.ERROR);
                            alert.setTimeout(Alert.FOREVER);
                            Display.getDisplay(TriviaKing.this).setCurrent(
                                alert, stakesMenu);
                        }
                    }
                    busy = false;
                }
            }).start();
        }
        else if (c == noCommand) {
            // No declines the download and returns to the stakes menu without touching busy or the
            // stores.
            Display.getDisplay(this).setCurrent(stakesMenu);
        }
    }

    /**
     * Shows an alert with game help.
     */
    private void showHelp() {
        Alert alert = new Alert(
            strings.getString("help.title"),
            null, null, AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);        
        // Literal backslash-n pairs in the help text become line breaks.
        alert.setString(
            MiscUtils.replaceAll(strings.getString("help.text"), "\\n", "\n"));
        Display.getDisplay(this).setCurrent(alert);
    }

    /**
     * Shows an alert with application info.
     */
    private void showAbout() {
        Alert alert = new Alert(
            strings.getString("about.title"),
            null, null, AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        // The about text is built from the title, fixed contact lines, the MIDlet-Version property
        // and the device locale.
        StringBuffer text = new StringBuffer(50);
        text.append(strings.getString("title"));
        text.append("\nCopyright Example Games, Inc. 2003");
        text.append("\nwww.examplegames.example");
        text.append("\ninfo@examplegames.example");
        text.append("\nversion ").append(getAppProperty("MIDlet-Version"));
        text.append("\nlocale ").append(System.getProperty("microedition.locale"));
        alert.setString(text.toString());
        Display.getDisplay(this).setCurrent(alert);
    }

    /**
     * Sets sound on or off.
     */
    private void setSoundEnabled(boolean enable) {
        // Updates the game, the menu label at index 1 and the stored byte, in that order.
        game.setSoundEnabled(enable);
        if (enable) {
            mainMenu.set(
                1, strings.getString("menu.soundOff"), soundIcon);
        }
        else {
            mainMenu.set(
                1, strings.getString("menu.soundOn"), soundIcon);
        }
        try {
            RecordStore store = RecordStore.openRecordStore("sound", true);                
            // Overwrites record 1, which initialize created; if the store fails, the change lasts
            // only for this session.
            store.setRecord(
                1, new byte[] {(byte) (enable ? 1 : 0)}, 0, 1);
            store.closeRecordStore();
        }
        catch (Throwable e) {
        }
    }

    /** 
     * Checks the RecordStore for a timestamp that indicates when the trial's 
     * time started, then displays the number of days remaining.
     */
    public void checkTrial() {
        try {
            // A missing property makes parseInt fail, and the catch treats that as a full version
            // with no notice. SplashScreen calls this once the next screen is up.
            int days = Integer.parseInt(getAppProperty("Trial-Expiration-Days"));
            showTrialNotice(days);
        } 
        catch (Throwable e) {
            // must not be a trial      
        }
    }

    private void showTrialNotice(int expirationDays) {
        RecordStore store = null;
        try {
            long now = System.currentTimeMillis();
            long then = now;
            // On first run the current time is stored as the trial start in record 1, and later
            // runs read it back, so the count starts at the first launch.
            store = RecordStore.openRecordStore("trial", true);
            if (store.getNumRecords() > 0) {
                DataInputStream in =
                    new DataInputStream(
                        new ByteArrayInputStream(store.getRecord(1)));
                then = in.readLong();
                in.close();
            }
            else {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                DataOutputStream dump = new DataOutputStream(out);
                dump.writeLong(then);
                dump.close();
                byte[] record = out.toByteArray();
                store.addRecord(record, 0, record.length);
            }

            // Counts whole days elapsed, rounded down. With 30 trial days and 29.5 days elapsed,
            // 29 count and 1 remains, so the trial is still active. After 45 days the result is
            // -15, clamped to 0, and the trial expires.
            long daysRemaining =
                expirationDays
                    - (((now - then) / 1000) / 60 / 60 / 24);
            if (daysRemaining < 0) daysRemaining = 0;
            if (daysRemaining < 1) {
                trialExpired = true;
            }
            // Replaces the {0} placeholder in the bundle text with the day count.
            Alert alert = new Alert(strings.getString("trial.title"),
                    MiscUtils.replaceAll(
                        strings.getString("trial.text"),
                        "{0}", Long.toString(daysRemaining)),
                        null,
                        AlertType.INFO);

            // The notice closes after 4500 ms, and the display then returns to the screen shown
            // before it.
            alert.setTimeout(4500);
            Display.getDisplay(this).setCurrent(alert);
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
        finally {
            // Closes the store on every path; if opening failed, store is null and the resulting
            // exception is swallowed.
            try {
                store.closeRecordStore();
            }
            catch (Throwable e2) {}
        }
    }
}
