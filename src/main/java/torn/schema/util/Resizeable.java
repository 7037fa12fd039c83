package torn.schema.util;

import java.awt.Rectangle;

/**
 * Told of new bounds chosen by a resize handle.
 */
public interface Resizeable {
	public void resized(Rectangle bounds, int handle);
}
