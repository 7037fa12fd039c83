/*
 * Serves as a base element that is its own property set: getProperties returns this object, and
 * the superclass gets null at construction. Creating or deleting a property always throws a
 * no-rights SchemaException unless a subclass overrides those methods. validateProperties is an
 * empty hook, and toString prefers the "name" property.
 */
package torn.schema;

import torn.schema.util.AbstractProperties;

public abstract class AbstractElement extends AbstractProperties implements Element {
	//--------
	//-- statics & constructor
	//

	protected static boolean eq(Object obj1, Object obj2) {
		// Null-safe equality: two nulls are equal, and otherwise obj1.equals decides.
		return obj1 == null? obj2 == null: obj1.equals(obj2);
	}

	protected static boolean neq(Object obj1, Object obj2) {
		return obj1 == null? obj2 != null: !obj1.equals(obj2);
	}

	public AbstractElement() { super(null); }

	//--------
	//-- Properties
	//

	public final Properties getProperties() {
		return this;
	}

	//-- override it to allow creating properties
	public void create(String name, Object def, PropertyHandler ph) throws SchemaException {
		throw SchemaException.noRights("CREATE_PROPERTY", this, name);
	}

	//-- override it to allow deleting properties
	public void delete(String name, Object def) throws SchemaException {
		throw SchemaException.noRights("DELETE_PROPERTY", this, name);	
	}

	//-- override
	protected void validateProperties() throws SchemaException {
		// for override
	}

	public String toString() {
		if (containsProperty("name")) {
			try {
				// A SchemaException while reading "name" is swallowed, and the code falls through
				// to the superclass string.
				return String.valueOf(getValue("name"));
			} catch (SchemaException ex) {}	
		}
		return super.toString();
	}
}
