import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Free battle and survival, from the menu through their match ends. */
public class ModesTest {
    @Test
    public void freeBattleReturnsToCharacterSelect() throws Exception {
        FightTest.toFight(false);
        StoryTest.winRound();
        StoryTest.winRound();
        for (int i = 0; i < 600 && GameStartTest.state() != 55 + FightTest.member(FightTest.fighter(0), "charIndex").getInt(FightTest.fighter(0)); i++) {
            Thread.sleep(100);
        }
        int state = GameStartTest.state();
        assertTrue("post-match screen, was " + state, state >= 55 && state <= 57);
        GameStartTest.press(53);
        assertEquals(9, GameStartTest.waitForState(9));
        GameStartTest.press(-7);
        GameStartTest.toMenu();
    }

    /**
     * A win counts the streak and is saved to slot 3, so the run continues after leaving it; the
     * loss that ends it keeps the streak among the records, in the place qualifiesByLevel finds.
     */
    @Test
    public void survivalCountsTheStreakContinuesAndALossKeepsItsRecord() throws Exception {
        GameStartTest.toMenu();
        GameStartTest.openRow(3);
        assertEquals(7, GameStartTest.waitForState(7));
        GameStartTest.press(53);
        assertEquals(9, GameStartTest.waitForState(9));
        GameStartTest.press(53);
        StoryTest.winRound();
        assertEquals(11, GameStartTest.waitForState(11));
        FightTest.leave();
        GameStartTest.openRow(3);
        assertEquals(58, GameStartTest.waitForState(58));
        GameStartTest.choose("choiceRow", 1);
        StoryTest.reachFight();
        assertEquals(1, StoryTest.level());
        assertEquals(1, GameStartTest.field("GameCanvas", "wonRounds").getInt(null));
        char[] streaks = (char[]) GameStartTest.field("GameCanvas", "rankLevels").get(null);
        streaks[0] = 3;
        streaks[1] = 1;
        StoryTest.loseRound();
        assertEquals(51, GameStartTest.waitForState(51));
        assertEquals("3 1 1 0", (int) streaks[0] + " " + (int) streaks[1] + " " + (int) streaks[2] + " " + (int) streaks[3]);
        GameStartTest.press(48);
        GameStartTest.toMenu();
    }
}
