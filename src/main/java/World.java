import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;

/** SKELETON: replaced by the real class. */
public class World {
    public static int[][] levelParams;
    public static short[] stageData;
    public static short[] baseLayer;
    public static ImageLoader ballSprite, shadowSprite;
    public static Dialog panel;
    public static String labelText;
    public static int phase, spinTime, velX, velY, camX, camY, spawnX, spawnY, ballHalfW, ballHalfH;
    public static int[] tuning;
    public static int collideX, collideY, stepX, stepY, prevX, prevY, lastVelX, lastVelY, hitIdx, hitCount, stuckFrames, hitLevel;
    public static int statA, statB, statC, bonusBase, bonusState, bonusCount, meterValue, meterTicks, missCount, renderMode, cols;
    public static boolean[] bonusFlags;
    public static int[] bonusCounts;
    public static boolean bonusActive, bonusMode, levelWon, finalWin, replay, pendingRestart;
    public static int anchorOffX, anchorOffY, cellW, cellH, viewX, viewY, maxVelX, maxVelY, roundOver, levelGoal;

    public static void init() {}
    public static void loadData(DataInputStream in, int index, boolean base, int mode) {}
    public static void clearWorld() {}
    public static void setupView() {}
    public static void setupTiles() {}
    public static void loadNext() {}
    public static void reset() {}
    public static void prepareStageData() {}
    public static void resetObjects() {}
    public static void startRound() {}
    public static int sin(int a) { return 0; }
    public static int cos(int a) { return 0; }
    public static int sqrt(int n) { return 0; }
    public static int distance(int a, int b) { return 0; }
    public static int randomInt(int n) { return 0; }
    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) { return false; }
    public static boolean overlaps(int x, int y, int w, int h, int px, int py, ImageLoader sprite) { return false; }
    public static void scrollTo(int x, int y, int ms) {}
    public static void updateScroll(int dt) {}
    public static void updateBall(int dt) {}
    public static int sweep(int x, int y, int w, int h, int dx, int dy, int mode) { return 0; }
    public static void spawnEffect(int x, int y, int kind) {}
    public static void updateEffects(int dt) {}
    public static void updateSparks(int dt, int left, int top) {}
    public static void drawFront(Graphics g) {}
    public static void drawBackground(Graphics g) {}
    public static void drawTerrain(Graphics g) {}
    public static void draw(Graphics g) {}
    public static void drawScene(Graphics g, Dialog d, int t) {}
    public static void drawLabel(Graphics g, int score, int target, boolean flag, String text) {}
    public static void drawMeter(Graphics g, Dialog d, int value, boolean a, boolean b, boolean c) {}
    public static void drawBar(Graphics g, int t) {}
    public static int getScore() { return 0; }
    public static int computeThreshold() { return 0; }
    public static byte calcStars(int s, int g, int t) { return 0; }
    public static void recordResult(int s, int g, int t) {}
    public static void updateResult(int dt) {}
    public static void spawn(int kind, int n) {}
    public static boolean isMirrored() { return false; }
}
