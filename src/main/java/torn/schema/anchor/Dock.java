package torn.schema.anchor;

import java.awt.geom.Point2D;

/**
 * A place on an anchor target where anchorables are docked.
 */
public interface Dock {
	public AnchorTarget getOwner();

	public Point2D getPoint();

	public Double getAngle();

	//-- moves the dock as near to the point as its owner allows
	public void move(Point2D point);

	public void dock(Anchorable a);

	public void undock(Anchorable a);
}
