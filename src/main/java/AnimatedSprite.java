/*
 * Plays frame-step animations from shared static tables and draws them as sets of atlas pieces. A
 * sprite picks a sequence; setFrame or setFrameAndPos chooses an animation (the frame index) and a
 * step within it, and advance counts down each step's duration to move to the next step, wrapping
 * or finishing. paintSprite and its wrappers draw the current step's image at posX, posY minus the
 * camera, while paintFrameAt draws any image at given screen coordinates. Both paint paths walk
 * the image's part list, apply the flip flags, mirroring and turned sizes, set a clip and hand
 * each piece to the Background atlas, so nothing is drawn until an atlas is set.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite {
    /**
     * Per sequence, five bytes per piece; byte 4 of a piece's group is its kind, compared with 1
     * and 2 by the hide flags in paintSprite.
     */
    static byte[][] partKinds;
    /**
     * Per sequence, four bytes per part: piece id, y offset, x offset and transform, with the
     * offsets read as signed bytes.
     */
    static byte[][] partData;
    /**
     * Per sequence, twelve bytes per image: four x values, then four y, then four z, copied into
     * xParams, yParams and zParams.
     */
    static byte[][] partOffsets;
    /**
     * Per sequence, the first partData byte of each image; image i's parts run up to the entry for
     * i + 1, so the table holds one entry more than there are images.
     */
    static short[][] frameStarts;
    /**
     * Per sequence, the image id of each animation step, read as 0..255.
     */
    static byte[][] frameImages;
    /**
     * Per sequence, the first step of each animation; animation f holds the steps from entry f up
     * to entry f + 1, so equal entries mean an empty animation.
     */
    static short[][] sequenceStarts;
    /**
     * Per sequence, how many advance calls each step stays shown, 0..255; a zero changes the
     * looping flags, see advance.
     */
    static byte[][] frameDurations;
    /**
     * Per sequence, two signed bytes per step, x then y, added to the position of every piece of
     * that step.
     */
    static byte[][] frameOffsets;
    /**
     * Index into the static tables; -1 means no animation, and setFrameAndPos and advance then
     * leave the step fields alone.
     */
    int sequence;
    public int animFrame;
    /**
     * Index of the current step counted from the animation's first step.
     */
    int frameCounter;
    int imageId;
    /**
     * Advance calls left before the next step is loaded.
     */
    int frameDelay;
    byte offsetX;
    byte offsetY;
    public boolean looping = true;
    /**
     * When a non-looping animation reaches its end, this turns looping back on while finished
     * stays set.
     */
    public boolean restartOnEnd = true;
    public boolean finished;
    boolean hideKind2;
    boolean hideKind1;
    /**
     * Filled from partOffsets by paintSprite only in game states 29, 30 and 46 for sequences 3 to
     * 5.
     */
    short[] xParams;
    short[] yParams;
    short[] zParams;
    /**
     * Bit 0 mirrors horizontally and bit 1 vertically, in both paint paths.
     */
    public int flipFlags;
    /**
     * Bit 0 set makes paintSprite draw nothing.
     */
    public int stateFlags;
    public short posX;
    public short posY;
    Background atlas;
    int kind;
    /**
     * When set, each piece is drawn with the fixed clip rectangle instead of its own bounds.
     */
    boolean clipEnabled;
    int[] clip;

    /**
     * Starts with sequence 0 and no atlas, so paint calls draw nothing until setAtlas.
     */
    public AnimatedSprite() {
        this.finished = false;
        this.hideKind2 = false;
        this.hideKind1 = false;
        this.xParams = new short[]{0, 0, 0, 0};
        this.yParams = new short[]{0, 0, 0, 0};
        this.zParams = new short[]{0, 0, 0, 0};
        this.stateFlags = 0;
        this.clipEnabled = false;
        this.clip = new int[4];
    }

    /**
     * kind is cast to byte, so values above 127 wrap to negative. The sequence is stored before
     * setFrame reads the tables; a negative startFrame leaves the step fields at zero. setFrame
     * runs while posX and posY are still 0, so the sprite starts at the origin.
     */
    public AnimatedSprite(int kind, int unusedParam, int seq, int startFrame, Background atlas, boolean loop) {
        this.finished = false;
        this.hideKind2 = false;
        this.hideKind1 = false;
        this.xParams = new short[]{0, 0, 0, 0};
        this.yParams = new short[]{0, 0, 0, 0};
        this.zParams = new short[]{0, 0, 0, 0};
        this.stateFlags = 0;
        this.clipEnabled = false;
        this.clip = new int[4];
        this.kind = (byte)kind;
        this.sequence = seq;
        if (startFrame >= 0) {
            this.setFrame(startFrame);
        }
        this.looping = loop;
        this.setAtlas(atlas);
    }

    public final void setAtlas(Background sheet) {
        this.atlas = sheet;
    }

    /**
     * Clip rectangle in screen coordinates, stored as x, y, width, height.
     */
    final void setClip(int x, int y, int w, int h) {
        this.clipEnabled = true;
        this.clip[0] = x;
        this.clip[1] = y;
        this.clip[2] = w;
        this.clip[3] = h;
    }

    public final void setFrame(int frame) {
        this.setFrameAndPos(frame, 0, this.posX, this.posY);
    }

    /**
     * Moves the sprite, then picks step timeTicks modulo the animation's length. For an animation
     * with steps 10 up to 13, length 3 and timeTicks 7 give index 1, so table slot 11 is loaded.
     * An empty animation keeps the previous step, and the position is set even then.
     */
    public final void setFrameAndPos(int frame, int timeTicks, int x, int y) {
        this.posX = (short)x;
        this.posY = (short)y;
        if (this.sequence == -1) {
            return;
        }
        int start = AnimatedSprite.sequenceStarts[this.sequence][frame];
        int length = AnimatedSprite.sequenceStarts[this.sequence][frame + 1] - start;
        if (length == 0) {
            return;
        }
        int index = timeTicks % length;
        this.imageId = AnimatedSprite.frameImages[this.sequence][start + index] & 255;
        this.frameDelay = AnimatedSprite.frameDurations[this.sequence][start + index] & 255;
        // Offsets are stored in pairs, so slot s holds x at 2s and y at 2s + 1; the shift applies
        // after the addition.
        this.offsetX = AnimatedSprite.frameOffsets[this.sequence][start + index << 1];
        this.offsetY = AnimatedSprite.frameOffsets[this.sequence][(start + index << 1) + 1];
        this.frameCounter = index;
        this.animFrame = frame;
        this.finished = false;
    }

    public final void setPosition(int x, int y) {
        this.posX = (short)x;
        this.posY = (short)y;
    }

    /**
     * Advances only outside state 2 and while freezeFrames is negative.
     */
    public final void updateIfActive() {
        if (GameCanvas.gameState == 2) {
            return;
        }
        if (GameCanvas.freezeFrames < 0) {
            this.advance();
            return;
        }
    }

    /**
     * Draws the current step with the camera applied and no mirroring.
     */
    public final void paint(Graphics g) {
        this.paintUnmirrored(g, false);
    }

    /**
     * A step with duration 3 stays shown for three calls: the delay goes 3, 2, 1, and the third
     * call reaches 0 and loads the next step.
     */
    public final void advance() {
        if (this.sequence == -1 || this.finished) {
            return;
        }
        --this.frameDelay;
        if (this.frameDelay > 0) {
            return;
        }
        ++this.frameCounter;
        int start = AnimatedSprite.sequenceStarts[this.sequence][this.animFrame];
        int length = AnimatedSprite.sequenceStarts[this.sequence][this.animFrame + 1] - start;
        // Past the last step a looping animation wraps to its first step. A non-looping one sets
        // finished and returns with the last step still shown; later calls do nothing until
        // setFrame or setFrameAndPos clears finished.
        if (this.frameCounter >= length) {
            if (!this.looping) {
                this.finished = true;
                if (this.restartOnEnd) {
                    this.looping = true;
                    return;
                }
                return;
            } else {
                this.frameCounter = 0;
            }
        }
        this.imageId = AnimatedSprite.frameImages[this.sequence][start + this.frameCounter] & 255;
        this.frameDelay = AnimatedSprite.frameDurations[this.sequence][start + this.frameCounter] & 255;
        // A zero duration lasts one call, since the next decrement gives -1, and turns looping off
        // so the end of the animation finishes the sprite; restartOnEnd then turns looping back
        // on.
        if (this.frameDelay == 0) {
            this.looping = false;
            this.restartOnEnd = true;
        }
        this.offsetX = AnimatedSprite.frameOffsets[this.sequence][start + this.frameCounter << 1];
        this.offsetY = AnimatedSprite.frameOffsets[this.sequence][(start + this.frameCounter << 1) + 1];
    }

    /**
     * Draws the given image unmirrored at screen coordinates, with no camera offset.
     */
    public final void paintAt(Graphics g, int x, int y, int frame) {
        this.paintFrameAt(g, x, y, frame, false);
    }

    /**
     * Draws image frame of the current sequence at x, y without the camera, the stateFlags check
     * or the hide flags, still adding the current step's offsets. With an atlas set, sequence must
     * not be -1.
     */
    public final void paintFrameAt(Graphics graphics, int x, int y, int frame, boolean mirror) {
        int baseX = x;
        int baseY = y;
        Background sheet = this.atlas;
        if (sheet != null) {
            byte[] parts = AnimatedSprite.partData[this.sequence];
            short first = AnimatedSprite.frameStarts[this.sequence][frame];
            short last = AnimatedSprite.frameStarts[this.sequence][frame + 1];
            // Each part takes four bytes, so index steps by 4 from this image's first byte to the
            // next image's first byte.
            for (int index = first; index < last; index += 4) {
                int piece = parts[index] & 255;
                int transform = parts[index + 3] & 255;
                int sizeIndex = piece * 2;
                int pieceW = sheet.sizes[sizeIndex] & 255;
                int pieceH = sheet.sizes[sizeIndex + 1] & 255;
                int originX = baseX + this.offsetX;
                int originY = baseY + this.offsetY;
                int drawX;
                // The horizontal flip flag and the mirror argument both negate the part's x
                // offset; only the flag toggles transform bit 0, while mirror remaps the whole
                // transform below.
                if ((this.flipFlags & 1) != 0) {
                    drawX = originX - parts[index + 2];
                    transform ^= 1;
                } else if (!mirror) {
                    drawX = originX + parts[index + 2];
                } else {
                    drawX = originX - parts[index + 2];
                }
                int drawY;
                if ((this.flipFlags & 2) != 0) {
                    drawY = originY - parts[index + 1];
                    transform ^= 2;
                } else {
                    drawY = originY + parts[index + 1];
                }
                int width;
                int height;
                // Transforms with the value-4 bit set use the atlas height as width and the atlas
                // width as height.
                if ((transform & 4) != 0) {
                    width = pieceH;
                    height = pieceW;
                } else {
                    width = pieceW;
                    height = pieceH;
                }
                // Mirroring swaps transform 0 with 2, 1 with 3, 4 with 5 and 6 with 7; other
                // values pass through.
                if (mirror) {
                    transform = transform == 0 ? 2 : (transform == 2 ? 0 : (transform == 3 ? 1 : (transform == 1 ? 3 : (transform == 5 ? 4 : (transform == 4 ? 5 : (transform == 6 ? 7 : (transform == 7 ? 6 : transform)))))));
                }
                // Transforms 4, 6 and 7 shift the draw position by the width and/or height; others
                // draw at drawX, drawY.
                if (!mirror) {
                    switch (transform) {
                        case 4: {
                            drawX += width;
                            break;
                        }
                        case 6: {
                            drawX += width;
                            drawY += height;
                            break;
                        }
                        case 7: {
                            drawY += height;
                            break;
                        }
                    }
                } else {
                    // Mirrored pieces extend left of the mirrored offset: a 16-wide piece with x
                    // offset 10 at origin 100 gets drawX 90, then 74, so its right edge lands on
                    // 90. Transform 5 is not shifted.
                    switch (transform) {
                        case 0: 
                        case 1: 
                        case 2: 
                        case 3: 
                        case 4: {
                            drawX -= width;
                            break;
                        }
                        case 6: {
                            drawX -= width;
                            drawY += height;
                            break;
                        }
                        case 7: {
                            drawY += height;
                            break;
                        }
                    }
                }
                // The fixed clip, when enabled, replaces clipping to the piece's own bounds.
                if (this.clipEnabled) {
                    graphics.setClip(this.clip[0], this.clip[1], this.clip[2], this.clip[3]);
                } else {
                    graphics.setClip(drawX, drawY, width, height);
                }
                sheet.drawPiece(graphics, piece, drawX, drawY, transform);
            }
            return;
        }
    }

    /**
     * Draws the current step unmirrored; skipCamera true takes posX, posY as screen coordinates.
     */
    public final void paintUnmirrored(Graphics g, boolean skipCamera) {
        this.paintSprite(g, skipCamera, false);
    }

    /**
     * Draws the image of the current step (imageId) at posX, posY plus the step offsets, minus the
     * camera unless skipCamera. Pieces are placed as in paintFrameAt, with extra shifts for pieces
     * whose transform has the value-4 bit.
     */
    public final void paintSprite(Graphics g, boolean skipCamera, boolean mirror) {
        if ((this.stateFlags & 1) != 0) {
            return;
        }
        int baseX = this.posX;
        int baseY = this.posY;
        if (!skipCamera) {
            baseX -= GameCanvas.backgroundX;
            baseY -= GameCanvas.backgroundY;
        }
        Background sheet = this.atlas;
        if (sheet != null) {
            byte[] parts = AnimatedSprite.partData[this.sequence];
            byte[] kinds = AnimatedSprite.partKinds[this.sequence];
            short first = AnimatedSprite.frameStarts[this.sequence][this.imageId];
            short last = AnimatedSprite.frameStarts[this.sequence][this.imageId + 1];
            // The twelve values for the current image start at imageId * 12: image 2 reads bytes
            // 24..27 for x, 28..31 for y and 32..35 for z.
            if ((GameCanvas.gameState == 29 || GameCanvas.gameState == 30 || GameCanvas.gameState == 46) && this.sequence >= 3 && this.sequence <= 5) {
                for (int param = 0; param < 4; param++) {
                    this.xParams[param] = AnimatedSprite.partOffsets[this.sequence][this.imageId * 4 * 3 + param];
                    this.yParams[param] = AnimatedSprite.partOffsets[this.sequence][this.imageId * 4 * 3 + 4 + param];
                    this.zParams[param] = AnimatedSprite.partOffsets[this.sequence][this.imageId * 4 * 3 + 8 + param];
                }
                // When mirrored, element 0 of each group becomes its negation minus element 2: x0
                // = 10 and x2 = 6 give -16.
                if (mirror) {
                    this.xParams[0] = (short)(this.xParams[0] * -1 - this.xParams[2]);
                    this.yParams[0] = (short)(this.yParams[0] * -1 - this.yParams[2]);
                    this.zParams[0] = (short)(this.zParams[0] * -1 - this.zParams[2]);
                }
            }
            for (int index = first; index < last; index += 4) {
                int piece = parts[index] & 255;
                int transform = parts[index + 3] & 255;
                // kinds holds five bytes per piece; byte 4 is the kind the hide flags compare.
                if (this.hideKind1 && (kinds[piece * 5 + 4] & 255) == 1) continue;
                if (this.hideKind2 && (kinds[piece * 5 + 4] & 255) == 2) continue;
                int sizeIndex = piece * 2;
                int pieceW = sheet.sizes[sizeIndex] & 255;
                int pieceH = sheet.sizes[sizeIndex + 1] & 255;
                int originX = baseX + this.offsetX;
                int originY = baseY + this.offsetY;
                if (transform == 4) {
                    System.out.println("");
                }
                int drawX;
                if ((this.flipFlags & 1) != 0) {
                    drawX = originX - parts[index + 2];
                    transform ^= 1;
                } else if (!mirror) {
                    drawX = originX + parts[index + 2];
                } else {
                    drawX = originX - parts[index + 2];
                }
                int drawY;
                if ((this.flipFlags & 2) != 0) {
                    drawY = originY - parts[index + 1];
                    transform ^= 2;
                } else {
                    drawY = originY + parts[index + 1];
                }
                int width;
                int height;
                // These pieces first move left by the atlas height when transform bit 0 is clear
                // and up by the atlas width when bit 1 is set, before the per-transform shifts
                // below.
                if ((transform & 4) != 0) {
                    if ((transform & 1) == 0) {
                        drawX -= pieceH;
                    }
                    if ((transform & 2) != 0) {
                        drawY -= pieceW;
                    }
                    width = pieceH;
                    height = pieceW;
                } else {
                    width = pieceW;
                    height = pieceH;
                }
                if (mirror) {
                    transform = transform == 0 ? 2 : (transform == 2 ? 0 : (transform == 3 ? 1 : (transform == 1 ? 3 : (transform == 5 ? 4 : (transform == 4 ? 5 : (transform == 6 ? 7 : (transform == 7 ? 6 : transform)))))));
                }
                if (!mirror) {
                    switch (transform) {
                        case 4: {
                            drawX += width;
                            break;
                        }
                        case 6: {
                            drawX += width;
                            drawY += height;
                            break;
                        }
                        case 7: {
                            drawY += height;
                            break;
                        }
                    }
                } else {
                    switch (transform) {
                        case 0: 
                        case 1: 
                        case 2: 
                        case 3: 
                        case 4: {
                            drawX -= width;
                            break;
                        }
                        case 6: {
                            drawX -= width;
                            drawY += height;
                            break;
                        }
                        case 7: {
                            drawY += height;
                            break;
                        }
                    }
                }
                // With skipCamera the clip is set only when the fixed clip is enabled, otherwise
                // the Graphics keeps its current clip; with the camera applied each piece is
                // clipped to its own bounds unless the fixed clip is enabled.
                if (skipCamera) {
                    if (this.clipEnabled) {
                        g.setClip(this.clip[0], this.clip[1], this.clip[2], this.clip[3]);
                    }
                } else if (this.clipEnabled) {
                    g.setClip(this.clip[0], this.clip[1], this.clip[2], this.clip[3]);
                } else {
                    g.setClip(drawX, drawY, width, height);
                }
                sheet.drawPiece(g, piece, drawX, drawY, transform);
            }
            return;
        }
    }
}
