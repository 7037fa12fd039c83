/*
 * A diagram that holds its elements, shared properties, active element, selection, interaction
 * mode and listeners. SchemaUtils reads its colours from the shared properties, and notifyError is
 * how SchemaExample reports failures.
 */
package torn.schema;

import java.util.Set;

import torn.schema.event.SchemaListener;
import torn.schema.util.InteractionMode;

/**
 * A diagram: a set of elements with shared properties.
 */
public interface Schema {
	public Properties getSharedProperties();

	public Set<Element> getElements();

	public Element getActiveElement();

	public boolean isElementSelected(Element e);

	public void addElement(Element e);

	public void removeElement(Element e);

	public InteractionMode getInteractionMode();

	public void addSchemaListener(SchemaListener l);

	public void removeSchemaListener(SchemaListener l);

	public void notifyError(SchemaException exception);
}
