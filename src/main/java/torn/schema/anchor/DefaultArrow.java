/*
 * Rotates a fixed arrow shape about the origin by the given angle. The start point is always
 * (0,0), and the end point is (endX, endY) rotated and truncated to ints. Hit testing uses
 * activateShape when one is given, and arrowShape otherwise.
 */
package torn.schema.anchor;

import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

import torn.schema.Resource;
import torn.schema.SymbolLibrary;

/**
 * Partial default implementation (shapes & transform) of Arrow.
 */
public final class DefaultArrow implements Arrow, Resource {
	private final SymbolLibrary library;
	private final Shape arrowShape;
	private final Shape activateShape;
	private final int   endX;
	private final int   endY;

	public DefaultArrow(SymbolLibrary library, Shape arrowShape, int endX, int endY) {
		this(library, arrowShape, endX, endY, null);
	}

	public DefaultArrow(SymbolLibrary library, Shape arrowShape, int endX, int endY, Shape activateShape) {
		this.library = library;
		this.arrowShape = arrowShape;
		this.activateShape = activateShape;
		this.endX = endX;
		this.endY = endY;
	}

	public final SymbolLibrary getLibrary() { return library; }

	public final Point2D getStartPoint() { return new Point(0, 0); }

	public final Point2D getEndPoint(double angle) {
		double sin = Math.sin(angle);
		double cos = Math.cos(angle);
		// Standard rotation: x = endX·cos − endY·sin and y = endX·sin + endY·cos. With endX=0,
		// endY=10 and angle π/2, this gives (−10, 0).
		return new Point((int) (-endY * sin + endX * cos), (int) (endY * cos + endX * sin));
	}

	public final Shape getShape(double angle) {
		trans.setToRotation(angle);
		return trans.createTransformedShape(arrowShape);
	}

	/**
	 * All instances share one transform, and each call resets it with setToRotation so that no
	 * earlier rotation carries over.
	 */
	private static final AffineTransform trans = new AffineTransform();
	public final boolean contains(double angle, int x, int y) {
		trans.setToRotation(angle);

		return trans.createTransformedShape(activateShape != null? activateShape: arrowShape).contains(x, y);
	}
}
