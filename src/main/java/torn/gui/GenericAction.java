/*
 * Wraps a torn.util.Function as a named Swing action; each actionPerformed call invokes the
 * function with no arguments and discards its result.
 */
package torn.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import torn.util.Function;

/**
 * An action that invokes the function.
 */
public class GenericAction extends AbstractAction {
	private final Function function;

	public GenericAction(String name, Function function) {
		super(name);
		this.function = function;
	}

	public void actionPerformed(ActionEvent e) { function.invoke(); }
}
