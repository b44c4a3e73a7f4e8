import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Phone.Runner.class)
public class PauseTest {
    /** In play, the right soft key: the full pause list; tactics, line-up and options come back to it; quit ends the match. */
    @Test
    public void pauseMenu() throws Exception {
        Pitch.start(false, false);
        Pitch.press(Pitch.RSK);
        assertEquals(3, GameCanvas.state);
        assertTrue(GameCanvas.openedFromMatch);
        // From the top row, k + 2 DOWN presses reach rows 2, 3 and 4; the substitutions test
        // reaches line-up with three, so each return puts the cursor back on the top row.
        int[] screens = {107, 105, 120};
        for (int k = 0; k < 3; k++) {
            for (int i = 0; i < k + 2; i++) {
                Pitch.press(Pitch.DOWN);
            }
            Pitch.press(Pitch.FIRE);
            assertEquals(screens[k], GameCanvas.state);
            Pitch.press(Pitch.LSK);
            assertEquals(3, GameCanvas.state);
        }
        // The top row resumes play and clears openedFromMatch.
        Pitch.press(Pitch.FIRE);
        assertEquals(4, GameCanvas.screenState);
        assertFalse(GameCanvas.openedFromMatch);
        // exit game, then No; quit match, then Yes
        Pitch.press(Pitch.RSK);
        Pitch.press(Pitch.UP);
        Pitch.press(Pitch.FIRE);
        assertEquals(124, GameCanvas.state);
        // quitKind tells which quit the confirmation screen asks about: 1 for exit game, 0 for
        // quit match.
        assertEquals(1, Phone.field("quitKind"));
        // The confirmation's first choice is No, so FIRE goes straight back to the pause list.
        Pitch.press(Pitch.FIRE);
        assertEquals(3, GameCanvas.state);
        Pitch.press(Pitch.UP);
        Pitch.press(Pitch.UP);
        Pitch.press(Pitch.FIRE);
        assertEquals(0, Phone.field("quitKind"));
        // One UP moves the confirmation from No to Yes.
        Pitch.press(Pitch.UP);
        Pitch.press(Pitch.FIRE);
        // Leaving the match takes frames, up to 600, before the main menu shows.
        assertTrue(Phone.until(2, 101, 600));
    }

    /** Substitutes: three at most, never for the sent-off, the keeper only for the bench keeper; on at the next stoppage. */
    @Test
    public void substitutions() throws Exception {
        Pitch.start(false, false);
        Pitch.press(Pitch.RSK);
        for (int i = 0; i < 3; i++) {
            Pitch.press(Pitch.DOWN);
        }
        Pitch.press(Pitch.FIRE);
        assertEquals(105, GameCanvas.state);
        // Names are read before the swap, because they change only once the substitute is on.
        String off = GameCanvas.squadPlayerNames[0][3];
        String on = GameCanvas.squadPlayerNames[0][12];
        // 5 on starter 3, then 5 on bench player 12
        for (int i = 0; i < 3; i++) {
            Pitch.press(Pitch.DOWN);
        }
        Pitch.press(Pitch.FIRE);
        // The cursor is already on row 3, so nine more presses reach bench row 12.
        for (int i = 0; i < 9; i++) {
            Pitch.press(Pitch.DOWN);
        }
        Pitch.press(Pitch.FIRE);
        byte[] order = GameCanvas.lineupOrder;
        // The swap shows in lineupOrder at once, while the pending flag holds it off the pitch.
        assertEquals(12, order[3]);
        assertEquals(3, order[12]);
        assertTrue(GameCanvas.substitutionPending);
        // Refused: bench player 13 may not replace the keeper.
        Phone.call("placeUnit", 0, 13);
        assertEquals(0, order[0]);
        GameState.homeTeam.players[5].dismissed = 1;
        // Refused while player 5 is sent off.
        Phone.call("placeUnit", 5, 13);
        assertEquals(5, order[5]);
        GameState.homeTeam.players[5].dismissed = 0;
        Phone.call("placeUnit", 6, 13);
        Phone.call("placeUnit", 7, 14);
        // Refused: with 3, 6 and 7 swapped, the three substitutions are used up.
        Phone.call("placeUnit", 8, 15);
        assertEquals(13, order[6]);
        assertEquals(14, order[7]);
        assertEquals(8, order[8]);
        // back to play: the next throw-in brings them on
        Pitch.press(Pitch.LSK);
        Pitch.press(Pitch.FIRE);
        // The ball loose past the touch line starts the throw-in stoppage.
        Pitch.loose(0, Unit.TOUCH_Y + 1024);
        Phone.frames(1);
        assertEquals(5, GameState.state);
        assertFalse(GameCanvas.substitutionPending);
        assertEquals(0, GameCanvas.substitutionsLeft);
        assertTrue(GameCanvas.announceSubstitutions);
        assertEquals(on, GameCanvas.lineupNames[3]);
        assertEquals(off, GameCanvas.squadPlayerNames[0][12]);
        assertEquals(3, GameCanvas.squadOrder[12]);
        // The swaps now live in the squad arrays, so lineupOrder is the identity for the eleven
        // starters; a bench entry is its own index or 32 and above.
        for (int i = 0; i < 16; i++) {
            assertTrue(i < 11 ? order[i] == i : order[i] == i || order[i] >= 32);
        }
    }

