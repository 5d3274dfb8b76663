package app;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEMutableImage;

/** Runs app.GMIDlet headless in MicroEmulator, in this JVM, and drives it with keys. */
public final class Emu {
    /** Key codes of the emulator's default device. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

    /**
     * Filled from the emulator's message callback and read by tests, so every access holds this
     * list's lock.
     */
    private static final List<String> messages = new ArrayList<>();
    /**
     * Seeds are never removed here, so every start applies all seeds given so far.
     */
    private static final List<Object[]> seeds = new ArrayList<>();

    private Emu() {
    }

    /** Puts a record store in place before the MIDlet starts (record ids from 1). */
    public static void seed(String store, byte[]... records) {
        // Records are added in the order given, so the first one gets id 1.
        seeds.add(new Object[] {store, records});
    }

    public static void start() {
        start("Program.jad");
    }

    /** Starts app.GMIDlet with the properties of the given JAD; returns once startApp has run. */
    public static void start(String jad) {
        try {
            Message.addListener(new MessageListener() {
                public void showMessage(int level, String title, String text, Throwable t) {
                    synchronized (messages) {
                        messages.add(text);
                    }
                }
            });
            List<String> params = new ArrayList<>();
            // The MIDlet is loaded by this JVM's class loader, so the static fields the tests read
            // are the ones the game writes. Record stores live in memory.
            for (String p : new String[] {"--rms", "memory", "--usesystemclassloader", "--propertiesjad",
                    new File(jad).getAbsolutePath(), "app.GMIDlet"}) {
                params.add(p);
            }
            Headless headless = new Headless();
            // Headless keeps its Common in a private field. It is read by reflection so parameters
            // and MIDlet start can be driven from here.
            Field f = Headless.class.getDeclaredField("emulator");
            f.setAccessible(true);
            Common common = (Common) f.get(headless);
            common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                    J2SEDevice.class);
            // Seeds are written after initParams has set up the record store backend and before
            // initMIDlet, so the MIDlet finds them on its first read.
            for (Object[] s : seeds) {
                RecordStore rs = RecordStore.openRecordStore((String) s[0], true);
                for (byte[] r : (byte[][]) s[1]) {
                    rs.addRecord(r, 0, r.length);
                }
                rs.closeRecordStore();
            }
            common.initMIDlet(true);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Starts with the launcher's language already chosen (1-based index) and waits for the carousel. */
    public static void startAtCarousel(int language) {
        // A launcher selection record whose last byte is the language, 1-based.
        seed("Rubiks_Selection_V1", new byte[] {0, 0, 0, (byte) language});
        start();
        if (!waitFor(() -> menuState() == 3, 10000)) {
            throw new AssertionError("carousel not shown, menu state " + menuState());
        }
        // Gives the carousel time to finish drawing before tests look at it.
        sleep(300);
    }

    /** From the carousel, moves right to the item and starts it with fire. */
    public static void startGame(int item) {
        for (int i = 0; i < item; i++) {
            key(RIGHT);
        }
        key(FIRE);
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    /** Presses and releases a key, then gives the program a moment. */
    public static void key(int code) {
        DisplayAccess d = display();
        // Held 60 ms, then 140 ms after release, so each key takes about 200 ms.
        d.keyPressed(code);
        sleep(60);
        d.keyReleased(code);
        sleep(140);
    }

    /** Types digits, '#' and '*'. */
    public static void keys(String typed) {
        for (int i = 0; i < typed.length(); i++) {
            // The char is passed as the key code. MIDP numeric keys use their character codes, for
            // example '0' is 48, '*' is 42 and '#' is 35.
            key(typed.charAt(i));
        }
    }

    public static void hold(int code, int ms) {
        DisplayAccess d = display();
        d.keyPressed(code);
        sleep(ms);
        d.keyReleased(code);
        sleep(100);
    }

    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Polls every 50 ms. Returns false on timeout and never throws, so callers assert on the
     * result.
     */
    public static boolean waitFor(BooleanSupplier condition, int ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) {
                return true;
            }
            sleep(50);
        }
        // One last check after the deadline, so a condition that became true during the final
        // sleep still counts.
        return condition.getAsBoolean();
    }

    /** A copy of what the display shows. */
    public static BufferedImage screen() {
        // The display image keeps being drawn into, so a copy is returned. TYPE_INT_RGB drops
        // alpha.
        J2SEMutableImage image = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        BufferedImage src = (BufferedImage) image.getImage();
        BufferedImage copy = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(src, 0, 0, null);
        return copy;
    }

    /** Writes the screen to target/screens/name.png. */
    public static void snap(String name) {
        try {
            File file = new File("target/screens/" + name + ".png");
            // Creates target/screens on first use.
            file.getParentFile().mkdirs();
            ImageIO.write(screen(), "png", file);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Record id of a store, or null when the store or record is missing. */
    public static byte[] record(String store, int id) {
        try {
            // false: a missing store is not created, and the exception leads to null.
            RecordStore rs = RecordStore.openRecordStore(store, false);
            try {
                return rs.getRecord(id);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            // Any failure, such as a missing store or a bad record id, gives null rather than an
            // exception.
            return null;
        }
    }

    /** The emulator's messages so far, platformRequest URLs among them. */
    public static String messages() {
        synchronized (messages) {
            return String.join("\n", messages);
        }
    }

    public static Menu menu() {
        Displayable d = current();
        return d instanceof Menu ? (Menu) d : null;
    }

    /** A field of an object or, given a class, a static one (private and inherited ones too), read by name. */
    public static Object field(Object o, String name) {
        try {
            // For a Class argument the field is static, so it is read with a null instance.
            return fieldNamed(o, name).get(o instanceof Class ? null : o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Sets a field found as {@link #field} finds it. */
    public static void set(Object o, String name, Object value) {
        try {
            fieldNamed(o, name).set(o instanceof Class ? null : o, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Field fieldNamed(Object o, String name) throws NoSuchFieldException {
        // Walks from the class up through its superclasses. The first match wins, so a subclass
        // field hides a superclass field of the same name.
        for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** The launcher menu's state (see Constants.ST_*), or -1 when the menu is not shown. */
    public static int menuState() {
        Menu m = menu();
        return m == null ? -1 : (Integer) field(m, "state");
    }
}
