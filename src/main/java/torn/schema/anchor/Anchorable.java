package torn.schema.anchor;

/**
 * Something docked to a dock, told when the dock changes.
 */
public interface Anchorable {
	public void dockChange(DockEvent event);
}
