import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Nearly all state is static, so it is shared by every instance of this class. Only fields like
 * value, energy and the small fixed arrays belong to one canvas. Being Runnable lets the canvas
 * itself be handed to a Thread.
 */
public final class GameCanvas extends Canvas implements Runnable{
	static boolean isResumed = false;
	static boolean autoAdvance = false;
	/**
	 * A permutation of 0 to 7 in which every value appears exactly once, so it reorders eight
	 * items without dropping or repeating any. Keep it eight entries long and free of duplicates.
	 */
	static int[] drawOrder = new int[]{0, 2, 1, 3, 5, 4, 7, 6};

	static InputStream dataStream;

	static short animFrames[][];
	static short animDurations[][];

	static byte[][] labelBytes;
	static byte[][] frameData;
	static byte[][] mapData;
	static byte buffer2[];
	static int keyReleased;
	static int keyPressed;
	static int cameraX;
	static int cameraY;
	static boolean loaded = false;
	/**
	 * These start null while loaded is false. Dereferencing them before they are assigned throws
	 * NullPointerException.
	 */
	static Image backgroundImage2 = null;
	static Image[] images = null;
	static int[][] frameIndex = null;

	static Graphics graphics = null;

	static int animTick = 0;
	long lastFrameTime = 0L;
	static long startTime = 0L;
	static int stateTimer = 0;

	static int frameCounter2 = 0;
	static int level2 = 0;
	static int lives = 0;

	static boolean cursorMoved = false;

	static boolean fpsTick = false;
	long elapsed = 0L;

	static Object focusedObject = null;

	/**
	 * Both flags start true, unlike most booleans here, which default to false.
	 */
	static boolean allowRedraw = true;
	static boolean canAdvance = true;

	/**
	 * Both start at -1, which is not a valid array index. Indexing with either before it is set
	 * throws ArrayIndexOutOfBoundsException.
	 */
	static int selectedItem = -1;
	static int selectedIndex = -1;

	/**
	 * Starts at -1 rather than 0, so its initial value differs from a count that has reached zero.
	 */
	static int dialogTimer = -1;

	static int activeMask = 0;
	static int menuIndex = 0;
	static int hintTimer = 0;

	static boolean isClipped = false;
	static int activeSlot = 0;

	static CharacterModel[] animSets;

	static LayerRenderer gameState2;

	static CharacterModel animSetB;
	static LayerRenderer animPlayerB;
	static CharacterModel animSetA;
	static LayerRenderer animPlayerA;

	static Fighter[] actors;
	static Fighter[] bullets;
	int value;
	static int[] bitIndices;
	static int[] characterModes;
	/**
	 * Sized for exactly two entries, so only indexes 0 and 1 are valid. The same holds for
	 * playerCoords and keyBuffer below.
	 */
	int[] characterStats = new int[2];
	int[] playerCoords = new int[2];
	static int[] bonusTotals;
	static int[] bonusScore;
	static int[] itemCounts;
	static boolean bonusClaimed;
	byte[] keyBuffer = new byte[2];
	static boolean allReady;
	static int cueCount;
	/**
	 * Four slots, valid indexes 0 to 3.
	 */
	int[] buffer = new int[4];
	static int mode;
	static int level;
	int baseHealth = 100;
	int animStep = 0;
	int cursorPos = 0;
	int dragDistance = 0;
	static int bossHp;
	static int coinCount;
	static int bulletCount;
	static boolean ended;
	static int fireCooldown;
	static int distance;
	static int difficulty2;
	static int attackPower;
	static int difficulty;
	static boolean soundOn;
	static boolean vibrateOn;
	int offsetX = 0;
	int bonusLevel = 0;
	static int currentPower;
	static int rankRow;
	static int bannerTimer;
	static int textY;
	static int fadeLevel;
	static int heldKey;
	static int dialogIndex;
	static int[] comboCounts;
	byte difficulty3 = 3;

	static byte phase;
	static int mapWidth;
	static int guardCharge;
	static int jumpCount;
	static int menuSelection;
	static int animStep2;
	static byte controlMode;
	static byte defaultState;
	static boolean paused;
	static int comboCount;
	static int cpuMode;
	static boolean autoPlay;
	static boolean gameOver;
	static boolean cpuAssist;
	static boolean[] buttonsPressed;
	static int drawPass;
	static int comboCount2;
	static int flashFrames;
	static boolean bonusAwarded;
	static int lastDuration;
	static boolean initialized;
	static int comboCount3;
	static int bgOffset;
	static boolean toggleFlag;
	static String[] names;
	static int[] highScores2;
	static byte[] hiddenFlags;
	static String[] labels;
	static char[] charBuffer;
	static byte[] soundData;
	static int keyCount;
	static int lineHeight;
	static int frameTick;
	static int hitStreak;
	static int bossPhase;
	static int stepCounter;
	static boolean isRecording;
	static byte[] hitOrder;
	static byte[] guardFrames;

