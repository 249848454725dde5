/*
 * Reads a geometry input file, projects its cells onto a chosen plane and runs an interactive
 * Swing window in which the user pans, zooms, snaps and draws dimension lines on that picture. The
 * constructor reads the file in three passes: composition lines, then arrays, then geometry. These
 * passes fill the shared Unit, Cell and Array lists, and the constructor then builds a View2D of
 * the current unit and orientation. View2D turns each cell into a View2DShape circle or rectangle
 * in model units, and every drawing and hit test maps model units to pixels through the shared
 * xScale, xOffset, yScale and yOffset fields. Key and mouse listeners change that shared state
 * (unit, orientation, mapping, the pending drawnLine and the stored draw list) and call repaint,
 * and paint rebuilds the picture from it; measurements, per-view mappings and colors can be
 * written to a '.metric' file and read back.
 */
package Neptune.image;

import Neptune.io.Koffi;
import Neptune.io.LimitedPrintStream;
import Neptune.oktoc.Cell;
import Neptune.oktoc.CuboidCell;
import Neptune.oktoc.CylinderCell;
import Neptune.oktoc.Hole;
import Neptune.oktoc.Material;
import Neptune.oktoc.SphereCell;
import Neptune.oktoc.Unit;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.FileReader;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JColorChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Shows the geometry of an input file in two dimensions and lets the user
 * draw, keep and save measurements on it.
 */
class Metric extends JPanel
{
  /**
   * Base name for the '.metric' file used by the 'r' and 'w' keys; it starts as the input file
   * name and is replaced whenever the user types another name in either dialog.
   */
  String latestTitle;
  /**
   * Brightness factor, kept within 0 to 1 by changeAlpha; each shown color channel is
   * 1-(1-base)*bright, so 1.0 gives the base colors in original and 0.0 gives white.
   */
  float bright = 1.0f;
  /**
   * The line being drawn or edited, shown in red; it is held apart from draw until 'p', 'n', 'w'
   * or a right press moves it into draw in blue.
   */
  DrawnLine drawnLine;
  /**
   * Last line taken out of draw by 'n', 'o', Delete or a right press, so that 'z' can put it back
   * once.
   */
  DrawnLine lastDrawRemoved;
  /**
   * When true only outlines are drawn; 'c' flips it, and when false plot fills each shape and
   * stored lines are drawn in black.
   */
  boolean outline = true;
  boolean baseOnCenter = false;
  /**
   * Index into draw where the 'n' key resumes its search for the next line in the current
   * orientation.
   */
  int dlcount = 0;
  /**
   * Mouse button of the latest press, reset to -1 on release.
   */
  int but = -1;
  boolean snap = true; // Snap to the outline of the shapes

  /**
   * Cache of views per unit index and orientation index, filled lazily by the 'x' key.
   */
  View2D[][] view;
  /**
   * Distinct material numbers in order of first appearance, with material 0 (void) in slot 0; a
   * material's slot index is also its index in colors and original, and nUnique counts the slots
   * in use.
   */
  int[] unique = new int[1000];
  int nUnique = 0;
  /**
   * Stored dimension lines; each carries the unit and orientation it was drawn in, and paint draws
   * only those matching the current iunit and iorient.
   */
  Vector <DrawnLine> draw = new Vector <DrawnLine> ();
  Vector <MaterialLine> matLines = new Vector <MaterialLine> ();
  /**
   * Display color per material slot after brightness is applied; original holds the base RGB
   * components (0 to 1) that changeAlpha scales from, so brightness changes never compound.
   */
  Color[] colors = new Color[100];
  float[][] original = new float[100][3];
  JFrame jframe;
  int fontSize = 12;
  /**
   * Index of the shown unit in Unit.units; index 0 holds the global unit.
   */
  int iunit = 0;
  /**
   * Model-space snap point on the nearest shape edge or circle center found by the last paint, or
   * null when none lies within 5 pixels of the cursor; the next mouse press reads it.
   */
  Point2D pclose = null;

  String title;

  String [] orientArray = {"xy","xz","yz"};
  String [] measureArray = {"cm","in"};
  /**
   * Product of all Ctrl+arrow zoom factors applied in each orientation.
   */
  double [] orientMult = {1.0,1.0,1.0};
  /**
   * Set by closestSurfacePoint when the snap point lies on a circle or its center; paint then
   * skips pulling the drawn line onto the horizontal or vertical.
   */
  boolean pointOnCircle = false;
  int imeasure = 0;
  int iorient = 0;
  /**
   * Screen length in pixels of the most recently drawn DrawnLine, set as a side effect of
   * DrawnLine.draw.
   */
  double pixelLength = 0.0;

  String orient = orientArray[iorient];
  int rootx = 0;
  int rooty = 0;
  int posx = 0;
  int posy = 0;
  /**
   * Cursor position after snapping, in pixels; it becomes the moving end of the line built during
   * a drag.
   */
  double posxSmooth;
  double posySmooth;

  /**
   * Pixel position of the fixed end of the line being dragged, set on a left or right press.
   */
  double basex = 0.0;
  double basey = 0.0;
  int width = 0;
  int height = 0;
  int xcenter = 0;
  int ycenter = 0;
  double factor = 1.0;

  boolean debug = false;
  boolean dragging = false;
  public Material[] materials;
  Hole currentHole = null;

  Unit currentUnit = null;

  public Unit globalUnit = null;

  Cell currentCell;
  /**
   * Last cell read, or array holder created, by readGeometry; holes and replicates attach to it.
   */
  Cell cellPrevious;
  /**
   * Token index shared with getMaterialArray: set to the first material token before the call and
   * left on the last material token afterward.
   */
  int matToke = 0;
  public static LimitedPrintStream screen = new LimitedPrintStream (System.out);
  /**
   * Largest bracketed material count seen by getMaterialArray, starting at 1.
   */
  int perturbations = 1;
  int CIRCLE = 0;
  int RECTANGLE = 1;

  View2D currentView;

  double[] ilimit = new double[4]; // Pixel limits: left, right, top, bottom
  /**
   * Model-to-pixel mapping shared by all drawing and hit testing: pixel x = xScale*x + xOffset and
   * pixel y = yScale*y + yOffset. normalize makes yScale equal -xScale, so larger model y is drawn
   * higher on screen.
   */
  double  xScale;
  double  xOffset;
  double  yScale;
  double  yOffset;

  /**
   * Saved mapping per unit and orientation, so returning to a view restores its pan and zoom;
   * -1000000 in xScaleOld marks a view with nothing saved, and only values above -999999 are taken
   * as saved.
   */
  double [][] xScaleOld;
  double [][] xOffsetOld;
  double [][] yScaleOld;
  double [][] yOffsetOld;

  /**
   * Running sums of replicate parameters used by Replicate; it must hold at least as many values
   * as the shape's parameter count before Replicate runs.
   */
  double [] prevPar; // Parameters of the previous replicate

  /**
   * Entry point: takes exactly one argument, the input file name; any other count shows an error
   * dialog and exits, and any exception while building the window is printed and also ends the
   * program.
   */
  public static void main (String[] args )
  {
    try
    {
      if ( args.length>=1 && args.length <=1 )  // Make sure we have nominal inputs
      {
        Metric metric = new Metric(args[0] );
      }
      else
      {
        StringBuffer sb = new StringBuffer();
        sb.append("ERROR: Syntax 'nt metric filename'");
        JOptionPane.showMessageDialog(null,"\n\n"+sb.toString(),"Fatal error",JOptionPane.INFORMATION_MESSAGE);
        System.exit(0);
      }
    }
    catch ( Exception e )
    {
      screen.println(" Error found "+e.toString() );
      e.printStackTrace ( screen );
      System.exit(0);
    }
  }

