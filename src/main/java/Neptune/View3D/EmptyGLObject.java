/*
 * Renders nothing; the rotate and translate wrappers use it as their default inner object.
 */
package Neptune.View3D;

import com.jogamp.opengl.GLAutoDrawable;

public class EmptyGLObject implements IGLObject
{
    public void draw(GLAutoDrawable drawable) { }
}
