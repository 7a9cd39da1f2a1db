import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A full-screen dialog. pollEvent returns null when there is no event; otherwise the event code is
 * at index 1.
 */
public abstract interface Scene {
    public abstract void setLayout(int mode, int align, int style);

    public abstract void setSize(int width, int height);

    public abstract void show();

    public abstract void setCommand(int command, int slot);

    public abstract void setLabel(String text, Image icon, int align);

    public abstract void setContent(int mode, int align, String text, Image[] icons, int style);

    public abstract void paintItem(Graphics g, int x, int y);

    public abstract int[] pollEvent(int delta);

    public abstract void handlePointer(int eventType, int param);
}
