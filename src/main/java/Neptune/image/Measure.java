package Neptune.image;

import Neptune.io.Koffi;
import Neptune.io.LimitedPrintStream;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

class Measure extends JPanel {

	boolean drawChanged= false;  // set to true when lines are drawn or discarded, set false on open.
	
	String baseTitle;            // the name of the case (with no .bmp at the end)
	double conversion= 10.;      // conversion from pixels to cm (if in cm mode)
	BufferedImage bigImage;	     // image of what is to be measured, with no lines
        JFrame jframe;               // the JFrame, which will have a title
        String name;                 // name of the file name

        int imeasure= 0;             // Which unit to use (0 = cm, 1 = inches)

        int basex= 0;
        int basey= 0;                 // where cursor is pressed
        int posx= 0;
        int posy= 0;                 // where cursor is held down (at end of each drag)
        int width= 100;
        int height= 100;
        double stepMult= Math.pow(2.,.2);
        double mult= 1.;              // multiplier in "printing" screen
        public Measure me;	     // pointer to this class 
	public JMenuBar menuBar; // bar on top of jframe with the file entry

	boolean dragging=false;      // flag to using dragging
        Vector<DrawnLine> draw= new Vector<DrawnLine>(); // all drawn lines
 	String[] measureArray= {"cm","in"};

	double xoffset= 1.;          // horizontal offset of the image on screen
	double yoffset= 1.;          // vertical offset of the image on screen
	double pixelLength= 0;	     // length of a drawn line (for display)
	int fontSize= 12;            // on screen or printed

	public static LimitedPrintStream screen= new LimitedPrintStream(System.out);	

	int iorient= 0;			// Used to transmit to DrawnLine
	int iunit= 0;			// Used to transmit to DrawnLine
        DrawnLine drawnLine;         // line current being drawn
    
        // MyActionListener init
        MyActionListener mal= new MyActionListener();

        JMenu file;

