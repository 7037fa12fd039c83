/*
 * Named properties of a source object, each with a PropertyHandler for text conversion. Every
 * read, write, create or delete may throw SchemaException, and listeners are told of changes
 * through PropertiesEvent.
 */
package torn.schema;

import java.util.Collection;

import torn.schema.event.PropertiesListener;

/**
 * A container of named properties, each with its handler.
 */
public interface Properties {
	public Object getSource();

	public Collection<String> getNames();

	public boolean containsProperty(String name);

	public PropertyHandler getHandler(String name) throws SchemaException;

	public Object getValue(String name) throws SchemaException;

	public Object getValue(String name, Object defaultValue) throws SchemaException;

	public void putValue(String name, Object value) throws SchemaException;

	/**
	 * Takes the initial value and handler together; SchemaExample creates "template" this way with
	 * both null.
	 */
	public void create(String name, Object value, PropertyHandler handler) throws SchemaException;

	public void delete(String name, Object value) throws SchemaException;

	public boolean isRedundant(String name) throws SchemaException;

	public boolean isConcept(String name) throws SchemaException;

	public void completeChanges() throws SchemaException;

	public boolean isChanging();

	public void addPropertiesListener(PropertiesListener l);

	public void removePropertiesListener(PropertiesListener l);
}
