/*
 * Loads a packed sprite sheet resource and draws its frames, decoding run-length pixels through
 * palettes into RGB images. load reads the length-prefixed bytes, parse fills the size, part,
 * frame, palette and run tables, and allocateCache reserves a key range in one of three shared
 * image-cache slots. Drawing goes draw or drawFrameAt → drawParts → drawPart → drawCached, each
 * step adding offsets and XOR-ing flip bits. drawCached either reuses ring-buffered cached Images
 * or decodes straight into the shared pixelBuffer for drawRGB. Every sheet must be loaded before
 * setCacheRows sizes the cache arrays from the reserved counts; until then drawCached takes the
 * uncached path.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds one sprite sheet: per-image sizes, part and frame-record tables, palettes and run-length
 * pixel data, plus shared image caches split into three slots.
 */
public final class Sprite {
    /**
     * Sheet table; cacheSharedImages reads entry 1 and uses its cacheBase for the fourth copy of
     * each shared image.
     */
    public static Sprite[] sprites;
    /**
     * Shared output of decodePixels, reused on every decode, so each image's width*height must fit
     * in 2110 entries and a returned array holds only until the next decode.
     */
    public static int[] pixelBuffer = new int[2110];
    /**
     * Must be set by the caller before load, since neither load nor parse assigns it; it picks the
     * palette source, the cache slot, off-screen culling and whether draw applies a palette.
     */
    public int kind;
    public int imageCount;
    public byte[] widths;
    public byte[] heights;
    /**
     * Part entries are 4 bytes: image low byte, signed x, signed y, and a flags byte whose top two
     * bits are image bits 8–9 and whose low nibble holds flip bits; partOffsets gives each frame's
     * first entry in 4-byte units.
     */
    public byte[] partCounts;
    public short[] partOffsets;
    public byte[] partData;
    public byte[] animationLengths;
    /**
     * Frame records are 5 bytes: part-set low byte, one unread byte, signed x and y offsets, and a
     * byte whose top two bits are part-set bits 8–9 and whose low nibble holds flip bits.
     */
    public short[] frameStarts;
    public byte[] frameRecords;
    public int[][] palettes;
    public int paletteCount;
    public int currentPalette;
    public short marker;
    /**
     * Split a run byte into a palette index (low indexShift bits) and a repeat count (remaining
     * high bits).
     */
    public int indexMask;
    public int indexShift;
    public byte[] pixelRuns;
    /**
     * Start of each image's runs inside pixelRuns.
     */
    public int[] runOffsets;
    public static short[] colorTable;
    public static Sprite playerSheet;
    /**
     * Six shared palettes for kinds 0 and 1; buildPalette fills entries 0–31 of one slot.
     */
    private static int[][] paletteCache = new int[6][44];
    /**
     * Per slot: imageCache holds cacheCounts[n] keyed entries, imageKeys is a ring of
     * cacheSizes[n] live keys (-1 means empty), and cacheCursor is the next ring position to
     * overwrite.
     */
    public static Image[][] imageCache = new Image[3][];
    public static short[][] imageKeys = new short[3][];
    public static int[] cacheCursor = new int[3];
    public static int[] cacheSizes = {80, 50, 50};
    public static int[] cacheCounts = new int[3];
    /**
     * Start of this sheet's key range within its slot, valid once cached is true.
     */
    public int cacheBase;
    public boolean cached;
    public int cacheSlot;

    /**
     * Drops the tables and run data but keeps imageCount and the cache fields, so the sheet must
     * not be drawn afterwards.
     */
    public final void release() {
        this.widths = null;
        this.heights = null;
        this.partCounts = null;
        this.partOffsets = null;
        this.partData = null;
        this.animationLengths = null;
        this.frameStarts = null;
        this.frameRecords = null;
        if (this.palettes != null) {
            for (int p = 0; p < this.palettes.length; p++) {
                this.palettes[p] = null;
            }
            this.palettes = null;
        }
        this.clearRuns();
    }