    /*
      ------------------------------------------------------------------------------------
      Constructor
      ------------------------------------------------------------------------------------
    */
    Measure( String file,String name) throws Exception {
	me=this;

        this.name= name;
        
        // baseTitle will be the name of the case with no .bmp on the end
        // It strips off the ".xyz" from the end, if there is one.
        baseTitle= strip(file);
        
	screen.println(" baseTitle is "+baseTitle);
        
        jframe= new JFrame( "Image processing" );
        
        // Closing the window is trapped by the WindowListener below,
        // which offers to save changed lines before exiting.
        jframe.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        jframe.addWindowListener( new WindowAdapter() {
		    public void windowClosing(WindowEvent e) {
			screen.ffln(" Got here");
			
			// The save prompt runs only when lines have changed. Both Yes and No exit, and Cancel
			// exits too without saving.
			if ( drawChanged && 
			     JOptionPane.showConfirmDialog(null,
							   "\n\n Your drawn lines have changed. Do you want to save them?",
							   "Save file?", JOptionPane.YES_NO_CANCEL_OPTION)==0) {
			    saveFile();
			}
			
			System.exit(0); } });
        
        setVisible( true );
        jframe.add( this );
        
        readCase( file );
        
        width=  bigImage.getWidth(this);
        height= bigImage.getHeight(this);
        
        jframe.setSize( width,height);
        jframe.setVisible(true);

	addMenu( );
	
        jframe.addKeyListener( new KeyListener() {
		@Override
		public void keyTyped(KeyEvent ke) {
		    char keyChar = ke.getKeyChar();
		    
		    if ( keyChar=='d' ) {
			// This toggles between 0 (cm) and 1 (in). The value also indexes measureArray.
			imeasure= 1-imeasure;
		    }
		    
		    if ( keyChar=='i' ) {
			String s= JOptionPane.showInputDialog("Number of inches?");
			if ( s.length() > 0 ) {
			    double length= Double.parseDouble(s);
			    
			    // pixel length should be in cm when finished
			    length= length*mult*2.54;
			    conversion= length/pixelLength;
			}
		    }
		    
		    if ( keyChar=='w' ) {
			saveFile();
		    }
		    
		    if ( keyChar=='o' ) {
			try {
			    String nf= open();
			    readCase( nf);
			    repaint();
			} catch ( Exception e ) {
			}
		    }

		    if ( keyChar=='r' ) {
			String oldTitle= baseTitle;
			try {
			    int  doit=0;
			    int answer= JOptionPane.showConfirmDialog(null,
								      "\n\n Do you want to read the measurements data from "+
								      baseTitle+".measure?", "Writing measure data", JOptionPane.YES_NO_CANCEL_OPTION);
			    String targetFile= baseTitle+".measure";
			    if ( answer == JOptionPane.YES_OPTION )
				doit= 1;
			    if ( answer == JOptionPane.NO_OPTION ) {
				String answer2= JOptionPane.showInputDialog("Input the name of the file (.measure will be added).\n\n LEAVE BLANK TO CANCEL.");
				if ( answer2.length() > 0  ) {
				    targetFile= answer2+".measure";
				    baseTitle= answer2;
				    doit= 1;
				}
			    }
			    if ( doit == 0 )
				screen.ffln(" Cancelled");
			    else {
				screen.ffln(" Reading from "+targetFile);
	    		        readCase( targetFile);
			    }

			} catch ( Exception e ) {
			    baseTitle= oldTitle;
			    JOptionPane.showMessageDialog(null, e.toString(), "Reading measure data", JOptionPane.ERROR_MESSAGE);
			}
		    }
    		    
		    // This commits the line being edited and recolours it blue.
		    if ( keyChar=='n' ) { // we are through drawing this line
			if ( drawnLine!=null ) {
			    drawnLine.color= Color.blue;
			    draw.add( drawnLine);
			    drawChanged= true;
			    drawnLine= null;
			}
		    }

		    if ( keyChar=='x' ) { // we do not want this line
			drawnLine= null;
			drawChanged= true;
		    }
		    
		}
		
		@Override
		public void keyPressed(KeyEvent ke) {
		    int     jshift= 0;
		    int     jcntl= 0;
		    int     kc= ke.getKeyCode();
		    
		    if (ke.isShiftDown())
			jshift=1;
		    if (ke.isControlDown())
			jcntl= 1;

//  Insert = 155
//  Delete = 127

// right  = 39
// left   = 37
// up     = 38
// down   = 40

// SHF+right  = 39
// SHF+left   = 37
// SHF+up     = 38
// SHF+down   = 40
		    if (kc==155) {
			repaint();
		    }
		    if (kc==127) {
			repaint();
		    }
		    
		    // With no active line, the arrow keys pan the image. With an active line, they move
		    // that line's label. Shift gives a step of 1 pixel, otherwise 10.
		    if (kc==39) {
			if ( drawnLine==null ) {
			    if ( jshift!=0 ) {
				xoffset= xoffset+1;
			    } else {
				xoffset= xoffset+10;
			    }
			} else {
			    if ( jshift!=0 ) {
				drawnLine.xmess= drawnLine.xmess+1;
			    } else {
				drawnLine.xmess= drawnLine.xmess+10;
			    }
			    
			}
			repaint();
		    }
		    
		    
		    if (kc==37) {
			if ( drawnLine==null ) {
			    if ( jshift!=0 )
				xoffset= xoffset-1;
			    else
				xoffset= xoffset-10;
			} else {
			    if ( jshift!=0 ) {
				drawnLine.xmess= drawnLine.xmess-1;
			    } else {
				drawnLine.xmess= drawnLine.xmess-10;
			    }
			}
			repaint();
		    }
		    
		    if (kc==38) {
			if ( drawnLine==null ) {
			    if ( jcntl!=0 ) {
				// Zooming in keeps the image point under the panel centre fixed. xc,yc are that
				// point in image coordinates. The offset is moved so that xc*mult' + xoffset'
				// still lands on width/2. With stepMult = 2^0.2, five presses double the zoom.
				double xc= ((width/2)-xoffset)/mult;
				double yc= ((height/2)-yoffset)/mult;
				xoffset= xoffset + xc*mult*(1-stepMult);
				yoffset= yoffset + yc*mult*(1-stepMult);
				mult= mult*stepMult;
			    } else if ( jshift!=0 ) {
				yoffset= yoffset-1;
			    } else {
				yoffset= yoffset-10;
			    }
			} else {
			    if ( jcntl!=0 ) {
				double xc= ((width/2)-xoffset)/mult;
				double yc= ((height/2)-yoffset)/mult;
				xoffset= xoffset+xc*mult*(1-stepMult);
				yoffset= yoffset+yc*mult*(1-stepMult);
				mult= mult*stepMult;
			    } else if ( jshift!=0 ) {
				drawnLine.ymess= drawnLine.ymess-1;
			    } else {
				drawnLine.ymess= drawnLine.ymess-10;
			    }
			}
			repaint();
		    }
		    
		    if (kc==40) {
			if ( drawnLine==null ) {
			    if ( jcntl!=0 ) {
				// This is the zoom-out counterpart. It uses 1/stepMult so that one press undoes
				// one Ctrl+Up around the same centre point.
				double xc= ((width/2)-xoffset)/mult;
				double yc= ((height/2)-yoffset)/mult;
				xoffset= xoffset+xc*mult*(1-1/stepMult);
				yoffset= yoffset+yc*mult*(1-1/stepMult);
				mult= mult/stepMult;
			    } else if ( jshift!=0 ) {
				yoffset= yoffset+1;
			    } else {
				yoffset= yoffset+10;
			    }
			} else {
			    if ( jcntl!=0 ) {
				double xc= ((width/2)-xoffset)/mult;
				double yc= ((height/2)-yoffset)/mult;
				xoffset= xoffset+xc*mult*(1-1/stepMult);
				yoffset= yoffset+yc*mult*(1-1/stepMult);
				mult= mult/stepMult;
			    } else if ( jshift!=0 ) {
				drawnLine.ymess= drawnLine.ymess+1;
			    } else {
				drawnLine.ymess= drawnLine.ymess+10;
			    }
			}
			repaint();
		    }
		    
		}
		
		@Override
		public void keyReleased(KeyEvent ke) {	
		}
		
	    });
        
	// Start a line, or select a line with a double click
        addMouseListener(new MouseAdapter(){
		@Override
		public void mousePressed(MouseEvent e) {
		    
		    int button= e.getButton();
                    // A single click sets the anchor of a new drag. A double click selects an
                    // existing line instead.
                    if ( e.getClickCount()==1 ) {
			posx= e.getX();
			posy= e.getY();
			basex= posx;
			basey= posy;
		    } else {
			setClickedLineToDrawnLine( e);
		    }
		    repaint();
                }
                
                @Override
		public void mouseReleased(MouseEvent e) {
		    dragging= false;
		    repaint();
                }
            });
        
        // Try to drag around
        addMouseMotionListener(new MouseAdapter() {
		
		public void mouseMoved( MouseEvent e ) {
		    repaint();
		}
		
		@Override
        public void mouseDragged( MouseEvent e ) {
		    posx= e.getX();
		    posy= e.getY();
		    dragging= true;
		    drawChanged= true;
		    repaint();
                }
                
            });
        
        repaint();
    }
    
