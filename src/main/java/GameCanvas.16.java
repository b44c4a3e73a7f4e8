import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * One canvas whose state lives in static fields. Menus and overlays draw onto screenGraphics,
 * clipped to 176 by 204 in the methods here.
 */
public final class GameCanvas extends Canvas implements Runnable {
	public static int mapY;
	public static long elapsedTicks = 0;
	public static int screenState = 1;
	private static Graphics screenGraphics;
	public static boolean pendingRedraw;
	public static boolean anyKeyPressed;
	private static boolean hideCursor = false;
	public static int state;
	public static int nextState;
	public static int frameDelay;
	private static Sprite cursorSprite;
	public static Graphics backBuffer;
	private static int menuMode;
	private static int animTick2;
	private static int selectedIndex;
	private static int difficultyIndex;
	private static int[] indexTable;
	public static int pointerTimer;
	private static boolean colorFade;
	private static boolean clearPending;
	private static int lastLevel;
	public static int dialogStage;
	public static boolean demoMode;
	public static boolean freeCamera;
	private static boolean canvasShown;
	public static int lastInput;
	public static int difficulty;
	public static int barWidth;
	public static int barHeight;
	public static int amuletLevel;
	private static boolean cheatMenuReset;
	private static boolean hasItemB;
	private static boolean hasItemC;
	public static int animTick3;
	public static int hideTimer;
	public static int gameMode;
	public static int colorA;
	public static int colorB;
	public static int cheatMode;
	public static int colorD;
	public static int formEntryCount;
	public static short[][] hitCounters;
	private static boolean hasItemA;
	private static Player[] players;
	private static int currentPlayerId;
	public static int savedLevel;
	private static byte[] alternateTable;
	private static int boardChoice;
	public static int bonusA;
	public static int bonusB;
	private static int cheatStep;
	public static RecordStore currentRS;
	public static int frameCounter;
	private static byte[] saveBuffer2;
	private static byte[] savedBufferCopy;
	private static int continueLevel;
	private static byte[] extraState;
	private static int cheatIndexOne;
	public static boolean cheatUnlocked;
	private static boolean breakFlag;
	private static int[] cheatCodeKeys;
	private static int cheatIndexTwo;
	private static boolean secretUnlocked;
	public boolean resumeOnShow = false;
	public int frameCounter2;
	public static String[] updateUrls;
	public static String[] wapHomeUrls;
	public static String[] bsUrls;
	private static boolean useAlternateIcon;
	private static Image[] menuImages;
	private static int menuIndex;
	private static int hasExtraLink;
	private static int visibleItemCount;
	private static boolean isHidden;
	private static int animFrame2;
	private static int selectedItem;
	private static int[] wapItemIndex;
	private static int[] bsItemIndex;
	private static int[] wapTextIds;
	private static int[] bsTextIds;
	private static int[] menuTextIds;
	private static int[] itemDisabled;
	private static boolean showSpinner;
	private static int animTicks;
	public static boolean helpShown;
	public static Sprite spriteSheet;

	// Save record layout: 0..281 copied state, 282 continue level, 283..294 slots, 295.. flags and settings
	private static void packSaveData() {
		// Each value is stored as one byte, so only -128..127 survive a round trip; 200 comes back
		// as -56. When menuMode is 120, bytes 0..295 keep whatever the buffer held from the last
		// read or write. While demoMode is set, which hideNotify turns on, bytes 298..305 are not
		// refreshed.
		int i = 0;
		if (menuMode != 120) {
			for (i = 0; i < 282; ++i) {
				GameCanvas.saveBuffer2[i] = GameCanvas.savedBufferCopy[i];
			}
			GameCanvas.saveBuffer2[282] = (byte) GameCanvas.continueLevel;
			System.arraycopy(GameCanvas.extraState, 0, GameCanvas.saveBuffer2, 283, 12);
			GameCanvas.saveBuffer2[295] = (byte) GameCanvas.frameCounter;
		}
		GameCanvas.saveBuffer2[296] = (byte) (GameCanvas.hasItemB ? 1 : 0);
		GameCanvas.saveBuffer2[297] = (byte) (GameCanvas.hasItemC ? 1 : 0);
		if (demoMode) {
			return;
		}
		GameCanvas.saveBuffer2[298] = (byte) GameCanvas.savedLevel;
		GameCanvas.saveBuffer2[299] = (byte) GameCanvas.difficultyIndex;
		GameCanvas.saveBuffer2[300] = (byte) (GameCanvas.hideCursor ? 1 : 0);
		GameCanvas.saveBuffer2[301] = (byte) GameCanvas.barHeight;
		GameCanvas.saveBuffer2[302] = (byte) GameCanvas.difficulty;
		GameCanvas.saveBuffer2[303] = (byte) GameCanvas.barWidth;
		GameCanvas.saveBuffer2[304] = (byte) GameCanvas.amuletLevel;
		GameCanvas.saveBuffer2[305] = (byte) GameCanvas.lastLevel;
	}

