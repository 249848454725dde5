/*
 * A Swing panel that runs one of four image tools, chosen by the first command-line argument:
 * cutting fixed-size pieces out of a large picture, tiling and recoloring a logo, and two naming
 * quizzes over the .bmp files in a directory. main sets the shared mode field and then calls the
 * matching method. Each method installs its own listeners, loads images into the shared image
 * fields and shows this panel in a new JFrame. paint reads mode to choose between drawing bigImage
 * (with or without a selection rectangle) and drawing currentImage. Listeners and quiz loops
 * change the same fields that paint and blackAndWhite read.
 */
package Neptune.image;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

class Image extends JPanel {
	/**
	 * bigImage is the picture shown and edited in breakup and logoit modes, currentImage is the
	 * quiz picture on screen, originalImage is a separate read of the logo used by the 'r' key,
	 * and allImages is index-parallel to allFiles.
	 */
	BufferedImage bigImage,currentImage,originalImage, allImages[];
	/**
	 * width and height are the selection size in breakup and stay 100x100 until the user enters a
	 * size; posx and posy are the selection's top-left corner.
	 */
	JFrame jframe; int width = 100, height = 100,posx = 0,posy=0;
	File allFiles[];
	/**
	 * main assigns mode before calling the mode's method, so paint already takes the right branch
	 * on the first repaint.
	 */
	int mode = BREAKUP;
	/**
	 * paint compares mode against these codes with ==; they are static but not final, so
	 * reassigning one changes which branch paint takes.
	 */
	static int BREAKUP = 0, TESTIT=1,LOGOIT=2,TVP=3;
	/**
	 * Output brightness range for blackAndWhite on a 0-255 scale; the defaults pass the grey level
	 * through unchanged.
	 */
	int mini = 0,maxi = 255;
	/**
	 * Per-channel multipliers applied to the grey level in blackAndWhite; 255 for each gives a
	 * neutral grey.
	 */
	int baseRed=255, baseGreen=255,baseBlue=255;
public static void main(String args[]) {
	try {
	Image E = new Image();
	// With no argument, a dialog lists the modes and the program exits with status 0.
	if(args.length<1) {
		StringBuffer S = new StringBuffer();
		S.append("ERROR: The Graph utility requires an argument. Choices:");
		S.append("\n       breakup     Breaks a big picture into pieces of given size");
		S.append("\n       logoit      Deals with a .BMP logo--to make it into a background");
		S.append("\n       testit      Tests on all the .BMP in a directory");
		S.append("\n       TVP         Modifies it into the 400x600 used by TVP");
		JOptionPane.showMessageDialog(null,"\n\n"+S.toString(),"Fatal error",JOptionPane.INFORMATION_MESSAGE);
		System.exit(0);
		}
	else if(args[0].toLowerCase().startsWith("br")) {E.mode = BREAKUP; E.breakup(JOptionPane.showInputDialog("Input the name of the big picture."));}
	else if(args[0].toLowerCase().startsWith("lo")) {E.mode = LOGOIT; E.logoit(JOptionPane.showInputDialog("Input the name of the logo."));}
	else if(args[0].toLowerCase().startsWith("tvp")) {E.mode = TVP; E.TVP(JOptionPane.showInputDialog("Input the name of the picture."));}
	else if(args[0].toLowerCase().startsWith("te")) {E.mode = TESTIT; E.testit(JOptionPane.showInputDialog("Input the name of the subdirectory where pix are."));}
	}catch (Exception e) {
			// Any setup exception, such as an unreadable file or a non-numeric size, is printed
			// and ends the program.
			System.out.println(" Error found "+e.toString());
			System.exit(0);
		}
}
Image() throws Exception {
}
void breakup(String fileName) throws Exception {
	this.addMouseListener(new MouseAdapter () {
		public void mouseClicked(MouseEvent e1) {
			int btn = e1.getButton();
			if(btn==MouseEvent.BUTTON1) System.out.println("Button 1");
			if(btn==MouseEvent.BUTTON2) System.out.println("Button 2");
			if(btn==MouseEvent.BUTTON3) System.out.println("Button 3");
			if(btn==MouseEvent.BUTTON1) {
				// A left click centres the selection on the pointer and then clamps it inside the
				// image: with a 500-wide image, width 100 and a click at x=480, posx is 430 and is
				// clamped to 400.
				posx = e1.getX()-width/2; posy = e1.getY()-height/2;
				if(posx<0) posx = 0;
				if(posx>bigImage.getWidth()-width) posx = bigImage.getWidth()-width;
				if(posy<0) posy = 0;
				if(posy>bigImage.getHeight()-height) posy = bigImage.getHeight()-height;
				}
			else if(btn==MouseEvent.BUTTON3) {
				try {
					// A right click asks for an output path and writes the current selection there
					// as BMP; any failure, including a cancelled dialog, is swallowed.
					String p = JOptionPane.showInputDialog("New subimage name?"); 
					FileOutputStream O = new FileOutputStream(p);
					ImageIO.write(bigImage.getSubimage(posx,posy,width,height),"bmp",O);
				} catch (Exception e2) {}
				}
			repaint();
		}
		});
	bigImage=ImageIO.read(new File(fileName));
	jframe = new JFrame("Image processing");
    jframe.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE );
    this.setVisible(true);
	jframe.add(this);
	jframe.setSize(bigImage.getWidth(this),bigImage.getHeight(this));
	jframe.setVisible(true);
	// The size is asked for after the frame is shown, so until it is entered the rectangle uses
	// the 100x100 defaults.
	String line = JOptionPane.showInputDialog("Enter width and height of desired small pictures/n (with blank between them)").trim();
	int i1 = line.indexOf(" ");
	System.out.println(" i1 is "+i1);
	if(i1<0) throw new Exception("ERROR: Could not find a blank between the numbers");
	// Only the first blank splits the input: "120 80" gives width 120 and height 80, with extra
	// blanks trimmed from each part.
	width = Integer.parseInt(line.substring(0,i1).trim());
	height= Integer.parseInt(line.substring(i1+1).trim());
	System.out.println(" width "+width+"\nheight "+height);
	this.repaint();
}
void logoit(String fileName) throws Exception {
	System.out.println(" Got here 1");
	this.addMouseListener(new MouseAdapter () {
		public void mouseClicked(MouseEvent e1) {
			int btn = e1.getButton();
			if(btn==MouseEvent.BUTTON1) System.out.println("Button 1");
			if(btn==MouseEvent.BUTTON2) System.out.println("Button 2");
			if(btn==MouseEvent.BUTTON3) System.out.println("Button 3");
			if(btn==MouseEvent.BUTTON1) {
				posx = e1.getX()-width/2; posy = e1.getY()-height/2;
				if(posx<0) posx = 0;
				if(posx>bigImage.getWidth()-width) posx = bigImage.getWidth()-width;
				if(posy<0) posy = 0;
				if(posy>bigImage.getHeight()-height) posy = bigImage.getHeight()-height;
				}
			else if(btn==MouseEvent.BUTTON3) {
				try {
					String p = JOptionPane.showInputDialog("New subimage name?"); 
					FileOutputStream O = new FileOutputStream(p);
					// Unlike breakup, a right click here saves the whole of bigImage, including
					// any tiling or recoloring.
					ImageIO.write(bigImage.getSubimage(0,0,bigImage.getWidth(),bigImage.getHeight()),"bmp",O);
				} catch (Exception e2) {}
				}
			repaint();
		}
		});
	bigImage=ImageIO.read(new File(fileName));
	// originalImage comes from a second read of the file, so it is a separate image that tiling
	// and blackAndWhite leave unchanged.
	originalImage =ImageIO.read(new File(fileName));
	JFrame jframe = new JFrame("Image processing");
    jframe.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE );
    this.setVisible(true);
	jframe.add(this);
	jframe.setSize(bigImage.getWidth(this)+20,bigImage.getHeight(this)+50);
	jframe.setVisible(true);
	// Keys are read from the frame, so it must hold keyboard focus; 'l' and 'c' only set
	// parameters, which show up at the next 'b'.
	jframe.addKeyListener(new KeyListener() {
		public void	keyTyped(KeyEvent e1) {
			System.out.println(" Got here 2");
			char c = e1.getKeyChar();
			System.out.println("  Pressed key "+c);
			if(c=='b') {
				Image.this.blackAndWhite();
				Image.this.repaint();
			}
			if(c=='g') {
				int times_wide=Integer.parseInt(JOptionPane.showInputDialog("Enter number wide").trim().trim());
				int times_tall=Integer.parseInt(JOptionPane.showInputDialog("Enter number tall").trim().trim());
				int width = bigImage.getWidth();
				int height = bigImage.getHeight();
				// Builds a grid of copies: with 2 wide and 3 tall on a 40x30 logo, the result is
				// 80x90 and pixel (i2,j2) goes to (i2+i*40, j2+j*30). The local width and height
				// hide the selection fields.
				BufferedImage sample = new BufferedImage( width * times_wide,height * times_tall, bigImage.getType());
				for(int i=0; i<times_wide; i++) {
					for(int i2=0; i2<width; i2++) {
						for(int j=0; j<times_tall; j++) {
							for(int j2=0; j2<height; j2++) {
								sample.setRGB(i2+i*width,j2+j*height, bigImage.getRGB(i2,j2));
								}
							}
						}
					}
				// bigImage is replaced, so pressing 'g' again tiles the already tiled image.
				bigImage=sample;
				Image.this.repaint();
			}
			if(c=='r') {
				// Copies with originalImage's size. After tiling, bigImage is larger than
				// originalImage, so only the top-left tile's area is restored.
				for(int i=0; i<originalImage.getWidth(); i++)
					for(int j=0; j<originalImage.getHeight(); j++)
						bigImage.setRGB(i, j,originalImage.getRGB(i,j));
				Image.this.repaint();
			}
			if(c=='l') {
				String line = JOptionPane.showInputDialog("Enter min and max of desired shading/n (with blank between them)").trim();
				int i1 = line.indexOf(" ");
				System.out.println(" i1 is "+i1);
				// With no blank, indexOf returns -1 and substring(0,-1) throws, which ends that
				// key event without changing mini or maxi.
				mini = Integer.parseInt(line.substring(0,i1).trim());
				maxi= Integer.parseInt(line.substring(i1+1).trim());
				System.out.println(" min "+mini+"\n max "+maxi);
				Image.this.repaint();
			}
			if(c=='c') {
				String line=JOptionPane.showInputDialog("Enter RGB relative red").trim();
				baseRed=Integer.parseInt(line.trim());
				line=JOptionPane.showInputDialog("Enter RGB relative green").trim();
				baseGreen=Integer.parseInt(line.trim());
				line=JOptionPane.showInputDialog("Enter RGB relative blue").trim();
				baseBlue=Integer.parseInt(line.trim());
				Image.this.repaint();
			}
		}
		public void	keyPressed(KeyEvent e1) {}
		public void	keyReleased(KeyEvent e1) {}
		});
	repaint();
}
void testit(String subdirectory) throws Exception {
	JFrame jframe = new JFrame("Image processing");
    jframe.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE );
    this.setVisible(true);
	jframe.add(this);
	jframe.setVisible(true);
	File F1 = new File(".");
	// A blank answer uses the current directory; otherwise the name is joined with a backslash
	// separator.
	if(subdirectory.trim().compareTo("")!=0) 
		F1 = new File(".\\"+subdirectory);
	// allFiles and allImages share indices, so image n is identified by the name of file n.
	allFiles = addFiles(F1);
	allImages=new BufferedImage[allFiles.length];
	for (int i = 0; i < allFiles.length; i++)
		allImages[i]=ImageIO.read(allFiles[i]);
	boolean used[] = new boolean[allFiles.length];
	for (int i = 0; i < allFiles.length; i++)
		used[i]=false;
	int right=0;
	int trials=0;
	String supposed_name;
	// Picks an unused picture at random by retrying. Only correct answers mark a picture used, so
	// a missed one can come back; the loop ends when all are answered correctly or the user ends
	// the test.
	while(notAllUsed(used)) {
		int n=(int)(Math.random()*allFiles.length);
		while(used[n]!=false) 
			n=(int)(Math.random()*allFiles.length);
		currentImage=allImages[n];
		jframe.setSize(currentImage.getWidth(this)+10,currentImage.getHeight(this)+40);
		this.repaint();
		supposed_name=JOptionPane.showInputDialog("Input the name picture.");
		String real_name=strip(allFiles[n].getName());
		trials++;
		// An answer starting with "xx" counts as correct; otherwise the answer must match the file
		// name without ".bmp", ignoring case.
		if(supposed_name.toLowerCase().startsWith("xx") || supposed_name.toLowerCase().compareTo(real_name.toLowerCase())==0) {
			right++;
			// The percentage is truncated to one decimal: 2 right in 3 trials gives 66.666...,
			// times 10 is 666.6, the cast gives 666, and the result is 66.6.
			double score=(int)(right*100.0/trials*10)/10.0;
			StringBuffer S = new StringBuffer();
			S.append("Correct! Score = "+right+"/"+trials+" ("+score+"%)");
			Object[] options = {"Continue","End test"};
  		    // Any choice except Continue, including closing the dialog (which returns -1), breaks
  		    // out before used[n] is set.
  		    if(JOptionPane.showOptionDialog(null,S.toString(),"Score",JOptionPane.DEFAULT_OPTION,JOptionPane.WARNING_MESSAGE,null,options,options[0])!=0) break;
			used[n]=true;
			}
		else {
			double score=(int)(right*100.0/trials*10)/10.0;
			StringBuffer S = new StringBuffer();
			S.append("No. Correct answer is "+real_name+", Score = "+right+"/"+trials+" ("+score+"%)");
			Object[] options = {"Continue","End test"};
  		    if(JOptionPane.showOptionDialog(null,S.toString(),"Score",JOptionPane.DEFAULT_OPTION,JOptionPane.WARNING_MESSAGE,null,options,options[0])!=0) break;
			}
		}
	// With no .bmp files the loop never runs: 0.0/0 is NaN, the int cast gives 0, and the message
	// reads 0/0 (0.0%).
	double score=(int)(right*100.0/trials*10)/10.0;
	StringBuffer S = new StringBuffer();
	S.append("Final score = "+right+"/"+trials+" ("+score+"%)");
	Object[] options = {"OK"};
    JOptionPane.showOptionDialog(null,S.toString(),"Final score",JOptionPane.DEFAULT_OPTION,JOptionPane.WARNING_MESSAGE,null,options,options[0]);
	System.exit(0);
	}
