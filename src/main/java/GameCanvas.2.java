import java.io.ByteArrayInputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Player;

/**
 * Every field except keyBuffer is static. All instances of this canvas therefore share one game
 * state, and that state lasts as long as the class stays loaded.
 */
public final class GameCanvas extends Canvas implements Runnable {
	byte[] keyBuffer = new byte[2];

	static {
		// This constructs a CharacterModel and drops it, so only constructor side effects remain.
		// Static blocks and static field initializers run in source order, so this runs before
		// characterModels below is created. The later blocks that construct and drop objects
		// follow the same order rule.
		new CharacterModel();
	}
	static CharacterModel[] characterModels = new CharacterModel[2];
	static {
		new LayerRenderer();
	}
	static LayerRenderer gameState2 = new LayerRenderer();

	static CharacterModel animSetB = new CharacterModel();

	static LayerRenderer animPlayerB = new LayerRenderer();

	static CharacterModel animSetA = new CharacterModel();
	static LayerRenderer animPlayerA = new LayerRenderer();
	static {
		new CharacterModel();
		new LayerRenderer();
	}

	static Fighter[] actors = new Fighter[2];
	static Fighter[] bullets = new Fighter[2];

	static int[] bitIndices = new int[2];
	static int[] characterModes = new int[2];
	static int[] bonusTotals = new int[2];
	static int[] bonusScore = new int[2];

    static int[] itemCounts = new int[7];
    static boolean bonusClaimed = false;

	static boolean allReady = false;

	static int mode = 0;

	static int level = 0;
	static int bossHp = -1;
	static int coinCount = 0;
	static int bulletCount = 0;
	static boolean ended = false;
	static int fireCooldown = 0;

	static int distance = 100;


	static int difficulty2 = 0;

	static int attackPower = 0x3;
	static int difficulty = 1;

	static boolean soundOn = false;
	static boolean vibrateOn = false;

	static int x = 0;

	static int targetIndex = -1;

	static int bannerTimer = -1;
	static int heldKey = -1;
	static int[] hitCounts = new int[2];
	static byte lifeLimit = 0xf;

	static int mapWidth = 0;
	static int guardCharge = 0;

	static int jumpCount = 0;

	static int menuSelection = 1;

	static int animStep2 = 0;
	static byte controlMode = 0x1;

	static boolean paused = false;

	static int comboCount = -1;
	static int cpuMode = 0x5;

	static boolean autoPlay = false;

	static boolean gameOver = false;
	static boolean cpuAssist = false;

	static boolean[] buttonsPressed = new boolean[9];

	static int drawPass = 0;
	static int comboCount2 = 0;

