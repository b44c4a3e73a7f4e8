import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * All fields are static, so every instance shares input state, graphics and loaded data.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static long elapsedTicks = 0L;
    public static int screenState = 1;
    private static Graphics screenGraphics;
    public static int[] tempBuffer;
    public static short[] cacheSlots;
    public static byte[][] blocks;
    public static int state;
    private static Image[] iconImages;
    private static Image backgroundImage;
    private static Sprite menuFont;
    private static Image cursorImage;
    private static Image iconImage;
    private static Image barImage;
    public static Graphics bufferGraphics;
    public static Graphics overlayGraphics;
    public static Graphics backBuffer;
    public static boolean autoMoveFlag;
    private static StringBuffer textBuffer;
    public static byte[] cellIndex;
    public static String statusText;
    public static byte[][][] mapLayers;
    public static byte bitMask;
    public static int dialogStage;
    public static int prevState;
    public static int bestLap;
    public static int lastInput;
    public static int lastRow;
    public static int secondsPart;
    public static byte[] tileData;
    public static Image sceneImage;
    public static Sprite playerRecord;
    private static Image[] frameImages;
    public static int difficulty;
    public static int barWidth;
    public static int lastScore;
    public static int lastKey;
    public static int cameraX2;
    public static int cameraY2;
    public static int lastCursor;
    public static int leftEdge;
    public static int animFrame;
    public static int animSpeed;
    /**
     * Holds the tick of the latest press for each bit index returned by floorLog2.
     */
    private static long[] keyTimestamps;
    public static int hideTimer;
    public static int heldActions;
    private static int keysReleased;
    /**
     * Holds the action bits currently held, as built from keyToAction.
     */
    public static int colStride;
    public static int colorA;
    public static int colorB;
    public static int cheatEnabledFlag;
    public static int colorD;
    private static boolean blinkToggle;
    private static Random random;
    public static int formEntryCount;
    public static byte[] formData;
    public static short[][] hitCounters;
    private static int entryCount;
    private static byte[] entryTable;
    public static byte[] databaseBytes;
    private static String[] labels;
    private static String[] longNames;
    public static String[] characterNames;
    public static String[][] entryTexts;
    public static String[] carNames;
    public static byte[][] entryFlags;
    public static byte[] cardData;
    private static byte[] entrySlots;
    private static Player[] musicPlayers;
    private static byte[][] boardScores;
    private static byte[] alternateTable;
    private static int boardCellCount;

    public static boolean isActionHeld(int action) {
        // Outside screenState 4 with keypadMode 0, each digit bit also matches the code bit paired
        // with it in keyToAction: 1 with 0x4000 (code 1), 4 with 0x8000 (code 5), 16 with 0x10000
        // (code 6), and 64 with 0x20000 (code 2).
        if (screenState != 4 || Match.keypadMode != 0) {
            if ((action & 1) != 0) {
                action |= 0x4000;
            }

            if ((action & 4) != 0) {
                action |= 0x8000;
            }

            if ((action & 16) != 0) {
                action |= 0x10000;
            }

            if ((action & 64) != 0) {
                action |= 0x20000;
            }
        }

        // 12544 is 0x3100, the bits from codes 21, 22 and 20/53. Track 7 plays on every call while
        // one of these keys is held together with the queried action in screenState 2, except in
        // state 50.
        if (screenState == 2 && (heldActions & action) != 0 && (heldActions & 12544) != 0 && state != 50) {
            GameCanvas.playTrack(7);
        }

        if ((heldActions & action) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isActionTapped(int action) {
        // Uses the same widening as isActionHeld, but tests against keysReleased.
        if (screenState != 4 || Match.keypadMode != 0) {
            if ((action & 1) != 0) {
                action |= 0x4000;
            }

            if ((action & 4) != 0) {
                action |= 0x8000;
            }

            if ((action & 16) != 0) {
                action |= 0x10000;
            }

            if ((action & 64) != 0) {
                action |= 0x20000;
            }
        }

        if ((keysReleased & action) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public final void keyPressed(int key) {
        colStride |= keyToAction(key);
        // Presses update colStride even while hideTimer runs, but pushKey and the timestamp happen
        // only when it is zero. Releases always go through.
        if (hideTimer == 0) {
            // 245760 is the four bits 0x4000 to 0x20000. The locked direction clears only when
            // none of them is held.
            if (Unit.lockedDirection != -1 && (colStride & 245760) == 0) {
                Unit.lockedDirection = -1;
            }

            pushKey(colStride);
            // colStride can hold several bits, so the timestamp goes to the highest held bit, not
            // necessarily the key just pressed. With nothing mapped held, slot 0 is stamped.
            // keyTimestamps needs room for index 17 (bit 0x20000).
            int index = floorLog2(colStride);
            keyTimestamps[index] = elapsedTicks;
        }
    }

    public final void keyReleased(int key) {
        colStride &= ~keyToAction(key);
        pushKey(colStride);
    }

    /**
     * key is an action bit; if it has several bits, only the highest one selects the timestamp.
     */
    public static long timeSinceKey(int key) {
        return elapsedTicks - keyTimestamps[floorLog2(key)];
    }

    // Maps a key code (either sign) to its action bit.
    private static int keyToAction(int key) {
        if (key < 0) {
            key = -key;
        }

        switch(key) {
            case -22:
            case 22:
                return 8192;
            case -21:
            case 21:
                return 4096;
            case 1:
                return 16384;
            case 2:
                return 131072;
            case 5:
                return 32768;
            case 6:
                return 65536;
            // Codes 20 and 53 both map to 256.
            case 20:
                return 256;
            case 35:
                return 512;
            case 42:
                return 2048;
            case 48:
                return 1024;
            case 49:
                return 128;
            case 50:
                return 1;
            case 51:
                return 2;
            case 52:
                return 64;
            case 53:
                return 256;
            case 54:
                return 4;
            case 55:
                return 32;
            case 56:
                return 16;
            case 57:
                return 8;
            default:
                return 0;
        }
    }

    private static int offsetColor(int color) {
        int redExcess;
        int red;
        // Keeps only the part of each channel above 128. 0xFF8040 becomes 0x7F0000.
        if ((red = color >> 16 & 255) > 128) {
            redExcess = red - 128;
        } else {
            redExcess = 0;
        }

        int greenExcess;
        int green;
        if ((green = color >> 8 & 255) > 128) {
            greenExcess = green - 128;
        } else {
            greenExcess = 0;
        }

        int blueExcess;
        int blue;
        if ((blue = color & 255) > 128) {
            blueExcess = blue - 128;
        } else {
            blueExcess = 0;
        }

        return redExcess << 16 | greenExcess << 8 | blueExcess;
    }

    private static void drawRadar() {
        screenGraphics.setColor(16777215);
        // The clip is reset to the full 176x204 area, so the radar draws regardless of any earlier
        // clip.
        screenGraphics.setClip(0, 0, 176, 204);
        screenGraphics.drawRect(95, 157, 66, 42);
        screenGraphics.drawLine(128, 157, 128, 199);
        screenGraphics.drawRect(95, 167, 10, 22);
        screenGraphics.drawRect(151, 167, 10, 22);
        screenGraphics.drawArc(122, 172, 12, 12, 0, 360);

        int playerX;
        int playerY;
        Unit unit;
        Character character;
        for(playerX = 0; playerX < 11; ++playerX) {
            unit = Match.awayTeam.units[playerX];
            character = unit;
            if (unit.status == 0 && character != null) {

                // Each pixel is 4096 position units. The offset 128,178 is the centre of the
                // rectangle at 95,157 and of the circle drawn above.
                int x = 128 + (character.posX >> 12) - 1;
                playerY = 178 + (character.posY >> 12) - 1;
                screenGraphics.setColor(colorD);
                screenGraphics.drawRect(x - 1, playerY - 1, 2, 2);
                screenGraphics.setColor(colorB);
                screenGraphics.drawLine(x, playerY, x, playerY);
            }
        }

        for(playerX = 0; playerX < 11; ++playerX) {
            unit = Match.homeTeam.units[playerX];
            character = unit;
            if (unit.status == 0 && character != null) {
                int x = 128 + (character.posX >> 12) - 1;
                playerY = 178 + (character.posY >> 12) - 1;
                screenGraphics.setColor(cheatEnabledFlag);
                screenGraphics.drawRect(x - 1, playerY - 1, 2, 2);
                screenGraphics.setColor(colorA);
                screenGraphics.drawLine(x, playerY, x, playerY);
            }
        }

        // The colour alternates on every call, so the current player and the marker blink between
        // two colours from frame to frame.
        if (blinkToggle) {
            blinkToggle = false;
            screenGraphics.setColor(16768134);
        } else {
            blinkToggle = true;
            screenGraphics.setColor(15310398);
        }

        Character player = Character.current;
        int playerX2 = 128 + (player.posX >> 12) - 1;
        int playerY2 = 178 + (player.posY >> 12) - 1;
        screenGraphics.fillRect(playerX2, playerY2, 4, 4);
        screenGraphics.setColor(13193474);
        screenGraphics.drawRect(playerX2 - 1, playerY2 - 1, 5, 5);
        if (Match.marker != null) {
            if (blinkToggle) {
                screenGraphics.setColor(4494062);
            } else {
                screenGraphics.setColor(4486894);
            }

            int otherX = 128 + (Match.marker.posX >> 12) - 1;
            int otherY = 178 + (Match.marker.posY >> 12) - 1;
            screenGraphics.fillRect(otherX, otherY, 4, 4);
            screenGraphics.setColor(20172);
            screenGraphics.drawRect(otherX - 1, otherY - 1, 5, 5);
        }

    }

    private static int readBigEndianInt(byte[] data, int offset) {
        return (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
    }

    private static short readBigEndianShort(byte[] data, int offset) {
        return (short) ((data[offset] & 255) << 8 | data[offset + 1] & 255);
    }

    private static int readLittleEndianInt(byte[] data, int offset) {
        return (data[offset + 3] & 255) << 24 | (data[offset + 2] & 255) << 16 | (data[offset + 1] & 255) << 8 | data[offset] & 255;
    }

    public static int convert12BitColor(short color) {
        // Zero maps to fully transparent 0, not opaque black.
        if (color == 0) {
            return 0;
        } else {
            // Each 4-bit channel is copied into both nibbles of its byte, with opaque alpha.
            // 0x0F80 becomes 0xFFFF8800.
            return -16777216 + ((color & 3840) << 12) + ((color & 3840) << 8) + ((color & 240) << 8) + ((color & 240) << 4) + ((color & 15) << 4) + (color & 15);
        }
    }

    /**
     * Finds the index of the highest set bit by binary search. 40 gives 5; 0 or any negative gives
     * 0.
     */
    private static int floorLog2(int value) {
        int result;
        int threshold;
        if (value >= 65536) {
            result = 16;
            threshold = 16777216;
        } else {
            result = 0;
            threshold = 256;
        }

        int step;
        if (value >= threshold) {
            result += 8;
            step = threshold << 4;
        } else {
            step = threshold >> 4;
        }

        int step2;
        if (value >= step) {
            result += 4;
            step2 = step << 2;
        } else {
            step2 = step >> 2;
        }

        int step3;
        if (value >= step2) {
            result += 2;
            step3 = step2 << 1;
        } else {
            step3 = step2 >> 1;
        }

        if (value >= step3) {
            ++result;
        }

        return result;
    }

    public static int clamp(int value, int min, int max) {
        // When min exceeds max, values above max return max and all others below min return min.
        if (value > max) {
            return max;
        } else {
            return value < min ? min : value;
        }
    }

    public static int randomRange(int low, int high) {
        if (high == low) {
            return low;
        } else {
            if (high < low) {
                int swap = low;
                low = high;
                high = swap;
            }

            // Both bounds are inclusive and their order does not matter: (5,2) returns a value in
            // 2..5.
            return Math.abs(random.nextInt()) % (high - low + 1) + low;
        }
    }

    public static int approxDistance(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }

        if (dy < 0) {
            dy = -dy;
        }

        int smaller;
        if (dx > dy) {
            smaller = dy;
        } else {
            smaller = dx;
        }

        // This is max + 0.375*min, with the smaller side weighted by 1 - 1/2 - 1/4 + 1/8. 300,400
        // gives 512 against a true 500.
        return dx + dy - (smaller >> 1) - (smaller >> 2) + (smaller >> 3);
    }

    public static int approxLength(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }

        if (dy < 0) {
            dy = -dy;
        }

        // (d>>8)*d is about d*d/256, and integerSqrt scales the root back up by 16, so the result
        // is in d's units. 3000,4000 gives about 4880 against a true 5000, because the shifts drop
        // low bits. A component below 256 contributes nothing, and the sum must fit in an int.
        return integerSqrt((dx >> 8) * dx + (dy >> 8) * dy);
    }

    public static int projectedDistance(int x, int y) {
        int z;
        return approxDistance(y * 818 / 672 + x * 1345 / 1056, (z = y * 274 / 672 + x * -450 / 1056) + (z >> 1) + (z >> 2));
    }

    public static boolean onOppositeSides(int px, int py, int ax, int ay, int bx, int by) {
        int dx = ax - bx;
        int dy = ay - by;
        // c equals -(A-B)·P, so each side below evaluates (A-B)·(Q-P). The XOR is true when P's
        // projection falls strictly between A and B. Example: P(5,0), A(10,0), B(0,0) gives 50 and
        // -50, so the result is true.
        int c = bx * px - ax * px + by * py - ay * py;
        return dx * ax + dy * ay + c > 0 ^ dx * bx + dy * by + c > 0;
    }

    public static boolean segmentNearPoint(int px, int py, int ax, int ay, int bx, int by, int radius) {
        if (px == ax && py == ay || px == bx && py == by) {
            return true;
        } else {
            int dx = ax - bx;
            int dy = ay - by;
            int c = bx * px - ax * px + by * py - ay * py;
            // This is the same projection test as onOppositeSides. A point beyond either end
            // matches only if it equals an endpoint, as checked above.
            if (((dx * ax + dy * ay + c > 0 ? 1 : 0) ^ (dx * bx + dy * by + c > 0 ? 1 : 0)) != 0) {
                // The cross product of AB and P-B equals |AB| times P's distance from line AB.
                // Comparing it with radius times approxDistance avoids a division. approxDistance
                // overestimates slightly (512 for a true 500), so the radius grows a little. All
                // products must fit in an int.
                return Math.abs(-dy * px + dx * py + bx * ay - ax * by) <= radius * approxDistance(dx, dy);
            } else {
                return false;
            }
        }
    }

    // Fixed-point (8 fractional bits) square root by Newton iteration.
    public static int integerSqrt(int value) {
        if (value == 0) {
            return 0;
        } else {
            int guess = value;
            int iterations = 0;

            while (true) {
                // Newton step for g*g = 256*value, so the result is 16*sqrt(value). For example,
                // 1024 (4.0 with 8 fraction bits) gives 512 (2.0). The loop stops once successive
                // guesses differ by less than 256.
                int next = guess + value / guess * 256 >> 1;
                if ((guess >= next ? guess - next : next - guess) < 256) {
                    return guess;
                }

                guess = next;
            }
        }
    }

    private static void loadFormData() {
        try {
            DataInputStream in = new DataInputStream("/form.bin".getClass().getResourceAsStream("/form.bin"));
            formEntryCount = (int)in.readByte();
            // Records are 67 bytes. The count is a signed byte, so it must be 0..127. Any failure
            // is swallowed, and formEntryCount may already hold the new count when the data read
            // fails.
            formData = new byte[formEntryCount * 67];
            in.readFully(formData);
            in.close();
        } catch (Exception e) {
        }

    }

    public static void incrementHitCounter(int row, int col) {
        ++hitCounters[row][col];
    }

    public static void writeUnitEntry(int textIndex) {
        ++entryCount;
        Unit source;
        if (lastInput == 99) {
            source = Match.scorerOverride;
        } else if (Unit.shooter != null) {
            source = Unit.shooter;
        } else {
            source = Unit.lastTouch;
        }

        int slot;
        // There is one 6-byte record per goal, indexed by total goals minus one, so the score must
        // already include this goal. Past 100 goals, only entryCount grows.
        if ((slot = Match.homeTeam.goals + Match.awayTeam.goals - 1) < 100) {
            // Record bytes: 0 text index; 1 roster or card position; 2 team index; 3 lastRow, plus
            // 90 when lastInput is 3 or 4, or -1 for 99; 4 secondsPart; 5 assist card or -1.
            entryTable[slot * 6] = (byte)textIndex;
            entryTable[slot * 6 + 2] = (byte)source.team.index;
            if (lastInput == 3 || lastInput == 4) {
                entryTable[slot * 6 + 3] = (byte)(lastRow + 90);
            } else if (lastInput == 99) {
                entryTable[slot * 6 + 3] = -1;
            } else {
                entryTable[slot * 6 + 3] = (byte)lastRow;
            }

            entryTable[slot * 6 + 4] = (byte)secondsPart;
            int[] thresholds = {45, 90, 15, 30};
            // Caps byte 3 at the limit for lastInput 1..4 and zeroes byte 4. For example,
            // lastInput 3 with lastRow 20 stores 105 (15 + 90).
            if (lastInput >= 1 && lastInput <= 4 && lastRow >= thresholds[lastInput - 1]) {
                entryTable[slot * 6 + 3] = (byte)(thresholds[lastInput - 1] + (lastInput >= 3 ? 90 : 0));
                entryTable[slot * 6 + 4] = 0;
            }

            if (source.team.index == 0) {
                entryTable[slot * 6 + 5] = -1;

                int p;
                for(p = 0; p < 16; ++p) {
                    // Strings are compared by reference, so only the same instance from entryTexts
                    // matches. With no match, byte 1 keeps its previous value.
                    if (carNames[source.rosterIndex] == entryTexts[0][p]) {
                        // Card byte 8 of card p holds p, so this stores the card position.
                        entryTable[slot * 6 + 1] = cardData[0 + p * 12 + 8];
                    }

                    if (Unit.assistUnit != null && carNames[Unit.assistUnit.rosterIndex] == entryTexts[0][p] && Unit.assistUnit != source) {
                        entryTable[slot * 6 + 5] = cardData[0 + p * 12 + 8];
                    }
                }
            } else {
                entryTable[slot * 6 + 1] = (byte)source.rosterIndex;
            }
        }

    }

    private static void loadDatabase() {
        // Layout: 14-byte records from offset 94; 7-byte entries from 1410, 16 per record; string
        // text from 11938.
        databaseBytes = new byte[23690];
        readResource("/db.bin", databaseBytes);
        loadNameTable();
    }

    private static void loadNameTable() {
        if (labels == null) {
            labels = new String[94];
        }

        for(int i = 0; i < 94; ++i) {
            // Each label is the 3 bytes at record offset 3, decoded with the platform default
            // charset.
            labels[i] = new String(databaseBytes, 94 + 14 * i + 3, 3);
        }

    }

    private static void loadLongNames() {
        if (longNames == null) {
            longNames = new String[boardCellCount];
        }

        for(int i = 0; i < boardCellCount; ++i) {
            // -1 means no record and leaves that name unchanged (null after the first allocation).
            if (alternateTable[i] != -1) {
                int offset = 94 + 14 * alternateTable[i];
                int skipped = 0;
                int padding = 0;
                short nameIndex = readBigEndianShort(databaseBytes, offset);
                offset += 2;
                byte nameLength = databaseBytes[offset];
                longNames[i] = readPackedString(nameIndex, nameLength);
            }
        }

    }

    private static void loadSpriteIndices() {
        if (databaseBytes == null) {
            loadDatabase();
        }

        for(int i = 0; i < boardCellCount; ++i) {
            boardScores[i][0] = databaseBytes[alternateTable[i]];
        }

    }

    private static void loadFormEntry(int index, int source, int side) {
        // Record layout: 0-1 name index; 2 name length; 3-5 skipped here; 6-9 paired nibbles; 10
        // team config byte; 11-12 two-bit fields; 13 two nibbles.
        int offset = 94 + 14 * source;
        int skipped = 0;
        int padding = 0;
        short nameIndex = readBigEndianShort(databaseBytes, offset);
        offset += 2;
        byte nameLength = databaseBytes[offset++];
        characterNames[index] = readPackedString(nameIndex, nameLength);
        offset += 3;
        int packedA;
        int highA = (packedA = databaseBytes[offset++] & 255) >> 4;
        int lowA = packedA & 15;
        int packedB;
        int highB = (packedB = databaseBytes[offset++] & 255) >> 4;
        int lowB = packedB & 15;
        int packedC;
        int highC = (packedC = databaseBytes[offset++] & 255) >> 4;
        int lowC = packedC & 15;
        int packedD;
        int highD = (packedD = databaseBytes[offset++] & 255) >> 4;
        int lowD = packedD & 15;
        if (index == 0) {
            prevState = databaseBytes[offset++];
            Match.homeTeam.configure(prevState);
        } else {
            bestLap = databaseBytes[offset++];
            Match.awayTeam.configure(bestLap);
        }

        // side 0 takes the high nibbles of bytes 6-9; any other side takes the low ones.
        if (side == 0) {
            entrySlots[index] = (byte)highA;
            Sprite.buildPalette(index, 19, highA, highB, highC, barWidth == 1, highD);
        } else {
            entrySlots[index] = (byte)lowA;
            Sprite.buildPalette(index, 19, lowA, lowB, lowC, barWidth == 1, lowD);
        }

        // Palette 2 is rebuilt on every call, whichever index is loaded.
        Sprite.buildPalette(2, 9, 9, 9, 9, difficulty == 1, 0);
        loadEntryTiles(index, source);
        byte flagsA = databaseBytes[offset++];
        // Stored two-bit values are inverted, so 0 becomes 3 and 3 becomes 0.
        entryFlags[index][0] = (byte)(3 - (flagsA >> 6 & 3));
        entryFlags[index][1] = (byte)(3 - (flagsA >> 4 & 3));
        entryFlags[index][2] = (byte)(3 - (flagsA >> 2 & 3));
        entryFlags[index][3] = (byte)(3 - (flagsA & 3));
        byte flagsB = databaseBytes[offset++];
        entryFlags[index][4] = (byte)(3 - (flagsB >> 4 & 3));
        entryFlags[index][5] = (byte)(3 - (flagsB >> 6 & 3));
        byte flagsC = databaseBytes[offset];
        entryFlags[index][6] = (byte)(flagsC >> 4 & 15);
        entryFlags[index][7] = (byte)(flagsC & 15);
    }

    private static String readEntryName(int row, int col) {
        // Only the high nibble of entry byte 2 is the name length, so names are at most 15
        // characters.
        int offset = 1410 + (row * 16 + col) * 7;
        short nameIndex = readBigEndianShort(databaseBytes, offset);
        offset += 2;
        int nameLength = (databaseBytes[offset] & 255) >> 4;
        return readPackedString(nameIndex, nameLength);
    }

    private static int findMarkerRow(int col) {
        for(int row = 10; row >= 0; --row) {
            // Here col selects the record and row the entry within it. It scans entries 10 down to
            // 0 and returns 8 when none matches.
            int offset = 1410 + (col * 16 + row) * 7;
            offset += 2;
            // Tests the low nibble of entry byte 4, which loadEntryTiles stores as card byte 5.
            if ((byte)(databaseBytes[offset + 2] & 15) == 4) {
                return row;
            }
        }

        return 8;
    }

    private static void loadEntryTiles(int index, int source) {
        for(int col = 0; col < 16; ++col) {
            // Each card is 12 bytes, with 16 cards per index, so index n starts at n*192.
            int base = index * 192 + col * 12;
            int offset;
            int packed;
            int nameLength;
            byte flagsA;
            // Entry bytes map to card bytes as follows: 2 low nibble to 7; 3 to 2,3,1,0 as
            // inverted two-bit fields; 4 top fields to 10,11 and low nibble to 5; 5 to 9; 6 to 6.
            // Card byte 8 is the entry's position.
            offset = 1410 + 7 * (source * 16 + col);
            short nameIndex = readBigEndianShort(databaseBytes, offset);
            offset += 2;
            nameLength = (packed = databaseBytes[offset] & 255) >> 4;
            ++offset;
            entryTexts[index][col] = readPackedString(nameIndex, nameLength);
            flagsA = databaseBytes[offset];
            cardData[base + 2] = (byte)(3 - (flagsA >> 6 & 3));
            cardData[base + 3] = (byte)(3 - (flagsA >> 4 & 3));
            cardData[base + 1] = (byte)(3 - (flagsA >> 2 & 3));
            cardData[base + 0] = (byte)(3 - (flagsA & 3));
            ++offset;
            byte flagsB = databaseBytes[offset];
            cardData[base + 10] = (byte)(3 - (flagsB >> 6 & 3));
            cardData[base + 11] = (byte)(3 - (flagsB >> 4 & 3));
            cardData[base + 7] = (byte)(packed & 15);
            ++offset;
            cardData[base + 9] = databaseBytes[offset];
            // Card byte 4 is set only in these states; otherwise it keeps its previous value.
            if (state == 103 || state == 110 || state == 104) {
                randomizeTile(index, col);
            }

            cardData[base + 5] = (byte)(flagsB & 15);
            ++offset;
            cardData[base + 6] = databaseBytes[offset];
            cardData[base + 8] = (byte)col;
        }

    }

    private static void randomizeTile(int index, int col) {
        int base = index * 192 + col * 12;
        int roll;
        // 1-50 gives 1 (50%), 51-70 gives 0 (20%), and 71-100 gives 2 (30%).
        if ((roll = randomRange(1, 100)) <= 50) {
            cardData[base + 4] = 1;
        } else if (roll <= 70) {
            cardData[base + 4] = 0;
        } else {
            cardData[base + 4] = 2;
        }

    }

    private static int readResource(String path, byte[] buffer) {
        Object handle = null;

        try {
            InputStream stream;
            // Returns the count from a single read call, which can be below the buffer length, or
            // -1 on any failure.
            int bytesRead = (stream = path.getClass().getResourceAsStream(path)).read(buffer);
            stream.close();
            return bytesRead;
        } catch (Exception e) {
            return -1;
        }
    }

    // Reads a string of the given length from the text area of the database.
    private static String readPackedString(int offset, int length) {
        char[] chars = new char[length];

        int i;
        for(i = 0; i < length; ++i) {
            // Each byte becomes one char 0-255. offset is relative to the text area at 11938.
            chars[i] = (char)(databaseBytes[offset + 11938 + i] & 255);
        }

        String text;
        return text = new String(chars, 0, i);
    }

    private static void loadSounds() {
        // Loads only once; a non-null array skips reloading.
        if (musicPlayers == null) {
            try {
                DataInputStream stream = new DataInputStream("/s.bin".getClass().getResourceAsStream("/s.bin"));
                byte[] countBuffer = new byte[4];
                stream.read(countBuffer);

                int count;
                // File layout: a little-endian count, then count little-endian offsets, then the
                // clip data in order. Offsets only supply lengths, so clip 0 must start right
                // after the table.
                byte[] offsets = new byte[(count = readLittleEndianInt(countBuffer, 0)) * 4];
                stream.readFully(offsets, 0, count * 4);
                // count offsets delimit count-1 clips, so the last slot stays null.
                musicPlayers = new Player[count - 1 + 1];

                for(int i = 0; i < count - 1; ++i) {
                    int length;
                    byte[] data = new byte[(length = readLittleEndianInt(offsets, (i + 1) * 4) - readLittleEndianInt(offsets, i * 4))];
                    stream.read(data, 0, length);
                    InputStream soundStream;
                    // The first two clips are WAV and the rest are MIDI.
                    if (i < 2) {
                        soundStream = new ByteArrayInputStream(data);
                        musicPlayers[i] = Manager.createPlayer(soundStream, "audio/x-wav");
                    } else {
                        soundStream = new ByteArrayInputStream(data);
                        musicPlayers[i] = Manager.createPlayer(soundStream, "audio/midi");
                    }

                    musicPlayers[i].realize();
                    soundStream.close();
                }

                stream.close();
            } catch (Exception failure) {
                Exception e;
                (e = failure).printStackTrace();
            }

            GameCanvas.loadMusic();
        }
    }

}
