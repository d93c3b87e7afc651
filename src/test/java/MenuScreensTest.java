/*
 * Drives the difficulty rows, the help and about pages, the options screen and the quit prompt
 * with GameStartTest's key presses. Each step asserts the state number it reaches and the canvas
 * fields it changes. Each test starts from the menu through toMenu and backs out to state 6,
 * except the quit test, which ends the game. Method names are sorted, so that quit test runs last,
 * and this class is last in the suite.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Method;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The screens around the main menu, driven by the game's own key handling. The last test ends the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuScreensTest {
    @Test
    public void difficultyRowsMoveAndConfirmLeadsToCharacterSelect() throws Exception {
        GameStartTest.toMenu();
        GameStartTest.openRow(0);
        assertEquals(7, GameStartTest.waitForState(7));
        int row = GameStartTest.get("menuSelection");
        GameStartTest.press(56);
        // 56 (the 8 key) moves one row down among three rows and wraps: row 2 gives 0.
        assertEquals((row + 1) % 3, GameStartTest.get("menuSelection"));
        GameStartTest.press(53);
        assertEquals(9, GameStartTest.waitForState(9));
        // The row confirmed with 5 is stored as chosenDifficulty.
        assertEquals((row + 1) % 3, GameStartTest.get("chosenDifficulty"));
        GameStartTest.press(-7);
        assertEquals(6, GameStartTest.waitForState(6));
    }

    @Test
    public void helpAndAboutPagesTurnWrapAndReturn() throws Exception {
        GameStartTest.toMenu();
        GameStartTest.openRow(5);
        assertEquals(16, GameStartTest.waitForState(16));
        // Ten presses of 6 starting from page 0 give pages 1 to 9 and then 10 % 10 = 0, so the
        // help has ten pages and wraps back to the first.
        for (int page = 1; page <= 10; page++) {
            GameStartTest.press(54);
            assertEquals(page % 10, GameStartTest.get("infoPage"));
        }
        GameStartTest.press(54);
        GameStartTest.press(54);
        // From page 0, two forward presses reach 2 and one press of 4 steps back to 1.
        GameStartTest.press(52);
        assertEquals(1, GameStartTest.get("infoPage"));
        GameStartTest.press(-7);
        assertEquals(6, GameStartTest.waitForState(6));
        GameStartTest.toMenu();
        GameStartTest.openRow(6);
        assertEquals(16, GameStartTest.waitForState(16));
        // Here -6 turns the pages. The expected 2 and then 0 mean the about screen wraps after
        // three pages.
        GameStartTest.press(-6);
        GameStartTest.press(-6);
        assertEquals(2, GameStartTest.get("infoPage"));
        GameStartTest.press(-6);
        assertEquals(0, GameStartTest.get("infoPage"));
        GameStartTest.press(-7);
        assertEquals(6, GameStartTest.waitForState(6));
    }

    @Test
    public void optionsAreSavedAndReadBack() throws Exception {
        GameStartTest.toMenu();
        GameStartTest.openRow(4);
        assertEquals(13, GameStartTest.waitForState(13));
        int time = GameStartTest.get("timeOption"), rounds = GameStartTest.get("roundsOption"), guard = GameStartTest.get("autoGuard");
        GameStartTest.press(54);
        GameStartTest.press(56);
        GameStartTest.press(52);
        GameStartTest.press(56);
        GameStartTest.press(53);
        assertEquals((time + 1) % 5, GameStartTest.get("timeOption"));
        // The expected +2 mod 3 is one step back kept within 0..2, so a value of 0 becomes 2.
        assertEquals((rounds + 2) % 3, GameStartTest.get("roundsOption"));
        assertEquals(1 - guard, GameStartTest.get("autoGuard"));
        GameStartTest.press(-6);
        assertEquals(6, GameStartTest.waitForState(6));
        // What a new start does: the values in memory are gone and loadSettings reads the record.
        GameStartTest.field("GameCanvas", "timeOption").setInt(null, time);
        GameStartTest.field("GameCanvas", "roundsOption").setInt(null, rounds);
        GameStartTest.field("GameCanvas", "autoGuard").setBoolean(null, guard == 1);
        // getDeclaredMethod searches only the canvas's own runtime class, not its superclasses.
        // setAccessible lets the reflective call pass Java access checks.
        Method load = GameStartTest.canvas().getClass().getDeclaredMethod("loadSettings");
        load.setAccessible(true);
        load.invoke(GameStartTest.canvas());
        // After the record is loaded, firstRun is expected to read 0.
        assertEquals(0, GameStartTest.get("firstRun"));
        assertEquals((time + 1) % 5, GameStartTest.get("timeOption"));
        assertEquals((rounds + 2) % 3, GameStartTest.get("roundsOption"));
        assertEquals(1 - guard, GameStartTest.get("autoGuard"));
    }

    @Test
    public void quitAsksFirstThenEndsTheGame() throws Exception {
        GameStartTest.toMenu();
        GameStartTest.openRow(7);
        assertEquals(50, GameStartTest.waitForState(50));
        // -7 on the quit prompt cancels back to state 6. The second pass answers the prompt with 8
        // and then 5 instead.
        GameStartTest.press(-7);
        assertEquals(6, GameStartTest.waitForState(6));
        GameStartTest.toMenu();
        GameStartTest.openRow(7);
        assertEquals(50, GameStartTest.waitForState(50));
        GameStartTest.press(56);
        GameStartTest.press(53);
        assertEquals(17, GameStartTest.waitForState(17));
        Thread.sleep(300);
        GameStartTest.press(-7);
        // -7 from state 17 ends the game, and waitForState then reports -1.
        assertEquals(-1, GameStartTest.waitForState(-1));
        Thread.sleep(500);
        // Half a second later, no thread whose name starts with MIDletThread may still be alive.
        // The failing thread's name becomes the assertion message.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            assertFalse(t.getName(), t.getName().startsWith("MIDletThread") && t.isAlive());
        }
    }
}
