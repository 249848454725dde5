/*
 * Views, calibrates and stacks 16-bit FITS frames and its own PVF float files in a Swing window.
 * Each chosen file goes through FitsFile and getImage, which apply dark subtraction, flat
 * division, a 3x3 median, rescaling by sizeDivide and any listed tone filters, and leave the
 * pixels in currentImage. loadImage then maps visibleImage (the current frame or the combined
 * stack) through the histogram window rmin..rmax and extraBright into the BufferedImage bi and
 * refills the histogram bins, and FitsScreen paints bi. Double clicks set a "from" point on a
 * frame and a "to" point on the stack; jumpToOffset shifts the frame to match and addToCombined
 * folds it into combinedImage as a weighted running average. Nearly all state is in outer fields
 * that every inner class reads and writes, so a frame must be loaded before a flat or dark is set,
 * and once a combined image exists the working size is fixed.
 */
package Neptune.astronomy;

import Neptune.io.LimitedPrintStream;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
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
import java.io.ObjectInputStream;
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
 * Every nested class below is an inner class, so histogram sliders, file readers and mouse
 * handlers all work directly on this frame's fields rather than on copies.
 */
class PeveyMono extends JFrame implements Serializable{

/**
 * Starts the viewer without a star map; the methods that read parent (TRsetup, TR, findHash) need
 * a StarMap and are only usable when one is passed to the constructor.
 */
public static void main(String args[]) {
	try {	
		 new  PeveyMono(null);
		 }
		 catch(Exception ep) {
		 ep.printStackTrace(System.out);
		 }
}

	static double magnitudeCorrection = 0;
	Vector<Candidate> candidates = new Vector<>();
	double raPolar = -9999999.0;
	double decPolar = -9999999.0;
	boolean comparingFirstTwo = false;

	 File tFiles[];
	int nCombined = 0;
	
	int fileType;
	/**
	 * Codes kept in fileType; the FitsFile constructor sets PVF or FTS, and loadImage reads the
	 * exposure header only when the code is FTS.
	 */
	static int PVF = 0;
	static int FTS = 1;       // FITS FileFormat
	static int BMP = 2;
	/**
	 * Tone filter codes stored in filters[]; they share numeric values with the file type codes,
	 * but they are only ever compared against filters entries.
	 */
	static int LOG = 0;
	static int SQRT = 1;
	static int SQUARE = 2;
	static int EXPONENTIAL = 3;
	double weight = 1.0;
	
	/**
	 * Up to ten filter codes, replayed in order on every read of a frame; each Action menu item
	 * appends one and rereads the frame, and "Reset to original" sets nFilters back to zero.
	 */
	int filters[] = new int[10];
	int nFilters = 0;
	
	 /**
	  * Three Close records, each holding a number, a magnitude and three coordinates.
	  */
	 Close closest[] = new Close[3];
	boolean identifyWorked = false;
	double foundBox[][] = null;

// Transformation from picture pixels to star map coordinates
	double Rot[][] = new double[2][2];
	/**
	 * Pixel and star map midpoints of the two reference points, filled by TRsetup; TR rotates and
	 * scales a pixel's offset from pixMid and then adds smMid.
	 */
	double pixMid[] = new double[2];
	double smMid[] = new double[2];
	double trMult = 1.0;

	double levelMax = 180.0;
	
	double sigmaAcceptance = 1.0;
	double pixelRatio = 0.0;
	
	double bigSigma = 0.0;
	double magL, magB, magR, magT;
	double retOrig = 0.0;

	int SCREEN = 0;
	int PICTURE = 1;
	
	double magnitude = 99.0;
	double magnitudePrev = 99.0;
	double exposureTime = 0.0;
	String photoDate ;
	boolean plottingMagnitudes = false;

	/**
	 * Formatted console output; its ff and ffln calls take '@' patterns followed by the values to
	 * print.
	 */
	LimitedPrintStream out = new LimitedPrintStream(System.out);

	double average = 0.0;
	double averageBrightness = 0.0;
	double sdBrightness = 0.0;
	static Timer timer;
	boolean focusOn = false;
	boolean plotCombo = false;

// When set, pixels brighter than the display range are drawn black
	boolean blackOut = false;
	boolean adjustOn = false;
 	boolean printNeighborhoodOn = false;
	/**
	 * Alias of currentHist that loadImage sets on every call before it reads rmin, rmax and the
	 * bin array.
	 */
	HistoFrame hftemp;
	float relativeBright = 0F;
	/**
	 * Created as the frame is constructed, so the histogram window opens together with the viewer;
	 * its rmin and rmax set the display range used by loadImage, brighten, dim and magnitude.
	 */
	final HistoFrame currentHist = new HistoFrame("Current histogram", true);
	/**
	 * Reference to this frame for the anonymous listeners, where "this" would mean the listener.
	 */
	final  PeveyMono me;

 	int iFile;
 	int jFile;
 	int imin = 0;
 	int jmin = 0;
	/**
	 * Half-width of the footprint square: the footprint has 2 * ifootprint + 1 cells per side, so
	 * the default 2 gives 5x5, and F2 once gives 7x7.
	 */
	int ifootprint = 2;
	/**
	 * Brightness multiplier applied after the rmin..rmax mapping in loadImage; 'f' and Brighten
	 * multiply it by 1.1, 'g' and Dim divide by 1.1.
	 */
	double extraBright = 1.0;
	/**
	 * Scale code: 4 keeps native size, 2 and 1 halve once or twice, 8 doubles once, and 16 or 32
	 * double twice; the title shows it times 25 as a percentage.
	 */
	int sizeDivide = 4;
	int readSize = 0;
	/**
	 * Alignment points: "from" is set by double-clicking on a frame, "to" by double-clicking on
	 * the combined view; jumpToOffset shifts the frame by their difference.
	 */
	int jumpFromX = 0;
	int jumpFromY = 0;
	int jumpToX = 0;
	int jumpToY = 0;

	/**
	 * Scroll offsets of the view, changed in steps of 100 with shift and the cursor-movement keys;
	 * they are added to mouse positions to get pixel positions and subtracted when bi is drawn.
	 */
	int iOffset = 0;
	int jOffset = 0;

	/**
	 * Fixed margin between the panel edge and the image, added to mouse positions when converting
	 * them to pixel positions.
	 */
	int imageOffsetX = 2;
	int imageOffsetY = 2;
	/**
	 * Set by mouse drags and cleared by clicks and by frame changes; when set, Brighten and Dim
	 * act on the dragged circle instead of the whole picture.
	 */
	boolean draggedRectangle = false;
	/**
	 * Raw mouse positions and the same positions converted to pixel coordinates for the last
	 * click, press and drag.
	 */
	int clickX, clickY, clickPixelX, clickPixelY,
	    pressX, pressY, pressPixelX, pressPixelY,
    dragX, dragY, dragPixelX, dragPixelY;
    
	float footprint[][] = new float[ifootprint * 2 + 1][ifootprint * 2 + 1];
	/**
	 * File objects in viewing order; iFile indexes the one shown, and next and previous wrap
	 * around at both ends.
	 */
	Vector files = new Vector();
	FitsFile currentFile = new FitsFile();
	FitsFile flatFile = null;
	FitsFile darkFile = null;
	/**
	 * Pixels indexed [row][column]; getImage and readPVFFile replace the whole array on every
	 * read.
	 */
	float[][] currentImage;
	boolean darkOn = false;
	float[][] flatImage;
	float[][] darkImage;
	double avgFlat, minFlat, maxFlat;
	/**
	 * Weighted stack of the frames added so far; it stays null until the first 'a' or 'x', and its
	 * existence blocks the size-change keys.
	 */
	float[][] combinedImage;
	/**
	 * Per-pixel red, green and blue weights at native size, rebuilt from each 2x2 Bayer cell when
	 * a file is read with bayerOn set.
	 */
	float[][][] colorMap;
	boolean bayerOn = false;
	/**
	 * Array that loadImage renders: currentImage, or combinedImage when plotCombo is set; it is
	 * null here because currentImage has not been read yet.
	 */
	float[][] visibleImage = currentImage;
	BufferedImage bi;
	/**
	 * The current frame weighs 1.0 when read from FITS or the stored weight when read from PVF;
	 * combWeight is the total weight already in the stack.
	 */
	double currentWeight = 1.0;
	double combWeight = 0.0;
	 ExampleFileFilter filter;
	JLabel lMin;
	JLabel lMax;
	String commandAdd = new String("Add");
	String commandAddAndNormalize = new String("Add and Normalize");
	float sliderWidth = 1000F;
	
	int ilow = 0;
	int jlow = 0;
	
	/**
	 * Modifier state tracked from key presses and releases, since the key handler tests these
	 * flags rather than the event's own modifiers.
	 */
	boolean shiftIsDown = false;
	boolean ctrlIsDown = false;
	double normValue = 0.0;
	StarMap parent;
	/**
	 * Header values from the last FITS file read; they stay -1 until a header supplies them.
	 */
	int bitpix = -1;
	int naxis = -1;
	int naxis1 = -1;
	int naxis2 = -1;
	int datamax = -1;
	int bzero = -1;

// Color multipliers
	double redFactor = 1.0;
	double greenFactor = 0.4;
	double blueFactor = 0.8;

