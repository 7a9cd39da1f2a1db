/*
 * Drives one running game with simulated keys and checks which menu or screen shows and where its
 * cursor stands. Standalone Dialog and ImageLoader objects test cursor skipping, command results,
 * page scrolling and frame timing. The running-game tests depend on each other's end state: i_
 * leaves the main-menu cursor on slot 1, so j_'s fire starts a new game, and k_ ends on the level
 * map that z_ quits from.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Menus, pages, popups and sprites in the running game (one game for the class, so the tests run
 * in name order: menus, rules, then the level map and the shop, and the exit that ends the game).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DialogTest {
    @BeforeClass
    public static void start() {
        Game.start();
    }

    /**
     * The named field is read through Game.field and must come back as an Integer.
     */
    static int num(Object dialog, String field) {
        return ((Integer) Game.field(dialog, field)).intValue();
    }

    /**
     * A key is sent as a press (state 0), then a release (state 1). f_ shows that a press left
     * unreleased keeps repeating, and e_ sends commands with state 3.
     */
    static void press(Dialog d, int key) {
        d.handleKey(key, 0);
        d.handleKey(key, 1);
    }

    @Test
    public void a_mainMenuMovesOverItsItemsAndChooses() {
        // The main menu starts on slot 1 and steps to 3, 5 and 8, then wraps back to 1. UP from 1
        // wraps to 8, and coming back from menu 22 keeps the cursor on 8.
        assertEquals(1, Game.menu(2).getSelected());
        int[] slots = {3, 5, 8, 1};
        for (int i = 0; i < slots.length; i++) {
            Game.key(Game.DOWN);
            assertEquals(slots[i], Game.menu(2).getSelected());
        }
        Game.key(Game.UP);
        assertEquals(8, Game.menu(2).getSelected());
        Game.key(Game.FIRE);
        Game.waitMenu(22);
        Game.key(Game.RIGHT_SOFT);
        Game.waitMenu(2);
        assertEquals(8, Game.menu(2).getSelected());
    }

    @Test
    public void b_helpOpensAndAboutScrollsToItsEnd() {
        Game.menu(2).setCursor(3);
        Game.key(Game.FIRE);
        Game.waitMenu(11);
        Game.key(Game.RIGHT_SOFT);
        Game.waitMenu(2);
        Game.menu(2).setCursor(8);
        Game.key(Game.FIRE);
        Game.waitMenu(22);
        Dialog about = Game.menu(22);
        Game.key(Game.DOWN);
        // Each DOWN moves the top line by one. Twenty more stop at total minus visible, the last
        // full page, which must be at least 1, so the text is longer than a page.
        assertEquals(1, num(about, "top"));
        Game.keys(Game.DOWN, 20);
        int end = num(about, "total") - num(about, "visible");
        assertTrue(end >= 1);
        assertEquals(end, num(about, "top"));
        Game.key(Game.UP);
        assertEquals(end - 1, num(about, "top"));
        Game.key(Game.RIGHT_SOFT);
        Game.waitMenu(2);
    }

    @Test
    public void c_resetProgressAsksAndNoGoesBack() {
        Game.menu(2).setCursor(5);
        Game.key(Game.FIRE);
        Game.waitMenu(5);
        Game.key(Game.FIRE);
        Game.waitMenu(20);
        Game.key(Game.RIGHT_SOFT);
        Game.waitMenu(5);
        Game.key(Game.RIGHT_SOFT);
        Game.waitMenu(2);
    }

    @Test
    public void d_cursorSkipsEmptyAndDimmedSlotsAndWraps() {
        Dialog d = new Dialog();
        // Slots 0 and 3 stay empty and slot 2 is dimmed. From slot 0 the cursor lands on 1, then
        // steps to 4 and 5, wraps past empty slot 0 to 1, and UP from 1 wraps to 5.
        d.setup(0, 6, 0);
        for (int s : new int[] {1, 2, 4, 5}) {
            d.addItem(s, 0, "i" + s, (Image[]) null, 10 + s);
        }
        d.setItemFlag(2, 1);
        d.setCursor(0);
        assertEquals(1, d.getSelected());
        int[] down = {4, 5, 1};
        for (int i = 0; i < down.length; i++) {
            press(d, Game.DOWN);
            assertEquals(down[i], d.getSelected());
        }
        press(d, Game.UP);
        assertEquals(5, d.getSelected());
    }

    @Test
    public void e_listChoosesOnFireAndCommands0And1_otherCommandsComeBack() {
        Dialog d = new Dialog();
        d.setup(0, 3, 0);
        d.addItem(0, 0, "a", (Image[]) null, 10);
        d.addItem(2, 0, "b", (ImageLoader) null, 12);
        // Command 1 chooses the selected slot 0, and update returns {1, its value} once; the next
        // update returns null.
        d.handleKey(1, 3);
        assertArrayEquals(new int[]{1, 10}, d.update(20));
        assertNull(d.update(20));
        // Any other command comes back as {0, command}. A dimmed item is not chosen, so command 0
        // on slot 2 yields nothing.
        d.handleKey(9, 3);
        assertArrayEquals(new int[]{0, 9}, d.update(20));
        d.setCursor(2);
        d.handleKey(Game.FIRE, 0);
        assertArrayEquals(new int[]{1, 12}, d.update(20));
        d.setItemFlag(2, 1);
        d.handleKey(0, 3);
        assertNull(d.update(20));
        // a text page hands every command back (DefaultConfig reads it at index 1); fire does nothing
        Dialog page = new Dialog();
        page.setup(1, 2, 0);
        page.addItem(1, 1, "text", (Image[]) null, 0);
        page.handleKey(Game.FIRE, 0);
        assertNull(page.update(20));
        page.handleKey(1, 3);
        assertArrayEquals(new int[]{0, 1}, page.update(20));
    }

    @Test
    public void f_textPageScrollsByLineAndWhileHeld() {
        Dialog d = new Dialog();
        d.setup(1, 1, 0);
        d.setSize(176, 220);
        String text = "0";
        for (int i = 1; i < 40; i++) {
            // The two characters backslash and n split lines, giving the 40 lines that total is
            // checked against.
            text += "\\n" + i;
        }
        d.addItem(0, 1, text, (Image[]) null, 0);
        d.handleKey(Game.DOWN, 0);
        assertEquals(1, num(d, "top"));
        // With DOWN still held after the press, top stays 1 through 1000 ms and two 100 ms
        // updates, then rises by one at each of the next two.
        int[] held = {1, 1, 1, 2, 3};
        for (int i = 0; i < held.length; i++) {
            d.update(i == 0 ? 1000 : 100);
            assertEquals(held[i], num(d, "top"));
        }
        // The release stops the repeat, so another 1000 ms leaves top at 3. Fifty single presses
        // then stop at the last page.
        d.handleKey(Game.DOWN, 1);
        d.update(1000);
        assertEquals(3, num(d, "top"));
        assertEquals(40, num(d, "total"));
        for (int i = 0; i < 50; i++) {
            press(d, Game.DOWN);
        }
        assertEquals(40 - num(d, "visible"), num(d, "top"));
        // a handed-out result closes the page; reset() reopens it at the top
        d.handleKey(5, 3);
        d.update(20);
        d.reset();
        assertEquals(0, num(d, "top"));
        Game.menu(2).reset();
    }

    @Test
    public void g_spritesLoopHoldAndClamp() {
        // Three frames of seven shorts each, with widths 4, 5 and 6 at index 2 and 100 ms each at
        // index 6. Looping, 250 ms lands in frame 2, and 350 ms wraps to frame 0.
        short[] set = {5, 0, 3, 0, 0, 4, 4, 0, 0, 100, 4, 0, 5, 4, 0, 0, 100, 9, 0, 6, 4, 0, 0, 100};
        ImageLoader s = new ImageLoader(set, true);
        s.advance(250);
        assertEquals(6, s.getWidth());
        s.advance(100);
        assertEquals(4, s.getWidth());
        // Frames 0 to 2 without looping hold the last frame once 550 ms have passed. A range of
        // frame 0 alone stays on it, and setFrame(9) shows the last frame.
        s.setAnimation(0, 2, false);
        s.advance(300);
        s.advance(250);
        assertEquals(6, s.getWidth());
        s.advance(1000);
        assertEquals(6, s.getWidth());
        s.setAnimation(0, 0, false);
        s.advance(1000);
        assertEquals(4, s.getWidth());
        s.setFrame(9);
        assertEquals(6, s.getWidth());
        Image sheet = ((Image[]) Game.field(s, "images"))[0];
        assertNotNull(sheet);
        assertSame(sheet, ((Image[]) Game.field(new ImageLoader(set, false), "images"))[0]);
        ImageLoader none = new ImageLoader((short[]) null, true);
        none.advance(100);
        none.draw(Image.createImage(10, 10).getGraphics(), 5, 5);
        assertEquals(0, none.getWidth());
        short[] digits = ImageLoader.loadFrame(0x60015);
        assertEquals(10, digits[2]);
        // Ten frames give 3 + 7 * 10 = 73 shorts.
        assertEquals(3 + 70, digits.length);
        Image icon = ImageLoader.loadFrameImage(589846, 0, 2);
        assertEquals(28, icon.getWidth());
        assertEquals(24, icon.getHeight());
    }

    @Test
    public void h_messageBarShowsItsTextAndScrollsALongOne() {
        Image img = Image.createImage(176, 220);
        int[] empty = bar(img, "");
        // Any text must change the bar's pixels from those of the empty bar. pixels reads the 40
        // rows starting 10 above the popup's y.
        assertFalse(java.util.Arrays.equals(empty, bar(img, GameView.getText(73))));
        String text = GameView.getText(73) + GameView.getText(74);
        // wider than the bar whatever the font's glyph widths
        String longText = text + text + text + text;
        int[] start = bar(img, longText);
        // After 3000 ms of updates the long text has moved, so the pixels differ from its first
        // drawing.
        DCCrashers.popup.update(3000);
        assertFalse(java.util.Arrays.equals(start, pixels(img)));
    }

    static int[] bar(Image img, String text) {
        DCCrashers.showPopupText(text);
        return pixels(img);
    }

    static int[] pixels(Image img) {
        Graphics g = img.getGraphics();
        DCCrashers.drawPopupMenu(g, DCCrashers.popup, 255);
        int[] px = new int[176 * 40];
        img.getRGB(px, 0, 176, 0, DCCrashers.popup.getY() - 10, 176, 40);
        return px;
    }

    @Test
    public void j_levelMapListsSixteenLevels_lockedOnesCannotBeReached_cursorIsKept() {
        // a new game opens with the intro and its skip key; a key goes on to the map
        Game.key(Game.FIRE);
        // Fire on slot 1, where i_ left the cursor, starts the new game.
        Game.waitScreen(22);
        assertEquals(14, Game.getInt("GameView", "leftItem"));
        Game.key(Game.FIRE);
        Game.waitScreen(13);
        Dialog map = (Dialog) Game.get("DCCrashers", "levelMenu");
        String[] names = (String[]) Game.field(map, "texts");
        // Text 98 holds the sixteen names, each followed by one separator except the last.
        // Stripping each name with its separator must leave the empty string. Level 1 alone has
        // state 1, and the locked ones have 3.
        String all = GameView.getText(98);
        for (int i = 1; i <= 16; i++) {
            all = all.substring(names[i].length() + (i < 16 ? 1 : 0));
            assertEquals(i == 1 ? 1 : 3, ((byte[]) Game.field(map, "state"))[i]);
        }
        assertEquals("", all);
        Game.key(Game.DOWN);
        Game.key(Game.UP);
        assertEquals(1, map.getSelected());
        // level 2 opened: the cursor moves there and stays through frames and the pause menu
        DCCrashers.levelStars[2] = 1;
        // A star on level 2 and a cleared flag on its slot unlock it. The sleep lets frames run
        // before the cursor is read.
        map.setItemFlag(2, 0);
        Game.key(Game.DOWN);
        Game.sleep(300);
        assertEquals(2, map.getSelected());
        Game.key(Game.RIGHT_SOFT);
        Game.waitMenu(4);
        Game.key(Game.FIRE);
        Game.waitScreen(13);
        assertSame(map, Game.get("DCCrashers", "levelMenu"));
        assertEquals(2, map.getSelected());
    }

    @Test
    public void k_shopListsUpgradesAndShowsTheirDescription() {
        // as after a level result with enough stars
        DCCrashers.starCount = 3;
        // menuMode is 1 for the upgrade list and 3 for an item's popup, whose second text is the
        // description, text 45 for item 1. Right soft closes the popup, left soft on the list
        // reopens it, and left soft on the popup confirms, returning to the map with upgradeBits
        // 2.
        DCCrashers.startLoading(20);
        Game.waitScreen(20);
        Game.waitInt("DCCrashers", "menuMode", 1);
        Dialog shop = (Dialog) Game.get("DCCrashers", "shopMenu");
        assertEquals(0, shop.getSelected());
        Game.key(Game.DOWN);
        assertEquals(1, shop.getSelected());
        Game.key(Game.FIRE);
        Game.waitInt("DCCrashers", "menuMode", 3);
        Dialog popup = (Dialog) Game.get("DCCrashers", "activeMenu");
        assertEquals(GameView.getText(45), ((String[]) Game.field(popup, "texts"))[1]);
        Game.key(Game.RIGHT_SOFT);
        Game.waitInt("DCCrashers", "menuMode", 1);
        Game.key(Game.LEFT_SOFT);
        Game.waitInt("DCCrashers", "menuMode", 3);
        Game.key(Game.LEFT_SOFT);
        Game.waitScreen(13);
        assertEquals(2, DCCrashers.upgradeBits);
    }

    @Test
    public void i_exitAsksAndNoStays() {
        // Right soft on the main menu asks about exiting, and a second right soft answers no. DOWN
        // to slot 3 shows the menu still takes keys, and UP leaves the cursor on 1 for j_.
        Game.menu(2).setCursor(1);
        Game.key(Game.RIGHT_SOFT);
        assertTrue(DCCrashers.exitConfirmShown);
        Game.key(Game.RIGHT_SOFT);
        assertFalse(DCCrashers.exitConfirmShown);
        Game.key(Game.DOWN);
        assertEquals(3, Game.menu(2).getSelected());
        Game.key(Game.UP);
    }

    @Test
    public void z_quitFromTheMapThenExitShowsTheMoreGamesPage() {
        // From the level map, right soft opens pause menu 4, then the main menu, then the exit
        // question, which left soft answers yes.
        Game.key(Game.RIGHT_SOFT);
        Game.waitMenu(4);
        Game.key(Game.RIGHT_SOFT);
        Game.waitMenu(2);
        Game.key(Game.RIGHT_SOFT);
        Game.key(Game.LEFT_SOFT);
        assertTrue(DCCrashers.moreGamesShown);
    }
}
