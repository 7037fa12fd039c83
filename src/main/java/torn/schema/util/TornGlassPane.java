package torn.schema.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseEvent;
import java.util.IdentityHashMap;

import javax.swing.JLayeredPane;
import javax.swing.RootPaneContainer;
import javax.swing.event.MouseInputListener;

import torn.util.Disposable;

/**
 * Captures mouse events on the <em>glass pane</em> owned by a
 * <code>RootPaneContainer</code> and dispatches them into the components
 * of its layered pane, with the ability to filter the events.
 * <br><br>
 * In order to use this class, initialize the object with
 * <code>RootPaneContainer root = ...;</code>,<br>
 * <code>TornGlassPane gp = new TornGlassPane(root);</code>
 * <br><br>
 * <code>gp.activate(true);</code> makes the glass pane visible,
 * <code>gp.activate(false);</code> hides it.
 * <br><br>
 * Filters can be registered with <code>gp.registerFilter(component,filter);</code>
 * <br>
 * <code>gp.unregisterFilter(component)</code> unregisters the
 * filter of the specified component.
 * <br><br>
 * Note that the glass pane object processes mouse events only if it is
 * in <em>visible</em> state.
 * <br><br>
 * When the object needs to be disposed of, invoke
 * <code>gp.dispose()</code>.
 */
public final class TornGlassPane implements MouseInputListener, HierarchyListener, Disposable {
    
    /**
     * Constructs the object and starts listening to mouse events on
     * <code>rootPane.getGlassPane()</code>.
     */
    public TornGlassPane (RootPaneContainer rootPane) {
        layered     = rootPane.getLayeredPane();
        glass       = rootPane.getGlassPane();

        glass.addMouseListener(this);
        glass.addMouseMotionListener(this);
    }
    
    /**
     * Deactivates the glass pane, stops listening to its mouse events and
     * removes all registered filters.
     */
    public final void dispose() {      
        // Deactivation runs first so the tracked components are cleared before listeners and
        // filters are removed.
        activate(false);

        // remove myself from the glass pane
        glass.removeMouseListener(this);
        glass.removeMouseMotionListener(this);
        
        unregisterAll();
    }

    
    /**
     * Specifies whether this <code>TornGlassPane</code> should or should not
     * process incoming mouse events, by showing or hiding the glass pane.
     */
    public final void activate (boolean on) {
        glass.setVisible(on);
        
        // Clearing the trackers makes the next activation rebuild the hover state from scratch,
        // instead of sending events to components left over from before.
        if (!on) {
            // forget the tracked components
            comp        = null;
            dragComp    = null;
        }
    }
    
    /**
     * Tells whether this <code>TornGlassPane</code> is currently active.
     */
    public final boolean isActive() {
        return glass.isVisible();
    }

    
    // ---------------------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------------------

    /**
     * Do not call directly.
     */
    public final void hierarchyChanged (HierarchyEvent e) {
    }
    
    
    private final JLayeredPane layered;
    private final Component glass;
    
    private int glassX          = 0;
    private int glassY          = 0;
    private Component comp      = null;
    private Point compPoint     = null;
    
    private int dragButton      = 0;
    private Component dragComp  = null;
    
    
    
    private final IdentityHashMap filters = new IdentityHashMap();
    
    /**
     * Registers the specified <code>MouseInputListener</code> which has
     * to <em>filter</em> all mouse events directed to <code>comp</code>.
     */
    public final void registerFilter (Component comp, MouseInputListener filter) {
        // Keys are compared by identity, and each component keeps only one filter. Registering
        // again replaces the earlier filter.
        filters.put(comp, filter);
    }
    
    /**
     * Unregisters the filter of <code>comp</code>.
     */
    public final void unregisterFilter (Component comp) {
        filters.remove(comp);
    }
    
