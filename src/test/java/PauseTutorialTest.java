/*
 * Checks that the pause menu opened with -7 freezes a running fight's clock and health. Its rows
 * toggle autoGuard, open state 16 and resume the fight. Calling the MIDlet's pauseApp and startApp
 * keeps the clock stopped and brings back the pause menu. A second test walks up to the tutorial
 * dummy with approach and checks that only the asked-for light attack advances tutorialStep.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The pause menu of a running fight, hiding the MIDlet, and the tutorial. */
public class PauseTutorialTest {
    @Test
    public void pauseFreezesTheRoundItsRowsWorkAndHidingPausesToo() throws Exception {
        FightTest.toFight(true);
        GameStartTest.press(-7);
        assertEquals(2, GameStartTest.waitForState(2));
        int clock = GameStartTest.get("roundClock");
        int health = FightTest.health(0);
        // roundClock and the player's health stay the same over two and a half seconds, which
        // shows the pause stops the round.
        Thread.sleep(2500);
        assertEquals(clock, GameStartTest.get("roundClock"));
        assertEquals(health, FightTest.health(0));
        int guard = GameStartTest.get("autoGuard");
        GameStartTest.choose("menuSelection", 1);
        assertEquals(1 - guard, GameStartTest.get("autoGuard"));
        GameStartTest.choose("menuSelection", 3);
        assertEquals(16, GameStartTest.waitForState(16));
        GameStartTest.press(-7);
        assertEquals(2, GameStartTest.waitForState(2));
        GameStartTest.choose("menuSelection", 0);
        assertEquals(30, GameStartTest.waitForState(30));
        Object midlet = MIDletBridge.getCurrentMIDlet();
        // getMethod finds only public methods, so these calls need the MIDlet to declare pauseApp
        // and startApp public.
        midlet.getClass().getMethod("pauseApp").invoke(midlet);
        clock = GameStartTest.get("roundClock");
        Thread.sleep(2500);
        assertEquals(30, GameStartTest.state());
        midlet.getClass().getMethod("startApp").invoke(midlet);
        assertEquals(2, GameStartTest.waitForState(2));
        // startApp returns to the pause menu rather than the fight, and the clock did not run
        // while the MIDlet was hidden.
        assertEquals(clock, GameStartTest.get("roundClock"));
        Thread.sleep(300);
        GameStartTest.choose("menuSelection", 0);
        // The fighter has a script while the fight runs, and leaving the fight sets it to null.
        assertNotNull(FightTest.member(FightTest.fighter(0), "script").get(FightTest.fighter(0)));
        FightTest.leave();
        assertNull(FightTest.member(FightTest.fighter(0), "script").get(FightTest.fighter(0)));
    }

    /** Walks (6 held) until the dummy is within reach. */
    static void approach() throws Exception {
        GameStartTest.key(54, true);
        // distance is polled every 20 ms, and a value of 30 or less ends the walk.
        while (GameStartTest.field("GameCanvas", "distance").getInt(null) > 30) {
            Thread.sleep(20);
        }
        GameStartTest.key(54, false);
    }

    /** The first lesson asks for the light attack: a heavy attack on the dummy does not pass it, 5 does. */
    @Test
    public void aTutorialStepPassesOnItsActionOnly() throws Exception {
        GameStartTest.toMenu();
        GameStartTest.openRow(2);
        assertEquals(46, GameStartTest.waitForState(46));
        approach();
        GameStartTest.press(56);
        Thread.sleep(1500);
        // After 1.5 s, the heavy attack has left the first lesson at step 0.
        assertEquals(0, GameStartTest.get("tutorialStep"));
        approach();
        GameStartTest.press(53);
        Thread.sleep(1000);
        // One second after the light attack, the step has moved to 1.
        assertEquals(1, GameStartTest.get("tutorialStep"));
        GameStartTest.press(-6);
        GameStartTest.toMenu();
    }
}
