/*
 * Draws an interactive sky chart on an AWT canvas and turns mouse and key input into changes of
 * the shared StarMap `sm`. `paint` sizes the map area from the parent container and clears it. It
 * then draws in layers: constellations, stars (reading a dim-star region when zoomed in),
 * NGC/Messier objects, doubles, asteroids, notes, marked and named stars, grid and polar marker,
 * reference circle, cross, camera outline, planets, `sm`'s buttons and, when a StarView exists, a
 * grayscale image panel with candidate outlines. Catalog positions go through `translate` with
 * `sm.matrix` and then a polar projection centred on the view pole; `PixelsToRADec` and
 * `untranslate` reverse this for double-clicks. `paint` writes `dx`, `dy` and the image-panel
 * bounds, which the mouse handlers, `outside` and `connectPoints` later read, so those rely on at
 * least one paint having run.
 */
package Neptune.astronomy;

import Neptune.io.LimitedPrintStream;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.font.LineMetrics;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;


public class Screen extends Canvas {


	/**
	 * Side in pixels of the square image panel; set in paint from the image width, then cut down
	 * to dx and dy.
	 */
	public int size=0;
    boolean debug=false;
    /**
     * Angular separation in degrees between Jupiter and Saturn, recomputed in paint only when
     * planets are shown, and put in the window title by paintit.
     */
    double sepdist=0;
    /**
     * Formats sm.now for the window title in paintit.
     */
    public SimpleDateFormat sdf=new SimpleDateFormat();
	/**
	 * Region indices chosen by paint from the map centre; they are compared with
	 * sm.raCurrent/sm.decCurrent to decide whether dim stars must be reread. RA index 99 marks the
	 * two polar declination bands.
	 */
	public int raCurrent=0;
	/**
	 * Point size for constellation names; the image caption uses fontSize/1.5 truncated, so 18
	 * gives 12.
	 */
	public int fontSize=18;
	public int decCurrent=0;
	public double stretch=1820.;
/**
 * Pixel position of the polar reference marker. It is updated whenever the grid is drawn and the
 * marker lies in the front hemisphere, even if it falls outside the map area.
 */
public double xcPolar,ycPolar;
    public double [] manualPixelX=new double [2];
	public double [] manualPixelY=new double [2];
	public double [] manualRA=new double [2];
	public double [] manualDec=new double [2];
	public double manualPhi=0;

    /**
     * x and y hold the last mouse press or release pixel, shown in the title by paintit; dx and dy
     * are the map area's width and height in pixels, written at the start of each paint and read
     * by every projection.
     */
    public double x,y,dx,dy,ra1,ra2,dec1,dec2;
    public StarMap sm;
    public boolean printNames;
    /**
     * Index into sm.notes of the note shown in the note dialog; First, Next and Previous move it
     * and keep it within 0..size-1.
     */
    public int noteShowing=0;

    /**
     * con turns radians into degrees. base is 10^0.2, so in base^(8-mag) each magnitude brighter
     * makes a dot 1.585 times wider and five magnitudes make it 10 times wider.
     */
    public double con,base;

  /**
   * Set when a single click writes a star label straight onto the canvas.
   */
  public boolean magOnScreen=false;
   public Screen me;
   /**
    * Used only by the press and release handlers to log through ffln.
    */
   public LimitedPrintStream out = new LimitedPrintStream(System.out);

	 /**
	  * When true, paint draws crosshairs through the middle of the image panel.
	  */
	 public boolean cross=true;
    

	 // screen is the drawing object for the main screen
	 //   the starmap drawing is done through the paint method.
	 //
	 //    the paint method also draws the stars, asteroids, and other objects that 
	 //    might be drawn on the screen.
   
    public Screen(StarMap sm0, double unused) {
		 // Keeps the StarMap, sets the initial full-sky ranges and registers the mouse and key
		 // listeners. Nothing is drawn until AWT calls paint.
		 me=this;
			sm=sm0;  
			// The flag is copied once here, so later changes to sm.debug do not reach this screen.
			debug=sm.debug;
  	 printNames=false;
		
		   base=Math.pow(10.,0.2);   // set the brightness ranges of the stars 
 	 	 // Initial declination range -90..90 degrees and RA range 0..24 hours, the whole sky.
 	 	 dec1=-90.; dec2=90.; ra1=0.; ra2=24.;
 	 	 con=180./Math.PI;  // usual conversion value.



//----------------------------------------------------------------------------------------
// Code to allow mouse and key to affect info upon screen:


 	addMouseMotionListener(new MouseMotionAdapter() {
      public void mouseMoved(MouseEvent e) {
          }
        });
//
//-----------  now handle the mouse click action


         addMouseListener(new MouseAdapter() {
            // Starts a square selection only when the press lands strictly inside the image panel
            // bounds that the last paint stored in sm.sv; any other press cancels a pending
            // square.
            public void mousePressed(MouseEvent e) {
           	      x=e.getX(); y=e.getY();
           	      out.ffln(" Mouse is pressed at "+x+" "+y+"="+(x-sm.sv.xlow)+" "+(y-sm.sv.ylow));
			       sm.sv.squareForming=false;
   			 if (x>sm.sv.xlow && x<sm.sv.xhigh && y>sm.sv.ylow && y<sm.sv.yhigh) {
			       // The start corner is stored relative to the panel's top-left corner, which is
			       // the coordinate system makeSquare expects.
			       sm.sv.squareForming=true; sm.sv.x=x-sm.sv.xlow; sm.sv.y=y-sm.sv.ylow;
			          }
            	           }
            	           
            // Finishes a square begun by mousePressed. The release point is clamped into the panel
            // and made panel-relative, so dragging out of the panel still ends on its edge.
            public void mouseReleased(MouseEvent e) {
           	      x=e.getX(); y=e.getY();
 			    out.ffln(" Mouse is released at "+x+" "+y+"="+(x-sm.sv.xlow)+" "+(y-sm.sv.ylow));

		    if (sm.sv.squareForming) {
			       if (x<sm.sv.xlow) x=sm.sv.xlow;
			       if (x>sm.sv.xhigh) x=sm.sv.xhigh; x=x-sm.sv.xlow;
			       if (y<sm.sv.ylow) y=sm.sv.ylow;
			       if (y>sm.sv.yhigh) y=sm.sv.yhigh; y=y-sm.sv.ylow;
              
			       // Both sides must exceed one pixel. A press at (10,10) and a release at (11,40)
			       // gives a width of 1, so no square is made and a plain click does not create
			       // one.
			       if (Math.abs(x-(int)sm.sv.x)>1 && Math.abs(y-(int)sm.sv.y)>1) {
			             System.out.println(" Make a square between "+sm.sv.x+" "+sm.sv.y+" and "+x+" "+y);
			             sm.sv.makeSquare((int)sm.sv.x,(int)sm.sv.y,(int)x,(int)y);
			             repaint();
			           }
			         // The flag is cleared whether or not a square was made, so the next release
			         // without a fresh press inside the panel does nothing.
			         sm.sv.squareForming=false;
				}
            	           }
            	           
            		
                public void mouseDragged(MouseEvent e) {
                	System.out.println(" Mouse dragged");
               }
            
			 // Two or more clicks recentre the chart on the clicked sky point (and may open a
			 // nearby note); a single click in the map area labels the nearest drawn star.
			 public void mouseClicked(MouseEvent e) { 
			 	if (e.getClickCount()>1) {
			 	/** A double-click - go to that place and recenter chart*/
			 	 System.out.println(" 2 Click");
          
                sm.timeOffset=0;
			 	int x=e.getX(); int y=e.getY();
			 	  double [] radec;  
        radec=PixelsToRADec((double)x,(double)y);   // sky position of the clicked pixel
			 	// Turns the view-frame position from PixelsToRADec back into catalog RA/Dec with
			 	// sm.unmatrix, so it can be compared with note positions and used as the new
			 	// centre.
			 	radec=untranslate(radec,sm.unmatrix);
			
			// see if the click was close to one of the notes:
			if (sm.noteOn) {
			// iTarget starts at -99 and minDist very large, so with no notes the distance test
			// below fails at any ordinary dradius and nothing is opened.
			int i,iTarget=-99,d;
			double minDist=99999999.;
      Note note;
      double dra,ddec,dist;
			for (i=0;i<sm.notes.size();i++) {
				note=sm.notes.elementAt(i); 
				// The RA difference is multiplied by 15 so both axes are in degrees; no cos(dec)
				// factor is applied, so RA gaps count in full even near the poles.
				dra=(note.ra-radec[0])*15; ddec=(note.dec-radec[1]);
				dist=dra*dra+ddec*ddec; if (dist<minDist) {minDist=dist;  iTarget=i;}
				  }
		    // The angular distance is scaled by 400/dradius to a rough pixel count. With dradius
		    // 10 and a note 0.05 degrees away, d = 0.05/10*400 = 2, which is under 4, so the note
		    // opens.
		    d=(int)(Math.sqrt(minDist)/sm.dradius*400.);  // want to see if target is here
		    if (d<4) {
		    	note=sm.notes.elementAt(iTarget);
		     showNote(note,false,400,400); 
				}
				}
			 	
			 	   // Button 3 leaves the centre unchanged but still recentres and repaints; every
			 	   // other button moves the centre to the clicked position.
			 	   if (e.getButton()!=3)  {
			 	sm.center=radec; sm.reCenter();
			 		}
			 		   sm.reCenter();
  System.out.println(" Calling paintit 1");
			 		 paintit();
			 		}
			 	
			 else {
         System.out.println (" 1 Click");
			 	
			 	int closest,i;
			int x=e.getX(); int y=e.getY();
			System.out.println("   pixel address = "+x+" "+y);
			
			// find the nearest visible star to the click and label it

			if (x<dx) {
			closest=-99;
			double ddx,ddy,d,close=9999999.;
			// The search uses the ss.x/ss.y pixels written by the last paint. Stars not drawn then
			// were left at 9999, so they are far from any click and are never chosen by mistake.
			Star ss=sm.stars[0]; 
			for (i=0;i<sm.stars.length;i++) {
				ss=sm.stars[i]; 
				if (ss.mag<sm.mag) {
				       // Squared pixel distance is enough for finding the minimum, so no square
				       // root is taken.
				       ddx=(x-ss.x);ddy=(y-ss.y); d=ddx*ddx+ddy*ddy;
				        if (d<close) {close=d; closest=i;}
				}
			}
			
			if(closest!=-99) {
				ss=sm.stars[closest];
				  // The label is drawn outside paint with getGraphics, so the next paint's black
				  // fill erases it.
				  Graphics graphics = getGraphics();
			      graphics.setColor(Color.white);
            String s=ss.toString();
     		graphics.drawString(s,x,y);
     		magOnScreen=true;
				}
			}
			}
			}   // end of 1 click
			
		});
	 
	
	// Key events typed while the canvas has focus are handed on to the StarMap frame, which does
	// the key handling; paint calls requestFocus so this listener keeps receiving them.
	addKeyListener(new KeyAdapter()  {   
		public void keyTyped(KeyEvent e) {
		       char c=e.getKeyChar();
		       sm.dispatchEvent(e);
		       }
		public void keyPressed(KeyEvent e) {
		       char c=e.getKeyChar();
		       sm.dispatchEvent(e);
		       }
		       });
	 	
		}

//-------------------------------------------------------------------------------
//  simple routine to set stuff:

public double  setMag(double d) {sm.mag=d;
			// Clamps the limiting magnitude to 4..15 before storing it on sm, so 20 becomes 15 and
			// 2.5 becomes 4; the clamped value is returned.
			if (sm.mag>15) sm.mag=15.;
			if (sm.mag<4) sm.mag=4.;
			return sm.mag;			
				}

/**
 * RA bounds in hours (from 0 and 24 at start); paint divides their span by dx.
 */
public void setRA (double a, double b) 
  {ra1=a; ra2=b;}
  
