import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.junit.Test;

/** A free-battle round against the CPU, played through the game's keys. */
public class FightTest {
    static Object fighter(int side) throws Exception {
        return ((Object[]) GameStartTest.field("GameCanvas", "actors").get(null))[side];
    }

    static Field member(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static int health(int side) throws Exception {
        return member(fighter(side), "health").getInt(fighter(side));
    }

    /**
     * Walks toward the CPU until the light attack reaches, then presses 5; at most 40 tries. The
     * player's health is kept full, so the CPU cannot take the round meanwhile.
     */
    static void attack() throws Exception {
        for (int i = 0; i < 40 && GameStartTest.state() == 30; i++) {
            member(fighter(0), "health").setInt(fighter(0), 100);
            boolean near = GameStartTest.field("GameCanvas", "distance").getInt(null) < 36;
            boolean left = member(fighter(0), "posX").getInt(fighter(0)) < member(fighter(1), "posX").getInt(fighter(1));
            GameStartTest.press(near ? 53 : left ? 54 : 52);
        }
    }

    /**
     * Free battle from the main menu, up to the round (30). With dummy, the CPU is made a dummy
     * during the round's banner (29), before it can act: made so later, it would finish the move
     * it had begun (such as a forward jump).
     */
    static void toFight(boolean dummy) throws Exception {
        GameStartTest.toMenu();
        GameStartTest.openRow(1);
        assertEquals(9, GameStartTest.waitForState(9));
        GameStartTest.press(53);
        assertEquals(10, GameStartTest.waitForState(10));
        GameStartTest.press(53);
        assertEquals(29, GameStartTest.waitForState(29));
        if (dummy) {
            dummyOpponent();
        }
        assertEquals(30, GameStartTest.waitForState(30));
    }

    @Test
    public void aHitLowersHealthAndAKnockOutEndsTheRound() throws Exception {
        toFight(false);
        while (health(1) == 100 && GameStartTest.state() == 30) {
            attack();
        }
        assertTrue(health(1) < 100);
        member(fighter(0), "health").setInt(fighter(0), 100);
        member(fighter(1), "health").setInt(fighter(1), 1);
        while (GameStartTest.state() == 30) {
            attack();
        }
        assertEquals(32, GameStartTest.state());
        GameStartTest.waitForState(29);
        assertEquals(0, GameStartTest.field("GameCanvas", "roundWinner").getInt(null));
        byte[] wins = (byte[]) GameStartTest.field("GameCanvas", "roundWins").get(GameStartTest.canvas());
        assertEquals(1, wins[0]);
        assertEquals(0, wins[1]);
        leave();
    }

    @Test
    public void timeUpWithEqualHealthIsADraw() throws Exception {
        toFight(false);
        member(fighter(0), "health").setInt(fighter(0), 50);
        member(fighter(1), "health").setInt(fighter(1), 50);
        GameStartTest.field("GameCanvas", "roundClock").setInt(null, 0);
        assertEquals(32, GameStartTest.waitForState(32));
        GameStartTest.waitForState(29);
        assertEquals(2, GameStartTest.field("GameCanvas", "roundWinner").getInt(null));
        byte[] wins = (byte[]) GameStartTest.field("GameCanvas", "roundWins").get(GameStartTest.canvas());
        assertEquals(0, wins[0] + wins[1]);
        leave();
    }

    static int moveId(int side) throws Exception {
        return member(fighter(side), "moveId").getInt(fighter(side));
    }

    /** The CPU stands still: no AI, and the input layout that reads no key (as in the tutorial). */
    static void dummyOpponent() throws Exception {
        member(fighter(1), "isCpu").setBoolean(fighter(1), false);
        Method layout = fighter(1).getClass().getDeclaredMethod("setInputLayout", int.class);
        layout.setAccessible(true);
        layout.invoke(fighter(1), 3);
    }

    /** AI mode 5 (dispatch state 10) has the CPU attack at each decision; mode 0 may keep away or guard. */
    static void attackingOpponent() throws Exception {
        member(fighter(1), "aiMode").setInt(fighter(1), 5);
    }

    /** Polls the player's script row for up to ms; true once it is row. */
    static boolean reaches(int row, int ms) throws Exception {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (moveId(0) == row) {
                return true;
            }
        }
        return false;
    }

