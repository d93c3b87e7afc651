/**
 * Runs one fighter of a two-fighter match: position, velocity, health, power and meters, key or
 * CPU input turned into flag bytes, and the bytecode script of its current move. Each frame
 * updateFrame runs the current move's script sections, applies any hit that takeHit registered
 * from checkHitbox or checkBodyCollision, and then moves the fighter with updateMovement. Script
 * opcodes and condition bits read the input flags, switch moves through setState, spawn
 * projectiles and drive the three-round clash that resolveThrow and checkThrowTimeout score. Each
 * fighter keeps a reference to its opponent and writes into the opponent's fields directly. The
 * static fields here and on GameCanvas are shared by both fighters. Scratch fields such as tmp,
 * idx, dx and flags are overwritten by many methods and carry nothing from one call to the next.
 */
public final class Fighter {

    /**
     * Opcode 6 points renderer.level at this set after applyAction, so the second setLayer call in
     * that opcode reads its layer from here. Opcode 5 is what selects GameCanvas.animSetB or the
     * per-player set instead.
     */
    CharacterModel animSet;
    int kCount;

    /**
     * When not -1, opcode 10 stores this value in holdTimer instead of the script's own argument.
     * The constructor starts it at -1, so the script argument is used until something assigns
     * another value.
     */
    int overrideCode;

    /* ========= Scratch values ========= */
    int tmp;
    /**
     * idx, like tmp, is scratch. checkHitbox uses tmp and idx as the back-box and front-box loop
     * indices. canBlock and readTouchInput use tmp and idx as the row and column of a touch cell
     * and dx for the cell value. A value left here is never read by a later call.
     */
    int idx;
    /**
     * dx and dy are the offsets between two boxes in the collision tests, and dxEnd and dyEnd hold
     * the same offsets for the second parameter set in checkBodyCollision. dy is made
     * non-negative, and the sign flip is recorded in flags as location bit 8 for takeHit.
     */
    int dx;
    int dy;
    /**
     * In the collision tests flags ends as 8 or 0 and is passed to takeHit as the location.
     * updateAI reuses it as the chance threshold aiSkill plus aiChances[k].
     */
    int flags;
    /**
     * Apart from the AI dice roll, startLock and startKnockback store here the effect index
     * returned by GameCanvas.spawnEffect, so that they can force that effect to keep updating.
     */
    int roll;
    int dxEnd;
    int dyEnd;

    /* ========= Action Bitmasks ========= */
    int maskLeft;
    /**
     * The Alt masks are second keys that updateAttackFlags reads only in layout 0. setInputLayout
     * never changes maskLeftAlt, maskRightAlt, maskGuardAlt, maskSpecialAlt or maskThrow, so they
     * keep their constructor values in every layout.
     */
    int maskLeftAlt;
    int maskRight;
    int maskRightAlt;
    int maskGuard;
    int maskGuardAlt;
    int maskJump;
    int maskCrouch;
    int maskSpecial;
    int maskSpecialAlt;
    int maskDodge;
    int maskDodgeAlt;
    int maskBlock;
    int maskThrow;
    int maskAux;
    int maskAux2;
    /**
     * Layout 0 also reads the Alt keys for forward, back, crouch and guard, and reads maskThrow as
     * a second key for flagSpecial. Every other layout reads only the main masks.
     */
    int inputLayout;
    /**
     * Input flag bytes, 1 for pressed and 0 otherwise. They are filled from keys by
     * updateAttackFlags, by the AI leaf states in updateAI, by readTouchInput and by applyPickup,
     * and scripts read them through condition bits 22 to 50. The key behind each flag is fixed in
     * updateAttackFlags: flagCrouch comes from maskSpecial and flagThrow from the jump mask, for
     * example, so check that method and not the names.
     */
    byte flagForward;
    byte flagBack;
    byte flagCrouch;
    byte flagJump;
    byte flagBlock;
    byte flagGuard;
    byte flagDodge;
    byte flagThrow;
    byte flagSpecial;
    byte flagCounter;
    byte flagDown;

    /* ========= State Variables ========= */
    int stunLeft;
    /**
     * 1 after a forward double tap and -1 after a back double tap, each within 900 ms, or when an
     * AI leaf or touch cell 3 sets it. updateAttackFlags clears it before every check, and
     * condition bits 25 and 26 test it.
     */
    int slideDir;
    /**
     * Set by opcode 49, tested for 3, 1 and 2 by condition bits 47 to 49 and by bit 61, and
     * cleared by setState and reset.
     */
    int phase;
    /**
     * When 1, a successful block shows hint 64 instead of 66. It also lets a human block from a
     * maskBlock history entry and lets the CPU block a move with flag 32.
     */
    int enemyProjectile;
    /**
     * AI state 5 sets it to 1 and canBlock consumes it to report a block. Condition bit 23 tests
     * it for 2. updateFrame clears it at the end of every frame, so a value lasts only one frame.
     */
    int subState;
    /**
     * Condition bits 15 to 17 test it for 1, 2 and 3. canCounter and condition bit 58 need it to
     * be 0, and reset(true) restores 0.
     */
    int throwState;
    /**
     * Opcode 50 sets it and condition bit 59 waits for 0. setState clears the opponent's copy when
     * this fighter leaves moveIds[10] or moveIds[11] for any state other than moveIds[11].
     */
    int waitTimer;
    /**
     * The hit code writes 1 into the attacker's copy when a hit lands and 2 when it is guarded.
     * setState adds bit 4 under move flag 256 and, when move flag 128 is set, pushes the value
     * into the histValues ring before clearing it. Condition bits 8 and 9 test it.
     */
    int actionFlags;
    /**
     * Clash result: 1 or -1 for a single round and 2 or -2 after the third round, always written
     * to both fighters together. setState resets it to 0, and condition bits 65 to 69 test each
     * value.
     */
    int resultCode;
    /**
     * Opcode 36 adds one and opcode 48 sets it outright. Condition bit 62 needs exactly 5 together
     * with a finished animation.
     */
    int combo;
    /**
     * Condition bits 70 and 71 test it for 1 and 2.
     */
    int projectileResult;
    /**
     * The opponent's renderer.drawnStep at the time the last hit was applied. updateFrame skips a
     * pending hit while the step is unchanged, so an attack counts once per step.
     */
    int lastHitStep;

    /* ========= Combat / Timing ========= */
    int[] histType;
    /**
     * histType and histTime form a 5-entry input history, newest first, with times in ms from
     * GameCanvas.startTime.
     */
    long[] histTime;
    /**
     * Set when opcode 3 sends a fighter into moveIds[17], and cleared when that fighter leaves it
     * through setState. While it is set, scoreHit holds back hint 65 and records that in
     * deathDeferred.
     */
    static boolean deathPending = false;
    /**
     * Records a first-hit hint held back by scoreHit. setState shows hint 65 and clears this flag
     * when the fighter leaves moveIds[17].
     */
    static boolean deathDeferred = false;
    /**
     * Motion command from updateAttackFlags: 1 for a forward motion, -1 for a back motion.
     * applyAction consumes it on the next opcode 6 and always sets it back to 0, whether or not
     * the layer matched.
     */
    static int pendingCommand = 0;
    /**
     * Kept at 8 while forcedTicks is positive. Each updateAttackFlags call by either fighter
     * counts it down, so input stays limited for eight more calls after the forced jump ends and
     * resumes once it reaches -1.
     */
    static int inputFreezeTicks = 0;

    /**
     * Set to 3 by the trigger key. While it is positive, horizontal speed is dropped whenever
     * GameCanvas.distance is over 30.
     */
    static int pushLockTimer = 0;

    /* ========= AI State ========= */
    boolean isCpu;
    /**
     * true makes updateFrame clear a CPU fighter's input flags at the end of the next frame, so a
     * press lasts one frame. takeHit and reset set it to true.
     */
    boolean oneFramePress;
    /**
     * Current node of the decision tree in updateAI. Any negative value ends the walk in
     * updateAIState, and leaf states set -1 after choosing an action.
     */
    int aiState;
    /**
     * -1 means the AI may decide now. A leaf can set a positive count, and updateAIState then only
     * counts down until it reaches -1. takeHit and canBlock set -1 so that the next call decides
     * at once.
     */
    int aiTimer;
    /**
     * Picks the root state in updateAIState: 0 to 3 are the attack trees keyed on
     * opponent.hitCode, 4 and 5 are single special presses, and canBlock sets 6 or 7 for its block
     * decision. Opcode 7 can set any value.
     */
    int aiMode;
    /**
     * Added to every per-action chance in the leaf states, so 10 more skill raises the chance of
     * each action by 10 out of 100.
     */
    int aiSkill;
    /**
     * histValues is a 16-slot ring of actionFlags written by setState. histHead is the next slot
     * to write and histCount is capped at 16.
     */
    int histHead;
    int histCount;
    int[] histValues;

    /* ========= Player / Input ========= */
    boolean facingRight;
    /**
     * World x. updateMovement keeps it within GameCanvas.viewX + 15 to viewX + 113 and at most 128
     * from the opponent.
     */
    int posX;
    /**
     * Vertical position with 155 as the floor. updateMovement clamps larger values back to 155,
     * and smaller values mean the fighter is in the air.
     */
    int posY;
    /**
     * Skips all of updateMovement, horizontal and vertical, while set. Opcode 14 sets it or clears
     * it.
     */
    boolean inputLocked;
    /**
     * true after the entry section of a move has run in updateFrame and false once a per-frame
     * section has run. Condition bit 14 tests it.
     */
    boolean canAct;

    /* ========= Velocity ========= */
    int velX;
    /**
     * Positive values move up, because updateMovement subtracts velY from posY. Gravity removes 3
     * each airborne frame.
     */
    int velY;

    /* ========= Move / Hitbox ========= */
    int moveId;
    /**
     * Per-move bit set, OR-ed in by opcode 9 and cleared by setState. Bits used here: 1 can be
     * hit, 2 and 4 push together, 8 and 16 open a grab or back input, 32 and 512 allow blocking,
     * 64 faces the opponent automatically, 128 and 256 log actionFlags, 2048 airborne hit
     * reaction, 4096 counter, and 8192 to 32768 are read by the opponent's AI.
     */
    int moveFlags;
    /**
     * Set by opcode 8. The opponent's AI root states 14, 81, 117 and 146 branch on this value.
     */
    int hitCode;
    /**
     * 21 role slots mapping a role to this fighter's state id; the code reads slots 1 to 18.
     * Opcode 2 rewrites a slot from the script, which changes which state the hit code and the
     * clash code treat as that role.
     */
    int[] moveIds;

    /* ========= Misc Counters / Flags ========= */
    LayerRenderer renderer;
    /**
     * Both fighters write straight into each other's fields, for example power, throwScore,
     * resultCode and waitTimer, so each side must be assigned its opponent before updating.
     */
    Fighter opponent;
    /**
     * Set by opcode 10 and counted down once per updateFrame until it reaches -1. Condition bits 1
     * and 2 test whether it has run out, and bit 60 needs it positive.
     */
    int holdTimer;
    /**
     * For a CPU fighter, the animTick at which checkThrowTimeout gives it the clash round. It is
     * set 2 ticks before the clash deadline.
     */
    int throwTimeout;
    /**
     * 0 or 1. It picks the activeMask bits: 1 or 2 for health, 4 or 8 for power. It is also the
     * index into the bonus arrays and the hint target.
     */
    int playerIndex;
    int charIndex;
    int ratePercent;
    /**
     * Pending hit from takeHit. Besides the layout described there, 0x10 is set when this
     * fighter's posY is under 150 and 0x80 when the opponent's is. Bits 0x40 and 0x80 keep
     * pushback off the attacker at the screen edge.
     */
    int hurtFlags;
    /**
     * Damage taken across opcode 43 hold hits. The hold ends once this reaches
     * opponent.moveCosts[3], as long as the opponent holds no projectile. Opcode 16 clears it
     * before starting the opponent's move.
     */
    int comboDamage;
    /**
     * 0 to 100, capped after every gain. Opcode 35 may leave -1 once it has drained the last
     * points, so that further drains stop, and updateFrame turns -1 back into 0 at the end of the
     * frame.
     */
    int power;
    /**
     * -1 means no charge. Opcode 35 builds it from power, condition bits 51 to 58 test 25, 50 and
     * 100, and takeHit discards it.
     */
    int counterCharge;
    /**
     * Starts at 100. Hit code lowers it unless GameCanvas.tutorialActive is set, and zero or below
     * sends the fighter to moveIds[5].
     */
    int health;
    /**
     * Starts at 50 and is used only when moveCosts[0] is nonzero. Reaching zero calls
     * startKnockback, which works once until reset(true).
     */
    int guardMeter;
    /**
     * Clash points: 3 for the winner of a round and 1 for the loser. After round 3 the higher
     * total wins.
     */
    int throwScore;
    /**
     * Sprite slot of a projectile this fighter holds, or -1. takeHit stops and frees the sprite
     * when the fighter is hit.
     */
    int heldSlot;

    /* ========= Combat Collision ========= */
    byte[] hitArgs;
    /**
     * Opcode 44 adds one of these to renderer.stepTicks. applyGuardedHit overwrites the attacker's
     * [1] with 2, 4 or 6 by strength.
     */
    byte[] hitArgsOut;

    /* ========= Super / Special ========= */
    boolean lockAvailable;
    boolean knockAvailable;
    /**
     * Set on the fighter that lands the first hit, so the 450-point first-hit bonus is paid once
     * until reset(true).
     */
    boolean scored;
    static int commandCount = 0;
    /**
     * Bonus per strength, indexed by strength - 1: strength 1 pays 30 and strength 4 pays 210.
     */
    static int[] pointBonus = {30, 90, 150, 210};
    /**
     * Hits landed since the last opcode 46, counted on the attacker. From 2 hits on,
     * applyPendingHit shows hint 67, and opcode 46 pays and clears the count.
     */
    int hitCount;
    /**
     * Opcode 54 sets it and opcode 55 adds one.
     */
    int counterTicks;
    /**
     * Damage of the last landed hit. Opcode 46 checks it in mode 5 and then clears it.
     */
    int lastHitDamage;
    /**
     * damageBuild sums the damage of hits that arrive within 100 animTicks of each other. Going
     * over 50 sets stunLeft = 1 and restarts the sum.
     */
    int damageBuildEndsAt;
    int damageBuild;

    /**
     * Contact point of the last hit. startLock and startKnockback spawn their effect here, and
     * updateFrame zeroes it outside moveIds[13].
     */
    int hitY;
    int hitX;
    /**
     * Set when a hit lands while counterCharge is exactly 100. The next setHitEffect call then
     * clears the flash instead of starting it.
     */
    boolean pendingReset;

    /* ========= Input sequence ========= */
    private int textLen;
    /**
     * Opcode 53 sets it, opcode 37 forces it to 1, and condition bits 18 and 19 test its sign.
     */
    int facingDir;
    /**
     * Key sequence built by setTextSeq. Each char holds a key mask, except for letters other than
     * U, D, L and R, which are kept as they are.
     */
    char[] textBuf;

    /* ========= Misc / Script ========= */
    int lastAction;
    /**
     * Set when a falling fighter pushes a grounded opponent aside, so that the push is applied
     * only once per jump. Landing clears it.
     */
    boolean pushing;
    /**
     * While set, setSpeed does nothing, so a bounce cannot be overridden by a script. It is
     * cleared when horizontal speed dies out on the floor.
     */
    boolean bounceLocked;
    /**
     * -1 or 0 means idle. applyAction sets 10 for a command jump, and updateMovement uses it while
     * the fighter is airborne.
     */
    static int forcedTicks = -1;
    /**
     * Move bytecode: one opcode byte followed by 16-bit little-endian arguments. Opcode 0 is
     * followed by 12 condition bytes and a 2-byte skip length.
     */
    byte[] script;
    /**
     * Per move: [0] is the start offset in script, and [1], [2] and [3] are the lengths of the
     * entry, per-frame and exit sections. A zero length means that section is not run.
     */
    short[][] scriptTable;

    /**
     * Read cursor in script. runScript resets it from scriptTable each time and advances it as
     * opcodes and arguments are read.
     */
    int scriptPos;
    /**
     * 0 means the entry section is still due, 1 means the entry section has run, and 2 is used
     * only while setState runs the exit section. setState sets it back to 0.
     */
    int scriptPhase;
    /**
     * Arguments of the current opcode. Seven slots cover the largest read, which is five.
     */
    int[] scriptArgs;
    /**
     * The 96 condition bits of an opcode 0 block, held as three 32-bit words.
     */
    int[] scriptBits;
    /**
     * Set to 2 by a double press of maskSpecial within 1200 ms. Condition bit 30 turns it into 1
     * once velY is no longer positive, and condition bit 21 clears it. While it is nonzero, no
     * motion command is recorded.
     */
    int comboStage;

    /**
     * [0] enables the guard meter, [1] enables the lock below 50 health, [2] is the damage per
     * hold hit, and [3] is the hold damage cap read in opcode 43.
     */
    byte[] moveCosts;
    /**
     * Pushback per strength: [i][0] for a guarded hit and [i][1] for a clean hit, read from the
     * attacker's table.
     */
    byte[][] pushbackTable;
    /**
     * Damage per strength, indexed by strength - 1 and read from the attacker.
     */
    byte[] damageTable;
    byte[] aiChances;


    /**
     * Key mask for a one-time forced step forward. updateAttackFlags sets it to 0 after the first
     * press, so it fires only once while this class is loaded.
     */
    static int triggerMask = 0x80000;


    /**
     * The key masks set here are a starting map that setInputLayout partly replaces. Every other
     * field gets a value a fresh round can use: full health, a 50-point guard meter, no counter
     * charge and no held projectile.
     */
    Fighter() {
        overrideCode  = -1;
        maskLeft    = 2048;
        maskLeftAlt = 4;
        maskRight     = 8192;
        maskRightAlt  = 8;
        maskGuard    = 512;
        maskGuardAlt = 2;
        maskJump     = 256;
        maskCrouch   = 1024;
        maskSpecial    = 32768;
        maskSpecialAlt = 1;
        maskDodge    = 16384;
        maskDodgeAlt = 65536;
        maskBlock    = 4096;
        maskThrow    = 16;
        maskAux      = 131072;
        maskAux2     = 262144;
        inputLayout       = 0;
        // Five-entry input history: histType keeps the mask of each entry and histTime its time.
        // Index 0 is the newest entry, and updateAttackFlags shifts the older entries down.
        histType = new int[5];
        histTime = new long[5];
        isCpu     = false;
        oneFramePress = false;
        aiState       = -1;
        aiTimer       = -1;
        aiMode        = 0;
        aiSkill       = 0;
        histHead      = 0;
        histCount     = 0;
        // 16-slot ring for setState, written at histHead.
        histValues = new int[16];
        facingRight = false;
        canAct        = true;
        moveId = 0;
        moveFlags     = 0;
        hitCode       = 0;
        moveIds = new int[21];
        renderer             = null;
        holdTimer      = 0;
        throwTimeout = 0;
        power       = 0;
        counterCharge = -1;
        health             = 100;
        guardMeter = 50;
        heldSlot   = -1;
        hitArgs = new byte[2];
        hitArgsOut = new byte[2];
        lockAvailable   = true;
        knockAvailable  = true;
        scored      = false;
        hitCount    = 0;
        counterTicks = 0;
        lastHitDamage = 0;
        damageBuildEndsAt = 0;
        damageBuild      = 0;
        pendingReset  = false;
        textLen         = 0;
        facingDir      = 0;
        textBuf = new char[10];
        lastAction      = -1;
        inputLocked     = false;
        pushing         = false;
        bounceLocked    = false;
        scriptPos    = 0;
        scriptPhase = 0;

        scriptArgs = new int[7];
        scriptBits = new int[3];
        comboStage    = 0;

        // This renderer holds the fighter's boxes and layers, and drawWithShadow, the collision
        // tests and the script opcodes all use it.
        renderer = new LayerRenderer();
    }

