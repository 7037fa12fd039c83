package torn.schema.util;

import torn.dynamic.MethodInvocation;
import torn.schema.Properties;
import torn.schema.event.PropertiesEvent;
import torn.schema.event.PropertiesListener;
import torn.util.Disposable;

/**
 *  An instance of this class observes a given properties source and invokes
 *  specified method on a specified "target" instance every time
 *  a property is changed (this class implements {@link PropertiesListener}).
 */
 
public class SimplePropertiesAdapter2 implements PropertiesListener, Disposable {
 
 private Properties properties;
 private MethodInvocation invocation;
 
 /**
  *  Creates a new properties adapter to observe given properties source.
  *  Every time a property changes (is connected, disconnected or modified)
  *  the method named <code>methodName</code> on
  *  <code>invocationTarget</code> is invoked.
  *  @param properties  a properties source to be observed
  *  @param invocationTarget a target of the notification
  *  @param methodName  name of the method to be invoked when
  *                     property is changed -- this method
  *                     cannot receive any arguments
  */

 public SimplePropertiesAdapter2(
  Properties properties, Object invocationTarget, String methodName
 ) {
  // The named method on the target must take no arguments.
  this(properties, new MethodInvocation(invocationTarget, methodName));
 }

 /**
  *  Create a new properties adapter for given <code>MethodInvocation</code>,
  *  which is invoked with no arguments.
  */

 public SimplePropertiesAdapter2(
  Properties properties, MethodInvocation invocation
 ) {
  this.properties = properties;
  this.invocation = invocation;
  // Listens from construction until dispose.
  properties.addPropertiesListener(this);
 }

 /**
  * Unsubscribes and drops both references so the target is no longer held. The fields are then
  * null, so the adapter cannot be reattached.
  */
 public void dispose() {
  properties.removePropertiesListener(this);
  properties = null;
  invocation = null;
 }

////////////////////////////////////////////////////////////////////////////////
 
 public void propertyChanged(PropertiesEvent e) { invocation.invoke(); }
  
 /**
  * Every kind of event, including propertyChanged, triggers the same no-argument call. Neither the
  * event nor the affected property is passed on.
  */
 public void propertyAdded(PropertiesEvent e) { invocation.invoke(); }
  
 public void propertyRemoved(PropertiesEvent e) { invocation.invoke(); }

 public void propertiesChanged(PropertiesEvent e) { invocation.invoke(); }

////////////////////////////////////////////////////////////////////////////////

}
