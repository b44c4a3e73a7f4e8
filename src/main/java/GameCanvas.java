import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
   public static int mapX;
   public static int mapY;
   /**
    * Keeps run() looping. Clearing it (see shutdown) ends the loop and exits the application.
    */
   private static boolean running = true;
   public static long elapsedTicks = 0L;
   public static long paintedFrames = 0L;
   private static boolean profileMemory = false;
   private static long[] memoryUsed = new long[5];
   public static int screenState = 1;
   public static int screenTicks = 0;
   public static boolean menuMusicPending = true;
   // graphics context used for screen updates
   private static Graphics screenGraphics;
   public static boolean animateActors;
   public static boolean anyKeyPressed;
   private static boolean moreGamesSeen = false;
   public static short[] stringOffsets;
   public static byte[] stringPool;
   public static int firstPlayer;
   public static boolean cacheAllTiles;
   public static byte[][] cupImageData;
   public static int[][] cupPalettes;
   public static int[] cupPaletteSizes;
   public static int[] cupIndexBits;
   public static Character trophyActor;
   public static int[] tempBuffer;
   public static int[][] palettes;
   public static String[] labelStrings;
   public static short[] cacheSlots;
   public static int cacheIndex;
   /**
    * Grid of team ids with at least four rows. -1 marks an empty cell.
    */
   public static byte[][] teamGrid;
   private static int cursorRow;
   private static int cursorCol;
   private static int cursorColMin;
   private static int cursorColMax;
   private static int[] pickCells;
   private static byte[] pauseMenuStates;
   private static byte[] replayPauseStates;
   public static int state;
   public static int nextState;
   private static boolean unlockPending;
   private static boolean unlockShown;
   private static int seasonOutcome;
   private static boolean newLeague;
   private static int unlockedTeam;
   private static int competitionPage;
   public static int mainMenuRows;
   private static Image[] splashTiles;
   private static Image titleImage;
   private static Image logoImage;
   private static Sprite formationPitch;
   private static Image moreGamesBadge;
   private static Image barBackground;
   private static Image crestSheet;
   private static Image matchCrests;
   private static Image clockImage;
   private static Image scoreImage;
   private static Image bottomBarImage;
   private static Image stripeImage;
   private static Sprite captionIcon;
   private static Sprite badgeSprite;
   private static Sprite banner;
   private static Image iconImage;
   private static Image matchSmallCrests;
   // The aim bar art (image 407); matchSmallCrests holds the two sides' small crests.
   private static Image aimBarImage;
   private static Image smallCrestSheet;
   private static Image arrowImage;
   public static Graphics clockGraphics;
   public static Graphics scoreGraphics;
   public static Graphics bottomBarGraphics;
   public static Graphics crestGraphics;
   public static int lastMainMenuRow;
   public static boolean lineupHintShown;
   private static int settingsReturnState;
   private static int stateTicks;
   private static int selectedIndex;
   private static int markedSelection;
   private static int offsetCol;
   private static int seatListTop;
   private static int matchLengthIndex;
   private static int activeSlot;
   private static int[] matchSides;
   public static int markedLineupRow;
   public static int lineupScroll;
   public static boolean musicMuted;
   private static StringBuffer textBuffer;
   public static boolean substitutionPending;
   public static byte[] lineupOrder;
   public static byte[] substitutedPlayers;
   public static int substitutionsLeft;
   public static int substitutionsLeftAtRestart;
   public static int substitutionsLeftAnnounced;
   public static int[] reserveSlots;
   public static byte[] squadOrder;
   private static int rowCount;
   private static int scrollY;
   private static int rowY;
   private static boolean knockoutStage;
   public static String scorerCaption;
   public static int scorerTeam;
   private static int textX;
   private static int textWidth;
   private static boolean clipActive;
   public static int clipX;
   public static int clipWidth;
   public static int scrollPos;
   public static String appProperty;
   public static String[] hintLines;
   private static boolean firstLaunch;
   private static boolean clearPending;
   public static byte[][][] tipPictures;
   private static int[] loadingTips;
   public static int bannerFrame;
   public static int bannerOffsetY;
   public static int bannerX;
   public static int goalCaptionId;
   public static boolean announceSubstitutions;
   public static int slideOffset;
   public static int[][] polyX;
   public static int[][] polyY;
   private static int panelCorner;
   private static int panelColor;
   private static int listX;
   private static int listWidth;
   public static byte bitMask;
   // vertical hex offset factor, scaled by 256
   private static int sinScale;
   // horizontal hex offset factor, scaled by 256
   private static int cosScale;
   // projected screen point
   public static int projectedX;
   public static int projectedY;
   public static int levelsLeft;
   public static int scoreLimit;
   private static boolean gameOver;
   public static boolean shootoutMode;
   private static int extraTimeOption;
   public static int kitChoice;
   private static int tacticPreset;
   public static int attackLevel;
   public static int defenseLevel;
   public static String[] formationLabels;
   public static boolean openedFromMatch;
   public static boolean openedFromReplay;
   private static int quitKind;
   public static int homeFormation;
   public static int awayFormation;
   private static boolean needsRedraw;
   private static int[] rowWidths;
   private static int customAttackBias;
   private static int customDefenseBias;
   public static int totalScore;
   public static long startTime;
   private static long pauseTime;
   public static int viewX;
   public static int viewY;
   public static int viewWidth;
   public static int viewHeight;
   // ending coordinates to scroll to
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
   public static int pitchType;
   public static int barWidth;
   public static int barHeight;
   public static int netColor;
   public static final short[] sparkX;
   public static final short[] sparkY;
   public static final byte[] sparkVy;
   public static final byte[] sparkVx;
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
   private static StringBuffer clockBuffer;
   private static int introBarX;
   private static int barTarget;
   public static long bannerEndTime;
   public static boolean bannerActive;
   private static boolean bannerQueued;
   public static boolean bannerEnabled;
   private static boolean radarOption;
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
   public static boolean markerForward;
   public static int aimBarLength;
   public static boolean aimBarShown;
   public static final byte[] letterSpacing;
   public static byte[] charHeights;
   public static byte[] charOffsets;
   public static final int digitBase;
   public static final int letterBase;
   public static int lastTextWidth;
   // ring buffer of recorded frames (1290 shorts) used for replays
   private static short[] replayBuffer;
   public static int replayStart;
   public static int replayEnd;
   public static int replayPosition;
   public static boolean replayHasData;
   private static short[] frameRecord;
   private static int frameRecordLength;
   public static boolean replayPlaying;
   public static boolean pendingEvent;
   private static int replayStepCount;
   /**
    * Holds the tick of the latest press for each bit index returned by floorLog2.
    */
   private static long[] keyTimestamps;
   public static int keysDown;
   public static int keysJustPressed;
   private static int keysReleased;
   public static int ticksSincePress;
   public static int lastPressedKey;
   public static int keysDoubleTapped;
   /**
    * Holds the action bits currently held, as built from keyToAction.
    */
   public static int keysPressed;
   // circular queue of key states (6 slots)
   private static int[] keyQueue;
   private static long[] keyTimes;
   private static byte keyQueueHead;
   private static byte keyQueueTail;
   public static int lastRow2;
   // game mode
   public static int gameMode;
   public static int homeRadarColor;
   public static int awayRadarColor;
   public static int homeRadarShade;
   public static int awayRadarShade;
   private static boolean blinkToggle;
   private static Random random;
   public static int formationCount;
   public static byte[] formData;
   public static short[][] matchStats;
   private static int goalCount;
   private static byte[] goalRecords;
   public static byte[] databaseBytes;
   public static byte[] playerChartAxes;
   public static byte[] orderBytes;
   private static String[] labels;
   // Team selection's own table, dropped outside it; the team names in labels stay loaded.
   private static String[] cachedLabels;
   private static String[] matchTeamLabels;
   private static String[] longNames;
   public static String[] teamNames;
   public static String[][] squadPlayerNames;
   public static String[] lineupNames;
   public static byte[][] teamStats;
   public static byte[] playerRecords;
   private static byte[] kitColors;
   private static boolean soundOption;
   private static Player[] musicPlayers;
   private static int currentTrack;
   public static int difficultyLevel;
   private static byte[] matchLengths;
   private static int matchLengthMs;
   private static boolean extraTimeEnabled;
   private static boolean penaltiesEnabled;
   public static final byte[] keyTable;
   private static byte[][] standings;
   private static byte[] bracket;
   private static byte[] bracketRoundStarts;
   public static short[] bracketGeometry;
   private static byte[] seatTeams;
   private static byte[] rivalRatingShifts;
   private static short[][][] rankings;
   private static short[] squadGoals;
   private static short[] squadAssists;
   private static short[] squadRatings;
   private static byte careerGoalsFor;
   private static byte careerGoalsAgainst;
   private static int round;
   private static int rankingTab;
   private static int playerSeat;
   private static int opponentSeat;
   private static byte[] fixtures;
   private static int fixtureCount;
   private static byte playerResult;
   private static boolean eliminated;
   private static int entrantCount;
   private static int playerGroup;
   private static int competitionType;
   private static boolean seatListShown;
   private static boolean seatPicked;
   private static boolean ratingsView;
   private static int ratingsTeam;
   private static int substituteRating;
   private static int seatsFilled;
   private static int bracketLayout;
   private static int competitionIndex;
   private static boolean secondLeg;
   public static int firstLegHomeScore;
   public static int firstLegAwayScore;
   private static int lockedTeams;
   public static boolean playerAtHome;
   public static RecordStore recordStore;
   private static byte[] competitionSaveBuffer;
   private static boolean hasSavedGame;
   private static byte[][] leagueSchedule;
   private static byte[] tableOrder;
   private static int tablePosition;
   public static int matchesPlayed;
   private static byte[] gameSaveBuffer;
   /**
    * Three bytes per team: wins, draws, losses.
    */
   private static byte[] teamRecords;
   private static int lastTrophy;
   private static byte[] trophies;
   private static int cheatCodeStep;
   public static boolean cheatUnlocked;
   private static boolean debugMenuShown;
   private static int[] cheatCodeKeys;
   private static int teamCodeStep;
   private static boolean teamCodeEntered;
   /**
    * While true, run() only yields and skips painting.
    */
   private static boolean isHidden;
   public boolean resumeOnShow = false;
   public int trackToResume;
   public static String[] pageUrls;
   public static String[] wapHomeUrls;
   public static String[] bsUrls;
   private static boolean useAlternateIcon;
   private static Image[] menuImages;
   private static int menuIndex;
   private static int hasExtraLink;
   private static int visibleItemCount;
   private static int bannerBlink;
   private static int selectedItem;
   private static int[] wapItemIndex;
   private static int[] bsItemIndex;
   private static int[] wapTextIds;
   private static int[] bsTextIds;
   private static int[] menuTextIds;
   private static int[] itemDisabled;
   private static boolean showPageArrows;
   private static int animTicks;
   public static boolean moreGamesHidden;
   public static Sprite titleSprite;

   static {
      cacheSlots = new short[20];
      cacheIndex = 0;
      pickCells = new int[4];
      nextState = 101;
      mainMenuRows = 9;
      menuScroll = 0;
      splashTiles = new Image[4];
      formationPitch = new Sprite();
      captionIcon = new Sprite();
      badgeSprite = new Sprite();
      banner = new Sprite();
      lastMainMenuRow = 0;
      lineupHintShown = true;
      settingsReturnState = 101;
      matchLengthIndex = 1;
      activeSlot = 0;
      matchSides = new int[2];
      markedLineupRow = -1;
      textBuffer = new StringBuffer();
      substitutionPending = false;
      substitutionsLeft = 3;
      // The order matters: substitutionsLeft must be set before this line, or substitutionsLeftAtRestart and then
      // substitutionsLeftAnnounced would copy 0. Both start at 3.
      substitutionsLeftAtRestart = substitutionsLeft;
      substitutionsLeftAnnounced = substitutionsLeftAtRestart;
      reserveSlots = new int[3];
      rowCount = 0;
      scrollY = 0;
      rowY = 0;
      knockoutStage = false;
      scorerTeam = -1;
      textX = 0;
      textWidth = 0;
      clipActive = false;
      scrollPos = 0;
      hintLines = null;
      firstLaunch = true;
      clearPending = false;
      loadingTips = new int[3];
      bannerFrame = 0;
      bannerOffsetY = 0;
      bannerX = 0;
      goalCaptionId = 0;
      slideOffset = 0;
      polyX = new int[3][6];
      polyY = new int[3][6];
      panelCorner = 17;
      panelColor = 14150576;
      listX = 8;
      // The list keeps a listX margin on each side of the 176 px screen width: 176 - 8 * 2 = 160.
      listWidth = 176 - listX * 2;
      bitMask = 0;
      sinScale = 128;
      cosScale = 222;
      projectedX = 0;
      projectedY = 0;
      levelsLeft = 5;
      gameOver = false;
      shootoutMode = false;
      extraTimeOption = 0;
      tacticPreset = 2;
      attackLevel = 5;
      defenseLevel = 5;
      formationLabels = new String[2];
      openedFromMatch = false;
      openedFromReplay = false;
      quitKind = 0;
      homeFormation = 0;
      awayFormation = 0;
      Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      needsRedraw = false;
      customAttackBias = -4;
      customDefenseBias = 8;
      frameTiles = new byte[8][];
      currentFrame = 0;
      frameStart = 0;
      frameCount = 8;
      nextFrameTime = 0L;
      cellGrid = new byte[1000];
      cellOrder = new short[1000];
      pitchType = 3;
      barWidth = 2;
      barHeight = 2;
      netColor = 4;
      // sparkX, sparkY, sparkVy, sparkVx and sparkColor are final and all hold 60 entries.
      // Only their contents can change, not their length.
      sparkX = new short[60];
      sparkY = new short[60];
      sparkVy = new byte[60];
      sparkVx = new byte[60];
      sparkColor = new int[60];
      spriteSlots = new int[20];
      showBanner = false;
      cheatMenuReset = true;
      caption = null;
      clockBuffer = new StringBuffer();
      introBarX = 0;
      bannerEndTime = 0L;
      bannerActive = false;
      bannerEnabled = true;
      radarOption = false;
      currentText = null;
      cellHeight = 0;
      markerForward = true;
      aimBarShown = false;
      letterSpacing = new byte[]{2, 1, 1};
      charHeights = new byte[3];
      charOffsets = new byte[3];
      // positions of '0' and 'A' in the font's character map
      digitBase = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.;:!?+-/>\"'%#*=\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00c1\u00c0\u00c3\u00c8\u00c9\u00ca\u00ce\u00cf\u00cd\u00d3\u00d4\u00d5\u00da\u00d9\u00d1\u00c7\u00d2\u00c2\u00a9@&"
            .indexOf(48);
      // Worked numbers: digitBase is 26 (where '0' sits) and letterBase is 0. A digit d therefore
      // sits at index 26 + d, and a capital letter at its offset from 'A'.
      letterBase = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.;:!?+-/>\"'%#*=\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00c1\u00c0\u00c3\u00c8\u00c9\u00ca\u00ce\u00cf\u00cd\u00d3\u00d4\u00d5\u00da\u00d9\u00d1\u00c7\u00d2\u00c2\u00a9@&"
            .indexOf(65);
      "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.;:!?+-/>\"'%#*=\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00c1\u00c0\u00c3\u00c8\u00c9\u00ca\u00ce\u00cf\u00cd\u00d3\u00d4\u00d5\u00da\u00d9\u00d1\u00c7\u00d2\u00c2\u00a9@&"
            .length();
      // replayPlaying starts true, so the viewer plays on its own; replayStepCount starts at 0.
      frameRecord = new short[228];
      replayPlaying = true;
      replayStepCount = 0;
      keyTimestamps = new long[18];
      keysDown = 0;
      keysJustPressed = 0;
      keysReleased = 0;
      // keyQueue and keyTimes both hold 6 entries. keyQueueHead and keyQueueTail are bytes and
      // start at 0.
      keyQueue = new int[6];
      keyTimes = new long[6];
      lastRow2 = 4;
      homeRadarColor = 0;
      awayRadarColor = 0;
      homeRadarShade = 0;
      awayRadarShade = 0;
      random = new Random();
      formationCount = 0;
      matchStats = new short[2][12];
      goalRecords = new byte[600];
      matchTeamLabels = new String[2];
      teamNames = new String[2];
      squadPlayerNames = new String[2][16];
      lineupNames = new String[11];
      teamStats = new byte[2][8];
      playerRecords = new byte[384];
      kitColors = new byte[2];
      soundOption = true;
      // 300000 ms is five minutes.
      matchLengthMs = 300000;
      keyTable = new byte[693];
      standings = new byte[32][8];
      bracket = new byte[32];
      seatTeams = new byte[32];
      rivalRatingShifts = new byte[10];
      squadGoals = new short[16];
      squadAssists = new short[16];
      squadRatings = new short[11];
      round = 0;
      rankingTab = 0;
      playerSeat = 0;
      opponentSeat = 0;
      fixtures = new byte[64];
      fixtureCount = 0;
      playerResult = 0;
      entrantCount = 0;
      playerGroup = 0;
      competitionType = 0;
      seatListShown = false;
      seatPicked = false;
      ratingsView = false;
      ratingsTeam = 0;
      substituteRating = 6;
      seatsFilled = 0;
      bracketLayout = 0;
      lockedTeams = 511;
      playerAtHome = true;
      recordStore = null;
      tablePosition = 0;
      matchesPlayed = 0;
      gameSaveBuffer = new byte[306];
      teamRecords = new byte[306];
      lastTrophy = 0;
      trophies = new byte[12];
      cheatCodeKeys = new int[]{1, 64, 64, 4, 1};
      menuImages = null;
      menuIndex = 0;
      hasExtraLink = 0;
      visibleItemCount = 0;
      bannerBlink = 0;
      selectedItem = 1;
      wapItemIndex = null;
      bsItemIndex = null;
      wapTextIds = new int[]{308, 315, 316, 317, 324};
      bsTextIds = new int[]{309, 318, 319, 320, 325};
      menuTextIds = new int[]{298, 299, 300};
      itemDisabled = new int[]{0, 0, 0, 0, 0, 0, 0};
      showPageArrows = true;
      animTicks = 0;
      moreGamesHidden = true;
   }

   public GameCanvas() {
      // Full screen mode is requested before initSparks runs.
      this.setFullScreenMode(true);
      initSparks();
   }

   // Projects a world point to map coordinates
   public static void projectPoint(int x, int y, int z) {
      // Results land in mapX and mapY, map coordinates (the camera is subtracted when drawing). Input is
      // fixed point: 65536 world units move the point 326 px right and 109 px up. Worked example:
      // projectPoint(65536, 0, 0) gives mapX = 1175 + 326 = 1501 and mapY = 408 - 109 = 299.
      // The >> 8 shifts round toward negative infinity.
      mapX = (1175 + ((y * 311 >> 8) + (x * 326 >> 8) >> 8));
      // z is subtracted before the final shift, so a larger z moves the point up the screen by z /
      // 256 px.
      mapY = (408 + ((y * 104 >> 8) + (x * -109 >> 8) - z >> 8));
   }

   // Inverse of projectPoint for points on the ground plane
   public static void unprojectPoint(int scrX, int scrY) {
      // -67803 is the determinant of the projection matrix: 326 * 104 - 311 * (-109) = 33904 +
      // 33899 = 67803, negated. z is taken as 0. The result is scaled by 256, not 65536, so it
      // comes out 256 times smaller than projectPoint's input. Worked example:
      // unprojectPoint(1501, 299) gives sx = 326 and sy = -109, so mapX = (-67803 << 8) /
      // -67803 = 256 and mapY = 0, which is 65536 >> 8. Division truncates toward zero, so a round
      // trip can be off by one unit.
      mapX = ((scrY - 408) * 311 - (scrX - 1175) * 104 << 8) / -67803;
      // This overwrites the same two fields projectPoint writes. Read both results before calling
      // either method again.
      mapY = ((scrX - 1175) * -109 - (scrY - 408) * 326 << 8) / -67803;
   }

   public final void run() {
      long now = 0L;
      while(running) {
         if(!isHidden) {
            // paintedFrames counts painted frames. With frames at least 80 ms apart, this collects
            // garbage at most once per 16 frames, about every 1.28 s.
            if((paintedFrames & 15L) == 0L) {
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
            // serviceRepaints blocks until paint has run, so paintedFrames only advances after the
            // frame is drawn.
            this.serviceRepaints();
            ++paintedFrames;
         } else {
            // While hidden, nothing is painted and paintedFrames does not advance, so frame-based
            // timing pauses too.
            Thread.yield();
         }
      }

      // This is reached only after shutdown() clears running. It destroys the application and
      // drops the static instance reference.
      GloftRF07.instance.destroyApp(true);
      GloftRF07.instance = null;
   }

   private static void shutdown() {
      try {
         // Any exception from releasing the track is swallowed so that running is still
         // cleared and the main loop still stops.
         releaseCurrentTrack();
      } catch (Exception e) {
         ;
      }

      running = false;
   }

   public static void setScreenState(int newState) {
      screenState = newState;
      // Every state change restarts screenTicks, including a change to the same state.
      screenTicks = 0;
      // Only state 6 refills loadingTips. Other states leave the previous three picks in place.
      if(newState == 6) {
         // pick three distinct tips out of 0..20, skipping 13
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
                  for(j = 0; j < idx && loadingTips[j] != next; ++j) {
                     ;
                  }

                  if(j == idx) {
                     loadingTips[idx] = next;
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


    public static int currentMode;

    public static boolean isPainting;

    public static short[] colors;

    public static int counter;

    private static boolean loadFlag;
    public static int stepIndex;

    private static Image panelImage;

    public static int extraCount;

    public static int count;

    private static boolean holdFlag;
    private static boolean keyFlag;

    public static int unitCount;

    private static boolean layerFlag;
    public static int frameIndex;
    public static int keptHomeFormation;
    public static int keptAwayFormation;
    private static boolean moveFlag;
    // current match period
    public static int period;
    // elapsed play time
    public static long periodTimeMs;
    public static int stateCounter;
    public static int scrollX;
    // camera location
    public static int cameraX;
    public static int cameraY;

    public static Sprite groundTileSet;
    public static Sprite overlayTileSet;

    public static int areaWidth;
    public static int areaHeight;
    public static Image[] tifoCellImages;

    public static int zone;
    public static int pitchIndex;

    public static int menuState;

    public static String messageText;

    public static int stateValue;
    public static int stateTimer;

    public static int lifeCount;
    public static int bonusCount;
    public static int roundCount;

    public static int gameSubMode;
    // Two layers of 144 x 51 tiles: ground first, then overlay (-1 where empty)
    public static byte[] tileData;

    /**
     * Single game screen: almost all state is static and shared, and paint() runs one step of a state
     * machine chosen by screenState (1 boot, 2 menu, 3 prepare, 4 play, 5 load, 6 match setup, 8
     * title, 9 sound question).
     */

    /**
     * Runs one frame of the current screen and then advances screenTicks, which the load and
     * setup steps below use as their step counter.
     */
    public final void paint(Graphics g) {
        // Re-entrancy guard: a paint that arrives while one is still running is dropped rather
        // than run twice over the shared static state.
        if (isPainting) {
            return;
        }
        isPainting = true;
        screenGraphics = g;
        updateKeys();
        switch (screenState) {
            case 1: {
                clearScreen(0);
                // The logo is created only on the very first frame; later boot frames redraw the
                // same image while runInitStep loads one resource per frame.
                if (screenTicks == 0) {
                    // load logo
                    try {
                        logoImage = Image.createImage("/logo.png");
                        g.drawImage(logoImage, 88, 80, Graphics.TOP | Graphics.HCENTER);
                        System.gc();
                        break;
                    } catch (Exception ignore) {
                        break;
                    }
                }
                // redraw logo
                g.drawImage(logoImage, 88, 80, Graphics.TOP | Graphics.HCENTER);
                drawProgressBar(58, 180, 60, screenTicks, 31);
                // one initialization step per frame
                runInitStep();
                break;
            }
            case 2:
                renderScreen();
                break;
            case 3:
                setupMatch();
                setScreenState(4);
                break;
            case 4: {
                // elapsedTicks counts play frames; the pause deadline and startTicks are measured
                // against it.
                elapsedTicks += 1L;
                if (cheatUnlocked) {
                    updateDebugMenu();
                    if (debugMenuShown) {
                        break;
                    }
                }
                if (gameMode == 6) {
                    if (isActionPressed(4096)) {
                        GameState.paused = false;
                        // With lastMainMenuRow below 2, the action restarts from mode 0 through state
                        // 3; otherwise the tutorial ends and the load screen returns to the training menu.
                        if (lastMainMenuRow < 2) {
                            gameMode = 0;
                            setScreenState(3);
                            GameState.beginRestart(11, 0, -1, -1);
                        } else {
                            leaveMatch();
                            nextState = 131;
                            GameState.paused = true;
                        }
                    }
                } else if (isActionPressed(8192)
                        && GameState.state != 11
                        && GameState.state != 12
                        && GameState.state != 13
                        && GameState.state != 14
                        && GameState.state != 9
                        && (GameState.state != 1 || GameState.subState != 0)) {
                    setScreenState(2);
                    setMenuState(3);
                    openedFromMatch = true;
                    openedFromReplay = false;
                }

                if (gameMode == 6 && !GameState.paused && isActionPressed(8192) && GameState.state == 0) {
                    GameState.paused = true;
                    // 8192 is 0x2000, the bit just tested; clearing it from keysJustPressed drops the
                    // press once it has paused the game.
                    keysJustPressed &= ~0x2000;
                }
                if (!GameState.paused && gameMode == 6
                        && (GameState.state == 0 || GameState.state == 2 && GameState.subState == 5 || GameState.state == 1)) {
                    GameState.updateTutorial();
                }

                // While paused, only the world and header are redrawn and the frame ends here. The
                // timer, camera and fade steps below are skipped, so nothing advances until a key
                // press after the deadline (or the 8192 action on message 287 or 276) resumes
                // play.
                if (GameState.paused && screenState != 5) {
                    if (elapsedTicks > GameState.deadline && anyKeyPressed()
                            || isActionPressed(8192) && gameMode == 6
                            && (GameState.messageId == 287 || GameState.messageId == 276)) {
                        GameState.paused = false;
                        GameState.startTicks = elapsedTicks;
                        resetKeys();
                    }
                    updateTiles(cameraX, cameraY);
                    drawSpriteSlots();
                    drawWorld();
                    drawMessage();
                    break;
                }

                updateTimer();
                updateWorld();
                updateCamera(false);
                updateTiles(cameraX, cameraY);
                // animateActors is true only while the sprite slots and second world pass are
                // drawn on the unpaused path.
                animateActors = true;
                drawSpriteSlots();
                drawWorld();
                animateActors = false;

                // The radar needs radarOption and a period other than 99. It is limited to states 0
                // to 7 (state 0 not in mode 5) or state 8 subState 9, and never shown in modes 2
                // or 6.
                if (radarOption && period != 99
                        && (GameState.state == 0 && gameMode != 5
                            || GameState.state <= 7 && GameState.state > 0
                            || GameState.state == 8 && GameState.subState == 9)
                        && gameMode != 2 && gameMode != 6) {
                    drawRadar();
                }

                // The player cursor is drawn only in states 0 to 2, after subState 5, or once timeCounter
                // reaches 10010. The receiver cursor also needs bannerActive and a state other than 8.
                if (GameState.state == 0 || GameState.state == 1 || GameState.state == 2
                        || GameState.subState > 5 || GameState.timeCounter >= 10010) {
                    Character.playerCursor.draw(g, cameraX, cameraY, Unit.cursorUnit);
                    if (bannerActive && GameState.state != 8) {
                        Character.receiverCursor.draw(g, cameraX, cameraY, GameState.cursorReceiver);
                    }
                }

                drawMatchHud();
                drawAimBar();
                // draw fade
                drawFade();
                break;
            }
            case 5:
                runLoadStep();
                drawLoadingScreen();
                break;
            case 6:
                runSetupStep();
                drawSceneInfo();
                break;
            case 8: {
                g.drawImage(splashTiles[0], 0, 0, 0);
                g.drawImage(splashTiles[1], 88, 0, 0);
                g.drawImage(splashTiles[2], 0, 102, 0);
                g.drawImage(splashTiles[3], 88, 102, 0);
                g.drawImage(titleImage, 0, 204, Graphics.BOTTOM | Graphics.LEFT);
                // Without soundOption the counter jumps from 1 to 92; 92 % 10 is 2, so the prompt is
                // still visible on that frame.
                if (screenTicks == 1 && !soundOption) {
                    screenTicks = 92;
                }

                // blinking prompt
                if (screenTicks % 10 < 5) {
                    drawTextById(g, 220, 88, 186, 1, 1, 0);
                }
                if (anyKeyPressed()) {
                    setScreenState(2);
                    setMenuState(nextState);

                    // The title images are dropped and collected before the splash images are
                    // reloaded, so both sets are never held in memory together.
                    splashTiles[3] = null;
                    splashTiles[2] = null;
                    splashTiles[1] = null;
                    splashTiles[0] = null;
                    titleImage = null;
                    System.gc();

                    try {
                        Thread.sleep(200L);
                        // load splash images to memory.
                        loadSplashImages(1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case 9: {
                if (openedFromMatch) {
                    clearScreen(16777215);
                } else {
                    clearScreen(5133);
                }
                drawBevelRect(23, 72, 130, 67, 17, 14150576, 1);

                g.setColor(16777215);
                drawTextId(273, 88, 88, 10, 1, 1, 0, -1);
                g.setColor(0);
                // The highlight row follows selectedIndex at a 14-pixel pitch: index 1 puts the
                // black frame at y = 116 + 14 - 6 = 124.
                g.fillRect(24, 116 + selectedIndex * 14 - 6, 129, 15);
                g.setColor(16753664);
                g.fillRect(25, 116 + selectedIndex * 14 - 5, 128, 14);
                for (int i = 0; i < 2; i++) {
                    drawTextById(g, 135 + i, 88, 116 + i * 14, 1, 1, i == selectedIndex ? 1 : 0);
                }

                drawTextById(g, 12, 171, 196, 2, 2, 0);

                // 17 combines bits 1 and 16; with only two entries, 1 - selectedIndex toggles
                // between 0 and 1.
                if (isActionPressed(17)) {
                    selectedIndex = 1 - selectedIndex;
                }

                // 8448 is 0x2100 (8192 + 256). Confirming entry 0 sets soundOption, which later
                // changes how the title screen starts its screenTicks count.
                if (isActionPressed(8448)) {
                    soundOption = selectedIndex == 0;
                    setScreenState(8);
                    playTrack(8);
                    menuMusicPending = false;
                }
                break;
            }
            default:
                break;
        }

        ++screenTicks;

        // While openedFromMatch is set, every frame ticks the timers of all 11 units on both sides.
        // GameState.homeTeam and awayTeam must each hold 11 units by then.
        if (openedFromMatch) {
            for (int loop = 0; loop < 11; loop++) {
                GameState.homeTeam.players[loop].timer += 1L;
                GameState.awayTeam.players[loop].timer += 1L;
            }
        }
        isPainting = false;
    }

    /**
     * Loads the four splash tiles from string ids 416 to 419 with a scratch tempBuffer, collecting
     * after each. An exception stops the loop, so later tiles stay unloaded.
     */
    private static void loadSplashImages(int palette) {
        try {
            tempBuffer = new int[8976];
            for (int loop = 0; loop < 4; loop++) {
                splashTiles[loop] = loadImage(getString(416 + loop), palette);
                System.gc();
            }
            tempBuffer = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One boot load per odd counter value (1 to 11), with the hand-off at 13. Even values fall to
     * the default, which collects and sleeps 200 ms between loads.
     */
    private static void runInitStep() {
        try {
            switch (screenTicks) {
                case 1:
                    // Profiling records used heap (total minus free) before the form data loads.
                    if (profileMemory) {
                        memoryUsed[0] = Runtime.getRuntime().totalMemory()
                                - Runtime.getRuntime().freeMemory();
                    }
                    loadFormData();
                    break;
                case 3:
                    if (profileMemory) {
                        memoryUsed[1] = Runtime.getRuntime().freeMemory();
                    }
                    loadData();
                    break;
                case 5: {
                    if (profileMemory) {
                        // memoryUsed[1] becomes free memory before loadData minus free memory after
                        // it. For example, 500000 before and 420000 after gives 80000 bytes used.
                        memoryUsed[1] -= Runtime.getRuntime().freeMemory();
                    }

                    // array.bin is read into a 900-byte buffer. Blocks 2 to 8 come from it here;
                    // blocks 0 and 1 come from it in the load sequence.
                    byte[] bin = new byte[900];
                    readResource("/array.bin", bin);
                    readBlock(bin, 2);
                    readBlock(bin, 3);
                    readBlock(bin, 4);
                    readBlock(bin, 5);
                    readBlock(bin, 6);
                    readBlock(bin, 7);
                    readBlock(bin, 8);

                    lineupOrder = new byte[16];
                    squadOrder = new byte[16];
                    substitutedPlayers = new byte[6];
                    // squadOrder and lineupOrder start as the identity mapping 0 to 15, and all six
                    // substitutedPlayers entries start at -1.
                    for (byte value = 0; value < 16; value++) {
                        squadOrder[value] = value;
                        lineupOrder[value] = value;
                    }
                    for (byte value = 0; value < 6; value++) {
                        substitutedPlayers[value] = -1;
                    }

                    loadSounds();
                    break;
                }
                case 7:
                    accessSaveRecord(false);
                    resetCupTables();
                    syncLockedTeams(false);
                    break;
                case 9:
                    loadSplashImages(0);
                    System.out.println("create splash .. ");
                    break;
                case 11:
                    // The title image needs a larger scratch buffer (17952 ints) than the splash
                    // tiles use (8976).
                    tempBuffer = new int[17952];
                    titleImage = loadImage(getString(420), 0);
                    tempBuffer = null;
                    loadAppUrls();

                    overlayTileSet = new Sprite();
                    overlayTileSet.kind = 101;
                    groundTileSet = new Sprite();
                    groundTileSet.kind = 100;
                    break;
                case 13:
                    // Boot ends by switching to the load sequence in state 5.
                    setScreenState(5);
                    break;
                default:
                    System.gc();
                    Thread.sleep(200L);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Load sequence for state 5, keyed on odd counter values 1 to 31. Even values collect and
     * sleep, as in the boot steps.
     */
    private static void runLoadStep() {
        try {
            switch (screenTicks) {
                case 1:
                    releaseResources();
                    break;
                case 3:
                    // The palette buffers stay allocated until step 25, so every sprite loaded in
                    // between can use them.
                    palettes = new int[4][256];
                    cupImageData = new byte[7][];
                    cupPalettes = new int[7][];
                    cupPaletteSizes = new int[7];
                    cupIndexBits = new int[7];
                    tempBuffer = new int[12480];
                    crestSheet = loadImage(getString(394), 0);
                    tempBuffer = null;
                    break;
                case 5:
                    // On first launch the splash images are kept from boot and not reloaded.
                    if (!firstLaunch) {
                        loadSplashImages(1);
                        tempBuffer = null;
                    }
                    break;
                case 7:
                    loadDatabase();
                    break;
                case 9:
                case 11:
                    break;
                case 13:
                    tempBuffer = new int[5985];
                    aimBarImage = loadImage(getString(407), 0);
                    barBackground = loadImage(getString(400), 0);
                    tempBuffer = null;
                    break;
                case 15:
                    formationPitch.kind = -1;
                    formationPitch.load(getString(392));
                    break;
                case 17:
                    captionIcon.kind = -1;
                    captionIcon.load(getString(403));
                    break;
                case 19:
                    Sprite.playerSheet.cached = false;
                    Sprite.setCacheRows(100);
                    break;
                case 21:
                    tempBuffer = new int[2200];
                    arrowImage = loadImage(getString(383), 0);
                    // The form and star icons of the line-up and the match captions.
                    iconImage = loadImage(getString(379), 0);
                    tempBuffer = null;
                    break;
                case 23:
                    // This tempBuffer is deliberately kept after step 23, because smallCrestSheet
                    // loads with it in step 25; only then are it and the palette buffers dropped.
                    tempBuffer = new int[400];
                    stripeImage = loadImage(getString(401), 0);
                    if (!moreGamesSeen) {
                        moreGamesBadge = loadImage(getString(402), 0);
                    }
                    break;
                case 25:
                    smallCrestSheet = loadImage(getString(406), 0);
                    palettes = null;
                    tempBuffer = null;
                    break;
                case 27: {
                    byte[] bin = new byte[900];
                    readResource("/array.bin", bin);
                    readBlock(bin, 0);
                    readBlock(bin, 1);
                    break;
                }
                case 29:
                    gameMode = 0;
                    GameState.state = 11;
                    GameState.hasSave = false;
                    GameState.showMenu = false;
                    GameState.soundReady = true;
                    GameState.inMenu = false;
                    GameState.showTitle = false;
                    loadMusic();
                    break;
                case 31:
                    openedFromMatch = false;
                    // First launch goes once to the sound question (state 9) and frees the logo.
                    // Later passes clear every unit's wait and return to the menu at nextState.
                    if (firstLaunch) {
                        setScreenState(9);
                        firstLaunch = false;
                        logoImage = null;
                        System.gc();
                        break;
                    }
                    if (GameState.homeTeam != null && GameState.homeTeam.players[0] != null) {
                        for (int loop = 0; loop < 11; loop++) {
                            Unit unit = GameState.homeTeam.players[loop];
                            GameState.awayTeam.players[loop].wait = 0;
                            unit.wait = 0;
                        }
                    }
                    setScreenState(2);
                    setMenuState(nextState);
                    break;
                default:
                    System.gc();
                    Thread.sleep(200L);
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Frees screen resources before a reload. The icon images are cleared only when called from
     * state 6, so the load sequence (state 5) keeps them. formationPitch, captionIcon, badgeSprite,
     * banner, both records and frameTiles with at least 8 rows must already exist.
     */
    private static void releaseResources() {
        try {
            if (screenState == 6) {
                splashTiles[3] = null;
                splashTiles[2] = null;
                splashTiles[1] = null;
                splashTiles[0] = null;
            }
            arrowImage = null;
            moreGamesBadge = null;
            cupImageData = null;
            cupPalettes = null;
            cupIndexBits = null;
            cupPaletteSizes = null;
            if (Sprite.sprites[1] != null) {
                Sprite.sprites[1].release();
            }
            if (Sprite.sprites[3] != null) {
                Sprite.sprites[3].release();
            }
            tifoCellImages = null;
            teamGrid = null;
            stripeImage = null;
            barBackground = null;
            formationPitch.release();
            captionIcon.release();
            badgeSprite.release();
            banner.release();
            crestSheet = null;
            crestGraphics = null;
            aimBarImage = null;
            bottomBarImage = null;
            clockImage = null;
            tempBuffer = null;
            databaseBytes = null;
            offscreenImage = null;
            offscreenGraphics = null;
            overlayTileSet.release();
            groundTileSet.release();
            clockImage = null;
            clockGraphics = null;
            scoreImage = null;
            scoreGraphics = null;
            bottomBarImage = null;
            bottomBarGraphics = null;
            tileData = null;
            Sprite.clearCache();
            replayBuffer = null;
            scorerCaption = null;
            messageText = null;
            for (int loop = 0; loop < 8; loop++) {
                frameTiles[loop] = null;
            }
            System.gc();
            Thread.sleep(200L);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Match setup for state 6, keyed on odd counter values 1 to 43; unlisted values collect and
     * sleep 200 ms.
     */
    private static void runSetupStep() {
        try {
            switch (screenTicks) {
                case 1:
                    buildIcons();
                    // The selected names must be copied before the string table is cleared below.
                    // In a competition the ids are seats, looked up through seatTeams first.
                    if (competitionType == 0) {
                        matchTeamLabels[0] = labels[matchSides[0]];
                        matchTeamLabels[1] = labels[matchSides[1]];
                    } else {
                        matchTeamLabels[0] = labels[seatTeams[matchSides[0]]];
                        matchTeamLabels[1] = labels[seatTeams[matchSides[1]]];
                    }
                    for (int s = 0; s < labels.length; s++) {
                        labels[s] = null;
                    }
                    releaseResources();
                    stopMusic();
                    initSparks();
                    break;
                case 3:
                    // All tiles are cached only with more than 330000 bytes free; step 35 uses
                    // this to decide whether both tile sets cache their frames.
                    cacheAllTiles = Runtime.getRuntime().freeMemory() > 330000L;
                    System.out.println("s_cacheAllTile : " + cacheAllTiles
                            + " ... freeMem : " + Runtime.getRuntime().freeMemory());
                    System.out.println("Match Begin - TOTAL : "
                            + Runtime.getRuntime().totalMemory() + " , FREE : "
                            + Runtime.getRuntime().freeMemory());
                    System.out.println("s_cacheAllTile = " + cacheAllTiles);
                    if (profileMemory) {
                        memoryUsed[2] = Runtime.getRuntime().freeMemory();
                    }
                    createBuffers();
                    break;
                case 5:
                    // A pitchIndex above 1 is re-picked with randomRange(0, 1). Overlay and ground
                    // tiles use adjacent string ids: pitchIndex 1 loads 389 for the overlay and
                    // 388 for the ground.
                    if (pitchIndex > 1) {
                        pitchIndex = randomRange(0, 1);
                    }
                    Sprite.cacheCounts[2] = 0;
                    overlayTileSet.cached = false;
                    groundTileSet.cached = false;
                    overlayTileSet.load(getString(387 + pitchIndex * 2));
                    break;
                case 7:
                case 9:
                case 27:
                case 29:
                case 37:
                case 39:
                    break;
                case 11:
                    // A pitchType above 2 is re-picked with randomRange(0, 2), and the value then
                    // selects the ground tiles' palette.
                    if (pitchType > 2) {
                        pitchType = randomRange(0, 2);
                    }
                    groundTileSet.currentPalette = pitchType;
                    groundTileSet.load(getString(386 + pitchIndex * 2));
                    break;
                case 13:
                    loadPitchMap(pitchIndex);
                    break;
                case 15:
                    if (profileMemory) {
                        memoryUsed[2] -= Runtime.getRuntime().freeMemory();
                    }
                    if (profileMemory) {
                        memoryUsed[3] = Runtime.getRuntime().freeMemory();
                    }
                    Sprite.sprites[1].load(getString(368));
                    Character.sheetActors[1].setAnimation(Character.sheetActors[1].animation, true);
                    break;
                case 17:
                    Sprite.sprites[3].load(getString(370));
                    Sprite.sprites[3].currentPalette = netColor;
                    Character.sheetActors[3].setAnimation(Character.sheetActors[3].animation, true);
                    break;
                case 19:
                    if (profileMemory) {
                        memoryUsed[3] -= Runtime.getRuntime().freeMemory();
                    }
                    if (profileMemory) {
                        memoryUsed[4] = Runtime.getRuntime().freeMemory();
                    }
                    tempBuffer = new int[2145];
                    barBackground = loadImage(getString(400), 0);
                    // The aim bar of shots and penalties is drawn from it; the load sequence's
                    // copy was released at step 1.
                    aimBarImage = loadImage(getString(407), 0);
                    tempBuffer = null;
                    break;
                case 21:
                    replayBuffer = new short[1290];
                    break;
                case 23:
                    // The tile file is loaded only in game modes 0, 3 and 6.
                    if (gameMode != 0 && gameMode != 3 && gameMode != 6) {
                        break;
                    }
                    loadTifoSprite("/tifo.bsprite");
                    initTifo();
                    break;
                case 25:
                    badgeSprite.kind = -1;
                    formationPitch.kind = -1;
                    badgeSprite.load(getString(393));
                    formationPitch.load(getString(392));
                    break;
                case 31:
                    captionIcon.kind = -1;
                    captionIcon.load(getString(403));
                    break;
                case 33:
                    banner.kind = -1;
                    banner.load(getString(391));
                    break;
                case 35:
                    Sprite.playerSheet.cached = true;
                    Sprite.setCacheRows(50);
                    Sprite.cacheSizes[1] = 20;
                    Sprite.playerSheet.cacheSharedImages();
                    Sprite.sprites[3].cacheAllImages();
                    if (cacheAllTiles) {
                        overlayTileSet.cacheAllImages();
                        groundTileSet.cacheAllImages();
                    }
                    break;
                case 41:
                    // offscreen buffers
                    clockImage = Image.createImage(33, 22);
                    clockGraphics = clockImage.getGraphics();
                    clockGraphics.setClip(0, 0, 33, 22);
                    clockGraphics.setColor(0x000000);
                    clockGraphics.fillRect(0, 0, 33, 22);
                    scoreImage = Image.createImage(48, 11);
                    scoreGraphics = scoreImage.getGraphics();
                    scoreGraphics.setClip(0, 0, 48, 11);
                    scoreGraphics.setColor(0x000000);
                    scoreGraphics.fillRect(0, 0, 48, 11);
                    bottomBarImage = Image.createImage(60, 9);
                    bottomBarGraphics = bottomBarImage.getGraphics();
                    bottomBarGraphics.setColor(0x000000);
                    bottomBarGraphics.fillRect(0, 0, 60, 9);
                    break;
                case 43:
                    if (profileMemory) {
                        memoryUsed[4] -= Runtime.getRuntime().freeMemory();
                    }
                    tipPictures = null;

                    keptHomeFormation = GameState.homeTeam.formationIndex;
                    keptAwayFormation = GameState.awayTeam.formationIndex;
                    // Each side is set again to the formation it already holds, which re-applies
                    // setFormation on the current value.
                    GameState.homeTeam.setFormation(keptHomeFormation);
                    GameState.awayTeam.setFormation(keptAwayFormation);

                    // With matchesPlayed at most 1 and lastMainMenuRow below 1, the tutorial (gameMode 6)
                    // starts in match state 2.
                    if (matchesPlayed <= 1 && lastMainMenuRow < 1) {
                        GameState.state = 2;
                        gameMode = 6;
                        GameState.offeredTutorialPart = matchesPlayed;
                    }
                    setScreenState(3);
                    tipPictures = null;
                    break;
                default:
                    System.gc();
                    Thread.sleep(200L);
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows a competition's trophy, keeping the loaded one while its kind matches. Competitions 0 and
     * 1 share image 0; competition 3 gives image 2, kind 14 and string id 411.
     */
    private static void drawTrophy(int competition, int mode) {
        int imgId = competition < 2 ? 0 : competition - 1;
        // reload only when a different trophy is requested
        if (trophyActor == null || trophyActor.kind != imgId + 12) {
            trophyActor = new Character();
            trophyActor.kind = imgId + 12;
            trophyActor.sprite = new Sprite();
            trophyActor.sprite.kind = imgId + 12;
            trophyActor.sprite.load(getString(409 + imgId));
        }

        // Mode 0 restarts animation 1 from its reset state; any other mode uses animation 0 with
        // the flag set to true.
        if (mode == 0) {
            trophyActor.setAnimation(1, false);
            trophyActor.reset();
        } else {
            trophyActor.setAnimation(0, true);
        }

        trophyActor.sprite.draw(screenGraphics, 88, 79, false, false, trophyActor.frameIndex, mode);
    }

	// scrolling limits
	private static int maxX;
	private static int maxY;

	public static byte[] teamStatOrder;

	private static Image loadImage(String path, int palette) throws Exception
	{
		DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
		// Get image size
		stream.skipBytes(8); // skip Header information
		// ImageWidth
		int width = readUnsignedShortLE(stream);
		// ImageHeight
		int height = readUnsignedShortLE(stream);
		// Get color table
		stream.skipBytes(10);
		int paletteCount = stream.readUnsignedByte(); // nColors
		int colorsPerPalette = stream.readUnsignedByte(); // nIndexSize
		// count the bits needed for a palette index
		int bitCounter = colorsPerPalette - 1;
		int indexBits = 0;
		int indexMask = 1;
		while (bitCounter != 0) {
			bitCounter = bitCounter >> 1;
			indexMask = indexMask << 1;
			indexBits++;
		}
		indexMask--;
		// In state 5 the palettes stay loaded, and in states 5 and 6 they are also kept after
		// decoding.
		if (!(screenState == 5))
		{
			palettes = new int[paletteCount][];
		}

		// Matches 13-character paths like "/cupN...", where N counts from '1', so stage 0 is
		// "/cup1".
		if (path.length() == 13 && path.substring(1, 4).equals("cup"))
		{
			int stage = path.charAt(4) - '1';
			cupPalettes[stage] = new int[paletteCount * colorsPerPalette];
			cupPaletteSizes[stage] = colorsPerPalette;
		}

		for (int i = 0; i < paletteCount; i++)
		{
			int color;
			if (!(screenState == 5))
			{
				palettes[i] = new int[colorsPerPalette];
			}
			for (int e = 0; e < colorsPerPalette; e++)
			{
				// A colour whose alpha byte is zero is stored as plain 0.
				if (((color = readIntLE(stream)) & 0xFF000000) == 0)
				{
					color &= 0x00000000;
				}
				palettes[i][e] = color;
				if (path.length() == 13 && path.substring(1, 4).equals("cup"))
				{
					cupPalettes[path.charAt(4) - '1'][i * colorsPerPalette + e] = color;
				}
			}

		}

		// Get Image data
		int compress_type = readUnsignedShortLE(stream); // compress_type
		int dataLength = readUnsignedShortLE(stream);
		// Cup images keep their raw compressed bytes per stage and return null without decoding.
		if (path.length() == 13 && path.substring(1, 4).equals("cup"))
		{
			int stage = path.charAt(4) - '1';
			cupIndexBits[stage] = indexBits;
			cupImageData[stage] = new byte[dataLength];
			stream.readFully(cupImageData[stage]);
			stream.close();
			return null;
		}
		int datapos = 0;
		int index;
		int pixelCount = width * height;
		// Each byte holds a palette index in the low indexBits bits and a run count above them;
		// the loop below writes count + 1 pixels, so a byte of 0x00 still writes one pixel.
		if (compress_type == 25840)
		{
			// each byte holds a palette index in the low bits and a repeat count in the high bits
			while (datapos < pixelCount)
			{
				int packed = stream.readUnsignedByte() & 0xFF;
				int color = palettes[palette][packed & indexMask];
				index = packed >> indexBits;
				while (index-- >= 0)
				{
					tempBuffer[datapos++] = color;
				}
			}
		}
		else if (compress_type == 10225)
		{
			int color = 0;

			while (datapos < pixelCount)
			{
				if ((index = stream.readUnsignedByte() & 0xFF) > 0x7F)
				{
					int w = stream.readUnsignedByte() & 0xFF;
					color = palettes[palette][w];
					index -= 0x80;
					while (index-- > 0)
					{
						tempBuffer[datapos++] = color;
					}
				}
				else
				{
					tempBuffer[datapos++] = palettes[palette][index];
				}
			}
		}

		if (!(screenState == 5 || screenState == 6))
		{

			palettes = null;
		}

		stream.close();
		return Image.createRGBImage(tempBuffer, width, height, true);
	}

	private static void loadData()
	{
		try
		{
			// Sprite names come from the string table, so strings must load before the entities.
			loadStrings();
			Character.createActors();
			initEntities();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private static void loadStrings() throws Exception
	{
		DataInputStream stream = new DataInputStream("/o.bin".getClass().getResourceAsStream("/o.bin"));

		int packEntryCount = stream.readUnsignedShort();
		stream.skipBytes((packEntryCount) * 4);

		int stringNum = stream.readUnsignedShort();
		int startingOffset = (stringNum - 1) * 4;

		stream.skipBytes(startingOffset);

		int totalSize = stream.readInt();

		labelStrings = new String[stringNum];
		// The pool holds only string bytes. The 2-byte length before each string is excluded, and
		// offsets are shorts, so the pool must stay under 32768 bytes.
		stringPool = new byte[totalSize - 2 * stringNum];
		stringOffsets = new short[stringNum + 1];

		stringOffsets[0] = 0;
		for (int i = 0; i < stringNum; i++)
		{
			short size = stream.readShort();

			// The last string always ends at the end of the pool, whatever its stored length says.
			if (i == stringNum - 1)
			{
				stringOffsets[i + 1] = (short) (totalSize - 2 * stringNum);
			}
			else
			{
				stringOffsets[i + 1] = (short) (stringOffsets[i] + size);
			}
			stream.readFully(stringPool, stringOffsets[i], size);
		}

		stream.close();

	}

	public static String getString(int stringIndex)
	{

		try
		{
			if (labelStrings[stringIndex] == null)
			{

				// This is a round-robin cache of 20 decoded strings. Taking a slot drops the
				// string it held, which is then decoded again on its next use.
				cacheIndex = ++cacheIndex % 20;
				if (cacheSlots[cacheIndex] != -1)
				{
					labelStrings[cacheSlots[cacheIndex]] = null;
				}
				cacheSlots[cacheIndex] = (short) stringIndex;
				int length = stringOffsets[stringIndex + 1] - stringOffsets[stringIndex];
				labelStrings[stringIndex] = new String(stringPool, stringOffsets[stringIndex], length, "UTF-8");
			}
			return labelStrings[stringIndex];
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	private static void loadPitchMap(int index) throws Exception
	{
		DataInputStream stream = new DataInputStream("/o.bin".getClass().getResourceAsStream("/o.bin"));

		int packEntryCount = stream.readUnsignedShort();
		byte[] endOffsets = new byte[packEntryCount * 4];
		stream.readFully(endOffsets);

		int stringTableSize = readBigEndianInt(endOffsets, 0);

		stream.skipBytes(stringTableSize);

		stream.readUnsignedShort();
		stream.readFully(endOffsets);

		int startingOffset = 0;
		if (index > 0)
		{
			startingOffset = readBigEndianInt(endOffsets, (index - 1) * 4);
			stream.skipBytes(startingOffset);
		}

		stream.skipBytes(12);
		// For example, an entry of 340 at index 1 with a first entry of 100 gives 340 - 12 - 100 =
		// 228 bytes.
		int size = readBigEndianInt(endOffsets, index * 4) - 12 - startingOffset;

		tileData = new byte[size];
		stream.readFully(tileData);

		maxX = 2127;
		maxY = 611;

		stream.close();

	}

	private static void initEntities()
	{
		Sprite.sprites = new Sprite[12];
		for (int q = 0; q < 12; q++)
		{
			Sprite.sprites[q] = new Sprite();
			Sprite.sprites[q].kind = q;

			// Kinds 1 and 3 load no sprite data, and entities of those kinds skip setAnimation below.
			if (q + 367 == 370 || q + 367 == 368)
			{
				continue;
			}

			Sprite.sprites[q].load(getString(367 + q));
			if (q >= 9)
			{
				// Kinds 9 to 11 fill slots 0 to 2. A height of 30 gives 40, and the offset becomes
				// 10.
				charHeights[q - 12 + 3] = (byte) (Sprite.sprites[q].heights[0] * 4 / 3);
				charOffsets[q - 12 + 3] = (byte) (charHeights[q - 12 + 3] - Sprite.sprites[q].heights[0]);
			}
		}

		for (int q = 0; q < Character.entityCount; q++)
		{
			Character.entities[q].sprite = Sprite.sprites[Character.entities[q].kind];

			if (Character.entities[q].kind != 3 && Character.entities[q].kind != 1)
			{
				Character.entities[q].setAnimation(Character.entities[q].animation, true);
			}
		}
	}

	private static void readBlock(byte data[], int blockId)
	{
		// Data before the block table is a count, then count big-endian shorts. Block 0 starts
		// right after, and block n starts later by entry n-1.
		int cp = 2 + readBigEndianShort(data, 0) * 2;

		if (blockId != 0)
		{
			cp += readBigEndianShort(data, 2 + (blockId - 1) * 2);
		}

		if (blockId == 0)
		{
			// Counts are signed bytes, so each must stay at or below 127.
			tipPictures = new byte[data[cp++]][][];

			for (int i1 = 0; i1 < tipPictures.length; i1++)
			{
				tipPictures[i1] = new byte[data[cp++]][];
				for (int i2 = 0; i2 < tipPictures[i1].length; i2++)
				{
					tipPictures[i1][i2] = new byte[8];
					System.arraycopy(data, cp, tipPictures[i1][i2], 0, 8);
					cp += 8;
				}
			}
		}
		else if (blockId == 1)
		{
			teamGrid = new byte[data[cp++]][];

			for (int i1 = 0; i1 < teamGrid.length; i1++)
			{
				teamGrid[i1] = new byte[data[cp++]];
				System.arraycopy(data, cp, teamGrid[i1], 0, teamGrid[i1].length);
				cp += teamGrid[i1].length;
			}
		}
		else if (blockId >= 2 && blockId <= 7)
		{
			byte[] temp = new byte[data[cp++]];
			System.arraycopy(data, cp, temp, 0, temp.length);

			if (blockId == 2)
			{
				teamStatOrder = temp;
			}
			else if (blockId == 3)
			{
				playerChartAxes = temp;
			}
			else if (blockId == 4)
			{
				matchLengths = temp;
			}
			else if (blockId == 5)
			{
				bracketRoundStarts = temp;
			}
			else if (blockId == 6)
			{
				pauseMenuStates = temp;
			}
			else if (blockId == 7)
			{
				replayPauseStates = temp;
			}
		}
		else if (blockId == 8)
		{
			bracketGeometry = new short[data[cp++]];
			for (int i1 = 0; i1 < bracketGeometry.length; i1++)
			{
				bracketGeometry[i1] = readBigEndianShort(data, cp);
				cp += 2;
			}
		}
	}

	/**
	 * DataInputStream reads big-endian, so the bytes are joined low byte first here.
	 */
	private static int readUnsignedShortLE(DataInputStream is) throws Exception
	{
		return (is.readByte() & 0xFF) | ((is.readByte() & 0xFF) << 8);
	}

	private static int readIntLE(DataInputStream is) throws Exception
	{
		return (is.readByte() & 0xFF) | ((is.readByte() & 0xFF) << 8) | ((is.readByte() & 0xFF) << 16) | ((is.readByte() & 0xFF) << 24);
	}


    public static int menuScroll;

    private static Image boardImage;
    private static Image pieceImage;
    private static Image frameImage;

    public static boolean showHelp;

    private static boolean quickMatch;

    public static int extraSetting;
    public static int layoutLeft;
    public static int layoutTop;
    public static int layoutWidth;
    public static int layoutHeight;
    public static int cellWidth;

    public static int panelLeft;
    public static int panelTop;
    public static int panelWidth;
    public static int panelHeight;
    public static int textLeft;
    public static int textTop;

    // Handles key input for the menu, setup and tournament screens.
    private static void processInput() {
        switch (state) {
            case 15:
                if (isActionPressed(8448)) {
                    soundOption = selectedIndex == 0;
                    setMenuState(101);
                    return;
                }
                break;
            case 101:
                settingsReturnState = 101;
                if (isActionPressed(16)) {
                    // Seven menu rows are visible, starting at menuScroll. Moving down from the
                    // last visible row scrolls by one. From the bottom window (mainMenuRows - 7)
                    // it jumps back to 0, in step with selection wrapping to 0. mainMenuRows must
                    // be at least 7.
                    if (selectedIndex == menuScroll + 7 - 1) {
                        if (menuScroll == mainMenuRows - 7) {
                            menuScroll = 0;
                        } else {
                            menuScroll++;
                        }
                    }
                    selectedIndex = wrapIndex(++selectedIndex, mainMenuRows);
                    return;
                }
                if (isActionPressed(1)) {
                    // This mirrors the downward case. Moving up from the top visible row scrolls
                    // up by one, or from the first window jumps to the last, while selection wraps
                    // to mainMenuRows - 1.
                    if (selectedIndex == menuScroll) {
                        if (menuScroll == 0) {
                            menuScroll = mainMenuRows - 7;
                        } else {
                            menuScroll--;
                        }
                    }
                    selectedIndex = wrapIndex(--selectedIndex, mainMenuRows);
                    return;
                }
                if (isActionPressed(8448)) {
                    lastMainMenuRow = selectedIndex;
                    quickMatch = false;
                    playerAtHome = true;
                    if (selectedIndex == 0) {
                        setMenuState(103);
                        competitionType = 0;
                        return;
                    }
                    if (selectedIndex == 1) {
                        competitionPage = 0;
                        setMenuState(129);
                        return;
                    }
                    if (selectedIndex == 2) {
                        round = 0;
                        competitionType = 2;
                        extraTimeEnabled = false;
                        penaltiesEnabled = false;
                        competitionPage = 1;
                        setMenuState(129);
                        return;
                    }
                    if (selectedIndex == 3) {
                        shootoutMode = true;
                        competitionType = 0;
                        matchLengthMs = matchLengths[0] * 60 * 1000;
                        extraTimeEnabled = true;
                        penaltiesEnabled = true;
                        setMenuState(103);
                        return;
                    }
                    if (selectedIndex == 4) {
                        setMenuState(131);
                        return;
                    }
                    if (selectedIndex == mainMenuRows - 3) {
                        setMenuState(120);
                        return;
                    }
                    // The last four menu items are counted from mainMenuRows, so they stay
                    // correct if earlier items are added.
                    if (selectedIndex == mainMenuRows - 4) {
                        // Menu images are dropped and collection runs before the heavier screen in
                        // state 132 loads. Any exception here is ignored, so the state change
                        // still happens.
                        try {
                            releaseResources();
                            splashTiles[0] = splashTiles[1] = splashTiles[2] = splashTiles[3] = null;
                            System.gc();
                            Thread.sleep(200L);
                        } catch (Exception ignored) {}
                        setMenuState(132);
                        // reset(true) and releasing the splash image happen only on the first
                        // visit. Every later visit only breaks out.
                        if (!moreGamesSeen) {
                            moreGamesSeen = true;
                            accessSaveRecord(true);
                            titleImage = null;
                            return;
                        }
                        break;
                    }
                    if (selectedIndex == mainMenuRows - 2) {
                        setMenuState(119);
                        return;
                    }
                    if (selectedIndex == mainMenuRows - 1) {
                        quitKind = 1;
                        setMenuState(124);
                        return;
                    }
                }
                break;
            case 102:
                if (isActionPressed(12544)) {
                    accessSaveRecord(true);
                    // The value 2 means "pick at random". It is resolved to 0 or 1 here, before
                    // the match starts, so later code only sees 0 or 1.
                    if (extraTimeOption == 2) {
                        extraTimeOption = randomRange(0, 1);
                    }
                    if (barHeight == 2) {
                        barHeight = randomRange(0, 1);
                    }
                    if (pitchType == 3) {
                        // A roll of 0..9 maps as follows: 1 gives event 1, 0 or 5 give event 2,
                        // and anything else gives no event. If an event was rolled while
                        // barWidth was still random (2), it is forced on.
                        int roll;
                        pitchType = (roll = randomRange(0, 9)) == 1 ? 1 : roll % 5 == 0 ? 2 : 0;
                        if (pitchType != 0 && barWidth == 2) {
                            barWidth = 1;
                        }
                    }
                    if (barWidth == 2) {
                        barWidth = randomRange(0, 1);
                    }
                    // kitChoice 0..3 packs one variant bit per side. The /2 gives side 0 and
                    // the %2 gives side 1, so 2 gives variants 1 and 0, and 3 gives 1 and 1.
                    loadTeam(0, matchSides[0], kitChoice / 2);
                    loadTeam(1, matchSides[1], kitChoice % 2);
                }
                // Confirm is 256, or 8192 unless returning to the options screen. If neither is
                // held, 4096 goes back: to the options screen when called from there, to 104 in
                // free play, or to settingsReturnState otherwise.
                if (!isActionPressed(256) && (settingsReturnState == 120 || !isActionPressed(8192))) {
                    if (isActionPressed(4096)) {
                        if (settingsReturnState == 120) {
                            setMenuState(settingsReturnState);
                            return;
                        }
                        setMenuState(competitionType == 0 ? 104 : settingsReturnState);
                        return;
                    }
                    break;
                }
                if (settingsReturnState == 120) {
                    setMenuState(settingsReturnState);
                    return;
                }
                if (competitionType == 0) {
                    setMenuState(107);
                } else {
                    setMenuState(103);
                }
                // Minutes become milliseconds, so a limit of 5 gives 300000.
                matchLengthMs = matchLengths[matchLengthIndex] * 60 * 1000;
                if (competitionType == 0) {
                    // In free play extra time and penalties are on only when extraTimeOption resolved to 0.
                    penaltiesEnabled = extraTimeEnabled = extraTimeOption == 0;
                    return;
                }
                break;
            case 103:
                if (competitionType == 1 || competitionType == 2) {
                    if (isActionPressed(2048) && competitionIndex != 0) {
                        seatListShown = !seatListShown;
                        textX = 136;
                        if (seatListShown) {
                            seatPicked = false;
                            markedSelection = -1;
                            selectedIndex = 0;
                            seatListTop = 0;
                            offsetCol = 0;
                        }
                    }
                    // && binds tighter here, so this reads as 8192 held, or 256 held while
                    // competitionIndex is 0.
                    if (isActionPressed(8192) || isActionPressed(256) && competitionIndex == 0) {
                        if (competitionIndex == 0) {
                            initSlots(false, 32);
                            setMenuState(competitionIndex > 3 ? 122 : 111);
                            return;
                        }
                        if (seatsFilled == entrantCount) {
                            matchSides[0] = playerSeat;
                            setMenuState(competitionIndex > 3 ? 122 : 111);
                        } else {
                            // On the first draw in detail view, the player's picked team is
                            // placed on a random seat. That seat becomes playerSeat before the
                            // rest are drawn.
                            if (seatsFilled == 0 && seatListShown && !seatPicked) {
                                playerSeat = randomRange(0, entrantCount - 1);
                                seatTeams[playerSeat] = (byte) markedSelection;
                                seatsFilled++;
                            }
                            initSlots(true, entrantCount);
                            markedSelection = -1;
                            if (!seatListShown) {
                                seatListShown = true;
                            }
                        }
                    }
                }
                if (isActionPressed(256)) {
                    needsRedraw = true;
                    if (competitionType != 1 && competitionType != 2) {
                        // pickCells keeps one row/column pair per pick (indices 0-1 and 2-3). The
                        // back action can then restore the cursor for the earlier pick.
                        pickCells[activeSlot * 2] = cursorRow;
                        pickCells[activeSlot * 2 + 1] = cursorCol;
                        matchSides[activeSlot] = teamGrid[cursorRow][cursorCol];
                        if (activeSlot == 0) {
                            activeSlot++;
                            cursorCol = matchSides[0] == 0 ? 1 : 0;
                            cursorRow = 0;
                            pickCells[2] = cursorRow;
                            pickCells[3] = cursorCol;
                            matchSides[1] = teamGrid[cursorRow][cursorCol];
                            loadTeam(activeSlot, matchSides[1], 0);
                            return;
                        }
                        kitChoice = 0;
                        // When both sides chose the same kind, side 1 gets variant 1
                        // (kitChoice 1 gives 0 and 1), so the two sides differ.
                        if (kitColors[0] == kitColors[1]) {
                            kitChoice = 1;
                            loadTeam(1, matchSides[1], 1);
                        }
                        setMenuState(104);
                        return;
                    }
                    // Entrants are listed four per row up to tournament 3, and half the field per
                    // row after that. The index is row * rowWidth + column. For example, 32
                    // entrants, row 1 and column 5 give 21.
                    int rowWidth = competitionIndex <= 3 ? 4 : entrantCount >> 1;
                    if (seatListShown) {
                        if (markedSelection == -1) {
                            markedSelection = selectedIndex * rowWidth + offsetCol;
                            seatPicked = true;
                        } else {
                            swapEntrants((byte) markedSelection, (byte) (selectedIndex * rowWidth + offsetCol));
                        }
                    } else {
                        seatListShown = true;
                        markedSelection = teamGrid[cursorRow][cursorCol];
                        selectedIndex = 0;
                        seatPicked = false;
                    }
                    loadLongNames();
                    return;
                }
                if (isActionPressed(4096)) {
                    seatListShown = false;
                    needsRedraw = true;
                    if (activeSlot > 0) {
                        activeSlot--;
                        cursorRow = pickCells[activeSlot * 2];
                        cursorCol = pickCells[activeSlot * 2 + 1];
                        loadTeam(activeSlot, teamGrid[cursorRow][cursorCol], 0);
                        return;
                    }
                    setMenuState(competitionType == 0 ? 101 : 102);
                    return;
                }
                // 85 combines the 64, 16, 4 and 1 direction bits. 68 below combines only 64 and 4.
                if (isActionPressed(85)) {
                    if (seatListShown) {
                        if (competitionIndex <= 3) {
                            selectedIndex = adjustIndex(64, 4, selectedIndex, entrantCount >> 2, false);
                            seatListTop = selectedIndex * 4;
                            offsetCol = adjustIndex(1, 16, offsetCol, 4, true);
                            return;
                        }
                        selectedIndex = adjustIndex(64, 4, selectedIndex, 2, true);
                        if (isActionPressed(68)) {
                            seatListTop = selectedIndex * (entrantCount >> 1) + seatListTop % (entrantCount >> 1);
                        }
                        if (isActionPressed(1) && seatListTop == offsetCol + selectedIndex * (entrantCount >> 1)) {
                            seatListTop--;
                            // Row r holds indices r * half to (r + 1) * half - 1. Stepping outside
                            // wraps within the same row, so with half 16, row 1 wraps between 16
                            // and 31.
                            if (seatListTop < selectedIndex * (entrantCount >> 1)) {
                                seatListTop = (selectedIndex + 1) * (entrantCount >> 1) - 1;
                            }
                        } else if (isActionPressed(16) && (seatListTop == offsetCol + selectedIndex * (entrantCount >> 1) - 3 || seatListTop == offsetCol + selectedIndex * (entrantCount >> 1) + 13)) {
                            seatListTop++;
                            if (seatListTop > (selectedIndex + 1) * (entrantCount >> 1) - 1) {
                                seatListTop = selectedIndex * (entrantCount >> 1);
                            }
                        }
                        offsetCol = adjustIndex(1, 16, offsetCol, entrantCount >> 1, true);
                        return;
                    }
                    if (activeSlot < 2) {
                        needsRedraw = true;
                        if (isActionPressed(4)) {
                            // The column wraps between cursorColMin and cursorColMax. If the
                            // current row is empty (-1) or locked in the new column, the cursor
                            // falls back to row 0, which must hold a usable entry.
                            if (++cursorCol > cursorColMax) {
                                cursorCol = cursorColMin;
                            }
                            if (teamGrid[cursorRow][cursorCol] == -1 || isLocked(teamGrid[cursorRow][cursorCol])) {
                                cursorRow = 0;
                            }
                        } else if (isActionPressed(64)) {
                            if (--cursorCol < cursorColMin) {
                                cursorCol = cursorColMax;
                            }
                            if (teamGrid[cursorRow][cursorCol] == -1 || isLocked(teamGrid[cursorRow][cursorCol])) {
                                cursorRow = 0;
                            }
                        } else if (isActionPressed(1)) {
                            if (cursorRow > 0) {
                                cursorRow--;
                            }
                        } else if (isActionPressed(16) && cursorRow < 3 && teamGrid[cursorRow + 1][cursorCol] != -1 && !isLocked(teamGrid[cursorRow + 1][cursorCol])) {
                            cursorRow++;
                        }
                        loadTeam(activeSlot, teamGrid[cursorRow][cursorCol], 0);
                        matchSides[activeSlot] = teamGrid[cursorRow][cursorCol];
                        return;
                    }
                }
                break;
            case 104:
                if (isActionPressed(8448)) {
                    // The fixed side colours are 0x4444FF and 0xFFFF00. Each has a shade derived
                    // from it.
                    homeRadarColor = 4474111;
                    homeRadarShade = offsetColor(homeRadarColor);
                    awayRadarColor = 16776960;
                    awayRadarShade = offsetColor(awayRadarColor);
                    if (!shootoutMode && !quickMatch) {
                        if (competitionType == 0) {
                            setMenuState(102);
                        } else {
                            setMenuState(107);
                        }
                    } else {
                        gameMode = 0;
                        firstPlayer = randomRange(0, 1);
                        setScreenState(6);
                    }
                    // Both the line-up order and the squad order restart as the identity 0..15.
                    for (int k = 0; k < 16; k++) {
                        lineupOrder[k] = squadOrder[k] = (byte) k;
                    }
                    // substitutionsLeft 3 is set right after clearing. This means recorded substitutions are wiped
                    // only once per setup, even if this path runs again.
                    if (substitutionsLeft != 3) {
                        for (int k = 0; k < substitutedPlayers.length; k++) {
                            substitutedPlayers[k] = -1;
                        }
                    }
                    substitutionsLeft = 3;
                    substitutionsLeftAtRestart = 3;
                    substitutionPending = false;
                    announceSubstitutions = false;
                    substitutionsLeftAnnounced = substitutionsLeftAtRestart;
                    return;
                }
                if (isActionPressed(4096)) {
                    if (competitionType == 0) {
                        setMenuState(quickMatch ? 101 : 103);
                        return;
                    }
                    if (competitionType != 1 && competitionType != 2) {
                        break;
                    }
                    setMenuState(116);
                    return;
                }
                if (isActionPressed(68)) {
                    int arrangement;
                    if (isActionPressed(64)) {
                        arrangement = kitChoice - 1;
                        kitChoice = arrangement;
                    } else {
                        arrangement = kitChoice + 1;
                        kitChoice = arrangement;
                    }
                    // Stepping left or right wraps kitChoice through 0..3. In tournaments
                    // matchSides hold seat numbers, so they go through seatTeams to get the
                    // team. In free play they are already team ids.
                    kitChoice = wrapIndex(arrangement, 4);
                    loadTeam(0, competitionType == 0 ? matchSides[0] : seatTeams[matchSides[0]], kitChoice / 2);
                    loadTeam(1, competitionType == 0 ? matchSides[1] : seatTeams[matchSides[1]], kitChoice % 2);
                    return;
                }
                break;
            case 105:
                if (isActionPressed(4096)) {
                    setMenuState(openedFromMatch ? 3 : 107);
                    markedLineupRow = -1;
                    lineupScroll = 0;
                }
                // When lineupHintShown is set, the first key other than 256 only dismisses the intro.
                // This does not apply when the screen was opened from a game.
                if (anyKeyPressed() && !isActionPressed(256) && lineupHintShown && !openedFromMatch) {
                    lineupHintShown = false;
                    selectedIndex = 0;
                    needsRedraw = true;
                } else if (isActionPressed(16)) {
                    // This list has 16 entries with 11 visible rows, so lineupScroll ranges over
                    // 0..5 (16 - 11). It wraps in step with selection, just as the main menu does.
                    if (selectedIndex == lineupScroll + 11 - 1) {
                        if (lineupScroll == 5) {
                            lineupScroll = 0;
                        } else {
                            lineupScroll++;
                        }
                    }
                    selectedIndex = wrapIndex(++selectedIndex, 16);
                    needsRedraw = true;
                    textX = 176;
                } else if (isActionPressed(1)) {
                    if (selectedIndex == lineupScroll) {
                        if (lineupScroll == 0) {
                            lineupScroll = 5;
                        } else {
                            lineupScroll--;
                        }
                    }
                    selectedIndex = wrapIndex(--selectedIndex, 16);
                    needsRedraw = true;
                    textX = 176;
                }
                // This reads as (8192 held and not opened from a game) or 256 held. During the
                // intro, or with 8192, the match starts; otherwise 256 edits the order.
                if (isActionPressed(8192) && !openedFromMatch || isActionPressed(256)) {
                    if (isActionPressed(256) && (!lineupHintShown || openedFromMatch)) {
                        // A first 256 press marks the source slot, and a press on another slot
                        // swaps the two. Pressing the same slot again clears the mark.
                        if (markedLineupRow == -1) {
                            markedLineupRow = selectedIndex;
                        } else if (markedLineupRow != selectedIndex) {
                            placeUnit(markedLineupRow, selectedIndex);
                            markedLineupRow = -1;
                        } else if (markedLineupRow == selectedIndex) {
                            markedLineupRow = -1;
                            needsRedraw = true;
                        }
                        needsRedraw = true;
                    } else {
                        gameMode = 0;
                        markedLineupRow = -1;
                        lineupScroll = 0;
                        // Entering round 3 or later of tournament 3 on the first leg clears
                        // columns 5 and 6 of every group member's stats. That covers entrantCount
                        // / 4 groups of four.
                        if (competitionIndex == 3 && round >= 3 && !secondLeg) {
                            for (int group = 0; group < entrantCount / 4; group++) {
                                for (int member = 0; member < 4; member++) {
                                    standings[group * 4 + member][5] = 0;
                                    standings[group * 4 + member][6] = 0;
                                }
                            }
                        }
                        setScreenState(6);
                    }
                }
                // 512 cancels a pending swap without leaving the screen.
                if (isActionPressed(512) && markedLineupRow >= 0) {
                    markedLineupRow = -1;
                    needsRedraw = true;
                    return;
                }
                break;
            case 106:
                if (isActionPressed(8448)) {
                    ratingsView = false;
                    ratingsTeam = 0;
                    for (int k = 0; k < 16; k++) {
                        lineupOrder[k] = (byte) k;
                        if (k < substitutedPlayers.length) {
                            substitutedPlayers[k] = -1;
                        }
                    }
                    substitutionsLeft = 3;
                    substitutionsLeftAtRestart = 3;
                    substitutionsLeftAnnounced = substitutionsLeftAtRestart;
                    if (competitionType == 0) {
                        setMenuState(101);
                        // records hold wins, draws and losses per team
                        if (GameState.homeTeam.score > GameState.awayTeam.score && teamRecords[3 * matchSides[0]] < 255) {
                            teamRecords[3 * matchSides[0]]++;
                        } else if (GameState.homeTeam.score == GameState.awayTeam.score && teamRecords[3 * matchSides[0] + 1] < 255) {
                            teamRecords[3 * matchSides[0] + 1]++;
                        } else if (teamRecords[3 * matchSides[0] + 2] < 255) {
                            teamRecords[3 * matchSides[0] + 2]++;
                        }
                    } else {
                        if (GameState.homeTeam.score > GameState.awayTeam.score) {
                            // playerResult is 3 for a win, 2 for a draw and 1 for a loss. The index
                            // 3 - playerResult then selects record byte 0, 1 or 2, which matches the
                            // wins, draws, losses layout. A win for team 4 updates teamRecords[12].
                            playerResult = 3;
                        } else if (GameState.homeTeam.score == GameState.awayTeam.score) {
                            playerResult = 2;
                        } else {
                            playerResult = 1;
                        }
                        if (rivalRatingShifts == null) {
                            rivalRatingShifts = new byte[10];
                        }
                        // In round 0 each tendency starts at -100, 0 or 100. Later rounds fold in
                        // a new shift as a running average weighted by round. For example, round
                        // 2, old 50 and shift 1 give (100 + 100) / 3 = 66. With shifts in -1..1
                        // and old values in -100..100, the result stays within -100..100 and fits
                        // a byte.
                        for (int k = 0; k < 10; k++) {
                            if (round == 0) {
                                rivalRatingShifts[k] = (byte) (randomRange(-1, 1) * 100);
                            } else {
                                byte shift = (byte) randomRange(-1, 1);
                                rivalRatingShifts[k] = (byte) ((shift * 100 + rivalRatingShifts[k] * round) / (round + 1));
                            }
                        }
                        // In tournaments the record is kept against the team seated in the
                        // player's slot, not against the slot number.
                        if (teamRecords[3 * seatTeams[matchSides[0]] + 3 - playerResult] < 255) {
                            teamRecords[3 * seatTeams[matchSides[0]] + 3 - playerResult]++;
                        }
                        if (competitionType == 1) {
                            playCupRound();
                            // For tournament 3 the round and leg advance in this order: 0, 1, 2, 2
                            // second leg, 1 second leg, 0 second leg, 3, 3 second leg, 4, 4 second
                            // leg, 5, 5 second leg, 6, 7. So the second leg of rounds 0 to 2 is
                            // played in reverse before round 3 starts.
                            if (competitionIndex == 3) {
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
                            // With bracketLayout 1, round 3 is skipped, so play goes from round 2
                            // straight to round 4.
                            if (round == 3 && bracketLayout == 1) {
                                round++;
                            }
                        } else {
                            round++;
                            playLeagueRound();
                        }
                    }
                    if (competitionType == 1) {
                        setMenuState(115);
                    } else if (competitionType == 2) {
                        unlockPending = true;
                        setMenuState(122);
                    } else {
                        setMenuState(101);
                    }
                    accessSaveRecord(true);
                }
                if (isActionPressed(2048) && !shootoutMode) {
                    ratingsView = !ratingsView;
                }
                if (ratingsView) {
                    ratingsTeam = adjustIndex(64, 4, ratingsTeam, 2, true);
                }
                if (isActionPressed(68) && ratingsView || isActionPressed(2048) && !shootoutMode) {
                    scrollY = 148;
                    return;
                }
                break;
            case 107:
                if (isActionPressed(2048)) {
                    showHelp = !showHelp;
                }
                if (isActionPressed(12544)) {
                    if (tacticPreset == 2) {
                        GameState.homeTeam.attackBias = customAttackBias;
                        GameState.homeTeam.defenseBias = customDefenseBias;
                    } else {
                        // Levels 0..10 map to biases of -10..10 in steps of 2. For example,
                        // attackLevel 7 gives attackBias -4, and defenseLevel 7 gives defenseBias
                        // 4. Preset 2 uses the custom values instead.
                        GameState.homeTeam.attackBias = (5 - attackLevel) << 1;
                        GameState.homeTeam.defenseBias = (defenseLevel - 5) << 1;
                    }
                    if (isActionPressed(8448) && !openedFromMatch) {
                        setMenuState(openedFromMatch ? 3 : 105);
                        if (!openedFromMatch) {
                            lineupHintShown = true;
                        }
                    } else if (isActionPressed(4096)) {
                        setMenuState(openedFromMatch ? 3 : competitionType == 0 ? 102 : 104);
                    }
                }
                if (selectedIndex == 0 && isActionPressed(68)) {
                    int style;
                    if (isActionPressed(4)) {
                        style = homeFormation + 1;
                        homeFormation = style;
                    } else {
                        style = homeFormation - 1;
                        homeFormation = style;
                    }
                    homeFormation = wrapIndex(style, formationCount);
                    GameState.homeTeam.setFormation(homeFormation);
                    needsRedraw = true;
                }
                if (selectedIndex == 1) {
                    // Presets 0..4 run from fully defensive (10/0) to fully offensive (0/10). Each
                    // pair sums to 10.
                    tacticPreset = adjustIndex(64, 4, tacticPreset, 5, false);
                    if (tacticPreset == 4) {
                        defenseLevel = 0;
                        attackLevel = 10;
                    } else if (tacticPreset == 3) {
                        defenseLevel = 3;
                        attackLevel = 7;
                    } else if (tacticPreset == 2) {
                        attackLevel = 5;
                        defenseLevel = 5;
                    } else if (tacticPreset == 1) {
                        defenseLevel = 7;
                        attackLevel = 3;
                    } else if (tacticPreset == 0) {
                        defenseLevel = 10;
                        attackLevel = 0;
                    }
                }
                if (selectedIndex == 2) {
                    if (isActionPressed(4) && attackLevel < 10) {
                        attackLevel++;
                    } else if (isActionPressed(64) && attackLevel > 0) {
                        attackLevel--;
                    }
                    // Editing either level sets the other so the two always sum to 10.
                    defenseLevel = 10 - attackLevel;
                } else if (selectedIndex == 3) {
                    if (isActionPressed(4) && defenseLevel < 10) {
                        defenseLevel++;
                    } else if (isActionPressed(64) && defenseLevel > 0) {
                        defenseLevel--;
                    }
                    attackLevel = 10 - defenseLevel;
                }
                selectedIndex = adjustIndex(1, 16, selectedIndex, 2, true);
                return;
            case 110:
                selectedIndex = adjustIndex(1, 16, selectedIndex, 2, true);
                if (isActionPressed(4096)) {
                    setMenuState(129);
                    return;
                }
                if (isActionPressed(8448)) {
                    if (selectedIndex == 0) {
                        if (competitionIndex <= 3) {
                            // League size is 16 for tournament 2 and 32 otherwise. Knockout size
                            // is 32 for bracketLayout 0 and 16 for bracketLayout 1.
                            entrantCount = competitionIndex == 2 ? 16 : 32;
                            resetCup();
                            knockoutStage = false;
                            secondLeg = false;
                            setMenuState(102);
                        } else {
                            newLeague = true;
                            seasonOutcome = 3;
                            entrantCount = 32 - bracketLayout * 16;
                            allocateLeague();
                            buildLeagueSchedule();
                            resetLeagueTables();
                            clearSlots();
                            setMenuState(123);
                        }
                        settingsReturnState = 110;
                        clearPlayerStats();
                        return;
                    }
                    if (hasSavedGame && round >= 0) {
                        setMenuState(114);
                        loadTeam(0, seatTeams[playerSeat], 0);
                        return;
                    }
                }
                break;
            case 111:
                // find this round's opponent of the player's slot
                if (round == 0) {
                    opponentSeat = playerSeat + (playerSeat % 2 == 0 ? 1 : -1);
                } else if (round == 1) {
                    if (playerSeat % 4 / 2 == 0) {
                        opponentSeat = (byte) (playerSeat + 2);
                    } else {
                        opponentSeat = (byte) (playerSeat - 2);
                    }
                } else if (round == 2) {
                    opponentSeat = (byte) ((playerSeat >> 2) * 4 + 3 - playerSeat % 4);
                } else if (round < 7) {
                    if (eliminated && (competitionIndex != 3 || competitionIndex == 3 && !secondLeg)) {
                        setMenuState(112);
                        return;
                    }
                    // locate the player in the round's pairing list; the partner entry is the opponent
                    int index;
                    // This searches the first bracketGeometry[7 - round] entries from offset round -
                    // 3. Entries are stored in pairs, so an even index pairs with the next entry
                    // and an odd index with the one before. The player's slot must be in the list,
                    // or the partner is read past its end.
                    for (index = 0; index < bracketGeometry[7 - round] && bracket[bracketRoundStarts[round - 3] + index] != playerSeat; index++) {}
                    opponentSeat = bracket[bracketRoundStarts[round - 3] + index + (index % 2 == 0 ? 1 : -1)];
                } else if (round == 8) {
                    if (playerResult == 1) {
                        setMenuState(112);
                        return;
                    }
                    // A round of -1 marks a finished tournament. The continue check in state 110
                    // needs round >= 0, so a finished tournament cannot be resumed.
                    round = -1;
                    setMenuState(113);
                    recordTrophy();
                    accessSaveRecord(true);
                    syncLockedTeams(true);
                    return;
                }
                matchSides[1] = opponentSeat;
                loadTeam(1, seatTeams[matchSides[1]], 0);
                setMenuState(114);
                return;
            case 112:
                if (isActionPressed(8448)) {
                    setMenuState(101);
                    return;
                }
                break;
            case 113:
                if (isActionPressed(8448)) {
                    // With unlockPending set, the first confirm only sets unlockShown and returns. Leaving the
                    // screen takes a second press, which also clears both flags.
                    if (!unlockShown && unlockPending) {
                        unlockShown = true;
                        return;
                    }
                    int slot = competitionIndex;
                    // trophies hold two bytes per tournament: a won flag and the winning team.
                    // Progress is saved under a record name per tournament, such as cl_sav3.
                    trophies[slot * 2] = 1;
                    trophies[slot * 2 + 1] = seatTeams[matchSides[0]];
                    lastTrophy = slot;
                    tempBuffer = null;
                    setMenuState(competitionIndex <= 3 ? 101 : 123);
                    persistCompetition(true, new StringBuffer().append("cl_sav").append(competitionIndex).toString());
                    trophyActor = null;
                    unlockShown = false;
                    unlockPending = false;
                    hintLines = null;
                    return;
                }
                break;
            case 114:
            case 126:
                // 3840 combines the 2048, 1024, 512 and 256 bits. The info tabs 0..3 only open
                // once a round has been played or during the second leg.
                if (isActionPressed(3840) && (round > 0 || secondLeg)) {
                    rankingTab = ++rankingTab % 4;
                    offsetCol = 0;
                }
                if (isActionPressed(8448)) {
                    if (state == 114) {
                        if (competitionType == 1) {
                            // Extra time and penalties are on in the knockouts, from round 3. Tournament 3
                            // has them only in the second leg or in round 6.
                            extraTimeEnabled = penaltiesEnabled = round > 2 && (competitionIndex != 3 || secondLeg || round == 6);
                            // From round 7 the flow goes through state 111 with round 8 to settle
                            // the final result, without another match.
                            if (round == 7) {
                                round++;
                                setMenuState(111);
                            } else {
                                setMenuState(116);
                                buildCupFixtures();
                                knockoutStage = round >= 3;
                            }
                        } else if (round == (entrantCount >> 1) - 1) {
                            round++;
                            setMenuState(122);
                        } else {
                            setMenuState(116);
                            buildLeagueFixtures();
                        }
                        // The human takes seat 0 when playerAtHome is set. The other seat is always
                        // the remaining one.
                        GameState.fixtureHome = playerAtHome ? 0 : 1;
                        GameState.fixtureAway = 1 - GameState.fixtureHome;
                    } else {
                        rankingTab = 0;
                        setMenuState(eliminated ? 112 : 111);
                    }
                } else if (isActionPressed(4096) && state == 114) {
                    setMenuState(101);
                }
                if (rankingTab > 0) {
                    if (isActionPressed(1)) {
                        // The info list scrolls between rows 0 and 6.
                        offsetCol = offsetCol <= 0 ? 0 : --offsetCol;
                    } else if (isActionPressed(16)) {
                        offsetCol = offsetCol >= 6 ? 6 : ++offsetCol;
                    }
                    if (competitionIndex > 3) {
                        int previousSelection = selectedIndex;
                        selectedIndex = adjustIndex(64, 4, selectedIndex, 2, true);
                        if (previousSelection != selectedIndex) {
                            buildPlayerStats();
                            return;
                        }
                    }
                    break;
                }
                if (competitionType == 1) {
                    selectedIndex = adjustIndex(64, 4, selectedIndex, entrantCount >> 2, false);
                    return;
                }
                selectedIndex = adjustIndex(64, 4, selectedIndex, 2, true);
                offsetCol = adjustIndex(1, 16, offsetCol, (entrantCount >> 1) - 3, true);
                return;
            case 115:
                if (isActionPressed(8448)) {
                    selectedIndex = 0;
                    // The league shows the summary screen 126 once: on the first leg of round 3,
                    // or round 4 when bracketLayout is odd.
                    if (round == 3 + bracketLayout % 2 && competitionType == 1 && !secondLeg) {
                        setMenuState(126);
                        return;
                    }
                    unlockPending = true;
                    setMenuState(competitionType == 1 ? 111 : 114);
                    return;
                }
                break;
            case 116:
                if (isActionPressed(4096)) {
                    setMenuState(114);
                    return;
                }
                if (isActionPressed(8448)) {
                    // Each tournament match draws its net colour, coin side and event at
                    // random. It uses the same 1-in-10 and 2-in-10 event odds as free play. The
                    // event is enabled only when one was rolled.
                    netColor = randomRange(0, 3);
                    barHeight = randomRange(0, 1);
                    int eventRoll;
                    pitchType = (eventRoll = randomRange(0, 9)) == 1 ? 1 : eventRoll % 5 == 0 ? 2 : 0;
                    barWidth = pitchType > 0 ? 1 : 0;
                    setMenuState(104);
                    return;
                }
                break;
            case 119:
                if (isActionPressed(4352)) {
                    hintLines = null;
                    setMenuState(101);
                    return;
                }
                break;
            case 120:
                {
                    // During a match (gameMode 2 or 6) the item numbers shift by 2, so the banner
                    // and radar are not offered. The item count is 2 in a match, 4 when opened
                    // from a game, and 6 from the menu.
                    int inMatch = gameMode != 2 && gameMode != 6 ? 0 : 1;
                    int item = selectedIndex = adjustIndex(1, 16, selectedIndex, openedFromMatch ? inMatch != 0 ? 2 : 4 : 6, true);
                    if (gameMode == 2 || gameMode == 6) {
                        item += 2;
                    }
                    if (isActionPressed(68)) {
                        if (item == 0) {
                            bannerOption = !bannerOption;
                        } else if (item == 1) {
                            radarOption = !radarOption;
                        } else if (item == 2) {
                            soundOption = !soundOption;
                            // Turning sound off stops playback at once. Any exception from
                            // stopping is ignored so the toggle still takes effect.
                            if (!soundOption) {
                                try {
                                    releaseCurrentTrack();
                                } catch (Exception ignored) {}
                            }
                        }
                    }
                    if (isActionPressed(8448)) {
                        accessSaveRecord(true);
                        if (item < 3) {
                            setMenuState(openedFromMatch ? 3 : 101);
                        } else if (item == 3) {
                            setMenuState(121);
                        } else if (item == 4) {
                            setMenuState(125);
                        } else if (item == 5) {
                            // The setup screen is entered with settingsReturnState 120, so its confirm and
                            // back both return here.
                            setMenuState(102);
                            settingsReturnState = 120;
                        }
                    }
                    if (isActionPressed(4096)) {
                        accessSaveRecord(true);
                        if (openedFromMatch) {
                            setMenuState(3);
                            return;
                        }
                        setMenuState(101);
                        return;
                    }
                    break;
                }
            case 121:
                if (isActionPressed(4352)) {
                    setMenuState(120);
                    hintLines = null;
                    return;
                }
                break;
            case 122:
                if (round == entrantCount >> 1) {
                    sortLeagueTables();
                    byte firstRelegated = seatTeams[tableOrder[14]];
                    byte secondRelegated = seatTeams[tableOrder[15]];
                    byte playerTeam = seatTeams[playerSeat];
                    // The teams at tableOrder 14 and 15 trade places with those at 17 and 16.
                    // The player's team may have moved with them, so the player's seat is found
                    // again by matching the team. That seat is stored in both matchSides[0] and
                    // playerSeat.
                    seatTeams[tableOrder[14]] = seatTeams[tableOrder[17]];
                    seatTeams[tableOrder[15]] = seatTeams[tableOrder[16]];
                    seatTeams[tableOrder[17]] = firstRelegated;
                    seatTeams[tableOrder[16]] = secondRelegated;
                    for (int seat = 0; seat < entrantCount; seat++) {
                        if (playerTeam == seatTeams[seat]) {
                            matchSides[0] = seat;
                            playerSeat = seat;
                            break;
                        }
                    }
                    clearPlayerStats();
                    resetLeagueTables();
                    // resetLeagueTables clears the team strengths too, and the seats have changed teams
                    loadTeamStrengths();
                    round = 0;
                    seasonOutcome = 0;
                    newLeague = false;
                    // tablePosition 0 ends the tournament here. Positions 14/15 and 16/17 only
                    // choose the seasonOutcome text of the season screen (123).
                    if (tablePosition == 0) {
                        seasonOutcome = 1;
                        setMenuState(113);
                        recordTrophy();
                        // keeps the team the title unlocked, as after a cup
                        syncLockedTeams(true);
                        return;
                    }
                    if (tablePosition == 14 || tablePosition == 15) {
                        seasonOutcome = -1;
                    }
                    if (tablePosition == 16 || tablePosition == 17) {
                        seasonOutcome = 2;
                    }
                    setMenuState(123);
                    return;
                }
                if (round == 0) {
                    buildLeagueFixtures();
                    setMenuState(114);
                    return;
                }
                sortLeagueTables();
                setMenuState(115);
                return;
            case 124:
                if (isActionPressed(8448)) {
                    if (selectedIndex == 0) {
                        // quitKind 0 restarts to the menu, or to mode selection after
                        // gameMode 2. Main menu's last item sets quitKind to 1, which quits.
                        if (quitKind == 0) {
                            leaveMatch();
                            for (int k = 0; k < 16; k++) {
                                lineupOrder[k] = squadOrder[k] = (byte) k;
                                if (substitutionsLeft != 3 && k < substitutedPlayers.length) {
                                    substitutedPlayers[k] = -1;
                                }
                            }
                            nextState = gameMode == 2 ? 131 : 101;
                            openedFromMatch = false;
                            openedFromReplay = false;
                        } else {
                            shutdown();
                        }
                    } else {
                        setMenuState(openedFromMatch ? 3 : 101);
                    }
                }
                selectedIndex = adjustIndex(1, 16, selectedIndex, 2, true);
                break;
            case 125:
                if (isActionPressed(4352)) {
                    setMenuState(120);
                    trophyActor = null;
                    return;
                }
                break;
            case 129:
                selectedIndex = adjustIndex(1, 16, selectedIndex, 3, true);
                if (isActionPressed(8448)) {
                    round = 0;
                    // On page 0, selections 0..2 become tournaments 0..2, and only tournament 2
                    // uses bracketLayout 1. On page 1 they become 3..5. Tournament 3 is a cup,
                    // and 4 and 5 are 32-team leagues.
                    if (competitionPage == 0) {
                        competitionType = 1;
                        competitionIndex = selectedIndex;
                        bracketLayout = competitionIndex < 2 ? 0 : 1;
                    } else {
                        bracketLayout = 0;
                        competitionIndex = selectedIndex + 3;
                        if (selectedIndex == 0) {
                            competitionType = 1;
                        } else {
                            competitionType = 2;
                            entrantCount = 32;
                            tablePosition = 0;
                            allocateLeague();
                        }
                    }
                    hasSavedGame = false;
                    setMenuState(110);
                }
                if (isActionPressed(4096)) {
                    setMenuState(101);
                    return;
                }
                break;
            case 131:
                if (isActionPressed(8448)) {
                    loadTeam(0, 0, 0);
                    loadTeam(1, 1, 0);
                    // Selection 2 leaves GameState.matchVariant at its earlier value. That value
                    // still decides playerMode below.
                    if (selectedIndex == 2) {
                        gameMode = 2;
                    } else {
                        gameMode = 6;
                        GameState.tutorialPart = selectedIndex;
                    }
                    firstPlayer = randomRange(0, 1);
                    setScreenState(6);
                    if (GameState.tutorialPart == 0) {
                        GameState.playerMode = 2;
                        return;
                    }
                    GameState.playerMode = 1;
                    return;
                }
                if (isActionPressed(4096)) {
                    setMenuState(101);
                    return;
                }
                break;
            default:
                break;
        }
    }



	private static boolean textLocked;

	private static boolean pauseRequested;
	private static boolean resumePending;
	public static byte[][][] layoutTables;

	public static int topEdgeY;

	public static int animTick;

	// timer minutes
	public static int clockMinute;

  /**
   * Resets the shared per-screen counters on every transition, then does setup for the target
   * state. Steps that test the old state must run before the assignment to state below.
   */
  public static void setMenuState(int newState) {
    // Animation is kept running when entering or leaving state 3.
    if (state != 3 && newState != 3)
      resetAnim();
    // Tested before state is overwritten, so this runs only when leaving 103.
    if (state == 103) {
      attackLevel = 5;
      defenseLevel = 5;
      tacticPreset = 2;
    }
    GameState.homeTeam.aiMode = 2;
    GameState.awayTeam.aiMode = 6;
    state = newState;
    needsRedraw = true;
    markedSelection = 0;
    selectedIndex = 0;
    stateTicks = 0;
    offsetCol = 0;
    lineupScroll = 0;
    textX = 176;
    scrollY = 130;
    animTick = 0;
    seatListTop = 0;
    hintLines = null;
    // state already equals newState here, so cachedLabels survive only when entering 103.
    if (state != 103)
      cachedLabels = null;
    if (newState == 103) {
      if (competitionType != 0) {
        seatsFilled = 0;
        for (int i = 0; i < seatTeams.length; i++) {
          seatTeams[i] = -1;
          playerSeat = -2;
        }
      }
      seatListShown = false;
      cursorRow = 0;
      // Each competitionIndex opens the cursor on its own column range. A competitionIndex not listed leaves
      // cursorCol and cursorColMax as they were.
      if (competitionType == 0) {
        cursorCol = 0;
        cursorColMax = 31;
      } else if (competitionIndex == 3 || competitionIndex == 5) {
        cursorCol = 16;
        cursorColMax = 31;
      } else if (competitionIndex == 0) {
        cursorCol = 0;
        cursorColMax = 7;
      } else if (competitionIndex == 1 || competitionIndex == 4) {
        cursorCol = 40;
        cursorColMax = 55;
      } else if (competitionIndex == 2) {
        cursorCol = 32;
        cursorColMax = 39;
      }
      cursorColMin = cursorCol;
      activeSlot = 0;
      // Both sides start on the same block entry, taken from row 0 at the starting column.
      matchSides[0] = matchSides[1] = teamGrid[cursorRow][cursorCol];
      loadTeam(activeSlot, matchSides[0], 0);
      return;
    } else if (newState == 124 || newState == 53) {
      selectedIndex = 1;
      return;
    } else if (newState == 106) {
      scrollY = 148;
      int j = goalCount;
      // each entry is 6 bytes; count goals (offset 1) and assists (offset 5) per side
      for (int i = 0; i < j; i++)
        if (goalRecords[i * 6] == goalRecords[i * 6 + 2] && goalRecords[i * 6 + 1] < 11 && goalRecords[i * 6 + 5] < 11)
          if (goalRecords[i * 6] == 0) {
            // Career totals change only outside competitionType 0; the per-match player counts below
            // always change.
            if (competitionType != 0) {
              careerGoalsFor++;
              squadGoals[goalRecords[i * 6 + 1]]++;
              // An assist value of 0 or -1 credits nobody, so slot 0 can never receive an assist.
              if (goalRecords[i * 6 + 5] != -1 && goalRecords[i * 6 + 5] != 0)
                squadAssists[goalRecords[i * 6 + 5]]++;
            }
            GameState.homeTeam.players[goalRecords[i * 6 + 1]].goals++;
            if (goalRecords[i * 6 + 5] != -1 && goalRecords[i * 6 + 5] != 0)
              GameState.homeTeam.players[goalRecords[i * 6 + 5]].assists++;
          } else {
            if (competitionType != 0)
              careerGoalsAgainst++;
            GameState.awayTeam.players[goalRecords[i * 6 + 1]].goals++;
            if (goalRecords[i * 6 + 5] != -1 && goalRecords[i * 6 + 5] != 0)
              GameState.awayTeam.players[goalRecords[i * 6 + 5]].assists++;
          }
      for (int i = 0; i < 2; i++)
        for (int k = 0; k < 11; k++) {
          GameState gs = i == 0 ? GameState.homeTeam : GameState.awayTeam;
          // matchLengths[matchLengthIndex] must be at least 2, or l is 0 and the divisions throw
          // ArithmeticException.
          int l = matchLengths[matchLengthIndex] / 2;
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
          if (competitionType != 0 && i == 0)
            squadRatings[k] = (short) ((gs.players[k].rating * 100 + squadRatings[k] * round) / (round + 1));
        }
      // 7 after a home win, 5 after a loss, 6 after a draw.
      substituteRating = 6 + (GameState.homeTeam.score > GameState.awayTeam.score ? 1 : (GameState.homeTeam.score < GameState.awayTeam.score ? -1 : 0));
      return;
    } else if (newState == 114 || newState == 126) {
      // The save is skipped only when round is 7 and competitionIndex is 3 or less. The key is
      // "cl_sav" followed by competitionIndex.
      if (newState == 114 && (round != 7 || competitionIndex > 3))
        persistCompetition(true, new StringBuffer().append("cl_sav").append(competitionIndex).toString());

      buildPlayerStats();
      rankingTab = 0;
      if (competitionType == 1) {
        playerGroup = playerSeat >> 2;
        selectedIndex = playerGroup;
        return;
      }
      // Outside the cup, the high bits pick the division and the low 4 bits give the column. For
      // example, 53 gives playerGroup 3 and offsetCol 5.
      playerGroup = playerSeat >> 4;
      selectedIndex = playerGroup;
      offsetCol = (round == 0 ? playerSeat : tablePosition) % 16;
      return;
    } else if (newState == 101) {
      selectedIndex = lastMainMenuRow;
      shootoutMode = false;
      unlockPending = false;
      competitionType = 0;
      GameState.matchMinute = 0;
      GameState.half = 1;
      return;
    } else if (newState == 130) {
      bannerFrame = 0;
      return;
    } else if (newState == 125) {
      // A fresh buffer is allocated on every entry into 125.
      tempBuffer = new int[2886];
      if (lastTrophy == 0) {
        Sprite.buildPalette(0, -3, 0, 0, 0, false, -1);
        return;
      }
      selectedIndex = lastTrophy;
      // trophies holds two bytes per competition; the second is the winning team.
      loadTeam(0, trophies[selectedIndex * 2 + 1], 0);
      return;
    } else if (newState == 104 && competitionType != 0) {
      kitChoice = 0;
      loadTeam(0, seatTeams[matchSides[0]], kitChoice / 2);
      loadTeam(1, seatTeams[matchSides[1]], kitChoice % 2);
      // If both sides load the same kit, the away side switches to its variant 1.
      if (kitColors[0] == kitColors[1]) {
        kitChoice = 1;
        loadTeam(1, seatTeams[matchSides[1]], 1);
        return;
      }
    } else if (newState == 102 || newState == 120) {
      accessSaveRecord(false);
      return;
    } else if (newState == 110) {
      eliminated = false;
      persistCompetition(false, new StringBuffer().append("cl_sav").append(competitionIndex).toString());
      return;
    } else if (newState == 113) {
      // pick the team unlocked by the lowest pending bit
      for (int i = 0; i < 32; i++)
        if ((lockedTeams & 1 << i) != 0) {
          // Bonus team ids start at 44 for bit 0.
          unlockedTeam = i + 44;
          break;
        }
      unlockPending = true;
      if (lockedTeams == 0)
        unlockPending = false;
      // Every pending bit moves up one place and only 9 bits are kept, so any value reaches 0
      // after at most nine entries. On 0 nothing is found and unlockedTeam keeps its last value.
      lockedTeams = lockedTeams << 1 & 0x1ff;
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
  private static int adjustIndex(int first, int second, int index, int size, boolean redraw) {
    if (isActionPressed(first) || isActionPressed(second)) {
      index = wrapIndex(isActionPressed(first) ? --index : ++index, size);
      needsRedraw = redraw ? true : needsRedraw;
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
    String traitText = "";
    // The low 5 bits of a lineupOrder entry are the unit id. A bench slot marked 43+i still maps to
    // unit 11+i, since 43 & 31 = 11.
    int entryIndex = 0x1f & lineupOrder[selectedIndex];
    drawArrowPair(10, 109, 74, 0);
    if (needsRedraw) {
      needsRedraw = false;
      drawNamedBox(35, 31, teamNames[0], 1, 1, false, true);
      if (crestSheet != null)
        drawFramedTeamIcon(screenGraphics, competitionType == 0 ? matchSides[0] : seatTeams[matchSides[0]], 42, 23);
      else
        drawSideIcon(0, 42, 23);
      int y = 41 + 15;
      drawBevelRect(-2, 41, 92, 144, 0, panelColor, 1);
      drawTextById(screenGraphics, 334, 3, 45, 2, 0, 1);
      drawTextById(screenGraphics, 140, 12, 45, 2, 0, 1);
      drawTextById(screenGraphics, 332, 74, 45, 2, 0, 1);
      screenGraphics.setColor(0xFFFFFF);
      screenGraphics.drawLine(0, 53, 89, 53);
      // Eleven rows are shown from lineupScroll; rows past index 10 are filled blank.
      for (int i = lineupScroll; i < lineupScroll + 11; i++) {
        screenGraphics.setClip(0, 0, 176, 204);
        if (i > 10) {
          screenGraphics.setColor(11785585);
          screenGraphics.fillRect(-2, y - 3, 92, 144 - y + 3 + 41);
        } else if (GameState.homeTeam.players[i].dismissed == 1) {
          screenGraphics.setColor(7566195);
          screenGraphics.fillRect(-2, y - 2, 92, 11);
        }
        if (state == 105) {
          if (i == markedLineupRow) {
            screenGraphics.setColor(16736768);
            screenGraphics.fillRect(-2, y - 2, 92, 11);
          }
          if (i == selectedIndex && (!lineupHintShown || openedFromMatch)) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, y - 3, 90, 12);
            screenGraphics.setColor(16753664);
            screenGraphics.fillRect(1, y - 2, 89, 11);
          }
        }
        int unitId = 0x1f & lineupOrder[i];
        drawText(screenGraphics, squadPlayerNames[0][unitId], 13, y, 2, 0, i == selectedIndex && (!lineupHintShown || openedFromMatch) ? 1 : 0);
        textBuffer.delete(0, textBuffer.length());
        if (i < 11) {
          // Units outside the first 11 always show 99. For others, fatigue 60 shows 99-30 = 69.
          int healthPercent = 99 - (lineupOrder[i] > 10 ? 0 : clamp(GameState.homeTeam.players[i].fatigue, 0, 99) >> 1);
          if (healthPercent < 10)
              textBuffer.append('0');
          textBuffer.append(healthPercent);
          textBuffer.append("%");
        } else {
          textBuffer.append("--");
          textBuffer.append("%");
        }
        drawText(screenGraphics, textBuffer.toString(), 74, y, 2, 0, i == selectedIndex && (!lineupHintShown || openedFromMatch) ? 1 : 0);

        screenGraphics.setClip(2, y - 1, 11, 9);
        screenGraphics.setClip(2, y - 1, 8, 8);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(2, y - 1, 8, 8);
        // the icon sheet holds four 8-pixel icons stacked vertically
        byte iconType = playerRecords[0 + unitId * 12 + 4];
        if (iconType == 0) {
          screenGraphics.drawImage(iconImage, 2, y - 1, Graphics.TOP | Graphics.LEFT);
        } else if (iconType == 1) {
          screenGraphics.drawImage(iconImage, 2, y - 1 - 8, Graphics.TOP | Graphics.LEFT);
        } else if (iconType == 2) {
          screenGraphics.drawImage(iconImage, 2, y - 1 - 16, Graphics.TOP | Graphics.LEFT);
        } else {
          screenGraphics.drawImage(iconImage, 2, y - 1 - 24, Graphics.TOP | Graphics.LEFT);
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
      drawText(screenGraphics, formationLabels[0], 135, 46, 2, 1, 1);
      setPanelBounds(83, 31, 101, 70);
      formationPitch.drawParts(screenGraphics, 0, 96, 55, 0, 0, 0);
      drawFormation();
      drawHexStats(bitMask, 135, 128, 23, selectedIndex == 0 || selectedIndex == 11);
      int selectedBase = 0 + entryIndex * 12;
      // markedLineupRow -1 means no marked unit. Otherwise its shape is drawn first, in green, under the
      // selected one.
      if (markedLineupRow != -1) {
        int markedBase = 0 + (0x1f & lineupOrder[markedLineupRow]) * 12;
        drawPolygonShape(135, 128, 5, playerRecords, markedBase, 2, 65280);
      }
      drawPolygonShape(135, 128, 5, playerRecords, selectedBase, 1, markedLineupRow != -1 ? 16753664 : 65280);
      String positionText = getString(346);
      for (int i = 0; i < 4; i++) {
        if ((playerRecords[(0 + entryIndex * 12) + 7] & 7) == 0 && i == 0)
          positionText = new StringBuffer().append(positionText).append(getString(122)).toString();
        else if ((playerRecords[(0 + entryIndex * 12) + 7] & (1 << i - 1)) != 0) {
          if (positionText != getString(346))
            positionText = new StringBuffer().append(positionText).append(' ').toString();
          positionText = new StringBuffer().append(positionText).append(getString(122 + i)).toString();
        }
      }
      drawText(screenGraphics, positionText, 99, 164, 2, 0, 0);
      // One card shows yellow, more than one shows red.
      if (selectedIndex < 11 && lineupOrder[selectedIndex] < 11 && GameState.homeTeam.players[selectedIndex].cards > 0) {
        screenGraphics.setColor(GameState.homeTeam.players[selectedIndex].cards == 1 ? 16776960 : 16711680);
        screenGraphics.fillRect(166, 163, 5, 7);
      }
    }
    // Each of the 8 bits at offset 6 adds the string 127+bit.
    for (int k = 0; k < 8; k++) {
      if ((playerRecords[entryIndex * 12 + 6] & (1 << k)) != 0)
        traitText = new StringBuffer().append(traitText).append("| ").append(getString(127 + k)).append(getString(336)).toString();
    }
    if (!traitText.equals("")) {
      clipActive = true;
      drawTextBox(traitText, 93, 175, 100, 12);
      clipActive = false;
    }
  }

  /**
   * Swaps the 12-byte stat records and names of two unit ids. Both ids must appear in
   * squadOrder[0..15], or a position stays -1 and indexing throws.
   */
  public static void swapSlots(int from, int to) {
    int fromBase = 0 + from * 12;
    int toBase = 0 + to * 12;
    for (int k = 0; k < 12; k++) {
      byte tmp = playerRecords[fromBase + k];
      playerRecords[fromBase + k] = playerRecords[toBase + k];
      playerRecords[toBase + k] = tmp;
    }
    String swapText = squadPlayerNames[0][from];
    squadPlayerNames[0][from] = squadPlayerNames[0][to];
    squadPlayerNames[0][to] = swapText;
    byte fromPos = -1, toPos = -1;
    // squadOrder is left alone when screenState is 2, unless openedFromMatch is set.
    if (screenState != 2 || openedFromMatch) {
      for (byte p = 0; p < 16; p++) {
        if (squadOrder[p] == from) {
          fromPos = p;
        }
        if (squadOrder[p] == to) {
          toPos = p;
        }
      }
      byte swap = squadOrder[fromPos];
      squadOrder[fromPos] = squadOrder[toPos];
      squadOrder[toPos] = swap;
    }
    // Player state is exchanged only when from is a starter. A starter swapped with a bench id
    // loses its cards and state instead.
    if (from < 11) {
      Unit unit = GameState.homeTeam.players[from];
      if (to < 11) {
        Unit other = GameState.homeTeam.players[to];
        int tmpCards = unit.cards;
        unit.cards = other.cards;
        other.cards = tmpCards;
        int tmpDismissed = unit.dismissed;
        unit.dismissed = other.dismissed;
        other.dismissed = tmpDismissed;
        int tmpMorale = unit.morale;
        unit.morale = other.morale;
        other.morale = tmpMorale;
        int tmpForm = unit.form;
        unit.form = other.form;
        other.form = tmpForm;
        int tmpFatigue = unit.fatigue;
        unit.fatigue = other.fatigue;
        other.fatigue = tmpFatigue;
        int tmpInjury = unit.injury;
        unit.injury = other.injury;
        other.injury = tmpInjury;
        other.lastMinute = clockMinute - 1;
        other.onMinute(clockMinute);
      } else {
        unit.cards = 0;
        unit.clearState(clockMinute);
      }
      unit.lastMinute = clockMinute - 1;
      unit.onMinute(clockMinute);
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
    if (to >= 11 && (substitutionsLeft == 0 || lineupOrder[to] >= 32 || GameState.homeTeam.players[from].dismissed != 0))
      return;
    // True only when slot 0 or slot 11 is involved, unless the pair is exactly 0 and 11. So those
    // two can be swapped only with each other. For example, 0 with 3 gives 0%11 == 0 and 11*14 =
    // 154, which is not a multiple of 121, so the move is rejected.
    if (from * to % 11 == 0 && (from + 11) * (to + 11) % 121 != 0)
      return;
    if (openedFromMatch)
      if (to >= 11) {
        // Counts bench slots already holding a starter or marked used; with more than 2, no
        // further starter may go off.
        int count = 0;
        for (int i = 0; i < 5; i++)
          if (lineupOrder[11 + i] < 11 || lineupOrder[11 + i] >= 32)
            if (++count > 2)
              break;
        if (count > 2 && lineupOrder[from] < 11 && lineupOrder[to] > 10)
          return;
        // A starter slot that points at a bench slot first hands that pointer back, so no slot is
        // referenced twice.
        if ((valFrom = lineupOrder[from]) > 10 && valFrom != to) {
          lineupOrder[from] = lineupOrder[valFrom];
          lineupOrder[valFrom] = valFrom;
        }
        if (valFrom != to && lineupOrder[to] < 11) {
          swapSlots(lineupOrder[from], lineupOrder[to]);
        } else {
          byte tmp = lineupOrder[from];
          lineupOrder[from] = lineupOrder[to];
          lineupOrder[to] = tmp;
        }
        substitutionPending = true;
      } else {
        valFrom = lineupOrder[from];
        valTo = lineupOrder[to];

        swapSlots(from, to);

        // After the stats swap, any bench pointer held by either slot is redirected so the bench
        // slot points back at its new partner.
        if (valFrom >= 11) {
          lineupOrder[valFrom] = (byte) to;
          lineupOrder[to] = valFrom;
          lineupOrder[from] = valTo >= 11 ? valTo : (byte) from;
        }
        if (valTo >= 11) {
          lineupOrder[valTo] = (byte) from;
          lineupOrder[from] = valTo;
          lineupOrder[to] = valFrom >= 11 ? valFrom : (byte) to;
        }
        GameState.homeTeam.players[from].resetSlot();
        GameState.homeTeam.players[to].resetSlot();
      }
    else
      swapSlots(from, to);

  }

  /**
   * Commits the bench changes. Bench slots that received a starter are marked 43+i, which is never
   * reused, and substitutionsLeft drops by one each. Then all starter slots return to identity order.
   */
  public static void normalizeSlots() {
    int extra = substitutionsLeft;
    int i;
    for (i = 0; i < 5; i++) {
      if (lineupOrder[11 + i] < 11) {
        reserveSlots[3 - substitutionsLeft] = lineupOrder[11 + i];
        substitutedPlayers[6 - substitutionsLeft] = lineupOrder[11 + i];
        substitutionsLeft--;
        // With substitutionsLeft 3 at the start, benched starters go to substitutedPlayers[3], [4] and [5] in
        // turn.
        lineupOrder[11 + i] = (byte) (43 + i);
      } else if (lineupOrder[11 + i] < 32)
        lineupOrder[11 + i] = (byte) (11 + i);
    }
    for (i = 0; i < 11; i++) {
      if (lineupOrder[i] > 10)
        substitutedPlayers[3 - extra--] = lineupOrder[i];
      lineupOrder[i] = (byte) i;
    }
  }




    public static int someValue;

    private static void drawRowList() {
        screenGraphics.setClip(0, 0, 176, 204);
        drawBevelRect(5, 75, 165, 95, panelCorner, panelColor, 1);

        int infoId;
        if (competitionType == 1) {
            int roundOffset = 0;
            if ((state == 115) && (!((competitionIndex == 3) && secondLeg))) {
                roundOffset = 4;
            } else {
                roundOffset = 3;
            }

            if (!knockoutStage) {
                infoId = 108;
            } else {
                // For example, round 5 with a skip of 4 selects string 110.
                infoId = (109 + round) - roundOffset;
            }
        } else {
            infoId = 20;
        }
        GameCanvas.drawNamedBoxById(37, 55, infoId, 1, 1, false, false);

        // Count the entries
        rowCount = 0;
        // Each entry takes 4 bytes of fixtures: two team slots, then two scores. Counting stops
        // at the first entry whose first byte is -1, or after entrantCount / 2 entries.
        while (rowCount < (entrantCount >> 1)) {
            if (fixtures[(rowCount << 2) + 0] == -1) {
                // No more entries
                break;
            }
            rowCount++;
        }

        // Write entries
        rowY = scrollY;
        for (int i = 0; i < rowCount; i++) {

            // Group header
            if ((i % 2 == 0) && (!knockoutStage) && (competitionType == 1)) {
                rowY += 24;
                if ((rowY > (77 + GameCanvas.charHeights[2]))
                        && (rowY < (157 - GameCanvas.charHeights[2]))) {
                    GameCanvas.drawText(GameCanvas.screenGraphics, (getString(107) + " ") + (char) ('A' + (i >> 1)),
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
                if (competitionIndex == 3) {
                    if (state == 115) {
                        o = ((secondLeg && round >= 3)
                                || (round == 1 && !secondLeg)
                                || round == 2
                                || round == 7) ? 0 : 1;
                    } else {
                        o = (secondLeg && round < 6) ? 1 : 0;
                    }
                }
                // The entry equal to matchSides[0] blinks: it is drawn on 5 of every 10 values of
                // stateTicks.
                if ((fixtures[(i << 2) + 0 + o] != GameCanvas.matchSides[0])
                        || (GameCanvas.stateTicks % 10 < 5)) {
                    GameCanvas.drawFramedTeamIcon(GameCanvas.screenGraphics,
                            GameCanvas.seatTeams[fixtures[(i << 2) + 0 + o]], 34, rowY);
                }
                GameCanvas.drawText(GameCanvas.screenGraphics,
                        GameCanvas.labels[GameCanvas.seatTeams[fixtures[(i << 2) + 0 + o]]], 56, rowY + 3, 2,
                        0, 2);
                if ((fixtures[(i << 2) + 0 + (1 - o)] != GameCanvas.matchSides[0])
                        || (GameCanvas.stateTicks % 10 < 5)) {
                    GameCanvas.drawFramedTeamIcon(GameCanvas.screenGraphics,
                            GameCanvas.seatTeams[fixtures[(i << 2) + 0 + (1 - o)]], 130, rowY);
                }
                GameCanvas.drawText(GameCanvas.screenGraphics,
                        GameCanvas.labels[GameCanvas.seatTeams[fixtures[(i << 2) + 0 + (1 - o)]]], 107, rowY + 3,
                        2, 0, 2);
                if (state == 115) {
                    GameCanvas.drawText(GameCanvas.screenGraphics,
                            (fixtures[(i << 2) + 2 + o] + getString(341))
                            + fixtures[(i << 2) + 3 - o], 89, rowY + 3, 2, 1, 2);
                } else {
                    GameCanvas.drawText(GameCanvas.screenGraphics, getString(342), 88, rowY + 3, 2, 1, 2);
                }
            }
        }
        scrollY--;
        // Wraps the scroll once the estimated list bottom rises above y 82. The estimate is 9 px
        // per row, or 13.5 px when group headers are shown. For example, 4 rows with headers give
        // 4 * 3 * 18 / 2 = 108.
        if ((scrollY + ((rowCount * (((!knockoutStage) && (competitionType == 1)) ? 3 : 2)) * 18) / 2) < 82) {
            scrollY = 110+12;
        }
    }

    public static void updateStatusText() {
        // Combined score minus one picks a 6-byte record of goalRecords. The cap at 99 means the
        // table must hold 100 records. A combined score of 0 gives index -6, which is out of
        // bounds.
        int i = GameState.homeTeam.score + GameState.awayTeam.score - 1;
        if (i > 99) {
            i = 99;
        }
        // Bytes 0 and 2 of the record differ: the name is followed by string 343.
        if (GameCanvas.goalRecords[(i * 6) + 0] != GameCanvas.goalRecords[(i * 6) + 2]) {
            if (GameCanvas.goalRecords[(i * 6) + 2] == 0) {
                scorerTeam = 0;
                scorerCaption = GameCanvas.getRecordName(i, scorerTeam);
            } else {
                scorerTeam = 1;
                scorerCaption = GameCanvas.squadPlayerNames[1][GameCanvas.goalRecords[(i * 6) + 1]];
            }
            scorerCaption = scorerCaption + getString(343);
        } else if (GameCanvas.goalRecords[(i * 6) + 0] == 0) {
            scorerTeam = 0;
            scorerCaption = GameCanvas.getRecordName(i, scorerTeam);
        } else {
            scorerTeam = 1;
            scorerCaption = GameCanvas.squadPlayerNames[1][GameCanvas.goalRecords[(i * 6) + 1]];
        }
        // Byte 3 of the record is appended after a space, followed by an apostrophe.
        scorerCaption = (scorerCaption + " ") + GameCanvas.goalRecords[(i * 6) + 3] + "'";
    }

    /**
     * Searches the 16 cards of playerRecords, 12 bytes each, for one whose byte 8 matches byte 1 of the
     * record. It returns that card's text with a trailing space, or "" when no card matches.
     */
    private static String getRecordName(int index, int side) {
        for (int i = 0; i < 16; i++) {
            if (goalRecords[(index * 6) + 1] == playerRecords[0 + (i * 12) + 8]) {
                return GameCanvas.squadPlayerNames[side][i] + " ";
            }
        }
        return "";
    }

    private static void drawCaptionIcon(int x, int y) {
        GameCanvas.captionIcon.drawCached(GameCanvas.screenGraphics, 0, x, y, 0);
    }

    private static void drawBackground(boolean skipMatch, boolean drawStripes) {
        GameCanvas.screenGraphics.setClip(0, 0, 176, 204);
        if ((!skipMatch) && GameCanvas.openedFromMatch && (!GameCanvas.openedFromReplay)) {
            GameCanvas.updateTiles(GameCanvas.cameraX, GameCanvas.cameraY);
            GameCanvas.drawWorld();
        }
        if (GameCanvas.stripeImage == null) {
            try {
                // The scratch buffer exists only while the sprite loads and is dropped afterwards.
                // A failed load is ignored, so the stripes are skipped and loading is retried on
                // the next call.
                GameCanvas.tempBuffer = new int[352];
                GameCanvas.stripeImage = GameCanvas.loadImage(getString(401), 0);
                GameCanvas.tempBuffer = null;
            } catch (Exception e) {
            }
        }
        if (drawStripes && (GameCanvas.stripeImage != null)) {
            GameCanvas.screenGraphics.setClip(0, 0, 176, 204);
            // Fill with stripes
            for (int i = 0; i < 204; i += 2) {
                GameCanvas.screenGraphics.drawImage(GameCanvas.stripeImage, 0, i, 0);
            }
        }
    }

    private static void drawHeader(int title, boolean showLeftKey, boolean showRightKey) {
        drawHeaderPlate(0, 7);
        drawBottomStrip();
        drawTextById(screenGraphics, title, 100, 6, 0, 1, 0);
        if (showLeftKey) {
            drawTextById(screenGraphics, state == 114 ? 0 : 175, 5, 196, 1, 0, 2);
        }
        if (showRightKey) {
            drawTextById(screenGraphics, state == 105 && !openedFromMatch ? 17 : state == 120 ? 12 : 174, 171, 196, 1, 2, 2);
        }
    }

    private static void drawHeaderPlate(int x, int y) {
        Character.headerActor.setAnimation(0, false);
        Character.headerActor.sprite.draw(screenGraphics, x + 50, y, false, false,
                Character.headerActor.frameIndex, 0);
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
        textWidth = drawText(screenGraphics, text, textX, y + 4, 2, 0, 2);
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
            return stringWidth(text, 2);
        }
        for (; i < text.length(); i++) {
            if ((text.charAt(i) == 94) || (i == text.length() - 1)) {
                String line = "";
                // The last line keeps its final character.
                int end = text.charAt(i) == 94 ? i : i + 1;
                if (lineStart < end) {
                    line = text.substring(lineStart, end);
                }
                int width = stringWidth(line, 2);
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
    private static String wrapText(String text, int maxWidth, int font) {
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
            int width = stringWidth(text.substring(start, end), font);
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
        int left = x;
        // Bit 2 of align right-aligns the text and bit 1 centres it. The wrap check uses this
        // shifted left edge against a right margin of 174.
        if ((align & 2) != 0) {
            left -= width;
        } else if ((align & 1) != 0) {
            left -= (width >> 1);
        }
        String splitText = fitText(text, left, 174);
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
                        drawText(screenGraphics, line, x, y, state == 112 ? 0 : state != 125 && ((state != 113) || (animTick > 56) || (unlockPending && unlockShown)) ? 2 : 1, align, color);
                    } else if ((y >= scrollPos) && (y <= (scrollPos + (offset * (drawMode - 1))))) {
                        drawText(screenGraphics, line, x, y, 2, align, 2);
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
        int dashPos;
        int j;
        // The split lines are cached on the first call. Later calls ignore text until hintLines is
        // set back to null.
        if (hintLines == null) {
            if (state == 121) {
                hintLines = splitText(GameCanvas.fitText(text, 8 + 10, 174));
            } else {
                hintLines = splitText(text);
                if (appProperty == null) {
                    appProperty = GloftRF07.instance.getAppProperty(GameCanvas.getString(421));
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
                dashPos = GameCanvas.hintLines[j].indexOf('-');
                // A leading '-' is removed and the line is drawn in colour 1 instead of 0.
                if (dashPos == 0) {
                    GameCanvas.drawText(GameCanvas.screenGraphics, GameCanvas.hintLines[j].substring(1,
                            GameCanvas.hintLines[j].length()), state == 121 ? 8 + 10 : 88, i, 2,
                            state == 121 ? 0 : 1, 1);
                } else {
                    GameCanvas.drawText(GameCanvas.screenGraphics, GameCanvas.hintLines[j],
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

    private static void drawLoadingScreen() {
        if (screenTicks == 0) {
            return;
        }
        screenGraphics.setClip(0, 0, 176, 204);

        // On first launch the bar is offset by 13 and runs against a maximum of 31.
        if (firstLaunch) {
            clearScreen(0);
            screenGraphics.drawImage(logoImage, 88, 80, Graphics.TOP | Graphics.HCENTER);
            drawProgressBar(58, 180, 60, screenTicks + 13, 31);
            return;
        }

        if (clearPending) {
            clearScreen(0);
            clearPending = false;
        }
        drawBevelRect(30, 100, 116, 24, 8, panelColor, 1);
        drawTextById(screenGraphics, 194, 88, 103, 2, 1, 0);
        if (screenTicks != 0) {
            drawProgressBar(48, 116, 80, screenTicks, 22);
        }
    }

    private static void drawSceneInfo() {
        if (screenTicks == 0) {
            return;
        }
        clearScreen(5133);
        drawBevelRect(4, 68, 166, 87, panelCorner, panelColor, 1);
        drawNamedBox(36, 41, getString(147), 1, 1, false, false);
        // Every 21 counts of screenTicks selects the next loading tip. The tip's number picks both
        // its text and its picture set.
        int i = loadingTips[screenTicks / 21];
        String title = wrapText(getString(195 + i), 140, 2);
        drawText(title, 88, 77, 9, 1, 0, -1);
        if (gameMode == 2) {
            drawTextById(screenGraphics, 42, 88, 139, 2, 1, 0);
        } else if (gameMode == 6) {
            drawTextById(screenGraphics, 40 + GameState.tutorialPart, 88, 139, 2, 1, 0);
        } else if (screenTicks < 10) {
            if (teamNames[0] != null) {
                drawText(screenGraphics, teamNames[0]+" "+(getString(307)+" "+teamNames[1]), 88, 139, 2, 1, 0);
            }
        } else if (((screenTicks - 10) / 3) < 11) {
            drawText(screenGraphics, squadPlayerNames[0][(screenTicks - 10) / 3], 88, 139, 2, 1, 0);
        }
        drawProgressBar(48, 148, 80, screenTicks, 44);
        if ((tipPictures == null) || (i >= tipPictures.length) || (tipPictures[i] == null)) {
            return;
        }
        // In each layer record, byte 0 selects the sprite and byte 6 equal to 1 sets the first
        // flag. Bytes 1-2 and 4-5 are big-endian shorts, with the latter drawn 4 px higher. Sprite
        // 2 uses palette 1 only at pitchType 1.
        for (int j = 0; j < tipPictures[i].length; j++) {
            if (tipPictures[i][j][0] == 2) {
                Sprite.sprites[tipPictures[i][j][0]].currentPalette= (pitchType == 1 ? 1 : 0);
            }
            Sprite.sprites[tipPictures[i][j][0]].draw(screenGraphics, tipPictures[i][j][3],
                    GameCanvas.readBigEndianShort(tipPictures[i][j], 4) - 4, tipPictures[i][j][6] == 1, false,
                    GameCanvas.readBigEndianShort(tipPictures[i][j], 1), tipPictures[i][j][7]);
        }
    }

    private static void drawProgressBar(int x, int y, int width, int cur, int max) {
        screenGraphics.setClip(0, 0, 176, 204);
        if (firstLaunch) {
            screenGraphics.setColor(1515606);
            screenGraphics.fillRect(x, y + 2, width, 1 + (firstLaunch ? 1 : 0));
            screenGraphics.setColor(16742144);
            // cur is clamped so the fill never overflows the bar. max must not be 0. For example,
            // width 80 with cur 22 and max 44 fills 40 px.
            if (cur > max) {
                cur = max;
            }
            screenGraphics.fillRect(x, y + 2, (cur * width) / max, 1 + (firstLaunch ? 1 : 0));
            screenGraphics.setColor(13421772);
            screenGraphics.drawRect(x - 2, y, width + 3, 4 + (firstLaunch ? 1 : 0));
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

    private static void drawNamedBoxById(int panelX, int panelY, int textId, int font, int color, boolean flipped, boolean farText) {
        drawNamedBox(panelX, panelY, getString(textId), font, color, flipped, farText);
    }

    private static void drawNamedBox(int panelX, int panelY, String name, int font, int color, boolean flipped, boolean farText) {
        GameCanvas.screenGraphics.setClip(0, 0, 176, 204);

        GameCanvas.drawCrosshair(panelX, panelY , 16753664, 16740608);

        Character.boxActor.setAnimation(2, true);
        Character.boxActor.update();

        // A mirrored box (flipped true) shifts the sprite 5 px left instead of 6 px right. Its text is
        // then right-aligned to the left of panelX.
        Character.boxActor.sprite.draw(screenGraphics, panelX + (flipped ? (-3) + (-2) : (3) + (3)), panelY, flipped, false, Character.boxActor.frameIndex, 0);

        GameCanvas.drawText(GameCanvas.screenGraphics, name,
                panelX + (flipped ? (farText ? (0 - 25) - 0 : (0 - 5) - 0) : (farText ? 25 + 0 + 1 : 5 + 0 + 1)), panelY - (font == 1 ? 3 : 4), font, flipped ? 2 : 0, color);
    }

    private static void animateBanner(int textId) {
        String text = getString(textId);
        screenGraphics.setClip(0, 65, 176, 31);
        // For the first 22 frames two white lines grow from opposite edges at 36 px per frame,
        // spanning the full 176 px after 5 frames.
        if (bannerFrame < 23) {
            screenGraphics.setColor(0xffffff);
            screenGraphics.drawLine(0, 65 + bannerOffsetY, bannerFrame * 36, 65 + bannerOffsetY);
            screenGraphics.drawLine(176 - (bannerFrame * 36), 94 - bannerOffsetY, 176,
                    94 - bannerOffsetY);
        } else {
            screenGraphics.setColor(0xffffff);
            screenGraphics.drawLine(bannerX, 65 + bannerOffsetY, 176, 65 + bannerOffsetY);
        }
        if (bannerFrame > 4) {
            if ((GameState.subState == 0) && (GameState.state >= 3) && (GameState.state <= 8) && (period != 99)
                    && (bannerFrame == 5)) {
                playTrack(1);
            }
            screenGraphics.setColor(16753664);
            screenGraphics.fillRect(0, 66 + bannerOffsetY, 176, 28 - (bannerOffsetY * 2));

            screenGraphics.setClip(0, 46, 176, 204);
            if (bannerFrame < 17) {
                banner.drawCached(screenGraphics, (barHeight == 0 ? 0 : 1), 128, 46, 0);
            }
            if (bannerFrame < 18) {
                drawText(screenGraphics, text, 65, 76, 0, 1, 0);
            }
            // During frames 18 to 22 the band closes by 3 px per edge per frame.
            if ((bannerFrame > 17) && (bannerFrame < 23)) {
                bannerOffsetY += 3;
            }
            // From frame 23 the top line slides right 88 px per frame and is gone after two
            // frames.
            if (bannerFrame > 22) {
                bannerX += 88;
            }
        }
        bannerFrame++;
    }

    private static void drawTeamScores() {
        if (gameMode == 2) {
            return;
        }
        screenGraphics.setClip(0, 0, 176, 204);
        drawSlidingLines(153, 29, 50, 16753664);
        if ((bannerFrame > 4) && (bannerFrame < 45)) {
            drawSideIcon(GameState.fixtureHome, 43, 162);
            drawIconShadow(screenGraphics, 43, 162, 0);
            drawSideIcon(GameState.fixtureAway, 118, 162);
            drawIconShadow(screenGraphics, 118, 162, 0);
            // Left team name
            drawText(screenGraphics, matchTeamLabels[GameState.fixtureHome], 40, 163, 0, 2, 0);
            // Right team name
            drawText(screenGraphics, matchTeamLabels[GameState.fixtureAway], 136, 163, 0,
                    0, 0);
            // While state is 1, the score not belonging to the scoring team blinks on 3 of every 6
            // frames.
            if ((GameState.state != 1) || (GameState.scoringTeam == GameState.fixtureHome)
                    || ((GameState.stateTimer % 6) < 3)) {
                // Show left player score
                GameState leftTeam = playerAtHome ? GameState.homeTeam : GameState.awayTeam;
                // Two-digit scores are moved 4 px less to the left, so they stay centred on the
                // separator.
                drawText(screenGraphics, leftTeam.score + "", 88 - (leftTeam.score > 9 ? 4 : 8), 163, 0, 2, 0);
            }
            drawText(screenGraphics, getString(339), 89, 163, 0, 1, 0);

            if ((GameState.state != 1) || (GameState.scoringTeam == GameState.fixtureAway)
                    || ((GameState.stateTimer % 6) < 3)) {
                GameState rightTeam = playerAtHome ? GameState.awayTeam : GameState.homeTeam;
                drawText(screenGraphics, rightTeam.score + "", 88 + (rightTeam.score > 9 ? 6 : 10), 163, 0,
                        0, 0);
            }
        }
    }

    private static void refreshList(int textId, int unused) {
        GameCanvas.getString(textId);
        GameCanvas.drawTitleList();
    }

    private static void drawTitleList() {
        drawBanner();
        GameCanvas.caption = GameCanvas.fitText(GameCanvas.caption, 50, 174);
        GameCanvas.countLines(GameCanvas.caption);
        int lineCount = GameCanvas.countLines(GameCanvas.caption);
        // Up to three lines get a fixed 32-px band. Longer captions get 10 px per line.
        GameCanvas.drawSlidingLines(150, lineCount <= 3 ? 32 : lineCount * 10, 35, 16753664);
        if ((GameCanvas.bannerFrame > 4) && (GameCanvas.bannerFrame < 30)) {
            if (announceSubstitutions) {
                drawSubstitutions(0, GameCanvas.bannerFrame < 17 ? 3 : 0);
                // Frame 29 is the last frame of the window, so the substitutions flag is cleared exactly
                // once as the markers finish.
                if (GameCanvas.bannerFrame == 29) {
                    GameCanvas.announceSubstitutions = false;
                    GameCanvas.substitutionsLeftAnnounced = substitutionsLeftAtRestart;
                }
            } else {
                GameCanvas.drawText(GameCanvas.caption, 50, 155, 9, 0, 0, -1);
            }
            GameCanvas.drawCaptionIcon(5, 130);
        }
    }

    private static void drawSubstitutions(int team, int listStart) {
        GameCanvas.drawSideIcon(team, 50, 156);
        GameCanvas.screenGraphics.setColor(13421772);
        // Draws substitutionsLeftAnnounced - substitutionsLeft markers 8 px apart. With listStart 3 the triangle points
        // up in one colour; otherwise it points down in another.
        for (int i = 0; i < substitutionsLeftAnnounced - substitutionsLeft; i++) {
            GameCanvas.screenGraphics.setClip(50, 151, 126, 34);
            GameCanvas.screenGraphics.setColor(listStart == 3 ? 39168 : 16737792);
            int markerY = 160 + (8 * i);
            GameCanvas.screenGraphics.fillTriangle(143, markerY - (listStart == 3 ? 0 : 5), 152,
                    markerY - (listStart == 3 ? 0 : 5), 147, markerY - (listStart == 3 ? 5 : 0));
            GameCanvas.drawText(GameCanvas.screenGraphics, squadPlayerNames[0][GameCanvas.substitutedPlayers[(i + listStart + 3) - GameCanvas.substitutionsLeftAnnounced]], 70, 152 + (8 * i) + 3, 2, 0, listStart == 3 ? 2 : 0);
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



    public static int pitchLeft;
    public static int pitchTop;
    public static int pitchWidth;
    public static int pitchHeight;
    public static int topEdgeX;

    public static int topEdgeWidth;
    public static int bottomEdgeX;
    public static int bottomEdgeY;
    public static int bottomEdgeWidth;

    // Drawing routines for the line-up pitch, the perspective view, the scrolling banner,
    // the intro screen and the text helpers.

    /**
     * Cells are 6 px wide and the frame is 62 px, so 10 cells fill it. Any extra cells are
     * clipped.
     */
    private static void drawProgressBar(int x, int y, int style, int count) {
        // Style 0 ramps from blue toward cyan and style 1 from yellow toward red, shifting the
        // green channel 0x18 per cell.
        int color = style == 0 ? 0xFF : 0xFFFF00;
        int step = style == 0 ? 0x1800 : -0x1800;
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
        // In state 101 only a 7-row window starting at menuScroll is drawn.
        int startRow = state == 101 ? menuScroll : 0;
        for (int row = startRow; row < (state == 101 ? startRow + 7 : count); row++) {
            // A change of selection restarts the pointer in mode 3.
            if (markedSelection != selectedIndex) {
                markedSelection = selectedIndex;
                Character.listPointer.frameIndex = 3;
            }
            if (row == selectedIndex) {
                if (Character.listPointer.frameIndex != 2) {
                    Character.listPointer.update();
                }
            }
            Character.listPointer.sprite.draw(graphics, 50, top + 5, false, false, row == selectedIndex ? Character.listPointer.frameIndex : 3, 0);

            boolean moreGamesRow;
            if (moreGamesRow = (state == 101 && row == 5 && !moreGamesHidden)) {
                // The cursor image is visible for four counts out of every eight.
                if (!moreGamesSeen && screenTicks % 8 >= 4) {
                    graphics.setClip(left + 110 + slideOffset, top + 5 - 2, 21, 9);
                    graphics.drawImage(moreGamesBadge, left + 110 + slideOffset, top + 5 - 2, 0);
                }
            }
            if (selected == row) {
                // the selected row is only drawn while the pointer is in mode 1 or 2
                if (Character.listPointer.frameIndex == 1 || Character.listPointer.frameIndex == 2) {
                    drawTextById(graphics, ids[row], left + offsetX, top + 5 - 1, 1, 0, 1);
                }
            } else {
                drawTextById(graphics, ids[row], left + offsetX, top + 5, 1, 0, moreGamesRow ? 3 : 0);
            }
            if (showBox) {
                // In state 120 the box is drawn only on the first three rows, or only on row 0
                // when there are two rows.
                if (state == 120 && (row > 2 || (count == 2 && row > 0))) {
                    top += 19;
                    continue;
                }
                graphics.setColor(0);
                graphics.drawRect(114, top - 1, 61, 14);
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(115, top, 60, 13);
                if (row == selectedIndex) {
                    drawArrowPair(144, top - 4, 18, 1);
                }
            }

            top += 19;
        }
    }

    private static void drawBottomStrip() {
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
    private static void drawHexStats(byte flags, int cx, int cy, int radius, boolean keeper) {
        // Vertices run clockwise from the top: 0 top, 1 upper right, 2 lower right, 3 bottom, 4
        // lower left, 5 upper left. The results go into slot 0 of polyX and polyY.
        polyY[0][0] = cy - radius;
        polyX[0][1] = cx + (radius * cosScale >> 8);
        polyX[0][2] = polyX[0][1];
        int[] xs = polyX[0];
        xs[3] = cx;
        xs[0] = cx;
        polyY[0][1] = cy - (radius * sinScale >> 8);
        polyY[0][5] = polyY[0][1];
        polyY[0][2] = cy + (radius * sinScale >> 8);
        polyY[0][4] = polyY[0][2];
        polyY[0][3] = cy + radius;
        polyX[0][4] = cx - (radius * cosScale >> 8);
        polyX[0][5] = polyX[0][4];

        drawTextById(screenGraphics, 77 + (keeper ? 2 : 0), polyX[0][0], polyY[0][0] - 6, 2, 1, (flags & 1) == 0 ? 0 : 1);
        drawTextById(screenGraphics, 75, polyX[0][1] + 1, polyY[0][1] - 6, 2, 0, (flags & 8) == 0 ? 0 : 1);
        drawTextById(screenGraphics, 332, polyX[0][2] + 1, polyY[0][2] + 3, 2, 0, (flags & 16) == 0 ? 0 : 1);
        drawTextById(screenGraphics, 78, polyX[0][3], polyY[0][3] + 3, 2, 1, (flags & 2) == 0 ? 0 : 1);

        drawTextById(screenGraphics, 333, polyX[0][4] - 1, polyY[0][4] + 3, 2, 2, (flags & 32) == 0 ? 0 : 1);
        drawTextById(screenGraphics, 76 + (keeper ? 0 : 4), polyX[0][5] - 1, polyY[0][5] - 6, 2, 2, (flags & 4) == 0 ? 0 : 1);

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
        int[] tipX = new int[6];
        int[] tipY = new int[6];

        tipX[0] = cx;
        tipY[0] = cy - radius;
        tipX[1] = cx + (radius * cosScale >> 8);
        tipX[2] = tipX[1];
        tipY[1] = cy - (radius * sinScale >> 8);
        tipY[5] = tipY[1];
        tipX[4] = cx - (radius * cosScale >> 8);
        tipX[3] = cx;
        tipY[3] = cy + radius;
        tipY[2] = cy + (radius * sinScale >> 8);
        tipX[5] = tipX[4];
        tipY[4] = tipY[2];

        screenGraphics.setColor(0xBFC1BF);

        for (int i = 0; i < tipX.length; i++) {
            // j 0 is the axis tip, and later ticks fall at 3/4, 2/4 and 1/4 of it. The multiply
            // comes before the divide, so 36 * 3 / 4 gives 27.
            for (int j = 0; j < 4; j++) {
                // Ticks on the vertical axes are horizontal. The others are tilted one pixel, with
                // opposite signs on the two diagonals.
                int tilt = i == 0 || i == 3 ? 0 : i == 1 || i == 4 ? -1 : 1;
                screenGraphics.drawLine(cx + (tipX[i] - cx) * (4 - j)/4 - 1, cy + (tipY[i] - cy) * (4 - j)/4 + tilt,
                        cx + (tipX[i] - cx) * (4 - j)/4 - -1, cy + (tipY[i] - cy) * (4 - j)/4 - tilt);
            }
        }
    }

    /**
     * An entry of 4 puts a vertex on the centre, and each step lower moves it out by radius. For
     * example, entry 1 with radius 6 lies 18 px out.
     */
    private static void drawPolygonShape(int cx, int cy, int radius, byte[] table, int base, int slot, int color) {

        byte[] axisOrder;
        // Tables are told apart by identity rather than content: only these two use the teamStatOrder
        // axis order.
        if (table == teamStats[0] || table == teamStats[1]) axisOrder = teamStatOrder;
        else axisOrder = playerChartAxes;
        byte entry;
        byte entry2;
        byte entry3;
        byte entry4;
        byte entry5;
        byte entry6;
        entry = table[base + axisOrder[0]];
        entry2 = table[base + axisOrder[1]];
        entry3 = table[base + axisOrder[2]];
        entry4 = table[base + axisOrder[3]];
        entry5 = table[base + axisOrder[4]];
        entry6 = table[base + axisOrder[5]];

        polyX[slot][0] = cx;
        polyY[slot][0] = cy - (4 - entry) * radius;

        polyX[slot][1] = cx + ((4 - entry4) * radius * cosScale >> 8);
        polyY[slot][1] = cy - ((4 - entry4) * radius * sinScale >> 8);

        polyX[slot][2] = cx + ((4 - entry5) * radius * cosScale >> 8);
        polyY[slot][2] = cy + ((4 - entry5) * radius * sinScale >> 8);

        polyX[slot][3] = cx;
        polyY[slot][3] = cy + (4 - entry2) * radius;

        polyX[slot][4] = cx - ((4 - entry6) * radius * cosScale >> 8);
        polyY[slot][4] = cy + ((4 - entry6) * radius * sinScale >> 8);

        polyX[slot][5] = cx - ((4 - entry3) * radius * cosScale >> 8);
        polyY[slot][5] = cy - ((4 - entry3) * radius * sinScale >> 8);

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
        if (bannerFrame - start < span + 1 && bannerFrame - start >= 0) {
            screenGraphics.setClip(0, y - 1, 176, 2);
            screenGraphics.setColor(0xFFFFFF);
            screenGraphics.drawLine(176 - bannerX, y, 176 - bannerX + 70, y);
            if (176 - bannerX - 1 > targetX) {
                // Each frame moves half the distance to the target. For example, targetX 40 gives
                // steps of 68, with the line at 176, then 108, then 40.
                bannerX += (176 - targetX) >> 1;
            }
        } else if (bannerFrame - start > span + 1 && bannerFrame - start < span + 3) {
            bannerX = targetX;
        } else if (bannerFrame - start < span + gap + 1 && bannerFrame - start >= gap) {
            screenGraphics.setClip(0, y - 1, 176, 2);
            screenGraphics.setColor(0xFFFFFF);
            screenGraphics.drawLine(bannerX, y, bannerX + 70, y);
            if (bannerX < 176) {
                bannerX += (176 - targetX) >> 1;
            }
        }

        // bannerFrame is shared with drawSlidingLines, so calling both in one frame advances it
        // twice. resetAnim restarts the sequence.
        bannerFrame++;
    }

    private static void drawSlidingLines(int y, int height, int limit, int color) {
        if (bannerFrame > limit + 20) return;

        // The band closes by height/8 per frame over the five frames before limit.
        int step = (height >> 1) / 4;
        screenGraphics.setClip(0, y, 176, height + 1);
        screenGraphics.setColor(0);
        if (bannerFrame < limit) {
            // The lines grow 36 px per frame from opposite sides and span 176 px by frame 5, which
            // is when the fill starts.
            screenGraphics.drawLine(0, y + bannerOffsetY, bannerFrame * 36, y + bannerOffsetY);
            screenGraphics.drawLine(176 - bannerFrame * 36, y + height - bannerOffsetY, 176, y + height - bannerOffsetY);
        } else {
            screenGraphics.drawLine(bannerX, y + height / 2, 176, y + height / 2);
        }
        if (bannerFrame > 4) {
            screenGraphics.setColor(color);
            screenGraphics.fillRect(0, y + 1 + bannerOffsetY, 176, height - 1 - bannerOffsetY * 2);
            if (bannerFrame > limit - 6 && bannerFrame < limit) {
                bannerOffsetY += step;
            }
            if (bannerFrame > limit) {
                // After limit the middle line is pushed right 88 px per frame, so it is gone two
                // frames later.
                bannerX += 88;
            }
        }

        bannerFrame++;
    }

    /**
     * Derives a trapezoid whose top and bottom edges are both centred on left + width / 2. For
     * example, left 0, top 20, width 176, height 120 give a top edge at y 35 from x 40 to 136 and
     * a bottom edge at y 130 from 5 to 171.
     */
    private static void setPanelBounds(int left, int top, int width, int height) {
        pitchLeft = left + 0;
        pitchTop = top;
        pitchWidth = width;
        pitchHeight = height;

        topEdgeX = pitchLeft + 40;
        topEdgeY = pitchTop + 15;
        topEdgeWidth = pitchWidth - 80;
        bottomEdgeX = pitchLeft + 5;
        bottomEdgeY = pitchTop + pitchHeight - 10;
        bottomEdgeWidth = pitchWidth - 10;
    }

    private static void drawFormation() {
        for (int i = 0; i < 11; i++) {
            Unit unit = GameState.teams[0].players[i];
            final int iconIndex = unit.role;
            // Unary minus binds before the shift, so the negated row value is multiplied by 32,
            // the same unit as the column.
            updateProjection(0, -((unit.formationX + 16)/2 - 16) << 5, unit.formationY << 5);
            if (GameState.homeTeam.players[i].status == 0) drawPlayerMarker(projectedX, projectedY, iconIndex, i == selectedIndex && (!lineupHintShown || openedFromMatch));
        }
    }

    // Maps a pitch position to screen coordinates inside the perspective panel.
    private static void updateProjection(int team, int yOffset, int lateral) {
        // Opposing units are mirrored in screen state 4: depth 528 becomes 0 and 0 becomes 528, so
        // the far edge swaps with the near one.
        int adjusted = team != GameState.unmirroredTeam && screenState == 4 ? 528 - yOffset : yOffset;
        // Maps yOffset 0..528 linearly onto 0..span, where span is bottomEdgeY - topEdgeY. For
        // example, span 100 and yOffset 264 give depth 50. The span must not be zero, so
        // setPanelBounds must not get a height of 25.
        int depth = ((bottomEdgeY - topEdgeY) * 2 * adjusted) / (1056);
        // Interpolates the edge width between the top (topEdgeWidth) and the bottom (bottomEdgeWidth) by
        // depth, then scales it by lateral/336.
        int size = (((bottomEdgeWidth * depth + topEdgeWidth * (bottomEdgeY - topEdgeY - depth)) / (bottomEdgeY - topEdgeY)) * 2 * lateral) / 672;
        // Offsets from the panel centre, which is also the centre of both trapezoid edges.
        projectedX = pitchLeft + (pitchWidth >> 1) + (size >> 1);
        projectedY = topEdgeY + depth;
    }

    private static void drawPerspectiveFrame(int team, int x, int y, int width, int height) {
        screenGraphics.setClip(x, y, width, height);
        if (matchCrests != null && screenState == 4) {
            drawNamedBox(35, pitchTop + 1, teamNames[team], 1, 1, false, true);

            drawSideIcon(team, 42, pitchTop - 7);
        }
        screenGraphics.setColor(0xFFFFFF);
        screenGraphics.setClip(x, y, width, height);
        screenGraphics.drawLine(topEdgeX, topEdgeY, topEdgeX + topEdgeWidth, topEdgeY);
        screenGraphics.drawLine(bottomEdgeX, bottomEdgeY, bottomEdgeX + bottomEdgeWidth, bottomEdgeY);
        screenGraphics.drawLine(topEdgeX, topEdgeY, bottomEdgeX, bottomEdgeY);
        screenGraphics.drawLine(topEdgeX + topEdgeWidth, topEdgeY, bottomEdgeX + bottomEdgeWidth, bottomEdgeY);

        // updateProjection returns its result in shared statics, so each point is copied to locals
        // before the next call overwrites it.
        updateProjection(team, 466, -84);
        final int px1 = projectedX;
        final int py1 = projectedY;
        updateProjection(team, 528, -84);
        // The end y is the edge that depth 528 lands on: the bottom for the active team, the top
        // for the others.
        screenGraphics.drawLine(px1, py1, projectedX, team == GameState.unmirroredTeam ? bottomEdgeY : topEdgeY);

        updateProjection(team, 466, 84);
        screenGraphics.drawLine(px1, py1, projectedX, projectedY);
        final int px2 = projectedX;
        final int py2 = projectedY;
        updateProjection(team, 528, 84);
        screenGraphics.drawLine(px2, py2, projectedX, team == GameState.unmirroredTeam ? bottomEdgeY : topEdgeY);

        updateProjection(team, 360, -177);
        final int px3 = projectedX;
        final int py3 = projectedY + (team == GameState.unmirroredTeam ? 0 : -5);
        // The arc width is twice the gap to the centre x, so the arc stays symmetric about the
        // panel centre.
        if (team == GameState.unmirroredTeam) screenGraphics.drawArc(px3 + 20, py3 - 5, 2 * (pitchLeft + (pitchWidth >> 1) - px3 - 20), 10, 0, 180);
        else screenGraphics.drawArc(px3 + 13, py3 - 5, 2 * (pitchLeft + (pitchWidth >> 1) - px3 - 13), 10, 0, -180);

        updateProjection(team, 528, -177);
        screenGraphics.drawLine(px3, py3, projectedX, team == GameState.unmirroredTeam ? bottomEdgeY : topEdgeY);

        updateProjection(team, 360, 177);
        screenGraphics.drawLine(px3, py3, projectedX, projectedY + (team == GameState.unmirroredTeam ? 0 : -5));
        final int px4 = projectedX;
        final int py4 = projectedY + (team == GameState.unmirroredTeam ? 0 : -5);

        updateProjection(team, 528, 177);
        screenGraphics.drawLine(px4, py4, projectedX, team == GameState.unmirroredTeam ? bottomEdgeY : topEdgeY);
        if (team == GameState.unmirroredTeam) screenGraphics.drawArc(pitchLeft + (pitchWidth >> 1) - 20, topEdgeY - 10, 40, 20, 0, -180);
        else screenGraphics.drawArc(pitchLeft + (pitchWidth >> 1) - 30, bottomEdgeY - 15, 60, 30, 0, 180);
    }

    private static void drawBackgroundTiles() {
        screenGraphics.setColor(0xFFFFFF);
        screenGraphics.setClip(0, 0, 176, 204);
        screenGraphics.drawImage(splashTiles[0], 0, 0, 0);
        screenGraphics.drawImage(splashTiles[1], 88, 0, 0);
        screenGraphics.drawImage(splashTiles[2], 0, 102, 0);
        screenGraphics.drawImage(splashTiles[3], 88, 102, 0);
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
        if (animTick == 0) Character.intro.setAnimation(15, true);
        if (animTick < 56) Character.intro.sprite.draw(screenGraphics, 88, 102, false, false, Character.intro.frameIndex, 0);

        if (animTick < 8 || (animTick < 56 && animTick > 45)) Character.intro.update();
        else if (animTick == 45) Character.intro.setAnimation(16, true);

        // Each offset is held for two ticks, so the title sways ±2 px over a 16-tick cycle.
        byte[] wobble = new byte[]{0, 1, 2, 1, 0, -1, -2, -1};
        if (animTick < 45 && animTick >= 8) {
            drawTrophy(competitionIndex, 0);
            drawText(getString(27 + competitionIndex) + "^" + getString(352), 88 + wobble[(animTick / 2 % 8)], 37, 10, 1, 1, -1);
        }
        if (animTick > 56) {
            drawScrollingText(getString(193));

        }
        animTick++;
    }

    /**
     * Clears the counters shared by drawScrollStripe and drawSlidingLines before a new sequence.
     */
    public static void resetAnim() {
        bannerFrame = 0;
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



    private static int[] menuLabelIds;

    public static boolean needsFullRedraw;

    public static int windDrift;
    private static boolean bannerOption;

    // Game canvas: screen rendering and input handling

    /**
     * Draws the screen for the current state and handles that state's input. Most states repaint
     * their static part only while needsRedraw is set.
     */
    private static void renderScreen() {
        switch (state) {
            case 3:
                // A true flag selects the shortened pause list, which hides three entries.
                boolean flag = period == 99 || GameState.state != 0 || gameMode == 2 || gameMode == 6 || GameState.state == 9 && isMatchOver();
                // The length must match the label table built below: 7 labels for the full list
                // and 4 for the shortened one. That is why three are subtracted when flag is set.
                int len = openedFromReplay ? replayPauseStates.length : (flag ? pauseMenuStates.length - 3 : pauseMenuStates.length);

                // The static part is redrawn only after needsRedraw is set or while listPointer is off
                // frame 2.
                if (needsRedraw || Character.listPointer.frameIndex != 2) {
                    if (openedFromReplay) {
                        drawRecordedFrame();
                    } else {
                        updateTiles(cameraX, cameraY);
                        drawWorld();
                        updateBottomBar();
                    }
                    drawBackground(true, true);
                    if (openedFromReplay) {
                        menuLabelIds = new int[]{92, 97, 98};
                    } else {
                        if (flag) {
                            menuLabelIds = new int[]{92, 96, 97, 98};
                        } else {
                            menuLabelIds = new int[]{92, 93, 94, 95, 96, 97, 98};
                        }
                    }
                    drawItemList(screenGraphics, 30, 52, len, selectedIndex, menuLabelIds, 0, false);
                    // Clearing the flag stops the list from being redrawn on every frame.
                    needsRedraw = false;
                }
                drawHeader(148, !openedFromReplay, true);

                selectedIndex = adjustIndex(1, 16, selectedIndex, len, true);
                // the shortened list skips three entries after the first one
                int choice = flag && !openedFromReplay && selectedIndex > 0 ? selectedIndex + 3 : selectedIndex;
                // 8448 is the sum of the masks 256 and 8192, which state 50 tests separately.
                if (isActionPressed(8448)) {
                    setScreenState(choice == 0 && !openedFromReplay ? 4 : 2);
                    if (choice == 0) {
                        if (openedFromReplay) {
                            drawRecordedFrame();
                            setMenuState(50);
                            openedFromReplay = false;
                        } else {
                            openedFromMatch = false;
                        }
                        // Releasing cache slot 1 clears the images and resets the keys to -1
                        // together, so both arrays stay in step. The slot size is then set back to
                        // 20.
                        stripeImage = null;
                        for (int i = 0; i < Sprite.imageCache[1].length; i++) {
                            Sprite.imageCache[1][i] = null;
                        }
                        for (int i = 0; i < Sprite.imageKeys[1].length; i++) {
                            Sprite.imageKeys[1][i] = -1;
                        }
                        Sprite.cacheSizes[1] = 20;
                    } else {
                        setMenuState(openedFromReplay ? replayPauseStates[choice] : pauseMenuStates[choice]);
                        // Entries 5 and 6 set quitKind to 0 or 1, and state 124 shows header 97
                        // + quitKind. With openedFromReplay the next assignment overrides this. Choice
                        // is at least 1 in this branch, so quitKind stays non-negative.
                        if (choice == 5 || choice == 6) {
                            quitKind = choice - 5;
                        }
                        if (openedFromReplay) {
                            quitKind = choice - 1;
                        }
                    }
                } else if (isActionPressed(4096) && !openedFromReplay) {
                    setScreenState(4);
                    openedFromMatch = false;
                }
                break;
            case 50:
                playReplayFrame();
                if (isActionPressed(256)) {
                    replayPlaying = !replayPlaying;
                }
                // Either action ends playback, and 256 ends it only at the end point (replayEnd ==
                // replayPosition). In that case the toggle above has already run, and replayPlaying is
                // set true again for the next viewing.
                if (isActionPressed(8192) || replayEnd == replayPosition && isActionPressed(256)) {
                    replayPlaying = true;
                    needsFullRedraw = true;
                    GameState.progressDone = true;
                    setScreenState(4);
                } else {
                    drawSoftKeyBar(121, false);
                    // The indicator blinks with a 10-frame period and is visible for 5 frames of
                    // it.
                    if (stateTicks % 10 < 5) {
                        drawText(screenGraphics, "R", 5, 8, 0, 0, 0);
                    }
                    // Pass 0 handles mask 64 and the "4" arrow; pass 1 handles mask 4 and the "6"
                    // arrow. Holding either one also stops playing on (clears replayPlaying).
                    for (int m = 0; m < 2; m++) {
                        if ((isActionPressed(64) || isKeyDown(64)) && m == 0 || (isActionPressed(4) || isKeyDown(4)) && m == 1) {
                            screenGraphics.setColor(251, 207, 2);
                            replayPlaying = false;
                        } else {
                            screenGraphics.setColor(0xFFFFFF);
                        }

                        drawText(screenGraphics, m == 0 ? "4" : "6", m == 0 ? 5 : 75, 197, 2, 0, 0);
                        screenGraphics.setClip(0, 0, 176, 204);
                        screenGraphics.fillRect(m == 0 ? 20 : 62, 195, 2, 8);
                        screenGraphics.fillTriangle(m == 0 ? 20 : 64, 195,
                                m == 0 ? 12 : 72, 199, m == 0 ? 20 : 64, 203);
                    }

                    screenGraphics.setColor(0xFFFFFF);
                    screenGraphics.drawRect(24, 196, 36, 5);

                    screenGraphics.setColor(0xE48C06);
                    // Positions wrap at 1290, so an end point behind replayStart is counted forward
                    // past the wrap. Example: replayStart 1200, replayPosition 100, replayEnd 300 gives 190 of 390,
                    // and the bar is 35 * 190 / 390 = 17 pixels wide.
                    int played = replayPosition - replayStart;
                    int recorded = replayEnd - replayStart;
                    // positions wrap around at 1290
                    if (played < 0) {
                        played = replayPosition + 1290 - replayStart;
                    }
                    // This test uses <= rather than <, so replayEnd equal to replayStart counts as a full
                    // 1290 and the division below never divides by zero. A zero current position
                    // stays zero and draws an empty bar.
                    if (recorded <= 0) {
                        recorded = replayEnd + 1290 - replayStart;
                    }
                    screenGraphics.fillRect(25, 197, (35 * played)/recorded, 4);

                    // A square marks the end point. Before it, pause bars blink while replayPlaying is
                    // set, and a play triangle otherwise.
                    if (replayPosition == replayEnd) {
                    screenGraphics.fillRect(90, 195, 8, 8);
                    } else if (stateTicks % 10 < 5) {
                        if (replayPlaying) {
                            screenGraphics.fillRect(90, 195, 4, 8);
                            screenGraphics.fillRect(96, 195, 4, 8);
                        } else {
                            screenGraphics.fillTriangle(91, 194, 99, 198, 91, 202);
                        }
                    }

                    drawText(screenGraphics, "5", 105, 197, 2, 0, 0);
                }
                break;
            case 51:

                needsFullRedraw = true;
                // Rewinding to replayStart and forcing a full redraw restarts playback from the
                // beginning.
                replayPosition = replayStart;
                setMenuState(50);
                break;
            case 101:
                // stateTicks grows by one per call, so this fires only on the frame where it equals
                // 1. With soundOption set the music has started and is no longer pending.
                if (stateTicks == 1 && menuMusicPending) {
                    playTrack(8);
                    if (soundOption) {
                        menuMusicPending = false;
                    }
                }
                if (needsRedraw) {
                    drawBackground(true, false);
                    if (!openedFromMatch) {
                        screenGraphics.setClip(0, 0, 176, 204);
                        drawBackgroundTiles();
                    }
                    if (moreGamesHidden) {
                        // The two tables differ in label 24 and in where 23 sits. The list is
                        // always drawn with 7 rows.
                        menuLabelIds = new int[]{18, 19, 20, 21, 22, 23, 25, 26};
                        mainMenuRows = 8;
                    } else {
                        menuLabelIds = new int[]{18, 19, 20, 21, 22, 24, 23, 25, 26};

                    }

                    drawItemList(screenGraphics, 18, 47, 7, selectedIndex, menuLabelIds, 0, false);

                    drawArrowPair(70, 107, 69, 0);
                }
                drawHeader(0, false, true);
                processInput();

                updateCheatCode();
                break;
            case 102:

                if (needsRedraw) {
                    drawBackground(true, false);
                    needsRedraw = false;
                }
                if (!openedFromMatch) {
                    screenGraphics.setClip(0, 0, 176, 204);
                    drawBackgroundTiles();
                }

                int settingRows = competitionType == 0 ? 7 : 2;
                if (settingsReturnState == 120) {
                    settingRows = 2;
                }
                menuLabelIds = new int[]{46, 47, 48, 49, 50, 51, 52};
                // This centres the panel on y 91. Example: 7 rows give k = 35 and a panel 7 * 17 +
                // 18 = 137 tall.
                int k = 91 - settingRows * 8;

                drawBevelRect(listX, k, listWidth, settingRows * 17 + 18, panelCorner, panelColor, 1);
                for (int m = 0; m < settingRows; m++) {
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
                        drawArrowPair(130, k + 14 + m * 17, 22, 1);
                    }
                    drawText(screenGraphics, getString(menuLabelIds[m]),
                            15, k + 21 + m * 17, 2, 0, m == selectedIndex ? 1 : 0);
                    // The last value of each option shares label 53: extraTimeOption 2, barHeight
                    // 2, pitchType 3, barWidth 2 and netColor 4. Lower values map to their own
                    // label ranges.
                    String str = "";
                    switch (m) {
                        case 0:
                            // matchLengthIndex runs from 0 to 4, so matchLengths needs at least
                            // 5 entries.
                            str += matchLengths[matchLengthIndex];
                            break;
                        case 1:
                            str = getString(59 + difficultyLevel);
                            break;
                        case 2:
                            str = getString(extraTimeOption == 2 ? 53 : 135 + extraTimeOption);
                            break;
                        case 3:
                            str = getString(barHeight == 2 ? 53 : 54 + barHeight);
                            break;
                        case 4:
                            str = getString(pitchType == 3 ? 53 : 64 + pitchType);
                            break;
                        case 5:
                            str = getString(barWidth == 2 ? 53 : 67 + barWidth);
                            break;
                        case 6:
                            str = getString(netColor == 4 ? 53 : 69 + netColor);
                            break;
                    }

                    drawText(screenGraphics, str, 128,
                            k + 21 + 17 * m, 2, 1, 2);
                }
                drawHeader(1, true, settingsReturnState != 120);
                // Masks 1 and 16 move between rows. Masks 64 and 4 change only the highlighted
                // row's value, and each range matches the cases above.
                selectedIndex = adjustIndex(1, 16, selectedIndex, settingRows, true);
                if (selectedIndex == 0) {
                    matchLengthIndex = adjustIndex(64, 4, matchLengthIndex, 5, false);
                } else if (selectedIndex == 1) {
                    difficultyLevel = adjustIndex(64, 4, difficultyLevel, 5, false);
                } else if (selectedIndex == 2) {
                    extraTimeOption = adjustIndex(64, 4, extraTimeOption, 3, false);
                } else if (selectedIndex == 3) {
                    barHeight = adjustIndex(64, 4, barHeight, 3, false);
                } else if (selectedIndex == 4) {
                    pitchType = adjustIndex(64, 4, pitchType, 4, false);
                } else if (selectedIndex == 5) {
                    barWidth = adjustIndex(64, 4, barWidth, 3, false);
                } else if (selectedIndex == 6) {
                    netColor = adjustIndex(64, 4, netColor, 5, false);
                }

                processInput();
                break;
            case 103:
                if (needsRedraw) {
                    drawBackground(true, false);
                    bitMask = 0;
                    // Each of the 6 stats gets bit m when the first entry's value is higher than
                    // the second's. The comparison runs only with two slots in competitionType 0.
                    // bitMask is built once per redraw and then drawn by drawHexStats.
                    if (activeSlot > 0 && competitionType == 0) {
                        for (int m = 0; m < 6; m++) {
                            if (teamStats[0][teamStatOrder[m]] > teamStats[1][teamStatOrder[m]]) {
                                bitMask += (1 << m);
                            }
                        }
                    }
                    needsRedraw = false;
                }
                if (!openedFromMatch) {
                    screenGraphics.setClip(0, 0, 176, 204);
                    drawBackgroundTiles();
                }
                if (seatListShown) {
                    drawNamedBox(37, 55, getString(competitionIndex > 3 ? 20 : 107) + " " + ((char) (65 + selectedIndex)), 1, 1, false, false);
                    drawBevelRect(5, 75, 165, 95, panelCorner, panelColor, 1);
                    drawLabel(181, 5, 157, 165, 13);
                    drawTextById(screenGraphics, 328, 50, 81, 2, 1, 0);
                    drawTextById(screenGraphics, 140, 93, 81, 2, 1, 0);
                    drawTextById(screenGraphics, 329, 140, 81, 2, 1, 0);

                    // Rows come from group selectedIndex, with num rows per group. Row numbers
                    // wrap inside the group. Example: num 4, selectedIndex 1 and seatListTop 2
                    // show q = 6, 7, 4, 5.
                    int num = competitionIndex <= 3 ? 4 : entrantCount >> 1;
                    for (int m = seatListTop; m < 4 + seatListTop; m++) {
                        int q = m % num + num * selectedIndex;
                        // The cursor row (offsetCol) is filled orange and the chosen seat
                        // (markedSelection, once seatPicked) is filled green. The black border is left
                        // out only for a chosen row that is not under the cursor.
                        if ((q) % num == offsetCol || q == markedSelection && seatPicked) {
                            if (q != markedSelection || (q) % num == offsetCol) {
                                screenGraphics.setColor(0);
                                screenGraphics.fillRect(6, 91 + (m - seatListTop) * 15, 164, 15);
                            }
                            screenGraphics.setColor(q % num == offsetCol ? 0xFFA400 : 0x88C313);
                            screenGraphics.fillRect(7, 92 + (m - seatListTop) * 15, 163, 14);

                        }

                        // The row equal to playerSeat blinks: its chevron is hidden for 5 of
                        // every 10 frames.
                        if ((q != playerSeat || stateTicks % 10 < 5)) {
                            // -1 in seatTeams marks an empty slot. It gets a grey box here
                            // and string 348 in the name column.
                            if (seatTeams[q] != -1) {
                                drawTeamIcon(screenGraphics, seatTeams[q], 20, 94 + (m - seatListTop) * 15);
                            } else {
                                screenGraphics.setClip(0, 0, 176, 204);
                                screenGraphics.setColor(0x373838);
                                screenGraphics.fillRect(20, 94 + (m - seatListTop) * 15, 13, 10);
                            }
                            drawFrameBox(screenGraphics, 20, 94 + (m - seatListTop) * 15);
                        }

                        drawText(screenGraphics,
                                "" + (m % num + 1),
                                50, 96 + (m - seatListTop) * 15, 2, 1, 0);
                        drawText(screenGraphics, "" + (seatTeams[q] != -1 ? labels[seatTeams[q]] : getString(348)), 93,96 + (m - seatListTop) * 15, 2, 1, 0);

                        drawText(screenGraphics, "" + (q == playerSeat ? getString(330) : getString(331)), 140,96 + (m - seatListTop) * 15, 2, 1, 0);
                    }
                    if (competitionIndex > 3) {
                        Character.unitD.update();
                        drawArrowPair(88, 119, 53, 0);
                    }
                    drawArrowPair(88, 110, 71, 1);

                } else {
                    screenGraphics.setClip(0, 0, 176, 204);
                    // Only competitionType 0 shows a second slot. With activeSlot 0 that slot shows
                    // placeholder strings 349 and 347 instead of a crest.
                    for (int m = 0; m < (competitionType == 0 ? 2 : 1); m++) {
                        drawBevelRect(9, 23 + m * 42, 66, 39, 5, activeSlot == m ? 0xFFA400 : 0xFFFFFF, 0);
                        if (activeSlot == 0 && m == 1) {
                            screenGraphics.fillRect(18, 68, 13, 10);
                        } else {
                            drawFramedTeamIcon(screenGraphics, matchSides[m], 18, 26 + m * 42);
                        }
                        drawText(screenGraphics, activeSlot == 0 && m == 1 ? getString(349) : labels[matchSides[m]],
                                47, 30 + m * 42, 2, 1, activeSlot == m ? 1 : 2);
                        drawTextById(screenGraphics, 120, 42, 43 + m * 42, 2, 1, activeSlot == m ? 1 : 2);
                        drawText(screenGraphics, activeSlot == 0 && m == 1 ? getString(347) : formationLabels[m], 42, 54 + m * 42, 2, 1,
                                activeSlot == m ? 1 : 2);
                    }

                    drawHexStats(bitMask, 124, 61, 28, false);

                    if (competitionType == 0) {
                        drawPolygonShape(124, 61, 6, teamStats[0], 0, 1, 65280);
                        if (activeSlot > 0) {
                            drawPolygonShape(124, 61, 6, teamStats[1], 0, 2, 16753664);
                        }
                    }
                    if (competitionType == 1 || competitionType == 2) {
                        drawPolygonShape(124, 61, 6, teamStats[0], 0, 1, 65280);
                    }

                    screenGraphics.setClip(0, 0, 176, 204);

                    drawBevelRect(4, 111, 165, 82, panelCorner, panelColor, 1);
                    // teamRecords holds three values per cell id, read at 3 * cb. The cursor
                    // must therefore rest on a cell whose id is not negative, or the index goes
                    // below zero.
                    byte cb = teamGrid[cursorRow][cursorCol];
                    if (competitionType == 0 || competitionIndex == 0) {
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(5, 180, 164, 13);
                        screenGraphics.setColor(0xFFFFFF);
                        screenGraphics.fillRect(6, 181, 162, 11);
                        // values are stored as unsigned bytes
                        drawText(screenGraphics,  "" + ((teamRecords[3 * cb] + (teamRecords[3 * cb] < 0 ? 256 : 0))) + " " + getString(171) + getString(336)
                                        + (teamRecords[3 * cb + 1] + (teamRecords[3 * cb + 1] < 0 ? 256 : 0)) + getString(335) + getString(172) + getString(336) + (teamRecords[3 * cb + 2] + (teamRecords[3 * cb + 2] < 0 ? 256 : 0)) + getString(335) + getString(173),
                                88, 184, 2, 1, 2);
                    } else {
                        drawLabel(182, 4, 180, 165, 13);
                    }
                    // The paging arrow appears only when the columns span more than one 8-column
                    // page.
                    if (cursorColMax - cursorColMin > 7) {
                        drawArrowPair(88, 139, 72, 1);
                    }

                    // The grid shows 4 rows of 8 columns, paged by cursorCol. Example: cursorCol
                    // 11 gives page 1, which shows columns 8 to 15, and the cursor frame sits in
                    // column 3 at x = 71.
                    int page = cursorCol >> 3;
                    for (int m = 0; m < 4; m++) {
                        for (int n = 0; n < 8; n++) {
                            byte cell = teamGrid[m][page * 8 + n];
                            // -1 marks an empty cell. A cell is drawn only when isLocked returns
                            // false for it.
                            if (cell != -1) {
                                if (!isLocked(cell)) {
                                    drawFramedTeamIcon(screenGraphics, cell, 18 + n * 18, 121 + m * 15);
                                }
                            }
                        }
                    }
                    screenGraphics.setClip(0, 0, 176, 204);
                    // The cursor colour alternates on every frame.
                    screenGraphics.setColor(stateTicks % 2 == 0 ? 0xFF9933 : 0xFFFF00);
                    screenGraphics.drawRect(18 + (cursorCol % 8) * 18 - 1, 121 + cursorRow * 15 - 1, 14, 11);
                }
                drawHeader(2, true, competitionType != 0);
                processInput();
                updateTeamCode();
                break;
            case 104:
                if (needsRedraw) {
                    drawBackground(true, false);
                    needsRedraw = false;
                }
                if (!openedFromMatch) {
                    screenGraphics.setClip(0, 0, 176, 204);
                    drawBackgroundTiles();
                }

                Character.unitE.setAnimation(11, false);
                Character.unitE.sprite.draw(screenGraphics, 50, 55, false, false, Character.unitE.frameIndex, 0);

                drawText(screenGraphics, teamNames[GameState.fixtureHome], 32, 47, 2, 0, 1);
                drawText(screenGraphics, teamNames[1 - GameState.fixtureHome], 144, 68, 2, 2, 1);
                drawFramedTeamIcon(screenGraphics, competitionType == 0 ? matchSides[GameState.fixtureHome] : seatTeams[matchSides[GameState.fixtureHome]], 13, 44);
                drawFramedTeamIcon(screenGraphics, competitionType == 0 ? matchSides[1 - GameState.fixtureHome] : seatTeams[matchSides[1 - GameState.fixtureHome]], 148, 65);

                screenGraphics.setClip(0, 0, 176, 204);

                drawBevelRect(15, 86, 147, 67, panelCorner, panelColor, 1);
                screenGraphics.setColor(0);
                screenGraphics.drawRect(16, 137, 145, 15);
                screenGraphics.setColor(0xFFFFFF);
                screenGraphics.fillRect(17, 138, 143, 13);

                // kitChoice carries two binary choices, one in kitChoice / 2 and one in kitChoice
                // % 2. playerAtHome swaps which side shows which. Example: kitChoice 2 shows string 81
                // on the left and 82 on the right, unless playerAtHome.
                drawTextById(screenGraphics, 81 + (playerAtHome ? kitChoice / 2 : kitChoice % 2), 62, 142, 2, 1, 2);
                drawTextById(screenGraphics, 81 + (playerAtHome ? kitChoice % 2 : kitChoice / 2), 114, 142, 2, 1, 2);
                drawArrowPair(88, 134, 60, 1);

                screenGraphics.setClip(0, 0, 176, 204);
                Character.kitPreview.selected = true;
                // The kit preview advances on every second frame only, at half speed.
                if (stateTicks % 2 == 0) {
                    Character.kitPreview.update();
                }
                Character.kitPreview.setAnimation(68, false);
                Character.kitPreview.sprite.draw(screenGraphics, 62, 130, Character.kitPreview.flipX, Character.kitPreview.flipY, Character.kitPreview.frameIndex, GameState.fixtureHome);
                Character.kitPreview.sprite.draw(screenGraphics, 114, 130, Character.kitPreview.flipX, Character.kitPreview.flipY, Character.kitPreview.frameIndex, GameState.fixtureAway);

                drawHeader(3, true, true);
                processInput();
                break;
            case 105:

                if (needsRedraw) {
                    drawBackground(openedFromMatch ? false : true, (openedFromMatch ? true : false));
                    updateBottomBar();
                    bitMask = 0;
                    if (markedLineupRow != -1) {
                        // Records in playerRecords are 12 bytes long, and playerChartAxes picks 6 of their
                        // fields. Bit m marks a stat where the selected record is below
                        // markedLineupRow's. A markedLineupRow of -1 leaves the mask at zero.
                        int selectedBase = 0 + selectedIndex * 12;
                        int markedBase = 0 + markedLineupRow * 12;
                        for (int m = 0; m < 6; m++) {
                            if (playerRecords[selectedBase + playerChartAxes[m]] < playerRecords[markedBase + playerChartAxes[m]]) {
                                bitMask |= (1 << m);
                            }
                        }
                    }
                    if (!openedFromMatch) {
                        drawBackgroundTiles();
                    }
                }

                drawPanel();
                drawHeader(11, true, !openedFromMatch);
                processInput();

                break;
            case 106:
                if (needsRedraw) {
                    drawBackground(true, false);
                    needsRedraw = false;
                }
                if (!openedFromMatch) {
                    screenGraphics.setClip(0, 0, 176, 204);
                    drawBackgroundTiles();
                }

                screenGraphics.setClip(0, 0, 176, 204);

                drawBevelRect(5, 82, 165, 88, panelCorner, panelColor, 1);

                if (!shootoutMode) {
                    drawTextBox(getString(180), 5, 157, 165, 13);
                }

                if (ratingsView) {
                    drawNamedBox(36, 72, teamNames[ratingsTeam], 1, 1, false, true);
                    drawSideIcon(ratingsTeam, 43, 66);
                    drawArrowPair(88, 118, 71, 1);
                    scrollY--;

                    // Character 0 gets 3 - substitutionsLeft rows beyond the 11 skill rows. Those extra
                    // rows show string 344 and substituteRating.
                    int ratingRows = 11 + (ratingsTeam == 0 ? 3 - substitutionsLeft : 0);
                    // restart the scrolling list once it has left the panel
                    if (scrollY + ratingRows * 12 + 3 < 88) {
                        scrollY = 148;
                    }
                    byte[] playedIds = new byte[16];
                    int playedCount = 0;
                    // The first 11 squadOrder entries are always kept. Later ones are kept only when
                    // they differ from their own index, which packs the extra rows into playedIds in
                    // order.
                    for (int m = 0; m < 16; m++) {
                        if (m < 11 || squadOrder[m] != m) {
                            playedIds[playedCount] = squadOrder[m];
                            playedCount++;

                        }
                    }
                    for (int m = 0; m < ratingRows; m++) {
                        // Only rows whose baseline falls between 98 and 148 are drawn, so the list
                        // scrolls inside the panel.
                        if (scrollY + m * 12 + 3 >= 98 && scrollY + m * 12 + 3 <= 148) {
                            drawText(screenGraphics,
                                    "" + (m + 1),
                                    23, scrollY + m * 12 + 3, 2, 0, 0);

                            drawText(screenGraphics, m < 11 ? getString(122 + GameState.teams[ratingsTeam].players[m].role) :
                                    getString(344), 43, scrollY + m * 12 + 3, 2, 0, 0);
                            drawText(screenGraphics, squadPlayerNames[ratingsTeam][playedIds[m]],
                                    93, scrollY + m * 12 + 3, 2, 1, 0);
                            drawText(screenGraphics,  (m < 11 ? "" + GameState.teams[ratingsTeam].players[m].rating : "" + substituteRating) + getString(345), 133, scrollY + m * 12 + 3, 2, 0, 0);
                        }
                    }
                } else {
                    int teamId = competitionType == 0 ? matchSides[GameState.fixtureHome] : seatTeams[matchSides[GameState.fixtureHome]];
                    drawFramedTeamIcon(screenGraphics, teamId, 36, 60);
                    drawText(screenGraphics, labels[teamId], 8, 63, 2, 0, 1);

                    teamId = competitionType == 0 ? matchSides[GameState.fixtureAway] : seatTeams[matchSides[GameState.fixtureAway]];
                    drawFramedTeamIcon(screenGraphics, teamId, 126, 60);
                    drawText(screenGraphics, labels[teamId], 151, 63, 2, 0, 1);

                    drawText(screenGraphics, "" + (playerAtHome ? GameState.homeTeam.score : GameState.awayTeam.score) + getString(338) +
                                    (playerAtHome ? GameState.awayTeam.score : GameState.homeTeam.score),
                            88, 60, 0, 1, 0);
                    Character.unitE.sprite.draw(screenGraphics, 42, 72, false, false, 5, 0);

                    // The list has goalCount event rows followed by stat rows, or a fixed 10 or
                    // 110 rows in the two special cases. Stat row numbers start at zero after the
                    // events (statRow = m - goalCount).
                    int resultRows = period == 100 ? 10 : GameState.homeTeam.score + GameState.awayTeam.score > 100 ? 110 : 10 + goalCount;

                    int l2 = goalCount;

                    scrollY--;
                    if (scrollY + resultRows * 12 + 3 < 88) {
                        scrollY = 148;
                    }
                    for (int m = 0; m < resultRows; m++) {
                        int statRow = m - l2;
                        if ((scrollY + m * 12 + 3 >= 93) && (scrollY + m * 12 + 3 <= 141)) {
                            String s = getString(161 + statRow);
                            if (m < l2) {
                                s = "";
                                // Each event uses 6 bytes of goalRecords. Byte 2 picks the name
                                // source: 0 means the id in byte 1 is matched against field 8 of
                                // the 16 playerRecords records. Byte 3 is -1 for string 117 and -2 for
                                // nothing; any other value is printed as a number with an
                                // apostrophe.
                                if (goalRecords[m *6] != goalRecords[m *6 + 2]) {
                                    s += getString(343);
                                }
                                if (goalRecords[m *6 + 2] == 0) {
                                    for (int n = 0; n < 16; n++) {
                                        if (goalRecords[m *6 + 1] == playerRecords[0 + n * 12 + 8]) {
                                            s += squadPlayerNames[0][n] + " ";
                                            break;
                                        }
                                    }
                                } else {
                                    s += squadPlayerNames[1][goalRecords[m *6 + 1]] + " ";
                                }
                                if (goalRecords[m *6 + 3] == -1) {
                                    s += getString(117);
                                } else if (goalRecords[m *6 + 3] != -2) {
                                    s += " " + goalRecords[m *6 + 3] + "'";
                                }
                            }
                            if (m > l2 - 1) {
                                int leftStat = matchStats[GameState.fixtureHome][statRow], rightStat = matchStats[GameState.fixtureAway][statRow];
                                // rows 8 and 9 are shown as percentages of rows 10 and 11
                                if (statRow == 8 || statRow == 9) {
                                    // A zero divisor shows 0% instead of dividing. Example: 3 of 4
                                    // gives 75.
                                    leftStat = matchStats[GameState.fixtureHome][statRow + 2] == 0 ? 0 : 100 * matchStats[GameState.fixtureHome][statRow] / matchStats[GameState.fixtureHome][statRow + 2];
                                    rightStat = matchStats[GameState.fixtureAway][statRow + 2] == 0 ? 0 : 100 * matchStats[GameState.fixtureAway][statRow] / matchStats[GameState.fixtureAway][statRow + 2];
                                }
                                // Rows from stat 8 on carry a percent sign. The larger side is
                                // drawn in the highlight style.
                                drawText(screenGraphics, "" + leftStat + (statRow > 7 ? '%' : ' '), 18, scrollY + m * 12 + 10, 2, 0, leftStat > rightStat ? 1 : 0);
                                drawText(screenGraphics, "" + rightStat + (statRow > 7 ? '%' : ' '), 158, scrollY + m * 12 + 10, 2, 2, leftStat < rightStat ? 1 : 0);
                            }
                            // Event rows sit 7 pixels higher than stat rows.
                            drawText(screenGraphics, s, 88, scrollY + m * 12 + (m > l2 - 1 ? 10 : 3), 2, 1, 0);
                        }
                    }
                }
                drawHeader(7, false, true);
                processInput();
                break;
            case 107:
                if (needsRedraw) {
                    drawBackground(openedFromMatch ? false : true, (openedFromMatch ? true : false));
                    updateBottomBar();
                    needsRedraw = false;
                }
                if (!openedFromMatch) {
                    screenGraphics.setClip(0, 0, 176, 204);
                    drawBackgroundTiles();
                }

                drawBevelRect(6, 40, 164, 70, panelCorner, panelColor, 1);

                setPanelBounds(0, 32, 100, 70);
                formationPitch.drawParts(screenGraphics, 0, 12, 55, 0, 0, 0);

                drawFormation();
                for (int m = 0; m < 2; m++) {
                    screenGraphics.setColor(0);
                    screenGraphics.drawRect(5, 130 + m * 19, 101, 13);
                    screenGraphics.setColor(0xFFFFFF);
                    screenGraphics.fillRect(6, 131 + m * 19, 100, 12);

                    // markedSelection records the last selection shown here. Each change restarts the
                    // selectionBox animation at frame 4, and it then runs up to frame 6 and holds.
                    if (markedSelection != selectedIndex) {
                        markedSelection = selectedIndex;
                        Character.selectionBox.frameIndex = 4;
                    }
                    if (m == selectedIndex) {
                        if (Character.selectionBox.frameIndex != 6) {
                            Character.selectionBox.update();
                        }
                    }
                    Character.selectionBox.sprite.draw(screenGraphics, 42, 141 + m * 19, false, false,
                            m == selectedIndex ? Character.selectionBox.frameIndex : 4, 0);
                }
                drawArrowPair(55, 126 + 19 * selectedIndex, 37, 1);

                drawText(screenGraphics, formationLabels[0], 55, 134, 2, 1, 2);
                drawTextById(screenGraphics, 83 + tacticPreset, 55, 153, 2, 1, 2);

                drawProgressBar(105, 63, 1, attackLevel);
                drawTextById(screenGraphics, 86, 90, 54, 2, 0, 0);
                // Both bars show their step times ten, so step 7 reads 70.
                drawText(screenGraphics, "" + attackLevel * 10, 160, 54, 2, 1, 1);

                drawProgressBar(105, 86, 0, defenseLevel);
                drawTextById(screenGraphics, 84, 90, 77, 2, 0, 0);
                drawText(screenGraphics, "" + (defenseLevel * 10), 160, 77, 2, 1, 1);

                drawHeader(91, true, !openedFromMatch);
                processInput();

                break;
            case 110:
                if (needsRedraw) {
                    drawBackground(true, false);
                }
                if (!openedFromMatch) {
                    screenGraphics.setClip(0, 0, 176, 204);
                    drawBackgroundTiles();
                }

                if (needsRedraw) {
                    drawBevelRect(31, 130, 110, 54, panelCorner, panelColor, 1);
                    if (selectedIndex == 0) {
                        // competitionIndex below 3 selects string 152, otherwise 154. The same split
                        // chooses 153 or 155 below.
                        drawTextById(screenGraphics, 152 + (competitionIndex < 3 ? 0 : 1) * 2, 88, 140, 2, 1, 0);
                        drawTextById(screenGraphics, 156, 88, 153, 2, 1, 0);
                        String hint = wrapText(getString(157), 100, 2);
                        drawText(hint, 88, 166, 9, 1, 0, -1);
                    } else {
                        if (hasSavedGame && round >= 0) {
                            drawTeamIcon(screenGraphics, seatTeams[matchSides[0]], 81, 145);
                            loadTeam(0, seatTeams[matchSides[0]], 0);
                            drawText(screenGraphics, teamNames[0], 88, 164, 2, 1, 0);
                        } else {
                            drawText(getString(153 + (competitionIndex < 3 ? 0 : 1) * 2), 88, 150, 9, 1, 0, -1);
                        }
                    }
                }
                menuLabelIds = new int[]{99, 100};
                drawItemList(screenGraphics, 30, 67, 2, selectedIndex, menuLabelIds, 0, false);
                // Confirm is offered on row 0, or on row 1 when a saved game exists with round
                // not equal to -1.
                drawHeader(100, true, round != -1 && hasSavedGame || selectedIndex == 0);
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
                byte[] wobble = new byte[]{0, 1, 2, 1, 0, -1, -2, -1};
                drawHeader(138, false, true);
                String s = wrapText(getString(350) + getString(27 + competitionIndex) + getString(351), 160, 0);
                drawText(s, 88 + wobble[animTick / 4 % 8], 62, 20, 1, 0, -1);
                processInput();
                break;
            case 113:
                screenGraphics.setClip(0, 0, 176, 204);
                if (needsRedraw) {
                    drawBackground(true, false);
                    needsRedraw = false;
                }
                drawBackgroundTiles();
                if (unlockPending && unlockShown) {
                    drawNamedBox(37, 55, getString(137), 1, 1, false, false);
                    drawBevelRect(5, 62, 166, 80, panelCorner, panelColor, 1);
                    String s0 = wrapText(getString(222), 150, 2);
                    countLines(s0);
                    drawText(s0, 12, 90, 10, 0, 0, -1);

                    screenGraphics.setClip(0, 0, 176, 204);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(50, 120, 76, 20);
                    screenGraphics.setColor(0xFFA400);
                    screenGraphics.fillRect(51, 121, 75, 19);

                    drawFramedTeamIcon(screenGraphics, unlockedTeam, 58, 126);
                    loadTeam(1, unlockedTeam, 0);
                    drawText(screenGraphics, teamNames[1], 98, 129, 2, 1, 1);
                } else {
                    drawIntroScreen();
                }
                drawHeader(38, false, true);
                processInput();
                break;
            case 114:
            case 126:
                if (needsRedraw) {
                    drawBackground(true, false);
                    needsRedraw = false;
                }
                drawBackgroundTiles();
                if (rankingTab > 0 && (round > 0 || secondLeg)) {
                    drawPlayerStats();
                } else {
                    // State 126 shares this screen but never shows drawBracket. Only state 114
                    // passes true to drawHeader.
                    if (round >= 3 && competitionType != 2 && state != 126) {
                        drawBracket();
                    } else {
                        drawStandings();
                    }
                }
                drawHeader(5 + (competitionIndex < 3 ? 0 : 1), state == 114, true);
                processInput();
                break;
            case 115:
                if (needsRedraw) {
                    drawBackground(true, false);
                    needsRedraw = false;
                }
                if (!openedFromMatch) {
                    screenGraphics.setClip(0, 0, 176, 204);
                    drawBackgroundTiles();
                }

                drawRowList();
                drawHeader(8, false, true);
                processInput();
                break;
            case 116:
                if (needsRedraw) {
                    drawBackground(true, false);
                    needsRedraw = false;
                }
                if (!openedFromMatch) {
                    screenGraphics.setClip(0, 0, 176, 204);
                    drawBackgroundTiles();
                }

                drawRowList();
                drawHeader(5 + (competitionIndex < 3 ? 0 : 1), true, true);
                processInput();
                break;
            case 119:
                if (needsRedraw) {
                    drawBackground(true, false);
                    needsRedraw = false;
                }
                if (!openedFromMatch) {
                    screenGraphics.setClip(0, 0, 176, 204);
                    drawBackgroundTiles();
                }
                drawScrollingText(getString(193));
                drawHeader(25, true, false);

                processInput();
                break;
            case 120:

                if (needsRedraw) {
                    drawBackground(openedFromMatch ? false : true, (openedFromMatch ? true : false));
                    updateBottomBar();
                    needsRedraw = false;
                }
                if (!openedFromMatch) {
                    screenGraphics.setClip(0, 0, 176, 204);
                    drawBackgroundTiles();
                }

                int inMatch = gameMode == 2 || gameMode == 6 ? 1 : 0;
                int optionRows;
                // Opened from a match the list shows 2 or 4 rows, otherwise 6. In gameMode 2 or 6 the labels start at
                // 36 instead of 34.
                menuLabelIds = new int[optionRows = openedFromMatch ? (inMatch != 0 ? 2 : 4) : 6];
                for (int i = 0; i < optionRows; i++) {
                    menuLabelIds[i] = 34 + i + (inMatch != 0 ? 2 : 0);
                }

                int y = 91 - optionRows * 8;

                drawBevelRect(listX, y, listWidth, optionRows * 17 + 18, panelCorner, panelColor, 1);
                for (int m = 0; m < optionRows; m++) {
                    if (m == selectedIndex) {
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(listX + 1, y + 17 + m * 17, listWidth - 1, 14);
                        screenGraphics.setColor(0xFFA400);
                        screenGraphics.fillRect(listX + 2, y + 17 + 1 + m * 17, listWidth - 2, 13);
                    }

                    // Only the first 1 or 3 rows hold an on/off value. The value box and its label
                    // must use the same limit.
                    if (m < (inMatch != 0 ? 1 : 3)) {
                        screenGraphics.setColor(0);
                        screenGraphics.drawRect(99, y + 17 + m * 17, 61, 13);
                        screenGraphics.setColor(0xFFFFFF);
                        screenGraphics.fillRect(100, y + 17 + 1 + m * 17, 60, 12);

                        if (m == selectedIndex) {
                            drawArrowPair(130, y + 14 + m * 17, 22, 1);
                        }
                    }
                    drawTextById(screenGraphics, menuLabelIds[m], 15, y + 21 + m * 17, 2, 0,
                            m == selectedIndex ? 1 : 0);

                    if (m < (inMatch != 0 ? 1 : 3)) {
                        // Row 0 reads soundOption in gameMode 2 or 6 and bannerOption otherwise. Row 1
                        // reads radarOption and row 2 reads soundOption. A true value shows string 149,
                        // a false one 150.
                        boolean enabled = (m == 0 && (inMatch != 0 ? soundOption : bannerOption)) || (m == 1 && radarOption) || (m == 2 && soundOption);
                        drawTextById(screenGraphics, 149 + (enabled ? 0 : 1), 128, y + 21 + 17 * m, 2, 1, 2);
                    }
                }

                drawHeader(23, true, true);
                processInput();
                break;
            case 121:
                if (needsRedraw) {
                    drawBackground(openedFromMatch ? false : true, (openedFromMatch ? true : false));
                    needsRedraw = false;
                }
                if (!openedFromMatch) {
                    screenGraphics.setClip(0, 0, 176, 204);
                    drawBackgroundTiles();
                }

                drawScrollingText(getString(221));
                drawHeader(37, true, false);
                processInput();
                break;
            case 123:
                screenGraphics.setClip(0, 0, 176, 204);
                if (needsRedraw) {
                    drawBackground(true, false);
                    needsRedraw = false;
                    drawBackgroundTiles();
                }
                drawNamedBoxById(37, 55, 186 + (newLeague ? 1 : 0), 1, 1, false, false);

                drawBevelRect(5, 62, 166, newLeague ? 120 : 80, panelCorner, panelColor, 1);
                // The left margin is 23 for a new league and 10 otherwise, matching the x passed to
                // drawText below.
                String s2 = fitText(getString(189 + seasonOutcome), 5 + (newLeague ? 18 : 5), 174);

                int lineCount = countLines(s2);

                if (newLeague) {
                    drawText(s2, 23, 80, 10, 0, 0, -1);
                } else {
                    // centre the text vertically by its line count
                    drawText(s2, 10, 102 - 10 * (lineCount / 2), 10, 0, 0, -1);
                }
                drawHeader(186 + (newLeague ? 1 : 0), true, true);
                // This state reads its own keys rather than calling processInput. Confirm goes to
                // 102 for a new league and to 122 otherwise; back goes to 110.
                if (isActionPressed(8448)) {
                    setMenuState(newLeague ? 102 : 122);
                }
                if (isActionPressed(4096)) {
                    setMenuState(110);
                }
                break;

            case 124:
                if (!openedFromReplay) {
                    if (needsRedraw || Character.listPointer.frameIndex != 2) {
                        drawBackground(openedFromMatch ? false : true, (openedFromMatch ? true : false));
                        updateBottomBar();
                        needsRedraw = false;
                    }
                    if (!openedFromMatch) {
                        drawBackgroundTiles();
                    }
                } else {
                    drawRecordedFrame();
                    drawBackground(true, true);
                }

                int len3 = 2;

                menuLabelIds = new int[]{135, 136};
                drawItemList(screenGraphics, 28, 70, len3, selectedIndex, menuLabelIds, 0, false);

                drawHeader(97 + quitKind, false, true);
                processInput();
                break;
            case 125:
                screenGraphics.setClip(0, 0, 176, 204);
                if (needsRedraw) {
                    drawBackground(true, false);
                    needsRedraw = false;
                }

                if (!openedFromMatch) {
                    drawBackgroundTiles();
                }

                drawBevelRect(8, 36, 159, 140, 13, panelColor, 1);

                screenGraphics.setColor(0);
                screenGraphics.fillRect(9, 159, 158, 17);
                screenGraphics.setColor(0xFFFFFF);
                screenGraphics.fillRect(10, 160, 156, 15);

                drawArrowPair(88, 157, 63, 1);

                drawText(screenGraphics, getString(27 + selectedIndex), 88, 164, 2, 1, 2);

                // scrollY is fixed at 65 on every frame, so this screen never scrolls.
                scrollY = 65;

                // trophies holds two bytes per entry: a flag equal to 1 when the entry exists,
                // then its id. There are 6 entries, as the index range below requires.
                boolean hasEntry = trophies[selectedIndex * 2] == 1;

                if (!hasEntry) {
                    screenGraphics.setColor(0xFFFFFF);
                    String s1 = wrapText(getString(151), 143, 1);
                    drawText(s1, 88, 41, 10, 1, 0, -1);
                } else {
                    loadTeam(0, trophies[selectedIndex * 2 + 1], 0);
                    String label = teamNames[0] + " " + getString(45);
                    drawTeamIcon(screenGraphics, trophies[selectedIndex * 2 + 1], 81, 41);
                    drawText(screenGraphics, label , 88, 56, 2, 1, 0);
                }

                drawTrophy(selectedIndex, hasEntry ? 0 : 1);

                // loadTeam is reloaded right after the selection changes, so the name drawn
                // next frame belongs to the new entry.
                if (isActionPressed(64) || isActionPressed(4)) {
                    selectedIndex = adjustIndex(64, 4, selectedIndex, 6, true);
                    loadTeam(0, trophies[selectedIndex * 2 + 1], 0);
                }
                drawHeader(38, true, false);
                processInput();
                break;

            case 129:
                // competitionPage 0 uses labels 27 to 29, any other value uses 30 to 32, and the
                // header is 19 + competitionPage.
                int t = competitionPage == 0 ? 27 : 30;
                if (needsRedraw) {
                    drawBackground(true, false);
                    if (!openedFromMatch) {
                        screenGraphics.setClip(0, 0, 176, 204);
                        drawBackgroundTiles();
                    }
                    menuLabelIds = new int[]{t, t + 1, t + 2};
                    drawItemList(screenGraphics, 18, 67, 3, selectedIndex, menuLabelIds, 0, false);

                }

                drawHeader(19 + competitionPage, true, true);
                processInput();

                break;
            case 131:
                if (needsRedraw) {
                    drawBackground(openedFromMatch ? false : true, (openedFromMatch ? true : false));
                    needsRedraw = false;
                }
                if (!openedFromMatch) {
                    drawBackgroundTiles();
                }
                menuLabelIds = new int[]{40, 41, 42};
                drawItemList(screenGraphics, 18, 47, 3, selectedIndex, menuLabelIds, 0, false);

                drawHeader(22, true, true);

                processInput();
                selectedIndex = adjustIndex(1, 16, selectedIndex, 3, true);

                break;
            case 132:
                updateLinksMenu();
                break;
        }
        // This is the only per-call counter, and every blink and half-speed test above reads it.
        stateTicks++;
    }


    private static boolean keysLocked;

    public static Graphics barGraphics;
    private static int cx;
    private static int cy;

    private static boolean _canvasShown;

    private static long lastMillis; // last counted time
    public static int secondsPart; // timer seconds
    public static int lastSubSeconds; // seconds at last timer display update
    public static int periodEndMinute; // period end, in minutes
    public static int countdown; // timer minute countdown
    public static int extraSeconds; // timer second countdown
    private static int addedTimeSlide;
    private static boolean showAddedTime;
    private static boolean periodOver;

    private static int velX;
    private static int velY; // current scrolling velocity
    private static int cameraMode;
    private static boolean followPending;
    private static boolean forceFocus;
    private static Character cameraTarget;
    private static boolean followingUnit;

    private static int stepX;
    private static int stepY; // x/y components of scrolling speed for current destination

    private static int startCamX;
    private static int startCamY;
    public static boolean atTarget;
    public static int holdFrames;
    public static boolean targetChanged;

    private static int loadedLeft;
    private static int loadedTop; // coords of tiles loaded so far
    private static int loadedRight;
    private static int loadedBottom;

    public static int bannerTick;

    private static void setupMatch()
    {
        GameState.homeTeam.controlMode = 0;
        GameState.awayTeam.controlMode = 1;
        if ( gameMode == 3 )
        {
            GameState.homeTeam.controlMode = 1;
        }
        else if ( gameMode == 2 )
        {
            GameState.homeTeam.formationIndex = customAttackBias;
            GameState.homeTeam.tacticIndex = customDefenseBias;
        }
        // playerAtHome decides which team kicks off and which way each team faces.
        GameState.activeTeam = GameState.fixtureHome = playerAtHome ? 0 : 1;
        GameState.fixtureAway = 1 - GameState.fixtureHome;
        GameState.homeTeam.facingRight = playerAtHome;
        GameState.awayTeam.facingRight = !playerAtHome;
        GameState.eventPending = false;
        GameState.eventTimer = 0;
        for ( int i = 0; i < 12; i++ )
        {
            matchStats[ 0 ][ i ] = 0;
            matchStats[ 1 ][ i ] = 0;
        }
        // keep the previous scores before clearing them
        firstLegHomeScore = GameState.homeTeam.score;
        firstLegAwayScore = GameState.awayTeam.score;
        GameState.homeTeam.score = 0;
        GameState.awayTeam.score = 0;
        goalCount = 0;
        GameState.radarReceiver = null;
        GameState.targetUnit = null;
        Unit.markedPlayer = null;
        Unit.selectedPlayers[ 0 ] = null;
        Unit.selectedPlayers[ 1 ] = null;
        Unit.switchRequested[ 0 ] = false;
        Unit.switchRequested[ 1 ] = false;
        GameState.selectedIndex = -1;
        for ( int i = 0; i < 2; i++ )
        {
            for ( int j = 0; j < 11; j++ )
            {
                GameState.teams[ i ].players[ j ].setMode( 0 );
                GameState.teams[ i ].players[ j ].reset();
                GameState.teams[ i ].players[ j ].counter = 0;
            }
        }
        for ( int i = 0; i < 2; i++ )
        {
            GameState.teams[ i ].shotsTaken = 0;
            GameState.teams[ i ].foulsCommitted = 0;
        }
        GameState.replayActive = false;
        GameState.tutorialStep = lastMainMenuRow < 2 ? -2 : -1;
        if ( gameMode == 4 )
        {
            Character.placeBall( 83968, 0 );
            updateCamera( true );
            GameState.state = 0;
        }
        else
        {
            if ( gameMode != 2 && gameMode != 6 )
            {
                GameState.resetPlay();
                GameState.state = -1;
                GameState.previousPlayState = GameState.state;
                if ( !shootoutMode )
                {
                    moveCameraTo( true, 567, 112, 0, -1 );
                    updateCamera( true );
                    showMessage( 0, 2 );
                    GameState.beginRestart( 11, GameState.activeTeam, 0, 0 );
                    Character.placeBall( 0, 0 );
                }
                else
                {
                    GameState.shootoutFinished = false;
                    GameState.shootoutRound = 0;
                    projectPoint( Unit.SPOT_X, 0, 0 );
                    moveCameraTo( true, mapX, mapY, 0, -1 );
                    updateCamera( true );
                }
                for ( int i = 0; i < 11; i++ )
                {
                    Unit unit = playerAtHome ? GameState.homeTeam.players[ i ] : GameState.awayTeam.players[ i ];
                    unit.posX = barHeight == 0 ? -1280 : 1280;
                    unit.posY = barHeight == 0 ? -106496 : -103936;
                    unit.direction = 4;
                    unit.resetState( true );
                    unit.controlled = false;
                    Unit other = playerAtHome ? GameState.awayTeam.players[ i ] : GameState.homeTeam.players[ i ];
                    other.posX = barHeight == 0 ? 1280 : 3840;
                    other.posY = barHeight == 0 ? -106496 : -103936;
                    other.direction = 4;
                    other.resetState( true );
                    other.controlled = false;
                }
            }
            else
            {
                // Modes 2 and 6 skip player placement and use restart 2.
                GameState.beginRestart( 2, GameState.activeTeam, 0, 0 );
            }
            // startNextPeriod raises period to 1, so the match starts in period 1.
            period = 0;
            startNextPeriod();
            drawInfoPanel();
        }
        // shootoutMode overrides the period set above with 99, then places the ball and starts restart
        // 8.
        if ( shootoutMode )
        {
            period = 99;
            GameState.penaltyCount = 0;
            GameState.activeTeam = 0;
            GameState.homeTeam.facingRight = true;
            GameState.awayTeam.facingRight = false;
            Character.placeBall( Unit.SPOT_X, 256 );
            updateCamera( true );
            GameState.beginRestart( 8, GameState.activeTeam, 103680, 256 );
        }
        replayStart = 0;
        replayEnd = 0;
        replayHasData = false;
        bannerActive = false;
        if ( gameMode == 0 || gameMode == 3 )
        {
            playTrack( 2 );
        }
        clearSpriteSlots();
        resetKeys();
    }

    public static void leaveMatch()
    {
        setScreenState( 5 );

        if ( !openedFromReplay )
            {
            updateTiles( cameraX, cameraY );
            drawWorld();
            }
        else
            drawRecordedFrame();
        drawBackground( false, true );
        menuMusicPending = true;

        Unit.lastActionTime = 0L;
        Unit.actionCount = 0;
        // All 16 players' icons are randomised; only the first 11 indices are on the pitch, whose
        // run timers and modes are cleared.
        for ( int i = 0; i < 16; i++ )
            {
            randomizePlayerIcon( 0, i );
            if ( i < 11 )
                {
                Unit unit1 = GameState.homeTeam.players[ i ];
                Unit unit2 = GameState.awayTeam.players[ i ];
                unit2.decisionTimer = unit1.decisionTimer = 0;
                GameState.homeTeam.players[ i ].setMode( 0 );
                GameState.awayTeam.players[ i ].setMode( 0 );
                }
            }
    }

    public static boolean isMatchOver()
    {
    	boolean flag = false;
    	if( period == 2 )
    	{
    	// After period 2, play ends unless extraTimeEnabled is set and the scores are level. With
    	// secondLeg, each current score is checked against the other side's score saved in firstLegHomeScore or
    	// firstLegAwayScore.
    	flag = (!extraTimeEnabled || (((GameState.homeTeam.score != GameState.awayTeam.score)
    	&& !secondLeg) || (secondLeg && ((GameState.awayTeam.score != firstLegHomeScore) || (GameState.homeTeam.score != firstLegAwayScore)) ) )) ;
    	}
    	else
    	if( period == 4 )
    	{
    	// After period 4 the same test applies, gated by penaltiesEnabled instead of extraTimeEnabled. When it
    	// fails, endPeriod moves on to period 99.
    	flag = (!penaltiesEnabled || ((GameState.homeTeam.score != GameState.awayTeam.score)
    	&& !secondLeg) || (secondLeg && ( (GameState.awayTeam.score != firstLegHomeScore) || (GameState.homeTeam.score != firstLegAwayScore) ) ) ) ;
    	}
    	else
    	if( period == 99 )
    	{
    	flag = true ;
    	}
    	else
    	if( period == 100 )
    	{
    	flag = true ;
    	}

    	return( flag );
    }

    public static void endPeriod()
    {
    	 	// Otherwise the ends are swapped and the next period starts. Period 4 is instead
    	 	// followed by period 99, set up the same way as the shootoutMode branch of setupMatch.
    	 	if( isMatchOver() )
    	 	{
    	 	leaveMatch();
    	 	nextState = 106;
    	 	// Stops at 255 so the counter never grows past that.
    	 	if( matchesPlayed < 255 )
    	 	{
    	 	matchesPlayed ++;
    	 	}
    	 	}
    	 	else
    	 	{
    	 	if( period == 4 )
    	 	{
    	 	period = 99;
    	 	GameState.penaltyCount = 0;
    	 	GameState.activeTeam = 0;
    	 	GameState.homeTeam.facingRight = true;
    	 	GameState.awayTeam.facingRight = false;
    	 	GameState.beginRestart( 8, GameState.activeTeam, 103680, 256 ) ;
    	 	}
    	 	else
    	 	{
    	 	GameState.activeTeam = 1 - GameState.activeTeam ;
    	 	GameState.homeTeam.facingRight = !GameState.homeTeam.facingRight;
    	 	GameState.awayTeam.facingRight = !GameState.awayTeam.facingRight;
    	 	GameState.beginRestart( 2, GameState.activeTeam, 0, 0 ) ;
    	 	startNextPeriod() ;
    	 	}
    	 	}

    	 	// Any exception from releasing the track is ignored, so the state change above always
    	 	// stands.
    	 	try
    	 	{
    	 	releaseCurrentTrack() ;
    	 	}
    	 	catch( Exception exception )
    	 	{
    	 	}
    }

    public static boolean isHomeAhead()
    {
    	boolean flag;
    	if( period == 99 )
    	{
    	if( secondLeg )
    	{
    	// With secondLeg the sums with firstLegHomeScore and firstLegAwayScore are compared. On equal sums outside period
    	// 99, the playerAtHome flag decides which single score comparison settles it.
    	if( (GameState.homeTeam.score) + firstLegHomeScore > GameState.awayTeam.score + firstLegAwayScore )
    	{
    	flag = true;
    	}
    	else
    	{
    	flag = false;
    	}
    	}
    	else
    	{
    	if( GameState.homeTeam.score > GameState.awayTeam.score )
    	{
    	flag = true;
    	}
    	else
    	{
    	flag = false;
    	}
    	}
    	}
    	else
    	if( (!secondLeg && GameState.homeTeam.score > GameState.awayTeam.score)
    	|| (secondLeg && ((GameState.homeTeam.score) + firstLegHomeScore > GameState.awayTeam.score + firstLegAwayScore || (((GameState.homeTeam.score) + firstLegHomeScore == GameState.awayTeam.score + firstLegAwayScore)
    	&& ((playerAtHome && (firstLegHomeScore > GameState.awayTeam.score)) || (!playerAtHome && (GameState.homeTeam.score > firstLegAwayScore)))))) )
    	{
    	flag = true;
    	}
    	else
    	{
    	flag = false;
    	}
    	return( flag );
    }

    private static void startNextPeriod()
    {
    	period += 1 ;
    	periodTimeMs = 0L;
    	// startNextPeriod moves to the next period. Periods 1 and 2 end at 45 plus a random number of
    	// added minutes; later periods end at 15.
    	clockMinute = period == 2 ? 45 : period == 4 ? 15 : 0;
    	secondsPart = 0;
    	showAddedTime = false;
    	periodOver = false;
    	addedTimeSlide = 0;
    	countdown = randomRange( 2, ( period == 1 ? 3 : 5 ) );
    	extraSeconds = 0;
    	periodEndMinute = ( period <= 2 ? 45 + countdown : 15 );
    }

    private static void updateTimer()
    {
    	if( screenTicks != 1 && GameState.state == 0 )
    	{
    		if( gameMode != 2 && gameMode != 6 )
    		{
    			if( period == 99 )
    				return;
    			if( !periodOver )
    			{
    				long currentTime = System.currentTimeMillis();
    				periodTimeMs += currentTime - lastMillis;
    				lastMillis = currentTime;
    				// scale the played time to 90 match minutes
    				secondsPart = (int) ((5400L * periodTimeMs) / matchLengthMs);
    				clockMinute = secondsPart / 60;
    				secondsPart %= 60;
    			}
    			// Past the period's 45 or 15 minutes, the remaining added time is shown. For
    			// example, periodEndMinute 48, clockMinute 46 and secondsPart 20 give countdown 2 and
    			// extraSeconds 40.
    			if( clockMinute >= (period <= 2 ? 45 : 15) )
    			{
    				showAddedTime = true;
    				countdown = periodEndMinute - clockMinute;
    				extraSeconds = (60 - secondsPart) % 60;
    				if( extraSeconds == 0 )
    					countdown += 1 ;

    				if( countdown <= 0 )
    				{
    					extraSeconds = 0;
    					countdown = 0;
    				}
    			}
    			// The period-ending restart fires only with the ball in the middle band, or beyond
    			// it when the side conditions hold, and not while the carrier is in action 13.
    			// periodOver then freezes the clock at periodEndMinute.
    			if( clockMinute >= periodEndMinute )
    			{
    				boolean flag = false;
    				if( Character.ball.posX <= 67584 && Character.ball.posX >= -67584 )
    				{
    					flag = true;
    				}
    				else if( Character.ball.posX > 67584 )
    				{
    					if( (Unit.ballCarrier != null && !GameState.teams[ Unit.ballCarrier.team.index ].facingRight && Unit.lastTouch != null && !GameState.teams[ Unit.lastTouch.team.index ].facingRight)
    							|| (GameState.state != 0 && GameState.state == 3 && !GameState.teams[ Unit.ballCarrier.team.index ].facingRight) )
    						flag = true;
    				}
    				else if( Character.ball.posX < -67584
    						&& ((Unit.ballCarrier != null && GameState.teams[ Unit.ballCarrier.team.index ].facingRight && Unit.lastTouch != null
    								&& GameState.teams[ Unit.lastTouch.team.index ].facingRight)
    								|| (GameState.state != 0 && GameState.state == 3 && GameState.teams[ GameState.restartTeam ].facingRight)) )
    				{
    					flag = true;
    				}
    				if( flag
    						&& ((Unit.ballCarrier == null && Unit.passReceiver == null)
    								|| (Unit.ballCarrier != null && Unit.ballCarrier.action != 13 ) ) )
    				{
    					GameState.beginRestart( 9, GameState.activeTeam, Character.ball.posX, Character.ball.posY ) ;
    					periodOver = true;
    				}
    				clockMinute = periodEndMinute;
    				secondsPart = 0;
    			}
    			// clockMinute is minutes within the period until here; periods 2 and 4 are offset so
    			// the display counts from 45 and 15.
    			if( period == 2 )
    			{
    				clockMinute += 45;
    			}
    			else
    			{
    				if( period == 4 )
    				{
    					clockMinute += 15;
    				}
    			}
    			// The timer is redrawn only when seconds move 15 or more either way, or reach 0,
    			// not on every frame.
    			if( secondsPart > lastSubSeconds + 14
    					|| secondsPart == 0
    					|| secondsPart + 14 < lastSubSeconds )
    			{
    				drawMatchClock();
    				lastSubSeconds = secondsPart;
    			}
    			// onMinute runs on every frame of the first 15 game seconds of each minute, not
    			// once per minute.
    			if( secondsPart < 15 )
    			{
    				if( gameMode == 4 )
    				{
    					GameState.awayTeam.keeper.onMinute( clockMinute );
    					return;
    				}
    				for( int line = 10; line >= 0; line-- )
    				{
    					// These gameMode 6 conditions match the tick conditions in updateWorld,
    					// except for the tutorialStep 40 and extraPlayersActive cases.
    					if( gameMode != 6 || GameState.tutorialStep < 33 || GameState.homeTeam.players[ line ].active )
    					{
    						GameState.homeTeam.players[ line ].onMinute( clockMinute );
    					}
    					if( gameMode != 2 && (gameMode != 6 || line == 0 || GameState.state != 0 || GameState.tutorialStep >= 33 && line == 9) )
    					{
    						GameState.awayTeam.players[ line ].onMinute( clockMinute );
    					}
    					else if( line == 0 )
    					{
    						GameState.awayTeam.keeper.onMinute( clockMinute );
    					}
    				}
    			}
    			return;
    		}
    		return;
    	}
    	// Reached while paused or out of play; resetting lastMillis keeps the stopped time out of
    	// periodTimeMs when the clock resumes.
    	lastMillis = System.currentTimeMillis();
    }

    private static void updateWorld()
    {
    for( int i = Character.entityCount - 1; i >= 0; i-- )
    {
    Character character;
    if( (character = Character.entities[ i ]).kind == 0 )
    character.move();
    }
    Unit.updateAll();
    // While frozen only the ball view is refreshed; team logic and player ticks wait.
    if( GameState.isFrozen() )
    {
    Character.ball.updateBall();
    return;
    }
    GameState.update();
    GameState.homeTeam.updateTeam();
    GameState.awayTeam.updateTeam();
    for( int j = 10; j >= 0; j-- )
    {
    if( gameMode != 6
    	|| GameState.tutorialStep < 33
    	|| GameState.homeTeam.players[ j ].active
    	|| GameState.tutorialStep == 40 )
    GameState.homeTeam.players[ j ].tick();
    if( gameMode != 2
    	&& (gameMode != 6 || j == 0 || GameState.state != 0
    		|| GameState.tutorialStep >= 33 && j == 9
    		|| GameState.extraPlayersActive && (j == 10 || j == 9 || j == 8)) )
    GameState.awayTeam.players[ j ].tick();
    else
    if( j == 0 )
    GameState.awayTeam.keeper.tick();
    }
    Character.ball.updateBall();
    }

    public static void resetCamera( boolean force )
    {
        cameraMode = 0;
        forceFocus = force;
    }

    public static void followTarget( boolean force, Character target, int x, int y, int speed, int frames )
    {
        cameraTarget = target;
        holdFrames = frames;
        moveCameraTo( force, x, y, speed, -1 );
        followPending = true;
    }

    public static void followEntity( boolean force, Character target, boolean followUnit )
    {
        cameraMode = 1;
        forceFocus = force;
        cameraTarget = target;
        followingUnit = followUnit;
    }

    public static void moveCameraTo( boolean force, int x, int y, int speed, int direction )
    {
        // shift the destination a little towards the given direction
        switch ( direction )
        {
            case 0:
                x -= 29;
                y -= 20;
                break;

            case 1:
                y -= 20;
                break;

            case 2:
                x += 29;
                y -= 20;
                break;

            case 3:
                x += 29;
                break;

            case 4:
                x += 29;
                y += 20;
                break;

            case 5:
                y += 20;
                break;

            case 6:
                x -= 29;
                y += 20;
                break;

            case 7:
                x -= 29;
                break;
        }

        cameraMode = 2;
        forceFocus = force;
        followPending = false;

        // The path is recomputed only when the destination changes, so repeated calls with the
        // same target keep the scroll going. Subtracting 88 and 102 centres the point in the 176
        // by 204 view.
        if ( targetX != x - 88 || targetY != y - 102 )
        {
            targetX = x - 88;
            targetY = y - 102;
            targetX = clamp( targetX, 0, maxX );
            targetY = clamp( targetY, 0, maxY );
            x = Math.abs( targetX - cameraX );
            y = Math.abs( targetY - cameraY );

            // Steps are 8.8 fixed point. The longer axis moves at speed pixels a frame and the
            // other is scaled so both arrive together. For example, dx 100, dy 50 and speed 4 give
            // 1024 and 512, which is 4 and 2 pixels a frame.
            if ( x == 0 || y == 0 )
            {
                stepX = clamp( speed, 0, x ) << 8;
                stepY = clamp( speed, 0, y ) << 8;
            }
            else if ( x > y )
            {
                stepX = clamp( speed, 0, x ) << 8;
                stepY = ( stepX * y ) / x;
            }
            else
            {
                stepY = clamp( speed, 0, y ) << 8;
                stepX = ( stepY * x ) / y;
            }

            if ( targetX < cameraX )
                stepX = -stepX;

            if ( targetY < cameraY )
                stepY = -stepY;

            stepIndex = 1;
            startCamX = cameraX;
            startCamY = cameraY;
        }
    }

    public static void updateCamera( boolean snap )
    {
        if ( forceFocus )
        {
            snap = true;
            forceFocus = false;
        }

        int x;
        int y;

        if ( cameraMode == 0 )
        {
            if ( ( Unit.ballCarrier != null && ( Unit.carryTime > 2 || GameState.state != 0 ) ) || Unit.passReceiver != null )
            {
                if ( Unit.ballCarrier != null )
                    cameraTarget = Unit.ballCarrier;
                else
                    cameraTarget = Unit.passReceiver;

                followingUnit = true;
            }
            else
            {
                cameraTarget = Character.ball;
                followingUnit = false;
            }
        }

        if ( cameraMode == 0 || cameraMode == 1 )
        {
            x = cameraTarget.posX;
            y = cameraTarget.posY;

            if ( cameraMode == 0 )
            {
                // In play states 0 and 5 the followed point stays within 74240 of the centre line.
                if ( GameState.state == 5 || GameState.state == 0 )
                    y = clamp( y, -74240, 74240 ) ;

                // This return leaves the camera, its clamping and the backdrop unchanged for this
                // frame.
                if ( GameState.state == 3 || ( cameraMode == 0 && Math.abs( Character.ball.posX ) > 140288 ) )
                {
                    return;
                }

                if ( y != cameraTarget.posY || x != cameraTarget.posX )
                    targetChanged = true;
                else
                    targetChanged = false;
            }

            projectPoint( x, y, 0 );
            // In modes 0 and 1, stepX and stepY hold the offset between the projected point and
            // the target's map position, and limitStep uses them as the per-frame limit.
            stepX = mapX - cameraTarget.mapX;
            stepY = mapY - cameraTarget.mapY;
            targetX = mapX - 88;
            targetY = mapY - 102;

            if ( followingUnit && !targetChanged )
            {
                switch ( ( ( Unit )cameraTarget ).direction )
                {
                    case 0:
                        targetX -= 29;
                        targetY -= 20;
                        break;

                    case 1:
                        targetY -= 20;
                        break;

                    case 2:
                        targetX += 29;
                        targetY -= 20;
                        break;

                    case 3:
                        targetX += 29;
                        break;

                    case 4:
                        targetX += 29;
                        targetY += 20;
                        break;

                    case 5:
                        targetY += 20;
                        break;

                    case 6:
                        targetX -= 29;
                        targetY += 20;
                        break;

                    case 7:
                        targetX -= 29;
                        break;
                }
            }
        }

        if ( snap )
        {
            needsFullRedraw = true;
            cameraX = targetX;
            cameraY = targetY;
            velX = velY = 0;
        }
        else
        {
            if ( cameraMode == 2 )
            {
                atTarget = false;
                // Position comes from the start point plus stepIndex steps, so shifting right by 8
                // does not accumulate rounding errors frame after frame.
                x = startCamX + ( ( stepX * stepIndex ) >> 8 );
                y = startCamY + ( ( stepY * stepIndex ) >> 8 );

                // When onOppositeSides holds, the camera lands exactly on the target instead of
                // the computed step.
                if ( onOppositeSides( targetX, targetY, cameraX, cameraY, x, y ) )
                {
                    cameraX = targetX;
                    cameraY = targetY;
                }
                else if ( cameraX != targetX || cameraY != targetY )
                {
                    cameraX = x;
                    cameraY = y;
                    stepIndex++;
                }
                else
                {
                    atTarget = true;

                    // followTarget waits holdFrames frames at the destination before switching to
                    // follow mode 1.
                    if ( followPending && --holdFrames <= 0 )
                    {
                        cameraMode = 1;
                        followPending = false;

                        if ( GameState.state == 1 )
                            forceFocus = true;
                    }
                }
            }
            else
            {
                int dx = targetX - cameraX;
                int dy = targetY - cameraY;
                dx = limitStep( dx, stepX );
                dy = limitStep( dy, stepY );

                // never reverse the scrolling direction in a single frame
                if ( ( velX > 0 && dx < 0 ) || ( velX < 0 && dx > 0 ) )
                    dx = 0;

                if ( ( velY > 0 && dy < 0 ) || ( velY < 0 && dy > 0 ) )
                    dy = 0;

                cameraX += dx;
                cameraY += dy;
                velX = dx;
                velY = dy;
            }
        }

        // Every path ends inside 0 to maxX and 0 to maxY.
        cameraX = clamp( cameraX, 0, maxX );
        cameraY = clamp( cameraY, 0, maxY );

        if ( cameraX < 503 )
        {
            Character.backdrop.mapX = 95;
            Character.backdrop.mapY = 496;
        }
        else if ( cameraX < 1175 )
        {
            Character.backdrop.mapX = 913;
            Character.backdrop.mapY = 770;
        }
        else if ( cameraX < 1848 )
        {
            Character.backdrop.mapX = 1440;
            Character.backdrop.mapY = 46;
        }
        else
        {
            Character.backdrop.mapX = 2258;
            Character.backdrop.mapY = 320;
        }
    }

    private static int limitStep( int delta, int step )
    {
        if ( Math.abs( delta ) > Math.abs( step ) )
        {
            // A move larger than step is cut to step plus 1, or plus 2 once delta is 16 or more.
            // For example, delta 40 and step 10 give 12.
            delta = ( ( delta < 0 ) ? ( -1 ) : 1 ) * ( Math.abs( step ) + ( ( Math.abs( delta ) < 16 ) ? 1 : 2 ) );
        }

        return delta;
    }

    private static void createBuffers()
    {
        // 192 by 224 leaves room for the view (176 by 204) plus its partly visible edge tiles.
        // Horizontally the view spans at most 12 tiles of 16 pixels, which is 192, so a column
        // entering the view never overwrites a visible one.
        offscreenImage = Image.createImage( 192, 224 );
        offscreenGraphics = offscreenImage.getGraphics();
    }

    private static void updateTiles( int cx, int cy )
    {
        int left = cx >> 4;
        int top = cy >> 4;
        int right = ( cx + 176 ) >> 4;
        int bottom = ( cy + 204 ) >> 4;
        int from;
        int to;

        if ( needsFullRedraw )
        {
            needsFullRedraw = false;
            drawTileRegion( left, top, right, bottom );
            loadedLeft = left;
            loadedTop = top;
            loadedRight = right;
            loadedBottom = bottom;
        }
        else
        {
            // Only the columns that came into view are drawn, using the new top and bottom, so the
            // row pass below must run after the bookkeeping here.
            if ( loadedLeft != left || loadedRight != right )
            {
                if ( loadedLeft < left || loadedRight < right )
                {
                    from = loadedRight + 1;
                    to = right;
                }
                else
                {
                    from = left;
                    to = loadedLeft - 1;
                }

                drawTileRegion( from, top, to, bottom );
                loadedLeft = left;
                loadedRight = right;
            }

            if ( loadedTop != top || loadedBottom != bottom )
            {
                if ( loadedTop < top || loadedBottom < bottom )
                {
                    from = loadedBottom + 1;
                    to = bottom;
                }
                else
                {
                    from = top;
                    to = loadedTop - 1;
                }

                drawTileRegion( left, from, right, to );
                loadedTop = top;
                loadedBottom = bottom;
            }
        }

        // the tile buffer wraps around, so the view may need up to four blits
        left = cx % 192;
        top = cy % 224;
        right = ( cx + 176 ) % 192;
        bottom = ( cy + 204 ) % 224;

        if ( right > left )
        {
            if ( bottom > top )
            {
                drawClipped( left, top, 176, 204, 0, 0 );
            }
            else
            {
                from = 204 - bottom;
                drawClipped( left, top, 176, from, 0, 0 );
                drawClipped( left, 0, 176, bottom, 0, from );
            }
        }
        else if ( bottom > top )
        {
            from = 176 - right;
            drawClipped( left, top, from, 204, 0, 0 );
            drawClipped( 0, top, right, 204, from, 0 );
        }
        else
        {
            from = 176 - right;
            to = 204 - bottom;
            drawClipped( left, top, from, to, 0, 0 );
            drawClipped( left, 0, from, bottom, 0, to );
            drawClipped( 0, top, right, to, from, 0 );
            drawClipped( 0, 0, right, bottom, from, to );
        }

        screenGraphics.setClip( 0, 0, 176, 204 );
    }




    public static int windTimer;

    public static int cellsLeft;

    public static boolean overlayActive;

    public static int frameWidth;
    public static int frameHeight;

    public static int[] pixelIndices;
    public static int[] alphaTable;

    private static int rollCounter;

    private static void drawBanner() {
        Sprite sprite = Sprite.sprites[4];
        sprite.drawFrameAt(screenGraphics, 23, 0, 171, 196, 2, 0, 0);
    }

    private static void drawTileRegion(int firstCol, int firstRow, int lastCol, int lastRow) {
        int tileIndex = firstRow * 144 + firstCol;
        // After the inner loop has moved lastCol - firstCol + 1 tiles, adding this lands on
        // firstCol of the next row. For columns 10..20 that is 11 + 133 = 144, one map row.
        int rowSkip = 143 - lastCol + firstCol;
        // The scene buffer is 192 x 224 and wraps around
        int drawY = (firstRow << 4) % 224;
        int startX = (firstCol << 4) % 192;
        Image[] images = Sprite.imageCache[2];
        int groundBase = groundTileSet.cacheBase + groundTileSet.currentPalette * groundTileSet.imageCount;
        int overlayBase = overlayTileSet.cacheBase;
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
                        offscreenGraphics.drawImage(images[groundBase + groundTile], drawX, drawY, Graphics.TOP | Graphics.LEFT);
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
                        offscreenGraphics.drawRegion(images[groundBase + groundTile], 0, 0, 16, 16, transform, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    groundTileSet.drawCached(offscreenGraphics, groundTile, drawX, drawY, groundFlip);
                }
                // A byte of -1 means no overlay tile, so 0xFF (both flags with tile 63) can't be
                // used as a real overlay.
                if (overlay != -1) {
                    int overlayFlip = ((overlay & 0x80) != 0 ? 1 : 0) | ((overlay & 0x40) != 0 ? 2 : 0);
                    byte overlayTile = (byte) (overlay & 0x3f);
                    if (cacheAllTiles) {
                        if (overlayFlip == 0) {
                            offscreenGraphics.drawImage(images[overlayBase + overlayTile], drawX, drawY, Graphics.TOP | Graphics.LEFT);
                        } else {
                            int transform = 0;
                            if ((overlayFlip & 1) != 0) {
                                transform = 2;
                            }
                            if ((overlayFlip & 2) != 0) {
                                transform |= 1;
                            }
                            offscreenGraphics.drawRegion(images[overlayBase + overlayTile], 0, 0, 16, 16, transform, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                        }
                    } else {
                        overlayTileSet.drawCached(offscreenGraphics, overlayTile, drawX, drawY, overlayFlip);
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
        screenGraphics.drawImage(offscreenImage, x - srcX, y - srcY, 0);
    }

    private static void initTifo() {
        int[][] rawFrames = new int[8][];
        rawFrames[0] = new int[3];
        rawFrames[0][0] = 0;
        rawFrames[0][1] = 0;
        rawFrames[0][2] = 1;
        rawFrames[1] = new int[133];
        rawFrames[1][130] = 13;
        rawFrames[1][131] = 10;
        rawFrames[1][132] = 1;
        // Copies a 13 x 10 block from matchCrests into the first 130 ints. The last three
        // hold width, height and effect type, and the block is then doubled to 26 x 20.
        matchCrests.getRGB(rawFrames[1], 0, 13, 0, 0, 13, 10);
        rawFrames[1] = scaleFrame(rawFrames[1], 2);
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
        matchCrests.getRGB(rawFrames[5], 0, 13, 0, 10, 13, 10);
        rawFrames[5] = scaleFrame(rawFrames[5], 2);
        rawFrames[6] = new int[3];
        rawFrames[6][0] = 0;
        rawFrames[6][1] = 0;
        rawFrames[6][2] = 1;
        // Frames 0, 2, 4 and 6 are empty 0 x 0 frames. Frames 3 and 7 stay null, and
        // buildTifo skips them.
        buildTifo(rawFrames);
        startTifo(0, 2);
    }

    private static int[] scaleFrame(int[] src, int scale) {
        setFrameSize(src);
        int newW = frameWidth * scale;
        int newH = frameHeight * scale;
        // Keeps the raw-frame layout: pixels, then width, height and the copied effect type. 13 x
        // 10 at scale 2 gives 26 x 20 and 523 ints.
        int[] scaled = new int[newW * newH + 3];
        scaled[newW * newH] = newW;
        scaled[newW * newH + 1] = newH;
        scaled[newW * newH + 2] = src[src.length - 1];

        for (int ty = 0; ty < frameHeight; ty++) {
            for (int tx = 0; tx < frameWidth; tx++) {
                int colour = src[tx + ty * frameWidth];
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

    private static void buildTifo(int[][] rawFrames) {
        // Opaque colours are collected into a palette of at most 20 entries
        int[] palette = new int[20];
        int colourCount = 0;

        for (int fi = 0; fi < 8; fi++) {
            if (rawFrames[fi] != null) {
                setFrameSize(rawFrames[fi]);
                frameTiles[fi] = new byte[frameWidth * frameHeight + 3];
                // Width and height are stored as bytes, so a side above 127 would read back
                // negative.
                frameTiles[fi][frameWidth * frameHeight] = (byte) frameWidth;
                frameTiles[fi][frameWidth * frameHeight + 1] = (byte) frameHeight;
                // The last int of a raw frame is its transition effect type, which advanceTifo
                // passes to fillCells.
                frameTiles[fi][frameWidth * frameHeight + 2] = (byte) rawFrames[fi][rawFrames[fi].length - 1];

                for (int ty = 0; ty < frameHeight; ty++) {
                    for (int tx = 0; tx < frameWidth; tx++) {
                        int colour = rawFrames[fi][tx + ty * frameWidth];
                        if ((colour & 0xFF000000) != 0) {
                            if (colourCount == 0) {
                                palette[colourCount] = colour;
                                frameTiles[fi][tx + ty * frameWidth] = (byte) colourCount;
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
                                    frameTiles[fi][tx + ty * frameWidth] = (byte) ci;
                                }
                            }
                        } else {
                            frameTiles[fi][tx + ty * frameWidth] = -1;
                        }
                    }
                }
            }
        }

        // createRGBImage below reads 27 * 4 = 108 values, so loadTifoSprite must have produced at
        // least that many pixels first.
        int[] scratch = new int[pixelIndices.length];
        tifoCellImages = new Image[colourCount * 3];

        for (int ci = 0; ci < colourCount; ci++) {
            fillPixels(scratch, palette[ci]);
            Image base = Image.createRGBImage(scratch, 27, 4, true);
            Image variant = Image.createImage(base, 0, 0, 9, 4, 0);
            // Each colour owns three consecutive slots, one per shade from setCell, each a 9 x 4
            // image cut from its own third of the tinted strip.
            tifoCellImages[ci * 3 + 2] = Image.createImage(base, 18, 0, 9, 4, 0);
            tifoCellImages[ci * 3 + 1] = Image.createImage(base, 9, 0, 9, 4, 0);
            tifoCellImages[ci * 3 + 0] = variant;
        }

        // The loaded pixel data is released here, so loadTifoSprite has to run again before another
        // build.
        pixelIndices = null;
        alphaTable = null;
    }

    private static void advanceTifo() {
        // Waits until nextFrameTime unless the current frame has zero width or height.
        if (GameCanvas.elapsedTicks < nextFrameTime && frameWidth != 0 && frameHeight != 0) {
            return;
        }
        int nextIndex = nextFrameIndex();
        // The frame index moves on only when fillCells reports every cell replaced. The next
        // transition is then prepared from the new frame.
        if (fillCells(frameTiles[nextIndex], frameTiles[nextIndex][frameTiles[nextIndex].length - 1])) {
            nextFrameTime = GameCanvas.elapsedTicks + 50L;
            currentFrame = nextIndex;
            prepareTransition(frameTiles[currentFrame]);
        }
    }

    private static void drawTifoFrame(byte[] frameData) {
        prepareTransition(frameData);
        for (int ty = 0; ty < 20; ty++) {
            for (int tx = 0; tx < 50; tx++) {
                if (tx < frameWidth && ty < frameHeight) {
                    setCell(tx, ty, frameData[tx + ty * frameWidth]);
                } else {
                    setCell(tx, ty, -1);
                }
            }
        }
    }

    public static void startTifo(int firstFrame, int frameCount) {
        nextFrameTime = GameCanvas.elapsedTicks + 50L;
        GameCanvas.frameStart = firstFrame;
        GameCanvas.frameCount = frameCount;
        currentFrame = GameCanvas.frameStart;
        drawTifoFrame(frameTiles[currentFrame]);
    }

    private static void setFrameSize(int[] data) {
        frameWidth = data[data.length - 3];
        frameHeight = data[data.length - 2];
    }

    private static void prepareTransition(byte[] data) {
        byte[] next;
        int w1;
        int h1;
        frameWidth = data[data.length - 3];
        frameHeight = data[data.length - 2];
        if ((next = GameCanvas.frameTiles[nextFrameIndex()]) != null) {
            w1 = next[next.length - 3];
            h1 = next[next.length - 2];
            // Taking the larger size of the current and next frame lets the transition also reach
            // cells that only the current frame covers.
            if (w1 < frameWidth) {
                w1 = frameWidth;
            }
            if (h1 < frameHeight) {
                h1 = frameHeight;
            }
            // From here cellsLeft counts the cells not yet replaced by fillCells.
            cellsLeft = w1 * h1;
            // Each entry packs a cell's x in the high byte and y in the low byte
            for (int cell = 0; cell < cellsLeft; cell++) {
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
                if (cellsLeft <= 0) {
                    return true;
                }
                int pick = randomRange(0, cellsLeft - 1);
                int i = cellOrder[pick] >> 8 & 255;
                int j = cellOrder[pick] & 255;
                if (i < mapW && j < mapH) {
                    setCell(i, j, nextFrame[i + j * mapW]);
                } else {
                    setCell(i, j, -1);
                }
                // Shifting the tail down removes the chosen cell, so each cell is picked once. A
                // 26 x 20 frame (520 cells) finishes on the 18th call.
                for (int k = pick + 1; k < cellsLeft; k++) {
                    cellOrder[k - 1] = cellOrder[k];
                }
                cellsLeft--;
            }
        }
        return false;
    }

    private static void setCell(int x, int y, int colour) {
        if (colour != -1) {
            int shade = randomRange(0, 2);
            // Bits 5 and 6 hold the shade and bits 0..4 the palette index (below 20). drawTifo
            // unpacks them into tifoCellImages[index * 3 + shade], and -1 stays as the empty marker.
            colour = shade << 5 | colour;
        }
        cellGrid[x + y * 50] = (byte) colour;
    }

    private static void drawTifo(int x, int y, boolean skewed) {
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
                        screenGraphics.drawImage(tifoCellImages[frameIndex], curX, curY, Graphics.TOP | Graphics.LEFT);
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

    private static void loadTifoSprite(String path) throws Exception {
        DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream(path));
        in.skipBytes(8);
        int width = readUnsignedShortLE(in);
        int height = readUnsignedShortLE(in);
        in.skipBytes(10);
        in.readUnsignedByte();
        int colorTableSize = in.readUnsignedByte();
        int highestIndex = colorTableSize - 1;
        // Afterwards shift is the bit length of colorTableSize - 1 and indexRange is 2 to that
        // power, so the low shift bits hold a palette index. 16 colours give shift 4 and 5 colours
        // give shift 3.
        int indexRange = 1;
        int shift = 0;
        while (highestIndex != 0) {
            highestIndex >>= 1;
            indexRange <<= 1;
            shift++;
        }

        int[] levels = new int[colorTableSize];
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
            levels[i] = alpha;
        }

        alphaTable = new int[colorTableSize];
        for (int i = 0; i < colorTableSize; i++) {
            if (levels[i] == -1) {
                alphaTable[i] = -1;
            } else {
                // Rescales so the largest level becomes 256, full strength in fillPixels. With a
                // maximum of 200, a level of 100 maps to 128. If every entry is transparent, this
                // division is never reached.
                alphaTable[i] = levels[i] * 256 / maxAlpha;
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
                pixelIndices[pixelIndex++] = packedByte & indexRange - 1;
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
                output[i] = 0xFF000000 | (color & 0xFF00FF) * alpha >> 8 & 0xFF00FF | (color & 0xFF00) * alpha >> 8 & 0xFF00;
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
            sparkVx[i] = (byte) (3 + ((random.nextInt() % 100) * 5) / 100);
            sparkColor[i] = randomRange(0, 16777215);
        }
    }

    private static void updateSparks() {
        int digits = 0;
        int i;
        int j;
        if (windTimer > 1) {
            windTimer--;
        } else {
            // Wind holds for 121..279 calls and is then redrawn with windDrift in -9..9.
            windTimer = 200 + (random.nextInt() % 100 * 80) / 100;
            windDrift = random.nextInt() % 100 / 10;
        }
        for (i = 0; i < 60; i++) {
            // One random int feeds nine sparks, one decimal digit each. A negative int gives
            // digits down to -9, which also count as below 2.
            if (i % 9 == 0) {
                digits = random.nextInt();
            }
            sparkY[i] += sparkVy[i];
            if (sparkY[i] > 204) {
                sparkY[i] = 0;
            }
            sparkX[i] += sparkVx[i] + windDrift;
            if (sparkX[i] > 176) {
                sparkX[i] = 0;
            }
            // Negative wind can push x below zero, so x wraps at the left edge as well.
            if (sparkX[i] < 0) {
                sparkX[i] += 176;
            }
            j = digits % 10;
            digits /= 10;
            if (j > 8) {
                sparkVx[i]++;
            }
            if (j < 2) {
                sparkVx[i]--;
            }
            if (sparkVx[i] < 0) {
                sparkVx[i] = 0;
            }
            if (sparkVx[i] > 5) {
                sparkVx[i] = 4;
            }
            screenGraphics.setColor(sparkColor[i]);
            int width = randomRange(1, 4);
            int height = randomRange(1, 4);
            screenGraphics.fillRect(sparkX[i], sparkY[i], width, height);
        }
    }

    private static void drawWorld() {
        beginFrameRecord();
        Character.drawCount = 0;
        int insertAt;
        int ballScreenX = 0;
        int ballScreenY = 0;
        for (int n = 0; n < Character.entityCount; n++) {
            Character c = Character.entities[n];
            if (c != Character.excludedEntity && c.layer != 3) {
                c.updateMapPos(GameCanvas.cameraX, GameCanvas.cameraY);
                // The kind-2 entity is drawn at the anchor point. Its projected position is handed
                // to Character.ball after the loop.
                if (c.visible || c.kind == 2) {
                    // Layer 2 entities are drawn at once, ahead of the sorted list, so they end up
                    // beneath it.
                    if (c.layer == 2) {
                        c.draw(GameCanvas.screenGraphics, GameCanvas.cameraX, GameCanvas.cameraY);
                    } else {
                        if (c.kind == 2) {
                            ballScreenX = c.mapX;
                            ballScreenY = c.mapY;
                            c.mapX = Character.anchorX;
                            c.mapY = Character.anchorY;
                            if (Unit.offsetBallUp) {
                                c.mapY--;
                            }
                        }
                        if (GameCanvas.gameMode == 2 && c.kind == 0) {
                            Unit unit = (Unit) c;
                            if (c == Character.excludedEntity || unit.profile.teamIndex == 1 && unit.action != 0) {
                                continue;
                            }
                        }
                        // Insert into the draw list, sorted by screen y
                        for (insertAt = 0; insertAt < Character.drawCount; insertAt++) {
                            // Using >= puts a newcomer ahead of entries with the same y, so it is
                            // drawn beneath them.
                            if (Character.drawOrder[insertAt].mapY >= c.mapY) {
                                break;
                            }
                        }
                        int jk = Character.drawCount;
                        while (jk > insertAt) {
                            Character.drawOrder[jk] = Character.drawOrder[jk - 1];
                            jk--;
                        }
                        Character.drawOrder[insertAt] = c;
                        Character.drawCount++;
                    }
                }
            }
        }
        Character.ball.mapX = ballScreenX;
        Character.ball.mapY = ballScreenY;
        if (Character.ball.posX > Unit.GOAL_X || Character.ball.posX < -Unit.GOAL_X) {
            int goalIndex = -1;
            int ballIndex = -1;
            int j3 = 0;
            while (j3 < Character.drawCount) {
                Character c = Character.drawOrder[j3];
                if (c.kind == 3) {
                    goalIndex = j3;
                } else if (c.kind == 2) {
                    ballIndex = j3;
                }
                j3++;
            }
            // Beyond either goal line (±Unit.GOAL_X), the entries are reordered so that Character.ball is drawn after
            // the kind-3 entry exactly when isBallOnTop is true.
            if (goalIndex != -1 && ballIndex != -1) {
                if (goalIndex < ballIndex) {
                    if (!Character.isBallOnTop()) {
                        // The entry at ballIndex is dropped, and Character.ball takes the kind-3
                        // entry's place, which pushes that entry one later.
                        for (int jk = ballIndex; jk > goalIndex; jk--) {
                            Character.drawOrder[jk] = Character.drawOrder[jk - 1];
                        }
                        Character.drawOrder[goalIndex] = Character.ball;
                    }
                } else if (Character.isBallOnTop()) {
                    // The entries between shift down one, and Character.ball lands in the kind-3
                    // entry's old place, after it.
                    for (int jk = ballIndex; jk < goalIndex; jk++) {
                        Character.drawOrder[jk] = Character.drawOrder[jk + 1];
                    }
                    Character.drawOrder[goalIndex] = Character.ball;
                }
            }
        }
        if (aimBarShown) {
            int aimX = (GameState.homeTeam.facingRight) ? Unit.GOAL_X : -Unit.GOAL_X;
            // Interpolates across rangeStart..rangeEnd: markerPos 9 gives rangeStart and 70 gives
            // rangeEnd.
            int aimY = Unit.rangeStart + ((Unit.rangeEnd - Unit.rangeStart) * (GameCanvas.markerPos - 9)) / 61;
            Character.markerEntity.setAnimation((GameState.homeTeam.facingRight) ? 33 : 34, true);
            projectPoint(aimX, aimY, 0);
            // mapX and mapY are read as the screen position after projectPoint.
            Character.markerEntity.mapX = GameCanvas.mapX;
            Character.markerEntity.mapY = GameCanvas.mapY;
            Character.markerEntity.draw(GameCanvas.screenGraphics, GameCanvas.cameraX, GameCanvas.cameraY);
        }
        for (int jk = 0; jk < Character.drawCount; jk++) {
            if (Character.drawOrder[jk].kind == 2 && ((
                    Character.trailEnabled && GameCanvas.bannerActive && Unit.kickingUnit.profile.controlMode == 0
            ) || GameCanvas.overlayActive)) {
                // Draw the trail from the recorded positions, then restore the current state
                Character.drawingTrail = true;
                Character c = Character.drawOrder[jk];
                int x = c.posX;
                int y = c.posY;
                int z = c.posZ;
                int savedAnimation = c.animation;
                int savedFrame = c.animFrame;
                for (int t = 0; t < Character.trailLength && Character.kickType != 7; t++) {
                    // Each trail entry takes trailStride ints, with x, y and z first.
                    c.posX = Character.trailHistory[t * Character.trailStride];
                    c.posY = Character.trailHistory[t * Character.trailStride + 1];
                    c.posZ = Character.trailHistory[t * Character.trailStride + 2];
                    if (
                            (Character.kickType == 9 && (Unit.kickingUnit.skillFlags & 4) != 0)
                            || (Character.kickType == 1 && (Unit.kickingUnit.skillFlags & 2) != 0)
                            || (Character.kickType == 2 && (Unit.kickingUnit.skillFlags & 2) != 0)
                            || (Unit.secondaryUnit != null && (Unit.secondaryUnit.skillFlags & 16) != 0)
                            || GameCanvas.overlayActive
                    ) {
                        // Trail animations count down: with trailLength 3 they are 7, 6, 5 here
                        // and 3, 2, 1 otherwise.
                        c.setAnimation(5 + Character.trailLength - t - 1, true);
                    } else {
                        c.setAnimation(1 + Character.trailLength - t - 1, true);
                    }
                    c.updateMapPos(GameCanvas.cameraX, GameCanvas.cameraY);
                    c.draw(GameCanvas.screenGraphics, GameCanvas.cameraX, GameCanvas.cameraY);
                }
                c.posX = x;
                c.posY = y;
                c.posZ = z;
                c.setAnimation(0, true);
                // The saved animation and frame are written back after setAnimation, so the draw
                // below shows the entity as it was.
                c.animation = savedAnimation;
                c.animFrame = savedFrame;
                c.updateMapPos(GameCanvas.cameraX, GameCanvas.cameraY);
                Character.drawingTrail = false;
            }
            Character.drawOrder[jk].draw(GameCanvas.screenGraphics, GameCanvas.cameraX, GameCanvas.cameraY);
        }
        if (GameCanvas.overlayActive) {
            // Drawn after the sorted list so it appears on top. It is switched off once finished.
            Character.overlayEntity.draw(GameCanvas.screenGraphics, GameCanvas.cameraX, GameCanvas.cameraY);
            Character.overlayEntity.update();
            if (Character.overlayEntity.finished) {
                GameCanvas.overlayActive = false;
            }
        }
        if (GameCanvas.animateActors) {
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
                    // updates every call. rollCounter is shared by all kind-2 entities.
                    int delay = 10 - (speedSum >> 6);
                    if (rollCounter++ >= delay && delay < 8) {
                        rollCounter = 0;
                        c.update();
                    }
                } else if (c.layer != 3) {
                    c.update();
                }
            }
        }
        endFrameRecord();
    }

    private static void drawSpriteSlots() {
        Sprite sprite = Sprite.sprites[8];
        int totalParts = sprite.animationLengths[0] & 255;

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
            GameState.homeTeam.players[unit].linkIndex = -1;
            GameState.awayTeam.players[unit].linkIndex = -1;
        }
    }




    public static short[] shortData;
    public static byte[] byteData;

    private static int fadeLevel;
    private static int fadeStep;
    private static int[] colorValues;
    private static byte[] recordBytes;
    private static byte[] stateBytes;

    public static int subState;
    private static int fadeTarget;

    private static int cursorX;

    public static int scorerSide;
    private static boolean introDone;

    private static boolean hudVisible;
    private static boolean menuVisible;

    public static int animDelay;
    public static int animStep;

    public static String[] menuItems;
    public static int menuCount;
    private static boolean menuOpen;

    public static byte[] entryData;
    public static int scoreHome;
    public static int scoreAway;
    public static int timeLimit;
    public static int roundIndex;

    private static boolean drawHud;

    private static int momentumWidth;

    private static void drawMatchHud()
    {
        // Listed states, state 1 in substate 0, and mode 6 skip updateHud but still get the
        // progress bar below.
        if( GameState.state != 11
            && GameState.state != 12
            && GameState.state != 14
            && GameState.state != 9
            && ( GameState.state != 1 || GameState.subState != 0 )
            && gameMode != 6 )
        {
            updateHud();
        }

        drawPowerBar();

        if( gameMode == 6 )
        {
            screenGraphics.setClip( 0, 0, 176, 204 );
            screenGraphics.setColor( 0 );
            screenGraphics.fillRect( 0, 193, 176, 11 );
            drawTextById( screenGraphics, 178, 168, 196, 2, 2, 0 );
            drawTextById( screenGraphics, lastMainMenuRow < 2 ? 43 : 44, 8, 196, 2, 0, 0 );
        }

        // Modes 2 and 6 get no per-state overlay. Mode 6 draws only its own bottom strip above.
        if( gameMode != 2 && gameMode != 6 )
        {
            drawHud = false;

            switch( GameState.state )
            {
            case 1:
                if( GameState.subState <= 4 && GameState.stateTimer > 20 )
                {
                    screenGraphics.setClip( 0, 0, 176, 204 );

                    if( pitchType == 0 )
                    {
                        updateSparks();
                    }

                    drawStatusBar( screenGraphics );
                }

                if( GameState.stateTimer <= 85 )
                {
                    drawGoalAnimation();

                    if( GameState.stateTimer == 85 )
                    {
                        caption = null;
                        goalCaptionId = 239;
                        // goalRecords holds six bytes per goal, and this picks the record of the
                        // latest goal. With a 2-1 score, i = (3-1)*6 = 12. Byte 2 of a record is
                        // used as a team index and byte 1 as a player index.
                        int i = ( ( GameState.homeTeam.score + GameState.awayTeam.score ) - 1 ) * 6;

                        if( goalRecords[i] != goalRecords[i + 2] )
                        {
                            goalCaptionId = 247;
                        }
                        else
                        {
                            goalCaptionId += randomRange( 0, 3 );
                        }

                        caption = getString( goalCaptionId );
                        resetAnim();
                        updateStatusText();
                    }
                }
                else if( GameState.stateTimer < 200 )
                {
                    drawSlidingLines( 132, 32, 55, 0xFFA500 );

                    if( bannerFrame > 4 && bannerFrame < 50 )
                    {
                        if( bannerFrame < 30 )
                        {
                            screenGraphics.setClip( 0, 135, 176, 27 );
                            screenGraphics.setColor( 0xFFA500 );
                            screenGraphics.fillRect( 0, 135, 176, 27 );
                            scrollPos = 137;
                            drawText( caption, 50, 137, 9, 0, 0, 3 );
                        }
                        else
                        {
                            screenGraphics.setClip( 0, 135, 176, 27 );
                            drawSideIcon( scorerSide, 50, 142 );
                            drawText( screenGraphics, scorerCaption, 73, 145, 2, 0, 0 );
                        }

                        drawCaptionIcon( 5, 113 );
                    }
                }

                drawHud = true;
                break;

            case 2:
                if( GameState.subState == 5 )
                {
                    drawTeamScores();
                }

                drawHud = true;
                break;

            case 3:
                if( GameState.subState == 5 && !GameState.fading )
                {
                    refreshList( 168, 9 );
                }

                if( GameState.subState == 0 && GameState.stateTimer > 10 )
                {
                    animateBanner( 116 );
                }

                drawHud = true;
                break;

            case 4:
                if( GameState.subState == 5 )
                {
                    new StringBuffer().append( getString( 161 ) ).append( ' ' ).append( getString( 162 ) ).toString();
                    drawTitleList();
                }

                if( GameState.subState == 0 && GameState.stateTimer > 10 )
                {
                    animateBanner( 113 );
                }

                drawHud = true;
                break;

            case 5:
                if( GameState.subState == 5 )
                {
                    refreshList( 114, 2 );
                }

                if( GameState.subState == 0 && GameState.stateTimer > 10 )
                {
                    animateBanner( 114 );
                }

                drawHud = true;
                break;

            case 6:
                if( GameState.subState == 1 && !GameState.fading )
                {
                    refreshList( 115, 3 );
                }

                if( GameState.subState == 0 && GameState.stateTimer > 15 )
                {
                    animateBanner( 118 );
                }

                drawHud = true;
                break;

            case 7:
                if( GameState.subState == 1 && !GameState.fading )
                {
                    if( announceSubstitutions )
                    {
                        drawTitleList();
                    }
                    else if( GameState.bookedPlayer != null && GameState.bookedPlayer.status != 0 )
                    {
                        // squadPlayerNames is indexed by team index, then by the player's nameIndex.
                        caption = squadPlayerNames[GameState.bookedPlayer.team.index][GameState.bookedPlayer.nameIndex];
                        drawTitleList();

                        if( bannerFrame > 4 && bannerFrame < 29 )
                        {
                            int width = measureText( caption );
                            screenGraphics.setClip( 54 + width, 154, 6, 8 );
                            // The icon strip is stacked in 8-pixel rows. Each star raises the
                            // image by 8 so that the 6x8 clip beside the caption shows a different
                            // row.
                            screenGraphics.drawImage( iconImage, 53 + width, 130 - GameState.bookedPlayer.stars * 8, Graphics.LEFT | Graphics.TOP );
                        }
                    }
                }

                if( GameState.subState == 0 && GameState.stateTimer > 15 )
                {
                    animateBanner( 119 );
                }

                drawHud = true;
                break;

            case 8:
                if( GameState.subState == 0 )
                {
                    screenGraphics.setColor( 0 );
                    animateBanner( 117 );
                }

                if( GameState.subState == 5 && GameState.activeTeam == 1 )
                {
                    Character player = GameState.homeTeam.players[0];

                    if( GameState.keeperDive == -1 )
                    {
                        projectPoint( player.posX - 1280, player.posY - 7680, 0 );

                        if( period != 99 && GameState.penaltyKeeper.team.facingRight )
                        {
                            // Replaces the point projected just above, so the effect is drawn at
                            // +1280 whenever this branch runs.
                            projectPoint( player.posX + 1280, player.posY - 7680, 0 );
                        }

                        // projectPoint leaves its result in mapX and mapY, and the sprite
                        // reads it from there.
                        Character.effectActor.mapX = mapX;
                        Character.effectActor.mapY = mapY;

                        // The animation is set only when it differs, so a running animation is not
                        // set again every frame.
                        if( Character.effectActor.animation != 37 )
                        {
                            Character.effectActor.setAnimation( 37, true );
                        }

                        Character.effectActor.paint( screenGraphics, cameraX, cameraY );
                        Character.effectActor.update();
                    }
                    else if( GameState.keeperDive == 1 )
                    {
                        projectPoint( player.posX - 1280, player.posY + 5120, 0 );

                        if( period != 99 && GameState.penaltyKeeper.team.facingRight )
                        {
                            projectPoint( player.posX + 1280, player.posY + 5120, 0 );
                        }

                        Character.effectActor.mapX = mapX;
                        Character.effectActor.mapY = mapY;

                        if( Character.effectActor.animation != 38 )
                        {
                            Character.effectActor.setAnimation( 38, true );
                        }

                        Character.effectActor.paint( screenGraphics, cameraX, cameraY );
                        Character.effectActor.update();
                    }
                }

                if( period == 99 && GameState.penaltyCount != 0 && GameState.subState == 0 )
                {
                    screenGraphics.setClip( 0, 0, 176, 204 );
                    drawBevelRect( 30, 140, 116, 36, 0, 0x666666, 1 );
                    drawBevelRect( 30, 176, 116, 13, 0, 0, 1 );
                    screenGraphics.setClip( 0, 0, 176, 204 );
                    screenGraphics.setColor( 0x333333 );
                    screenGraphics.drawLine( 56, 158, 144, 158 );

                    for ( int i = 0; i < 5; i++ )
                    {
                        // Five dividers 18 pixels apart, at x = 56..128, bound the four columns in
                        // which the markers are drawn, at x = 65 + column*18.
                        screenGraphics.drawLine( 56 + ( i * 18 ), 141, 56 + ( i * 18 ), 175 );
                    }

                    drawSideIcon( 0, 35, 144 );
                    drawFrameBox( screenGraphics, 35, 144 );
                    drawSideIcon( 1, 35, 162 );
                    drawFrameBox( screenGraphics, 35, 162 );
                    drawTextById( screenGraphics, 117, 88, 180, 2, 1, 0 );

                    // One result marker per attempt of the current round, two per column
                    for ( int i = 0; i < ( ( GameState.penaltyCount - 1 ) % 10 ) + 1; i++ )
                    {
                        Character.effectActor.setAnimation( GameState.attemptResults[i] ? 32 : 31, false );
                        Character.effectActor.sprite.draw( screenGraphics, 65 + ( ( i / 2 ) * 18 ), 149 + ( ( i % 2 ) * 18 ), false, false, Character.effectActor.frameIndex, 0 );
                    }
                }

                break;

            case 9:
                if( isMatchOver() )
                {
                    updateSparks();
                }

                if( GameState.stateTimer == 1 )
                {
                    drawHud = true;
                }

                if( screenState == 5 )
                {
                    updateTiles( cameraX, cameraY );
                    drawWorld();
                }

                if( GameState.stateTimer < 55 )
                {
                    drawTeamScores();
                    break;
                }

                // This branch runs exactly once, at tick 55, to restart the animation before the
                // sliding caption begins.
                if( GameState.stateTimer == 55 )
                {
                    resetAnim();
                    break;
                }

                drawSlidingLines( 150, 32, 80, 0xFFA500 );

                if( bannerFrame > 4 && bannerFrame < 75 )
                {
                    drawText( caption, 50, 154, 9, 0, 0, -1 );
                    drawCaptionIcon( 5, 130 );
                }

                break;

            case 11:
            case 12:
            case 13:
                if( GameState.state == 11 || GameState.state == 13 )
                {
                    if( GameState.state == 11 )
                    {
                        advanceTifo();
                        drawTifo( 533 - cameraX, 141 - cameraY, false );
                    }
                    else if( GameState.stateTimer < 140 )
                    {
                        // Mirroring swaps the frame settings of the two grids drawn below.
                        if (playerAtHome)
                        	startTifo(1, 2 );
                        else
                        	startTifo(5, 2 );

                        drawTifo( 685 - cameraX, 350 - cameraY, true );

                        if (playerAtHome)
                        	startTifo(5, 2 );
                        else
                        	startTifo(1, 2 );

                        drawTifo( 861 - cameraX, 291 - cameraY, true );
                    }

                    drawSoftKeyBar( 121, true );

                    screenGraphics.setClip( 0, 24, 176, 156 );
                }

                // States 11, 12 and 13 map to intro phases 0, 1 and 2.
                drawTeamIntro( GameState.state - 11 );

                break;

            case 14:
                advanceTifo();
                drawTifo( 533 - cameraX, 141 - cameraY, false );
                screenGraphics.setClip( 0, 0, 176, 204 );

                if( pitchType == 0 )
                {
                    updateSparks();
                }

                drawSoftKeyBar( 121, true );

                // Holds this screen for at least 60 ticks unless an action in mask 8448 is held.
                if( GameState.stateTimer < 60 && !isActionPressed( 8448 ) )
                {
                    break;
                }

                setScreenState( 2 );
                setMenuState( 51 );
                resetAnim();
                GameState.state = 1;
                GameState.subState = 4;
                // Returns before the HUD block and the final clip reset, because the state has
                // just been changed.
                return;

            default:
                drawHud = true;
                break;
            }

            if( drawHud )
            {
                screenGraphics.setClip( 0, 0, 176, 204 );

                if( period != 99 )
                {
                    if( ( Character.markerMode == 1 || Character.markerMode == 10 ) && !Character.markerHidden )
                    {
                        projectPoint( Character.markerX, Character.markerY, 0 );
                        Character.effectActor.mapX = mapX;
                        Character.effectActor.mapY = mapY;
                        Character.effectActor.setAnimation( 20, true );
                        Character.effectActor.paint( screenGraphics, cameraX, cameraY );
                    }

                    showMatchClock();
                    screenGraphics.setClip( 0, 0, 176, 204 );
                    screenGraphics.drawImage( scoreImage, 9, 5, 0 );
                    drawBottomBar();
                    drawBannerSprite();
                }
                else
                {
                    drawBottomBar();
                }
            }
            else if( GameState.state == 8 && GameState.subState > 3 )
            {
                screenGraphics.setClip( 0, 0, 176, 204 );

                if( period != 99 )
                {
                    showMatchClock();
                    drawStatusBar( screenGraphics );
                }

                drawBottomBar();
            }
            else if( ( GameState.state == 7 || GameState.state == 3 || GameState.state == 6 || GameState.state == 5 || GameState.state == 4 ) && ( GameState.subState > 5 ) )
            {
                showMatchClock();
                drawStatusBar( screenGraphics );
                drawBottomBar();
            }

            screenGraphics.setClip( 0, 0, 176, 204 );
        }
    }

    private static void drawFade()
    {
        if( GameState.fading )
        {
            int i;
            screenGraphics.setColor( 0, 0, 0 );

            if( GameState.fadeCounter > 0 )
            {
                // Triangle wave over a 16-tick period: fadeCounter%16 of 0..7 gives sizes 0..14 in
                // steps of 2, and 8..15 gives 16 down to 2. For example, a counter of 19 gives 3*2
                // = 6 and a counter of 28 gives 32-24 = 8.
                i = ( GameState.fadeCounter % 16 ) < 8 ? ( GameState.fadeCounter % 16 ) * 2 : 32 - ( ( GameState.fadeCounter % 16 ) * 2 );

                for ( int j = 0; j < 12; j++ )
                {
                    for ( int k = 0; k < 13; k++ )
                    {
                        // Each square is centred on a 16-pixel cell centre (j*16+8, k*16+8), which
                        // is why half the size is subtracted. The 12x13 grid spans 192x208 and so
                        // covers the whole 176x204 screen.
                        screenGraphics.fillRect( ( j * 16 ) + 8 - ( i >> 1 ), ( k * 16 ) + 8 - ( i >> 1 ), i, i );
                    }
                }
            }

            // Runs even when fadeCounter is zero and no squares were drawn, so the fade always
            // advances once per call while fading.
            GameState.updateFade();
        }
    }

    private static void drawPowerBar()
    {
        if( ( ( Unit.phase == 5 ) && ( Unit.power >= 3 ) ) || ( Unit.phase == 2 ) || ( Unit.phase == 3 ) || ( Unit.current != null && ( Unit.current.action == 3 || Unit.current.action == 4 ) ) || elapsedTicks < Unit.showUntil )
        {
            if( ( Unit.current != null && ( Unit.current.action == 3 || Unit.current.action == 4 ) ) )
            {
            	if( Unit.current.team.facingRight )
            	{
            		// The bar is hidden once the current unit's posX reaches Unit.SHOT_X in the
            		// direction it faces, or -Unit.SHOT_X when it faces left.
            		if( Unit.current.posX >= Unit.SHOT_X )
            		{
            			return;
            		}
            	}
            	else
            	{
            		if( Unit.current.posX <= -Unit.SHOT_X )
            		{
            			return;
            		}
            	}
            }

            screenGraphics.setClip( 9, 181, 62, 6 );
            screenGraphics.drawImage( barBackground, 9, 170, 0 );

            int i;

            // The fill scales power over 12 steps onto 58 pixels. For example, power 6 gives i =
            // 29, so the 29 pixels after x = 9+29+2 are blacked out. At power 12 or more nothing
            // is blanked.
            if( ( i = ( ( 58 * Unit.power ) / 12 ) ) < 58 )
            {
                screenGraphics.setClip( 9 + i + 2, 183, 58 - i, 2 );
                screenGraphics.setColor( 0 );
                screenGraphics.fillRect( 9 + i + 2, 183, 58 - i, 2 );
            }

            if( Unit.powerMark != 0 )
            {
                if( ( i = ( ( 58 * Unit.powerMark ) / ( ( Unit.phase == 2 ) ? 12 : 12 ) ) ) > 58 )
                {
                    // Keeps the flashing mark inside the 58-pixel bar when powerMark exceeds 12.
                    i = 58;
                }

                int j = 9 + i + 2;

                screenGraphics.setClip( 0, 0, 176, 204 );
                // Alternates red and yellow every tick so the mark blinks.
                screenGraphics.setColor( elapsedTicks % 2L == 0L ? 0xFF0000 : 0xFFFF00 );
                screenGraphics.drawLine( j, 180, j, 188 );
            }
        }
    }

    private static void drawStatusBar(Graphics g)
    {
        g.setClip(9, 5, 48, 11);
        g.drawImage(barBackground, 9, -17, 0);
        // The left icon and left score always belong to the same team. That is team 1 and the away
        // score, unless playerAtHome swaps both.
        int i = playerAtHome ? 0 : 1;

        if (competitionType == 0)
        {
            drawSmallSideIcon(g, i, 13, 7);
            drawSmallSideIcon(g, 1 - i, 45, 7);
        }
        else
        {
            drawSmallSideIcon(g, i, 13, 7);
            drawSmallSideIcon(g, 1 - i, 45, 7);
        }

        String s = (playerAtHome ? GameState.homeTeam.score : GameState.awayTeam.score) + getString(340)
                + (playerAtHome ? GameState.awayTeam.score : GameState.homeTeam.score);

        drawText(g, s, 32, 8, 2, Graphics.HCENTER, 0);
    }

    public static void drawInfoPanel()
    {
        scoreGraphics.setClip(0, 0, 48, 11);
        scoreGraphics.drawImage(barBackground, 0, -22, 0);

        if (matchSmallCrests != null)
        {
            scoreGraphics.setClip(4, 2, 9, 7);
            scoreGraphics.drawImage(matchSmallCrests, 4, 2, 0);
            scoreGraphics.setClip(36, 2, 9, 7);
            // Drawing at y -5 puts matchSmallCrests row 7 at the clip, which is the second 7-pixel icon.
            scoreGraphics.drawImage(matchSmallCrests, 36, -5, 0);
        }

        drawText(scoreGraphics, GameState.homeTeam.score + getString(340) + GameState.awayTeam.score, 23, 2, 2, Graphics.HCENTER, 0);

        drawMatchClock();
    }

    private static void drawMatchClock()
    {
        clockGraphics.setClip(0, 0, 33, 22);
        clockGraphics.setColor(0);
        clockGraphics.fillRect(0, 0, 33, 11);
        clockGraphics.setColor(0xFFFFFF);
        clockGraphics.drawRect(0, 0, 32, 10);

        // Added time
        if (showAddedTime)
        {
            clockGraphics.setColor(0x0471C3);
            clockGraphics.fillRect(0, 11, 33, 11);
            clockGraphics.setColor(0);
            clockGraphics.drawRect(0, 11, 32, 10);
            clockBuffer.delete(0, clockBuffer.length());
            clockBuffer.append('0');
            // Minutes are shown minus one, floored at zero, behind a fixed leading '0'. For
            // example, countdown 3 and extraSeconds 7 give "02:07".
            clockBuffer.append(String.valueOf(countdown - 1 < 0 ? 0 : countdown - 1));
            clockBuffer.append(':');

            if (extraSeconds < 10)
            {
                clockBuffer.append('0');
            }

            clockBuffer.append(extraSeconds);
            drawText(clockGraphics, clockBuffer.toString(), 16, 13, 2, Graphics.HCENTER, 0);
        }

        // Match time, capped at the end of regular time
        clockBuffer.delete(0, clockBuffer.length());

        // The clock stops at 45:00 when period is 1 and at 90:00 otherwise. Below the cap,
        // clockMinute 7 and secondsPart 5 give "07:05".
        if (clockMinute >= (period == 1 ? 45 : 90))
        {
            clockBuffer.append(String.valueOf(period == 1 ? 45 : 90)).append(':').append(String.valueOf(0)).append(
                    String.valueOf(0));
        }
        else
        {
            if (clockMinute < 10)
            {
                clockBuffer.append('0');
            }

            clockBuffer.append(clockMinute);
            clockBuffer.append(':');

            if (secondsPart < 10)
            {
                clockBuffer.append('0');
            }

            clockBuffer.append(secondsPart);
        }

        drawText(clockGraphics, clockBuffer.toString(), 16, 2, 2, Graphics.HCENTER, 0);
    }

    private static void showMatchClock()
    {
        int y = 5;

        screenGraphics.setClip(133, y, 33, 11);
        screenGraphics.drawImage(clockImage, 133, y, 0);

        if (showAddedTime)
        {
            addedTimeSlide += 2;
            // addedTimeSlide grows by 2 on every call and is never reset here, so the window slides
            // from y=25 up to a resting y=16 over about six calls. At y=16 the clip shows buffer
            // row 11 onward, which is the added-time row that drawMatchClock paints at y=11.
            y = 27 - (addedTimeSlide > 11 ? 11 : addedTimeSlide);
            screenGraphics.setClip(133, y, 33, 11);
            screenGraphics.drawImage(clockImage, 133, 5, 0);
        }
    }

    private static void drawGoalAnimation()
    {
        if (GameState.stateTimer < 47)
        {
            if (GameState.stateTimer < 17)
            {
                // introBarX is the horizontal centre of the sprite. At tick 12 it is 238 and at
                // tick 16 it is 118, then it holds at 88 for ticks 17..26. From tick 27 it moves
                // 30 per tick again, reaching -62 at tick 32. Ticks 33..46 reuse the last value.
                introBarX = 238 - (GameState.stateTimer - 12) * 30;
            }
            else if (GameState.stateTimer < 27)
            {
                introBarX = 88;
            }
            else if (GameState.stateTimer < 33)
            {
                introBarX = 88 - (GameState.stateTimer - 15 - 12) * 30;
            }

            // Blink while the bar rests in the middle
            if (!(GameState.stateTimer > 17 && GameState.stateTimer < 27 && GameState.stateTimer % 4 < 2))
            {
                badgeSprite.drawCached(screenGraphics, 0, introBarX - (badgeSprite.widths[0] >> 1), 98, 0);
            }
        }
        else
        {
            drawTeamScores();
        }
    }

    private static void drawBottomBar()
    {
    	if( gameMode == 3 || gameMode == 6 )
        {
            return;
        }

        // The banner starts once momentum passes 107. That is a drawn bar width of 107*60/110 = 58
        // of 60 pixels, as set in drawBottomBarImage. It then lasts 300 ticks.
        if( !bannerActive && GameState.homeTeam.momentum > 107 )
        {
            bannerActive = true;
            bannerEndTime = elapsedTicks + 300L;
        }

        if( bannerActive )
        {
            screenGraphics.setClip( 10, 190, 60, 9 );
            screenGraphics.drawImage( barBackground, 9, 189, 0 );

            if( elapsedTicks < bannerEndTime )
            {
                screenGraphics.setClip( 10, 190, 60, 9 );

                // Alternates between two blues every tick for the duration of the banner.
                if( elapsedTicks % 2L == 0L )
                {
                    screenGraphics.setColor( 0x4C6FE0 );
                }
                else
                {
                    screenGraphics.setColor( 0x01269D );
                }

                screenGraphics.fillRect( 10, 190, 60, 9 );

                String s = currentText;
                boolean flag;

                if( Unit.current != null )
                {
                    flag = Unit.current.stars > 0;
                }
                else
                {
                	if( GameState.bookedPlayer != null && GameState.bookedPlayer.team.index == 0 )
                	{
                		flag = GameState.bookedPlayer.stars > 0;
                	}
                	else
                	{
                		flag = false;
                	}
                }

                if( GameState.state == 1 && GameState.subState < 4 )
                {
                    int i = GameState.homeTeam.score + GameState.awayTeam.score - 1;

                    // Clamping to 99 limits reads to the first 100 records, so goalRecords needs at
                    // least 600 bytes.
                    if( i > 99 )
                    {
                        i = 99;
                    }

                    s = getRecordName( i, goalRecords[( i * 6 ) + 2] );
                    if( goalRecords[( i * 6 ) + 1] < 11 )
                    {
                        // Only player indices below 11 are looked up. For any other index the flag
                        // keeps the value chosen above.
                        flag = GameState.teams[goalRecords[( i * 6 ) + 2]].players[goalRecords[( i * 6 ) + 1]].stars == 1;
                    }
                }

                drawText( screenGraphics, s, 40, 191, 2, Graphics.HCENTER, flag ? 1 : 0 );
            }
            else
            {
                bannerActive = false;

                // Clearing momentum when the banner ends means it can only start again after
                // momentum climbs back above 107.
                GameState.homeTeam.momentum = 0;
            }
        }
        else
        {
            screenGraphics.drawImage( bottomBarImage, 10, 190, Graphics.TOP | Graphics.LEFT );
        }

        // The frame is drawn whether or not the banner is active.
        drawFrame( 9, 189, 62, 11 );
    }

    private static void drawBannerSprite()
    {
        if( bannerOption && showBanner )
        {
            // 88 is half of the 176-pixel screen width, so the banner stays horizontally centred
            // at a fixed screen position whatever the camera offset.
            Character.bannerActor.mapX = cameraX + 88;
            Character.bannerActor.mapY = 46 + cameraY;
            Character.bannerActor.update();
            Character.bannerActor.paint( screenGraphics, cameraX, cameraY );

            if( Character.bannerActor.finished )
            {
                // The banner hides itself once its animation reports finished.
                showBanner = false;
            }
        }
    }

    public static void drawBottomBarImage(String s)
    {
        currentText = s;
        bottomBarGraphics.setClip( 0, 0, 60, 9 );
        bottomBarGraphics.drawImage( barBackground, -1, -1, 0 );
        // Momentum maps onto the 60-pixel bar with 110 as full. For example, 55 gives 30 pixels
        // and the remaining 30 are filled black.
        momentumWidth = ( GameState.homeTeam.momentum * 60 ) / 110;

        if( momentumWidth < 60 )
        {
            bottomBarGraphics.setColor( 0 );
            bottomBarGraphics.fillRect( momentumWidth, 0, 60 - momentumWidth, 9 );
        }

        Unit unit;
        boolean flag = false;
        // The name is highlighted only when the shown text is exactly the current unit's name and
        // that unit has stars.
        if( ( unit = Unit.current ) != null && lineupNames[unit.nameIndex].equals( s ) )
        {
            flag = unit.stars > 0;
        }

        drawText( bottomBarGraphics, s, 30, 1, 2, Graphics.HCENTER, flag ? 1 : 0 );
    }

    // The source image holds the icons stacked vertically, 10 pixels apart
    private static void drawTeamIcon(Graphics g, int d, int x, int y)
    {
        g.setClip(x, y, 13, 10);
        g.drawImage(crestSheet, x, y - ((d + 1) * 10), 0);
    }

    private static void drawIconShadow(Graphics g, int x, int y, int i)
    {
        g.setClip(x, y, 15, 11);
        g.setColor(i);
        // Draws only the bottom and right edges, one pixel inside and to the right of the box.
        g.drawLine(x + 1, y + 10, x + 13, y + 10);
        g.fillRect(x + 13, y + 1, 2, 10);
    }

    private static void drawFramedTeamIcon(Graphics g, int d, int x, int y)
    {
        drawTeamIcon(g, d, x, y);
        drawFrameBox(g, x, y);
    }

    private static void drawFrameBox(Graphics g, int x, int y)
    {
        // The outline sits one pixel outside a 13x10 icon drawn at (x, y).
        g.setClip(x - 1, y - 1, 15, 12);
        g.setColor(0);
        g.drawRect(x - 1, y - 1, 14, 11);
    }

    private static void drawSmallTeamIcon(Graphics g, int d, int x, int y)
    {
        g.setClip(x, y, 9, 7);
        // The d+1 offset means the first 7-pixel row of smallCrestSheet is never chosen by this call.
        g.drawImage(smallCrestSheet, x, y - ((d + 1) * 7), 0);
    }

    private static void drawSmallSideIcon(Graphics g, int d, int x, int y)
    {
        g.setClip(x, y, 9, 7);
        // matchSmallCrests holds two 7-pixel rows, so d must be 0 or 1.
        g.drawImage(matchSmallCrests, x, y - (d * 7), 0);
    }

    private static void drawSideIcon(int p, int x, int y)
    {
        screenGraphics.setClip(x, y, 13, 10);
        screenGraphics.drawImage(matchCrests, x, y - (p * 10), 0);
    }

    private static void buildIcons()
    {
        // In mode 2 the icon images are not rebuilt and keep their previous value, which may be
        // null. drawInfoPanel checks matchSmallCrests for null.
        if (gameMode == 2)
            return;

        // Two 10-pixel icons are stacked in a 13x20 image, and drawSideIcon selects one by p*10.
        matchCrests = Image.createImage(13, 20);
        crestGraphics = matchCrests.getGraphics();

        if (competitionType == 0)
        {
            drawTeamIcon(crestGraphics, matchSides[0], 0, 0);
            drawTeamIcon(crestGraphics, matchSides[1], 0, 10);
        }
        else
        {
            // When competitionType is non-zero, icon indices are mapped through seatTeams before
            // drawing.
            drawTeamIcon(crestGraphics, seatTeams[matchSides[0]], 0, 0);
            drawTeamIcon(crestGraphics, seatTeams[matchSides[1]], 0, 10);
        }

        matchSmallCrests = Image.createImage(9, 14);
        crestGraphics = matchSmallCrests.getGraphics();
        // The dark fill goes in first so the arrows are drawn over it rather than over an empty
        // image.
        crestGraphics.setColor(0x3A0D03);
        crestGraphics.setClip(0, 0, 9, 14);
        crestGraphics.fillRect(0, 0, 9, 14);

        if (competitionType == 0)
        {
            drawSmallTeamIcon(crestGraphics, matchSides[0], 0, 0);
            drawSmallTeamIcon(crestGraphics, matchSides[1], 0, 7);
            return;
        }

        drawSmallTeamIcon(crestGraphics, seatTeams[matchSides[0]], 0, 0);
        drawSmallTeamIcon(crestGraphics, seatTeams[matchSides[1]], 0, 7);
    }

    private static void drawArrowPair(int x, int y, int distance, int axis)
    {
        // Both arrows are drawn 5 pixels below the given point, each distance pixels away from
        // it.
        y += 5;

        if (state != 102 && state != 107 && state != 125 && state != 120)
        {
            // axis offsets the animation, with 3 for vertical pairs and 4 for horizontal ones. The
            // listed states always use animation 5.
            Character.arrowActor.setAnimation(3 + axis, false);
        }
        else
        {
            Character.arrowActor.setAnimation(5, false);
        }

        // Updated once, so both arrows of the pair show the same frame.
        Character.arrowActor.update();

        // axis == 1: mirrored pair left and right of the point, otherwise above and below it
        if (axis == 1)
        {
            Character.arrowActor.sprite.draw(screenGraphics, x - distance, y, true, false, Character.arrowActor.frameIndex, 0);
            Character.arrowActor.sprite.draw(screenGraphics, x + distance, y, false, false, Character.arrowActor.frameIndex, 0);
            return;
        }

        Character.arrowActor.sprite.draw(screenGraphics, x, y - distance, false, false, Character.arrowActor.frameIndex, 0);
        Character.arrowActor.sprite.draw(screenGraphics, x, y + distance, false, true, Character.arrowActor.frameIndex, 0);
    }



    public static int[] counters;

    public static int canvasHeight;

    public static int loadProgress;

    private static boolean needsRepaint;

    public static int viewLeft;
    public static int viewTop;
    public static int viewRight;
    public static int viewBottom;
    public static int viewCenterX;
    public static int viewCenterY;
    public static int viewScale;

    public static int blinkTimer;
    public static int markerPos;


    private static void drawTeamIntro(int phase) {
        if (phase == 2) {
            return;
        }
        if (phase != 0) {
            drawSoftKeyBar(121, false);
            if (GameState.stateTimer > 5 && GameState.stateTimer < 266 || GameState.stateTimer > 286 && GameState.stateTimer < 546) {
                screenGraphics.setClip(0, 0, 176, 204);
                screenGraphics.setColor(16753664);
                screenGraphics.fillRect(0, 154, 176, 24);
                screenGraphics.setColor(0);
                screenGraphics.drawRect(-1, 154, 178, 23);
            }
            if (GameState.stateTimer > 5 && GameState.stateTimer < 280) {
                drawScrollStripe(50, 166, 0, 3, 255);
            }
            if (GameState.stateTimer - 280 == 0) {
                resetAnim();
            }
            if (GameState.stateTimer > 286) {
                drawScrollStripe(50, 166, 0, 3, 255);
            }
        }
        // The first line-up runs on timer 10..270 and the second on 290..550. A phase-1 call
        // inside the second window is drawn as phase 2.
        if ((GameState.stateTimer < 10 || GameState.stateTimer > 270) && phase != 0) {
            if (GameState.stateTimer <= 290 || GameState.stateTimer >= 550) {
                return;
            }
            phase = 2;
        }
        if (phase == 0) {
            if (GameState.stateTimer < 10 || GameState.stateTimer >= 90) {
                if (GameState.stateTimer == 90) {
                    resetAnim();
                    return;
                }
                if (GameState.stateTimer > 90) {
                    drawSlidingLines(142, 32, 80, 16753664);
                    if (bannerFrame > 4 && bannerFrame < 75) {
                        int step = bannerFrame - 4;
                        // This gives 20 or 15 steps per text line. After 10 steps the first 9
                        // steps of each period scroll one pixel each (line height 9), then the
                        // text holds. For example, stepsPerLine 15 and step 30 give (20 % 15) +
                        // (20 / 15) * 9 = 14 px.
                        int stepsPerLine = 62 / (canvasHeight == 225 ? 3 : 4);
                        screenGraphics.setClip(0, 144, 176, 30);
                        screenGraphics.setColor(16753664);
                        screenGraphics.fillRect(0, 154, 176, 30);
                        scrollPos = 147;
                        drawText(currentText, 50,
                                147 - (step <= 10 ? 0
                                : (step - 10) % stepsPerLine < 9 ? (step - 10) % stepsPerLine + (step - 10) / stepsPerLine * 9 : (step - 10) / stepsPerLine * 9 + 9), 9,
                                0, 0, 3);
                        drawCaptionIcon(5, 121);
                    }
                }
                return;
            }
            bannerFrame++;
            // The lines grow 44 px per tick and are full width (88) from tick 2. From tick 47 the
            // start moves 44 then 88, so they shrink away. This only works while bannerFrame counts
            // one per tick.
            int lineEnd = (bannerFrame > 2 ? 2 : bannerFrame) * 44;
            int lineStart;
            if (bannerFrame < 47) {
                lineStart = 0;
            } else if (bannerFrame < 49) {
                lineStart = (bannerFrame - 2 - 45 + 1) * 44;
            } else {
                lineStart = 88;
            }
            if (lineEnd != lineStart) {
                screenGraphics.setColor(-40448);
                screenGraphics.drawLine(176 - lineEnd, 100, 176 - lineStart, 100);
                screenGraphics.setColor(-19712);
                screenGraphics.drawLine(lineStart, 106, lineEnd, 106);
                screenGraphics.setColor(0);
                screenGraphics.drawLine(176 - lineEnd, 101, 176 - lineStart, 101);
                screenGraphics.drawLine(lineStart, 107, lineEnd, 107);
            }
            if (bannerFrame > 2) {
                if (bannerFrame < 46) {
                    badgeSprite.drawCached(screenGraphics, 1, 176 - badgeSprite.widths[1] >> 1, 98, 0);
                }
                if (bannerFrame > 7 && bannerFrame < 47) {
                    int slide;
                    // The names slide in 12 px per tick from tick 8 and hold at slide 120 (home at
                    // x=20) for ticks 17..26. They then keep sliding in the same direction off
                    // screen. The away name mirrors this with a right anchor.
                    if (bannerFrame < 17) {
                        slide = (bannerFrame - 2 - 5) * 12;
                    } else if (bannerFrame < 27) {
                        slide = 120;
                    } else {
                        slide = (bannerFrame - 2 - 15) * 12;
                    }
                    drawText(screenGraphics, teamNames[GameState.fixtureHome], slide - 100, 85, 0, 0, 0);
                    drawSideIcon(GameState.fixtureHome, slide - 100 - 18, 84);
                    drawText(screenGraphics, teamNames[GameState.fixtureAway], 176 - slide + 100, 117, 0, 2, 0);
                    drawSideIcon(GameState.fixtureAway, 176 - slide + 100 + 5, 116);
                    return;
                }
            }
        } else {
            // Normally phase 1 shows team 1 and phase 2 shows team 0. playerAtHome reverses this.
            int team = playerAtHome ? phase - 1 : 2 - phase;
            setPanelBounds(16, 40, 144, 92);
            drawPerspectiveFrame(team, 0, 0, 176, 220);
            int elapsed;
            // elapsed 0..17 shows the team name and 18..35 the coach. From 36, each player is
            // featured for 20 ticks, so all 11 are done by elapsed 256.
            if ((elapsed = phase == 1 ? GameState.stateTimer - 10 : GameState.stateTimer - 280 - 10) >= 0 && elapsed < 18) {
                drawText(screenGraphics, teamNames[team], 70, 154 + charHeights[1], 2, 0, 0);
            } else if (elapsed >= 18 && elapsed < 36) {
                drawText(screenGraphics, new StringBuffer().append(getString(120)).append(": ").append(formationLabels[team]).toString(), 70, 154 + charHeights[1], 2,
                        0, 0);
            }
            for (int index = 0; index < 11; index++) {
                Unit player;
                // formationX is halved about -16. For example, 48 gives -16 + 64/2 = 16. Both
                // coordinates are then scaled by 32, and X is negated for updateProjection.
                int offsetX = -16 + ((player = GameState.teams[team].players[index]).formationX + 16) / 2;
                // Java division truncates toward zero, so featured is also 0 for elapsed 17..35.
                // Player 0 therefore already blinks then, and the name text needs the elapsed >=
                // 36 guard below.
                int featured = (elapsed - 36) / 20;
                updateProjection(team, -(offsetX << 5), player.formationY << 5);
                drawPlayerMarker(projectedX, projectedY, player.role, featured == index && (team == 0 ? GameState.stateTimer % 10 < 5 : (GameState.stateTimer - 280) % 10 < 5));
                if (featured == index && elapsed >= 36) {
                    drawText(screenGraphics, new StringBuffer().append(getString(122 + player.role)).append(getString(336)).append(squadPlayerNames[team][index]).toString(),
                            70, 154 + charHeights[1], 2, 0, 0);
                }
            }
            if (GameState.state - 11 > 0 && elapsed < 250) {
                drawCaptionIcon(5, 129);
                drawSideIcon(team, 50, 160);
                screenGraphics.setClip(50, 159, 14, 11);
                screenGraphics.setColor(0);
                screenGraphics.drawRect(50, 159, 13, 10);
            }
        }
    }

    private static void drawPlayerMarker(int x, int y, int role, boolean highlighted) {
        Character marker = Character.matchMarker;
        if (screenState == 2) {
            (marker = Character.menuMarker).setAnimation(6 + role, true);
        } else if (role == 0) {
            marker.setAnimation(highlighted ? 1 : 6, false);
        } else if (role == 1) {
            marker.setAnimation(highlighted ? 4 : 9, false);
        } else if (role == 2) {
            marker.setAnimation(highlighted ? 3 : 8, false);
        } else {
            marker.setAnimation(highlighted ? 2 : 7, false);
        }
        if (highlighted && (screenState != 2 || elapsedTicks % 4 > 1 && state == 105)) {
            marker.update();
        }
        marker.sprite.draw(screenGraphics, x, y, false, false, marker.frameIndex, 0);
    }

    private static int drawTextById(Graphics graphics, int textId, int x, int y, int font, int anchor, int color) {
        return drawText(graphics, getString(textId), x, y, font, anchor, color);
    }

    private static int drawText(Graphics graphics, String text, int x, int y, int font, int anchor, int color) {
        if (text == null) {
            return 0;
        }
        return drawTextRange(graphics, text, 0, text.length(), x, y, anchor, font, color);
    }

    // lines are separated by '^'
    private static int countLines(String text) {
        int lines = 1;
        int index = -1;
        // Searching from index + 2 starts at position 1 and skips the character right after each
        // '^'. An empty string still counts as 1 line.
        while ((index = text.indexOf(94, index + 2)) > 0) {
            lines++;
        }
        return lines;
    }

    private static void drawMessage() {
        drawSoftKeyBar(lastMainMenuRow < 2 ? 43 : 44, false);
        blinkTimer++;
        if (blinkTimer > 15) {
            blinkTimer = 0;
        }
        String wrapped;
        countLines(wrapped = fitText(getString(GameState.messageId), 50, 174));
        // Each line takes 10 px plus a 5 px margin, and the box is placed so that it ends at
        // y=181.
        int height = countLines(wrapped) * 10 + 5;
        if (bannerFrame < 44) {
            drawSlidingLines(159 - height + 22, height, 50, 16753664);
            if (bannerFrame >= 44) {
                bannerFrame = 43;
            }
        }
        drawTextId(GameState.messageId, 50, 164 - height + 23, 10, 1, 0, 0, -1);
        drawCaptionIcon(5, 134 - height + 22);
    }

    private static void drawSoftKeyBar(int labelId, boolean tall) {
        screenGraphics.setClip(0, 0, 176, 204);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 176, 24);
        screenGraphics.fillRect(0, 204 - (tall ? 24 : 11), 176, tall ? 24 : 11);
        // Layout 6 puts the label on the left instead of the right. Messages 287 and 276 show both
        // labels.
        if (gameMode == 6 && (GameState.messageId == 287 || GameState.messageId == 276)) {
            drawTextById(screenGraphics, 136, 8, 196, 1, 0, 0);
            drawTextById(screenGraphics, 135, 168, 196, 1, 2, 0);
            return;
        }
        if (labelId != -1) {
            drawTextById(screenGraphics, labelId, gameMode == 6 ? 8 : 168, 196, 1, gameMode == 6 ? 0 : 2, 0);
        }
    }

    private static void drawStateBars() {
        if (GameState.state != 11 && GameState.state != 14) {
            if (GameState.state == 12) {
                drawSoftKeyBar(-1, false);
            }
            return;
        }
        drawSoftKeyBar(-1, true);
    }

    private static void drawAimBar() {
        aimBarShown = (GameState.state == 0 && period != 99 || GameState.aimingSetPiece) && (Unit.kickingUnit == null || Unit.kickingUnit.profile.controlMode == 0) && Unit.kicker != null && Unit.kicker.isAiming()
                && Unit.rangeStart != Unit.rangeEnd;
        if (!aimBarShown) {
            if (GameState.state == 0) {
                markerForward = true;
                markerPos = 39;
            }
            return;
        }
        aimBarLength = 61;
        // The goal mouth from -Unit.POST_Y to +Unit.POST_Y (width 18432) is mapped onto the 61 px bar from x=9
        // to 70. For example, min=-18432 and max=18432 give span 30 and start 9 + 15 = 24.
        int span = 18432 * aimBarLength / (Unit.rangeEnd - Unit.rangeStart);
        int start;
        int length = (start = 9 + (-Unit.POST_Y - Unit.rangeStart) * aimBarLength / (Unit.rangeEnd - Unit.rangeStart)) + span <= 70 ? span : 70 - start;
        if (start < 9) {
            length = start + length - 9;
            start = 9;
        }
        // At least 2 px of the window stays visible. The black fills then cover the bar outside
        // [left, left + width).
        int width = length < 2 ? 2 : length;
        int left = start - 9 > 61 ? 70 : start;
        screenGraphics.setClip(9, 174, 62, 5);
        screenGraphics.drawImage(aimBarImage, 9, 157, 0);
        screenGraphics.setClip(0, 0, 176, 204);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(10, 175, left - 9, 3);
        screenGraphics.fillRect(left + width, 175, 71 - left - width - 1, 3);
        // The marker freezes only while (phase 3 or kicker mode 4) holds together with (state 0 or
        // subState 10).
        if (Unit.phase != 3 && (Unit.kicker == null || Unit.kicker.mode != 4) || GameState.state != 0 && GameState.subState != 10) {
            // The marker bounces between 9 and 70 in 9 px steps. From the reset value 39 it runs
            // 48, 57, 66, then clamps to 70 and turns.
            markerPos += markerForward ? 9 : -9;
            if (markerPos >= 70) {
                markerPos = 70;
                markerForward = false;
            } else if (markerPos <= 9) {
                markerPos = 9;
                markerForward = true;
            }
        }
        screenGraphics.setClip(markerPos - 3, 173, 7, 7);
        screenGraphics.drawImage(aimBarImage, markerPos - 3 - 49, 150, 0);
    }

    private static int drawTextRange(Graphics graphics, String text, int start, int end, int x, int y, int anchor, int font, int color) {
        if (text == null) {
            return 0;
        }
        if (clipActive) {
            graphics.setClip(clipX, 0, clipWidth, 204);
        } else {
            graphics.setClip(0, 0, 176, 204);
        }
        Sprite fontSprite;
        (fontSprite = Sprite.sprites[9 + font]).currentPalette = color;
        int height = charHeights[font] - charOffsets[font];
        int width;
        lastTextWidth = width = stringWidth(text, font);
        // Anchor bit 2 right-aligns, bit 1 centres horizontally, and bit 4 centres vertically.
        if ((anchor & 2) != 0) {
            x -= width;
        } else if ((anchor & 1) != 0) {
            x -= width >> 1;
        }
        if ((anchor & 4) != 0) {
            y -= height >> 1;
        }
        int spacing = font == 2 ? -1 : 0;
        for (int index = start; index < end; index++) {
            char ch;
            // The characters '~', '$' and '|' draw inline icons instead of glyphs. They do not
            // advance x, and stringWidth measures them as unknown characters.
            if ((ch = text.charAt(index)) != '~' && ch != '$' && ch != '|') {
                int glyph;
                if ((glyph = glyphIndex(ch)) == -1) {
                    x += 4;
                } else {
                    int advance = glyphWidth(fontSprite, glyph);
                    fontSprite.drawParts(graphics, glyph, x, y, 0, 0, 0);
                    x += advance + spacing;
                }
            } else {
                // The clip is saved and restored because the icons below reset it to the full
                // screen.
                int savedClipX = graphics.getClipX();
                int savedClipY = graphics.getClipY();
                int savedClipWidth = graphics.getClipWidth();
                int savedClipHeight = graphics.getClipHeight();
                if (ch == '|') {
                    drawCrosshair(x, y + 2, 16753664, 16740608);
                } else {
                    graphics.setClip(0, 0, 176, 204);
                    if (ch == '~') {
                        graphics.translate(0, 7);
                    }
                    Character.iconAnim.sprite.drawFrameAt(graphics, ch == '~' ? 13 : 33, 0, x + (ch == '~' ? 3 : 9), y, 0, 0, 0);
                    if (ch == '~') {
                        graphics.translate(0, -7);
                    }
                }
                graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
            }
        }
        // This returns the width of the whole string, even when only start..end was drawn.
        return lastTextWidth;
    }

    private static int glyphIndex(char ch) {
        int index;
        if (ch >= 'A' && ch <= 'Z') {
            index = ch - 65 + letterBase;
        } else if (ch >= 'a' && ch <= 'z') {
            index = ch - 97 + letterBase;
        } else if (ch >= '0' && ch <= '9') {
            index = ch - 48 + digitBase;
        } else {
            index = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.;:!?+-/>\"'%#*=\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00c1\u00c0\u00c3\u00c8\u00c9\u00ca\u00ce\u00cf\u00cd\u00d3\u00d4\u00d5\u00da\u00d9\u00d1\u00c7\u00d2\u00c2\u00a9@&"
                    .indexOf(ch);
        }
        if (index == -1) {
            // In Latin-1, lowercase accented letters are the uppercase ones plus 32, so 'ä' maps
            // to the 'Ä' glyph.
            index = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.;:!?+-/>\"'%#*=\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00c1\u00c0\u00c3\u00c8\u00c9\u00ca\u00ce\u00cf\u00cd\u00d3\u00d4\u00d5\u00da\u00d9\u00d1\u00c7\u00d2\u00c2\u00a9@&"
                    .indexOf(ch - 32);
        }
        return index;
    }

    private static int stringWidth(String text, int font) {
        int width = 0;
        int length = text.length();
        Sprite fontSprite = Sprite.sprites[9 + font];
        int spacing = font == 2 ? -1 : 0;
        for (int index = 0; index < length; index++) {
            char ch;
            int glyph;
            if ((glyph = glyphIndex(ch = text.charAt(index))) == -1) {
                // Unknown characters count 4 plus letterSpacing[font] here, while drawTextRange
                // advances them by 4.
                width += 4 + letterSpacing[font];
            } else {
                width += glyphWidth(fontSprite, glyph) + spacing;
            }
        }
        return width;
    }

    private static int glyphWidth(Sprite fontSprite, int glyph) {
        // Each frame's module entries are 4 bytes, and the first byte is the module id. A glyph is
        // as wide as its first module.
        int module = fontSprite.frameRecords[fontSprite.frameStarts[glyph] << 2] & 0xff;
        return fontSprite.widths[module];
    }

    /**
     * This returns true when recording is off. Frames are recorded only in screenState 4 during state
     * 0, subState 11, or the first 14 ticks of state 1/subState 0.
     */
    private static boolean recordingDisabled() {
        if (screenState == 4 && (GameState.state == 0 || GameState.subState == 11 || GameState.state == 1 && GameState.subState == 0 && GameState.stateTimer <= 14)) {
            return false;
        }
        return true;
    }

    private static void beginFrameRecord() {
        if (recordingDisabled()) {
            return;
        }
        frameRecordLength = 3;
        frameRecord[1] = (short) cameraX;
        frameRecord[2] = (short) cameraY;
    }

    public static void recordSprite(int spriteId, int x, int y, boolean flipX, boolean flipY, int frame, int palette) {
        if (recordingDisabled()) {
            return;
        }
        // The palette uses the low 8 bits and must stay within 0..255 so that the & 0xff in
        // playback recovers it.
        frameRecord[frameRecordLength++] = (short) ((spriteId << 8) + palette);
        // x and y are shifted left to hold the flip flag in bit 0, so they must fit in 15 signed
        // bits (-16384..16383). Playback restores them with an arithmetic shift, which keeps
        // negatives.
        frameRecord[frameRecordLength++] = (short) ((x << 1) + (flipX ? 1 : 0));
        frameRecord[frameRecordLength++] = (short) ((y << 1) + (flipY ? 1 : 0));
        frameRecord[frameRecordLength++] = (short) frame;
    }

    private static void endFrameRecord() {
        if (recordingDisabled()) {
            return;
        }
        int free;
        // When start <= end and data exists, the gap is the space between them. Otherwise, or when
        // the buffer is empty, the used part is end - start. For example, start=100 and end=1200
        // gives 1290 - 1200 + 100 = 190 free.
        if (replayStart >= replayEnd && replayHasData) {
            free = replayStart - replayEnd;
        } else {
            free = 1290 - replayEnd + replayStart;
        }
        // This extra slot is the trailing copy of the length, so an empty frame is 4 shorts and
        // one sprite makes 8.
        frameRecordLength++;
        // drop the oldest frames until the new one fits
        while (free <= frameRecordLength) {
            free += replayBuffer[replayStart];
            replayStart += replayBuffer[replayStart];
            if (replayStart >= 1290) {
                replayStart -= 1290;
            }
        }
        frameRecord[0] = (short) frameRecordLength;
        frameRecord[frameRecordLength - 1] = (short) frameRecordLength;
        // A frame ending exactly at 1290 takes the else branch. That copies the whole frame as the
        // first part, copies nothing as the second, and sets replayEnd to 0, so replayEnd never
        // equals 1290.
        if (replayEnd + frameRecordLength < 1290) {
            System.arraycopy(frameRecord, 0, replayBuffer, replayEnd, frameRecordLength);
            replayEnd += frameRecordLength;
        } else {
            int firstPart = 1290 - replayEnd;
            System.arraycopy(frameRecord, 0, replayBuffer, replayEnd, firstPart);
            System.arraycopy(frameRecord, firstPart, replayBuffer, 0, frameRecordLength - firstPart);
            replayEnd = frameRecordLength - firstPart;
        }
        replayHasData = true;
    }

    /**
     * Mask 68 is tested as 64|4, so holding either step key enters replay. This returns true only
     * when auto-play reaches the newest frame. Any exception is swallowed and gives false.
     */
    private static boolean playReplayFrame() {
        try {
            if (!replayPlaying && !isActionPressed(68) && !isKeyDown(68)) {
                return false;
            }
            if (replayPlaying) {
                // Busy-waits 80 ms so auto-play runs at a fixed pace.
                long waitUntil = System.currentTimeMillis() + 80L;
                while (System.currentTimeMillis() < waitUntil) {}
            }
            if (!replayPlaying && (isActionPressed(4) || isKeyDown(4)) || replayPlaying) {
                if (replayPosition == replayEnd) {
                    replayPlaying = false;
                    return true;
                }
                frameRecordLength = replayBuffer[replayPosition];
                // replayStepCount counts forward steps, and stepping back stops when it reaches zero.
                replayStepCount++;
                if (replayPosition + frameRecordLength < 1290) {
                    System.arraycopy(replayBuffer, replayPosition, frameRecord, 0, frameRecordLength);
                } else {
                    int firstPart = 1290 - replayPosition;
                    System.arraycopy(replayBuffer, replayPosition, frameRecord, 0, firstPart);
                    System.arraycopy(replayBuffer, 0, frameRecord, firstPart, frameRecordLength - firstPart);
                }
                replayPosition += frameRecordLength;
                if (replayPosition >= 1290) {
                    replayPosition -= 1290;
                }
            } else if (!replayPlaying && (isActionPressed(64) || isKeyDown(64))) {
                if (replayPosition == replayStart) {
                    return false;
                }
                if (replayStepCount <= 0) {
                    return false;
                }
                replayStepCount--;
                int lastIndex;
                if ((lastIndex = replayPosition - 1) < 0) {
                    lastIndex += 1290;
                }
                // Stepping back reads the trailing length stored just before replayPosition, so it
                // copies the frame that ends at replayPosition.
                frameRecordLength = replayBuffer[lastIndex];
                if (replayPosition - frameRecordLength >= 0) {
                    System.arraycopy(replayBuffer, replayPosition - frameRecordLength, frameRecord, 0, frameRecordLength);
                } else {
                    // The frame straddles the wrap. Its tail sits in [0, replayPosition) and goes to
                    // the end of frameRecord. Its head is the last frameRecordLength - replayPosition shorts
                    // of the buffer.
                    System.arraycopy(replayBuffer, 0, frameRecord, frameRecordLength - replayPosition, replayPosition);
                    System.arraycopy(replayBuffer, 1290 - (frameRecordLength - replayPosition), frameRecord, 0, frameRecordLength - replayPosition);
                }
                replayPosition -= frameRecordLength;
                if (replayPosition < 0) {
                    replayPosition += 1290;
                }
            }
            setCamera(frameRecord[1], frameRecord[2]);
            // The loop stops before the trailing length slot.
            for (int index = 3; index < frameRecordLength - 1; index += 4) {
                int spriteId = frameRecord[index] >> 8;
                int palette = frameRecord[index] & 0xff;
                int x = frameRecord[index + 1] >> 1;
                int y = frameRecord[index + 2] >> 1;
                boolean flipX = (frameRecord[index + 1] & 1) == 1;
                boolean flipY = (frameRecord[index + 2] & 1) == 1;
                short frame = frameRecord[index + 3];
                Sprite.sprites[spriteId].draw(screenGraphics, x, y, flipX, flipY, frame, palette);
            }
        } catch (Exception e) {}
        return false;
    }

    private static void drawRecordedFrame() {
        setCamera(frameRecord[1], frameRecord[2]);
        for (int index = 3; index < frameRecordLength - 1; index += 4) {
            int spriteId = frameRecord[index] >> 8;
            int palette = frameRecord[index] & 0xff;
            int x = frameRecord[index + 1] >> 1;
            int y = frameRecord[index + 2] >> 1;
            boolean flipX = (frameRecord[index + 1] & 1) == 1;
            boolean flipY = (frameRecord[index + 2] & 1) == 1;
            short frame = frameRecord[index + 3];
            Sprite.sprites[spriteId].draw(screenGraphics, x, y, flipX, flipY, frame, palette);
        }
    }

    public static void resetKeys() {
        keysDown = 0;
        keysJustPressed = 0;
        keysReleased = 0;
        keysDoubleTapped = 0;
        lastPressedKey = 0;
        ticksSincePress = 0;
        keysPressed = 0;
        for (int index = 0; index < 6; index++) {
            keyQueue[index] = 0;
            keyTimes[index] = 0L;
        }
        keyQueueHead = 0;
        keyQueueTail = 0;
    }

    private static boolean enqueueKey(int keys) {
        // One slot always stays empty so that full can be told from empty, so the queue holds at
        // most 5 entries. A new state is dropped when it is full.
        if ((keyQueueTail + 1) % 6 == keyQueueHead) {
            return false;
        }
        keyQueue[keyQueueTail] = keys;
        keyQueueTail = (byte) ((keyQueueTail + 1) % 6);
        return true;
    }

    private static int dequeueKey() {
        if (keyQueueTail == keyQueueHead) {
            // With the queue empty, the current keysPressed repeats, so held keys persist.
            return keysPressed;
        }
        int keys = keyQueue[keyQueueHead];
        keyQueueHead = (byte) ((keyQueueHead + 1) % 6);
        return keys;
    }

    private static void updateKeys() {
        int keys = dequeueKey();
        keysJustPressed = ~keysDown & keys;
        keysReleased = keysDown & ~keys;
        keysDown = keys;
        ticksSincePress++;
        if (keysJustPressed != 0) {
            // A second press of the same key within 5 ticks, or within 10 for mask 256, counts as
            // a double tap. Clearing lastPressedKey makes a third press start a new pair.
            if (lastPressedKey != 0 && (keysJustPressed == 256 && ticksSincePress < 10 || ticksSincePress < 5) && lastPressedKey == keysJustPressed) {
                keysDoubleTapped = keysJustPressed;
                lastPressedKey = 0;
                return;
            }
            ticksSincePress = 0;
            keysDoubleTapped = 0;
            lastPressedKey = keysJustPressed;
            return;
        }
        // A double tap is reported for only one update.
        if (keysDoubleTapped != 0) {
            keysDoubleTapped = 0;
        }
    }

    public static boolean isKeyDown(int mask) {
        // In screenState 2 at state 50, each of masks 1, 4, 0x10 and 0x40 also matches an extra key
        // bit.
        if (screenState == 2 && state == 50) {
            if ((mask & 1) != 0) {
                mask |= 0x4000;
            }
            if ((mask & 4) != 0) {
                mask |= 0x8000;
            }
            if ((mask & 0x10) != 0) {
                mask |= 0x10000;
            }
            if ((mask & 0x40) != 0) {
                mask |= 0x20000;
            }
        }
        if ((keysDown & mask) != 0) {
            return true;
        }
        return false;
    }

    public static boolean anyKeyPressed() {
        if (keysJustPressed != 0) {
            return true;
        }
        return false;
    }

    public static boolean isKeyDoubleTapped(int mask) {
        if ((keysDoubleTapped & mask) != 0) {
            return true;
        }
        return false;
    }



    public static int lastScore;

    public static boolean isActionPressed(int action) {
        // Outside screenState 4 with keypadMode 0, each digit bit also matches the code bit paired
        // with it in keyToAction: 1 with 0x4000 (code 1), 4 with 0x8000 (code 5), 16 with 0x10000
        // (code 6), and 64 with 0x20000 (code 2).
        if (screenState != 4 || GameState.keypadMode != 0) {
            if ((action & 1) != 0) {
                action |= 0x4000;
            }

            if ((action & 4) != 0) {
                action |= 0x8000;
            }

            if ((action & 16) != 0) {
                action |= 0x10000;
            }

            if ((action & 64) != 0) {
                action |= 0x20000;
            }
        }

        // 12544 is 0x3100, the bits from codes 21, 22 and 20/53. Track 7 plays on every call while
        // one of these keys is held together with the queried action in screenState 2, except in
        // state 50.
        if (screenState == 2 && (keysJustPressed & action) != 0 && (keysJustPressed & 12544) != 0 && state != 50) {
            GameCanvas.playTrack(7);
        }

        if ((keysJustPressed & action) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isActionReleased(int action) {
        // Uses the same widening as isActionPressed, but tests against keysReleased.
        if (screenState != 4 || GameState.keypadMode != 0) {
            if ((action & 1) != 0) {
                action |= 0x4000;
            }

            if ((action & 4) != 0) {
                action |= 0x8000;
            }

            if ((action & 16) != 0) {
                action |= 0x10000;
            }

            if ((action & 64) != 0) {
                action |= 0x20000;
            }
        }

        if ((keysReleased & action) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public final void keyPressed(int key) {
        keysPressed |= keyToAction(key);
        // Presses always update keysPressed, but enqueueKey and the timestamp happen only while
        // keysDown is zero. Releases always go through.
        if (keysDown == 0) {
            // 245760 is the four bits 0x4000 to 0x20000. The locked direction clears only when
            // none of them is held.
            if (Unit.lockedDirection != -1 && (keysPressed & 245760) == 0) {
                Unit.lockedDirection = -1;
            }

            enqueueKey(keysPressed);
            // keysPressed can hold several bits, so the timestamp goes to the highest held bit, not
            // necessarily the key just pressed. With nothing mapped held, slot 0 is stamped.
            // keyTimestamps needs room for index 17 (bit 0x20000).
            keyTimestamps[floorLog2(keysPressed)] = elapsedTicks;
        }
    }

    public final void keyReleased(int key) {
        keysPressed &= ~keyToAction(key);
        enqueueKey(keysPressed);
    }

    /**
     * key is an action bit; if it has several bits, only the highest one selects the timestamp.
     */
    public static long timeSinceKey(int action) {
        return elapsedTicks - keyTimestamps[floorLog2(action)];
    }

    // Maps a key code (either sign) to its action bit.
    private static int keyToAction(int key) {
        if (key < 0) {
            key = -key;
        }

        switch(key) {
            case -22:
            case 22:
                return 8192;
            case -21:
            case 21:
                return 4096;
            case 1:
                return 16384;
            case 2:
                return 131072;
            case 5:
                return 32768;
            case 6:
                return 65536;
            // Codes 20 and 53 both map to 256.
            case 20:
                return 256;
            case 35:
                return 512;
            case 42:
                return 2048;
            case 48:
                return 1024;
            case 49:
                return 128;
            case 50:
                return 1;
            case 51:
                return 2;
            case 52:
                return 64;
            case 53:
                return 256;
            case 54:
                return 4;
            case 55:
                return 32;
            case 56:
                return 16;
            case 57:
                return 8;
            default:
                return 0;
        }
    }

    private static int offsetColor(int color) {
        int redExcess;
        int red;
        // Keeps only the part of each channel above 128. 0xFF8040 becomes 0x7F0000.
        if ((red = color >> 16 & 255) > 128) {
            redExcess = red - 128;
        } else {
            redExcess = 0;
        }

        int greenExcess;
        int green;
        if ((green = color >> 8 & 255) > 128) {
            greenExcess = green - 128;
        } else {
            greenExcess = 0;
        }

        int blueExcess;
        int blue;
        if ((blue = color & 255) > 128) {
            blueExcess = blue - 128;
        } else {
            blueExcess = 0;
        }

        return redExcess << 16 | greenExcess << 8 | blueExcess;
    }

    private static void drawRadar() {
        screenGraphics.setColor(16777215);
        // The clip is reset to the full 176x204 area, so the radar draws regardless of any earlier
        // clip.
        screenGraphics.setClip(0, 0, 176, 204);
        screenGraphics.drawRect(95, 157, 66, 42);
        screenGraphics.drawLine(128, 157, 128, 199);
        screenGraphics.drawRect(95, 167, 10, 22);
        screenGraphics.drawRect(151, 167, 10, 22);
        screenGraphics.drawArc(122, 172, 12, 12, 0, 360);

        int i;
        int y;
        Unit unit;
        Character character;
        for(i = 0; i < 11; ++i) {
            unit = GameState.awayTeam.players[i];
            character = unit;
            if (unit.status == 0 && character != null) {

                // Each pixel is 4096 position units. The offset 128,178 is the centre of the
                // rectangle at 95,157 and of the circle drawn above.
                int x = 128 + (character.posX >> 12) - 1;
                y = 178 + (character.posY >> 12) - 1;
                screenGraphics.setColor(awayRadarShade);
                screenGraphics.drawRect(x - 1, y - 1, 2, 2);
                screenGraphics.setColor(awayRadarColor);
                screenGraphics.drawLine(x, y, x, y);
            }
        }

        for(i = 0; i < 11; ++i) {
            unit = GameState.homeTeam.players[i];
            character = unit;
            if (unit.status == 0 && character != null) {
                int x = 128 + (character.posX >> 12) - 1;
                y = 178 + (character.posY >> 12) - 1;
                screenGraphics.setColor(homeRadarShade);
                screenGraphics.drawRect(x - 1, y - 1, 2, 2);
                screenGraphics.setColor(homeRadarColor);
                screenGraphics.drawLine(x, y, x, y);
            }
        }

        // The colour alternates on every call, so the current player and the marker blink between
        // two colours from frame to frame.
        if (blinkToggle) {
            blinkToggle = false;
            screenGraphics.setColor(16768134);
        } else {
            blinkToggle = true;
            screenGraphics.setColor(15310398);
        }

        Character player = Unit.current;
        int currentX = 128 + (player.posX >> 12) - 1;
        int currentY = 178 + (player.posY >> 12) - 1;
        screenGraphics.fillRect(currentX, currentY, 4, 4);
        screenGraphics.setColor(13193474);
        screenGraphics.drawRect(currentX - 1, currentY - 1, 5, 5);
        if (GameState.radarReceiver != null) {
            if (blinkToggle) {
                screenGraphics.setColor(4494062);
            } else {
                screenGraphics.setColor(4486894);
            }

            int markedX = 128 + (GameState.radarReceiver.posX >> 12) - 1;
            int markedY = 178 + (GameState.radarReceiver.posY >> 12) - 1;
            screenGraphics.fillRect(markedX, markedY, 4, 4);
            screenGraphics.setColor(20172);
            screenGraphics.drawRect(markedX - 1, markedY - 1, 5, 5);
        }

    }

    private static int readBigEndianInt(byte[] data, int offset) {
        return (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
    }

    private static short readBigEndianShort(byte[] data, int offset) {
        return (short) ((data[offset] & 255) << 8 | data[offset + 1] & 255);
    }

    private static int readLittleEndianInt(byte[] data, int offset) {
        return (data[offset + 3] & 255) << 24 | (data[offset + 2] & 255) << 16 | (data[offset + 1] & 255) << 8 | data[offset] & 255;
    }

    public static int convert12BitColor(short color) {
        // Zero maps to fully transparent 0, not opaque black.
        if (color == 0) {
            return 0;
        } else {
            // Each 4-bit channel is copied into both nibbles of its byte, with opaque alpha.
            // 0x0F80 becomes 0xFFFF8800.
            return -16777216 + ((color & 3840) << 12) + ((color & 3840) << 8) + ((color & 240) << 8) + ((color & 240) << 4) + ((color & 15) << 4) + (color & 15);
        }
    }

    /**
     * Finds the index of the highest set bit by binary search. 40 gives 5; 0 or any negative gives
     * 0.
     */
    private static int floorLog2(int value) {
        int result;
        int threshold;
        if (value >= 65536) {
            result = 16;
            threshold = 16777216;
        } else {
            result = 0;
            threshold = 256;
        }

        int step;
        if (value >= threshold) {
            result += 8;
            step = threshold << 4;
        } else {
            step = threshold >> 4;
        }

        int step2;
        if (value >= step) {
            result += 4;
            step2 = step << 2;
        } else {
            step2 = step >> 2;
        }

        int step3;
        if (value >= step2) {
            result += 2;
            step3 = step2 << 1;
        } else {
            step3 = step2 >> 1;
        }

        if (value >= step3) {
            ++result;
        }

        return result;
    }

    public static int clamp(int value, int min, int max) {
        // When min exceeds max, values above max return max and all others below min return min.
        if (value > max) {
            return max;
        } else {
            return value < min ? min : value;
        }
    }

    public static int randomRange(int low, int high) {
        if (high == low) {
            return low;
        } else {
            if (high < low) {
                int swap = low;
                low = high;
                high = swap;
            }

            // Both bounds are inclusive and their order does not matter: (5,2) returns a value in
            // 2..5.
            return Math.abs(random.nextInt()) % (high - low + 1) + low;
        }
    }

    public static int approxDistance(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }

        if (dy < 0) {
            dy = -dy;
        }

        int smaller;
        if (dx > dy) {
            smaller = dy;
        } else {
            smaller = dx;
        }

        // This is max + 0.375*min, with the smaller side weighted by 1 - 1/2 - 1/4 + 1/8. 300,400
        // gives 512 against a true 500.
        return dx + dy - (smaller >> 1) - (smaller >> 2) + (smaller >> 3);
    }

    public static int approxLength(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }

        if (dy < 0) {
            dy = -dy;
        }

        // (d>>8)*d is about d*d/256, and integerSqrt scales the root back up by 16, so the result
        // is in d's units. 3000,4000 gives about 4880 against a true 5000, because the shifts drop
        // low bits. A component below 256 contributes nothing, and the sum must fit in an int.
        return integerSqrt((dx >> 8) * dx + (dy >> 8) * dy);
    }

    public static int projectedDistance(int x, int y) {
        int z;
        return approxDistance(y * 818 / 672 + x * 1345 / 1056, (z = y * 274 / 672 + x * -450 / 1056) + (z >> 1) + (z >> 2));
    }

    public static boolean onOppositeSides(int px, int py, int ax, int ay, int bx, int by) {
        int dx = ax - bx;
        int dy = ay - by;
        // c equals -(A-B)·P, so each side below evaluates (A-B)·(Q-P). The XOR is true when P's
        // projection falls strictly between A and B. Example: P(5,0), A(10,0), B(0,0) gives 50 and
        // -50, so the result is true.
        int c = bx * px - ax * px + by * py - ay * py;
        return dx * ax + dy * ay + c > 0 ^ dx * bx + dy * by + c > 0;
    }

    public static boolean segmentNearPoint(int px, int py, int ax, int ay, int bx, int by, int radius) {
        if (px == ax && py == ay || px == bx && py == by) {
            return true;
        } else {
            int dx = ax - bx;
            int dy = ay - by;
            int c = bx * px - ax * px + by * py - ay * py;
            // This is the same projection test as onOppositeSides. A point beyond either end
            // matches only if it equals an endpoint, as checked above.
            if (((dx * ax + dy * ay + c > 0 ? 1 : 0) ^ (dx * bx + dy * by + c > 0 ? 1 : 0)) != 0) {
                // The cross product of AB and P-B equals |AB| times P's distance from line AB.
                // Comparing it with radius times approxDistance avoids a division. approxDistance
                // overestimates slightly (512 for a true 500), so the radius grows a little. All
                // products must fit in an int.
                return Math.abs(-dy * px + dx * py + bx * ay - ax * by) <= radius * approxDistance(dx, dy);
            } else {
                return false;
            }
        }
    }

    // Fixed-point (8 fractional bits) square root by Newton iteration.
    public static int integerSqrt(int value) {
        if (value == 0) {
            return 0;
        } else {
            int guess = value;

            while (true) {
                // Newton step for g*g = 256*value, so the result is 16*sqrt(value). For example,
                // 1024 (4.0 with 8 fraction bits) gives 512 (2.0). The loop stops once successive
                // guesses differ by less than 256.
                int next = guess + value / guess * 256 >> 1;
                if ((guess >= next ? guess - next : next - guess) < 256) {
                    return guess;
                }

                guess = next;
            }
        }
    }

    private static void loadFormData() {
        try {
            DataInputStream in = new DataInputStream("/form.bin".getClass().getResourceAsStream("/form.bin"));
            formationCount = in.readByte();
            // Records are 67 bytes. The count is a signed byte, so it must be 0..127. Any failure
            // is swallowed, and formationCount may already hold the new count when the data read
            // fails.
            formData = new byte[formationCount * 67];
            in.readFully(formData);
            in.close();
        } catch (Exception e) {
        }

    }

    public static void countMatchStat(int team, int stat) {
        ++matchStats[team][stat];
    }

    public static void recordGoal(int team) {
        ++goalCount;
        Unit scorer;
        if (period == 99) {
            scorer = GameState.penaltyTaker;
        } else if (Unit.shooter != null) {
            scorer = Unit.shooter;
        } else {
            scorer = Unit.lastTouch;
        }

        int slot;
        // There is one 6-byte record per goal, indexed by total goals minus one, so the score must
        // already include this goal. Past 100 goals, only goalCount grows.
        if ((slot = GameState.homeTeam.score + GameState.awayTeam.score - 1) < 100) {
            // Record bytes: 0 scoring side; 1 roster or card position; 2 scorer's team; 3 clockMinute, plus
            // 90 when period is 3 or 4, or -1 for 99; 4 secondsPart; 5 assist card or -1.
            goalRecords[slot * 6] = (byte)team;
            goalRecords[slot * 6 + 2] = (byte)scorer.team.index;
            if (period == 3 || period == 4) {
                goalRecords[slot * 6 + 3] = (byte)(clockMinute + 90);
            } else if (period == 99) {
                goalRecords[slot * 6 + 3] = -1;
            } else {
                goalRecords[slot * 6 + 3] = (byte)clockMinute;
            }

            goalRecords[slot * 6 + 4] = (byte)secondsPart;
            int[] thresholds = {45, 90, 15, 30};
            // Caps byte 3 at the limit for period 1..4 and zeroes byte 4. For example,
            // period 3 with clockMinute 20 stores 105 (15 + 90).
            if (period >= 1 && period <= 4 && clockMinute >= thresholds[period - 1]) {
                goalRecords[slot * 6 + 3] = (byte)(thresholds[period - 1] + (period >= 3 ? 90 : 0));
                goalRecords[slot * 6 + 4] = 0;
            }

            if (scorer.team.index == 0) {
                goalRecords[slot * 6 + 5] = -1;

                int p;
                for(p = 0; p < 16; ++p) {
                    // Strings are compared by reference, so only the same instance from squadPlayerNames
                    // matches. With no match, byte 1 keeps its previous value.
                    if (lineupNames[scorer.rosterIndex] == squadPlayerNames[0][p]) {
                        // Card byte 8 of card p holds p, so this stores the card position.
                        goalRecords[slot * 6 + 1] = playerRecords[0 + p * 12 + 8];
                    }

                    if (Unit.assistUnit != null && lineupNames[Unit.assistUnit.rosterIndex] == squadPlayerNames[0][p] && Unit.assistUnit != scorer) {
                        goalRecords[slot * 6 + 5] = playerRecords[0 + p * 12 + 8];
                    }
                }
            } else {
                goalRecords[slot * 6 + 1] = (byte)scorer.rosterIndex;
            }
        }

    }

    private static void loadDatabase() {
        // Layout: 14-byte records from offset 94; 7-byte entries from 1410, 16 per record; string
        // text from 11938.
        databaseBytes = new byte[23690];
        readResource("/db.bin", databaseBytes);
        loadNameTable();
    }

    private static void loadNameTable() {
        if (labels == null) {
            labels = new String[94];
        }

        for(int i = 0; i < 94; ++i) {
            // Each label is the 3 bytes at record offset 3, decoded with the platform default
            // charset.
            labels[i] = new String(databaseBytes, 94 + 14 * i + 3, 3);
        }

    }

    private static void loadLongNames() {
        // a 32-team competition may follow a 16-team one
        if (longNames == null || longNames.length < entrantCount) {
            longNames = new String[entrantCount];
        }

        for(int i = 0; i < entrantCount; ++i) {
            // -1 means no record and leaves that name unchanged (null after the first allocation).
            if (seatTeams[i] != -1) {
                int offset = 94 + 14 * seatTeams[i];
                short nameIndex = readBigEndianShort(databaseBytes, offset);
                offset += 2;
                byte nameLength = databaseBytes[offset];
                longNames[i] = readPackedString(nameIndex, nameLength);
            }
        }

    }

    private static void loadTeamStrengths() {
        if (databaseBytes == null) {
            loadDatabase();
        }

        for(int i = 0; i < entrantCount; ++i) {
            standings[i][0] = databaseBytes[seatTeams[i]];
        }

    }

    private static void loadTeam(int index, int teamId, int kit) {
        // Record layout: 0-1 name index; 2 name length; 3-5 skipped here; 6-9 paired nibbles; 10
        // team config byte; 11-12 two-bit fields; 13 two nibbles.
        int offset = 94 + 14 * teamId;
        short nameIndex = readBigEndianShort(databaseBytes, offset);
        offset += 2;
        byte nameLength = databaseBytes[offset++];
        teamNames[index] = readPackedString(nameIndex, nameLength);
        offset += 3;
        int packedA;
        int highA = (packedA = databaseBytes[offset++] & 255) >> 4;
        int lowA = packedA & 15;
        int packedB;
        int highB = (packedB = databaseBytes[offset++] & 255) >> 4;
        int lowB = packedB & 15;
        int packedC;
        int highC = (packedC = databaseBytes[offset++] & 255) >> 4;
        int lowC = packedC & 15;
        int packedD;
        int highD = (packedD = databaseBytes[offset++] & 255) >> 4;
        int lowD = packedD & 15;
        if (index == 0) {
            homeFormation = databaseBytes[offset++];
            GameState.homeTeam.setFormation(homeFormation);
        } else {
            awayFormation = databaseBytes[offset++];
            GameState.awayTeam.setFormation(awayFormation);
        }

        // kit 0 takes the high nibbles of bytes 6-9; any other kit takes the low ones.
        if (kit == 0) {
            kitColors[index] = (byte)highA;
            Sprite.buildPalette(index, 19, highA, highB, highC, barWidth == 1, highD);
        } else {
            kitColors[index] = (byte)lowA;
            Sprite.buildPalette(index, 19, lowA, lowB, lowC, barWidth == 1, lowD);
        }

        // Palette 2 is rebuilt on every call, whichever index is loaded.
        Sprite.buildPalette(2, 9, 9, 9, 9, pitchType == 1, 0);
        loadSquad(index, teamId);
        byte flagsA = databaseBytes[offset++];
        // Stored two-bit values are inverted, so 0 becomes 3 and 3 becomes 0.
        teamStats[index][0] = (byte)(3 - (flagsA >> 6 & 3));
        teamStats[index][1] = (byte)(3 - (flagsA >> 4 & 3));
        teamStats[index][2] = (byte)(3 - (flagsA >> 2 & 3));
        teamStats[index][3] = (byte)(3 - (flagsA & 3));
        byte flagsB = databaseBytes[offset++];
        teamStats[index][4] = (byte)(3 - (flagsB >> 4 & 3));
        teamStats[index][5] = (byte)(3 - (flagsB >> 6 & 3));
        byte flagsC = databaseBytes[offset];
        teamStats[index][6] = (byte)(flagsC >> 4 & 15);
        teamStats[index][7] = (byte)(flagsC & 15);
    }

    private static String readPlayerName(int teamId, int player) {
        // Only the high nibble of entry byte 2 is the name length, so names are at most 15
        // characters.
        int offset = 1410 + (teamId * 16 + player) * 7;
        short nameIndex = readBigEndianShort(databaseBytes, offset);
        offset += 2;
        int nameLength = (databaseBytes[offset] & 255) >> 4;
        return readPackedString(nameIndex, nameLength);
    }

    private static int findPlaymaker(int teamId) {
        for(int player = 10; player >= 0; --player) {
            // Here teamId selects the record and player the entry within it. It scans entries 10 down to
            // 0 and returns 8 when none matches.
            int offset = 1410 + (teamId * 16 + player) * 7;
            offset += 2;
            // Tests the low nibble of entry byte 4, which loadSquad stores as card byte 5.
            if ((byte)(databaseBytes[offset + 2] & 15) == 4) {
                return player;
            }
        }

        return 8;
    }

    private static void loadSquad(int index, int teamId) {
        for(int player = 0; player < 16; ++player) {
            // Each card is 12 bytes, with 16 cards per index, so index n starts at n*192.
            int base = index * 192 + player * 12;
            int offset;
            int packed;
            int nameLength;
            byte flagsA;
            // Entry bytes map to card bytes as follows: 2 low nibble to 7; 3 to 2,3,1,0 as
            // inverted two-bit fields; 4 top fields to 10,11 and low nibble to 5; 5 to 9; 6 to 6.
            // Card byte 8 is the entry's position.
            offset = 1410 + 7 * (teamId * 16 + player);
            short nameIndex = readBigEndianShort(databaseBytes, offset);
            offset += 2;
            nameLength = (packed = databaseBytes[offset] & 255) >> 4;
            ++offset;
            squadPlayerNames[index][player] = readPackedString(nameIndex, nameLength);
            flagsA = databaseBytes[offset];
            playerRecords[base + 2] = (byte)(3 - (flagsA >> 6 & 3));
            playerRecords[base + 3] = (byte)(3 - (flagsA >> 4 & 3));
            playerRecords[base + 1] = (byte)(3 - (flagsA >> 2 & 3));
            playerRecords[base + 0] = (byte)(3 - (flagsA & 3));
            ++offset;
            byte flagsB = databaseBytes[offset];
            playerRecords[base + 10] = (byte)(3 - (flagsB >> 6 & 3));
            playerRecords[base + 11] = (byte)(3 - (flagsB >> 4 & 3));
            playerRecords[base + 7] = (byte)(packed & 15);
            ++offset;
            playerRecords[base + 9] = databaseBytes[offset];
            // Card byte 4 is set only in these states; otherwise it keeps its previous value.
            if (state == 103 || state == 110 || state == 104) {
                randomizePlayerIcon(index, player);
            }

            playerRecords[base + 5] = (byte)(flagsB & 15);
            ++offset;
            playerRecords[base + 6] = databaseBytes[offset];
            playerRecords[base + 8] = (byte)player;
        }

    }

    private static void randomizePlayerIcon(int index, int player) {
        int base = index * 192 + player * 12;
        int roll;
        // 1-50 gives 1 (50%), 51-70 gives 0 (20%), and 71-100 gives 2 (30%).
        if ((roll = randomRange(1, 100)) <= 50) {
            playerRecords[base + 4] = 1;
        } else if (roll <= 70) {
            playerRecords[base + 4] = 0;
        } else {
            playerRecords[base + 4] = 2;
        }

    }

    private static int readResource(String path, byte[] buffer) {
        try {
            InputStream stream;
            // Reads until the buffer is full or the stream ends and returns the count, or -1 on any
            // failure.
            int bytesRead = 0, count;
            stream = path.getClass().getResourceAsStream(path);
            while (bytesRead < buffer.length && (count = stream.read(buffer, bytesRead, buffer.length - bytesRead)) > 0)
                bytesRead += count;
            stream.close();
            return bytesRead;
        } catch (Exception e) {
            return -1;
        }
    }

    // Reads a string of the given length from the text area of the database.
    private static String readPackedString(int offset, int length) {
        char[] chars = new char[length];

        int i;
        for(i = 0; i < length; ++i) {
            // Each byte becomes one char 0-255. offset is relative to the text area at 11938.
            chars[i] = (char)(databaseBytes[offset + 11938 + i] & 255);
        }

        return new String(chars, 0, i);
    }

    private static void loadSounds() {
        // Loads only once; a non-null array skips reloading.
        if (musicPlayers == null) {
            try {
                DataInputStream stream = new DataInputStream("/s.bin".getClass().getResourceAsStream("/s.bin"));
                byte[] countBuffer = new byte[4];
                stream.readFully(countBuffer);

                int count;
                // File layout: a little-endian count, then count little-endian offsets, then the
                // clip data in order. Offsets only supply lengths, so clip 0 must start right
                // after the table.
                byte[] offsets = new byte[(count = readLittleEndianInt(countBuffer, 0)) * 4];
                stream.readFully(offsets, 0, count * 4);
                // count offsets delimit count-1 clips, so the last slot stays null.
                musicPlayers = new Player[count - 1 + 1];

                for(int i = 0; i < count - 1; ++i) {
                    int length;
                    byte[] data = new byte[(length = readLittleEndianInt(offsets, (i + 1) * 4) - readLittleEndianInt(offsets, i * 4))];
                    stream.readFully(data, 0, length);
                    InputStream soundStream;
                    // The first two clips are WAV and the rest are MIDI.
                    if (i < 2) {
                        soundStream = new ByteArrayInputStream(data);
                        musicPlayers[i] = Manager.createPlayer(soundStream, "audio/x-wav");
                    } else {
                        soundStream = new ByteArrayInputStream(data);
                        musicPlayers[i] = Manager.createPlayer(soundStream, "audio/midi");
                    }

                    musicPlayers[i].realize();
                    soundStream.close();
                }

                stream.close();
            } catch (Exception failure) {
                failure.printStackTrace();
            }

            GameCanvas.loadMusic();
        }
    }




	public static int boardOriginX;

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

	public static void playTrack(final int track) {
		if (track < 0 || track >= musicPlayers.length) {
			return;
		}

		if (!soundOption) {
			return;
		}

		// Restarting the current track, or asking for track 7 while 8 plays, counts as already
		// playing and does nothing.
		if (musicPlayers[track] == null || ((currentTrack == track || (track == 7 && currentTrack == 8)) && musicPlayers[currentTrack] != null && musicPlayers[currentTrack].getState() == Player.STARTED)) {
			return;
		}

		try {
			releaseCurrentTrack();
			currentTrack = track;
			musicPlayers[currentTrack].start();
			Thread.sleep(10L);
		} catch (Exception e) {
			return;
		}
	}

	private static void releaseCurrentTrack() throws Exception {
		if (musicPlayers[currentTrack] == null) {
			return;
		}

		// stop() leaves the player PREFETCHED, so this check must follow it to release the device
		// resources as well.
		if (musicPlayers[currentTrack].getState() == Player.STARTED) {
			musicPlayers[currentTrack].stop();
		}

		if (musicPlayers[currentTrack].getState() == Player.PREFETCHED) {
			musicPlayers[currentTrack].deallocate();
		}
	}

	public static int selectByDifficulty(final int c0, final int c1, final int c2) {
		// Any level other than 0 or 1 picks c2.
		if (difficultyLevel == 0) {
			return c0;
		} else if (difficultyLevel == 1) {
			return c1;
		}
		return c2;
	}

	// Plays out one match (or records the player's own result) and returns the outcome
	// from the home side's view: 3 win, 2 draw, 1 loss.
	private static byte playMatch(final int home, final int away) {
		if (home != playerSeat && away != playerSeat) {
			final int[] strength = new int[2];
			strength[0] = standings[home][0];
			strength[1] = standings[away][0];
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
			if (round > 2 && weakGoals == strongGoals) {
				strongGoals++;
			}

			final short homeDiff = readBigEndianShort(standings[home], 5);
			int newHomeDiff;
			if (stronger == 0) {
				newHomeDiff = homeDiff + (strongGoals - weakGoals);
			} else {
				newHomeDiff = homeDiff + (weakGoals - strongGoals);
			}
			// Goal difference is kept as 16 bits, high byte at 5 and low byte at 6; byte 7
			// accumulates goals scored.
			standings[home][5] = (byte) ((newHomeDiff & 0xff00) >> 8);
			standings[home][6] = (byte) (newHomeDiff & 0xff);
			standings[home][7] += stronger == 0 ? strongGoals : weakGoals;

			final short awayDiff = readBigEndianShort(standings[away], 5);
			int newAwayDiff;
			if (stronger == 0) {
				newAwayDiff = awayDiff + (weakGoals - strongGoals);
			} else {
				newAwayDiff = awayDiff + (strongGoals - weakGoals);
			}
			standings[away][5] = (byte) ((newAwayDiff & 0xff00) >> 8);
			standings[away][6] = (byte) (newAwayDiff & 0xff);
			standings[away][7] += stronger == 0 ? weakGoals : strongGoals;

			// This must be read before the four writes below overwrite the match slot.
			final boolean homeAhead = (fixtures[fixtureCount * 4 + 2] + fixtures[fixtureCount * 4 + 3] > (byte) strongGoals + (byte) weakGoals) ^ playerAtHome;
			fixtures[fixtureCount * 4] = (byte) home;
			fixtures[fixtureCount * 4 + 1] = (byte) away;
			fixtures[fixtureCount * 4 + 2] = (byte) (stronger == 0 ? strongGoals : weakGoals);
			fixtures[fixtureCount * 4 + 3] = (byte) (stronger == 0 ? weakGoals : strongGoals);
			fixtureCount++;

			if (competitionIndex == 3 && round >= 3 && secondLeg) {
				// In this mode the tie goes by aggregate goal difference, and a level aggregate
				// falls back to homeAhead.
				if (readBigEndianShort(standings[home], 5) <= 0 && (readBigEndianShort(standings[home], 5) != 0 || !homeAhead)) {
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

		fixtures[fixtureCount * 4] = (byte) home;
		fixtures[fixtureCount * 4 + 1] = (byte) away;
		final short homeDiff = readBigEndianShort(standings[home], 5);
		int newHomeDiff;
		if (home == playerSeat) {
			fixtures[fixtureCount * 4 + 2] = (byte) GameState.homeTeam.score;
			fixtures[fixtureCount * 4 + 3] = (byte) GameState.awayTeam.score;
			newHomeDiff = homeDiff + (GameState.homeTeam.score - GameState.awayTeam.score);
		} else {
			// When the player is the away side, the homeTeam and awayTeam scores go into the
			// reverse columns.
			fixtures[fixtureCount * 4 + 3] = (byte) GameState.homeTeam.score;
			fixtures[fixtureCount * 4 + 2] = (byte) GameState.awayTeam.score;
			newHomeDiff = homeDiff + (GameState.awayTeam.score - GameState.homeTeam.score);
		}
		standings[home][5] = (byte) ((newHomeDiff & 0xff00) >> 8);
		standings[home][6] = (byte) (newHomeDiff & 0xff);
		standings[home][7] += home == playerSeat ? careerGoalsFor : careerGoalsAgainst;

		final short awayDiff = readBigEndianShort(standings[away], 5);
		int newAwayDiff;
		if (home == playerSeat) {
			newAwayDiff = awayDiff + (GameState.awayTeam.score - GameState.homeTeam.score);
		} else {
			newAwayDiff = awayDiff + (GameState.homeTeam.score - GameState.awayTeam.score);
		}
		standings[away][5] = (byte) ((newAwayDiff & 0xff00) >> 8);
		standings[away][6] = (byte) (newAwayDiff & 0xff);
		standings[away][7] += home == playerSeat ? careerGoalsAgainst : careerGoalsFor;
		fixtureCount++;

		if (competitionIndex == 3 && round >= 3 && secondLeg) {
			if (readBigEndianShort(standings[home], 5) >= 0) {
				return 3;
			}
			return 1;
		}
		// playerResult is the result from the player's side. 4 - playerResult turns it to the home
		// view, so 3 and 1 swap and 2 stays.
		return (byte) (home == playerSeat ? playerResult : 4 - playerResult);
	}

	private static void playCupRound() {
		fixtureCount = 0;
		// These 64 entries hold 16 matches of four bytes each: home, away, home goals, away goals.
		for (int i = 0; i < 64; i++) {
			fixtures[i] = -1;
		}

		if (round < 3) {
			for (int i = 0; i < entrantCount / 4; i++) {
				// Pairings per group of four: round 0 plays 0-1 and 2-3, round 1 plays 0-2 and
				// 1-3, round 2 plays 0-3 and 1-2, so three rounds make a full round robin.
				final byte first = playMatch(i * 4, i * 4 + round + 1);
				// Results must be 1..3 so that 5 - first and 1 + first land in bytes 2..4. A 3
				// counts in byte 2 for home and byte 4 for away; any other value would overwrite
				// points or goal difference.
				standings[i * 4][5 - first]++;
				standings[i * 4 + round + 1][1 + first]++;
				if (first == 3) {
					standings[i * 4][1] += 3;
				} else if (first == 2) {
					standings[i * 4][1]++;
					standings[i * 4 + round + 1][1]++;
				} else {
					standings[i * 4 + round + 1][1] += 3;
				}

				final byte second = playMatch(i * 4 + (4 - round) / 2, i * 4 + 3 - round / 2);
				standings[i * 4 + (4 - round) / 2][5 - second]++;
				standings[i * 4 + 3 - round / 2][1 + second]++;
				if (second == 3) {
					standings[i * 4 + (4 - round) / 2][1] += 3;
				} else if (second == 2) {
					standings[i * 4 + (4 - round) / 2][1]++;
					standings[i * 4 + 3 - round / 2][1]++;
				} else {
					standings[i * 4 + 3 - round / 2][1] += 3;
				}
			}

			if (round == 2 && competitionIndex != 3 || round == 0 && competitionIndex == 3 && secondLeg) {
				for (int i = 0; i < entrantCount / 4; i++) {
					final byte[] points = new byte[4];
					final short[] diffs = new short[4];
					for (int j = 0; j < 4; j++) {
						points[j] = standings[i * 4 + j][1];
						diffs[j] = readBigEndianShort(standings[i * 4 + j], 5);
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

					if (i * 4 <= playerSeat && playerSeat <= i * 4 + 3) {
						// a tie with second place goes the player's way
						if (order[3] + i * 4 == playerSeat) {
							if (points[3] == points[1] && diffs[3] == diffs[1]) {
								final byte slot = order[3];
								order[3] = order[1];
								order[1] = slot;
							}
						} else if (order[2] + i * 4 == playerSeat && points[2] == points[1] && diffs[2] == diffs[1]) {
							final byte slot = order[2];
							order[2] = order[1];
							order[1] = slot;
						}

						// The hint is raised when the player finishes outside the top two.
						if (order[0] + i * 4 != playerSeat && order[1] + i * 4 != playerSeat) {
							eliminated = true;
						} else {
							eliminated = false;
						}
					}
					bracket[bracketLayout % 2 * 16 + i * 2] = (byte) (order[0] + i * 4);
					bracket[bracketLayout % 2 * 16 + i * 2 + 1] = (byte) (order[1] + i * 4);
				}

				for (int i = 0; i < entrantCount / 8; i++) {
					final byte runnerUp = bracket[bracketLayout % 2 * 16 + i * 2 + 1];
					// With 32 slots, entrantCount / 4 is 8, so entries 1, 3, 5 and 7 trade
					// places with 8, 10, 12 and 14.
					bracket[bracketLayout % 2 * 16 + i * 2 + 1] = bracket[bracketLayout % 2 * 16 + i * 2 + entrantCount / 4];
					bracket[bracketLayout % 2 * 16 + i * 2 + entrantCount / 4] = runnerUp;
				}
			}
		} else if (round < 7) {
			eliminated = true;
			// 2^(6 - round) ties: 8, 4, 2, then 1 for rounds 3 to 6. Winners go to the block
			// that bracketRoundStarts gives for the next round.
			for (int i = 0; i < power(2, 6 - round); i++) {
				if (playMatch(bracket[bracketRoundStarts[round - 3] + i * 2], bracket[bracketRoundStarts[round - 3] + i * 2 + 1]) == 3) {
					bracket[bracketRoundStarts[round - 2] + i] = bracket[bracketRoundStarts[round - 3] + i * 2];
					if (bracket[bracketRoundStarts[round - 3] + i * 2] == matchSides[0]) {
						eliminated = false;
					}
				} else {
					bracket[bracketRoundStarts[round - 2] + i] = bracket[bracketRoundStarts[round - 3] + i * 2 + 1];
					if (bracket[bracketRoundStarts[round - 3] + i * 2 + 1] == matchSides[0]) {
						eliminated = false;
					}
				}
			}
		}
	}

	private static void buildCupFixtures() {
		fixtureCount = 0;
		for (int i = 0; i < 64; i++) {
			fixtures[i] = -1;
		}

		if (round < 3) {
			for (int i = 0; i < entrantCount >> 2; i++) {
				fixtures[fixtureCount * 4] = (byte) ((i * 4));
				fixtures[fixtureCount * 4 + 1] = (byte) ((i * 4 + round + 1));
				fixtureCount++;
				fixtures[fixtureCount * 4] = (byte) (4 * i + (4 - round) / 2);
				fixtures[fixtureCount * 4 + 1] = (byte) (4 * i + 3 - (round / 2));
				fixtureCount++;
			}
			for (int i = 0; i < (entrantCount >> 1); i++) {
				if (fixtures[(i << 2)] == matchSides[0]) {
					matchSides[1] = fixtures[(i << 2) + 1];
					// The group loop stops at the player's match; playerAtHome is set opposite for
					// home and away, flipped by secondLeg.
					playerAtHome = !secondLeg;
					return;
				} else if (fixtures[(i << 2) + 1] == matchSides[0]) {
					matchSides[1] = fixtures[(i << 2)];
					playerAtHome = secondLeg;
					return;
				}
			}
		} else if (round < 7) {
			// Unlike the group stage, this loop does not stop at the player's match, so every pair
			// is recorded.
			for (int i = 0; i < power(2, 6 - round); i++) {
				fixtures[fixtureCount * 4] = bracket[bracketRoundStarts[round - 3] + i * 2];
				fixtures[fixtureCount * 4 + 1] = bracket[bracketRoundStarts[round - 3] + i * 2 + 1];
				if (fixtures[fixtureCount * 4] == matchSides[0]) {
					matchSides[1] = fixtures[fixtureCount * 4 + 1];
					playerAtHome = !secondLeg;
				} else if (fixtures[fixtureCount * 4 + 1] == matchSides[0]) {
					matchSides[1] = fixtures[fixtureCount * 4];
					playerAtHome = secondLeg;
				}
				fixtureCount++;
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

	private static void resetCupTables() {
		round = 0;
		for (int i = 0; i < standings.length; i++) {
			for (int j = 0; j < 8; j++) {
				standings[i][j] = 0;
			}
			// bracket must be at least as long as standings.
			bracket[i] = -1;
		}
	}

	private static void swapEntrants(final byte index1, final byte index2) {
		byte value = seatTeams[index2];

		if (seatPicked) {
			// Swapping two empty slots changes nothing, so it returns before markedSelection is reset.
			if (seatTeams[index2] == -1 && seatTeams[index1] == -1) {
				return;
			}

			seatTeams[index2] = seatTeams[index1];
			seatTeams[index1] = value;

			if (seatTeams[index1] != -1) {
				standings[index1][0] = databaseBytes[seatTeams[index1]];
			}

			if (playerSeat == index1 || playerSeat == index2) {
				playerSeat = playerSeat == index1 ? index2 : index1;
			}
		} else {
			// seatsFilled counts filled slots. Moving index1 off another filled slot onto a filled
			// index2 drops it by one, and a new entry in an empty index2 raises it by one.
			for (int i = 0; i < entrantCount; i++) {
				if (seatTeams[i] == index1) {
					seatTeams[i] = -1;
					value = 0;

					if (i == playerSeat) {
						playerSeat = index2;
					}

					if (seatTeams[index2] != -1) {
						seatsFilled--;
					}
				}
			}
			seatTeams[index2] = index1;

			// This runs before the increment below, so the first placement makes index2 the
			// player's slot.
			if (seatsFilled == 0) {
				playerSeat = index2;
			}

			if (value == -1) {
				seatsFilled++;
			}
		}

		if (seatTeams[index2] != -1) {
			standings[index2][0] = databaseBytes[seatTeams[index2]];
		}

		markedSelection = -1;
	}

	private static void initSlots(final boolean randomDraw, final int slotCount) {
		if (!randomDraw) {
			for (int i = 0; i < 4 * 8; i++) {
				seatTeams[i] = (byte) i;
			}

			playerSeat = matchSides[0] = teamGrid[cursorRow][cursorCol];
		} else {
			for (int i = 0; i < slotCount; i++) {
				if (seatTeams[i] != -1) {
					continue;
				}

				int teamCount = 0;
				for (int j = cursorColMin; j <= cursorColMax; j++) {
					for (int l = 0; l < 4; l++) {
						if (teamGrid[l][j] != -1) {
							teamCount++;
						}
					}
				}

				int pick = randomRange(0, teamCount - 1);
				byte teamId = teamGrid[pick / (cursorColMax - cursorColMin + 1)][cursorColMin + pick % (cursorColMax - cursorColMin + 1)];

				// step forward until a block is found that is not empty and not already taken
				while (true) {
					boolean free = true;
					int m;
					for (m = 0; m < slotCount; m++) {
						if (seatTeams[m] == teamId || teamId == -1) {
							free = false;
							pick++;
							pick %= (teamCount);
							teamId = teamGrid[pick / (cursorColMax - cursorColMin + 1)][cursorColMin + pick % (cursorColMax - cursorColMin + 1)];
							break;
						}
					}

					if (!free) {
						continue;
					}
					break;
				}

				seatTeams[i] = teamId;

				// While seatsFilled is 0, the player's slot is redrawn at random for every slot
				// filled.
				if (seatsFilled == 0) {
					playerSeat = randomRange(0, slotCount - 1);
				}
			}
		}

		loadTeamStrengths();
		loadLongNames();

		// Every slot is counted as filled from here on.
		seatsFilled = entrantCount;
	}

	private static void clearPlayerStats() {
		for (int i = 0; i < squadGoals.length; i++) {
			squadGoals[i] = 0;
		}

		for (int i = 0; i < squadAssists.length; i++) {
			squadAssists[i] = 0;
		}

		for (int i = 0; i < squadRatings.length; i++) {
			squadRatings[i] = 0;
		}

		for (int i = 0; i < rivalRatingShifts.length; i++) {
			rivalRatingShifts[i] = 0;
		}
	}

	private static void buildPlayerStats() {
		// Above competitionIndex 3 the tables cover one half of the slots, selectedIndex picks which
		// half, and showsOwnTeam tells whether the player is in it.
		final int teamCount = competitionIndex <= 3 ? entrantCount : (entrantCount >> 1);
		final int divisionSize = competitionIndex <= 3 ? 0 : (entrantCount >> 1);

		int ownSeat = playerSeat;
		boolean showsOwnTeam = true;
		if (divisionSize != 0) {
			ownSeat = playerSeat % divisionSize;
			showsOwnTeam = (selectedIndex == playerSeat / divisionSize);
		}

		final int[] listSizes = new int[3];
		listSizes[0] = 2 * teamCount + (showsOwnTeam ? 14 : 0);
		listSizes[1] = teamCount + (showsOwnTeam ? 15 : 0);
		listSizes[2] = 10 + (showsOwnTeam ? 11 : 0);
		rankings = new short[3][][];
		rankings[0] = new short[listSizes[0]][2];
		rankings[1] = new short[listSizes[1]][2];
		rankings[2] = new short[listSizes[2]][2];

		for (int i = 0; i < listSizes[0]; i++) {
			// When showsOwnTeam is set, the player's two entries are left out and later slots shift down
			// by one ((i + 2) >> 1). The last 16 entries come from squadGoals, tagged with ownSeat
			// instead.
			if (i >> 1 < ownSeat || !showsOwnTeam) {
				if (i % 2 == 0) {
					// Each entry is {score, slot << 8 | column}. Byte 7 is split unevenly: 8 gives
					// 8 / 3 + 8 % 3 = 4 here and 8 / 3 = 2 on the odd entry.
					rankings[0][i][0] = (short) (standings[selectedIndex * divisionSize + (i >> 1)][7] / 3 + standings[selectedIndex * divisionSize + (i >> 1)][7] % 3);
					rankings[0][i][1] = 10;
				} else {
					rankings[0][i][0] = (short) (standings[selectedIndex * divisionSize + (i >> 1)][7] / 3);
					rankings[0][i][1] = 9;
				}
				rankings[0][i][1] |= ((i >> 1) << 8);
			} else if (i >= (ownSeat << 1) && i < (2 * teamCount - 2)) {
				if (i % 2 == 0) {
					rankings[0][i][0] = (short) (standings[selectedIndex * divisionSize + ((i + 2) >> 1)][7] / 3 + standings[selectedIndex * divisionSize + ((i + 2) >> 1)][7] % 3);
					rankings[0][i][1] = 10;
				} else {
					rankings[0][i][0] = (short) (standings[selectedIndex * divisionSize + ((i + 2) >> 1)][7] / 3);
					rankings[0][i][1] = 9;
				}
				rankings[0][i][1] |= (((i + 2) >> 1) << 8);
			} else if (i >= (2 * teamCount - 2)) {
				rankings[0][i][1] = (short) (i - (2 * teamCount - 2));
				rankings[0][i][1] |= (ownSeat << 8);
				rankings[0][i][0] = squadGoals[i - 2 * teamCount + 2];
			}
		}

		// Table 1 reads table 0 by position, so it must be built before table 0 is sorted below.
		for (byte i = 0; i < listSizes[1]; i++) {
			if (i >= ownSeat && showsOwnTeam) {
				if (i < teamCount - 1) {
					rankings[1][i][1] = (short) findPlaymaker(i + 1);
					rankings[1][i][1] |= ((i + 1) << 8);
					// Half of the slot's even table 0 score, rounded up, so 5 gives 3.
					rankings[1][i][0] = (short) (rankings[0][i << 1][0] / 2 + rankings[0][i << 1][0] % 2);
				} else if (i >= teamCount - 1) {
					rankings[1][i][1] = (short) (i - (teamCount - 1));
					rankings[1][i][1] |= (ownSeat << 8);
					rankings[1][i][0] = squadAssists[i - (teamCount - 1)];
				}
			} else {
				rankings[1][i][1] = (short) findPlaymaker(i);
				rankings[1][i][1] |= (i << 8);
				rankings[1][i][0] = (short) (rankings[0][i << 1][0] / 2 + rankings[0][i << 1][0] % 2);
			}
		}

		short[] temp;
		for (int i = 0; i < 3; i++) {
			if (i == 2) {
				int k = 0;
				for (byte j = 0; j < listSizes[2]; j++) {
					if (j < 10) {
						rankings[2][j][0] = (short) (rivalRatingShifts[j] + 800);
						if (j == 5) {
							k = 0;
						}
						// Table 2 is filled only after tables 0 and 1 are sorted. It therefore
						// takes the tags of their top five entries, skipping any tagged with the
						// player's slot ownSeat.
						while (((rankings[j < 5 ? 0 : 1][k][1] & 0xff00) >> 8) == ownSeat) {
							k++;
						}
						rankings[2][j][1] = rankings[j < 5 ? 0 : 1][k][1];
						k++;
					} else {
						rankings[2][j][1] = (short) (j - 10);
						rankings[2][j][1] |= (ownSeat << 8);
						rankings[2][j][0] = squadRatings[j - 10];
					}
				}
			}
			// Descending swap sort; equal scores keep no guaranteed order.
			for (int j = 0; j < listSizes[i]; j++) {
				for (int k = j + 1; k < listSizes[i]; k++) {
					if (rankings[i][j][0] < rankings[i][k][0]) {
						temp = rankings[i][j];
						rankings[i][j] = rankings[i][k];
						rankings[i][k] = temp;
					}
				}
			}
		}
	}




    public static int auxState;
    public static int auxCount;

    private static void drawPlayerStats() {
        // Competitions above 3 show half the seats per page and step through seatTeams by
        // half the entrants per selectedIndex.
        int teamCount = competitionIndex <= 3 ? entrantCount : entrantCount >> 1;
        int divisionSize = 0;
        if (competitionIndex > 3) {
            divisionSize = entrantCount >> 1;
        }
        drawNamedBox(37, 55, getString(141 + rankingTab - 1), 1, 1, false, false);
        drawBevelRect(5, 75, 165, 95, panelCorner, panelColor, 1);
        drawLabel(180, 5, 157, 165, 13);
        if (competitionIndex > 3) {
            Character.unitD.update();
            drawArrowPair(88, 88 + 30, 128 - 57, 1);
        }
        drawArrowPair(88, 88 + 31, 128 - 75, 0);
        String[] headers = {getString(139), getString(140), getString(144 + rankingTab - 1)};
        for(int i = 0; i < headers.length; i++)
            drawText(screenGraphics, headers[i], 47 + i * 45, 81, 2, 1, 0);
        // Four rows from offsetCol on, so rankings[rankingTab - 1] must hold at least offsetCol
        // + 4 entries.
        for (int i = 0; i < 4; i++) {
            // high byte of the entry holds the slot index, low byte the player
            int seat = (rankings[(rankingTab - 1)][(i + offsetCol)][1] & 0xff00) >> 8;

            if ((selectedIndex * teamCount + seat) != playerSeat || (stateTicks % 10) < 5)
                drawFramedTeamIcon(screenGraphics, seatTeams[selectedIndex * divisionSize + seat], 20, 94 + i * 15);
            drawText(screenGraphics, (new StringBuffer(String.valueOf(String.valueOf(""))))
                                       .append(1 + i + offsetCol).toString(), 50, 96 + i * 15, 2, 1, 0);
            byte teamId = seatTeams[selectedIndex * divisionSize + seat];
            int player = rankings[(rankingTab - 1)][(i + offsetCol)][1] & 0xff;
            drawText(screenGraphics, (new StringBuffer(String.valueOf(String.valueOf(""))))
                                       .append(readPlayerName(teamId, player)).toString(), 93, 96 + i * 15, 2, 1, 0);
            String value = String.valueOf(rankings[(rankingTab - 1)][(i + offsetCol)][0]);
            // In the third list the value holds hundredths. For example, 1234 is shown as 12.34.
            if (rankingTab == 3) {
                int frac = rankings[(rankingTab - 1)][(i + offsetCol)][0] % 100;
                value = String.valueOf((new StringBuffer(String.valueOf(rankings[(rankingTab - 1)][(i + offsetCol)][0] / 100))
                                        .append(".").append(frac < 10 ? "0" : "").append(frac)).toString());
            }
            drawText(screenGraphics, value, 138, 96 + i * 15, 2, 1, 0);
        }

    }

    private static void drawStandings() {
        int teamCount;
        // A cup shows the 4 teams of a group, a league half the entrants. A group's records start at
        // selectedIndex * teamCount.
        byte order[] = new byte[(teamCount = competitionType != 1 ? entrantCount >> 1 : 4)];
        for (int i = 0; i < teamCount; i++)
            order[i] = (byte) i;

        byte points[] = new byte[teamCount];
        short diffs[] = new short[teamCount];
        for (int i = 0; i < teamCount; i++) {
            points[i] = standings[selectedIndex * teamCount + i][1];
            diffs[i] = readBigEndianShort(standings[selectedIndex * teamCount + i], 5);
        }

        // sort by points, then by the stored goal difference, both descending
        for (int first = 0; first < teamCount; first++) {
            for (int second = first + 1; second < teamCount; second++)
                if (points[first] < points[second]
                        || points[first] == points[second]
                        && diffs[first] < diffs[second]) {
                    byte tmpPoints = points[first];
                    points[first] = points[second];
                    points[second] = tmpPoints;
                    byte tmpOrder = order[first];
                    order[first] = order[second];
                    order[second] = tmpOrder;
                    short tmpDiff = diffs[first];
                    diffs[first] = diffs[second];
                    diffs[second] = tmpDiff;
                }

        }
        // Group letter from selectedIndex, 0 giving A.
        drawNamedBox(37, 55, (new StringBuffer(String.valueOf(getString(competitionIndex <= 3 ? 107 : 20))))
                              .append(" ").append((char) (65 + selectedIndex)).toString(), 1, 1, false, false);
        screenGraphics.setClip(0, 0, 176, 204);
        drawBevelRect(5, 75, 165, 95, panelCorner, panelColor, 1);
        if (state == 126) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(6, 75 + panelCorner + 1, 164, 24 + 7);
            screenGraphics.setColor(0xffff00);
            screenGraphics.fillRect(7, 75 + panelCorner + 2, 162, 22 + 7);
        }
        if (round > 0)
            drawLabel(180, 5, 157, 165, 13);
        if (teamCount != 4) {
            Character.unitD.update();
            drawArrowPair(88, 88 + 31, 128 - 75, 0);
        }
        drawArrowPair(88, 88 + 30, 128 - 57, 1);
        screenGraphics.setColor(0);
        for (int col = 0; col < 6; col++)
            drawTextById(screenGraphics, 101 + col, 47 + col * 20, 81, 2, 1, 0);

        // On the first tick in mode 2, scroll to the row of playerSeat and clamp so that four
        // rows stay filled. With 16 entries offsetCol is at most 12.
        if (competitionType == 2 && stateTicks == 1) {
            for (int i = 0; i < teamCount; i++)
                if (playerSeat == order[i]) {
                    offsetCol = i;
                    break;
                }

            if (offsetCol > teamCount - 4)
                offsetCol = teamCount - 4;
        }
        // Only four rows are drawn, so teamCount must be at least 4 for offsetCol + 3 to stay in
        // range.
        for (int pos = 0; pos < 4; pos++) {
            int drawY = 96 + pos * 15 + 3;
            // The entry equal to playerSeat blinks: it is drawn for 5 ticks out of every 10.
            if (selectedIndex * teamCount + order[pos + offsetCol] != playerSeat || stateTicks % 10 < 5)
                drawFramedTeamIcon(screenGraphics, seatTeams[selectedIndex * teamCount + order[pos + offsetCol]], 20, drawY - 3);
            drawText(screenGraphics, (new StringBuffer(String.valueOf(String.valueOf(""))))
                                       .append(pos + 1 + offsetCol).toString(), 47, drawY - 1, 2, 1, 0);
            // Columns 1 to 4 are points, wins, draws and losses, as counted in playLeagueRound.
            for (int col = 1; col < 5; col++)
                drawText(screenGraphics, (new StringBuffer(String.valueOf(String.valueOf(""))))
                                           .append(standings[selectedIndex * teamCount + order[pos + offsetCol]][col]).toString(), 47 + col * 20, drawY - 1, 2, 1, 0);

            short goalDiff = readBigEndianShort(standings[selectedIndex * teamCount + order[pos + offsetCol]], 5);
            drawText(screenGraphics, (new StringBuffer(String.valueOf(String.valueOf(""))))
                                       .append(goalDiff).toString(), 177 - 31, drawY - 1, 2, 1, 0);
        }

    }

    private static void drawBracket() {
        // With an odd bracketLayout each side shows 4 rows at double spacing instead of 8. The left
        // side reads bracket from d * 16, the right side 8 / (1 + d) entries further on.
        int d = bracketLayout % 2;
        for (int i = 0; i < 8 / (1 + d); i++) {
            int rowY = 25 + 8 * (1 + d) + i * (18 + d * 18);
            int leftX = 8 + d * 8;
            screenGraphics.setClip(0, 0, 176, 204);
            drawText(screenGraphics, labels[seatTeams[bracket[d * 16 + i]]], leftX - 2, rowY + 3, 2, 0, 0);
            if (bracket[d * 16 + i] != matchSides[0] || stateTicks % 10 < 5)
                drawFramedTeamIcon(screenGraphics, seatTeams[bracket[d * 16 + i]], leftX + 18, rowY);
            int rightX = 176 - 8 - d * 8;
            screenGraphics.setClip(0, 0, 176, 204);
            drawText(screenGraphics, labels[seatTeams[bracket[d * 16 + i + 8 / (1 + d)]]], rightX - 14, rowY + 3, 2, 0, 0);
            if (bracket[d * 16 + i + 8 / (1 + d)] != matchSides[0] || stateTicks % 10 < 5)
                drawFramedTeamIcon(screenGraphics, seatTeams[bracket[d * 16 + i + 8 / (1 + d)]], rightX - 30, rowY);
        }

        screenGraphics.setClip(0, 0, 176, 204);
        // bracket lines, from the outer level inwards; highlighted once that level is reached
        for (int level = 4; level > 0; level--) {
            if (bracketLayout == 1 && level == 4)
                continue;
            // A level has 2^level lines: 16 at level 4 down to 2 at level 1.
            for (int line = 0; line < 2 << level - 1; line++) {
                int step = line % 4 <= 1 ? 1 : -1;
                int side;
                int sign = 2 * (side = line % 2) - 1;
                // A level lights once round exceeds 6 - level, e.g. level 4 from round 3
                // and level 1 from 6. The slot equal to matchSides[0] is drawn in 0xff3000, others
                // in yellow, unlit levels in 0x336666.
                if (round > 6 - level) {
                    if (level == 1) {
                        if (bracket[28 + side] == matchSides[0]) {
                            screenGraphics.setColor(0xff3000);
                        } else {
                            screenGraphics.setColor(0xffff00);
                        }
                    } else if (bracket[(4 - level) * (10 - 2 * (4 - level)) * 2 + side * bracketGeometry[level - 1] + line / 2] ==
                               matchSides[0]) {
                        screenGraphics.setColor(0xff3000);
                    } else {
                        screenGraphics.setColor(0xffff00);
                    }
                } else {
                    screenGraphics.setColor(0x336666);
                }

                int t;
                int startY = 10 * (bracketGeometry[4 - level] - 1) + line / 2 * bracketGeometry[4 + (4 - level)];
                int endY = 10 * (bracketGeometry[4 - (level - 1)] - 1) + (line / 2 / 2) * bracketGeometry[4 + (4 - (level - 1))];

                for (t = 0; t < 2; t++)
                    screenGraphics.drawLine(8 + 160 * side - 35 * sign - 8 * (4 - level) * sign + 1 * sign, (25 + 12) + startY + t * step, 8 + 160 * side - 35 * sign - 8 * (4 - level + 1) * sign, (25 + 12) + startY + t * step);

                // The vertical joint is lit only when the slot one level on matches this line's
                // slot and that level has been reached. Slots of a level start in bracket at
                // 0, 16 and 24 for levels 4, 3 and 2, and the last pair at 28.
                if (level != 1) {
                    if (bracket[1 * (4 * 2 + 8) + (4 - level) * (10 - 2 * (4 - level)) + side * bracketGeometry[level - 2] + (line / 2) / 2] == bracket[(4 - level) * (10 - 2 * (4 - level)) * 2 + side * bracketGeometry[level - 1] + line / 2] && round > 6 - level + 1)
                        if (bracket[1 * (4 * 2 + 8) + (4 - level) * (10 - 2 * (4 - level)) + side * bracketGeometry[level - 2] + (line / 2) / 2] == matchSides[0])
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

        // One frame per competitionIndex, 0 to 5. The 20-pixel-wide clip shows only frame endPos; for
        // example, competitionIndex 2 gives frame 3 with the image drawn at x = 18.
        int arrowEndPositions[] = {4, 4, 3, 1, 0, 2};
        int endPos = arrowEndPositions[competitionIndex];
        screenGraphics.setClip(78, 94, 20, 22);
        screenGraphics.drawImage(arrowImage, 78 - 20 * endPos, 94, 0);
        screenGraphics.setClip(0, 0, 176, 204);
        drawLabel(180, 1, 178, 174, 13);
    }

    private static void syncLockedTeams(boolean save) {
        // Any record store failure ends the method silently. On load, lockedTeams changes only once
        // record 1 has been read.
        try {
            byte data[] = new byte[9];
            // The 9 bits of lockedTeams are stored in record 1 as one byte each, holding 1 or 0.
            recordStore = RecordStore.openRecordStore("lockinfo", true);
            if(save) {
                for(int i = 0; i < 9; i++) {
                    if((lockedTeams & 1 << i) != 0)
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
                    lockedTeams = 0;
                    for(int i = 0; i < 9; i++) {
                        if(data[i] == 1)
                            lockedTeams |= 1 << i;
                    }
                }
                else {
                    for(int i = 0; i < 9; i++) {
                        if((lockedTeams & 1 << i) != 0)
                            data[i] = 1;
                        else
                            data[i] = 0;
                    }
                    recordStore.addRecord(data, 0, data.length);
                }
            }
            recordStore.closeRecordStore();
        } catch(Exception ignored) {
            try { recordStore.closeRecordStore(); } catch(Exception e) { }
        }
    }

    private static boolean isLocked(int id) {
        // Ids 44 to 52 map to bits 0 to 8 of lockedTeams, set while locked. For example, id 46 tests bit 2.
        if(id >= 44 && id < 53 && (lockedTeams & 1 << id - 44) != 0)
            return true;
        return false;
    }

    private static void packCompetition() {
        // Single fields are cast to byte, so they must lie in -128..127.
        competitionSaveBuffer[0] = (byte) round;
        competitionSaveBuffer[1] = (byte) playerSeat;
        competitionSaveBuffer[2] = (byte) entrantCount;
        for (int i = 0; i < 32; i += 1)
            System.arraycopy(standings[i], 0, competitionSaveBuffer, 3 + i * 8, 8);

        System.arraycopy(bracket, 0, competitionSaveBuffer, 3 + 32 * 8, 32);
        competitionSaveBuffer[291] = (byte) matchLengthIndex;
        competitionSaveBuffer[292] = (byte) difficultyLevel;
        for (int i = 0; i < 32; i += 1)
            competitionSaveBuffer[293 + i] = seatTeams[i];
        competitionSaveBuffer[325] = (byte) (eliminated ? 1 : 0);
        competitionSaveBuffer[326] = playerResult;
        competitionSaveBuffer[327] = (byte) (secondLeg ? 1 : 0);
        competitionSaveBuffer[328] = (byte) firstLegHomeScore;
        competitionSaveBuffer[329] = (byte) firstLegAwayScore;
        for (int i = 0; i < 10; i++)
            competitionSaveBuffer[330 + i] = rivalRatingShifts[i];
        // shorts are stored low byte first
        for (int i = 0; i < 16; i++) {
            competitionSaveBuffer[340 + 2 * i] = (byte)(squadGoals[i] & 0xff);
            competitionSaveBuffer[340 + 2 * i + 1] = (byte)((squadGoals[i] & 0xff00) >> 8);
        }
        for (int i = 0; i < 16; i++) {
            competitionSaveBuffer[372 + 2 * i] = (byte)(squadAssists[i] & 0xff);
            competitionSaveBuffer[372 + 2 * i + 1] = (byte)((squadAssists[i] & 0xff00) >> 8);
        }
        for (int i = 0; i < 11; i++) {
            competitionSaveBuffer[404 + 2 * i] = (byte)(squadRatings[i] & 0xff);
            competitionSaveBuffer[404 + 2 * i + 1] = (byte)((squadRatings[i] & 0xff00) >> 8);
        }
    }

    private static void unpackCompetition() {
        round = competitionSaveBuffer[0];
        // matchSides[0] is kept equal to playerSeat.
        matchSides[0] = (playerSeat = competitionSaveBuffer[1]);
        entrantCount = competitionSaveBuffer[2];
        for (int i = 0; i < 32; i += 1)
            System.arraycopy(competitionSaveBuffer, 3 + i * 8, standings[i], 0, 8);
        System.arraycopy(competitionSaveBuffer, 3 + 32 * 8, bracket, 0, 32);
        matchLengthIndex = competitionSaveBuffer[291];
        // Derived from the restored difficulty. For example, 3 minutes gives 180000 ms.
        matchLengthMs = matchLengths[matchLengthIndex] * 60 * 1000;
        difficultyLevel = competitionSaveBuffer[292];
        for (int i = 0; i < 32; i += 1)
            seatTeams[i] = competitionSaveBuffer[293 + i];
        eliminated = competitionSaveBuffer[325] == 1;
        playerResult = competitionSaveBuffer[326];
        secondLeg = competitionSaveBuffer[327] == 1;
        firstLegHomeScore = competitionSaveBuffer[328];
        firstLegAwayScore = competitionSaveBuffer[329];
        for (int i = 0; i < 10; i++)
            rivalRatingShifts[i] = competitionSaveBuffer[330 + i];
        for (int i = 0; i < 16; i++) {
            squadGoals[i] = (short)(competitionSaveBuffer[340 + 2 * i] & 0xff);
            // The compound |= narrows back to short, so the sign-extended high byte does no harm.
            // Low 0x34 and high 0x12 give 0x1234.
            squadGoals[i] |= competitionSaveBuffer[340 + 2 * i + 1] << 8;
        }
        for (int i = 0; i < 16; i++) {
            squadAssists[i] = (short)(competitionSaveBuffer[372 + 2 * i] & 0xff);
            squadAssists[i] |= competitionSaveBuffer[372 + 2 * i + 1] << 8;
        }
        for (int i = 0; i < 11; i++) {
            squadRatings[i] = (short)(competitionSaveBuffer[404 + 2 * i] & 0xff);
            squadRatings[i] |= competitionSaveBuffer[404 + 2 * i + 1] << 8;
        }
        // The league arrays are sized from entrantCount, so they are rebuilt only after that
        // count has been restored above. competitionIndex is not in the record; its current value
        // decides.
        if (competitionIndex > 3) {
            allocateLeague();
            buildLeagueSchedule();
        }
        attackLevel = 5;
        defenseLevel = 5;
        tacticPreset = 2;

    }

    private static void persistCompetition(boolean save, String name) {
        try {
            if (competitionIndex <= 3)
                competitionSaveBuffer = new byte[3 + 32 * 8 + 32 + 1 + 1 + 32 + 1 + 1 + 1 + 1 + 1 + 10 + 32 + 32 + 22];
            else
                competitionSaveBuffer = new byte[3 + 32 * 8 + 32 + 1 + 1 + 32 + 1 + 1 + 1 + 1 + 1 + 10 + 32 + 32 + 22];
            recordStore = RecordStore.openRecordStore(name, true);
            // setRecord needs record 1 to exist, so an empty store gets addRecord instead.
            if (save) {
                if (recordStore.getNumRecords() > 0) {
                    packCompetition();
                    recordStore.setRecord(1, competitionSaveBuffer, 0, competitionSaveBuffer.length);
                } else {
                    packCompetition();
                    recordStore.addRecord(competitionSaveBuffer, 0, competitionSaveBuffer.length);
                }
            } else {
                if (recordStore.getNumRecords() > 0) {
                    recordStore.getRecord(1, competitionSaveBuffer, 0);
                    unpackCompetition();
                    // Set only when a record was actually read.
                    hasSavedGame = true;
                }
            }
            recordStore.closeRecordStore();
            // On success the buffer is dropped; the next call allocates a new one.
            competitionSaveBuffer = null;

        } catch(Exception ex) {
            ex.printStackTrace();
            try { recordStore.closeRecordStore(); } catch(Exception e) { }
        }
    }

    private static void allocateLeague() {
        // Sized from the current entrantCount, so that count must be set first. leagueSchedule is
        // square, half the entrants on each side.
        leagueSchedule = new byte[entrantCount >> 1][entrantCount >> 1];
        tableOrder = new byte[entrantCount];
    }

    private static void resetLeagueTables() {
        round = 0;
        // Clears all 8 bytes of each record, points and total included, and restarts the round
        // count.
        for (int j = 0; j < entrantCount; j++)
            for (int k = 0; k < 8; k++)
                standings[j][k] = 0;
    }

    private static void clearSlots() {
        // Sets every seat to -1; entries at entrantCount and beyond keep their
        // value.
        for (int i = 0; i < entrantCount; i++)
            seatTeams[i] = -1;
    }

    // Fills leagueSchedule[row][col] with the round in which the two slots meet,
    // so that no slot appears twice in the same round.
    private static void buildLeagueSchedule() {
        int n = entrantCount >> 1;
        // Only cells with col > row get a round; the rest stay 0.
        for (int j = 0; j < n; j++)
            for (int k = 0; k < n; k++)
                leagueSchedule[j][k] = 0;

        for (byte col = 1; col < n; col++)
            leagueSchedule[0][col] = col;

        for (byte row = 1; row < n - 1; row++)
            for (int col = row + 1; col < n; col++) {
                byte round;
                boolean found;
                // Start one round after the slot above met this col, wrap past n - 1 back to 1,
                // and move on while row already plays in that round. For n = 4 this gives round 1:
                // 0-1 and 2-3, round 2: 0-2 and 1-3, round 3: 0-3 and 1-2.
                for (round = (byte) (leagueSchedule[row - 1][col] + 1), found = false; !found;) {
                    if (round > n - 1)
                        round = (byte) (round - (n - 1));
                    boolean taken = false;
                    for (int prev = 0; prev < row; prev++)
                        if (leagueSchedule[prev][row] == round) {
                            taken = true;
                            round++;
                            break;
                        }

                    if (!taken)
                        found = true;
                }

                leagueSchedule[row][col] = round;
            }

    }

    private static void buildLeagueFixtures() {
        // A match takes four entries, of which only the first two are set here. 2 * entrantCount
        // bytes hold the entrantCount / 2 matches of one round.
        for (int i = 0; i < entrantCount * 2; i++)
            fixtures[i] = -1;

        int id = 0;

        for (int half = 0; half < 2; half++) {
            for (int row = 0; row < (entrantCount >> 1); row++) {
                for (int col = 0; col < (entrantCount >> 1); col++)
                    if (leagueSchedule[row][col] == (round + 1)) {
                        // Slots of the second half are numbered from 16.
                        fixtures[4 * id] = (byte) (half != 0 ? 16 + row : row);
                        fixtures[4 * id + 1] = (byte) (half != 0 ? 16 + col : col);

                        // matchSides[1] gets the opponent of matchSides[0], and playerAtHome is true
                        // when matchSides[0] is the row side. If matchSides[0] has no match this
                        // round, matchSides[1] keeps its old value.
                        if (fixtures[id * 4] == matchSides[0]) {
                            matchSides[1] = fixtures[id * 4 + 1];
                            playerAtHome = true;
                        } else if (fixtures[id * 4 + 1] == matchSides[0]) {
                            matchSides[1] = fixtures[id * 4];
                            playerAtHome = false;
                        }
                        id++;
                    }

            }

        }
        loadTeam(1, seatTeams[matchSides[1]], 0);
    }

    private static void playLeagueRound() {
        fixtureCount = 0;
        int n = entrantCount >> 1;
        // The second half of the slots starts at index 16, whatever entrantCount is.
        for (int division = 0; division < 2; division++) {
            int offset = division != 0 ? 16 : 0;
            for (int row = 0; row < n; row++)
                for (int col = 0; col < n; col++)
                    if (leagueSchedule[row][col] == round) {
                        byte result = playMatch(row + offset, col + offset);
                        // result must be 1 to 3, so that columns 2, 3 and 4 count wins, draws and
                        // losses. For example, result 3 adds to column 2 of row and column 4 of
                        // col.
                        standings[row + offset][5 - result]++;
                        standings[col + offset][1 + result]++;
                        // 3 points for a win, 1 each for a draw
                        if (result == 3)
                            standings[row + offset][1] += 3;
                        else if (result == 2) {
                            standings[row + offset][1]++;
                            standings[col + offset][1]++;
                        } else {
                            standings[col + offset][1] += 3;
                        }
                    }

        }

    }

    private static void sortLeagueTables() {
        int half = entrantCount >> 1;
        byte points[] = new byte[entrantCount];
        // Sorted on points (byte 1), then on the goal difference read from byte 5, both descending;
        // tableOrder carries the slot numbers along.
        short diffs[] = new short[entrantCount];
        for (int i = 0; i < entrantCount; i++) {
            tableOrder[i] = (byte) i;
            points[i] = standings[i][1];
            diffs[i] = readBigEndianShort(standings[i], 5);
        }

        // each half (0.. and 16..) is sorted on its own
        for (int division = 0; division < 2; division++) {
            for (int first = division == 0 ? 0 : 16; first < half + (division == 0 ? 0 : 16); first++) {
                for (int second = first + 1; second < half + (division == 0 ? 0 : 16); second++)
                    if (points[first] < points[second] || points[first] == points[second] && diffs[first] < diffs[second]) {
                        byte tmpPoints = points[first];
                        points[first] = points[second];
                        points[second] = tmpPoints;
                        byte tmpIndex = tableOrder[first];
                        tableOrder[first] = tableOrder[second];
                        tableOrder[second] = tmpIndex;
                        short tmpDiff = diffs[first];
                        diffs[first] = diffs[second];
                        diffs[second] = tmpDiff;
                    }

            }

        }

        // tablePosition becomes the sorted position of slot matchSides[0]. It keeps its old value if
        // that slot is not found.
        for (int i = 0; i < entrantCount; i++)
            if (tableOrder[i] == matchSides[0])
                tablePosition = i;

    }




	public static int cheatMode;

	// Save record layout: 0..281 W/D/L per team, 282 last trophy, 283..294 trophies, 295.. flags and settings

	private static void packSaveData() {
		// Each value is stored as one byte, so only -128..127 survive a round trip; 200 comes back
		// as -56. When settingsReturnState is 120, bytes 0..295 keep whatever the buffer held from the last
		// read or write. While openedFromMatch is set, which hideNotify turns on, bytes 298..305 are not
		// refreshed.
		int i = 0;
		if (settingsReturnState != 120) {
			for (i = 0; i < 282; ++i) {
				GameCanvas.gameSaveBuffer[i] = GameCanvas.teamRecords[i];
			}
			GameCanvas.gameSaveBuffer[282] = (byte) GameCanvas.lastTrophy;
			System.arraycopy(GameCanvas.trophies, 0, GameCanvas.gameSaveBuffer, 283, 12);
			GameCanvas.gameSaveBuffer[295] = (byte) GameCanvas.matchesPlayed;
		}
		GameCanvas.gameSaveBuffer[296] = (byte) (GameCanvas.bannerOption ? 1 : 0);
		GameCanvas.gameSaveBuffer[297] = (byte) (GameCanvas.radarOption ? 1 : 0);
		if (openedFromMatch) {
			return;
		}
		GameCanvas.gameSaveBuffer[298] = (byte) GameCanvas.difficultyLevel;
		GameCanvas.gameSaveBuffer[299] = (byte) GameCanvas.matchLengthIndex;
		GameCanvas.gameSaveBuffer[300] = (byte) (GameCanvas.moreGamesSeen ? 1 : 0);
		GameCanvas.gameSaveBuffer[301] = (byte) GameCanvas.barHeight;
		GameCanvas.gameSaveBuffer[302] = (byte) GameCanvas.pitchType;
		GameCanvas.gameSaveBuffer[303] = (byte) GameCanvas.barWidth;
		GameCanvas.gameSaveBuffer[304] = (byte) GameCanvas.netColor;
		GameCanvas.gameSaveBuffer[305] = (byte) GameCanvas.extraTimeOption;
	}

	private static void unpackSaveData() {
		// Reads back exactly the bytes packSaveData writes. A flag is true only for a stored 1. In
		// a match's pause menu the settings bytes are not read, so the current settings survive a load.
		int i = 0;
		for (i = 0; i < 282; ++i) {
			GameCanvas.teamRecords[i] = GameCanvas.gameSaveBuffer[i];
		}
		GameCanvas.lastTrophy = GameCanvas.gameSaveBuffer[282];
		System.arraycopy(GameCanvas.gameSaveBuffer, 283, GameCanvas.trophies, 0, 12);
		GameCanvas.matchesPlayed = GameCanvas.gameSaveBuffer[295];
		GameCanvas.bannerOption = GameCanvas.gameSaveBuffer[296] == 1;
		GameCanvas.radarOption = GameCanvas.gameSaveBuffer[297] == 1;
		if (openedFromMatch) {
			return;
		}
		GameCanvas.difficultyLevel = GameCanvas.gameSaveBuffer[298];
		GameCanvas.matchLengthIndex = GameCanvas.gameSaveBuffer[299];
		GameCanvas.moreGamesSeen = GameCanvas.gameSaveBuffer[300] == 1;
		GameCanvas.barHeight = GameCanvas.gameSaveBuffer[301];
		GameCanvas.pitchType = GameCanvas.gameSaveBuffer[302];
		GameCanvas.barWidth = GameCanvas.gameSaveBuffer[303];
		GameCanvas.netColor = GameCanvas.gameSaveBuffer[304];
		GameCanvas.extraTimeOption = GameCanvas.gameSaveBuffer[305];
	}

	private static void accessSaveRecord(boolean save) {
		// Both branches open the store with create set, so a missing store is made empty. A save
		// calls setRecord on id 1, which exists only after a load has found the store empty and
		// added the first record. Until then the save fails inside the catch and nothing is
		// written. Every exception is swallowed, so a caller cannot tell a failed save or load
		// from a good one.
		try {
			if (save) {
				GameCanvas.recordStore = RecordStore.openRecordStore("game_sav", true);
				GameCanvas.packSaveData();
				GameCanvas.recordStore.setRecord(1, GameCanvas.gameSaveBuffer, 0, GameCanvas.gameSaveBuffer.length);
			} else {
				GameCanvas.recordStore = RecordStore.openRecordStore("game_sav", true);
				if (GameCanvas.recordStore.getNumRecords() > 0) {
					GameCanvas.recordStore.getRecord(1, GameCanvas.gameSaveBuffer, 0);
					GameCanvas.unpackSaveData();
				} else {
					// First run: create the record from the current state
					GameCanvas.packSaveData();
					GameCanvas.recordStore.addRecord(GameCanvas.gameSaveBuffer, 0, GameCanvas.gameSaveBuffer.length);
				}
			}
			GameCanvas.recordStore.closeRecordStore();
		} catch (Exception ex) {
			try { GameCanvas.recordStore.closeRecordStore(); } catch (Exception e) { }
		}
	}

	private static void recordTrophy() {
		// competitionIndex picks a pair of bytes in the 12-byte trophies, so it must be 0..5. Choice
		// 3 writes bytes 6 and 7, which land at 289 and 290 of the record. The slot is marked used
		// and the record is written at once.
		int i = GameCanvas.competitionIndex;
		GameCanvas.trophies[i * 2] = 1;
		GameCanvas.trophies[i * 2 + 1] = GameCanvas.seatTeams[GameCanvas.matchSides[0]];
		GameCanvas.lastTrophy = i;
		GameCanvas.accessSaveRecord(true);
	}

	private static void updateCheatCode() {
		// Progress restarts on the tick where stateTicks is 1. The key that breaks the sequence
		// does not count as its first key. Reaching the array length unlocks at once, so index
		// length is never read; nothing here locks it again.
		if (!GameCanvas.cheatUnlocked) {
			if (GameCanvas.stateTicks == 1) {
				GameCanvas.cheatCodeStep = 0;
			}
			// Advance on the expected key, restart on any other key
			if (isActionPressed(GameCanvas.cheatCodeKeys[GameCanvas.cheatCodeStep])) {
				++GameCanvas.cheatCodeStep;
			} else if (anyKeyPressed()) {
				GameCanvas.cheatCodeStep = 0;
			}
			if (GameCanvas.cheatCodeStep == GameCanvas.cheatCodeKeys.length) {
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
		// Only available while GameState.state is 0. Key 4096 toggles the overlay. Each pick sets both
		// control modes (64: home 3, away 0; 256: both 0; 4: home 0, away 3), sets period to
		// 99, steps one frame and closes the overlay. However the overlay closes, cheatMenuReset
		// is set.
		if (GameState.state != 0) {
			return;
		}
		if (GameCanvas.isActionPressed(4096)) {
			GameCanvas.debugMenuShown = !GameCanvas.debugMenuShown;
			if (!GameCanvas.debugMenuShown) {
				GameCanvas.cheatMenuReset = true;
			}
		}
		if (GameCanvas.debugMenuShown) {
			GameCanvas.clearScreen(0);
			GameCanvas.screenGraphics.setColor(16777215);
			GameCanvas.screenGraphics.drawString(getString(356), 0, 0, 0);
			GameCanvas.screenGraphics.drawString(getString(357), 0, 24, 0);
			GameCanvas.screenGraphics.drawString(getString(358), 0, 36, 0);
			GameCanvas.screenGraphics.drawString(getString(359), 0, 48, 0);
			GameCanvas.screenGraphics.drawString(getString(360), 0, 60, 0);
			if (GameCanvas.isActionPressed(64)) {
				GameState.homeTeam.controlMode = 3;
				GameState.awayTeam.controlMode = 0;
				GameCanvas.period = 99;
				GameCanvas.endPeriod();
				GameCanvas.debugMenuShown = false;
			} else if (GameCanvas.isActionPressed(256)) {
				GameState.homeTeam.controlMode = 0;
				GameState.awayTeam.controlMode = 0;
				GameCanvas.period = 99;
				GameCanvas.endPeriod();
				GameCanvas.debugMenuShown = false;
			} else if (GameCanvas.isActionPressed(4)) {
				GameState.homeTeam.controlMode = 0;
				GameState.awayTeam.controlMode = 3;
				GameCanvas.period = 99;
				GameCanvas.endPeriod();
				GameCanvas.debugMenuShown = false;
			}
			if (!GameCanvas.debugMenuShown) {
				GameCanvas.cheatMenuReset = true;
			}
		}
	}

	private static void updateTeamCode() {
		// The sequence is 1024, 128, 2, 1024, restarted as in updateCheatCode. Unlocking also
		// resets lockedTeams.
		if (!GameCanvas.teamCodeEntered) {
			if (GameCanvas.stateTicks == 1) {
				GameCanvas.teamCodeStep = 0;
			}
			if ((GameCanvas.teamCodeStep == 0 && GameCanvas.isActionPressed(1024)) || (GameCanvas.teamCodeStep == 1 && GameCanvas.isActionPressed(128)) || (GameCanvas.teamCodeStep == 2 && GameCanvas.isActionPressed(2)) || (GameCanvas.teamCodeStep == 3 && GameCanvas.isActionPressed(1024))) {
				++GameCanvas.teamCodeStep;
			} else if (GameCanvas.anyKeyPressed()) {
				GameCanvas.teamCodeStep = 0;
			}
			if (GameCanvas.teamCodeStep == 4) {
				GameCanvas.teamCodeEntered = true;
				GameCanvas.lockedTeams = 0;
			}
		}
		if (GameCanvas.teamCodeEntered) {
			GameCanvas.screenGraphics.setClip(0, 0, 176, 204);
			GameCanvas.screenGraphics.setColor(16777215);
			GameCanvas.screenGraphics.drawString(getString(365), 0, 180, 0);
		}
	}

	public final void hideNotify() {
		// Hiding the canvas during screenState 4, or during state 50 of screenState 2, opens the
		// pause menu. The second case keeps the state and only sets openedFromReplay. openedFromMatch also stops
		// the save code from touching the settings bytes.
		GameCanvas.isHidden = true;
		GameCanvas.keysDown = 0;
		if (GameCanvas.screenState == 4 || (GameCanvas.screenState == 2 && GameCanvas.state == 50)) {
			if (GameCanvas.screenState == 2 && GameCanvas.state == 50) {
				GameCanvas.openedFromReplay = true;
			} else {
				GameCanvas.setScreenState(2);
			}
			GameCanvas.setMenuState(3);
			GameCanvas.openedFromMatch = true;
		}
		try {
			// Remember a playing track so it can be resumed on showNotify
			if (GameCanvas.currentTrack == 8 || GameCanvas.currentTrack == 2 || GameCanvas.currentTrack == 4 || GameCanvas.currentTrack == 3) {
				// resumeOnShow is set only when the track was playing;
				// the track is kept in trackToResume either way. Any exception here is ignored, so System.gc
				// still runs.
				if (GameCanvas.musicPlayers[GameCanvas.currentTrack].getState() == Player.STARTED) {
					this.resumeOnShow = true;
				}
				this.trackToResume = GameCanvas.currentTrack;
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
		GameCanvas.needsRedraw = true;
		if (GameCanvas.screenState == 5 && !GameCanvas.firstLaunch) {
			GameCanvas.clearPending = true;
		}
		GameCanvas.selectedIndex = 0;
		if (GameCanvas.state == 101) {
			GameCanvas.menuScroll = 0;
		}
		GameCanvas.lineupScroll = 0;
		if (GameCanvas.screenState == 1) {
			GameCanvas.selectedIndex = 1;
		}
		if ((GameCanvas.screenState == 2 && (GameCanvas.state == 124 || GameCanvas.state == 53) && GameCanvas.selectedIndex == 0) || GameCanvas.screenState == 9) {
			GameCanvas.selectedIndex = 1;
		}
		GameCanvas.resetKeys();
		System.gc();
		// A remembered track restarts only with soundOption set, and only on screenState 4 or for
		// track 8 outside screenState 6. resumeOnShow is cleared either way, so a later show does
		// not replay it.
		if (GameCanvas.soundOption && this.resumeOnShow) {
			if (GameCanvas.screenState == 4 || (this.trackToResume == 8 && GameCanvas.screenState != 6)) {
				playTrack(this.trackToResume);
			}
			this.resumeOnShow = false;
		}
	}

	private static void updateLinksMenu() {
		// Slots 3..12 load once and stay until the menu is left; slots 0..2 are loaded per page in
		// drawMenu. Slot 11 depends on useAlternateIcon, and pageUrls is read below, so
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
				if (GameCanvas.pageUrls[i] != null && GameCanvas.pageUrls[i].compareTo("DEL") == 0) {
					GameCanvas.itemDisabled[i] = 1;
				}
			}
			GameCanvas.itemDisabled[3] = noUsableUrls(GameCanvas.wapHomeUrls);
			GameCanvas.itemDisabled[4] = noUsableUrls(GameCanvas.bsUrls);
			// Page 5 needs a URL that contains string 326. Page 6 stays on unless its URL is
			// exactly "DEL", even when it is empty.
			GameCanvas.itemDisabled[5] = (GameCanvas.pageUrls[5] == null || GameCanvas.pageUrls[5].compareTo("DEL") == 0 || GameCanvas.pageUrls[5].indexOf(getString(326)) < 0) ? 1 : 0;
			GameCanvas.itemDisabled[6] = ((GameCanvas.pageUrls[6] != null && GameCanvas.pageUrls[6].compareTo("DEL") == 0) ? 1 : 0);
			GameCanvas.showPageArrows = hasMultipleEnabled(GameCanvas.itemDisabled);
			if (GameCanvas.titleSprite == null) {
				GameCanvas.titleSprite = new Sprite();
				GameCanvas.titleSprite.kind = 12;
				GameCanvas.titleSprite.load(getString(366));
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
		GameCanvas.bannerBlink = (GameCanvas.bannerBlink + 1) % 5;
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
		if (GameCanvas.pageUrls[GameCanvas.menuIndex] != null && GameCanvas.pageUrls[GameCanvas.menuIndex].indexOf(getString(326)) >= 0) {
			GameCanvas.hasExtraLink = 1;
		}
		GameCanvas.titleSprite.drawParts(GameCanvas.screenGraphics, 3, 0, 188, 0, 0, 0);
		if (GameCanvas.menuIndex == 3 || GameCanvas.menuIndex == 4 || (GameCanvas.pageUrls[GameCanvas.menuIndex] != null && GameCanvas.pageUrls[GameCanvas.menuIndex].indexOf(getString(326)) >= 0)) {
			GameCanvas.titleSprite.drawParts(GameCanvas.screenGraphics, 2, 160, 188, 0, 0, 0);
		}
		switch (GameCanvas.menuIndex) {
		case 5: {
			GameCanvas.screenGraphics.drawImage(GameCanvas.menuImages[4], 88, 2, Graphics.TOP | Graphics.HCENTER);
			drawText(GameCanvas.screenGraphics, getString(311), 88, 85, 2, 5, 0);
			drawText(GameCanvas.screenGraphics, getString(313), 88, 95, 2, 5, 3);
			// bannerBlink cycles 0..4, so the red banner shows on four frames out of five.
			if (GameCanvas.bannerBlink != 0 && GameCanvas.hasExtraLink == 1) {
				GameCanvas.screenGraphics.setClip(38, 160, 100, 12);
				GameCanvas.screenGraphics.setColor(16711680);
				GameCanvas.screenGraphics.fillRect(38, 160, 100, 12);
				drawText(getString(323), 88, 163, 10, 1, 0, -1);
				break;
			}
			break;
		}
		case 6: {
			GameCanvas.screenGraphics.drawImage(GameCanvas.menuImages[3], 88, 2, Graphics.TOP | Graphics.HCENTER);
			drawText(GameCanvas.screenGraphics, getString(310), 88, 45, 2, 5, 3);
			drawText(GameCanvas.screenGraphics, getString(311), 88, 85, 2, 5, 0);
			drawText(GameCanvas.screenGraphics, getString(312), 88, 95, 2, 5, 3);
			drawTextId(314, 88, 105, 10, 1, 1, 0, -1);
			if (GameCanvas.bannerBlink != 0 && GameCanvas.hasExtraLink == 1) {
				GameCanvas.screenGraphics.setClip(38, 160, 100, 12);
				GameCanvas.screenGraphics.setColor(16711680);
				GameCanvas.screenGraphics.fillRect(38, 160, 100, 12);
				drawText(getString(323), 88, 163, 10, 1, 0, -1);
				break;
			}
			break;
		}
		case 3: {
			GameCanvas.screenGraphics.drawImage(GameCanvas.menuImages[3], 88, 2, Graphics.TOP | Graphics.HCENTER);
			drawText(GameCanvas.screenGraphics, getString(308), 88, 45, 2, 5, 3);
			int k = 0;
			// k counts the rows shown so far. Row k puts its text at 54 + 24k and its icon at 49 +
			// 24k, and the frame at 47 + 24 * selectedItem encloses row selectedItem; for row 1
			// the text is at 78 and the frame at 71. visibleItemCount ends as rows + 1, which
			// keeps selectedItem in 1..rows. wapItemIndex keeps the 1-based URL slot of each row.
			// noUsableUrls applies the same tests, so this page is disabled when no row
			// would be shown.
			for (int j = 1; j < 5; ++j) {
				if (GameCanvas.wapHomeUrls[j - 1] != null && GameCanvas.wapHomeUrls[j - 1].compareTo("DEL") != 0 && GameCanvas.wapHomeUrls[j - 1].indexOf(getString(326)) >= 0) {
					GameCanvas.wapItemIndex[k] = j;
					++k;
					GameCanvas.screenGraphics.setClip(0, 0, 204, 176);
					drawText(GameCanvas.screenGraphics, getString(GameCanvas.wapTextIds[j]), 40, 54 + k * 24, 2, 0, (j == 4) ? 3 : 0);
					GameCanvas.screenGraphics.drawImage(GameCanvas.menuImages[4 + j], 24, 49 + k * 24, Graphics.TOP | Graphics.LEFT);
					GameCanvas.visibleItemCount = k + 1;
				}
			}
			GameCanvas.screenGraphics.setColor(16711680);
			GameCanvas.screenGraphics.drawRect(22, 47 + GameCanvas.selectedItem * 24, 132, 18);
			break;
		}
		case 4: {
			GameCanvas.screenGraphics.drawImage(GameCanvas.menuImages[3], 88, 2, Graphics.TOP | Graphics.HCENTER);
			drawText(GameCanvas.screenGraphics, getString(309), 88, 45, 2, 5, 3);
			int k = 0;
			// Same layout as the page above, with icons 9..12 taken from bsUrls.
			for (int j = 1; j < 5; ++j) {
				if (GameCanvas.bsUrls[j - 1] != null && GameCanvas.bsUrls[j - 1].compareTo("DEL") != 0 && GameCanvas.bsUrls[j - 1].indexOf(getString(326)) >= 0) {
					GameCanvas.bsItemIndex[k] = j;
					++k;
					GameCanvas.screenGraphics.setClip(0, 0, 204, 176);
					drawText(GameCanvas.screenGraphics, getString(GameCanvas.bsTextIds[j]), 40, 54 + k * 24, 2, 0, (j == 4) ? 3 : 0);
					GameCanvas.screenGraphics.drawImage(GameCanvas.menuImages[8 + j], 24, 49 + k * 24, Graphics.TOP | Graphics.LEFT);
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
			GameCanvas.screenGraphics.drawImage(GameCanvas.menuImages[GameCanvas.menuIndex], 88, 2, Graphics.TOP | Graphics.HCENTER);
			drawText(getString(GameCanvas.menuTextIds[GameCanvas.menuIndex]), 89, 180, 10, 1, 2, -1);
			if (GameCanvas.bannerBlink != 0 && GameCanvas.hasExtraLink == 1) {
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
		if (GameCanvas.showPageArrows) {
			// The arrows sit at x 0..3 and 174..171, moving in opposite directions as animTicks
			// advances.
			GameCanvas.titleSprite.drawParts(GameCanvas.screenGraphics, 0, GameCanvas.animTicks % 4, 92, 0, 0, 0);
			GameCanvas.titleSprite.drawParts(GameCanvas.screenGraphics, 1, 174 - GameCanvas.animTicks % 4, 92, 0, 0, 0);
		}
		handleMenuInput();
	}

	private static void handleMenuInput() {
		// Pages wrap over 0..6. The image of page 0..2 is dropped before leaving it, so at most
		// one of those images is held; drawMenu reloads it on return.
		if (GameCanvas.isActionPressed(4)) {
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
		} else if (GameCanvas.isActionPressed(64)) {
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
			if (GameCanvas.isActionPressed(1)) {
				// Up from row 1 wraps to the last row; with visibleItemCount 4 (three rows) it
				// goes 1 to 3, and down from 3 wraps to 1.
				if (GameCanvas.selectedItem <= 1) {
					GameCanvas.selectedItem = GameCanvas.visibleItemCount;
				}
				--GameCanvas.selectedItem;
				return;
			}
			if (GameCanvas.isActionPressed(16)) {
				++GameCanvas.selectedItem;
				if (GameCanvas.selectedItem >= GameCanvas.visibleItemCount) {
					GameCanvas.selectedItem = 1;
				}
			} else {
				if (GameCanvas.isActionPressed(4096)) {
					// Leave the menu and free its resources
					try {
						GameCanvas.menuIndex = 0;
						GameCanvas.animTicks = 0;
						GameCanvas.hasExtraLink = 0;
						GameCanvas.bannerBlink = 0;
						GameCanvas.menuImages = null;
						GameCanvas.bsItemIndex = null;
						GameCanvas.wapItemIndex = null;
						GameCanvas.titleSprite = null;
						System.gc();
						Thread.sleep(200L);
						GameCanvas.nextState = 101;
						GameCanvas.setScreenState(5);
					} catch (Exception ex) {
					}
					// Sits outside the try, so it runs even when the sleep is interrupted.
					GameCanvas.setMenuState(101);
					return;
				}
				if (GameCanvas.isActionPressed(8448)) {
					try {
						// selectedItem - 1 gives the row, and that row's stored slot minus 1 gives
						// the URL index. When both apply, the extra link is requested after the
						// row link.
						if (GameCanvas.menuIndex == 3) {
							GloftRF07.instance.platformRequest(GameCanvas.wapHomeUrls[GameCanvas.wapItemIndex[GameCanvas.selectedItem - 1] - 1]);
						} else if (GameCanvas.menuIndex == 4) {
							GloftRF07.instance.platformRequest(GameCanvas.bsUrls[GameCanvas.bsItemIndex[GameCanvas.selectedItem - 1] - 1]);
						}
						if (GameCanvas.hasExtraLink == 1) {
							GloftRF07.instance.platformRequest(GameCanvas.pageUrls[GameCanvas.menuIndex]);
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
	private static int noUsableUrls(final String[] array) {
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
	private static boolean hasMultipleEnabled(final int[] array) {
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
		GameCanvas.pageUrls = new String[7];
		GameCanvas.wapHomeUrls = new String[4];
		GameCanvas.bsUrls = new String[4];
		try {
			GameCanvas.pageUrls[0] = GloftRF07.instance.getAppProperty("URL-ASP3");
			GameCanvas.pageUrls[1] = GloftRF07.instance.getAppProperty("URL-MDPL");
			GameCanvas.pageUrls[2] = GloftRF07.instance.getAppProperty("URL-TO07");
			GameCanvas.pageUrls[3] = "DEL";
			GameCanvas.pageUrls[4] = "DEL";
			GameCanvas.pageUrls[5] = GloftRF07.instance.getAppProperty("URL-SPORTS");
			GameCanvas.pageUrls[6] = GloftRF07.instance.getAppProperty("URL-OPERATOR");
			GameCanvas.wapHomeUrls[0] = GloftRF07.instance.getAppProperty("URL-WH-RG07");
			GameCanvas.wapHomeUrls[1] = GloftRF07.instance.getAppProperty("URL-WH-GANG");
			GameCanvas.wapHomeUrls[2] = GloftRF07.instance.getAppProperty("URL-WH-SCDA");
			GameCanvas.wapHomeUrls[3] = GloftRF07.instance.getAppProperty("URL-WH");
			GameCanvas.bsUrls[0] = GloftRF07.instance.getAppProperty("URL-BS-MMN");
			GameCanvas.bsUrls[1] = GloftRF07.instance.getAppProperty("URL-BS-AND1");
			GameCanvas.bsUrls[2] = GloftRF07.instance.getAppProperty("URL-BS-KIKO");
			// Fall back to the alternate entry when the third link is unusable
			if (GameCanvas.bsUrls[2] == null || GameCanvas.bsUrls[2].indexOf("http://") == -1 || GameCanvas.bsUrls[2] == "DEL") {
				GameCanvas.useAlternateIcon = true;
				GameCanvas.bsTextIds = new int[] { 309, 318, 319, 321, 325 };
				GameCanvas.bsUrls[2] = GloftRF07.instance.getAppProperty("URL-BS-SPTM");
			}
			GameCanvas.bsUrls[3] = GloftRF07.instance.getAppProperty("URL-BS");
			// Null properties become "" and the others are trimmed, so after this no entry is
			// null. The fallback test above sees the raw, untrimmed value.
			for (int i = 0; i < GameCanvas.pageUrls.length; ++i) {
				if (GameCanvas.pageUrls[i] == null) {
					GameCanvas.pageUrls[i] = "";
				} else {
					GameCanvas.pageUrls[i] = GameCanvas.pageUrls[i].trim();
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
		GameCanvas.moreGamesHidden = allUrlsDisabled();
	}

	private static boolean allUrlsDisabled() {
		// True only when every update URL is exactly "DEL" and every WAP entry is null, empty or
		// "DEL". bsUrls is checked only when wapHomeUrls is null; with all three arrays null the
		// result is true.
		int n = 0;
		if (GameCanvas.pageUrls != null) {
			for (int i = 0; i < GameCanvas.pageUrls.length; ++i) {
				if (GameCanvas.pageUrls[i] == null) {
					return false;
				}
				if (GameCanvas.pageUrls[i].compareTo("") == 0) {
					return false;
				}
				if (GameCanvas.pageUrls[i].compareTo("DEL") != 0) {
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

    private static void resetCup() {
        resetCupTables();
        clearSlots();
        clearPlayerStats();
    }

    // A replay frame is drawn over the pitch as the camera saw it.
    private static void setCamera(short x, short y) {
        cameraX = x;
        cameraY = y;
        updateTiles(cameraX, cameraY);
    }

    // Menus opened from a match keep its bottom bar (name and momentum) over the frozen pitch.
    private static void updateBottomBar() {
        if (openedFromMatch && bottomBarImage != null && gameMode != 2) {
            drawBottomBar();
        }
    }

    private static Unit hudUnit;
    private static int hudMomentum;

    // The bottom bar follows the controlled footballer's name and the momentum; it is redrawn
    // into its buffer only when either changes.
    private static void updateHud() {
        Unit unit = Unit.current;
        if (unit != null && unit.team.index == 0 && (unit != hudUnit || GameState.homeTeam.momentum != hudMomentum)) {
            hudUnit = unit;
            hudMomentum = GameState.homeTeam.momentum;
            drawBottomBarImage(lineupNames[unit.nameIndex]);
        }
    }

    // The text the pre-match intro scrolls: the fixture, then count of the loading screen's tips
    // from the first-th.
    private static void showMessage(int first, int count) {
        hudUnit = null;
        currentText = teamNames[GameState.fixtureHome] + " " + getString(307) + " " + teamNames[GameState.fixtureAway];
        for (int i = first; i < first + count && i < 3; i++) {
            currentText = currentText + "^" + getString(195 + loadingTips[i]);
        }
    }
}
