import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sprite cut from sheet images. A frame set is a list of big-endian shorts: sheet
 * bundle, sheet entry, frame count, then per frame x, y, w, h, anchorX, anchorY and ms. A frame is
 * the rect (x, y, w, h) of the sheet, drawn with its point (anchorX, anchorY) at the draw position.
 * Each frame set is one animation. A missing frame set (null) draws nothing.
 */
public class ImageLoader {
    /** Map position in 16.16 pixels; only the callers set and read it. */
    public int posX;
    public int posY;
    /** Sheet images by resource id, each loaded once. */
    private static Hashtable sheets;
    private short[][] sets;
    private Image[] images;
    private int anim;
    private int frame;
    private int time;
    /** Passes left: -1 forever, 0 holds the frame. */
    private int loops;

    public ImageLoader(short[] frameSet, boolean play) {
        this(new short[][]{frameSet}, play);
    }

    /** play true starts animation 0 looping; false rests on its frame 0. */
    public ImageLoader(short[][] animations, boolean play) {
        sets = animations != null ? animations : new short[0][];
        images = new Image[sets.length];
        for (int i = 0; i < sets.length; i++) {
            images[i] = sheet(sets[i]);
        }
        setAnimation(0, play ? -1 : 0, false);
    }

    /** The sheet image of a frame set, from the cache; null when it cannot be loaded. */
    private static Image sheet(short[] set) {
        if (set == null || set.length < 3) {
            return null;
        }
        if (sheets == null) {
            clearSheetCache();
        }
        // The & 0xffff stops a negative entry short from filling the bundle bits.
        Integer id = new Integer(set[0] << 16 | set[1] & 0xffff);
        Image image = (Image) sheets.get(id);
        // A failed load is not cached, so the next sprite on that sheet tries again.
        if (image == null) {
            try {
                image = GameView.loadImage(id.intValue());
                sheets.put(id, image);
            } catch (Exception e) {
            }
        }
        return image;
    }

    /** Frames of the current animation; a short or missing set counts only its complete frames. */
    private int count() {
        short[] set = anim < sets.length ? sets[anim] : null;
        // Example: a declared count of 3 with set length 17 gives (17 - 3) / 7 = 2 frames.
        return set == null || set.length < 3 ? 0 : Math.max(0, Math.min(set[2], (set.length - 3) / 7));
    }

    /**
     * Starts animation anim at its frame 0. loops: -1 forever, 0 hold the frame, n play n times
     * and hold the last frame. The flag is not used (callers pass false).
     */
    public void setAnimation(int anim, int loops, boolean flag) {
        // With no sets, the clamp gives 0, and count() then reports no frames.
        this.anim = Math.max(0, Math.min(anim, sets.length - 1));
        this.loops = loops;
        frame = 0;
        time = 0;
    }

    /** Shows that frame of the current animation, clamped to its frames. */
    public void setFrame(int frame) {
        // With no frames, the clamp yields frame 0.
        this.frame = Math.max(0, Math.min(frame, count() - 1));
        time = 0;
    }

    /** Steps frames by their durations; a frame of 0 ms stays. */
    public void advance(int ms) {
        int n = count();
        if (n == 0 || loops == 0) {
            return;
        }
        short[] set = sets[anim];
        time += ms;
        int d;
        // Index frame * 7 + 9 is that frame's ms field. For example, 100 ms frames with time 250
        // step twice and keep 50.
        while ((d = set[frame * 7 + 9]) > 0 && time >= d) {
            time -= d;
            if (frame + 1 < n) {
                frame++;
            } else if (loops < 0 || --loops > 0) {
                frame = 0;
            } else {
                time = 0;
                return;
            }
        }
    }

    /** Draws the current frame with its anchor at (x, y); a region outside the sheet is skipped. */
    public void draw(Graphics g, int x, int y) {
        Image image = anim < images.length ? images[anim] : null;
        if (image == null || count() == 0) {
            return;
        }
        short[] s = sets[anim];
        int o = frame * 7 + 3;
        // Graphics.drawRegion throws IllegalArgumentException for a region outside the image, so
        // such a frame is not drawn.
        if (s[o] < 0 || s[o + 1] < 0 || s[o + 2] <= 0 || s[o + 3] <= 0 || s[o] + s[o + 2] > image.getWidth()
                || s[o + 1] + s[o + 3] > image.getHeight()) {
            return;
        }
        // The frame's top-left lies at the draw position minus the anchor.
        g.drawRegion(image, s[o], s[o + 1], s[o + 2], s[o + 3], 0, x - s[o + 4], y - s[o + 5], Graphics.TOP | Graphics.LEFT);
    }

    public int getWidth() {
        // Fields 5 and 6 of a frame are its w and h.
        return count() == 0 ? 0 : sets[anim][frame * 7 + 5];
    }

    public int getHeight() {
        return count() == 0 ? 0 : sets[anim][frame * 7 + 6];
    }

    /** The frame set in resource id (bundle << 16 | entry); null when it cannot be read. */
    public static short[] loadFrame(int id) {
        try {
            DataInputStream in = GameView.openStream(id);
            short bundle = in.readShort();
            short entry = in.readShort();
            short n = in.readShort();
            // A negative count throws here and makes the result null.
            short[] set = new short[3 + n * 7];
            set[0] = bundle;
            set[1] = entry;
            set[2] = n;
            for (int i = 3; i < set.length; i++) {
                set[i] = in.readShort();
            }
            in.close();
            return set;
        } catch (Exception e) {
            return null;
        }
    }

    public static short[][] loadFrames(int[] ids) {
        short[][] sets = new short[ids.length][];
        for (int i = 0; i < ids.length; i++) {
            sets[i] = loadFrame(ids[i]);
        }
        return sets;
    }

    /**
     * A new image of frame 'frame' of frame set id, scaled n times (1 keeps its size) and keeping
     * its transparency; null when it cannot be made.
     */
    public static Image loadFrameImage(int id, int frame, int n) {
        try {
            ImageLoader sprite = new ImageLoader(loadFrame(id), false);
            sprite.setFrame(frame);
            short[] s = sprite.sets[0];
            // This uses the frame after setFrame clamped it.
            int o = sprite.frame * 7 + 3;
            int w = s[o + 2];
            int h = s[o + 3];
            int[] src = new int[w * h];
            sprite.images[0].getRGB(src, 0, w, s[o], s[o + 1], w, h);
            n = Math.max(1, n);
            int[] dst = new int[w * n * h * n];
            for (int i = 0; i < dst.length; i++) {
                // Nearest neighbour: each target pixel takes source row (i / (w * n)) / n and
                // column (i % (w * n)) / n. For w 4 and n 2, i 19 is target row 2, column 3, which
                // reads source index 1 * 4 + 1 = 5.
                dst[i] = src[i / (w * n) / n * w + i % (w * n) / n];
            }
            // Passing true keeps the alpha that getRGB returned.
            return Image.createRGBImage(dst, w * n, h * n, true);
        } catch (Exception e) {
            return null;
        }
    }

    /** Start-up step: an empty sheet-image cache, filled as sprites are made. */
    public static void clearSheetCache() {
        sheets = new Hashtable();
    }
}
