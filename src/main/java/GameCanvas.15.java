import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    public static long elapsedTicks = 0L;
    public static int screenState = 1;
    private static Graphics screenGraphics;
    public static boolean cacheAllTiles;
    private static byte[] buffer;
    public static int state;
    private static Image[] iconImages;
    private static Image background;
    private static Image arrowImage;
    private static int animTick2;
    private static int selectedIndex;
    private static int offsetCol;
    private static int difficultyIndex;
    private static int[] indexTable;
    public static String statusText;
    private static int panelX;
    private static int panelY;
    private static int boardSizeChoice;
    public static int introStep;
    public static int dialogStage;
    public static final int letterBase;
    public static int levelA;
    public static int animX;
    public static int animY;
    public static int levelD;
    public static int hideTimer;
    public static int heldActions;
    public static int holdTicks;
    public static int lastPressedKey;
    public static int keysHeld;
    public static int auxState;
    public static int auxCount;
    private static Random random;
    private static String[] labels;
    public static int savedLevel;
    private static byte[] durationMinutes;
    private static int timeLeftMs;
    private static byte[][] boardScores;
    private static byte[] neighborTable;
    public static short[] neighborCounts;
    private static byte[] alternateTable;
    private static byte[] scoreHistory;
    private static short[][][] levelTable;
    private static short[] hitCounts;
    private static short[] colScores;
    private static short[] extraScores;
    private static int moveCount;
    private static int actionsLeft;
    private static int currentValue;
    private static byte[] moveCoords;
    private static int moveCount2;
    private static byte difficulty2;
    private static boolean hintEnabled;
    private static int boardCellCount;
    private static int gameMode2;
    private static int boardLayout;
    private static int boardChoice;
    private static boolean extraTurn;
    public static int bonusA;
    public static int bonusB;
    private static int cheatStep;
    public static boolean mirrored;
    public static RecordStore recordStore;
    private static byte[] saveBuffer;
    private static boolean hasSavedGame;
    private static byte[][] pairTable;
    private static byte[] orderIndex;
    private static int bestIndex;

    private static void drawLevelList() {
        // Boards above choice 3 use half the cells per page and step through alternateTable by
        // half a board per selectedIndex.
        int numRows = boardChoice <= 3 ? boardCellCount : boardCellCount >> 1;
        int tapePage = 0;
        if (boardChoice > 3) {
            tapePage = boardCellCount >> 1;
        }
        drawNamedBox(37, 55, getString(141 + actionsLeft - 1), 1, 1, false, false);
        drawBevelRect(5, 75, 165, 95, panelX, panelY, 1);
        drawLabel(180, 5, 157, 165, 13);
        if (boardChoice > 3) {
            GameCharacter.current.prepareDraw();
            drawEngineSound(88, 88 + 30, 128 - 57, 1);
        }
        drawEngineSound(88, 88 + 31, 128 - 75, 0);
        String[] headers = {getString(139), getString(140), getString(144 + actionsLeft - 1)};
        for(int i = 0; i < headers.length; i++)
            drawTextAt(screenGraphics, headers[i], 47 + i * 45, 81, 2, 1, 0);
        // Four rows from offsetCol on, so levelTable[actionsLeft - 1] must hold at least offsetCol
        // + 4 entries.
        for (int i = 0; i < 4; i++) {
            // high byte of the entry holds the slot index, low byte the level
            int q = (levelTable[(actionsLeft - 1)][(i + offsetCol)][1] & 0xff00) >> 8;

            if ((selectedIndex * numRows + q) != currentValue || (animTick2 % 10) < 5)
                drawCarPair(screenGraphics, alternateTable[selectedIndex * tapePage + q], 20, 94 + i * 15);
            drawTextAt(screenGraphics, (new StringBuffer(String.valueOf(String.valueOf(""))))
                                       .append(1 + i + offsetCol).toString(), 50, 96 + i * 15, 2, 1, 0);
            byte choice = alternateTable[selectedIndex * tapePage + q];
            int level = levelTable[(actionsLeft - 1)][(i + offsetCol)][1] & 0xff;
            drawTextAt(screenGraphics, (new StringBuffer(String.valueOf(String.valueOf(""))))
                                       .append(getEngineName(choice, level)).toString(), 93, 96 + i * 15, 2, 1, 0);
            String value = String.valueOf(levelTable[(actionsLeft - 1)][(i + offsetCol)][0]);
            // In the third list the value holds hundredths. For example, 1234 is shown as 12.34.
            if (actionsLeft == 3) {
                int frac = levelTable[(actionsLeft - 1)][(i + offsetCol)][0] % 100;
                value = String.valueOf((new StringBuffer(String.valueOf(levelTable[(actionsLeft - 1)][(i + offsetCol)][0] / 100))
                                        .append(".").append(frac != 0 ? "" : "0").append(frac)).toString());
            }
            drawTextAt(screenGraphics, value, 138, 96 + i * 15, 2, 1, 0);
        }

    }

    private static void drawBoardSlots() {
        int tapCount;
        // Mode 1 shows 4 entries per group, other modes half the board. A group's records start at
        // selectedIndex * tapCount.
        byte order[] = new byte[(tapCount = gameMode2 != 1 ? boardCellCount >> 1 : 4)];
        for (int i = 0; i < tapCount; i++)
            order[i] = (byte) i;

        byte tempScores[] = new byte[tapCount];
        short tempTapeNameLengths[] = new short[tapCount];
        for (int i = 0; i < tapCount; i++) {
            tempScores[i] = boardScores[selectedIndex * tapCount + i][1];
            tempTapeNameLengths[i] = readShort(boardScores[selectedIndex * tapCount + i], 5);
        }

        // sort by score, then by the stored total, both descending
        for (int first = 0; first < tapCount; first++) {
            for (int second = first + 1; second < tapCount; second++)
                if (tempScores[first] < tempScores[second]
                        || tempScores[first] == tempScores[second]
                        && tempTapeNameLengths[first] < tempTapeNameLengths[second]) {
                    byte tmpScore = tempScores[first];
                    tempScores[first] = tempScores[second];
                    tempScores[second] = tmpScore;
                    byte order0 = order[first];
                    order[first] = order[second];
                    order[second] = order0;
                    short tmpTotal = tempTapeNameLengths[first];
                    tempTapeNameLengths[first] = tempTapeNameLengths[second];
                    tempTapeNameLengths[second] = tmpTotal;
                }

        }
        // Group letter from selectedIndex, 0 giving A.
        drawNamedBox(37, 55, (new StringBuffer(String.valueOf(getString(boardChoice <= 3 ? 107 : 20))))
                              .append(" ").append((char) (65 + selectedIndex)).toString(), 1, 1, false, false);
        screenGraphics.setClip(0, 0, 176, 204);
        drawBevelRect(5, 75, 165, 95, panelX, panelY, 1);
        if (state == 126) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(6, 75 + panelX + 1, 164, 24 + 7);
            screenGraphics.setColor(0xffff00);
            screenGraphics.fillRect(7, 75 + panelX + 2, 162, 22 + 7);
        }
        if (moveCount > 0)
            drawLabel(180, 5, 157, 165, 13);
        if (tapCount != 4) {
            GameCharacter.current.prepareDraw();
            drawEngineSound(88, 88 + 31, 128 - 75, 0);
        }
        drawEngineSound(88, 88 + 30, 128 - 57, 1);
        screenGraphics.setColor(0);
        for (int col = 0; col < 6; col++)
            drawLocalizedText(screenGraphics, 101 + col, 47 + col * 20, 81, 2, 1, 0);


        // On the first tick in mode 2, scroll to the row of currentValue and clamp so that four
        // rows stay filled. With 16 entries offsetCol is at most 12.
        if (gameMode2 == 2 && animTick2 == 1) {
            for (int i = 0; i < tapCount; i++)
                if (currentValue == order[i]) {
                    offsetCol = i;
                    break;
                }

            if (offsetCol > tapCount - 4)
                offsetCol = tapCount - 4;
        }
        // Only four rows are drawn, so tapCount must be at least 4 for offsetCol + 3 to stay in
        // range.
        for (int pos = 0; pos < 4; pos++) {
            int drawY = 96 + pos * 15 + 3;
            // The entry equal to currentValue blinks: it is drawn for 5 ticks out of every 10.
            if (selectedIndex * tapCount + order[pos + offsetCol] != currentValue || animTick2 % 10 < 5)
                drawCarPair(screenGraphics, alternateTable[selectedIndex * tapCount + order[pos + offsetCol]], 20, drawY - 3);
            drawTextAt(screenGraphics, (new StringBuffer(String.valueOf(String.valueOf(""))))
                                       .append(pos + 1 + offsetCol).toString(), 47, drawY - 1, 2, 1, 0);
            // Columns 1 to 4 are points, wins, draws and losses, as counted in countPairs.
            for (int col = 1; col < 5; col++)
                drawTextAt(screenGraphics, (new StringBuffer(String.valueOf(String.valueOf(""))))
                                           .append(boardScores[selectedIndex * tapCount + order[pos + offsetCol]][col]).toString(), 47 + col * 20, drawY - 1, 2, 1, 0);

            short total = readShort(boardScores[selectedIndex * tapCount + order[pos + offsetCol]], 5);
            drawTextAt(screenGraphics, (new StringBuffer(String.valueOf(String.valueOf(""))))
                                       .append(total).toString(), 177 - 31, drawY - 1, 2, 1, 0);
        }

    }

    private static void drawBoard() {
        // With an odd boardLayout each side shows 4 rows at double spacing instead of 8. The left
        // side reads neighborTable from d * 16, the right side 8 / (1 + d) entries further on.
        int d = boardLayout % 2;
        for (int i = 0; i < 8 / (1 + d); i++) {
            int rowY = 25 + 8 * (1 + d) + i * (18 + d * 18);
            int leftX = 8 + d * 8;
            screenGraphics.setClip(0, 0, 176, 204);
            drawTextAt(screenGraphics, labels[alternateTable[neighborTable[d * 16 + i]]], leftX - 2, rowY + 3, 2, 0, 0);
            if (neighborTable[d * 16 + i] != indexTable[0] || animTick2 % 10 < 5)
                drawCarPair(screenGraphics, alternateTable[neighborTable[d * 16 + i]], leftX + 18, rowY);
            int rightX = 176 - 8 - d * 8;
            screenGraphics.setClip(0, 0, 176, 204);
            drawTextAt(screenGraphics, labels[alternateTable[neighborTable[d * 16 + i + 8 / (1 + d)]]], rightX - 14, rowY + 3, 2, 0, 0);
            if (neighborTable[d * 16 + i + 8 / (1 + d)] != indexTable[0] || animTick2 % 10 < 5)
                drawCarPair(screenGraphics, alternateTable[neighborTable[d * 16 + i + 8 / (1 + d)]], rightX - 30, rowY);
        }

        screenGraphics.setClip(0, 0, 176, 204);
        // bracket lines, from the outer level inwards; highlighted once that level is reached
        for (int level = 4; level > 0; level--) {
            if (boardLayout == 1 && level == 4)
                continue;
            // A level has 2^level lines: 16 at level 4 down to 2 at level 1.
            for (int line = 0; line < 2 << level - 1; line++) {
                int step = line % 4 <= 1 ? 1 : -1;
                int side;
                int sign = 2 * (side = line % 2) - 1;
                // A level lights once moveCount exceeds 6 - level, e.g. level 4 from moveCount 3
                // and level 1 from 6. The slot equal to indexTable[0] is drawn in 0xff3000, others
                // in yellow, unlit levels in 0x336666.
                if (moveCount > 6 - level) {
                    if (level == 1) {
                        if (neighborTable[28 + side] == indexTable[0]) {
                            screenGraphics.setColor(0xff3000);
                        } else {
                            screenGraphics.setColor(0xffff00);
                        }
                    } else if (neighborTable[(4 - level) * (10 - 2 * (4 - level)) * 2 + side * neighborCounts[level - 1] + line / 2] ==
                               indexTable[0]) {
                        screenGraphics.setColor(0xff3000);
                    } else {
                        screenGraphics.setColor(0xffff00);
                    }
                } else {
                    screenGraphics.setColor(0x336666);
                }

                int t;
                int startY = 10 * (neighborCounts[4 - level] - 1) + line / 2 * neighborCounts[4 + (4 - level)];
                int endY = 10 * (neighborCounts[4 - (level - 1)] - 1) + (line / 2 / 2) * neighborCounts[4 + (4 - (level - 1))];

                for (t = 0; t < 2; t++)
                    screenGraphics.drawLine(8 + 160 * side - 35 * sign - 8 * (4 - level) * sign + 1 * sign, (25 + 12) + startY + t * step, 8 + 160 * side - 35 * sign - 8 * (4 - level + 1) * sign, (25 + 12) + startY + t * step);

                // The vertical joint is lit only when the slot one level on matches this line's
                // slot and that level has been reached. Slots of a level start in neighborTable at
                // 0, 16 and 24 for levels 4, 3 and 2, and the last pair at 28.
                if (level != 1) {
                    if (neighborTable[1 * (4 * 2 + 8) + (4 - level) * (10 - 2 * (4 - level)) + side * neighborCounts[level - 2] + (line / 2) / 2] == neighborTable[(4 - level) * (10 - 2 * (4 - level)) * 2 + side * neighborCounts[level - 1] + line / 2] && moveCount > 6 - level + 1)
                        if (neighborTable[1 * (4 * 2 + 8) + (4 - level) * (10 - 2 * (4 - level)) + side * neighborCounts[level - 2] + (line / 2) / 2] == indexTable[0])
                            screenGraphics.setColor(0xff3000);
                        else
                            screenGraphics.setColor(0xffff00);
                    else
                        screenGraphics.setColor(0x336666);
                    for (t = 0; t < 2; t++)
                        screenGraphics.drawLine(8 + 160 * side - 35 * sign - 8 * (4 - level + 1) * sign + t * sign, (25 + 12) + startY, 8 + 160 * side - 35 * sign - 8 * (4 - level + 1) * sign + t * sign, (25 + 12) + endY);

                }
            }

        }

        // One frame per boardChoice, 0 to 5. The 20-pixel-wide clip shows only frame endPos; for
        // example, boardChoice 2 gives frame 3 with the image drawn at x = 18.
        int arrowEndPositions[] = {4, 4, 3, 1, 0, 2};
        int endPos = arrowEndPositions[boardChoice];
        screenGraphics.setClip(78, 94, 20, 22);
        screenGraphics.drawImage(arrowImage, 78 - 20 * endPos, 94, 0);
        screenGraphics.setClip(0, 0, 176, 204);
        drawLabel(180, 1, 178, 174, 13);
    }


    private static void syncRecord(boolean save) {
        // Any record store failure ends the method silently. On load, cheatStep changes only once
        // record 1 has been read.
        try {
            byte data[] = new byte[9];
            // The 9 bits of cheatStep are stored in record 1 as one byte each, holding 1 or 0.
            recordStore = RecordStore.openRecordStore("lockinfo", true);
            if(save) {
                for(int i = 0; i < 9; i++) {
                    if((cheatStep & 1 << i) != 0)
                        data[i] = 1;
                    else
                        data[i] = 0;
                }
                recordStore.setRecord(1, data, 0, data.length);
            }
            else {
                // With no record yet, the current flags are written as the first record, which
                // gets id 1.
                if(recordStore.getNumRecords() > 0)  {
                    recordStore.getRecord(1, data, 0);
                    cheatStep = 0;
                    for(int i = 0; i < 9; i++) {
                        if(data[i] == 1)
                            cheatStep |= 1 << i;
                    }
                }
                else {
                    for(int i = 0; i < 9; i++) {
                        if((cheatStep & 1 << i) != 0)
                            data[i] = 1;
                        else
                            data[i] = 0;
                    }
                    recordStore.addRecord(data, 0, data.length);
                }
            }
            recordStore.closeRecordStore();
        } catch(Exception ignored) { }
    }

    private static boolean isUnlocked(int id) {
        // Ids 44 to 52 map to bits 0 to 8 of cheatStep. For example, id 46 tests bit 2.
        if(id >= 44 && id < 53 && (cheatStep & 1 << id - 44) != 0)
            return true;
        return false;
    }

    private static void packState() {
        // Single fields are cast to byte, so they must lie in -128..127.
        saveBuffer[0] = (byte) moveCount;
        saveBuffer[1] = (byte) currentValue;
        saveBuffer[2] = (byte) boardCellCount;
        for (int i = 0; i < 32; i += 1)
            System.arraycopy(boardScores[i], 0, saveBuffer, 3 + i * 8, 8);

        System.arraycopy(neighborTable, 0, saveBuffer, 3 + 32 * 8, 32);
        saveBuffer[291] = (byte) difficultyIndex;
        saveBuffer[292] = (byte) savedLevel;
        for (int i = 0; i < 32; i += 1)
            saveBuffer[293 + i] = alternateTable[i];
        saveBuffer[325] = (byte) (hintEnabled ? 1 : 0);
        saveBuffer[326] = difficulty2;
        saveBuffer[327] = (byte) (extraTurn ? 1 : 0);
        saveBuffer[328] = (byte) bonusA;
        saveBuffer[329] = (byte) bonusB;
        for (int i = 0; i < 10; i++)
            saveBuffer[330 + i] = scoreHistory[i];
        // shorts are stored low byte first
        for (int i = 0; i < 16; i++) {
            saveBuffer[340 + 2 * i] = (byte)(hitCounts[i] & 0xff);
            saveBuffer[340 + 2 * i + 1] = (byte)((hitCounts[i] & 0xff00) >> 8);
        }
        for (int i = 0; i < 16; i++) {
            saveBuffer[372 + 2 * i] = (byte)(colScores[i] & 0xff);
            saveBuffer[372 + 2 * i + 1] = (byte)((colScores[i] & 0xff00) >> 8);
        }
        for (int i = 0; i < 11; i++) {
            saveBuffer[404 + 2 * i] = (byte)(extraScores[i] & 0xff);
            saveBuffer[404 + 2 * i + 1] = (byte)((extraScores[i] & 0xff00) >> 8);
        }
    }


    private static void unpackState() {
        moveCount = saveBuffer[0];
        // indexTable[0] is kept equal to currentValue.
        indexTable[0] = (currentValue = saveBuffer[1]);
        boardCellCount = saveBuffer[2];
        for (int i = 0; i < 32; i += 1)
            System.arraycopy(saveBuffer, 3 + i * 8, boardScores[i], 0, 8);
        System.arraycopy(saveBuffer, 3 + 32 * 8, neighborTable, 0, 32);
        difficultyIndex = saveBuffer[291];
        // Derived from the restored difficulty. For example, 3 minutes gives 180000 ms.
        timeLeftMs = durationMinutes[difficultyIndex] * 60 * 1000;
        savedLevel = saveBuffer[292];
        for (int i = 0; i < 32; i += 1)
            alternateTable[i] = saveBuffer[293 + i];
        hintEnabled = saveBuffer[325] == 1;
        difficulty2 = saveBuffer[326];
        extraTurn = saveBuffer[327] == 1;
        bonusA = saveBuffer[328];
        bonusB = saveBuffer[329];
        for (int i = 0; i < 10; i++)
            scoreHistory[i] = saveBuffer[330 + i];
        for (int i = 0; i < 16; i++) {
            hitCounts[i] = (short)(saveBuffer[340 + 2 * i] & 0xff);
            // The compound |= narrows back to short, so the sign-extended high byte does no harm.
            // Low 0x34 and high 0x12 give 0x1234.
            hitCounts[i] |= saveBuffer[340 + 2 * i + 1] << 8;
        }
        for (int i = 0; i < 16; i++) {
            colScores[i] = (short)(saveBuffer[372 + 2 * i] & 0xff);
            colScores[i] |= saveBuffer[372 + 2 * i + 1] << 8;
        }
        for (int i = 0; i < 11; i++) {
            extraScores[i] = (short)(saveBuffer[404 + 2 * i] & 0xff);
            extraScores[i] |= saveBuffer[404 + 2 * i + 1] << 8;
        }
        // The board arrays are sized from boardCellCount, so they are rebuilt only after that
        // count has been restored above. boardChoice is not in the record; its current value
        // decides.
        if (boardChoice > 3) {
            allocateBoard();
            buildPairTable();
        }
        introStep = 5;
        dialogStage = 5;
        boardSizeChoice = 2;

    }


    private static void persistState(boolean save, String name) {
        try {
            if (boardChoice <= 3)
                saveBuffer = new byte[3 + 32 * 8 + 32 + 1 + 1 + 32 + 1 + 1 + 1 + 1 + 1 + 10 + 32 + 32 + 22];
            else
                saveBuffer = new byte[3 + 32 * 8 + 32 + 1 + 1 + 32 + 1 + 1 + 1 + 1 + 1 + 10 + 32 + 32 + 22];
            recordStore = RecordStore.openRecordStore(name, true);
            // setRecord needs record 1 to exist, so an empty store gets addRecord instead.
            if (save) {
                if (recordStore.getNumRecords() > 0) {
                    packState();
                    recordStore.setRecord(1, saveBuffer, 0, saveBuffer.length);
                } else {
                    packState();
                    recordStore.addRecord(saveBuffer, 0, saveBuffer.length);
                }
            } else {
                if (recordStore.getNumRecords() > 0) {
                    recordStore.getRecord(1, saveBuffer, 0);
                    unpackState();
                    // Set only when a record was actually read.
                    hasSavedGame = true;
                }
            }
            recordStore.closeRecordStore();
            // On success the buffer is dropped; the next call allocates a new one.
            saveBuffer = null;

        } catch(Exception ex) {
            Exception ee = ex;
            ee.printStackTrace();
        }
    }

    private static void allocateBoard() {
        // Sized from the current boardCellCount, so that count must be set first. pairTable is
        // square, half a board on each side.
        pairTable = new byte[boardCellCount >> 1][boardCellCount >> 1];
        orderIndex = new byte[boardCellCount];
    }

    private static void resetBoard2() {
        moveCount = 0;
        // Clears all 8 bytes of each record, points and total included, and restarts the round
        // count.
        for (int j = 0; j < boardCellCount; j++)
            for (int k = 0; k < 8; k++)
                boardScores[j][k] = 0;
    }

    private static void clearSlots() {
        // Sets every slot of the board to -1; entries at boardCellCount and beyond keep their
        // value.
        for (int i = 0; i < boardCellCount; i++)
            alternateTable[i] = -1;
    }

    // Fills pairTable[row][col] with the round in which the two slots meet,
    // so that no slot appears twice in the same round.
    private static void buildPairTable() {
        int n = boardCellCount >> 1;
        // Only cells with col > row get a round; the rest stay 0.
        for (int j = 0; j < n; j++)
            for (int k = 0; k < n; k++)
                pairTable[j][k] = 0;

        for (byte col = 1; col < n; col++)
            pairTable[0][col] = col;

        for (byte row = 1; row < n - 1; row++)
            for (int col = row + 1; col < n; col++) {
                byte round;
                boolean found;
                // Start one round after the slot above met this col, wrap past n - 1 back to 1,
                // and move on while row already plays in that round. For n = 4 this gives round 1:
                // 0-1 and 2-3, round 2: 0-2 and 1-3, round 3: 0-3 and 1-2.
                for (round = (byte) (pairTable[row - 1][col] + 1), found = false; !found;) {
                    if (round > n - 1)
                        round = (byte) (round - (n - 1));
                    boolean taken = false;
                    for (int prev = 0; prev < row; prev++)
                        if (pairTable[prev][row] == round) {
                            taken = true;
                            round++;
                            break;
                        }

                    if (!taken)
                        found = true;
                }

                pairTable[row][col] = round;
            }

    }

    private static void computeMoves() {
        // A match takes four entries, of which only the first two are set here. 2 * boardCellCount
        // bytes hold the boardCellCount / 2 matches of one round.
        for (int i = 0; i < boardCellCount * 2; i++)
            moveCoords[i] = -1;

        int id = 0;

        for (int half = 0; half < 2; half++) {
            for (int row = 0; row < (boardCellCount >> 1); row++) {
                for (int col = 0; col < (boardCellCount >> 1); col++)
                    if (pairTable[row][col] == (moveCount + 1)) {
                        // Slots of the second half are numbered from 16.
                        moveCoords[4 * id] = (byte) (half != 0 ? 16 + row : row);
                        moveCoords[4 * id + 1] = (byte) (half != 0 ? 16 + col : col);

                        // indexTable[1] gets the opponent of indexTable[0], and mirrored is true
                        // when indexTable[0] is the row side. If indexTable[0] has no match this
                        // round, indexTable[1] keeps its old value.
                        if (moveCoords[id * 4] == indexTable[0]) {
                            indexTable[1] = moveCoords[id * 4 + 1];
                            mirrored = true;
                        } else if (moveCoords[id * 4 + 1] == indexTable[0]) {
                            indexTable[1] = moveCoords[id * 4];
                            mirrored = false;
                        }
                        id++;
                    }

            }

        }
        loadFormEntry(1, alternateTable[indexTable[1]], 0);
    }

    private static void countPairs() {
        moveCount2 = 0;
        int n = boardCellCount >> 1;
        // The second half of the slots starts at index 16, whatever boardCellCount is.
        for (int y = 0; y < 2; y++) {
            int offset = y != 0 ? 16 : 0;
            for (int row = 0; row < n; row++)
                for (int col = 0; col < n; col++)
                    if (pairTable[row][col] == moveCount) {
                        byte result = resolvePair(row + offset, col + offset);
                        // result must be 1 to 3, so that columns 2, 3 and 4 count wins, draws and
                        // losses. For example, result 3 adds to column 2 of row and column 4 of
                        // col.
                        boardScores[row + offset][5 - result]++;
                        boardScores[col + offset][1 + result]++;
                        // 3 points for a win, 1 each for a draw
                        if (result == 3)
                            boardScores[row + offset][1] += 3;
                        else if (result == 2) {
                            boardScores[row + offset][1]++;
                            boardScores[col + offset][1]++;
                        } else {
                            boardScores[col + offset][1] += 3;
                        }
                    }

        }

    }

    private static void sortSlots() {
        int half = boardCellCount >> 1;
        byte orderBuf[] = new byte[boardCellCount];
        // Sorted on points (byte 1), then on the total read from byte 5, both descending;
        // orderIndex carries the slot numbers along.
        short scoreBuf[] = new short[boardCellCount];
        for (int i = 0; i < boardCellCount; i++) {
            orderIndex[i] = (byte) i;
            orderBuf[i] = boardScores[i][1];
            scoreBuf[i] = readShort(boardScores[i], 5);
        }

        // each half (0.. and 16..) is sorted on its own
        for (int group = 0; group < 2; group++) {
            for (int first = group == 0 ? 0 : 16; first < half + (group == 0 ? 0 : 16); first++) {
                for (int second = first + 1; second < half + (group == 0 ? 0 : 16); second++)
                    if (orderBuf[first] < orderBuf[second] || orderBuf[first] == orderBuf[second] && scoreBuf[first] < scoreBuf[second]) {
                        byte tmpScore = orderBuf[first];
                        orderBuf[first] = orderBuf[second];
                        orderBuf[second] = tmpScore;
                        byte tmpIndex = orderIndex[first];
                        orderIndex[first] = orderIndex[second];
                        orderIndex[second] = tmpIndex;
                        short tmpTotal = scoreBuf[first];
                        scoreBuf[first] = scoreBuf[second];
                        scoreBuf[second] = tmpTotal;
                    }

            }

        }

        // bestIndex becomes the sorted position of slot indexTable[0]. It keeps its old value if
        // that slot is not found.
        for (int i = 0; i < boardCellCount; i++)
            if (orderIndex[i] == indexTable[0])
                bestIndex = i;

    }

}
