import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	public static int levelCount;
	public static int tickCount;
	public static long elapsedTicks = 0L;
	public static long elapsedTime = 0L;
	public static int screenState = 1;
	public static boolean soundOn = true;
	private static Graphics screenGraphics;
	public static boolean anyKeyPressed;
	public static short[] shortTable;
	public static int[] workBuffer;
	public static byte[][] blocks;
	private static int cursorRow;
	private static int cursorCol;
	private static int cursorColMin;
	private static int cursorColMax;
	private static int[] colorCache;
	private static byte[] rowData;
	public static int state;
	public static int nextState;
	private static boolean eventActive;
	private static boolean hasBonus;
	private static int goldAmount;
	private static Image backgroundImage;
	private static Sprite menuFont;
	private static Image barBackground;
	private static Image background;
	private static Sprite iconMap;
	private static Image iconImage;
	public static Graphics backBuffer;
	public static int defaultLevel;
	public static boolean autoMoveFlag;
	private static int animTick2;
	private static int selectedIndex;
	private static int comboCount;
	private static int offsetCol;
	private static int cursorIndex;
	private static int difficultyIndex;
	private static int activeSide;
	private static int[] indexTable;
	public static int hasShot;
	public static int pointerTimer;
	private static StringBuffer textBuffer;
	public static boolean hasPendingUpdate;
	public static byte[] keyBuffer;
	public static byte[] topColumn;
	public static int extraSlots;
	public static int[] substitutes;
	public static byte[] keyMap;
	private static int scrollY;
	private static boolean textLocked;
	private static int textX;
	private static boolean clipActive;
	public static String[] infoLines;
	private static boolean pauseRequested;
	private static boolean resumePending;
	public static byte[][][] layoutTables;
	public static int animFrame3;
	public static int animFrame;
	private static int panelY;
	public static byte indicatorFrame;
	public static int animTick;
	public static boolean autoPlay;
	public static int cursorPos;
	private static int menuDepth;
	public static int introStep;
	public static int introDelay;
	public static String[] buttonLabels;
	public static boolean demoMode;
	private static boolean needsRedraw;
	public static int lastRow;
	public static final int displayMode;
	private static int entryCount;
	private static byte[] entryTable;
	private static String[] cachedLabels;
	public static String[] characterNames;
	public static String[][] entryTexts;
	public static byte[] unitStats;
	private static byte[] sideKits;
	private static byte[] matchLengths;
	private static byte[] teamSlots;
	private static short[] careerGoals;
	private static short[] careerAssists;
	private static short[] careerRatings;
	private static byte careerGoalsFor;
	private static byte careerGoalsAgainst;
	private static int matchesPlayed;
	private static int actionsLeft;
	private static int currentValue;
	private static boolean hintEnabled;
	private static int pickResult;
	private static int gameMode2;
	private static boolean resetPending;
	private static int nextScore;
	private static int pickCount;
	private static int boardChoice;
	private static int pendingEvents;
	private static int savedValue;
	private static int continueLevel;
	private static byte[] levelTable;

  /**
   * Resets the shared per-screen counters on every transition, then does setup for the target
   * state. Steps that test the old state must run before the assignment to state below.
   */
  public static void setState2(int newState) {
    // Animation is kept running when entering or leaving state 3.
    if (state != 3 && newState != 3)
      resetAnim();
    // Tested before state is overwritten, so this runs only when leaving 103.
    if (state == 103) {
      introStep = 5;
      introDelay = 5;
      menuDepth = 2;
    }
    TeamController.home.aiMode = 2;
    TeamController.away.aiMode = 6;
    state = newState;
    needsRedraw = true;
    comboCount = 0;
    selectedIndex = 0;
    animTick2 = 0;
    offsetCol = 0;
    pointerTimer = 0;
    textX = 176;
    scrollY = 130;
    animTick = 0;
    cursorIndex = 0;
    infoLines = null;
    // state already equals newState here, so cachedLabels survive only when entering 103.
    if (state != 103)
      cachedLabels = null;
    if (newState == 103) {
      if (gameMode2 != 0) {
        pickCount = 0;
        for (int i = 0; i < teamSlots.length; i++) {
          teamSlots[i] = -1;
          currentValue = -2;
        }
      }
      resetPending = false;
      cursorRow = 0;
      // Each boardChoice opens the cursor on its own column range. A boardChoice not listed leaves
      // cursorCol and cursorColMax as they were.
      if (gameMode2 == 0) {
        cursorCol = 0;
        cursorColMax = 31;
      } else if (boardChoice == 3 || boardChoice == 5) {
        cursorCol = 16;
        cursorColMax = 31;
      } else if (boardChoice == 0) {
        cursorCol = 0;
        cursorColMax = 7;
      } else if (boardChoice == 1 || boardChoice == 4) {
        cursorCol = 40;
        cursorColMax = 55;
      } else if (boardChoice == 2) {
        cursorCol = 32;
        cursorColMax = 39;
      }
      cursorColMin = cursorCol;
      activeSide = 0;
      // Both sides start on the same block entry, taken from row 0 at the starting column.
      indexTable[0] = indexTable[1] = blocks[cursorRow][cursorCol];
      loadFormEntry(activeSide, indexTable[0], 0);
      return;
    } else if (newState == 124 || newState == 53) {
      selectedIndex = 1;
      return;
    } else if (newState == 106) {
      scrollY = 148;
      int j = entryCount;
      // each entry is 6 bytes; count goals (offset 1) and assists (offset 5) per side
      for (int i = 0; i < j; i++)
        if (entryTable[i * 6] == entryTable[i * 6 + 2] && entryTable[i * 6 + 1] < 11 && entryTable[i * 6 + 5] < 11)
          if (entryTable[i * 6] == 0) {
            // Career totals change only outside gameMode2 0; the per-match player counts below
            // always change.
            if (gameMode2 != 0) {
              careerGoalsFor++;
              careerGoals[entryTable[i * 6 + 1]]++;
              // An assist value of 0 or -1 credits nobody, so slot 0 can never receive an assist.
              if (entryTable[i * 6 + 5] != -1 && entryTable[i * 6 + 5] != 0)
                careerAssists[entryTable[i * 6 + 5]]++;
            }
            GameState.homeTeam.players[entryTable[i * 6 + 1]].goals++;
            if (entryTable[i * 6 + 5] != -1 && entryTable[i * 6 + 5] != 0)
              GameState.homeTeam.players[entryTable[i * 6 + 5]].assists++;
          } else {
            if (gameMode2 != 0)
              careerGoalsAgainst++;
            GameState.awayTeam.players[entryTable[i * 6 + 1]].goals++;
            if (entryTable[i * 6 + 5] != -1 && entryTable[i * 6 + 5] != 0)
              GameState.awayTeam.players[entryTable[i * 6 + 5]].assists++;
          }
      for (int i = 0; i < 2; i++)
        for (int k = 0; k < 11; k++) {
          GameState gs = i == 0 ? GameState.homeTeam : GameState.awayTeam;
          // matchLengths[difficultyIndex] must be at least 2, or l is 0 and the divisions throw
          // ArithmeticException.
          int l = matchLengths[difficultyIndex] / 2;
          // The last term is +1 for the winning side, -1 for the loser and 0 on a draw. With l =
          // 5: 30 passes, 15 tackles, 20 shots, no saves, 1 goal and a home win give
          // 6+2+1+1+0+1+0+1 = 12.
          gs.players[k].rating =
            6 + gs.players[k].passes / (3 * l) + gs.players[k].tackles / (3 * l) + gs.players[k].shots / (4 * l) + gs.players[k].saves / (2 * l) +
              (gs.players[k].goals + 1) / 2 + (gs.players[k].assists + 1) / 2 +
              ((gs == GameState.homeTeam ? 1 : -1) * (GameState.homeTeam.score > GameState.awayTeam.score ? 1 : (GameState.homeTeam.score < GameState.awayTeam.score ? -1 : 0)));
          // Ratings are held to 3..10, so the example above stores 10.
          if (gs.players[k].rating < 3)
            gs.players[k].rating = 3;
          else if (gs.players[k].rating > 10)
            gs.players[k].rating = 10;
          // running average of the rating, scaled by 100
          if (gameMode2 != 0 && i == 0)
            careerRatings[k] = (short) ((gs.players[k].rating * 100 + careerRatings[k] * matchesPlayed) / (matchesPlayed + 1));
        }
      // 7 after a home win, 5 after a loss, 6 after a draw.
      nextScore = 6 + (GameState.homeTeam.score > GameState.awayTeam.score ? 1 : (GameState.homeTeam.score < GameState.awayTeam.score ? -1 : 0));
      return;
    } else if (newState == 114 || newState == 126) {
      // The save is skipped only when matchesPlayed is 7 and boardChoice is 3 or less. The key is
      // "cl_sav" followed by boardChoice.
      if (newState == 114 && (matchesPlayed != 7 || boardChoice > 3))
        persistState(true, new StringBuffer().append("cl_sav").append(boardChoice).toString());

      sortMoves();
      actionsLeft = 0;
      if (gameMode2 == 1) {
        pickResult = currentValue >> 2;
        selectedIndex = pickResult;
        return;
      }
      // Outside mode 1, the high bits pick the result and the low 4 bits give the column. For
      // example, 53 gives pickResult 3 and offsetCol 5.
      pickResult = currentValue >> 4;
      selectedIndex = pickResult;
      offsetCol = (matchesPlayed == 0 ? currentValue : savedValue) % 16;
      return;
    } else if (newState == 101) {
      selectedIndex = defaultLevel;
      autoPlay = false;
      eventActive = false;
      gameMode2 = 0;
      GameState.matchMinute = 0;
      GameState.half = 1;
      return;
    } else if (newState == 130) {
      animFrame3 = 0;
      return;
    } else if (newState == 125) {
      // A fresh buffer is allocated on every entry into 125.
      workBuffer = new int[2886];
      if (continueLevel == 0) {
        Sprite.buildPalette(0, -3, 0, 0, 0, false, -1);
        return;
      }
      selectedIndex = continueLevel;
      // levelTable holds two bytes per level; the second is the entry id.
      loadFormEntry(0, levelTable[selectedIndex * 2 + 1], 0);
      return;
    } else if (newState == 104 && gameMode2 != 0) {
      cursorPos = 0;
      loadFormEntry(0, teamSlots[indexTable[0]], cursorPos / 2);
      loadFormEntry(1, teamSlots[indexTable[1]], cursorPos % 2);
      // If both sides load the same kit, the away side switches to its variant 1.
      if (sideKits[0] == sideKits[1]) {
        cursorPos = 1;
        loadFormEntry(1, teamSlots[indexTable[1]], 1);
        return;
      }
    } else if (newState == 102 || newState == 120) {
      accessSaveRecord(false);
      return;
    } else if (newState == 110) {
      hintEnabled = false;
      persistState(false, new StringBuffer().append("cl_sav").append(boardChoice).toString());
      return;
    } else if (newState == 113) {
      // show the message for the lowest pending event bit
      for (int i = 0; i < 32; i++)
        if ((pendingEvents & 1 << i) != 0) {
          // Message ids start at 44 for bit 0.
          goldAmount = i + 44;
          break;
        }
      eventActive = true;
      if (pendingEvents == 0)
        eventActive = false;
      // Every pending bit moves up one place and only 9 bits are kept, so any value reaches 0
      // after at most nine entries. On 0 nothing is found and goldAmount keeps its last value.
      pendingEvents = pendingEvents << 1 & 0x1ff;
      return;
    } else if (newState == 3) {
      Sprite.cacheSizes[1] = 50;
    }
  }

  /**
   * Steps one past either end to the other end. Examples: (-1+5)%5 = 4 and (5+5)%5 = 0. The index
   * must be at least -size, and size must not be 0.
   */
  private static int wrapIndex(int index, int size) {
    return (index + size) % size;
  }

  /**
   * The first action wins if both are held. The index always wraps; the last flag only decides
   * whether a change sets needsRedraw.
   */
  private static int adjustIndex(int first, int second, int index, int size, boolean wrap) {
    if (isActionHeld(first) || isActionHeld(second)) {
      index = wrapIndex(isActionHeld(first) ? --index : ++index, size);
      needsRedraw = wrap ? true : needsRedraw;
    }
    return index;
  }

  private static void drawScrollingText(String text) {
    screenGraphics.setClip(0, 0, 176, 204);
    if (state != 113)
      drawBevelRect(5, 50, 166, 102, 17, 14150576, 1);
    int rows;
    if (state != 119 && (state != 113 || animTick <= 56))
      rows = drawInfoLines(text, scrollY);
    else
      rows = drawInfoLines(text, scrollY);
    // The text rises 2 pixels per call, at 13 pixels per row.
    scrollY -= 2;
    // restart the scroll once the last line has left the box
    if (scrollY + rows * 13 < 50)
      scrollY = 170;
  }

  /**
   * The full panel is drawn only when needsRedraw is set. The trait text at the end is drawn on
   * every call.
   */
  private static void drawPanel() {
    String str = "";
    // The low 5 bits of a keyBuffer entry are the unit id. A bench slot marked 43+i still maps to
    // unit 11+i, since 43 & 31 = 11.
    int entryIndex = 0x1f & keyBuffer[selectedIndex];
    drawEngineSound(10, 109, 74, 0);
    if (needsRedraw) {
      needsRedraw = false;
      drawNamedBox(35, 31, characterNames[0], 1, 1, false, true);
      if (background != null)
        drawCarPair(screenGraphics, gameMode2 == 0 ? indexTable[0] : (int) teamSlots[indexTable[0]], 42, 23);
      else
        drawCarIcon(0, 42, 23);
      int totalRows = 0;
      int y = 41 + 15;
      drawBevelRect(-2, 41, 92, 144, 0, panelY, 1);
      drawLocalizedText(screenGraphics, 334, 3, 45, 2, 0, 1);
      drawLocalizedText(screenGraphics, 140, 12, 45, 2, 0, 1);
      drawLocalizedText(screenGraphics, 332, 74, 45, 2, 0, 1);
      screenGraphics.setColor(0xFFFFFF);
      screenGraphics.drawLine(0, 53, 89, 53);
      // Eleven rows are shown from pointerTimer; rows past index 10 are filled blank.
      for (int i = pointerTimer; i < pointerTimer + 11; i++) {
        screenGraphics.setClip(0, 0, 176, 204);
        if (i > 10) {
          screenGraphics.setColor(11785585);
          screenGraphics.fillRect(-2, y - 3, 92, 144 - y + 3 + 41);
        } else if (GameState.homeTeam.players[i].dismissed == 1) {
          screenGraphics.setColor(7566195);
          screenGraphics.fillRect(-2, y - 2, 92, 11);
        }
        if (state == 105) {
          if (i == hasShot) {
            screenGraphics.setColor(16736768);
            screenGraphics.fillRect(-2, y - 2, 92, 11);
          }
          if (i == selectedIndex && (!autoMoveFlag || demoMode)) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, y - 3, 90, 12);
            screenGraphics.setColor(16753664);
            screenGraphics.fillRect(1, y - 2, 89, 11);
          }
        }
        int unitId = 0x1f & keyBuffer[i];
        drawTextAt(screenGraphics, entryTexts[0][unitId], 13, y, 2, 0, i == selectedIndex && (!autoMoveFlag || demoMode) ? 1 : 0);
        textBuffer.delete(0, textBuffer.length());
        if (i < 11) {
          // Units outside the first 11 always show 99. For others, fatigue 60 shows 99-30 = 69.
          int healthPercent = 99 - (keyBuffer[i] > 10 ? 0 : clamp(GameState.homeTeam.players[i].fatigue, 0, 99) >> 1);
          if (healthPercent < 10)
              textBuffer.append('0');
          textBuffer.append(healthPercent);
          textBuffer.append("%");
        } else {
          textBuffer.append("--");
          textBuffer.append("%");
        }
        drawTextAt(screenGraphics, textBuffer.toString(), 74, y, 2, 0, i == selectedIndex && (!autoMoveFlag || demoMode) ? 1 : 0);
        
        screenGraphics.setClip(2, y - 1, 11, 9);
        screenGraphics.setClip(2, y - 1, 8, 8);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(2, y - 1, 8, 8);
        // the icon sheet holds four 8-pixel icons stacked vertically
        byte iconType = unitStats[0 + unitId * 12 + 4];
        if (iconType == 0) {
          screenGraphics.drawImage(iconImage, 2, y - 1, 20);
        } else if (iconType == 1) {
          screenGraphics.drawImage(iconImage, 2, y - 1 - 8, 20);
        } else if (iconType == 2) {
          screenGraphics.drawImage(iconImage, 2, y - 1 - 16, 20);
        } else {
          screenGraphics.drawImage(iconImage, 2, y - 1 - 24, 20);
        }
        
        y += 12;
      }
      screenGraphics.setClip(0, 0, 176, 204);
      screenGraphics.setColor(0xFFFFFF);
      screenGraphics.drawLine(11, 53, 11, 53 + 41 + 90);
      screenGraphics.drawLine(73, 53, 73, 53 + 41 + 90);
      screenGraphics.setColor(0);
      screenGraphics.fillRect(94, 41, 100, 146);
      screenGraphics.setColor(16753664);
      screenGraphics.fillRect(95, 42, 100, 144);
      drawTextAt(screenGraphics, buttonLabels[0], 135, 46, 2, 1, 1);
      drawPanelItems(83, 31, 101, 70);
      menuFont.draw(screenGraphics, 0, 96, 55, 0, 0, 0);
      drawItemRows();
      drawSelector(indicatorFrame, 135, 128, 23, selectedIndex == 0 || selectedIndex == 11);
      int b8 = 0 + entryIndex * 12;
      // hasShot -1 means no marked unit. Otherwise its shape is drawn first, in green, under the
      // selected one.
      if (hasShot != -1) {
        int markedBase = 0 + (0x1f & keyBuffer[hasShot]) * 12;
        drawPolygonShape(135, 128, 5, unitStats, markedBase, 2, 65280);
      }
      drawPolygonShape(135, 128, 5, unitStats, b8, 1, hasShot != -1 ? 16753664 : 65280);
      String armor = getString(346);
      for (int i = 0; i < 4; i++) {
        if ((unitStats[(0 + entryIndex * 12) + 7] & 7) == 0 && i == 0)
          armor = new StringBuffer().append(armor).append(getString(122)).toString();
        else if ((unitStats[(0 + entryIndex * 12) + 7] & (1 << i - 1)) != 0) {
          if (armor != getString(346))
            armor = new StringBuffer().append(armor).append(' ').toString();
          armor = new StringBuffer().append(armor).append(getString(122 + i)).toString();
        }
      }
      drawTextAt(screenGraphics, armor, 99, 164, 2, 0, 0);
      // One card shows yellow, more than one shows red.
      if (selectedIndex < 11 && keyBuffer[selectedIndex] < 11 && GameState.homeTeam.players[selectedIndex].cards > 0) {
        screenGraphics.setColor(GameState.homeTeam.players[selectedIndex].cards == 1 ? 16776960 : 16711680);
        screenGraphics.fillRect(166, 163, 5, 7);
      }
    }
    // Each of the 8 bits at offset 6 adds the string 127+bit.
    for (int k = 0; k < 8; k++) {
      if ((unitStats[entryIndex * 12 + 6] & (1 << k)) != 0)
        str = new StringBuffer().append(str).append("| ").append(getString(127 + k)).append(getString(336)).toString();
    }
    if (!str.equals("")) {
      clipActive = true;
      drawTextBox(str, 93, 175, 100, 12);
      clipActive = false;
    }
  }

  /**
   * Swaps the 12-byte stat records and names of two unit ids. Both ids must appear in
   * keyMap[0..15], or a position stays -1 and indexing throws.
   */
  public static void swapSlots(int from, int to) {
    int fromBase = 0 + from * 12;
    int toBase = 0 + to * 12;
    for (int k = 0; k < 12; k++) {
      byte tmp = unitStats[fromBase + k];
      unitStats[fromBase + k] = unitStats[toBase + k];
      unitStats[toBase + k] = tmp;
    }
    String swapText = entryTexts[0][from];
    entryTexts[0][from] = entryTexts[0][to];
    entryTexts[0][to] = swapText;
    byte fromPos = -1, toPos = -1;
    // keyMap is left alone when screenState is 2, unless demoMode is set.
    if (screenState != 2 || demoMode) {
      for (byte p = 0; p < 16; p++) {
        if (keyMap[p] == from) {
          fromPos = p;
        }
        if (keyMap[p] == to) {
          toPos = p;
        }
      }
      byte swap = keyMap[fromPos];
      keyMap[fromPos] = keyMap[toPos];
      keyMap[toPos] = swap;
    }
    // Player state is exchanged only when from is a starter. A starter swapped with a bench id
    // loses its cards and state instead.
    if (from < 11) {
      Unit unit = GameState.homeTeam.players[from];
      if (to < 11) {
        Unit other = GameState.homeTeam.players[to];
        int tmpR = unit.cards;
        unit.cards = other.cards;
        other.cards = tmpR;
        int tmpU = unit.dismissed;
        unit.dismissed = other.dismissed;
        other.dismissed = tmpU;
        int tmpH = unit.morale;
        unit.morale = other.morale;
        other.morale = tmpH;
        int tmpM = unit.form;
        unit.form = other.form;
        other.form = tmpM;
        int tmpG = unit.fatigue;
        unit.fatigue = other.fatigue;
        other.fatigue = tmpG;
        int tmpJ = unit.injury;
        unit.injury = other.injury;
        other.injury = tmpJ;
        other.lastUpdateTurn = lastRow - 1;
        other.update(lastRow);
      } else {
        unit.cards = 0;
        unit.clearState(lastRow);
      }
      unit.lastUpdateTurn = lastRow - 1;
      unit.update(lastRow);
    }
  }

  /**
   * Moves or swaps two slots. Slots 0..10 are starters and 11..15 are the bench; bench-to-bench
   * moves are ignored.
   */
  private static void placeUnit(int from, int to) {
    byte valTo, valFrom;
    if (from == to || (from >= 11 && to >= 11))
      return;
    // From here on from < to, which swapSlots relies on to treat from as the starter.
    if (from > to) {
      int tmp = from;
      from = to;
      to = tmp;
    }
    // A move to the bench needs a free extra slot, a bench entry not yet used (below 32) and a
    // starter who is not dismissed.
    if (to >= 11 && (extraSlots == 0 || keyBuffer[to] >= 32 || GameState.homeTeam.players[from].dismissed != 0))
      return;
    // True only when slot 0 or slot 11 is involved, unless the pair is exactly 0 and 11. So those
    // two can be swapped only with each other. For example, 0 with 3 gives 0%11 == 0 and 11*14 =
    // 154, which is not a multiple of 121, so the move is rejected.
    if (from * to % 11 == 0 && (from + 11) * (to + 11) % 121 != 0)
      return;
    if (demoMode)
      if (to >= 11) {
        // Counts bench slots already holding a starter or marked used; with more than 2, no
        // further starter may go off.
        int count = 0;
        for (int i = 0; i < 5; i++)
          if (keyBuffer[11 + i] < 11 || keyBuffer[11 + i] >= 32)
            if (++count > 2)
              break;
        if (count > 2 && keyBuffer[from] < 11 && keyBuffer[to] > 10)
          return;
        // A starter slot that points at a bench slot first hands that pointer back, so no slot is
        // referenced twice.
        if ((valFrom = keyBuffer[from]) > 10 && valFrom != to) {
          keyBuffer[from] = keyBuffer[valFrom];
          keyBuffer[valFrom] = (byte) valFrom;
        }
        if (valFrom != to && keyBuffer[to] < 11) {
          swapSlots(keyBuffer[from], keyBuffer[to]);
        } else {
          byte tmp = keyBuffer[from];
          keyBuffer[from] = keyBuffer[to];
          keyBuffer[to] = tmp;
        }
        hasPendingUpdate = true;
      } else {
        valFrom = keyBuffer[from];
        valTo = keyBuffer[to];
        
        swapSlots(from, to);

        // After the stats swap, any bench pointer held by either slot is redirected so the bench
        // slot points back at its new partner.
        if (valFrom >= 11) {
          keyBuffer[valFrom] = (byte) to;
          keyBuffer[to] = (byte) valFrom;
          keyBuffer[from] = valTo >= 11 ? (byte) valTo : (byte) from;
        }
        if (valTo >= 11) {
          keyBuffer[valTo] = (byte) from;
          keyBuffer[from] = (byte) valTo;
          keyBuffer[to] = valFrom >= 11 ? (byte) valFrom : (byte) to;
        }
        GameState.homeTeam.players[from].resetSlot();
        GameState.homeTeam.players[to].resetSlot();
      }
    else
      swapSlots(from, to);
      
  }

  /**
   * Commits the bench changes. Bench slots that received a starter are marked 43+i, which is never
   * reused, and extraSlots drops by one each. Then all starter slots return to identity order.
   */
  public static void normalizeSlots() {
    int extra = extraSlots;
    int i;
    for (i = 0; i < 5; i++) {
      if (keyBuffer[11 + i] < 11) {
        substitutes[3 - extra] = keyBuffer[11 + i];
        topColumn[6 - extraSlots] = keyBuffer[11 + i];
        extraSlots--;
        // With extraSlots 3 at the start, benched starters go to topColumn[3], [4] and [5] in
        // turn.
        keyBuffer[11 + i] = (byte) (43 + i);
      } else if (keyBuffer[11 + i] < 32)
        keyBuffer[11 + i] = (byte) (11 + i);
    }
    for (i = 0; i < 11; i++) {
      if (keyBuffer[i] > 10)
        topColumn[3 - extra--] = keyBuffer[i];
      keyBuffer[i] = (byte) i;
    }
  }

}
