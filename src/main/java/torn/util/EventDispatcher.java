package torn.util;

import java.util.EventObject;

/**
 * Calls the proper method of a listener for the given event.
 */
public interface EventDispatcher {
	public void dispatchEvent(Object listener, EventObject event);
}
