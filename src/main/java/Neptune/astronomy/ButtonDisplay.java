package Neptune.astronomy;

import java.awt.Button;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.font.LineMetrics;
import java.text.DecimalFormat;

/** Class to stow buttons in a StarMap display
 *  and to keep them positioned in the same place as the starmap scrolls 
 *  around. */

public class ButtonDisplay {
	
	// default grid for placing buttons
	static int nx = 24;
	static int ny = 6;

	static DecimalFormat fm20;
	static DecimalFormat fm80;
	static DecimalFormat fm83;

	int x, y, type;
	Button button;
	double value;
	double fracScreen;
	StarMap sm;
	
	Color fgColor = Color.black;
	Color bgColor = Color.white;
	/* The x, y values are for the location of the button in the
	   nx x ny grid.   The fracScreen is the fraction of the screen
	   height above the grid, left for the StarMap.  For example,
	      aBD = new ButtonDisplay(7, 3, "RA Mean", 1.23456, this, 0, 5./6.);
	   places a button labelled RA Mean at slot (7,3) of the grid
	   in the bottom sixth of the screen.                              */
	public ButtonDisplay(int x, int y, String label, double value,
			    StarMap sm, int type, double fracScreen) {

		// These formats are static yet rebuilt by every constructor, so the latest instance's
		// patterns apply to all.
		fm20 = new DecimalFormat("#0");
		fm80 = new DecimalFormat("#######0");
		fm83 = new DecimalFormat("#######0.000");
		this.x = x;
		this.y = y;
		this.type = type;
		this.fracScreen = fracScreen;

		button = new Button(label);
		Font font = new Font("SansSerif", Font.BOLD, 16);
		button.setFont(font);
		this.value = value;
		this.sm = sm;
		// The button is added to the StarMap here; it only moves into place once
		// displayButtonDisplay runs.
		this.sm.add(button);

		
	}
	
	public void setLabel(String label) {
		button.setLabel(label);
	}
	
	public void displayButtonDisplay(Graphics g) {
		FontMetrics fm = button.getFontMetrics(button.getFont());
		LineMetrics lm = fm.getLineMetrics(button.getLabel(),g);
		// The x position centres the label on grid column x: with sm.width 960 and nx 24 a column
		// is 40 px, so x=7 starts near 280 minus half the label width. Integer division drops any
		// remainder of sm.width/nx.
		button.setLocation(sm.width / ButtonDisplay.nx * x - fm.stringWidth(button.getLabel())/2,
		(int) (sm.height * fracScreen) + (int)lm.getHeight() + 
		(int) (sm.height / ButtonDisplay.ny * (1 - fracScreen) * y) - 20);
		
		// Width is measured with "10" appended so the button leaves margin around its label text.
		button.setSize(fm.stringWidth(button.getLabel()+"10"), (int)lm.getHeight()+5);
		button.setBackground(this.bgColor);
		button.setForeground(this.fgColor);
		button.show();
	}
	
	/**
	 * Any colour set here also forces white text, so the background should be dark enough for it.
	 */
	public void setColor(Color c) {		
		this.bgColor = c;
		this.fgColor = Color.white;

	}
	
	public void setVisible(boolean f) {
		button.setVisible(f);
	}
	}
