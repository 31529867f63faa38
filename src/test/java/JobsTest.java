/*
 * Drives Packing end to end through its command-line options and its real Swing window. Each test
 * builds a Packing from an argument array, acts on the window by finding buttons, sliders or the
 * file chooser by type and text, and triggers them on the event dispatch thread. It then checks
 * the controller's board, filled count and ST, and the view's fields. Placements by a player
 * process happen off the event thread, so tests either join the controller's current runner or
 * poll with waitFor. close() stops the controller before disposing the window.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/** One test a job of ../shared/jobs.md, through Packing as main builds it, with the real window. */
public class JobsTest
{
    /**
     * Command the controller is given as the player executable; the path is relative, so the tests
     * expect the project root as working directory.
     */
    static final String STAND_IN = "java stubs/FirstFit.java";
    /**
     * Assigned by each test and read by close() after it.
     */
    Packing p;

    /**
     * Stopping first keeps a runner from placing or repainting while the window goes away; view is
     * null in -novis runs, hence the check.
     */
    @After
    public void close() throws Exception
    {
        p.controller.stop();
        if (p.view != null) onEdt(p.view::dispose);
    }

    static void onEdt(Runnable r) throws Exception
    {
        // invokeAndWait returns only after the runnable has run on the event thread, so the
        // assertions that follow see its effect.
        SwingUtilities.invokeAndWait(r);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException
    {
        // Polls every 50 ms for up to 400 tries, about 20 seconds, then asserts once more so that
        // a timeout fails the test instead of passing unnoticed.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(done.getAsBoolean());
    }

    /**
     * Depth-first search of the component tree for the first component of the type. A non-null
     * text must also match the button text, and the cast means text may only be given for button
     * types.
     */
    static <T> T find(Container c, Class<T> type, String text)
    {
        for (Component k : c.getComponents())
        {
            if (type.isInstance(k) && (text == null || text.equals(((AbstractButton) k).getText()))) return type.cast(k);
            T t = k instanceof Container ? find((Container) k, type, text) : null;
            if (t != null) return t;
        }
        return null;
    }

    void click(String button) throws Exception
    {
        // A missing button gives null here and a NullPointerException on the event thread, which
        // invokeAndWait rethrows wrapped.
        onEdt(() -> find(p.view, AbstractButton.class, button).doClick());
    }

    /**
     * Counts every character other than '.', so {"X.X", "..X"} gives 3.
     */
    static int covered(String[] grid)
    {
        int n = 0;
        for (String row : grid) n += row.replace(".", "").length();
        return n;
    }

    @Test
    public void opensTheWindowWithTheSeedsBoard()
    {
        // With only a seed the board is expected to be 40 by 40, and the three parameter fields
        // show seed, rows and cols in that order.
        p = new Packing(new String[] {"-seed", "3"});
        assertTrue(p.view.isShowing());
        assertEquals(40, p.controller.board.length);
        assertEquals(40, p.controller.board[0].length);
        assertEquals("3 40 40", p.view.getParam(0) + " " + p.view.getParam(1) + " " + p.view.getParam(2));
        // Disposed here because close() only reaches the last view assigned to p.
        p.view.dispose();
        p = new Packing(new String[] {"-rows", "12", "-cols", "15", "-seed", "7"});
        assertEquals(12, p.controller.board.length);
        assertEquals(15, p.controller.board[0].length);
    }

    @Test
    public void automaticRunPlacesPiecesAndShowsTheExecutablesStandardError() throws Exception
    {
        p = new Packing(new String[] {"-seed", "1", "-speed", "100", "-exec", STAND_IN});
        click("Start Simulation");
        // The run ends when FirstFit finds no place, writes that to its standard error and exits,
        // so joining waits for the whole run.
        p.controller.current.join();
        assertTrue(p.controller.filled > 0);
        // filled must match the occupied cells of the board as tos() renders it.
        assertEquals(covered(p.controller.tos()), p.controller.filled);
        waitFor(() -> p.view.err.getText().contains("FirstFit: no place fits the piece"));
        // A slower pause, then two presses of Start: the second press replaces the run the first
        // one began while it is pausing. The interrupted run must write no "Simulation over" to
        // the error pane.
        onEdt(() -> find(p.view, JSlider.class, null).setValue(23));
        click("Start Simulation");
        waitFor(() -> p.controller.filled > 0);
        click("Start Simulation");
        waitFor(() -> p.controller.filled > 0);
        assertFalse("the first run, pausing, stays out of the second", p.view.err.getText().contains("Simulation over"));
    }

    @Test
    public void stopEndsTheExecutableAtOnce() throws Exception
    {
        // Slider 0 gives an ST of 5000 in the speed test, so a -speed 0 run is pausing when Stop
        // is pressed.
        p = new Packing(new String[] {"-seed", "1", "-speed", "0", "-exec", STAND_IN});
        click("Start Simulation");
        Packing.Controller.Runner runner = p.controller.current;
        waitFor(() -> p.controller.filled > 0);
        click("Stop Simulation");
        // Right after Stop the runner thread may still live, but its process must already be dead;
        // the runner must then end within 10 s without placing more.
        assertTrue(runner.isAlive());
        assertFalse(runner.proc.isAlive());
        int filled = p.controller.filled;
        runner.join(10000);
        assertFalse(runner.isAlive());
        assertEquals(filled, p.controller.filled);
        assertFalse(p.view.err.getText().contains("Simulation over"));
    }

    @Test
    public void generateMapTakesTheSizeFromTheFields() throws Exception
    {
        // A queued task holds the event thread until the latch opens, so the window cannot paint
        // while the constructor runs and the next tryPlace shows a move is accepted before any
        // paint.
        CountDownLatch painting = new CountDownLatch(1);
        SwingUtilities.invokeLater(() -> {
            try { painting.await(); } catch (InterruptedException e) {}
        });
        try
        {
            p = new Packing(new String[] {"-seed", "1"});
            assertTrue("a player's first answer may come before the first paint", p.controller.tryPlace(0, 0, 0, 0));
        }
        finally
        {
            // Released in finally so that a failed assertion never leaves the event thread blocked
            // for later tests.
            painting.countDown();
        }
        onEdt(() -> {
            // params[1] and params[2] are the rows and cols fields, matching the getParam order
            // checked in the first test.
            p.view.params[1].setText("12");
            p.view.params[2].setText("17");
        });
        click("Generate Map");
        assertEquals(12, p.controller.board.length);
        assertEquals(17, p.controller.board[0].length);
        // A new map starts empty, even though a piece was placed before.
        assertEquals(0, p.controller.filled);
        assertEquals(0, covered(p.controller.tos()));
    }

    @Test
    public void newParametersDrawsANewSeedAndShowsItsSize() throws Exception
    {
        p = new Packing(new String[] {"-seed", "3"});
        click("New Parameters and Map");
        assertNotEquals("3", p.view.getParam(0));
        assertEquals(String.valueOf(p.controller.seed), p.view.getParam(0));
        assertEquals(String.valueOf(p.controller.board.length), p.view.getParam(1));
        assertEquals(String.valueOf(p.controller.board[0].length), p.view.getParam(2));
    }

    @Test
    public void selectExecutableTakesTheChosenFile() throws Exception
    {
        p = new Packing(new String[] {"-seed", "1"});
        // invokeLater rather than onEdt, because the chooser's dialog would block an invokeAndWait
        // caller until closed.
        SwingUtilities.invokeLater(() -> find(p.view, AbstractButton.class, "Select Executable").doClick());
        // One-element array because the lambda may only capture effectively final locals but must
        // keep the chooser it finds.
        JFileChooser[] chooser = new JFileChooser[1];
        waitFor(() -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && chooser[0] == null) chooser[0] = find(w, JFileChooser.class, null);
            return chooser[0] != null;
        });
        File stub = new File("stubs/FirstFit.java").getAbsoluteFile();
        onEdt(() -> {
            chooser[0].setSelectedFile(stub);
            chooser[0].approveSelection();
        });
        // The controller is expected to keep the chosen file as its absolute path and show the
        // same text in fileName.
        waitFor(() -> stub.getPath().equals(p.controller.process));
        assertEquals(stub.getPath(), p.view.fileName.getText());
    }

    @Test
    public void speedSliderAndOptionSetThePause() throws Exception
    {
        p = new Packing(new String[] {"-seed", "1", "-speed", "50"});
        // Slider 90 must give ST 10 and slider 0 ST 5000; slider 50 must give back the ST that
        // -speed 50 gave, so option and slider share one mapping.
        int fromOption = p.controller.ST;
        JSlider slider = find(p.view, JSlider.class, null);
        onEdt(() -> slider.setValue(90));
        assertEquals(10, p.controller.ST);
        onEdt(() -> slider.setValue(0));
        assertEquals(5000, p.controller.ST);
        onEdt(() -> slider.setValue(50));
        assertEquals(fromOption, p.controller.ST);
    }

    void release(int button, int col, int row) throws Exception
    {
        Packing.View.Vis sim = p.view.sim;
        // Centre of a cell in pixels: (col × size + size/2 + xoff) × scale. With size 10, xoff 5,
        // scale 2 and col 5 this is (50 + 5 + 5) × 2 = 120.
        int x = (int) ((col * sim.size + sim.size / 2 + sim.xoff) * sim.scale);
        int y = (int) ((row * sim.size + sim.size / 2 + sim.yoff) * sim.scale);
        // A synthetic release sent straight to the view; the button argument decides whether it
        // places (BUTTON1) or turns (BUTTON2) the piece in hand.
        onEdt(() -> sim.dispatchEvent(new MouseEvent(sim, MouseEvent.MOUSE_RELEASED, 0, 0, x, y, 1, false, button)));
    }

    @Test
    public void manualPlayPlacesTurnsAndRefusesByMouse() throws Exception
    {
        p = new Packing(new String[] {"-seed", "1"});
        onEdt(() -> p.view.manual.setSelected(true));
        click("Start Simulation");
        // In manual mode the runner ends after setup and leaves its ManualPlay, whose idx and
        // rotate the test reads.
        p.controller.current.join();
        Packing.ManualPlay man = p.controller.current.man;
        // scale stays 0 until the view has painted, and release() needs it to find pixel
        // positions.
        waitFor(() -> p.view.sim.scale > 0);
        int cells = covered(p.pieces[man.idx]);
        release(MouseEvent.BUTTON1, 5, 5);
        assertEquals(cells, p.controller.filled);
        int bottom = 0, right = 0;
        String[] board = p.controller.tos();
        for (int i = 0; i < board.length; i++)
            if (board[i].contains("X")) right = Math.max(right, board[bottom = i].lastIndexOf('X'));
        assertEquals("cursor on the bottom-right cell", "5 5", bottom + " " + right);
        release(MouseEvent.BUTTON2, 5, 5);
        assertEquals(1, man.rotate);
        // Every cell is set to char 1 so that the next placement is refused; the count and the
        // piece in hand must then stay as they were.
        for (char[] row : p.controller.board) java.util.Arrays.fill(row, (char) 1);
        int inHand = man.idx;
        release(MouseEvent.BUTTON1, 5, 5);
        assertEquals(cells, p.controller.filled);
        assertEquals(inHand, man.idx);
    }

    @Test
    public void headlessRunPrintsTheScore() throws Exception
    {
        // Both streams go to one buffer and are restored in finally, even when a run throws.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        System.setErr(new PrintStream(printed, true));
        try
        {
            p = new Packing(new String[] {"-novis", "-seed", "1", "-exec", STAND_IN});
            p.controller.current.join();
            // -novis without -exec must print a message and start no runner.
            Packing q = new Packing(new String[] {"-novis"});
            assertNull(q.controller.current);
            // The Unix yes command repeats "0 0 9" forever; rotation 9 is out of range, so the run
            // must stop on "Invalid rotation value."
            new Packing(new String[] {"-novis", "-seed", "1", "-exec", "yes 0 0 9"}).controller.current.join();
        }
        finally
        {
            System.setOut(out);
            System.setErr(err);
        }
        String text = printed.toString();
        assertTrue(text, text.contains("rows = 10, cols = 10"));
        assertTrue(text, text.contains("You must specify the executable when using -novis"));
        assertTrue(text, text.contains("Invalid rotation value."));
        Matcher m = Pattern.compile("You filled (\\d+) squares, leaving (\\d+) squares unfilled").matcher(text);
        assertTrue(text, m.find());
        assertTrue(Integer.parseInt(m.group(1)) > 0);
        // Seed 1 gives a 10 by 10 board, so filled and unfilled squares add up to 100.
        assertEquals(100, Integer.parseInt(m.group(1)) + Integer.parseInt(m.group(2)));
    }
}