 /**
  * Builds the File, Action and menu bar items, the window and key listeners and the drawing panel,
  * then shows the frame; all reading and drawing is driven from these listeners.
  */
 public  PeveyMono(StarMap parent) throws Exception {
 super("FITS processing");
	this.parent = parent;
	
	me = this;
	setLocation(100, 100);
	setSize(489, 648);
	
	Dimension size65 = new Dimension(1, 1);
	setSize(new Dimension(9, 63));
	// Default directory name for the placeholder FitsFile, replaced as soon as a real file is
	// opened.
	currentFile.dirName = "\\astronomy";
	
JMenuBar menubar = new JMenuBar();
	setJMenuBar(menubar);
	JMenu fileMenu = new JMenu("File");
	menubar.add(fileMenu);
	fileMenu.setEnabled(true);
	JMenuItem openFile = new JMenuItem("Open");
	openFile.setMnemonic(KeyEvent.VK_M);	
	
	// Opens one or more files, sorts the new batch by sequence number, appends it to the list and
	// shows the first of the batch.
	openFile.addActionListener( 
      new ActionListener() {
      public void actionPerformed( ActionEvent e ) {
            JFileChooser chooser = new JFileChooser();
			chooser.setCurrentDirectory(
				new File(System.getProperty("user.dir")));
		filter = new ExampleFileFilter("pvf", "fit", "FITS image files");
            chooser.setFileFilter(filter);
            chooser.setMultiSelectionEnabled(true);
    	 if (chooser.showOpenDialog(me) == JFileChooser.APPROVE_OPTION) {
    	 tFiles = chooser.getSelectedFiles();
    	 order(tFiles);
	 for (int jj = 0; jj < tFiles.length; jj++) {
	 files.add(tFiles[jj]);
         }
	// Index of the first newly added file: with 3 files already open and 2 chosen, size is 5 and
	// iFile becomes 3.
	iFile = files.size() - tFiles.length;
	 // Reading through FitsFile also fills currentImage, resets the histogram and redraws.
	 currentFile = new FitsFile((File) files.elementAt(iFile), true);
        	 }
     }    });
				fileMenu.add(openFile);
   JMenuItem setFlatItem = new JMenuItem("Set flat field");
	setFlatItem.setMnemonic(KeyEvent.VK_F);	
	
	// Reads a flat frame and keeps it, scaled to an average of one, as the divisor applied to
	// later frames.
	setFlatItem.addActionListener( 
      new ActionListener() {
      public void actionPerformed( ActionEvent e ) {
            JFileChooser chooser = new JFileChooser();
            chooser.setCurrentDirectory(new File("c:\\astronomy\\flats"));
			filter = new ExampleFileFilter("pvf", "fit", "FITS image files");
            chooser.setFileFilter(filter);
            chooser.setMultiSelectionEnabled(false);

            if (
    chooser.showOpenDialog(me) == JFileChooser.APPROVE_OPTION ) {
    File tFile = chooser.getSelectedFile();
	int keepSize = sizeDivide;
	// Forcing size code 4 keeps the flat at native size, matching the stage in getImage where
	// frames are divided by it, before any halving or doubling.
	sizeDivide = 4;
	// Read without flattening so an earlier dark or flat is not applied to the new flat; the read
	// also leaves the flat on screen as the current frame.
	flatFile = new FitsFile(tFile, false);
	sizeDivide = keepSize;
	// The FitsFile constructor stores the pixels it read in currentImage, so the flat is copied
	// from there.
	flatImage = new float[currentImage.length][currentImage[0].length];
	minFlat = 1000000;
	maxFlat = -10000000;
	avgFlat = 0;

	for (int j = 0; j < currentImage.length; j++)	{
		for (int i = 0; i < currentImage[0].length; i++)	{
		flatImage[j][i] = currentImage[j][i];
		double val = currentImage[j][i];
		avgFlat += val;
		if (val < minFlat) minFlat = val;
		if (val > maxFlat) maxFlat = val;
		}
	}
	// Example: a flat averaging 2000 with a pixel of 2200 gives 1.1 after the next loop, so that
	// pixel of every later frame is divided by 1.1.
	avgFlat /= currentImage.length * currentImage[0].length;
	System.out.println(" Flat min " + minFlat + ", max " + maxFlat + ", avg " + avgFlat);

// Normalize the flat field to an average of one
	for (int j = 0; j < currentImage.length; j++)	{
		for (int i = 0; i < currentImage[0].length; i++)	{
	flatImage[j][i] /= avgFlat;
		}
	}
	 }
     }    });
				fileMenu.add(setFlatItem);
				
	JMenuItem setDarkItem = new JMenuItem("Set dark image");
	setDarkItem.setMnemonic(KeyEvent.VK_F);	
	// Reads a dark frame at native size the same way as the flat; getImage subtracts it from each
	// later frame before the flat division.
	setDarkItem.addActionListener( 
      new ActionListener() {
      public void actionPerformed( ActionEvent e ) {
            JFileChooser chooser = new JFileChooser();
            chooser.setCurrentDirectory(new File("c:\\astronomy\\darks"));
			filter = new ExampleFileFilter("pvf", "fit", "FITS image files");
            chooser.setFileFilter(filter);
            chooser.setMultiSelectionEnabled(false);
            if (
    chooser.showOpenDialog(me) == JFileChooser.APPROVE_OPTION ) {
            File tFile = chooser.getSelectedFile();
	int keepSize = sizeDivide;
	sizeDivide = 4;
	darkFile = new FitsFile(tFile, false);
	sizeDivide = keepSize;
	darkImage = new float[currentImage.length][currentImage[0].length];
	for (int j = 0; j < currentImage.length; j++)	{
		for (int i = 0; i < currentImage[0].length; i++)	{
		darkImage[j][i] = currentImage[j][i];
	}
}
	 }
     }    });
				fileMenu.add(setDarkItem);

	JMenuItem closeAll = new JMenuItem("Close");
	closeAll.setMnemonic(KeyEvent.VK_M);	
	// Clears the list and the current frame; paint then returns early, and loadImage draws nothing
	// unless the combined view is showing.
	closeAll.addActionListener( 
      new ActionListener() {
      public void actionPerformed( ActionEvent e ) {
   files.removeAllElements();
	currentFile = null;
	currentImage = null;
	loadImage();
	 System.gc();
    }
    }
   );
				fileMenu.add(closeAll);
				
				
	JMenuItem saveFile = new JMenuItem("Save combined file");
	saveFile.setMnemonic(KeyEvent.VK_M);	

	// Writes the combined stack in the PVF layout described at writePVFFile; with no stack only an
	// error line is printed.
	saveFile.addActionListener( 
      new ActionListener() {
      public void actionPerformed( ActionEvent e ) {
            if (combinedImage == null) {
           System.out.println(
           " ERROR!  There is no combined file to write!");
          } else {
            JFileChooser chooser = new JFileChooser();
	chooser.setCurrentDirectory(
		new File(System.getProperty("user.dir")));
      
            chooser.setMultiSelectionEnabled(false);
            if (
    chooser.showSaveDialog(me) == JFileChooser.APPROVE_OPTION ) {
    File tFile = chooser.getSelectedFile();
    System.out.println(" writePVFFile not available");
    writePVFFile(tFile);
   	 }
          }
     }    });
				fileMenu.add(saveFile);
		
	 
	  JMenuItem addPicture = new JMenuItem("Add latest picture from temp file");
	// Appends the newest file of the camera's temp folder unless it is already the last entry in
	// the list.
	addPicture.addActionListener( 
      new ActionListener() {
      public void actionPerformed( ActionEvent e ) {
					loadLatestTemp();
    }
    }
   );
   				fileMenu.add(new JSeparator());
				fileMenu.add(addPicture);
    
	JMenu Action = new JMenu("Action");
	menubar.add(Action);
	JMenuItem diffImage = new JMenuItem("Diffuse the picture");
	diffImage.setMnemonic(KeyEvent.VK_W);	
	diffImage.addActionListener( 
      new ActionListener() {
      public void actionPerformed( ActionEvent e ) {
out.ffln(" Applying the Diffusion filter");
	System.out.println(" diffusionFilter not available");
		loadImage();
		me.repaint();
    }
    }
   );
				Action.add(diffImage);
				
	JMenuItem resetImage = new JMenuItem("Reset to original");
	resetImage.setMnemonic(KeyEvent.VK_W);	
	// Drops all listed filters and rereads the current file, so only dark, flat, median and
	// scaling are applied.
	resetImage.addActionListener( 
      new ActionListener() {
      public void actionPerformed( ActionEvent e ) {
out.ffln(" Reset the picture");
	nFilters = 0;
		currentFile = new FitsFile((File) files.elementAt(iFile), true);
		loadImage();
		me.repaint();
    }
    }
   );
				Action.add(resetImage);
				
	JMenuItem stat = new JMenuItem("Apply logarithm");
	stat.setMnemonic(KeyEvent.VK_W);	
	// Appends the log filter and rereads the frame, so it runs after the filters already listed;
	// at size code 1 nothing happens.
	stat.addActionListener( 
      new ActionListener() {
      public void actionPerformed( ActionEvent e ) {
if (sizeDivide > 1) {
out.ffln(" Applying the Log filter");
		filters[nFilters] = LOG;
		nFilters++;
		currentFile = new FitsFile((File) files.elementAt(iFile), true);
		loadImage();
		me.repaint();
}
    }
    }
   );
				Action.add(stat);
				
	JMenuItem exp = new JMenuItem("Apply exponential");
	exp.setMnemonic(KeyEvent.VK_W);	
	exp.addActionListener( 
      new ActionListener() {
      public void actionPerformed( ActionEvent e ) {
if (sizeDivide > 1) {
out.ffln(" Applying the Exponential filter");
		filters[nFilters] = EXPONENTIAL;
		nFilters++;
		currentFile = new FitsFile((File) files.elementAt(iFile), true);
		loadImage();
		me.repaint();
       }
    }
    }
   );
				Action.add(exp);
				
 	JMenuItem sqrt = new JMenuItem("Apply square root");
	sqrt.setMnemonic(KeyEvent.VK_W);	
	// Appends the square root filter with no size check and rereads the frame so the whole filter
	// list is applied again.
	sqrt.addActionListener( 
      new ActionListener() {
      public void actionPerformed( ActionEvent e ) {
out.ffln(" Applying the Square root filter");
		filters[nFilters] = SQRT;
		nFilters++;
		currentFile = new FitsFile((File) files.elementAt(iFile), true);
		loadImage();
		me.repaint();
    }
    }
   );
				Action.add(sqrt);

	 JMenuItem square = new JMenuItem("Apply square");
	square.setMnemonic(KeyEvent.VK_W);	
	square.addActionListener( 
      new ActionListener() {
      public void actionPerformed( ActionEvent e ) {
out.ffln(" Applying the Square filter");
		filters[nFilters] = SQUARE;
		nFilters++;
		currentFile = new FitsFile((File) files.elementAt(iFile), true);
		loadImage();
		me.repaint();
    }
    }
   );
				Action.add(square);

	 JMenuItem unhot = new JMenuItem("Unhot the picture (again)");
	unhot.addActionListener( 
      new ActionListener() {
      public void actionPerformed( ActionEvent e ) {
out.ffln(" Applying the Unhot filter");
		loadImage();
		me.repaint();
    }
    }
   );
				Action.add(unhot);
				
	Action.addSeparator();
	
				
	JMenuItem brighter = new JMenuItem("Brighten");
	// With a dragged circle, stretches only the pixels inside it; without one, raises the global
	// brightness factor.
	brighter.addActionListener( 
	new ActionListener() {
	public void actionPerformed( ActionEvent e ) {
	if (draggedRectangle) {
	// Radius is the distance dragged in screen pixels: press (100,100) and drag (103,104) give 5.
	int radius = (int) 
	Math.sqrt((dragX - pressX) * (dragX - pressX)
	+ (dragY - pressY) * (dragY - pressY));

	// The circle is centred three pixels left of and above the pressed pixel position, and the
	// bounds are clipped to the image below.
	int ixmin = pressPixelX - radius - 3;
	int ixmax = pressPixelX + radius - 3;
	int iymin = pressPixelY - radius - 3;
	int iymax = pressPixelY + radius - 3;
	if (plotCombo) {
	int ii1 = ixmin; if (ii1 < 0) ii1 = 0;
	int jj1 = iymin; if (jj1 < 0) jj1 = 0;
	int ii2 = ixmax; if (ii2 >= combinedImage[0].length)
	 ii2 = combinedImage[0].length;
	int jj2 = iymax; if (jj2 >= combinedImage.length)
	 jj2 = combinedImage.length;
		for (int j = jj1; j < jj2; j++) {
		for (int i = ii1; i < ii2; i++) {
		if ((i - pressPixelX + 3) *  (i- pressPixelX + 3) +
		 (j- pressPixelY + 3) *  (j - pressPixelY + 3) <= radius * radius) {
		// Stretches away from the display minimum: with rmin 1000 a pixel of 2000 becomes 2100,
		// while a pixel at rmin does not change.
		combinedImage[j][i] = (float)
		 (1.1 * (combinedImage[j][i] - hftemp.rmin) + hftemp.rmin);
									}
								}

							}
					} else {
	int ii1 = ixmin; if (ii1 < 0) ii1 = 0;
	int jj1 = iymin; if (jj1 < 0) jj1 = 0;
	int ii2 = ixmax; if (ii2 >= currentImage[0].length)
	 ii2 = currentImage[0].length;
	int jj2 = iymax; if (jj2 >= currentImage.length) jj2 =
	 currentImage.length;

		for (int j = jj1; j < jj2; j++) {
		for (int i = ii1; i < ii2; i++) {
	if ((i - pressPixelX + 3) *  (i- pressPixelX + 3) +
	 (j- pressPixelY + 3) *  (j - pressPixelY + 3) <= radius * radius) {
			currentImage[j][i] = (float) (1.1 *
			 (currentImage[j][i] - hftemp.rmin) + hftemp.rmin);
									}
								}
							}
						}
				System.out.println(" FInished");
					} else {
					// Example: two presses take extraBright from 1.0 to 1.21.
					extraBright *= 1.1;
		}
		loadImage();
	me.repaint();
}
} );
	menubar.add(new JSeparator(javax.swing.SwingConstants.VERTICAL));
	menubar.add(brighter);

	JMenuItem dimmer = new JMenuItem("Dim");
	// Mirror of Brighten using the inverse factor, so Dim after Brighten restores values up to
	// float rounding.
	dimmer.addActionListener( 
      new ActionListener() {
      public void actionPerformed( ActionEvent e ) {
					if (draggedRectangle) {
int radius = (int) 
		Math.sqrt((dragX - pressX) * (dragX - pressX) + 
		(dragY - pressY) * (dragY - pressY));
		
		int ixmin = pressPixelX - radius - 3;
		int ixmax = pressPixelX + radius - 3;
		int iymin = pressPixelY - radius - 3;
		int iymax = pressPixelY + radius - 3;
		if (plotCombo) {
int ii1 = ixmin; if (ii1 < 0) ii1 = 0;
	int jj1 = iymin; if (jj1 < 0) jj1 = 0;
			int ii2 = ixmax; if (ii2 >= combinedImage[0].length) ii2 = combinedImage[0].length;
			int jj2 = iymax; if (jj2 >= combinedImage.length) jj2 = combinedImage.length;
			for (int j = jj1; j < jj2; j++) {
		for (int i = ii1; i < ii2; i++) {
	if ((i - pressPixelX + 3) *  (i- pressPixelX + 3) +
	 (j- pressPixelY + 3) *  (j - pressPixelY + 3) <= radius * radius) {
							// 0.9090909... is 1 / 1.1: with rmin 1000, 2100 returns to 2000.
							combinedImage[j][i] = (float)
	 (0.9090909090909091 * (combinedImage[j][i] - hftemp.rmin) + hftemp.rmin);
									}
								}

							}
					} else {
						int ii1 = ixmin; if (ii1 < 0) ii1 = 0;
	int jj1 = iymin; if (jj1 < 0) jj1 = 0;
	int ii2 = ixmax; if (ii2 >= currentImage[0].length) ii2 = currentImage[0].length;
	int jj2 = iymax; if (jj2 >= currentImage.length) jj2 = currentImage.length;

	for (int j = jj1; j < jj2; j++) {
	for (int i = ii1; i < ii2; i++) {
	if ((i - pressPixelX + 3) *  (i- pressPixelX + 3) +
	 (j- pressPixelY + 3) * (j - pressPixelY + 3) <= radius * radius) {
							currentImage[j][i] = (float)
	 (0.9090909090909091 * (currentImage[j][i] - hftemp.rmin) + hftemp.rmin);
									}
								}
							}
						}
	System.out.println(" FInished");
					} else {
					extraBright /= 1.1;
		}
		loadImage();
	me.repaint();

	}});
	menubar.add(dimmer);
	menubar.add(new JSeparator(javax.swing.SwingConstants.VERTICAL) );
	
	JMenuItem next = new JMenuItem("Next image");
	// Moves to the next file, wrapping from the last to the first; the FitsFile constructor
	// redraws, and a drag from the old frame is dropped.
	next.addActionListener( 
      new ActionListener() {
      public void actionPerformed( ActionEvent e ) {
iFile++;
		if (iFile == (files.size())) {
			iFile = 0;
		}
		currentFile = new FitsFile((File) files.elementAt(iFile), true);
		draggedRectangle = false;
		}
    }
   )   ;
	menubar.add(next);
		
	JMenuItem prev = new JMenuItem("Previous image");
	// Moves to the previous file, wrapping from the first to the last.
	prev.addActionListener( 
      new ActionListener() {
      public void actionPerformed( ActionEvent e ) {
iFile--;
		if (iFile < 0) {
			iFile = (files.size()) - 1;
		}
		currentFile = new FitsFile((File) files.elementAt(iFile), true);
		draggedRectangle = false;
		}
    }
   )   ;

	menubar.add(prev);
	
		JMenuItem comb = new JMenuItem("Combo image");
	// Performs the same steps as Previous image.
	comb.addActionListener( 
      new ActionListener() {
      public void actionPerformed( ActionEvent e ) {
iFile--;
		if (iFile < 0) iFile = (files.size()) - 1;
		currentFile = new FitsFile((File) files.elementAt(iFile), true);
		draggedRectangle = false;
		}
    }
   );
	menubar.add(comb);

	 menubar.add(new JSeparator(javax.swing.SwingConstants.VERTICAL) );

// Closing the window disposes it, and the resulting windowClosed event ends the whole program
// through System.exit.
addWindowListener(new WindowAdapter() {
	public void windowActivated(WindowEvent e) {}
		public void windowClosed(WindowEvent e) {	me.dispose();System.exit(0);
	}
   public void windowClosing(WindowEvent e) {
	me.dispose();	}
   public void windowOpened(WindowEvent e) {}
   });
   
		// Panel that draws bi and records mouse positions; it is added after the menus so it fills
		// the content area.
		FitsScreen fitsScreen = new FitsScreen();
		fitsScreen.setSize(size65);
		fitsScreen.setVisible(true);
		add(fitsScreen);
		setExtendedState(JFrame.NORMAL);
		setSize(668,554);
		setVisible(true);
	    // Keys go to the frame: the cursor-movement codes nudge the frame or scroll, F1 to F4 size
	    // the footprint, and the letter and digit keys run the other commands.
	    addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent e) {}
			
