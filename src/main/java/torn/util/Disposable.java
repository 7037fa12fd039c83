package torn.util;

/**
 * An object holding resources (listeners, registrations) that are to be released.
 */
public interface Disposable {
	/**
	 * Releases what the object registered; a disposed schema keeps no elements or children.
	 */
	public void dispose();
}
