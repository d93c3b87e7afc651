/*
 * Steps through the layers of a CharacterModel and draws the current step's entries on each call.
 * setLayer selects a layer's step range and loadTileRange turns the step at cursor into a range of
 * entries plus a period. drawLayer draws those entries as image regions or records them as front
 * and back boxes, then counts calls and moves the cursor on once more than half the period has
 * passed. The tables are little-endian byte records of seven bytes per step, six per entry and
 * eight per tile; level must be set and setLayer called before drawLayer.
 */
import javax.microedition.lcdui.Graphics;

final class LayerRenderer {
    /**
     * Source of the layerStarts, steps, entryStarts, entries and tiles tables.
     */
    CharacterModel level = null;
    int layer;
    /**
     * Steps advanced since setLayer; a jump does not reset it.
     */
    int stepCount;
    /**
     * done is set once the cursor runs past the layer's last step; forceUpdate lets timing run
     * while an object is focused; facingRight false mirrors every entry and anchors regions by
     * their right edge.
     */
    boolean done = false, forceUpdate = false, facingRight = true;
    /**
     * Current step; it stays below limit, the first step of the next layer.
     */
    int cursor;
    int limit;
    /**
     * Half-open range of entries for the current step, set by loadTileRange.
     */
    int firstIndex;
    int endIndex;
    int variant = 0;
    int tileIndex;
    int drawX;
    int drawY;
    int halfWidth;
    int halfHeight;
    int anchor;
    /**
     * Step the last drawLayer call drew, recorded before the cursor may move on.
     */
    int drawnStep = 0;
    /**
     * Boxes filled by the last drawLayer call; the arrays hold three, so a step may carry at most
     * three front and three back boxes.
     */
    short frontCount = 0;
    short backCount = 0;
    int tileId;
    int imageIndex;
    short[] frontX = new short[3];
    short[] frontY = new short[3];
    short[] frontW = new short[3];
    short[] frontH = new short[3];
    short[] backX = new short[3];
    short[] backY = new short[3];
    short[] backW = new short[3];
    short[] backH = new short[3];
    short[] backCodes = new short[3];
    /**
     * Tile type bytes to leave out; -1 never matches a byte read as 0..255, so nothing is skipped
     * until one is set.
     */
    int[] skipTypes = new int[2];
    int entry;
    int stepTicks;
    /**
     * Byte 2 of the current step; -1 holds the step forever.
     */
    int period;
    int flipFlags;
    int transform;

