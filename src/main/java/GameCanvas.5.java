import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static int[] drawOrder = { 0, 2, 1, 3, 5, 4, 7, 6 };
    static Image backgroundImage2 = null;
    static Graphics graphics = null;
    static int animTick = 0;
    static int frameCounter2 = 0;
    static int level2 = 0;
    static boolean allowRedraw = true;
    static int menuIndex = 0;
    static LayerRenderer gameState2;
    static int[] bitIndices;
    static boolean allReady;
    static int mode;
    static int level;
    int cursorPos = 0;
    int dragDistance = 0;
    static boolean vibrateOn;
    static int prevKey;
    static int heldKey;
    byte difficulty3 = 3;
    static int jumpCount;
    static int menuSelection;
    static boolean paused;
    static boolean gameOver;
    static boolean initialized;
    static AnimatedSprite arrowSprite;
    static AnimatedSprite buttonNode;
    static AnimatedSprite backIcon;
    static AnimatedSprite[] backgroundSprites;
    static int backgroundX;
    static int backgroundY;
    static Font smallFont;
    int index;
    int cursor;
    int animFrame;
    static byte gameState;
    static byte[] bitmapData;
    static String[] creditLines;
    static String[] endingLines;
    static int busyCounter;
    static int[] bestScores;

    final void drawFrame() {
        graphics.setClip(0, 0, 128, 160);
        graphics.drawImage(backgroundImage2, 0, 0, 20);
        // The left 64 columns are drawn again at x 64 using transform drawOrder[1], so the right
        // half of the screen comes from the left half of the image.
        graphics.drawRegion(backgroundImage2, 0, 0, 64, 160, drawOrder[1], 64, 0, 20);

        arrowSprite.paintAt(graphics, 100, 100, 0);
        arrowSprite.paintAt(graphics, 100, 100, 1);
        graphics.setClip(0, 0, 128, 160);
        graphics.setClip(0, 0, 128, 160);

        gameState2.variant = 0;
        if (gameState == 9) {
            index = cursorPos;
        } else {
            index =bitIndices[0];
        }
        graphics.setClip(0, 0, 128, 160);
        int slotA = 0;
        int slotB = 0;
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
            // This is set just before the test, so the cycling branch always runs when cursorPos
            // is 10.
            allowRedraw = true;
            if (allowRedraw) {
                // cycle the frame; frames 7 and 8 are skipped depending on the flag bits
                if (mode != 3) {
                    if (animFrame == 11) {
                        animFrame = 0;
                    } else {
                        animFrame++;
                    }
                    // Frame 7 is skipped when bit 0 of difficulty3 is set. When bit 1 is set,
                    // reaching 8 wraps to 0. With the default value of 3, the cycle runs 0 to 6.
                    if (animFrame == 7 && (difficulty3 & 1) != 0) {
                        animFrame++;
                    }
                    if (animFrame == 8 && (difficulty3 & 2) != 0) {
                        animFrame = 0;
                    }
                } else {
                    // Mode 3 always cycles frames 0 to 6.
                    animFrame = animFrame == 6 ? 0 : animFrame + 1;
                }
            }
        }

        if (gameState == 9) {
            index = animFrame;
        } else {
            index = bitIndices[0];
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
        for (int row = 0; row < 8; row++) {
            int rowIdx = row;
            if (row == dragDistance) {
                // The highlight is drawn 2 px above its label at the same 14 px row step.
                drawSprite(backgroundSprites[1], 64, 40 + rowIdx * 14 - 8);
            }
            backgroundSprites[2].paintAt(graphics, 64, 40 + rowIdx * 14 - 6, 5 + rowIdx);
        }
    }

    final void drawMenu() {
        updatePanels();
        // Shift binds looser than minus, so this is 2 << (3 - level2), with negative levels
        // treated as 0. Level 0 gives 16 + 2 = 18, and level 1 gives 8 + 2 = 10.
        jumpCount = (2 << 3 - (level2 < 0 ? 0 : level2)) + 2;

        graphics.setClip(0, 0, 128, 160);
        if (level2 <= 0) {
            int slotC = 0;
            graphics.setColor(0);
            graphics.setClip(0, 0, 128, 160);
            graphics.setFont(smallFont);
            drawOutlinedText("返回游戏", 16777215, 255, 20, 39, 20);
            drawOutlinedText("自动防御", 16777215, 255, 20, 54, 20);
            drawOutlinedText(vibrateOn ? "开" : "关", 16777215, 255, 97,
                54, 20);
            drawOutlinedText("主菜单", 16777215, 255, 20, 69, 20);
            drawOutlinedText("帮助", 16777215, 255, 20, 84, 20);
            drawOutlinedText("退出游戏", 16777215, 255, 20, 99, 20);

            graphics.setColor(16777215);
            graphics.setClip(0, 130, 128, 30);
            // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, so these labels sit in the two
            // bottom corners.
            graphics.drawString("确定", 1, 155, 36);
            graphics.drawString("返回", 128, 155, 40);
            graphics.setColor(16777215);
            backIcon.offsetX = 0;
            backIcon.offsetY = 0;
            // The rows are 15 px apart, starting at text y 39. The marker for row 0 is therefore
            // at y 44, 5 px below the text top.
            backIcon.paintAt(graphics, 12, 34 + menuSelection * 15 + 10, 0);
            if (menuSelection == 1) {
                graphics.setColor(16777215);
                System.out.println("bgX:" + backgroundX + "bgY" + backgroundY);
                // The arrow sits 2 px further left on 3 of every 5 ticks (animTick % 5 of 2, 3 or
                // 4), which makes it nudge back and forth.
                backIcon.paintAt(graphics, 117 - 2 * (animTick % 5 < 2 ? 0 : 1), 34 + menuSelection * 15 + 10, 0);
                backIcon.paintFrameAt(graphics, 90 - 2 * (animTick % 5 < 2 ? 0 : 1), 34 + menuSelection * 15 + 10, 0, true);
                int slotD = 0;
                graphics.setColor(16777215);
            }
        }

    }

    final void resetState() {
        allReady = false;
        paused = false;
        level = 0;
        // -1 marks that no key is recorded.
        heldKey = -1;
        prevKey = -1;
        gameOver = false;
    }
}
