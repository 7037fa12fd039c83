package torn.schema;

/**
 * Thrown by a symbol library that cannot create an element.
 */
public class LibraryAccessException extends Exception {
	public LibraryAccessException(String message) { super(message); }
}
