/*
 * Runs one stage of a ball game through static state shared with World and DCCrashers. loadStep
 * performs one setup step per call and returns true only at index 12. It ends by setting state 8,
 * an intro scroll that becomes state 1 (play) once World.scrolling is 0. In play, tickState moves
 * the ball through phases 0 to 4 in 16.16 fixed point. checkRoundOver or resetStage can move to
 * state 2, which picks the result screen (3) or the meter (6) in one update. showMessage opens one
 * popup and keeps one queued text, which updateMovement shows on the next action press.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Static controller for one stage. loadStep runs setup steps by index, and paintStage and
 * updateStage dispatch on state.
 */
public class BitFlags {

    public static final int bitOr(int a, int b) {
        return a | b;
    }

    /**
     * True when any bit of the mask is set in flags, so a multi-bit mask needs only one of its
     * bits.
     */
    public static final boolean hasFlag(int flags, int bit) {
        return (flags & bit) != 0;
    }

    /**
     * Indices 3, 7 and any unlisted value do nothing and return false. Later steps read fields set
     * by earlier ones: step 6 uses worldWidth from the map loaded in step 2, and step 9 uses
     * anchorX from step 6.
     */
    public static boolean loadStep(int i) {
        if (i == 0) {
            // stageData is allocated once and reused on later loads.
            if (World.stageData == null) {
                World.stageData = new short[34];
            }
            World.prepareStageData();
        } else if (i == 1) {
            World.clearWorld();
        } else if (i == 2) {
            try {
                // Any exception from opening or loading is caught and ignored, and clearCacheFlags
                // is then not called.
                World.loadData(GameView.openStream(131072), DCCrashers.getStageMap(), false, 2);
                GameView.clearCacheFlags(4);
            } catch (Exception exception) {}
        }
        else if(i == 3) {

        } else if (i == 4) {
            World.ballSprite = new ImageLoader(new short[][]{DCCrashers.assetFrames[4], DCCrashers.assetFrames[5],
                    DCCrashers.assetFrames[5], DCCrashers.assetFrames[6], DCCrashers.assetFrames[7], DCCrashers.assetFrames[8]}, false);
            World.shadowSprite = new ImageLoader(ImageLoader.loadFrames(new int[]{917520, 917516, 917516, 786438,
                    851978, 786450}), false);
            // titleSprite is built only on the first load and kept afterwards, while the ball and
            // shadow sprites are rebuilt on every load.
            if (BitFlags.titleSprite == null) {
                BitFlags.titleSprite = new ImageLoader(ImageLoader.loadFrame(786444), true);
            }
        } else if (i == 5) {
            // Only slots 2 and 3 are filled. paintLives draws slot 2 as the lives icon and uses
            // slot 3 as the digit strip.
            BitFlags.digitSprites = new ImageLoader[12];
            BitFlags.digitSprites[2] = new ImageLoader(DCCrashers.assetFrames[20], false);
            BitFlags.digitSprites[3] = new ImageLoader(DCCrashers.assetFrames[21], false);
        }

        else if(i==6) {
            World.setupView();
            World.setupTiles();
            // anchorX starts one screen width left of worldWidth, the width of the map loaded in step
            // 2. Step 9 measures its distance from there.
            BitFlags.anchorX = World.worldWidth - DCCrashers.screenWidth;
            BitFlags.anchorY = 0;
        }
        else if (i==8) {
            // Multiplication binds before the shift, so this is (12 * cellW) << 9. For example,
            // cellW 16 gives 98304, and a 16 ms step in updateMovement then scales velX by (98304
            // * 16) >> 16 = 24.
            World.maxVelX = 12 * World.cellW << 9;
            World.maxVelY = 12 * World.cellH << 9;
            // Passing true makes resetStage decrement livesLeft while placing the ball, unless it
            // takes its round-end branch.
            BitFlags.resetStage(true);
            World.startRound();
        }
        else if(i==9) {
            // Scales World.distance(anchorX, anchorY) by 1000 / (4 * cellW). For example, a
            // distance of 640 with cellW 16 gives 10000, which recenterView hands to scrollTo as
            // the duration.
            int d = World.distance(anchorX, anchorY) * 1000 / (World.cellW * 4);
            // paintOverlay and paintLives subtract these offsets to turn world coordinates into
            // screen coordinates.
            World.anchorOffX = BitFlags.anchorX;
            World.anchorOffY = BitFlags.anchorY;
            recenterView(d);

            BitFlags.fadeRequested = false;
        }
        else if(i==10) {
            // Resets the popup queue before the unlock checks. The first unlock opens the popup,
            // and each later one overwrites queuedMessage, so only the last of them is kept. For
            // example, unlocking 2, 16 and 17 at once shows text 70 and keeps text 81.
            fadeDeferred = false;
            queuedMessage = null;
            messageShown = false;
            if(!DCCrashers.levelUnlocked[2]) {
                DCCrashers.levelUnlocked[2] = true;
                showMessage(GameView.getText(70));
            }
            if(!DCCrashers.levelUnlocked[16] && hasFlag(DCCrashers.upgradeBits,16)) {
                DCCrashers.levelUnlocked[16] = true;
                showMessage(GameView.getText(80));
            }
            if(!DCCrashers.levelUnlocked[17] && hasFlag(DCCrashers.upgradeBits,8)) {
                DCCrashers.levelUnlocked[17] = true;
                showMessage(GameView.getText(81));
            }

            if(!DCCrashers.levelUnlocked[18] && hasFlag(DCCrashers.upgradeBits,1)) {
                DCCrashers.levelUnlocked[18] = true;
                showMessage(GameView.getText(82));
            }
            if(!DCCrashers.levelUnlocked[19] && hasFlag(DCCrashers.upgradeBits,64)) {
                DCCrashers.levelUnlocked[19] = true;
                showMessage(GameView.getText(83));
            }
            if ( !DCCrashers.levelUnlocked[9] && hasFlag(DCCrashers.upgradeBits, 32)) {
                DCCrashers.levelUnlocked[9] = true;

                // With no popup open, text 72 opens immediately and fadeRequested is set now.
                // Otherwise text 72 becomes the queued message, and fadeDeferred makes
                // updateMovement set fadeRequested when that message appears.
                if (!messageShown)
                    fadeRequested = true;
                else
                    fadeDeferred = true;
                showMessage(GameView.getText(72));
            }

            // State 8 runs the ball and effects until scrolling is 0, then switches to state 1.
            BitFlags.state = 8;
        }
        else if(i==11) {
            World.meterTicks = 0;
            World.meterValue = 0;
            fadeProgress = 0;

            // levelStars of 2 or more switches the target from levelGoal to computeThreshold.
            targetDistance = World.levelGoal;
            if(DCCrashers.levelStars[DCCrashers.currentLevel]>=2) {
                targetDistance = World.computeThreshold();
            }
        }
        else if(i==12) {
            // Only this index reports that setup is complete.
            return true;
        }

        return false;
    }