  /**
   * Builds the whole viewer from the file named by title0: reads it, parses it, sizes the global
   * unit, sets up the per-view arrays, opens the frame and attaches the listeners. Any parse
   * failure is thrown on to main.
   */
  Metric( String title0 ) throws Exception
  {
    colors = generateColors(100,bright);

    Vector <String> file = new Vector <String> ();

    title = title0;
    latestTitle = title;

    // Each line is kept in order except blank lines and those whose trimmed text starts with an
    // apostrophe; the later passes work on this list by index.
    FileReader fr = new FileReader ( title );
    BufferedReader br = new BufferedReader ( fr );

    while (br.ready() )
    {
      String line = br.readLine();
      if ( line.length() == 0 || line.trim().startsWith("'") )
        continue; // Skip blank line or one with a comment
      file.add(line);
      System.out.println("<"+line+">");
    }
    br.close();

    // Composition blocks are read first: each line beginning 'read ' and containing 'comp' starts
    // one, and readMaterials returns the index of its closing line so that the loop's i++ resumes
    // after the block.
    for (int i=0;i<file.size();i++)
    {
      String toke = (file.get(i)).trim().toLowerCase();

      if ( !(toke.startsWith("read ")  && (toke.indexOf("comp")!=-1) ) )
        continue;

      i = readMaterials (file,i);
    }

    // Arrays are read before geometry because the geometry 'array' keyword looks an array up by
    // number with Array.find, which needs the arrays already in place.
    for (int i=0;i<file.size();i++)
    {
      String toke = (file.get(i)).trim().toLowerCase();

      if ( !(toke.startsWith("read ")  && (toke.indexOf("array")!=-1) ) )
        continue;

      screen.ffln(" FOUND AN ARRAY!");
      i = readArrays (file,i);
      Neptune.oktoc.Array.arrays.get(Neptune.oktoc.Array.arrays.size()-1).print(screen);
    }

    Neptune.oktoc.Array.printAll(screen);

    // Geometry blocks fill Unit.units, set globalUnit and create the cells; globalUnit must be
    // non-null afterwards, since sizeIt is called on it next.
    for (int i=0;i<file.size();i++)
    {
      String toke = (file.get(i)).trim().toLowerCase();

      if ( !(toke.startsWith("read ")  && (toke.indexOf("geom")!=-1) ) )
        continue;

      i = readGeometry (file,i);
    }

    globalUnit.sizeIt();

    screen.ffln("\n\n **********  BACK FROM SIZING ***********");

    // Print the unit info here
    for (int i=0;i<Unit.units.size();i++)
    {
      Unit unit = Unit.units.get(i);
      unit.print(screen);
    }
    screen.ffln("\n\n **********  BACK FROM PRINTING UNITS ***********");

    // One slot per entry of Unit.units and per orientation (xy, xz, yz). Only xScaleOld receives
    // the sentinel, and the restore code tests just that array.
    view = new View2D [Unit.units.size()][3];
    xScaleOld = new double [Unit.units.size()][3];
    xOffsetOld = new double [Unit.units.size()][3];
    yScaleOld = new double [Unit.units.size()][3];
    yOffsetOld = new double [Unit.units.size()][3];
    for (int i=0;i<Unit.units.size();i++)
      for (int j=0;j<3;j++)
      {
        xScaleOld[i][j] =-1000000.0f;
        xOffsetOld[i][j] = -1000000.0f;
        yScaleOld[i][j] = -1000000.0f;
      }

    // Start in the global unit and the first orientation.
    currentUnit = globalUnit;
    currentView = (new View2D(orient,currentUnit));

    // Start the actual picture
    jframe = new JFrame( "Image processing" );
    jframe.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    setVisible(true);

    jframe.add(this);
    jframe.setSize(1200,800);
    jframe.setVisible(true);
    // normalize runs after setSize because it fits the drawing to the frame's current width and
    // height, and it writes into xScaleOld, which must already exist.
    currentView.normalize();

    // Keys are listened for on the frame; keyTyped handles letter commands and keyPressed handles
    // arrows and Delete, and both end with repaint.
    jframe.addKeyListener(
      new  KeyListener() {

        public void keyTyped( KeyEvent e ) {
          char c = e.getKeyChar();
          if (c=='a')
          {
            StringBuffer sb = new StringBuffer();
            sb.append("a    Show this menu\n");
            sb.append("b    Reduce material color density by 5% (but no lower than 0)\n");
            sb.append("c    Add/remove colors\n");
            sb.append("d    Change the units between cm and ft\n");
            sb.append("e\n");
            sb.append("f\n");
            sb.append("g    Show global unit\n");
            sb.append("h\n");
            sb.append("i    Show automatically generated dimensions\n");
            sb.append("j    Hide dimensions\n");
            sb.append("k    Turn snap on/off\n");
            sb.append("l    For the cell pointed to ==> Adjust color\n");
            sb.append("m    For the cell pointed to ==> Show the CSAS5 material line\n");
            sb.append("n    Toggle to next drawn line\n");
            sb.append("o    Delete the current drawn line\n");
            sb.append("p    Make the current drawn line permanent\n");
            sb.append("q\n");
            sb.append("r    Read the measurements and colors from a saved file\n");
            sb.append("s\n");
            sb.append("t\n");
            sb.append("u    Show the next unit\n");
            sb.append("U    Show the previous unit\n");
            sb.append("v    Increase material color density by 5% (but no higher than 100%)\n");
            sb.append("w    Write the measurements and colors to a saved file\n");
            sb.append("x    Toggle between (x,y)=>(x,z)=>(y,z) views\n");
            sb.append("z    Recover the last measurement erased by an 'o'\n");
            JOptionPane.showMessageDialog(null,"\n\n"+sb.toString(),"Guide to keystrokes",JOptionPane.INFORMATION_MESSAGE);
          }

          // changeAlpha subtracts its argument from bright, so 'b' raises bright by 0.05 and 'v'
          // lowers it by 0.05, each clamped to the range 0 to 1.
          if (c=='b') changeAlpha( -0.05);
          if (c=='c') outline = !outline;

          // 'd' advances the measure index through measureArray, wrapping to 0. With a pending
          // line only that line changes; otherwise every stored line of the current unit and
          // orientation does. Example: with two entries, measure 1 becomes 2, which wraps to 0.
          if (c=='d')
          {
            if ( drawnLine!=null)
            {
              drawnLine.measure++;
              if ( drawnLine.measure>=measureArray.length)
                drawnLine.measure = 0;
            }
            else
            {
              for (int i=0;i<draw.size();i++)
              {
                DrawnLine dl = draw.get(i);
                if ( dl.unit == iunit && dl.orient == iorient )
                {
                  dl.measure++;
                  if ( dl.measure>=measureArray.length)
                    dl.measure = 0;
                }
              }
            }
          }

          if ( c=='i') // Insert lines
          {
            currentView.insertDimensions();
          }

          if ( c=='j') // Remove lines
          {
            currentView.removeDimensions();
            repaint();
          }

          if ( c=='k') // Set snap flag
          {
            snap = !snap;
          }

          // 'l' finds the material under the cursor, maps it to its slot with getUnique (slot 0 if
          // unknown) and stores the chosen color as both shown color and base in original, so
          // later brightness changes start from it. A cancelled chooser returns null and leaves
          // the color alone.
          if ( c=='l') // set Color of the material pointed to
          {
            int mat = Integer.parseInt(mouseMaterial());
            int k = getUnique(mat);
            Color newColor = JColorChooser.showDialog(null,"Choose Color for material "+mat,colors[k]);
            if (newColor != null)
            {
              colors[k] = newColor;
              float [] floats = colors[k].getComponents(null);
              original[k][0] = floats[0];
              original[k][1] = floats[1];
              original[k][2] = floats[2];
            }
          }

          // 'm' lists every composition line whose material number matches the one under the
          // cursor, and material 0 is reported as void. When no shape holds the cursor,
          // mouseMaterial returns text that parseInt rejects, and the catch shows the no-material
          // dialog.
          if ( c=='m') // mouse over unit, then show its CSAS5 material line
          {
            int mat=-1;
            try {
              mat = Integer.parseInt(mouseMaterial());
              StringBuffer sb = new StringBuffer();
              if ( mat == 0 ) sb.append("Void \n");
              else
              {
                for (int i=0;i<matLines.size();i++)
                {
                  MaterialLine line = matLines.get(i);
                  if (! (line.material == mat)) continue;
                  sb.append(line.line+"\n");
                }
              }

              JOptionPane.showMessageDialog(null,"\n\n"+sb.toString(),"Description for material "+mouseMaterial(),
                JOptionPane.INFORMATION_MESSAGE);
            }
            catch (Exception ex)
            {
              JOptionPane.showMessageDialog(null,"(No material at that point)","No material",
                JOptionPane.INFORMATION_MESSAGE);
            }
          }

          // 'n' first files a pending line back into draw and sets dlcount to -1 so the search
          // starts at index 0. It then counts stored lines in the current orientation, of any
          // unit, and if there is one steps cyclically to the next such line, takes it out of draw
          // as the red pending line and remembers it for 'z'.
          if ( c=='n') // Cycle through previous stuff to fix it up, if needbe
          {
            if (drawnLine != null)
            {
              drawnLine.color = Color.blue;
              draw.add(drawnLine);
              dlcount = -1;
            }
            int icount=0;
            for(int i=0;i<draw.size();i++)
            {
              DrawnLine dl = draw.get(i);
              if ( dl.orient == iorient) icount++;
            }

            if (debug) screen.ffln(" countMine is "+icount);
            if ( icount>0 ) // Find the next one with the current orientation
            {
              dlcount++;

              if (dlcount>=draw.size()) dlcount = 0;

              if (debug) screen.ffln(" checking draw "+dlcount);

              // icount above 0 guarantees at least one match, so this cyclic scan ends.
              while ( draw.get(dlcount).orient != iorient )
              {
                dlcount++;
                if ( dlcount>=draw.size() ) dlcount = 0;
                if (debug) screen.ffln(" checking draw "+dlcount);
              }

              if (debug) screen.ffln(" Next one in this orientation is "+dlcount);

              drawnLine = draw.get(dlcount);
              drawnLine.color = Color.red;
              lastDrawRemoved = draw.get(dlcount);
              draw.remove(dlcount);
            }
          }

          // 'o' discards the pending line if there is one; otherwise it removes the newest stored
          // line, whatever its unit or orientation, and keeps it for 'z'.
          if ( c=='o') // delete drawnLine w/o saving
          {
            if (drawnLine != null)
            {
              drawnLine = null;
            }
            else
            {
              if (draw.size()>0)
              {
                lastDrawRemoved = draw.get(draw.size()-1);
                draw.remove((draw.size()-1));
              }
            }
          }

          if  ( c=='p') // Flat drop the drawnLine into draw
          {
            if ( drawnLine != null)
            {
              drawnLine.color = Color.blue;
              draw.add(drawnLine);
              drawnLine = null;
            }
          }

          // 'r' offers Yes (use latestTitle.metric), No (type another name) or Cancel. A cancelled
          // name dialog returns null and an empty name sets no file; in both cases nothing is
          // read, and any failure while reading ends in the empty catch with the state partly or
          // wholly unchanged.
          if ( c=='r')
          {
            try
            {
              int how = JOptionPane.showConfirmDialog(null,"\n\n Do you want to read the measurements data from "+latestTitle+".metric?",
                    "Writing metric data",JOptionPane.YES_NO_CANCEL_OPTION);
              String filename = latestTitle+".metric";
              boolean proceed = (how==JOptionPane.YES_OPTION);
              if ( how==JOptionPane.NO_OPTION)
              {
                String answer = JOptionPane.showInputDialog("Input the name of the file (.metric will be added).\n\n LEAVE BLANK TO CANCEL.");
                if (answer.length()>0)
                {
                  proceed = true;
                  filename = answer+".metric";
                  latestTitle = answer;
                }
              }

              if ( proceed == false ) screen.ffln(" Cancelled");
              else
              {
                screen.ffln(" Reading from "+filename);

                Koffi koffi = new Koffi(filename);

                // Keys a to d hold xScaleOld, xOffsetOld, yScaleOld and yOffsetOld as three values
                // per unit in orientation order, so unit u and orientation o sit at index u*3+o;
                // the file must hold at least three values per current unit.
                double [] aRead = koffi.readDoubles("a");
                double [] bRead = koffi.readDoubles("b");
                double [] cRead = koffi.readDoubles("c");
                double [] dRead = koffi.readDoubles("d");
                for (int iun=0;iun<Unit.units.size();iun++)
                {
                  for(int ior=0;ior<3;ior++)
                    xScaleOld[iun][ior] = aRead[iun*3+ior];
                  for(int ior=0;ior<3;ior++)
                    xOffsetOld[iun][ior] = bRead[iun*3+ior];
                  for(int ior=0;ior<3;ior++)
                    yScaleOld[iun][ior] = cRead[iun*3+ior];
                  for(int ior=0;ior<3;ior++)
                    yOffsetOld[iun][ior] = dRead[iun*3+ior];
                }

                // The stored lines are replaced, not merged; each DrawnLine takes nine numbers in
                // the order DrawnLine.write produces them.
                draw = new Vector <DrawnLine> ();
                double [] dummy = koffi.readDoubles("draw");
                for (int idl=0;idl<dummy.length/9;idl++)
                {
                  DrawnLine drawnLine = new DrawnLine (dummy, idl*9);
                  draw.add(drawnLine);
                }
                // The number of colors comes from the file
                dummy = koffi.readDoubles("colors");
                colors = new Color [ dummy.length/4];

                // Each color takes four numbers: R, G and B in 0 to 1, then an alpha that is not
                // used here; the RGB values become the base colors in original.
                for (int i=0;i<colors.length;i++)
                {
                  original [i][0] = (float) dummy[ i*4 ];
                  original [i][1] = (float) dummy[ i*4+1];
                  original [i][2] = (float) dummy[ i*4+2];
                  colors[i] = new Color (original[i][0],original[i][1],original[i][2],1.0f);
                }

                bright = (float) koffi.readDouble("bright",1.0);

                // changeAlpha(0.0) clamps the bright read from the file to 0..1 and reapplies it
                // to the base colors just read, for every slot but 0.
                changeAlpha(0.0);
              }
            }
            catch (Exception ex)
            {
            }
          }

          // 'u' and 'U' step through Unit.units with wrap-around. readGeometry stores the global
          // unit both at index 0 and at its own later index, so a step that lands on it at a
          // nonzero index moves one step further to avoid showing it twice; 'g' jumps to index 0.
          if (c=='u' || c=='U' || c=='g')
          {
            if ( c=='u')
            {
              iunit++;

              if ( iunit>=Unit.units.size() ) iunit = 0;

              currentUnit = Unit.units.get(iunit);
              if (iunit!=0 && currentUnit == globalUnit )
              {
                iunit++;
                if ( iunit>=Unit.units.size() ) iunit = 0;
                currentUnit = Unit.units.get(iunit);
              }
            }

            if (c=='U') // back up a unit
            {
              iunit--;

              if ( iunit<0 ) iunit = Unit.units.size()-1;

              currentUnit = Unit.units.get(iunit);
              if ( iunit!=0 && currentUnit == globalUnit )
              {
                iunit--;
                if (  iunit < 0 ) iunit = Unit.units.size()-1;
                currentUnit = Unit.units.get(iunit);
              }
            }

            if ( c=='g' ) // go to the global unit
            {
              iunit = 0;
              currentUnit = Unit.units.get(iunit);
            }
            screen.ffln("\n Changing to unit "+iunit+" "+currentUnit.name);
            try
            {
              // A fresh View2D is built for the new unit; its saved mapping is reused when one
              // exists, otherwise normalize fits the drawing to the window and saves the result.
              currentView = (new View2D(orient,currentUnit));
              if ( xScaleOld[iunit][iorient]>-999999.0 )
              {
                xScale = xScaleOld[iunit][iorient];
                xOffset = xOffsetOld[iunit][iorient];
                yScale = yScaleOld[iunit][iorient];
                yOffset = yOffsetOld[iunit][iorient];
                screen.ffln("  Using previous a,b,c,d");
              }
              else
              {
                screen.ffln(" renormalizing");
                currentView.normalize();
              }
            }
            catch (Exception ex) { }
            repaint();
          }

          if ( c=='v') changeAlpha( 0.05);

          if ( c=='w' )
          {
            // Keep a line being drawn before saving
            if ( drawnLine !=null)
            {
              drawnLine.color = Color.blue;
              draw.add(drawnLine);
              drawnLine = null;
            }

            try
            {
              int how = JOptionPane.showConfirmDialog(null,"\n\n Do you want to write the measurements data to "+latestTitle+".metric?",
                    "Writing metric data",JOptionPane.YES_NO_CANCEL_OPTION);
              String filename = latestTitle+".metric";
              boolean proceed = (how==JOptionPane.YES_OPTION);
              if ( how==JOptionPane.NO_OPTION)
              {
                String answer = JOptionPane.showInputDialog("Input the name of the file (.metric will be added).\n\n LEAVE BLANK TO CANCEL.");
                if (answer.length()>0)
                {
                  proceed = true;
                  filename = answer+".metric";
                  latestTitle = answer;
                }
              }

              if ( proceed == false ) screen.ffln(" Cancelled");
              else
              {
                // Writes the layout that 'r' reads: keys a to d with one line of three orientation
                // values per unit, then draw with nine numbers per line, then colors with the base
                // RGB from original plus an alpha of 1.0, then bright.
                LimitedPrintStream lps = new LimitedPrintStream (filename);
                lps.ffln("a = ");
                for (int iun=0;iun<Unit.units.size();iun++)
                  lps.ffln(" @f.fffff @f.fffff @f.fffff ",xScaleOld[iun][0],xScaleOld[iun][1],xScaleOld[iun][2] );
                lps.ffln("b = ");
                for (int iun=0;iun<Unit.units.size();iun++)
                  lps.ffln(" @f.fffff @f.fffff @f.fffff ",xOffsetOld[iun][0],xOffsetOld[iun][1],xOffsetOld[iun][2] );
                lps.ffln("c = ");
                for (int iun=0;iun<Unit.units.size();iun++)
                  lps.ffln(" @f.fffff @f.fffff @f.fffff ",yScaleOld[iun][0],yScaleOld[iun][1],yScaleOld[iun][2] );
                lps.ffln("d = ");
                for (int iun=0;iun<Unit.units.size();iun++)
                  lps.ffln(" @f.fffff @f.fffff @f.fffff ",yOffsetOld[iun][0],yOffsetOld[iun][1],yOffsetOld[iun][2] );
                lps.ffln("draw = ");
                for (int idl=0;idl<draw.size();idl++)
                {
                  DrawnLine drawnLine = draw.get(idl);
                  drawnLine.write(lps);
                }
                lps.ffln("colors = ");
                for (int i=0;i<colors.length;i++)
                {
                  float [] floats = colors[i].getComponents(null);
                  lps.ffln(" @.fffff @.fffff @.fffff @.fffff", original[i][0],original[i][1],original[i][2],1.0f);
                }
                lps.ffln("bright = "+bright);
              }
            }
            catch (Exception ex)
            {
            }
          }

          // 'x' cycles xy, xz, yz and drops any pending line, whose coordinates belong to the old
          // plane. The view for this unit and orientation is built once and reused, and its saved
          // mapping is restored when present.
          if (c=='x')
          {
            iorient++;
            if ( iorient >= orientArray.length) iorient = 0;
            drawnLine = null;

            orient = orientArray[iorient];
            try
            {
              if (view[iunit][iorient]==null) view[iunit][iorient] = new View2D(orient,currentUnit);
              currentView = view[iunit][iorient];
              if ( xScaleOld[iunit][iorient]>-999999.0 )
              {
                xScale = xScaleOld[iunit][iorient];
                xOffset = xOffsetOld[iunit][iorient];
                yScale = yScaleOld[iunit][iorient];
                yOffset = yOffsetOld[iunit][iorient];
                screen.ffln("  Using previous a,b,c,d");
              }
              else
              {
                screen.ffln(" renormalizing");
                currentView.normalize();
              }
            } catch (Exception ex) { }
          }

          if (c=='z') // Grab back the last dimension dumped for overwriting if need be
          {
            if ( lastDrawRemoved != null )
            {
              lastDrawRemoved.color = Color.blue;
              draw.add(lastDrawRemoved);
            }
            // Clearing it lets a removed line be restored at most once.
            lastDrawRemoved = null;
          }

          repaint();
        }

        // Arrow keys pan the view by 5 pixels (50 with Shift) or, with a pending line, move that
        // line's label; Ctrl+Up and Ctrl+Down zoom; Delete removes a line as 'o' does. Each arrow
        // branch saves the resulting mapping for the current unit and orientation.
        public void keyPressed( KeyEvent e ) {

          int code = e.getKeyCode();

          double factor;
          boolean neg=true;
          boolean shift = false;
          boolean control = false;

          if ( e.isShiftDown() ) shift = true;
          if ( e.isControlDown() ) control = true;

          if (code == KeyEvent.VK_DELETE)
          {
            if (drawnLine != null)
            {
              drawnLine = null;
            }
            else
            {
              if (draw.size()>0)
              {
                lastDrawRemoved = draw.get(draw.size()-1);
                draw.remove((draw.size()-1));
              }
            }
          }

          // Left raises xOffset, moving every plotted point right by that many pixels. With a
          // pending line its label moves left by 5 pixels, or by 1 with Shift.
          if ( code == KeyEvent.VK_LEFT )
          {
            factor = 5.0;
            if (shift) factor = 50.0;
            if ( drawnLine==null)
            {
              if ( shift ) {
                xOffset += factor;
                xOffsetOld[iunit][iorient] = xOffset;
              }
              else
              {
                xOffset += 5.0;
                xOffsetOld[iunit][iorient] = xOffset;
              }

              xScaleOld[iunit][iorient] = xScale;
              xOffsetOld[iunit][iorient] = xOffset;
              yScaleOld[iunit][iorient] = yScale;
              yOffsetOld[iunit][iorient] = yOffset;
            }
            else
            {
              if ( shift ) drawnLine.xmess -= 1.0;
              else drawnLine.xmess -=factor;
            }
          }

          // Right lowers xOffset, moving plotted points left; with a pending line its label moves
          // right by 5 pixels, or by 1 with Shift.
          if ( code == KeyEvent.VK_RIGHT )
          {
            factor = 5.0;
            if (shift) factor = 50.0;
            if (drawnLine == null)
            {
              if (shift)
                xOffset -= factor;
              else if (drawnLine == null)
                xOffset -= 5.0;

              xScaleOld[iunit][iorient] = xScale;
              xOffsetOld[iunit][iorient] = xOffset;
              yScaleOld[iunit][iorient] = yScale;
              yOffsetOld[iunit][iorient] = yOffset;
            }
            else
            {
              if ( shift ) drawnLine.xmess += 1.0;
              else drawnLine.xmess +=factor;
            }
          }

          if ( code == KeyEvent.VK_UP )
          {
            if ( control )
            {
              // Zoom in by 1.1 keeping the model point at the window center fixed on screen: xmid
              // is that point's model x, and the new offset makes 1.1*xScale*xmid plus the new
              // offset equal the old pixel. Example: width 1200, xOffset 60 and xScale 96 give
              // xmid 5.625; the new xOffset is 96*5.625*(-0.1)+60 = 6 and xScale 105.6, and
              // 105.6*5.625+6 = 600, still the center.
              factor = 1.1;
              // Zoom in about the middle of the window
              double xmid = (width/2 - xOffset )/xScale;
              double ymid = (height/2 - yOffset )/yScale;
              xOffset = xScale*xmid*(1.0-factor)+xOffset;
              xScale *= factor;
              yOffset = yScale*ymid*(1.0-factor)+yOffset;
              yScale *= factor;

              xScaleOld[iunit][iorient] = xScale;
              xOffsetOld[iunit][iorient] = xOffset;
              yScaleOld[iunit][iorient] = yScale;
              yOffsetOld[iunit][iorient] = yOffset;

              orientMult[iorient] *= factor;
            }
            else
            {
              // Without Ctrl, Up raises yOffset, moving plotted points 5 pixels (50 with Shift)
              // down the screen; with a pending line its label moves up by 5 pixels, or by 1 with
              // Shift.
              if (drawnLine==null)
              {
                if ( shift )
                  yOffset += 50.0;
                else
                  yOffset += 5.0;
              }
              else
              {
                if ( shift ) drawnLine.ymess -=1;
                else drawnLine.ymess -=5.0;
              }
            }
            // Saved on every Up press, so both panning and zooming survive a switch of unit or
            // orientation.
            xScaleOld[iunit][iorient] = xScale;
            xOffsetOld[iunit][iorient] = xOffset;
            yScaleOld[iunit][iorient] = yScale;
            yOffsetOld[iunit][iorient] = yOffset;
          }

          if ( code == KeyEvent.VK_DOWN )
          {
            if ( control )
            {
              // The same fixed-center zoom as Ctrl+Up with factor 1/1.1, which undoes one zoom-in
              // step.
              factor = 1.0/1.1;

              // Zoom out about the middle of the window
              double xmid = (width/2 - xOffset )/xScale;
              double ymid = (height/2 - yOffset )/yScale;

              xOffset = xScale*xmid*(1.0-factor)+xOffset;
              xScale *=factor;
              yOffset = yScale*ymid*(1.0-factor)+yOffset;
              yScale *=factor;

              orientMult[iorient] *= factor;
            }
            else
            {
              if (drawnLine==null)
              {
                if ( shift )
                  yOffset -= 50.0;
                else
                  yOffset -= 5.0;
              }
              else
              {
                if ( shift ) drawnLine.ymess +=1;
                else drawnLine.ymess +=5.0;
              }
            }
            xScaleOld[iunit][iorient] = xScale;
            xOffsetOld[iunit][iorient] = xOffset;
            yScaleOld[iunit][iorient] = yScale;
            yOffsetOld[iunit][iorient] = yOffset;
          }

          repaint();
        }

        public void keyReleased( KeyEvent e ) { }
      }
    );

    addMouseListener( new MouseAdapter() {
      public void mousePressed( MouseEvent e )
      {
        but = e.getButton();

        if ( but == MouseEvent.BUTTON1 )
        {
          if ( e.getClickCount() > 1 ) // Double click recenters the view
          {
            screen.println(e.toString());
            screen.println(" center is at "+xcenter+" "+ycenter);
            screen.println(" click is at "+e.getX()+" "+e.getY());
            // Double click shifts both offsets so the clicked pixel moves to the window center.
            // Example: width 1200 and a click at x 700 lower xOffset by 100, so that point is then
            // drawn at 600.
            xOffset -= (e.getX()-width/2);
            yOffset -= (e.getY()-height/2);
            xcenter = width/2;
            ycenter = height/2;

            xScaleOld[iunit][iorient] = xScale;
            xOffsetOld[iunit][iorient] = xOffset;
            yScaleOld[iunit][iorient] = yScale;
            yOffsetOld[iunit][iorient] = yOffset;
          }
          else
          {
            // A single left press anchors the fixed end of a new line: at the cursor, or at the
            // snap point from the last paint when pclose is set, so that lines start exactly on an
            // edge.
            if (pclose==null)
            {
              basex = e.getX();
              basey = e.getY();
            }
            else
            {
              basex = xScale*pclose.x+xOffset;
              basey = yScale*pclose.y + yOffset;
            }
          }
        }
        else if (but == MouseEvent.BUTTON3)
        {
          // A right press files any pending line, then looks through the stored lines of the
          // current orientation for one whose label box holds the cursor, which just ends the
          // search, or one passing within 10 pixels of it. A hit is taken out of draw as the red
          // pending line and kept for 'z'.
          if ( drawnLine!=null)
          {
            drawnLine.color = Color.blue;
            draw.add(drawnLine);
            drawnLine = null;
          }
          int xp=0,yp=0;
          boolean found = false;

          double xmouse = (e.getX()-xOffset) / xScale;
          double ymouse = (e.getY()-yOffset) / yScale;
          basex = e.getX();
          basey = e.getY();
          screen.ffln("\n Checking "+xmouse+" "+ymouse);
          for (int i=0;i<draw.size();i++)
          {
            DrawnLine line = draw.get(i);

            if ( line.orient == iorient )
            {
              if ( line.onLabel(xmouse,ymouse) )
              {
                found = true;
                break;
              }
              else if ( line.closest(xmouse,ymouse) < 10.0 )
              {
                drawnLine = draw.get(i);
                drawnLine.color = Color.red;
                lastDrawRemoved = draw.get(i);
                draw.remove(i);
                found = true;
                // Grabbing near one end makes the opposite end the fixed base, so the drag moves
                // the grabbed end. atBase and atEnd compare model-unit distances against 10, not
                // pixels.
                if ( line.atBase(xmouse,ymouse) )
                {
                  basex = drawnLine.x1 * xScale + xOffset;
                  basey = drawnLine.y1 * yScale + yOffset;
                }
                if ( line.atEnd(xmouse,ymouse) )
                {
                  basex = drawnLine.x0 * xScale + xOffset;
                  basey = drawnLine.y0 * yScale + yOffset;
                }
                break;
              }
            }
          }
        }

        repaint();
      }

      // Ending the drag leaves drawnLine as paint last built it; it stays pending until 'p', 'n',
      // 'w' or another right press stores it.
      public void mouseReleased( MouseEvent e )
      {
        dragging = false;
        repaint();
        but = -1;
      }
    }
    );

    // Moving and dragging both record the cursor pixel and repaint; paint rebuilds drawnLine only
    // while dragging is true.
    addMouseMotionListener( new MouseAdapter() {
      public void mouseMoved( MouseEvent e )
      {
        posx = e.getX();
        posy = e.getY();
        repaint();
      }
      public void mouseDragged( MouseEvent e )
      {
        posx = e.getX();
        posy = e.getY();
        dragging = true;
        repaint();
      }
    }
    );

    repaint();
  }

