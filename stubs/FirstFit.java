/*
 * Stand-in for a player's executable: the program that Packing runs and talks to over its
 * standard input and output. Run it as "java stubs/FirstFit.java" (the JDK's source launcher).
 * Each turn it reads the board ("R C" then R rows of '.' and 'X') and the piece ("h w" then h
 * rows) and answers "col row rot" for the first place, top row first, then leftmost column, then
 * rotation 0 to 3, where the piece fits. When nothing fits it says so on standard error and exits.
 */
import java.util.Scanner;

public class FirstFit
{
    static String[] readGrid(Scanner in)
    {
        int h = in.nextInt();
        in.nextInt();
        String[] grid = new String[h];
        for (int i = 0; i < h; i++)
            grid[i] = in.next();
        return grid;
    }

    /** One quarter turn counterclockwise, as Packing.tryPlace turns a piece. */
    static String[] turn(String[] p)
    {
        int w = p[0].length();
        String[] t = new String[w];
        for (int i = 0; i < w; i++)
        {
            StringBuilder row = new StringBuilder();
            for (String line : p)
                row.append(line.charAt(i));
            t[w - i - 1] = row.toString();
        }
        return t;
    }

    static boolean fits(String[] board, String[] p, int c, int r)
    {
        if (r + p.length > board.length || c + p[0].length() > board[0].length()) return false;
        for (int i = 0; i < p.length; i++)
            for (int j = 0; j < p[i].length(); j++)
                if (p[i].charAt(j) == 'X' && board[r + i].charAt(c + j) == 'X') return false;
        return true;
    }

    public static void main(String[] args)
    {
        Scanner in = new Scanner(System.in);
        int placed = 0;
        while (in.hasNextInt())
        {
            String[] board = readGrid(in);
            String[][] turns = new String[4][];
            turns[0] = readGrid(in);
            for (int k = 1; k < 4; k++)
                turns[k] = turn(turns[k - 1]);
            String answer = null;
            for (int r = 0; r < board.length && answer == null; r++)
                for (int c = 0; c < board[0].length() && answer == null; c++)
                    for (int k = 0; k < 4 && answer == null; k++)
                        if (fits(board, turns[k], c, r)) answer = c + " " + r + " " + k;
            if (answer == null)
            {
                System.err.println("FirstFit: no place fits the piece; " + placed + " pieces placed.");
                return;
            }
            System.out.println(answer);
            System.out.flush();
            placed++;
        }
    }
}
