import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Single game screen: almost all state is static and shared, and paint() runs one step of a state
 * machine chosen by screenState (1 boot, 2 menu, 3 prepare, 4 play, 5 load, 6 match setup, 8
 * title, 9 selection screen).
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static int currentMode;
    private static boolean firstPass = true;

    // global anim counter
    public static long lap = 0L;
    private static boolean profiling = false;

    // profiling
    private static long[] timers = new long[5];

    public static int screenState = 1;
    public static int blinkCounter = 0;
    public static boolean soundOn = true;
    private static Graphics canvasGraphics;
    public static boolean pendingRedraw;
    public static boolean isPainting;
    private static boolean cursorHidden = false;
    public static short[] colors;
    public static boolean cacheAllTiles;
    public static byte[][] blus;
    public static int[][] indexs;
    public static int[] indexColors;
    public static int[] frameSizes;
    public static Character avatarView;
    public static int[] tempBuffer;
    public static int[][] paletteBuffers;
    public static String[] blocksStrs;
    public static byte[][] blocks;
    public static int counter;
    public static int nextState;
    private static boolean updateFlag;
    private static boolean renderFlag;
    private static boolean loadFlag;
    public static int stepIndex;
    private static Image[] iconImages;
    private static Image titleImage;
    private static Image logoImage;
    private static Sprite menuFont;
    private static Image cursorImage;
    private static Image barBackground;
    private static Image menuImage;
    private static Image bufferImage;
    private static Image bufferImage2;
    private static Image progressImage;
    private static Image buttonImage;
    private static Sprite listFont;
    private static Sprite cursorSprite;
    private static Sprite banner;
    private static Image cursorImage2;
    private static Image panelImage;
    private static Image barImage;
    private static Image arrowImage;
    public static Graphics bufferGraphics;
    public static Graphics infoGraphics;
    public static Graphics overlayGraphics;
    public static Graphics extraGraphics;
    public static int frameCounter;
    private static int selectedIndex;
    private static int[] selectedIds;
    public static int extraCount;
    public static byte[] keyBuffer;
    public static byte[] cellIndex;
    public static int count;
    public static byte[] keyMap;
    private static boolean holdFlag;
    public static int tick;
    private static boolean firstLaunch;
    private static boolean keyFlag;
    public static byte[][][] mapLayers;
    public static int unitCount;
    public static byte byteValue;
    private static boolean layerFlag;
    public static int frameIndex;
    public static boolean fromGame;
    public static boolean menuConfirmed;
    public static int playerPosition;
    public static int opponentPosition;
    private static boolean moveFlag;
    public static int keyCode;
    public static long lastTime;
    public static int stateCounter;
    public static int scrollX;
    public static int cameraX;
    public static int cameraY;
    public static byte[] databaseBytes;
    public static Image offscreenImage;
    public static Graphics offscreenGraphics;
    public static Sprite playerRecord;
    public static Sprite enemyRecord;
    public static byte[][] rowData;
    public static int areaWidth;
    public static int areaHeight;
    public static Image[] frameImages;
    public static int difficulty;
    public static int zone;
    public static int stageIndex;
    public static int amuletLevel;
    public static int menuState;
    public static int menuIndex;
    public static String messageText;
    public static boolean showHud;
    private static boolean hasItemC;
    public static String statusText;
    public static int stateValue;
    public static int stateTimer;
    public static int itemCount;
    public static int lifeCount;
    public static int bonusCount;
    public static int roundCount;
    private static short[] shortBuffer;
    public static int inputFlags;
    public static int gameMode;
    public static int gameSubMode;
    public static byte[] tileData;
    private static String[] strings;
    private static String[] selectedNames;
    private static boolean hasItemA;
    private static byte[] stringMap;
    private static int mappingMode;
    public static int levelNumber;
    public static boolean hasItemE;
    private static boolean breakFlag;
    public int tickCount;

    /**
     * Runs one frame of the current screen and then advances blinkCounter, which the load and
     * setup steps below use as their step counter.
     */
    public final void paint(Graphics g) {
        // Re-entrancy guard: a paint that arrives while one is still running is dropped rather
        // than run twice over the shared static state.
        if (isPainting) {
            return;
        }
        isPainting = true;
        canvasGraphics = g;
        updateKeyState();
        switch (screenState) {
            case 1: {
                clearScreen(0);
                // The logo is created only on the very first frame; later boot frames redraw the
                // same image while runInitStep loads one resource per frame.
                if (blinkCounter == 0) {
                    // load logo
                    try {
                        logoImage = Image.createImage("/logo.png");
                        g.drawImage(logoImage, 88, 80, 17);
                        System.gc();
                        break;
                    } catch (Exception ignore) {
                        break;
                    }
                }
                // redraw logo
                g.drawImage(logoImage, 88, 80, 17);
                drawProgressBar(58, 180, 60, blinkCounter, 31);
                // one initialization step per frame
                runInitStep();
                break;
            }
            case 2:
                updateMenu();
                break;
            case 3:
                prepareGame();
                setState(4);
                break;
            case 4: {
                // lap counts play frames; the pause deadline and startTicks are measured against
                // it.
                lap += 1L;
                if (hasItemE) {
                    updateDebugMenu();
                    if (breakFlag) {
                        break;
                    }
                }
                if (gameMode == 6) {
                    if (isActionHeld(4096)) {
                        GameState.paused = false;
                        // With frameCounter below 2, the action restarts from mode 0 through state
                        // 3; otherwise the level starts over and stays paused.
                        if (frameCounter < 2) {
                            gameMode = 0;
                            setState(3);
                            GameState.applyAction(11, 0, -1, -1);
                        } else {
                            startLevel();
                            nextState = 131;
                            GameState.paused = true;
                        }
                    }
                } else if (isActionHeld(8192)
                        && GameState.stage != 11
                        && GameState.stage != 12
                        && GameState.stage != 13
                        && GameState.stage != 14
                        && GameState.stage != 9
                        && (GameState.stage != 1 || GameState.subStage != 0)) {
                    setState(2);
                    setState2(3);
                    fromGame = true;
                    menuConfirmed = false;
                }

                if (gameMode == 6 && !GameState.paused && isActionHeld(8192) && GameState.stage == 0) {
                    GameState.paused = true;
                    // 8192 is 0x2000, the bit just tested; clearing it from inputFlags drops the
                    // press once it has paused the game.
                    inputFlags &= ~0x2000;
                }
                if (!GameState.paused && gameMode == 6
                        && (GameState.stage == 0 || GameState.stage == 2 && GameState.subStage == 5 || GameState.stage == 1)) {
                    GameState.advance();
                }

                // While paused, only the world and header are redrawn and the frame ends here. The
                // timer, camera and fade steps below are skipped, so nothing advances until a key
                // press after the deadline (or the 8192 action on message 287 or 276) resumes
                // play.
                if (GameState.paused && screenState != 5) {
                    if (lap > GameState.deadline && isKeyPressed()
                            || isActionHeld(8192) && gameMode == 6
                            && (GameState.messageId == 287 || GameState.messageId == 276)) {
                        GameState.paused = false;
                        GameState.startTicks = lap;
                        resetInput();
                    }
                    updateTiles(cameraX, cameraY);
                    drawSpriteSlots();
                    renderWorld2();
                    drawHeader();
                    break;
                }

                updateTimer();
                renderWorld();
                updateCamera(false);
                updateTiles(cameraX, cameraY);
                // pendingRedraw is true only while the sprite slots and second world pass are
                // drawn on the unpaused path.
                pendingRedraw = true;
                drawSpriteSlots();
                renderWorld2();
                pendingRedraw = false;

                // The radar needs hasItemC and a keyCode other than 99. It is limited to stages 0
                // to 7 (stage 0 not in mode 5) or stage 8 sub-stage 9, and never shown in modes 2
                // or 6.
                if (hasItemC && keyCode != 99
                        && (GameState.stage == 0 && gameMode != 5
                            || GameState.stage <= 7 && GameState.stage > 0
                            || GameState.stage == 8 && GameState.subStage == 9)
                        && gameMode != 2 && gameMode != 6) {
                    drawRadar();
                }

                // The hero is drawn only in stages 0 to 2, after sub-stage 5, or once timeCounter
                // reaches 10010. Its shadow also needs showHud and a stage other than 8.
                if (GameState.stage == 0 || GameState.stage == 1 || GameState.stage == 2
                        || GameState.subStage > 5 || GameState.timeCounter >= 10010) {
                    Character.hero.draw(g, cameraX, cameraY, Unit.spriteData);
                    if (showHud && GameState.stage != 8) {
                        Character.shadow.draw(g, cameraX, cameraY, GameState.overlayData);
                    }
                }

                drawLapBoard();
                updateProgressBar();
                // draw fade
                drawFade();
                break;
            }
            case 5:
                runLoadStep();
                drawDialog();
                break;
            case 6:
                runSetupStep();
                drawSceneInfo();
                break;
            case 8: {
                g.drawImage(iconImages[0], 0, 0, 0);
                g.drawImage(iconImages[1], 88, 0, 0);
                g.drawImage(iconImages[2], 0, 102, 0);
                g.drawImage(iconImages[3], 88, 102, 0);
                g.drawImage(titleImage, 0, 204, 36);
                // Without hasItemA the counter jumps from 1 to 92; 92 % 10 is 2, so the prompt is
                // still visible on that frame.
                if (blinkCounter == 1 && !hasItemA) {
                    blinkCounter = 92;
                }

                // blinking prompt
                if (blinkCounter % 10 < 5) {
                    drawLocalizedText(g, 220, 88, 186, 1, 1, 0);
                }
                if (isKeyPressed()) {
                    setState(2);
                    setState2(nextState);

                    // The title images are dropped and collected before the splash images are
                    // reloaded, so both sets are never held in memory together.
                    iconImages[3] = null;
                    iconImages[2] = null;
                    iconImages[1] = null;
                    iconImages[0] = null;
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
                if (fromGame) {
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
                    drawLocalizedText(g, 135 + i, 88, 116 + i * 14, 1, 1, i == selectedIndex ? 1 : 0);
                }

                drawLocalizedText(g, 12, 171, 196, 2, 2, 0);

                // 17 combines bits 1 and 16; with only two entries, 1 - selectedIndex toggles
                // between 0 and 1.
                if (isActionHeld(17)) {
                    selectedIndex = 1 - selectedIndex;
                }

                // 8448 is 0x2100 (8192 + 256). Confirming entry 0 sets hasItemA, which later
                // changes how the title screen starts its blink counter.
                if (isActionHeld(8448)) {
                    hasItemA = selectedIndex == 0;
                    setState(8);
                    playTrack(8);
                    soundOn = false;
                }
                break;
            }
            default:
                break;
        }

        ++blinkCounter;

        // Once fromGame is set, every frame ticks the timers of all 11 units on both sides.
        // GameState.player and opponent must each hold 11 units by then.
        if (fromGame) {
            for (int loop = 0; loop < 11; loop++) {
                GameState.player.units[loop].timer += 1L;
                GameState.opponent.units[loop].timer += 1L;
            }
        }
        isPainting = false;
    }

    /**
     * Loads the four splash tiles from string ids 416 to 419 with a scratch tempBuffer, collecting
     * after each. An exception stops the loop, so later tiles stay unloaded.
     */
    private static void loadSplashImages(int mode) {
        try {
            tempBuffer = new int[8976];
            for (int loop = 0; loop < 4; loop++) {
                iconImages[loop] = loadSprite(getString(416 + loop), mode);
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
            switch (blinkCounter) {
                case 1:
                    // Profiling records used heap (total minus free) before the form data loads.
                    if (profiling) {
                        timers[0] = Runtime.getRuntime().totalMemory()
                                - Runtime.getRuntime().freeMemory();
                    }
                    loadFormData();
                    break;
                case 3:
                    if (profiling) {
                        timers[1] = Runtime.getRuntime().freeMemory();
                    }
                    loadData();
                    break;
                case 5: {
                    if (profiling) {
                        // timers[1] becomes free memory before loadData minus free memory after
                        // it. For example, 500000 before and 420000 after gives 80000 bytes used.
                        timers[1] -= Runtime.getRuntime().freeMemory();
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

                    keyBuffer = new byte[16];
                    keyMap = new byte[16];
                    cellIndex = new byte[6];
                    // keyMap and keyBuffer start as the identity mapping 0 to 15, and all six
                    // cellIndex entries start at -1.
                    for (byte value = 0; value < 16; value++) {
                        keyMap[value] = value;
                        keyBuffer[value] = value;
                    }
                    for (byte value = 0; value < 6; value++) {
                        cellIndex[value] = -1;
                    }

                    loadSounds();
                    break;
                }
                case 7:
                    accessSaveRecord(false);
                    resetBoard();
                    syncRecord(false);
                    break;
                case 9:
                    loadSplashImages(0);
                    System.out.println("create splash .. ");
                    break;
                case 11:
                    // The title image needs a larger scratch buffer (17952 ints) than the splash
                    // tiles use (8976).
                    tempBuffer = new int[17952];
                    titleImage = loadSprite(getString(420), 0);
                    tempBuffer = null;
                    loadExtraData();

                    enemyRecord = new Sprite();
                    enemyRecord.kind = 101;
                    playerRecord = new Sprite();
                    playerRecord.kind = 100;
                    break;
                case 13:
                    // Boot ends by switching to the load sequence in state 5.
                    setState(5);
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
            switch (blinkCounter) {
                case 1:
                    releaseResources();
                    break;
                case 3:
                    // The palette buffers stay allocated until step 25, so every sprite loaded in
                    // between can use them.
                    paletteBuffers = new int[4][256];
                    blus = new byte[7][];
                    indexs = new int[7][];
                    frameSizes = new int[7];
                    indexColors = new int[7];
                    tempBuffer = new int[12480];
                    menuImage = loadSprite(getString(394), 0);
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
                    barImage = loadSprite(getString(407), 0);
                    barBackground = loadSprite(getString(400), 0);
                    tempBuffer = null;
                    break;
                case 15:
                    menuFont.kind = -1;
                    menuFont.load(getString(392));
                    break;
                case 17:
                    listFont.kind = -1;
                    listFont.load(getString(403));
                    break;
                case 19:
                    Sprite.current.cached = false;
                    Sprite.setCacheRows(100);
                    break;
                case 21:
                    tempBuffer = new int[2200];
                    arrowImage = loadSprite(getString(383), 0);
                    tempBuffer = null;
                    break;
                case 23:
                    // This tempBuffer is deliberately kept after step 23, because cursorImage2
                    // loads with it in step 25; only then are it and the palette buffers dropped.
                    tempBuffer = new int[400];
                    buttonImage = loadSprite(getString(401), 0);
                    if (!cursorHidden) {
                        cursorImage = loadSprite(getString(402), 0);
                    }
                    break;
                case 25:
                    cursorImage2 = loadSprite(getString(406), 0);
                    paletteBuffers = (int[][]) null;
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
                    GameState.screen = 11;
                    GameState.hasSave = false;
                    GameState.showMenu = false;
                    GameState.soundReady = true;
                    GameState.inMenu = false;
                    GameState.showTitle = false;
                    loadMusic();
                    break;
                case 31:
                    fromGame = false;
                    // First launch goes once to the selection screen (state 9) and frees the logo.
                    // Later passes clear every unit's wait and return to the menu at nextState.
                    if (firstLaunch) {
                        setState(9);
                        firstLaunch = false;
                        logoImage = null;
                        System.gc();
                        break;
                    }
                    if (GameState.player != null && GameState.player.units[0] != null) {
                        for (int loop = 0; loop < 11; loop++) {
                            Unit unit = GameState.player.units[loop];
                            GameState.opponent.units[loop].wait = 0;
                            unit.wait = 0;
                        }
                    }
                    setState(2);
                    setState2(nextState);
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
     * state 6, so the load sequence (state 5) keeps them. menuFont, listFont, cursorSprite,
     * banner, both records and rowData with at least 8 rows must already exist.
     */
    private static void releaseResources() {
        try {
            if (screenState == 6) {
                iconImages[3] = null;
                iconImages[2] = null;
                iconImages[1] = null;
                iconImages[0] = null;
            }
            arrowImage = null;
            cursorImage = null;
            blus = (byte[][]) null;
            indexs = (int[][]) null;
            indexColors = null;
            frameSizes = null;
            if (Sprite.sprites[1] != null) {
                Sprite.sprites[1].release();
            }
            if (Sprite.sprites[3] != null) {
                Sprite.sprites[3].release();
            }
            frameImages = null;
            blocks = (byte[][]) null;
            buttonImage = null;
            barBackground = null;
            menuFont.release();
            listFont.release();
            cursorSprite.release();
            banner.release();
            menuImage = null;
            extraGraphics = null;
            barImage = null;
            progressImage = null;
            bufferImage = null;
            tempBuffer = null;
            databaseBytes = null;
            offscreenImage = null;
            offscreenGraphics = null;
            enemyRecord.release();
            playerRecord.release();
            bufferImage = null;
            bufferGraphics = null;
            bufferImage2 = null;
            infoGraphics = null;
            progressImage = null;
            overlayGraphics = null;
            tileData = null;
            Sprite.clearCache();
            shortBuffer = null;
            statusText = null;
            messageText = null;
            for (int loop = 0; loop < 8; loop++) {
                rowData[loop] = null;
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
            switch (blinkCounter) {
                case 1:
                    buildIcons();
                    // The selected names must be copied before the string table is cleared below.
                    // A non-zero mappingMode looks ids up through stringMap first.
                    if (mappingMode == 0) {
                        selectedNames[0] = strings[selectedIds[0]];
                        selectedNames[1] = strings[selectedIds[1]];
                    } else {
                        selectedNames[0] = strings[stringMap[selectedIds[0]]];
                        selectedNames[1] = strings[stringMap[selectedIds[1]]];
                    }
                    for (int s = 0; s < strings.length; s++) {
                        strings[s] = null;
                    }
                    releaseResources();
                    stopMusic();
                    initSparks();
                    break;
                case 3:
                    // All tiles are cached only with more than 330000 bytes free; step 35 uses
                    // this to decide whether both records cache their frames.
                    cacheAllTiles = Runtime.getRuntime().freeMemory() > 330000L;
                    System.out.println("s_cacheAllTile : " + cacheAllTiles
                            + " ... freeMem : " + Runtime.getRuntime().freeMemory());
                    System.out.println("Match Begin - TOTAL : "
                            + Runtime.getRuntime().totalMemory() + " , FREE : "
                            + Runtime.getRuntime().freeMemory());
                    System.out.println("s_cacheAllTile = " + cacheAllTiles);
                    if (profiling) {
                        timers[2] = Runtime.getRuntime().freeMemory();
                    }
                    createBuffers();
                    break;
                case 5:
                    // A stageIndex above 1 is re-picked with randomRange(0, 1). Enemy and player
                    // records use adjacent string ids: stageIndex 1 loads 389 for the enemy and
                    // 388 for the player.
                    if (stageIndex > 1) {
                        stageIndex = randomRange(0, 1);
                    }
                    Sprite.cacheCounts[2] = 0;
                    enemyRecord.cached = false;
                    playerRecord.cached = false;
                    enemyRecord.load(getString(387 + stageIndex * 2));
                    break;
                case 7:
                case 9:
                case 27:
                case 29:
                case 37:
                case 39:
                    break;
                case 11:
                    // A difficulty above 2 is re-picked with randomRange(0, 2), and the value then
                    // selects the player's palette.
                    if (difficulty > 2) {
                        difficulty = randomRange(0, 2);
                    }
                    playerRecord.currentPalette = difficulty;
                    playerRecord.load(getString(386 + stageIndex * 2));
                    break;
                case 13:
                    loadLevel(stageIndex);
                    break;
                case 15:
                    if (profiling) {
                        timers[2] -= Runtime.getRuntime().freeMemory();
                    }
                    if (profiling) {
                        timers[3] = Runtime.getRuntime().freeMemory();
                    }
                    Sprite.sprites[1].load(getString(368));
                    Character.characters[1].setAnimation(Character.characters[1].animId, true);
                    break;
                case 17:
                    Sprite.sprites[3].load(getString(370));
                    Sprite.sprites[3].currentPalette = amuletLevel;
                    Character.characters[3].setAnimation(Character.characters[3].animId, true);
                    break;
                case 19:
                    if (profiling) {
                        timers[3] -= Runtime.getRuntime().freeMemory();
                    }
                    if (profiling) {
                        timers[4] = Runtime.getRuntime().freeMemory();
                    }
                    tempBuffer = new int[2145];
                    barBackground = loadSprite(getString(400), 0);
                    tempBuffer = null;
                    break;
                case 21:
                    shortBuffer = new short[1290];
                    break;
                case 23:
                    // The tile file is loaded only in game modes 0, 3 and 6.
                    if (gameMode != 0 && gameMode != 3 && gameMode != 6) {
                        break;
                    }
                    loadTileFile("/tifo.bsprite");
                    initTileImages();
                    break;
                case 25:
                    cursorSprite.kind = -1;
                    menuFont.kind = -1;
                    cursorSprite.load(getString(393));
                    menuFont.load(getString(392));
                    break;
                case 31:
                    listFont.kind = -1;
                    listFont.load(getString(403));
                    break;
                case 33:
                    banner.kind = -1;
                    banner.load(getString(391));
                    break;
                case 35:
                    Sprite.current.cached = true;
                    Sprite.setCacheRows(50);
                    Sprite.cacheSizes[1] = 20;
                    Sprite.current.cacheRowImages();
                    Sprite.sprites[3].cacheFrame();
                    if (cacheAllTiles) {
                        enemyRecord.cacheFrame();
                        playerRecord.cacheFrame();
                    }
                    break;
                case 41:
                    // offscreen buffers
                    bufferImage = Image.createImage(33, 22);
                    bufferGraphics = bufferImage.getGraphics();
                    bufferGraphics.setClip(0, 0, 33, 22);
                    bufferGraphics.setColor(0x000000);
                    bufferGraphics.fillRect(0, 0, 33, 22);
                    bufferImage2 = Image.createImage(48, 11);
                    infoGraphics = bufferImage2.getGraphics();
                    infoGraphics.setClip(0, 0, 48, 11);
                    infoGraphics.setColor(0x000000);
                    infoGraphics.fillRect(0, 0, 48, 11);
                    progressImage = Image.createImage(60, 9);
                    overlayGraphics = progressImage.getGraphics();
                    overlayGraphics.setColor(0x000000);
                    overlayGraphics.fillRect(0, 0, 60, 9);
                    break;
                case 43:
                    if (profiling) {
                        timers[4] -= Runtime.getRuntime().freeMemory();
                    }
                    mapLayers = (byte[][][]) null;

                    playerPosition = GameState.player.position;
                    opponentPosition = GameState.opponent.position;
                    // Each side is set again to the position it already holds, which re-applies
                    // setPosition on the current value.
                    GameState.player.setPosition(playerPosition);
                    GameState.opponent.setPosition(opponentPosition);

                    // With levelNumber at most 1 and frameCounter below 1, play starts in mode 6
                    // on screen 2.
                    if (levelNumber <= 1 && frameCounter < 1) {
                        GameState.screen = 2;
                        gameMode = 6;
                        GameState.levelNumber = levelNumber;
                    }
                    setState(3);
                    mapLayers = (byte[][][]) null;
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
     * Shows an avatar, keeping the loaded one while its kind matches. Numbers 0 and 1 share image
     * 0; number 3 gives image 2, kind 14 and string id 411.
     */
    private static void drawAvatar(int avatarNum, int mode) {
        int imgId = avatarNum < 2 ? 0 : avatarNum - 1;
        // reload only when a different avatar is requested
        if (avatarView == null || avatarView.kind != imgId + 12) {
            avatarView = new Character();
            avatarView.kind = imgId + 12;
            avatarView.sprite = new Sprite();
            avatarView.sprite.kind = imgId + 12;
            avatarView.sprite.load(getString(409 + imgId));
        }

        // Mode 0 restarts animation 1 from its reset state; any other mode uses animation 0 with
        // the flag set to true.
        if (mode == 0) {
            avatarView.setAnimation(1, false);
            avatarView.reset();
        } else {
            avatarView.setAnimation(0, true);
        }

        avatarView.sprite.draw(canvasGraphics, 88, 79, false, false, avatarView.frameIndex, mode);
    }
}
