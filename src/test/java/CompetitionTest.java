import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Phone.Runner.class)
public class CompetitionTest {
    /** The Star Cup: your team on a seat of your choice, the draw, a swap, a group round with the others' matches. */
    @Test
    public void drawThenGroupRound() throws Exception {
        // Cups row, Star Cup row, New; a new competition opens on screen 102 and 5 goes on to the
        // team grid (103).
        Cup.open(1, 1, 0);
        assertEquals(102, GameCanvas.state);
        Phone.press(Cup.FIRE);
        assertEquals(103, GameCanvas.state);
        // 5 takes the team under the cursor to the seat list; down and 5 seat it second
        int team = ((byte[][]) Phone.field("teamGrid"))[0][Cup.get("cursorCol")];
        Phone.press(Cup.FIRE);
        Phone.press(Cup.DOWN);
        Phone.press(Cup.FIRE);
        assertEquals(1, Cup.get("playerSeat"));
        Phone.press(Cup.RSK);
        byte[] seats = Cup.bytes("seatTeams");
        assertEquals(team, seats[1]);
        // Team ids are non-negative bytes, so 128 flags cover them; all 32 seats must hold
        // different teams.
        boolean[] seen = new boolean[128];
        for (int i = 0; i < 32; i++) {
            assertTrue(seats[i] >= 0 && !seen[seats[i]]);
            seen[seats[i]] = true;
        }
        // 5 on the second seat and on the first swaps them; your seat goes with your team
        int other = seats[0];
        Phone.press(Cup.FIRE);
        Phone.press(Cup.UP);
        Phone.press(Cup.FIRE);
        assertEquals(team, seats[0]);
        assertEquals(other, seats[1]);
        assertEquals(0, Cup.get("playerSeat"));
        Phone.press(Cup.RSK);
        assertEquals(114, GameCanvas.state);
        // Round 0 plays seat 0, now yours, against seat 1.
        assertEquals(1, ((int[]) Phone.field("matchSides"))[1]);

        Cup.play(2, 1);
        assertEquals(115, GameCanvas.state);
        byte[][] table = (byte[][]) Phone.field("standings");
        // Column 1 is points: 3 for the winner, 0 for the beaten seat 1.
        assertEquals(3, table[0][1]);
        assertEquals(0, table[1][1]);
        // Columns 5 and 6 are a big-endian short, the goal difference: 2 - 1 = 1.
        assertEquals(1, (short) (table[0][5] << 8 | table[0][6] & 0xff));
        // every other group played its two matches too, from the teams' strengths
        int points = 0;
        for (int i = 0; i < 32; i++) {
            // Columns 2 to 4 add up to one match played for every seat.
            assertEquals(1, table[i][2] + table[i][3] + table[i][4]);
            points += table[i][1];
        }
        // Each of the 16 matches gives out 3 points, or 2 if drawn, so the total lies between 32
        // and 48.
        assertTrue(points >= 32 && points <= 48);
        byte[] results = Cup.bytes("fixtures");
        for (int i = 0; i < 16; i++) {
            // Each match takes four bytes; the first and third must be set once it is played.
            assertTrue(results[i * 4] >= 0 && results[i * 4 + 2] >= 0);
        }
        Phone.press(Cup.FIRE);
        assertEquals(114, GameCanvas.state);
        assertEquals(1, Cup.get("round"));
        // round 1 plays seat 0 against seat 2
        assertEquals(2, ((int[]) Phone.field("matchSides"))[1]);
    }

