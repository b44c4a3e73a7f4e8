import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Drawing routines for the board, the perspective view, the scrolling banner,
// the intro screen and the text helpers.
public final class GameCanvas extends Canvas implements Runnable {
    public static long elapsedTicks = 0;
    public static long elapsedTime = 0;
    public static int screenState = 1;
    public static int blinkCounter = 0;
    public static short[] shortTable;
    public static int[][] layouts;
    public static int state;
    public static int frameDelay;
    public static boolean autoMoveFlag;
    public static int animFrame3;
    public static int bannerOffsetY;
    public static int bannerX;
    public static int activeIndex;
    public static int slideOffset;
    public static int[][] polyX;
    public static int[][] polyY;
    public static int cursorScreenX;
    public static int cursorScreenY;
    public static int animTick;
    public static boolean demoMode;
    public static int lastKey;
    public static int cameraX2;
    public static int cameraY2;
    public static int lastCursor;
    public static int leftEdge;
    public static int animFrame;
    public static int animSpeed;
    public static int bottomLeftX;
    public static int animTick3;
    public static int boardHeight;
    public static final int letterBase;
    public static int levelA;
    public static byte[] bitIndex;
    public static byte[] bitOrder;
    public static String[] characterNames;
    public static byte[][] entryFlags;
    public static boolean helpShown;
    private static Graphics screenGraphics;
    private static boolean cursorHidden = false;
    private static int phase; // vertical hex offset factor, scaled by 256
    private static int cosScale; // horizontal hex offset factor, scaled by 256
    private static Image[] iconImages;
    private static Image cursorImage;
    private static Image backgroundImage2;
    private static int selectedIndex;
    private static int comboCount;
    private static int boardChoice;

    /**
     * Cells are 6 px wide and the frame is 62 px, so 10 cells fill it. Any extra cells are
     * clipped.
     */
    private static void drawProgressBar(int x, int y, int dir, int count) {
        // Style 0 ramps from blue toward cyan and style 1 from yellow toward red, shifting the
        // green channel 0x18 per cell.
        int color = dir == 0 ? 0xFF : 0xFFFF00;
        int step = dir == 0 ? 0x1800 : -0x1800;
        screenGraphics.setClip(x - 1, y - 1, 63, 8);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(x, y, 61, 6);
        for (int i = 0; i < count; i++) {
            screenGraphics.setColor(color + i * step);
            screenGraphics.fillRect(x + i * 6, y, 6, 6);
            screenGraphics.setColor(0);
            screenGraphics.drawRect(x + i * 6, y, 6, 5);
        }
        screenGraphics.setColor(0xFFFFFF);
        screenGraphics.drawRect(x - 1, y - 1, 62, 7);
    }

    private static void drawItemList(Graphics graphics, int left, int top, int count, int selected, int[] ids, int offsetX, boolean showBox) {
        graphics.setClip(0, 0, 176, 204);
        // In state 101 only a 7-row window starting at frameDelay is drawn.
        int startRow = state == 101 ? frameDelay : 0;
        for (int row = startRow; row < (state == 101 ? startRow + 7 : count); row++) {
            // A change of selection restarts the pointer in mode 3.
            if (comboCount != selectedIndex) {
                comboCount = selectedIndex;
                Animations.pointer.cursorMode = 3;
            }
            if (row == selectedIndex) {
                if (Animations.pointer.cursorMode != 2) {
                    Animations.pointer.refresh();
                }
            }
            Animations.pointer.sprite.draw(graphics, 50, top + 5, false, false, row == selectedIndex ? Animations.pointer.cursorMode : 3, 0);

            boolean crossCursor;
            if (crossCursor = (state == 101 && row == 5 && !helpShown)) {
                // The cursor image is visible for four counts out of every eight.
                if (!cursorHidden && blinkCounter % 8 >= 4) {
                    graphics.setClip(left + 110 + slideOffset, top + 5 - 2, 21, 9);
                    graphics.drawImage(cursorImage, left + 110 + slideOffset, top + 5 - 2, 0);
                }
            }
            if (selected == row) {
                // the selected row is only drawn while the pointer is in mode 1 or 2
                if (Animations.pointer.cursorMode == 1 || Animations.pointer.cursorMode == 2) {
                    drawLocalizedText(graphics, ids[row], left + offsetX, top + 5 - 1, 1, 0, 1);
                }
            } else {
                drawLocalizedText(graphics, ids[row], left + offsetX, top + 5, 1, 0, crossCursor ? 3 : 0);
            }
            if (showBox) {
                // In state 120 the box is drawn only on the first three rows, or only on row 0
                // when there are two rows.
                if (state == 120 && (row > 2 || (count == 2 && row > 0))) {
                    continue;
                }
                graphics.setColor(0);
                graphics.drawRect(114, top - 1, 61, 14);
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(115, top, 60, 13);
                if (row == selectedIndex) {
                    drawEngineSound(144, top - 4, 18, 1);
                }
            }

            top += 19;
        }
    }