/**
 * Returns true at the first false entry; an empty array gives false.
 */
boolean notAllUsed(boolean used[]) {
	for(int i=0; i<used.length;i++)
		if(used[i]==false) return true;
	return false;
}
String strip(String s1) {
	// Cuts at the first ".bmp", so "a.bmp.bmp" becomes "a"; the match is case-sensitive, and names
	// without ".bmp" are returned whole.
	int i2=s1.indexOf(".bmp");
	if(i2<0) return s1;
	return s1.substring(0,i2);
	}
File[] addFiles(File F1) {
	System.out.println("\n Extracting files from directory "+F1.getName()+"...");
	// listFiles returns null when F1 is not a readable directory, and the loop below then throws
	// NullPointerException.
	File allFiles[]=F1.listFiles();
	int count1=0;
	// Two passes, one to count and one to fill, so the array has exactly one slot per file ending
	// in lowercase ".bmp".
	for (int i = 0; i < allFiles.length; i++) 
		if(allFiles[i].getName().endsWith(".bmp")) count1++;
	File bmpFiles[]=new File[count1];
	int count=0;
	for (int i = 0; i < allFiles.length; i++) {
		if(allFiles[i].getName().endsWith(".bmp")) {
			bmpFiles[count++]=allFiles[i];
			System.out.println(count-1+" "+bmpFiles[count-1].getName());
			}
		}
	return bmpFiles;
	}