    /** The North League: a new season, a round of both divisions, then the season's end and the next season. */
    @Test
    public void roundThenPromotionAndRelegation() throws Exception {
        // Second page, league row, New; a new season shows the season screen (123) with outcome 3.
        Cup.open(2, 1, 0);
        assertEquals(123, GameCanvas.state);
        assertEquals(3, Cup.get("seasonOutcome"));
        Phone.press(Cup.FIRE);
        Phone.press(Cup.FIRE);
        assertEquals(103, GameCanvas.state);
        Phone.press(Cup.FIRE);
        Phone.press(Cup.RSK);
        Phone.press(Cup.RSK);
        assertEquals(114, GameCanvas.state);
        int me = Cup.get("playerSeat");

        Cup.play(1, 0);
        assertEquals(115, GameCanvas.state);
        byte[][] table = (byte[][]) Phone.field("standings");
        assertEquals(3, table[me][1]);
        for (int i = 0; i < 32; i++) {
            assertEquals(1, table[i][2] + table[i][3] + table[i][4]);
        }
        Phone.press(Cup.FIRE);
        assertEquals(114, GameCanvas.state);
        assertEquals(1, Cup.get("round"));

        // The last round is over: seat s ends with 50 - s % 16 points, so seats 14 and 15 finish last
        // of the first division and seats 16 and 17 first of the second.
        for (int i = 0; i < 32; i++) {
            // Seat 0 and seat 16 get 50 points, seat 15 and seat 31 get 35; each division is 16
            // seats.
            table[i][1] = (byte) (50 - i % 16);
        }
        byte[] seats = Cup.bytes("seatTeams");
        // A copy, since the season's end reorders seatTeams in place.
        byte[] before = (byte[]) seats.clone();
        // Column 0 is a team's strength; it must move with the team from seat 17 to seat 14.
        int strength = table[17][0];
        short[] goals = (short[]) Phone.field("squadGoals");
        // A scorer's goals, set so the new season's reset can be seen.
        goals[3] = 5;
        // Round 15 is the last, so the next 5 ends the season.
        Phone.setField("round", 15);
        Phone.press(Cup.FIRE);
        // Seat 0 tops the first division and gets the trophy screen (113); other seats see the
        // season screen.
        assertEquals(me == 0 ? 113 : 123, GameCanvas.state);
        // 1 for the title, -1 for relegation, 2 for promotion, 0 for the rest.
        assertEquals(me == 0 ? 1 : me == 14 || me == 15 ? -1 : me == 16 || me == 17 ? 2 : 0, Cup.get("seasonOutcome"));
        // The two relegated and the two promoted teams trade seats: 14 with 17, 15 with 16.
        assertEquals(before[17], seats[14]);
        assertEquals(before[16], seats[15]);
        assertEquals(before[14], seats[17]);
        assertEquals(before[15], seats[16]);
        // Your seat follows your team wherever it moved.
        assertEquals(before[me], seats[Cup.get("playerSeat")]);
        assertEquals(strength, table[14][0]);
        // Points start again at 0.
        assertEquals(0, table[me][1]);
        // the next season's scorers start from nothing
        assertEquals(0, goals[3]);

        // A few presses, as the trophy and season screens come before the hub.
        for (int i = 0; i < 3 && GameCanvas.state != 114; i++) {
            Phone.press(Cup.FIRE);
        }
        assertEquals(114, GameCanvas.state);
        // The new season starts at round 0.
        assertEquals(0, Cup.get("round"));
    }

    /**
     * The Euro Cup is left after a round; with the competition gone from memory, as after a restart,
     * Continue goes on from that round (cl_sav0). A trophy won then is in the cabinet after game_sav is read again.
     */
    @Test
    public void continueAndTrophy() throws Exception {
        // Cups row, Euro Cup row, New.
        Cup.open(1, 0, 0);
        Phone.press(Cup.FIRE);
        // no draw in the Euro Cup: 5 takes the team under the cursor
        Phone.press(Cup.FIRE);
        assertEquals(114, GameCanvas.state);
        int me = Cup.get("playerSeat");
        Cup.play(3, 0);
        Phone.press(Cup.FIRE);
        assertEquals(114, GameCanvas.state);
        int opponent = ((int[]) Phone.field("matchSides"))[1];
        // A copy of the seats, to compare with what Continue reads back.
        byte[] seats = (byte[]) Cup.bytes("seatTeams").clone();
        Cup.menu();

        // Everything the save should bring back is wiped here; -2 is no seat at all.
        Phone.setField("round", 0);
        Phone.setField("playerSeat", -2);
        java.util.Arrays.fill(Cup.bytes("seatTeams"), (byte) -1);
        for (byte[] row : (byte[][]) Phone.field("standings")) {
            java.util.Arrays.fill(row, (byte) 0);
        }
        // Continue, so round, seat, points and teams can only come from cl_sav0.
        Cup.open(1, 0, 1);
        assertEquals(114, GameCanvas.state);
        assertEquals(1, Cup.get("round"));
        assertEquals(me, Cup.get("playerSeat"));
        assertEquals(3, ((byte[][]) Phone.field("standings"))[me][1]);
        assertEquals(seats[opponent], Cup.bytes("seatTeams")[opponent]);
        Phone.press(Cup.FIRE);
        assertEquals(opponent, ((int[]) Phone.field("matchSides"))[1]);
        Phone.press(Cup.LSK);

        // the final is won (the knockout tree filled as the rounds would): the hub settles it, the trophy screen
        byte[] tree = Cup.bytes("bracket");
        for (int i = 0; i < 32; i++) {
            tree[i] = (byte) i;
        }
        // Round 7 is taken as the final's round by the hub.
        Phone.setField("round", 7);
        Phone.press(Cup.FIRE);
        assertEquals(113, GameCanvas.state);
        int locked = Cup.get("lockedTeams");
        Cup.menu();
        byte[] trophies = Cup.bytes("trophies");
        // The trophies and the unlocking are spoilt in memory; 511 sets all nine bits.
        java.util.Arrays.fill(trophies, (byte) 0);
        Phone.setField("lockedTeams", 511);
        Cup.call("syncLockedTeams", false);
        // syncLockedTeams(false) must give back the value stored when the trophy was won.
        assertEquals(locked, Cup.get("lockedTeams"));
        // Options, then the trophy cabinet
        Cup.row(GameCanvas.mainMenuRows - 3);
        Phone.press(Cup.FIRE);
        Cup.row(4);
        Phone.press(Cup.FIRE);
        assertEquals(125, GameCanvas.state);
        // The cabinet's bytes come back from game_sav: 1 first, then your team.
        assertEquals(1, trophies[0]);
        assertEquals(seats[me], trophies[1]);
    }