  public double getRA1() { return ra1;}
  public double getRA2() { return ra2;}
  public double getDec1() { return dec1;}
  public double getDec2() { return dec2;}

public void setDec (double a, double b)
  {dec1=a; dec2=b;}

public void setPrint(boolean  a)
  {printNames=a;}  
  

//--------------------------------------------------------------------

// paint the star map and all of its overlays


public void paint(Graphics graphics)
  {
  
  	double x0,y0;
  	double [] a=new double [2];
  	Star ss;
  	int i=0;

 	// Sizes come from the parent container, not from the canvas itself.
 	Container c=getParent();
 	graphics.setColor(Color.black);  // set to blank out all before
   graphics.fillRect(0,0,c.getWidth(),c.getHeight());
   int border=5;
   
   	// With no StarView the map uses the full width; otherwise it takes the left half and the image
   	// panel goes in the right half, so a 1600-pixel parent gives dx 800.
   	dx=c.getWidth();

	if (sm.sv!=null) dx=c.getWidth()/2;
	 
    // The map takes 80 percent of the height, and the strip below holds the buttons; a 1000-pixel
    // parent gives dy 800.
    dy=c.getHeight()/1.25;

    // dradius is the angular distance in degrees from the map centre to its top or bottom edge,
    // because (90-dec)=dradius projects to exactly dy/2 pixels.
    double dradius=sm.dradius;
 	
 	// draw a border box

    graphics.setColor(new Color(0.3F,0.3F,0.3F));
 	// Grey frame around the map area only, not the image panel.
 	graphics.drawLine(1,1,1,(int)dy-1); 
 	graphics.drawLine(1,(int)dy-1,(int)dx-1,(int)dy-1);
 	graphics.drawLine((int)dx-1,(int)dy-1,(int)dx-1,1); 
 	graphics.drawLine((int)dx-1,1,1,1);
    
 
 	/** plot constellation lines */

 	if (sm.constellationOn) {

 		 Line line;
   graphics.setColor(new Color(0.F,.5F,0.F));
 	// connectPoints projects and clips each line, so segments half off the map are cut at the
 	// edge.
 	for (i=0;i<sm.nline;i++) {
 		  line=sm.lines[i];
 		  
 		  connectPoints(graphics,line.ra1,line.dec1,line.ra2,line.dec2);
	
 		 }
    
// label the constellations at their own centers.

	 Constellation con1;
	 for (i=0;i<sm.nconst;i++) {
	  	con1=sm.constellations[i];
	  	// translate rotates the sky so the map centre becomes declination 90 in the view frame.
	  	// Only the hemisphere around the centre (a[1]>0) is labelled.
	  	a[0]=con1.ra; a[1]=con1.dec; a=translate(a,sm.matrix);
  		if(a[1]>0) {
  		   
	  			// Polar projection. With dradius 20, dx=dy=800 and view position RA 6h, dec 80: r
	  			// = 10/20*400 = 200; the angle is 90 degrees, so y0 = 400 and x0 = -200+400 = 200,
	  			// left of centre. RA 0h would fall below centre.
	  			x0=(90-a[1])/dradius*dy/2.;
		  	  	y0=x0*Math.cos(a[0]*15./con)+dy/2.;
				x0=-x0*Math.sin(a[0]*15./con)+dx/2.;
				
				// Flips mirror the projected point across the map area's width or height.
				if (sm.flipHorizontal)  {
				    x0=-x0+dx; }
				if (sm.flipVertical) {
				     y0=-y0+dy;}
				
				if (x0>0 && x0<dx && y0>0 && y0<dy) {
		   // The font is rebuilt at fontSize on each label, and the name is centred horizontally
		   // on the point and moved down by one line height.
		   FontMetrics fm = graphics.getFontMetrics();
		   Font f = fm.getFont();
 		    graphics.setFont(new Font(
              f.getName(),
              f.getStyle(),
              fontSize)
       		);
		   LineMetrics lm = fm.getLineMetrics(con1.name, graphics);
    				graphics.drawString(con1.name,(int)(x0-fm.stringWidth(con1.name)/2.),(int)(y0+lm.getHeight()));  // centerhorizontally...
 				}
	  }
			  }
			  }


    // Dim stars are fetched by region only below 8 degrees, where the magnitude limit reaches 9 or
    // more.
    if (sm.dradius<8.) {   // not too large FOV: find the region and read its dim stars

	      int iii=0;
	      if (debug) System.out.println(" center is at "+sm.center[0]+" "+sm.center[1]);
      	// The centre RA goes from hours to degrees and is wrapped into 0..360 for comparison with
      	// the region limits.
      	double rac=sm.center[0]*15;
	      while (rac<0) rac=rac+360.; while (rac>360) rac=rac-360.;
	      if(debug)System.out.println(" Normal checking "+rac+" against limits for regions");

		 // The loop stops at the first of the 16 RA regions that contains the centre, leaving i at
		 // that region.
		 for (i=0;i<16;i++) {
	       double ssh=rac;
	       // Regions that wrap past 360 or below 0 are matched by shifting the test value. For
	       // ralow 350 and rahigh 370, rac 5 becomes 365 and matches.
	       if (sm.rahigh[i]>=360. && ssh<=sm.ralow[i]) ssh+=360.;
	       if (sm.ralow[i]<=0. && ssh>=sm.rahigh[i]) ssh+=-360.;
          if (debug){
		   System.out.println(" Normal checking "+ssh+" against limits for region i="+i);
                        }
          if (ssh>=sm.ralow[i] && ssh<=sm.rahigh[i]) break;}
	// i reaching 16 means no region matched. The limits are printed and the whole program exits.
	if (i==16) {System.out.println(" Not supposed to get here 1.  Printing what I know:");
	  for (i=0;i<16;i++) {
	       double ssh=rac;
	       if (sm.rahigh[i]>=360. && ssh<=sm.ralow[i]) ssh+=360.;
	       if (sm.ralow[i]<=0. && ssh>=sm.rahigh[i]) ssh+=-360.;
		   System.out.println(" Checking "+ssh+" against limits for region i="+i);
		   System.out.println("   == "+sm.ralow[i]+" and "+sm.rahigh[i]);
          if (ssh>=sm.ralow[i] && ssh<=sm.rahigh[i]) break;
                        }
	       System.exit(1);
	     }
	   	  iii=0;
		 double dec=sm.center[1];
		 int j;
	    // Picks the first of 16 declination bands that contains the centre declination; finding
	    // none also exits the program.
	    for (j=0;j<16 && !(dec>=sm.declow[j] && dec<=sm.dechigh[j]);j++) {}
	    if (j==16) {System.out.println(" Not supposed to get here 2."); System.exit(1);}
	     int rr=i,dd=j;

      // the polar declination bands use RA index 99
      if (j==0 || j==15) rr=99;

	   		raCurrent=rr; decCurrent=dd;
	   System.out.println(" Comparing region I calculate we are in: "+raCurrent+" "+decCurrent);
	   System.out.println("   with the on StarMap thinks is current: "+sm.raCurrent+" "+sm.decCurrent);
 		// Reads dim stars only when the region changes, so repeated paints within one region do
 		// not reread them.
 		if (raCurrent!=sm.raCurrent || decCurrent!=sm.decCurrent) {
 		    System.out.println(" Reading dim stars from region "+raCurrent+" "+decCurrent);
 		    sm.readDimStars( raCurrent,decCurrent );

			}}


//  now draw the stars


   System.out.println(" Drawing the stars");  
   double rasize=(ra2-ra1)/dx;
   double decsize=(dec2-dec1)/dy;

	graphics.setColor(Color.white);
   // The visible-star list is rebuilt on every paint; single clicks and other users of
   // sm.visibleStars see only the stars drawn on this pass.
   sm.nVisibleStars=0;

   for (i=0;i<sm.stars.length;i++) {
   // Each star's pixel is reset to 9999 first so stars skipped below keep a position far off
   // screen.
   ss=sm.stars[i]; ss.x=9999.; ss.y=9999.;

      int starCounter=0;
		 // Magnitude limit grows as the field shrinks: dradius of 64 or more gives 5, under 64
		 // gives 6, under 32 gives 7, under 16 gives 8, under 8 gives 9, and under 4 gives 100,
		 // which means no limit. dradius 10 gives 8.
		 double magLevel=5.;
		 if (sm.dradius<64) magLevel=6.;
		 if (sm.dradius<32) magLevel=7.;
		 if (sm.dradius<16) magLevel=8.;
		 if (sm.dradius<8) magLevel=9.;
		 if (sm.dradius<4) magLevel=100.;


  // Stars must also lie strictly between Star.magMin and Star.magMax.
  if(ss.mag<=magLevel && ss.mag<Star.magMax && ss.mag>Star.magMin) {
    	a[0]=ss.ra; a[1]=ss.dec; a=translate(a,sm.matrix);
  // Keeps objects within 2.5*dradius degrees of the centre and in the front hemisphere. With
  // dradius 20 this needs view declination above 40, so within 50 degrees of the centre.
  if (!(a[1]>(90-2.5*sm.dradius) && a[1]>0)) continue;

  			a=RADecToPixels(a);
			x0=a[0]; y0=a[1];
	
		  // Points on or outside the map edge are skipped, so stars never spill into the button
		  // strip or the image panel.
		  if (x0<=0 || x0>=dx || y0<=0 || y0>=dy) continue;	

   		double brighten=1;

   		 // With brightOn every dot has radius 2. Otherwise the radius is
   		 // base^(8-mag+sm.brighten)/sqrt(dradius), clamped to 1..10. For mag 3, brighten 0 and
   		 // dradius 16: 10/4 = 2.5 pixels; mag 8 gives 0.25, raised to 1.
   		 double rad=2.;
   		if (!sm.brightOn) {
   			    rad=(Math.pow(base,8.-ss.mag+sm.brighten))/Math.sqrt(sm.dradius); 
   				if(rad>10.) rad=10;
     		if (rad<1) rad=1;
     		}
  		
			if (x0>0 && x0<dx && y0>0 && y0<dy) {
			     // Stars flagged fromData are drawn white and the others green.
			     if (ss.fromData) {
			     if (brighten==1) graphics.setColor(Color.white);
			     else 
			     {
			     	graphics.setColor(new Color((float)brighten,(float)brighten,(float)brighten));
		
			}}
			else graphics.setColor(Color.green);
   		 // With sm.fromDataOnly set, only fromData stars are drawn and recorded.
   		 if(!sm.fromDataOnly || (sm.fromDataOnly && ss.fromData)) {
      	 	if (sm.showMagnitudes) graphics.drawString(""+ss.mag,(int)(x0+rad),(int)(y0-rad-2));
      	 	graphics.fillOval((int)(x0-rad),(int)(y0-rad),(int)(2*rad),(int)(2*rad));
            ss.x=x0; ss.y=y0;
      	 	// Only drawn stars get a real pixel position and a slot in sm.visibleStars.
      	 	sm.visibleStars[sm.nVisibleStars]=ss;
      	  ++sm.nVisibleStars;
			  }
       }
      }
     }
 	 	 	
     System.out.println(" Finished plotting stars");	
    int verbose=1;
    if (verbose!=0) System.out.println(" There are "+sm.nVisibleStars+" visible");
    
    
 /** show the page for the closest NGC object in the browser pane*/
 
 
 if (sm.ngcOn || sm.messierOn) {
 	// Below 200 degrees the nearest catalog object's page is loaded into sm.jNGCPane and its frame
 	// is shown.
 	if(sm.dradius<200) {
  System.out.println(" Finding closest NGC");
   NGC ngcClosest=sm.closestNGC();
  System.out.println(" Back from finding closest NGC");

   if (ngcClosest!=null) {
   	System.out.println(" Closest NGC is <"+ngcClosest.name+">");
   
  	try{
           if (ngcClosest.name.startsWith("I"))
    		 sm.jNGCPane.setPage("https://en.wikipedia.org/wiki/IC_"+ngcClosest.name.substring(1));
    		else
    		 sm.jNGCPane.setPage("https://en.wikipedia.org/wiki/NGC_"+ngcClosest.name);
  		}
  		catch (IOException q) {
  			// If the page fails to load a fixed search page is tried, and a second failure is
  			// ignored so painting carries on.
  			try {
  		 sm.jNGCPane.setPage("https://duckduckgo.com/?q=ic417&atb=v225-1&ia=web");
  		 }
  		catch (IOException q2) {}
  			}
  		}
  
   if(!sm.NGCframe.isVisible()) 
	   sm.NGCframe.setVisible(true);
   		}


 if(verbose!=0) System.out.println(" Drawing NGC");
   //now the items themselves

		 graphics.setColor(new Color(0.8F,0F,0.8F));

		 NGC ngc;
int ngcCounter=0;
// onScreen is cleared for every object first, so it reflects only this paint.
for (i=0;i<sm.ngccount;i++) {
   ngc=sm.ngcs[i];
   ngc.onScreen=false;
      if (ngc.mag<NGC.magMin || ngc.mag>NGC.magMax) continue;

	// In Messier mode only Messier objects pass. Otherwise all objects pass, unless faintOn is
	// set, in which case only those flagged bright pass.
	if (!((sm.messierOn && ngc.Messier) || (!sm.messierOn &&(!sm.faintOn||(sm.faintOn &&ngc.bright))))) continue;

	    a[0]=ngc.ra; a[1]=ngc.dec; a=translate(a,sm.matrix);
	    
	   if (!(a[1]>(90-2.5*sm.dradius) && a[1]>0)) continue; 
	    
      x0=(90-a[1])/dradius*dy/2.;
	  y0=x0*Math.cos(a[0]*15./con)+dy/2.;
	  x0=-x0*Math.sin(a[0]*15./con)+dx/2.;
   
   	if (sm.flipHorizontal)  x0=-x0+dx;
     if (sm.flipVertical) y0=-y0+dy;
   
    double  rad=2.;
   
	   	 if(y0>0 && y0<dy && x0>0 && x0<dx) {
	   	 	   graphics.fillOval((int)(x0-rad),(int)(y0-rad),(int)(2*rad),(int)(2*rad));
	   	 	   ngcCounter++;
	   	 	   ngc.onScreen=true;
	   	 	   }

       // dimension is divided by 60 and then scaled like a degree value, halved for a radius. With
       // dimension 30, dradius 5 and dy 800: 30/600*400 = 20 pixels.
       double  radius=(ngc.dimension)/(2*sm.dradius*60)*dy/2;
      if(y0>0 && y0<dy && x0>0 && x0<dx) graphics.drawOval((int)(x0-radius),(int)(y0-radius),(int)(2*radius),(int)(2*radius));

	   // Messier mode always labels: the full description with nameOn, else the Messier name. The
	   // other mode labels only with nameOn.
	   if (sm.messierOn) {		
	   	 	   if(y0>0 && y0<dy && x0>0 && x0<dx) {
	   		if (sm.nameOn) graphics.drawString(ngc.toString(),(int)x0,(int)y0);
	   		else  graphics.drawString(ngc.MessierName,(int)x0,(int)y0);}
	   			}
	   			
			else if(y0>0 && y0<dy && x0>0 && x0<dx) { 
				if (sm.nameOn)  graphics.drawString(ngc.toString(),(int)x0,(int)y0);
				}
			}
 }



/** now plot the double stars**/
/** labels of stars at the same pixel are moved down by ndup lines*/

 
  if (sm.doubleOn) { 
  	// Doubles are drawn in yellow, filtered to bright ones when faintOn is set.
  	if (verbose!=0) System.out.println(" Drawing doubles");	
   int doubleCounter=0;
    graphics.setColor(Color.yellow);
    DoubleStar ds;
    double  rad=1.;
    // xpix/ypix remember the last drawn double's pixel, and ndup counts how many in a row land on
    // the same pixel so their labels stack 12 pixels apart.
    double  xpix=0,ypix=0; int ndup=0;
    for (i=0;i<sm.dscount;i++) {
   		ds=sm.ds[i];
   		if (!sm.faintOn || (sm.faintOn && ds.bright)) {
    	a[0]=ds.ra; a[1]=ds.dec; a=translate(a,sm.matrix);
    	if (!(a[1]>(90-2.5*sm.dradius) && a[1]>0)) continue;

      x0=(90-a[1])/dradius*dy/2.;
	  y0=x0*Math.cos(a[0]*15./con)+dy/2.;
	  x0=-x0*Math.sin(a[0]*15./con)+dx/2.;
   
   	if (sm.flipHorizontal)  x0=-x0+dx;
     if (sm.flipVertical) y0=-y0+dy;
    
     rad=2.;
   
     if (!sm.brightOn) {
   			    // The primary's dot follows mag[0] with a minimum of 2 and, unlike stars, no upper
   			    // clamp.
   			    rad=(Math.pow(base,8.-ds.mag[0]))/Math.sqrt(sm.dradius); 
   				if (rad<2) rad=2;
   		}

	   	 if(y0>0 && y0<dy && x0>0 && x0<dx) {
	   	 	   graphics.fillOval((int)(x0-rad),(int)(y0-rad),(int)(2*rad),(int)(2*rad));
	   	 	   doubleCounter++;
	   	 	   }


/** separation in pixels; the companion is drawn at the position angle */
  
       double sepd=ds.separation/(sm.dradius*3600)*dy/2;

       // ndup resets as soon as a double lands on a different pixel, so only consecutive array
       // entries stack.
       if(y0>0 && y0<dy && x0>0 && x0<dx) {
			  if (x0==xpix && y0==ypix) ++ndup;
			  else ndup=0;
			  xpix=x0;
			  ypix=y0;


              // With a known separation and PA the companion is drawn as a dot; a zero separation
              // or a PA above 998 gives a circle of radius sepd instead.
              if (ds.separation!=0 && !(ds.PA>998)) {
			  if (!sm.brightOn) {
			   		rad=Math.pow(base,8.-ds.mag[1])/Math.sqrt(sm.dradius);
			   		if (rad<2) rad=2;
			   		}
			  // PA 0 puts the companion straight above the primary and PA 90 to its left; each
			  // flip mirrors its own axis of the offset.
			  a[0]=x0-sepd*Math.sin(ds.PA/180.*Math.PI); a[1]=y0-sepd*Math.cos(ds.PA/180.*Math.PI);
			  if(sm.flipHorizontal) a[0]=x0+sepd*Math.sin(ds.PA/180.*Math.PI);
			  if(sm.flipVertical) a[1]=y0+sepd*Math.cos(ds.PA/180.*Math.PI);
           graphics.fillOval((int)(a[0]-rad),(int)(a[1]-rad),(int)(2*rad),(int)(2*rad));
			  }

			else
				{graphics.drawOval((int)(x0-sepd),(int)(y0-sepd),(int)(2*sepd),(int)(2*sepd));
			  if (sm.nameOn) graphics.drawString(ds.toString(),(int)(x0),(int)(y0)+12*ndup);
			  }

			  if (sm.nameOn) graphics.drawString(ds.toString(),(int)(x0),(int)(y0)+12*ndup);

			}
		   }
		   }

}

// put in the asteroids:


   if (sm.asteroidOn) {

  int asteroidCounter=0;

  graphics.setColor(new Color(0.8F,0.F,0.F));
  
  Asteroid ast;
  for (i=0;i<sm.nasteroid;i++) {
   ast=sm.asteroids[i];
   ast.onScreen=false;    
      // The position corrections are added before the rotation into the view frame.
      a[0]=ast.ra+ast.corrRa; a[1]=ast.dec+ast.corrDec; a=translate(a,sm.matrix);
       if (!(a[1]>(90-2.5*sm.dradius) && a[1]>0)) continue;

      x0=(90-a[1])/dradius*dy/2.;
	  y0=x0*Math.cos(a[0]*15./con)+dy/2.;
	  x0=-x0*Math.sin(a[0]*15./con)+dx/2.;

   	if (sm.flipHorizontal)  x0=-x0+dx;
     if (sm.flipVertical) y0=-y0+dy;

     double rad=2.;
   
     if (!sm.brightOn) {
   			    // Asteroid dots use the same brightness law as stars with sm.brighten added, but
   			    // have a minimum radius of 2 and no maximum.
   			    rad=(Math.pow(base,8.-ast.mag+sm.brighten))/Math.sqrt(sm.dradius); 
   				if (rad<2) rad=2;
   		}
   		

	   	 if(y0>0 && y0<dy && x0>0 && x0<dx) {
	   	 	   graphics.fillOval((int)(x0-rad),(int)(y0-rad),(int)(2*rad),(int)(2*rad));
	   	 	   asteroidCounter++;
	   	 	   ast.onScreen=true;
	   	 	   }

      
       if (y0>0 && y0<dy && x0>0 && x0<dx) {
        if (!sm.brightOn) {
         		rad=Math.pow(base,8.-ast.mag)/Math.sqrt(sm.dradius); 
         		if (rad<1) rad=1;
         		}

          if (sm.nameOn) graphics.drawString(ast.toString(),(int)x0,(int)y0);

	}

	}
			}


/** show the notes in the proper location; a double-click near one opens it*/
/** put open squares where notes are located*/



  if (sm.noteOn) {

  int noteCounter=0;

  graphics.setColor(new Color(1.0F,0.33F,0.F));
 
  Note note;
  for (i=0;i<sm.notes.size();i++) {
   note=sm.notes.elementAt(i);
      a[0]=note.ra; a[1]=note.dec; a=translate(a,sm.matrix);
      // Notes use the same front-hemisphere window as stars and appear as orange hollow squares 6
      // pixels wide; double-clicking near one opens it.
      if (!(a[1]>(90-2.5*sm.dradius) && a[1]>0)) continue;


      x0=(90-a[1])/dradius*dy/2.;
	  y0=x0*Math.cos(a[0]*15./con)+dy/2.;
	  x0=-x0*Math.sin(a[0]*15./con)+dx/2.;

   	if (sm.flipHorizontal)  x0=-x0+dx;
     if (sm.flipVertical) y0=-y0+dy;

   		 	double rad=3.; 
	   	 	   if(y0>0 && y0<dy && x0>0 && x0<dx) {
	   	 	   	graphics.drawRect((int)(x0-rad),(int)(y0-rad),(int)(2*rad),(int)(2*rad));
	   	 	   	noteCounter++;
	   	 	   		}
			}
			}


	/** show any marked objects*/

   if (sm.marked.size()>0)  {
   
   	// Each marked object is logged, drawn as a hollow square and labelled 4 pixels up and to the
   	// right.
   	for (i=0;i<sm.marked.size();i++) {
   	  MarkedObject m=sm.marked.get(i);
   	   System.out.println(" Marking "+m.ra+" "+m.dec+" "+m.label);
   	   
   	   a[0]=m.ra; a[1]=m.dec; a=translate(a,sm.matrix);
           
       if (!(a[1]>(90-2.5*sm.dradius) && a[1]>0)) continue;

      x0=(90-a[1])/dradius*dy/2.;
	  y0=x0*Math.cos(a[0]*15./con)+dy/2.;
	  x0=-x0*Math.sin(a[0]*15./con)+dx/2.;

   	if (sm.flipHorizontal)  x0=-x0+dx;
     if (sm.flipVertical) y0=-y0+dy;
      
       			 	double rad=3.; 
	   	 	   if(y0>0 && y0<dy && x0>0 && x0<dx) {
	   	 	   	graphics.drawRect((int)(x0-rad),(int)(y0-rad),(int)(2*rad),(int)(2*rad));
		   FontMetrics fm = graphics.getFontMetrics();
		   LineMetrics lm = fm.getLineMetrics(m.label, graphics);
    				graphics.drawString(m.label,(int)(x0+4.),(int)(y0-4.));
 				}
   	}
   	}

	/** show any named stars as well.*/

   if (sm.namingStars)  {
   	  // Named stars get red text only, with no marker, offset like the marked labels.
   	  graphics.setColor(new Color(1.0F,0.F,0.F));

   	for (i=0;i<sm.starNames.size();i++) {
   	  StarName STN=sm.starNames.elementAt(i);

   	   a[0]=STN.ra; a[1]=STN.dec; a=translate(a,sm.matrix);
           
       if (!(a[1]>(90-2.5*sm.dradius) && a[1]>0)) continue;

      x0=(90-a[1])/dradius*dy/2.;
	  y0=x0*Math.cos(a[0]*15./con)+dy/2.;
	  x0=-x0*Math.sin(a[0]*15./con)+dx/2.;

   	if (sm.flipHorizontal)  x0=-x0+dx;
     if (sm.flipVertical) y0=-y0+dy;
      
       			 	double rad=3.; 
	   	 	   if(y0>0 && y0<dy && x0>0 && x0<dx) {
		   FontMetrics fm = graphics.getFontMetrics();
		   LineMetrics lm = fm.getLineMetrics(STN.toString(), graphics);
    				graphics.drawString(STN.toString(),(int)(x0+4.),(int)(y0-4.));
 				}
   	}
   	}



/**  now draw the grid lines*/

    if (sm.gridOn) {
        graphics.setColor(Color.blue);
        i=0;
      // Circles of constant declination every 10 degrees from -90 to 80, each sampled as one-pixel
      // dots at every degree of RA (i/15 hours).
      while (i<360) {
        double ra=(float)i/15.; int j=0;
         while (j<18)  {
            double dec=(float)(10*j-90);
            a[0]=ra; a[1]=dec; a=translate(a,sm.matrix);
 			if(a[1]>0) {
  		   
	  			x0=(90-a[1])/dradius*dy/2.;
		  	  	y0=x0*Math.cos(a[0]*15./con)+dy/2.;
				x0=-x0*Math.sin(a[0]*15./con)+dx/2.;
				if (sm.flipHorizontal)  x0=-x0+dx;
     			 if (sm.flipVertical) y0=-y0+dy;
      
				if (y0>0 && y0<dy && x0>0 && x0<dx) graphics.drawOval((int)x0,(int)y0,1,1);
			 
			 }
		    j++; }
		    i=i+1;
            }

		 i=0;
      // The 24 hour circles, each sampled at every degree of declination from -90 to 90.
      while (i<24) {
        double ra=(float)i; int j=0;
         while (j<181)  {
            double dec=(float)(j-90);
            a[0]=ra; a[1]=dec; a=translate(a,sm.matrix);
            if (a[1]>0) {
		    x0=(90-a[1])/dradius*dy/2.;
		    y0=x0*Math.cos(a[0]*15./con)+dy/2.;
			x0=-x0*Math.sin(a[0]*15./con)+dx/2.;
			if (sm.flipHorizontal)  x0=-x0+dx;
     		if (sm.flipVertical) y0=-y0+dy;
			if (y0>0 && y0<dy && x0>0 && x0<dx) graphics.drawOval((int)x0,(int)y0,1,1);
			}
		    j++; }
		    i=i+1;
            }

//  polar reference position, marked with a green circle and cross

    double jdate=System.currentTimeMillis()/1000./3600./24.-10957;  // days since 2000
		double ra=0.308604;
		double dec=90-0.0000162180*jdate;

		// The polar position is stored on sm every time the grid is drawn; it is only computed
		// when the grid is on.
		sm.raPolar=ra; sm.decPolar=dec;
        a[0]=ra; a[1]=dec; a=translate(a,sm.matrix);
     if (a[1]>0) {
		 x0=(90-a[1])/dradius*dy/2.;
		 y0=x0*Math.cos(a[0]*15./con)+dy/2.;
		 x0=-x0*Math.sin(a[0]*15./con)+dx/2.;
		  if (sm.flipHorizontal)  x0=-x0+dx;
     	if (sm.flipVertical) y0=-y0+dy;
      // xcPolar/ycPolar are set before the on-screen test, so they may hold a point outside the
      // map.
      xcPolar=x0; ycPolar=y0;
		 if (y0>0 && y0<dy && x0>0 && x0<dx) {
    		graphics.setColor(Color.green);
    		graphics.drawOval((int)(x0-3),(int)(y0-3),7,7);
    		graphics.drawLine((int)(x0-3),(int)y0,(int)(x0+3),(int)y0);
    		graphics.drawLine((int)x0,(int)(y0-3),(int)x0,(int)(y0+3));}
	 }
    graphics.setColor(Color.blue);

	 // Blue cross at declination 90; RA 1 is arbitrary because RA has no effect at the pole.
	 ra=1.;  dec=90;
		     a[0]=ra; a[1]=dec; a=translate(a,sm.matrix);
 			if(a[1]>0) {
  		   
	  			x0=(90-a[1])/dradius*dy/2.;
		  	  	y0=x0*Math.cos(a[0]*15./con)+dy/2.;
				x0=-x0*Math.sin(a[0]*15./con)+dx/2.;
				if (sm.flipHorizontal)  x0=-x0+dx;
     			 if (sm.flipVertical) y0=-y0+dy;
      
				if (y0>0 && y0<dy && x0>0 && x0<dx)  {
    		graphics.drawLine((int)(x0-3),(int)y0,(int)(x0+3),(int)y0);
    		graphics.drawLine((int)x0,(int)(y0-3),(int)x0,(int)(y0+3));
    	}}
    	}
    	
 /**	 draw the 90 degree circle around the center if it fits*/

        if (sm.dradius>0) {
        graphics.setColor(Color.darkGray);
        int radc=(int)(90/sm.dradius*dy/2);
        sm.degreesPerPixel=sm.dradius/dy*2;
        if (radc<dx*.5) graphics.drawOval((int)(dx/2.-radc),(int)(dy/2.-radc),radc*2,radc*2);
       }

		 // Red 5-pixel cross marking the map centre, the point double-clicks recentre to.
		 int  crosssize=5;
         graphics.setColor(Color.red);
         graphics.drawLine((int)(dx/2.),(int)(dy/2.-crosssize),(int)(dx/2.),(int)(dy/2.+crosssize));
         graphics.drawLine((int)(dx/2.-crosssize),(int)(dy/2.),(int)(dx/2.+crosssize),(int)(dy/2.));

  // camera field and guider outline, scaled by the focal ratio
  if (sm.CameraOn) {
      graphics.setColor(Color.red);
      // Half-sizes in pixels shrink as dradius or sm.fratio grows; the box is centred on the map
      // centre with a darker cross inside it.
      int camxsize=(int)(0.4666666666666667/sm.dradius*dy/4*6.3/sm.fratio);
      int camysize=(int)(0.4666666666666667/sm.dradius*dy/4*6.3/sm.fratio);
      graphics.setColor(new Color(0.5F,0F,0F));
      graphics.drawLine((int)(dx/2-camxsize),(int)(dy/2)-camysize,(int)(dx/2+camxsize),(int)(dy/2)-camysize);
      graphics.drawLine((int)(dx/2+camxsize),(int)(dy/2)-camysize,(int)(dx/2+camxsize),(int)(dy/2)+camysize);
      graphics.drawLine((int)(dx/2+camxsize),(int)(dy/2)+camysize,(int)(dx/2-camxsize),(int)(dy/2)+camysize);
      graphics.drawLine((int)(dx/2-camxsize),(int)(dy/2)+camysize,(int)(dx/2-camxsize),(int)(dy/2)-camysize);
        graphics.setColor(new Color(0.3F,0F,0F));
        graphics.drawLine((int)(dx/2+camxsize),(int)(dy/2),(int)(dx/2-camxsize),(int)(dy/2));
        graphics.drawLine((int)(dx/2),(int)(dy/2)+camysize,(int)(dx/2),(int)(dy/2)-camysize);
        
      graphics.setColor(new Color(0.5F,0F,0F));
      camxsize=(int)(0.10333333333333333/sm.dradius*dy/4*6.3/sm.fratio);
      camysize=(int)(0.13666666666666666/sm.dradius*dy/4*6.3/sm.fratio);
      // camsep is the distance from the centre to the second rectangle's centre, to the left; its
      // near and far edges lie at camsep-camxsize and camsep+camxsize.
      int camsep=(int)(0.9666666666666667/sm.dradius*dy/4*6.3/sm.fratio)-camxsize;
      graphics.drawLine((int)(dx/2-camxsize)-camsep,(int)(dy/2)-camysize,(int)(dx/2+camxsize-camsep),(int)(dy/2)-camysize);
      graphics.drawLine((int)(dx/2+camxsize-camsep),(int)(dy/2)-camysize,(int)(dx/2+camxsize-camsep),(int)(dy/2)+camysize);
      graphics.drawLine((int)(dx/2+camxsize-camsep),(int)(dy/2)+camysize,(int)(dx/2-camxsize-camsep),(int)(dy/2)+camysize);
      graphics.drawLine((int)(dx/2-camxsize-camsep),(int)(dy/2)+camysize,(int)(dx/2-camxsize-camsep),(int)(dy/2)-camysize);
      // The two circles around the map centre pass through the second rectangle's near and far
      // edges.
      graphics.drawOval((int)(dx/2-(camsep-camxsize)),(int)(dy/2-(camsep-camxsize)),(camsep-camxsize)*2,(camsep-camxsize)*2);
      graphics.drawOval((int)(dx/2-(camsep+camxsize)),(int)(dy/2-(camsep+camxsize)),(camsep+camxsize)*2,(camsep+camxsize)*2);
   }

    // Two green lines from the centre: dradius/150 hours along RA and dradius/20 degrees along
    // declination, both clipped by connectPoints.
    if (sm.drawArrows) {
    graphics.setColor(Color.green);
    connectPoints(graphics,sm.center[0],sm.center[1],sm.center[0]+sm.dradius/150.,sm.center[1]);
    connectPoints(graphics,sm.center[0],sm.center[1],sm.center[0],sm.center[1]+sm.dradius/20.);
    }

	graphics.setColor(Color.darkGray);
	double  percent=.8;
	// Divider at 80 percent of the StarMap's height, above the button strip.
	graphics.drawLine(0,(int)(sm.height*percent),sm.width,(int)(sm.height*percent));
	

 /** find and put planets upon the screen*/
   if (sm.planetOn) {
	double jra=0,jdec=0,sra=0,sdec=0;  // special for Jupiter and Saturn
	  graphics.setColor(Color.pink);
       int planetCounter=0;

  Planet planet;
  for (i=0;i<sm.nplanet;i++) {
   planet=sm.planets[i];
   planet.onScreen=false;

      a[0]=planet.ra+planet.corrRa; a[1]=planet.dec+planet.corrDec;
      // Jupiter's and Saturn's positions are kept in degrees before the view rotation; a missing
      // planet leaves zeros behind.
      if (planet.name.compareTo("Jupiter")==0) {jra=a[0]*15; jdec=a[1];}
      if (planet.name.compareTo("Saturn")==0) {sra=a[0]*15; sdec=a[1];}
      

      a=translate(a,sm.matrix);
      if (!(a[1]>(90-2.5*sm.dradius) && a[1]>0)) continue;
      x0=(90-a[1])/dradius*dy/2.;
	  y0=x0*Math.cos(a[0]*15./con)+dy/2.;
	  x0=-x0*Math.sin(a[0]*15./con)+dx/2.;

   	if (sm.flipHorizontal)  x0=-x0+dx;
     if (sm.flipVertical) y0=-y0+dy;
   
      // Planet dots have radius 0.5 with brightOn and 1 otherwise.
      double rad=.5;double minrad=1;
   	if (!sm.brightOn) {
        double radius=planet.radius/sm.dradius/3600*dy/4.;
        rad=1;
      if (rad<.5) rad=.5;   if (rad>5) rad=5; if (rad<1) rad=1;
		}

   
	   	 if(y0>0 && y0<dy && x0>0 && x0<dx) {
	   	 	   graphics.fillOval((int)(x0-rad),(int)(y0-rad),(int)(2*rad),(int)(2*rad));
	   	 	   planet.onScreen=true;
		   	   // Magnitude 0 gives a bare name. Otherwise the magnitude is truncated to one
		   	   // decimal, so -2.37 shows as -2.3.
		   	   if(planet.mag==0) graphics.drawString(planet.name,(int)(x0+2*rad),(int)(y0+2*rad));
		   	  else graphics.drawString(planet.name+" ["+(int)(planet.mag*10)/10.+"]",(int)(x0+2*rad),(int)(y0+2*rad));
	   	 	   planetCounter++;
	   	 	   }
			}
System.out.println(" Jupiter at "+jra+" "+jdec);
System.out.println("  Saturn at "+sra+" "+sdec);
  // Degrees go to radians for the spherical dot product below; identical positions give a product
  // of 1 and a separation of 0.
  jra=jra/180.*Math.PI;
  jdec=jdec/180.*Math.PI;
  sra=sra/180.*Math.PI;
  sdec=sdec/180.*Math.PI;
  double cjdec=Math.cos(jdec); double csdec=Math.cos(sdec);
  // Angular separation from the dot product of unit vectors. If either planet is absent its zero
  // values enter the formula.
  sepdist=Math.acos(Math.sin(jra)*cjdec*(Math.sin(sra)*csdec)+
                      Math.cos(jra)*cjdec*(Math.cos(sra)*csdec)+Math.sin(jdec)*Math.sin(sdec))*180/Math.PI;
}


if (verbose!=0) System.out.println(" Finished drawing objects. Putting in data displays");



/**   draw the data displays and buttons*/
	sm.rot0.displayDataDisplay(graphics);
	// Each of sm's data displays and buttons is drawn after the map so they appear on top.
	sm.drot0.displayDataDisplay(graphics);
	sm.ra0.displayDataDisplay(graphics);
	sm.ra1.displayDataDisplay(graphics);
	sm.ra2.displayDataDisplay(graphics);
	sm.dec0.displayDataDisplay(graphics);
	sm.dec1.displayDataDisplay(graphics);
	sm.dec2.displayDataDisplay(graphics);
	sm.timeBtn.displayButtonDisplay(graphics);	
	sm.gridBtn.displayButtonDisplay(graphics);
	sm.namingStarsBtn.displayButtonDisplay(graphics);	
	sm.doubleBtn.displayButtonDisplay(graphics);
	sm.ngcBtn.displayButtonDisplay(graphics);
	sm.asteroidBtn.displayButtonDisplay(graphics);
	sm.planetBtn.displayButtonDisplay(graphics);
	sm.messierBtn.displayButtonDisplay(graphics);
	sm.flipBtn.displayButtonDisplay(graphics);
	sm.constellationBtn.displayButtonDisplay(graphics);
	sm.faintBtn.displayButtonDisplay(graphics);	
	sm.nameBtn.displayButtonDisplay(graphics);
	sm.DSIBtn.displayButtonDisplay(graphics);
	sm.FratioBtn.displayButtonDisplay(graphics);
	sm.magBtn.displayButtonDisplay(graphics);
	sm.rotateRightBtn.displayButtonDisplay(graphics);
	sm.rotateLeftBtn.displayButtonDisplay(graphics);
	sm.rotatePlusBtn.displayButtonDisplay(graphics);
	sm.rotateMinusBtn.displayButtonDisplay(graphics);
	sm.raLeftBtn.displayButtonDisplay(graphics);
	sm.brightenBtn.displayButtonDisplay(graphics);
	sm.takePictureBtn.displayButtonDisplay(graphics);
	sm.scopeToStarMapPositionBtn.displayButtonDisplay(graphics);
	sm.starMapToScopePositionBtn.displayButtonDisplay(graphics);
	sm.plateSolveStarViewPictureBtn.displayButtonDisplay(graphics);
	sm.dimBtn.displayButtonDisplay(graphics);
	sm.dimResetBtn.displayButtonDisplay(graphics);

 // Focus is requested on every paint so key presses keep arriving here and are passed to the
 // StarMap.
 if(verbose!=0) System.out.println(" Finished putting in data displays. Putting in starview object");


	// put a display of the images right on the screen

		requestFocus();
		   // Image panel: a square copy of the StarView image, drawn in grey with its bounds
		   // stored for the mouse handlers.
		   if (sm.sv!=null ){

// display the selected image a little to the right of the Star Map.
             size=sm.sv.fits.naxis1;
             if (size>dx) size=(int)dx;
             if (size>dy) size=(int)dy;
             BufferedImage image=new BufferedImage(size,size,BufferedImage.TYPE_INT_RGB);
        double minimum2=1.e6;
    int j2;

		double val;
		double max2=0;		
		double min2=minimum2;
if(verbose!=0) System.out.println(" Got to a1");

		// First pass: min and max of the compressed values over the shown square, used to stretch
		// the second pass to 0..1.
		for (j2=0;j2<size;j2=j2+1) {
		for (i=0;i<size;i=i+1) {

			 // image[i][j2] is read with i as the row, matching setRGB(j2, i) below.
			 val=processImage(sm.sv.fits.image[i][j2]);
			 if (val>max2) max2=val; if (val<min2) min2=val;
			}
			}
if(verbose!=0) System.out.println(" Got to a2");
		        double mm;
			// convert to an RGB image

			for (j2=0;j2<size;j2=j2+1) {
			for (i=0;i<size;i=i+1) {
 				float flux=sm.sv.fits.image[i][j2];
 		 		flux=processImage(flux);
	   			
	   				// Normalise to 0..1, then stretch by sm.sv's light window. With lightMin 0.2
	   				// and lightMax 0.7, mm 0.45 becomes 0.5 and level 128. NaN values fail both
	   				// clamps and cast to level 0, which is black.
	   				mm=(flux-min2)/(max2-min2);
	   				mm=(mm-sm.sv.lightMin)/(sm.sv.lightMax-sm.sv.lightMin);
	   				if(mm<0)  mm=0;
	   				if(mm>1) mm=1.0;
	   				
	   			int level=0;
	   			// mm of exactly 1 gives 256, which is clipped to 255.
	   			level=(int)(mm*256);
	   			if (level>255) level=255;
                // Equal red, green and blue bytes give a grey pixel.
                int pixel=level + (level<<8)+ (level<<16);
                int test=(255<<16)+(255<<8)+255;

   	    if(pixel>test) pixel=test;
				image.setRGB(j2,i,pixel);
				}
				}

//  display the resulting image at the place to the right of Star Map.

if(verbose!=0) System.out.println(" Got to a3");


			// The panel sits 30 pixels from the right edge. With dx 800 and size 600, xl =
			// 1600-600-30 = 970.
			int xl=(int)dx*2-size-30;
			int xh=xl+size;
			// Centred vertically in the map height: with dy 800 and size 600, yl = 100.
			int yl=(int)(dy-size)/2;
			int yh=yl+size;
			
			// These bounds are what mousePressed and mouseReleased test, so they follow the last
			// paint.
			sm.sv.xlow=xl;sm.sv.xhigh=xh; sm.sv.ylow=yl; sm.sv.yhigh=yh;
			graphics.drawImage(image,xl,yl,null);
			graphics.setColor(Color.red);
			graphics.drawLine(xl,yl,xh,yl); 
			graphics.drawLine(xh,yl,xh,yh);
			graphics.drawLine(xh,yh,xl,yh);
			graphics.drawLine(xl,yh,xl,yl);
			if (cross){
			graphics.drawLine(xh,(yh+yl)/2,xl,(yh+yl)/2);
			graphics.drawLine((xl+xh)/2,yh,(xl+xh)/2,yl); }
			
if(verbose!=0) System.out.println(" Got to a4");	

/** display RA, Dec, binning, exposure time and date above the image*/
	 String RA="(N/A)";
	 // The first and last characters of the header value are removed (a quote each side) before
	 // display.
	 if (sm.sv.fits.objctra!=null) 
     	RA=sm.sv.fits.objctra.substring(1,sm.sv.fits.objctra.length()-1);
	 String Dec="(N/A)";
	 if (sm.sv.fits.objctdec!=null) 
     	Dec=sm.sv.fits.objctdec.substring(1,sm.sv.fits.objctdec.length()-1);
     String filename="RA: "+RA+"  Dec: "+Dec;
     	filename+="  Res: "+sm.sv.fits.xbinning+"x"+sm.sv.fits.xbinning;
    	// Exposure is shown with one decimal.
    	filename+="  Exp: "+String.format("%1$1.1f ",sm.sv.fits.exposure);
	 	filename+="  Date: "+sm.sv.fits.dateloc;

	if(verbose!=0) System.out.println(" Got to a4a "+filename);
		   FontMetrics fm = graphics.getFontMetrics();
	if(verbose!=0) System.out.println(" Got to a4b");
		   Font f = fm.getFont();
	if(verbose!=0) System.out.println(" Got to a4c");
 		    // Caption font is two thirds of fontSize; the caption sits 2 pixels above the panel.
 		    graphics.setFont(new Font(
              f.getName(),
              f.getStyle(),
              (int) (fontSize/1.5))
              );
	if(verbose!=0) System.out.println(" Got to a4d");
		   LineMetrics lm = fm.getLineMetrics(filename, graphics);
	if(verbose!=0) System.out.println(" Got to a4e");
    				graphics.drawString(filename,xl,yl-2); 

	if(verbose!=0) System.out.println(" Got to a4f");

				if(verbose!=0) System.out.println(" Got to a5");
				// StarView then draws its own overlays on the same Graphics.
				sm.sv.drawAll(graphics);
			if(verbose!=0) System.out.println(" Got to a6");
	
				// For each candidate marked printIt, the four panel corners are mapped through the
				// candidate's calibration into map pixels; if any corner falls outside the map the
				// candidate is skipped.
				for (i=0;i<sm.sv.candidates.size();i++){
				  StarView.Candidate cc=sm.sv.candidates.get(i); 
				  if (cc.printIt) {
				  cc.calibrate();
				  
				  double [] x,x1,y1,x2;
					x=cc.translate(0,0); if(outside(x)) continue;
					x1=cc.translate(sm.sv.xhigh-sm.sv.xlow,0); if(outside(x1)) continue;
					y1=cc.translate(0,sm.sv.yhigh-sm.sv.ylow); if(outside(y1)) continue;
					x2=cc.translate(sm.sv.xhigh-sm.sv.xlow,sm.sv.yhigh-sm.sv.ylow); if(outside(x2)) continue;

					graphics.setColor(Color.blue);
					// The candidate selected by sm.candToShow is green and the rest blue.
					if (i==sm.candToShow) graphics.setColor(Color.green);
					
/** draw the square connecting the 4 corners representing the outside of square */
					graphics.drawLine((int)x[0],(int)x[1],(int)x1[0],(int)x1[1]);
					graphics.drawLine((int)x1[0],(int)x1[1],(int)x2[0],(int)x2[1]);
					graphics.drawLine((int)x2[0],(int)x2[1],(int)y1[0],(int)y1[1]);
					graphics.drawLine((int)y1[0],(int)y1[1],(int)x[0],(int)x[1]);
					
					
/** overlay circles at the stars of the measured squares*/					

				for (j2=0;j2<sm.sv.magSquares.size();j2++) {
					// Each measured square's best star is circled with radius 5 (2*rad2) at its
					// mapped position.
					double rad2=2.5; 
					 StarView.Square square=sm.sv.magSquares.get(j2);
				   	x=cc.translate(square.xBest,square.yBest);
					graphics.drawOval((int)(x[0]-2*rad2),(int)(x[1]-2*rad2),(int)(4*rad2),(int)(4*rad2));
					}
					
				}
			}
		}
			
			if(verbose!=0) System.out.println(" Finished putting in starview object");
   					}




// -------------------------------------------------------------
//    the following is code to translate between two systems where one
//     matrix is needed to go from one to the other.
//   see translate and untranslate
//  -----------------------------------------------------------------
  

