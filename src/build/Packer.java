/*
 * Turns three text sources into binary bundle files and solid-colour PNG images under the output
 * directory. main first stores each line of texts.txt as an entry of bundle l0_0. frames() and
 * levels() then add entries through put() into the shared bundles map. Only after all three have
 * run does main write each bundle, so any malformed line, duplicate entry or reused colour throws
 * before a bundle file exists. Loose PNG images may already have been written by then.
 */
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import javax.imageio.ImageIO;

/**
 * Build-time data packer: java src/build/Packer.java src/data target/classes
 * Reads texts.txt, frames.txt and levels.txt (formats in their header comments) and writes the
 * bundle files GameView.loadResource reads ("rN", "l0_0": int total size, int entry count, one
 * int offset per entry, then the entries; missing entries are empty) and the loose PNG images.
 */
public class Packer {
    static final int SHEETS = 5; // bundle that receives the frame sets' sheet images
    /**
     * Entries keyed by index in a TreeMap, so lastKey() is the highest index; bundles are written
     * in name order.
     */
    static final Map<String, TreeMap<Integer, byte[]>> bundles = new TreeMap<>();
    /**
     * frameSets holds the ids of earlier "set" lines, so a "table" may only name sets defined
     * above it. colours makes every generated image, sheets included, use a distinct colour.
     */
    static final Set<Integer> frameSets = new HashSet<>(), colours = new HashSet<>();
    static Path out;

