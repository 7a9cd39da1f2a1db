/*
 * Runs one play scene on a J2ME Graphics canvas. A player ball (World.ballSprite) waits at a
 * swinging aim point near the spawn spot, while a second ball hangs on a rope from the pivot
 * targetX/targetY and swings as altitude rises and falls. When the swinging ball touches the
 * player ball, aimAt launches the player ball away from it, and moveBall flies it until it hits a
 * wall or leaves the world. loadStep must run its steps in order before update and render are
 * used; update then advances one frame according to state, and render draws the matching layers.
 * Every field is static and shared with World, DCCrashers and GameView. nextBall, respawnBall and
 * messageTimer together time each shot's end, the wait, and the next ball.
 */
import javax.microedition.lcdui.Graphics;

public class GameScene 
{
   /**
    * Set by nextBall and read by respawnBall, which takes a life only when this is true and then
    * clears it.
    */
   private static boolean lifePending;
   public static final short[] timingTable = new short[] {
      0, 0, 0, 0, 10, 10, 10, 10, 10, 10, 10, 10, 10, 
      10, 2, 0, 0
   };

   /**
    * Taken from DCCrashers.assetFrames in loadStep step 0; steps 2 to 4 pick sprite frames out of
    * it by index.
    */
   private static short[][] frameData;

   /**
    * Percent multiplier that aimAt applies to the launch force.
    */
   public static int speed;

   /**
    * 1 is play, 2 shows the retry dialog, 3 fades out and then loads; render treats 0 the same as
    * 1, and update does nothing in state 0.
    */
   public static int state;

   /**
    * Built by nextBall when no lives are left and no good shot was made; it is updated and drawn
    * only in state 2.
    */
   public static Dialog dialog;

   /**
    * Milliseconds spent in state 2 or 3; it stops growing at 1000 and drives the fade value in
    * render and the load start in update.
    */
   private static int stateTimer;

   /**
    * Pivot of the rope in 16.16 fixed point; it is shifted right by 16 before being used as a
    * pixel.
    */
   public static int targetX;

   public static int targetY;

   /**
    * 16.16 value whose integer part goes to World.sin and World.cos to place the swinging ball; it
    * starts at maxAltitude and is clamped so it never goes above it.
    */
   private static int altitude;
   /**
    * Subtracted from altitude each frame; release sets it to jumpForce << 13, gravity reduces it,
    * and contact zeroes it.
    */
   private static int verticalSpeed;
   /**
    * Distance from pivot to swinging ball, (cellW * scaleFactor) >> 2; the sin and cos products
    * are shifted right by 10 when it is applied.
    */
   private static int orbitRadius;
   /**
    * Half the side of the square contact box around the swinging ball; initLevel sets it to one
    * tile width.
    */
   private static int hitRadius;
   /**
    * Swinging ball position in whole world pixels, not fixed point.
    */
   private static int ballX;
   private static int ballY;
   /**
    * Milliseconds; while above zero, altitude and verticalSpeed are frozen. Contact sets it to
    * 256.
    */
   private static int cooldown;

   /**
    * Rest altitude in whole units; initLevel places the swinging ball here, and release can only
    * start from exactly this value.
    */
   public static int maxAltitude;
   public static int scaleFactor;
   public static int jumpForce;
   public static int gravity;

   /**
    * Spawn point in world pixels; the aim point, queued balls, HUD counter and stripes are all
    * placed relative to it.
    */
   public static int spawnX;
   public static int spawnY;

   /**
    * Aim swing width as a percent of a tile width in updateAim; respawnBall also uses its size and
    * sign for the random part of velY.
    */
   public static int launchSpread;

   /**
    * Percent rate that turns angleAccum into aim phase in updateAim; respawnBall also uses it as
    * the base of velY.
    */
   public static int baseAngle;

   public static int mode;

   /**
    * Milliseconds counted down from 700 after a shot ends. While it is zero or more, the next ball
    * is drawn sliding into place; the frame it drops below zero, respawnBall resets the ball.
    */
   private static int messageTimer;

   /**
    * Player ball velocity; moveBall scales it by maxVelX and maxVelY and by dt to get each frame's
    * step.
    */
   private static int velX;
   private static int velY;
   /**
    * Half a tile width; it sizes the player ball's boxes for contact and pickup tests.
    */
   private static int ballRadius;
   private static int shakeOffset;

   /**
    * False while the player ball waits at the aim point; set when the swinging ball strikes it.
    * initLevel and loadStep step 9 also set it so the ball stays inert until respawn.
    */
   public static boolean launched;

   /**
    * True once the current shot has finished; moveBall then stops moving the ball and drawSprites
    * stops drawing it until respawnBall clears it.
    */
   private static boolean shotEnded;

   private static boolean resultFlag;

   /**
    * Set when the ball touches a pickup during this shot; from then on the wall sweep is skipped,
    * and leaving the world rates the shot RESULT_FOUL instead of RESULT_GOOD.
    */
   private static boolean caught;

   /**
    * RESULT_ code chosen when a shot ends; drawSprites uses it to pick the status message.
    */
   private static int resultType;
   private static boolean hasTitle;

   /**
    * Loaded in loadStep step 11; subtitleText is the message shown for RESULT_FOUL.
    */
   public static String titleText;

   public static String subtitleText;

   public static String hintText;

   /**
    * Pixel position of the pickup drawn with sprites[14]; it is active only while upgrade bit 16
    * is set and input is not locked.
    */
   public static int powerUpX;

   public static int powerUpY;

   public static int spareX;

   /**
    * Pixel position of the pickup drawn with bonusSprite; it is active only while upgrade bit 32
    * is set and input is not locked.
    */
   public static int bonusX;

   public static int bonusY;

   public static int spareY;

   /**
    * Passed through to World.drawLabel when states 2 and 3 are rendered with input locked.
    */
   private static int titleFlags;

   /**
    * Balls left; initLevel sets the count, respawnBall lowers it when lifePending is set, and
    * drawHud and drawQueuedBalls show it.
    */
   public static int livesLeft;

   /**
    * Records which of the two flight animations is active, so setAnimation is called only when the
    * sign of velX changes.
    */
   private static boolean facingBack;

   /**
    * In states 2 and 3, update centers the camera on this point.
    */
   public static int cursorX;

   public static int cursorY;

