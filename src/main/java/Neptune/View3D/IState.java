/*
 * A 2D shape's editable center, counterclockwise rotation and color, plus a factory for the
 * IGLObject that renders it.
 */
package Neptune.View3D;

import java.awt.geom.Point2D;

public interface IState
{
    void setCenter(Point2D.Float center);

    Point2D.Float getCenter();

    float getDegreesRotatedCCW();

    void setDegreesRotatedCCW(float degrees);

    void setColor(GLColor color);

    GLColor getColor();

    IGLObject makeGLObject();
}