    /**
     * Only one popup is open at a time. A call made while one is shown replaces any earlier queued
     * text instead of opening another.
     */
    public static final void showMessage(String s) {
        if (!messageShown) {
            DCCrashers.showPopupText(s);
            DCCrashers.openPopup();
            messageShown = true;
        } else {
            queuedMessage = s;
        }
    }

    /**
     * Spawn is in 16.16 fixed point. It is placed one eighth of the screen in from the corner, so
     * a 240x320 screen gives an offset of 30,40. ms is passed to scrollTo unchanged.
     */
    private static final void recenterView(int ms) {
        int sx = World.spawnX >> 16;
        int sy = World.spawnY >> 16;
        World.camX = DCCrashers.screenWidth >> 3;
        World.camY = DCCrashers.screenHeight >> 3;
        World.scrollTo(sx - World.camX, sy - World.camY, ms);
    }

    /**
     * States not handled here, such as 2, draw nothing. State 8 skips paintOverlay, so the ball is
     * hidden during the intro scroll.
     */
    public static final void paintStage(Graphics g) {
        switch (BitFlags.state) {
            case 1:
                World.drawBackground(g);
                World.drawTerrain(g);
                paintOverlay(g);
                World.drawFront(g);
                paintLives(g);
                DCCrashers.renderPopup(g);
                break;
            case 3:
                g.setColor(8237251);
                g.fillRect(0, 0, DCCrashers.screenWidth, DCCrashers.screenHeight);
                World.drawMeter(g, World.panel, World.meterValue, false, true, false);
                break;
            case 5:
                World.drawBackground(g);
                World.drawTerrain(g);
                paintOverlay(g);
                World.drawFront(g);
                paintLives(g);
                break;
            case 6:
                World.drawBackground(g);
                World.drawTerrain(g);
                paintOverlay(g);
                World.drawFront(g);

                World.drawBar(g,World.meterValue);
                break;
            case 7:
                World.drawBackground(g);
                World.drawTerrain(g);
                paintOverlay(g);
                World.drawFront(g);

                // The value drops as fadeProgress grows: 0 gives 255 and 500 gives 255 - 128000 /
                // 1000 = 127.
                DCCrashers.drawEmpty(g,255 - (fadeProgress << 8) / 1000,2);
                break;
            case 8:

                World.drawBackground(g);
                World.drawTerrain(g);
                World.drawFront(g);
                paintLives(g);
                break;
        }
    }