	static int flashFrames = 0;
	static boolean bonusAwarded = false;
	static int lastDuration = 0;
	 static boolean initialized = true;
	static int comboCount3 = 0;
	static int bgOffset = 0;
	static boolean optionFlag = false;
	/**
	 * All six of these arrays have ten entries, so an index valid for one is valid for all.
	 */
	static String[] names = new String[10];
	static int[] highScores = new int[10];
	static byte[] hiddenFlags = new byte[10];
	static String[] labels = new String[10];
	static char[] charBuffer = new char[10];
	static byte[] soundData = new byte[10];
	static int keyCount = 0;
	static int lineHeight = 0;
	static int frameTick = 0;
	static int hitStreak = 0;
	static int bossPhase = 0;
	static int stepCounter = 0;
    static boolean isRecording = false;
	/**
	 * Identity order from 0 to 12. That makes thirteen entries, the same count as codes1 and
	 * characterNames.
	 */
	static byte[] hitOrder = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };
	static byte[] guardFrames = new byte[] { 0, 0, 0, 0, 0, 0 };
	// unused local table
	static {
		byte[] stanceTable = new byte[] { 0x29, 0x1B, 0x28, 0x2F, 0x27, 0x2D,
				0x26, 0x2C, 0x2E, 0x2A, 0x24, 0x36, 0x25 };
	}

	static byte[] codes1 = new byte[] { 3, 8, 4, 6, 18, 19, 20, 5, 7, 4, 6, 6, 6 };
	// unused local table
	static {
		byte[] codes2 = new byte[] { 9, 10, 11, 12,21,22,23, 13, 14, 15 };
	}

	static byte[] imageData = new byte[] { 1, 12, 9,13,14,10,15, 7, 8};
	static byte[] dataBuf = new byte[] { 1, 0, 2, 0, 1, 0, 0x2 };

	/**
	 * Each row and each column is an ordering of 0, 1 and 2, so every value appears exactly once
	 * per row and once per column.
	 */
	static byte[][] animData = new byte[][] { { 1, 2, 0 }, { 2, 0, 1 }, { 0, 1, 2 }, };
	/**
	 * 0xffffffff is the int constant -1. That value fits in a byte, so the narrowing compiles
	 * without a cast and the field starts at -1.
	 */
	static byte pendingMove = 0xffffffff;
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
	 * Four rows of ten values each. The first column rises 8, 42, 60, 80 from row to row.
	 */
	static int[][] collisionMap = new int[][] {
			{ 0x8, 0x4, 0x4, 0x0, 0x4, 0x5, 0x0, 0xa, 0xf, 0x12 },
			{ 0x2a, 0x3, 0x4, 0x0, 0x6, 0x7, 0x0, 0x8, 0xb, 0x4 },
			{ 0x3c, 0x3, 0x4, 0x0, 0x7, 0x8, 0x0, 0x8, 0x8, 0xa },
			{ 0x50, 0x1, 0x2, 0x0, 0x3, 0x3, 0x0, 0x3, 0x4, 0x4 } };

	/**
	 * Rows have different lengths (5, 2, 3 and 2), so an index into a row has to stay within that
	 * row's own length.
	 */
	static byte[][] objectData = new byte[][] {
			{0,1,2,3,4},
			{0,5},
			{0,6,7},
			{8,9}
	};

	/**
	 * These values are 30, 45, 60, 99 and 0. charNames shows the same numbers as "30", "45", "60",
	 * "99" and "00", so the two arrays must be reordered or extended together.
	 */
	static short[] powerTable = new short[] { 0x1e, 0x2d, 0x3c, 0x63, 0x0 };

	static byte[] bonusTable = new byte[] { 0x1a, 0x2a, 0x34 };
	static long deadline = 0x0;
	static int bestScore=0;
	static {
		new Background();
	}
	static Background splashLoader = new Background();

	static Background resourceCache = new Background();

	static Background bgPool = new Background();
	static Background effectPool = new Background();
	static Background cacheStore = new Background();

	static Background hudPool = new Background();

	static Background fontImage = new Background();
	static {
		new Background();
	}

	static Background effectLoader = new Background();
	static Background buttonImage = new Background();
	static AnimatedSprite[] buttons = new AnimatedSprite[3];


	static AnimatedSprite panels[] = new AnimatedSprite[4];
	static AnimatedSprite[] backgroundSprites = new AnimatedSprite[3];
	static Background bgTexture = new Background();
	static Background bgTextureAlt = new Background();



	static AnimatedSprite leftPanel = new AnimatedSprite();
	static AnimatedSprite rightPanel = new AnimatedSprite();
	static AnimatedSprite leftFx = new AnimatedSprite();
	static AnimatedSprite exitItem = new AnimatedSprite();


	/**
	 * These per-slot arrays are all twelve long (0xc), so one index in 0 to 11 is valid for every
	 * one of them.
	 */
	static int[] spriteX = new int[0xc];
	static int[] spriteY = new int[0xc];
	static int[] levelScores = new int[0xc];
	static int[] moveTable = new int[0xc];
	static int[] spriteFlags = new int[0xc];
	static int[] actionTable = new int[0xc];
	static Fighter[] actorArray = new Fighter[0xc];
	static Fighter[] effectList = new Fighter[0xc];

	static boolean battleOver = false;
	static int hitFlagValue = 0;
	static int bossTimer = 0;
	static int hiScore = 0;
	static int backgroundX = 0;
	static int backgroundY = -30;
	static ByteArrayInputStream byteStream = null;
	static int[] dropTable = new int[50];
	static int[] damageLog = new int[50];
	static boolean initialized2 = false;
	static boolean hasSave = false;
	static boolean loadedFlag = false;

    static boolean inputReady = false;

	static byte[][] compressedFrames = (byte[][]) null;
	static Player musicPlayer = null;
	static int musicTrack = -1;
	static byte[] copyBuffer = new byte[1024];
	static Font smallFont = null, largeFont = null;
	static {
		// Only the plain small font and the bold medium font are kept. The other three getFont
		// results are discarded.
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL);
		smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
		largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	}
	static byte gameState = 0;
	static byte nextState = 1;
	static boolean isSplash = false;
	/**
	 * There is no initializer, so this stays null until assigned. Any call on it before then
	 * throws NullPointerException.
	 */
	static Random random;
	static int randomSeed = 0;
	static byte[] bitmapData = new byte[0x21];
	static byte[] maskData = new byte[0xcf];
	static byte[] nameBytes = new byte[6];
	static byte[] fontData = new byte[5];
	static Object lockObject = null;
	static short[] charMap = new short[64];
	static boolean hasSecondary = false;
	static boolean holdFlag = false;
	static int cameraShake = 0;
	static int creditsScroll = -50;
	static int creditsOffset = -60;
	static int barHeight = 0;
	static int gridHeight = 0;
	static int bulletSpeed = 120;
	static int enemySpeed = 0;

    /**
     * Eleven help pages, each with five to seven lines, and the last page is blank. Rows differ in
     * length, so a fixed line count of seven would overrun the five-line pages.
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

	static int fadeTimer = 0;
	static int gameSubMode = 0;
	static int bitIndex = 5;
	static int colIndex = 0;
	static int endTicks = 0;
	// unused local table
	static {
		int[] logicWidths = new int[] { 0x4, 0x4, 0x4, 0x4, 0x4, 0x4, 0x4 };
	}
	static boolean taskDone = false;

	static boolean confirmed = false;
	static String playerName = "";
	static int eventCode = 0;
    /**
     * Display strings for powerTable, matched index by index.
     */
    static String[] charNames = new String[]{"30","45","60","99","00"};
    static String[] difficultyNames = new String[]{"1","2","3"};
    static String[] onOffLabels = new String[]{"开","关"};
    static String[] dialogTexts = new String[]{"最大","普通"};
    static String[] hints = new String[]{"时间","局数","自动防御","必杀槽","教学","音乐"};
    // unused local text tables
    static {
        String[] statLabels = new String[]{"击中岩石总数：","击中怪物总数：","击中率","完胜","总分","评价"};
        String[] creditLines = new String[]{"平民","见习","士兵","骑士","圣骑士","神"};
    }
    static String[] endingLines = new String[]{"体力","时间","完美度","奖励","总分"};
    static String[] textLines = new String[]{"","","","","","","",""};
    /**
     * Thirteen entries. Indices 9 and 10 are empty strings and show no name.
     */
    static String[] characterNames = new String[]{"夺命书生：","唐伯虎：","秋香：",
                                            "由丽百合子：","蒂娜：","王雅威：",
                                            "阿瑞斯：","雅典娜：","阿喀琉斯：",
                                            "","",
                                            "奥丁狂战士：","奥丁"};
    static String[] endingLines2 =new String[]{"你会输的很难看","你到此为止了","我不会手下留情",
    												"不会让你痛苦太久",
    												"你会输的很难看","天下武学唯我不败"};

    static String[] messages = new String[]{"请连续按5轻攻击","请按8发出重攻击",
    										"请按0发一级必杀","长按0发二级必杀",
    										"长按0发三级必杀","按两次前冲投技","请在受到攻击时按","请在受到攻击前按",
    										"请按*键进行挑衅","防御（后）反击","5打回飞行道具"};
    /**
     * Each achievement sentence is split across three parallel arrays. The entry here continues
     * with the entry at the same index in achievementTails, then in achievementFlags. For example,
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
     * and achievementFlags.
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
    /**
     * Third piece of each achievement sentence, mostly empty strings. Those leave the sentence as
     * text plus tail. It needs 25 entries, like the other two arrays.
     */
    static String[] achievementFlags = new String[]{"","","","","","","","","",
    												"胜利","","","","",
													"手获胜","","胜利","","防御反击”结束对手获得胜利",
													"并获得胜利","","","","","且“体力全满”状态获胜"};
    /**
     * clearFlags, bestScores, bestScores2 and keys each hold five entries, the same count as
     * powerTable and charNames.
     */
    static byte[] clearFlags = new byte[]{0,0,0,0,0,};
    static int busyCounter = 10;
    static int frameSkip = 0;
    static int defaultLives = 2;
    static int delayTimer = 200;
    static int bestRound = 0;
	static int[] bestScores  = new int[]{0,0,0,0,0};
	static int[] bestScores2 = new int[]{0,0,0,0,0};
    static byte[] keys = new byte[]{0x00,0x00,0x00,0x00,0x00,};
    static int  maxCombo = 0;
    static boolean debugMode = false;


	static boolean cheatEnabled = false;
	static boolean altFlag = false;
	static boolean isDemoMode = false;

	static boolean battleStarted = false;
	static boolean fromBonusMenu = false;
}
