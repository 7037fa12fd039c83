package torn.schema.anchor;

import java.awt.geom.Point2D;

import torn.util.FormatHandler;

/**
 * An element that anchors dock to; the caller's elements implement it.
 */
public interface AnchorTarget {
	//-- the point where a dock near the given point would be
	public Point2D getDockPoint(Point2D point);

	public Dock getDock(Point2D point);

	public FormatHandler getDockFormatHandler();
}
