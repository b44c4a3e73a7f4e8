import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game canvas: screen rendering and input handling
public final class GameCanvas extends Canvas implements Runnable {
    public static int levelCount;
    public static int mapY;

    private static boolean musicEnabled = true;
    public static long elapsedTicks = 0L;
    public static long elapsedTime = 0L;
    private static long[] timers = new long[5];
    public static int screenState = 1;

    public static boolean soundOn = true;

    private static Graphics screenGraphics;
    public static boolean pendingRedraw;
    public static boolean anyKeyPressed;
    public static short[] shortTable;
    public static byte[] byteBuf;
    public static boolean cacheAllTiles;
    public static int[] frameSizes;
    public static Character avatarView;
    public static int[][] layouts;
    public static String[] labelStrings;
    public static byte[][] blocks;
    private static int cursorRow;
    private static int cursorCol;
    private static int cursorColMin;
    private static int cursorColMax;
    private static byte[] paletteBlock;
    private static byte[] buffer;
    public static int state;
    private static boolean flagE;
    private static boolean flagF;
    private static int cursorY;
    private static boolean hasBonus;
    private static int goldAmount;
    private static int chapterState;
    public static int boardSize;
    private static Image backgroundImage;
    private static Sprite menuFont;
    private static Image barBackground;
    private static Image background;
    private static Image progressImage;
    private static Image buttonImage;
    private static Sprite listFont;
    public static Graphics backBuffer;
    private static int menuMode;
    private static int animTick2;
    private static int selectedIndex;
    private static int comboCount;
    private static int offsetCol;
    private static int cursorIndex;
    private static int difficultyIndex;
    private static int activeSlot;
    private static int[] indexTable;
    public static int lastLevel;
    public static int extraSlots;
    public static byte[] keyMap;
    private static int scrollY;
    public static int pageIndex;
    private static boolean clearPending;
    public static int animFrame3;
    public static int bannerOffsetY;
    public static int slideOffset;
    private static int panelX, panelY;
    private static int listX, listWidth;
    public static byte bitMask;
    public static int cursorScreenX;
    public static int cursorScreenY;
    public static int animTick;
    public static boolean autoPlay;
    private static int boardSizeChoice;
    public static int cursorPos;
    private static int buttonVariant;
    public static int introStep;
    public static int dialogStage;
    public static String[] buttonLabels;
    public static boolean demoMode;
    public static boolean freeCamera;
    private static int pageOffset;
    private static boolean canvasShown;
    private static int[] colorTable;
    public static int lastInput;
    public static int cameraX;
    public static int cameraY;
    public static boolean needsFullRedraw;

    public static int difficulty;
    public static int barWidth;
    public static int barHeight;
    public static int amuletLevel;
    public static int barStep;
    private static boolean hasItemB;
    private static boolean hasItemC;
    public static final int letterBase;
    public static int levelD;
    public static int levelA;
    public static int animY;
    public static int animX;
    public static boolean recordingPaused;
    public static int gameMode;
    public static int cheatEnabledFlag;
    public static int formEntryCount;
    public static short[][] hitCounters;
    private static int entryCount;
    private static byte[] entryTable;
    public static byte[] bitIndex;
    public static byte[] bitOrder;
    private static String[] labels;
    public static String[] characterNames;
    public static String[][] entryTexts;
    public static byte[][] entryFlags;
    public static byte[] cardData;
    private static boolean hasItemA;
    public static int savedLevel;
    private static byte[] durationMinutes;
    private static byte[] alternateTable;

    private static int moveCount;
    private static int actionsLeft;
    private static int currentValue;
    private static int boardCellCount;
    private static int gameMode2;
    private static boolean resetPending;
    private static boolean pieceChosen;
    private static boolean repeatToggle;
        private static int detailIndex;
        private static int nextScore;
        private static int boardChoice;
        private static boolean extraTurn;
    public static boolean mirrored;
    private static boolean hasSavedGame;
    private static byte[] savedBufferCopy;
    private static byte[] extraState;
    public static boolean helpShown;



