import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
    public static int levelCount;
    public static int mapY;
    private static boolean musicEnabled = true;
    public static long elapsedTicks = 0L;
    private static long[] timers = new long[5];
    public static int screenState = 1;
    public static boolean soundOn = true;
    private static Graphics screenGraphics;
    public static short[] shortData;
    public static byte[] byteData;
    public static int loadIndex;
    public static byte[][] resourceData;
    public static Character focusCharacter;
    private static int fadeLevel;
    private static int fadeStep;
    private static int[] colorValues;
    private static byte[] recordBytes;
    private static byte[] stateBytes;
    public static int state;
    public static int subState;
    private static int fadeTarget;
    public static int frameCounter;
    private static Image[] iconImages;
    private static Image barBackground;
    private static Image background;
    private static Image backgroundImage2;
    private static Image bufferImage;
    private static Image scoreImage;
    private static Image progressImage;
    private static Image buttonImage;
    private static SpriteSheet cursorSprite;
    private static Image iconImage;
    private static Image barImage;
    private static Image cursorImage2;
    public static Graphics bufferGraphics;
    public static Graphics infoGraphics;
    public static Graphics overlayGraphics;
    public static Graphics backBuffer;
    public static int defaultLevel;
    private static int cursorX;
    private static int cursorY;
    private static int[] indexTable;
    public static String statusText;
    public static int resultTeam;
    private static boolean introDone;
    public static int scrollPos;
    private static boolean hudVisible;
    private static boolean menuVisible;
    public static int animFrame3;
    public static int animDelay;
    public static int animStep;
    public static int activeIndex;
    public static boolean dirtyBoard;
    public static byte bitMask;
    private static int selectedItem;
    public static int menuIndex;
    public static String[] menuItems;
    public static int menuCount;
    private static boolean menuOpen;
    private static int menuX;
    private static int menuY;
    public static int lastInput;
    public static int lastRow;
    public static int secondsPart;
    public static int extraMinutes;
    public static int extraSeconds;
    private static int shotCount;
    private static boolean showLapTimer;
    public static int cameraX;
    public static int cameraY;
    private static boolean paused;
    public static byte[] entryData;
    public static int scoreHome;
    public static int scoreAway;
    public static int timeLimit;
    public static int roundIndex;
    public static int roundCount;
    public static int difficulty;
    public static boolean showBanner;
    private static boolean drawHud;
    public static String caption;
    private static StringBuffer textBuffer2;
    private static int barY;
    private static int barWidth2;
    public static long bannerEndTime;
    public static boolean bannerActive;
    private static boolean hasItemB;
    public static String currentText;
    public static int gameMode;
    private static byte[] entryTable;
    public static String[][] entryTexts;
    public static String[] carNames;
    private static byte[] alternateTable;
    private static int gameMode2;
    public static boolean mirrored;
    public int animationId;

    private static void drawLapBoard()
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

        drawProgressBar();

        if( gameMode == 6 )
        {
            screenGraphics.setClip( 0, 0, 176, 204 );
            screenGraphics.setColor( 0 );
            screenGraphics.fillRect( 0, 193, 176, 11 );
            drawLocalizedText( screenGraphics, 178, 168, 196, 2, 2, 0 );
            drawLocalizedText( screenGraphics, defaultLevel < 2 ? 43 : 44, 8, 196, 2, 0, 0 );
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

                    if( difficulty == 0 )
                    {
                        updateSparks();
                    }

                    drawStatusBar( screenGraphics );
                }

                if( GameState.stateTimer <= 85 )
                {
                    drawIntroBar();

                    if( GameState.stateTimer == 85 )
                    {
                        caption = null;
                        activeIndex = 239;
                        // entryTable holds six bytes per goal, and this picks the record of the
                        // latest goal. With a 2-1 score, i = (3-1)*6 = 12. Byte 2 of a record is
                        // used as a team index and byte 1 as a player index.
                        int i = ( ( GameState.homeTeam.score + GameState.awayTeam.score ) - 1 ) * 6;

                        if( entryTable[i] != entryTable[i + 2] )
                        {
                            activeIndex = 247;
                        }
                        else
                        {
                            activeIndex += randomRange( 0, 3 );
                        }

                        caption = getString( activeIndex );
                        resetAnim();
                        updateStatusText();
                    }
                }
                else if( GameState.stateTimer < 200 )
                {
                    drawSlidingLines( 132, 32, 55, 0xFFA500 );

                    if( animFrame3 > 4 && animFrame3 < 50 )
                    {
                        if( animFrame3 < 30 )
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
                            drawCarIcon( resultTeam, 50, 142 );
                            drawTextAt( screenGraphics, statusText, 73, 145, 2, 0, 0 );
                        }

                        drawMenuPanel( 5, 113 );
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
                    if( dirtyBoard )
                    {
                        drawTitleList();
                    }
                    else if( GameState.selectedPlayer != null && GameState.selectedPlayer.status != 0 )
                    {
                        // entryTexts is indexed by team index, then by the player's nameIndex.
                        caption = entryTexts[GameState.selectedPlayer.team.index][GameState.selectedPlayer.nameIndex];
                        drawTitleList();

                        if( animFrame3 > 4 && animFrame3 < 29 )
                        {
                            int width = measureText( caption, 2 );
                            screenGraphics.setClip( 54 + width, 154, 6, 8 );
                            // The icon strip is stacked in 8-pixel rows. Each star raises the
                            // image by 8 so that the 6x8 clip beside the caption shows a different
                            // row.
                            screenGraphics.drawImage( iconImage, 53 + width, 130 - GameState.selectedPlayer.stars * 8, Graphics.LEFT | Graphics.TOP );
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

                if( GameState.subState == 5 && GameState.stage == 1 )
                {
                    Character player = GameState.homeTeam.players[0];

                    if( GameState.direction == -1 )
                    {
                        projectPoint( player.posX - 1280, player.posY - 7680, 0 );

                        if( lastInput != 99 && !GameState.keeper.team.facingLeft )
                        {
                            // Replaces the point projected just above, so the effect is drawn at
                            // +1280 whenever this branch runs.
                            projectPoint( player.posX + 1280, player.posY - 7680, 0 );
                        }

                        // projectPoint leaves its result in levelCount and mapY, and the sprite
                        // reads it from there.
                        Character.effectSprite.drawX = levelCount;
                        Character.effectSprite.drawY = mapY;

                        // The animation is set only when it differs, so a running animation is not
                        // set again every frame.
                        if( Character.effectSprite.animId != 37 )
                        {
                            Character.effectSprite.setAnimation( 37, true );
                        }

                        Character.effectSprite.paint( screenGraphics, cameraX, cameraY );
                        Character.effectSprite.update();
                    }
                    else if( GameState.direction == 1 )
                    {
                        projectPoint( player.posX - 1280, player.posY + 5120, 0 );

                        if( lastInput != 99 && !GameState.keeper.team.facingLeft )
                        {
                            projectPoint( player.posX + 1280, player.posY + 5120, 0 );
                        }

                        Character.effectSprite.drawX = levelCount;
                        Character.effectSprite.drawY = mapY;

                        if( Character.effectSprite.animId != 38 )
                        {
                            Character.effectSprite.setAnimation( 38, true );
                        }

                        Character.effectSprite.paint( screenGraphics, cameraX, cameraY );
                        Character.effectSprite.update();
                    }
                }

                if( lastInput == 99 && GameState.attempts != 0 && GameState.subState == 0 )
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

                    drawCarIcon( 0, 35, 144 );
                    drawFrameBox( screenGraphics, 35, 144 );
                    drawCarIcon( 1, 35, 162 );
                    drawFrameBox( screenGraphics, 35, 162 );
                    drawLocalizedText( screenGraphics, 117, 88, 180, 2, 1, 0 );

                    // One result marker per attempt of the current round, two per column
                    for ( int i = 0; i < ( ( GameState.attempts - 1 ) % 10 ) + 1; i++ )
                    {
                        Character.effectSprite.setAnimation( GameState.attemptResults[i] ? 32 : 31, false );
                        Character.effectSprite.sprite.draw( screenGraphics, 65 + ( ( i / 2 ) * 18 ), 149 + ( ( i % 2 ) * 18 ), false, false, Character.effectSprite.frame, 0 );
                    }
                }

                break;

            case 9:
                if( isTurnOver() )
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
                    renderWorld2();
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

                if( animFrame3 > 4 && animFrame3 < 75 )
                {
                    drawText( caption, 50, 154, 9, 0, 0, -1 );
                    drawMenuPanel( 5, 130 );
                }

                break;

            case 11:
            case 12:
            case 13:
                if( GameState.state == 11 || GameState.state == 13 )
                {
                    if( GameState.state == 11 )
                    {
                        advanceFrame();
                        drawGrid( 533 - cameraX, 141 - cameraY, false );
                    }
                    else if( GameState.stateTimer < 140 )
                    {
                        // Mirroring swaps the frame settings of the two grids drawn below.
                        if (mirrored)
                        	startFrame(1, 2 );
                        else
                        	startFrame(5, 2 );

                        drawGrid( 685 - cameraX, 350 - cameraY, true );

                        if (mirrored)
                        	startFrame(5, 2 );
                        else
                        	startFrame(1, 2 );

                        drawGrid( 861 - cameraX, 291 - cameraY, true );
                    }

                    drawTitleBanner( 121, true );

                    screenGraphics.setClip( 0, 24, 176, 156 );
                }

                // States 11, 12 and 13 map to menus 0, 1 and 2.
                drawMenu( GameState.state - 11 );

                break;

            case 14:
                advanceFrame();
                drawGrid( 533 - cameraX, 141 - cameraY, false );
                screenGraphics.setClip( 0, 0, 176, 204 );

                if( difficulty == 0 )
                {
                    updateSparks();
                }

                drawTitleBanner( 121, true );

                // Holds this screen for at least 60 ticks unless an action in mask 8448 is held.
                if( GameState.stateTimer < 60 && !isActionHeld( 8448 ) )
                {
                    break;
                }

                setState( 2 );
                setGameState( 51 );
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

                if( lastInput != 99 )
                {
                    if( ( Character.mode == 1 || Character.mode == 10 ) && !Character.hidden )
                    {
                        projectPoint( Character.markerX, Character.markerY, 0 );
                        Character.effectSprite.drawX = levelCount;
                        Character.effectSprite.drawY = mapY;
                        Character.effectSprite.setAnimation( 20, true );
                        Character.effectSprite.paint( screenGraphics, cameraX, cameraY );
                    }

                    drawBarFrame();
                    screenGraphics.setClip( 0, 0, 176, 204 );
                    screenGraphics.drawImage( scoreImage, 9, 5, 0 );
                    drawBottomBar();
                    drawBanner2();
                }
                else
                {
                    drawBottomBar();
                }
            }
            else if( GameState.state == 8 && GameState.subState > 3 )
            {
                screenGraphics.setClip( 0, 0, 176, 204 );

                if( lastInput != 99 )
                {
                    drawBarFrame();
                    drawStatusBar( screenGraphics );
                }

                drawBottomBar();
            }
            else if( ( GameState.state == 7 || GameState.state == 3 || GameState.state == 6 || GameState.state == 5 || GameState.state == 4 ) && ( GameState.subState > 5 ) )
            {
                drawBarFrame();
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

    private static void drawProgressBar()
    {
        if( ( ( Unit.phase == 5 ) && ( Unit.power >= 3 ) ) || ( Unit.phase == 2 ) || ( Unit.phase == 3 ) || ( Unit.current != null && ( Unit.current.action == 3 || Unit.current.action == 4 ) ) || elapsedTicks < Unit.showUntil )
        {
            if( ( Unit.current != null && ( Unit.current.action == 3 || Unit.current.action == 4 ) ) )
            {
            	if( !Unit.current.team.facingLeft )
            	{
            		// The bar is hidden once the current unit's posX reaches 0xc000 in the
            		// direction it faces, or -0xc000 when it faces left.
            		if( Unit.current.posX >= 0xc000 )
            		{
            			return;
            		}
            	}
            	else
            	{
            		if( Unit.current.posX <= -0xc000 )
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
        // score, unless mirrored swaps both.
        int i = mirrored ? 0 : 1;

        if (gameMode2 == 0)
        {
            drawSmallCar(g, i, 13, 7);
            drawSmallCar(g, 1 - i, 45, 7);
        }
        else
        {
            drawSmallCar(g, i, 13, 7);
            drawSmallCar(g, 1 - i, 45, 7);
        }

        String s = (mirrored ? GameState.homeTeam.score : GameState.awayTeam.score) + getString(340)
                + (mirrored ? GameState.awayTeam.score : GameState.homeTeam.score);

        drawTextAt(g, s, 32, 8, 2, Graphics.HCENTER, 0);
    }

    public static void drawInfoPanel()
    {
        infoGraphics.setClip(0, 0, 48, 11);
        infoGraphics.drawImage(barBackground, 0, -22, 0);

        if (barImage != null)
        {
            infoGraphics.setClip(4, 2, 9, 7);
            infoGraphics.drawImage(barImage, 4, 2, 0);
            infoGraphics.setClip(36, 2, 9, 7);
            // Drawing at y -5 puts barImage row 7 at the clip, which is the second 7-pixel icon.
            infoGraphics.drawImage(barImage, 36, -5, 0);
        }

        drawTextAt(infoGraphics, GameState.homeTeam.score + getString(340) + GameState.awayTeam.score, 23, 2, 2, Graphics.HCENTER, 0);

        drawLapTimer();
    }

    private static void drawLapTimer()
    {
        bufferGraphics.setClip(0, 0, 33, 22);
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, 33, 11);
        bufferGraphics.setColor(0xFFFFFF);
        bufferGraphics.drawRect(0, 0, 32, 10);

        // Extra time
        if (showLapTimer)
        {
            bufferGraphics.setColor(0x0471C3);
            bufferGraphics.fillRect(0, 11, 33, 11);
            bufferGraphics.setColor(0);
            bufferGraphics.drawRect(0, 11, 32, 10);
            textBuffer2.delete(0, textBuffer2.length());
            textBuffer2.append('0');
            // Minutes are shown minus one, floored at zero, behind a fixed leading '0'. For
            // example, extraMinutes 3 and extraSeconds 7 give "02:07".
            textBuffer2.append(String.valueOf(extraMinutes - 1 < 0 ? 0 : extraMinutes - 1));
            textBuffer2.append(':');

            if (extraSeconds < 10)
            {
                textBuffer2.append('0');
            }

            textBuffer2.append(extraSeconds);
            drawTextAt(bufferGraphics, textBuffer2.toString(), 16, 13, 2, Graphics.HCENTER, 0);
        }

        // Match time, capped at the end of regular time
        textBuffer2.delete(0, textBuffer2.length());

        // The clock stops at 45:00 when lastInput is 1 and at 90:00 otherwise. Below the cap,
        // lastRow 7 and secondsPart 5 give "07:05".
        if (lastRow >= (lastInput == 1 ? 45 : 90))
        {
            textBuffer2.append(String.valueOf(lastInput == 1 ? 45 : 90)).append(':').append(String.valueOf(0)).append(
                    String.valueOf(0));
        }
        else
        {
            if (lastRow < 10)
            {
                textBuffer2.append('0');
            }

            textBuffer2.append(lastRow);
            textBuffer2.append(':');

            if (secondsPart < 10)
            {
                textBuffer2.append('0');
            }

            textBuffer2.append(secondsPart);
        }

        drawTextAt(bufferGraphics, textBuffer2.toString(), 16, 2, 2, Graphics.HCENTER, 0);
    }

    private static void drawBarFrame()
    {
        int y = 5;

        screenGraphics.setClip(133, y, 33, 11);
        screenGraphics.drawImage(bufferImage, 133, y, 0);

        if (showLapTimer)
        {
            shotCount += 2;
            // shotCount grows by 2 on every call and is never reset here, so the window slides
            // from y=25 up to a resting y=16 over about six calls. At y=16 the clip shows buffer
            // row 11 onward, which is the extra-time row that drawLapTimer paints at y=11.
            y = 27 - (shotCount > 11 ? 11 : shotCount);
            screenGraphics.setClip(133, y, 33, 11);
            screenGraphics.drawImage(bufferImage, 133, 5, 0);
        }
    }

    private static void drawIntroBar()
    {
        if (GameState.stateTimer < 47)
        {
            if (GameState.stateTimer < 17)
            {
                // barY is used as the horizontal centre of the sprite. At tick 12 it is 238 and at
                // tick 16 it is 118, then it holds at 88 for ticks 17..26. From tick 27 it moves
                // 30 per tick again, reaching -62 at tick 32. Ticks 33..46 reuse the last value.
                barY = 238 - (GameState.stateTimer - 12) * 30;
            }
            else if (GameState.stateTimer < 27)
            {
                barY = 88;
            }
            else if (GameState.stateTimer < 33)
            {
                barY = 88 - (GameState.stateTimer - 15 - 12) * 30;
            }

            // Blink while the bar rests in the middle
            if (!(GameState.stateTimer > 17 && GameState.stateTimer < 27 && GameState.stateTimer % 4 < 2))
            {
                cursorSprite.drawCached(screenGraphics, 0, barY - (cursorSprite.widths[0] >> 1), 98, 0);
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
        // of 60 pixels, as set in showBannerText. It then lasts 300 ticks.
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
                	if( GameState.selectedPlayer != null && GameState.selectedPlayer.team.index == 0 )
                	{
                		flag = GameState.selectedPlayer.stars > 0;
                	}
                	else
                	{
                		flag = false;
                	}
                }

                if( GameState.state == 1 && GameState.subState < 4 )
                {
                    int i = GameState.homeTeam.score + GameState.awayTeam.score - 1;

                    // Clamping to 99 limits reads to the first 100 records, so entryTable needs at
                    // least 600 bytes.
                    if( i > 99 )
                    {
                        i = 99;
                    }

                    s = getRecordName( i, entryTable[( i * 6 ) + 2] );
                    if( entryTable[( i * 6 ) + 1] < 11 )
                    {
                        // Only player indices below 11 are looked up. For any other index the flag
                        // keeps the value chosen above.
                        flag = GameState.teams[entryTable[( i * 6 ) + 2]].players[entryTable[( i * 6 ) + 1]].stars == 1;
                    }
                }

                drawTextAt( screenGraphics, s, 40, 191, 2, Graphics.HCENTER, flag ? 1 : 0 );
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
            screenGraphics.drawImage( progressImage, 10, 190, Graphics.TOP | Graphics.LEFT );
        }

        // The frame is drawn whether or not the banner is active.
        drawFrame( 9, 189, 62, 11 );
    }

    private static void drawBanner2()
    {
        if( hasItemB && showBanner )
        {
            // 88 is half of the 176-pixel screen width, so the banner stays horizontally centred
            // at a fixed screen position whatever the camera offset.
            Character.bannerSprite.drawX = cameraX + 88;
            Character.bannerSprite.drawY = 46 + cameraY;
            Character.bannerSprite.update();
            Character.bannerSprite.paint( screenGraphics, cameraX, cameraY );

            if( ( ( Character )Character.bannerSprite ).finished )
            {
                // The banner hides itself once its animation reports finished.
                showBanner = false;
            }
        }
    }

    public static void showBannerText(String s)
    {
        currentText = s;
        overlayGraphics.setClip( 0, 0, 60, 9 );
        overlayGraphics.drawImage( barBackground, -1, -1, 0 );
        // Momentum maps onto the 60-pixel bar with 110 as full. For example, 55 gives 30 pixels
        // and the remaining 30 are filled black.
        barWidth2 = ( GameState.homeTeam.momentum * 60 ) / 110;

        if( barWidth2 < 60 )
        {
            overlayGraphics.setColor( 0 );
            overlayGraphics.fillRect( barWidth2, 0, 60 - barWidth2, 9 );
        }

        Unit unit;
        boolean flag = false;
        // The name is highlighted only when the shown text is exactly the current unit's name and
        // that unit has stars.
        if( ( unit = Unit.current ) != null && carNames[unit.nameIndex].equals( s ) )
        {
            flag = unit.stars > 0;
        }

        drawTextAt( overlayGraphics, s, 30, 1, 2, Graphics.HCENTER, flag ? 1 : 0 );
    }

    // The source image holds the icons stacked vertically, 10 pixels apart
    private static void drawChevron(Graphics g, int d, int x, int y)
    {
        g.setClip(x, y, 13, 10);
        g.drawImage(background, x, y - ((d + 1) * 10), 0);
    }

    private static void drawCarBadge(Graphics g, int x, int y, int i)
    {
        g.setClip(x, y, 15, 11);
        g.setColor(i);
        // Draws only the bottom and right edges, one pixel inside and to the right of the box.
        g.drawLine(x + 1, y + 10, x + 13, y + 10);
        g.fillRect(x + 13, y + 1, 2, 10);
    }

    private static void drawCarPair(Graphics g, int d, int x, int y)
    {
        drawChevron(g, d, x, y);
        drawFrameBox(g, x, y);
    }

    private static void drawFrameBox(Graphics g, int x, int y)
    {
        // The outline sits one pixel outside a 13x10 icon drawn at (x, y).
        g.setClip(x - 1, y - 1, 15, 12);
        g.setColor(0);
        g.drawRect(x - 1, y - 1, 14, 11);
    }

    private static void drawSmallArrow(Graphics g, int d, int x, int y)
    {
        g.setClip(x, y, 9, 7);
        // The d+1 offset means the first 7-pixel row of cursorImage2 is never chosen by this call.
        g.drawImage(cursorImage2, x, y - ((d + 1) * 7), 0);
    }

    private static void drawSmallCar(Graphics g, int d, int x, int y)
    {
        g.setClip(x, y, 9, 7);
        // barImage holds two 7-pixel rows, so d must be 0 or 1.
        g.drawImage(barImage, x, y - (d * 7), 0);
    }

    private static void drawCarIcon(int p, int x, int y)
    {
        screenGraphics.setClip(x, y, 13, 10);
        screenGraphics.drawImage(backgroundImage2, x, y - (p * 10), 0);
    }

    private static void buildIcons()
    {
        // In mode 2 the icon images are not rebuilt and keep their previous value, which may be
        // null. drawInfoPanel checks barImage for null.
        if (gameMode == 2)
            return;

        // Two 10-pixel icons are stacked in a 13x20 image, and drawCarIcon selects one by p*10.
        backgroundImage2 = Image.createImage(13, 20);
        backBuffer = backgroundImage2.getGraphics();

        if (gameMode2 == 0)
        {
            drawChevron(backBuffer, indexTable[0], 0, 0);
            drawChevron(backBuffer, indexTable[1], 0, 10);
        }
        else
        {
            // When gameMode2 is non-zero, icon indices are mapped through alternateTable before
            // drawing.
            drawChevron(backBuffer, alternateTable[indexTable[0]], 0, 0);
            drawChevron(backBuffer, alternateTable[indexTable[1]], 0, 10);
        }

        barImage = Image.createImage(9, 14);
        backBuffer = barImage.getGraphics();
        // The dark fill goes in first so the arrows are drawn over it rather than over an empty
        // image.
        backBuffer.setColor(0x3A0D03);
        backBuffer.setClip(0, 0, 9, 14);
        backBuffer.fillRect(0, 0, 9, 14);

        if (gameMode2 == 0)
        {
            drawSmallArrow(backBuffer, indexTable[0], 0, 0);
            drawSmallArrow(backBuffer, indexTable[1], 0, 7);
            return;
        }

        drawSmallArrow(backBuffer, alternateTable[indexTable[0]], 0, 0);
        drawSmallArrow(backBuffer, alternateTable[indexTable[1]], 0, 7);
    }

    private static void drawEngineSound(int i, int j, int k, int q)
    {
        // Both arrows are drawn 5 pixels below the given point. k is each arrow's distance from
        // it.
        j += 5;

        if (state != 102 && state != 107 && state != 125 && state != 120)
        {
            // q offsets the animation, with 3 for vertical pairs and 4 for horizontal ones. The
            // listed states always use animation 5.
            Character.arrowSprite.setAnimation(3 + q, false);
        }
        else
        {
            Character.arrowSprite.setAnimation(5, false);
        }

        // Updated once, so both arrows of the pair show the same frame.
        Character.arrowSprite.update();

        // q == 1: mirrored pair left and right of the point, otherwise above and below it
        if (q == 1)
        {
            Character.arrowSprite.sprite.draw(screenGraphics, i - k, j, true, false, Character.arrowSprite.frame, 0);
            Character.arrowSprite.sprite.draw(screenGraphics, i + k, j, false, false, Character.arrowSprite.frame, 0);
            return;
        }

        Character.arrowSprite.sprite.draw(screenGraphics, i, j - k, false, false, Character.arrowSprite.frame, 0);
        Character.arrowSprite.sprite.draw(screenGraphics, i, j + k, false, true, Character.arrowSprite.frame, 0);
    }
}
