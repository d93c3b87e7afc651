import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The third level of the special against the standing CPU. */
public class ThirdLevelHoldTest {
    /**
     * Walks up to the CPU first when near is true, sets the gauge to power and holds 0 until the
     * special's row fires (within ms).
     */
    static void letGo(boolean near, int power, int row, int ms) throws Exception {
        if (near) {
            PauseTutorialTest.approach();
        }
        FightTest.member(FightTest.fighter(0), "power").setInt(FightTest.fighter(0), power);
        GameStartTest.key(48, true);
        assertTrue(FightTest.reaches(row, ms));
        GameStartTest.key(48, false);
    }

    /**
     * Holds 0 on a full gauge until the third level (row 22) fires next to the standing CPU, which
     * it holds (row 34).
     */
    static void holdWithThirdLevel() throws Exception {
        letGo(true, 100, 22, 5000);
        for (long end = System.currentTimeMillis() + 3000; FightTest.moveId(1) != 34 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertEquals(34, FightTest.moveId(1));
    }

    /**
     * The third level's hold (opcode 43) deals 8 a tick up to its cap of 40 and frees both
     * fighters; a knock-out inside it sets koInHold.
     */
    @Test
    public void theThirdLevelHoldEndsAtItsCapAndItsKnockOutSetsKoInHold() throws Exception {
        FightTest.toFight(true);
        holdWithThirdLevel();
        for (long end = System.currentTimeMillis() + 5000; (FightTest.moveId(0) != 0 || FightTest.moveId(1) != 0) && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertEquals(60, FightTest.health(1));
        assertEquals(0, FightTest.moveId(0) + FightTest.moveId(1) + GameStartTest.get("koInHold"));
        FightTest.member(FightTest.fighter(1), "health").setInt(FightTest.fighter(1), 10);
        holdWithThirdLevel();
        assertEquals(32, GameStartTest.waitForState(32));
        assertEquals(1, GameStartTest.get("koInHold"));
        FightTest.leave();
    }
}
