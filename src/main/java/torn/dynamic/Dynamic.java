/*
 * Wraps a Function as a Runnable whose run calls invoke with no arguments and drops the result.
 */
package torn.dynamic;

import torn.util.Function;

/**
 * Adapters of functions.
 */
public final class Dynamic {
	private Dynamic() {}

	public static Runnable runnable(final Function f) {
		return new Runnable() {
			public void run() { f.invoke(); }
		};
	}
}
