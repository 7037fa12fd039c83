/*
 * Implements each SchemaListener callback shown here with an empty body, so a subclass overrides
 * only the schema events it needs and silently ignores the rest.
 */
package torn.schema.event;

import torn.schema.Element;
import torn.schema.Schema;
import torn.schema.util.InteractionMode;

/**
 *  This is "empty" <b>SchemaListener</b> implementation (convenience class).
 *
 *  @see torn.schema.Schema
 *
 *  @see torn.schema.event.SchemaListener
 */
public class SchemaAdapter
implements SchemaListener
{
	public void elementAdded(Schema schema, Element element) {}

	public void elementRemoved(Schema schema, Element element) {}
	
	public void focusChanged(Schema schema) {}
	
	public void selectionChanged(Schema schema, Element element) {}

	/**
	 * Both the old and new modes arrive, so an override can compare them.
	 */
	public void interactionModeChanged(Schema schema,
		InteractionMode oldMode,
		InteractionMode newMode) {}
}