   /**
    * When set in state 1 while the swinging ball rests at maxAltitude, updateTargetBall releases
    * it and clears this flag.
    */
   public static boolean awaitingRelease;

   /**
    * Stored at release as the sine of the aim angle shifted right by 2 and cast to a byte.
    */
   public static byte launchAngle;

   /**
    * Slots filled in loadStep steps 3 and 4: 1 is the pivot, 8 the HUD icon, 9 the digits, 14 a
    * pickup, 15 a queued ball, and WRECK_ICON the swinging ball.
    */
   private static ImageLoader[] sprites;
   private static ImageLoader spawnSprite;
   private static ImageLoader bonusSprite;

   static final int ANIM_IDLE = 1;

   static final int ANIM_FAST = 0;

   static final int ANIM_LEFT = 1;

   static final int ANIM_RIGHT = 1;

   static final int ANIM_HIT = 1;

   static final int ANIM_BLINK = 1;

   static final int ANIM_SPIN = 1;

   /**
    * Advances the two pickup animations under the same input and upgrade-bit tests that
    * drawSprites uses, so a pickup animates only while it can be drawn.
    */
   public static void updateSprites(int dt) {
      if (!DCCrashers.inputLocked) {
         if (BitFlags.hasFlag(DCCrashers.upgradeBits, 16)) {
            sprites[14].advance(dt);
         }
      }
      if (!DCCrashers.inputLocked) {
         if (BitFlags.hasFlag(DCCrashers.upgradeBits, 32)) {
            bonusSprite.advance(dt);
         }
      }
   }

   /**
    * Sets the launch velocity. Its size is the length of the current velocity scaled by speed
    * percent, and its direction points from (orgX, orgY) to (x >> 16, y >> 16), held as an 8-bit
    * fraction. Example: velocity (0, 7000) and speed 200 give force 14000; dx 30 and dy 40 give
    * length 50 and fractions 153 and 204, so velX becomes 8367 and velY 11156.
    */
   private static final void aimAt(int x, int y, int orgX, int orgY) {
      // ///////////////////////////////////////////////
      // set player direction velocity
      // ///////////////////////////////////////////////
      if (mode == GameScene.MODE_PROJECTILE) {
         velX = 0;
         velY = 7000;
      }

      int force = World.distance(velX, velY);
      // speed is a percentage. loadStep sets it to 200, which doubles the kept speed.
      force = force * speed / 100;

      int dx = (x >> 16) - orgX;
      int dy = (y >> 16) - orgY;
      int length = World.sqrt(dx * dx + dy * dy);
      // If the two points coincide, dividing by 1 leaves dx and dy at 0, so the ball gets zero
      // velocity instead of a divide by zero.
      if (length == 0) {
         length = 1;
      }
      dx = (dx << 8) / length;
      dy = (dy << 8) / length;
      velX = dx * force >> 8;
      velY = dy * force >> 8;
   }

   private static boolean tutorial;

   private static final void drawBackground(Graphics g) {
      World.draw(g);
   }

   /**
    * States 0 and 1 draw the play layers plus the popup. States 2 and 3 draw the same layers
    * without the popup, then add the dialog or the fade. The draw order matters: background,
    * stripes, sprites, HUD, then foreground.
    */
   public static final void render(Graphics g) {
      switch (state) {
         case 0:
         case 1:
         {
            drawBackground(g);
            drawGrid(g);
            drawSprites(g);
            drawHud(g);
            World.drawFront(g);
            DCCrashers.renderPopup(g);
         }
         break;
         case 2:
         case 3:
         {
            drawBackground(g);
            drawGrid(g);
            drawSprites(g);
            drawHud(g);
            World.drawFront(g);

            if (DCCrashers.inputLocked) {
               World.drawLabel(g, World.getScore(),
                     titleFlags, true, World.labelText);
            }

            if (state == 2) {
               World.drawScene(g, dialog, stateTimer);
            }
            else if (state == 3) {
               // The value falls as stateTimer grows: 255 at 0 ms and 255 - 128 = 127 at 500 ms.
               DCCrashers.drawEmpty(g, 255 - (stateTimer << 8) / 1000, 2);
            }
         }
         break;
      }
   }

