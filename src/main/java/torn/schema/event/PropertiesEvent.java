package torn.schema.event;

import java.util.EventObject;

/**
 * A change of properties: id 1 changed, 2 added, 3 removed, 4 all changed.
 */
public class PropertiesEvent extends EventObject {
	private final int id;
	private final String property;

	public PropertiesEvent(Object source, int id, String property) {
		super(source);
		this.id = id;
		this.property = property;
	}

	public int getID() { return id; }

	public String getProperty() { return property; }
}
