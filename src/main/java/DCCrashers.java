/*
 * Runs the whole game as one static state machine. handleInput turns key presses, releases and
 * soft-key commands into inputFlags bits or passes them to the active Dialog. tick advances the
 * current screen and render paints it. Screen and menu changes go through requestScreen,
 * requestMenu and startLoading, and each screen's entry setup runs when switchScreen applies the
 * change. Start-up runs in ordered steps through screens 24 and 1 before the splash and main menu.
 * Gameplay screens 1001 and 1002 are reached through loading screen 1000, and saveGame and
 * loadGame keep progress in record "g".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Top-level game controller. Every screen is an int id in 'screen'. Changes are only requested
 * through pendingScreen/pendingMenu and applied at the start of the next tick(), so handlers can
 * request a change in the middle of a frame without tearing the current screen down underneath
 * themselves.
 */
public class DCCrashers extends GameEngine
{
    public static Image loadingImage;
    public static Image cursorImage;
    public static boolean moreGamesShown = false;
    public static boolean channelConfirmShown = false;
    public static boolean exitConfirmShown = false;
    public static int screenHeight;
    public static int screenWidth;
    public static boolean firstRun = true;
    private static Image sheetImage;
    /**
     * Index into images that the splash screen draws. Screen 2's tick raises it once per 3000 ms
     * while it is below 3.
     */
    private static int stage = 3;
    private static String headerText;
    private static Image[] images;
    public static boolean cheatUnlocked = false;
    /**
     * Number of cheatCode bytes matched in a row by presses on main menu 2. A wrong key sets it
     * back to 0.
     */
    private static int cheatIndex;
    private static byte[] cheatCode = { 50, 54, 56, 50, 55, 50, 56, 52, 50 };
    /**
     * Screen id that switchScreen applies at the start of the next tick. switchScreen sets it to
     * -1 once applied, and -1 means no change is pending.
     */
    private static int pendingScreen;
    public static int screen;
    /**
     * Screen that was current before the last switchScreen. The resume command 108 goes back to
     * it, and rebuildMenu uses it to decide which items menu 4 gets.
     */
    private static int previousScreen;
    /**
     * Holds the gameplay screen while confirmation menu 24 is open. Backing out with id 7 copies
     * it back into previousScreen before menu 4 is rebuilt.
     */
    private static int savedScreen;
    /**
     * Last gameplay or map screen (1001, 1002 or 13) left through requestMenu. rebuildMenu falls
     * back to it when previousScreen is 0, so the menus keep a resume target after moving between
     * menus.
     */
    private static int returnScreen;
    /**
     * State of loading screen 1000. loadIndex is the asset slot being examined, loadDone counts
     * fetched slots out of loadTotal, loadReady is set by render, loadScreen is the target screen,
     * and loadWait counts finishing steps up to 12.
     */
    private static int loadIndex;
    private static int loadDone;
    private static int loadTotal;
    private static boolean loadReady;
    private static int loadScreen;
    private static int loadWait;
    /**
     * Set when the play command sends the player through screen 18 first. Screen 18's tick then
     * calls startLoading on its follow-up screen instead of requestScreen, and clears the flag.
     */
    private static boolean afterTransition;
    private static Dialog[] menus;
    private static boolean menusBuilt;
    /**
     * For each menu id, the menu that the back command (result id 5 or 7) returns to. For example,
     * menus 12 to 14 return to 10 and menus 28 to 30 return to 26.
     */
    private static int[] menuReturn;
    /**
     * Menu id that applyMenuChange opens once the screen is 0. -1 means none is pending.
     */
    private static int pendingMenu;
    /**
     * Index into menus of the menu shown and driven on screen 0. -1 means none has been opened
     * yet.
     */
    private static int currentMenu = -1;
    private static ImageLoader[] menuIcons;
    /**
     * Held-input bits read by the screens' ticks. In play, keys 4, 6, 2 and 8 own bits 1, 2, 4 and
     * 8 and key 5 owns 0x10. On result screens, bit 1 means back and 0x10 means confirm.
     * switchScreen clears all of them on every screen change.
     */
    public static int inputFlags;
    private static Config titleScreen;
    private static int screenTimer;
    /**
     * Shared slots for multi-tick work. Slot 0 marks menu activity, 1 is the step counter of
     * loading screens 1, 23 and 24 and of screen 17, and 2 is set when settings exist. Slot 3
     * makes back and resume go through screen 17, 4 and 5 are the transition targets, 6 and 7 are
     * the follow-ups after screen 18, and 8 is menu 0's selection.
     */
    public static int[] frameTimingPhase = new int[9];
    private static boolean noSave;
    private boolean redrawPending;
    private static int frameTimer;
    /**
     * One row of face, style and size per entry of fonts, passed straight to Font.getFont in load
     * step 30.
     */
    private static final int[][] fontSpecs = {{0, 0, 8}, {0, 0, 8}, {0, 0, 8}};
    public static Font[] fonts;
    public static Label[] labels;
    /**
     * Frame data per asset slot (0 to 22), filled by screen 1000 and dropped by releaseAssets.
     */
    public static short[][] assetFrames;
    /**
     * Per-slot load state: 0 means not needed, 1 means needed and not yet fetched, and 2 means
     * fetched. startLoading marks slots with 1, screen 1000 turns them into 2, and releaseAssets
     * clears the 2s.
     */
    public static byte[] levelFlags;
    /**
     * Resource ids of the asset slots. Slots 1 to 22 are read from a stream during start-up, and
     * slot 0 keeps 0.
     */
    public static int[] assetIds;
    public static int currentLevel;
    public static int scrollLimit;
    public static long lastFrameTime;
    public static boolean inputLocked;
    public static boolean hardMode;
    public static boolean nightMode;
    public static boolean showDebug;
    public static boolean muted;
    public static boolean fullscreen;
    public static boolean tutorialsEnabled;
    /**
     * Per-level progress for levels 1 to 16, with slot 0 unused. 0 means locked, 1 means unlocked,
     * and n + 1 means n stars earned. A value of 4 is the three-star maximum, and 2 or more counts
     * as completed.
     */
    public static byte[] levelStars;
    /**
     * Best score for each level. finishLevel replaces it only with a higher score.
     */
    public static int[] levelScores;
    public static int starCount;
    public static int bonusStars;
    public static byte saveVersion;
    private static int effectTimer;
    public static int upgradeCount;
    public static int upgradeBits;
    public static boolean musicOn;
    private boolean suspended;
    private boolean titleDrawn;
    private static String[] creditLines;
    private static Font textFont;
    private static boolean initDone = false;
    private boolean running = true;
    private boolean started = false;
    private static Dialog shopMenu;
    /**
     * Shop sub-state. 0 is a 500 ms intro, 1 is browsing shopMenu, 2 and 4 are 1000 ms waits that
     * lead to 3 and 1, 3 is the purchase confirmation, and 5 leaves for the map after 500 ms.
     */
    private static byte menuMode;
    private static int modeTimer;
    private static int selectedUpgrade;
    private static Dialog activeMenu;
    /**
     * Timer on the map screen. Once it is positive it grows by delta each map update and drops to
     * -1 after passing 15000. Values of 0 or below are left alone.
     */
    public static int speedCounter = -1;
    /**
     * Popup slide state: 0 hidden, 1 sliding in, 2 shown and 3 sliding out. updatePopup steps it,
     * and drawPopupMenu reads it to pick the slide direction.
     */
    public static int popupState;
    public static int popupHeight = 0;
    public static boolean popupShown;
    public static int popupTimer;
    public static Dialog popup;
    /**
     * 33 flags that are saved, loaded and cleared by resetGame, in the same order in each.
     */
    public static boolean[] levelUnlocked;
    private static ImageLoader loadedSprite;
    public static String placeholderText = "---";
    private static int pendingSave;
    public static String[] levelNames;
    /**
     * Map scroll position in fixed point with 8 fractional bits. updateEffects moves it toward
     * scrollTarget by scrollSpeed per millisecond of delta.
     */
    private static int scrollPos;
    private static int scrollSpeed;
    private static int scrollTarget;
    private static int mapWidth;
    private static int mapHeight;
    private static Dialog levelMenu;
    /**
     * Position in advanceWave's 8000-unit cycle, which sets waveOffset.
     */
    private static int waveTimer;
    private static int waveOffset;

    /**
     * Price in stars of the next upgrade, 6n + 3 for n upgrades owned. With 0 owned it costs 3,
     * with 1 it costs 9, and with 7 it costs 45.
     */
    public static final int upgradeCost()
    {
        return (upgradeCount + 1) * 6 - 3;
    }

    /**
     * True while at most 7 upgrades are owned, so an eighth can still be bought. Callers pair it
     * with upgradeCost to decide whether the shop opens.
     */
    public static final boolean hasUpgradeSlots()
    {
        return upgradeCount <= 7;
    }

    public Scene createScreen()
    {
        return new Dialog();
    }

