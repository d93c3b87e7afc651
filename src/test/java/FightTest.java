import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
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

    /** Walks toward the CPU until the light attack reaches, then presses 5; at most 40 tries. */
    static void attack() throws Exception {
        for (int i = 0; i < 40 && GameStartTest.state() == 30; i++) {
            boolean near = GameStartTest.field("GameCanvas", "distance").getInt(null) < 36;
            boolean left = member(fighter(0), "posX").getInt(fighter(0)) < member(fighter(1), "posX").getInt(fighter(1));
            GameStartTest.press(near ? 53 : left ? 54 : 52);
        }
    }

    static void toFight() throws Exception {
        GameStartTest.toMenu();
        GameStartTest.openRow(1);
        assertEquals(9, GameStartTest.waitForState(9));
        GameStartTest.press(53);
        assertEquals(10, GameStartTest.waitForState(10));
        GameStartTest.press(53);
        assertEquals(30, GameStartTest.waitForState(30));
    }

    @Test
    public void aHitLowersHealthAndAKnockOutEndsTheRound() throws Exception {
        toFight();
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
        assertEquals(0, GameStartTest.field("GameCanvas", "fireCooldown").getInt(null));
        byte[] wins = (byte[]) GameStartTest.field("GameCanvas", "keyBuffer").get(GameStartTest.canvas());
        assertEquals(1, wins[0]);
        assertEquals(0, wins[1]);
        leave();
    }

    @Test
    public void timeUpWithEqualHealthIsADraw() throws Exception {
        toFight();
        member(fighter(0), "health").setInt(fighter(0), 50);
        member(fighter(1), "health").setInt(fighter(1), 50);
        GameStartTest.field("GameCanvas", "currentPower").setInt(null, 0);
        assertEquals(32, GameStartTest.waitForState(32));
        GameStartTest.waitForState(29);
        assertEquals(2, GameStartTest.field("GameCanvas", "fireCooldown").getInt(null));
        byte[] wins = (byte[]) GameStartTest.field("GameCanvas", "keyBuffer").get(GameStartTest.canvas());
        assertEquals(0, wins[0] + wins[1]);
        leave();
    }

    /** Pause (right soft key), row 2 "main menu", confirm: back to the main menu. */
    static void leave() throws Exception {
        GameStartTest.waitForState(30);
        GameStartTest.press(-7);
        assertEquals(2, GameStartTest.waitForState(2));
        while (GameStartTest.field("GameCanvas", "menuSelection").getInt(null) != 2) {
            GameStartTest.press(56);
        }
        GameStartTest.press(53);
        assertEquals(64, GameStartTest.waitForState(64));
        while (GameStartTest.field("GameCanvas", "animStep2").getInt(null) != 0) {
            GameStartTest.press(56);
        }
        GameStartTest.press(53);
        GameStartTest.toMenu();
    }
}