    /**
     * speed is along the facing, so facing left turns setSpeed(10, 0) into velX = -10. time
     * becomes the upward velY.
     */
    final void setSpeed(int speed, int time) {
        if (bounceLocked) {
            return;
        }
        velX = speed;
        if (!facingRight) {
            velX *= -1;
        }
        velY = time;
        // Lifting the fighter by one unit puts posY under 155, which is what makes updateMovement
        // start applying gravity on the next move.
        if (time > 0) {
            posY--;
        }
    }

    /**
     * Called on the fighter that was hit. It pays the opponent the first-hit bonus of 450 once,
     * only if this fighter has not scored first, and never in the tutorial.
     */
    final void scoreHit() {
        if (!opponent.scored) {
            opponent.scored = true;
            if (!scored && !GameCanvas.tutorialActive) {
                // During a KO the hint is only recorded, and setState shows it when the fighter
                // leaves moveIds[17].
                if (!deathPending) {
                    GameCanvas.showHint(opponent.playerIndex, 65);
                } else {
                    deathDeferred = true;
                }
                GameCanvas.bonusScore[opponent.playerIndex] += 450;
                GameCanvas.bonusTotals[opponent.playerIndex] += 450;
                GameCanvas.activeMask |= 256;
            }
        }
    }

    /**
     * Applies a clean hit registered in hurtFlags, with i = strength - 1. For example, hurtFlags
     * 0x0B is strength 3, so i = 2 and the attacker earns pointBonus[2] = 150. With a damageTable
     * value of 12, this fighter loses 12 health and 4 guard points, and the attacker gains 18
     * power.
     */
    final void applyPendingHit() {
        int i = (hurtFlags & 7) - 1;
        opponent.hitCount++;
        opponent.actionFlags = 1;
        opponent.lastHitDamage = opponent.damageTable[i];
        if (opponent.hitCount >= 2) {
            GameCanvas.showHint(opponent.playerIndex, 67);
        }
        scoreHit();
        if (!GameCanvas.tutorialActive) {
            GameCanvas.bonusScore[opponent.playerIndex] += pointBonus[i];
            GameCanvas.bonusTotals[opponent.playerIndex] += pointBonus[i];
            GameCanvas.activeMask |= 256;
        }
        if ((hurtFlags & 7) >= 1 || moveId == moveIds[13]) {
            GameCanvas.startScreenShake(0);
        }
        if (!GameCanvas.tutorialActive) {
            health -= opponent.damageTable[i];
            GameCanvas.activeMask |= playerIndex == 0 ? 1 : 2;
        }
        // The window restarts with every hit. Two hits of 30 and 25 landing less than 100 ticks
        // apart add up to 55, which is over 50 and stuns.
        if (GameCanvas.animTick > damageBuildEndsAt) {
            damageBuild = opponent.damageTable[i];
        } else {
            damageBuild += opponent.damageTable[i];
            if (damageBuild > 50) {
                stunLeft = 1;
                damageBuild = 0;
            }
        }
        damageBuildEndsAt = GameCanvas.animTick + 100;
        // Even clean hits cost a third of the damage from the guard meter, but only when
        // moveCosts[0] enables the meter and the knockback is still available.
        if (!GameCanvas.tutorialActive && moveCosts[0] != 0 && knockAvailable) {
            guardMeter -= opponent.damageTable[i] / 3;
            if (guardMeter <= 0) {
                startKnockback();
            }
        }
        GameCanvas.checkTutorialAction(hurtFlags, opponent.power, 0, false, null);
        if (GameCanvas.mode == 3 && GameCanvas.gameState == 30 && !GameCanvas.taskDone) {
            GameCanvas.checkEventCondition(hurtFlags, this);
        }
        // The attacker gains one and a half times the damage in power, capped at 100.
        opponent.power += opponent.damageTable[i] * 3 / 2;
        if (opponent.power > 100) {
            opponent.power = 100;
        }
        GameCanvas.activeMask |= opponent.playerIndex == 0 ? 4 : 8;
        // Strength 3 and 4 hits, and any hit taken in moveIds[13], set a red flash for one tick.
        if ((hurtFlags & 7) > 2 || moveId == moveIds[13]) {
            setHitEffect(0xFF0000, 1);
        }
        // Below 50 health the lock fires once per round if moveCosts[1] enables it.
        if (!GameCanvas.tutorialActive && moveCosts[1] != 0 && lockAvailable && health < 50) {
            startLock();
        }
        // A fighter in moveIds[13] takes damage and meter changes but gets no pushback and no
        // state change.
        if (moveId != moveIds[13]) {
            // The hit fighter is pushed if it stands more than 30 units inside both edges of the
            // 128-wide view. Otherwise the attacker takes the same pushback value, unless either
            // fighter is airborne.
            if (posX > GameCanvas.viewX + 30 && posX < GameCanvas.viewX + 128 - 30) {
                setSpeed(opponent.pushbackTable[i][1], 0);
            } else if ((hurtFlags & 64) == 0 && (hurtFlags & 128) == 0) {
                opponent.setSpeed(opponent.pushbackTable[i][1], 0);
            }
            // Order matters: bit 0x20 goes to moveIds[6] first, then a KO to moveIds[5], then the
            // airborne or grounded reaction. For example, a grounded strength 2 hit with location
            // bit 8 ends in moveIds[4], and strength 3 ends in moveIds[5].
            if ((hurtFlags & 32) != 0) {
                setState(moveIds[6]);
                return;
            }
            if (health <= 0) {
                setState(moveIds[5]);
                return;
            }
            // Move flag 2048 picks the airborne reactions: light hits use moveIds[2] and heavy
            // ones moveIds[5].
            if ((moveFlags & 2048) != 0) {
                if ((hurtFlags & 7) <= 2) {
                    setState(moveIds[2]);
                    return;
                }
                if ((hurtFlags & 7) > 2) {
                    setState(moveIds[5]);
                    return;
                }
            } else {
                // Bit 0x10 means this fighter was above posY 150 when hit, and any such hit goes
                // to moveIds[5].
                if ((hurtFlags & 16) == 0) {
                    if ((hurtFlags & 7) <= 2) {
                        if ((hurtFlags & 8) == 0) {
                            setState(moveIds[3]);
                            return;
                        }
                        setState(moveIds[4]);
                        return;
                    }
                    setState(moveIds[5]);
                    return;
                }
                setState(moveIds[5]);
            }
            return;
        }
    }

    /**
     * Hit handling used while already in a guard state (moveIds[7], [8] or [9]). It damages the
     * guard meter first and health only as chip, and gives power to both sides.
     */
    final void applyGuardedHit() {
        // The attacker's hitArgsOut[1] is set to 2, 4 or 6 for strengths 1, 2 and 3 or higher, so
        // a later opcode 44 on the attacker adds that to its step time.
        int i = (hurtFlags & 7) - 1;
        opponent.actionFlags = 2;
        if (i == 0) {
            opponent.hitArgsOut[1] = 2;
        } else if (i == 1) {
            opponent.hitArgsOut[1] = 4;
        } else {
            opponent.hitArgsOut[1] = 6;
        }
        if ((hurtFlags & 7) >= 2) {
            GameCanvas.startScreenShake(0);
        }
        // tmp keeps the full damage for the chip calculation below.
        tmp = opponent.damageTable[i];
        GameCanvas.checkTutorialAction(hurtFlags, opponent.power, 0, false, null);
        if (GameCanvas.mode == 3 && GameCanvas.gameState == 30 && !GameCanvas.taskDone) {
            GameCanvas.checkEventCondition(hurtFlags, null);
        }
        // The attacker gains half the power of a clean hit and the defender a quarter. With damage
        // 12, the attacker gets 12/2*3/2 = 9 and the defender 12/4*3/2 = 4, after integer
        // division.
        opponent.power += opponent.damageTable[i] / 2 * 3 / 2;
        if (opponent.power > 100) {
            opponent.power = 100;
        }
        GameCanvas.activeMask |= opponent.playerIndex == 0 ? 4 : 8;
        power += opponent.damageTable[i] / 4 * 3 / 2;
        if (power > 100) {
            power = 100;
        }
        GameCanvas.activeMask |= playerIndex == 0 ? 4 : 8;
        // While the meter is enabled and above zero it takes the full damage and health is
        // untouched. Otherwise health loses an eighth of the damage, 1 point for damage 12.
        if (moveCosts[0] != 0 && knockAvailable && guardMeter > 0) {
            if (!GameCanvas.tutorialActive) {
                guardMeter -= opponent.damageTable[i];
                if (guardMeter <= 0) {
                    startKnockback();
                }
            }
        } else if (!GameCanvas.tutorialActive) {
            health -= tmp / 8;
            GameCanvas.activeMask |= playerIndex == 0 ? 1 : 2;
        }
        // Same edge rule as applyPendingHit, but with the guarded column pushbackTable[i][0].
        if (posX > GameCanvas.viewX + 30 && posX < GameCanvas.viewX + 128 - 30) {
            setSpeed(opponent.pushbackTable[i][0], 0);
        } else if ((hurtFlags & 64) == 0 && (hurtFlags & 128) == 0) {
            opponent.setSpeed(opponent.pushbackTable[i][0], 0);
        }
        if (health <= 0) {
            setState(moveIds[5]);
            return;
        }
        // Strength 4 always leaves the guard: bit 0x20 goes to [6], the attacker in its
        // moveIds[18] to [5], anything else to [8].
        if ((hurtFlags & 7) == 4) {
            if ((hurtFlags & 32) != 0) {
                setState(moveIds[6]);
                return;
            }
            if (opponent.moveId == opponent.moveIds[18]) {
                setState(moveIds[5]);
                return;
            }
            setState(moveIds[8]);
            return;
        }
        // In moveIds[9], a hit below strength 4 changes state only when location bit 8 is set, and
        // then it goes to moveIds[3].
        if (moveId != moveIds[7] && moveId != moveIds[8]) {
            if ((hurtFlags & 8) != 0) {
                setState(moveIds[3]);
            }
            return;
        }
        // In moveIds[7] or moveIds[8], strengths 1 and 2 go to moveIds[7] and strength 3 to
        // moveIds[8].
        if ((hurtFlags & 7) <= 2) {
            setState(moveIds[7]);
            return;
        }
        setState(moveIds[8]);
    }

    /**
     * All must hold at once: distance at most 120, back boxes on both renderers, move flag 4096 on
     * both, no throw state on either side, the fixed heights, and this fighter facing the
     * opponent. The final test checks that facingRight matches posX < opponent.posX.
     */
    final boolean canCounter() {
        if (GameCanvas.distance <= 120 && opponent.renderer.backCount != 0 && renderer.backCount != 0 && (moveFlags & 4096) != 0
                && (opponent.moveFlags & 4096) != 0 && throwState == 0 && opponent.throwState == 0
                && posY == 155 && opponent.posY == 166 && facingRight == posX < opponent.posX) {
            return true;
        }
        return false;
    }

    /**
     * Clears the clash round, its state and both fighters' points. Opcode 40 calls it before a new
     * clash.
     */
    final void resetClash() {
        GameCanvas.clashState = 0;
        GameCanvas.clashRound = 0;
        throwScore = 0;
        opponent.throwScore = 0;
    }

    /**
     * Opens a clash round with a 32-tick deadline. A CPU side gets its own timeout 2 ticks
     * earlier, which checkThrowTimeout uses to give it the round, and the prompt is drawn with
     * GameCanvas.randomRange(8, 10).
     */
    final void startThrow() {
        GameCanvas.clashRound++;
        GameCanvas.clashState = 1;
        GameCanvas.clashDeadline = GameCanvas.animTick + 32;
        if (isCpu) {
            throwTimeout = GameCanvas.clashDeadline - 2;
        } else if (opponent.isCpu) {
            opponent.throwTimeout = GameCanvas.clashDeadline - 2;
        }
        GameCanvas.clashPrompt = GameCanvas.randomRange(8, 10);
        GameCanvas.bannerTimer = 24;
    }

    /**
     * Scores one clash round from this fighter's fresh input. With prompt 8 flagSpecial wins and
     * flagForward loses, with prompt 9 the reverse. No input leaves the round open.
     */
    final void resolveThrow() {
        // Reads fresh keys first, because the clash runs inside a script opcode, and not at the
        // point where updateFrame normally gets its input.
        updateAttackFlags();
        int outcome = 0;
        int ownWin = 1;
        // Past the deadline the opponent always gets the 3 points. Which fighter gets resultCode 1
        // depends on whether this fighter is in moveIds[15].
        if (GameCanvas.animTick > GameCanvas.clashDeadline) {
            if (moveId == moveIds[15]) {
                outcome = 2;
            } else {
                outcome = 1;
            }
            ownWin = 0;
        } else if (GameCanvas.clashPrompt == 8) {
            if (flagSpecial > 0) {
                outcome = 1;
            } else if (flagForward > 0) {
                outcome = 2;
                ownWin = 0;
            }
        } else if (GameCanvas.clashPrompt == 9) {
            if (flagForward > 0) {
                outcome = 1;
            } else if (flagSpecial > 0) {
                outcome = 2;
                ownWin = 0;
            }
        }
        // Without any input the round stays open, and the prompt and banner stay up.
        if (outcome == 0) {
            return;
        }
        GameCanvas.clashPrompt = -1;
        GameCanvas.bannerTimer = -1;
        if (ownWin != 0) {
            GameCanvas.showHint(2, 77);
        } else {
            GameCanvas.showHint(2, 78);
        }
        // Points follow ownWin: 3 for the winner and 1 for the loser. resultCode follows outcome:
        // 1 gives this fighter resultCode 1 and 2 gives it to the opponent.
        if (outcome == 1) {
            if (ownWin != 0) {
                throwScore += 3;
                opponent.throwScore++;
            } else {
                throwScore++;
                opponent.throwScore += 3;
            }
            resultCode = 1;
            opponent.resultCode = -1;
        }
        if (outcome == 2) {
            if (ownWin != 0) {
                throwScore += 3;
                opponent.throwScore++;
            } else {
                throwScore++;
                opponent.throwScore += 3;
            }
            resultCode = -1;
            opponent.resultCode = 1;
        }
        // After the third round the totals decide. For example, 7 to 5 gives 2 and -2. A tie gives
        // -2 to both. The clash effect sprite is hidden and clashState becomes -1.
        if (GameCanvas.clashRound == 3) {
            tmp = GameCanvas.clashEffect;
            GameCanvas.clashState = -1;
            GameCanvas.spriteFlags[tmp] = 0;
            if (throwScore > opponent.throwScore) {
                resultCode = 2;
                opponent.resultCode = -2;
                return;
            }
            if (throwScore < opponent.throwScore) {
                resultCode = -2;
                opponent.resultCode = 2;
                return;
            }
            resultCode = -2;
            opponent.resultCode = -2;
            return;
        }
        // Back to 0 so that condition bit 63 can start the next round.
        GameCanvas.clashState = 0;
    }

    /**
     * Once animTick reaches throwTimeout, this fighter wins the round exactly as if it had pressed
     * correctly: 3 points to 1 and resultCode 1, with the same round-3 scoring as resolveThrow.
     */
    final void checkThrowTimeout() {
        if (GameCanvas.animTick >= throwTimeout) {
            throwScore += 3;
            opponent.throwScore++;
            resultCode = 1;
            opponent.resultCode = -1;
            GameCanvas.showHint(2, 78);
            if (GameCanvas.clashRound == 3) {
                tmp = GameCanvas.clashEffect;
                GameCanvas.clashState = -1;
                GameCanvas.spriteFlags[tmp] = 0;
                if (throwScore > opponent.throwScore) {
                    resultCode = 2;
                    opponent.resultCode = -2;
                    return;
                }
                if (throwScore < opponent.throwScore) {
                    resultCode = -2;
                    opponent.resultCode = 2;
                    return;
                }
                resultCode = -2;
                opponent.resultCode = -2;
                return;
            }
            GameCanvas.clashState = 0;
        }
    }

    /**
     * Tests every back box of box against every front box of this fighter, stopping at the first
     * overlap. Widths and heights act as half-extents: boxes 10 apart with widths 6 and 5 overlap
     * because 10 < 11. With apply false it only reports 1; otherwise it hands the code masked to
     * strength and bit 0x20 to takeHit, with mirror as allowBlock.
     */
    final int checkHitbox(LayerRenderer box, boolean apply, boolean mirror) {
        tmp = 0;
        while (tmp < box.backCount) {
            this.idx = 0;
            while (this.idx < renderer.frontCount) {
                dx = box.backX[tmp] - renderer.frontX[this.idx];
                flags = 0;
                dy = box.backY[tmp] - renderer.frontY[this.idx];
                // A back box at or above the front box sets location bit 8, and dy is made
                // positive so that one comparison covers both directions.
                if (dy <= 0) {
                    dy *= -1;
                    flags = 8;
                }
                if (Math.abs(dx) < box.backW[tmp] + renderer.frontW[this.idx] && dy < box.backH[tmp] + renderer.frontH[this.idx]) {
                    hitX = renderer.frontX[this.idx];
                    // The hit point is the front box x and the midpoint of the two box heights.
                    hitY = (renderer.frontY[this.idx] + box.backY[tmp]) / 2;
                    if (apply) {
                        return takeHit(box.backCodes[tmp] & 39, flags, mirror);
                    }
                    return 1;
                }
                this.idx++;
            }
            tmp++;
        }
        return 0;
    }

