/*
 * One callback for each PropertiesEvent id. SchemaUtils.propertiesEventDispatcher sends 1 to
 * propertyChanged, 2 to propertyAdded, 3 to propertyRemoved and 4 to propertiesChanged.
 */
package torn.schema.event;

import java.util.EventListener;

/**
 * Listens to changes of properties.
 */
public interface PropertiesListener extends EventListener {
	public void propertyChanged(PropertiesEvent e);

	public void propertyAdded(PropertiesEvent e);

	public void propertyRemoved(PropertiesEvent e);

	public void propertiesChanged(PropertiesEvent e);
}