  boolean  outside(double [] x) {
  	// Bounds are inclusive, so a point exactly on 0, dx or dy counts as inside, unlike paint's
  	// strict tests.
  	if (x[0]<0) return true;
  	if (x[0]>dx) return true;
  	if (x[1]<0) return true;
  	if (x[1]>dy) return true;
  	return false;
  	}

//  rotate an RA/Dec position by the 3x3 matrix and apply the view rotation

public double [] translate(double [] a, double [] matrix) {
   
  	double lmbdacen,betacen,vzcrs,vycrs,vxcrs,sinl;	
	
	double lmbdav,betav,vx,vy,vz;
 	
  double[] trans=new double[2];
  // lmbdacen is the colatitude (90-dec) and betacen the RA in radians (hours*15) of the input
  // point.
  lmbdacen=(90.-a[1])/con;
  betacen=a[0]/con*15;
	
	vzcrs=Math.cos(lmbdacen);
	sinl=Math.sqrt(1-vzcrs*vzcrs);
	vxcrs=sinl*Math.cos(betacen);
	vycrs=sinl*Math.sin(betacen);

	// The matrix is read row-major as 3x3 and multiplied by the unit vector of the input point.
	vx=matrix[0]*vxcrs+matrix[1]*vycrs+matrix[2]*vzcrs;
	vy=matrix[3]*vxcrs+matrix[4]*vycrs+matrix[5]*vzcrs;
	vz=matrix[6]*vxcrs+matrix[7]*vycrs+matrix[8]*vzcrs;
	// vz is clamped to -1..1 so rounding cannot make acos return NaN.
	if (vz>1.) vz=1.; if (vz<-1.) vz=-1;

  lmbdav=Math.acos(vz);
  // atan2 gives -12..12 hours, not 0..24. With an identity matrix and no rotation, RA 18h, dec 30
  // comes out as RA -6h, dec 30; the projection uses sin and cos, so the sign makes no difference
  // there.
  betav=Math.atan2(vy,vx);

  trans[1]=90.-lmbdav*con; 
  trans[0]=betav*con/15;
  
  // The user's view rotation is added in hours after the matrix rotation; untranslate removes it
  // first.
  trans[0]+=sm.rotateView;

if (Double.isNaN(trans[0]) || Double.isNaN(trans[1])) {
 System.out.println(" in translate "+vz+" "+con);
 System.out.println("    trans "+trans[0]+" "+trans[1]);
 }
return trans;	
}

/**
 * Reverse of translate for a view-frame position. It subtracts sm.rotateView from the caller's
 * array in place, rotates by the given matrix, and wraps RA into 0..24.
 */
public double [] untranslate(double [] a, double [] matrix) {
  a[0]-=sm.rotateView;
  	double lmbdacen,betacen,vzcrs,vycrs,vxcrs,sinl;	
	
	double lmbdav,betav,vx,vy,vz;
 	
  double[] trans=new double[2];
  lmbdacen=(90.-a[1])/con;
  betacen=a[0]/con*15;
	
	vzcrs=Math.cos(lmbdacen);
	sinl=Math.sqrt(1-vzcrs*vzcrs);
	vxcrs=sinl*Math.cos(betacen);
	vycrs=sinl*Math.sin(betacen);

	vx=matrix[0]*vxcrs+matrix[1]*vycrs+matrix[2]*vzcrs;
	vy=matrix[3]*vxcrs+matrix[4]*vycrs+matrix[5]*vzcrs;
	vz=matrix[6]*vxcrs+matrix[7]*vycrs+matrix[8]*vzcrs;

  lmbdav=Math.acos(vz);
  betav=Math.atan2(vy,vx);

  trans[1]=90.-lmbdav*con; 
  trans[0]=betav*con/15;
 
  // Negative RA from atan2 is moved into 0..24, so -6 becomes 18.
  if (trans[0]<0) trans[0]+=24.;
 
return trans;	
}