   /**
    * Converts world positions to screen positions by subtracting World.anchorOffX and
    * World.anchorOffY. It draws the aim guide, the queued balls, any pickups and the player ball
    * first, then the rope, the pivot and the swinging ball, and last the result message.
    */
   public static final void drawSprites(Graphics g) {
      ///////////////////////////////////////////////
      // draw normal gameplay elements
      ///////////////////////////////////////////////
      int sx = World.anchorOffX;
      int sy = World.anchorOffY;
      // The pivot is 16.16 fixed point, so it is shifted to pixels before the camera offset is
      // taken off.
      int px = (targetX >> 16) - sx;
      int py = (targetY >> 16) - sy;
      if (mode == GameScene.MODE_TOP_DOWN) {
         drawVerticalAim(g);
      }
      else if (mode == GameScene.MODE_LEFT_RIGHT) {
         drawAimLine(g);
      }

      drawQueuedBalls(g);

      if (mode == GameScene.MODE_PROJECTILE) {
         spawnSprite.draw(g, GameScene.spawnX - World.anchorOffX,
               GameScene.spawnY - World.anchorOffY);
      }
      if (!DCCrashers.inputLocked) {
         if (BitFlags.hasFlag(DCCrashers.upgradeBits, 16)) {
            sprites[14].draw(g, powerUpX - World.anchorOffX, powerUpY - World.anchorOffY);
         }
      }
      if (!DCCrashers.inputLocked) {
         if (BitFlags.hasFlag(DCCrashers.upgradeBits, 32)) {
            bonusSprite.draw(g, bonusX - World.anchorOffX, bonusY - World.anchorOffY);
         }
      }

      // The player ball is drawn only while a shot is live. Before launch, its frame is chosen
      // from the aim angle; after launch, its flight animation is chosen from the sign of velX.
      if (!shotEnded) {
         if ((mode == MODE_LEFT_RIGHT) && !launched) {
            int angleVal = angle;
            // Folds the 0 to 255 angle into 0 to 128 so both halves of the swing map to the same
            // frames; 128 / 19 is 6, so the frame is 3 to 9. Example: angle 200 folds to 55,
            // giving index 2 and frame 5.
            if (angleVal > 128) {
               angleVal = 255 - angleVal;
            }
            int rotateIdx = angleVal / 19;
            World.ballSprite.setAnimation(ANIM_RIGHT, 0, false);
            World.ballSprite.setFrame(rotateIdx + 3);
         }
         else if (mode == MODE_TOP_DOWN && !launched) {
            int rotateIdx;
            if (((angle + 64) & 0xff) > 128) {
               rotateIdx = 0;
            }
            else {
               rotateIdx = 0;
            }

            World.ballSprite.setAnimation(ANIM_LEFT, 0, false);
            World.ballSprite.setFrame(rotateIdx);
         }
         else {
            if (launched) {
               // A velX of exactly zero counts as moving backward and selects the ANIM_SPIN
               // animation.
               if (velX > 0) {
                  if (facingBack) {
                     facingBack = false;
                     World.ballSprite.setAnimation(ANIM_FAST, 100000,
                           false);
                  }
               }
               else {
                  if (!facingBack) {
                     facingBack = true;
                     World.ballSprite.setAnimation(ANIM_SPIN, 100000,
                           false);
                  }
               }
            }
         }
         int ax = (World.ballSprite.posX >> 16) - sx;
         int ay = (World.ballSprite.posY >> 16) - sy;
         World.ballSprite.draw(g, ax, ay);
      }

      // draw the rope to the ball

      g.setColor(0x110F0E);
      // A dark core line is drawn first, then lighter lines offset by one and two pixels, which
      // gives the rope thickness and a highlight.
      g.drawLine(px, py, ballX - sx, ballY - sy);
      g.setColor(0x3D3025);
      g.drawLine(px - 1, py, ballX - sx - 1, ballY - sy);
      g.drawLine(px, py - 1, ballX - sx, ballY - sy - 1);

      g.setColor(0x5B462D);
      g.drawLine(px, py - 2, ballX - sx, ballY - sy - 2);

      sprites[1].draw(g, px, py);
      // ballX and ballY are already pixels, so only the camera offset is taken off.
      sprites[GameScene.WRECK_ICON].draw(g, ballX - sx, ballY - sy);

      ///////////////////////////////////////////////
      // draw messages about the current status
      ///////////////////////////////////////////////
      if (!DCCrashers.inputLocked) {
         // The message stays up while the respawn countdown runs, and for the whole fade in state
         // 3.
         if (messageTimer > 0 || state == 3) {
            switch (resultType) {
               case GameScene.RESULT_FOUL:
                  drawMessage(g, subtitleText);
                  break;
               case GameScene.RESULT_GOOD:

                  g.setColor(0, 0xff, 0);
                  g.drawString("\u975e\u5e38\u597d!",
                        GameView.getScreenWidth() / 2 - 20,
                        GameView.getScreenHeight() / 2, 20);

                  break;
               case GameScene.RESULT_MISS:

                  g.setColor(0, 0xff, 0);
                  g.drawString("你失误了!", GameView.getScreenWidth() / 2 - 20,
                        GameView.getScreenHeight() / 2, 20);
                  break;
            }
         }
      }
   }

   /**
    * Centers the text on the screen with label font 0, anchored at its horizontal center and
    * baseline.
    */
   private static final void drawMessage(Graphics g, String msg) {
      int centerX = DCCrashers.screenWidth >> 1;
      int centerY = DCCrashers.screenHeight >> 1;

      DCCrashers.labels[0].drawString(g, msg, centerX, centerY,
            Graphics.HCENTER | Graphics.BASELINE);
   }

   private static final void updateEffects(int dt) {
      World.updateEffects(dt);
   }

   private static final void clearState() {

   }

   /**
    * Called when a shot ends. With no lives left and usesLife set: if no shot was made, a
    * retry dialog opens (state 2); otherwise the shot count is stored and the level closes (state
    * 3). In every other case a 700 ms message plays, and respawnBall consumes the life afterwards.
    */
   private static void nextBall(boolean usesLife) {
      if (DCCrashers.inputLocked) {
         isPaused();
      }

      // With lives left, or when the shot never used a life, the shot ends with a 700 ms wait
      // instead of ending the level.
      if (livesLeft == 0 && usesLife) {
          if (World.goodShots == 0)
          {
             dialog = DCCrashers.createPopup(null, GameView.getText(84));
             dialog.setOption(202, 0);
             dialog.setOption(13, 1);
             stateTimer = 0;
             dialog.reset();
             state = 2;
          }
         else
         {
            BitFlags.livesLeft = World.goodShots;
            state = 3;
         }
      }
      else {
         messageTimer = 700;
         // moveBall passes launched here, so a ball that left the world before it was struck costs
         // no life. initLevel passes true, so its first respawn takes one life off the starting
         // count.
         lifePending = usesLife;
      }
   }

   /**
    * Draws a two-pixel line from the spawn spot to the swinging aim point in two colours, the
    * second shifted by one pixel.
    */
   public static final void drawAimLine(Graphics g) {
      int sx = World.anchorOffX;
      int sy = World.anchorOffY;

      g.setColor(0x906E37);
      g.drawLine(spawnX - sx - 1, spawnY - sy,
            aimX - sx - 1, aimY - sy);
      g.setColor(0x422A0B);
      g.drawLine(spawnX - sx, spawnY - sy, aimX - sx,
            aimY - sy);
   }

   /**
    * Same as drawAimLine, but the line is vertical: it stays in the spawn column and only aimY
    * moves.
    */
   public static final void drawVerticalAim(Graphics g) {
      int sx = World.anchorOffX;
      int sy = World.anchorOffY;

      g.setColor(0x906E37);
      g.drawLine(spawnX - sx - 1, spawnY - sy,
            spawnX - sx - 1, aimY - sy);
      g.setColor(0x422A0B);
      g.drawLine(spawnX - sx, spawnY - sy, spawnX - sx,
            aimY - sy);
   }

