/*
 * Hosts schema elements as child components of a layered Swing pane, with two identity maps
 * linking each element to its component, and tracks the selection, the active element and an
 * interaction mode, reporting changes to registered SchemaListeners. Two property sets drive it:
 * the implementation properties (template, propertiesEditor, antialiasing) and the shared
 * properties (colors), each watched by an adapter that calls back into delegateProperties or
 * sharedProperties. While the pane has a displayable parent, it installs listeners on that parent,
 * keeps its preferred size at least as large as the parent's and grows it as children move
 * outward; losing the parent undoes this. Left-button presses collect outline points and
 * instantiate the active template, while a mouse filter turns right-button releases into selection
 * changes and a popup menu. dispose detaches everything and empties the maps.
 */
package torn.schema.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;

import torn.schema.Element;
import torn.schema.Properties;
import torn.schema.Schema;
import torn.schema.SchemaException;
import torn.schema.SchemaProject;
import torn.schema.SymbolLibrary;
import torn.schema.Template;
import torn.schema.event.SchemaListener;
import torn.util.Disposable;
import torn.util.Disposables;
import torn.util.ResourceManager;
import torn.util.SimpleImageResourcePool;
import torn.util.Timeout;

/**
 * Standard implementation of {@link torn.schema.Schema}
 * 
 * Here is a list of properties of this implementation:
 * <table border='1' cellpadding='3'>
 * 	<tr><td><b>Property</b></td><td><b>Type</b></td><td><b>Description</b></td><td><b>Visibility</b></td></tr>
 * 	<tr><td>template</td><td>{@link torn.schema.Template Template}</td><td>The template that can be instantiated</td><td>Yes</td></tr>
 * 	<tr><td>propertiesEditor</td><td>{@link java.lang.Boolean Boolean}</td><td>State of enableness of the properties editor activated by the popup menu</td><td>Yes</td></tr>
 * 	<tr><td>backgroundColor</td><td>{@link java.awt.Color Color}</td><td>The background color of schema</td><td>No (invisible)</td></tr>
 * 	<tr><td>foregroundColor</td><td>{@link java.awt.Color Color}</td><td>The foreground color of schema, default for elements</td><td>No (invisible)</td></tr>
 * 	<tr><td>focusedColor</td><td>{@link java.awt.Color Color}</td><td>The color of focused element</td><td>No (invisible)</td></tr>
 * </table>
 * 
 */
public final class DefaultSchema extends JLayeredPane implements Schema, SchemaConstants, Scrollable, Disposable
{ 
	/**
	 * Handler of errors occurring in the schema.
	 */
	static public interface ErrorHandler 
	{
		/**
		 * This method is to handle the exception. 
		 * @param schema the schema object in which the exception occurred
		 * @param exception the exception to handle
		 */
		public void handleError(Schema schema, SchemaException exception);
		
	}
	
	// ERROR-HANDLER IMPLEMENTATION
	private ErrorHandler handler;

	/**
	 * Sets the error handler. The error handler notifies the user about occurring internal errors.
	 * @param handler the error handler to use
	 */
	public void setErrorHandler(ErrorHandler handler)
	{
		// May be null, in which case notifyError drops every error, including property read
		// failures and failed template instantiations.
		this.handler = handler; 
	}
	
	/**
	 * Notifies the error handler about such exception. If no error handler has been set
	 * no notification will be done. 
	 * @param exception the exception about which will be notified
	 */
	public void notifyError(SchemaException exception)
	{
		if (handler != null) handler.handleError(this, exception);
	}
	
	// ******************************************************************************************
	// * Panel implementation
	// ******************************************************************************************
	
