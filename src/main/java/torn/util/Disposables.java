/*
 * Holds disposables in the order added, disposes each in that order, then empties the list, so a
 * second disposeAll does nothing. If one dispose throws, the later ones are skipped and the list
 * is kept.
 */
package torn.util;

import java.util.ArrayList;

/**
 * A collection of disposables released together.
 */
public final class Disposables {
	private final ArrayList<Disposable> disposables = new ArrayList<Disposable>();

	public void add(Disposable d) { disposables.add(d); }

	public void disposeAll() {
		for (Disposable d : disposables)
			d.dispose();
		disposables.clear();
	}
}