   /**
    * Resets the world and shows at most one unlock popup, then sets lives and allocates the
    * per-shot pickup arrays. It places the swinging ball at rest, computes the first aim point and
    * queues the first ball through nextBall.
    */
   public static final void initLevel() {
      stateTimer = 0;

      // Starting phase for updateAim; the first call below uses 256 * baseAngle / 100.
      angleAccum = 256;

      World.reset();
      World.clearEffects();

      if (DCCrashers.inputLocked) {
         World.renderMode = 3;
      }
      else {
         World.renderMode = 2;
      }
      // This is an else-if chain, so a single call shows at most one popup, the first whose flag
      // is still false. Each flag is set when its popup is shown, so that popup never returns.
      if (!DCCrashers.levelUnlocked[1]) {
         DCCrashers.levelUnlocked[1] = true;
         // open a pop up!
         DCCrashers.showPopupText(GameView.getText(71));
         DCCrashers.openPopup();
      }

      else if (!DCCrashers.levelUnlocked[13]
            && BitFlags.hasFlag(DCCrashers.upgradeBits, 2))
      {
         DCCrashers.levelUnlocked[13] = true;
         DCCrashers.showPopupText(GameView.getText(76));
         DCCrashers.openPopup();
      }
      else if (!DCCrashers.levelUnlocked[14]
            && BitFlags.hasFlag(DCCrashers.upgradeBits, 4))
      {
         DCCrashers.levelUnlocked[14] = true;
         DCCrashers.showPopupText(GameView.getText(77));
         DCCrashers.openPopup();
      }
      else if (!DCCrashers.levelUnlocked[15]
            && BitFlags.hasFlag(DCCrashers.upgradeBits, 16))
      {
         DCCrashers.levelUnlocked[15] = true;
         DCCrashers.showPopupText(GameView.getText(78));
         DCCrashers.openPopup();
      }

      state = 1;

      // Base of 7 balls; upgrade bit 2 adds 2 and bit 4 adds 3, so with both the count is 12.
      livesLeft = 7;
      livesLeft += BitFlags.hasFlag(DCCrashers.upgradeBits, 2) ? 2 : 0;
      livesLeft += BitFlags.hasFlag(DCCrashers.upgradeBits, 4) ? 3 : 0;

      World.goodShots = 0;
      // Per-shot pickup records, indexed by World.goodShots, which is reset above.
      World.bonusFlags = new boolean[GameScene.livesLeft + 1];
      GameScene.resultType = RESULT_NONE;
      World.bonusCounts = new int[GameScene.livesLeft + 1];

      // The swinging ball starts at rest at the top, where awaitingRelease can release it.
      GameScene.altitude = GameScene.maxAltitude << 16;
      GameScene.verticalSpeed = 0;
      GameScene.cooldown = 0;
      // Example: cellW 16 and scaleFactor 8 give an orbit radius of 32 pixels.
      GameScene.orbitRadius = (World.cellW * GameScene.scaleFactor) >> 2;
      GameScene.hitRadius = World.cellW;
      GameScene.ballRadius = World.cellW >> 1;
      GameScene.ballX = (GameScene.targetX >> 16) +
            ((GameScene.orbitRadius * World.sin(GameScene.altitude >> 16)) >> 10);
      GameScene.ballY = (GameScene.targetY >> 16) +
            ((GameScene.orbitRadius * World.cos(GameScene.altitude >> 16)) >> 10);
      updateAim(0);
      GameScene.nextBall(true);
      // With shotEnded and launched set, the ball is hidden and cannot be struck until respawnBall
      // clears both flags at the end of nextBall's 700 ms wait.
      GameScene.shotEnded = true;
      GameScene.launched = true;
      if (GameScene.mode == GameScene.MODE_LEFT_RIGHT) {
         // A messageTimer of 0 drops below zero on the next frame with a positive dt, so in
         // left-right mode the first ball appears at once.
         GameScene.messageTimer = 0;
      }

      GameScene.awaitingRelease = false;

      // While set, moveBall clamps the ball at the top and left edges instead of ending the shot;
      // the first respawn that costs a life clears it.
      GameScene.tutorial = (GameScene.mode == GameScene.MODE_TUTORIAL);

   }

   /**
    * Aim point in world pixels, recomputed by updateAim each frame in top-down and left-right
    * modes.
    */
   private static int aimX;

   private static int aimY;

   private static int angleAccum;

   /**
    * Low 8 bits of the aim phase, 0 to 255; it drives the aim swing, the pre-launch ball frame and
    * launchAngle.
    */
   private static int angle;

   /**
    * Moves the player ball one frame and handles its end. It returns true when the shot ended this
    * frame, either by hitting a wall after launch or by leaving the world.
    */
   private static final boolean moveBall(int dt) {
      final int WORLD_W = World.worldWidth << 16;
      final int WORLD_H = World.worldHeight << 16;

      int orgY = velY;
      // In projectile mode the ball bounces. Below the spawn line it is clamped and sent up at
      // 4000; before launch, more than 50 pixels above the line (100 << 15 in 16.16) it is sent
      // back down at 4000.
      if (GameScene.mode == GameScene.MODE_PROJECTILE) {
         int limit = GameScene.spawnY << 16;

         if (World.ballSprite.posY > limit) {
            World.ballSprite.posY = limit;
            velY = -4000;
            // After the floor bounce velY is -4000 and orgY 4000, so their average below is 0 and
            // the ball holds still for the frame of the bounce.
            orgY = -velY;

            spawnSprite.setFrame(0);
         }
         else if (!launched) {
            if (World.ballSprite.posY < (limit - (100 << 15))) {
               World.ballSprite.posY = (limit - (100 << 15));
               velY = 4000;
               orgY = velY;
            }
         }
      }

      // update actor position
      int x = velX * ((World.maxVelX * dt) >> 16);
      // maxVelX and maxVelY are per-tile speeds prepared in loadStep step 2; multiplying by dt
      // and shifting by 16 scales them to this frame.
      int y = ((velY + orgY) >> 1) * ((World.maxVelY * dt) >> 16);

      // While the ball sits waiting at the aim point, holdAtAimPoint pins it there, so no movement
      // may be applied.
      if (holdAtAimPoint(dt)) {
         x = 0;
         y = 0;
      }

      // While the shot is over, the ball neither moves nor collides, and the method returns false.
      if (!shotEnded) {
         // clear the collision results
         World.collideX = World.collideY = 0;
         World.hitIdx = -1;

         // hs is a quarter of a tile width; the swept box is hs pixels square, centered on the
         // ball. With cellW 16 it is a 4-pixel box.
         int hs = GameScene.ballRadius >> 1;
         int hit = 0;

         // The wall sweep runs only after launch and before a pickup, so an unlaunched or caught
         // ball passes through walls.
         if (!caught) {

            if (launched) {
               hit = World.sweep(
                     (World.ballSprite.posX
                           - ((hs >> 1) << 16)),
                     (World.ballSprite.posY
                           - ((hs >> 1) << 16)),
                     hs, hs,
                     x,
                     y, 2);
            }
         }
         // Result codes 0 and 3 from sweep are not treated as a hit; any other code ends the
         // shot as a miss at the contact point.
         if (hit != 0 && hit != 3) {
            // The effect is placed at the contact point and moved hs pixels sideways: right when
            // collideX is negative, otherwise left.
            int cx = (World.ballSprite.posX + World.stepX) >> 16;
            int cy = (World.ballSprite.posY + World.stepY) >> 16;
            cx -= World.collideX < 0 ? -hs : hs;
            clearState();
            resultType = GameScene.RESULT_MISS;
            nextBall(true);
            shotEnded = true;
            World.spawnEffect(cx, cy, 3);
            return true;
         }

         World.ballSprite.posX += x;
         World.ballSprite.posY += y;

         // Clamping here keeps the top and left edges from ending a tutorial shot; right and
         // bottom exits still end it.
         if (GameScene.tutorial) {
            if (World.ballSprite.posX < 0) {
               World.ballSprite.posX = 0;
            }

            if (World.ballSprite.posY < 0) {
               World.ballSprite.posY = 0;
            }
         }

         // check actor against the level boundaries
         if ((World.ballSprite.posX < 0) ||
               (World.ballSprite.posX > WORLD_W) ||
               (World.ballSprite.posY < 0) ||
               (World.ballSprite.posY > WORLD_H)) {
            shotEnded = true;

            if (launched) {
               World.goodShots++;

               if (caught) {
                  clearState();
                  resultType = GameScene.RESULT_FOUL;
               }
               else {
                  clearState();
                  resultType = GameScene.RESULT_GOOD;
               }
            }
            else {
               clearState();
               resultType = GameScene.RESULT_NONE;
            }

            nextBall(launched);
            return true;
         }
      }

      return false;
   }

