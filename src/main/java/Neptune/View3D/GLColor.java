/*
 * Wraps a float color array for glColor calls, with shared constants for common colors.
 */
package Neptune.View3D;

public class GLColor
{
    public static final GLColor RED = new GLColor(new float[] { 1.0f, 0.0f, 0.0f });
    public static final GLColor BLUE = new GLColor(new float[] { 0.0f, 0.0f, 1.0f });
    public static final GLColor GREEN = new GLColor(new float[] { 0.0f, 1.0f, 0.0f });
    public static final GLColor BLACK = new GLColor(new float[] { 0.0f, 0.0f, 0.0f });
    /**
     * GRAY carries a fourth component; callers using glColor3fv read only the first three.
     */
    public static final GLColor GRAY = new GLColor(new float[] { 0.5f, 0.5f, 0.5f, 1.0f });
    
    private float[] _color;

    GLColor(float[] color) 
    {
        _color = color;
    }

    /**
     * Returns the stored array itself, so changing it alters every holder, including the shared
     * constants.
     */
    public float[] getColor()
    {
        return _color;
    }
}