    private static void drawBackground() {
        screenGraphics.setClip(0, 0, 176, 204);
        for (int i = 0; i < 7; i++) {
            screenGraphics.setColor(0xFFCC44 - i * 0x000B0B);
            screenGraphics.drawLine(0, 204 - i, 176, 204 - i);
        }
    }

    private static void drawBevelRect(int x, int y, int w, int h, int r, int color, int style) {
        // The clip extends past w and h so that the shadow lines at w + 1 and h + 1 show.
        screenGraphics.setClip(x - 1, y - 1, w + 3, h + 5);
        screenGraphics.setColor(color);
        screenGraphics.fillRect(x + r, y, w - r, h);
        screenGraphics.fillRect(x, y + r, w, h - r);
        // The two rects leave an r by r notch at the top left, and the triangle fills half of it
        // to make a chamfer.
        screenGraphics.fillTriangle(x + r, y, x, y + r, x + r, y + r);

        if (style == 0) screenGraphics.setColor(0);
        else screenGraphics.setColor(0x88C313);
        screenGraphics.drawLine(x + r, y, x + w, y);
        screenGraphics.drawLine(x + r, y, x, y + r);

        screenGraphics.drawLine(x, y + r, x, y + h);
        screenGraphics.drawLine(x + w, y, x + w, y + h);
        screenGraphics.drawLine(x, y + h, x + w, y + h);
        screenGraphics.setColor(0x545151);
        if (style == 1) {
            screenGraphics.drawLine(x + w + 1, y + 1, x + w + 1, y + h);
            screenGraphics.drawLine(x + 1, y + h + 1, x + w + 1, y + h + 1);
        }

        // Restores the full-screen clip for the callers.
        screenGraphics.setClip(0, 0, 176, 204);
    }

    // Six-axis chart: labels at the corners, filled hexagon, grid and diagonals.
    private static void drawHexStats(byte flags, int cx, int cy, int radius, boolean wide) {
        // Vertices run clockwise from the top: 0 top, 1 upper right, 2 lower right, 3 bottom, 4
        // lower left, 5 upper left. The results go into slot 0 of polyX and polyY.
        polyY[0][0] = cy - radius;
        polyX[0][1] = cx + (radius * cosScale >> 8);
        polyX[0][2] = polyX[0][1];
        int[] xs = polyX[0];
        xs[3] = cx;
        xs[0] = cx;
        polyY[0][1] = cy - (radius * phase >> 8);
        polyY[0][5] = polyY[0][1];
        polyY[0][2] = cy + (radius * phase >> 8);
        polyY[0][4] = polyY[0][2];
        polyY[0][3] = cy + radius;
        polyX[0][4] = cx - (radius * cosScale >> 8);
        polyX[0][5] = polyX[0][4];

        drawLocalizedText(screenGraphics, 77 + (wide ? 2 : 0), polyX[0][0], polyY[0][0] - 6, 2, 1, (flags & 1) == 0 ? 0 : 1);
        drawLocalizedText(screenGraphics, 75, polyX[0][1] + 1, polyY[0][1] - 6, 2, 0, (flags & 8) == 0 ? 0 : 1);
        drawLocalizedText(screenGraphics, 332, polyX[0][2] + 1, polyY[0][2] + 3, 2, 0, (flags & 16) == 0 ? 0 : 1);
        drawLocalizedText(screenGraphics, 78, polyX[0][3], polyY[0][3] + 3, 2, 1, (flags & 2) == 0 ? 0 : 1);

        drawLocalizedText(screenGraphics, 333, polyX[0][4] - 1, polyY[0][4] + 3, 2, 2, (flags & 32) == 0 ? 0 : 1);
        drawLocalizedText(screenGraphics, 76 + (wide ? 0 : 4), polyX[0][5] - 1, polyY[0][5] - 6, 2, 2, (flags & 4) == 0 ? 0 : 1);

        screenGraphics.setColor(0x373838);
        screenGraphics.setClip(0, 0, 176, 204);
        // Fan triangulation from vertex 0 fills the hexagon with four triangles.
        for (int i = 1; i < polyX[0].length - 1; i++) {
            screenGraphics.fillTriangle(polyX[0][0], polyY[0][0], polyX[0][i], polyY[0][i],
                    polyX[0][i + 1], polyY[0][i + 1]);
        }

        // Rounds the radius down to a multiple of 6; for example, 40 becomes 36.
        drawHexGrid(cx, cy, radius / 6 * 6);
        screenGraphics.setColor(0xBFC1BF);
        // Joins each vertex to the opposite one, i to i + 3.
        for (int i = 0; i < polyX[0].length >> 1; i++) {
            screenGraphics.drawLine(polyX[0][i], polyY[0][i], polyX[0][i + 3], polyY[0][i + 3]);
        }
    }

