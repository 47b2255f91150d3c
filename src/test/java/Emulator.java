import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts Game in the headless MicroEmulator, each time in a class loader of its own so that the
 * static state of GameCanvas and of the emulator starts fresh, and drives the canvas with keys.
 */
final class Emulator implements AutoCloseable {
    static final int LSK = -6, RSK = -7, NUM1 = 49, NUM3 = 51, NUM5 = 53, STAR = 42, POUND = 35;
    static final int UP = 1, DOWN = 6, LEFT = 2, RIGHT = 5, FIRE = 8;

    final ClassLoader loader;
    final Object midlet, canvas;
    private int painted;
    /** What paint has thrown: the emulator catches it and prints it on System.err. */
    final List<Throwable> paintErrors = new ArrayList<>();

    Emulator() throws Exception {
        System.setProperty("java.awt.headless", "true");
        System.setErr(new PrintStream(System.err, true) {
            @Override
            public void println(Object x) {
                // Printed from the emulator's paint call once GameCanvas.paint has left: it threw.
                StackTraceElement[] here = Thread.currentThread().getStackTrace();
                boolean inEmulatorPaint = false, inGame = false;
                for (StackTraceElement e : here) {
                    inEmulatorPaint |= e.getClassName().endsWith("Display$DisplayAccessor") && e.getMethodName().equals("paint");
                    inGame |= e.getClassName().equals("GameCanvas");
                }
                if (x instanceof Throwable && inEmulatorPaint && !inGame) {
                    paintErrors.add((Throwable) x);
                }
                super.println(x);
            }
        });
        List<URL> urls = new ArrayList<>();
        String path = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        for (String entry : path.split(File.pathSeparator)) {
            if (!entry.contains("test-classes") && !entry.contains("junit") && !entry.contains("hamcrest")) {
                urls.add(new File(entry).toURI().toURL());
            }
        }
        loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent());
        Thread.currentThread().setContextClassLoader(loader);
        loader.loadClass("org.microemu.app.Headless").getMethod("main", String[].class)
                .invoke(null, (Object) new String[] {"--rms", "memory", "--appclassloader", "system", "Game"});
        midlet = loader.loadClass("org.microemu.MIDletBridge").getMethod("getCurrentMIDlet").invoke(null);
        Class<?> display = loader.loadClass("javax.microedition.lcdui.Display");
        Object d = display.getMethod("getDisplay", loader.loadClass("javax.microedition.midlet.MIDlet")).invoke(null, midlet);
        Object current = null;
        for (int i = 0; i < 200 && current == null; i++) {
            current = display.getMethod("getCurrent").invoke(d);
            Thread.sleep(10);
        }
        canvas = current;
        Object device = loader.loadClass("org.microemu.device.DeviceFactory").getMethod("getDevice").invoke(null);
        Object deviceDisplay = device.getClass().getMethod("getDeviceDisplay").invoke(device);
        Field context = deviceDisplay.getClass().getDeclaredField("context");
        context.setAccessible(true);
        Object emulator = context.get(deviceDisplay);
        Method component = emulator.getClass().getMethod("getDisplayComponent");
        component.setAccessible(true);
        Object screen = component.invoke(emulator);
        Class<?> listener = loader.loadClass("org.microemu.app.ui.DisplayRepaintListener");
        screen.getClass().getMethod("addDisplayRepaintListener", listener).invoke(screen,
                Proxy.newProxyInstance(loader, new Class<?>[] {listener}, (proxy, method, args) -> {
                    synchronized (this) {
                        painted++;
                        notifyAll();
                    }
                    return null;
                }));
    }

    /** The key code the device gives a game action (UP, DOWN, LEFT, RIGHT, FIRE). */
    int action(int gameAction) throws Exception {
        return (Integer) canvas.getClass().getMethod("getKeyCode", int.class).invoke(canvas, gameAction);
    }

    /** Presses and releases one key, then lets the game draw a few frames. */
    Emulator press(int keyCode) throws Exception {
        call("keyPressed", keyCode);
        frames(3);
        call("keyReleased", keyCode);
        frames(3);
        return this;
    }

    Emulator pressAction(int gameAction) throws Exception {
        return press(action(gameAction));
    }

    /** Presses a key n times. */
    Emulator press(int keyCode, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
        return this;
    }

    Emulator pressAction(int gameAction, int times) throws Exception {
        return press(action(gameAction), times);
    }

    /** Calls keyPressed or keyReleased on the canvas, with no wait. */
    void call(String name, int keyCode) throws Exception {
        Method m = canvas.getClass().getDeclaredMethod(name, int.class);
        m.setAccessible(true);
        m.invoke(canvas, keyCode);
    }

    /** Waits until the game has painted n more frames. */
    synchronized Emulator frames(int n) throws Exception {
        int end = painted + n;
        long deadline = System.currentTimeMillis() + 20000;
        while (painted < end && System.currentTimeMillis() < deadline) {
            wait(100);
        }
        return this;
    }

    /** Waits until nextScreen is the given screen, at most the given time. */
    boolean waitScreen(int screen, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (screen() == screen) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /** Throws if paint has thrown since the start. */
    void assertPaintDidNotThrow() {
        if (!paintErrors.isEmpty()) {
            throw new AssertionError("paint threw", paintErrors.get(0));
        }
    }

    int screen() throws Exception {
        return num("nextScreen");
    }

    /** Reads a number field of GameCanvas. */
    int num(String field) throws Exception {
        return ((Number) get(field)).intValue();
    }

    /** Reads a number field of an object of the game. */
    static int num(Object target, String field) throws Exception {
        return ((Number) member(target, field)).intValue();
    }

    /** Reads a field of GameCanvas by reflection. */
    Object get(String name) throws Exception {
        Field f = canvas.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(canvas);
    }

    /** Reads a field of an object of the game (Soldier, Enemy, Building, ...). */
    static Object member(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /** From the start to the main menu: sound off, logo skipped. */
    Emulator toMainMenu() throws Exception {
        if (!waitScreen(99, 5000)) {
            throw new AssertionError("no sound prompt, screen " + screen());
        }
        press(RSK);
        if (!waitScreen(1, 5000)) {
            throw new AssertionError("no logo, screen " + screen());
        }
        press(NUM5);
        if (!waitScreen(2, 5000)) {
            throw new AssertionError("no main menu, screen " + screen());
        }
        return this;
    }

    /** NEW GAME from the main menu (after the veteran setup, which opens every campaign, when asked) and 5 through the story into the town. */
    Emulator toTown(boolean veteran) throws Exception {
        if (veteran) {
            press(RSK);
        }
        press(NUM5);
        if (!waitScreen(32, 5000)) {
            throw new AssertionError("no story, screen " + screen());
        }
        press(NUM5);
        if (!waitScreen(6, 5000)) {
            throw new AssertionError("no town, screen " + screen());
        }
        return this;
    }

    /** Closes the town's first-visit hint, which shows while mission 1 is set. */
    Emulator closeTownHint() throws Exception {
        if ((Boolean) get("townHintPending") && num("missionNumber") == 1) {
            press(NUM5);
        }
        return this;
    }

    /**
     * Ends this run and starts Game again, as after a restart of the program: the memory record
     * stores die with this emulator's class loader, so their records are copied, id by id, into
     * the new emulator's before any key is pressed there.
     */
    Emulator restart() throws Exception {
        Class<?> rs = loader.loadClass("javax.microedition.rms.RecordStore");
        String[] names = (String[]) rs.getMethod("listRecordStores").invoke(null);
        List<Object[]> stores = new ArrayList<>();
        for (String name : names == null ? new String[0] : names) {
            Object store = rs.getMethod("openRecordStore", String.class, boolean.class).invoke(null, name, false);
            int next = (Integer) rs.getMethod("getNextRecordID").invoke(store);
            byte[][] records = new byte[next - 1][];
            for (int id = 1; id < next; id++) {
                try {
                    records[id - 1] = (byte[]) rs.getMethod("getRecord", int.class).invoke(store, id);
                } catch (InvocationTargetException deleted) {
                    records[id - 1] = null;
                }
            }
            rs.getMethod("closeRecordStore").invoke(store);
            stores.add(new Object[] {name, records});
        }
        close();
        Emulator again = new Emulator();
        Class<?> to = again.loader.loadClass("javax.microedition.rms.RecordStore");
        for (Object[] s : stores) {
            Object store = to.getMethod("openRecordStore", String.class, boolean.class).invoke(null, s[0], true);
            for (byte[] data : (byte[][]) s[1]) {
                byte[] bytes = data == null ? new byte[0] : data;
                Object id = to.getMethod("addRecord", byte[].class, int.class, int.class).invoke(store, bytes, 0, bytes.length);
                if (data == null) {
                    to.getMethod("deleteRecord", int.class).invoke(store, id);
                }
            }
            to.getMethod("closeRecordStore").invoke(store);
        }
        return again;
    }

    /** Stops the game loop of this run. */
    @Override
    public void close() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().equals("GameCanvas") && e.getMethodName().equals("run")) {
                    t.interrupt();
                }
            }
        }
    }
}
