/*
 * Saves the current GL matrix, draws the wrapped object, then restores the matrix, so transforms
 * applied inside do not affect later drawing.
 */
package Neptune.View3D;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.awt.GLCanvas;

public class GLMatrixLoader implements IGLObject
{
    private IGLObject _glObject;
    
    public GLMatrixLoader(IGLObject glObject)
    {
        _glObject = glObject;
    }

    public void draw(GLAutoDrawable drawable)
    {
        // The drawable must be a GLCanvas, or the cast throws ClassCastException.
        GL2 gl = ((GLCanvas)drawable).getGL().getGL2();
        gl.glPushMatrix();
        _glObject.draw(drawable);
        gl.glPopMatrix();
    }
}
