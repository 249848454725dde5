/*
 * Turns a counterclockwise angle into a signed rotation: CCW keeps it, and CW negates it, so 30
 * degrees with CW gives -30.
 */
package Neptune.View3D;

public class RotateDirection
{
    public static final RotateDirection CW = new RotateDirection(-1.0f);
    public static final RotateDirection CCW = new RotateDirection(1.0f);
    
    private float _multiplier;

    public RotateDirection(float multiplier)
    {
        _multiplier = multiplier;
    }

    public float calculateRotation(float degreesRotatedCCW)
    {
        return degreesRotatedCCW * _multiplier;
    }
}
