import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Runs the game in MicroEmulator's headless host inside the test JVM and drives it by key codes. */
public class GameStartTest {
    private static boolean started;

    /** Starts the game once per JVM; the emulator and the game's threads are daemons, so they never hold the JVM. */
    static synchronized void startGame() {
        if (started) {
            return;
        }
        started = true;
        System.setProperty("java.awt.headless", "true");
        Thread host = new Thread(() -> org.microemu.app.Headless.main(
                new String[] {"--rms", "memory", "--appclassloader", "system", "cMIDlet"}), "headless");
        host.setDaemon(true);
        host.start();
    }

    /** Polls every 50 ms, for at most 60 s, until GameCanvas.gameState is state; returns the last value seen. */
    static int waitForState(int state) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (GameCanvas.gameState != state && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return GameCanvas.gameState;
    }

    /** Holds a key for 200 ms, about two frames. */
    static void press(int keyCode) throws InterruptedException {
        cMIDlet.game.keyPressed(keyCode);
        Thread.sleep(200);
        cMIDlet.game.keyReleased(keyCode);
    }

    @Test
    public void key5OnTheContinueScreenOpensTheMainMenu() throws InterruptedException {
        startGame();
        assertEquals(1, waitForState(1));
        press(53);
        assertEquals(6, waitForState(6));
    }
}