    // Short tick marks at four steps along each of the six axes.
    private static void drawHexGrid(int cx, int cy, int radius) {
        int[] xso = new int[6];
        int[] yso = new int[6];

        xso[0] = cx;
        yso[0] = cy - radius;
        xso[1] = cx + (radius * cosScale >> 8);
        xso[2] = xso[1];
        yso[1] = cy - (radius * phase >> 8);
        yso[5] = yso[1];
        xso[4] = cx - (radius * cosScale >> 8);
        xso[3] = cx;
        yso[3] = cy + radius;
        yso[2] = cy + (radius * phase >> 8);
        xso[5] = xso[4];
        yso[4] = yso[2];

        screenGraphics.setColor(0xBFC1BF);

        for (int i = 0; i < xso.length; i++) {
            // j 0 is the axis tip, and later ticks fall at 3/4, 2/4 and 1/4 of it. The multiply
            // comes before the divide, so 36 * 3 / 4 gives 27.
            for (int j = 0; j < 4; j++) {
                // Ticks on the vertical axes are horizontal. The others are tilted one pixel, with
                // opposite signs on the two diagonals.
                int jj = i == 0 || i == 3 ? 0 : i == 1 || i == 4 ? -1 : 1;
                screenGraphics.drawLine(cx + (xso[i] - cx) * (4 - j)/4 - 1, cy + (yso[i] - cy) * (4 - j)/4 + jj,
                        cx + (xso[i] - cx) * (4 - j)/4 - -1, cy + (yso[i] - cy) * (4 - j)/4 - jj);
            }
        }
    }

    /**
     * An entry of 4 puts a vertex on the centre, and each step lower moves it out by radius. For
     * example, entry 1 with radius 6 lies 18 px out.
     */
    private static void drawPolygonShape(int cx, int cy, int radius, byte[] table, int base, int slot, int color) {
        Object backup = null;

        byte[] so;
        // Tables are told apart by identity rather than content: only these two use the bitIndex
        // axis order.
        if (table == entryFlags[0] || table == entryFlags[1]) so = bitIndex;
        else so = bitOrder;
        byte entry;
        byte entry2;
        byte entry3;
        byte entry4;
        byte entry5;
        byte entry6;
        entry = table[base + so[0]];
        entry2 = table[base + so[1]];
        entry3 = table[base + so[2]];
        entry4 = table[base + so[3]];
        entry5 = table[base + so[4]];
        entry6 = table[base + so[5]];

        polyX[slot][0] = cx;
        polyY[slot][0] = cy - (4 - entry) * radius;

        polyX[slot][1] = cx + ((4 - entry4) * radius * cosScale >> 8);
        polyY[slot][1] = cy - ((4 - entry4) * radius * phase >> 8);

        polyX[slot][2] = cx + ((4 - entry5) * radius * cosScale >> 8);
        polyY[slot][2] = cy + ((4 - entry5) * radius * phase >> 8);

        polyX[slot][3] = cx;
        polyY[slot][3] = cy + (4 - entry2) * radius;

        polyX[slot][4] = cx - ((4 - entry6) * radius * cosScale >> 8);
        polyY[slot][4] = cy + ((4 - entry6) * radius * phase >> 8);

        polyX[slot][5] = cx - ((4 - entry3) * radius * cosScale >> 8);
        polyY[slot][5] = cy - ((4 - entry3) * radius * phase >> 8);

        screenGraphics.setColor(color);
        // The modulo makes the last edge close from vertex 5 back to vertex 0. Every slot is
        // assumed to have as many vertices as slot 0.
        for (int i = 0; i < polyX[0].length; i++) {
            screenGraphics.drawLine(polyX[slot][i % polyX[0].length], polyY[slot][i % polyX[0].length],
                    polyX[slot][(i + 1) % polyX[0].length], polyY[slot][(i + 1) % polyX[0].length]);
        }
    }