    /**
     * The resource starts with a big-endian int length followed by that many bytes; any exception
     * is printed and swallowed, which can leave the sheet partly filled.
     */
    public final void load(String path) {
        try {
            DataInputStream stream;
            int readInt;
            byte[] data = new byte[readInt = (stream =
                    new DataInputStream(path.getClass().getResourceAsStream(path))).readInt()];
            stream.readFully(data);
            stream.close();
            System.gc();
            Thread.sleep(100L);
            parse(data, 0);
            // Kind 0 becomes playerSheet and builds the shared palettes, which read colorTable, so
            // colorTable must already be filled by this or an earlier sheet.
            if (this.kind == 0) {
                playerSheet = this;
                initPalettes();
            } else if (this.kind == 3 && GameCanvas.netColor == 4) {
                GameCanvas.netColor = GameCanvas.randomRange(0, 3);
            }
            // Kinds 12–16 get no key range, so cached stays false and drawCached decodes them on
            // every draw.
            if (this.kind < 12 || this.kind > 16) {
                allocateCache();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * All counts are little-endian 16-bit values read in this order: images, part data, parts,
     * frames, animations, then palettes and runs; exceptions are dropped silently.
     */
    private void parse(byte[] data, int pos) {
        try {
            System.gc();
            // skip the 6-byte header
            pos++;
            pos++;
            pos++;
            pos++;
            pos++;
            pos++;
            // Example: bytes 0x10, 0x02 give 16 + 512 = 528 images.
            this.imageCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
            if (this.imageCount > 0) {
                this.widths = new byte[this.imageCount];
                this.heights = new byte[this.imageCount];
                for (int n = 0; n < this.imageCount; n++) {
                    this.widths[n] = data[pos++];
                    this.heights[n] = data[pos++];
                }
            }
            int partDataCount;
            if ((partDataCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)) > 0) {
                // The count is in 4-byte part entries, so the copy length is count × 4.
                this.partData = new byte[partDataCount << 2];
                System.arraycopy(data, pos, this.partData, 0, this.partData.length);
                pos += this.partData.length;
            }
            int partCount;
            if ((partCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)) > 0) {
                this.partCounts = new byte[partCount];
                this.partOffsets = new short[partCount];
                for (int p = 0; p < partCount; p++) {
                    this.partCounts[p] = data[pos++];
                    this.partOffsets[p] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                }
            }
            int frameTotal;
            if ((frameTotal = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)) > 0) {
                this.frameRecords = new byte[frameTotal * 5];
                System.arraycopy(data, pos, this.frameRecords, 0, this.frameRecords.length);
                pos += this.frameRecords.length;
            }
            int animationCount;
            if ((animationCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)) > 0) {
                this.animationLengths = new byte[animationCount];
                this.frameStarts = new short[animationCount];
                for (int q = 0; q < animationCount; q++) {
                    this.animationLengths[q] = data[pos++];
                    this.frameStarts[q] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                }
            }
            // A sheet without images stops here, before the palette and pixel sections.
            if (this.imageCount <= 0) {
                System.gc();
                return;
            }
            short mode = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
            this.paletteCount = data[pos++] & 0xff;
            int colorsPerPalette = data[pos++] & 0xff;
            // Only the first sheet with images fills colorTable, and that sheet gets no palettes
            // array of its own.
            if (colorTable == null) {
                // the first loaded sprite fills the shared 4444 colour table
                colorTable = new short[this.paletteCount * colorsPerPalette];
                for (int p = 0; p < this.paletteCount; p++) {
                    for (int col = 0; col < colorsPerPalette; col++) {
                        short color;
                        // Packs the top nibble of each of four bytes, first byte lowest; example
                        // 0xA0, 0xB0, 0xC0, 0xF0 gives 0x000A + 0x00B0 + 0x0C00 + 0xF000 = 0xFCBA,
                        // kept because its top four bits are all set, while any other value is
                        // stored as 0.
                        if (((color = (short) (((data[pos++] & 0xf0) >> 4) + (data[pos++] & 0xf0)
                                + ((data[pos++] & 0xf0) << 4) + ((data[pos++] & 0xf0) << 8))) & 0xf000) != 61440) {
                            color = 0;
                        }
                        colorTable[p * colorsPerPalette + col] = color;
                    }
                }
            } else if (this.kind == 1) {
                // Kind 1 skips its colour bytes and draws through paletteCache.
                pos += this.paletteCount * colorsPerPalette * 4;
            } else {
                this.palettes = new int[this.paletteCount][];
                for (int p = 0; p < this.paletteCount; p++) {
                    this.palettes[p] = new int[colorsPerPalette];
                    // Colours are read only for this mode; otherwise each palette stays all zeros
                    // and no colour bytes are consumed.
                    if (mode == -30584) {
                        for (int col = 0; col < colorsPerPalette; col++) {
                            int low;
                            int mid;
                            int high;
                            // Little-endian 32-bit ARGB, first byte lowest.
                            int argb = (high = (mid = (low = data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8))
                                    + ((data[pos++] & 0xff) << 16)) + ((data[pos++] & 0xff) << 24);
                            this.palettes[p][col] = argb;
                        }
                    }
                }
            }
            this.marker = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
            // Counts the bits needed for indexes below colorsPerPalette; example 16 colours: mask
            // 15 shifts out in 4 steps, so indexShift is 4 and indexMask 15; for any other marker
            // both keep their previous values.
            if (this.marker == 25840) {
                int mask = colorsPerPalette - 1;
                this.indexMask = 1;
                this.indexShift = 0;
                while (mask != 0) {
                    mask >>= 1;
                    this.indexMask <<= 1;
                    this.indexShift++;
                }
                this.indexMask--;
            }
            // The first pass sums every run length to size pixelRuns and record offsets; the
            // second copies the runs, each preceded by its own 16-bit length.
            if (this.imageCount > 0) {
                this.runOffsets = new int[this.imageCount];
                int runTotal = 0;
                int scan = pos;
                for (int n = 0; n < this.imageCount; n++) {
                    int runLen = (data[scan++] & 0xff) + ((data[scan++] & 0xff) << 8);
                    this.runOffsets[n] = runTotal;
                    scan += runLen;
                    runTotal += runLen;
                }
                this.pixelRuns = new byte[runTotal];
                for (int n = 0; n < this.imageCount; n++) {
                    int runLen = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
                    System.arraycopy(data, pos, this.pixelRuns, this.runOffsets[n] & ~0, runLen);
                    pos += runLen;
                }
            }
            System.gc();
        } catch (Exception e) {
        }
    }

    private void clearRuns() {
        this.pixelRuns = null;
        this.runOffsets = null;
        System.gc();
    }

    /**
     * Example: anchorX 0, record x offset 5, no flip gives dx = -5, so parts are drawn at x + 5;
     * with bit 1 set dx = 5 and they are drawn at x - 5.
     */
    public final void drawFrameAt(Graphics graphics, int animation, int animFrame, int x, int y, int flags, int anchorX,
            int anchorY) {
        int base = (this.frameStarts[animation] + animFrame) * 5;
        int low;
        // Example: low byte 0x12 and byte 4 of 0x40 give 0x12 | 0x100 = 274.
        int frame = (low = this.frameRecords[base] & 0xff) | ((this.frameRecords[base + 4] & 0xc0) << 2);
        int dx;
        if ((flags & 1) != 0) {
            dx = anchorX + this.frameRecords[base + 2];
        } else {
            dx = anchorX - this.frameRecords[base + 2];
        }
        int dy;
        if ((flags & 2) != 0) {
            dy = anchorY + this.frameRecords[base + 3];
        } else {
            dy = anchorY - this.frameRecords[base + 3];
        }
        drawParts(graphics, frame, x - dx, y - dy, flags ^ (this.frameRecords[base + 4] & 0xf), dx, dy);
    }

    public final void drawParts(Graphics graphics, int frame, int x, int y, int flags, int anchorX, int anchorY) {
        int partCount = this.partCounts[frame] & 0xff;
        // Bit 0x80 of currentPalette is a one-shot flag, cleared here so it affects only this
        // call; while set, kind 1 parts whose image low byte is 76 are skipped.
        int skipFlag = (this.currentPalette & 0x80) != 0 ? 1 : 0;
        this.currentPalette &= ~0x80;
        for (int p = 0; p < partCount; p++) {
            if (skipFlag == 0 || this.kind != 1
                    || (this.partData[this.partOffsets[frame] + p << 2] & 0xff) != 76) {
                drawPart(graphics, frame, p, x, y, flags);
            }
        }
    }

    private void drawPart(Graphics graphics, int frame, int part, int x, int y, int flags) {
        // Addition binds tighter than the shift, so this is (partOffsets[frame] + part) × 4.
        int entry = this.partOffsets[frame] + part << 2;
        int flagsByte = this.partData[entry + 3] & 0xff;
        int low;
        int image = (low = this.partData[entry] & 0xff) | ((flagsByte & 0xc0) << 2);
        int px;
        // When mirrored the offset is measured from the right; example x 100, offset 3, width 10
        // gives 87 instead of 103.
        if ((flags & 1) != 0) {
            px = x - (this.partData[entry + 1] + (this.widths[image] & 0xff));
        } else {
            px = x + this.partData[entry + 1];
        }
        int py;
        if ((flags & 2) != 0) {
            py = y - (this.partData[entry + 2] + (this.heights[image] & 0xff));
        } else {
            py = y + this.partData[entry + 2];
        }
        drawCached(graphics, image, px, py, flags ^ (flagsByte & 0xf));
    }

    /**
     * Kinds below 100 are culled against the 176×204 screen; the cached path is used only when
     * this sheet has a key range and setCacheRows has allocated its slot.
     */
    public final void drawCached(Graphics graphics, int image, int x, int y, int flags) {
        int width = this.widths[image] & 0xff;
        int height = this.heights[image] & 0xff;
        if (this.kind < 100) {
            if (width <= 0 || height <= 0) {
                return;
            }
            if (x + width < 0 || x >= 176) {
                return;
            }
            if (y + height < 0 || y >= 204) {
                return;
            }
        }
        if (this.cached && imageKeys[this.cacheSlot] != null) {
            // Cache key is cacheBase plus image index, plus palette times imageCount except for
            // kind 1, so each palette variant gets its own entry.
            int key = image + this.cacheBase;
            // allocateCache reserved imageCount keys per palette, so the key stays in range while
            // currentPalette is below that multiplier; example cacheBase 200, imageCount 50,
            // palette 2, image 7 gives key 307.
            if (this.kind != 1) {
                key += this.currentPalette * this.imageCount;
            }
            if (imageCache[this.cacheSlot][key] == null) {
                // evict the oldest entry of this slot's ring
                short old;
                // Each slot keeps at most cacheSizes live images; with size 80 the 81st new key
                // evicts the first, and -1 marks a never-used ring position.
                if ((old = imageKeys[this.cacheSlot][cacheCursor[this.cacheSlot]]) >= 0) {
                    imageCache[this.cacheSlot][old] = null;
                }
                // Keys are stored as shorts, so every slot's key total must fit in a short.
                imageKeys[this.cacheSlot][cacheCursor[this.cacheSlot]] = (short) key;
                cacheCursor[this.cacheSlot] = (cacheCursor[this.cacheSlot] + 1)
                        % cacheSizes[this.cacheSlot];
                // Kinds 0 and 1 decode with the shared paletteCache, the others with their own
                // palettes.
                if (this.kind != 0 && this.kind != 1) {
                    imageCache[this.cacheSlot][key] = Image.createRGBImage(
                            decodePixels(image, 0, this.palettes[this.currentPalette]),
                            width, height, true);
                } else {
                    imageCache[this.cacheSlot][key] = Image.createRGBImage(
                            decodePixels(image, 0, paletteCache[this.currentPalette]),
                            width, height, true);
                }
            }
            int transform = 0;
            if ((flags & 1) != 0) {
                // Flips map to MIDP Sprite transforms: 2 mirrors horizontally, 1
                // vertically, 3 is both.
                transform = 2;
            }
            if ((flags & 2) != 0) {
                transform |= 1;
            }
            // Flag bits other than 1 and 2 leave transform at 0 but still take the drawRegion
            // path.
            if (flags == 0) {
                graphics.drawImage(imageCache[this.cacheSlot][key], x, y, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawRegion(imageCache[this.cacheSlot][key], 0, 0, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            // Uncached images are decoded with the flags, and decodePixels applies only bit 1, the
            // horizontal mirror.
            int[] pixels;
            if (this.kind != 0 && this.kind != 1) {
                pixels = decodePixels(image, flags, this.palettes[this.currentPalette]);
            } else {
                pixels = decodePixels(image, flags, paletteCache[this.currentPalette]);
            }
            // Negative coordinates skip into the pixel array; example x = -3, width 10 starts at
            // offset 3 and draws 7 columns at x 0, and negative y skips -y rows; right and bottom
            // edges are left to the clip.
            if (x >= 0) {
                if (y >= 0) {
                    graphics.drawRGB(pixels, 0, width, x, y, width, height, true);
                } else {
                    graphics.drawRGB(pixels, -y * width, width, x, 0, width, height + y, true);
                }
            } else if (y >= 0) {
                graphics.drawRGB(pixels, -x, width, 0, y, width + x, height, true);
            } else {
                graphics.drawRGB(pixels, -x - y * width, width, 0, 0, width + x, height + y, true);
            }
        }
    }

    /**
     * Returns the shared pixelBuffer filled row by row, or null when run data or the palette is
     * missing; each run byte writes count + 1 pixels of one palette colour.
     */
    private int[] decodePixels(int image, int flags, int[] palette) {
        if (this.pixelRuns != null && this.runOffsets != null) {
            int width = this.widths[image] & 0xff;
            int height = this.heights[image] & 0xff;
            int[] out = pixelBuffer;
            if (palette == null) {
                return null;
            }
            byte[] runs = this.pixelRuns;
            int pos = this.runOffsets[image] & ~0;
            int outPos = 0;
            int total = width * height;
            if ((flags & 1) == 0) {
                while (outPos < total) {
                    int run = runs[pos++] & 0xff;
                    int color = palette[run & this.indexMask];
                    int count = run >> this.indexShift;
                    // The test uses the value before the decrement, so a count of 0 still writes
                    // one pixel.
                    while (true) {
                        int c = count;
                        count = c - 1;
                        if (c < 0) {
                            break;
                        }
                        out[outPos++] = color;
                    }
                }
            } else {
                // horizontally mirrored: fill each row from right to left
                int col = width;
                while (total > 0) {
                    int run = runs[pos++] & 0xff;
                    int color = palette[run & this.indexMask];
                    int count = run >> this.indexShift;
                    total -= count + 1;
                    while (true) {
                        int c = count;
                        count = c - 1;
                        if (c < 0) {
                            break;
                        }
                        col--;
                        out[outPos + col] = color;
                        if (col <= 0) {
                            col = width;
                            outPos += width;
                        }
                    }
                }
            }
            return out;
        }
        return null;
    }

    /**
     * Builds shared slots 0–3 from fixed colorTable rows, none special and none with a fallback.
     */
    private static void initPalettes() {
        buildPalette(0, 19, 0, 0, 0, false, -1);
        buildPalette(1, 19, 4, 4, 4, false, -1);
        buildPalette(2, 9, 9, 9, 9, false, -1);
        buildPalette(3, 20, 20, 20, 20, false, -1);
    }

    /**
     * colorTable rows are 32 entries: main supplies entries 0, 1, 9–20 and 30–31, shade 2–8 and
     * 21, glow 22–24, trim 25–29; main -1 or -3 fills entries 0–31 with one constant, sets entry
     * 31 to 0 and returns early, ignoring the other rows.
     */
    public static void buildPalette(int slot, int main, int shade, int trim, int glow, boolean special, int fallback) {
        if (main == -1) {
            for (int k = 0; k < 32; k++) {
                paletteCache[slot][k] = -16777216;
            }
            paletteCache[slot][31] = 0;
            return;
        }
        if (main == -3) {
            for (int k = 0; k < 32; k++) {
                paletteCache[slot][k] = -10526881;
            }
            paletteCache[slot][31] = 0;
            return;
        }
        // Main -2 zeroes entries 0–31 and then still takes the shade, glow and trim rows.
        if (main == -2) {
            for (int k = 0; k < 32; k++) {
                paletteCache[slot][k] = 0;
            }
        } else {
            for (int k = 10; k < 21; k++) {
                paletteCache[slot][k] = GameCanvas.convert12BitColor(colorTable[main * 32 + k]);
            }
            paletteCache[slot][9] = GameCanvas.convert12BitColor(colorTable[main * 32 + 13]);
            for (int k = 30; k < 32; k++) {
                paletteCache[slot][k] = GameCanvas.convert12BitColor(colorTable[main * 32 + k]);
            }
            paletteCache[slot][0] = GameCanvas.convert12BitColor(colorTable[main * 32 + 0]);
            // Slot 2 takes entry 1 from fixed index 206 rather than the main row.
            if (slot == 2) {
                paletteCache[slot][1] = GameCanvas.convert12BitColor(colorTable[206]);
            } else {
                paletteCache[slot][1] = GameCanvas.convert12BitColor(colorTable[main * 32 + 14]);
            }
        }
        for (int k = 2; k < 9; k++) {
            paletteCache[slot][k] = GameCanvas.convert12BitColor(colorTable[shade * 32 + k]);
        }
        paletteCache[slot][21] = GameCanvas.convert12BitColor(colorTable[shade * 32 + 8]);
        for (int k = 22; k < 25; k++) {
            paletteCache[slot][k] = GameCanvas.convert12BitColor(colorTable[glow * 32 + k]);
        }
        for (int k = 25; k < 30; k++) {
            paletteCache[slot][k] = GameCanvas.convert12BitColor(colorTable[trim * 32 + k]);
        }
        // Special sets entries 2 and 9 from the fallback row's entry 2 or else the shade row's
        // entry 8; otherwise entry 7 comes from main entry 14 and only entry 2 uses that choice.
        if (special) {
            if (fallback >= 0) {
                paletteCache[slot][2] = GameCanvas.convert12BitColor(colorTable[fallback * 32 + 2]);
                paletteCache[slot][9] = GameCanvas.convert12BitColor(colorTable[fallback * 32 + 2]);
            } else {
                paletteCache[slot][2] = GameCanvas.convert12BitColor(colorTable[shade * 32 + 8]);
                paletteCache[slot][9] = GameCanvas.convert12BitColor(colorTable[shade * 32 + 8]);
            }
        } else {
            // A main of -2 has no row, and its entries stay 0.
            paletteCache[slot][7] = main == -2 ? 0 : GameCanvas.convert12BitColor(colorTable[main * 32 + 14]);
            if (fallback >= 0) {
                paletteCache[slot][2] = GameCanvas.convert12BitColor(colorTable[fallback * 32 + 2]);
            } else {
                paletteCache[slot][2] = GameCanvas.convert12BitColor(colorTable[shade * 32 + 8]);
            }
        }
        // Entries 0, 10 and 12 are finally overwritten from row 0, or from row 1 (indexes 32, 42,
        // 44) when barWidth is not 1, whatever main supplied.
        if (GameCanvas.barWidth == 1) {
            paletteCache[slot][0] = GameCanvas.convert12BitColor(colorTable[0]);
            paletteCache[slot][10] = GameCanvas.convert12BitColor(colorTable[10]);
            paletteCache[slot][12] = GameCanvas.convert12BitColor(colorTable[12]);
        } else {
            paletteCache[slot][0] = GameCanvas.convert12BitColor(colorTable[32]);
            paletteCache[slot][10] = GameCanvas.convert12BitColor(colorTable[42]);
            paletteCache[slot][12] = GameCanvas.convert12BitColor(colorTable[44]);
        }
    }

    /**
     * Resets the clip to the full screen; only kinds 0–3 and 12–16 take the given palette, and a
     * palette with bit 0x80 set reaches drawParts as the one-shot skip flag.
     */
    public final void draw(Graphics graphics, int x, int y, boolean flipX, boolean flipY, int frame, int palette) {
        graphics.setClip(0, 0, 176, 204);
        if (this.kind == 0 || this.kind == 1 || this.kind == 2 || this.kind == 3 || (this.kind >= 12 && this.kind <= 16)) {
            this.currentPalette = palette;
        }
        drawParts(graphics, frame, x, y, (flipX ? 1 : 0) | (flipY ? 2 : 0), 0, 0);
    }

    /**
     * Kinds below 9 use slot 0, kinds 100 and up slot 2, the rest slot 1; kind 0 reserves three
     * copies whatever its paletteCount; example a kind-0 sheet of 50 images reserves 150 keys.
     */
    private void allocateCache() {
        if (!this.cached) {
            if (this.kind < 9) {
                this.cacheBase = cacheCounts[0];
                this.cacheSlot = 0;
                if (this.kind == 0) {
                    cacheCounts[0] += 3 * this.imageCount;
                } else {
                    cacheCounts[0] += this.paletteCount * this.imageCount;
                }
            } else if (this.kind >= 100) {
                this.cacheBase = cacheCounts[2];
                this.cacheSlot = 2;
                cacheCounts[2] += this.paletteCount * this.imageCount;
            } else {
                this.cacheBase = cacheCounts[1];
                this.cacheSlot = 1;
                cacheCounts[1] += this.paletteCount * this.imageCount;
            }
            this.cached = true;
        }
    }

    /**
     * Replaces slot 1's ring size, then allocates every slot from the counts reserved so far with
     * every ring position set to -1.
     */
    public static void setCacheRows(int rows) {
        cacheSizes[1] = rows;
        for (int n = 0; n < 3; n++) {
            imageCache[n] = new Image[cacheCounts[n]];
            imageKeys[n] = new short[cacheSizes[n]];
            for (int k = 0; k < imageKeys[n].length; k++) {
                imageKeys[n][k] = -1;
            }
        }
    }

    /**
     * Cursors reset and cacheCounts kept, so setCacheRows can rebuild; until then drawCached
     * decodes directly because imageKeys is null.
     */
    public static void clearCache() {
        for (int n = 0; n < 3; n++) {
            imageCache[n] = null;
            imageKeys[n] = null;
            cacheCursor[n] = 0;
        }
    }

    /**
     * Images 446–452 are decoded once with shared palette 0 and stored in slot 0 under this
     * sheet's keys for palettes 0–2 (without cacheBase) and under sprites[1]'s keys 99–105; these
     * writes bypass the ring, so eviction only clears them if one of those keys later enters it.
     */
    public final void cacheSharedImages() {
        Sprite other = sprites[1];
        int index = 446;
        int cursor = 99;
        while (index <= 452) {
            int width = this.widths[index] & 0xff;
            int height = this.heights[index] & 0xff;
            Image[] first = imageCache[0];
            Image[] second = imageCache[0];
            int row1Index = this.imageCount + index;
            Image[] third = imageCache[0];
            int row2Index = this.imageCount * 2 + index;
            Image[] fourth = imageCache[0];
            int row3Index = other.cacheBase + cursor;
            Image image = Image.createRGBImage(decodePixels(index, 0, paletteCache[0]), width, height, true);
            fourth[row3Index] = image;
            third[row2Index] = image;
            second[row1Index] = image;
            first[index] = image;
            index++;
            cursor++;
        }
    }

    /**
     * Fills the current palette's whole key range, bypassing the ring, then drops the run data, so
     * later decodes of this sheet return null and only this palette's images stay drawable.
     */
    public final void cacheAllImages() {
        int key = this.cacheBase + this.currentPalette * this.imageCount;
        for (int k = this.imageCount - 1; k >= 0; k--) {
            imageCache[this.cacheSlot][key + k] = Image.createRGBImage(
                    decodePixels(k, 0, this.palettes[this.currentPalette]),
                    this.widths[k] & 0xff, this.heights[k] & 0xff, true);
        }
        this.clearRuns();
    }
}
