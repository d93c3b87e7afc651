import java.io.IOException;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Screens here are methods picked by the value of gameState. All of them draw through the shared
 * static graphics on a 128x160 layout, with the fight band clipped to y 35..145.
 */
public final class GameCanvas extends Canvas implements Runnable {
  static short[][] animDurations;
  static int layerDepth;
  static boolean loaded = false;
  static Image[] images = null;
  static Graphics graphics = null;
  static int animTick = 0;
  static long startTime = 0L;
  static int stateTimer = 0;
  static int frameCounter2 = 0;
  static int animStep2 = 0;
  static int dataCount = 0;
  static boolean cursorMoved = false;
  long elapsed = 0L;
  static Object focusedObject = null;
  static boolean allowRedraw = true;
  static boolean initPending = true;
  static int selectedItem = -1;
  static int selectedIndex = -1;
  static int activeMask = 0;
  static int menuIndex = 0;
  static int hintTimer = 0;
  static boolean isClipped = false;
  static int activeSlot = 0;
  static LayerRenderer gameState2;
  static Fighter[] actors;
  static Fighter[] bullets;
  static int[] bitIndices;
  int[] characterStats = new int[2];
  static int[] bonusTotals;
  static int[] bonusScore;
  static int[] itemCounts;
  byte[] keyBuffer = new byte[2];
  static boolean allReady;
  int[] buffer = new int[4];
  static int mode;
  static int level;
  int baseHealth = 100;
  int cursorPos = 0;
  static int difficulty2;
  static int attackPower;
  static boolean vibrateOn;
  int bonusLevel = 0;
  static int currentPower;
  static int roundCounter;
  byte difficulty3 = 3;
  static byte pendingState;
  static int menuSelection;
  static int subState;
  static byte controlMode;
  static byte defaultState;
  static boolean paused;
  static int comboCount;
  static int cpuMode;
  static boolean autoPlay;
  static boolean gameOver;
  static boolean cpuAssist;
  static int drawPass;
  static int comboCount2;
  static byte[] soundData;
  static int counterO;
  static byte[] imageData;
  static byte[] dataBuf;
  static byte[][] animData;
  static short[] powerTable;
  static Background cacheStore;
  static AnimatedSprite bannerSprite;
  static AnimatedSprite buttonNode;
  static AnimatedSprite backIcon;
  static AnimatedSprite[] panels;
  static AnimatedSprite[] backgroundSprites;
  static AnimatedSprite leftPanel;
  static AnimatedSprite rightPanel;
  boolean autoSave = true;
  static int cursorX;
  static int keysPressed;
  static int gameTime;
  static int bossTimer;
  static int hiScore;
  static int backgroundX;
  static int backgroundY;
  static Font smallFont;
  private Image exitImage = null;
  static boolean dialogOpen;
  static int elapsedTime;
  static boolean blinking;
  static int unlockMask;
  boolean confirmLocked;
  int index;
  int cursor;
  int bounceCount;
  int animFrame;
  static byte gameState;
  static long lastTick;
  static Object lockObject;
  static boolean hasSecondary;
  static int cameraShake;
  static int creditsScroll;
  static int creditsOffset;
  static int barHeight;
  static int optionPage;
  static String[] hints;
  static String[] creditLines;
  static String[] endingLines;
  static String[] characterNames;
  static String[] endingLines2;
  static int busyCounter;
  static int[] bestScores;
  static boolean cheatEnabled;
  static boolean battleStarted;

