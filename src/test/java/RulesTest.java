/*
 * Checks the Packing.Controller rules without a window: placement and its refusal messages, board
 * size by seed or by preset, option parsing, and the runner's line protocol. Each test starts from
 * a new controller on which seed 1 has been generated, which the placements treat as a 10 by 10
 * board.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;
import java.io.StringReader;

import org.junit.Before;
import org.junit.Test;

/** The rules that the jobs rest on: placement, board generation and options, and the protocol. */
public class RulesTest
{
    Packing.Controller c;

    /** A controller with no window: -novis without -exec builds it and starts nothing. */
    @Before
    public void board()
    {
        c = new Packing(new String[] {"-novis"}).controller;
        c.generate(false, 1);
    }

    void refused(int idx, int col, int row, int rot, String reason)
    {
        // Snapshots board and filled so that a refusal is proven to set placementError and change
        // neither.
        String[] before = c.tos();
        int filled = c.filled;
        assertFalse(c.tryPlace(idx, col, row, rot));
        assertEquals(reason, c.placementError);
        assertArrayEquals(before, c.tos());
        assertEquals(filled, c.filled);
    }

    @Test
    public void tryPlaceRefusesInvalidPlacementsAndLeavesTheBoard()
    {
        // Piece 0 at column 2, row 1 is placed first, so that placing it again one column left
        // overlaps it.
        assertTrue(c.tryPlace(0, 2, 1, 0));
        // Only rotations 0 to 3 are accepted.
        refused(1, 0, 0, 4, "Invalid rotation value.");
        refused(1, 0, 5, -1, "Invalid rotation value.");
        refused(1, -1, 5, 0, "Attempted to place outside of box.");
        refused(1, 5, -1, 0, "Attempted to place outside of box.");
        // Column 5, row 7 with one turn, and column 7 unturned, run past the board edge; -1 starts
        // outside it.
        refused(1, 5, 7, 1, "Attempted to place outside of box.");
        refused(1, 7, 0, 0, "Attempted to place outside of box.");
        refused(0, 1, 0, 0, "Placement causes an overlap.");
    }

    @Test
    public void tryPlaceTurnsThePieceCounterclockwise()
    {
        // "XXX","..X" turned once is "XX","X.","X.".
        assertTrue(c.tryPlace(3, 2, 3, 1));
        String[] b = c.tos();
        assertEquals("XX X. X.", b[3].substring(2, 4) + " " + b[4].substring(2, 4) + " " + b[5].substring(2, 4));
        assertEquals(4, c.filled);
    }

    @Test
    public void seedsOneToFiveGiveFixedSidesByEitherPath()
    {
        for (int s = 1; s <= 5; s++)
        {
            // Seeds 1 to 5 must take their side from fixed[s - 1] whichever flag is passed; rows
            // and cols are reset because a preset size is otherwise kept.
            c.generate(true, s);
            assertEquals(c.fixed[s - 1], c.rows);
            assertEquals(c.fixed[s - 1], c.cols);
            c.rows = c.cols = 0;
            c.generate(false, s);
            assertEquals(c.fixed[s - 1], c.rows);
            assertEquals(c.fixed[s - 1], c.cols);
        }
    }

    @Test
    public void presetSizeIsKeptAndPiecesFollowTheSeed()
    {
        c.rows = 12;
        c.cols = 15;
        c.generate(false, 7);
        assertEquals(12, c.board.length);
        assertEquals(15, c.board[0].length);
        // Three draws after generating. Regenerating with the same seed but no preset size must
        // leave random in the same state, so a preset size never changes which pieces follow.
        int[] preset = {c.random.nextInt(25), c.random.nextInt(25), c.random.nextInt(25)};
        c.rows = c.cols = 0;
        c.generate(false, 7);
        assertArrayEquals(preset, new int[] {c.random.nextInt(25), c.random.nextInt(25), c.random.nextInt(25)});
    }

    @Test
    public void unknownOptionIsRefused()
    {
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        Packing p;
        try
        {
            p = new Packing(new String[] {"-nosuch", "1"});
        }
        finally
        {
            System.setErr(err);
        }
        assertTrue(printed.toString().contains("Invalid parameters"));
        // An unknown option must print "Invalid parameters" and build no window.
        assertNull(p.view);
    }

    @Test
    public void protocolWritesGridsAndReadsThreeIntegers() throws Exception
    {
        // The runner is built without starting it, and its streams are set directly.
        Packing.Controller.Runner r = c.new Runner();
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        r.send = new DataOutputStream(sent);
        r.send(new String[] {"XXX", ".X."});
        // A grid goes out as "rows cols" and then each row, each line ending in a newline.
        assertEquals("2 3\nXXX\n.X.\n", sent.toString());
        r.input = new BufferedReader(new StringReader("\n 3\n\n4\n\n 5 \n"));
        // getLine skips blank lines and gathers integers across lines until it has three; end of
        // input gives null, and a token that is not an integer gives an empty array.
        assertArrayEquals(new int[] {3, 4, 5}, r.getLine());
        assertNull(r.getLine());
        r.input = new BufferedReader(new StringReader("1 two 3\n"));
        assertEquals(0, r.getLine().length);
    }
}
