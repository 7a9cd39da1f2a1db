/*
 * Runs a MIDlet game on one background loop. Resume and shutdown requests from the MIDP callbacks
 * are stored as flags (resumePending, exiting, forceDestroy), and run() acts on them between
 * frames. The subclass's onLifecycle hook gets 2 after first setup, 1 on resume, 0 on pause and 3
 * on shutdown. Each unpaused frame takes a smoothed time from an eight-sample ring, passes it to
 * tick, then renders through GameView.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameEngine extends MIDlet implements Runnable {
    private long lastFrameTime;
    private int sampleIndex;
    private int[] frameTimes;
    private int frameTimeTotal;
    private boolean started;
    private boolean initialized;
    protected boolean exiting;
    private boolean forceDestroy;
    private boolean paused;
    private boolean resumePending;
    /**
     * Set by the constructor and read by getInstance and show, so the last engine constructed is
     * the one they use.
     */
    public static GameEngine instance;
    /**
     * Created on the first startEngine and handed to MidiPlayer; destroyApp(true) waits for it to
     * end, then clears it.
     */
    private static Thread gameThread;
    /**
     * Set by skipNextTiming and cleared by the next frame, so it suppresses exactly one onTick
     * call.
     */
    private static boolean skipTiming;
    public static boolean running = true;
    public MidiPlayer midiPlayer;
    String statusText = "";
    String errorText = "";
    long lastTick = 0L;

    protected void startApp() {
        this.startEngine();
    }

    protected GameEngine() {
        instance = this;
        GameView.init(this);
    }

    public static GameEngine getInstance() {
        return instance;
    }

    public void run() {
        do {
            // An exception from any step drops the rest of that pass, and the loop still sleeps
            // and continues.
            try {
                // The ring is allocated here, so resetTiming and getFrameTime must not run before
                // this first pass.
                if (!this.initialized) {
                    this.frameTimes = new int[8];
                    this.resetTiming();
                    GameView.loadResources();
                    this.onLifecycle(2);
                    this.initialized = true;
                }

                if (this.resumePending) {
                    this.onLifecycle(1);
                    GameView.releaseKeys(1);
                    // A pauseApp that came meanwhile cleared resumePending and keeps the game paused.
                    this.paused = !this.resumePending;
                    this.resumePending = false;
                    GameView.renderFrame();
                }

                // A paused or exiting pass does nothing but sleep.
                if (!this.paused && !this.exiting) {
                    int frameTime = this.getFrameTime();
                    if (!skipTiming) {
                        // onTick gets the raw last sample, while tick gets the capped eight-frame
                        // average.
                        GameView.getConfig().onTick(this.getLastFrameTime());
                    }

                    skipTiming = false;
                    this.tick(frameTime);
                    GameView.releaseKeys(2);
                    GameView.renderFrame();
                    GameView.tick();
                }

                // A phone's frame takes its time; on a fast host frames of well under a
                // millisecond would average to 0 ms and stop the game's clock.
                Thread.sleep(25);
            } catch (Exception e) {
            }
        } while(!this.exiting);

        // With forceDestroy set, destroyApp(true) has already run hook 3, so it is not repeated
        // and notifyDestroyed is skipped.
        if (this.exiting && !this.forceDestroy) {
            this.onLifecycle(3);
            this.notifyDestroyed();
        }

    }

    /**
     * A conditional destroy only sets exiting; the loop ends after its current pass and run() then
     * performs shutdown. An unconditional one runs hook 3 here and blocks until the game thread
     * ends.
     */
    protected void destroyApp(boolean unconditional) {
        this.forceDestroy = unconditional;
        this.exiting = true;
        if (unconditional) {
            this.onLifecycle(3);

            try {
                if (gameThread != null) {
                    gameThread.join();
                    gameThread = null;
                }
            } catch (Exception e) {
            }
        }

    }

    /**
     * Runs the pause hook on the caller's thread. When the game is already paused with nothing
     * pending, nothing happens, so repeated pauses call the hook once.
     */
    protected void pauseApp() {
        // A resume still pending on the game thread is called off.
        if (!this.paused || this.resumePending) {
            this.resumePending = false;
            this.onLifecycle(0);
            GameView.releaseKeys(0);
            this.paused = true;
        }

    }

    /**
     * The first call sets everything up. A later call while paused only schedules a resume for the
     * game thread. A call while running does nothing.
     */
    protected void startEngine() {
        if (this.started && this.paused) {
            // Restarting the clock keeps the paused interval out of the first frame time after
            // resuming.
            this.lastFrameTime = System.currentTimeMillis();
            this.resumePending = true;
        } else if (!this.started) {
            GameView.setActive(true);
            gameThread = new Thread(this);
            if (this.midiPlayer == null) {
                this.midiPlayer = new MidiPlayer(this, GameView.instance, gameThread, -6, -7, GameView.getScreenWidth(), 220, "audio/midi");
                MidiPlayer.muted = false;
            }

            this.started = true;
        }

    }

    public abstract void render(Graphics g);

    public abstract void tick(int delta);

    public abstract void handleInput(int keyCode, int eventType);

    public abstract void onLifecycle(int state);

    public abstract void markFrameTime();

    public Scene createScene() {
        return new Dialog();
    }

    /**
     * Seeds the ring with eight 40 ms samples, total 320, so the first averages read 40.
     */
    protected void resetTiming() {
        this.lastFrameTime = System.currentTimeMillis();
        this.sampleIndex = 0;

        for(int i = 0; i < 8; ++i) {
            this.frameTimes[i] = 40;
        }

        this.frameTimeTotal = 320;
    }

    // returns the average of the last 8 frame durations, each capped at 500 ms
    protected int getFrameTime() {
        long now = System.currentTimeMillis();
        int elapsed = (int)(now - this.lastFrameTime);
        this.lastFrameTime = now;
        // Both sides are capped the same way, so the total stays in step with the ring. Example:
        // from the seeded state, an elapsed of 1000 gives 320 - 40 + 500 = 780, and 780 >> 3 = 97.
        this.frameTimeTotal -= Math.min(this.frameTimes[this.sampleIndex], 500);
        this.frameTimeTotal += Math.min(elapsed, 500);
        this.frameTimes[this.sampleIndex] = elapsed;
        // Addition binds before &, so the index wraps from 7 to 0.
        this.sampleIndex = this.sampleIndex + 1 & 7;
        return this.frameTimeTotal >> 3;
    }

    /**
     * Returns the sample written last, uncapped, stepping back from sampleIndex with a wrap from 0
     * to 7.
     */
    public int getLastFrameTime() {
        int index = this.sampleIndex - 1;
        if (index < 0) {
            index = 7;
        }

        return this.frameTimes[index];
    }

    public void paintOverlay(Graphics g) {
    }

    public static void show(Displayable displayable) {
        Display.getDisplay(instance).setCurrent(displayable);
    }

    public static void skipNextTiming() {
        skipTiming = true;
    }
}
