import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Phone.Runner.class)
public class TrainingTest {
    /** From the main menu, training row 0 or 1 (the tutorial's parts) or 2 (practice), up to the pitch. */
    static void training(int row) throws Exception {
        Pitch.menu();
        // The cursor moves one row at a time from the last used row to row 4. It goes down when
        // below that row and up when above it.
        for (int i = GameCanvas.lastMainMenuRow; i != 4; i += i < 4 ? 1 : -1) {
            Pitch.press(i < 4 ? Pitch.DOWN : Pitch.UP);
        }
        Pitch.press(Pitch.FIRE);
        assertEquals(131, GameCanvas.state);
        for (int i = 0; i < row; i++) {
            Pitch.press(Pitch.DOWN);
        }
        Pitch.press(Pitch.FIRE);
        Phone.until(4, -1, 2000);
    }

    /** Plays on, taking the player's kicks and other messages away, until the tutorial shows message id. */
    static boolean untilTip(int id) {
        // This gives up after 2000 presses or steps, and the caller gets false if the message
        // never came.
        for (int i = 0; i < 2000 && !(GameState.paused && GameState.messageId == id); i++) {
            if (GameState.paused) {
                Pitch.press(Pitch.FIRE);
            } else {
                Pitch.step();
            }
        }
        return GameState.paused && GameState.messageId == id;
    }

    /** A key takes the message away once its short delay is over. */
    static void dismiss() {
        int id = GameState.messageId;
        // The first press falls within the delay and must leave the message up. After 8 frames the
        // second press takes it away, though another message may follow at once.
        Pitch.press(Pitch.FIRE);
        assertTrue(GameState.paused);
        Phone.frames(8);
        Pitch.press(Pitch.FIRE);
        assertFalse(GameState.paused && GameState.messageId == id);
    }

    /** Part one: kick-off, moving, a pass, a goal; the forward's ball won back; a goal with the whole team; again, or leave. */
    @Test
    public void tutorialPartOne() throws Exception {
        training(0);
        assertEquals(6, GameCanvas.gameMode);
        assertTrue(untilTip(223));
        dismiss();
        assertTrue(untilTip(224));
        assertEquals(0, GameState.state);
        dismiss();
        Pitch.passer();
        assertTrue(untilTip(225));
        dismiss();
        Phone.screen.keyPressed(Pitch.RIGHT);
        Pitch.press(Pitch.FIRE);
        Phone.screen.keyReleased(Pitch.RIGHT);
        assertTrue(untilTip(226));
        dismiss();
        // their keeper lets the shot go (every roll 99), it rolls on in his area: he takes it once it lies still
        Phone.setField("random", new java.util.Random() { public int nextInt() { return 99; } });
        Pitch.shootAtEmptyGoal();
        // Positions are mirrored by the side the home team attacks. The keeper stands 3008 beyond
        // the ball, which rolls towards him at 256.
        int side = GameState.homeTeam.facingRight ? 1 : -1;
        GameState.awayTeam.keeper.posX = side * 132608;
        GameState.awayTeam.keeper.posY = 0;
        Character.placeBall(side * 129600, 0);
        Character.ball.velX = side * 256;
        Phone.frames(3);
        Phone.setField("random", new java.util.Random());
        assertTrue(untilTip(238));
        dismiss();
        Pitch.shootAtEmptyGoal();
        assertTrue(untilTip(227));
        // only the keeper and one defender take part against their forward
        assertEquals(33, GameState.tutorialStep);
        Unit defender = null;
        // Exactly one of players 1 to 10 may be active. A second one fails at the null check.
        for (int i = 1; i < 11; i++) {
            if (GameState.homeTeam.players[i].active) {
                assertEquals(null, defender);
                defender = GameState.homeTeam.players[i];
            }
        }
        assertTrue(GameState.homeTeam.keeper.active);
        assertEquals(1, defender.role);
        dismiss();
        Phone.frames(3);
        assertEquals(GameState.awayTeam.players[9], Unit.ballCarrier);
        // The ball is freed 512 ahead of the defender so that he can win it back from the forward.
        Unit.ballCarrier = null;
        Pitch.loose(defender.posX + 512, defender.posY);
        assertTrue(untilTip(229));
        assertTrue(GameState.extraPlayersActive);
        dismiss();
        Pitch.shootAtEmptyGoal();
        assertTrue(untilTip(268));
        dismiss();
        assertTrue(untilTip(276));
        // the right soft key: the part again
        Pitch.press(Pitch.RSK);
        assertTrue(untilTip(223));
        assertEquals(0, GameState.tutorialStep);
        assertFalse(GameState.extraPlayersActive);
        Pitch.press(Pitch.LSK);
        assertTrue(Phone.until(2, 131, 600));
    }

