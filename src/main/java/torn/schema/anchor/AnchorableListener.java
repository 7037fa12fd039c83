package torn.schema.anchor;

import java.util.EventListener;
import java.util.EventObject;

/**
 * Listens to changes of an anchorable's position.
 */
public interface AnchorableListener extends EventListener {
	public void anchorableChanged(EventObject event);
}
