package torn.schema.anchor;

import java.util.EventObject;

/**
 * A change of a dock: mask bit 1 point changed, bit 2 angle changed.
 */
public class DockEvent extends EventObject {
	private final int mask;

	public DockEvent(Dock source, int mask) {
		super(source);
		this.mask = mask;
	}

	public int getMask() { return mask; }
}
