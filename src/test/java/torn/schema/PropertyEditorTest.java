/*
 * Drives the property editor dialog on a real shown frame whose schema has box alpha, with text
 * "one", and box beta. Editing is started later through invokeLater, because startEditing does not
 * return until editing is finished, as the returned flag shows. awaitDialog finds the showing
 * dialog and collects its parts: lists.get(0) lists elements, lists.get(1) lists properties,
 * button 0 saves, button 1 cancels, and text is the value area. Exceptions thrown on any thread
 * are gathered in uncaught and must stay absent.
 */
package torn.schema;

import static org.junit.Assert.*;
import static torn.schema.fixture.Gui.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import torn.schema.fixture.Gui.Task;
import torn.schema.fixture.TestLibrary;
import torn.schema.fixture.TestLibrary.Box;
import torn.schema.fixture.TestLibrary.Pin;
import torn.schema.util.DefaultSchema;
import torn.schema.util.PropertyEditor;

public class PropertyEditorTest {
	final TestLibrary lib = new TestLibrary();
	final List<SchemaException> errors = new ArrayList<SchemaException>();
	/**
	 * Filled by the default handler installed in setUp and cleared away in tearDown, so exceptions
	 * thrown on the event thread reach the test.
	 */
	final List<Throwable> uncaught = new ArrayList<Throwable>();
	DefaultSchema schema;
	Box a, b;
	JFrame frame;
	JDialog dialog;
	/**
	 * Filled by collect in depth-first component order, which gives the list and button indices
	 * their meaning.
	 */
	final List<JList> lists = new ArrayList<JList>();
	final List<AbstractButton> buttons = new ArrayList<AbstractButton>();
	JTextArea text;