    private void unregisterAll() {
        filters.clear();
    }

    
    // ---------------------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------------------

    
    private void tryConsume (Component comp, MouseEvent e) {
        // Recursing to the parent before checking this component's own filter means the outermost
        // filtered ancestor sees the event first. Once any filter consumes it, inner filters are
        // skipped and the component never receives it.
        if (comp == null)
            return;

        // first propagate up in the hierarchy
        tryConsume(comp.getParent(),e);
        if (e.isConsumed())
            return;
        
        MouseInputListener filter = (MouseInputListener)filters.get(comp);
        if (filter != null)
            switch (e.getID()) {
                case MouseEvent.MOUSE_CLICKED:
                    filter.mouseClicked(e);
                    break;
                case MouseEvent.MOUSE_PRESSED:
                    filter.mousePressed(e);
                    break;
                case MouseEvent.MOUSE_RELEASED:
                    filter.mouseReleased(e);
                    break;
                case MouseEvent.MOUSE_MOVED:
                    filter.mouseMoved(e);
                    break;
                case MouseEvent.MOUSE_ENTERED:
                    filter.mouseEntered(e);
                    break;
                case MouseEvent.MOUSE_EXITED:
                    filter.mouseExited(e);
                    break;
                case MouseEvent.MOUSE_DRAGGED:
                    filter.mouseDragged(e);
                    break;
                default:
                    assert false;
                    break;
            }
    }
    
    private void dispatchToComponent (MouseEvent e) {
        tryConsume(e.getComponent(),e);
        if (!e.isConsumed())
            e.getComponent().dispatchEvent(e);
    }

    private void dispatchEvent (MouseEvent e, Component c, int x, int y, int id) {
        // The copy is retargeted at c with coordinates relative to c. Filters consume the copy, so
        // the original glass-pane event is never consumed here.
        dispatchToComponent(new MouseEvent(c,id,e.getWhen(),e.getModifiers(),x,y,e.getClickCount(),e.isPopupTrigger()));
    }

    /**
     * Sends the event to the dragged component if a drag is in progress,
     * otherwise to the component under the cursor.
     */
    private void dispatchCustomEvent (MouseEvent e) {
        if (dragComp != null) {
            Point p = glassToComponent(dragComp);
            dispatchEvent(e,dragComp,p.x,p.y,e.getID());
        }
        else {
            Point p = glassToComponent(comp);
            dispatchEvent(e,comp,p.x,p.y,e.getID());
        }
    }

    private void dispatchDraggingEvent (Point p, MouseEvent e) {
        dispatchEvent(e,dragComp,p.x,p.y,MouseEvent.MOUSE_DRAGGED);
    }

    private void dispatchSimpleEvent (Point p, MouseEvent e, int eventID) {
        dispatchEvent(e,comp,p.x,p.y,eventID);
    }
    
    
    private Point glassToComponent (Component c) {
        int x       = 0;
        int y       = 0;
        Component d = c;
        
        // Sums the offsets of c and its ancestors up to the layered pane, treating glass
        // coordinates as layered-pane coordinates. Example: glass point (100,50), c at (30,10)
        // inside a child at (20,5) gives (50,35).
        while (d != layered) {
            // If c is not inside the layered pane, the last point computed for the hovered
            // component is reused.
            if (d == null)
                return compPoint;
            
            x += d.getX();
            y += d.getY();
            d = d.getParent();
        }

        return new Point(glassX - x,glassY - y);
    }

    
    private Point processEnterExit (MouseEvent e) {
        Component target = null;
        int compX = glassX, compY = glassY;

        // If the pointer is outside the layered pane, target stays null. The current component
        // then gets an exit event and nothing becomes hovered.
        if (layered.contains(glassX,glassY)) {
            target = layered;
            
            // goes down finding proper component
            while (true) {
                boolean foundChild = false;
                
                if (target instanceof Container) {
                    Component[] components = ((Container)target).getComponents();

                    // Takes the first visible child containing the point. In a Swing container the
                    // lowest index is painted on top, so this picks the topmost child. The
                    // coordinates are shifted into that child's space at each level.
                    for (int i = 0; i < components.length; i++) {
                        Component x = components[i];
                        
                        if ((x != null) && (x.isVisible())) {
                            Point loc = x.getLocation();
                        
                            if (x.contains(compX - loc.x,compY - loc.y)) {
                                // found some candidate!
                                target      = x;
                                compX      -= loc.x;
                                compY      -= loc.y;
                                
                                foundChild  = true;
                                break;
                            }
                        }
                    }
                }
                else {
                    Component x = target.getComponentAt(compX,compY);

                    if ((x != null) && (x.isVisible())) {
                        Point loc = x.getLocation();
                        
                        target      = x;
                        compX      -= loc.x;
                        compY      -= loc.y;
                            
                        foundChild  = true;
                    }
                }
                
                if (!foundChild)
                    break;
            }
        }
            
        Point p = new Point(compX,compY);

        if (target != comp) {
            // The exit event goes out before comp is replaced, so it uses the old component's own
            // coordinates.
            if (comp != null)
                dispatchSimpleEvent(glassToComponent(comp),e,MouseEvent.MOUSE_EXITED);
            
            comp = target;
            if (comp != null)
                dispatchSimpleEvent(p,e,MouseEvent.MOUSE_ENTERED);
        
            // During a drag the cursor stays as it was when the drag began, even if the pointer
            // crosses other components.
            if (dragComp == null)
                glass.setCursor((comp != null) ? comp.getCursor() : Cursor.getDefaultCursor());
        }
        
        return p;
    }
    
    
    // ---------------------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------------------

    
    /**
     * Do not call directly.
     */
    public final void mouseMoved (MouseEvent e) {
        glassX  = e.getX();
        glassY  = e.getY();
        // Any plain move ends a drag, even if its release never arrived.
        dragComp= null;
        
        Point p = processEnterExit(e);
        
        assert (comp != null);

        // Stored before dispatch so that glassToComponent can fall back to it.
        compPoint = p;
        dispatchSimpleEvent(p,e,MouseEvent.MOUSE_MOVED);
        glass.setCursor((comp != null) ? comp.getCursor() : Cursor.getDefaultCursor());
    }
    
