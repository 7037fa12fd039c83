package torn.schema;

import javax.swing.JComponent;

/**
 * An element of a schema, created by its symbol library.
 */
public interface Element {
	public SymbolLibrary getLibrary();

	public String getElementClass();

	public JComponent getComponent();

	public int getPreferredLayer();

	public Properties getProperties();

	public Schema getSchema();
}