    /*
      ------------------------------------------------------------------------------------
      paint
      ------------------------------------------------------------------------------------
    */
    public void paint( Graphics g ) {

	jframe.setTitle("Case: "+baseTitle);

	// Make sure we clear the screen
	g.clearRect(0,0,2000,2000);
	
	// The image is rescaled on every paint to the current zoom and then drawn at the pan offset.
	g.drawImage( bigImage.getScaledInstance((int)(width*mult),(int)(height*mult), 
				   java.awt.image.BufferedImage.SCALE_FAST),
		     (int) xoffset,(int) yoffset,Color.black,this);
	g.setColor(Color.red);
	    
        if ( dragging ) { // Catch start of drag and draw line
	    // The line is stored in image coordinates by removing the offset and zoom. Later pan or
	    // zoom changes then move it together with the image.
	    drawnLine= new DrawnLine( (basex-xoffset)/mult,(basey-yoffset)/mult,
				      (posx-xoffset)/mult,(posy-yoffset)/mult,
				      Color.red);
 	    // A click without movement gives a zero-length line. It is discarded here, so drawing
 	    // never divides by a zero pixelLength.
 	    if ( basex==posx && basey==posy ) {
 		drawnLine= null;
 	    }
        }
	    
	for (int i=0;i<draw.size();i++) {
	    DrawnLine line= draw.get(i);
	    line.draw(g,false);
	}

	if ( drawnLine!=null ) {
	    drawnLine.draw(g,true);
	}
    }
    