  /**
   * Rebuilds the whole picture from shared state on every call: frame title with the cursor's
   * model coordinates and material, the view's shapes, the snap marker, the pending line and the
   * stored lines of the current unit and orientation. It also recomputes pclose, which the next
   * mouse press reads.
   */
  public void paint( Graphics g )
  {
    String xs = String.format("%1$1.3f ",(posx-xOffset)/xScale);
    String ys = String.format("%1$1.3f ",(posy-yOffset)/yScale);
    String snaps = "snap ON";
    if ( snap == false) snaps = "snap OFF";

    if ( iunit == 0 )
      jframe.setTitle("Input file: "+title+"    Global Unit: "+currentUnit.description+"        Orientation: "+orient+"     ("+xs+","+ys+")    "+"Material: "+mouseMaterial()+"    "+snaps);
    else
      jframe.setTitle("Input file: "+title+"    Unit "+currentUnit.name+": "+currentUnit.description+"        Orientation: "+orient+"     ("+xs+","+ys+")    "+"Material: "+mouseMaterial()+"    "+snaps);

    g.clearRect(0,0,getWidth(),getHeight());
    g.setColor(Color.black);
    // The frame size, not the panel size, is kept in width and height and used as the window
    // center by zooming and recentering.
    width = jframe.getWidth();
    height = jframe.getHeight();

    int xtplace = width/2+rootx-1;
    int ytplace = height/2+rooty-1;
    xcenter = width/2+rootx;
    ycenter = height/2+rooty;

    currentView.plot(g);

    if (debug)
      screen.ffln(" pixels "+posx+" "+posy);
    double xreal = (posx-xOffset)/xScale;
    double yreal = (posy-yOffset)/yScale;
    try
    {
      // An exception from the search, raised for an unknown shape type, leaves pclose as it was.
      pclose = closestSurfacePoint(xreal,yreal);
      if (debug)
        screen.ffln("closest to "+xreal+" "+yreal+" is "+pclose.x+" "+pclose.y);
    }
    catch (Exception e)
    {
    }
    g.setColor(Color.red);

    int radius = 4;
    g.setColor(Color.red);
    // While dragging, the moving end follows the cursor, moves to the snap point when snap is on
    // and one is near, and unless that point is on a circle it is pulled onto the base's vertical
    // or horizontal within 10 pixels. Example: base (100,100) and cursor (106,180): |dx| 6 is not
    // above |dy| 80, so hor stays true and x becomes 100, giving a vertical line.
    if ( dragging )
    {
      posxSmooth = posx;
      posySmooth = posy;
      if ( snap )
      {
        if (pclose != null) // Set when the point is close to a surface
        {
          posxSmooth = xScale*pclose.x+xOffset;
          posySmooth = yScale*pclose.y + yOffset;
        }
        if ( ! pointOnCircle )
        {
          boolean hor = true;
          if (  Math.abs(posxSmooth-basex) > Math.abs(posySmooth-basey) )
          {
            hor = false;
          }

          if ( hor && Math.abs(posxSmooth-basex)<10 ) // Then make vertical
            posxSmooth = basex;

          if ( !hor && Math.abs(posySmooth-basey)<10 ) // Then make horizontal
            posySmooth = basey;
        }
        if (pclose != null)
          g.drawOval((int) posxSmooth-radius,(int) posySmooth-radius,2*radius,2*radius);
      }
      // The pending line is rebuilt in model units on every drag paint and tagged with the current
      // unit and orientation; a drag of zero length gives no line.
      drawnLine = new DrawnLine((basex-xOffset)/xScale,(basey-yOffset)/yScale,(posxSmooth-xOffset)/xScale,(posySmooth-yOffset)/yScale,Color.red);
      if (basex==posxSmooth && basey==posySmooth) drawnLine = null;
    }
    else
    {
      if ( snap )
      {
        if ( pclose != null)
          g.drawOval((int) (xScale*pclose.x+xOffset)-radius,(int) (yScale*pclose.y + yOffset)-radius,2*radius,2*radius);
      }
    }

    if ( drawnLine!= null) drawnLine.draw(g,true);

    g.setColor(Color.blue);
    for (int i=0;i<draw.size();i++)
    {
      DrawnLine line = draw.get(i);
      if ( line.unit == iunit && line.orient == iorient )
        line.draw(g,false);
    }
  }

  /**
   * Returns the first entry of materials whose name equals name exactly, or null; materials must
   * be set before the call.
   */
  Material findMaterial(String name)
  {
    screen.println(" Looking for <"+name+"> with materials length "+materials.length);
    for (int i=0;i<materials.length;i++)
    {
      screen.println(i+"  Compare to +"+materials[i].name);
      if ( materials[i].name.compareTo(name)==0 ) return materials[i];
    }
    return null;
  }

