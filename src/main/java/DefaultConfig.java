/*
 * Shows a full-screen dialog gate that is active only when property 10 is present. Property 11
 * gives a time limit in seconds, and property 12 gives a launch limit whose count is stored in the
 * record "pc". dialogState picks one of three Scenes built by buildMenu. update returns 2 when
 * inactive, 4 when the player picks a continue option, and 0 otherwise, and it shuts the app down
 * on option 6. onTick counts time while timing is on and switches to dialog 1 once the limit
 * passes.
 */
import javax.microedition.lcdui.Graphics;

public class DefaultConfig implements Runnable, Config {
    private Scene menu;
    private Scene[] menuItems;
    private String buyUrl;
    private int dialogState = 0;
    private int elapsedMs;
    private int timeLimit;
    private boolean timing;
    private int launchCount;
    private int launchLimit;
    private boolean scheduled;
    private boolean enabled;
    private boolean finished;

    public DefaultConfig() {
        buyUrl = GameView.getProperty(10);
        // Without property 10, update returns 2, paint and handlePointer return at once,
        // onMenuCommand returns false and getTitle returns null.
        enabled = buyUrl != null;
        scheduled = false;

        String t = GameView.getProperty(11);
        if (t != null) {
            // Converts seconds to milliseconds, so "30" gives 30000.
            timeLimit = Integer.parseInt(t) * 1000;
        }
        String c = GameView.getProperty(12);
        if(c!=null) {
            launchLimit = Integer.parseInt(c);
            if(launchLimit!=0) {
                byte[] local = GameView.readRecord("pc");
                if (local != null) {
                    // The count is stored as one signed byte, so after 127 launches the stored
                    // value wraps to -128.
                    launchCount = local[0];
                } else {
                    local = new byte[1];
                }
                // Every launch adds one and saves it. For example, with a limit of 5, the sixth
                // launch gives 6 > 5 and opens dialog 1.
                launchCount++;
                local[0] = (byte)launchCount;

                GameView.saveRecordWithMode("pc",local,1);

                if(launchCount>launchLimit) {
                    dialogState = 1;
                }
            }
        }
    }

    /**
     * Command 2 re-enables saving and shows dialog 0, or dialog 1 once the launch limit is passed.
     * Command 4 stops the timer and shows dialog 2. Both return true as handled.
     */
    public boolean onMenuCommand(int command) {
        if (!enabled) {
            return false;
        }

        if (command == 2) {
            GameView.setSaveDisabled(false);

            if(launchCount>launchLimit) {
                dialogState = 1;
            } else {
                dialogState = 0;
            }
            return true;
        }

        if (command == 4) {
            timing = false;
            dialogState = 2;
            return true;
        }
        return false;
    }

    public int update(int i) {
        if (!enabled) {
            return 2;
        }

        if(finished)
            return 0;

        int s = 0;
        if (menuItems == null) {
            buildMenu();
        }

        // When dialogState points to a different Scene, it is swapped in and reset, and it is not
        // updated until the next call.
        if (menu==null || (menu != menuItems[dialogState])) {
            menu = menuItems[dialogState];
            menu.reset();
        } else {
            int[] ev = menu.update(i);
            if (ev != null) {
                // Events 1 and 5 start the timer and return 4; event 24 is recognised and ignored.
                if (ev[1] == (1)) {
                    timing = true;
                    s = 4;
                } else if (ev[1] == 24) {
                }
                else if (ev[1] == 5) {
                    timing = true;
                    s = 4;
                }
                else if (ev[1] == 6) {
                    finished = true;
                }
            }
        }

        // Returning 4 also goes back to dialog 0 and drops the Scenes, so buildMenu rebuilds them
        // with fresh counts next time.
        if(s!=0) {
            dialogState = 0;
            GameView.clearLabels();

            menu = null;
            menuItems = null;
        }

        if(finished) {
            // Any exception from destroyApp is ignored, and update still returns the code it
            // computed.
            try { GameEngine.getInstance().destroyApp(false); } catch(Exception e) {}
        }
        return s;
    }

    public void paint(Graphics g) {
        if (!enabled || finished) {
            return;
        }
        if (menu != null) {
            menu.draw(g, 0, 0);
        }
    }

    public void handlePointer(int eventType, int param) {
        if (!enabled || finished) {
            return;
        }
        if (menu != null) {
            menu.handleKey(eventType, param);
        }
    }


    public void run() {

    }

    public void buildMenu() {
        String str = GameView.getText(100);

        String remaining;
        if(launchLimit>0) {
            // "\\n" is a backslash followed by n, not a newline character. The remaining-launch
            // figure counts the current launch; for example, limit 5 and count 2 give 4.
            str += "\\n" + GameView.formatString(GameView.getText(101),new String[] {
                    ""+(launchLimit-launchCount+1)
            });
            if(launchCount>launchLimit)
                remaining = GameView.getText(102);
            else
                remaining = GameView.getText(-2);
        } else {
            remaining = GameView.getText(-2);
        }
        String toUnlock = GameView.getText(103);

        String str2 = remaining+"\\n"+toUnlock;

        menuItems = new Scene[3];
        int f = 0;
        String title = GameView.getText(104);

        menuItems[0] = GameEngine.getInstance().createScene();
        menuItems[0].setup(1, 2, f);
        menuItems[0].setTitle(title, null, 1);
        menuItems[0].addItem(1, 1, str, null, 0);
        menuItems[0].setOption(1, 0);
        menuItems[0].setSize(GameView.getScreenWidth(), GameView.getScreenHeight());

        menuItems[1] = GameEngine.getInstance().createScene();
        menuItems[1].setup(1, 2, f);
        menuItems[1].setTitle(title, null, 1);
        menuItems[1].addItem(1, 1, str2, null, 0);
        menuItems[1].setOption(6, 1);
        menuItems[1].setSize(GameView.getScreenWidth(), GameView.getScreenHeight());

        menuItems[2] = GameEngine.getInstance().createScene();
        menuItems[2].setup(1, 2, f);
        menuItems[2].setTitle(title, null, 1);
        menuItems[2].addItem(1, 1, toUnlock, null, 0);
        // Past the launch limit, dialog 2 offers option 6, which makes update finish and destroy
        // the app; otherwise it offers option 5, which continues.
        if(launchCount>launchLimit) {
            menuItems[2].setOption(6, 1);
        } else {
            menuItems[2].setOption(5, 1);
        }
        menuItems[2].setSize(GameView.getScreenWidth(), GameView.getScreenHeight());
    }

    /**
     * Time accumulates only while timing is on and a limit is set. Passing the limit switches to
     * dialog 1, stops timing and reports lifecycle event 5 to the engine.
     */
    public void onTick(int i) {
        if (timing && timeLimit!=0) {
            elapsedMs = elapsedMs + i;
            if (elapsedMs>timeLimit) {

                dialogState = 1;
                timing = false;
                GameEngine.getInstance().onLifecycle(5);

            }
        }
    }

    public String getTitle() {
        if(!enabled)
            return null;

        return GameView.getText(105);
    }


}
