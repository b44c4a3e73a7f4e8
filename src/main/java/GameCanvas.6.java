import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

    public static long elapsedTicks = 0L;
    public static long elapsedTime = 0L;
    private static long timers[] = new long[5];
    public static int screenState = 1;
    public static int blinkCounter = 0;
    public static boolean soundOn = true;
    private static Graphics screenGraphics;
    public static boolean pendingRedraw;
    public static short shortTable[];
    public static int tempBuffer[];
    private static int cursorCol;
    private static int colorCache[];
    private static byte buffer[];
    public static int state;
    public static int nextState;
    private static boolean flagE;
    private static boolean flagF;
    public static int frameDelay;
    private static Image backgroundImage;
    private static Image buttonImage;
    private static Sprite listFont;
    private static Sprite banner;
    public static Graphics backBuffer;
    private static int animTick2;
    private static int indexTable[];
    public static byte cellIndex[];
    public static int extraSlots;
    public static int defaultVariant;
    public static int currentVariant;
    private static int rowCount;
    private static int scrollY;
    private static int rowY;
    private static boolean hintsVisible;
    public static String statusText;
    public static int pageIndex;
    private static int textX;
    private static int textWidth;
    private static boolean clipActive;
    public static int clipX;
    public static int clipWidth;
    public static int scrollPos;
    public static String appProperty;
    public static String hintLines[];
    private static boolean colorFade;
    private static boolean clearPending;
    public static byte mapLayers[][][];
    private static int sceneOffsets[];
    public static int animFrame3;
    public static int bannerOffsetY;
    public static int bannerX;
    public static int activeIndex;
    public static boolean dirtyBoard;
    private static int panelX;
    private static int panelY;
    public static int animTick;
    public static boolean demoMode;
    public static boolean cameraLocked;
    public static int lastInput;
    public static int someValue;
    public static int mapOffsetX;
    public static int mapOffsetY;
    public static int difficulty;
    public static int barHeight;
    public static String caption;
    public static byte charHeights[];
    public static int gameMode;
    private static byte entryTable[];
    private static String labels[];
    private static String playerNames[];
    public static String characterNames[];
    public static String entryTexts[][];
    public static byte cardData[];
    private static byte alternateTable[];
    private static int moveCount;
    private static byte moveCoords[];
    private static int boardCellCount;
    private static int controlMode;
    private static int boardChoice;
    private static boolean extraTurn;
    public static boolean mirrored;

    /*****************************************************************************************************************/
    // Methods
    /*****************************************************************************************************************/
    private static void drawRowList() {
        screenGraphics.setClip(0, 0, 176, 204);
        drawBevelRect(5, 75, 165, 95, panelX, panelY, 1);

        int infoId;
        if (controlMode == 1) {
            int _currentLevelSkip = 0;
            if ((state == 115) && (!((boardChoice == 3) && extraTurn))) {
                _currentLevelSkip = 4;
            } else {
                _currentLevelSkip = 3;
            }

            if (!hintsVisible) {
                infoId = 108;
            } else {
                // For example, moveCount 5 with a skip of 4 selects string 110.
                infoId = (109 + moveCount) - _currentLevelSkip;
            }
        } else {
            infoId = 20;
        }
        GameCanvas.drawAvatarBox(37, 55, infoId, 1, 1, false, false);

        // Count the entries
        rowCount = 0;
        // Each entry takes 4 bytes of moveCoords: two team slots, then two scores. Counting stops
        // at the first entry whose first byte is -1, or after boardCellCount / 2 entries.
        while (rowCount < (boardCellCount >> 1)) {
            if (moveCoords[(rowCount << 2) + 0] == -1) {
                // No more entries
                break;
            }
            rowCount++;
        }

        // Write entries
        rowY = scrollY;
        for (int i = 0; i < rowCount; i++) {

            // Group header
            if ((i % 2 == 0) && (!hintsVisible) && (controlMode == 1)) {
                rowY += 24;
                if ((rowY > (77 + GameCanvas.charHeights[2]))
                        && (rowY < (157 - GameCanvas.charHeights[2]))) {
                    GameCanvas.drawTextAt(GameCanvas.screenGraphics, (getString(107) + " ") + (char) ('A' + (i >> 1)),
                            34, rowY + 3, 2, 0, 2);
                }
                rowY += 3+1;
            }

            // Write entry
            rowY += 11+2+2;
            // Rows are spaced 15 px apart. Only rows between y 89 and 153 are drawn, but rowY
            // still advances for hidden rows.
            if ((rowY > 89) && (rowY < 153)) {
                int o = 0;
                // A value of 1 makes the two team slots swap columns. The score slots below swap
                // with them, so each score stays beside its team.
                if (boardChoice == 3) {
                    if (state == 115) {
                        o = ((extraTurn && moveCount >= 3)
                                || (moveCount == 1 && !extraTurn)
                                || moveCount == 2
                                || moveCount == 7) ? 0 : 1;
                    } else {
                        o = (extraTurn && moveCount < 6) ? 1 : 0;
                    }
                }
                // The entry equal to indexTable[0] blinks: it is drawn on 5 of every 10 values of
                // animTick2.
                if ((moveCoords[(i << 2) + 0 + o] != GameCanvas.indexTable[0])
                        || (GameCanvas.animTick2 % 10 < 5)) {
                    GameCanvas.drawCarPair(GameCanvas.screenGraphics,
                            GameCanvas.alternateTable[moveCoords[(i << 2) + 0 + o]], 34, rowY);
                }
                GameCanvas.drawTextAt(GameCanvas.screenGraphics,
                        GameCanvas.labels[GameCanvas.alternateTable[moveCoords[(i << 2) + 0 + o]]], 56, rowY + 3, 2,
                        0, 2);
                if ((moveCoords[(i << 2) + 0 + (1 - o)] != GameCanvas.indexTable[0])
                        || (GameCanvas.animTick2 % 10 < 5)) {
                    GameCanvas.drawCarPair(GameCanvas.screenGraphics,
                            GameCanvas.alternateTable[moveCoords[(i << 2) + 0 + (1 - o)]], 130, rowY);
                }
                GameCanvas.drawTextAt(GameCanvas.screenGraphics,
                        GameCanvas.labels[GameCanvas.alternateTable[moveCoords[(i << 2) + 0 + (1 - o)]]], 107, rowY + 3,
                        2, 0, 2);
                if (state == 115) {
                    GameCanvas.drawTextAt(GameCanvas.screenGraphics,
                            (moveCoords[(i << 2) + 2 + o] + getString(341))
                            + moveCoords[(i << 2) + 3 - o], 89, rowY + 3, 2, 1, 2);
                } else {
                    GameCanvas.drawTextAt(GameCanvas.screenGraphics, getString(342), 88, rowY + 3, 2, 1, 2);
                }
            }
        }
        scrollY--;
        // Wraps the scroll once the estimated list bottom rises above y 82. The estimate is 9 px
        // per row, or 13.5 px when group headers are shown. For example, 4 rows with headers give
        // 4 * 3 * 18 / 2 = 108.
        if ((scrollY + ((rowCount * (((!hintsVisible) && (controlMode == 1)) ? 3 : 2)) * 18) / 2) < 82) {
            scrollY = 110+12;
        }
    }

    public static void updateStatusText() {
        // Combined score minus one picks a 6-byte record of entryTable. The cap at 99 means the
        // table must hold 100 records. A combined score of 0 gives index -6, which is out of
        // bounds.
        int i = GameState.playerOne.score + GameState.playerTwo.score - 1;
        if (i > 99) {
            i = 99;
        }
        // Bytes 0 and 2 of the record differ: the name is followed by string 343.
        if (GameCanvas.entryTable[(i * 6) + 0] != GameCanvas.entryTable[(i * 6) + 2]) {
            if (GameCanvas.entryTable[(i * 6) + 2] == 0) {
                pageIndex = 0;
                statusText = GameCanvas.getRecordName(i, pageIndex);
            } else {
                pageIndex = 1;
                statusText = GameCanvas.entryTexts[1][GameCanvas.entryTable[(i * 6) + 1]];
            }
            statusText = statusText + getString(343);
        } else if (GameCanvas.entryTable[(i * 6) + 0] == 0) {
            pageIndex = 0;
            statusText = GameCanvas.getRecordName(i, pageIndex);
        } else {
            pageIndex = 1;
            statusText = GameCanvas.entryTexts[1][GameCanvas.entryTable[(i * 6) + 1]];
        }
        // Byte 3 of the record is appended after a space, followed by an apostrophe.
        statusText = (statusText + " ") + GameCanvas.entryTable[(i * 6) + 3] + "'";
    }

    /**
     * Searches the 16 cards of cardData, 12 bytes each, for one whose byte 8 matches byte 1 of the
     * record. It returns that card's text with a trailing space, or "" when no card matches.
     */
    private static String getRecordName(int index, int gender) {
        for (int i = 0; i < 16; i++) {
            if (entryTable[(index * 6) + 1] == cardData[0 + (i * 12) + 8]) {
                return GameCanvas.entryTexts[gender][i] + " ";
            }
        }
        return "";
    }

    private static void drawMenuPanel(int panelX, int panelY) {
        GameCanvas.listFont.drawCached(GameCanvas.screenGraphics, 0, panelX, panelY, 0);
    }

    private static void drawBackground(boolean noWrap, boolean drawFrame) {
        GameCanvas.screenGraphics.setClip(0, 0, 176, 204);
        if ((!noWrap) && GameCanvas.demoMode && (!GameCanvas.cameraLocked)) {
            GameCanvas.updateTiles(GameCanvas.mapOffsetX, GameCanvas.mapOffsetY);
            GameCanvas.renderWorld2();
        }
        if (GameCanvas.buttonImage == null) {
            try {
                // The scratch buffer exists only while the sprite loads and is dropped afterwards.
                // A failed load is ignored, so the stripes are skipped and loading is retried on
                // the next call.
                GameCanvas.tempBuffer = new int[352];
                GameCanvas.buttonImage = GameCanvas.loadSprite(getString(401), 0);
                GameCanvas.tempBuffer = null;
            } catch (Exception e) {
            }
        }
        if (drawFrame && (GameCanvas.buttonImage != null)) {
            GameCanvas.screenGraphics.setClip(0, 0, 176, 204);
            // Fill with stripes
            for (int i = 0; i < 204; i += 2) {
                GameCanvas.screenGraphics.drawImage(GameCanvas.buttonImage, 0, i, 0);
            }
        }
    }

    private static void drawHeader(int title, boolean r, boolean l) {
        drawPanelItem(0, 7);
        drawHeaderBackground();
        drawLocalizedText(screenGraphics, title, 100, 6, 0, 1, 0);
        if (r) {
            drawLocalizedText(screenGraphics, state == 114 ? 0 : 175, 5, 196, 1, 0, 2);
        }
        if (l) {
            drawLocalizedText(screenGraphics, state == 105 && !demoMode ? 17 : state == 120 ? 12 : 174, 171, 196, 1, 2, 2);
        }
    }

    private static void drawPanelItem(int panelX, int panelY) {
        MenuActor.headerActor.drawBottomBar(0, false);
        MenuActor.headerActor.kind.draw(screenGraphics, panelX + 50, panelY, false, false,
                MenuActor.headerActor.frame, 0);
    }

    private static void drawLabel(int index, int x, int y, int w, int h) {
        drawTextBox(GameCanvas.getString(index), x, y, w, h);
    }

    private static void drawTextBox(String text, int x, int y, int w, int h) {
        screenGraphics.setColor(0x000000);
        screenGraphics.fillRect(x + 1, y - 1, w - 1, h + 1);
        screenGraphics.setColor(0xffffff);
        screenGraphics.fillRect(x + 2, y, w - 3, h - 1);
        // clipActive is set only around this draw, so the text is clipped to the white interior
        // (clipX, clipWidth).
        clipActive = true;
        clipX = x + 2;
        clipWidth = w - 4;
        textWidth = drawTextAt(screenGraphics, text, textX, y + 4, 2, 0, 2);
        clipActive = false;
        // Scrolls the text left 3 px per call, or 5 px in state 105. Once its right end passes x,
        // it restarts at 176, or at 136 outside state 105.
        textX -= (state != 105 ? 3 : 5);
        if ((textX + textWidth) < x) {
            textX = state == 105 ? 176 : 136;
        }
    }

    // Width of the widest '^'-separated line
    private static int measureText(String text) {
        int i = 0;
        int lineStart = 0;
        int maxWidth = 0;
        // 94 is '^'. Text without it is measured as a single line.
        if (text.indexOf(94) == -1) {
            return getTextWidth(text, 2);
        }
        for (; i < text.length(); i++) {
            if ((text.charAt(i) == 94) || (i == text.length() - 1)) {
                String line = "";
                if (lineStart < i) {
                    line = text.substring(lineStart, i);
                }
                int width = getTextWidth(line, 2);
                if (maxWidth < width) {
                    maxWidth = width;
                }
                lineStart = i + 1;
            }
        }
        return maxWidth;
    }

    private static String fitText(String text, int x, int maxX) {
        if ((x + measureText(text)) > maxX) {
            text = wrapText(text, maxX - x, 2);
        }
        return text;
    }

    // Replaces single '^' breaks by spaces, then inserts '^' breaks so that no line exceeds maxWidth
    private static String wrapText(String text, int maxWidth, int mode) {
        int start = 0;
        int end = 1;
        String separated = "";
        int k = 0;
        if ((state != 123) && (state != 121) && (state != 112)) {
            while ((k < text.length())) {
                if ((k == 0) || (k == text.length() - 1) || (text.charAt(k - 1) == 94)) {
                    k++;
                    continue;
                }
                if ((text.charAt(k) == 94) && (text.charAt(k + 1) != 94)) {
                    String tmpPart1 = text.substring(0, k);
                    String tmpPart2 = text.substring(k + 1, text.length());
                    String delim = "";
                    if ((text.charAt(k - 1) != ' ') && (text.charAt(k + 1) != ' ')) {
                        delim = " ";
                        k++;
                    }
                    text = (tmpPart1 + delim) + tmpPart2;
                    continue;
                }
                k++;
            }
        }
        // The first iteration reads charAt(1), so the text must be at least two characters long.
        do {
            int width = getTextWidth(text.substring(start, end), mode);
            if ((width < maxWidth) && (text.charAt(end) != 94)) {
                end++;
                continue;
            }
            if (text.charAt(end) != 94) {
                if (text.charAt(end) == ' ') {
                    end--;
                }
                // This backs up to a word boundary only when the line holds a space. A single word
                // wider than maxWidth is cut mid-word instead.
                while ((end >= 0) && (text.charAt(end) != ' ') && (text.substring(start, end).indexOf(' ') != -1)) {
                    end--;
                }
            }
            separated += text.substring(start, end) + "^";
            // Skips the space or '^' the line ended on.
            start = end + 1;
            end = start + 1;
        } while (end < text.length());
        separated += text.substring(start, end);
        return separated;
    }

    private static int drawTextId(int id, int x, int y, int offset, int unused, int align, int color, int drawMode) {
        return drawText(GameCanvas.getString(id), x, y, offset, align, color, drawMode);
    }

    private static int drawText(String text, int x, int y, int offset, int align, int color, int drawMode) {
        int width = measureText(text);
        int lineX2 = x;
        // Bit 2 of align right-aligns the text and bit 1 centres it. The wrap check uses this
        // shifted left edge against a right margin of 174.
        if ((align & 2) != 0) {
            lineX2 -= width;
        } else if ((align & 1) != 0) {
            lineX2 -= (width >> 1);
        }
        String splitText = fitText(text, lineX2, 174);
        int splitTextLength = splitText.length();
        int i = 0;
        int k = 0;
        while (i < splitTextLength) {
            int end = splitText.indexOf('^', i);
            if (end == -1) {
                end = splitTextLength;
            }
            // Lines outside the screen are not drawn but still take their vertical step. The
            // returned count includes them.
            if ((y > 0) && (y < 204)) {
                String line = splitText.substring(i, end);
                if (((state != 119) && (state != 121) && ((state != 113) || (animTick <= 56)) && (state != -1))
                        || ((y >= 66) && (y <= 141))) {
                    if (drawMode == -1) {
                        drawTextAt(screenGraphics, line, x, y, state == 112 ? 0 : state != 125 && ((state != 113) || (animTick > 56) || (flagE && flagF)) ? 2 : 1, align, color);
                    } else if ((y >= scrollPos) && (y <= (scrollPos + (offset * (drawMode - 1))))) {
                        drawTextAt(screenGraphics, line, x, y, 2, align, 2);
                    }
                }
            }
            y += offset;
            i = end + 1;
            k++;
        }
        return k;
    }

    private static int drawInfoLines(String text, int startY) {
        int segments;
        int j;
        // The split lines are cached on the first call. Later calls ignore text until hintLines is
        // set back to null.
        if (hintLines == null) {
            if (state == 121) {
                hintLines = splitText(GameCanvas.fitText(text, 8 + 10, 174));
            } else {
                hintLines = splitText(text);
                if (appProperty == null) {
                    appProperty = ((MIDlet) GloftRF07.instance).getAppProperty(GameCanvas.getString(421));
                }
                // The app property is appended to the fifth line, so the text must split into at
                // least five lines.
                GameCanvas.hintLines[4] = GameCanvas.hintLines[4] + appProperty;
            }
        }
        int i = startY;
        for (j = 0; j < GameCanvas.hintLines.length; j++) {
            i += 13;
            // Lines step 13 px from startY. Only those landing between y 66 and 141 are drawn.
            if (i >= 66) {
                if (i > 141) {
                    break;
                }
                segments = GameCanvas.hintLines[j].indexOf('-');
                // A leading '-' is removed and the line is drawn in colour 1 instead of 0.
                if (segments == 0) {
                    GameCanvas.drawTextAt(GameCanvas.screenGraphics, GameCanvas.hintLines[j].substring(1,
                            GameCanvas.hintLines[j].length()), state == 121 ? 8 + 10 : 88, i, 2,
                            state == 121 ? 0 : 1, 1);
                } else {
                    GameCanvas.drawTextAt(GameCanvas.screenGraphics, GameCanvas.hintLines[j],
                            state == 121 ? 8 + 10 : 88, i, 2, state == 121 ? 0 : 1,
                            0);
                }
            }
        }
        return GameCanvas.hintLines.length;
    }

    // Splits the text at each '^'
    private static String[] splitText(String text) {
        int delimPos = 0;
        int newPos = 0;
        int i = 0;
        int textLength = text.length();
        // The first pass counts the pieces so the array size matches. A trailing '^' adds no empty
        // last part. An empty text gives a zero-length array.
        while (delimPos < textLength) {
            newPos = text.indexOf(94, delimPos);
            i++;
            if (newPos == -1) {
                break;
            }
            delimPos = newPos + 1;
        }
        String parts[] = new String[i];
        delimPos = 0;
        newPos = 0;
        for (i = 0; delimPos < textLength; i++) {
            newPos = text.indexOf(94, delimPos);
            if (newPos < delimPos) {
                newPos = textLength;
            }
            parts[i] = text.substring(delimPos, newPos);
            delimPos = newPos + 1;
        }
        return parts;
    }

    private static void drawDialog() {
        if (blinkCounter == 0) {
            return;
        }
        screenGraphics.setClip(0, 0, 176, 204);

        // In the fade variant the bar is offset by 13 and runs against a maximum of 31.
        if (colorFade) {
            clearScreen(0);
            screenGraphics.drawImage(backgroundImage, 88, 80, 17);
            drawProgressBar(58, 180, 60, blinkCounter + 13, 31);
            return;
        }

        if (clearPending) {
            clearScreen(0);
            clearPending = false;
        }
        drawBevelRect(30, 100, 116, 24, 8, panelY, 1);
        drawLocalizedText(screenGraphics, 194, 88, 103, 2, 1, 0);
        if (blinkCounter != 0) {
            drawProgressBar(48, 116, 80, blinkCounter, 22);
        }
    }

    private static void drawSceneInfo() {
        if (blinkCounter == 0) {
            return;
        }
        clearScreen(5133);
        drawBevelRect(4, 68, 166, 87, panelX, panelY, 1);
        drawNamedBox(36, 41, getString(147), 1, 1, false, false);
        // Every 21 counts of blinkCounter selects the next scene. That scene's index picks both
        // the title string and the map layer set.
        int i = sceneOffsets[blinkCounter / 21];
        String title = wrapText(getString(195 + i), 140, 2);
        drawText(title, 88, 77, 9, 1, 0, -1);
        if (gameMode == 2) {
            drawLocalizedText(screenGraphics, 42, 88, 139, 2, 1, 0);
        } else if (gameMode == 6) {
            drawLocalizedText(screenGraphics, 40 + GameState.messageOffset, 88, 139, 2, 1, 0);
        } else if (blinkCounter < 10) {
            if (characterNames[0] != null) {
                drawTextAt(screenGraphics, characterNames[0]+" "+(getString(307)+" "+characterNames[1]), 88, 139, 2, 1, 0);
            }
        } else if (((blinkCounter - 10) / 3) < 11) {
            drawTextAt(screenGraphics, entryTexts[0][(blinkCounter - 10) / 3], 88, 139, 2, 1, 0);
        }
        drawProgressBar(48, 148, 80, blinkCounter, 44);
        if ((mapLayers == null) || (i >= mapLayers.length) || (mapLayers[i] == null)) {
            return;
        }
        // In each layer record, byte 0 selects the sprite and byte 6 equal to 1 sets the first
        // flag. Bytes 1-2 and 4-5 are big-endian shorts, with the latter drawn 4 px higher. Sprite
        // 2 uses palette 1 only at difficulty 1.
        for (int j = 0; j < mapLayers[i].length; j++) {
            if (mapLayers[i][j][0] == 2) {
                Sprite.sprites[mapLayers[i][j][0]].currentPalette= (difficulty == 1 ? 1 : 0);
            }
            Sprite.sprites[mapLayers[i][j][0]].draw(screenGraphics, mapLayers[i][j][3],
                    GameCanvas.readBigEndianShort(mapLayers[i][j], 4) - 4, mapLayers[i][j][6] == 1, false,
                    GameCanvas.readBigEndianShort(mapLayers[i][j], 1), mapLayers[i][j][7]);
        }
    }

    private static void drawProgressBar(int x, int y, int width, int cur, int max) {
        screenGraphics.setClip(0, 0, 176, 204);
        if (colorFade) {
            screenGraphics.setColor(1515606);
            screenGraphics.fillRect(x, y + 2, width, 1 + (colorFade ? 1 : 0));
            screenGraphics.setColor(16742144);
            // cur is clamped so the fill never overflows the bar. max must not be 0. For example,
            // width 80 with cur 22 and max 44 fills 40 px.
            if (cur > max) {
                cur = max;
            }
            screenGraphics.fillRect(x, y + 2, (cur * width) / max, 1 + (colorFade ? 1 : 0));
            screenGraphics.setColor(13421772);
            screenGraphics.drawRect(x - 2, y, width + 3, 4 + (colorFade ? 1 : 0));
            return;
        }
        screenGraphics.setColor(0xffffff);
        screenGraphics.fillRect(x, y, width, 4);
        screenGraphics.setColor(0x000000);
        screenGraphics.drawRect(x, y, width - 1, 4 - 1);
        screenGraphics.setColor(16742144);
        if (cur > max) {
            cur = max;
        }
        // 2 px are taken off so the fill stays inside the 1-px black border.
        screenGraphics.fillRect(x + 1, y + 1, ((cur * width) / max) - 2, 4 - 2);
    }

    private static void drawAvatarBox(int panelX, int panelY, int descr, int horizPad, int vertPad, boolean o, boolean farText) {
        drawNamedBox(panelX, panelY, getString(descr), horizPad, vertPad, o, farText);
    }

    private static void drawNamedBox(int panelX, int panelY, String name, int horizPad, int vertPad, boolean o, boolean farText) {
        GameCanvas.screenGraphics.setClip(0, 0, 176, 204);

        GameCanvas.drawCrosshair(panelX, panelY , 16753664, 16740608);

        MenuActor.boxActor.drawBottomBar(2, true);
        MenuActor.boxActor.update();

        // A mirrored box (o true) shifts the sprite 5 px left instead of 6 px right. Its text is
        // then right-aligned to the left of panelX.
        MenuActor.boxActor.kind.draw(screenGraphics, panelX + (o ? (-3) + (-2) : (3) + (3)), panelY, o, false, MenuActor.boxActor.frame, 0);

        GameCanvas.drawTextAt(GameCanvas.screenGraphics, name,
                panelX + (o ? (farText ? (0 - 25) - 0 : (0 - 5) - 0) : (farText ? 25 + 0 + 1 : 5 + 0 + 1)), panelY - (horizPad == 1 ? 3 : 4), horizPad, o ? 2 : 0, vertPad);
    }

    private static void animateBanner(int button) {
        String text = getString(button);
        screenGraphics.setClip(0, 65, 176, 31);
        // For the first 22 frames two white lines grow from opposite edges at 36 px per frame,
        // spanning the full 176 px after 5 frames.
        if (animFrame3 < 23) {
            screenGraphics.setColor(0xffffff);
            screenGraphics.drawLine(0, 65 + bannerOffsetY, animFrame3 * 36, 65 + bannerOffsetY);
            screenGraphics.drawLine(176 - (animFrame3 * 36), 94 - bannerOffsetY, 176,
                    94 - bannerOffsetY);
        } else {
            screenGraphics.setColor(0xffffff);
            screenGraphics.drawLine(bannerX, 65 + bannerOffsetY, 176, 65 + bannerOffsetY);
        }
        if (animFrame3 > 4) {
            if ((GameState.raceType == 0) && (GameState.phase >= 3) && (GameState.phase <= 8) && (lastInput != 99)
                    && (animFrame3 == 5)) {
                playTrack(1);
            }
            screenGraphics.setColor(16753664);
            screenGraphics.fillRect(0, 66 + bannerOffsetY, 176, 28 - (bannerOffsetY * 2));

            screenGraphics.setClip(0, 46, 176, 204);
            if (animFrame3 < 17) {
                banner.drawCached(screenGraphics, (barHeight == 0 ? 0 : 1), 128, 46, 0);
            }
            if (animFrame3 < 18) {
                drawTextAt(screenGraphics, text, 65, 76, 0, 1, 0);
            }
            // During frames 18 to 22 the band closes by 3 px per edge per frame.
            if ((animFrame3 > 17) && (animFrame3 < 23)) {
                bannerOffsetY += 3;
            }
            // From frame 23 the top line slides right 88 px per frame and is gone after two
            // frames.
            if (animFrame3 > 22) {
                bannerX += 88;
            }
        }
        animFrame3++;
    }

    private static void drawTeamScores() {
        if (gameMode == 2) {
            return;
        }
        screenGraphics.setClip(0, 0, 176, 204);
        drawSlidingLines(153, 29, 50, 16753664);
        if ((animFrame3 > 4) && (animFrame3 < 45)) {
            drawCarIcon(GameState.leftCar, 43, 162);
            drawCarBadge(screenGraphics, 43, 162, 0);
            drawCarIcon(GameState.rightCar, 118, 162);
            drawCarBadge(screenGraphics, 118, 162, 0);
            // Left car name
            drawTextAt(screenGraphics, playerNames[GameState.leftCar], 40, 163, 0, 2, 0);
            // Right car name
            drawTextAt(screenGraphics, playerNames[GameState.rightCar], 136, 163, 0,
                    0, 0);
            // While phase is 1, the score not belonging to the scoring car blinks on 3 of every 6
            // frames.
            if ((GameState.phase != 1) || (GameState.scoringCar == GameState.leftCar)
                    || ((GameState.frameCount % 6) < 3)) {
                // Show left player score
                GameState player1 = mirrored ? GameState.playerOne : GameState.playerTwo;
                // Two-digit scores are moved 4 px less to the left, so they stay centred on the
                // separator.
                drawTextAt(screenGraphics, player1.score + "", 88 - (player1.score > 9 ? 4 : 8), 163, 0, 2, 0);
            }
            drawTextAt(screenGraphics, getString(339), 89, 163, 0, 1, 0);

            if ((GameState.phase != 1) || (GameState.scoringCar == GameState.rightCar)
                    || ((GameState.frameCount % 6) < 3)) {
                GameState player2 = mirrored ? GameState.playerTwo : GameState.playerOne;
                drawTextAt(screenGraphics, player2.score + "", 88 + (player2.score > 9 ? 6 : 10), 163, 0,
                        0, 0);
            }
        }
    }

    private static void refreshList(int screenState, int state) {
        GameCanvas.getString(screenState);
        GameCanvas.drawTitleList();
    }

    private static void drawTitleList() {
        drawBanner();
        GameCanvas.caption = GameCanvas.fitText(GameCanvas.caption, 50, 174);
        GameCanvas.countLines(GameCanvas.caption);
        int lineCount = GameCanvas.countLines(GameCanvas.caption);
        // Up to three lines get a fixed 32-px band. Longer captions get 10 px per line.
        GameCanvas.drawSlidingLines(150, lineCount <= 3 ? 32 : lineCount * 10, 35, 16753664);
        if ((GameCanvas.animFrame3 > 4) && (GameCanvas.animFrame3 < 30)) {
            if (dirtyBoard) {
                drawRowMarkers(0, GameCanvas.animFrame3 < 17 ? 3 : 0);
                // Frame 29 is the last frame of the window, so the board flag is cleared exactly
                // once as the markers finish.
                if (GameCanvas.animFrame3 == 29) {
                    GameCanvas.dirtyBoard = false;
                    GameCanvas.currentVariant = defaultVariant;
                }
            } else {
                GameCanvas.drawText(GameCanvas.caption, 50, 155, 9, 0, 0, -1);
            }
            GameCanvas.drawMenuPanel(5, 130);
        }
    }

    private static void drawRowMarkers(int selectedIndex, int flagC) {
        GameCanvas.drawCarIcon(selectedIndex, 50, 156);
        GameCanvas.screenGraphics.setColor(13421772);
        // Draws currentVariant - extraSlots markers 8 px apart. With flagC 3 the triangle points
        // up in one colour; otherwise it points down in another.
        for (int i = 0; i < currentVariant - extraSlots; i++) {
            GameCanvas.screenGraphics.setClip(50, 151, 126, 34);
            GameCanvas.screenGraphics.setColor(flagC == 3 ? 39168 : 16737792);
            int markerY = 160 + (8 * i);
            GameCanvas.screenGraphics.fillTriangle(143, markerY - (flagC == 3 ? 0 : 5), 152,
                    markerY - (flagC == 3 ? 0 : 5), 147, markerY - (flagC == 3 ? 5 : 0));
            GameCanvas.drawTextAt(GameCanvas.screenGraphics, entryTexts[0][GameCanvas.cellIndex[(i + flagC + 3) - GameCanvas.currentVariant]], 70, 152 + (8 * i) + 3, 2, 0, flagC == 3 ? 2 : 0);
        }
    }

    /**
     * Rounded-corner outline. Each edge stops 2 px short of the corners, and a single pixel sits
     * diagonally inside each corner.
     */
    private static void drawFrame(int x, int y, int w, int h) {
        screenGraphics.setClip(0, 0, 176, 204);
        screenGraphics.setColor(1679902);
        screenGraphics.drawLine(x, y + (4 - 2), x, (y + h) - (1 + (4 - 2)));
        screenGraphics.drawLine(x + w - 1, y + (4 - 2), x + w - 1, (y + h) - (1 + (4 - 2)));
        screenGraphics.drawLine(x + (4 - 2), y, (x + w) - (1 + (4 - 2)), y);
        screenGraphics.drawLine(x + (4 - 2), (y + h) - 1, (x + w) - (1 + (4 - 2)), (y + h) - 1);
        screenGraphics.drawLine(x + 1, y + 1, x + 1, y + 1);
        screenGraphics.drawLine((x + w) - 2, y + 1, (x + w) - 2, y + 1);
        screenGraphics.drawLine(x + 1, (y + h) - 2, x + 1, (y + h) - 2);
        screenGraphics.drawLine((x + w) - 2, (y + h) - 2, (x + w) - 2, (y + h) - 2);
    }
}