    /**
     * Tests two parameter sets of body, xParams and yParams, against otherBody.zParams. The
     * yParams set is tested first and hits at strength 4, and the xParams set hits at strength 2.
     * Returns 0 when neither overlaps, 1 in probe mode, otherwise the takeHit result.
     */
    final int checkBodyCollision(AnimatedSprite body, AnimatedSprite otherBody, boolean apply, boolean mirror) {
        // Both reach values being zero means the body has no active area this frame.
        if (body.xParams[2] == 0 && body.yParams[2] == 0) {
            return 0;
        }
        // Offsets are always taken from fighter 1 minus fighter 0 for bodySprite1 and the reverse
        // otherwise, so sign and side stay consistent for both callers.
        if (body == GameCanvas.bodySprite1) {
            dx = GameCanvas.actors[1].posX + body.xParams[0] - (GameCanvas.actors[0].posX + otherBody.zParams[0]);
            dxEnd = GameCanvas.actors[1].posX + body.yParams[0] - (GameCanvas.actors[0].posX + otherBody.zParams[0]);
        } else {
            dx = GameCanvas.actors[0].posX + body.xParams[0] - (GameCanvas.actors[1].posX + otherBody.zParams[0]);
            dxEnd = GameCanvas.actors[0].posX + body.yParams[0] - (GameCanvas.actors[1].posX + otherBody.zParams[0]);
        }
        flags = 0;
        if (body == GameCanvas.bodySprite1) {
            dy = body.xParams[1] + GameCanvas.actors[1].posY - (otherBody.zParams[1] + GameCanvas.actors[0].posY);
            dyEnd = body.yParams[1] + GameCanvas.actors[1].posY - (otherBody.zParams[1] + GameCanvas.actors[0].posY);
        } else {
            dy = body.xParams[1] + GameCanvas.actors[0].posY - (otherBody.zParams[1] + GameCanvas.actors[1].posY);
            dyEnd = body.yParams[1] + GameCanvas.actors[0].posY - (otherBody.zParams[1] + GameCanvas.actors[1].posY);
        }
        int reach = 0;
        int reachEnd = 0;
        // The body's own reach counts only when its owner is on the side tested here. Otherwise
        // both variants use otherBody.zParams[2].
        if (body == GameCanvas.bodySprite1) {
            if (GameCanvas.actors[0].posX > GameCanvas.actors[1].posX) {
                reach = body.xParams[2];
                reachEnd = body.yParams[2];
            } else {
                reach = otherBody.zParams[2];
                reachEnd = otherBody.zParams[2];
            }
        } else if (GameCanvas.actors[0].posX < GameCanvas.actors[1].posX) {
            reach = body.xParams[2];
            reachEnd = body.yParams[2];
        } else {
            reach = otherBody.zParams[2];
            reachEnd = otherBody.zParams[2];
        }
        // As in checkHitbox, a non-positive offset becomes location bit 8. Either set can raise
        // the bit, even when the other set is what hits.
        if (dy <= 0) {
            dy *= -1;
            flags = 8;
        }
        if (dyEnd <= 0) {
            dyEnd *= -1;
            flags = 8;
        }
        if (Math.abs(dxEnd) < reachEnd && Math.abs(dyEnd) < body.yParams[3]) {
            if (apply) {
                return takeHit(4, flags, mirror);
            }
            return 1;
        }
        if (Math.abs(dx) < reach && Math.abs(dy) < otherBody.zParams[3]) {
            if (apply) {
                return takeHit(2, flags, mirror);
            }
            return 1;
        }
        return 0;
    }

    /**
     * Registers a hit of strength power & 7 at location loc. It returns -1 when the hit is ignored
     * or blocked, otherwise the new hurtFlags, which updateFrame turns into applyPendingHit() or
     * applyGuardedHit() on the next pass.
     */
    final int takeHit(int power, int loc, boolean allowBlock) {
        // No hit is registered while in moveIds[17].
        if (moveId == moveIds[17]) {
            return -1;
        }
        // Blocking needs no stun, no allReady and a caller that allows it (script hits via opcode
        // 42 never do). A block clears hurtFlags, so nothing is applied later.
        if (stunLeft == 0 && !GameCanvas.allReady && allowBlock && canBlock()) {
            if (enemyProjectile == 1) {
                GameCanvas.showHint(playerIndex, 64);
            } else {
                GameCanvas.showHint(playerIndex, 66);
            }
            hurtFlags = 0;
            GameCanvas.checkTutorialAction(0, 0, 0, false, this);
            if (GameCanvas.mode == 3 && GameCanvas.gameState == 30 && !GameCanvas.taskDone) {
                GameCanvas.checkEventCondition(777, this);
            }
            return -1;
        }
        // Being hit lets the AI decide at once, drops any counter charge, and frees a held
        // projectile sprite with its velocity zeroed. A charge of exactly 100 first sets
        // pendingReset, which cancels the next flash.
        oneFramePress = true;
        aiTimer = -1;
        if (counterCharge == 100) {
            pendingReset = true;
        }
        counterCharge = -1;
        if (heldSlot >= 0) {
            GameCanvas.spriteFlags[heldSlot] = 0;
            GameCanvas.spriteVelX[heldSlot] = 0;
            GameCanvas.spriteVelY[heldSlot] = 0;
            heldSlot = -1;
        }
        // Bit layout: 0-2 strength, 3 location (8), 5 (0x20) carried from power. Since & binds
        // tighter than |, power 0x23 with loc 8 gives 0x2B. Strength must be 1-4 because
        // applyPendingHit() and applyGuardedHit() index pointBonus and damageTable with strength - 1.
        hurtFlags = loc & 8 | power & 7 | power & 0x20;
        if (hurtFlags != 10) {
            System.out.println("");
        }
        System.out.println(new StringBuffer().append("loc ").append(loc).append("pow ").append(power).append("hurt ").append(hurtFlags).toString());
        // Under posY 150 counts as airborne for the reaction and pushback rules in the hit code.
        if (posY < 150) {
            hurtFlags |= 0x10;
        }
        if (opponent.posY < 150) {
            hurtFlags |= 0x80;
        }
        // moveIds[13] uses a fixed hit point 12 units behind the facing and 44 above the feet,
        // instead of the box contact point.
        if (moveId == moveIds[13]) {
            hitX = posX + (facingRight ? -12 : 12);
            hitY = posY - 44;
        }
        System.out.println(new StringBuffer().append("hurt ").append(hurtFlags).toString());
        return hurtFlags;
    }