	private static void unpackSaveData() {
		// Reads back exactly the bytes packSaveData writes. A flag is true only for a stored 1. In
		// demoMode the settings bytes are not read, so the current settings survive a load.
		int i = 0;
		for (i = 0; i < 282; ++i) {
			GameCanvas.savedBufferCopy[i] = GameCanvas.saveBuffer2[i];
		}
		GameCanvas.continueLevel = GameCanvas.saveBuffer2[282];
		System.arraycopy(GameCanvas.saveBuffer2, 283, GameCanvas.extraState, 0, 12);
		GameCanvas.frameCounter = GameCanvas.saveBuffer2[295];
		GameCanvas.hasItemB = GameCanvas.saveBuffer2[296] == 1;
		GameCanvas.hasItemC = GameCanvas.saveBuffer2[297] == 1;
		if (demoMode) {
			return;
		}
		GameCanvas.savedLevel = GameCanvas.saveBuffer2[298];
		GameCanvas.difficultyIndex = GameCanvas.saveBuffer2[299];
		GameCanvas.hideCursor = GameCanvas.saveBuffer2[300] == 1;
		GameCanvas.barHeight = GameCanvas.saveBuffer2[301];
		GameCanvas.difficulty = GameCanvas.saveBuffer2[302];
		GameCanvas.barWidth = GameCanvas.saveBuffer2[303];
		GameCanvas.amuletLevel = GameCanvas.saveBuffer2[304];
		GameCanvas.lastLevel = GameCanvas.saveBuffer2[305];
	}

