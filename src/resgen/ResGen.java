/*
 * Generates binary, image and sound resources from three text inputs in src/resgen/ (strings.txt,
 * formations.txt, teams.txt) and from drawings made in code, and writes them under
 * src/main/resources. Most outputs take their file name from a line of strings.txt, and the same
 * lines are packed into o.bin together with the pitch maps. Drawings go through draw into ARGB Img
 * pixels, then through Pal into palette indices. They are then written either by Sheet, as sprite
 * sheets of images, parts, frames, records and animations, or by packed, as images with their own
 * palettes; both store pixels as rle run bytes behind the 0x64F0 marker. main fixes the order:
 * pitchMaps fills the shared lineSheet before lineSheet is saved, and db runs twice with the same
 * seed and input, so the crest image matches db.bin.
 */
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import java.util.function.Consumer;
import javax.imageio.ImageIO;

/**
 * Writes every resource the game reads into src/main/resources (layouts: the readers in GameCanvas
 * and Sprite). Placeholder art; fonts rendered from the sans-serif font. Run: java src/resgen/ResGen.java
 */
public class ResGen {
    /**
     * Both paths are relative, so the program has to run from the directory that holds src/.
     */
    static final String IN = "src/resgen/", OUT = "src/main/resources/";

    public static void main(String[] args) throws Exception {
        Files.createDirectories(Paths.get(OUT));
        // Lines are read as UTF-8 and keep all their spaces; the quote rule below only strips the
        // surrounding quotes.
        List<String> str = Files.readAllLines(Paths.get(IN + "strings.txt"), StandardCharsets.UTF_8);
        for (int i = 0; i < str.size(); i++) {
            String s = str.get(i);
            // A line in double quotes keeps its leading or trailing spaces.
            if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) str.set(i, s.substring(1, s.length() - 1));
        }
        // The count is checked after quote stripping. Later steps use lines up to index 420 as
        // output file names, and obin stores all 422 lines.
        if (str.size() != 422) throw new IllegalStateException("strings.txt needs 422 lines, has " + str.size());
        // pitchMaps is evaluated here as an argument. Besides returning the map bytes, it fills
        // the static lineSheet with the line tiles, so the save of lineSheet below depends on this
        // call coming first.
        save("o.bin", obin(str, pitchMaps()));
        save(str.get(386), grassSheet(0));
        save(str.get(388), grassSheet(1));
        // lineSheet is serialised only now, after pitchMaps has added its tiles and animation.
        save(str.get(387), lineSheet.bytes());
        players(str);
        save(str.get(369), ball());
        save(str.get(370), goal());
        for (int k = 4; k <= 8; k++) save(str.get(367 + k), hud(k));
        // The second argument is the number of rows kept below the baseline: 2 for the larger bold
        // font, 0 for the two 9-point fonts.
        save(str.get(376), font(new Font("SansSerif", Font.BOLD, 11), 2));
        save(str.get(377), font(new Font("SansSerif", Font.BOLD, 9), 0));
        save(str.get(378), font(new Font("SansSerif", Font.PLAIN, 9), 0));
        smallSheets(str);
        packedImages(str);
        pngs();
        // db also runs inside packedImages; with its fixed seed and the same teams.txt, both calls
        // yield the same bytes.
        save("db.bin", db());
        save("array.bin", array());
        save("form.bin", formations());
        sounds();
    }

    /** form.bin: the count, then 67 bytes a formation: pressers, then 11 slots of 6 (formations.txt). */
    static byte[] formations() throws IOException {
        // Byte 0 holds the formation count; it starts as a placeholder and is patched once all
        // lines are read.
        Buf o = new Buf().b(0);
        int n = 0;
        for (String l : Files.readAllLines(Paths.get(IN + "formations.txt"))) {
            String[] f = l.trim().split("\\s+");
            if (f[0].isEmpty() || f[0].startsWith("#")) continue;
            // A "formation" line adds only its third token (the pressers value) and counts one
            // formation. Every other line adds each of its tokens as one byte, keeping the low
            // eight bits.
            if (f[0].equals("formation")) { o.b(Integer.parseInt(f[2])); n++; } else for (String v : f) o.b(Integer.parseInt(v));
        }
        byte[] d = o.toByteArray();
        d[0] = (byte) n;
        // The total must be 1 + 67n bytes: for 3 formations that is 1 + 3 × (1 + 11 × 6) = 202.
        if (d.length != 1 + 67 * n) throw new IllegalStateException("formations.txt: a formation needs 11 slots of 6 numbers");
        return d;
    }

    static void save(String name, byte[] d) throws IOException {
        // A leading slash is dropped, so a name from strings.txt maps to the same file under OUT
        // with or without one.
        Files.write(Paths.get(OUT + (name.startsWith("/") ? name.substring(1) : name)), d);
    }

    // ---------------------------------------------------------------- bytes, images, sheets

    static class Buf extends ByteArrayOutputStream {
        /**
         * b stores only the low eight bits of v, so a negative offset such as -5 becomes 0xFB;
         * every multi-byte writer below is built on it.
         */
        Buf b(int v) { write(v); return this; }
        /**
         * Little-endian writes the low byte first: le16(0x64F0) gives F0 64, while be16 of the
         * same value gives 64 F0.
         */
        Buf le16(int v) { return b(v).b(v >> 8); }
        Buf le32(int v) { return le16(v).le16(v >> 16); }
        Buf be16(int v) { return b(v >> 8).b(v); }
        Buf be32(int v) { return be16(v >> 16).be16(v); }
        Buf add(byte[] d) { write(d, 0, d.length); return this; }
    }

    /** An image of ARGB colours or of palette indices. */
    static class Img {
        final int w, h;
        final int[] p;
        Img(int w, int h) { this.w = w; this.h = h; p = new int[w * h]; }
        /**
         * Writes outside the image are silently ignored, which lets rect clip shapes at the edges.
         */
        void set(int i, int j, int v) { if (i >= 0 && j >= 0 && i < w && j < h) p[j * w + i] = v; }
        Img rect(int x, int y, int rw, int rh, int v) {
            for (int j = y; j < y + rh; j++) for (int i = x; i < x + rw; i++) set(i, j, v);
            return this;
        }
        /**
         * sub copies without bounds checks, so the requested rectangle must lie inside this image.
         */
        Img sub(int x, int y, int sw, int sh) {
            Img m = new Img(sw, sh);
            for (int j = 0; j < sh; j++) for (int i = 0; i < sw; i++) m.p[j * sw + i] = p[(y + j) * w + x + i];
            return m;
        }
        /**
         * True when every pixel is 0, which means fully transparent after draw or index 0 after
         * Pal.
         */
        boolean empty() { for (int v : p) if (v != 0) return false; return true; }
    }

    /** Draws with AWT, no antialiasing; fully transparent pixels become 0. */
    static Img draw(int w, int h, Consumer<Graphics2D> d) {
        // A new TYPE_INT_ARGB image starts with every pixel 0, so anything the consumer leaves
        // untouched stays transparent.
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bi.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        d.accept(g);
        g.dispose();
        Img m = new Img(w, h);
        bi.getRGB(0, 0, w, h, m.p, 0, w);
        // Pixels with zero alpha may still carry colour bits. Forcing them to 0 makes all of them
        // map to Pal's reserved index 0.
        for (int i = 0; i < m.p.length; i++) if ((m.p[i] >>> 24) == 0) m.p[i] = 0;
        return m;
    }

    /**
     * A value whose alpha byte is 0 is taken as an opaque RGB colour, so c(0x112266) is opaque and
     * c(-1) is opaque white. Alpha is honoured only when the alpha byte is non-zero, as in
     * 0x90FFFFFF.
     */
    static Color c(int argb) { return new Color(argb, (argb >>> 24) != 0); }

    static Graphics2D col(Graphics2D g, int argb) { g.setColor(c(argb)); return g; }

    /** Fills the polygon of points (x0, y0, x1, y1, ...) in colour col. */
    static void poly(Graphics2D g, int col, int... p) {
        Polygon q = new Polygon();
        for (int i = 0; i < p.length; i += 2) q.addPoint(p[i], p[i + 1]);
        g.setColor(c(col));
        g.fillPolygon(q);
    }

    /** Palette built from the colours met; index 0 is transparent. */
    static class Pal {
        /**
         * The colour list and the colour-to-index map both start with 0 at index 0. Transparent
         * pixels therefore always get index 0, and each new colour takes the next free index.
         */
        List<Integer> c = new ArrayList<>(List.of(0));
        Map<Integer, Integer> ix = new HashMap<>(Map.of(0, 0));
        Img index(Img a) {
            Img m = new Img(a.w, a.h);
            for (int k = 0; k < a.p.length; k++)
                m.p[k] = ix.computeIfAbsent(a.p[k], v -> { c.add(v); return c.size() - 1; });
            return m;
        }
        /**
         * The array has at least two entries, padded with 0, so bits(length - 1) is never below 1,
         * even for a one-colour image.
         */
        int[] arr() { int[] r = new int[Math.max(2, c.size())]; for (int i = 0; i < c.size(); i++) r[i] = c.get(i); return r; }
    }

    /**
     * Counts the significant bits: bits(0) = 0, bits(2) = bits(3) = 2, bits(31) = 5.
     */
    static int bits(int v) { int n = 0; while (v != 0) { v >>>= 1; n++; } return n; }

    /** Run bytes: low `shift` bits index, high bits run length - 1 (Sprite.decodePixels, loadImage 0x64F0). */
    static byte[] rle(int[] p, int shift) {
        // shift bits hold the index and the other 8 - shift bits the length, so runs are cut at
        // 2^(8 - shift) pixels: 8 for shift 5, 64 for shift 2. An index must fit in shift bits, or
        // it spills into the length field.
        int max = 1 << (8 - shift);
        Buf o = new Buf();
        for (int i = 0; i < p.length;) {
            int j = i;
            while (j < p.length && p[j] == p[i] && j - i < max) j++;
            // Example with shift 2: five pixels of index 3 give (4 << 2) | 3 = 19, and a run of 70
            // such pixels is split into 64 and 6, bytes 255 and 23.
            o.b((j - i - 1) << shift | p[i]);
            i = j;
        }
        return o.toByteArray();
    }

    /** A sprite sheet (Sprite.parse): images, parts, frames (part groups), records, animations. */
    static class Sheet {
        List<Img> img = new ArrayList<>();
        Pal pal = new Pal();
        Buf parts = new Buf(), frames = new Buf(), recs = new Buf(), anims = new Buf();
        /**
         * Counts of the parts, frames, records and animations written so far. frame and anim use
         * np and nr as the first index of the group they append.
         */
        int np, nf, nr, na;
        int[][] pals;        // PC x CP colours; null = one palette from `pal`

        /**
         * image indexes its picture through the sheet's shared Pal, so all such images share one
         * palette. raw takes indices that must already fit whatever pals is set to later.
         */
        int image(Img argb) { img.add(pal.index(argb)); return img.size() - 1; }
        int raw(Img idx) { img.add(idx); return img.size() - 1; }
        /** A frame of parts given as (image, dx, dy) triples. */
        int frame(int... q) {
            // A frame entry is a part count byte, then the le16 index of its first part. Each part
            // is 4 bytes: image low byte, dx, dy, and image bits 8..9 in the top two bits of the
            // fourth byte; for image 446 (0x1BE) that is BE, dx, dy, 0x40.
            frames.b(q.length / 3).le16(np);
            for (int i = 0; i < q.length; i += 3, np++) parts.b(q[i]).b(q[i + 1]).b(q[i + 2]).b((q[i] >> 8 & 3) << 6);
            return nf++;
        }
        /** An animation over these frames, one record each, no offset. */
        int anim(int... fr) {
            anims.b(fr.length).le16(nr);
            // Each record is 5 bytes: frame low byte, 1, 0, 0, then frame bits 8..9 in the top two
            // bits. The animation entry holds the record count and the le16 index of its first
            // record.
            for (int f : fr) { recs.b(f).b(1).b(0).b(0).b((f >> 8 & 3) << 6); nr++; }
            return na++;
        }
        /** One image as one frame, drawn with its top-left at (dx, dy). */
        int single(Img argb, int dx, int dy) { return frame(image(argb), dx, dy); }
        /** Cuts a big image into parts of at most 32x32 (pixelBuffer holds 2110). */
        int big(Img argb, int dx, int dy) {
            List<Integer> q = new ArrayList<>();
            // Tiles are cut row by row, 32 pixels at a time. A 144x80 drawing yields at most 5 × 3
            // = 15 parts, with the last column 16 wide and the last row 16 high; fully transparent
            // tiles add no part. Each part keeps its offset inside the drawing plus (dx, dy).
            for (int y = 0; y < argb.h; y += 32)
                for (int x = 0; x < argb.w; x += 32) {
                    Img s = argb.sub(x, y, Math.min(32, argb.w - x), Math.min(32, argb.h - y));
                    if (s.empty()) continue;
                    q.add(image(s)); q.add(dx + x); q.add(dy + y);
                }
            return frame(q.stream().mapToInt(Integer::intValue).toArray());
        }
        byte[] bytes() {
            int[][] ps = pals != null ? pals : new int[][] {pal.arr()};
            // Every palette is taken to have the first palette's length, and the index width
            // follows from it: 32 colours give shift 5, 3 colours give bits(2) = 2.
            int cp = ps[0].length, shift = bits(cp - 1);
            Buf o = new Buf();
            // Six zero bytes come first, then the le16 image count and a width, height byte pair
            // per image.
            o.add(new byte[6]).le16(img.size());
            for (Img m : img) {
                // Each side must fit in a byte, and the area may not exceed 2110 pixels; this is
                // why big cuts drawings into tiles of 32x32 (1024 pixels).
                if (m.w < 1 || m.h < 1 || m.w > 255 || m.h > 255 || m.w * m.h > 2110) throw new IllegalStateException("image size " + m.w + "x" + m.h);
                o.b(m.w).b(m.h);
            }
            o.le16(np).add(parts.toByteArray()).le16(nf).add(frames.toByteArray());
            o.le16(nr).add(recs.toByteArray()).le16(na).add(anims.toByteArray());
            if (!img.isEmpty()) {
                // Palette block: marker 0x8888, palette count, colours per palette, then every
                // colour as le32 ARGB. A sheet without images writes no palette or pixel block at
                // all.
                o.le16(0x8888).b(ps.length).b(cp);
                for (int[] p : ps) for (int v : p) o.le32(v);
                o.le16(0x64F0);
                for (Img m : img) { byte[] r = rle(m.p, shift); o.le16(r.length).add(r); }
            }
            byte[] body = o.toByteArray();
            // The whole body is prefixed by its own length as a big-endian 32-bit value.
            return new Buf().be32(body.length).add(body).toByteArray();
        }
    }

    /** Packed image (loadImage): header, palettes, 0x64F0 run bytes. */
    static byte[] packed(Img idx, int[][] pals) {
        int nc = pals[0].length;
        if (nc > 255) throw new IllegalStateException("too many colours " + nc);
        byte[] d = rle(idx.p, bits(nc - 1));
        // Header: 8 zero bytes, le16 width and height, 10 zero bytes, then the palette count and
        // colour count bytes. The colour count is a single byte, hence the limit of 255. The
        // pixels follow as one block of run bytes, with an le16 length, behind 0x64F0.
        Buf o = new Buf().add(new byte[8]).le16(idx.w).le16(idx.h).add(new byte[10]).b(pals.length).b(nc);
        for (int[] p : pals) for (int v : p) o.le32(v);
        return o.le16(0x64F0).le16(d.length).add(d).toByteArray();
    }

    /**
     * Builds a fresh palette for each call, so images packed this way don't share colour indices.
     */
    static byte[] packed(Img argb) { Pal p = new Pal(); Img m = p.index(argb); return packed(m, new int[][] {p.arr()}); }

    /**
     * Scales each RGB channel by num/den, keeps alpha, clamps at 255 and leaves 0 as 0. Example:
     * dim(0xFFDD2222, 3, 4) gives 221·3/4 = 165 and 34·3/4 = 25, so 0xFFA51919.
     */
    static int dim(int argb, int num, int den) {
        int r = (argb >> 16 & 255) * num / den, g = (argb >> 8 & 255) * num / den, b = (argb & 255) * num / den;
        return argb == 0 ? 0 : argb & 0xFF000000 | Math.min(r, 255) << 16 | Math.min(g, 255) << 8 | Math.min(b, 255);
    }

    // ---------------------------------------------------------------- strings and pitch (o.bin)

    static byte[] obin(List<String> s, byte[] maps) {
        Buf offs = new Buf(), recs = new Buf();
        int tot = 0;
        // Entry 0 is a be16 string count, a be32 table of running end offsets, then each string as
        // a be16 byte length followed by its UTF-8 bytes. For "ab" then "c", the records take 4
        // and 3 bytes, so the offsets read 4 and 7.
        for (String x : s) {
            byte[] u = x.getBytes(StandardCharsets.UTF_8);
            tot += 2 + u.length;
            offs.be32(tot);
            recs.be16(u.length).add(u);
        }
        // tot - 2 × count is the total UTF-8 byte count of all strings, which must stay under
        // 32768.
        if (tot - 2 * s.size() >= 32768) throw new IllegalStateException("string pool too big");
        byte[] e0 = new Buf().be16(s.size()).add(offs.toByteArray()).add(recs.toByteArray()).toByteArray();
        // Outer wrapper: entry count 2, then each entry's end offset counted from the end of this
        // header (e0's length, then e0 plus the maps), then the entries themselves.
        return new Buf().be16(2).be32(e0.length).be32(e0.length + maps.length).add(e0).add(maps).toByteArray();
    }

    /**
     * TW × TH is the map size in 16-pixel tiles (2304 × 816 pixels). L and W are coordinate values
     * used as line endpoints and passed through proj.
     */
    static final int TW = 144, TH = 51, L = 135168, W = 86016;
    static Sheet lineSheet = new Sheet();

    /** Two maps, each a ground and an overlay layer (0xFF none) of 144x51; lines snapped to slope 1/3 so few tiles draw them. */
    static byte[] pitchMaps() {
        // One boolean per map pixel, set where a line is drawn; the tiles are cut from it
        // afterwards.
        boolean[] px = new boolean[TW * 16 * TH * 16];
        int[][] u = {{W, -L, L}, {-W, -L, L}, {45056, L - 40960, L}, {-45056, L - 40960, L}, {45056, -L, -L + 40960},
            {-45056, -L, -L + 40960}, {23552, L - 14336, L}, {-23552, L - 14336, L}, {23552, -L, -L + 14336}, {-23552, -L, -L + 14336}};
        for (int[] q : u) {   // lines of constant world y: screen y = (a - x) / 3
            // A line of constant world y lies where screen x + 3·y = a, and a constant-x line
            // where x - 3·y = b. Two such lines cross at x = (a + b) / 2, y = (a - b) / 6, which
            // gives each line's screen endpoints here.
            int a = ua(q[0]), x1 = (a + vb(q[1])) / 2, x2 = (a + vb(q[2])) / 2;
            // Each column i, plus one before the start, is plotted at the column centre i + 0.5,
            // so the line moves one row every three columns.
            for (int i = Math.min(x1, x2) - 1; i <= Math.max(x1, x2); i++) plot(px, i, (a - i - 0.5) / 3);
        }
        int[][] v = {{L, -W, W}, {-L, -W, W}, {0, -W, W}, {L - 40960, -45056, 45056}, {-L + 40960, -45056, 45056},
            {L - 14336, -23552, 23552}, {-L + 14336, -23552, 23552}};
        for (int[] q : v) {   // lines of constant world x: screen y = (x - b) / 3
            int b = vb(q[0]), x1 = (ua(q[1]) + b) / 2, x2 = (ua(q[2]) + b) / 2;
            for (int i = Math.min(x1, x2) - 1; i <= Math.max(x1, x2); i++) plot(px, i, (i + 0.5 - b) / 3);
        }
        // 2000 steps of π/1000 go once round. Each point is the radius-24576 circle passed through
        // proj's matrix, centred at pixel (1176, 408).
        for (int k = 0; k < 2000; k++) {
            double t = k * Math.PI / 1000, cx = 1176 + (326 * Math.cos(t) + 311 * Math.sin(t)) * 24576 / 65536, cy = 408 + (-109 * Math.cos(t) + 104 * Math.sin(t)) * 24576 / 65536;
            for (int j = 0; j < 2; j++) {
                int i = (int) Math.floor(cx), y = (int) Math.floor(cy) + j;
                px[y * TW * 16 + i] = true;
                // Each point is mirrored through the pixel centre (1175.5, 407.5) as (2351 - i,
                // 815 - y), so both halves match exactly.
                px[(815 - y) * TW * 16 + 2351 - i] = true;
            }
        }
        // Three 4x2-pixel spots on world y = 0, at world x = 0 and ±(L - 28672), each placed where
        // the snapped a and b lines cross.
        for (int sx : new int[] {0, L - 28672, -L + 28672}) {
            int a = ua(0), b = vb(sx), x = (a + b) / 2, y = (a - b) / 6;
            for (int j = -1; j <= 0; j++) for (int i = -2; i <= 1; i++) px[(y + j) * TW * 16 + x + i] = true;
        }
        // overlay layer: unique 16x16 tiles up to flips
        Map<String, Integer> seen = new HashMap<>();
        List<boolean[]> tiles = new ArrayList<>();
        byte[] over = new byte[TW * TH];
        for (int r = 0; r < TH; r++)
            for (int c = 0; c < TW; c++) {
                boolean[] t = new boolean[256];
                boolean any = false;
                for (int j = 0; j < 16; j++) for (int i = 0; i < 16; i++) any |= t[j * 16 + i] = px[(r * 16 + j) * TW * 16 + c * 16 + i];
                if (!any) { over[r * TW + c] = -1; continue; }
                int code = -1;
                for (int f = 0; f < 4 && code < 0; f++) {
                    Integer k = seen.get(key(t, f));
                    // Bit 0 of f is a horizontal flip, bit 1 a vertical one. A match means this
                    // tile is stored tile k flipped by f, since each flip is its own inverse; it
                    // is coded as k with f's bit 0 in bit 7 and bit 1 in bit 6.
                    if (k != null) code = k | (f & 1) << 7 | (f & 2) << 5;
                }
                // Only the unflipped key is stored, because lookups already try all four flips.
                if (code < 0) { seen.put(key(t, 0), tiles.size()); code = tiles.size(); tiles.add(t); }
                over[r * TW + c] = (byte) code;
            }
        // Tile numbers must fit bits 0..5 of the code, which leaves bits 6 and 7 for the flips.
        if (tiles.size() > 63) throw new IllegalStateException("too many line tiles " + tiles.size());
        for (boolean[] t : tiles) {
            Img m = new Img(16, 16);
            for (int k = 0; k < 256; k++) m.p[k] = t[k] ? 0xFFF8F8F8 : 0;
            // Tile n becomes image n and frame n of lineSheet, drawn in near-white with its
            // top-left at the anchor.
            lineSheet.single(m, 0, 0);
        }
        lineSheet.anim(0);
        // Two entries, ending at 14700 and 29400: each map is 12 header bytes plus two layers of
        // 144 × 51 = 7344 bytes.
        Buf o = new Buf().be16(2).be32(14700).be32(29400);
        // The seed is fixed, so the speckle layout is the same on every run.
        Random rnd = new Random(7);
        for (int map = 0; map < 2; map++) {
            o.add(new byte[12]);
            for (int r = 0; r < TH; r++)
                for (int c = 0; c < TW; c++)
                    o.b(map == 0 ? rnd.nextInt(4) | rnd.nextInt(4) << 6 : Math.floorMod(c - 3 * r, 6));
            o.add(over);
        }
        return o.toByteArray();
    }

    /**
     * Fixed-point projection: each product is shifted right by 8 and the sum by 8 again, so the
     * matrix entries are in 1/65536 units; proj(0, 0) = (1175, 408).
     */
    static int[] proj(int x, int y) { return new int[] {1175 + ((y * 311 >> 8) + (x * 326 >> 8) >> 8), 408 + ((y * 104 >> 8) + (x * -109 >> 8) >> 8)}; }
    /**
     * ua gives the snapped x + 3y of a constant-y line, and vb the snapped x - 3y of a constant-x
     * line. Rounding to multiples of 16 makes every line cross tile boundaries the same way, so
     * few distinct tiles are needed.
     */
    static int ua(int y) { int[] p = proj(0, y); return Math.round((p[0] + 3 * p[1]) / 16f) * 16; }
    static int vb(int x) { int[] p = proj(x, 0); return Math.round((p[0] - 3 * p[1]) / 16f) * 16; }
    static void plot(boolean[] px, int i, double yc) {
        // Marks the two rows around the centre yc, making lines two pixels thick; pixels outside
        // the map are skipped.
        for (int j : new int[] {(int) Math.floor(yc - 0.5), (int) Math.floor(yc + 0.5)})
            if (i >= 0 && j >= 0 && i < TW * 16 && j < TH * 16) px[j * TW * 16 + i] = true;
    }
    static String key(boolean[] t, int f) {
        char[] k = new char[256];
        for (int j = 0; j < 16; j++)
            for (int i = 0; i < 16; i++) k[j * 16 + i] = t[((f & 2) != 0 ? 15 - j : j) * 16 + ((f & 1) != 0 ? 15 - i : i)] ? '1' : '0';
        return new String(k);
    }

    /** Ground tiles, 3 palettes (pitch option: normal, dry, wet). Map 0: speckled grass; map 1: mown stripes. */
    static byte[] grassSheet(int map) {
        Sheet s = new Sheet();
        Random rnd = new Random(3);
        for (int t = 0; t < (map == 0 ? 4 : 6); t++) {
            Img m = new Img(16, 16);
            for (int j = 0; j < 16; j++)
                for (int i = 0; i < 16; i++)
                    m.p[j * 16 + i] = map == 0 ? (rnd.nextInt(9) == 0 ? 2 : 1) : 1 + (Math.floorDiv(16 * t + i - 3 * j - 1, 48) & 1);
            s.raw(m);
            s.frame(t, 0, 0);
        }
        s.anim(0);
        int[][] base = {{0xFF3C9A3C, 0xFF2E862E, 0xFF4CAA48}, {0xFF8AA040, 0xFF7A9038, 0xFF98AE50}, {0xFF2A7A4A, 0xFF22663E, 0xFF348658}};
        s.pals = new int[3][];
        // Three colours per palette: transparent, the base green, and either the lighter shade
        // (map 0 speckles) or the darker one (map 1 stripes).
        for (int p = 0; p < 3; p++) s.pals[p] = new int[] {0, base[p][0], map == 0 ? base[p][2] : base[p][1]};
        return s.bytes();
    }

    // ---------------------------------------------------------------- footballers (367 colour table, 368)

    /** Kit colours, colour-table rows 0..15; 9 is the referee's black, 16..18 spare, 19 default white, 20 grey. */
    static final int[] KIT = {0xFFFFFF, 0xDD2222, 0x2244CC, 0x22AA44, 0xFFDD00, 0xFF8800, 0x66BBFF, 0x112266, 0x882233,
        0x111111, 0x7733AA, 0x999999, 0x115522, 0xFF77AA, 0x119999, 0x664422, 0xCCCCCC, 0x444444, 0xAA8855, 0xFFFFFF, 0x888888};

    /**
     * 367's palettes become Sprite.colorTable (21 rows of 32). buildPalette takes indices 2..8 from the
     * shirt row, 25..29 trim, 22..24 shorts, 12 (boots) from row 0/1, the rest from row 19 (9 referee).
     * Figures: shirt 3/4, shorts 22, socks 25, skin 11, hair 13, boots 12, 31 transparent.
     */
    static final int[] MAIN = {0x442211, 0x222222, 0xE8B888, 0x111111, 0x442211, 0x333333, 0xFFFFFF, 0x777777, 0x555555, 0xAAAAAA, 0xDDDDDD, 0xE8B888};

    static int[][] colorTable() {
        // 21 rows, one per KIT entry, of 32 colours each.
        int[][] t = new int[21][32];
        for (int r = 0; r < 21; r++)
            for (int k = 0; k < 32; k++) {
                int kit = 0xFF000000 | KIT[r];
                // Indices 4, 23 and 26 get the kit colour at three quarters brightness; row 1, for
                // example, gives 0xFFA51919 for 0xDD2222.
                int v = k == 4 || k == 23 || k == 26 ? dim(kit, 3, 4) : kit;
                if (k >= 9 && k <= 20) v = 0xFF000000 | MAIN[k - 9];
                if (k == 30) v = 0xFF000000;
                if (k == 31) v = 0;
                // This runs last, so it overrides MAIN's entry for 12: row 0 gets light boots,
                // every other row near-black.
                if (k == 12) v = r == 0 ? 0xFFF0F0F0 : 0xFF111111;
                t[r][k] = v;
            }
        return t;
    }

    static Img figure(int phase, boolean kick) {
        // A 10x20 picture of colour-table indices, starting from 31, which is transparent in every
        // row.
        Img m = new Img(10, 20).rect(0, 0, 10, 20, 31);
        m.rect(3, 0, 4, 1, 13).rect(3, 1, 4, 3, 11).rect(3, 1, 4, 1, 13);
        m.rect(2, 4, 6, 7, 3).rect(1, 4, 1, 4, 4).rect(8, 4, 1, 4, 4).rect(1, 8, 1, 2, 11).rect(8, 8, 1, 2, 11);
        m.rect(2, 11, 6, 3, 22);
        // Phase 1 moves the left leg one pixel left and phase 3 the right leg one pixel right;
        // phases 0 and 2 stand straight.
        int l = phase == 1 ? -1 : 0, r = phase == 3 ? 1 : 0;
        m.rect(2 + l, 14, 2, 4, 25).rect(2 + l, 18, 2, 2, 12);
        // When kicking, the right leg sticks out sideways with the boot at its tip.
        if (kick) m.rect(6, 14, 4, 2, 25).rect(8, 16, 2, 1, 12);
        else m.rect(6 + r, 14, 2, 4, 25).rect(6 + r, 18, 2, 2, 12);
        return m;
    }

    static Img shirt() {
        return new Img(12, 10).rect(0, 0, 12, 10, 31).rect(3, 0, 6, 10, 3).rect(0, 1, 3, 4, 4).rect(9, 1, 3, 4, 4).rect(5, 0, 2, 1, 31);
    }

    static void players(List<String> str) throws IOException {
        // 367: images 0..7 figures (run phases, kicks; frames 0..7, at the feet), 446..452 shirts (cacheSharedImages).
        Sheet s = new Sheet();
        // Images 0..7 are figures (phase i & 3, kicking from 4 on) and 446..452 shirts. All others
        // are 1x1 transparent fillers, which keep the shirts at indices 446..452.
        for (int i = 0; i < 453; i++) s.raw(i < 8 ? figure(i & 3, i >= 4) : i >= 446 ? shirt() : new Img(1, 1).rect(0, 0, 1, 1, 31));
        // (-5, -20) puts a figure's bottom centre on the anchor. The shirt frames 8..14 below use
        // (-6, -10), their centre.
        for (int f = 0; f < 8; f++) s.frame(f, -5, -20);
        for (int f = 446; f < 453; f++) s.frame(f, -6, -10);
        // 256 animations of 4 records: even ones run, odd ones kick
        for (int a = 0; a < 256; a++) { int b = (a & 1) * 4; s.anim(b, b + 1, b + 2, b + 3); }
        // 21 palettes of 32 colours, so run bytes carry 5 index bits and runs of at most 8 pixels.
        s.pals = colorTable();
        save(str.get(367), s.bytes());
        // 368 (kind 1, team palettes): 106 images (cache entries 99..105 get 367's shirts); anim 0 the corner flag.
        Sheet k = new Sheet();
        for (int i = 0; i < 106; i++) k.raw(i < 8 ? figure(i & 3, i >= 4) : i >= 99 ? shirt() : new Img(1, 1).rect(0, 0, 1, 1, 31));
        // Image 8 becomes the flag: the pole in index 15, the cloth in shirt indices 3 and 4.
        k.img.set(8, new Img(6, 15).rect(0, 0, 6, 15, 31).rect(0, 0, 1, 15, 15).rect(1, 0, 5, 4, 3).rect(1, 4, 5, 1, 4));
        for (int f = 0; f < 8; f++) k.frame(f, -5, -20);
        // (0, -15) stands the 15-pixel flag with its foot on the anchor; it is frame 8, after the
        // eight figure frames.
        int flag = k.frame(8, 0, -15);
        k.anim(flag);
        for (int a = 1; a < 64; a++) { int b = (a & 1) * 4; k.anim(b, b + 1, b + 2, b + 3); }
        // A single palette, taken from colour-table row 19.
        k.pals = new int[][] {colorTable()[19]};
        save(str.get(368), k.bytes());
    }

    // ---------------------------------------------------------------- ball, goals, HUD

    /** Ball (kind 2): anim 0 rolls, 1..3 and 5..7 are trail ghosts (large to small), 4 the shadow. */
    static byte[] ball() {
        Sheet s = new Sheet();
        for (int f = 0; f < 4; f++) {
            int q = f;
            // The 2x2 dark patch moves round the corners (1,1), (3,1), (3,3), (1,3), so frames
            // 0..3 look like a roll.
            s.single(draw(6, 6, g -> { col(g, -1).fillOval(0, 0, 6, 6); g.setColor(Color.DARK_GRAY);
                g.fillRect(new int[] {1, 3, 3, 1}[q], new int[] {1, 1, 3, 3}[q], 2, 2); }), -3, -3);
        }
        for (int d = 5; d >= 3; d--) {
            int q = d;
            // Ghosts are discs of alpha 0x90 and 5, 4 and 3 pixels (frames 4..6), anchored near
            // their centre: -2 for d = 5.
            s.single(draw(d, d, g -> { col(g, 0x90FFFFFF).fillOval(0, 0, q, q); }), -d / 2, -d / 2);
        }
        s.single(draw(6, 3, g -> { col(g, 0x70000000).fillOval(0, 0, 6, 3); }), -3, -1);
        s.anim(0, 1, 2, 3);
        // Animations 1..7 show frames 4, 5, 6, 7, 4, 5, 6: the ghosts, the shadow as animation 4,
        // then the ghosts again.
        s.anim(4); s.anim(5); s.anim(6); s.anim(7); s.anim(4); s.anim(5); s.anim(6);
        int[] p0 = s.pal.arr(), p1 = p0.clone();
        // Palette 1 turns opaque white to orange. The ghost colour has a different alpha, so it
        // stays white.
        for (int i = 0; i < p1.length; i++) if (p1[i] == 0xFFFFFFFF) p1[i] = 0xFFFFC040;
        s.pals = new int[][] {p0, p1};
        return s.bytes();
    }

    /** Goals anchored at the goal-line centre: anim 0 the goal at x > 0, 1 at x < 0; palettes = net colours (strings 69..72). */
    static byte[] goal() {
        Sheet s = new Sheet();
        for (int side = 1; side >= -1; side -= 2) {
            // Offset of the back of the goal from its front: (26, -9) for side 1, mirrored for
            // side -1.
            int dx = side * 26, dy = -side * 9;
            s.big(draw(144, 80, g -> {
                // Moving the origin to (72, 50) matches the (-72, -50) anchor given to big, so
                // goal coordinates are relative to the anchor.
                g.translate(72, 50);
                int[] x = {-44, 44}, y = {-15, 15};
                g.setColor(c(0xFFB0B0B0));
                for (int t = 0; t <= 6; t++) {
                    int bx = x[0] + (x[1] - x[0]) * t / 6 + dx, by = y[0] + (y[1] - y[0]) * t / 6 + dy;
                    g.drawLine(bx, by, bx, by - 16);
                    g.drawLine(bx, by - 16, x[0] + (x[1] - x[0]) * t / 6, y[0] + (y[1] - y[0]) * t / 6 - 24);
                }
                for (int k = 0; k < 2; k++) {
                    g.drawLine(x[k], y[k], x[k] + dx, y[k] + dy);
                    g.drawLine(x[k] + dx, y[k] + dy - 16, x[k], y[k] - 24);
                    g.drawLine(x[k] + dx, y[k] + dy, x[k] + dx, y[k] + dy - 16);
                }
                g.drawLine(x[0] + dx, y[0] + dy - 16, x[1] + dx, y[1] + dy - 16);
                g.setColor(Color.WHITE);
                for (int k = 0; k < 2; k++) g.fillRect(x[k] - 1, y[k] - 24, 2, 25);
                g.setStroke(new BasicStroke(2));
                g.drawLine(x[0], y[0] - 24, x[1], y[1] - 24);
            }), -72, -50);
        }
        // The eight animations alternate between frame 0 and frame 1.
        for (int a = 0; a < 8; a++) s.anim(a & 1);
        int[] p0 = s.pal.arr();
        s.pals = new int[4][];
        int[] net = {0xFFB0B0B0, 0xFF6080E0, 0xFFE05050, 0xFFE0D040};
        for (int p = 0; p < 4; p++) {
            s.pals[p] = p0.clone();
            // Each palette copies the base and swaps only the net grey. Antialiasing is off, so
            // that grey reaches the palette unchanged.
            for (int i = 0; i < p0.length; i++) if (p0[i] == 0xFFB0B0B0) s.pals[p][i] = net[p];
        }
        return s.bytes();
    }

    /**
     * HUD/menu sheets 4..8 for Character.createActors' actors. Frames 0..6 menu plates (0..2 selected
     * row, 3 plain row: pointer = sheet 6 anim 0; 4 box, 5..6 selected box: unitB = sheet 6 anim 1).
     * Other anim a: icon a, e.g. sheet 4 arrows 3..5, burst 15..16, shoot-out 31/32, sheet 5 markers.
     */
    static byte[] hud(int sheet) {
        Sheet s = new Sheet();
        // The plates share the sheet's palette with all the icons, so the whole sheet has one list
        // of colours.
        int row = s.image(plate(150, 13, 0xFFFFA400)), plain = s.image(plate(150, 13, 0xFF203060)),
            box = s.image(plate(100, 12, 0xFF909090)), boxOn = s.image(plate(100, 12, 0xFFFFA400));
        for (int f = 0; f < 3; f++) s.frame(row, -40, -3);
        s.frame(plain, -40, -3);
        s.frame(box, -37, -11);
        // sheet 4's frame 5 underlines the two names and the score of the result screen
        s.frame(sheet == 4 ? s.image(plate(100, 2, 0xFFFFA400)) : boxOn, -37, sheet == 4 ? 0 : -11);
        s.frame(boxOn, -37, -11);
        s.anim(0, 1, 2, 3);
        for (int a = 1; a < 72; a++) {
            // On sheet 6, animations 1 and 2 replace icons: 1 plays frames 4..6, 2 shows frame 0.
            if (sheet == 6 && a <= 2) { if (a == 1) s.anim(4, 5, 6); else s.anim(0); continue; }
            Img m = sheet == 5 && (a <= 4 || a >= 6 && a <= 9) ? marker(a) : icon(a);
            boolean mid = sheet == 5 || a == 15 || a == 16 || a == 20 || a == 23 || a == 25 || a >= 33 && a <= 38 && a != 36;
            // Centred icons have their top-left at minus half their size. The others hang from the
            // anchor, and icon 24 sits thirty pixels higher.
            int im = s.image(m), ox = mid ? -m.w / 2 : 0, oy = mid ? -m.h / 2 : a == 24 ? -30 : 0;
            int f0 = s.frame(im, ox, oy), f1 = s.frame(im, ox, oy - 1);
            // Each icon bobs: n records of the frame, then n of the same frame one pixel up. Most
            // icons get 4 + 4 records, icon 21 gets 32 + 32.
            int n = a == 21 ? 32 : a == 22 ? 16 : 4;
            int[] r = new int[2 * n];
            for (int k = 0; k < 2 * n; k++) r[k] = k < n ? f0 : f1;
            s.anim(r);
        }
        // Two identical palettes, both built from the colours met.
        s.pals = new int[][] {s.pal.arr(), s.pal.arr()};
        return s.bytes();
    }

    /** Formation marker: 1..4 highlighted (yellow), 6..9 by role (GK, FWD, MID, DEF). */
    static Img marker(int a) {
        // Valid only for a in 1..4 and 6..9, which hud's marker selection keeps; 6..9 index the
        // four role colours.
        int col = a <= 4 ? 0xFFFFE000 : new int[] {0xFF40A0FF, 0xFFFF4040, 0xFF40E040, 0xFFFFFFFF}[a - 6];
        return draw(7, 7, g -> { col(g, 0xFF000000).fillOval(0, 0, 7, 7); col(g, col).fillOval(1, 1, 5, 5); });
    }

    static Img plate(int w, int h, int col) {
        return draw(w, h, g -> { col(g, col).fillRect(0, 0, w, h); col(g, 0xFF000000).drawRect(0, 0, w - 1, h - 1); });
    }

    static Img icon(int a) {
        // The hue steps by 0.137 of the colour wheel per icon number, giving each default diamond
        // its own colour.
        int hue = Color.HSBtoRGB((a * 0.137f) % 1f, 0.7f, 1f);
        return switch (a) {
            // 3: up (drawn flipped below too), 4: right (flipped on the left), 5: both ways
            case 3 -> draw(7, 5, g -> { poly(g, 0xFFFFD000, 0, 5, 7, 5, 3, 0); });
            case 5 -> draw(7, 7, g -> { poly(g, 0xFFFFD000, 3, 0, 7, 3, 3, 7, 0, 3); });
            case 1, 2, 4 -> draw(5, 7, g -> { poly(g, 0xFFFFD000, 0, 0, 5, 3, 0, 7); });
            case 6, 7, 8, 9, 10 -> draw(7, 7, g -> { col(g, 0xFF000000).fillOval(0, 0, 7, 7); col(g, -1).fillOval(1, 1, 5, 5); });
            case 15, 16 -> draw(33, 33, g -> { g.setColor(c(0xFFFFE040));
                for (int k = 0; k < 8; k++) g.fillPolygon(new int[] {16, 16 + (int) (16 * Math.cos(k * 0.785)), 16 + (int) (7 * Math.cos(k * 0.785 + 0.4))},
                    new int[] {16, 16 + (int) (16 * Math.sin(k * 0.785)), 16 + (int) (7 * Math.sin(k * 0.785 + 0.4))}, 3); });
            case 21 -> draw(120, 16, g -> { col(g, 0xFFFFA400).fillRect(0, 0, 120, 16); col(g, 0xFF000000).drawRect(0, 0, 119, 15);
                g.setColor(Color.WHITE); for (int k = 0; k < 5; k++) g.fillOval(12 + k * 22, 4, 8, 8); });
            case 22 -> draw(24, 24, g -> { g.setColor(c(0xFFFFFFFF)); for (int k = 0; k < 6; k++) g.fillRect(k * 4 + 1, (k * 7) % 24, 2, 2); });
            case 24 -> draw(7, 5, g -> { poly(g, 0xFFFFE000, 0, 0, 7, 0, 3, 5); });
            case 25, 20, 37, 38 -> draw(15, 7, g -> { col(g, 0xFFFFFF40).drawOval(0, 0, 14, 6); });
            case 31 -> draw(9, 9, g -> { col(g, 0xFFE02020).setStroke(new BasicStroke(2)); g.drawLine(1, 1, 7, 7); g.drawLine(7, 1, 1, 7); });
            case 32 -> draw(9, 9, g -> { col(g, 0xFF20D020).setStroke(new BasicStroke(2)); g.drawLine(1, 5, 3, 7); g.drawLine(3, 7, 7, 1); });
            case 33, 34 -> draw(9, 9, g -> { col(g, 0xFFFFE000).drawOval(0, 0, 8, 8); g.fillRect(4, 4, 1, 1); });
            default -> draw(8, 8, g -> { col(g, hue).fillPolygon(new int[] {4, 8, 4, 0}, new int[] {0, 4, 8, 4}, 4); });
        };
    }

    // ---------------------------------------------------------------- fonts (376..378)

    static final String GLYPHS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.;:!?+-/>\"'%#*=\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00c1\u00c0\u00c3\u00c8\u00c9\u00ca\u00ce\u00cf\u00cd\u00d3\u00d4\u00d5\u00da\u00d9\u00d1\u00c7\u00d2\u00c2\u00a9@&";

    /** 79 outlined glyphs (frame i = glyph-map character i); palettes = text colours white, yellow, black, orange. */
    static byte[] font(Font f, int desc) {
        Sheet s = new Sheet();
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics fm = probe.getGraphics().getFontMetrics(f);
        // A square canvas twice the line height leaves room above and below the glyph; the
        // baseline sits 4 rows below the ascent.
        int size = fm.getHeight() * 2, base = fm.getAscent() + 4;
        // inkTop returns the row span of the ink, so cap is the height of 'H'.
        int cap = inkTop(render(f, 'H', size, base), size);
        // top is the first row of 'H' ink. A glyph cell spans the cap height plus desc rows below
        // the baseline.
        int top = base - cap, hgt = cap + desc;
        for (int g = 0; g < 79; g++) {
            char ch = GLYPHS.charAt(g);
            boolean[] ink = render(f, ch, size, base);
            // Ink below the cell: commas move up, other glyphs (J, Q) lose rows from their middle.
            int low = 0;
            for (int k = 0; k < ink.length; k++) if (ink[k]) low = Math.max(low, k / size);
            int over = low - (top + hgt - 1);
            // If ',' reaches two rows below the cell, it is redrawn with its baseline two rows
            // higher. 'J' instead loses two rows from the middle of its ink.
            if (over > 0) ink = (ch == ',' || ch == ';') ? render(f, ch, size, base - over) : squeeze(ink, size, top, low, over);
            int x0 = size, x1 = -1;
            // Columns are measured only over the cell rows. Ink above top, such as accents, lies
            // outside the cell and is not copied.
            for (int j = top; j < top + hgt; j++) for (int i = 0; i < size; i++) if (ink[j * size + i]) { x0 = Math.min(x0, i); x1 = Math.max(x1, i); }
            // A glyph with no ink in the cell becomes a blank 3 columns wide.
            if (x1 < 0) { x0 = 0; x1 = 2; }
            // A one-pixel outline border goes on each side: width = ink width + 2, height = hgt +
            // 2.
            int w = x1 - x0 + 3, h = hgt + 2;
            Img m = new Img(w, h);
            for (int j = 0; j < h; j++)
                for (int i = 0; i < w; i++) {
                    // Index 1 is ink, 2 an outline pixel touching ink in any of the 8 directions,
                    // and 0 transparent. The -1 shifts account for the one-pixel border.
                    if (in(ink, size, x0 + i - 1, top + j - 1, top, hgt)) { m.p[j * w + i] = 1; continue; }
                    for (int dj = -1; dj <= 1; dj++)
                        for (int di = -1; di <= 1; di++) if (in(ink, size, x0 + i - 1 + di, top + j - 1 + dj, top, hgt)) m.p[j * w + i] = 2;
                }
            s.raw(m);
            // Frame g uses image g; fonts without descent are raised one row.
            s.frame(g, 0, desc == 0 ? -1 : 0);
        }
        // glyphWidth reads frameRecords[frameStarts[g] << 2] (partData[partOffsets[g] << 2] is g too): byte 4g holds g.
        byte[] rec = new byte[63 * 5];
        // Records and animations are written straight into the buffers, bypassing anim, so nr and
        // na are set by hand. 63 records of 5 bytes (315) cover byte 4 × 78 = 312, and animation g
        // is one record starting at record g.
        for (int g = 0; g < 79; g++) { rec[4 * g] = (byte) g; s.anims.b(1).le16(g); }
        s.recs.add(rec);
        s.nr = 63;
        s.na = 79;
        // Four palettes of 4 colours: index 1 is the text, 2 the outline. Four colours mean 2
        // index bits per run byte.
        s.pals = new int[][] {{0, 0xFFFFFFFF, 0xFF000000, 0}, {0, 0xFFFFE020, 0xFF000000, 0},
            {0, 0xFF000000, 0xFFFFFFFF, 0}, {0, 0xFFFF8000, 0xFF000000, 0}};
        return s.bytes();
    }

    /** Drops `n` rows from the middle of the ink between rows top and low, moving the rest up. */
    static boolean[] squeeze(boolean[] ink, int size, int top, int low, int n) {
        boolean[] r = new boolean[ink.length];
        // Example: top 10, low 30 and n 3 give mid 19, so rows 19..21 are dropped and the last
        // three rows come out empty.
        int mid = (top + low) / 2 - n / 2;
        for (int j = 0, k = 0; j < size; j++) {
            if (j >= mid && j < mid + n) continue;
            System.arraycopy(ink, j * size, r, k++ * size, size);
        }
        return r;
    }

    static boolean in(boolean[] ink, int size, int i, int j, int top, int hgt) {
        // Pixels outside the canvas or outside the cell rows count as no ink.
        return i >= 0 && i < size && j >= top && j < top + hgt && ink[j * size + i];
    }

    static boolean[] render(Font f, char ch, int size, int base) {
        Img m = draw(size, size, g -> { g.setFont(f); col(g, -1).drawString(String.valueOf(ch), 2, base); });
        boolean[] r = new boolean[size * size];
        // Any pixel left after draw counts as ink; with text antialiasing off, drawn pixels are
        // fully opaque.
        for (int k = 0; k < r.length; k++) r[k] = m.p[k] != 0;
        return r;
    }

    static int inkTop(boolean[] ink, int size) {
        int top = size, bottom = 0;
        for (int k = 0; k < ink.length; k++) if (ink[k]) { top = Math.min(top, k / size); bottom = Math.max(bottom, k / size); }
        // Returns the number of rows from the topmost to the bottommost ink, not a row position.
        return bottom - top + 1;
    }

    // ---------------------------------------------------------------- small sheets

    static void smallSheets(List<String> str) throws IOException {
        // 366 links menu: frames 0/1 left/right arrows, 2 "go", 3 "back".
        Sheet k = new Sheet();
        k.single(draw(7, 11, g -> { poly(g, 0xFFFFFFFF, 0, 5, 6, 0, 6, 10); }), 0, -5);
        k.single(draw(7, 11, g -> { poly(g, 0xFFFFFFFF, 6, 5, 0, 0, 0, 10); }), -7, -5);
        k.single(draw(16, 16, g -> { col(g, 0xFF20A020).fillOval(0, 0, 16, 16); poly(g, 0xFFFFFFFF, 5, 3, 12, 8, 5, 13); }), 0, 0);
        k.single(draw(16, 16, g -> { col(g, 0xFFC02020).fillOval(0, 0, 16, 16); poly(g, 0xFFFFFFFF, 11, 3, 4, 8, 11, 13); }), 0, 0);
        k.anim(0); k.anim(1); k.anim(2); k.anim(3);
        save(str.get(366), k.bytes());
        // 391 banner (drawCached at 128,46): image 0 sun (day), 1 moon (night).
        Sheet b = new Sheet();
        b.single(draw(32, 32, g -> { col(g, 0xFFFFD020).fillOval(4, 4, 24, 24); col(g, 0xFFFF9000).drawOval(4, 4, 23, 23); }), 0, 0);
        // The Clear composite erases the overlapping disc to alpha 0, which draw turns into 0,
        // leaving a crescent. The colour set just before has no effect under Clear.
        b.single(draw(32, 32, g -> { col(g, 0xFFE0E0C0).fillOval(4, 4, 24, 24); col(g, 0x00000000).setComposite(AlphaComposite.Clear); g.fillOval(12, 0, 24, 24); }), 0, 0);
        b.anim(0); b.anim(1);
        save(str.get(391), b.bytes());
        // 392 tactics board, frame 0 drawn before the formation: a goal at the top of the pitch panel.
        Sheet t = new Sheet();
        t.single(draw(22, 9, g -> { g.setColor(c(0xFFB0B0B0)); for (int x = 2; x < 20; x += 3) g.drawLine(x, 1, x, 8); g.setColor(Color.WHITE);
            g.drawRect(0, 0, 21, 8); }), 27, -17);
        t.anim(0);
        save(str.get(392), t.bytes());
        // 393: image 0 "GOAL!" (slides across at y 98, centred by the code), image 1 the "VS" badge.
        Sheet v = new Sheet();
        v.single(draw(96, 21, g -> { col(g, 0xFFFFA400).fillRoundRect(0, 0, 96, 21, 8, 8); col(g, 0xFF000000).drawRoundRect(0, 0, 95, 20, 8, 8);
            g.setFont(new Font("SansSerif", Font.BOLD, 16)); g.drawString("GOAL!", 24, 17); }), 0, 0);
        v.single(draw(24, 14, g -> { col(g, 0xFF000000).fillRect(0, 0, 24, 14); col(g, -1).setFont(new Font("SansSerif", Font.BOLD, 11));
            g.drawString("VS", 4, 12); }), 0, 0);
        v.anim(0); v.anim(1);
        save(str.get(393), v.bytes());
        // 403: image 0 the coach beside messages (drawn at 5,121..134).
        Sheet p = new Sheet();
        p.single(draw(40, 40, g -> { col(g, 0xFF203060).fillRoundRect(0, 0, 40, 40, 8, 8); col(g, 0xFFE8B888).fillOval(12, 5, 16, 18);
            col(g, 0xFF442211).fillRect(12, 4, 16, 5); col(g, 0xFF303030).fillRoundRect(6, 24, 28, 16, 8, 8);
            col(g, -1).fillRect(18, 25, 4, 8); }), 0, 0);
        p.anim(0);
        save(str.get(403), p.bytes());
        // 409..413 trophies of the competitions, drawn at (88,79) below the winner's name; palette 1 = not won (grey).
        for (int n = 0; n < 5; n++) {
            int q = n;
            Sheet s = new Sheet();
            s.single(draw(40, 50, g -> trophy(g, q)), -20, -14);
            s.anim(0); s.anim(0); s.anim(0);
            int[] p0 = s.pal.arr(), p1 = new int[p0.length];
            // Grey version: each channel takes the mean of the three, with full alpha. For
            // example, 0xFFE0B020 gives (224 + 176 + 32) / 3 = 144, so 0xFF909090; transparent
            // stays 0.
            for (int i = 0; i < p0.length; i++) { int l = ((p0[i] >> 16 & 255) + (p0[i] >> 8 & 255) + (p0[i] & 255)) / 3; p1[i] = p0[i] == 0 ? 0 : 0xFF000000 | l * 0x10101; }
            s.pals = new int[][] {p0, p1};
            save(str.get(409 + n), s.bytes());
        }
    }

    static void trophy(Graphics2D g, int n) {
        g.setColor(c(0xFFE0B020));
        switch (n) {
            case 0 -> { g.fillArc(6, -10, 28, 40, 180, 180); g.fillRect(18, 28, 4, 10); g.drawOval(0, 4, 10, 12); g.drawOval(30, 4, 10, 12); }
            case 1 -> { g.fillOval(2, 2, 36, 36); col(g, 0xFFB08010).drawOval(8, 8, 24, 24); }
            case 2 -> g.fillPolygon(new int[] {20, 25, 39, 28, 32, 20, 8, 12, 1, 15}, new int[] {1, 14, 14, 23, 37, 28, 37, 23, 14, 14}, 10);
            case 3 -> g.fillPolygon(new int[] {4, 36, 36, 20, 4}, new int[] {2, 2, 24, 40, 24}, 5);
            default -> { g.fillRect(10, 0, 20, 26); g.fillOval(10, 18, 20, 14); g.fillRect(18, 30, 4, 10); g.drawOval(2, 2, 10, 14); g.drawOval(28, 2, 10, 14); }
        }
        g.setColor(c(0xFF806020));
        g.fillRect(10, 40, 20, 8);
    }

    // ---------------------------------------------------------------- packed images and PNGs

    static void packedImages(List<String> str) throws IOException {
        // 416..419 splash quarters 88x102 (palette 0 title screen, 1 dimmed menu background); 420 title 176x102.
        Img full = draw(176, 204, g -> {
            col(g, 0xFF102048).fillRect(0, 0, 176, 204);
            g.setColor(c(0xFF283868)); for (int r = 0; r < 6; r++) g.fillRect(0, 20 + r * 14, 176, 8);
            poly(g, 0xFF2E862E, 0, 110, 176, 100, 176, 204, 0, 204);
            g.setColor(c(0xFF3C9A3C)); for (int k = 0; k < 6; k++) g.fillPolygon(new int[] {k * 32, k * 32 + 16, k * 32 + 30, k * 32 + 14}, new int[] {204, 204, 104, 104}, 4);
            col(g, -1).drawLine(0, 160, 176, 150); g.drawOval(60, 140, 56, 20);
            g.fillOval(120, 120, 22, 22); col(g, 0xFF000000).fillOval(128, 127, 6, 6);
        });
        Pal sp = new Pal();
        Img idx = sp.index(full);
        int[] p0 = sp.arr(), p1 = new int[p0.length];
        for (int i = 0; i < p0.length; i++) p1[i] = dim(p0[i], 1, 2);
        // The whole splash has one index image and one palette pair, so the four quarters share
        // colour indices. The quarters are 0 top-left, 1 top-right, 2 bottom-left and 3
        // bottom-right, and p1 is every colour at half brightness.
        for (int q = 0; q < 4; q++) save(str.get(416 + q), packed(idx.sub(q % 2 * 88, q / 2 * 102, 88, 102), new int[][] {p0, p1}));
        save(str.get(420), packed(draw(176, 102, g -> {
            col(g, 0xFFFFA400).fillRoundRect(8, 12, 160, 44, 16, 16); col(g, 0xFF000000).drawRoundRect(8, 12, 159, 43, 16, 16);
            g.setFont(new Font("SansSerif", Font.BOLD, 26)); col(g, -1).drawString("FOOTBALL", 22, 45);
        })));
        // 394 team crests: 13x10 per team id d at rows (d+1)*10, home shirt / shorts colours.
        byte[] db = db();
        // Team d takes rows (d + 1) × 10 to (d + 1) × 10 + 9, so the 950 rows hold 94 crests below
        // an empty first band.
        save(str.get(394), packed(draw(13, 950, g -> {
            for (int d = 0; d < 94; d++) {
                // Reads the home kit and shorts from the high nibbles of team bytes 6 and 8 in
                // db's layout; & 15 drops the byte's sign extension.
                int kit = db[94 + 14 * d + 6] >> 4 & 15, sh = db[94 + 14 * d + 8] >> 4 & 15, y = (d + 1) * 10;
                col(g, 0xFF000000 | KIT[kit]).fillRect(0, y, 7, 10);
                // When the shorts match the shirt, the right half uses KIT row 9 (black) instead.
                col(g, 0xFF000000 | KIT[sh == kit ? 9 : sh]).fillRect(7, y, 6, 10);
                col(g, 0xFF000000).drawRect(0, y, 12, 9);
            }
        })));
        // 400 HUD strips 65x33: rows 0..10 name/momentum bar, 11..21 power bar, 22..32 score panel.
        save(str.get(400), packed(draw(65, 33, g -> {
            col(g, 0xFF206020).fillRect(0, 0, 65, 11); col(g, 0xFF40C040).fillRect(1, 1, 60, 9);
            for (int x = 0; x < 62; x++) { g.setColor(new Color(Math.min(255, x * 8), Math.max(0, 255 - x * 4), 0)); g.fillRect(x, 13, 1, 4); }
            col(g, 0xFF000000).drawRect(0, 11, 63, 6);
            col(g, 0xFF203060).fillRect(0, 22, 48, 11); col(g, -1).drawRect(0, 22, 47, 10);
        })));
        // 401 menu-background stripes, tiled every 2 px down the screen.
        save(str.get(401), packed(draw(176, 2, g -> { col(g, 0x60000000).fillRect(0, 0, 176, 1); })));
        // 402 blinking "NEW" tag beside a main-menu row (21x9).
        save(str.get(402), packed(draw(21, 9, g -> { col(g, 0xFFE02020).fillRect(0, 0, 21, 9); g.setFont(new Font("SansSerif", Font.BOLD, 8));
            col(g, -1).drawString("NEW", 1, 8); })));
        // 406 small 9x7 arrows stacked every 7 px (up, down, level, star).
        save(str.get(406), packed(draw(9, 28, g -> {
            poly(g, 0xFF20C020, 4, 0, 8, 6, 0, 6);
            poly(g, 0xFFE02020, 0, 7, 8, 7, 4, 13);
            col(g, 0xFFC0C0C0).fillRect(1, 16, 7, 3);
            col(g, 0xFFFFD000).fillOval(1, 22, 7, 5); })));
        // 407 shot bar 62x30: rows 17..21 the aim range, a 7x7 marker at (49,23).
        save(str.get(407), packed(draw(62, 30, g -> {
            for (int x = 0; x < 62; x++) { int d = Math.abs(x - 31) * 8; g.setColor(new Color(Math.min(255, d), 255 - Math.min(200, d), 0)); g.fillRect(x, 17, 1, 5); }
            col(g, -1).drawRect(0, 17, 61, 4);
            poly(g, 0xFFFFFFFF, 49, 23, 55, 23, 52, 29);
        })));
        // 383 five 20x22 stage icons side by side (one per competition).
        save(str.get(383), packed(draw(100, 22, g -> {
            for (int k = 0; k < 5; k++) {
                col(g, 0xFF000000 | KIT[new int[] {4, 1, 2, 3, 5}[k]]).fillPolygon(new int[] {k * 20 + 2, k * 20 + 12, k * 20 + 18, k * 20 + 12, k * 20 + 2},
                    new int[] {4, 4, 11, 18, 18}, 5);
                col(g, 0xFF000000).drawPolygon(new int[] {k * 20 + 2, k * 20 + 12, k * 20 + 18, k * 20 + 12, k * 20 + 2}, new int[] {4, 4, 11, 18, 18}, 5);
            }
        })));
        // 379 GameCanvas.iconImage (no loader yet): form icons at rows 0/8/16/24, star rows from 32.
        save(str.get(379), packed(draw(8, 64, g -> {
            poly(g, 0xFFE02020, 0, 1, 8, 1, 4, 7);
            col(g, 0xFFE0E020).fillRect(0, 10, 8, 4);
            poly(g, 0xFF20D020, 0, 23, 8, 23, 4, 17);
            col(g, -1).fillRect(0, 24, 8, 8); col(g, 0xFFE02020).fillRect(3, 25, 2, 6); g.fillRect(1, 27, 6, 2);
            int[] star = {0xFFC08040, 0xFFC0C0C0, 0xFFFFD000, 0xFFFFFFFF};
            g.translate(0, 32);
            for (int k = 0; k < 4; k++) { col(g, star[k]).fillPolygon(new int[] {4, 5, 7, 5, 6, 4, 2, 3, 1, 3}, new int[] {0, 3, 3, 4, 7, 5, 7, 4, 3, 3}, 10); g.translate(0, 8); }
        })));
        // tifo: 27x4 crowd card cells, one palette; the G byte is the tint level.
        Img tf = new Img(27, 4);
        // Cells three columns wide alternate along a row and shift by one each row, giving a
        // checkerboard of indices 1 and 2.
        for (int k = 0; k < tf.p.length; k++) tf.p[k] = (k % 27 / 3 + k / 27) % 2 == 0 ? 1 : 2;
        save("tifo.bsprite", packed(tf, new int[][] {{0, 0xFF00FF00, 0xFF008000}}));
    }

    static void png(String name, int w, int h, Consumer<Graphics2D> d) throws IOException {
        Img m = draw(w, h, d);
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        // Transparent pixels in the Img are already 0, so the PNG gets exactly what draw produced.
        bi.setRGB(0, 0, w, h, m.p, 0, w);
        ImageIO.write(bi, "png", new File(OUT + name));
    }

    static void pngs() throws IOException {
        png("logo.png", 96, 40, g -> { col(g, 0xFF203060).fillRoundRect(0, 0, 96, 40, 12, 12); col(g, -1).fillOval(6, 8, 24, 24);
            col(g, 0xFF000000).fillOval(15, 17, 6, 6); col(g, 0xFFFFA400).setFont(new Font("SansSerif", Font.BOLD, 14)); g.drawString("KICK", 38, 20);
            g.drawString("GAMES", 36, 34); });
        png("icon.png", 16, 16, g -> { col(g, -1).fillOval(1, 1, 14, 14); col(g, 0xFF000000).drawOval(1, 1, 13, 13); g.fillOval(6, 6, 4, 4); });
        png("logo_sports.png", 100, 36, g -> { col(g, 0xFF008000).fillRoundRect(0, 0, 100, 36, 10, 10); g.setColor(Color.WHITE);
            g.setFont(new Font("SansSerif", Font.BOLD, 14)); g.drawString("SPORTS", 22, 23); });
        for (int n = 0; n < 3; n++) {
            int q = n;
            png(n + ".png", 120, 100, g -> { col(g, 0xFF000000 | KIT[new int[] {2, 1, 3}[q]]).fillRoundRect(0, 0, 120, 100, 14, 14); g.setColor(Color.WHITE);
                g.setFont(new Font("SansSerif", Font.BOLD, 40)); g.drawString(String.valueOf(q + 1), 48, 65); });
        }
        for (int n = 0; n < 8; n++) {
            int q = n;
            png("icon" + n + ".png", 16, 16, g -> { col(g, 0xFF000000 | KIT[q + 1]).fillRect(0, 0, 16, 16); col(g, -1).drawRect(0, 0, 15, 15);
                g.fillRect(6, 4, 4, 8); });
        }
    }

    // ---------------------------------------------------------------- db.bin, array.bin, sounds

    static final String[] SYL1 = {"Bar", "Cal", "Dor", "Fen", "Gar", "Hol", "Jen", "Kar", "Lom", "Mar", "Nor", "Pel", "Ros", "Sal", "Tor", "Val", "Wen", "Zor"},
        SYL2 = {"ton", "lin", "sen", "ter", "mor", "dez", "vic", "ski", "lo", "ni", "ra", "vo", "ka", "ber", "son", "den"};

    /** 94 teams x 16 players; names from teams.txt and syllables, ratings from a fixed seed. */
    static byte[] db() throws IOException {
        // Layout: bytes 0..93 are team strengths, 94..1409 team records of 14 bytes, and
        // 1410..11937 player records of 7 bytes (94 × 16 players). From 11938 comes the name text,
        // at most 11752 bytes.
        byte[] d = new byte[23690];
        // Line t is team t, and each line must be "name,code" with a code of at least three bytes.
        List<String> teams = Files.readAllLines(Paths.get(IN + "teams.txt"), StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        Random rnd = new Random(94);
        int[] kits = {0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 12, 13, 14, 15};
        int[] pool = new int[199];
        for (int i = 0; i < 199; i++) {
            // 199 syllable pairs; each pool entry packs the name's text offset above its length in
            // the low 8 bits.
            String n = SYL1[i * 7 % 18] + SYL2[i * 5 % 16];
            pool[i] = text.size() << 8 | n.length();
            text.write(n.getBytes(StandardCharsets.ISO_8859_1));
        }
        for (int t = 0; t < 94; t++) {
            String[] f = teams.get(t).split(",");
            // Teams 44..52 get 92..99 (44 → 96, 48 → 92), teams below 32 get 68..93, and the rest
            // 40..84.
            int str = t >= 44 && t < 53 ? 92 + t % 8 : t < 32 ? 68 + rnd.nextInt(26) : 40 + rnd.nextInt(45);
            d[t] = (byte) str;
            // kits skips index 9, the referee's black, so no team wears it.
            int o = 94 + 14 * t, home = kits[t % 15], away = kits[(t / 15 + t + 6) % 15];
            if (away == home) away = kits[(t + 7) % 15];
            // By t mod 3, shorts cycle through home, white and index 7; socks follow home for even
            // t and the shorts otherwise. White shorts with a white home kit become 7.
            int shorts = t % 3 == 0 ? home : t % 3 == 1 ? 0 : 7, socks = t % 2 == 0 ? home : shorts;
            if (shorts == home && home == 0) shorts = 7;
            // Bytes 0..1 hold the big-endian offset of the team name in the text, byte 2 its
            // length, bytes 3..5 the code.
            d[o] = (byte) (text.size() >> 8); d[o + 1] = (byte) text.size(); d[o + 2] = (byte) f[0].length();
            text.write(f[0].getBytes(StandardCharsets.ISO_8859_1));
            System.arraycopy(f[1].getBytes(StandardCharsets.ISO_8859_1), 0, d, o + 3, 3);
            d[o + 6] = (byte) (home << 4 | away);
            d[o + 7] = (byte) (socks << 4 | away);
            d[o + 8] = (byte) (shorts << 4 | (away == 0 ? 7 : 0));
            d[o + 9] = (byte) (home << 4 | away);
            d[o + 10] = (byte) (t % 4);
            // Rating band 0..3 from strength: 40 → 0, 48 → 1, 75 → 2, 84 and above → 3.
            int r = Math.min(3, (str - 30) / 18);
            d[o + 11] = (byte) (r << 6 | lvl(rnd, r) << 4 | lvl(rnd, r) << 2 | lvl(rnd, r));
            d[o + 12] = (byte) (lvl(rnd, r) << 6 | lvl(rnd, r) << 4);
            d[o + 13] = (byte) (rnd.nextInt(16) << 4 | rnd.nextInt(16));
            for (int p = 0; p < 16; p++) {
                // Each player record takes its name from the pool entry (t × 37 + p × 13) mod 199.
                int e = 1410 + 7 * (t * 16 + p), nm = pool[(t * 37 + p * 13) % 199];
                // Position by squad slot: 0 and 11 → 0; 1..4 and 12 → 1; 5..8, 13 and 14 → 2; 9,
                // 10 and 15 → 4.
                int pos = p == 0 || p == 11 ? 0 : p <= 4 || p == 12 ? 1 : p <= 8 || p == 13 || p == 14 ? 2 : 4;
                int pr = Math.max(0, Math.min(3, r + rnd.nextInt(3) - 1));
                // The name's 16-bit text offset takes two bytes, then its length (at most 6 here)
                // goes in the high nibble beside the position.
                d[e] = (byte) (nm >> 16); d[e + 1] = (byte) (nm >> 8); d[e + 2] = (byte) ((nm & 15) << 4 | pos);
                d[e + 3] = (byte) (lvl(rnd, pr) << 6 | lvl(rnd, pr) << 4 | lvl(rnd, pr) << 2 | lvl(rnd, pr));
                // Bit 2 of this byte marks slot 9.
                d[e + 4] = (byte) (lvl(rnd, pr) << 6 | lvl(rnd, pr) << 4 | (p == 9 ? 4 : 0));
                // Strength - 10 plus 0..19, capped at 99.
                d[e + 5] = (byte) Math.min(99, str - 10 + rnd.nextInt(20));
                d[e + 6] = (byte) (1 << rnd.nextInt(8));
            }
        }
        byte[] tx = text.toByteArray();
        if (tx.length > 11752) throw new IllegalStateException("db text too long");
        // The name text goes after the player records; every stored offset counts from 11938.
        System.arraycopy(tx, 0, d, 11938, tx.length);
        return d;
    }

    /**
     * Band r moved by -1, 0 or +1 at random, clamped to 0..3.
     */
    static int lvl(Random rnd, int r) { return Math.max(0, Math.min(3, r + rnd.nextInt(3) - 1)); }

    /**
     * Blocks: 0 decorations (none); 1 team grid 4x56 (cup 0 = teams 0..31 in columns 0..7, bonus teams
     * 44..52 never in row 0); 2/3 rating axes; 4 match lengths; 5 round starts; 6/7 pause targets; 8 bracket.
     */
    static byte[] array() {
        int[][] grid = new int[4][56];
        List<Integer> c8 = seq(32, 43, 53, 64), c16 = seq(65, 93, 0, 33), c32 = seq(34, 43, 53, 74), c40 = seq(75, 93, 0, 43, 53, 53);
        for (int r = 0; r < 4; r++)
            for (int c = 0; c < 8; c++) {
                grid[r][c] = r * 8 + c;
                // Rows 0..2 of columns 8..15 take teams 32..43, then 53..64; row 3 takes 44..51.
                grid[r][8 + c] = r < 3 ? c8.get(r * 8 + c) : 44 + c;
                grid[r][32 + c] = c32.get(r * 8 + c);
            }
        for (int r = 0; r < 4; r++)
            for (int c = 0; c < 16; c++) {
                // c16 has only 63 entries, so row 3, column 31 holds 52, the last of teams 44..52.
                grid[r][16 + c] = r == 3 && c == 15 ? 52 : c16.get(r * 16 + c);
                grid[r][40 + c] = c40.get(r * 16 + c);
            }
        List<byte[]> blocks = new ArrayList<>();
        blocks.add(new byte[] {0});
        Buf g = new Buf().b(4);
        // Block 1 is the row count 4, then each row as its length 56 followed by 56 team bytes:
        // 229 bytes in all.
        for (int[] row : grid) { g.b(56); for (int v : row) g.b(v); }
        blocks.add(g.toByteArray());
        blocks.add(new byte[] {6, 0, 1, 2, 3, 4, 5});
        blocks.add(new byte[] {6, 0, 1, 2, 3, 10, 11});
        blocks.add(new byte[] {5, 2, 4, 6, 8, 10});
        blocks.add(new byte[] {5, 0, 16, 24, 28, 30});
        blocks.add(new byte[] {7, 0, 51, 107, 105, 120, (byte) 124, (byte) 124});
        blocks.add(new byte[] {3, 0, (byte) 124, (byte) 124});
        Buf n = new Buf().b(9);
        for (int v : new int[] {1, 2, 4, 8, 18, 36, 72, 144, 288}) n.be16(v);
        blocks.add(n.toByteArray());
        Buf o = new Buf().be16(8);
        int at = 0;
        // Only 8 end offsets are written for the 9 blocks; block 8 ends with the file. Block 0 is
        // 1 byte and block 1 is 229, so the first offsets are 1 and 230.
        for (int i = 0; i < 8; i++) o.be16(at += blocks.get(i).length);
        for (byte[] b : blocks) o.add(b);
        if (o.size() > 900) throw new IllegalStateException("array.bin too long");
        return o.toByteArray();
    }

    /** The numbers of the inclusive ranges given as (from, to) pairs. */
    static List<Integer> seq(int... r) {
        List<Integer> l = new ArrayList<>();
        for (int k = 0; k < r.length; k += 2) for (int i = r[k]; i <= r[k + 1]; i++) l.add(i);
        return l;
    }

    /** s.bin: 9 offsets, 8 clips (0..1 silent WAV, 2..7 silent MIDI); mc.bin: the silent MIDI. */
    static void sounds() throws IOException {
        Buf wav = new Buf();
        // PCM header: format 1, mono, 8000 Hz, 8000 bytes a second, 1-byte blocks, 8-bit samples.
        // The RIFF size is 36 header bytes plus 800 data bytes.
        wav.add("RIFF".getBytes()).le32(36 + 800).add("WAVEfmt ".getBytes()).le32(16).le16(1).le16(1).le32(8000).le32(8000).le16(1).le16(8);
        wav.add("data".getBytes()).le32(800);
        // 128 is the mid level of unsigned 8-bit samples, so these 800 samples are 0.1 s of
        // silence.
        for (int i = 0; i < 800; i++) wav.b(128);
        Buf mid = new Buf().add("MThd".getBytes()).be32(6).be16(0).be16(1).be16(96).add("MTrk".getBytes()).be32(11);
        // The track holds a tempo meta event at tick 0, then end-of-track 96 ticks later, one
        // quarter note at 96 ticks a quarter: 11 bytes, as the MTrk length says.
        mid.b(0).b(0xFF).b(0x51).b(3).b(7).b(0xA1).b(0x20).b(0x60).b(0xFF).b(0x2F).b(0);
        byte[] w = wav.toByteArray(), m = mid.toByteArray();
        Buf s = new Buf().le32(9);
        int at = 0;
        // Nine le32 start offsets; the ninth is the end of the last clip. With WAV clips of 844
        // bytes and MIDI clips of 33, they read 0, 844, 1688, 1721 and so on.
        for (int i = 0; i < 9; i++) { s.le32(at); at += i < 2 ? w.length : m.length; }
        for (int i = 0; i < 8; i++) s.add(i < 2 ? w : m);
        save("s.bin", s.toByteArray());
        save("mc.bin", m);
    }
}
