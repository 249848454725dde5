package Neptune.astronomy;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.font.LineMetrics;
import java.text.DecimalFormat;

/** Class to stow name/value pairs (labels and text) in a StarMap display
 *  and to keep them positioned in the same place as the starmap scrolls 
 *  around. */

public class DataDisplay {
	
	// default grid for placing labels
	static int nx = 24;
	static int ny = 6;

	static DecimalFormat fm20;
	static DecimalFormat fm80;
	static DecimalFormat fm83;

	int x, y, type;
	Label label, textfield;
	double value;
	double fracScreen;
	StarMap sm;

	/* The x, y values are for the location in the
	   nx x ny grid of labels (label, with its value
	   below).   The fracScreen is the fraction of the screen
	   height above the grid, left for the StarMap.  Type 0 shows
	   the value as a double, otherwise as an int.  For example,
	      aDD = new DataDisplay(7, 3, "RA Mean", 1.23456, this, 0, 5./6.);
	   will make a DataDisplay to show RA Mean at slot (7,3) with
	   the value 1.23456 below it, in the bottom sixth of the screen. */
	public DataDisplay(int x, int y, String label, double value,
			    StarMap sm, int type, double fracScreen) {

		fm20 = new DecimalFormat("#0");
		fm80 = new DecimalFormat("#######0");
		fm83 = new DecimalFormat("#######0.000");
		this.x = x;
		this.y = y;
		this.type = type;
		this.fracScreen = fracScreen;

		this.label = new Label(label);
		this.value = value;
		this.sm = sm;
		this.sm.add(this.label);
		// The initial text uses String.valueOf, which is replaced by the formatted text on the
		// first display.
		if (this.type == 0) 
			textfield = new Label(String.valueOf(value), 
				Label.CENTER);
		else
			textfield = new Label(String.valueOf((int)value), 
				Label.CENTER);
		this.sm.add(textfield);

	}
	
	public void setLabel(String s) {
		label.setText(s);
	}
	
	public void displayDataDisplay(Graphics g) {
		g.setColor(Color.white);
		FontMetrics fm = g.getFontMetrics();
		LineMetrics lm = fm.getLineMetrics(label.getText(),g);
		// The label sits one line height below the grid row origin and its value one line lower
		// (line 251). Each row gets sm.height/ny*(1-fracScreen): for height 600, ny 6 and
		// fracScreen 5/6 that is 100*(1/6)≈16 px per row, with integer division first.
		label.setLocation(sm.width / DataDisplay.nx * x,
		(int) (sm.height * fracScreen) + (int)lm.getHeight() + 
		(int) (sm.height / DataDisplay.ny * (1 - fracScreen) * y) - 20);
		
		label.setSize(fm.stringWidth(label.getText()+"5"), (int)lm.getHeight());
		label.setBackground(Color.black);
		label.setForeground(Color.white);
		label.show();
		textfield.setLocation(sm.width / DataDisplay.nx * x,
		(int) (sm.height * fracScreen) + 2*(int)lm.getHeight() + 
		(int) (sm.height / DataDisplay.ny * (1 - fracScreen) * y) - 20);
		
		// Each value box is one grid column wide, so long numbers can be cut off.
		textfield.setSize(sm.width/DataDisplay.nx, (int)lm.getHeight());
		textfield.setBackground(Color.white);
		textfield.setForeground(Color.black);

		// Type 0 shows three decimals, for example 1.23456 becomes "1.235"; other types round to a
		// whole number.
		if (type == 0) textfield.setText( fm83.format(value));
		else textfield.setText(fm80.format(value));
		textfield.show();
	}
	}