    /**
     * For up to ms, walks toward the CPU (6) while they stand more than 34 apart and holds key
     * otherwise (the CPU attacks mostly from near), keeping the player's health and the round clock
     * full; true once the player's row is row. Two frames pass before its first press, so that it
     * is not read in the frame of an earlier release.
     */
    static boolean holdNear(int key, int row, int ms) throws Exception {
        Thread.sleep(200);
        boolean holding = GameStartTest.get("distance") <= 34;
        GameStartTest.key(holding ? key : 54, true);
        for (long end = System.currentTimeMillis() + ms; moveId(0) != row && System.currentTimeMillis() < end; Thread.sleep(20)) {
            member(fighter(0), "health").setInt(fighter(0), 100);
            GameStartTest.field("GameCanvas", "roundClock").setInt(null, 60);
            if (holding == GameStartTest.get("distance") > 34) {
                GameStartTest.key(holding ? key : 54, false);
                holding = !holding;
                GameStartTest.key(holding ? key : 54, true);
            }
        }
        boolean reached = moveId(0) == row;
        GameStartTest.key(holding ? key : 54, false);
        return reached;
    }

    /** Key 7 held keeps the guard (row 11); a CPU hit on it (row 26) costs at most the chip, damage / 8. */
    @Test
    public void aGuardedHitCostsOnlyChip() throws Exception {
        toFight(false);
        attackingOpponent();
        assertTrue(holdNear(55, 26, 60000));
        assertTrue(100 - health(0) <= 2);
        leave();
    }

    /**
     * Holding 0 charges from the gauge: with 30 power a short hold takes a quarter (25) and fires
     * the first level (row 20); with less than a quarter the charge fizzles (back to row 0).
     */
    @Test
    public void aSpecialCostsTheGaugeItCharged() throws Exception {
        toFight(true);
        Field power = member(fighter(0), "power");
        power.setInt(fighter(0), 30);
        GameStartTest.key(48, true);
        Thread.sleep(300);
        GameStartTest.key(48, false);
        assertTrue(reaches(20, 2000));
        assertEquals(5, power.getInt(fighter(0)));
        assertTrue(reaches(0, 3000));
        GameStartTest.press(48);
        assertTrue(reaches(0, 2000));
        assertTrue(!reaches(20, 1500));
        leave();
    }

    /** Forward twice dashes (row 23); it throws (24) only once within 48, and the throw holds the CPU for five hits. */
    @Test
    public void theDashThrowsOnlyWithinRange() throws Exception {
        toFight(true);
        GameStartTest.key(52, true);
        Thread.sleep(3000);
        GameStartTest.key(52, false);
        GameStartTest.press(54);
        GameStartTest.press(54);
        assertTrue(reaches(23, 1000));
        assertTrue(!reaches(24, 1500));
        while (GameStartTest.field("GameCanvas", "distance").getInt(null) > 40) {
            GameStartTest.press(54);
            Thread.sleep(900);
        }
        GameStartTest.press(54);
        GameStartTest.press(54);
        assertTrue(reaches(24, 1500));
        assertTrue(reaches(0, 8000));
        assertTrue(health(1) < 100);
        assertEquals(5, member(fighter(0), "combo").getInt(fighter(0)));
        leave();
    }