	protected void paintChildren(Graphics g)
	{
		// Shapes are painted antialiased but text antialiasing is switched off, and both previous
		// hints are put back afterwards so that painting done later with the same Graphics is not
		// affected.
		if (antialiasing)
		{
			Graphics2D g2 = (Graphics2D)g;
			Object old_aa = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
			Object old_text_aa = g2.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
			super.paintChildren(g);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, old_aa);
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, old_text_aa);
		}
		else super.paintChildren(g);
	}
	
	protected void paintComponent(Graphics g)
	{
		// Only the clip area is filled with the background color and super is not called, so the
		// pane is always opaque in the current background color.
		g.setColor(backgroundColor);
		Rectangle r = g.getClip().getBounds();
		g.fillRect(r.x, r.y, r.width, r.height);
	}
	
	public boolean isFocusable()
	{ return true; } 
	
	// ******************************************************************************************
	// * Viewport implementations
	// ******************************************************************************************
	
	public Dimension getPreferredScrollableViewportSize()
	{
		// Fixed size asked of an enclosing viewport; the pane's real extent comes from the
		// preferred size set by ensureIsNotSmaller and updateBounds.
		return new Dimension(600, 400);
	}
	
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) 
	{
		return 16;
    }
 
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) 
    {
    	// A block scroll moves one full visible width or height, e.g. a 600x400 view scrolls 400
    	// pixels vertically per block.
    	return (orientation == SwingConstants.HORIZONTAL)? visibleRect.width : visibleRect.height;
    }
	
	/**
	 * Neither dimension tracks the viewport, so a scroll pane scrolls over the preferred size
	 * instead of squeezing the pane.
	 */
	public boolean getScrollableTracksViewportHeight()
	{ return false; }
	
	public boolean getScrollableTracksViewportWidth()
	{ return false; }
	
	// ******************************************************************************************
	// * IMPLEMENTATION OF PROPERTIES
	// ******************************************************************************************

	private final DefaultProperties sharedProperties;
	/**
	 * delegateProperties holds the implementation properties given by the caller;
	 * sharedPropertiesRestricted wraps sharedProperties and is what getSharedProperties hands out,
	 * while getAccessibleSharedProperties returns the unwrapped set.
	 */
	private final Properties delegateProperties, sharedPropertiesRestricted;
	private final SchemaProject project;
	/**
	 * Collects both property adapters so dispose can release them together.
	 */
	private final Disposables disposables = new Disposables();
	
	public SchemaProject getProject()
	{ return project; }
	
	public DefaultSchema(SchemaProject project, Properties implementationProperties) 
	{	
		// Shared properties are created before the adapters below, which need them to exist.
		this.sharedProperties = new DefaultProperties(this);
		this.sharedPropertiesRestricted = new RestrictedProperties(sharedProperties, true, true, false);
		
		this.project = project;
		this.delegateProperties = implementationProperties;
		
		disposables.add(new SimplePropertiesAdapter(this, delegateProperties, new SimplePropertiesAdapter.Delegate()
		{ public void newPropertyValue(String property, boolean exists, Object value) { delegateProperties(delegateProperties, property, exists, value); } }));
		disposables.add(new SimplePropertiesAdapter(this, sharedProperties, new SimplePropertiesAdapter.Delegate()
		{ public void newPropertyValue(String property, boolean exists, Object value) { sharedProperties(sharedProperties, property, exists, value); } }));
		// A null property name means "load everything", reading initial values with their defaults
		// before any change event arrives.
		delegateProperties(implementationProperties, null, false, null);
		addMouseInputListener(template_mouseListener);
		
		initialize();
		// Install and uninstall follow the parent: container holds the parent currently installed
		// on, and the two are always changed as a pair.
		addAncestorListener(new AncestorListener() 
		{
			private void checkIfChanged() 
			{
				 // a schema being removed is no longer displayable, though its parent is still set
				 Container parent = isDisplayable()? getParent() : null;
				 if (parent != container)
	                {
					 if (container != null) uninstall();
					 container = parent;
					 if (container != null) install();
	                } 
			}
			public void ancestorAdded(AncestorEvent event)
			{checkIfChanged();}
			public void ancestorRemoved(AncestorEvent event)
			{checkIfChanged();}
			public void ancestorMoved(AncestorEvent event)
			{}
		});
	}
	
	/**
	 * Called with a null property once from the constructor, and with a property name by the
	 * adapter on each change; each branch refreshes only the affected field, and any cleared
	 * template outline restarts point collection.
	 */
	private void delegateProperties(Properties properties, String property, boolean exists, Object value)
	{
		try
		{
			if (property == null)
			{
				propertiesEditor = (Boolean)properties.getValue("propertiesEditor", Boolean.FALSE);
				antialiasing = (Boolean)properties.getValue("antialiasing", Boolean.FALSE);
				activeTemplate = (Template)properties.getValue("template", null);
				template_outlinePoints = null;
				repaint();
			}
			else if ("template".equals(property))
			{
				activeTemplate = exists? (Template)properties.getValue("template") : null;
				template_outlinePoints = null;
			}
			else if ("propertiesEditor".equals(property)) propertiesEditor = exists && (Boolean)properties.getValue("propertiesEditor");
			else if ("antialiasing".equals(property)) 
			{
				antialiasing = exists && (Boolean)properties.getValue("antialiasing");
				repaint();
			}
		}
		catch (SchemaException e) { notifyError(e); }		
	}
	
	/**
	 * Background color defaults to white when not yet set; any change, even of properties other
	 * than backgroundColor, ends in a repaint.
	 */
	private void sharedProperties(Properties properties, String property, boolean exists, Object value)
	{
		try
		{
			if (property == null)
			{
				backgroundColor = (Color)properties.getValue("backgroundColor", Color.white);
			}
			else if ("backgroundColor".equals(property)) backgroundColor = (Color)properties.getValue("backgroundColor");
		}
		catch (SchemaException e) { notifyError(e); }
		repaint();
	}
	
	/**
	 * The parent currently installed on, or null while the pane is not displayable.
	 */
	private Container container = null;
	
	private void install()
	{
		// Requires a parent; install and uninstall are called only in pairs from the ancestor
		// listener or from dispose.
		assert container != null;
		activeElementHandler.install();
		container.addComponentListener(ensureIsNotSmaller_listener);
		ensureIsNotSmaller(container);
		MouseFilter.setMouseFilterToComponent(DefaultSchema.this, createSchemaMouseFilter());
		// The template listener is added to the parent as well, so presses on the parent are also
		// passed to it.
		container.addMouseListener(template_mouseListener);
	}
	
	/**
	 * Removes exactly what install added; calling it without a parent breaks the assertion.
	 */
	public final void uninstall()
	{
		assert container != null;
		MouseFilter.removeMouseFilterFromComponent(DefaultSchema.this);
		activeElementHandler.uninstall();
		container.removeComponentListener(ensureIsNotSmaller_listener);
		container.removeMouseListener(template_mouseListener);
	}
	
	private final ComponentListener ensureIsNotSmaller_listener = new ComponentAdapter()
	{
		public void componentResized(ComponentEvent e)
		{ ensureIsNotSmaller(e.getComponent()); }
	};
	
	/**
	 * Grows the preferred size to cover the parent and raises max_right and max_down along with
	 * it, so later updateBounds calls compare against the parent size. Example: parent 800x600,
	 * pane 600x700 gives a preferred size of 800x700, with max_right 800 and max_down unchanged.
	 */
	private void ensureIsNotSmaller(Component c)
	{
		Dimension container_size = c.getSize();
		Dimension schema_size = getSize();
		if ((schema_size.width < container_size.width) || (schema_size.height < container_size.height))
		{
			if (container_size.width > schema_size.width)
			{
				schema_size.width = container_size.width;
				max_right = container_size.width;
			}
			if (container_size.height > schema_size.height)
			{
				schema_size.height = container_size.height;
				max_down = container_size.height;
			}
			setPreferredSize(schema_size);
			revalidate();
			repaint();
		}
	}
	
	// IMPLEMENTATION OF FIRING 'FOCUS CHANGED' EVENT
	private ActiveElementHandler activeElementHandler = new ActiveElementHandler();
	
	/**
	 * Turns permanent focus changes into delayed activation of the element whose component
	 * contains the focus owner, so a burst of focus changes produces one focusChanged
	 * notification.
	 */
	private class ActiveElementHandler implements PropertyChangeListener, Runnable 
	{
		private final Timeout delayer;
		
		public ActiveElementHandler()
		{
			delayer = new Timeout(100, this);
		}

		public void propertyChange(PropertyChangeEvent e) 
	    {
		    // Walks up from the focus owner until reaching this pane; child ends as the direct
		    // child of the pane, or null when the pane itself holds focus, which reports a null
		    // element.
		    Component c = KeyboardFocusManager.
		    	getCurrentKeyboardFocusManager().getPermanentFocusOwner();
		    if (c == null) return;
		    Component child = null;
		    while ((c != DefaultSchema.this) && (c != null))
		    {
		    	child = c; 
		    	c = c.getParent();
		    }
		    // Focus outside this pane is ignored.
		    if (c == null) return;
			fireActiveElement(child == null? null : components.get(child));
	    }
		
		public void install()
		{
			KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener("permanentFocusOwner", this);
		}
		
		public void uninstall()
		{
			KeyboardFocusManager.getCurrentKeyboardFocusManager().removePropertyChangeListener("permanentFocusOwner", this);
		}
		
		/**
		 * Runs when the delayer fires; it uses the last element recorded, so only the most recent
		 * focus change takes effect.
		 */
		public void run() 
		{
			assert !activation_lock;
			activeElement = lastTimeElementToActivate;
			fireFocusChanged();
		}
		
		private Element lastTimeElementToActivate = null;
		
		private void fireActiveElement(Element element)
		{ 
			// The element is recorded even while activation_lock is set, but the delayer is not
			// started then.
			lastTimeElementToActivate = element;
			if (activation_lock) return;
			delayer.start();
		}
	};
	
	// ACTIVATION OF ELEMENTS
	private boolean activation_lock = false;
	
	public void activateElement(Element e)
	{ setActiveElement(e); }
	
	/**
	 * activation_lock blocks re-entry and suppresses focus-driven activation until this one
	 * completes. An element with a component is first moved to the front of its layer, and the
	 * change is finished in a later event-queue task, so focus events raised by the move see the
	 * lock still set.
	 */
	private void setActiveElement(Element e)
	{
		if (activation_lock) return;
		if (activeElement == e) return;
		activation_lock = true;
		if (e != null)
		{
			JComponent c = e.getComponent();
			if (c != null)
			{
				setPosition(c, 0);
				SwingUtilities.invokeLater(new Runnable() 
				{ 
					public void run() 
					{
						// completes the activation after the pending events have been processed
						activeElement = e;
						activation_lock = false;
						fireFocusChanged();
					}
				});
			}
			else
			{
				activeElement = e;
				activation_lock = false;
				fireFocusChanged();
			}
		}
		else
		{
			activeElement = null;
			activation_lock = false;
			fireFocusChanged();
		}
	}
	
	// BOUNDS OF CHANGING COMPONENT
	private int max_right = 0;
	private int max_down = 0;
	
	/**
	 * Expands the component bounds by a 5-pixel margin on every side and grows the preferred size
	 * when the result passes the current maximum. Example: bounds (100,50,40,30) become
	 * (95,45,50,40), giving right 145 and down 85. The preferred size never shrinks here.
	 */
	private void updateBounds(Component c)
	{
		boolean change = false;
		Rectangle bounds = c.getBounds();
		bounds.x -= 5; bounds.y -= 5;
		bounds.width += 10; bounds.height += 10;
		int right = bounds.x + bounds.width;
		int down = bounds.y + bounds.height;
		
		if (right > max_right)
		{
			max_right = right;
			change = true;
		}
		
		if (down > max_down)
		{
			max_down = down;
			change = true;
		}
		
		if (change) 
		{
			setPreferredSize(new Dimension(max_right, max_down));
			revalidate();
			repaint();
		}
	}

	/** 
	 * Initialization
	 */
	 
    private void addMouseInputListener(MouseInputListener l)
     {
     	addMouseListener(l);
     	addMouseMotionListener(l);
     }
     
    public final void removeMouseInputListener(MouseInputListener l)
     {
     	removeMouseListener(l);
     	removeMouseMotionListener(l);
     }
    
     /**
      * Creates the three color properties with their defaults; a SchemaException here is treated
      * as impossible and only breaks the assertion.
      */
     public final void initialize()
     {
     	try { 	
     		sharedProperties.create("backgroundColor", Color.white, PropertyHandlers.colorPropertyHandler);
     		sharedProperties.create("foregroundColor", Color.black, PropertyHandlers.colorPropertyHandler);
     		sharedProperties.create("focusedColor", Color.blue, PropertyHandlers.colorPropertyHandler);
     	} 
     	catch (SchemaException e) { assert false; }
     }
    
	/** ******************************************************************************************<br>
	 * * IMPLEMENTATION OF SCHEMA INTERFACE<br>
	 * *******************************************************************************************<br>
	 */

	// 	SCHEMA: libraries
	
	private final Collection<SymbolLibrary> libraries = new ArrayList<SymbolLibrary>(3);
	
	/**
	 * Libraries are kept without duplicates, as judged by equals.
	 */
	private void addLibrary(SymbolLibrary lib)
	{ if (!libraries.contains(lib)) libraries.add(lib); }
	
	// SCHEMA: listeners
	
	private final Collection<SchemaListener> schemaListeners = new ArrayList<SchemaListener>();
	
	/**
	 * Each fire method iterates over a copy, so listeners may add or remove listeners while being
	 * notified.
	 */
	private void fireElementAdded(Element element)
	{
		for (SchemaListener listener : new ArrayList<SchemaListener>(schemaListeners)) 
			listener.elementAdded(this, element);
	}
	
	private void fireElementRemoved(Element element)
	{
		for (SchemaListener listener : new ArrayList<SchemaListener>(schemaListeners)) 
			listener.elementRemoved(this, element);
	}
	
	private void fireFocusChanged()
	{
		for (SchemaListener listener : new ArrayList<SchemaListener>(schemaListeners)) 
			listener.focusChanged(this);
	}
	
	private void fireSelectionChanged(Element element)
	{
		for (SchemaListener listener : new ArrayList<SchemaListener>(schemaListeners)) 
			listener.selectionChanged(this, element); 
	}
	
	private void fireInteractionModeChanged(InteractionMode before, InteractionMode now)
	{
		for (SchemaListener listener : new ArrayList<SchemaListener>(schemaListeners)) 
			listener.interactionModeChanged(this, before, now); 
	}
	
	// SCHEMA: properties

	public Properties getSharedProperties()
	{ return sharedPropertiesRestricted; }
	
	/**
	 * The unwrapped shared properties, unlike the restricted view from getSharedProperties.
	 */
	public Properties getAccessibleSharedProperties()
	{ return sharedProperties; }
	
	public void addSchemaListener(SchemaListener l)
	{ schemaListeners.add(l); }
	
	public void removeSchemaListener(SchemaListener l)
	{ schemaListeners.remove(l); }
	
	// SCHEMA: elements implementation
	
	private IdentityHashMap<Element, Component> elements = new IdentityHashMap<Element, Component>();
	private IdentityHashMap<Component, Element> components = new IdentityHashMap<Component, Element>();
	
	/**
	 * Returns the live key set of the element map, so it reflects later additions and removals.
	 */
	public Set<Element> getElements()
	{ return elements.keySet(); }
	
	private Element activeElement;
	
	public Element getActiveElement()
	{ return activeElement; }
	
	/**
	 * Rebuilds both maps with the requested expected size unless it is at most twice the current
	 * count. Example: with 10 elements, 15 returns at once and 25 rebuilds both maps.
	 */
	public void ensureCapacity(int number)
	{
		if (number <= (elements.size() * 2)) return;
		IdentityHashMap<Element, Component> oldElements = elements;
		elements = new IdentityHashMap<Element, Component>(number);
		elements.putAll(oldElements);
		IdentityHashMap<Component, Element> oldComponents = components;
		components = new IdentityHashMap<Component, Element>(number);
		components.putAll(oldComponents);
	}
	
	/**
	 * The element's component is placed in its preferred layer and becomes the key for reverse
	 * lookup by mouse and focus handling.
	 */
	public void addElement(Element elem)
	{
		addLibrary(elem.getLibrary());
		elements.put(elem, elem.getComponent());
		components.put(elem.getComponent(), elem);
		add(elem.getComponent(), new Integer(elem.getPreferredLayer()));
		fireElementAdded(elem);
	}
	
	public void removeElement(Element elem)
	{
		// Unknown elements are ignored, so a second removal does nothing.
		if (!elements.containsKey(elem)) return;
		Element removed = components.remove(elements.remove(elem));
		assert removed == elem;
		selectedElements.remove(elem);
		// The old bounds are repainted before the component is removed so its area is redrawn with
		// the background.
		repaint(elem.getComponent().getBounds());
		remove(elem.getComponent());
		fireElementRemoved(elem);
	}
	
	/**
	 * Any move or resize reported here can grow the preferred size through updateBounds.
	 */
	private final ComponentListener componentListener = new ComponentAdapter()
	{    
		 public void componentMoved(ComponentEvent e)
		{ updateBounds(e.getComponent()); }
		 
		 public void componentResized(ComponentEvent e)
		{ updateBounds(e.getComponent()); }
	};
	
	private final DescendantListener descendantListener = 
		new DescendantListener(this, new DescendantListener.ComponentDelegate(componentListener), false, true);
	
	/* SELECTION **********************************************************************************/
	
	private IdentityHashMap selectedElements = new IdentityHashMap();
	
	public boolean isElementSelected(Element e)
	{ return selectedElements.containsKey(e); }
	
	private void clearSelection()
	{
		int size = selectedElements.size();
		if (size == 0) return;
		
		// Listeners get the single element that was selected, or null when several were.
		Element old = (size == 1) ?
			(Element)selectedElements.keySet().iterator().next() :  
				null; // more elements, null means "multi-selection" 
		
		selectedElements.clear();
		fireSelectionChanged(old);
	}
	
	/**
	 * Leaves an existing selection untouched when e is already in it, which lets a right-click
	 * keep a multi-selection; otherwise e becomes the only selection, reported as e when nothing
	 * was selected before and as null otherwise.
	 */
	private void setSelectionIfNotSelected(Element e)
	{
		assert e != null;
		if (selectedElements.containsKey(e)) return;
		
		int size = selectedElements.size();
		Element old = (size == 1) ?
			(Element)selectedElements.keySet().iterator().next() :  
				null; // more elements, null means "multi-selection" 
		
		selectedElements.clear();
		if (e != old)
		{
			selectedElements.put(e, null);
			fireSelectionChanged(size == 0? e : null);
		}
	}
	
	/**
	 * Toggles e in or out of the selection and always reports e.
	 */
	private void switchSelection(Element e)
	{
		assert e != null;
		
		if (selectedElements.containsKey(e)) selectedElements.remove(e);
		else selectedElements.put(e, null);
		
		fireSelectionChanged(e);
	}
	
	/** *************************************************************************<br>
	 * ** Schema Mouse Filter Implementation<br>
	 */
	
	private MouseInputListener createSchemaMouseFilter()
	{
		return new MouseInputAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
        		// Right-button presses and clicks are consumed; only the release does the work.
        		if (SwingUtilities.isRightMouseButton(e))
        			e.consume(); 
        	} 
        
			public void mouseReleased(MouseEvent e)
			{
				Component comp = e.getComponent();
				Point p = e.getPoint();
				if (comp != DefaultSchema.this)
				{ 
					// Climbs to the pane's direct child while adding each offset, so p ends in
					// that child's coordinates. Example: a release at (3,4) in a subcomponent
					// placed at (10,20) inside the element's component gives (13,24).
					while (comp.getParent() != DefaultSchema.this)
					{
						p.x += comp.getX();
						p.y += comp.getY();
						comp = comp.getParent();
					}
				}
				
				Element elem = (comp != DefaultSchema.this)?
						components.get(comp) : null;		
				
				if (SwingUtilities.isRightMouseButton(e)) 
				{
					if (elem != null)
					{
						// Ctrl with the right button only toggles selection, with no popup.
						if ((e.getModifiersEx() & MouseEvent.CTRL_DOWN_MASK) ==
							MouseEvent.CTRL_DOWN_MASK)
						{
							switchSelection(elem);
						}
						else
						{
							setSelectionIfNotSelected(elem);
							setActiveElement(elem);
						
							// The popup offers removal, editing when the properties editor is
							// enabled, and a submenu of property names; labels also serve as
							// action commands.
							JPopupMenu popup = new JPopupMenu();
							ActionListener popupListener = createPopupListener();
							JMenuItem item = new JMenuItem(REMOVE_ELEMENT);
							item.addActionListener(popupListener);
							popup.add(item);
					
							if (propertiesEditor)
							{
								item = new JMenuItem(EDIT_ELEMENT);
								item.addActionListener(popupListener);
								popup.add(item);
							}
							
							popup.addSeparator();
							
							popup.add(getPropertiesMenuForElement(elem));
						
							popup.show(comp, p.x , p.y);
						}
					}
					else clearSelection();
					// Right releases on the pane are consumed whether or not an element was hit;
					// on empty space the selection is cleared first.
					e.consume();
				}
         	}	
			public void mouseClicked(MouseEvent e)
        	{
        		if (SwingUtilities.isRightMouseButton(e))
	        		e.consume(); 
	        }
		}; 		
	}
		
    private ActionListener createPopupListener()
    {
    	return new ActionListener()
    	{
			public void actionPerformed(ActionEvent e)
			{
				// Nothing from the popup acts in READONLY mode.
				if (getInteractionMode() == InteractionMode.READONLY) return;
				
				if (e.getActionCommand().equals(COPY_ELEMENT));
				// Editing also needs the properties editor to be enabled at the time of the
				// action, not only when the menu was built.
				if (e.getActionCommand().equals(EDIT_ELEMENT) && propertiesEditor) 
				{
					editSelectedElements();
				}
				if (e.getActionCommand().equals(REMOVE_ELEMENT))
				{
					removeSelectedElements();
				}
			}
    	};
    }
    
    private void editSelectedElements()
    {
    	Set set = selectedElements.keySet();
    	JFrame frame;
    	// The properties editor needs a JFrame owner; any other top-level ancestor raises a
    	// RuntimeException.
    	try { frame = (JFrame)getTopLevelAncestor(); }
    	catch (ClassCastException ex) 
		{ throw new RuntimeException("DefaultSchema must be put into JFrame"); }
    	PropertyEditor.startEditing(frame, (Element[])set.toArray(new Element[set.size()]));
    }
    
    private void removeSelectedElements()
    {
    	Set<Element> set = selectedElements.keySet();
    	// The snapshot is needed because removeElement also removes from selectedElements;
    	// clearing first leaves nothing selected once removal ends.
    	Element[] _elements = set.toArray(new Element[set.size()]);
    	selectedElements.clear();
    	
    	for (int i = _elements.length - 1; i>=0; i--)
    	{
	    	removeElement(_elements[i]);
    	}
    }
    
    // element properties to popup
    
    private JMenu getPropertiesMenuForElement(Element elem)
    {
    	// Lists only names that are concepts and not redundant; the items carry no listeners.
    	Properties properties = elem.getProperties();
    	Collection<String> names = properties.getNames();
    	
    	JMenu menu = new JMenu("Właściwości");
    	
    	try {
    	for (String name : names)
    		if (properties.isConcept(name) && !properties.isRedundant(name))
    			menu.add(new JMenuItem(name));
    	}
    	catch (SchemaException e) { notifyError(e); }
    	// On a SchemaException the error is reported and the menu built so far is still returned.
    	return menu;
    }

	/** *************************************************************************<br>
	 * ** BACKGROUND<br>
	 */
    
	private boolean propertiesEditor = false;
	private boolean antialiasing = false;
	 /**
	  * Null when no template is armed; set from the template property.
	  */
	 private Template activeTemplate = null;

	private static final String COPY_ELEMENT = "Kopiuj";
	private static final String EDIT_ELEMENT = "Edytuj";
	private static final String REMOVE_ELEMENT = "Usuń";

	private Color backgroundColor = Color.white;

