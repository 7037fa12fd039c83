package torn.schema;

/**
 * Exception thrown during schema loading.
 */
public final class SchemaLoadingException extends Exception implements DetailedException {

	/** Creates new SchemaLoadingException. */
	public SchemaLoadingException(Exception nested) { this.nested = nested; }
	
	/**
	 * Cause of the loading failure; stored as given, null included.
	 */
	private final Exception nested;
	public final Exception getNestedException() { return nested; }
}
