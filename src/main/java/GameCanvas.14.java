import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * All state is static, so every instance shares one board, one set of music players and one
 * tournament.
 */
public final class GameCanvas extends Canvas implements Runnable {
	public static int screenState = 1;
	public static byte[][] blocks;
	private static int cursorRow;
	private static int cursorCol;
	private static int cursorColMin;
	private static int cursorColMax;
	private static Image bgImages;
	private static Image backgroundImage2;
	public static Graphics backBuffer;
	private static int selectedIndex;
	private static int comboCount;
	private static int[] indexTable;
	public static String statusText;
	public static byte bitMask;
	public static byte[] tileData;
	public static int lastCursor;
	public static int leftEdge;
	public static int animSpeed;
	public static int bottomLeftX;
	public static int animTick3;
	public static int boardHeight;
	public static int cellWidth;
	public static int cellHeight;
	public static int boardOriginX;
	public static final int TILE_COUNT;
	private static Random random;
	public static byte[] databaseBytes;
	private static boolean hasItemA;
	private static Player[] musicPlayers;
	private static int currentPlayerId;
	public static int savedLevel;
	private static byte[][] boardScores;
	private static byte[] neighborTable;
	private static byte[] extraBlock5;
	private static byte[] alternateTable;
	private static byte[] scoreHistory;
	private static short[][][] levelTable;
	private static short[] hitCounts;
	private static short[] colScores;
	private static short[] extraScores;
	private static byte moveCount5;
	private static byte moveCount4;
	private static int moveCount3;
	private static int currentValue;
	private static byte[] moveCoords;
	private static int moveCount2;
	private static byte difficulty2;
	private static boolean hintEnabled;
	private static int boardCellCount;
	private static boolean rulesViewed;
	private static int clearCount;
	private static int boardLayout;
	private static int boardChoice;
	private static boolean extraTurn;
	public static boolean mirrored;