    /**
     * A hit that leaves the CPU under half health bursts its clothes (爆衫): the lock is spent and
     * its kind-1 parts are hidden, on the fighter and its body sprite. The next round re-arms it.
     */
    @Test
    public void theLockFiresUnderHalfHealthAndTheNextRoundReArmsIt() throws Exception {
        toFight(true);
        Object cpu = fighter(1);
        Object parts = member(cpu, "renderer").get(cpu);
        Object body = GameStartTest.field("GameCanvas", "bodySprite1").get(null);
        member(cpu, "health").setInt(cpu, 55);
        while (member(cpu, "lockAvailable").getBoolean(cpu) && GameStartTest.state() == 30) {
            attack();
        }
        assertTrue(health(1) < 50 && !member(cpu, "lockAvailable").getBoolean(cpu));
        assertEquals(1, ((int[]) member(parts, "skipTypes").get(parts))[0]);
        assertTrue(member(body, "hideKind1").getBoolean(body));
        member(cpu, "health").setInt(cpu, 1);
        while (GameStartTest.state() == 30) {
            attack();
        }
        GameStartTest.waitForState(29);
        assertEquals(30, GameStartTest.waitForState(30));
        assertTrue(member(fighter(1), "lockAvailable").getBoolean(fighter(1)));
        assertEquals(-1, ((int[]) member(parts, "skipTypes").get(parts))[0]);
        assertTrue(!member(body, "hideKind1").getBoolean(body));
        leave();
    }

    /** With 自动防御 (auto-guard) on, holding back while the CPU attacks guards (row 11) without 7; off, it does not. */
    @Test
    public void autoGuardTurnsHoldingBackIntoAGuard() throws Exception {
        toFight(false);
        attackingOpponent();
        Field auto = GameStartTest.field("GameCanvas", "autoGuard");
        auto.setBoolean(null, false);
        boolean guardedOff = holdNear(52, 11, 8000);
        auto.setBoolean(null, true);
        boolean guardedOn = holdNear(52, 11, 40000);
        auto.setBoolean(null, false);
        assertTrue(!guardedOff && guardedOn);
        leave();
    }

    /**
     * A box placed by a step x offset past 127 (200: bytes C8 00) stands at 200, half its width
     * further on: the low byte is not read as negative.
     */
    @Test
    public void aBoxOffsetPastOneHundredTwentySevenIsReadWhole() throws Exception {
        GameStartTest.toMenu();
        Field level = GameStartTest.field("LayerRenderer", "level");
        Constructor<?> make = level.getType().getDeclaredConstructor();
        make.setAccessible(true);
        Object model = make.newInstance();
        member(model, "layerStarts").set(model, new short[] {0, 1});
        member(model, "steps").set(model, new byte[] {0, 0, 0, (byte) 200, 0, 0, 0});
        member(model, "entryStarts").set(model, new short[] {0, 1});
        member(model, "entries").set(model, new byte[6]);
        member(model, "tiles").set(model, new byte[] {2, 0, 0, 0, 0, 20, 20, 0});
        make = level.getDeclaringClass().getDeclaredConstructor();
        make.setAccessible(true);
        Object parts = make.newInstance();
        level.set(parts, model);
        Method setLayer = parts.getClass().getDeclaredMethod("setLayer", int.class);
        Method draw = parts.getClass().getDeclaredMethod("drawLayer", int.class, int.class, boolean.class);
        setLayer.setAccessible(true);
        draw.setAccessible(true);
        setLayer.invoke(parts, 0);
        draw.invoke(parts, 0, 0, false);
        assertEquals(210, ((short[]) member(parts, "frontX").get(parts))[0]);
    }

    /** Pause (right soft key), row 2 "main menu", confirm: back to the main menu. */
    static void leave() throws Exception {
        GameStartTest.waitForState(30);
        GameStartTest.press(-7);
        assertEquals(2, GameStartTest.waitForState(2));
        GameStartTest.choose("menuSelection", 2);
        assertEquals(64, GameStartTest.waitForState(64));
        GameStartTest.choose("choiceRow", 0);
        GameStartTest.toMenu();
    }
}
