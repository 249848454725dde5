package Neptune.View3D;

import java.awt.geom.Point2D;

/**
 * A rectangle centred at center; width and height are half-extents, as GLRectangle2D draws them.
 */
public class RectangleState extends GenericState
{
    /**
     * These are half-extents: a width of 0.2 spans 0.4 across.
     */
    private float _width;
    private float _height;

    public RectangleState(Point2D.Float center, float degreesRotatedCCW, GLColor color, float width, float height)
    {
        super(center, degreesRotatedCCW, color);
        _width = width;
        // Widths and heights are stored as given, with no check on their sign.
        _height = height;
    }

    public float getWidth()
    {
        return _width;
    }

    public float getHeight()
    {
        return _height;
    }

    public IGLObject makeGLObject()
    {
        return makeGLObject(new GLRectangle2D(this));
    }
}
