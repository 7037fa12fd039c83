package torn.schema.anchor;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.EventObject;

import javax.swing.JComponent;

import torn.schema.Element;
import torn.schema.Schema;
import torn.schema.SchemaException;
import torn.schema.SymbolLibrary;
import torn.schema.event.SchemaAdapter;
import torn.schema.event.SchemaListener;
import torn.schema.parts.HandleFrame;
import torn.schema.util.PropertyHandlers;
import torn.schema.util.Resizeable;
import torn.schema.util.SchemaUtils;
import torn.schema.util.StandardElement;
import torn.util.ListenerList;

/**
 * Common base for elements whose parent is formally dictated by their position
 * and endPoint. Dock will be then aware of such dock-member.
 */ 
public abstract class AbstractAnchor extends StandardElement implements Anchorable, Resizeable {
	//--------
	//-- Statics & constructor
	//

	//-- startPoint and angle are dictated by the dock while docked
	public boolean isRedundant(String property) throws SchemaException {
		// Only startPoint and angle are derived from the dock; every other property keeps the
		// superclass rule.
		if (!property.equals("startPoint") && !property.equals("angle"))
			return super.isRedundant(property);
		return dock != null;
	}

	public abstract Point2D getEndPoint();
	protected abstract JComponent	createWrappedComponent();
	protected abstract Point2D	 	toStartPoint(Rectangle2D r, double angle);
	protected abstract Rectangle	toBounds(Point2D start, double angle);

	/**
	 * Ensure that this anchor is valid: it tries to dock it again.
	 */
	public final void tryDock() { updateAll(policy.dock(schema, dock, startPoint), startPoint, angle); }

	private final AnchoringPolicy policy;
	public final AnchoringPolicy getPolicy() { return policy; }

	public void resized(Rectangle r, int handle) {
		// A null angle is treated as 0 radians here and in every bounds calculation.
		Point2D	start = toStartPoint(r, angle != null? angle.doubleValue(): 0.0);
		updateAll(policy.dock(schema, dock, start), start, angle);
	}

	//--------
	//-- constructor
	//

	public AbstractAnchor(SymbolLibrary lib, Schema s, AnchoringPolicy anchoringPolicy) throws SchemaException {
		super(lib, s);
		policy = anchoringPolicy;

		HandleFrame frame = new HandleFrame(control, this, 0x1000); //move handle only

		control.add(frame);
	}

	//--------
	//-- properties
	//

	public final int getPreferredLayer() {return 17; }

	private Dock	 dock = null;
		public Dock  getDock() { return dock; }
		public void  setDock(Object obj)
			{ updateAll((Dock) obj, startPoint, angle); } //signature
	private Double	angle = new Double(0.0);
		public Double  getAngle() { return angle; }
		public void	   setAngle(Double ang) {
			updateAll(dock, startPoint, ang);
		}
	private Point2D startPoint = new Point(0, 0);
		public Point2D getStartPoint() { return startPoint; }
		public void	   setStartPoint(Object pnt)
			{ updateAll(dock, (Point2D) pnt, angle); } //signature

	//-- creating properties
	static {
		// signature: name, handler, class, concept
		registerProperty("dock", PropertyHandlers.dockPropertyHandler, AbstractAnchor.class, true);
		registerProperty("startPoint", PropertyHandlers.point2DPropertyHandler, AbstractAnchor.class, false);
		registerProperty("angle", PropertyHandlers.doublePropertyHandler, AbstractAnchor.class, false);
	}

	//--------
	//-- DockEvent handling
	//

	public boolean isDocked() { return dock != null; }

	private final ListenerList listeners = new ListenerList();
	public final void addAnchorableListener(AnchorableListener lis) { listeners.add(lis); }
	public final void removeAnchorableListener(AnchorableListener lis) { listeners.remove(lis); }

	private void dispatchAnchorableEvent() { listeners.dispatchEvent(SchemaUtils.anchorableEventDispatcher, new EventObject(this)); }

	//-- When Anchorable is docked, it listens to dockChange events from Dock.
	//-- Do not process undocking, because it would just loop and setting
	//-- dock would try to undock anyway.
	public void dockChange(DockEvent event) {
		updateAll(dock, startPoint, angle);
	}

	//-- Update any property, fire events, validate.
	//-- @param dock New or old dock.
	//-- @param start given startPoint or new startPoint - if dock defined.
	//-- @param angle given angle or new angle - if dock defined.
	//-- @see validateProperties
	protected final void updateAll(Dock d, Point2D start, Double ang) {
		if (isReadonly()) return; //SKIP: if readonly, don't update!!!

		// The old dock is released and the schema listener removed before attaching the new one.
		// This way the anchor listens to one dock at most, and the listener is registered only
		// while docked.
		if (dock != d) {
			if (dock != null) {
				dock.undock(this);
				schema.removeSchemaListener(schemaListener);
			}
			dock = d;
			if (dock != null) {
				dock.dock(this);
				schema.addSchemaListener(schemaListener);
			}

			if (!isChanging())
				firePropertyChanged("dock");
		}

		// While docked, the dock's point and angle replace whatever start and angle were passed
		// in.
		if (d != null) {
			start = d.getPoint();
			ang = d.getAngle();
		}

		// During a change, values are stored silently: no events, no bounds update, no anchorable
		// event.
		if (isChanging()) {
			this.startPoint = start;
			this.angle = ang;
		} else {
			// Reference comparison: an equal but distinct Point2D or Double still fires a change.
			if (start != startPoint) {
				startPoint = start;
				firePropertyChanged("startPoint");
			}
			if (ang != angle) {
				angle = ang;
				firePropertyChanged("angle");
			}
			// A null startPoint leaves the control bounds as they were.
			if (startPoint != null) {
				Rectangle r = toBounds(startPoint, angle != null? angle.doubleValue(): 0.0);
				// Only an undocked anchor goes through validateBounds; a docked one takes its
				// position from the dock.
				if (dock == null)
					SchemaUtils.validateBounds(r);

				control.setBounds(r);
			}
			dispatchAnchorableEvent();
		}
	}

	//-- Always verify this components position.
	public void validateProperties() throws SchemaException {
		// Reapplies the current dock, point and angle so the bounds match them before the
		// superclass validates.
		updateAll(dock, startPoint, angle);
		super.validateProperties();
	}

	//-- listeners
	//

	//-- undocks component when it is removed from schema
	private final SchemaListener schemaListener = new SchemaAdapter() {
		public void elementRemoved(Schema s, Element e) {
			// Only removal of the element owning the current dock undocks this anchor.
			if (dock != null && dock.getOwner() == e)
				updateAll(null, startPoint, angle); //-- calls undock
		}
	};


	/**
	 * Disposes the anchor.
	 */
	public void dispose() {
		// Releases the dock and the schema listener before the superclass disposes the rest.
		if (dock != null) {
			dock.undock(this);
			schema.removeSchemaListener(schemaListener);
			dock = null;
		}
		super.dispose();
	}
}
