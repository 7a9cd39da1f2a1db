/*
 * Starts the game, then reads every listed text id, the level names, 31 frame sets with their
 * last-frame sheets, several images and the map pack, asserting each is present and well formed.
 * The map part loads each level's two maps through World.loadData in modes 1 and 2, and checks the
 * GameScene and stage-2 fields each call fills.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

/**
 * The packed data read back the way the game reads it, for every text, frame set, image and map
 * that the code names.
 */
public class DataTest {
    @Test
    public void everyTextFrameSetImageAndMapTheCodeNamesReads() throws Exception {
        Game.start();
        // getText ids in the code, the soft-key labels of DCCrashers.registerSoftKeys and the
        // upgrade texts
        int[] texts = {1, 2, 3, 5, 6, 7, 8, 9, 10, 14, 15, 16, 17, 19, 20, 21, 24, 25, 29, 31, 32, 33,
            34, 35, 36, 37, 38, 39, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 55, 56, 57, 58,
            59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 76, 77, 78, 80, 81, 82, 83,
            84, 85, 93, 96, 97, 98, 99, 100, 101, 102, 103, 104, 105};
        for (int i = 0; i < texts.length; i++) {
            String text = GameView.getText(texts[i]);
            assertTrue("text " + texts[i], text != null && text.length() > 0);
        }
        DCCrashers.loadLevelNames();
        assertNotNull(DCCrashers.levelNames[16]);

        // Index 0 is never checked, as the loop below starts at 1. Slots 1 to 21 keep ids from the
        // table, and slots 22 to 31 take the ten ids listed directly.
        int[] sets = new int[32];
        DataInputStream table = GameView.openStream(917524);
        for (int slot = 1; slot <= 22; slot++) {
            sets[slot] = table.readInt();
        }
        int[] direct = {589842, 589846, 720909, 720917, 786438, 786444, 786450, 851978, 917516, 917520};
        System.arraycopy(direct, 0, sets, 22, direct.length);
        for (int i = 1; i < sets.length; i++) {
            short[] set = ImageLoader.loadFrame(sets[i]);
            // A frame set is a three-short header whose index 2 is the frame count, then seven
            // shorts per frame, so a set of 4 frames must be 31 long.
            assertTrue("frame set " + sets[i], set != null && set[2] > 0 && set.length == 3 + 7 * set[2]);
            assertNotNull("sheet of " + sets[i], ImageLoader.loadFrameImage(sets[i], set[2] - 1, 1));
        }
        assertTrue(ImageLoader.loadFrame(sets[21])[2] >= 10);
        assertNotNull(GameView.loadImage(196608));
        assertNotNull(GameView.loadImage(262144));
        assertNotNull(GameView.loadImage(262146));
        String[] files = {"/title.png", "/title_screen.png", "/logo_0.png", "/logo_1_sp.png", "/last.png"};
        for (int i = 0; i < files.length; i++) {
            assertNotNull(files[i], javax.microedition.lcdui.Image.createImage(files[i]));
        }

        // every level's two maps load in their modes; the levels reach all four stage-1 modes and
        // both a plain and a mirrored stage 2
        World.init();
        assertEquals(17, World.levelMaps.length);
        boolean[] modes = new boolean[4];
        boolean[] mirrored = new boolean[2];
        for (int level = 1; level <= 16; level++) {
            // loadData closes its stream, so each call opens a new one. The stage-1 mode indexes
            // modes[], so a mode outside 0..3 fails the test with an exception.
            World.loadData(GameView.openStream(131072), World.levelMaps[level][0], false, 1);
            assertTrue(World.cols > 0 && World.worldWidth == World.cols * World.cellW);
            modes[GameScene.mode] = true;
            World.loadData(GameView.openStream(131072), World.levelMaps[level][1], false, 2);
            // The full-star distance must exceed the pass distance, so calcStars can rise from 1
            // to 3. With goal 10 and threshold 20, a score of 15 gives 1 + 2*5/10 = 2 stars.
            assertTrue(World.levelGoal > 0 && World.computeThreshold() > World.levelGoal);
            mirrored[World.isMirrored() ? 1 : 0] = true;
        }
        for (int i = 0; i < 4; i++) {
            assertTrue("mode " + i, modes[i]);
        }
        assertTrue(mirrored[0] && mirrored[1]);
        World.loadData(GameView.openStream(131072), 0, true, 0);
        assertNotNull(World.baseLayer);
        // Mode 4 fills only the map fields, since loadData hands parameters on only in modes 1 and
        // 2.
        World.loadData(GameView.openStream(131072), 18, false, 4);
        assertTrue(World.cols > 0);
    }
}
