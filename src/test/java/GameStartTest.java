import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Runs the game in MicroEmulator's headless host inside the test JVM and drives it by key codes.
 * The host loads the MIDlet through its own class loader (which maps the game's resource reads),
 * so the game's classes are reached by reflection through that loader.
 */
public class GameStartTest {
    private static ClassLoader game;

    /** Starts the game once per JVM; the emulator and the game's threads are daemons. */
    static synchronized void startGame() throws Exception {
        if (game != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        Thread host = new Thread(() -> org.microemu.app.Headless.main(
                new String[] {"--rms", "memory", "cMIDlet"}), "headless");
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 60000;
        while (MIDletBridge.getCurrentMIDlet() == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    static Field field(String cls, String name) throws Exception {
        Field f = game.loadClass(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static int state() throws Exception {
        return field("GameCanvas", "gameState").getByte(null);
    }

    /**
     * Polls every 50 ms, for at most 60 s, until GameCanvas.gameState is state, then lets the frame
     * that reached it and one more pass (GameCanvas.startTime marks each frame's start), so that a
     * key pressed next is not read in the frame of the last release; returns the value polled
     * last, before those frames.
     */
    static int waitForState(int state) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        int seen;
        while ((seen = state()) != state && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Field frame = field("GameCanvas", "startTime");
        for (int i = 0; i < 2; i++) {
            for (long start = frame.getLong(null); frame.getLong(null) == start && System.currentTimeMillis() < end; ) {
                Thread.sleep(10);
            }
        }
        return seen;
    }

    /** Starts the game if needed and waits on the main menu, with its input fade run out. */
    static void toMenu() throws Exception {
        startGame();
        if (state() <= 1 && waitForState(1) == 1) {
            press(53);
        }
        if (waitForState(6) != 6) {
            throw new AssertionError("not on the main menu: " + state());
        }
        Thread.sleep(500);
    }

    /** From the main menu, moves the cursor to a row and confirms it. */
    static void openRow(int row) throws Exception {
        choose("mainMenuRow", row);
    }

    /** Moves a screen's cursor down with 8 (at most ten presses) until the field holds value, then confirms it with 5. */
    static void choose(String field, int value) throws Exception {
        for (int i = 0; i < 10 && get(field) != value; i++) {
            press(56);
        }
        press(53);
    }

    /** A GameCanvas field, static or of the canvas, as an int (booleans as 0 or 1). */
    static int get(String name) throws Exception {
        Field f = field("GameCanvas", name);
        Object o = java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : canvas();
        return f.getType() == boolean.class ? (f.getBoolean(o) ? 1 : 0) : ((Number) f.get(o)).intValue();
    }

    static Object canvas() throws Exception {
        return field("cMIDlet", "game").get(null);
    }

    /** Presses (down) or releases a key on the canvas. */
    static void key(int keyCode, boolean down) throws Exception {
        Object canvas = canvas();
        Method m = canvas.getClass().getDeclaredMethod(down ? "keyPressed" : "keyReleased", int.class);
        m.setAccessible(true);
        m.invoke(canvas, keyCode);
    }

    /** Holds a key for 200 ms, about two frames, then leaves it up for as long. */
    static void press(int keyCode) throws Exception {
        key(keyCode, true);
        Thread.sleep(200);
        key(keyCode, false);
        Thread.sleep(200);
    }

    @Test
    public void key5OnTheContinueScreenOpensTheMainMenuWhoseCursorMoves() throws Exception {
        startGame();
        assertEquals(1, waitForState(1));
        press(53);
        assertEquals(6, waitForState(6));
        Field row = field("GameCanvas", "mainMenuRow");
        Thread.sleep(500);
        press(56);
        assertEquals(1, row.getInt(canvas()));
        press(-1);
        assertEquals(0, row.getInt(canvas()));
        press(50);
        assertEquals(9, row.getInt(canvas()));
        press(50);
        assertEquals(7, row.getInt(canvas()));
    }
}