    // ------------------------------------------------------------------------
    class Point {
	int x,y;
	Point( int x, int y ) {
	    this.x= x;this.y=y;
	}
    }
    
    // ------------------------------------------------------------------------
    static void printInstructions() {
	System.out.println("  Commands:");
	System.out.println("    s  Save to a new SPLIT pattern");
	System.out.println("    l  Turn label on and off");
	System.out.println("    r  Turn the red lines on and off");
	System.out.println("    t  Move close points together");
	System.out.println("    a  Start a new area with the current point");
	System.out.println("    b  Add the current point to the map");
    }
    
    /*
      -----------------------------------------------------------------------------------
      addMenu()
      -----------------------------------------------------------------------------------
    */
    void addMenu( ) {
	
	menuBar= new JMenuBar();
	jframe.setJMenuBar( menuBar);
	
	file= new JMenu( "File");
	menuBar.add( file );
	
	JMenuItem item= new JMenuItem("Open...", KeyEvent.VK_O);
	item.addActionListener( mal );
	file.add(item);

    }

    /*
      -----------------------------------------------------------------------------------
      MyActionListener
      -----------------------------------------------------------------------------------
    */
    class MyActionListener implements ActionListener {

	@Override
	public void actionPerformed( ActionEvent e ) {
	    String action= e.getActionCommand();

	    if ( action.compareTo("New"    )==0 ||
		 action.compareTo("Open..."     )==0 ||
		 action.compareTo("Save"     )==0 ||
		 action.compareTo("Save As...")==0 ||
		 action.compareTo("Close"    )==0 ) {
	    }
	}
    }

    /*
      ------------------------------------------------------------------------------------
      class DrawnLine
      ------------------------------------------------------------------------------------
    */
    class DrawnLine {
	double x0,y0;
	double x1,y1;
	Color color;

	int unit,orient; // keep track of current state for re-displays

	int measure=1;	 // type of drawing (1 = measure)
	double xmess=0;  // offset of the length label from the line end
	double ymess=0;
	double xLabelMin=0;
	double xLabelMax=0;
	double yLabelMin=0;
	double yLabelMax=0;

        // atBase is called to see if the mouse button was clicked at the
        // base end of a polygon
        // The resolution is set to 10.
        boolean atBase(double x,double y) {
            double xb= x-x0;
            double yb= y-y0;
            double bisect= Math.sqrt(xb*xb+yb*yb);
            if ( bisect<10. )
                return true;
            return false;
        }
        
        // atEnd is called to see if the mouse button was clicked at the
        // end of a polygon
        // The resolution is set to 10.
        boolean atEnd(double x,double y) {
            double xb= x-x1;
            double yb= y-y1;
            double bisect= Math.sqrt(xb*xb+yb*yb);
            if ( bisect<10. )
                return true;
            return false;
        }
        
        // is mouse on Label
        boolean onLabel( double x, double y) {
	    if ( x<xLabelMin ) return false;
	    if ( x>xLabelMax ) return false;
	    if ( y<yLabelMin ) return false;
	    if ( y>yLabelMax ) return false;
	    return true;
	}
	
	// return distance to the line