    /**
     * i is the elapsed time for this step. It is added to timers such as fadeProgress and, through
     * updateMovement and tickState, spinTime and cooldown.
     */
    public static void updateStage(int i) {
        switch (BitFlags.state) {
            case 1:
                DCCrashers.updatePopup(i);
                World.updateCamera(i);
                tickState(i);
                World.updateEffects(i);
                // Sparks are aimed at the ball's screen position after tickState has moved it this
                // step.
                World.updateSparks(i, (World.ballSprite.posX >> 16) - World.camX, (World.ballSprite.posY >> 16)
                        - World.camY);
                break;
            case 2:
                // State 2 lasts for a single update. It goes to state 3 when the score reaches
                // levelGoal, and to state 6 otherwise.
                int s = World.getScore();
                int g = World.levelGoal;
                int t = World.computeThreshold();
                if(s>=g) {
                    // levelStars holds stars + 1, so this is won when the round beats the stars
                    // held; a level stored at 0 always counts as won.
                    World.levelWon = World.calcStars(s,g,t) >= DCCrashers.levelStars[DCCrashers.currentLevel];

                    // finalWin needs all three: the last level, a stored value below 2, and this
                    // round won.
                    World.finalWin = (DCCrashers.currentLevel == (DCCrashers.levelStars.length-1)) &&
                            (DCCrashers.levelStars[DCCrashers.currentLevel]<2) && World.levelWon;

                    World.recordResult(s,g,t);

                    BitFlags.state = 3;
                    World.panel.reset();
                } else {
                    BitFlags.state = 6;
                    World.panel.reset();
                }
                break;
            case 3:
                World.updateResult(i);
                // actionPending is set outside this class. Here it finishes the level with mode 2
                // in nightMode and mode 1 otherwise.
                if (actionPending) {
                    GameView.clearLabels();

                    if (DCCrashers.nightMode) {
                        DCCrashers.finishLevel(2);
                    } else {
                        DCCrashers.finishLevel(1);
                    }
                }
                break;
            case 6:
                // meterValue grows by the elapsed time each step, and paintStage draws it with
                // drawBar.
                World.meterValue += i;
                World.panel.update(i);
                break;
            case 7:
                fadeProgress += i;


                break;
            case 8:
                World.updateCamera(i);
                World.updateEffects(i);
                // During the intro, sparks follow the spawn point rather than the ball.
                World.updateSparks(i, (World.spawnX >> 16) - World.camX, (World.spawnY >> 16) - World.camY);
                if (World.scrolling == 0) {
                    BitFlags.state = 1;
                }
                break;
        }
    }

    /**
     * Tests the ball box at its current position with zero motion; a sweep result of 0 starts
     * phase 1. The box origin is the ball position minus half of ballW and ballH in 16.16, and
     * setting spinTime to 1024 starts the camera ease in updateMovement.
     */
    public static void checkStart() {
        if (World.phase == 0) {
            int i = World.sweep(World.ballSprite.posX - (World.ballW << 16 >> 1), World.ballSprite.posY
                    - (World.ballH << 16 >> 1), World.ballW, World.ballH, 0, 0, 0);
            if (i == 0) {
                World.ballSprite.setAnimation(1, 1, false);
                World.phase = 1;
                World.spinTime = 1024;
                if (World.shadowSprite != null) {
                    World.shadowSprite.setAnimation(1, 1, false);
                }
            }
        }
    }