  /**
   * Expands repeat shorthand in one lower-cased geometry line and calls itself after each
   * expansion until none is left. A shorthand token is an integer count N right before the marker
   * character, then text up to the next space: 'Nr', 'N*' and 'N$' repeat the text N times, 'Np'
   * repeats it with alternating sign, and 'Nz' alone writes N zeros. Example: 'a 3r1.0 b' becomes
   * 'a 1.0 1.0 1.0 b'.
   */
  String fidoExpand ( String line )
  {
    { // Check for an 'r'
      int pr = 'r';
      int index = line.indexOf ( pr );
      while ( index != -1 )
      {
        boolean foundR = false;

        if ( debug ) screen.println("\n has "+(char) pr+" <"+line+">");
        int last = index;
        // space is the start of the token holding the marker; when the text before the marker is
        // not an integer, as with the 'r' in 'sphere', parseInt throws and the search moves to the
        // next 'r'.
        int space = line.lastIndexOf ( ' ', index ) + 1;
        if ( debug ) screen.println(" Earlier part of string is <"+line.substring(space,last)+">");
        try
        {
          int irep = Integer.parseInt ( line.substring ( space, last ) );
          if ( debug ) screen.println("  Found one!  irep is "+irep);

          // The repeated text runs from just after the marker to the next space, or to the end of
          // the line.
          last = line.indexOf ( ' ', index );
          if ( last == -1 ) last = line.length();
          String later = line.substring ( index+1, last );
          if ( debug ) screen.println(" Later part of string is <"+later+">");

          StringBuffer sb = new StringBuffer();
          sb.append ( line.substring ( 0, space ) );
          if (debug) screen.println(" sb starts as <"+sb.toString()+">");
          for ( int sp=0;sp<irep;sp++ )
          {
            sb.append ( later + " " );
            if (debug) screen.println(" After addition "+(sp+1)+" it is <"+sb.toString()+">");
          }
          sb.append ( line.substring ( last+1 ) );
          if (debug) screen.println(" Final is <"+sb.toString()+">");
          return ( fidoExpand ( sb.toString() ) );
        }
        catch ( Exception e )
        {
          index = line.indexOf ( 'r', index+1 );
        }
      }
    }

    { // Check for an '*'
      int pr = '*';
      int index = line.indexOf ( pr );
      while ( index != -1 )
      {
        boolean foundR = false;

        if ( debug ) screen.println("\n has "+(char) pr+" <"+line+">");
        int last = index;
        int space = line.lastIndexOf ( ' ', index ) + 1;
        if ( debug ) screen.println(" Earlier part of string is <"+line.substring(space,last)+">");
        try
        {
          int irep = Integer.parseInt ( line.substring ( space, last ) );
          if ( debug ) screen.println("  Found one!  irep is "+irep);

          last = line.indexOf ( ' ', index );
          if ( last == -1 ) last = line.length();
          String later = line.substring ( index+1, last );
          if ( debug ) screen.println(" Later part of string is <"+later+">");

          StringBuffer sb = new StringBuffer();
          sb.append ( line.substring ( 0, space ) );
          if (debug) screen.println(" sb starts as <"+sb.toString()+">");
          for ( int sp=0;sp<irep;sp++ )
          {
            sb.append ( later + " " );
            if (debug) screen.println(" After addition "+(sp+1)+" it is <"+sb.toString()+">");
          }
          sb.append ( line.substring ( last+1 ) );
          if (debug) screen.println(" Final is <"+sb.toString()+">");
          return ( fidoExpand ( sb.toString() ) );
        }
        catch ( Exception e )
        {
          index = line.indexOf ( 'r', index+1 );
        }
      }
    }

    { // Check for an '$'
      int pr = '$';
      int index = line.indexOf ( pr );
      while ( index != -1 )
      {
        boolean foundR = false;

        if ( debug ) screen.println("\n has "+(char) pr+" <"+line+">");
        int last = index;
        int space = line.lastIndexOf ( ' ', index ) + 1;
        if ( debug ) screen.println(" Earlier part of string is <"+line.substring(space,last)+">");
        try
        {
          int irep = Integer.parseInt ( line.substring ( space, last ) );
          if ( debug ) screen.println("  Found one!  irep is "+irep);

          last = line.indexOf ( ' ', index );
          if ( last == -1 ) last = line.length();
          String later = line.substring ( index+1, last );
          if ( debug ) screen.println(" Later part of string is <"+later+">");

          StringBuffer sb = new StringBuffer();
          sb.append ( line.substring ( 0, space ) );
          if (debug) screen.println(" sb starts as <"+sb.toString()+">");
          for ( int sp=0;sp<irep;sp++ )
          {
            sb.append ( later + " " );
            if (debug) screen.println(" After addition "+(sp+1)+" it is <"+sb.toString()+">");
          }
          sb.append ( line.substring ( last+1 ) );
          if (debug) screen.println(" Final is <"+sb.toString()+">");
          return ( fidoExpand ( sb.toString() ) );
        }
        catch ( Exception e )
        {
          index = line.indexOf ( 'r', index+1 );
        }
      }
    }

    { // Check for a 'p': repeat with alternating sign
      int pr = 'p';
      int index = line.indexOf ( pr );
      while ( index != -1 )
      {
        boolean foundR = false;

        if ( debug ) screen.println("\n has "+(char) pr+" <"+line+">");
        int last = index;
        int space = line.lastIndexOf ( ' ', index ) + 1;
        if ( debug ) screen.println(" Earlier part of string is <"+line.substring(space,last)+">");
        try
        {
          int irep = Integer.parseInt ( line.substring ( space, last ) );
          if ( debug ) screen.println("  Found one!  irep is "+irep);

          last = line.indexOf ( ' ', index );
          if ( last == -1 ) last = line.length();
          String later = line.substring ( index+1, last );
          if ( debug ) screen.println(" Later part of string is <"+later+">");

          StringBuffer sb = new StringBuffer ();
          sb.append ( line.substring ( 0, space ) );
          if (debug) screen.println(" sb starts as <"+sb.toString()+">");
          // newVal alternates 1, 0, 1, and so on; every second copy has its sign flipped by adding
          // or stripping a leading '-'. Example: 'a 3p2 b' gives 'a 2 -2 2 b'.
          int newVal = 1;
          for ( int sp=0;sp<irep;sp++ )
          {
            if (newVal==1)
              sb.append ( later + " " );
            else
            {
              if ( later.startsWith("-") )
                sb.append ( later.substring(1) + " " );
              else
                sb.append ( "-"+later + " " );
            }
            newVal = (newVal + 1) % 2;
            if (debug) screen.println(" After addition "+(sp+1)+" it is <"+sb.toString()+">");
          }
          // The text after the token is appended only when the token is not at the end of the
          // line.
          if ( last < line.length() ) sb.append ( line.substring ( last+1 ) );
          if (debug) screen.println(" Final is <"+sb.toString()+">");
          return ( fidoExpand ( sb.toString() ) );
        }
        catch ( Exception e )
        {
          index = line.indexOf ( 'r', index+1 );
        }
      }
    }

    { // Check for a 'z': repeat zeros
      int pr = 'z';
      for ( int index = line.indexOf ( pr ); index != -1; index = line.indexOf ( 'r', index+1 ) )
      {
        boolean foundR = false;

        if ( debug ) screen.println("\n has "+(char) pr+" <"+line+">");
        int last = index;
        int space = line.lastIndexOf ( ' ', index ) + 1;
        if ( debug ) screen.println(" Earlier part of string is <"+line.substring(space,last)+">");
        try
        {
          int irep = Integer.parseInt ( line.substring ( space, last ) );
          if ( debug ) screen.println("  Found one!  irep is "+irep);

          last = line.indexOf ( ' ', index );
          if ( last == -1 ) last = line.length();
          String later = line.substring ( index+1, last );
          if ( debug ) screen.println(" Later part of string is <"+later+">");

          // A 'z' token must end right after the marker, as in '4z'; anything after the marker
          // leaves the token unexpanded here.
          if ( !(later.length()==0 ) ) continue;
          StringBuffer sb = new StringBuffer ();
          sb.append ( line.substring ( 0, space ) );
          if (debug) screen.println(" sb starts as <"+sb.toString()+">");
          for ( int sp=0;sp<irep;sp++ )
          {
            // Example: 'a 4z b' gives 'a 0 0 0 0 b'.
            sb.append ( "0 " );
            if (debug) screen.println(" After addition "+(sp+1)+" it is <"+sb.toString()+">");
          }
          sb.append ( line.substring ( last+1 ) );
          if (debug) screen.println(" Final is <"+sb.toString()+">");
          if ( debug ) screen.println(" Returning expansion of <"+sb.toString()+">");
          return ( fidoExpand ( sb.toString() ) );
        }
        catch ( Exception e )
        {
        }
      }
    }

    if ( debug ) screen.println(" Returning original <"+line+">");
    return ( line );
  }

  Material[] getMaterialArray (Vector <String> file ) throws Exception
  {
    /*
    Looking at the line file[matToke]. Returns
    (1) a single material if that is all. Then matToke is unchanged
    (2) an array of materials if you have materials in square brackets. Then matToke is left pointing at
        the last line of these names.
    */

    String toke = file.get(matToke);
    System.out.println(" toke is "+toke);

    Material [] materials;
    if ( ! toke.startsWith("[") )
    {
      materials = new Material [1];
      materials[0] = null;
      screen.ffln(" at 1041, toke is <"+toke+">");
      materials[0] = new Material(toke);
    }
    else // You have [ in front, i.e. a plethora of stuff somewhere in [ ]
    {
      boolean last = false;
      Vector <String> temp = new Vector <String> ();
      int start = 1;

      // Example: tokens '[1', '2', '3]' give materials named 1, 2 and 3, with matToke left on
      // '3]'; empty pieces, such as a lone ']', are skipped.
      while (!last) // Loop through possible lines having name
      {
        int end = toke.length();
        if ( toke.endsWith("]") ) // Found the end spec.  Done with loop
        {
          last = true;
          end--;
          if (toke.substring(start,end).length()>0)
            temp.add( toke.substring(start,end) );
        }
        else
        {
          if (toke.substring(start,end).length()>0)
            temp.add( toke.substring(start,end) );
          matToke++;
          toke = file.get(matToke);
          System.out.println(" New toke is "+toke);
        }
        start = 0;
      }
      materials = new Material[temp.size()];

      if ( temp.size()>perturbations)
      {
        perturbations = temp.size();
        screen.println(" perturbations raised to "+perturbations);
      }

      for (int i=0;i<temp.size();i++)
      {
        toke = temp.get(i);
        System.out.println(" temp "+i+" is "+toke);

        materials[i] = new Material (toke);
      }
    }

    return materials;
  }

  /**
   * Returns the value part of a 'key = value' or 'key=value' text starting at beginning: it skips
   * the key up to the first space or '=', then any run of spaces and '=', and joins the rest with
   * every space removed. Example: 'name = a b' gives 'ab'; with no separator it returns a single
   * space.
   */
  String readString(String line,int beginning)
  {
    StringBuffer sb = new StringBuffer();
    int here = beginning;
    while ( here < line.length() && (line.charAt(here) != ' ' && line.charAt(here) != '=')) here++;
    here++;
    if ( here > line.length() ) return " ";

    while ( here < line.length() && (line.charAt(here) == ' ' || line.charAt(here) == '=')) here++;
    if ( here > line.length() ) return " ";

    while ( here < line.length() )
    {
      if ( line.charAt(here) != ' ') sb.append(line.charAt(here));
      here++;
    }

    return sb.toString();
  }

  /**
   * Holds the shapes of one unit projected onto one plane, in model units, plus the area order
   * used to draw and hit-test them; the enclosing mapping fields turn them into pixels.
   */
  class View2D // Put all the shapes on one plane
  {
    String orientation = "xy";
    Vector shapes = new Vector ();
    double [] limit = new double [4];
    int [] order;
    boolean global = false;

    /**
     * Projects the whole unit, including units placed in its holes, starting from zero offset.
     */
    View2D( String orientation, Unit unit ) throws Exception
    {
      this.orientation = orientation;
      screen.ffln(" Putting in unit "+currentUnit.name);
      add ( unit, 0.0,0.0,0.0 );
    }

    void print()
    {
      screen.println("\n\n Print view");
      screen.println("    Orientation is "+orientation);
      screen.println("    There are "+shapes.size()+" shapes within the view ");

      for (int i=0;i<shapes.size();i++) // Numbering of shape
      {
        int ii = i;
        screen.ffln("****************************\n  shape "+ii+"  original "+i);
        ((View2DShape) shapes.get(ii)).print();
      }
    }

    void removeDimensions()
    {
      // Remove all dimensions with the current unit & orientation
      for (int i=0;i<draw.size();i++)
      {
        DrawnLine dl = draw.get(i);
        if (dl.unit == iunit && dl.orient == iorient)
        {
          draw.remove(i);
          // Stepping i back after a removal keeps the element that shifts into position i from
          // being skipped.
          i--;
        }
      }
    }

    void insertDimensions()
    {
      // Insert dimension lines for each non-hole shape if the view has none yet
      int count = 0;
      for (int i=0;i<draw.size();i++)
      {
        DrawnLine dl = draw.get(i);
        if (dl.unit == iunit && dl.orient == iorient) count++;
      }
      screen.ffln("  i selected. There are currently "+count+" dimensions in this view");

      if ( count>0 ) return;  // Do nothing if there have already been dimensions inserted into this view

      // Need to know how many non-hole shapes there are:
      int nShape = 0;
      for (int i=0;i<shapes.size();i++)
      {
        int ii = order[i];
        View2DShape vs = (View2DShape) shapes.get(ii);
        if ( !vs.isHole) nShape++;
      }
      screen.ffln("  i selected. There are "+nShape+" non-hole regions in this view");

      // Spacing: step = 1/(n+1) across each rectangle and angstep = 1/n of a turn between circles,
      // n being the non-hole shape count; order must already be set, as plot does. Example: n = 3
      // gives step 0.25, so the first rectangle's lines sit a quarter of the way across it and the
      // next at half, while circles get radius lines at 0, 120 and 240 degrees.
      double step = 1.0/(nShape+1.0);
      double angstep = 1.0/(nShape);
      double position = step;
      double xv = 1.0;
      double xy = 0.0;

      for (int i=0;i<shapes.size();i++)
      {
        int ii = order[i];
        View2DShape vs = (View2DShape) shapes.get(ii);
        if ( !vs.isHole )
        {
          if (vs.type == 1) // Circle: a radius line
          {
            double angle = 2*Math.PI*(xy);
            draw.add( new DrawnLine(vs.param[0],vs.param[1],vs.param[0]+Math.cos(angle)*vs.param[2],vs.param[1]+Math.sin(angle)*vs.param[2],Color.blue));
            xy += angstep;
          }
          else if (vs.type == 2) // Rectangle
          {
            xv -= step;
            double yhor = xv*vs.param[2]+(1-xv)*vs.param[3];
            draw.add( new DrawnLine(vs.param[0],yhor,vs.param[1],yhor,Color.blue));
            double xver = xv*vs.param[0]+(1-xv)*vs.param[1];
            draw.add( new DrawnLine(xver,vs.param[2],xver,vs.param[3],Color.blue));
          }
        }
      }

      repaint();
    }

    /**
     * Sorts shape indices into order by decreasing area with repeated adjacent swaps, stopping
     * after a pass with no swap or after 100 passes; shapes itself is not reordered. Example:
     * areas [1, 9, 4] give order [1, 2, 0].
     */
    void setOrder()
    {
      double [] areas = new double [shapes.size()];
      for (int i=0;i<shapes.size();i++)
      {
        View2DShape vs = (View2DShape) shapes.get(i);
        areas[i] = vs.area;
        screen.ffln("  For original shape "+i+" area is "+areas[i]);
      }

      order = new int [shapes.size()];
      for (int i=0;i<order.length;i++)
        order[i] = i;
      screen.ffln("\n\n  BEFORE\n");
      print();
      // Sort by decreasing area so larger shapes are drawn first
      int count = 10;
      int oc = 0;
      while ( count>0 && oc < 100)
      {
        oc++;
        count = 0;
        for (int i=1;i<order.length;i++)
        {
          if ( areas[ order[i] ] > areas[order[i-1]] )
          {
            screen.ffln(" Switching "+i+" and "+(i-1));
            int old = order[i-1];
            order[i-1] = order[i];
            order[i] = old;
            count++;
          }
        }
        screen.ffln(" count is "+count);
      }
      screen.ffln("\n\n  AFTER\n");

      print();
    }

    /**
     * Fills are painted first, all in area order, and outlines after, so no fill covers an
     * outline; order is built on first use.
     */
    void plot( Graphics g)
    {
      if (debug)
        screen.println("    Plotting the "+shapes.size()+" shapes within the view ");

      if ( order == null ) setOrder();

      if (!outline)
      {
        for (int i=0;i<shapes.size();i++)
        {
          int ii = order[i];
          ((View2DShape) shapes.get(ii)).plotArea(g);
        }
      }

      g.setColor(Color.black);

      for (int i=0;i<shapes.size();i++)
      {
        int ii = order[i];
        ((View2DShape) shapes.get(ii)).plotOutline(g);
      }
    }

    /**
     * Adds the unit's cells from last to first, each followed by the units in its holes, shifted
     * by the hole's position added to the running offset, so nested holes accumulate their
     * offsets.
     */
    void add( Unit unit,double xoffset,double yoffset,double zoffset ) throws Exception
    {
      for (int i=unit.nCell-1;i>-1;i--)
      {
        Cell cell = unit.cells[i];
        screen.ffln("Adding cell "+cell.number);
        cell.print(screen);
        screen.ffln("   "+cell.toString());
        add(cell,xoffset,yoffset,zoffset,false);
        if ( cell.nHoles > 0 )
        {
          screen.ffln("  Cell has holes!");
          for (int j=0;j<cell.nHoles;j++)
          {
            int k = j;
            screen.ffln(" Putting in hole "+k);
            Hole hole = cell.holes[k];
            screen.ffln("  hole toString "+hole.toString());
            add(hole.unit,xoffset+hole.x,yoffset+hole.y,zoffset+hole.z);
          }
        }
      }
    }

    void add( Cell cell,double xoffset,double yoffset,double zoffset) throws Exception
    {
      add(cell,xoffset,yoffset,zoffset,false);
    }