	static byte[] moveIds;
	static byte[] imageData;
	static byte[] dataBuf;
	static byte[][] animData;

	static byte scratch;

	static byte[][] animTable2;
	static int[][] collisionMap;
	static byte[][] objectData;

	static short[] powerTable;
	static byte[] bonusTable;
	static long deadline;
	static int bestScore;
	static Background splashLoader;
	static Background resourceCache;
	static Background bgPool;
	static Background effectPool;
	static Background cacheStore;
	static Background hudPool;
	static Background fontImage;
	static Background effectLoader;
	static Background buttonImage;
	static AnimatedSprite[] buttons;
	static AnimatedSprite cursorSprite;
	static AnimatedSprite arrowSprite;
	static AnimatedSprite countdownBanner;
	static AnimatedSprite buttonNode;
	static AnimatedSprite backIcon;
	static AnimatedSprite[] panels;
	static AnimatedSprite[] backgroundSprites;
	static Background bgTexture;
	static Background bgTextureAlt;
	static AnimatedSprite leftPanel;
	static AnimatedSprite rightPanel;
	static AnimatedSprite leftFx;
	static AnimatedSprite exitItem;
	int energy;
	int spawnTimer;
	boolean cursorActive = true;
	static int[] spriteX;
	static int[] spriteY;
	static int[] levelScores;
	static int[] moveTable;
	static int[] spriteFlags;
	static int[] actionTable;
	static LayerRenderer[] animationSets;
	static Fighter[] actorArray;
	static Fighter[] effectList;
	static boolean battleOver;
	static int hitFlagValue;
	static int cursorX;
	static int enemyCount;
	static int keysPressed;

	static int keysEdge;
	static int gameTime;
	static int bossTimer;
	static int hiScore;
	static int backgroundX;
	static int hitTimer;
	/**
	 * The class-level stream fields start null. Reading from them before one is assigned throws
	 * NullPointerException.
	 */
	static ByteArrayInputStream byteStream;
	static String currentPak;
	static int entryCount;
	static int[] dropTable;
	static int entryDataStart;
	static int[] damageLog;
	static boolean initialized2;
	static boolean hasSave;
	static boolean introDone;
	static boolean inputReady;
	static byte[][] compressedFrames;
	/**
	 * An MMAPI Player. It stays null until one is created and assigned.
	 */
	static Player musicPlayer;
	static int musicTrack;
	static byte[] copyBuffer;
	static Font smallFont;
	static Font largeFont;
	private Image cacheImage = null;
	static long nextTick;
	static boolean dialogOpen;
	static int fadeStep;
	static int loadProgress;
	static boolean blinking;
	static int unlockMask;
	boolean confirmLocked;
	/**
	 * Set per instance, so each newly constructed canvas starts with this true.
	 */
	private boolean startupPending = true;
	static byte[] extraBuffer;
	byte lastInputKey;
	int index;
	int cursor;
	int bounceCount;
	int animFrame;

	static byte volume;
	static byte nextState;

	static boolean isSplash;
	static Random random;
	static int randomSeed;

	static long lastTick;
	static byte[] bitmapData;
	static byte[] maskData;
	static byte[] nameBytes;
	static byte[] fontData;
	static Object lockObject;
	static short[] charMap;
	static short selectedSlot;
	static byte[] cellCounts;
	static short[] shortBuf;
	static short[] offsets;
	static Background backgroundImage;
	static boolean hasSecondary;
	static boolean secondaryFlag;
	static int cameraShake;
	static int creditsScroll;
	static int creditsOffset;
	static int barHeight;
	static int gridHeight;
	static int bulletSpeed;
	static int enemySpeed;
	static String[][] helpText;
	// Lines of the about screen
	String[] infoLines = new String[]{"游戏名称：", "唐伯虎外传之江南", "乱斗", "发行商：", "示例互动娱乐", "有限公司", "提供商：", "样例文化", "传媒工作室", "客服电话：", "4000000000", "客服邮箱：", "support@", "service.example"};
	static int roundTimer;
	static int opponentIndex;
	static int bonusDirection;
	static int colIndex;
	static int endTicks;
	static boolean taskDone;
	static boolean confirmed;
	static String playerName;
	static int eventCode;
	static String[] charNames;
	static String[] difficultyNames;
	static String[] onOffLabels;
	static String[] dialogTexts;
	static String[] hints;
	static String[] creditLines;
	static String[] lineTexts;
	static String[] characterNames;
	static String[] endingLines2;
	static String[] messages;
	static String[] achievementTexts;
	static String[] achievementTails;
	static String[] menuTexts;
	static byte[] clearFlags;
	static int busyCounter;
	static int frameSkip;
	static int defaultLives;
	static int delayTimer;
	static int bestRound;
	static int[] bestScores;
	static int[] bestScores2;
	static byte[] keys;
	static int maxCombo;
	static boolean debugMode;
	static boolean cheatEnabled;
	static boolean extraFlag;
	static boolean isDemoMode;
	static boolean battleStarted;
	static boolean fromBonusMenu;
}