	double closest( double x, double y ) {

	    // b is a vector pointing from (x0,y0), to (x1,y1),
	    // the other end of the line.
	    
	    double bx= x1-x0;
	    double by= y1-y0;
	    double b2= bx*bx+by*by;
	    double b = Math.sqrt(b2);
	    // b is scaled here but is not used after this point. Only t and the returned distance
	    // affect the result.
	    b= b * mult;
	    
	    // Vector y0 points to (x,y)
	    
	    double y0x= x-x0;
	    double y0y= y-y0;

	    // y1 is the perpendicular vector from there to the line.
	    // t is the scalar between y1 and b (dot product).
	    
	    double t= (y0x*bx+y0y*by)/b2;
	    if ( t < 0 || t > 1. ) // check to see if inline
		return 99;
	    double y1x= x0+t*(x1-x0);
	    double y1y= y0+t*(y1-y0);
	    double rx = x-y1x;
	    double ry = y-y1y;

	    screen.ffln(" line "+x0+" "+y0+" "+x1+" "+y1+" is "+t);
	    
	    // The distance is computed in image units and converted back to screen pixels, so the
	    // 10-pixel pick tolerance does not change with zoom.
	    return mult * Math.sqrt( rx*rx+ry*ry );
	}
	
	/**
	 * This captures the current unit and orientation so later redisplays can use them.
	 */
	DrawnLine( double xx0, double yy0, double xx1, double yy1, Color c) {
	    unit= iunit;
	    orient= iorient;

	    x0= xx0;
	    y0= yy0;
	    x1= xx1;
	    y1= yy1;
	    color= c;
	}


	/* -----------------------------------------------------------------------
	   DrawnLine( double[] array, int istart )
	   -----------------------------------------------------------------------
	   Reads six values starting at istart:
	      x0,y0, x1,y1, xmess,ymess
	   NO ERROR CHECKING.
	*/
	DrawnLine( double[] carray, int istart )
	{
	    color= Color.blue;

	    int ia= istart;
	    x0= carray[ia++];
	    y0= carray[ia++];
	    x1= carray[ia++];
	    y1= carray[ia++];
	    xmess= carray[ia++];
	    ymess= carray[ia++];
	}
	
	void write( LimitedPrintStream oscreen) {
	    oscreen.ffln(" @ff.fffff @ff.fffff @ff.fffff @ff.fffff @ff.fffff @ff.fffff ",
			 x0,y0,x1,y1,xmess,ymess);
	}
	
