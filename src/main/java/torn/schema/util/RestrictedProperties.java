package torn.schema.util;

import java.util.Collection;

import torn.schema.Properties;
import torn.schema.PropertyHandler;
import torn.schema.SchemaException;
import torn.schema.event.PropertiesEvent;
import torn.schema.event.PropertiesListener;
import torn.util.ListenerList;

/**
 *  This class is a <code>Properties</code> proxy. It provides to
 *  define restricted properties for an underlying <code>Properties</code>
 *  instance. An instance of this class is in exactly as the original one --
 *  only certain operations with it (more precisely with
 *  the underlying <code>Properties</code>) are restricted.
 *  For each operation -- create, change and delete property --
 *  it's own restrictor can be specified. <code>RestrictedAction</code>
 *  is an interface specifying a method which takes a name of a property
 *  as its one argument tells the caller whether the operation can be
 *  allowed).
 */
 
public class RestrictedProperties implements Properties, PropertiesListener {
 
 /**
  * A restriction that gives the same answer for every property name. The two shared constants
  * below are its only instances.
  */
 private static class FixedRestrictedAction implements RestrictedAction {

  public FixedRestrictedAction(boolean allow) {
   this.allow = allow;
  }
  
  public boolean allowAction(String property) { return allow; }
  
  private final boolean allow;
  
 }//class FixedRestrictedAction

 /**
  *  A general interface defining a restriction of property-related action,
  *  such as creating, changing or deleting a property.
  *  Implementation of this method tells the invoker if the action is allowed.
  *  For more information read the class description.
  */
 
 public interface RestrictedAction {
  public boolean allowAction(String property);
 }
 
 /**
  *  This action class always allows actions (e.g. tells
  *  it is OK to create or destroy or change a property).
  */

 public static final RestrictedAction ALWAYS_ALLOW
 = new FixedRestrictedAction(true);

 /**
  *  This action class always denies actions. For details
  *  see description of {@link #ALWAYS_ALLOW}.
  */

 public static final RestrictedAction ALWAYS_DENY
 = new FixedRestrictedAction(false);
 
 /**
  * Maps a flag onto the shared constants, so the boolean constructor never creates new restriction
  * objects.
  */
 private static RestrictedAction getFixedAction(boolean allow) {
  return allow ? ALWAYS_ALLOW : ALWAYS_DENY;
 }
 
 /**
  *  Creates a <code>RestrictedProperties</code> proxy for a given property
  *  container and defines fixed restrictions for creating, modifying or
  *  deleting properties in the original container. Using this constructor
  *  is functionally equivalent to calling
  *  {@link #RestrictedProperties(Properties,torn.schema.util.RestrictedProperties.RestrictedAction,torn.schema.util.RestrictedProperties.RestrictedAction,torn.schema.util.RestrictedProperties.RestrictedAction)}
  *  with respectively {@link #ALWAYS_ALLOW} and {@link #ALWAYS_DENY}.
  *
  *  @param properties     a property container being restricted by this proxy
  *  @param canCreate      whether properties can be created
  *  @param canChange      whether properties can be modified
  *  @param canDelete      whether properties can be deleted
  */

 public RestrictedProperties(
  Properties properties, boolean canCreate, boolean canChange, boolean canDelete
 ) {
  this(
   properties,
   getFixedAction(canCreate), getFixedAction(canChange), getFixedAction(canDelete)
  );
 }
 
 /**
  *  Create a <code>RestrictedProperties</code> proxy for a given property
  *  container and defines restrictions (a <code>RestrictedAction</code>)
  *  for creating, modifying or deleting properties in the parent container.
  *
  *  @param properties     a property container being restricted by this proxy
  *  @param createRestriction a restriction for creating properties
  *                        (a <code>RestrictedAction</code>)
  *  @param changeRestriction a restriction for changing (modifying) properties
  *                        (a <code>RestrictedAction</code>)
  *  @param deleteRestriction a restriction for deleting properties
  *                        (a <code>RestrictedAction</code>)
  *  @see RestrictedAction
  */
 
