import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    static byte[][] labelBytes;

    static byte[][] frameData;

    static byte[][] mapData;

    static byte[] buffer2;

    static int cameraX;

    static int scrollOffset;

    static boolean loaded = false;

    static Image backgroundImage2 = null;

    static Image[] images = null;

    static int[][] frameIndex = (int[][]) null;

    static Graphics graphics = null;

    long lastFrameTime = 0;

    static long startTime = 0;

    static int frameCounter2 = 0;

    static int level2 = 0;

    static int lives = 0;

    long elapsed = 0L;

    static boolean initPending = true;

    static int activeMask = 0;

    static int menuIndex = 0;

    static int activeSlot = 0;

    static CharacterModel[] animSets;

    static Fighter[] actors;

    int continues;

    static int[] bitIndices;

    int[] characterStats = new int[2];

    static int[] bonusTotals;

    byte[] keyBuffer = new byte[2];

    int[] buffer = new int[4];

    static int mode;

    static int level;

    int baseHealth = 100;

    int cursorPos = 0;

    int menuCursor = 0;

    static int bossHp;

    static int coinCount;

    static int difficulty2;

    static int attackPower;

    static int difficulty;

    static boolean soundOn;

    static boolean vibrateOn;

    int bonusLevel = 0;

    static int currentPower;

    static byte currentTab;

    static int menuSelection;

    static int animStep2;

    static byte controlMode;

    static byte defaultState;

    static boolean paused;

    static int cpuMode;

    static boolean autoPlay;

    static boolean gameOver;

    static int comboCount2;

    static boolean initialized;

    static int comboCount3;

    static int lineHeight;

    static int frameTick;

    static long deadline;

    static int bestScore;

    static Background splashLoader;

    static Background resourceCache;

    static AnimatedSprite[] buttons;

    static AnimatedSprite arrowSprite;

    static AnimatedSprite countdownBanner;

    static AnimatedSprite buttonNode, backIcon;

    static AnimatedSprite[] panels;

    static AnimatedSprite[] backgroundSprites;

    static AnimatedSprite leftPanel;

    static Fighter[] actorArray;

    static int keysPressed;

    static int gameTime;

    static int backgroundX;

    static int backgroundY;

    static int[] damageLog;

    static boolean flagInit;

    static Font smallFont;

    static int fadeStep;

    static boolean blinking;

    static int unlockMask;

    private boolean startupPending = true;

    int index;

    int cursor;

    static byte gameState;

    static byte nextState;

    static boolean isSplash;

    static Random random;

    static int randomSeed;

    static long lastTick;

    static byte[] bitmapData;

    static Object lockObject;

    static Background backgroundImage;

    static boolean hasSecondary;

    static boolean pendingFlag;

    static int creditsScroll;

    static int creditsOffset;

    static int gridHeight;

    static int bulletSpeed;

    static int gameSubMode;

    static int bitIndex;

    static int colIndex;

    static boolean taskDone;

    static boolean confirmed;

    static String playerName;

    static int eventCode;

    static String[] hints;

    static String[] creditLines;

    static String[] achievementTexts;

    static String[] achievementTails;

    static String[] achievementFlags;

    static byte[] clearFlags;

    static int busyCounter;

    static int delayTimer;

    static int[] bestScores;

    static int[] bestScores2;

    static byte[] keys;

    static boolean cheatEnabled;

    static boolean secondMarkerSeen;

    static boolean isDemoMode;

    /**
     * Main menu for one frame. menuCursor runs 0..7 and wraps both ways. Confirming adds it to
     * cursorPos, and that sum picks the action.
     */
    private final void handleMainMenu() {
        drawSelectionMenu();
        graphics.setClip(0, 130, 128, 30);
        graphics.setColor(0xffffff);
        graphics.setFont(smallFont);
        graphics.drawString("\u9009\u62e9", 1, 155, 36);
        // While fadeStep is positive, input is discarded every frame, so keys act only once it has
        // counted down.
        if (fadeStep > 0)
            clearKeyState();
        fadeStep--;
        // Only bits set in keysPressed and clear in gameTime count, so a press acts once rather
        // than on every frame it is held.
        if ((keysPressed & ~gameTime & 0x8002) != 0) {
            if (menuCursor >= 7) {
                menuCursor = 0;
                return;
            }
            menuCursor++;
            if (menuCursor == 8)
                menuCursor++;
            return;
        }
        if ((keysPressed & ~gameTime & 0x201) != 0) {
            if (menuCursor > 0) {
                menuCursor--;
                return;
            }
            menuCursor = 7;
            return;
        }
        if ((keysPressed & ~gameTime & 0x201030) != 0) {
            frameCounter2 = 0;
            // cursorPos acts as an offset here. The value 9 is reached only when cursorPos was at
            // least 2 on entry, since menuCursor tops out at 7.
            cursorPos += menuCursor;
            resetState();
            comboCount2 = attackPower;
            bossHp = cursorPos;
            if (cursorPos == 0) {
                hasSecondary = true;
                stopMusic();
                mode = 0;
                continues = 2;
                gameState = 7;
                menuSelection = difficulty2;
                if (initialized) {
                    paused = true;
                    comboCount3 = 0;
                    return;
                }
            } else if (cursorPos == 9) {
                mode = 3;
                continues = 2;
                cameraX = 0;
                GameCanvas.buffer2 = null;
                frameData = (byte[][]) null;
                mapData = (byte[][]) null;
                new String(labelBytes[1 + mode]).toUpperCase();
                gameState = 7;
                menuSelection = difficulty2;
                gameState = 69;
                delayTimer = 200;
                GameCanvas.difficulty2 = 2;
                bonusLevel = 0;
                activeSlot = 0;
                keyBuffer[0] = 0;
                keyBuffer[1] = 0;
                if (initialized) {
                    paused = true;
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
                    menuSelection = difficulty2;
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
                    paused = true;
                    level = -1;
                    autoPlay = true;
                    gameOver = true;
                    GameCanvas.cpuMode = 9;
                    bitIndices[0] = 0;
                    characterStats[0] = 0;
                    bonusTotals[0] = 0;
                    bitIndices[1] = 0;
                    characterStats[1] = 2;
                    // Frees images 8 through 46 and asks for a collection before the next state
                    // loads its own.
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
                    controlMode = -1;
                    gameState = 15;
                    gameSubMode = 1;
                    coinCount = 0;
                    return;
                }
                if (cursorPos == 5) {
                    stopMusic();
                    controlMode = -1;
                    gameState = 15;
                    gameSubMode = 2;
                    return;
                }
                if (cursorPos == 7) {
                    stopMusic();
                    // Takes the menu offset back out, so cursorPos holds its entry value again.
                    cursorPos -= menuCursor;
                    defaultState = controlMode;
                    controlMode = gameState;
                    initPending = true;
                    gameState = 50;
                    animStep2 = 1;
                    lives = 1;
                    return;
                }
            }
        }
    }

    /**
     * One loading step per frame. cursorPos is the step number passed to runStep, which returns a
     * positive value while steps remain. Step 0 first drops images, fighter frames and profiles to
     * free memory.
     */
    private final void runLoadingScreen() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        splashLoader.load("/SplashInterface");
        splashLoader.setOffset(0, 50);
        backgroundImage.load("/stringc");
        backgroundImage.setOffset(0, 50);
        for (int i = 0; i < 4; i++) {
            frameIndex[41][i] = 0;
            frameIndex[39][i] = 0;
            frameIndex[45][i] = 0;
        }
        if (cursorPos == 0) {
            index = 8;
            while (index <= 46) {
                images[index] = null;
                index++;
            }
            actors[0].frames = null;
            actors[0].boxes = (short[][]) null;
            actors[1].frames = null;
            actors[1].boxes = (short[][]) null;
            clearProfile(0);
            clearProfile(1);
            animSets[0].reset();
            animSets[1].reset();
            stopMusic();
            System.gc();
        }
        if (runStep(cursorPos) > 0) {
            // The bar grows by 3 per step and stops growing after step 33, at width 99.
            if (cursorPos <= 33)
                drawLoadingBar(0 + 3 * cursorPos);
            cursorPos++;
            return;
        }
        // nextState -1, set by enterLoadingScreen, means no target was chosen, so state 5 follows.
        if (nextState != -1) {
            cursorPos = 0;
            gameState = nextState;
            // For state 10 the cursor starts on the first of nine entries whose unlockMask bit is
            // clear. If all nine are set, it stays at 0.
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
                // Keeps the larger of the stored best and the latest score for this character.
                bestScores2[actors[0].charIndex] = (bestScores2[actors[0].charIndex] < bestScores[actors[0].charIndex]) ? bestScores[actors[0].charIndex] : bestScores2[actors[0].charIndex];
                // The per-character count is capped at 100.
                if (keys[actors[0].charIndex] < 100)
                    keys[actors[0].charIndex]++;
                saveProgress();
                loadPack("/TILESET1.pak", 0, 6, 0, 0);
                loadPack("/TILESET1.pak", 1, 7, 0, 0);
                return;
            }
        } else {
            gameState = 5;
        }
    }

    /**
     * Prepares a loading pass. Three images are freed, the current state is kept in controlMode,
     * and nextState is reset to -1 so runLoadingScreen falls back to state 5 unless a target is
     * set.
     */
    private final void enterLoadingScreen() {
        GameCanvas.images[9] = null;
        GameCanvas.images[10] = null;
        GameCanvas.images[54] = null;
        backgroundImage.setOffset(0, 60);
        resourceCache.clear();
        backgroundSprites[1].setFrame(1);
        System.gc();
        controlMode = gameState;
        nextState = -1;
        creditsScroll = 0;
        creditsOffset = 0;
        gameState = 68;
        menuSelection = 0;
        cursorPos = 0;
    }

    /**
     * Maps bitIndices[1] to a level: 0–2 give 0, 3–5 give 1, 6–8 give 3, 12 gives 2, 11 gives 4,
     * and anything else gives 0.
     */
    private final int getDifficultyLevel() {
        if (bitIndices[1] == 0 || bitIndices[1] == 1 || bitIndices[1] == 2)
            return 0;
        if (bitIndices[1] == 3 || bitIndices[1] == 4 || bitIndices[1] == 5)
            return 1;
        if (bitIndices[1] == 6 || bitIndices[1] == 7 || bitIndices[1] == 8)
            return 3;
        if (bitIndices[1] == 12)
            return 2;
        if (bitIndices[1] == 11)
            return 4;
        return 0;
    }

    /**
     * Checks goals judged by standing state rather than by a single event. The goal number is
     * colIndex * 5 + bitIndex, 0..24; column 2, row 3 is goal 13.
     */
    private final void checkStageGoal() {
        int k;
        switch (k = colIndex * 5 + bitIndex) {
            case 3:
                if (currentPower <= 0) {
                    taskDone = true;
                    bulletSpeed = 0;
                }
                break;
            case 4:
                if (actors[0].gauge == 100) {
                    taskDone = true;
                    bulletSpeed = 0;
                }
                break;
            case 7:
                if (currentPower >= 20) {
                    taskDone = true;
                    bulletSpeed = 0;
                }
                break;
            // checkEventCondition sets eventCode to 999 when these goals break, so they succeed
            // only if that never happened.
            case 9:
            case 14:
            case 21:
                if (eventCode != 999) {
                    taskDone = true;
                    bulletSpeed = 0;
                }
                break;
            case 16:
                if (eventCode == 321) {
                    taskDone = true;
                    bulletSpeed = 0;
                }
                break;
            case 19:
                if (eventCode != 999 && currentPower <= 0) {
                    taskDone = true;
                    bulletSpeed = 0;
                }
                break;
            case 23:
                break;
            case 24:
                if (eventCode >= 1 && blinking && actors[0].health == 100) {
                    taskDone = true;
                    bulletSpeed = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Must run before each goal attempt, because checkEventCondition accumulates into eventCode
     * and the marker flags.
     */
    private final void resetStageCounters() {
        Fighter.completionCount = 0;
        bulletSpeed = 50;
        eventCode = 0;
        cheatEnabled = false;
        secondMarkerSeen = false;
        isDemoMode = false;
    }

    /**
     * Draws s in colour i with a one-pixel outline in colour j at (k, l), anchor i1. The eight
     * offset copies go first so the text drawn last stays on top.
     */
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
     * lives in eventCode (999 marks a broken condition; 321 and 432 mark progress) and in the
     * three marker flags, all cleared by resetStageCounters.
     */
    static final void checkEventCondition(int i, Fighter el) {
        // the low three bits of the event code carry its kind
        int kind = i & 0x7;
        int k = colIndex * 5 + bitIndex;
        int l = 0;
        switch (k) {
            case 0:
                if (actors[0].gauge >= 25 && actors[0].flags[1] == 131072) {
                    taskDone = true;
                    bulletSpeed = 50;
                }
                break;
            case 1:
                if (Fighter.completionCount > 0) {
                    confirmed = true;
                    playerName = "\u5b8c\u6210\u6b21\u6570: " + Fighter.completionCount;
                }
                if (Fighter.completionCount >= 3) {
                    confirmed = false;
                    taskDone = true;
                    bulletSpeed = 50;
                }
                break;
            case 2:
                if (kind == 2 && actors[0].pose - 3 == actors[0].counters[19]) {
                    taskDone = true;
                    bulletSpeed = 50;
                }
                break;
            case 4:
                break;
            case 5:
                if (actors[0].stamina > 50 && kind == 4 && el == actors[1]) {
                    taskDone = true;
                    bulletSpeed = 50;
                }
                break;
            case 6:
                if (!actors[1].onGround || !actors[1].airborne) {
                    taskDone = true;
                    bulletSpeed = 50;
                }
                break;
            case 7:
                if (currentPower < 30)
                    eventCode = 999;
                break;
            case 8:
                if (actors[1].stunTimer != 0 && actors[0].combo >= 5) {
                    taskDone = true;
                    bulletSpeed = 50;
                }
                break;
            case 9:
                if (i == 666 && el == actors[0] || Fighter.completionCount >= 1 && el == actors[0])
                    eventCode = 999;
                break;
            case 10:
                if (i == 888) {
                    taskDone = true;
                    bulletSpeed = 20;
                }
                break;
            case 11:
                if (!actors[1].onGround && !actors[1].airborne) {
                    taskDone = true;
                    bulletSpeed = 50;
                }
                break;
            case 12:
                if (i == 777 && el == actors[0]) {
                    taskDone = true;
                    bulletSpeed = 50;
                }
                break;
            case 13:
                if (actors[1].stunTimer != 1 && actors[1].health <= 0) {
                    taskDone = true;
                    bulletSpeed = 0;
                }
                break;
            case 14:
                // Goal 14 holds only while actor 0 keeps full health and no stamina. Anything else
                // breaks it.
                if (actors[0].health >= 100 && actors[0].stamina <= 0)
                    break;
                eventCode = 999;
                break;
            case 15:
                if ((actors[0].state.id == 55 || actors[0].state.id == 54) && actors[1].health <= 5) {
                    taskDone = true;
                    bulletSpeed = 50;
                }
                break;
            case 16:
                if (actors[1].shield > 0)
                    eventCode = 321;
                if (currentPower < 40)
                    eventCode = 999;
                break;
            case 17:
                if (actors[1].stunTimer != 0 && actors[0].combo >= 7) {
                    taskDone = true;
                    bulletSpeed = 50;
                }
                break;
            case 18:
                // Progress 432 must be recorded before a 777 event can complete goal 18.
                if (Fighter.specialCount > 0)
                    eventCode = 432;
                if (eventCode == 432 &&
                        i == 777 && el == actors[0] && actors[1].health < 5) {
                    taskDone = true;
                    bulletSpeed = 50;
                }
                break;
            case 19:
                if (actors[0].stunTimer != 0)
                    eventCode = 999;
                break;
            case 20:
                if (actors[0].stamina > 50 && kind == 4 && el == actors[1] && actors[1].health < 8) {
                    taskDone = true;
                    bulletSpeed = 50;
                }
                break;
            case 21:
                if (actors[0].state.id == 15 || actors[0].state.id == 16)
                    eventCode = 999;
                break;
            case 22:
                if (i == 777 && el == actors[0]) {
                    confirmed = true;
                    // Counts qualifying events; the goal completes on the third.
                    eventCode++;
                    playerName = "\u5b8c\u6210\u6b21\u6570: " + eventCode;
                }
                if (eventCode >= 3) {
                    confirmed = false;
                    taskDone = true;
                    bulletSpeed = 50;
                }
                break;
            case 23:
                // The three frames may be seen in any order and on different calls.
                if (leftPanel.animFrame == 46)
                    cheatEnabled = true;
                if (leftPanel.animFrame == 51)
                    secondMarkerSeen = true;
                if (leftPanel.animFrame == 52)
                    isDemoMode = true;
                if (cheatEnabled && secondMarkerSeen && isDemoMode) {
                    taskDone = true;
                    bulletSpeed = 0;
                }
                break;
            case 24:
                if (i == 777 && el == actors[0])
                    eventCode++;
                if (actors[0].health < 100)
                    eventCode = 999;
                break;
            default:
                break;
        }
    }

    /**
     * Goal grid. colIndex 0..4 is the page and stops at either end. bitIndex 0..4 selects a row
     * and 5 is the header row, where left and right change page. Up and down wrap through all six.
     */
    private final void drawMenu() {
        buttons[2].paintAt(graphics, 64, 13, GameCanvas.colIndex + 0);
        drawSprite(buttons[1], 100 + backgroundX, 100 + backgroundY);
        graphics.setClip(0, 0, 128, 160);
        for (int i = 0; i < 5; i++) {
            if ((clearFlags[GameCanvas.colIndex] & 1 << i) == 1 << i)
                buttons[2].paintAt(graphics, 64, 40 + i * 160 / 12, 24);
        }
        if (bitIndex == 5 && colIndex != 0) {
            drawSprite(buttonNode, 18 + backgroundX, 13 + backgroundY);
        } else {
            buttonNode.paintAt(graphics, 18, 13, 1);
        }
        if (colIndex != 4 && bitIndex == 5) {
            drawSpriteFlipped(backIcon, 110 + backgroundX, 13 + backgroundY, true);
        } else {
            buttonNode.paintFrameAt(graphics, 110, 13, 1, true);
        }
        if (bitIndex < 5)
            drawSprite(buttons[0], 64 + backgroundX, 40 + bitIndex * 160 / 12 + backgroundY);
        for (int j = 0; j < 5; j++) {
            buttons[2].paintAt(graphics, 64, 40 + j * 160 / 12, 5 + j);
            graphics.setClip(0, 0, 128, 160);
        }
        if ((keysPressed & ~gameTime & 0x8002) != 0) {
            bitIndex++;
            GameCanvas.gridHeight = 0;
        }
        if ((keysPressed & ~gameTime & 0x201) != 0) {
            bitIndex--;
            GameCanvas.gridHeight = 0;
        }
        if (bitIndex == 5) {
            if ((keysPressed & ~gameTime & 0x2008) != 0)
                colIndex++;
            if ((keysPressed & ~gameTime & 0x804) != 0)
                colIndex--;
        }
        // Clamping must follow the key handling and come before the text lookup, which indexes
        // with colIndex * 5 + bitIndex.
        if (colIndex == -1)
            colIndex = 0;
        if (bitIndex == 6)
            bitIndex = 0;
        if (bitIndex == -1)
            bitIndex = 5;
        if (colIndex == 5)
            colIndex = 4;
        if (bitIndex < 5) {
            graphics.setFont(smallFont);
            graphics.setClip(10, 120, 107, 40);
            drawOutlinedText(achievementTexts[colIndex * 5 + bitIndex], 0xffffff, 255, 0, 120, 20);
            drawOutlinedText(achievementTails[colIndex * 5 + bitIndex], 0xffffff, 255, 0, 132, 20);
            drawOutlinedText(achievementFlags[colIndex * 5 + bitIndex], 0xffffff, 255, 0, 140, 20);
        }
        graphics.setFont(smallFont);
        graphics.setClip(0, 130, 128, 30);
        drawOutlinedText("\u9009\u62e9", 0xffffff, 255, 0, 155, 36);
        drawOutlinedText("\u540e\u9000", 0xffffff, 255, 128, 155, 40);
    }

    public final void playEffect(int i, int j, int k, int l) {
        playEffectEx(i, j, k, l, false, false);
    }

    /**
     * Only kind 7 draws: it places panel j at (k, l), advances it and paints it. All other kinds
     * do nothing.
     */
    public final void playEffectEx(int i, int j, int k, int l, boolean flag, boolean flag1) {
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

    /**
     * flag goes to paintSprite as its third argument and flag1 as its second; drawSpriteFlipped
     * passes its flag as flag.
     */
    public final void drawSpriteOptions(AnimatedSprite animatedsprite, int i, int j, boolean flag, boolean flag1) {
        animatedsprite.setPosition(i, j);
        animatedsprite.updateIfActive();
        animatedsprite.paintSprite(graphics, flag1, flag);
    }
    GameCanvas() {
        setFullScreenMode(true);
        loadInitialResources();
    }

    /**
     * Leaving the splash state sets all nine low bits of activeMask before the repaint. showNotify
     * also calls this after resuming.
     */
    public final void requestRepaint() {
        if (isSplash) {
            isSplash = false;
            activeMask = 511;
        }
        repaint();
    }

    public final void pauseGame() {
        isSplash = true;
    }

    /**
     * Game thread. Each pass asks for one repaint and then yields until 100 ms have passed since
     * lastTick, so frames come at most ten per second. The loop ends once gameState is -1; music
     * and images are released before the MIDlet is destroyed.
     */
    public final void run() {
        // paint() draws nothing until this is cleared, so no frame runs before this thread has
        // started.
        startupPending = false;
        random = new Random(System.currentTimeMillis());
        while (gameState != -1) {
            lastTick = System.currentTimeMillis();
            if (!isSplash)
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

    /**
     * Resets every timestamp to now so time spent hidden does not count as elapsed game time. Keys
     * are cleared so a press held across the switch is dropped, and music restarts to match the
     * current state.
     */
    public final void showNotify() {
        initPending = true;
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
            loaded = true;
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
            animStep2 = 1;
        requestRepaint();
    }

    /**
     * isSplash stops both the run loop's repaints and paint itself until requestRepaint clears it.
     */
    public final void hideNotify() {
        pauseGame();
        stopMusic();
        clearKeyState();
    }

    /**
     * graphics is valid only during this call; helpers draw through the static field. An exception
     * from updateFrame is printed and swallowed, so the next frame still runs.
     */
    public final void paint(Graphics g) {
        if (startupPending)
            return;
        if (isSplash)
            return;
        graphics = g;
        try {
            updateFrame();
            System.out.println(new StringBuffer().append("bgY  ").append(backgroundY).toString());
            return;
        } catch (Exception ex) {
            Exception exception = ex;
            ex.printStackTrace();
        }
    }

    /**
     * Returns a value from i up to but not including j when j > i, and j when both are equal.
     * Example: randomRange(3, 7) yields 3 + seed % 4, one of 3 to 6.
     */
    public static final int randomRange(int i, int j) {
        if (j != i) {
            randomSeed = random.nextInt();
            // Keeps the remainder below from being negative.
            if (randomSeed < 0)
                randomSeed *= -1;
            return i + randomSeed % (j - i);
        } else {
            return j;
        }
    }

    /**
     * Packs state into bitmapData and stores it as record n of the "ROK" store. Layout: byte 0 is
     * the flag v, 1–4 buffer, 5–15 single-byte fields, 16–19 lineHeight, 20 frameTick. From 21
     * comes either the slot-2 tail (bonus total in 4 bytes, bonus level, two key bytes, both
     * gauges, ending at 29) or actor 0 health and difficulty2 at 21–22. Single-byte fields keep
     * only their low 8 bits, so values outside -128..127 do not survive. The whole array is
     * stored, including bytes past those filled here. Any exception ends the save silently.
     */
    final void saveRecord(boolean v, int n) {
        try {
            index = 1;
            cursor = 0;
            while (cursor < 4) {
                GameCanvas.bitmapData[index++] = (byte)buffer[cursor];
                ++cursor;
            }
            GameCanvas.bitmapData[index++] = (byte)level;
            GameCanvas.bitmapData[index++] = (byte)bitIndices[0];
            GameCanvas.bitmapData[index++] = (byte)characterStats[0];
            GameCanvas.bitmapData[index++] = (byte)bitIndices[1];
            GameCanvas.bitmapData[index++] = (byte)characterStats[1];
            GameCanvas.bitmapData[index++] = (byte)continues;
            GameCanvas.bitmapData[index++] = (byte)attackPower;
            GameCanvas.bitmapData[index++] = (byte)difficulty;
            GameCanvas.bitmapData[index++] = (byte)(vibrateOn ? 1 : 0);
            GameCanvas.bitmapData[index++] = (byte)(soundOn ? 1 : 0);
            GameCanvas.bitmapData[index++] = (byte)(initialized ? 1 : 0);
            // Big-endian order: 0x01020304 is stored as 01 02 03 04.
            GameCanvas.bitmapData[index++] = (byte)((lineHeight & 0xFF000000) >> 24);
            GameCanvas.bitmapData[index++] = (byte)((lineHeight & 0xFF0000) >> 16);
            GameCanvas.bitmapData[index++] = (byte)((lineHeight & 0xFF00) >> 8);
            GameCanvas.bitmapData[index++] = (byte)(lineHeight & 0xFF);
            GameCanvas.bitmapData[index++] = (byte)frameTick;
            if (n == 2) {
                GameCanvas.bitmapData[index++] = (byte)(bonusTotals[0] >> 24 & 0xFF);
                GameCanvas.bitmapData[index++] = (byte)(bonusTotals[0] >> 16 & 0xFF);
                GameCanvas.bitmapData[index++] = (byte)(bonusTotals[0] >> 8 & 0xFF);
                GameCanvas.bitmapData[index++] = (byte)(bonusTotals[0] & 0xFF);
                GameCanvas.bitmapData[index++] = (byte)bonusLevel;
                GameCanvas.bitmapData[index++] = keyBuffer[0];
                GameCanvas.bitmapData[index++] = keyBuffer[1];
                GameCanvas.bitmapData[index++] = (byte)actors[0].gauge;
                GameCanvas.bitmapData[index++] = (byte)actors[1].gauge;
            }
            else {
                GameCanvas.bitmapData[index++] = (byte)actors[0].health;
                GameCanvas.bitmapData[index++] = (byte)difficulty2;
            }
            // Record IDs start at 1 and are handed out in order, so a store holding n-1 records
            // gets record n from addRecord; otherwise record n is overwritten in place.
            final RecordStore openRecordStore = RecordStore.openRecordStore("ROK", true);
            // Saving slot 3 while only record 1 exists first adds a filler record with a zero
            // first byte, so the following add is given ID 3.
            if (n == 3 && openRecordStore.getNumRecords() == 1) {
                GameCanvas.bitmapData[0] = 0;
                openRecordStore.addRecord(GameCanvas.bitmapData, 0, GameCanvas.bitmapData.length);
            }
            // Set after the filler add above, so the filler always carries 0 here.
            GameCanvas.bitmapData[0] = (byte)(v ? 1 : 0);
            if (openRecordStore.getNumRecords() == n - 1) {
                openRecordStore.addRecord(GameCanvas.bitmapData, 0, GameCanvas.bitmapData.length);
            }
            else {
                openRecordStore.setRecord(n, GameCanvas.bitmapData, 0, GameCanvas.bitmapData.length);
            }
            openRecordStore.closeRecordStore();
        }
        catch (Exception ex) {
            return;
        }
    }
}
