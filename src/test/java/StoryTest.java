/*
 * Plays story mode from the menu with helpers that confirm screens, win a round by dropping the
 * CPU's health to 1 and attacking, and lose a round by setting the player's health to 0. The test
 * climbs one rung, leaves, and continues the saved run at the same level. It then loses that match
 * and wins a fresh run to its ending. Last, it checks that the menu no longer shows the continue
 * prompt (state 58).
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The story ladder: wins move on to the next opponent, the run is saved and continued, a lost match ends it,
 * and a ladder won to its ending leaves no run to continue.
 */
public class StoryTest {
    /** Confirms the reveal (10) and the name cards (48) with 5 until the fight (30) starts. */
    static void reachFight() throws Exception {
        int s;
        // The loop allows at most 600 passes. A press uses up a pass without sleeping, so the
        // waiting adds up to about a minute of 100 ms sleeps at most.
        for (int i = 0; i < 600 && (s = GameStartTest.state()) != 30; i++) {
            if (s == 10 || s == 48) {
                GameStartTest.press(53);
            } else {
                Thread.sleep(100);
            }
        }
        // Fails if the loop ran out before state 30 was reached.
        assertEquals(30, GameStartTest.state());
    }

    static void winRound() throws Exception {
        reachFight();
        Object cpu = FightTest.fighter(1);
        // With health 1, any hit that lands ends the round. Attacks repeat until the state leaves
        // 30.
        FightTest.member(cpu, "health").setInt(cpu, 1);
        while (GameStartTest.state() == 30) {
            FightTest.attack();
        }
    }

    static void loseRound() throws Exception {
        reachFight();
        Object player = FightTest.fighter(0);
        // Health 0 knocks the player out, and the round then ends in state 32.
        FightTest.member(player, "health").setInt(player, 0);
        GameStartTest.waitForState(32);
    }

    static int level() throws Exception {
        return GameStartTest.field("GameCanvas", "level").getInt(null);
    }

    @Test
    public void winsClimbTheLadderASavedRunContinuesALossEndsItAndAWonLadderIsNotOffered() throws Exception {
        GameStartTest.toMenu();
        // The tutorial option off, so the first round is a real fight.
        GameStartTest.field("GameCanvas", "tutorialOn").setBoolean(null, false);
        GameStartTest.openRow(0);
        assertEquals(7, GameStartTest.waitForState(7));
        GameStartTest.press(53);
        assertEquals(9, GameStartTest.waitForState(9));
        GameStartTest.press(53);
        winRound();
        winRound();
        reachFight();
        assertEquals(1, level());
        int[] ids = (int[]) GameStartTest.field("GameCanvas", "characterIds").get(null);
        byte[][] ladder = (byte[][]) GameStartTest.field("GameCanvas", "storyOpponents").get(null);
        // storyOpponents is indexed by the player's character id and then by level, so at level 1
        // the opponent must be the second entry of that row.
        assertEquals(ladder[ids[0]][1], ids[1]);
        FightTest.leave();
        GameStartTest.openRow(0);
        // After a saved run is left, the story row shows the prompt at 58, and choiceRow 1
        // continues the run at level 1.
        assertEquals(58, GameStartTest.waitForState(58));
        GameStartTest.choose("choiceRow", 1);
        reachFight();
        assertEquals(1, level());
        loseRound();
        loseRound();
        // Two lost rounds end the match at state 51, and 0 then leaves that screen.
        assertEquals(51, GameStartTest.waitForState(51));
        GameStartTest.press(48);
        GameStartTest.toMenu();
        GameStartTest.openRow(0);
        assertEquals(7, GameStartTest.waitForState(7));
        GameStartTest.press(53);
        assertEquals(9, GameStartTest.waitForState(9));
        GameStartTest.press(53);
        // The loop allows up to 3000 passes until state 67. In each fight, CPU health is reset to
        // 1 before every attack. 5 clears the reveals, the name cards and the post-match screens
        // 55 to 57.
        for (int i = 0; i < 3000 && GameStartTest.state() != 67; i++) {
            int s = GameStartTest.state();
            if (s == 30) {
                FightTest.member(FightTest.fighter(1), "health").setInt(FightTest.fighter(1), 1);
                FightTest.attack();
            } else if (s == 10 || s == 48 || s >= 55 && s <= 57) {
                GameStartTest.press(53);
            } else {
                Thread.sleep(100);
            }
        }
        assertEquals(67, GameStartTest.state());
        GameStartTest.toMenu();
        // After the won ladder, the story row goes straight to state 7 instead of the 58 prompt,
        // and -7 backs out to 6.
        GameStartTest.openRow(0);
        assertEquals(7, GameStartTest.waitForState(7));
        GameStartTest.press(-7);
        assertEquals(6, GameStartTest.waitForState(6));
    }
}
