/*
 * Runs a fighting game as a state machine driven by repaint. run asks for a repaint about every
 * 100 ms, and paint keeps the Graphics and calls updateFrame. updateFrame folds the buffered key
 * events into keysPressed, counts down shared timers and dispatches on gameState to one handler
 * per screen. Resources come from pak files through the shared dataStream, which openPakEntry
 * positions and closePak closes; settings and run saves go to the record stores "HOTBEAUTY" and
 * "ROK". Nearly all state is static, and many methods overwrite scratch fields such as index and
 * cursor.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Nearly all state is static, so it is shared by every instance of this class. Only fields like
 * value, unshakenX and the small fixed arrays belong to one canvas. Being Runnable lets the canvas
 * itself be handed to a Thread.
 */
public final class GameCanvas extends Canvas implements Runnable{
	/**
	 * Set by loadGame to whether the loaded save slot carried a valid flag. While it is set, state
	 * 26 keeps the loaded power gauges after the first round and does not zero playTime and
	 * wonRounds at stage 0, and state 27 keeps the loaded round wins.
	 */
	static boolean isResumed = false;
	/**
	 * When set, the run-end screens (36, 51, 52) go to the difficulty screen (7) instead of the
	 * main menu (5). Each of them clears it after use.
	 */
	static boolean autoAdvance = false;
	/**
	 * drawOrder[1] is 2, the MIDP Sprite.TRANS_MIRROR transform, so the drawRegion calls that pass
	 * it mirror their source region horizontally.
	 */
	static int[] drawOrder = new int[]{0, 2, 1, 3, 5, 4, 7, 6};

	/**
	 * The single stream that all pak readers share. openPakEntry leaves it at an entry's first
	 * byte and closePak closes it and sets it null, so one pak read must finish before the next
	 * openPakEntry replaces it.
	 */
	static InputStream dataStream;

	/**
	 * One table per font (three, from FONT.pak) from character code to glyph index, sized highest
	 * code + 1. Codes the font lacks keep the array default 0.
	 */
	static short animFrames[][];
	/**
	 * Three 16-bit values per font, read by loadFont after the glyph count and highest code.
	 */
	static short animDurations[][];

	// The label texts (run statistics, hints) have no loader; they stay empty.
	static byte[][] labelBytes = new byte[214][0];
	static byte[][] frameData;
	static byte[][] mapData;
	/**
	 * Text of the player's character, loaded by loadStoryText in state 43 only while this is null.
	 * The extras entry of the main menu sets it null so the next visit reloads it.
	 */
	static byte storyBytes[];
	static int keyReleased;
	static int keyPressed;
	static int cameraX;
	static int cameraY;
	/**
	 * Set by showNotify when the canvas returns during a fight, loading or result state. The next
	 * state-30 frame then opens the pause menu through pauseGame, and handlePauseMenu clears the
	 * flag once the menu is drawn.
	 */
	static boolean pendingPause = false;
	/**
	 * These start null. Dereferencing them before they are assigned throws
	 * NullPointerException.
	 */
	static Image backgroundImage2 = null;
	/**
	 * Image slots, created with 59 entries in loadInitialResources. renderTileset fills and frees
	 * slot 0 for each draw. loadCharacterAssets tests slots 9 and 10 in step 3 and 42 and 43 in
	 * step 4. releaseAssets and the select screen clear ranges of it to free memory.
	 */
	static Image[] images = null;
	/**
	 * For each of 55 pak entries and 4 frames, the images slot it was loaded into, recorded by
	 * loadPakImage when its flags have bit 1. runLoadingScreen resets entries 39, 41 and 45 to
	 * slot 0 on every frame.
	 */
	static int[][] loadedImageIndex = null;

	/**
	 * Set by paint before updateFrame runs, so every drawing method here works only during paint.
	 * renderTileset uses its own Graphics of the back image instead.
	 */
	static Graphics graphics = null;

	/**
	 * Counts frames that came more than 25 ms after the previous count. Alternating effects read
	 * it: half-rate gravity on even ticks, the opponent pick's walk every fourth tick, and the
	 * pause arrow's five-tick bounce.
	 */
	static int animTick = 0;
	/**
	 * Time of the last animTick step. showNotify resets it so time spent hidden is not counted as
	 * one long gap.
	 */
	long lastFrameTime = 0L;
	/**
	 * Time at the start of the current frame in ms. startScreenShake measures its deadline from
	 * it, and updateCamera shakes while it is below deadline.
	 */
	static long startTime = 0L;
	/**
	 * Frame countdown for the current state. updateFrame lowers it by one on each unpaused frame
	 * while it is 0 or more, so it rests at -1. Screens test it for -1, for 0 or for exact values
	 * such as 60 and 20.
	 */
	static int stateTimer = 0;

	static int frameCounter2 = 0;
	/**
	 * Pause menu countdown. pauseGame sets it to 3, handlePauseMenu counts it down to -1 and
	 * resets it to 0 after a move, and the pause texts are drawn only while it is 0 or less.
	 * drawPauseMenu derives jumpCount from it.
	 */
	static int level2 = 0;
	static int dialogFrames = 0;

	static boolean cursorMoved = false;

	static boolean fpsTick = false;
	long elapsed = 0L;

	/**
	 * pauseGame stores this in pausedFocus and points it at the canvas, and leaving the pause menu
	 * restores it. It becomes null when freezeFrames runs out and on several state changes.
	 */
	static Object focusedObject = null;

	static boolean allowRedraw = true;
	/**
	 * When set, updateDialog draws the screen beneath the dialog (main menu or pause menu) once
	 * and then clears the flag. showNotify and the code that opens a dialog set it.
	 */
	static boolean canAdvance = true;

	/**
	 * An RGB colour that replaces the stage image in updateCamera while it is 0 or more.
	 * flashTimer counts down on each unpaused frame and sets this back to -1 when it drops below
	 * 0.
	 */
	static int flashColor = -1;
	static int flashTimer = -1;

	/**
	 * Frames left before focusedObject is cleared; -1 means no countdown.
	 */
	static int freezeFrames = -1;

	/**
	 * Bit flags for HUD items. 16 and 32 are the two sides' round panels, 0x100 comes from an
	 * effect kill bonus, 0x200 and 0x400 are the sides' hit banners, 0x800 and 0x1000 are further
	 * hint slots, and 4 comes from the tutorial. 511 sets the nine low bits. drawHud clears the
	 * whole mask after each state-30 frame.
	 */
	static int activeMask = 0;
	/**
	 * The side a hint belongs to, as showHint sets it: 0 or 1 for the fighters, 3 for the rate
	 * message.
	 */
	static int hintSlot = 0;
	static int hintTimer = 0;

	/**
	 * While false, confirming a fight on the select screen clears player 0's run score. State 36
	 * sets it false.
	 */
	static boolean isClipped = false;
	static int activeSlot = 0;

	static {
		// This constructs a CharacterModel and drops it, so only constructor side effects remain.
		// Static blocks and static field initializers run in source order, so this runs before
		// animSets below is created. The later blocks that construct and drop objects
		// follow the same order rule.
		new CharacterModel();
	}
	/**
	 * One CharacterModel per side, replaced in boot step 14. loadCharacterAssets step 0 loads
	 * them, state 26 hands each to its fighter's renderer, and releaseAssets releases both.
	 */
	static CharacterModel[] animSets = new CharacterModel[2];
	static {
		new LayerRenderer();
	}
	/**
	 * A LayerRenderer whose facing and variant the character select screen sets on every frame.
	 */
	static LayerRenderer gameState2 = new LayerRenderer();

	/**
	 * Loaded from BASIC_ANIM.pak entry 1 by loadInitialResources. addSprite gives it to every slot
	 * whose flags lack bit 1.
	 */
	static CharacterModel animSetB = new CharacterModel();

	static LayerRenderer animPlayerB = new LayerRenderer();

	/**
	 * Loaded from BASIC_ANIM.pak entry 0 and given to shadowRenderer.
	 */
	static CharacterModel animSetA = new CharacterModel();
	static LayerRenderer shadowRenderer = new LayerRenderer();
	static {
		new CharacterModel();
		new LayerRenderer();
	}

	/**
	 * The two fighters, created in boot step 13. Index 0 is always the player side (left health
	 * bar, saved stats) and index 1 the opponent. Most game code indexes them directly, so none of
	 * it may run before that step.
	 */
	static Fighter[] actors = new Fighter[2];
	/**
	 * The fighters drawn by drawFighters and drawPausedBackground. startRound sets them to actors.
	 */
	static Fighter[] drawnFighters = new Fighter[2];
	/**
	 * Set to 2 by the main menu for the story and the extras. saveRecord stores it in gameRecord
	 * byte 10 and loadGame reads it back.
	 */
	int value;

	/**
	 * Chosen character per side. Tables indexed by it allow different ranges: portraits and the
	 * effect-sprite tables need 0..2, tauntLines 0..5, characterNames 0..12, and the
	 * storyOpponents row 0..2.
	 */
	static int[] characterIds = new int[2];
	/**
	 * -1 means no special choice. 6 marks a side that plays character 6 with ANIM1.pak entry 2 and
	 * moveIds[6].
	 */
	static int[] characterModes = new int[2];
	/**
	 * Sized for exactly two entries, so only indexes 0 and 1 are valid. The same holds for
	 * playerCoords and roundWins below.
	 */
	int[] characterStats = new int[2];
	int[] playerCoords = new int[2];
	/**
	 * Run score per side. An effect kill adds 3000 here and to bonusScore, saveRecord keeps player
	 * 0's total in slot 2, and the main menu and the new-game confirm clear it.
	 */
	static int[] bonusTotals = new int[2];
	/**
	 * Score of the current round per side, cleared by startRound.
	 */
	static int[] bonusScore = new int[2];

    /**
     * Seven counters. State 27 clears all seven before a match and startRound clears the first six
     * before each round.
     */
    static int[] itemCounts = new int[7];
    static boolean bonusClaimed = false;
	/**
	 * Rounds won in the current match per side. drawHud fills that many round markers,
	 * updateRoundResult adds one for the winner, and updateMatchEnd compares and clears them.
	 */
	byte[] roundWins = new byte[2];

	/**
	 * Set when the opponent is character 9 or 10 (pickOpponent, loadGame). Such a match ends after
	 * one round, skips player 1's script load, loads through state 20 and shows the plain loading
	 * bar.
	 */
	static boolean allReady = false;
	/**
	 * Counted when a projectile leaves past the left edge or is stopped by a hit in
	 * resolveCollisions.
	 */
	static int cueCount;
	/**
	 * Opponent ids already drawn in this run, four slots. pickOpponent writes slot code - 11 for
	 * codes 11..14 and compares earlier slots to avoid repeats. saveRecord keeps them in
	 * gameRecord bytes 1-4.
	 */
	int[] buffer = new int[4];

	/**
	 * Game mode as the main menu sets it: 0 story ladder, 1 free battle, 2 survival, 3 missions, 6
	 * practice lessons. State 27 also handles 4 and 5 with other input layouts.
	 */
	static int mode = 0;

	/**
	 * Stage within the run: 0 at the start, raised after each won match by updateMatchEnd, -1 in
	 * practice. It indexes the opponent tables and the AI table.
	 */
	static int level = 0;
	/**
	 * Player health carried between survival fights. updateMatchEnd stores the remaining health
	 * here after a win, startRound adds a stage bonus to it, and choosing survival on the main
	 * menu resets it to 100.
	 */
	int baseHealth = 100;
	/**
	 * Load progress for the loading screens. drawLoadingScreen shows it as elevenths of its bar,
	 * states 21 and 22 raise it once per step.
	 */
	int animStep = 0;
	/**
	 * General per-screen counter shared by most states: the boot step in state 0, the loading
	 * step, the main menu offset, the select cursor, or a first-frame marker. States that rely on
	 * it set it on entry, usually to 0.
	 */
	int cursorPos = 0;
	int mainMenuRow = 0;
	/**
	 * The main menu choice last confirmed, -1 before any. State 5 turns it back into an offset
	 * against mainMenuRow.
	 */
	static int menuResumeRow = -1;
	static int infoPage = 0;
	/**
	 * Running sum of page numbers passed on the info screen. The previous-page key does nothing
	 * while it is 0.
	 */
	static int bulletCount = 0;
	/**
	 * While set, the info screen ignores its next-page keys. State 15 clears it.
	 */
	static boolean ended = false;
	static int roundWinner = 0;

	/**
	 * Horizontal gap between the fighters, refreshed every fight frame. A projectile bounces back
	 * only while it is above 82, and 0x400 slots sit at its midpoint.
	 */
	static int distance = 100;


	/**
	 * Row of the difficulty screen, 0..2. It picks the AI rows of aiSkillTable and aiSkillBase and
	 * scales player 0's damage in loadProfile. The extras force 2.
	 */
	static int chosenDifficulty = 0;

	/**
	 * Index into timeLimits and timeLabels, 0..4. The default 3 gives 99 seconds. 4 shows "00" and
	 * means no time limit: the clock never falls and rounds end only by KO.
	 */
	static int timeOption = 0x3;
	/**
	 * Index 0..2 into roundLabels. roundsToWin is this plus 1.
	 */
	static int roundsOption = 1;

	/**
	 * When set, both gauges start every round full (state 26).
	 */
	static boolean fullGauge = false;
	static boolean autoGuard = false;
	/**
	 * Round wins that end the match, set in state 27.
	 */
	int roundsToWin = 0;
	/**
	 * Rounds played in this match. It picks round banner frame 9 + roundIndex, and 0 marks a first
	 * round for the tutorial set-up, the mission briefing and the power reset.
	 */
	int roundIndex = 0;

	/**
	 * Seconds left in the round. It starts from timeLimits[timeOption] and updateFight lowers it
	 * once a second. The HUD draws its tens and units digits, so it must stay at or below 99.
	 */
	static int roundClock = 0;

	/**
	 * -1 when no clash prompt is up. While it is set, drawHud runs the tutorial check and the
	 * mission event check each frame and counts bannerTimer down.
	 */
	static int clashPrompt = -1;

	static int bannerTimer = -1;
	static int textY;
	static int fadeLevel;
	/**
	 * -1 normally. Any other value makes updateCamera draw colour bands instead of the stage.
	 */
	static int heldKey = -1;
	static int dialogIndex;
	static int[] comboCounts = new int[2];
	/**
	 * Saved flag byte (settings byte 6). Bits 1 and 2 skip select frames 7 and 8 and relate to
	 * characters 5 and 6 in the free battle cursor test. Bit 0x10 makes the story stage random in
	 * state 22. Bits 4 and 8 are cleared and saved whenever the select screen is left or
	 * confirmed. The default 3 sets bits 1 and 2.
	 */
	byte difficulty3 = 3;
	/**
	 * Unlock bits for the extras' characters, saved as settings byte 11: 8 for character 0, 4 for
	 * 1, 2 for 3 and 1 for 4. Screens test them as (phase | mask) == 15, where the mask holds the
	 * other three bits.
	 */
	static byte phase;

	static int mapWidth = 0;
	static int guardCharge = 0;

	static int jumpCount = 0;

	/**
	 * Row of the pause menu (0..4) or the difficulty screen (0..2). The main menu sets it from
	 * chosenDifficulty before opening the difficulty screen.
	 */
	static int menuSelection = 1;

	/**
	 * Row of the two-row screens: 0 is yes or new game, 1 is no or continue. On the title screen
	 * it also decides musicOn and inputReady.
	 */
	static int choiceRow = 0;
	/**
	 * State to return to when the pause menu or a dialog closes; -1 from the info screens. A
	 * dialog opened from the pause menu pushes the older value into outerReturnState.
	 */
	static byte returnState = 0x1;
	/**
	 * The return state one level below returnState, restored when a dialog opened from the pause
	 * menu closes.
	 */
	static byte outerReturnState;

	/**
	 * Set while a scripted lesson runs. It hides hints and round panels, switches the camera to
	 * colour bands in modes 0, 3 and 6, and changes input layouts.
	 */
	static boolean tutorialActive = false;

	/**
	 * Current lesson step. The message shown is messages[step], where step is tutorialStep plus 5
	 * once attack lessons are over.
	 */
	static int tutorialStep = -1;
	/**
	 * nextTutorialStep ends the lessons when tutorialStep reaches this: 5 for the attack set, 4
	 * for the defence set.
	 */
	static int tutorialEndStep = 0x5;

	/**
	 * The attack set comes first. nextTutorialStep and endTutorial switch from it to the defence
	 * set.
	 */
	static boolean attackLessons = false;

	static boolean defenseLessons = false;
	static boolean cpuAssist = false;

	/**
	 * One pass flag per lesson step: 0 to 4 for attack steps, 5 to 8 for defence steps.
	 * checkTutorialAction sets them and updateLesson consumes them.
	 */
	static boolean[] stepsPassed = new boolean[9];

	/**
	 * Band bits for updateCamera's colour-band view: bit 1 the upper and bottom bands, bit 2 the
	 * lower ones.
	 */
	static int drawPass = 0;
	/**
	 * The time option kept while a tutorial forces timeOption to 4. State 47 and endTutorial(true)
	 * put it back.
	 */
	static int savedTimeOption = 0;

