/*
 * Holds the application's shared static state (display, canvas, menu screen, game board, engine)
 * for a MIDlet driven through a wrapper. startApp builds the display and canvas once, sorts the
 * screen into size classes, then initGame loads the engine's settings and text before creating the
 * menu and starting its loop thread. resetBoard and returnToMenu switch between menu and board,
 * each dropping the other's resources. destroyApp only goes ahead when unconditional, and then
 * raises the flags that stop the running loops.
 */
package app;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

import wrapper.Wrapped;
import wrapper.WrapperMIDlet;

public final class Mid implements Wrapped {

    public static boolean enabled = true;

    public static boolean destroyed = false;
    public static String version = null;
    public static boolean offerTutorial = true;
    public static boolean ready = false;
    public static boolean smallScreen, compactScreen, largeScreen;

    static {
        System.currentTimeMillis();
    }

    public static GameScreen canvas = null;
    public static boolean paused = false;
    public static MenuScreen menuScreen = null;
    public static GameScreen2 board = null;
    public static Mid instance;
    public static Engine engine = null;
    public static Display display;

    /**
     * Sets instance before loadVersion; any failure here is swallowed, so construction never
     * throws.
     */
    public Mid() {
        try {
            instance = this;
            loadVersion();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Runs once from startApp, after the canvas exists. The engine must be built and loaded before
     * MenuScreen is created, and the loop thread starts last, once the menu and canvas sizing are
     * ready.
     */
    private void initGame() {
        Backdrop.initScene();
        engine = new Engine();
        engine.loadConfig();
        engine.loadOptions();
        // firstRun is the result of loadLanguages; only when it is true are all labels loaded
        // before loadText(true).
        engine.firstRun = engine.loadLanguages();
        if (engine.firstRun) {
            engine.loadAllLabels();
        }
        engine.loadText(true);
        menuScreen = new MenuScreen(this, false);
        MenuScreen.screenEnterTime = System.currentTimeMillis();
        GameScreen.enterMenuMode();
        canvas.initSize();
        MenuScreen.loopThread.start();
    }

    public final void loadVersion() {
        try {
            version = WrapperMIDlet.getInstance().handleGetAppProperty("MIDlet-Version");
            // A missing property becomes an empty string, but if the lookup throws, version keeps
            // its previous value, null at startup.
            if (version == null) {
                version = "";
            }
        } catch (Throwable ignored) {
        }
    }

    public final void returnToMenu() {
        try {
            // If board is null, the exception is swallowed and none of the later steps run.
            board.releaseResources();
            board = null;
            GameScreen.enterMenuMode();
            menuScreen = new MenuScreen(this, true);
            menuScreen.startThread();
            // pendingReset is cleared once it has been applied, so the next return to the menu
            // does not repeat state 7.
            if (Engine.pendingReset) {
                menuScreen.setState((byte) 7);
                Engine.pendingReset = false;
            }
        } catch (Throwable ignored) {
        }
    }

    public final void resetBoard() {
        if (menuScreen != null) {
            menuScreen.releaseImages();
            menuScreen = null;
        }
        System.currentTimeMillis();
        System.currentTimeMillis();
        try {
            // board is assigned only when construction succeeds; on failure it keeps its earlier
            // value.
            board = new GameScreen2(null);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void startApp() {
        // The null check makes setup run only on the first start; later starts after a pause just
        // clear destroyed.
        if (display == null) {
            display = Display.getDisplay(WrapperMIDlet.getInstance());
            canvas = new GameScreen();
            canvas.setFullScreenMode(true);
            display.setCurrent(canvas);
            canvas.initSize();
            // The tests are independent: 128 high sets smallScreen; 176x208 sets none of the
            // three; and a 320x140 screen sets both smallScreen and largeScreen.
            smallScreen = GameScreen.height < 160;
            compactScreen = !smallScreen && GameScreen.width < 176;
            largeScreen = GameScreen.width >= 240;
            initGame();
        }
        destroyed = false;
        return;
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // A conditional request is refused by throwing, so nothing is torn down.
        if (unconditional) {
            try {
                destroyed = true;
                if (board != null) {
                    // Only flags are set here; the threads are not waited for.
                    GameScreen2.destroyRequested = true;
                    GameScreen2.stopRequested = true;
                    GameScreen2.running = false;
                }
                if (menuScreen != null) {
                    MenuScreen.running = false;
                    menuScreen = null;
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            // Runs even when the cleanup above threw.
            WrapperMIDlet.getInstance().handleNotifyDestroyed();
            return;
        }
        throw new MIDletStateChangeException();
    }

    public void pauseApp() {
        if (canvas != null) {
            canvas.hideNotify();
        }
        return;
    }

    // Reads a resource below /a as text, one byte per character.
    public static final String loadText(String path) throws IOException {
        Class displayClass = display.getClass();
        // Both "f.txt" and "/f.txt" map to "/a/f.txt".
        path = new StringBuffer(path.startsWith("/") ? "/a" : "/a/").append(path).toString();
        InputStream stream = WrapperMIDlet.getInstance().handleGetResourceAsStream(displayClass, path);
        // available() only sizes the buffer; reading continues until -1.
        StringBuffer buffer = new StringBuffer(stream.available());
        try {
            while (true) {
                int read = stream.read();
                if (-1 == read) {
                    break;
                }
                // Each byte becomes one char, so a multi-byte UTF-8 character turns into several
                // chars.
                char ch = (char) read;
                buffer.append(ch);
            }
        } finally {
            stream.close();
        }
        return buffer.toString();
    }

    public static final Image loadImage(String file) {
        Image image = null;
        try {
            image = Image.createImage(new StringBuffer(file.startsWith("/") ? "/a" : "/a/").append(file).toString());
        } catch (Exception ignored) {
        }
        return image;
    }
}