  /**
   * Pause menu with five entries (0..4). Leaving it hands control back to the state saved in
   * controlMode.
   */
  private final void handlePauseMenu() {
    drawOverlay();
    // A key counts only when its bit is set in keysPressed and clear in gameTime. Every input test
    // in this file uses that same mask form.
    if ((keysPressed & ~gameTime & 0x8002) != 0) {
      // Moves forward through 0..4 and wraps from 4 back to 0.
      menuSelection = (menuSelection + 1) % 5;
      animStep2 = 0;
    } else if ((keysPressed & ~gameTime & 0x400000) != 0) {
      gameState = controlMode;
      animStep2 = -1;
      focusedObject = lockObject;
    } else if ((keysPressed & ~gameTime & 0x201) != 0) {
      // Moves backward and wraps from 0 to 4.
      menuSelection--;
      if (menuSelection < 0) {
        menuSelection = 4;
      }
      animStep2 = 0;
    } else if ((keysPressed & ~gameTime & 0x201010) != 0
        || menuSelection >= 1 && menuSelection <= 3 && (keysPressed & ~gameTime & 0x280c) != 0) {
      switch (menuSelection) {
        case 0:
          // resume the interrupted state
          gameState = controlMode;
          animStep2 = -1;
          focusedObject = lockObject;
          break;
        case 1:
          animStep2 = 0;
          vibrateOn = !vibrateOn;
          break;
        case 2:
          // Entries 2 and 4 push a level: defaultState keeps the old controlMode and controlMode
          // keeps this pause state, so leaving 64 or 50 can come back here.
          defaultState = controlMode;
          controlMode = gameState;
          initPending = true;
          gameState = 64;
          subState = 1;
          dataCount = 1;
          break;
        case 3:
          gameState = 16;
          battleStarted = true;
          optionPage = 2;
          break;
        case 4:
          defaultState = controlMode;
          controlMode = gameState;
          gameState = 50;
          subState = 1;
          dataCount = 1;
          break;
        default:
          break;
      }
    }
    // Only true after a resume. The saved state is restored with a full redraw mask (511), and the
    // menu is not drawn on that tick.
    if (gameState == controlMode) {
      restoreState();
      activeMask = 511;
      drawOverlay();
      return;
    }
    if (animStep2 == 3) {
      menuSelection = 0;
    }
    renderMenu();
    loaded = false;
    // animStep2 counts down and stops at -1. Resetting it to 0 allows one more step.
    if (animStep2 < 0) {
      return;
    }
    animStep2--;
  }

  /**
   * Intro of a fight: the arena slides down, then the fighters appear, then name cards and a
   * banner lead into state 30.
   */
  private final void drawVersusScreen() {
    // The fighters animate only once the slide-in has reached cursorPos 1.
    if (cursorPos != 0) {
      actors[0].updateFrame();
      actors[1].updateFrame();
    }
    graphics.setClip(0, 35, 128, 110);
    graphics.setColor(0);
    graphics.fillRect(0, 35, 128, 110);
    drawArena();
    if (cursorPos != 0) {
      panels[3].setClip(0, 35, 128, 110);
      panels[3].paintAt(graphics, bullets[0].posX - backgroundX, 137, 42);
      panels[3].paintAt(graphics, bullets[1].posX - backgroundX, 137, 42);
      bullets[0].syncToPartner();
      bullets[1].syncToPartner();
      // The two portraits are always leftPanel for slot 0 and rightPanel for slot 1. Only their
      // flip depends on which fighter is further left.
      if (bullets[0].posX < bullets[1].posX) {
        drawSpriteFlipped(leftPanel, bullets[0].posX, bullets[0].posY, false);
        drawSpriteFlipped(rightPanel, bullets[1].posX, bullets[1].posY, true);
      } else {
        drawSpriteFlipped(leftPanel, bullets[0].posX, bullets[0].posY, true);
        drawSpriteFlipped(rightPanel, bullets[1].posX, bullets[1].posY, false);
      }
    }
    drawOverlay();
    if (gameState == 48 && !allReady) {
      graphics.setClip(0, 0, 128, 160);
    }
    // The step of 2 stops only on exactly 20, so the start must differ from 20 by an even amount.
    // From the -68 set in startRound it takes 44 frames.
    if (backgroundY != 20) {
      backgroundY += 2;
    }
    // backgroundY first turns positive at 2, after 35 frames from -68. That switches on the
    // fighters and starts a 60-tick timer.
    if (backgroundY > 0 && cursorPos == 0) {
      cursorPos = 1;
      stateTimer = 60;
    } else if (backgroundY == 20 && !autoSave) {
      autoSave = true;
    }
    if (cursorPos == 0) {
      return;
    }
    // Name cards for side 0 and then side 1. cameraShake counts the confirm presses up to 2, and
    // the second press moves on to state 29.
    if (gameState == 48 && stateTimer == -1) {
      if (cameraShake == 0) {
        graphics.setFont(smallFont);
        drawOutlinedText(characterNames[bitIndices[0]], 16777215, 255, 4, 45, Graphics.TOP | Graphics.LEFT);
        drawOutlinedText(endingLines2[bitIndices[0]], 16777215, 255, 4, 62, Graphics.TOP | Graphics.LEFT);
      }
      if (cameraShake == 1) {
        graphics.setFont(smallFont);
        drawOutlinedText(characterNames[bitIndices[1]], 16777215, 255, 128, 45, Graphics.TOP | Graphics.RIGHT);
        drawOutlinedText(endingLines2[bitIndices[1]], 16777215, 255, 128, 60, Graphics.TOP | Graphics.RIGHT);
      }
      if (((keysPressed & ~gameTime & 0x400000) != 0 || (keysPressed & ~gameTime & 0x10) != 0
          || (keysPressed & ~gameTime & 0x1000) != 0) && cameraShake < 2) {
        cameraShake++;
      }
      if (cameraShake == 2) {
        gameState = 29;
        stateTimer = 60;
      }
    }
    // In state 29, timer values 60..21 show banner frame 9+bonusLevel and 20..1 show frame 6; 0
    // moves to state 30. Each frame is set only on the exact values 60 and 20.
    if (gameState == 29) {
      if (stateTimer > 20) {
        if (stateTimer == 60) {
          bannerSprite.setFrame(9 + bonusLevel);
        }
        graphics.setClip(0, 0, 128, 160);
        // Modes 5 and 2 skip the first banner. The clip is widened to the full screen only for the
        // banner, then narrowed back to the fight band.
        if (mode != 5 && mode != 2) {
          drawSprite(bannerSprite, 64 + backgroundX, 80 + backgroundY);
          graphics.setClip(0, 35, 128, 110);
        }
      } else if (stateTimer > 0) {
        if (stateTimer == 20) {
          bannerSprite.setFrame(6);
        }
        graphics.setClip(0, 0, 128, 160);
        drawSprite(bannerSprite, 64 + backgroundX, 80 + backgroundY);
        graphics.setClip(0, 35, 128, 110);
      } else {
        gameState = 30;
        activeMask = 0;
        if (mode == 5) {
          stateTimer = 20;
        }
      }
    }
    cursorX = 0;
  }

