/*
 * Reads FITS camera frames into a float[row][column][4] array and shows them in a Swing window,
 * scaled by the sliders of a histogram window. The user can step through a file list, shift frames
 * into line and average them into a combined image, mark rectangles that measure star magnitudes,
 * and match those stars against the visible stars of the StarMap parent. Loading a file means
 * constructing a FitsFile: its constructor reads pixels through getImage, sets the histogram
 * range, assigns itself to currentFile and calls loadImage. loadImage rebuilds the display image
 * bi and the histogram counts, and paint then draws bi and the squares. Nearly all state
 * (currentImage, combinedImage, visibleImage, magSquares, files, iFile) lives in fields shared by
 * the inner classes and listeners, so every action reads and writes the same image and square
 * list.
 */
package Neptune.astronomy;

import Neptune.io.LimitedPrintStream;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.filechooser.FileFilter;

/**
 * Frame for viewing, combining and measuring FITS camera images.
 */
class PeveyFits extends JFrame implements Serializable {

    /**
     * Added to every magnitude that Square.findMagnitude returns and changed only through the
     * dialog at the end of identify; being static, it is shared by every PeveyFits instance in the
     * JVM.
     */
    static double magnitudeCorrection = 0.;

    /**
     * Catalogue star pairs, and later triples and quadruples, that identify accepts as matches for
     * the marked squares; identify clears it before each search and "Clear ALL" clears it too.
     */
    Vector<Candidate> candidates = new Vector<Candidate>();
    /**
     * Hold the large negative starting values until compareFirstTwo maps the averaged rotation
     * centre through TR and stores the result here.
     */
    double raPolar = -9999999., decPolar = -9999999.;
    /**
     * While true, a rectangle dragged on the screen also adds a copy of its square with fileNumber
     * -1, so the copy shows on the combined image as well as on the file it was drawn on;
     * compareFirstTwo sets it and clears it when it finishes.
     */
    boolean comparingFirstTwo = false;
    /**
     * The files picked in the last Open dialog, sorted in place by order before they are appended
     * to files.
     */
    File tFiles[];

    /**
     * Records the iFile index of each frame folded into combinedImage, with nCombined as the
     * count; the array holds 100 entries, so a 101st addToCombined throws
     * ArrayIndexOutOfBoundsException.
     */
    int combinedFiles[] = new int[100];
    int nCombined = 0;
    /**
     * loadImage re-reads the header for exposure time and date only when this equals FTS, and the
     * FitsFile constructor sets it only for names ending in fts or fit.
     */
    int fileType;
    static int PVF = 0;
    static int FTS = 1;
    static int BMP = 2;

    /**
     * Holds a catalogue star index with a magnitude and three values; realign reads num to index
     * parent.stars and logs z of the first entry as the sigma.
     */
    class Close {
        int num;
        double mag, x, y, z;

        Close(int n, double mag, double x, double y, double z) {
            this.num = n;
            this.mag = mag;
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }
    Close closest[] = new Close[3];
    boolean identifyWorked = false;
    /**
     * The sky positions of the four image corners, taken in order around the frame; stays null
     * until realign maps the corners through TR.
     */
    double foundBox[][] = null;
    /**
     * TRsetup writes the 2x2 rotation and both midpoints, and TR reads them, so TRsetup must run
     * before TR; with the initial all-zero Rot, TR maps every pixel to smMid.
     */
    double Rot[][] = new double[2][2], pixMid[] = new double[2], smMid[] = new double[2];
    /**
     * levelMax is the largest accepted difference in degrees between catalogue and photo angles in
     * identify; with 180 every wrapped angle passes. sigmaAcceptance scales every distance
     * tolerance there, and pixelRatio and bigSigma hold the latest findMagnitude results for the
     * title.
     */
    double trMult = 1., levelMax = 180., sigmaAcceptance = 1., pixelRatio = 0., bigSigma = 0.;
    /**
     * Mean brightness of the left, bottom, right and top edges of the square measured last;
     * findMagnitude overwrites them on each call, and nextSquare reads them straight after to
     * choose which side to grow.
     */
    double magL, magB, magR, magT,retOrig=0.;
    /**
     * Unit flags for the Square constructor: SCREEN coordinates are shifted by the scroll offset
     * and margin into image pixels, while PICTURE coordinates are taken as they are.
     */
    int SCREEN = 0, PICTURE = 1;
    /**
     * nextSquare stops growing a square once the change between these two drops to 0.01 or less;
     * findMagnitude copies the square's previous value into magnitudePrev before measuring again.
     */
    double magnitude = 99.0, magnitudePrev = 99.0;
    double exposureTime = 0.0;
    String photoDate;
    Vector<Square> magSquares = new Vector<Square>();
    Square lastSquare;
    boolean plottingMagnitudes = false;
    /**
     * Shared formatted log stream over System.out, used by the Square and Candidate classes and
     * most methods.
     */
    LimitedPrintStream out = new LimitedPrintStream(System.out);
    double average = 0.0, averageBrightness = 0.0, sdBrightness = 0.0;
    static Timer timer;
    boolean focusOn = false;
    boolean plotCombo = false;
    boolean blackOut = false;
    boolean colorOn = false;
    boolean adjustOn = false;
    boolean printNeighborhoodOn = false;
    HistoFrame hftemp;
    float relativeBright = 0.0f;
    /**
     * The histogram window created with isCurrent true, so resetHistogram scans currentImage; its
     * rmin and rmax set the brightness stretch that loadImage applies to every pixel.
     */
    final HistoFrame currentHist = new HistoFrame("Current histogram", true);
    final PeveyFits me;
    int iFile, jFile;
    /**
     * ifootprint is the half-width of the footprint grid, which is 2 * ifootprint + 1 cells on
     * each side, so the starting 2 gives a 5 by 5 grid.
     */
    int imin = 0, jmin = 0, ifootprint = 2;
    /**
     * Extra multiplier on the display stretch; Brighten or 'f' multiplies it by 1.1, and Dim or
     * 'g' divides by 1.1.
     */
    double extraBright = 1;
    /**
     * Halved by '0' down to 1 and doubled by '-' up to 16, but only while no combined image
     * exists; the title shows it times 25 as a percent, and findMagnitude scales the flux by
     * sizeDivide squared over 16, a factor of 1 at the starting 4.
     */
    int sizeDivide = 4;
    int readSize = 0;
    /**
     * Screen points set by double-clicks: "from" on the single frame, "to" on the combined image;
     * jumpToOffset shifts currentImage by to minus from and then sets from equal to to.
     */
    int jumpFromX = 0;
    int jumpFromY = 0;
    int jumpToX = 0;
    int jumpToY = 0;
    /**
     * Scroll offset in image pixels, changed in steps of 100 by Shift+arrow; paint subtracts it
     * when drawing bi, and mouse handlers add it when converting screen points to image pixels.
     */
    int iOffset = 0;
    int jOffset = 0;
    /**
     * Margin in panel pixels between the panel corner and the image corner.
     */
    int imageOffsetX = 2;
    int imageOffsetY = 2;
    /**
     * Set by every mouseDragged and cleared on release or click; while it is set, paint draws and
     * measures a live rectangle between the press and drag corners.
     */
    boolean draggedRectangle = false;
    int clickX, clickY;
    int clickPixelX, clickPixelY;
    int pressX, pressY;
    int pressPixelX, pressPixelY;
    int dragX, dragY;
    int dragPixelX, dragPixelY;

    /**
     * Grid filled by magnitude() and printNeighborhood; F1 to F4 replace it with an empty grid of
     * the new size each time ifootprint changes.
     */
    float footprint[][][] = new float[ifootprint * 2 + 1][ifootprint * 2 + 1][4];
    /**
     * Raw Vector of File objects making up the image list; iFile indexes the entry on show, and
     * next, previous and delete wrap around its ends.
     */
    Vector files = new Vector();
    /**
     * Constructing a FitsFile from a File assigns the new object here itself, so writing "new
     * FitsFile(file)" is enough to switch the display.
     */
    FitsFile currentFile = new FitsFile(); // Currently displayed picture
    FitsFile flatFile = null;
    /**
     * Indexed [row][column][channel]: channel 0 holds the raw brightness, channels 1 to 3 the
     * weighted red, green and blue parts from getImage; -999 in channel 0 marks pixels that a jump
     * shifted in with no data.
     */
    float currentImage[][][];
    boolean darkOn = false;
    /**
     * Channel 0 of the flat frame divided by its mean, so a pixel at the average brightness holds
     * 1.0; getImage divides every channel of each later frame by it.
     */
    float flatImage[][][];
    double avgFlat, minFlat, maxFlat;
    /**
     * Weighted running mean of the frames added by addToCombined, with combWeight as the total
     * weight so far; while it is non-null the size keys are locked.
     */
    float combinedImage[][][];
    /**
     * Whichever array is on show, reassigned by loadImage, printNeighborhood and resetHistogram;
     * the initial value is null because currentImage is still null when fields initialise.
     */
    float visibleImage[][][] = currentImage;
    BufferedImage bi;
    /**
     * Weight of the frame on show, reset to 1.0 for each FITS file read; addToCombined adds it to
     * combWeight.
     */
    double currentWeight = 1.0, combWeight = 0.0;
    ExampleFileFilter filter;
    JLabel lMin, lMax;
    String commandAdd = new String("Add");
    String commandAddAndNormalize = new String("Add and Normalize");

    float sliderWidth = 1000.0f;
    int ilow = 0, jlow = 0;
    /**
     * Tracked through keyPressed and keyReleased because the arrow keys scroll when Shift is held
     * and move the minimum slider when Ctrl is held.
     */
    boolean shiftIsDown = false;
    boolean ctrlIsDown = false;

    double normValue = 0.;
    /**
     * Supplies the catalogue, the projection and the screen used by identify, TRsetup, TR, realign
     * and findHash, which all dereference it, so those features need a non-null parent.
     */
    StarMap parent;
    /**
     * Header values filled in by getImage and -1 until the first read; they are kept between
     * files, so a file that lacks one of these keywords keeps the previous file's value.
     */
    int bitpix = -1, naxis = -1, naxis1 = -1, naxis2 = -1, datamax = -1, bzero = -1;

    /**
     * Multipliers applied to each colour channel's share of the brightness when colorOn is set in
     * loadImage.
     */
    double redFactor = 1.0, greenFactor = 0.4, blueFactor = 0.8;

