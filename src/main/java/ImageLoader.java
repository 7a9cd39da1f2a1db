import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** SKELETON: replaced by the real class. */
public class ImageLoader {
    public int posX;
    public int posY;

    public ImageLoader(short[] frameSet, boolean play) {}

    public ImageLoader(short[][] animations, boolean play) {}

    public void setAnimation(int anim, int loops, boolean flag) {}

    public void setFrame(int frame) {}

    public void advance(int ms) {}

    public void draw(Graphics g, int x, int y) {}

    public int getWidth() { return 0; }

    public int getHeight() { return 0; }

    public static short[] loadFrame(int id) { return null; }

    public static short[][] loadFrames(int[] ids) { return null; }

    public static Image loadSprite(int id, int frame, int n) { return null; }

    public static void preload() {}
}
