import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Free battle and survival, from the menu through their match ends. */
public class ModesTest {
    @Test
    public void freeBattleReturnsToCharacterSelect() throws Exception {
        FightTest.toFight();
        StoryTest.winRound();
        StoryTest.winRound();
        for (int i = 0; i < 50 && GameStartTest.state() != 55 + FightTest.member(FightTest.fighter(0), "charIndex").getInt(FightTest.fighter(0)); i++) {
            Thread.sleep(100);
        }
        int state = GameStartTest.state();
        assertTrue("post-match screen, was " + state, state >= 55 && state <= 57);
        GameStartTest.press(53);
        assertEquals(9, GameStartTest.waitForState(9));
        GameStartTest.press(-7);
        GameStartTest.toMenu();
    }

    @Test
    public void survivalCountsTheStreakAndALossEndsIt() throws Exception {
        GameStartTest.toMenu();
        GameStartTest.openRow(3);
        assertEquals(7, GameStartTest.waitForState(7));
        GameStartTest.press(53);
        assertEquals(9, GameStartTest.waitForState(9));
        GameStartTest.press(53);
        StoryTest.winRound();
        assertEquals(11, GameStartTest.waitForState(11));
        assertEquals(1, StoryTest.level());
        assertEquals(1, GameStartTest.field("GameCanvas", "frameTick").getInt(null));
        StoryTest.loseRound();
        assertEquals(52, GameStartTest.waitForState(52));
        GameStartTest.press(48);
        GameStartTest.toMenu();
    }
}