	@Before public void setUp() throws Exception {
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) { uncaught.add(e); }
		});
		edt(new Task() { public void run() throws Exception {
			schema = lib.createSchema(errors);
			a = lib.addBox(schema, "alpha", new Rectangle(20, 20, 60, 40));
			a.setText("one");
			b = lib.addBox(schema, "beta", new Rectangle(150, 20, 60, 40));
		}});
		frame = show(schema);
	}

	@After public void tearDown() throws Exception {
		edt(new Task() { public void run() {
			// Closes any editor still open before the frame goes, so a failed test does not leave
			// a dialog behind.
			PropertyEditor.finishEditing();
			frame.dispose();
		}});
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	/**
	 * Walks the whole component tree depth-first. text keeps the last text area found.
	 */
	void collect(Component c) {
		if (c instanceof JList) lists.add((JList) c);
		if (c instanceof AbstractButton) buttons.add((AbstractButton) c);
		if (c instanceof JTextArea) text = (JTextArea) c;
		if (c instanceof Container) for (Component child : ((Container) c).getComponents()) collect(child);
	}

	/**
	 * Polls up to 100 times at 50 ms, about 5 seconds, for any showing JDialog. It then checks by
	 * label that the first two buttons are the save and cancel buttons.
	 */
	void awaitDialog() throws Exception {
		for (int i = 0; i < 100 && dialog == null; i++) {
			idle(50);
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing()) dialog = (JDialog) w;
		}
		edt(new Task() { public void run() { collect(dialog); } });
		assertEquals("Zapisz zmiany", buttons.get(0).getText());
		assertEquals("Anuluj zmiany", buttons.get(1).getText());
	}

	/**
	 * Selects without scrolling, then waits so the editor can update the property list or value
	 * text.
	 */
	void select(final JList list, final Object value) throws Exception {
		edt(new Task() { public void run() { list.setSelectedValue(value, false); } });
		idle(300);
	}

	/**
	 * Asserts the button is enabled before clicking it, because doClick on a disabled button does
	 * nothing and would hide the failure.
	 */
	void edit(final String value, final int button) throws Exception {
		edt(new Task() { public void run() {
			text.setText(value);
			assertTrue(buttons.get(button).isEnabled());
			buttons.get(button).doClick();
		}});
		idle(50);
	}

	@Test public void editorListsShowsAndSavesProperties() throws Exception {
		// Start point (180,40) lies inside beta (150..210, 20..60), so the pin docks to beta and
		// its dock text is "beta(middle)".
		final Pin pin = new Pin(lib, schema);
		edt(new Task() { public void run() throws Exception {
			schema.addElement(pin);
			pin.setStartPoint(new Point(180, 40));
			pin.tryDock();
		}});
		// An array, so the anonymous Runnable can set it. It stays false while startEditing
		// blocks.
		final boolean[] returned = { false };
		SwingUtilities.invokeLater(new Runnable() { public void run() {
			PropertyEditor.startEditing(frame, new Element[] { a, pin });
			returned[0] = true;
		}});
		awaitDialog();
		JList elements = lists.get(0), properties = lists.get(1);
		assertEquals(2, elements.getModel().getSize());
		assertEquals("alpha", elements.getModel().getElementAt(0));
		// The pin has no name and is listed under a label starting with "@".
		assertTrue(elements.getModel().getElementAt(1).toString().startsWith("@"));
		select(elements, "alpha");
		List<Object> names = new ArrayList<Object>();
		for (int i = 0; i < properties.getModel().getSize(); i++) names.add(properties.getModel().getElementAt(i));
		assertTrue(names.containsAll(a.getNames()) && names.size() == 3);
		select(properties, "text");
		assertEquals("one", text.getText());
		// Save stays disabled until the text differs from the stored value, and it is disabled
		// again after saving.
		assertFalse(buttons.get(0).isEnabled());
		edit("two", 0);
		assertEquals("two", a.getText());
		assertFalse(buttons.get(0).isEnabled());
		//-- the dock names its box, though the box is not edited, and is saved by name
		select(elements, elements.getModel().getElementAt(1));
		select(properties, "dock");
		assertEquals("beta(middle)", text.getText());
		// Docking to alpha's middle moves the start point to alpha's centre, (20+60/2, 20+40/2) =
		// (50,40).
		edit("alpha(middle)", 0);
		assertSame(a, pin.getDock().getOwner());
		assertEquals(new Point2D.Double(50, 40), pin.getStartPoint());
		assertFalse(returned[0]);
		edt(new Task() { public void run() { PropertyEditor.finishEditing(); } });
		idle(300);
		assertTrue(returned[0]);
		assertFalse(dialog.isDisplayable());
		assertTrue(uncaught.isEmpty());
	}

	/**
	 * Resets dialog and the collected parts so awaitDialog finds the new dialog. It leaves
	 * "unsaved" typed but not saved in the editor.
	 */
	void open() throws Exception {
		dialog = null;
		lists.clear();
		buttons.clear();
		SwingUtilities.invokeLater(new Runnable() { public void run() {
			PropertyEditor.startEditing(frame, new Element[] { a });
		}});
		awaitDialog();
		select(lists.get(0), "alpha");
		assertEquals(3, lists.get(1).getModel().getSize());
		select(lists.get(1), "text");
		assertEquals("one", text.getText());
		edt(new Task() { public void run() { text.setText("unsaved"); } });
	}

	/**
	 * Opens, types "unsaved" and closes the editor twice, once by closing its window and once
	 * through finishEditing. Each reopening must show the stored "one", and a's text must stay
	 * unchanged.
	 */
	@Test public void editorClosedWithUnsavedTextReopensOnTheSameElement() throws Exception {
		open();
		edt(new Task() { public void run() { dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)); } });
		open();
		edt(new Task() { public void run() { PropertyEditor.finishEditing(); } });
		open();
		assertEquals("one", a.getText());
		assertTrue(uncaught.isEmpty());
	}

	@Test public void editMenuEditorReportsBadTextCancelsAndFinishes() throws Exception {
		// A right click on alpha opens its popup menu, which is the first entry of the selected
		// menu path. Item 1 opens the editor for alpha alone.
		click(frame, a.getComponent(), 10, 10, RIGHT, 0);
		idle(50);
		final JPopupMenu menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
		SwingUtilities.invokeLater(new Runnable() { public void run() { ((JMenuItem) menu.getComponent(1)).doClick(); } });
		awaitDialog();
		assertEquals(1, lists.get(0).getModel().getSize());
		select(lists.get(0), "alpha");
		select(lists.get(1), "bounds");
		assertEquals("(20,20,60,40)", text.getText());
		// Each malformed rectangle adds one schema error and leaves a's bounds unchanged.
		edit("abc", 0);
		edit("(1,2,x,4)", 0);
		assertEquals(2, errors.size());
		assertEquals(new Rectangle(20, 20, 60, 40), a.getBounds());
		// Cancel discards the typed text, shows the stored bounds again, and disables itself.
		edit("(1,2,3,4)", 1);
		assertEquals("(20,20,60,40)", text.getText());
		assertFalse(buttons.get(1).isEnabled());
		edt(new Task() { public void run() { PropertyEditor.finishEditing(); } });
		idle(300);
		assertFalse(dialog.isDisplayable());
		assertTrue(uncaught.isEmpty());
	}
}
