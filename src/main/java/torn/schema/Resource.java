package torn.schema;

/**
 * A resource of a symbol library.
 */
public interface Resource {
	/**
	 * Returns the library this resource belongs to.
	 */
	public SymbolLibrary getLibrary();
}