    /**
     * Routes one input event by the current screen. eventType 0 is a press, 1 a release and 3 a
     * soft-key command with keyCode holding the command id. Most screens only set inputFlags bits
     * here and leave the reaction to their next tick, while Dialog-based screens also forward the
     * raw event to their Dialog.
     */
    public void handleInput(int keyCode, int eventType)
    {
        // The mapped key is used for the digit-key checks, while cheatCode and soft-key commands
        // are compared with the raw keyCode.
        int key = GameView.mapKey(keyCode);

        switch (screen)
        {
            case 0:
                // Each press on main menu 2 is compared with the next cheatCode byte. A wrong key
                // restarts the count without being tested as a first byte. After the whole
                // sequence matches, cheat mode turns on and menu 9 opens.
                if (currentMenu == 2 && eventType == 0)
                {
                    if (keyCode == cheatCode[cheatIndex])
                    {
                        cheatIndex++;
                        if (cheatIndex == cheatCode.length)
                        {
                            cheatIndex = 0;
                            cheatUnlocked = true;
                            requestMenu(9);
                        }
                    }
                    else
                    {
                        cheatIndex = 0;
                    }
                }
                // Any key on the menu screen marks phase 0 as active again. onLifecycle(0) clears it
                // when the app is paused.
                if (frameTimingPhase[0] == 0)
                {
                    frameTimingPhase[0] = 1;
                }
                // currentMenu stays -1 until the first menu change has been applied, so there is
                // no Dialog to forward to before that.
                if (currentMenu != -1)
                {
                    menus[currentMenu].handleKey(keyCode, eventType);
                }
                break;
            case 2:
                // Splash screen: 5 or * sets the fire bit. tick() then uses it to skip ahead.
                if (eventType == 0 && (key == 53 || key == 42))
                {
                    inputFlags |= 0x10;
                }
                break;
            case 3:
                // Soft key 14 and key 5 both set the confirm bit. Screen 3's tick starts loading
                // the map as soon as any bit is set.
                if (eventType == 3 && keyCode == 14)
                {
                    inputFlags |= 0x10;
                }
                if (eventType == 0 && key == 53)
                {
                    inputFlags |= 0x10;
                }
                break;
            case 6:
            case 7:
            case 8:
            case 9:
                // Soft-key events (eventType 3) on result screens 6..9 are turned into input bits.
                // Bit 1 means back, bit 0x10 means confirm. tick() reads them on its next tick.
                if (eventType == 3 && keyCode == 7)
                {
                    inputFlags |= 1;
                    break;
                }
                if (eventType == 3 && keyCode == 2)
                {
                    inputFlags |= 0x10;
                    break;
                }
                if (eventType == 3 && keyCode == 1)
                {
                    inputFlags |= 0x10;
                    break;
                }
                // Screen 8 falls through to menu 18. This screen-to-menu mapping must match the
                // one in tick() and switchScreen().
                if (screen == 6)
                {
                    menus[16].handleKey(keyCode, eventType);
                }
                else if (screen == 7)
                {
                    menus[17].handleKey(keyCode, eventType);
                }
                else if (screen == 9)
                {
                    menus[19].handleKey(keyCode, eventType);
                }
                else
                {
                    menus[18].handleKey(keyCode, eventType);
                }
                if (eventType == 0 && key == 53)
                {
                    inputFlags |= 0x10;
                }
                break;
            case 13:
                // Map screen: the level list gets every event first, and then two cheat keys are
                // checked on presses.
                levelMenu.handleKey(keyCode, eventType);
                if (eventType == 0)
                {
                    switch (key)
                    {
                        case 42:
                            // Star cheat on a level that is not yet completed: it gives three
                            // stars, adds 3 to both totals, unlocks the next level unless this is
                            // level 16, and reloads the map to show the change. For example,
                            // levelStars[5] of 1 becomes 4 and starCount rises from 12 to 15.
                            if (cheatUnlocked && levelStars[currentLevel] < 2)
                            {
                                levelStars[currentLevel] = 4;
                                starCount += 3;
                                bonusStars += 3;
                                if (currentLevel + 1 != 17)
                                {
                                    levelStars[currentLevel + 1] = 1;
                                }
                                startLoading(13);
                            }
                            break;
                        case 55:
                            // Stage cheat: it builds the 34-entry stage table the first time it is
                            // needed, then jumps to a stage-end screen through advanceStage.
                            if (cheatUnlocked)
                            {
                                if (World.stageData == null)
                                {
                                    World.stageData = new short[34];
                                    World.prepareStageData();
                                }
                                advanceStage();
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 16:
                System.out.println("HHHHHHHHH");
                break;
            case 18:
                titleScreen.handlePointer(keyCode, eventType);
                break;
            case 20:
                // Shop screen: in browsing mode (1) events go to shopMenu, and in confirmation
                // mode (3) they go to the confirmation popup.
                if (menuMode == 1)
                {
                    shopMenu.handleKey(keyCode, eventType);
                }
                else if (menuMode == 3)
                {
                    activeMenu.handleKey(keyCode, eventType);
                }
                if (eventType == 0)
                {
                    switch (key)
                    {
                        case 53:
                            // Key 5 in confirmation mode buys the selected upgrade, may show the
                            // star hint and reloads the map. In browsing mode it opens a
                            // confirmation popup with the selected upgrade's description.
                            if (menuMode == 3)
                            {
                                GameView.clearLabels();
                                addUpgrade(shopMenu.getSelected());
                                maybeShowStarHint(3);
                                startLoading(13);
                                break;
                            }
                            if (menuMode == 1)
                            {
                                activeMenu = createPopup(null, GameView.getText(upgradeTextId(shopMenu.getSelected())));
                                activeMenu.setOption(5, 1);
                                activeMenu.setOption(201, 0);
                                setMode(3);
                            }
                            break;
                        default:
                            break;
                    }
                }
                // Soft keys: 0 opens the confirmation like key 5 does, 201 buys while confirming,
                // and 5 steps back from confirmation to browsing or from browsing to leaving (mode
                // 5).
                if (eventType == 3)
                {
                    if (keyCode == 0)
                    {
                        if (menuMode == 1)
                        {
                            activeMenu = createPopup(null, GameView.getText(upgradeTextId(shopMenu.getSelected())));
                            activeMenu.setOption(5, 1);
                            activeMenu.setOption(201, 0);
                            setMode(3);
                        }
                        break;
                    }
                    if (keyCode == 201)
                    {
                        if (menuMode == 3)
                        {
                            GameView.clearLabels();
                            addUpgrade(shopMenu.getSelected());
                            startLoading(13);
                        }
                        break;
                    }
                    if (keyCode == 5)
                    {
                        if (menuMode == 3)
                        {
                            setMode(1);
                            break;
                        }
                        if (menuMode == 1)
                        {
                            setMode(5);
                        }
                    }
                }
                break;
            case 21:
                // Replay prompt: command 2 or key 5 sets confirm (replay the level), and command 7
                // sets bit 8 (back). Screen 21's tick tells them apart by bit 0x10.
                if (eventType == 3 && keyCode == 2)
                {
                    inputFlags |= 0x10;
                    break;
                }
                if (eventType == 3 && keyCode == 7)
                {
                    inputFlags |= 8;
                    break;
                }
                if (eventType == 0)
                {
                    switch (key)
                    {
                        case 53:
                            inputFlags |= 0x10;
                            break;
                        default:
                            break;
                    }
                }
                menus[21].handleKey(keyCode, eventType);
                break;
            case 22:
                // Map intro scroll: soft key 14 or key 5 sets the confirm bit, and the shared map
                // update then skips to screen 13. Command 9 opens the pause menu.
                if (eventType == 3 && keyCode == 14)
                {
                    inputFlags |= 0x10;
                }
                if (eventType == 0 && key == 53)
                {
                    inputFlags |= 0x10;
                }
                if (eventType == 3 && keyCode == 9)
                {
                    requestMenu(4);
                }
                break;
            case 1001:
                // Play screen 1001: its end-of-level dialog (state 2) or its panel (state 5) gets
                // the raw event before the held-key bits are updated.
                if (GameScene.state == 2)
                {
                    GameScene.dialog.handleKey(keyCode, eventType);
                }
                else if (World.panel != null && GameScene.state == 5)
                {
                    World.panel.handleKey(keyCode, eventType);
                }
                // Presses set one inputFlags bit per key and releases below clear it, so several
                // keys can be held together. Key 5 also sets awaitingRelease until it is let go.
                if (eventType == 0)
                {
                    switch (key)
                    {
                        case 42:
                            // Cheat: ends the level at once with all lives kept, by copying
                            // GameScene.livesLeft into both counters and forcing state 3. It is
                            // blocked while inputLocked is set.
                            if (cheatUnlocked && !inputLocked)
                            {
                                dismissPopup();
                                BitFlags.livesLeft = World.goodShots = GameScene.livesLeft;
                                GameScene.state = 3;
                            }
                            break;
                        case 50:
                            inputFlags |= 4;
                            break;
                        case 52:
                            inputFlags |= 1;
                            break;
                        case 53:
                            inputFlags |= 0x10;
                            GameScene.awaitingRelease = true;
                            break;
                        case 54:
                            inputFlags |= 2;
                            break;
                        case 56:
                            inputFlags |= 8;
                            break;
                        default:
                            break;
                    }
                }
                if (eventType == 1)
                {
                    switch (key)
                    {
                        case 50:
                            inputFlags &= ~4;
                            break;
                        case 52:
                            inputFlags &= ~1;
                            break;
                        case 53:
                            inputFlags &= ~0x10;
                            GameScene.awaitingRelease = false;
                            break;
                        case 54:
                            inputFlags &= ~2;
                            break;
                        case 56:
                            inputFlags &= ~8;
                            break;
                        default:
                            break;
                    }
                }
                // End-of-level dialog: command 202 restarts the same level in place with the fire
                // bit cleared so the restart does not fire at once. Command 203 or 13 goes back to
                // the map through loading.
                if (GameScene.state == 2)
                {
                    if (eventType == 3 && keyCode == 202)
                    {
                        GameView.clearLabels();
                        GameView.showLabel(9, 0);
                        GameScene.initLevel();
                        inputFlags &= ~0x10;
                        break;
                    }
                    if (eventType == 3 && (keyCode == 203 || keyCode == 13))
                    {
                        GameView.clearLabels();
                        GameView.showLabel(9, 0);
                        startLoading(13);
                    }
                    break;
                }
                if (GameScene.state == 5)
                {
                    // Panel state 5: command 1 waits for a release, and command 5 clears the hit
                    // and miss counts and resets the panel.
                    if (keyCode == 1)
                    {
                        GameScene.awaitingRelease = true;
                    }
                    if (keyCode == 5)
                    {
                        World.hitCount = 0;
                        World.missCount = 0;
                        World.panel.reset();
                        GameScene.state = 5;
                    }
                    break;
                }
                if (eventType == 3 && keyCode == 9)
                {
                    requestMenu(4);
                }
                break;
            case 1002:
                // Play screen 1002: the panel receives events only in BitFlags state 3. State 6 is
                // its result state, where 202 reloads screen 1001 and 203 or 13 returns to the
                // map.
                if (World.panel != null && BitFlags.state == 3)
                {
                    World.panel.handleKey(keyCode, eventType);
                }
                if (BitFlags.state == 6)
                {
                    if (eventType == 3 && keyCode == 202)
                    {
                        GameView.clearLabels();
                        GameView.showLabel(9, 0);
                        startLoading(1001);
                        inputFlags &= ~0x10;
                    }
                    else if (eventType == 3 && (keyCode == 203 || keyCode == 13))
                    {
                        GameView.clearLabels();
                        GameView.showLabel(9, 0);
                        startLoading(13);
                    }
                }
                else if (eventType == 3)
                {
                    if (keyCode == 9)
                    {
                        requestMenu(4);
                    }
                    // Dismissing the info overlay (state 7) returns play to state 3 and sets
                    // actionPending, the press the stage reads.
                    if ((BitFlags.state == 3 || BitFlags.state == 7) && keyCode == 1)
                    {
                        BitFlags.state = 3;
                        BitFlags.actionPending = true;
                    }
                }
                if (eventType == 0)
                {
                    switch (key)
                    {
                        case 42:
                            // Cheat: spawn World.computeThreshold() pickups of type 7 and jump to state 2.
                            if (cheatUnlocked && !inputLocked)
                            {
                                dismissPopup();
                                int count = World.computeThreshold();
                                for (int i = 0; i < count; i++)
                                {
                                    World.spawn(7, 1);
                                }
                                BitFlags.state = 2;
                            }
                            break;
                        case 50:
                            inputFlags |= 4;
                            break;
                        case 52:
                            inputFlags |= 1;
                            break;
                        case 53:
                            inputFlags |= 0x10;
                            if (BitFlags.state == 7)
                            {
                                BitFlags.state = 3;
                            }
                            else if (BitFlags.state == 6)
                            {
                                GameView.clearLabels();
                                GameView.showLabel(9, 0);
                                startLoading(1001);
                                inputFlags &= ~0x10;
                            }
                            // Key 5 always flags actionPending for the stage. In state 6 it also
                            // starts loading screen 1001 and clears the fire bit so the new screen
                            // does not see it held.
                            BitFlags.actionPending = true;
                            break;
                        case 54:
                            inputFlags |= 2;
                            break;
                        case 56:
                            inputFlags |= 8;
                            break;
                        default:
                            break;
                    }
                }
                if (eventType == 1)
                {
                    switch (key)
                    {
                        case 50:
                            inputFlags &= ~4;
                            break;
                        case 52:
                            inputFlags &= ~1;
                            break;
                        case 53:
                            inputFlags &= ~0x10;
                            BitFlags.actionPending = false;
                            break;
                        case 54:
                            inputFlags &= ~2;
                            break;
                        case 56:
                            inputFlags &= ~8;
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Chooses the stage-end screen: 7 while starCount is under 48, otherwise 9. 48 matches 16
     * levels at three stars each. Both targets mark no asset slots, so startLoading switches to
     * them directly.
     */
    private static void advanceStage()
    {
        if (starCount < 48)
        {
            startLoading(7);
        }
        else
        {
            startLoading(9);
        }
    }

    /**
     * Reacts to app lifecycle phases. Phase 2 reruns start-up screen 24, phase 0 pauses, phase 1
     * resumes, and phase 5 drops loaded assets and shows screen 18 followed by menu 2.
     */
    public void onLifecycle(int phase)
    {
        if (phase == 2)
        {
            requestScreen(24);
        }
        if (phase == 0)
        {
            frameTimingPhase[0] = 0;
            Dialog.keyFlags = 0;

            // On pause, loading screens 1, 1000 and 24 are left alone. The splash goes to main
            // menu 2, the menu and title screens stay where they are, and any other screen opens
            // pause menu 4 on top of play.
            if (screen != 1 && screen != 1000 && screen != 24)
            {
                if (screen == 0 || screen == 16 || screen == 14 || screen == 15 || screen == 1 || screen == 24 || screen == 18 || screen == 2)
                {
                    if (screen == 2)
                    {
                        requestMenu(2);
                    }
                }
                else
                {
                    requestMenu(4);
                }
            }
        }
        if (phase == 1)
        {
            // On resume, every held-key state is dropped so a key released while paused does not
            // stay pressed.
            suspended = false;
            titleDrawn = false;
            Dialog.keyFlags = 0;
            inputFlags = 0;
        }
        if (phase == 5)
        {
            // Asset slots are released so the next startLoading fetches them again. Follow-up
            // slots 6 = 0 and 7 = 2 make screen 18's tick open menu 2 when it finishes.
            releaseAssets();
            requestScreen(18);
            frameTimingPhase[6] = 0;
            frameTimingPhase[7] = 2;
        }
    }

    private static void clearScreen()
    {
        GameView.clearLabels();
    }

    /**
     * Records the wall-clock time in ms. switchScreen calls it after every switch so the new
     * screen's timing starts fresh.
     */
    public final void markFrameTime()
    {
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Advances the current screen by delta ms. Pending screen and menu changes are applied first,
     * so a change requested during the previous tick or input event takes effect here. Gameplay
     * and map screens throttle their work to steps of more than 20 ms, while other screens update
     * every tick.
     */
    public void tick(int delta)
    {
        // Only the play and map screens keep engine frame timing. Every other screen asks the
        // engine to skip its next timing sample.
        if (screen != 1002 && screen != 13 && screen != 1004 && screen != 1001)
        {
            GameEngine.skipNextTiming();
        }
        try
        {
            // switchScreen must run before applyMenuChange. requestMenu sets pendingScreen to 0,
            // and the menu can only be applied after the screen has become 0 in this same tick.
            switchScreen();
            applyMenuChange();
            switch (screen)
            {
                case 0:
                    if (currentMenu >= 2)
                    {
                        // Menus from index 2 up run on the throttled step. Time builds up until it
                        // passes 20 ms, is capped at 200, and is then spent in one update. For
                        // example, ticks of 15 ms give an update every second tick, with 30 ms.
                        frameTimer += delta;
                        if (frameTimer > 20)
                        {
                            if (frameTimer > 200)
                            {
                                frameTimer = 200;
                            }
                            handleMenuAction();
                            redrawPending = true;
                            frameTimer = 0;
                        }
                        return;
                    }
                    handleMenuAction();
                    redrawPending = true;
                    return;
                case 1:
                    updateLoading(delta);
                    return;
                case 2:
                    // Splash timing: a key press before 3000 ms jumps to 3000, and a later one
                    // jumps to 6000. stage advances after each 3000 ms while below 3, and the
                    // splash ends once 3000 ms pass at stage 3.
                    screenTimer += delta;
                    if (inputFlags != 0)
                    {
                        if (screenTimer < 3000)
                        {
                            screenTimer = 3000;
                        }
                        else
                        {
                            screenTimer = 6000;
                        }
                        inputFlags = 0;
                    }
                    if (screenTimer >= 3000 && stage < 3)
                    {
                        stage++;
                        screenTimer = 0;
                    }
                    if (screenTimer >= 3000 && stage == 3 || stage == 4)
                    {
                        // Splash images are dropped before leaving for main menu 2. images[3] is
                        // kept for later splash paints.
                        images[2] = null;
                        images[4] = null;
                        images[0] = null;
                        images[1] = null;
                        if (images != null)
                        {
                            images[5] = null;
                        }
                        requestScreen(0);
                        requestMenu(2);
                    }
                    return;
                case 3:
                {
                    // checkCombo as written returns false, so any input bit is what moves screen 3
                    // on to loading the map.
                    boolean ready = checkCombo(delta);
                    if (inputFlags != 0)
                    {
                        ready = true;
                    }
                    if (ready)
                    {
                        startLoading(13);
                    }
                    return;
                }
                case 6:
                case 7:
                case 8:
                case 9:
                    frameTimer += delta;
                    if (frameTimer > 20)
                    {
                        if (frameTimer > 200)
                        {
                            frameTimer = 200;
                        }
                        if (screen == 6)
                        {
                            menus[16].update(frameTimer);
                        }
                        else if (screen == 9)
                        {
                            menus[19].update(frameTimer);
                        }
                        else if (screen == 8)
                        {
                            menus[18].update(frameTimer);
                        }
                        else
                        {
                            menus[17].update(frameTimer);
                        }
                        updateEffects(frameTimer);
                        effectTimer += frameTimer;
                        // Any input bit ends a result screen. Screen 8 goes to the stage-end
                        // screen, screen 6 opens menu 2 (erasing progress first if the bit was
                        // confirm), and screens 7 and 9 finish the level on confirm or fall back
                        // to screen 6 on back.
                        if (inputFlags != 0)
                        {
                            if (screen == 8)
                            {
                                advanceStage();
                            }
                            else if (screen != 7 && screen != 9)
                            {
                                if (screen == 6)
                                {
                                    if ((inputFlags & 0x10) != 0)
                                    {
                                        resetGame();
                                    }
                                    requestMenu(2);
                                }
                            }
                            else if ((inputFlags & 0x10) != 0)
                            {
                                finishLevel(3);
                            }
                            else
                            {
                                requestScreen(6);
                            }
                        }
                        redrawPending = true;
                        frameTimer = 0;
                    }
                    return;
                case 13:
                    break;
                case 16:
                    return;
                case 17:
                    updateTransition();
                    return;
                case 18:
                {
                    // Screen 18 reports a non-zero status when finished. Status 4 turns saving
                    // off. The follow-up in slot 6 then decides where to go: 17 starts a
                    // transition to screen 1, 0 opens the menu in slot 7, and any other value is
                    // loaded or switched to.
                    int status = titleScreen.update(delta);
                    if (status != 0)
                    {
                        noSave = status == 4;
                        // Status 3 with follow-up 13 returns to main menu 2 instead of entering
                        // the map.
                        if (status == 3 && frameTimingPhase[6] == 13)
                        {
                            requestMenu(2);
                            return;
                        }
                        if (frameTimingPhase[6] == 17)
                        {
                            startTransition(1, 0);
                            return;
                        }
                        if (frameTimingPhase[6] == 0)
                        {
                            requestMenu(frameTimingPhase[7]);
                            return;
                        }
                        if (afterTransition)
                        {
                            startLoading(frameTimingPhase[6]);
                            afterTransition = false;
                            return;
                        }
                        requestScreen(frameTimingPhase[6]);
                    }
                    return;
                }
                case 20:
                    updateMode(delta);
                    return;
                case 21:
                    // Replay prompt: the confirm bit replays the level by loading play screen
                    // 1001, and any other bit goes back to the map.
                    effectTimer += delta;
                    menus[21].update(delta);
                    if (inputFlags != 0)
                    {
                        if ((inputFlags & 0x10) != 0)
                        {
                            startLoading(1001);
                            return;
                        }
                        requestScreen(13);
                    }
                    return;
                case 22:
                    // Sets scrollLimit and falls through to the shared map update below, which
                    // waits for the scroll to finish or for a key.
                    scrollLimit = 512;
                    break;
                case 23:
                    // Title setup in one step per tick: 0 becomes 25, 25 registers soft keys and
                    // becomes 75, 75 builds all menus and becomes 100, and 100 moves through a
                    // transition to menu 5. render shows slot 1 as progress out of 100.
                    if (frameTimingPhase[1] == 100)
                    {
                        startTransition(0, 5);
                        return;
                    }
                    if (frameTimingPhase[1] == 75)
                    {
                        buildTitleMenu(true);
                        frameTimingPhase[1] = 100;
                        return;
                    }
                    if (frameTimingPhase[1] == 25)
                    {
                        registerSoftKeys();
                        frameTimingPhase[1] = 75;
                        return;
                    }
                    frameTimingPhase[1] = 25;
                    return;
                case 24:
                    updateLoadStep();
                    return;
                case 1000:
                    // Nothing loads until render has drawn the loading screen once and set
                    // loadReady. Then one asset slot is handled per tick, so the bar can repaint
                    // between fetches.
                    if (loadReady)
                    {
                        if (loadDone < loadTotal && loadIndex < 23)
                        {
                            // Step 0 only clears world state. Real assets start at index 1,
                            // because assetIds[0] is never read.
                            if (loadIndex == 0)
                            {
                                loadedSprite = null;
                                World.reset();
                                loadIndex++;
                                return;
                            }
                            // A slot marked 1 is fetched unless its frames are already cached,
                            // counted, and marked 2 whether or not it was fetched.
                            if (levelFlags[loadIndex] == 1)
                            {
                                if (assetFrames[loadIndex] == null)
                                {
                                    assetFrames[loadIndex] = ImageLoader.loadFrame(assetIds[loadIndex]);
                                }
                                loadDone++;
                                levelFlags[loadIndex] = 2;
                            }
                            if (loadDone < loadTotal)
                            {
                                // Skips ahead to the next slot still marked 1. When loadDone
                                // reaches loadTotal the index stays put, and the next tick goes to
                                // enterLoadedScreen.
                                while (loadIndex < 23 && levelFlags[loadIndex] != 1)
                                {
                                    loadIndex++;
                                }
                            }
                            return;
                        }
                        // loadWait is passed as the finishing step number. enterLoadedScreen is
                        // called once per tick until loadWait reaches 12 and the target screen is
                        // requested.
                        enterLoadedScreen(loadWait);
                    }
                    return;
                case 1001:
                    frameTimer += delta;
                    if (frameTimer > 20)
                    {
                        if (frameTimer > 200)
                        {
                            frameTimer = 200;
                        }
                        GameScene.update(frameTimer);
                        redrawPending = true;
                        frameTimer = 0;
                    }
                    return;
                case 1002:
                    frameTimer += delta;
                    if (frameTimer > 20)
                    {
                        if (frameTimer > 200)
                        {
                            frameTimer = 200;
                        }
                        BitFlags.updateStage(frameTimer);
                        redrawPending = true;
                        frameTimer = 0;
                    }
                    return;
                default:
                    return;
            }
            // level map screens (13 and 22) share this update
            frameTimer += delta;
            if (frameTimer > 20)
            {
                if (frameTimer > 200)
                {
                    frameTimer = 200;
                }
                // The intro scroll ends once scrollPos has reached scrollTarget or any key bit is
                // set. The position is snapped to the target so the map starts at its resting
                // place.
                if (screen == 22 && (scrollPos == scrollTarget || inputFlags != 0))
                {
                    requestScreen(13);
                    scrollPos = scrollTarget;
                }
                if (screen == 13)
                {
                    updatePopup(frameTimer);
                    // speedCounter counts up only after something sets it positive, and drops to
                    // -1 once it passes 15000 ms.
                    if (speedCounter > 0)
                    {
                        if (speedCounter > 15000)
                        {
                            speedCounter = -1;
                        }
                        else
                        {
                            speedCounter += delta;
                        }
                    }
                }
                // A non-null result means the level list was closed: result[0] of 0 opens pause
                // menu 4. Otherwise the selected level becomes current and goes to replay prompt
                // 21 if it is completed (2 or more), or straight to loading play if it is not.
                int[] result = levelMenu.update(delta);
                if (result != null)
                {
                    if (result[0] == 0)
                    {
                        requestMenu(4);
                    }
                    else
                    {
                        currentLevel = levelMenu.getSelected();
                        if (levelStars[currentLevel] >= 2)
                        {
                            requestScreen(21);
                        }
                        else
                        {
                            startLoading(1001);
                        }
                    }
                }
                redrawPending = true;
                frameTimer = 0;
            }
        }
        catch (Exception ex)
        {
            // Any exception ends this tick after its stack trace is printed, and the next tick
            // runs as usual.
            ex.printStackTrace();
        }
    }

    /**
     * Runs one finishing step after all assets for loadScreen are fetched. loadedScreen is the
     * current loadWait, which starts at 0 on the first call. Screen 1001 runs 12 GameScene load
     * steps (0 to 11), one per tick, and screen 1002 runs BitFlags load steps the same way. Other
     * screens set loadWait straight to 12 and switch on the first call.
     */
    private static void enterLoadedScreen(int loadedScreen)
    {
        int step = 1;

        switch (loadScreen)
        {
            case 3:
                initLevelSelect();
                break;
            // Map entry: builds the level list with levels 1 to 16, greys out locked levels (stars
            // below 1) with item flag 1, and places the cursor on currentLevel.
            case 13:
            case 22:
                loadLevelNames();
                noopLayout();
                levelMenu = new Dialog();
                levelMenu.setup(0, levelNames.length, 0);
                levelMenu.setTitle(GameView.getText(97), null, 1);
                for (int i = 1; i != 17; i++)
                {
                    levelMenu.addItem(i, 0, levelNames[i], (Image[]) null, i);
                    if (levelStars[i] < 1)
                    {
                        levelMenu.setItemFlag(i, 1);
                    }
                }
                levelMenu.setOption(1, 0);
                levelMenu.setOption(9, 1);
                levelMenu.setSize(screenWidth, screenHeight);
                levelMenu.setBounds(0, 0, screenWidth, screenHeight);
                levelMenu.setCursor(currentLevel);
            // Cases 13 and 22 fall through into this block on purpose, so they also load world
            // data on step 0.
            case 20:
            case 1001:
                // World data is read only on the first finishing step, and a failed read is
                // ignored.
                if (loadedScreen == 0)
                {
                    try
                    {
                        World.loadData(GameView.openStream(131072), 18, false, 4);
                        GameView.clearCacheFlags(4);
                    }
                    catch (Exception ex)
                    {
                    }
                }
                if (loadScreen == 1001)
                {
                    // Play screen 1001 stays on step 0 so loadWait climbs by one per call, and
                    // each GameScene.loadStep receives the step number 0 to 11.
                    step = 0;
                    if (loadedScreen == 0)
                    {
                        GameView.clearCacheFlags(4);
                    }
                    GameScene.loadStep(loadedScreen);
                }
                else if (loadScreen == 20)
                {
                    initShop();
                }
                else if (loadScreen == 22)
                {
                    currentLevel = 1;
                    // The intro scroll starts four map columns to the right, in fixed point with 8
                    // fractional bits. With mapWidth 180 this is 4 × 196 << 8 = 200704, and
                    // setScrollTarget then aims it at level 1 over 9000 ms.
                    scrollPos = 4 * (mapWidth + 16) << 8;
                    setScrollTarget(9000, 1);
                }
                break;
            case 1002:
                step = 0;
                BitFlags.loadStep(loadedScreen);
                break;
            default:
                break;
        }

        if (step != 0)
        {
            loadWait = 12;
        }
        else
        {
            loadWait++;
        }
        // At 12 steps the image cache is cleared and the target screen is requested. It becomes
        // current at the start of the next tick.
        if (loadWait >= 12)
        {
            GameView.clearCache();
            pendingScreen = loadScreen;
            loadedSprite = null;
        }
    }

    /**
     * Only the last request made before the next tick wins, because each call overwrites
     * pendingScreen.
     */
    public static final void requestScreen(int screenId)
    {
        pendingScreen = screenId;
    }

    public static final void requestMenu(int menuId)
    {
        // Remembers the gameplay or map screen being left, so pause menu 4 can still offer resume
        // after switching between menus.
        if (previousScreen == 1001 || previousScreen == 1002 || previousScreen == 13)
        {
            returnScreen = previousScreen;
        }
        pendingScreen = 0;
        pendingMenu = menuId;
    }

    /**
     * Opens the pending menu once screen 0 is current. The menu is reset, and input and Dialog key
     * flags are cleared so the key that caused the change does not act on the new menu.
     */
    private static final void applyMenuChange()
    {
        if (pendingMenu == -1 || screen != 0)
        {
            return;
        }
        currentMenu = pendingMenu;
        menus[currentMenu].reset();
        pendingMenu = -1;
        if (currentMenu == 0)
        {
            frameTimingPhase[8] = menus[currentMenu].getSelected();
        }
        inputFlags = 0;
        Dialog.keyFlags = 0;
    }

    /**
     * Applies a pending screen change. It clears input, records previousScreen, rebuilds pause
     * menu 4 for the new previousScreen and runs the new screen's entry setup, and finally
     * restarts the frame throttle and frame time.
     */
    private static final void switchScreen()
    {
        if (pendingScreen == -1)
        {
            return;
        }
        inputFlags = 0;
        previousScreen = screen;
        screen = pendingScreen;
        pendingScreen = -1;
        rebuildMenu();
        switch (screen)
        {
            case 0:
                screenTimer = 0;
                inputFlags = 0;
                if (musicOn)
                {
                    // When musicOn is set, entering screen 0 rebuilds every menu once and then
                    // clears the flag.
                    buildTitleMenu(true);
                    musicOn = false;
                }
                break;
            case 1:
            case 23:
                frameTimingPhase[1] = 0;
                screenTimer = 0;
                inputFlags = 0;
                GameEngine.getInstance().markFrameTime();
                GameView.clearLabels();
                break;
            case 2:
                screenTimer = 0;
                inputFlags = 0;
                break;
            case 3:
                prepareComboScreen();
                break;
            case 5:
                frameTimingPhase[1] = 0;
            // Screen 5 falls through after resetting the step counter and shares loading screen
            // 1000's entry setup.
            case 1000:
                inputFlags = 0;
                GameView.clearLabels();
                break;
            case 6:
            case 7:
            case 8:
            case 9:
                screenTimer = 0;
                inputFlags = 0;
                effectTimer = 0;
                // Each result screen resets the popup menu it uses: screen 6 uses menu 16, 7 uses
                // 17, 8 uses 18 and 9 uses 19, the same mapping as handleInput and tick.
                if (screen == 8)
                {
                    menus[18].reset();
                    break;
                }
                if (screen == 6)
                {
                    menus[16].reset();
                    break;
                }
                if (screen == 7)
                {
                    menus[17].reset();
                    break;
                }
                if (screen == 9)
                {
                    menus[19].reset();
                }
                break;
            case 13:
                // Every arrival on the map saves progress. After a replay it may move on: a
                // pending restart goes to the stage-end screen, and having all 16 levels at three
                // stars (value 4) goes to screen 9.
                World.panel = null;
                saveGame();
                if (World.replay)
                {
                    World.replay = false;
                    boolean allDone = true;
                    for (int i = 1; i != levelStars.length; i++)
                    {
                        if (levelStars[i] < 4)
                        {
                            allDone = false;
                        }
                    }
                    if (World.pendingRestart)
                    {
                        World.pendingRestart = false;
                        advanceStage();
                    }
                    else if (allDone)
                    {
                        startLoading(9);
                    }
                }
                showMapSoftKeys();
                break;
            case 16:
                if (showDebug)
                {
                    clearScreen();
                }
                break;
            case 18:
                Music.setFlag(true);
                GameView.clearLabels();
                break;
            case 20:
                if (menuMode == 3)
                {
                    activeMenu.reset();
                    break;
                }
                if (menuMode == 1)
                {
                    shopMenu.reset();
                }
                break;
            case 21:
                effectTimer = 0;
                inputFlags = 0;
                menus[21].reset();
                break;
            case 22:
                resetEffects(0);
                GameView.clearLabels();
                GameView.showLabel(14, 0);
                screenTimer = 0;
                inputFlags = 0;
                effectTimer = 0;
                break;
            case 24:
                frameTimingPhase[1] = 0;
                break;
            case 1001:
                if (GameScene.state == 2)
                {
                    GameScene.dialog.reset();
                    break;
                }
                GameView.clearLabels();
                GameView.showLabel(9, 0);
                break;
            case 1002:
                // Returning to 1002 mid-stage (states 2, 3 and 7) only resets its panel. Any other
                // state shows the soft-key label 9 instead.
                if (BitFlags.state != 2 && BitFlags.state != 3 && BitFlags.state != 7)
                {
                    GameView.clearLabels();
                    GameView.showLabel(9, 0);
                    break;
                }
                World.panel.reset();
                break;
            default:
                break;
        }
        frameTimer = 0;
        GameEngine.getInstance().markFrameTime();
    }

    /**
     * Writes progress to record "g" in this order: version byte, starCount as one byte,
     * upgradeCount and upgradeBits as ints, then 17 star bytes, 17 score ints, 33 booleans and
     * currentLevel as one byte, 129 bytes in all. loadGame reads them in the same order. Nothing
     * is written in cheat or no-save mode, and a write error stores null instead.
     */
    private static void saveGame()
    {
        if (!cheatUnlocked && !noSave)
        {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            try
            {
                out.writeByte(saveVersion);
                out.writeByte(starCount);
                out.writeInt(upgradeCount);
                out.writeInt(upgradeBits);

                for (int i = 0; i < levelStars.length; i++)
                {
                    out.writeByte(levelStars[i]);
                }
                for (int i = 0; i < levelScores.length; i++)
                {
                    out.writeInt(levelScores[i]);
                }
                for (int i = 0; i < levelUnlocked.length; i++)
                {
                    out.writeBoolean(levelUnlocked[i]);
                }
                out.writeByte(currentLevel);
                GameView.saveRecord("g", buffer.toByteArray());
            }
            catch (Exception ex)
            {
                GameView.saveRecord("g", null);
            }
        }
        GameView.clearCacheFlags(4);
    }

    /**
     * Starts progress over with level 1 unlocked (1), every other level locked with score 0, all
     * flags false and no stars or upgrades. It stores null as record "g" so the old save is gone.
     */
    private static void resetGame()
    {
        levelStars[1] = 1;
        levelScores[1] = 0;

        for (int i = 2; i < levelStars.length; i++)
        {
            levelStars[i] = 0;
            levelScores[i] = 0;
        }

        for (int i = 0; i < levelUnlocked.length; i++)
        {
            levelUnlocked[i] = false;
        }

        saveVersion = 1;
        starCount = 0;
        upgradeCount = 0;
        upgradeBits = 0;
        currentLevel = 1;
        pendingSave = 0;
        GameView.saveRecord("g", null);
    }

    /**
     * Allocates the progress arrays at their fixed sizes (17, 17 and 33) and fills them from
     * record "g" in saveGame's order. A missing record or any read error falls back to resetGame,
     * so the arrays always exist afterwards.
     */
    private static void loadGame()
    {
        levelStars = new byte[17];
        levelScores = new int[17];
        levelUnlocked = new boolean[33];
        byte[] data = GameView.readRecord("g");
        if (data != null)
        {
            try
            {
                ByteArrayInputStream buffer = new ByteArrayInputStream(data);
                DataInputStream in = new DataInputStream(buffer);
                saveVersion = in.readByte();
                starCount = in.readByte();
                upgradeCount = in.readInt();
                upgradeBits = in.readInt();
                for (int i = 0; i < levelStars.length; i++)
                {
                    levelStars[i] = in.readByte();
                }
                for (int i = 0; i < levelScores.length; i++)
                {
                    levelScores[i] = in.readInt();
                }
                for (int i = 0; i < levelUnlocked.length; i++)
                {
                    levelUnlocked[i] = in.readBoolean();
                }
                currentLevel = in.readByte();
            }
            catch (Exception ex)
            {
                resetGame();
            }
        }
        else
        {
            resetGame();
        }
        GameView.clearCacheFlags(4);
    }

    /**
     * Updates the current menu and acts on a finished selection. result[0] of 1 carries a chosen
     * item id and result[0] of 0 a command id, each in result[1]. Ids 1 to 31 open that menu, and
     * larger ids are actions.
     */
    private static final void handleMenuAction()
    {
        int[] result = menus[currentMenu].update(GameEngine.getInstance().getLastFrameTime());
        if (result == null)
        {
            return;
        }

        if (result[0] == 1)
        {
            int id = result[1];

            // Item ids below 32 are menu ids, so a submenu opens with its cursor on the first
            // item.
            if (id > 0 && id < 32)
            {
                requestMenu(id);
                if (menus[id] != null)
                {
                    menus[id].setCursor(0);
                }
            }
            if (showDebug && id == 104)
            {
                channelConfirmShown = true;
                System.out.println("**************");
            }
            // Command 111 hands control to screen 18 with follow-up menu 2.
            if (id == 111)
            {
                frameTimingPhase[6] = 0;
                frameTimingPhase[7] = 2;
                titleScreen.onMenuCommand(4);
                requestScreen(18);
            }
            if (id == 109)
            {
                requestScreen(1);
            }
            // Play: if screen 18 accepts command 3, play goes through it with afterTransition set,
            // and the follow-up is the shop when an upgrade is affordable, otherwise the map.
            // Otherwise a new game (level 2 still locked) starts the intro scroll from level 1,
            // and a game in progress loads the shop or the map directly.
            if (id == 102)
            {
                if (titleScreen.onMenuCommand(3))
                {
                    afterTransition = true;
                    if (levelStars[2] != 0)
                    {
                        if (hasUpgradeSlots() && upgradeCost() <= starCount)
                        {
                            frameTimingPhase[6] = 20;
                        }
                        else
                        {
                            frameTimingPhase[6] = 13;
                        }
                    }
                    requestScreen(18);
                }
                else if (levelStars[2] == 0)
                {
                    currentLevel = 1;
                    startLoading(22);
                }
                else if (hasUpgradeSlots() && upgradeCost() <= starCount)
                {
                    startLoading(20);
                }
                else
                {
                    startLoading(13);
                }
            }
            // Command 113 restarts play screen 1001 through loading.
            if (id == 113)
            {
                if (frameTimingPhase[3] == 1)
                {
                    frameTimingPhase[4] = 1001;
                    startTransition(previousScreen, -1);
                }
                startLoading(1001);
            }
            // Resume: when slot 3 is set it goes through transition screen 17, otherwise it
            // switches straight back to previousScreen and forgets both remembered screens.
            if (id == 108)
            {
                if (frameTimingPhase[3] == 1)
                {
                    startTransition(previousScreen, -1);
                }
                else
                {
                    requestScreen(previousScreen);
                    savedScreen = -1;
                    returnScreen = -1;
                }
            }
        }
        if (result[0] == 0)
        {
            int id = result[1];
            // Back: goes to the menu in menuReturn. From menus 4 and 5 with slot 3 set it goes
            // through screen 17 instead.
            if (id == 5)
            {
                if (currentMenu != 4 && currentMenu != 5 || frameTimingPhase[3] != 1)
                {
                    requestMenu(menuReturn[currentMenu]);
                }
                else
                {
                    startTransition(0, menuReturn[currentMenu]);
                }
            }
            // Command 13 hides the popup. Outside play it returns to main menu 2 through a
            // transition. During play it remembers the play screen and opens confirmation menu 24.
            if (id == 13)
            {
                popupState = 0;
                popupTimer = 0;
                popupShown = false;
                if (previousScreen != 1001 && previousScreen != 1002)
                {
                    startTransition(0, 2);
                }
                else
                {
                    savedScreen = previousScreen;
                    requestMenu(24);
                }
            }
            // Menu-specific commands, checked after the general ones above for the same result.
            switch (currentMenu)
            {
                case 2:
                    if (id == 6)
                    {
                        exitConfirmShown = true;
                        System.out.println("111111111");
                    }
                    break;
                case 3:
                    if (id == 2)
                    {
                        moreGamesShown = true;
                        break;
                    }
                    exitConfirmShown = false;
                    requestMenu(2);
                    break;
                case 7:
                    if (id == 1)
                    {
                        requestMenu(5);
                    }
                    break;
                case 9:
                    if (id == 5)
                    {
                        requestMenu(menuReturn[currentMenu]);
                    }
                    break;
                case 20:
                    // Menu 20 asks before erasing progress: 7 goes back and 2 erases it and
                    // returns to main menu 2.
                    if (id == 7)
                    {
                        requestMenu(menuReturn[currentMenu]);
                        break;
                    }
                    if (id == 2)
                    {
                        resetGame();
                        requestMenu(2);
                    }
                    break;
                case 24:
                case 25:
                    // Backing out of menu 24 or 25 restores previousScreen from savedScreen and
                    // rebuilds menu 4 so resume points at play again. Command 2 leaves for main
                    // menu 2.
                    if (id == 7)
                    {
                        requestMenu(menuReturn[currentMenu]);
                        previousScreen = savedScreen;
                        rebuildMenu();
                        break;
                    }
                    if (id == 2)
                    {
                        startTransition(0, 2);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Screen 1 start-up runs one step per tick, with slot 1 as the counter. At 25 it loads title
     * art, at 50 the save and title menus, and at 75 the remaining menus, asset ids and world
     * setup. At 80 it moves on to the splash. drawLoadingBar shows the counter out of 100.
     */
    private static final void updateLoading(int delta)
    {
        if (delta > 0)
        {
            screenTimer += delta;
        }
        if (frameTimingPhase[1] == 0)
        {
            frameTimingPhase[1] = 25;
        }
        else if (frameTimingPhase[1] == 25)
        {
            headerText = GameView.getText(4);
            loadTitleImages();
            frameTimingPhase[0] = 1;
            if (menuIcons == null)
            {
                menuIcons = new ImageLoader[20];
            }
            frameTimingPhase[1] = 50;
        }
        else if (frameTimingPhase[1] == 50)
        {
            loadGame();
            buildTitleMenu(false);
            inputFlags = 0;
            frameTimingPhase[1] = 75;
        }
        else if (frameTimingPhase[1] == 75)
        {
            buildMenus();
            // The asset tables are sized for slots 0 to 22 before the ids are read.
            assetFrames = new short[23][];
            levelFlags = new byte[23];
            assetIds = new int[23];
            DataInputStream stream = GameView.openStream(917524);
            try
            {
                // Slot 0 is skipped, matching screen 1000, where step 0 only resets the world. A
                // short stream leaves the remaining ids at 0.
                for (int i = 1; i < 23; i++)
                {
                    assetIds[i] = stream.readInt();
                }
                stream.close();
            }
            catch (IOException ex)
            {
            }
            GameView.clearCacheFlags(4);
            World.init();
            frameTimingPhase[1] = 80;
        }
        else if (frameTimingPhase[1] == 80)
        {
            frameTimingPhase[1] = 100;
            requestScreen(2);
        }
    }

    /**
     * Screen 17 waits one tick and then goes to screen 'screenId' if it is non-zero, otherwise to
     * menu 'menuId'.
     */
    private static final void startTransition(int screenId, int menuId)
    {
        frameTimingPhase[4] = screenId;
        frameTimingPhase[5] = menuId;
        // Setting slot 1 to 0 makes updateTransition spend its first tick only marking itself
        // started.
        frameTimingPhase[1] = 0;
        requestScreen(17);
    }

    /**
     * Second tick of screen 17: it goes to the target screen or, when that is 0, to the target
     * menu, and then saves settings.
     */
    private static final void updateTransition()
    {
        if (frameTimingPhase[1] == 0)
        {
            frameTimingPhase[1] = 50;
        }
        else
        {
            if (frameTimingPhase[4] == 0)
            {
                requestMenu(frameTimingPhase[5]);
            }
            else
            {
                requestScreen(frameTimingPhase[4]);
            }
            saveSettings();
        }
    }

    private static final void refreshMenus()
    {
        if (menus != null && menus[5] != null)
        {
            return;
        }
    }

    private static final void saveSettings()
    {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        GameView.setActive(true);
        GameView.saveRecord("s", buffer.toByteArray());
        // Clearing slot 3 here means that after one transition, back and resume go directly again.
        frameTimingPhase[3] = 0;
        GameView.setActive(!noSave);
    }

    private static final void loadSettings()
    {
        // Slot 2 is set when the settings record exists or GameView property 7 is present.
        byte[] data = GameView.readRecord("s");
        if (data != null)
        {
            try
            {
                ByteArrayInputStream buffer = new ByteArrayInputStream(data);
                new DataInputStream(buffer);
            }
            catch (Exception ex)
            {
            }
            frameTimingPhase[2] = 1;
        }
        if (GameView.getProperty(7) != null)
        {
            frameTimingPhase[2] = 1;
        }
    }

    /**
     * Paints a full-screen page of text 2, formatted with text 4. The page is wrapped to
     * seven-eighths of the screen width once and cached in creditLines.
     */
    private static void drawCredits(Graphics graphics)
    {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, GameView.getScreenWidth(), GameView.getScreenHeight());
        graphics.setColor(0);
        graphics.setFont(textFont);
        if (creditLines == null)
        {
            creditLines = wrapText(GameView.formatString(GameView.getText(-2), new String[]{GameView.getText(4)}),
                    GameView.getScreenWidth() - GameView.getScreenWidth() / 8, textFont);
        }
        // The block is centred vertically and each line horizontally. For example, 5 lines of 14
        // px on a 320 px screen start at y = 160 − 35 = 125.
        int y = GameView.getScreenHeight() / 2 - creditLines.length * textFont.getHeight() / 2;
        for (int i = 0; i < creditLines.length; i++)
        {
            int x = GameView.getScreenWidth() / 2 - textFont.stringWidth(creditLines[i]) / 2;
            graphics.drawString(creditLines[i], x, y, Graphics.TOP | Graphics.LEFT);
            y += textFont.getHeight();
        }
    }

    /**
     * Splits text into lines no wider than width. The two-character sequence backslash-n forces a
     * break, and within each piece characters are added until the width is reached. An over-long
     * line breaks at its last space, which is dropped, or else before the character that
     * overflowed. Empty text gives one empty line.
     */
    private static String[] wrapText(String text, int width, Font font)
    {
        int start = 0;
        int end = 0;
        int len = text.length();
        Vector vector = new Vector();
        if (text.length() == 0)
        {
            vector.addElement(text);
        }
        while (end < len)
        {
            // end is the next break marker, or the end of the text when there is none.
            end = text.indexOf("\\n", start);
            if (end == -1)
            {
                end = len;
            }
            boolean finished = false;
            while (!finished)
            {
                int pos = start;
                int size = 0;
                int lastSpace = -1;
                int maxWidth = width;
                while ((size < maxWidth) && (pos < end))
                {
                    char c = text.charAt(pos);
                    size += font.charWidth(c);
                    pos++;
                    if (c == ' ')
                    {
                        lastSpace = pos;
                    }
                }
                // The piece is finished only if it ran out before reaching the width. Otherwise
                // pos backs up to the last space or by one character.
                if (pos == end && size <= maxWidth)
                {
                    finished = true;
                }
                else
                {
                    if (lastSpace != -1)
                    {
                        pos = lastSpace - 1;
                    }
                    else
                    {
                        pos--;
                    }
                }
                vector.addElement(text.substring(start, pos));
                // After a finished piece, pos jumps over the two marker characters. After a break
                // at a space, pos jumps over that space.
                if (finished && pos < len)
                {
                    pos += 2;
                }
                else if (lastSpace != -1)
                {
                    pos++;
                }
                start = pos;
            }
        }
        String[] lines = new String[vector.size()];
        for (int i = 0; i < lines.length; i++)
        {
            lines[i] = (String) vector.elementAt(i);
        }
        return lines;
    }

    /**
     * Paints the current screen. Play, menu and result screens paint only when tick has set
     * redrawPending since the last paint, while loading and title screens paint every frame.
     * Exceptions are printed and the frame is dropped.
     */
    public void render(Graphics graphics)
    {
        try
        {
            if (titleDrawn)
            {
                drawCredits(graphics);
            }
            switch (screen)
            {
                case 0:
                    if (redrawPending)
                    {
                        menus[currentMenu].draw(graphics, 0, 0);
                    }
                    break;
                case 1:
                    drawLoadingBar(graphics);
                    break;
                case 2:
                    // Splash: the current stage image is centred, with images[3] drawn over it
                    // until 3000 ms. Missing images are skipped.
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    if (images[stage] != null)
                    {
                        graphics.drawImage(images[stage], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    if (screenTimer > 3000 || images == null || images[3] == null)
                    {
                        break;
                    }
                    graphics.drawImage(images[3], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                case 3:
                    paintPlaceholder(graphics);
                    break;
                case 5:
                case 23:
                case 1000:
                {
                    // Asset loading shows loaded count plus finalise steps out of total plus 12.
                    // render() sets loadReady, which lets tick() start loading.
                    int value = loadDone + loadWait;
                    int total = loadTotal + 12;
                    if (screen == 23)
                    {
                        value = frameTimingPhase[1];
                        total = 100;
                    }

                    graphics.setColor(16759382);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);

                    int barX = 25;
                    int barH = 4;
                    int barY = screenHeight - (screenHeight >> 3) - barH;

                    graphics.setColor(16777215);
                    graphics.drawRect(barX, barY, screenWidth - (barX << 1), barH);
                    graphics.setColor(16773047);
                    // Fill width for the bar: (inner width) × value / total. On a 240 px screen
                    // with 11 of 23 steps done, the fill is 189 × 11 / 23 = 90 px.
                    graphics.fillRect(barX + 1, barY + 1, (screenWidth - (barX << 1) - 1) * value / total,
                                      barH - 1);
                    loadReady = true;
                    break;
                }
                case 6:
                case 7:
                case 8:
                case 9:
                    // Result screens repaint only after a tick. Screen 8 gets just the background
                    // fill here.
                    if (redrawPending)
                    {
                        graphics.setColor(16251105);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        if (screen == 7)
                        {
                            World.drawScene(graphics, menus[17], effectTimer);
                        }
                        else if (screen == 6)
                        {
                            World.drawScene(graphics, menus[16], effectTimer);
                        }
                        else if (screen == 9)
                        {
                            World.drawScene(graphics, menus[19], effectTimer);
                        }
                        redrawPending = false;
                    }
                    break;
                case 13:
                case 22:
                    graphics.setColor(15263976);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    // the intro keeps its own skip key
                    if (screen == 13)
                    {
                        levelMenu.reset();
                    }
                    levelMenu.draw(graphics);
                    break;
                case 16:
                    if (showDebug)
                    {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                        graphics.setFont(Font.getFont(0, 0, 8));
                        graphics.setColor(0xffffff);
                    }
                    break;
                case 18:
                    drawBackground(graphics);
                    titleScreen.paint(graphics);
                    break;
                case 20:
                    drawMode(graphics);
                    break;
                case 21:
                    graphics.setColor(8237251);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    World.drawScene(graphics, menus[21], effectTimer);
                    break;
                case 24:
                    drawLoadingBar(graphics);
                    break;
                case 1001:
                    if (redrawPending)
                    {
                        GameScene.render(graphics);
                        redrawPending = false;
                    }
                    break;
                case 1002:
                    if (redrawPending)
                    {
                        BitFlags.paintStage(graphics);
                        redrawPending = false;
                    }
                    break;
                default:
                    break;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private static void drawBackground(Graphics graphics)
    {
        Dialog.drawFrame(graphics, 0, 0, screenWidth, screenHeight, 16746538, 16774535, 10);
    }

    /**
     * A small centred progress bar for start-up screens 1 and 24, showing slot 1 out of 100. At
     * step 50 the fill is (42 − 3) × 50 / 100 = 19 px. The bar is hidden once the counter passes
     * 100.
     */
    private static final void drawLoadingBar(Graphics graphics)
    {
        int barWidth = 42;
        int barHeight = 6;
        int barX = (screenWidth >> 1) - (barWidth >> 1);
        int barY = screenHeight - 12;

        graphics.setColor(16777215);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (frameTimingPhase[1] <= 100)
        {
            graphics.setColor(0);
            graphics.drawRect(barX, barY, barWidth, barHeight);
            graphics.fillRect(barX + 2, barY + 2, (barWidth - 3) * frameTimingPhase[1] / 100, barHeight - 3);
        }
    }

    /**
     * Registers every soft-key command id that handleInput checks (such as 9, 13, 14, 201, 202 and
     * 203) with GameView, each with a text id, an optional icon and a final mode value. Screens
     * then show them by id through showLabel.
     */
    private static final void registerSoftKeys()
    {
        GameView.putEntry(1, 31, null, 0);
        GameView.putEntry(0, 33, null, 0);
        GameView.putEntry(2, 34, null, 0);
        GameView.putEntry(5, 35, null, 2);
        GameView.putEntry(6, 36, null, 3);
        GameView.putEntry(14, 17, null, 0);
        GameView.putEntry(7, 37, null, 2);
        GameView.putEntry(9, 38, ImageLoader.loadFrameImage(589846, 0, 1), 2);
        GameView.putEntry(13, 39, null, 2);
        GameView.putEntry(200, 19, null, 0);
        GameView.putEntry(201, 3, null, 0);
        GameView.putEntry(202, 29, null, 0);
        GameView.putEntry(203, 85, null, 2);
        GameView.putEntry(205, 20, null, 0);
    }

    /**
     * Loads the splash images into slots 2, 5, 3, 0 and 1. A failing resource stops the rest of
     * the try block and leaves those slots null, which the splash paint tolerates.
     */
    private static final void loadTitleImages()
    {
        images[2] = GameView.loadImage(196608);
        images[5] = GameView.loadImage(262144);
        try
        {
            images[3] = Image.createImage("/title_screen.png");
            images[0] = Image.createImage("/logo_0.png");
            images[1] = Image.createImage("/logo_1_sp.png");
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Builds main menu 2, menus 3, 5 and 22, and an empty menu 4 that rebuildMenu then fills.
     * menuReturn and images must already exist, so this needs initGraphics from start-up screen
     * 24. With withMenus set it also builds the remaining menus.
     */
    private static final void buildTitleMenu(boolean withMenus)
    {
        if (menus == null)
        {
            menus = new Dialog[32];
        }
        try
        {
            images[5] = Image.createImage("/title.png");
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        menus[2] = new Dialog();
        menus[2].setup(0, 9, 0);
        menus[2].setTitle(GameView.getText(4), images[5], 1);
        menus[2].setOption(0, 0);
        menus[2].setOption(6, 1);

        // The top entry (command 111) is added only when screen 18 has a title to offer. Menu 22
        // picks its text on the same condition.
        String label = titleScreen.getTitle();
        if (label != null)
        {
            menus[2].addItem(0, 0, label, menuIcons[2], 111);
        }
        menus[2].addItem(1, 0, GameView.getText(5), menuIcons[10], 102);
        menus[2].addItem(3, 0, GameView.getText(7), menuIcons[3], 11);
        menus[2].addItem(5, 0, GameView.getText(8), menuIcons[13], 5);
        if (showDebug)
        {
            menus[2].addItem(2, 0, GameView.getText(-11), menuIcons[2], 104);
        }
        menus[2].addItem(8, 0, GameView.getText(14), menuIcons[0], 22);
        menus[2].setSize(GameView.getScreenWidth(), GameView.getScreenHeight());
        menus[2].setCursor(0);
        menus[3] = new Dialog();
        menus[3].setup(1, 1, 3);
        menus[3].setOption(2, 0);
        menus[3].setOption(7, 1);
        menus[3].addItem(0, 1, GameView.getText(-100), (Image[]) null, -1);
        menus[3].setTitle(GameView.getText(36), null, 1);
        menus[3].setLabels(labels[0], labels[0], labels[1]);
        menus[3].setSize(GameView.getScreenWidth(), GameView.getScreenHeight());
        // menus[4] must exist before rebuildMenu, because rebuildMenu returns early while it is
        // null.
        if (menus[4] == null)
        {
            menus[4] = new Dialog();
        }
        rebuildMenu();
        menus[5] = new Dialog();
        menuReturn[5] = 2;
        menus[5].setup(0, 8, 0);
        menus[5].setOption(0, 0);
        menus[5].setOption(5, 1);
        menus[5].setTitle(GameView.getText(8), null, 1);
        setupMenu(menus[5]);
        menus[5].setSize(GameView.getScreenWidth(), GameView.getScreenHeight());
        menus[22] = new Dialog();
        menus[22].setup(1, 3, 0);
        menus[22].setTitle(GameView.getText(14), null, 1);
        if (titleScreen.getTitle() == null)
        {
            menus[22].addItem(0, 1, GameView.getText(22), (Image[]) null, -1);
        }
        else
        {
            menus[22].addItem(0, 1, GameView.getText(-2), (Image[]) null, -1);
        }
        menus[22].setOption(5, 1);
        menus[22].setLabels(labels[0], labels[0], labels[1]);
        menuReturn[22] = 2;
        menus[22].setSize(GameView.getScreenWidth(), GameView.getScreenHeight());
        if (withMenus)
        {
            buildMenus();
        }
    }

    /**
     * Builds the remaining menus: the help tree 10 to 14 reached from the main menu, its in-game
     * copy 26 to 30 that returns toward pause menu 4, reset confirmation 20, replay prompt 21, end
     * menu 9 and quit confirmation 24. The Label objects from start-up step 60 must exist.
     */
    private static final void buildMenus()
    {
        buildTextMenus();
        // The items of menus 10 and 26 carry the ids of their text submenus, so handleMenuAction
        // opens them as menus directly.
        menus[10] = new Dialog();
        menus[10].setup(0, 5, 0);
        menus[10].setTitle(GameView.getText(7), null, 1);
        menus[10].addItem(0, 0, GameView.getText(65), (Image[]) null, 11);
        menus[10].addItem(1, 0, GameView.getText(68), (Image[]) null, 12);
        menus[10].addItem(2, 0, GameView.getText(66), (Image[]) null, 13);
        menus[10].addItem(3, 0, GameView.getText(67), (Image[]) null, 14);
        menus[10].setOption(0, 0);
        menus[10].setOption(5, 1);
        menuReturn[10] = 2;
        menus[10].setSize(GameView.getScreenWidth(), GameView.getScreenHeight());
        menus[10].setCursor(0);
        menus[11] = new Dialog();
        menus[11].setup(1, 1, 0);
        String text = GameView.getText(61);
        menus[11].addItem(0, 1, text, (Image[]) null, 0);
        menuReturn[11] = 2;
        menus[11].setOption(5, 1);
        menus[11].setLabels(labels[0], labels[0], labels[1]);
        menus[11].setSize(GameView.getScreenWidth(), GameView.getScreenHeight());
        menus[12] = new Dialog();
        menus[12].setup(1, 1, 0);
        menus[12].setTitle(GameView.getText(68), null, 1);
        menus[12].addItem(0, 1, GameView.getText(62), (Image[]) null, 0);
        menuReturn[12] = 10;
        menus[12].setOption(5, 1);
        menus[12].setLabels(labels[0], labels[0], labels[1]);
        menus[12].setSize(GameView.getScreenWidth(), GameView.getScreenHeight());
        menus[13] = new Dialog();
        menus[13].setup(1, 1, 0);
        menus[13].setTitle(GameView.getText(66), null, 1);
        menus[13].addItem(0, 1, GameView.getText(63), (Image[]) null, 0);
        menuReturn[13] = 10;
        menus[13].setOption(5, 1);
        menus[13].setLabels(labels[0], labels[0], labels[1]);
        menus[13].setSize(GameView.getScreenWidth(), GameView.getScreenHeight());
        menus[14] = new Dialog();
        menus[14].setup(1, 1, 0);
        menus[14].setTitle(GameView.getText(67), null, 1);
        menus[14].addItem(0, 1, GameView.getText(64), (Image[]) null, 0);
        menuReturn[14] = 10;
        menus[14].setOption(5, 1);
        menus[14].setLabels(labels[0], labels[0], labels[1]);
        menus[14].setSize(GameView.getScreenWidth(), GameView.getScreenHeight());
        menus[26] = new Dialog();
        menus[26].setup(0, 5, 0);
        menus[26].setTitle(GameView.getText(7), null, 1);
        menus[26].addItem(0, 0, GameView.getText(65), (Image[]) null, 27);
        menus[26].addItem(1, 0, GameView.getText(68), (Image[]) null, 28);
        menus[26].addItem(2, 0, GameView.getText(66), (Image[]) null, 29);
        menus[26].addItem(3, 0, GameView.getText(67), (Image[]) null, 30);
        menus[26].setOption(0, 0);
        menus[26].setOption(5, 1);
        menuReturn[26] = 4;
        menus[26].setSize(GameView.getScreenWidth(), GameView.getScreenHeight());
        menus[26].setCursor(0);
        menus[27] = new Dialog();
        menus[27].setup(1, 1, 0);
        menus[27].addItem(0, 1, text, (Image[]) null, 0);
        menuReturn[27] = 4;
        menus[27].setOption(5, 1);
        menus[27].setLabels(labels[0], labels[0], labels[1]);
        menus[27].setSize(GameView.getScreenWidth(), GameView.getScreenHeight());
        menus[28] = new Dialog();
        menus[28].setup(1, 1, 0);
        menus[28].setTitle(GameView.getText(68), null, 1);
        menus[28].addItem(0, 1, GameView.getText(62), (Image[]) null, 0);
        menuReturn[28] = 26;
        menus[28].setOption(5, 1);
        menus[28].setLabels(labels[0], labels[0], labels[1]);
        menus[28].setSize(GameView.getScreenWidth(), GameView.getScreenHeight());
        menus[29] = new Dialog();
        menus[29].setup(1, 1, 0);
        menus[29].setTitle(GameView.getText(66), null, 1);
        menus[29].addItem(0, 1, GameView.getText(63), (Image[]) null, 0);
        menuReturn[29] = 26;
        menus[29].setOption(5, 1);
        menus[29].setLabels(labels[0], labels[0], labels[1]);
        menus[29].setSize(GameView.getScreenWidth(), GameView.getScreenHeight());
        menus[30] = new Dialog();
        menus[30].setup(1, 1, 0);
        menus[30].setTitle(GameView.getText(67), null, 1);
        menus[30].addItem(0, 1, GameView.getText(64), (Image[]) null, 0);
        menuReturn[30] = 26;
        menus[30].setOption(5, 1);
        menus[30].setLabels(labels[0], labels[0], labels[1]);
        menus[30].setSize(GameView.getScreenWidth(), GameView.getScreenHeight());
        menus[20] = new Dialog();
        menus[20].setup(1, 1, 3);
        menus[20].setTitle(GameView.getText(15), null, 1);
        menus[20].addItem(0, 1, GameView.getText(16), (Image[]) null, 0);
        menuReturn[20] = 5;
        menus[20].setOption(2, 0);
        menus[20].setOption(7, 1);
        menus[20].setLabels(labels[0], labels[0], labels[1]);
        menus[20].setSize(GameView.getScreenWidth(), GameView.getScreenHeight());
        // Replay prompt popup, drawn and updated by screen 21 and fed by its input handling.
        menus[21] = createPopup(null, GameView.getText(69));
        menus[21].setOption(2, 0);
        menus[21].setOption(7, 1);
        menus[9] = new Dialog();
        menus[9].setup(1, 3, 3);
        menus[9].addItem(0, 1, GameView.getText(96), (Image[]) null, -1);
        menus[9].setOption(5, 1);
        menuReturn[9] = 2;
        menus[9].setSize(GameView.getScreenWidth(), GameView.getScreenHeight());
        menus[24] = new Dialog();
        menus[24].setup(1, 1, 3);
        menus[24].setTitle(GameView.getText(10), null, 1);
        menus[24].addItem(0, 1, GameView.getText(93), (Image[]) null, 0);
        menuReturn[24] = 4;
        menus[24].setOption(2, 0);
        menus[24].setOption(7, 1);
        menus[24].setLabels(labels[0], labels[0], labels[1]);
        menus[24].setSize(GameView.getScreenWidth(), GameView.getScreenHeight());
        menusBuilt = true;
        refreshMenus();
        GameView.clearLabels();
    }

    /**
     * Popup menus for result screens 6 to 9, stored as menus 16 to 19 in that order. Menu 18
     * carries empty text.
     */
    private static final void buildTextMenus()
    {
        menus[18] = createPopup(null, "");
        menus[17] = createPopup(null, GameView.getText(99));
        menus[17].setOption(2, 0);
        menus[17].setOption(7, 1);
        menus[19] = createPopup(null, GameView.getText(60));
        menus[16] = createPopup(null, GameView.getText(16));
        menus[16].setOption(2, 0);
        menus[16].setOption(7, 1);
    }

    /**
     * Adds the menu-specific last items. Pause menu 4 gets the restart command 113 only when it
     * was opened from play, and any other menu gets the reset item, which opens menu 20.
     */
    private static final void setupMenu(Dialog menu)
    {
        if (menu == null)
        {
            return;
        }
        String[] names = {GameView.getText(25), GameView.getText(24)};
        if (menus[4] == menu && (previousScreen == 1001 || previousScreen == 1002))
        {
            menus[4].addItem(6, 0, GameView.getText(9), menuIcons[12], 113);
        }
        if (menus[4] != menu)
        {
            menu.addItem(6, 0, GameView.getText(15), menuIcons[11], 20);
        }
    }

    /**
     * Recreates pause menu 4 so its items match previousScreen. It is called on every screen
     * switch and does nothing until the title menus exist. The resume item 108 appears only when
     * there is a screen to return to.
     */
    public static final void rebuildMenu()
    {
        if (menus == null || menus[4] == null)
        {
            return;
        }
        // A previousScreen of 0 (a menu) is replaced by the remembered returnScreen, so resume
        // skips over menus.
        if (previousScreen == 0)
        {
            previousScreen = returnScreen;
        }
        menus[4] = new Dialog();
        menuReturn[4] = 2;
        menus[4].setup(0, 8, 0);
        menus[4].setOption(0, 0);
        menus[4].setOption(13, 1);
        menus[4].setTitle(GameView.getText(38), null, 1);
        if (previousScreen != 0)
        {
            menus[4].addItem(0, 0, GameView.getText(6), menuIcons[1], 108);
        }
        menus[4].addItem(7, 0, GameView.getText(7), menuIcons[3], 27);
        setupMenu(menus[4]);
        menus[4].setSize(GameView.getScreenWidth(), GameView.getScreenHeight());
        refreshMenus();
    }

    /**
     * Allocates the splash image array and the 32-slot menu and back-target tables. Menu building
     * writes into these tables, so this must run before it.
     */
    private static final void initGraphics()
    {
        images = new Image[6];
        images[4] = ImageLoader.loadFrameImage(589842, 0, 1);
        menus = new Dialog[32];
        menuReturn = new int[32];
    }

    /**
     * Forgets every fetched slot (state 2) and its frames. Slots still marked 1 keep their state.
     */
    private static final void releaseAssets()
    {
        for (int i = 0; i < 23; i++)
        {
            if (levelFlags[i] != 0 && levelFlags[i] != 1)
            {
                levelFlags[i] = 0;
                assetFrames[i] = null;
            }
        }
        World.labelText = null;
    }

    /**
     * Marks the asset slots the target screen needs and goes through loading screen 1000. If
     * nothing needs loading it goes straight to the screen. Screen 22 (the intro scroll) loads the
     * assets of 13.
     */
    public static void startLoading(int screenId)
    {
        // After the release no slot holds 2, so this pass sets every slot to 0 before the target's
        // needs are marked.
        releaseAssets();
        for (int i = 0; i < 23; i++)
        {
            if (levelFlags[i] != 2)
            {
                levelFlags[i] = 0;
            }
        }
        switch (screenId)
        {
            // Intro 22 and map 13 size the map, then fall through to share the shop's three asset
            // slots.
            case 22:
            case 13:
                computeMapSize();
            case 20:
                levelFlags[17] = 1;
                levelFlags[18] = 1;
                levelFlags[10] = 1;
                break;
            case 1001:
                levelFlags[11] = 1;
                levelFlags[19] = 1;
                levelFlags[12] = 1;
                levelFlags[20] = 1;
                levelFlags[21] = 1;
                levelFlags[17] = 1;
                levelFlags[3] = 1;
                levelFlags[14] = 1;
                levelFlags[9] = 1;
                levelFlags[2] = 1;
                levelFlags[1] = 1;
                break;
            case 1002:
                levelFlags[4] = 1;
                levelFlags[5] = 1;
                levelFlags[6] = 1;
                levelFlags[7] = 1;
                levelFlags[8] = 1;
                levelFlags[13] = 1;
                levelFlags[20] = 1;
                levelFlags[21] = 1;
                levelFlags[15] = 1;
                levelFlags[9] = 1;
                levelFlags[14] = 1;
                levelFlags[1] = 1;
                break;
            default:
                break;
        }
        // loadTotal counts marked slots for the progress bar and for screen 1000's stop test. For
        // example, map 13 marks 3 slots, play 1001 marks 11 and 1002 marks 12.
        loadTotal = 0;
        for (int i = 0; i < 23; i++)
        {
            if (levelFlags[i] == 1)
            {
                loadTotal++;
            }
        }
        loadWait = 0;
        loadDone = 0;
        loadIndex = 0;
        loadReady = false;
        loadScreen = screenId;
        // With nothing to fetch the target is requested directly and screen 1000 is skipped. This
        // also skips enterLoadedScreen, so screens that build their menus there are always given
        // slots to load.
        if (loadTotal == 0)
        {
            requestScreen(loadScreen);
        }
        else
        {
            requestScreen(1000);
        }
    }

    /**
     * Map id of the current level for the screen being loaded: column 0 for play 1001, column 1
     * for 1002, and -1 for any other screen.
     */
    public static int getStageMap()
    {
        switch (loadScreen)
        {
            case 1001:
                return World.levelMaps[currentLevel][0];
            case 1002:
                return World.levelMaps[currentLevel][1];
            default:
                return -1;
        }
    }

    /**
     * Builds a one-item text popup with an optional title, placed through layoutPopup across the
     * full screen height.
     */
    public static Dialog createPopup(String title, String text)
    {
        Dialog menu = new Dialog();
        menu.setup(1, 2, 0);
        if (title != null)
        {
            menu.setTitle(title, null, 1);
        }
        menu.addItem(1, 1, text, (Image[]) null, -1);
        menu.setStyle(2);
        menu.setOption(1, 0);
        menu.setLabels(labels[0], labels[1], labels[1]);
        layoutPopup(menu, 0, screenHeight >> 2, screenWidth - 0, screenHeight >> 1);
        return menu;
    }

    /**
     * Creates the empty bottom popup used for hints and starts it hidden (state 0). Its height is
     * one label line plus 10 px.
     */
    public static void initPopup()
    {
        popup = new Dialog();
        popup.setup(1, 0, 0);
        popup.setTitle("", null, 1);
        popup.setStyle(8);
        popup.setBounds(0, popupY(), screenWidth, screenHeight);
        popup.setLabels(labels[1], null, null);
        popupHeight = labels[1].getHeight() + 8 + 2;
        popup.setCursor(0);
        popupState = 0;
        popupTimer = 0;
    }

    /**
     * Replaces the popup text and re-anchors it at popupY without changing its slide state.
     */
    public static void showPopupText(String text)
    {
        popup.setTitle(text, null, 1);
        popup.setBounds(0, popupY(), screenWidth, screenHeight);
        popup.setCursor(0);
    }

    public static final void openPopup()
    {
        popupTimer = 0;
        popupState = 1;
    }

    /**
     * Starts sliding out only when the popup is sliding in or shown. updatePopup counts popupTimer
     * down from its current value, so from state 2 with a timer of 0 it vanishes on the next
     * update.
     */
    public static final void dismissPopup()
    {
        if (popupState == 1 || popupState == 2)
        {
            popupState = 3;
        }
    }

    /**
     * During a slide, opacity is popupTimer / 4, which maps the 0 to 1020 ms slide to 0 to 255.
     * When shown, it is fully opaque.
     */
    public static final void renderPopup(Graphics graphics)
    {
        if (popupState == 0)
        {
            return;
        }
        drawPopupMenu(graphics, popup, popupState != 2 ? popupTimer >> 2 : 255);
    }

    /**
     * Top edge of the popup: it sits one GameView line above the bottom of the screen.
     */
    public static final int popupY()
    {
        return screenHeight - GameView.getLineHeight() - popupHeight;
    }

    /**
     * Slide-in lasts 1020 ms and then moves to shown with the timer reset. While shown, a non-zero
     * timer runs a pulse up to 256 and stops at 0. Slide-out counts the timer down to 0 and hides
     * the popup. The Dialog is updated in every state except hidden.
     */
    public static final void updatePopup(int delta)
    {
        switch (popupState)
        {
            case 0:
                return;

            case 1:
                popupTimer += delta;
                if (popupTimer > 1020)
                {
                    popupTimer = 0;
                    popupState = 2;
                }
                break;

            case 2:
                if (popupTimer != 0)
                {
                    popupTimer += delta;
                    if (popupTimer > 256)
                    {
                        popupTimer = 0;
                    }
                }
                break;

            case 3:
                popupTimer -= delta;
                if (popupTimer < 0)
                {
                    popupTimer = 0;
                    popupState = 0;
                }
                break;

            default:
                break;
        }
        popup.update(delta);
    }

    /**
     * Draws the popup's white box and border, offset sideways by the slide. The text itself is
     * drawn only at full opacity 255, and a pulse forces 254 so the text is hidden while the box
     * pulses. An opacity of 0 draws nothing.
     */
    public static final void drawPopupMenu(Graphics graphics, Dialog menu, int alpha)
    {
        if (alpha == 0)
        {
            return;
        }
        int width = menu.getWidth();
        int height = popupHeight;
        int x = menu.getX();
        int y = menu.getY() - 4;
        int offset = 0;
        // Sliding in comes from the right and sliding out goes left. With a 240 px screen and
        // opacity 128, the offset is 240 − 120 = 120 px.
        if (alpha != 0xff)
        {
            switch (popupState)
            {
                case 1:
                    offset = screenWidth - (screenWidth * alpha >> 8);
                    break;

                case 3:
                    offset = -screenWidth + (screenWidth * alpha >> 8);
                    break;

                default:
                    break;
            }
        }
        // Pulse height is half plus |t − 128| / 256 of full height. With height 30 it is 15 at t =
        // 128 and back to 30 at 0 or 256.
        if (popupState == 2 && popupTimer != 0)
        {
            height = (height >> 1) + (Math.abs(popupTimer - 128) * height >> 8);
            alpha = 254;
        }
        graphics.setColor(0xffffff);
        graphics.fillRect(offset + x, y + 1, width, height - 1);

        if (alpha == 0xff)
        {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            menu.draw(graphics);
        }
        graphics.setColor(0);
        graphics.drawLine(offset + x, y + 1, offset + x + width, y + 1);
        graphics.drawLine(offset + x, (y + height) - 1, offset + x + width, (y + height) - 1);
        graphics.drawLine(offset + x, y + 1, offset + x, (y + height) - 1);
        graphics.drawLine((offset + x + width) - 1, y + 1, (offset + x + width) - 1, (y + height) - 1);
    }

    /**
     * Advances the shop's sub-state by delta ms. The timed states 0, 2, 4 and 5 leave when
     * modeTimer passes their limit, and modes 1 and 3 update the menu on screen.
     */
    public static final void updateMode(int delta)
    {
        switch (menuMode)
        {
            case 0:
                modeTimer += delta;
                if (modeTimer > 500)
                {
                    setMode(1);
                }
                break;

            case 1:
                modeTimer += delta;
                shopMenu.update(delta);
                break;

            case 2:
                modeTimer += delta;
                if (modeTimer > 1000)
                {
                    setMode(3);
                }
                activeMenu.update(delta);
                break;

            case 3:
                modeTimer += delta;
                activeMenu.update(delta);
                break;

            case 4:
                modeTimer += delta;
                if (modeTimer > 1000)
                {
                    setMode(1);
                }
                activeMenu.update(delta);
                break;

            case 5:
                modeTimer += delta;
                if (modeTimer > 500)
                {
                    requestScreen(13);
                }
                break;

            default:
                shopMenu.update(delta);
                break;
        }
    }

    /**
     * Paints the shop through World.drawScene. The last argument is a fixed 1001, modeTimer, or
     * 10001 minus modeTimer, depending on the mode.
     */
    private static final void drawMode(Graphics graphics)
    {
        graphics.setColor(15263976);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        switch (menuMode)
        {
            case 2:
                World.drawScene(graphics, activeMenu, 1001);
                break;

            case 3:
                World.drawScene(graphics, activeMenu, modeTimer);
                break;

            case 4:
                World.drawScene(graphics, activeMenu, 10001 - modeTimer);
                break;

            default:
                World.drawScene(graphics, shopMenu, 1001);
                break;
        }
    }

    /**
     * Resets the menu that the new mode shows and restarts modeTimer, so each timed state measures
     * from its own entry.
     */
    private static final void setMode(int mode)
    {
        if (mode == 3)
        {
            activeMenu.reset();
        }
        else if (mode == 1)
        {
            shopMenu.reset();
        }
        modeTimer = 0;
        menuMode = (byte) mode;
    }

    /**
     * Sets the bit 1 << index for upgrades 0 to 8 and always counts one more upgrade, even for an
     * index outside that range. For example, index 3 sets bit 8.
     */
    public static final void addUpgrade(int index)
    {
        switch (index)
        {
            case 0:
                upgradeBits = BitFlags.bitOr(upgradeBits, 1);
                break;
            case 1:
                upgradeBits = BitFlags.bitOr(upgradeBits, 2);
                break;
            case 2:
                upgradeBits = BitFlags.bitOr(upgradeBits, 4);
                break;
            case 3:
                upgradeBits = BitFlags.bitOr(upgradeBits, 8);
                break;
            case 4:
                upgradeBits = BitFlags.bitOr(upgradeBits, 16);
                break;
            case 5:
                upgradeBits = BitFlags.bitOr(upgradeBits, 32);
                break;
            case 6:
                upgradeBits = BitFlags.bitOr(upgradeBits, 64);
                break;
            case 7:
                upgradeBits = BitFlags.bitOr(upgradeBits, 128);
                break;
            case 8:
                upgradeBits = BitFlags.bitOr(upgradeBits, 256);
                break;
            default:
                break;
        }
        upgradeCount++;
    }

    // text id describing each upgrade
    private static final int upgradeTextId(int index)
    {
        // Each description id is one above the name id that initShop uses for the same upgrade,
        // for example name 50 and description 51 for upgrade 3.
        switch (index)
        {
            case 0:
                return 43;
            case 1:
                return 45;
            case 2:
                return 47;
            case 3:
                return 51;
            case 4:
                return 49;
            case 5:
                return 53;
            case 6:
                return 55;
            case 7:
                return 59;
            case 8:
                return 57;
            default:
                return 0;
        }
    }

    /**
     * Opens the shop in browsing mode. It lists only upgrades not yet owned, and three of them
     * appear only after their first step is bought. The bottom popup shows the first item's
     * description.
     */
    public static final void initShop()
    {
        World.bonusMode = true;
        shopMenu = new Dialog();
        shopMenu.backColor = 16776488;
        shopMenu.setup(0, 9, 0);
        shopMenu.setTitle(GameView.getText(41), null, 1);
        shopMenu.setLabels(labels[0], null, null);
        // Chained upgrades: 7 is offered only after 0, 2 only after 1, and 8 only after 5. Each
        // line shows at most one of its pair.
        if (!BitFlags.hasFlag(upgradeBits, 1))
        {
            shopMenu.addItem(0, 0, GameView.getText(42), (ImageLoader) null, 0);
        }
        else if (!BitFlags.hasFlag(upgradeBits, 128))
        {
            shopMenu.addItem(7, 0, GameView.getText(58), (ImageLoader) null, 7);
        }
        if (!BitFlags.hasFlag(upgradeBits, 2))
        {
            shopMenu.addItem(1, 0, GameView.getText(44), (ImageLoader) null, 1);
        }
        else if (!BitFlags.hasFlag(upgradeBits, 4))
        {
            shopMenu.addItem(2, 0, GameView.getText(46), (ImageLoader) null, 2);
        }
        if (!BitFlags.hasFlag(upgradeBits, 8))
        {
            shopMenu.addItem(3, 0, GameView.getText(50), (ImageLoader) null, 3);
        }
        if (!BitFlags.hasFlag(upgradeBits, 16))
        {
            shopMenu.addItem(4, 0, GameView.getText(48), (ImageLoader) null, 4);
        }
        if (!BitFlags.hasFlag(upgradeBits, 32))
        {
            shopMenu.addItem(5, 0, GameView.getText(52), (ImageLoader) null, 5);
        }
        else if (!BitFlags.hasFlag(upgradeBits, 256))
        {
            shopMenu.addItem(8, 0, GameView.getText(56), (ImageLoader) null, 8);
        }
        shopMenu.setStyle(2);
        shopMenu.setCursor(0);
        int selected = shopMenu.getSelected();
        selectedUpgrade = selected;
        showPopupText(GameView.getText(upgradeTextId(selected)));
        int half = screenHeight >> 1;
        int start = 0;
        // top works out to −half / 2, for example −80 on a 320 px screen, but layoutPopup only
        // uses x and width.
        int top = start == half ? 0 : start - half >> 1;
        layoutPopup(shopMenu, 0, top, screenWidth - 0, half);
        shopMenu.setOption(0, 0);
        shopMenu.setOption(-1, 1);
        setMode(1);
    }

    /**
     * Records a finished level. Only result 1 scores stars and points, and every result runs the
     * unlock and next-screen steps. The shop follows when an upgrade is affordable, otherwise the
     * map.
     */
    public static void finishLevel(int result)
    {
        // Stars already held come from the encoding (value − 1), so a locked or merely unlocked
        // level counts as 0.
        int previousStars = levelStars[currentLevel] - 1;
        if (previousStars < 0)
        {
            previousStars = 0;
        }
        byte earned = 0;
        if (result == 1)
        {
            earned = World.calcStars(World.getScore(), World.levelGoal, World.computeThreshold());
            // Only an improvement changes the totals. For example, from 1 star to 3, starCount
            // rises by 2 and the level is stored as 4. bonusStars still grows by every star
            // earned.
            if (earned > previousStars)
            {
                starCount -= previousStars;
                starCount += earned;
                levelStars[currentLevel] = (byte) (earned + 1);
            }
            bonusStars += earned;
            // Score: bonusCount plus 5 per point of score, 10, 15 and 20 per hit at levels 2 to 4,
            // and 10 per life left. It is kept only if it beats the stored best.
            int score = World.bonusCount + World.getScore() * 5 + World.level2Hits * 10 + World.level3Hits * 15 + World.level4Hits * 20 + BitFlags.livesLeft * 10;
            if (score > levelScores[currentLevel])
            {
                levelScores[currentLevel] = score;
            }
        }
        pendingSave = 0;
        // A completed level unlocks the next one (up to 16). The cursor moves on only when this
        // level now has three stars or has just gained stars.
        if (currentLevel < levelStars.length - 1 && levelStars[currentLevel] >= 2 && levelStars[currentLevel + 1] == 0)
        {
            levelStars[currentLevel + 1] = 1;
            if (levelStars[currentLevel] >= 4 || levelStars[currentLevel] - 1 > previousStars)
            {
                currentLevel++;
            }
        }
        speedCounter = -1;
        popupTimer = 0;
        popupState = 0;
        if (hasUpgradeSlots() && upgradeCost() <= starCount)
        {
            startLoading(20);
        }
        else
        {
            maybeShowStarHint(earned);
            startLoading(13);
        }
    }

    /**
     * While level 1 has no star yet, shows hint text 73 on level 1 or 74 elsewhere, and slides the
     * popup in.
     */
    private static final void maybeShowStarHint(int earned)
    {
        if (levelStars[1] < 2)
        {
            if (currentLevel != 1)
            {
                showPopupText(GameView.getText(74));
            }
            else
            {
                showPopupText(GameView.getText(73));
            }
            openPopup();
            popupShown = true;
        }
    }

    public static final void drawEmpty(Graphics g, int w, int h)
    {
    }

    /**
     * The map shows soft key 9, plus 205 once the current level is unlocked. The intro scroll
     * shows only 14.
     */
    private static final void showMapSoftKeys()
    {
        GameView.clearLabels();
        if (screen == 22)
        {
            GameView.showLabel(14, 0);
        }
        else
        {
            GameView.showLabel(9, 0);
            if (levelStars[currentLevel] >= 1)
            {
                GameView.showLabel(205, 0);
            }
        }
    }

    /**
     * Start-up screen 24 runs one step per tick in tens from 0 to 90. It reads the screen size,
     * settings, fonts, frame sheet, labels, tables and popup, in an order where each step needs
     * the ones before it. Steps 50 and 70 do nothing.
     */
    private static final void updateLoadStep()
    {
        int value = frameTimingPhase[1];
        if (value == 0)
        {
            screenWidth = GameView.getScreenWidth();
            screenHeight = GameView.getScreenHeight();
        }
        else if (value == 10)
        {
            try
            {
                ImageLoader.clearSheetCache();
            }
            catch (Exception ex)
            {
            }
        }
        else if (value == 20)
        {
            loadSettings();
            registerSoftKeys();
            titleScreen = GameView.getConfig();
        }
        else if (value == 30)
        {
            sheetImage = GameView.loadImage(262146);
            fonts = new Font[3];
            fonts[0] = Font.getFont(fontSpecs[0][0], fontSpecs[0][1], fontSpecs[0][2]);
            fonts[1] = Font.getFont(fontSpecs[1][0], fontSpecs[1][1], fontSpecs[1][2]);
            fonts[2] = Font.getFont(fontSpecs[2][0], fontSpecs[2][1], fontSpecs[2][2]);
        }
        else if (value == 40)
        {
            Dialog.setFrameSheet(sheetImage);
        }
        else if (value != 50)
        {
            if (value == 60)
            {
                labels = new Label[4];
                Image image = GameView.loadImage(-1);
                Image image1 = GameView.loadImage(-1);
                try
                {
                    labels[0] = new Label(image, GameView.openStream(-1), fonts[0], 0, 0);
                    labels[1] = new Label(image1, GameView.openStream(-1), fonts[1], 0, 0);
                    labels[3] = new Label(null, null, fonts[1], 0, -1);
                }
                catch (Exception ex1)
                {
                }
                Dialog.setDefaultLabels(labels[0], labels[1], labels[0]);
            }
            else if (value != 70)
            {
                if (value == 80)
                {
                    initGraphics();
                }
                else if (value == 90)
                {
                    initPopup();
                }
            }
        }
        frameTimingPhase[1] += 10;
        if (frameTimingPhase[1] >= 100)
        {
            // When screen 18 accepts command 2, saving is turned off and screen 18 shows first,
            // with follow-up 17 leading on to screen 1. Otherwise start-up goes straight to screen
            // 1.
            if (titleScreen.onMenuCommand(2))
            {
                noSave = true;
                requestScreen(18);
                frameTimingPhase[6] = 17;
                frameTimingPhase[7] = 0;
            }
            else
            {
                requestScreen(1);
            }
        }
    }

    /**
     * Applies only x and width. The dialog always starts at the top with the full screen height,
     * whatever y and height are passed.
     */
    public static void layoutPopup(Dialog d, int x, int y, int width, int height)
    {
        d.setBounds(x, 0, width, screenHeight);
    }

    /**
     * Moves scrollPos toward scrollTarget by scrollSpeed × delta without overshooting, then
     * advances the wave at triple speed.
     */
    private static void updateEffects(int delta)
    {
        if (scrollSpeed > 0 && scrollPos < scrollTarget)
        {
            scrollPos += scrollSpeed * delta;
            if (scrollPos > scrollTarget)
            {
                scrollPos = scrollTarget;
            }
        }
        else if (scrollSpeed < 0 && scrollPos > scrollTarget)
        {
            scrollPos += scrollSpeed * delta;
            if (scrollPos < scrollTarget)
            {
                scrollPos = scrollTarget;
            }
        }
        advanceWave(delta * 3);
        if (screen != 22)
        {
            stepEffects(delta);
        }
    }

    /**
     * Target in fixed point (<< 8): the column of the level's group of three, minus half the
     * margin around the map. With a 240 px screen, a 180 px map and level 1 the target is −30 << 8
     * = −7680. From 200704 over 9000 ms the speed truncates to −23 per ms.
     */
    private static final void setScrollTarget(int duration, int level)
    {
        scrollTarget = (level - 1) / 3 * (mapWidth + 16) - (screenWidth - mapWidth) / 2 << 8;
        scrollSpeed = (scrollTarget - scrollPos) / duration;
    }

    /**
     * Splits text 98 on '|' into levelNames[1] onward, so "A|B|C" fills slots 1 to 3. Slot 0 and
     * any slots without text stay null, and pieces beyond 16 are dropped.
     */
    public static final void loadLevelNames()
    {
        levelNames = new String[17];
        int start = 0;
        int index = 1;
        String text = GameView.getText(98);
        if (text != null)
        {
            int end;
            for (end = 0; end != text.length(); end++)
            {
                if (text.charAt(end) == '|')
                {
                    if (index < levelNames.length)
                    {
                        levelNames[index] = text.substring(start, end);
                    }
                    index++;
                    start = end + 1;
                }
            }
            if (index < levelNames.length)
            {
                levelNames[index] = text.substring(start, end);
            }
        }
    }

    public static final void computeMapSize()
    {
        // Map size is 85 % of the width limited to 128 to 180 px and 90 % of the height limited to
        // 160 to 220 px. A 240 × 320 screen gives 180 × 220.
        mapWidth = Math.min(Math.max(screenWidth * 85 / 100, 128), 180);
        mapHeight = Math.min(Math.max(screenHeight * 90 / 100, 160), 220);
    }

    public static void noopLayout()
    {
    }

    private static void stepEffects(int delta)
    {
    }

    private static void resetEffects(int delta)
    {
    }

    /**
     * waveOffset repeats every 8000 units: +2000 up to 2000, falling to −2000 by 4000, −2000 up to
     * 6000, then rising back to +2000 by 8000. For example, 3000 gives 2000 − (1000 << 1) = 0.
     */
    public static void advanceWave(int delta)
    {
        waveTimer += delta;
        if (waveTimer > 8000)
        {
            waveTimer -= 8000;
        }
        if (waveTimer > 6000)
        {
            waveOffset = (waveTimer - 6000 << 1) - 2000;
        }
        else if (waveTimer > 4000)
        {
            waveOffset = -2000;
        }
        else if (waveTimer > 2000)
        {
            waveOffset = 2000 - (waveTimer - 2000 << 1);
        }
        else
        {
            waveOffset = 2000;
        }
    }

    private static void initLevelSelect()
    {
    }

    private static void prepareComboScreen()
    {
    }

    /**
     * Always returns false, so screen 3 waits for input.
     */
    private static boolean checkCombo(int delta)
    {
        return false;
    }

    private static void paintPlaceholder(Graphics graphics)
    {
    }
}