    /**
     * checkRoundOver runs first and may set state 2. With lives gone in state 1 and loseLife set,
     * the round ends. Otherwise the ball restarts at spawn, and hard mode skips the phase 0 run-up.
     */
    public static void resetStage(boolean loseLife) {
        checkRoundOver();
        // The round-end branch places the ball at spawn but leaves velocity and phase as they
        // were.
        if ( (livesLeft <= 0) && loseLife && (state == 1)) {
            awardBonus();
            state = 2;
            World.ballSprite.posX = World.spawnX - (World.cellW >> 15);
            World.ballSprite.posY = World.spawnY;
        } else {
            actionPending = false;
            if (DCCrashers.hardMode) {
                World.phase = 1;
                World.ballSprite.setAnimation(1, 1, false);
                if (World.shadowSprite != null) {
                    World.shadowSprite.setAnimation(1, 1, false);
                }
            } else {
                World.phase = 0;
                World.ballSprite.setAnimation(0, -1, false);
                if (World.shadowSprite != null) {
                    World.shadowSprite.setAnimation(0, -1, false);
                }
            }
            World.ballSprite.posX = World.spawnX - (World.cellW >> 15);
            World.ballSprite.posY = World.spawnY;
            // Each restart begins with speed tuning[0], negated when the map is mirrored.
            World.velX = World.tuning[0];
            if (World.isMirrored()) {
                World.velX = - (World.velX);
            }
            World.velY = 0;
            // Clears per-shot motion, collision and timer state so nothing carries over from the
            // previous shot.
            World.prevX = 0;
            World.prevY = 0;
            World.collideX = 0;
            World.collideY = 0;
            World.lastVelX = 0;
            World.lastVelY = 0;
            World.stepX = 0;
            World.stepY = 0;
            World.hitIdx = -1;
            World.hitCount = 0;
            World.stuckFrames = 0;
            remainingTime = 500;
            endRequested = false;
            bounceCount = 0;
            cooldown = 0;

            awardBonus();
            if (loseLife) {
                // livesLeft changes only when loseLife is true. A run-up that leaves the map calls
                // this with false and costs no life.
                livesLeft--;
            }

            // The bonus slot is goodShots - (livesLeft + 1), using the count after the decrement.
            // For example, base 3 with 2 lives left gives slot 0.
            World.bonusActive = false;
            World.bonusState = 0;

            if (hasFlag(DCCrashers.upgradeBits, 16) && World.bonusFlags[World.goodShots - (livesLeft + 1)]) {
                World.bonusActive = true;
                World.bonusState = 1;
            }
        }
    }

    /**
     * Uses the same slot as resetStage and returns false when the slot would be negative, which
     * happens when livesLeft is goodShots or more.
     */
    public static final boolean isPendingHit() {
        if((World.goodShots - (livesLeft + 1))>=0)
            return World.bonusCounts[(World.goodShots - (livesLeft + 1))] > 0;

        return false;
    }

    /**
     * Its only caller runs it after isPendingHit returned true, so the slot is non-negative and
     * the count is above zero.
     */
    private static final void consumeHit() {
        World.bonusCounts[World.goodShots - (livesLeft + 1)]--;
    }

    /**
     * hitLevel is capped at 4. Levels 2, 3 and 4 bump level2Hits, level3Hits and level4Hits,
     * other values add nothing, and the level is always reset to 0.
     */
    private static final void awardBonus() {
        World.hitLevel = Math.min(World.hitLevel, 4);
        switch (World.hitLevel) {
        case 2:
            ++World.level2Hits;
            break;
        case 3:
            ++World.level3Hits;
            break;
        case 4:
            ++World.level4Hits;
            break;
        }
        World.hitLevel = 0;
    }

    /**
     * By default the ball is drawn at the camera's screen point. At the left or top edge (offset
     * 0) its world position is used instead, and at the right or bottom edge the offset is
     * subtracted. For example, with worldWidth 480, screen 240 and anchorOffX 240, ax = ballX -
     * 240.
     */
    private static void paintOverlay(Graphics g) {
        int ax = World.camX;
        int ay = World.camY;

        if(World.anchorOffX==0)
            ax = World.ballSprite.posX >> 16;
        if(World.anchorOffY==0)
            ay = World.ballSprite.posY >> 16;

        if(World.anchorOffX+DCCrashers.screenWidth - World.worldWidth==0)
            ax = (World.ballSprite.posX >> 16) - World.anchorOffX;
        if(World.anchorOffY+DCCrashers.screenHeight - World.worldHeight==0)
            ay = (World.ballSprite.posY >> 16) - World.anchorOffY;


        if( (World.phase != 3) && (World.phase!=4) ) {
            // shadowSprite is drawn in place of the ball while an aimed hit is available. Phase 3
            // draws no ball, and phase 4 draws only the aim line.
            if((isPendingHit() && World.shadowSprite!=null))
                World.shadowSprite.draw(g, ax, ay);
            else {
                World.ballSprite.draw(g, ax, ay);
            }
        }

        if(World.phase==4) {// rotating aim line
            // The line runs from cellW to 2 * cellW away from the ball at angle rotation >> 16.
            // The >> 10 treats sin and cos results as scaled by 1024. It is drawn three times with
            // one-pixel offsets to thicken it.
            int apl = (World.cellW<<1);
            int apl2 = World.cellW;
            int sax = ax + ((apl * World.sin(rotation>>16))>>10);
            int say = ay + ((apl * World.cos(rotation>>16))>>10);
            int sax2 = ax + ((apl2 * World.sin(rotation>>16))>>10);
            int say2 = ay + ((apl2 * World.cos(rotation>>16))>>10);

            g.setColor(0);
            g.drawLine(sax, say, sax2, say2);
            g.drawLine(sax + 1, say, sax2 + 1, say2);
            g.drawLine(sax, say - 1, sax2, say2 - 1);
        }
    }

