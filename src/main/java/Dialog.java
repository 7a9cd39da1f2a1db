import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every menu, text page, popup box and message bar. Kind 0 is a list of slots (empty slots are
 * skipped, dimmed ones cannot be chosen), kind 1 a text page made of its items' texts, where the
 * two characters backslash-n break a line. Styles: 0 a full-screen page, 3 a full-screen question
 * (text centred), 2 a box fitted to the content in the middle of the bounds (text centred), 8 only
 * the title on one line (a message bar whose box the caller draws; a long title scrolls).
 * update() hands out one result per event: {1, action} after a choice, {0, command} after any
 * other soft-key command. The soft keys themselves are drawn by GameView. The frame sheet
 * (setFrameSheet) gives the outer corners of every frame.
 */
public class Dialog implements Scene {
    /** Held keys: 1 up, 2 down. Callers clear it when a screen changes. */
    public static int keyFlags;
    /** Fill colour of the background or box. */
    public int backColor = 0xfff687;

    private static final int FRAME = 0xff8a2a;
    private static final int CURSOR = 0xc85a1e;
    private static final int DIM = 0x8c8c8c;
    /** Opening: the content slides in from the right over this many ms. */
    private static final int OPEN_MS = 200;
    /** A held key moves after HOLD_MS, then every STEP_MS. */
    private static final int HOLD_MS = 400;
    private static final int STEP_MS = 100;
    /**
     * Shared by every dialog; drawFrame skips the corners while it is null.
     */
    private static Image sheet;
    private static Label defTitle;
    private static Label defItem;
    private static Label defBody;
    private static Label sysLabel;
    /** The dialog the held keys were pressed on, and how long they are held. */
    private static Dialog keyOwner;
    private static int holdTime;

    private int kind;
    private int count;
    private int style;
    private String[] texts;
    private Object[] icons;
    private int[] actions;
    /** Per slot: 0 empty, 1 item, 3 dimmed item. */
    private byte[] state;
    private String title;
    private Image titleImage;
    private int titleAlign;
    /** Soft-key commands, left and right; -1 none. */
    private int[] options = {-1, -1};
    private Label titleLabel;
    private Label itemLabel;
    private Label bodyLabel;
    private int x;
    private int y;
    private int w;
    private int h;
    /** Slot under the cursor (lists); top is the first row or line shown. */
    private int cursor;
    private int top;
    private int openTime;
    private int marquee;
    /** Open from reset() until a result is handed out; reset() restarts only a closed dialog. */
    private boolean open;
    private int[] result;
    /** Layout, rebuilt when dirty: the box, rows (slots shown) or wrapped lines. */
    private boolean dirty;
    private int[] rows;
    private String[] lines;
    private int total;
    private int bx;
    private int by;
    private int bw;
    private int bh;
    private int bodyY;
    private int rowH;
    private int visible;

    public Dialog() {
        setup(1, 0, 0);
    }

    public void setup(int kind, int count, int style) {
        this.kind = kind;
        // A negative count becomes 0. The arrays are new, so setup also drops every item, dim flag
        // and text.
        this.count = Math.max(0, count);
        this.style = style;
        texts = new String[this.count];
        icons = new Object[this.count];
        actions = new int[this.count];
        state = new byte[this.count];
        dirty = true;
    }

    public void setTitle(String text, Image icon, int align) {
        title = text;
        titleImage = icon;
        titleAlign = align;
        marquee = 0;
        dirty = true;
    }

    public void addItem(int slot, int kind, String text, Image[] icons, int action) {
        put(slot, text, icons, action);
    }

    public void addItem(int slot, int kind, String text, ImageLoader icon, int action) {
        put(slot, text, icon, action);
    }

    private void put(int slot, String text, Object icon, int action) {
        // A slot outside 0 to count - 1 is ignored.
        if (slot >= 0 && slot < count) {
            texts[slot] = text;
            icons[slot] = icon;
            actions[slot] = action;
            state[slot] = 1;
            dirty = true;
        }
    }

