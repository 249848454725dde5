/*
 * Builds the viewer's AWT menu bar: a File menu that opens another file in a new viewer or closes
 * this one, and a Color menu whose dialog edits a material's color and transparency. Every handler
 * reads the shared View3D reference, which Open and Close set to null after disposing its frame.
 * The color dialog's chooser and slider listeners write pending values into the newRed, newGreen,
 * newBlue and newTransparency fields, and only the Apply button copies them into the selected
 * Material and sets the viewer's m_change flag.
 */
package Neptune.View3D;

import java.awt.Button;
import java.awt.Color;
import java.awt.FileDialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JSlider;
import javax.swing.colorchooser.DefaultColorSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ViewMenuBar extends MenuBar {
  View3D v3d;

  ViewMenuBar(View3D v) {
    v3d = v;
    add(fileMenu());
    add(colorMenu());
  }

//---------- File
  Menu fileMenu() {
    Menu m = new Menu("File");
    m.add(fileOpen());
    m.add(fileClose());
    return m;
  }
  MenuItem fileOpen() {
    MenuItem mi = new MenuItem("Open");
    mi.addActionListener(new ActionListener()
      {
        public void actionPerformed (ActionEvent evt)
        {
          // FileDialog is modal, so setVisible blocks until the user picks a file or cancels; on
          // cancel getFile is null and the handler returns before the concatenated path is used.
          FileDialog fd = new FileDialog(v3d.frame);
          fd.setMode(FileDialog.LOAD);
          fd.setVisible(true);
          String nm[] = new String[1];
          nm[0] = fd.getDirectory() + fd.getFile();
          if(fd.getFile() == null) return;
          try {
            // View3D.main receives the chosen path as its single argument; this frame is disposed
            // only if that call returns without throwing, so a failed open leaves the current view
            // in place.
            View3D.main(nm);
            if(v3d.frame != null) v3d.frame.dispose();
            v3d = null;
          }
          catch (Exception e)
            {
              System.out.println (" ERROR opening file "+nm[0]+":");
              System.out.println (e.toString());
            }
        }
      });
    return mi;
  }
  MenuItem fileClose() {
    MenuItem mi = new MenuItem("Close");
    mi.addActionListener(new ActionListener()
      {
        public void actionPerformed (ActionEvent evt)
        {
          if(v3d.frame != null) v3d.frame.dispose();
          v3d = null;
        }
      });
    return mi;
  }
//---------- Color
  Menu colorMenu() {
    Menu m = new Menu("Color");
    m.add(colorByMaterial());
    return m;
  }
  /**
   * Material selected when the dialog opened; the pending color values below stay at -1 until a
   * dialog loads them.
   */
  Material currentMaterial;
  float newRed = -1;
  float newGreen = -1;
  float newBlue = -1;
  float newTransparency = -1;
  MenuItem colorByMaterial() {
    MenuItem mi = new MenuItem("By material");
    mi.addActionListener(new ActionListener()
      {
        public void actionPerformed (ActionEvent evt)
        {
          // Non-modal dialog: setVisible returns at once, so the menu handler finishes while the
          // dialog stays open and its listeners keep running.
          final JDialog jd = new JDialog(v3d.frame,"Setting material color & transparency",false);
          jd.setLocation(700,100);
          jd.setSize(500,500);
          final GridBagLayout g = new GridBagLayout();
          GridBagConstraints c = new GridBagConstraints();
          c.fill = GridBagConstraints.BOTH;
          jd.setLayout(g);
          Vector v = new Vector();
          // Entries are added in index order, so combo index i maps straight back to
          // v3d.materials[i].
          for(int i = 0; i < v3d.material_size; i++)
            v.add(v3d.materials[i].name);
          DefaultComboBoxModel m = new DefaultComboBoxModel(v); 
          final JComboBox jmat = new JComboBox(m);
          final JColorChooser jcc = new JColorChooser(new DefaultColorSelectionModel());
          final JSlider trans = new JSlider();
          // Fires for user picks and for setColor calls alike, copying the 0..1 RGB components
          // into the pending fields; the color's alpha is not read here.
          jcc.getSelectionModel().addChangeListener(new ChangeListener() {
              public void stateChanged(ChangeEvent ev) {
                Color c = jcc.getColor();
                float cc[] = new float[3];
                cc = c.getRGBColorComponents(cc);
                newRed = cc[0];
                newGreen = cc[1];
                newBlue = cc[2];
              }
            });
          jmat.addActionListener(new ActionListener() {
              public void actionPerformed(ActionEvent e) {
                System.out.println(e.getActionCommand());
                // Acts only on selection changes: it reloads chooser and slider from the chosen
                // material, and their listeners then overwrite the pending values, so unapplied
                // edits to the previous entry are lost.
                if(e.getActionCommand().compareTo("comboBoxChanged") == 0) {
                  Material m = v3d.materials[jmat.getSelectedIndex()];
                  jcc.setColor(new Color(m.Red,m.Green,m.Blue,m.Transparency));
                  trans.setValue((int)(m.Transparency*100));
                }
              }
            });
          currentMaterial = v3d.materials[jmat.getSelectedIndex()];
          jcc.setColor(new Color(currentMaterial.Red,currentMaterial.Green,currentMaterial.Blue,currentMaterial.Transparency));
          // Assigned directly because the chooser fires a change event only when its color
          // actually differs, so a material matching the chooser's starting color would otherwise
          // leave the -1 defaults.
          newRed = currentMaterial.Red;
          newGreen = currentMaterial.Green;
          newBlue = currentMaterial.Blue;
          c.gridheight = 1;
          c.gridx = 1;
          c.gridwidth = GridBagConstraints.REMAINDER;
          g.setConstraints(jcc,c);
          jd.add(jcc);
          c.gridheight = 1;
          c.gridx = 1;
          c.gridwidth = GridBagConstraints.REMAINDER;
          g.setConstraints(jmat,c);
          jd.add(jmat);
          Label tran = new Label("Transparency");
          c.gridheight = 1;
          c.gridx = 1;
          c.gridwidth = 1;
          g.setConstraints(tran,c);
          jd.add(tran);
          // Set before the listener is added, so the pending transparency starts from the
          // material's own.
          trans.setValue((int)(currentMaterial.Transparency*100.));
          newTransparency = currentMaterial.Transparency;
          trans.addChangeListener(new ChangeListener() {
              public void stateChanged(ChangeEvent ev) {
                int t = trans.getValue();
                // The default JSlider range 0..100 maps to 0.0..1.0; e.g. value 45 gives 0.45, and
                // a stored transparency of 0.456 was loaded as (int)45.6 = 45.
                newTransparency = t/100.0f;
              }
            });
          c.gridx = 2;
          c.gridwidth = GridBagConstraints.REMAINDER;
          c.gridheight = GridBagConstraints.REMAINDER;
          g.setConstraints(trans,c);
          jd.add(trans);
          Button b = new Button("Apply");
          b.setBackground(Color.lightGray);
          c.gridx = 1;
          c.gridwidth = 2;
          c.gridheight = GridBagConstraints.REMAINDER;
          g.setConstraints(b,c);
          jd.add(b);
          b.addActionListener(new ActionListener() {
              public void actionPerformed(ActionEvent ev) {
                // Writes to whichever material is selected at click time, using the pending values
                // last set by the chooser and slider.
                Material m = v3d.materials[jmat.getSelectedIndex()];
                m.Red = newRed;
                m.Green = newGreen;
                m.Blue = newBlue;
                m.Transparency = newTransparency;
                v3d.m_change = 1;
              }
            });
          jd.setVisible(true);
          // The flag is set once when the dialog opens as well as on each Apply.
          v3d.m_change = 1;
        }
      });
    return mi;
  }
}
