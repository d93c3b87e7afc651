import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import org.junit.Test;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorDelegate;

/** The extras hub (main menu row 9): its screens, the paid unlock by SMS, and the missions. */
public class ExtrasTest {
    static void toHub() throws Exception {
        GameStartTest.toMenu();
        GameStartTest.field("GameCanvas", "tutorialOn").setBoolean(null, false);
        GameStartTest.openRow(9);
        assertEquals(69, GameStartTest.waitForState(69));
        Thread.sleep(1500);
    }

    @Test
    public void hubRowsReachTheirScreensAndComeBack() throws Exception {
        toHub();
        int[][] rows = {{0, 70}, {2, 71}, {3, 72}, {4, 16}};
        for (int[] row : rows) {
            GameStartTest.choose("extrasRow", row[0]);
            assertEquals(row[1], GameStartTest.waitForState(row[1]));
            GameStartTest.press(-7);
            assertEquals(69, GameStartTest.waitForState(69));
        }
        GameStartTest.press(-7);
        GameStartTest.toMenu();
    }

    /**
     * Character 0 is locked: the SMS screen (73) sends through the emulator, which sends nothing,
     * so it fails and the character stays locked. With a message connection that this test
     * registers for "sms", the send succeeds and the unlock bit (8) is saved.
     */
    @Test
    public void anSmsThatFailsLeavesTheCharacterLockedAndAPaidOneUnlocksIt() throws Exception {
        toHub();
        GameStartTest.choose("extrasRow", 0);
        assertEquals(70, GameStartTest.waitForState(70));
        assertEquals(0, GameStartTest.get("bestRound"));
        GameStartTest.press(-6);
        assertEquals(73, GameStartTest.waitForState(73));
        GameStartTest.press(-6);
        assertEquals(1, GameStartTest.get("maxCombo"));
        GameStartTest.press(-6);
        assertEquals(70, GameStartTest.waitForState(70));
        assertEquals(0, GameStartTest.get("phase") & 8);

        // Connector is the host's, outside the MIDlet's class loader, and so is its ImplFactory.
        TextMessage message = (TextMessage) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {TextMessage.class}, (p, m, a) -> null);
        MessageConnection paid = (MessageConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MessageConnection.class}, (p, m, a) -> m.getName().equals("newMessage") ? message : null);
        ConnectorDelegate sms = (ConnectorDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ConnectorDelegate.class}, (p, m, a) -> paid);
        ImplFactory.registerGCF("sms", sms);
        GameStartTest.press(-6);
        assertEquals(73, GameStartTest.waitForState(73));
        GameStartTest.press(-6);
        assertEquals(2, GameStartTest.get("maxCombo"));
        GameStartTest.press(-6);
        assertEquals(70, GameStartTest.waitForState(70));
        ImplFactory.unregistedGCF("sms", sms);
        GameStartTest.field("GameCanvas", "phase").setByte(null, (byte) 0);
        Method load = GameStartTest.canvas().getClass().getDeclaredMethod("loadSettings");
        load.setAccessible(true);
        load.invoke(GameStartTest.canvas());
        assertEquals(8, GameStartTest.get("phase") & 8);
        GameStartTest.press(-7);
        assertEquals(69, GameStartTest.waitForState(69));
        GameStartTest.press(-7);
        GameStartTest.toMenu();
    }

    /**
     * From the goal grid (44): a goal's briefing (45), where the opponent is made to stand before it
     * can act, then its fight.
     */
    static void fightGoal(int goal) throws Exception {
        GameStartTest.choose("goalRow", goal);
        assertEquals(45, GameStartTest.waitForState(45));
        FightTest.dummyOpponent();
        GameStartTest.press(53);
        assertEquals(30, GameStartTest.waitForState(30));
    }

    /** Wins every round (the CPU left at 1 health) until the mission's result (49). */
    static void winMission() throws Exception {
        for (int i = 0; i < 600 && GameStartTest.state() != 49; i++) {
            if (GameStartTest.state() == 30) {
                FightTest.member(FightTest.fighter(1), "health").setInt(FightTest.fighter(1), 1);
                FightTest.attack();
            } else {
                Thread.sleep(100);
            }
        }
        assertEquals(49, GameStartTest.state());
    }

    /** From the main menu to the goal grid (44) on page (0-4), the pages up to it opened. */
    static void toGrid(int page) throws Exception {
        toHub();
        Field open = GameStartTest.field("GameCanvas", "unlockedGoalPage");
        open.setInt(null, Math.max(open.getInt(null), page));
        GameStartTest.choose("extrasRow", 1);
        assertEquals(9, GameStartTest.waitForState(9));
        GameStartTest.press(53);
        assertEquals(44, GameStartTest.waitForState(44));
        GameStartTest.choose("goalRow", 5);
        for (int i = 0; i < 8 && GameStartTest.get("goalPage") != page; i++) {
            GameStartTest.press(GameStartTest.get("goalPage") < page ? 54 : 52);
        }
        assertEquals(page, GameStartTest.get("goalPage"));
    }

    /** From a mission's result (49) back to the goal grid (44). */
    static void backToGrid() throws Exception {
        GameStartTest.press(53);
        assertEquals(44, GameStartTest.waitForState(44));
    }

    /** From a mission's result (49) back through the goal grid and the extras to the main menu. */
    static void leaveGrid() throws Exception {
        backToGrid();
        GameStartTest.press(-7);
        assertEquals(69, GameStartTest.waitForState(69));
        GameStartTest.press(-7);
        GameStartTest.toMenu();
    }

    static int cleared(int page) throws Exception {
        return ((byte[]) GameStartTest.field("GameCanvas", "clearFlags").get(null))[page];
    }

    /** Wins the mission to its result (49); returns the goals marked on its page then. */
    static int clearedAfterWin(int page) throws Exception {
        winMission();
        Thread.sleep(500);
        return cleared(page);
    }

    /** The mission's goal is met: the match is won to its result (49) and the goal marked on its page. */
    static void winMarked(int page, int bit) throws Exception {
        assertEquals(1, GameStartTest.get("taskDone"));
        assertEquals(bit, clearedAfterWin(page) & bit);
    }

    /**
     * Goal 2 (a light chain to its fourth hit, and the match won) is completed and marked; goal 3
     * (last until the time is up) fails when the match is won by KO before that.
     */
    @Test
    public void aMissionGoalIsCompletedAndAnotherFailed() throws Exception {
        toGrid(0);
        fightGoal(2);
        Object player = FightTest.fighter(0);
        Object cpu = FightTest.fighter(1);
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end && GameStartTest.get("taskDone") == 0; ) {
            FightTest.member(cpu, "health").setInt(cpu, 100);
            int row = FightTest.moveId(0);
            if (GameStartTest.field("GameCanvas", "distance").getInt(null) > 30 && row == 0) {
                PauseTutorialTest.approach();
            } else if (row == 0 || row >= 6 && row <= 8 && FightTest.member(player, "holdTimer").getInt(player) <= 0) {
                GameStartTest.key(53, true);
                Thread.sleep(120);
                GameStartTest.key(53, false);
            }
            Thread.sleep(30);
        }
        winMarked(0, 4);
        backToGrid();
        fightGoal(3);
        assertEquals(0, clearedAfterWin(0) & 8);
        leaveGrid();
    }

    /**
     * Page 2 (open once page 1 is complete) goal 6, the opponent's clothes burst (爆衫) and the
     * match won: a hit that leaves it under half health completes it. Goal 7, a win before the
     * clock falls under 30, fails when the clock has been under 30 (25), though over 20 at the KO.
     */
    @Test
    public void goalSixIsCompletedWhenTheOpponentsClothesBurstAndGoalSevenFailsUnderThirty() throws Exception {
        toGrid(1);
        fightGoal(1);
        Object cpu = FightTest.fighter(1);
        FightTest.member(cpu, "health").setInt(cpu, 55);
        while (GameStartTest.get("taskDone") == 0 && GameStartTest.state() == 30) {
            FightTest.attack();
        }
        winMarked(1, 2);
        backToGrid();
        fightGoal(2);
        GameStartTest.field("GameCanvas", "roundClock").setInt(null, 25);
        assertEquals(0, clearedAfterWin(1) & 4);
        leaveGrid();
    }

    /**
     * Page 4 goal 18: 爆气 (#) is recorded (432) while the throw's banner polls the goal, and a
     * guard counter (防御反击: back, then 7 before the hit) against the CPU under 5 health then
     * completes it.
     */
    @Test
    public void goalEighteenIsCompletedByThePoundKeyAndAGuardCounter() throws Exception {
        toGrid(3);
        fightGoal(3);
        PauseTutorialTest.approach();
        Thread.sleep(500);
        GameStartTest.press(54);
        GameStartTest.press(54);
        assertTrue(FightTest.reaches(24, 1500));
        GameStartTest.press(35);
        assertEquals(432, GameStartTest.get("goalProgress"));
        assertTrue(FightTest.reaches(0, 8000));
        Object player = FightTest.fighter(0);
        Object cpu = FightTest.fighter(1);
        FightTest.member(cpu, "isCpu").setBoolean(cpu, true);
        FightTest.attackingOpponent();
        // Near the CPU, back then 7, over and over, so that a CPU attack lands within 800 ms of back.
        // 7 goes down before back is let go: the history must hold back just before 7, with no
        // release between (Fighter.canBlock).
        for (long end = System.currentTimeMillis() + 90000; System.currentTimeMillis() < end && GameStartTest.get("taskDone") == 0; ) {
            FightTest.member(player, "health").setInt(player, 100);
            FightTest.member(cpu, "health").setInt(cpu, 4);
            GameStartTest.field("GameCanvas", "roundClock").setInt(null, 60);
            boolean left = FightTest.member(player, "posX").getInt(player) < FightTest.member(cpu, "posX").getInt(cpu);
            if (left && GameStartTest.get("distance") > 34) {
                PauseTutorialTest.approach();
            }
            GameStartTest.key(left ? 52 : 54, true);
            Thread.sleep(100);
            GameStartTest.key(55, true);
            GameStartTest.key(left ? 52 : 54, false);
            Thread.sleep(600);
            GameStartTest.key(55, false);
            Thread.sleep(100);
        }
        FightTest.dummyOpponent();
        winMarked(3, 8);
        leaveGrid();
    }

    /**
     * Page 4 goal 15: a level-1 special let go from afar (walked back to more than 82 apart), whose
     * hit lands in its second row (33), finishes the CPU.
     */
    @Test
    public void goalFifteenIsCompletedByALevelOneSpecialFromAfar() throws Exception {
        toGrid(3);
        fightGoal(0);
        FightTest.member(FightTest.fighter(1), "health").setInt(FightTest.fighter(1), 10);
        GameStartTest.key(52, true);
        while (GameStartTest.get("distance") <= 82) {
            Thread.sleep(20);
        }
        GameStartTest.key(52, false);
        ThirdLevelHoldTest.letGo(false, 25, 20, 3000);
        assertTrue(FightTest.reaches(0, 3000));
        assertEquals(4, FightTest.health(1));
        winMarked(3, 1);
        leaveGrid();
    }

    /**
     * Page 5 goal 23: each level of the special, let go next to the standing CPU, shows its body
     * frame (46, 51, 52) when its hit lands, and the three complete it. Goal 24 (a guard counter,
     * a third-level KO and full health) fails once the player has been hurt, though back at full
     * health for the KO.
     */
    @Test
    public void goalTwentyThreeIsCompletedByTheThreeSpecialLevelsAndGoalTwentyFourFailsOnceHurt() throws Exception {
        toGrid(4);
        fightGoal(3);
        ThirdLevelHoldTest.letGo(true, 25, 20, 3000);
        assertTrue(FightTest.reaches(0, 3000));
        ThirdLevelHoldTest.letGo(true, 55, 21, 3000);
        assertTrue(FightTest.reaches(0, 3000));
        ThirdLevelHoldTest.holdWithThirdLevel();
        assertTrue(FightTest.reaches(0, 5000));
        winMarked(4, 8);
        backToGrid();
        fightGoal(4);
        Object player = FightTest.fighter(0);
        PauseTutorialTest.approach();
        FightTest.member(player, "health").setInt(player, 90);
        GameStartTest.press(53);
        Thread.sleep(500);
        FightTest.member(player, "health").setInt(player, 100);
        FightTest.member(FightTest.fighter(1), "health").setInt(FightTest.fighter(1), 10);
        ThirdLevelHoldTest.holdWithThirdLevel();
        assertEquals(0, clearedAfterWin(4) & 16);
        leaveGrid();
    }
}
