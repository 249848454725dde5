/*
 * Rotates the current GL matrix about the z axis by a fixed number of degrees, then draws the
 * wrapped object in that rotated frame.
 */
package Neptune.View3D;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.awt.GLCanvas;

public class GLRotate2D implements IGLObject
{
    private float _degreesToRotateCCW;
    private IGLObject _glObject;
    
    public GLRotate2D(float degreesToRotateCCW)
    {
        this(degreesToRotateCCW, new EmptyGLObject());
    }

    public GLRotate2D(float degreesToRotateCCW, IGLObject glObject)
    {
        _degreesToRotateCCW = degreesToRotateCCW;
        _glObject = glObject;
    }

    public void draw(GLAutoDrawable drawable)
    {
        GL2 gl = ((GLCanvas)drawable).getGL().getGL2();
        // The rotation stays on the matrix after draw returns; wrapping the object in
        // GLMatrixLoader confines it. Nested wrappers compose, with the inner object drawn last.
        gl.glRotatef(_degreesToRotateCCW, 0.0f, 0.0f, 1.0f);
        _glObject.draw(drawable);
    }
}