    /**
     * Draws a 3 x 3 square with an outline on each side and the corners left open.
     */
    private static void drawCrosshair(int x, int y, int fill, int line) {
        screenGraphics.setColor(fill);
        screenGraphics.fillRect(x, y, 3, 3);
        screenGraphics.setColor(line);
        screenGraphics.drawLine(x - 1, y, x - 1, y + 2);
        screenGraphics.drawLine(x + 3, y, x + 3, y + 2);
        screenGraphics.drawLine(x, y - 1, x + 2, y - 1);
        screenGraphics.drawLine(x, y + 3, x + 2, y + 3);
    }

    private static void drawScrollStripe(int targetX, int y, int start, int span, int gap) {
        // The frame count since start picks the phase. From 0 to span the stripe slides in from
        // the right. At span + 2 the position snaps to targetX. From gap to span + gap it slides
        // off to the right. Where these ranges overlap, the first one wins.
        if (animFrame3 - start < span + 1 && animFrame3 - start >= 0) {
            screenGraphics.setClip(0, y - 1, 176, 2);
            screenGraphics.setColor(0xFFFFFF);
            screenGraphics.drawLine(176 - bannerX, y, 176 - bannerX + 70, y);
            if (176 - bannerX - 1 > targetX) {
                // Each frame moves half the distance to the target. For example, targetX 40 gives
                // steps of 68, with the line at 176, then 108, then 40.
                bannerX += (176 - targetX) >> 1;
            }
        } else if (animFrame3 - start > span + 1 && animFrame3 - start < span + 3) {
            bannerX = targetX;
        } else if (animFrame3 - start < span + gap + 1 && animFrame3 - start >= gap) {
            screenGraphics.setClip(0, y - 1, 176, 2);
            screenGraphics.setColor(0xFFFFFF);
            screenGraphics.drawLine(bannerX, y, bannerX + 70, y);
            if (bannerX < 176) {
                bannerX += (176 - targetX) >> 1;
            }
        }

        // animFrame3 is shared with drawSlidingLines, so calling both in one frame advances it
        // twice. resetAnim restarts the sequence.
        animFrame3++;
    }

    private static void drawSlidingLines(int y, int height, int limit, int color) {
        if (animFrame3 > limit + 20) return;

        // The band closes by height/8 per frame over the five frames before limit.
        int step = (height >> 1) / 4;
        screenGraphics.setClip(0, y, 176, height + 1);
        screenGraphics.setColor(0);
        if (animFrame3 < limit) {
            // The lines grow 36 px per frame from opposite sides and span 176 px by frame 5, which
            // is when the fill starts.
            screenGraphics.drawLine(0, y + bannerOffsetY, animFrame3 * 36, y + bannerOffsetY);
            screenGraphics.drawLine(176 - animFrame3 * 36, y + height - bannerOffsetY, 176, y + height - bannerOffsetY);
        } else {
            screenGraphics.drawLine(bannerX, y + height / 2, 176, y + height / 2);
        }
        if (animFrame3 > 4) {
            screenGraphics.setColor(color);
            screenGraphics.fillRect(0, y + 1 + bannerOffsetY, 176, height - 1 - bannerOffsetY * 2);
            if (animFrame3 > limit - 6 && animFrame3 < limit) {
                bannerOffsetY += step;
            }
            if (animFrame3 > limit) {
                // After limit the middle line is pushed right 88 px per frame, so it is gone two
                // frames later.
                bannerX += 88;
            }
        }

        animFrame3++;
    }

    /**
     * Derives a trapezoid whose top and bottom edges are both centred on left + width / 2. For
     * example, left 0, top 20, width 176, height 120 give a top edge at y 35 from x 40 to 136 and
     * a bottom edge at y 130 from 5 to 171.
     */
    private static void setPanelBounds(int left, int top, int width, int height) {
        lastKey = left + 0;
        cameraX2 = top;
        cameraY2 = width;
        lastCursor = height;

        leftEdge = lastKey + 40;
        animFrame = cameraX2 + 15;
        animSpeed = cameraY2 - 80;
        bottomLeftX = lastKey + 5;
        animTick3 = cameraX2 + lastCursor - 10;
        boardHeight = cameraY2 - 10;
    }

