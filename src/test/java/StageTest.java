import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The stages played through the running MIDlet, one game from the first level on; each test goes
 * on from where the one before left it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageTest {
    /**
     * Every wait in these tests gives up after 90 s.
     */
    static final long LONG = 90000;

    /**
     * The condition is evaluated again every 5 ms until it holds or the time is up.
     */
    static void until(String what, long ms, Cond c) {
        long end = System.currentTimeMillis() + ms;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out: " + what);
            }
            Game.sleep(5);
        }
    }

    interface Cond {
        boolean ok();
    }

    static int scene(String field) {
        return Game.getInt("GameScene", field);
    }

    static int soft(String side) {
        return Game.getInt("GameView", side + "Item");
    }

    // the pinned player's aim phase (0..255) as GameScene.updateAim computes it
    static int aim() {
        // Multiply and divide bind before '&', so the whole product wraps into 0..255, negative
        // values too. For example, a result of 300 gives 44.
        return scene("angleAccum") * GameScene.baseAngle / 100 & 255;
    }

    // one stage-1 ball with the pendulum resting: fire when the aim phase is near 'phase' (modes 1
    // and 2) or the falling player is at height y (mode 0); true for a good shot
    static boolean shoot(final int phase, final int y) {
        // This also returns once the stage leaves state 1, so callers loop on GameScene.state ==
        // 1.
        until("a ball at rest", LONG, () -> GameScene.state != 1 || !GameScene.launched && scene("messageTimer") < 0
                && scene("altitude") == GameScene.maxAltitude << 16);
        if (GameScene.state != 1) {
            return false;
        }
        // Subtraction binds before '&', so this fires when the aim is 0..7 ahead of the target,
        // modulo 256. For example, target 252 and aim 2 give -250 & 255 = 6, which fires. posY >>
        // 16 turns 16.16 fixed point into pixels.
        until("the moment", LONG, () -> GameScene.mode == 0 ? (World.ballSprite.posY >> 16) >= y
                : (aim() - phase & 255) < 8);
        // This is taken before the key, so a counted shot shows as an increase.
        final int good = World.goodShots;
        Game.key(Game.FIRE);
        until("the shot's end", LONG, () -> World.goodShots > good || GameScene.state != 1
                || GameScene.launched && scene("messageTimer") >= 0
                || GameScene.mode == 0 && scene("messageTimer") >= 0);
        return World.goodShots > good;
    }

    // one stage-2 life: fire once the ball runs at x, then wait for the flight's end
    static void fly(final int x) {
        // If the fly-over ended first, no key is pressed.
        until("the run-up", LONG, () -> BitFlags.state != 1 || World.phase == 0 && (World.ballSprite.posX >> 16) >= x);
        if (BitFlags.state != 1) {
            return;
        }
        Game.key(Game.FIRE);
        // key() has already waited 240 ms, so the launch must have registered by now.
        assertTrue(World.phase >= 1);
        until("the flight's end", LONG, () -> World.phase == 3);
        // This waits for phase to leave 3, so the next call does not see this flight's end.
        until("the next life", LONG, () -> World.phase != 3 || BitFlags.state != 1);
    }

    @Test
    public void test1Stage1GoodShots() {
        Game.start();
        until("level 1", LONG, () -> {
            // Fire is pressed on every screen except 1000, until level 1 is running.
            if (DCCrashers.screen != 1001 && DCCrashers.screen != 1000) {
                Game.key(Game.FIRE);
            }
            return DCCrashers.screen == 1001;
        });
        assertEquals(0, GameScene.mode);
        assertEquals(11, World.cols);
        int good = 0;
        while (GameScene.state == 1) {
            // In mode 0 only the height counts; the phase argument is ignored.
            good += shoot(0, 84) ? 1 : 0;
        }
        assertTrue(good > 0);
        assertEquals(good, World.goodShots);
        assertEquals(0, GameScene.livesLeft);
        // One life per good shot; test2 then sees one fewer, as starting the fly-over takes a
        // life.
        assertEquals(good, BitFlags.livesLeft);
    }

    @Test
    public void test2Stage2ResultAndStars() {
        Game.waitScreen(1002);
        until("the fly-over", LONG, () -> BitFlags.state == 1);
        assertEquals(World.goodShots - 1, BitFlags.livesLeft);
        assertEquals(16, World.levelGoal);
        // a late fire in the window reaches the full-star distance and ends the round there
        fly(188);
        until("the result", LONG, () -> BitFlags.state == 3);
        assertEquals(World.computeThreshold(), World.getScore());
        until("the meter", LONG, () -> World.meterValue == World.getScore());
        Game.key(Game.FIRE);
        until("the settling", LONG, () -> DCCrashers.levelStars[1] == 4);
        assertEquals(1, DCCrashers.levelStars[2]);
        assertEquals(2, DCCrashers.currentLevel);
    }

    @Test
    public void test3ShopBuysAnUpgrade() {
        // three stars pay for the first upgrade: the shop comes instead of the map
        Game.waitScreen(20);
        Game.key(Game.FIRE);
        Game.key(Game.FIRE);
        Game.waitScreen(13);
        assertEquals(1, DCCrashers.upgradeBits);
        assertNotNull(GameView.readRecord("g"));
    }

    @Test
    public void test4MissesRetryAndFailedBanner() {
        Game.key(Game.FIRE);
        Game.waitScreen(1001);
        assertEquals(2, GameScene.mode);
        // fired with the aim low, the player is struck down into the wall below the opening
        while (GameScene.state == 1) {
            assertFalse(shoot(40, 0));
        }
        assertEquals(2, GameScene.state);
        assertEquals(202, soft("left"));
        Game.key(Game.LEFT_SOFT);
        // The retry starts again with 7 lives.
        until("the restart", LONG, () -> GameScene.state == 1 && GameScene.livesLeft == 7);
        // one good shot with the aim high, then misses
        while (GameScene.state == 1 && !shoot(176, 0)) {
        }
        assertEquals(1, World.goodShots);
        while (GameScene.state == 1) {
            shoot(40, 0);
        }
        Game.waitScreen(1002);
        until("the fly-over", LONG, () -> BitFlags.state == 1);
        // too late: the ball strikes the rail's end; the bought upgrade allows 5 hits, not 3
        while (BitFlags.state == 1) {
            fly(216);
            // Each life ends on the sixth hit.
            assertEquals(6, World.hitCount);
        }
        until("the failed banner", LONG, () -> BitFlags.state == 6);
        assertTrue(World.getScore() < World.levelGoal);
        assertEquals(202, soft("left"));
        assertEquals(203, soft("right"));
        Game.key(Game.RIGHT_SOFT);
        Game.waitScreen(13);
    }

    @Test
    public void test5ProgressIsKeptAndReset() throws Exception {
        byte[] record = GameView.readRecord("g");
        // Stars per level are stored at offset 10 plus the level number.
        assertEquals(4, record[10 + 1]);
        assertEquals(1, record[10 + 2]);
        // a restart reads it back
        DCCrashers.levelStars = null;
        DCCrashers.upgradeBits = 0;
        Method load = DCCrashers.class.getDeclaredMethod("loadGame");
        load.setAccessible(true);
        load.invoke(null);
        assertEquals(4, DCCrashers.levelStars[1]);
        assertEquals(1, DCCrashers.upgradeBits);
        // map, pause menu, quit to the main menu, settings, reset progress, yes
        Game.key(Game.RIGHT_SOFT);
        Game.waitMenu(4);
        Game.key(Game.RIGHT_SOFT);
        Game.waitMenu(2);
        // Steps down until item 5 is selected; the index, not the label, is what is checked.
        while (Game.menu(2).getSelected() != 5) {
            Game.key(Game.DOWN);
        }
        Game.key(Game.FIRE);
        Game.waitMenu(5);
        while (Game.menu(5).getSelected() != 6) {
            Game.key(Game.DOWN);
        }
        Game.key(Game.FIRE);
        Game.waitMenu(20);
        Game.key(Game.LEFT_SOFT);
        Game.waitMenu(2);
        assertEquals(0, DCCrashers.levelStars[2]);
        assertEquals(0, DCCrashers.upgradeBits);
        assertNull(GameView.readRecord("g"));
    }

    @Test
    public void test6Cheats() {
        int[] code = {50, 54, 56, 50, 55, 50, 56, 52, 50};
        for (int i = 0; i < code.length; i++) {
            Game.key(code[i]);
        }
        Game.waitMenu(9);
        Game.key(Game.RIGHT_SOFT);
        Game.waitMenu(2);
        while (Game.menu(2).getSelected() != 1) {
            Game.key(Game.UP);
        }
        until("the map", LONG, () -> {
            if (DCCrashers.screen != 13 && DCCrashers.screen != 1000) {
                Game.key(Game.FIRE);
            }
            return DCCrashers.screen == 13;
        });
        // '*' on the map: full stars on the current level, the next one opens
        Game.key(Game.STAR);
        until("the map again", LONG, () -> DCCrashers.screen == 13 && DCCrashers.levelStars[1] == 4);
        // Gives the map time to open the next level before it is read.
        Game.sleep(300);
        assertEquals(1, DCCrashers.levelStars[2]);
        // replay level 1: '*' ends stage 1, '*' in stage 2 gives the full distance
        Game.key(Game.FIRE);
        Game.waitScreen(21);
        Game.key(Game.FIRE);
        Game.waitScreen(1001);
        Game.key(Game.STAR);
        Game.waitScreen(1002);
        until("the fly-over", LONG, () -> BitFlags.state == 1);
        Game.key(Game.STAR);
        until("the result", LONG, () -> BitFlags.state == 3);
        assertEquals(World.computeThreshold(), World.getScore());
        assertEquals(3, World.calcStars(World.getScore(), World.levelGoal, World.computeThreshold()));
        // nothing is saved while cheating
        assertNull(GameView.readRecord("g"));
    }
}
