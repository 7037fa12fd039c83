/*
 * Listens to one Properties source and turns each event into a single newPropertyValue call on a
 * delegate, re-reading the current value for additions and changes. Registration happens in the
 * constructor and is undone by dispose.
 */
package torn.schema.util;

import torn.schema.Properties;
import torn.schema.Schema;
import torn.schema.SchemaException;
import torn.schema.event.PropertiesEvent;
import torn.schema.event.PropertiesListener;
import torn.util.Disposable;

/**
 *  An instance of this class observes for changes in a specified
 *  collection of <code>Properties</code> and notifies a
 *  <code>Delegate</code> of them. Unlike
 *  {@link SimplePropertiesAdapter2}, an instance of this class
 *  offers parametrized notifications.
 */
 
public class SimplePropertiesAdapter implements PropertiesListener, Disposable {

 /**
  * defined is false with a null value when a property is removed, and property is also null when
  * the whole set changed.
  */
 public interface Delegate {
  public void newPropertyValue(String property, boolean defined, Object value);
 }
 
 private final Schema schema;
 private Properties properties;
 private Delegate delegate;
 
 public SimplePropertiesAdapter(
  Schema schema, Properties properties, Delegate delegate
 ) {
  this.schema = schema;
  this.properties = properties;
  this.delegate = delegate;
  properties.addPropertiesListener(this);
 }//SimplePropertiesAdapter()
 
 /**
  * Clears both fields, so no events may arrive afterwards and dispose must not run twice.
  */
 public void dispose() {
  properties.removePropertiesListener(this);
  properties = null;
  delegate = null;
 }
 
 ////////////////////////////////////////////////////////////////////////////
 
 public void propertyChanged(PropertiesEvent e) {
  String property = e.getProperty();
  try {
   // The value comes from the source, not the event; a SchemaException goes to the schema and the
   // delegate is skipped.
   delegate.newPropertyValue(property, true, properties.getValue(property));
  }
  catch (SchemaException ex) { schema.notifyError(ex); }
 }
 
 public void propertyAdded(PropertiesEvent e) {
  String property = e.getProperty();
  try {
   delegate.newPropertyValue(property, true, properties.getValue(property));
  }
  catch (SchemaException ex) { schema.notifyError(ex); }
 }

 public void propertyRemoved(PropertiesEvent e) {
  delegate.newPropertyValue(e.getProperty(), false, null);
 }
 
 public void propertiesChanged(PropertiesEvent e) {
  delegate.newPropertyValue(null, false, null);
 }
 
 ////////////////////////////////////////////////////////////////////////////
  
}
//SimplePropertiesAdapter
