package Neptune.View3D;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.awt.GLCanvas;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.Timer;

/**
 * Material colour viewer: a window with the ViewMenuBar and a GLCanvas that draws one shape per
 * material, rectangles and triangles in turn along a row, each in its material's colour with its
 * Transparency as alpha.
 * The materials file holds one material a line: name red green blue transparency (0..1); a name
 * alone keeps Material's white, opaque default.
 * Syntax: View3D file
 */
public class View3D implements GLEventListener
{
    Frame frame;
    Material[] materials;
    int material_size;
    /**
     * Read and cleared only by the redraw timer.
     */
    int m_change;           // 1 when material colours changed and the view must be drawn again

    View3D(String fileName) throws IOException
    {
        Vector<Material> v = new Vector<Material>();
        BufferedReader in = new BufferedReader(new FileReader(fileName));
        String line;
        while((line = in.readLine()) != null) {
            StringTokenizer st = new StringTokenizer(line);
            if(!st.hasMoreTokens()) continue;
            Material m = new Material(st.nextToken());
            // Any colour token means all four must follow. Fewer tokens, or one that is not a
            // number, throw and stop the viewer.
            if(st.hasMoreTokens())
                m.setColor(Float.parseFloat(st.nextToken()), Float.parseFloat(st.nextToken()),
                           Float.parseFloat(st.nextToken()), Float.parseFloat(st.nextToken()));
            v.add(m);
        }
        in.close();
        materials = v.toArray(new Material[0]);
        // With no materials, the draw loop does nothing.
        material_size = v.size();

        GLProfile profile = GLProfile.get(GLProfile.GL2);
        final GLCanvas glcanvas = new GLCanvas(new GLCapabilities(profile));
        glcanvas.addGLEventListener(this);
        frame = new Frame("View3D - " + fileName);
        frame.setMenuBar(new ViewMenuBar(this));
        frame.add(glcanvas);
        frame.setSize(640, 480);
        // Draws again whenever the menu bar flags a colour change.
        final Timer redraw = new Timer(100, new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Cleared before drawing, so a change made during the draw brings another redraw.
                if(m_change == 1) {
                    m_change = 0;
                    glcanvas.display();
                }
            }
        });
        frame.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                // Disposing the frame raises windowClosed, which stops the timer.
                frame.dispose();
            }
            public void windowClosed(WindowEvent e)
            {
                redraw.stop();
            }
        });
        frame.setVisible(true);
        redraw.start();
    }

    public void display(GLAutoDrawable drawable)
    {
        GL2 gl = drawable.getGL().getGL2();
        gl.glClear(GL.GL_COLOR_BUFFER_BIT);
        gl.glEnable(GL.GL_BLEND);
        // Constant-alpha blending gives result = shape*T + background*(1-T): a Transparency of 1
        // is opaque and 0 is invisible.
        gl.glBlendFunc(GL2.GL_CONSTANT_ALPHA, GL2.GL_ONE_MINUS_CONSTANT_ALPHA);
        // The shapes share the span -1..1. Four materials give a step of 0.5 and centres at -0.75,
        // -0.25, 0.25 and 0.75.
        float step = 2.0f / material_size;
        for(int i = 0; i < material_size; i++) {
            Material m = materials[i];
            GLColor color = new GLColor(new float[] { m.Red, m.Green, m.Blue });
            Point2D.Float center = new Point2D.Float(-1.0f + (i + 0.5f) * step, 0.0f);
            IState shape;
            // Rectangles and triangles alternate, each filling 80% of its slot.
            if(i % 2 == 0)
                shape = new RectangleState(center, 0.0f, color, 0.4f * step, 0.5f);
            else
                shape = new TriangleEqilState(center, 0.0f, color, 0.8f * step);
            // Set before each shape, since the alpha differs per material.
            gl.glBlendColor(0.0f, 0.0f, 0.0f, m.Transparency);
            shape.makeGLObject().draw(drawable);
        }
        gl.glFlush();
    }

    public void dispose(GLAutoDrawable drawable) { }

    public void init(GLAutoDrawable drawable) { }

    public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) { }

    public static void main(String[] args) throws IOException
    {
        new View3D(args[0]);
    }
}
