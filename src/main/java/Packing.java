/*
 * Runs a packing game in which randomly drawn pieces of four or five cells are placed, one at a
 * time, onto an empty grid, either by an external program or by mouse. Controller holds the board,
 * draws both its size and the piece sequence from one seeded Random, and checks each placement.
 * Its Runner thread starts the program, sends it the grid and the next piece as rows of '.' and
 * 'X', and reads back column, row and rotation until a reply is bad or a placement fails. View and
 * its Vis panel keep the board in an image that tryPlace and tmpPlace update cell by cell, while
 * ManualPlay turns mouse moves into previews and clicks into placements. The -novis option skips
 * the View and reports the score on standard output.
 */
import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Label;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class Packing
{
    Controller controller;
 
    View view;

    /**
     * Names of Controller fields that View shows as text fields, read through getParameter.
     * generate copies the entries after the first back from those fields by reflection, so each
     * name must match an int field exactly.
     */
    String[] paramNames = { "seed", "rows", "cols" };

    /**
     * Static and shared by every Runner: runTest holds it for a whole automatic run, so a Runner
     * started right after stop waits here until the previous run's loop has left.
     */
    static Object runlock = new Object();

    ////-----PACKING STUFF-----
    String[][] pieces = new String[][]
    {
             {
                     "XX",
                     "XX"
             },
             {
                     "XXXX"
             },
             {
                     "XXX",
                     ".X."
             },
             {
                     "XXX",
                     "..X"
             },
             {
                     "XXX",
                     "X.."
             },
             {
                     "XX.",
                     ".XX"
             },
             {
                     ".XX",
                     "XX."
             },
             {
                     "XXXXX"
             },
             {
                     "XXX",
                     "XX."
             },
             {
                     "XXX",
                     ".XX"
             },
             {
                     "XXXX",
                     ".X.."
             },
             {
                     "XXXX",
                     "..X."
             },
             {
                     "XXX",
                     "X.X"
             },
             {
                     "XX.",
                     ".XX",
                     ".X."
             },
             {
                     ".XX",
                     "XX.",
                     "X.."
             },
             {
                     "XXX.",
                     "..XX"
             },
             {
                     ".XXX",
                     "XX.."
             },
             {
                     ".XX",
                     "XX.",
                     ".X."
             },
             {
                     "XXXX",
                     "X..."
             },
             {
                     "XXXX",
                     "...X"
             },
             {
                     "XX.",
                     ".X.",
                     ".XX"
             },
             {
                     ".XX",
                     ".X.",
                     "XX."
             },
             {
                     "X..",
                     "X..",
                     "XXX"
             },
             {
                     "XXX",
                     ".X.",
                     ".X."
             },
             {
                     ".X.",
                     "XXX",
                     ".X."
             },
 };


/**
 * Holds the game state and rules: board size, seeded Random, placed cells and display options.
 * generate builds a fresh board, tryPlace checks and commits a piece, and start and stop manage
 * the single current Runner.
 */
class Controller
{
    
    //-----STATE-----
    java.util.Random random;
    /**
     * Pause in milliseconds after each drawn move of an automatic run; 0 skips the sleep. Set
     * through setPause from the slider or the -speed option.
     */
    int ST = 20;
    /**
     * Slider position from 0 to 100, used only as the slider's starting value.
     */
    int slide = 80;
    int seed;
    /**
     * Set true by runTest and false by stop; the move loop and the stderr reader both end once it
     * is false.
     */
    boolean running;
    boolean novis;
    /**
     * When true, repaintSim never blocks the run to paint each move.
     */
    boolean drop;
    
    /**
     * filled counts occupied cells since the last generate; idx is the piece index of the current
     * automatic turn.
     */
    int rows, cols, filled, idx;
    /**
     * Indexed [row][column]; 0 marks an empty cell, any other value is the placed piece's index
     * plus one, which Vis also uses as its color index.
     */
    char[][] board;
    /**
     * Square board sizes for seeds 1 to 5; seed 3, for example, gives a 40 by 40 board.
     */
    int[] fixed = new int[] {10, 20, 40, 70, 100};
    /**
     * Reason for the last rejected tryPlace, reported by the automatic run.
     */
    String placementError;
    
    /**
     * Command line of the player program; getProcess prefers the View's text field whenever a View
     * exists.
     */
    String process = "Enter your executable and its arguments here";

    
    /**
     * Reseeds the Random from gen_seed and makes an empty board. newSeed true always picks the
     * size itself; false keeps a side already set and, with a View, then takes rows and cols from
     * the text fields. Every piece drawn later comes from this Random, so the same seed gives the
     * same pieces for the same replies.
     */
    public void generate(boolean newSeed, int gen_seed)
    {
        seed = gen_seed;
        random = new java.util.Random(seed);
        
        // Seeds 1 to 5 give a fixed square, e.g. seed 2 gives 20 by 20; any other seed draws each
        // side from 10 to 100, cols first.
        if(newSeed && (gen_seed >= 1) && (gen_seed <=5)){
            cols = fixed[gen_seed-1];
            rows = fixed[gen_seed-1];
        }else if(newSeed){
            cols = 10 + random.nextInt(91);
            rows = 10 + random.nextInt(91);
        }else{
            // Only a side still 0 is drawn, but the else branches consume one draw each, so the
            // Random reaches the same state whether a side was drawn or already set. A seed from 1
            // to 5 still takes its draw before being overridden.
            if(this.cols == 0){
                cols = 10 + random.nextInt(91);
                if((gen_seed >= 1) && (gen_seed <=5)){
                    cols = fixed[gen_seed-1];
                }
            }else{
                random.nextInt(91);
            }
            if(this.rows == 0){
                rows = 10 + random.nextInt(91);
                if((gen_seed >= 1) && (gen_seed <=5)){
                    rows = fixed[gen_seed-1];
                }
            }else{
                random.nextInt(91);
            }
            // With a View, rows and cols are replaced by the text field values parsed as integers;
            // a bad entry prints a stack trace and leaves that field and any after it unchanged.
            if(view!=null){
                try{
                    for(int i=1; i < paramNames.length; i++){
                        Controller.class.getDeclaredField(paramNames[i]).set(this, new Integer(view.getParam(i)));
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
        // The new array is all zeros, so every cell starts empty.
        filled = 0;
        board = new char[rows][cols];
    }

    /**
     * Renders the board as one string per row, '.' for empty and 'X' for filled, the form sent to
     * the player program.
     */
    String[] tos(){
        String[] ans = new String[board.length];
        // One buffer is reused for every row, which works because new String copies the chars;
        // board must have at least one row.
        char[] row = new char[board[0].length];
        for(int i=0; i < ans.length; i++){
            for(int j=0; j<row.length; j++){
                row[j] = board[i][j] == 0 ? '.' : 'X';
            }
            ans[i] = new String(row);
        }
        return ans;
    }
    
    /**
     * Checks and commits piece idx with its top-left corner at column c and row r after rot
     * quarter turns. On any failure it sets placementError and returns false with the board
     * unchanged; on success it writes the cells, adds to filled and draws them unless novis.
     */
    boolean tryPlace(int idx, int c, int r, int rot){
        String[] shape = pieces[idx];
        if(rot < 0 || rot > 3){
            placementError = "Invalid rotation value.";
            return false;
        }
        // Only the lower bounds are checked here; the upper bounds wait until after rotation,
        // since a turn swaps the piece's width and height.
        if(c < 0 || r < 0){
            placementError = "Attempted to place outside of box.";
            return false;
        }
        // Each pass turns the shape a quarter turn counterclockwise: column i, read top to bottom,
        // becomes row width-1-i. For example "XXX","..X" becomes "XX","X.","X.". This relies on
        // every row of a shape having the same length.
        while(rot > 0){
             String[] turned = new String[shape[0].length()];
             for(int i = 0; i < shape[0].length(); i++){
                 turned[shape[0].length()-i-1] = "";
                 for(int j = 0; j < shape.length; j++)
                     turned[shape[0].length()-i-1] += shape[j].charAt(i);
             }
             shape=turned;
             rot--;
        }
        // E.g. the five-cell straight piece turned once is 5 tall, so on a 10-row board r = 6
        // fails, as 5 + 6 > 10.
        if((shape.length + r > rows) || (shape[0].length() + c > cols)){
            placementError = "Attempted to place outside of box.";
            return false;
        }
        // All cells are checked before any is written, so a rejected placement never leaves part
        // of a piece on the board.
        for(int i=0; i<shape.length; i++){
            for(int j=0; j<shape[i].length(); j++){
                if(shape[i].charAt(j) == 'X'){
                    if(board[r+i][c+j] > 0){
                        placementError = "Placement causes an overlap.";
                        return false;
                    }
                }
            }
        }
        for(int i=0; i<shape.length; i++){
            for(int j=0; j<shape[i].length(); j++){
                if(shape[i].charAt(j) == 'X'){
                    // Stored as idx + 1 so that 0 still means empty.
                    board[r+i][c+j] = (char)(idx+1);
                    filled++;
                    if(!novis){
                        view.sim.update(r+i, c+j, idx+1, false);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Draws or erases a preview of piece idx in the View only; board and filled are untouched.
     * replaceVal of 0 or more draws the rotated shape translucent, while a negative value repaints
     * those cells from the board, which erases an earlier preview drawn at the same place and
     * rotation.
     */
    void tmpPlace(int idx, int c, int r, int rot, int replaceVal){
        String[] shape = pieces[idx];
        while(rot > 0){
             String[] turned = new String[shape[0].length()];
             for(int i = 0; i < shape[0].length(); i++){
                 turned[shape[0].length()-i-1] = "";
                 for(int j = 0; j < shape.length; j++)
                     turned[shape[0].length()-i-1] += shape[j].charAt(i);
             }
             shape=turned;
             rot--;
        }
        for(int i=0; i<shape.length; i++){
            for(int j=0; j<shape[i].length(); j++){
                if(shape[i].charAt(j) == 'X'){
                    // The preview has no bounds check, since ManualPlay can put it partly or
                    // wholly off the board; the erase branch below skips such cells instead.
                    if(replaceVal>=0)
                        view.sim.update(r+i, c+j, replaceVal+1, true);
                    else if((r+i) >= 0 && (r+i) < board.length && (c+j) >= 0 && (c+j) < board[0].length)
                        view.sim.update(r+i, c+j, board[r+i][c+j], false);    
                    //else do nothing and leave the position blank
                }
            }
        }
    }

    /**
     * One game against the player program, or the setup of manual play. Controller.current names
     * the Runner whose loop may keep going, so starting another one replaces it.
     */
    class Runner extends Thread
    {

        InputStream stderr;
        DataOutputStream send;
        Process proc;
        BufferedReader input;
        /**
         * When true, the whole board goes out before every piece; when false, only the dimensions
         * are sent once before the first piece.
         */
        boolean sendboard = true;
        /**
         * Set when run chose manual play, so stop knows to remove the mouse listeners rather than
         * kill a process.
         */
        boolean manual = false;
        ManualPlay man;
        /**
         * Shutdown hook that destroys the child if the JVM exits mid-run; run removes it once the
         * run ends.
         */
        Thread hook;
        
        /**
         * Writes a grid as a header line of row count and width followed by its rows. The piece
         * "XXX",".X." goes out as "2 3", "XXX", ".X.", each on its own line. a must have at least
         * one row.
         */
        void send(String[] a) throws IOException
        {
            StringBuffer ans = new StringBuffer();
            ans.append(a.length).append(' ');
            ans.append(a[0].length()).append('\n');
            for (int i = 0; i < a.length; i++)
            	ans.append(a[i]).append('\n');
            send.write(ans.toString().getBytes());
            send.flush();
        }

        void sendBoard() throws IOException
        {
            send(tos());
        }

        /**
         * Reads the player's reply as three integers, which may span lines and may follow blank
         * lines. Returns null at end of output.
         */
        int[] getLine() throws IOException
        {
            try
            {
                String line = input.readLine();
                if (line == null) return null;
                StringTokenizer st = new StringTokenizer(line);
                while (!st.hasMoreTokens())
                {
                    line = input.readLine();
                    if (line == null) return null;
                    st = new StringTokenizer(line);
                }

                
                int[] ans = new int[3];
                for (int i = 0; i < ans.length; i++)
                {
                    while (!st.hasMoreTokens())
                    {
                        line = input.readLine();
                        if (line == null) return null;
                        st = new StringTokenizer(line);
                    }
                    ans[i] = Integer.parseInt(st.nextToken());
                }
                
                return ans;
            }
            catch (NumberFormatException e)
            {
                // A non-integer token gives no array of length 3, which the caller reports.
                return new int[0];
            }
            catch (Exception e)
            {
            }
            // Also reached on a read error. The caller treats this like end of output and stops
            // without a message.
            return null;

        }

        /**
         * Either installs ManualPlay on the board panel and returns at once, leaving play to mouse
         * events, or runs the automatic game and then kills the child.
         */
        public void run()
        {

            if (!novis && Packing.this.view.manual.isSelected())
            {
                manual = true;

                man = new ManualPlay();

                view.sim.addMouseListener(man);
                view.sim.addMouseMotionListener(man);
            }
            else
            {

                runTest();
                if (proc != null) proc.destroy();
                // The child is gone, so its hook goes too. Fails quietly if none was added or the
                // JVM is already shutting down.
                try
                {
                    Runtime.getRuntime().removeShutdownHook(hook);
                }
                catch (Exception e)
                {
                }
            }
        }

        public void runTest()
        {
            // Set before waiting for runlock; an older Runner still looping is ended by the
            // current check, not by this flag.
            controller.running = true;
            try
            {

                synchronized (runlock)
                {
                    // Runtime.exec with one string splits the command on whitespace into program
                    // and arguments, with no quoting.
                    proc = Runtime.getRuntime().exec(getProcess());

                    input = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                    stderr = proc.getErrorStream();
                    send = new DataOutputStream(proc.getOutputStream());
                    Runtime.getRuntime().addShutdownHook(hook = new Thread(new Runnable()
                    {
                        public void run()
                        {
                            proc.destroy();
                        }
                    }));

                    // Copies the child's standard error to the messages in chunks of up to 50000
                    // bytes until the stream ends or the run stops, then adds a newline. It runs
                    // beside the move loop, so its output can interleave with game messages.
                    new Thread(new Runnable()
                    {
                        public void run()
                        {
                            try
                            {
                            	byte[] b = new byte[50000];
                                int cur;
                                while ((cur = stderr.read(b)) > 0 && controller.running)
                                    controller.addMessage(new String(b, 0, cur));
                                controller.addMessage("\n");

                            }
                            catch (Exception e1)
                            {
                            }
                        }
                    }).start();

                    if (!sendboard)
                    {
                    	send.write((rows + " " + cols + "\n").getBytes());
                        send.flush();
                    }

                    
                    // Both checks are needed: running is shared and a newer Runner sets it true
                    // again, so current == this is what ends an older loop once it has been
                    // replaced.
                    while (controller.running && controller.current == this)
                    {
                        if (sendboard) sendBoard();
                        // Pieces are drawn uniformly from all shapes and sent unrotated; the
                        // player chooses the rotation.
                        idx = random.nextInt(pieces.length);

                        send(pieces[idx]);

                        // The reply is column, row, rotation, in that order; e.g. "3 0 1" puts the
                        // piece at column 3, row 0 after one quarter turn.
                        int[] r = getLine();
                        if (r == null) break;

                        if (r.length != 3)
                        {
                            addMessage("Your output was not a properly formatted array of length 3.\n");
                            break;
                        }
                        if (!tryPlace(idx, r[0], r[1], r[2]))
                        {
                            addMessage(placementError + "\n");
                            break;
                        }
                        // Only in visual mode: the run waits for the paint, unless drop is set,
                        // then sleeps ST milliseconds.
                        if (!novis)
                        {
                            view.repaintSim(true);
                            if (ST != 0) Thread.sleep(ST);
                        }
                    }
                    // E.g. on a 10 by 10 board with 37 cells filled this reports 63 unfilled.
                    if (novis)
                    {
                        addMessage("You filled " + filled + " squares, leaving " + ((rows * cols) - filled) + " squares unfilled\n");
                    }
                }
            }
            catch (IOException e)
            {
                // Reached when sending to the child fails, for instance after it has exited or
                // been destroyed by stop; read failures end the loop through getLine instead.
                addMessage("Simulation over because communication between the visualizer and your process ended.\n");
                addMessage(e.getMessage() + "\n");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    Runner current;

    /**
     * Clears the message area and runs a new Runner; the shown callers call generate first, so the
     * board and Random are fresh.
     */
    void start()
    {
        if (view != null) view.err.setText("");

        current = new Runner();
        current.start();
    }

    /**
     * Ends the current game: clears running, removes the manual-play listeners or kills the child
     * and waits for it, then forgets the Runner. With no Runner, only running is cleared.
     */
    void stop()
    {
        running = false;
        if (current != null)
        {
            if (current.manual) // stop manual play
            {
                view.sim.removeMouseListener(current.man);
                view.sim.removeMouseMotionListener(current.man);
            }
            else
            // stop automatic play
            {
                try
                {
                    if (current.proc != null)
                    {
                    	current.proc.destroy();
                    	// Waiting for exit means the old child is gone before a caller goes on to
                    	// start another.
                    	current.proc.waitFor();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            current = null;
        }
    }

    /**
     * Next value of the game's Random, any int including negatives; View uses it as a fresh seed.
     */
    public int newSeed()
    {
        return random.nextInt();
    }

    public void setSeed(int s)
    {
        seed = s;
    }

    public int getSeed()
    {
        return seed;
    }

    /**
     * Reads any Controller field by name through reflection and returns it as text, or "ERR" if
     * there is no such field.
     */
    public String getParameter(String s)
    {
        try
        {
            return Controller.class.getDeclaredField(s).get(this).toString();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return "ERR";
    }

    /**
     * Sets an int field by name; a value that is not an integer, or an unknown name, only prints a
     * stack trace.
     */
    public void setParameter(String s, String v)
    {
        try
        {
            Controller.class.getDeclaredField(s).set(this, Integer.parseInt(v));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public int getSlide()
    {
        return slide;
    }

    public void setSlide(int s)
    {
        slide = s;
    }

    public void setPause(int a)
    {
        ST = a;
    }

	/**
	 * Messages go to standard output in -novis mode and to the View's message area otherwise.
	 */
	public void addMessage(String s) {
		if (novis)
			System.out.print(s);
		else
			view.addMessage(s);
	}

	public void addFatalError(String s) {
		addMessage(s);
		
	}

    public boolean drop()
    {
        return drop;
    }
    
    public void setDrop(boolean b)
    {
        drop = b;
    }
}

    /**
     * With a View, the text field wins over controller.process, so a command typed there takes
     * effect at the next start.
     */
    public String getProcess()
    {
        if(view!=null)
            return view.fileName.getText();
        return controller.process;
    }
    
    public void setProcess(String s)
    {
        controller.process = s;
        if(view!=null)
            view.fileName.setText(s);
    }
    
	public static void main(String[] args)
    {
        new Packing(args);
    }

    /**
     * Main window: speed slider, board panel above a message area, parameter fields, buttons and
     * executable chooser. Closing it stops the game and exits the JVM.
     */
    class View extends JFrame implements WindowListener, ChangeListener
    {

		public void windowActivated(WindowEvent event) {}
		public void windowDeactivated(WindowEvent event) {}
		public void windowOpened(WindowEvent event) {}
		public void windowClosing(WindowEvent event)
		{
			controller.stop();
			System.exit(0);
		}

		public void windowClosed(WindowEvent event) {}
		public void windowIconified(WindowEvent event) {}
		public void windowDeiconified(WindowEvent event) {}

        
        /**
         * Board panel. Cells are drawn once into the image bi, size pixels per cell, and paint
         * scales that image to the panel; x and y map mouse pixels back to cells with the same
         * scale and offsets.
         */
        class Vis extends JPanel
        {
            
            //controls color scheme here
            Color[] cs = new Color[26];
            /**
             * Side of one cell in image pixels.
             */
            int size = 12;
            Vis(){
                cs[0] = Color.white;
                cs[1] = Color.blue;
                cs[2] = Color.red;
                cs[3] = Color.green;
                cs[4] = Color.black;
                cs[5] = Color.cyan;
                cs[6] = Color.yellow;
                cs[7] = Color.magenta;
                java.util.Random random = new java.util.Random(33);
                // Colors 8 to 25 come from a Random with a fixed seed, so the palette is the same
                // every run. Each channel is 0, 51, ..., 255, and a draw whose three steps sum to
                // 10 or more is retried by undoing the increment, which keeps out the brightest
                // colors.
                for(int i=8; i < cs.length; i++){
                    int a = random.nextInt(6);
                    int b = random.nextInt(6);
                    int c = random.nextInt(6);
                    if(a+b+c >= 10){
                        i--;
                    }else{
                        cs[i] = new Color(a*51, b*51, c*51);
                    }
                }
            }
            BufferedImage bi = null;
            double scale;
            double xoff, yoff;
            /**
             * Converts a panel x pixel to a board column with the scale and offset from the last
             * paint. E.g. with scale 2 and xoff 50, pixel 200 gives 200/2 - 50 = 50, and 50/12
             * truncates to column 4. The cast truncates toward zero, so points less than one cell
             * left of the board also give 0.
             */
            public int x(int a)
            {
                return (int) (((a/scale) - xoff) / size);    
            }
            
            public int y(int a)
            {                
                return (int) (((a/scale) - yoff) / size);
            }
            /**
             * Paints the whole panel from bi; the scale and offsets set here are the ones x and y
             * use, so mouse mapping follows the latest paint.
             */
            public void paint(Graphics g2)
            {
                if(bi==null) rebuffer();

                
                Graphics2D g = (Graphics2D) g2;
                
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setColor(Color.white);
                g.fillRect(0,0,getWidth(),getHeight());
                // Scale is snapped so cells keep whole sizes: above 1 it is truncated, e.g. 2.7
                // becomes 2; otherwise it becomes the largest 1/i strictly below it, e.g. 0.4
                // becomes 1/3.
                scale = Math.min(getWidth()/(double)bi.getWidth(), getHeight()/(double)bi.getHeight());
                if(scale > 1) scale = (int) scale;
                else{
                    for(int i=1; true; i++){
                        if(scale > 1/(double)i){
                            scale = 1/(double)i;
                            break;
                        }
                    }
                }
                
                // Offsets are in image pixels and center the image: a 600 pixel wide image at
                // scale 1/2 in an 800 pixel panel gives (800 - 300) / 2 / 0.5 = 500.
                xoff = ((getWidth()-scale*bi.getWidth())/2)/scale; 
                yoff = ((getHeight()-scale*bi.getHeight())/2)/scale;
                // at this point, xoff, yoff, and scale are good factors to use when drawing the scaled image and use the mouse coordinates
                AffineTransform at = new AffineTransform();
                // Scale then translate means an image point p lands at scale * (p + offset), the
                // inverse of what x and y compute.
                at.scale(scale, scale);
                at.translate(xoff, yoff);
                AffineTransformOp atOp = new AffineTransformOp(at, AffineTransformOp.TYPE_BILINEAR);
                AffineTransform a = g.getTransform();
                g.drawImage(bi, atOp, 0, 0);
                g.setTransform(a); 
                
                g.setFont(new java.awt.Font(g.getFont().getName(),
                            java.awt.Font.PLAIN,
                            40));
                FontMetrics f = g.getFontMetrics();
                int hei = f.getAscent();
                // Score shown as filled cells over total cells, e.g. "37 / 100".
                String score = controller.filled + " / " + (controller.rows*controller.cols);
                int wid = f.stringWidth(score);
                g.setColor(Color.black);
                g.drawString(score, 0, hei);
            }
            /**
             * Draws the cell at row i, column j into bi with color index color and a bevelled
             * border of translucent outlines. disalpha draws the translucent black preview with
             * light and dark outlines swapped; the normal case fills at full opacity, which is
             * what lets tmpPlace erase a preview.
             */
            public void update(int i, int j, int color, boolean disalpha){
                //draw a cell
                int rule = AlphaComposite.SRC_OVER;
                float alpha = 1f;

                Color brightOutline = Color.white;
                Color darkOutline = Color.black;
                if(disalpha){
                    alpha = 0.6f;
                    brightOutline = Color.black;
                    darkOutline = Color.white;
                }
                Graphics2D bG = (Graphics2D) bi.getGraphics();
                bG.setComposite(AlphaComposite.getInstance(rule, alpha));
                bG.setColor(disalpha ? Color.black : cs[color]);
                bG.fillRect(j*size,i*size,size,size);
                alpha = 0.33f;
                bG.setComposite(AlphaComposite.getInstance(rule, alpha));
                bG.setColor(brightOutline);
                bG.drawRect(j*size+2,i*size+2,size-2,size-2);
                bG.setColor(darkOutline);
                bG.drawRect(j*size,i*size,size-2,size-2);
                alpha = 0.66f;
                bG.setComposite(AlphaComposite.getInstance(rule, alpha));
                bG.setColor(brightOutline);
                bG.drawRect(j*size+1,i*size+1,size-1,size-1);
                bG.setColor(darkOutline);
                bG.drawRect(j*size,i*size,size-1,size-1);
                bG.setComposite(AlphaComposite.getInstance(rule, 1));
                bG.setColor(Color.gray);
                bG.drawRect(j*size,i*size,size,size);
            }
            /**
             * Creates bi sized for the current board and draws every cell empty with the same
             * border as update. Needed again whenever rows or cols change, since bi's size is
             * fixed when it is made.
             */
            public void rebuffer(){
                //Since you can pass the alpha value into the graphics context
                // we can trivially do alpha effects on individual grid colors
                
                bi = new BufferedImage(size*controller.cols, size*controller.rows, BufferedImage.TYPE_INT_RGB);
                Graphics2D bG = (Graphics2D) bi.getGraphics();
                bG.setColor(Color.white);
                bG.fillRect(0,0,getWidth(),getHeight());
                int rule = AlphaComposite.SRC_OVER;
                float alpha = 1f;
                //background
                bG.setComposite(AlphaComposite.getInstance(rule, alpha));
                for(int i=0; i < controller.rows; i++){
                    for(int j=0; j < controller.cols; j++){
                        bG.setColor(cs[0]);
                        bG.fillRect(j*size,i*size,size,size);
                    }
                }
                alpha = .33f;
                //outer 1st line 
                bG.setComposite(AlphaComposite.getInstance(rule, alpha));
                for(int i=0; i < controller.rows; i++){
                    for(int j=0; j < controller.cols; j++){
                        bG.setColor(Color.white);
                        bG.drawRect(j*size+2,i*size+2,size-2,size-2);
                        bG.setColor(Color.black);
                        bG.drawRect(j*size,i*size,size-2,size-2);
                    }
                }
                alpha = .66f;
                //outer 2nd line
                bG.setComposite(AlphaComposite.getInstance(rule, alpha));
                for(int i=0; i < controller.rows; i++){
                    for(int j=0; j < controller.cols; j++){
                        bG.setColor(Color.white);
                        bG.drawRect(j*size+1,i*size+1,size-1,size-1);
                        bG.setColor(Color.black);
                        bG.drawRect(j*size,i*size,size-1,size-1);
                    }
                }
                alpha = 1f;
                //outer 3rd line
                bG.setComposite(AlphaComposite.getInstance(rule, alpha));
                for(int i=0; i < controller.rows; i++){
                    for(int j=0; j < controller.cols; j++){
                        bG.setColor(Color.gray);
                        bG.drawRect(j*size,i*size,size,size);
                    }
                }
            }
        }
        

        /**
         * Builds the window. controller must already exist and hold a board, as the slider,
         * parameter fields and board image read from it.
         */
        public View(int height)
        {

            JSlider slide = new JSlider(0, 0, 100, controller.getSlide());
            slide.addChangeListener(this);
        
            slide.setMajorTickSpacing(20);
            slide.setMinorTickSpacing(5);
            slide.setPaintTicks(true);
            slide.setPaintLabels(true);
            slide.setBorder(BorderFactory.createEmptyBorder(0,0,10,0));

            sim = new Vis();
            // The buffer exists before the window shows, since a player may answer before the
            // first paint.
            sim.rebuffer();
          
            err = new JTextArea("Standard Error from your program, as well as other messages will appear here");
            scroll = new JScrollPane(err);
            JSplitPane sPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, sim, scroll);
            // Places the divider 300 pixels above the given window height, giving the space above
            // it to the board panel.
            sPane.setDividerLocation(height - 300);

            JPanel sliderPane = new JPanel();
            sliderPane.setLayout(new BoxLayout(sliderPane, BoxLayout.PAGE_AXIS));
            JLabel l = new JLabel("Speed");
            l.setAlignmentX(Component.CENTER_ALIGNMENT);
            sPane.setAlignmentX(Component.CENTER_ALIGNMENT);
            sliderPane.add(l);
            sliderPane.add(slide);

            err.setEditable(false);

            JPanel buttonPanelA = new JPanel();
            buttonPanelA.setLayout(new BoxLayout(buttonPanelA, BoxLayout.LINE_AXIS));
            JPanel buttonPanelB = new JPanel();
            buttonPanelB.setLayout(new BoxLayout(buttonPanelB, BoxLayout.LINE_AXIS));

            // One field per entry of paramNames, filled with the Controller's current values.
            params = new JTextField[paramNames.length];
            for (int i = 0; i < paramNames.length; i++)
            {
                params[i] = new JTextField(controller.getParameter(paramNames[i]));
                // With three names, 3 / 2 is 1, so seed and rows go in the first row of fields and
                // cols in the second, next to the checkbox.
                if(i<=(params.length)/2){
                    buttonPanelA.add(new Label(paramNames[i] + ": "));
                    buttonPanelA.add(params[i]);
                }else{
                    buttonPanelB.add(new Label(paramNames[i] + ": "));
                    buttonPanelB.add(params[i]);
                }
            }
            manual = new JCheckBox("Manual Play");
            buttonPanelB.add(manual);
            buttonPanelA.setAlignmentX(Component.CENTER_ALIGNMENT);
            buttonPanelB.setAlignmentX(Component.CENTER_ALIGNMENT);

            JPanel buttonPanelC = new JPanel();
            buttonPanelC.setLayout(new BoxLayout(buttonPanelC, BoxLayout.LINE_AXIS));
            JButton generate = new JButton("Generate Map");
            JButton newP = new JButton("New Parameters and Map");
            JButton startSim = new JButton("Start Simulation");
            JButton stop = new JButton("Stop Simulation");
            buttonPanelC.add(generate);
            buttonPanelC.add(newP);
            buttonPanelC.add(startSim);
            buttonPanelC.add(stop);
            // Rebuilds the board from the typed seed, with rows and cols taken from their fields,
            // and redraws it empty.
            generate.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent event){
                    controller.stop();
                    controller.generate(false, Integer.parseInt(params[0].getText()));
                    sim.bi = null;
                    sim.rebuffer();
                    repaintSim(false);
                }
            });
            // If the seed field still holds the current seed, it is replaced by a new random one;
            // either way the size is drawn from the seed alone and the size fields are refreshed
            // to match.
            newP.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e){
                    controller.stop();
                    if(controller.getSeed() == Integer.parseInt(params[0].getText())){
                        //seed unchanged: draw a new random seed first
                        params[0].setText(String.valueOf(controller.newSeed()));
                        controller.generate(true, Integer.parseInt(params[0].getText()));
                                
                    }else{
                        //generate a new board from the entered seed
                        controller.generate(true, Integer.parseInt(params[0].getText()));
                    }
                            
                    for(int i=1; i<params.length; i++){
                        params[i].setText(controller.getParameter(paramNames[i]));     
                    }
                    sim.bi = null;
                    sim.rebuffer();
                    repaintSim(false);
                }
            });
            // Stops any game, then regenerates from the fields before starting, so each simulation
            // begins on an empty board with the piece sequence of its seed.
            startSim.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent event){
                    controller.stop();
                    try{
                        //give the old process a moment to terminate
                        Thread.sleep(20);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    controller.generate(false, Integer.parseInt(params[0].getText()));
                    sim.bi = null;
                    sim.rebuffer();
                    repaintSim(false);
                    controller.start();
                }
            });
            stop.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e){
                    controller.stop();
                }
            });
            JPanel process = new JPanel();
            JButton selFile = new JButton("Select Executable");
            fileName = new JTextField(controller.process);
            process.add(selFile);
            process.add(fileName);
            process.setLayout(new BoxLayout(process, BoxLayout.LINE_AXIS));
            // Sets both the text field and controller.process to the chosen path.
            selFile.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e){
                    JFileChooser jfc = new JFileChooser();
                    if(jfc.showOpenDialog(View.this) == JFileChooser.APPROVE_OPTION){
                        fileName.setText(jfc.getSelectedFile().getPath());
                        controller.process = jfc.getSelectedFile().getPath();
                    }
                }
            });
            JPanel southPanel = new JPanel();
            southPanel.setLayout(new BoxLayout(southPanel,BoxLayout.PAGE_AXIS));
            southPanel.add(buttonPanelA);
            southPanel.add(buttonPanelB);
            southPanel.add(buttonPanelC);
            southPanel.add(process);
            this.add(sliderPane, BorderLayout.NORTH);
            this.add(sPane, BorderLayout.CENTER);
            this.add(southPanel, BorderLayout.SOUTH);
            

            this.addWindowListener(this);
        }

        JTextArea err;
        JTextField fileName;
        JScrollPane scroll;
        Vis sim;
        JTextField[] params;
        JCheckBox manual;

        /**
         * Maps slider value v to a pause: from 80 up it is 100 - v ms, e.g. 90 gives 10; below 80
         * it falls off exponentially from 5000 ms at 0, reaching about 21 ms at 79.
         */
        public void stateChanged(ChangeEvent e)
        {
            JSlider s = (JSlider) e.getSource();
            if (s.getValue() >= 80)
                controller.setPause(100 - s.getValue());
            else
                controller.setPause((int) (5000 * Math.pow(0.9333096363135965, s.getValue())));
        }

        int position;

        /**
         * Appends to the message area, following new text only while the scroll bar sits at the
         * bottom or where this method last put it. position records that spot, and -1 marks that
         * the user has scrolled away.
         */
        void addMessage(final String s)
        {
            final JScrollBar sb = scroll.getVerticalScrollBar();
            if (!sb.getValueIsAdjusting() && ((sb.getValue() + sb.getVisibleAmount() == sb.getMaximum()) || sb
                    .getValue() == position))
            {
                Runnable r = new Runnable()
                {
                    public void run()
                    {
                        err.append(s);
                        sb.setValue(position = sb.getMaximum() - sb.getVisibleAmount());
                    }
                };
                try
                {
                    // Waits for the event thread to append and scroll, so the calling thread
                    // pauses until then.
                    SwingUtilities.invokeAndWait(r);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                // The user has scrolled away or is dragging, so text is appended without moving
                // the view.
                position = -1;
                err.append(s);
            }

        }

        /**
         * Repaints the board panel. With wait true and drop off, the caller blocks until the panel
         * is painted, so each move of an automatic run is shown; otherwise Swing may merge repaint
         * requests and skip intermediate states.
         */
        void repaintSim(boolean wait)
        {
            Runnable r = new Runnable()
            {
                public void run()
                {
                    sim.paintImmediately(0,0,sim.getWidth(),sim.getHeight());
                }
            };
            if (wait && !controller.drop())
            {
                try
                {
                    SwingUtilities.invokeAndWait(r);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else
                sim.repaint();
        }

        /**
         * Text of field i, in paramNames order.
         */
        public String getParam(int i){
            return params[i].getText();
        }
    }

    /**
     * Mouse control for manual play: the piece in hand follows the cursor as a translucent
     * preview, the left button places it, the middle and right buttons turn it. Pieces come from
     * controller.random, so they follow the seed's sequence.
     */
    class ManualPlay implements MouseMotionListener, MouseListener
    {
        /**
         * idx and rotate describe the piece in hand; px, py and prevRotate record where its
         * preview was last drawn, so it can be erased.
         */
        int idx, rotate, px, py, prevRotate;

        /**
         * Column of the piece's left edge such that the cursor cell is its rightmost column; an
         * odd rotation swaps width and height. E.g. "XXXX" unrotated under column 10 starts at 10
         * - 4 + 1 = 7.
         */
        int x(MouseEvent e)
        {
            if (rotate % 2 == 0)
                return view.sim.x(e.getX()) - pieces[idx][0].length() + 1;
            return view.sim.x(e.getX()) - pieces[idx].length + 1;
        }

        /**
         * Row of the piece's top edge such that the cursor cell is its bottom row.
         */
        int y(MouseEvent e)
        {
            if (rotate % 2 == 1)
                return view.sim.y(e.getY()) - pieces[idx][0].length() + 1;
            return view.sim.y(e.getY()) - pieces[idx].length + 1;
        }

        /**
         * Redraws the preview only when position or rotation changed: the old preview is first
         * erased from the board values, then the new one drawn.
         */
        private void move(int x, int y)
        {
            if (x != px || y != py || rotate != prevRotate)
            {
                controller.tmpPlace(idx, px, py, prevRotate, -1);
                px = x;
                py = y;
                prevRotate = rotate;
                controller.tmpPlace(idx, px, py, prevRotate, idx);

                view.repaintSim(false);
            }
        }

        public void mouseMoved(MouseEvent e)
        {
            move(x(e), y(e));
        }

        public void mouseDragged(MouseEvent e)
        {
            move(x(e), y(e));
        }

        public void mouseClicked(MouseEvent e)
        {
        }

        public void mouseEntered(MouseEvent e)
        {
        }

        public void mouseExited(MouseEvent e)
        {
        }

        public void mousePressed(MouseEvent e)
        {
        }

        /**
         * A left click tries to place the piece under the cursor; a rejected placement shows no
         * message and keeps the same piece. Middle and right clicks turn the piece and redraw the
         * preview.
         */
        public void mouseReleased(MouseEvent e)
        {

            if (e.getButton() == MouseEvent.BUTTON1)
            {
                if (controller.tryPlace(idx, x(e), y(e), rotate)) idx = controller.random.nextInt(pieces.length);
                view.repaintSim(false);
            }
            else if (e.getButton() == MouseEvent.BUTTON2)
            {
                rotate = (rotate + 1) % 4;
                move(x(e), y(e));
            }
            else if (e.getButton() == MouseEvent.BUTTON3)
            {
                // Adding 3 modulo 4 turns one step back without a negative result, e.g. 0 becomes
                // 3.
                rotate = (rotate + 3) % 4;
                move(x(e), y(e));
            }
        }
        /**
         * Draws the first piece; px, py and prevRotate start at 0.
         */
        public ManualPlay()
        {
            idx = controller.random.nextInt(pieces.length);
            rotate = 0;
        }
    }

    /**
     * Parses the options, builds the board and, unless -novis, the window, then starts a run if
     * -go or -novis was given. An option's value is taken from the next argument, and any other
     * "-name value" pair sets the Controller field of that name.
     */
    public Packing(String[] args)
    {
        int w = 1000, h = 1000;
        boolean run = false;
        boolean runGiven = false;
        controller = new Controller();
        for (int i = 0; i < args.length; i++)
        {
            if (args[i].equals("-exec"))
            {
                runGiven = true;
                // -exec takes the whole command as one argument; it is split on whitespace when
                // run.
                setProcess(args[++i]);
            }
            else if(args[i].equals("-drop"))
            {
                controller.setDrop(true);
            }
            else if (args[i].equals("-go"))
                run = true;
            else if (args[i].equals("-novis"))
            	run = controller.novis = true;
            else if (args[i].equals("-width"))
                w = Integer.parseInt(args[++i]);
            else if (args[i].equals("-height"))
                h = Integer.parseInt(args[++i]);
            else if (args[i].equals("-speed"))
            {
                // Same mapping as the slider: -speed 90 gives a 10 ms pause and -speed 0 gives
                // 5000 ms.
                int pc = Integer.parseInt(args[++i]);
                controller.setSlide(pc);
                if (pc >= 80)
                    controller.setPause(100 - pc);
                else
                    controller.setPause((int) (5000 * Math.pow(0.9333096363135965, pc)));
            }
            else if(args[i].startsWith("-"))
            {
                //set the given game parameter by name
                String paramName = args[i].substring(1);
                String paramValue = args[++i];

                try{
                    // E.g. -seed 3 or -rows 50; an unknown name or non-integer value prints a
                    // message and returns before any board or window is made.
                    Controller.class.getDeclaredField(paramName).set(controller, new Integer(paramValue));
                }catch(Exception e){
                    System.err.println("Invalid parameters");
                    return;
                }
            }
        }
        
        // In -novis mode there is no window to type a command into, so -exec is required.
        if(controller.novis && !runGiven){
            System.err.println("You must specify the executable when using -novis");
            return;
        }
        // View is still null here, so the size comes from the seed or from -rows and -cols, not
        // from text fields.
        controller.generate(false, controller.getSeed());
        if (!controller.novis)
        {
            view = new View(h);

            view.setSize(w, h);
            view.setVisible(true);
        }
        else{
            System.out.println("rows = " + controller.rows + ", cols = " + controller.cols);
        }
        // -novis also sets run, so a headless game always starts.
        if (run) controller.start();
    }
}