 //  opens a dialog to show a note to the user.
 
   public void showNote(final Note note,boolean modal, int xlow, int ylow)
	{Dialog noteBox=new Dialog(sm,"Original entry:"+note.date,modal);
	 // Placed at the given position with a fixed 400 by 220 size.
	 noteBox.setLocation(xlow,ylow); noteBox.setSize(400,220);
	
	 final GridBagLayout gridbag = new GridBagLayout();
  final GridBagConstraints c = new GridBagConstraints();

    c.fill = GridBagConstraints.BOTH;
    noteBox.setLayout(gridbag);
     
	final TextArea ta;
	ta=new TextArea("");
	ta.setText(note.text);
	// The text area takes a whole row and stretches both ways; the buttons below share the last
	// row.
	c.gridwidth=GridBagConstraints.REMAINDER;
	c.gridheight=GridBagConstraints.RELATIVE;
	c.weightx=1.; c.weighty=1.;
	gridbag.setConstraints(ta,c);
	noteBox.add(ta);
	// The text starts read-only; Edit switches it.
	ta.setEditable(false);

    //-----------------------------------------------------------------------  
	
    final 	java.awt.Button addDateTimeBtn=new java.awt.Button("Add Date/Time");
     
    // Edit toggles the text area's editability. Green on both Edit and Add Date/Time means
    // editable, red means read-only; notes are saved on every toggle.
    final java.awt.Button add=new java.awt.Button("Edit");add.setBackground(Color.red);
   c.gridwidth=1;
   c.gridheight=GridBagConstraints.REMAINDER;
	
    gridbag.setConstraints(add,c);
    	noteBox.add(add);
	 	    
	add.addActionListener(new ActionListener() {
			    public void actionPerformed(ActionEvent e) {
			    	boolean edit=!ta.isEditable();
			    	ta.setEditable(edit);
			    	
			    	if (edit) {
			    		add.setBackground(Color.green); addDateTimeBtn.setBackground(Color.green);}
			    	else {
			    		add.setBackground(Color.red); addDateTimeBtn.setBackground(Color.red);}
					sm.saveNotes();
            			    }
          });
 //---------------------------------------------------------------------------
 //       save note to file
 
	final java.awt.Button edit=new java.awt.Button("Save"); edit.setBackground(Color.green);
   c.gridwidth=1;
   c.gridheight=GridBagConstraints.REMAINDER;
   
   gridbag.setConstraints(edit,c);
   	noteBox.add(edit);
	 	    
	// Save copies the text area into the note and saves all notes.
	edit.addActionListener(new ActionListener() {
			    public void actionPerformed(ActionEvent e) {
					note.text=ta.getText();
					sm.saveNotes();

            			    }
          });
	
 //---------------------------------------------------------------------------
 //   put the date and time in at the end of the note
 
 
	addDateTimeBtn.setBackground(Color.red);
	 	    
	    // Works only while editable. It changes note.text directly and refreshes the area, but
	    // nothing is saved until Save or Edit is pressed.
	    addDateTimeBtn.addActionListener(new ActionListener() {
			    public void actionPerformed(ActionEvent e) {
			    	if (ta.isEditable()) {
                  Calendar cal = Calendar.getInstance();
                  // Calendar fields 2, 5, 1, 11 and 12 are month, day, year, hour and minute.
                  // Month is zero-based, hence +1; the stamp is month/day/year hour:minute with no
                  // zero padding and follows the text directly.
                  String date=new String((cal.get(2)+1)+"/"+cal.get(5)+"/"+(cal.get(1)+" "+
                  cal.get(11)+":"+cal.get(12)));
                  note.text=new String(note.text+date+"\n");
                  ta.setText(note.text);
                  }
		    }
          });
          
	c.gridwidth=1;
	c.gridheight=GridBagConstraints.REMAINDER;
	gridbag.setConstraints(addDateTimeBtn,c);
	noteBox.add(addDateTimeBtn);

 //---------------------------------------------------------------------------
 //       button for first
 
	final java.awt.Button first=new java.awt.Button("First"); first.setBackground(Color.green);

	c.gridwidth=1;
	c.gridheight=GridBagConstraints.REMAINDER;
	gridbag.setConstraints(first,c);
	noteBox.add(first);
	 	    
	// Shows note 0 in a new dialog at this dialog's position, closes this one, then recentres the
	// map on the note and repaints.
	first.addActionListener(new ActionListener() {
			    public void actionPerformed(ActionEvent e) {
			    	noteShowing=0;
            Note note=sm.notes.elementAt(noteShowing);
            // The new dialog's modal flag is taken from whether the text is editable now.
            showNote(note,ta.isEditable(),noteBox.getX(),noteBox.getY());
				noteBox.setVisible(false); noteBox.dispose();
				double [] a=new double [2];
				a[0]=note.ra; a[1]=note.dec;
	 			sm.center=a; sm.reCenter();
   System.out.println(" Calling paintit 2");
					paintit();
            			    }
          });

//---------------------------------------------------------------------------

	final java.awt.Button next=new java.awt.Button("Next"); next.setBackground(Color.green);

	// -1 is GridBagConstraints.RELATIVE, making Next the second-to-last item in its row.
	c.gridwidth=-1;
	c.gridheight=GridBagConstraints.REMAINDER;
	gridbag.setConstraints(next,c);
	noteBox.add(next);
	 	    
	next.addActionListener(new ActionListener() {
			    public void actionPerformed(ActionEvent e) {
			    	// Stops at the last note rather than wrapping.
			    	if (noteShowing<sm.notes.size()-1) noteShowing++;
            Note note=sm.notes.elementAt(noteShowing);
            showNote(note,ta.isEditable(),noteBox.getX(),noteBox.getY());
				noteBox.setVisible(false); noteBox.dispose();
				double [] a=new double [2];
				a[0]=note.ra; a[1]=note.dec;
	 			sm.center=a; sm.reCenter();
   System.out.println(" Calling paintit 3");
		  			paintit();
            			    }
          });
          
 //---------------------------------------------------------------------------
  

	final java.awt.Button prev=new java.awt.Button("Previous"); prev.setBackground(Color.green);
   // 0 is GridBagConstraints.REMAINDER, so Previous ends the button row.
   c.gridwidth=0;
   c.gridheight=GridBagConstraints.REMAINDER;
	
    gridbag.setConstraints(prev,c);
    	noteBox.add(prev);
	 	    
	prev.addActionListener(new ActionListener() {
			    public void actionPerformed(ActionEvent e) {
			    	// Stops at the first note rather than wrapping.
			    	if (noteShowing>0) noteShowing--;
            Note note=sm.notes.elementAt(noteShowing);
            showNote(note,ta.isEditable(),noteBox.getX(),noteBox.getY());
				noteBox.setVisible(false); noteBox.dispose();
				double [] a=new double [2];
				a[0]=note.ra; a[1]=note.dec;
	 			sm.center=a; sm.reCenter();
   System.out.println(" Calling paintit 4");
					paintit();
            			    }
          });
          
    // Closing the window hides and disposes the dialog; the other window events are ignored.
    noteBox.addWindowListener(new WindowAdapter() {
            	public void windowOpened(WindowEvent e) {}
            	public void windowClosing(WindowEvent e) {noteBox.setVisible(false); noteBox.dispose();}
            	public void windowClosed(WindowEvent e) {}
            	public void windowIconified(WindowEvent e) {}
            	public void windowDeiconified(WindowEvent e) {}
            	public void windowActivated(WindowEvent e) {}
            	public void windowDeactivated(WindowEvent e) {}

          });
    noteBox.show(); 
	
}


