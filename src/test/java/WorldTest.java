/*
 * Builds a small binary map pack in memory with DataOutputStream and loads it through
 * World.loadData, so World's static rules can be checked without starting the MIDlet. The pack has
 * four length-prefixed maps that share one 4x4 cell grid; each map carries a run of parameters
 * numbered from 1, so each loaded field shows which parameter fed it. setUp reloads map 3 before
 * every test, because World, GameScene and BitFlags keep static state from test to test. The tests
 * then call sweep, scroll, math, star, score and life methods directly and read the statics they
 * set.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.Test;

/** World's rules on their own, without the MIDlet: maps from a small pack written here. */
public class WorldTest {
    // map 0 backdrop 2x1; map 1 stage 1; map 2 stage 2 (mirrored); map 3 mode 4, 4x4:
    //  . . . .
    //  . . # .
    //  . . . .
    //  3 . . .
    static final String CELLS = "0000" + "0010" + "0000" + "3000";

    /**
     * The byte 4 written ahead of the maps matches the four map() calls below; the bytes before it
     * are written as they stand.
     */
    static DataInputStream pack() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(2);
        d.write(new byte[] {1, 2, 1, 2});
        d.writeByte(4);
        map(d, 2, 1, "11", 0);
        map(d, 4, 4, CELLS, 17);
        map(d, 4, 4, CELLS, 31);
        map(d, 4, 4, CELLS, 0);
        return new DataInputStream(new ByteArrayInputStream(b.toByteArray()));
    }

    // params count up from 1: stage 2 gets spawn 1, 2, mirrored 3, goal 4, threshold 5, ...
    static void map(DataOutputStream d, int cols, int rows, String cells, int n) throws Exception {
        // The body goes into its own buffer first, because its size is only known once it is
        // written and must come before it as a short.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream m = new DataOutputStream(b);
        // The two 16s give 16 px cells, so 4 columns make the 64 px world width that the load test
        // expects.
        m.write(new byte[] {(byte) cols, (byte) rows, 16, 16});
        m.writeInt(0x123456);
        m.writeByte(1);
        for (int i = 0; i < cells.length(); i++) {
            // Each digit of the cell string becomes one byte: '#' in the picture is 1 and the
            // target block is 3.
            m.writeByte(cells.charAt(i) - '0');
        }
        // The count byte comes first, then the values 1..n; map 3 has n = 0 and so carries no
        // parameters.
        m.writeByte(n);
        for (int i = 1; i <= n; i++) {
            m.writeInt(i);
        }
        d.writeShort(b.size());
        d.write(b.toByteArray());
    }

    @Before
    public void setUp() throws Exception {
        // The screen size is set before the load, since scroll limits are taken from it: a 64 px
        // world on a 32 px screen allows offsets 0..32.
        DCCrashers.screenWidth = 32;
        DCCrashers.screenHeight = 32;
        // The life test sets 16 here and the statics outlive a test, so each test starts from 0.
        DCCrashers.upgradeBits = 0;
        World.loadData(pack(), 3, false, 4);
        World.reset();
        World.hitIdx = -1;
    }

    @Test
    public void sweepStopsAtCellsAndReportsThem() {
        // 4x4 box at (36, 0) moving down 20 px: stops on the solid cell (2, 1) at y 16.
        assertEquals(1, World.sweep(36 << 16, 0, 4, 4, 0, 20 << 16, 1));
        // The bottom edge starts at y 4 and the cell row begins at y 16, so the box may move only
        // 12 of its 20 px.
        assertEquals(12 << 16, World.stepY);
        assertEquals(1, World.collideY);
        assertEquals(0, World.collideX);
        // The index is row * cols + col: the cell at row 1, column 2 of 4 columns is 6.
        assertEquals(1 * 4 + 2, World.hitIdx);
        // Moving right into it from (20, 20): x blocked at 32, y still slides up to 8.
        assertEquals(1, World.sweep(20 << 16, 20 << 16, 8, 4, 10 << 16, -12 << 16, 1));
        // The right edge is at 20 + 8 = 28 and the solid cell begins at 32, which leaves 4 px.
        assertEquals(4 << 16, World.stepX);
        assertEquals(-12 << 16, World.stepY);
        assertEquals(1, World.collideX);
        // Leftwards onto the target block 3 at (0, 48): code 2, level and count raised.
        assertEquals(2, World.sweep(20 << 16, 50 << 16, 4, 4, -10 << 16, 0, 1));
        // The target cell spans x 0..16, so the left edge at 20 may go 4 px.
        assertEquals(-4 << 16, World.stepX);
        assertEquals(-1, World.collideX);
        assertEquals(3, World.hitLevel);
        assertEquals(1, World.bonusCount);
        // Free move: everything allowed; outside the map is free too.
        assertEquals(0, World.sweep(40 << 16, 40 << 16, 4, 4, 100 << 16, 100 << 16, 1));
        assertEquals(100 << 16, World.stepX);
        assertEquals(-1, World.hitIdx);
        // Mode 0 tests the box where it stands and counts nothing.
        assertEquals(2, World.sweep(2 << 16, 50 << 16, 4, 4, 0, 0, 0));
        assertEquals(0, World.sweep(20 << 16, 20 << 16, 4, 4, 0, 0, 0));
        assertEquals(1, World.bonusCount);
    }

    @Test
    public void scrollIsClampedAndLinear() {
        // view 64x64 on a 32x32 screen: offsets 0..32
        World.anchorOffX = World.anchorOffY = 0;
        // Both targets are clamped first: -50 becomes 0 and 100 becomes 32.
        World.scrollTo(-50, 100, 400);
        assertEquals(1, World.scrolling);
        // 200 of 400 ms gives half the way, 32 / 2 = 16.
        World.updateScroll(200);
        assertEquals(0, World.anchorOffX);
        assertEquals(16, World.anchorOffY);
        World.updateScroll(200);
        assertEquals(32, World.anchorOffY);
        assertEquals(0, World.scrolling);
        // ms <= dt jumps; ms 0 jumps at once
        World.scrollTo(20, 0, 40);
        World.updateScroll(40);
        assertEquals(20, World.anchorOffX);
        World.scrollTo(5, 5, 0);
        assertEquals(0, World.scrolling);
        assertEquals(5, World.anchorOffX);
    }

    @Test
    public void mathEdges() {
        assertEquals(0, World.sin(0));
        // A full turn is 256 steps and the peak is 1024. Any number of turns wraps, so 192 + 7 *
        // 256 acts as 192.
        assertEquals(1024, World.sin(64));
        assertEquals(-1024, World.sin(-64));
        assertEquals(-1024, World.sin(192 + 256 * 7));
        assertEquals(1024, World.cos(256));
        assertEquals(0, World.sqrt(-5));
        // 46340 is the floor of the root of the largest int, since 46341 squared overflows.
        assertEquals(46340, World.sqrt(Integer.MAX_VALUE));
        assertEquals(5, World.distance(-3, 4));
        // 40000² + 30000² is 2.5e9, more than an int holds, yet the result must still be 50000.
        assertEquals(50000, World.distance(40000, 30000));
        assertEquals(0, World.randomInt(0));
        assertEquals(0, World.randomInt(-3));
        for (int i = 0; i < 100; i++) {
            int r = World.randomInt(3);
            assertTrue(r >= 0 && r < 3);
        }
    }

    @Test
    public void loadDataFillsTheFieldsOfItsMode() throws Exception {
        // The field is cleared first, so the assertion shows that this load filled it.
        World.baseLayer = null;
        World.loadData(pack(), 0, true, 0);
        assertArrayEquals(new byte[] {1, 1}, World.baseLayer);
        assertEquals(4, World.cols);
        World.loadData(pack(), 1, false, 1);
        assertEquals(1, GameScene.spawnX);
        assertEquals(3 << 16, GameScene.targetX);
        assertEquals(5, GameScene.maxAltitude);
        assertEquals(11, GameScene.mode);
        assertEquals(17, GameScene.cursorY);
        assertEquals(64, World.worldWidth);
        World.loadData(pack(), 2, false, 2);
        assertEquals(1 << 16, World.spawnX);
        assertTrue(World.isMirrored());
        assertEquals(4, World.levelGoal);
        assertEquals(5, World.computeThreshold());
        assertEquals(7, World.ballH);
        // Parameters 8..31 fill tuning[0..23].
        assertEquals(8, World.tuning[0]);
        assertEquals(31, World.tuning[23]);
        World.loadData(pack(), 3, false, 4);
        assertEquals(1, GameScene.spawnX);
        assertEquals(4, World.cols);
    }

    @Test
    public void starsAndScoreCap() throws Exception {
        // 9 is below the goal of 10, so 0 stars. 10 reaches the goal for 1 star. 19 lies between
        // goal and threshold for 2. 20 reaches the threshold for 3.
        assertEquals(0, World.calcStars(9, 10, 20));
        assertEquals(1, World.calcStars(10, 10, 20));
        assertEquals(2, World.calcStars(19, 10, 20));
        assertEquals(3, World.calcStars(20, 10, 20));
        World.loadData(pack(), 2, false, 2);
        World.spawn(3, 10);
        assertEquals(0, World.getScore());
        World.spawn(7, 100);
        // Map 2's threshold is 5, so a value of 100 comes back as 5.
        assertEquals(5, World.getScore());
    }

    @Test
    public void roundEndsExactlyAtTheThreshold() throws Exception {
        World.loadData(pack(), 2, false, 2);
        World.ballSprite = new ImageLoader((short[][]) null, false);
        World.phase = 1;
        // mirrored: the distance counts leftwards from the spawn, in whole cells
        World.ballSprite.posX = World.spawnX + (100 << 16);
        World.updateCamera(40);
        assertEquals(0, World.getScore());
        World.ballSprite.posX = World.spawnX - (4 * 16 << 16);
        World.updateCamera(40);
        // Mirrored, 64 px to the left of the spawn is 4 cells of 16 px, which meets goal 4.
        assertEquals(4, World.getScore());
        BitFlags.state = 1;
        // A score of 4 reaches the goal but not threshold 5, so the round goes on.
        assertFalse(BitFlags.checkRoundOver());
        World.spawn(7, 1);
        assertTrue(BitFlags.checkRoundOver());
        assertEquals(2, BitFlags.state);
    }

    @Test
    public void livesAndBonusSlot() throws Exception {
        World.loadData(pack(), 2, false, 2);
        World.ballSprite = new ImageLoader((short[][]) null, false);
        DCCrashers.upgradeBits = 16;
        World.goodShots = 3;
        World.bonusFlags = new boolean[] {true, false, true, false};
        BitFlags.livesLeft = 3;
        BitFlags.state = 1;
        // each start takes a life; its bonus slot is goodShots - (lives + 1): 0, 1, 2
        BitFlags.resetStage(true);
        assertEquals(2, BitFlags.livesLeft);
        assertTrue(World.bonusActive);
        assertEquals(-8, World.velX);
        BitFlags.resetStage(true);
        assertFalse(World.bonusActive);
        BitFlags.resetStage(true);
        assertTrue(World.bonusActive);
        assertEquals(0, BitFlags.livesLeft);
        // The fourth start finds no lives left and ends the stage with state 2 instead of taking a
        // life.
        BitFlags.resetStage(true);
        assertEquals(2, BitFlags.state);
    }
}
