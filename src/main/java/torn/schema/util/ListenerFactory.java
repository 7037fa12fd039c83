package torn.schema.util;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import torn.util.Function;

/**
 * Factory interfejs&#243;w <code>Listener</code>-owych.
 */

public
final class ListenerFactory
{
	/**
	 * Tworzy instancj<b>&#281;</b> <code>DocumentListener</code>-a, za pomoc<b>&#261;</b>
	 * kt<b>&#243;</b>rego wywo&#322;ana zostanie funkcja {@code onChange},
	 * kiedy <b>&#347;</b>ledzony dokument zmieni sw<b>&#243;</b>j tekst.
	 */
	
	public static
	DocumentListener document_onChange(final Function onChange) {
		// The event is ignored and all three notifications run onChange, including changedUpdate,
		// which reports attribute changes rather than text changes.
		return new DocumentListener()
		{
			public void insertUpdate(DocumentEvent e) { onChange.invoke(); }
			public void removeUpdate(DocumentEvent e) { onChange.invoke(); }
			public void changedUpdate(DocumentEvent e) { onChange.invoke(); }
		};
	}
}
