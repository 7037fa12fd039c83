package torn.schema;

import java.awt.Point;

import javax.swing.Icon;

/**
 * Creates new elements in a schema from the outline points clicked on it.
 */
public interface Template {
	public SymbolLibrary getLibrary();

	public String getName();

	public Icon getIcon();

	public int getOutlinePointCount();

	public void instantiate(Schema schema, Point[] outline) throws SchemaException;
}
