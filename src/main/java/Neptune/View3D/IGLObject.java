/*
 * Single drawing operation shared by shapes and transform wrappers, letting wrappers nest.
 */
package Neptune.View3D;

import com.jogamp.opengl.GLAutoDrawable;

public interface IGLObject
{
    void draw(GLAutoDrawable drawable);
}
