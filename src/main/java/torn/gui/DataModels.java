/*
 * Wraps arrays and lists as read-only Swing list models. They read the backing list on every call
 * and fire no change events, so a view sees later edits only when it asks again.
 */
package torn.gui;

import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ListModel;

import torn.util.Function;

/**
 * Read-only list models.
 */
public final class DataModels {
	private DataModels() {}

	public static ListModel createListModel(Object[] items) {
		// Arrays.asList is a view, so changes to the array's elements show through.
		return createListModel(Arrays.asList(items));
	}

	public static ListModel createListModel(final List items) {
		return new AbstractListModel() {
			public int getSize() { return items.size(); }
			public Object getElementAt(int index) { return items.get(index); }
		};
	}

	//-- each item of model shown through the function
	public static ListModel createMappedListModel(final ListModel model, final Function f) {
		return new AbstractListModel() {
			public int getSize() { return model.getSize(); }
			// The function runs on every access; results are not cached.
			public Object getElementAt(int index) { return f.invoke(model.getElementAt(index)); }
		};
	}
}
