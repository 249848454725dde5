/*
 * Shifts the current GL matrix by a fixed x, y offset, then draws the wrapped object in the
 * shifted frame.
 */
package Neptune.View3D;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.awt.GLCanvas;

public class GLTranslate2D implements IGLObject
{
    private float _x;
    private float _y;
    private IGLObject _glObject;

    public GLTranslate2D(float x, float y)
    {
        this(x, y, new EmptyGLObject());
    }

    public GLTranslate2D(float x, float y, IGLObject glObject)
    {
        _x = x;
        _y = y;
        _glObject = glObject;
    }

    public void draw(GLAutoDrawable drawable)
    {
        GL2 gl = ((GLCanvas)drawable).getGL().getGL2();
        // The offset remains on the matrix after draw; enclosing the object in GLMatrixLoader
        // undoes it.
        gl.glTranslatef(_x, _y, 0.0f);
        _glObject.draw(drawable);
    }
}