   /**
    * Milliseconds counted down from 750 after each respawn; drawQueuedBalls uses it to slide the
    * waiting balls and pick their frame.
    */
   private static int effectTimer;
   public final static int[][] levelTable = null;
   /**
    * Per-frame physics for state 1. It runs the respawn timers, may release the swinging ball, and
    * integrates altitude. It then moves the player ball, recomputes the swinging ball's position,
    * tests contact between the two in substeps, and last tests both pickups.
    */
   private static final void updateTargetBall(int dt) {
      ////////////////////////////////////////////////////////////////////////
      // orbit update
      ////////////////////////////////////////////////////////////////////////

      if (GameScene.mode == GameScene.MODE_PROJECTILE) {
         spawnSprite.advance(dt);
      }

      GameScene.respawnBall(dt);
      //update cooldown timer
      if (GameScene.cooldown > 0) {
         GameScene.cooldown -= dt;
      }

      // Release happens only in state 1, only while the swinging ball rests exactly at
      // maxAltitude, and only if awaitingRelease is set.
      if ((GameScene.state == 1) &&
            (GameScene.altitude == (GameScene.maxAltitude << 16)) &&
            awaitingRelease) {
         GameScene.verticalSpeed = GameScene.jumpForce << 13;
         GameScene.launchAngle = (byte) (World.sin(angle & 0xff) >> 2);
         GameScene.awaitingRelease = false;
         DCCrashers.dismissPopup();
      }

      // update altitude
      if (GameScene.cooldown <= 0) {
         // Gravity lowers verticalSpeed each frame and verticalSpeed lowers altitude, so after
         // release altitude drops, then rises back until the clamp below stops it.
         GameScene.verticalSpeed -= (GameScene.gravity * dt);
         GameScene.altitude -= (GameScene.verticalSpeed * dt);
      }

      // The clamp both caps altitude and zeroes verticalSpeed, so the swinging ball comes to rest
      // at the top, ready for the next release.
      if ((GameScene.altitude >> 16) > GameScene.maxAltitude) {
         GameScene.altitude = (GameScene.maxAltitude << 16);
         GameScene.verticalSpeed = 0;
      }

      // cache actor position for check
      int ox = World.prevX = World.ballSprite.posX;
      int oy = World.prevY = World.ballSprite.posY;

      // update projectile position
      boolean hit = GameScene.moveBall(dt);

      final int MAX_RECAST = 5;
      // interpolate player's pos
      int pdx = ox;
      int pdy = oy;

      // interpolate ball's position
      int rbx = GameScene.ballX;
      int rby = GameScene.ballY;
      GameScene.ballX = (GameScene.targetX >> 16)
            + (GameScene.orbitRadius
                  * World.sin(-GameScene.altitude >> 16)
                  >> 10);
      GameScene.ballY = (GameScene.targetY >> 16)
            + (GameScene.orbitRadius
                  * World.cos(-GameScene.altitude >> 16)
                  >> 10);
      // Per-substep motion of the swinging ball in 16.16, truncated to whole pixels when added. A
      // 10-pixel move gives 2 pixels per substep; a 3-pixel move gives 0, so the ball then stays
      // at its old position for all five checks.
      int nbx = ((GameScene.ballX - rbx) << 16) / MAX_RECAST;
      int nby = ((GameScene.ballY - rby) << 16) / MAX_RECAST;

      // Swept check: player and ball are both walked through five substeps. A fast pass cannot
      // skip over the ball between two frames. It is skipped after a hit, once launched, or
      // while the ball rests on top.
      if (!hit && !GameScene.launched
            && GameScene.altitude != (GameScene.maxAltitude << 16)) {
         int dx = (World.ballSprite.posX - pdx) / MAX_RECAST;
         int dy = (World.ballSprite.posY - pdy) / MAX_RECAST;

         for (int i = 0; i < MAX_RECAST; i++) {
            // Compares a box of side 2 * hitRadius around the swinging ball with a box of side 2 *
            // ballRadius around the player ball at this substep.
            if (World.intersects(
                  rbx - GameScene.hitRadius,
                  rby - GameScene.hitRadius,
                  GameScene.hitRadius << 1,
                  GameScene.hitRadius << 1,

                  (pdx >> 16) - GameScene.ballRadius,
                  (pdy >> 16) - GameScene.ballRadius,

                  GameScene.ballRadius << 1,

                  GameScene.ballRadius << 1)) {
               // the player collided with the ball
               aimAt(pdx, pdy, rbx, rby);

               World.ballSprite.posX = pdx;
               World.ballSprite.posY = pdy;
               GameScene.ballX = rbx;
               GameScene.ballY = rby;

               GameScene.launched = true;

               verticalSpeed = 0;

               if (GameScene.velX > 0) {
                  GameScene.facingBack = false;
                  World.ballSprite.setAnimation(ANIM_FAST, 100000,
                        false);
               }
               else {
                  GameScene.facingBack = true;
                  World.ballSprite.setAnimation(ANIM_SPIN, 100000,
                        false);
               }

               GameScene.cooldown = 256;
               break;
            }

            pdx += dx;
            pdy += dy;

            rbx += nbx >> 16;
            rby += nby >> 16;
         }
      }

      // Touching a pickup spawns an effect, marks the shot as caught, and records the pickup for
      // the current shot index.
      if (!DCCrashers.inputLocked) {
         if (BitFlags.hasFlag(DCCrashers.upgradeBits, 16)) {
            int size = (GameScene.ballRadius << 1);
            if (World.overlaps(
                  (World.ballSprite.posX >> 16) -
                        GameScene.ballRadius,

                  (World.ballSprite.posY >> 16) - GameScene.ballRadius,

                  size,
                  size,
                  powerUpX,
                  powerUpY,
                  sprites[14])) {
               World.spawnEffect(GameScene.powerUpX,
                     GameScene.powerUpY, 3);

               caught = true;

               shakeOffset = 0;
               // Pickups are recorded per shot. The arrays have livesLeft + 1 entries, so
               // World.goodShots must stay within the starting lives.
               World.bonusFlags[World.goodShots] = true;

            }
         }
      }
      if (!DCCrashers.inputLocked) {
         if (BitFlags.hasFlag(DCCrashers.upgradeBits, 32)) {
            // The bonus counts 2 when upgrade bit 256 is set, otherwise 1; it is stored per shot
            // in World.bonusCounts.
            int br = BitFlags.hasFlag(DCCrashers.upgradeBits, 256) ? 2 : 1;
            int size = GameScene.ballRadius << 1;
            if (World.overlaps(
                  (World.ballSprite.posX >> 16) -
                        GameScene.ballRadius,

                  (World.ballSprite.posY >> 16) - GameScene.ballRadius,

                  size,
                  size,
                  bonusX,
                  bonusY,
                  bonusSprite)) {
               World.spawnEffect(bonusX,
                     bonusY,
                     3);

               caught = true;

               shakeOffset = 0;
               World.bonusCounts[World.goodShots] = br;

            }
         }
      }

   }

