import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Phone.Runner.class)
public class TableTest {
    /**
     * Every row is zeroed, so only the entries a test sets can decide the order.
     */
    static byte[][] table() throws Exception {
        byte[][] table = (byte[][]) Phone.field("standings");
        for (byte[] row : table) {
            java.util.Arrays.fill(row, (byte) 0);
        }
        return table;
    }

    /** Goal difference, kept in two bytes, high one first. */
    static void difference(byte[] row, int goals) {
        // The value is kept as a signed 16-bit number: 300 gives bytes 1 and 44, and -300 gives -2
        // and -44. Anything outside -32768..32767 wraps.
        row[5] = (byte) (goals >> 8);
        row[6] = (byte) goals;
    }

    /** A league's divisions are ranked apart, on points, then on goal difference. */
    @Test
    public void pointsThenGoalDifference() throws Exception {
        Phone.boot();
        Phone.setField("entrantCount", 32);
        Cup.call("allocateLeague");
        byte[][] table = table();
        table[3][1] = 9;
        difference(table[3], 1);
        table[5][1] = 9;
        difference(table[5], 300);
        // Ten points put row 7 first despite the worst difference. Rows 5, 3 and 9 share nine
        // points and follow by 300, 1 and -2.
        table[7][1] = 10;
        difference(table[7], -300);
        table[9][1] = 9;
        difference(table[9], -2);
        table[20][1] = 1;
        ((int[]) Phone.field("matchSides"))[0] = 9;
        Cup.call("sortLeagueTables");
        byte[] order = Cup.bytes("tableOrder");
        assertEquals(7, order[0]);
        assertEquals(5, order[1]);
        assertEquals(3, order[2]);
        assertEquals(9, order[3]);
        // Row 20 is the only row with points past index 15, so it must head the ranking from
        // order[16].
        assertEquals(20, order[16]);
        assertEquals(3, Cup.get("tablePosition"));
    }

    /**
     * The second leg of the Super Cup's last 16: each tie goes to the side ahead on the two legs, whoever
     * wins the second; the winners fill the quarter-final places.
     */
    @Test
    public void twoLegsGoOnAggregate() throws Exception {
        Phone.boot();
        Phone.setField("competitionIndex", 3);
        Phone.setField("entrantCount", 32);
        Phone.setField("round", 3);
        Phone.setField("secondLeg", true);
        Phone.setField("bracketLayout", 0);
        Phone.setField("playerSeat", 31);
        ((int[]) Phone.field("matchSides"))[0] = 31;
        byte[][] table = table();
        byte[] tree = Cup.bytes("bracket");
        for (int i = 0; i < 16; i++) {
            tree[i] = (byte) i;
            // the first legs: the home side of tie t is 20 goals up for odd t, 20 down for even t
            difference(table[i], (i % 2 == 0 ? 1 : -1) * ((i / 2) % 2 == 0 ? -20 : 20));
        }
        Cup.call("playCupRound");
        for (int t = 0; t < 8; t++) {
            assertEquals(t % 2 == 0 ? 2 * t + 1 : 2 * t, tree[16 + t]);
        }
    }
}
