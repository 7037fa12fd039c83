package torn.schema.util;

/**
 * How a schema lets its elements change.
 */
public enum InteractionMode {
	/**
	 * Under READONLY the canvas refuses menu removal, editing and templates.
	 */
	NORMAL, READONLY, MASSIVE_CHANGES
}