    private static void drawItemRows() {
        for (int i = 0; i < 11; i++) {
            Unit unit = Match.teams[0].units[i];
            final int iconIndex = unit.iconIndex;
            // Unary minus binds before the shift, so the negated row value is multiplied by 32,
            // the same unit as the column.
            updateProjection(0, -((unit.row + 16)/2 - 16) << 5, unit.col << 5);
            if (Match.currentTeam.units[i].status == 0) drawIcon(cursorScreenX, cursorScreenY, iconIndex, i == selectedIndex && (!autoMoveFlag || demoMode));
        }
    }

    // Maps a board position to screen coordinates inside the perspective panel.
    private static void updateProjection(int unit, int yOffset, int scale) {
        // Opposing units are mirrored in screen state 4: depth 528 becomes 0 and 0 becomes 528, so
        // the far edge swaps with the near one.
        int adjusted = unit != Match.activeUnit && screenState == 4 ? 528 - yOffset : yOffset;
        // Maps yOffset 0..528 linearly onto 0..span, where span is animTick3 - animFrame. For
        // example, span 100 and yOffset 264 give depth 50. The span must not be zero, so
        // setPanelBounds must not get a height of 25.
        int depth = ((animTick3 - animFrame) * 2 * adjusted) / (1056);
        // Interpolates the edge width between the top (animSpeed) and the bottom (boardHeight) by
        // depth, then scales it by scale/336.
        int size = (((boardHeight * depth + animSpeed * (animTick3 - animFrame - depth)) / (animTick3 - animFrame)) * 2 * scale) / 672;
        // Offsets from the panel centre, which is also the centre of both trapezoid edges.
        cursorScreenX = lastKey + (cameraY2 >> 1) + (size >> 1);
        cursorScreenY = animFrame + depth;
    }

    private static void drawPerspectiveFrame(int unit, int x, int y, int width, int height) {
        screenGraphics.setClip(x, y, width, height);
        if (backgroundImage2 != null && screenState == 4) {
            drawNamedBox(35, cameraX2 + 1, characterNames[unit], 1, 1, false, true);

            drawCarIcon(unit, 42, cameraX2 - 7);
        }
        screenGraphics.setColor(0xFFFFFF);
        screenGraphics.setClip(x, y, width, height);
        screenGraphics.drawLine(leftEdge, animFrame, leftEdge + animSpeed, animFrame);
        screenGraphics.drawLine(bottomLeftX, animTick3, bottomLeftX + boardHeight, animTick3);
        screenGraphics.drawLine(leftEdge, animFrame, bottomLeftX, animTick3);
        screenGraphics.drawLine(leftEdge + animSpeed, animFrame, bottomLeftX + boardHeight, animTick3);

        // updateProjection returns its result in shared statics, so each point is copied to locals
        // before the next call overwrites it.
        updateProjection(unit, 466, -84);
        final int px1 = cursorScreenX;
        final int py1 = cursorScreenY;
        updateProjection(unit, 528, -84);
        // The end y is the edge that depth 528 lands on: the bottom for the active unit, the top
        // for the others.
        screenGraphics.drawLine(px1, py1, cursorScreenX, unit == Match.activeUnit ? animTick3 : animFrame);

        updateProjection(unit, 466, 84);
        screenGraphics.drawLine(px1, py1, cursorScreenX, cursorScreenY);
        final int px2 = cursorScreenX;
        final int py2 = cursorScreenY;
        updateProjection(unit, 528, 84);
        screenGraphics.drawLine(px2, py2, cursorScreenX, unit == Match.activeUnit ? animTick3 : animFrame);

        updateProjection(unit, 360, -177);
        final int px3 = cursorScreenX;
        final int py3 = cursorScreenY + (unit == Match.activeUnit ? 0 : -5);
        // The arc width is twice the gap to the centre x, so the arc stays symmetric about the
        // panel centre.
        if (unit == Match.activeUnit) screenGraphics.drawArc(px3 + 20, py3 - 5, 2 * (lastKey + (cameraY2 >> 1) - px3 - 20), 10, 0, 180);
        else screenGraphics.drawArc(px3 + 13, py3 - 5, 2 * (lastKey + (cameraY2 >> 1) - px3 - 13), 10, 0, -180);

        updateProjection(unit, 528, -177);
        screenGraphics.drawLine(px3, py3, cursorScreenX, unit == Match.activeUnit ? animTick3 : animFrame);

        updateProjection(unit, 360, 177);
        screenGraphics.drawLine(px3, py3, cursorScreenX, cursorScreenY + (unit == Match.activeUnit ? 0 : -5));
        final int px4 = cursorScreenX;
        final int py4 = cursorScreenY + (unit == Match.activeUnit ? 0 : -5);

        updateProjection(unit, 528, 177);
        screenGraphics.drawLine(px4, py4, cursorScreenX, unit == Match.activeUnit ? animTick3 : animFrame);
        if (unit == Match.activeUnit) screenGraphics.drawArc(lastKey + (cameraY2 >> 1) - 20, animFrame - 10, 40, 20, 0, -180);
        else screenGraphics.drawArc(lastKey + (cameraY2 >> 1) - 30, animTick3 - 15, 60, 30, 0, 180);
    }