	/**
	 * Moves an RA (hours) and Dec (degrees) position by turning it through offset = t*0.000243764
	 * radians about an axis tilted by the pointing angle, and returns RA in 0..24 and Dec; t = 0
	 * returns the input position with RA wrapped.
	 */
	public double [] changeEpoch(double [] w, double t) {
//  rotate the position about a tilted axis by an angle proportional to t.
	double 	lmbda0,vx0[]=new double[4],vy0[]=new double[4],vz0[]=new double[4];
	double lmbda1,beta1;
	double  trans[]=new double[2];
	// The two constants are used as the cosine and sine of one tilt angle in the rotations below.
	double  cosPointing=0.917484;
	double  sinPointing=0.397772;
	double  offset=t*0.000243764;
	
//  offset is the current angle that needs to be rotated.
/** the following is brute force using a rotation matrix... */


	lmbda0=(w[0])/12.*Math.PI;
	// vz is sin(dec), so acos(vz) at the end is 90-dec and gives dec back.
	vz0[0]=Math.sin(w[1]/180.*Math.PI);
	double vxy=Math.sqrt(1-vz0[0]*vz0[0]);
	vy0[0]=Math.sin(lmbda0)*vxy; vx0[0]=Math.cos(lmbda0)*vxy;
	
// now look at change due to pointing.	 We define this point along y...

	vx0[1]=vx0[0]; vy0[1]=+(cosPointing)*vy0[0]+sinPointing*vz0[0];
	// Rotation about x by the tilt angle brings the tilted axis onto z.
	vz0[1]=-(sinPointing)*vy0[0]+cosPointing*vz0[0];
   

//   now change locations  (angular offset to the East)

	       double C=Math.cos(offset);
	        double S=Math.sin(offset);
	       // Rotation about the new z axis by offset.
	       vx0[2]=C*vx0[1]-S*vy0[1];
	       vy0[2]=S*vx0[1]+C*vy0[1];
	       vz0[2]=vz0[1];

// now rotate back to the pointing direction.
	vx0[3]=vx0[2];  // same for this, y is rotated the same way
	// Inverse tilt rotation, with the sine terms' signs reversed, returning to the original frame.
	vy0[3]=+(cosPointing)*vy0[2]-(sinPointing)*vz0[2];
	vz0[3]=+(sinPointing)*vy0[2]+(cosPointing)*vz0[2];

  // atan2 result in hours is wrapped into 0..24 below by Planet.mod.
  lmbda1=Math.acos(vz0[3]);
	beta1=Math.atan2(vy0[3],vx0[3]);

	trans[0]=beta1*con/15;
	trans[1]=90.-lmbda1*con; 

	 trans[0]=Planet.mod(trans[0],24.);

return trans;
}	
	
	
// ------------------------------------------------------------------
// draw a line between two sky positions, clipped to the map area
 
void connectPoints(Graphics graphics, double ra1, double dec1, double ra2, double dec2) 