	private static void accessSaveRecord(boolean save) {
		// Both branches open the store with create set, so a missing store is made empty. A save
		// calls setRecord on id 1, which exists only after a load has found the store empty and
		// added the first record. Until then the save fails inside the catch and nothing is
		// written. Every exception is swallowed, so a caller cannot tell a failed save or load
		// from a good one.
		try {
			if (save) {
				GameCanvas.currentRS = RecordStore.openRecordStore("game_sav", true);
				GameCanvas.packSaveData();
				GameCanvas.currentRS.setRecord(1, GameCanvas.saveBuffer2, 0, GameCanvas.saveBuffer2.length);
			} else {
				GameCanvas.currentRS = RecordStore.openRecordStore("game_sav", true);
				if (GameCanvas.currentRS.getNumRecords() > 0) {
					GameCanvas.currentRS.getRecord(1, GameCanvas.saveBuffer2, 0);
					GameCanvas.unpackSaveData();
				} else {
					// First run: create the record from the current state
					GameCanvas.packSaveData();
					GameCanvas.currentRS.addRecord(GameCanvas.saveBuffer2, 0, GameCanvas.saveBuffer2.length);
				}
			}
			GameCanvas.currentRS.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	private static void saveSlot() {
		// boardChoice picks a pair of bytes in the 12-byte extraState, so it must be 0..5. Choice
		// 3 writes bytes 6 and 7, which land at 289 and 290 of the record. The slot is marked used
		// and the record is written at once.
		int i = GameCanvas.boardChoice;
		GameCanvas.extraState[i * 2] = 1;
		GameCanvas.extraState[i * 2 + 1] = GameCanvas.alternateTable[GameCanvas.indexTable[0]];
		GameCanvas.continueLevel = i;
		GameCanvas.accessSaveRecord(true);
	}

	private static void updateCheatCode() {
		// Progress restarts on the tick where animTick2 is 1. The key that breaks the sequence
		// does not count as its first key. Reaching the array length unlocks at once, so index
		// length is never read; nothing here locks it again.
		if (!GameCanvas.cheatUnlocked) {
			if (GameCanvas.animTick2 == 1) {
				GameCanvas.cheatIndexOne = 0;
			}
			// Advance on the expected key, restart on any other key
			if (isActionHeld(GameCanvas.cheatCodeKeys[GameCanvas.cheatIndexOne])) {
				++GameCanvas.cheatIndexOne;
			} else if (isKeyPressed()) {
				GameCanvas.cheatIndexOne = 0;
			}
			if (GameCanvas.cheatIndexOne == GameCanvas.cheatCodeKeys.length) {
				GameCanvas.cheatUnlocked = true;
			}
		}
		if (GameCanvas.cheatUnlocked) {
			GameCanvas.screenGraphics.setClip(0, 0, 176, 204);
			GameCanvas.screenGraphics.setColor(16777215);
			GameCanvas.screenGraphics.drawString("Cheat mode enabled", 0, 20, 0);
		}
	}

	private static void updateDebugMenu() {
		// Only available while Match.phase is 0. Key 4096 toggles the overlay. Each pick sets both
		// control modes (64: home 3, away 0; 256: both 0; 4: home 0, away 3), sets lastInput to
		// 99, steps one frame and closes the overlay. However the overlay closes, cheatMenuReset
		// is set.
		if (Match.phase != 0) {
			return;
		}
		if (GameCanvas.isActionHeld(4096)) {
			GameCanvas.breakFlag = !GameCanvas.breakFlag;
			if (!GameCanvas.breakFlag) {
				GameCanvas.cheatMenuReset = true;
			}
		}
		if (GameCanvas.breakFlag) {
			GameCanvas.clearScreen(0);
			GameCanvas.screenGraphics.setColor(16777215);
			GameCanvas.screenGraphics.drawString(getString(356), 0, 0, 0);
			GameCanvas.screenGraphics.drawString(getString(357), 0, 24, 0);
			GameCanvas.screenGraphics.drawString(getString(358), 0, 36, 0);
			GameCanvas.screenGraphics.drawString(getString(359), 0, 48, 0);
			GameCanvas.screenGraphics.drawString(getString(360), 0, 60, 0);
			if (GameCanvas.isActionHeld(64)) {
				Match.homeTeam.controlMode = 3;
				Match.awayTeam.controlMode = 0;
				GameCanvas.lastInput = 99;
				GameCanvas.nextFrame();
				GameCanvas.breakFlag = false;
			} else if (GameCanvas.isActionHeld(256)) {
				Match.homeTeam.controlMode = 0;
				Match.awayTeam.controlMode = 0;
				GameCanvas.lastInput = 99;
				GameCanvas.nextFrame();
				GameCanvas.breakFlag = false;
			} else if (GameCanvas.isActionHeld(4)) {
				Match.homeTeam.controlMode = 0;
				Match.awayTeam.controlMode = 3;
				GameCanvas.lastInput = 99;
				GameCanvas.nextFrame();
				GameCanvas.breakFlag = false;
			}
			if (!GameCanvas.breakFlag) {
				GameCanvas.cheatMenuReset = true;
			}
		}
	}

	private static void updateSecretCode() {
		// The sequence is 1024, 128, 2, 1024, restarted as in updateCheatCode. Unlocking also
		// resets cheatStep.
		if (!GameCanvas.secretUnlocked) {
			if (GameCanvas.animTick2 == 1) {
				GameCanvas.cheatIndexTwo = 0;
			}
			if ((GameCanvas.cheatIndexTwo == 0 && GameCanvas.isActionHeld(1024)) || (GameCanvas.cheatIndexTwo == 1 && GameCanvas.isActionHeld(128)) || (GameCanvas.cheatIndexTwo == 2 && GameCanvas.isActionHeld(2)) || (GameCanvas.cheatIndexTwo == 3 && GameCanvas.isActionHeld(1024))) {
				++GameCanvas.cheatIndexTwo;
			} else if (GameCanvas.isKeyPressed()) {
				GameCanvas.cheatIndexTwo = 0;
			}
			if (GameCanvas.cheatIndexTwo == 4) {
				GameCanvas.secretUnlocked = true;
				GameCanvas.cheatStep = 0;
			}
		}
		if (GameCanvas.secretUnlocked) {
			GameCanvas.screenGraphics.setClip(0, 0, 176, 204);
			GameCanvas.screenGraphics.setColor(16777215);
			GameCanvas.screenGraphics.drawString(getString(365), 0, 180, 0);
		}
	}

	public final void hideNotify() {
		// Hiding the canvas during screenState 4, or during state 50 of screenState 2, switches to
		// demo mode. The second case keeps the state and only sets freeCamera. demoMode also stops
		// the save code from touching the settings bytes.
		GameCanvas.isHidden = true;
		GameCanvas.hideTimer = 0;
		if (GameCanvas.screenState == 4 || (GameCanvas.screenState == 2 && GameCanvas.state == 50)) {
			if (GameCanvas.screenState == 2 && GameCanvas.state == 50) {
				GameCanvas.freeCamera = true;
			} else {
				GameCanvas.setState(2);
			}
			GameCanvas.setState2(3);
			GameCanvas.demoMode = true;
		}
		try {
			// Remember a playing track so it can be resumed on showNotify
			if (GameCanvas.currentPlayerId == 8 || GameCanvas.currentPlayerId == 2 || GameCanvas.currentPlayerId == 4 || GameCanvas.currentPlayerId == 3) {
				// 400 is Player.STARTED, so resumeOnShow is set only when the track was playing;
				// the track id is kept either way. Any exception here is ignored, so System.gc
				// still runs.
				if (GameCanvas.players[GameCanvas.currentPlayerId].getState() == 400) {
					this.resumeOnShow = true;
				}
				this.frameCounter2 = GameCanvas.currentPlayerId;
			}
			GameCanvas.releaseCurrentTrack();
		} catch (Exception ex) {
		}
		System.gc();
	}

	public final void showNotify() {
		// selectedIndex comes back as 0, except on screenState 1, screenState 9 and states 124 and
		// 53 of screenState 2, where it is 1.
		GameCanvas.isHidden = false;
		GameCanvas.canvasShown = true;
		if (GameCanvas.screenState == 5 && !GameCanvas.colorFade) {
			GameCanvas.clearPending = true;
		}
		GameCanvas.selectedIndex = 0;
		if (GameCanvas.state == 101) {
			GameCanvas.frameDelay = 0;
		}
		GameCanvas.pointerTimer = 0;
		if (GameCanvas.screenState == 1) {
			GameCanvas.selectedIndex = 1;
		}
		if ((GameCanvas.screenState == 2 && (GameCanvas.state == 124 || GameCanvas.state == 53) && GameCanvas.selectedIndex == 0) || GameCanvas.screenState == 9) {
			GameCanvas.selectedIndex = 1;
		}
		GameCanvas.resetInput();
		System.gc();
		// A remembered track restarts only with hasItemA set, and only on screenState 4 or for
		// track 8 outside screenState 6. resumeOnShow is cleared either way, so a later show does
		// not replay it.
		if (GameCanvas.hasItemA && this.resumeOnShow) {
			if (GameCanvas.screenState == 4 || (this.frameCounter2 == 8 && GameCanvas.screenState != 6)) {
				playTrack(this.frameCounter2);
			}
			this.resumeOnShow = false;
		}
	}

	private static void loadMenuResources() {
		// Slots 3..12 load once and stay until the menu is left; slots 0..2 are loaded per page in
		// drawMenu. Slot 11 depends on useAlternateIcon, and updateUrls is read below, so
		// loadAppUrls must run first. Otherwise the exception is printed and nothing is drawn this
		// frame.
		try {
			if (GameCanvas.menuImages == null) {
				GameCanvas.menuImages = new Image[13];
				GameCanvas.menuImages[3] = Image.createImage("/logo.png");
				GameCanvas.menuImages[4] = Image.createImage("/logo_sports.png");
				GameCanvas.menuImages[5] = Image.createImage("/icon1.png");
				GameCanvas.menuImages[6] = Image.createImage("/icon2.png");
				GameCanvas.menuImages[7] = Image.createImage("/icon3.png");
				GameCanvas.menuImages[8] = Image.createImage("/icon0.png");
				GameCanvas.menuImages[9] = Image.createImage("/icon4.png");
				GameCanvas.menuImages[10] = Image.createImage("/icon5.png");
				GameCanvas.menuImages[11] = Image.createImage(GameCanvas.useAlternateIcon ? "/icon7.png" : "/icon6.png");
				GameCanvas.menuImages[12] = Image.createImage("/icon0.png");
			}
			if (GameCanvas.wapItemIndex == null) {
				GameCanvas.wapItemIndex = new int[4];
			}
			if (GameCanvas.bsItemIndex == null) {
				GameCanvas.bsItemIndex = new int[4];
			}
			// Pages 0..2 are only ever switched off here, never back on.
			for (int i = 0; i < 3; ++i) {
				if (GameCanvas.updateUrls[i] != null && GameCanvas.updateUrls[i].compareTo("DEL") == 0) {
					GameCanvas.itemDisabled[i] = 1;
				}
			}
			GameCanvas.itemDisabled[3] = countAvailableUrls(GameCanvas.wapHomeUrls);
			GameCanvas.itemDisabled[4] = countAvailableUrls(GameCanvas.bsUrls);
			// Page 5 needs a URL that contains string 326. Page 6 stays on unless its URL is
			// exactly "DEL", even when it is empty.
			GameCanvas.itemDisabled[5] = (GameCanvas.updateUrls[5] == null || GameCanvas.updateUrls[5].compareTo("DEL") == 0 || GameCanvas.updateUrls[5].indexOf(getString(326)) < 0) ? 1 : 0;
			GameCanvas.itemDisabled[6] = ((GameCanvas.updateUrls[6] != null && GameCanvas.updateUrls[6].compareTo("DEL") == 0) ? 1 : 0);
			GameCanvas.showSpinner = hasMultipleDisabled(GameCanvas.itemDisabled);
			if (GameCanvas.spriteSheet == null) {
				GameCanvas.spriteSheet = new Sprite();
				GameCanvas.spriteSheet.kind = 12;
				GameCanvas.spriteSheet.load(getString(366));
			}
			drawMenu();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Counts every call, including failed ones, and drives the arrow offset.
		GameCanvas.animTicks++;
	}

	private static void drawMenu() {
		// A disabled page is skipped by stepping one on and drawing nothing this frame. No wrap is
		// done here, so the next frame draws or skips the following page.
		if (GameCanvas.itemDisabled[GameCanvas.menuIndex] == 1) {
			++GameCanvas.menuIndex;
			return;
		}
		GameCanvas.animFrame2 = (GameCanvas.animFrame2 + 1) % 5;
		GameCanvas.screenGraphics.setClip(0, 0, 176, 204);
		// Vertical gradient spreading out from the screen's middle line
		for (int i = 0; i <= 51; ++i) {
			if (GameCanvas.menuIndex != 5) {
				GameCanvas.screenGraphics.setColor(0, 0, 240 - 4 * i);
			} else {
				GameCanvas.screenGraphics.setColor(0, 152 - 2 * i, 163 - 3 * i);
			}
			GameCanvas.screenGraphics.fillRect(0, 102 - (i + 1) * 2, 176, 2);
			GameCanvas.screenGraphics.fillRect(0, 102 + i * 2, 176, 2);
		}
		if (GameCanvas.updateUrls[GameCanvas.menuIndex] != null && GameCanvas.updateUrls[GameCanvas.menuIndex].indexOf(getString(326)) >= 0) {
			GameCanvas.hasExtraLink = 1;
		}
		GameCanvas.spriteSheet.drawParts(GameCanvas.screenGraphics, 3, 0, 188, 0, 0, 0);
		if (GameCanvas.menuIndex == 3 || GameCanvas.menuIndex == 4 || (GameCanvas.updateUrls[GameCanvas.menuIndex] != null && GameCanvas.updateUrls[GameCanvas.menuIndex].indexOf(getString(326)) >= 0)) {
			GameCanvas.spriteSheet.drawParts(GameCanvas.screenGraphics, 2, 160, 188, 0, 0, 0);
		}
		switch (GameCanvas.menuIndex) {
		case 5: {
			GameCanvas.screenGraphics.drawImage(GameCanvas.menuImages[4], 88, 2, 17);
			drawTextAt(GameCanvas.screenGraphics, getString(311), 88, 85, 2, 5, 0);
			drawTextAt(GameCanvas.screenGraphics, getString(313), 88, 95, 2, 5, 3);
			// animFrame2 cycles 0..4, so the red banner shows on four frames out of five.
			if (GameCanvas.animFrame2 != 0 && GameCanvas.hasExtraLink == 1) {
				GameCanvas.screenGraphics.setClip(38, 160, 100, 12);
				GameCanvas.screenGraphics.setColor(16711680);
				GameCanvas.screenGraphics.fillRect(38, 160, 100, 12);
				drawText(getString(323), 88, 163, 10, 1, 0, -1);
				break;
			}
			break;
		}
		case 6: {
			GameCanvas.screenGraphics.drawImage(GameCanvas.menuImages[3], 88, 2, 17);
			drawTextAt(GameCanvas.screenGraphics, getString(310), 88, 45, 2, 5, 3);
			drawTextAt(GameCanvas.screenGraphics, getString(311), 88, 85, 2, 5, 0);
			drawTextAt(GameCanvas.screenGraphics, getString(312), 88, 95, 2, 5, 3);
			drawTextId(314, 88, 105, 10, 1, 1, 0, -1);
			if (GameCanvas.animFrame2 != 0 && GameCanvas.hasExtraLink == 1) {
				GameCanvas.screenGraphics.setClip(38, 160, 100, 12);
				GameCanvas.screenGraphics.setColor(16711680);
				GameCanvas.screenGraphics.fillRect(38, 160, 100, 12);
				drawText(getString(323), 88, 163, 10, 1, 0, -1);
				break;
			}
			break;
		}
		case 3: {
			GameCanvas.screenGraphics.drawImage(GameCanvas.menuImages[3], 88, 2, 17);
			drawTextAt(GameCanvas.screenGraphics, getString(308), 88, 45, 2, 5, 3);
			int k = 0;
			// k counts the rows shown so far. Row k puts its text at 54 + 24k and its icon at 49 +
			// 24k, and the frame at 47 + 24 * selectedItem encloses row selectedItem; for row 1
			// the text is at 78 and the frame at 71. visibleItemCount ends as rows + 1, which
			// keeps selectedItem in 1..rows. wapItemIndex keeps the 1-based URL slot of each row.
			// countAvailableUrls applies the same tests, so this page is disabled when no row
			// would be shown.
			for (int j = 1; j < 5; ++j) {
				if (GameCanvas.wapHomeUrls[j - 1] != null && GameCanvas.wapHomeUrls[j - 1].compareTo("DEL") != 0 && GameCanvas.wapHomeUrls[j - 1].indexOf(getString(326)) >= 0) {
					GameCanvas.wapItemIndex[k] = j;
					++k;
					GameCanvas.screenGraphics.setClip(0, 0, 204, 176);
					drawTextAt(GameCanvas.screenGraphics, getString(GameCanvas.wapTextIds[j]), 40, 54 + k * 24, 2, 0, (j == 4) ? 3 : 0);
					GameCanvas.screenGraphics.drawImage(GameCanvas.menuImages[4 + j], 24, 49 + k * 24, 20);
					GameCanvas.visibleItemCount = k + 1;
				}
			}
			GameCanvas.screenGraphics.setColor(16711680);
			GameCanvas.screenGraphics.drawRect(22, 47 + GameCanvas.selectedItem * 24, 132, 18);
			break;
		}
		case 4: {
			GameCanvas.screenGraphics.drawImage(GameCanvas.menuImages[3], 88, 2, 17);
			drawTextAt(GameCanvas.screenGraphics, getString(309), 88, 45, 2, 5, 3);
			int k = 0;
			// Same layout as the page above, with icons 9..12 taken from bsUrls.
			for (int j = 1; j < 5; ++j) {
				if (GameCanvas.bsUrls[j - 1] != null && GameCanvas.bsUrls[j - 1].compareTo("DEL") != 0 && GameCanvas.bsUrls[j - 1].indexOf(getString(326)) >= 0) {
					GameCanvas.bsItemIndex[k] = j;
					++k;
					GameCanvas.screenGraphics.setClip(0, 0, 204, 176);
					drawTextAt(GameCanvas.screenGraphics, getString(GameCanvas.bsTextIds[j]), 40, 54 + k * 24, 2, 0, (j == 4) ? 3 : 0);
					GameCanvas.screenGraphics.drawImage(GameCanvas.menuImages[8 + j], 24, 49 + k * 24, 20);
					GameCanvas.visibleItemCount = k + 1;
				}
			}
			GameCanvas.screenGraphics.setColor(16711680);
			GameCanvas.screenGraphics.drawRect(22, 47 + GameCanvas.selectedItem * 24, 132, 18);
			break;
		}
		case 0:
		case 1:
		case 2: {
			// Pages 0..2 load "/0.png" to "/2.png" on demand; a failed load is ignored.
			if (GameCanvas.menuImages[GameCanvas.menuIndex] == null) {
				try {
					GameCanvas.menuImages[GameCanvas.menuIndex] = Image.createImage(new StringBuffer().append("/").append(GameCanvas.menuIndex).append(".png").toString());
				} catch (Exception ex) {
				}
			}
			GameCanvas.screenGraphics.drawImage(GameCanvas.menuImages[GameCanvas.menuIndex], 88, 2, 17);
			drawText(getString(GameCanvas.menuTextIds[GameCanvas.menuIndex]), 89, 180, 10, 1, 2, -1);
			if (GameCanvas.animFrame2 != 0 && GameCanvas.hasExtraLink == 1) {
				String s;
				int lineCount = countLines(s = getString(322));
				GameCanvas.screenGraphics.setColor(16711680);
				// The banner grows from 17 to 27 pixels when string 322 takes more than one line.
				GameCanvas.screenGraphics.fillRect(45, 87, 85, (lineCount > 1) ? 27 : 17);
				drawText(s, 88, 92, 10, 1, 0, -1);
			}
			break;
		}
		}
		if (GameCanvas.showSpinner) {
			// The arrows sit at x 0..3 and 174..171, moving in opposite directions as animTicks
			// advances.
			GameCanvas.spriteSheet.drawParts(GameCanvas.screenGraphics, 0, GameCanvas.animTicks % 4, 92, 0, 0, 0);
			GameCanvas.spriteSheet.drawParts(GameCanvas.screenGraphics, 1, 174 - GameCanvas.animTicks % 4, 92, 0, 0, 0);
		}
		handleMenuInput();
	}

	private static void handleMenuInput() {
		// Pages wrap over 0..6. The image of page 0..2 is dropped before leaving it, so at most
		// one of those images is held; drawMenu reloads it on return.
		if (GameCanvas.isActionHeld(4)) {
			GameCanvas.hasExtraLink = 0;
			GameCanvas.selectedItem = 1;
			if (GameCanvas.menuIndex >= 0 && GameCanvas.menuIndex <= 2) {
				GameCanvas.menuImages[GameCanvas.menuIndex] = null;
				System.gc();
			}
			++GameCanvas.menuIndex;
			if (GameCanvas.menuIndex > 6) {
				GameCanvas.menuIndex -= 7;
			}
			if (GameCanvas.itemDisabled[GameCanvas.menuIndex] == 1) {
				skipDisabledNext(6);
			}
		} else if (GameCanvas.isActionHeld(64)) {
			GameCanvas.hasExtraLink = 0;
			GameCanvas.selectedItem = 1;
			if (GameCanvas.menuIndex >= 0 && GameCanvas.menuIndex <= 2) {
				GameCanvas.menuImages[GameCanvas.menuIndex] = null;
			}
			--GameCanvas.menuIndex;
			if (GameCanvas.menuIndex < 0) {
				GameCanvas.menuIndex += 7;
			}
			if (GameCanvas.itemDisabled[GameCanvas.menuIndex] == 1) {
				skipDisabledPrev();
			}
		} else {
			if (GameCanvas.isActionHeld(1)) {
				// Up from row 1 wraps to the last row; with visibleItemCount 4 (three rows) it
				// goes 1 to 3, and down from 3 wraps to 1.
				if (GameCanvas.selectedItem <= 1) {
					GameCanvas.selectedItem = GameCanvas.visibleItemCount;
				}
				--GameCanvas.selectedItem;
				return;
			}
			if (GameCanvas.isActionHeld(16)) {
				++GameCanvas.selectedItem;
				if (GameCanvas.selectedItem >= GameCanvas.visibleItemCount) {
					GameCanvas.selectedItem = 1;
				}
			} else {
				if (GameCanvas.isActionHeld(4096)) {
					// Leave the menu and free its resources
					try {
						GameCanvas.menuIndex = 0;
						GameCanvas.animTicks = 0;
						GameCanvas.hasExtraLink = 0;
						GameCanvas.animFrame2 = 0;
						GameCanvas.menuImages = null;
						GameCanvas.bsItemIndex = null;
						GameCanvas.wapItemIndex = null;
						GameCanvas.spriteSheet = null;
						System.gc();
						Thread.sleep(200L);
						GameCanvas.nextState = 101;
						GameCanvas.setState(5);
					} catch (Exception ex) {
					}
					// Sits outside the try, so it runs even when the sleep is interrupted.
					GameCanvas.setState2(101);
					return;
				}
				if (GameCanvas.isActionHeld(8448)) {
					try {
						// selectedItem - 1 gives the row, and that row's stored slot minus 1 gives
						// the URL index. When both apply, the extra link is requested after the
						// row link.
						if (GameCanvas.menuIndex == 3) {
							((MIDlet) GloftRF07.instance).platformRequest(GameCanvas.wapHomeUrls[GameCanvas.wapItemIndex[GameCanvas.selectedItem - 1] - 1]);
						} else if (GameCanvas.menuIndex == 4) {
							((MIDlet) GloftRF07.instance).platformRequest(GameCanvas.bsUrls[GameCanvas.bsItemIndex[GameCanvas.selectedItem - 1] - 1]);
						}
						if (GameCanvas.hasExtraLink == 1) {
							((MIDlet) GloftRF07.instance).platformRequest(GameCanvas.updateUrls[GameCanvas.menuIndex]);
						}
					} catch (Exception ex2) {
					}
				}
			}
		}
	}

	/**
	 * Recurses until an enabled page is found, so at least one of the seven entries in
	 * itemDisabled must be 0 or the recursion never ends.
	 */
	private static void skipDisabledPrev() {
		GameCanvas.hasExtraLink = 0;
		GameCanvas.selectedItem = 1;
		--GameCanvas.menuIndex;
		if (GameCanvas.menuIndex < 0) {
			GameCanvas.menuIndex += 7;
		}
		if (GameCanvas.itemDisabled[GameCanvas.menuIndex] == 1) {
			skipDisabledPrev();
		}
	}

	/**
	 * Pages are 0..n, and stepping past n wraps by n + 1, so with n = 6 page 7 becomes 0. As in
	 * skipDisabledPrev, at least one page must be enabled.
	 */
	private static void skipDisabledNext(final int n) {
		GameCanvas.hasExtraLink = 0;
		GameCanvas.selectedItem = 1;
		++GameCanvas.menuIndex;
		if (GameCanvas.menuIndex > n) {
			GameCanvas.menuIndex -= n + 1;
		}
		if (GameCanvas.itemDisabled[GameCanvas.menuIndex] == 1) {
			skipDisabledNext(n);
		}
	}

	// Returns 1 (disabled) when none of the four URLs is usable, else 0
	private static int countAvailableUrls(final String[] array) {
		// Two usable URLs give n = 3 and a result of 0.
		int n = 1;
		for (int i = 1; i < 5; ++i) {
			++n;
			if (array[i - 1] == null || array[i - 1].compareTo("DEL") == 0 || array[i - 1].indexOf(getString(326)) < 0) {
				--n;
			}
		}
		if (n == 1) {
			return 1;
		}
		return 0;
	}

	/**
	 * Counts enabled entries (0) and returns false only when exactly one is enabled; no enabled
	 * entry also yields true. The result switches on the side arrows in drawMenu.
	 */
	private static boolean hasMultipleDisabled(final int[] array) {
		int n = 0;
		for (int i = 0; i < array.length; ++i) {
			if (array[i] == 0) {
				++n;
			}
		}
		if (n == 1) {
			return false;
		}
		return true;
	}

	private static void loadAppUrls() {
		GameCanvas.updateUrls = new String[7];
		GameCanvas.wapHomeUrls = new String[4];
		GameCanvas.bsUrls = new String[4];
		try {
			GameCanvas.updateUrls[0] = ((MIDlet) GloftRF07.instance).getAppProperty("URL-ASP3");
			GameCanvas.updateUrls[1] = ((MIDlet) GloftRF07.instance).getAppProperty("URL-MDPL");
			GameCanvas.updateUrls[2] = ((MIDlet) GloftRF07.instance).getAppProperty("URL-TO07");
			GameCanvas.updateUrls[3] = "DEL";
			GameCanvas.updateUrls[4] = "DEL";
			GameCanvas.updateUrls[5] = ((MIDlet) GloftRF07.instance).getAppProperty("URL-SPORTS");
			GameCanvas.updateUrls[6] = ((MIDlet) GloftRF07.instance).getAppProperty("URL-OPERATOR");
			GameCanvas.wapHomeUrls[0] = ((MIDlet) GloftRF07.instance).getAppProperty("URL-WH-RG07");
			GameCanvas.wapHomeUrls[1] = ((MIDlet) GloftRF07.instance).getAppProperty("URL-WH-GANG");
			GameCanvas.wapHomeUrls[2] = ((MIDlet) GloftRF07.instance).getAppProperty("URL-WH-SCDA");
			GameCanvas.wapHomeUrls[3] = ((MIDlet) GloftRF07.instance).getAppProperty("URL-WH");
			GameCanvas.bsUrls[0] = ((MIDlet) GloftRF07.instance).getAppProperty("URL-BS-MMN");
			GameCanvas.bsUrls[1] = ((MIDlet) GloftRF07.instance).getAppProperty("URL-BS-AND1");
			GameCanvas.bsUrls[2] = ((MIDlet) GloftRF07.instance).getAppProperty("URL-BS-KIKO");
			// Fall back to the alternate entry when the third link is unusable
			if (GameCanvas.bsUrls[2] == null || GameCanvas.bsUrls[2].indexOf("http://") == -1 || GameCanvas.bsUrls[2] == "DEL") {
				GameCanvas.useAlternateIcon = true;
				GameCanvas.bsTextIds = new int[] { 309, 318, 319, 321, 325 };
				GameCanvas.bsUrls[2] = ((MIDlet) GloftRF07.instance).getAppProperty("URL-BS-SPTM");
			}
			GameCanvas.bsUrls[3] = ((MIDlet) GloftRF07.instance).getAppProperty("URL-BS");
			// Null properties become "" and the others are trimmed, so after this no entry is
			// null. The fallback test above sees the raw, untrimmed value.
			for (int i = 0; i < GameCanvas.updateUrls.length; ++i) {
				if (GameCanvas.updateUrls[i] == null) {
					GameCanvas.updateUrls[i] = "";
				} else {
					GameCanvas.updateUrls[i] = GameCanvas.updateUrls[i].trim();
				}
			}
			for (int i = 0; i < 4; ++i) {
				if (GameCanvas.wapHomeUrls[i] == null) {
					GameCanvas.wapHomeUrls[i] = "";
				} else {
					GameCanvas.wapHomeUrls[i] = GameCanvas.wapHomeUrls[i].trim();
				}
				if (GameCanvas.bsUrls[i] == null) {
					GameCanvas.bsUrls[i] = "";
				} else {
					GameCanvas.bsUrls[i] = GameCanvas.bsUrls[i].trim();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Computed even when reading the properties failed.
		GameCanvas.helpShown = allUrlsDisabled();
	}

	private static boolean allUrlsDisabled() {
		// True only when every update URL is exactly "DEL" and every WAP entry is null, empty or
		// "DEL". bsUrls is checked only when wapHomeUrls is null; with all three arrays null the
		// result is true.
		int n = 0;
		if (GameCanvas.updateUrls != null) {
			for (int i = 0; i < GameCanvas.updateUrls.length; ++i) {
				if (GameCanvas.updateUrls[i] == null) {
					return false;
				}
				if (GameCanvas.updateUrls[i].compareTo("") == 0) {
					return false;
				}
				if (GameCanvas.updateUrls[i].compareTo("DEL") != 0) {
					return false;
				}
			}
		}
		if (GameCanvas.wapHomeUrls != null) {
			for (int i = 0; i < GameCanvas.wapHomeUrls.length; ++i) {
				if (GameCanvas.wapHomeUrls[i] == null || GameCanvas.wapHomeUrls[i].compareTo("DEL") == 0 || GameCanvas.wapHomeUrls[i].compareTo("") == 0) {
					++n;
				}
			}
			if (n == 4) {
				return true;
			}
		} else if (GameCanvas.bsUrls != null) {
			for (int i = 0; i < GameCanvas.bsUrls.length; ++i) {
				if (GameCanvas.bsUrls[i] == null || GameCanvas.bsUrls[i].compareTo("DEL") == 0 || GameCanvas.bsUrls[i].compareTo("") == 0) {
					++n;
				}
			}
			if (n == 4) {
				return true;
			}
		} else {
			return true;
		}
		return false;
	}
}
