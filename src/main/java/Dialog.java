import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** SKELETON: replaced by the real class. */
public class Dialog implements Scene {
    public static int keyFlags;
    public int backColor;

    public void setup(int kind, int count, int style) {}
    public void setSize(int width, int height) {}
    public void reset() {}
    public void setOption(int command, int side) {}
    public void setTitle(String text, Image icon, int align) {}
    public void addItem(int slot, int kind, String text, Image[] icons, int action) {}
    public void addItem(int slot, int kind, String text, ImageLoader icon, int action) {}
    public void draw(Graphics g, int x, int y) {}
    public void draw(Graphics g) {}
    public int[] update(int delta) { return null; }
    public void handleKey(int keyCode, int eventType) {}
    public void setItemFlag(int slot, int flag) {}
    public void setLabels(Label title, Label item, Label body) {}
    public static void setDefaultLabels(Label title, Label item, Label body) {}
    public void setStyle(int style) {}
    public void setBounds(int x, int y, int w, int h) {}
    public int getX() { return 0; }
    public int getY() { return 0; }
    public int getWidth() { return 0; }
    public static void setImage(Image image) {}
    public static void drawFrame(Graphics g, int x, int y, int w, int h, int colour1, int colour2, int n) {}
    public void setCursor(int slot) {}
    public int getSelected() { return 0; }
}
