package torn.schema.anchor;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

import torn.schema.Schema;
import torn.schema.SchemaException;
import torn.schema.SymbolLibrary;
import torn.schema.util.PropertyHandlers;
import torn.schema.util.SchemaUtils;

/**
 * Common base for elements whose parent is formally dictated by their position
 * and endPoint. Dock will be then aware of such dock-member.
 *
 * <p>It also has arrow property used to draw the anchor; without an arrow
 * a small circle is drawn.
 */ 
public abstract class ArrowAnchor extends AbstractAnchor {
	//--------
	//-- Constructor
	//

	public ArrowAnchor(SymbolLibrary lib, Schema s, AnchoringPolicy anchoringPolicy) throws SchemaException {
		super(lib, s, anchoringPolicy);
	}

	protected final JComponent createWrappedComponent() { return new ArrowAnchorComponent(); }

	class ArrowAnchorComponent extends JComponent {
		public ArrowAnchorComponent() { setOpaque(false); }

		protected final void paintComponent(Graphics graph) {
			super.paintComponent(graph);
			try {
				Graphics2D graph2 = (Graphics2D) graph;

				Double _a = getAngle();
				double angle = _a != null? _a.doubleValue(): 0.0;
				// With no arrow set, the default circle is drawn.
				Shape shape = (arrow != null? arrow: defaultArrow).getShape(angle);
				Rectangle r = shape.getBounds();
				// Shape bounds can start below zero; the default circle starts at (-4,-4), so
				// drawing shifts by (+4,+4) and shifts back afterwards.
				graph2.translate(-r.x, -r.y);
				graph2.setColor(SchemaUtils.getBackgroundColor(schema));
				graph2.fill(shape);
				graph2.setColor(getArrowColor());
				graph2.draw(shape);
				graph2.translate(r.x, r.y);
			} catch (SchemaException ex) {
				schema.notifyError(ex);
			}
		}

		public final boolean contains(int x, int y) {
			Double _a = getAngle();
			double angle = _a != null? _a.doubleValue(): 0.0;
			Shape shape = (arrow != null? arrow: defaultArrow).getShape(angle);
			Rectangle r = shape.getBounds();
			// Reverses the paint shift: component point (4,4) maps to shape point (0,0) for the
			// default circle.
			return (arrow != null? arrow: defaultArrow).contains(angle, x + r.x, y + r.y);
		}
	}

	protected Color getArrowColor() throws SchemaException {
		return isHighlighted()? SchemaUtils.getFocusedColor(schema): SchemaUtils.getForegroundColor(schema);
	}

	//--------
	//-- Overrides
	// 

	//-- Start at [arrow.getStartPoint(), arrow.getStartPoint()]
	//-- and walk [bounds.x + start.X - arrow.getStartPoint().getX(),
	//-- 			bounds.y + start.Y - arrow.getStartPoint().getY() ]
	//-- Size is [bounds.width + 1, bounds.height + 1]. 
	protected final Rectangle toBounds(Point2D startPoint, double angle) {
		Point2D p = (arrow != null? arrow: defaultArrow).getStartPoint();
		Rectangle r = (arrow != null? arrow: defaultArrow).getShape(angle).getBounds();
		// Example with the default arrow: bounds (-4,-4,8,8), start (0,0), startPoint (100,50)
		// gives (96,46), then 9x9 after the increments.
		r.translate(
			(int) (startPoint.getX() - p.getX()),
			(int) (startPoint.getY() - p.getY())
		);
		// One extra pixel on each side, so the outline drawn on the right and bottom edges stays
		// inside the component.
		++r.width;
		++r.height;
		return r;
	}

	protected final Point2D toStartPoint(Rectangle2D r, double angle) {
		Point2D startPoint = (arrow != null? arrow: defaultArrow).getStartPoint();
		Rectangle bounds = (arrow != null? arrow: defaultArrow).getShape(angle).getBounds();
		// Inverse of toBounds: rectangle origin (96,46) with the default arrow gives startPoint
		// (100,50).
		return new Point2D.Double(
			startPoint.getX() + r.getX() - bounds.x,
			startPoint.getY() + r.getY() - bounds.y
		);
	}

	/**
	 * Returns the end point of the arrow in schema coordinates.
	 */
	public final Point2D getEndPoint() {
		Double _a = getAngle();
		double angle = _a != null? _a.doubleValue(): 0.0;
		Rectangle r1 = control.getBounds();
		Rectangle r2 = (arrow != null? arrow: defaultArrow).getShape(angle).getBounds();
		Point2D p = (arrow != null? arrow: defaultArrow).getEndPoint(angle);
		// The shape's end point, shifted by the control origin minus the shape-bounds origin.
		return new Point2D.Double(
			p.getX() + r1.x - r2.x,
			p.getY() + r1.y - r2.y
		);
	}

	//--------
	//-- Arrow geometry
	//

	private Arrow arrow = null;
		public Arrow getArrow() { return arrow; }
		public void	 setArrow(Object obj) {
			if (isReadonly()) return; //SKIP: if readonly, don't update!!!

			// During a change, the arrow is swapped without recomputing bounds or keeping the
			// start point.
			if (isChanging()) {
				arrow = (Arrow) obj;
				return; // just set, others should be frozen
			}
							
			if (obj == arrow)
				return; // shortcut - no need to fire events.

			// The start point is kept and reapplied, so the bounds are recomputed for the new
			// shape around the same start.
			Point2D p = getStartPoint();
			arrow = (Arrow) obj;
			firePropertyChanged("arrow");
			setStartPoint(p);
		}

	private static final Shape shape;
	private static final Arrow defaultArrow;

	static {
		// signature: name, handler, class, concept
		registerProperty("arrow", PropertyHandlers.resourcePropertyHandler, ArrowAnchor.class, true);

		// A full 360-degree arc of radius 4 centred on the origin, which is also the start point.
		shape = new Arc2D.Double(-4, -4, 8, 8, 0.0, 360.0, Arc2D.CHORD);

		defaultArrow = new Arrow() {
			public Point2D getStartPoint() { return new Point(0, 0); }
			public Point2D getEndPoint(double angle)
				{ return new Point((int) (4.0 * Math.sin(angle)), (int) (-4.0 * Math.cos(angle))); }
			public Shape getShape(double angle) { return shape; }

			//-- 4*4 = 16
			public boolean contains(double angle, int x, int y) { return x*x + y*y <= 16; }
		};
	}
}
