/*
 * Keeps properties in two hash maps keyed by name, one for values and one for handlers, and fires
 * added, changed or removed events as entries are created, replaced or deleted. Whether a property
 * exists is judged by the values map. isChanging always returns false, so every mutation
 * dispatches its event at once. dispose empties both maps without firing anything.
 */
package torn.schema.util;

import java.util.Collection;
import java.util.HashMap;

import torn.schema.PropertyHandler;
import torn.schema.SchemaException;
import torn.util.Disposable;

public class DefaultProperties extends AbstractProperties
							   implements Disposable
{
	private final HashMap handlers = new HashMap(10);
	private final HashMap values 	= new HashMap(10);

	public DefaultProperties(Object _source)
	{
		super(_source);
	}

	public Collection getNames()
	{
		// Returns the map's live key view, so it reflects later creates and deletes.
		return values.keySet();
	}

	public final PropertyHandler getHandler(String name)
		throws SchemaException
	{
		if (handlers.containsKey(name)) return (PropertyHandler)handlers.get(name);
		else throw SchemaException.propertyDoesNotExist(this,name);
	}

	public final Object getValue(String name) throws SchemaException
	{
		if (values.containsKey(name)) return values.get(name);
		else throw SchemaException.propertyDoesNotExist(this,name);
	}

	public boolean containsProperty(String name)
	{
		return values.containsKey(name);
	}

	public boolean isRedundant(String name)
	{
		return false;
	}

	public boolean isConcept(String name)
	{
		return true;
	}

	public boolean isChanging()
	{
		return false;
	}

	public void create(String name,Object value,PropertyHandler handler)
		throws SchemaException
	{
		// A duplicate name throws before either map is touched, leaving the old handler and value
		// in place.
		if (values.containsKey(name)) throw
			SchemaException.propertyAlreadyExists(this,name);

		handlers.put(name,handler);
		values.put(name,value);

		firePropertyAdded(name);
	}

	public void putValue(String name,Object value)
		throws SchemaException
	{
		if (!values.containsKey(name)) throw
			SchemaException.propertyDoesNotExist(this,name);

		Object oldValue = getValue(name);
		values.put(name,value);

		// Compares references, not equals: storing an equal but distinct object still fires, while
		// storing the same instance again stays silent.
		if (oldValue != value) firePropertyChanged(name);
	}

	public void delete(String name,Object value)
		throws SchemaException
	{
		if (!values.containsKey(name)) throw
			SchemaException.propertyDoesNotExist(this,name);

		handlers.remove(name);
		values.remove(name);

		firePropertyRemoved(name);
	}

	@Override
	protected void validateProperties()
		throws SchemaException
	{
	}

	public void dispose()
	{
		handlers.clear();
		values.clear();
	}
}

/* DefaultProperties.java */
