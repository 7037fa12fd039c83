/*
 * Builds a tool bar from an array whose items must all be Swing Actions, or a ClassCastException
 * follows. centerOnScreen uses setLocationRelativeTo(null).
 */
package torn.gui;

import java.awt.Window;

import javax.swing.Action;
import javax.swing.JToolBar;

/**
 * Small helpers for building windows.
 */
public final class GUIUtils {
	private GUIUtils() {}

	public static JToolBar createToolBar(Object[] actions) {
		JToolBar toolBar = new JToolBar();
		for (int i = 0; i < actions.length; i++)
			toolBar.add((Action) actions[i]);
		return toolBar;
	}

	public static void centerOnScreen(Window window) {
		window.setLocationRelativeTo(null);
	}
}