    LayerRenderer() {
        this.skipTypes[0] = -1;
        this.skipTypes[1] = -1;
    }

/**
 * Draws the current step's entries at offsetX, offsetY, subtracting GameCanvas.viewX and viewY
 * from image regions when useCamera is set, then advances the timing. Box tiles are recorded at
 * the flipped, offset position without the camera.
 */
final void drawLayer(int offsetX, int offsetY, boolean useCamera) {
        drawnStep = cursor;
        frontCount = 0;
        backCount = 0;
        entry = firstIndex;
        while (entry < endIndex) {
            // The low 13 bits of the first two bytes pick the tile. The top three bits of the
            // second byte are the transform read below.
            tileIndex = (((this.level.entries[entry*6] & 0xff) | ((this.level.entries[entry*6+1] & 0xff) << 8)) & 8191);
            drawX = 0;
            if (((this.level.tiles[tileIndex*8+7] & 255) != skipTypes[0]) && ((this.level.tiles[tileIndex*8+7] & 255) != skipTypes[1])) {
                flipFlags = (this.level.steps[cursor*7+1] & 255) >> 5;
                transform = (this.level.entries[entry*6+1] & 255) >> 5;
                // Positions add the step's x, y to the entry's. The high byte is not masked, so it
                // carries the sign: bytes 0xF6, 0xFF give -10.
                drawX = (this.level.steps[cursor*7+3] & 0xff) | this.level.steps[cursor*7+4] << 8;
                drawX += (this.level.entries[entry*6+2] & 0xff) | this.level.entries[entry*6+3] << 8;
                drawY = (this.level.steps[cursor*7+5] & 0xff) | this.level.steps[cursor*7+6] << 8;
                drawY += (this.level.entries[entry*6+4] & 0xff) | this.level.entries[entry*6+5] << 8;
                // Facing left toggles the horizontal flip on top of the step's own flip.
                if (!facingRight) {
                    if ((flipFlags & 1) == 0) {
                        flipFlags |= 1;
                    } else {
                        flipFlags &= ~1;
                    }
                }
                // A flip mirrors the offset around the origin and toggles the matching bit of the
                // transform index, which stays in 0..7 for GameCanvas.drawOrder.
                if ((flipFlags & 2) != 0) {
                    drawY *= -1;
                    if ((transform & 2) != 0) {
                        transform &= ~2;
                    } else {
                        transform |= 2;
                    }
                }
                if ((flipFlags & 1) != 0) {
                    drawX *= -1;
                    if ((transform & 1) != 0) {
                        transform &= ~1;
                    } else {
                        transform |= 1;
                    }
                }
                // The offset is added after flipping, so flips mirror around the step's origin.
                drawX += offsetX;
                drawY += offsetY;
                // Bit 7 of a tile's first byte marks an image region; its low seven bits pick a
                // loaded image slot, indexed further by variant.
                if ((this.level.tiles[tileIndex*8] & 128) != 0) {
                    anchor = (this.level.tiles[tileIndex*8] & 127);
                    imageIndex = GameCanvas.loadedImageIndex[anchor][variant];
                    // When facing left the region's right edge sits at drawX.
                    if (facingRight) {
                        anchor = Graphics.TOP | Graphics.LEFT;
                    } else {
                        anchor = Graphics.TOP | Graphics.RIGHT;
                    }

                    if (useCamera) {
                        drawX -= GameCanvas.viewX;
                        drawY -= GameCanvas.viewY;
                    }
                    try {
                        if (GameCanvas.images[imageIndex] == null) {
                        } else {
                            // Region source x and y are 16-bit little-endian from bytes 1-2 and
                            // 3-4; width and height take one byte each.
                            GameCanvas.graphics.drawRegion(GameCanvas.images[imageIndex], (this.level.tiles[tileIndex*8+1] & 0xff) | ((this.level.tiles[tileIndex*8+2] & 0xff) << 8), (this.level.tiles[tileIndex*8+3] & 0xff) | ((this.level.tiles[tileIndex*8+4] & 0xff) << 8), (this.level.tiles[tileIndex*8+5] & 0xff), (this.level.tiles[tileIndex*8+6] & 0xff), GameCanvas.drawOrder[transform], drawX, drawY, anchor);
                        }
                    } catch (Exception e) {
                        // A failed draw is printed and skipped, so the remaining entries still
                        // draw.
                        System.out.println(String.valueOf(imageIndex) + " " + ((this.level.tiles[tileIndex*8+1] & 0xff) | (((this.level.tiles[tileIndex*8+2] & 0xff) << 8))) + " " + ((this.level.tiles[tileIndex*8+3] & 0xff) | (((this.level.tiles[tileIndex*8+4] & 0xff) << 8))) + " " + ((this.level.tiles[tileIndex*8+5] & 0xff)) + " " + ((this.level.tiles[tileIndex*8+6] & 0xff)) + " " + (GameCanvas.drawOrder[transform]) + " " + drawX + " " + drawY + " " + anchor);
                        e.printStackTrace();
                    }
                } else {
                    // Otherwise the low seven bits give a box type: 2 adds a front box, 3 a back
                    // box, and other values draw nothing.
                    imageIndex = (this.level.tiles[tileIndex*8] & 127);
                    if (imageIndex == 2) {
                        // Boxes are stored as centre and half size: a 15 by 10 tile at drawX 40,
                        // drawY 20 facing right becomes centre 47, 25 with half sizes 7 and 5.
                        halfWidth = ((this.level.tiles[tileIndex*8+5] & 0xff) / 2);
                        halfHeight = ((this.level.tiles[tileIndex*8+6] & 0xff) / 2);
                        if (facingRight) {
                            this.frontX[frontCount] = (short)(drawX + halfWidth);
                        } else {
                            this.frontX[frontCount] = (short)(drawX - halfWidth);
                        }
                        this.frontY[frontCount] = (short)((drawY + halfHeight));
                        this.frontW[frontCount] = (short) halfWidth;
                        this.frontH[frontCount] = (short) halfHeight;

                        ++frontCount;
                    } else if (imageIndex == 3) {
                        halfWidth = ((this.level.tiles[tileIndex*8+5] & 0xff) / 2);
                        halfHeight = ((this.level.tiles[tileIndex*8+6] & 0xff) / 2);
                        if (facingRight) {
                            this.backX[backCount] = (short)(drawX + halfWidth);
                        } else {
                            this.backX[backCount] = (short)(drawX - halfWidth);
                        }
                        this.backY[backCount] = (short)((drawY + halfHeight));
                        this.backW[backCount] = (short) halfWidth;
                        this.backH[backCount] = (short) halfHeight;
                        // Back boxes also keep a 12-bit code from byte 1 and the low four bits of
                        // byte 2; eight values are replaced by small codes and any other is kept.
                        // Bytes 0x8F and 0x0F give 3983, stored as 1.
                        anchor = ((this.level.tiles[tileIndex*8+1] & 0xff) | ((this.level.tiles[tileIndex*8+2] & 15) << 8));
                        if (anchor == 3983) {
                            anchor = 1;
                        } else if (anchor == 3855) {
                            anchor = 2;
                        } else if (anchor == 2056) {
                            anchor = 3;
                        } else if (anchor == 1028) {
                            anchor = 4;
                        } else if (anchor == 4095) {
                            anchor = 33;
                        } else if (anchor == 3276) {
                            anchor = 34;
                        } else if (anchor == 2184) {
                            anchor = 35;
                        } else if (anchor == 1092) {
                            anchor = 36;
                        }
                        this.backCodes[backCount] = (short)anchor;
                        ++backCount;
                    }
                }
            }
            ++entry;
        }
        // Timing runs only while no object is focused or forceUpdate is set, and outside game
        // states 50, 2, 3 and 64; otherwise the same step is drawn again next call.
        if ((GameCanvas.focusedObject == null || forceUpdate) && GameCanvas.gameState != 50 && GameCanvas.gameState != 2 && GameCanvas.gameState != 3 && GameCanvas.gameState != 64) {
            ++stepTicks;
            if (period == -1) {
                return;
            }
            // Advances once stepTicks exceeds half the period. Period 6 advances on the fourth
            // call, and period 1 on every call.
            if (stepTicks > period / 2) {
                ++cursor;
                ++stepCount;
                // A new step reloads the entry range and period and resets stepTicks to 0.
                if (cursor < limit) {
                    loadTileRange();
                    return;
                } else {
                    // Past the layer's end the cursor stays on the last step and done is set.
                    // stepTicks is not reset, so every later call repeats this.
                    --cursor;
                    done = true;
                }
            }
        }
    }

