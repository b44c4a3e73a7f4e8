import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Phone.Runner.class)
public class MatchTest {
    /** A friendly from the main menu: a goal of the player's, the halves, full time, the result screen, the menu. */
    @Test
    public void friendlyToResult() throws Exception {
        Pitch.start(false, false);
        Pitch.shootAtEmptyGoal();
        // Screen 4 with game state 1 is the goal, within 100 frames.
        assertTrue(Phone.until(4, 1, 100));
        assertEquals(1, GameState.homeTeam.score);
        int matches = GameCanvas.matchesPlayed;
        // At most four periods are ended; a friendly stops at the result screen.
        for (int i = 0; i < 4 && !Phone.at(2, 106); i++) {
            Pitch.play();
            Pitch.endPeriod();
        }
        Phone.until(2, 106, 600);
        assertEquals(106, GameCanvas.state);
        // Without extra time the match ends in period 2.
        assertEquals(2, GameCanvas.period);
        assertEquals(matches + 1, GameCanvas.matchesPlayed);
        assertTrue(GameState.homeTeam.score >= 1);
        Pitch.press(Pitch.FIRE);
        assertEquals(101, GameCanvas.state);
    }

    /** A shoot-out from the main menu: kicks for both sides until one side cannot be caught, then the result. */
    @Test
    public void shootOutIsDecided() throws Exception {
        Pitch.start(true, false);
        for (int i = 0; i < 20000 && !GameState.shootoutFinished; i++) {
            Pitch.step();
        }
        assertTrue(GameState.shootoutFinished);
        // five each at most, unless level after them: then pairs until one scores and the other misses
        int kicks = GameState.penaltyCount;
        // The fewest kicks is 6, three each at 3-0; past ten, kicks come in pairs, so the count is
        // even.
        assertTrue(kicks >= 6 && (kicks <= 10 || kicks % 2 == 0));
        assertNotEquals(GameState.homeTeam.score, GameState.awayTeam.score);
        assertTrue(Phone.until(2, 106, 600));
    }

    /** A ball over the goal line between the posts and under the bar is a goal for the side attacking that end. */
    @Test
    public void goalBetweenThePosts() throws Exception {
        Pitch.start(false, true);
        // +1 if the away side attacks towards positive x.
        int side = GameState.awayTeam.facingRight ? 1 : -1;
        // The home keeper sent far away, so he cannot stop the ball.
        GameState.homeTeam.keeper.posY = 60000;
        Unit.lastTouch = GameState.awayTeam.players[10];
        // Just over the goal line, 1024 inside the post.
        Pitch.loose(side * (Unit.GOAL_X + 1024), Unit.POST_Y - 1024);
        Phone.frames(1);
        assertEquals(1, GameState.state);
        assertEquals(1, GameState.awayTeam.score);
        // 1 is the away side.
        assertEquals(1, GameState.scoringTeam);
        // across the net it stops at the side netting
        Character.ball.velX = side * 256;
        Character.ball.velY = 1536;
        Phone.frames(8);
        assertTrue(Math.abs(Character.ball.posY) < Unit.POST_Y);

        Pitch.play();
        // 1024 outside the post: no goal, and the score stays 1.
        Pitch.loose(side * (Unit.GOAL_X + 1024), Unit.POST_Y + 1024);
        Phone.frames(1);
        assertNotEquals(1, GameState.state);
        assertEquals(1, GameState.awayTeam.score);
    }