			public void keyPressed(KeyEvent e) {
			 char key = e.getKeyChar();
			 int kcode = e.getKeyCode();
			// Key code 0x25: shift scrolls the view back by 100 when not already at 0, ctrl moves
			// the lower histogram slider down one step, and no modifier nudges the frame one
			// pixel.
			if (kcode == 0x25) {
				draggedRectangle = false;
				if (shiftIsDown) {
			if (iOffset > 0) iOffset -= 100;
			} else if (ctrlIsDown) {
				currentHist.jsmin.setValue(currentHist.jsmin.getValue() - 1);
			} else {
				// Raising the "from" x by one makes dx = -1 in jumpToOffset, so each pixel takes
				// the value of its right-hand neighbour and the picture moves one pixel toward
				// column 0.
				jumpFromX++;
				jumpToOffset();
			}
				me.repaint();
		} else if (kcode == 0x11) {
		ctrlIsDown = true;
			} else if (kcode == 0x10) {
		shiftIsDown =  true;
		} else if (kcode == 0x27) {
			// Key code 0x27 is the opposite case: scroll forward by 100, raise the lower slider,
			// or move the picture one pixel toward larger columns.
			draggedRectangle = false;
		if  (shiftIsDown) {
			iOffset += 100;	}  else  if (ctrlIsDown) {
				currentHist.jsmin.setValue(currentHist.jsmin.getValue() + 1);
				
		}
		else {
			jumpFromX--;
			System.out.println(" Jump is now " + jumpFromX + " " + jumpFromY);
			jumpToOffset();
		}
			me.repaint();
		} else if (kcode == 0x28) {
			// Key code 0x28: shift scrolls down by 100; otherwise lowering the "from" y gives dy =
			// +1 and the picture moves one row toward larger row numbers.
			draggedRectangle = false;
				if  (shiftIsDown) {
			jOffset += 100;	}  else {
			jumpFromY--;
			System.out.println(" Jump is now " + jumpFromX + " " + jumpFromY);
			jumpToOffset();
			}
			me.repaint();
		} else if (kcode == 0x26) {
			// Key code 0x26: shift scrolls up by 100 but not below 0; otherwise the picture moves
			// one row toward row 0.
			draggedRectangle = false;
				if  (shiftIsDown) {
			if (jOffset > 0) jOffset -= 100;
						}  else {
			jumpFromY++;
			System.out.println(" Jump is now " + jumpFromX + " " + jumpFromY);
			jumpToOffset();
			}
			me.repaint();
		} else if (kcode == 0x70)  
					{
				// F1 to F4 resize the footprint by 1 or by 8. F3 stops at zero, but F1 does not
				// bound ifootprint below zero.
				ifootprint--;
			footprint = new float[ifootprint * 2 + 1][ifootprint * 2 + 1];
			System.gc();
			me.repaint();
		}    else if (kcode == 0x71)  
					{
				ifootprint++;
			footprint = new float[ifootprint * 2 + 1][ifootprint * 2 + 1];
			System.gc();
			me.repaint();
		} else if (kcode == 0x72)  {
				ifootprint -= 8;
				if (ifootprint < 0) ifootprint = 0;
			footprint = new float[ifootprint * 2 + 1][ifootprint * 2 + 1];
			System.gc();
			me.repaint();
			}   else if (kcode == 0x73)  {
				ifootprint += 8;
			footprint = new float[ifootprint * 2 + 1][ifootprint * 2 + 1];
			System.gc();
			me.repaint();
		} else if (key == 'a') {
		// 'a' adds the shown frame to the stack without shifting it.
		addToCombined();
		} else if (key == 'b') {
		draggedRectangle = false;
					// 'b' switches between the current frame and the stack, but only once a stack
					// exists.
					if (combinedImage != null) plotCombo = !plotCombo;
					loadImage();
					me.repaint();
					me.requestFocus();
} else if (key == 'c')
{
					bayerOn = !bayerOn;
					// The colour weights are made only when a file is read, so the frame is read again.
					if (files.size() > 0) currentFile = new FitsFile((File) files.elementAt(iFile), true);
					loadImage();
					me.repaint();
					me.requestFocus();
				} else if (key == 'd') {
		// 'd' drops the current file from the list and shows the next one.
		deleteCurrentFile();
	}	else if (key == 'e') {
	} else if (key == 'f') {
		extraBright *= 1.1;
		loadImage();
		me.repaint();
}
							else if (key == 'g') {
								extraBright /= 1.1;
		loadImage();
	me.repaint();
} else if (key == 'h') {
// 'h' sets the histogram axis to the present display window, so the sliders then step through that
// narrower range; the slider listeners act only while a knob is dragged, so these setValue calls
// move the knobs without changing rmin or rmax.
currentHist.histLow = currentHist.rmin;
currentHist.histHigh = currentHist.rmax;
currentHist.jsmin.setValue(0);
currentHist.jsmax.setValue(100);
currentHist.repaint();
} else if (key == 'i') {
			} else if (key == 'j') {
				jumpToOffset();
			} else if (key == 'k') {
	// 'k' widens the histogram axis to 0..65000 and resets both knobs.
	currentHist.histLow = 0;
	currentHist.histHigh = 65000;
	currentHist.jsmin.setValue(0);
	currentHist.jsmax.setValue(100);
	currentHist.repaint();
			} else if (key == 'l') {
		} else if (key == 'm') {
					// 'm' and 'n' step to the previous and next file with wrap-around, like the
					// menu items but without clearing a dragged circle.
					iFile--;
			if (iFile < 0) {
			iFile = (files.size()) - 1;
		}
			currentFile = new FitsFile((File) files.elementAt(iFile), true);
		} else if (key == 'n') {
			iFile++;
			if (iFile == (files.size())) {
			iFile = 0;
		}

			currentFile = new FitsFile((File) files.elementAt(iFile), true);
		} else if (key == 'o') {
				// 'o' writes the visible image to out.csv as truncated integers, last row first,
				// so the file reads bottom-up relative to the array.
				try {
			LimitedPrintStream csv = new LimitedPrintStream("out.csv");
			if (visibleImage != null) {
		System.out.println(" Writing out.csv " + visibleImage.length + " " + visibleImage[0].length);
		
			for (int j = 0; j < visibleImage.length; j++) {
			int j1 = visibleImage.length - 1 - j;
				for (int i = 0; i < visibleImage[0].length; i++) {
			csv.ff("@iiii, ", (int) visibleImage[j1][i]);

				}
		csv.ffln("");
			}
		} else {
		System.out.println(" visibleImage is null");
		}
			csv.close();
		} catch (Exception ex) {
		}
	} else if (key == 'p') {
		} else if (key == 'q') {
			// 'q' turns on neighbourhood printing for every later click; nothing in this class
			// turns it off again.
			printNeighborhoodOn = true;
			
		} else if (key == 'r') {
			// 'r' returns to the first file in the list.
			iFile = 0;
			currentFile = new FitsFile((File) files.elementAt(iFile), true);
		} else if (key == 's') {
			// 's' prints the correlation at zero shift and, for each one-pixel shift, its
			// difference from it; a positive difference means that shift would match the stack
			// better.
			if (combinedImage != null) {
			double tValue = findCorrelation(currentImage, combinedImage, 0, 0);
			System.out.println(" Center " + tValue);
System.out.println(" " + " Left " + 
			(findCorrelation(currentImage, combinedImage,	-1, 0)  -  tValue));
			
System.out.println(" Right " +
	(findCorrelation(currentImage, combinedImage, 1, 0) -  tValue)); 
System.out.println("   " + " Up " +
	(findCorrelation(currentImage, combinedImage,	0, -1) -  tValue));

	System.out.println(" " + " Down " +
		(findCorrelation(currentImage, combinedImage, 0, 1)  -  tValue)); 
			}
		} else if (key == 't') {
					} else if (key == 'u') {
				System.out.println(" secondDerivative not available");
			loadImage();
			me.repaint();
		} else if (key == 'w') {
			System.out.println(" diffusionFilter not available");
			currentFile = new FitsFile((File) files.elementAt(iFile), true);
			loadImage();
			me.repaint();
		} else if (key == 'x') {
			// 'x' aligns, adds and removes the frame in one step, but only when jumpToOffset
			// actually moved it.
			if (jumpToOffset()) {
			addToCombined();
			deleteCurrentFile();
			}
		} else if (   key == 'y') {
					System.out.println(" undiff not available");
			loadImage();
			
			me.repaint();
		} else if (key == 'z') {
		} else if (key == '0') {
			// '0' halves the working size down to code 1 and halves the array at once; once a
			// stack exists the size is locked, because frames and stack must have equal
			// dimensions.
			if (combinedImage == null) {
				if (sizeDivide > 1) {
				sizeDivide /= 2;
			currentImage = halfImage(currentImage);
			}
			} else {
		JOptionPane.showMessageDialog(null,
	"You cannot change size once a combined image is made.", "Error message", JOptionPane.ERROR_MESSAGE);
	}
			System.gc();
			loadImage();
			me.repaint();
			
		} else if (key == '-') {
					// '-' doubles the working size up to code 32, with the same lock once a stack
					// exists.
					if (combinedImage == null) {
				if (sizeDivide < 32) {
				sizeDivide *= 2;
			currentImage = doubleImage(currentImage);
			}
			} else {
		JOptionPane.showMessageDialog(null,
	"You cannot change size once a combined image is made.", "Error message",	 JOptionPane.ERROR_MESSAGE);
	}

			System.gc();
			loadImage();
			me.repaint();
		} else if (key == '`') {
			// '`' resets readSize to zero.
			readSize = 0;

		 }
		}


			// Removes the current file but always keeps at least one; the following file moves
			// into iFile, and removing the last entry wraps to index 0, e.g. 4 files at index 3
			// leave 3 files at index 0.
			void deleteCurrentFile() {
			// The "from" point belongs to the removed frame, so it is cleared.
			jumpFromX = 0;
			jumpFromY = 0;
			System.out.println(" From coordinates deleted");
	if (files.size() == 1) return;
		files.removeElementAt(iFile);
		if (iFile == (files.size())) {
			iFile = 0;
		}
		currentFile = new FitsFile((File) files.elementAt(iFile), true);
	}

// Shifts the current image so that the "from" point lands on the "to" point;
//	uncovered pixels are marked with -999
			boolean jumpToOffset() {
	 imin = 0;
	 jmin = 0;
	if (adjustOn) {
	System.out.println(" adviseArrangement not available");
	 }

// Example: from (10,10) to (13,8) gives dx = 3 and dy = -2, so pixel (i,j) takes the value from
// (i-3, j+2).
int dx = jumpToX - jumpFromX + imin;
int dy = jumpToY - jumpFromY + jmin;
if (dx == 0 && dy == 0) return false;
				// The source is ii = i - dx, so for dx <= 0 it lies at or right of i and columns
				// are scanned upward, for dx > 0 downward; rows follow the same rule, so each
				// source pixel is read before the scan overwrites it.
				if (dx <= 0) {
			for (int i = 0; i < currentImage[0].length; i++) {
		if (dy <= 0) {
			for (int j = 0; j < currentImage.length; j++) {
			// Each destination is first marked -999 and keeps that value if its source lies
			// outside the image; addToCombined later treats values below -998 as missing.
			currentImage[j][i] = -999;
			int ii = i - dx;
			int jj = j - dy;

			if ((ii > -1) && (ii < currentImage[0].length) && (jj > -1) && (jj < currentImage.length)) {
			currentImage[j][i] = currentImage[jj][ii];
			}
								}
						} else {
						for (int j = currentImage.length - 1; j > -1; j--) {

			currentImage[j][i] = -999;
			int ii = i - dx;

			int jj = j - dy;

			if ((ii > -1) && (ii < currentImage[0].length) && (jj > -1) && (jj < currentImage.length)) {
	currentImage[j][i] = currentImage[jj][ii];
								}
							}
						}
					}
				} else {
			for (int i = (currentImage[0].length) - 1; i > -1; i--) {

				if (dy <= 0) {
			for (int j = 0; j < currentImage.length; j++) {
			currentImage[j][i] = -999;
			int ii = i - dx;
			int jj = j - dy;

	if ((ii > -1) && (ii < currentImage[0].length) && (jj > -1) && (jj < currentImage.length)) {
			currentImage[j][i] = currentImage[jj][ii];
								}
							}
						} else {

			for (int j = currentImage.length - 1; j > -1; j--) {
	currentImage[j][i] = -999;
			int ii = i - dx;
			int jj = j - dy;
			if ((ii > -1) && (ii < currentImage[0].length) && (jj > -1) && (jj < currentImage.length)) {
			currentImage[j][i] = currentImage[jj][ii];
								}
							}
						}
					}
				}
		// After a shift "from" equals "to", so a repeated call finds dx = dy = 0 and returns false
		// without moving anything.
		jumpFromX = jumpToX;
		jumpFromY= jumpToY;

			System.gc();
						loadImage();
						return true;
	}


				// Clears the modifier flags set in keyPressed when shift (0x10) or ctrl (0x11) is
				// released.
				public void keyReleased(KeyEvent e) {
			int kcode = e.getKeyCode();
					int shift = 0x10;
			if (kcode == shift) {
			shiftIsDown = false;
		}
			if (kcode == 0x11) {
			ctrlIsDown = false;
			}
		}

});
	
    }

	public void paint(Graphics g) {
	super.paint(g);
}

/**
 * Chooser filter keyed by lower-case extension; the map values are only placeholders, and only key
 * presence is tested.
 */
class ExampleFileFilter extends FileFilter {

    public String TYPE_UNKNOWN = "Type Unknown";
    public String HIDDEN_FILE = "Hidden File";
    public Hashtable filters = null;
    public String description = null;
    public String fullDescription = null;
    public boolean useExtensionsInDescription = true;
    public ExampleFileFilter() {
	this.filters = new Hashtable();
    }
    public ExampleFileFilter(String extension) {
	this(extension,null);
    }
    public ExampleFileFilter(String extension,String description) {
	this();
	if(extension!=null) addExtension(extension);
	if(description!=null) setDescription(description);
    }
    public ExampleFileFilter(String extension, String extension2, String description) {
	this();
	if(extension!=null) addExtension(extension);
	if(extension2!=null) addExtension(extension2);
	if(description!=null) setDescription(description);
    }
    public ExampleFileFilter(String[] filters) {
	this(filters, null);
    }
    public ExampleFileFilter(String[] filters, String description) {
	this();
	for (int i = 0; i < filters.length; i++) {
	    // add filters one by one
	    addExtension(filters[i]);
	}
	if (description!=null) setDescription(description);
    }

