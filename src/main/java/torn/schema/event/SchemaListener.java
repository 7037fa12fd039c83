/*
 * Callbacks for elements added or removed, focus and selection changes, and interaction mode
 * switches.
 */
package torn.schema.event;

import java.util.EventListener;

import torn.schema.Element;
import torn.schema.Schema;
import torn.schema.util.InteractionMode;

/**
 * Listens to changes of a schema.
 *
 * @see torn.schema.event.SchemaAdapter
 */
public interface SchemaListener extends EventListener {
	public void elementAdded(Schema schema, Element element);

	public void elementRemoved(Schema schema, Element element);

	public void focusChanged(Schema schema);

	public void selectionChanged(Schema schema, Element element);

	/**
	 * Passes both modes, so a listener can undo whatever it set up for the old one.
	 */
	public void interactionModeChanged(Schema schema, InteractionMode oldMode, InteractionMode newMode);
}
