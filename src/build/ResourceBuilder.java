import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Build step: writes the game's resources /en, /gnrl and /crs from the readable sources beside it.
 * Run by Maven before packaging as {@code java ResourceBuilder.java <source dir> <output dir>}.
 *
 * <ul>
 * <li>texts.txt: one text a line, {@code id text}; ids 0 to 289 in order. /en is their writeUTF
 * strings.</li>
 * <li>resources.txt: what blocks 0 to 2 hold at each global address (0..18784 is /gnrl, from
 * 18785 on is /crs), one statement a line, continued on indented lines:
 * {@code bytes|shorts|ints ADDRESS value...} (big-endian; a value may be {@code name.address} or
 * {@code name.size} of an image or sound), {@code image NAME ADDRESS SLOT WxH RRGGBB [index N]}
 * (a one-colour paletted PNG whose pixels use palette entry N), {@code sound NAME ADDRESS SLOT
 * note...} (a Standard MIDI File playing the notes), {@code holes FROM TO LEVELDATA PARS} (the
 * holes of holes.txt). ADDRESS {@code next} follows the previous image or sound; SLOT {@code -}
 * means no fixed slot. Every statement must fit its slot and overlap no other.</li>
 * <li>holes.txt: the 18 holes, see {@link #holes}.</li>
 * </ul>
 */
public class ResourceBuilder {
    static final int BLOCK0 = 18785;
    /** Where the second part of /crs starts: the game reads each item from one part alone. */
    static final int BLOCK2 = 18785 + 7740;
    static final int TOTAL = 18785 + 7740 + 8856;

    final byte[] data = new byte[TOTAL];
    /** Written ranges, start to end (exclusive), to catch overlaps. */
    final TreeMap<Integer, Integer> used = new TreeMap<>();
    final Map<String, int[]> placed = new HashMap<>();
    int cursor;

    public static void main(String[] args) throws IOException {
        File source = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        Files.write(new File(out, "en").toPath(), texts(new File(source, "texts.txt")));
        ResourceBuilder builder = new ResourceBuilder();
        builder.run(source, new File(source, "resources.txt"));
        byte[] d = builder.data;
        Files.write(new File(out, "gnrl").toPath(), java.util.Arrays.copyOfRange(d, 0, BLOCK0));
        Files.write(new File(out, "crs").toPath(), java.util.Arrays.copyOfRange(d, BLOCK0, TOTAL));
    }

    static List<String> lines(File file) throws IOException {
        return Files.readAllLines(file.toPath(), StandardCharsets.US_ASCII);
    }

    static byte[] texts(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int id = 0;
        for (String line : lines(file)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int space = line.indexOf(' ');
            String number = space < 0 ? line : line.substring(0, space);
            if (Integer.parseInt(number) != id) {
                throw new IllegalStateException("texts.txt: expected id " + id + ": " + line);
            }
            out.writeUTF(space < 0 ? "" : line.substring(space + 1));
            id++;
        }
        if (id != 290) {
            throw new IllegalStateException("texts.txt holds " + id + " texts, not 290");
        }
        return bytes.toByteArray();
    }

    /** Statements of a source file: a line and the indented lines under it, split on blanks. */
    static List<String[]> statements(File file) throws IOException {
        List<String[]> result = new ArrayList<>();
        StringBuilder current = null;
        for (String line : lines(file)) {
            int hash = line.indexOf('#');
            if (hash >= 0) {
                line = line.substring(0, hash);
            }
            if (line.trim().isEmpty()) {
                continue;
            }
            if (Character.isWhitespace(line.charAt(0)) && current != null) {
                current.append(' ').append(line.trim());
            } else {
                if (current != null) {
                    result.add(current.toString().trim().split("[\\s,]+"));
                }
                current = new StringBuilder(line.trim());
            }
        }
        if (current != null) {
            result.add(current.toString().trim().split("[\\s,]+"));
        }
        return result;
    }

    void run(File source, File file) throws IOException {
        for (String[] s : statements(file)) {
            switch (s[0]) {
                case "bytes":
                case "shorts":
                case "ints": {
                    int width = s[0].equals("bytes") ? 1 : s[0].equals("shorts") ? 2 : 4;
                    byte[] bytes = new byte[(s.length - 2) * width];
                    for (int i = 2; i < s.length; i++) {
                        int v = value(s[i]);
                        for (int b = 0; b < width; b++) {
                            bytes[(i - 2) * width + b] = (byte) (v >> ((width - 1 - b) << 3));
                        }
                    }
                    put(Integer.parseInt(s[1]), bytes, bytes.length, s[0] + " " + s[1]);
                    break;
                }
                case "image": {
                    String[] size = s[4].split("x");
                    int index = s.length > 7 ? Integer.parseInt(s[7]) : 0;
                    place(s, png(Integer.parseInt(size[0]), Integer.parseInt(size[1]), Integer.parseInt(s[5], 16), index));
                    break;
                }
                case "sound": {
                    int[] notes = new int[s.length - 4];
                    for (int i = 4; i < s.length; i++) {
                        notes[i - 4] = Integer.parseInt(s[i]);
                    }
                    place(s, midi(notes));
                    break;
                }
                case "holes":
                    holes(new File(source, "holes.txt"), Integer.parseInt(s[1]), Integer.parseInt(s[2]), Integer.parseInt(s[3]), Integer.parseInt(s[4]));
                    break;
                default:
                    throw new IllegalStateException("resources.txt: unknown statement " + s[0]);
            }
        }
    }

    int value(String v) {
        int dot = v.indexOf('.');
        if (dot > 0 && !Character.isDigit(v.charAt(0))) {
            int[] p = placed.get(v.substring(0, dot));
            if (p == null) {
                throw new IllegalStateException("resources.txt: " + v + " is not placed yet");
            }
            return v.endsWith(".address") ? p[0] : p[1];
        }
        return v.startsWith("0x") ? (int) Long.parseLong(v.substring(2), 16) : Integer.parseInt(v);
    }

    void place(String[] s, byte[] bytes) {
        int address = s[2].equals("next") ? cursor : Integer.parseInt(s[2]);
        int slot = s[3].equals("-") ? bytes.length : Integer.parseInt(s[3]);
        put(address, bytes, slot, s[0] + " " + s[1]);
        placed.put(s[1], new int[] {address, bytes.length});
        cursor = address + bytes.length;
    }

    void put(int address, byte[] bytes, int slot, String what) {
        if (bytes.length > slot) {
            throw new IllegalStateException(what + ": " + bytes.length + " bytes do not fit its slot of " + slot);
        }
        int end = address + bytes.length;
        if (address < 0 || end > TOTAL) {
            throw new IllegalStateException(what + ": outside the blocks");
        }
        if (address < BLOCK0 && end > BLOCK0 || address < BLOCK2 && end > BLOCK2) {
            throw new IllegalStateException(what + ": crosses from one block into the next");
        }
        Map.Entry<Integer, Integer> before = used.floorEntry(end - 1);
        if (bytes.length > 0 && before != null && before.getValue() > address) {
            throw new IllegalStateException(what + ": overlaps what starts at " + before.getKey());
        }
        if (bytes.length > 0) {
            used.put(address, end);
        }
        System.arraycopy(bytes, 0, data, address, bytes.length);
    }

    /** A width x height PNG of palette entry index, which holds colour; the entries before it are black. */
    static byte[] png(int width, int height, int colour, int index) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(width);
        h.writeInt(height);
        h.write(new byte[] {8, 3, 0, 0, 0});
        chunk(png, "IHDR", header.toByteArray());
        byte[] palette = new byte[(index + 1) * 3];
        palette[index * 3] = (byte) (colour >> 16);
        palette[index * 3 + 1] = (byte) (colour >> 8);
        palette[index * 3 + 2] = (byte) colour;
        chunk(png, "PLTE", palette);
        byte[] raw = new byte[(width + 1) * height];
        for (int y = 0; y < height; y++) {
            java.util.Arrays.fill(raw, y * (width + 1) + 1, (y + 1) * (width + 1), (byte) index);
        }
        Deflater deflater = new Deflater(9);
        deflater.setInput(raw);
        deflater.finish();
        byte[] buffer = new byte[raw.length + 64];
        int length = deflater.deflate(buffer);
        chunk(png, "IDAT", java.util.Arrays.copyOf(buffer, length));
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    static void chunk(ByteArrayOutputStream png, String type, byte[] body) throws IOException {
        DataOutputStream out = new DataOutputStream(png);
        out.writeInt(body.length);
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        out.write(name);
        out.write(body);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(body);
        out.writeInt((int) crc.getValue());
    }

    /** A format-0 Standard MIDI File: each note an eighth (48 ticks) on a piano. */
    static byte[] midi(int[] notes) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        track.write(new byte[] {0, (byte) 0xC0, 0});
        for (int note : notes) {
            track.write(new byte[] {0, (byte) 0x90, (byte) note, 100, 48, (byte) 0x80, (byte) note, 0});
        }
        track.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        out.writeInt(track.size());
        out.write(track.toByteArray());
        return file.toByteArray();
    }

    static final String[] SURFACES = {"rough", "fairway", "bunker", "water", "path", "trees", "flag", "tee", "green", "bushes", "semirough"};

    /**
     * Writes the holes of holes.txt from address from (below to), their (address, size) pairs at
     * levels and their pars and stroke indexes at pars. A hole is a statement
     * {@code hole N par P index I bounds MINX MINY MAXX MAXY}, then its features, waypoints and
     * heightmap, in raw units (2.5 yards):
     * <ul>
     * <li>{@code SURFACE x y x y ...}: a polygon (surface fairway, bunker, water, path, trees,
     * green, bushes, semirough or rough);</li>
     * <li>{@code SURFACE ellipse CX CY RX RY}: a 16-sided polygon round (CX, CY);</li>
     * <li>{@code tee X Y} and {@code flag X Y}: the small polygons whose corner (X, Y) is where the
     * ball starts and where the cup is;</li>
     * <li>{@code waypoint X Y}: where the aim goes on a dog-leg (two at most);</li>
     * <li>{@code heights HEIGHT AMPLITUDE WAVE}: the heightmap covering the bounds, HEIGHT plus
     * AMPLITUDE times two crossed sine waves WAVE raw units long.</li>
     * </ul>
     * Features are kept in their order: later ones are drawn over earlier ones.
     */
    void holes(File file, int from, int to, int levels, int pars) throws IOException {
        List<String[]> all = statements(file);
        int[] levelData = new int[72];
        byte[] parData = new byte[36];
        int address = from;
        int hole = -1;
        ByteArrayOutputStream features = null;
        ByteArrayOutputStream waypoints = null;
        byte[] heights = null;
        int count = 0;
        int[] bounds = new int[4];
        for (int i = 0; i <= all.size(); i++) {
            String[] s = i < all.size() ? all.get(i) : new String[] {"hole", "18"};
            if (s[0].equals("hole")) {
                if (hole >= 0) {
                    if (heights == null) {
                        throw new IllegalStateException("hole " + hole + " has no heights");
                    }
                    ByteArrayOutputStream poly = new ByteArrayOutputStream();
                    for (int b : bounds) {
                        le(poly, b);
                    }
                    poly.write(features.toByteArray());
                    poly.write(waypoints.toByteArray());
                    poly.write(count);
                    byte[] p = poly.toByteArray();
                    address = inOneBlock(address, p.length);
                    put(address, p, to - address, "hole " + hole);
                    levelData[hole * 4] = address;
                    levelData[hole * 4 + 1] = p.length;
                    address += p.length;
                    address = inOneBlock(address, heights.length);
                    put(address, heights, to - address, "heights of hole " + hole);
                    levelData[hole * 4 + 2] = address;
                    levelData[hole * 4 + 3] = heights.length;
                    address += heights.length;
                }
                hole = Integer.parseInt(s[1]);
                if (hole == 18) {
                    break;
                }
                parData[hole] = (byte) Integer.parseInt(s[3]);
                parData[hole + 18] = (byte) Integer.parseInt(s[5]);
                for (int b = 0; b < 4; b++) {
                    bounds[b] = Integer.parseInt(s[7 + b]);
                }
                features = new ByteArrayOutputStream();
                waypoints = new ByteArrayOutputStream();
                heights = null;
                count = 0;
            } else if (s[0].equals("waypoint")) {
                le(waypoints, Integer.parseInt(s[1]));
                le(waypoints, Integer.parseInt(s[2]));
            } else if (s[0].equals("heights")) {
                heights = heightmap(bounds, Integer.parseInt(s[1]), Integer.parseInt(s[2]), Integer.parseInt(s[3]));
            } else {
                int type = java.util.Arrays.asList(SURFACES).indexOf(s[0]);
                if (type < 0) {
                    throw new IllegalStateException("holes.txt: unknown statement " + s[0]);
                }
                feature(features, type, vertices(s));
                count++;
            }
        }
        byte[] table = new byte[levelData.length * 4];
        for (int i = 0; i < levelData.length; i++) {
            for (int b = 0; b < 4; b++) {
                table[i * 4 + b] = (byte) (levelData[i] >> ((3 - b) << 3));
            }
        }
        put(levels, table, table.length, "levelData");
        put(pars, parData, parData.length, "holePars");
    }

    /** The address itself, or the start of the next block where the data would cross into it. */
    static int inOneBlock(int address, int length) {
        return address < BLOCK2 && address + length > BLOCK2 ? BLOCK2 : address;
    }

    static int[] vertices(String[] s) {
        if (s[0].equals("tee") || s[0].equals("flag")) {
            int x = Integer.parseInt(s[1]);
            int y = Integer.parseInt(s[2]);
            return new int[] {x - 2, y - 2, x, y - 2, x, y, x - 2, y};
        }
        if (s[1].equals("ellipse")) {
            double cx = Double.parseDouble(s[2]);
            double cy = Double.parseDouble(s[3]);
            double rx = Double.parseDouble(s[4]);
            double ry = Double.parseDouble(s[5]);
            int[] v = new int[32];
            for (int k = 0; k < 16; k++) {
                v[k * 2] = (int) Math.round(cx + rx * Math.cos(Math.PI * k / 8));
                v[k * 2 + 1] = (int) Math.round(cy + ry * Math.sin(Math.PI * k / 8));
            }
            return v;
        }
        int[] v = new int[s.length - 1];
        for (int i = 1; i < s.length; i++) {
            v[i - 1] = Integer.parseInt(s[i]);
        }
        return v;
    }

    /** Vertex count, type, first vertex, then steps of -8..7 as one byte 0xXY, or 0x88 and the vertex. */
    static void feature(ByteArrayOutputStream out, int type, int[] v) {
        int n = v.length / 2;
        if (n < 3 || n > 255 || v.length % 2 != 0) {
            throw new IllegalStateException("a feature of type " + type + " needs 3 to 255 vertices");
        }
        out.write(n);
        out.write(type);
        le(out, v[0]);
        le(out, v[1]);
        for (int k = 1; k < n; k++) {
            int dx = v[k * 2] - v[k * 2 - 2];
            int dy = v[k * 2 + 1] - v[k * 2 - 1];
            if (dx >= -8 && dx <= 7 && dy >= -8 && dy <= 7 && (dx != 0 || dy != 0)) {
                out.write((dx + 8) << 4 | (dy + 8));
            } else {
                out.write(0x88);
                le(out, v[k * 2]);
                le(out, v[k * 2 + 1]);
            }
        }
    }

    static void le(ByteArrayOutputStream out, int v) {
        if (v < 0 || v >= 2048) {
            throw new IllegalStateException("coordinate " + v + " outside 0..2047");
        }
        out.write(v & 0xFF);
        out.write(v >> 8);
    }

    /** Width, height, then one signed height per 8 x 8 raw-unit cell, covering the bounds. */
    static byte[] heightmap(int[] bounds, int base, int amplitude, int wave) {
        int width = bounds[2] / 8 + 2;
        int height = bounds[3] / 8 + 2;
        if (width >= 128 || height >= 128) {
            throw new IllegalStateException("heightmap " + width + " x " + height + " is too big");
        }
        byte[] map = new byte[2 + width * height];
        map[0] = (byte) width;
        map[1] = (byte) height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double h = base + amplitude * Math.sin(2 * Math.PI * x * 8 / wave) * Math.cos(2 * Math.PI * y * 8 / (wave * 0.7));
                map[2 + y * width + x] = (byte) Math.round(h);
            }
        }
        return map;
    }
}