    /**
     * Draws the screen for the current state and handles that state's input. Most states repaint
     * their static part only while canvasShown is set.
     */
    private static void renderScreen() {
        switch (state) {
            case 3:
                // A true flag selects the shortened pause list, which hides three entries.
                boolean flag = lastInput == 99 || GameState.matchState != 0 || gameMode == 2 || gameMode == 6 || GameState.matchState == 9 && isTurnOver();
                // The length must match the label table built below: 7 labels for the full list
                // and 4 for the shortened one. That is why three are subtracted when flag is set.
                int len = freeCamera ? buffer.length : (flag ? paletteBlock.length - 3 : paletteBlock.length);

                // The static part is redrawn only after canvasShown is set or while unitA is off
                // frame 2.
                if (canvasShown || Character.unitA.frameIndex != 2) {
                    if (freeCamera) {
                        playPacket();
                    } else {
                        updateTiles(cameraX, cameraY);
                        renderWorld2();
                        updateBottomBar();
                    }
                    drawBackground(true, true);
                    if (freeCamera) {
                        colorTable = new int[]{92, 97, 98};
                    } else {
                        if (flag) {
                            colorTable = new int[]{92, 96, 97, 98};
                        } else {
                            colorTable = new int[]{92, 93, 94, 95, 96, 97, 98};
                        }
                    }
                    drawItemList(screenGraphics, 30, 52, len, selectedIndex, colorTable, 0, false);
                    // Clearing the flag stops the list from being redrawn on every frame.
                    canvasShown = false;
                }
                drawHeader(148, !freeCamera, true);

                selectedIndex = adjustIndex(1, 16, selectedIndex, len, true);
                // the shortened list skips three entries after the first one
                int choice = flag && !freeCamera && selectedIndex > 0 ? selectedIndex + 3 : selectedIndex;
                // 8448 is the sum of the masks 256 and 8192, which state 50 tests separately.
                if (isActionHeld(8448)) {
                    setState(choice == 0 && !freeCamera ? 4 : 2);
                    if (choice == 0) {
                        if (freeCamera) {
                            playPacket();
                            setState2(50);
                            freeCamera = false;
                        } else {
                            demoMode = false;
                        }
                        // Releasing cache slot 1 clears the images and resets the keys to -1
                        // together, so both arrays stay in step. The slot size is then set back to
                        // 20.
                        buttonImage = null;
                        for (int i = 0; i < Sprite.imageCache[1].length; i++) {
                            Sprite.imageCache[1][i] = null;
                        }
                        for (int i = 0; i < Sprite.imageKeys[1].length; i++) {
                            Sprite.imageKeys[1][i] = -1;
                        }
                        Sprite.cacheSizes[1] = 20;
                    } else {
                        setState2(freeCamera ? buffer[choice] : paletteBlock[choice]);
                        // Entries 5 and 6 set pageOffset to 0 or 1, and state 124 shows header 97
                        // + pageOffset. With freeCamera the next assignment overrides this. Choice
                        // is at least 1 in this branch, so pageOffset stays non-negative.
                        if (choice == 5 || choice == 6) {
                            pageOffset = choice - 5;
                        }
                        if (freeCamera) {
                            pageOffset = choice - 1;
                        }
                    }
                } else if (isActionHeld(4096) && !freeCamera) {
                    setState(4);
                    demoMode = false;
                }
                break;
            case 50:
                readPacket();
                if (isActionHeld(256)) {
                    recordingPaused = !recordingPaused;
                }
                // Either action ends playback, and 256 ends it only at the end point (animY ==
                // animX). In that case the toggle above has already run, and recordingPaused is
                // forced true regardless.
                if (isActionHeld(8192) || animY == animX && isActionHeld(256)) {
                    recordingPaused = true;
                    needsFullRedraw = true;
                    GameState.progressDone = true;
                    setState(4);
                } else {
                    drawBottomBar(121, false);
                    // The indicator blinks with a 10-frame period and is visible for 5 frames of
                    // it.
                    if (animTick2 % 10 < 5) {
                        drawTextAt(screenGraphics, "R", 5, 8, 0, 0, 0);
                    }
                    // Pass 0 handles mask 64 and the "4" arrow; pass 1 handles mask 4 and the "6"
                    // arrow. Holding either one also clears recordingPaused.
                    for (int m = 0; m < 2; m++) {
                        if ((isActionHeld(64) || isKeyDown(64)) && m == 0 || (isActionHeld(4) || isKeyDown(4)) && m == 1) {
                            screenGraphics.setColor(251, 207, 2);
                            recordingPaused = false;
                        } else {
                            screenGraphics.setColor(0xFFFFFF);
                        }

                        drawTextAt(screenGraphics, m == 0 ? "4" : "6", m == 0 ? 5 : 75, 197, 2, 0, 0);
                        screenGraphics.setClip(0, 0, 176, 204);
                        screenGraphics.fillRect(m == 0 ? 20 : 62, 195, 2, 8);
                        screenGraphics.fillTriangle(m == 0 ? 20 : 64, 195,
                                m == 0 ? 12 : 72, 199, m == 0 ? 20 : 64, 203);
                    }

                    screenGraphics.setColor(0xFFFFFF);
                    screenGraphics.drawRect(24, 196, 36, 5);

                    screenGraphics.setColor(0xE48C06);
                    // Positions wrap at 1290, so an end point behind levelA is counted forward
                    // past the wrap. Example: levelA 1200, animX 100, animY 300 gives 190 of 390,
                    // and the bar is 35 * 190 / 390 = 17 pixels wide.
                    int progressAmount_1 = animX - levelA;
                    int progressAmount_2 = animY - levelA;
                    // positions wrap around at 1290
                    if (progressAmount_1 < 0) {
                        progressAmount_1 = animX + 1290 - levelA;
                    }
                    // This test uses <= rather than <, so animY equal to levelA counts as a full
                    // 1290 and the division below never divides by zero. A zero current position
                    // stays zero and draws an empty bar.
                    if (progressAmount_2 <= 0) {
                        progressAmount_2 = animY + 1290 - levelA;
                    }
                    screenGraphics.fillRect(25, 197, (35 * progressAmount_1)/progressAmount_2, 4);

                    // A square marks the end point. Before it, pause bars or a play triangle blink
                    // according to recordingPaused.
                    if (animX == animY) {
                    screenGraphics.fillRect(90, 195, 8, 8);
                    } else if (animTick2 % 10 < 5) {
                        if (recordingPaused) {
                            screenGraphics.fillRect(90, 195, 4, 8);
                            screenGraphics.fillRect(96, 195, 4, 8);
                        } else {
                            screenGraphics.fillTriangle(91, 194, 99, 198, 91, 202);
                        }
                    }

                    drawTextAt(screenGraphics, "5", 105, 197, 2, 0, 0);
                }
                break;
            case 51:

                needsFullRedraw = true;
                // Rewinding to levelA and forcing a full redraw restarts playback from the
                // beginning.
                animX = levelA;
                setState2(50);
                break;
            case 101:
                // animTick2 grows by one per call, so this fires only on the frame where it equals
                // 1. A set hasItemA then turns sound off.
                if (animTick2 == 1 && soundOn) {
                    playTrack(8);
                    if (hasItemA) {
                        soundOn = false;
                    }
                }
                if (canvasShown) {
                    drawBackground(true, false);
                    if (!demoMode) {
                        screenGraphics.setClip(0, 0, 176, 204);
                        drawBackgroundTiles();
                    }
                    if (helpShown) {
                        // The two tables differ in label 24 and in where 23 sits. The list is
                        // always drawn with 7 rows.
                        colorTable = new int[]{18, 19, 20, 21, 22, 23, 25, 26};
                        boardSize = 8;
                    } else {
                        colorTable = new int[]{18, 19, 20, 21, 22, 24, 23, 25, 26};

                    }

                    drawItemList(screenGraphics, 18, 47, 7, selectedIndex, colorTable, 0, false);

                    drawEngineSound(70, 107, 69, 0);
                }
                drawHeader(0, false, true);
                processInput();

                updateCheatCode();
                break;
            case 102:


                if (canvasShown) {
                    drawBackground(true, false);
                    canvasShown = false;
                }
                if (!demoMode) {
                    screenGraphics.setClip(0, 0, 176, 204);
                    drawBackgroundTiles();
                }

                int len2 = gameMode2 == 0 ? 7 : 2;
                if (menuMode == 120) {
                    len2 = 2;
                }
                colorTable = new int[]{46, 47, 48, 49, 50, 51, 52};
                // This centres the panel on y 91. Example: 7 rows give k = 35 and a panel 7 * 17 +
                // 18 = 137 tall.
                int k = 91 - len2 * 8;

                drawBevelRect(listX, k, listWidth, len2 * 17 + 18, panelX, panelY, 1);
                for (int m = 0; m < len2; m++) {
                    if (m == selectedIndex) {
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(listX + 1, k + 17 + m * 17, listWidth - 1, 14);
                        screenGraphics.setColor(0xFFA400);
                        screenGraphics.fillRect(listX + 2, k + 17 + 1 + m * 17, listWidth - 2, 13);
                    }
                    screenGraphics.setColor(0);
                    screenGraphics.drawRect(99, k + 17 + m * 17, 61, 13);
                    screenGraphics.setColor(0xFFFFFF);
                    screenGraphics.fillRect(100, k + 17 + 1 + m * 17, 60, 12);

                    if (m == selectedIndex) {
                        drawEngineSound(130, k + 14 + m * 17, 22, 1);
                    }
                    drawTextAt(screenGraphics, getString(colorTable[m]),
                            15, k + 21 + m * 17, 2, 0, m == selectedIndex ? 1 : 0);
                    // The last value of each option shares label 53: boardSizeChoice 2, barHeight
                    // 2, difficulty 3, barWidth 2 and amuletLevel 4. Lower values map to their own
                    // label ranges.
                    String str = "";
                    switch (m) {
                        case 0:
                            // difficultyIndex runs from 0 to 4, so durationMinutes needs at least
                            // 5 entries.
                            str += durationMinutes[difficultyIndex];
                            break;
                        case 1:
                            str = getString(59 + savedLevel);
                            break;
                        case 2:
                            str = getString(boardSizeChoice == 2 ? 53 : 135 + boardSizeChoice);
                            break;
                        case 3:
                            str = getString(barHeight == 2 ? 53 : 54 + barHeight);
                            break;
                        case 4:
                            str = getString(difficulty == 3 ? 53 : 64 + difficulty);
                            break;
                        case 5:
                            str = getString(barWidth == 2 ? 53 : 67 + barWidth);
                            break;
                        case 6:
                            str = getString(amuletLevel == 4 ? 53 : 69 + amuletLevel);
                            break;
                    }

                    drawTextAt(screenGraphics, str, 128,
                            k + 21 + 17 * m, 2, 1, 2);
                }
                drawHeader(1, true, menuMode != 120);
                // Masks 1 and 16 move between rows. Masks 64 and 4 change only the highlighted
                // row's value, and each range matches the cases above.
                selectedIndex = adjustIndex(1, 16, selectedIndex, len2, true);
                if (selectedIndex == 0) {
                    difficultyIndex = adjustIndex(64, 4, difficultyIndex, 5, false);
                } else if (selectedIndex == 1) {
                    savedLevel = adjustIndex(64, 4, savedLevel, 5, false);
                } else if (selectedIndex == 2) {
                    boardSizeChoice = adjustIndex(64, 4, boardSizeChoice, 3, false);
                } else if (selectedIndex == 3) {
                    barHeight = adjustIndex(64, 4, barHeight, 3, false);
                } else if (selectedIndex == 4) {
                    difficulty = adjustIndex(64, 4, difficulty, 4, false);
                } else if (selectedIndex == 5) {
                    barWidth = adjustIndex(64, 4, barWidth, 3, false);
                } else if (selectedIndex == 6) {
                    amuletLevel = adjustIndex(64, 4, amuletLevel, 5, false);
                }

                processInput();
                break;
            case 103:
                if (canvasShown) {
                    drawBackground(true, false);
                    bitMask = 0;
                    // Each of the 6 stats gets bit m when the first entry's value is higher than
                    // the second's. The comparison runs only with two slots in gameMode2 0.
                    // bitMask is built once per redraw and then drawn by drawHexStats.
                    if (activeSlot > 0 && gameMode2 == 0) {
                        for (int m = 0; m < 6; m++) {
                            if (entryFlags[0][bitIndex[m]] > entryFlags[1][bitIndex[m]]) {
                                bitMask += (1 << m);
                            }
                        }
                    }
                    canvasShown = false;
                }
                if (!demoMode) {
                    screenGraphics.setClip(0, 0, 176, 204);
                    drawBackgroundTiles();
                }
                if (resetPending) {
                    drawNamedBox(37, 55, getString(boardChoice > 3 ? 20 : 107) + " " + ((char) (65 + selectedIndex)), 1, 1, false, false);
                    drawBevelRect(5, 75, 165, 95, panelX, panelY, 1);
                    drawLocalizedTextBox(181, 5, 157, 165, 13);
                    drawLocalizedText(screenGraphics, 328, 50, 81, 2, 1, 0);
                    drawLocalizedText(screenGraphics, 140, 93, 81, 2, 1, 0);
                    drawLocalizedText(screenGraphics, 329, 140, 81, 2, 1, 0);

                    // Rows come from group selectedIndex, with num rows per group. Row numbers
                    // wrap inside the group. Example: num 4, selectedIndex 1 and cursorIndex 2
                    // show q = 6, 7, 4, 5.
                    int num = boardChoice <= 3 ? 4 : boardCellCount >> 1;
                    for (int m = cursorIndex; m < 4 + cursorIndex; m++) {
                        int q = m % num + num * selectedIndex;
                        // The cursor row (offsetCol) is filled orange and the chosen piece
                        // (comboCount, once pieceChosen) is filled green. The black border is left
                        // out only for a chosen row that is not under the cursor.
                        if ((q) % num == offsetCol || q == comboCount && pieceChosen) {
                            if (q != comboCount || (q) % num == offsetCol) {
                                screenGraphics.setColor(0);
                                screenGraphics.fillRect(6, 91 + (m - cursorIndex) * 15, 164, 15);
                            }
                            screenGraphics.setColor(q % num == offsetCol ? 0xFFA400 : 0x88C313);
                            screenGraphics.fillRect(7, 92 + (m - cursorIndex) * 15, 163, 14);

                        }

                        // The row equal to currentValue blinks: its chevron is hidden for 5 of
                        // every 10 frames.
                        if ((q != currentValue || animTick2 % 10 < 5)) {
                            // -1 in alternateTable marks an empty slot. It gets a grey box here
                            // and string 348 in the name column.
                            if (alternateTable[q] != -1) {
                                drawChevron(screenGraphics, alternateTable[q], 20, 94 + (m - cursorIndex) * 15);
                            } else {
                                screenGraphics.setClip(0, 0, 176, 204);
                                screenGraphics.setColor(0x373838);
                                screenGraphics.fillRect(20, 94 + (m - cursorIndex) * 15, 13, 10);
                            }
                            drawFrameBox(screenGraphics, 20, 94 + (m - cursorIndex) * 15);
                        }

                        drawTextAt(screenGraphics,
                                "" + (m % num + 1),
                                50, 96 + (m - cursorIndex) * 15, 2, 1, 0);
                        drawTextAt(screenGraphics, "" + (alternateTable[q] != -1 ? labels[alternateTable[q]] : getString(348)), 93,96 + (m - cursorIndex) * 15, 2, 1, 0);

                        drawTextAt(screenGraphics, "" + (q == currentValue ? getString(330) : getString(331)), 140,96 + (m - cursorIndex) * 15, 2, 1, 0);
                    }
                    if (boardChoice > 3) {
                        Character.unitD.advance();
                        drawEngineSound(88, 119, 53, 0);
                    }
                    drawEngineSound(88, 110, 71, 1);

                } else {
                    screenGraphics.setClip(0, 0, 176, 204);
                    // Only gameMode2 0 shows a second slot. With activeSlot 0 that slot shows
                    // placeholder strings 349 and 347 instead of a car.
                    for (int m = 0; m < (gameMode2 == 0 ? 2 : 1); m++) {
                        drawBevelRect(9, 23 + m * 42, 66, 39, 5, activeSlot == m ? 0xFFA400 : 0xFFFFFF, 0);
                        if (activeSlot == 0 && m == 1) {
                            screenGraphics.fillRect(18, 68, 13, 10);
                        } else {
                            drawCarPair(screenGraphics, indexTable[m], 18, 26 + m * 42);
                        }
                        drawTextAt(screenGraphics, activeSlot == 0 && m == 1 ? getString(349) : labels[indexTable[m]],
                                47, 30 + m * 42, 2, 1, activeSlot == m ? 1 : 2);
                        drawLocalizedText(screenGraphics, 120, 42, 43 + m * 42, 2, 1, activeSlot == m ? 1 : 2);
                        drawTextAt(screenGraphics, activeSlot == 0 && m == 1 ? getString(347) : buttonLabels[m], 42, 54 + m * 42, 2, 1,
                                activeSlot == m ? 1 : 2);
                    }

                    drawHexStats(bitMask, 124, 61, 28, false);

                    if (gameMode2 == 0) {
                        drawPolygonShape(124, 61, 6, entryFlags[0], 0, 1, 65280);
                        if (activeSlot > 0) {
                            drawPolygonShape(124, 61, 6, entryFlags[1], 0, 2, 16753664);
                        }
                    }
                    if (gameMode2 == 1 || gameMode2 == 2) {
                        drawPolygonShape(124, 61, 6, entryFlags[0], 0, 1, 65280);
                    }

                    screenGraphics.setClip(0, 0, 176, 204);

                    drawBevelRect(4, 111, 165, 82, panelX, panelY, 1);
                    // savedBufferCopy holds three values per cell id, read at 3 * cb. The cursor
                    // must therefore rest on a cell whose id is not negative, or the index goes
                    // below zero.
                    byte cb = blocks[cursorRow][cursorCol];
                    if (gameMode2 == 0 || boardChoice == 0) {
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(5, 180, 164, 13);
                        screenGraphics.setColor(0xFFFFFF);
                        screenGraphics.fillRect(6, 181, 162, 11);
                        // values are stored as unsigned bytes
                        drawTextAt(screenGraphics,  "" + ((savedBufferCopy[3 * cb] + (savedBufferCopy[3 * cb] < 0 ? 256 : 0))) + " " + getString(171) + getString(336)
                                        + (savedBufferCopy[3 * cb + 1] + (savedBufferCopy[3 * cb + 1] < 0 ? 256 : 0)) + getString(335) + getString(172) + getString(336) + (savedBufferCopy[3 * cb + 2] + (savedBufferCopy[3 * cb + 2] < 0 ? 256 : 0)) + getString(335) + getString(173),
                                88, 184, 2, 1, 2);
                    } else {
                        drawLocalizedTextBox(182, 4, 180, 165, 13);
                    }
                    // The paging arrow appears only when the columns span more than one 8-column
                    // page.
                    if (cursorColMax - cursorColMin > 7) {
                        drawEngineSound(88, 139, 72, 1);
                    }

                    // The grid shows 4 rows of 8 columns, paged by cursorCol. Example: cursorCol
                    // 11 gives page 1, which shows columns 8 to 15, and the cursor frame sits in
                    // column 3 at x = 71.
                    int page = cursorCol >> 3;
                    for (int m = 0; m < 4; m++) {
                        for (int n = 0; n < 8; n++) {
                            byte cell = blocks[m][page * 8 + n];
                            // -1 marks an empty cell. A cell is drawn only when isUnlocked returns
                            // false for it.
                            if (cell != -1) {
                                if (!isUnlocked(cell)) {
                                    drawCarPair(screenGraphics, cell, 18 + n * 18, 121 + m * 15);
                                }
                            }
                        }
                    }
                    screenGraphics.setClip(0, 0, 176, 204);
                    // The cursor colour alternates on every frame.
                    screenGraphics.setColor(animTick2 % 2 == 0 ? 0xFF9933 : 0xFFFF00);
                    screenGraphics.drawRect(18 + (cursorCol % 8) * 18 - 1, 121 + cursorRow * 15 - 1, 14, 11);
                }
                drawHeader(2, true, gameMode2 != 0);
                processInput();
                updateSecretCode();
                break;
            case 104:
                if (canvasShown) {
                    drawBackground(true, false);
                    canvasShown = false;
                }
                if (!demoMode) {
                    screenGraphics.setClip(0, 0, 176, 204);
                    drawBackgroundTiles();
                }

                Character.unitE.setAnimation(11, false);
                Character.unitE.sprite.draw(screenGraphics, 50, 55, false, false, Character.unitE.frameIndex, 0);

                drawTextAt(screenGraphics, characterNames[GameState.activePlayer], 32, 47, 2, 0, 1);
                drawTextAt(screenGraphics, characterNames[1 - GameState.activePlayer], 144, 68, 2, 2, 1);
                drawCarPair(screenGraphics, gameMode2 == 0 ? indexTable[GameState.activePlayer] : alternateTable[indexTable[GameState.activePlayer]], 13, 44);
                drawCarPair(screenGraphics, gameMode2 == 0 ? indexTable[1 - GameState.activePlayer] : alternateTable[indexTable[1 - GameState.activePlayer]], 148, 65);

                screenGraphics.setClip(0, 0, 176, 204);

                drawBevelRect(15, 86, 147, 67, panelX, panelY, 1);
                screenGraphics.setColor(0);
                screenGraphics.drawRect(16, 137, 145, 15);
                screenGraphics.setColor(0xFFFFFF);
                screenGraphics.fillRect(17, 138, 143, 13);

                // cursorPos carries two binary choices, one in cursorPos / 2 and one in cursorPos
                // % 2. mirrored swaps which side shows which. Example: cursorPos 2 shows string 82
                // on the left and 81 on the right, unless mirrored.
                drawLocalizedText(screenGraphics, 81 + (mirrored ? cursorPos / 2 : cursorPos % 2), 62, 142, 2, 1, 2);
                drawLocalizedText(screenGraphics, 81 + (mirrored ? cursorPos % 2 : cursorPos / 2), 114, 142, 2, 1, 2);
                drawEngineSound(88, 134, 60, 1);

                screenGraphics.setClip(0, 0, 176, 204);
                ((Character) Character.partner).selected = true;
                // The partner animation advances on every second frame only, at half speed.
                if (animTick2 % 2 == 0) {
                    Character.partner.advance();
                }
                Character.partner.setAnimation(68, false);
                Character.partner.sprite.draw(screenGraphics, 62, 130, ((Character)Character.partner).posX, ((Character)Character.partner).posY, Character.partner.frameIndex, GameState.activePlayer);
                Character.partner.sprite.draw(screenGraphics, 114, 130, ((Character)Character.partner).posX, ((Character)Character.partner).posY, Character.partner.frameIndex, GameState.otherPlayer);

                drawHeader(3, true, true);
                processInput();
                break;
            case 105:

                if (canvasShown) {
                    drawBackground(demoMode ? false : true, (demoMode ? true : false));
                    updateBottomBar();
                    bitMask = 0;
                    if (lastLevel != -1) {
                        // Records in cardData are 12 bytes long, and bitOrder picks 6 of their
                        // fields. Bit m marks a stat where the selected record is below
                        // lastLevel's. A lastLevel of -1 leaves the mask at zero.
                        int offset1 = 0 + selectedIndex * 12;
                        int offset2 = 0 + lastLevel * 12;
                        for (int m = 0; m < 6; m++) {
                            if (cardData[offset1 + bitOrder[m]] < cardData[offset2 + bitOrder[m]]) {
                                bitMask |= (1 << m);
                            }
                        }
                    }
                    if (!demoMode) {
                        drawBackgroundTiles();
                    }
                }


                drawRowList();
                drawHeader(11, true, !demoMode);
                processInput();



                break;
            case 106:
                if (canvasShown) {
                    drawBackground(true, false);
                    canvasShown = false;
                }
                if (!demoMode) {
                    screenGraphics.setClip(0, 0, 176, 204);
                    drawBackgroundTiles();
                }

                screenGraphics.setClip(0, 0, 176, 204);

                drawBevelRect(5, 82, 165, 88, panelX, panelY, 1);

                if (!autoPlay) {
                    drawTextBox(getString(180), 5, 157, 165, 13);
                }

                if (repeatToggle) {
                    drawNamedBox(36, 72, characterNames[detailIndex], 1, 1, false, true);
                    drawAvatar(detailIndex, 43, 66);
                    drawEngineSound(88, 118, 71, 1);
                    scrollY--;

                    // Character 0 gets 3 - extraSlots rows beyond the 11 skill rows. Those extra
                    // rows show string 344 and nextScore.
                    int ll = 11 + (detailIndex == 0 ? 3 - extraSlots : 0);
                    // restart the scrolling list once it has left the panel
                    if (scrollY + ll * 12 + 3 < 88) {
                        scrollY = 148;
                    }
                    byte[] b2 = new byte[16];
                    int l3 = 0;
                    // The first 11 keyMap entries are always kept. Later ones are kept only when
                    // they differ from their own index, which packs the extra rows into b2 in
                    // order.
                    for (int m = 0; m < 16; m++) {
                        if (m < 11 || keyMap[m] != m) {
                            b2[l3] = keyMap[m];
                            l3++;

                        }
                    }
                    for (int m = 0; m < ll; m++) {
                        // Only rows whose baseline falls between 98 and 148 are drawn, so the list
                        // scrolls inside the panel.
                        if (scrollY + m * 12 + 3 >= 98 && scrollY + m * 12 + 3 <= 148) {
                            drawTextAt(screenGraphics,
                                    "" + (m + 1),
                                    23, scrollY + m * 12 + 3, 2, 0, 0);

                            drawTextAt(screenGraphics, m < 11 ? getString(122 + GameState.characters[detailIndex].skills[m].skillKind) :
                                    getString(344), 43, scrollY + m * 12 + 3, 2, 0, 0);
                            drawTextAt(screenGraphics, entryTexts[detailIndex][b2[m]],
                                    93, scrollY + m * 12 + 3, 2, 1, 0);
                            drawTextAt(screenGraphics,  (m < 11 ? "" + GameState.characters[detailIndex].skills[m].skillLevel : "" + nextScore) + getString(345), 133, scrollY + m * 12 + 3, 2, 0, 0);
                        }
                    }
                } else {
                    int charMid = gameMode2 == 0 ? indexTable[GameState.activePlayer] : alternateTable[indexTable[GameState.activePlayer]];
                    drawCarPair(screenGraphics, charMid, 36, 60);
                    drawTextAt(screenGraphics, labels[charMid], 8, 63, 2, 0, 1);

                    charMid = gameMode2 == 0 ? indexTable[GameState.otherPlayer] : alternateTable[indexTable[GameState.otherPlayer]];
                    drawCarPair(screenGraphics, charMid, 126, 60);
                    drawTextAt(screenGraphics, labels[charMid], 151, 63, 2, 0, 1);

                    drawTextAt(screenGraphics, "" + (mirrored ? GameState.firstPlayer.score : GameState.secondPlayer.score) + getString(338) +
                                    (mirrored ? GameState.secondPlayer.score : GameState.firstPlayer.score),
                            88, 60, 0, 1, 0);
                    Character.unitE.sprite.draw(screenGraphics, 42, 72, false, false, 5, 0);

                    // The list has entryCount event rows followed by stat rows, or a fixed 10 or
                    // 110 rows in the two special cases. Stat row numbers start at zero after the
                    // events (m2 = m - entryCount).
                    int l1 = lastInput == 100 ? 10 : GameState.firstPlayer.score + GameState.secondPlayer.score > 100 ? 110 : 10 + entryCount;

                    int l2 = entryCount;

                    scrollY--;
                    if (scrollY + l1 * 12 + 3 < 88) {
                        scrollY = 148;
                    }
                    for (int m = 0; m < l1; m++) {
                        int m2 = m - l2;
                        if ((scrollY + m * 12 + 3 >= 93) && (scrollY + m * 12 + 3 <= 141)) {
                            String s = getString(161 + m2);
                            if (m < l2) {
                                s = "";
                                // Each event uses 6 bytes of entryTable. Byte 2 picks the name
                                // source: 0 means the id in byte 1 is matched against field 8 of
                                // the 16 cardData records. Byte 3 is -1 for string 117 and -2 for
                                // nothing; any other value is printed as a number with an
                                // apostrophe.
                                if (entryTable[m *6] != entryTable[m *6 + 2]) {
                                    s += getString(343);
                                }
                                if (entryTable[m *6 + 2] == 0) {
                                    for (int n = 0; n < 16; n++) {
                                        if (entryTable[m *6 + 1] == cardData[0 + n * 12 + 8]) {
                                            s += entryTexts[0][n] + " ";
                                            break;
                                        }
                                    }
                                } else {
                                    s += entryTexts[1][entryTable[m *6 + 1]] + " ";
                                }
                                if (entryTable[m *6 + 3] == -1) {
                                    s += getString(117);
                                } else if (entryTable[m *6 + 3] != -2) {
                                    s += " " + entryTable[m *6 + 3] + "'";
                                }
                            }
                            if (m > l2 - 1) {
                                int ld = hitCounters[GameState.activePlayer][m2], ud = hitCounters[GameState.otherPlayer][m2];
                                // rows 8 and 9 are shown as percentages of rows 10 and 11
                                if (m2 == 8 || m2 == 9) {
                                    // A zero divisor shows 0% instead of dividing. Example: 3 of 4
                                    // gives 75.
                                    ld = hitCounters[GameState.activePlayer][m2 + 2] == 0 ? 0 : 100 * hitCounters[GameState.activePlayer][m2] / hitCounters[GameState.activePlayer][m2 + 2];
                                    ud = hitCounters[GameState.otherPlayer][m2 + 2] == 0 ? 0 : 100 * hitCounters[GameState.otherPlayer][m2] / hitCounters[GameState.otherPlayer][m2 + 2];
                                }
                                // Rows from stat 8 on carry a percent sign. The larger side is
                                // drawn in the highlight style.
                                drawTextAt(screenGraphics, "" + ld + (m2 > 7 ? '%' : ' '), 18, scrollY + m * 12 + 10, 2, 0, ld > ud ? 1 : 0);
                                drawTextAt(screenGraphics, "" + ud + (m2 > 7 ? '%' : ' '), 158, scrollY + m * 12 + 10, 2, 2, ld < ud ? 1 : 0);
                            }
                            // Event rows sit 7 pixels higher than stat rows.
                            drawTextAt(screenGraphics, s, 88, scrollY + m * 12 + (m > l2 - 1 ? 10 : 3), 2, 1, 0);
                        }
                    }
                }
                drawHeader(7, false, true);
                processInput();
                break;
            case 107:
                if (canvasShown) {
                    drawBackground(demoMode ? false : true, (demoMode ? true : false));
                    updateBottomBar();
                    canvasShown = false;
                }
                if (!demoMode) {
                    screenGraphics.setClip(0, 0, 176, 204);
                    drawBackgroundTiles();
                }

                drawBevelRect(6, 40, 164, 70, panelX, panelY, 1);

                setPanelBounds(0, 32, 100, 70);
                menuFont.drawParts(screenGraphics, 0, 12, 55, 0, 0, 0);


                drawItemRows();
                for (int m = 0; m < 2; m++) {
                    screenGraphics.setColor(0);
                    screenGraphics.drawRect(5, 130 + m * 19, 101, 13);
                    screenGraphics.setColor(0xFFFFFF);
                    screenGraphics.fillRect(6, 131 + m * 19, 100, 12);

                    // comboCount records the last selection shown here. Each change restarts the
                    // unitB animation at frame 4, and it then runs up to frame 6 and holds.
                    if (comboCount != selectedIndex) {
                        comboCount = selectedIndex;
                        Character.unitB.frameIndex = 4;
                    }
                    if (m == selectedIndex) {
                        if (Character.unitB.frameIndex != 6) {
                            Character.unitB.advance();
                        }
                    }
                    Character.unitB.sprite.draw(screenGraphics, 42, 141 + m * 19, false, false,
                            m == selectedIndex ? Character.unitB.frameIndex : 4, 0);
                }
                drawEngineSound(55, 126 + 19 * selectedIndex, 37, 1);

                drawTextAt(screenGraphics, buttonLabels[0], 55, 134, 2, 1, 2);
                drawLocalizedText(screenGraphics, 83 + buttonVariant, 55, 153, 2, 1, 2);


                drawProgressBar(105, 63, 1, introStep);
                drawLocalizedText(screenGraphics, 86, 90, 54, 2, 0, 0);
                // Both bars show their step times ten, so step 7 reads 70.
                drawTextAt(screenGraphics, "" + introStep * 10, 160, 54, 2, 1, 1);

                drawProgressBar(105, 86, 0, dialogStage);
                drawLocalizedText(screenGraphics, 84, 90, 77, 2, 0, 0);
                drawTextAt(screenGraphics, "" + (dialogStage * 10), 160, 77, 2, 1, 1);

                drawHeader(91, true, !demoMode);
                processInput();


                break;
            case 110:
                if (canvasShown) {
                    drawBackground(true, false);
                }
                if (!demoMode) {
                    screenGraphics.setClip(0, 0, 176, 204);
                    drawBackgroundTiles();
                }

                if (canvasShown) {
                    drawBevelRect(31, 130, 110, 54, panelX, panelY, 1);
                    if (selectedIndex == 0) {
                        // boardChoice below 3 selects string 152, otherwise 154. The same split
                        // chooses 153 or 155 below.
                        drawLocalizedText(screenGraphics, 152 + (boardChoice < 3 ? 0 : 1) * 2, 88, 140, 2, 1, 0);
                        drawLocalizedText(screenGraphics, 156, 88, 153, 2, 1, 0);
                        String hint = wrapText(getString(157), 100, 2);
                        drawText(hint, 88, 166, 9, 1, 0, -1);
                    } else {
                        if (hasSavedGame && moveCount >= 0) {
                            drawChevron(screenGraphics, alternateTable[indexTable[0]], 81, 145);
                            loadFormEntry(0, alternateTable[indexTable[0]], 0);
                            drawTextAt(screenGraphics, characterNames[0], 88, 164, 2, 1, 0);
                        } else {
                            drawText(getString(153 + (boardChoice < 3 ? 0 : 1) * 2), 88, 150, 9, 1, 0, -1);
                        }
                    }
                }
                colorTable = new int[]{99, 100};
                drawItemList(screenGraphics, 30, 67, 2, selectedIndex, colorTable, 0, false);
                // Confirm is offered on row 0, or on row 1 when a saved game exists with moveCount
                // not equal to -1.
                drawHeader(100, true, moveCount != -1 && hasSavedGame || selectedIndex == 0);
                processInput();
                break;
            case 111:
            case 122:
                processInput();
                break;
            case 112:
                drawBackgroundTiles();
                ++animTick;
                // The offsets swing between -2 and 2. The index moves every 4 ticks, so one full
                // sway takes 32 ticks.
                byte[] b = new byte[]{0, 1, 2, 1, 0, -1, -2, -1};
                drawHeader(138, false, true);
                String s = wrapText(getString(350) + getString(27 + boardChoice) + getString(351), 160, 0);
                drawText(s, 88 + b[animTick / 4 % 8], 62, 20, 1, 0, -1);
                processInput();
                break;
            case 113:
                screenGraphics.setClip(0, 0, 176, 204);
                if (canvasShown) {
                    drawBackground(true, false);
                    canvasShown = false;
                }
                drawBackgroundTiles();
                if (flagE && flagF) {
                    drawNamedBox(37, 55, getString(137), 1, 1, false, false);
                    drawBevelRect(5, 62, 166, 80, panelX, panelY, 1);
                    String s0 = wrapText(getString(222), 150, 2);
                    countLines(s0);
                    drawText(s0, 12, 90, 10, 0, 0, -1);

                    screenGraphics.setClip(0, 0, 176, 204);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(50, 120, 76, 20);
                    screenGraphics.setColor(0xFFA400);
                    screenGraphics.fillRect(51, 121, 75, 19);

                    drawCarPair(screenGraphics, goldAmount, 58, 126);
                    loadFormEntry(1, goldAmount, 0);
                    drawTextAt(screenGraphics, characterNames[1], 98, 129, 2, 1, 1);
                } else {
                    drawIntroScreen();
                }
                drawHeader(38, false, true);
                processInput();
                break;
            case 114:
            case 126:
                if (canvasShown) {
                    drawBackground(true, false);
                    canvasShown = false;
                }
                drawBackgroundTiles();
                if (actionsLeft > 0 && (moveCount > 0 || extraTurn)) {
                    drawLevelList();
                } else {
                    // State 126 shares this screen but never shows drawBoard. Only state 114
                    // passes true to drawHeader.
                    if (moveCount >= 3 && gameMode2 != 2 && state != 126) {
                        drawBoard();
                    } else {
                        drawBoardSlots();
                    }
                }
                drawHeader(5 + (boardChoice < 3 ? 0 : 1), state == 114, true);
                processInput();
                break;
            case 115:
                if (canvasShown) {
                    drawBackground(true, false);
                    canvasShown = false;
                }
                if (!demoMode) {
                    screenGraphics.setClip(0, 0, 176, 204);
                    drawBackgroundTiles();
                }

                drawSummaryList();
                drawHeader(8, false, true);
                processInput();
                break;
            case 116:
                if (canvasShown) {
                    drawBackground(true, false);
                    canvasShown = false;
                }
                if (!demoMode) {
                    screenGraphics.setClip(0, 0, 176, 204);
                    drawBackgroundTiles();
                }

                drawSummaryList();
                drawHeader(5 + (boardChoice < 3 ? 0 : 1), true, true);
                processInput();
                break;
            case 119:
                if (canvasShown) {
                    drawBackground(true, false);
                    canvasShown = false;
                }
                if (!demoMode) {
                    screenGraphics.setClip(0, 0, 176, 204);
                    drawBackgroundTiles();
                }
                drawHintText(getString(193));
                drawHeader(25, true, false);

                processInput();
                break;
            case 120:


                if (canvasShown) {
                    drawBackground(demoMode ? false : true, (demoMode ? true : false));
                    updateBottomBar();
                    canvasShown = false;
                }
                if (!demoMode) {
                    screenGraphics.setClip(0, 0, 176, 204);
                    drawBackgroundTiles();
                }

                int offset = gameMode == 2 || gameMode == 6 ? 1 : 0;
                int len22;
                // Demo mode shows 2 or 4 rows, otherwise 6. In gameMode 2 or 6 the labels start at
                // 36 instead of 34.
                colorTable = new int[len22 = demoMode ? (offset != 0 ? 2 : 4) : 6];
                for (int i = 0; i < len22; i++) {
                    colorTable[i] = 34 + i + (offset != 0 ? 2 : 0);
                }

                int y = 91 - len22 * 8;

                drawBevelRect(listX, y, listWidth, len22 * 17 + 18, panelX, panelY, 1);
                for (int m = 0; m < len22; m++) {
                    if (m == selectedIndex) {
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(listX + 1, y + 17 + m * 17, listWidth - 1, 14);
                        screenGraphics.setColor(0xFFA400);
                        screenGraphics.fillRect(listX + 2, y + 17 + 1 + m * 17, listWidth - 2, 13);
                    }

                    // Only the first 1 or 3 rows hold an on/off value. The value box and its label
                    // must use the same limit.
                    if (m < (offset != 0 ? 1 : 3)) {
                        screenGraphics.setColor(0);
                        screenGraphics.drawRect(99, y + 17 + m * 17, 61, 13);
                        screenGraphics.setColor(0xFFFFFF);
                        screenGraphics.fillRect(100, y + 17 + 1 + m * 17, 60, 12);

                        if (m == selectedIndex) {
                            drawEngineSound(130, y + 14 + m * 17, 22, 1);
                        }
                    }
                    drawLocalizedText(screenGraphics, colorTable[m], 15, y + 21 + m * 17, 2, 0,
                            m == selectedIndex ? 1 : 0);

                    if (m < (offset != 0 ? 1 : 3)) {
                        // Row 0 reads hasItemA in gameMode 2 or 6 and hasItemB otherwise. Row 1
                        // reads hasItemC and row 2 reads hasItemA. A true value shows string 149,
                        // a false one 150.
                        boolean enabled = (m == 0 && (offset != 0 ? hasItemA : hasItemB)) || (m == 1 && hasItemC) || (m == 2 && hasItemA);
                        drawLocalizedText(screenGraphics, 149 + (enabled ? 0 : 1), 128, y + 21 + 17 * m, 2, 1, 2);
                    }
                }

                drawHeader(23, true, true);
                processInput();
                break;
            case 121:
                if (canvasShown) {
                    drawBackground(demoMode ? false : true, (demoMode ? true : false));
                    canvasShown = false;
                }
                if (!demoMode) {
                    screenGraphics.setClip(0, 0, 176, 204);
                    drawBackgroundTiles();
                }

                drawHintText(getString(221));
                drawHeader(37, true, false);
                processInput();
                break;
            case 123:
                screenGraphics.setClip(0, 0, 176, 204);
                if (canvasShown) {
                    drawBackground(true, false);
                    canvasShown = false;
                    drawBackgroundTiles();
                }
                drawLocalizedNamedBox(37, 55, 186 + (hasBonus ? 1 : 0), 1, 1, false, false);

                drawBevelRect(5, 62, 166, hasBonus ? 120 : 80, panelX, panelY, 1);
                // The left margin is 23 with a bonus and 10 without, matching the x passed to
                // drawText below.
                String s2 = fitText(getString(189 + cursorY), 5 + (hasBonus ? 18 : 5), 174);

                int len5 = countLines(s2);

                if (hasBonus) {
                    drawText(s2, 23, 80, 10, 0, 0, -1);
                } else {
                    // centre the text vertically by its line count
                    drawText(s2, 10, 102 - 10 * (len5 / 2), 10, 0, 0, -1);
                }
                drawHeader(186 + (hasBonus ? 1 : 0), true, true);
                // This state reads its own keys rather than calling processInput. Confirm goes to
                // 102 with a bonus and to 122 without; back goes to 110.
                if (isActionHeld(8448)) {
                    setState2(hasBonus ? 102 : 122);
                }
                if (isActionHeld(4096)) {
                    setState2(110);
                }
                break;

            case 124:
                if (!freeCamera) {
                    if (canvasShown || Character.unitA.frameIndex != 2) {
                        drawBackground(demoMode ? false : true, (demoMode ? true : false));
                        updateBottomBar();
                        canvasShown = false;
                    }
                    if (!demoMode) {
                        drawBackgroundTiles();
                    }
                } else {
                    playPacket();
                    drawBackground(true, true);
                }


                int len3 = 2;

                colorTable = new int[]{135, 136};
                drawItemList(screenGraphics, 28, 70, len3, selectedIndex, colorTable, 0, false);

                drawHeader(97 + pageOffset, false, true);
                processInput();
                break;
            case 125:
                screenGraphics.setClip(0, 0, 176, 204);
                if (canvasShown) {
                    drawBackground(true, false);
                    canvasShown = false;
                }

                if (!demoMode) {
                    drawBackgroundTiles();
                }


                drawBevelRect(8, 36, 159, 140, 13, panelY, 1);
                int dd = 0;

                screenGraphics.setColor(0);
                screenGraphics.fillRect(9, 159, 158, 17);
                screenGraphics.setColor(0xFFFFFF);
                screenGraphics.fillRect(10, 160, 156, 15);

                drawEngineSound(88, 157, 63, 1);

                drawTextAt(screenGraphics, getString(27 + selectedIndex), 88, 164, 2, 1, 2);

                // scrollY is fixed at 65 on every frame, so this screen never scrolls.
                scrollY = 65;

                // extraState holds two bytes per entry: a flag equal to 1 when the entry exists,
                // then its id. There are 6 entries, as the index range below requires.
                boolean hasEntry = extraState[selectedIndex * 2] == 1;

                if (!hasEntry) {
                    screenGraphics.setColor(0xFFFFFF);
                    String s1 = wrapText(getString(151), 143, 1);
                    drawText(s1, 88, 41, 10, 1, 0, -1);
                } else {
                    loadFormEntry(0, extraState[selectedIndex * 2 + 1], 0);
                    String label = characterNames[0] + " " + getString(45);
                    drawChevron(screenGraphics, extraState[selectedIndex * 2 + 1], 81, 41);
                    drawTextAt(screenGraphics, label , 88, 56, 2, 1, 0);
                }

                drawEntryDetails(selectedIndex, hasEntry ? 0 : 1);

                // loadFormEntry is reloaded right after the selection changes, so the name drawn
                // next frame belongs to the new entry.
                if (isActionHeld(64) || isActionHeld(4)) {
                    selectedIndex = adjustIndex(64, 4, selectedIndex, 6, true);
                    loadFormEntry(0, extraState[selectedIndex * 2 + 1], 0);
                }
                drawHeader(38, true, false);
                processInput();
                break;

            case 129:
                // chapterState 0 uses labels 27 to 29, any other value uses 30 to 32, and the
                // header is 19 + chapterState.
                int t = chapterState == 0 ? 27 : 30;
                if (canvasShown) {
                    drawBackground(true, false);
                    if (!demoMode) {
                        screenGraphics.setClip(0, 0, 176, 204);
                        drawBackgroundTiles();
                    }
                    colorTable = new int[]{t, t + 1, t + 2};
                    drawItemList(screenGraphics, 18, 67, 3, selectedIndex, colorTable, 0, false);

                }

                drawHeader(19 + chapterState, true, true);
                processInput();

                break;
            case 131:
                if (canvasShown) {
                    drawBackground(demoMode ? false : true, (demoMode ? true : false));
                    canvasShown = false;
                }
                if (!demoMode) {
                    drawBackgroundTiles();
                }
                colorTable = new int[]{40, 41, 42};
                drawItemList(screenGraphics, 18, 47, 3, selectedIndex, colorTable, 0, false);

                drawHeader(22, true, true);

                processInput();
                selectedIndex = adjustIndex(1, 16, selectedIndex, 3, true);

                break;
            case 132:
                loadMenuResources();
                break;
        }
        // This is the only per-call counter, and every blink and half-speed test above reads it.
        animTick2++;
    }


}
