import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The Splash Screen presents graphics until the delay passes or the user
 * taps or presses a key, then displays the next screen.
 */
public final class SplashScreen extends Canvas
    implements Runnable {
    private Display display;
    private Displayable nextDisplayable;
    private Image image;
    /**
     * -1 doubles as the dismissed flag: dismiss() sets it, and later calls and the timer then do
     * nothing.
     */
    private int delayMillis = -1;
    private int backgroundColor;
    private TriviaKing owner;

    public SplashScreen(Display display,
        Displayable nextDisplayable, Image image,
        String[] unused, int delayMillis, int backgroundColor, TriviaKing owner) {
        this.display = display;
        this.nextDisplayable = nextDisplayable;
        this.image = image;
        this.delayMillis = delayMillis;
        this.backgroundColor = backgroundColor;
        this.owner = owner;
    }

    protected void paint(Graphics g) {
        g.setColor(backgroundColor);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(image, getWidth() / 2, getHeight() / 2,
            Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Every time the splash is shown, a timer thread starts if a positive delay remains.
     */
    protected void showNotify() {
        if (this.delayMillis > 0) {
            new Thread(this).start();
        }
    }

    private synchronized void dismiss() {
        if (this.delayMillis == -1) {
            return;
        }
        this.delayMillis = -1;
        // Waits on the calling thread, checking every 250 ms, until initialization is done, so the
        // next screen always exists.
        while (!owner.initialized) {
            try {
                Thread.sleep(250);
            }
            catch (Throwable e) {}
        }
        display.setCurrent(nextDisplayable);

        new Thread() {
            public void run() {
                try {
                    // The short pause lets the next screen appear before the trial alert replaces
                    // it.
                    Thread.sleep(100);
                }
                catch (Exception e) {}

                // show the trial notice, if any, once the next screen is up.
                owner.checkTrial();
            }
        }.start();
    }

    protected void keyPressed(int keyCode) {
        dismiss();
    }

    protected void pointerPressed(int x, int y) {
        dismiss();
    }

    /**
     * Sleeps the thread for the specified delay, then dismisses the
     * splash screen.
     */
    public void run() {
        if (delayMillis > 0) {
            try {
                Thread.sleep(delayMillis);
            }
            catch (Exception e) {}
            // Checked again because a key or pointer press may have dismissed the splash during
            // the sleep.
            if (delayMillis > 0) dismiss();
        }
    }
}
