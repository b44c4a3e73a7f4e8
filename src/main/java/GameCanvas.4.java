import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static int frameCount;
    public static long elapsedTicks = 0L;
    public static long elapsedTime = 0L;
    public static int screenState = 1;
    private static Graphics screenGraphics;
    public static boolean anyKeyPressed;
    private static boolean cursorHidden = false;
    public static int startingPlayer;
    public static AvatarView avatarView;
    public static int[] colorTable;
    /**
     * Grid of piece ids with at least four rows. -1 marks an empty cell.
     */
    public static byte[][] blocks;
    private static int cursorRow;
    private static int cursorCol;
    private static int cursorColMin;
    private static int cursorColMax;
    private static int[] colorCache;
    public static int state;
    public static int nextState;
    private static boolean flagE;
    private static boolean flagF;
    private static int cursorY;
    private static boolean hasBonus;
    private static int chapterState;
    public static int menuItemCount;
    public static int menuScroll;
    private static Image[] menuImages;
    private static Image splashImage;
    private static Image boardImage;
    private static Image pieceImage;
    private static Image frameImage;
    public static Graphics bufferGraphics;
    public static int mainMenuChoice;
    public static boolean arrangeIntro;
    private static int returnState;
    private static int selection;
    private static int pickedPiece;
    private static int listColumn;
    private static int listCursor;
    private static int timeIndex;
    private static int pickIndex;
    private static int[] chosenPieces;
    public static int swapSource;
    public static int arrangeScroll;
    public static boolean showHelp;
    public static boolean roundFinished;
    public static byte[] boardOrder;
    public static byte[] placedPieces;
    public static int setupMode;
    public static int startCount;
    public static int remainingCount;
    public static byte[] initialOrder;
    private static int resultRepaintY;
    private static boolean advancedStage;
    public static int fontHeight;
    private static int repaintFromY;
    public static String[] textLines;
    public static boolean messageShown;
    public static byte aiLevel;
    private static boolean quickMatch;
    public static boolean timedMode;
    private static int firstMoveChoice;
    public static int sideArrangement;
    private static int aiPreset;
    public static int attackLevel;
    public static int defenseLevel;
    public static boolean openedFromGame;
    public static boolean gameSuspended;
    private static int confirmAction;
    public static int styleIndex;
    private static boolean needsRedraw;
    private static int customAttack;
    private static int customDefense;
    public static int eventType;
    public static int eventEnabled;
    public static int coinSide;
    public static int boardVariant;
    public static int extraSetting;
    private static boolean vibrationEnabled;
    private static boolean hintsEnabled;
    public static int layoutLeft;
    public static int layoutTop;
    public static int layoutWidth;
    public static int layoutHeight;
    public static int cellWidth;
    public static int cellHeight;
    public static final int lineSpacing;
    public static int panelLeft;
    public static int panelTop;
    public static int panelWidth;
    public static int panelHeight;
    public static int textLeft;
    public static int textTop;
    public static int textWidth;
    public static int gameMode;
    public static int playerOneColor;
    public static int playerTwoColor;
    public static int playerOneShade;
    public static int playerTwoShade;
    public static int styleCount;
    private static byte[] selectedKinds;
    private static boolean soundEnabled;
    private static byte[] timeLimitsMinutes;
    private static int timeLeftMillis;
    private static boolean clockOneActive;
    private static boolean clockTwoActive;
    private static byte[][] pieceStats;
    private static byte[] pairingTable;
    private static byte[] pairingOffsets;
    public static short[] pairingCounts;
    private static byte[] seatPieces;
    private static byte[] aiTendencies;
    private static int round;
    private static int infoTab;
    private static int playerSlot;
    private static int opponentSlot;
    private static byte lastResult;
    private static boolean eliminated;
    private static int entrantCount;
    private static int tournamentType;
    private static boolean detailView;
    private static boolean pickPending;
    private static boolean statsScrolling;
    private static int statsPage;
    private static int drawnCount;
    private static int bracketType;
    private static int tournamentIndex;
    private static boolean secondLeg;
    public static boolean humanFirst;
    private static boolean tournamentSaved;
    private static byte[] bracketSlots;
    private static int bracketPosition;
    /**
     * Three bytes per piece: wins, draws, losses.
     */
    private static byte[] records;
    private static int lastTournament;
    private static byte[] trophies;

    // Handles key input for the menu, setup and tournament screens.
    private static void processInput() {
        switch (state) {
            case 15:
                if (isActionHeld(8448)) {
                    soundEnabled = selection == 0;
                    setState2(101);
                    return;
                }
                break;
            case 101:
                returnState = 101;
                if (isActionHeld(16)) {
                    // Seven menu rows are visible, starting at menuScroll. Moving down from the
                    // last visible row scrolls by one. From the bottom window (menuItemCount - 7)
                    // it jumps back to 0, in step with selection wrapping to 0. menuItemCount must
                    // be at least 7.
                    if (selection == menuScroll + 7 - 1) {
                        if (menuScroll == menuItemCount - 7) {
                            menuScroll = 0;
                        } else {
                            menuScroll++;
                        }
                    }
                    selection = wrapIndex(++selection, menuItemCount);
                    return;
                }
                if (isActionHeld(1)) {
                    // This mirrors the downward case. Moving up from the top visible row scrolls
                    // up by one, or from the first window jumps to the last, while selection wraps
                    // to menuItemCount - 1.
                    if (selection == menuScroll) {
                        if (menuScroll == 0) {
                            menuScroll = menuItemCount - 7;
                        } else {
                            menuScroll--;
                        }
                    }
                    selection = wrapIndex(--selection, menuItemCount);
                    return;
                }
                if (isActionHeld(8448)) {
                    mainMenuChoice = selection;
                    quickMatch = false;
                    humanFirst = true;
                    if (selection == 0) {
                        setState2(103);
                        tournamentType = 0;
                        return;
                    }
                    if (selection == 1) {
                        chapterState = 0;
                        setState2(129);
                        return;
                    }
                    if (selection == 2) {
                        round = 0;
                        tournamentType = 2;
                        clockOneActive = false;
                        clockTwoActive = false;
                        chapterState = 1;
                        setState2(129);
                        return;
                    }
                    if (selection == 3) {
                        timedMode = true;
                        tournamentType = 0;
                        timeLeftMillis = timeLimitsMinutes[0] * 60 * 1000;
                        clockOneActive = true;
                        clockTwoActive = true;
                        setState2(103);
                        return;
                    }
                    if (selection == 4) {
                        setState2(131);
                        return;
                    }
                    if (selection == menuItemCount - 3) {
                        setState2(120);
                        return;
                    }
                    // The last four menu items are counted from menuItemCount, so they stay
                    // correct if earlier items are added.
                    if (selection == menuItemCount - 4) {
                        // Menu images are dropped and collection runs before the heavier screen in
                        // state 132 loads. Any exception here is ignored, so the state change
                        // still happens.
                        try {
                            freeMenuResources();
                            menuImages[0] = menuImages[1] = menuImages[2] = menuImages[3] = null;
                            System.gc();
                            Thread.sleep(200L);
                        } catch (Exception ignored) {}
                        setState2(132);
                        // reset(true) and releasing the splash image happen only on the first
                        // visit. Every later visit only breaks out.
                        if (!cursorHidden) {
                            cursorHidden = true;
                            reset(true);
                            splashImage = null;
                            return;
                        }
                        break;
                    }
                    if (selection == menuItemCount - 2) {
                        setState2(119);
                        return;
                    }
                    if (selection == menuItemCount - 1) {
                        confirmAction = 1;
                        setState2(124);
                        return;
                    }
                }
                break;
            case 102:
                if (isActionHeld(12544)) {
                    reset(true);
                    // The value 2 means "pick at random". It is resolved to 0 or 1 here, before
                    // the match starts, so later code only sees 0 or 1.
                    if (firstMoveChoice == 2) {
                        firstMoveChoice = randomRange(0, 1);
                    }
                    if (coinSide == 2) {
                        coinSide = randomRange(0, 1);
                    }
                    if (eventType == 3) {
                        // A roll of 0..9 maps as follows: 1 gives event 1, 0 or 5 give event 2,
                        // and anything else gives no event. If an event was rolled while
                        // eventEnabled was still random (2), it is forced on.
                        int roll;
                        eventType = (roll = randomRange(0, 9)) == 1 ? 1 : roll % 5 == 0 ? 2 : 0;
                        if (eventType != 0 && eventEnabled == 2) {
                            eventEnabled = 1;
                        }
                    }
                    if (eventEnabled == 2) {
                        eventEnabled = randomRange(0, 1);
                    }
                    // sideArrangement 0..3 packs one variant bit per side. The /2 gives side 0 and
                    // the %2 gives side 1, so 2 gives variants 1 and 0, and 3 gives 1 and 1.
                    loadFormEntry(0, chosenPieces[0], sideArrangement / 2);
                    loadFormEntry(1, chosenPieces[1], sideArrangement % 2);
                }
                // Confirm is 256, or 8192 unless returning to the options screen. If neither is
                // held, 4096 goes back: to the options screen when called from there, to 104 in
                // free play, or to returnState otherwise.
                if (!isActionHeld(256) && (returnState == 120 || !isActionHeld(8192))) {
                    if (isActionHeld(4096)) {
                        if (returnState == 120) {
                            setState2(returnState);
                            return;
                        }
                        setState2(tournamentType == 0 ? 104 : returnState);
                        return;
                    }
                    break;
                }
                if (returnState == 120) {
                    setState2(returnState);
                    return;
                }
                if (tournamentType == 0) {
                    setState2(107);
                } else {
                    setState2(103);
                }
                // Minutes become milliseconds, so a limit of 5 gives 300000.
                timeLeftMillis = timeLimitsMinutes[timeIndex] * 60 * 1000;
                if (tournamentType == 0) {
                    // In free play both clocks run only when firstMoveChoice resolved to 0.
                    clockTwoActive = clockOneActive = firstMoveChoice == 0;
                    return;
                }
                break;
            case 103:
                if (tournamentType == 1 || tournamentType == 2) {
                    if (isActionHeld(2048) && tournamentIndex != 0) {
                        detailView = !detailView;
                        repaintFromY = 136;
                        if (detailView) {
                            pickPending = false;
                            pickedPiece = -1;
                            selection = 0;
                            listCursor = 0;
                            listColumn = 0;
                        }
                    }
                    // && binds tighter here, so this reads as 8192 held, or 256 held while
                    // tournamentIndex is 0.
                    if (isActionHeld(8192) || isActionHeld(256) && tournamentIndex == 0) {
                        if (tournamentIndex == 0) {
                            drawLots(false, 32);
                            setState2(tournamentIndex > 3 ? 122 : 111);
                            return;
                        }
                        if (drawnCount == entrantCount) {
                            chosenPieces[0] = playerSlot;
                            setState2(tournamentIndex > 3 ? 122 : 111);
                        } else {
                            // On the first draw in detail view, the player's picked piece is
                            // placed on a random seat. That seat becomes playerSlot before the
                            // rest are drawn.
                            if (drawnCount == 0 && detailView && !pickPending) {
                                playerSlot = randomRange(0, entrantCount - 1);
                                seatPieces[playerSlot] = (byte) pickedPiece;
                                drawnCount++;
                            }
                            drawLots(true, entrantCount);
                            pickedPiece = -1;
                            if (!detailView) {
                                detailView = true;
                            }
                        }
                    }
                }
                if (isActionHeld(256)) {
                    needsRedraw = true;
                    if (tournamentType != 1 && tournamentType != 2) {
                        // colorCache keeps one row/column pair per pick (indices 0-1 and 2-3). The
                        // back action can then restore the cursor for the earlier pick.
                        colorCache[pickIndex * 2] = cursorRow;
                        colorCache[pickIndex * 2 + 1] = cursorCol;
                        chosenPieces[pickIndex] = blocks[cursorRow][cursorCol];
                        if (pickIndex == 0) {
                            pickIndex++;
                            cursorCol = chosenPieces[0] == 0 ? 1 : 0;
                            cursorRow = 0;
                            colorCache[2] = cursorRow;
                            colorCache[3] = cursorCol;
                            chosenPieces[1] = blocks[cursorRow][cursorCol];
                            loadFormEntry(pickIndex, chosenPieces[1], 0);
                            return;
                        }
                        sideArrangement = 0;
                        // When both sides chose the same kind, side 1 gets variant 1
                        // (sideArrangement 1 gives 0 and 1), so the two sides differ.
                        if (selectedKinds[0] == selectedKinds[1]) {
                            sideArrangement = 1;
                            loadFormEntry(1, chosenPieces[1], 1);
                        }
                        setState2(104);
                        return;
                    }
                    // Entrants are listed four per row up to tournament 3, and half the field per
                    // row after that. The index is row * rowWidth + column. For example, 32
                    // entrants, row 1 and column 5 give 21.
                    int rowWidth = tournamentIndex <= 3 ? 4 : entrantCount >> 1;
                    if (detailView) {
                        if (pickedPiece == -1) {
                            pickedPiece = selection * rowWidth + listColumn;
                            pickPending = true;
                        } else {
                            swapEntrants((byte) pickedPiece, (byte) (selection * rowWidth + listColumn));
                        }
                    } else {
                        detailView = true;
                        pickedPiece = blocks[cursorRow][cursorCol];
                        selection = 0;
                        pickPending = false;
                    }
                    refreshBracket();
                    return;
                }
                if (isActionHeld(4096)) {
                    detailView = false;
                    needsRedraw = true;
                    if (pickIndex > 0) {
                        pickIndex--;
                        cursorRow = colorCache[pickIndex * 2];
                        cursorCol = colorCache[pickIndex * 2 + 1];
                        loadFormEntry(pickIndex, blocks[cursorRow][cursorCol], 0);
                        return;
                    }
                    setState2(tournamentType == 0 ? 101 : 102);
                    return;
                }
                // 85 combines the 64, 16, 4 and 1 direction bits. 68 below combines only 64 and 4.
                if (isActionHeld(85)) {
                    if (detailView) {
                        if (tournamentIndex <= 3) {
                            selection = moveRangeWithDirection(64, 4, selection, entrantCount >> 2, false);
                            listCursor = selection * 4;
                            listColumn = moveRangeWithDirection(1, 16, listColumn, 4, true);
                            return;
                        }
                        selection = moveRangeWithDirection(64, 4, selection, 2, true);
                        if (isActionHeld(68)) {
                            listCursor = selection * (entrantCount >> 1) + listCursor % (entrantCount >> 1);
                        }
                        if (isActionHeld(1) && listCursor == listColumn + selection * (entrantCount >> 1)) {
                            listCursor--;
                            // Row r holds indices r * half to (r + 1) * half - 1. Stepping outside
                            // wraps within the same row, so with half 16, row 1 wraps between 16
                            // and 31.
                            if (listCursor < selection * (entrantCount >> 1)) {
                                listCursor = (selection + 1) * (entrantCount >> 1) - 1;
                            }
                        } else if (isActionHeld(16) && (listCursor == listColumn + selection * (entrantCount >> 1) - 3 || listCursor == listColumn + selection * (entrantCount >> 1) + 13)) {
                            listCursor++;
                            if (listCursor > (selection + 1) * (entrantCount >> 1) - 1) {
                                listCursor = selection * (entrantCount >> 1);
                            }
                        }
                        listColumn = moveRangeWithDirection(1, 16, listColumn, entrantCount >> 1, true);
                        return;
                    }
                    if (pickIndex < 2) {
                        needsRedraw = true;
                        if (isActionHeld(4)) {
                            // The column wraps between cursorColMin and cursorColMax. If the
                            // current row is empty (-1) or locked in the new column, the cursor
                            // falls back to row 0, which must hold a usable entry.
                            if (++cursorCol > cursorColMax) {
                                cursorCol = cursorColMin;
                            }
                            if (blocks[cursorRow][cursorCol] == -1 || isLocked(blocks[cursorRow][cursorCol])) {
                                cursorRow = 0;
                            }
                        } else if (isActionHeld(64)) {
                            if (--cursorCol < cursorColMin) {
                                cursorCol = cursorColMax;
                            }
                            if (blocks[cursorRow][cursorCol] == -1 || isLocked(blocks[cursorRow][cursorCol])) {
                                cursorRow = 0;
                            }
                        } else if (isActionHeld(1)) {
                            if (cursorRow > 0) {
                                cursorRow--;
                            }
                        } else if (isActionHeld(16) && cursorRow < 3 && blocks[cursorRow + 1][cursorCol] != -1 && !isLocked(blocks[cursorRow + 1][cursorCol])) {
                            cursorRow++;
                        }
                        loadFormEntry(pickIndex, blocks[cursorRow][cursorCol], 0);
                        chosenPieces[pickIndex] = blocks[cursorRow][cursorCol];
                        return;
                    }
                }
                break;
            case 104:
                if (isActionHeld(8448)) {
                    // The fixed side colours are 0x4444FF and 0xFFFF00. Each has a shade derived
                    // from it.
                    playerOneColor = 4474111;
                    playerOneShade = shadeColor(playerOneColor);
                    playerTwoColor = 16776960;
                    playerTwoShade = shadeColor(playerTwoColor);
                    if (!timedMode && !quickMatch) {
                        if (tournamentType == 0) {
                            setState2(102);
                        } else {
                            setState2(107);
                        }
                    } else {
                        gameMode = 0;
                        startingPlayer = randomRange(0, 1);
                        setState(6);
                    }
                    // Both the board order and the initial order restart as the identity 0..15.
                    for (int k = 0; k < 16; k++) {
                        boardOrder[k] = initialOrder[k] = (byte) k;
                    }
                    // setupMode 3 is set right after clearing. This means placed pieces are wiped
                    // only once per setup, even if this path runs again.
                    if (setupMode != 3) {
                        for (int k = 0; k < placedPieces.length; k++) {
                            placedPieces[k] = -1;
                        }
                    }
                    setupMode = 3;
                    startCount = 3;
                    roundFinished = false;
                    messageShown = false;
                    remainingCount = startCount;
                    return;
                }
                if (isActionHeld(4096)) {
                    if (tournamentType == 0) {
                        setState2(quickMatch ? 101 : 103);
                        return;
                    }
                    if (tournamentType != 1 && tournamentType != 2) {
                        break;
                    }
                    setState2(116);
                    return;
                }
                if (isActionHeld(68)) {
                    int arrangement;
                    if (isActionHeld(64)) {
                        arrangement = sideArrangement - 1;
                        sideArrangement = arrangement;
                    } else {
                        arrangement = sideArrangement + 1;
                        sideArrangement = arrangement;
                    }
                    // Stepping left or right wraps sideArrangement through 0..3. In tournaments
                    // chosenPieces hold seat numbers, so they go through seatPieces to get the
                    // piece. In free play they are already piece ids.
                    sideArrangement = wrapIndex(arrangement, 4);
                    loadFormEntry(0, tournamentType == 0 ? chosenPieces[0] : (int) seatPieces[chosenPieces[0]], sideArrangement / 2);
                    loadFormEntry(1, tournamentType == 0 ? chosenPieces[1] : (int) seatPieces[chosenPieces[1]], sideArrangement % 2);
                    return;
                }
                break;
            case 105:
                if (isActionHeld(4096)) {
                    setState2(openedFromGame ? 3 : 107);
                    swapSource = -1;
                    arrangeScroll = 0;
                }
                // When arrangeIntro is set, the first key other than 256 only dismisses the intro.
                // This does not apply when the screen was opened from a game.
                if (isKeyPressed() && !isActionHeld(256) && arrangeIntro && !openedFromGame) {
                    arrangeIntro = false;
                    selection = 0;
                    needsRedraw = true;
                } else if (isActionHeld(16)) {
                    // This list has 16 entries with 11 visible rows, so arrangeScroll ranges over
                    // 0..5 (16 - 11). It wraps in step with selection, just as the main menu does.
                    if (selection == arrangeScroll + 11 - 1) {
                        if (arrangeScroll == 5) {
                            arrangeScroll = 0;
                        } else {
                            arrangeScroll++;
                        }
                    }
                    selection = wrapIndex(++selection, 16);
                    needsRedraw = true;
                    repaintFromY = 176;
                } else if (isActionHeld(1)) {
                    if (selection == arrangeScroll) {
                        if (arrangeScroll == 0) {
                            arrangeScroll = 5;
                        } else {
                            arrangeScroll--;
                        }
                    }
                    selection = wrapIndex(--selection, 16);
                    needsRedraw = true;
                    repaintFromY = 176;
                }
                // This reads as (8192 held and not opened from a game) or 256 held. During the
                // intro, or with 8192, the match starts; otherwise 256 edits the order.
                if (isActionHeld(8192) && !openedFromGame || isActionHeld(256)) {
                    if (isActionHeld(256) && (!arrangeIntro || openedFromGame)) {
                        // A first 256 press marks the source slot, and a press on another slot
                        // swaps the two. Pressing the same slot again clears the mark.
                        if (swapSource == -1) {
                            swapSource = selection;
                        } else if (swapSource != selection) {
                            swapSlots(swapSource, selection);
                            swapSource = -1;
                        } else if (swapSource == selection) {
                            swapSource = -1;
                            needsRedraw = true;
                        }
                        needsRedraw = true;
                    } else {
                        gameMode = 0;
                        swapSource = -1;
                        arrangeScroll = 0;
                        // Entering round 3 or later of tournament 3 on the first leg clears
                        // columns 5 and 6 of every group member's stats. That covers entrantCount
                        // / 4 groups of four.
                        if (tournamentIndex == 3 && round >= 3 && !secondLeg) {
                            for (int group = 0; group < entrantCount / 4; group++) {
                                for (int member = 0; member < 4; member++) {
                                    pieceStats[group * 4 + member][5] = 0;
                                    pieceStats[group * 4 + member][6] = 0;
                                }
                            }
                        }
                        setState(6);
                    }
                }
                // 512 cancels a pending swap without leaving the screen.
                if (isActionHeld(512) && swapSource >= 0) {
                    swapSource = -1;
                    needsRedraw = true;
                    return;
                }
                break;
            case 106:
                if (isActionHeld(8448)) {
                    statsScrolling = false;
                    statsPage = 0;
                    for (int k = 0; k < 16; k++) {
                        boardOrder[k] = (byte) k;
                        if (k < placedPieces.length) {
                            placedPieces[k] = -1;
                        }
                    }
                    setupMode = 3;
                    startCount = 3;
                    remainingCount = startCount;
                    if (tournamentType == 0) {
                        setState2(101);
                        // records hold wins, draws and losses per piece
                        if (GameState.playerOne.score > GameState.playerTwo.score && records[3 * chosenPieces[0]] < 255) {
                            records[3 * chosenPieces[0]]++;
                        } else if (GameState.playerOne.score == GameState.playerTwo.score && records[3 * chosenPieces[0] + 1] < 255) {
                            records[3 * chosenPieces[0] + 1]++;
                        } else if (records[3 * chosenPieces[0] + 2] < 255) {
                            records[3 * chosenPieces[0] + 2]++;
                        }
                    } else {
                        if (GameState.playerOne.score > GameState.playerTwo.score) {
                            // lastResult is 3 for a win, 2 for a draw and 1 for a loss. The index
                            // 3 - lastResult then selects record byte 0, 1 or 2, which matches the
                            // wins, draws, losses layout. A win for piece 4 updates records[12].
                            lastResult = 3;
                        } else if (GameState.playerOne.score == GameState.playerTwo.score) {
                            lastResult = 2;
                        } else {
                            lastResult = 1;
                        }
                        if (aiTendencies == null) {
                            aiTendencies = new byte[10];
                        }
                        // In round 0 each tendency starts at -100, 0 or 100. Later rounds fold in
                        // a new shift as a running average weighted by round. For example, round
                        // 2, old 50 and shift 1 give (100 + 100) / 3 = 66. With shifts in -1..1
                        // and old values in -100..100, the result stays within -100..100 and fits
                        // a byte.
                        for (int k = 0; k < 10; k++) {
                            if (round == 0) {
                                aiTendencies[k] = (byte) (randomRange(-1, 1) * 100);
                            } else {
                                byte shift = (byte) randomRange(-1, 1);
                                aiTendencies[k] = (byte) ((shift * 100 + aiTendencies[k] * round) / (round + 1));
                            }
                        }
                        // In tournaments the record is kept against the piece seated in the
                        // player's slot, not against the slot number.
                        if (records[3 * seatPieces[chosenPieces[0]] + 3 - lastResult] < 255) {
                            records[3 * seatPieces[chosenPieces[0]] + 3 - lastResult]++;
                        }
                        if (tournamentType == 1) {
                            recordLeagueResult();
                            // For tournament 3 the round and leg advance in this order: 0, 1, 2, 2
                            // second leg, 1 second leg, 0 second leg, 3, 3 second leg, 4, 4 second
                            // leg, 5, 5 second leg, 6, 7. So the second leg of rounds 0 to 2 is
                            // played in reverse before round 3 starts.
                            if (tournamentIndex == 3) {
                                // This branch is where the second leg of rounds 0..2 ends and the
                                // tournament moves on to round 3.
                                if (round == 0 && secondLeg) {
                                    round += 3;
                                    secondLeg = false;
                                } else if (round != 2 && (round >= 2 || round < 0 || !secondLeg)) {
                                    if (round > 2 && round < 6 && !secondLeg) {
                                        secondLeg = true;
                                    } else {
                                        round++;
                                        secondLeg = false;
                                    }
                                } else {
                                    if (secondLeg) {
                                        round--;
                                    }
                                    secondLeg = true;
                                }
                            } else {
                                round++;
                            }
                            // With bracketType 1, round 3 is skipped, so play goes from round 2
                            // straight to round 4.
                            if (round == 3 && bracketType == 1) {
                                round++;
                            }
                        } else {
                            round++;
                            advanceKnockout();
                        }
                    }
                    if (tournamentType == 1) {
                        setState2(115);
                    } else if (tournamentType == 2) {
                        flagE = true;
                        setState2(122);
                    } else {
                        setState2(101);
                    }
                    reset(true);
                }
                if (isActionHeld(2048) && !timedMode) {
                    statsScrolling = !statsScrolling;
                }
                if (statsScrolling) {
                    statsPage = moveRangeWithDirection(64, 4, statsPage, 2, true);
                }
                if (isActionHeld(68) && statsScrolling || isActionHeld(2048) && !timedMode) {
                    resultRepaintY = 148;
                    return;
                }
                break;
            case 107:
                if (isActionHeld(2048)) {
                    showHelp = !showHelp;
                }
                if (isActionHeld(12544)) {
                    if (aiPreset == 2) {
                        GameState.playerOne.attackBias = customAttack;
                        GameState.playerOne.defenseBias = customDefense;
                    } else {
                        // Levels 0..10 map to biases of -10..10 in steps of 2. For example,
                        // attackLevel 7 gives attackBias -4, and defenseLevel 7 gives defenseBias
                        // 4. Preset 2 uses the custom values instead.
                        GameState.playerOne.attackBias = (5 - attackLevel) << 1;
                        GameState.playerOne.defenseBias = (defenseLevel - 5) << 1;
                    }
                    if (isActionHeld(8448) && !openedFromGame) {
                        setState2(openedFromGame ? 3 : 105);
                        if (!openedFromGame) {
                            arrangeIntro = true;
                        }
                    } else if (isActionHeld(4096)) {
                        setState2(openedFromGame ? 3 : tournamentType == 0 ? 102 : 104);
                    }
                }
                if (selection == 0 && isActionHeld(68)) {
                    int style;
                    if (isActionHeld(4)) {
                        style = styleIndex + 1;
                        styleIndex = style;
                    } else {
                        style = styleIndex - 1;
                        styleIndex = style;
                    }
                    styleIndex = wrapIndex(style, styleCount);
                    GameState.playerOne.setStyle(styleIndex);
                    needsRedraw = true;
                }
                if (selection == 1) {
                    // Presets 0..4 run from fully defensive (10/0) to fully offensive (0/10). Each
                    // pair sums to 10.
                    aiPreset = moveRangeWithDirection(64, 4, aiPreset, 5, false);
                    if (aiPreset == 4) {
                        defenseLevel = 0;
                        attackLevel = 10;
                    } else if (aiPreset == 3) {
                        defenseLevel = 3;
                        attackLevel = 7;
                    } else if (aiPreset == 2) {
                        attackLevel = 5;
                        defenseLevel = 5;
                    } else if (aiPreset == 1) {
                        defenseLevel = 7;
                        attackLevel = 3;
                    } else if (aiPreset == 0) {
                        defenseLevel = 10;
                        attackLevel = 0;
                    }
                }
                if (selection == 2) {
                    if (isActionHeld(4) && attackLevel < 10) {
                        attackLevel++;
                    } else if (isActionHeld(64) && attackLevel > 0) {
                        attackLevel--;
                    }
                    // Editing either level sets the other so the two always sum to 10.
                    defenseLevel = 10 - attackLevel;
                } else if (selection == 3) {
                    if (isActionHeld(4) && defenseLevel < 10) {
                        defenseLevel++;
                    } else if (isActionHeld(64) && defenseLevel > 0) {
                        defenseLevel--;
                    }
                    attackLevel = 10 - defenseLevel;
                }
                selection = moveRangeWithDirection(1, 16, selection, 2, true);
                return;
            case 110:
                selection = moveRangeWithDirection(1, 16, selection, 2, true);
                if (isActionHeld(4096)) {
                    setState2(129);
                    return;
                }
                if (isActionHeld(8448)) {
                    if (selection == 0) {
                        if (tournamentIndex <= 3) {
                            // League size is 16 for tournament 2 and 32 otherwise. Knockout size
                            // is 32 for bracketType 0 and 16 for bracketType 1.
                            entrantCount = tournamentIndex == 2 ? 16 : 32;
                            buildLeague();
                            advancedStage = false;
                            secondLeg = false;
                            setState2(102);
                        } else {
                            hasBonus = true;
                            cursorY = 3;
                            entrantCount = 32 - bracketType * 16;
                            initBracket();
                            seedBracket();
                            layoutBracket();
                            resetBracketView();
                            setState2(123);
                        }
                        returnState = 110;
                        storeTournament();
                        return;
                    }
                    if (tournamentSaved && round >= 0) {
                        setState2(114);
                        loadFormEntry(0, seatPieces[playerSlot], 0);
                        return;
                    }
                }
                break;
            case 111:
                // find this round's opponent of the player's slot
                if (round == 0) {
                    opponentSlot = playerSlot + (playerSlot % 2 == 0 ? 1 : -1);
                } else if (round == 1) {
                    if (playerSlot % 4 / 2 == 0) {
                        opponentSlot = (byte) (playerSlot + 2);
                    } else {
                        opponentSlot = (byte) (playerSlot - 2);
                    }
                } else if (round == 2) {
                    opponentSlot = (byte) ((playerSlot >> 2) * 4 + 3 - playerSlot % 4);
                } else if (round < 7) {
                    if (eliminated && (tournamentIndex != 3 || tournamentIndex == 3 && !secondLeg)) {
                        setState2(112);
                        return;
                    }
                    // locate the player in the round's pairing list; the partner entry is the opponent
                    int index;
                    // This searches the first pairingCounts[7 - round] entries from offset round -
                    // 3. Entries are stored in pairs, so an even index pairs with the next entry
                    // and an odd index with the one before. The player's slot must be in the list,
                    // or the partner is read past its end.
                    for (index = 0; index < pairingCounts[7 - round] && pairingTable[pairingOffsets[round - 3] + index] != playerSlot; index++) {}
                    opponentSlot = pairingTable[pairingOffsets[round - 3] + index + (index % 2 == 0 ? 1 : -1)];
                } else if (round == 8) {
                    if (lastResult == 1) {
                        setState2(112);
                        return;
                    }
                    // A round of -1 marks a finished tournament. The continue check in state 110
                    // needs round >= 0, so a finished tournament cannot be resumed.
                    round = -1;
                    setState2(113);
                    finishTournament();
                    reset(true);
                    resetTournament(true);
                    return;
                }
                chosenPieces[1] = opponentSlot;
                loadFormEntry(1, seatPieces[chosenPieces[1]], 0);
                setState2(114);
                return;
            case 112:
                if (isActionHeld(8448)) {
                    setState2(101);
                    return;
                }
                break;
            case 113:
                if (isActionHeld(8448)) {
                    // With flagE set, the first confirm only sets flagF and returns. Leaving the
                    // screen takes a second press, which also clears both flags.
                    if (!flagF && flagE) {
                        flagF = true;
                        return;
                    }
                    int slot = tournamentIndex;
                    // trophies hold two bytes per tournament: a won flag and the winning piece.
                    // Progress is saved under a record name per tournament, such as cl_sav3.
                    trophies[slot * 2] = 1;
                    trophies[slot * 2 + 1] = seatPieces[chosenPieces[0]];
                    lastTournament = slot;
                    colorTable = null;
                    setState2(tournamentIndex <= 3 ? 101 : 123);
                    writeSave(true, new StringBuffer().append("cl_sav").append(tournamentIndex).toString());
                    avatarView = null;
                    flagF = false;
                    flagE = false;
                    textLines = null;
                    return;
                }
                break;
            case 114:
            case 126:
                // 3840 combines the 2048, 1024, 512 and 256 bits. The info tabs 0..3 only open
                // once a round has been played or during the second leg.
                if (isActionHeld(3840) && (round > 0 || secondLeg)) {
                    infoTab = ++infoTab % 4;
                    listColumn = 0;
                }
                if (isActionHeld(8448)) {
                    if (state == 114) {
                        if (tournamentType == 1) {
                            // Clocks run in league play from round 3 on. Tournament 3 runs them
                            // only in the second leg or in round 6.
                            clockOneActive = clockTwoActive = round > 2 && (tournamentIndex != 3 || secondLeg || round == 6);
                            // From round 7 the flow goes through state 111 with round 8 to settle
                            // the final result, without another match.
                            if (round == 7) {
                                round++;
                                setState2(111);
                            } else {
                                setState2(116);
                                prepareLeagueMatch();
                                advancedStage = round >= 3;
                            }
                        } else if (round == (entrantCount >> 1) - 1) {
                            round++;
                            setState2(122);
                        } else {
                            setState2(116);
                            prepareKnockoutMatch();
                        }
                        // The human takes seat 0 when humanFirst is set. The other seat is always
                        // the remaining one.
                        GameState.firstSeat = humanFirst ? 0 : 1;
                        GameState.secondSeat = 1 - GameState.firstSeat;
                    } else {
                        infoTab = 0;
                        setState2(eliminated ? 112 : 111);
                    }
                } else if (isActionHeld(4096) && state == 114) {
                    setState2(101);
                }
                if (infoTab > 0) {
                    if (isActionHeld(1)) {
                        // The info list scrolls between rows 0 and 6.
                        listColumn = listColumn <= 0 ? 0 : --listColumn;
                    } else if (isActionHeld(16)) {
                        listColumn = listColumn >= 6 ? 6 : ++listColumn;
                    }
                    if (tournamentIndex > 3) {
                        int previousSelection = selection;
                        selection = moveRangeWithDirection(64, 4, selection, 2, true);
                        if (previousSelection != selection) {
                            loadRoundInfo();
                            return;
                        }
                    }
                    break;
                }
                if (tournamentType == 1) {
                    selection = moveRangeWithDirection(64, 4, selection, entrantCount >> 2, false);
                    return;
                }
                selection = moveRangeWithDirection(64, 4, selection, 2, true);
                listColumn = moveRangeWithDirection(1, 16, listColumn, (entrantCount >> 1) - 3, true);
                return;
            case 115:
                if (isActionHeld(8448)) {
                    selection = 0;
                    // The league shows the summary screen 126 once: on the first leg of round 3,
                    // or round 4 when bracketType is odd.
                    if (round == 3 + bracketType % 2 && tournamentType == 1 && !secondLeg) {
                        setState2(126);
                        return;
                    }
                    flagE = true;
                    setState2(tournamentType == 1 ? 111 : 114);
                    return;
                }
                break;
            case 116:
                if (isActionHeld(4096)) {
                    setState2(114);
                    return;
                }
                if (isActionHeld(8448)) {
                    // Each tournament match draws its board variant, coin side and event at
                    // random. It uses the same 1-in-10 and 2-in-10 event odds as free play. The
                    // event is enabled only when one was rolled.
                    boardVariant = randomRange(0, 3);
                    coinSide = randomRange(0, 1);
                    int eventRoll;
                    eventType = (eventRoll = randomRange(0, 9)) == 1 ? 1 : eventRoll % 5 == 0 ? 2 : 0;
                    eventEnabled = eventType > 0 ? 1 : 0;
                    setState2(104);
                    return;
                }
                break;
            case 119:
                if (isActionHeld(4352)) {
                    textLines = null;
                    setState2(101);
                    return;
                }
                break;
            case 120:
                {
                    // During a match (gameMode 2 or 6) the item numbers shift by 2, so vibration
                    // and hints are not offered. The item count is 2 in a match, 4 when opened
                    // from a game, and 6 from the menu.
                    int inMatch = gameMode != 2 && gameMode != 6 ? 0 : 1;
                    int item = selection = moveRangeWithDirection(1, 16, selection, openedFromGame ? inMatch != 0 ? 2 : 4 : 6, true);
                    if (gameMode == 2 || gameMode == 6) {
                        item += 2;
                    }
                    if (isActionHeld(68)) {
                        if (item == 0) {
                            vibrationEnabled = !vibrationEnabled;
                        } else if (item == 1) {
                            hintsEnabled = !hintsEnabled;
                        } else if (item == 2) {
                            soundEnabled = !soundEnabled;
                            // Turning sound off stops playback at once. Any exception from
                            // stopping is ignored so the toggle still takes effect.
                            if (!soundEnabled) {
                                try {
                                    stopSound();
                                } catch (Exception ignored) {}
                            }
                        }
                    }
                    if (isActionHeld(8448)) {
                        reset(true);
                        if (item < 3) {
                            setState2(openedFromGame ? 3 : 101);
                        } else if (item == 3) {
                            setState2(121);
                        } else if (item == 4) {
                            setState2(125);
                        } else if (item == 5) {
                            // The setup screen is entered with returnState 120, so its confirm and
                            // back both return here.
                            setState2(102);
                            returnState = 120;
                        }
                    }
                    if (isActionHeld(4096)) {
                        reset(true);
                        if (openedFromGame) {
                            setState2(3);
                            return;
                        }
                        setState2(101);
                        return;
                    }
                    break;
                }
            case 121:
                if (isActionHeld(4352)) {
                    setState2(120);
                    textLines = null;
                    return;
                }
                break;
            case 122:
                if (round == entrantCount >> 1) {
                    playBracketRound();
                    byte firstFinalist = seatPieces[bracketSlots[14]];
                    byte secondFinalist = seatPieces[bracketSlots[15]];
                    byte playerPiece = seatPieces[playerSlot];
                    // The pieces at bracketSlots 14 and 15 trade places with those at 17 and 16.
                    // The player's piece may have moved with them, so the player's seat is found
                    // again by matching the piece. That seat is stored in both chosenPieces[0] and
                    // playerSlot.
                    seatPieces[bracketSlots[14]] = seatPieces[bracketSlots[17]];
                    seatPieces[bracketSlots[15]] = seatPieces[bracketSlots[16]];
                    seatPieces[bracketSlots[17]] = firstFinalist;
                    seatPieces[bracketSlots[16]] = secondFinalist;
                    for (int seat = 0; seat < entrantCount; seat++) {
                        if (playerPiece == seatPieces[seat]) {
                            chosenPieces[0] = seat;
                            playerSlot = seat;
                            break;
                        }
                    }
                    storeTournament();
                    layoutBracket();
                    round = 0;
                    cursorY = 0;
                    hasBonus = false;
                    // bracketPosition 0 ends the tournament here. Positions 14/15 and 16/17 only
                    // choose the cursorY value for the bracket screen.
                    if (bracketPosition == 0) {
                        cursorY = 1;
                        setState2(113);
                        finishTournament();
                        return;
                    }
                    if (bracketPosition == 14 || bracketPosition == 15) {
                        cursorY = -1;
                    }
                    if (bracketPosition == 16 || bracketPosition == 17) {
                        cursorY = 2;
                    }
                    setState2(123);
                    return;
                }
                if (round == 0) {
                    prepareKnockoutMatch();
                    setState2(114);
                    return;
                }
                playBracketRound();
                setState2(115);
                return;
            case 124:
                if (isActionHeld(8448)) {
                    if (selection == 0) {
                        // confirmAction 0 restarts to the menu, or to mode selection after
                        // gameMode 2. Main menu's last item sets confirmAction to 1, which quits.
                        if (confirmAction == 0) {
                            initGame();
                            for (int k = 0; k < 16; k++) {
                                boardOrder[k] = initialOrder[k] = (byte) k;
                                if (setupMode != 3 && k < placedPieces.length) {
                                    placedPieces[k] = -1;
                                }
                            }
                            nextState = gameMode == 2 ? 131 : 101;
                            openedFromGame = false;
                            gameSuspended = false;
                        } else {
                            quitApplication();
                        }
                    } else {
                        setState2(openedFromGame ? 3 : 101);
                    }
                }
                selection = moveRangeWithDirection(1, 16, selection, 2, true);
                break;
            case 125:
                if (isActionHeld(4352)) {
                    setState2(120);
                    avatarView = null;
                    return;
                }
                break;
            case 129:
                selection = moveRangeWithDirection(1, 16, selection, 3, true);
                if (isActionHeld(8448)) {
                    round = 0;
                    // In chapter 0, selections 0..2 become tournaments 0..2, and only tournament 2
                    // uses bracketType 1. In chapter 1 they become 3..5. Tournament 3 is a league,
                    // and 4 and 5 are 32-seat knockouts.
                    if (chapterState == 0) {
                        tournamentType = 1;
                        tournamentIndex = selection;
                        bracketType = tournamentIndex < 2 ? 0 : 1;
                    } else {
                        bracketType = 0;
                        tournamentIndex = selection + 3;
                        if (selection == 0) {
                            tournamentType = 1;
                        } else {
                            tournamentType = 2;
                            entrantCount = 32;
                            bracketPosition = 0;
                            initBracket();
                        }
                    }
                    tournamentSaved = false;
                    setState2(110);
                }
                if (isActionHeld(4096)) {
                    setState2(101);
                    return;
                }
                break;
            case 131:
                if (isActionHeld(8448)) {
                    loadFormEntry(0, 0, 0);
                    loadFormEntry(1, 1, 0);
                    // Selection 2 leaves GameState.matchVariant at its earlier value. That value
                    // still decides playerMode below.
                    if (selection == 2) {
                        gameMode = 2;
                    } else {
                        gameMode = 6;
                        GameState.matchVariant = selection;
                    }
                    startingPlayer = randomRange(0, 1);
                    setState(6);
                    if (GameState.matchVariant == 0) {
                        GameState.playerMode = 2;
                        return;
                    }
                    GameState.playerMode = 1;
                    return;
                }
                if (isActionHeld(4096)) {
                    setState2(101);
                    return;
                }
                break;
            default:
                break;
        }
    }
}
