package torn.schema.anchor;

import java.awt.Shape;
import java.awt.geom.Point2D;

/**
 * The geometry of an anchor, rotated by an angle.
 */
public interface Arrow {
	public Point2D getStartPoint();

	public Point2D getEndPoint(double angle);

	public Shape getShape(double angle);

	public boolean contains(double angle, int x, int y);
}
