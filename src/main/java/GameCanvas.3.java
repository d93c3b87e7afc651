import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
        extends Canvas
        implements Runnable {

    static int[] drawOrder = {
        0, 2, 1, 3, 5, 4, 7, 6
    };

    static short[][] shortTable;
    static byte[][] labelBytes;

    byte[] keyBuffer = new byte[2];

    static Fighter[] actorSprites;

    static CharacterModel animSetB;
    static Image backgroundImage2 = null;
    static Graphics g = null;
    static int animTick = 0;
    static int globalCounter = 0;
    static int backgroundColor = -1;
    static int selection = -1;
    static int[] bonusTotals;
    static int[] bonusScore;
    static boolean allReady;
    static int cueCount;
    static int mode;
    static int phase;
    int loadProgress = 0;
    int loadStage = 0;
    int frameIndex = 0;
    static int distance;
    static int attackPower;
    static int difficulty;
    static int currentPower;
    static int bannerIndex;
    static int bannerTimer;
    static int heldKey;
    static byte controlMode;
    static boolean paused;
    static int drawPass;
    static int backgroundX;
    static int backgroundY;
    static Font smallFont;
    static boolean dialogOpen;
    static byte[] loadBuffer;
    int secondIndex;
    static int stage;
    static int[] intTable;
    
    /**
     * Draws the top and bottom panels and the timed overlays for one frame. It also counts down
     * the banner, hint and message timers.
     */
    final void drawHud() {

        if (bannerIndex != -1) {
            handleHit(0, 0, 1, false, null);

            if (mode == 3 && gameState == 30) {
                if (!taskDone) {
                    checkEventCondition(0, null);
                }
            }

            // A bannerTimer of -1 keeps the banner shown until bannerIndex is cleared elsewhere.
            if (bannerTimer != -1) {
                bannerTimer--;
                if (bannerTimer == 0) {
                    bannerIndex = -1;
                }
            }
        }

        // The hint stays on while the pre-decremented timer is above 0. showHint's 10 gives 9
        // frames. The bit picks the slot: 0x1000 for the rate message (menuIndex 3), 0x0800 for
        // index 2, 0x0200 or 0x0400 for player 0 or 1.
        if (hintTimer >= 0) {
            if (gameState == 30 || gameState == 38 || gameState == 41) {
                if ((--hintTimer) > 0) {
                    if (menuIndex == 3) {
                        activeMask |= 0x1000;
                    } else if (menuIndex == 2) {
                        activeMask |= 0x0800;
                    } else {
                        activeMask |= menuIndex == 0 ? 0x0200 : 0x0400;
                    }
                }
            }
        }
       
        if ((gameState == 32) || gameState == 2) {
            g.setClip(0, 0, 128, 35);

            if (actorSprites[0].health < 3) {
                g.setColor(0);
                for (int k = 0; k < 20; k++) {
                    g.drawLine(k + 5, 49, k + 10, 44);
                }
            }
            if (actorSprites[1].health < 3) {
                g.setColor(0);
                for (int k = 0; k < 79; k++) {
                    g.drawLine(k + 149, 44, k + 154, 49);
                }
            }
        }

        g.setClip(0, 0, 128, 35);
        g.setColor(0);
        g.fillRect(0, 0, 128, 35);

        drawPanelLayer(7, 0, 100 + backgroundX, 100 + backgroundY);
        // The health bar is 39 px for health 100. The black fill covers the lost part: health 50
        // gives 19, so 20 px are covered from x 30.
        index = actorSprites[0].health
                * 39 / 100;

        if (index == 0 && actorSprites[0].health > 0) {
            index = 0;
        }

        if (index < 0) {
            index = 0;
        }

        g.setClip(0, 0, 128, 35);
        g.fillRect(11 + index, 22, 39 - index, 3);
        index = actorSprites[1].health
                * 39 / 100;

        if (index == 0 && actorSprites[1].health > 0) {
            index = 0;
        }

        if (index < 0) {
            index = 0;
        }

        g.setClip(0, 0, 128, 35);
        g.setColor(0);
        g.fillRect(77, 22, 39 - index, 3);

        if (attackPower == 4 && !allReady) {
            panels[3].setClip(0, 0, 128, 35);
            panels[3].paintAt(g, 57, 11, 43);
        } else {
            panels[3].setClip(0, 0, 128, 35);
            // Digit frames start at 1, so the power value is shown as two digits and must be
            // 0..99.
            panels[3].paintAt(g, 60, 15, 1 + currentPower / 10);
            panels[3].paintAt(g, 67, 15, 1 + currentPower % 10);
            // difficulty + 1 round markers are drawn, and keyBuffer holds each side's filled
            // count. Markers are spaced 20 px at difficulty 1, otherwise 15.
            int step = difficulty == 1 ? 20 : 15;
            for (index = 0; index < difficulty + 1; index++) {
                panels[3].paintAt(g, 40 - index * step, 23, 31);
                panels[3].paintFrameAt(g, 86 + index * step, 23, 31, true);
            }

            for (index = 0; index < keyBuffer[0]; index++) {
                panels[3].paintAt(g, 40 - index * step, 23, 32);
            }
            for (index = 0; index < keyBuffer[1]; index++) {
                panels[3].paintFrameAt(g, 86 + index * step, 23, 32, true);
            }
        }

        panels[3].setClip(0, 145, 128, 15);
        panels[3].paintAt(g, 100, 100, 11);
        drawPanelLayer(7, 1, 100 + backgroundX, 100 + backgroundY);
        // The power gauge reveals up to 49 px: gauge 100 shows 49 px. The right gauge grows
        // leftwards from x 117.
        index = 49 * actorSprites[0].powerGauge / 100;
        panels[3].setClip(11, 145, index, 15);
        panels[3].paintAt(g, 100, 100, 12);
        index = 49 * actorSprites[1].powerGauge / 100;
        panels[3].setClip(117 - index, 145, index, 15);
        panels[3].paintAt(g, 100, 100, 13);

        //在角色上显示
        if (actorSprites[0].actionId == 25) {
            panels[2].setFrame(1);
            enemySpeed = 30;
        } else if (actorSprites[0].actionId == 31) {
            panels[2].setFrame(2);
            enemySpeed = 30;
        } else if (actorSprites[0].actionId == 55) {
            panels[2].setFrame(3);
            enemySpeed = 30;
        } else if (actorSprites[0].actionId == 97) {
            panels[2].setFrame(4);
            enemySpeed = 30;
        }

        if (enemySpeed > 0) {
            drawSprite(panels[2], 100 + backgroundX, 100 + backgroundY);
            enemySpeed--;
        }

        if (gameState != 46) {
            drawRankings();
        }

        if (gameState != 45 && gameState != 2 && gameState != 3 && gameState != 50 && gameState != 64) {
            if ((activeMask & 16) != 0 && !paused && !dialogOpen) {
                g.setClip(21, 26, 42, 20);
                for (index = 0; index < keyBuffer[0]; index++) {
                }
                g.setClip(21, 26, 42, 20);
            }

            if ((activeMask & 32) != 0 && !allReady && !paused && !dialogOpen) {
                g.setClip(64, 26, 42, 20);
                for (index = 0; index < keyBuffer[1]; index++) {
                }
                g.setClip(64, 26, 42, 20);
            }
        }

        // Each message shows while bulletSpeed is above 10. The task messages count it down; the
        // name message does not.
        if (confirmed && bulletSpeed > 10) {
            g.setClip(0, 0, 128, 160);
            drawOutlinedText(playerName, 0xFFFFFF, 0xFF, 64, 53, Graphics.TOP | Graphics.HCENTER);
        }

        if (taskDone && bulletSpeed > 10) {
            g.setClip(0, 0, 128, 160);
            g.setFont(smallFont);
            drawOutlinedText("任务条件已达成！", 0xFFFFFF, 0xFF, 64, 53, Graphics.TOP | Graphics.HCENTER);
            drawOutlinedText("请继续赢得比赛完成任务", 0xFFFFFF, 0xFF, 64, 73, Graphics.TOP | Graphics.HCENTER);
            bulletSpeed--;
        }

        if (eventCode == 999 && bulletSpeed > 10) {
            g.setClip(0, 0, 128, 160);
            g.setFont(smallFont);
            drawOutlinedText("任务失败！请重新完成任务", 0xFFFFFF, 0xFF, 64, 53, Graphics.TOP | Graphics.HCENTER);
            bulletSpeed--;
        }

        if ((activeMask & 0x0200) != 0) {
            g.setClip(0, 0, 128, 160);
            // Only hint 67 sets fadeTimer to 1, so the combo number shows only for that hint.
            // Frames are indexed from comboCount - 1.
            if (fadeTimer == 1) {
                countdownBanner.paintAt(g, 42, 56, actorSprites[0].comboCount - 1);
            }
            g.setClip(0, 35, 128, 50);
        }

        if ((activeMask & 0x0400) != 0 && !allReady) {
            g.setClip(0, 0, 128, 160);
            if (fadeTimer == 1) {
                countdownBanner.paintAt(g, 107, 56, actorSprites[1].comboCount - 1);
            }
            g.setClip(0, 35, 128, 50);
        }

        if (gameState == 46) {
            g.setClip(0, 0, 128, 35);


            drawPanelLayer(7, 0, 100 + backgroundX, 100 + backgroundY);
            panels[3].paintAt(g, 100, 100, 11);

            drawPanelLayer(7, 1, 100 + backgroundX, 100 + backgroundY);

            g.setFont(smallFont);
            g.setClip(0, 135, 128, 35);
            drawOutlinedText("跳过", 0xFFFFFF, 0xFF, 0x0001, 0x99, Graphics.LEFT | Graphics.BOTTOM);
            drawOutlinedText("下一个", 0xFFFFFF, 0xFF, 0x0080, 0x99, Graphics.RIGHT | Graphics.BOTTOM);
        }

        // activeMask is cleared only in state 30, so hint bits set in states 38 and 41 carry over.
        if (gameState == 30) {
            drawArrow(0x79, 0x9B);
            activeMask = 0;

        }
        
    }

    static int[] spriteX;
    static int[] spriteY;
    static int[] spriteVX;
    static int[] spriteVY;
    static int[] spriteFlags;
    static int[] actionIndices;
    static LayerRenderer[] animationSets;
    static Fighter[] actorArray;
    static Fighter[] effectList;
    static boolean battleOver;
    static int bossTimer;
    static int hiScore;
    static int creditsScroll;
    static int bulletSpeed;
    static int enemySpeed;
    static int activeMask = 0;
    static int menuIndex = 0;
    static int hintTimer = 0;
    static int fadeTimer;
    static boolean taskDone;
    static boolean confirmed;
    static String playerName;
    static int eventCode;

    /**
     * Starts a camera shake from startTime. Stage 0 lasts 800 units at up to ±4 px; any other
     * stage lasts 1000 at up to ±6 px.
     */
    static final void setDeadline(int stage) {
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
        bestScore = amplitude;
    }

    //绘制双方角色头像
    private final void drawRankings() {
        panels[3].setClip(0, 0, 128, 15);
        panels[3].paintAt(g, 32 + creditsScroll, 24 + creditsScroll > 64 ? 0 : 2, 26 + actorSprites[0].characterId);
        if (actorSprites[1].characterId == 5) {
            panels[3].paintFrameAt(g, 96 - creditsScroll, 96 - creditsScroll > 64 ? 2 : 3, 44, true);
        } else {
            panels[3].paintFrameAt(g, 96 - creditsScroll, 96 - creditsScroll > 64 ? 2 : 3, 26 + actorSprites[1].characterId, true);
        }

        if (creditsScroll > 0) {
            creditsScroll -= 15;
        }
        g.setClip(0, 0, 128, 160);
    }

    /**
     * Ids 214 and above are ignored. Otherwise the hint shows only in play states 30, 38 and 41
     * while not paused.
     */
    static final void showHint(int player, int messageId) {
        if (messageId >= 214) {
            new String("");
        } else {
            if (!paused && (gameState == 30 || gameState == 38 || gameState == 41)) {
                if (messageId == 68) {
                    new StringBuffer().append(new String(labelBytes[messageId])).append(" ").append(actorSprites[player].ratePercent).append(" %").toString();
                    fadeTimer = 0;
                } else {
                    if (messageId == 67) {
                        new StringBuffer().append(actorSprites[player].comboCount).append(" ").toString();
                        fadeTimer = 1;
                    } else {
                        fadeTimer = 0;
                    }
                }

                // Player 0 or 1 selects the side. Message 68 overrides this with slot 3.
                menuIndex = player;
                hintTimer = 10;

                if (messageId == 68) {
                    menuIndex = 3;
                }
            }
        }
    }

    boolean autoSave = true;

    /**
     * Scrolls the playfield to follow both fighters and draws the background. While a key is held,
     * or while paused in modes 0, 3 and 6, it draws colour bands instead.
     */
    final void updateCamera() {
        if ((heldKey == -1) && (!paused || mode != 0 && mode != 6 && mode != 3)) {
            if (gameState != 2 && gameState != 3 && gameState != 50 && gameState != 64) {
                if (autoSave) {
                    // A fighter past the view edge snaps the camera to it. Within 40 px of an
                    // edge, the camera moves toward the fighters' midpoint by at most 2 px per
                    // frame.
                    if (actorSprites[0].posX < backgroundX) {
                        backgroundX -= backgroundX - actorSprites[0].posX;
                    } else if (actorSprites[0].posX < backgroundX + 40) {
                        index = (actorSprites[0].posX + actorSprites[1].posX - 128) / 2 - backgroundX;
                        if (index < -2) {
                            index = -2;
                        } else if (index > 2) {
                            index = 2;
                        }
                        backgroundX += index;
                    } else if (actorSprites[0].posX > backgroundX + 128) {
                        backgroundX += actorSprites[0].posX - (backgroundX + 128);
                    } else if (actorSprites[0].posX > backgroundX + 128 - 40) {
                        index = (actorSprites[0].posX + actorSprites[1].posX - 128) / 2 - backgroundX;
                        if (index < -2) {
                            index = -2;
                        } else if (index > 2) {
                            index = 2;
                        }
                        backgroundX += index;
                    }

                    if (actorSprites[1].posX < backgroundX) {
                        backgroundX -= backgroundX - actorSprites[1].posX;
                    } else if (actorSprites[1].posX < backgroundX + 40) {
                        index = (actorSprites[1].posX + actorSprites[0].posX - 128) / 2 - backgroundX;
                        if (index < -2) {
                            index = -2;
                        } else if (index > 2) {
                            index = 2;
                        }
                        backgroundX += index;
                    } else if (actorSprites[1].posX > backgroundX + 128) {
                        backgroundX += actorSprites[1].posX - (backgroundX + 128);
                    } else if (actorSprites[1].posX > backgroundX + 128 - 40) {
                        index = (actorSprites[1].posX + actorSprites[0].posX - 128) / 2 - backgroundX;
                        if (index < -2) {
                            index = -2;
                        } else if (index > 2) {
                            index = 2;
                        }
                        backgroundX += index;
                    }

                    // The tracked position is held to 0..30 before any shake is added.
                    if (backgroundX > 30) {
                        backgroundX = 30;
                    } else if (backgroundX < 0) {
                        backgroundX = 0;
                    }

                    // For example, both fighters at posY 200 gives 400/4 - 77 + 16 = 39.
                    backgroundY = (actorSprites[0].posY + actorSprites[1].posY) / 4 - 77;
                    backgroundY += 16;
                    // The unshaken position is kept so that each frame's shake starts from it
                    // rather than piling up.
                    cameraBaseX = backgroundX;
                    cameraBaseY = backgroundY;
                    // screen shake while the deadline has not passed
                    if (startTime < deadline) {
                        backgroundX = cameraBaseX + randomRange(-bestScore, bestScore);
                        backgroundY = cameraBaseY + randomRange(-bestScore, bestScore);
                    }

                    if (backgroundX > 190) {
                        backgroundX = 190;
                    } else if (backgroundX < 0) {
                        backgroundX = 0;
                    }

                }

            } // end of if (gameState != 2 && gameState != 3 && gameState != 50 && gameState != 64)

            // bossTimer and hiScore carry the final camera position. updateSprites uses bossTimer
            // for its screen edges.
            bossTimer = backgroundX;
            hiScore = backgroundY + 2;

            g.setClip(0, 35, 128, 110);

            if (backgroundColor < 0) {
                // Anchor 20 is TOP | LEFT. The second call draws a 78x123 piece of the image at x
                // 78, transformed by drawOrder[1].
                g.drawImage(backgroundImage2, 0 - backgroundX, 38 - backgroundY, 20);
                g.drawRegion(backgroundImage2, 0, 0, 94 - 16, 127- 4,
                        drawOrder[1], 78 - backgroundX, 38 - backgroundY, 20);
                g.setClip(0, 35, 128, 110);
            } else {
                g.setColor(backgroundColor);
                g.fillRect(0, 35, 128, 110);
            }

        } // end of if no key is held
        else {
            g.setClip(0, 29, 128, 120);

            int tmp = 0;
            // drawPass selects which bands are drawn: bit 1 the upper bands and bottom strip, bit
            // 2 the lower bands. A held key forces both. drawPass is reset afterwards, so each
            // request lasts one frame.
            if (heldKey != -1) {
                drawPass = 3;
            }

            if ((drawPass & 1) != 0) {
                g.setColor(0x10003E);
                g.fillRect(0, 35, 128, 31);
            }

            if ((drawPass & 1) != 0) {
                g.setColor(0x220082);
                g.fillRect(0, 65, 128, 25);
            }

            if ((drawPass & 1) != 0) {
                g.setColor(0x3300C5);
                g.fillRect(0, 90, 128, 9);
            }

            if ((drawPass & 2) != 0) {
                g.setColor(0x3300C5);
                g.fillRect(0, 99, 128, 17);
            }

            if ((drawPass & 2) != 0) {
                g.setColor(0x4200FF);
                g.fillRect(0, 116, 128, 86);
            }

            if ((drawPass & 1) != 0) {
                g.setColor(0x000000);
                g.fillRect(0, 202, 128, 43);
            }

            drawPass = 0;
        }

    }

    /**
     * The progress bar is 100 px across 11 load steps: step 5 fills 45 px. Anchor 33 is HCENTER |
     * BOTTOM.
     */
    final void drawLoadingScreen() {
        g.setClip(0, 0, 128, 160);
        g.setColor(8026110);
        g.fillRect(0, 0, 128, 160);
        g.setColor(9078782);
        g.fillRect(0, 16, 128, 128);
        g.setColor(10591742);
        g.fillRect(0, 26, 128, 107);
        g.setColor(12499710);
        g.fillRect(0, 40, 128, 80);
        g.setColor(14276606);
        g.fillRect(0, 53, 128, 54);
        g.setColor(15724286);
        g.fillRect(0, 69, 128, 22);
        g.setColor(16711422);
        g.fillRect(0, 75, 128, 10);
        if (gameState >= 22) {
            countdownBanner.paintAt(g, 64, 80, 98);
            leftPanel.setPosition(32 + backgroundX, 73 + backgroundY);
            leftPanel.paint(g);
            if (loadStage > 3) {
                rightPanel.setPosition(96 + backgroundX, 144 + backgroundY);
                rightPanel.paintTransformed(g, false, true);
            }
            if (gameState == 23) {
                rightPanel.setPosition(96 + backgroundX, 144 + backgroundY);
                rightPanel.paintTransformed(g, false, true);
            }
        }
        g.setClip(0, 0, 128, 160);
        g.setColor(5590526);
        g.drawString("读取中...", 64, 150, 33);
        g.setColor(5590526);
        g.fillRect(14, 152, 100, 2);
        if (loadProgress > 0) {
            g.setColor(16777215);
            g.fillRect(14, 152, 100 * loadProgress / 11, 2);
        }
        // Each draw drops loadBuffer and asks for a collection, so loading can reclaim the buffer.
        loadBuffer = null;
        System.gc();
    }

    final void drawLoadingPage(int percent) {
        g.setClip(0, 0, 128, 160);
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        drawLoadingBar(percent);
    }

    /**
     * percent runs 0..100 and maps directly to 0..100 px.
     */
    final void drawLoadingBar(int percent) {
        g.setColor(8816262);
        g.fillRect(14, 154, 100, 2);
        if (percent > 0) {
            g.setColor(5590526);
            g.fillRect(14, 154, 100 * percent / 100, 2);
        }
        g.setColor(5590526);
        g.drawString("读取中...", 64, 152, 33);
        System.gc();
    }

    static byte[] data;
    static byte[] dataBuf;
    static byte gameState;
    static long startTime = 0L;
    static long lastTick;
    static boolean effectMirrored;
    static long deadline;
    static int bestScore;

    static AnimatedSprite countdownBanner; //界面提示
    static AnimatedSprite[] panels;//UI界面图片编号

    static Background bgTexture;
    static Background bgTextureAlt;

    static AnimatedSprite leftPanel;
    static AnimatedSprite rightPanel;
    static AnimatedSprite leftFx;
    static AnimatedSprite exitItem;
    int cameraBaseX;
    int cameraBaseY;

//添加精灵信息
    static final int addSprite(Fighter actor, int x, int y, int vX, int vY, int layer, int animIndex, int flags) {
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
        spriteVX[i] = vX;
        spriteVY[i] = vY;
        spriteFlags[i] = flags;
        actorArray[i] = actor;
        actionIndices[i] = animIndex;

        // Bit 1 plays the fighter's own animation level and variant and builds its effect sprite.
        // modeValues is indexed by characterId, so that id must be 0 to 2 here.
        if ((spriteFlags[i] & 0x0001) != 0) {
            animationSets[i].level = actor.state.level;
            animationSets[i].variant = actor.state.variant;
            if (actor == actorSprites[0]) {
                leftFx = new AnimatedSprite(-1, -1, modeValues[actorSprites[0].characterId], 56, bgTexture, true);
            } else {
                leftFx = new AnimatedSprite(-1, -1, modeValues[actorSprites[1].characterId], 56, bgTextureAlt, true);
            }

            // Only slot 0 draws leftFx and only slot 1 draws exitItem (see updateSprites). leftFx
            // is rebuilt for any slot, exitItem only for slots above 0.
            if (i > 0) {
                if (actor == actorSprites[0]) {
                    exitItem = new AnimatedSprite(-1, -1, modeValues[actorSprites[0].characterId], 56, bgTexture, true);
                } else {
                    exitItem = new AnimatedSprite(-1, -1, modeValues[actorSprites[1].characterId], 56, bgTextureAlt, true);
                }
            }
        } else {
            animationSets[i].level = animSetB;
        }

        if (actor != null) {
            animationSets[i].facingRight = actor.state.facingRight;
            effectMirrored = !actor.state.facingRight;
            // Callers give vX for a rightward move; it is negated for an actor moving left.
            if (!actor.movingRight) {
                spriteVX[i] *= -1;
            }
        }

        animationSets[i].setLayer(layer);
        if (layer == 0 || layer == 1 || layer == 48 || layer == 54 || layer == 47 || layer == 53) {
            if (i == 0) {
                leftFx.setFrame(layer);
            }
            if (i >= 1) {
                exitItem.setFrame(layer);
            }

        }

        if (layer == 47 || layer == 48) {
            battleOver = true;
        }

        // battleOver stays true only while the most recently added sprite uses layer 47 or 48.
        if ((battleOver) && (layer != 47 && layer != 48)) {
            battleOver = false;
        }

        animationSets[i].forceUpdate = false;
        return i;
    }
    int index;

    /**
     * Moves, bounds-checks and draws every live slot once per frame. In states 2, 3, 50 and 64
     * slots are drawn in place without moving, and not drawn at all when controlMode is 31 or 32.
     */
    final void updateSprites() {
        for (int i = 0; i < 12; i++) {
            if (spriteFlags[i] != 0) {
                if (gameState != 2 && gameState != 3 && gameState != 50 && gameState != 64) {
                    // Bit 2 is straight motion. It runs only while the first fighter's freezeTimer
                    // is negative.
                    if ((spriteFlags[i] & 2) != 0 && actorSprites[0].freezeTimer < 0) {
                        spriteX[i] += spriteVX[i];
                        spriteY[i] += spriteVY[i];
                    } else if ((spriteFlags[i] & 0x0400) != 0) {
                        index = distance / 2;
                        index += actorSprites[0].posX > actorSprites[1].posX ? actorSprites[1].posX : actorSprites[0].posX;
                        spriteX[i] = index;
                        spriteY[i] = 173;
                    } else if ((spriteFlags[i] & 0x0100) != 0) {
                        spriteX[i] += spriteVX[i];
                        spriteY[i] += spriteVY[i];
                        effectList[i].posX += spriteVX[i];
                        effectList[i].posY += spriteVY[i];

                        // bossTimer holds the camera x, so horizontal drift stops within 30 px of
                        // either screen edge.
                        if (effectList[i].posX <= bossTimer + 30 || effectList[i].posX >= bossTimer + 128 - 30) {
                            spriteVX[i] = 0;
                        }

                        if (effectList[i].posY < 55) {
                            spriteVY[i] = 0;
                        }

                        // The effect ends when power runs out (except when attackPower is 4), when
                        // its fighter dies, or when it has taken the owner's hitLimits[3] hits.
                        // Only a kill adds the 3000 bonus.
                        if ((attackPower != 4 && currentPower <= 0) || ((effectList[i].health <= 0) || (effectList[i].hitCount >= actorArray[i].hitLimits[3]))) {
                            spriteFlags[i] = 0;
                            effectList[i].setState(effectList[i].stateIds[5]);
                            actorArray[i].setState(actorArray[i].stateIds[1]);

                            if (effectList[i].health <= 0) {
                                bonusScore[actorArray[i].playerIndex] += 3000;
                                bonusTotals[actorArray[i].playerIndex] += 3000;
                                activeMask |= 0x0100;
                            }
                        }
                    } else if ((spriteFlags[i] & 0x0200) != 0) {
                        effectList[i].posX += spriteVX[i];
                        effectList[i].posY += spriteVY[i];

                        if (effectList[i].posY < 95) {
                            spriteVY[i] = 0;
                        }

                        if ((attackPower != 4 && currentPower <= 0) || ((effectList[i].health <= 0) || (effectList[i].hitCount >= actorArray[i].hitLimits[3]))) {
                            spriteFlags[i] = 0;
                            effectList[i].setState(effectList[i].stateIds[5]);
                            actorArray[i].setState(actorArray[i].stateIds[1]);
                            if (effectList[i].health <= 0) {
                                bonusScore[actorArray[i].playerIndex] += 3000;
                                bonusTotals[actorArray[i].playerIndex] += 3000;
                                activeMask |= 0x100;
                            }
                        }
                    }

                    // Bit 8 adds gravity every frame. Bit 16 adds it only on even animTick frames,
                    // which is half as strong.
                    if ((spriteFlags[i] & 8) != 0 || ((spriteFlags[i] & 16) != 0 && (animTick & 1) == 0)) {
                        spriteVY[i]++;
                    }

                    // Bit 32 bounces off the floor at y 155 and keeps three quarters of the speed.
                    // Multiplying before dividing matters: vy 7 becomes -21/4 = -5, but dividing
                    // first would give -3.
                    if ((spriteFlags[i] & 32) != 0 && spriteY[i] > 155) {
                        spriteY[i] = 155;
                        spriteVY[i] *= -3;
                        spriteVY[i] /= 4;
                    }

                    // Bit 64 allows one rebound off a screen edge, and bit 128 records that it
                    // happened. Without bit 64, or after the rebound, leaving the screen frees the
                    // slot. Only exits to the left count in cueCount.
                    if (spriteX[i] < bossTimer) {
                        if ((spriteFlags[i] & 64) != 0 && (spriteFlags[i] & 128) == 0) {
                            animationSets[i].setLayer(actionIndices[i]);
                            spriteVX[i] *= -1;
                            spriteFlags[i] |= 128;
                            actorArray[i].reboundFlag = 1;
                        } else {
                            spriteFlags[i] = 0;
                            cueCount++;
                        }
                    } else if (spriteX[i] > bossTimer + 128) {
                        if ((spriteFlags[i] & 64) != 0 && (spriteFlags[i] & 128) == 0) {
                            animationSets[i].setLayer(actionIndices[i]);
                            spriteVX[i] *= -1;
                            spriteFlags[i] |= 128;
                            actorArray[i].reboundFlag = 1;
                        } else {
                            spriteFlags[i] = 0;
                        }
                    } else {
                        if (spriteY[i] < 0) {
                            spriteFlags[i] = 0;
                        } else if (spriteY[i] > 173) {
                            spriteFlags[i] = 0;
                        } else {
                            animationSets[i].drawLayer(spriteX[i], spriteY[i], true);

                            if (i == 0) {
                                drawSpriteFlipped(leftFx, spriteX[i], spriteY[i], effectMirrored);
                            }
                            if (i == 1) {
                                drawSpriteFlipped(exitItem, spriteX[i], spriteY[i], effectMirrored);
                            }

                            // Bit 4 keeps the slot alive after its animation is done.
                            if ((spriteFlags[i] & 4) == 0 && animationSets[i].done) {
                                spriteFlags[i] = 0;
                            }
                        }
                    }
                } else if (controlMode != 31 && controlMode != 32) {
                    animationSets[i].drawLayer(spriteX[i], spriteY[i], true);
                }
            }
        }
    }

    /**
     * Frees all 12 slots. The loop uses the shared index field, which is left at 12.
     */
    final void clearSprites() {
        for (index = 0; index < 12; index++) {
            spriteFlags[index] = 0;
        }
    }

}
