import javax.microedition.lcdui.Graphics;

/**
 * The title and trial screen that GameView.getConfig hands out; DefaultConfig is the one kind.
 */
public interface Config {
    public abstract boolean onMenuCommand(int command);

    /**
     * update returns an int to its caller while onTick returns nothing; both take delta.
     */
    public abstract int update(int delta);

    public abstract void paint(Graphics g);

    public abstract void handlePointer(int keyCode, int eventType);

    public abstract void onTick(int delta);

    public abstract String getTitle();
}