/**
 * Registers the image resource pool once, when the class is loaded.
 */
static
{
	ResourceManager.addResourcePool(new SimpleImageResourcePool("torn/schema/images"));
}

/**
 * Starts as null, which counts as editable because only READONLY blocks mouse and popup actions.
 */
private InteractionMode interactionMode;
public InteractionMode getInteractionMode() 
{ return interactionMode; }
public void setInteractionMode(InteractionMode interactionMode)
{
	// Listeners are notified only on a real change; before may be null on the first assignment.
	if (this.interactionMode != interactionMode)
	{
		InteractionMode before = this.interactionMode;
		this.interactionMode = interactionMode;
		fireInteractionModeChanged(before, this.interactionMode);
	}
}

/** ***********************************<br>
 * * TEMPLATE IMPLEMENTATION<br>
 */

private Point[] template_outlinePoints = null;
/**
 * Counts outline points still to collect; the next free slot is length minus this value.
 */
private int template_left;

private final MouseInputListener template_mouseListener = new MouseInputAdapter()
{
	public void mousePressed(MouseEvent e)
	{
		// The press also requests focus for the pane, unless in READONLY mode.
		if (interactionMode == InteractionMode.READONLY) return;
				
		requestFocus();
		
		if (SwingUtilities.isLeftMouseButton(e) && (activeTemplate != null))
		{
			// A new outline array sized to the template's point count starts on the first press
			// after a reset. Example: a count of 3 fills slots 0, 1 and 2 on three presses and
			// instantiates on the third.
			if (template_outlinePoints == null) 
			{
				template_left = activeTemplate.getOutlinePointCount();
				template_outlinePoints = new Point[template_left];
			}
			// A two-point template is drawn by dragging: the press stores the start and the
			// release supplies the end.
			if (template_outlinePoints.length == 2) 
			{
				template_outlinePoints[0] = e.getPoint();
			}
			else
			{
				template_outlinePoints[template_outlinePoints.length-template_left] = e.getPoint();
				template_left--;
				if (template_left == 0)
				{
					try { 
						activeTemplate.instantiate(DefaultSchema.this, template_outlinePoints);
						// After instantiation the template property is set to null in the
						// implementation properties.
						delegateProperties.putValue("template", null);
					} 
					catch (SchemaException ex) { notifyError(ex); }
					template_outlinePoints = null;
				}
			}
		}
	}
	
	public void mouseReleased(MouseEvent e)
	{
		if (interactionMode == InteractionMode.READONLY) return;
		
		// Only a two-point outline is completed on release; longer outlines complete in
		// mousePressed.
		if (SwingUtilities.isLeftMouseButton(e) && (activeTemplate != null) && (template_outlinePoints != null))
			if (template_outlinePoints.length == 2) 
			{
				template_outlinePoints[1] = e.getPoint();
				try { 
					activeTemplate.instantiate(DefaultSchema.this, template_outlinePoints); 
					delegateProperties.putValue("template", null);
				} 
				catch (SchemaException ex) { notifyError(ex); }
			}
	}
};

/** *************************************************************************** */

public void dispose()
{
	// Uninstalls only when still attached, because uninstall asserts a parent.
	if (container != null) uninstall();
	descendantListener.dispose();
	disposables.disposeAll();
	
	removeAll();
	
	selectedElements.clear();		
	
	elements.clear();
	components.clear();

	libraries.clear();
	
	// The shared properties are disposed last, after the adapters watching them have been
	// released.
	sharedProperties.dispose();
	
	activeElement = null;
	template_outlinePoints = null;
}

}
