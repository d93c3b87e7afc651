import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * All tests share one running game, so they run in this order: the start test sees it start,
 * and MenuScreensTest ends it last.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({GameStartTest.class, FightTest.class, StoryTest.class, ModesTest.class, PauseTutorialTest.class, ExtrasTest.class, ThirdLevelHoldTest.class, MenuScreensTest.class})
public class GameTests {
}