    /**
     * Phases 0 to 2 are physics. Phase 3 waits: after 500 ms it recenters unless the round is
     * over, and after 1300 ms with scrolling 0 it restarts and takes a life. Phase 4 aims.
     */
    private static void tickState(int i) {
        switch (World.phase) {
            case 0:
            case 1:
            case 2:
                updateMovement(i);
                break;
            case 3:
                World.spinTime = World.spinTime + i;
                if ((World.spinTime > 1300) && (World.scrolling == 0)) {
                    resetStage(true);
                }
                else if((World.spinTime > 500) && (World.scrolling != 1)) {
                    if(!checkRoundOver()) {
                        recenterView(1000);
                    }
                }
                break;
            case 4:
                // rotation is in 16.16 and advances by i / 8 units per step, wrapping back by 256.
                // For example, 16 ms adds 2 units, so 256 units take 2048 ms.
                rotation+= ((i<<16)>>3);
                if(rotation>(256<<16))
                    rotation -= (256<<16);

                if(actionPending) {
                    int vx, vy;
                    // Builds a direction of length 256 and multiplies it by at least 8500, so
                    // velocity points along the aim line. For example, a sin of 1024 gives vx 256
                    // and velX equal to speed.
                    vx = (256*World.sin(rotation>>16))>>10;
                    vy = (256*World.cos(rotation>>16))>>10;

                    int speed = World.distance(World.velX,World.velY);
                    if(speed<8500) {
                        speed = 8500;
                    }
                    World.ballSprite.setAnimation(5, -1, false);
                    if (World.shadowSprite != null) {
                        World.shadowSprite.setAnimation(5, -1, false);
                    }
                    World.velX = (vx*speed)>>8;
                    World.velY = (vy*speed)>>8;


                    World.phase = 2;
                    World.bonusState = 0;

                    actionPending = false;
                }

                break;
        }
    }