 public RestrictedProperties(
  Properties properties,
  RestrictedAction createRestriction,
  RestrictedAction changeRestriction,
  RestrictedAction deleteRestriction
 ) {
  // Restrictions are consulted on every call, so a RestrictedAction may change its answer over
  // time.
  this.properties = properties;
  this.createRestriction = createRestriction;
  this.changeRestriction = changeRestriction;
  this.deleteRestriction = deleteRestriction;
 }
 
 private final Properties properties;
 private final RestrictedAction createRestriction;
 private final RestrictedAction changeRestriction;
 private final RestrictedAction deleteRestriction;

////////////////////////////////////////////////////////////////////////////////

 public void propertyChanged(PropertiesEvent e) {
  // Events from the underlying container are passed on as they are, so their source stays the
  // underlying instance, not this proxy.
  listeners.dispatchEvent(SchemaUtils.propertiesEventDispatcher, e);
 }

 public void propertyAdded(PropertiesEvent e) {
  listeners.dispatchEvent(SchemaUtils.propertiesEventDispatcher, e);
 }

 public void propertyRemoved(PropertiesEvent e) {
  listeners.dispatchEvent(SchemaUtils.propertiesEventDispatcher, e);
 }

 public void propertiesChanged(PropertiesEvent e) {
  listeners.dispatchEvent(SchemaUtils.propertiesEventDispatcher, e);
 }

 private final ListenerList listeners = new ListenerList();

 public void addPropertiesListener(PropertiesListener l) {
  // The proxy subscribes to the underlying container only while it has listeners of its own. The
  // first added listener subscribes it and removing the last one unsubscribes it.
  if (listeners.isEmpty()) properties.addPropertiesListener(this);
  listeners.add(l);
 }

 public void removePropertiesListener(PropertiesListener l) {
  listeners.remove(l);
  // This runs after every removal, including removal of a listener that was never added.
  if (listeners.isEmpty()) properties.removePropertiesListener(this);
 }
 
////////////////////////////////////////////////////////////////////////////////

 public Object getSource() {
  return properties.getSource();
 }

 public PropertyHandler getHandler(String property)
 throws SchemaException {
  return properties.getHandler(property);
 }
 
 public Object getValue(String property) throws SchemaException {
  return properties.getValue(property);
 }

 public Object getValue(String property, Object defaultValue)
 throws SchemaException {
  return properties.getValue(property, defaultValue);
 }

 public Collection getNames() { return properties.getNames(); }

 public boolean containsProperty(String property) {
  return properties.containsProperty(property);
 }

 public boolean isRedundant(String property) throws SchemaException {
  return properties.isRedundant(property);
 }

 public boolean isConcept(String property) throws SchemaException {
  return true;
 }

 public void completeChanges() throws SchemaException {
  properties.completeChanges();
 }

 public boolean isChanging() {
  return properties.isChanging();
 }
 
////////////////////////////////////////////////////////////////////////////////

 public void create(String property, Object value, PropertyHandler handler)
 throws SchemaException {
  // The check runs before delegation, so a denied create never reaches the underlying container.
  // The resulting SchemaException names this proxy and the property.
  if (!createRestriction.allowAction(property)) {
   throw SchemaException.noRights("CREATE_PROPERTY", this, property);
  }
  properties.create(property, value, handler);
 }

 public void putValue(String property, Object value) throws SchemaException {
  // A denied change never reaches the underlying container.
  if (!changeRestriction.allowAction(property)) {
   throw SchemaException.noRights("CHANGE_PROPERTY", this, property);
  }
  properties.putValue(property, value);
 }

 public void delete(String property, Object value) throws SchemaException {
  // A denied delete never reaches the underlying container.
  if (!deleteRestriction.allowAction(property)) {
   throw SchemaException.noRights("DELETE_PROPERTY", this, property);
  }
  properties.delete(property, value);
 }
 
////////////////////////////////////////////////////////////////////////////////

}
//RestrictedProperties