    /**
     * Projects one cell onto the view plane: spheres become circles in every plane, cuboids
     * rectangles, and cylinders circles in xy but rectangles of base±radius by zmin..zmax in xz
     * and yz. The color key is the first material's name parsed as an integer, so it must be
     * numeric; an unknown orientation throws.
     */
    void add( Cell cell,double xoffset,double yoffset,double zoffset,boolean isHole) throws Exception
    {
      if ( cell.shape == Cell.SPHERE )
      {
        if ( orientation.compareTo("xy" ) == 0 )
        {
          SphereCell sphere = (SphereCell) cell;
          add ( new View2DShape (sphere.xcen+xoffset,sphere.ycen+yoffset,sphere.rad,isHole,Integer.parseInt(cell.material[0].name), sphere ));
        }
        else if ( orientation.compareTo("xz" ) == 0 )
        {
          SphereCell sphere = (SphereCell) cell;
          add ( new View2DShape (sphere.xcen+xoffset,sphere.zcen+zoffset,sphere.rad,isHole,Integer.parseInt(cell.material[0].name), sphere ));
        }
        else if ( orientation.compareTo("yz" ) == 0 )
        {
          SphereCell sphere = (SphereCell) cell;
          add ( new View2DShape (sphere.ycen+yoffset,sphere.zcen+zoffset,sphere.rad,isHole,Integer.parseInt(cell.material[0].name), sphere ));
        }
        else
          throw new Exception("Error: Cannot deal with orientation "+orientation);
      }

      if ( cell.shape == Cell.CUBOID )
      {
        if ( orientation.compareTo("xy" ) == 0 )
        {
          CuboidCell cuboid = (CuboidCell) cell;
          add ( new View2DShape (cuboid.xmin+xoffset,cuboid.xmax+xoffset,cuboid.ymin+yoffset,cuboid.ymax+yoffset,isHole,Integer.parseInt(cell.material[0].name),cuboid) );
        }
        else if ( orientation.compareTo("xz" ) == 0 )
        {
          CuboidCell cuboid = (CuboidCell) cell;
          add ( new View2DShape (cuboid.xmin+xoffset,cuboid.xmax+xoffset,cuboid.zmin+zoffset,cuboid.zmax+zoffset,isHole,Integer.parseInt(cell.material[0].name), cuboid) );
        }
        else if ( orientation.compareTo("yz" ) == 0 )
        {
          CuboidCell cuboid = (CuboidCell) cell;
          add ( new View2DShape (cuboid.ymin+yoffset,cuboid.ymax+yoffset,cuboid.zmin+zoffset,cuboid.zmax+zoffset,isHole,Integer.parseInt(cell.material[0].name), cuboid ) );
        }
        else
          throw new Exception("Error: Cannot deal with orientation "+orientation);
      }

      if ( cell.shape == Cell.CYLINDER )
      {
        if ( orientation.compareTo("xy" ) == 0 )
        {
          CylinderCell cyl = (CylinderCell) cell;
          add ( new View2DShape (cyl.xbase+xoffset,cyl.ybase+yoffset,cyl.rad,isHole,Integer.parseInt(cell.material[0].name), cyl ));
        }
        else if ( orientation.compareTo("xz" ) == 0 )
        {
          CylinderCell cyl = (CylinderCell) cell;
          add ( new View2DShape (cyl.xbase-cyl.rad+xoffset,cyl.xbase+cyl.rad+xoffset,cyl.zmin+zoffset,cyl.zmax+zoffset,isHole,Integer.parseInt(cell.material[0].name), cyl ));
        }
        else if ( orientation.compareTo("yz" ) == 0 )
        {
          CylinderCell cyl = (CylinderCell) cell;
          add ( new View2DShape (cyl.ybase-cyl.rad+yoffset,cyl.ybase+cyl.rad+yoffset,cyl.zmin+zoffset,cyl.zmax+zoffset,isHole,Integer.parseInt(cell.material[0].name), cyl ));
        }
        else
          throw new Exception("Error: Cannot deal with orientation "+orientation);
      }
    }

    void add( View2DShape shape )
    {
      shapes.add(shape);
    }

    /**
     * Bounding box of all shapes in model units: left, right, bottom, top. With no shapes the
     * ±1.0e32 starting values remain.
     */
    void getLimits()
    {
      limit[0] = 1.0e32;
      limit[1] = -1.0e32;
      limit[2] = 1.0e32;
      limit[3] = -1.0e32;
      for (int i=0;i<shapes.size();i++)
      {
        View2DShape vs = (View2DShape) shapes.get(i);
        if ( vs.type == 1 ) // circle
        {
          if (limit[0]>vs.param[0]-vs.param[2]) limit[0] = vs.param[0]-vs.param[2];
          if (limit[1]<vs.param[0]+vs.param[2]) limit[1] = vs.param[0]+vs.param[2];
          if (limit[2]>vs.param[1]-vs.param[2]) limit[2] = vs.param[1]-vs.param[2];
          if (limit[3]<vs.param[1]+vs.param[2]) limit[3] = vs.param[1]+vs.param[2];
        }
        if ( vs.type == 2 ) // rectangle
        {
          if (limit[0]>vs.param[0]) limit[0] = vs.param[0];
          if (limit[1]<vs.param[1]) limit[1] = vs.param[1];
          if (limit[2]>vs.param[2]) limit[2] = vs.param[2];
          if (limit[3]<vs.param[3]) limit[3] = vs.param[3];
        }
      }
    }

    /**
     * Fits the view into the 5% to 85% band of the frame on each axis with one scale for both,
     * centered on the axis with spare room, and saves the result for the current view. Example:
     * frame 1200x800 and shapes x 0..10, y 0..5 give xScale 96 and yScale -128; 96 is not above
     * 128, so yScale becomes -96 and yOffset 360+96*2.5 = 600, putting y=0 at pixel 600 and y=5 at
     * 120.
     */
    void normalize()
    {
      getLimits();

      screen.ffln("  X limits are "+limit[0]+" and "+limit[1]);
      screen.ffln("  Y limits are "+limit[2]+" and "+limit[3]);

      width = jframe.getWidth();
      height = jframe.getHeight();

      ilimit[0] = width*0.05;
      ilimit[1] = width*0.85;
      ilimit[2] = height*0.05;
      ilimit[3] = height*0.85;
      screen.ffln("  I limits are "+ilimit[0]+" and "+ilimit[1]);
      screen.ffln("  J limits are "+ilimit[2]+" and "+ilimit[3]);

      xScale = (ilimit[1] - ilimit[0])/(limit[1]-limit[0]);
      xOffset = ilimit[0] - xScale * limit[0];

      yScale = (ilimit[3]-ilimit[2]) / (limit[2] - limit[3]);
      yOffset = ilimit[3] - yScale * limit[2];

      // The smaller magnitude wins so that both axes fit.
      if ( xScale > -yScale )
      {
        xScale = -yScale;
        xOffset = (ilimit[0]+ilimit[1])/2.0 - xScale * (limit[0]+limit[1])/2.0;
      }
      else
      {
        yScale = -xScale;
        yOffset = (ilimit[2]+ilimit[3])/2.0 - yScale * (limit[2]+limit[3])/2.0;
      }
      screen.ffln("  a = "+xScale);
      screen.ffln("  b = "+xOffset);
      screen.ffln("  c = "+yScale);
      screen.ffln("  d = "+yOffset);

      xScaleOld[iunit][iorient] = xScale;
      xOffsetOld[iunit][iorient] = xOffset;
      yScaleOld[iunit][iorient] = yScale;
      yOffsetOld[iunit][iorient] = yOffset;
    }
  }

  /**
   * One projected shape: type 1 is a circle with param (x, y, radius), type 2 a rectangle with
   * param (xmin, xmax, ymin, ymax); area drives the draw order and mat selects the fill color.
   */
  class View2DShape
  {
    int type=0;
    int mat=0;
    double [] param = new double [4];  // rectangle (xmin,xmax,ymin,ymax), circle (x,y,radius)
    double offsetx=0.0;
    double offsety=0.0;
    boolean isHole = false;
    Cell cell;
    double area=0.0;

    View2DShape( double xmin,double xmax,double ymin,double ymax, boolean isHole, int mat, Cell cell)
    {
      this.cell = cell;
      this.mat = mat;
      this.isHole = isHole;
      type = 2;
      param[0] = xmin;
      param[1] = xmax;
      param[2] = ymin;
      param[3] = ymax;

      area = (xmax-xmin)*(ymax-ymin);
    }

    View2DShape( double x,double y,double rs, boolean isHole, int mat, Cell cell)
    {
      this.cell = cell;
      this.mat = mat;
      this.isHole = isHole;
      type = 1;
      param[0] = x;
      param[1] = y;
      param[2] = rs;

      area = Math.PI*rs*rs;
    }

    void print()
    {
      screen.ffln("    Type: "+type);
      int max = 4;
      if (type == 1) max = 3;
      for (int i=0;i<max;i++)
      {
        screen.ffln("     Parameter @ii is @fff.ffff ",i+1,param[i]);
      }
      screen.ffln("    Area: "+area);
    }

    /**
     * The circle radius is scaled by xScale, which stays positive while yScale is negative, and a
     * one-pixel dot marks each circle center. Rectangles start at yhi because with a negative
     * yScale the model top maps to the smaller pixel y.
     */
    void plotOutline( Graphics g )
    {
      if ( debug )
        screen.ffln("  Plotting outline of next shape ");

      if ( type == 1 )
      {
        if ( debug )
          screen.ffln("    it is a circle with center "+param[0]+" "+param[1]+" with radius "+param[2]);
        double cx = xScale * param[0] + xOffset;
        double cy = yScale * param[1] + yOffset;
        double rs = xScale * param[2];
        if ( debug )
          screen.ffln("    Translates to "+cx+" "+cy+" "+rs);
        if ( !isHole )
          g.drawOval((int) (cx-rs),(int)(cy-rs),2*(int)rs,2*(int) rs );

        g.drawOval((int) cx,(int) cy,1,1);
      }
      else if ( type == 2 )
      {
        if ( debug )
          screen.ffln("    it is a cuboid with x "+param[0]+" "+param[1]+" and y "+param[2]+" "+param[3]);
        double xlo = xScale * param[0] + xOffset;
        double xhi = xScale * param[1] + xOffset;
        double ylo = yScale * param[2] + yOffset;
        double yhi = yScale * param[3] + yOffset;
        if ( debug )
          screen.ffln("    Translates to "+xlo+" "+xhi+" "+yhi+" "+ylo);
        if ( !isHole )
        {
          g.setColor(Color.black);
          g.drawRect((int) xlo,(int) yhi,(int) (xhi-xlo),(int) (ylo-yhi) );
        }
      }
    }

    /**
     * Fills with the color of the material's slot from getUnique, which is slot 0 for an unknown
     * material; holes are filled light gray instead.
     */
    void plotArea( Graphics g )
    {
      if ( debug )
        screen.ffln("  Plotting next shape ");

      Color fillColor = colors[getUnique(mat)];

      if ( type == 1 )
      {
        if ( debug )
          screen.ffln("    it is a circle with center "+param[0]+" "+param[1]+" with radius "+param[2]);
        double cx = xScale * param[0] + xOffset;
        double cy = yScale * param[1] + yOffset;
        double rs = xScale * param[2];
        if ( debug )
          screen.ffln("    Translates to "+cx+" "+cy+" "+rs);
        if ( isHole )
        {
          g.setColor(Color.lightGray);
          g.fillOval((int) (cx-rs),(int)(cy-rs),2*(int)rs,2*(int) rs );
        }
        else
        {
          g.setColor(fillColor);
          g.fillOval((int) (cx-rs),(int)(cy-rs),2*(int)rs,2*(int) rs );
        }
      }
      else if ( type == 2 )
      {
        if ( debug )
          screen.ffln("    it is a cuboid with x "+param[0]+" "+param[1]+" and y "+param[2]+" "+param[3]);
        double xlo = xScale * param[0] + xOffset;
        double xhi = xScale * param[1] + xOffset;
        double ylo = yScale * param[2] + yOffset;
        double yhi = yScale * param[3] + yOffset;
        if ( debug )
          screen.ffln("    Translates to "+xlo+" "+xhi+" "+yhi+" "+ylo);
        if ( isHole )
        {
          g.setColor(Color.lightGray);
          g.fillRect((int) xlo,(int) yhi,(int) (xhi-xlo),(int) (ylo-yhi) );

          g.setColor(Color.black);
        }
        else
        {
          g.setColor(fillColor);
          g.fillRect((int) xlo,(int) yhi,(int) (xhi-xlo),(int) (ylo-yhi) );
        }
      }
    }

    // Is the point (x,y) inside this shape?
    boolean isInside(double x, double y)
    {
      // Circles test strictly inside the radius; rectangles include their edges.
      if ( this.type == 1 ) // circle
      {
        if (debug) screen.ffln(x+" "+y+" circle center "+param[0]+" "+param[1]+" radius "+param[2]);
        if ((x-param[0])*(x-param[0]) + (y-param[1])*(y-param[1]) < param[2]*param[2])
        {
          if (debug) screen.ffln("  INSIDE!");
          return true;
        }
      }
      else if ( this.type == 2 ) // rectangle
      {
        if (debug) screen.ffln(" rectangle "+param[0]+" "+param[1]+" "+param[2]+" "+param[3]);
        if ( x < param[0]) return false;
        if ( x > param[1]) return false;
        if ( y < param[2]) return false;
        if ( y > param[3]) return false;
        if (debug) screen.ffln("  INSIDE!");
        return true;
      }
      if (debug) screen.ffln(" Not in any one of the shapes");
      return false;
    }
  }