    public static void main(String[] args) throws Exception {
        Path src = Paths.get(args[0]);
        out = Paths.get(args[1]);
        Files.createDirectories(out);
        List<String> texts = Files.readAllLines(src.resolve("texts.txt"), StandardCharsets.UTF_8);
        for (int i = 0; i < texts.size(); i++) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            // writeUTF stores a two-byte length and then the modified UTF-8 bytes, so entry i is
            // line i, blank lines included.
            new DataOutputStream(b).writeUTF(texts.get(i));
            put("l0_0", i, b.toByteArray());
        }
        frames(lines(src.resolve("frames.txt")));
        levels(lines(src.resolve("levels.txt")));
        for (Map.Entry<String, TreeMap<Integer, byte[]>> e : bundles.entrySet()) {
            TreeMap<Integer, byte[]> m = e.getValue();
            // Entries absent below the highest index still count and get zero length. Example:
            // entry 0 of 3 bytes and entry 2 of 5 bytes give count 3, a 20-byte header, a total of
            // 28 and offsets 20, 23, 23.
            int count = m.lastKey() + 1, pos = 8 + 4 * count;
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            // This pass only sums lengths for the total size, which is written first; pos is then
            // reset for the offset pass.
            for (int i = 0; i < count; i++) pos += m.getOrDefault(i, new byte[0]).length;
            d.writeInt(pos);
            d.writeInt(count);
            pos = 8 + 4 * count;
            for (int i = 0; i < count; i++) {
                d.writeInt(pos);
                pos += m.getOrDefault(i, new byte[0]).length;
            }
            for (int i = 0; i < count; i++) d.write(m.getOrDefault(i, new byte[0]));
            Files.write(out.resolve(e.getKey()), b.toByteArray());
        }
    }

    /** The non-comment lines (';' starts a comment line), as token arrays; blank lines dropped. */
    static List<String[]> lines(Path p) throws IOException {
        List<String[]> r = new ArrayList<>();
        for (String s : Files.readAllLines(p, StandardCharsets.UTF_8)) {
            s = s.trim();
            if (!s.isEmpty() && !s.startsWith(";")) r.add(s.split("\\s+"));
        }
        return r;
    }

    static void put(String bundle, int entry, byte[] data) {
        // put returns the previous value, so a non-null result means the same bundle and entry
        // came twice, from any source.
        if (bundles.computeIfAbsent(bundle, k -> new TreeMap<>()).put(entry, data) != null)
            throw new IllegalStateException("entry written twice: " + bundle + "#" + entry);
    }

    /** "b:e" -> b << 16 | e */
    static int id(String s) {
        String[] t = s.split(":");
        // Example: "3:7" gives 3 << 16 | 7 = 196615, which putId turns back into bundle "r3",
        // entry 7.
        return Integer.parseInt(t[0]) << 16 | Integer.parseInt(t[1]);
    }

    static void putId(int id, byte[] data) {
        put("r" + (id >>> 16), id & 0xffff, data);
    }

    static byte[] png(int w, int h, String hex) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // hex is a 24-bit RGB value; the image type has no alpha, so every pixel is opaque.
        int c = Integer.parseInt(hex, 16);
        if (!colours.add(c)) throw new IllegalStateException("colour used twice: " + hex);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, c);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    static int num(String s) {
        return Integer.parseInt(s);
    }

    static void frames(List<String[]> lines) throws IOException {
        int sheet = 0;
        for (String[] t : lines) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            switch (t[0]) {
                case "img":
                    byte[] p = png(num(t[2]), num(t[3]), t[4]);
                    // A destination starting with "/" becomes a loose file named without the
                    // slash; anything else is a bundle id.
                    if (t[1].startsWith("/")) Files.write(out.resolve(t[1].substring(1)), p);
                    else putId(id(t[1]), p);
                    break;
                case "set":
                    int n = num(t[3]), w = num(t[4]), h = num(t[5]), ms = num(t[6]);
                    // Fields: id, colour, frame count, frame width, height, ms per frame, then
                    // optional anchor x and y, defaulting to the frame centre.
                    int ax = t.length > 7 ? num(t[7]) : w / 2, ay = t.length > 8 ? num(t[8]) : h / 2;
                    // Frames sit side by side on one sheet, numbered from 0 per set line in bundle
                    // r5. Example: n 3, w 16, h 24 gives a 48x24 sheet, frames at x 0, 16, 32 and
                    // anchor 8, 12.
                    put("r" + SHEETS, sheet, png(n * w, h, t[2]));
                    d.writeShort(SHEETS);
                    d.writeShort(sheet++);
                    d.writeShort(n);
                    // Seven shorts per frame after a three-short header, so a set of n frames
                    // takes 6 + 14n bytes.
                    for (int i = 0; i < n; i++)
                        for (int v : new int[] {i * w, 0, w, h, ax, ay, ms}) d.writeShort(v);
                    frameSets.add(id(t[1]));
                    putId(id(t[1]), b.toByteArray());
                    break;
                case "table": // ids of frame sets already listed above
                    // Each listed id is written as a four-byte int, in the order given.
                    for (int i = 2; i < t.length; i++) {
                        if (!frameSets.contains(id(t[i]))) throw new IllegalStateException("no frame set " + t[i]);
                        d.writeInt(id(t[i]));
                    }
                    putId(id(t[1]), b.toByteArray());
                    break;
                default:
                    throw new IllegalStateException("frames.txt: " + String.join(" ", t));
            }
        }
    }

    static void levels(List<String[]> lines) throws IOException {
        int[][] levels = new int[17][];
        TreeMap<Integer, byte[]> maps = new TreeMap<>();
        Map<Integer, Integer> paramCount = new HashMap<>();
        for (int i = 0; i < lines.size(); i++) {
            String[] t = lines.get(i);
            if (t[0].equals("level")) {
                levels[num(t[1])] = new int[] {num(t[2]), num(t[3])};
                continue;
            }
            // A map line must be followed by its params line and then one line per row.
            if (!t[0].equals("map") || !lines.get(i + 1)[0].equals("params"))
                throw new IllegalStateException("levels.txt: " + String.join(" ", t));
            int index = num(t[1]), cols = num(t[2]), rows = num(t[3]);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            // The four leading fields, columns and rows first, must each fit in an unsigned byte.
            for (int k = 2; k < 6; k++) d.writeByte(byteValue(t[k]));
            // The seventh field is read as hex and written as a four-byte int.
            d.writeInt(Integer.parseInt(t[6], 16));
            d.writeByte(byteValue(t[7]));
            String[] params = lines.get(++i);
            for (int r = 0; r < rows; r++) {
                String row = lines.get(++i)[0];
                if (row.length() != cols) throw new IllegalStateException("map " + index + " row " + r + ": " + row);
                for (char c : row.toCharArray()) {
                    // Each cell is stored as its position in ".#234", 0 to 4.
                    if (".#234".indexOf(c) < 0) throw new IllegalStateException("map " + index + ": cell " + c);
                    d.writeByte(".#234".indexOf(c));
                }
            }
            // params[0] is the "params" token itself, so the count and values leave it out.
            d.writeByte(params.length - 1);
            for (int k = 1; k < params.length; k++) d.writeInt(num(params[k]));
            // The size limit matches the short length written before each map below.
            if (b.size() > 32767 || maps.put(index, b.toByteArray()) != null)
                throw new IllegalStateException("map " + index + " too big or given twice");
            paramCount.put(index, params.length - 1);
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(17);
        for (int i = 0; i < 17; i++) {
            // Each of the 17 levels must be defined and name two maps, the first with exactly 17
            // params and the second with exactly 31. A map index never given reads as -1 and
            // fails.
            if (levels[i] == null || paramCount.getOrDefault(levels[i][0], -1) != 17
                    || paramCount.getOrDefault(levels[i][1], -1) != 31)
                throw new IllegalStateException("level " + i + " missing or its maps lack 17 / 31 params");
            d.writeByte(levels[i][0]);
            d.writeByte(levels[i][1]);
        }
        // Map indices run from 0 to the highest given, and gaps get the stub below.
        int count = maps.lastKey() + 1;
        d.writeByte(count);
        // An index not given in levels.txt gets a stub: 1x1 empty cell, 16x16, black sky, no params.
        byte[] stub = {1, 1, 16, 16, 0, 0, 0, 0, 1, 0, 0};
        for (int i = 0; i < count; i++) {
            byte[] m = maps.getOrDefault(i, stub);
            d.writeShort(m.length);
            d.write(m);
        }
        put("r2", 0, b.toByteArray());
    }

    static int byteValue(String s) {
        int v = num(s);
        // Rejects values that writeByte would otherwise cut to their low eight bits.
        if (v < 0 || v > 255) throw new IllegalStateException("not a byte: " + s);
        return v;
    }
}