/**
 * Runs the same quiz as testit, but without the "xx" answer and with the frame sized exactly to
 * each picture.
 */
void TVP(String subdirectory) throws Exception {
	JFrame jframe = new JFrame("Image processing");
    jframe.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE );
    this.setVisible(true);
	jframe.add(this);
	jframe.setVisible(true);
	File F1 = new File(".");
	if(subdirectory.trim().compareTo("")!=0) 
		F1 = new File(".\\"+subdirectory);
	allFiles = addFiles(F1);
	allImages=new BufferedImage[allFiles.length];
	for (int i = 0; i < allFiles.length; i++)
		allImages[i]=ImageIO.read(allFiles[i]);
	boolean used[] = new boolean[allFiles.length];
	for (int i = 0; i < allFiles.length; i++)
		used[i]=false;
	int right=0;
	int trials=0;
	String supposed_name;
	while(notAllUsed(used)) {
		int n=(int)(Math.random()*allFiles.length);
		while(used[n]!=false) 
			n=(int)(Math.random()*allFiles.length);
		currentImage=allImages[n];
		// There is no "xx" shortcut here.
		jframe.setSize(currentImage.getWidth(this),currentImage.getHeight(this));
		this.repaint();
		supposed_name=JOptionPane.showInputDialog("Input the name picture.");
		String real_name=strip(allFiles[n].getName());
		trials++;
		if(supposed_name.toLowerCase().compareTo(real_name.toLowerCase())==0) {
			right++;
			double score=(int)(right*100.0/trials*10)/10.0;
			StringBuffer S = new StringBuffer();
			S.append("Correct! Score = "+right+"/"+trials+" ("+score+"%)");
			Object[] options = {"Continue","End test"};
  		    if(JOptionPane.showOptionDialog(null,S.toString(),"Score",JOptionPane.DEFAULT_OPTION,JOptionPane.WARNING_MESSAGE,null,options,options[0])!=0) break;
			used[n]=true;
			}
		else {
			double score=(int)(right*100.0/trials*10)/10.0;
			StringBuffer S = new StringBuffer();
			S.append("No. Correct answer is "+real_name+", Score = "+right+"/"+trials+" ("+score+"%)");
			Object[] options = {"Continue","End test"};
  		    if(JOptionPane.showOptionDialog(null,S.toString(),"Score",JOptionPane.DEFAULT_OPTION,JOptionPane.WARNING_MESSAGE,null,options,options[0])!=0) break;
			}
		}
	double score=(int)(right*100.0/trials*10)/10.0;
	StringBuffer S = new StringBuffer();
	S.append("Final score = "+right+"/"+trials+" ("+score+"%)");
	Object[] options = {"OK"};
    JOptionPane.showOptionDialog(null,S.toString(),"Final score",JOptionPane.DEFAULT_OPTION,JOptionPane.WARNING_MESSAGE,null,options,options[0]);
	System.exit(0);
	}
