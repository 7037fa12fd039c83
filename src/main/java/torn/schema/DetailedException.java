package torn.schema;

/**
 * An exception that carries the exception it was caused by.
 */
public interface DetailedException {
	public Exception getNestedException();
}
