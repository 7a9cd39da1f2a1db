import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

/**
 * The trial gate: with the JAD property DCHOC-10 set, the trial dialog comes before the game, and
 * once the time limit is spent in play the second dialog only lets the player leave. Without the property
 * (every other test) the game starts straight into the loading bar, the splash and the main menu.
 */
public class StartTest {
    @Test
    public void trialGateShowsItsDialogsAndEndsTheGame() throws Exception {
        File jad = File.createTempFile("trial", ".jad");
        FileWriter out = new FileWriter(jad);
        // The three-second limit in the comments below comes from DCHOC-11: 3.
        out.write("DCHOC-10: 1\nDCHOC-11: 3\n");
        out.close();
        Game.start(new String[] {"--propertiesjad", jad.getPath()});
        Game.waitScreen(18);
        // Dialog 0: its left soft key starts the trial.
        Game.key(Game.LEFT_SOFT);
        Game.skipSplash();
        // Only play time counts: past the trial item, start the game, skip the intro (whose time does
        // not count) and wait on the level map until the three seconds are spent; dialog 1 then
        // comes back and only offers to leave.
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.waitScreen(22);
        Game.key(Game.FIRE);
        Game.waitScreen(13);
        Game.waitScreen(18);
        // field() returns a boxed Object, so the expected value is boxed too and compared with
        // equals.
        assertEquals(new Integer(1), Game.field(GameView.getConfig(), "dialogState"));
        Game.key(Game.LEFT_SOFT);
        Game.sleep(500);
        // Its left soft key no longer starts anything: the dialog stays up.
        assertEquals(18, DCCrashers.screen);
        Game.key(Game.RIGHT_SOFT);
        Game.sleep(1000);
        assertEquals(Boolean.TRUE, Game.field(GameEngine.instance, "exiting"));
    }
}