    /** Out of play: a throw-in for the side that did not touch it last, a corner or a goal kick by who touched it; the kick restarts play. */
    @Test
    public void restarts() throws Exception {
        Pitch.start(false, true);
        int side = GameState.homeTeam.facingRight ? 1 : -1;
        Unit.lastTouch = GameState.homeTeam.players[5];
        // Past the touch line off a home player: a throw-in (state 5) for the away side (1).
        Pitch.loose(0, Unit.TOUCH_Y + 1024);
        Phone.frames(1);
        assertEquals(5, GameState.state);
        assertEquals(1, GameState.activeTeam);
        assertTrue(Pitch.play());
        // The thrower stands within 8192 of the touch line.
        assertTrue(Math.abs(Unit.lastTouch.posY) > Unit.TOUCH_Y - 8192);

        Unit.lastTouch = GameState.awayTeam.players[3];
        // Over the home side's attacking goal line off an away player: a corner (state 4) for home
        // (0).
        Pitch.loose(side * (Unit.GOAL_X + 1024), 30000);
        Phone.frames(1);
        assertEquals(4, GameState.state);
        assertEquals(0, GameState.activeTeam);
        assertTrue(Pitch.play());

        // Over the same line off a home player: a goal kick (state 3) for away.
        Unit.lastTouch = GameState.homeTeam.players[9];
        Pitch.loose(side * (Unit.GOAL_X + 1024), -30000);
        Phone.frames(1);
        assertEquals(3, GameState.state);
        assertEquals(1, GameState.activeTeam);
        assertTrue(Pitch.play());
        // the goal kick was taken in view
        GameCanvas.projectPoint(Character.ball.posX, Character.ball.posY, 0);
        // 88 is half the 176-pixel screen, so the ball lies within the view.
        assertTrue(Math.abs(GameCanvas.mapX - GameCanvas.cameraX - 88) < 88);
        assertEquals(GameState.awayTeam.keeper, Unit.lastTouch);
    }

    /** A loose ball goes to the player beside it, the player's control follows it, and 5 passes to a team-mate who takes it; the ball trails behind the pass until then. */
    @Test
    public void possessionAndPassing() throws Exception {
        Pitch.start(false, true);
        for (int i = 0; i < 11; i++) {
            // Both sides sent far off, so only the passer is near the ball.
            GameState.awayTeam.players[i].posY = 80000;
            GameState.homeTeam.players[i].posY = -80000;
        }
        Unit u = Pitch.passer();
        Phone.frames(2);
        assertEquals(u, Unit.ballCarrier);
        assertEquals(u, Unit.current);
        // Row 0, column 8 counts the home side's passes.
        int passes = GameCanvas.matchStats[0][8];
        // RIGHT is held during the 5 press to aim the pass.
        Phone.screen.keyPressed(Pitch.RIGHT);
        Pitch.press(Pitch.FIRE);
        Phone.screen.keyReleased(Pitch.RIGHT);
        Phone.frames(2);
        assertNotNull(Unit.passReceiver);
        assertEquals(GameState.homeTeam, Unit.passReceiver.team);
        assertTrue(Character.trailEnabled);
        Unit receiver = Unit.passReceiver;
        // Up to 60 frames for the receiver to take the ball.
        for (int i = 0; i < 60 && Unit.ballCarrier != receiver; i++) {
            Phone.frames(1);
        }
        assertEquals(receiver, Unit.ballCarrier);
        assertFalse(Character.trailEnabled);
        assertEquals(passes + 1, GameCanvas.matchStats[0][8]);
        assertEquals(receiver, Unit.current);
    }

    /** Time up in the first half: half time, then the second half kicked off by the other side with ends changed. */
    @Test
    public void clockAndPeriods() throws Exception {
        Pitch.start(false, true);
        assertEquals(1, GameCanvas.period);
        assertTrue(GameCanvas.clockMinute < 45);
        boolean facing = GameState.homeTeam.facingRight;
        int kickOff = GameState.activeTeam;
        Pitch.loose(0, 0);
        // An hour added to the period's time makes the clock run out at once.
        GameCanvas.periodTimeMs += 3600000L;
        // Half time (state 9) within 5 frames, then the kick-off (state 2).
        assertTrue(Phone.until(4, 9, 5));
        assertTrue(Phone.until(4, 2, 200));
        assertEquals(2, GameCanvas.period);
        assertEquals(!facing, GameState.homeTeam.facingRight);
        assertEquals(1 - kickOff, GameState.activeTeam);
        assertEquals(45, GameCanvas.clockMinute);
    }

    /** Level after 90 minutes with extra time and penalties on: two periods of extra time, then the shoot-out. */
    @Test
    public void extraTimeThenShootOut() throws Exception {
        Pitch.start(false, true);
        GameState.homeTeam.score = 1;
        GameState.awayTeam.score = 1;
        // At 1-1 each period's end starts the next: second half, then two periods of extra time.
        for (int period = 2; period <= 4; period++) {
            Pitch.endPeriod();
            assertEquals(period, GameCanvas.period);
            Pitch.play();
        }
        Pitch.endPeriod();
        // The end of the fourth period starts the shoot-out: period 99, state 8, no kicks yet.
        assertEquals(99, GameCanvas.period);
        assertEquals(8, GameState.state);
        assertEquals(0, GameState.penaltyCount);
    }
}
