import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
   public static int levelCount;
   public static int mapY;
   /**
    * Despite the name, this flag keeps run() looping. Clearing it (see shutdown) ends the loop and
    * exits the application.
    */
   private static boolean musicEnabled = true;
   public static long elapsedTicks = 0L;
   public static long elapsedTime = 0L;
   private static boolean initialized = false;
   private static long[] timers = new long[5];
   public static int screenState = 1;
   public static int blinkCounter = 0;
   public static boolean soundOn = true;
   private static Graphics screenGraphics;
   public static boolean pendingRedraw;
   public static boolean anyKeyPressed;
   private static boolean cursorHidden = false;
   public static short[] shortTable;
   public static byte[] byteBuf;
   public static int firstPlayer;
   public static boolean cacheAllTiles;
   public static byte[][] byteGrid;
   public static int[][] gridCells;
   public static int[] frameSizes;
   public static int[] pageDepths;
   public static Character avatarView;
   public static int[] tempBuffer;
   public static int[][] layouts;
   public static String[] labelStrings;
   public static short[] cacheSlots;
   public static int cacheIndex;
   public static byte[][] blocks;
   private static int cursorRow;
   private static int cursorCol;
   private static int cursorColMin;
   private static int cursorColMax;
   private static int[] colorCache;
   private static byte[] paletteBlock;
   private static byte[] buffer;
   public static int state;
   public static int nextState;
   private static boolean flagE;
   private static boolean flagF;
   private static int cursorY;
   private static boolean hasBonus;
   private static int goldAmount;
   private static int chapterState;
   public static int boardSize;
   public static int frameDelay;
   private static Image[] iconImages;
   private static Image bgImages;
   private static Image backgroundImage;
   private static Sprite menuFont;
   private static Image cursorImage;
   private static Image barBackground;
   private static Image background;
   private static Image backgroundImage2;
   private static Image bufferImage;
   private static Image bufferImage2;
   private static Image progressImage;
   private static Image buttonImage;
   private static Sprite listFont;
   private static Sprite cursorSprite;
   private static Sprite banner;
   private static Image iconImage;
   private static Image barImage;
   private static Image cursorImage2;
   private static Image arrowImage;
   public static Graphics bufferGraphics;
   public static Graphics infoGraphics;
   public static Graphics overlayGraphics;
   public static Graphics backBuffer;
   public static int defaultLevel;
   public static boolean autoMoveFlag;
   private static int menuMode;
   private static int animTick2;
   private static int selectedIndex;
   private static int comboCount;
   private static int offsetCol;
   private static int cursorIndex;
   private static int difficultyIndex;
   private static int activeSlot;
   private static int[] indexTable;
   public static int hasShot;
   public static int pointerTimer;
   public static boolean musicMuted;
   private static StringBuffer textBuffer;
   public static boolean hasPendingUpdate;
   public static byte[] keyBuffer;
   public static byte[] cellIndex;
   public static int extraSlots;
   public static int defaultVariant;
   public static int currentVariant;
   public static int[] reserveSlots;
   public static byte[] keyMap;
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
   public static String[] hintLines;
   private static boolean colorFade;
   private static boolean clearPending;
   public static byte[][][] mapLayers;
   private static int[] sceneOffsets;
   public static int animFrame3;
   public static int bannerOffsetY;
   public static int bannerX;
   public static int activeIndex;
   public static boolean dirtyBoard;
   public static int slideOffset;
   public static int[][] polyX;
   public static int[][] polyY;
   private static int panelX;
   private static int panelY;
   private static int listX;
   private static int listWidth;
   public static byte bitMask;
   private static int phase;
   private static int cosScale;
   public static int cursorScreenX;
   public static int cursorScreenY;
   public static int levelsLeft;
   public static int scoreLimit;
   private static boolean gameOver;
   public static boolean autoPlay;
   private static int lastLevel;
   public static int cursorPos;
   private static int boardSizeChoice;
   public static int introStep;
   public static int dialogStage;
   public static String[] buttonLabels;
   public static boolean demoMode;
   public static boolean freeCamera;
   private static int pageOffset;
   public static int prevState;
   public static int bestLap;
   private static boolean canvasShown;
   private static int[] rowWidths;
   private static int fadeX;
   private static int fadeY;
   public static int totalScore;
   public static long startTime;
   private static long pauseTime;
   public static int viewX;
   public static int viewY;
   public static int viewWidth;
   public static int viewHeight;
   public static int targetX;
   public static int targetY;
   private static int moveStep;
   private static boolean moving;
   private static boolean paused;
   private static int pauseTimer;
   private static int pauseFrame;
   public static int playerX;
   public static int playerY;
   private static int dragX;
   private static int dragY;
   private static int dragTicks;
   private static boolean dragging;
   private static boolean dropped;
   private static Character selectedCharacter;
   private static boolean selectionLocked;
   private static int popupX;
   private static int popupY;
   private static int popupWidth;
   private static int popupHeight;
   private static int popupState;
   private static int popupTimer;
   private static int popupItem;
   public static boolean popupVisible;
   public static int popupResult;
   public static boolean loadingDone;
   public static byte[] resourceData;
   public static Image offscreenImage;
   public static Graphics offscreenGraphics;
   public static Sprite hudSprite;
   public static Sprite fontSprite;
   private static int loadStep;
   private static int loadTotal;
   private static int loadIndex;
   private static int loadPhase;
   public static boolean loadFailed;
   public static byte[][] frameTiles;
   public static int currentFrame;
   public static int frameStart;
   public static int frameCount;
   public static long nextFrameTime;
   public static int frameX;
   public static int frameY;
   public static byte[] cellGrid;
   public static short[] cellOrder;
   public static int cellTotal;
   public static Image[] cellImages;
   public static int[] cellXs;
   public static int[] cellYs;
   public static int difficulty;
   public static int barWidth;
   public static int barHeight;
   public static int amuletLevel;
   public static final short[] sparkX;
   public static final short[] sparkY;
   public static final byte[] sparkVy;
   public static final byte[] lookupTable;
   public static int sparkCount;
   public static int sparkTimer;
   public static final int[] sparkColor;
   private static int sparkIndex;
   public static boolean sparksActive;
   public static int[] spriteSlots;
   public static int slotCount;
   public static boolean showBanner;
   private static boolean cheatMenuReset;
   public static String caption;
   private static StringBuffer textBuffer2;
   private static int barY;
   private static int barTarget;
   public static long bannerEndTime;
   public static boolean bannerActive;
   private static boolean bannerQueued;
   public static boolean bannerEnabled;
   private static boolean hasItemC;
   public static String currentText;
   public static int menuX;
   public static int menuY;
   public static int menuWidth;
   public static int menuHeight;
   public static int itemHeight;
   public static int itemCount;
   public static int firstItem;
   public static int lastItem;
   public static int scrollStep;
   public static int titleX;
   public static int titleY;
   public static int cellHeight;
   public static boolean sliderForward;
   public static int sliderValue;
   public static boolean fading;
   public static final byte[] letterSpacing;
   public static byte[] charHeights;
   public static byte[] charOffsets;
   public static final int TILE_COUNT;
   public static final int letterBase;
   public static int levelA;
   private static short[] shortBuffer;
   public static int animX;
   public static int animY;
   public static int levelD;
   public static boolean queueNonEmpty;
   private static short[] packetBuffer;
   private static int packetLength;
   public static boolean recordingPaused;
   public static boolean pendingEvent;
   private static int packetCount;
   private static long[] keyTimestamps;
   public static int hideTimer;
   public static int heldActions;
   private static int keysReleased;
   public static int holdTicks;
   public static int lastPressedKey;
   public static int keysHeld;
   public static int keysPressed;
   private static int[] keyQueue;
   private static long[] keyTimes;
   private static byte keyQueueHead;
   private static byte keyQueueTail;
   public static int lastRow2;
   public static int gameMode;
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
   public static byte[] bitOrder;
   public static byte[] orderBytes;
   private static String[] labels;
   private static String[] playerNames;
   private static String[] longNames;
   public static String[] characterNames;
   public static String[][] entryTexts;
   public static String[] carNames;
   public static byte[][] entryFlags;
   public static byte[] cardData;
   private static byte[] entrySlots;
   private static boolean hasItemA;
   private static Player[] musicPlayers;
   private static int currentPlayerId;
   public static int savedLevel;
   private static byte[] menuBytes;
   private static int timeLeftMs;
   private static boolean canUndo;
   private static boolean canRedo;
   public static final byte[] keyTable;
   private static byte[][] boardScores;
   private static byte[] neighborTable;
   private static byte[] extraBlock5;
   public static short[] neighborCounts;
   private static byte[] alternateTable;
   private static byte[] scoreHistory;
   private static short[][][] levelTable;
   private static short[] hitCounts;
   private static short[] colScores;
   private static short[] extraScores;
   private static byte moveCount3;
   private static byte enemyMoves;
   private static int moveCount;
   private static int actionsLeft;
   private static int currentValue;
   private static int targetIndex;
   private static byte[] moveCoords;
   private static int moveCount2;
   private static byte difficulty2;
   private static boolean boardLocked;
   private static int boardCellCount;
   private static int pickResult;
   private static int gameMode2;
   private static boolean resetPending;
   private static boolean pieceChosen;
   private static boolean repeatToggle;
   private static int detailIndex;
   private static int nextScore;
   private static int clearCount;
   private static int boardLayout;
   private static int turnCount;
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
   /**
    * While true, run() only yields and skips painting.
    */
   private static boolean isHidden;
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
   public static Sprite titleSprite;

   static {
      byte[] phaseA = {30, 24, 37, 23, 32, 24, 29};
      byte[] phaseB = {75, 71, 75, 73, 78, 77, 78};
      boolean[] cellTypes = {false, true, true, true, false, true, true};
      cacheSlots = new short[20];
      cacheIndex = 0;
      colorCache = new int[4];
      nextState = 101;
      boardSize = 9;
      frameDelay = 0;
      iconImages = new Image[4];
      menuFont = new Sprite();
      listFont = new Sprite();
      cursorSprite = new Sprite();
      banner = new Sprite();
      defaultLevel = 0;
      autoMoveFlag = true;
      menuMode = 101;
      difficultyIndex = 1;
      activeSlot = 0;
      indexTable = new int[2];
      hasShot = -1;
      textBuffer = new StringBuffer();
      hasPendingUpdate = false;
      extraSlots = 3;
      // The order matters: extraSlots must be set before this line, or defaultVariant and then
      // currentVariant would copy 0. Both start at 3.
      defaultVariant = extraSlots;
      currentVariant = defaultVariant;
      reserveSlots = new int[3];
      rowCount = 0;
      scrollY = 0;
      rowY = 0;
      hintsVisible = false;
      pageIndex = -1;
      textX = 0;
      textWidth = 0;
      clipActive = false;
      scrollPos = 0;
      hintLines = null;
      colorFade = true;
      clearPending = false;
      sceneOffsets = new int[3];
      animFrame3 = 0;
      bannerOffsetY = 0;
      bannerX = 0;
      activeIndex = 0;
      slideOffset = 0;
      short[] scaleSteps = {176, 176, 135, 133, 132, 131, 130, 128};
      polyX = new int[3][6];
      polyY = new int[3][6];
      panelX = 17;
      panelY = 14150576;
      listX = 8;
      // The list keeps a listX margin on each side of the 176 px screen width: 176 - 8 * 2 = 160.
      listWidth = 176 - listX * 2;
      bitMask = 0;
      phase = 128;
      cosScale = 222;
      cursorScreenX = 0;
      cursorScreenY = 0;
      levelsLeft = 5;
      gameOver = false;
      autoPlay = false;
      lastLevel = 0;
      boardSizeChoice = 2;
      introStep = 5;
      dialogStage = 5;
      buttonLabels = new String[2];
      demoMode = false;
      freeCamera = false;
      pageOffset = 0;
      prevState = 0;
      bestLap = 0;
      Font.getFont(64, 0, 8);
      canvasShown = false;
      fadeX = -4;
      fadeY = 8;
      frameTiles = new byte[8][];
      currentFrame = 0;
      frameStart = 0;
      frameCount = 8;
      nextFrameTime = 0L;
      cellGrid = new byte[1000];
      cellOrder = new short[1000];
      difficulty = 3;
      barWidth = 2;
      barHeight = 2;
      amuletLevel = 4;
      // sparkX, sparkY, sparkVy, lookupTable and sparkColor are final and all hold 60 entries.
      // Only their contents can change, not their length.
      sparkX = new short[60];
      sparkY = new short[60];
      sparkVy = new byte[60];
      lookupTable = new byte[60];
      sparkColor = new int[60];
      spriteSlots = new int[20];
      showBanner = false;
      cheatMenuReset = true;
      caption = null;
      textBuffer2 = new StringBuffer();
      barY = 0;
      bannerEndTime = 0L;
      bannerActive = false;
      bannerEnabled = true;
      hasItemC = false;
      currentText = null;
      cellHeight = 0;
      sliderForward = true;
      fading = false;
      letterSpacing = new byte[]{2, 1, 1};
      charHeights = new byte[3];
      charOffsets = new byte[3];
      // positions of '0' and 'A' in the font's character map
      TILE_COUNT = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.;:!?+-/>\"'%#*=\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00c1\u00c0\u00c3\u00c8\u00c9\u00ca\u00ce\u00cf\u00cd\u00d3\u00d4\u00d5\u00da\u00d9\u00d1\u00c7\u00d2\u00c2\u00a9@&"
            .indexOf(48);
      // Worked numbers: TILE_COUNT is 26 (where '0' sits) and letterBase is 0. A digit d therefore
      // sits at index 26 + d, and a capital letter at its offset from 'A'.
      letterBase = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.;:!?+-/>\"'%#*=\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00c1\u00c0\u00c3\u00c8\u00c9\u00ca\u00ce\u00cf\u00cd\u00d3\u00d4\u00d5\u00da\u00d9\u00d1\u00c7\u00d2\u00c2\u00a9@&"
            .indexOf(65);
      "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.;:!?+-/>\"'%#*=\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00c1\u00c0\u00c3\u00c8\u00c9\u00ca\u00ce\u00cf\u00cd\u00d3\u00d4\u00d5\u00da\u00d9\u00d1\u00c7\u00d2\u00c2\u00a9@&"
            .length();
      // recordingPaused starts true and packetCount at 0, so the packet buffer starts empty.
      packetBuffer = new short[228];
      recordingPaused = true;
      packetCount = 0;
      keyTimestamps = new long[18];
      hideTimer = 0;
      heldActions = 0;
      keysReleased = 0;
      // keyQueue and keyTimes both hold 6 entries. keyQueueHead and keyQueueTail are bytes and
      // start at 0.
      keyQueue = new int[6];
      keyTimes = new long[6];
      lastRow2 = 4;
      colorA = 0;
      colorB = 0;
      cheatEnabledFlag = 0;
      colorD = 0;
      random = new Random();
      formEntryCount = 0;
      hitCounters = new short[2][12];
      entryTable = new byte[600];
      playerNames = new String[2];
      characterNames = new String[2];
      entryTexts = new String[2][16];
      carNames = new String[11];
      entryFlags = new byte[2][8];
      cardData = new byte[384];
      entrySlots = new byte[2];
      hasItemA = true;
      // 300000 ms is five minutes.
      timeLeftMs = 300000;
      keyTable = new byte[693];
      boardScores = new byte[32][8];
      neighborTable = new byte[32];
      alternateTable = new byte[32];
      scoreHistory = new byte[10];
      hitCounts = new short[16];
      colScores = new short[16];
      extraScores = new short[11];
      moveCount = 0;
      actionsLeft = 0;
      currentValue = 0;
      targetIndex = 0;
      moveCoords = new byte[64];
      moveCount2 = 0;
      difficulty2 = 0;
      boardCellCount = 0;
      pickResult = 0;
      gameMode2 = 0;
      resetPending = false;
      pieceChosen = false;
      repeatToggle = false;
      detailIndex = 0;
      nextScore = 6;
      clearCount = 0;
      boardLayout = 0;
      cheatStep = 511;
      mirrored = true;
      recordStore = null;
      bestIndex = 0;
      frameCounter = 0;
      saveBuffer2 = new byte[306];
      savedBufferCopy = new byte[306];
      continueLevel = 0;
      extraState = new byte[12];
      cheatCodeKeys = new int[]{1, 64, 64, 4, 1};
      menuImages = null;
      menuIndex = 0;
      hasExtraLink = 0;
      visibleItemCount = 0;
      animFrame2 = 0;
      selectedItem = 1;
      wapItemIndex = null;
      bsItemIndex = null;
      wapTextIds = new int[]{308, 315, 316, 317, 324};
      bsTextIds = new int[]{309, 318, 319, 320, 325};
      menuTextIds = new int[]{298, 299, 300};
      itemDisabled = new int[]{0, 0, 0, 0, 0, 0, 0};
      showSpinner = true;
      animTicks = 0;
      helpShown = true;
   }

   public GameCanvas() {
      // Full screen mode is requested before initSparks runs.
      this.setFullScreenMode(true);
      initSparks();
   }

   // Projects a world point to screen coordinates
   public static void projectPoint(int x, int y, int z) {
      // Results land in levelCount and mapY, not in fields named for screen coordinates. Input is
      // fixed point: 65536 world units move the point 326 px right and 109 px up. Worked example:
      // projectPoint(65536, 0, 0) gives levelCount = 1175 + 326 = 1501 and mapY = 408 - 109 = 299.
      // The >> 8 shifts round toward negative infinity.
      levelCount = (1175 + ((y * 311 >> 8) + (x * 326 >> 8) >> 8));
      // z is subtracted before the final shift, so a larger z moves the point up the screen by z /
      // 256 px.
      mapY = (408 + ((y * 104 >> 8) + (x * -109 >> 8) - z >> 8));
   }

   // Inverse of projectPoint for points on the ground plane
   public static void unprojectPoint(int scrX, int scrY) {
      // -67803 is the determinant of the projection matrix: 326 * 104 - 311 * (-109) = 33904 +
      // 33899 = 67803, negated. z is taken as 0. The result is scaled by 256, not 65536, so it
      // comes out 256 times smaller than projectPoint's input. Worked example:
      // unprojectPoint(1501, 299) gives sx = 326 and sy = -109, so levelCount = (-67803 << 8) /
      // -67803 = 256 and mapY = 0, which is 65536 >> 8. Division truncates toward zero, so a round
      // trip can be off by one unit.
      levelCount = ((scrY - 408) * 311 - (scrX - 1175) * 104 << 8) / -67803;
      // This overwrites the same two fields projectPoint writes. Read both results before calling
      // either method again.
      mapY = ((scrX - 1175) * -109 - (scrY - 408) * 326 << 8) / -67803;
   }

   public final void run() {
      long now = 0L;
      long spareTime = 0L;
      while(musicEnabled) {
         if(!isHidden) {
            // elapsedTime counts painted frames. With frames at least 80 ms apart, this collects
            // garbage at most once per 16 frames, about every 1.28 s.
            if((elapsedTime & 15L) == 0L) {
               System.gc();
            }

            // wait until at least 80 ms have passed since the previous frame
            long last = now;
            // The now >= last test ends the wait if the clock steps backwards, so the loop cannot
            // stall. On the first frame last is 0, so there is no wait.
            for(; (now = System.currentTimeMillis()) < last + 80L && now >= last; Thread.yield()) {
               ;
            }

            this.repaint();
            // serviceRepaints blocks until paint has run, so elapsedTime only advances after the
            // frame is drawn.
            this.serviceRepaints();
            ++elapsedTime;
         } else {
            // While hidden, nothing is painted and elapsedTime does not advance, so frame-based
            // timing pauses too.
            Thread.yield();
         }
      }

      // This is reached only after shutdown() clears musicEnabled. It destroys the application and
      // drops the static instance reference.
      GloftRF07.instance.destroyApp(true);
      GloftRF07.instance = null;
   }

   private static void shutdown() {
      try {
         // Any exception from releasing the track is swallowed so that musicEnabled is still
         // cleared and the main loop still stops.
         releaseCurrentTrack();
      } catch (Exception e) {
         ;
      }

      musicEnabled = false;
   }

   public static void setState(int newState) {
      screenState = newState;
      // Every state change restarts blinkCounter, including a change to the same state.
      blinkCounter = 0;
      // Only state 6 refills sceneOffsets. Other states leave the previous three picks in place.
      if(newState == 6) {
         // pick three distinct scenes out of 0..20, skipping 13
         int idx;
         for(idx = 0; idx < 3; ++idx) {
            boolean placed;
            // Rejection sampling: draws repeat until a value is neither 13 nor already chosen.
            // Earlier slots are never changed.
            do {
               int next = randomRange(0, 21);
               placed = false;
               if(next != 13) {
                  int j;
                  // This stops at the first earlier slot that already holds next. Reaching j ==
                  // idx means next is not a duplicate.
                  for(j = 0; j < idx && sceneOffsets[j] != next; ++j) {
                     ;
                  }

                  if(j == idx) {
                     sceneOffsets[idx] = next;
                     placed = true;
                  }
               }
            } while(!placed);
         }
      }

   }

   /**
    * screenGraphics must already be assigned before this is called.
    */
   private static final void clearScreen(int color) {
      // The clip is reset first so that an earlier, smaller clip cannot limit the fill. Clip and
      // color stay changed for whatever draws next.
      screenGraphics.setClip(0, 0, 176, 204);
      screenGraphics.setColor(color);
      screenGraphics.fillRect(0, 0, 176, 204);
   }
}