    private static final void updateMovement(int i) {
        if (cooldown > 0) {
            cooldown = cooldown - i;
        }
        if (actionPending) {
            if (World.phase == 0) {
                checkStart();
            } else if (isPendingHit() && hasFlag(DCCrashers.upgradeBits, 32)) {
                consumeHit();
                World.phase = 4;

                // Only this aim path dismisses a popup while fadeRequested is set. Until then,
                // action presses leave that popup open.
                if(fadeRequested) {
                    DCCrashers.dismissPopup();
                    fadeRequested = false;
                }
            }

            // Each press dismisses the current popup and shows at most one queued message in its
            // place.
            if(!fadeRequested) {
                DCCrashers.dismissPopup();
                if(queuedMessage!=null) {
                    DCCrashers.showPopupText(queuedMessage);
                    DCCrashers.openPopup();

                    if(fadeDeferred) {
                        fadeRequested = true;
                    }
                    queuedMessage = null;
                }
            }

            actionPending = false;
        }
        int dx = 0;
        int dy = 0;
        // Gravity from tuning[4] is applied in every phase. Phase 0 then zeroes velY, and phase 2
        // adds tuning[4] a second time.
        World.velY += World.tuning[4] * i;
        if (World.phase == 0) {
            // During the run-up the camera point sits one eighth of the screen from the left edge,
            // or from the right edge when mirrored.
            World.camX = DCCrashers.screenWidth >> 3;
            World.camY = DCCrashers.screenHeight >> 3;

            if(World.isMirrored())
                World.camX = DCCrashers.screenWidth - World.camX;

            int bx = World.ballSprite.posX >> 16;
            int bmax = World.cellW * World.cols;
            // Running off the far end of the map restarts the run-up without costing a life.
            if( (World.isMirrored() && bx<0) || ((!World.isMirrored() && (bx>bmax)))) {
                resetStage(false);
            }
            World.velY = 0;
            dx = World.velX * ((World.maxVelX * i) >> 16);
            World.stepX = dx;
        } else if (World.phase == 1) {
            // In phase 1, velocity pointing backward along the run direction is zeroed.
            if (World.isMirrored()) {
                if (World.velX > 0) {
                    World.velX = 0;
                }
            } else {
                if (World.velX < 0) {
                    World.velX = 0;
                }
            }
            World.velY += World.tuning[2] * i;
            dx = World.velX * (((World.maxVelX * i) >> 16));
            dy = World.velY * (((World.maxVelY * i) >> 16));
        } else if (World.phase == 2) {
            World.velY += World.tuning[4] * i;
            dx = World.velX * ((World.maxVelX * i) >> 16);
            dy = World.velY * ((World.maxVelY * i) >> 16);
        }
        if (World.phase != 0) {
            // Eases the camera from the one-eighth point toward the center as spinTime falls from
            // 1024. For example, with width 240, dxx = 90, so spinTime 1024 gives camX 30 and 512
            // gives 75. Once spinTime is negative, the camera stays centered.
            if (World.spinTime >= 0) {
                int dxx = (DCCrashers.screenWidth >> 1) - (DCCrashers.screenWidth >> 3);
                int dyy = (DCCrashers.screenHeight >> 1) - (DCCrashers.screenHeight >> 3);
                World.camX = (DCCrashers.screenWidth >> 1) - ((dxx * World.spinTime) >> 10);
                World.camY = (DCCrashers.screenHeight >> 1) - ((dyy * World.spinTime) >> 10);
                World.spinTime = World.spinTime - i;

                if(World.isMirrored())
                    World.camX = DCCrashers.screenWidth - World.camX;
            } else {
                World.camX = DCCrashers.screenWidth >> 1;
                World.camY = DCCrashers.screenHeight >> 1;
            }
        }
        // Collision flags are cleared before the sweep, so stuckFrames counts steps that follow a
        // step with a collision.
        int scx = World.collideX;
        int scy = World.collideY;
        World.collideX = 0;
        World.collideY = 0;
        if ((scx != World.collideX) || (scy != World.collideY)) {
            ++World.stuckFrames;
        }
        World.hitIdx = -1;
        collided = false;
        int t = 0;
        // Phase 0 skips the sweep, so t stays 0 and the run-up never bounces.
        if (World.phase != 0) {
            // The box origin is offset by half of ballW and ballH, as in checkStart.
            t = World.sweep(World.ballSprite.posX - (World.ballW << 15), World.ballSprite.posY
                    - (World.ballH << 15), World.ballW, World.ballH, dx, dy, 1);
        }
        if (t != 0) {
            applyBounce(i);
        }
        // Saves the position from before this step's move.
        World.prevX = World.ballSprite.posX;
        World.prevY = World.ballSprite.posY;
        World.ballSprite.posX += World.stepX;
        World.ballSprite.posY += World.stepY;
        int v = World.velY;
        // The clamp runs after the move, so it limits velY for the next step.
        if (v < -World.tuning[23]) {
            World.velY = - (World.tuning[23]);
        } else if (v > World.tuning[23]) {
            World.velY = World.tuning[23];
        }
        World.ballSprite.advance(i);
        if (World.shadowSprite != null) {
            World.shadowSprite.advance(i);
        }
        // In phases 0 and 1 with the bonus active, a trail effect spawns at most once every 500
        // ms.
        if ((World.phase == 0 || World.phase == 1) && World.bonusActive && cooldown <= 0) {
            World.spawnEffect((World.ballSprite.posX >> 16) + World.randomInt(4) - 2,
                    (World.ballSprite.posY >> 16) + World.randomInt(4) - 2, 15);
            cooldown = 500;
        }
        // Up to 3 bounces are allowed, plus 2 for each of upgrade bits 1 and 128, for at most 7.
        // One bounce over the limit, a negative remainingTime or endRequested ends the shot: phase
        // 3 starts with spinTime 0 as the wait timer for tickState.
        int limit = 3;
        if (hasFlag(DCCrashers.upgradeBits, 1)) {
            limit+=2;
        }
        if(hasFlag(DCCrashers.upgradeBits,128)) {
            limit+=2;
        }
        if ((World.hitCount > limit) || (remainingTime < 0)
                || endRequested) {
            World.spinTime = 0;
            World.phase = 3;
            World.spawnEffect(World.ballSprite.posX >> 16, World.ballSprite.posY >> 16, 6);
            World.spawnEffect(World.ballSprite.posX >> 16, World.ballSprite.posY >> 16, 3);
            if (endRequested) {
                World.spawnEffect(World.ballSprite.posX >> 16, World.ballSprite.posY >> 16, 10);
            }
        }
    }

