import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static boolean matchResumed = false;
    static boolean newRecord = false;
    static InputStream resourceStream;
    static short[][] animFrames;
    static short[][] animOffsets;
    static byte[][] texts;
    static byte[][] animData;
    static byte[] charBuffer;
    static int resumeState;
    static int pausedState;
    static int menuIndex;
    static Image bufferImage = null;
    static Image[] images = null;
    static Graphics gfx = null;
    static int tickCount = 0;
    long lastTick = 0L;
    static long now = 0L;
    static int delayTimer = 0;
    static int frameCounter = 0;
    static boolean readyFlag = false;
    static boolean secondElapsed = false;
    long lastSecond = 0L;
    static Object message = null;
    static boolean blink = true;
    static int hintId = -1;
    static int hintTimer = -1;
    static int messageTimer = -1;
    static int menuPos = 0;
    static boolean showPrompt = false;
    static int frameIndex = 0;
    static CharacterData[] characters;
    static Fighter[] fighters;
    static int[] selected;
    static int[] specialChars;
    int[] options = new int[2];
    int[] charVariants = new int[2];
    static int[] scores;
    static int[] statCounters;
    byte[] roundWins = new byte[2];
    static boolean vsMode;
    static int gameMode;
    static int stage;
    int loadProgress = 0;
    int stateStep = 0;
    int stepOffset = 0;
    static int resumeStep;
    static int optionIndex;
    static boolean optionChanged;
    static int roundResult;
    static int difficulty;
    static int volume;
    static int roundsSetting;
    static boolean fullPower;
    int roundsToWin = 0;
    int roundsPlayed = 0;
    static int timer;
    static int resultCode;
    byte unlockFlags = 3;
    static byte pauseFlag;
    static int choice;
    static byte prevState;
    static boolean practiceMode;
    static boolean bonusFlag;
    static int savedVolume;
    static boolean extraMode;
    static int savedOption;
    static boolean showLoading;
    static int[] records;
    static char[] recordWins;
    static byte[] flags;
    static int totalTime;
    static int winStreak;
    static int playHours;
    static int playMinutes;
    static int playSeconds;
    static boolean firstRun;
    static byte[] saveData;
    static byte[] stateData;
    static byte[][] stageTable;
    static int[][] aiLevels;
    static byte[] baseLevels;
    static ImagePack splashPack;
    static ImagePack hudPack;
    static ImagePack textPack2;
    static ImagePack menuPack;
    static ImagePack textPack;
    static ImagePack arrowPack;
    static ImagePack logoPack;
    static Sprite menuSprite;
    static Sprite textSprite;
    static Sprite titleSprite;
    static Sprite cursorSprite;
    static Sprite[] hudSprites;
    static Sprite[] panelSprites;
    static Sprite pauseSprite;
    static Sprite effectSprite;
    static Sprite flashSprite;
    static Effect[] effects;
    static Fighter[] extraFighters;
    static int keysDown;
    static int keysPrev;
    static int shakeX;
    static int shakeY;
    static String tipText;
    static boolean soundOnEdit;
    static boolean soundOn;
    static boolean vibraOnEdit;
    static boolean vibraOn;
    static Font font;
    private Image logoImage = null;
    static int menuItems;
    static int timeLimit;
    static int stageCount;
    boolean ready;
    int firstChar;
    int secondChar;
    int variant;
    static byte state;
    static byte nextState;
    static long startTime;
    static Object lock;
    static int comboCount;
    static int wipeX;
    static int wipeY;
    static int bgIndex;
    static int loadCounter;
    static int oppIndex;
    static int missionIndex;
    static int missionGroup;
    static int unlockedGroups;
    static boolean missionMet;
    static boolean missionActive;
    static String[] lines;
    static byte[] missionFlags;
    static int gaugeValue;
    static int slideOffset;
    static int roundNumber;
    static int[] table;
    static int[] bestScores;
    static byte[] useCounts;
    static boolean holdFlag;
    static boolean autoPlay;

    // Per-frame update: advances timers, then runs the current state's logic.
    // (keysDown & ~keysPrev) holds the keys newly pressed this frame.
    final void updateFrame() {
        now = System.currentTimeMillis();
        secondElapsed = false;
        // tickCount advances at most once per frame, and only when more than 25 ms have passed, so
        // it runs at no more than about 40 ticks a second however fast frames come. The one-second
        // check sits inside the tick branch and can only fire on a frame that also ticks.
        // secondElapsed stays true for just that one frame.
        if (now - lastTick > 25L) {
            tickCount++;
            lastTick = now;
            if (now - lastSecond > 1000L) {
                secondElapsed = true;
                lastSecond = now;
            }
        }
        // blink flips on every frame, not every tick, so its rate follows the frame rate.
        blink = !blink;
        pollKeys();
        // The frame-based timers freeze in states 2, 3, 50 and 64. They count frames, not ticks. A
        // value of -1 means idle, and the hint or message is cleared on the frame its timer drops
        // below zero.
        if (state != 2 && state != 3 && state != 50 && state != 64) {
            if (delayTimer >= 0) {
                delayTimer--;
            }
            if (hintTimer >= 0) {
                hintTimer--;
                if (hintTimer < 0) {
                    hintId = -1;
                }
            }
            if (messageTimer >= 0) {
                messageTimer--;
                if (messageTimer < 0) {
                    message = null;
                }
            }
        }
        System.out.println(new StringBuffer().append("state:").append(state).toString());
        switch (state) {
            case 0:
                {
                    // Logo sequence while resources load
                    if (stateStep < 40) {
                        if (logoImage == null) {
                            try {
                                gfx.setColor(0);
                                gfx.fillRect(0, 0, 128, 160);
                                logoImage = Image.createImage("/logo.png");
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                        // Anchor 17 is HCENTER | TOP, so the logo is centred horizontally and its
                        // top sits at 80 minus half its height, which centres it on the 128x160
                        // screen.
                        gfx.drawImage(logoImage, 64, 80 - logoImage.getHeight() / 2, 17);
                    } else if (stateStep == 40) {
                        logoImage = null;
                        try {
                            gfx.setColor(0);
                            gfx.fillRect(0, 0, 128, 160);
                            logoImage = Image.createImage("/logo.png");
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                        gfx.drawImage(logoImage, 64, 80 - logoImage.getHeight() / 2, 17);
                    } else if (stateStep == 80) {
                        logoImage = null;
                        try {
                            gfx.setColor(0);
                            gfx.fillRect(0, 0, 128, 160);
                            logoImage = Image.createImage("/logo1.png");
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                        gfx.drawImage(logoImage, 64, 80 - logoImage.getHeight() / 2, 17);
                    } else if (stateStep == 120) {
                        logoImage = null;
                        try {
                            // The third logo is drawn on a white background (0xFFFFFF), while the
                            // earlier ones use black.
                            gfx.setColor(16777215);
                            gfx.fillRect(0, 0, 128, 160);
                            logoImage = Image.createImage("/logo2.png");
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                        gfx.drawImage(logoImage, 64, 80 - logoImage.getHeight() / 2, 17);
                    }
                    // Loading is split by step. Steps 0 to 20 go to loadPart, and later steps pass
                    // stateStep - 21 to loadResource, so step 21 asks for resource 0. The state
                    // leaves 0 only after loadResource has returned -1 and stateStep has passed
                    // 160, so the logo shows for at least 161 frames even if loading finishes
                    // early.
                    int result = 0;
                    if (stateStep < 21) {
                        loadPart(stateStep);
                    } else {
                        result = loadResource(stateStep - 21);
                    }
                    if (result != -1) {
                        stateStep++;
                    } else {
                        stateStep++;
                        if (stateStep > 160) {
                            state = 1;
                            logoPack.release();
                            logoImage = null;
                            System.gc();
                        }
                    }
                    System.out.println(new StringBuffer().append("loadstate=").append(stateStep).toString());
                    return;
                }
            case 1:
                gfx.setClip(0, 0, 128, 160);
                gfx.setColor(0);
                gfx.fillRect(0, 0, 128, 160);
                gfx.setColor(16777215);
                gfx.setFont(font);
                gfx.drawString("\u63095\u952e\u7ee7\u7eed", 64, 105, 17);
                if ((keysDown & ~keysPrev & 0x201) != 0) {
                    return;
                }
                if ((keysDown & ~keysPrev & 0x8002) != 0) {
                    return;
                }
                if ((keysDown & ~keysPrev & 0x201010) != 0) {
                    resetMenu();
                    // On first run the volume defaults to 2 and is saved immediately.
                    if (firstRun) {
                        volume = 2;
                        saveRecords();
                    }
                    state = 65;
                    loadData(1, 0);
                    bgIndex = random(1, 5);
                    random(0, 4);
                    // soundOn and vibraOn are both derived from choice before choice is reset to
                    // 0, so this order matters.
                    soundOn = choice == 0;
                    vibraOn = choice == 0;
                    choice = 0;
                    stateStep = 0;
                    playMusic(2, 1, 100);
                    return;
                }
                break;
            case 2:
                updateTitle();
                return;
            case 4:
                bufferImage = Image.createImage(128, 160);
                initGame();
                return;
            case 5:
                {
                    loadData(1, 0);
                    splashPack.load("/SplashInterface");
                    splashPack.loadRange(0, 50);
                    arrowPack.load("/jian");
                    arrowPack.loadRange(0, 6);
                    // Music is not restarted when coming from state 65, because the transition out
                    // of state 1 already started the same track.
                    if (prevState != 65) {
                        playMusic(2, 1, 100);
                    }
                    // resumeStep of -1 starts the menu at step 0. Any other value resumes at
                    // resumeStep - stepOffset.
                    if (resumeStep == -1) {
                        stateStep = 0;
                    } else {
                        stateStep = resumeStep - stepOffset;
                    }
                    state = 6;
                    message = null;
                    menuItems = 3;
                    resetMenu();
                    // Both score slots, the round wins, roundsPlayed and winStreak are cleared
                    // here, so every return to the main menu begins a new match record.
                    int[] scores1 = scores;
                    int[] scores2 = scores;
                    byte[] wins = roundWins;
                    roundWins[1] = 0;
                    wins[0] = 0;
                    roundsPlayed = 0;
                    winStreak = 0;
                    scores2[1] = 0;
                    scores1[0] = 0;
                    // There is no break after this block, so execution falls through into state 6
                    // and the menu updates on the same frame.
                    prevState = state;
                }
            case 6:
                updateMenu();
                return;
            case 7:
                if (stateStep == 0) {
                    initNameEntry();
                    return;
                }
                updateNameEntry();
                return;
            case 8:
                {
                    titleSprite.setAction(2);
                    cursorSprite.setAction(5);
                    playMusic(1, -1, 100);
                    state = 9;
                    stateStep = 0;
                    readyFlag = false;
                    resetSelection();
                    loadData(2, 0);
                    menuPack.load("/interfaceII4");
                    menuPack.loadRange(0, 0);
                    menuSprite = new Sprite(-1, -1, 2, -1, menuPack, false);
                }
            case 9:
                specialChars[0] = -1;
                specialChars[1] = -1;
            case 10:
                updateCharSelect();
                return;
            case 11:
                updateModeSelect();
                return;
            case 12:
                state = 13;
                stateStep = 0;
                soundOnEdit = soundOn;
                vibraOnEdit = vibraOn;
            case 13:
                updateOptions();
                return;
            case 15:
                menuIndex = 0;
                state = 16;
                optionIndex = 0;
                optionChanged = false;
                resetSelection();
            case 16:
                updateHelp();
                return;
            case 17:
                ready = true;
                updateAbout();
                return;
            case 18:
                freeImages();
                tipText = null;
                System.gc();
                gfx.setClip(0, 0, 128, 160);
                gfx.setColor(0);
                gfx.fillRect(0, 0, 128, 160);
                firstChar = selected[0];
                secondChar = selected[1];
                // Character 6 is only taken for player one when no special choice is stored yet.
                // For player two it is always recorded in specialChars[1].
                if (specialChars[0] == -1 && firstChar == 6) {
                    specialChars[0] = 6;
                    selected[0] = 6;
                    firstChar = selected[0];
                }
                if (secondChar == 6) {
                    specialChars[1] = 6;
                    selected[1] = 6;
                    secondChar = selected[1];
                }
                // variant is options[0] capped at 1.
                variant = options[0] > 1 ? 1 : options[0];
                // Each character owns two consecutive variant slots. Character 3 uses slot 6 plus
                // the random offset.
                charVariants[0] = (firstChar << 1) + random(0, 2);
                charVariants[1] = (secondChar << 1) + random(0, 2);
            // States 18 and 19 share the setup below. State 18 adds a full resource release and a
            // fresh character pick first.
            case 19:
                loadProgress = 0;
                state = 20;
                if (gameMode == 2) {
                    bonusFlag = false;
                    practiceMode = false;
                }
                // Before loading, practice mode, or stage 1 with bonusFlag, stores options[1] in
                // savedOption and forces it to 2. Mode 2 clears both flags first, so it never
                // takes this path.
                if (practiceMode || stage == 1 && bonusFlag) {
                    savedOption = options[1];
                    options[1] = 2;
                }
                if (!vsMode && !showLoading && gameMode != 6) {
                    flushScreen();
                    return;
                }
                drawProgress(0);
                return;
            case 20:
                freeImages();
                try {
                    DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/anim.bin"));
                    // readAnim is called until it returns false. Any exception silently ends
                    // reading, and the state still advances, so a missing or short file leaves the
                    // animation tables partly filled.
                    while (readAnim(stream)) {}
                    stream.close();
                } catch (Exception ex) {}
                state = 21;
                stateStep = 0;
                return;
            case 21:
                textPack.load("/wenzi");
                textPack.loadRange(0, 3);
                textSprite = new Sprite(-1, -1, 6, 2, textPack, true);
                if (loadFighter(0, stateStep) > 0) {
                    loadProgress++;
                    stateStep++;
                } else {
                    stateStep = 0;
                    state = 22;
                }
                flushScreen();
                if (!vsMode && !showLoading && gameMode != 6) {
                    flushScreen();
                    return;
                }
                if (practiceMode) {
                    // The percentage uses integer division. Practice mode loads only one fighter,
                    // so its divisor is half the normal one: 13 steps show 100% in practice mode
                    // and 50% otherwise.
                    drawProgress(loadProgress * 100 / 13);
                    return;
                }
                drawProgress(loadProgress * 100 / 26);
                return;
            case 22:
                // The back buffer is resized to 78x123 here. States 4, 43 and 49 recreate it at
                // full screen size before it is used full screen again.
                bufferImage = Image.createImage(78, 123);
                if (gameMode == 0) {
                    // With bit 0x10 of unlockFlags clear, the second character comes from the
                    // stage table. With it set, a random 1 or 2 style pick is used and is shifted
                    // up by one when firstChar is 0.
                    if ((unlockFlags & 0x10) == 0) {
                        firstChar = pickOpponent();
                        secondChar = stageTable[stage][1];
                    } else {
                        firstChar = pickOpponent();
                        secondChar = random(0, 2) + 1;
                        if (firstChar == 0) {
                            secondChar++;
                        }
                    }
                } else {
                    firstChar = random(0, 4);
                    secondChar = 0;
                }
                if (loadFighter(1, stateStep) > 0) {
                    loadProgress++;
                    stateStep++;
                    flushScreen();
                    loadCounter = 0;
                    // Drop cached animation data of characters that are not in this match
                    for (int idx = 3; idx <= 5; idx++) {
                        int[] order = {4, 3, 5};
                        if (idx != order[selected[0]] && idx != order[selected[1]]) {
                            Sprite.frameCache[idx] = null;
                            Sprite.moduleCache[idx] = null;
                            Sprite.sequenceCache[idx] = null;
                        }
                    }
                    if (!vsMode && !showLoading && gameMode != 6) {
                        return;
                    }
                    drawProgress(40);
                    return;
                }
                showLoading = false;
                stateStep = 0;
                state = 23;
                return;
            case 23:
                // The short-circuit means practice mode never calls loadData here. Moving to state
                // 26 still needs a positive result outside practice mode, unless loadCounter
                // passes 25 first.
                if (practiceMode || loadData(0, secondChar) > 0) {
                    stateStep = 0;
                    state = 26;
                }
                flushScreen();
                if (vsMode || showLoading || gameMode == 6) {
                    drawProgress(loadProgress * 100 / 11);
                }
                hudPack.load("/interfaceII2");
                hudPack.loadRange(0, 0);
                hudSprites[3] = new Sprite(-1, -1, 0, -1, hudPack, false);
                hudSprites[1] = new Sprite(-1, -1, 0, 0, hudPack, true);
                hudSprites[2] = new Sprite(-1, -1, 0, -1, hudPack, true);
                hudSprites[0] = new Sprite(-1, -1, 0, 5, hudPack, true);
                images[1] = null;
                loadCounter++;
                // After 26 frames in this state the match starts even if loadData has not yet
                // returned a positive value.
                if (loadCounter > 25) {
                    state = 26;
                    return;
                }
                break;
            case 26:
                images[58] = null;
                images[57] = null;
                images[56] = null;
                menuPack.release();
                fighters[0].anim.charData = characters[0];
                fighters[0].charData = characters[0];
                fighters[0].anim.setAction(0);
                fighters[0].charIndex = selected[0];
                fighters[1].anim.charData = characters[1];
                fighters[1].charData = characters[1];
                fighters[1].anim.setAction(0);
                fighters[1].charIndex = selected[1];
                // Full power always starts both fighters at 100. Otherwise power resets to 0 only
                // on a fresh match or before its first round, so a resumed match keeps the
                // fighters' power.
                if (fullPower) {
                    fighters[0].power = 100;
                    fighters[1].power = 100;
                } else if (!matchResumed || roundsPlayed == 0) {
                    fighters[0].power = 0;
                    fighters[1].power = 0;
                }
                if (stage == 0 && !matchResumed) {
                    totalTime = 0;
                    winStreak = 0;
                }
                state = 27;
                return;
            case 27:
                fighters[0].aiControlled = false;
                fighters[0].setControl(0);
                if (gameMode == 4) {
                    fighters[1].aiControlled = false;
                    fighters[0].setControl(1);
                    fighters[1].setControl(2);
                } else if (gameMode == 5) {
                    fighters[1].aiControlled = false;
                    fighters[1].setControl(3);
                } else {
                    fighters[1].aiControlled = true;
                    fighters[1].setControl(3);
                }
                if (practiceMode) {
                    fighters[1].aiControlled = false;
                    fighters[0].setControl(0);
                    fighters[1].setControl(3);
                }
                if (gameMode == 2) {
                    roundsToWin = 1;
                } else {
                    // roundsSetting is stored zero-based, so a setting of 1 needs 2 round wins.
                    // Mode 2 always plays to one round win.
                    roundsToWin = roundsSetting + 1;
                }
                // The AI level accumulates across stages, because it is assigned only at stage 0
                // and added to on every later stage. In mode 0 the per-stage increment comes from
                // aiLevels[difficulty][stage + 1]. In modes 1 and 2 the increment is (100 - base)
                // / 21 with integer division, so a base of 40 adds 2 per stage, and the result is
                // capped at 100.
                if (gameMode == 0) {
                    if (stage == 0) {
                        fighters[1].level = aiLevels[difficulty][stage];
                    }
                    fighters[1].level += aiLevels[difficulty][stage + 1];
                    comboCount = 0;
                } else if (gameMode == 2 || gameMode == 1) {
                    if (stage == 0) {
                        fighters[1].level = baseLevels[difficulty];
                    }
                    fighters[1].level += (100 - baseLevels[difficulty]) / 21;
                    if (fighters[1].level > 100) {
                        fighters[1].level = 100;
                    }
                }
                // firstChar is borrowed as the loop index and ends at 7, so its earlier value is
                // gone after this state.
                firstChar = 0;
                while (firstChar < 7) {
                    statCounters[firstChar] = 0;
                    firstChar++;
                }
                if (!matchResumed) {
                    roundWins[0] = 0;
                    roundWins[1] = 0;
                }
                state = 28;
                return;
            case 28:
                updateFight();
                return;
            case 29:
                // This falls through, so state 29 runs updateKo on the same frame after
                // updateRoundEnd.
                updateRoundEnd();
            case 48:
                updateKo();
                return;
            case 30:
            case 46:
                updateRoundIntro();
                return;
            case 32:
                updateRoundResult();
                return;
            case 33:
                if (roundResult == 0 || roundResult == 1) {
                    roundsPlayed++;
                }
                // The match goes on to another round only while neither side has roundsToWin wins
                // and vsMode is off. With vsMode set, the match always ends after a single round.
                if (roundWins[0] < roundsToWin && roundWins[1] < roundsToWin && !vsMode) {
                    state = 28;
                } else {
                    state = 34;
                }
                // timeLimit - timer is the time used in this round and adds to totalTime. Only
                // round results 0 and 1 count toward roundsPlayed, and only result 0 extends
                // winStreak.
                totalTime += timeLimit - timer;
                if (roundResult == 0) {
                    winStreak++;
                }
                if (gameMode == 0 || gameMode == 2) {
                    saveGame(true, gameMode == 0 ? 2 : 3);
                }
                fighters[0].anim.setAction(0);
                fighters[1].anim.setAction(0);
                return;
            case 34:
                updateMatchEnd();
                return;
            case 35:
                // Pause menu: resume or quit
                gfx.setClip(0, 0, 128, 160);
                gfx.setColor(0);
                gfx.fillRect(0, 0, 128, 160);
                gfx.setColor(16777215);
                cursorSprite.frame = 0;
                cursorSprite.frameTick = 0;
                // Cursor rows are 18 pixels apart: y is 98 for item 0 and 116 for item 1.
                cursorSprite.paint(gfx, 32, 107 + stateStep * 18 - 9, 0);
                if (loadCounter == 0) {
                    pauseSprite.setAction(14);
                    loadCounter++;
                }
                pauseSprite.setPosition(64 + shakeX, 80 + shakeY);
                pauseSprite.update();
                pauseSprite.setClip(0, 0, 128, 160);
                pauseSprite.render(gfx, false, false);
                gfx.setClip(0, 80, 128, 80);
                gfx.setFont(font);
                gfx.drawString("\u9009\u62e9", 1, 155, 36);
                gfx.drawString("\u8fd4\u56de\u6e38\u620f", 64, 107, 33);
                gfx.drawString("\u7ed3\u675f\u6e38\u620f", 64, 125, 33);
                gfx.setColor(0);
                gfx.fillRect(0, 128, 128, 30);
                // (keysDown & ~keysPrev) keeps only the keys newly pressed this frame, so holding
                // a key toggles the selection once.
                if ((keysDown & ~keysPrev & 0x201) != 0) {
                    stateStep = stateStep == 1 ? 0 : 1;
                }
                if ((keysDown & ~keysPrev & 0x8002) != 0) {
                    stateStep = stateStep == 1 ? 0 : 1;
                    return;
                }
                if ((keysDown & ~keysPrev & 0x401010) != 0) {
                    // Quitting saves first and then passes through state 47 with nextState 36 and
                    // a 5-frame delay. Resuming goes through state 18, which frees and reloads all
                    // match resources.
                    if (stateStep == 1) {
                        saveGame(false, 2);
                        nextState = 36;
                        delayTimer = 5;
                        state = 47;
                    } else {
                        resumeState = pausedState;
                        state = 18;
                    }
                    System.gc();
                    return;
                }
                break;
            case 36:
                showPrompt = false;
                if (delayTimer >= 0) {
                    gfx.setClip(0, 0, 128, 160);
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, 128, 160);
                    gfx.setColor(16777215);
                }
                saveGame(false, gameMode == 0 ? 2 : 3);
                // This state stays put while delayTimer is still counting and none of the masked
                // keys is newly pressed.
                if (delayTimer >= 0 && (keysDown & ~keysPrev & 0x1030) == 0 || state == 55 || state == 56) {
                    break;
                }
                // A new high score in mode 0 or a best streak in mode 2 returns straight to the
                // menu, before newRecord is checked.
                if (gameMode == 0 && isHighScore(scores[0]) || gameMode == 2 && isBestStreak(winStreak)) {
                    state = 5;
                    return;
                }
                if (newRecord) {
                    new String(texts[1 + gameMode]).toUpperCase();
                    state = 7;
                } else {
                    state = 5;
                }
                newRecord = false;
                winStreak = 0;
                return;
            case 43:
                {
                    // The player's character data is loaded only once. Later visits reuse
                    // charBuffer while it is non-null.
                    if (charBuffer == null) {
                        loadCharData(selected[0]);
                    }
                    stateStep = 3;
                    bufferImage = Image.createImage(128, 160);
                    textPack2.load("/wenzi2");
                    textPack2.loadRange(0, 8);
                    loadData(1, 0);
                    titleSprite.setAction(0);
                    cursorSprite.setAction(0);
                    try {
                        DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/anim.bin"));
                        while (readAnim(stream)) {}
                        stream.close();
                    } catch (Exception ex) {}
                    state = 44;
                    return;
                }
            case 44:
                updateMissionList();
                return;
            case 45:
                updateMission();
                return;
            case 47:
                gfx.setClip(0, 0, 128, 160);
                gfx.setColor(0);
                gfx.fillRect(0, 0, 128, 160);
                // Leaving the match restores the volume saved in savedVolume, then returns to
                // state 4, which recreates the back buffer and calls initGame.
                releaseResources(10);
                volume = savedVolume;
                freeImages();
                state = 4;
                stateStep = 0;
                return;
            case 49:
                {
                    // Mission result screen
                    drawBackground();
                    drawFighters();
                    drawHud();
                    int unused = 0;
                    if (missionMet && roundResult == 0) {
                        // Each mission sets its own bit in its group's flag byte. A group counts
                        // as complete once its low four bits are all set (15).
                        missionFlags[missionGroup] |= 1 << missionIndex;
                        // unlockedGroups is set to the completed group plus one. For example,
                        // completing group 1 gives 2. Completing group 4 or higher leaves it
                        // unchanged.
                        if ((missionFlags[missionGroup] & 0xf) == 15) {
                            unlockedGroups = missionGroup < 4 ? missionGroup + 1 : unlockedGroups;
                        }
                        gfx.setClip(0, 0, 128, 160);
                        gfx.setColor(16777215);
                        gfx.setFont(font);
                        drawText("\u4efb\u52a1\u5b8c\u6210\uff0c\u63095\u8fd4\u56de\u4efb\u52a1\u5217\u8868", 16777215, 255,
                                64, 73, 17);
                        saveRecords();
                    } else if (missionMet && roundResult == 1) {
                        gfx.setClip(0, 0, 128, 160);
                        gfx.setColor(16777215);
                        gfx.setFont(font);
                        drawText("\u4efb\u52a1\u672a\u5b8c\u6210\uff0c\u672a\u8d62\u5f97\u6bd4\u8d5b", 16777215, 255, 64, 73,
                                17);
                        drawText("\u8bf7\u63095\u8fd4\u56de\u4efb\u52a1\u5217\u8868", 16777215, 255, 64, 93, 17);
                    } else if (!missionMet) {
                        gfx.setClip(0, 0, 128, 160);
                        gfx.setColor(16777215);
                        gfx.setFont(font);
                        drawText("\u4efb\u52a1\u6761\u4ef6\u672a\u5b8c\u6210", 16777215, 255, 64, 73, 17);
                        drawText("\u8bf7\u63095\u8fd4\u56de\u4efb\u52a1\u5217\u8868", 16777215, 255, 64, 93, 17);
                        missionActive = false;
                    } else {
                        gfx.setClip(0, 0, 128, 160);
                        gfx.setColor(16777215);
                        gfx.setFont(font);
                        drawText("\u4efb\u52a1\u672a\u5b8c\u6210", 16777215, 255, 64, 73, 17);
                        drawText("\u8bf7\u63095\u8fd4\u56de\u4efb\u52a1\u5217\u8868", 16777215, 255, 64, 93, 17);
                        missionActive = false;
                    }
                    if ((keysDown & ~keysPrev & 0x400000) == 0 && (keysDown & ~keysPrev & 0x1010) == 0) {
                        break;
                    }
                    bufferImage = Image.createImage(128, 160);
                    state = 43;
                    freeImages();
                    return;
                }
            case 50:
            case 64:
                updateRanking();
                return;
            case 51:
                {
                    stopSound();
                    new StringBuffer().append(new String(texts[115])).append(twoDigits(playHours)).append(new String(texts[114]))
                            .append(twoDigits(playMinutes)).append(new String(texts[114])).append(twoDigits(playSeconds)).toString();
                    new StringBuffer().append(new String(texts[116])).append(winStreak).toString();
                    new StringBuffer().append(new String(texts[117])).append(formatScore(records[0])).toString();
                    if (gameMode == 0 && scores[0] > records[0]) {
                        new StringBuffer().append(new String(texts[117])).append(formatScore(scores[0])).toString();
                    } else if (gameMode == 2 && winStreak > recordWins[0]) {
                        new StringBuffer().append(new String(texts[117])).append(winStreak).append(" ")
                                .append(new String(texts[winStreak > 1 ? 201 : 202])).toString();
                    }
                    new String(texts[120]);
                    if ((keysDown & ~keysPrev & 0x400000) != 0) {
                        if (newRecord) {
                            new String(texts[1 + gameMode]).toUpperCase();
                            state = 7;
                        } else {
                            state = 5;
                        }
                        newRecord = false;
                        winStreak = 0;
                    }
                    loadData(1, 0);
                    message = null;
                }
            case 52:
                gfx.setClip(0, 0, 128, 160);
                gfx.setColor(0);
                gfx.fillRect(0, 0, 128, 160);
                gfx.drawImage(bufferImage, shakeX, shakeY, 20);
                gfx.setColor(0);
                gfx.setClip(0, 0, 128, 160);
                gfx.setColor(16777215);
                gfx.setFont(font);
                gfx.drawString("\u6e38\u620f\u7ed3\u675f", 64, 53, 17);
                gfx.drawString("\u8fd4\u56de", 128, 155, 40);
                if ((keysDown & ~keysPrev & 0x20000) != 0) {
                    if (newRecord) {
                        new String(texts[1 + gameMode]).toUpperCase();
                        state = 7;
                    } else {
                        state = 5;
                    }
                    newRecord = false;
                    winStreak = 0;
                    return;
                }
                break;
            case 53:
            case 54:
                updateStageSelect();
                return;
            case 55:
            case 56:
            case 57:
                gfx.setClip(0, 0, 128, 160);
                gfx.setColor(0);
                gfx.fillRect(0, 0, 128, 160);
                gfx.setClip(0, 16, 128, 128);
                drawMenuBackground();
                gfx.setColor(16777215);
                gfx.setFont(font);
                gfx.setClip(0, 130, 128, 30);
                gfx.drawString("\u540e\u9000", 1, 155, 36);
                gfx.drawString("\u9009\u62e9", 128, 155, 40);
                if ((keysDown & ~keysPrev & 0x40381c) != 0) {
                    // Modes other than 0 and 2 go straight to character select. Modes 0 and 2 pick
                    // stage-select state 53 below difficulty 2 and state 54 otherwise.
                    if (gameMode != 0 && gameMode != 2) {
                        state = 8;
                        return;
                    }
                    if (difficulty < 2) {
                        state = 53;
                        return;
                    }
                    state = 54;
                    return;
                }
                break;
            case 58:
                {
                    // New game or continue saved game
                    frameCounter++;
                    drawMenuBackground();
                    int unusedA = 0;
                    int unusedB = 0;
                    drawText("\u65b0\u6e38\u620f", 16777215, 255, 64, 80, 33);
                    drawText("\u8fd4\u56de\u6e38\u620f", 16777215, 255, 64, 99, 33);
                    gfx.drawString("\u786e\u5b9a", 1, 155, 36);
                    gfx.drawString("\u8fd4\u56de", 128, 155, 40);
                    if ((keysDown & ~keysPrev & 0x400000) != 0) {
                        state = 5;
                        return;
                    }
                    if ((keysDown & ~keysPrev & 0x8203) != 0) {
                        // choice alternates between 0 and 1. Confirming with 0 goes to state 59,
                        // and any other value loads the saved game.
                        choice = (choice + 1) % 2;
                        return;
                    }
                    if ((keysDown & ~keysPrev & 0x401010) != 0) {
                        if (choice == 0) {
                            state = 59;
                            return;
                        }
                        loadGame(true, gameMode == 0 ? 2 : 3);
                        return;
                    }
                    break;
                }
            case 59:
                drawMenuBackground();
                gfx.setClip(0, 0, 128, 160);
                gfx.setColor(0);
                firstChar = 80;
                gfx.fillRect(0, firstChar, 128, 80);
                if ((keysDown & ~keysPrev & 0x400000) != 0) {
                    state = 58;
                    return;
                }
                if ((keysDown & ~keysPrev & 0x400000) != 0) {
                    int[] scores1 = scores;
                    int[] scores2 = scores;
                    winStreak = 0;
                    scores2[1] = 0;
                    scores1[0] = 0;
                    saveGame(false, gameMode == 0 ? 2 : 3);
                    new String(texts[1 + gameMode]).toUpperCase();
                    state = 7;
                    return;
                }
                break;
            case 65:
                updateIntro();
                return;
            case 67:
                updateCredits();
                return;
            case 68:
                gfx.setColor(0);
                gfx.setClip(0, 0, 128, 160);
                // Each frame the wipe moves 8 pixels across and 5 down, and it ends once wipeY
                // reaches 24. Starting from 0 that takes 5 frames, at wipeY 25.
                wipeX += 8;
                wipeY += 5;
                if (32 - wipeY <= 8) {
                    state = 5;
                    return;
                }
                break;
            case 69:
                updateGallery();
                return;
            case 70:
                updateCharList();
                return;
            case 71:
                updateCharInfo();
                return;
            case 72:
                // Character usage statistics
                gfx.drawImage(bufferImage, 0, 0, 20);
                drawSprite(panelSprites[0], 64, 127);
                panelSprites[2].paint(gfx, 64, 8, 45);
                // Going back restarts the gallery's slide-in by setting slideOffset to 200.
                if ((keysDown & ~keysPrev & 0x400000) != 0) {
                    menuPack.release();
                    state = 69;
                    slideOffset = 200;
                    return;
                }
                gfx.setClip(0, 0, 128, 160);
                gfx.setFont(font);
                drawText("\u540e\u9000", 16777215, 255, 128, 160, 40);
                drawText("\u4f7f\u7528\u6b21\u6570", 16777215, 255, 64, 40, 65);
                drawText("\u6700\u9ad8\u5206", 16777215, 255, 107, 40, 65);
                // Rows are 16 pixels apart (160 / 10), giving y from 56 to 120 for the five
                // characters.
                for (int idx = 1; idx <= 5; idx++) {
                    drawText(new StringBuffer().append("").append(useCounts[idx - 1]).toString(), 16777215, 255, 64,
                            40 + idx * 160 / 10, 65);
                    drawText(new StringBuffer().append("").append(bestScores[idx - 1]).toString(), 16777215, 255, 107,
                            40 + idx * 160 / 10, 65);
                }
                // The panel slides in by 10 pixels per frame until slideOffset reaches 0.
                if (slideOffset > 0) {
                    slideOffset -= 10;
                    return;
                }
                break;
            case 73:
                updateUnlock();
                return;
            case 74:
                gfx.setClip(21, 53, 86, 53);
                gfx.setColor(0);
                gfx.fillRect(21, 53, 86, 53);
                gfx.setFont(font);
                drawText("\u60a8\u5df2\u89e3\u9501\u8be5\u4eba\u7269", 16777215, 255, 64, 70, 65);
                drawText("\u8bf7\u6309\u4efb\u610f\u952e\u8fd4\u56de", 16777215, 255, 64, 90, 65);
                // Any newly pressed key returns to the character list.
                if ((keysDown & ~keysPrev) != 0) {
                    state = 70;
                }
                break;
            default:
                break;
        }
    }
}
