package torn.util;

/**
 * A function called with any number of arguments.
 */
public interface Function {
	/**
	 * May be called with no arguments; callers here may ignore the result.
	 */
	public Object invoke(Object... args);
}
