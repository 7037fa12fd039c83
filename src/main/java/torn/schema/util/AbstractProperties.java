/*
 * Base for property sets that hold listeners and turn property changes into PropertiesEvent
 * objects stamped with one shared source. Subclasses supply the storage, isChanging and
 * validateProperties. While isChanging returns true, every fire method returns without dispatching
 * anything. completeChanges validates before it announces a bulk change.
 */
package torn.schema.util;

import torn.schema.Properties;
import torn.schema.SchemaException;
import torn.schema.event.PropertiesEvent;
import torn.schema.event.PropertiesListener;
import torn.util.ListenerList;

public abstract class AbstractProperties implements Properties
{
	private final Object source;

	public Object getSource()
	{
		return source;
	}

	protected AbstractProperties(Object _source)
	{
		// A null source falls back to this object, so events never carry a null source.
		source = _source != null ? _source : this;
	}	

	public Object getValue(String name,Object defaultValue)
	throws SchemaException
	{
		// Asks containsProperty first, so a missing name yields defaultValue instead of the
		// exception the one-argument getValue may throw.
		if (containsProperty(name)) return getValue(name);
		else return defaultValue;
	}

	private final ListenerList listeners = new ListenerList();

	public final void addPropertiesListener(PropertiesListener pl)
	{
		listeners.add(pl);
	}

	public final void removePropertiesListener(PropertiesListener pl)
	{
		listeners.remove(pl);
	}

	public void firePropertyChanged(String propertyName)
	{
		if (isChanging()) return;

		// The fire methods differ only in the event id (1 to 4) and whether a property name is
		// passed; the bulk change passes null.
		listeners.dispatchEvent(
			SchemaUtils.propertiesEventDispatcher,
			new PropertiesEvent(source, 1,
				propertyName)
		);
	}

	public void firePropertyAdded(String propertyName)
	{
		if (isChanging()) return;
		
		listeners.dispatchEvent(
			SchemaUtils.propertiesEventDispatcher,
			new PropertiesEvent(source, 2,
				propertyName)
		);
	}

	public void firePropertyRemoved(String propertyName)
	{
		if (isChanging()) return;

		listeners.dispatchEvent(
			SchemaUtils.propertiesEventDispatcher,
			new PropertiesEvent(source, 3,
				propertyName)
		);
	}

	public void firePropertiesChanged()
	{
		if (isChanging()) return;

		listeners.dispatchEvent(
			SchemaUtils.propertiesEventDispatcher,
			new PropertiesEvent(source, 4,
				null)
		);
	}

	public void firePropertiesEvent(PropertiesEvent e)
	{
		if (isChanging()) return;

		Object o = e.getSource();
		assert(o != source);

		// Re-issues a forwarded event with this object's source while keeping its id and property,
		// so listeners here see this source as the origin.
		listeners.dispatchEvent(
			SchemaUtils.propertiesEventDispatcher,
			o == source ? e :
				new PropertiesEvent(source, e.getID(), e.getProperty())
		);
	}

    public void completeChanges()
		 throws SchemaException
    {
    	// Validation runs first; if it throws, no change event is fired.
    	validateProperties();
    	firePropertiesChanged();
    }

	protected abstract void validateProperties()
		 throws SchemaException;
}

/* AbstractProperties.java */
