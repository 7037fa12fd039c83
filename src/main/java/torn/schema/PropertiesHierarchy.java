/*
 * Records, per class, named properties with a handler, getter, setter and concept flag. Each
 * lookup walks from a class up its superclasses and stops at root, so a subclass sees names
 * registered on its ancestors and can override them. getProperties lists names with the ancestors'
 * first.
 */
package torn.schema;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Properties registered on classes of a hierarchy; a class has the
 * properties of its superclasses up to the root.
 */
public final class PropertiesHierarchy {
	private static final class Property {
		final PropertyHandler handler;
		final Method getter, setter;
		final boolean concept;

		Property(PropertyHandler handler, Method getter, Method setter, boolean concept) {
			this.handler = handler;
			this.getter = getter;
			this.setter = setter;
			this.concept = concept;
		}
	}

	private final Class root;
	/**
	 * Each class's map is a LinkedHashMap, which keeps registration order for getProperties.
	 */
	private final Map<Class, Map<String, Property>> classes = new HashMap<Class, Map<String, Property>>();

	public PropertiesHierarchy(Class root) { this.root = root; }

	public void registerProperty(String name, Class owner, PropertyHandler handler,
		Method getter, Method setter, boolean concept) {
		Map<String, Property> properties = classes.get(owner);
		if (properties == null) {
			properties = new LinkedHashMap<String, Property>();
			classes.put(owner, properties);
		}
		// Registering a name again on the same owner replaces its entry but keeps its original
		// position.
		properties.put(name, new Property(handler, getter, setter, concept));
	}

	//-- superclass properties first, in order of registration
	public Collection getProperties(Class c) {
		List<String> names = new ArrayList<String>();
		collect(c, names);
		return names;
	}

	private void collect(Class c, List<String> names) {
		if (c == null) return;
		// Recurses to the root before adding this class's names. If root registers a,b and a
		// subclass registers b,c, the result is [a, b, c]. A class outside the hierarchy walks up
		// to Object.
		if (c != root) collect(c.getSuperclass(), names);
		Map<String, Property> properties = classes.get(c);
		if (properties != null)
			for (String name : properties.keySet())
				if (!names.contains(name)) names.add(name);
	}

	private Property find(String name, Class c) {
		for (; c != null; c = c.getSuperclass()) {
			Map<String, Property> properties = classes.get(c);
			if (properties != null && properties.containsKey(name)) return properties.get(name);
			// root's own map is checked before the walk stops, so root's properties count but its
			// superclasses' do not. The nearest class wins.
			if (c == root) break;
		}
		return null;
	}

	public PropertyHandler getHandler(String name, Class c) {
		Property p = find(name, c);
		return p != null ? p.handler : null;
	}

	public Method getGetter(String name, Class c) {
		Property p = find(name, c);
		return p != null ? p.getter : null;
	}

	public Method getSetter(String name, Class c) {
		Property p = find(name, c);
		return p != null ? p.setter : null;
	}

	/**
	 * Returns null rather than false for an unknown name, so callers can tell a missing property
	 * from a non-concept one.
	 */
	public Boolean isConcept(String name, Class c) {
		Property p = find(name, c);
		return p != null ? Boolean.valueOf(p.concept) : null;
	}
}
