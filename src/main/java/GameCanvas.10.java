import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static long elapsedTicks = 0L;
    public static int screenState = 1;
    private static Graphics screenGraphics;
    public static boolean pendingRedraw;

    public static int amuletLevel;
    public static int barOffset;
    public static int barStep;
    public static int barHeight;
    public static byte[] cellGrid;
    public static short[] cellOrder;
    public static int barX;
    public static int cameraX;
    public static int cameraY;
    public static boolean overlayActive;
    public static int[] spriteSlots;

    public static int mapWidth;
    public static int mapHeight;
    // Two layers of 144 x 51 tiles: ground first, then overlay (-1 where empty)
    public static byte[] tileData;
    public static byte bitMask;
    public static int countdown;
    private static boolean gameOver;
    private static boolean paused;

    public static Image sceneImage;
    public static Graphics sceneGraphics;

    public static Sprite playerRecord;
    public static Sprite enemyRecord;

    public static int currentFrame;
    public static byte[][] frameTiles;
    public static long nextFrameTime;
    public static int frameStart;
    public static int frameCount;
    public static boolean cacheAllTiles;
    public static byte[][] byteGrid;

    public static Image[] frameImages;
    public static int[][] gridCells;
    private static boolean hintsVisible;

    private static boolean clipActive;

    private static boolean colorFade;
    private static boolean clearPending;
    public static int[] frameSizes;
    public static int cellHeight;

    public static int[] pixelIndices;
    public static int[] alphaTable;
    public static int mapY;
    public static int levelCount;
    private static Random random;

    private static int physicsCounter;

    private static Image backgroundImage2;

    private static void drawBanner() {
        Sprite sprite = Sprite.imageCache[4];
        sprite.drawFrameAt(screenGraphics, 23, 0, 171, 196, 2, 0, 0);
    }

    public static boolean fading;
    public static final short[] sparkX = new short[60];
    public static final short[] sparkY = new short[60];
    public static final byte[] sparkVy = new byte[60];
    public static final byte[] lookupTable = new byte[60];
    public static final int[] sparkColor = new int[60];
    public static int gameMode;
    public static boolean bannerActive;

    private static void drawTileRegion(int firstCol, int firstRow, int lastCol, int lastRow) {
        int tileIndex = firstRow * 144 + firstCol;
        // After the inner loop has moved lastCol - firstCol + 1 tiles, adding this lands on
        // firstCol of the next row. For columns 10..20 that is 11 + 133 = 144, one map row.
        int rowSkip = 143 - lastCol + firstCol;
        // The scene buffer is 192 x 224 and wraps around
        int drawY = (firstRow << 4) % 224;
        int startX = (firstCol << 4) % 192;
        Image[] images = Sprite.tileSets[2];
        int groundBase = playerRecord.imageBase + playerRecord.variant * playerRecord.tileCount;
        int overlayBase = enemyRecord.imageBase;
        for (int row = firstRow; row <= lastRow; row++) {
            int drawX = startX;
            for (int col = firstCol; col <= lastCol; col++) {
                byte ground = tileData[tileIndex];
                // 7344 is 144 * 51, so the overlay byte sits one whole layer after the ground byte
                // for the same tile.
                byte overlay = tileData[7344 + tileIndex];
                // Top two bits are the flip flags, the rest is the tile number
                int groundFlip = ((ground & 0x80) != 0 ? 1 : 0) | ((ground & 0x40) != 0 ? 2 : 0);
                byte groundTile = (byte) (ground & 0x3f);
                if (cacheAllTiles) {
                    if (groundFlip == 0) {
                        sceneGraphics.drawImage(images[groundBase + groundTile], drawX, drawY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        // Bit 0x80 becomes transform 2, a horizontal mirror, and 0x40 becomes
                        // transform 1, a vertical flip. With both set the value is 3, a half turn
                        // in the MIDP Sprite transforms.
                        int transform = 0;
                        if ((groundFlip & 1) != 0) {
                            transform = 2;
                        }
                        if ((groundFlip & 2) != 0) {
                            transform |= 1;
                        }
                        sceneGraphics.drawRegion(images[groundBase + groundTile], 0, 0, 16, 16, transform, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    playerRecord.drawTile(sceneGraphics, groundTile, drawX, drawY, groundFlip);
                }
                // A byte of -1 means no overlay tile, so 0xFF (both flags with tile 63) can't be
                // used as a real overlay.
                if (overlay != -1) {
                    int overlayFlip = ((overlay & 0x80) != 0 ? 1 : 0) | ((overlay & 0x40) != 0 ? 2 : 0);
                    byte overlayTile = (byte) (overlay & 0x3f);
                    if (cacheAllTiles) {
                        if (overlayFlip == 0) {
                            sceneGraphics.drawImage(images[overlayBase + overlayTile], drawX, drawY, Graphics.TOP | Graphics.LEFT);
                        } else {
                            int transform = 0;
                            if ((overlayFlip & 1) != 0) {
                                transform = 2;
                            }
                            if ((overlayFlip & 2) != 0) {
                                transform |= 1;
                            }
                            sceneGraphics.drawRegion(images[overlayBase + overlayTile], 0, 0, 16, 16, transform, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                        }
                    } else {
                        enemyRecord.drawTile(sceneGraphics, overlayTile, drawX, drawY, overlayFlip);
                    }
                }
                drawX += 16;
                if (drawX >= 192) {
                    drawX -= 192;
                }
                tileIndex++;
            }
            tileIndex += rowSkip;
            drawY += 16;
            if (drawY >= 224) {
                drawY -= 224;
            }
        }
    }

    private static void drawClipped(int srcX, int srcY, int width, int height, int x, int y) {
        screenGraphics.setClip(x, y, width, height);
        // The clip stays set on screenGraphics after this call.
        screenGraphics.drawImage(sceneImage, x - srcX, y - srcY, 0);
    }

    private static void initTileImages() {
        int[][] rawFrames = new int[8][];
        rawFrames[0] = new int[3];
        rawFrames[0][0] = 0;
        rawFrames[0][1] = 0;
        rawFrames[0][2] = 1;
        rawFrames[1] = new int[133];
        rawFrames[1][130] = 13;
        rawFrames[1][131] = 10;
        rawFrames[1][132] = 1;
        // Copies a 13 x 10 block from backgroundImage2 into the first 130 ints. The last three
        // hold width, height and effect type, and the block is then doubled to 26 x 20.
        backgroundImage2.getRGB(rawFrames[1], 0, 13, 0, 0, 13, 10);
        rawFrames[1] = scaleTiles(rawFrames[1], 2);
        rawFrames[2] = new int[3];
        rawFrames[2][0] = 0;
        rawFrames[2][1] = 0;
        rawFrames[2][2] = 1;
        rawFrames[4] = new int[3];
        rawFrames[4][0] = 0;
        rawFrames[4][1] = 0;
        rawFrames[4][2] = 1;
        rawFrames[5] = new int[133];
        rawFrames[5][130] = 13;
        rawFrames[5][131] = 10;
        rawFrames[5][132] = 1;
        backgroundImage2.getRGB(rawFrames[5], 0, 13, 0, 10, 13, 10);
        rawFrames[5] = scaleTiles(rawFrames[5], 2);
        rawFrames[6] = new int[3];
        rawFrames[6][0] = 0;
        rawFrames[6][1] = 0;
        rawFrames[6][2] = 1;
        // Frames 0, 2, 4 and 6 are empty 0 x 0 frames. Frames 3 and 7 stay null, and
        // buildTileImages skips them.
        buildTileImages(rawFrames);
        startFrame(0, 2);
    }

    private static int[] scaleTiles(int[] src, int scale) {
        setMapSize(src);
        int newW = mapWidth * scale;
        int newH = mapHeight * scale;
        // Keeps the raw-frame layout: pixels, then width, height and the copied effect type. 13 x
        // 10 at scale 2 gives 26 x 20 and 523 ints.
        int[] scaled = new int[newW * newH + 3];
        scaled[newW * newH] = newW;
        scaled[newW * newH + 1] = newH;
        scaled[newW * newH + 2] = src[src.length - 1];

        for (int ty = 0; ty < mapHeight; ty++) {
            for (int tx = 0; tx < mapWidth; tx++) {
                int colour = src[tx + ty * mapWidth];
                int baseX = tx * scale;
                int baseY = ty * scale;
                for (int dy = 0; dy < scale; dy++) {
                    for (int dx = 0; dx < scale; dx++) {
                        scaled[baseX + dx + (baseY + dy) * newW] = colour;
                    }
                }
            }
        }
        return scaled;
    }

    private static void buildTileImages(int[][] rawFrames) {
        // Opaque colours are collected into a palette of at most 20 entries
        int[] palette = new int[20];
        int colourCount = 0;

        for (int fi = 0; fi < 8; fi++) {
            if (rawFrames[fi] != null) {
                setMapSize(rawFrames[fi]);
                frameTiles[fi] = new byte[mapWidth * mapHeight + 3];
                // Width and height are stored as bytes, so a side above 127 would read back
                // negative.
                frameTiles[fi][mapWidth * mapHeight] = (byte) mapWidth;
                frameTiles[fi][mapWidth * mapHeight + 1] = (byte) mapHeight;
                // The last int of a raw frame is its transition effect type, which advanceFrame
                // passes to fillCells.
                frameTiles[fi][mapWidth * mapHeight + 2] = (byte) rawFrames[fi][rawFrames[fi].length - 1];

                for (int ty = 0; ty < mapHeight; ty++) {
                    for (int tx = 0; tx < mapWidth; tx++) {
                        int colour = rawFrames[fi][tx + ty * mapWidth];
                        if ((colour & 0xFF000000) != 0) {
                            if (colourCount == 0) {
                                palette[colourCount] = colour;
                                frameTiles[fi][tx + ty * mapWidth] = (byte) colourCount;
                                colourCount++;
                            } else {
                                int ci;
                                for (ci = 0; ci < colourCount; ci++) {
                                    if (palette[ci] == colour) {
                                        break;
                                    }
                                }
                                // Once 20 colours are stored, a new colour is not added and its
                                // pixel keeps the default index 0.
                                if (ci < 20) {
                                    if (ci >= colourCount) {
                                        palette[ci] = colour;
                                        colourCount++;
                                    }
                                    frameTiles[fi][tx + ty * mapWidth] = (byte) ci;
                                }
                            }
                        } else {
                            frameTiles[fi][tx + ty * mapWidth] = -1;
                        }
                    }
                }
            }
        }

        // createRGBImage below reads 27 * 4 = 108 values, so loadTileFile must have produced at
        // least that many pixels first.
        int[] scratch = new int[pixelIndices.length];
        frameImages = new Image[colourCount * 3];

        for (int ci = 0; ci < colourCount; ci++) {
            fillPixels(scratch, palette[ci]);
            Image base = Image.createRGBImage(scratch, 27, 4, true);
            Image variant = Image.createImage(base, 0, 0, 9, 4, 0);
            // Each colour owns three consecutive slots, one per shade from setCell. All three
            // share one 9 x 4 image cut from the left of the tinted strip.
            frameImages[ci * 3 + 2] = variant;
            frameImages[ci * 3 + 1] = variant;
            frameImages[ci * 3 + 0] = variant;
        }

        // The loaded pixel data is released here, so loadTileFile has to run again before another
        // build.
        pixelIndices = null;
        alphaTable = null;
    }

    private static void advanceFrame() {
        // Waits until nextFrameTime unless the current frame has zero width or height.
        if (GameCanvas.elapsedTicks < nextFrameTime && mapWidth != 0 && mapHeight != 0) {
            return;
        }
        int nextIndex = nextFrameIndex();
        // The frame index moves on only when fillCells reports every cell replaced. The next
        // transition is then prepared from the new frame.
        if (fillCells(frameTiles[nextIndex], frameTiles[nextIndex][frameTiles[nextIndex].length - 1])) {
            nextFrameTime = GameCanvas.elapsedTicks + 50L;
            currentFrame = nextIndex;
            prepareFrame(frameTiles[currentFrame]);
        }
    }

    private static void drawFrame(byte[] frameData) {
        prepareFrame(frameData);
        for (int ty = 0; ty < 20; ty++) {
            for (int tx = 0; tx < 50; tx++) {
                if (tx < mapWidth && ty < mapHeight) {
                    setCell(tx, ty, frameData[tx + ty * mapWidth]);
                } else {
                    setCell(tx, ty, -1);
                }
            }
        }
    }

    public static void startFrame(int firstFrame, int frameCount) {
        nextFrameTime = GameCanvas.elapsedTicks + 50L;
        GameCanvas.frameStart = firstFrame;
        GameCanvas.frameCount = frameCount;
        currentFrame = GameCanvas.frameStart;
        drawFrame(frameTiles[currentFrame]);
    }

    private static void setMapSize(int[] data) {
        mapWidth = data[data.length - 3];
        mapHeight = data[data.length - 2];
    }

    private static void prepareFrame(byte[] data) {
        byte[] next;
        int w1;
        int h1;
        mapWidth = data[data.length - 3];
        mapHeight = data[data.length - 2];
        if ((next = GameCanvas.frameTiles[nextFrameIndex()]) != null) {
            w1 = next[next.length - 3];
            h1 = next[next.length - 2];
            // Taking the larger size of the current and next frame lets the transition also reach
            // cells that only the current frame covers.
            if (w1 < mapWidth) {
                w1 = mapWidth;
            }
            if (h1 < mapHeight) {
                h1 = mapHeight;
            }
            // From here barX counts the cells not yet replaced by fillCells.
            barX = w1 * h1;
            // Each entry packs a cell's x in the high byte and y in the low byte
            for (int cell = 0; cell < barX; cell++) {
                // cellOrder must hold w1 * h1 entries. With w1 = 26, cell 27 becomes x 1, y 1,
                // packed as 0x0101.
                cellOrder[cell] = (short) (cell % w1 << 8 | cell / w1 & 255);
            }
        }
    }

    private static int nextFrameIndex() {
        // Cycles through frameStart .. frameStart + frameCount - 1. With 0 and 2 it alternates 0,
        // 1, 0.
        if (currentFrame < frameStart + frameCount - 1) {
            return currentFrame + 1;
        }
        return frameStart;
    }

    private static boolean fillCells(byte[] nextFrame, int effectType) {
        byte mapW = nextFrame[nextFrame.length - 3];
        byte mapH = nextFrame[nextFrame.length - 2];
        // Only effect type 1 replaces cells, and the call returns true once none remain.
        if (effectType == 1) {
            // Replaces up to 30 randomly chosen cells per call
            for (int cell = 0; cell < 30; cell++) {
                if (barX <= 0) {
                    return true;
                }
                int iRand = randomRange(0, barX - 1);
                int i = cellOrder[iRand] >> 8 & 255;
                int j = cellOrder[iRand] & 255;
                if (i < mapW && j < mapH) {
                    setCell(i, j, nextFrame[i + j * mapW]);
                } else {
                    setCell(i, j, -1);
                }
                // Shifting the tail down removes the chosen cell, so each cell is picked once. A
                // 26 x 20 frame (520 cells) finishes on the 18th call.
                for (int k = iRand + 1; k < barX; k++) {
                    cellOrder[k - 1] = cellOrder[k];
                }
                barX--;
            }
        }
        return false;
    }

    private static void setCell(int x, int y, int colour) {
        if (colour != -1) {
            int shade = randomRange(0, 2);
            // Bits 5 and 6 hold the shade and bits 0..4 the palette index (below 20). drawGrid
            // unpacks them into frameImages[index * 3 + shade], and -1 stays as the empty marker.
            colour = shade << 5 | colour;
        }
        cellGrid[x + y * 50] = (byte) colour;
    }

    private static void drawGrid(int x, int y, boolean skewed) {
        try {
            int xStep;
            int yStep;
            if (skewed) {
                xStep = 6;
                yStep = 2;
            } else {
                xStep = 2;
                yStep = 3;
            }
            int drawX = x;
            int drawY = y;
            int idx = 0;
            for (int row = 0; row < 20; row++) {
                int curX = drawX;
                int curY = drawY;
                for (int col = 0; col < 50; col++) {
                    byte cell = cellGrid[idx + col];
                    if (cell != -1) {
                        // continue bypasses the step at the end of the loop, so the position is
                        // advanced here.
                        if (curX + 9 < 0 || curY + 24 >= 204) {
                            curX += 6;
                            curY -= 2;
                            continue;
                        }
                        // Each column moves 6 right and 2 up, so once a cell is past the right
                        // edge or above the top band, no later cell in this row can be visible.
                        if (curX >= 176 || curY + 4 < 24) {
                            break;
                        }
                        int frameIndex;
                        if (skewed) {
                            // The skewed grid always uses the middle shade.
                            frameIndex = ((cell & 31) >> 0) * 3 + 1;
                        } else {
                            frameIndex = ((cell & 31) >> 0) * 3 + ((cell & 224) >> 5);
                        }
                        screenGraphics.drawImage(frameImages[frameIndex], curX, curY, Graphics.TOP | Graphics.LEFT);
                    }
                    curX += 6;
                    curY -= 2;
                }
                drawX += xStep;
                drawY += yStep;
                idx += 50;
            }
        } catch (Exception e) {
        }
    }

    private static void loadTileFile(String path) throws Exception {
        DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream(path));
        in.skipBytes(8);
        int width = readUnsignedShortLE(in);
        int height = readUnsignedShortLE(in);
        in.skipBytes(10);
        in.readUnsignedByte();
        int colorTableSize = in.readUnsignedByte();
        int maskTray = colorTableSize - 1;
        // Afterwards shift is the bit length of colorTableSize - 1 and bitsNeeded is 2 to that
        // power, so the low shift bits hold a palette index. 16 colours give shift 4 and 5 colours
        // give shift 3.
        int bitsNeeded = 1;
        int shift = 0;
        while (maskTray != 0) {
            maskTray >>= 1;
            bitsNeeded <<= 1;
            shift++;
        }

        int[] colorComponents = new int[colorTableSize];
        int maxAlpha = 0;
        for (int i = 0; i < colorTableSize; i++) {
            int color = readIntLE(in);
            int alpha;
            // Entries whose top byte is zero are transparent. Otherwise bits 8..15 serve as the
            // alpha level.
            if ((color & ~0xFFFFFF) == 0) {
                alpha = -1;
            } else {
                alpha = (color & 0xFF00) >> 8;
                if (maxAlpha < alpha) {
                    maxAlpha = alpha;
                }
            }
            colorComponents[i] = alpha;
        }

        alphaTable = new int[colorTableSize];
        for (int i = 0; i < colorTableSize; i++) {
            if (colorComponents[i] == -1) {
                alphaTable[i] = -1;
            } else {
                // Rescales so the largest level becomes 256, full strength in fillPixels. With a
                // maximum of 200, a level of 100 maps to 128. If every entry is transparent, this
                // division is never reached.
                alphaTable[i] = colorComponents[i] * 256 / maxAlpha;
            }
        }

        in.skipBytes(4);
        int pixelIndex = 0;
        int numPixels = width * height;
        pixelIndices = new int[numPixels];
        while (pixelIndex < numPixels) {
            int packedByte = in.readUnsignedByte() & 0xFF;
            // Run-length packed: the high bits give the repeat count, the low bits the colour index
            int runLength = packedByte >> shift;
            // runLength-- >= 0 runs runLength + 1 times. With shift 4 the byte 0x35 writes index 5
            // four times.
            while (runLength-- >= 0) {
                pixelIndices[pixelIndex++] = packedByte & bitsNeeded - 1;
            }
        }
        in.close();
    }

    private static void fillPixels(int[] output, int color) {
        for (int i = 0; i < output.length; i++) {
            int colorIndex = pixelIndices[i];
            int alpha = alphaTable[colorIndex];
            if (alpha != -1) {
                // Red and blue are scaled together in one multiply and green separately. Colour
                // 0x204080 at alpha 128 gives 0x102040, and the result is always opaque.
                output[i] = 0xFF000000 | (color & 0xFF00FF) * alpha >> 8 & 0xFF00FF | (color & 0xFF00) * alpha >> 8;
            } else {
                output[i] = 0;
            }
        }
    }

    public static void initSparks() {
        for (int i = 0; i < 60; i++) {
            // nextInt() % 100 lies in -99..99, so x starts in -174..174, vertical speed in 1..11,
            // and drift in -1..7 until updateSparks clamps it.
            sparkX[i] = (short) (((random.nextInt() % 100) * 176) / 100);
            sparkY[i] = (short) (((random.nextInt() % 100) * 204) / 100);
            sparkVy[i] = (byte) (6 + ((random.nextInt() % 100) * 6) / 100);
            lookupTable[i] = (byte) (3 + ((random.nextInt() % 100) * 5) / 100);
            sparkColor[i] = randomRange(0, 16777215);
        }
    }

    private static void updateSparks() {
        int iRand = 0;
        int i;
        int j;
        if (barOffset > 1) {
            barOffset--;
        } else {
            // Wind holds for 121..279 calls and is then redrawn with barStep in -9..9.
            barOffset = 200 + (random.nextInt() % 100 * 80) / 100;
            barStep = random.nextInt() % 100 / 10;
        }
        for (i = 0; i < 60; i++) {
            // One random int feeds nine sparks, one decimal digit each. A negative int gives
            // digits down to -9, which also count as below 2.
            if (i % 9 == 0) {
                iRand = random.nextInt();
            }
            sparkY[i] += sparkVy[i];
            if (sparkY[i] > 204) {
                sparkY[i] = 0;
            }
            sparkX[i] += lookupTable[i] + barStep;
            if (sparkX[i] > 176) {
                sparkX[i] = 0;
            }
            // Negative wind can push x below zero, so x wraps at the left edge as well.
            if (sparkX[i] < 0) {
                sparkX[i] += 176;
            }
            j = iRand % 10;
            iRand /= 10;
            if (j > 8) {
                lookupTable[i]++;
            }
            if (j < 2) {
                lookupTable[i]--;
            }
            if (lookupTable[i] < 0) {
                lookupTable[i] = 0;
            }
            if (lookupTable[i] > 5) {
                lookupTable[i] = 4;
            }
            screenGraphics.setColor(sparkColor[i]);
            int width = randomRange(1, 4);
            int height = randomRange(1, 4);
            screenGraphics.fillRect(sparkX[i], sparkY[i], width, height);
        }
    }

    private static void renderWorld2() {
        resetPacket();
        Character.drawCount = 0;
        int unitTableSize;
        int playerX = 0;
        int playerY = 0;
        for (int n = 0; n < Character.entityCount; n++) {
            Character c = Character.entities[n];
            if (c != Character.excludedEntity && c.state != 3) {
                c.updateScreenPos(GameCanvas.cameraX, GameCanvas.cameraY);
                // The kind-2 entity is drawn at the anchor point. Its projected position is handed
                // to Character.ball after the loop.
                if (c.visible || c.kind == 2) {
                    // State 2 entities are drawn at once, ahead of the sorted list, so they end up
                    // beneath it.
                    if (c.state == 2) {
                        c.draw(GameCanvas.screenGraphics, GameCanvas.cameraX, GameCanvas.cameraY);
                    } else {
                        if (c.kind == 2) {
                            playerX = c.screenX;
                            playerY = c.screenY;
                            c.screenX = Character.anchorX;
                            c.screenY = Character.anchorY;
                            if (Unit.offsetBallUp) {
                                c.screenY--;
                            }
                        }
                        if (GameCanvas.gameMode == 2 && c.kind == 0) {
                            Unit unit = (Unit) c;
                            if (c == Character.excludedEntity || unit.profile.role == 1 && unit.action != 0) {
                                continue;
                            }
                        }
                        // Insert into the draw list, sorted by screen y
                        for (unitTableSize = 0; unitTableSize < Character.drawCount; unitTableSize++) {
                            // Using >= puts a newcomer ahead of entries with the same y, so it is
                            // drawn beneath them.
                            if (Character.drawOrder[unitTableSize].screenY >= c.screenY) {
                                break;
                            }
                        }
                        int jk = Character.drawCount;
                        while (jk > unitTableSize) {
                            Character.drawOrder[jk] = Character.drawOrder[jk - 1];
                            jk--;
                        }
                        Character.drawOrder[unitTableSize] = c;
                        Character.drawCount++;
                    }
                }
            }
        }
        Character.ball.screenX = playerX;
        Character.ball.screenY = playerY;
        if (Character.ball.posX > 135168 || Character.ball.posX < -135168) {
            int playerIndex = -1;
            int unitIdx = -1;
            int j3 = 0;
            while (j3 < Character.drawCount) {
                Character c = Character.drawOrder[j3];
                if (c.kind == 3) {
                    playerIndex = j3;
                } else if (c.kind == 2) {
                    unitIdx = j3;
                }
                j3++;
            }
            // Beyond ±135168 on x, the entries are reordered so that Character.ball is drawn after
            // the kind-3 entry exactly when isBallOnTop is true.
            if (playerIndex != -1 && unitIdx != -1) {
                if (playerIndex < unitIdx) {
                    if (!Character.isBallOnTop()) {
                        // The entry at unitIdx is dropped, and Character.ball takes the kind-3
                        // entry's place, which pushes that entry one later.
                        for (int jk = unitIdx; jk > playerIndex; jk--) {
                            Character.drawOrder[jk] = Character.drawOrder[jk - 1];
                        }
                        Character.drawOrder[playerIndex] = Character.ball;
                    }
                } else if (Character.isBallOnTop()) {
                    // The entries between shift down one, and Character.ball lands in the kind-3
                    // entry's old place, after it.
                    for (int jk = unitIdx; jk < playerIndex; jk++) {
                        Character.drawOrder[jk] = Character.drawOrder[jk + 1];
                    }
                    Character.drawOrder[playerIndex] = Character.ball;
                }
            }
        }
        if (fading) {
            int fadeX = (GameState.teamA.facingRight) ? 135168 : -135168;
            // Interpolates across rangeStart..rangeEnd: cellHeight 9 gives rangeStart and 70 gives
            // rangeEnd.
            int fadeY = Unit.rangeStart + ((Unit.rangeEnd - Unit.rangeStart) * (GameCanvas.cellHeight - 9)) / 61;
            Character.markerEntity.setAnimation((GameState.teamA.facingRight) ? 33 : 34, true);
            projectPoint(fadeX, fadeY, 0);
            // levelCount and mapY are read as the screen position after projectPoint.
            Character.markerEntity.screenX = GameCanvas.levelCount;
            Character.markerEntity.screenY = GameCanvas.mapY;
            Character.markerEntity.draw(GameCanvas.screenGraphics, GameCanvas.cameraX, GameCanvas.cameraY);
        }
        for (int jk = 0; jk < Character.drawCount; jk++) {
            if (Character.drawOrder[jk].kind == 2 && ((
                    Character.trailEnabled && GameCanvas.bannerActive && Unit.activeUnit.profile.mode == 0
            ) || GameCanvas.overlayActive)) {
                // Draw the trail from the recorded positions, then restore the current state
                Character.drawingTrail = true;
                Character c = Character.drawOrder[jk];
                int x = c.posX;
                int y = c.posY;
                int z = c.posZ;
                int cIndex = c.animation;
                int rIndex = c.animFrame;
                for (int t = 0; t < Character.trailLength && Character.moveType != 7; t++) {
                    int l = t;
                    // Each trail entry takes trailStride ints, with x, y and z first.
                    c.posX = Character.trailHistory[l * Character.trailStride];
                    c.posY = Character.trailHistory[l * Character.trailStride + 1];
                    c.posZ = Character.trailHistory[l * Character.trailStride + 2];
                    if (
                            (Character.moveType == 9 && (Unit.activeUnit.skillFlags & 4) != 0)
                            || (Character.moveType == 1 && (Unit.activeUnit.skillFlags & 2) != 0)
                            || (Character.moveType == 2 && (Unit.activeUnit.skillFlags & 2) != 0)
                            || (Unit.secondaryUnit != null && (Unit.secondaryUnit.skillFlags & 16) != 0)
                            || GameCanvas.overlayActive
                    ) {
                        // Trail animations count down: with trailLength 3 they are 7, 6, 5 here
                        // and 3, 2, 1 otherwise.
                        c.setAnimation(5 + Character.trailLength - t - 1, true);
                    } else {
                        c.setAnimation(1 + Character.trailLength - t - 1, true);
                    }
                    c.updateScreenPos(GameCanvas.cameraX, GameCanvas.cameraY);
                    c.draw(GameCanvas.screenGraphics, GameCanvas.cameraX, GameCanvas.cameraY);
                }
                c.posX = x;
                c.posY = y;
                c.posZ = z;
                c.setAnimation(0, true);
                // The saved animation and frame are written back after setAnimation, so the draw
                // below shows the entity as it was.
                c.animation = cIndex;
                c.animFrame = rIndex;
                c.updateScreenPos(GameCanvas.cameraX, GameCanvas.cameraY);
                Character.drawingTrail = false;
            }
            Character.drawOrder[jk].draw(GameCanvas.screenGraphics, GameCanvas.cameraX, GameCanvas.cameraY);
        }
        if (GameCanvas.overlayActive) {
            // Drawn after the sorted list so it appears on top. It is switched off once finished.
            Character.overlayEntity.draw(GameCanvas.screenGraphics, GameCanvas.cameraX, GameCanvas.cameraY);
            Character.overlayEntity.update();
            if (((Character) Character.overlayEntity).finished) {
                GameCanvas.overlayActive = false;
            }
        }
        if (GameCanvas.pendingRedraw) {
            for (int i = 0; i < Character.entityCount; i++) {
                Character c = Character.entities[i];
                if (c.kind == 2) {
                    // Faster movement is updated more often
                    int speedSum = Math.abs(c.velX) + Math.abs(c.velY) + Math.abs(c.velZ);
                    if (speedSum > 1024) {
                        speedSum = 1024;
                    }
                    // With speed capped at 1024, delay runs from 10 down to -6. Below a speed of
                    // 192 the delay is 8 or more and the entity is not updated here; at 640 it
                    // updates every call. physicsCounter is shared by all kind-2 entities.
                    int delay = 10 - (speedSum >> 6);
                    if (physicsCounter++ >= delay && delay < 8) {
                        physicsCounter = 0;
                        c.update();
                    }
                } else if (c.state != 3) {
                    c.update();
                }
            }
        }
        flushPacket();
    }

    private static void drawSpriteSlots() {
        Sprite sprite = Sprite.imageCache[8];
        int totalParts = sprite.indexBytes[0] & 255;

        for (int slot = 0; slot < 5; slot++) {
            int base = slot * 4;
            if (spriteSlots[base] < 0) {
                continue;
            }

            int dx = spriteSlots[base + 2] - cameraX;
            int dy = spriteSlots[base + 3] - cameraY;

            // Allows a 20-pixel margin around the 176 x 204 view.
            if (dx + 20 >= 0 && dx - 20 <= 176 && dy + 20 >= 0 && dy - 20 <= 204) {
                // Slots are four ints: flags, part, x, y. A negative flags value marks the slot
                // free; otherwise bits 6 and 7 give the transform and bits 0..5 the frame.
                int rot = (spriteSlots[base + 0] & 192) >> 6;
                int frame = spriteSlots[base + 0] & 63;

                // The part only advances while the slot is on screen, and it stops at the last
                // part.
                if (spriteSlots[base + 1] < totalParts - 1) {
                    spriteSlots[base + 1]++;
                }
                sprite.drawFrameAt(screenGraphics, frame, spriteSlots[base + 1], dx, dy, rot, 0, 0);
            }
        }
    }

    private static void clearSpriteSlots() {
        for (int slot = 0; slot < 5; slot++) {
            spriteSlots[slot * 4] = -1;
        }
        // Each team needs at least 11 members.
        for (int unit = 0; unit < 11; unit++) {
            GameState.teamA.members[unit].linkIndex = -1;
            GameState.teamB.members[unit].linkIndex = -1;
        }
    }

}
