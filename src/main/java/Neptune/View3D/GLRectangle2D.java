/*
 * Fills an axis-aligned rectangle centered on the origin in the state's color; any enclosing
 * translate or rotate wrapper sets its placement.
 */
package Neptune.View3D;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.awt.GLCanvas;

public class GLRectangle2D implements IGLObject
{
    private RectangleState _rectangle;

    public GLRectangle2D(RectangleState rectangle)
    {
        _rectangle = rectangle;
    }

    public void draw(GLAutoDrawable drawable)
    {
        GL2 gl = ((GLCanvas)drawable).getGL().getGL2();
        gl.glColor3fv(_rectangle.getColor().getColor(), 0);
        float x = 0.0f;
        float y = 0.0f;
        // Width and height are used as half-extents, so width 2 and height 1 give corners (-2,-1)
        // to (2,1).
        float halfWidth = _rectangle.getWidth();
        float halfHeight = _rectangle.getHeight();
        gl.glRectf(x - halfWidth, y - halfHeight, x + halfWidth, y + halfHeight);
    }
}
