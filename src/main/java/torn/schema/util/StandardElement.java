package torn.schema.util;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventListener;
import java.util.EventObject;

import javax.swing.JComponent;

import torn.dynamic.MethodInvocation;
import torn.schema.AbstractElement;
import torn.schema.Element;
import torn.schema.PropertiesHierarchy;
import torn.schema.PropertyHandler;
import torn.schema.Schema;
import torn.schema.SchemaException;
import torn.schema.SymbolLibrary;
import torn.schema.event.SchemaAdapter;
import torn.schema.event.SchemaListener;
import torn.util.Disposables;
import torn.util.EventDispatcher;
import torn.util.ListenerList;
import torn.util.Timeout;

/**
 *  This class (and other classes in <code>torn.schema.util</code>) try
 *  to provide comfortable means for creating diagram elements.
 *  Whenever possible, and this concerns and should concern all classes
 *  derived from this class, properties should be registered using
 *  {@link #registerProperty(String,PropertyHandler,Class,boolean)}
 *  (or a version with explicit getter and setter names).
 */
 
public abstract class StandardElement
extends AbstractElement implements SchemaConstants, SchemaListener {
 
////////////////////////////////////////////////////////////////////////////////

 protected final Schema schema;
 protected final SymbolLibrary library;
 protected final JComponent control;
 
 protected abstract JComponent createWrappedComponent()
 throws SchemaException;

 public SymbolLibrary getLibrary() { return library; }
 public JComponent getComponent() { return control; }

 /**
  *  The elements overlap in the diagram. The number returned by this object
  *  reflects its integer preference of being on the top of other elements.
  *  Elements with highest layer are displayed ON TOP OF other elements.
  */
 
 public int getPreferredLayer() {
  return 19;
 }
 
 protected final Disposables disposables = new Disposables();
 
 /**
  *  Is used to Initialize instances
  *  @param library a symbol library associated with this element
  *  @param schema the schema to which this element belongs
  *  @throws SchemaException if initialization failed
  */

 public StandardElement(SymbolLibrary library, Schema schema)
 throws SchemaException {
  this.schema = schema;
  this.library = library;
  
  // createWrappedComponent runs inside this constructor, before subclass field initializers.
  // Implementations can rely on schema and library, but not on their own fields.
  control = createWrappedComponent();
  // mouseListener is already set here, because instance field initializers run before the
  // constructor body.
  control.addMouseListener(mouseListener);
  schema.addSchemaListener(this);
  
  // Repaints the control whenever any shared schema property changes. The adapter is disposed
  // together with the element.
  disposables.add(
   new SimplePropertiesAdapter2(
    schema.getSharedProperties(), new MethodInvocation(control, "repaint", new Class[0])
   )
  );
  
  // tracks the mouse over all descendant components as well
  disposables.add(
   new DescendantListener(
    control, new DescendantListener.Delegate() {
     public void installToComponent(Component c) {
      c.addMouseListener(mouseListener);
     }
     public void uninstallFromComponent(Component c) {
      c.removeMouseListener(mouseListener);
     }
    }, true
   )
  );
 }

 /**
  * Called when this element is removed from its schema. It does nothing by default.
  */
 protected void close() {}
 
 public void dispose() {
  // elementUnderMouse is static, so a disposed element would otherwise stay referenced there.
  if (elementUnderMouse == this) elementUnderMouse = null;
  schema.removeSchemaListener(this);
  // groupListener is registered only while group is non-null, so it is removed only in that case.
  if (group != null) {
   schema.removeSchemaListener(groupListener);
   group.clear();
  }
  disposables.disposeAll();
 }

 public Schema getSchema() { return schema; }

 public boolean isReadonly() {
  return schema.getInteractionMode() == InteractionMode.READONLY;
 }
 
 public boolean isChanging() {
  return schema.getInteractionMode() == InteractionMode.MASSIVE_CHANGES;
 }

////////////////////////////////////////////////////////////////////////////////
// SchemaListener implementation

 public final void elementAdded(Schema schema, Element element) {}
 
 public final void elementRemoved(Schema schema, Element element) {
  // Only the removal of this element itself triggers close.
  if (element == this) close();
 }
 
 public final void focusChanged(Schema schema) {
  // The element is highlighted while it is under the mouse, active or selected. Any one of these
  // is enough.
  highlight(
   elementUnderMouse == this ||
   schema.getActiveElement() == this || schema.isElementSelected(this)
  );
 }
 
 public final void selectionChanged(Schema schema, Element element) {
  highlight(
   elementUnderMouse == this ||
   schema.getActiveElement() == this || schema.isElementSelected(this)
  );
 }
 
 public void interactionModeChanged(
  Schema schema, InteractionMode before, InteractionMode now
 ) {
  // Leaving bulk-change mode completes pending changes. Errors are reported to the schema, because
  // listener methods cannot throw them.
  if (before == InteractionMode.MASSIVE_CHANGES && now != InteractionMode.MASSIVE_CHANGES) {
   try {
    completeChanges();
   }
   catch (SchemaException e) { schema.notifyError(e); }
  }
 }

////////////////////////////////////////////////////////////////////////////////
// Highlight support

 private static StandardElement elementUnderMouse = null;

 /**
  * There is one element under the mouse across all schemas. The element that loses the mouse stays
  * highlighted only if it is still active or selected.
  */
 private static void setElementUnderMouse(StandardElement e) {
  if (elementUnderMouse == e) return;
  if (elementUnderMouse != null) {
   elementUnderMouse.highlight(
    elementUnderMouse.schema.getActiveElement() == elementUnderMouse ||
    elementUnderMouse.schema.isElementSelected(elementUnderMouse)
   );
  }  
  elementUnderMouse = e;
  if (elementUnderMouse != null) elementUnderMouse.highlight(true);
 }//setElementUnderMouse()
 
 /**
  * Clearing is delayed after the mouse leaves. A mouseEntered on any element or descendant stops
  * the timer, so moving between a component and its children causes no flicker. All elements share
  * this one timer.
  */
 private static final Timeout timeout = new Timeout(
  200, new Runnable() {
   public void run() {
    setElementUnderMouse(null);
   }
  }
 );
 
 private final MouseListener mouseListener = new MouseAdapter() {
  @Override public void mouseEntered(MouseEvent e) {
   timeout.stop();
   setElementUnderMouse(StandardElement.this);
  }
  @Override public void mouseExited(MouseEvent e) { timeout.start(); }
 };
 
 private void highlight(boolean on) {
  // The repaint and listener notification happen only on an actual change.
  if (on == highlight) return;
  highlight = on;
  fireHighlightChanged();
 }

 private boolean highlight = false;

 public final boolean isHighlighted() { return highlight; }

 public interface HighlightListener extends EventListener {
  public void highlightChanged(HighlightEvent e);
 }//HighlightListener

 public static final class HighlightEvent extends EventObject {
  private final boolean highlight;
  public HighlightEvent(Element source, boolean highlight) {
   super(source);
   this.highlight = highlight;
  }
  public final boolean isHighlighted() { return highlight; }
 }//HighlightEvent

 private final ListenerList highlight_listeners = new ListenerList();

 public final void addHighlightListener(HighlightListener l) {
  highlight_listeners.add(l);
 }

 public final void removeHighlightListener(HighlightListener l) {
  highlight_listeners.remove(l);
 }

 protected void fireHighlightChanged() {
  // Repaints first, then gives each listener a new event carrying the current state.
  control.repaint();
  highlight_listeners.dispatchEvent(
   highlightEventDispatcher, new HighlightEvent(this, highlight)
  );
 }

 private static final EventDispatcher highlightEventDispatcher = new EventDispatcher() {
  public void dispatchEvent(Object _listener, EventObject _event) {
   ((HighlightListener) _listener).highlightChanged((HighlightEvent) _event);
  }
 };

////////////////////////////////////////////////////////////////////////////////
// Group support

 private ArrayList group = null;

 /**
  *  Adds another item to group -- if this item is removed
  *  from schema; all items that are part of the group
  *  will be removed from this schema as well.
  */

 protected final void addToGroup(Element e) {
  if (group == null) {
   // The group listener is added with the first member and removed with the last member in
   // removeFromGroup.
   group = new ArrayList(3);
   schema.addSchemaListener(groupListener);
  }
  group.add(e);
 }//addToGroup()

 /**
  *  Removes element from group.
  */
 
 protected final void removeFromGroup(Element e) {
  if (group == null) return;
  group.remove(e);
  if (group.size() == 0) {
   schema.removeSchemaListener(groupListener);
   group = null;
  }
 }//removeFromGroup()

 private final SchemaListener groupListener = new SchemaAdapter() {
  public void elementRemoved(Schema s, Element e) {
   // Removing any member of the group also removes this element.
   if (group.contains(e)) schema.removeElement(StandardElement.this);
  }
 };

////////////////////////////////////////////////////////////////////////////////
// Properties support

 private static final PropertiesHierarchy
  propertiesHierarchy = new PropertiesHierarchy(StandardElement.class);

 static {
  // The bounds property uses getBounds and setBounds, which are declared on StandardElement
  // itself.
  registerProperty("bounds", PropertyHandlers.rectanglePropertyHandler, StandardElement.class, false);
 }

 /**
  *  Often methods 'get' and 'set' are used to get or set an instance's property.
  *  For example: a property named 'bounds' would have it's methods named
  *  getBounds()/setBounds(Rectangle rect). In this case a property might
  *  be registered using this method with only 4 parameters; if, however, naming
  *  of property methods differs from this two-methods model, then the method with
  *  six parameters should be called.
  *  The property name cannot be null and the class object, too. Also
  *  property name's length cannot be equal to zero or otherwise an
  *  IllegalArgumentException is thrown. Also note that for every property there
  *  must be a pair of methods: set and get or otherwise a RuntimeException is thrown.
  *
  *  @param property property name
  *  @param handler property handler
  *  @param descendant descendant class on which properties are created
  *  @param concept whether this property defines concept attribute
  */
 
 protected static void registerProperty(
  String property, PropertyHandler handler, Class descendant, boolean concept
 ) {
  if (property == null || property.length() == 0 || descendant == null) {
   throw new IllegalArgumentException();
  }

  // The capacity fits either three-letter prefix. For example, "bounds" gives getBounds/setBounds,
  // and "visible" with booleanPropertyHandler gives isVisible/setVisible.
  StringBuffer buffer = new StringBuffer(property.length() + 3);
  String getterMethod, setterMethod;

  // The handler is compared by identity, so only this exact handler gets an "is" getter.
  if (handler == PropertyHandlers.booleanPropertyHandler) {
   buffer.append("is").append(property);
   buffer.setCharAt(2, Character.toUpperCase(buffer.charAt(2)));
   getterMethod = buffer.toString();
   // Replaces the two-letter "is" with the three-letter "set", keeping the capitalised name.
   buffer.delete(0, 2);
   buffer.insert(0, "set");
   setterMethod = buffer.toString();
  }
  else {
   buffer.append("get").append(property);
   buffer.setCharAt(3, Character.toUpperCase(buffer.charAt(3)));
   getterMethod = buffer.toString();
   // "get" and "set" differ only in their first letter.
   buffer.setCharAt(0, 's');
   setterMethod = buffer.toString();
  }

  registerProperty(property, handler, descendant, getterMethod, setterMethod, concept);
 }

 private static boolean empty(String string) {
  return string == null || string.length() == 0;
 }

 /**
  *  Registers property for a given descendant of <code>Element</code>
  *  and for given handler. This method works like
  *  {@link #registerProperty(String,PropertyHandler,Class,boolean)}
  *  all details about getter and setter method, as well as about descendant
  *  class, apply for this method.
  */
 
 protected static void registerProperty(
  String property, PropertyHandler handler, Class descendant,
  String getterMethod, String setterMethod, boolean concept
 ) {
  if (
   empty(property) || handler == null || descendant == null ||
   empty(getterMethod) || empty(setterMethod)
  ) {
   throw new IllegalArgumentException();
  }

  // Only methods declared in descendant itself are searched, not inherited ones, so both accessors
  // must be declared in that class. Overloads that share an accessor name are rejected.
  Method[] methods = descendant.getDeclaredMethods();
  int getterIndex = -1, setterIndex = -1;

  for (int i = 0; i < methods.length; i++) {
   String name = methods[i].getName();
   if (name.equals(getterMethod)) {
    if (getterIndex != -1) {
     throw new RuntimeException(
      "More than one method in class " + descendant + " named " + getterMethod
     );
    }
    getterIndex = i;
    if (setterIndex != -1) break;
   }
   if (name.equals(setterMethod)) {
    if (setterIndex != -1) {
     throw new RuntimeException(
      "More than one method in class " + descendant + " named " + setterMethod
     );
    }
    setterIndex = i;
    if (getterIndex != -1) break;
   }//if
  }//for

  if (getterIndex == -1) {
   throw new RuntimeException("No method found in class " + descendant + " named " + getterMethod);
  }
  if (setterIndex == -1) {
   throw new RuntimeException("No method found in class " + descendant + " named " + setterMethod);
  }

  propertiesHierarchy.registerProperty(
   property, descendant, handler, methods[getterIndex], methods[setterIndex], concept
  );
 }

 public void setBounds(Rectangle value) { control.setBounds(value); }
 public Object getBounds() { return control.getBounds(); }

 public final Collection getNames() {
  return propertiesHierarchy.getProperties(getClass());
 }

 public final boolean containsProperty(String property) {
  return propertiesHierarchy.getProperties(getClass()).contains(property);
 }

 public final PropertyHandler getHandler(String property)
 throws SchemaException {
  PropertyHandler handler = propertiesHierarchy.getHandler(property, getClass());
  // An unregistered property raises SchemaException instead of returning null.
  if (handler == null) throw SchemaException.propertyDoesNotExist(this, property);
  return handler;
 }

 public final Object getValue(String property) throws SchemaException {
  Method invocation = propertiesHierarchy.getGetter(property, getClass());
  if (invocation == null) throw SchemaException.propertyDoesNotExist(this, property);
  // Unwraps the reflection exception so that SchemaException and unchecked exceptions thrown by
  // the getter propagate as they are. Other checked exceptions are wrapped in RuntimeException.
  try { return invocation.invoke(this); }
  catch (InvocationTargetException e) {
   Throwable nested = e.getTargetException();
   if (nested instanceof SchemaException) throw (SchemaException) nested;
   if (nested instanceof RuntimeException) throw (RuntimeException) nested;
   throw new RuntimeException(nested);
  }
  catch (IllegalAccessException e) { throw new RuntimeException(e); }
 }

 private static final Object[] args = new Object[1];
 
 public final void putValue(String property, Object value) throws SchemaException {
  Method invocation = propertiesHierarchy.getSetter(property, getClass());
  if (invocation == null) throw SchemaException.propertyDoesNotExist(this, property);
  try {
   args[0] = value;
   // The value must fit the setter's parameter type, or Method.invoke throws
   // IllegalArgumentException.
   invocation.invoke(this, args);
  }
  catch (InvocationTargetException e) {
   Throwable nested = e.getTargetException();
   if (nested instanceof SchemaException) throw (SchemaException) nested;
   if (nested instanceof RuntimeException) throw (RuntimeException) nested;
   throw new RuntimeException(nested);
  }
  catch (IllegalAccessException e) { throw new RuntimeException(e); }
 }

 /**
  *  Returns <strong>false</strong> for all properties -- this version
  *  should be overriden in subclasses of StandardElement if certain
  *  properties should be considered "redundant".
  *  @see Element#isRedundant(String)
  */

 public boolean isRedundant(String property) throws SchemaException {
  return false;
 }

 /**
  *  Returns concept status of a given properties -- refer to
  *  {@link #registerProperty(String,PropertyHandler,Class,boolean)}.
  */

 public boolean isConcept(String property) throws SchemaException {
  Boolean concept = propertiesHierarchy.isConcept(property, getClass());
  // An unregistered property raises SchemaException instead of returning false.
  if (concept == null) throw SchemaException.propertyDoesNotExist(this, property);
  return concept.booleanValue();
 }

////////////////////////////////////////////////////////////////////////////////

}
//StandardElement
