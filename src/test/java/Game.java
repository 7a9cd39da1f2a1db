import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Test helper: starts the real MIDlet in MicroEmulator's headless runner, in this JVM and with the
 * test's own classes, then presses keys and reads the game's static state. Each test class runs in
 * its own JVM (see the surefire settings in pom.xml), so each starts from a fresh game.
 */
public class Game {
    /**
     * Key codes go straight to GameView.keyPressed: the soft keys are negative, the others are the
     * character codes of '2', '8', '5' and '*'.
     */
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;
    public static final int UP = 50;
    public static final int DOWN = 56;
    public static final int FIRE = 53;
    public static final int STAR = 42;

    /**
     * Set before anything else, so a second call in the same JVM returns at once and never starts
     * the emulator twice.
     */
    private static boolean started;

    /** Starts the game (once) and waits for the main menu. Extra arguments go to the emulator. */
    public static void start(String[] extra) {
        if (started) {
            return;
        }
        started = true;
        // The game prints a line every frame; the tests drop standard output.
        System.setOut(new PrintStream(new OutputStream() {
            // Every byte is dropped; nothing the game prints reaches the test log.
            public void write(int b) {
            }
        }));
        // There are three fixed options, then the extra arguments, then the MIDlet class last. For
        // example, two extras give 6 slots, and the extras fill slots 3 and 4.
        String[] args = new String[4 + extra.length];
        args[0] = "--usesystemclassloader";
        args[1] = "--rms";
        args[2] = "memory";
        System.arraycopy(extra, 0, args, 3, extra.length);
        args[args.length - 1] = "DCCrashers";
        Headless.main(args);
    }

    public static void start() {
        start(new String[0]);
        skipSplash();
    }

    /** Waits for the splash, presses 5 to skip it as a player may, then waits for the main menu. */
    public static void skipSplash() {
        waitScreen(2);
        key(FIRE);
        waitMenu(2);
    }

    /** Presses and releases a key, giving the game a few frames for each. */
    public static void key(int code) {
        // The press and the release are each followed by 120 ms so the game loop sees both as
        // separate frames.
        GameView.instance.keyPressed(code);
        sleep(120);
        GameView.instance.keyReleased(code);
        sleep(120);
    }

    public static void keys(int code, int times) {
        for (int i = 0; i < times; i++) {
            key(code);
        }
    }

    /** Reads a static field of a game class, private ones too. */
    public static Object get(String className, String field) {
        try {
            Field f = Class.forName(className).getDeclaredField(field);
            f.setAccessible(true);
            // The receiver is null because only static fields are read; an instance field fails
            // and comes back wrapped in a RuntimeException.
            return f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Reads a field of an object, private ones too. */
    public static Object field(Object obj, String field) {
        try {
            Class c = obj.getClass();
            // This walks up the superclasses until one declares the field. NoSuchFieldException is
            // rethrown only once the chain ends past Object.
            while (true) {
                try {
                    Field f = c.getDeclaredField(field);
                    f.setAccessible(true);
                    return f.get(obj);
                } catch (NoSuchFieldException e) {
                    c = c.getSuperclass();
                    if (c == null) {
                        throw e;
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Menu i of DCCrashers. */
    public static Dialog menu(int i) {
        return ((Dialog[]) get("DCCrashers", "menus"))[i];
    }

    public static int getInt(String className, String field) {
        // Going through Number lets byte, short and int fields all be read.
        return ((Number) get(className, field)).intValue();
    }

    /** Waits until DCCrashers.screen is the given screen; fails after 20 s. */
    public static void waitScreen(int screen) {
        waitInt("DCCrashers", "screen", screen);
    }

    /** Waits for menu screen 0 with the given menu open. */
    public static void waitMenu(int menu) {
        waitScreen(0);
        waitInt("DCCrashers", "currentMenu", menu);
    }

    public static void waitInt(String className, String field, int value) {
        // Polls every 20 ms for at most 20 s; the message shows the last value seen.
        long end = System.currentTimeMillis() + 20000;
        while (getInt(className, field) != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(className + "." + field + " stayed " + getInt(className, field)
                        + ", expected " + value);
            }
            sleep(20);
        }
        // This gives the game a few frames past the change before the caller presses the next key.
        sleep(100);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