    /** Flag 1 dims the item: it is shown but cannot be chosen. */
    public void setItemFlag(int slot, int flag) {
        // Only a filled slot can be dimmed; any flag other than 1 undims it.
        if (slot >= 0 && slot < count && state[slot] != 0) {
            state[slot] = (byte) (flag == 1 ? 3 : 1);
        }
    }

    /** side 0 left, 1 right; command -1 none. */
    public void setOption(int command, int side) {
        // The & 1 turns any int into a side: odd values pick the right.
        options[side & 1] = command;
    }

    public void setLabels(Label title, Label item, Label body) {
        titleLabel = title;
        itemLabel = item;
        bodyLabel = body;
        dirty = true;
    }

    public static void setDefaultLabels(Label title, Label item, Label body) {
        defTitle = title;
        defItem = item;
        defBody = body;
    }

    public void setStyle(int style) {
        this.style = style;
        dirty = true;
    }

    public void setSize(int width, int height) {
        w = width;
        h = height;
        dirty = true;
    }

    public void setBounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        setSize(w, h);
    }

    /** The drawn area: the box of a popup, else the bounds. */
    public int getX() {
        // The getters lay out first, so they reflect the latest bounds, style and content.
        layout();
        return bx;
    }

    public int getY() {
        layout();
        return by;
    }

    public int getWidth() {
        layout();
        return bw;
    }

    public static void setFrameSheet(Image image) {
        sheet = image;
    }

    /** Moves the cursor to slot, or to the next slot that can be chosen; restarts a message bar. */
    public void setCursor(int slot) {
        cursor = slot;
        marquee = 0;
        // On a list, a slot that cannot be chosen makes move(1) search forward from it. If no slot
        // can be chosen, the cursor stays where it was set.
        if (kind == 0 && (slot < 0 || slot >= count || state[slot] != 1)) {
            move(1);
        }
    }

    public int getSelected() {
        return cursor;
    }

    /**
     * Shows the soft keys. A closed dialog also restarts its opening and scrolls back to the top;
     * the cursor stays, and so does a result not handed out yet (a key may come before the first
     * frame).
     */
    public void reset() {
        if (!open) {
            open = true;
            openTime = 0;
            top = 0;
        }
        GameView.clearLabels();
        for (int i = 0; i < 2; i++) {
            if (options[i] != -1) {
                try {
                    // Left soft key goes to label position 1, right to 3.
                    GameView.showLabel(options[i], i * 2 + 1);
                } catch (Exception e) {
                    // a command GameView does not know has no label
                }
            }
        }
    }

    /**
     * eventType 0 down, 1 up, 2 repeat (ignored: update() repeats held keys), 3 soft-key command
     * (keyCode is the command). Commands 0 and 1 choose on a list; any other command, and every
     * command on a text page, is handed back.
     */
    public void handleKey(int keyCode, int eventType) {
        if (eventType == 3) {
            if (kind == 0 && (keyCode == 0 || keyCode == 1)) {
                choose();
            } else {
                result = new int[]{0, keyCode};
            }
            return;
        }
        int key = GameView.mapKey(keyCode);
        // Only 2 and 8 set a held bit; 5 chooses. The key up of any other key clears nothing.
        int bit = key == GameView.KEY_NUM2 ? 1 : key == GameView.KEY_NUM8 ? 2 : 0;
        if (eventType == 1) {
            keyFlags &= ~bit;
        } else if (eventType == 0 && bit != 0) {
            keyFlags |= bit;
            keyOwner = this;
            holdTime = 0;
            // The first step happens on the press itself; update() adds the repeats.
            move(bit == 1 ? -1 : 1);
        } else if (eventType == 0 && key == GameView.KEY_NUM5) {
            choose();
        }
    }

    private void choose() {
        // An empty or dimmed slot under the cursor gives no result.
        if (kind == 0 && cursor >= 0 && cursor < count && state[cursor] == 1) {
            result = new int[]{1, actions[cursor]};
        }
    }

    /** A list moves to the next slot that can be chosen (wrapping); a text page scrolls a line. */
    private void move(int d) {
        if (kind != 0) {
            layout();
            // When fewer lines than fit, total - visible is negative and top clamps to 0.
            top = Math.max(0, Math.min(top + d, total - visible));
            return;
        }
        for (int i = 1; i <= count; i++) {
            // The double modulo wraps negative steps: count 5, cursor 0, d -1 gives (-1 % 5 + 5) %
            // 5 = 4. The loop visits every slot once, the current one last.
            int s = ((cursor + d * i) % count + count) % count;
            if (state[s] == 1) {
                cursor = s;
                return;
            }
        }
    }

    /** Runs the opening and held keys; returns a pending result once, else null. */
    public int[] update(int delta) {
        if (openTime < OPEN_MS) {
            openTime += delta;
        }
        marquee += delta;
        // If both keys are held, up wins.
        if (keyOwner == this && (keyFlags & 3) != 0) {
            // one long frame counts as one step, so a short press never repeats
            for (holdTime += Math.min(delta, STEP_MS); holdTime >= HOLD_MS; holdTime -= STEP_MS) {
                move((keyFlags & 1) != 0 ? -1 : 1);
            }
        }
        int[] r = result;
        if (r != null) {
            result = null;
            // Handing out a result closes the dialog, so the next reset() restarts its opening.
            open = false;
        }
        return r;
    }

    private static Label label(Label own, Label def) {
        if (own != null) {
            return own;
        }
        if (def != null) {
            return def;
        }
        // If the font cannot be built, sysLabel stays null and the next call tries again.
        if (sysLabel == null) {
            try {
                sysLabel = new Label(null, null, Font.getFont(0, 0, 8), 0, -1);
            } catch (Exception e) {
            }
        }
        return sysLabel;
    }

    private void layout() {
        if (!dirty) {
            return;
        }
        dirty = false;
        // Size not set means full screen. The screen size is stored, so later layouts keep it.
        if (w <= 0) {
            w = GameView.getScreenWidth();
            h = GameView.getScreenHeight();
        }
        Label tl = label(titleLabel, defTitle);
        Label bl = label(bodyLabel, defBody);
        boolean box = style == 2;
        bx = box ? x + 8 : x;
        bw = box ? w - 16 : w;
        by = y;
        bh = h;
        rows = new int[count];
        total = 0;
        String body = "";
        // rows lists the filled slots in slot order. Their texts are joined with the two
        // characters backslash-n, so each item starts a new line on a text page.
        for (int s = 0; s < count; s++) {
            if (state[s] != 0) {
                rows[total++] = s;
                if (texts[s] != null) {
                    body = body.length() == 0 ? texts[s] : body + "\\n" + texts[s];
                }
            }
        }
        rowH = kind == 0 ? label(itemLabel, defItem).getHeight() + 4 : bl.getHeight() + 1;
        if (kind != 0) {
            // The width is reduced by 12 because lines are drawn 6 pixels in from each side.
            lines = wrap(body, bw - 12, bl);
            total = lines.length;
        }
        int titleH = titleImage != null ? titleImage.getHeight() + 6 : title != null ? tl.getHeight() + 8 : 4;
        int foot = GameView.getLineHeight() + 2;
        // What is left after the title, the soft-key line and the margins, in rows, at least 1.
        // With h 320, titleH 24, foot 18, margin 6 and rowH 20: 272 / 20 = 13.
        visible = Math.max(1, (h - titleH - foot - (box ? 24 : 6)) / rowH);
        if (box) {
            // The box shrinks to the rows it shows and is centred in the bounds above the soft-key
            // line.
            bh = titleH + Math.min(total, visible) * rowH + 8;
            by = y + (h - foot - bh) / 2;
        }
        bodyY = by + titleH;
    }

    /** Splits at backslash-n and wraps to width, at a space where there is one. */
    private static String[] wrap(String text, int width, Label font) {
        Vector out = new Vector();
        int start = 0;
        while (true) {
            int nl = text.indexOf("\\n", start);
            int end = nl < 0 ? text.length() : nl;
            do {
                int pos = start;
                int size = 0;
                int space = -1;
                // Greedy: characters are added while they still fit.
                while (pos < end && size + font.charWidth(text.charAt(pos)) <= width) {
                    if (text.charAt(pos) == ' ') {
                        space = pos;
                    }
                    size += font.charWidth(text.charAt(pos++));
                }
                // On overflow, the line breaks at its last space after the line start.
                if (pos < end && space > start) {
                    pos = space;
                } else if (pos == start && pos < end) {
                    pos++;
                }
                out.addElement(text.substring(start, pos));
                // One space at a break is dropped. Empty text still yields one empty line.
                start = pos < end && text.charAt(pos) == ' ' ? pos + 1 : pos;
            } while (start < end);
            if (nl < 0) {
                break;
            }
            // The + 2 skips the backslash and the n.
            start = nl + 2;
        }
        String[] lines = new String[out.size()];
        out.copyInto(lines);
        return lines;
    }

    public void draw(Graphics g) {
        draw(g, 0, 0);
    }

    /** Draws at the bounds moved by (dx, dy). */
    public void draw(Graphics g, int dx, int dy) {
        layout();
        Label tl = label(titleLabel, defTitle);
        int left = bx + dx;
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        if (style == 8) {
            drawBar(g, tl, left, by + dy);
            // drawBar narrows the clip, so it is restored here.
            g.setClip(cx, cy, cw, ch);
            return;
        }
        boolean box = style == 2;
        drawFrame(g, left, by + dy, bw, bh, FRAME, backColor, box ? 2 : 3);
        int mid = left + bw / 2;
        if (titleImage != null) {
            g.drawImage(titleImage, mid, by + dy + 4, Graphics.TOP | Graphics.HCENTER);
        } else if (title != null) {
            tl.drawString(g, title, titleAlign == 1 ? mid : left + 6, by + dy + 5,
                    Graphics.TOP | (titleAlign == 1 ? Graphics.HCENTER : Graphics.LEFT));
        }
        int y0 = bodyY + dy;
        // A full-screen list or question with fewer rows than fit is centred vertically. For
        // example, visible 13, total 3, rowH 20 moves it down 100.
        if (!box && total < visible && (kind == 0 || style == 3)) {
            y0 += (visible - total) * rowH / 2;
        }
        // The slide shrinks from bw to 0 over OPEN_MS. For example, bw 240 at openTime 50 gives
        // 150 * 240 / 200 = 180.
        int slide = openTime < OPEN_MS ? (OPEN_MS - openTime) * bw / OPEN_MS : 0;
        // clipRect intersects with the caller's clip, which is restored from the saved values
        // below.
        g.clipRect(left, y0, bw, visible * rowH);
        if (kind == 0) {
            drawRows(g, left + slide, y0);
        } else {
            Label bl = label(bodyLabel, defBody);
            boolean centre = style != 0;
            for (int i = top; i < total && i < top + visible; i++) {
                bl.drawString(g, lines[i], centre ? mid + slide : left + 6 + slide, y0 + (i - top) * rowH,
                        Graphics.TOP | (centre ? Graphics.HCENTER : Graphics.LEFT));
            }
        }
        g.setClip(cx, cy, cw, ch);
        // arrows where more rows or lines are above or below
        g.setColor(CURSOR);
        // The arrows use top as drawRows just adjusted it.
        int ax = left + bw - 9;
        if (top > 0) {
            g.fillTriangle(ax, y0 - 5, ax - 4, y0 - 1, ax + 4, y0 - 1);
        }
        if (top + visible < total) {
            int ay = y0 + visible * rowH;
            g.fillTriangle(ax, ay + 4, ax - 4, ay, ax + 4, ay);
        }
    }

    /** List rows, scrolled so that the cursor row is shown. */
    private void drawRows(Graphics g, int left, int y0) {
        for (int i = 0; i < total; i++) {
            if (rows[i] == cursor) {
                // Scrolls so the cursor row lies in top to top + visible - 1. With visible 5 and
                // the cursor at row 7 from top 0, top becomes 3.
                top = Math.min(Math.max(top, i - visible + 1), i);
            }
        }
        top = Math.max(0, Math.min(top, total - visible));
        Label il = label(itemLabel, defItem);
        for (int i = top; i < total && i < top + visible; i++) {
            int s = rows[i];
            int ry = y0 + (i - top) * rowH;
            // Only a slot that can be chosen gets the highlight.
            if (s == cursor && state[s] == 1) {
                g.setColor(CURSOR);
                g.fillRoundRect(left + 6, ry, bw - 12, rowH - 1, 8, 8);
            }
            if (icons[s] instanceof ImageLoader) {
                ((ImageLoader) icons[s]).draw(g, left + 16, ry + rowH / 2);
            } else if (icons[s] != null && ((Image[]) icons[s]).length > 0 && ((Image[]) icons[s])[0] != null) {
                g.drawImage(((Image[]) icons[s])[0], left + 10, ry + rowH / 2, Graphics.LEFT | Graphics.VCENTER);
            }
            if (texts[s] == null) {
                continue;
            }
            // Dimmed text uses the system font in grey instead of the item label.
            if (state[s] == 3) {
                g.setColor(DIM);
                g.setFont(Font.getFont(0, 0, 8));
                g.drawString(texts[s], left + bw / 2, ry + 3, Graphics.TOP | Graphics.HCENTER);
            } else {
                il.drawString(g, texts[s], left + bw / 2, ry + 2, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /** The title on one line; a title wider than the bar scrolls left after a second, looping. */
    private void drawBar(Graphics g, Label l, int left, int barY) {
        if (title == null) {
            return;
        }
        int tw = l.stringWidth(title);
        if (tw <= bw - 8) {
            l.drawString(g, title, left + bw / 2, barY + 1, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        // The title holds still for 1000 ms, then moves 1 pixel per 25 ms, repeating every tw + 30
        // pixels. For tw 200 that is every 5750 ms.
        int off = Math.max(0, marquee - 1000) / 25 % (tw + 30);
        g.clipRect(left + 4, barY, bw - 8, l.getHeight() + 2);
        l.drawString(g, title, left + 4 - off, barY + 1, Graphics.TOP | Graphics.LEFT);
        // The second copy follows 30 pixels after the first, so the loop shows no jump.
        l.drawString(g, title, left + 34 + tw - off, barY + 1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * A framed background: borderColour n pixels wide around fillColour, with the frame sheet's
     * outer corners (at most 2n + 2 pixels square) as its corners.
     */
    public static void drawFrame(Graphics g, int x, int y, int w, int h, int borderColour, int fillColour, int n) {
        g.setColor(borderColour);
        g.fillRect(x, y, w, h);
        g.setColor(fillColour);
        g.fillRect(x + n, y + n, w - 2 * n, h - 2 * n);
        if (sheet == null) {
            return;
        }
        // Corner size is half the sheet's smaller side, capped at 2n + 2 (8 for n 3). Corners are
        // skipped when the box is smaller than two corners.
        int k = Math.min(Math.min(sheet.getWidth(), sheet.getHeight()) >> 1, 2 * n + 2);
        if (k > 0 && 2 * k <= w && 2 * k <= h) {
            for (int i = 0; i < 4; i++) {
                int r = i & 1;
                int b = i >> 1;
                // Bit 0 of i picks the right column, bit 1 the bottom row, for both the sheet
                // corner and the box corner.
                g.drawRegion(sheet, r * (sheet.getWidth() - k), b * (sheet.getHeight() - k), k, k, 0,
                        x + r * (w - k), y + b * (h - k), Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