	static int flashFrames = 0;
	static boolean bonusAwarded = false;
	static int lastDuration = 0;
	 /**
	  * Options setting. When it is on, the story and the extras start with the tutorial.
	  */
	 static boolean tutorialOn = true;
	static int comboCount3 = 0;
	/**
	 * Holds the opponent's characterStats while a lesson forces it to 2. endTutorial puts it back.
	 */
	static int bgOffset = 0;
	/**
	 * When set, the match loading states show the plain bar page instead of the character loading
	 * screen. endTutorial sets it and state 22 clears it.
	 */
	static boolean toggleFlag = false;
	/**
	 * Ten ranking entries in parallel arrays: names, rankScores, rankCharacters, labels,
	 * rankLevels and rankModes share an index, and entry 0 is the best.
	 */
	static String[] names = new String[10];
	static int[] rankScores = new int[10];
	static byte[] rankCharacters = new byte[10];
	static String[] labels = new String[10];
	static char[] rankLevels = new char[10];
	static byte[] rankModes = new byte[10];
	static int keyCount = 0;
	/**
	 * Seconds used over the run. Each round adds roundClockStart - roundClock, and splitPlayTime
	 * breaks it into hours, minutes and seconds.
	 */
	static int playTime = 0;
	static int wonRounds = 0;
	static int playHours = 0;
	static int playMinutes = 0;
	static int playSeconds = 0;
    static boolean firstRun = false;
	/**
	 * Maps characterIds to the animation index that loadCharacterAssets step 0 compares with the
	 * loaded model. It is the identity for ids 0..12.
	 */
	static byte[] hitOrder = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };
	/**
	 * Script entry per character, read in loadCharacterAssets step 1. It has six entries, so ids
	 * there must be 0..5.
	 */
	static byte[] guardFrames = new byte[] { 0, 0, 0, 0, 0, 0 };
	// unused local table
	static {
		byte[] stanceTable = new byte[] { 0x29, 0x1B, 0x28, 0x2F, 0x27, 0x2D,
				0x26, 0x2C, 0x2E, 0x2A, 0x24, 0x36, 0x25 };
	}

	/**
	 * Per character id (and index 6 for the special mode), the value loadCharacterAssets step 4
	 * reads.
	 */
	static byte[] moveIds = new byte[] { 3, 8, 4, 6, 18, 19, 20, 5, 7, 4, 6, 6, 6 };
	// unused local table
	static {
		byte[] codes2 = new byte[] { 9, 10, 11, 12,21,22,23, 13, 14, 15 };
	}

	/**
	 * Opponent code per mission stage, read by pickOpponent as missionOpponents[level].
	 */
	static byte[] missionOpponents = new byte[] { 1, 12, 9,13,14,10,15, 7, 8};
	/**
	 * Opponent codes for modes other than story and missions, read as dataBuf[level % 7]. Stage 9
	 * reads dataBuf[2], which is 2.
	 */
	static byte[] dataBuf = new byte[] { 1, 0, 2, 0, 1, 0, 0x2 };

	/**
	 * Story ladder per player character 0..2: three opponent codes by stage. updateMatchEnd ends
	 * the ladder when level reaches the row length 3.
	 */
	static byte[][] storyOpponents = new byte[][] { { 1, 2, 0 }, { 2, 0, 1 }, { 0, 1, 2 }, };
	static byte scratch = -1;
	static byte[][] animTable2 = new byte[][] { { 0, 0 }, { 0, 0 }, { 0x1, 0 },
			{ 0x2, 0 }, { 0x3, 0 }, { 0x4, 0 } };
	// unused local colour tables
	static {
		int[][] colorsA = new int[][] {
				{ 0x86947a, 0x86947a, 0x86947a,0x86947a },//0
				{ 0x22120a, 0x22120a, 0x22120a },//1
				{ 0xd3c9a9, 0xd3c9a9, 0xd3c9a9 }, //2
				{ 0xbec5c7, 0xbec5c7, 0xbec5c7},  //3
				{ 0xbec5c7, 0xbec5c7, 0xbec5c7},  //4
			};
		int[][] colorsB = new int[][] {
				{ 0xffffff, 0xffffff, 0xffffff,0xffac5a },//0
				{ 0xffffff, 0xffffff, 0xf99341 },//1
				{ 0xffffff, 0xffa352, 0xec5742 },//2
				{ 0xffffff, 0xffffff, 0xffac5a },//3
				{ 0xffffff, 0xffffff, 0xffac5a },//4
			};
	}

	/**
	 * AI skill rows by chosenDifficulty. Column 0 is the stage 0 base, and column level + 1 is
	 * added at each stage in story mode. Difficulty 1 starts at 42 + 3 = 45 and reaches 49 at
	 * stage 1. loadGame reads column level directly.
	 */
	static int[][] aiSkillTable = new int[][] {
			{ 0x8, 0x4, 0x4, 0x0, 0x4, 0x5, 0x0, 0xa, 0xf, 0x12 },
			{ 0x2a, 0x3, 0x4, 0x0, 0x6, 0x7, 0x0, 0x8, 0xb, 0x4 },
			{ 0x3c, 0x3, 0x4, 0x0, 0x7, 0x8, 0x0, 0x8, 0x8, 0xa },
			{ 0x50, 0x1, 0x2, 0x0, 0x3, 0x3, 0x0, 0x3, 0x4, 0x4 } };

	static byte[][] objectData = new byte[][] {
			{0,1,2,3,4},
			{0,5},
			{0,6,7},
			{8,9}
	};

	/**
	 * timeLabels shows the same numbers as "30", "45", "60", "99" and "00", so the two arrays
	 * must be reordered or extended together.
	 */
	static short[] timeLimits = new short[] { 30, 45, 60, 99, 0 };

	/**
	 * Survival and free battle AI base per difficulty. Each stage adds (100 - base) / 21 with
	 * integer division: base 26 adds 3, and 42 and 52 add 2.
	 */
	static byte[] aiSkillBase = new byte[] { 0x1a, 0x2a, 0x34 };
	/**
	 * End time of the screen shake in ms, compared with startTime. showNotify sets it to now,
	 * which stops any shake in progress.
	 */
	static long deadline = 0x0;
	static int shakeAmplitude=0;
	static {
		new Background();
	}
	/**
	 * The interface sheet for the menus, loaded in boot step 9 and again on entering the main menu
	 * and the loading pass. releaseAssets releases it.
	 */
	static Background splashLoader = new Background();

	/**
	 * The "/interfaceII2" sheet behind the four HUD panels, rebuilt in state 23.
	 */
	static Background resourceCache = new Background();

	static Background bgPool = new Background();
	/**
	 * The "/wenzi2" sheet used by the goal grid, loaded in state 43.
	 */
	static Background effectPool = new Background();
	/**
	 * The "/interfaceII4" sheet behind arrowSprite on the select and extras screens.
	 */
	static Background cacheStore = new Background();

	/**
	 * The "/wenzi" sheet behind countdownBanner, loaded in state 21.
	 */
	static Background hudPool = new Background();

	static Background fontImage = new Background();
	static {
		new Background();
	}

	/**
	 * The "/jian" sheet behind buttonNode and backIcon, the markers used by most menus.
	 */
	static Background effectLoader = new Background();
	/**
	 * Logo sheet loaded in boot step 2 and released when state 0 ends.
	 */
	static Background buttonImage = new Background();
	static AnimatedSprite[] buttons = new AnimatedSprite[3];
	static AnimatedSprite cursorSprite;
	static AnimatedSprite arrowSprite;
	static AnimatedSprite countdownBanner;
	static AnimatedSprite buttonNode;
	static AnimatedSprite backIcon;


	/**
	 * HUD sprites built from resourceCache in state 23. panels[3] is drawn with explicit frame
	 * numbers (digits, bars, markers, portraits), panels[2] is the move banner, and drawHudPanel
	 * draws panels[0] and panels[1].
	 */
	static AnimatedSprite panels[] = new AnimatedSprite[4];
	/**
	 * Menu sprites from the interface sheet: [0] is drawn at the bottom centre, [1] is the row
	 * highlight, and [2] supplies label frames.
	 */
	static AnimatedSprite[] backgroundSprites = new AnimatedSprite[3];
	/**
	 * Portrait sheets for player 0 and player 1, made in loadCharacterAssets step 3. addSprite
	 * builds the effect sprites from them too.
	 */
	static Background bgTexture = new Background();
	static Background bgTextureAlt = new Background();



	/**
	 * Body sprites for the two sides, rebuilt from the portrait sheets in loadCharacterAssets step
	 * 3 and drawn over the fighters.
	 */
	static AnimatedSprite bodySprite0 = new AnimatedSprite();
	static AnimatedSprite bodySprite1 = new AnimatedSprite();
	/**
	 * Effect sprites drawn over slots 0 and 1 by updateSprites. addSprite replaces them when a
	 * fighter-animated slot starts.
	 */
	static AnimatedSprite slot0Fx = new AnimatedSprite();
	static AnimatedSprite slot1Fx = new AnimatedSprite();
	/**
	 * Camera position before the shake offset, kept so each shake frame draws around the steady
	 * position.
	 */
	int unshakenX;
	int unshakenY;
	/**
	 * While false, updateCamera leaves the camera where startRound put it. drawVersusScreen sets
	 * it once the slide-in reaches backgroundY 20.
	 */
	boolean cameraFollows = true;


	/**
	 * Twelve effect and projectile slots held in parallel arrays. Position, velocity, flags,
	 * bounce layer, renderer, owner and attached fighter share the slot index.
	 */
	static int[] spriteX = new int[0xc];
	static int[] spriteY = new int[0xc];
	static int[] spriteVelX = new int[0xc];
	static int[] spriteVelY = new int[0xc];
	/**
	 * 0 marks a free slot. Bits: 1 plays the owner's animation, 2 straight motion, 4 collides as a
	 * projectile, 8 full gravity, 16 half gravity, 32 floor bounce, 64 one bounce at a screen
	 * edge, 128 already bounced, 0x100 and 0x200 carry an attached fighter, and 0x400 stays
	 * between the fighters.
	 */
	static int[] spriteFlags = new int[0xc];
	/**
	 * The layer a slot switches to when it bounces or hits: the animIndex given to addSprite.
	 */
	static int[] actionTable = new int[0xc];
	static LayerRenderer[] animationSets;
	/**
	 * The fighter a slot belongs to. resolveCollisions changes it when a fighter catches a
	 * projectile.
	 */
	static Fighter[] spriteOwners = new Fighter[0xc];
	/**
	 * For 0x100 and 0x200 slots, the fighter moved along with the slot and tested for the effect's
	 * end.
	 */
	static Fighter[] effectList = new Fighter[0xc];

	/**
	 * True exactly when the last addSprite call used layer 47 or 48.
	 */
	static boolean battleOver = false;
	/**
	 * Set to 245 when a projectile hits. The attack lesson's step 2 waits for that value and step
	 * 1 resets it.
	 */
	static int hitFlagValue = 0;
	/**
	 * Key bits pressed or released since the last frame, filled by the key callbacks and folded in
	 * by updateKeyState.
	 */
	static int pendingPresses;
	static int pendingReleases;
	static int keysPressed;

	static int keysEdge;
	static int previousKeys;
	/**
	 * The camera position that updateSprites uses for its screen edges, copied from backgroundX
	 * and backgroundY every camera update.
	 */
	static int viewX = 0;
	static int viewY = 0;
	/**
	 * Camera offset into the stage. The fight keeps it in 0..30, plus any shake; menus use it as a
	 * sprite offset.
	 */
	static int backgroundX = 0;
	static int backgroundY = -30;
	/**
	 * When non-null, SPRITE1.pak is read from this in-memory stream, rewound with reset, instead
	 * of from the jar.
	 */
	static ByteArrayInputStream byteStream = null;
	/**
	 * The pak whose entry table is cached in pakOffsets. openPakEntry compares paths with != by
	 * reference; string literals are interned, so the same literal reuses the table. State 18 sets
	 * this null to force a fresh read.
	 */
	static String currentPak;
	static int entryCount;
	/**
	 * Entry offsets of the cached pak, at most 50 entries.
	 */
	static int[] pakOffsets = new int[50];
	/**
	 * Header length of the cached pak: 2 + 4 * entryCount bytes.
	 */
	static int entryDataStart;
	/**
	 * Size of entry i, computed as offset i + 1 minus offset i, so the last entry never gets one.
	 */
	static int[] pakEntrySizes = new int[50];
	/**
	 * The options screen edits these copies of musicOn and inputReady; saving copies them back.
	 */
	static boolean initialized2 = false;
	static boolean musicOn = false;
	static boolean introDone = false;

    static boolean inputReady = false;

	/**
	 * Raw MIDI bytes per track, nine slots, filled at boot step 16 by loadAllMusic.
	 */
	static byte[][] trackData = null;
	static Player musicPlayer = null;
	/**
	 * Track the current player was started with, used by isPlaying and stopMusicFlags.
	 */
	static int musicTrack = -1;
	/**
	 * Target of copyToBuffer, which copies from index 0.
	 */
	static byte[] copyBuffer = new byte[1024];
	static Font smallFont = null, largeFont = null;
	/**
	 * Full-screen picture of the logo and exit screens. It is loaded on demand and dropped when
	 * those screens end.
	 */
	private Image cacheImage = null;
	static long nextTick;
	static boolean dialogOpen;
	/**
	 * Frames during which the main menu discards all keys. State 5 sets 3 on entry.
	 */
	static int menuInputDelay;
	/**
	 * Round time at the start of the round; state 33 adds the part used to playTime.
	 */
	static int roundClockStart;
	static boolean koInHold;
	/**
	 * One bit per character id. The select screen starts its cursor on the first id whose bit is
	 * clear; free battle clears the mask.
	 */
	static int unlockMask;
	/**
	 * Set by state 17 so the exit screen shows its prompt; updateDialog's exit text is drawn only
	 * while it is false.
	 */
	boolean confirmLocked;
	/**
	 * paint does nothing until run clears this, so no frame runs before random exists.
	 */
	private boolean startupPending = true;
	static byte[] extraBuffer;
	byte lastInputKey;
	/**
	 * Scratch field shared by many methods as a loop counter or temporary. It does not keep a
	 * value across calls, except that qualifiesByScore and qualifiesByLevel leave the ranking
	 * place in it for keepRecord.
	 */
	int index;
	int cursor;
	int bounceCount;
	int animFrame;
	static {
		// Only the plain small font and the bold medium font are kept. The other getFont calls
		// discard their result.
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL);
		smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
		largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	}
	/**
	 * Current screen; updateFrame dispatches on it each frame and run's loop ends when it becomes
	 * -1.
	 */
	static byte gameState = 0;
	/**
	 * Target state of the loading pass (state 4). -1 means no target, which leads to the main
	 * menu.
	 */
	static byte nextState = 1;
	/**
	 * While set, run requests no repaints and paint returns at once. hideNotify sets it and
	 * requestRepaint clears it.
	 */
	static boolean drawingStopped = false;
	/**
	 * Created in run and used only through randomRange.
	 */
	static Random random;
	static int randomSeed = 0;

	static long lastTick;
	/**
	 * Save record buffer, 33 bytes. saveRecord fills up to byte 29 and always stores the whole
	 * array.
	 */
	static byte[] gameRecord = new byte[0x21];
	/**
	 * Settings record buffer, 207 bytes. saveSettings fills the first 127 bytes and stores the
	 * whole array.
	 */
	static byte[] maskData = new byte[0xcf];
	static byte[] scoreDigits = new byte[6];
	static byte[] fontData = new byte[5];
	/**
	 * The focusedObject value to restore when the pause menu closes.
	 */
	static Object pausedFocus = null;
	static short[] stringCache = new short[64];
	/**
	 * Glyph-string tables built by loadStrings. String i is stringLengths[i] glyph ids starting at
	 * stringGlyphs[stringOffsets[i]].
	 */
	static short stringCount;
	static byte[] stringLengths;
	static short[] stringGlyphs;
	static short[] stringOffsets;
	static Background glyphSheet;
	/**
	 * Set when the story is chosen. The difficulty confirm then redraws the tileset and restarts
	 * the credits counters.
	 */
	static boolean hasSecondary = false;
	/**
	 * True when the last effect's owner faced left. updateSprites draws both fx sprites with it.
	 */
	static boolean fxFlipped = false;
	/**
	 * How many name cards the story intro has shown: 0 the player's, 1 the opponent's, 2 done.
	 */
	static int nameCardStep = 0;
	/**
	 * Shared offset counter. drawPortraits uses it for the slide-in (startRound sets 200), the
	 * credits screen for scrolling, and the wipe state 68 for its step.
	 */
	static int creditsScroll = -50;
	static int creditsOffset = -60;
	/**
	 * Height of the black bars on the credits screen.
	 */
	static int barHeight = 0;
	/**
	 * Frame counter in state 23 (the match starts after 26 frames) and a first-frame marker in
	 * state 35.
	 */
	static int gridHeight = 0;
	/**
	 * Countdown for the mission success and failure messages, which show while it is above 10.
	 */
	static int goalMessageTimer = 120;
	static int moveLabelTimer = 0;

    /**
     * Help pages, five lines each as showInfoPage draws them. Pages 0 to 9 are shown and longer
     * pages lose their extra lines.
     */
    static String[][] helpText = new String[][]{
        {"超级格斗无厘头",
         "，恶搞之唐伯虎",
         "点秋香。",
         "大家熟悉的各明",
         "星通通登场为你",
         "",
         ""
        },
        {"搞笑。",
         "游戏中我们的目",
         "标就是：以各种",
         "方式揍扁敌人！",
         ""
        },
        {"炫招式、丰富的",
         "组合技。",
         "按键设定：",
         "1键：向左跳",
         "2键：垂直跳"
        },
        {"3键：向右跳",
         "4键：左移",
         "5键：轻攻击、",
         "连按为连续技",
         "6键:右移"
        },
        {"7键：防御",
         "8键：重攻击",
         "0键：必杀键",
         "*键：挑衅(削减",
         "对方必杀槽)"
        },
        {"",
         "操作设定：",
         "空中移动：跳跃",
         "中按方向前",
         "轻攻击：5键"
        },
        {"",
         "重攻击：8键",
         "必杀槽分四段",
         "击回飞行道具：飞",
         "行道具击中己方"
        },
        {"",
         "必杀：长按0键",
         "按键时间长短",
         "决定必杀等级",
         "必杀1级：消费"
        },
        {"4/1条必杀槽",
         "必杀2级：消费",
         " 2/1必杀槽",
         "必杀3级：消费",
         "全部必杀槽"
        },
        {"1P为玩家",
         "CPU为电脑",
         "此游戏无存档",
         "",
         "",
         " "
        },
        {"",
         "",
         "",
         "",
         "",
         ""
        }    	
    };
	// Lines of the about screen
	String[] infoLines = new String[]{"游戏名称：", "唐伯虎外传之江南", "乱斗", "发行商：", "示例互动娱乐", "有限公司", "提供商：", "样例文化", "传媒工作室", "客服电话：", "4000000000", "客服邮箱：", "support@", "service.example"};

	static int hintShowsHits = 0;
	/**
	 * 2 shows the help pages from helpText; any other value shows the about pages from infoLines.
	 */
	static int infoPageKind = 0;
	/**
	 * Row of the goal grid, 0..4 for goals and 5 for the header row where left and right change
	 * page.
	 */
	static int goalRow = 5;
	static int goalPage = 0;
	/**
	 * Highest goal page whose goals can be started. Completing rows 0 to 3 of a page opens the
	 * next one.
	 */
	static int unlockedGoalPage = 0;
	// unused local table
	static {
		int[] logicWidths = new int[] { 0x4, 0x4, 0x4, 0x4, 0x4, 0x4, 0x4 };
	}
	/**
	 * Set when the current mission goal's condition has been met; the goal counts only if the
	 * match is then won.
	 */
	static boolean taskDone = false;

	/**
	 * When set, drawHud shows goalCountText, the running count of a counted goal.
	 */
	static boolean showGoalCount = false;
	static String goalCountText = "";
	static int goalProgress = 0;
    /**
     * Display strings for timeLimits, matched index by index.
     */
    static String[] timeLabels = new String[]{"30","45","60","99","00"};
    /**
     * Indexed by roundsOption 0..2.
     */
    static String[] roundLabels = new String[]{"1","2","3"};
    /**
     * Index 0 is 开 and 1 is 关, so callers pass 0 when the option is on.
     */
    static String[] onOffLabels = new String[]{"开","关"};
    static String[] gaugeLabels = new String[]{"最大","普通"};
    /**
     * The options screen draws only the first five labels; 音乐 has no row.
     */
    static String[] optionLabels = new String[]{"时间","局数","自动防御","必杀槽","教学","音乐"};
    // unused local text tables
    static {
        String[] statLabels = new String[]{"击中岩石总数：","击中怪物总数：","击中率","完胜","总分","评价"};
        String[] rankTitles = new String[]{"平民","见习","士兵","骑士","圣骑士","神"};
    }
    /**
     * updateRoundResult uses entries 0, 1 and 4 for health, time and total score.
     */
    static String[] resultLabels = new String[]{"体力","时间","完美度","奖励","总分"};
    /**
     * Eight lines scrolled by the credits screen.
     */
    static String[] lineTexts = new String[]{"","","","","","","",""};
    /**
     * Indexed by characterIds; ids 9 and 10 have empty names.
     */
    static String[] characterNames = new String[]{"夺命书生：","唐伯虎：","秋香：",
                                            "由丽百合子：","蒂娜：","王雅威：",
                                            "阿瑞斯：","雅典娜：","阿喀琉斯：",
                                            "","",
                                            "奥丁狂战士：","奥丁"};
    /**
     * Taunt per character id 0..5, shown on the story name cards.
     */
    static String[] tauntLines =new String[]{"你会输的很难看","你到此为止了","我不会手下留情",
    												"不会让你痛苦太久",
    												"你会输的很难看","天下武学唯我不败"};

    /**
     * Lesson messages: 0 to 4 for the attack steps, 5 to 10 for later steps, indexed by
     * updateLesson.
     */
    static String[] messages = new String[]{"请连续按5轻攻击","请按8发出重攻击",
    										"请按0发一级必杀","长按0发二级必杀",
    										"长按0发三级必杀","按两次前冲投技","请在受到攻击时按","请在受到攻击前按",
    										"请按*键进行挑衅","防御（后）反击","5打回飞行道具"};
    /**
     * Each achievement sentence is split across three parallel arrays. The entry here continues
     * with the entry at the same index in achievementTails, then in achievementEnds. For example,
     * index 9 reads "一局内不能使用“二段跳”" + "及“空中移动”，并获得" + "胜利". All three arrays hold 25 entries, so an
     * insertion or removal has to happen at the same index in each of them.
     */
    static String[] achievementTexts = new String[]{"一局内使用“一级必杀”击","一局内使用空中移动“三次",
    												"一局内完成一次轻击3连击，",
                                                    "坚持到时间结束，并获得","以必杀槽全满状态获得胜利",
                                                    "一局内使用“二级必杀”击","一局内对方至少“爆衫”一",
                                                    "时间剩余30秒前结束对手获",
                                                    "一局内完成一次5连击，并",
                                                    "一局内不能使用“二段跳”",
                                                    "一局内使用“三级必杀”击",
                                                    "一局内对方“爆衫”二次并",
                                                    "成功完成一次“防御反击”",
                                                    "以最后一击为“近身投”结",
                                                    "不能使用任何必杀技，并以",
                                                    "一局内使用“一级必杀”结",
                                                    "将对手成功“击晕”一次，",
                                                    "一局内完成一次“近身投”",
                                                    "一局内成功使用“爆气”成",
                                                    "一局内未被对方“近身投”",
                                                    "使用“二级必杀”结束对手",
                                                    "一局内“不能防御”结束对",
                                                    "成功完成三次“防御反击”",
                                                    "一局内全部等级的必杀技至",
                                                    "至少使用一次“防御反击”"};
    /**
     * Second piece of each achievement sentence. It must stay index-aligned with achievementTexts
     * and achievementEnds.
     */
    static String[] achievementTails = new String[]{"中对手一次，并获得胜利",
													"”，并获得胜利",
													"并获得胜利",
													"胜利",
													"",
													"中对手一次，并获得胜利",
													"次，并获得胜利",
													"得胜利",
													"获得胜利",
													"及“空中移动”，并获得",
													"中对手一次，并获得胜利",
													"获得胜利",
													"并获得胜利",
													"束对手获得胜利",
													"“体力全满”状态结束对",
													"束对手获得胜利",
													"并且20秒内结束对手获得",
													"7连击，并获得胜利",
													"功将对手弹开，并使用“",
													"技攻击到，坚持到时间结束，",
													"获得胜利",
													"手获得胜利",
													"，并且未被“爆甲”获得胜利",
													"少发出一次，并获得胜利",
													"使用“三级必杀”结束对手并"};
    static String[] achievementEnds = new String[]{"","","","","","","","","",
    												"胜利","","","","",
													"手获胜","","胜利","","防御反击”结束对手获得胜利",
													"并获得胜利","","","","","且“体力全满”状态获胜"};
    /**
     * clearFlags, bestScores, bestScores2 and useCounts each hold five entries, the same count as
     * timeLimits and timeLabels.
     */
    static byte[] clearFlags = new byte[]{0,0,0,0,0,};
    /**
     * Not read in this class.
     */
    static int busyCounter = 10;
    /**
     * Row of the extras menu, 0..4, wrapping both ways.
     */
    static int extrasRow = 0;
    /**
     * Page of the character info screen, 0..4.
     */
    static int defaultLives = 2;
    /**
     * Slide-in offset of the extras rows. It drops by 20 per frame, so 200 takes ten frames.
     */
    static int slideOffset = 200;
    /**
     * Character shown on the character choice screen, 0..4, which also selects the unlock bit.
     */
    static int bestRound = 0;
	static int[] bestScores  = new int[]{0,0,0,0,0};
	static int[] bestScores2 = new int[]{0,0,0,0,0};
    /**
     * Use count per character, capped at 100 when the credits are reached and saved in the
     * settings record.
     */
    static byte[] useCounts = new byte[]{0x00,0x00,0x00,0x00,0x00,};
    /**
     * State of the unlock prompt: 0 asks, 1 shows a failed send, 2 a successful one.
     */
    static int  maxCombo = 0;
    /**
     * Flipped each time the unlock prompt tries to send.
     */
    static boolean debugMode = false;


	/**
	 * Goal 23's markers for the three special frames of player 0's body sprite.
	 */
	static boolean level1SpecialSeen = false;
	static boolean level2SpecialSeen = false;
	static boolean level3SpecialSeen = false;

	/**
	 * Set when help is opened from the pause menu. The pages then draw on black and higher up, and
	 * back returns to the pause menu.
	 */
	static boolean helpFromPause = false;
	/**
	 * Set when help is opened from the extras, so back returns there.
	 */
	static boolean fromBonusMenu = false;
    static int[] intTable;
    /**
     * Four bytes of the settings record, read back with the top bit masked off.
     */
    static int savedHighScore = 0;
    
    /**
     * Draws the fight HUD for one frame and does the HUD's per-frame bookkeeping. The top band (y
     * 0 to 34) gets health bars, the clock or round markers and portraits, and the bottom strip
     * gets the power gauges. The play area gets the move banner, hit counts and mission messages.
     * In state 30 the method ends by clearing activeMask, so hint bits set earlier in the same
     * call are rebuilt every frame.
     */
    final void drawHud() {

        if (clashPrompt != -1) {
            // Type 1 matters only to the defence lessons' first step; checkTutorialAction returns
            // at once outside a tutorial.
            checkTutorialAction(0, 0, 1, false, null);

            if (mode == 3 && gameState == 30) {
                if (!taskDone) {
                    // Missions check their event goals on every HUD frame while a clash prompt is
                    // up, with event code 0 and no fighter.
                    checkEventCondition(0, null);
                }
            }

            // A bannerTimer of -1 keeps the banner shown until clashPrompt is cleared elsewhere.
            if (bannerTimer != -1) {
                bannerTimer--;
                if (bannerTimer == 0) {
                    clashPrompt = -1;
                }
            }
        }

        // The hint stays on while the pre-decremented timer is above 0. showHint's 10 gives 9
        // frames. The bit picks the slot: 0x1000 for the rate message (hintSlot 3), 0x0800 for
        // index 2, 0x0200 or 0x0400 for player 0 or 1.
        if (hintTimer >= 0) {
            if (gameState == 30 || gameState == 38 || gameState == 41) {
                if ((--hintTimer) > 0) {
                    if (hintSlot == 3) {
                        activeMask |= 0x1000;
                    } else if (hintSlot == 2) {
                        activeMask |= 0x0800;
                    } else {
                        activeMask |= hintSlot == 0 ? 0x0200 : 0x0400;
                    }
                }
            }
        }
       
        if ((gameState == 32) || gameState == 2) {
            graphics.setClip(0, 0, 128, 35);

            if (actors[0].health < 3) {
                graphics.setColor(0);
                for (int k = 0; k < 20; k++) {
                    graphics.drawLine(k + 5, 49, k + 10, 44);
                }
            }
            if (actors[1].health < 3) {
                graphics.setColor(0);
                for (int k = 0; k < 79; k++) {
                    graphics.drawLine(k + 149, 44, k + 154, 49);
                }
            }
        }

        // The band is blanked first. The bar frame is drawn next, and then the lost part of each
        // health bar is covered in black.
        graphics.setClip(0, 0, 128, 35);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 35);

        drawHudPanel(7, 0, 100 + backgroundX, 100 + backgroundY);
        // Health 0..100 is scaled to the 39-pixel bar with integer division: 100 gives 39, 50
        // gives 19, 2 gives 0. The black rectangle below covers from 11 + index to the bar's end,
        // so player 0's remaining health stays at the left end.
        index = actors[0].health
                * 39 / 100;

        if (index == 0 && actors[0].health > 0) {
            index = 0;
        }

        if (index < 0) {
            index = 0;
        }

        graphics.setClip(0, 0, 128, 35);
        graphics.fillRect(11 + index, 22, 39 - index, 3);
        // Player 1's bar is covered from x 77 for 39 - index pixels, so its remaining health stays
        // at the right end.
        index = actors[1].health
                * 39 / 100;

        if (index == 0 && actors[1].health > 0) {
            index = 0;
        }

        if (index < 0) {
            index = 0;
        }

        graphics.setClip(0, 0, 128, 35);
        graphics.setColor(0);
        graphics.fillRect(77, 22, 39 - index, 3);

        // With no time limit the clock and round markers give way to panels[3] frame 43, except in
        // boss fights. Otherwise the clock digits are frames 1 + digit, so 45 seconds draws frames
        // 5 and 6.
        if (timeOption == 4 && !allReady) {
            panels[3].setClip(0, 0, 128, 35);
            panels[3].paintAt(graphics, 57, 11, 43);
        } else {
            panels[3].setClip(0, 0, 128, 35);
            panels[3].paintAt(graphics, 60, 15, 1 + roundClock / 10);
            panels[3].paintAt(graphics, 67, 15, 1 + roundClock % 10);
            // roundsOption + 1 round markers are drawn, and roundWins holds each side's filled
            // count. Markers are spaced 20 px at roundsOption 1, otherwise 15.
            int step = roundsOption == 1 ? 20 : 15;
            for (index = 0; index < roundsOption + 1; index++) {
                panels[3].paintAt(graphics, 40 - index * step, 23, 31);
                panels[3].paintFrameAt(graphics, 86 + index * step, 23, 31, true);
            }

            for (index = 0; index < roundWins[0]; index++) {
                panels[3].paintAt(graphics, 40 - index * step, 23, 32);
            }
            for (index = 0; index < roundWins[1]; index++) {
                panels[3].paintFrameAt(graphics, 86 + index * step, 23, 32, true);
            }
        }

        // Frame 11 is the gauge frame. Each side's power 0..100 scaled to 49 pixels sets the clip
        // width for frames 12 and 13, so power 50 shows 24 pixels. Player 1's clip starts at 117 -
        // width, so its gauge fills leftward.
        panels[3].setClip(0, 145, 128, 15);
        panels[3].paintAt(graphics, 100, 100, 11);
        drawHudPanel(7, 1, 100 + backgroundX, 100 + backgroundY);
        index = 49 * actors[0].power / 100;
        panels[3].setClip(11, 145, index, 15);
        panels[3].paintAt(graphics, 100, 100, 12);
        index = 49 * actors[1].power / 100;
        panels[3].setClip(117 - index, 145, index, 15);
        panels[3].paintAt(graphics, 100, 100, 13);

        //在角色上显示
        if (actors[0].moveId == 25) {
            panels[2].setFrame(1);
            moveLabelTimer = 30;
        } else if (actors[0].moveId == 31) {
            panels[2].setFrame(2);
            moveLabelTimer = 30;
        } else if (actors[0].moveId == 55) {
            panels[2].setFrame(3);
            moveLabelTimer = 30;
        } else if (actors[0].moveId == 97) {
            panels[2].setFrame(4);
            moveLabelTimer = 30;
        }

        // Player 0's move ids 25, 31, 55 and 97 select banner frames 1 to 4 and restart this
        // 30-frame countdown. Any other move lets the banner run out.
        if (moveLabelTimer > 0) {
            drawSprite(panels[2], 100 + backgroundX, 100 + backgroundY);
            moveLabelTimer--;
        }

        // The tutorial state 46 draws its own panels further down instead of the portraits.
        if (gameState != 46) {
            drawPortraits();
        }

        if (gameState != 45 && gameState != 2 && gameState != 3 && gameState != 50 && gameState != 64) {
            if ((activeMask & 16) != 0 && !tutorialActive && !dialogOpen) {
                graphics.setClip(21, 26, 42, 20);
                for (index = 0; index < roundWins[0]; index++) {
                }
                graphics.setClip(21, 26, 42, 20);
            }

            if ((activeMask & 32) != 0 && !allReady && !tutorialActive && !dialogOpen) {
                graphics.setClip(64, 26, 42, 20);
                for (index = 0; index < roundWins[1]; index++) {
                }
                graphics.setClip(64, 26, 42, 20);
            }
        }

        // Each message shows while goalMessageTimer is above 10. The task messages count it down; the
        // name message does not.
        if (showGoalCount && goalMessageTimer > 10) {
            graphics.setClip(0, 0, 128, 160);
            drawOutlinedText(goalCountText, 0xFFFFFF, 0xFF, 64, 53, Graphics.TOP | Graphics.HCENTER);
        }

        if (taskDone && goalMessageTimer > 10) {
            graphics.setClip(0, 0, 128, 160);
            graphics.setFont(smallFont);
            drawOutlinedText("任务条件已达成！", 0xFFFFFF, 0xFF, 64, 53, Graphics.TOP | Graphics.HCENTER);
            drawOutlinedText("请继续赢得比赛完成任务", 0xFFFFFF, 0xFF, 64, 73, Graphics.TOP | Graphics.HCENTER);
            goalMessageTimer--;
        }

        if (goalProgress == 999 && goalMessageTimer > 10) {
            graphics.setClip(0, 0, 128, 160);
            graphics.setFont(smallFont);
            drawOutlinedText("任务失败！请重新完成任务", 0xFFFFFF, 0xFF, 64, 53, Graphics.TOP | Graphics.HCENTER);
            goalMessageTimer--;
        }

        if ((activeMask & 0x0200) != 0) {
            graphics.setClip(0, 0, 128, 160);
            // Only hint 67 sets hintShowsHits to 1, so the combo number shows only for that hint.
            // Frames are indexed from tutorialStep - 1.
            if (hintShowsHits == 1) {
                countdownBanner.paintAt(graphics, 42, 56, actors[0].hitCount - 1);
            }
            graphics.setClip(0, 35, 128, 50);
        }

        if ((activeMask & 0x0400) != 0 && !allReady) {
            graphics.setClip(0, 0, 128, 160);
            if (hintShowsHits == 1) {
                countdownBanner.paintAt(graphics, 107, 56, actors[1].hitCount - 1);
            }
            graphics.setClip(0, 35, 128, 50);
        }

        // In the tutorial the bar frames and gauge frame are redrawn over the band, and the soft
        // keys are labelled with the actions updateLesson reads.
        if (gameState == 46) {
            graphics.setClip(0, 0, 128, 35);


            drawHudPanel(7, 0, 100 + backgroundX, 100 + backgroundY);
            panels[3].paintAt(graphics, 100, 100, 11);

            drawHudPanel(7, 1, 100 + backgroundX, 100 + backgroundY);

            graphics.setFont(smallFont);
            graphics.setClip(0, 135, 128, 35);
            drawOutlinedText("跳过", 0xFFFFFF, 0xFF, 1, 153, Graphics.LEFT | Graphics.BOTTOM);
            drawOutlinedText("下一个", 0xFFFFFF, 0xFF, 128, 153, Graphics.RIGHT | Graphics.BOTTOM);
        }

        // The small arrow sits over the right soft key, which pauses the fight.
        if (gameState == 30) {
            drawArrow(121, 155);
            activeMask = 0;

        }
        
    }

    /**
     * Starts a shake that updateCamera applies. Stage 0 lasts 800 ms with offsets up to 4 pixels;
     * any other stage lasts 1000 ms with up to 6. randomRange excludes its upper bound, so
     * amplitude 4 gives offsets -4 to 3. A new call replaces a running shake rather than extending
     * it.
     */
    static final void startScreenShake(int stage) {
        int duration;
        int amplitude;
        if (stage == 0) {
            duration = 800;
            amplitude = 4;
        } else {
            duration = 1000;
            amplitude = 6;
        }
        deadline = startTime + duration;
        shakeAmplitude = amplitude;
    }

    //绘制双方角色头像
    private final void drawPortraits() {
        // Portraits slide in from creditsScroll, which startRound sets to 200 and this lowers by
        // 15 per frame while it is above 0: 200, 185, ... 5, then -10. The y arguments parse as
        // (24 + creditsScroll > 64) ? 0 : 2 and (96 - creditsScroll > 64) ? 2 : 3, because the
        // conditional operator binds loosest. Frames are 26 + charIndex, and character 5 on the
        // right uses frame 44.
        panels[3].setClip(0, 0, 128, 15);
        panels[3].paintAt(graphics, 32 + creditsScroll, 24 + creditsScroll > 64 ? 0 : 2, 26 + actors[0].charIndex);
        if (actors[1].charIndex == 5) {
            panels[3].paintFrameAt(graphics, 96 - creditsScroll, 96 - creditsScroll > 64 ? 2 : 3, 44, true);
        } else {
            panels[3].paintFrameAt(graphics, 96 - creditsScroll, 96 - creditsScroll > 64 ? 2 : 3, 26 + actors[1].charIndex, true);
        }

        if (creditsScroll > 0) {
            creditsScroll -= 15;
        }
        graphics.setClip(0, 0, 128, 160);
    }

    /**
     * Ids 214 and above are ignored. Otherwise the hint shows only in play states 30, 38 and 41
     * while no tutorial runs.
     */
    static final void showHint(int player, int messageId) {
        if (messageId >= 214) {
            new String("");
        } else {
            if (!tutorialActive && (gameState == 30 || gameState == 38 || gameState == 41)) {
                if (messageId == 68) {
                    // The rate and hit-count strings are built and dropped. Only hintShowsHits,
                    // hintSlot and hintTimer survive the call, and drawHud turns them into
                    // activeMask bits.
                    new StringBuffer().append(new String(labelBytes[messageId])).append(" ").append(actors[player].ratePercent).append(" %").toString();
                    hintShowsHits = 0;
                } else {
                    if (messageId == 67) {
                        new StringBuffer().append(actors[player].hitCount).append(" ").toString();
                        hintShowsHits = 1;
                    } else {
                        hintShowsHits = 0;
                    }
                }

                // Setting hintTimer to 10 restarts the display even if a hint is showing, and the
                // new slot replaces the old one.
                hintSlot = player;
                hintTimer = 10;

                if (messageId == 68) {
                    hintSlot = 3;
                }
            }
        }
    }

    /**
     * Scrolls the playfield to follow both fighters and draws the background. While a key is held,
     * or while a tutorial runs in modes 0, 3 and 6, it draws colour bands instead.
     */
    final void updateCamera() {
        if ((heldKey == -1) && (!tutorialActive || mode != 0 && mode != 6 && mode != 3)) {
            if (gameState != 2 && gameState != 3 && gameState != 50 && gameState != 64) {
                // cameraFollows stays false from startRound until the slide-in reaches backgroundY
                // 20, so the camera holds its start position during the intro.
                if (cameraFollows) {
                    // Each fighter is checked in turn. Past the left edge the camera snaps to it;
                    // within 40 pixels of an edge the camera moves at most 2 pixels toward
                    // centring both fighters; past the right edge it snaps so the fighter sits at
                    // the edge. Fighters at 20 and 100 with backgroundX 10 give (120 - 128) / 2 -
                    // 10 = -14, clamped to -2, so backgroundX becomes 8.
                    if (actors[0].posX < backgroundX) {
                        backgroundX -= backgroundX - actors[0].posX;
                    } else if (actors[0].posX < backgroundX + 40) {
                        index = (actors[0].posX + actors[1].posX - 128) / 2 - backgroundX;
                        if (index < -2) {
                            index = -2;
                        } else if (index > 2) {
                            index = 2;
                        }
                        backgroundX += index;
                    } else if (actors[0].posX > backgroundX + 128) {
                        backgroundX += actors[0].posX - (backgroundX + 128);
                    } else if (actors[0].posX > backgroundX + 128 - 40) {
                        index = (actors[0].posX + actors[1].posX - 128) / 2 - backgroundX;
                        if (index < -2) {
                            index = -2;
                        } else if (index > 2) {
                            index = 2;
                        }
                        backgroundX += index;
                    }

                    if (actors[1].posX < backgroundX) {
                        backgroundX -= backgroundX - actors[1].posX;
                    } else if (actors[1].posX < backgroundX + 40) {
                        index = (actors[1].posX + actors[0].posX - 128) / 2 - backgroundX;
                        if (index < -2) {
                            index = -2;
                        } else if (index > 2) {
                            index = 2;
                        }
                        backgroundX += index;
                    } else if (actors[1].posX > backgroundX + 128) {
                        backgroundX += actors[1].posX - (backgroundX + 128);
                    } else if (actors[1].posX > backgroundX + 128 - 40) {
                        index = (actors[1].posX + actors[0].posX - 128) / 2 - backgroundX;
                        if (index < -2) {
                            index = -2;
                        } else if (index > 2) {
                            index = 2;
                        }
                        backgroundX += index;
                    }

                    // The steady camera scrolls only 0..30 pixels across the stage and its
                    // mirrored copy, which together are 156 pixels wide.
                    if (backgroundX > 30) {
                        backgroundX = 30;
                    } else if (backgroundX < 0) {
                        backgroundX = 0;
                    }

                    // The view height follows a quarter of the fighters' summed y: both at 85 give
                    // 170 / 4 - 77 + 16 = -19.
                    backgroundY = (actors[0].posY + actors[1].posY) / 4 - 77;
                    backgroundY += 16;
                    unshakenX = backgroundX;
                    unshakenY = backgroundY;
                    // screen shake while the deadline has not passed
                    if (startTime < deadline) {
                        backgroundX = unshakenX + randomRange(-shakeAmplitude, shakeAmplitude);
                        backgroundY = unshakenY + randomRange(-shakeAmplitude, shakeAmplitude);
                    }

                    // After the shake only the bounds 0..190 apply, so a shake can push the view a
                    // few pixels past 30.
                    if (backgroundX > 190) {
                        backgroundX = 190;
                    } else if (backgroundX < 0) {
                        backgroundX = 0;
                    }

                }

            } // end of if (gameState != 2 && gameState != 3 && gameState != 50 && gameState != 64)

            // viewX and viewY carry the final camera position. updateSprites uses viewX
            // for its screen edges.
            viewX = backgroundX;
            viewY = backgroundY + 2;

            graphics.setClip(0, 35, 128, 110);

            // Anchor 20 is TOP | LEFT. The second draw mirrors the 78 x 123 stage image and places
            // it right after the first, so the stage is symmetric about x 78 - backgroundX.
            if (flashColor < 0) {
                graphics.drawImage(backgroundImage2, -backgroundX, 38 - backgroundY, 20);
                graphics.drawRegion(backgroundImage2, 0, 0, 78, 123,
                        drawOrder[1], 78 - backgroundX, 38 - backgroundY, 20);
                graphics.setClip(0, 35, 128, 110);
            } else {
                graphics.setColor(flashColor);
                graphics.fillRect(0, 35, 128, 110);
            }

        } // end of if no key is held
        else {
            // This colour-band view replaces the stage while a key is held or a tutorial runs in
            // modes 0, 3 and 6. A held key forces all bands.
            graphics.setClip(0, 29, 128, 120);

            if (heldKey != -1) {
                drawPass = 3;
            }

            if ((drawPass & 1) != 0) {
                graphics.setColor(0x10003E);
                graphics.fillRect(0, 35, 128, 31);
            }

            if ((drawPass & 1) != 0) {
                graphics.setColor(0x220082);
                graphics.fillRect(0, 65, 128, 25);
            }

            if ((drawPass & 1) != 0) {
                graphics.setColor(0x3300C5);
                graphics.fillRect(0, 90, 128, 9);
            }

            if ((drawPass & 2) != 0) {
                graphics.setColor(0x3300C5);
                graphics.fillRect(0, 99, 128, 17);
            }

            if ((drawPass & 2) != 0) {
                graphics.setColor(0x4200FF);
                graphics.fillRect(0, 116, 128, 86);
            }

            if ((drawPass & 1) != 0) {
                graphics.setColor(0x000000);
                graphics.fillRect(0, 202, 128, 43);
            }

            // drawPass acts once: each value set draws one frame and is then cleared.
            drawPass = 0;
        }

    }

    /**
     * Character loading screen: seven nested colour bands, then from state 22 the banner frame 98
     * and player 0's body sprite. Player 1's body sprite follows once cursorPos passes 3, and in
     * state 23. The bar shows animStep elevenths of 100 pixels, so animStep 5 fills 45.
     */
    final void drawLoadingScreen() {
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(8026110);
        graphics.fillRect(0, 0, 128, 160);
        graphics.setColor(9078782);
        graphics.fillRect(0, 16, 128, 128);
        graphics.setColor(10591742);
        graphics.fillRect(0, 26, 128, 107);
        graphics.setColor(12499710);
        graphics.fillRect(0, 40, 128, 80);
        graphics.setColor(14276606);
        graphics.fillRect(0, 53, 128, 54);
        graphics.setColor(15724286);
        graphics.fillRect(0, 69, 128, 22);
        graphics.setColor(16711422);
        graphics.fillRect(0, 75, 128, 10);
        if (gameState >= 22) {
            countdownBanner.paintAt(graphics, 64, 80, 98);
            bodySprite0.setPosition(32 + backgroundX, 73 + backgroundY);
            bodySprite0.paint(graphics);
            if (cursorPos > 3) {
                bodySprite1.setPosition(96 + backgroundX, 144 + backgroundY);
                bodySprite1.paintSprite(graphics, false, true);
            }
            if (gameState == 23) {
                bodySprite1.setPosition(96 + backgroundX, 144 + backgroundY);
                bodySprite1.paintSprite(graphics, false, true);
            }
        }
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(5590526);
        graphics.drawString("读取中...", 64, 150, 33);
        graphics.setColor(5590526);
        graphics.fillRect(14, 152, 100, 2);
        if (animStep > 0) {
            graphics.setColor(16777215);
            graphics.fillRect(14, 152, 100 * animStep / 11, 2);
        }
        // Each draw drops extraBuffer and asks for a collection, so loading can reclaim the buffer.
        extraBuffer = null;
        System.gc();
    }

    /**
     * Plain loading page: black screen plus the progress bar.
     */
    final void drawLoadingPage(int percent) {
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        drawLoadingBar(percent);
    }

    /**
     * Percent maps straight onto the 100-pixel bar, so 40 fills 40 pixels. Anchor 33 is HCENTER |
     * BOTTOM, which centres the label above the bar.
     */
    final void drawLoadingBar(int percent) {
        graphics.setColor(8816262);
        graphics.fillRect(14, 154, 100, 2);
        if (percent > 0) {
            graphics.setColor(5590526);
            graphics.fillRect(14, 154, 100 * percent / 100, 2);
        }
        graphics.setColor(5590526);
        graphics.drawString("读取中...", 64, 152, 33);
        System.gc();
    }