    /**
     * Starts layer n at its first step and clears done and stepCount; layerStarts needs an entry
     * for n + 1, read as 0..65535.
     */
    final void setLayer(int n) {
        if (n == 9 && layer == 9) {
            System.out.println("");
        }
        if (n == 10 && layer == 10) {
            System.out.println("");
        }
        done = false;
        layer = n;
        cursor = this.level.layerStarts[layer] & 0xffff;
        stepCount = 0;

        limit = this.level.layerStarts[layer+1] & 0xffff;
        loadTileRange();
    }

    /**
     * Reads the step at cursor: bytes 0-1 give a 13-bit tile id that indexes entryStarts for the
     * entry range, and byte 2 gives the period.
     */
    protected final void loadTileRange() {
        tileId = ((this.level.steps[cursor*7] & 0xff) | (((this.level.steps[cursor*7+1] & 0xff) << 8))) & 8191;
        // 8191 marks a jump back to an earlier step of the layer
        if (tileId == 8191) {
            // The target is byte 2 of the jump step, counted from the layer's first step, so 0
            // restarts the layer.
            cursor = (this.level.layerStarts[layer] & 0xffff) + (this.level.steps[cursor*7+2] & 0xff);
            tileId = ((this.level.steps[cursor*7] & 0xff) | (((this.level.steps[cursor*7+1] & 0xff) << 8))) & 8191;
        }
        stepTicks = 0;

        firstIndex = this.level.entryStarts[tileId] & 0xffff;
        endIndex = this.level.entryStarts[tileId+1] & 0xffff;
        // Byte 2 is read from the step finally chosen; 0 becomes -1, which drawLayer treats as
        // never advancing.
        period = this.level.steps[cursor*7+2] & 0xff;
        if (period == 0) {
            period = -1;
        }
    }

    /**
     * Restores the -1 markers so drawLayer skips no tile type.
     */
    final void clearSkips() {
        skipTypes[0] = -1;
        skipTypes[1] = -1;
    }
}
