import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas implements Runnable {
    static InputStream dataStream;
    static short[][] fontMap;
    static short[][] fontMetrics;
    static byte[] storyText;
    static Image backgroundImage2 = null;
    static Image[] images = null;
    static int[][] loadedImageIndex = (int[][]) null;
    static int loadStep = 0;
    static AnimSet[] animSets;
    static AnimSet animSetB;
    static AnimPlayer animPlayerB;
    static AnimSet animSetA;
    static AnimPlayer animPlayerA;
    static Fighter[] actors;
    static int[] characterIndex;
    static int[] characterModes;
    int[] playerSlots = new int[2];
    byte[] playerFlags = new byte[2];
    static boolean isPlayingPlayer2;
    static int cueCount;
    static int mode;
    static int powerLevel;
    static int mode2;
    static int roundNumber;
    static byte playerCount;
    static boolean currentPause;
    static boolean initialized;
    static int menuIndex;
    static byte[] hitOrder;
    static byte[] guardFrames;
    static byte[] moveIds;
    static byte frameCounter;
    static ImageLoader splashLoader;
    static ImageLoader interfaceLoader;
    static ImageLoader effectLoader;
    static ImageLoader buttonImage;
    static Sprite titleSprite;
    static Sprite backIcon;
    static Sprite[] backgroundSprites;
    static ImageLoader playerPcxLoader1;
    static ImageLoader playerPcxLoader2;
    static Sprite sPortrait;
    static Sprite ePortrait;
    static int[] spriteX;
    static int[] levelScores;
    static int[] moveTable;
    static int[] spriteFlags;
    static int[] actionTable;
    static AnimPlayer[] animationSets;
    static Fighter[] actorArray;
    static int hitFlagValue;
    static int cursorX;
    static int enemyCount;
    static int keysPressed;
    static int keysEdge;
    static int previousKeys;
    static int tileX;
    static int tileY;
    static ByteArrayInputStream byteStream;
    static String currentPak;
    static int entryCount;
    static int[] dropTable;
    static int entryDataStart;
    static int[] damageLog;
    static boolean hasSave;
    static boolean soundEnabled;
    static byte[][] compressedFrames;
    static Player musicPlayer;
    static int musicTrack;
    static byte[] copyBuffer;
    static byte[] extraBuffer;
    byte playerPcxLoader;
    int temp;
    int onBottom;
    int onTop;
    static byte stageIndex;
    static long lastTime;
    static ImageLoader backgroundLoader;
    static boolean reflectFlip;
    static String[] menuText;
    static String[] dialogText;
    static int frameCount;
    static int[] scores;
    static boolean running;
    static boolean gameOver;

    // Checks the active projectiles against the fighter: a hit destroys or reflects them.
    final void resolveCollisions(Fighter fighter) {
        // Set to 1 whenever any active projectile from another fighter exists, however far away.
        fighter.projectileNear = 0;
        for (int slot = 0; slot < 12; slot++) {
            if ((spriteFlags[slot] & 4) != 0) {
                if (actorArray[slot] != fighter) {
                    fighter.projectileNear = 1;
                    // Only projectiles within 164 units horizontally are tested. Every outcome
                    // returns, so at most one projectile is handled per call.
                    if (Math.abs(spriteX[slot] - fighter.posX) < 164) {
                        if ((spriteFlags[slot] & 0x40) != 0) {
                            temp = fighter.checkHitbox(animationSets[slot], true, false);
                        } else {
                            temp = fighter.checkHitbox(animationSets[slot], true, true);
                        }
                        if (temp > 0) {
                            hitFlagValue = 245;
                            fighter.hitFlags |= 0x40;
                            if ((spriteFlags[slot] & 0x40) != 0) {
                                // An unbounced 0x40 projectile bounces back when powerLevel is
                                // above 82: its levelScores value changes sign and bit 0x80 keeps
                                // it from bouncing again. Otherwise it is removed.
                                if ((spriteFlags[slot] & 0x80) == 0 && powerLevel > 82) {
                                    animationSets[slot].setLayer(actionTable[slot]);
                                    levelScores[slot] *= -1;
                                    spriteFlags[slot] |= 0x80;
                                    actorArray[slot].pose = 1;
                                    return;
                                }
                                actorArray[slot].pose = 2;
                                actorArray[slot].recoverTimer = -1;
                                spriteFlags[slot] = 0;
                                levelScores[slot] = 0;
                                moveTable[slot] = 0;
                                return;
                            }
                            // A projectile without 0x40 loses only its active bit and is switched
                            // to its actionTable layer.
                            spriteFlags[slot] &= ~4;
                            animationSets[slot].setLayer(actionTable[slot]);
                            levelScores[slot] = 0;
                            moveTable[slot] = 0;
                            cueCount++;
                            return;
                        }
                        if (temp == -1) {
                            fighter.reflecting = 1;
                            spriteX[slot] = fighter.posX;
                            // A -1 from checkHitbox hands the projectile to this fighter and
                            // scales levelScores by -3/2 with truncation, so 4 becomes -6 and 3
                            // becomes -4.
                            levelScores[slot] *= -3;
                            levelScores[slot] /= 2;
                            animationSets[slot].x = fighter.animPlayer.x;
                            reflectFlip = !fighter.animPlayer.x;
                            actorArray[slot] = fighter;
                            return;
                        }
                    }
                } else if ((spriteFlags[slot] & 0x80) != 0) {
                    temp = fighter.checkHitbox(animationSets[slot], false, false);
                    if (temp > 0) {
                        actorArray[slot].pose = 2;
                        actorArray[slot].recoverTimer = -1;
                        spriteFlags[slot] = 0;
                        levelScores[slot] = 0;
                        moveTable[slot] = 0;
                        return;
                    }
                }
            }
        }
    }

    static final int calcDamage(Fighter attacker, int dir, int dist, int stun, int force, int weight, boolean grappled) {
        if (grappled) {
            return addSprite(attacker, dir, dist, stun, force, weight, 0, 11);
        }
        return addSprite(attacker, dir, dist, stun, force, weight, 0, 3);
    }

    static final void applyHit(Fighter attacker, int dir, int dist, int stun, int force, int weight, int kind) {
        addSprite(attacker, dir, dist, stun, force, weight, kind, 7);
    }

    static final void setHealthFromHit(Fighter attacker, int dir, int dist, int stun, int force, int weight, int kind) {
        attacker.recoverTimer = addSprite(attacker, dir, dist, stun, force, weight, kind, 71);
    }

    final void loadInitialResources() {
        images = new Image[59];
        temp = 0;
        while (temp < 58) {
            images[temp] = null;
            temp++;
        }
        loadedImageIndex = new int[55][];
        temp = 0;
        while (temp < 55) {
            loadedImageIndex[temp] = new int[4];
            temp++;
        }
        loadFont();
        openPakEntry("/BASIC_ANIM.pak", 0);
        animSetA.loadEntry("/BASIC_ANIM.pak", 0);
        animPlayerA.level = animSetA;
        animSetB.loadEntry("/BASIC_ANIM.pak", 1);
        animPlayerB.level = animSetB;
        loadPakImage("/INIT.pak", 46, 0, 0, 0);
        closePak();
        try {
            DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/anim.bin"));
            // The nine-slot Sprite tables must exist before loadChunk fills them. loadChunk is
            // called until it returns false.
            Sprite.moduleData = new byte[9][];
            Sprite.frameData = new byte[9][];
            Sprite.frameModules = new byte[9][];
            Sprite.moduleRects = new short[9][];
            Sprite.frameOffsets = new short[9][];
            Sprite.animFrames = new byte[9][];
            Sprite.animDelays = new byte[9][];
            Sprite.animFlags = new byte[9][];
            while (loadChunk(stream)) {}
            stream.close();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
    }

    final void loadStage(int stage) {
        switch (stage) {
            case 0:
                // A mutable 128x160 offscreen image that renderTileset draws into.
                backgroundImage2 = Image.createImage(128, 160);
                return;
            case 1:
                initStrings();
                return;
            case 2:
                buttonImage.load("/BJAlogo");
                buttonImage.init(0, 20);
                new Sprite(-1, -1, 8, 0, buttonImage, false);
                return;
            case 3:
                effectLoader.load("/jian");
                effectLoader.init(0, 6);
                titleSprite = new Sprite(-1, -1, 7, -1, effectLoader, true);
                backIcon = new Sprite(-1, -1, 7, 0, effectLoader, true);
                return;
            case 4:
                return;
            case 5:
                return;
            case 6:
                return;
            case 7:
                return;
            case 8:
                return;
            case 9:
                splashLoader.load("/SplashInterface");
                splashLoader.init(0, 50);
                return;
            case 10:
                return;
            case 11:
                return;
            case 12:
                return;
            case 13:
                actors[0] = new Fighter();
                actors[1] = new Fighter();
                return;
            case 14:
                animSets[0] = new AnimSet();
                animSets[1] = new AnimSet();
                return;
            case 15:
                // One player per projectile slot; resolveCollisions scans the same 12 slots.
                animationSets = new AnimPlayer[12];
                temp = 0;
                while (temp < 12) {
                    animationSets[temp] = new AnimPlayer();
                    temp++;
                }
                temp = 0;
                while (temp < 66) {
                    temp++;
                }
                backgroundSprites[0] = new Sprite(-1, -1, 1, 0, splashLoader, true);
                backgroundSprites[1] = new Sprite(-1, -1, 1, 2, splashLoader, true);
                backgroundSprites[2] = new Sprite(-1, -1, 1, -1, splashLoader, false);
                return;
            case 16:
                loadAllMusic();
                break;
            default:
                break;
        }
    }

    protected final void keyPressed(int keyCode) {
        // Key events only set bits; updateKeyState folds them into keysPressed once per frame.
        cursorX |= keyMask(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        enemyCount |= keyMask(keyCode);
    }

    // Maps a device key code to the game's key bit.
    private static final int keyMask(int keyCode) {
        // Negative key codes share a bit with their positive value. 42 and 48 to 57 are the MIDP
        // star and digit keys.
        switch (Math.abs(keyCode)) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 4;
            case 4:
                return 8;
            case 5:
                return 16;
            case 6:
                return 2097152;
            case 7:
                return 4194304;
            case 42:
                return 262144;
            case 48:
                return 131072;
            case 49:
                return 256;
            case 50:
                return 512;
            case 51:
                return 1024;
            case 52:
                return 2048;
            case 53:
                return 4096;
            case 54:
                return 8192;
            case 55:
                return 16384;
            case 56:
                return 32768;
            case 57:
                return 65536;
            default:
                return 0;
        }
    }

    private static final void updateKeyState() {
        // previousKeys keeps last frame's held bits for comparison.
        previousKeys = keysPressed;
        // cursorX collects presses and enemyCount releases since the last update. Released keys
        // are cleared before new presses are added, so a key pressed and released within one frame
        // still reads as held for this frame; keysEdge records it so the next update clears it.
        keysPressed &= ~enemyCount;
        keysPressed &= ~keysEdge;
        keysEdge = cursorX & enemyCount;
        keysPressed |= cursorX;
        cursorX = 0;
        enemyCount = 0;
    }

    static final void clearKeyState() {
        keysPressed = 0;
        keysEdge = 0;
        previousKeys = 0;
    }

    final int renderTileset(int entry, int frame) {
        // Mode 6 while paused skips the redraw and still reports 1.
        if (currentPause && mode == 6) {
            return 1;
        }
        loadPakImage("/TILESET1.pak", 0, entry, frame, 0);
        Graphics graphics = backgroundImage2.getGraphics();
        // Anchor 20 is TOP | LEFT. Slot 0 is dropped after drawing, since the tileset now lives in
        // backgroundImage2.
        graphics.drawImage(images[0], 0, 0, 20);
        images[0] = null;
        System.gc();
        return 1;
    }

    final void loadFont() {
        fontMap = new short[3][];
        fontMetrics = new short[3][3];
        openPakEntry("/FONT.pak", 0);
        try {
            temp = 0;
            while (temp < 3) {
                // Each font has a glyph count, the highest character code, three metrics, then one
                // code per glyph, all two-byte little-endian. fontMap maps a code to its glyph
                // index, so it needs highest code + 1 entries.
                onTop = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
                fontMap[temp] = new short[(dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8) + 1];
                onBottom = 0;
                while (onBottom < 3) {
                    fontMetrics[temp][onBottom] = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
                    onBottom++;
                }
                onBottom = 0;
                while (onBottom < onTop) {
                    fontMap[temp][dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8] = (short) onBottom;
                    onBottom++;
                }
                temp++;
            }
        } catch (Exception e) {}
        closePak();
    }

    final void loadProfile(int player, int profile) {
        openPakEntry("/PROFILE.pak", 0 + profile);
        try {
            // A profile entry is 4 header bytes, 4 stats, four 2-byte pairs and 13 trailer bytes,
            // 29 in all.
            actors[player].header = new byte[4];
            dataStream.read(actors[player].header);
            actors[player].stats = new byte[4];
            dataStream.read(actors[player].stats);
            if (player == 0) {
                temp = 0;
                while (temp < 4) {
                    // mode2 0 doubles player 0's stats and 1 multiplies them by 3/2, so 10 becomes
                    // 15. Results are cast back to byte, so only stats up to 63 or 85 keep their
                    // sign.
                    if (mode2 == 0) {
                        actors[0].stats[temp] *= 2;
                    } else if (mode2 == 1) {
                        actors[0].stats[temp] = (byte) (actors[0].stats[temp] * 3 / 2);
                    }
                    temp++;
                }
            }
            actors[player].pairs = new byte[4][2];
            temp = 0;
            while (temp < 4) {
                dataStream.read(actors[player].pairs[temp]);
                temp++;
            }
            actors[player].trailer = new byte[13];
            dataStream.read(actors[player].trailer);
        } catch (Exception e) {}
        closePak();
    }

    static final void clearProfile(int player) {
        actors[player].header = null;
        actors[player].stats = null;
        actors[player].trailer = null;
        if (actors[player].pairs != null) {
            for (int i = 0; i < 4; i++) {
                actors[player].pairs[i] = null;
            }
        }
        actors[player].pairs = (byte[][]) null;
        System.gc();
    }

    final void loadScript(int player, int script) {
        openPakEntry("/SCRIPT.pak", 0 + script);
        try {
            // An entry count comes first, then four little-endian shorts per entry. The byte block
            // after them is as long as fields 1 to 3 summed over all entries, so entries (x, 10,
            // 4, 2) and (x, 1, 0, 3) give 20 bytes.
            onBottom = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
            onTop = 0;
            actors[player].scriptEntries = new short[onBottom][];
            temp = 0;
            while (temp < onBottom) {
                actors[player].scriptEntries[temp] = new short[4];
                actors[player].scriptEntries[temp][0] = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
                actors[player].scriptEntries[temp][1] = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
                actors[player].scriptEntries[temp][2] = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
                actors[player].scriptEntries[temp][3] = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
                onTop += actors[player].scriptEntries[temp][1];
                onTop += actors[player].scriptEntries[temp][2];
                onTop += actors[player].scriptEntries[temp][3];
                temp++;
            }
            actors[player].scriptBytes = new byte[onTop];
            dataStream.read(actors[player].scriptBytes);
        } catch (Exception e) {}
        closePak();
    }

    final int loadCharacterAssets(int player, int step) {
        switch (step) {
            case 0:
                temp = characterIndex[player];
                temp = hitOrder[temp];
                if (animSets[player].loadedIndex != temp) {
                    if (temp == 0) {
                        animSets[player].loadEntry("/ANIM1.pak", 0);
                    } else if (temp == 1) {
                        animSets[player].loadEntry("/ANIM1.pak", 0);
                    } else if (temp == 2) {
                        animSets[player].loadEntry("/ANIM1.pak", 0);
                    } else if (temp == 3) {
                        animSets[player].loadEntry("/ANIM1.pak", 0);
                    } else if (temp == 4) {
                        animSets[player].loadEntry("/ANIM1.pak", 0);
                    } else if (temp == 5) {
                        animSets[player].loadEntry("/ANIM1.pak", 0);
                    }
                }
                if (characterModes[player] == 6) {
                    temp = hitOrder[6];
                    animSets[player].loadEntry("/ANIM1.pak", 2);
                }
                System.gc();
                return 1;
            case 1:
                // Steps 1 and 2 do nothing when the script or profile is already loaded. Player
                // 1's script is also skipped while isPlayingPlayer2 is set.
                if (actors[player].scriptBytes != null) {
                    return 1;
                }
                if (player == 1 && isPlayingPlayer2) {
                    return 1;
                }
                temp = characterIndex[player];
                temp = guardFrames[temp];
                loadScript(player, temp);
                System.gc();
                return 1;
            case 2:
                if (actors[player].header != null) {
                    return 1;
                }
                temp = characterIndex[player];
                // Character 5 and characters from 6 on share profile 6, except 11, which uses 7; 8
                // becomes 6 and 11 becomes 7.
                if (temp >= 6 && temp != 11) {
                    temp = 6;
                }
                if (temp == 11) {
                    temp = 7;
                }
                if (temp == 5) {
                    temp = 6;
                }
                loadProfile(player, temp);
                actors[player].animSlot = player;
                System.gc();
                return 1;
            case 3:
                if (images[9 + player] == null) {
                    // Only three portraits are listed, so characterIndex must be 0 to 2 at this
                    // step.
                    String[] portraitFiles = {"/wang1", "/Aileen", "/Christina"};
                    int[] spriteIds = {4, 3, 5};
                    System.out.println(new StringBuffer().append("playerCharacter[playerNumber]").append(characterIndex[player])
                            .toString());
                    if (player == 0) {
                        playerPcxLoader1 = new ImageLoader();
                        playerPcxLoader1.load(portraitFiles[characterIndex[player]]);
                        playerPcxLoader1.init(0, 0);
                        sPortrait = new Sprite(-1, -1, spriteIds[characterIndex[player]], 4, playerPcxLoader1, true);
                    } else {
                        playerPcxLoader2 = new ImageLoader();
                        playerPcxLoader2.load(portraitFiles[characterIndex[player]]);
                        // When both players picked the same character, the second portrait gets a
                        // different init argument.
                        if (characterIndex[0] == characterIndex[player]) {
                            playerPcxLoader2.init(1, 0);
                        } else {
                            playerPcxLoader2.init(0, 0);
                        }
                        ePortrait = new Sprite(-1, -1, spriteIds[characterIndex[player]], 4, playerPcxLoader2, true);
                    }
                }
                System.gc();
                return 1;
            case 4:
                // && binds tighter than ||. The block runs when slot 42 is empty for player 0, or
                // when isPlayingPlayer2 is off and this player's slot is empty.
                if (!isPlayingPlayer2 && images[42 + player] == null || player == 0 && images[42] == null) {
                    if (characterModes[player] == 6) {
                        onBottom = moveIds[6];
                    } else {
                        onBottom = moveIds[characterIndex[player]];
                    }
                    onTop = playerSlots[player];
                }
                return 1;
            default:
                // Steps outside 0 to 4 return -1.
                return -1;
        }
    }

    final int loadPakImage(String path, int slot, int entry, int frame, int flags) {
        if (slot == 0) {
            System.out.println("111");
        }
        // Header, one frame and palette together must fit in these 20480 bytes.
        byte[] buffer = new byte[20480];
        int headerSize;
        int paletteSize;
        int dataSize;
        try {
            // The old image is released first so the collector can reclaim it before the new one
            // is created.
            if (images[slot] != null) {
                images[slot] = null;
                System.gc();
            }
            int splitIndex = 36;
            // TILESET1 entries from 13 on are read from TILESET2 at entry - 13; for other paks,
            // entries from 36 on are read at entry - 36 in the same file.
            if (path.compareTo("/TILESET1.pak") == 0) {
                splitIndex = 13;
                if (entry >= 13) {
                    path = "/TILESET2.pak";
                }
            }
            openPakEntry(path, entry >= splitIndex ? entry - splitIndex : entry);
            headerSize = dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8;
            paletteSize = dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8;
            dataSize = dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8;
            // The file holds header, palette, frame count and frames, but the buffer is laid out
            // as header, frame data, palette so the three form one contiguous image; with header
            // 40, data 1000 and palette 768, the palette goes to bytes 1040 to 1807.
            if (dataStream.read(buffer, 0, headerSize) != headerSize) {
                return -1;
            }
            if (dataStream.read(buffer, headerSize + dataSize, paletteSize) != paletteSize) {
                return -1;
            }
            int frames;
            if ((frames = dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8) < frame) {
                return -1;
            }
            if (frame != 0) {
                // Every frame has the same size, so frame n starts n * dataSize bytes after the
                // first.
                dataStream.skip(frame * dataSize);
            }
            if (dataStream.read(buffer, headerSize, dataSize) != dataSize) {
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        if (dataStream != byteStream) {
            closePak();
        }
        try {
            images[slot] = Image.createImage(buffer, 0, headerSize + dataSize + paletteSize);
            // Flag bit 1 records the slot for this entry and frame, and without bit 2 for all four
            // frames; entry must then be below 55 and frame below 4.
            if ((flags & 1) != 0) {
                loadedImageIndex[entry][frame] = slot;
            }
            if ((flags & 1) != 0 && (flags & 2) == 0) {
                temp = 0;
                while (temp < 4) {
                    loadedImageIndex[entry][temp] = slot;
                    temp++;
                }
            }
        } catch (Exception e) {
            return -1;
        }
        System.gc();
        return 1;
    }

    final int runStep(int step) {
        switch (step) {
            case 0:
                {
                    clearSprites();
                    loadSettings();
                    frameCounter++;
                    int index = 0;
                    renderTileset(1, 0);
                    tileX = 0;
                    tileY = 0;
                    return 1;
                }
            case 1:
                try {
                    // Rereads anim.bin into the Sprite tables allocated in loadInitialResources,
                    // so that must have run first.
                    DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/anim.bin"));
                    while (loadChunk(stream)) {}
                    stream.close();
                } catch (Exception e) {}
                return 1;
            case 2:
                backIcon.offsetX = 0;
                backIcon.offsetY = 0;
                return 1;
            case 3:
                return 1;
            case 4:
                return 1;
            case 5:
                return 1;
            case 6:
                return 1;
            case 7:
                return 1;
            case 8:
                return 1;
            case 9:
                return 1;
            case 10:
                return 1;
            case 11:
                return 1;
            case 12:
                return 1;
            case 13:
                return 1;
            case 14:
                return 1;
            case 15:
                return 1;
            case 16:
                return 1;
            case 17:
                return 1;
            case 18:
                return 1;
            case 19:
                return 1;
            case 20:
                return 1;
            case 21:
                return 1;
            case 22:
                return 1;
            case 23:
                return 1;
            case 24:
                return 1;
            case 25:
                return 1;
            case 26:
                return 1;
            case 27:
                return 1;
            case 28:
                return 1;
            case 29:
                return 1;
            case 30:
                return 1;
            case 31:
                return 1;
            case 32:
                return 1;
            case 33:
                return 1;
            case 34:
                return 1;
            case 35:
                return 1;
            default:
                return -1;
        }
    }

    final void loadStoryText(int entry) {
        openPakEntry("/STORY.pak", entry);
        try {
            // The length is read as a signed short. A value above 32767 gives a negative size, the
            // exception is ignored and storyText keeps its earlier contents.
            short length = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
            storyText = new byte[length];
            dataStream.read(storyText);
        } catch (Exception e) {}
        try {
            dataStream.close();
            dataStream = null;
        } catch (Exception e) {}
        System.gc();
    }

    static final void releaseAssets() {
        // Frees image slots 8 to 41, plus 0, 47 and 54. The loaders and both animSets must already
        // exist, since release is called on each.
        for (int i = 8; i <= 41; i++) {
            images[i] = null;
        }
        images[0] = null;
        images[9] = null;
        images[10] = null;
        images[47] = null;
        images[54] = null;
        extraBuffer = null;
        playerPcxLoader1.release();
        playerPcxLoader2.release();
        interfaceLoader.release();
        splashLoader.release();
        backgroundLoader.release();
        actors[0].scriptBytes = null;
        actors[0].scriptEntries = (short[][]) null;
        actors[1].scriptBytes = null;
        actors[1].scriptEntries = (short[][]) null;
        clearProfile(0);
        clearProfile(1);
        animSets[0].release();
        animSets[1].release();
        stopMusic();
        System.gc();
    }

    // Opens a pak file and skips forward to the start of the given entry.
    static final void openPakEntry(String path, int entry) {
        try {
            // The in-memory SPRITE1 stream is rewound instead of reopened, and loadPakImage leaves
            // it open for that reason.
            if (path.compareTo("/SPRITE1.pak") == 0 && byteStream != null) {
                dataStream = byteStream;
                dataStream.reset();
            } else {
                dataStream = path.getClass().getResourceAsStream(path);
            }
            int skipBase = 0;
            // Paths are compared by reference, so only the same String instance counts as the open
            // pak; any other instance rereads the table.
            if (path != currentPak) {
                currentPak = path;
                entryCount = dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8;
                // The table is a two-byte little-endian entry count followed by one four-byte
                // little-endian offset per entry, so entry data starts after 2 + 4 * count bytes;
                // with 3 entries it starts at byte 14.
                entryDataStart = 2 + (entryCount << 2);
                for (int i = 0; i < entryCount; i++) {
                    dropTable[i] = dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8
                            | ((dataStream.read() & 0xff) << 16 | (dataStream.read() & 0xff) << 24);
                    if (i != 0) {
                        // Entry sizes come from offset differences, so the last entry never gets a
                        // size; loadMusic reads these sizes, so the table in use must be the one
                        // from the pak it reads.
                        damageLog[i - 1] = dropTable[i] - dropTable[i - 1];
                    }
                }
            } else {
                // A reopened stream starts at byte 0, so the table must be skipped as well; on a
                // first open the table has just been read and only the entry offset remains.
                skipBase = entryDataStart;
            }
            int remaining = skipBase + dropTable[entry];
            byte[] buffer = new byte[1024];
            // Skips by reading through a 1 KB scratch buffer; an offset of 2500 means two full
            // reads, then 452 bytes.
            for (; remaining > 1024; remaining -= 1024) {
                dataStream.read(buffer, 0, 1024);
            }
            if (remaining > 0) {
                dataStream.read(buffer, 0, remaining);
            }
            System.gc();
            return;
        } catch (Exception e) {
            return;
        }
    }

    static final void closePak() {
        try {
            // With no open stream, the NullPointerException is ignored and the collector still
            // runs.
            dataStream.close();
            dataStream = null;
        } catch (Exception e) {}
        System.gc();
    }

    final void clearImages() {
        playerPcxLoader = 0;
        // Clears slots 0 to 49 and then drops the array, so images must be recreated before the
        // next loadPakImage.
        while (playerPcxLoader < 50) {
            images[playerPcxLoader] = null;
            playerPcxLoader++;
        }
        images = null;
        System.gc();
    }

    static final void loadMusic(int track) {
        if (track >= 0 && track <= 13) {
            try {
                if (track < 5) {
                    openPakEntry("/BGM.pak", track);
                }
                // The size comes from damageLog, which openPakEntry filled from BGM.pak; tracks
                // from 5 on do not open the pak here.
                byte[] data = new byte[damageLog[track]];
                dataStream.read(data);
                closePak();
                compressedFrames[track] = data;
                System.gc();
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    final void loadAllMusic() {
        compressedFrames = new byte[9][];
        for (int i = 0; i < 9; i++) {
            // Loads tracks 0 to 8 into the nine slots.
            loadMusic(i);
        }
    }

    static final void playMusic(int track, int loops, int volume) {
        // Only tracks 0 to 4 play, and only when hasSave is set. Any current player is closed
        // first.
        if (hasSave && track >= 0 && track <= 4) {
            try {
                stopMusic();
                ByteArrayInputStream stream = new ByteArrayInputStream(compressedFrames[track]);
                musicPlayer = Manager.createPlayer(stream, "audio/midi");
                System.gc();
                musicPlayer.realize();
                musicPlayer.prefetch();
                ((VolumeControl) ((Controllable) musicPlayer).getControl("VolumeControl")).setLevel(volume);
                musicPlayer.setLoopCount(loops);
                musicPlayer.start();
                musicTrack = track;
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    static final boolean isPlaying(int track) {
        boolean playing = false;
        // 400 is Player.STARTED, so a paused or finished track does not count.
        if (musicPlayer != null && musicPlayer.getState() == 400 && musicTrack == track) {
            playing = true;
        }
        return playing;
    }

    static final void stopMusic() {
        stopMusicFlags(true, true);
    }

    // Tracks 0-4 are music, tracks from 5 on are sounds.
    static final void stopMusicFlags(boolean stopMusicTracks, boolean stopSoundTracks) {
        try {
            if (musicPlayer != null) {
                // With both flags the player is closed whatever the track. With one flag it is
                // closed only while a track of that kind is playing.
                if (stopSoundTracks && stopMusicTracks) {
                    musicPlayer.close();
                    musicPlayer.deallocate();
                    musicPlayer.close();
                    musicPlayer = null;
                } else if (stopMusicTracks) {
                    if (musicTrack <= 4 && isPlaying(musicTrack)) {
                        musicPlayer.close();
                        musicPlayer.deallocate();
                        musicPlayer.close();
                        musicPlayer = null;
                    }
                } else if (stopSoundTracks && musicTrack >= 5 && isPlaying(musicTrack)) {
                    musicPlayer.close();
                    musicPlayer.deallocate();
                    musicPlayer.close();
                    musicPlayer = null;
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    static final void unloadMusic() {
        try {
            stopMusic();
            // compressedFrames must have been created by loadAllMusic; otherwise the
            // NullPointerException is caught and ignored.
            for (int i = 0; i < compressedFrames.length; i++) {
                compressedFrames[i] = null;
            }
            compressedFrames = (byte[][]) null;
            System.gc();
            return;
        } catch (Exception e) {
            return;
        }
    }

    static final void copyToBuffer(byte[] data, int offset, int count, int flags) {
        int length = data.length;
        // Copies all of data from index 0 and does not use offset, count or flags, so copyBuffer
        // must be at least data.length long.
        for (int i = 0; i < length; i++) {
            copyBuffer[i] = data[i];
        }
    }
}
