import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The level: maps, camera, collision, effects, score and the result panel. Static, used by
 * GameScene (stage 1), BitFlags (stage 2) and DCCrashers. Units are map pixels, 16.16 where the
 * callers shift by 16; angles 0..255 are a full turn.
 */
public class World {
    // level table from the pack: [level][0 stage-1 map, 1 stage-2 map]
    public static int[][] levelMaps;
    // 17 ambient sparks as x, y pairs; the callers allocate it
    public static short[] stageData;
    // cells of map 0, the parallax backdrop; null until loaded
    public static byte[] baseLayer;
    /**
     * Its posX and posY are read as 16.16 and shifted by 16 for pixels.
     */
    public static ImageLoader ballSprite;
    public static ImageLoader shadowSprite;
    // result panel: 202 retry left, 203 map right, or option 1 after a recorded result
    public static Dialog panel;
    // HUD prefix; null draws the numbers alone
    public static String labelText;

    // stage-2 ball: phase 0 run-up, 1 launched, 2 bouncing, 3 ended, 4 aiming
    public static int phase;
    public static int spinTime;
    public static int velX;
    public static int velY;
    public static int camX;
    public static int camY;
    /**
     * Set by mode-2 loads in 16.16; setupView and updateCamera shift it back to pixels.
     */
    public static int spawnX;
    public static int spawnY;
    public static int ballW;
    public static int ballH;
    public static int[] tuning;
    public static int collideX;
    public static int collideY;
    public static int stepX;
    public static int stepY;
    public static int prevX;
    public static int prevY;
    public static int lastVelX;
    public static int lastVelY;
    public static int hitIdx;
    public static int hitCount;
    public static int stuckFrames;
    public static int hitLevel;
    public static int level2Hits;
    public static int level3Hits;
    public static int level4Hits;
    public static int goodShots;
    public static int bonusState;
    public static int bonusCount;
    public static int meterValue;
    public static int meterTicks;
    public static int missCount;
    public static int renderMode;
    public static int cols;
    // stage 1 hands these to stage 2: per good shot, a power-up taken and the bonus count
    public static boolean[] bonusFlags;
    public static int[] bonusCounts;
    public static boolean bonusActive;
    public static boolean bonusMode;
    public static boolean levelWon;
    public static boolean finalWin;
    public static boolean replay;
    public static boolean pendingRestart;
    // anchorOff is the view's top-left in the map; worldWidth/Height the map size
    public static int anchorOffX;
    public static int anchorOffY;
    public static int cellW;
    public static int cellH;
    public static int worldWidth;
    public static int worldHeight;
    public static int maxVelX;
    public static int maxVelY;
    // 1 while a camera scroll runs
    public static int scrolling;
    // pass distance in cells
    public static int levelGoal;

    private static byte[] cells;
    private static int rows;
    private static int sky;
    private static int tileSlot;
    private static int mapIndex;
    private static int mapMode;
    private static int mirrored;
    private static int threshold;
    private static int baseCols;
    private static int baseRows;
    private static int baseCellW;
    private static int baseCellH;
    private static ImageLoader tiles;
    private static int fromX;
    private static int fromY;
    private static int toX;
    private static int toY;
    private static int scrollTime;
    private static int scrollTotal;
    // best distance from the spawn in pixels, and the units added by spawn(7, n)
    private static int best;
    private static int extra;
    private static final int FX = 8;
    private static ImageLoader[] fx = new ImageLoader[FX];
    private static int[] fxX = new int[FX];
    private static int[] fxY = new int[FX];
    private static int[] fxLeft = new int[FX];
    private static int fxNext;
    private static int sparkLeft;
    private static int sparkTop;
    private static int sparkTime;
    private static int resultScore;
    private static final Random rnd = new Random();

    // a quarter sine, 0..64, scaled to 1024
    private static final short[] SIN = {
        0, 25, 50, 75, 100, 125, 150, 175, 200, 224, 249, 273, 297, 321, 345, 369, 392, 415, 438,
        460, 483, 505, 526, 548, 569, 590, 610, 630, 650, 669, 688, 706, 724, 742, 759, 775, 792,
        807, 822, 837, 851, 865, 878, 891, 903, 915, 926, 936, 946, 955, 964, 972, 980, 987, 993,
        999, 1004, 1009, 1013, 1016, 1019, 1021, 1023, 1024, 1024
    };

