import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A full-screen dialog. update returns null when there is no event; otherwise the event code is
 * at index 1.
 */
public interface Scene {
    public abstract void setup(int kind, int count, int style);

    public abstract void setSize(int width, int height);

    public abstract void reset();

    public abstract void setOption(int command, int side);

    public abstract void setTitle(String text, Image icon, int align);

    public abstract void addItem(int slot, int kind, String text, Image[] icons, int action);

    public abstract void draw(Graphics g, int x, int y);

    public abstract int[] update(int delta);

    public abstract void handleKey(int keyCode, int eventType);
}