    /**
     * Answers whether this hit is blocked. Touch-driven player 1 in mode 5 blocks when its current
     * touch cell is 9. A human needs the history timing described below. The CPU runs a block
     * decision through the AI tree.
     */
    final boolean canBlock() {
        if (!isCpu) {
            if (GameCanvas.mode == 5 && playerIndex == 1) {
                tmp = GameCanvas.comboCounts[0];
                idx = GameCanvas.comboCounts[1];
                dx = GameCanvas.objectData[tmp][idx];
                if (dx == 9) {
                    return true;
                }
                return false;
            }
            // The entry one before the newest must be maskLeft (with move flag 512) or maskBlock
            // (with flag 32 and enemyProjectile 1), recorded less than 800 ms ago.
            if (histType[1] == maskLeft && (moveFlags & 512) != 0 && GameCanvas.startTime - histTime[1] < 800L
                    || histType[1] == maskBlock && enemyProjectile == 1 && (moveFlags & 32) != 0 && GameCanvas.startTime - histTime[1] < 800L) {
                return true;
            }
        } else {
            // Move flag 512 starts the CPU at AI state 0, which blocks only on state 5. At 25
            // health or less that has a 40% chance, from 26 to 50 a 20% chance, and above 50 none.
            // With the CPU nearer its stage end, the chance is 10% unless the opponent is at 25
            // health or less.
            if ((moveFlags & 512) != 0) {
                aiTimer = -1;
                aiMode = 6;
            } else {
                if ((moveFlags & 32) == 0 || enemyProjectile != 1) {
                    return false;
                }
                // Mode 7 starts at AI state 9, which leads straight to state 5, so a CPU facing a
                // projectile during move flag 32 always blocks.
                aiTimer = -1;
                aiMode = 7;
            }
            updateAIState();
            if (subState == 1) {
                subState = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * A positive duration runs the flash for that many ticks, and zero or less stores -1. A
     * pending reset from a full counter charge turns the flash off instead.
     */
    final void setHitEffect(int effect, int duration) {
        if (duration > 0) {
            GameCanvas.flashTimer = duration;
        } else {
            GameCanvas.flashTimer = -1;
        }
        GameCanvas.flashColor = effect;
        if (pendingReset) {
            GameCanvas.flashTimer = -1;
            GameCanvas.flashColor = -1;
            pendingReset = false;
        }
    }

    /**
     * Picks one of three letter sequences and turns U, D, L, R into key masks. U becomes char 1,
     * and L/R swap with facing, so facing right "LR" gives maskLeft, maskRight and facing left
     * gives maskRight, maskLeft. Other letters stay as they are.
     */
    final void setTextSeq(String s, String s1, String s2) {
        tmp = GameCanvas.randomRange(0, 3);
        if (tmp == 0) {
            textBuf = s.toCharArray();
        } else if (tmp == 1) {
            textBuf = s1.toCharArray();
        } else if (tmp == 2) {
            textBuf = s2.toCharArray();
        }
        // textLen follows the chosen sequence's length.
        textLen = textBuf.length;
        tmp = 0;
        while (tmp < textLen) {
            if (textBuf[tmp] == 'U') {
                textBuf[tmp] = (char) 1;
            } else if (textBuf[tmp] == 'D') {
                textBuf[tmp] = (char) maskGuard;
            } else if (textBuf[tmp] == 'L') {
                if (facingRight) {
                    textBuf[tmp] = (char) maskLeft;
                } else {
                    textBuf[tmp] = (char) maskRight;
                }
            } else if (textBuf[tmp] == 'R') {
                if (facingRight) {
                    textBuf[tmp] = (char) maskRight;
                } else {
                    textBuf[tmp] = (char) maskLeft;
                }
            }
            tmp++;
        }
    }

    /**
     * Gives focus to GameCanvas.pausedFocus, freezes 14 frames and flashes white for the same 14
     * ticks.
     */
    final void startFlashFreeze() {
        GameCanvas.focusedObject = GameCanvas.pausedFocus;
        GameCanvas.freezeFrames = 14;
        setHitEffect(0xffffff, 14);
    }

    /**
     * One-time effect when health falls under 50. It hides the kind-1 part of this fighter's body
     * sprite, flashes gauge 0 only for actors[0], sets renderer skip type 0, and spawns effect 0
     * at the hit point.
     */
    final void startLock() {
        if (this == GameCanvas.actors[0]) {
            GameCanvas.bodySprite0.hideKind1 = true;
            GameCanvas.flashGauge(0);
        } else {
            GameCanvas.bodySprite1.hideKind1 = true;
        }
        renderer.skipTypes[0] = 1;
        lockAvailable = false;
        startFlashFreeze();
        roll = GameCanvas.spawnEffect(this, hitX, hitY, -2, -15, 0, true);
        // Marks the effect to keep updating, so that it is not stopped by the 14-frame freeze
        // started just above.
        GameCanvas.animationSets[roll].forceUpdate = true;
    }

    /**
     * Same sequence as startLock for an empty guard meter: kind 2 is hidden, gauge 1 flashes for
     * actors[0], skip slot 1 is set, and effect 1 is spawned.
     */
    final void startKnockback() {
        if (this == GameCanvas.actors[0]) {
            GameCanvas.bodySprite0.hideKind2 = true;
            GameCanvas.flashGauge(1);
        } else {
            GameCanvas.bodySprite1.hideKind2 = true;
        }
        renderer.skipTypes[1] = 2;
        knockAvailable = false;
        startFlashFreeze();
        roll = GameCanvas.spawnEffect(this, hitX, hitY, -2, -15, 1, true);
        GameCanvas.animationSets[roll].forceUpdate = true;
    }

    /**
     * Draws the shadow and then the fighter. Player 1 draws nothing here while allReady.
     */
    final void drawWithShadow() {
        if (GameCanvas.allReady && playerIndex == 1) {
            return;
        }
        GameCanvas.shadowRenderer.variant = 0;
        GameCanvas.shadowRenderer.setLayer(7);
        GameCanvas.shadowRenderer.facingRight = facingRight;
        // The shadow is always drawn at height 173, whatever posY is.
        GameCanvas.shadowRenderer.drawLayer(posX, 173, true);
        // opponent.lastHitStep stores this renderer's drawnStep. Clearing it when stepTicks is 0
        // lets the next hit from this renderer pass the step check in updateFrame.
        if (renderer.stepTicks == 0) {
            opponent.lastHitStep = 0;
        }
        renderer.facingRight = facingRight;
        renderer.drawLayer(posX, posY, true);
    }

    /**
     * Puts both fighters on the floor facing each other, gap units apart around their midpoint,
     * and shifts the pair to stay 20 units inside the view. For example, posX 40 and 60 with gap
     * 30 give a midpoint of 50, so posX becomes 35 and the opponent 65.
     */
    final void pushApart(int gap) {
        if (posX < opponent.posX) {
            facingRight = true;
            opponent.facingRight = false;
        } else {
            facingRight = false;
            opponent.facingRight = true;
        }
        posY = (opponent.posY = 155);
        posX = (posX + opponent.posX) / 2;
        if (facingRight) {
            posX -= gap / 2;
            opponent.posX = posX + gap;
            if (posX < GameCanvas.viewX + 15 + 5) {
                posX = GameCanvas.viewX + 15 + 5;
                opponent.posX = posX + gap;
                return;
            }
            if (opponent.posX > GameCanvas.viewX + 128 - 15 - 5) {
                opponent.posX = GameCanvas.viewX + 128 - 15 - 5;
                posX = opponent.posX - gap;
                return;
            }
        } else {
            posX += gap / 2;
            opponent.posX = posX - gap;
            if (opponent.posX < GameCanvas.viewX + 15 + 5) {
                opponent.posX = GameCanvas.viewX + 15 + 5;
                posX = opponent.posX + gap;
                return;
            }
            if (posX > GameCanvas.viewX + 128 - 15 - 5) {
                posX = GameCanvas.viewX + 128 - 15 - 5;
                opponent.posX = posX - gap;
                return;
            }
        }
    }

    /**
     * Moves horizontally with the close-range push rules, applies gravity and landing separation,
     * then clamps to the view, the floor and the 128-unit spacing, in that order.
     */
    final void updateMovement() {
        if (inputLocked) {
            return;
        }
        if (velX != 0) {
            // Within 30 units there are three cases: falling onto a grounded opponent, meeting in
            // the air, or walking into each other on the ground. Any other case moves freely.
            if (GameCanvas.distance <= 30) {
                // Falling means velY < 0, which counts as on top when the opponent stands within
                // 41 height. Away from the view edges, the opponent is pushed aside once at speed
                // 20 with bounceLocked. Near an edge, this fighter slides back instead, at 16
                // units when under 15 apart and 8 otherwise.
                if (posY < 150 && velY < 0 && opponent.posY >= 150 && opponent.velY == 0 && Math.abs(opponent.posY - posY) <= 41) {
                    System.out.println(new StringBuffer().append("cGame.gameX").append(GameCanvas.viewX).toString());
                    if (opponent.posX > GameCanvas.viewX + 30 && opponent.posX < GameCanvas.viewX + 128 - 30) {
                        if (!pushing) {
                            pushing = true;
                            if (velX > 0) {
                                if (posX < opponent.posX) {
                                    velX = 0;
                                }
                                opponent.velX = posX >= opponent.posX ? -20 : 20;
                                opponent.bounceLocked = true;
                            } else if (velX < 0) {
                                if (posX > opponent.posX) {
                                    velX = 0;
                                }
                                opponent.velX = posX <= opponent.posX ? 20 : -20;
                                opponent.bounceLocked = true;
                            }
                        }
                    } else if (GameCanvas.distance < 15) {
                        velX = facingRight ? -16 : 16;
                    } else {
                        velX = facingRight ? -8 : 8;
                    }
                    posX += velX;
                } else if (posY < 150 && velY != 0 && opponent.posY < 150 && opponent.velY != 0 && Math.abs(opponent.posY - posY) <= 41) {
                    velX = 0;
                    velY = 0;
                    opponent.velX = 0;
                    opponent.velY = 0;
                } else if (velY == 0 && opponent.velY == 0 && posY >= 150 && opponent.posY >= 150 && !pushing && !opponent.pushing
                        && (velX > 0 && opponent.posX > posX || velX < 0 && opponent.posX < posX)) {
                    // Walking into the opponent pushes it only when this fighter's move has flag 2
                    // and the opponent's flag 4. Both then move together at one unit less speed
                    // each frame, and otherwise both stop.
                    if ((moveFlags & 2) != 0 && (opponent.moveFlags & 4) != 0) {
                        velX = velX > 0 ? velX - 1 : velX + 1;
                        // setSpeed takes a speed along the fighter's facing, and velX is in world
                        // space.
                        setSpeed(facingRight ? velX : -velX, 0);
                        opponent.setSpeed(opponent.facingRight ? velX : -velX, 0);
                    } else {
                        velX = 0;
                        opponent.velX = 0;
                    }
                } else {
                    posX += velX;
                }
            } else {
                if (pushLockTimer > 0) {
                    velX = 0;
                }
                posX += velX;
            }
        }
        // Without a forced jump, gravity removes 3 from velY each frame. A jump at velY 15 rises
        // 15, 12, 9, 6 and 3 units and then starts to fall.
        if (posY < 155) {
            // forcedTicks is static, so one forced jump affects whichever fighter is airborne, and
            // it only counts down while airborne. The pinned height comes from GameCanvas.characterIds[0].
            if (forcedTicks > 0) {
                if (forcedTicks > 2) {
                    // Forced jumps pin the height for most of their 10 ticks. The last two ticks
                    // drop velY by 8 each.
                    switch (GameCanvas.characterIds[0]) {
                        case 0:
                            posY = 60;
                            break;
                        case 1:
                            posY = 70;
                            break;
                        case 2:
                            posY = 80;
                            break;
                        case 3:
                            posY = 50;
                            break;
                        case 4:
                            posY = 90;
                            break;
                        case 5:
                            posY = 60;
                            break;
                    }
                    velY = 0;
                } else {
                    velY -= 8;
                }
                forcedTicks--;
            } else {
                velY -= 3;
            }
            posY -= velY;
            // On the frame of landing within 46 units, the shortfall is split between both
            // fighters. A distance of 30 gives 16, so each moves 8 apart, and the pair is then
            // kept within x 0 to 156.
            tmp = 46 - GameCanvas.distance;
            if (posY >= 155 && tmp > 0) {
                if (posX < opponent.posX) {
                    posX -= tmp / 2;
                    opponent.posX += tmp / 2;
                    if (posX < 0) {
                        opponent.posX -= posX;
                        posX = 0;
                    }
                    if (opponent.posX > 156) {
                        posX -= opponent.posX - 156;
                        opponent.posX = 156;
                    }
                } else {
                    posX += tmp / 2;
                    opponent.posX -= tmp / 2;
                    if (posX > 156) {
                        opponent.posX -= posX - 156;
                        posX = 156;
                    }
                    if (opponent.posX < 0) {
                        posX -= opponent.posX;
                        opponent.posX = 0;
                    }
                }
            }
        }
        if (posY > 155) {
            posY = 155;
            velY = 0;
            pushing = false;
        }
        // On the floor, horizontal speed halves each frame, 20 to 10, 5, 2, 1 and then 0. Reaching
        // 0 also clears bounceLocked.
        if (posY == 155) {
            if (Math.abs(velX) > 1) {
                velX >>= 1;
            } else {
                velX = 0;
                bounceLocked = false;
            }
        }
        // The fighter stays in the 128-wide view with a 15-unit margin, that is viewX+15 to
        // viewX+113.
        if (posX < GameCanvas.viewX + 15) {
            posX = GameCanvas.viewX + 15;
        } else if (posX > GameCanvas.viewX + 128 - 15) {
            posX = GameCanvas.viewX + 128 - 15;
        }
        // Keeps the two fighters at most 128 apart. For example, 140 to the left of the opponent
        // moves this fighter 12 to the right.
        tmp = posX - opponent.posX;
        if (tmp < -128) {
            posX -= tmp + 128;
        } else if (tmp > 128) {
            posX -= tmp - 128;
        }
        // When both sit at the same stage end, the opponent is moved one unit inside it.
        if (posX >= 156 && opponent.posX >= 156) {
            opponent.posX = 155;
        } else if (posX <= 0 && opponent.posX <= 0) {
            opponent.posX = 1;
        }
        if ((moveFlags & 64) != 0) {
            if (opponent.posX > posX) {
                facingRight = true;
                return;
            }
            facingRight = false;
        }
    }

    /**
     * Clears input flags, per-move state, AI state and input history. full also resets the meters,
     * once-per-round effects, velocity, moveId, the static death flags and the renderer's skip
     * marks.
     */
    final void reset(boolean full) {
        flagForward = 0;
        flagBack = 0;
        flagCrouch = 0;
        flagJump = 0;
        flagBlock = 0;
        flagGuard = 0;
        flagDodge = 0;
        flagThrow = 0;
        flagSpecial = 0;
        flagCounter = 0;
        flagDown = 0;
        stunLeft = 0;
        slideDir = 0;
        phase = 0;
        enemyProjectile = 0;
        subState = 0;
        waitTimer = 0;
        combo = 0;
        actionFlags = 0;
        lastHitStep = 0;
        pushing = false;
        bounceLocked = false;
        aiState = -1;
        lastAction = -1;
        holdTimer = -1;
        tmp = 0;
        while (tmp < 5) {
            histType[tmp] = 0;
            histTime[tmp] = 0L;
            tmp++;
        }
        tmp = 0;
        // Only the first 5 of the 16 histValues slots are zeroed here, and histHead and histCount
        // restart at 0 below.
        while (tmp < 5) {
            histValues[tmp] = 0;
            tmp++;
        }
        histHead = 0;
        histCount = 0;
        aiMode = 0;
        aiTimer = -1;
        // true so that a CPU fighter's flags are cleared at the end of its next frame.
        oneFramePress = true;
        if (full) {
            throwState = 0;
            counterCharge = -1;
            guardMeter = 50;
            velX = 0;
            velY = 0;
            moveId = 0;
            damageBuildEndsAt = 0;
            damageBuild = 0;
            hitCount = 0;
            lastHitDamage = 0;
            lockAvailable = true;
            knockAvailable = true;
            scored = false;
            inputLocked = false;
            deathPending = false;
            deathDeferred = false;
            renderer.clearSkips();
        }
    }

    /**
     * Runs one section of the current move's bytecode. The section and its end are fixed from
     * scriptTable at entry. For example, start 100 with lengths 10, 20 and 5 runs 100 to 109 in
     * phase 0, 110 to 129 in phase 1 and 130 to 134 in phase 2. Opcode 1 stops early, and unknown
     * opcodes are skipped without reading arguments.
     */
    final void runScript() {
        int scriptEnd = 0;
        int running = 1;
        scriptPos = scriptTable[moveId][0];
        switch (scriptPhase) {
            case 0:
                scriptEnd = scriptTable[moveId][1] + scriptPos;
                break;
            case 1:
                scriptPos += scriptTable[moveId][1];
                scriptEnd = scriptTable[moveId][2] + scriptPos;
                break;
            case 2:
                scriptPos += scriptTable[moveId][1];
                scriptPos += scriptTable[moveId][2];
                scriptEnd = scriptTable[moveId][3] + scriptPos;
                break;
        }
        while (scriptPos < scriptEnd && running == 1) {
            switch (script[scriptPos++]) {
                // Conditional skip: checkConditions consumes the 12 condition bytes, and the next
                // 16-bit value is a skip length. If the conditions fail, the cursor jumps that
                // many bytes past the length field; otherwise it just steps over the field.
                case 0:
                    if (checkConditions() == 0) {
                        scriptPos += (script[scriptPos] & 0xff | (script[scriptPos + 1] & 0xff) << 8) + 2;
                        continue;
                    }
                    scriptPos += 2;
                    continue;
                case 1:
                    running = 0;
                    continue;
                case 2:
                    readArgs(2);
                    moveIds[scriptArgs[0]] = scriptArgs[1];
                    continue;
                case 3:
                    readArgs(1);
                    // Entering moveIds[17] plays sound 203 plus the character id, shows it as a
                    // hint, sets a 1000-tick KO timer and marks deathPending before the state
                    // changes.
                    if (scriptArgs[0] == moveIds[17]) {
                        GameCanvas.lastSound = 203 + GameCanvas.characterIds[playerIndex];
                        GameCanvas.showHint(playerIndex, GameCanvas.lastSound);
                        GameCanvas.koTimer = 1000;
                        deathPending = true;
                    }
                    setState(scriptArgs[0]);
                    continue;
                case 4:
                    readArgs(2);
                    setSpeed(scriptArgs[0], scriptArgs[1]);
                    continue;
                case 5:
                    readArgs(1);
                    // A nonzero argument selects GameCanvas.animSetB, and zero selects this
                    // player's own set.
                    if (scriptArgs[0] != 0) {
                        renderer.level = GameCanvas.animSetB;
                        continue;
                    }
                    renderer.level = GameCanvas.animSets[playerIndex];
                    continue;
                case 6:
                    readArgs(1);
                    // A layer number at or beyond the last layer start of the current level makes
                    // the renderer fall back to the fighter's own per-player set first.
                    if (scriptArgs[0] >= renderer.level.layerStarts.length - 1) {
                        renderer.level = GameCanvas.animSets[playerIndex];
                    }
                    renderer.setLayer(0);
                    renderer.setLayer(1);
                    renderer.setLayer(scriptArgs[0]);
                    // Must run after the first setLayer and before the animSet layer and body
                    // animations. applyAction may rewrite scriptArgs[0] (for example 10 becomes 6,
                    // 7 or 8), and only the later calls see the new value.
                    applyAction();
                    // renderer.level is left pointing at animSet after this opcode. Opcode 5 is what
                    // switches it back.
                    renderer.level = animSet;
                    renderer.setLayer(scriptArgs[0]);
                    if (GameCanvas.drawnFighters[0] == this) {
                        GameCanvas.bodySprite0.setFrame(scriptArgs[0]);
                    }
                    if (GameCanvas.drawnFighters[1] == this) {
                        GameCanvas.bodySprite1.setFrame(scriptArgs[0]);
                    }
                    continue;
                case 7:
                    readArgs(1);
                    aiMode = scriptArgs[0];
                    continue;
                case 8:
                    readArgs(1);
                    hitCode = scriptArgs[0];
                    continue;
                case 9:
                    readArgs(1);
                    moveFlags |= scriptArgs[0];
                    continue;
                case 10:
                    readArgs(1);
                    // overrideCode wins over the script argument whenever it is not -1.
                    if (overrideCode != -1) {
                        holdTimer = overrideCode;
                        continue;
                    }
                    holdTimer = scriptArgs[0];
                    continue;
                case 11:
                    // Marks the animation as done for condition bits 0, 61 and 62.
                    renderer.done = true;
                    continue;
                case 12:
                    // Opcodes 12, 13, 16 and 17 put the opponent into its moveIds[12], [14], [16]
                    // and [5] respectively. Opcode 16 also clears its hold damage first.
                    opponent.setState(opponent.moveIds[12]);
                    continue;
                case 13:
                    opponent.setState(opponent.moveIds[14]);
                    continue;
                case 14:
                    readArgs(1);
                    // Zero unlocks movement, and any other value locks it.
                    if (scriptArgs[0] == 0) {
                        inputLocked = false;
                        continue;
                    }
                    inputLocked = true;
                    continue;
                case 15:
                    readArgs(2);
                    hitArgs[0] = (byte) scriptArgs[0];
                    hitArgs[1] = (byte) scriptArgs[1];
                    continue;
                case 16:
                    opponent.comboDamage = 0;
                    opponent.setState(opponent.moveIds[16]);
                    continue;
                case 17:
                    opponent.setState(opponent.moveIds[5]);
                    continue;
                case 18:
                    readArgs(3);
                    continue;
                case 19:
                    readArgs(3);
                    continue;
                case 20:
                    readArgs(3);
                    continue;
                case 21:
                    readArgs(1);
                    continue;
                case 22:
                    readArgs(4);
                    // Opcodes 22 and 23 spawn a projectile or a held projectile from this
                    // fighter's position, passing the four script arguments through.
                    GameCanvas.spawnProjectile(this, posX, posY, scriptArgs[0], scriptArgs[1], scriptArgs[2], scriptArgs[3]);
                    continue;
                case 23:
                    readArgs(4);
                    GameCanvas.spawnHeldProjectile(this, posX, posY, scriptArgs[0], scriptArgs[1], scriptArgs[2], scriptArgs[3]);
                    continue;
                case 24:
                    readArgs(5);
                    continue;
                case 25:
                    readArgs(3);
                    continue;
                case 27:
                    readArgs(1);
                    GameCanvas.startScreenShake(scriptArgs[0]);
                    continue;
                case 28:
                    readArgs(4);
                    if (scriptArgs[0] < 5) {
                        continue;
                    }
                    break;
                case 29:
                    break;
                case 30:
                    GameCanvas.focusedObject = this;
                    continue;
                case 31:
                    GameCanvas.focusedObject = null;
                    continue;
                case 32:
                    GameCanvas.clashPrompt = 8;
                    GameCanvas.bannerTimer = -1;
                    continue;
                case 33:
                    GameCanvas.clashPrompt = -1;
                    continue;
                case 34:
                    // Drains 10 of the opponent's power, never below 0, and flags its gauge for
                    // redraw.
                    opponent.power -= 10;
                    if (opponent.power < 0) {
                        opponent.power = 0;
                    }
                    GameCanvas.activeMask |= opponent.playerIndex == 0 ? 4 : 8;
                    continue;
                case 35:
                    // The first use takes 25 power into the charge and later uses take 6. When
                    // less is left, the rest moves over and power becomes -1. For example, power
                    // 30 gives a charge of 25 with 5 left, then 30 with power -1, which stops
                    // further drains.
                    if (counterCharge == -1) {
                        counterCharge = 0;
                        if (power >= 25) {
                            counterCharge += 25;
                            power -= 25;
                        } else {
                            counterCharge += power;
                            power = -1;
                        }
                    } else if (power >= 6) {
                        counterCharge += 6;
                        power -= 6;
                    } else if (power > 0) {
                        counterCharge += power;
                        power = -1;
                    }
                    GameCanvas.activeMask |= playerIndex == 0 ? 4 : 8;
                    continue;
                case 36:
                    combo++;
                    continue;
                case 37:
                    readArgs(1);
                    lastAction = scriptArgs[0];
                    if (lastAction >= 0) {
                        facingDir = 1;
                        // The tutorial action counts as done only for action 3 while holdTimer is
                        // still running. facingDir was just set to 1.
                        GameCanvas.checkTutorialAction(0, 0, 0, facingDir == 1 && lastAction == 3 && holdTimer > 0, null);
                        if (GameCanvas.mode == 3 && GameCanvas.gameState == 30 && !GameCanvas.taskDone && facingDir == 1 && lastAction == 3 && holdTimer > 0) {
                            GameCanvas.checkEventCondition(888, null);
                        }
                    }
                    continue;
                case 38:
                    setTextSeq("LLLL", "LLLL", "LLLL");
                    continue;
                case 39:
                    readArgs(1);
                    pushApart(scriptArgs[0]);
                    continue;
                case 40:
                    resetClash();
                    continue;
                case 41:
                    startThrow();
                    continue;
                case 42:
                    readArgs(2);
                    takeHit(scriptArgs[0], scriptArgs[1], false);
                    continue;
                case 43:
                    // One hold hit: the first-hit bonus, a 20-unit shift with a new hit point, and
                    // moveCosts[2] damage. With cost 5 and cap 20 the hold ends after four hits,
                    // or sooner on a KO, unless the opponent holds a projectile.
                    scoreHit();
                    readArgs(1);
                    if (scriptArgs[0] == 1) {
                        posX += 20;
                        hitX = posX + (facingRight ? -12 : 12);
                        hitY = posY - 44;
                    } else {
                        posX -= 20;
                        hitX = posX + (facingRight ? -16 : 16);
                        hitY = posY - 33;
                    }
                    tmp = GameCanvas.randomRange(0, 2);
                    comboDamage += opponent.moveCosts[2];
                    if (!GameCanvas.tutorialActive) {
                        health -= opponent.moveCosts[2];
                        GameCanvas.activeMask |= playerIndex == 0 ? 1 : 2;
                    }
                    if (health > 0 && (opponent.heldSlot != -1 || comboDamage < opponent.moveCosts[3])) {
                        continue;
                    }
                    // Ending the hold frees this fighter's movement and returns the opponent to
                    // its moveIds[1].
                    inputLocked = false;
                    opponent.setState(opponent.moveIds[1]);
                    // Only a KO inside the hold pays 3000 and sets koInHold.
                    if (health <= 0) {
                        GameCanvas.bonusScore[opponent.playerIndex] += 3000;
                        GameCanvas.bonusTotals[opponent.playerIndex] += 3000;
                        GameCanvas.activeMask |= 256;
                        GameCanvas.koInHold = true;
                    }
                    continue;
                case 44:
                    readArgs(1);
                    // Argument 0 adds hitArgsOut[0] to the animation step time, and any other
                    // value adds hitArgsOut[1].
                    if (scriptArgs[0] == 0) {
                        renderer.stepTicks += hitArgsOut[0];
                        continue;
                    }
                    renderer.stepTicks += hitArgsOut[1];
                    continue;
                case 45:
                    // Adds a small random offset drawn by GameCanvas.randomRange(-3, 0) to the
                    // step time.
                    renderer.stepTicks += GameCanvas.randomRange(-3, 0);
                    continue;
                case 46:
                    // Pays the opponent's combo: 2 hits give 300, 3 give 450, 4 give 900 and 5 or
                    // more give 1500, with hint 75 for 2 or 3 hits and 76 for more. Both counters
                    // are cleared afterwards.
                    if (opponent.hitCount > 3) {
                        GameCanvas.showHint(opponent.playerIndex, 76);
                    } else if (opponent.hitCount > 1) {
                        GameCanvas.showHint(opponent.playerIndex, 75);
                    }
                    if (!GameCanvas.tutorialActive) {
                        if (opponent.hitCount == 2) {
                            GameCanvas.bonusScore[opponent.playerIndex] += 300;
                            GameCanvas.bonusTotals[opponent.playerIndex] += 300;
                        } else if (opponent.hitCount == 3) {
                            GameCanvas.bonusScore[opponent.playerIndex] += 450;
                            GameCanvas.bonusTotals[opponent.playerIndex] += 450;
                        } else if (opponent.hitCount == 4) {
                            GameCanvas.bonusScore[opponent.playerIndex] += 900;
                            GameCanvas.bonusTotals[opponent.playerIndex] += 900;
                        } else if (opponent.hitCount == 5) {
                            GameCanvas.bonusScore[opponent.playerIndex] += 1500;
                            GameCanvas.bonusTotals[opponent.playerIndex] += 1500;
                        } else if (opponent.hitCount > 5) {
                            GameCanvas.bonusScore[opponent.playerIndex] += 1500;
                            GameCanvas.bonusTotals[opponent.playerIndex] += 1500;
                        }
                        if (opponent.hitCount >= 2) {
                            GameCanvas.activeMask |= 256;
                        }
                    }
                    if (GameCanvas.mode == 5 && opponent.lastHitDamage > 0 && playerIndex == 1) {
                        GameCanvas.showHint(opponent.playerIndex, 68);
                    }
                    opponent.hitCount = 0;
                    opponent.lastHitDamage = 0;
                    continue;
                case 47:
                    readArgs(1);
                    if (!GameCanvas.tutorialActive) {
                        // Adds the argument as a bonus for this fighter, except in the tutorial.
                        GameCanvas.bonusScore[playerIndex] += scriptArgs[0];
                        GameCanvas.bonusTotals[playerIndex] += scriptArgs[0];
                        GameCanvas.activeMask |= 256;
                    }
                    continue;
                case 48:
                    readArgs(1);
                    combo = scriptArgs[0];
                    continue;
                case 49:
                    readArgs(1);
                    phase = scriptArgs[0];
                    continue;
                case 50:
                    readArgs(1);
                    waitTimer = scriptArgs[0];
                    // Besides the timer, hurtFlags 2 acts like a registered strength 2 hit if
                    // updateFrame's hurt check still sees it with move flag 1 set.
                    hurtFlags = 2;
                    continue;
                case 51:
                    readArgs(1);
                    stunLeft = scriptArgs[0];
                    continue;
                case 52:
                    readArgs(1);
                    counterCharge = scriptArgs[0];
                    continue;
                case 53:
                    readArgs(1);
                    facingDir = scriptArgs[0];
                    continue;
                case 54:
                    readArgs(1);
                    counterTicks = scriptArgs[0];
                    continue;
                case 55:
                    counterTicks++;
                    continue;
                case 56:
                    // Opcodes 56 and 57 give the clash checks a place in the script. Each call
                    // scores at most one round.
                    resolveThrow();
                    continue;
                case 57:
                    checkThrowTimeout();
                    continue;
                default:
                    continue;
            }
            // opcodes 28 (first argument >= 5) and 29 carry two more arguments
            readArgs(2);
        }
    }

    /**
     * Applies a motion command from updateAttackFlags when an animation is set. Only layers 9, 10,
     * 11 and 13 react. It starts the 10-tick forced jump and counts commandCount, and the command is
     * consumed even if no layer matched.
     */
    private final void applyAction() {
        if (pendingCommand != 0) {
            // A forward command on layer 10 becomes layer 6 for character ids 0, 3 and 4 and layer
            // 7 for ids 1 and 2, both with forward speed 10. Any other id keeps layer 10 and its
            // speed. Layers 9, 11 and 13 keep their number. A back command maps layer 10 to 8 or 7
            // and always sets speed -12.
            if (pendingCommand == 1) {
                if (scriptArgs[0] == 10 || scriptArgs[0] == 11 || scriptArgs[0] == 9 || scriptArgs[0] == 13) {
                    if (scriptArgs[0] == 10 && (GameCanvas.characterIds[0] == 0 || GameCanvas.characterIds[0] == 3 || GameCanvas.characterIds[0] == 4)) {
                        scriptArgs[0] = 6;
                        setSpeed(10, 0);
                    } else if (scriptArgs[0] == 10 && (GameCanvas.characterIds[0] == 1 || GameCanvas.characterIds[0] == 2)) {
                        scriptArgs[0] = 7;
                        setSpeed(10, 0);
                    }
                    forcedTicks = 10;
                    commandCount++;
                }
            } else if (scriptArgs[0] == 10 || scriptArgs[0] == 11 || scriptArgs[0] == 9 || scriptArgs[0] == 13) {
                if (scriptArgs[0] == 10 && (GameCanvas.characterIds[0] == 1 || GameCanvas.characterIds[0] == 2)) {
                    scriptArgs[0] = 8;
                } else if (scriptArgs[0] == 10 && (GameCanvas.characterIds[0] == 0 || GameCanvas.characterIds[0] == 3 || GameCanvas.characterIds[0] == 4)) {
                    scriptArgs[0] = 7;
                }
                setSpeed(-12, 0);
                forcedTicks = 10;
                commandCount++;
            }
            pendingCommand = 0;
        }
    }

    /**
     * Returns 1 only when every set bit among the 96 tests passes, so an all-zero mask returns 1.
     * It returns 0 at the first failing bit. scriptPos ends after the 12 bytes read here.
     */
    final int checkConditions() {
        for (int i = 0; i < 3; i++) {
            // Little-endian: bytes b0 to b3 form b0 | b1<<8 | b2<<16 | b3<<24.
            scriptBits[i] = script[scriptPos] & 0xff | (script[scriptPos + 1] & 0xff) << 8 |
                    ((script[scriptPos + 2] & 0xff) << 16 | (script[scriptPos + 3] & 0xff) << 24);
            scriptPos += 4;
        }
        int result;
        for (int i = 0; i < 96; i++) {
            result = 0;
            int word = i >> 5;         // which of the 3 ints (i / 32)
            int shiftBit   = i & 0x1f;     // position within that int (i % 32)
            // Skips a run of clear bits. When the 8 bits from i up are all clear, it jumps 8
            // ahead. Near the top of a word it jumps to the next word: i = 26 becomes 31, and the
            // loop step then gives 32.
            if ((scriptBits[word] & (255 << shiftBit)) == 0) {
                i += shiftBit > 24 ? 31 - shiftBit : 7;
                continue;
            }
            if ((scriptBits[word] & (1 << shiftBit)) == 0) {
                continue;
            }
            switch (i) {
                case 0:
                    if (renderer.done) {
                        result = 1;
                    }
                    break;
                case 1:
                    if (holdTimer <= 0) {
                        result = 1;
                    }
                    break;
                case 2:
                    if (holdTimer > 0) {
                        result = 1;
                    }
                    break;
                case 3:
                    if (!bounceLocked) {
                        result = 1;
                    }
                    break;
                case 4:
                    if (!GameCanvas.tutorialActive && stunLeft != 0) {
                        result = 1;
                    }
                    break;
                case 5:
                    if (GameCanvas.autoGuard) {
                        result = 1;
                    }
                    break;
                case 6:
                    if (isCpu) {
                        result = 1;
                    }
                    break;
                case 7:
                    if (!isCpu) {
                        result = 1;
                    }
                    break;
                case 8:
                    if (actionFlags != 0) {
                        result = 1;
                    }
                    break;
                case 9:
                    if (actionFlags == 0) {
                        result = 1;
                    }
                    break;
                case 10:
                    if (GameCanvas.distance > 82) {
                        result = 1;
                    }
                    break;
                case 11:
                    if (renderer.stepCount == 1 && renderer.stepTicks == 0) {
                        result = 1;
                    }
                    break;
                case 12:
                    if (velX == 0) {
                        result = 1;
                    }
                    break;
                case 13:
                    result = 1;
                    break;
                case 14:
                    if (canAct) {
                        result = 1;
                    }
                    break;
                case 15:
                    if (throwState == 1) {
                        result = 1;
                    }
                    break;
                case 16:
                    if (throwState == 2) {
                        result = 1;
                    }
                    break;
                case 17:
                    if (throwState == 3) {
                        result = 1;
                    }
                    break;
                case 18:
                    if (facingDir > 0) {
                        result = 1;
                    }
                    break;
                case 19:
                    if (facingDir < 0) {
                        result = 1;
                    }
                    break;
                case 20:
                    if (velY <= 0) {
                        result = 1;
                    }
                    break;
                case 21:
                    // Passing through this bit also ends a double-special sequence, whether or not
                    // the fighter is on the floor.
                    comboStage = 0;
                    if (posY == 155) {
                        result = 1;
                    }
                    break;
                case 22:
                    if (GameCanvas.gameState == 38 || GameCanvas.gameState == 41) {
                        break;
                    }
                    // Outside states 38 and 41, back input counts only when the opponent's move
                    // has flag 16 or an enemy projectile is out. In single-player mode the back
                    // flag is always needed too. In two-player mode flag 16 is enough, and state
                    // 46 blocks this bit.
                    if (!GameCanvas.twoPlayer) {
                        if ((opponent.moveFlags & 16) == 0 && enemyProjectile <= 0 || flagBack <= 0) {
                            break;
                        }
                        result = 1;
                        break;
                    }
                    if (GameCanvas.gameState != 46 && ((opponent.moveFlags & 16) != 0 || enemyProjectile > 0 && flagBack > 0)) {
                        result = 1;
                    }
                    break;
                case 23:
                    if (subState == 2) {
                        result = 1;
                    }
                    break;
                case 24:
                    if (GameCanvas.twoPlayer && this != GameCanvas.drawnFighters[1]) {
                        if ((opponent.moveFlags & 16) == 0 && (enemyProjectile == 0 || flagBack == 0)) {
                            result = 1;
                        }
                        break;
                    }
                    if ((opponent.moveFlags & 16) == 0 && enemyProjectile == 0 || flagBack == 0) {
                        result = 1;
                    }
                    break;
                case 25:
                    if (slideDir == 1) {
                        result = 1;
                    }
                    break;
                case 26:
                    if (slideDir == -1) {
                        result = 1;
                    }
                    break;
                case 27:
                    if (flagDown > 0) {
                        result = 1;
                    }
                    break;
                case 28:
                    if (flagDown <= 0) {
                        result = 1;
                    }
                    break;
                case 29:
                    if (flagCrouch > 0) {
                        result = 1;
                    }
                    break;
                case 30:
                    if (isCpu && flagCrouch == 1) {
                        result = 1;
                    }
                    // Once comboStage is 2, this bit passes once the jump stops rising and turns
                    // comboStage into 1, so it fires once per double press.
                    if (comboStage == 2 && velY <= 0) {
                        comboStage = 1;
                        result = 1;
                    }
                    break;
                case 31:
                    if (flagBlock > 0) {
                        result = 1;
                    }
                    break;
                case 32:
                    if (flagBlock == 1) {
                        result = 1;
                    }
                    break;
                case 33:
                    if (flagJump > 0) {
                        result = 1;
                    }
                    break;
                case 34:
                    if (flagJump == 1) {
                        result = 1;
                    }
                    break;
                case 35:
                    if (flagBack > 0) {
                        result = 1;
                    }
                    break;
                case 36:
                    if (flagBack <= 0) {
                        result = 1;
                    }
                    break;
                case 37:
                    if (flagForward > 0) {
                        result = 1;
                    }
                    break;
                case 38:
                    if (flagForward <= 0) {
                        result = 1;
                    }
                    break;
                case 39:
                    if (flagGuard > 0) {
                        result = 1;
                    }
                    break;
                case 40:
                    if (flagGuard == 1) {
                        result = 1;
                    }
                    break;
                case 41:
                    if (flagThrow > 0) {
                        result = 1;
                    }
                    break;
                case 42:
                    if (flagThrow <= 0) {
                        result = 1;
                    }
                    break;
                case 43:
                    if (flagDodge > 0) {
                        result = 1;
                    }
                    break;
                case 44:
                    if (flagDodge == 1) {
                        result = 1;
                    }
                    break;
                case 45:
                    if (flagSpecial > 0) {
                        result = 1;
                    }
                    break;
                case 46:
                    if (flagSpecial == 1) {
                        result = 1;
                    }
                    break;
                case 47:
                    if (phase == 3) {
                        result = 1;
                    }
                    break;
                case 48:
                    if (phase == 1) {
                        result = 1;
                    }
                    break;
                case 49:
                    if (phase == 2) {
                        result = 1;
                    }
                    break;
                case 50:
                    if (flagCounter == 1) {
                        result = 1;
                    }
                    break;
                case 51:
                    // Bits 51 to 58 test counterCharge thresholds of 25, 50 and 100. Bits 51, 54
                    // and 57 pass when the charge is below the threshold and no counter is being
                    // paid from power. Bits 52, 55 and 58 need it at or above. For example, a
                    // charge of 30 with no counter pressed passes 52 and 54.
                    if (flagCounter > 0 && power > 0 || counterCharge >= 25) {
                        break;
                    }
                    result = 1;
                    break;
                case 52:
                    if (flagCounter > 0 && power > 0 || counterCharge < 25) {
                        break;
                    }
                    result = 1;
                    break;
                case 53:
                    if (flagCounter > 0 && counterCharge >= 25) {
                        result = 1;
                    }
                    break;
                case 54:
                    if (flagCounter > 0 && power > 0 || counterCharge >= 50) {
                        break;
                    }
                    result = 1;
                    break;
                case 55:
                    if (flagCounter > 0 && power > 0 || counterCharge < 50) {
                        break;
                    }
                    result = 1;
                    break;
                case 56:
                    if (flagCounter > 0 && counterCharge == 100) {
                        result = 1;
                    }
                    break;
                case 57:
                    if (flagCounter > 0 && power > 0 || counterCharge >= 100) {
                        break;
                    }
                    result = 1;
                    break;
                case 58:
                    if (flagCounter > 0 && power > 0 || counterCharge != 100 || throwState != 0) {
                        break;
                    }
                    result = 1;
                    break;
                case 59:
                    if (waitTimer == 0) {
                        result = 1;
                    }
                    break;
                case 60:
                    // Grab range: within 48, both on the floor, holdTimer running, and either
                    // player 0 in an early level or tutorial against an opponent in moveIds[1], or
                    // an opponent with no back boxes and move flag 8.
                    if (GameCanvas.distance <= 48 && posY == 155 && holdTimer > 0 && opponent.posY == 155
                            && (playerIndex == 0 && (GameCanvas.level <= 1 || GameCanvas.tutorialActive) && opponent.moveId == opponent.moveIds[1] ||
                            opponent.renderer.backCount == 0 && (opponent.moveFlags & 8) != 0)) {
                        result = 1;
                    }
                    break;
                case 61:
                    if (GameCanvas.distance <= 48 && renderer.done && phase == 1) {
                        result = 1;
                    }
                    break;
                case 62:
                    if (renderer.done && combo == 5) {
                        result = 1;
                    }
                    break;
                case 63:
                    if (GameCanvas.clashState == 0) {
                        result = 1;
                    }
                    break;
                case 64:
                    if (canCounter()) {
                        result = 1;
                    }
                    break;
                case 65:
                    if (resultCode == 0) {
                        result = 1;
                    }
                    break;
                case 66:
                    if (resultCode == 1) {
                        result = 1;
                    }
                    break;
                case 67:
                    if (resultCode == -1) {
                        result = 1;
                    }
                    break;
                case 68:
                    if (resultCode == 2) {
                        result = 1;
                    }
                    break;
                case 69:
                    if (resultCode == -2) {
                        result = 1;
                    }
                    break;
                case 70:
                    if (projectileResult == 1) {
                        result = 1;
                    }
                    break;
                case 71:
                    if (projectileResult == 2) {
                        result = 1;
                    }
                    break;
                case 72:
                    // True on the last step of the animation once its tick count has run out.
                    if (renderer.cursor + 1 == renderer.limit && renderer.stepTicks == 0) {
                        result = 1;
                    }
                    break;
                case 73:
                    // True when the fighter is at the view edge behind it.
                    if (!facingRight && posX <= GameCanvas.viewX + 15 || facingRight && posX >= GameCanvas.viewX + 128 - 15) {
                        result = 1;
                    }
                    break;
            }
            if (result == 0) {
                return 0;
            }
        }
        return 1;
    }

    final void readArgs(int count) {
        for (int n = 0; n < count; n++) {
            // Each argument is a little-endian 16-bit value cast to short, so it is signed: bytes
            // 0xF4 0xFF give -12. That is how scripts pass negative speeds.
            scriptArgs[n] = (short) (script[scriptPos] & 0xff | (script[scriptPos + 1] & 0xff) << 8);
            scriptPos += 2;
        }
    }


    /* ===== Input layout =====
     * Sets the key bitmasks used to read input for the given layout (0-3).
     */
    final void setInputLayout(int level) {
        inputLayout = level;
        if (inputLayout == 0) {
            maskLeft     = 2048;
            maskRight      = 8192;
            maskSpecial   = 512;
            maskDodge     = 256;
            maskDodgeAlt  = 1024;
            maskGuard     = 32768;
            maskJump      = 16384;
            maskCrouch    = 65536;
            maskBlock     = 4096;
            maskAux       = 131072;
            maskAux2      = 262144;
            return;
        }
        if (inputLayout == 1) {
            maskLeft     = 4;
            maskRight      = 8;
            maskSpecial   = 1;
            maskGuard     = 2;
            maskBlock     = 16;
            maskAux       = 256;
            maskJump      = 2048;
            maskCrouch    = 512;
            // Several masks share the bit 1048576 in layouts 1 and 2, and layout 3 gives every
            // mask that value. Layouts 0 to 2 return or end before layout 3 is tested, and any
            // other value changes no mask.
            maskDodge     = 1048576;
            maskDodgeAlt  = 1048576;
            maskAux2      = 1048576;
            return;
        }
        if (inputLayout == 2) {
            maskLeft     = 16384;
            maskRight      = 65536;
            maskSpecial   = 4096;
            maskGuard     = 131072;
            maskBlock     = 32768;
            maskAux       = 8192;
            maskJump      = 524288;
            maskCrouch    = 262144;

            maskDodge     = 1048576;
            maskDodgeAlt  = 1048576;
            maskAux2      = 1048576;
        } else if (inputLayout == 3) {
            maskLeft     = 1048576;
            maskRight      = 1048576;
            maskSpecial   = 1048576;
            maskGuard     = 1048576;
            maskBlock     = 1048576;
            maskDodge     = 1048576;
            maskDodgeAlt  = 1048576;
            maskJump      = 1048576;
            maskCrouch    = 1048576;
            maskAux       = 1048576;
            maskAux2      = 1048576;
        }
    }

    /**
     * Order matters. Leaving KO clears its timer and shows a deferred hint. Leaving moveIds[10] or
     * [11] frees the opponent's waitTimer. The old move's exit section runs while moveId still
     * names it, since runScript reads scriptTable[moveId]. Only then do the per-move fields reset
     * for the new state.
     */
    final void setState(int newState) {
        if (moveId == moveIds[17]) {
            GameCanvas.koTimer  = -1;
            deathPending = false;
            if (deathDeferred) {
                GameCanvas.showHint(playerIndex, 65);
                deathDeferred = false;
            }
        }
        if ((moveId == moveIds[10] || moveId == moveIds[11]) && newState != moveIds[11]) {
            opponent.waitTimer = 0;
        }
        if ((moveFlags & 128) != 0 && actionFlags != 0) {
            if ((moveFlags & 256) != 0) {
                actionFlags |= 4;
            }
            histValues[histHead] = actionFlags;
            // The ring wraps from slot 15 to 0, and histCount stops at 16.
            histHead = (histHead == 15 ? 0 : histHead + 1);
            histCount = (histCount == 16 ? 16 : histCount + 1);
        }
        if (moveId != -1 && scriptTable[moveId][3] != 0) {
            scriptPhase = 2;
            runScript();
        }
        moveId        = newState;
        moveFlags     = 0;
        hitArgs[0]     = 0;
        hitArgs[1]     = 0;
        hitArgsOut[0]  = 0;
        hitArgsOut[1]  = 0;
        // A CPU with a one-frame press loses its input on every state change. A held press with
        // oneFramePress false survives until updateFrame clears it.
        if (isCpu && oneFramePress) {
            flagCounter  = 0;
            flagSpecial  = 0;
            flagForward    = 0;
            flagBack     = 0;
            flagCrouch   = 0;
            flagJump     = 0;
            flagBlock    = 0;
            flagGuard    = 0;
            flagDodge    = 0;
            flagThrow    = 0;
            slideDir = 0;
        }
        resultCode = 0;
        phase    = 0;
        actionFlags  = 0;
        scriptPhase = 0;
    }

    /* ===== Boss AI state machine =====
     * Each case picks the next aiState from positions, distance, health and chance.
     * Leaf cases roll against aiSkill plus a per-action chance, set an input flag
     * and end the walk with aiState = -1.
     */
    final void updateAI() {
        switch (aiState) {
            case 0:
                // A fighter counts as cornered when both fighters are at or below x 52, or at or
                // above 104, and it is nearer that end. Here the opponent is cornered, which leads
                // to state 3. This fighter being cornered leads to state 2, and anything else
                // leads to 1, which ends without a block.
                if ((posX <= 52 && opponent.posX <= 52 && posX > opponent.posX) || (posX >= 104 && opponent.posX >= 104 && posX < opponent.posX)) {
                    aiState = 3;
                    return;
                }
                if ((posX <= 52 && opponent.posX <= 52 && posX < opponent.posX) || (posX >= 104 && opponent.posX >= 104 && posX > opponent.posX)) {
                    aiState = 2;
                    return;
                }
                aiState = 1;
                return;
            case 1:
                aiState = -1;
                oneFramePress   = true;
                return;
            case 2:
                // States 2 and 3 choose the block chance from health: own health of 25 or less
                // gives 40% and 26 to 50 gives 20%. An opponent above 25 health gives 10%.
                if (health >= 0 && health <= 25) {
                    aiState = 4;
                    return;
                }
                if (health >= 26 && health <= 50) {
                    aiState = 7;
                    return;
                }
                aiState = 1;
                return;
            case 3:
                if (opponent.health >= 0 && opponent.health <= 25) {
                    aiState = 1;
                    return;
                }
                aiState = 6;
                return;
            case 4:
                if (GameCanvas.randomRange(0, 100) < 60) {
                    aiState = 1;
                    return;
                }
                aiState = 5;
                return;
            case 5:
                // The only block leaf. canBlock reads and clears this subState within the same
                // call.
                subState = 1;
                aiState       = -1;
                oneFramePress         = true;
                return;
            case 6:
                if (GameCanvas.randomRange(0, 100) < 90) {
                    aiState = 1;
                    return;
                }
                aiState = 5;
                return;
            case 7:
                if (GameCanvas.randomRange(0, 100) < 80) {
                    aiState = 1;
                    return;
                }
                aiState = 5;
                return;
            case 8:
                if (GameCanvas.randomRange(0, 100) < 60) {
                    aiState = 1;
                    return;
                }
                aiState = 5;
                return;
            case 9:
                aiState = 5;
                return;
            case 10:
                aiState = 11;
                return;
            case 11:
                // Roots 10 and 12, reached through modes 5 and 4, press special once with no
                // chance roll.
                flagSpecial      = 1;
                aiState           = -1;
                oneFramePress             = true;
                return;
            case 12:
                aiState = 13;
                return;
            case 13:
                flagSpecial      = 1;
                aiState           = -1;
                oneFramePress             = true;
                return;
            case 14:
                // Root of mode 0: picks a branch from the opponent's hitCode, 0 to 3 and 5 to 7,
                // and any other value goes to state 74.
                if (opponent.hitCode == 0) {
                    aiState = 15;
                    return;
                }
                if (opponent.hitCode == 1) {
                    aiState = 26;
                    return;
                }
                if (opponent.hitCode == 2) {
                    aiState = 32;
                    return;
                }
                if (opponent.hitCode == 3) {
                    aiState = 76;
                    return;
                }
                if (opponent.hitCode == 5) {
                    aiState = 20;
                    return;
                }
                if (opponent.hitCode == 6) {
                    aiState = 35;
                    return;
                }
                if (opponent.hitCode == 7) {
                    aiState = 39;
                    return;
                }
                aiState = 74;
                return;
            case 15:
                // Distance bands used throughout: over 52, 23 to 52, and 22 or less. Each band
                // leads to its own sub-tree.
                if (GameCanvas.distance > 52) {
                    aiState = 40;
                    return;                }
                if (GameCanvas.distance > 22) {
                    aiState = 18;
                    return;
                }
                if (GameCanvas.distance <= 22) {
                    aiState = 16;
                    return;
                }
                break;
            case 16:
                if ((posX <= 52 && opponent.posX <= 52 && posX < opponent.posX) || (posX >= 104 && opponent.posX >= 104 && posX > opponent.posX)) {
                    aiState = 24;
                    return;
                }
                if ((posX <= 52 && opponent.posX <= 52 && posX > opponent.posX) || (posX >= 104 && opponent.posX >= 104 && posX < opponent.posX)) {
                    aiState = 19;
                    return;
                }
                aiState = 25;
                return;
            case 17:
                // Leaf pattern: the action fires when the roll is below aiSkill + aiChances[k].
                // Example: skill 20 and chance 30 fire on rolls under 50. Indices: 0 crouch, 1
                // block, 2 jump, 3 back, 4 forward, 5/6 slide back/forward, 7 throw, 8 special, 9
                // guard, 10 dodge, 11 counter, 12 down.
                flags = aiSkill + aiChances[2];
                roll      = GameCanvas.randomRange(0, 100);
                if (roll < flags) {
                    flagJump = 1;
                }
                aiState = -1;
                aiTimer  = 8;
                oneFramePress    = true;
                return;
            case 18:
                if ((posX <= 52 && opponent.posX <= 52 && posX < opponent.posX) || (posX >= 104 && opponent.posX >= 104 && posX > opponent.posX)) {
                    aiState = 21;
                    return;
                }
                aiState = 50;
                return;
            case 19:
                flags = aiSkill + aiChances[6];
                roll      = GameCanvas.randomRange(0, 100);
                if (roll < flags) {
                    slideDir = 1;
                }
                aiState = -1;
                oneFramePress   = true;
                return;
            case 20:
                // Reacts to the opponent's move flags: bit 32768 leads to a throw, 8192 or 16384
                // to a back step, and anything else to state 80.
                if ((opponent.moveFlags & 32768) != 0) {
                    aiState = 22;
                    return;
                }
                if ((opponent.moveFlags & 8192) != 0) {
                    aiState = 75;
                    return;
                }
                if ((opponent.moveFlags & 16384) != 0) {
                    aiState = 75;
                    return;
                }
                aiState = 80;
                return;
            case 21:
                if (health >= 0 && health <= 25) {
                    aiState = 48;
                    return;
                }
                aiState = 23;
                return;
            case 22:
                flags = aiSkill + aiChances[7];
                roll      = GameCanvas.randomRange(0, 100);
                if (roll < flags) {
                    flagThrow = 1;
                }
                aiState = -1;
                aiTimer  = 8;
                // oneFramePress = false keeps the throw flag held until aiTimer reaches 0 in updateFrame.
                oneFramePress    = false;
                return;
            case 23:
                flags = aiSkill + aiChances[4];
                roll      = GameCanvas.randomRange(0, 100);
                if (roll < flags) {
                    flagForward = 1;
                }
                aiState = -1;
                aiTimer  = 5;
                oneFramePress    = false;
                return;
            case 24:
                if (health >= 51 && health <= 100) {
                    aiState = 51;
                    return;
                }
                aiState = 17;
                return;
            case 25:
                if (health >= 0 && health <= 25) {
                    aiState = 53;
                    return;
                }
                aiState = 54;
                return;
            case 26:
                if (GameCanvas.distance > 52) {
                    aiState = 43;
                    return;
                }
                if (GameCanvas.distance > 22) {
                    aiState = 27;
                    return;
                }
                if (GameCanvas.distance <= 22) {
                    aiState = 28;
                    return;
                }
                break;
            case 27:
                if ((posX <= 52 && opponent.posX <= 52 && posX < opponent.posX) || (posX >= 104 && opponent.posX >= 104 && posX > opponent.posX)) {
                    aiState = 30;
                    return;
                }
                if ((posX <= 52 && opponent.posX <= 52 && posX > opponent.posX) || (posX >= 104 && opponent.posX >= 104 && posX < opponent.posX)) {
                    aiState = 29;
                    return;
                }
                aiState = 56;
                return;
            case 28:
                if ((posX <= 52 && opponent.posX <= 52 && posX < opponent.posX) || (posX >= 104 && opponent.posX >= 104 && posX > opponent.posX)) {
                    aiState = 31;
                    return;
                }
                if ((posX <= 52 && opponent.posX <= 52 && posX > opponent.posX) || (posX >= 104 && opponent.posX >= 104 && posX < opponent.posX)) {
                    aiState = 19;
                    return;
                }
                aiState = 58;
                return;
            case 29:
                flags = aiSkill + aiChances[5];
                roll      = GameCanvas.randomRange(0, 100);
                if (roll < flags) {
                    slideDir = -1;
                }
                aiState = -1;
                oneFramePress   = true;
                return;
            case 30:
                if (health >= 0 && health <= 25) {
                    aiState = 55;
                    return;
                }
                aiState = 23;
                return;
            case 31:
                if (GameCanvas.randomRange(0, 100) < 30) {
                    aiState = 49;
                    return;
                }
                aiState = 75;
                return;
            case 32:
                if (GameCanvas.distance > 22) {
                    aiState = 33;
                    return;
                }
                if (GameCanvas.distance > 52) {
                    aiState = 44;
                    return;
                }
                if (GameCanvas.distance <= 22) {
                    aiState = 34;
                    return;
                }
                break;
            case 33:
                if ((posX <= 52 && opponent.posX <= 52 && posX > opponent.posX) || (posX >= 104 && opponent.posX >= 104 && posX < opponent.posX)) {
                    aiState = 17;
                    return;
                }
                aiState = 59;
                return;
            case 34:
                if ((posX <= 52 && opponent.posX <= 52 && posX > opponent.posX) || (posX >= 104 && opponent.posX >= 104 && posX < opponent.posX)) {
                    aiState = 19;
                    return;
                }
                aiState = 60;
                return;
            case 35:
                if (GameCanvas.distance > 52) {
                    aiState = 45;
                    return;
                }
                if (GameCanvas.distance > 22) {
                    aiState = 36;
                    return;
                }
                if (GameCanvas.distance <= 22) {
                    aiState = 37;
                    return;
                }
                break;
            case 36:
                if ((posX <= 52 && opponent.posX <= 52 && posX < opponent.posX) || (posX >= 104 && opponent.posX >= 104 && posX > opponent.posX)) {
                    aiState = 17;
                    return;
                }
                aiState = 23;
                return;
            case 37:
                if ((posX <= 52 && opponent.posX <= 52 && posX < opponent.posX) || (posX >= 104 && opponent.posX >= 104 && posX > opponent.posX)) {
                    aiState = 38;
                    return;
                }
                aiState = 19;
                return;
            case 38:
                if (health >= 0 && health <= 25) {
                    aiState = 61;
                    return;
                }
                aiState = 62;
                return;
            case 39:
                if (GameCanvas.distance > 52) {
                    aiState = 46;
                    return;
                }
                if (GameCanvas.distance > 22) {
                    aiState = 63;
                    return;
                }
                if (GameCanvas.distance <= 22) {
                    aiState = 64;
                    return;
                }
                break;
            case 40:
                if (GameCanvas.randomRange(0, 100) < 50) {
                    aiState = 41;
                    return;
                }
                aiState = 17;
                return;
            case 41:
                // Power of 51 or more favours the long counter hold, 25 to 50 a forward step, and
                // under 25 mostly a quick counter.
                if (power >= 51 && power <= 100) {
                    aiState = 67;
                    return;
                }
                if (power >= 25 && power <= 50) {
                    aiState = 23;
                    return;
                }
                aiState = 66;
                return;
            case 42:
                // States 42, 65 and 73 press counter with the same chance. They differ only in how
                // long it is held: one frame, 20 ticks or 5 ticks.
                flags = aiSkill + aiChances[11];
                roll      = GameCanvas.randomRange(0, 100);
                if (roll < flags) {
                    flagCounter = 1;
                }
                aiState = -1;
                oneFramePress   = true;
                return;
            case 43:
                if (GameCanvas.randomRange(0, 100) < 40) {
                    aiState = 42;
                    return;
                }
                aiState = 23;
                return;
            case 44:
                if (GameCanvas.randomRange(0, 100) < 60) {
                    aiState = 42;
                    return;
                }
                aiState = 19;
                return;
            case 45:
                if (GameCanvas.randomRange(0, 100) < 60) {
                    aiState = 42;
                    return;
                }
                aiState = 17;
                return;
            case 46:
                if (GameCanvas.randomRange(0, 100) < 50) {
                    aiState = 42;
                    return;                }
                aiState = 23;
                return;
            case 47:
                flags = aiSkill + aiChances[3];
                roll      = GameCanvas.randomRange(0, 100);
                if (roll < flags) {
                    flagBack = 1;
                }
                aiState = -1;
                aiTimer  = 5;
                oneFramePress    = false;
                return;
            case 48:
                if (GameCanvas.randomRange(0, 100) < 10) {
                    aiState = 47;
                    return;
                }
                aiState = 22;
                return;
            case 49:
                flags = aiSkill + aiChances[8];
                roll      = GameCanvas.randomRange(0, 100);
                if (roll < flags) {
                    flagSpecial = 1;
                }
                aiState = -1;
                oneFramePress   = true;
                return;
            case 50:
                if (GameCanvas.randomRange(0, 100) < 30) {
                    aiState = 49;
                    return;
                }
                if (GameCanvas.randomRange(0, 100) < 30) {
                    aiState = 57;
                    return;
                }
                aiState = 47;
                return;
            case 51:
                if (GameCanvas.randomRange(0, 100) < 30) {
                    aiState = 49;
                    return;
                }
                aiState = 52;
                return;
            case 52:
                flags = aiSkill + aiChances[10];
                roll      = GameCanvas.randomRange(0, 100);
                if (roll < flags) {
                    flagDodge = 1;
                }
                aiState = -1;
                oneFramePress   = true;
                return;
            case 53:
                if (GameCanvas.randomRange(0, 100) < 20) {
                    aiState = 47;
                    return;
                }
                aiState = 22;
                return;
            case 54:
                if (GameCanvas.randomRange(0, 100) < 30) {
                    aiState = 49;
                    return;
                }
                if (GameCanvas.randomRange(0, 100) < 30) {
                    aiState = 57;
                    return;
                }
                aiState = 47;
                return;
            case 55:
                if (GameCanvas.randomRange(0, 100) < 20) {
                    aiState = 22;
                    return;
                }
                aiState = 47;
                return;
            case 56:
                if (GameCanvas.randomRange(0, 100) < 60) {
                    aiState = 69;
                    return;
                }
                aiState = 70;
                return;
            case 57:
                flags = aiSkill + aiChances[9];
                roll      = GameCanvas.randomRange(0, 100);
                if (roll < flags) {
                    flagGuard = 1;
                }
                aiState = -1;
                oneFramePress   = true;
                return;
            case 58:
                if (GameCanvas.randomRange(0, 100) < 30) {
                    aiState = 57;
                    return;
                }
                if (GameCanvas.randomRange(0, 100) < 30) {
                    aiState = 75;
                    return;
                }
                aiState = 49;
                return;
            case 59:
                if (GameCanvas.randomRange(0, 100) < 30) {
                    aiState = 19;
                    return;
                }
                aiState = 23;
                return;
            case 60:
                if (GameCanvas.randomRange(0, 100) < 30) {
                    aiState = 19;
                    return;
                }
                if (GameCanvas.randomRange(0, 100) < 30) {
                    aiState = 49;
                    return;
                }
                aiState = 23;
                return;
            case 61:
                if (GameCanvas.randomRange(0, 100) < 30) {
                    aiState = 47;
                    return;
                }
                aiState = 22;
                return;
            case 62:
                if (GameCanvas.randomRange(0, 100) < 30) {
                    aiState = 49;
                    return;
                }
                aiState = 52;
                return;
            case 63:
                if (GameCanvas.randomRange(0, 100) < 30) {
                    aiState = 49;
                    return;
                }
                aiState = 57;
                return;
            case 64:
                if (GameCanvas.randomRange(0, 100) < 30) {
                    aiState = 57;
                    return;
                }
                aiState = 49;
                return;
            case 65:
                flags = aiSkill + aiChances[11];
                roll      = GameCanvas.randomRange(0, 100);
                if (roll < flags) {
                    flagCounter = 1;
                }
                aiState = -1;
                aiTimer  = 20;
                oneFramePress    = false;
                return;
            case 66:
                if (GameCanvas.randomRange(0, 100) < 20) {
                    aiState = 23;
                    return;
                }
                aiState = 42;
                return;
            case 67:
                if (GameCanvas.randomRange(0, 100) < 20) {
                    aiState = 19;
                    return;
                }
                if (GameCanvas.randomRange(0, 100) < 30) {
                    aiState = 68;
                    return;
                }
                aiState = 65;
                return;
            case 68:
                if (GameCanvas.randomRange(0, 100) < 20) {
                    aiState = 47;
                    return;
                }
                aiState = 42;
                return;
            case 69:
                if (GameCanvas.randomRange(0, 100) < 30) {
                    aiState = 49;
                    return;
                }
                aiState = 57;
                return;
            case 70:
                if (power >= 51 && power <= 100) {
                    aiState = 71;
                    return;
                }
                aiState = 72;
                return;
            case 71:
                if (GameCanvas.randomRange(0, 100) < 10) {
                    aiState = 42;
                    return;
                }
                if (GameCanvas.randomRange(0, 100) < 10) {
                    aiState = 47;
                    return;
                }
                aiState = 65;
                return;
            case 72:
                if (GameCanvas.randomRange(0, 100) < 70) {
                    aiState = 73;
                    return;
                }
                aiState = 29;
                return;
            case 73:
                flags = aiSkill + aiChances[11];
                roll      = GameCanvas.randomRange(0, 100);
                if (roll < flags) {
                    flagCounter = 1;
                }
                aiState = -1;
                aiTimer  = 5;
                oneFramePress    = false;
                return;
            case 74:
                if (GameCanvas.randomRange(0, 100) < 30) {
                    aiState = 23;
                    return;
                }
                if (GameCanvas.randomRange(0, 100) < 30) {
                    aiState = 22;
                    return;
                }
                aiState = 49;
                return;
            case 75:
                // Unlike the other leaves, the back step uses a fixed chance of 40 on top of
                // skill, and it is held for 10 ticks.
                flags = aiSkill + 40;
                roll      = GameCanvas.randomRange(0, 100);
                if (roll < flags) {
                    flagBack = 1;
                }
                aiState = -1;
                aiTimer  = 10;
                oneFramePress    = false;
                return;
            case 76:
                if (GameCanvas.distance > 52) {
                    aiState = 42;
                    return;
                }
                if (GameCanvas.distance > 22) {
                    aiState = 77;
                    return;
                }
                if (GameCanvas.distance <= 22) {
                    aiState = 78;
                    return;
                }
                break;
            case 77:
                aiState = 79;
                break;
            case 78:
                if (GameCanvas.randomRange(0, 100) < 40) {
                    aiState = 22;
                    return;
                }
                aiState = 49;
                return;
            case 79:
                // Reads this fighter's own move flags, not the opponent's: 32768 leads to a dodge
                // and anything else to special.
                if ((moveFlags & 32768) != 0) {
                    aiState = 52;
                    return;
                }
                aiState = 49;
                return;
            case 80:
                if (GameCanvas.randomRange(0, 100) < 50) {
                    aiState = 49;
                    return;
                }
                aiState = 75;
                return;
            case 81:
                // Root of mode 1. Unknown hitCode values lead to state 1, which ends without an
                // action.
                if (opponent.hitCode == 0) {
                    aiState = 82;
                    return;
                }
                if (opponent.hitCode == 1) {
                    aiState = 85;
                    return;
                }
                if (opponent.hitCode == 2) {
                    aiState = 87;
                    return;
                }
                if (opponent.hitCode == 5) {
                    aiState = 84;
                    return;
                }
                if (opponent.hitCode == 6) {
                    aiState = 89;
                    return;
                }
                if (opponent.hitCode == 7) {
                    aiState = 91;
                    return;
                }
                aiState = 1;
                return;
            case 82:
                if (GameCanvas.distance > 52) {
                    aiState = 96;
                    return;
                }
                if (GameCanvas.distance > 22) {
                    aiState = 98;
                    return;
                }
                if (GameCanvas.distance <= 22) {
                    aiState = 83;
                    return;
                }
                break;
            case 83:
                if ((posX <= 52 && opponent.posX <= 52 && posX < opponent.posX) || (posX >= 104 && opponent.posX >= 104 && posX > opponent.posX)) {
                    aiState = 113;
                    return;
                }
                aiState = 99;
                return;
            case 84:
                if (GameCanvas.distance > 22) {
                    aiState = 94;
                    return;
                }
                if (GameCanvas.distance > 52) {
                    aiState = 17;
                    return;
                }
                if (GameCanvas.distance <= 22) {
                    aiState = 93;
                    return;
                }
                break;
            case 85:
                if (GameCanvas.distance > 52) {
                    aiState = 97;
                    return;
                }
                if (GameCanvas.distance > 22) {
                    aiState = 86;
                    return;
                }
                if (GameCanvas.distance <= 22) {
                    aiState = 112;
                    return;
                }
                break;
            case 86:
                if ((posX <= 52 && opponent.posX <= 52 && posX < opponent.posX) || (posX >= 104 && opponent.posX >= 104 && posX > opponent.posX)) {
                    aiState = 49;
                    return;
                }
                aiState = 100;
                return;
            case 87:
                if (GameCanvas.distance > 22) {
                    aiState = 92;
                    return;
                }
                if (GameCanvas.distance > 52) {
                    aiState = 17;
                    return;
                }
                if (GameCanvas.distance <= 22) {
                    aiState = 88;
                    return;
                }
                break;
            case 88:
                if ((posX <= 52 && opponent.posX <= 52 && posX < opponent.posX) || (posX >= 104 && opponent.posX >= 104 && posX > opponent.posX)) {
                    aiState = 110;
                    return;
                }
                aiState = 102;
                return;
            case 89:
                if (GameCanvas.distance > 52) {
                    aiState = 17;
                    return;
                }
                if (GameCanvas.distance > 22) {
                    aiState = 90;
                    return;
                }
                if (GameCanvas.distance <= 22) {
                    aiState = 106;
                    return;
                }
                break;
            case 90:
                if ((posX <= 52 && opponent.posX <= 52 && posX < opponent.posX) || (posX >= 104 && opponent.posX >= 104 && posX > opponent.posX)) {
                    aiState = 107;
                    return;
                }
                aiState = 105;
                return;
            case 91:
                if (GameCanvas.distance > 52) {
                    aiState = 114;
                    return;
                }
                if (GameCanvas.distance > 22) {
                    aiState = 115;
                    return;
                }
                if (GameCanvas.distance <= 22) {
                    aiState = 116;
                    return;
                }
                break;
            case 92:
                if ((posX <= 52 && opponent.posX <= 52 && posX < opponent.posX) || (posX >= 104 && opponent.posX >= 104 && posX > opponent.posX)) {
                    aiState = 111;
                    return;
                }
                aiState = 101;
                return;
            case 93:
                if ((posX <= 52 && opponent.posX <= 52 && posX < opponent.posX) || (posX >= 104 && opponent.posX >= 104 && posX > opponent.posX)) {
                    aiState = 108;
                    return;
                }
                aiState = 104;
                return;
            case 94:
                if ((posX <= 52 && opponent.posX <= 52 && posX < opponent.posX) || (posX >= 104 && opponent.posX >= 104 && posX > opponent.posX)) {
                    aiState = 109;
                    return;
                }
                aiState = 103;
                return;
            case 95:
                flags = aiSkill + aiChances[0];
                roll      = GameCanvas.randomRange(0, 100);
                if (roll < flags) {
                    flagCrouch = 1;
                }
                aiState = -1;
                aiTimer  = 8;
                oneFramePress    = true;
                return;
            case 96:
                if (GameCanvas.randomRange(0, 100) < 40) {
                    aiState = 95;
                    return;
                }
                aiState = 17;
                return;
            case 97:
                if (GameCanvas.randomRange(0, 100) < 40) {
                    aiState = 95;
                    return;
                }
                aiState = 17;
                return;
            case 98:
                if (GameCanvas.randomRange(0, 100) < 30) {
                    aiState = 49;
                    return;
                }
                aiState = 57;
                return;
            case 99:
                if (GameCanvas.randomRange(0, 100) < 30) {
                    aiState = 49;
                    return;
                }
                aiState = 57;
                return;
            case 100:
                if (GameCanvas.randomRange(0, 100) < 30) {
                    aiState = 49;
                    return;
                }
                aiState = 57;
                return;
            case 101:
                if (GameCanvas.randomRange(0, 100) < 30) {
                    aiState = 49;
                    return;
                }
                aiState = 57;
                return;
            case 102:
                if (GameCanvas.randomRange(0, 100) < 30) {
                    aiState = 49;
                    return;
                }
                aiState = 57;
                return;
            case 103:
                if (GameCanvas.randomRange(0, 100) < 30) {
                    aiState = 49;
                    return;
                }
                aiState = 57;
                return;
            case 104:
                if (GameCanvas.randomRange(0, 100) < 30) {
                    aiState = 49;
                    return;
                }
                aiState = 57;
                return;
            case 105:
                if (GameCanvas.randomRange(0, 100) < 30) {
                    aiState = 49;
                    return;
                }
                aiState = 57;
                return;
            case 106:
                if (GameCanvas.randomRange(0, 100) < 30) {
                    aiState = 57;
                    return;
                }
                aiState = 49;
                return;
            case 107:
                if (GameCanvas.randomRange(0, 100) < 30) {
                    aiState = 57;
                    return;
                }
                aiState = 49;
                return;
            case 108:
                if (GameCanvas.randomRange(0, 100) < 30) {
                    aiState = 57;
                    return;
                }
                aiState = 49;
                return;
            case 109:
                if (GameCanvas.randomRange(0, 100) < 30) {
                    aiState = 57;
                    return;                }
                aiState = 49;
                return;
            case 110:
                if (GameCanvas.randomRange(0, 100) < 30) {
                    aiState = 57;
                    return;
                }
                aiState = 49;
                return;
            case 111:
                if (GameCanvas.randomRange(0, 100) < 30) {
                    aiState = 57;
                    return;
                }
                aiState = 49;
                return;
            case 112:
                if (GameCanvas.randomRange(0, 100) < 30) {
                    aiState = 57;
                    return;
                }
                aiState = 49;
                return;
            case 113:
                if (GameCanvas.randomRange(0, 100) < 30) {
                    aiState = 57;
                    return;
                }
                aiState = 49;
                return;
            case 114:
                if (GameCanvas.randomRange(0, 100) < 40) {
                    aiState = 19;
                    return;
                }
                aiState = 17;
                return;
            case 115:
                if (GameCanvas.randomRange(0, 100) < 40) {
                    aiState = 52;
                    return;
                }
                aiState = 57;
                return;
            case 116:
                if (GameCanvas.randomRange(0, 100) < 30) {
                    aiState = 19;
                    return;
                }
                aiState = 49;
                return;
            case 117:
                // Root of mode 2, with the same hitCode dispatch shape as mode 0 but its own
                // sub-trees.
                if (opponent.hitCode == 0) {
                    aiState = 118;
                    return;
                }
                if (opponent.hitCode == 1) {
                    aiState = 121;
                    return;
                }
                if (opponent.hitCode == 2) {
                    aiState = 122;
                    return;
                }
                if (opponent.hitCode == 3) {
                    aiState = 142;
                    return;
                }
                if (opponent.hitCode == 5) {
                    aiState = 120;
                    return;
                }
                if (opponent.hitCode == 6) {
                    aiState = 124;
                    return;
                }
                if (opponent.hitCode == 7) {
                    aiState = 127;
                    return;
                }
                aiState = 1;
                return;
            case 118:
                if ((posX <= 52 && opponent.posX <= 52 && posX > opponent.posX) || (posX >= 104 && opponent.posX >= 104 && posX < opponent.posX)) {
                    aiState = 140;
                    return;
                }
                aiState = 47;
                return;
            case 119:
                if (GameCanvas.randomRange(0, 100) < 30) {
                    aiState = 47;
                    return;
                }
                aiState = 23;
                return;
            case 120:
                if (GameCanvas.distance > 52) {
                    aiState = 130;
                    return;                }
                aiState = 141;
                return;
            case 121:
                if (GameCanvas.distance > 52) {
                    aiState = 1;
                    return;
                }
                if (GameCanvas.distance > 22) {
                    aiState = 49;
                    return;
                }
                if (GameCanvas.distance <= 22) {
                    aiState = 47;
                    return;
                }
                break;
            case 122:
                if (GameCanvas.distance <= 22) {
                    aiState = 123;
                    return;
                }
                aiState = 23;
                return;
            case 123:
                if ((posX <= 52 && opponent.posX <= 52 && posX > opponent.posX) || (posX >= 104 && opponent.posX >= 104 && posX < opponent.posX)) {
                    aiState = 129;
                    return;
                }
                aiState = 47;
                return;
            case 124:
                if (GameCanvas.distance > 52) {
                    aiState = 1;
                    return;
                }
                if (GameCanvas.distance > 22) {
                    aiState = 125;
                    return;
                }
                if (GameCanvas.distance <= 22) {
                    aiState = 126;
                    return;
                }
                break;
            case 125:
                if ((posX <= 52 && opponent.posX <= 52 && posX < opponent.posX) || (posX >= 104 && opponent.posX >= 104 && posX > opponent.posX)) {
                    aiState = 132;
                    return;
                }
                if ((posX <= 52 && opponent.posX <= 52 && posX > opponent.posX) || (posX >= 104 && opponent.posX >= 104 && posX < opponent.posX)) {
                    aiState = 131;
                    return;
                }
                aiState = 57;
                return;
            case 126:
                if ((posX <= 52 && opponent.posX <= 52 && posX < opponent.posX) || (posX >= 104 && opponent.posX >= 104 && posX > opponent.posX)) {
                    aiState = 133;
                    return;
                }
                if ((posX <= 52 && opponent.posX <= 52 && posX > opponent.posX) || (posX >= 104 && opponent.posX >= 104 && posX < opponent.posX)) {
                    aiState = 128;
                    return;
                }
                aiState = 49;
                return;
            case 127:
                if (GameCanvas.distance > 52) {
                    aiState = 23;
                    return;
                }
                if (GameCanvas.distance > 22) {
                    aiState = 57;
                    return;
                }
                if (GameCanvas.distance <= 22) {
                    aiState = 49;
                    return;
                }
                break;
            case 128:
                flags = aiSkill + aiChances[1];
                roll      = GameCanvas.randomRange(0, 100);
                if (roll < flags) {
                    flagBlock = 1;
                }
                aiState = -1;
                aiTimer  = 8;
                oneFramePress    = true;
                return;
            case 129:
                if (GameCanvas.randomRange(0, 100) < 30) {
                    aiState = 19;
                    return;
                }
                aiState = 49;
                return;
            case 130:
                if (GameCanvas.randomRange(0, 100) < 30) {
                    aiState = 1;
                    return;
                }
                aiState = 57;
                return;
            case 131:
                if (GameCanvas.randomRange(0, 100) < 20) {
                    aiState = 17;
                    return;
                }
                aiState = 52;
                return;
            case 132:
                if (GameCanvas.randomRange(0, 100) < 20) {
                    aiState = 47;
                    return;
                }
                aiState = 57;
                return;
            case 133:
                if (GameCanvas.randomRange(0, 100) < 20) {
                    aiState = 22;
                    return;                }
                aiState = 52;
                return;
            case 134:
                aiState = 128;
                return;
            case 135:
                aiState = 134;
                return;
            case 136:
                aiState = 49;
                return;
            case 137:
                if (GameCanvas.randomRange(0, 100) < 30) {
                    aiState = 139;
                    return;
                }
                aiState = 138;
                return;
            case 138:
                if (GameCanvas.randomRange(0, 100) < 30) {
                    aiState = 57;
                    return;
                }
                aiState = 49;
                return;
            case 139:
                if (GameCanvas.randomRange(0, 100) < 40) {
                    aiState = 57;
                    return;
                }
                aiState = 128;
                return;
            case 140:
                if (GameCanvas.distance > 52) {
                    aiState = 119;
                    return;
                }
                if (GameCanvas.distance > 22) {
                    aiState = 135;
                    return;
                }
                if (GameCanvas.distance <= 22) {
                    aiState = 47;
                    return;
                }
                break;
            case 141:
                if ((moveFlags & 8192) != 0) 
                {
                    aiState = 49;
                    return;
                }
                aiState = 47;
                return;
            case 142:
                if (GameCanvas.distance > 52) 
                {
                    aiState = 42;
                    return;
                }
                if (GameCanvas.distance > 22) 
                {
                    aiState = 143;
                    return;
                }
                if (GameCanvas.distance <= 22) 
                {
                    aiState = 144;
                    return;
                }
                break;
            case 143:
                aiState = 145;
                return;
            case 144:
                aiState = 145;
                return;
            case 145:
                if ((moveFlags & 32768) != 0) 
                {
                    aiState = 52;
                    return;
                }
                aiState = 75;
                return;
            case 146:
                // Root of mode 3. hitCode 7 goes straight to a forward press and unknown codes to
                // a back step.
                if (opponent.hitCode == 0) 
                {
                    aiState = 147;
                    return;
                }
                if (opponent.hitCode == 1) 
                {
                    aiState = 154;
                    return;
                }
                if (opponent.hitCode == 3) 
                {
                    aiState = 167;
                    return;
                }
                if (opponent.hitCode == 2) 
                {
                    aiState = 156;
                    return;
                }
                if (opponent.hitCode == 5) 
                {
                    aiState = 150;
                    return;
                }
                if (opponent.hitCode == 6) 
                {
                    aiState = 158;
                    return;
                }
                if (opponent.hitCode == 7) 
                {
                    aiState = 23;
                    return;
                }
                aiState = 47;
                return;
            case 147:
                if (GameCanvas.distance > 52) 
                {
                    aiState = 17;
                    return;
                }
                if (GameCanvas.distance > 22) 
                {
                    aiState = 149;
                    return;
                }
                if (GameCanvas.distance <= 22) 
                {
                    aiState = 148;
                    return;
                }
                break;
            case 148:
                if ((posX <= 52 && opponent.posX <= 52 && posX < opponent.posX) || (posX >= 104 && opponent.posX >= 104 && posX > opponent.posX)) 
                {
                    aiState = 152;
                    return;
                }
                if ((posX <= 52 && opponent.posX <= 52 && posX > opponent.posX) || (posX >= 104 && opponent.posX >= 104 && posX < opponent.posX)) 
                {
                    aiState = 19;
                    return;
                }
                aiState = 153;
                return;
            case 149:
                if ((posX <= 52 && opponent.posX <= 52 && posX < opponent.posX) || (posX >= 104 && opponent.posX >= 104 && posX > opponent.posX)) 
                {
                    aiState = 151;
                    return;
                }
                aiState = 164;
                return;
            case 150:
                if ((opponent.moveFlags & 32768) != 0) 
                {
                    aiState = 22;
                    return;
                }
                if ((opponent.moveFlags & 8192) != 0) 
                {
                    aiState = 75;
                    return;
                }
                aiState = 49;
                return;
            case 151:
                if (health >= 0 && health <= 25) 
                {
                    aiState = 22;
                    return;
                }
                aiState = 163;
                return;
            case 152:
                // Above 50 health this always leads to a dodge. Otherwise it repeats itself until
                // a roll under 20 leads to a jump, about five tries on average, all within one
                // updateAIState call.
                if (health >= 51 && health <= 100) 
                {
                    aiState = 52;
                    return;
                }
                if (GameCanvas.randomRange(0, 100) < 20) 
                {
                    aiState = 17;
                    return;
                }
                aiState = 152;
                return;
            case 153:
                if (health >= 0 && health <= 25) 
                {
                    aiState = 22;
                    return;
                }
                aiState = 49;
                return;
            case 154:
                if (GameCanvas.distance > 52) 
                {
                    aiState = 23;
                    return;
                }
                if (GameCanvas.distance > 22) 
                {
                    aiState = 155;
                    return;
                }
                if (GameCanvas.distance <= 22) 
                {
                    aiState = 47;
                    return;
                }
                break;
            case 155:
                if ((posX <= 52 && opponent.posX <= 52 && posX < opponent.posX) || (posX >= 104 && opponent.posX >= 104 && posX > opponent.posX)) 
                {
                    aiState = 165;
                    return;
                }
                if ((posX <= 52 && opponent.posX <= 52 && posX > opponent.posX) || (posX >= 104 && opponent.posX >= 104 && posX < opponent.posX)) 
                {
                    aiState = 29;
                    return;
                }
                aiState = 165;
                return;
            case 156:
                if (GameCanvas.distance > 22) 
                {
                    aiState = 166;
                    return;
                }
                if (GameCanvas.distance > 52) 
                {
                    aiState = 23;
                    return;
                }
                if (GameCanvas.distance <= 22) 
                {
                    aiState = 157;
                    return;
                }
                break;
            case 157:
                if ((posX <= 52 && opponent.posX <= 52 && posX > opponent.posX) || (posX >= 104 && opponent.posX >= 104 && posX < opponent.posX)) 
                {
                    aiState = 19;
                    return;
                }
                if ((posX <= 52 && opponent.posX <= 52 && posX < opponent.posX) || (posX >= 104 && opponent.posX >= 104 && posX > opponent.posX)) 
                {
                    aiState = 52;
                    return;
                }
                aiState = 47;
                return;
            case 158:
                if (GameCanvas.distance > 52) 
                {
                    aiState = 161;
                    return;
                }
                if (GameCanvas.distance > 22) 
                {
                    aiState = 159;
                    return;
                }
                if (GameCanvas.distance <= 22) 
                {
                    aiState = 160;
                    return;
                }
                break;
            case 159:
                if ((posX <= 52 && opponent.posX <= 52 && posX < opponent.posX) || (posX >= 104 && opponent.posX >= 104 && posX > opponent.posX)) 
                {
                    aiState = 17;
                    return;
                }
                if ((posX <= 52 && opponent.posX <= 52 && posX > opponent.posX) || (posX >= 104 && opponent.posX >= 104 && posX < opponent.posX)) 
                {
                    aiState = 57;
                    return;
                }
                aiState = 47;
                return;
            case 160:
                if ((posX <= 52 && opponent.posX <= 52 && posX < opponent.posX) || (posX >= 104 && opponent.posX >= 104 && posX > opponent.posX)) 
                {
                    aiState = 22;
                    return;
                }
                if ((posX <= 52 && opponent.posX <= 52 && posX > opponent.posX) || (posX >= 104 && opponent.posX >= 104 && posX < opponent.posX)) 
                {
                    aiState = 49;
                    return;
                }
                aiState = 128;
                return;
            case 161:
                if (GameCanvas.randomRange(0, 100) < 70) 
                {
                    aiState = 1;
                    return;
                }
                aiState = 162;
                return;
            case 162:
                // Leaf for the down flag, index 12 of aiChances.
                flags = aiSkill + aiChances[12];
                roll      = GameCanvas.randomRange(0, 100);
                if (roll < flags) 
                {
                    flagDown = 1;
                }
                aiState = -1;
                oneFramePress   = true;
                return;
            case 163:
                if (GameCanvas.randomRange(0, 100) < 10) 
                {
                    aiState = 49;
                    return;
                }
                aiState = 23;
                return;
            case 164:
                if (GameCanvas.randomRange(0, 100) < 20) 
                {
                    aiState = 52;
                    return;
                }
                aiState = 57;
                return;
            case 165:
                if (GameCanvas.randomRange(0, 100) < 20) 
                {
                    aiState = 49;
                    return;
                }
                if (GameCanvas.randomRange(0, 100) < 20) 
                {
                    aiState = 49;
                    return;
                }
                if ((posX <= 52 && opponent.posX <= 52 && posX < opponent.posX) || (posX >= 104 && opponent.posX >= 104 && posX > opponent.posX)) 
                {
                    aiState = 47;
                    return;
                }
                aiState = 47;
                return;
            case 166:
                if (GameCanvas.randomRange(0, 100) < 10) 
                {
                    aiState = 49;
                    return;
                }
                aiState = 23;
                return;
            case 167:
                if (GameCanvas.distance > 52) 
                {
                    aiState = 42;
                    return;
                }
                if (GameCanvas.distance > 22) 
                {
                    aiState = 168;
                    return;
                }
                if (GameCanvas.distance <= 22) 
                {
                    aiState = 169;
                    return;
                }
                break;
            case 168:
                aiState = 170;
                return;
            case 169:
                aiState = 52;
                return;
            case 170:
                if ((moveFlags & 32768) != 0) 
                {
                    aiState = 52;
                    return;
                }
                aiState = 49;
                return;
        }
    }

    /* ===== AI dispatcher =====
     * If aiTimer is still counting, decrement and return.
     * Otherwise map aiMode to a start state and step updateAI()
     * until aiState drops below zero.
     */
    final void updateAIState() {
        // A running timer makes every call just count down. Decisions resume once it has gone
        // below 0.
        if (aiTimer > -1) {
            aiTimer--;
            return;
        }
        // aiMode values outside 0 to 7 leave aiState as it was, and after any finished walk that
        // is -1, so no decision is made.
        switch (aiMode) {
            case 0:
                aiState = 14;
                break;
            case 1:
                aiState = 81;
                break;
            case 2:
                aiState = 117;
                break;
            case 3:
                aiState = 146;
                break;
            case 4:
                aiState = 12;
                break;
            case 5:
                aiState = 10;
                break;
            case 6:
                aiState = 0;
                break;
            case 7:
                aiState = 9;
                break;
        }
        // Walks the tree within one call. Every branch moves to another state or a leaf, and a
        // leaf ends the walk at -1.
        while (aiState > -1) {
            updateAI();
        }
    }

    /**
     * Pickup type 1 presses special and type 2 presses counter. Other values do nothing.
     */
    final void applyPickup() {
        if (GameCanvas.pickupType == 1) {
            flagSpecial = 1;
            return;
        }
        if (GameCanvas.pickupType == 2) {
            flagCounter = 1;
        }
    }

    /**
     * Reads the current touch cell at GameCanvas.objectData[comboCounts[0]][comboCounts[1]] and
     * presses one flag. Most cells start a cooldown of 8, 20 or 50 ticks, during which nothing is
     * read.
     */
    final void readTouchInput() {
        if (GameCanvas.touchCooldown > 0) {
            return;
        }
        tmp = GameCanvas.comboCounts[0];
        idx = GameCanvas.comboCounts[1];
        dx = GameCanvas.objectData[tmp][idx];
        switch (dx) {
            case 0:
                // Cell 0 depends on the row: row 1 throws with no cooldown, and row 2 crouches
                // only on the floor.
                if (tmp == 1) {
                    flagThrow = 1;
                    return;
                }
                if (tmp == 2 && posY == 155) {
                    flagCrouch = 1;
                    GameCanvas.touchCooldown = 20;
                    return;
                }
                break;
            case 1:
                flagSpecial = 1;
                GameCanvas.touchCooldown = 20;
                return;
            case 2:
                flagGuard = 1;
                GameCanvas.touchCooldown = 20;
                return;
            case 3:
                // Cell 3 slides forward when standing still. While moving, it presses special
                // within distance 82, and otherwise does nothing.
                if (velX == 0) {
                    slideDir = 1;
                    GameCanvas.touchCooldown = 8;
                    return;
                }
                if (GameCanvas.distance < 82) {
                    flagSpecial = 1;
                    GameCanvas.touchCooldown = 50;
                    return;
                }
                break;
            case 4:
                flagCounter = 1;
                GameCanvas.touchCooldown = 50;
                return;
            case 5:
                flagDodge = 1;
                GameCanvas.touchCooldown = 20;
                return;
            case 6:
                // Cells 6 and 7 depend on height: in the air they press special or guard, on the
                // floor both crouch.
                if (posY < 155) {
                    flagSpecial = 1;
                } else {
                    flagCrouch = 1;
                }
                GameCanvas.touchCooldown = 8;
                return;
            case 7:
                if (posY < 155) {
                    flagGuard = 1;
                } else {
                    flagCrouch = 1;
                }
                GameCanvas.touchCooldown = 8;
                return;
            case 8:
                // Back needs the same opening as condition 22: opponent flag 16 or an enemy
                // projectile out.
                if ((opponent.moveFlags & 16) != 0 || enemyProjectile > 0) {
                    flagBack = 1;
                }
                return;
        }
    }

    /* ===== Update attack flags =====
     * Converts the key state (GameCanvas.keysPressed / GameCanvas.previousKeys) into the per-fighter
     * flag bytes using facing-adjusted bitmasks, records the input history and
     * detects directional combos. While inputFreezeTicks runs only two inputs are read.
     */
    final void updateAttackFlags() {
        int keyForward;
        int keyBack;
        int keyForwardAlt;
        int keyBackAlt;
        int keyDodge;
        int keyDodgeAlt;
        int keyJump;
        int keyCrouch;
        // Facing left swaps forward and back, the two dodge masks and the jump and crouch masks,
        // so every flag stays relative to the facing.
        if (facingRight) {
            keyForward = maskRight;
            keyBack = maskLeft;
            keyForwardAlt = maskRightAlt;
            keyBackAlt = maskLeftAlt;
            keyDodge = maskDodge;
            keyDodgeAlt = maskDodgeAlt;
            keyJump = maskJump;
            keyCrouch = maskCrouch;
        } else {
            keyForward = maskLeft;
            keyBack = maskRight;
            keyForwardAlt = maskLeftAlt;
            keyBackAlt = maskRightAlt;
            keyDodge = maskDodgeAlt;
            keyDodgeAlt = maskDodge;
            keyJump = maskCrouch;
            keyCrouch = maskJump;
        }

        if (forcedTicks > 0) {
            inputFreezeTicks = 8;
        }

        if (inputFreezeTicks >= 0) {
            inputFreezeTicks--;
            flagSpecial    = (GameCanvas.keysPressed & maskBlock) != 0 ? (byte) 1 : (byte) 0;
            flagGuard    = (GameCanvas.keysPressed & ~GameCanvas.previousKeys & maskGuard) != 0 ? (byte) 1 : (byte) 0;
            if (flagSpecial > 0 && histType[0] != maskBlock) {
                for (int shift = 4; shift > 0; shift--) {
                    histType[shift]  = histType[shift - 1];
                    histTime[shift] = histTime[shift - 1];
                }
                histType[0]  = maskBlock;
                histTime[0] = GameCanvas.startTime;
            }
            if (flagGuard > 0 && histType[0] != maskGuard) {
                for (int shift = 4; shift > 0; shift--) {
                    histType[shift]  = histType[shift - 1];
                    histTime[shift] = histTime[shift - 1];
                }
                histType[0]  = maskGuard;
                histTime[0] = GameCanvas.startTime;
            }
            return;
        }
        // Layouts 1 to 3 read only the main masks. Layout 0 also accepts the Alt keys, and
        // maskThrow as a second key for flagSpecial.
        if (inputLayout != 0) {
            flagForward    = (GameCanvas.keysPressed & keyForward) != 0 ? (byte) 1 : (byte) 0;
            flagBack     = (GameCanvas.keysPressed & keyBack) != 0 ? (byte) 1 : (byte) 0;
            flagCrouch   = (GameCanvas.keysPressed & maskSpecial) != 0 ? (byte) 1 : (byte) 0;
            flagGuard = (GameCanvas.keysPressed & ~GameCanvas.previousKeys & maskGuard) != 0 ? (byte) 1 : (byte) 0;
            flagSpecial  = (GameCanvas.keysPressed & ~GameCanvas.previousKeys & maskBlock) != 0 ? (byte) 1 : (byte) 0;
        } else {
            flagForward    = (GameCanvas.keysPressed & keyForward) != 0 ? (byte) 1 : (GameCanvas.keysPressed & keyForwardAlt) != 0 ? (byte) 1 : (byte) 0;
            flagBack     = (GameCanvas.keysPressed & keyBack) != 0 ? (byte) 1 : (GameCanvas.keysPressed & keyBackAlt) != 0 ? (byte) 1 : (byte) 0;
            flagCrouch   = (GameCanvas.keysPressed & maskSpecial) != 0 ? (byte) 1 : (GameCanvas.keysPressed & maskSpecialAlt) != 0 ? (byte) 1 : (byte) 0;
            flagGuard = (GameCanvas.keysPressed & ~GameCanvas.previousKeys & maskGuard) != 0 ? (byte) 1 : (GameCanvas.keysPressed & maskGuardAlt) != 0 ? (byte) 1 : (byte) 0;
            flagSpecial  = (GameCanvas.keysPressed & ~GameCanvas.previousKeys & maskBlock) != 0 ? (byte) 1 : (GameCanvas.keysPressed & ~GameCanvas.previousKeys & maskThrow) != 0 ? (byte) 1 : (byte) 0;
        }
        // Keys masked with ~GameCanvas.previousKeys fire only on the frame they go down. The others repeat
        // while held.
        flagBlock   = (GameCanvas.keysPressed & ~GameCanvas.previousKeys & keyDodge) != 0 ? (byte) 1 : (byte) 0;
        flagJump   = (GameCanvas.keysPressed & ~GameCanvas.previousKeys & keyDodgeAlt) != 0 ? (byte) 1 : (byte) 0;
        flagThrow  = (GameCanvas.keysPressed & keyJump) != 0 ? (byte) 1 : (byte) 0;
        flagDodge = (GameCanvas.keysPressed & ~GameCanvas.previousKeys & keyCrouch) != 0 ? (byte) 1 : (byte) 0;
        flagCounter    = (GameCanvas.keysPressed & maskAux) != 0 ? (byte) 1 : (byte) 0;
        flagDown       = (GameCanvas.keysPressed & maskAux2) != 0 ? (byte) 1 : (byte) 0;

        // History entries are facing-relative: flagForward always stores maskRight, whichever key
        // produced it, so a combo survives a side switch. Only the first flag in this chain is
        // recorded per frame, and only when it differs from the newest entry.
        if (flagForward > 0) {
            if (histType[0] != maskRight) {
                for (int shift = 4; shift > 0; shift--) {
                    histType[shift]  = histType[shift - 1];
                    histTime[shift] = histTime[shift - 1];
                }
                histType[0]  = maskRight;
                histTime[0] = GameCanvas.startTime;
            }
        } else if (flagBack > 0) {
            if (histType[0] != maskLeft) {
                for (int shift = 4; shift > 0; shift--) {
                    histType[shift]  = histType[shift - 1];
                    histTime[shift] = histTime[shift - 1];
                }
                histType[0]  = maskLeft;
                histTime[0] = GameCanvas.startTime;
            }
        } else if (flagCrouch > 0) {
            if (histType[0] != maskSpecial) {
                for (int shift = 4; shift > 0; shift--) {
                    histType[shift]  = histType[shift - 1];
                    histTime[shift] = histTime[shift - 1];
                }
                histType[0]  = maskSpecial;
                histTime[0] = GameCanvas.startTime;
            }
        } else if (flagJump > 0) {
            if (histType[0] != maskDodgeAlt) {
                for (int shift = 4; shift > 0; shift--) {
                    histType[shift]  = histType[shift - 1];
                    histTime[shift] = histTime[shift - 1];
                }
                histType[0]  = maskDodgeAlt;
                histTime[0] = GameCanvas.startTime;
            }
        } else if (flagBlock > 0) {
            if (histType[0] != maskDodge) {
                for (int shift = 4; shift > 0; shift--) {
                    histType[shift]  = histType[shift - 1];
                    histTime[shift] = histTime[shift - 1];
                }
                histType[0]  = maskDodge;
                histTime[0] = GameCanvas.startTime;
            }
        } else if (flagGuard > 0) {
            if (histType[0] != maskGuard) {
                for (int shift = 4; shift > 0; shift--) {
                    histType[shift]  = histType[shift - 1];
                    histTime[shift] = histTime[shift - 1];
                }
                histType[0]  = maskGuard;
                histTime[0] = GameCanvas.startTime;
            }
        } else if (flagDodge > 0) {
            if (histType[0] != maskCrouch) {
                for (int shift = 4; shift > 0; shift--) {
                    histType[shift]  = histType[shift - 1];
                    histTime[shift] = histTime[shift - 1];
                }
                histType[0]  = maskCrouch;
                histTime[0] = GameCanvas.startTime;
            }
        } else if (flagThrow > 0) {
            if (histType[0] != maskJump) {
                for (int shift = 4; shift > 0; shift--) {
                    histType[shift]  = histType[shift - 1];
                    histTime[shift] = histTime[shift - 1];
                }
                histType[0]  = maskJump;
                histTime[0] = GameCanvas.startTime;
            }
        } else if (flagSpecial > 0) {
            if (histType[0] != maskBlock) {
                for (int shift = 4; shift > 0; shift--) {
                    histType[shift]  = histType[shift - 1];
                    histTime[shift] = histTime[shift - 1];
                }
                histType[0]  = maskBlock;
                histTime[0] = GameCanvas.startTime;
            }
        } else if (flagCounter > 0) {
            if (histType[0] != maskAux) {
                for (int shift = 4; shift > 0; shift--) {
                    histType[shift]  = histType[shift - 1];
                    histTime[shift] = histTime[shift - 1];
                }
                histType[0]  = maskAux;
                histTime[0] = GameCanvas.startTime;
            }
        } else if (histType[0] != 0) {
            for (int shift = 4; shift > 0; shift--) {
                histType[shift]  = histType[shift - 1];
                histTime[shift] = histTime[shift - 1];
            }
            histType[0]  = 0;
            histTime[0] = GameCanvas.startTime;
        }

        slideDir = 0;
        // Forward, release, forward with the first press under 900 ms old gives slideDir 1. The
        // matching back pattern further down gives -1.
        if (histType[0] == maskRight && histType[1] == 0 && histType[2] == maskRight && GameCanvas.startTime - histTime[2] < 900L)
            slideDir  = 1;
        else if (histType[0] == maskRight && histType[1] == 0 && histType[2] == maskSpecial && GameCanvas.startTime - histTime[2] > 400L && GameCanvas.startTime - histTime[2] < 900L) {
            if (comboStage == 0) {
                pendingCommand = 1;
            }
        } else if (histType[0] == maskLeft && histType[1] == 0 && histType[2] == maskSpecial && GameCanvas.startTime - histTime[2] > 400L && GameCanvas.startTime - histTime[2] < 900L) {
            if (comboStage == 0) {
                pendingCommand = -1;
            }
        } else if (histType[0] == maskRight && histType[1] == 0 && histType[2] == maskDodgeAlt && histType[4] != maskDodgeAlt && histType[4] != maskDodge && histType[4] != maskSpecial && GameCanvas.startTime - histTime[2] > 400L && GameCanvas.startTime - histTime[2] < 900L) {
            if (comboStage == 0) {
                pendingCommand = 1;
            }
        } else if (histType[0] == maskLeft && histType[1] == 0 && histType[2] == maskDodgeAlt && histType[4] != maskDodgeAlt && histType[4] != maskDodge && histType[4] != maskSpecial && GameCanvas.startTime - histTime[2] > 400L && GameCanvas.startTime - histTime[2] < 900L) {
            if (comboStage == 0) {
                pendingCommand = -1;
            }
        } else if (histType[0] == maskRight && histType[1] == 0 && histType[2] == maskDodge && histType[4] != maskDodgeAlt && histType[4] != maskDodge && histType[4] != maskSpecial && GameCanvas.startTime - histTime[2] > 400L && GameCanvas.startTime - histTime[2] < 900L) {
            if (comboStage == 0) {
                pendingCommand = 1;
            }
        } else if (histType[0] == maskLeft && histType[1] == 0 && histType[2] == maskDodge && histType[4] != maskDodgeAlt && histType[4] != maskDodge && histType[4] != maskSpecial && GameCanvas.startTime - histTime[2] > 400L && GameCanvas.startTime - histTime[2] < 900L) {
            if (comboStage == 0) {
                pendingCommand = -1;
            }
        } else if (histType[0] == maskLeft && histType[1] == 0 && histType[2] == maskLeft && GameCanvas.startTime - histTime[2] < 900L) {
            slideDir    = -1;
        } else if (histType[0] == maskSpecial && histType[1] == 0 && histType[2] == maskSpecial && GameCanvas.startTime - histTime[2] < 1200L && comboStage == 0) {
            if (GameCanvas.mode == 3 && GameCanvas.gameState == 30 && !GameCanvas.taskDone) {
                GameCanvas.checkEventCondition(666, this);
            }
            comboStage = 2;
        }

        // Forces one forward press and three frames of push lock, then disables the trigger mask
        // for good.
        if ((GameCanvas.keysPressed & triggerMask) != 0) {
            pushLockTimer  = 3;
            flagForward        = 1;
            triggerMask  = 0;
        }
    }

    /* ===== Frame update =====
     * Runs the current move's script, applies a pending hit, moves the fighter,
     * counts down holdTimer and clears the input flags of a CPU-driven fighter.
     */
    final void updateFrame() {
        // The entry section runs once per state: scriptPhase moves from 0 to 1 here, and setState
        // puts it back to 0.
        if (scriptPhase == 0 && scriptTable[moveId][1] != 0) {
            runScript();
            scriptPhase = 1;
            canAct = true;
        }
        if (hurtFlags > 0) {
            // A hit is applied once per value of opponent.renderer.drawnStep, so an attack whose boxes
            // overlap for several frames counts once. While allReady every overlapping frame counts,
            // and moveFlags bit 1 must allow being hit.
            if ((lastHitStep != opponent.renderer.drawnStep || GameCanvas.allReady)
                    && (moveFlags & 1) != 0) {
                if (moveId != moveIds[13]) {
                    // moveIds[13] keeps lastHitStep at 0, so every hit on that state passes the
                    // check above.
                    lastHitStep = opponent.renderer.drawnStep;
                } else {
                    lastHitStep = 0;
                }
                // Hits taken while in moveIds[7], [8] or [9] use applyGuardedHit(). All other states
                // use applyPendingHit().
                if (moveId == moveIds[7] || moveId == moveIds[9] || moveId == moveIds[8]) {
                    applyGuardedHit();
                } else {
                    applyPendingHit();
                }
                hitArgsOut[0] = opponent.hitArgs[0];
                hitArgsOut[1] = opponent.hitArgs[1];
                hurtFlags = 0;
            }
            if (moveId == moveIds[13]) {
                hurtFlags = 0;
                hitX  = 0;
                hitY  = 0;
            }
        }
        // Runs the entry check again. applyPendingHit() or applyGuardedHit() may have called
        // setState, which resets scriptPhase, and this lets the new state's entry section run in
        // the same frame.
        if (scriptPhase == 0 && scriptTable[moveId][1] != 0) {
            runScript();
            scriptPhase = 1;
            canAct   = true;
        }
        // The per-frame section runs every frame while its length is nonzero, after any hit has
        // been applied.
        if (scriptTable[moveId][2] != 0) {
            runScript();
            canAct = false;
        }
        // Whatever hit was not applied this frame is dropped, so a hit is never carried into the
        // next frame outside moveIds[13].
        if (moveId != moveIds[13]) {
            hurtFlags = 0;
            hitX  = 0;
            hitY  = 0;
        }
        // While a fighter holds GameCanvas.focusedObject (opcode 30), no movement runs at all.
        if (GameCanvas.focusedObject == null) {
            updateMovement();
        }
        // Counts down to -1 and then stops, so condition bit 1 stays true after the timer runs
        // out.
        if (holdTimer >= 0) {
            holdTimer--;
        }
        subState = 0;
        // Input flags for the CPU side and the touch-driven player 1 are cleared here. A CPU leaf
        // with oneFramePress false keeps its flag held until aiTimer reaches 0, and true gives a
        // one-frame press.
        if ((isCpu || GameCanvas.mode == 5 && playerIndex == 1) && (oneFramePress || (!oneFramePress && aiTimer == 0) || GameCanvas.mode == 5 && playerIndex == 1)) {
            flagForward    = 0;
            flagBack     = 0;
            flagCrouch   = 0;
            flagJump     = 0;
            flagBlock    = 0;
            flagGuard    = 0;
            flagDodge    = 0;
            flagThrow    = 0;
            slideDir     = 0;
            flagCounter  = 0;
            flagDown         = 0;
            flagSpecial    = 0;
        }
        // A power of -1 left by opcode 35 becomes 0 only here, after all scripts for the frame
        // have run.
        if (power == -1) {
            power = 0;
        }
    }
}
