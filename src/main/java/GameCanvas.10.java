import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    static boolean gameLoaded = false;
    static InputStream resourceStream;
    static short[][] animDurations;
    static int tickCount;
    static boolean pauseRequested = false;
    static Image[] images = null;
    static Graphics offscreenGraphics = null;
    static int messageTimer = 0;
    static int menuMode = 0;
    static Object activeScreen = null;
    static int selectedIndex = -1;
    static int redrawMask = 0;
    static int bestScore = 0;
    static Fighter[] fighters;
    static Fighter[] sceneFighters;
    int savedRound;
    static int[] characterIds;
    int[] costumes = new int[2];
    static int[] scores;
    byte[] roundWins = new byte[2];
    static boolean bossFight;
    int[] savedStats = new int[4];
    static int gameMode;
    static int stage;
    int playerMaxHealth = 100;
    int frameCounter = 0;
    int tutorialTimer = 0;
    static int difficulty;
    static int soundSetting;
    static int speedSetting;
    static boolean vibrationEnabled;
    static boolean musicEnabled;
    int continueCount = 0;
    static int scrollX;
    static int queuedAction;
    byte roundsSetting = 3;
    static byte selectedCharacter;
    static byte pausedState;
    static byte previousState;
    static boolean tutorialActive;
    static int tutorialStep;
    static int tutorialLastStep;
    static boolean attackTutorial;
    static boolean defenseTutorial;
    static boolean[] tutorialChecks;
    static int savedSoundSetting;
    static int tutorialCounter;
    static boolean fightersLocked;
    static boolean tutorialEnabled;
    static int stepSkips;
    static int defaultCostume;
    static boolean tutorialFinished;
    static String[] recordNames;
    static int[] recordScores;
    static byte[] recordCharacters;
    static String[] recordTitles;
    static char[] recordLevels;
    static byte[] recordModes;
    static int recordCount;
    static int playTime;
    static int loadedOption;
    static int playHours;
    static int playMinutes;
    static int playSeconds;
    static boolean firstRun;
    static byte[] eventData;
    static int[][] aiLevels;
    static AnimatedSprite[] effectSprites;
    static AnimatedSprite playerOneSprite;
    static AnimatedSprite playerTwoSprite;
    static int chargeLevel;
    static int keysDown;
    static int previousKeys;
    static int cameraX;
    static boolean screenShake;
    static boolean interrupted;
    boolean initialized;
    int index;
    int subIndex;
    static byte state;
    static byte menuSelection;
    static long lastTick;
    static byte[] saveRecord;
    static byte[] settingsRecord;
    static byte[] digitBuffer;
    static byte[] nameBuffer;
    static Object previousScreen;
    static short[] stringCache;
    static short stringCount;
    static byte[] stringLengths;
    static short[] stringGlyphs;
    static short[] stringOffsets;
    static FontRenderer font;
    static boolean messageShown;
    static byte[] bestTimeLevels;
    static int frameDelay;
    static int[] palette;
    static int[] bestTimes;
    static byte[] bestTimeCharacters;

    final boolean loadGame(boolean full, int slot) {
        boolean valid = false;
        try {
            RecordStore store;
            // Records are numbered from 1, so a slot beyond the record count reports no save. The
            // first byte must be 1 for the save to count as valid; the rest is read only when full
            // is set.
            if ((store = RecordStore.openRecordStore("ROK", true)).getNumRecords() < slot) {
                valid = false;
            } else {
                saveRecord = store.getRecord(slot);
                index = 0;
                valid = saveRecord[index++] == 1;
                if (full) {
                    subIndex = 0;
                    while (subIndex < 4) {
                        savedStats[subIndex] = saveRecord[index++];
                        subIndex++;
                    }
                    stage = saveRecord[index++];
                    characterIds[0] = saveRecord[index++];
                    costumes[0] = saveRecord[index++];
                    characterIds[1] = saveRecord[index++];
                    costumes[1] = saveRecord[index++];
                    savedRound = saveRecord[index++];
                    soundSetting = saveRecord[index++];
                    speedSetting = saveRecord[index++];
                    musicEnabled = saveRecord[index++] == 1;
                    vibrationEnabled = saveRecord[index++] == 1;
                    tutorialActive = tutorialEnabled = saveRecord[index++] == 1;
                    playTime = 0;
                    // Play time is four big-endian bytes, e.g. 00 00 0E 10 gives 3600 seconds.
                    playTime |= (saveRecord[index++] & 0xff) << 24;
                    playTime |= (saveRecord[index++] & 0xff) << 16;
                    playTime |= (saveRecord[index++] & 0xff) << 8;
                    playTime |= saveRecord[index++] & 0xff;
                    loadedOption = saveRecord[index++];
                    if (slot == 2) {
                        // Slot 2 stores the score in four big-endian bytes with the top bit
                        // masked, so the result is never negative.
                        scores[0] = (saveRecord[index++] & 0x7f) << 24 | (saveRecord[index++] & 0xff) << 16 | (saveRecord[index++] & 0xff) << 8 | saveRecord[index++] & 0xff;
                        continueCount = saveRecord[index++];
                        roundWins[0] = saveRecord[index++];
                        roundWins[1] = saveRecord[index++];
                        fighters[0].health = saveRecord[index++];
                        fighters[1].health = saveRecord[index++];
                        // Tutorial hints are switched off for a continued game or for any stage
                        // past 2.
                        if (continueCount > 0 || stage > 2) {
                            tutorialActive = false;
                        }
                    } else {
                        fighters[0].maxHealth = saveRecord[index++];
                        playerMaxHealth = fighters[0].maxHealth;
                        difficulty = saveRecord[index++];
                    }
                    // Character and stage images in slots 8 to 43 are dropped so they are loaded
                    // again for the restored fighters.
                    images[9] = null;
                    images[10] = null;
                    images[42] = null;
                    images[43] = null;
                    frameCounter = 0;
                    index = 8;
                    while (index <= 41) {
                        images[index] = null;
                        index++;
                    }
                    // Opponents 9 and 10 are bosses
                    if (characterIds[1] != 9 && characterIds[1] != 10) {
                        state = 18;
                    } else {
                        bossFight = true;
                        state = 11;
                        tutorialActive = false;
                    }
                }
            }
            store.closeRecordStore();
            // Runs on every successful open, even when full is false, using whatever difficulty
            // and stage are current.
            fighters[1].aiLevel = aiLevels[difficulty][stage];
        } catch (Exception e) {}
        // Any exception leaves valid as it was, so a failure after the first byte can still report
        // true.
        gameLoaded = valid;
        return valid;
    }

    /**
     * Record 1 layout, 127 bytes: 7 setting bytes, 4 best score bytes, the selected character, 5
     * best times of 5 bytes each (character, level, 24-bit time), then 10 table entries of 9 bytes
     * (6 digits, character, level, mode). settingsRecord must hold at least that much.
     */
    final void saveSettings() {
        try {
            int offset = 0;
            RecordStore store = RecordStore.openRecordStore("HOTBEAUTY", true);
            settingsRecord[offset++] = (byte) difficulty;
            settingsRecord[offset++] = (byte) soundSetting;
            settingsRecord[offset++] = (byte) speedSetting;
            settingsRecord[offset++] = musicEnabled ? (byte) 1 : (byte) 0;
            settingsRecord[offset++] = vibrationEnabled ? (byte) 1 : (byte) 0;
            settingsRecord[offset++] = tutorialEnabled ? (byte) 1 : (byte) 0;
            settingsRecord[offset++] = roundsSetting;
            settingsRecord[offset++] = (byte) (bestScore >> 24 & 0xff);
            settingsRecord[offset++] = (byte) (bestScore >> 16 & 0xff);
            settingsRecord[offset++] = (byte) (bestScore >> 8 & 0xff);
            settingsRecord[offset++] = (byte) (bestScore & 0xff);
            settingsRecord[offset++] = selectedCharacter;
            for (int i = 0; i < 5; i++) {
                settingsRecord[offset++] = bestTimeCharacters[i];
                settingsRecord[offset++] = bestTimeLevels[i];
                // Best times keep only their low 24 bits, so values up to 16777215 round-trip.
                settingsRecord[offset++] = (byte) (bestTimes[i] >> 16 & 0xff);
                settingsRecord[offset++] = (byte) (bestTimes[i] >> 8 & 0xff);
                settingsRecord[offset++] = (byte) (bestTimes[i] & 0xff);
            }
            recordCount = 0;
            index = 0;
            while (index < 10) {
                // Scores are stored as six ASCII digits
                digitBuffer = padScore(recordScores[index]).getBytes();
                subIndex = 0;
                while (subIndex < 6) {
                    settingsRecord[offset] = digitBuffer[subIndex];
                    offset++;
                    subIndex++;
                }
                nameBuffer = recordNames[index].getBytes();
                settingsRecord[offset] = recordCharacters[index];
                offset++;
                settingsRecord[offset++] = (byte) recordLevels[index];
                settingsRecord[offset++] = recordModes[index];
                recordCount++;
                index++;
            }
            // The first save adds record 1; later saves overwrite it.
            if (store.getNumRecords() == 0) {
                store.addRecord(settingsRecord, 0, settingsRecord.length);
            } else {
                store.setRecord(1, settingsRecord, 0, settingsRecord.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {}
        System.gc();
    }

    final void loadSettings() {
        try {
            int offset = 0;
            RecordStore store;
            // Fields are read back in exactly the order saveSettings writes them; any change to
            // one must be mirrored in the other.
            if ((store = RecordStore.openRecordStore("HOTBEAUTY", true)).getNumRecords() == 0) {
                firstRun = true;
                return;
            }
            firstRun = false;
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            difficulty = record[offset++];
            soundSetting = record[offset++];
            speedSetting = record[offset++];
            musicEnabled = record[offset++] == 1;
            vibrationEnabled = record[offset++] == 1;
            tutorialEnabled = record[offset++] == 1;
            roundsSetting = record[offset++];
            // The top bit is masked, so the loaded best score is never negative.
            int value = (record[offset++] & 0x7f) << 24;
            value |= (record[offset++] & 0xff) << 16;
            value |= (record[offset++] & 0xff) << 8;
            bestScore = value | record[offset++] & 0xff;
            selectedCharacter = record[offset++];
            for (int i = 0; i < 5; i++) {
                bestTimeCharacters[i] = record[offset++];
                bestTimeLevels[i] = record[offset++];
                bestTimes[i] = (record[offset++] & 0xff) << 16 | (record[offset++] & 0xff) << 8 | record[offset++] & 0xff;
                // A stored time below 100, such as the zeros of an unset entry, is replaced by
                // 800000.
                bestTimes[i] = bestTimes[i] < 100 ? 800000 : bestTimes[i];
            }
            recordCount = 0;
            index = 0;
            while (index < 10) {
                recordScores[index] = 0;
                int place = 100000;
                subIndex = 0;
                while (subIndex < 6) {
                    // Each stored byte is an ASCII digit; subtracting 48 gives its value, e.g.
                    // "001250" becomes 1250.
                    digitBuffer[subIndex] = (byte) (record[offset] - 48);
                    offset++;
                    recordScores[index] += place * digitBuffer[subIndex];
                    place /= 10;
                    subIndex++;
                }
                recordNames[index] = "";
                String name = new String(nameBuffer);
                recordNames[index] = new StringBuffer().append(recordNames[index]).append(name).toString();
                recordCharacters[index] = record[offset];
                offset++;
                recordLevels[index] = (char) record[offset++];
                recordTitles[index] = "";
                recordTitles[index] = new StringBuffer().append(recordTitles[index]).append(new String(nameBuffer)).toString();
                recordModes[index] = record[offset++];
                recordCount++;
                index++;
            }
        } catch (Exception e) {}
        System.gc();
    }

    final void pauseGame() {
        // The 0x400000 key bit counts only on the tick it changes from up to down, so holding the
        // key pauses once.
        if ((keysDown & ~previousKeys & 0x400000) != 0 || pauseRequested || gameMode == 5 && interrupted) {
            // The current state and screen are saved so the pause menu can return to them.
            pausedState = state;
            previousScreen = activeScreen;
            activeScreen = this;
            if (gameMode == 5) {
                state = 3;
                menuMode = 3;
            } else {
                state = 2;
                menuMode = 3;
            }
            drawStage();
            sceneFighters[0].update();
            sceneFighters[1].update();
            // Shadows are drawn before the fighters so the fighters cover them; the clip keeps
            // drawing inside the band from y 35 to y 145.
            effectSprites[3].setClip(0, 35, 128, 110);
            effectSprites[3].drawAt(offscreenGraphics, sceneFighters[0].posX - cameraX, 137, 42);
            effectSprites[3].drawAt(offscreenGraphics, sceneFighters[1].posX - cameraX, 137, 42);
            // Whichever fighter stands on the right is drawn mirrored, so the two always face each
            // other.
            if (sceneFighters[0].posX < sceneFighters[1].posX) {
                drawFighterSprite(playerOneSprite, sceneFighters[0].posX, sceneFighters[0].posY, false);
                drawFighterSprite(playerTwoSprite, sceneFighters[1].posX, sceneFighters[1].posY, true);
            } else {
                drawFighterSprite(playerOneSprite, sceneFighters[0].posX, sceneFighters[0].posY, true);
                drawFighterSprite(playerTwoSprite, sceneFighters[1].posX, sceneFighters[1].posY, false);
            }
            drawHud();
            // 511 sets all nine redraw bits, forcing a full repaint.
            redrawMask = 511;
        }
    }

    final void drawPausedBackground() {
        drawStage();
        // In paused states 29, 30, 32 and 45, or in states 50 and 64 entered from them, both
        // fighters and their shadows are redrawn; in 38, 39, 41 and 42 only fighter 0 is updated.
        if (pausedState != 30 && pausedState != 29 && pausedState != 32 && pausedState != 45
                && (state != 50 && state != 64 || previousState != 30 && previousState != 29 && previousState != 32 && previousState != 45)) {
            if (pausedState == 38 || pausedState == 39 || pausedState == 41 || pausedState == 42
                    || (state == 50 || state == 64) && (previousState == 38 || previousState == 41 || previousState == 42 || previousState == 39)) {
                sceneFighters[0].update();
            }
        } else {
            effectSprites[3].setClip(0, 35, 128, 110);
            effectSprites[3].drawAt(offscreenGraphics, sceneFighters[0].posX - cameraX, 137, 42);
            effectSprites[3].drawAt(offscreenGraphics, sceneFighters[1].posX - cameraX, 137, 42);
            sceneFighters[0].update();
            sceneFighters[1].update();
            if (sceneFighters[0].posX < sceneFighters[1].posX) {
                playerOneSprite.setPosition(sceneFighters[0].posX, sceneFighters[0].posY);
                playerOneSprite.update();
                playerOneSprite.setClip(0, 35, 128, 110);
                playerOneSprite.draw(offscreenGraphics, false, false);
                playerTwoSprite.setPosition(sceneFighters[1].posX, sceneFighters[1].posY);
                playerTwoSprite.update();
                playerTwoSprite.setClip(0, 35, 128, 110);
                playerTwoSprite.draw(offscreenGraphics, false, true);
            } else {
                playerOneSprite.setPosition(sceneFighters[0].posX, sceneFighters[0].posY);
                playerOneSprite.update();
                playerOneSprite.setClip(0, 35, 128, 110);
                playerOneSprite.draw(offscreenGraphics, false, true);
                playerTwoSprite.setPosition(sceneFighters[1].posX, sceneFighters[1].posY);
                playerTwoSprite.update();
                playerTwoSprite.setClip(0, 35, 128, 110);
                playerTwoSprite.draw(offscreenGraphics, false, false);
            }
        }
        drawHud();
        flushScreen();
    }

    final void drawArrow(int x, int y) {
        // The clip is reset to the whole 128x160 screen because earlier sprite drawing narrows it.
        offscreenGraphics.setClip(0, 0, 128, 160);
        offscreenGraphics.setColor(16777215);
        // A white triangle pointing down, with its outline drawn one pixel larger around it.
        offscreenGraphics.fillTriangle(x + 1 - 5, y, x + 1, y + 5, x + 5 + 1, y);
        offscreenGraphics.setColor(4391423);
        offscreenGraphics.drawLine(x - 5, y - 1, x + 7, y - 1);
        offscreenGraphics.drawLine(x - 5, y - 1, x + 1, y + 6);
        offscreenGraphics.drawLine(x + 1, y + 6, x + 7, y - 1);
    }

    final void endTutorial(boolean restoreSettings) {
        if (gameMode == 6) {
            // In mode 6 a normal finish of the attack part moves on to the defense part; a finish
            // of the defense part, or a restoring call, closes the tutorial and goes to state 47.
            if (!defenseTutorial && !restoreSettings) {
                if (attackTutorial) {
                    defenseTutorial = true;
                    attackTutorial = false;
                    tutorialLastStep = 4;
                    tutorialStep = 0;
                }
            } else {
                defenseTutorial = false;
                tutorialActive = false;
                menuSelection = -1;
                state = 47;
                tutorialTimer = 0;
            }
        } else {
            queuedAction = -1;
            tutorialActive = false;
            if (attackTutorial) {
                attackTutorial = false;
                defenseTutorial = true;
                tutorialStep = -1;
            } else if (defenseTutorial) {
                defenseTutorial = false;
                tutorialTimer = 0;
            }
            // Outside mode 6 the opponent's costume is put back and images 10 and 43 are dropped
            // so they reload with it.
            costumes[1] = defaultCostume;
            images[10] = null;
            images[43] = null;
            tutorialFinished = true;
            tutorialTimer = 0;
            state = 19;
        }
        if (restoreSettings) {
            // Sound is restored to the value saved when the tutorial began.
            soundSetting = savedSoundSetting;
        }
    }

    final void nextTutorialStep() {
        tutorialStep++;
        // Defense step 2 is skipped for opponent characters 3 and 1; stepSkips counts how often.
        if (defenseTutorial && tutorialStep == 2 && (characterIds[1] == 3 || characterIds[1] == 1)) {
            stepSkips++;
            tutorialStep++;
        }
        messageTimer = 20;
        redrawMask = 511;
        if (attackTutorial) {
            // Attack steps set the player's health as the scenario: 0 for steps 0 and 1, then 25,
            // 50 and 100.
            if (tutorialStep < 2) {
                fighters[0].health = 0;
                fighters[1].health = 0;
            } else if (tutorialStep == 2) {
                fighters[0].health = 25;
            } else if (tutorialStep == 3) {
                fighters[0].health = 50;
            } else if (tutorialStep == 4) {
                fighters[0].health = 100;
            }
            if (tutorialStep > 4 && defenseTutorial) {
                attackTutorial = false;
                tutorialStep = 0;
                fighters[1].setMode(3);
                fighters[1].aiActive = false;
                tutorialLastStep = 4;
            }
        } else if (defenseTutorial) {
            fighters[1].setMode(3);
            if (tutorialStep != 1 && tutorialStep != 2) {
                fighters[1].aiActive = false;
            } else {
                fighters[1].aiActive = true;
            }
            if (tutorialStep > 0) {
                fighters[1].health = 100;
            }
        }
        // Both fighters are placed 32 pixels in from the screen edges, e.g. cameraX 100 gives 132
        // and 196.
        fighters[0].posX = cameraX + 32;
        fighters[1].posX = cameraX + 128 - 32;
        // Defense step 2 starts them 21 pixels further apart each and frees their movement.
        if (defenseTutorial && tutorialStep == 2) {
            fighters[0].posX -= 21;
            fighters[1].posX += 21;
            fightersLocked = false;
        }
        // Reaching the last step ends the tutorial and restores the saved sound setting.
        if (tutorialStep == tutorialLastStep) {
            endTutorial(true);
        }
        tutorialCounter = 0;
    }

    static final void clearTutorialChecks() {
        for (int i = 0; i < 9; i++) {
            tutorialChecks[i] = false;
        }
        tutorialCounter = 0;
    }

    // Marks the current tutorial step as done when the player performs the expected action.
    static final void checkTutorialAction(int action, int amount, int type, boolean special, Fighter target) {
        if (!tutorialActive) {
            return;
        }
        // The low three bits of the action give its direction.
        int direction = action & 7;
        // All checks are cleared first, so at most one is true after a call.
        clearTutorialChecks();
        if (attackTutorial) {
            // The attack part reacts only to type 0 actions and only while no action is queued.
            if (type != 0 || queuedAction != -1) {
                return;
            }
            if (direction == 2 && tutorialStep == 0 && fighters[0].currentAction == fighters[0].actions[19]) {
                tutorialChecks[0] = true;
                return;
            }
            if (direction == 2 && tutorialStep == 1 && fighters[0].currentAction == fighters[0].actions[20]) {
                tutorialChecks[1] = true;
                chargeLevel = 0;
                return;
            }
            // Step 2 passes only when the charge level is exactly 245.
            if (tutorialStep == 2 && chargeLevel == 245) {
                tutorialChecks[2] = true;
                return;
            }
            if (tutorialStep == 3) {
                if (direction == 4) {
                    tutorialChecks[3] = true;
                    return;
                }
                // A wrong action in steps 3 and 4 resets the player's health so the step can be
                // retried.
                fighters[0].health = 50;
                return;
            }
            if (tutorialStep == 4) {
                if (special) {
                    tutorialChecks[4] = true;
                    return;
                }
                fighters[0].health = 100;
                redrawMask |= 4;
                return;
            }
        } else if (defenseTutorial) {
            // Checks 0 to 4 belong to the attack part, 5 to 8 to the defense part.
            if (type == 1 && tutorialStep == 0) {
                tutorialChecks[5] = true;
                return;
            }
            if (target == fighters[0] && tutorialStep == 1) {
                tutorialChecks[6] = true;
                return;
            }
            if (target == fighters[0] && tutorialStep == 2) {
                tutorialChecks[7] = true;
                return;
            }
            if (fighters[1].health <= 50 && tutorialStep == 3) {
                tutorialChecks[8] = true;
            }
        }
    }

    static final void updateTutorial() {
        if (!attackTutorial && defenseTutorial) {
            // During defense step 1 the player's motion and timers are cleared each tick and the
            // opponent is pinned 32 pixels from the right edge.
            if (tutorialStep == 1) {
                fighters[0].stunTimer = 0;
                fighters[0].velocityX = 0;
                fighters[0].velocityY = 0;
                fighters[0].knockback = 0;
                fighters[0].comboStep = 0;
                fighters[0].hitTimer = 0;
                fighters[0].effectTimer = 0;
                fighters[0].chargeTimer = 0;
                fighters[0].actionTimer = 0;
                fighters[1].posX = cameraX + 128 - 32;
                fightersLocked = true;
            } else if (tutorialStep == 3) {
                // Step 3 is polled every tick because it passes on the opponent's health, not on
                // an action.
                checkTutorialAction(0, fighters[1].health, 0, false, null);
            }
            if (gameMode == 3 && state == 30 && !messageShown) {
                showMessage(0, null);
            }
        }
    }

    /**
     * Pads to six digits, e.g. 42 becomes "000042"; values of 100000 or more are not padded.
     */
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
        int total = playTime;
        // Play time is in seconds, e.g. 3725 gives 1 hour, 2 minutes, 5 seconds.
        playHours = playTime / 3600;
        int rest;
        playMinutes = (rest = total - 3600 * playHours) / 60;
        playSeconds = rest - 60 * playMinutes;
    }

    final String twoDigits(int value) {
        return new StringBuffer().append(value < 10 ? "0" : "").append(value).toString();
    }

    final boolean qualifiesByLevel(int level) {
        // A level of 0 never qualifies. On true, index holds the table position found; a tie moves
        // it one place below the tied entry, and a tie at the last place does not qualify.
        if (level != 0) {
            index = 0;
            while (index < 10) {
                if (level > recordLevels[index]) {
                    return true;
                }
                if (level == recordLevels[index] && index < 9) {
                    index++;
                    return true;
                }
                index++;
            }
        }
        return false;
    }

    final boolean qualifiesByScore(int score) {
        // A score of 0 never qualifies. On true, index holds the table position found; a tie moves
        // it one place below the tied entry, and a tie at the last place does not qualify.
        if (score != 0) {
            index = 0;
            while (index < 10) {
                if (score > recordScores[index]) {
                    return true;
                }
                if (score == recordScores[index] && index < 9) {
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
            // A failed read returns 0, which cannot be told apart from a stored 0.
            return 0;
        }
    }

    public static final byte[] readBytes(DataInputStream stream, int length) {
        byte[] bytes = new byte[length];
        try {
            // A single read may fill fewer bytes than asked; any unread tail stays zero.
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
            // Returns false at end of stream, at the 255 terminator or on any read error, so a
            // caller can loop until false.
            if ((slot = readValue(stream, 3)) == 255 || state == 0 || state == 4 || state == 20) {
                if (slot == 255) {
                    return false;
                }
                if ((state == 0 || state == 4 || state == 43) && slot >= 4 && slot <= 6) {
                    AnimatedSprite.frameData[slot - 1] = null;
                }
            }
            // Chunk layout: slot (u8, 255 ends the list), module count (u16) and 5 bytes per
            // module, frame count (u8) and one u8 module count per frame at 4 bytes each, then 12
            // rect bytes per frame, then animation count, per-animation lengths, frame bytes,
            // delay bytes and 2 position bytes per entry.
            int moduleCount = readValue(stream, 4);
            AnimatedSprite.moduleData[slot] = readBytes(stream, moduleCount * 5);
            int frameCount = readValue(stream, 3);
            // Offset tables hold count+1 entries with entry 0 left at 0, so item i spans
            // offsets[i] to offsets[i+1]; totals above 32767 wrap when cast to short.
            AnimatedSprite.frameOffsets[slot] = new short[frameCount + 1];
            int frameBytes = 0;
            for (int i = 1; i <= frameCount; i++) {
                frameBytes += readValue(stream, 3) * 4;
                AnimatedSprite.frameOffsets[slot][i] = (short) frameBytes;
            }
            AnimatedSprite.frameData[slot] = readBytes(stream, frameBytes);
            // Frame rectangles are kept only for slots 3 to 5; for other slots the same bytes are
            // read and discarded so the stream stays aligned.
            if (slot >= 3 && slot <= 5) {
                AnimatedSprite.frameRects[slot] = readBytes(stream, 12 * frameCount);
            } else {
                for (int i = 0; i < 12 * frameCount; i++) {
                    stream.readByte();
                }
            }
            System.gc();
            int animCount = readValue(stream, 3);
            AnimatedSprite.animOffsets[slot] = new short[animCount + 1];
            int animLength = 0;
            for (int i = 1; i <= animCount; i++) {
                animLength += readValue(stream, 3);
                AnimatedSprite.animOffsets[slot][i] = (short) animLength;
            }
            AnimatedSprite.animFrames[slot] = readBytes(stream, animLength);
            AnimatedSprite.animDelays[slot] = readBytes(stream, animLength);
            AnimatedSprite.animPositions[slot] = readBytes(stream, animLength << 1);
            // In state 20 the data for slots 1, 2 and 8 is released after every chunk, whichever
            // slot was just read.
            if (state == 20) {
                AnimatedSprite.frameData[1] = null;
                AnimatedSprite.frameData[2] = null;
                AnimatedSprite.frameData[8] = null;
                AnimatedSprite.moduleData[1] = null;
                AnimatedSprite.moduleData[2] = null;
                AnimatedSprite.moduleData[8] = null;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    static final void loadStrings() {
        font = new FontRenderer();
        font.load("/stringc");
        font.cacheRange(0, 50);
        // 64 cache entries, each -1 when empty.
        for (int i = 0; i < 64; i++) {
            stringCache[i] = -1;
        }
        try {
            DataInputStream stream;
            // Str_index holds a short count, one length byte per string, then every glyph as a
            // short.
            stringCount = (stream = new DataInputStream("".getClass().getResourceAsStream("/Str_index"))).readShort();
            stringLengths = new byte[stringCount];
            stringOffsets = new short[stringCount];
            stream.readFully(stringLengths);
            short total = 0;
            // Offsets are running totals of the lengths, e.g. lengths 3 and 5 give offsets 0 and 3
            // and 8 glyphs.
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
        font.draw(g, text, x, y, 0);
    }
}
