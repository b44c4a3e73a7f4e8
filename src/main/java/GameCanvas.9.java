import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
    {
    public static int levelCount;
    public static int mapY; // projected screen point

    public static long elapsedTicks = 0L;

    public static long elapsedTime = 0L;

    private static boolean _initialized =
        false;
    private static long[] _timers =
        new long[ 5 ];

    public static int screenState = 1;
    public static int pauseState = 0; // 1 stops the match clock

    public static boolean soundOn = true;
    private static Graphics screenGraphics; // graphics context used for screen updates
    public static boolean anyKeyPressed;
    private static boolean keysLocked;
    public static short[] shortTable;
    public static byte[] byteBuf;
    public static int[][] gridCells;
    public static int cacheIndex;
    public static int state;
    public static int nextState;
    private static boolean redrawMenu;
    private static boolean redrawHud;
    private static boolean hasBonus;
    public static int boardSize;
    private static Image bgImages;
    private static Image backgroundImage2;
    private static Image buttonImage;
    private static Sprite cursorSprite;
    private static Sprite banner;
    private static Image barImage;
    public static Graphics barGraphics;
    public static int skillLevel;
    private static int cx;
    private static int cy;
    public static int menuIndex;
    private static boolean loadingDone;
    public static byte[][][] mapLayers;
    public static int animFrame;
    public static int activeIndex;
    public static byte bitMask;
    public static boolean autoPlay;
    public static int cursorPos;
    public static int introStep;
    public static int dialogStage;
    public static boolean freeCamera;
    public static int prevState;
    private static boolean _canvasShown;
    private static int[] colorTable;
    private static int savedFormation;
    private static int savedTactic;
    public static int lastInput; // current match period
    public static long lastTime; // elapsed play time
    private static long lastMillis; // last counted time
    public static int lastRow; // timer minutes
    public static int secondsPart; // timer seconds
    public static int lastSubSeconds; // seconds at last timer display update
    public static int turnLimit; // period end, in minutes
    public static int countdown; // timer minute countdown
    public static int extraSeconds; // timer second countdown
    private static int shotCount;
    private static boolean showLapTimer;
    private static boolean shotFired;
    private static int maxX;
    private static int maxY; // scrolling limits
    public static int cameraX;
    public static int cameraY; // camera location
    private static int velX;
    private static int velY; // current scrolling velocity
    private static int cameraMode;
    private static boolean followPending;
    private static boolean forceFocus;
    private static Character cameraTarget;
    private static boolean followingUnit;
    private static int targetX;
    private static int targetY; // ending coordinates to scroll to
    private static int stepX;
    private static int stepY; // x/y components of scrolling speed for current destination
    private static int stepIndex;
    private static int startCamX;
    private static int startCamY;
    public static boolean atTarget;
    public static int holdFrames;
    public static boolean targetChanged;
    public static Image sceneImage;
    public static Graphics sceneGraphics;
    private static int loadedLeft;
    private static int loadedTop; // coords of tiles loaded so far
    private static int loadedRight;
    private static int loadedBottom;
    public static boolean needsFullRedraw; // needs full tile redraw?
    public static int difficulty;
    public static int barWidth;
    public static int layoutMode;
    public static final byte[] lookupTable;
    public static int barStep;
    public static boolean bannerActive;
    public static int bannerTick;
    public static int animX;
    public static int animY;
    public static boolean queueNonEmpty;
    public static int gameMode; // game mode
    public static short[][] hitCounters;
    private static int entryCount;
    private static int timeLeftMs;
    private static boolean extraTurn;
    private static boolean canUndo;
    private static boolean canRedo;
    public static int bonusA;
    public static int bonusB;
    public static boolean mirrored;
    public static int frameCounter;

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
            GameState.homeTeam.formationIndex = savedFormation;
            GameState.homeTeam.tacticIndex = savedTactic;
        }
        // mirrored decides which team kicks off and which way each team faces.
        GameState.activeTeam = GameState.kickoffTeam = mirrored ? 0 : 1;
        GameState.receivingTeam = 1 - GameState.kickoffTeam;
        GameState.homeTeam.facingRight = mirrored;
        GameState.awayTeam.facingRight = !mirrored;
        GameState.eventPending = false;
        GameState.eventTimer = 0;
        for ( int i = 0; i < 12; i++ )
        {
            hitCounters[ 0 ][ i ] = 0;
            hitCounters[ 1 ][ i ] = 0;
        }
        // keep the previous scores before clearing them
        bonusA = GameState.homeTeam.score;
        bonusB = GameState.awayTeam.score;
        GameState.homeTeam.score = 0;
        GameState.awayTeam.score = 0;
        entryCount = 0;
        GameState.markedUnit = null;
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
        GameState.tutorialStep = skillLevel < 2 ? -2 : -1;
        if ( gameMode == 4 )
        {
            Character.placeBall( 83968, 0 );
            updateCamera( true );
            GameState.playState = 0;
        }
        else
        {
            if ( gameMode != 2 && gameMode != 6 )
            {
                GameState.resetPlay();
                GameState.playState = -1;
                GameState.previousPlayState = GameState.playState;
                if ( !autoPlay )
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
                    projectPoint( 103936, 0, 0 );
                    moveCameraTo( true, levelCount, mapY, 0, -1 );
                    updateCamera( true );
                }
                for ( int i = 0; i < 11; i++ )
                {
                    Unit unit = mirrored ? GameState.homeTeam.players[ i ] : GameState.awayTeam.players[ i ];
                    unit.worldX = layoutMode == 0 ? -1280 : 1280;
                    unit.worldY = layoutMode == 0 ? -106496 : -103936;
                    unit.direction = 4;
                    unit.resetState( true );
                    unit.controlled = false;
                    Unit other = mirrored ? GameState.awayTeam.players[ i ] : GameState.homeTeam.players[ i ];
                    other.worldX = layoutMode == 0 ? 1280 : 3840;
                    other.worldY = layoutMode == 0 ? -106496 : -103936;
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
            // advanceTurn raises lastInput to 1, so the match starts in period 1.
            lastInput = 0;
            advanceTurn();
            refreshScore();
        }
        // autoPlay overrides the period set above with 99, then places the ball and starts restart
        // 8.
        if ( autoPlay )
        {
            lastInput = 99;
            GameState.penaltyCount = 0;
            GameState.activeTeam = 0;
            GameState.homeTeam.facingRight = true;
            GameState.awayTeam.facingRight = false;
            Character.placeBall( 103936, 256 );
            updateCamera( true );
            GameState.beginRestart( 8, GameState.activeTeam, 103680, 256 );
        }
        animX = 0;
        animY = 0;
        queueNonEmpty = false;
        bannerActive = false;
        if ( gameMode == 0 || gameMode == 3 )
        {
            playJingle( 2 );
        }
        resetHud();
        clearKeys();
    }

    public static void startLevel()
    {
        setState( 5 );

        if ( !freeCamera )
            {
            updateTiles( cameraX, cameraY );
            renderWorld2();
            }
        else
            playPacket();
        drawBackground( false, true );
        soundOn = true;

        Unit.lastActionTime = 0L;
        Unit.actionCount = 0;
        // All 16 tiles are randomised; only the first 11 indices are players, whose run timers and
        // modes are cleared.
        for ( int i = 0; i < 16; i++ )
            {
            randomizeTile( 0, i );
            if ( i < 11 )
                {
                Unit unit1 = GameState.homeTeam.players[ i ];
                Unit unit2 = GameState.awayTeam.players[ i ];
                unit2.runTimer = unit1.runTimer = 0;
                GameState.homeTeam.players[ i ].setMode( 0 );
                GameState.awayTeam.players[ i ].setMode( 0 );
                }
            }
    }

    public static boolean isTurnOver()
    {
    	boolean flag = false;
    	if( lastInput == 2 )
    	{
    	// After period 2, play ends unless extraTurn is set and the scores are level. With
    	// canRedo, each current score is checked against the other side's score saved in bonusA or
    	// bonusB.
    	flag = (!extraTurn || (((GameState.homeTeam.score != GameState.awayTeam.score)
    	&& !canRedo) || (canRedo && ((GameState.awayTeam.score != bonusA) || (GameState.homeTeam.score != bonusB)) ) )) ;
    	}
    	else
    	if( lastInput == 4 )
    	{
    	// After period 4 the same test applies, gated by canUndo instead of extraTurn. When it
    	// fails, nextFrame moves on to period 99.
    	flag = (!canUndo || ((GameState.homeTeam.score != GameState.awayTeam.score)
    	&& !canRedo) || (canRedo && ( (GameState.awayTeam.score != bonusA) || (GameState.homeTeam.score != bonusB) ) ) ) ;
    	}
    	else
    	if( lastInput == 99 )
    	{
    	flag = true ;
    	}
    	else
    	if( lastInput == 100 )
    	{
    	flag = true ;
    	}

    	return( flag );
    }

    public static void nextFrame()
    {
    	 	// Otherwise the ends are swapped and the next period starts. Period 4 is instead
    	 	// followed by period 99, set up the same way as the autoPlay branch of setupMatch.
    	 	if( isTurnOver() )
    	 	{
    	 	startLevel();
    	 	nextState = 106;
    	 	// Stops at 255 so the counter never grows past that.
    	 	if( frameCounter < 255 )
    	 	{
    	 	frameCounter ++;
    	 	}
    	 	}
    	 	else
    	 	{
    	 	if( lastInput == 4 )
    	 	{
    	 	lastInput = 99;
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
    	 	advanceTurn() ;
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
    	if( lastInput == 99 )
    	{
    	if( canRedo )
    	{
    	// With canRedo the sums with bonusA and bonusB are compared. On equal sums outside period
    	// 99, the mirrored flag decides which single score comparison settles it.
    	if( (GameState.homeTeam.score) + bonusA > GameState.awayTeam.score + bonusB )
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
    	if( (!canRedo && GameState.homeTeam.score > GameState.awayTeam.score)
    	|| (canRedo && ((GameState.homeTeam.score) + bonusA > GameState.awayTeam.score + bonusB || (((GameState.homeTeam.score) + bonusA == GameState.awayTeam.score + bonusB)
    	&& ((mirrored && (bonusA > GameState.awayTeam.score)) || (!mirrored && (GameState.homeTeam.score > bonusB)))))) )
    	{
    	flag = true;
    	}
    	else
    	{
    	flag = false;
    	}
    	return( flag );
    }

    private static void advanceTurn()
    {
    	lastInput += 1 ;
    	lastTime = 0L;
    	// advanceTurn moves to the next period. Periods 1 and 2 end at 45 plus a random number of
    	// added minutes; later periods end at 15.
    	lastRow = lastInput == 2 ? 45 : lastInput == 4 ? 15 : 0;
    	secondsPart = 0;
    	showLapTimer = false;
    	shotFired = false;
    	shotCount = 0;
    	countdown = randomRange( 2, ( lastInput == 1 ? 3 : 5 ) );
    	extraSeconds = 0;
    	turnLimit = ( lastInput <= 2 ? 45 + countdown : 15 );
    }

    private static void updateTimer()
    {
    	if( pauseState != 1 && GameState.playState == 0 )
    	{
    		if( gameMode != 2 && gameMode != 6 )
    		{
    			if( lastInput == 99 )
    				return;
    			if( !shotFired )
    			{
    				long currentTime = System.currentTimeMillis();
    				lastTime += currentTime - lastMillis;
    				lastMillis = currentTime;
    				// scale the played time to 90 match minutes
    				secondsPart = (int) ((5400L * lastTime) / (long) timeLeftMs);
    				lastRow = secondsPart / 60;
    				secondsPart %= 60;
    			}
    			// Past the period's 45 or 15 minutes, the remaining added time is shown. For
    			// example, turnLimit 48, lastRow 46 and secondsPart 20 give countdown 2 and
    			// extraSeconds 40.
    			if( lastRow >= (lastInput <= 2 ? 45 : 15) )
    			{
    				showLapTimer = true;
    				countdown = turnLimit - lastRow;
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
    			// shotFired then freezes the clock at turnLimit.
    			if( lastRow >= turnLimit )
    			{
    				boolean flag = false;
    				if( Character.ball.worldX <= 67584 && Character.ball.worldX >= -67584 )
    				{
    					flag = true;
    				}
    				else if( Character.ball.worldX > 67584 )
    				{
    					if( (Unit.ballCarrier != null && !GameState.teams[ Unit.ballCarrier.team.index ].facingRight && Unit.lastTouch != null && !GameState.teams[ Unit.lastTouch.team.index ].facingRight)
    							|| (GameState.playState != 0 && GameState.playState == 3 && !GameState.teams[ Unit.ballCarrier.sideIndex ].facingRight) )
    						flag = true;
    				}
    				else if( Character.ball.worldX < -67584
    						&& ((Unit.ballCarrier != null && GameState.teams[ Unit.ballCarrier.team.index ].facingRight && Unit.lastTouch != null
    								&& GameState.teams[ Unit.lastTouch.team.index ].facingRight)
    								|| (GameState.playState != 0 && GameState.playState == 3 && GameState.teams[ GameState.lastTouchTeam ].facingRight)) )
    				{
    					flag = true;
    				}
    				if( flag
    						&& ((Unit.ballCarrier == null && Unit.passReceiver == null)
    								|| (Unit.ballCarrier != null && Unit.ballCarrier.action != 13 ) ) )
    				{
    					GameState.beginRestart( 9, GameState.activeTeam, Character.ball.worldX, Character.ball.worldY ) ;
    					shotFired = true;
    				}
    				lastRow = turnLimit;
    				secondsPart = 0;
    			}
    			// lastRow is minutes within the period until here; periods 2 and 4 are offset so
    			// the display counts from 45 and 15.
    			if( lastInput == 2 )
    			{
    				lastRow += 45;
    			}
    			else
    			{
    				if( lastInput == 4 )
    				{
    					lastRow += 15;
    				}
    			}
    			// The timer is redrawn only when seconds move 15 or more either way, or reach 0,
    			// not on every frame.
    			if( secondsPart > lastSubSeconds + 14
    					|| secondsPart == 0
    					|| secondsPart + 14 < lastSubSeconds )
    			{
    				redrawTimer();
    				lastSubSeconds = secondsPart;
    			}
    			// onMinute runs on every frame of the first 15 game seconds of each minute, not
    			// once per minute.
    			if( secondsPart < 15 )
    			{
    				if( gameMode == 4 )
    				{
    					GameState.awayTeam.keeper.onMinute( lastRow );
    					return;
    				}
    				for( int line = 10; line >= 0; line-- )
    				{
    					// These gameMode 6 conditions match the tick conditions in renderWorld,
    					// except for the tutorialStep 40 and extraPlayersActive cases.
    					if( gameMode != 6 || GameState.tutorialStep < 33 || GameState.homeTeam.players[ line ].active )
    					{
    						GameState.homeTeam.players[ line ].onMinute( lastRow );
    					}
    					if( gameMode != 2 && (gameMode != 6 || line == 0 || GameState.playState != 0 || GameState.tutorialStep >= 33 && line == 9) )
    					{
    						GameState.awayTeam.players[ line ].onMinute( lastRow );
    					}
    					else if( line == 0 )
    					{
    						GameState.awayTeam.keeper.onMinute( lastRow );
    					}
    				}
    			}
    			return;
    		}
    		return;
    	}
    	// Reached while paused or out of play; resetting lastMillis keeps the stopped time out of
    	// lastTime when the clock resumes.
    	lastMillis = System.currentTimeMillis();
    }

    private static void renderWorld()
    {
    for( int i = Character.count - 1; i >= 0; i-- )
    {
    Character character;
    if( (character = Character.all[ i ]).kind == 0 )
    character.move();
    }
    Unit.updateAll();
    // While frozen only the ball view is refreshed; team logic and player ticks wait.
    if( GameState.isFrozen() )
    {
    Character.ball.updateView();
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
    	&& (gameMode != 6 || j == 0 || GameState.playState != 0
    		|| GameState.tutorialStep >= 33 && j == 9
    		|| GameState.extraPlayersActive && (j == 10 || j == 9 || j == 8)) )
    GameState.awayTeam.players[ j ].tick();
    else
    if( j == 0 )
    GameState.awayTeam.keeper.tick();
    }
    Character.ball.updateView();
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
            if ( ( Unit.ballCarrier != null && ( Unit.carryTime > 2 || GameState.playState != 0 ) ) || Unit.passReceiver != null )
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
            x = cameraTarget.worldX;
            y = cameraTarget.worldY;

            if ( cameraMode == 0 )
            {
                // In play states 0 and 5 the followed point stays within 74240 of the centre line.
                if ( GameState.playState == 5 || GameState.playState == 0 )
                    y = clamp( y, -74240, 74240 ) ;

                // This return leaves the camera, its clamping and the backdrop unchanged for this
                // frame.
                if ( GameState.playState == 3 || ( cameraMode == 0 && Math.abs( Character.ball.worldX ) > 140288 ) )
                {
                    return;
                }

                if ( y != cameraTarget.worldY || x != cameraTarget.worldX )
                    targetChanged = true;
                else
                    targetChanged = false;
            }

            projectPoint( x, y, 0 );
            // In modes 0 and 1, stepX and stepY hold the offset between the projected point and
            // the target's screen position, and limitStep uses them as the per-frame limit.
            stepX = levelCount - cameraTarget.screenX;
            stepY = mapY - cameraTarget.screenY;
            targetX = levelCount - 88;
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

                        if ( GameState.playState == 1 )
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
            Character.backdrop.screenX = 95;
            Character.backdrop.screenY = 496;
        }
        else if ( cameraX < 1175 )
        {
            Character.backdrop.screenX = 913;
            Character.backdrop.screenY = 770;
        }
        else if ( cameraX < 1848 )
        {
            Character.backdrop.screenX = 1440;
            Character.backdrop.screenY = 46;
        }
        else
        {
            Character.backdrop.screenX = 2258;
            Character.backdrop.screenY = 320;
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
        sceneImage = Image.createImage( 192, 224 );
        sceneGraphics = sceneImage.getGraphics();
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
            drawTiles( left, top, right, bottom );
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

                drawTiles( from, top, to, bottom );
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

                drawTiles( left, from, right, to );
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

}