//添加精灵信息
    static final int addSprite(Fighter actor, int x, int y, int vX, int vY, int layer, int animIndex, int flags) {
        // Claims an effect slot and returns its index, or -1 if none can be had. A free slot
        // (flags 0) comes first. If all twelve are busy, the first slot without bit 4 is
        // overwritten, so projectiles are never displaced. layer starts now, and animIndex is kept
        // as the layer for a bounce or hit.
        int[] modeValues = {4, 3, 5};
        int i = 0;
        for (i = 0; i < 12 && spriteFlags[i] != 0; i++) {
        }

        if (i >= 12) {
            for (i = 0; i < 12 && (spriteFlags[i] & 4) != 0; i++) {
            }
            if (i >= 12) {
                return -1;
            }
        }
        spriteX[i] = x;
        spriteY[i] = y;
        spriteVelX[i] = vX;
        spriteVelY[i] = vY;
        spriteFlags[i] = flags;
        spriteOwners[i] = actor;
        actionTable[i] = animIndex;

        // Bit 1 plays the fighter's own animation level and variant and builds its effect sprite.
        // modeValues is indexed by charIndex, so that id must be 0 to 2 here.
        if ((spriteFlags[i] & 0x0001) != 0) {
            animationSets[i].level = actor.renderer.level;
            animationSets[i].variant = actor.renderer.variant;
            if (actor == actors[0]) {
                slot0Fx = new AnimatedSprite(-1, -1, modeValues[actors[0].charIndex], 56, bgTexture, true);
            } else {
                slot0Fx = new AnimatedSprite(-1, -1, modeValues[actors[1].charIndex], 56, bgTextureAlt, true);
            }

            // Only slot 0 draws slot0Fx and only slot 1 draws slot1Fx (see updateSprites). slot0Fx
            // is rebuilt for any slot, slot1Fx only for slots above 0.
            if (i > 0) {
                if (actor == actors[0]) {
                    slot1Fx = new AnimatedSprite(-1, -1, modeValues[actors[0].charIndex], 56, bgTexture, true);
                } else {
                    slot1Fx = new AnimatedSprite(-1, -1, modeValues[actors[1].charIndex], 56, bgTextureAlt, true);
                }
            }
        } else {
            animationSets[i].level = animSetB;
        }

        // A fighter facing left reverses the given horizontal speed, so callers pass speeds for a
        // right-facing owner. fxFlipped records this owner's facing for both fx sprites.
        if (actor != null) {
            animationSets[i].facingRight = actor.renderer.facingRight;
            fxFlipped = !actor.renderer.facingRight;
            if (!actor.facingRight) {
                spriteVelX[i] *= -1;
            }
        }

        animationSets[i].setLayer(layer);
        if (layer == 0 || layer == 1 || layer == 48 || layer == 54 || layer == 47 || layer == 53) {
            if (i == 0) {
                slot0Fx.setFrame(layer);
            }
            if (i >= 1) {
                slot1Fx.setFrame(layer);
            }

        }

        // These two tests leave battleOver true exactly when this call used layer 47 or 48.
        if (layer == 47 || layer == 48) {
            battleOver = true;
        }

        if ((battleOver) && (layer != 47 && layer != 48)) {
            battleOver = false;
        }

        animationSets[i].forceUpdate = false;
        return i;
    }

    /**
     * Moves, bounds-checks and draws every live slot once per frame. In states 2, 3, 50 and 64
     * slots are drawn in place without moving, and not drawn at all when returnState is 31 or 32.
     */
    final void updateSprites() {
        for (int i = 0; i < 12; i++) {
            if (spriteFlags[i] != 0) {
                if (gameState != 2 && gameState != 3 && gameState != 50 && gameState != 64) {
                    // Bit 2 is straight motion. It runs only while the first fighter's holdTimer
                    // is negative.
                    if ((spriteFlags[i] & 2) != 0 && actors[0].holdTimer < 0) {
                        spriteX[i] += spriteVelX[i];
                        spriteY[i] += spriteVelY[i];
                    } else if ((spriteFlags[i] & 0x0400) != 0) {
                        // Bit 0x400 pins the slot to the midpoint between the fighters at y 173.
                        // Fighters at 40 and 120 with distance 80 give x 80.
                        index = distance / 2;
                        index += actors[0].posX > actors[1].posX ? actors[1].posX : actors[0].posX;
                        spriteX[i] = index;
                        spriteY[i] = 173;
                    } else if ((spriteFlags[i] & 0x0100) != 0) {
                        spriteX[i] += spriteVelX[i];
                        spriteY[i] += spriteVelY[i];
                        effectList[i].posX += spriteVelX[i];
                        effectList[i].posY += spriteVelY[i];

                        // viewX holds the camera x, so horizontal drift stops within 30 px of
                        // either screen edge.
                        if (effectList[i].posX <= viewX + 30 || effectList[i].posX >= viewX + 128 - 30) {
                            spriteVelX[i] = 0;
                        }

                        // A 0x100 effect stops rising at y 55; the 0x200 kind below stops at y 95.
                        if (effectList[i].posY < 55) {
                            spriteVelY[i] = 0;
                        }

                        // The effect ends when power runs out (except when timeOption is 4), when
                        // its fighter dies, or when it has taken the owner's moveCosts[3] hits.
                        // Only a kill adds the 3000 bonus.
                        if ((timeOption != 4 && roundClock <= 0) || ((effectList[i].health <= 0) || (effectList[i].comboDamage >= spriteOwners[i].moveCosts[3]))) {
                            spriteFlags[i] = 0;
                            effectList[i].setState(effectList[i].moveIds[5]);
                            spriteOwners[i].setState(spriteOwners[i].moveIds[1]);

                            if (effectList[i].health <= 0) {
                                bonusScore[spriteOwners[i].playerIndex] += 3000;
                                bonusTotals[spriteOwners[i].playerIndex] += 3000;
                                activeMask |= 0x0100;
                            }
                        }
                    } else if ((spriteFlags[i] & 0x0200) != 0) {
                        effectList[i].posX += spriteVelX[i];
                        effectList[i].posY += spriteVelY[i];

                        if (effectList[i].posY < 95) {
                            spriteVelY[i] = 0;
                        }

                        if ((timeOption != 4 && roundClock <= 0) || ((effectList[i].health <= 0) || (effectList[i].comboDamage >= spriteOwners[i].moveCosts[3]))) {
                            spriteFlags[i] = 0;
                            effectList[i].setState(effectList[i].moveIds[5]);
                            spriteOwners[i].setState(spriteOwners[i].moveIds[1]);
                            if (effectList[i].health <= 0) {
                                bonusScore[spriteOwners[i].playerIndex] += 3000;
                                bonusTotals[spriteOwners[i].playerIndex] += 3000;
                                activeMask |= 0x100;
                            }
                        }
                    }

                    // Bit 8 adds one unit of gravity every frame, and bit 16 adds it only on even
                    // animTick (half strength).
                    if ((spriteFlags[i] & 8) != 0 || ((spriteFlags[i] & 16) != 0 && (animTick & 1) == 0)) {
                        spriteVelY[i]++;
                    }

                    // Bit 32 bounces off the floor at y 155 and keeps three quarters of the speed
                    // with its sign flipped. Falling at 8 leaves at -6.
                    if ((spriteFlags[i] & 32) != 0 && spriteY[i] > 155) {
                        spriteY[i] = 155;
                        spriteVelY[i] *= -3;
                        spriteVelY[i] /= 4;
                    }

                    // Leaving the screen either bounces once (bit 64 without 128, with
                    // projectileResult 1 telling the owner) or frees the slot. Only the left edge
                    // counts cueCount.
                    if (spriteX[i] < viewX) {
                        if ((spriteFlags[i] & 64) != 0 && (spriteFlags[i] & 128) == 0) {
                            animationSets[i].setLayer(actionTable[i]);
                            spriteVelX[i] *= -1;
                            spriteFlags[i] |= 128;
                            spriteOwners[i].projectileResult = 1;
                        } else {
                            spriteFlags[i] = 0;
                            cueCount++;
                        }
                    } else if (spriteX[i] > viewX + 128) {
                        if ((spriteFlags[i] & 64) != 0 && (spriteFlags[i] & 128) == 0) {
                            animationSets[i].setLayer(actionTable[i]);
                            spriteVelX[i] *= -1;
                            spriteFlags[i] |= 128;
                            spriteOwners[i].projectileResult = 1;
                        } else {
                            spriteFlags[i] = 0;
                        }
                    } else {
                        // Inside the screen, slots outside y 0..173 are freed and the rest are
                        // drawn, with the fx sprite for slots 0 and 1. A slot without bit 4 ends
                        // with its animation; projectiles stay until they leave or hit.
                        if (spriteY[i] < 0) {
                            spriteFlags[i] = 0;
                        } else if (spriteY[i] > 173) {
                            spriteFlags[i] = 0;
                        } else {
                            animationSets[i].drawLayer(spriteX[i], spriteY[i], true);

                            if (i == 0) {
                                drawSpriteFlipped(slot0Fx, spriteX[i], spriteY[i], fxFlipped);
                            }
                            if (i == 1) {
                                drawSpriteFlipped(slot1Fx, spriteX[i], spriteY[i], fxFlipped);
                            }

                            if ((spriteFlags[i] & 4) == 0 && animationSets[i].done) {
                                spriteFlags[i] = 0;
                            }
                        }
                    }
                } else if (returnState != 31 && returnState != 32) {
                    animationSets[i].drawLayer(spriteX[i], spriteY[i], true);
                }
            }
        }
    }

    /**
     * Frees all twelve slots by zeroing their flags. Other slot data stays but is ignored while
     * flags are 0. The shared index field serves as loop counter.
     */
    final void clearSprites() {
        for (index = 0; index < 12; index++) {
            spriteFlags[index] = 0;
        }
    }

    // Checks the active projectiles against the fighter: a hit destroys or reflects them.
    final void resolveCollisions(Fighter fighter) {
        // enemyProjectile reports whether any opposing projectile exists this frame, near or not.
        // It is reset first, so a cleared slot stops counting.
        fighter.enemyProjectile = 0;
        // At most one projectile is resolved per call, because every handled case returns.
        for (int slot = 0; slot < 12; slot++) {
            if ((spriteFlags[slot] & 4) != 0) {
                if (spriteOwners[slot] != fighter) {
                    fighter.enemyProjectile = 1;
                    // Only projectiles within 164 pixels are tested. The 0x40 kind passes false as
                    // checkHitbox's last argument, the others true.
                    if (Math.abs(spriteX[slot] - fighter.posX) < 164) {
                        if ((spriteFlags[slot] & 0x40) != 0) {
                            index = fighter.checkHitbox(animationSets[slot], true, false);
                        } else {
                            index = fighter.checkHitbox(animationSets[slot], true, true);
                        }
                        // A positive result is a hit. hitFlagValue 245 is what the attack lesson's
                        // step 2 waits for, and hurtFlags bit 0x40 is set on the fighter.
                        if (index > 0) {
                            hitFlagValue = 245;
                            fighter.hurtFlags |= 0x40;
                            if ((spriteFlags[slot] & 0x40) != 0) {
                                // An unbounced 0x40 projectile bounces back when distance is
                                // above 82: its spriteVelX value changes sign and bit 0x80 keeps
                                // it from bouncing again. Otherwise it is removed.
                                if ((spriteFlags[slot] & 0x80) == 0 && distance > 82) {
                                    animationSets[slot].setLayer(actionTable[slot]);
                                    spriteVelX[slot] *= -1;
                                    spriteFlags[slot] |= 0x80;
                                    spriteOwners[slot].projectileResult = 1;
                                    return;
                                }
                                spriteOwners[slot].projectileResult = 2;
                                spriteOwners[slot].heldSlot = -1;
                                spriteFlags[slot] = 0;
                                spriteVelX[slot] = 0;
                                spriteVelY[slot] = 0;
                                return;
                            }
                            // An ordinary projectile that hits loses bit 4 so it no longer
                            // collides, stops and plays its hit layer. updateSprites frees it once
                            // that animation is done.
                            spriteFlags[slot] &= ~4;
                            animationSets[slot].setLayer(actionTable[slot]);
                            spriteVelX[slot] = 0;
                            spriteVelY[slot] = 0;
                            cueCount++;
                            return;
                        }
                        if (index == -1) {
                            fighter.throwState = 1;
                            spriteX[slot] = fighter.posX;
                            // A -1 from checkHitbox hands the projectile to this fighter and
                            // scales spriteVelX by -3/2 with truncation, so 4 becomes -6 and 3
                            // becomes -4.
                            spriteVelX[slot] *= -3;
                            spriteVelX[slot] /= 2;
                            animationSets[slot].facingRight = fighter.renderer.facingRight;
                            fxFlipped = !fighter.renderer.facingRight;
                            spriteOwners[slot] = fighter;
                            return;
                        }
                    }
                } else if ((spriteFlags[slot] & 0x80) != 0) {
                    index = fighter.checkHitbox(animationSets[slot], false, false);
                    if (index > 0) {
                        spriteOwners[slot].projectileResult = 2;
                        spriteOwners[slot].heldSlot = -1;
                        spriteFlags[slot] = 0;
                        spriteVelX[slot] = 0;
                        spriteVelY[slot] = 0;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Starts an effect slot with the owner's animation and straight motion (flags 3); grappled
     * adds gravity (flags 11). The arguments reach addSprite as x = dir, y = dist, speeds = stun
     * and force, layer = weight. Returns the slot or -1.
     */
    static final int spawnEffect(Fighter attacker, int dir, int dist, int stun, int force, int weight, boolean grappled) {
        if (grappled) {
            return addSprite(attacker, dir, dist, stun, force, weight, 0, 11);
        }
        return addSprite(attacker, dir, dist, stun, force, weight, 0, 3);
    }

    /**
     * Flags 7 add bit 4, so the slot collides with the other fighter. kind is the layer used after
     * a bounce or hit.
     */
    static final void spawnProjectile(Fighter attacker, int dir, int dist, int stun, int force, int weight, int kind) {
        addSprite(attacker, dir, dist, stun, force, weight, kind, 7);
    }

    /**
     * Flags 71 add bit 64, so the projectile bounces once at a screen edge. The slot (or -1) is
     * kept in heldSlot, which resolveCollisions sets back to -1 when the projectile is destroyed.
     */
    static final void spawnHeldProjectile(Fighter attacker, int dir, int dist, int stun, int force, int weight, int kind) {
        attacker.heldSlot = addSprite(attacker, dir, dist, stun, force, weight, kind, 71);
    }

    /**
     * Called from the constructor, before run starts. It creates the image and index tables, the
     * fonts' code maps, the two basic animation sets, the INIT.pak image and the sprite tables
     * from anim.bin. An IOException from anim.bin is printed and leaves those tables partly
     * filled.
     */
    final void loadInitialResources() {
        images = new Image[59];
        index = 0;
        while (index < 58) {
            images[index] = null;
            index++;
        }
        // 55 entries of four frames each, all starting at slot 0.
        loadedImageIndex = new int[55][];
        index = 0;
        while (index < 55) {
            loadedImageIndex[index] = new int[4];
            index++;
        }
        loadFont();
        openPakEntry("/BASIC_ANIM.pak", 0);
        animSetA.loadEntry("/BASIC_ANIM.pak", 0);
        shadowRenderer.level = animSetA;
        animSetB.loadEntry("/BASIC_ANIM.pak", 1);
        animPlayerB.level = animSetB;
        // INIT.pak entry 0 goes into image slot 46.
        loadPakImage("/INIT.pak", 46, 0, 0, 0);
        closePak();
        try {
            DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/anim.bin"));
            // The nine-slot Sprite tables must exist before loadSpriteChunk fills them.
            // loadSpriteChunk is called until it returns false.
            AnimatedSprite.partKinds = new byte[9][];
            AnimatedSprite.partData = new byte[9][];
            AnimatedSprite.partOffsets = new byte[9][];
            AnimatedSprite.sequenceStarts = new short[9][];
            AnimatedSprite.frameStarts = new short[9][];
            AnimatedSprite.frameImages = new byte[9][];
            AnimatedSprite.frameDurations = new byte[9][];
            AnimatedSprite.frameOffsets = new byte[9][];
            while (loadSpriteChunk(stream)) {}
            stream.close();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * One boot step per frame of state 0, for steps 0..20; steps 4..8 and 10..12 do nothing. Later
     * code relies on these steps: step 1 creates glyphSheet, which releaseAssets needs; step 13
     * creates the fighters; step 15 builds the twelve slot renderers addSprite uses.
     */
    final void loadBootPart(int stage) {
        switch (stage) {
            case 0:
                // The 128 x 160 back image that renderTileset and the menu backgrounds draw into.
                backgroundImage2 = Image.createImage(128, 160);
                return;
            case 1:
                loadStrings();
                return;
            case 2:
                buttonImage.load("/BJAlogo");
                buttonImage.init(0, 20);
                new AnimatedSprite(-1, -1, 8, 0, buttonImage, false);
                return;
            case 3:
                effectLoader.load("/jian");
                effectLoader.init(0, 6);
                buttonNode = new AnimatedSprite(-1, -1, 7, -1, effectLoader, true);
                backIcon = new AnimatedSprite(-1, -1, 7, 0, effectLoader, true);
                return;
            case 4:
                return;
            case 5:
                return;
            case 6:
                return;
            case 7:
                return;
            case 8:
                return;
            case 9:
                splashLoader.load("/SplashInterface");
                splashLoader.init(0, 50);
                return;
            case 10:
                return;
            case 11:
                return;
            case 12:
                return;
            case 13:
                actors[0] = new Fighter();
                actors[1] = new Fighter();
                return;
            case 14:
                animSets[0] = new CharacterModel();
                animSets[1] = new CharacterModel();
                return;
            case 15:
                animationSets = new LayerRenderer[12];
                index = 0;
                while (index < 12) {
                    animationSets[index] = new LayerRenderer();
                    index++;
                }
                index = 0;
                while (index < 66) {
                    index++;
                }
                backgroundSprites[0] = new AnimatedSprite(-1, -1, 1, 0, splashLoader, true);
                backgroundSprites[1] = new AnimatedSprite(-1, -1, 1, 2, splashLoader, true);
                backgroundSprites[2] = new AnimatedSprite(-1, -1, 1, -1, splashLoader, false);
                // The extras' cursor (0), character picture (1), labels (2) and the profile page's
                // marker draw from the same interface sheet.
                buttons[0] = new AnimatedSprite(-1, -1, 1, 0, splashLoader, true);
                buttons[1] = new AnimatedSprite(-1, -1, 1, 1, splashLoader, true);
                buttons[2] = new AnimatedSprite(-1, -1, 1, -1, splashLoader, false);
                cursorSprite = new AnimatedSprite(-1, -1, 1, -1, splashLoader, false);
                return;
            case 16:
                loadAllMusic();
                break;
            default:
                break;
        }
    }

    protected final void keyPressed(int keyCode) {
        pendingPresses |= keyMask(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        pendingReleases |= keyMask(keyCode);
    }

    // Maps a device key code to the game's key bit.
    private static final int keyMask(int keyCode) {
        // Negative key codes share a bit with their positive value. 42, 35 and 48 to 57 are the
        // MIDP star, pound and digit keys; pound is 爆气 (Fighter.triggerMask).
        switch (Math.abs(keyCode)) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 4;
            case 4:
                return 8;
            case 5:
                return 16;
            case 6:
                return 2097152;
            case 7:
                return 4194304;
            case 42:
                return 262144;
            case 35:
                return 524288;
            case 48:
                return 131072;
            case 49:
                return 256;
            case 50:
                return 512;
            case 51:
                return 1024;
            case 52:
                return 2048;
            case 53:
                return 4096;
            case 54:
                return 8192;
            case 55:
                return 16384;
            case 56:
                return 32768;
            case 57:
                return 65536;
            default:
                return 0;
        }
    }

    private static final void updateKeyState() {
        previousKeys = keysPressed;
        // pendingPresses collects presses and pendingReleases releases since the last update. Released keys
        // are cleared before new presses are added, so a key pressed and released within one frame
        // still reads as held for this frame; keysEdge records it so the next update clears it.
        keysPressed &= ~pendingReleases;
        keysPressed &= ~keysEdge;
        keysEdge = pendingPresses & pendingReleases;
        keysPressed |= pendingPresses;
        pendingPresses = 0;
        pendingReleases = 0;
    }

    static final void clearKeyState() {
        keysPressed = 0;
        keysEdge = 0;
        previousKeys = 0;
    }

    final int renderTileset(int entry, int frame) {
        // Mode 6 during a tutorial skips the redraw and still reports 1.
        if (tutorialActive && mode == 6) {
            return 1;
        }
        loadPakImage("/TILESET1.pak", 0, entry, frame, 0);
        Graphics graphics = backgroundImage2.getGraphics();
        graphics.drawImage(images[0], 0, 0, 20);
        images[0] = null;
        System.gc();
        return 1;
    }

    final void loadFont() {
        animFrames = new short[3][];
        animDurations = new short[3][3];
        openPakEntry("/FONT.pak", 0);
        try {
            index = 0;
            while (index < 3) {
                // Each font has a glyph count, the highest character code, three metrics, then one
                // code per glyph, all two-byte little-endian. animFrames maps a code to its glyph
                // index, so it needs highest code + 1 entries.
                bounceCount = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
                animFrames[index] = new short[(dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8) + 1];
                cursor = 0;
                while (cursor < 3) {
                    animDurations[index][cursor] = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
                    cursor++;
                }
                cursor = 0;
                while (cursor < bounceCount) {
                    animFrames[index][dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8] = (short) cursor;
                    cursor++;
                }
                index++;
            }
        } catch (Exception e) {}
        closePak();
    }

    final void loadProfile(int player, int profile) {
        openPakEntry("/PROFILE.pak", profile);
        try {
            actors[player].moveCosts = new byte[4];
            dataStream.read(actors[player].moveCosts);
            actors[player].damageTable = new byte[4];
            dataStream.read(actors[player].damageTable);
            if (player == 0) {
                index = 0;
                while (index < 4) {
                    if (chosenDifficulty == 0) {
                        actors[0].damageTable[index] *= 2;
                    } else if (chosenDifficulty == 1) {
                        actors[0].damageTable[index] = (byte) (actors[0].damageTable[index] * 3 / 2);
                    }
                    index++;
                }
            }
            actors[player].pushbackTable = new byte[4][2];
            index = 0;
            while (index < 4) {
                dataStream.read(actors[player].pushbackTable[index]);
                index++;
            }
            actors[player].aiChances = new byte[13];
            dataStream.read(actors[player].aiChances);
        } catch (Exception e) {}
        closePak();
    }

    static final void clearProfile(int player) {
        actors[player].moveCosts = null;
        actors[player].damageTable = null;
        actors[player].aiChances = null;
        if (actors[player].pushbackTable != null) {
            for (int i = 0; i < 4; i++) {
                actors[player].pushbackTable[i] = null;
            }
        }
        actors[player].pushbackTable = null;
        System.gc();
    }

    final void loadScript(int player, int script) {
        openPakEntry("/SCRIPT.pak", script);
        try {
            cursor = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
            bounceCount = 0;
            actors[player].scriptTable = new short[cursor][];
            index = 0;
            while (index < cursor) {
                actors[player].scriptTable[index] = new short[4];
                actors[player].scriptTable[index][0] = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
                actors[player].scriptTable[index][1] = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
                actors[player].scriptTable[index][2] = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
                actors[player].scriptTable[index][3] = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
                bounceCount += actors[player].scriptTable[index][1];
                bounceCount += actors[player].scriptTable[index][2];
                bounceCount += actors[player].scriptTable[index][3];
                index++;
            }
            actors[player].script = new byte[bounceCount];
            dataStream.read(actors[player].script);
        } catch (Exception e) {}
        closePak();
    }

    final int loadCharacterAssets(int player, int step) {
        switch (step) {
            case 0:
                index = characterIds[player];
                index = hitOrder[index];
                if (animSets[player].loadedIndex != index) {
                    if (index == 0) {
                        animSets[player].loadEntry("/ANIM1.pak", 0);
                    } else if (index == 1) {
                        animSets[player].loadEntry("/ANIM1.pak", 0);
                    } else if (index == 2) {
                        animSets[player].loadEntry("/ANIM1.pak", 0);
                    } else if (index == 3) {
                        animSets[player].loadEntry("/ANIM1.pak", 0);
                    } else if (index == 4) {
                        animSets[player].loadEntry("/ANIM1.pak", 0);
                    } else if (index == 5) {
                        animSets[player].loadEntry("/ANIM1.pak", 0);
                    }
                }
                if (characterModes[player] == 6) {
                    index = hitOrder[6];
                    animSets[player].loadEntry("/ANIM1.pak", 2);
                }
                System.gc();
                return 1;
            case 1:
                // Steps 1 and 2 do nothing when the script or profile is already loaded. Player
                // 1's script is also skipped while allReady is set.
                if (actors[player].script != null) {
                    return 1;
                }
                if (player == 1 && allReady) {
                    return 1;
                }
                index = characterIds[player];
                index = guardFrames[index];
                loadScript(player, index);
                System.gc();
                return 1;
            case 2:
                if (actors[player].moveCosts != null) {
                    return 1;
                }
                index = characterIds[player];
                if (index >= 6 && index != 11) {
                    index = 6;
                }
                if (index == 11) {
                    index = 7;
                }
                if (index == 5) {
                    index = 6;
                }
                loadProfile(player, index);
                actors[player].playerIndex = player;
                System.gc();
                return 1;
            case 3:
                if (images[9 + player] == null) {
                    // Only three portraits are listed, so characterIds[player] must be 0 to 2 at
                    // this step.
                    String[] portraitFiles = {"/wang1", "/Aileen", "/Christina"};
                    int[] spriteIds = {4, 3, 5};
                    System.out.println(new StringBuffer().append("playerCharacter[playerNumber]").append(characterIds[player])
                            .toString());
                    if (player == 0) {
                        bgTexture = new Background();
                        bgTexture.load(portraitFiles[characterIds[player]]);
                        bgTexture.init(0, 0);
                        bodySprite0 = new AnimatedSprite(-1, -1, spriteIds[characterIds[player]], 4, bgTexture, true);
                    } else {
                        bgTextureAlt = new Background();
                        bgTextureAlt.load(portraitFiles[characterIds[player]]);
                        if (characterIds[0] == characterIds[player]) {
                            bgTextureAlt.init(1, 0);
                        } else {
                            bgTextureAlt.init(0, 0);
                        }
                        bodySprite1 = new AnimatedSprite(-1, -1, spriteIds[characterIds[player]], 4, bgTextureAlt, true);
                    }
                }
                System.gc();
                return 1;
            case 4:
                // && binds tighter than ||. The block runs when slot 42 is empty for player 0, or
                // when allReady is off and this player's slot is empty.
                if (!allReady && images[42 + player] == null || player == 0 && images[42] == null) {
                    if (characterModes[player] == 6) {
                        cursor = moveIds[6];
                    } else {
                        cursor = moveIds[characterIds[player]];
                    }
                    bounceCount = characterStats[player];
                }
                return 1;
            default:
                return -1;
        }
    }

    final int loadPakImage(String path, int slot, int entry, int frame, int flags) {
        if (slot == 0) {
            System.out.println("111");
        }
        byte[] buffer = new byte[20480];
        int headerSize;
        int paletteSize;
        int dataSize;
        try {
            if (images[slot] != null) {
                images[slot] = null;
                System.gc();
            }
            int splitIndex = 36;
            if (path.compareTo("/TILESET1.pak") == 0) {
                splitIndex = 13;
                if (entry >= 13) {
                    path = "/TILESET2.pak";
                }
            }
            openPakEntry(path, entry >= splitIndex ? entry - splitIndex : entry);
            headerSize = dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8;
            paletteSize = dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8;
            dataSize = dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8;
            if (dataStream.read(buffer, 0, headerSize) != headerSize) {
                return -1;
            }
            if (dataStream.read(buffer, headerSize + dataSize, paletteSize) != paletteSize) {
                return -1;
            }
            int frames;
            if ((frames = dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8) < frame) {
                return -1;
            }
            if (frame != 0) {
                dataStream.skip(frame * dataSize);
            }
            if (dataStream.read(buffer, headerSize, dataSize) != dataSize) {
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        if (dataStream != byteStream) {
            closePak();
        }
        try {
            images[slot] = Image.createImage(buffer, 0, headerSize + dataSize + paletteSize);
            if ((flags & 1) != 0) {
                loadedImageIndex[entry][frame] = slot;
            }
            if ((flags & 1) != 0 && (flags & 2) == 0) {
                index = 0;
                while (index < 4) {
                    loadedImageIndex[entry][index] = slot;
                    index++;
                }
            }
        } catch (Exception e) {
            return -1;
        }
        System.gc();
        return 1;
    }

    final int loadResourceStep(int step) {
        switch (step) {
            case 0:
                {
                    clearSprites();
                    loadSettings();
                    scratch++;
                    renderTileset(1, 0);
                    backgroundX = 0;
                    backgroundY = 0;
                    return 1;
                }
            case 1:
                try {
                    DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/anim.bin"));
                    while (loadSpriteChunk(stream)) {}
                    stream.close();
                } catch (Exception e) {}
                return 1;
            case 2:
                backIcon.offsetX = 0;
                backIcon.offsetY = 0;
                return 1;
            case 3:
                return 1;
            case 4:
                return 1;
            case 5:
                return 1;
            case 6:
                return 1;
            case 7:
                return 1;
            case 8:
                return 1;
            case 9:
                return 1;
            case 10:
                return 1;
            case 11:
                return 1;
            case 12:
                return 1;
            case 13:
                return 1;
            case 14:
                return 1;
            case 15:
                return 1;
            case 16:
                return 1;
            case 17:
                return 1;
            case 18:
                return 1;
            case 19:
                return 1;
            case 20:
                return 1;
            case 21:
                return 1;
            case 22:
                return 1;
            case 23:
                return 1;
            case 24:
                return 1;
            case 25:
                return 1;
            case 26:
                return 1;
            case 27:
                return 1;
            case 28:
                return 1;
            case 29:
                return 1;
            case 30:
                return 1;
            case 31:
                return 1;
            case 32:
                return 1;
            case 33:
                return 1;
            case 34:
                return 1;
            case 35:
                return 1;
            default:
                return -1;
        }
    }

    final void loadStoryText(int entry) {
        openPakEntry("/STORY.pak", entry);
        try {
            // The length is read as a signed short. A value above 32767 gives a negative size, the
            // exception is ignored and storyBytes keeps its earlier contents.
            short length = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
            storyBytes = new byte[length];
            dataStream.read(storyBytes);
        } catch (Exception e) {}
        try {
            dataStream.close();
            dataStream = null;
        } catch (Exception e) {}
        System.gc();
    }

    static final void releaseAssets() {
        for (int i = 8; i <= 41; i++) {
            images[i] = null;
        }
        images[0] = null;
        images[9] = null;
        images[10] = null;
        images[47] = null;
        images[54] = null;
        extraBuffer = null;
        bgTexture.release();
        bgTextureAlt.release();
        resourceCache.release();
        splashLoader.release();
        glyphSheet.release();
        actors[0].script = null;
        actors[0].scriptTable = null;
        actors[1].script = null;
        actors[1].scriptTable = null;
        clearProfile(0);
        clearProfile(1);
        animSets[0].release();
        animSets[1].release();
        stopMusic();
        System.gc();
    }

    // Opens a pak file and skips forward to the start of the given entry.
    static final void openPakEntry(String path, int entry) {
        try {
            if (path.compareTo("/SPRITE1.pak") == 0 && byteStream != null) {
                dataStream = byteStream;
                dataStream.reset();
            } else {
                dataStream = path.getClass().getResourceAsStream(path);
            }
            int skipBase = 0;
            if (path != currentPak) {
                currentPak = path;
                entryCount = dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8;
                entryDataStart = 2 + (entryCount << 2);
                for (int i = 0; i < entryCount; i++) {
                    pakOffsets[i] = dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8
                            | ((dataStream.read() & 0xff) << 16 | (dataStream.read() & 0xff) << 24);
                    if (i != 0) {
                        pakEntrySizes[i - 1] = pakOffsets[i] - pakOffsets[i - 1];
                    }
                }
            } else {
                skipBase = entryDataStart;
            }
            int remaining = skipBase + pakOffsets[entry];
            byte[] buffer = new byte[1024];
            for (; remaining > 1024; remaining -= 1024) {
                dataStream.read(buffer, 0, 1024);
            }
            if (remaining > 0) {
                dataStream.read(buffer, 0, remaining);
            }
            System.gc();
            return;
        } catch (Exception e) {
            return;
        }
    }

    static final void closePak() {
        try {
            dataStream.close();
            dataStream = null;
        } catch (Exception e) {}
        System.gc();
    }

    final void clearImages() {
        lastInputKey = 0;
        while (lastInputKey < 50) {
            images[lastInputKey] = null;
            lastInputKey++;
        }
        images = null;
        System.gc();
    }

    static final void loadMusic(int track) {
        if (track >= 0 && track <= 13) {
            try {
                if (track < 5) {
                    openPakEntry("/BGM.pak", track);
                }
                // The size comes from pakEntrySizes, which openPakEntry filled from BGM.pak; tracks
                // from 5 on do not open the pak here.
                byte[] data = new byte[pakEntrySizes[track]];
                dataStream.read(data);
                closePak();
                trackData[track] = data;
                System.gc();
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    final void loadAllMusic() {
        trackData = new byte[9][];
        for (int i = 0; i < 9; i++) {
            loadMusic(i);
        }
    }

    static final void playMusic(int track, int loops, int volume) {
        // Only tracks 0 to 4 play, and only when musicOn is set. Any current player is closed
        // first.
        if (musicOn && track >= 0 && track <= 4) {
            try {
                stopMusic();
                ByteArrayInputStream stream = new ByteArrayInputStream(trackData[track]);
                musicPlayer = Manager.createPlayer(stream, "audio/midi");
                System.gc();
                musicPlayer.realize();
                musicPlayer.prefetch();
                ((VolumeControl) musicPlayer.getControl("VolumeControl")).setLevel(volume);
                musicPlayer.setLoopCount(loops);
                musicPlayer.start();
                musicTrack = track;
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    static final boolean isPlaying(int track) {
        boolean playing = false;
        if (musicPlayer != null && musicPlayer.getState() == 400 && musicTrack == track) {
            playing = true;
        }
        return playing;
    }

    static final void stopMusic() {
        stopMusicFlags(true, true);
    }

    // Tracks 0-4 are music, tracks from 5 on are sounds.
    static final void stopMusicFlags(boolean stopMusicTracks, boolean stopSoundTracks) {
        try {
            if (musicPlayer != null) {
                if (stopSoundTracks && stopMusicTracks) {
                    musicPlayer.close();
                    musicPlayer.deallocate();
                    musicPlayer.close();
                    musicPlayer = null;
                } else if (stopMusicTracks) {
                    if (musicTrack <= 4 && isPlaying(musicTrack)) {
                        musicPlayer.close();
                        musicPlayer.deallocate();
                        musicPlayer.close();
                        musicPlayer = null;
                    }
                } else if (stopSoundTracks && musicTrack >= 5 && isPlaying(musicTrack)) {
                    musicPlayer.close();
                    musicPlayer.deallocate();
                    musicPlayer.close();
                    musicPlayer = null;
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    static final void unloadMusic() {
        try {
            stopMusic();
            // trackData must have been created by loadAllMusic; otherwise the
            // NullPointerException is caught and ignored.
            for (int i = 0; i < trackData.length; i++) {
                trackData[i] = null;
            }
            trackData = null;
            System.gc();
            return;
        } catch (Exception e) {
            return;
        }
    }

    static final void copyToBuffer(byte[] data, int offset, int count, int flags) {
        int length = data.length;
        for (int i = 0; i < length; i++) {
            copyBuffer[i] = data[i];
        }
    }

    final void drawCharacterSelect() {
        graphics.setClip(0, 0, 128, 160);
        graphics.drawImage(backgroundImage2, 0, 0, 20);
        graphics.drawRegion(backgroundImage2, 0, 0, 64, 160, drawOrder[1], 64, 0, 20);

        arrowSprite.paintAt(graphics, 100, 100, 0);
        arrowSprite.paintAt(graphics, 100, 100, 1);
        graphics.setClip(0, 0, 128, 160);
        graphics.setClip(0, 0, 128, 160);

        gameState2.variant = 0;
        if (gameState == 9) {
            index = cursorPos;
        } else {
            index =characterIds[0];
        }
        graphics.setClip(0, 0, 128, 160);
        arrowSprite.paintAt(graphics, 100, 100, 2 + index);
        drawSprite(buttonNode, 100, 100);
        if (mode == 4) {
            index = 11;
        } else {
            index = 12;
        }
        if (gameState == 9) {
            index = 0;
        } else {
            index = cursorPos;
        }
        if (gameState != 9) {
            arrowSprite.paintAt(graphics, 100, 100, 2 + index);
            drawSprite(backIcon, 100, 100);
        }
        if (cursorPos != 10) {
            animFrame = cursorPos;
        } else {
            allowRedraw = true;
            if (allowRedraw) {
                // cycle the frame; frames 7 and 8 are skipped depending on the flag bits
                if (mode != 3) {
                    if (animFrame == 11) {
                        animFrame = 0;
                    } else {
                        animFrame++;
                    }
                    if (animFrame == 7 && (difficulty3 & 1) != 0) {
                        animFrame++;
                    }
                    if (animFrame == 8 && (difficulty3 & 2) != 0) {
                        animFrame = 0;
                    }
                } else {
                    animFrame = animFrame == 6 ? 0 : animFrame + 1;
                }
            }
        }

        if (gameState == 9) {
            index = animFrame;
        } else {
            index = characterIds[0];
        }
        graphics.setClip(0, 0, 128, 160);
        if (gameState == 9) {
            cursor = 0;
        } else {
            cursor = animFrame;
        }
    }

    final void drawBackground() {
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        graphics.drawImage(backgroundImage2, backgroundX, backgroundY, 20);

        graphics.setClip(0, 0, 128, 160);
        drawSprite(backgroundSprites[0], 64, 127);
        backgroundSprites[2].paintAt(graphics, 64, 0, 0);
    }

    final void drawSelectionMenu() {
        drawBackground();
        frameCounter2++;
        // Row 9 (the extras) is drawn in the ninth place, as handleMainMenu has no row 8.
        for (int row = 0; row < 10; row++) {
            if (row == 8)
                continue;
            int rowIdx = row == 9 ? 8 : row;
            if (row == mainMenuRow) {
                drawSprite(backgroundSprites[1], 64, 40 + rowIdx * 14 - 8);
            }
            backgroundSprites[2].paintAt(graphics, 64, 40 + rowIdx * 14 - 6, 5 + rowIdx);
        }
    }

    final void drawPauseMenu() {
        drawPausedBackground();
        jumpCount = (2 << 3 - (level2 < 0 ? 0 : level2)) + 2;

        graphics.setClip(0, 0, 128, 160);
        if (level2 <= 0) {
            graphics.setColor(0);
            graphics.setClip(0, 0, 128, 160);
            graphics.setFont(smallFont);
            drawOutlinedText("返回游戏", 16777215, 255, 20, 39, 20);
            drawOutlinedText("自动防御", 16777215, 255, 20, 54, 20);
            drawOutlinedText(autoGuard ? "开" : "关", 16777215, 255, 97,
                54, 20);
            drawOutlinedText("主菜单", 16777215, 255, 20, 69, 20);
            drawOutlinedText("帮助", 16777215, 255, 20, 84, 20);
            drawOutlinedText("退出游戏", 16777215, 255, 20, 99, 20);

            graphics.setColor(16777215);
            graphics.setClip(0, 130, 128, 30);
            graphics.drawString("确定", 1, 155, 36);
            graphics.drawString("返回", 128, 155, 40);
            graphics.setColor(16777215);
            backIcon.offsetX = 0;
            backIcon.offsetY = 0;
            backIcon.paintAt(graphics, 12, 34 + menuSelection * 15 + 10, 0);
            if (menuSelection == 1) {
                graphics.setColor(16777215);
                System.out.println("bgX:" + backgroundX + "bgY" + backgroundY);
                backIcon.paintAt(graphics, 117 - 2 * (animTick % 5 < 2 ? 0 : 1), 34 + menuSelection * 15 + 10, 0);
                backIcon.paintFrameAt(graphics, 90 - 2 * (animTick % 5 < 2 ? 0 : 1), 34 + menuSelection * 15 + 10, 0, true);
                graphics.setColor(16777215);
            }
        }

    }

    final void resetState() {
        allReady = false;
        tutorialActive = false;
        level = 0;
        heldKey = -1;
        clashPrompt = -1;
        defenseLessons = false;
    }

    // Per-frame update: advances timers, then runs the current state's logic.
    // (keysPressed & ~previousKeys) holds the keys newly pressed this frame.
    final void updateFrame() {
        startTime = System.currentTimeMillis();
        fpsTick = false;
        // animTick advances at most once per frame, and only when more than 25 ms have passed, so
        // it runs at no more than about 40 ticks a second however fast frames come. The one-second
        // check sits inside the tick branch and can only fire on a frame that also ticks.
        // fpsTick stays true for just that one frame.
        if (startTime - lastFrameTime > 25L) {
            animTick++;
            lastFrameTime = startTime;
            if (startTime - elapsed > 1000L) {
                fpsTick = true;
                elapsed = startTime;
            }
        }
        allowRedraw = !allowRedraw;
        updateKeyState();
        if (gameState != 2 && gameState != 3 && gameState != 50 && gameState != 64) {
            if (stateTimer >= 0) {
                stateTimer--;
            }
            if (flashTimer >= 0) {
                flashTimer--;
                if (flashTimer < 0) {
                    flashColor = -1;
                }
            }
            if (freezeFrames >= 0) {
                freezeFrames--;
                if (freezeFrames < 0) {
                    focusedObject = null;
                }
            }
        }
        System.out.println(new StringBuffer().append("state:").append(gameState).toString());
        switch (gameState) {
            case 0:
                {
                    // Logo sequence while resources load
                    if (cursorPos < 40) {
                        if (cacheImage == null) {
                            try {
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, 128, 160);
                                cacheImage = Image.createImage("/logo.png");
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                        graphics.drawImage(cacheImage, 64, 80 - cacheImage.getHeight() / 2, 17);
                    } else if (cursorPos == 40) {
                        cacheImage = null;
                        try {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 128, 160);
                            cacheImage = Image.createImage("/logo.png");
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                        graphics.drawImage(cacheImage, 64, 80 - cacheImage.getHeight() / 2, 17);
                    } else if (cursorPos == 80) {
                        cacheImage = null;
                        try {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 128, 160);
                            cacheImage = Image.createImage("/logo1.png");
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                        graphics.drawImage(cacheImage, 64, 80 - cacheImage.getHeight() / 2, 17);
                    } else if (cursorPos == 120) {
                        cacheImage = null;
                        try {
                            graphics.setColor(16777215);
                            graphics.fillRect(0, 0, 128, 160);
                            cacheImage = Image.createImage("/logo2.png");
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                        graphics.drawImage(cacheImage, 64, 80 - cacheImage.getHeight() / 2, 17);
                    }
                    // Loading is split by step. Steps 0 to 20 go to loadBootPart, and later steps pass
                    // cursorPos - 21 to loadResourceStep, so step 21 asks for resource 0. The state
                    // leaves 0 only after loadResourceStep has returned -1 and cursorPos has passed
                    // 160, so the logo shows for at least 161 frames even if loading finishes
                    // early.
                    int result = 0;
                    if (cursorPos < 21) {
                        loadBootPart(cursorPos);
                    } else {
                        result = loadResourceStep(cursorPos - 21);
                    }
                    if (result != -1) {
                        cursorPos++;
                    } else {
                        cursorPos++;
                        if (cursorPos > 160) {
                            gameState = 1;
                            buttonImage.release();
                            cacheImage = null;
                            System.gc();
                        }
                    }
                    System.out.println(new StringBuffer().append("loadstate=").append(cursorPos).toString());
                    return;
                }
            case 1:
                graphics.setClip(0, 0, 128, 160);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 160);
                graphics.setColor(16777215);
                graphics.setFont(smallFont);
                graphics.drawString("\u63095\u952e\u7ee7\u7eed", 64, 105, 17);
                if ((keysPressed & ~previousKeys & 0x201) != 0) {
                    return;
                }
                if ((keysPressed & ~previousKeys & 0x8002) != 0) {
                    return;
                }
                if ((keysPressed & ~previousKeys & 0x201010) != 0) {
                    resetMenu();
                    // On first run the time option defaults to 2 (60 s) and is saved immediately.
                    if (firstRun) {
                        timeOption = 2;
                        saveSettings();
                    }
                    gameState = 65;
                    renderTileset(1, 0);
                    barHeight = randomRange(1, 5);
                    randomRange(0, 4);
                    // musicOn and inputReady are both derived from choiceRow before choiceRow is
                    // reset to 0, so this order matters.
                    musicOn = choiceRow == 0;
                    inputReady = choiceRow == 0;
                    choiceRow = 0;
                    cursorPos = 0;
                    playMusic(2, 1, 100);
                    return;
                }
                break;
            case 2:
                handlePauseMenu();
                return;
            case 4:
                backgroundImage2 = Image.createImage(128, 160);
                runLoadingScreen();
                return;
            case 5:
                {
                    renderTileset(1, 0);
                    splashLoader.load("/SplashInterface");
                    splashLoader.init(0, 50);
                    effectLoader.load("/jian");
                    effectLoader.init(0, 6);
                    if (returnState != 65) {
                        playMusic(2, 1, 100);
                    }
                    // menuResumeRow of -1 starts the menu at step 0. Any other value resumes at
                    // menuResumeRow - mainMenuRow.
                    if (menuResumeRow == -1) {
                        cursorPos = 0;
                    } else {
                        cursorPos = menuResumeRow - mainMenuRow;
                    }
                    gameState = 6;
                    focusedObject = null;
                    menuInputDelay = 3;
                    resetMenu();
                    // Both score slots, the round wins, roundIndex and wonRounds are cleared
                    // here, so every return to the main menu begins a new match record.
                    roundWins[1] = 0;
                    roundWins[0] = 0;
                    roundIndex = 0;
                    wonRounds = 0;
                    bonusTotals[1] = 0;
                    bonusTotals[0] = 0;
                    returnState = gameState;
                }
            case 6:
                handleMainMenu();
                return;
            case 7:
                if (cursorPos == 0) {
                    initDifficultyMenu();
                    return;
                }
                handleDifficultyMenu();
                return;
            case 8:
                {
                    buttonNode.setFrame(2);
                    backIcon.setFrame(5);
                    playMusic(1, -1, 100);
                    gameState = 9;
                    cursorPos = 0;
                    cursorMoved = false;
                    resetSelection();
                    renderTileset(2, 0);
                    cacheStore.load("/interfaceII4");
                    cacheStore.init(0, 0);
                    arrowSprite = new AnimatedSprite(-1, -1, 2, -1, cacheStore, false);
                }
            case 9:
                characterModes[0] = -1;
                characterModes[1] = -1;
            case 10:
                handleCharacterSelect();
                return;
            case 11:
                pickOpponent();
                return;
            case 12:
                gameState = 13;
                cursorPos = 0;
                initialized2 = musicOn;
                introDone = inputReady;
            case 13:
                showOptionsMenu();
                return;
            case 15:
                cameraY = 0;
                gameState = 16;
                infoPage = 0;
                ended = false;
                resetSelection();
            case 16:
                showInfoPage();
                return;
            case 17:
                confirmLocked = true;
                drawExitScreen();
                return;
            case 18:
                releaseAssets();
                currentPak = null;
                System.gc();
                graphics.setClip(0, 0, 128, 160);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 160);
                index = characterIds[0];
                cursor = characterIds[1];
                // Character 6 is only taken for player one when no special choice is stored yet.
                // For player two it is always recorded in characterModes[1].
                if (characterModes[0] == -1 && index == 6) {
                    characterModes[0] = 6;
                    characterIds[0] = 6;
                    index = characterIds[0];
                }
                if (cursor == 6) {
                    characterModes[1] = 6;
                    characterIds[1] = 6;
                    cursor = characterIds[1];
                }
                bounceCount = characterStats[0] > 1 ? 1 : characterStats[0];
                playerCoords[0] = (index << 1) + randomRange(0, 2);
                playerCoords[1] = (cursor << 1) + randomRange(0, 2);
            case 19:
                animStep = 0;
                gameState = 20;
                if (mode == 2) {
                    defenseLessons = false;
                    tutorialActive = false;
                }
                // Before loading, practice mode, or stage 1 with defenseLessons, stores
                // characterStats[1] in bgOffset and forces it to 2. Mode 2 clears both flags
                // first, so it never takes this path.
                if (tutorialActive || level == 1 && defenseLessons) {
                    bgOffset = characterStats[1];
                    characterStats[1] = 2;
                }
                if (!allReady && !toggleFlag && mode != 6) {
                    drawLoadingScreen();
                    return;
                }
                drawLoadingPage(0);
                return;
            case 20:
                releaseAssets();
                try {
                    DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/anim.bin"));
                    // loadSpriteChunk is called until it returns false. Any exception silently ends
                    // reading, and the state still advances, so a missing or short file leaves the
                    // animation tables partly filled.
                    while (loadSpriteChunk(stream)) {}
                    stream.close();
                } catch (Exception ex) {}
                gameState = 21;
                cursorPos = 0;
                return;
            case 21:
                hudPool.load("/wenzi");
                hudPool.init(0, 3);
                countdownBanner = new AnimatedSprite(-1, -1, 6, 2, hudPool, true);
                if (loadCharacterAssets(0, cursorPos) > 0) {
                    animStep++;
                    cursorPos++;
                } else {
                    cursorPos = 0;
                    gameState = 22;
                }
                drawLoadingScreen();
                if (!allReady && !toggleFlag && mode != 6) {
                    drawLoadingScreen();
                    return;
                }
                if (tutorialActive) {
                    drawLoadingPage(animStep * 100 / 13);
                    return;
                }
                drawLoadingPage(animStep * 100 / 26);
                return;
            case 22:
                backgroundImage2 = Image.createImage(78, 123);
                if (mode == 0) {
                    if ((difficulty3 & 0x10) == 0) {
                        index = getDifficultyLevel();
                        cursor = storyOpponents[level][1];
                    } else {
                        index = getDifficultyLevel();
                        cursor = randomRange(0, 2) + 1;
                        if (index == 0) {
                            cursor++;
                        }
                    }
                } else {
                    index = randomRange(0, 4);
                    cursor = 0;
                }
                if (loadCharacterAssets(1, cursorPos) > 0) {
                    animStep++;
                    cursorPos++;
                    drawLoadingScreen();
                    gridHeight = 0;
                    // Drop cached animation data of characters that are not in this match
                    for (int idx = 3; idx <= 5; idx++) {
                        int[] order = {4, 3, 5};
                        if (idx != order[characterIds[0]] && idx != order[characterIds[1]]) {
                            AnimatedSprite.partData[idx] = null;
                            AnimatedSprite.partKinds[idx] = null;
                            AnimatedSprite.partOffsets[idx] = null;
                        }
                    }
                    if (!allReady && !toggleFlag && mode != 6) {
                        return;
                    }
                    drawLoadingPage(40);
                    return;
                }
                toggleFlag = false;
                cursorPos = 0;
                gameState = 23;
                return;
            case 23:
                // The short-circuit means practice mode never calls renderTileset here. Moving to
                // state 26 still needs a positive result outside practice mode, unless gridHeight
                // passes 25 first.
                if (tutorialActive || renderTileset(0, cursor) > 0) {
                    cursorPos = 0;
                    gameState = 26;
                }
                drawLoadingScreen();
                if (allReady || toggleFlag || mode == 6) {
                    drawLoadingPage(animStep * 100 / 11);
                }
                resourceCache.load("/interfaceII2");
                resourceCache.init(0, 0);
                panels[3] = new AnimatedSprite(-1, -1, 0, -1, resourceCache, false);
                panels[1] = new AnimatedSprite(-1, -1, 0, 0, resourceCache, true);
                panels[2] = new AnimatedSprite(-1, -1, 0, -1, resourceCache, true);
                panels[0] = new AnimatedSprite(-1, -1, 0, 5, resourceCache, true);
                images[1] = null;
                gridHeight++;
                // After 26 frames in this state the match starts even if renderTileset has not yet
                // returned a positive value.
                if (gridHeight > 25) {
                    gameState = 26;
                    return;
                }
                break;
            case 26:
                images[58] = null;
                images[57] = null;
                images[56] = null;
                cacheStore.release();
                actors[0].renderer.level = animSets[0];
                actors[0].animSet = animSets[0];
                actors[0].renderer.setLayer(0);
                actors[0].charIndex = characterIds[0];
                actors[1].renderer.level = animSets[1];
                actors[1].animSet = animSets[1];
                actors[1].renderer.setLayer(0);
                actors[1].charIndex = characterIds[1];
                if (fullGauge) {
                    actors[0].power = 100;
                    actors[1].power = 100;
                } else if (!isResumed || roundIndex == 0) {
                    actors[0].power = 0;
                    actors[1].power = 0;
                }
                if (level == 0 && !isResumed) {
                    playTime = 0;
                    wonRounds = 0;
                }
                gameState = 27;
                return;
            case 27:
                actors[0].isCpu = false;
                actors[0].setInputLayout(0);
                if (mode == 4) {
                    actors[1].isCpu = false;
                    actors[0].setInputLayout(1);
                    actors[1].setInputLayout(2);
                } else if (mode == 5) {
                    actors[1].isCpu = false;
                    actors[1].setInputLayout(3);
                } else {
                    actors[1].isCpu = true;
                    actors[1].setInputLayout(3);
                }
                if (tutorialActive) {
                    actors[1].isCpu = false;
                    actors[0].setInputLayout(0);
                    actors[1].setInputLayout(3);
                }
                if (mode == 2) {
                    roundsToWin = 1;
                } else {
                    // roundsOption is stored zero-based, so a setting of 1 needs 2 round wins.
                    // Mode 2 always plays to one round win.
                    roundsToWin = roundsOption + 1;
                }
                // The AI level accumulates across stages, because it is assigned only at stage 0
                // and added to on every later stage. In mode 0 the per-stage increment comes from
                // aiSkillTable[difficulty][stage + 1]. In modes 1 and 2 the increment is
                // (100 - base) / 21 with integer division, so a base of 40 adds 2 per stage, and
                // the result is capped at 100.
                if (mode == 0) {
                    if (level == 0) {
                        actors[1].aiSkill = aiSkillTable[chosenDifficulty][level];
                    }
                    actors[1].aiSkill += aiSkillTable[chosenDifficulty][level + 1];
                    nameCardStep = 0;
                } else if (mode == 2 || mode == 1) {
                    if (level == 0) {
                        actors[1].aiSkill = aiSkillBase[chosenDifficulty];
                    }
                    actors[1].aiSkill += (100 - aiSkillBase[chosenDifficulty]) / 21;
                    if (actors[1].aiSkill > 100) {
                        actors[1].aiSkill = 100;
                    }
                }
                // index is borrowed as the loop index and ends at 7, so its earlier value is
                // gone after this state.
                index = 0;
                while (index < 7) {
                    itemCounts[index] = 0;
                    index++;
                }
                if (!isResumed) {
                    roundWins[0] = 0;
                    roundWins[1] = 0;
                }
                gameState = 28;
                return;
            case 28:
                startRound();
                return;
            case 29:
                // This falls through, so state 29 runs drawVersusScreen on the same frame after
                // checkMissionBriefing.
                checkMissionBriefing();
            case 48:
                drawVersusScreen();
                return;
            case 30:
            case 46:
                updateFight();
                return;
            case 32:
                updateRoundResult();
                return;
            case 33:
                if (roundWinner == 0 || roundWinner == 1) {
                    roundIndex++;
                }
                // The match goes on to another round only while neither side has roundsToWin wins
                // and allReady is off. With allReady set, the match always ends after one round.
                if (roundWins[0] < roundsToWin && roundWins[1] < roundsToWin && !allReady) {
                    gameState = 28;
                } else {
                    gameState = 34;
                }
                // roundClockStart - timer is the time used in this round and adds to playTime.
                // Only round results 0 and 1 count toward roundIndex, and only result 0 extends
                // wonRounds.
                playTime += roundClockStart - roundClock;
                if (roundWinner == 0) {
                    wonRounds++;
                }
                if (mode == 0 || mode == 2) {
                    saveRecord(true, mode == 0 ? 2 : 3);
                }
                actors[0].renderer.setLayer(0);
                actors[1].renderer.setLayer(0);
                return;
            case 34:
                updateMatchEnd();
                return;
            case 35:
                // Pause menu: resume or quit
                graphics.setClip(0, 0, 128, 160);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 160);
                graphics.setColor(16777215);
                backIcon.animFrame = 0;
                backIcon.frameCounter = 0;
                backIcon.paintAt(graphics, 32, 107 + cursorPos * 18 - 9, 0);
                if (gridHeight == 0) {
                    bodySprite0.setFrame(14);
                    gridHeight++;
                }
                bodySprite0.setPosition(64 + backgroundX, 80 + backgroundY);
                bodySprite0.updateIfActive();
                bodySprite0.setClip(0, 0, 128, 160);
                bodySprite0.paintSprite(graphics, false, false);
                graphics.setClip(0, 80, 128, 80);
                graphics.setFont(smallFont);
                graphics.drawString("\u9009\u62e9", 1, 155, 36);
                graphics.drawString("\u8fd4\u56de\u6e38\u620f", 64, 107, 33);
                graphics.drawString("\u7ed3\u675f\u6e38\u620f", 64, 125, 33);
                graphics.setColor(0);
                graphics.fillRect(0, 128, 128, 30);
                // (keysPressed & ~previousKeys) keeps only the keys newly pressed this frame, so holding
                // a key toggles the selection once.
                if ((keysPressed & ~previousKeys & 0x201) != 0) {
                    cursorPos = cursorPos == 1 ? 0 : 1;
                }
                if ((keysPressed & ~previousKeys & 0x8002) != 0) {
                    cursorPos = cursorPos == 1 ? 0 : 1;
                    return;
                }
                if ((keysPressed & ~previousKeys & 0x401010) != 0) {
                    if (cursorPos == 1) {
                        saveRecord(false, 2);
                        nextState = 36;
                        stateTimer = 5;
                        gameState = 47;
                    } else {
                        keyReleased = keyPressed;
                        gameState = 18;
                    }
                    System.gc();
                    return;
                }
                break;
            case 36:
                isClipped = false;
                if (stateTimer >= 0) {
                    graphics.setClip(0, 0, 128, 160);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 160);
                    graphics.setColor(16777215);
                }
                saveRecord(false, mode == 0 ? 2 : 3);
                // This state stays put while stateTimer is still counting and none of the masked
                // keys is newly pressed.
                if (stateTimer >= 0 && (keysPressed & ~previousKeys & 0x1030) == 0 || gameState == 55 || gameState == 56) {
                    break;
                }
                // A new high score in mode 0 or a best streak in mode 2 returns straight to the
                // menu, before autoAdvance is checked.
                if (mode == 0 && qualifiesByScore(bonusTotals[0]) || mode == 2 && qualifiesByLevel(wonRounds)) {
                    gameState = 5;
                    return;
                }
                if (autoAdvance) {
                    new String(labelBytes[1 + mode]).toUpperCase();
                    gameState = 7;
                } else {
                    gameState = 5;
                }
                autoAdvance = false;
                wonRounds = 0;
                return;
            case 43:
                {
                    // The player's character data is loaded only once. Later visits reuse
                    // storyBytes while it is non-null.
                    if (storyBytes == null) {
                        loadStoryText(characterIds[0]);
                    }
                    cursorPos = 3;
                    backgroundImage2 = Image.createImage(128, 160);
                    effectPool.load("/wenzi2");
                    effectPool.init(0, 8);
                    renderTileset(1, 0);
                    buttonNode.setFrame(0);
                    backIcon.setFrame(0);
                    try {
                        DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/anim.bin"));
                        while (loadSpriteChunk(stream)) {}
                        stream.close();
                    } catch (Exception ex) {}
                    gameState = 44;
                    return;
                }
            case 44:
                drawGoalGrid();
                return;
            case 45:
                updateMission();
                return;
            case 47:
                graphics.setClip(0, 0, 128, 160);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 160);
                // Leaving the match restores the value saved in savedTimeOption, then returns to
                // state 4, which recreates the back buffer and calls runLoadingScreen.
                releaseAssets();
                timeOption = savedTimeOption;
                releaseAssets();
                gameState = 4;
                cursorPos = 0;
                return;
            case 49:
                {
                    // Mission result screen
                    drawBackground();
                    drawFighters();
                    drawHud();
                    if (taskDone && roundWinner == 0) {
                        clearFlags[goalPage] |= 1 << goalRow;
                        // unlockedGoalPage is set to the completed group plus one. For example,
                        // completing group 1 gives 2. Completing group 4 or higher leaves it
                        // unchanged.
                        if ((clearFlags[goalPage] & 0xf) == 15) {
                            unlockedGoalPage = goalPage < 4 ? goalPage + 1 : unlockedGoalPage;
                        }
                        graphics.setClip(0, 0, 128, 160);
                        graphics.setColor(16777215);
                        graphics.setFont(smallFont);
                        drawOutlinedText("\u4efb\u52a1\u5b8c\u6210\uff0c\u63095\u8fd4\u56de\u4efb\u52a1\u5217\u8868", 16777215, 255,
                                64, 73, 17);
                        saveSettings();
                    } else if (taskDone && roundWinner == 1) {
                        graphics.setClip(0, 0, 128, 160);
                        graphics.setColor(16777215);
                        graphics.setFont(smallFont);
                        drawOutlinedText("\u4efb\u52a1\u672a\u5b8c\u6210\uff0c\u672a\u8d62\u5f97\u6bd4\u8d5b", 16777215, 255, 64, 73,
                                17);
                        drawOutlinedText("\u8bf7\u63095\u8fd4\u56de\u4efb\u52a1\u5217\u8868", 16777215, 255, 64, 93, 17);
                    } else if (!taskDone) {
                        graphics.setClip(0, 0, 128, 160);
                        graphics.setColor(16777215);
                        graphics.setFont(smallFont);
                        drawOutlinedText("\u4efb\u52a1\u6761\u4ef6\u672a\u5b8c\u6210", 16777215, 255, 64, 73, 17);
                        drawOutlinedText("\u8bf7\u63095\u8fd4\u56de\u4efb\u52a1\u5217\u8868", 16777215, 255, 64, 93, 17);
                        showGoalCount = false;
                    } else {
                        graphics.setClip(0, 0, 128, 160);
                        graphics.setColor(16777215);
                        graphics.setFont(smallFont);
                        drawOutlinedText("\u4efb\u52a1\u672a\u5b8c\u6210", 16777215, 255, 64, 73, 17);
                        drawOutlinedText("\u8bf7\u63095\u8fd4\u56de\u4efb\u52a1\u5217\u8868", 16777215, 255, 64, 93, 17);
                        showGoalCount = false;
                    }
                    if ((keysPressed & ~previousKeys & 0x400000) == 0 && (keysPressed & ~previousKeys & 0x1010) == 0) {
                        break;
                    }
                    backgroundImage2 = Image.createImage(128, 160);
                    gameState = 43;
                    releaseAssets();
                    return;
                }
            case 50:
            case 64:
                updateDialog();
                return;
            case 51:
                {
                    stopMusic();
                    new StringBuffer().append(new String(labelBytes[115])).append(twoDigits(playHours)).append(new String(labelBytes[114]))
                            .append(twoDigits(playMinutes)).append(new String(labelBytes[114])).append(twoDigits(playSeconds)).toString();
                    new StringBuffer().append(new String(labelBytes[116])).append(wonRounds).toString();
                    new StringBuffer().append(new String(labelBytes[117])).append(padScore(rankScores[0])).toString();
                    if (mode == 0 && bonusTotals[0] > rankScores[0]) {
                        new StringBuffer().append(new String(labelBytes[117])).append(padScore(bonusTotals[0])).toString();
                    } else if (mode == 2 && wonRounds > rankLevels[0]) {
                        new StringBuffer().append(new String(labelBytes[117])).append(wonRounds).append(" ")
                                .append(new String(labelBytes[wonRounds > 1 ? 201 : 202])).toString();
                    }
                    new String(labelBytes[120]);
                    if ((keysPressed & ~previousKeys & 0x400000) != 0) {
                        if (autoAdvance) {
                            new String(labelBytes[1 + mode]).toUpperCase();
                            gameState = 7;
                        } else {
                            gameState = 5;
                        }
                        autoAdvance = false;
                        wonRounds = 0;
                    }
                    renderTileset(1, 0);
                    focusedObject = null;
                }
            case 52:
                graphics.setClip(0, 0, 128, 160);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 160);
                graphics.drawImage(backgroundImage2, backgroundX, backgroundY, 20);
                graphics.setColor(0);
                graphics.setClip(0, 0, 128, 160);
                graphics.setColor(16777215);
                graphics.setFont(smallFont);
                graphics.drawString("\u6e38\u620f\u7ed3\u675f", 64, 53, 17);
                graphics.drawString("\u8fd4\u56de", 128, 155, 40);
                if ((keysPressed & ~previousKeys & 0x20000) != 0) {
                    if (autoAdvance) {
                        new String(labelBytes[1 + mode]).toUpperCase();
                        gameState = 7;
                    } else {
                        gameState = 5;
                    }
                    autoAdvance = false;
                    wonRounds = 0;
                    return;
                }
                break;
            case 53:
            case 54:
                finishStory();
                return;
            case 55:
            case 56:
            case 57:
                graphics.setClip(0, 0, 128, 160);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 160);
                graphics.setClip(0, 16, 128, 128);
                drawBackground();
                graphics.setColor(16777215);
                graphics.setFont(smallFont);
                graphics.setClip(0, 130, 128, 30);
                graphics.drawString("\u540e\u9000", 1, 155, 36);
                graphics.drawString("\u9009\u62e9", 128, 155, 40);
                if ((keysPressed & ~previousKeys & 0x40381c) != 0) {
                    if (mode != 0 && mode != 2) {
                        gameState = 8;
                        return;
                    }
                    if (chosenDifficulty < 2) {
                        gameState = 53;
                        return;
                    }
                    gameState = 54;
                    return;
                }
                break;
            case 58:
                {
                    // New game or continue saved game
                    frameCounter2++;
                    drawBackground();
                    drawOutlinedText("\u65b0\u6e38\u620f", 16777215, 255, 64, 80, 33);
                    drawOutlinedText("\u8fd4\u56de\u6e38\u620f", 16777215, 255, 64, 99, 33);
                    graphics.drawString("\u786e\u5b9a", 1, 155, 36);
                    graphics.drawString("\u8fd4\u56de", 128, 155, 40);
                    if ((keysPressed & ~previousKeys & 0x400000) != 0) {
                        gameState = 5;
                        return;
                    }
                    if ((keysPressed & ~previousKeys & 0x8203) != 0) {
                        choiceRow = (choiceRow + 1) % 2;
                        return;
                    }
                    if ((keysPressed & ~previousKeys & 0x401010) != 0) {
                        if (choiceRow == 0) {
                            gameState = 59;
                            return;
                        }
                        loadGame(true, mode == 0 ? 2 : 3);
                        return;
                    }
                    break;
                }
            case 59:
                drawBackground();
                graphics.setClip(0, 0, 128, 160);
                graphics.setColor(0);
                index = 80;
                graphics.fillRect(0, index, 128, 80);
                if ((keysPressed & ~previousKeys & 0x400000) != 0) {
                    gameState = 58;
                    return;
                }
                if ((keysPressed & ~previousKeys & 0x201010) != 0) {
                    wonRounds = 0;
                    bonusTotals[1] = 0;
                    bonusTotals[0] = 0;
                    saveRecord(false, mode == 0 ? 2 : 3);
                    new String(labelBytes[1 + mode]).toUpperCase();
                    gameState = 7;
                    return;
                }
                break;
            case 65:
                updateIntro();
                return;
            case 67:
                showClearScreen();
                return;
            case 68:
                graphics.setColor(0);
                graphics.setClip(0, 0, 128, 160);
                // Each frame the wipe moves 8 pixels across and 5 down, and it ends once
                // creditsOffset reaches 24. From 0 that takes 5 frames, at creditsOffset 25.
                creditsScroll += 8;
                creditsOffset += 5;
                if (32 - creditsOffset <= 8) {
                    gameState = 5;
                    return;
                }
                break;
            case 69:
                showExtrasMenu();
                return;
            case 70:
                showCharacterChoice();
                return;
            case 71:
                showCharacterInfo();
                return;
            case 72:
                // Character usage statistics
                graphics.drawImage(backgroundImage2, 0, 0, 20);
                drawSprite(backgroundSprites[0], 64, 127);
                backgroundSprites[2].paintAt(graphics, 64, 8, 45);
                if ((keysPressed & ~previousKeys & 0x400000) != 0) {
                    cacheStore.release();
                    gameState = 69;
                    slideOffset = 200;
                    return;
                }
                graphics.setClip(0, 0, 128, 160);
                graphics.setFont(smallFont);
                drawOutlinedText("\u540e\u9000", 16777215, 255, 128, 160, 40);
                drawOutlinedText("\u4f7f\u7528\u6b21\u6570", 16777215, 255, 64, 40, 65);
                drawOutlinedText("\u6700\u9ad8\u5206", 16777215, 255, 107, 40, 65);
                for (int idx = 1; idx <= 5; idx++) {
                    drawOutlinedText(new StringBuffer().append("").append(useCounts[idx - 1]).toString(), 16777215, 255, 64,
                            40 + idx * 160 / 10, 65);
                    drawOutlinedText(new StringBuffer().append("").append(bestScores2[idx - 1]).toString(), 16777215, 255, 107,
                            40 + idx * 160 / 10, 65);
                }
                if (slideOffset > 0) {
                    slideOffset -= 10;
                    return;
                }
                break;
            case 73:
                showSmsConfirm();
                return;
            case 74:
                graphics.setClip(21, 53, 86, 53);
                graphics.setColor(0);
                graphics.fillRect(21, 53, 86, 53);
                graphics.setFont(smallFont);
                drawOutlinedText("\u60a8\u5df2\u89e3\u9501\u8be5\u4eba\u7269", 16777215, 255, 64, 70, 65);
                drawOutlinedText("\u8bf7\u6309\u4efb\u610f\u952e\u8fd4\u56de", 16777215, 255, 64, 90, 65);
                if ((keysPressed & ~previousKeys) != 0) {
                    gameState = 70;
                }
                break;
            default:
                break;
        }
    }

	/**
	 * 付费短信解锁人物的确认界面
	 */
	private final void showSmsConfirm()
	{
		graphics.setClip(0, 0, 128, 160);
		graphics.drawImage(backgroundImage2, 0, 0, 20);
		if (maxCombo == 0)
		{
			graphics.setFont(smallFont);
			drawOutlinedText("您尚未解锁该人物", 16777215, 255, 64, 64, 33);
			drawOutlinedText("是否发送付费短信", 16777215, 255, 64, 80, 33);
			drawOutlinedText("确定", 16777215, 255, 2, 160, 36);
			drawOutlinedText("取消", 16777215, 255, 126, 160, 40);
			// A key counts only when its bit is set in keysPressed and clear in previousKeys, so
			// holding the key does not fire this again on every frame.
			if ((keysPressed & ~previousKeys & 0x200000) != 0)
			{
				boolean sendSucc = true;
				MessageConnection conn = null;
				try
				{
					debugMode = !debugMode;
					conn = (MessageConnection) Connector.open("sms://00000000000");
					TextMessage message = (TextMessage) conn.newMessage("text");
					message.setPayloadText("SMS_PAYLOAD_CODE");
					conn.send(message);
					conn.close();
				} catch (NumberFormatException e)
				{
					sendSucc = true;
				} catch (Exception e)
				{
					sendSucc = false;
					e.printStackTrace();
				}
				if (sendSucc)
				{
					maxCombo = 2;
				} else
				{
					maxCombo = 1;
				}
			}
			if ((keysPressed & ~previousKeys & 0x400000) != 0)
			{
				gameState = 70;
				return;
			}
		} else
		{
			if (maxCombo == 2)
			{
				drawOutlinedText("发送成功，", 16777215, 255, 64, 60, 17);
				drawOutlinedText("确定返回主菜单", 16777215, 255, 64, 80, 17);
			} else
			{
				drawOutlinedText("发送失败，", 16777215, 255, 64, 60, 17);
				drawOutlinedText("请检查手机设置或信号状态，", 16777215, 255, 64, 80, 17);
				drawOutlinedText("确定返回主菜单", 16777215, 255, 64, 100, 17);
			}
			drawOutlinedText("确定", 16777215, 255, 2, 160, 36);
			if ((keysPressed & ~previousKeys & 0x200000) != 0)
			{
				if (maxCombo == 2)
				{
					if (bestRound == 0)
					{
						phase |= 8;
					}
					if (bestRound == 1)
					{
						phase |= 4;
					}
					if (bestRound == 3)
					{
						phase |= 2;
					}
					if (bestRound == 4)
					{
						phase |= 1;
					}
					saveSettings();
				}
				maxCombo = 0;
				gameState = 70;
			}
		}
	}

	/**
	 * 人物介绍界面
	 */
	private final void showCharacterInfo()
	{
		graphics.drawImage(backgroundImage2, 0, 0, 20);
		drawSprite(backgroundSprites[0], 64, 127);
		backgroundSprites[2].paintAt(graphics, 64, 8, 45);
		int iSel = 0;
		cursorSprite.paintAt(graphics, 103, 110, 47);
		graphics.setClip(0, 0, 128, 160);
		switch (defaultLives)
		{
			case 0:
				iSel = 2;
				break;

			case 1:
				iSel = 0;
				break;

			case 2:
				iSel = 3;
				break;

			case 3:
				iSel = 4;
				break;

			case 4:
				iSel = 1;
				break;
			default:
                break;
		}
		for (int i = iSel * 14; i < 6 + iSel * 14; i++)
		{
			for (int j = 0; j < stringLengths[i]; j++)
			{
				drawText(graphics, stringGlyphs[stringOffsets[i] + j], 10 + j * 13, 32 + (i - iSel * 14) * 16);
			}
		}
		if ((keysPressed & ~previousKeys & 0x200000) != 0)
		{
			defaultLives++;
			defaultLives = (defaultLives > 4) ? 0 : defaultLives;
			if (defaultLives == 3 && (phase | 13) != 15)
			{
				defaultLives = 4;
			}
			if (defaultLives == 4 && (phase | 14) != 15)
			{
				defaultLives = 0;
			}
			if (defaultLives == 0 && (phase | 7) != 15)
			{
				defaultLives = 1;
			}
			if (defaultLives == 1 && (phase | 11) != 15)
			{
				defaultLives = 2;
			}
		}
		if ((keysPressed & ~previousKeys & 0x400000) != 0)
		{
			gameState = 69;
			slideOffset = 200;
		}
		graphics.setClip(0, 144, 128, 16);
		graphics.setFont(smallFont);
		drawOutlinedText("后退", 16777215, 255, 128, 160, 40);
		drawOutlinedText("下一页", 16777215, 255, 0, 160, 36);
	}

	/**
	 * 选择人物界面
	 */
	private final void showCharacterChoice()
	{
		String[] textLabels = {"姓名：王勇", "姓名：鲍伯", "姓名：由丽百合子", "姓名：柯里斯蒂娜 ", "姓名：蒂娜"};
		String[] singleRoundLabels = {"解锁点数：8000点", "解锁点数：5000点", "解锁点数：5000点", "解锁点数：6000点", "解锁点数：7000点"};
		String[] multiRoundLabels = {"可以使用", "可以使用", "可以使用", "可以使用", "可以使用"};
		graphics.drawImage(backgroundImage2, 0, 0, 20);
		drawSprite(backgroundSprites[0], 64, 127);
		backgroundSprites[2].paintAt(graphics, 64, 8, 45);
		drawSprite(buttons[0], backgroundX + 100, backgroundY + 100);
		drawSprite(buttons[1], backgroundX + 64, backgroundY + 80);
		arrowSprite.paintAt(graphics, 100, 93, 1);
		arrowSprite.paintAt(graphics, 100, 93, 4);
		if ((phase | 7) == 15)
		{
			arrowSprite.paintAt(graphics, 100, 93, 2);
		}
		if ((phase | 11) == 15)
		{
			arrowSprite.paintAt(graphics, 100, 93, 3);
		}
		if ((phase | 13) == 15)
		{
			arrowSprite.paintAt(graphics, 100, 93, 5);
		}
		if ((phase | 14) == 15)
		{
			arrowSprite.paintAt(graphics, 100, 93, 6);
		}
		if ((keysPressed & ~previousKeys & 0x804) != 0)
		{
			bestRound--;
			bestRound = bestRound < 0 ? 4 : bestRound;
			buttons[1].setFrame(3 + bestRound);
		}
		if ((keysPressed & ~previousKeys & 0x2008) != 0)
		{
			bestRound++;
			bestRound = bestRound > 4 ? 0 : bestRound;
			buttons[1].setFrame(3 + bestRound);
		}
		graphics.setClip(0, 0, 128, 160);
		graphics.setFont(largeFont);
		graphics.setColor(16777215);
		graphics.drawString(textLabels[bestRound], 64, 40, 17);
		if (bestRound == 3 && (phase | 13) != 15)
		{
			graphics.drawString(singleRoundLabels[bestRound], 64, 56, 17);
		} else if (bestRound == 4 && (phase | 14) != 15)
		{
			graphics.drawString(singleRoundLabels[bestRound], 64, 56, 17);
		} else if (bestRound == 0 && (phase | 7) != 15)
		{
			graphics.drawString(singleRoundLabels[bestRound], 64, 56, 17);
		} else if (bestRound == 1 && (phase | 11) != 15)
		{
			graphics.drawString(singleRoundLabels[bestRound], 64, 56, 17);
		} else
		{
			graphics.drawString(multiRoundLabels[bestRound], 64, 56, 17);
		}
		if ((keysPressed & ~previousKeys & 0x200000) != 0)
		{
			if (bestRound == 3 && (phase | 13) != 15)
			{
				gameState = 73;
			} else if (bestRound == 4 && (phase | 14) != 15)
			{
				gameState = 73;
			} else if (bestRound == 0 && (phase | 7) != 15)
			{
				gameState = 73;
			} else if (bestRound == 1 && (phase | 11) != 15)
			{
				gameState = 73;
			} else
			{
				gameState = 74;
			}
		}

		if ((keysPressed & ~previousKeys & 0x400000) != 0)
		{
			cacheStore.release();
			gameState = 69;
			slideOffset = 200;
			buttons[0].setFrame(0);
			buttons[1].setFrame(1);
		}
		graphics.setClip(0, 144, 128, 16);
		graphics.setFont(smallFont);
		drawOutlinedText("选择", 16777215, 255, 0, 155, 36);
		drawOutlinedText("后退", 16777215, 255, 128, 155, 40);
	}

	private final void showExtrasMenu()
	{
		graphics.drawImage(backgroundImage2, 0, 0, 20);
		drawSprite(backgroundSprites[0], 64, 127);
		backgroundSprites[2].paintAt(graphics, 64, 8, 45);
		// menu entries slide in from alternating sides while slideOffset counts down
		for (int i = 0; i < 5; i++)
		{
			// Odd rows slide in from the right and even rows from the left, each row farther than
			// the last. With slideOffset 200, row 0 starts at x = 64 - 100 = -36.
			buttons[2].paintAt(graphics, 64 + (i % 2 == 1 ? 1 : -1) * slideOffset * (i + 1) / 2, 40 + (i) * 160 / 10, 25 + i);
		}
		if ((keysPressed & ~previousKeys & 0x8002) != 0)
		{
			extrasRow++;
		}
		if ((keysPressed & ~previousKeys & 0x201) != 0)
		{
			extrasRow--;
		}
		extrasRow = extrasRow > 4 ? 0 : extrasRow;
		extrasRow = extrasRow < 0 ? 4 : extrasRow;

		if (slideOffset <= 0)
		{
			drawSprite(buttons[0], 64 + backgroundX, 40 + (extrasRow) * 160 / 10 + 5);

		}
		if ((keysPressed & ~previousKeys & 0x400000) != 0)
		{
			effectPool.release();
			gameState = 5;
		}
		if ((keysPressed & ~previousKeys & 0x201010) != 0)
		{
			switch (extrasRow)
			{
				default:
					break;

				case 0:
					gameState = 70;
					cacheStore.load("/interfaceII4");
					cacheStore.init(0, 0);
					arrowSprite = new AnimatedSprite(-1, -1, 2, -1, cacheStore, false);
					buttons[0].setFrame(2);
					buttons[1].setFrame(3);
					break;

				case 1:
					gameState = 8;
					break;

				case 2:
					gameState = 71;
					break;

				case 3:
					gameState = 70;
					cacheStore.load("/interfaceII4");
					cacheStore.init(0, 0);
					arrowSprite = new AnimatedSprite(-1, -1, 2, -1, cacheStore, false);
					gameState = 72;
					slideOffset = 100;
					break;

				case 4:
					gameState = 15;
					fromBonusMenu = true;
					infoPageKind = 2;
					break;
			}
		}
		graphics.setClip(0, 144, 128, 16);
		graphics.setFont(smallFont);
		drawOutlinedText("选择", 16777215, 255, 0, 155, 36);
		drawOutlinedText("后退", 16777215, 255, 128, 155, 40);
		slideOffset = slideOffset > 0 ? slideOffset - 20 : slideOffset;
	}

	private final void showClearScreen()
	{
		nextTick += 1L;
		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, 160);
		graphics.setClip(0, 32, 128, 96);
		graphics.setColor(16777215);
		graphics.drawString("恭喜你通关!", 64, 80, 17);
		graphics.setClip(0, 0, 128, 160);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, barHeight);
		graphics.fillRect(0, 160 - barHeight, 128, barHeight);
		if (creditsOffset != 140)
		{
			if (barHeight == 43)
			{
				if (creditsScroll < 80)
				{
					if (nextTick % 2L != 0L)
					{
						creditsScroll++;
					}
				}
				graphics.setClip(0, 134, 128, 22);
				graphics.setColor(16777215);
				for (int i = 0; i < 8; i++)
				{
					graphics.setFont(smallFont);
					graphics.drawString(lineTexts[i], 64, 134 + i * 18 - creditsOffset + 30, 17);
				}

				if (nextTick % 2L != 0L)
				{
					if (creditsOffset < 140)
					{
						creditsOffset++;
					}
				}
			} else
			{
				barHeight--;
			}
		} 
		else 
		{	
			barHeight++;
			graphics.fillRect(0, 120, 128, 40);
			if (barHeight == 160)
			{
				gameState = 4;
				nextState = -1;
			}
		}
		if ((keysPressed & ~previousKeys & 0x1010) != 0)
		{
			backgroundImage2 = Image.createImage(128, 160);
			renderTileset(1, 0);
			gameState = 4;
			nextState = -1;
		}
	}

	/**
	 * 是/否确认对话框
	 */
	private final void updateDialog()
	{
		if ((keysPressed & ~previousKeys & 0x8002) != 0)
		{
			choiceRow = (choiceRow + 1) % 2;
		} else if ((keysPressed & ~previousKeys & 0x201) != 0)
		{
			choiceRow--;
			if (choiceRow < 0)
			{
				choiceRow = 1;
			}
		} else if ((keysPressed & ~previousKeys & 0x601010) != 0)
		{
			if (choiceRow == 0 && (keysPressed & ~previousKeys & 0x400000) == 0)
			{
				if (gameState == 50)
				{
					gameState = 17;
				} else
				{
					nextState = -1;
					gameState = 47;
				}
				focusedObject = null;

			} else if (choiceRow == 1 || (keysPressed & ~previousKeys & 0x400000) != 0)
			{
				if (returnState == 2 || returnState == 3)
				{
					dialogFrames = 0;
					level2 = 0;
					clearKeyState();
				}
				// Cancelling returns to the state saved in returnState and resets returnState to
				// outerReturnState.
				gameState = returnState;
				returnState = outerReturnState;
				if (gameState == 6)
				{
					playMusic(2, 1, 100);
				}
				return;
			}
		}
		if (canAdvance)
		{
			level2 = 0;
			if (returnState == 6)
			{
				drawSelectionMenu();
			} else if (returnState == 2)
			{
				drawPauseMenu();
				activeMask = 511;
			} else if (returnState == 3)
			{
				activeMask = 511;
			}
			canAdvance = false;
		}
		// dialogFrames counts the frames the dialog has been open: frame 1 clears the soft-key strip,
		// frame 2 on draws the box, and frame 3 on draws the text.
		if (dialogFrames == 1)
		{
			graphics.setColor(0);
			if (gameState == 50 || gameState == -1)
			{
				graphics.fillRect(0, 144, 128, 16);
			} else
			{
				graphics.fillRect(0, 135, 128, 35);
			}
		}
		if (dialogFrames >= 2)
		{
			graphics.setColor(0);
			if (gameState == 50 || gameState == -1)
			{
				graphics.fillRect(0, 53, 128, 69);
			} else
			{
				graphics.fillRect(0, 53, 128, 69);
			}
		}
		if (dialogFrames >= 3)
		{
			graphics.setColor(16777215);
			graphics.setFont(smallFont);
			if (gameState == 50 && !confirmLocked)
			{
				graphics.drawString("是否确认结束游戏", 0, 53, 20);
				graphics.drawString("是", 86, 70, 20);
				graphics.drawString("否", 86, 86, 20);
				graphics.setColor(16777215);
				backIcon.offsetX = 0;
				backIcon.offsetY = 0;
				backIcon.paintAt(graphics, 73, 61 + (choiceRow + 1) * 15, 0);
			} else if (gameState == 64)
			{
				graphics.drawString("是否返回主菜单", 12, 53, 20);
				graphics.drawString("是", 86, 70, 20);
				graphics.drawString("否", 86, 86, 20);
				graphics.setColor(16777215);
				backIcon.offsetX = 0;
				backIcon.offsetY = 0;
				backIcon.paintAt(graphics, 73, 61 + (choiceRow + 1) * 15, 0);
			}
			extraBuffer = null;
		}
		dialogFrames++;
	}

	/**
	 * 帮助说明
	 */
	private final void showInfoPage()
	{
		if (helpFromPause)
		{
			graphics.setClip(0, 0, 128, 160);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, 160);
		} else
		{
			drawBackground();
		}
		graphics.setClip(0, 0, 128, 160);
		graphics.setColor(16777215);
		graphics.setFont(smallFont);
		if (infoPage != 9 && infoPageKind == 2)
		{
			graphics.drawString("下页", 1, 155, 36);
			graphics.drawString("返回", 128, 155, 40);
		} else
		{
			graphics.drawString("下页", 1, 155, 36);
			graphics.drawString("返回", 128, 155, 40);
		}
		graphics.setFont(smallFont);
		// In mode 2, infoPage pages through the 10 helpText pages of 5 lines each. Otherwise
		// pages 0, 1 and 2 show infoLines 0-5, 6-11 and 12-13.
		if (infoPageKind == 2)
		{
			if (infoPage < 10)
			{
				for (int line = 0; line < 5; line++)
				{
					if (helpFromPause)
					{
						drawOutlinedText(helpText[infoPage][line], 16777215, 255, 15, 16 + line * 17, 20);
					} else
					{
						drawOutlinedText(helpText[infoPage][line], 16777215, 255, 15, 30 + line * 17, 20);
					}
				}
			}
		} else if (infoPage == 0)
		{
			for (int line = 0; line < 6; line++)
			{
				drawOutlinedText(infoLines[line], 16777215, 255, 64, 30 + line * 15, 17);
			}
		} else if (infoPage == 1)
		{

			for (int line = 6; line < 12; line++)
			{
				try
				{
					drawOutlinedText(infoLines[line], 16777215, 255, 64, 30 + (line - 6) * 15, 17);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}

		} else
		{
			for (int line = 12; line < 14; line++)
			{
				try
				{
					drawOutlinedText(infoLines[line], 16777215, 255, 64, 30 + (line - 12) * 15, 17);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		if ((keysPressed & ~previousKeys & 0x202008) != 0)
		{
			if (!ended)
			{
				cursorPos = 1;
				bulletCount += infoPage;
				infoPage++;

				if (infoPage == 3 && infoPageKind != 2)
				{
					infoPage = 0;
				}
				if (infoPage == 10)
				{
					infoPage = 0;
				}
			}
		} else
		{
			if ((keysPressed & ~previousKeys & 0x400000) != 0)
			{
				if (helpFromPause)
				{
					gameState = 2;
					helpFromPause = false;
				} else if (fromBonusMenu)
				{
					gameState = 69;
					fromBonusMenu = false;
					slideOffset = 200;
				} else
				{
					gameState = 5;
				}
				return;
			}
			if ((keysPressed & ~previousKeys & 0x804) != 0)
			{
				if (bulletCount == 0)
				{
					return;
				}
				if (infoPage > 0)
				{
					infoPage--;
					cursorPos = 1;
				}
			}
		}
	}

	/**
	 * 设置界面
	 */
	private final void showOptionsMenu()
	{

		graphics.setClip(0, 0, 128, 160);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, 160);
		graphics.setColor(16777215);
		graphics.setFont(smallFont);
		graphics.drawString("选项", 64, 135, 17);
		graphics.setClip(0, 16, 128, 16 + 112);

		drawBackground();
		backIcon.offsetX = 0;
		backIcon.offsetY = 0;
		backIcon.paintAt(graphics, 10, 40 + cursorPos * 16, 0);
		if (cursorPos == 3)
		{
			backIcon.paintFrameAt(graphics, 71, 40 + cursorPos * 16, 0, true);
		} else
		{
			backIcon.paintFrameAt(graphics, 86, 40 + cursorPos * 16, 0, true);
		}
		backIcon.paintAt(graphics, 113, 40 + cursorPos * 16, 0);
		graphics.setClip(0, 0, 128, 160);
		graphics.setColor(16777215);
		graphics.setFont(smallFont);
		for (int l = 0; l < 5; l++)
		{
			drawOutlinedText(optionLabels[l], 16777215, 4325631, 24, 32 + l * 16, 20);
		}
		drawOutlinedText(timeLabels[timeOption], 16777215, 255, 104, 32, 24);
		drawOutlinedText(roundLabels[roundsOption], 16777215, 255, 104, 48, 24);
		drawOutlinedText(onOffLabels[autoGuard ? 0 : 1], 16777215, 255, 104, 64, 24);
		drawOutlinedText(gaugeLabels[fullGauge ? 0 : 1], 16777215, 255, 104, 80, 24);
		drawOutlinedText(onOffLabels[tutorialOn ? 0 : 1], 16777215, 255, 104, 96, 24);
		graphics.setFont(smallFont);
		graphics.drawString("保存", 1, 155, 36);

		if ((keysPressed & ~previousKeys & 0x8002) != 0)
		{
			cursorPos = (cursorPos + 1) % 5;
		} else if ((keysPressed & ~previousKeys & 0x201) != 0)
		{
			cursorPos = ((cursorPos + 5) - 1) % 5;
		} else if ((keysPressed & ~previousKeys & 0x400000) != 0)
		{
			// the back key is ignored on this screen
		} else if ((keysPressed & ~previousKeys & 0x200000) != 0)
		{
			inputReady = introDone;
			musicOn = initialized2;
			saveSettings();
			loadSettings();
			gameState = 5;
		} else if ((keysPressed & ~previousKeys & 0x381c) != 0)
		{
			switch (cursorPos)
			{
				default:
					break;

				case 0:
					// Mask 0x3018 is the increasing direction within 0x381c, and the other bits
					// decrease. timeOption wraps within 0..4 and roundsOption within 0..2.
					if ((keysPressed & ~previousKeys & 0x3018) != 0)
					{
						timeOption = timeOption == 4 ? 0 : timeOption + 1;
					} else
					{
						timeOption = timeOption == 0 ? 4 : timeOption - 1;
					}
					break;

				case 1:
					if ((keysPressed & ~previousKeys & 0x3018) != 0)
					{
						roundsOption = roundsOption == 2 ? 0 : roundsOption + 1;
					} else
					{
						roundsOption = roundsOption == 0 ? 2 : roundsOption - 1;
					}
					break;

				case 2:
					autoGuard = !autoGuard;
					break;

				case 3:
					fullGauge = !fullGauge;
					break;

				case 4:
					tutorialOn = !tutorialOn;
					break;
			}
		}
	}

  /**
   * Pause menu with five entries (0..4). Leaving it hands control back to the state saved in
   * returnState.
   */
  private final void handlePauseMenu() {
    drawHud();
    // A key counts only when its bit is set in keysPressed and clear in previousKeys. Every input test
    // in this file uses that same mask form.
    if ((keysPressed & ~previousKeys & 0x8002) != 0) {
      menuSelection = (menuSelection + 1) % 5;
      level2 = 0;
    } else if ((keysPressed & ~previousKeys & 0x400000) != 0) {
      gameState = returnState;
      level2 = -1;
      focusedObject = pausedFocus;
    } else if ((keysPressed & ~previousKeys & 0x201) != 0) {
      menuSelection--;
      if (menuSelection < 0) {
        menuSelection = 4;
      }
      level2 = 0;
    } else if ((keysPressed & ~previousKeys & 0x201010) != 0
        || menuSelection >= 1 && menuSelection <= 3 && (keysPressed & ~previousKeys & 0x280c) != 0) {
      switch (menuSelection) {
        case 0:
          // resume the interrupted state
          gameState = returnState;
          level2 = -1;
          focusedObject = pausedFocus;
          break;
        case 1:
          level2 = 0;
          autoGuard = !autoGuard;
          break;
        case 2:
          // Entries 2 and 4 push a level: outerReturnState keeps the old returnState and returnState
          // keeps this pause state, so leaving 64 or 50 can come back here.
          outerReturnState = returnState;
          returnState = gameState;
          canAdvance = true;
          gameState = 64;
          choiceRow = 1;
          dialogFrames = 1;
          break;
        case 3:
          gameState = 16;
          helpFromPause = true;
          infoPageKind = 2;
          break;
        case 4:
          outerReturnState = returnState;
          returnState = gameState;
          gameState = 50;
          choiceRow = 1;
          dialogFrames = 1;
          break;
        default:
          break;
      }
    }
    if (gameState == returnState) {
      drawPausedBackground();
      activeMask = 511;
      drawHud();
      return;
    }
    if (level2 == 3) {
      menuSelection = 0;
    }
    drawPauseMenu();
    pendingPause = false;
    // level2 counts down and stops at -1. Resetting it to 0 allows one more step.
    if (level2 < 0) {
      return;
    }
    level2--;
  }

  private final void drawVersusScreen() {
    if (cursorPos != 0) {
      actors[0].updateFrame();
      actors[1].updateFrame();
    }
    clearArena();
    if (cursorPos != 0) {
      drawFighters();
    }
    drawHud();
    if (gameState == 48 && !allReady) {
      graphics.setClip(0, 0, 128, 160);
    }
    if (backgroundY != 20) {
      backgroundY += 2;
    }
    if (backgroundY > 0 && cursorPos == 0) {
      cursorPos = 1;
      stateTimer = 60;
    } else if (backgroundY == 20 && !cameraFollows) {
      cameraFollows = true;
    }
    if (cursorPos == 0) {
      return;
    }
    // Name cards for side 0 and then side 1. nameCardStep counts the confirm presses up to 2, and
    // the second press moves on to state 29.
    if (gameState == 48 && stateTimer == -1) {
      if (nameCardStep == 0) {
        graphics.setFont(smallFont);
        drawOutlinedText(characterNames[characterIds[0]], 16777215, 255, 4, 45, Graphics.TOP | Graphics.LEFT);
        drawOutlinedText(tauntLines[characterIds[0]], 16777215, 255, 4, 62, Graphics.TOP | Graphics.LEFT);
      }
      if (nameCardStep == 1) {
        graphics.setFont(smallFont);
        drawOutlinedText(characterNames[characterIds[1]], 16777215, 255, 128, 45, Graphics.TOP | Graphics.RIGHT);
        drawOutlinedText(tauntLines[characterIds[1]], 16777215, 255, 128, 60, Graphics.TOP | Graphics.RIGHT);
      }
      if (((keysPressed & ~previousKeys & 0x400000) != 0 || (keysPressed & ~previousKeys & 0x10) != 0
          || (keysPressed & ~previousKeys & 0x1000) != 0) && nameCardStep < 2) {
        nameCardStep++;
      }
      if (nameCardStep == 2) {
        gameState = 29;
        stateTimer = 60;
      }
    }
    // In state 29, timer values 60..21 show banner frame 9+roundIndex and 20..1 show frame 6; 0
    // moves to state 30. Each frame is set only on the exact values 60 and 20.
    if (gameState == 29) {
      if (stateTimer > 20) {
        if (stateTimer == 60) {
          countdownBanner.setFrame(9 + roundIndex);
        }
        graphics.setClip(0, 0, 128, 160);
        if (mode != 5 && mode != 2) {
          drawSprite(countdownBanner, 64 + backgroundX, 80 + backgroundY);
          graphics.setClip(0, 35, 128, 110);
        }
      } else if (stateTimer > 0) {
        if (stateTimer == 20) {
          countdownBanner.setFrame(6);
        }
        graphics.setClip(0, 0, 128, 160);
        drawSprite(countdownBanner, 64 + backgroundX, 80 + backgroundY);
        graphics.setClip(0, 35, 128, 110);
      } else {
        gameState = 30;
        activeMask = 0;
        if (mode == 5) {
          stateTimer = 20;
        }
      }
    }
    pendingPresses = 0;
  }

  private final void startRound() {
    creditsScroll = 200;
    bodySprite0.hideKind1 = false;
    bodySprite1.hideKind1 = false;
    bodySprite0.hideKind2 = false;
    bodySprite1.hideKind2 = false;
    pendingPause = false;
    koInHold = false;
    flashTimer = -1;
    flashColor = -1;
    cameraFollows = false;
    backgroundX = 16;
    backgroundY = 17;
    // viewX and viewY keep the starting background offsets 16 and 17.
    viewX = backgroundX;
    viewY = backgroundY;
    activeMask = 511;
    hintTimer = -1;
    resetRound();
    cursorPos = 0;
    bonusScore[0] = 0;
    bonusScore[1] = 0;
    index = 0;
    while (index < 6) {
      itemCounts[index] = 0;
      index++;
    }
    focusedObject = null;
    actors[0].reset(true);
    actors[0].posX = backgroundX + 32;
    actors[0].posY = 85;
    actors[0].facingRight = true;
    actors[0].opponent = actors[1];
    actors[0].heldSlot = -1;
    actors[0].renderer.forceUpdate = true;
    if (mode == 2 && (level != 0 || roundIndex != 0)) {
      // carry the remaining health over, plus a bonus for the early levels
      actors[0].health = baseHealth;
      index = (11 - level) * 5 * 100 / 100;
      if (index > 0) {
        actors[0].health += index;
      }
      if (actors[0].health > 100) {
        actors[0].health = 100;
      }
    } else {
      actors[0].health = 100;
    }
    actors[1].reset(true);
    actors[1].posX = backgroundX + 128 - 32;
    actors[1].posY = 85;
    actors[1].facingRight = false;
    actors[1].opponent = actors[0];
    actors[1].heldSlot = -1;
    actors[1].renderer.forceUpdate = true;
    actors[1].health = 100;
    actors[0].setState(0);
    if (!allReady) {
      actors[1].setState(0);
    }
    actors[0].updateFrame();
    if (!allReady) {
      actors[1].updateFrame();
    }
    // This reads timeLimits with timeOption before the branch below forces it to 4. savedTimeOption
    // keeps the old timeOption, or 2 in mode 3.
    roundClockStart = roundClock = timeLimits[timeOption];
    drawnFighters[1] = actors[1];
    drawnFighters[0] = actors[0];
    // Mode 0 or 3 at level 1 with defenseLessons set always takes the scripted branch below.
    if ((mode == 0 || mode == 3) && level == 1 && defenseLessons) {
      tutorialActive = true;
    }
    if (tutorialActive && (mode == 0 || mode == 6 || mode == 3)) {
      gameState = 46;
      savedTimeOption = timeOption;
      if (mode == 3) {
        savedTimeOption = 2;
      }
      timeOption = 4;
      actors[1].hitCount = 0;
      actors[0].hitCount = 0;
      tutorialStep = 0;
      stateTimer = 50;
      loadStage();
      cpuAssist = false;
      actors[0].posX = backgroundX + 32;
      actors[1].posX = backgroundX + 128 - 32;
      if (roundIndex == 0) {
        if (level == 0) {
          tutorialEndStep = 5;
          attackLessons = true;
          defenseLessons = false;
        } else if (level == 1) {
          tutorialEndStep = 4;
          tutorialActive = true;
          attackLessons = false;
          defenseLessons = true;
        }
        actors[1].isCpu = false;
        actors[0].setInputLayout(0);
        actors[1].setInputLayout(3);
      }
      drawPass = 3;
    } else if (mode == 0) {
      stateTimer = -1;
      gameState = 48;
      backgroundY = -68;
      playMusic(0, 1, 100);
    } else {
      stateTimer = -1;
      gameState = 29;
      backgroundY = -68;
      playMusic(0, 1, 100);
    }
    if (mode == 3 && !tutorialActive && !allReady && roundIndex == 0) {
      gameState = 29;
    }
  }

  private final void pickOpponent() {
    if (mode == 3) {
      index = missionOpponents[level];
    } else if (mode == 0) {
      index = storyOpponents[characterIds[0]][level];
    } else {
      index = level % 7;
      index = dataBuf[index];
    }
    if (index >= 11 && index <= 14) {
      if (mode == 2 && level >= 7) {
        characterStats[1] = 1 - characterStats[0];
        characterIds[1] = buffer[index - 11];
      } else if (mode == 0 && (index == 12 || index == 11)) {
        characterIds[1] = index;
        if (characterIds[1] == characterIds[0]) {
          characterStats[1] = 1 - characterStats[0];
        } else {
          characterStats[1] = 0;
        }
      } else {
        // random opponent that differs from the player and the ones already drawn
        int candidate;
        // On a clash the method returns without changing characterIds[1] or gameState, so nothing is
        // picked on this call. Slot 12 checks slot 0, 13 checks 0..1, and 14 checks 0..2.
        if ((candidate = randomRange(0, 6)) == characterIds[0]) {
          return;
        }
        if (index >= 12 && candidate == buffer[0]) {
          return;
        }
        if (index >= 13 && candidate == buffer[1]) {
          return;
        }
        if (index >= 14 && candidate == buffer[2]) {
          return;
        }
        characterStats[1] = 1 - characterStats[0];
        characterIds[1] = candidate;
        buffer[index - 11] = characterIds[1];
      }
    } else if (index == 15) {
      if (characterIds[0] == 7 || characterIds[0] == 8) {
        index = 0;
        while (index < 7) {
          cursor = 0;
          while (cursor < 4 && buffer[cursor] != index) {
            cursor++;
          }
          if (cursor == 4) {
            bounceCount = index;
            break;
          }
          index++;
        }
        characterStats[1] = 1 - characterStats[0];
        characterIds[1] = bounceCount;
      } else {
        characterStats[1] = 1 - characterStats[0];
        characterIds[1] = characterIds[0];
      }
    } else {
      characterIds[1] = index;
      if (characterIds[1] == characterIds[0]) {
        characterStats[1] = 1 - characterStats[0];
      } else {
        characterStats[1] = 0;
      }
    }
    if (level != 0) {
      if (characterIds[1] != 9 && characterIds[1] != 10) {
        allReady = false;
      } else {
        allReady = true;
      }
      if (mode == 3) {
        gameState = 43;
        return;
      }
      if (allReady) {
        gameState = 20;
      } else {
        gameState = 18;
      }
      if (mode == 0 || mode == 2) {
        saveRecord(true, mode == 0 ? 2 : 3);
        return;
      }
    } else {
      if (mode == 0 || mode == 2) {
        saveRecord(true, mode == 0 ? 2 : 3);
      }
      cursorMoved = true;
      cursorPos = 0;
      gameState = 10;
      cursorPos = characterIds[1];
    }
  }

  private final void handleCharacterSelect() {
    gameState2.facingRight = true;
    drawCharacterSelect();
    if ((keysPressed & ~previousKeys & 0x400000) != 0) {
      dialogOpen = false;
      gameState = 5;
      loadSettings();
      if ((difficulty3 & 4) != 0) {
        difficulty3 &= ~4;
      }
      if ((difficulty3 & 8) != 0) {
        difficulty3 &= ~8;
      }
      saveSettings();
      return;
    }
    cursor = 0;
    if (gameState == 10 && mode != 1 && mode != 5) {
      if (gameState == 10 && (mode == 0 || mode == 3 || mode == 1 || mode == 2) && (animTick & 3) == 0) {
        if (characterIds[1] == cursorPos) {
          animFrame = characterIds[1];
          cursor = 2 + characterStats[1];
          if (mode == 3) {
            // A mission's opponent is one of the three fighters (0-2), as in the select cycle.
            cursorPos = randomRange(0, 3);
            animFrame = cursorPos;
          }
        } else {
          cursorPos = characterIds[1];
        }
      }
    } else {
      if (cursorMoved || (keysPressed & ~previousKeys & 0x804) != 0) {
        if (mode == 3 && cursorPos == 11) {
          cursorPos -= 2;
        } else {
          cursorPos--;
          if (cursorPos <= -1) {
            cursorPos = 2;
          }
          cursor = 1;
          if (gameState == 9) {
            buttonNode.setFrame(2 + cursorPos);
          } else {
            backIcon.setFrame(5 + cursorPos);
          }
        }
        if (mode == 1) {
          index = 0;
          while (index < 3) {
            if (gameState != 9 && gameState != 10) {
              // skip characters that are still locked
              if ((unlockMask & 1 << cursorPos) == 0
                  && (cursorPos != 6 || (difficulty3 & 2) == 0)
                  && (cursorPos != 5 || (difficulty3 & 1) == 0)) {
                break;
              }
              cursorPos = cursorPos / 4 * 4 + (cursorPos - 1 + 4) % 4;
            }
            index++;
          }
        }
      }
      if (cursorMoved || (keysPressed & ~previousKeys & 0x2008) != 0) {
        cursorPos++;
        if (cursorPos >= 3) {
          cursorPos = 0;
        }
        cursor = 1;
        if (gameState == 9) {
          buttonNode.setFrame(2 + cursorPos);
        } else {
          backIcon.setFrame(5 + cursorPos);
        }
        if (mode == 1) {
          index = 0;
          while (index < 3) {
            if (gameState != 9 && gameState != 10) {
              if ((unlockMask & 1 << cursorPos) == 0
                  && (cursorPos != 6 || (difficulty3 & 2) == 0)
                  && (cursorPos != 5 || (difficulty3 & 1) == 0)) {
                break;
              }
              cursorPos = cursorPos / 4 * 4 + (cursorPos + 1) % 4;
            }
            index++;
          }
        }
      }
      cursorMoved = false;
      if ((keysPressed & ~previousKeys & 0x201010) != 0) {
        cursor = 2;
      } else if ((keysPressed & ~previousKeys & 0x20020) != 0) {
        cursor = 3;
      }
      if (cursor > 1 && (difficulty3 & 4) != 0 || cursor > 1 && (difficulty3 & 8) != 0) {
        int savedCursor = cursor;
        loadSettings();
        if ((difficulty3 & 4) != 0) {
          difficulty3 &= ~4;
        }
        if ((difficulty3 & 8) != 0) {
          difficulty3 &= ~8;
        }
        saveSettings();
        cursor = savedCursor;
      }
      if (cursorPos == 9 && cursor == 1) {
        animFrame = 0;
      }
    }
    if (cursor > 1) {
      if (gameState == 9) {
        if (animFrame == 9) {
          animFrame += 3;
        }
        characterIds[0] = animFrame;
        characterStats[0] = cursor == 2 ? 0 : 1;
      } else if (gameState == 10) {
        if (animFrame == 9) {
          animFrame += 3;
        }
        characterIds[1] = animFrame;
        characterStats[1] = 1 - characterStats[0];
        if (mode == 5) {
          characterStats[1] = 2;
        }
        allowRedraw = false;
        drawCharacterSelect();
      }
      if (gameState == 9) {
        if (mode != 0 && mode != 2) {
          cursorMoved = true;
          cursorPos = 0;
          gameState = 10;
        } else {
          gameState = 11;
        }
        cursorPos = 0;
        return;
      }
      // free the selection screen resources before loading the fight
      index = 8;
      while (index <= 46) {
        images[index] = null;
        index++;
      }
      images[9] = null;
      actors[0].script = null;
      actors[0].scriptTable = null;
      images[10] = null;
      actors[1].script = null;
      actors[1].scriptTable = null;
      cacheStore.release();
      stopMusic();
      System.gc();
      if (mode != 3) {
        gameState = 18;
      } else {
        gameState = 43;
      }
      if (!isClipped) {
        bonusTotals[0] = 0;
      }
      bonusTotals[1] = 0;
    }
  }

  private final void drawExitScreen() {
    graphics.setColor(0);
    graphics.fillRect(0, 0, 128, 160);
    graphics.setClip(0, 0, 128, 160);
    graphics.setColor(16777215);
    if (cacheImage == null) {
      try {
        releaseAssets();
        cacheImage = Image.createImage("/exit.png");
      } catch (IOException e) {
        e.printStackTrace();
      }
    } else {
      graphics.drawImage(cacheImage, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
    }
    if (confirmLocked) {
      graphics.drawString("\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", 64, 40, 17);
      graphics.drawString("\u5c3d\u5728\u6e38\u620f\u9891\u9053", 64, 64, 17);
      graphics.drawString("wap.portal.example", 64, 88, 17);
      graphics.drawString("\u662f", 1, 160, Graphics.BOTTOM | Graphics.LEFT);
      graphics.drawString("\u5426", 128, 160, Graphics.BOTTOM | Graphics.RIGHT);
    }
    if ((keysPressed & ~previousKeys & 0x200000) != 0) {
      try {
        ((MIDlet) cMIDlet.instance).platformRequest("http://portal.example");
      } catch (ConnectionNotFoundException ex) {
        ex.printStackTrace();
      }
      cMIDlet.instance.destroyApp(false);
      return;
    }
    if ((keysPressed & ~previousKeys & 0x400000) != 0) {
      cMIDlet.instance.destroyApp(false);
    }
  }

  private final void confirmVisitSite() {
    drawBackground();
    graphics.setClip(0, 0, 128, 160);
    graphics.setColor(0);
    graphics.fillRect(0, 0, 128, 160);
    graphics.setColor(0xffffff);
    graphics.drawString("\u60a8\u786e\u5b9a\u8981\u8bbf\u95ee", 64, 40, 17);
    graphics.drawString("\u6e38\u620f\u9891\u9053", 64, 64, 17);
    graphics.drawString("\u5e76\u9000\u51fa\u6e38\u620f\u5417\uff1f", 64, 88, 17);
    graphics.drawString("\u786e\u5b9a", 1, 160, Graphics.BOTTOM | Graphics.LEFT);
    graphics.drawString("\u8fd4\u56de", 128, 160, Graphics.BOTTOM | Graphics.RIGHT);
    if ((keysPressed & ~previousKeys & 0x200000) != 0) {
      try {
        ((MIDlet) cMIDlet.instance).platformRequest("http://portal.example");
      } catch (ConnectionNotFoundException ex) {
        ex.printStackTrace();
      }
      cMIDlet.instance.destroyApp(false);
      return;
    }
    if ((keysPressed & ~previousKeys & 0x400000) != 0) {
      loadSettings();
      gameState = 5;
    }
  }

  private final void handleDifficultyMenu() {
    frameCounter2++;
    drawBackground();
    graphics.setClip(0, 0, 128, 160);
    for (int option = 0; option < 3; option++) {
      if (option == menuSelection) {
        drawSprite(backgroundSprites[1], 64, 80 + option * 160 / 8 - 20);
      }
      graphics.setColor(0xff00ff);
      graphics.setClip(0, 0, 128, 160);
      graphics.setFont(smallFont);
      graphics.drawString("\u5bb9\u6613", 64, 61, Graphics.TOP | Graphics.HCENTER);
      graphics.drawString("\u666e\u901a", 64, 81, Graphics.TOP | Graphics.HCENTER);
      graphics.drawString("\u56f0\u96be", 64, 101, Graphics.TOP | Graphics.HCENTER);
    }
    graphics.setFont(smallFont);
    graphics.drawString("\u9009\u62e9", 1, 155, Graphics.BOTTOM | Graphics.LEFT);
    graphics.drawString("\u540e\u9000", 128, 155, Graphics.BOTTOM | Graphics.RIGHT);
    if ((keysPressed & ~previousKeys & 0x400000) != 0) {
      gameState = 5;
      return;
    }
    if ((keysPressed & ~previousKeys & 0x8002) != 0) {
      menuSelection = menuSelection == 2 ? 0 : menuSelection + 1;
      return;
    }
    if ((keysPressed & ~previousKeys & 0x201) != 0) {
      menuSelection = menuSelection == 0 ? 2 : menuSelection - 1;
      return;
    }
    // Both confirm paths set chosenDifficulty to the row and clear the per-run counters. With
    // hasSecondary in mode 0, the tileset and credits scroll are also reset.
    if ((keysPressed & ~previousKeys & 0x201010) != 0 && !hasSecondary) {
      gameState = 8;
      chosenDifficulty = menuSelection;
      if (mode == 0) {
        saveSettings();
      }
      roundIndex = 0;
      activeSlot = 0;
      roundWins[0] = 0;
      roundWins[1] = 0;
      return;
    }
    if ((keysPressed & ~previousKeys & 0x201010) != 0 && hasSecondary) {
      if (mode == 0) {
        gameState = 8;
        renderTileset(1, 0);
        barHeight = 80;
        creditsScroll = 0;
        creditsOffset = 0;
      } else {
        gameState = 8;
      }
      chosenDifficulty = menuSelection;
      if (mode == 0) {
        saveSettings();
      }
      roundIndex = 0;
      activeSlot = 0;
      roundWins[0] = 0;
      roundWins[1] = 0;
    }
  }

    /**
     * Main menu for one frame. mainMenuRow runs 0..7 and wraps both ways. Confirming adds it to
     * cursorPos, and that sum picks the action.
     */
    private final void handleMainMenu() {
        drawSelectionMenu();
        graphics.setClip(0, 130, 128, 30);
        graphics.setColor(0xffffff);
        graphics.setFont(smallFont);
        graphics.drawString("\u9009\u62e9", 1, 155, 36);
        // While menuInputDelay is positive, input is discarded every frame, so keys act only once it has
        // counted down.
        if (menuInputDelay > 0)
            clearKeyState();
        menuInputDelay--;
        // Only bits set in keysPressed and clear in previousKeys count, so a press acts once rather
        // than on every frame it is held.
        // Rows 0-7, then 9 (the extras): there is no row 8.
        if ((keysPressed & ~previousKeys & 0x8002) != 0) {
            if (mainMenuRow >= 9) {
                mainMenuRow = 0;
                return;
            }
            mainMenuRow++;
            if (mainMenuRow == 8)
                mainMenuRow++;
            return;
        }
        if ((keysPressed & ~previousKeys & 0x201) != 0) {
            if (mainMenuRow > 0) {
                mainMenuRow--;
                if (mainMenuRow == 8)
                    mainMenuRow--;
                return;
            }
            mainMenuRow = 9;
            return;
        }
        if ((keysPressed & ~previousKeys & 0x201030) != 0) {
            frameCounter2 = 0;
            // cursorPos acts as an offset here; it is 0 on entry, so the row decides.
            cursorPos += mainMenuRow;
            resetState();
            savedTimeOption = timeOption;
            menuResumeRow = cursorPos;
            if (cursorPos == 0) {
                hasSecondary = true;
                stopMusic();
                mode = 0;
                value = 2;
                gameState = 7;
                // A saved run first offers new game or continue (58).
                if (loadGame(false, 2)) {
                    gameState = 58;
                }
                menuSelection = chosenDifficulty;
                if (tutorialOn) {
                    tutorialActive = true;
                    comboCount3 = 0;
                    return;
                }
            } else if (cursorPos == 9) {
                mode = 3;
                value = 2;
                cameraX = 0;
                GameCanvas.storyBytes = null;
                frameData = null;
                mapData = null;
                new String(labelBytes[1 + mode]).toUpperCase();
                gameState = 7;
                menuSelection = chosenDifficulty;
                gameState = 69;
                slideOffset = 200;
                GameCanvas.chosenDifficulty = 2;
                roundIndex = 0;
                activeSlot = 0;
                roundWins[0] = 0;
                roundWins[1] = 0;
                if (tutorialOn) {
                    tutorialActive = true;
                    comboCount3 = 0;
                    return;
                }
            } else {
                if (cursorPos == 1) {
                    unlockMask = 0;
                    mode = 1;
                    gameState = 8;
                    return;
                }
                if (cursorPos == 3) {
                    mode = 2;
                    baseHealth = 100;
                    gameState = 7;
                    if (loadGame(false, 3)) {
                        gameState = 58;
                    }
                    menuSelection = chosenDifficulty;
                    return;
                }
                if (cursorPos == 4) {
                    stopMusic();
                    gameState = 12;
                    return;
                }
                if (cursorPos == 2) {
                    stopMusic();
                    mode = 6;
                    gameState = 19;
                    comboCount3 = 0;
                    tutorialActive = true;
                    level = -1;
                    attackLessons = true;
                    defenseLessons = true;
                    GameCanvas.tutorialEndStep = 9;
                    characterIds[0] = 0;
                    characterStats[0] = 0;
                    bonusTotals[0] = 0;
                    characterIds[1] = 0;
                    characterStats[1] = 2;
                    index = 8;
                    while (index <= 46) {
                        GameCanvas.images[index] = null;
                        index++;
                    }
                    stopMusic();
                    System.gc();
                    clearKeyState();
                    return;
                }
                if (cursorPos == 6) {
                    stopMusic();
                    returnState = -1;
                    gameState = 15;
                    infoPageKind = 1;
                    infoPage = 0;
                    return;
                }
                if (cursorPos == 5) {
                    stopMusic();
                    returnState = -1;
                    gameState = 15;
                    infoPageKind = 2;
                    return;
                }
                if (cursorPos == 7) {
                    stopMusic();
                    cursorPos -= mainMenuRow;
                    outerReturnState = returnState;
                    returnState = gameState;
                    canAdvance = true;
                    gameState = 50;
                    choiceRow = 1;
                    dialogFrames = 1;
                    return;
                }
            }
        }
    }

    /**
     * One loading step per frame. cursorPos is the step number passed to loadResourceStep, which
     * returns a positive value while steps remain. Step 0 first drops images, fighter frames and
     * profiles to free memory.
     */
    private final void runLoadingScreen() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        splashLoader.load("/SplashInterface");
        splashLoader.init(0, 50);
        glyphSheet.load("/stringc");
        glyphSheet.init(0, 50);
        for (int i = 0; i < 4; i++) {
            loadedImageIndex[41][i] = 0;
            loadedImageIndex[39][i] = 0;
            loadedImageIndex[45][i] = 0;
        }
        if (cursorPos == 0) {
            index = 8;
            while (index <= 46) {
                images[index] = null;
                index++;
            }
            actors[0].script = null;
            actors[0].scriptTable = null;
            actors[1].script = null;
            actors[1].scriptTable = null;
            clearProfile(0);
            clearProfile(1);
            animSets[0].release();
            animSets[1].release();
            stopMusic();
            System.gc();
        }
        if (loadResourceStep(cursorPos) > 0) {
            if (cursorPos <= 33)
                drawLoadingBar(3 * cursorPos);
            cursorPos++;
            return;
        }
        // nextState -1, set by startMenuWipe, means no target was chosen, so state 5 follows.
        if (nextState != -1) {
            cursorPos = 0;
            gameState = nextState;
            if (gameState == 10) {
                index = 0;
                while (index < 9) {
                    if ((unlockMask & 1 << index) == 0) {
                        cursorPos = index;
                        break;
                    }
                    index++;
                }
            }
            if (gameState == 53 || gameState == 55 || gameState == 56 || gameState == 57) {
                backgroundImage2 = null;
                gameState = 67;
                bestScores2[actors[0].charIndex] = (bestScores2[actors[0].charIndex] < bestScores[actors[0].charIndex]) ? bestScores[actors[0].charIndex] : bestScores2[actors[0].charIndex];
                if (useCounts[actors[0].charIndex] < 100)
                    useCounts[actors[0].charIndex]++;
                saveSettings();
                loadPakImage("/TILESET1.pak", 0, 6, 0, 0);
                loadPakImage("/TILESET1.pak", 1, 7, 0, 0);
                return;
            }
        } else {
            gameState = 5;
        }
    }

    /**
     * Starts the wipe (68) into the main menu (5). Three images are freed, the current state is
     * kept in returnState, and nextState is reset to -1 so runLoadingScreen falls back to state 5
     * unless a target is set.
     */
    private final void startMenuWipe() {
        GameCanvas.images[9] = null;
        GameCanvas.images[10] = null;
        GameCanvas.images[54] = null;
        glyphSheet.init(0, 60);
        resourceCache.release();
        backgroundSprites[1].setFrame(1);
        System.gc();
        returnState = gameState;
        nextState = -1;
        creditsScroll = 0;
        creditsOffset = 0;
        gameState = 68;
        menuSelection = 0;
        cursorPos = 0;
    }

    /**
     * Maps characterIds[1] to a level: 0–2 give 0, 3–5 give 1, 6–8 give 3, 12 gives 2, 11 gives 4,
     * and anything else gives 0.
     */
    private final int getDifficultyLevel() {
        if (characterIds[1] == 0 || characterIds[1] == 1 || characterIds[1] == 2)
            return 0;
        if (characterIds[1] == 3 || characterIds[1] == 4 || characterIds[1] == 5)
            return 1;
        if (characterIds[1] == 6 || characterIds[1] == 7 || characterIds[1] == 8)
            return 3;
        if (characterIds[1] == 12)
            return 2;
        if (characterIds[1] == 11)
            return 4;
        return 0;
    }

    /**
     * Checks goals judged by standing state rather than by a single event. The goal number is
     * goalPage * 5 + goalRow, 0..24; column 2, row 3 is goal 13.
     */
    private final void checkStageGoal() {
        int k;
        switch (k = goalPage * 5 + goalRow) {
            case 3:
                if (roundClock <= 0) {
                    taskDone = true;
                    goalMessageTimer = 0;
                }
                break;
            case 4:
                if (actors[0].power == 100) {
                    taskDone = true;
                    goalMessageTimer = 0;
                }
                break;
            case 7:
                if (goalProgress != 999 && roundClock >= 20) {
                    taskDone = true;
                    goalMessageTimer = 0;
                }
                break;
            // checkEventCondition sets goalProgress to 999 when these goals break, so they succeed
            // only if that never happened.
            case 9:
            case 14:
            case 21:
                if (goalProgress != 999) {
                    taskDone = true;
                    goalMessageTimer = 0;
                }
                break;
            case 16:
                if (goalProgress == 321) {
                    taskDone = true;
                    goalMessageTimer = 0;
                }
                break;
            case 19:
                if (goalProgress != 999 && roundClock <= 0) {
                    taskDone = true;
                    goalMessageTimer = 0;
                }
                break;
            case 23:
                break;
            case 24:
                if (goalProgress >= 1 && goalProgress < 999 && koInHold && actors[0].health == 100) {
                    taskDone = true;
                    goalMessageTimer = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Must run before each goal attempt, because checkEventCondition accumulates into goalProgress
     * and the marker flags.
     */
    private final void resetStageCounters() {
        Fighter.commandCount = 0;
        goalMessageTimer = 50;
        goalProgress = 0;
        level1SpecialSeen = false;
        level2SpecialSeen = false;
        level3SpecialSeen = false;
    }

    private final void drawOutlinedText(String s, int i, int j, int k, int l, int i1) {
        graphics.setColor(j);
        graphics.drawString(s, k + 1, l + 1, i1);
        graphics.drawString(s, k + 1, l - 1, i1);
        graphics.drawString(s, k - 1, l + 1, i1);
        graphics.drawString(s, k - 1, l - 1, i1);
        graphics.drawString(s, k + 1, l, i1);
        graphics.drawString(s, k - 1, l, i1);
        graphics.drawString(s, k, l + 1, i1);
        graphics.drawString(s, k, l - 1, i1);
        graphics.setColor(i);
        graphics.drawString(s, k, l, i1);
    }

    /**
     * Event hook: i is the event code and el the fighter it concerns. Progress kept across calls
     * lives in goalProgress (999 marks a broken condition; 321 and 432 mark progress) and in the
     * three marker flags, all cleared by resetStageCounters.
     */
    static final void checkEventCondition(int i, Fighter el) {
        // the low three bits of the event code carry its kind
        int kind = i & 0x7;
        switch (goalPage * 5 + goalRow) {
            case 0:
                if (actors[0].power >= 25 && actors[0].histType[1] == 131072) {
                    taskDone = true;
                    goalMessageTimer = 50;
                }
                break;
            case 1:
                if (Fighter.commandCount > 0) {
                    showGoalCount = true;
                    goalCountText = "\u5b8c\u6210\u6b21\u6570: " + Fighter.commandCount;
                }
                if (Fighter.commandCount >= 3) {
                    showGoalCount = false;
                    taskDone = true;
                    goalMessageTimer = 50;
                }
                break;
            case 2:
                if (kind == 2 && actors[0].moveId - 3 == actors[0].moveIds[19]) {
                    taskDone = true;
                    goalMessageTimer = 50;
                }
                break;
            case 4:
                break;
            case 5:
                if (actors[0].counterCharge > 50 && kind == 4 && el == actors[1]) {
                    taskDone = true;
                    goalMessageTimer = 50;
                }
                break;
            case 6:
                if (!actors[1].lockAvailable || !actors[1].knockAvailable) {
                    taskDone = true;
                    goalMessageTimer = 50;
                }
                break;
            case 7:
                if (roundClock < 30)
                    goalProgress = 999;
                break;
            case 8:
                if (actors[1].waitTimer != 0 && actors[0].combo >= 5) {
                    taskDone = true;
                    goalMessageTimer = 50;
                }
                break;
            case 9:
                if (i == 666 && el == actors[0] || Fighter.commandCount >= 1 && el == actors[0])
                    goalProgress = 999;
                break;
            case 10:
                if (i == 888) {
                    taskDone = true;
                    goalMessageTimer = 20;
                }
                break;
            case 11:
                if (!actors[1].lockAvailable && !actors[1].knockAvailable) {
                    taskDone = true;
                    goalMessageTimer = 50;
                }
                break;
            case 12:
                if (i == 777 && el == actors[0]) {
                    taskDone = true;
                    goalMessageTimer = 50;
                }
                break;
            case 13:
                if (actors[1].waitTimer != 1 && actors[1].health <= 0) {
                    taskDone = true;
                    goalMessageTimer = 0;
                }
                break;
            case 14:
                if (actors[0].health >= 100 && actors[0].counterCharge <= 0)
                    break;
                goalProgress = 999;
                break;
            case 15:
                if ((actors[0].renderer.layer == 55 || actors[0].renderer.layer == 54) && actors[1].health <= 5) {
                    taskDone = true;
                    goalMessageTimer = 50;
                }
                break;
            case 16:
                if (actors[1].stunLeft > 0)
                    goalProgress = 321;
                if (roundClock < 40)
                    goalProgress = 999;
                break;
            case 17:
                if (actors[1].waitTimer != 0 && actors[0].combo >= 7) {
                    taskDone = true;
                    goalMessageTimer = 50;
                }
                break;
            case 18:
                if (Fighter.pushLockTimer > 0)
                    goalProgress = 432;
                if (goalProgress == 432 &&
                        i == 777 && el == actors[0] && actors[1].health < 5) {
                    taskDone = true;
                    goalMessageTimer = 50;
                }
                break;
            case 19:
                if (actors[0].waitTimer != 0)
                    goalProgress = 999;
                break;
            case 20:
                if (actors[0].counterCharge > 50 && kind == 4 && el == actors[1] && actors[1].health < 8) {
                    taskDone = true;
                    goalMessageTimer = 50;
                }
                break;
            case 21:
                if (actors[0].renderer.layer == 15 || actors[0].renderer.layer == 16)
                    goalProgress = 999;
                break;
            case 22:
                if (i == 777 && el == actors[0]) {
                    showGoalCount = true;
                    goalProgress++;
                    goalCountText = "\u5b8c\u6210\u6b21\u6570: " + goalProgress;
                }
                if (goalProgress >= 3) {
                    showGoalCount = false;
                    taskDone = true;
                    goalMessageTimer = 50;
                }
                break;
            case 23:
                if (bodySprite0.animFrame == 46)
                    level1SpecialSeen = true;
                if (bodySprite0.animFrame == 51)
                    level2SpecialSeen = true;
                if (bodySprite0.animFrame == 52)
                    level3SpecialSeen = true;
                if (level1SpecialSeen && level2SpecialSeen && level3SpecialSeen) {
                    taskDone = true;
                    goalMessageTimer = 0;
                }
                break;
            case 24:
                if (i == 777 && el == actors[0])
                    goalProgress++;
                if (actors[0].health < 100)
                    goalProgress = 999;
                break;
            default:
                break;
        }
    }

    /**
     * Goal grid. goalPage 0..4 is the page and stops at either end. goalRow 0..4 selects a row
     * and 5 is the header row, where left and right change page. Up and down wrap through all six.
     */
    private final void drawGoalGrid() {
        buttons[2].paintAt(graphics, 64, 13, GameCanvas.goalPage);
        drawSprite(buttons[1], 100 + backgroundX, 100 + backgroundY);
        graphics.setClip(0, 0, 128, 160);
        for (int i = 0; i < 5; i++) {
            if ((clearFlags[GameCanvas.goalPage] & 1 << i) == 1 << i)
                buttons[2].paintAt(graphics, 64, 40 + i * 160 / 12, 24);
        }
        if (goalRow == 5 && goalPage != 0) {
            drawSprite(buttonNode, 18 + backgroundX, 13 + backgroundY);
        } else {
            buttonNode.paintAt(graphics, 18, 13, 1);
        }
        if (goalPage != 4 && goalRow == 5) {
            drawSpriteFlipped(backIcon, 110 + backgroundX, 13 + backgroundY, true);
        } else {
            buttonNode.paintFrameAt(graphics, 110, 13, 1, true);
        }
        if (goalRow < 5)
            drawSprite(buttons[0], 64 + backgroundX, 40 + goalRow * 160 / 12 + backgroundY);
        for (int j = 0; j < 5; j++) {
            buttons[2].paintAt(graphics, 64, 40 + j * 160 / 12, 5 + j);
            graphics.setClip(0, 0, 128, 160);
        }
        if ((keysPressed & ~previousKeys & 0x8002) != 0) {
            goalRow++;
            GameCanvas.gridHeight = 0;
        }
        if ((keysPressed & ~previousKeys & 0x201) != 0) {
            goalRow--;
            GameCanvas.gridHeight = 0;
        }
        if (goalRow == 5) {
            if ((keysPressed & ~previousKeys & 0x2008) != 0)
                goalPage++;
            if ((keysPressed & ~previousKeys & 0x804) != 0)
                goalPage--;
        }
        // Clamping must follow the key handling and come before the text lookup, which indexes
        // with goalPage * 5 + goalRow.
        if (goalPage == -1)
            goalPage = 0;
        if (goalRow == 6)
            goalRow = 0;
        if (goalRow == -1)
            goalRow = 5;
        if (goalPage == 5)
            goalPage = 4;
        if (goalRow < 5) {
            graphics.setFont(smallFont);
            graphics.setClip(10, 120, 107, 40);
            drawOutlinedText(achievementTexts[goalPage * 5 + goalRow], 0xffffff, 255, 0, 120, 20);
            drawOutlinedText(achievementTails[goalPage * 5 + goalRow], 0xffffff, 255, 0, 132, 20);
            drawOutlinedText(achievementEnds[goalPage * 5 + goalRow], 0xffffff, 255, 0, 140, 20);
        }
        graphics.setFont(smallFont);
        graphics.setClip(0, 130, 128, 30);
        drawOutlinedText("\u9009\u62e9", 0xffffff, 255, 0, 155, 36);
        drawOutlinedText("\u540e\u9000", 0xffffff, 255, 128, 155, 40);
        // 选择 on a goal of an unlocked page (pages up to unlockedGoalPage) fights it with the fighters
        // chosen before; 后退 returns to the extras.
        if ((keysPressed & ~previousKeys & 0x201010) != 0 && goalRow < 5 && goalPage <= unlockedGoalPage) {
            resetStageCounters();
            taskDone = false;
            gameState = 18;
        } else if ((keysPressed & ~previousKeys & 0x400000) != 0) {
            effectPool.release();
            gameState = 69;
            slideOffset = 200;
        }
    }

    public final void drawHudPanel(int i, int j, int k, int l) {
        drawHudPanelEx(i, j, k, l, false, false);
    }

    public final void drawHudPanelEx(int i, int j, int k, int l, boolean flag, boolean flag1) {
        switch (i) {
            case 1:
                break;
            case 2:
                break;
            case 3:
                break;
            case 4:
                break;
            case 5:
                break;
            case 6:
                break;
            case 7:
                panels[j].setPosition(k, l);
                panels[j].updateIfActive();
                panels[j].paintSprite(graphics, flag1, flag);
                break;
        }
    }

    public final void drawSprite(AnimatedSprite animatedsprite, int i, int j) {
        drawSpriteOptions(animatedsprite, i, j, false, false);
    }

    public final void drawSpriteFlipped(AnimatedSprite animatedsprite, int i, int j, boolean flag) {
        drawSpriteOptions(animatedsprite, i, j, flag, false);
    }

    public final void drawSpriteOptions(AnimatedSprite animatedsprite, int i, int j, boolean flag, boolean flag1) {
        animatedsprite.setPosition(i, j);
        animatedsprite.updateIfActive();
        animatedsprite.paintSprite(graphics, flag1, flag);
    }
    GameCanvas() {
        setFullScreenMode(true);
        loadInitialResources();
    }

    public final void requestRepaint() {
        if (drawingStopped) {
            drawingStopped = false;
            activeMask = 511;
        }
        repaint();
    }

    public final void stopDrawing() {
        drawingStopped = true;
    }

    public final void run() {
        startupPending = false;
        random = new Random(System.currentTimeMillis());
        while (gameState != -1) {
            lastTick = System.currentTimeMillis();
            if (!drawingStopped)
                repaint();
            if ((gameState < 19 || gameState > 25) && gameState != 61)
                new StringBuffer().append("").append(System.currentTimeMillis() - lastTick).toString();
            while (System.currentTimeMillis() - lastTick < 100L)
                Thread.yield();

        }
        unloadMusic();
        clearImages();
        cMIDlet.instance.destroyApp(true);
    }

    public final void showNotify() {
        canAdvance = true;
        long l = System.currentTimeMillis();
        lastFrameTime = l;
        elapsed = l;
        deadline = l;
        startTime = l;
        lastTick = l;
        clearKeyState();
        level2 = 1;
        activeMask = 511;
        if (gameState == 18 || gameState == 30 || gameState == 29 || gameState == 38 || gameState == 39 || gameState == 41 || gameState == 42 || gameState == 32 || gameState == 45) {
            pendingPause = true;
            menuSelection = 0;
        }
        switch (gameState) {
            case 6:
            case 65:
                playMusic(2, 1, 100);
                break;
            case 29:
                playMusic(0, 1, 80);
                break;
            case 8:
            case 9:
            case 10:
                playMusic(1, -1, 100);
                break;
        }
        if (gameState == 50 || gameState == 64)
            choiceRow = 1;
        requestRepaint();
    }

    /**
     * drawingStopped stops both the run loop's repaints and paint itself until requestRepaint clears it.
     */
    public final void hideNotify() {
        stopDrawing();
        stopMusic();
        clearKeyState();
    }

    public final void paint(Graphics g) {
        if (startupPending)
            return;
        if (drawingStopped)
            return;
        graphics = g;
        try {
            updateFrame();
            System.out.println(new StringBuffer().append("bgY  ").append(backgroundY).toString());
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static final int randomRange(int i, int j) {
        if (j != i) {
            randomSeed = random.nextInt();
            if (randomSeed < 0)
                randomSeed *= -1;
            return i + randomSeed % (j - i);
        } else {
            return j;
        }
    }

    /**
     * Packs state into gameRecord and stores it as record n of the "ROK" store. Layout: byte 0 is
     * the flag v, 1–4 buffer, 5–15 single-byte fields, 16–19 playTime, 20 wonRounds. From 21
     * comes either the slot-2 tail (bonus total in 4 bytes, bonus level, two key bytes, both
     * gauges, ending at 29) or actor 0 health and chosenDifficulty at 21–22. Single-byte fields keep
     * only their low 8 bits, so values outside -128..127 do not survive. The whole array is
     * stored, including bytes past those filled here. Any exception ends the save silently.
     */
    final void saveRecord(boolean v, int n) {
        RecordStore store = null;
        try {
            index = 1;
            cursor = 0;
            while (cursor < 4) {
                GameCanvas.gameRecord[index++] = (byte)buffer[cursor];
                ++cursor;
            }
            GameCanvas.gameRecord[index++] = (byte)level;
            GameCanvas.gameRecord[index++] = (byte)characterIds[0];
            GameCanvas.gameRecord[index++] = (byte)characterStats[0];
            GameCanvas.gameRecord[index++] = (byte)characterIds[1];
            GameCanvas.gameRecord[index++] = (byte)characterStats[1];
            GameCanvas.gameRecord[index++] = (byte)value;
            GameCanvas.gameRecord[index++] = (byte)timeOption;
            GameCanvas.gameRecord[index++] = (byte)roundsOption;
            GameCanvas.gameRecord[index++] = (byte)(autoGuard ? 1 : 0);
            GameCanvas.gameRecord[index++] = (byte)(fullGauge ? 1 : 0);
            GameCanvas.gameRecord[index++] = (byte)(tutorialOn ? 1 : 0);
            GameCanvas.gameRecord[index++] = (byte)((playTime & 0xFF000000) >> 24);
            GameCanvas.gameRecord[index++] = (byte)((playTime & 0xFF0000) >> 16);
            GameCanvas.gameRecord[index++] = (byte)((playTime & 0xFF00) >> 8);
            GameCanvas.gameRecord[index++] = (byte)(playTime & 0xFF);
            GameCanvas.gameRecord[index++] = (byte)wonRounds;
            if (n == 2) {
                GameCanvas.gameRecord[index++] = (byte)(bonusTotals[0] >> 24 & 0xFF);
                GameCanvas.gameRecord[index++] = (byte)(bonusTotals[0] >> 16 & 0xFF);
                GameCanvas.gameRecord[index++] = (byte)(bonusTotals[0] >> 8 & 0xFF);
                GameCanvas.gameRecord[index++] = (byte)(bonusTotals[0] & 0xFF);
                GameCanvas.gameRecord[index++] = (byte)roundIndex;
                GameCanvas.gameRecord[index++] = roundWins[0];
                GameCanvas.gameRecord[index++] = roundWins[1];
                GameCanvas.gameRecord[index++] = (byte)actors[0].power;
                GameCanvas.gameRecord[index++] = (byte)actors[1].power;
            }
            else {
                GameCanvas.gameRecord[index++] = (byte)actors[0].health;
                GameCanvas.gameRecord[index++] = (byte)chosenDifficulty;
            }
            store = RecordStore.openRecordStore("ROK", true);
            // Records below n that do not exist yet are added first as fillers with a zero first
            // byte (not a valid save), so the following add is given ID n.
            while (store.getNumRecords() < n - 1) {
                GameCanvas.gameRecord[0] = 0;
                store.addRecord(GameCanvas.gameRecord, 0, GameCanvas.gameRecord.length);
            }
            GameCanvas.gameRecord[0] = (byte)(v ? 1 : 0);
            if (store.getNumRecords() == n - 1) {
                store.addRecord(GameCanvas.gameRecord, 0, GameCanvas.gameRecord.length);
            }
            else {
                store.setRecord(n, GameCanvas.gameRecord, 0, GameCanvas.gameRecord.length);
            }
            store.closeRecordStore();
        }
        catch (Exception ex) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {}
            return;
        }
    }

    final boolean loadGame(boolean full, int slot) {
        boolean valid = false;
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("ROK", true)).getNumRecords() < slot) {
                valid = false;
            } else {
                gameRecord = store.getRecord(slot);
                index = 0;
                valid = gameRecord[index++] == 1;
                if (full) {
                    cursor = 0;
                    while (cursor < 4) {
                        buffer[cursor] = gameRecord[index++];
                        cursor++;
                    }
                    level = gameRecord[index++];
                    characterIds[0] = gameRecord[index++];
                    characterStats[0] = gameRecord[index++];
                    characterIds[1] = gameRecord[index++];
                    characterStats[1] = gameRecord[index++];
                    value = gameRecord[index++];
                    timeOption = gameRecord[index++];
                    roundsOption = gameRecord[index++];
                    autoGuard = gameRecord[index++] == 1;
                    fullGauge = gameRecord[index++] == 1;
                    tutorialActive = tutorialOn = gameRecord[index++] == 1;
                    playTime = 0;
                    playTime |= (gameRecord[index++] & 0xff) << 24;
                    playTime |= (gameRecord[index++] & 0xff) << 16;
                    playTime |= (gameRecord[index++] & 0xff) << 8;
                    playTime |= gameRecord[index++] & 0xff;
                    wonRounds = gameRecord[index++];
                    if (slot == 2) {
                        bonusTotals[0] = (gameRecord[index++] & 0x7f) << 24 | (gameRecord[index++] & 0xff) << 16 | (gameRecord[index++] & 0xff) << 8 | gameRecord[index++] & 0xff;
                        roundIndex = gameRecord[index++];
                        roundWins[0] = gameRecord[index++];
                        roundWins[1] = gameRecord[index++];
                        actors[0].power = gameRecord[index++];
                        actors[1].power = gameRecord[index++];
                        if (roundIndex > 0 || level > 2) {
                            tutorialActive = false;
                        }
                    } else {
                        actors[0].health = gameRecord[index++];
                        baseHealth = actors[0].health;
                        chosenDifficulty = gameRecord[index++];
                    }
                    images[9] = null;
                    images[10] = null;
                    images[42] = null;
                    images[43] = null;
                    animStep = 0;
                    index = 8;
                    while (index <= 41) {
                        images[index] = null;
                        index++;
                    }
                    // Opponents 9 and 10 are bosses
                    if (characterIds[1] != 9 && characterIds[1] != 10) {
                        gameState = 18;
                    } else {
                        allReady = true;
                        gameState = 11;
                        tutorialActive = false;
                    }
                }
            }
            store.closeRecordStore();
            actors[1].aiSkill = aiSkillTable[chosenDifficulty][level];
        } catch (Exception e) {}
        isResumed = valid;
        return valid;
    }

    /**
     * Record 1 layout, 127 bytes: 7 setting bytes, 4 best score bytes, the selected character, 5
     * best times of 5 bytes each (character, level, 24-bit time), then 10 table entries of 9 bytes
     * (6 digits, character, level, mode). maskData must hold at least that much.
     */
    final void saveSettings() {
        try {
            int offset = 0;
            RecordStore store = RecordStore.openRecordStore("HOTBEAUTY", true);
            maskData[offset++] = (byte) chosenDifficulty;
            maskData[offset++] = (byte) timeOption;
            maskData[offset++] = (byte) roundsOption;
            maskData[offset++] = autoGuard ? (byte) 1 : (byte) 0;
            maskData[offset++] = fullGauge ? (byte) 1 : (byte) 0;
            maskData[offset++] = tutorialOn ? (byte) 1 : (byte) 0;
            maskData[offset++] = difficulty3;
            maskData[offset++] = (byte) (savedHighScore >> 24 & 0xff);
            maskData[offset++] = (byte) (savedHighScore >> 16 & 0xff);
            maskData[offset++] = (byte) (savedHighScore >> 8 & 0xff);
            maskData[offset++] = (byte) (savedHighScore & 0xff);
            maskData[offset++] = phase;
            for (int i = 0; i < 5; i++) {
                maskData[offset++] = useCounts[i];
                maskData[offset++] = clearFlags[i];
                maskData[offset++] = (byte) (bestScores2[i] >> 16 & 0xff);
                maskData[offset++] = (byte) (bestScores2[i] >> 8 & 0xff);
                maskData[offset++] = (byte) (bestScores2[i] & 0xff);
            }
            keyCount = 0;
            index = 0;
            while (index < 10) {
                // Scores are stored as six ASCII digits
                scoreDigits = padScore(rankScores[index]).getBytes();
                cursor = 0;
                while (cursor < 6) {
                    maskData[offset] = scoreDigits[cursor];
                    offset++;
                    cursor++;
                }
                fontData = names[index].getBytes();
                maskData[offset] = rankCharacters[index];
                offset++;
                maskData[offset++] = (byte) rankLevels[index];
                maskData[offset++] = rankModes[index];
                keyCount++;
                index++;
            }
            if (store.getNumRecords() == 0) {
                store.addRecord(maskData, 0, maskData.length);
            } else {
                store.setRecord(1, maskData, 0, maskData.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {}
        System.gc();
    }

    final void loadSettings() {
        try {
            int offset = 0;
            RecordStore store;
            if ((store = RecordStore.openRecordStore("HOTBEAUTY", true)).getNumRecords() == 0) {
                firstRun = true;
                // No names are stored yet; saveSettings reads one for every score entry.
                for (int i = 0; i < 10; i++) {
                    names[i] = "";
                }
                return;
            }
            firstRun = false;
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            chosenDifficulty = record[offset++];
            timeOption = record[offset++];
            roundsOption = record[offset++];
            autoGuard = record[offset++] == 1;
            fullGauge = record[offset++] == 1;
            tutorialOn = record[offset++] == 1;
            difficulty3 = record[offset++];
            int value = (record[offset++] & 0x7f) << 24;
            value |= (record[offset++] & 0xff) << 16;
            value |= (record[offset++] & 0xff) << 8;
            savedHighScore = value | record[offset++] & 0xff;
            phase = record[offset++];
            for (int i = 0; i < 5; i++) {
                useCounts[i] = record[offset++];
                clearFlags[i] = record[offset++];
                // A complete page opens the next one, as when its last goal was met (state 49).
                if ((clearFlags[i] & 0xf) == 15) {
                    unlockedGoalPage = i < 4 ? i + 1 : unlockedGoalPage;
                }
                bestScores2[i] = (record[offset++] & 0xff) << 16 | (record[offset++] & 0xff) << 8 | record[offset++] & 0xff;
                bestScores2[i] = bestScores2[i] < 100 ? 800000 : bestScores2[i];
            }
            keyCount = 0;
            index = 0;
            while (index < 10) {
                rankScores[index] = 0;
                int place = 100000;
                cursor = 0;
                while (cursor < 6) {
                    scoreDigits[cursor] = (byte) (record[offset] - 48);
                    offset++;
                    rankScores[index] += place * scoreDigits[cursor];
                    place /= 10;
                    cursor++;
                }
                names[index] = new String(fontData);
                rankCharacters[index] = record[offset];
                offset++;
                rankLevels[index] = (char) record[offset++];
                labels[index] = new String(fontData);
                rankModes[index] = record[offset++];
                keyCount++;
                index++;
            }
        } catch (Exception e) {}
        System.gc();
    }

    final void pauseGame() {
        if ((keysPressed & ~previousKeys & 0x400000) != 0 || pendingPause || mode == 5 && musicOn) {
            returnState = gameState;
            pausedFocus = focusedObject;
            focusedObject = this;
            if (mode == 5) {
                gameState = 3;
                level2 = 3;
            } else {
                gameState = 2;
                level2 = 3;
            }
            updateCamera();
            drawFighters();
            drawHud();
            activeMask = 511;
        }
    }

    final void drawPausedBackground() {
        updateCamera();
        if (returnState != 30 && returnState != 29 && returnState != 32 && returnState != 45
                && (gameState != 50 && gameState != 64 || outerReturnState != 30 && outerReturnState != 29 && outerReturnState != 32 && outerReturnState != 45)) {
            if (returnState == 38 || returnState == 39 || returnState == 41 || returnState == 42
                    || (gameState == 50 || gameState == 64) && (outerReturnState == 38 || outerReturnState == 41 || outerReturnState == 42 || outerReturnState == 39)) {
                drawnFighters[0].drawWithShadow();
            }
        } else {
            panels[3].setClip(0, 35, 128, 110);
            panels[3].paintAt(graphics, drawnFighters[0].posX - backgroundX, 137, 42);
            panels[3].paintAt(graphics, drawnFighters[1].posX - backgroundX, 137, 42);
            drawnFighters[0].drawWithShadow();
            drawnFighters[1].drawWithShadow();
            if (drawnFighters[0].posX < drawnFighters[1].posX) {
                bodySprite0.setPosition(drawnFighters[0].posX, drawnFighters[0].posY);
                bodySprite0.updateIfActive();
                bodySprite0.setClip(0, 35, 128, 110);
                bodySprite0.paintSprite(graphics, false, false);
                bodySprite1.setPosition(drawnFighters[1].posX, drawnFighters[1].posY);
                bodySprite1.updateIfActive();
                bodySprite1.setClip(0, 35, 128, 110);
                bodySprite1.paintSprite(graphics, false, true);
            } else {
                bodySprite0.setPosition(drawnFighters[0].posX, drawnFighters[0].posY);
                bodySprite0.updateIfActive();
                bodySprite0.setClip(0, 35, 128, 110);
                bodySprite0.paintSprite(graphics, false, true);
                bodySprite1.setPosition(drawnFighters[1].posX, drawnFighters[1].posY);
                bodySprite1.updateIfActive();
                bodySprite1.setClip(0, 35, 128, 110);
                bodySprite1.paintSprite(graphics, false, false);
            }
        }
        drawHud();
        flushScreen();
    }

    final void drawArrow(int x, int y) {
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(16777215);
        graphics.fillTriangle(x + 1 - 5, y, x + 1, y + 5, x + 5 + 1, y);
        graphics.setColor(4391423);
        graphics.drawLine(x - 5, y - 1, x + 7, y - 1);
        graphics.drawLine(x - 5, y - 1, x + 1, y + 6);
        graphics.drawLine(x + 1, y + 6, x + 7, y - 1);
    }

    final void endTutorial(boolean restoreSettings) {
        if (mode == 6) {
            if (!defenseLessons && !restoreSettings) {
                if (attackLessons) {
                    defenseLessons = true;
                    attackLessons = false;
                    tutorialEndStep = 4;
                    tutorialStep = 0;
                }
            } else {
                defenseLessons = false;
                tutorialActive = false;
                nextState = -1;
                gameState = 47;
                cursorPos = 0;
            }
        } else {
            clashPrompt = -1;
            tutorialActive = false;
            if (attackLessons) {
                attackLessons = false;
                defenseLessons = true;
                tutorialStep = -1;
            } else if (defenseLessons) {
                defenseLessons = false;
                cursorPos = 0;
            }
            characterStats[1] = bgOffset;
            images[10] = null;
            images[43] = null;
            toggleFlag = true;
            cursorPos = 0;
            gameState = 19;
        }
        if (restoreSettings) {
            timeOption = savedTimeOption;
        }
    }

    final void nextTutorialStep() {
        tutorialStep++;
        // Defense step 2 is skipped for opponent characters 3 and 1; comboCount3 counts how often.
        if (defenseLessons && tutorialStep == 2 && (characterIds[1] == 3 || characterIds[1] == 1)) {
            comboCount3++;
            tutorialStep++;
        }
        stateTimer = 20;
        activeMask = 511;
        if (attackLessons) {
            if (tutorialStep < 2) {
                actors[0].power = 0;
                actors[1].power = 0;
            } else if (tutorialStep == 2) {
                actors[0].power = 25;
            } else if (tutorialStep == 3) {
                actors[0].power = 50;
            } else if (tutorialStep == 4) {
                actors[0].power = 100;
            }
            if (tutorialStep > 4 && defenseLessons) {
                attackLessons = false;
                tutorialStep = 0;
                actors[1].setInputLayout(3);
                actors[1].isCpu = false;
                tutorialEndStep = 4;
            }
        } else if (defenseLessons) {
            actors[1].setInputLayout(3);
            if (tutorialStep != 1 && tutorialStep != 2) {
                actors[1].isCpu = false;
            } else {
                actors[1].isCpu = true;
            }
            if (tutorialStep > 0) {
                actors[1].power = 100;
            }
        }
        actors[0].posX = backgroundX + 32;
        actors[1].posX = backgroundX + 128 - 32;
        if (defenseLessons && tutorialStep == 2) {
            actors[0].posX -= 21;
            actors[1].posX += 21;
            bonusAwarded = false;
        }
        if (tutorialStep == tutorialEndStep) {
            endTutorial(true);
        }
        flashFrames = 0;
    }

    static final void clearTutorialChecks() {
        for (int i = 0; i < 9; i++) {
            stepsPassed[i] = false;
        }
        flashFrames = 0;
    }

    // Marks the current tutorial step as done when the player performs the expected action.
    static final void checkTutorialAction(int action, int amount, int type, boolean special, Fighter target) {
        if (!tutorialActive) {
            return;
        }
        int direction = action & 7;
        clearTutorialChecks();
        if (attackLessons) {
            if (type != 0 || clashPrompt != -1) {
                return;
            }
            if (direction == 2 && tutorialStep == 0 && actors[0].moveId == actors[0].moveIds[19]) {
                stepsPassed[0] = true;
                return;
            }
            if (direction == 2 && tutorialStep == 1 && actors[0].moveId == actors[0].moveIds[20]) {
                stepsPassed[1] = true;
                hitFlagValue = 0;
                return;
            }
            if (tutorialStep == 2 && hitFlagValue == 245) {
                stepsPassed[2] = true;
                return;
            }
            if (tutorialStep == 3) {
                if (direction == 4) {
                    stepsPassed[3] = true;
                    return;
                }
                actors[0].power = 50;
                return;
            }
            if (tutorialStep == 4) {
                if (special) {
                    stepsPassed[4] = true;
                    return;
                }
                actors[0].power = 100;
                activeMask |= 4;
                return;
            }
        } else if (defenseLessons) {
            if (type == 1 && tutorialStep == 0) {
                stepsPassed[5] = true;
                return;
            }
            if (target == actors[0] && tutorialStep == 1) {
                stepsPassed[6] = true;
                return;
            }
            if (target == actors[0] && tutorialStep == 2) {
                stepsPassed[7] = true;
                return;
            }
            if (actors[1].power <= 50 && tutorialStep == 3) {
                stepsPassed[8] = true;
            }
        }
    }

    static final void updateTutorial() {
        if (!attackLessons && defenseLessons) {
            if (tutorialStep == 1) {
                actors[0].stunLeft = 0;
                actors[0].velX = 0;
                actors[0].velY = 0;
                actors[0].slideDir = 0;
                actors[0].comboStage = 0;
                actors[0].hurtFlags = 0;
                actors[0].waitTimer = 0;
                actors[0].counterTicks = 0;
                actors[0].holdTimer = 0;
                actors[1].posX = backgroundX + 128 - 32;
                bonusAwarded = true;
            } else if (tutorialStep == 3) {
                checkTutorialAction(0, actors[1].power, 0, false, null);
            }
            if (mode == 3 && gameState == 30 && !taskDone) {
                checkEventCondition(0, null);
            }
        }
    }

    final String padScore(int value) {
        if (value < 10) {
            return new StringBuffer().append("00000").append(value).toString();
        }
        if (value < 100) {
            return new StringBuffer().append("0000").append(value).toString();
        }
        if (value < 1000) {
            return new StringBuffer().append("000").append(value).toString();
        }
        if (value < 10000) {
            return new StringBuffer().append("00").append(value).toString();
        }
        if (value < 100000) {
            return new StringBuffer().append("0").append(value).toString();
        }
        return new StringBuffer().append("").append(value).toString();
    }

    final void splitPlayTime() {
        playHours = playTime / 3600;
        int rest = playTime - 3600 * playHours;
        playMinutes = rest / 60;
        playSeconds = rest - 60 * playMinutes;
    }

    final String twoDigits(int value) {
        return new StringBuffer().append(value < 10 ? "0" : "").append(value).toString();
    }

    final boolean qualifiesByLevel(int level) {
        if (level != 0) {
            index = 0;
            while (index < 10) {
                if (level > rankLevels[index]) {
                    return true;
                }
                if (level == rankLevels[index] && index < 9) {
                    index++;
                    return true;
                }
                index++;
            }
        }
        return false;
    }

    final boolean qualifiesByScore(int score) {
        if (score != 0) {
            index = 0;
            while (index < 10) {
                if (score > rankScores[index]) {
                    return true;
                }
                if (score == rankScores[index] && index < 9) {
                    index++;
                    return true;
                }
                index++;
            }
        }
        return false;
    }

    // type: 0 byte, 1 short, 2 int, 3 unsigned byte, otherwise unsigned short
    public static final int readValue(DataInputStream stream, int type) {
        try {
            if (type == 0) {
                return stream.readByte();
            }
            if (type == 1) {
                return stream.readShort();
            }
            if (type == 2) {
                return stream.readInt();
            }
            if (type == 3) {
                return stream.readUnsignedByte();
            }
            return stream.readUnsignedShort();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static final byte[] readBytes(DataInputStream stream, int length) {
        byte[] bytes = new byte[length];
        try {
            stream.read(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytes;
    }

    public static final boolean loadSpriteChunk(DataInputStream stream) {
        try {
            if (stream.available() <= 0) {
                return false;
            }
            int slot;
            if ((slot = readValue(stream, 3)) == 255 || gameState == 0 || gameState == 4 || gameState == 20) {
                if (slot == 255) {
                    return false;
                }
                if ((gameState == 0 || gameState == 4 || gameState == 43) && slot >= 4 && slot <= 6) {
                    AnimatedSprite.partData[slot - 1] = null;
                }
            }
            int moduleCount = readValue(stream, 4);
            AnimatedSprite.partKinds[slot] = readBytes(stream, moduleCount * 5);
            int frameCount = readValue(stream, 3);
            AnimatedSprite.frameStarts[slot] = new short[frameCount + 1];
            int frameBytes = 0;
            for (int i = 1; i <= frameCount; i++) {
                frameBytes += readValue(stream, 3) * 4;
                AnimatedSprite.frameStarts[slot][i] = (short) frameBytes;
            }
            AnimatedSprite.partData[slot] = readBytes(stream, frameBytes);
            if (slot >= 3 && slot <= 5) {
                AnimatedSprite.partOffsets[slot] = readBytes(stream, 12 * frameCount);
            } else {
                for (int i = 0; i < 12 * frameCount; i++) {
                    stream.readByte();
                }
            }
            System.gc();
            int animCount = readValue(stream, 3);
            AnimatedSprite.sequenceStarts[slot] = new short[animCount + 1];
            int animLength = 0;
            for (int i = 1; i <= animCount; i++) {
                animLength += readValue(stream, 3);
                AnimatedSprite.sequenceStarts[slot][i] = (short) animLength;
            }
            AnimatedSprite.frameImages[slot] = readBytes(stream, animLength);
            AnimatedSprite.frameDurations[slot] = readBytes(stream, animLength);
            AnimatedSprite.frameOffsets[slot] = readBytes(stream, animLength << 1);
            if (gameState == 20) {
                AnimatedSprite.partData[1] = null;
                AnimatedSprite.partData[2] = null;
                AnimatedSprite.partData[8] = null;
                AnimatedSprite.partKinds[1] = null;
                AnimatedSprite.partKinds[2] = null;
                AnimatedSprite.partKinds[8] = null;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    static final void loadStrings() {
        glyphSheet = new Background();
        glyphSheet.load("/stringc");
        glyphSheet.init(0, 50);
        for (int i = 0; i < 64; i++) {
            stringCache[i] = -1;
        }
        try {
            DataInputStream stream;
            stringCount = (stream = new DataInputStream("".getClass().getResourceAsStream("/Str_index"))).readShort();
            stringLengths = new byte[stringCount];
            stringOffsets = new short[stringCount];
            stream.readFully(stringLengths);
            short total = 0;
            for (int i = 0; i < stringCount; i++) {
                stringOffsets[i] = total;
                total += stringLengths[i];
            }
            stringGlyphs = new short[total];
            for (int i = 0; i < total; i++) {
                stringGlyphs[i] = stream.readShort();
            }
            stream.close();
            return;
        } catch (IOException e) {
            return;
        }
    }

    static final void drawText(Graphics g, int text, int x, int y) {
        glyphSheet.draw(g, text, x, y, 0);
    }

    // Canvas state that only Fighter reads and writes: the clash (opcodes 40/41), the touch-mode
    // pickup, the KO timer and the last voice id.
    static int clashState = -1;
    static int clashRound;
    static int clashDeadline;
    static int clashEffect;
    static int pickupType;
    static int koTimer = -1;
    static int lastSound;
    static boolean twoPlayer;
    static int touchCooldown;

    /**
     * The pre-step of the round banner (29). A mission's first round, once the banner is over,
     * stops at its briefing (45) instead of starting.
     */
    final void checkMissionBriefing() {
        if (mode == 3 && roundIndex == 0 && stateTimer == 0) {
            gameState = 45;
        }
    }

    /**
     * The mission briefing (45): the fight stands still under the goal's sentence until 5, fire
     * or the left soft key starts it (30).
     */
    final void updateMission() {
        clearArena();
        drawFighters();
        drawHud();
        int goal = goalPage * 5 + goalRow;
        graphics.setClip(0, 0, 128, 160);
        graphics.setFont(smallFont);
        drawOutlinedText(achievementTexts[goal], 16777215, 255, 64, 60, Graphics.TOP | Graphics.HCENTER);
        drawOutlinedText(achievementTails[goal], 16777215, 255, 64, 75, Graphics.TOP | Graphics.HCENTER);
        drawOutlinedText(achievementEnds[goal], 16777215, 255, 64, 90, Graphics.TOP | Graphics.HCENTER);
        if ((keysPressed & ~previousKeys & 0x201010) != 0) {
            gameState = 30;
            activeMask = 0;
        }
    }

    /**
     * The tutorial's arena. It fights on the stage that the match load (18-27) has just drawn,
     * so there is nothing to reload.
     */
    final void loadStage() {}

    /**
     * The HUD flash of player 1's lock (gauge 0) or knockback (gauge 1). drawHud has no gauge or
     * panel frame that marks either (it draws health, clock, round marks, the power gauge and the
     * move banner), so there is nothing to flash: the caller already shows the burst on the body
     * sprite (hideKind1/hideKind2), the arena flash and the effect.
     */
    static final void flashGauge(int gauge) {}

    /**
     * Puts the selection cursor of the screen being entered on its first row.
     */
    final void resetSelection() {
        menuSelection = 0;
    }

    /**
     * First frame of the difficulty screen: its row is menuSelection, which the main menu set from
     * the saved difficulty. Leaving cursorPos at 1 hands the next frames to handleDifficultyMenu.
     */
    final void initDifficultyMenu() {
        frameCounter2 = 0;
        cursorPos = 1;
    }

    /**
     * Draws both fighters over their shadows and refreshes their hit boxes (drawWithShadow). The
     * body sprites are bodySprite0 for slot 0 and bodySprite1 for slot 1; whichever fighter stands on
     * the right is drawn mirrored, so the two face each other. Shadows go first so the fighters
     * cover them, and the clip keeps drawing inside the band from y 35 to y 145.
     */
    final void drawFighters() {
        panels[3].setClip(0, 35, 128, 110);
        panels[3].paintAt(graphics, drawnFighters[0].posX - backgroundX, 137, 42);
        panels[3].paintAt(graphics, drawnFighters[1].posX - backgroundX, 137, 42);
        drawnFighters[0].drawWithShadow();
        drawnFighters[1].drawWithShadow();
        drawSpriteFlipped(bodySprite0, drawnFighters[0].posX, drawnFighters[0].posY, drawnFighters[0].posX >= drawnFighters[1].posX);
        drawSpriteFlipped(bodySprite1, drawnFighters[1].posX, drawnFighters[1].posY, drawnFighters[0].posX < drawnFighters[1].posX);
    }

    /**
     * Blanks the fight band (y 35 to 145), where stage and fighters are drawn, and places the
     * camera.
     */
    final void clearArena() {
        graphics.setClip(0, 35, 128, 110);
        graphics.setColor(0);
        graphics.fillRect(0, 35, 128, 110);
        updateCamera();
    }

    /**
     * Drawing goes straight to the screen's Graphics in paint, so there is no back buffer to
     * present.
     */
    final void flushScreen() {
    }

    /**
     * Per-round clears: no effect slot stays alive from the last round.
     */
    final void resetRound() {
        clearSprites();
    }

    /**
     * One frame of a fight (30) or of the tutorial fight (46). In a fight the right soft key pauses
     * (pauseGame). Otherwise the keys drive the player and the CPU chooses for its side, both
     * fighters run a step, each one's hurt boxes are tested against the other's attack boxes with
     * blocking allowed, projectiles and effects move, and stage, fighters and HUD are drawn. The
     * round clock (roundClock) counts down once a second unless the time option is "00"
     * (timeOption 4); a KO or the end of the time ends the round (32). The tutorial adds its
     * lesson (updateLesson), whose soft keys are 跳过 and 下一个.
     */
    final void updateFight() {
        if (gameState == 30) {
            pauseGame();
        }
        if (gameState != 30 && gameState != 46) {
            return;
        }
        for (int i = 0; i < 2; i++) {
            if (actors[i].isCpu) {
                actors[i].updateAIState();
            } else {
                actors[i].updateAttackFlags();
            }
        }
        actors[0].updateFrame();
        actors[1].updateFrame();
        distance = Math.abs(actors[0].posX - actors[1].posX);
        clearArena();
        drawFighters();
        actors[0].checkHitbox(actors[1].renderer, true, true);
        actors[1].checkHitbox(actors[0].renderer, true, true);
        resolveCollisions(actors[0]);
        resolveCollisions(actors[1]);
        updateSprites();
        drawHud();
        if (fpsTick && timeOption != 4 && roundClock > 0) {
            roundClock--;
        }
        // 爆气's lock (Fighter.triggerMask) lasts the frames it was set to.
        if (Fighter.pushLockTimer > 0) {
            Fighter.pushLockTimer--;
        }
        if (actors[0].health <= 0 || actors[1].health <= 0 || timeOption != 4 && roundClock <= 0) {
            gameState = 32;
            cursorPos = 0;
            stateTimer = 30;
        }
        if (gameState == 46) {
            updateLesson();
        }
    }

    /**
     * One tutorial frame (46): the step's message (attack steps 0-4, then defence steps 5-8). The
     * step passes when checkTutorialAction has marked it, or on 下一个 (right soft key), and
     * nextTutorialStep sets up the next one; 跳过 (left soft key) ends the tutorial.
     */
    final void updateLesson() {
        updateTutorial();
        int step = (attackLessons ? 0 : 5) + tutorialStep;
        graphics.setClip(0, 0, 128, 160);
        graphics.setFont(smallFont);
        drawOutlinedText(messages[step], 16777215, 255, 64, 40, Graphics.TOP | Graphics.HCENTER);
        if ((keysPressed & ~previousKeys & 0x200000) != 0) {
            endTutorial(true);
        } else if (stepsPassed[step] || (keysPressed & ~previousKeys & 0x400000) != 0) {
            stepsPassed[step] = false;
            nextTutorialStep();
        }
    }

    /**
     * Round result (32). Its first frame decides the round: roundWinner is 0 when
     * the player has more health left, 1 when the CPU has, 2 for a draw (both down, or the same
     * health when time is up), and the winner gets a round win. For 30 frames the fighters go on
     * under the winner's name and the tally (health, time left, total score), then the round is
     * booked (33).
     */
    final void updateRoundResult() {
        if (cursorPos == 0) {
            cursorPos = 1;
            roundWinner = actors[0].health > actors[1].health ? 0 : actors[1].health > actors[0].health ? 1 : 2;
            if (roundWinner < 2) {
                roundWins[roundWinner]++;
            }
            activeMask = 511;
            // A mission's goals that stand on the round's end state are judged here.
            if (mode == 3 && !taskDone) {
                checkStageGoal();
            }
        }
        actors[0].updateFrame();
        actors[1].updateFrame();
        clearArena();
        drawFighters();
        drawHud();
        graphics.setClip(0, 35, 128, 110);
        graphics.setFont(smallFont);
        if (roundWinner < 2) {
            drawOutlinedText(characterNames[characterIds[roundWinner]], 16777215, 255, 64, 45, Graphics.TOP | Graphics.HCENTER);
        }
        drawOutlinedText(resultLabels[0] + " " + actors[0].health, 16777215, 255, 64, 65, Graphics.TOP | Graphics.HCENTER);
        drawOutlinedText(resultLabels[1] + " " + roundClock, 16777215, 255, 64, 80, Graphics.TOP | Graphics.HCENTER);
        drawOutlinedText(resultLabels[4] + " " + bonusTotals[0], 16777215, 255, 64, 95, Graphics.TOP | Graphics.HCENTER);
        if (stateTimer < 0) {
            gameState = 33;
        }
    }

    /**
     * Match end (34): one side has the rounds it needs, or the single round of a boss fight is
     * over. Round wins and the round count start again for the next match. Missions go to their
     * result (49). Free battle goes to the post-match screen of the player's character (55-57),
     * which leads back to character select. In the story ladder (mode 0) and survival (2) a loss
     * ends the run at its statistics and game over (51, 52) with the run's save cleared and a new
     * record kept; a win moves on to the next opponent (11), survival carrying the player's
     * health over, and the win over the story ladder's last opponent leads through 55-57 and
     * 53/54 to the ending.
     */
    final void updateMatchEnd() {
        boolean won = roundWins[0] > roundWins[1];
        roundWins[0] = 0;
        roundWins[1] = 0;
        roundIndex = 0;
        if (mode == 3) {
            gameState = 49;
            return;
        }
        if (mode == 0 || mode == 2) {
            if (!won) {
                // Leaving the match (47, then the loading pass 4) restores the full-size back
                // buffer and the time option before the statistics and game-over screen.
                saveRecord(false, mode == 0 ? 2 : 3);
                keepRecord();
                splitPlayTime();
                nextState = 51;
                gameState = 47;
                return;
            }
            baseHealth = actors[0].health;
            level++;
            if (mode == 2 || level < storyOpponents[characterIds[0]].length) {
                gameState = 11;
                return;
            }
        }
        // The fight drew into a 78x123 back buffer (state 22); the post-match screen draws the
        // menu background at full size.
        backgroundImage2 = Image.createImage(128, 160);
        renderTileset(1, 0);
        gameState = (byte) (55 + characterIds[0]);
    }

    /**
     * A run's end (story or survival) keeps a new record among the ten of the settings record
     * (score, character, level or streak, mode): qualifiesByScore (story score) or
     * qualifiesByLevel (survival streak) finds its place, the entries below move down one, and the
     * settings are saved.
     */
    final void keepRecord() {
        if (mode == 0 && qualifiesByScore(bonusTotals[0]) || mode == 2 && qualifiesByLevel(wonRounds)) {
            for (int i = 9; i > index; i--) {
                rankScores[i] = rankScores[i - 1];
                rankCharacters[i] = rankCharacters[i - 1];
                rankLevels[i] = rankLevels[i - 1];
                rankModes[i] = rankModes[i - 1];
            }
            rankScores[index] = bonusTotals[0];
            rankCharacters[index] = (byte) characterIds[0];
            rankLevels[index] = (char) (mode == 2 ? wonRounds : level);
            rankModes[index] = (byte) mode;
            saveSettings();
        }
    }

    /**
     * After the story's last win (53 below the hard difficulty, 54 on it): leaves the match (47)
     * for the loading pass (4), whose nextState 53 shows the ending credits (67) and keeps the
     * character's best score and use count. The finished run's save is cleared, as a loss clears
     * it.
     */
    final void finishStory() {
        saveRecord(false, 2);
        keepRecord();
        nextState = 53;
        gameState = 47;
    }

    /**
     * Restarts the main menu's frame count. The cursor row stays, so the menu comes back on the
     * row that was left (state 5 takes that row back out of the resume offset).
     */
    final void resetMenu() {
        frameCounter2 = 0;
    }

    /**
     * The title after "press 5": shows the menu background that state 1 rendered and hands over
     * to the wipe of state 68, which leads to the menu. Music 2, started by state 1, goes on.
     */
    final void updateIntro() {
        graphics.setClip(0, 0, 128, 160);
        graphics.drawImage(backgroundImage2, backgroundX, backgroundY, 20);
        startMenuWipe();
    }

}