	void draw( Graphics g, boolean inPrint) {

	    // Need to apply translations, etc
	    double xe0= mult*x0 + xoffset;
	    double ye0= mult*y0 + yoffset;
	    double xe1= mult*x1 + xoffset;
	    double ye1= mult*y1 + yoffset;

	    g.setColor(color);
            if ( !inPrint ) 
                g.setColor(Color.blue);
            
	    double xdist= xe1-xe0;
	    double ydist= ye1-ye0;
	    
	    // This also sets the shared field read by the 'i' key calibration. It therefore holds the
	    // screen length of whichever line was drawn last in paint.
	    pixelLength= Math.sqrt( xdist*xdist+ydist*ydist );
	    double arrowLength=8.;
	    double arrowWidth=2.;
	    
	    // Draw the arrow heads at both ends of the line.

	    if ( pixelLength > 2.*arrowLength ) {

		g.drawLine( (int) xe0, (int) ye0, (int) xe1, (int) ye1 );
		double dx=  xe1 - arrowLength*xdist/pixelLength;
		double dy=  ye1 - arrowLength*ydist/pixelLength;
		g.drawLine( (int)(dx+arrowWidth*ydist/pixelLength),(int)(dy-arrowWidth*xdist/pixelLength),
			    (int)xe1,(int)ye1);
		g.drawLine( (int)(dx-arrowWidth*ydist/pixelLength),(int)(dy+arrowWidth*xdist/pixelLength),
			    (int)xe1,(int)ye1);
		dx=  xe0 + arrowLength*xdist/pixelLength;
		dy=  ye0 + arrowLength*ydist/pixelLength;

		g.drawLine( (int)(dx+arrowWidth*ydist/pixelLength),(int)(dy-arrowWidth*xdist/pixelLength),
			    (int)xe0,(int)ye0);
		g.drawLine( (int)(dx-arrowWidth*ydist/pixelLength),(int)(dy+arrowWidth*xdist/pixelLength),
			    (int)xe0,(int)ye0);

	    } else {
		// Short line: arrows point inwards from outside the ends
		g.drawLine( (int)(xe1+2.*arrowLength*xdist/pixelLength),(int)(ye1+2.*arrowLength*ydist/pixelLength),
			    (int)xe1,(int)ye1);
		g.drawLine( (int)(xe0-2.*arrowLength*xdist/pixelLength),(int)(ye0-2.*arrowLength*ydist/pixelLength),
			    (int)xe0,(int)ye0);
		double dx=  xe1 + arrowLength*xdist/pixelLength;
		double dy=  ye1 + arrowLength*ydist/pixelLength;
		g.drawLine( (int)(dx+arrowWidth*ydist/pixelLength),(int)(dy-arrowWidth*xdist/pixelLength),
			    (int)xe1,(int)ye1);
		g.drawLine( (int)(dx-arrowWidth*ydist/pixelLength),(int)(dy+arrowWidth*xdist/pixelLength),
			    (int)xe1,(int)ye1);
		dx=  xe0 - arrowLength*xdist/pixelLength;
		dy=  ye0 - arrowLength*ydist/pixelLength;
		g.drawLine( (int)(dx+arrowWidth*ydist/pixelLength),(int)(dy-arrowWidth*xdist/pixelLength),
			    (int)xe0,(int)ye0);
		g.drawLine( (int)(dx-arrowWidth*ydist/pixelLength),(int)(dy+arrowWidth*xdist/pixelLength),
			    (int)xe0,(int)ye0);
	    }
	    //------------------------------------------------------------------------
	    // Write the length on the line
	    double dx=  xe1-xe0;
	    double dy=  ye1-ye0;
	    double angle= Math.atan2( dy,dx );

	    // The label is anchored 5 pixels past the line end along the line and 5 pixels to the left
	    // of the line direction (screen y grows downward), then shifted by xmess,ymess. For a
	    // horizontal line running right, angle is 0, so the label starts at (xe1+5, ye1-5).
	    int xm= (int) (1.*xe1 + 5*Math.cos(angle) - 5*Math.sin(angle));
	    int ym= (int) (1.*ye1 + 5*Math.sin(angle) - 5*Math.cos(angle));

	    Font font=g.getFont();
	    font= font.deriveFont(font.BOLD,fontSize);
	    g.setFont( font );
	    String result;

	    // pixelLength is measured on screen, so it includes the zoom. Dividing by mult returns it
	    // to image pixels before the unit is chosen. In inch mode the extra 2.54 turns the cm
	    // value into inches, which assumes conversion is in cm per image pixel.
	    double xlen= conversion*pixelLength;
	    if (imeasure==0)
		xlen=xlen/mult;
	    if (imeasure==1)
		xlen=xlen/(mult*2.54);
	    
	    // ilen is the length in thousandths, rounded. Trailing zeros in ilen decide how many
	    // decimals are shown. For example, 1.500 gives ilen 1500, which is printed as "1.5", and
	    // 2.000 is printed as "2".
	    int ilen= (int) (xlen*1000.+0.5);
			
	    result= String.format("%1$1.3f "+measureArray[imeasure],xlen);
	    // Values of 0.01 or more use fixed decimals. Smaller values, and a zero length (log10
	    // gives -Infinity), fall to the exponent format.
	    if ( Math.log10(xlen) > -2 ) // print out to exactly 3 decimals
	    {
	if ( ilen-ilen/10*10 == 0 )
	    result= String.format("%1$1.2f "+measureArray[imeasure], xlen);// print out to exactly 2 decimals
	if ( ilen-ilen/100*100 == 0 )
	    result= String.format("%1$1.1f "+measureArray[imeasure],xlen);// print out to exactly 1 decimals
	if ( ilen-ilen/1000*1000 == 0 )
	    result= String.format("%1$1.0f "+measureArray[imeasure],xlen);	// print out to exactly 0 decimals
	    	}else{
			result= String.format("%1$8.5e "+measureArray[imeasure],xlen);	// print out to 5 decimals
		}
		
	    g.drawString( result, (int)(xm+xmess),(int)(ym+ymess) );
	}

    }