    /**
     * Directories are always accepted so the chooser can still navigate; files pass only if their
     * extension was added.
     */
    public boolean accept(File f) {
	if(f != null) {
	    if(f.isDirectory()) {
		return true;
	    }
	    String extension = getExtension(f);
	    if(extension != null && filters.get(getExtension(f)) != null) {
		return true;
	    };
	}
	return false;
    }

    /**
     * Text after the last dot, lower-cased: "a.FIT" gives "fit", while ".hidden" and "name." give
     * null because the dot is first or last.
     */
    public String getExtension(File f) {
	if(f != null) {
	    String filename = f.getName();
	    int i = filename.lastIndexOf('.');
	    if(i>0 && i<filename.length()-1) {
		return filename.substring(i+1).toLowerCase();
	    };
	}
	return null;
    }

    /**
     * Adding an extension clears the cached description so the next getDescription rebuilds it.
     */
    public void addExtension(String extension) {
	if(filters == null) {
	    filters = new Hashtable(5);
	}
	filters.put(extension.toLowerCase(), this);
	fullDescription = null;
    }

    /**
     * Built once and cached, e.g. "FITS image files (.pvf, .fit)"; the extensions appear in the
     * map's key order, and only the plain description is returned when extension listing is off.
     */
    public String getDescription() {
	if(fullDescription == null) {
	    if(description == null || isExtensionListInDescription()) {
		fullDescription = description==null ? "(" : description + " (";
		// build the description from the extension list
		Enumeration extensions = filters.keys();
		if(extensions != null) {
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

    public void setDescription(String description) {
	this.description = description;
	fullDescription = null;
    }

    public void setExtensionListInDescription(boolean b) {
	useExtensionsInDescription = b;
	fullDescription = null;
    }

    public boolean isExtensionListInDescription() {
	return useExtensionsInDescription;
    }
}

/**
 * Drawing surface for the image; its mouse handlers translate screen positions into pixel
 * positions and set the jump and drag state.
 */
class FitsScreen extends JPanel {
public FitsScreen() {

	addMouseListener( new MouseInputAdapter( ) { 

	public void mouseClicked(MouseEvent e) {
		System.out.println(" mouseClicked");
		clickX = e.getX();
		clickY = e.getY();
		me.repaint();
		// Screen to pixel: a click at (50,40) with margin 2 and iOffset 100 gives pixel (152,42).
		clickPixelX = clickX + imageOffsetX + iOffset;
		clickPixelY = clickY + imageOffsetY + jOffset;
		draggedRectangle = false;
		System.out.println(" Dragged off");
		
	if (printNeighborhoodOn) printNeighborhood(ifootprint);
		
	// On the stack view a double click sets the "to" point, on a frame it sets the "from" point;
	// both keep screen coordinates, not pixel coordinates.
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
	 System.out.println(" mousePressed");
	pressX = e.getX();
	pressY = e.getY();
		pressPixelX = pressX + imageOffsetX + iOffset;
		pressPixelY = pressY + imageOffsetY + jOffset;
	}
		public void mouseReleased(MouseEvent e) {
		System.out.println(" mouseReleased");
}
});

	addMouseMotionListener( new MouseMotionAdapter( ) { 
	// A drag redraws at each step, and paint draws the circle from the press point through the
	// current position.
	public void mouseDragged(MouseEvent e) {
		draggedRectangle = true;
		System.out.println(" Dragged on");
		dragX = e.getX();
		dragY = e.getY();
		dragPixelX = dragX + imageOffsetX + iOffset;
		dragPixelY = dragY + imageOffsetY + jOffset;
		System.out.println(" drag " + dragX + " " + dragY);
		System.out.println(" pixel " + dragPixelX + " " + dragPixelY);
		loadImage();
 }
        public void mouseReleased(MouseEvent e) {
        out.ffln(" Mouse is released");
       }
    }
	);
	}

 /**
  * Finds the brightest pixel in the window of half-width ifoot around the clicked pixel, stores
  * the footprint around it, and prints the window values row by row.
  */
 void printNeighborhood(int ifoot) {
	System.out.println(" printNeighborhood " + ifoot + " "	+ clickPixelX + " "  + clickPixelY);
	FitsFile cFile = currentFile;
	visibleImage = currentImage;
	if (plotCombo) {
	visibleImage = combinedImage;
	}
		
	// jt is the column and it the row, matching the [row][column] layout.
	int jt = clickPixelX;
	int it = clickPixelY;
	int ix1 = jt - ifoot;
	int ix2 = jt + ifoot + 1;
	// The upper bounds are clipped to length - 1, and the loops stop before them.
	if (ix1 < 0) ix1 = 0; if (ix2 >= visibleImage[0].length)
	 ix2 = visibleImage[0].length - 1;
	int iy1 = it - ifoot;
	int iy2 = it + ifoot + 1;
	if (iy1 < 0) iy1 = 0; if (iy2 >= visibleImage.length)
	 iy2 = visibleImage.length - 1;
	if (visibleImage != null) {
	double max = -1e30;
	for (int j = iy1; j < iy2; j++) {
		for (int i = ix1; i < ix2; i++) {
		if (max < visibleImage[j][i]) {
	max = visibleImage[j][i];
		jt = i;
	it = j;
			}
		}
	}
	}
			System.out.println(" got here");
		if (visibleImage != null) {
	// The footprint is taken around the brightest pixel found above, not around the click itself.
	footprint = getFootPrint(visibleImage, jt, it, ifoot);
		double max = -1e30;
	for (int j = iy1; j < iy2; j++) {
	for (int i = ix1; i < ix2; i++) {
				out.ff("xx @ffff.fffff ", visibleImage[j][i]);
				}
			System.out.println(" ");
		}
	}
}


	 /**
	  * Sets the title from the current state, draws bi shifted by the scroll offsets, adds a red
	  * border on the stack view, and outlines the dragged circle.
	  */
	 public void paint(Graphics g) {
	Container cont = this.getParent();
	g.setColor(Color.black);
	if (currentFile == null) return;
	// Truncates for the title: magnitude 3.14159 shows as 3.14, and pixelRatio keeps three
	// decimals.
	magnitude = (int) (magnitude * 100.0) / 100.0;
		retOrig = (int) (retOrig * 100.0) / 100.0;
			bigSigma = (int) (bigSigma * 100.0) / 100.0;
		pixelRatio = (int) (pixelRatio * 1000.0) / 1000.0;
		if (combinedImage == null) {
	me.setTitle(currentFile.name + " : (No combined)  #" + (iFile + 1) + " out of " + files.size() + " [" + sizeDivide * 25 + "%] " +  magnitude + " sig= " + bigSigma + " <" + clickX + "," + clickY + "> Exposure time=" + exposureTime + " Date: " + photoDate + " BayerOn " + bayerOn + ")");

	} else {
		// "Ready to jump" needs all four jump coordinates to be at least 1, which the initial
		// zeros do not meet.
		if ((jumpFromX >= 1) && (jumpFromY >= 1) && (jumpToX >= 1) && (jumpToY >= 1) ) {
	if (adjustOn) me.setTitle(currentFile.name + " : Combination of " + combWeight + "  #" + (iFile + 1) + " out of " + files.size() + " [" + sizeDivide * 25 + "%]     Ready to jump  (Help: " + normValue + ") " + magnitude + "  sig= " + bigSigma + " <" + clickX + "," + clickY + "> Exposure time=" + exposureTime + " Date: " + photoDate + " Size: (" + currentImage.length + "," + currentImage[0].length + " BayerOn " + bayerOn + ")");
	else me.setTitle(currentFile.name + " : Combination of " + combWeight + "  #" + (iFile + 1) + " out of " + files.size() + " [" + sizeDivide * 25 + "%]     Ready to jump  (Help off) " + magnitude + "  sig= " + bigSigma + " <" + clickX + "," + clickY + "> Exposure time=" + exposureTime + " Date: " + photoDate + " Size: (" + currentImage.length + "," + currentImage[0].length + " BayerOn " + bayerOn + ")");
		} else {
	if (adjustOn)	me.setTitle(currentFile.name + " : Combination of " + combWeight + "  #" + (iFile + 1) + " out of " + files.size() + " [" + sizeDivide * 25 + "%]  Not ready to jump  (Help: " + normValue + ") " + magnitude + "  sig= " + bigSigma + " <" + clickX + "," + clickY + "> Exposure time=" + exposureTime + " Date: " + photoDate + " Size: (" + currentImage.length + "," + currentImage[0].length + " BayerOn " + bayerOn + ")");
	else me.setTitle(currentFile.name + " : Combination of " + combWeight + "  #" + (iFile + 1) + " out of " + files.size() + " [" + sizeDivide * 25 + "%]  Not ready to jump  (Help off) " + magnitude + "  sig= " + bigSigma + " <" + clickX + "," + clickY + "> Exposure time=" + exposureTime + " Date: " + photoDate + " Size: (" + currentImage.length + "," + currentImage[0].length + " BayerOn " + bayerOn + ")");
			}
		}
	if (plotCombo) {
	if (combinedImage != null) {
	g.drawImage(bi, imageOffsetX - iOffset, imageOffsetY - jOffset, cont);
	g.setColor(Color.red);
	int px = imageOffsetX;
	int py = imageOffsetY;
	// Two red rectangles, one and two pixels outside the image, drawn at the fixed margin.
	g.drawLine(px - 1, py - 1, px - 1, py + 1 + combinedImage.length);
	g.drawLine(px - 1, py + 1 + combinedImage.length,
	 px + combinedImage[0].length, py + 1 + combinedImage.length);
	g.drawLine(px + combinedImage[0].length, py + 1 + combinedImage.length,
	 px + combinedImage[0].length, py - 1);
	g.drawLine(px + combinedImage[0].length, py - 1, px - 1, py - 1);
	g.drawLine(px - 2, py - 2, px - 2, py - 2 + combinedImage.length);
	g.drawLine(px - 2, py + combinedImage.length, px + combinedImage[0].length + 1,
	 py + combinedImage.length);
	g.drawLine(px + combinedImage[0].length + 1, py + 2 + combinedImage.length,
	 px + combinedImage[0].length + 1, py - 2);
	g.drawLine(px + combinedImage[0].length + 1, py - 2, px - 2, py - 2);
		}
	} else if (currentFile != null) {
	g.drawImage(bi, imageOffsetX - iOffset, imageOffsetY - jOffset, cont);
}
	
	if (draggedRectangle) {
	System.out.println(" Drawing the rectangle " +
		"(" + pressPixelX + "," + pressPixelY	+ ")" + " to (" + 
		dragPixelX + "," + dragPixelY + ")" );
	System.out.println(" or is it " + "(" + pressX +	"," + pressY + ")" + " to (" +
		dragX + "," + dragY + ")" );
	g.drawImage(bi, imageOffsetX - iOffset, imageOffsetY - jOffset, cont);
	g.setColor(Color.red);
	// Same radius rule as Brighten and Dim, so the circle drawn on screen matches the one they act
	// on.
	int radius = (int) Math.sqrt((dragX - pressX) * (dragX - pressX)
		+ (dragY - pressY) * (dragY - pressY));
	int x1 = (pressX - radius);
	int x2 = (pressX + radius);
	int y1 = (pressY - radius);
	int y2 = (pressY + radius);
	g.drawOval(x1, y1, 2 * radius, 2 * radius);
				int tx1 = pressPixelX;
			int tx2 = dragPixelX;
			if (tx2 < tx1) {
				tx2 = tx1;
			tx1 = tx2;
			}
			int ty1 = pressPixelY;
			int ty2 = dragPixelY;
			if (ty2 < ty1) {
				ty2 = ty1;
			ty1 = ty2;
			}

					}
				}

	}

/**
 * Locates the brightest spot and prints how the mean brightness of growing square rings around it
 * falls toward the background.
 */
void findAspectRatio() {
	System.out.println(" Finding aspect ratio");
	if (bi == null) {
		System.out.println("   ERROR: No picture open");
		return;
	}
	float max = 0;
	int imax = -1;
	int jmax = -1;
	float min = 1000000F;
// Brightest and dimmest 3x3 ring sums away from the edges
	for (int j = 40; j < currentImage.length - 41; j++) {
	// The 40-pixel margin keeps both the ring sums and the later 50-step ring walk inside the
	// array.
	for (int i = 40; i < currentImage[0].length - 41; i++) {
		float ring = currentImage[j - 1][i - 1] + currentImage[j - 1][i] + currentImage[j - 1][i + 1]
			+ currentImage[j][i - 1] + currentImage[j][i + 1] + currentImage[j + 1][i - 1]
			+ currentImage[j + 1][i] + currentImage[j + 1][i + 1];
		if (ring > max) {
			max = ring;
			imax = i;
			jmax = j;
		}
		if (ring < min) min = ring;
	}
	}
	// Eight neighbours per sum, so dividing by 8 gives the mean neighbour value.
	float brightest = max / 8.0F;
	float dimmest = min / 8.0F;
	System.out.println(" Brightest is " + brightest + " at (" + imax + "," + jmax + ")");
	System.out.println("    Dimest is " + dimmest);
	float level = brightest;
	float limit = (dimmest + brightest) / 2.0F;
	// Example: brightest 1000 and dimmest 100 give a midpoint of 550, capped at 1.2 * 100 = 120.
	if (limit > dimmest * 1.2F) limit = dimmest * 1.2F;
// Walk outward in square rings until the brightness drops below the limit
	for (int step = 1; level > limit && step < 50; step++) {
		float total = 0.0F;
		int count = 0;
		// Ring at distance step: two full columns of 2 * step + 1 and two rows without corners of
		// 2 * step - 1, so count is 8 * step, e.g. 8 at step 1.
		for (int k = -step; k < step + 1; k++) {
			total += currentImage[jmax + k][imax - step];
			count++;
		}
		for (int k = -step; k < step + 1; k++) {
			total += currentImage[jmax + k][imax + step];
			count++;
		}
		for (int k = -step + 1; k < step; k++) {
			total += currentImage[jmax - step][imax + k];
			count++;
		}
		for (int k = -step + 1; k < step; k++) {
			total += currentImage[jmax + step][imax + k];
			count++;
		}
		level = total / count;
		System.out.println(" Istep " + step + " count " + count + " " + level + "  dimest " + dimmest);
	}
}

/**
 * Opens the most recently modified .fit file found in the current file's directory listing.
 */
boolean loadLatest() {
	System.out.println(" Focusing");
	System.out.println(" Directory is " + currentFile.dirName);
	File[] directory = currentFile.directory.listFiles();
	long prevtime = 0;
	File pick = null;
	for (int i = 1; i < directory.length; i++) {
		File ft = directory[i];
		if (ft.getName().endsWith(".fit") && ft.lastModified() > prevtime) {
			prevtime = ft.lastModified();
			pick = directory[i];
		}
	}
	System.out.println(" Newest file is " + pick.getName());
	currentFile = new FitsFile(pick, true);
	return true;
}

/**
 * One opened image file; constructing it reads the pixels into the outer currentImage and
 * refreshes the display, and the object keeps only the path and directory.
 */
class FitsFile {
	String name;
	String dirName;
	File directory;

	/**
	 * Placeholder with a directory but no pixels, used until the first file is opened.
	 */
	public FitsFile() {
		dirName = "\\New Camera";
		directory = new File(dirName);
	}

	public FitsFile(File f, boolean doFlatten) {
		System.out.println("  Reading file: " + f.getAbsolutePath());
		try {
			name = new String(f.getAbsolutePath());
			System.out.println(" Name is <" + name + ">");
			directory = f.getParentFile();
			dirName = directory.getCanonicalPath();
			System.out.println(" Directory is <" + dirName + ">");
			// Names ending in fts, or in fit in any letter case, are read as FITS; other names go
			// to the PVF reader.
			if (!name.endsWith("fts") && !name.toLowerCase().endsWith("fit")) {
				readPVFFile(name, doFlatten);
				fileType = PVF;
			} else {
				System.out.println(" Got here 1");
				readFITSFile(doFlatten);
				System.out.println(" Got here 2");
				currentWeight = 1.0;
				fileType = FTS;
			}
			// A newly read frame is always shown on its own, not the stack.
			plotCombo = false;
			setHist();
			// Set before loadImage, which reads the current file's name for the histogram title.
			currentFile = this;
			currentHist.resetHistogram();
			loadImage();
		} catch (IOException e) {
			System.out.println(e.toString());
		}
	}

	/**
	 * Wraps getImage so that a read failure is printed instead of propagated.
	 */
	public void readFITSFile(boolean doFlatten) {
		System.out.println(" In redFITSFile");
		try {
			getImage(name, doFlatten);
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}

	/**
	 * Sets the histogram axis to the exact minimum and maximum of currentImage.
	 */
	public void setHist() {
		currentHist.histHigh = -1e10;
		currentHist.histLow = 1e10;
		for (int j = 0; j < currentImage.length; j++) {
			for (int i = 0; i < currentImage[0].length; i++) {
				if (currentImage[j][i] > currentHist.histHigh) currentHist.histHigh = currentImage[j][i];
				if (currentImage[j][i] < currentHist.histLow) currentHist.histLow = currentImage[j][i];
			}
		}
		currentHist.setTitle(name);
		System.gc();
	}
}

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
 * Histogram window with a slider for the low display limit, a slider for the high one, and the bar
 * panel between them; rmin and rmax start at 0 and 65535.
 */
class HistoFrame extends JFrame {
	  JSlider jsmin, jsmax;
	  FitsFile ff = null;
	  public void setFitsFile(FitsFile f) {
		  ff = f;
	  }
	  double rmin = 0.0;
	  double rmax = 65535.0;
	  double histLow = 0.0;
	  double histHigh = 65535.0;
	  /**
	   * 400 slots, of which loadImage and the panel use 396.
	   */
	  int[] hist = new int[400];
	  int histMax = 0;
		boolean isCurrent;
 		String name;

public  HistoFrame(String name, boolean isCurrent) {
super();
this.name = name;
this.isCurrent = isCurrent;
this.setSize(600, 300);
this.setVisible(true);
this.setLocation(500,300);
this.setTitle(name);
	// The lower slider has 500 steps across the histogram axis, five times finer than the upper
	// one.
	jsmin = new JSlider(JSlider.HORIZONTAL, 0, 500, 0);
	jsmin.setSize(410, 50);
	jsmin.setVisible(true);
	this.getContentPane().add(jsmin, "North");
	jsmin.addChangeListener(new MinListener());

	  Histogram hh = new Histogram();
	  hh.setSize(410, 200);
	  hh.setVisible(true);
	  this.getContentPane().add(hh, "Center");
   addWindowListener(new WindowAdapter() {
   public void windowActivated(WindowEvent e) {}
   public void windowClosed(WindowEvent e) {	HistoFrame.this.dispose();
	}
   public void windowClosing(WindowEvent e) {
		}	
		public void windowOpened(WindowEvent e) {
	}
	});
	int histMax = (int) (rmax /  1000);
	if (histMax > 65) histMax = 65;
	// The upper slider has 100 steps with ticks and labels every 10.
	jsmax = new JSlider(JSlider.HORIZONTAL, 0, 100, 100);
	jsmax.setSize(410, 50);
	jsmax.setVisible(true);
	jsmax.setMajorTickSpacing(10);
	jsmax.setMinorTickSpacing(1);
	jsmax.setPaintTicks(true);
	jsmax.setPaintLabels(true);
	this.getContentPane().add(jsmax, "South");
	jsmax.addChangeListener(new MaxListener());
	JButton HF = new JButton("Apply");
	HF.setSize(100, 25);
	HF.setVisible(true);

}

/**
 * Maps the lower knob onto the axis while it is being dragged: axis 1000..6000 at step 100 gives
 * rmin = 1000 + 100 * 5000 / 500 = 2000.
 */
class MinListener implements ChangeListener {
public MinListener() { }
	public void stateChanged(ChangeEvent e) {
	JSlider js = (JSlider) e.getSource();
		if (js.getValueIsAdjusting()) {
				rmin = histLow + js.getValue() * (histHigh - histLow) / 500.0;

			// Keeps rmin from passing rmax and puts the knob back at the clamped value.
			if (rmin > rmax) {
				rmin = rmax;
		js.setValue((int) ((rmin - histLow) / (histHigh - histLow) * 500.0));
		js.repaint();
		}
		loadImage();
		repaint();
		toFront();
		System.out.println(" Min changed to " + rmin  + " histlow,high " + histLow + " " + histHigh);
		}
			}

		}

/**
 * Upper knob mapping: axis 1000..6000 at step 50 gives rmax = 1000 + 50 * 5000 / 100 = 3500; rmax
 * cannot drop below rmin.
 */
class MaxListener implements ChangeListener {
public MaxListener() {  }
	public void stateChanged(ChangeEvent e) {
	JSlider js = (JSlider) e.getSource();
		if (js.getValueIsAdjusting()) {
	rmax = histLow + js.getValue() * (histHigh - histLow) / 100.0;
	if (rmax < rmin) {
	rmax = rmin;
	js.setValue((int) ((rmax - histLow) /  (histHigh - histLow) * 100.0));
	js.repaint();
		}
		loadImage();
		repaint();
		toFront();
		System.out.println(" Max changed to " + rmax  + " histlow,high " + histLow + " " + histHigh);
		}
	}
}

/**
 * Bars use log10 of each count times 30 pixels: 1000 counts give 90 pixels, and a single count
 * gives 0, the same as an empty bin.
 */
class Histogram extends JPanel {
	public void paint(Graphics g) {
	g.setColor(Color.black);
	g.drawLine(10, 0, 10, 200);
	g.drawLine(10, 200, 10 + 396, 200);
		g.setColor(Color.red);

// Log-scaled histogram; bins inside the display range are drawn red
for (int i = 0; i < 396; i++) {
	// Axis value at the left of column i; columns inside rmin..rmax are red, the rest black.
	float t = (float) (histLow + i * (histHigh - histLow) / 396);
	if ((t < rmin) || (t > rmax)) {
			g.setColor(Color.black);
		} else {
	g.setColor(Color.red);
}
	double vert = 0;
	if (hist[i] != 0) vert = Math.log10(hist[i]);
		g.drawLine(10 + i, 200, 10 + i, 200 - (int) (vert * 30));
}
	}
}

	/**
	 * Finds the axis limits from the current frame, or from the stack for a window that is not the
	 * current one; it also points the outer visibleImage at that array.
	 */
	public void resetHistogram() {
	histHigh = 0;
	histLow = 10000000000L;
	visibleImage = currentImage;
	if (!isCurrent) visibleImage = combinedImage;
	System.out.println(" Finding HistLow and HistHigh");
		System.out.println(" isCurrent is " + isCurrent);
		for (int j = 0; j < visibleImage.length; j++) {
		for (int i = 0; i < visibleImage[0].length; i++) {
		if ((visibleImage[j][i]) > histHigh) histHigh = visibleImage[j][i];
		if ((visibleImage[j][i]) < histLow) histLow = visibleImage[j][i];
	}
		}		System.out.println("  resetHistogram results: " +
		histLow + " " + histHigh);
		System.gc();
	}
	
}

/**
 * Red square outline of half-width ishift centred on (px,py).
 */
public void drawBox(Graphics g, int px, int py, int ishift) {
g.setColor(Color.red);
g.drawLine(px - ishift, py - ishift,
 px - ishift, py + ishift);
g.drawLine(px - ishift, py + ishift,
 px + ishift, py + ishift);
g.drawLine(px + ishift, py + ishift,
 px + ishift, py - ishift);
g.drawLine(px + ishift, py - ishift,
 px - ishift, py - ishift);
}


/**
 * Renders visibleImage into bi, refreshes the FITS exposure data and the histogram bins,
 * recomputes the statistics and repaints; it does nothing when there is no image to show.
 */
public void loadImage() {
	System.out.println(" In loadImage");
	hftemp = currentHist;
	FitsFile cFile = currentFile;
	visibleImage = currentImage;
	if (plotCombo) visibleImage = combinedImage;
	if (visibleImage == null) return;
	// The exposure details are read from the file at iFile; any failure, such as a missing
	// keyword, leaves the previous date and exposure time in place.
	if (fileType == FTS) {
	try {
	File f = (File) files.get(iFile);
	DataInputStream dis = new DataInputStream(new FileInputStream(f));
	int keepgoing = 1;
	StringBuffer sb = new StringBuffer();
// Read the header up to the BSCALE card
	while (keepgoing != 0) {
		sb.append((char) dis.readByte() );
		if (sb.indexOf("BSCA") != -1) keepgoing = 0;
	}

String wholeheader = sb.toString();
// Header cards are right-padded, so readNumberAfter skips the "=" and spaces before the value.
double exptime = readNumberAfter(wholeheader,"EXPTIME");
double snapshot = readNumberAfter(wholeheader,"SNAPSHOT");
String dateobs = readStringAfter(wholeheader,"DATE-OBS");
String timeobs = readStringAfter(wholeheader,"TIME-OBS");
// Drops the first and last characters, the quotes around FITS string values.
photoDate = dateobs.substring(1, dateobs.length() - 1) +  " Time " + timeobs.substring(1, timeobs.length() - 1);
	out.ffln(photoDate);
// Exposure per snapshot: EXPTIME 60 with SNAPSHOT 4 gives 15.
exposureTime = exptime / snapshot;
out.ffln(" Exposure time is @f.fffff ", exposureTime);
dis.close();
 	} catch (Exception eb) {
	}
}
// Grey pixels when colour is off, packed RGB when the Bayer colour weights are used.
if (!bayerOn) bi = new BufferedImage(visibleImage[0].length, visibleImage.length, BufferedImage.TYPE_BYTE_GRAY);
	if (bayerOn) bi = new BufferedImage(visibleImage[0].length, visibleImage.length, BufferedImage.TYPE_INT_RGB);

	bi.getRaster();
System.gc();
// Clears the bins counted in the pixel loop below.
for (int i = 0; i < 396; i++) {
hftemp.hist[i] = 0;
}
float max = 0;
for (int j = 0; j < visibleImage.length; j++) {
	for (int i = 0; i < visibleImage[0].length; i++)	{
				// Example: rmin 1000, rmax 3000, pixel 2000 and extraBright 1.1 give v = 0.5 * 256
				// * 1.1 = 140.8, so grey level 140.
				double v = (visibleImage[j][i] - hftemp.rmin) / (hftemp.rmax  - hftemp.rmin) * 256.0;
			int w = 0;
			v *= extraBright;
			int tx = (int) v;
double blackMax = 255.0;
			// Values above 255 become white normally and black when blackOut is set.
			if (blackOut) blackMax = 0;
			if (!bayerOn) {
				if (v < 0) {
			double r1 = 0.0;
			w = (int) r1;	
			// The same level in all three bytes gives grey: 140 becomes 0x8C8C8C.
			w += w * 256 + w * 256 * 256;
						} else
			if (v > 255) {
			double r1 = blackMax;
			w = (int) r1;	
			w += w * 256 + w * 256 * 256;
						} else {
			w = tx + tx * 256 + tx * 256 * 256;
							}
						} else {
				if (v < 0) {
			double r1 = 0.0;
			w = (int) r1;	
			w += w * 256 + w * 256 * 256;
						} else
			if (v > 255) {
			double r1 = blackMax;
			w = (int) r1;	
			w += w * 256 + w * 256 * 256;
						} else {
					 // colorMap has the native size, so a pixel at another scale takes the weights
					 // of the native pixel at the same place.
					 float[] cell = colorMap[j * colorMap.length / visibleImage.length][i * colorMap[0].length / visibleImage[0].length];
					 // Weights sum to 3 per cell; with weights 1.5, 1.0 and 0.5 and v = 100, red
					 // is 150, green 100 and blue 50, each capped at 255.
					 int r = (int) (v * cell[0]); if (r > 255) r = 255;
					 int g = (int) (v * cell[1]); if (g > 255) g = 255;
							 // Green is halved before packing.
							 int gh = g / 2;
					 int b = (int) (v * cell[2]); if (b > 255) b = 255;
			// Packed as red in the high byte, green in the middle and blue in the low byte.
			w = b + gh * 256 + r * 256 * 256;
		
		}
						}
		if (w > 0xFFFFFF) w = 0xFFFFFF;
	bi.setRGB(i, j, w);
	// Bin by position on the histogram axis, clamped to 0..395 so out-of-range pixels pile into
	// the end bins.
	double x = (visibleImage[j][i] - hftemp.histLow)/(hftemp.histHigh - hftemp.histLow) * 396;
	if (x < 0) x = 0;
	if (x  > 395) x = 395;
	int i1 = (int) x;
	hftemp.hist[i1]++;
}
}
statistical();
	hftemp.setTitle(cFile.name);
	hftemp.repaint();
	repaint();
	}

/**
 * Measures the brightest spot near (xx1,yy1): finds the local minimum and maximum, prints the
 * centroid and footprint, and returns the brightness range in display units.
 */
double magnitude (int xx1, int yy1) {
		double sum = 0;
	double min = 10000000;
	double max = -10000000;
	int ia = xx1;
	int ja = yy1;
for (int i = xx1 - 8; i < (xx1 + 8 + 1); i++) {
for (int j = yy1 - 8; j < (yy1 + 8 + 1); j++)
	{
	// The 17x17 search skips positions outside the image, so clicks near an edge still work.
	if ((i <= -1) || (j <= -1) || (i >= visibleImage[0].length)	|| (j >= visibleImage.length)) continue;
		// Display units: 0 at rmin and 1 at rmax, with values below rmin clamped to 0.
		double val = (visibleImage[j][i] - currentHist.rmin ) / (currentHist.rmax  - currentHist.rmin);
		if (val < 0) val = 0;
		if (val < min) min = val;
		if (val > max) {
	max = val;
	ia = i;
	ja = j;
	}
	}
	}
			double oxc = 0.0;
			double oyc = 0.0;
		double vsum = 0.0;
		// The centroid window has half-width ifootprint around the given point, not around the
		// peak found above.
		for (int i = xx1 - ifootprint; i < (xx1 + ifootprint + 1); i++) {
		for (int j = yy1 - ifootprint; j < (yy1 + ifootprint + 1); j++) { 	
 double val = (visibleImage[j][i] - currentHist.rmin ) / (currentHist.rmax  - currentHist.rmin);
		if (val < 0) val = 0;
		// Rescales to the local range, so the dimmest pixel of the search area counts 0 and the
		// peak 1.
		double vu = (val - min) / (max - min);
		vsum += vu;
		oxc += vu * i;
		oyc += vu * j;
	// Each weight is printed as an integer per mille, padded to line up in columns.
	int kv = (int) (vu * 1000.0);	if (kv < 10) System.out.print(" ");
		if (kv < 100) System.out.print(" ");
		if (kv < 1000) System.out.print(" ");	System.out.print(" " + kv);
	}
	}
		// Weighted mean position, rounded to three decimals before printing it relative to the
		// peak.
		oxc /= vsum;
		oxc = (int) (oxc * 1000 + 0.5) / 1000.0;
		oyc /= vsum;
		oyc = (int) (oyc * 1000 + 0.5) / 1000.0;
	System.out.println(" max " + max + " " + ia + " " + ja);
	System.out.println(" centroid " + (oxc - ia) + " " + (oyc - ja));
	
		sum = 0;
// Footprint around the brightest pixel, normalized to the local range
for (int i = -ifootprint ; i < ifootprint + 1; i++) {
int ii = ia + i;
System.out.println(" ");
for (int j = - ifootprint ; j < ifootprint + 1; j++) {
double val = (visibleImage[ja + j][ii] - currentHist.rmin) / (currentHist.rmax  - currentHist.rmin);
if (val < 0) val = 0;
	// The footprint is indexed [column][row] around the peak, normalized like vu so the peak cell
	// holds 1.0.
	footprint[i + ifootprint][j  + ifootprint] = (float) ((val - min) / (max - min));
		sum += footprint[i + ifootprint][j  + ifootprint];
	}
}
for (int i = -ifootprint ; i < ifootprint + 1; i++) {
System.out.println(" ");
for (int j = -ifootprint ; j < ifootprint + 1; j++) {
	int kv = (int) (footprint[i + ifootprint][j  + ifootprint] * 1000.0);
	if (kv < 10) System.out.print(" ");
		if (kv < 100) System.out.print(" ");
		if (kv < 1000) System.out.print(" ");
	System.out.print(" " + kv);
}
System.out.println("");
}

// Example: local min 0.1 and max 0.7 in display units return 0.6.
return max - min;
}

/**
 * Bubble sort by sequence number, repeated until a pass makes no swap; equal numbers keep their
 * order because only a strictly larger number swaps.
 */
void order(File[] fileArray) {
	int nneg = 1;
	while (nneg > 0) {
	 nneg = 0;
	for (int i = 0; i < fileArray.length - 1; i++) {
	if (number(fileArray[i]) > number(fileArray[i + 1])) {
	 File t = fileArray[i];
	fileArray[i] = fileArray[i + 1];
	fileArray[i + 1] = t;
		nneg++;
	}
	}
	}
}

// Sequence number between the last '-' and the first '.' of the file name
int number(File f) {
	int nfile = 0;
	String name = f.getName();
	System.out.println(" File name is <" + name + ">");
nfile = 0;
		// Example: "frame-017.fit" gives 17; a name without a dash before the first dot, or with
		// non-digits there, gives 0 and so sorts first.
		int itry = name.indexOf(".");
	if (itry < 0) return nfile;
	int ilast = name.lastIndexOf("-");
		if ((ilast < 0) || (ilast > itry)) return nfile;
		try {
		nfile = Integer.parseInt(name.substring(ilast + 1, itry));
					} catch (Exception ex) {
		}
		return nfile;
	}

/**
 * Mean and standard deviation of currentImage, even when the stack is displayed.
 */
void statistical() {
				averageBrightness = 0;
				double ra2 = 0;
			int nv = currentImage.length * currentImage[0].length;
			for (int j = 0; j < currentImage.length; j++) {
			for (int i = 0; i < currentImage[0].length; i++) {
			double val = currentImage[j][i];
	averageBrightness += val;
	ra2 += val * val;

				}
				}
			averageBrightness /= nv;
			// Variance as mean of squares minus square of mean: values 1 and 3 give mean 2 and sd
			// sqrt(5 - 4) = 1.
			sdBrightness = Math.sqrt(ra2 / nv - averageBrightness * averageBrightness);

			out.ffln("   Average brightness = @fffff. +/- @fffff. ",	averageBrightness, sdBrightness);
}

// 3x3 median filter; the border pixels are copied unchanged
 void median() {
	int jmax = currentImage.length;
	int imax = currentImage[0].length;
	// The result goes to a new array so that filtered values never feed the medians of their
	// neighbours.
	float[][] ta3 = new float[jmax][imax] ;
	for (int i = 0; i < imax ; i++) {
	for (int j = 0; j < jmax; j++) {
	ta3[j][i] = currentImage[j][i];
	if ((i > 0)  && (i < imax - 1) && ( j > 0) && (j < jmax - 1)) {
	float ft = findMedian(i, j);
	ta3[j][i] = ft;
	}
	}
	}
	currentImage = ta3;
}


/**
 * Median of the 3x3 neighbourhood around (xx,yy); both coordinates must be at least 1 and at most
 * size - 2.
 */
float findMedian (int xx, int yy) {
	float farray[] = new float[9];
	farray[0] = currentImage[yy - 1][xx - 1];
	farray[1] = currentImage[yy][xx - 1];
	farray[2] = currentImage[yy + 1][xx - 1];
	farray[3] = currentImage[yy - 1][xx];
	farray[4] = currentImage[yy][xx];
	farray[5] = currentImage[yy + 1][xx];
	farray[6] = currentImage[yy - 1][xx + 1];
	farray[7] = currentImage[yy][xx + 1];
	farray[8] = currentImage[yy + 1 ][xx + 1];
	float[] zarray = floatSort(farray);
// Index 4 is the middle of nine sorted values.
return zarray[4];

}

// Bubble sort of nine values
float[] floatSort( float[] farray) {
// Any positive start value makes the loop run at least once; the array passed in is sorted in
// place and returned.
int nchanges = 6;
while (nchanges > 0) {
	nchanges = 0;
	for (int i = 0; i < 8; i++) {
	if (farray[i] > farray[i + 1]) {
	float r = farray[i];
	farray[i] = farray[i + 1];
farray[i + 1] = r;
nchanges++;
	}
	}
}
return farray;
}

/**
 * Prints the first t.length columns of each row of t with two decimals.
 */
void printMatrix (float[][] t, LimitedPrintStream out) {
	int ix = t.length;
for (int i = 0; i < ix; i++) {
	for (int j = 0; j < ix; j++) {
		out.ff("@ff.ff ", t[i][j]);
	}
	out.ffln("");
	}
}

/**
 * Copies a (2 * radius + 1) square block centred on (xx,yy) into fp, clipped at the image edges;
 * cells that fall outside the image stay 0.
 */
float[][] getFootPrint(float t[][], int xx, int yy, int radius) {
			float[][] fp = new float[radius * 2 + 1][radius * 2 + 1];
			int x1 = xx - radius;
			if (x1 < 0) x1 = 0;
			int x2 = xx + radius + 1;
			if (x2 >= t[0].length) x2 = t[0].length - 1;
			int y1 = yy - radius;
			if (y1 < 0) y1 = 0;
			int y2 = yy + radius + 1;
			if (y2 >= t.length) y2 = t.length - 1;
			if (t != null) {
				double max = -1e30;
				for (int j = y1; j < y2; j++) {
					for (int i = x1; i < x2; i++) {
					fp[j - y1][i - x1] = t[j][i];
	}
		}
		}
return fp;
}

/**
 * Returns the entry of the temp folder with the latest modification time.
 */
File findLatestTemp() {
System.out.println(" Looking for latest file in New Camera/temp");
File f = new File("\\New Camera\\temp");
File[] fa = f.listFiles();
File ft = fa[0];
long max = ft.lastModified();
 for (int i = 1; i < fa.length; i++) {
if ((fa[i].lastModified()) > max) {
			ft = fa[i];
		max = ft.lastModified();
		}
	}
	Date dh = new Date(max);
System.out.println(" Latest is " + ft.getName() + " " + dh.toString());
return ft;

}

public boolean loadLatestTemp() {
 File f = findLatestTemp();
		// Only names are compared, so a newer file with the same name as the last entry is not
		// added.
		if (((files.size()) != 0) && (((File) files.get(files.size() - 1)).getName().compareTo(f.getName())) == 0) {
				System.out.println(" File " + f.getName() + " is already last file");
				return false;
		} else {
				System.out.println(" Adding file " + f.getName());
				files.add(f);
			iFile = (files.size()) - 1;
				currentFile = new FitsFile(f, true);
				loadImage();
				repaint();
				return true;
		}
	}

// Reads the value that follows a header keyword, skipping an optional '='
double readNumberAfter(String t, String s) { 
int istart = t.indexOf(s);
// Trace for "EXPTIME = 30.0": after the keyword and one character the scan lands on "=", the token
// ending in "=" moves the start past it, and the value token "30.0" is parsed.
istart += s.length() + 1;
int i = istart;
while (t.charAt(i) == ' ') {
i++;
}
istart = i;
i++;
while (t.charAt(i) != ' ') i++;

if (t.charAt(i - 1) == '=') {
istart = i + 1;
while (t.charAt(istart) == ' ') {
istart++;
}
i = istart + 1;
while (t.charAt(i) != ' ') i++;
}
return Double.parseDouble(  t.substring(istart, i));
}

/**
 * Same scan as readNumberAfter but returns the raw token, so a quoted value comes back with its
 * quotes.
 */
String readStringAfter(String t, String s) { 
int istart = t.indexOf(s);
istart += s.length() + 1;
int i = istart;
while (t.charAt(i) == ' ') {
i++;
}
istart = i;
i++;
while (t.charAt(i) != ' ') i++;
if (t.charAt(i - 1) == '=') {
istart = i + 1;
while (t.charAt(istart) == ' ') {
istart++;
}
i = istart + 1;
while (t.charAt(i) != ' ') i++;
}
return   t.substring(istart, i);
}
 
/**
 * Plain record of a number, a magnitude and three coordinates.
 */
class Close {
int num;
double mag;
double x;
double y;
double z;
Close(int num1, double mag1, double x1,	double y1, double z1) {
num = num1;
mag = mag1;
x = x1;
y = y1;
z = z1;
}
}


// Sets up the rotation, scale and offset that map two picture pixels onto two star map positions
 void TRsetup(double alpha11, double delta11, double alpha12,
 double delta12, double x11, double y11, double x12, double y12) {
	double   degPerRad  = (180  /  Math.PI);
	double dradius = parent.dradius;
	double[] in = new double[2];
	in[0] = alpha11;
	in[1] = delta11;
	in = parent.screen.translate(in, parent.matrix);
	parent.screen.untranslate(in, parent.unmatrix);
	// Polar projection: the distance from the centre grows with 90 - declination, so dradius
	// degrees fill half the screen height; dradius 30, height 600 and declination 60 give 300
	// pixels.
	double arm = (90.0 - in[1]) / dradius * parent.screen.dy / 2.0;
	// Right ascension is in hours, so times 15 gives degrees; at 6h the point lies arm pixels left
	// of centre unless the map is flipped.
	double x1 = (-arm * Math.sin(in[0] * 15.0 / degPerRad) + parent.screen.dx / 2.0);
	double y1 = (arm * Math.cos(in[0] * 15.0 / degPerRad) +	parent.screen.dy / 2.0);
	if (parent.flipHorizontal) x1 = (arm * Math.sin(in[0] * 15.0 / degPerRad) + parent.screen.dx / 2.0);
	if (parent.flipVertical) y1 = (-arm * Math.cos(in[0] * 15.0 / degPerRad) +	parent.screen.dy / 2.0);

	in[0] = alpha12;
	in[1] = delta12;
	in = parent.screen.translate(in, parent.matrix);
	arm = (90.0 - in[1]) / dradius * parent.screen.dy / 2.0;
	double x2 = (-arm * Math.sin(in[0] * 15.0 / degPerRad) + parent.screen.dx / 2.0);
	double y2 = (arm * Math.cos(in[0] * 15.0 / degPerRad) + parent.screen.dy / 2.0);
	if (parent.flipHorizontal) x2 = (arm * Math.sin(in[0] * 15.0 / degPerRad) + parent.screen.dx / 2.0);
	if (parent.flipVertical) y2 = (-arm * Math.cos(in[0] * 15.0 / degPerRad) +	parent.screen.dy / 2.0);

smMid[0] = (x1 + x2) / 2.0;
smMid[1] = (y1 + y2) /  2.0;

pixMid[0] = (x11 + x12) / 2.0;
pixMid[1] = (y11 + y12) /  2.0;

double dx2 = x2 - x1;
double dy2 = y2 - y1;

double dx1 = (x12 - x11);
double dy1 = (y12 - y11);

// Angle to rotate
double phi1 = Math.atan2(dy1, dx1);
  double theta2 = Math.atan2(dy2, dx2);
// Rotation that turns the pixel baseline onto the map baseline: pixel (10,0) and map (0,20) give
// theta = pi / 2, so Rot is [[0,-1],[1,0]].
double theta = theta2 - phi1;
Rot[0][0] = Math.cos( theta);
Rot[1][1] = Rot[0][0];
	Rot[1][0] = Math.sin( theta);
Rot[0][1] = -Rot[1][0];

// Scale from pixel separation to star map separation
trMult = Math.sqrt((dx2 * dx2 + dy2 * dy2)
/ 
(dx1 * dx1 + dy1 * dy1));
}


 /**
  * Maps a picture pixel to sky coordinates: the similarity transform from TRsetup gives a map
  * position, which is inverted through the polar projection and the star map's matrix.
  */
 double[] TR(double wx, double wy) {
boolean debug = false;

	// Example from TRsetup: the second reference pixel, 5 to the right of pixMid, maps to smMid +
	// (0,10), the second star's map position.
	double px  = (trMult * Rot[0][0] * (wx - pixMid[0])	+	trMult * Rot[0][1] * (wy - pixMid[1])
		 + smMid[0]);
		double py  = (trMult * Rot[1][0] * (wx - pixMid[0])
		+	trMult * Rot[1][1] * (wy - pixMid[1]) + smMid[1]);
if (debug) out.ffln(" New pos @.fff @.fff ", px, py);

double[] ro  = new double[2];

if (debug) out.ffln("  Before subtracting the dx/2 and dy/2 xhat @.fff yhat @.fff ", px, py);

double xhat = px - (parent.screen.dx / 2.0);
double yhat = py - (parent.screen.dy / 2.0);

double  degPerRad  = (180  /  Math.PI);
double radius = parent.dradius;

if (debug) out.ffln("  Now going other way with xhat @.fff yhat @.fff ", xhat, yhat);
// Position angle around the screen centre, with the signs of the terms following the flip flags as
// in TRsetup.
ro[0] = Math.atan2(-xhat, yhat);
if (parent.flipVertical) {
if (parent.flipHorizontal)   ro[0] = Math.atan2(xhat, -yhat);
else ro[0] = Math.atan2(-xhat, -yhat);
} else {
if (parent.flipHorizontal)   ro[0] = Math.atan2(xhat, yhat);
else ro[0] = Math.atan2(-xhat, yhat);
}
if (debug) out.ffln("   In radians, point0 is @.fff ", ro[0]);

// Radians to hours: 90 degrees gives 6.
ro[0] = ro[0] *  (degPerRad / 15.0);
if (debug) out.ffln(" xhat @.fff  yhat @.fff  RA point0 @.fff ", xhat, yhat, ro[0]);

double retqual = 0.0;

double arm = 0.0;

// Divides by whichever of cos and sin is larger in magnitude so the arm is never found from a
// near-zero divisor; at 6h cos is near 0, so arm = |xhat|.
if (Math.abs(Math.cos(ro[0]* 15.0 / degPerRad)) >	 Math.abs(Math.sin(ro[0]* 15.0 / degPerRad))) 
 arm = Math.abs(yhat / Math.cos(ro[0]* 15.0 / degPerRad));
else arm = Math.abs(xhat / Math.sin(ro[0]* 15.0 / degPerRad));

if (debug) out.ffln(" TR arm is @.fff ", arm);

// Inverse of TRsetup's arm: 300 pixels with dradius 30 and height 600 give 90 - 30 = 60.
ro[1] = 90.0 - arm * radius / (parent.screen.dy / 2.0);
if (debug) out.ffln(" Before untranslate ra @.fff  dec @.fff ", ro[0], ro[1]);

double[] retval = parent.screen.untranslate(ro, parent.unmatrix);

if (debug) out.ffln(" After untranslate ra @.fff  dec @.fff ", retval[0], retval[1]);
return retval;
}

// Blends the visible image into the weighted running combination
void addToCombined() {
// With the stack on screen visibleImage would be the stack itself, so the frame view is restored
// first.
if (plotCombo) {
plotCombo = false;
loadImage();
}
		if (combinedImage == null) {
			combinedImage = new float[visibleImage.length][visibleImage[0].length];
			double max = 0;
			double min = 0;
			for (int j = 0; j < visibleImage.length; j++) {
				for (int i = 0; i < visibleImage[0].length; i++)	{
					double val = visibleImage[j][i];
					// Marked pixels start the stack at 0.
					if (val < -998) val = 0.0;
					combinedImage[j][i] = (float) val;
		
							}
			}
			combWeight = currentWeight;
			plotCombo = true;
			loadImage();
			me.repaint();

	} else {
		// Weighted running mean: stack weight 2 and frame weight 1 give dp = 2/3, so 90 and 60
		// blend to 80 and the weight becomes 3.
		double dp = combWeight / (combWeight + currentWeight);
			for (int j = 0; j < combinedImage.length; j++) {
				for (int i = 0; i < combinedImage[0].length; i++)	{
					double val = visibleImage[j][i];
					// Marked pixels leave the stack value unchanged rather than pulling it toward
					// zero.
					if (val < -998) {
						val = 0.0;
					} else {
					combinedImage[j][i] *= dp;
					combinedImage[j][i] += (1.0 - dp) * val;
			}
		
						}
			}
			combWeight += currentWeight;
			loadImage();
	}

}


/**
 * Index of the band that a lies in, (a + 90) / dHash plus dcount, capped at the last entry.
 */
int findHash(double a, int dcount) {
int coninum = (int) ((a + 90.0) / parent.dHash) + dcount;

if (coninum > parent.hash.length - 1) coninum =	parent.hash.length - 1;
return parent.hash[coninum];
}


/**
 * Angle in degrees between a direction and a star's direction vector, from the arccos of their dot
 * product; it is the angular separation when both have unit length.
 */
double findDistance(double xt, double yt, double zt, Star t1) {
double arg = xt * t1.xp + yt * t1.yp + zt * t1.zp;
return Math.acos(arg) * 180 / Math.PI;
}
 
double findDistance(Star t1, Star t2) {
double arg = t1.xp * t2.xp + t1.yp * t2.yp + t1.zp * t2.zp;
return Math.acos(arg) * 180 / Math.PI;
}
 
/**
 * A pixel position with a brightness value used for sorting.
 */
class Pixel {
int i;
int j;
float mag;
Pixel(int i1, int j1, float mag1) {
i = i1;
j = j1;
mag = mag1;
}
}

// Merges two lists that are each sorted by decreasing mag
Pixel[] mixPixels(Pixel[] nlist1, Pixel[] nlist2) {
int il1 = nlist1.length;
int il2 = nlist2.length;
Pixel[] ret = new Pixel[il1 + il2]; 
try { 
int il = 0;
int im = 0;
int ir = 0;
while ((il < il1) && (im < il2) ) {
// When mags are equal the entry from nlist2 goes first: [9,5] and [7,5] give 9, 7, then nlist2's 5
// and nlist1's 5.
if (nlist1[il].mag > nlist2[im].mag) {
ret[ir] = nlist1[il];
il++;
} else {
ret[ir] = nlist2[im];
im++;
							}
						ir++;
					}

				// Once either list is used up, the rest of the other is copied, already in order.
				if (il == il1) {
				for (int i2 = im; i2 < il2; i2++) {
				ret[ir] = nlist2[i2];
				ir++;
} }
			if (im == il2) {
			for (int i1 = il; i1 < il1; i1++) {
				ret[ir] = nlist1[i1];
				ir++;
						}
	}
				} catch (Exception e) {
					  System.out.println(" nlist1 " +  nlist1.length + " nlist2 " + nlist2.length);
					  System.out.println("  ret length " + ret.length);
				  e.printStackTrace(System.out);				 }
	return ret;
}


// Merge sort by decreasing mag
Pixel[] sortPixels (Pixel[] nl) {

	if (nl.length < 2) return nl;
	
// Odd lengths put the extra element in the second half: 5 splits into 2 and 3.
Pixel[] nlist1 = new Pixel[nl.length / 2];
Pixel[] nlist2 = new Pixel[nl.length - nl.length / 2];
for (int i = 0; i < nl.length; i++) {
if (i < nl.length / 2) {
nlist1[i] = nl[i];
} else {
nlist2[i - nl.length/ 2] = nl[i];
}
	}
return mixPixels(sortPixels(nlist1), sortPixels(nlist2));

}


 /**
  * A group of up to four stars with a match score; metric -1 means no score has been set.
  */
 class Candidate {
Star star1, star2, star3, star4;
double metric;
Candidate(Star s1, Star s2, Star s3) {
star1 = null;
	star2 = null;
star3 = null;
star4 = null;	
star1 = s1;
star2 = s2;
star3 = s3;
metric = -1;
}

	Candidate(Star s1, Star s2) {
		star1 = null;
		star2 = null;
		star3 = null;
		metric = -1;
		star1 = s1;
		star2 = s2;
		star3 = null;
		}

/**
 * Prints only the third star, with the score when it is positive, then ends the line.
 */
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
	 * Only positions 3 and 4 can be replaced; other values of i are ignored.
	 */
	void addStar(int i, Star s1) {
		if (i == 3) star3 = s1;
		if (i == 4) star4 = s1;
	}
}

/**
 * Z part of (p2 - p1) x (p0 - p1): p1 (0,0), p2 (1,0) and p0 (0,1) give 1; the sign tells which
 * side of the line p1 to p2 the point p0 lies on, and 0 means the three are collinear.
 */
double calculateCrossProduct(double x1, double y1,
double x2, double y2,
double x0, double y0) {
return (x2 - x1) * (y0 - y1) - (y2 - y1) * (x0 - x1);
}

// Reads a 16-bit FITS image into currentImage
void getImage(String filename, boolean doFlatten) throws Exception {
System.out.println(" In getImage reading " + filename);

try {
DataInputStream dis = new DataInputStream(new FileInputStream(filename));
// Header blocks of 36 cards of 80 characters each, up to the END card
		boolean fileHeaderDone = false;
		while (!fileHeaderDone) {
		// Headers come in blocks of 36 cards of 80 characters; the whole block holding END is
		// read, so the stream ends up at the first data byte.
		for (int i = 0; i < 36; i++) {
StringBuffer sb = new StringBuffer();
for (int j = 0; j < 80; j++) {
sb.append((char) dis.readByte());
}
System.out.println(i + "<" + sb.toString() + ">");

String s = sb.toString();
		if (s.trim().toUpperCase().compareTo("END") == 0) 
{
fileHeaderDone = true;
						System.out.println("  END found");

}
// Example card "NAXIS1  =  1024 / length": key "NAXIS1" and value "1024".
int kx = s.indexOf('=');
if (kx > 0) {
String key = s.substring(0, kx).trim();
System.out.println("Keyword is <" + key + ">");
kx++;
int kend1 = s.indexOf('/', kx);
if (kend1 < 0) kend1 = s.length();
// When no '/' comment follows the value, the value runs to the end of the card.
if (kend1 > 0) {
String value = s.substring(kx, kend1).trim();
System.out.println("Value is <" + value + ">");
if (key.toUpperCase().compareTo("BITPIX") == 0) bitpix = Integer.valueOf(value).intValue();
	if (key.toUpperCase().compareTo("NAXIS") == 0)  naxis = Integer.valueOf(value).intValue();
	if (key.toUpperCase().compareTo("NAXIS1") == 0) naxis1 = Integer.valueOf(value).intValue();
	if (key.toUpperCase().compareTo("NAXIS2") == 0) naxis2 = Integer.valueOf(value).intValue();
	if (key.toUpperCase().compareTo("DATAMAX") == 0)
  datamax = (int) Double.valueOf(value).doubleValue();
	if (key.toUpperCase().compareTo("BZERO") == 0) bzero = (int) Double.valueOf(value).doubleValue();
									}
}
	}
} 
	
	System.out.println("   BITPIX is " + bitpix);
	System.out.println("   NAXIS is " + naxis);
	System.out.println("   NAXIS1 is " + naxis1);
	System.out.println("   NAXIS2 is " + naxis2);
	System.out.println("   DATAMAX is " + datamax);
	System.out.println("   BZERO is " + bzero);
	
// A new array each read; the += below adds into zeros.
currentImage = new float[naxis2][naxis1];
		System.out.println(" Starting data read");
byte[] bar = new byte[naxis1 * 2];
for (int j = 0; j < naxis2; j++) {
dis.readFully(bar);
for (int i = 0; i < naxis1; i++) {
byte b1 = bar[i * 2];
byte b2 = bar[i * 2 + 1];
// b1 + 128 takes the high byte from 0 to 255 and the next line makes the low byte unsigned, so the
// result is the signed 16-bit value plus 32768: bytes 0x00 0x01 give 32769, and 0x80 0x00 give 0.
int idat = ((b1 + 128)) * 256 + b2;
if (b2 < 0) idat += 256;
if (idat < 0) idat += 2 * bzero;
currentImage[j][i] += idat;
								}
							}
// Color weights from each 2x2 Bayer cell
if (bayerOn) {
colorMap = new float[currentImage.length][currentImage[0].length][3];
for (int j = 0; j < currentImage.length / 2; j++) {
for (int i = 0; i < currentImage[0].length / 2; i++) {
// In each 2x2 cell the top-left value goes to blue, the two off-diagonal values summed go to
// green, and the bottom-right value goes to red.
float a = currentImage[j * 2][i * 2];
float b = currentImage[j * 2][i * 2 + 1] + currentImage[j * 2 + 1][i * 2];
float c = currentImage[j * 2 + 1][i * 2 + 1];
float sum = c + a + b;
// Weights scaled to sum to 3: a = 100, b = 200, c = 300 give 0.5, 1.0 and 1.5, and all four pixels
// of the cell share them.
c = c * (3.0F / sum); a = a * (3.0F / sum); b = b * (3.0F / sum);
colorMap[j * 2][i * 2][0] = c;
colorMap[j * 2][i * 2][1] = b;
colorMap[j * 2][i * 2][2] = a;
 colorMap[j * 2][i * 2 + 1][0] = c;
colorMap[j * 2][i * 2 + 1][1] = b;
colorMap[j * 2][i * 2 + 1][2] = a;
colorMap[j * 2 + 1][i * 2][0] = c;
colorMap[j * 2 + 1][i * 2][1] = b;
colorMap[j * 2 + 1][i * 2][2] = a;
colorMap[j * 2 + 1][i * 2 +1][0] = c;
colorMap[j * 2 + 1][i * 2 +1][1] = b;
colorMap[j * 2 + 1][i * 2 + 1][2] = a;

}
}
								}
// Dark subtraction comes before flat division, and both happen at native size, which is why the
// flat and dark readers force size code 4.
if (doFlatten) {
	for (int j = 0; j < naxis2; j++) {
	for (int i = 0; i < naxis1; i++) {
	if (darkImage != null) currentImage[j][i] -= darkImage[j][i];
	
	if (flatImage != null) currentImage[j][i] /= flatImage[j][i];
		}
	}
}
// The median runs at native size, before halving or doubling.
median();

// Size code 4 skips all four lines; code 2 halves once, 1 halves twice, 8 doubles once, 16 and 32
// double twice.
if (sizeDivide < 4) currentImage = halfImage(currentImage);
if (sizeDivide < 2) currentImage = halfImage(currentImage);
if (sizeDivide > 4) currentImage = doubleImage(currentImage);
if (sizeDivide > 8) currentImage = doubleImage(currentImage);
 	 // Filters run in the order they were added, each on the result of the one before.
 	 for (int i = 0; i < nFilters; i++) 	 {
if (filters[i] == SQRT) sqrtPicture();
if (filters[i] == LOG) logPicture();
if (filters[i] == SQUARE) squarePicture();
if (filters[i] == EXPONENTIAL) exponentialPicture();
}
} catch(IOException e) {
System.out.println(" Official error!");
// A failed read also resets the size code to 1.
sizeDivide = 1;
System.out.println(e.toString());

}
								}


/**
 * PVF layout: combined weight as double, row count, column count, the floats row by row, then the
 * size code; readPVFFile reads the same fields in the same order but stops before the size code.
 */
public void writePVFFile(File file) {
System.out.println("  Writing a PVF file");
try {
ObjectOutputStream fos = new ObjectOutputStream(new FileOutputStream(file));
fos.writeDouble(combWeight);
fos.writeInt(	combinedImage.length);
fos.writeInt(	combinedImage[0].length);
for (int j = 0; j < 	combinedImage.length; j++) {
for (int i = 0; i < 	combinedImage[0].length; i++) {
fos.writeFloat(	combinedImage[j][i]);
					}
				}
fos.writeInt(sizeDivide);
			fos.close();
			} catch (	IOException ex) {

System.out.println(ex.toString());
		}
	}

public void readPVFFile(String f, boolean doFlatten) {
System.out.println("  Reading PVF file" + f);
try {
	ObjectInputStream ois = new ObjectInputStream(new FileInputStream(f));
combWeight = ois.readDouble();
// The stored weight becomes the frame weight, so adding a saved stack counts it as all the frames
// it holds.
currentWeight = combWeight;
	naxis2 = ois.readInt();
naxis1 = ois.readInt();
currentImage = new float[naxis2][naxis1];
	for (int j = 0; j < currentImage.length; j++) {
for (int i = 0; i < currentImage[0].length; i++) {
currentImage[j][i] = ois.readFloat();
		}
	}
	if (doFlatten) {
	System.out.println(" Applying flat and dark");
for (int j = 0; j < currentImage.length; j++) {
for (int i = 0; i < currentImage[0].length; i++) {
	if (darkImage != null) currentImage[j][i] -= darkImage[j][i];
	if (flatImage != null) currentImage[j][i] /= flatImage[j][i];
		}
	}
}
if (sizeDivide < 4) currentImage = halfImage(currentImage);
if (sizeDivide < 2) currentImage = halfImage(currentImage);
if (sizeDivide > 4) currentImage = doubleImage(currentImage);
if (sizeDivide > 8) currentImage = doubleImage(currentImage);
 	 for (int i = 0; i < nFilters; i++) 	 {
if (filters[i] == SQRT) sqrtPicture();
if (filters[i] == LOG) logPicture();
if (filters[i] == SQUARE) squarePicture();
if (filters[i] == EXPONENTIAL) exponentialPicture();
}
ois.close();
		} catch (IOException ex) {

System.out.println(ex.toString());
		}
}
			
/**
 * 2x2 averaging: a 5x7 image becomes 2x3, and the odd last row and column are dropped.
 */
float[][] halfImage(float[][] t) {
float[][] afTmp1 = new float[t.length / 2][t[0].length / 2];
	for (int j = 0 ; j <  afTmp1.length; j++) {
for (int i = 0 ; i <  afTmp1[0].length; i++) {
afTmp1[j][i] = (t[j * 2][i * 2] + t[j * 2 + 1][i * 2] +
	t[j * 2][i * 2 + 1] + t[j * 2 + 1][i * 2 + 1]) / 4;
 		}
	}
	return afTmp1;
}	

/**
 * Each pixel becomes a 2x2 block of the same value.
 */
float[][] doubleImage(float[][] t) {
float[][] afTmp1 = new float[t.length * 2][t[0].length * 2];
for (int j = 0 ; j <	t.length; j++) {
for (int i = 0 ; i <  t[0].length; i++) {
afTmp1[j * 2][i * 2]	= t[j][i];
afTmp1[j * 2 + 1][i * 2]	= t[j][i];
afTmp1[j * 2][i * 2 + 1]	= t[j][i];
afTmp1[j * 2 + 1][i * 2 + 1]	= t[j][i];
	}
}
	return afTmp1;
}	

/**
 * Natural log of positive pixels, then a linear rescale to 0..64000 using the extremes of the
 * logged values; pixels at or below 0 are first set to 0.
 */
void logPicture() {
float cimax = -100;
float cimin = 100;
int step = 100;
		for (int j = 0; j < currentImage.length; j++) {
	for (int i = 0; i < currentImage[0].length; i++) {
				float v = currentImage[j][i];
				if (v <= 0) currentImage[j][i] = 0;
				else {
	currentImage[j][i] = (float) java.lang.Math.log(v);
if (currentImage[j][i] > cimax)  cimax = currentImage[j][i];
if (currentImage[j][i]  < cimin) cimin = currentImage[j][i];
		}
if (((i / step) * step == i) && ((j / step) * step == j))
System.out.println(i + " " + j + " " + v + " " + currentImage[j][i] + " lim " + cimin + " " + cimax);
		}
	}
	for (int j = 0; j < currentImage.length; j++) {
for (int i = 0; i < currentImage[0].length; i++) {
				float v = currentImage[j][i];
	// Example: with logs from 0 to 2, a pixel of e squared, about 7.39, maps to 64000 and a pixel
	// of 1 maps to 0.
	currentImage[j][i] = (v - cimin) / (cimax - cimin) *	(float)	64000;
if (((i / step) * step == i) && ((j / step) * step == j))
System.out.println(i + " " + j + " " + v + " " + currentImage[j][i]);
		}
	}
	// The value range has changed, so the display sliders are put back to their full span.
	currentHist.jsmin.setValue(0);
	currentHist.jsmax.setValue(100);
	currentHist.repaint();
}

/**
 * exp(v / 10000), so 10000 gives about 2.718, then the same rescale to 0..64000 as the log filter.
 */
void exponentialPicture() {
float cimax = -100;
float cimin = 100;
int step = 100;
		for (int j = 0; j < currentImage.length; j++) {
	for (int i = 0; i < currentImage[0].length; i++) {
				float v = currentImage[j][i];
				if (v <= 0) currentImage[j][i] = 0;
				else {
	currentImage[j][i] = (float) java.lang.Math.exp(v / (float) 10000);
if (currentImage[j][i] > cimax)  cimax = currentImage[j][i];
if (currentImage[j][i]  < cimin) cimin = currentImage[j][i];
		}
if (((i / step) * step == i) && ((j / step) * step == j))
System.out.println(i + " " + j + " " + v + " " + currentImage[j][i] + " lim " + cimin + " " + cimax);
		}
	}
	for (int j = 0; j < currentImage.length; j++) {
for (int i = 0; i < currentImage[0].length; i++) {
				float v = currentImage[j][i];
	currentImage[j][i] = (v - cimin) / (cimax - cimin) *	(float)	64000;
if (((i / step) * step == i) && ((j / step) * step == j))
System.out.println(i + " " + j + " " + v + " " + currentImage[j][i]);
		}
	}
	currentHist.jsmin.setValue(0);
	currentHist.jsmax.setValue(100);
	currentHist.repaint();
}

/**
 * Square root of positive pixels, then a rescale that starts at cimin and spans 64000.
 */
void sqrtPicture() {
float cimax = -1000000000;
float cimin = 100000000000L;
int step = 100;
		for (int j = 0; j < currentImage.length; j++) {
	for (int i = 0; i < currentImage[0].length; i++) {
				float v = currentImage[j][i];
				if (v <= 0) currentImage[j][i] = 0;
				else {
	currentImage[j][i] = (float) java.lang.Math.sqrt(v);
if (currentImage[j][i] > cimax)  cimax = currentImage[j][i];
if (currentImage[j][i]  < cimin) cimin = currentImage[j][i];
		}
if (((i / step) * step == i) && ((j / step) * step == j))
System.out.println(i + " " + j + " " + v + " " + currentImage[j][i] + " lim " + cimin + " " + cimax);
		}
	}
	
	// Raises the low end to a hundredth of the top: with a top root of 200 and a lowest of 0.5,
	// cimin becomes 2.
	if (cimin < cimax / 100) cimin = cimax / 100;
	for (int j = 0; j < currentImage.length; j++) {
for (int i = 0; i < currentImage[0].length; i++) {
				float v = currentImage[j][i];
	currentImage[j][i] =cimin +
		(v - cimin) / (cimax - cimin) *	 (float) 64000;
if (((i / step) * step == i) && ((j / step) * step == j))
System.out.println(i + " " + j + " " + v + " " + currentImage[j][i]);
		}
	}
	currentHist.jsmin.setValue(0);
	currentHist.jsmax.setValue(100);
	currentHist.repaint();
}

/**
 * Squares positive pixels and rescales the squares to 0..64000, so 2 and 10 in a range of 4..100
 * become 0 and 64000.
 */
void squarePicture() {
float cimax = -100000000;
float cimin = 100000000;
int step = 100;
		for (int j = 0; j < currentImage.length; j++) {
	for (int i = 0; i < currentImage[0].length; i++) {
				float v = currentImage[j][i];
				if (v <= 0) currentImage[j][i] = 0;
				else {
	currentImage[j][i] = v * v;
if (currentImage[j][i] > cimax)  cimax = currentImage[j][i];
if (currentImage[j][i]  < cimin) cimin = currentImage[j][i];
		}
if (((i / step) * step == i) && ((j / step) * step == j))
System.out.println(i + " " + j + " " + v + " " + currentImage[j][i] + " lim " + cimin + " " + cimax);
		}
	}
	for (int j = 0; j < currentImage.length; j++) {
for (int i = 0; i < currentImage[0].length; i++) {
				float v = currentImage[j][i];
	currentImage[j][i] = (v - cimin) / (cimax - cimin) *	(float)	64000;
if (((i / step) * step == i) && ((j / step) * step == j))
System.out.println(i + " " + j + " " + v + " " + currentImage[j][i]);
		}
	}
	currentHist.jsmin.setValue(0);
	currentHist.jsmax.setValue(100);
	currentHist.repaint();
}

/**
 * Normalized correlation of two equal-size arrays over the square of side 2 * offset at [xx][yy],
 * first index first; it returns 0 when the sizes differ or the square does not fit.
 */
double findCorrelation1(float[][] t1, float[][] t2, int xx, int yy, int offset) {
double r = 0.0;
if (t1.length != t2.length) return r;
if (t1[0].length != t2[0].length) return r;
if (xx < offset) return r;
if (yy < offset) return r;
if (xx > t1.length - offset) return r;
if (yy > t1[0].length - offset) return r;
double aa = 0;
double bb = 0;
double ab = 0;
		for (int i = xx - offset ; i < xx + offset; i++) {
	for (int j = yy - offset ; j < yy + offset; j++) {
aa += t1[i][j] * t1[i][j];
bb += t2[i][j] * t2[i][j];
ab += t1[i][j] * t2[i][j];
	}
}
return ab /	java.lang.Math.sqrt(	aa)  / java.lang.Math.sqrt(bb);
}

// Normalized correlation in a 60x60 window around the "to" point, with t1 shifted by (xoff, yoff)
double findCorrelation(float[][] t1, float[][] t2, int xoff, int yoff) {
double r = 0.0;
if (t1.length != t2.length) return r;
if (t1[0].length != t2[0].length) return r;

double aa = 0;
double bb = 0;
double ab = 0;
// j runs over columns and i over rows around the "to" point, so that point must lie at least 30
// pixels, plus the shift, inside both arrays.
for (int j = jumpToX - 30 ; j < jumpToX + 30; j++) {
	for (int i = jumpToY - 30 ; i < jumpToY + 30; i++) {
aa += t1[i + yoff][j + xoff] * t1[i + yoff][j + xoff];
bb += t2[i][j] * t2[i][j];
ab += t1[i + yoff][j + xoff] * t2[i][j];
		}
	} 
// Cosine of the two windows: 1.0 when t1 is a positive multiple of t2, e.g. 2 * t2.
return ab /	java.lang.Math.sqrt(	aa)  / java.lang.Math.sqrt(bb);
}

}
