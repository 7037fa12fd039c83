package torn.schema.anchor;

import java.awt.geom.Point2D;

import torn.schema.Schema;

/**
 * Chooses the dock of an anchor placed at a point.
 */
public interface AnchoringPolicy {
	public Dock dock(Schema schema, Dock current, Point2D point);
}