  /**
   * Finds the snap point nearest the model point (x, y) over all shapes of the current view: a
   * circle offers the nearest point on its circumference and its center, a rectangle each side
   * whose span covers the point's foot. It sets pointOnCircle and baseOnCenter for the winner and
   * returns null when the best distance exceeds 5 pixels; an unknown shape type throws.
   */
  Point2D closestSurfacePoint(double x,double y) throws Exception
  {
    double check;
    if (debug) screen.ffln(" closest "+x+" "+y);
    Point2D closest = new Point2D(0.0,0.0);
    check = 1.0e+34;
    pointOnCircle = false;
    baseOnCenter = false;
    for (int i=0;i<currentView.shapes.size();i++)
    {
      View2DShape shape = (View2DShape) currentView.shapes.get(i);
      if ( shape.type == 1 ) // Circle
      {
        if ( Math.abs(Math.sqrt((x-shape.param[0])*(x-shape.param[0])+(y-shape.param[1])*(y-shape.param[1])) - shape.param[2]) < check )
        {
          check = Math.abs(Math.sqrt((x-shape.param[0])*(x-shape.param[0])+(y-shape.param[1])*(y-shape.param[1])) - shape.param[2]);
          // Example: center (0,0), radius 2 and point (3,4): distance 5, so check becomes 3 and
          // theta gives the circle point (1.2, 1.6).
          double theta = Math.atan2(y-shape.param[1],x-shape.param[0]);
          closest.x = shape.param[0]+Math.cos(theta)*shape.param[2];
          closest.y = shape.param[1]+Math.sin(theta)*shape.param[2];
          pointOnCircle = true;
        }

        if ( Math.abs(Math.sqrt((x-shape.param[0])*(x-shape.param[0])+(y-shape.param[1])*(y-shape.param[1])) ) < check )
        {
          check = Math.abs(Math.sqrt((x-shape.param[0])*(x-shape.param[0])+(y-shape.param[1])*(y-shape.param[1])) );
          closest.x = shape.param[0];
          closest.y = shape.param[1];
          pointOnCircle = true;
          baseOnCenter = true;
        }
      }
      else if ( shape.type == 2 ) // Rectangle
      {
        if (debug) screen.ffln( i+" "+shape.param[0]+" "+shape.param[1]+" "+shape.param[2]+" "+shape.param[3]);
        // A side counts only when the point lies strictly within its span, so near a corner
        // outside the rectangle no side may qualify.
        if ( Math.abs(x-shape.param[0]) < check && y>shape.param[2] && y<shape.param[3] ) // Left side
        {
          check = Math.abs(x-shape.param[0]);
          closest.x = shape.param[0];
          closest.y = y;
          pointOnCircle = false;
        }

        if ( Math.abs(x-shape.param[1]) < check && y>shape.param[2] && y<shape.param[3] ) // Right side
        {
          check = Math.abs(x-shape.param[1]);
          closest.x = shape.param[1];
          closest.y = y;
          pointOnCircle = false;
        }

        if ( Math.abs(y-shape.param[2]) < check && x>shape.param[0] && x<shape.param[1] ) // low y
        {
          check = Math.abs(y-shape.param[2]);
          closest.y = shape.param[2];
          closest.x = x;
          pointOnCircle = false;
        }

        if ( Math.abs(y-shape.param[3]) < check && x>shape.param[0] && x<shape.param[1] ) // high y
        {
          check = Math.abs(y-shape.param[3]);
          closest.y = shape.param[3];
          closest.x = x;
          pointOnCircle = false;
        }

        if (debug) screen.ffln("Check is now "+check);
      }
      else
      {
        throw new Exception (" Cannot deal with View2DShape type of "+shape.type);
      }
    }

    // check is in model units, and times xScale it is pixels; example: check 0.04 with xScale 100
    // is 4 pixels, close enough to keep the point.
    if (debug) screen.ffln(" check is "+check);
    if (check*xScale > 5.0) // Check is far enough from the closest object to justify closest being set to null
    {
      closest = null;
      pointOnCircle = false;
    }

    return closest;
  }

  class Point2D
  {
    double x;
    double y;

    Point2D(double x, double y)
    {
      this.x = x;
      this.y = y;
    }
  }

  /**
   * A dimension line in model units from (x0,y0) to (x1,y1), tagged with the unit and orientation
   * it was drawn in; measure picks the label's length unit and xmess and ymess shift the label in
   * pixels.
   */
  class DrawnLine
  {
    double x0,y0;
    double x1,y1;
    Color color;
    int unit;
    int orient;
    int measure = 1; // index into measureArray
    double xmess=0.0, ymess=0.0;
    double xlolab = 0,xhilab = 0,ylolab = 0,yhilab = 0;

    boolean atBase(double x, double y)
    {
      double dx = x-x0;
      double dy = y-y0;
      if ( Math.sqrt(dx*dx+dy*dy) < 10.0) return true;
      return false;
    }

    boolean atEnd(double x, double y)
    {
      double dx = x-x1;
      double dy = y-y1;
      if ( Math.sqrt(dx*dx+dy*dy) < 10.0) return true;
      return false;
    }

    boolean onLabel(double x, double y)
    {
      if ( x<xlolab ) return false;
      if ( x>xhilab ) return false;
      if ( y<ylolab ) return false;
      if ( y>yhilab ) return false;
      return true;
    }

    // Pixel distance from the point to the segment, or 99 if it projects outside it
    double closest ( double xnow, double ynow )
    {
      double ux = (x1-x0), uy = (y1-y0);
      double len = Math.sqrt(ux*ux+uy*uy)*xScale;
      double vx = xnow-x0,vy = ynow-y0;
      // t is the projection of the point onto the segment as a fraction from start (0) to end (1).
      // Example: segment (0,0)-(10,0) and point (4,0.1) give t 0.4, foot (4,0) and a distance of
      // 0.1 times xScale.
      double t = (vx*ux+vy*uy)/(ux*ux+uy*uy);
      if ( (t<0) || (t>1) ) return 99.0;
      double cx = x0+t*(x1-x0),cy = y0+t*(y1-y0);
      double dx = xnow-cx,dy = ynow-cy;
      screen.ffln(" line "+x0+" "+y0+" "+x1+" "+y1+" is "+t);
      return xScale*Math.sqrt(dx*dx+dy*dy);
    }

    /**
     * Rebuilds a line from nine values starting at p[i], in the order write uses: x0, y0, x1, y1,
     * unit, orient, measure, xmess, ymess.
     */
    DrawnLine( double[] p, int i )
    {
      this.color = Color.blue;
      int k = i;
      x0 = p[k++];
      y0 = p[k++];
      x1 = p[k++];
      y1 = p[k++];
      unit = (int) p[k++];
      orient = (int) p[k++];

      measure = (int) p[k++];
      xmess = p[k++];
      ymess = p[k++];
    }

    /**
     * Tags the line with the unit and orientation shown when it is made.
     */
    DrawnLine(double xstart, double ystart, double xstop, double ystop, Color color)
    {
      unit = iunit;
      orient = iorient;
      x0 = xstart;
      y0 = ystart;
      x1 = xstop;
      y1 = ystop;
      this.color = color;
    }

    void write ( LimitedPrintStream lps )
    {
      lps.ffln(" @ff.fffff @ff.fffff @ff.fffff @ff.fffff @i @i @i @ff.fffff @ff.fffff ",x0,y0,x1,y1,unit,orient,measure,xmess,ymess);
    }

    /**
     * Draws the line with arrowheads and a length label in pixels; size is true for the pending
     * line, which keeps its own color even when fills are shown.
     */
    void draw (Graphics screen, boolean size)
    {
      double xg0 = xScale * x0 + xOffset;
      double yg0 = yScale * y0 + yOffset;
      double xg1 = xScale * x1 + xOffset;
      double yg1 = yScale * y1 + yOffset;

      screen.setColor(color);
      if ( !outline && !size) screen.setColor(Color.black);

      double xLen = xg1-xg0;
      double yLen = yg1-yg0;
      pixelLength = Math.sqrt(xLen*xLen+yLen*yLen);

      double len = 8.0;
      double mult = 2.0;

      // Longer than 16 pixels: the heads at both ends point outward along the line, each made of
      // two strokes 8 pixels back from the tip and 2 pixels to each side.
      if (pixelLength>2.0*len) // Arrow heads inside the line
      {
        screen.drawLine((int) xg0,(int) yg0,(int) xg1,(int) yg1);
        screen.drawLine((int) (xg1-len*xLen/pixelLength+mult*yLen/pixelLength),(int) (yg1-len*yLen/pixelLength-mult*xLen/pixelLength),(int) xg1,(int) yg1);
        screen.drawLine((int) (xg1-len*xLen/pixelLength-mult*yLen/pixelLength),(int) (yg1-len*yLen/pixelLength+mult*xLen/pixelLength),(int) xg1,(int) yg1);
        screen.drawLine((int) (xg0+len*xLen/pixelLength+mult*yLen/pixelLength),(int) (yg0+len*yLen/pixelLength-mult*xLen/pixelLength),(int) xg0,(int) yg0);
        screen.drawLine((int) (xg0+len*xLen/pixelLength-mult*yLen/pixelLength),(int) (yg0+len*yLen/pixelLength+mult*xLen/pixelLength),(int) xg0,(int) yg0);
      }
      else // Too short: arrows point inward from outside
      {
        // Stems run 16 pixels beyond each end and the heads sit outside, their tips touching the
        // ends.
        screen.drawLine((int) (xg1+mult*len*xLen/pixelLength),(int) (yg1+mult*len*yLen/pixelLength),(int) xg1,(int) yg1);
        screen.drawLine((int) (xg0-mult*len*xLen/pixelLength),(int) (yg0-mult*len*yLen/pixelLength),(int) xg0,(int) yg0);

        screen.drawLine((int) (xg1+len*xLen/pixelLength+mult*yLen/pixelLength),(int) (yg1+len*yLen/pixelLength-mult*xLen/pixelLength),(int) xg1,(int) yg1);
        screen.drawLine((int) (xg1+len*xLen/pixelLength-mult*yLen/pixelLength),(int) (yg1+len*yLen/pixelLength+mult*xLen/pixelLength),(int) xg1,(int) yg1);

        screen.drawLine((int) (xg0-len*xLen/pixelLength+mult*yLen/pixelLength),(int) (yg0-len*yLen/pixelLength-mult*xLen/pixelLength),(int) xg0,(int) yg0);
        screen.drawLine((int) (xg0-len*xLen/pixelLength-mult*yLen/pixelLength),(int) (yg0-len*yLen/pixelLength+mult*xLen/pixelLength),(int) xg0,(int) yg0);
      }

      // Label anchor: 5 pixels past the end point along the line and 5 pixels turned away from it.
      double ang = Math.atan2(yLen,xLen);
      int xLab = (int) (1.0*xg1+5.0*Math.cos(ang)-5.0*Math.sin(ang));
      int yLab = (int) (1.0*yg1+5.0*Math.sin(ang)-5.0*Math.cos(ang));

      screen.setFont(screen.getFont().deriveFont(Font.BOLD, fontSize));

      // The pixel length is turned back into model units (measure 0) or model units divided by
      // 2.54 (measure 1). Example: 192 pixels at xScale 96 is 2.0 with measure 0.
      double lenPix = pixelLength;
      if (measure==0) lenPix /= xScale;
      if (measure==1) lenPix /= (xScale*2.54);

      // Trailing zeros are dropped by testing the length in thousandths: 2.5 gives intLen 2500, a
      // multiple of 100 but not of 1000, so the label reads 2.5. Lengths of 0.01 or less, zero
      // included, use scientific notation.
      int intLen = (int) (lenPix*1000.0+0.5);
      String text = String.format("%1$1.3f "+measureArray[measure],lenPix);

      if (Math.log10(lenPix)>-2)
      {
        if ( intLen - intLen/10*10 == 0 )
          text = String.format("%1$1.2f "+measureArray[measure],lenPix);
        if ( intLen - intLen/100*100 == 0 )
          text = String.format("%1$1.1f "+measureArray[measure],lenPix);
        if ( intLen - intLen/1000*1000 == 0 )
          text = String.format("%1$1.0f "+measureArray[measure],lenPix);
      }
      else text = String.format("%1$8.5e "+measureArray[measure],lenPix);

      screen.drawString(text,(int) (xLab+xmess),(int) (yLab+ymess));
    }
  }

  /**
   * Material name of the first shape, in reverse insertion order, that holds the cursor, found
   * through findCell.
   */
  String mouseMaterialOld()
  {
    double xfake = (posx-xOffset)/xScale;
    double yfake = (posy-yOffset)/yScale;

    Cell cell = findCell(xfake,yfake);
    if ( cell == null ) return "(Material not found)";
    else
    {
      return cell.material[0].name;
    }
  }

  /**
   * Material name at the cursor, checking shapes from smallest area to largest so a shape inside
   * another wins; returns the not-found text when none holds the point, which callers that parse
   * the number must allow for.
   */
  String mouseMaterial()
  {
    double x = (posx-xOffset)/xScale;
    double y = (posy-yOffset)/yScale;
    if (debug) screen.ffln("\n\n mouseMaterial length is "+(currentView.shapes.size()));
    if (debug) screen.ffln(" posx and posy is "+posx+" "+posy);
    if (debug) screen.ffln(" x and y is "+x+" "+y);
    if ( currentView.order == null )
      currentView.setOrder();

    // Smallest shapes are checked first
    for (int xx=currentView.shapes.size()-1;xx > -1;xx--)
    {
      int i = currentView.order[xx];
      if (debug) screen.ffln("  i "+xx+" is shape "+i);
      View2DShape shape = (View2DShape) (currentView.shapes.get(i));
      if ( shape.isInside(x,y) )
      {
        return shape.cell.material[0].name;
      }
    }

    return "(Material not found)";
  }

  /**
   * Builds number colors: slot 0 white, then a cycle of six hues, each mixed toward white as
   * 1-(1-c)*bright, with bright divided by 1.2 after each full cycle so later slots are paler; the
   * base components also go into original, so number must not exceed its 100 rows. Example: slot 1
   * is (1, 0.2, 0.2), and slot 7 repeats that hue at bright 1/1.2, giving green and blue of about
   * 0.33.
   */
  public Color [] generateColors(int number, float bright)
  {
    Color [] colors = new Color [number];

    float red[] = {1.0f,0.2f,0.2f,1.0f,0.2f,1.0f};
    float green[] = {0.2f,1.0f,0.2f,1.0f,1.0f,0.2f};
    float blue[] = {0.2f,0.2f,1.0f,0.2f,1.0f,1.0f};
    int j=0;
    colors[0] = Color.white;
    original [0][0] = 1.0f;
    original [0][1] = 1.0f;
    original [0][2] = 1.0f;

    for (int i=1;i<number;i++)
    {
      original[i][0] = 1.0f - (1.0f-red[j]) * bright;
      original[i][1] = 1.0f - (1.0f-green[j]) * bright;
      original[i][2] = 1.0f - (1.0f-blue[j]) * bright;
      colors[i] = new Color( original[i][0],original[i][1],original[i][2],1.0f);
      j++;
      if ( j==red.length )
      {
        j = 0;
        bright /= 1.2f;
      }
    }
    return colors;
  }

  /**
   * The last-added shape that holds (x,y) wins; null when none does.
   */
  Cell findCell(double x,double y)
  {
    for (int i=currentView.shapes.size()-1;i>-1;i--)
    {
      if ( ((View2DShape) currentView.shapes.get(i)).isInside(x,y) )
      {
        return ((View2DShape) currentView.shapes.get(i)).cell;
      }
    }

    return null;
  }

  /**
   * Clamps bright as changeAlpha does but rebuilds the generated palette, replacing colors set
   * from materials, from a file or by the chooser.
   */
  void changeAlphaOld(double alph) // Based off original bright = 1.0, but don't let go beyond 0 or 1
  {
    screen.ffln(" Starting changeAlpha with deficit "+alph+" colors "+colors.length);
    this.bright -= (float) alph;
    if ( bright < 0.0f ) bright = 0.0f;
    if ( bright > 1.0f ) bright = 1.0f;
    screen.ffln(" bright is now "+bright);
    this.colors = generateColors(100,this.bright);

    screen.ffln(" Finished changeAlpha");
  }

  /**
   * Recomputes every color except slot 0 from its base in original, so repeated presses never
   * compound. Example: a base red of 0.2 at bright 0.5 shows as 1-0.8*0.5 = 0.6.
   */
  void changeAlpha(double alph) // Based off original bright = 1.0, but don't let go beyond 0 or 1
  {
    screen.ffln(" Starting changeAlpha with deficit "+alph+" colors "+colors.length);
    this.bright -= (float) alph;
    if ( bright < 0.0f ) bright = 0.0f;
    if ( bright > 1.0f ) bright = 1.0f;
    screen.ffln(" bright is now "+bright);

    float bright = this.bright;
    for (int i=1;i<colors.length;i++)
    {
      this.colors[i] = new Color( 1.0f-(1.0f-original[i][0])*bright,1.0f-(1.0f-original[i][1])*bright,1.0f-(1.0f-original[i][2])*bright, 1.0f);
    }
  }