    private static void drawBackgroundTiles() {
        screenGraphics.setColor(0xFFFFFF);
        screenGraphics.setClip(0, 0, 176, 204);
        screenGraphics.drawImage(iconImages[0], 0, 0, 0);
        screenGraphics.drawImage(iconImages[1], 88, 0, 0);
        screenGraphics.drawImage(iconImages[2], 0, 102, 0);
        screenGraphics.drawImage(iconImages[3], 88, 102, 0);
    }

    private static void drawIntroScreen() {
        screenGraphics.setClip(0, 0, 176, 204);

        screenGraphics.setColor(0xD7EBB0);
        screenGraphics.fillRect(0, 42, 176, 120);

        screenGraphics.setColor(0xE3F1B0);
        screenGraphics.fillRect(0, 52, 176, 100);

        if (animTick > 49) {
            screenGraphics.setColor(0xFF6200);
            screenGraphics.drawLine(0, 42, 176, 42);
            screenGraphics.drawLine(0, 161, 176, 161);

            screenGraphics.setColor(0);
            screenGraphics.drawLine(0, 42 + 1, 176, 42 + 1);
            screenGraphics.drawLine(0, 161 + 1, 176, 161 + 1);
        }

        // Intro timeline: animation 15 runs to tick 8, the title shows from 8 to 44, animation 16
        // starts at 45, the border appears after 49, the sprite shows until 55, and the label
        // shows after 56.
        if (animTick == 0) Animations.intro.play(15, true);
        if (animTick < 56) Animations.intro.sprite.draw(screenGraphics, 88, 102, false, false, Animations.intro.cursorMode, 0);

        if (animTick < 8 || (animTick < 56 && animTick > 45)) Animations.intro.refresh();
        else if (animTick == 45) Animations.intro.play(16, true);

        // Each offset is held for two ticks, so the title sways ±2 px over a 16-tick cycle.
        byte[] wobble = new byte[]{0, 1, 2, 1, 0, -1, -2, -1};
        if (animTick < 45 && animTick >= 8) {
            drawAvatar(boardChoice, 0);
            drawText(getString(27 + boardChoice) + "^" + getString(352), 88 + wobble[(animTick / 2 % 8)], 37, 10, 1, 1, -1);
        }
        if (animTick > 56) {
            drawLabel(getString(193));

        }
        animTick++;
    }

    /**
     * Clears the counters shared by drawScrollStripe and drawSlidingLines before a new sequence.
     */
    public static void resetAnim() {
        animFrame3 = 0;
        bannerX = 0;
        bannerOffsetY = 0;
    }

    /**
     * Only the first occurrence is replaced; for example, "x^y^" with '^' and "ab" gives "xaby^".
     * The text is returned unchanged if the character is absent.
     */
    public static String replaceCharAt(String text, char target, String replacement) {
        StringBuffer buffer = new StringBuffer(text);
        int index;
        if ((index = text.indexOf(target)) != -1) {
            buffer.deleteCharAt(index);
            return buffer.insert(index, replacement).toString();
        }
        return text;
    }

    public static String replaceCharAt(int id, char target, String replacement) {
        return replaceCharAt(getString(id), target, replacement);
    }

    public static String replaceCharAt(String text, char target, int id) {
        return replaceCharAt(text, target, getString(id));
    }

    public static String replaceCharAt(int id, char target, int otherId) {
        return replaceCharAt(getString(id), target, getString(otherId));
    }
}