  {
  // Draws a line between two catalog positions: both are translated and projected, the line is
  // dropped if neither end is in view, and an end off the map is pulled to the map edge.
  double dradius=sm.dradius;
  
  double [] a=new double [2]; double x0c,y0c,x0n,y0n;
  
    double x1,y1;
  
   a[0]=ra1; a[1]=dec1; a=translate(a,sm.matrix);
  
   // Same polar projection as paint, applied to the first endpoint.
   x0c=(90-a[1])/dradius*dy/2.;
   y0c=x0c*Math.cos(a[0]*15./con)+dy/2.;
   x0c=-x0c*Math.sin(a[0]*15./con)+dx/2.;
 
    if (sm.flipHorizontal)  x0c=-x0c+dx;
    if (sm.flipVertical) y0c=-y0c+dy;

    // The first end's view declination is kept because a is reused for the second end.
    x1=x0c; y1=y0c; double ra10=a[0];double dec10=a[1];
   a[0]=ra2; a[1]=dec2; a=translate(a,sm.matrix);
   
    // The line is dropped only when both ends fall outside the 2.5*dradius front window.
    if (!(dec10>(90-2.5*sm.dradius) && dec10>0) && !(a[1]>(90-2.5*sm.dradius) && a[1]>0)) return;


   x0n=(90-a[1])/dradius*dy/2.;
   y0n=x0n*Math.cos(a[0]*15./con)+dy/2.;
   x0n=-x0n*Math.sin(a[0]*15./con)+dx/2.;

   if (sm.flipHorizontal)  x0n=-x0n+dx;
   if (sm.flipVertical) y0n=-y0n+dy;
   
   // The line is also dropped when both ends are off the map area, so a line whose ends are both
   // outside is not drawn even if it crosses the map.
   if (!((y0n>0 && y0n<dy && x0n>0 && x0n<dx) || (y1>0 && y1<dy && x1>0 && x1<dx))) return;

   boolean inside0=false,insideN=false;
   if  (y0n>0 && y0n<dy && x0n>0 && x0n<dx) insideN=true;
   if (y1>0 && y1<dy && x1>0 && x1<dx) inside0=true;
   

// move an end point that is outside onto the edge of the map

    if (inside0==false) {
		  double frac;
		  
		  // The outside end slides along the line toward the inside end until it meets an edge.
		  // With the inside end at (100,100) and the outside end at (-100,300): frac = 100/200 =
		  // 0.5, giving (0,200).
		  if (x1<0) {frac=1.*x0n/(x0n-x1); x1=0;
		            y1=y0n+(y1-y0n)*frac;}
		  if (x1>dx) {frac=(1.*dx-x0n)/(x1-x0n); x1=dx; 
		             y1=y0n+(y1-y0n)*frac;}
		  if (y1<0) {frac=1.*y0n/(y0n-y1); y1=0;
		             x1=x0n+(x1-x0n)*frac;}
		  if (y1>dy) {frac=(1.*dy-y0n)/(y1-y0n); y1=dy; x1=x0n+(x1-x0n)*frac;}
		    }
		    
		    
   if (insideN==false) {
		  double frac;
		  // Same clipping with the ends' roles swapped.
		  if (x0n<0) {frac=1.*x1/(x1-x0n); x0n=0;
		            y0n=y1+(y0n-y1)*frac;}
		  if (x0n>dx) {frac=(1.*dx-x1)/(x0n-x1); x0n=dx; 
		             y0n=y1+(y0n-y1)*frac;}
		  if (y0n<0) {frac=1.*y1/(y1-y0n); y0n=0;
		             x0n=x1+(x0n-x1)*frac;}
		  if (y0n>dy) {frac=(1.*dy-y1)/(y0n-y1); y0n=dy; x0n=x1+(x0n-x1)*frac;}
		    }		    
   
   graphics.drawLine((int)x1,(int)y1,(int)x0n,(int)y0n);

}


/**
 * Takes a position already in the view frame (after translate) and returns a new array with its
 * map pixel, using the same projection and flips as paint.
 */
double [] RADecToPixels(double [] a) {

//  given RA and Dec of an object relative to the center, give the x and y pixel location

  double x0,y0;
  double dradius=sm.dradius;

     x0=(90-a[1])/dradius*dy/2.;
	  y0=x0*Math.cos(a[0]*15./con)+dy/2.;
	  x0=-x0*Math.sin(a[0]*15./con)+dx/2.;
   
   	if (sm.flipHorizontal)  x0=-x0+dx;
     if (sm.flipVertical) y0=-y0+dy;

	double [] pix=new double[2];
	pix[0]=x0; pix[1]=y0;
	return pix;
}

/**
 * Inverse of RADecToPixels: returns a view-frame RA in 0..24 hours and a declination; callers
 * untranslate it to get catalog coordinates.
 */
double [] PixelsToRADec(double x0c,double y0c) {

//  given a pixel location, give the RA and Dec relative to the center

  double dec, ra;
  double dradius=sm.dradius;
  // The offset is taken from the centre truncated to whole pixels, and undone by the flips first.
  double dx0=(int)dx/2.-x0c,dy0=y0c-(int)dy/2.;
  if(sm.flipHorizontal) dx0=-dx0;
  if (sm.flipVertical) dy0=-dy0;
  // Distance from the centre maps linearly to declination. With dx=dy=800 and dradius 20, the
  // click (200,400) is 200 pixels out, so dec = 90-200*40/800 = 80.
  dec=90-Math.sqrt(dx0*dx0+dy0*dy0)*2*dradius/dy;
  // atan2(dx0, dy0) counts from straight down; the click above gives atan2(200,0) = 90 degrees, so
  // RA 6h, matching the projection example in paint.
  ra=Math.atan2(dx0,dy0)*con/15.; 
  if (ra<0.) ra+=24.; 
  double [] a=new double[2]; a[0]=ra; a[1]=dec;
  return a;
}

/**
 * Updates altitude and azimuth on sm, builds a title from altitude, time, StarView file and scale,
 * last mouse pixel, Jupiter-Saturn separation and status, then asks for a repaint.
 */
public void paintit() {
// update the title with altitude, time and status, then repaint

	sm.findAltAz();

// Separation is truncated to three decimals, so 1.23456 shows as 1.234.
double sep=(int)(sepdist*1000)/1000.;	
String s1="StarMap Altitude: "+sm.altitude+"   "+sdf.format(sm.now.getTime())+
	"          "+(sm.sv==null?"":sm.sv.filename+
"          "+(int)sm.sv.pixelsPerDegree)+
"   "+(int)(x)+" "+(int)(y)+" Sep "+sep+sm.status;
sm.setTitle(s1);

// Asks AWT to repaint within 50 ms rather than drawing now.
repaint((long)50);
}

	
/**
 * Compresses image values with ln(log10(s)): 10^4 gives ln 4, about 1.386, and 10 gives 0; s = 1
 * gives negative infinity and values below 1 give NaN.
 */
public float processImage(float s) {

	// double log to compress the dynamic range
	return (float)Math.log(Math.log10(s));

	}

}