    String strip( String f ) {
	// Only the last extension is removed. A name with no dot is returned unchanged.
	int ip= f.lastIndexOf('.');
	if ( ip==-1 )
	    return f;
	return f.substring(0,ip);
    }
    
    void readCase( String f) throws Exception {
        
        // A non-zero answer (No, Cancel or closing the dialog) keeps the current lines and image
        // unchanged.
        if ( drawChanged ) {
            if ( JOptionPane.showConfirmDialog(null,
					       "\n\n Your drawn lines have changed. Are you sure you want to proceed and lose them?",
					       "Save file?", JOptionPane.YES_NO_CANCEL_OPTION)!=0 )
                return;
        }
        
        // Re-set all variables
        conversion= 10.;
        
        imeasure= 0;
	basex= 0;
	basey= 0;
	posx= 0;
	posy= 0;
	width= 100;
	height= 100;
	mult= 1.;
	xoffset= 1.;
	yoffset= 1.;
        pixelLength= 0;
	fontSize= 12;

	drawChanged= false;
	
	draw.clear();
	drawnLine= null;

	if ( f.endsWith(".measure") ) {
	    
	    Koffi koffi= new Koffi( f );
	    
	    // The "zzzzzzz" default acts as a sentinel for a missing bmp key. An error is raised in
	    // that case rather than reading an image with that name.
	    String file= koffi.readString("bmp","zzzzzzz");
	    if ( file.compareTo("zzzzzzz")==0 ) 
		throw new Exception("ERROR: Koffi input file "+f+" Does not have a 'bmp' keyword");
	    
	    bigImage= ImageIO.read(new File( file ));

	    conversion= koffi.readDouble("conversion",  1.);
	    mult=       koffi.readDouble("mult",        1.);
	    xoffset=    koffi.readDouble("xoffset",     0.);
	    yoffset=    koffi.readDouble("yoffset",     0.);

	    int nline= koffi.count("draw");
	    screen.ffln(" nline is "+nline );
	    // draw must hold whole groups of six numbers per line: x0, y0, x1, y1, xmess, ymess. This
	    // is the same order that write() emits.
	    if ( nline != (nline/6)*6 )
		throw new Exception("ERROR: In "+f+" keyword 'draw' does not have length that is a multiple of 6.");
	    nline= nline/6;
	    double[] carray= koffi.readDoubles("draw");
	    for (int i=0;i<nline;i++) {
		DrawnLine drawnLine= new DrawnLine( carray,i*6);
		draw.add(drawnLine);
	    }
	}
	else if ( f.endsWith(".bmp") ) {
	    	bigImage= ImageIO.read(new File( f ));
		draw.clear();
	}
	else {
	    throw new Exception("Error: Filename must end with .bmp or .measure ");
	}

        // The extension is stripped from the file just read, so the next save goes to
        // <name>.measure beside it.
        baseTitle= strip( f );
        
        width= bigImage.getWidth(this);
        height= bigImage.getHeight(this);
        jframe.setSize( width,height );
        jframe.setVisible(true);
        
        repaint();
        
    }

    /*
      ------------------------------------------------------------------------
      static open()
      ------------------------------------------------------------------------
    */
    static String open() {
	String ret="";
	JFileChooser jfc =new JFileChooser();
	jfc.setCurrentDirectory(new File( System.getProperty("user.dir") ) );
	jfc.setMultiSelectionEnabled( false );
	FileNameExtensionFilter filter= new FileNameExtensionFilter(
								    "BMP & MEASURE files", "bmp","measure");

	jfc.setFileFilter(filter);
	int answer= jfc.showOpenDialog( null );
	if ( answer==JFileChooser.APPROVE_OPTION ) {
	    try {
		// A file outside the working directory keeps its full path, so it is later opened in
		// the chosen folder. A cancelled dialog returns "".
		ret= jfc.getSelectedFile().getParent().equals( System.getProperty("user.dir") ) ?
		    jfc.getSelectedFile().getName() : jfc.getSelectedFile().getPath();
	    } catch ( Exception e ) {
		System.out.println(" Not supposed to get here from OPEN.");
		System.out.println( e.toString());
		e.printStackTrace( System.out );
		System.exit(0);
	    }
	}
	return ret;
    }