    /**
     * a & 255 wraps any angle, negatives too. The table covers 0..64, 64..127 reads it backwards
     * and 128..255 is the first half negated. sin(192) = -sin(64) = -1024.
     */
    public static int sin(int a) {
        a &= 255;
        if (a < 64) {
            return SIN[a];
        }
        if (a < 128) {
            return SIN[128 - a];
        }
        return -sin(a - 128);
    }

    public static int cos(int a) {
        // A quarter turn ahead. The mask in sin wraps a + 64 past 255, so cos(200) = sin(264 &
        // 255) = sin(8) = 200.
        return sin(a + 64);
    }

    public static int sqrt(int n) {
        // Floor of the root, and 0 for n <= 0: sqrt(10) = 3.
        return (int) lsqrt(n);
    }

    /** sqrt(a*a + b*b) in long, so no square overflows. */
    public static int distance(int a, int b) {
        return (int) lsqrt((long) a * a + (long) b * b);
    }

    /**
     * Integer root bit by bit. bit starts at the largest power of four not above n, and each step
     * fixes one bit of r. For lsqrt(10), bit is 4 then 1, and r ends at 3.
     */
    private static long lsqrt(long n) {
        if (n <= 0) {
            return 0;
        }
        long r = 0;
        long bit = 1L << 62;
        while (bit > n) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (n >= r + bit) {
                n -= r + bit;
                r = (r >> 1) + bit;
            } else {
                r >>= 1;
            }
            bit >>= 2;
        }
        return r;
    }

    /** 0..n-1, 0 for n <= 0. */
    public static int randomInt(int n) {
        // >>> 1 clears the sign bit, so the remainder is never negative.
        return n <= 0 ? 0 : (rnd.nextInt() >>> 1) % n;
    }

    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // The tests are strict. Boxes that only share an edge, or have zero width or height, never
        // intersect.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /** The box against the sprite's current frame, anchored at its centre at (px, py). */
    public static boolean overlaps(int x, int y, int w, int h, int px, int py, ImageLoader sprite) {
        int sw = sprite.getWidth();
        int sh = sprite.getHeight();
        return intersects(x, y, w, h, px - (sw >> 1), py - (sh >> 1), sw, sh);
    }

    /** Floor division, so pixels left of or above the map give negative cells. */
    private static int div(int px, int size) {
        // div(-1, 16) = -1 and div(-17, 16) = -2, where plain / gives 0 and -1. size must be above
        // 0.
        return px >= 0 ? px / size : (px + 1) / size - 1;
    }

    public static void init() {
        try {
            // A read failure is ignored. levelMaps is then null, or rows not yet read hold 0.
            DataInputStream in = GameView.openStream(131072);
            levelMaps = new int[in.readUnsignedByte()][2];
            for (int i = 0; i < levelMaps.length; i++) {
                levelMaps[i][0] = in.readUnsignedByte();
                levelMaps[i][1] = in.readUnsignedByte();
            }
            in.close();
        } catch (IOException e) {
        }
    }

    /**
     * Reads map index of the pack. base keeps it as the backdrop only; otherwise it becomes the
     * current map, and mode 1 hands its parameters to GameScene, mode 2 to the stage-2 fields.
     */
    public static void loadData(DataInputStream in, int index, boolean base, int mode) throws IOException {
        // Header first: a count of two-byte entries and one more byte, neither used here.
        in.skipBytes(in.readUnsignedByte() * 2);
        in.readUnsignedByte();
        // Each map record starts with its length as a short, so earlier maps are skipped by
        // length.
        for (int i = 0; i < index; i++) {
            in.skipBytes(in.readShort());
        }
        // The chosen map's own length.
        in.readShort();
        int c = in.readUnsignedByte();
        int r = in.readUnsignedByte();
        int w = in.readUnsignedByte();
        int h = in.readUnsignedByte();
        int colour = in.readInt();
        int slot = in.readUnsignedByte();
        // Cells row by row at r * cols + c. In sweep, 0 is empty, 1 solid and any other value a
        // target.
        byte[] data = new byte[c * r];
        in.readFully(data);
        int[] p = new int[in.readUnsignedByte()];
        for (int i = 0; i < p.length; i++) {
            p[i] = in.readInt();
        }
        // The stream is closed here, so every call needs a fresh one.
        in.close();
        // No field is assigned before this point, so a read error above leaves the previous map
        // whole. A base load never touches the current map.
        if (base) {
            baseLayer = data;
            baseCols = c;
            baseRows = r;
            baseCellW = w;
            baseCellH = h;
            return;
        }
        cells = data;
        cols = c;
        rows = r;
        cellW = w;
        cellH = h;
        worldWidth = c * w;
        worldHeight = r * h;
        sky = colour;
        tileSlot = slot;
        mapIndex = index;
        mapMode = mode;
        // Mode 1 needs at least 17 parameters and mode 2 at least 31; other modes ignore them.
        if (mode == 1) {
            GameScene.spawnX = p[0];
            GameScene.spawnY = p[1];
            // Only the target is put in 16.16 here; the other values pass as stored.
            GameScene.targetX = p[2] << 16;
            GameScene.targetY = p[3] << 16;
            GameScene.maxAltitude = p[4];
            GameScene.scaleFactor = p[5];
            GameScene.jumpForce = p[6];
            GameScene.gravity = p[7];
            GameScene.launchSpread = p[8];
            GameScene.baseAngle = p[9];
            GameScene.mode = p[10];
            GameScene.powerUpX = p[11];
            GameScene.powerUpY = p[12];
            GameScene.bonusX = p[13];
            GameScene.bonusY = p[14];
            GameScene.cursorX = p[15];
            GameScene.cursorY = p[16];
        } else if (mode == 2) {
            spawnX = p[0] << 16;
            spawnY = p[1] << 16;
            mirrored = p[2];
            levelGoal = p[3];
            threshold = p[4];
            ballW = p[5];
            ballH = p[6];
            tuning = new int[24];
            // Parameters 7..30 become tuning.
            System.arraycopy(p, 7, tuning, 0, 24);
        }
    }

    /** The map after the current one, in the same mode. */
    public static void loadNext() {
        try {
            // loadData assigns only after a full read, so the current map stays if the next one
            // fails.
            loadData(GameView.openStream(131072), mapIndex + 1, false, mapMode);
        } catch (IOException e) {
        }
    }

    public static void clearWorld() {
        cells = null;
        tiles = null;
        // With 0 cols and rows, cell() answers 0 everywhere. sweep then meets no cells, and
        // drawTerrain returns on the null cells.
        cols = rows = 0;
    }

    /** The view centred on the spawn. */
    public static void setupView() {
        scrolling = 0;
        anchorOffX = clampX((spawnX >> 16) - (DCCrashers.screenWidth >> 1));
        anchorOffY = clampY((spawnY >> 16) - (DCCrashers.screenHeight >> 1));
    }

    /** The map's tileset: frame = cell - 1. */
    public static void setupTiles() {
        // Uses the tileSlot of the last non-base loadData, so call this after it.
        tiles = new ImageLoader(DCCrashers.assetFrames[tileSlot], false);
    }

    /** Keeps the map, the sprites and what stage 1 hands to stage 2. */
    public static void reset() {
        scrolling = 0;
        clearEffects();
        sparkLeft = sparkTop = sparkTime = 0;
        best = extra = 0;
        level2Hits = level3Hits = level4Hits = 0;
        hitLevel = hitCount = bonusCount = 0;
    }

    public static void prepareStageData() {
        // 34 shorts make 17 x, y pairs, so stageData must hold that many.
        for (int i = 0; i < 34; i += 2) {
            stageData[i] = (short) randomInt(DCCrashers.screenWidth);
            stageData[i + 1] = (short) randomInt(DCCrashers.screenHeight);
        }
        clearEffects();
    }

    public static void clearEffects() {
        for (int i = 0; i < FX; i++) {
            fx[i] = null;
        }
    }

    /** The panel first offers retry and map, as the failed round needs. */
    public static void startRound() {
        panel = DCCrashers.createPopup(null, null);
        panel.setOption(202, 0);
        panel.setOption(203, 1);
        best = extra = 0;
    }

    private static int clampX(int x) {
        // A map narrower than the screen gives a negative upper bound, and max then pins the view
        // at 0.
        return Math.max(0, Math.min(x, worldWidth - DCCrashers.screenWidth));
    }

    private static int clampY(int y) {
        return Math.max(0, Math.min(y, worldHeight - DCCrashers.screenHeight));
    }

    /** A clamped target for the view, reached linearly over ms (0 jumps). */
    public static void scrollTo(int x, int y, int ms) {
        toX = clampX(x);
        toY = clampY(y);
        if (ms <= 0) {
            anchorOffX = toX;
            anchorOffY = toY;
            scrolling = 0;
            return;
        }
        fromX = anchorOffX;
        fromY = anchorOffY;
        scrollTime = 0;
        scrollTotal = ms;
        scrolling = 1;
    }

    public static void updateScroll(int dt) {
        if (scrolling == 0) {
            return;
        }
        scrollTime += dt;
        if (scrollTime >= scrollTotal) {
            anchorOffX = toX;
            anchorOffY = toY;
            scrolling = 0;
        } else {
            // Linear: going from 0 to 100 over 500 ms gives 40 after 200 ms.
            anchorOffX = fromX + (toX - fromX) * scrollTime / scrollTotal;
            anchorOffY = fromY + (toY - fromY) * scrollTime / scrollTotal;
        }
    }

    /**
     * Runs a set scroll; otherwise in phases 0..2 keeps the ball at screen point (camX, camY). In
     * flight (phases 1, 2) it keeps the best distance from the spawn, leftwards when mirrored.
     */
    public static void updateCamera(int dt) {
        if (scrolling != 0) {
            // A set scroll takes over the camera until it ends.
            updateScroll(dt);
            return;
        }
        // Phases 3 and 4 leave the view where it is.
        if (phase > 2) {
            return;
        }
        anchorOffX = clampX((ballSprite.posX >> 16) - camX);
        anchorOffY = clampY((ballSprite.posY >> 16) - camY);
        if (phase > 0) {
            // Subtracting in 16.16 then shifting gives whole pixels. Mirrored levels run
            // leftwards, so the sign flips.
            int d = (mirrored != 0 ? spawnX - ballSprite.posX : ballSprite.posX - spawnX) >> 16;
            // best only grows; reset and startRound set it back to 0.
            if (d > best) {
                best = d;
            }
        }
    }

    private static int cell(int c, int r) {
        // Outside the map counts as empty. This also keeps a cleared map from reading its null
        // cells.
        return c < 0 || r < 0 || c >= cols || r >= rows ? 0 : cells[r * cols + c];
    }

    /** Code of a blocking cell (1 solid, 2 target); a target counts unless only testing. */
    private static int hit(int c, int r, int mode) {
        // Only called for a nonzero cell inside the map, so hitIdx is a valid index.
        int v = cell(c, r);
        hitIdx = r * cols + c;
        if (v == 1) {
            return 1;
        }
        // Any code above 1 is a target. hitLevel keeps the highest code met, and bonusCount adds
        // one per target cell, so a box touching two target cells counts two.
        if (mode != 0) {
            hitLevel = Math.max(hitLevel, v);
            bonusCount++;
        }
        return 2;
    }

    /**
     * Moves the box (16.16 top-left, w x h px) by dx, then dy, against the cells it newly enters
     * (outside the map is free). stepX/Y get the move allowed, collideX/Y the blocked directions,
     * hitIdx the cell hit. Returns 0 free, 1 solid, 2 target block. Mode 0 tests the box where it
     * stands and counts nothing.
     */
    public static int sweep(int x, int y, int w, int h, int dx, int dy, int mode) {
        int code = 0;
        collideX = collideY = 0;
        hitIdx = -1;
        // Cells under the box, scanned row by row. The first nonzero one decides, and collideX/Y
        // stay 0.
        if (mode == 0) {
            for (int r = div(y >> 16, cellH); r <= div((y >> 16) + h - 1, cellH); r++) {
                for (int c = div(x >> 16, cellW); c <= div((x >> 16) + w - 1, cellW); c++) {
                    if (cell(c, r) != 0) {
                        return hit(c, r, 0);
                    }
                }
            }
            return 0;
        }
        // Moves default to the full request and are cut only on a block.
        stepX = dx;
        stepY = dy;
        int s = dx > 0 ? 1 : -1;
        // The leading edge in 16.16: the box's last subpixel when moving right, its left edge
        // otherwise.
        int edge = dx > 0 ? x + (w << 16) - 1 : x;
        int r0 = div(y >> 16, cellH);
        int r1 = div((y + (h << 16) - 1) >> 16, cellH);
        int to = div((edge + dx) >> 16, cellW);
        // Columns after the one holding the edge, up to the one it would reach. If the edge stays
        // in its column the loop is empty, and dx 0 skips it.
        for (int c = div(edge >> 16, cellW) + s; dx != 0 && c != to + s; c += s) {
            for (int r = r0; r <= r1; r++) {
                if (cell(c, r) != 0) {
                    // Every row of the column is tested before the break, so all blocking cells
                    // there count. max makes a target win over a solid.
                    code = Math.max(code, hit(c, r, mode));
                    collideX = s;
                }
            }
            if (collideX != 0) {
                // Stops the edge just short of cell c. Take cellW 16 and a box at x 20 px with w
                // 11: its edge is in pixel 30. A dx of 10 px reaches column 2; if that blocks,
                // stepX is 1 px and the right edge sits on pixel 31. Moving left, the edge lands
                // on the first pixel right of cell c.
                stepX = s > 0 ? (c * cellW << 16) - 1 - edge : ((c + 1) * cellW << 16) - edge;
                break;
            }
        }
        // The vertical pass tests the columns the box holds after the horizontal move.
        x += stepX;
        s = dy > 0 ? 1 : -1;
        edge = dy > 0 ? y + (h << 16) - 1 : y;
        int c0 = div(x >> 16, cellW);
        int c1 = div((x + (w << 16) - 1) >> 16, cellW);
        to = div((edge + dy) >> 16, cellH);
        for (int r = div(edge >> 16, cellH) + s; dy != 0 && r != to + s; r += s) {
            for (int c = c0; c <= c1; c++) {
                if (cell(c, r) != 0) {
                    code = Math.max(code, hit(c, r, mode));
                    collideY = s;
                }
            }
            if (collideY != 0) {
                // Same rule as the columns: the box stops on the row just short of the blocking
                // one.
                stepY = s > 0 ? (r * cellH << 16) - 1 - edge : ((r + 1) * cellH << 16) - edge;
                break;
            }
        }
        return code;
    }

    /** Kinds 3, 6, 10, 15 play the frame sets of asset slots 9, 14, 13, 15 once. */
    public static void spawnEffect(int x, int y, int kind) {
        // Any other kind uses slot 15.
        short[] set = DCCrashers.assetFrames[kind == 3 ? 9 : kind == 6 ? 14 : kind == 10 ? 13 : 15];
        int i = fxNext;
        // Eight slots are used in turn, so a ninth effect replaces the oldest.
        fxNext = (fxNext + 1) % FX;
        fx[i] = new ImageLoader(set, false);
        fx[i].setAnimation(0, 1, false);
        fxX[i] = x;
        fxY[i] = y;
        fxLeft[i] = 0;
        // A frame set is 3 header shorts, with set[2] the frame count, then 7 shorts per frame
        // ending in its duration. The effect lives for the sum of those durations.
        for (int f = 0; f < set[2]; f++) {
            fxLeft[i] += set[3 + f * 7 + 6];
        }
    }

    public static void updateEffects(int dt) {
        for (int i = 0; i < FX; i++) {
            if (fx[i] != null) {
                fx[i].advance(dt);
                fxLeft[i] -= dt;
                // Freed once the total time of its frames has run.
                if (fxLeft[i] <= 0) {
                    fx[i] = null;
                }
            }
        }
    }

    /**
     * Sparks keep their place against the view at half (odd ones a quarter) of its movement and
     * fall one pixel every 80 ms.
     */
    public static void updateSparks(int dt, int left, int top) {
        sparkLeft = left;
        sparkTop = top;
        // Odd entries are y. The remainder carries over, so a dt of 200 drops sparks 2 px and
        // keeps 40 ms.
        for (sparkTime += dt; sparkTime >= 80; sparkTime -= 80) {
            for (int i = 1; i < 34; i += 2) {
                stageData[i]++;
            }
        }
    }

    public static void drawFront(Graphics g) {
        for (int i = 0; i < FX; i++) {
            if (fx[i] != null) {
                fx[i].draw(g, fxX[i] - anchorOffX, fxY[i] - anchorOffY);
            }
        }
        if (stageData == null) {
            return;
        }
        int sw = DCCrashers.screenWidth;
        int sh = DCCrashers.screenHeight;
        g.setColor(0xfff0a0);
        for (int i = 0; i < 17; i++) {
            // Even sparks move at half the view's movement and are 1 px; odd ones move at a
            // quarter and are 2 px.
            int k = 1 + (i & 1);
            // Java's % keeps a negative sign, hence the + sw. With x 5 and view left 100, 5 - 50 =
            // -45, drawn at 131 on a 176 px screen.
            int x = (stageData[i << 1] - (sparkLeft >> k)) % sw;
            int y = (stageData[(i << 1) + 1] - (sparkTop >> k)) % sh;
            g.fillRect(x < 0 ? x + sw : x, y < 0 ? y + sh : y, k, k);
        }
    }

    /**
     * Sky colour, then the backdrop's cells as a silhouette of 3/4 the sky colour, repeated
     * sideways at half the view's movement, its bottom on the screen's bottom when the view is at
     * the map's bottom.
     */
    public static void drawBackground(Graphics g) {
        int sw = DCCrashers.screenWidth;
        int sh = DCCrashers.screenHeight;
        g.setColor(sky);
        g.fillRect(0, 0, sw, sh);
        if (baseLayer == null) {
            return;
        }
        // Half plus a quarter of each channel. The masks clear bits that would shift into the next
        // channel: 0x8040c0 gives 0x603090.
        g.setColor(((sky & 0xfefefe) >> 1) + ((sky & 0xfcfcfc) >> 2));
        int bw = baseCols * baseCellW;
        // At anchorOffY = worldHeight - sh the backdrop's bottom is on the screen's bottom. Views
        // higher in the map move it down at half rate.
        int oy = sh - baseRows * baseCellH + ((worldHeight - sh - anchorOffY) >> 1);
        // anchorOffX is never negative, so ox starts between -(bw - 1) and 0. Copies are laid
        // until past the right edge.
        int ox = -((anchorOffX >> 1) % bw);
        for (ox -= ox > 0 ? bw : 0; ox < sw; ox += bw) {
            for (int i = 0; i < baseLayer.length; i++) {
                int x = ox + i % baseCols * baseCellW;
                // Columns off screen are skipped; rows are drawn regardless.
                if (baseLayer[i] != 0 && x > -baseCellW && x < sw) {
                    g.fillRect(x, oy + i / baseCols * baseCellH, baseCellW, baseCellH);
                }
            }
        }
    }

    /** The visible cells, frame = cell - 1. */
    public static void drawTerrain(Graphics g) {
        if (cells == null) {
            return;
        }
        // The visible range is clipped to the map. Floor division keeps a view left of or above
        // the map correct.
        int c1 = Math.min(cols - 1, div(anchorOffX + DCCrashers.screenWidth - 1, cellW));
        int r1 = Math.min(rows - 1, div(anchorOffY + DCCrashers.screenHeight - 1, cellH));
        for (int r = Math.max(0, div(anchorOffY, cellH)); r <= r1; r++) {
            for (int c = Math.max(0, div(anchorOffX, cellW)); c <= c1; c++) {
                int v = cells[r * cols + c];
                if (v != 0) {
                    tiles.setFrame(v - 1);
                    tiles.draw(g, c * cellW - anchorOffX, r * cellH - anchorOffY);
                }
            }
        }
    }

    public static void draw(Graphics g) {
        drawBackground(g);
        drawTerrain(g);
    }

    /** The dialog opens from a centre band over the first 300 ms of t. */
    public static void drawScene(Graphics g, Dialog d, int t) {
        if (d == null || t <= 0) {
            return;
        }
        if (t >= 300) {
            d.draw(g);
            return;
        }
        // The caller's clip is saved and restored; clipRect intersects with it.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // With sh 220 and t 150, the band is 110 px tall from y 55.
        int h = DCCrashers.screenHeight * t / 300;
        g.clipRect(0, (DCCrashers.screenHeight - h) >> 1, DCCrashers.screenWidth, h);
        d.draw(g);
        g.setClip(cx, cy, cw, ch);
    }

    /** "text score/target" centred at the top, on a dark box when boxed is set. */
    public static void drawLabel(Graphics g, int score, int target, boolean boxed, String text) {
        StringBuffer b = new StringBuffer();
        if (text != null) {
            b.append(text).append(' ');
        }
        String s = b.append(score).append('/').append(target).toString();
        // 6 px of padding around the text for the box.
        int w = g.getFont().stringWidth(s) + 6;
        int x = DCCrashers.screenWidth >> 1;
        if (boxed) {
            g.setColor(0x202020);
            g.fillRect(x - (w >> 1), 2, w, g.getFont().getHeight() + 2);
        }
        g.setColor(0xffffff);
        g.drawString(s, x, 3, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * The result panel with a row of three stars for value; the box and bar flags are off in
     * every call.
     */
    public static void drawMeter(Graphics g, Dialog d, int value, boolean box, boolean stars, boolean bar) {
        d.draw(g);
        if (!stars) {
            return;
        }
        // Stars measure value against levelGoal and the full-star threshold.
        int n = calcStars(value, levelGoal, computeThreshold());
        int y = DCCrashers.screenHeight * 3 / 4;
        for (int i = 0; i < 3; i++) {
            int x = (DCCrashers.screenWidth >> 1) + (i - 1) * 24;
            g.setColor(i < n ? 0xffd700 : 0x606060);
            // Each star is two triangles, one up and one down. Stars sit 24 px apart at 3/4 of the
            // screen height.
            g.fillTriangle(x, y - 9, x - 8, y + 5, x + 8, y + 5);
            g.fillTriangle(x, y + 9, x - 8, y - 4, x + 8, y - 4);
        }
    }

    /** The failed-round banner slides in from the left over 400 ms of t: distance against goal. */
    public static void drawBar(Graphics g, int t) {
        int sw = DCCrashers.screenWidth;
        int y = (DCCrashers.screenHeight >> 1) - 20;
        // x runs linearly from -sw to 0, so t 200 puts the banner half on screen.
        int x = t >= 400 ? 0 : sw * t / 400 - sw;
        g.setColor(0x802020);
        g.fillRect(x, y, sw, 40);
        g.setColor(0xffffff);
        g.drawString("\u5931\u8d25", x + (sw >> 1), y + 2, Graphics.HCENTER | Graphics.TOP);
        g.drawString(new StringBuffer("\u8ddd\u79bb ").append(getScore()).append('/').append(levelGoal)
                .toString(), x + (sw >> 1), y + 20, Graphics.HCENTER | Graphics.TOP);
    }

    /** Best distance in whole cells plus spawned units, capped at the full-star distance. */
    public static int getScore() {
        // 250 px with 16 px cells is 15 cells. The cap keeps extra from going past full stars.
        return Math.min(best / cellW + extra, threshold);
    }

    public static int computeThreshold() {
        return threshold;
    }

    /** 0 below g, 1 at g, rising to 3 at t. */
    public static byte calcStars(int s, int g, int t) {
        // t <= g always returns above, so the division only runs with t - g > 0. With g 10, t 30
        // and s 20, stars are 1 + 20 / 20 = 2.
        if (s < g) {
            return 0;
        }
        if (s >= t) {
            return 3;
        }
        return (byte) (1 + 2 * (s - g) / (t - g));
    }

    /** Fills the panel for a passed round: distance counts up from 0, option 1 goes on. */
    public static void recordResult(int s, int g, int t) {
        resultScore = s;
        meterValue = meterTicks = 0;
        // panel is the one startRound made.
        panel.setTitle(calcStars(s, g, t) == 3 ? "\u5b8c\u7f8e!" : "\u6210\u529f!", null, 1);
        panel.setOption(1, 0);
        panel.setOption(-1, 1);
        replay = true;
        // A restart follows only when finalWin was set before this call.
        pendingRestart = finalWin;
        // Shows the distance row at 0 at once.
        updateResult(0);
    }

    /** Counts meterValue up to the score, one cell per 40 ms. */
    public static void updateResult(int dt) {
        meterTicks += dt;
        // 200 ms in gives 5, and never more than the score.
        meterValue = Math.min(resultScore, meterTicks / 40);
        // Item 1 is added again on every call with the current count.
        panel.addItem(1, 1, new StringBuffer("\u8ddd\u79bb ").append(meterValue).append('/')
                .append(levelGoal).toString(), (Image[]) null, -1);
        panel.update(dt);
    }

    /** Kind 7 adds n distance units (the stage cheat). */
    public static void spawn(int kind, int n) {
        if (kind == 7) {
            extra += n;
        }
    }

    public static boolean isMirrored() {
        return mirrored != 0;
    }
}
