package Neptune.astronomy;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

class SBIGFits extends JFrame implements Serializable {
  FitsFile currentFile = new FitsFile();
  FitsFile combinedFile;
  FitsFile redFile;
  FitsFile greenFile;
  FitsFile blueFile;
  float[][] currentImage = new float[1][1];
  final SBIGFits me;

  int bitpix = -1;
  int naxis = -1;
  int naxis1 = -1;
  int naxis2 = -1;
  int datamax = -1;
  int bzero = -1;
  double exposureTime = 0.0;
  String photoDate;

  ExampleFileFilter filter;
  File[] tFiles;
  Vector files = new Vector();
  int iFile;
  /**
   * Built from the 1x1 placeholder image and never rebuilt, so the panel always draws a 1x1 image.
   */
  BufferedImage bi = new BufferedImage(currentImage[0].length, currentImage.length, BufferedImage.TYPE_INT_RGB);

  public static void main(String[] s) {
    new SBIGFits();
  }

  public SBIGFits() {
    super("FITS processing");
    me = this;
    setLocation(100, 100);
    setSize(489, 648);
    currentFile.dirName = "\\SBIG";

    JMenuBar mb;
    mb = new JMenuBar();
    setJMenuBar(mb);

    JMenu menu;
    menu = new JMenu("File");
    mb.add(menu);
    menu.setEnabled(true);
    JMenuItem mi;
    mi = new JMenuItem("Open");
    mi.setMnemonic(KeyEvent.VK_M);
    mi.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          JFileChooser fc = new JFileChooser(currentFile.dirName);
          filter = new ExampleFileFilter("fts", "fit", "FITS image files");
          fc.setFileFilter(filter);
          fc.setMultiSelectionEnabled(true);
          int returnVal = fc.showOpenDialog(me);
          if (returnVal == JFileChooser.APPROVE_OPTION) {
            tFiles = fc.getSelectedFiles();
            // The selection is ordered in place before it is appended, so files stays in numeric
            // order within each batch.
            order(tFiles);
            for (int i = 0; i < tFiles.length; i++) {
              files.add(tFiles[i]);
            }
            iFile = 0;
            // Assigning this field is redundant: the FitsFile constructor already stores itself
            // into currentFile.
            currentFile = new FitsFile(tFiles[iFile]);
          }
        }
      });
    menu.add(mi);

    addWindowListener(new WindowAdapter() {
        public void windowActivated(WindowEvent event) {
        }
        public void windowClosed(WindowEvent event) {
          me.dispose();
          System.exit(0);
        }
        public void windowClosing(WindowEvent event) {
          me.dispose();
        }
        public void windowOpened(WindowEvent event) {
        }
      });

    FitsScreen screen;
    screen = new FitsScreen();
    screen.setSize(100, 100);
    screen.setVisible(true);
    add(screen);
    setExtendedState(0);
    setSize(668, 554);
    setVisible(true);
  }
  void order(File []files) {
    int nSwapped=1;
    while (nSwapped > 0) {
      nSwapped = 0;
      for (int i=0; i<files.length-1; i++) {
        if (number(files[i]) > number(files[i+1])) {
          File temp = files[i];
          files[i] = files[i+1];
          files[i+1] = temp;
          nSwapped++;
        }
      }
    }
  }
  /**
   * Sort key for names like x-12.fts. The key is the digits between the last dash and the first
   * period. It is 0 when there is no period, when the dash comes after the period, or when parsing
   * fails, so such names sort first.
   */
  int number(File f) {
    int ret = 0;
    String name = f.getName();
    System.out.println(" File name is <" + name + ">");
    int period = name.indexOf(".");
    if (period < 0) {
      return 0;
    }
    int dash = name.lastIndexOf("-");
    if (dash < 0 || dash > period) {
      return 0;
    }
    try {
      ret = Integer.parseInt(name.substring(dash+1, period));
    }
    catch (Exception e) {
    }
    return ret;
  }
  
  public void paint(Graphics g) {
    super.paint(g);
  }

  class ExampleFileFilter extends FileFilter {

    public String TYPE_UNKNOWN = "Type Unknown";
    public String HIDDEN_FILE = "Hidden File";

    public Hashtable filters = null;
    public String description = null;
    public String fullDescription = null;
    public boolean useExtensionsInDescription = true;

    /**
     * Creates a file filter with no extensions.
     *
     * @see #addExtension
     */
    public ExampleFileFilter() {
      this.filters = new Hashtable();
    }

    /**
     * Creates a file filter that accepts files with the given extension.
     * Example: new ExampleFileFilter("jpg");
     *
     * @see #addExtension
     */
    public ExampleFileFilter(String extension) {
      this(extension, null);
    }

    /**
     * Creates a file filter that accepts the given file type.
     * Example: new ExampleFileFilter("jpg", "JPEG Image Images");
     *
     * @see #addExtension
     */
    public ExampleFileFilter(String extension, String description) {
      this();
      if(extension!=null) addExtension(extension);
      if(description!=null) setDescription(description);
    }

    /**
     * Creates a file filter that accepts the two given extensions.
     * Example: new ExampleFileFilter("fts", "fit", "FITS image files");
     *
     * @see #addExtension
     */
    public ExampleFileFilter(String extension1, String extension2, String description) {
      this();
      if(extension1!=null) addExtension(extension1);
      if(extension2!=null) addExtension(extension2);
      if(description!=null) setDescription(description);
    }

    /**
     * Creates a file filter from the given string array.
     * Example: new ExampleFileFilter(String {"gif", "jpg"});
     *
     * @see #addExtension
     */
    public ExampleFileFilter(String[] filters) {
      this(filters, null);
    }

    /**
     * Creates a file filter from the given string array and description.
     * Example: new ExampleFileFilter(String {"gif", "jpg"}, "Gif and JPG Images");
     *
     * @see #addExtension
     */
    public ExampleFileFilter(String[] filters, String description) {
      this();
      for (int i = 0; i < filters.length; i++) {
        // add filters one by one
        addExtension(filters[i]);
      }
      if (description!=null) setDescription(description);
    }

    /**
     * Return true if this file should be shown in the directory pane,
     * false if it shouldn't.
     *
     * @see #getExtension
     */
    public boolean accept(File f) {
      if (f != null) {
        if (f.isDirectory()) {
          return true;
        }
        String extension = getExtension(f);
        // Extensions are stored lowercased, so matching ignores case.
        if (extension != null && filters.get(getExtension(f)) != null) {
          return true;
        };
      }
      return false;
    }

    /**
     * Return the extension portion of the file's name .
     */
    public String getExtension(File f) {
      if (f != null) {
        String filename = f.getName();
        int i = filename.lastIndexOf('.');
        // A leading dot, as in ".hidden", or a trailing dot does not count as an extension.
        if (i>0 && i<filename.length()-1) {
          return filename.substring(i+1).toLowerCase();
        };
      }
      return null;
    }

    /**
     * Adds a filetype "dot" extension to filter against.
     *
     * For example: the following code will create a filter that filters
     * out all files except those that end in ".jpg" and ".tif":
     *
     * ExampleFileFilter filter = new ExampleFileFilter();
     * filter.addExtension("jpg");
     * filter.addExtension("tif");
     */
    public void addExtension(String extension) {
      if (filters == null) {
        filters = new Hashtable(5);
      }
      filters.put(extension.toLowerCase(), this);
      fullDescription = null;
    }


    /**
     * Returns the human readable description of this filter. For
     * example: "JPEG and GIF Image Files (.jpg, .gif)"
     *
     * @see setDescription
     * @see setExtensionListInDescription
     * @see isExtensionListInDescription
     * @see FileFilter#getDescription
     */
    public String getDescription() {
      if (fullDescription == null) {
        if (description == null || isExtensionListInDescription()) {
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

    /**
     * Sets the human readable description of this filter. For
     * example:
     * filter.setDescription("Gif and JPG Images");
     *
     * @see setExtensionListInDescription
     * @see isExtensionListInDescription
     */
    public void setDescription(String description) {
      this.description = description;
      fullDescription = null;
    }

    /**
     * Determines whether the extension list (.jpg, .gif, etc) should
     * show up in the human readable description.
     *
     * Only relevent if a description was provided in the constructor
     * or using setDescription();
     *
     * @see getDescription
     * @see setDescription
     * @see isExtensionListInDescription
     */
    public void setExtensionListInDescription(boolean b) {
      useExtensionsInDescription = b;
      fullDescription = null;
    }

    /**
     * Returns whether the extension list (.jpg, .gif, etc) should
     * show up in the human readable description.
     *
     * Only relevent if a description was provided in the constructor
     * or using setDescription();
     *
     * @see getDescription
     * @see setDescription
     * @see setExtensionListInDescription
     */
    public boolean isExtensionListInDescription() {
      return useExtensionsInDescription;
    }
  }

  class FitsFile {
    String name;
    String dirName;
    File directory;
    public FitsFile() {
      dirName = "\\SBIG";
      directory = new File(dirName);   
    }
    
    public FitsFile(File currentFile) {
      System.out.println("  Reading file: " + currentFile.getAbsolutePath());
      try {
        name = new String(currentFile.getAbsolutePath());
        System.out.println(" Name is <" + name + ">");
        directory = currentFile.getParentFile();
        dirName = directory.getCanonicalPath();
        System.out.println(" Directory is <" + dirName + ">");
        // Both the "fts" and "fit" tests are checked after lowercasing.
        if (name.toLowerCase().endsWith("fts") ||
            name.toLowerCase().endsWith("fit")) {
          System.out.println(" Got here 1");
          readFITSFile();
          System.out.println(" Got here 2");

        }
        SBIGFits.this.currentFile = this;
        loadImage();
      }
      catch (IOException e) {
        System.out.println(e.toString());
      }
    }
    public void readFITSFile() {
      float [][]rawImage = getImage(name);
      currentImage = rawImage;
    }
  }
 
  float [][]getImage(String s) {
    System.out.println(" reading " + s);
    FileInputStream fis;
    DataInputStream dis;
    int i,j;
    float [][]retval;
    StringBuffer sb;
    int pixel;
    retval = new float[1][1];

    try {
      fis = new FileInputStream(s);
      dis = new DataInputStream(fis);
      int maxCards;
      boolean endFound = false;
      char card;
      int lineLength=80;
      // Reads header blocks of 36 cards of 80 bytes each, always whole blocks, so the data starts
      // right after the block that holds END.
      while (!endFound) {
        // 2880 bytes (36*80)
        maxCards = 36;
        for (int ncards=0; ncards<maxCards; ncards++) {
          sb = new StringBuffer();
          for (int nch=0; nch<lineLength; nch++) {
            card = (char)dis.readByte();
            sb.append(card);
          }
          String line = sb.toString();
          System.out.println(ncards + "<" + line + ">");
          // The END check needs the card to be exactly END after trimming.
          if (line.trim().toUpperCase().compareTo("END") == 0) {
            endFound = true;
            System.out.println("  END found");
          }
          int equalsign = line.indexOf('=');
          if (equalsign > 0) {
            String keyword = line.substring(0,equalsign).trim();
            System.out.println("Keyword is <" + keyword + ">");
            equalsign++;
            int commentsign = line.indexOf('/',equalsign);
            if (commentsign < 0) {
              commentsign = line.length();
            }
            // The value runs up to a '/' comment, or to the end of the card when there is none.
            if (commentsign > 0) {
              String value = line.substring(equalsign,commentsign).trim();
              System.out.println("Value is <" + value + ">");
              if (keyword.toUpperCase().compareTo("BITPIX") == 0) {
                bitpix = Integer.parseInt(value);
              }
              if (keyword.toUpperCase().compareTo("NAXIS") == 0) {
                naxis = Integer.parseInt(value);
              }
              if (keyword.toUpperCase().compareTo("NAXIS1") == 0) {
                naxis1 = Integer.parseInt(value);
              }
              if (keyword.toUpperCase().compareTo("NAXIS2") == 0) {
                naxis2 = Integer.parseInt(value);
              }
              if (keyword.toUpperCase().compareTo("DATAMAX") == 0) {
                datamax = (int)Double.parseDouble(value);
              }
              if (keyword.toUpperCase().compareTo("BZERO") == 0) {
                bzero = (int)Double.parseDouble(value);
              }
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
      // If NAXIS1 or NAXIS2 was never read, they stay at -1 and this throws
      // NegativeArraySizeException.
      retval = new float[naxis2][naxis1];
      for (i=0; i<naxis2; i++) {
        for (j=0; j<naxis1; j++) {
          if (bitpix == 16) {
            // readShort reads a signed 16-bit big-endian value, -32768..32767, and BZERO is
            // added to it. With BZERO 32768, a stored value of 7232 gives 40000.
            pixel = dis.readShort() + bzero;
            retval[i][j] = pixel;
          }
          else if (bitpix == -32) {
            // Float samples are shifted by BZERO and cut to whole numbers.
            pixel = (int)(dis.readFloat() - bzero);
            retval[i][j] = pixel;
          }
          else {
            System.out.println(" ERROR: Do not know how to deal with BITPIX = " + bitpix);
            // Any other BITPIX stops reading and returns the image as read so far.
            return retval;
          }
        }
      }
    }
    catch (IOException e) {
      System.out.println(" Official error!");
      System.out.println(e.toString());
    }
    return retval;
  }
 
  public void loadImage() {
    System.out.println(" Got into loadImage");
    // grey from the lowest to the highest value
    float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
    for (float[] row : currentImage) for (float v : row) { min = Math.min(min, v); max = Math.max(max, v); }
    bi = new BufferedImage(currentImage[0].length, currentImage.length, BufferedImage.TYPE_INT_RGB);
    for (int j = 0; j < currentImage.length; j++)
      for (int i = 0; i < currentImage[0].length; i++)
        bi.setRGB(i, j, (int) (255 * (currentImage[j][i] - min) / Math.max(max - min, 1)) * 0x10101);
    repaint();
  }

  class FitsScreen extends JPanel {
    public FitsScreen() {
    }
    public void paint(Graphics g) {
      Container item = getParent();
      g.setColor(Color.black);
      me.setTitle(currentFile.name + " : (No combined)  #" + 
                  (iFile + 1) + 
                  " out of " + files.size() +
                  " Exposure time=" + exposureTime + 
                  " Date: " + photoDate + 
                  " Size: (" + currentImage.length + "," + currentImage[0].length + 
                  ")");
      g.drawImage(bi, 0, 0, item);
    }
  }
}
