package torn.util;

import java.util.ArrayList;
import java.util.EventObject;

/**
 * A list of listeners; a listener may add or remove listeners while it is called.
 */
public final class ListenerList {
	private final ArrayList<Object> listeners = new ArrayList<Object>(2);

	public void add(Object listener) { listeners.add(listener); }

	public void remove(Object listener) { listeners.remove(listener); }

	public boolean isEmpty() { return listeners.isEmpty(); }

	public void dispatchEvent(EventDispatcher dispatcher, EventObject event) {
		Object[] copy = listeners.toArray();
		for (int i = 0; i < copy.length; i++)
			dispatcher.dispatchEvent(copy[i], event);
	}
}
