/*
 * Measures and draws text in one of two modes. With an image, it uses a bitmap font: per-glyph
 * metrics are read from a stream, and glyphs are cut out of the atlas by clipping. Without one, it
 * uses a system Font, drawn white over a one-pixel black outline. Characters map to glyph indices
 * through an open-addressing hash table with linear probing. stringWidth, getHeight and drawString
 * share the same advance, spacing and ascent values, so measured and drawn widths agree.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Label {
    private Image image;
    private Font font;
    private int fontColor;
    private int outlineColor;
    private boolean outlined;
    private int spacing;
    private byte ascent;
    private byte descent;
    /**
     * Per-glyph arrays indexed by glyph index: atlas x (read as unsigned), atlas y, advance,
     * height, and top above the baseline.
     */
    private byte[] xOffsets;
    private short[] yOffsets;
    private byte[] advances;
    private byte[] heights;
    private byte[] tops;
    /**
     * Each non-zero entry packs the character in the high 16 bits and the glyph index in the low
     * 16; 0 marks an empty slot.
     */
    private int[] hashTable;
    /**
     * Face system, style plain, size small in MIDP terms.
     */
    static Font defaultFont = Font.getFont(0, 0, 8);
    static int instanceCount = 0;
    static final String[] textCache = new String[20];

    /**
     * In bitmap mode, the stream holds a glyph-count short, then spacing, ascent and descent
     * bytes, then runs. Each run is a count byte, a start char, and five metric fields per glyph.
     */
    public Label(Image image, DataInputStream stream, Font font, int ignoredOutlineColor, int ignoredTextColor) throws IOException {
        if (image != null) {
            this.image = image;
            int glyphCount = stream.readShort();
            this.spacing = stream.readByte();
            this.ascent = stream.readByte();
            this.descent = stream.readByte();

            int count;
            // Finds the smallest power of two not below 4/3 of the glyph count, so masking with
            // length - 1 works in place of a modulo. Example: 90 glyphs gives 120, then 128.
            for(count = 1; count < glyphCount * 4 / 3; count <<= 1) {
            }

            this.allocHashTable(count);
            this.xOffsets = new byte[glyphCount];
            this.yOffsets = new short[glyphCount];
            this.advances = new byte[glyphCount];
            this.heights = new byte[glyphCount];
            this.tops = new byte[glyphCount];

            while(glyphCount > 0) {
                count = stream.read();

                // each run holds consecutive characters starting at the given one
                for(char ch = stream.readChar(); count-- > 0; ++ch) {
                    // Glyph indices are handed out from the end downward, so the first glyph read
                    // gets the highest index.
                    --glyphCount;
                    this.xOffsets[glyphCount] = stream.readByte();
                    this.yOffsets[glyphCount] = stream.readShort();
                    this.advances[glyphCount] = stream.readByte();
                    this.heights[glyphCount] = stream.readByte();
                    this.tops[glyphCount] = stream.readByte();
                    this.insertEntry(ch, (short)glyphCount);
                }
            }
        } else {
            // the colour arguments are ignored: system font text is white with a black outline
            int outline = 0;
            this.font = font;
            this.fontColor = 0xFFFFFF;
            this.outlineColor = outline;
            // With outline fixed at 0, outlined is always true here, so getPadding returns 2 and
            // widths and height gain 2.
            this.outlined = outline != -1;
        }

    }

    /**
     * An unknown character is drawn and measured as the space glyph.
     */
    private int glyphIndex(char ch) {
        int index;
        if ((index = this.findEntry(ch)) == -1) {
            index = this.findEntry(' ');
        }

        return index;
    }

    public final int stringWidth(String text) {
        if (this.image != null) {
            int width = 0;

            for(int i = 0; i < text.length(); ++i) {
                int index = this.glyphIndex(text.charAt(i));
                width += this.advances[index] + this.spacing;
            }

            // The trailing spacing is taken back only when it is negative. Example: three glyphs
            // of advance 6 with spacing -1 give 15, then 16.
            if (this.spacing < 0) {
                width -= this.spacing;
            }

            return width;
        } else {
            return this.font.stringWidth(text) + (this.outlined ? 2 : 0);
        }
    }

    public int charWidth(char ch) {
        if (this.image != null) {
            int index = this.glyphIndex(ch);
            return this.advances[index] + this.spacing;
        } else {
            return this.font.charWidth(ch);
        }
    }

    /**
     * Extra pixels the outline adds to the system-font extents; the bitmap glyphs carry none.
     */
    public int getPadding() {
        if (this.image != null) {
            return 0;
        } else {
            return this.outlined ? 2 : 0;
        }
    }

    public final int getHeight() {
        if (this.image != null) {
            return this.ascent + this.descent;
        } else {
            return this.font.getHeight() + (this.outlined ? 2 : 0);
        }
    }

    /**
     * In bitmap mode y is the baseline: TOP shifts it down by ascent, and BOTTOM shifts it up by
     * descent.
     */
    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        if (this.image != null) {
            if ((anchor & Graphics.HCENTER) != 0) {
                x -= this.stringWidth(text) >> 1;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                x -= this.stringWidth(text);
            }

            if ((anchor & Graphics.TOP) != 0) {
                y += this.ascent;
            } else if ((anchor & Graphics.BOTTOM) != 0) {
                y -= this.descent;
            }

            // A VCENTER anchor draws nothing in bitmap mode.
            if ((anchor & Graphics.VCENTER) != 0) {
                return;
            }

            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();

            for(int i = 0; i < text.length(); ++i) {
                char ch = text.charAt(i);
                int index = this.glyphIndex(ch);
                byte advance = this.advances[index];
                if (ch != ' ') {
                    byte top = this.tops[index];
                    byte height = this.heights[index];
                    int clipRight = clipX + clipWidth;
                    int clipBottom = clipY + clipHeight;
                    // The clip is the glyph's cell intersected with the caller's clip. The
                    // Math.max calls keep the width and height at zero or above when the cell
                    // falls outside.
                    int left = Math.max(clipX, x);
                    int topEdge = Math.max(clipY, y - top);
                    int right = Math.max(left, Math.min(clipRight, x + advance));
                    int bottom = Math.max(topEdge, Math.min(clipBottom, y - top + height));
                    g.setClip(left, topEdge, right - left, bottom - topEdge);
                    // Offsetting the whole atlas by the glyph's atlas position puts that glyph's
                    // cell at x, y - top.
                    g.drawImage(this.image, x - (this.xOffsets[index] & 255), y - this.yOffsets[index] - top, Graphics.TOP | Graphics.LEFT);
                }

                x += advance + this.spacing;
            }

            // Restores the caller's clip, which each glyph overwrote.
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        } else {
            g.setFont(this.font);
            int savedColor = g.getColor();
            if (this.outlined) {
                // Nudging one pixel inward keeps the outline inside the reported width and height.
                if ((anchor & Graphics.LEFT) != 0) {
                    ++x;
                } else if ((anchor & Graphics.RIGHT) != 0) {
                    --x;
                }

                if ((anchor & Graphics.TOP) != 0) {
                    ++y;
                } else if ((anchor & Graphics.BOTTOM) != 0) {
                    --y;
                }

                g.setColor(this.outlineColor);
                g.drawString(text, x, y - 1, anchor);
                g.drawString(text, x - 1, y, anchor);
                g.drawString(text, x + 1, y, anchor);
                g.drawString(text, x, y + 1, anchor);
            }

            g.setColor(this.fontColor);
            if(text.equals("更多游戏")){ // the "more games" entry is drawn in red
                g.setColor(255,0,0);
            }
            g.drawString(text, x, y, anchor);
            g.setColor(savedColor);
        }

    }

    private void allocHashTable(int size) {
        this.hashTable = new int[size];
    }

    /**
     * Probes forward from the hashed slot to the first empty one. If the table is full, the entry
     * is dropped.
     */
    private void insertEntry(char ch, short index) {
        int slot = hash(ch);

        for(int i = 0; i < this.hashTable.length; ++i) {
            if (this.hashTable[slot & this.hashTable.length - 1] == 0) {
                this.hashTable[slot & this.hashTable.length - 1] = ch << 16 | index & 0xFFFF;
                break;
            }

            ++slot;
        }

    }

    /**
     * Stops at an empty slot or after one full pass, returning -1 when the character is absent.
     */
    private int findEntry(char ch) {
        int slot = hash(ch);

        for(int i = 0; i < this.hashTable.length; ++i) {
            int entry = this.hashTable[slot & this.hashTable.length - 1];
            if (entry == 0) {
                break;
            }

            if (entry >>> 16 == ch) {
                return entry & 0xFFFF;
            }

            ++slot;
        }

        return -1;
    }

    /**
     * The product may overflow or go negative, but masking by a power-of-two length still yields a
     * valid slot.
     */
    private int hash(char ch) {
        return (ch + 4660) * (ch + 17185);
    }
}