    /**
     * The first bounce in phase 1 switches to phase 2. Each axis that collided reverses with scale
     * tuning[n] / 256; for example, tuning[7] = 192 keeps 75% of velX. Every call counts toward
     * the bounce limit.
     */
    private static final void applyBounce(int i) {
        World.bonusState = 0;
        if (World.phase == 1) {
            World.phase = 2;
            World.ballSprite.setAnimation(3, 1, false);
            if (World.shadowSprite != null) {
                World.shadowSprite.setAnimation(3, 1, false);
            }
        }
        if (World.collideX != 0) {
            World.velX = - ((World.tuning[7] * World.velX) >> 8);
        }
        if (World.collideY != 0) {
            World.velY = - ((World.tuning[8] * World.velY) >> 8);
        }
        ++World.hitCount;
    }


    /**
     * Ends the round only when the score equals computeThreshold exactly. It awards the pending
     * bonus and sets state 2 so updateStage scores the round.
     */
    public static final boolean checkRoundOver() {
        if(World.computeThreshold()==World.getScore()) {

            awardBonus();
            state = 2;

            return true;
        }
        return false;
    }

    public static final void paintLives(Graphics g) {
        int todraw = livesLeft;
        // The lives count sits 15 px to the side of the spawn point (-15 when mirrored) and 19 px
        // below it.
        int mb = World.isMirrored() ? -15 : 15;
        int posy = (World.spawnY>>16) - World.anchorOffY + 19;
        int posx = (World.spawnX>>16) - World.anchorOffX + mb;

        digitSprites[2].draw(g, posx, posy);
        int width = 0;
        ImageLoader digits = digitSprites[3];

        // A two-digit count draws the tens at posx minus half a digit width and the ones at posx
        // plus that width. For example, 12 draws frames 1 and 2. A single digit is drawn at posx.
        if(todraw >= 10) {
            width = digits.getWidth()>>1;
            digits.setFrame(todraw/10);
            digits.draw(g, posx - width, posy);
        }
        digits.setFrame(todraw%10);
        digits.draw(g, posx + width, posy);

        World.drawLabel(g, World.getScore(), targetDistance, true, World.labelText);

    }

    /**
     * The last message waiting for the popup, or null when none is waiting.
     */
    public static String queuedMessage;
    public static boolean fadeDeferred;

    /**
     * Selects the paintStage and updateStage branch: 1 play, 2 scoring, 3 result, 6 meter, 7 fade,
     * 8 intro scroll.
     */
    public static int state;
    public static int bounceCount;
    /**
     * Set outside this class and cleared once consumed by updateMovement, the phase 4 aim or
     * resetStage.
     */
    public static boolean actionPending;
    public static int anchorX;
    public static int anchorY;
    public static boolean collided;

    /**
     * While set, action presses leave the current popup open; the phase 4 aim clears it.
     */
    public static boolean fadeRequested;

    /**
     * The target passed to drawLabel next to the score, chosen in loadStep step 11.
     */
    public static int targetDistance;

    /**
     * True once a popup has been opened; only loadStep step 10 clears it.
     */
    private static boolean messageShown;

    /**
     * Elapsed time in state 7, which drives the fade level in paintStage.
     */
    private static int fadeProgress;

    /**
     * Time left before the next bonus trail effect may spawn.
     */
    private static int cooldown;

    private static boolean endRequested;

    /**
     * Aim angle in 16.16; its integer part indexes World.sin and World.cos.
     */
    private static int rotation;

    private static int remainingTime;


    private static ImageLoader[] digitSprites;

    public static ImageLoader titleSprite;

    // Number of lives remaining this round.
    public static int livesLeft;

}
