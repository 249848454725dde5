/*
 * Fills an equilateral triangle with one vertex pointing up, centered on its centroid at the
 * origin, using the state's side length and color.
 */
package Neptune.View3D;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.awt.GLCanvas;

public class GLTriangleEqil2D implements IGLObject
{
    private TriangleEqilState _triangle;

    public GLTriangleEqil2D(TriangleEqilState triangle)
    {
        _triangle = triangle;
    }

    public void draw(GLAutoDrawable drawable)
    {
        GL2 gl = ((GLCanvas)drawable).getGL().getGL2();
        gl.glColor3fv(_triangle.getColor().getColor(), 0);
        float centerX = 0.0f;
        float centerY = 0.0f;
        float halfLength = _triangle.getLength() * 0.5f;
        // With side L, the distance from center to vertex is (L/2)/sin60 = L/√3 and the distance
        // from center to base is (L/2)/tan60 = L/(2√3). For L = 2, the top vertex sits at 1.1547
        // and the base at -0.5774, giving a total height of √3.
        float heightTriangle = (float)(halfLength / Math.sin(Math.toRadians(60)));
        float halfHeightInscribeCircle = (float)(halfLength / Math.tan(Math.toRadians(60)));
        gl.glBegin(GL2.GL_POLYGON);
        {
            gl.glVertex2f(centerX             , centerY + heightTriangle);
            gl.glVertex2f(centerX - halfLength, centerY - halfHeightInscribeCircle);
            gl.glVertex2f(centerX + halfLength, centerY - halfHeightInscribeCircle);
        }
        gl.glEnd();
    }
}
