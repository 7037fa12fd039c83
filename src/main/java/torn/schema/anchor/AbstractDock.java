package torn.schema.anchor;

import java.awt.geom.Point2D;
import java.util.EventObject;

import torn.util.EventDispatcher;
import torn.util.ListenerList;

/**
 * Basic implementation of Dock.
 */
public abstract class AbstractDock implements Dock {
	//--------
	//-- statics & constructor
	//

	private static boolean neq(Object obj1, Object obj2) {
		return obj1 == null? obj2 != null: !obj1.equals(obj2);
	}

	//-- This method should be called from subclasses!
	//-- mask bit 1: point changed, bit 2: angle changed
	protected final void set(Point2D _point, double _angle) {
        // Mask is 1 for point, 2 for angle, 3 for both; no event is sent when it stays 0.
        int mask = 0;
        if (neq(_point, point)) {
            point = _point;
			mask |= 1;
        }
        Double _a = new Double(_angle);
        if (neq(_a, angle)) {
            angle = _a;
			mask |= 2;
        }
        if (mask != 0)
            dispatchEvent(mask);
	}

	public AbstractDock(AnchorTarget owner, Point2D point) {
		this.owner = owner;
		// Left null before move(point): set() compares with neq, so any non-null value counts as
		// changed.
		this.point = null;	// for move(point)
		this.angle = null;	// for move(point)

		move(point);
	}

	public final void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * Sets the fields directly; no event is dispatched.
	 */
	public AbstractDock(AnchorTarget owner, Point2D point, double angle) {
		this.owner = owner;
		this.point = point;
		this.angle = new Double(angle);
	}

	//--------
	//-- Properties
	//

	private final AnchorTarget owner;
		public final AnchorTarget getOwner() { return owner; }

	private Point2D point;
		public final Point2D getPoint() { return point; }

	private Double angle;
		public Double getAngle() { return angle; }

	//--------
	//-- Events
	//

	private final ListenerList listeners = new ListenerList();

	/**
	 * Represents a "connector" of the observer to this owner.
	 */
	public final void dock(Anchorable a) { listeners.add(a); }

	/**
	 * The listeners are exactly the docked anchorables.
	 */
	public final void undock(Anchorable a) { listeners.remove(a); }

	//-- Allow Dock to fire events to its Anchorables.
	private void dispatchEvent(int mask) {
		listeners.dispatchEvent(eventDispatcher, new DockEvent(this, mask));
	}

	//-- @param listener is a Anchorable
	private static final EventDispatcher eventDispatcher = new EventDispatcher() {
		// The cast holds because dock() only ever adds Anchorable objects.
		public void dispatchEvent(Object _listener, EventObject _event)
			{ ((Anchorable) _listener).dockChange((DockEvent) _event); }
	};
}
