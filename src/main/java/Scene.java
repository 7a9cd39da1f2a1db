import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A full-screen dialog. update returns null when there is no event; otherwise the event code is
 * at index 1.
 */
public abstract interface Scene {
    public abstract void setup(int mode, int align, int style);

    public abstract void setSize(int width, int height);

    public abstract void reset();

    public abstract void setOption(int command, int slot);

    public abstract void setTitle(String text, Image icon, int align);

    public abstract void addItem(int mode, int align, String text, Image[] icons, int style);

    public abstract void draw(Graphics g, int x, int y);

    public abstract int[] update(int delta);

    public abstract void handleKey(int eventType, int param);
}