   /**
    * Advances one frame: popup, pickup animations and effects first, then the current state. State
    * 1 runs play and makes the camera follow the ball. State 2 restarts the level when input bit
    * 0x10 or 0x200 is set. State 3 waits out its timer. States 2 and 3 then fall through to the
    * timer and cursor-centered camera below.
    */
   public static final void update(int dt) {
      // update popup
      DCCrashers.updatePopup(dt);

      updateSprites(dt);

      updateEffects(dt);

      switch (state) {
         case 1:
            if (mode == GameScene.MODE_LEFT_RIGHT || mode == GameScene.MODE_TOP_DOWN) {
               GameScene.updateAim(dt);
            }

            World.ballSprite.advance(dt);
            GameScene.updateTargetBall(dt);

            // The camera target is the ball position minus half the screen, which keeps the ball
            // centered.
            int t = World.ballSprite.posX >> 16;
            int p = World.ballSprite.posY >> 16;
            World.scrollTo(t -
                  (DCCrashers.screenWidth >> 1),
                  p - (DCCrashers.screenHeight >> 1), dt);

            World.updateScroll(dt);
            return;
         case 2:
            dialog.update(dt);

            if ((DCCrashers.inputFlags & 0x10) != 0 || (DCCrashers.inputFlags & 0x200) != 0) {
               GameView.stopSound();
               GameView.playSound(9, 0);
               initLevel();
               // Both input bits are cleared after the restart so the same press does not trigger
               // it again on the next frame.
               DCCrashers.inputFlags &= ~0x10;
               DCCrashers.inputFlags &= ~0x200;
            }
            break;
         case 3:

            break;
         default:
            return;
      }

      // stateTimer stops growing once it reaches 1000; from then on, each frame in state 3 calls
      // startLoading.
      if (stateTimer < 1000) {
         stateTimer += dt;
      }
      else if (state == 3) {
         DCCrashers.startLoading(1002);
      }

      World.updateScroll(dt);
      int t = GameScene.cursorX;
      int p = GameScene.cursorY;
      World.scrollTo(t -
            (DCCrashers.screenWidth >> 1),
            p - (DCCrashers.screenHeight >> 1), dt);
   }

   // keeps the ball on the aim point until it is launched
   private static final boolean holdAtAimPoint(int dt) {
      // Left-right mode pins both coordinates to the aim point; top-down pins only Y, so X stays
      // where respawn placed it. Both reset the velocity to (0, 7000), which is the base force
      // aimAt scales at launch. Returning true makes moveBall discard this frame's step.
      if (mode == MODE_LEFT_RIGHT) {
         if (!launched) {
            World.ballSprite.posX = aimX << 16;
            World.ballSprite.posY = aimY << 16;
            velX = 0;
            velY = 7000;
            return true;
         }
      }
      else if (mode == MODE_TOP_DOWN && !launched) {
         World.ballSprite.posY = aimY << 16;
         velX = 0;
         velY = 7000;
         return true;
      }
      return false;
   }

   /**
    * angle is the low 8 bits of a phase, so one full swing takes 256 steps. aimX is spawn's column
    * and aimY starts two tiles below spawn. It then swings by launchSpread percent of a tile width
    * times the sine. In left-right mode it only swings downward, because the deviation is folded to be positive.
    */
   public static final void updateAim(int dt) {
      angleAccum += dt;

      // Example: angleAccum 1000 and baseAngle 50 give phase 500, so angle is 500 & 0xff = 244.
      int phase = angleAccum
            * baseAngle / 100;
      aimX = spawnX;
      aimY = spawnY;

      angle = phase & 0xff;
      aimY += (World.cellH << 1);

      int deviation = (((World.cellW * (launchSpread)) / 100)
            * World.sin(angle)
            >> (10)
            ) ;
      if (mode == MODE_LEFT_RIGHT && deviation < 0) {
         deviation = -deviation;
      }
      aimY += deviation;
   }

