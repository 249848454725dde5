/*
 * Standalone demo that opens an AWT frame holding a GL2 canvas whose listener draws a triangle
 * outline as three line segments. The window listener destroys the canvas and exits when the frame
 * closes.
 */
package Neptune.View3D;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.awt.GLCanvas;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class Hello implements GLEventListener
{
    public void display(GLAutoDrawable drawable)
    {
        GL2 gl = drawable.getGL().getGL2();
        gl.glBegin(GL.GL_LINES);
        gl.glBegin(GL.GL_LINES);
        gl.glVertex3f(-.5f, -.5f, 0);
        gl.glVertex3f(.5f, -.5f, 0);
        gl.glEnd();
        // Each edge has its own begin/end pair; together the edges join (-0.5,-0.5), (0.5,-0.5)
        // and (0,0.5) into a triangle outline.
        gl.glBegin(GL.GL_LINES);
        gl.glVertex3f(0, .5f, 0);
        gl.glVertex3f(-.5f, -.5f, 0);
        gl.glEnd();
        gl.glBegin(GL.GL_LINES);
        gl.glVertex3f(0, .5f, 0);
        gl.glVertex3f(.5f, -.5f, 0);
        gl.glEnd();
        gl.glFlush();
    }

    public void dispose(GLAutoDrawable drawable) { }

    /**
     * With no init or reshape work, the default identity projection applies, so the vertex
     * coordinates map directly onto the -1..1 view.
     */
    public void init(GLAutoDrawable drawable) { }

    public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) { }

    public static void main(String[] args)
    {
        GLProfile profile = GLProfile.get(GLProfile.GL2);
        GLCapabilities capabilities = new GLCapabilities(profile);
        // Declared final so the window listener below can destroy it.
        final GLCanvas glcanvas = new GLCanvas(capabilities);
        Hello hello = new Hello();
        glcanvas.addGLEventListener(hello);
        glcanvas.setSize(400, 400);
        Frame frame = new Frame(" Basic Frame");
        frame.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                glcanvas.destroy();
                System.exit(0);
            }
        });
        // Frame's default BorderLayout places the canvas in the center region, so it is resized to
        // fill the 640x480 frame rather than keeping 400x400.
        frame.add(glcanvas);
        frame.setSize(640, 480);
        frame.setVisible(true);
    }
}
