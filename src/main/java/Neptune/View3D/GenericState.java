package Neptune.View3D;

import java.awt.geom.Point2D;

/**
 * Centre, counter-clockwise rotation and colour, common to the shape states.
 */
public abstract class GenericState implements IState
{
    /**
     * The centre is held by reference, so the caller's Point2D and this state share moves.
     */
    private Point2D.Float _center;
    private float _degreesRotatedCCW;
    private GLColor _color;

    public GenericState(Point2D.Float center, float degreesRotatedCCW, GLColor color)
    {
        _center = center;
        _degreesRotatedCCW = degreesRotatedCCW;
        _color = color;
    }

    public void setCenter(Point2D.Float center)
    {
        _center = center;
    }

    public Point2D.Float getCenter()
    {
        return _center;
    }

    public float getDegreesRotatedCCW()
    {
        return _degreesRotatedCCW;
    }

    public void setDegreesRotatedCCW(float degrees)
    {
        _degreesRotatedCCW = degrees;
    }

    public void setColor(GLColor color)
    {
        _color = color;
    }

    public GLColor getColor()
    {
        return _color;
    }

    /**
     * Moves to the centre, turns, then draws the shape, all inside one pushed matrix.
     */
    IGLObject makeGLObject(IGLObject shape)
    {
        // The translate wraps the rotate, so the shape turns about its own centre before it is
        // moved there.
        return new GLMatrixLoader(new GLTranslate2D(_center.x, _center.y, new GLRotate2D(_degreesRotatedCCW, shape)));
    }
}