   /**
    * Counts down effectTimer and messageTimer. When messageTimer drops below zero, the player is
    * put back at spawn for the next ball. A life is used only if the previous nextBall call marked
    * the shot as using a life.
    */
   private static void respawnBall(int dt) {
      // effectTimer is decremented only while it is zero or more, so it stops just below zero and
      // drawQueuedBalls then draws the row at rest.
      if (effectTimer >= 0) {
         effectTimer -= dt;
      }

      if (messageTimer >= 0) {
         messageTimer -= dt;

         if (messageTimer < 0) {
            World.ballSprite.posX = (spawnX << 16);
            // The ball is centered vertically on the spawn line, half its sprite height above
            // spawnY.
            World.ballSprite.posY = ((spawnY - (World.ballSprite.getHeight() >> 1))
                  << 16);
            GameScene.velX = 0;
            // The shift binds after the addition, so this is (baseAngle plus or minus a random
            // part) << 5; for example, baseAngle 10 with a random part of 2 and negative
            // launchSpread gives (10 - 2) << 5 = 256.
            GameScene.velY = baseAngle
                  + (World.randomInt(Math.abs(launchSpread)) * (launchSpread < 0 ? -1
                  : 1)) << 5;

            // Clearing these flags makes the new ball live: it is drawn, it moves, and it can be
            // struck.
            GameScene.launched = GameScene.shotEnded = GameScene.resultFlag = false;

            if (mode == MODE_LEFT_RIGHT) {
               World.ballSprite.setAnimation(ANIM_RIGHT, -1, false);
            }
            else {
               World.ballSprite.setAnimation(ANIM_IDLE, 0, false);
            }

            // Starts the 750 ms slide of the waiting balls in drawQueuedBalls.
            effectTimer = 750;
            caught = false;

            if (lifePending) {
               livesLeft--;
               lifePending = false;
               if (GameScene.tutorial) {
                  GameScene.tutorial = false;
               }
            }

         }
      }
   }

   /**
    * Staged setup driven by step number. Step 0 resets state, 1 to 4 load level data and sprites,
    * 5 starts the level, 7 to 11 prepare tiles, view, menus and texts; only 12 returns true.
    * frameData is set in step 0 and read by steps 2 to 4, so that order must be kept.
    */
   public static final boolean loadStep(int step) {
      // Any step number without a case, including 6, does nothing and returns false.
      switch (step) {
         case 0:
            if (World.stageData == null) {
               World.stageData = new short[34];
            }
            World.prepareStageData();

            speed = 200;

            resultType = RESULT_NONE;

            frameData = DCCrashers.assetFrames;

            stateTimer = 0;

            break;

         case 1:
            try {
               // The base layer is loaded once and kept, while the stage map is loaded again on
               // every call of step 1.
               if (World.baseLayer == null) {
                  World.loadData(GameView.openStream(131072), 0, true,
                        0);
                  GameView.onSelect(4);
               }

               World.loadData(GameView.openStream(131072),
                     DCCrashers.getStageMap(), false,
                     1);
               GameView.onSelect(4);

            }
            catch (Exception e) {
            }
            break;
         case 2:
            // Per-tile speed limits for moveBall; for example, cellW 16 gives 192 << 9 = 98304.
            World.maxVelX = World.cellW * 12 << 9;
            World.maxVelY = World.cellH * 12 << 9;
            facingBack = true;
            World.ballSprite = new ImageLoader(new short[][] {frameData[11], frameData[19]}, false);
            break;
         case 3:
            // The array holds 24 slots so that WRECK_ICON, index 23, fits; it is allocated once
            // and reused.
            if (sprites == null) {
               sprites = new ImageLoader[24];
            }
            sprites[1] = new ImageLoader(frameData[12], false);
            if (spawnSprite == null) {
               spawnSprite = new ImageLoader(ImageLoader.loadFrame(720909), false);
            }
            break;
         case 4:
            sprites[8] = new ImageLoader(frameData[20], false);
            sprites[9] = new ImageLoader(frameData[21], false);
            sprites[14] = new ImageLoader(frameData[2], true);
            sprites[15] = new ImageLoader(frameData[17], true);
            sprites[WRECK_ICON] = new ImageLoader(frameData[3], false);
            if (bonusSprite == null) {
               bonusSprite = new ImageLoader(ImageLoader.loadFrame(720917), true);
            }
            break;
         case 5:
            GameScene.initLevel();
            break;
         case 7:
            World.setupTiles();

            break;
         case 8:
            if (DCCrashers.inputLocked) {
               World.loadNext();
            }
            break;

         case 9: {
            // Marks the ball as finished so it stays hidden and still until the first respawn,
            // then moves the camera straight to it with a dt of 0.
            launched = true;
            shotEnded = true;
            resultFlag = false;

            int cx = World.ballSprite.posX >> 16;
            int cy = World.ballSprite.posY >> 16;

            World.scrollTo(cx - (DCCrashers.screenWidth >> 1),
                  cy - (DCCrashers.screenHeight >> 1), 0);
            break;
         }

         case 10:
            DCCrashers.rebuildMenu();
            World.meterTicks = 0;

            break;
         case 11:
            hasTitle = true;
            titleText = GameView.getText(2);
            subtitleText = GameView.getText(32);
            hintText = GameView.getText(21);
            break;

         case 12:
            return true;

      }

      return false;
   }

   /**
    * Draws seven 2-pixel stripes from the left screen edge, starting at the spawn line, each
    * narrower than the one before. The step n follows 1, 4, 10, 22, 46, 94, so the widths are w,
    * w-1, w-5, w-15, w-37, w-83 and w-177. Projectile mode draws no stripes.
    */
   private static final void drawGrid(Graphics g) {
      if (mode == MODE_PROJECTILE) {
         return;
      }

      int width = GameScene.spawnX - World.anchorOffX;
      int y = GameScene.spawnY - World.anchorOffY;

      int stripeH = 2;

      g.setColor(0x345565);
      int lim = 7;
      int n = 1;
      for (int i = 0; i < lim; i++) {
         g.fillRect(0, y, width, stripeH);
         y += (stripeH);
         width -= (n);
         n = (n + 1) << 1;
      }
   }

