package torn.schema.anchor;

import java.awt.geom.Point2D;
import java.util.Iterator;

import torn.schema.Schema;

/**
 * Default immutable anchoring policy which has only one directive:
 * find the first accepted anchorable element within docking distance and dock to it.
 */
public final class DefaultAnchoringPolicy implements AnchoringPolicy {
	private final Class[] accept;
	private final double dockDistance;
	private final double undockDistance;

	//-- Create default anchoring policy with docking distance 32
	//-- and undocking distance (4 + dockDistance).
	public DefaultAnchoringPolicy(Class[] accepts) {
		// 32 gives an undocking distance of 36.
		this(accepts, 32);
	}

	public DefaultAnchoringPolicy(Class[] accepts, double dockDistance) {
		// Undocking needs 4 units more than docking, so an anchor moved near the limit does not
		// dock and undock repeatedly.
		this(accepts, dockDistance, dockDistance + 4);
	}

	private DefaultAnchoringPolicy(Class[] accepts, double dockDistance, double undockDistance) {
		this.accept = accepts;
		this.dockDistance = dockDistance;
		this.undockDistance = undockDistance;
	}

	/**
	 * Anchor to the first owner that wants it, in the order of
	 * schema.getElements().
	 *
	 * <p>To keep parent, newPoint.distance(parent.point) must be lessOrEqual than
	 * undockDistance.
	 *
	 * <p>To change parent, newPoint.distance(targetPoint) must be lessOrEqual than
	 * dockDistance for target that can be parent.
	 *
	 */
	public final Dock dock(Schema schema, Dock dock, Point2D point) {

		if (dock != null) {
			// The current dock is moved first, and the distance is measured to its updated point.
			dock.move(point);
			if (point.distance(dock.getPoint()) <= undockDistance)
				return dock;
		}

		for (Iterator i = schema.getElements().iterator(); i.hasNext(); ) {
			Object obj = i.next();
			for (int i2 = 0; i2 < accept.length; ++i2)
				if (accept[i2].isInstance(obj)) {
					AnchorTarget target = (AnchorTarget) obj;
					if (point.distance(target.getDockPoint(point)) <= dockDistance)
						return target.getDock(point);
					// Only the first matching accepted class per element is tried; if out of
					// range, the search moves to the next element.
					break;
				}
		}

		// null means the anchor ends up undocked.
		return null;
	}
}