  /**
   * Parses one composition line: name, material number, an optional 'den=' density, then a volume
   * fraction, with 'rho' meaning 1.0; any further tokens are only printed. At least three tokens
   * must be present, or nextToken throws. Example: 'abc 3 den=2.0 0.5' gives name abc, material 3,
   * density 2.0 and vf 0.5.
   */
  class MaterialLine
  {
    int material = 0;
    String line;
    String name = "none";
    double vf = 1.0; // volume fraction; 'rho' gives 1.0
    double density = -99.0; // from 'den=', negative if not given

    MaterialLine(String line)
    {
      this.line = line;
      screen.ffln("\n  Material line <"+this.line+">");
      StringTokenizer ststoke = new StringTokenizer (this.line);
      if ( ststoke.hasMoreTokens() ) this.name = ststoke.nextToken();
      if ( ststoke.hasMoreTokens() ) this.material = Integer.parseInt(ststoke.nextToken());
      screen.ffln("      name is "+this.name);
      screen.ffln(" material# is "+this.material);

      String add = ststoke.nextToken();
      if ( add.startsWith("den") )
      {
        int equals = add.indexOf("=");
        if ( equals > -1 )
          density = Double.parseDouble ( add.substring(equals+1).trim() );
        add = ststoke.nextToken();
      }

      if ( add.startsWith("rho") ) vf = 1.0;
      else vf  = Double.parseDouble ( add );

      screen.ffln("        vf is "+vf);

      screen.ffln(" Additional tokens are:");
      while ( ststoke.hasMoreTokens() )
      {
        screen.ffln("      "+ststoke.nextToken());
      }

      screen.ffln(" ");
    }
  }

  /**
   * Gives each distinct material number a color slot and mixes its color from the lines that use
   * it; slot 0 is reserved for material 0, so nUnique must be 0 on entry. Each slot starts white
   * and each line subtracts (1 - rgb/255)*vf per channel, clamped at 0, taking rgb from values 1
   * to 3 read under the line's name and a reference density from value 0. Example: rgb (255, 0, 0)
   * at vf 0.5 gives (1, 0.5, 0.5).
   */
  void setColorsBasedOnMaterials( Koffi koffi ) throws Exception
  {
    unique[0] = 0;
    nUnique++;  // slot 0 is the void material
    for (int i=0;i<matLines.size();i++)
    {
      MaterialLine ml = matLines.get(i);

      boolean found = false;
      int ii = -1;
      for (int k=0;k<nUnique;k++)
      {
        if ( ml.material == unique[k] )
        {
          found = true;
          break;
        }
      }
      if ( ! found )
      {
        unique[nUnique] = ml.material;
        nUnique++;
      }
    }

    for (int i=0;i<nUnique;i++)
      screen.ffln(" Unique "+i+" is "+unique[i]);

    Vector <String> missingNames = new Vector <String> ();

    for (int i=0;i<nUnique;i++)
    {
      screen.ffln(" For unique material number "+i+" of "+unique[i]);
      boolean dilute = false;
      float minRed = 0.7f;
      int count=0;
      int ii = -1;
      for (int j=0;j<matLines.size();j++)
      {
        MaterialLine matl = matLines.get(j);
        if ( matl.material == unique[i] )
        {
          // A name starting with 'u' at vf below 0.5 marks the slot dilute, which from then on
          // keeps its red at 0.7 or more.
          if ( matl.name.startsWith("u") && matl.vf < 0.5 )
            dilute = true;
          int m = unique[i];
          if ( count == 0 )
          {
            original[i][0] = 1.0f;
            original[i][1] = 1.0f;
            original[i][2] = 1.0f;
          }

          count++;
          screen.ffln(" ML    "+matl.line+"\n");
          screen.ffln(" Line "+count+" involves material "+matl.name+" with VF "+matl.vf);
          screen.ffln("    which is "+m+" mat "+matl.name);

          double[] data = new double[4];
          try {
            // A name missing from the color data gets reference density 1 and a random color, and
            // is listed afterwards.
            data = koffi.readDoubles( matl.name );
          }
          catch (Exception e)
          {
            screen.ffln("\n"+e.toString());
            missingNames.add(matl.name);
            data[0] = 1.0;
            data[1] = Math.random();
            data[2] = Math.random();
            data[3] = Math.random();
          }
          if ( matl.density > 0.0 )
          {
            // With a density given, vf is scaled by density over the reference density; example:
            // den 5.0 against a reference of 10.0 halves vf.
            matl.vf *= matl.density / data[0]; // Not 100% kosher, but it's an adjustment
            screen.ffln(" Since there is a density, vf changed to "+matl.vf);
          }
          original[i][0] -= (1.0 - (float) data[1]/255.0f) * matl.vf;
          if ( original[i][0] < 0.0f ) original[i][0] = 0.0f;
          original[i][1] -= (1.0 - (float) data[2]/255.0f) * matl.vf;
          if ( original[i][1] < 0.0f ) original[i][1] = 0.0f;
          original[i][2] -= (1.0 - (float) data[3]/255.0f) * matl.vf;
          if ( original[i][2] < 0.0f ) original[i][2] = 0.0f;
          if ( dilute )
            if ( original[i][0] < minRed ) original[i][0] = minRed;

          colors[i] = new Color( original[i][0],original[i][1],original[i][2],1.0f);
          screen.ffln(" Setting material "+m+" color to "+original[i][0]+" "+original[i][1]+" "+original[i][2]);
        }
      }
    }

    if ( missingNames.size()>0 )
    {
      StringBuffer sb = new StringBuffer();
      sb.append(" The following materials not found in Material.colors:\n");
      for (int i=0;i<missingNames.size();i++)
        sb.append("     "+missingNames.get(i)+"\n");
      sb.append("\n Colors for these materials randomly set.");
      screen.ffln("\n"+sb.toString()+"\n");
    }
  }

  /**
   * Turns each line after the 'read comp' line into a MaterialLine until a line starting with
   * 'end' that contains 'comp', and returns that line's index; with no such line the reads run
   * past the list and throw. Colors are then set from a fixed colors file, and if that fails a
   * dialog is shown and the exception is rethrown to the caller.
   */
  int readMaterials( Vector <String> file, int ii ) throws Exception
  {
    screen.ffln(" Reading materials");
    ii++;
    String toke = file.get(ii).trim().toLowerCase();
    boolean more = true;
    while ( more )
    {
      screen.ffln(" New matline: <"+toke+">");
      MaterialLine matLine = new MaterialLine(toke);
      matLines.add( matLine );
      ii++;
      toke = file.get(ii).trim().toLowerCase();
      if ( toke.startsWith("end") && toke.indexOf("comp")>-1 )
        more = false;
    }

    screen.ffln(" last line was <"+toke+">");
    screen.ffln(" matLines size "+matLines.size());
    for (int ix=0;ix<matLines.size();ix++)
    {
      MaterialLine matl = matLines.get(ix);
      screen.ff( matl.material+": " );
      screen.ffln(matl.line);
    }

    try{
      setColorsBasedOnMaterials(new Koffi("c:\\Neptune\\image\\Material.colors" ));
      return ii;
    }
    catch (Exception e)
    {
      screen.ffln("\n"+e.toString());
      JOptionPane.showMessageDialog(null,"\n\n"+e.toString()
        +"\n\n  (This is NOT fatal.  I just can't set colors as well. Press OK to continue.)"
        ,"Error in setting material colors",JOptionPane.INFORMATION_MESSAGE);

      throw e;
    }
  }

  /**
   * Reads one geometry block into tokens, expanding repeat shorthand with fidoExpand, then walks
   * the tokens to build units, cells, holes, array holders and replicates, and returns the index
   * of the closing 'end geom' line.
   */
  int readGeometry ( Vector <String> file, int ii ) throws Exception
  {
    Vector <String> toke = new Vector <String> ();

    screen.ffln(" Reading geometry");
    ii++;
    String geomline = (file.get(ii)).trim().toLowerCase();
    boolean more = true;
    while ( more )
    {
      screen.ffln(" New geomline: <"+geomline+">");

      String expanded = fidoExpand(geomline);
      if (debug) screen.println("Line <"+expanded+">");

      // Comment lines stay one token so their text, spaces included, can become a unit
      // description.
      if ( expanded.startsWith("com") ) toke.add(expanded);
      else
      {
        StringTokenizer ststoke = new StringTokenizer (expanded);
        while ( ststoke.hasMoreTokens() ) toke.add(ststoke.nextToken());
      }

      ii++;
      geomline = (file.get(ii)).trim().toLowerCase();
      if ( geomline.startsWith("end") && geomline.indexOf("geom")>-1 ) // Then end of reading
        more = false;
    }

    // Index 0 is reserved for the global unit: the first unit, or one declared with 'global unit',
    // is written there, and it also stays at its own later index.
    Unit.units.add(null); // Placeholder for "global" unit

    // Go through list of tokens for this section
    for (int ix=0; ix < toke.size(); ix++)
    {
      String inline = toke.get(ix);
      if ( debug ) screen.println(" Dealing with token "+ix+" of "+toke.size()+" = "+inline);

      if ( inline.compareTo("global") == 0 || inline.compareTo("unit")==0  )
      {
        cellPrevious = null;
        // The first unit becomes the global unit if none is named
        boolean putGlobal = false;
        if ( ix == 0 ) putGlobal = true;

        if ( inline.compareTo("global") == 0 )
        {
          putGlobal = true;
          ix++;
          inline = toke.get(ix);
          if ( inline.compareTo("unit") != 0 )
            throw new Exception (" ERROR: global must be followed by unit.");
        }
        ix++;  // This assume 'unit name'
        inline = toke.get(ix);
        currentUnit = new Unit (inline);

        if ( putGlobal )
        {
          globalUnit = currentUnit;
        }

        screen.println(" Adding unit :"+currentUnit.toString());
        Unit.units.add(currentUnit);
        if ( putGlobal )
          Unit.units.set(0,currentUnit);
      }
      else if ( inline.compareTo("array") == 0 )
      {
        // Form: array N x y z. A zero-size cuboid of material 0 at (x, y, z) holds array N and
        // becomes the cell that following holes and replicates attach to.
        ix++;
        String arrayName = toke.get(ix);

        ix++;
        double xshift = Double.parseDouble( toke.get(ix) );

        ix++;
        double yshift = Double.parseDouble( toke.get(ix) );

        ix++;
        double zshift = Double.parseDouble( toke.get(ix) );

        screen.ffln("  ARRAY HOLDER is cell "+Cell.cells.size());
        Material [] materials = new Material [1];
        materials[0] = new Material("0");
        CuboidCell holder = new CuboidCell(xshift,xshift,yshift,yshift,zshift,zshift,materials,currentUnit);

        int arrayNumber = Integer.parseInt(arrayName);
        screen.ffln("      the array is number "+arrayNumber);
        Neptune.oktoc.Array array = Neptune.oktoc.Array.find(arrayNumber);
        holder.holdsArray = array;
        currentUnit.array = array;
        if ( array==null )
          screen.ffln(" array null");
        else
          screen.ffln("  array "+array.toString());

        cellPrevious = holder;
      }
      else if ( inline.startsWith("com=") ) // Then it's a comment
      {
        // 'com=text' sets the description directly; a bare 'com=' takes the next token.
        if ( inline.length() > 4 ) currentUnit.description = inline.substring(4);
        else // Else no text given right away
        {
          ix++;
          inline = toke.get(ix);
          currentUnit.description = inline;
        }
      }
      else if ( inline.compareTo("hole") == 0 )
      {
        // Form: hole NAME x y z, attached to the last cell read, which must exist. The holes array
        // doubles as soon as it fills, so the next hole has a free slot.
        ix++;
        inline = toke.get(ix);
        String holeName = inline;

        ix++;
        inline = toke.get(ix);
        double xmove = Double.parseDouble(inline);

        ix++;
        inline = toke.get(ix);
        double ymove = Double.parseDouble(inline);

        ix++;
        inline = toke.get(ix);
        double zmove = Double.parseDouble(inline);

        screen.println(" Creating hole with "+holeName);
        currentHole = new Hole(xmove,ymove,zmove,holeName,cellPrevious);
        cellPrevious.holes [cellPrevious.nHoles] = currentHole;
        cellPrevious.nHoles++;
        if ( cellPrevious.nHoles == cellPrevious.holes.length )
        {
          Hole [] temp = new Hole [cellPrevious.nHoles*2];
          for (int i0=0;i0<cellPrevious.nHoles;i0++) temp[i0] = cellPrevious.holes[i0];
          cellPrevious.holes = temp;
        }

        if (debug) screen.println(" Back from creating hole");
      }
      else if ( inline.compareTo("sphere") == 0 )
      {
        screen.println(" found sphere");

        // After the materials one token is skipped before the radius; example: 'sphere 1 1 2.0'
        // reads material 1 and radius 2.0.
        ix++;
        matToke = ix;
        Material [] materialArray = getMaterialArray(toke);
        for (int m=0;m<materialArray.length;m++)
        {
          screen.println(" Mat "+m);
          materialArray[m].print(screen);
        }
        ix=matToke+1;

        ix++;
        double rs = Double.parseDouble( toke.get(ix) );

        SphereCell sphereCell = new SphereCell(0.0,0.0,0.0,rs,materialArray,currentUnit);
        sphereCell.sized = true;

        cellPrevious = sphereCell;
      }
      else if ( inline.compareTo("cuboid") == 0 )
      {
        screen.println(" found cuboid");
        ix++;
        matToke = ix;
        Material [] materialArray = getMaterialArray(toke);
        for (int m=0;m<materialArray.length;m++)
        {
          screen.println(" Mat "+m);
          if ( materialArray[m] != null )
            materialArray[m].print(screen);
        }
        ix=matToke+1;

        // Six numbers follow the skipped token, read in order into xmin, xmax, ymin, ymax, zmin
        // and zmax.
        ix++;
        double xmin = Double.parseDouble( toke.get(ix) );
        ix++;
        double xmax = Double.parseDouble( toke.get(ix) );
        ix++;
        double ymin = Double.parseDouble( toke.get(ix) );
        ix++;
        double ymax = Double.parseDouble( toke.get(ix) );
        ix++;
        double zmin = Double.parseDouble( toke.get(ix) );
        ix++;
        double zmax = Double.parseDouble( toke.get(ix) );

        CuboidCell cuboid = new CuboidCell ( xmax,xmin,ymax,ymin,zmax,zmin,materialArray,currentUnit);
        cuboid.sized = true;

        cellPrevious = cuboid;
      }
      else if ( inline.compareTo("cylinder") == 0 || inline.compareTo("zcylinder") == 0 )
      {
        screen.println(" found cylinder");
        ix++;
        matToke = ix;
        Material [] materialArray = getMaterialArray(toke);
        for (int m=0;m<materialArray.length;m++)
        {
          screen.println(" Mat "+m);
          materialArray[m].print(screen);
        }

        ix=matToke+1;

        // Three numbers follow the skipped token, read in order into zbase, rs and length.
        ix++;
        double zbase = Double.parseDouble( toke.get(ix) );

        ix++;
        double rs = Double.parseDouble( toke.get(ix) );

        ix++;
        double length = Double.parseDouble( toke.get(ix) );

        CylinderCell cylinder = null;
        cylinder = new CylinderCell(zbase,length,rs,materialArray,currentUnit);
        cylinder.sized = true;

        cellPrevious = cylinder;
      }
      else if ( inline.compareTo("replicate") == 0 || inline.compareTo("reflector") == 0 )
      {
        // Form: replicate NAME, one skipped token, the parameters of the last cell's shape (1 for
        // a sphere, 3 for a cylinder, 6 for a cuboid, by its class name), then a count n. n cells
        // of material NAME are made from the same parameters, each linked to the one before
        // through deltaCell.
        screen.println(" found replicate");
        ix++;
        String replicateName = toke.get(ix);
        Material materials[] = new Material [1];
        materials[0] = new Material (replicateName);
        ix++;

        int maxParam = 0;
        screen.println(" cellPrevious is "+cellPrevious.toString());
        String replicateShape = cellPrevious.getClass().getName();
        if ( replicateShape.endsWith("SphereCell") ) maxParam = 1;
        else if ( replicateShape.endsWith("CylinderCell") ) maxParam = 3;
        else if ( replicateShape.endsWith("CuboidCell") ) maxParam = 6;
        else
          throw new Exception (" ERROR: Replicate follows cell type "+replicateShape+". I don't know how to deal with this type.");

        double [] replicateParam = new double [maxParam];
        for (int ipar=0;ipar<maxParam;ipar++)
        {
          ix++;
          replicateParam[ipar] = Double.parseDouble( toke.get(ix) );
        }

        ix++;
        String replicateNString = toke.get(ix);
        int n = Integer.parseInt(replicateNString);

        for ( int istring = 0; istring < n; istring++ )
        {
          if ( replicateShape.endsWith("SphereCell") )
          {
            SphereCell cell = new SphereCell(0.0,0.0,0.0,replicateParam[0],materials,currentUnit);
            cell.deltaCell = cellPrevious;
            cellPrevious = cell;
          }
          else if ( replicateShape.endsWith("CylinderCell") )
          {
            CylinderCell cell = new CylinderCell ( replicateParam[0],replicateParam[2],replicateParam[1],materials,currentUnit);
            cell.deltaCell = cellPrevious;
            cellPrevious = cell;
          }
          else if ( replicateShape.endsWith("CuboidCell") )
          {
            CuboidCell cell = new CuboidCell ( replicateParam[1],replicateParam[0],replicateParam[3],replicateParam[2],replicateParam[5],replicateParam[4],materials,currentUnit);
            cell.deltaCell = cellPrevious;
            cellPrevious = cell;
          }
        }
      }
      else
      {
        // Any other token stops parsing with an error that lists every token, numbered from 1.
        StringBuffer sb1 = new StringBuffer();
        sb1.append("ERROR: Under READ GEOMETRY, token "+(ix+1)+" is "+inline+".  I don't know how to deal with it.\n  Complete list:\n");
        for (int i1=0;i1<toke.size();i1++)
        {
          String tok = toke.get(i1);
          sb1.append((i1+1)+": "+tok+"\n");
        }
        throw new Exception ( sb1.toString() );
      }
    }

    screen.ffln(" last line was <"+geomline+">");
    return ii;
  }