  /**
   * Resets both fighters and all per-round counters, then picks the intro state from the mode and
   * the pause flags.
   */
  private final void startRound() {
    creditsScroll = 200;
    leftPanel.visible = false;
    rightPanel.visible = false;
    leftPanel.flipped = false;
    rightPanel.flipped = false;
    loaded = false;
    blinking = false;
    selectedIndex = -1;
    selectedItem = -1;
    autoSave = false;
    backgroundX = 16;
    backgroundY = 17;
    // bossTimer and hiScore keep the starting background offsets 16 and 17.
    bossTimer = backgroundX;
    hiScore = backgroundY;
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
    actors[0].pendingMove = -1;
    actors[0].hitbox.enabled = true;
    if (mode == 2 && (level != 0 || bonusLevel != 0)) {
      // carry the remaining health over, plus a bonus for the early levels
      actors[0].health = baseHealth;
      // Works out to (11 - level) * 5. For example, level 3 gives a bonus of 40, and level 11 or
      // higher gives none. The total is capped at 100.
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
    actors[1].pendingMove = -1;
    actors[1].hitbox.enabled = true;
    actors[1].health = 100;
    actors[0].setAction(0);
    // When allReady is set, fighter 1 keeps its current action and frame.
    if (!allReady) {
      actors[1].setAction(0);
    }
    actors[0].updateFrame();
    if (!allReady) {
      actors[1].updateFrame();
    }
    // This reads powerTable with attackPower before the branch below forces it to 4. comboCount2
    // keeps the old attackPower, or 2 in mode 3.
    elapsedTime = currentPower = powerTable[attackPower];
    bullets[1] = actors[1];
    bullets[0] = actors[0];
    // Mode 0 or 3 at level 1 with gameOver set always takes the scripted branch below.
    if ((mode == 0 || mode == 3) && level == 1 && gameOver) {
      paused = true;
    }
    if (paused && (mode == 0 || mode == 6 || mode == 3)) {
      gameState = 46;
      comboCount2 = attackPower;
      if (mode == 3) {
        comboCount2 = 2;
      }
      attackPower = 4;
      actors[1].comboHits = 0;
      actors[0].comboHits = 0;
      comboCount = 0;
      stateTimer = 50;
      loadStage();
      cpuAssist = false;
      // The start positions are set again after loadStage.
      actors[0].posX = backgroundX + 32;
      actors[1].posX = backgroundX + 128 - 32;
      if (bonusLevel == 0) {
        if (level == 0) {
          cpuMode = 5;
          autoPlay = true;
          gameOver = false;
        } else if (level == 1) {
          cpuMode = 4;
          paused = true;
          autoPlay = false;
          gameOver = true;
        }
        actors[1].controllable = false;
        actors[0].setPose(0);
        actors[1].setPose(3);
      }
      drawPass = 3;
    } else if (mode == 0) {
      stateTimer = -1;
      gameState = 48;
      backgroundY = -68;
      playTrack(0, 1, 100);
    } else {
      stateTimer = -1;
      gameState = 29;
      backgroundY = -68;
      playTrack(0, 1, 100);
    }
    if (mode == 3 && !paused && !allReady && bonusLevel == 0) {
      gameState = 29;
    }
  }

  /**
   * Chooses the opponent for this level from a per-mode table. Codes 11..14 fill draw slots
   * buffer[0..3], and code 15 means a mirror or the first unused character.
   */
  private final void pickOpponent() {
    if (mode == 3) {
      index = imageData[level];
    } else if (mode == 0) {
      index = animData[bitIndices[0]][level];
    } else {
      index = level % 7;
      index = dataBuf[index];
    }
    // Slot code 11..14 maps to buffer[index - 11], giving slot 0..3.
    if (index >= 11 && index <= 14) {
      if (mode == 2 && level >= 7) {
        characterStats[1] = 1 - characterStats[0];
        bitIndices[1] = buffer[index - 11];
      } else if (mode == 0 && (index == 12 || index == 11)) {
        bitIndices[1] = index;
        if (bitIndices[1] == bitIndices[0]) {
          characterStats[1] = 1 - characterStats[0];
        } else {
          characterStats[1] = 0;
        }
      } else {
        // random opponent that differs from the player and the ones already drawn
        int candidate;
        // On a clash the method returns without changing bitIndices[1] or gameState, so nothing is
        // picked on this call. Slot 12 checks slot 0, 13 checks 0..1, and 14 checks 0..2.
        if ((candidate = randomRange(0, 6)) == bitIndices[0]) {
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
        bitIndices[1] = candidate;
        buffer[index - 11] = bitIndices[1];
      }
    } else if (index == 15) {
      // Players 7 and 8 get the first id 0..6 that is missing from buffer[0..3]. If none is
      // missing, bounceCount keeps its previous value.
      if (bitIndices[0] == 7 || bitIndices[0] == 8) {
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
        bitIndices[1] = bounceCount;
      } else {
        characterStats[1] = 1 - characterStats[0];
        bitIndices[1] = bitIndices[0];
      }
    } else {
      bitIndices[1] = index;
      if (bitIndices[1] == bitIndices[0]) {
        // Same character on both sides: the second side gets the other characterStats value.
        characterStats[1] = 1 - characterStats[0];
      } else {
        characterStats[1] = 0;
      }
    }
    if (level != 0) {
      // Opponents 9 and 10 set allReady, which leads to state 20 instead of 18.
      if (bitIndices[1] != 9 && bitIndices[1] != 10) {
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
        updateSave(true, mode == 0 ? 2 : 3);
        return;
      }
    } else {
      if (mode == 0 || mode == 2) {
        updateSave(true, mode == 0 ? 2 : 3);
      }
      cursorMoved = true;
      cursorPos = 0;
      gameState = 10;
      // This overwrites the 0 written just above.
      cursorPos = bitIndices[1];
    }
  }

  /**
   * Character select for the player (state 9) and the opponent (state 10). cursor 1 means moved, 2
   * or 3 means confirmed.
   */
  private final void handleCharacterSelect() {
    gameState2.facingRight = true;
    drawFrame();
    // Back returns to state 5 and clears difficulty3 bits 4 and 8 before saving.
    if ((keysPressed & ~gameTime & 0x400000) != 0) {
      dialogOpen = false;
      gameState = 5;
      loadSettings();
      if ((difficulty3 & 4) != 0) {
        difficulty3 &= ~4;
      }
      if ((difficulty3 & 8) != 0) {
        difficulty3 &= ~8;
      }
      saveRecord();
      return;
    }
    cursor = 0;
    if (gameState == 10 && mode != 1 && mode != 5) {
      // The computer's pick is checked every 4th tick. The first check moves the cursor onto the
      // pick, and the next check confirms it.
      if (gameState == 10 && (mode == 0 || mode == 3 || mode == 1 || mode == 2) && (animTick & 3) == 0) {
        if (bitIndices[1] == cursorPos) {
          animFrame = bitIndices[1];
          cursor = 2 + characterStats[1];
          if (mode == 3) {
            cursorPos = randomRange(0, 5);
            animFrame = cursorPos;
          }
        } else {
          cursorPos = bitIndices[1];
        }
      }
    } else {
      if (cursorMoved || (keysPressed & ~gameTime & 0x804) != 0) {
        // In mode 3, position 11 steps straight to 9.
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
              // Stays within the current group of four, for example 4 -> 7 and 5 -> 4. The loop
              // stops on a position whose unlockMask bit is clear, and makes at most three steps.
              cursorPos = cursorPos / 4 * 4 + (cursorPos - 1 + 4) % 4;
            }
            index++;
          }
        }
      }
      if (cursorMoved || (keysPressed & ~gameTime & 0x2008) != 0) {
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
      if ((keysPressed & ~gameTime & 0x201010) != 0) {
        cursor = 2;
      } else if ((keysPressed & ~gameTime & 0x20020) != 0) {
        cursor = 3;
      }
      // Confirming while difficulty3 bit 4 or 8 is set clears those bits and saves. cursor is kept
      // across loadSettings.
      if (cursor > 1 && (difficulty3 & 4) != 0 || cursor > 1 && (difficulty3 & 8) != 0) {
        int savedCursor = cursor;
        loadSettings();
        if ((difficulty3 & 4) != 0) {
          difficulty3 &= ~4;
        }
        if ((difficulty3 & 8) != 0) {
          difficulty3 &= ~8;
        }
        saveRecord();
        cursor = savedCursor;
      }
      if (cursorPos == 9 && cursor == 1) {
        animFrame = 0;
      }
    }
    if (cursor > 1) {
      if (gameState == 9) {
        // Pick 9 is stored as 12.
        if (animFrame == 9) {
          animFrame += 3;
        }
        bitIndices[0] = animFrame;
        // Confirm key 2 gives characterStats 0, and key 3 gives 1.
        characterStats[0] = cursor == 2 ? 0 : 1;
      } else if (gameState == 10) {
        if (animFrame == 9) {
          animFrame += 3;
        }
        bitIndices[1] = animFrame;
        characterStats[1] = 1 - characterStats[0];
        if (mode == 5) {
          characterStats[1] = 2;
        }
        allowRedraw = false;
        drawFrame();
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
      // Images 8..46 and both sprite sheets are dropped before System.gc, so the fight can load
      // into the freed memory.
      while (index <= 46) {
        images[index] = null;
        index++;
      }
      images[9] = null;
      actors[0].spriteSheet = null;
      actors[0].frameData = (short[][]) null;
      images[10] = null;
      actors[1].spriteSheet = null;
      actors[1].frameData = (short[][]) null;
      cacheStore.release();
      stopMusic();
      System.gc();
      if (mode != 3) {
        gameState = 18;
      } else {
        gameState = 43;
      }
      // bonusTotals[0] carries over while isClipped is set.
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
    // The first call only loads the image, so it is drawn from the next call on. A failed load
    // leaves it null, and the next call tries again.
    if (exitImage == null) {
      try {
        releaseResources();
        exitImage = Image.createImage("/exit.png");
      } catch (IOException e) {
        e.printStackTrace();
      }
    } else {
      graphics.drawImage(exitImage, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
    }
    if (confirmLocked) {
      graphics.drawString("\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", 64, 40, 17);
      graphics.drawString("\u5c3d\u5728\u6e38\u620f\u9891\u9053", 64, 64, 17);
      graphics.drawString("wap.portal.example", 64, 88, 17);
      graphics.drawString("\u662f", 1, 160, Graphics.BOTTOM | Graphics.LEFT);
      graphics.drawString("\u5426", 128, 160, Graphics.BOTTOM | Graphics.RIGHT);
    }
    // The left soft key opens the page and then exits. The app exits even if the request throws.
    if ((keysPressed & ~gameTime & 0x200000) != 0) {
      try {
        ((MIDlet) cMIDlet.instance).platformRequest("http://portal.example");
      } catch (ConnectionNotFoundException ex) {
        ex.printStackTrace();
      }
      cMIDlet.instance.destroyApp(false);
      return;
    }
    if ((keysPressed & ~gameTime & 0x400000) != 0) {
      cMIDlet.instance.destroyApp(false);
    }
  }

  private final void confirmVisitSite() {
    drawBackground();
    graphics.setClip(0, 0, 128, 160);
    graphics.setColor(0);
    graphics.fillRect(0, 0, 128, 160);
    graphics.setColor(0xffffff);
    // The left soft key opens the page and exits; the back key reloads settings and returns to
    // state 5.
    graphics.drawString("\u60a8\u786e\u5b9a\u8981\u8bbf\u95ee", 64, 40, 17);
    graphics.drawString("\u6e38\u620f\u9891\u9053", 64, 64, 17);
    graphics.drawString("\u5e76\u9000\u51fa\u6e38\u620f\u5417\uff1f", 64, 88, 17);
    graphics.drawString("\u786e\u5b9a", 1, 160, Graphics.BOTTOM | Graphics.LEFT);
    graphics.drawString("\u8fd4\u56de", 128, 160, Graphics.BOTTOM | Graphics.RIGHT);
    if ((keysPressed & ~gameTime & 0x200000) != 0) {
      try {
        ((MIDlet) cMIDlet.instance).platformRequest("http://portal.example");
      } catch (ConnectionNotFoundException ex) {
        ex.printStackTrace();
      }
      cMIDlet.instance.destroyApp(false);
      return;
    }
    if ((keysPressed & ~gameTime & 0x400000) != 0) {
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
        // The highlight sits at y = 60, 80, 100 for options 0..2, matching the labels at 61, 81,
        // 101.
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
    if ((keysPressed & ~gameTime & 0x400000) != 0) {
      gameState = 5;
      return;
    }
    if ((keysPressed & ~gameTime & 0x8002) != 0) {
      menuSelection = menuSelection == 2 ? 0 : menuSelection + 1;
      return;
    }
    if ((keysPressed & ~gameTime & 0x201) != 0) {
      menuSelection = menuSelection == 0 ? 2 : menuSelection - 1;
      return;
    }
    // Both confirm paths set difficulty2 to the row and clear the per-run counters. With
    // hasSecondary in mode 0, the tileset and credits scroll are also reset.
    if ((keysPressed & ~gameTime & 0x201010) != 0 && !hasSecondary) {
      gameState = 8;
      difficulty2 = 0 + menuSelection;
      if (mode == 0) {
        saveRecord();
      }
      bonusLevel = 0;
      activeSlot = 0;
      keyBuffer[0] = 0;
      keyBuffer[1] = 0;
      return;
    }
    if ((keysPressed & ~gameTime & 0x201010) != 0 && hasSecondary) {
      if (mode == 0) {
        gameState = 8;
        renderTileset(1, 0);
        barHeight = 80;
        creditsScroll = 0;
        creditsOffset = 0;
      } else {
        gameState = 8;
      }
      difficulty2 = 0 + menuSelection;
      if (mode == 0) {
        saveRecord();
      }
      bonusLevel = 0;
      activeSlot = 0;
      keyBuffer[0] = 0;
      keyBuffer[1] = 0;
    }
  }
}