    /** After a goal, the replay: 5 pauses, 4 held steps back, the right soft key returns to the kick-off; the pause menu has it too. */
    @Test
    public void replay() throws Exception {
        Pitch.start(false, false);
        Pitch.shootAtEmptyGoal();
        assertTrue(Phone.until(4, 1, 100));
        assertTrue(Phone.until(4, 14, 400));
        assertTrue(Phone.until(2, 50, 200));
        assertTrue(GameCanvas.replayPlaying);
        // Key 53 is the MIDP code for 5; it pauses the replay.
        Phone.frames(4);
        Pitch.press(53);
        assertFalse(GameCanvas.replayPlaying);
        int at = GameCanvas.replayPosition;
        Phone.frames(3);
        assertEquals(at, GameCanvas.replayPosition);
        // Key 52 is the MIDP code for 4; held for two frames it steps back.
        Phone.screen.keyPressed(52);
        Phone.frames(2);
        Phone.screen.keyReleased(52);
        Phone.frames(1);
        // Positions are compared as offsets from replayStart in the 1290-short ring, so a wrap
        // still counts as earlier: with start 1200, position 50 is offset 140 and position 10 is
        // offset 100.
        assertTrue((GameCanvas.replayPosition - GameCanvas.replayStart + 1290) % 1290 < (at - GameCanvas.replayStart + 1290) % 1290);
        Pitch.press(Pitch.RSK);
        assertEquals(4, GameCanvas.screenState);
        // The replay hands back to the kick-off within 100 frames.
        assertTrue(Phone.until(4, 2, 100));
        // from the pause menu
        assertTrue(Pitch.play());
        Pitch.press(Pitch.RSK);
        Pitch.press(Pitch.DOWN);
        Pitch.press(Pitch.FIRE);
        assertEquals(50, GameCanvas.state);
        Pitch.press(Pitch.RSK);
        assertEquals(4, GameCanvas.screenState);
    }

    /** The replay ring: frames chained by their lengths, each ending with its length again; the oldest give way. */
    @Test
    public void replayRing() throws Exception {
        Pitch.start(false, false);
        // A nonzero replayStart means the ring has filled and its oldest frames have given way.
        for (int i = 0; i < 600 && GameCanvas.replayStart == 0; i++) {
            Pitch.step();
        }
        assertNotEquals(0, GameCanvas.replayStart);
        short[] ring = (short[]) Phone.field("replayBuffer");
        int frames = 0;
        // Each frame holds at least 4 shorts, so the walk is capped at 1290 / 4 = 322 frames and
        // cannot spin forever on a broken chain.
        for (int p = GameCanvas.replayStart; p != GameCanvas.replayEnd && frames < 1290 / 4; p = (p + ring[p]) % 1290) {
            assertTrue(ring[p] >= 4);
            // The last short repeats the length, modulo the ring: a 6-short frame at 1288 ends at
            // (1288 + 5) % 1290 = 3.
            assertEquals(ring[p], ring[(p + ring[p] - 1) % 1290]);
            frames++;
        }
        assertTrue(frames > 3 && frames < 1290 / 4);
    }

    /** Hidden in play (the emulator pauses the MIDlet): the pause menu; the menu music, hidden and shown again, plays again. */
    @Test
    public void interruption() throws Exception {
        Pitch.start(false, false);
        GloftRF07.instance.pauseApp();
        assertEquals(2, GameCanvas.screenState);
        assertEquals(3, GameCanvas.state);
        assertTrue(GameCanvas.openedFromMatch);
        resume();
        Pitch.press(Pitch.FIRE);
        assertEquals(4, GameCanvas.screenState);

        Pitch.menu();
        // The track starts as playing, with no starts counted.
        int[] track = {Player.STARTED, 0};
        Phone.music(track);
        // With sound on, resuming has to start the menu music again.
        Phone.setField("soundOption", true);
        GloftRF07.instance.pauseApp();
        assertEquals(Player.REALIZED, track[0]);
        resume();
        assertEquals(1, track[1]);
        assertEquals(Player.STARTED, track[0]);
        // Turned off again for the tests that follow in this JVM.
        Phone.setField("soundOption", false);
    }

    // The MIDlet resumed; the tests run the frames themselves, so the game's own loop stays held off.
    static void resume() throws Exception {
        GameCanvas.isPainting = true;
        GloftRF07.instance.startApp();
        // Hidden again after startApp, so the game's loop does not paint alongside frames().
        Phone.setField("isHidden", true);
        GameCanvas.isPainting = false;
    }
}
