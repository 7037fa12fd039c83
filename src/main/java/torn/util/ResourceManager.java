/*
 * A static icon registry shared by the whole JVM. getIcon asks pools in registration order and
 * returns the first icon found, so an earlier pool wins for the same id; it returns null when no
 * pool has the id.
 */
package torn.util;

import java.util.ArrayList;

import javax.swing.Icon;

/**
 * Finds icons in the registered resource pools.
 */
public final class ResourceManager {
	private ResourceManager() {}

	private static final ArrayList<SimpleImageResourcePool> pools = new ArrayList<SimpleImageResourcePool>();

	public static void addResourcePool(SimpleImageResourcePool pool) { pools.add(pool); }

	public static Icon getIcon(String id) {
		for (SimpleImageResourcePool pool : pools) {
			Icon icon = pool.getIcon(id);
			if (icon != null) return icon;
		}
		return null;
	}
}