    /**
     * Starts the viewer with no star map; images can be viewed and combined, but the star matching
     * needs a parent.
     */
    public static void main(String args[]) {
        try {
            new PeveyFits(null);
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }

    /**
     * Builds the menus, the drawing panel and the key bindings; the histogram window in
     * currentHist is created by the field initialisers before this body runs.
     */
    public PeveyFits(StarMap parent) throws Exception {
        super("FITS processing");
        this.parent = parent;
        me = this;
        setLocation(100, 100);
        setSize(489, 648);

        Dimension size = new Dimension(1, 1);
        setSize(new Dimension(9, 63));

        // Start directory for the file choosers; it replaces the directory that the no-argument
        // FitsFile constructor set.
        currentFile.dirName = "\\astronomy";

        JMenuBar menuBar = new JMenuBar();
        setJMenuBar(menuBar);

        //first a filing menu
        JMenu fileMenu = new JMenu("File");
        menuBar.add(fileMenu);
        fileMenu.setEnabled(true);

        //Open menu entry
        JMenuItem menu1 = new JMenuItem("Open");
        menu1.setMnemonic(KeyEvent.VK_M);
        // Multiple files can be chosen; they are sorted by the number after their last '-' before
        // being appended, so a numbered sequence can be stepped through in order, and the first
        // chosen file is read and shown.
        menu1.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                JFileChooser fc = new JFileChooser(currentFile.dirName);
                filter = new ExampleFileFilter("fts", "fit", "FITS image files");
                fc.setFileFilter(filter);
                fc.setMultiSelectionEnabled(true);

                int returnVal = fc.showOpenDialog(me);
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    tFiles = fc.getSelectedFiles();
                    order(tFiles);
                    for (int i = 0; i < tFiles.length; i++) {
                        files.add(tFiles[i]);
                    }
                    iFile = 0;
                    currentFile = new FitsFile(tFiles[iFile]);
                }
            }
        });
        fileMenu.add(menu1);

        //Flat field menu entry
        JMenuItem menu2 = new JMenuItem("Set flat field");
        menu2.setMnemonic(KeyEvent.VK_F);
        // The chosen flat frame is first read as an ordinary image, so it becomes the picture on
        // show; flatImage is set to null before the read so that getImage does not divide the flat
        // by an older flat.
        menu2.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                JFileChooser fc = new JFileChooser(currentFile.dirName);
                filter = new ExampleFileFilter("fts", "fit", "FITS image files");
                fc.setFileFilter(filter);
                fc.setMultiSelectionEnabled(false);

                int returnVal = fc.showOpenDialog(me);
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    File thisFile = fc.getSelectedFile();
                    flatImage = null;
                    flatFile = new FitsFile(thisFile);
                    // Channel 0 is copied and its min, max and mean found in one pass; for
                    // example, with a mean of 2000 a pixel of 2200 becomes 1.1, and later frames
                    // have that pixel divided by 1.1.
                    flatImage = new float[currentImage.length][currentImage[0].length][4];
                    minFlat = 1.e6;
                    maxFlat = -1.e7;
                    avgFlat = 0.;

                    for (int i = 0; i < currentImage.length; i++) {
                        for (int j = 0; j < currentImage[0].length; j++) {
                            flatImage[i][j][0] = currentImage[i][j][0];

                            double v = (double) currentImage[i][j][0];
                            avgFlat += v;
                            if (v < minFlat) {
                                minFlat = v;
                            }
                            if (v > maxFlat) {
                                maxFlat = v;
                            }
                        }
                    }
                    avgFlat /= currentImage.length * currentImage[0].length;

                    System.out.println(" Flat min " + minFlat + ", max " + maxFlat + ", avg " + avgFlat);
                    for (int i = 0; i < currentImage.length; i++) {
                        for (int j = 0; j < currentImage[0].length; j++) {
                            float v = flatImage[i][j][0];
                            flatImage[i][j][0] = (float) (v / avgFlat);
                        }
                    }
                }
            }
        });//ActionListener
        fileMenu.add(menu2);

        //Close menu entry
        JMenuItem menu4 = new JMenuItem("Close");
        menu4.setMnemonic(KeyEvent.VK_M);
        // Empties the file list and square list and replaces the image with a single 1x1 pixel, so
        // loadImage and paint still have an array to index.
        menu4.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                files.removeAllElements();
                currentFile = new FitsFile();
                currentImage = new float[1][1][4];
                magSquares.clear();
                loadImage();
                System.gc();
            }
        });
        fileMenu.add(menu4);

        //Save combined file menu entry
        JMenuItem menu6 = new JMenuItem("Save combined file");
        menu6.setMnemonic(KeyEvent.VK_M);
        // Writes only the combined image, so at least one frame must have been added with 'a' or
        // 'x' first.
        menu6.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                if (combinedImage == null) {
                    System.out.println(" ERROR!  There is no combined file to write!");
                } else {
                    JFileChooser fc = new JFileChooser(currentFile.dirName);
                    filter = new ExampleFileFilter("pvf", "pvFITS output files");
                    fc.setFileFilter(filter);
                    fc.setMultiSelectionEnabled(false);
                    int returnVal = fc.showSaveDialog(me);
                    if (returnVal == JFileChooser.APPROVE_OPTION) {
                        File output = fc.getSelectedFile();
                        System.out.println(" writePVFFile not available");
                        writePVFFile(output);
                    }
                }
            }
        });
        fileMenu.add(menu6);

        //Auto load temp menu entry
        JMenuItem menu20 = new JMenuItem("Add latest picture from temp file");
        menu20.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                loadLatestTemp();
            }
        });
        fileMenu.add(new JSeparator());
        fileMenu.add(menu20);

        JMenu fileMenu2 = new JMenu("Action");
        menuBar.add(fileMenu2);

        //Diffuse menu entry
        JMenuItem menu7 = new JMenuItem("Diffuse the picture");
        menu7.setMnemonic(KeyEvent.VK_W);
        // Logs the request and redraws the current image without changing it.
        menu7.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                out.ffln(" Applying the Diffusion filter");
                System.out.println(" diffusionFilter not available");

                loadImage();
                repaint();
            }
        });
        fileMenu2.add(menu7);

        //Unhot menu entry
        JMenuItem menu17 = new JMenuItem("Unhot the picture (again)");
        menu17.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                out.ffln(" Applying the Unhot filter");
                loadImage();
                repaint();
            }
        });
        fileMenu2.add(menu17);

        //Compare the first two pictures menu entry
        JMenuItem menu21 = new JMenuItem("Compare first two");
        menu21.setMnemonic(KeyEvent.VK_C);
        menu21.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Needs at least two files in the list; see compareFirstTwo.
                compareFirstTwo();

            }
        });
        fileMenu2.add(menu21);
        fileMenu2.addSeparator();

        //Identify the current star
        JMenuItem menu8 = new JMenuItem("Add next matched star (green squares)");
        // Finds the brightest pixel not yet inside a square anywhere in the visible image, grows a
        // square around it and moves the click point to the square's centroid.
        menu8.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                lastSquare = nextSquare();
                magSquares.add(lastSquare);
                clickX = (int) lastSquare.xBest;
                clickY = (int) lastSquare.yBest;
                loadImage();
                repaint();
            }
        });
        fileMenu2.add(menu8);

        //Remove last star from list
        JMenuItem menu10 = new JMenuItem("Clear the latest matched star (green squears)");
        menu10.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Scans from the end so that the most recently added used square is removed, and
                // stops after one removal.
                for (int i = magSquares.size() - 1; i > -1; i--) {
                    if (magSquares.get(i).used) {
                        magSquares.removeElementAt(i);
                        break;
                    }
                }
                loadImage();
                repaint();
            }
        });
        fileMenu2.add(menu10);

        //Clear all the stars from list
        JMenuItem menu19 = new JMenuItem("Clear ALL matched stars (green squears)");
        menu19.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                magSquares.clear();
                candidates.clear();
                loadImage();
                repaint();
            }
        });
        fileMenu2.add(menu19);

        JMenuItem menu11 = new JMenuItem("Brighten");
        menu11.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Each press multiplies the stretch by 1.1, so ten presses brighten by about 2.59
                // times.
                extraBright *= 1.1;
                loadImage();
                repaint();
            }
        });
        menuBar.add(new JSeparator(JSeparator.VERTICAL));
        menuBar.add(menu11);
        JMenuItem menu12 = new JMenuItem("Dim");
        menu12.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                extraBright /= 1.1;
                loadImage();
                repaint();
            }
        });
        menuBar.add(menu12);

        menuBar.add(new JSeparator(JSeparator.VERTICAL));
        //Next file menu entry
        JMenuItem menu13 = new JMenuItem("Next image");
        menu13.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                // Steps forward and wraps to the first file after the last; reading the new file
                // redisplays it.
                iFile += 1;
                if (iFile == files.size()) {
                    iFile = 0;
                }
                currentFile = new FitsFile((File) files.elementAt(iFile));
            }
        });
        menuBar.add(menu13);
        JMenuItem menu14 = new JMenuItem("Previous image");
        menu14.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                iFile -= 1;
                if (iFile < 0) {
                    iFile = files.size() - 1;
                }
                currentFile = new FitsFile((File) files.elementAt(iFile));
            }
        });
        menuBar.add(menu14);

        //Combination image
        JMenuItem menu15 = new JMenuItem("Combo image");
        menu15.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Steps back through the list and wraps from the first file to the last, the same
                // as Previous image.
                iFile -= 1;
                if (iFile < 0) {
                    iFile = files.size() - 1;
                }
                currentFile = new FitsFile((File) files.elementAt(iFile));
            }
        });
        menuBar.add(menu15);
        menuBar.add(new JSeparator(JSeparator.VERTICAL));
        this.addWindowListener(new WindowAdapter() {

            public void windowActivated(WindowEvent e) {
            }

            // windowClosed fires after the dispose in windowClosing, and ends the whole JVM,
            // histogram window included.
            public void windowClosed(WindowEvent e) {
                me.dispose();
                System.exit(0);
            }

            public void windowClosing(WindowEvent e) {
                me.dispose();
            }//window closing

            public void windowOpened(WindowEvent e) {
            }
        });

        //Add a screen
        FitsScreen f1 = new FitsScreen();

        // The panel that receives mouse input and paints the image, the squares and the live
        // rectangle.
        f1.setSize(size);
        f1.setVisible(true);
        this.add(f1);

        setExtendedState(0);
        setSize(668, 554);

        setVisible(true);

        //Set custom cursor's image
        Image image =
                Toolkit.getDefaultToolkit().getImage("/SBIG/cursor.gif");

        f1.setCursor(Toolkit.getDefaultToolkit().createCustomCursor(
                image,
                new Point(0, 0),
                "custom cursor"));

        // Registered on the frame, so the keys act only while the frame has keyboard focus; 'b'
        // asks for focus again after redrawing.
        this.addKeyListener(new KeyListener() {

            //Handle the key typed event from the text field.
            public void keyTyped(KeyEvent e) {
            }

            //Handle the key pressed event from the text field.
            public void keyPressed(KeyEvent e) {
                e.getModifiers();
                char c = e.getKeyChar();
                int k = e.getKeyCode();
                // Key code 37 is the left arrow. Shift scrolls 100 pixels left unless the scroll
                // is already 0, Ctrl lowers the minimum slider by one step, and with neither held
                // the "from" point moves one right, which shifts the image one pixel left.
                if (k == 37) { //left arrow
                    if (shiftIsDown) {
                        if (iOffset > 0) {
                            iOffset -= 100;
                        }
                    } else if (ctrlIsDown) {
                        currentHist.jsmin.setValue(currentHist.jsmin.getValue() - 1);
                    } else {
                        jumpFromX += 1;
                        jumpToOffset();
                    }
                    repaint();
                } else if (k == KeyEvent.VK_CONTROL) {
                    ctrlIsDown = true;
                } else if (k == KeyEvent.VK_SHIFT) {
                    shiftIsDown = true;
                } else if (k == 39) { //right arrow
                    if (shiftIsDown) {
                        iOffset += 100;
                    } else if (ctrlIsDown) {
                        currentHist.jsmin.setValue(currentHist.jsmin.getValue() + 1);
                    } else {
                        jumpFromX -= 1;
                        System.out.println(" Jump is now " + jumpFromX + " " + jumpFromY);
                        jumpToOffset();
                    }
                    repaint();
                } else if (k == 40) { //down arrow
                    if (shiftIsDown) {
                        jOffset += 100;
                    } else {
                        jumpFromY -= 1;
                        System.out.println(" Jump is now " + jumpFromX + " " + jumpFromY);
                        jumpToOffset();
                    }
                    repaint();
                } else if (k == 38) { //up arrow
                    if (shiftIsDown) {
                        if (jOffset > 0) {
                            jOffset -= 100;
                        }
                    } else {
                        jumpFromY += 1;
                        System.out.println(" Jump is now " + jumpFromX + " " + jumpFromY);
                        jumpToOffset();
                    }
                    repaint();
                } else if (k == 112) {
                    // F1 shrinks the footprint radius with no lower bound, and a negative value
                    // gives a negative array size; F3 stops at zero.
                    ifootprint -= 1;
                    // Key codes 112 to 115 are F1 to F4; each change replaces footprint with an
                    // empty grid of the new size before repainting.
                    footprint = new float[ifootprint * 2 + 1][ifootprint * 2 + 1][4];
                    System.gc();
                    repaint();
                } else if (k == 113) {
                    ifootprint += 1;
                    footprint = new float[ifootprint * 2 + 1][ifootprint * 2 + 1][4];
                    System.gc();
                    repaint();
                } else if (k == 114) {
                    // F3 shrinks the radius by 8 but keeps it at 0 or more, so the grid is at
                    // least 1x1.
                    ifootprint = Math.max(0, ifootprint - 8);
                    footprint = new float[ifootprint * 2 + 1][ifootprint * 2 + 1][4];
                    System.gc();
                    repaint();
                } else if (k == 115) {
                    ifootprint += 8;
                    footprint = new float[ifootprint * 2 + 1][ifootprint * 2 + 1][4];
                    System.gc();
                    repaint();
                } else if (c == 'a') {
                    // Folds the frame on show into the combined image with its current weight.
                    addToCombined();
                } else if (c == 'b') {
                    // Toggles between the single frame and the combined image; while the combined
                    // image is shown, a double-click sets the "to" point instead of the "from"
                    // point.
                    plotCombo = !plotCombo;
                    loadImage();
                    repaint();
                    requestFocus();
                } else if (c == 'c') {
                    loadImage();
                } else if (c == 'd') {
                    // Removes the entry from the list only, without touching the file on disk, and
                    // shows the next file.
                    deleteCurrentFile();
                } else if (c == 'e') {
                    for (int i = magSquares.size() - 1; i > -1; i--) {
                        if (magSquares.get(i).used) {
                            magSquares.removeElementAt(i);
                            break;
                        }
                    }
                    loadImage();
                    repaint();
                } else if (c == 'f') {
                    extraBright *= 1.1;
                    loadImage();
                    repaint();
                } else if (c == 'g') {
                    extraBright /= 1.1;
                    loadImage();
                    repaint();
                } else if (c == 'h') {
                    // Makes the histogram's horizontal axis span the current stretch from rmin to
                    // rmax; the setValue calls fire stateChanged, but the listeners act only while
                    // the user drags, so rmin and rmax stay as they are.
                    currentHist.histLow = currentHist.rmin;
                    currentHist.histHigh = currentHist.rmax;
                    currentHist.jsmin.setValue(0);
                    currentHist.jsmax.setValue(100);
                    currentHist.repaint();
                } else if (c == 'i') {
                    identify();
                    loadImage();
                    repaint();
                } else if (c == 'j') {
                    jumpToOffset();
                } else if (c == 'k') {
                    // Sets the histogram axis to a fixed 0 to 65000 range.
                    currentHist.histLow = 0;
                    currentHist.histHigh = 65000;
                    currentHist.jsmin.setValue(0);
                    currentHist.jsmax.setValue(100);
                    currentHist.repaint();
                } else if (c == 'm') {
                    iFile -= 1;
                    if (iFile < 0) {
                        iFile = files.size() - 1;
                    }
                    currentFile = new FitsFile((File) files.elementAt(iFile));
                } else if (c == 'n') {
                    iFile += 1;
                    if (iFile == files.size()) {
                        iFile = 0;
                    }
                    currentFile = new FitsFile((File) files.elementAt(iFile));
                } else if (c == 'o') {
                    // Writes channel 0 of the visible image to out.csv in the working directory,
                    // last row first, each value cut to an int; any exception is swallowed, and
                    // this local stream hides the shared out field.
                    LimitedPrintStream out = null;
                    try {
                        out = new LimitedPrintStream("out.csv");
                        if (visibleImage != null) {
                            System.out.println(" Writing out.csv " + visibleImage.length + " " + visibleImage[0].length);
                            for (int j = 0; j < visibleImage.length; j++) {
                                int jj = visibleImage.length - 1 - j;
                                for (int i = 0; i < visibleImage[0].length; i++) {
                                    out.ff("@iiii, ", (int) visibleImage[jj][i][0]);
                                }
                                out.ffln("");
                            }
                        } else {
                            System.out.println(" visibleImage is null");
                        }
                        out.close();
                    } catch (Exception ex) {
                    }
                } else if (c == 'q') {
                    // Turns on printing of the neighbourhood for each later click; nothing in this
                    // listener turns it off again.
                    printNeighborhoodOn = true;
                } else if (c == 'r') {
                    iFile = 0;
                    currentFile = new FitsFile((File) files.elementAt(iFile));
                } else if (c == 's') {
                    System.out.println(" writeSnapshot not available");
                } else if (c == 'u') {
                    System.out.println(" secondDerivative not available");
                    loadImage();
                    repaint();
                } else if (c == 'w') {
                    System.out.println(" diffusionFilter not available");
                    currentFile = new FitsFile((File) files.elementAt(iFile));
                    loadImage();
                    repaint();
                } else if (c == 'x') {
                    // Only when the jump actually moved the image is the aligned frame added to
                    // the combined image and dropped from the list, so pressing 'x' once per frame
                    // aligns and stacks a whole sequence.
                    if (jumpToOffset()) {
                        addToCombined();
                        deleteCurrentFile();
                    }
                } else if (c == 'y') {
                    System.out.println(" undiff not available");
                    loadImage();
                    repaint();
                } else if (c == 'z') {
                    lastSquare = nextSquare();
                    magSquares.add(lastSquare);
                    clickX = (int) lastSquare.xBest;
                    clickY = (int) lastSquare.yBest;
                    loadImage();
                    repaint();
                } else if (c == '0') {
                    // '0' halves and '-' doubles sizeDivide within 1 to 16, but only while no
                    // combined image exists, since frames added later must match its array size.
                    if (combinedImage == null) {
                        if (sizeDivide > 1) {
                            sizeDivide /= 2;
                        }
                    } else {
                        System.out.println(" ERROR!  Cannot change size once a combined file is made.");
                    }
                    System.gc();
                    loadImage();
                    repaint();
                } else if (c == '-') {
                    if (combinedImage == null) {
                        if (sizeDivide < 16) {
                            sizeDivide *= 2;
                        }
                    } else {
                        System.out.println(" ERROR!  Cannot change size once a combined file is made.");
                    }
                    System.gc();
                    loadImage();
                    repaint();
                } else if (c == '`') {
                    readSize = 0;
                } else if (c == '1') {
                    // Keys '1' to '4' push the left, bottom, right or top edge of the newest
                    // square out by one pixel and measure it again.
                    if (lastSquare != null) {
                        lastSquare.xminus -= 1;
                        lastSquare.findMagnitude();
                    }
                    me.repaint();
                } else if (c == '2') {
                    if (lastSquare != null) {
                        lastSquare.yplus += 1;
                        lastSquare.findMagnitude();
                    }
                    me.repaint();
                } else if (c == '3') {
                    if (lastSquare != null) {
                        lastSquare.xplus += 1;
                        lastSquare.findMagnitude();
                        me.repaint();
                    }
                } else if (c == '4') {
                    if (lastSquare != null) {
                        lastSquare.yminus -= 1;
                        lastSquare.findMagnitude();
                    }
                    me.repaint();
                }

            }

            // Clears the "from" point because it belonged to the removed frame; a single remaining
            // file is kept, and removing the last entry wraps to the first.
            void deleteCurrentFile() {
                jumpFromX = 0;
                jumpFromY = 0;
                System.out.println(" From coordinates deleted");
                if (files.size() == 1) {
                    return;
                }
                files.removeElementAt(iFile);
                if (iFile == files.size()) {
                    iFile = 0;
                }
                currentFile = new FitsFile((File) files.elementAt(iFile));
            }

            // shifts the current image so the "from" point lands on the "to" point
            boolean jumpToOffset() {
                // imin and jmin are reset to 0 before use, so the offset depends only on the to
                // and from points.
                imin = 0;
                jmin = 0;
                if (adjustOn) {
                    System.out.println(" adviseArrangement not available");
                }

                // These locals hide the scroll fields of the same names; they hold the shift in
                // pixels, columns along i and rows along j.
                int iOffset = jumpToX - jumpFromX + imin;
                int jOffset = jumpToY - jumpFromY + jmin;
                if (iOffset == 0 && jOffset == 0) {
                    return false;
                }
                // The shift is done in place, so the loops run in the direction that reads each
                // source pixel before it is overwritten: for iOffset 3, column 10 reads column 7,
                // and walking columns downward leaves column 7 untouched until after column 10 is
                // written.
                if (iOffset <= 0) {
                    for (int i = 0; i < currentImage[0].length; i++) {
                        if (jOffset <= 0) {
                            for (int j = 0; j < currentImage.length; j++) {
                                // Marks the pixel as having no data first; if its source lies
                                // inside the image, all four channels are then copied over the
                                // mark.
                                currentImage[j][i][0] = -999.0f;
                                int k = i - iOffset;
                                int l = j - jOffset;
                                if (k > -1 && k < currentImage[0].length && l > -1 && l < currentImage.length) {
                                    for (int n = 0; n < 4; n++) {
                                        currentImage[j][i][n] = currentImage[l][k][n];
                                    }
                                }
                            }
                        } else {
                            for (int j = currentImage.length - 1; j > -1; j--) {
                                currentImage[j][i][0] = -999.0f;
                                int k = i - iOffset;
                                int l = j - jOffset;
                                if (k > -1 && k < currentImage[0].length && l > -1 && l < currentImage.length) {
                                    for (int n = 0; n < 4; n++) {
                                        currentImage[j][i][n] = currentImage[l][k][n];
                                    }
                                }
                            }
                        }
                    }
                } else {//iOffset>0
                    // A positive column shift reads from lower columns, so columns are walked from
                    // the right edge down to 0.
                    for (int i = currentImage[0].length - 1; i > -1; i--) {
                        if (jOffset <= 0) {
                            for (int j = 0; j < currentImage.length; j++) {
                                currentImage[j][i][0] = -999.0f;
                                int k = i - iOffset;
                                int l = j - jOffset;
                                if (k > -1 && k < currentImage[0].length && l > -1 && l < currentImage.length) {
                                    for (int n = 0; n < 4; n++) {
                                        currentImage[j][i][n] = currentImage[l][k][n];
                                    }
                                }
                            }
                        } else {
                            for (int j = currentImage.length - 1; j > -1; j--) {
                                currentImage[j][i][0] = -999.0f;
                                int k = i - iOffset;
                                int l = j - jOffset;
                                if (k > -1 && k < currentImage[0].length && l > -1 && l < currentImage.length) {
                                    for (int n = 0; n < 4; n++) {
                                        currentImage[j][i][n] = currentImage[l][k][n];
                                    }
                                }
                            }
                        }
                    }
                }

                // Makes the next arrow press or double-click a fresh relative shift from the new
                // position.
                jumpFromX = jumpToX;
                jumpFromY = jumpToY;
                System.gc();
                loadImage();

                return true;
            }

            //Handle the key released event from the text field.
            public void keyReleased(KeyEvent e) {
                // Clearing the flags on release returns the arrows to plain shifting.
                int k = e.getKeyCode();
                if (k == KeyEvent.VK_SHIFT) {
                    shiftIsDown = false;
                }
                if (k == KeyEvent.VK_CONTROL) {
                    ctrlIsDown = false;
                }

            }
        });//key listeners

    }

    public void paint(Graphics g) {
        super.paint(g);
    } // paint

    /**
     * Extension filter for the file choosers: the extensions are stored as lower-case Hashtable
     * keys, so matching ignores case.
     */
    class ExampleFileFilter extends FileFilter {

        public String TYPE_UNKNOWN = "Type Unknown";
        public String HIDDEN_FILE = "Hidden File";
        public Hashtable filters = null;
        public String description = null;
        public String fullDescription = null;
        public boolean useExtensionsInDescription = true;

        /**
         * Creates a file filter with no filtering extensions added
         */
        public ExampleFileFilter() {
            this.filters = new Hashtable();
        }

        /**
         * Creates a file filter that accepts files with the given extension.
         * Example: new ExampleFileFilter("jpg");
         * 
         * @param extension
         *            The extension this filter will accept. Do not use '.'
         *            before the extension; the filter adds it automatically
         */
        public ExampleFileFilter(String extension) {
            this(extension, null);
        }

        /**
         * Creates a file filter that accepts files with the given extension
         * with associated description text. Example: new
         * ExampleFileFilter("jpg", "JPEG Image Images"); Note that the "." before the
         * extension is not needed. The filter adds it automatically
         * 
         * @param extension
         *            The extension this filter will accept. Do not use '.'
         *            before the extension; the filter adds it automatically
         * @param description
         *            A text description for this filter.
         */
        public ExampleFileFilter(String extension, String description) {
            this();
            if (extension != null) {
                addExtension(extension);
            }
            if (description != null) {
                setDescription(description);
            }
        }

        /**
         * Creates a file filter that accepts files with either of the two
         * given extensions, with associated description text.
         * 
         * @param extension1
         *            First extension this filter will accept.
         * @param extension2
         *            Second extension this filter will accept.
         * @param description
         *            A text description for this filter.
         */
        public ExampleFileFilter(String extension1, String extension2, String description) {
            this();
            if (extension1 != null) {
                addExtension(extension1);
            }
            if (extension2 != null) {
                addExtension(extension2);
            }
            if (description != null) {
                setDescription(description);
            }
        }

        public ExampleFileFilter(String filters[]) {
            this(filters, null);
        }

        /**
         * Creates a file filter from the given string array and description.
         * Example: new ExampleFileFilter(String {"gif", "jpg"}, "Gif and Jpeg images");
         * Note that the "." before the extension is not needed and will be
         * ignored.
         * 
         * @param filters
         *            Array of extensions in String format; do not include the
         *            '.' before the extension.
         * @param description
         *            A text description for this filter.
         */
        public ExampleFileFilter(String filters[], String description) {
            this();
            for (int i = 0; i < filters.length; i++) {
                // add filters one by one
                addExtension(filters[i]);
            }
            if (description != null) {
                setDescription(description);
            }
        }

        /**
         * @return true if file has an accepted extension (determined from its
         *         name) or if it is a directory.
         */
        public boolean accept(File f) {
            // Directories are accepted so the user can still move between folders.
            if (f != null) {
                if (f.isDirectory()) {
                    return true;
                }
                String extension = getExtension(f);
                if (extension != null && filters.get(getExtension(f)) != null) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns the file extension (not the . (dot) at the begining).
         */
        public String getExtension(File f) {
            if (f != null) {
                String filename = f.getName();
                // Needs a dot that is neither the first nor the last character: "M31-004.FTS"
                // gives "fts", while ".hidden" and "name." give null.
                int i = filename.lastIndexOf('.');
                if (i > 0 && i < filename.length() - 1) {
                    return filename.substring(i + 1).toLowerCase();
                }
            }
            return null;
        }

        /**
         * Adds a filetype to the filter
         */
        public void addExtension(String extension) {
            if (filters == null) {
                filters = new Hashtable(5);
            }
            // Clearing the cached text makes getDescription rebuild it with the new extension.
            filters.put(extension.toLowerCase(), this);
            fullDescription = null;
        }

        /**
         * Returns the file description (optional)
         */
        public String getDescription() {
            // Builds the text once and caches it until the extensions or the flags change; the
            // extensions follow the Hashtable's order, not the order they were added, so "fts",
            // "fit" may show as "(.fit, .fts)".
            if (fullDescription == null) {
                if (description == null || this.isExtensionListInDescription()) {
                    fullDescription = description == null ? "(" : description + " (";
                    // build the description from the extension list
                    Enumeration extensions = filters.keys();
                    if (extensions != null) {
                        fullDescription += "." + (String) extensions.nextElement();
                        while (extensions.hasMoreElements()) {
                            fullDescription += ", ." + (String) extensions.nextElement();
                        }
                    }
                    fullDescription += ")";
                } else {
                    fullDescription = description;
                }
            }
            return fullDescription;
        }

        /**
         * Sets the file description (optional)
         */
        public void setDescription(String description) {
            this.description = description;
            fullDescription = null;
        }

        /**
         * Flag for including/excluding the list of extensions in the
         * description (optional).
         * 
         * @param b
         *            if true, list of extensions is in description
         */
        public void setExtensionListInDescription(boolean b) {
            useExtensionsInDescription = b;
            fullDescription = null;
        }

        /**
         * Returns whether the description includes the list of extensions
         * (optional)
         */
        public boolean isExtensionListInDescription() {
            return useExtensionsInDescription;
        }
    }

    /**
     * Drawing panel that also turns mouse clicks, double-clicks and drags into click points, jump
     * points and measuring squares.
     */
    class FitsScreen extends JPanel {

        public FitsScreen() { // constructor

            //Handle the click on the image event
            addMouseListener(new MouseInputAdapter() {

                public void mouseClicked(MouseEvent e) {
                    clickX = e.getX();
                    clickY = e.getY();
                    me.repaint();
                    // Converts the screen point to an image pixel by adding the margin and the
                    // scroll offset; printNeighborhood reads these values.
                    clickPixelX = clickX + imageOffsetX + iOffset;
                    clickPixelY = clickY + imageOffsetY + jOffset;

                    draggedRectangle = false;
                    System.out.println(" Dragged off");
                    if (printNeighborhoodOn) {
                        printNeighborhood(ifootprint);
                    }

                    // A double-click fires this handler twice, and the second call, with a count
                    // of 2, records the jump point: "to" on the combined image, "from" on a single
                    // frame.
                    if (e.getClickCount() == 2) {
                        System.out.println("Double clicked!");

                        if (plotCombo) {
                            jumpToX = e.getX();
                            jumpToY = e.getY();
                            System.out.println(" To coordinates set: " + jumpToX + " " + jumpToY);
                        } else {
                            jumpFromX = e.getX();
                            jumpFromY = e.getY();
                            System.out.println(" From coordinates set: " + jumpFromX + " " + jumpFromY);
                        }
                    }
                }

                public void mousePressed(MouseEvent e) {
                    // Locals hide the click fields, so a press only records the image pixel of the
                    // drag's start corner.
                    int clickX = e.getX();
                    int clickY = e.getY();
                    pressPixelX = clickX + imageOffsetX + iOffset;
                    pressPixelY = clickY + imageOffsetY + jOffset;
                }

                public void mouseReleased(MouseEvent e) {
                    // A release counts as a rectangle only if a drag happened after the press; the
                    // corners are first ordered so the press corner has the smaller x and y.
                    if (draggedRectangle) {
                        // swap so that the press corner holds the smaller x and y
                        if (pressPixelX > dragPixelX) {
                            int t = pressPixelX;
                            pressPixelX = dragPixelX;
                            dragPixelX = t;
                        }
                        if (pressPixelY > dragPixelY) {
                            int t = pressPixelY;
                            pressPixelY = dragPixelY;
                            dragPixelY = t;
                        }
                        Square s = new Square();

                        // With the left button, the square is grown by nextSquare from the
                        // brightest pixel inside the rectangle; any other button keeps the
                        // rectangle as drawn.
                        if (e.getButton() == MouseEvent.BUTTON1) {
                            s = nextSquare(pressPixelX, dragPixelX, pressPixelY, dragPixelY);
                        } else {
                            s = new Square(pressPixelX, pressPixelY, dragPixelX, dragPixelY, PICTURE);
                        }
                        magSquares.add(s);

                        // While comparing the first two frames, a copy with fileNumber -1 is added
                        // so the square also shows when the combined image is on screen.
                        if (comparingFirstTwo) {
                            Square sm = new Square(s);
                            sm.fileNumber = -1;
                            magSquares.add(sm);
                        }

                        clickX = (int) s.xBest;
                        clickY = (int) s.yBest;

                        draggedRectangle = false;

                        loadImage();
                        repaint();
                    }
                }
            });
            addMouseMotionListener(new MouseMotionAdapter() {

                // Every drag event redraws the display, so the live rectangle and its magnitude
                // follow the pointer.
                public void mouseDragged(MouseEvent e) {
                    draggedRectangle = true;
                    System.out.println(" Dragged on");
                    int clickX = e.getX();
                    int clickY = e.getY();
                    dragPixelX = clickX + imageOffsetX + iOffset;
                    dragPixelY = clickY + imageOffsetY + jOffset;
                    loadImage();
                }

                public void mouseReleased(MouseEvent e) {
                    out.ffln(" Mouse is released");
                    if (draggedRectangle) {
                        out.ffln(" draggedRectangle is true");

                        Square s = new Square(pressPixelX, pressPixelY, dragPixelX, dragPixelY, SCREEN);

                        magSquares.add(s);

                        clickX = (int) s.xBest;
                        clickY = (int) s.yBest;

                        draggedRectangle = false;
                    } else {
                        out.ffln(" draggedRectangle is false");
                    }
                }
            });
        } // FitsScreen

        /**
         * Prints the channel 0 values around the last click, searching a window of ifootprint
         * pixels on each side.
         */
        void printNeighborhood(int ifootprint) {
            System.out.println(" printNeighborhood " + ifootprint + " " + clickPixelX + " " + clickPixelY);
            FitsFile fits = currentFile;
            visibleImage = currentImage;
            if (plotCombo) {
                visibleImage = combinedImage;
            }
            // The window is clipped to the image, and the brightest pixel in it becomes the new
            // centre for the footprint.
            int imid = clickPixelX;
            int jmid = clickPixelY;
            int imin1 = imid - ifootprint;
            if (imin1 < 0) {
                imin1 = 0;
            }
            int imax1 = imid + ifootprint + 1;
            if (imax1 >= visibleImage[0].length) {
                imax1 = visibleImage[0].length - 1;
            }
            int jmin1 = jmid - ifootprint;
            if (jmin1 < 0) {
                jmin1 = 0;
            }
            int jmax1 = jmid + ifootprint + 1;
            if (jmax1 >= visibleImage.length) {
                jmax1 = visibleImage.length - 1;
            }
            if (visibleImage != null) {
                double best = -1.0e30;
                for (int j = jmin1; j < jmax1; j++) {
                    for (int i = imin1; i < imax1; i++) {
                        if (best < visibleImage[j][i][0]) {
                            best = visibleImage[j][i][0];
                            imid = i;
                            jmid = j;
                        }
                    }
                }
            }

            System.out.println(" got here");
            if (visibleImage != null) {
                // Copies channel 0 around the brightest pixel into footprint, then prints the
                // window row by row.
                footprint = getFootPrint(visibleImage, imid, jmid, ifootprint);
                double tsum = -1.0e30;
                for (int j1 = jmin1; j1 < jmax1; j1++) {
                    for (int i1 = imin1; i1 < imax1; i1++) {
                        out.ff("xx @ffff.fffff ", visibleImage[j1][i1][0]);
                    }
                    System.out.println(" ");
                }
            }
        }

        /**
         * Refreshes the title from the newest square, draws the image shifted by the margin and
         * scroll, draws the squares of the frame on show, and finally draws the live drag
         * rectangle.
         */
        public void paint(Graphics g) {

            Container parent = this.getParent();
            g.setColor(Color.black);
            if (magSquares.size() > 0) {
                magnitude = magSquares.lastElement().magnitude;
                retOrig = magSquares.lastElement().bareValue;
                bigSigma = magSquares.lastElement().sigma;
            }
            // Values are cut, not rounded, to two decimals: 12.3456 gives 12.34, and -1.239 gives
            // -1.23.
            magnitude = (int) (100. * magnitude) / 100.;
            retOrig = (int) (100. * retOrig) / 100.;
            bigSigma = (int) (100. * bigSigma) / 100.;
            pixelRatio = (int) (1000. * pixelRatio) / 1000.;

            //Paint the title

            if (combinedImage != null) {
                // "Ready to jump" needs all four jump coordinates to be 1 or more, so a point on
                // the image's first row or column counts as unset.
                if (jumpFromX < 1 || jumpFromY < 1 || jumpToX < 1 || jumpToY < 1) {
                    if (adjustOn) {
                        me.setTitle(currentFile.name + " : Combination of " + combWeight + "  #" + (iFile + 1) + " out of " + files.size() + " [" + (sizeDivide * 25) + "%]  Not ready to jump  (Help: " + normValue + ") " + magnitude + "  sig= " + bigSigma + " <" + clickX + "," + clickY + "> Exposure time=" + exposureTime + " Date: " + photoDate + " Size: (" + currentImage.length + "," + currentImage[0].length + ")");
                    } else {
                        me.setTitle(currentFile.name + " : Combination of " + combWeight + "  #" + (iFile + 1) + " out of " + files.size() + " [" + (sizeDivide * 25) + "%]  Not ready to jump  (Help off) " + magnitude + "  sig= " + bigSigma + " <" + clickX + "," + clickY + "> Exposure time=" + exposureTime + " Date: " + photoDate + " Size: (" + currentImage.length + "," + currentImage[0].length + ")");
                    }
                } else if (adjustOn) {
                    me.setTitle(currentFile.name + " : Combination of " + combWeight + "  #" + (iFile + 1) + " out of " + files.size() + " [" + (sizeDivide * 25) + "%]     Ready to jump  (Help: " + normValue + ") " + magnitude + "  sig= " + bigSigma + " <" + clickX + "," + clickY + "> Exposure time=" + exposureTime + " Date: " + photoDate + " Size: (" + currentImage.length + "," + currentImage[0].length + ")");
                } else {
                    me.setTitle(currentFile.name + " : Combination of " + combWeight + "  #" + (iFile + 1) + " out of " + files.size() + " [" + (sizeDivide * 25) + "%]     Ready to jump  (Help off) " + magnitude + "  sig= " + bigSigma + " <" + clickX + "," + clickY + "> Exposure time=" + exposureTime + " Date: " + photoDate + " Size: (" + currentImage.length + "," + currentImage[0].length + ")");
                }
            } else {
                me.setTitle(currentFile.name + " : (No combined)  #" + (iFile + 1) + " out of " + files.size() + " [" + (sizeDivide * 25) + "%] " + magnitude + " sig= " + bigSigma + " <" + clickX + "," + clickY + "> Exposure time=" + exposureTime + " Date: " + photoDate + ")");
            }

            // On the combined view, two red rectangles are drawn one and two pixels outside the
            // combined image's edge.
            if (plotCombo) {
                if (combinedImage != null) {
                    g.drawImage(bi, imageOffsetX - iOffset, imageOffsetY - jOffset, parent);

                    g.setColor(Color.red);
                    g.drawLine(imageOffsetX - 1, imageOffsetY - 1, imageOffsetX - 1, imageOffsetY + 1 + combinedImage.length);
                    g.drawLine(imageOffsetX - 1, imageOffsetY + 1 + combinedImage.length, combinedImage[0].length + imageOffsetX, imageOffsetY + 1 + combinedImage.length);
                    g.drawLine(combinedImage[0].length + imageOffsetX, imageOffsetY + 1 + combinedImage.length, combinedImage[0].length + imageOffsetX, imageOffsetY - 1);
                    g.drawLine(combinedImage[0].length + imageOffsetX, imageOffsetY - 1, imageOffsetX - 1, imageOffsetY - 1);

                    g.drawLine(imageOffsetX - 2, imageOffsetY - 2, imageOffsetX - 2, imageOffsetY - 2 + combinedImage.length);
                    g.drawLine(imageOffsetX - 2, imageOffsetY + 0 + combinedImage.length, combinedImage[0].length + imageOffsetX + 1, imageOffsetY + 0 + combinedImage.length);
                    g.drawLine(combinedImage[0].length + imageOffsetX + 1, imageOffsetY + 2 + combinedImage.length, combinedImage[0].length + imageOffsetX + 1, imageOffsetY - 2);
                    g.drawLine(combinedImage[0].length + imageOffsetX + 1, imageOffsetY - 2, imageOffsetX - 2, imageOffsetY - 2);
                }
            } else if (currentFile != null) {
                g.drawImage(bi, imageOffsetX - iOffset, imageOffsetY - jOffset, parent);
            }
            // On the combined image only squares with fileNumber -1 are drawn, otherwise only the
            // used squares of the current file.
            for (int i = 0; i < magSquares.size(); i++) {
                Square s = magSquares.get(i);
                if (visibleImage == combinedImage) {
                    if (s.used && s.fileNumber == -1) {
                        s.draw(g);
                    }
                } else if (s.used && s.fileNumber == iFile) {
                    s.draw(g);
                }
            }
            // The live rectangle is measured on every repaint, so the shared magnitude field
            // follows the drag.
            if (draggedRectangle) {
                System.out.println(" Drawing the rectangle (" + pressPixelX + "," + pressPixelY + ") to (" + dragPixelX + "," + dragPixelY + ")");
                int x1 = pressPixelX;
                int x2 = dragPixelX;
                if (x2 < x1) {
                    int t = x1;
                    x1 = x2;
                    x2 = t;
                }
                int y1 = pressPixelY;
                int y2 = dragPixelY;
                if (y2 < y1) {
                    int t = y1;
                    y1 = y2;
                    y2 = t;
                }

                Square s = new Square(x1, y1, x2, y2, SCREEN);
                s.draw(g);
                magnitude = s.findMagnitude();
                out.ffln(" Magnitude changed to @f.ff ", magnitude);
            }

        } // paint
    } // class FitsScreen

    /**
     * Finds the pixel whose eight neighbours are brightest, keeping 40 pixels from every edge,
     * then averages square rings of growing radius around it until the ring mean falls to a
     * threshold, printing each ring.
     */
    void findAspectRatio() {

        System.out.println(" Finding aspect ratio");

        if (bi == null) {
            System.out.println("   ERROR: No picture open");
            return;
        }
        float bbest = 0.0f;
        int ibest = -1, jbest = -1;
        float dimest = 1.e6f;
        // Staying 40 pixels from the edges lets the rings below grow to radius 40 without leaving
        // the array.
        for (int i = 40; i < currentImage.length - 41; i++) {
            for (int j = 40; j < currentImage[0].length - 41; j++) {
                float r = currentImage[i - 1][j - 1][0] + currentImage[i - 1][j][0] + currentImage[i - 1][j + 1][0] + currentImage[i][j - 1][0] + currentImage[i][j + 1][0] + currentImage[i + 1][j - 1][0] + currentImage[i + 1][j][0] + currentImage[i + 1][j + 1][0];
                if (r > bbest) {
                    bbest = r;
                    ibest = i;
                    jbest = j;
                }
                if (r < dimest) {
                    dimest = r;
                }
            }
        }
        bbest = bbest / 8.0f;
        dimest = dimest / 8.0f;
        System.out.println(" Brightest is " + bbest + " at (" + jbest + "," + ibest + ")");
        System.out.println("    Dimest is " + dimest);

        // do istep search
        float v0 = bbest;
        float maxFactor = 1.2f;
        // The threshold is the smaller of the midpoint between the dimmest and brightest means and
        // 1.2 times the dimmest; with means 100 and 1000 the midpoint is 550 and the cap is 120,
        // so 120 is used.
        float TVthresh = (dimest + bbest) / 2.0f;        // brightness threshold
        if (TVthresh > maxFactor * dimest) {
            TVthresh = maxFactor * dimest;
        }

        // The ring at distance istep has 8 * istep pixels: 8 at 1 and 16 at 2. Rings stop at
        // radius 49 even if the threshold is never reached.
        for (int istep = 1; v0 > TVthresh && istep < 50; istep++) {
            // average the square ring of pixels istep away from the brightest point
            float isum = 0.0f;
            int count1 = 0;

            for (int i1 = -istep; i1 < istep + 1; i1++) {
                isum += currentImage[ibest + i1][jbest - istep][0];
                count1++;
            }
            for (int i1 = -istep; i1 < istep + 1; i1++) {
                isum += currentImage[ibest + i1][jbest + istep][0];
                count1++;
            }
            for (int j1 = -istep + 1; j1 < istep; j1++) {
                isum += currentImage[ibest - istep][jbest + j1][0];
                count1++;
            }
            for (int j1 = -istep + 1; j1 < istep; j1++) {
                isum += currentImage[ibest + istep][jbest + j1][0];
                count1++;
            }

            v0 = isum / count1;

            System.out.println(" Istep " + istep + " count " + count1 + " " + v0 + "  dimest " + dimest);
        }
        return;
    } //findAspectRatio

    /**
     * Loads the newest file ending in ".fts" in the current file's directory; the match is
     * case-sensitive, and at least one such file must exist.
     */
    boolean loadLatest() {
        System.out.println(" Focusing");
        System.out.println(" Directory is " + currentFile.dirName);

        File[] files = currentFile.directory.listFiles();
        long tlatest = 0;
        File latest = null;
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            if (f.getName().endsWith(".fts")) {
                if (f.lastModified() > tlatest) {
                    tlatest = f.lastModified();
                    latest = files[i];
                }
            }
        }
        System.out.println(" Newest file is " + latest.getName());
        currentFile = new FitsFile(latest);

        return true;
    }

    /**
     * An image file and its directory; constructing one with a File is what reads and shows it,
     * and updates the shared image, histogram and currentFile.
     */
    class FitsFile {

        String name; // filename
        String dirName;
        File directory;

        public FitsFile() {
            dirName = "\\New Camera";
            directory = new File(dirName);
        }

        /**
         * Any IOException, for example from resolving the canonical path, is logged and skips the
         * rest, leaving the previous image on show.
         */
        public FitsFile(File thisFile) {

            // read file and populate object
            System.out.println("  Reading file: " + thisFile.getAbsolutePath());
            try {
                name = new String(thisFile.getAbsolutePath());
                System.out.println(" Name is <" + name + ">");

                directory = thisFile.getParentFile();

                dirName = directory.getCanonicalPath();
                System.out.println(" Directory is <" + dirName + ">");

                // "fts" and "fit" are matched in any case. Other files are not read, but the
                // histogram and display still reload.
                if (name.toLowerCase().endsWith("fts") || name.toLowerCase().endsWith("fit")) {
                    System.out.println(" Got here 1");
                    readFITSFile();
                    System.out.println(" Got here 2");
                    currentWeight = 1.0;
                    fileType = FTS;
                }
                // Every load starts on the single frame, so a combined view must be selected again
                // with 'b'.
                plotCombo = false;
                setHist();
                currentFile = this;
                currentHist.resetHistogram();
                loadImage();
            } catch (IOException e) {
                System.out.println(e.toString());
            }
        }

        /**
         * Exceptions from getImage are only printed, so after a failed read the constructor goes
         * on with whatever currentImage held before.
         */
        public void readFITSFile() {
            try {

                getImage(name);

            } catch (Exception e) {
                System.out.println(e.toString());
            }
        } // readFITSFile

        /**
         * Sets the histogram window's range to the min and max of channel 0 over the whole current
         * image.
         */
        public void setHist() {
            currentHist.histHigh = -1.e10;
            currentHist.histLow = 1.e10;

            for (int j = 0; j < currentImage.length; j++) {
                for (int i = 0; i < currentImage[0].length; i++) {
                    if (currentImage[j][i][0] > currentHist.histHigh) {
                        currentHist.histHigh = currentImage[j][i][0];
                    }
                    if (currentImage[j][i][0] < currentHist.histLow) {
                        currentHist.histLow = currentImage[j][i][0];
                    }
                }
            }
            currentHist.setTitle(name);
            System.gc();
        }
    }// class FitsFile

    /**
     * Same rule as the filter's getExtension: the text after the last dot, in lower case, or null
     * when there is no inner dot.
     */
    public String getExtension(File f) {
        if (f != null) {
            String filename = f.getName();
            int i = filename.lastIndexOf('.');
            if (i > 0 && i < filename.length() - 1) {
                return filename.substring(i + 1).toLowerCase();
            }
        }
        return null;
    }

    /**
     * Window with a minimum slider, a log-scale histogram and a maximum slider; rmin and rmax set
     * the display stretch, and histLow and histHigh span the histogram's axis.
     */
    class HistoFrame extends JFrame {

        JSlider jsmin, jsmax;
        FitsFile ff = null;  // Associated FITS file
        double rmin = 0, rmax = 65535;
        double histLow = 0, histHigh = 65535;
        /**
         * loadImage fills only the first 396 slots, which are the columns the Histogram panel
         * draws.
         */
        int hist[] = new int[400];
        int histMax = 0;
        boolean isCurrent;
        String name;

        public void setFitsFile(FitsFile ff) {
            this.ff = ff;
        }

        public HistoFrame(String name, boolean isCurrent) {
            this.name = name;
            this.isCurrent = isCurrent;

            setSize(600, 500);
            setVisible(true);
            setLocation(500, 300);

            setTitle(this.name);

            // The minimum slider runs 0 to 500 and the maximum slider 0 to 100, so each step of
            // the minimum is a finer part of the range.
            jsmin = new JSlider(JSlider.HORIZONTAL, 0, 500, 0);
            jsmin.setSize(410, 15);
            jsmin.setVisible(true);
            getContentPane().add(jsmin, BorderLayout.NORTH);
            jsmin.addChangeListener(new MinListener());

            Histogram hist1 = new Histogram();
            hist1.setSize(410, 210);
            hist1.setVisible(true);
            getContentPane().add(hist1, BorderLayout.CENTER);

            this.addWindowListener(new WindowAdapter() {

                public void windowActivated(WindowEvent e) {
                }

                public void windowClosed(WindowEvent e) {
                    HistoFrame.this.dispose();
                }

                public void windowClosing(WindowEvent e) {
                }//window closing

                public void windowOpened(WindowEvent e) {
                }

            });

            int high = (int) (rmax / 1000.);
            if (high > 65) {
                high = 65;
            }

            jsmax = new JSlider(JSlider.HORIZONTAL, 0, 100, 100);
            jsmax.setSize(410, 50);
            jsmax.setVisible(true);
            jsmax.setMajorTickSpacing(10);
            jsmax.setMinorTickSpacing(1);
            jsmax.setPaintTicks(true);
            jsmax.setPaintLabels(true);
            getContentPane().add(jsmax, BorderLayout.SOUTH);
            jsmax.addChangeListener(new MaxListener());

            JButton applyLevels = new JButton("Apply");
            applyLevels.setSize(100, 25);
            applyLevels.setVisible(true);

        }

        class MinListener implements ChangeListener {

            public MinListener() {
            }

            /**
             * Acts only while the user drags. For example, histLow 0, histHigh 10000 and value 50
             * give rmin 1000; a value above rmax is pulled back to rmax and the knob is moved to
             * match.
             */
            public void stateChanged(ChangeEvent e) {
                JSlider source = (JSlider) e.getSource();
                if (source.getValueIsAdjusting()) {
                    rmin = histLow + source.getValue() * (histHigh - histLow) / 500d;
                    if (rmin > rmax) { // keep min at or below max
                        rmin = rmax;
                        int value = (int) ((rmin - histLow) / (histHigh - histLow) * 100);
                        source.setValue(value);
                        source.repaint();
                    }
                    loadImage();
                    repaint();
                    toFront();
                    System.out.println(" Min changed to " + rmin + " histlow,high " + histLow + " " + histHigh);
                }
            }
        }

        class MaxListener implements ChangeListener {

            public MaxListener() {
            }

            /**
             * Same as the minimum slider but over 100 steps: with histLow 0, histHigh 10000 and
             * value 80, rmax becomes 8000, and it is held at or above rmin.
             */
            public void stateChanged(ChangeEvent e) {
                JSlider source = (JSlider) e.getSource();
                if (source.getValueIsAdjusting()) {
                    rmax = histLow + source.getValue() * (histHigh - histLow) / 100d;
                    if (rmax < rmin) { // keep max at or above min
                        rmax = rmin;
                        int value = (int) ((rmax - histLow) / (histHigh - histLow) * 100);
                        source.setValue(value);
                        source.repaint();
                    }
                    loadImage();
                    repaint();
                    toFront();
                    System.out.println(" Max changed to " + rmax + " histlow,high " + histLow + " " + histHigh);
                }
            }
        }

        class Histogram extends JPanel {

            /**
             * Each of the 396 columns is one bin, drawn 30 pixels tall per power of ten: a count
             * of 1000 gives a 90 pixel bar, and empty bins draw no bar.
             */
            public void paint(Graphics g) {

                //draw axes
                g.setColor(Color.black);

                g.drawLine(10, 0, 10, 200);
                g.drawLine(10, 200, 406, 200);

                // bins inside the display range are red, outside black
                for (int i = 0; i < 396; i++) {
                    // r is the brightness at the bin's left edge, and the bin is red when that
                    // edge lies inside the slider stretch.
                    float r = (float) (histLow + i * (histHigh - histLow) / 396d);
                    if (r < rmin || r > rmax) {
                        g.setColor(Color.black);
                    } else {
                        g.setColor(Color.red);
                    }
                    double height = 0;
                    if (hist[i] != 0) {
                        height = Math.log10((double) hist[i]);
                    }
                    g.drawLine(10 + i, 200, 10 + i, 200 - (int) (30. * height));
                }
            }
        }

        /**
         * Scans the current image, or the combined image when isCurrent is false, for the channel
         * 0 range and stores it as the histogram axis; it also resets the shared visibleImage
         * field.
         */
        public void resetHistogram() {

            // set new range
            histHigh = 0;
            // histHigh starts at 0, not at a large negative number, so an image whose values are
            // all negative ends with 0 as its top.
            histLow = 1.e10;
            visibleImage = currentImage;
            if (!isCurrent) {
                visibleImage = combinedImage;
            }
            System.out.println(" Finding HistLow and HistHigh");
            System.out.println(" isCurrent is " + isCurrent);
            for (int j = 0; j < visibleImage.length; j++) {
                for (int i = 0; i < visibleImage[0].length; i++) {
                    if (visibleImage[j][i][0] > histHigh) {
                        histHigh = (double) visibleImage[j][i][0];
                    }
                    if (visibleImage[j][i][0] < histLow) {
                        histLow = (double) visibleImage[j][i][0];
                    }
                }
            }
            System.out.println("  resetHistogram results: " + histLow + " " + histHigh);
            System.gc();
            return;
        }
    }

    public void drawBox(Graphics g, int x, int y, int dx) {
        g.setColor(Color.red);
        g.drawLine(x - dx, y - dx, x - dx, y + dx);
        g.drawLine(x - dx, y + dx, x + dx, y + dx);
        g.drawLine(x + dx, y + dx, x + dx, y - dx);
        g.drawLine(x + dx, y - dx, x - dx, y - dx);
    } // drawBox

    /**
     * Shared redraw path: re-reads the header of the list entry at iFile for exposure and date,
     * rebuilds bi from visibleImage using the slider stretch, refills the histogram, updates the
     * brightness statistics and repaints both windows.
     */
    public void loadImage() {
        hftemp = currentHist;
        FitsFile ff = currentFile;
        visibleImage = currentImage;

        if (plotCombo) {
            visibleImage = combinedImage;
        }

        if (fileType == FTS) {
            double exptime = 0., snapshot = 0.;
            try {
                DataInputStream in = new DataInputStream(new FileInputStream((File) files.get(iFile)));
                boolean inl = true;
                StringBuffer hbuffer = new StringBuffer();
                // Reads the header one byte at a time until "BSCA" appears, so every keyword
                // before it, EXPTIME and DATE-OBS among them, is in the buffer.
                while (inl) {
                    char c = (char) in.readByte();
                    hbuffer.append(c);
                    if (hbuffer.indexOf("BSCA") != -1) {
                        inl = false;
                    }
                }
                String istr = hbuffer.toString();
                exptime = readNumberAfter(istr, "EXPTIME");
                snapshot = readNumberAfter(istr, "SNAPSHOT");
                String sdate = readStringAfter(istr, "DATE-OBS");
                String stime = readStringAfter(istr, "TIME-OBS");
                // The date and time tokens still carry the quote characters of a FITS string
                // value, which substring(1, length - 1) strips.
                photoDate = sdate.substring(1, sdate.length() - 1) + " Time " + stime.substring(1, stime.length() - 1);
                out.ffln(photoDate);
                // Exposure per frame is EXPTIME divided by SNAPSHOT; any failure in this block is
                // swallowed, so the previous exposure and date stay.
                exposureTime = exptime / snapshot;
                out.ffln(" Exposure time is @f.fffff ", exposureTime);
                in.close();
            } catch (Exception ex) {
            }

        }
        // bi is always sized to the visible array, with one screen pixel per array element.
        bi = new BufferedImage(visibleImage[0].length, visibleImage.length, BufferedImage.TYPE_INT_RGB);
        System.gc();
        // reset histogram
        for (int i = 0; i < 396; i++) {
            hftemp.hist[i] = 0;
        }
        float max1 = 0;
        int ibest = 0;
        // generate new display picture
        for (int j = 0; j < visibleImage.length; j++) {
            for (int i = 0; i < visibleImage[0].length; i++) {
                double dv = 0;
                int icol = 0;
                if (colorOn) {
                    dv = 256 * (visibleImage[j][i][0] - hftemp.rmin) / (hftemp.rmax - hftemp.rmin) * extraBright;

                    // Each colour takes the grey level dv times its channel's share of channel 0
                    // times its factor, clamped to 0 to 255; the blue byte is lowest and the red
                    // byte highest.
                    double blue = dv * visibleImage[j][i][3] / visibleImage[j][i][0] * blueFactor;
                    if (blue < 0.) {
                        blue = 0.;
                    }
                    if (blue > 255.) {
                        blue = 255.;
                    }
                    icol += (int) blue;

                    double green = dv * visibleImage[j][i][2] / visibleImage[j][i][0] * greenFactor;
                    if (green < 0.) {
                        green = 0.;
                    }
                    if (green > 255.) {
                        green = 255.;
                    }
                    icol += (int) green * 256;

                    double red = dv * visibleImage[j][i][1] / visibleImage[j][i][0] * redFactor;
                    if (red < 0.) {
                        red = 0.;
                    }
                    if (red > 255.) {
                        red = 255.;
                    }
                    icol += (int) red * 256 * 256;
                } else {
                    // Grey stretch: with rmin 1000, rmax 3000, extraBright 1 and a value of 2000,
                    // dv is 128, so icol is 0x808080. Values below rmin are black; values above
                    // the top are white, or black when blackOut is set.
                    dv = 256. * (visibleImage[j][i][0] - hftemp.rmin) / (hftemp.rmax - hftemp.rmin) * extraBright;

                    int idv = (int) dv;

                    if (dv < 0.) {
                        icol = 0;
                    } else if (dv > 255.) {
                        double w = 255.;
                        if (blackOut) {
                            w = 0.;
                        }
                        int iw = (int) w;
                        icol = iw + iw * 256 + iw * 256 * 256;
                    } else {
                        icol = idv + idv * 256 + idv * 256 * 256;
                    }
                }
                if (icol > 0xffffff) {
                    icol = 0xffffff;
                }
                bi.setRGB(i, j, icol);

                // Histogram bin over histLow to histHigh in 396 steps, clamped to 0 to 395: with
                // the range 0 to 10000, the value 5000 lands in bin 198.
                double reset = (visibleImage[j][i][0] - hftemp.histLow) / (hftemp.histHigh - hftemp.histLow) * 396.;
                if (reset < 0.) {
                    reset = 0;
                }
                if (reset > 395.) {
                    reset = 395;
                }
                hftemp.hist[(int) reset] += 1;
            }
        }

        // Must follow the pixel loop so the mean and spread used by findMagnitude and nextSquare
        // match the frame just drawn.
        statistical();

        hftemp.setTitle(ff.name);

        hftemp.repaint();

        repaint();
    } //loadImage

    /**
     * Finds the brightest pixel within 8 pixels of the given point, normalises a footprint-sized
     * window to 0..1 between the darkest and brightest values, prints an intensity-weighted
     * centroid, and returns the contrast between them.
     */
    double magnitude(int imid, int jmid) {
        double dimest = 0.;
        double max1 = 1.e7;
        double bmax = -1.e7;
        int ic = imid;
        int jc = jmid;

        // Values are first mapped through the slider stretch and floored at 0; despite its name,
        // max1 ends up holding the smallest value and bmax the largest.
        for (int i = imid - 8; i < imid + 9; i++) {
            for (int j = jmid - 8; j < jmid + 9; j++) {
                if (i > -1 && j > -1 && i < visibleImage[0].length && j < visibleImage.length) {
                    double v = (visibleImage[j][i][0] - currentHist.rmin) / (currentHist.rmax - currentHist.rmin);
                    if (v < 0.) {
                        v = 0.;
                    }
                    if (v < max1) {
                        max1 = v;
                    }
                    if (v > bmax) {
                        bmax = v;
                        ic = i;
                        jc = j;
                    }
                }
            }
        }

        //renormalize
        double r = 0.;
        double x = 0;
        double y = 0;

        // This window is not clipped to the image, so the point must be at least ifootprint pixels
        // from every edge.
        for (int i = imid - ifootprint; i < imid + ifootprint + 1; i++) {
            for (int j = jmid - ifootprint; j < jmid + ifootprint + 1; j++) {
                double v = (visibleImage[j][i][0] - currentHist.rmin) / (currentHist.rmax - currentHist.rmin);
                if (v < 0.) {
                    v = 0.;
                }
                // After this step the darkest pixel is 0 and the brightest is 1, so r, x and y
                // give a centroid weighted by relative brightness.
                v = (v - max1) / (bmax - max1);
                r += v;
                x += v * i;
                y += v * j;
                int iv = (int) (v * 1000);

                if (iv < 10) {
                    System.out.print(" ");
                }
                if (iv < 100) {
                    System.out.print(" ");
                }
                if (iv < 1000) {
                    System.out.print(" ");
                }
                System.out.print(" " + iv);
            }

        }

        // Rounds the centroid to three decimals, for example 12.34567 to 12.346.
        x = (int) (x / r * 1000. + 0.5) / 1000.;
        y = (int) (y / r * 1000. + 0.5) / 1000.;

        System.out.println(" max " + bmax + " " + ic + " " + jc);
        System.out.println(" centroid " + (x - ic) + " " + (y - jc));

        dimest = 0.0;
        for (int i = -ifootprint; i < ifootprint + 1; i++) {
            int i1 = ic + i;
            System.out.println(" ");
            for (int j = -ifootprint; j < ifootprint + 1; j++) {
                int j1 = jc + j;
                double v = (visibleImage[j1][i1][0] - currentHist.rmin) / (currentHist.rmax - currentHist.rmin);
                if (v < 0.) {
                    v = 0.;
                }
                // The footprint is filled around the brightest pixel rather than the given point,
                // and is indexed [column offset][row offset].
                footprint[i + ifootprint][j + ifootprint][0] = (float) ((v - max1) / (bmax - max1));

                dimest += footprint[i + ifootprint][j + ifootprint][0];
            }
        }

        for (int i = -ifootprint; i < ifootprint + 1; i++) {
            int i1 = ic + i;
            System.out.println(" ");
            for (int j = -ifootprint; j < ifootprint + 1; j++) {
                int j1 = jc + j;
                int iv = (int) (footprint[i + ifootprint][j + ifootprint][0] * 1000);

                if (iv < 10) {
                    System.out.print(" ");
                }
                if (iv < 100) {
                    System.out.print(" ");
                }
                if (iv < 1000) {
                    System.out.print(" ");
                }
                System.out.print(" " + iv);
            }
            System.out.println("");
        }

        return bmax - max1;
    }

    /**
     * Bubble sort that keeps swapping until a pass makes no swap; "M42-9.fts" comes before
     * "M42-10.fts", unlike plain string order, and files with equal numbers keep their order.
     */
    void order(File q[]) {
        // sort files into logical order based on number after last -

        int nswap = 1;
        while (nswap > 0) {
            nswap = 0;
            for (int i = 0; i < q.length - 1; i++) {
                if (number(q[i]) > number(q[i + 1])) {
                    File t = q[i];
                    q[i] = q[i + 1];
                    q[i + 1] = t;
                    nswap++;
                }
            }
        }
        return;
    }

    /**
     * Parses the digits between the last '-' and the first '.', so "m42-007.fit" gives 7; with no
     * dash, a dash after the first dot (as in "a.b-3.fts"), or no digits, the result is 0.
     */
    int number(File a) {
        int result = 0;
        String name = a.getName();
        System.out.println(" File name is <" + name + ">");
        int end = name.indexOf(".");
        if (end >= 0) {
            int start = name.lastIndexOf("-");
            if (start >= 0 && start <= end) {
                try {
                    result = Integer.parseInt(name.substring(start + 1, end));
                } catch (Exception ee) {
                }
            }
        }
        return result;
    }

    /**
     * Computes the mean and standard deviation of channel 0 over the current image from the sum
     * and the sum of squares; it always uses currentImage, even while the combined image is shown.
     */
    void statistical() {
        averageBrightness = 0.0;
        sdBrightness = 0.0;
        int notDim = 0;
        int nPixel = currentImage.length * currentImage[0].length;

        for (int i = 0; i < currentImage.length; i++) {
            for (int j = 0; j < currentImage[0].length; j++) {
                double value = (double) currentImage[i][j][0];
                averageBrightness += value;
                sdBrightness += value * value;

                notDim = nPixel;
            }
        }
        averageBrightness /= notDim;
        // Standard deviation as the square root of the mean square minus the square of the mean:
        // the values 1 and 3 give mean 2, mean square 5 and deviation 1.
        sdBrightness = Math.sqrt(sdBrightness / notDim - averageBrightness * averageBrightness);
        out.ffln("   Average brightness = @fffff. +/- @fffff. ", averageBrightness, sdBrightness);
        return;
    }

    /**
     * Replaces channel 0 of every inner pixel with the median of its 3x3 neighbourhood; the border
     * pixels and the colour channels are copied unchanged.
     */
    void median() {
        int x = currentImage.length;
        int y = currentImage[0].length;
        float image[][][] = new float[x][y][4];

        for (int i = 0; i < y; i++) {
            for (int j = 0; j < x; j++) {
                // Results go into a new array while findMedian reads the old one, so every median
                // is taken from unfiltered neighbours.
                image[j][i] = currentImage[j][i].clone();
                if (i > 0 && i < y - 1 && j > 0 && j < x - 1) {
                    image[j][i][0] = findMedian(i, j);
                }

            }
        }
        currentImage = image;
        return;
    }

    /**
     * Gathers the nine channel 0 values around the pixel and returns the fifth after sorting, the
     * median.
     */
    float findMedian(int i, int j) {
        float mat[] = new float[9];

        mat[0] = currentImage[j - 1][i - 1][0];
        mat[1] = currentImage[j][i - 1][0];
        mat[2] = currentImage[j + 1][i - 1][0];

        mat[3] = currentImage[j - 1][i][0];
        mat[4] = currentImage[j][i][0];
        mat[5] = currentImage[j + 1][i][0];

        mat[6] = currentImage[j - 1][i + 1][0];
        mat[7] = currentImage[j][i + 1][0];
        mat[8] = currentImage[j + 1][i + 1][0];

        float mat2[] = floatSort(mat);
        return mat2[4];  // return median
    }

    /**
     * Bubble sort of the first nine elements, in place; the caller's array is reordered and
     * returned. The starting count of 6 only makes the loop run its first pass.
     */
    float[] floatSort(float f[]) {
        int nswap = 6;
        while (nswap > 0) {
            nswap = 0;
            for (int i = 0; i < 8; i++) {
                if (f[i] > f[i + 1]) {
                    float t = f[i];
                    f[i] = f[i + 1];
                    f[i + 1] = t;
                    nswap++;
                }
            }
        }
        return f;
    }

    /**
     * Treats the matrix as square, using its number of rows for both loops.
     */
    void printMatrix(float f[][], LimitedPrintStream out) {
        int dy = f.length;
        for (int j = 0; j < dy; j++) {
            for (int i = 0; i < dy; i++) {
                out.ff("@ff.ff ", f[j][i]);
            }
            out.ffln("");
        }

    }

    /**
     * Copies channel 0 of the window around the given centre into the top-left corner of a new (2
     * * ifoot + 1)-square grid; the window is clipped at the image edges, so near an edge the copy
     * starts at the clipped corner.
     */
    float[][][] getFootPrint(float f[][][], int imid, int jmid, int ifoot) {
        float ff[][][] = new float[ifoot * 2 + 1][ifoot * 2 + 1][4];

        int imin1 = imid - ifoot;
        if (imin1 < 0) {
            imin1 = 0;
        }
        int imax1 = imid + ifoot + 1;
        if (imax1 >= f[0].length) {
            imax1 = f[0].length - 1;
        }
        int jmin1 = jmid - ifoot;
        if (jmin1 < 0) {
            jmin1 = 0;
        }
        int jmax1 = jmid + ifoot + 1;
        if (jmax1 >= f.length) {
            jmax1 = f.length - 1;
        }
        if (f != null) {
            double best = -1.0e30;
            for (int j = jmin1; j < jmax1; j++) {
                for (int i = imin1; i < imax1; i++) {
                    ff[j - jmin1][i - imin1][0] = f[j][i][0];
                }
            }
        }
        return ff;
    } // getFootPrint

    /**
     * Returns the most recently modified entry of the fixed temp directory; the directory must
     * exist and hold at least one entry.
     */
    File findLatestTemp() {
        System.out.println(" Looking for latest file in New Camera/temp");
        File tempDirectory = new File("\\New Camera\\temp");
        File[] files = tempDirectory.listFiles();

        File recent = files[0];
        long tlatest = recent.lastModified();
        for (int i = 1; i < files.length; i++) {
            if (files[i].lastModified() > tlatest) {
                recent = files[i];
                tlatest = recent.lastModified();
            }
        }
        Date dlatest = new Date(tlatest);
        System.out.println(" Latest is " + recent.getName() + " " + dlatest.toString());
        return recent;
    }

    /**
     * Adds the newest temp file unless the last list entry already has the same name, so repeated
     * calls do not add the same capture twice; returns true only when a file was added.
     */
    public boolean loadLatestTemp() {

        File recent = findLatestTemp();

        if (files.size() != 0 && ((File) files.get(files.size() - 1)).getName().compareTo(recent.getName()) == 0) {
            System.out.println(" File " + recent.getName() + " is already last file");
        } else {
            System.out.println(" Adding file " + recent.getName());
            files.add(recent);
            iFile = files.size() - 1;
            currentFile = new FitsFile(recent);
            loadImage();
            repaint();
            return true;
        }
        return false;
    }

    /**
     * Measuring rectangle in image pixels, covering columns xminus up to xplus and rows yminus up
     * to yplus, with the end values excluded; fileNumber ties it to the list entry it was drawn
     * on, and -1 ties it to the combined image.
     */
    class Square {

        /**
         * Only used squares are drawn, counted and used for identify; clearUnusedMagSquares drops
         * the others.
         */
        boolean used = true;
        int xminus, xplus, yminus, yplus;
        double magnitude, xBest, yBest, sigma, bareValue;
        int fileNumber;

        void print() {
            out.ffln(" xBest @fff. yBest @fff. mag @f.ff sigma @f.ff bareValue @f.f ", xBest, yBest, magnitude, sigma, bareValue);
        }

        Square() {
        }

        Square(Square a) {
            this.used = a.used;
            this.xminus = a.xminus;
            this.xplus = a.xplus;
            this.yminus = a.yminus;
            this.yplus = a.yplus;
            this.magnitude = a.magnitude;
            this.xBest = a.xBest;
            this.yBest = a.yBest;
            this.sigma = a.sigma;
            this.bareValue = a.bareValue;
            this.fileNumber = a.fileNumber;
        }

        /**
         * Orders the x bounds, shifts SCREEN points into image pixels and measures the square at
         * once; for example, a SCREEN x of 50 with iOffset 100 and margin 2 becomes 148.
         */
        Square(int x1, int y1, int x2, int y2, int units) {
            this.fileNumber = iFile;
            if (visibleImage == combinedImage) {
                this.fileNumber = -1;
            }
            xminus = x1;
            xplus = x2;
            if (x2 < x1) {
                xminus = x2;
                xplus = x1;
            }
            yminus = y1;
            yplus = y2;
            if (y2 < y1) {
                yminus = y1;
                yplus = y2;
            }

            // Subtracting the margin and adding the scroll undoes the placement of bi in paint.
            if (units == SCREEN) {
                xminus += iOffset - imageOffsetX;
                xplus += iOffset - imageOffsetX;
                yminus += jOffset - imageOffsetY;
                yplus += jOffset - imageOffsetY;
            }

            out.ffln(" find magnitude between @ii @ii and @ii @ii ", xminus, yminus, xplus, yplus);

            magnitude = findMagnitude();
        }

        /**
         * Converts back to screen points by the reverse shift; the newest square in the list is
         * green and the others red.
         */
        void draw(Graphics g) {
            int x1 = xminus - iOffset + imageOffsetX;
            int x2 = xplus - iOffset + imageOffsetX;
            int y1 = yminus - jOffset + imageOffsetY;
            int y2 = yplus - jOffset + imageOffsetY;

            g.setColor(Color.red);
            if (magSquares.size() == 0 || this == magSquares.lastElement()) {
                g.setColor(Color.green);
            }
            g.drawLine(x1, y1, x2, y1);
            g.drawLine(x2, y1, x2, y2);
            g.drawLine(x2, y2, x1, y2);
            g.drawLine(x1, y2, x1, y1);
            // The label is the magnitude cut to two decimals, drawn at the square's top-left
            // corner.
            g.drawString("" + (int) (100 * magnitude) / 100., x1, y1);
        }

        /**
         * Prints channel 0 of the current image over the square with both ends included, so it
         * reads one more row and column than findMagnitude measures.
         */
        void printBox() {
            for (int j = yminus; j < yplus + 1; j++) {
                for (int i = xminus; i < xplus + 1; i++) {
                    out.ff("@iiii ", (int) currentImage[j][i][0]);
                }
                out.ffln("");
            }
        }

        /**
         * Sums the pixels inside the square, takes the mean of its one-pixel border as the
         * background, subtracts that background times the area, and turns the remaining flux into
         * a magnitude; it also sets the centroid, the spread and the mean of each edge.
         */
        float findMagnitude() {
            // the border pixels give the background that is subtracted from the total
            magnitudePrev = magnitude;
            magL = 0;
            magR = 0;
            magB = 0;
            magT = 0.;
            float total = 1.0f;
            float average = 1.0f;
            int nover = 0, nbright = 0;

            int totalPixels = 0;
            // The bounds must lie strictly inside the visible image; otherwise nothing is summed,
            // total stays 1, and the raw magnitude is 20.
            if (xminus > 0 && xplus < visibleImage[0].length && yminus > 0 && yplus < visibleImage.length) {
                totalPixels = 0;
                xBest = 0.;
                yBest = 0.;
                sigma = 0;
                for (int x = xminus; x < xplus; x++) {
                    for (int y = yminus; y < yplus; y++) {
                        if (visibleImage[y][x][0] > 32000) {
                            nover++;
                        }
                        if (visibleImage[y][x][0] > 2. * averageBrightness) {
                            nbright++;
                        }
                        total += visibleImage[y][x][0];
                        xBest += x * visibleImage[y][x][0];
                        yBest += y * visibleImage[y][x][0];
                        sigma += (x * x + y * y) * visibleImage[y][x][0];

                        // Corner pixels belong to two edges, so they count in two edge means but
                        // only once in the border mean.
                        if (x == xminus || x == xplus - 1 || y == yminus || y == yplus - 1) {
                            float b = visibleImage[y][x][0];
                            if (x == xminus) {
                                magL += b;
                            }
                            if (x == xplus - 1) {
                                magR += b;
                            }
                            if (y == yminus) {
                                magT += b;
                            }
                            if (y == yplus - 1) {
                                magB += b;
                            }
                            average += b;
                            totalPixels++;
                        }
                    }
                }

                // pixelRatio is the share of bright pixels (above twice the frame mean) that
                // exceed 32000; it is 0 when no pixel is bright.
                pixelRatio = 0.;
                if (nbright > 0) {
                    pixelRatio = (double) nover / (double) (nbright);
                }
                // Each edge sum becomes a mean per pixel: left and right are divided by the
                // height, top and bottom by the width.
                magL /= yplus - yminus;
                magB /= xplus - xminus;
                magR /= yplus - yminus;
                magT /= xplus - xminus;
                xBest /= total;
                yBest /= total;

                // sigma is the root of the brightness-weighted mean of x squared plus y squared,
                // minus the centroid's squared distance from the origin, which gives the spread of
                // light around the centroid.
                sigma /= total;
                sigma -= xBest * xBest + yBest * yBest;
                sigma = Math.sqrt(sigma);
                bigSigma = sigma;
                // Background subtraction: for a 10x10 square whose 36 border pixels average 1000
                // and whose sum is 150000, the flux left is 150000 - 1000 * 100 = 50000.
                total -= average * (xplus - xminus) * (yplus - yminus) / totalPixels;
            }
            // With sizeDivide 4 the scale factor is 1, so a flux of 10000 gives 20 - 2.5 * 4 = 10.
            float mag = (float) (20. - Math.log10((float) (total * (sizeDivide * sizeDivide / 16.))) * 2.5);
            retOrig = mag;
            bareValue = mag;
            // bareValue is how far the raw value lies below 6, and 0 otherwise; paint shows it in
            // the title.
            if (bareValue < 6.) {
                bareValue = 6. - bareValue;
            } else {
                bareValue = 0.;
            }
            // Adds 2.5 * log10 of the exposure, a fixed 2.9 and the user correction: a raw 10 with
            // a 1 second exposure and no correction gives 12.9.
            mag = (float) (mag + (2.9 + Math.log10(exposureTime) * 2.5 + magnitudeCorrection));
            magnitude = mag;
            return mag;
        } //findMagnitude
    }

    /**
     * Returns the number after a header keyword. In "EXPTIME = 1.0 " the first token found is "=",
     * so the next token "1.0" is used; in "EXPTIME= 1.0 " the '=' is skipped with the keyword and
     * "1.0" is found at once. Tokens end at a space, and loadImage catches any exception.
     */
    double readNumberAfter(String istr, String s) {
        int istart, iend;
        istart = istr.indexOf(s) + s.length() + 1;
        while (istr.charAt(istart) == ' ') {
            istart++;
        }
        iend = istart + 1;
        while (istr.charAt(iend) != ' ') {
            iend++;
        }
        if (istr.charAt(iend - 1) == '=') {
            istart = iend + 1;
            while (istr.charAt(istart) == ' ') {
                istart++;
            }
            iend = istart + 1;
            while (istr.charAt(iend) != ' ') {
                iend++;
            }
        }
        return Double.parseDouble(istr.substring(istart, iend));
    }

    /**
     * Same token rules as readNumberAfter, returning the text itself, including any quote
     * characters.
     */
    String readStringAfter(String istr, String s) {
        int istart, iend;
        istart = istr.indexOf(s) + s.length() + 1;
        while (istr.charAt(istart) == ' ') {
            istart++;
        }
        iend = istart + 1;
        while (istr.charAt(iend) != ' ') {
            iend++;
        }
        if (istr.charAt(iend - 1) == '=') {
            istart = iend + 1;
            while (istr.charAt(istart) == ' ') {
                istart++;
            }
            iend = istart + 1;
            while (istr.charAt(iend) != ' ') {
                iend++;
            }
        }
        return istr.substring(istart, iend);
    }

    /**
     * Searches the whole visible image.
     */
    Square nextSquare() {
        return nextSquare(0, visibleImage[0].length, 0, visibleImage.length);
    }

    /**
     * Picks the brightest pixel in the range that lies in no existing square, starts a 5x5 square
     * on it, then pushes out its brightest edge one pixel at a time until the magnitude settles
     * and that edge falls to background level.
     */
    Square nextSquare(int xLow, int xHigh, int yLow, int yHigh) {
        float best = 0.0f;
        Square nextOfInterest = null;
        int imax = 0, jmax = 0;

        // find the brightest pixel not already inside a square
        for (int j = yLow; j < yHigh; j++) {
            for (int i = xLow; i < xHigh; i++) {
                float v = visibleImage[j][i][0];
                if (v > best) {
                    Square ss = null;
                    // When the pixel lies inside a square, i jumps to that square's right edge, so
                    // the rest of that square's row is skipped.
                    for (int k = 0; k < magSquares.size(); k++) {
                        Square s = magSquares.get(k);
                        if (i < s.xminus || i > s.xplus || j < s.yminus || j > s.yplus) {
                            // ok
                        } else {
                            ss = s;
                            break;
                        }
                    }
                    if (ss != null) {
                        i = ss.xplus;
                    } else {
                        imax = i;
                        jmax = j;
                        best = v;
                    }
                }//v>best
            }
        }
        // Starts a 5x5 square centred on the brightest free pixel; with no free pixel brighter
        // than 0, it is centred on (0,0).
        nextOfInterest = new Square(imax - 2, jmax - 2, imax + 2, jmax + 2, PICTURE);
        magnitude = nextOfInterest.findMagnitude();
        // Setting magnitudePrev to twice the magnitude makes the first difference non-zero, so the
        // loop runs at least once unless the magnitude is exactly 0.
        magnitudePrev = 2. * magnitude;
        out.ffln(" Converging @.fffff ", magnitude - magnitudePrev);
        double backgroundValue = 999.;
        // grow the brightest side until the magnitude settles and the edges reach background
        while (Math.abs(magnitude - magnitudePrev) > 0.01 || backgroundValue > 1.2 * averageBrightness) {
            // The left edge is the default; bottom, right and top replace it only when their mean
            // is higher and the square has not reached that image edge, and a later side wins a
            // tie-free comparison against the side chosen so far.
            backgroundValue = magL;
            int side = 1;

            if (nextOfInterest.yplus == currentImage.length - 1) {
            } else if (magB > backgroundValue) {
                backgroundValue = magB;
                side = 2;
            }
            if (nextOfInterest.xplus == currentImage[0].length - 1) {
            } else if (magR > backgroundValue) {
                backgroundValue = magR;
                side = 3;
            }
            if (nextOfInterest.yminus == 0) {
            } else if (magT > backgroundValue) {
                backgroundValue = magT;
                side = 4;
            }
            if (side == 1) {
                nextOfInterest.xminus = nextOfInterest.xminus - 1;
            }
            if (side == 2) {
                nextOfInterest.yplus = nextOfInterest.yplus + 1;
            }
            if (side == 3) {
                nextOfInterest.xplus = nextOfInterest.xplus + 1;
            }
            if (side == 4) {
                nextOfInterest.yminus = nextOfInterest.yminus - 1;
            }
            // findMagnitude refreshes the edge means and stores the square's previous magnitude in
            // magnitudePrev, so the loop test compares consecutive steps.
            magnitude = nextOfInterest.findMagnitude();
        }
        out.ffln(" Created square from @ii @ii  to @ii @ii ", nextOfInterest.xminus, nextOfInterest.yminus, nextOfInterest.xplus, nextOfInterest.yplus);
        out.ffln(" ijOffset @iii @iii  imageOffsetXY @iii @iii ", iOffset, jOffset, imageOffsetX, imageOffsetY);

        return nextOfInterest;
    }

    /**
     * Matches the first two to four used squares of the current file against the parent's visible
     * stars, using pair distances, magnitudes, the first pair's angle and the turning direction of
     * the third star; a single surviving match lets the user set magnitudeCorrection.
     */
    void identify() {
        double ras, dec, x1, y1, delta12 = 0, dist12 = 0;
        double delta13 = 0, dist13 = 0;
        double delta23 = 0, dist23 = 0;
        double delta34 = 0, dist34 = 0;
        double delta14 = 0, dist14 = 0;
        double delta24 = 0, dist24 = 0;

        //********update ra and dec coordinates
        ras = parent.center[0];
        dec = parent.center[0];

        boolean debugSubroutine = false;

        // An image with fewer than five rows, such as the 1x1 pixel left by Close, counts as no
        // picture.
        if (currentImage.length < 5) {
            JOptionPane.showMessageDialog(null, "No picture is current");
            return;
        }
        if (squareCount() < 2) {
            JOptionPane.showMessageDialog(null, " You have to have at least 2 stars identified in the photo to use IDENTIFY.  Set these and try again.");
            return;
        }

        if (debugSubroutine) {
            out.ffln(" Got to identify with ra @.ffff dec @.ffff ", ras, dec);
        }

        // Squares are taken in list order, so the first two placed on this file act as stars 1 and
        // 2.
        Square ss1 = null, ss2 = null, ss3 = null, ss4 = null;
        ss1 = getSquare(0);
        if (debugSubroutine) {
            ss1.print();
        }
        ss2 = getSquare(1);
        if (debugSubroutine) {
            ss2.print();
        }
        if (squareCount() > 2) {
            ss3 = getSquare(2);
            if (debugSubroutine) {
                ss3.print();
            }
        }
        if (squareCount() > 3) {
            ss4 = getSquare(3);
            if (debugSubroutine) {
                ss4.print();
            }
        }

        //free up squares
        clearUnusedMagSquares();

        // dist12 in degrees
        //  keep all units consistent on delta calculations
        x1 = ss1.xBest - ss2.xBest;
        // Separations in pixels are divided by the fixed 1820 to give degrees, the same units that
        // findDistance returns for catalogue stars.
        y1 = ss1.yBest - ss2.yBest;
        dist12 = Math.sqrt(x1 * x1 + y1 * y1) / 1820.;
        // Each pair's tolerance is the two squares' spreads combined in quadrature, on the same
        // scale.
        delta12 = Math.sqrt(ss1.sigma * ss1.sigma + ss2.sigma * ss2.sigma) / 1820.;

        // deltaMax tracks the largest separation plus tolerance measured from star 1.
        double deltaMax = dist12 + delta12;
        if (squareCount() > 2) {
            x1 = ss1.xBest - ss3.xBest;
            y1 = ss1.yBest - ss3.yBest;
            dist13 = Math.sqrt(x1 * x1 + y1 * y1) / 1820.;
            delta13 = Math.sqrt(ss1.sigma * ss1.sigma + ss3.sigma * ss3.sigma) / 1820.;
            if ((dist13 + delta13) > deltaMax) {
                deltaMax = dist13 + delta13;
            }

            x1 = ss2.xBest - ss3.xBest;
            y1 = ss2.yBest - ss3.yBest;
            dist23 = Math.sqrt(x1 * x1 + y1 * y1) / 1820.;
            delta23 = Math.sqrt(ss2.sigma * ss2.sigma + ss3.sigma * ss3.sigma) / 1820.;
        }

        if (squareCount() > 3) {
            x1 = ss1.xBest - ss4.xBest;
            y1 = ss1.yBest - ss4.yBest;
            dist14 = Math.sqrt(x1 * x1 + y1 * y1) / 1820.;
            delta14 = Math.sqrt(ss1.sigma * ss1.sigma + ss4.sigma * ss4.sigma) / 1820.;
            if ((dist14 + delta14) > deltaMax) {
                deltaMax = dist14 + delta14;
            }

            x1 = ss2.xBest - ss4.xBest;
            y1 = ss2.yBest - ss4.yBest;
            dist24 = Math.sqrt(x1 * x1 + y1 * y1) / 1820.;
            delta24 = Math.sqrt(ss2.sigma * ss2.sigma + ss4.sigma * ss4.sigma) / 1820.;

            x1 = ss3.xBest - ss4.xBest;
            y1 = ss3.yBest - ss4.yBest;
            dist34 = Math.sqrt(x1 * x1 + y1 * y1) / 1820.;
            delta34 = Math.sqrt(ss3.sigma * ss3.sigma + ss4.sigma * ss4.sigma) / 1820.;
        }

        // Stays at a positive 100 when there is no third square, and is unused then.
        double crosscompare = 100.;
        if (ss3 != null) {
            crosscompare = calculateCrossProduct(ss1.xBest, ss1.yBest, ss2.xBest, ss2.yBest, ss3.xBest, ss3.yBest);
        }

        // angle from star 1 to star 2 in the photo, in degrees
        double photoAngle = Math.atan2((ss2.yBest - ss1.yBest), (ss2.xBest - ss1.xBest)) / Math.PI * 180.;
        // The angle of star 2 as seen from star 1, in degrees from the image x axis; catalogue
        // pairs are compared against it.
        System.out.println(" Raw angle is " + photoAngle + " " + (ss2.yBest - ss1.yBest) + " " + (ss2.xBest - ss1.xBest));

        //Map the range of stars which are visible based on first star
        double xmax = Math.max(deltaMax, dist23 + delta23);
        // Chord length between unit vectors that are xmax degrees apart, 2 * sin(xmax / 2): 1
        // degree gives about 0.01745. Any coordinate difference above it rules a pair out before
        // the costlier acos.
        double ddx = Math.sqrt(2. * (1. - Math.cos(xmax / 180. * Math.PI)));

        if (debugSubroutine) {
            out.ffln(" The two stars must be within delta of @.ffff ", ddx);
        }

        if (debugSubroutine) {
            out.ffln(" Using the 3 chosen stars with relative separations of:");
        }
        if (debugSubroutine) {
            out.ffln("  Dist1->2 = @.ffff with delta @.ffff ", dist12, delta12);
        }
        if (debugSubroutine) {
            out.ffln("  Dist1->3 = @.ffff with delta @.ffff ", dist13, delta13);
        }
        if (debugSubroutine) {
            out.ffln("  Dist2->3 = @.ffff with delta @.ffff ", dist23, delta23);
        }
        if (debugSubroutine) {
            out.ffln("   So maximum distance from star 1 to star 2 is @.fffff ", xmax);
        }
        // Candidates from an earlier run are dropped so the counts below refer to this search
        // only.
        candidates.clear();

        // find 2nd stars
        Star st12 = null, st22 = null, st32 = null, st42 = null;
        // Catalogue stars more than 0.5 magnitude fainter than the measured square are skipped as
        // first-star choices.
        for (int i = 0; i < parent.nVisibleStars - 1; i++) {
            st12 = parent.visibleStars[i];
            if ((st12.mag) > ss1.magnitude + 0.5) {
            } else {
                if (debugSubroutine) {
                    out.ffln("*********************************");
                }
                if (debugSubroutine) {
                    out.ffln(" Star 1 candidate @ii :", i);
                }
                if (debugSubroutine) {
                    st12.print();
                }

                // nest loop for 2nd star
                for (int j = 0; j < parent.nVisibleStars; j++) {
                    if (debugSubroutine) {
                        out.ffln("   Checking star2 @ii ", j);
                    }
                    if (i != j) {
                        st22 = parent.visibleStars[j];
                        if ((st22.mag) > ss2.magnitude + 0.5) {
                        } else {
                            if (debugSubroutine) {
                                st22.print();
                            }
                            if (debugSubroutine) {
                                out.ffln(" comparing x difference @.fffff to ddx @.fffff", st12.xp - st22.xp, ddx);
                            }
                            // Each unit-vector coordinate must differ by no more than ddx, a cheap
                            // box test before the angle and distance tests.
                            if (Math.abs(st12.xp - st22.xp) > ddx) {
                            } else {
                                if (debugSubroutine) {
                                    out.ffln(" comparing x difference @.fffff to ddx @.fffff", st12.yp - st22.yp, ddx);
                                }
                                if (Math.abs(st12.yp - st22.yp) > ddx) {
                                } else {
                                    if (debugSubroutine) {
                                        out.ffln(" comparing x difference @.fffff to ddx @.fffff", st12.zp - st22.zp, ddx);
                                    }
                                    if (Math.abs(st12.zp - st22.zp) > ddx) {
                                    } else {

                                        // The difference between catalogue angle and photo angle,
                                        // wrapped into -180 to 180 degrees and then compared with
                                        // levelMax.
                                        double angle = (Math.atan2((st22.y - st12.y), (st22.x - st12.x)) / Math.PI * 180.) - photoAngle;

                                        if (debugSubroutine) {
                                            System.out.println("  ang is " + angle + " " + (st22.y - st12.y) + " " + (st22.x - st12.x));
                                        }

                                        if (angle > 180.) {
                                            angle = angle - 360.;
                                        }
                                        if (angle < -180.) {
                                            angle = angle + 360.;
                                        }
                                        if (debugSubroutine) {
                                            System.out.println(" Angle " + angle + " vs. " + photoAngle);
                                        }
                                        if (Math.abs(angle) > levelMax) {
                                        } else {
                                            x1 = findDistance(st12, st22);
                                            if (debugSubroutine) {
                                                out.ffln(" comparing distance @.fffff to dist12 of @.fffff ", x1, dist12);
                                            }
                                            // The catalogue distance must match the photo distance
                                            // within the pair's tolerance times sigmaAcceptance.
                                            if (Math.abs(x1 - dist12) < delta12 * sigmaAcceptance) {
                                                if (debugSubroutine) {
                                                    out.ffln("   Found 2nd star candidate:");
                                                }
                                                if (debugSubroutine) {
                                                    st22.print();
                                                }

                                                if (debugSubroutine) {
                                                    out.ffln(" x @.fffffff @.fffffff ", st12.xp, st22.xp);
                                                }
                                                if (debugSubroutine) {
                                                    out.ffln(" y @.fffffff @.fffffff ", st12.yp, st22.yp);
                                                }
                                                if (debugSubroutine) {
                                                    out.ffln(" z @.fffffff @.fffffff ", st12.zp, st22.zp);
                                                }
                                                if (debugSubroutine) {
                                                    out.ffln("   at distance @f.fffff ", Math.acos(st12.xp * st22.xp + st12.yp * st22.yp + st12.zp * st22.zp) / Math.PI * 180.);
                                                }
                                                if (debugSubroutine) {
                                                    out.ffln(" other metric @.fffff ", findDistance(st12, st22));
                                                }
                                                if (Math.abs(angle) < levelMax) {
                                                    candidates.add(new Candidate(st12, st22));
                                                }
                                            } // if
                                        } // angle test
                                    } // z test
                                } //y test
                            } // x test
                        } // 2nd star mag range
                    } // i != j
                } // 2nd star loop
            } // 1st star mag range
        } // 1st star loop

        if (debugSubroutine) {
            out.ffln("Based on first two stars, there are @ii candidates:", candidates.size());
        }

        // find 3rd stars
        if (candidates.size() > 1 && ss3 != null) {
            // Walks candidates from the end so that removing one does not shift the ones still to
            // be checked; this stage runs only when more than one candidate survived.
            for (int i = candidates.size() - 1; i > -1; i--) {
                Candidate c = candidates.get(i);
                if (debugSubroutine) {
                    out.ffln("------------\n For candidate @ii ", i);
                }
                if (debugSubroutine) {
                    c.print();
                }
                st12 = c.star1;
                st22 = c.star2;
                for (int j = 0; j < parent.nVisibleStars; j++) {
                    if (debugSubroutine) {
                        out.ffln("   Checking star3 @ii ", j);
                    }

                    st32 = parent.visibleStars[j];

                    // A third catalogue star must differ from the pair, be bright enough, and
                    // match both distances within tolerance.
                    if (st12 == st32 || st22 == st32) {
                    } else if ((st32.mag) > ss3.magnitude + 0.5) {
                    } else if (Math.abs(findDistance(st12, st32) - dist13) > delta13 * sigmaAcceptance) {
                    } else if (Math.abs(findDistance(st22, st32) - dist23) > delta23 * sigmaAcceptance) {
                    } else {
                        // The catalogue triangle must turn the same way as the photo triangle, so
                        // a product with the opposite sign to crosscompare is rejected.
                        double s1 = calculateCrossProduct(st12.ra, st12.dec, st22.ra, st22.dec, st32.ra, st32.dec);
                        // the third star must lie on the same side as in the photo
                        if (s1 * crosscompare < 0.) {
                        } else {
                            if (debugSubroutine) {
                                out.ffln("   Found 3rd star candidate:");
                            }
                            if (debugSubroutine) {
                                st12.print();
                            }
                            if (debugSubroutine) {
                                st22.print();
                            }
                            if (debugSubroutine) {
                                st32.print();
                            }
                            // When several stars pass, the last one checked replaces the earlier
                            // ones as star3 and its metric.
                            c.addStar(3, st32);
                            double metricCompare = Math.sqrt(Math.pow(findDistance(st12, st22) - dist12, 2.) + Math.pow(findDistance(st12, st32) - dist13, 2.) + Math.pow(findDistance(st22, st32) - dist23, 2.));
                            c.setMetric(metricCompare);
                        }
                    }
                }
                // Candidates left without a third star are dropped.
                if (c.star3 == null) {
                    if (debugSubroutine) {
                        out.ffln("  No 3rd star found, so removing candidate @ii ", i);
                    }
                    candidates.remove(i);
                }
            }
        }

        // find 4th stars
        if (candidates.size() > 1 && ss4 != null) {
            // Same pruning with a fourth star, checked against all three distances; this stage
            // also runs only when more than one candidate is left.
            for (int i = candidates.size() - 1; i > -1; i--) {
                Candidate c = candidates.get(i);
                if (debugSubroutine) {
                    out.ffln("------------\n For candidate @ii ", i);
                }
                if (debugSubroutine) {
                    c.print();
                }
                st12 = c.star1;
                st22 = c.star2;
                st32 = c.star3;
                for (int j = 0; j < parent.nVisibleStars; j++) {
                    if (debugSubroutine) {
                        out.ffln("   Checking star4 @ii ", j);
                    }
                    st42 = parent.visibleStars[j];

                    if (st12 == st42 || st22 == st42 || st32 == st42) {
                    } else if ((st42.mag) > ss4.magnitude + 0.5) {
                    } else if (Math.abs(findDistance(st12, st42) - dist14) > delta14 * sigmaAcceptance) {
                    } else if (Math.abs(findDistance(st22, st42) - dist24) > delta24 * sigmaAcceptance) {
                    } else if (Math.abs(findDistance(st32, st42) - dist34) > delta34 * sigmaAcceptance) {
                    } else {
                        //found a fourth that is close enough
                        if (debugSubroutine) {
                            out.ffln("   Found 4rd star candidate:");
                        }
                        if (debugSubroutine) {
                            st12.print();
                        }
                        if (debugSubroutine) {
                            st22.print();
                        }
                        if (debugSubroutine) {
                            st32.print();
                        }
                        if (debugSubroutine) {
                            st42.print();
                        }
                        c.addStar(4, st42);
                        double metricCompare = Math.sqrt(Math.pow(findDistance(st12, st22) - dist12, 2.) + Math.pow(findDistance(st12, st32) - dist13, 2.) + Math.pow(findDistance(st22, st32) - dist23, 2.) + Math.pow(findDistance(st12, st42) - dist14, 2.) + Math.pow(findDistance(st22, st42) - dist24, 2.) + Math.pow(findDistance(st32, st42) - dist34, 2.));
                        c.setMetric(metricCompare);
                    }
                }
                if (c.star4 == null) {
                    if (debugSubroutine) {
                        out.ffln("  No 4th star found, so removing candidate @ii ", i);
                    }
                    candidates.remove(i);
                }
            }
        }

        out.ffln("==============\n After search, there are @ii candidates:", candidates.size());

        double minmetric = 0;
        int bestCandidate = -1;
        double[] magErrors = new double[4];
        // Logs each remaining candidate's stars, its cross product and its wrapped angle;
        // magErrors is filled but only logged through the candidate lines.
        for (int i = 0; i < candidates.size(); i++) {
            Candidate c = candidates.get(i);
            if (debugSubroutine) {
                c.print();
            }
            st12 = c.star1;
            magErrors[0] = ss1.magnitude - st12.mag;
            out.ffln(" st1 " + st12.toString());
            st22 = c.star2;
            out.ffln(" st2 " + st22.toString());
            magErrors[1] = ss2.magnitude - st22.mag;
            st32 = c.star3;
            if (st32 != null) {
                out.ffln(" st3 " + st32.toString());
                magErrors[2] = ss3.magnitude - st32.mag;
            }
            st42 = c.star4;
            if (st42 != null) {
                out.ffln(" st4 " + st42.toString());
                magErrors[3] = ss4.magnitude - st42.mag;
            }

            if (st32 != null) {
                double s2 = calculateCrossProduct(st12.ra, st12.dec, st22.ra, st22.dec, st32.ra, st32.dec);
                out.ffln("  Cross product is @.ffff vs @.ffff ", s2, crosscompare);
            }
            double a = (Math.atan2((st22.y - st12.y), (st22.x - st12.x)) / Math.PI * 180.) - photoAngle;
            if (a < -180.) {
                a = a + 360.;
            }
            if (a > 180.) {
                a = a - 360.;
            }
            out.ffln("  Angle is @ff.f ", a);
        }
        if (candidates.size() == 0) {
            JOptionPane.showMessageDialog(null, "Could not find a match on StarMap.");
        }
        // With exactly one candidate, st12 to st42 still hold its stars from the loop above, so
        // the dialog reports their catalogue magnitudes against the measured ones.
        if (candidates.size() == 1) {
            StringBuffer sb = new StringBuffer();
            sb.append("Errors in magnitude:");
            sb.append(String.format(
                    "\n  Star 1 real: %1$5.2f photo: %2$5.2f difference: %3$5.2f ", 
                    st12.mag, ss1.magnitude, (ss1.magnitude - st12.mag)));
            sb.append(String.format(
                    "\n  Star 2 real: %1$5.2f photo: %2$5.2f difference: %3$5.2f ", 
                    st22.mag, ss2.magnitude, (ss2.magnitude - st22.mag)));
            if (st32 != null) {
                sb.append(String.format(
                        "\n  Star 3 real: %1$5.2f photo: %2$5.2f difference: %3$5.2f ", 
                        st32.mag, ss3.magnitude, (ss3.magnitude - st32.mag)));
            }
            if (st42 != null) {
                sb.append(String.format(
                        "\n  Star 4 real: %1$5.2f photo: %2$5.2f difference: %3$5.2f ", 
                        st42.mag, ss4.magnitude, (ss4.magnitude - st42.mag)));
            }

            double mcOld = magnitudeCorrection;
            sb.append(String.format(
                    "\n\n Current magnitude correction is: %1$4.2f \n\nInput new magnitude correction (leave blank for no change)",
                    magnitudeCorrection));
            // A cancelled dialog gives null and a blank answer fails to parse; both throw, are
            // caught and logged, and leave the correction unchanged.
            String mcNew = JOptionPane.showInputDialog(null, sb.toString());
            // Values of -90 or below are ignored.
            try{
                double temp = Double.parseDouble(mcNew.trim());
                if(temp > -90.)magnitudeCorrection = temp;
            }catch(Exception e){
                out.ffln("\n\n"+e.toString()+"\n");
            }
            // Shifts every stored square by the change in correction, so earlier measurements
            // agree with the new setting.
            if(magnitudeCorrection != mcOld){
                for (int i = magSquares.size() - 1; i > -1; i--) {
                    Square s = magSquares.get(i);
                    s.magnitude += magnitudeCorrection - mcOld;
                }
            }
        }
        return;
    } //identify

    /**
     * Counts only the used squares belonging to the list entry on show.
     */
    int squareCount() {
        int k = 0;
        for (int i = 0; i < magSquares.size(); i++) {
            Square s = magSquares.get(i);
            if (s.used && s.fileNumber == iFile) {
                k++;
            }
        }
        return k;
    }

    /**
     * Returns the zero-based is-th used square of the current file in list order, or null when
     * there are fewer.
     */
    Square getSquare(int is) {
        int n = 0;
        for (int i = 0; i < magSquares.size(); i++) {
            Square s = magSquares.get(i);
            if (s.used && s.fileNumber == iFile) {
                if (n == is) {
                    return s;
                } else {
                    n++;
                }
            }
        }
        return null;
    }

    /**
     * Places two catalogue stars on the star map's screen and stores the rotation, the scale and
     * the midpoints that take the segment between two pixel positions onto the segment between
     * them.
     */
    void TRsetup(double ra1, double dec1, double ra2, double dec2,
            double x1, double y1, double x2, double y2) {

        //set up endpoints for translation

        double drad = 180. / Math.PI;
        double dradius = parent.dradius;
        double[] point0 = new double[2];
        point0[0] = ra1;
        point0[1] = dec1;
        double[] point1 = parent.screen.translate(point0, parent.matrix);
        parent.screen.untranslate(point1, parent.unmatrix);
        // Screen radius grows from the pole: the radius is 90 minus the declination over dradius,
        // times half the screen height, and the angle is the right ascension times 15 degrees per
        // hour.
        double r = (90.0 - point1[1]) / dradius * parent.screen.dy / 2.0;
        double xStart = -r * Math.sin(point1[0] * 15. / drad) + parent.screen.dx / 2.0;
        double yStart = r * Math.cos(point1[0] * 15. / drad) + parent.screen.dy / 2.0;
        // Flips mirror the x or y term about the screen centre, matching how the star map is
        // drawn.
        if (parent.flipHorizontal) {
            xStart = r * Math.sin(point1[0] * 15. / drad) + parent.screen.dx / 2.0;
        }
        if (parent.flipVertical) {
            yStart = -r * Math.cos(point1[0] * 15. / drad) + parent.screen.dy / 2.0;
        }

        point1[0] = ra2;
        point1[1] = dec2;
        double[] point2 = parent.screen.translate(point1, parent.matrix);
        double r2 = (90.0 - point2[1]) / dradius * parent.screen.dy / 2.0;
        double xEnd = -r2 * Math.sin(point2[0] * 15. / drad) + parent.screen.dx / 2.0;
        double yEnd = r2 * Math.cos(point2[0] * 15. / drad) + parent.screen.dy / 2.0;
        if (parent.flipHorizontal) {
            xEnd = r2 * Math.sin(point2[0] * 15. / drad) + parent.screen.dx / 2.0;
        }
        if (parent.flipVertical) {
            yEnd = -r2 * Math.cos(point2[0] * 15. / drad) + parent.screen.dy / 2.0;
        }

        smMid[0] = (xStart + xEnd) / 2.;
        smMid[1] = (yStart + yEnd) / 2.;

        pixMid[0] = (x1 + x2) / 2.;
        pixMid[1] = (y1 + y2) / 2.;

        // Compute rotation and scale between the pixel and star map separations

        double dx88 = xEnd - xStart;
        double dy88 = yEnd - yStart;
        double dx77 = x2 - x1;
        double dy77 = y2 - y1;

        // ang2 is the turn from the pixel segment to the map segment, and Rot is the standard 2x2
        // rotation by that angle.
        double ang = Math.atan2(dy77, dx77);
        double ang2 = Math.atan2(dy88, dx88) - ang;

        Rot[0][0] = Math.cos(ang2);
        Rot[1][1] = Rot[0][0];
        Rot[1][0] = Math.sin(ang2);
        Rot[0][1] = -Rot[1][0];

        // Scale is the ratio of segment lengths: a 100-pixel photo segment and a 50-pixel map
        // segment give trMult 0.5.
        trMult = Math.sqrt((dx88 * dx88 + dy88 * dy88) / (dx77 * dx77 + dy77 * dy77));
        return;
    }

    /**
     * Inverse of the TRsetup placement: a pixel is rotated and scaled into star map screen
     * coordinates, then turned back into right ascension and declination and passed through the
     * map's untranslate.
     */
    double[] TR(double x, double y) {
        boolean debugSubroutine = false;

        // rotate and stretch the pixel position about the midpoints into star map screen coordinates
        double xnew, ynew;
        xnew = Rot[0][0] * trMult * (x - pixMid[0]) + Rot[0][1] * trMult * (y - pixMid[1]) + smMid[0];
        ynew = Rot[1][0] * trMult * (x - pixMid[0]) + Rot[1][1] * trMult * (y - pixMid[1]) + smMid[1];

        if (debugSubroutine) {
            out.ffln(" New pos @.fff @.fff ", xnew, ynew);
        }

        double[] point0 = new double[2];
        if (debugSubroutine) {
            out.ffln("  Before subtracting the dx/2 and dy/2 xhat @.fff yhat @.fff ", xnew, ynew);
        }

        // Coordinates are taken relative to the screen centre before the angle and radius are
        // recovered.
        xnew -= parent.screen.dx / 2.;
        ynew -= parent.screen.dy / 2.;
        final double drad = 180. / Math.PI;
        double dradius = parent.dradius;
        if (debugSubroutine) {
            out.ffln("  Now going other way with xhat @.fff yhat @.fff ", xnew, ynew);
        }

        // Each flip combination uses the atan2 form that undoes the signs used when placing stars
        // in TRsetup.
        point0[0] = Math.atan2(-xnew, ynew);

        if (parent.flipVertical) {
            if (parent.flipHorizontal) {
                point0[0] = Math.atan2(xnew, -ynew);
            } else {
                point0[0] = Math.atan2(-xnew, -ynew);
            }
        } else if (parent.flipHorizontal) {
            point0[0] = Math.atan2(xnew, ynew);
        } else {
            point0[0] = Math.atan2(-xnew, ynew);
        }
        if (debugSubroutine) {
            out.ffln("   In radians, point0 is @.fff ", point0[0]);
        }
        // Radians to hours: the angle in degrees divided by 15.
        point0[0] *= drad / 15.;

        if (debugSubroutine) {
            out.ffln(" xhat @.fff  yhat @.fff  RA point0 @.fff ", xnew, ynew, point0[0]);
        }

        double r;
        // The radius is recovered through whichever of sine or cosine is larger, so it never
        // divides by a value near zero.
        if (Math.abs(Math.cos((point0[0] * 15.) / drad)) > Math.abs(Math.sin((point0[0] * 15.) / drad))) {
            r = Math.abs(ynew / Math.cos((point0[0] * 15.) / drad));
        } else {
            r = Math.abs(xnew / Math.sin((point0[0] * 15.) / drad));
        }
        if (debugSubroutine) {
            out.ffln(" TR arm is @.fff ", r);
        }
        // Inverts the TRsetup radius formula to get the declination.
        point0[1] = 90.0 - r * dradius / (parent.screen.dy / 2.);
        if (debugSubroutine) {
            out.ffln(" Before untranslate ra @.fff  dec @.fff ", point0[0], point0[1]);
        }

        double[] point1 = parent.screen.untranslate(point0, parent.unmatrix);
        if (debugSubroutine) {
            out.ffln(" After untranslate ra @.fff  dec @.fff ", point1[0], point1[1]);
        }

        return point1;
    }

    /**
     * Needs closest filled with three catalogue indices and three used squares on the current
     * file; it fits the transform on the first two pairs, logs where all three squares land, and
     * maps the image corners into foundBox.
     */
    void realign() {
        Star st1 = parent.stars[closest[0].num];
        Star st2 = parent.stars[closest[1].num];
        Star st3 = parent.stars[closest[2].num];

        out.ffln("   Star 1 RA " + st1.ra + ", DEC " + st1.dec + " mag " + st1.mag);
        out.ffln("   Star 2 RA " + st2.ra + ", DEC " + st2.dec + " mag " + st2.mag);
        out.ffln("   Star 3 RA " + st3.ra + ", DEC " + st3.dec + " mag " + st3.mag);
        out.ffln("   Sigma is @f.fffffff ", closest[0].z);

        Square s1, s2, s3;

        s1 = getSquare(0);
        s2 = getSquare(1);
        s3 = getSquare(2);

        TRsetup(st1.ra, st1.dec, st2.ra, st2.dec, s1.xBest, s1.yBest, s2.xBest, s2.yBest);

        double[] point1 = TR(s1.xBest, s1.yBest);
        out.ffln(" star 1 is at @.fff @.fff ", point1[0], point1[1]);

        point1 = TR(s2.xBest, s2.yBest);
        out.ffln(" star 2 is at @.fff @.fff ", point1[0], point1[1]);
        point1 = TR(s3.xBest, s3.yBest);
        out.ffln(" star 3 is at @.fff @.fff ", point1[0], point1[1]);

        // Corners in the order top-left, top-right, bottom-right, bottom-left, with x along
        // columns.
        foundBox = new double[4][2];
        foundBox[0] = TR(0, 0);
        foundBox[1] = TR(currentImage[0].length, 0);
        foundBox[2] = TR(currentImage[0].length, currentImage.length);
        foundBox[3] = TR(0, currentImage.length);
        identifyWorked = true;
    } //realign

    /**
     * Walks from the end so that removals do not skip the next element.
     */
    void clearUnusedMagSquares() {
        for (int i = magSquares.size() - 1; i > -1; i--) {
            if (!magSquares.get(i).used) {
                magSquares.removeElementAt(i);
            }
        }
        return;
    }

    /**
     * The first call copies the frame as the combined image; later calls fold each frame into a
     * weighted running mean of all frames added so far.
     */
    void addToCombined() {
        if (combinedImage == null) {
            nCombined = 0;
            combinedFiles[nCombined] = iFile;
            nCombined++;
            combinedImage = new float[currentImage.length][currentImage[0].length][4];
            double chi = 0, chi2 = 0;

            for (int k = 0; k < 4; k++) {
                for (int j = 0; j < currentImage.length; j++) {
                    for (int i = 0; i < currentImage[0].length; i++) {
                        double v = currentImage[j][i][k];
                        // Pixels marked -999 by a jump become 0 in the first frame.
                        if (v < -998.) {
                            v = 0;
                        }
                        combinedImage[j][i][k] = (float) v;
                    }
                }
            }
            combWeight = currentWeight;
            loadImage();
            repaint();
        } else {
            combinedFiles[nCombined] = iFile;
            nCombined++;
            for (int k = 0; k < 4; k++) {
                for (int j = 0; j < combinedImage.length; j++) {
                    for (int i = 0; i < combinedImage[0].length; i++) {
                        double nv = currentImage[j][i][k];
                        // pixels marked -999 by a jump carry no data
                        if (!(nv < -998.)) {
                            // a2 is the old share of the weight: with a combined weight of 2 and a
                            // new weight of 1, a2 is 2/3, so an old 300 and a new 600 give 200 +
                            // 200 = 400, the mean of three frames.
                            double a2 = combWeight / (combWeight + currentWeight);
                            combinedImage[j][i][k] *= a2;
                            combinedImage[j][i][k] += (1. - a2) * nv;
                        }
                    }
                }
            }
            // Frames must have the same array size as the combined image, which is why the size
            // keys lock once it exists.
            combWeight += currentWeight;
            loadImage();
        }
        return;
    }

    /**
     * Returns the isNum-th square of file iW in list order, used or not, or null; compareFirstTwo
     * pairs stars by this index across the two frames.
     */
    Square findSquare(int iW, int isNum) {
        int count = 0;
        for (int i = 0; i < magSquares.size(); i++) {
            Square s1 = magSquares.get(i);
            if (s1.fileNumber == iW) {
                if (count == isNum) {
                    return s1;
                } else {
                    count++;
                }
            }
        }
        return null;
    }

    /**
     * Bucket index from declination in steps of dHash, plus ind, clamped at the last bucket; at a
     * declination of -90 it is simply ind.
     */
    int findHash(double dec, int ind) {
        int dex = (int) ((dec + 90.) / parent.dHash) + ind;
        if (dex > parent.hash.length - 1) {
            dex = parent.hash.length - 1;
        }
        return parent.hash[dex];
    }

    /**
     * Angle in degrees from the acos of the dot product of two unit vectors; a dot product that
     * rounds above 1 makes Math.acos return NaN.
     */
    double findDistance(double x1, double y1, double z1, Star st1) {
        //gives distance in degrees
        return Math.acos(x1 * st1.xp + y1 * st1.yp + z1 * st1.zp) * 180. / Math.PI;
    }

    double findDistance(Star st1, Star st2) {
        //gives distance in degrees
        return Math.acos(st1.xp * st2.xp + st1.yp * st2.yp + st1.zp * st2.zp) * 180. / Math.PI;
    }

    class Pixel {

        int i, j;
        float mag;

        Pixel(int ii, int jj, float m) {
            i = ii;
            j = jj;
            mag = m;
        }
    }

    /**
     * Merges two lists already sorted by mag, highest first; on equal mags the element of the
     * second list goes first.
     */
    Pixel[] mixPixels(Pixel[] nlist1, Pixel[] nlist2) {
        int jumpLen = nlist1.length;
        int listLen = nlist2.length;
        int n = jumpLen + listLen;
        Pixel[] retList = new Pixel[n];

        try {

            int n1 = 0;
            int n2 = 0;
            int nn = 0;
            // The while loop empties one list, and then the remainder of the other is copied.
            while (n1 < jumpLen && n2 < listLen) {
                if (nlist1[n1].mag > nlist2[n2].mag) {
                    retList[nn] = nlist1[n1];
                    n1++;
                } else {
                    retList[nn] = nlist2[n2];
                    n2++;
                }
                nn++;
            }
            if (n1 == jumpLen) {
                for (int i = n2; i < listLen; i++) {
                    retList[nn] = nlist2[i];
                    nn++;
                }
            }
            if (n2 == listLen) {
                for (int i = n1; i < jumpLen; i++) {
                    retList[nn] = nlist1[i];
                    nn++;
                }
            }

        } catch (Exception e) {
            System.out.println(" nlist1 " + nlist1.length + " nlist2 " + nlist2.length);
            System.out.println("  ret length " + retList.length);
            e.printStackTrace(System.out);
        }

        return retList;
    }

    /**
     * Merge sort by mag, highest first: [1, 3, 2] splits into [1] and [3, 2], the second becomes
     * [3, 2], and merging gives [3, 2, 1].
     */
    Pixel[] sortPixels(Pixel[] nlist) {
        if (nlist.length < 2) {
            return nlist;
        } else {
            Pixel list1[] = new Pixel[nlist.length / 2];
            Pixel list2[] = new Pixel[nlist.length - nlist.length / 2];
            for (int i = 0; i < nlist.length; i++) {
                if (i < nlist.length / 2) {
                    list1[i] = nlist[i];
                } else {
                    list2[i - nlist.length / 2] = nlist[i];
                }
            }
            list1 = sortPixels(list1);
            list2 = sortPixels(list2);

            //return merged lists
            return mixPixels(list1, list2);

        }
    }

    /**
     * A possible match of catalogue stars to the measured squares; metric stays -1 until a third
     * star is found, then holds the root of the summed squared distance errors.
     */
    class Candidate {

        Star star1, star2, star3, star4;
        double metric = -1.;

        Candidate(Star st1, Star st2, Star st3) {
            star1 = st1;
            star2 = st2;
            star3 = st3;
        }

        Candidate(Star st1, Star st2) {
            star1 = st1;
            star2 = st2;
            star3 = null;
        }

        void print() {
            if (star3 != null) {
                out.ff(" to Star 3 ");
                star3.print();
                if (metric > 0) {
                    out.ffln(" with metric @f.ffff ", metric);
                }
            }
            out.ffln("");
        }

        void setMetric(double m) {
            metric = m;
        }

        /**
         * Only slots 3 and 4 can be filled here; any other n is ignored.
         */
        void addStar(int n, Star observed) {
            if (n == 3) {
                star3 = observed;
            }
            if (n == 4) {
                star4 = observed;
            }
        }
    }

    /**
     * The z part of the cross product of p2 - p1 and p3 - p1: positive when p3 lies
     * counter-clockwise of p1 to p2 with y upward, so (0,0), (1,0), (0,1) give 1.
     */
    double calculateCrossProduct(double x1, double y1, double x2, double y2, double x3, double y3) {
        double x32 = x2 - x1;
        double y32 = y2 - y1;
        double x31 = x3 - x1;
        double y31 = y3 - y1;
        return x32 * y31 - x31 * y32;
    }

    /**
     * Combines the first two frames, then estimates the centre the field turned about between
     * them, using the squares placed on each frame.
     */
    void compareFirstTwo() {
        comparingFirstTwo = true;
        if (files.size() > 1) {
            // Each FitsFile constructor switches the display to that file and resets plotCombo, so
            // each frame is added in turn before the combined view is turned on.
            currentFile = new FitsFile((File) files.elementAt(0));
            loadImage();
            addToCombined();
            currentFile = new FitsFile((File) files.elementAt(1));
            loadImage();
            addToCombined();
            currentImage = visibleImage;
            plotCombo = true;
            out.ffln("\n*************\n\nFinding rotational center");
            int nSt0 = 0, nSt1 = 0;
            // Squares are counted by fileNumber alone, and the smaller count sets how many star
            // pairs are compared.
            for (int i = 0; i < magSquares.size(); i++) {
                Square s = magSquares.get(i);
                if (s.fileNumber == 0) {
                    nSt0++;
                }
                if (s.fileNumber == 1) {
                    nSt1++;
                }
            }
            out.ffln(" There are " + nSt0 + " stars in Image 0");
            out.ffln(" There are " + nSt1 + " stars in Image 1");
            int n = nSt0;
            if (nSt1 < nSt0) {
                n = nSt1;
            }

            if (n > 1) {
                // the rotation center lies on the perpendicular bisector of each star's two positions
                double midx[] = new double[n];
                double midy[] = new double[n];
                double slope[] = new double[n];
                // A point that turns about a centre stays at the same distance from it, so the
                // centre lies on the perpendicular bisector of each star's two positions; the
                // slope is minus dx over dy of the motion.
                for (int i1 = 0; i1 < n; i1++) {
                    Square s1 = findSquare(0, i1);
                    Square s2 = findSquare(1, i1);
                    midx[i1] = (s1.xBest + s2.xBest) / 2.;
                    midy[i1] = (s1.yBest + s2.yBest) / 2.;
                    slope[i1] = -1.e7;
                    // When both positions share a y, the slope stays -1.e7, a nearly vertical
                    // bisector.
                    if (s1.yBest == s2.yBest) {
                    } else {
                        slope[i1] = -(s2.xBest - s1.xBest) / (s2.yBest - s1.yBest);
                    }
                }
                double totalX = 0, totalY = 0, nAverage = 0;
                for (int i1 = 0; i1 < n; i1++) {
                    for (int i2 = i1 + 1; i2 < n; i2++) {
                        out.ffln("\n Combining stars " + i1 + " and " + i2);
                        // Bisectors with equal slopes never meet and are skipped.
                        if (slope[i1] == slope[i2]) {
                            out.ffln(" (Parallel, so no solution)");
                        } else {
                            // Intersection of two bisectors: star A moving from (0,0) to (2,2)
                            // gives midpoint (1,1) and slope -1; star B moving from (4,0) to (4,2)
                            // gives midpoint (4,1) and slope -0. They meet at (1,1), which is the
                            // same distance from both positions of each star.
                            double x0 = (midy[i2] - slope[i2] * midx[i2] - midy[i1] + slope[i1] * midx[i1]) / (slope[i1] - slope[i2]);
                            double y0 = midy[i1] + slope[i1] * (x0 - midx[i1]);
                            // Each centre is cut to one decimal before the centres are averaged.
                            x0 = (int) (x0 * 10.) / 10.;
                            y0 = (int) (y0 * 10.) / 10.;
                            out.ffln("  Center is (" + x0 + "," + y0 + ")");
                            totalX += x0;
                            totalY += y0;
                            nAverage++;
                        }
                    }
                }
                // The averaged pixel centre is mapped to sky coordinates through TR, which uses
                // the last TRsetup.
                double tr[] = TR(totalX / nAverage, totalY / nAverage);
                raPolar = tr[0];
                decPolar = tr[1];
                out.ffln("   Rotation is at " + raPolar + " " + decPolar);
                comparingFirstTwo = false;
            } else {
                JOptionPane.showMessageDialog(null, "You must have at least 2 images to use this option.");
            }
        }
    }//compareFirstTwo

    /**
     * Reads 2880-byte header blocks of 36 cards of 80 characters until an END card, then the pixel
     * rows, splitting them into brightness and colour channels; it applies the flat field and the
     * median filter at the end.
     */
    void getImage(String name) throws Exception { // reads one frame into the array

        System.out.println(" reading " + name);
        try {
            DataInputStream in = new DataInputStream(new FileInputStream(name));

            boolean endFound = false;
            // A whole block is read even after END, so reading stops at a block boundary where the
            // data starts.
            while (!endFound) {
                // read a header block of 36 cards of 80 characters
                for (int i = 0; i < 36; i++) {
                    StringBuffer sb = new StringBuffer();
                    for (int j = 0; j < 80; j++) {
                        char c = (char) in.readByte();
                        sb.append(c);
                    }
                    String s = sb.toString();
                    System.out.println(i + "<" + s + ">");
                    if (s.trim().toUpperCase().compareTo("END") == 0) {
                        endFound = true;
                        System.out.println("  END found");
                    }
                    // Only cards with '=' after the first character are parsed; the keyword is the
                    // text before it.
                    int iequal = s.indexOf('=');
                    if (iequal > 0) {
                        String keyword = s.substring(0, iequal).trim();
                        System.out.println("Keyword is <" + keyword + ">");
                        int islash = s.indexOf('/', iequal + 1);
                        if (islash < 0) islash = s.length();
                        // The value runs up to a '/' comment, or to the end of the card when there
                        // is none.
                        if (islash > 0) {
                            String value = s.substring(iequal + 1, islash).trim();
                            System.out.println("Value is <" + value + ">");
                            if (keyword.toUpperCase().compareTo("BITPIX") == 0) bitpix = Integer.parseInt(value);
                            if (keyword.toUpperCase().compareTo("NAXIS") == 0) naxis = Integer.parseInt(value);
                            if (keyword.toUpperCase().compareTo("NAXIS1") == 0) naxis1 = Integer.parseInt(value);
                            if (keyword.toUpperCase().compareTo("NAXIS2") == 0) naxis2 = Integer.parseInt(value);
                            if (keyword.toUpperCase().compareTo("DATAMAX") == 0) datamax = (int) Double.parseDouble(value);
                            if (keyword.toUpperCase().compareTo("BZERO") == 0) bzero = (int) Double.parseDouble(value);
                        }
                    }
                }
            }

            // With binning 1 the divisions and the i / binning and j / binning indexing leave
            // sizes and positions unchanged.
            int binning = 1;
            naxis1 /= binning;
            naxis2 /= binning;
            System.out.println("   BITPIX is " + bitpix);
            System.out.println("   NAXIS is " + naxis);
            System.out.println("   NAXIS1 is " + naxis1);
            System.out.println("   NAXIS2 is " + naxis2);
            System.out.println("   DATAMAX is " + datamax);
            System.out.println("   BZERO is " + bzero);

            // An existing array of the same size is reused and zeroed; otherwise a new array of
            // naxis2 x naxis1 is allocated.
            if (currentImage == null || currentImage.length != naxis2 || currentImage[0].length != naxis1) {
                currentImage = new float[naxis2][naxis1][4];
            } else {
                for (int j = 0; j < naxis2; j++) {
                    for (int i = 0; i < naxis1; i++) {
                        for (int k = 0; k < 4; k++) {
                            currentImage[j][i][k] = (float) 0.0;
                        }
                    }
                }
            }

            System.out.println(" Starting data read");

            // Each row is read as naxis1 two-byte values.
            byte[] bytes = new byte[naxis1 * binning * 2];
            double redSum = 0., blueSum = 0., greenSum = 0., sum = 0.;
            // icol gives the position in the 2x2 colour pattern: (column mod 2) + 2 * (row mod 2),
            // so column 1, row 0 gives 1 and column 1, row 1 gives 3.
            for (int j = 0; j < naxis2 * binning; j++) {
                in.readFully(bytes);
                for (int i = 0; i < naxis1 * binning; i++) {

                    // position in the 2x2 color filter pattern
                    int icol = i - i / 2 * 2 + 2 * (j - j / 2 * 2);

                    byte b1 = bytes[2 * i];
                    byte b2 = bytes[2 * i + 1];
                    // Big-endian 16-bit value with a 32768 offset added: b1 = 0 and b2 = 16 give
                    // 128 * 256 + 16 = 32784, and a negative b2 gets 256 added to read it as
                    // unsigned.
                    int data = (b1 + 128) * 256 + b2;
                    if (b2 < 0) data += 256;
                    if (data < 0) data += 2 * bzero;
                    float bright = (float) data;

                    // Channel 0 gets the raw value before any weighting, so the histogram and
                    // magnitudes use unweighted brightness.
                    currentImage[j / binning][i / binning][0] += bright;
                    // Pattern positions 0 and 3 are multiplied by 3.0 into channels 3 and 1, and
                    // positions 1 and 2 by 2.5 into channel 2, and each is added to its colour
                    // total.
                    if (icol == 0) {bright *= 3.0;   currentImage[j / binning][i / binning][3] += bright; blueSum += bright;}
                    if (icol == 1) {bright *= 2.5;   currentImage[j / binning][i / binning][2] += bright; greenSum += bright;}
                    if (icol == 2) {bright *= 2.5;   currentImage[j / binning][i / binning][2] += bright; greenSum += bright;}
                    if (icol == 3) {bright *= 3.0;   currentImage[j / binning][i / binning][1] += bright; redSum += bright;}
                    // Sums the weighted values so that each colour's share of the total can be
                    // printed.
                    sum += bright;

                }
            }
            System.out.println(" Red " + (redSum / sum));
            System.out.println(" Green " + (greenSum / sum));
            System.out.println(" Blue " + (blueSum / sum));

            System.out.println(" Ending data read");
            for (int j = 0; j < naxis2; j++) {
                for (int i = 0; i < naxis1; i++) {
                    for (int k = 0; k < 4; k++) {
                        // The flat divides each channel by its normalised value, so a pixel whose
                        // flat value is 1.1 loses about 9 percent.
                        currentImage[j][i][k] /= binning * binning;

                        if (flatImage != null) currentImage[j][i][k] /= flatImage[j][i][0];
                    }
                }
            }
            // Median filtering runs last, after the flat, so the stored frame is already smoothed
            // when FitsFile sets the histogram range.
            median();

        } catch (IOException e) {
            System.out.println(" Official error!");
            // Any IOException, including end of file while reading header or data, sets sizeDivide
            // to 1; other exceptions go up to readFITSFile.
            sizeDivide = 1;
            System.out.println(e.toString());
        }
    }// getImage

    /**
     * Stores the combined image in a binary form: the weight as a double, the row and column
     * counts as ints, channel 0 row by row as floats, and a trailing float.
     */
    public void writePVFFile(File file) {
        System.out.println("  Writing a PVF file");
        try {
            // ObjectOutputStream writes its own stream header before the values, so a reader must
            // use ObjectInputStream.
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
            out.writeDouble(combWeight);
            out.writeInt(combinedImage.length);
            out.writeInt(combinedImage[0].length);
            for (int j = 0; j < combinedImage.length; j++) {
                for (int i = 0; i < combinedImage[0].length; i++) {
                    out.writeFloat(combinedImage[j][i][0]);
                }
            }
            // The trailing float is sizeDivide divided by 4, so the starting size is stored as
            // 1.0.
            out.writeFloat(sizeDivide / 4.0f);
            out.close();
        } catch (IOException e) {
            System.out.println(e.toString());
        }
    } //writePVFFile

}
