/*
 * Routes mouse filters through one TornGlassPane per top-level ancestor. Both methods climb
 * getParent() to the root, which must be a RootPaneContainer; otherwise they throw
 * IllegalArgumentException. Setting a filter creates and activates that root's glass pane on first
 * use and stores it in an identity map. Removing a filter only looks the pane up.
 */
package torn.schema.util;

import java.awt.Component;
import java.util.IdentityHashMap;

import javax.swing.RootPaneContainer;
import javax.swing.event.MouseInputListener;

final
class MouseFilter
{
	private static final IdentityHashMap glasses = new IdentityHashMap();
	
	public static
	void setMouseFilterToComponent(Component comp, MouseInputListener filter) {
		Component frame;
		// The loop stops at the first ancestor with no parent, so a component not added anywhere
		// is its own root.
		for(frame = comp; frame.getParent() != null;)
			frame = frame.getParent();
		
		if(frame instanceof RootPaneContainer) {
			TornGlassPane glass = (TornGlassPane)glasses.get(frame);
			if(glass == null) {
				// create glass lazy
				glass = new TornGlassPane((RootPaneContainer)frame);
				glass.activate(true);
				glasses.put(frame, glass);
			}
			glass.registerFilter(comp, filter);
		} else
			throw new IllegalArgumentException("Component must be placed in a RootPaneContainer.");
	}
	
	public static
	void removeMouseFilterFromComponent(Component comp) {
		Component frame;
		for(frame = comp; frame.getParent() != null;)
			frame = frame.getParent();
		
		if(frame instanceof RootPaneContainer) {
			// nie tworzymy glass'a tylko dla deregistracji
			TornGlassPane glass = (TornGlassPane)glasses.get(frame);
			if(glass != null)
				glass.unregisterFilter(comp);
		} else
			throw new IllegalArgumentException("Component must be placed in a RootPaneContainer.");
	}
	
}