	private static void loadMusic() {
		if (musicPlayers[8] != null) {
			return;
		}

		try {
			// The buffer is fixed at 7910 bytes. Slot 8 is loaded once and kept until stopMusic.
			final byte[] midi = new byte[7910];
			readResource("/mc.bin", midi);
			final InputStream inputStream = new ByteArrayInputStream(midi);
			musicPlayers[8] = Manager.createPlayer(inputStream, "audio/midi");
			musicPlayers[8].realize();
			inputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	private static void stopMusic() {
		if (musicPlayers[8] == null) {
			return;
		}

		try {
			musicPlayers[8].stop();
			musicPlayers[8].deallocate();
			musicPlayers[8].close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The slot is cleared even if closing failed, so loadMusic builds a new player next time.
		musicPlayers[8] = null;
		System.gc();
	}

	public static void playTrack(final int nextPlayerId) {
		if (nextPlayerId < 0 || nextPlayerId >= musicPlayers.length) {
			return;
		}

		if (!hasItemA) {
			return;
		}

		// Restarting the current track, or asking for track 7 while 8 plays, counts as already
		// playing and does nothing.
		if (musicPlayers[nextPlayerId] == null || ((currentPlayerId == nextPlayerId || (nextPlayerId == 7 && currentPlayerId == 8)) && musicPlayers[currentPlayerId] != null && musicPlayers[currentPlayerId].getState() == Player.STARTED)) {
			return;
		}

		try {
			releaseCurrentTrack();
			currentPlayerId = nextPlayerId;
			musicPlayers[currentPlayerId].start();
			Thread.sleep(10L);
		} catch (Exception e) {
			return;
		}
	}

	private static void releaseCurrentTrack() throws Exception {
		if (musicPlayers[currentPlayerId] == null) {
			return;
		}

		// stop() leaves the player PREFETCHED, so this check must follow it to release the device
		// resources as well.
		if (musicPlayers[currentPlayerId].getState() == Player.STARTED) {
			musicPlayers[currentPlayerId].stop();
		}

		if (musicPlayers[currentPlayerId].getState() == Player.PREFETCHED) {
			musicPlayers[currentPlayerId].deallocate();
		}
	}

	public static int selectByDifficulty(final int c0, final int c1, final int c2) {
		// Any level other than 0 or 1 picks c2.
		if (savedLevel == 0) {
			return c0;
		} else if (savedLevel == 1) {
			return c1;
		}
		return c2;
	}

	// Plays out one match (or records the player's own result) and returns the outcome
	// from the home side's view: 3 win, 2 draw, 1 loss.
	private static byte playMatch(final int home, final int away) {
		if (home != currentValue && away != currentValue) {
			final int[] strength = new int[2];
			strength[0] = boardScores[home][0];
			strength[1] = boardScores[away][0];
			final int average = (strength[0] + strength[1]) / 2;
			final int stronger = strength[0] >= strength[1] ? 0 : 1;
			final int top = strength[stronger];
			// Strengths 60 and 30 give average 45 and margin 5. A margin of 0 is raised to 1 so
			// the stronger side still leans ahead.
			int margin = (top - average) / 3;
			if (margin == 0) {
				margin = 1;
			}

			int strongGoals = margin + randomRange(-2, 2);
			if (strongGoals < 0) {
				strongGoals = 0;
			}

			final int weakGoals = randomRange(0, 2);
			// knockout rounds may not end in a draw
			if (moveCount3 > 2 && weakGoals == strongGoals) {
				strongGoals++;
			}

			final short homeDiff = readShort(boardScores[home], 5);
			int newHomeDiff;
			if (stronger == 0) {
				newHomeDiff = homeDiff + (strongGoals - weakGoals);
			} else {
				newHomeDiff = homeDiff + (weakGoals - strongGoals);
			}
			// Goal difference is kept as 16 bits, high byte at 5 and low byte at 6; byte 7
			// accumulates goals scored.
			boardScores[home][5] = (byte) ((newHomeDiff & 0xff00) >> 8);
			boardScores[home][6] = (byte) (newHomeDiff & 0xff);
			boardScores[home][7] += stronger == 0 ? strongGoals : weakGoals;

			final short awayDiff = readShort(boardScores[away], 5);
			int newAwayDiff;
			if (stronger == 0) {
				newAwayDiff = awayDiff + (weakGoals - strongGoals);
			} else {
				newAwayDiff = awayDiff + (strongGoals - weakGoals);
			}
			boardScores[away][5] = (byte) ((newAwayDiff & 0xff00) >> 8);
			boardScores[away][6] = (byte) (newAwayDiff & 0xff);
			boardScores[away][7] += stronger == 0 ? weakGoals : strongGoals;

			// This must be read before the four writes below overwrite the match slot.
			final boolean homeAhead = (moveCoords[moveCount2 * 4 + 2] + moveCoords[moveCount2 * 4 + 3] > (byte) strongGoals + (byte) weakGoals) ^ mirrored;
			moveCoords[moveCount2 * 4] = (byte) home;
			moveCoords[moveCount2 * 4 + 1] = (byte) away;
			moveCoords[moveCount2 * 4 + 2] = (byte) (stronger == 0 ? strongGoals : weakGoals);
			moveCoords[moveCount2 * 4 + 3] = (byte) (stronger == 0 ? weakGoals : strongGoals);
			moveCount2++;

			if (boardChoice == 3 && moveCount3 >= 3 && extraTurn) {
				// In this mode the tie goes by aggregate goal difference, and a level aggregate
				// falls back to homeAhead.
				if (readShort(boardScores[home], 5) <= 0 && (readShort(boardScores[home], 5) != 0 || !homeAhead)) {
					return 1;
				}
				return 3;
			}

			if (strongGoals > weakGoals) {
				return (byte) (stronger == 0 ? 3 : 1);
			}
			if (strongGoals == weakGoals) {
				return 2;
			}
			return (byte) (stronger == 0 ? 1 : 3);
		}

		moveCoords[moveCount2 * 4] = (byte) home;
		moveCoords[moveCount2 * 4 + 1] = (byte) away;
		final short homeDiff = readShort(boardScores[home], 5);
		int newHomeDiff;
		if (home == currentValue) {
			moveCoords[moveCount2 * 4 + 2] = (byte) Match.home.goals;
			moveCoords[moveCount2 * 4 + 3] = (byte) Match.away.goals;
			newHomeDiff = homeDiff + (Match.home.goals - Match.away.goals);
		} else {
			// When the player is the away side, Match.home and Match.away goals go into the
			// reverse columns.
			moveCoords[moveCount2 * 4 + 3] = (byte) Match.home.goals;
			moveCoords[moveCount2 * 4 + 2] = (byte) Match.away.goals;
			newHomeDiff = homeDiff + (Match.away.goals - Match.home.goals);
		}
		boardScores[home][5] = (byte) ((newHomeDiff & 0xff00) >> 8);
		boardScores[home][6] = (byte) (newHomeDiff & 0xff);
		boardScores[home][7] += home == currentValue ? moveCount5 : moveCount4;

		final short awayDiff = readShort(boardScores[away], 5);
		int newAwayDiff;
		if (home == currentValue) {
			newAwayDiff = awayDiff + (Match.away.goals - Match.home.goals);
		} else {
			newAwayDiff = awayDiff + (Match.home.goals - Match.away.goals);
		}
		boardScores[away][5] = (byte) ((newAwayDiff & 0xff00) >> 8);
		boardScores[away][6] = (byte) (newAwayDiff & 0xff);
		boardScores[away][7] += home == currentValue ? moveCount4 : moveCount5;
		moveCount2++;

		if (boardChoice == 3 && moveCount3 >= 3 && extraTurn) {
			if (readShort(boardScores[home], 5) >= 0) {
				return 3;
			}
			return 1;
		}
		// difficulty2 is the result from the player's side. 4 - difficulty2 turns it to the home
		// view, so 3 and 1 swap and 2 stays.
		return (byte) (home == currentValue ? difficulty2 : 4 - difficulty2);
	}

	private static void simulateRound() {
		moveCount2 = 0;
		// These 64 entries hold 16 matches of four bytes each: home, away, home goals, away goals.
		for (int i = 0; i < 64; i++) {
			moveCoords[i] = -1;
		}

		if (moveCount3 < 3) {
			for (int i = 0; i < boardCellCount / 4; i++) {
				// Pairings per group of four: round 0 plays 0-1 and 2-3, round 1 plays 0-2 and
				// 1-3, round 2 plays 0-3 and 1-2, so three rounds make a full round robin.
				final byte first = playMatch(i * 4, i * 4 + moveCount3 + 1);
				// Results must be 1..3 so that 5 - first and 1 + first land in bytes 2..4. A 3
				// counts in byte 2 for home and byte 4 for away; any other value would overwrite
				// points or goal difference.
				boardScores[i * 4][5 - first]++;
				boardScores[i * 4 + moveCount3 + 1][1 + first]++;
				if (first == 3) {
					boardScores[i * 4][1] += 3;
				} else if (first == 2) {
					boardScores[i * 4][1]++;
					boardScores[i * 4 + moveCount3 + 1][1]++;
				} else {
					boardScores[i * 4 + moveCount3 + 1][1] += 3;
				}

				final byte second = playMatch(i * 4 + (4 - moveCount3) / 2, i * 4 + 3 - moveCount3 / 2);
				boardScores[i * 4 + (4 - moveCount3) / 2][5 - second]++;
				boardScores[i * 4 + 3 - moveCount3 / 2][1 + second]++;
				if (second == 3) {
					boardScores[i * 4 + (4 - moveCount3) / 2][1] += 3;
				} else if (second == 2) {
					boardScores[i * 4 + (4 - moveCount3) / 2][1]++;
					boardScores[i * 4 + 3 - moveCount3 / 2][1]++;
				} else {
					boardScores[i * 4 + 3 - moveCount3 / 2][1] += 3;
				}
			}

			if (moveCount3 == 2 && boardChoice != 3 || moveCount3 == 0 && boardChoice == 3 && extraTurn) {
				for (int i = 0; i < boardCellCount / 4; i++) {
					final byte[] points = new byte[4];
					final short[] diffs = new short[4];
					for (int j = 0; j < 4; j++) {
						points[j] = boardScores[i * 4 + j][1];
						diffs[j] = readShort(boardScores[i * 4 + j], 5);
					}

					// rank the group by points, then by goal difference
					final byte[] order = {0, 1, 2, 3};
					for (int j = 0; j < 4; j++) {
						for (int k = j + 1; k < 4; k++) {
							if (points[j] < points[k] || points[j] == points[k] && diffs[j] < diffs[k]) {
								final byte point = points[j];
								points[j] = points[k];
								points[k] = point;
								final byte slot = order[j];
								order[j] = order[k];
								order[k] = slot;
								final short diff = diffs[j];
								diffs[j] = diffs[k];
								diffs[k] = diff;
							}
						}
					}

					if (i * 4 <= currentValue && currentValue <= i * 4 + 3) {
						// a tie with second place goes the player's way
						if (order[3] + i * 4 == currentValue) {
							if (points[3] == points[1] && diffs[3] == diffs[1]) {
								final byte slot = order[3];
								order[3] = order[1];
								order[1] = slot;
							}
						} else if (order[2] + i * 4 == currentValue && points[2] == points[1] && diffs[2] == diffs[1]) {
							final byte slot = order[2];
							order[2] = order[1];
							order[1] = slot;
						}

						// The hint is raised when the player finishes outside the top two.
						if (order[0] + i * 4 != currentValue && order[1] + i * 4 != currentValue) {
							hintEnabled = true;
						} else {
							hintEnabled = false;
						}
					}
					neighborTable[boardLayout % 2 * 16 + i * 2] = (byte) (order[0] + i * 4);
					neighborTable[boardLayout % 2 * 16 + i * 2 + 1] = (byte) (order[1] + i * 4);
				}

				for (int i = 0; i < boardCellCount / 8; i++) {
					final byte runnerUp = neighborTable[boardLayout % 2 * 16 + i * 2 + 1];
					// With 32 slots, boardCellCount / 4 is 8, so entries 1, 3, 5 and 7 trade
					// places with 8, 10, 12 and 14.
					neighborTable[boardLayout % 2 * 16 + i * 2 + 1] = neighborTable[boardLayout % 2 * 16 + i * 2 + boardCellCount / 4];
					neighborTable[boardLayout % 2 * 16 + i * 2 + boardCellCount / 4] = runnerUp;
				}
			}
		} else if (moveCount3 < 7) {
			hintEnabled = true;
			// 2^(6 - moveCount3) ties: 8, 4, 2, then 1 for rounds 3 to 6. Winners go to the block
			// that extraBlock5 gives for the next round.
			for (int i = 0; i < power(2, 6 - moveCount3); i++) {
				if (playMatch(neighborTable[extraBlock5[moveCount3 - 3] + i * 2], neighborTable[extraBlock5[moveCount3 - 3] + i * 2 + 1]) == 3) {
					neighborTable[extraBlock5[moveCount3 - 2] + i] = neighborTable[extraBlock5[moveCount3 - 3] + i * 2];
					if (neighborTable[extraBlock5[moveCount3 - 3] + i * 2] == indexTable[0]) {
						hintEnabled = false;
					}
				} else {
					neighborTable[extraBlock5[moveCount3 - 2] + i] = neighborTable[extraBlock5[moveCount3 - 3] + i * 2 + 1];
					if (neighborTable[extraBlock5[moveCount3 - 3] + i * 2 + 1] == indexTable[0]) {
						hintEnabled = false;
					}
				}
			}
		}
	}

	private static void buildPairLinks() {
		moveCount2 = 0;
		for (int i = 0; i < 64; i++) {
			moveCoords[i] = -1;
		}

		if (moveCount3 < 3) {
			for (int i = 0; i < boardCellCount >> 2; i++) {
				moveCoords[moveCount2 * 4] = (byte) ((i * 4));
				moveCoords[moveCount2 * 4 + 1] = (byte) ((i * 4 + moveCount3 + 1));
				moveCount2++;
				moveCoords[moveCount2 * 4] = (byte) (4 * i + (4 - moveCount3) / 2);
				moveCoords[moveCount2 * 4 + 1] = (byte) (4 * i + 3 - (moveCount3 / 2));
				moveCount2++;
			}
			for (int i = 0; i < (boardCellCount >> 1); i++) {
				if (moveCoords[(i << 2)] == indexTable[0]) {
					indexTable[1] = moveCoords[(i << 2) + 1];
					// The group loop stops at the player's match; mirrored is set opposite for
					// home and away, flipped by extraTurn.
					mirrored = !extraTurn;
					return;
				} else if (moveCoords[(i << 2) + 1] == indexTable[0]) {
					indexTable[1] = moveCoords[(i << 2)];
					mirrored = extraTurn;
					return;
				}
			}
		} else if (moveCount3 < 7) {
			// Unlike the group stage, this loop does not stop at the player's match, so every pair
			// is recorded.
			for (int i = 0; i < power(2, 6 - moveCount3); i++) {
				moveCoords[moveCount2 * 4] = neighborTable[extraBlock5[moveCount3 - 3] + i * 2];
				moveCoords[moveCount2 * 4 + 1] = neighborTable[extraBlock5[moveCount3 - 3] + i * 2 + 1];
				if (moveCoords[moveCount2 * 4] == indexTable[0]) {
					indexTable[1] = moveCoords[moveCount2 * 4 + 1];
					mirrored = !extraTurn;
				} else if (moveCoords[moveCount2 * 4 + 1] == indexTable[0]) {
					indexTable[1] = moveCoords[moveCount2 * 4];
					mirrored = extraTurn;
				}
				moveCount2++;
			}
		}
	}

	/**
	 * A p of 0 or less returns 1; there is no overflow check.
	 */
	private static int power(final int n, final int p) {
		int result = 1;
		for (int i = 0; i < p; i++) {
			result *= n;
		}
		return result;
	}

	private static void resetBoard() {
		moveCount3 = 0;
		for (int i = 0; i < boardScores.length; i++) {
			for (int j = 0; j < 8; j++) {
				boardScores[i][j] = 0;
			}
			// neighborTable must be at least as long as boardScores.
			neighborTable[i] = -1;
		}
	}

	private static void swapSlots(final byte index1, final byte index2) {
		int bl = 0;
		byte value = alternateTable[index2];

		if (rulesViewed) {
			// Swapping two empty slots changes nothing, so it returns before comboCount is reset.
			if (alternateTable[index2] == -1 && alternateTable[index1] == -1) {
				return;
			}

			alternateTable[index2] = alternateTable[index1];
			alternateTable[index1] = value;

			if (alternateTable[index1] != -1) {
				boardScores[index1][0] = databaseBytes[alternateTable[index1]];
			}

			if (currentValue == index1 || currentValue == index2) {
				currentValue = currentValue == index1 ? index2 : index1;
			}
		} else {
			// clearCount counts filled slots. Moving index1 off another filled slot onto a filled
			// index2 drops it by one, and a new entry in an empty index2 raises it by one.
			for (int i = 0; i < boardCellCount; i++) {
				if (alternateTable[i] == index1) {
					alternateTable[i] = -1;
					value = 0;

					if (i == currentValue) {
						currentValue = index2;
					}

					if (alternateTable[index2] != -1) {
						clearCount--;
					}
				}
			}
			alternateTable[index2] = index1;

			// This runs before the increment below, so the first placement makes index2 the
			// player's slot.
			if (clearCount == 0) {
				currentValue = index2;
			}

			if (value == -1) {
				clearCount++;
			}
		}

		if (alternateTable[index2] != -1) {
			boardScores[index2][0] = databaseBytes[alternateTable[index2]];
		}

		comboCount = -1;
	}

	private static void initSlots(final boolean b, final int slotCount) {
		if (b == false) {
			for (int i = 0; i < 4 * 8; i++) {
				alternateTable[i] = (byte) i;
			}

			currentValue = indexTable[0] = blocks[cursorRow][cursorCol];
		} else {
			for (int i = 0; i < slotCount; i++) {
				if (alternateTable[i] != -1) {
					continue;
				}

				int idx = 0;
				for (int j = cursorColMin; j < cursorColMax; j++) {
					for (int l = 0; l < 4; l++) {
						if (blocks[l][j] != -1) {
							idx++;
						}
					}
				}

				int temp5 = randomRange(0, idx - 1);
				byte type = blocks[temp5 / (cursorColMax - cursorColMin + 1)][cursorColMin + temp5 % (cursorColMax - cursorColMin + 1)];

				// step forward until a block is found that is not empty and not already taken
				while (true) {
					boolean flag = true;
					int m;
					for (m = 0; m < slotCount; m++) {
						if (alternateTable[m] == type || type == -1) {
							flag = false;
							temp5++;
							temp5 %= (idx);
							type = blocks[temp5 / (cursorColMax - cursorColMin + 1)][cursorColMin + temp5 % (cursorColMax - cursorColMin + 1)];
							break;
						}
					}

					if (flag == false) {
						continue;
					}
					break;
				}

				alternateTable[i] = type;

				// While clearCount is 0, the player's slot is redrawn at random for every slot
				// filled.
				if (clearCount == 0) {
					currentValue = randomRange(0, slotCount - 1);
				}
			}
		}

		loadSpriteIndices();
		loadLongNames();

		// Every slot is counted as filled from here on.
		clearCount = boardCellCount;
	}

	private static void clearScores() {
		for (int i = 0; i < hitCounts.length; i++) {
			hitCounts[i] = 0;
		}

		for (int i = 0; i < colScores.length; i++) {
			colScores[i] = 0;
		}

		for (int i = 0; i < extraScores.length; i++) {
			extraScores[i] = 0;
		}

		for (int i = 0; i < scoreHistory.length; i++) {
			scoreHistory[i] = 0;
		}
	}

	private static void sortMoves() {
		// Above boardChoice 3 the tables cover one half of the slots, selectedIndex picks which
		// half, and moved tells whether the player is in it.
		final int length = boardChoice <= 3 ? boardCellCount : (boardCellCount >> 1);
		final int wh = boardChoice <= 3 ? 0 : (boardCellCount >> 1);
		
		int n = currentValue;
		boolean moved = true;
		if (wh != 0) {
			n = currentValue % wh;
			moved = (selectedIndex == currentValue / wh);
		}

		final int[] moveCount = new int[3];
		moveCount[0] = 2 * length + (moved == true ? 14 : 0);
		moveCount[1] = length + (moved == true ? 15 : 0);
		moveCount[2] = 10 + (moved == true ? 11 : 0);
		levelTable = new short[3][][];
		levelTable[0] = new short[moveCount[0]][2];
		levelTable[1] = new short[moveCount[1]][2];
		levelTable[2] = new short[moveCount[2]][2];

		for (int i = 0; i < moveCount[0]; i++) {
			// When moved is set, the player's two entries are left out and later slots shift down
			// by one ((i + 2) >> 1). The last 16 entries come from hitCounts, tagged with n
			// instead.
			if (i >> 1 < n || moved == false) {
				if (i % 2 == 0) {
					// Each entry is {score, slot << 8 | column}. Byte 7 is split unevenly: 8 gives
					// 8 / 3 + 8 % 3 = 4 here and 8 / 3 = 2 on the odd entry.
					levelTable[0][i][0] = (short) (boardScores[selectedIndex * wh + (i >> 1)][7] / 3 + boardScores[selectedIndex * wh + (i >> 1)][7] % 3);
					levelTable[0][i][1] = 10;
				} else {
					levelTable[0][i][0] = (short) (boardScores[selectedIndex * wh + (i >> 1)][7] / 3);
					levelTable[0][i][1] = 9;
				}
				levelTable[0][i][1] |= ((i >> 1) << 8);
			} else if (i >= (n << 1) && i < (2 * length - 2)) {
				if (i % 2 == 0) {
					levelTable[0][i][0] = (short) (boardScores[selectedIndex * wh + ((i + 2) >> 1)][7] / 3 + boardScores[selectedIndex * wh + ((i + 2) >> 1)][7] % 3);
					levelTable[0][i][1] = 10;
				} else {
					levelTable[0][i][0] = (short) (boardScores[selectedIndex * wh + ((i + 2) >> 1)][7] / 3);
					levelTable[0][i][1] = 9;
				}
				levelTable[0][i][1] |= (((i + 2) >> 1) << 8);
			} else if (i >= (2 * length - 2)) {
				levelTable[0][i][1] = (short) (i - (2 * length - 2));
				levelTable[0][i][1] |= (n << 8);
				levelTable[0][i][0] = hitCounts[i - 2 * length + 2];
			}
		}

		// Table 1 reads table 0 by position, so it must be built before table 0 is sorted below.
		for (byte i = 0; i < moveCount[1]; i++) {
			if (i >= n && moved == true) {
				if (i < length - 1) {
					levelTable[1][i][1] = (short) findMarkerRow(i + 1);
					levelTable[1][i][1] |= ((i + 1) << 8);
					// Half of the slot's even table 0 score, rounded up, so 5 gives 3.
					levelTable[1][i][0] = (short) (levelTable[0][(i + 1) << 1][0] / 2 + levelTable[0][(i + 1) << 1][0] % 2);
				} else if (i >= length - 1) {
					levelTable[1][i][1] = (short) (i - (length - 1));
					levelTable[1][i][1] |= (n << 8);
					levelTable[1][i][0] = colScores[i - (length - 1)];
				}
			} else {
				levelTable[1][i][1] = (short) findMarkerRow(i);
				levelTable[1][i][1] |= (i << 8);
				levelTable[1][i][0] = (short) (levelTable[0][i << 1][0] / 2 + levelTable[0][i << 1][0] % 2);
			}
		}

		short[] temp;
		for (int i = 0; i < 3; i++) {
			if (i == 2) {
				int k = 0;
				for (byte j = 0; j < moveCount[2]; j++) {
					if (j < 10) {
						levelTable[2][j][0] = (short) (scoreHistory[j] + 800);
						if (j == 5) {
							k = 0;
						}
						// Table 2 is filled only after tables 0 and 1 are sorted. It therefore
						// takes the tags of their top five entries, skipping any tagged with the
						// player's slot n.
						while (((levelTable[j < 5 ? 0 : 1][k][1] & 0xff00) >> 8) == n) {
							k++;
						}
						levelTable[2][j][1] = levelTable[j < 5 ? 0 : 1][k][1];
						k++;
					} else {
						levelTable[2][j][1] = (short) (j - 10);
						levelTable[2][j][1] |= (n << 8);
						levelTable[2][j][0] = extraScores[j - 10];
					}
				}
			}
			// Descending swap sort; equal scores keep no guaranteed order.
			for (int j = 0; j < moveCount[i]; j++) {
				for (int k = j + 1; k < moveCount[i]; k++) {
					if (levelTable[i][j][0] < levelTable[i][k][0]) {
						temp = levelTable[i][j];
						levelTable[i][j] = levelTable[i][k];
						levelTable[i][k] = temp;
					}
				}
			}
		}
	}

}
