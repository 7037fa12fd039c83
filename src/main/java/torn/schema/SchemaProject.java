package torn.schema;

/**
 * The libraries a schema may use; the caller implements it.
 */
public interface SchemaProject {
	public SymbolLibrary[] getLibraries();
}
