package Neptune.View3D;

import java.awt.geom.Point2D;

/**
 * An equilateral triangle of side length centred at center, as GLTriangleEqil2D draws it.
 */
public class TriangleEqilState extends GenericState
{
    /**
     * This is the full side length, not a half-extent as in RectangleState.
     */
    private float _length;

    public TriangleEqilState(Point2D.Float center, float degreesRotatedCCW, GLColor color, float length)
    {
        super(center, degreesRotatedCCW, color);
        // Stored as given; no check that it is positive.
        _length = length;
    }

    public float getLength()
    {
        return _length;
    }

    public IGLObject makeGLObject()
    {
        return makeGLObject(new GLTriangleEqil2D(this));
    }
}