  /**
   * Reads one array block: 'ara=N' starts an array, 'nux=', 'nuy=' and 'nuz=' set its sizes, and
   * 'fill' is followed by the entries, x fastest, then y, then z, closed by 'end fill'. An 'ara='
   * must come before any size or fill; returns the index of the closing line.
   */
  int readArrays( Vector <String> file, int ii ) throws Exception
  {
    Vector <String> toke = new Vector <String> ();

    screen.ffln(" Reading arrays");
    ii++;
    String matline = (file.get(ii)).trim().toLowerCase();
    boolean more = true;
    while ( more )
    {
      screen.ffln(" New arrayline: <"+matline+">");

      if ( matline.startsWith("com") ) toke.add(matline);
      else
      {
        StringTokenizer ststoke = new StringTokenizer (matline);
        while ( ststoke.hasMoreTokens() ) toke.add(ststoke.nextToken());
      }

      ii++;
      matline = (file.get(ii)).trim().toLowerCase();
      if ( matline.startsWith("end") && (matline.indexOf("array")>-1)) // Then end of reading
        more = false;
    }
    screen.ffln(" last arrayline was <"+matline+">");

    Neptune.oktoc.Array currentArray = null;
    for (int t=0;t<toke.size();t++)
    {
      String scurr = toke.get(t).toLowerCase();
      screen.ffln(" Token "+t+" is <"+scurr+">");

      if ( scurr.startsWith("ara") ) // array number
      {
        if ( scurr.length() == 3 ) throw new Exception(" ERROR in readArray: 'ara' all by itself.  Need 'ara=###'");
        if ( scurr.length() == 4 ) throw new Exception(" ERROR in readArray: 'ara=' all by itself.  Need 'ara=###'");

        Neptune.oktoc.Array newArray = new Neptune.oktoc.Array ();
        currentArray = newArray;
        // Values start after the four characters of the key and its '=', so 'ara=12' gives 12.
        newArray.number = Integer.parseInt( scurr.substring(4).trim() );

        screen.ffln(" array number "+newArray.number);
      }

      if ( scurr.startsWith("nux") ) // number of things along X
      {
        if ( scurr.length() == 3 ) throw new Exception(" ERROR in readArray: 'nux' all by itself.  Need 'nux=###'");
        if ( scurr.length() == 4 ) throw new Exception(" ERROR in readArray: 'nux=' all by itself.  Need 'nux=###'");
        currentArray.nux = Integer.parseInt( scurr.substring(4).trim() );
        screen.ffln(" nux is "+currentArray.nux);
      }

      if ( scurr.startsWith("nuy") ) // number of things along y
      {
        if ( scurr.length() == 3 ) throw new Exception(" ERROR in readArray: 'nuy' all by itself.  Need 'nuy=###'");
        if ( scurr.length() == 4 ) throw new Exception(" ERROR in readArray: 'nuy=' all by itself.  Need 'nuy=###'");
        currentArray.nuy = Integer.parseInt( scurr.substring(4).trim() );
        screen.ffln(" nuy is "+currentArray.nuy);
      }

      if ( scurr.startsWith("nuz") ) // number of things along Z
      {
        if ( scurr.length() == 3 ) throw new Exception(" ERROR in readArray: 'nuz' all by itself.  Need 'nuz=###'");
        if ( scurr.length() == 4 ) throw new Exception(" ERROR in readArray: 'nuz=' all by itself.  Need 'nuz=###'");
        currentArray.nuz = Integer.parseInt( scurr.substring(4).trim() );
        screen.ffln(" nuz is "+currentArray.nuz);
      }

      // An 'end' must be followed by 'fill'; running out of tokens right after it ends the read.
      if ( scurr.startsWith("end") )
      {
        screen.ffln(" Got to 'end' that should be followed by 'fill'");
        t++;
        if ( t >= toke.size() ) return ii;
        if ( ! ( toke.get(t).toLowerCase().startsWith("fill") ) )
          throw new Exception(" ERROR in readArray: 'end' not followed by 'fill'");
        scurr = "";
        screen.ffln("   had 'end fill' so now setting up to read next one");
      }

      if ( scurr.startsWith("fill") )
      {
        if (currentArray.nux < 1 || currentArray.nuy < 1 || currentArray.nuz < 1)
          throw new Exception(" ERROR in readArray: Got to a 'fill' with improper nux,nuy,nuz ("+currentArray.nux+","+currentArray.nuy+","+currentArray.nuz+")");

        currentArray.map = new String [ currentArray.nux ] [ currentArray.nuy ] [ currentArray.nuz ];

        String filler = null;
        t++;
        scurr = toke.get(t).toLowerCase();
        screen.ffln(" toke "+t+" is now <"+scurr+">");
        for (int z = 0; z<currentArray.nuz; z++)
          for (int y = 0; y<currentArray.nuy; y++)
            for (int x = 0; x<currentArray.nux; x++)
            {
              // An entry starting with 'f' sets a filler used for this and every remaining
              // element. Example: nux=3, nuy=1, nuz=1 with 'fill 1 f2' gives 1, 2, 2.
              if ( filler == null )
              {
                if ( scurr.startsWith("f") ) filler = scurr.substring(1).trim();
                if ( filler == null )
                {
                  currentArray.map[x][y][z] = scurr;
                  t++;
                  scurr = toke.get(t).toLowerCase();
                  screen.ffln(" toke "+t+" 2 is now <"+scurr+">");
                  if (scurr.startsWith("end")) t--; // decrement t or get stuck on array
                }
              }
              if ( filler != null )
              {
                currentArray.map[x][y][z] = filler;
              }
              screen.ffln("  Array element "+x+" "+y+" "+z+" = "+currentArray.map[x][y][z]);
            }

        screen.ffln("\n  NOW AT POINT TO make the array a unit filled with holes\n");

        screen.ffln(" adding currentArray");
        screen.ffln(" array count is now "+Neptune.oktoc.Array.arrays.size());
      }
    }

    return ii;
  }

  /**
   * Grid of unit names, nux by nuy by nuz, with per-position sizes filled in by setDimensions.
   */
  class Array
  {
    int number = -1;
    int nux = -1;
    int nuy = -1;
    int nuz = -1;
    String [][][] map;
    double tdx = 0.0;
    double tdy = 0.0;
    double tdz = 0.0;
    double [] dx;
    double [] dy;
    double [] dz;

    /**
     * map must be filled and every name found by Unit.findUnit. Sizes come only from the first
     * row, column and layer: dx[ix] from map[ix][0][0], with tdx their sum; example: units with dx
     * 2 and 3 give tdx 5.
     */
    void setDimensions()
    {
      screen.ffln("\n Filling out array unit "+number+" with dims "+nux+" "+nuy+" "+nuz);
      screen.ffln("\n Figuring out what the dx, dy, and dz values are");
      dx = new double [nux];
      tdx = 0.0;
      for (int ix=0;ix<nux;ix++)
      {
        String name = map[ix][0][0];
        screen.ffln(" For ix "+ix+"  looking for unit <"+name+">");
        Unit unit = Unit.findUnit(name);
        dx[ix] = unit.dx;
        tdx += dx[ix];
        screen.ffln(" for x "+ix+" width is "+dx[ix]);
      }
      screen.ffln(" total dx is "+tdx+"\n");
      dy = new double [nuy];
      tdy = 0.0;
      for (int iy=0;iy<nuy;iy++)
      {
        String name = map[0][iy][0];
        screen.ffln(" For iy "+iy+"  looking for unit <"+name+">");
        Unit unit = Unit.findUnit(name);
        dy[iy] = unit.dy;
        tdy += dy[iy];
        screen.ffln(" for y "+iy+" width is "+dy[iy]);
      }
      screen.ffln(" total dy is "+tdy+"\n");
      dz = new double [nuz];
      tdz = 0.0;
      for (int iz=0;iz<nuz;iz++)
      {
        String name = map[0][0][iz];
        screen.ffln(" For iz "+iz+"  looking for unit <"+name+">");
        Unit unit = Unit.findUnit(name);
        dz[iz] = unit.dz;
        tdz += dz[iz];
        screen.ffln(" for z "+iz+" width is "+dz[iz]);
      }
      screen.ffln(" total dz is "+tdz+"\n");
    }
  }

  /**
   * Slot index of material mat in unique, or 0, the void slot, when it is absent, so an unknown
   * material is colored like void.
   */
  int getUnique(int mat)
  {
    if (debug) screen.ffln(" Finding the unique place for material "+mat);
    for (int i=0;i<nUnique;i++)
    {
      if (debug) screen.ffln("   Comparing "+i+" which is "+unique[i]+" to "+mat);
      if ( unique[i] == mat )
      {
        if (debug) screen.ffln(" Found it!");
        return i;
      }
    }
    return 0;
  }

  /**
   * Replicate builder: the Replicate method parses the same tokens as the readGeometry branch and
   * keeps running parameters, and fix then adds nrep cells to the unit. Replicate is declared
   * void, so it is an ordinary method that must be called before fix.
   */
  class Replicate
  {
    Material [] mat = new Material [1];
    double [] dpar;
    double [] par;
    int nrep = 0;
    Cell previousCell;
    Unit unit;

    /**
     * par is the increment plus the running total in prevPar, which is updated so a later
     * replicate continues from here. Example: prevPar 1.0 and increment 0.5 give par 1.5.
     */
    void Replicate( Vector <String> toke, int ix ) throws Exception
    {
      unit = currentUnit;
      previousCell = cellPrevious;
      ix++;
      String replicateName = toke.get(ix);
      mat[0] = new Material (replicateName);
      ix++;
      screen.println(" previousCell is "+previousCell.toString());
      String replicateShape = previousCell.getClass().getName();
      int maxParam;
      if ( replicateShape.endsWith("SphereCell") ) maxParam = 1;
      else if ( replicateShape.endsWith("CylinderCell") ) maxParam = 3;
      else if ( replicateShape.endsWith("CuboidCell") ) maxParam = 6;
      else
        throw new Exception (" ERROR: Replicate follows cell type "+replicateShape+". I don't know how to deal with this type.");

      par = new double [maxParam];
      dpar = new double [maxParam];
      for (int ipar=0;ipar<maxParam;ipar++)
      {
        ix++;
        String replicateParamString = toke.get(ix);
        dpar[ipar] = Double.parseDouble(replicateParamString);
        par[ipar] = dpar[ipar] + prevPar[ipar];
        prevPar[ipar] = par[ipar];
      }
      ix++;
      nrep = Integer.parseInt(toke.get(ix));
    }

    /**
     * The shape type comes from cellPrevious at the time fix runs. Spheres and cylinders use par
     * for the first cell and grow by dpar for each later one, while cuboids grow by dpar before
     * every cell. Example: sphere par 1.5, dpar 0.5 and nrep 3 give radii 1.5, 2.0 and 2.5.
     */
    void fix()
    {
      String replicateShape = cellPrevious.getClass().getName();
      for (int i=0;i<nrep;i++)
      {
        if ( replicateShape.endsWith("SphereCell") )
        {
          if ( i>0 ) par[0] += dpar[0];
          SphereCell cell = new SphereCell(0.0,0.0,0.0,par[0],mat,unit);
          previousCell = cell;
          unit.addCell(cell);
        }
        else if ( replicateShape.endsWith("CylinderCell") )
        {
          if ( i>0 )
          {
            par[0] += dpar[0];
            par[1] += dpar[1];
            par[2] += dpar[2];
          }
          CylinderCell cell = new CylinderCell(par[0],par[2],par[1],mat,unit);
          previousCell = cell;
          unit.addCell(cell);
        }
        else if ( replicateShape.endsWith("CuboidCell") )
        {
          par[0] += dpar[0];
          par[1] += dpar[1];
          par[2] += dpar[2];
          par[3] += dpar[3];
          par[4] += dpar[4];
          par[5] += dpar[5];
          CuboidCell cell = new CuboidCell(par[1],par[0],par[3],par[2],par[5],par[4],mat,unit);
          previousCell = cell;
          unit.addCell(cell);
        }
      }
    }
  }
}