    /**
     * The Junior Cup (16 seats from the teams of columns 32 to 39): the draw can seat every team of the range, the
     * assists list takes each team's half of its own scorer's goals, and the ratings list shows hundredths as such.
     */
    @Test
    public void juniorCupDrawAndLists() throws Exception {
        // Cups row, Junior Cup row, New.
        Cup.open(1, 2, 0);
        Phone.press(Cup.FIRE);
        assertEquals(103, GameCanvas.state);
        Phone.press(Cup.FIRE);
        Phone.press(Cup.FIRE);
        // the draw is made again and again, your team staying on the first seat
        byte[] seats = Cup.bytes("seatTeams");
        boolean[] drawn = new boolean[128];
        // Rows 0 to 3 of columns 32 to 39 give 32 teams; each draw seats 15 of the other 31, so 40
        // draws give every team many chances.
        for (int draw = 0; draw < 40; draw++) {
            // Seats 1 to 15 emptied and the count set back to 1, so the right soft key draws again
            // with your team held.
            java.util.Arrays.fill(seats, 1, 16, (byte) -1);
            Phone.setField("seatsFilled", 1);
            Phone.press(Cup.RSK);
            for (int i = 1; i < 16; i++) {
                drawn[seats[i]] = true;
            }
        }
        // The last draw is kept and the hub opens.
        Phone.press(Cup.RSK);
        assertEquals(114, GameCanvas.state);
        byte[][] grid = (byte[][]) Phone.field("teamGrid");
        for (int row = 0; row < 4; row++) {
            for (int col = 32; col <= 39; col++) {
                assertTrue("team " + grid[row][col], drawn[grid[row][col]] || grid[row][col] == seats[0]);
            }
        }

        // seat s's side has scored 6 (s + 1) goals: its top scorer 2 (s + 1), so its top assists s + 1
        byte[][] table = (byte[][]) Phone.field("standings");
        for (int s = 0; s < 16; s++) {
            // Column 7 is goals scored; seat 15 gets 6 * 16 = 96, which still fits a byte.
            table[s][7] = (byte) (6 * (s + 1));
        }
        Cup.call("buildPlayerStats");
        short[][][] lists = (short[][][]) Phone.field("rankings");
        int me = Cup.get("playerSeat");
        for (int i = 0; i < lists[1].length; i++) {
            // The high byte of an entry's second value is its seat.
            int seat = lists[1][i][1] >> 8 & 0xff;
            if (seat != me) {
                assertEquals("seat " + seat, seat + 1, lists[1][i][0]);
            }
        }

        // ratings 12.05 and 12.50 are drawn with the same digits
        lists[2][0][0] = 1205;
        lists[2][1][0] = 1250;
        Phone.setField("rankingTab", 3);
        Phone.setField("offsetCol", 0);
        // 176 by 204, the size the lists are drawn for.
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(176, 204);
        Phone.setField("screenGraphics", image.getGraphics());
        Cup.call("drawPlayerStats");
        int[] ink = new int[2];
        int[] pixels = new int[50 * 12];
        for (int row = 0; row < 2; row++) {
            // A 50 by 12 box at x 120 on each of the first two rows, 15 pixels apart from y 94.
            image.getRGB(pixels, 0, 50, 120, 94 + row * 15, 50, 12);
            for (int i = 0; i < pixels.length; i++) {
                // Any pixel unlike the box's top-left one counts as ink.
                ink[row] += pixels[i] != pixels[0] ? 1 : 0;
            }
        }
        assertTrue(ink[0] > 0);
        // 12.05 and 12.50 use the same glyphs, so equal ink means neither drops its trailing zero.
        assertEquals(ink[1], ink[0]);
    }
}