/**
 * Draws by mode.
 */
public void paint (Graphics g) {
	if(mode == BREAKUP) {
		// The black background colour shows through any transparent pixels.
		g.drawImage(bigImage,0,0,Color.black,this);
		g.setColor(Color.black);
		// The selection outline is drawn last so that it appears on top of the picture.
		g.drawRect(posx,posy,width,height);
		}
	else if(mode == TESTIT) g.drawImage(currentImage,0,0,Color.black,this);
	else if(mode == LOGOIT) g.drawImage(bigImage,0,0,Color.black,this);
	else if(mode == TVP) g.drawImage(currentImage,0,0,Color.black,this);
	}
	void blackAndWhite() {
		// debug switch for dumping every pixel
		boolean wideRepaint=false;
		for(int i=0; i<bigImage.getWidth(this); i++) 
			for(int j=0; j<bigImage.getHeight(this); j++) {
				// Each pixel becomes the mean of its channels, scaled into mini..maxi and then
				// multiplied by the base colours.
				Color c=new Color(bigImage.getRGB(i,j));
				int r=c.getRed(),g=c.getGreen(),b=c.getBlue();
				if(wideRepaint)
					System.out.println(" "+i+" "+j+" "+c.getRed()+" "+c.getGreen()+" "+c.getBlue());
				int span=maxi-mini;
				// Example: pixel (200,100,0) has a mean of 100; with mini 0 and maxi 255, value is
				// 100, and after dividing by 255 it is about 0.392.
				double value=mini+(r+g+b)/3.0/255.0*span;
				value=value/255;
				// Packs red*65536 + green*256 + blue: with bases 255, 128 and 0 and value 0.392,
				// the result is red 100, green 50, blue 0.
				int value1=(((((int)(value*baseRed)*256)+(int)(value*baseGreen))*256)+(int)(value*baseBlue));
				bigImage.setRGB(i,j,value1);
			}
		repaint();
}
}