    public static void main( String[] args ) {
        try {

            String file;
	    // With no arguments, the name picked in the chooser serves as both the file and the case
	    // name.
	    if ( args.length<1 ) {		       // get input from GUI
		file= open();
		new Measure(file,file);
	    } else if (args.length < 2) {	       // given the file name, proceed
		new Measure(args[0], args[0]);
	    } else {				       // given the file, and the case name
		new Measure(args[0], args[1]);
	    }

        } catch( Exception e ) {
            System.out.println(" Error found "+e.toString());
            e.printStackTrace(System.out);
            System.exit(0);
        }
        
    }
    
    /*
      ------------------------------------------------------------------------
      setClickedLineToDrawnLine( MouseEvent e)
      ------------------------------------------------------------------------
    */
    void setClickedLineToDrawnLine( MouseEvent e) {
        // A line already being edited is committed to draw first, so selecting another line does
        // not drop it.
        if ( drawnLine != null ) {
            drawnLine.color= Color.blue;
            draw.add( drawnLine );
            drawnLine= null;
        }
	double x= (e.getX()-xoffset)/mult;
	double y= (e.getY()-yoffset)/mult;
	
        basex= e.getX();
        basey= e.getY();
	
	screen.ffln("\n Checking "+x+" "+y );
	// The first line found near the click is removed from draw and becomes drawnLine. The loop
	// then stops, so other nearby lines stay in draw.
	for (int i=0;i<draw.size();i++) {
	    DrawnLine temp= draw.get(i);
	    if ( temp.closest( x,y ) < 10. ) {
		drawnLine= temp;
		drawnLine.color= Color.red;
		draw.remove(i);
		break;
	    }
	}
    }

    /*
      ------------------------------------------------------------------------
      saveFile()
      ------------------------------------------------------------------------
    */
    void saveFile() {
	// A line still being edited is committed first so that it is included in the saved file.
	if ( drawnLine != null ) {
	    drawnLine.color= Color.blue;
	    draw.add( drawnLine );
	    drawnLine= null;
	}
	try {
	    LimitedPrintStream koffi;
	    int  doit=0;
	    int  answer= JOptionPane.showConfirmDialog(null,
							      "\n\n Do you want to write the measurements data to "+
							      baseTitle+".measure?", "Writing measure data", JOptionPane.YES_NO_CANCEL_OPTION);
	    String targetFile= baseTitle+".measure";
	    if ( answer == JOptionPane.YES_OPTION )
		doit= 1;
	    if ( answer == JOptionPane.NO_OPTION ) {
		String answer2= JOptionPane.showInputDialog("Input the name of the file (.measure will be added).\n\n LEAVE BLANK TO CANCEL.");
		if ( answer2.length() > 0  ) {
		    baseTitle= answer2;
		    targetFile= baseTitle+".measure";
		    baseTitle= answer2;
		    doit= 1;
		}
	    }
	    if ( doit == 0 )
		screen.ffln(" Cancelled");
	    else {
		koffi= new LimitedPrintStream(targetFile);
		// The bmp entry is rebuilt from baseTitle. If a new name was entered, the saved file
		// points to <newname>.bmp rather than to the image that was loaded.
		koffi.ffln("bmp = "+baseTitle+".bmp");
		koffi.ffln("conversion = "+conversion);
		koffi.ffln("mult = "+mult);
		koffi.ffln("xoffset = "+xoffset);
		koffi.ffln("yoffset = "+yoffset);
		// Every line then writes six values to the stream in the order the reader expects.
		koffi.ffln("draw = ");
		
		for ( int i=0;i<draw.size();i++) {
		    draw.get(i).write(koffi);
		}
	    }
	} catch (Exception e ) {
	    JOptionPane.showMessageDialog(null, e.toString(), "Writing measure data", JOptionPane.ERROR_MESSAGE);
	}
    }


}
