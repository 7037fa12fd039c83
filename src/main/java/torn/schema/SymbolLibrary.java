package torn.schema;

/**
 * A library of element classes and resources; the caller implements it.
 */
public interface SymbolLibrary {
	public ReferenceTranslator getResourcesTranslator();

	public Element createElement(String elementClass, Schema schema)
		throws LibraryAccessException, SchemaException;
}