    /**
     * Do not call directly.
     */
    public final void mouseDragged (MouseEvent e) {
        glassX  = e.getX();
        glassY  = e.getY();
        
        // The drag target is fixed on the first drag event to whatever was hovered. Later drag
        // events keep going to it, with coordinates that may be negative or outside its bounds.
        if (dragComp == null) {
            assert (comp != null);
            dragComp = comp;
        }
        
        Point p = processEnterExit(e);
        
        if (dragComp == comp) {
            compPoint = p;
            dispatchDraggingEvent(p,e);
        }
        else
            dispatchDraggingEvent(glassToComponent(dragComp),e);
    }
    
    /**
     * Do not call directly.
     */
    public final void mouseClicked (MouseEvent e) {
        // Since deactivation clears comp, the hovered component is rebuilt from this event's
        // position.
        if (comp == null)
            mouseEntered(e); // no move since the activation
        assert (comp != null);
        dispatchSimpleEvent(glassToComponent(comp),e,MouseEvent.MOUSE_CLICKED);
    }

    /**
     * Do not call directly.
     */
    public final void mousePressed (MouseEvent e) {
        if (comp == null && dragComp == null)
            mouseEntered(e); // no move since the activation
        assert (comp != null || dragComp != null);

        // Only the first button pressed is recorded, so pressing a second button during a drag
        // does not change which release ends it.
        if (dragComp == null)
            dragButton = e.getButton();
        
        dispatchCustomEvent(e);
    }
    
    /**
     * Do not call directly.
     */
    public final void mouseReleased (MouseEvent e) {
        assert (comp != null || dragComp != null);

        // The event is dispatched before the drag is cleared, so the release reaches the dragged
        // component rather than the hovered one.
        dispatchCustomEvent(e);
        
        // ending possible drag sequence...
        if (dragComp != null) {
            // Only releasing the button that started the sequence ends the drag.
            if (dragButton == e.getButton()) {
                dragComp = null;
                glass.setCursor((comp != null) ? comp.getCursor() : Cursor.getDefaultCursor());
            }
        }
    }

    /**
     * Do not call directly.
     */
    public final void mouseEntered (MouseEvent e) {
        glassX  = e.getX();
        glassY  = e.getY();
        processEnterExit(e);
    }

    /**
     * Do not call directly.
     */
    public final void mouseExited (MouseEvent e) {
        glassX  = e.getX();
        glassY  = e.getY();
        processEnterExit(e);
    }
}