    /** Part two: a corner, a free kick, a throw-in and a penalty for the player's side, then a penalty to save. */
    @Test
    public void tutorialPartTwo() throws Exception {
        training(1);
        assertTrue(untilTip(231));
        dismiss();
        // These are the expected restart states for messages 232 to 236. Only the last one belongs
        // to the other side, activeTeam 1.
        int[] restarts = {4, 6, 5, 8, 8};
        for (int k = 0; k < 5; k++) {
            assertTrue(untilTip(232 + k));
            assertEquals(restarts[k], GameState.state);
            assertEquals(k == 4 ? 1 : 0, GameState.activeTeam);
            dismiss();
        }
        assertTrue(untilTip(269));
        dismiss();
        assertTrue(untilTip(276));
        Pitch.press(Pitch.LSK);
        assertTrue(Phone.until(2, 131, 600));
        // free practice after the part left at its question starts at once
        training(2);
        assertTrue(Pitch.play());
    }

    /** Free practice: the other side's outfield players neither move nor take the ball; a ball out of play is the player's to restart; quitting returns to training. */
    @Test
    public void practice() throws Exception {
        training(2);
        assertEquals(2, GameCanvas.gameMode);
        assertTrue(Pitch.play());
        Unit forward = GameState.awayTeam.players[9];
        int x = forward.posX;
        // The ball is placed 512 from the forward. Twenty frames later he has neither taken it nor
        // moved.
        Pitch.loose(x + 512, forward.posY);
        Phone.frames(20);
        assertNotEquals(forward, Unit.ballCarrier);
        assertEquals(x, forward.posX);
        // the ball over a touchline off the player's man: his side's throw-in, and play goes on
        Unit.lastTouch = GameState.homeTeam.players[5];
        Pitch.loose(0, Unit.TOUCH_Y + 1024);
        Phone.frames(1);
        assertEquals(0, GameState.activeTeam);
        assertTrue(Pitch.play());
        // The right soft key gives state 3, and two rows down then FIRE gives state 124. From
        // there UP and FIRE lead back to training, state 131.
        Pitch.press(Pitch.RSK);
        assertEquals(3, GameCanvas.state);
        Pitch.press(Pitch.DOWN);
        Pitch.press(Pitch.DOWN);
        Pitch.press(Pitch.FIRE);
        assertEquals(124, GameCanvas.state);
        Pitch.press(Pitch.UP);
        Pitch.press(Pitch.FIRE);
        assertTrue(Phone.until(2, 131, 600));
    }

    /** With no match played yet, a friendly starts with the question; the left soft key goes on to the match. */
    @Test
    public void firstFriendlyAsksFirst() throws Exception {
        int played = GameCanvas.matchesPlayed;
        // The count is put back before any assert, so a failure cannot leave later tests with no
        // matches played.
        GameCanvas.matchesPlayed = 0;
        Pitch.menu();
        // This moves up to row 0 of the main menu.
        for (int i = GameCanvas.lastMainMenuRow; i > 0; i--) {
            Pitch.press(Pitch.UP);
        }
        int[] keys = {Pitch.FIRE, Pitch.FIRE, Pitch.RIGHT, Pitch.FIRE, Pitch.FIRE, Pitch.FIRE, Pitch.FIRE, Pitch.FIRE};
        for (int i = 0; i < keys.length; i++) {
            Pitch.press(keys[i]);
        }
        Phone.until(4, -1, 2000);
        GameCanvas.matchesPlayed = played;
        assertEquals(6, GameCanvas.gameMode);
        assertTrue(untilTip(287));
        assertEquals(0, GameState.tutorialPart);
        Pitch.press(Pitch.LSK);
        assertEquals(0, GameCanvas.gameMode);
        assertTrue(Phone.until(4, 11, 100));
    }
}