   /**
    * Draws the row of waiting balls left of the spawn spot, 1.5 tiles apart, and the ball sliding
    * into play during the respawn wait.
    */
   private static void drawQueuedBalls(Graphics g) {
      // draw remaining balls
      int dist = 30 * World.cellW / 20;
      // As many balls as fit between the left screen edge and the spawn spot, plus two, capped at
      // livesLeft. Example: spawn 100 pixels on screen and cellW 16 give dist 24 and 100 / 24 + 2
      // = 6.
      int count = Math.min((GameScene.spawnX - World.anchorOffX) / dist + 2, GameScene.livesLeft);
      int first = 0;
      // During the wait, the first queued ball is drawn moving between the spawn spot and the aim
      // point. At 700 ms it sits at the spawn end and at 0 at the aim end; 350 ms puts it halfway.
      // The loop then starts at 1 so that ball is not drawn twice.
      if (messageTimer >= 0) {
         first = 1;

         int startX;
         int startY;

         int endX;
         int endY;
         if (mode == MODE_PROJECTILE) {
            endX = spawnX - World.anchorOffX;
            endY = spawnY - World.anchorOffY;
            startX = endX;
            startY = endY - 10;
         }
         else {
            if (mode == MODE_TOP_DOWN) {
               startX = spawnX - World.anchorOffX;
            }
            else {
               startX = aimX - World.anchorOffX;
            }

            startY = aimY - World.anchorOffY;

            endX = spawnX - World.anchorOffX;

            endY = spawnY - World.anchorOffY - 22;
         }

         int x = startX +
               ((endX - startX) * messageTimer)
                     /
                     700;
         int y = startY +
               ((endY - startY) * messageTimer)
                     /
                     700;

         World.ballSprite.setAnimation(ANIM_BLINK, 1, false);
         World.ballSprite.setFrame(0);
         World.ballSprite.draw(g, x, y);
      }

      int flicker = 0;
      int row = 0;
      int frameIdx = 0;

      // After a respawn, the row starts one spacing to the left and slides back as effectTimer
      // falls: 750 gives a full dist and 375 gives half. frameIdx runs 2, 1, 0 because 750 / 251
      // is 2.
      if (GameScene.effectTimer >= 0) {
         flicker = GameScene.effectTimer * dist / 750;

         row = 1;

         frameIdx = GameScene.effectTimer / 251;
      }

      for (int i = first; i < count; i++) {
         int x = GameScene.spawnX - i * dist - flicker - World.anchorOffX;

         if (mode == GameScene.MODE_LEFT_RIGHT || mode == GameScene.MODE_TOP_DOWN) {
            x -= 8;
         }

         int y = GameScene.spawnY - World.anchorOffY;

         switch (row) {
            case 1:

               sprites[15].setFrame(frameIdx);
               sprites[15].draw(g, x, y);
               break;

            case 0:
               sprites[15].draw(g, x, y);
               break;
         }
      }
   }

   public static boolean isPaused() {
      return
            false;
   }

   /**
    * Draws the ball icon and a one- or two-digit count of livesLeft near the spawn spot, shifted
    * by an offset that depends on the mode.
    */
   private static final void drawHud(Graphics g) {
      ////////////////////////////////////////////////////////////////////////
      // draw remaining balls
      ////////////////////////////////////////////////////////////////////////

      int count = GameScene.livesLeft;
      int adjustX = 0;
      int adjustY = 0;
      if (mode == MODE_TUTORIAL) {
         adjustX = -(World.cellW);
         adjustY = 4;
      }
      else if (mode == MODE_PROJECTILE) {
         adjustX = 40;
         adjustY = -10;
      }
      else {
         adjustX = -(World.cellW << 1);
         adjustY = 4;
      }

      int n = GameScene.spawnX - World.anchorOffX + (adjustX);
      int m = GameScene.spawnY - World.anchorOffY + (adjustY);

      sprites[8].draw(g, n, m);

      // draw the counter
      int half = 0;
      ImageLoader digits = sprites[9];

      // With two digits, the tens digit is drawn half a digit width to the left and the ones digit
      // half a width to the right; 12 draws frames 1 and 2.
      if (count >= 10) {
         half = ((digits.getWidth() >> 1));
         digits.setFrame(count / 10);
         digits.draw(g, n - half, m);
      }

      digits.setFrame(count % 10);
      digits.draw(g, n + half, m);
   }

   public final static byte DEFAULT_TYPE = 0;

   public final static byte EMPTY_A = -99;
   public final static byte EMPTY_B = -99;
   public final static byte EMPTY_C = -99;
   public final static byte EMPTY_D = -99;

   public final static byte MAX_A = 40+26;
   public final static byte MAX_B = 10+27;

   public final static byte[][] spriteTable =
         {
                {1, DEFAULT_TYPE, 0},
                {2, DEFAULT_TYPE, 1},
                {3, 6, 1},
                {4, 7, 1},
                {5, 8, 1},
                {6, DEFAULT_TYPE, 1},
                {7, DEFAULT_TYPE, 1},
                {8, DEFAULT_TYPE, 1},
                {12, 12, 0},
             {13, 13, 0},
         };

   /**
    * Returns the first column of the given row of levelTable.
    */
   public static int getLevelValue(int l) {
      return levelTable[l][0];
   }

   /**
    * Uses the first column of levelTable when the table exists; without it, the index itself is
    * compared with DEFAULT_TYPE.
    */
   public static boolean isDefaultType(int l) {
      if (levelTable != null) {
         return levelTable[l][0] == 0;
      }
      else {
         return l == DEFAULT_TYPE;
      }
   }

   public static boolean isLocked(int l) {
      return false;
   }

   public final static int MODE_TUTORIAL = 0;
   public final static int MODE_TOP_DOWN = 2;
   public final static int MODE_LEFT_RIGHT = 1;
   public final static int MODE_PROJECTILE = 3;

   public final static int RESULT_NONE = 0;
   public final static int RESULT_FOUL = 1;
   public final static int RESULT_GOOD = 2;
   public final static int RESULT_MISS = 3;

   /**
    * Slot in sprites used to draw the swinging ball at ballX and ballY.
    */
   public final static int WRECK_ICON = 23;

}
