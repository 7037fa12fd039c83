/*
 * Shows a schema holding two boxes in a frame and drives it with real mouse and focus events
 * through the Gui fixture. It covers element bookkeeping and painting, the right-click menu and
 * selection, the read-only mode, templates that collect outline points from clicks, and
 * highlighting. Setup builds the schema inside an edt task before show. Teardown closes any open
 * menu before disposing the frame.
 */
package torn.schema;

import static org.junit.Assert.*;
import static torn.schema.fixture.Gui.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import torn.schema.event.SchemaListener;
import torn.schema.fixture.Gui.Task;
import torn.schema.fixture.TestLibrary;
import torn.schema.fixture.TestLibrary.Box;
import torn.schema.fixture.TestLibrary.BoxTemplate;
import torn.schema.util.DefaultProperties;
import torn.schema.util.DefaultSchema;
import torn.schema.util.InteractionMode;
import torn.schema.util.StandardElement;

public class CanvasTest {
	final TestLibrary lib = new TestLibrary();
	final List<SchemaException> errors = new ArrayList<SchemaException>();
	/**
	 * Properties handed to the schema at creation. Tests put the template and the propertiesEditor
	 * flag here, and read template back to see whether a template was used up.
	 */
	final DefaultProperties impl = new DefaultProperties(null);
	DefaultSchema schema;
	Box a, b;
	JFrame frame;

	@Before public void setUp() throws Exception {
		edt(new Task() { public void run() throws Exception {
			schema = lib.createSchema(errors, impl);
			a = lib.addBox(schema, "a", new Rectangle(20, 20, 60, 40));
			b = lib.addBox(schema, "b", new Rectangle(150, 20, 60, 40));
		}});
		frame = show(schema);
	}

	@After public void tearDown() throws Exception {
		edt(new Task() { public void run() {
			MenuSelectionManager.defaultManager().clearSelectedPath();
			frame.dispose();
		}});
	}

	/**
	 * The open popup is the first element of the menu selection path. An empty path means no menu
	 * is showing, so callers get null.
	 */
	static JPopupMenu popup() {
		MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
		return path.length == 0 ? null : (JPopupMenu) path[0];
	}

	static void doClick(final Component item) throws Exception {
		edt(new Task() { public void run() { ((JMenuItem) item).doClick(); } });
	}

	/**
	 * The short wait lets a popup opened by the click appear before the caller inspects it.
	 */
	void rightClick(Component c, int x, int y, int extra) throws Exception {
		click(frame, c, x, y, RIGHT, extra);
		idle(50);
	}

	/**
	 * Moves the pointer onto empty canvas and waits 350 ms; the tests expect hover highlights to
	 * be off after this wait.
	 */
	void moveAway() throws Exception {
		mouse(frame, MouseEvent.MOUSE_MOVED, schema, 400, 300, 0, 0);
		idle(350);
	}

	@Test public void canvasHoldsElementsGrowsPaintsAndReports() throws Exception {
		final List<String> events = new ArrayList<String>();
		edt(new Task() { public void run() throws Exception {
			schema.addSchemaListener(new SchemaListener() {
				public void elementAdded(Schema s, Element e) { events.add("+" + e); }
				public void elementRemoved(Schema s, Element e) { events.add("-" + e); }
				public void focusChanged(Schema s) {}
				public void selectionChanged(Schema s, Element e) {}
				public void interactionModeChanged(Schema s, InteractionMode o, InteractionMode n) { events.add("" + n); }
			});
			// A new box lands on its preferred layer with the schema as its parent. Moving it so
			// it ends at (950, 750) must grow the canvas; the check below expects at least 955 by
			// 755.
			Box c = lib.addBox(schema, "c", new Rectangle(5, 5, 10, 10));
			assertEquals(c.getPreferredLayer(), schema.getLayer(c.getComponent()));
			assertSame(schema, c.getComponent().getParent());
			c.setBounds(new Rectangle(900, 700, 50, 50));
			// Removal detaches the component at once. The mode change is the only other call the
			// listener records: the resize, the colour change and the error bring no add, remove
			// or mode callback.
			schema.removeElement(a);
			assertNull(a.getComponent().getParent());
			schema.setInteractionMode(InteractionMode.READONLY);
			schema.getSharedProperties().putValue("backgroundColor", Color.red);
			// Errors raised through notifyError reach the list given to createSchema, so errors
			// holds exactly one afterwards.
			schema.notifyError(new SchemaException("bad"));
		}});
		idle(100);
		assertEquals(2, schema.getElements().size());
		assertFalse(schema.getElements().contains(a));
		assertEquals("[+c, -a, READONLY]", events.toString());
		assertEquals(1, errors.size());
		assertTrue(schema.getWidth() >= 955 && schema.getHeight() >= 755);
		// Painting into a 10 by 10 image shows that the shared backgroundColor takes effect: pixel
		// (2, 2) comes out red.
		BufferedImage image = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setClip(0, 0, 10, 10);
		schema.paint(g);
		assertEquals(Color.red.getRGB(), image.getRGB(2, 2));
		// dispose empties the element list and removes every child component.
		edt(new Task() { public void run() { schema.dispose(); } });
		assertTrue(schema.getElements().isEmpty());
		assertEquals(0, schema.getComponentCount());
	}

	//-- listeners a shown schema keeps on its container and on the focus manager
	int[] listenersOf(Container viewport) {
		return new int[] { viewport.getMouseListeners().length,
			KeyboardFocusManager.getCurrentKeyboardFocusManager().getPropertyChangeListeners("permanentFocusOwner").length };
	}

	/**
	 * A shown schema keeps one mouse listener on its viewport and one permanentFocusOwner listener
	 * on the focus manager. Both go when it is removed, come back when it is set as the viewport
	 * view again, and go once more on dispose.
	 */
	@Test public void schemaLetsGoOfItsContainerWhenRemovedOrDisposed() throws Exception {
		final Container viewport = schema.getParent();
		final int[] shown = listenersOf(viewport);
		edt(new Task() { public void run() {
			viewport.remove(schema);
			assertArrayEquals(new int[] { shown[0] - 1, shown[1] - 1 }, listenersOf(viewport));
			((JScrollPane) viewport.getParent()).setViewportView(schema);
			assertArrayEquals(shown, listenersOf(viewport));
			schema.dispose();
			assertArrayEquals(new int[] { shown[0] - 1, shown[1] - 1 }, listenersOf(viewport));
		}});
	}

	@Test public void rightClickSelectsShowsMenuAndRemoves() throws Exception {
		// A plain right-click selects the box and opens its menu. Item 0 is Usuń, item 1 is
		// Edytuj, and item 3 is a submenu listing the box's single property, name.
		rightClick(a.getComponent(), 10, 10, 0);
		assertTrue(schema.isElementSelected(a));
		JPopupMenu menu = popup();
		assertEquals("Usuń", ((JMenuItem) menu.getComponent(0)).getText());
		assertEquals("Edytuj", ((JMenuItem) menu.getComponent(1)).getText());
		JMenu properties = (JMenu) menu.getComponent(3);
		assertEquals("Właściwości", properties.getText());
		assertEquals(1, properties.getItemCount());
		assertEquals("name", properties.getItem(0).getText());
		edt(new Task() { public void run() { MenuSelectionManager.defaultManager().clearSelectedPath(); } });
		// Ctrl adds b to the selection. The following plain right-click on an already selected b
		// keeps a selected too, so the menu's first item removes both boxes.
		rightClick(b.getComponent(), 10, 10, InputEvent.CTRL_DOWN_MASK);
		rightClick(b.getComponent(), 10, 10, 0);
		assertTrue(schema.isElementSelected(a) && schema.isElementSelected(b));
		doClick(popup().getComponent(0));
		assertTrue(schema.getElements().isEmpty());
		edt(new Task() { public void run() throws Exception {
			// With propertiesEditor off, the entry right after the first item is a separator
			// rather than Edytuj.
			impl.putValue("propertiesEditor", Boolean.FALSE);
			a = lib.addBox(schema, "c", new Rectangle(20, 20, 60, 40));
		}});
		rightClick(a.getComponent(), 10, 10, 0);
		assertEquals(JPopupMenu.Separator.class, popup().getComponent(1).getClass());
	}

	@Test public void ctrlRightClickTogglesAndEmptyRightClickClears() throws Exception {
		// Ctrl right-clicks toggle selection without opening a menu. Highlight is read only after
		// moveAway, once the pointer no longer rests on a box. A plain right-click on empty canvas
		// clears both selection and highlight.
		rightClick(a.getComponent(), 10, 10, InputEvent.CTRL_DOWN_MASK);
		rightClick(b.getComponent(), 10, 10, InputEvent.CTRL_DOWN_MASK);
		assertNull(popup());
		moveAway();
		assertTrue(schema.isElementSelected(a) && schema.isElementSelected(b));
		assertTrue(a.isHighlighted() && b.isHighlighted());
		rightClick(a.getComponent(), 10, 10, InputEvent.CTRL_DOWN_MASK);
		moveAway();
		assertFalse(schema.isElementSelected(a) || a.isHighlighted());
		assertTrue(schema.isElementSelected(b) && b.isHighlighted());
		rightClick(schema, 300, 200, 0);
		assertFalse(schema.isElementSelected(b) || b.isHighlighted());
	}

	@Test public void readonlyRefusesMenuActionsAndTemplates() throws Exception {
		// In read-only mode neither menu item may change the schema or open a dialog. Three canvas
		// clicks must not feed the three-point template, which stays set.
		final BoxTemplate template = new BoxTemplate(lib, 3);
		edt(new Task() { public void run() throws Exception {
			schema.setInteractionMode(InteractionMode.READONLY);
			impl.putValue("template", template);
		}});
		rightClick(a.getComponent(), 10, 10, 0);
		final JPopupMenu menu = popup();
		doClick(menu.getComponent(0));
		// The second item is clicked from a queued runnable rather than inside edt, so a modal
		// dialog, had one opened, could not block the test. The window scan then checks that none
		// is showing.
		SwingUtilities.invokeLater(new Runnable() { public void run() { ((JMenuItem) menu.getComponent(1)).doClick(); } });
		for (int i = 0; i < 3; i++) click(frame, schema, 300 + i * 10, 200, LEFT, 0);
		idle(100);
		for (Window w : Window.getWindows()) assertFalse(w instanceof JDialog && w.isShowing());
		assertTrue(schema.getElements().contains(a));
		assertTrue(template.outlines.isEmpty());
		assertSame(template, impl.getValue("template"));
	}

	@Test public void templateOfTwoPointsTakesPressAndRelease() throws Exception {
		// A two-point template takes its outline from the press and the release. The drag alone
		// records nothing, and the release instantiates once, adding a third element. The template
		// is then removed from the properties, so a later click adds nothing.
		final BoxTemplate template = new BoxTemplate(lib, 2);
		edt(new Task() { public void run() throws Exception { impl.putValue("template", template); } });
		mouse(frame, MouseEvent.MOUSE_MOVED, schema, 300, 150, 0, 0);
		mouse(frame, MouseEvent.MOUSE_PRESSED, schema, 300, 150, LEFT, 0);
		mouse(frame, MouseEvent.MOUSE_DRAGGED, schema, 360, 220, LEFT, 0);
		assertTrue(template.outlines.isEmpty());
		mouse(frame, MouseEvent.MOUSE_RELEASED, schema, 360, 220, LEFT, 0);
		assertArrayEquals(new Point[] { new Point(300, 150), new Point(360, 220) }, template.outlines.get(0));
		assertEquals(3, schema.getElements().size());
		assertNull(impl.getValue("template"));
		click(frame, schema, 400, 300, LEFT, 0);
		assertEquals(1, template.outlines.size());
	}

	@Test public void templateOfThreePointsTakesOnePressEach() throws Exception {
		// A three-point template takes one point per click and instantiates on the third.
		// Afterwards the template key is cleared, and further clicks add no outline.
		final BoxTemplate template = new BoxTemplate(lib, 3);
		edt(new Task() { public void run() throws Exception { impl.putValue("template", template); } });
		click(frame, schema, 300, 100, LEFT, 0);
		click(frame, schema, 320, 150, LEFT, 0);
		assertTrue(template.outlines.isEmpty());
		click(frame, schema, 350, 200, LEFT, 0);
		assertArrayEquals(new Point[] { new Point(300, 100), new Point(320, 150), new Point(350, 200) },
			template.outlines.get(0));
		assertNull(impl.getValue("template"));
		for (int i = 0; i < 3; i++) click(frame, schema, 300, 250, LEFT, 0);
		assertEquals(1, template.outlines.size());
		assertTrue(errors.isEmpty());
	}

	@Test public void highlightFollowsMouseActivationAndFocus() throws Exception {
		// The listener on a hears on when a is hovered and off after moveAway. It hears on again
		// when a is activated, and off when focus moves to a field inside b, which makes b the
		// active element.
		final List<Boolean> heard = new ArrayList<Boolean>();
		final JTextField field = new JTextField();
		edt(new Task() { public void run() {
			a.addHighlightListener(new StandardElement.HighlightListener() {
				public void highlightChanged(StandardElement.HighlightEvent e) { heard.add(e.isHighlighted()); }
			});
			field.setBounds(5, 5, 40, 20);
			b.getComponent().add(field);
		}});
		mouse(frame, MouseEvent.MOUSE_MOVED, a.getComponent(), 10, 10, 0, 0);
		assertTrue(a.isHighlighted());
		moveAway();
		assertFalse(a.isHighlighted());
		edt(new Task() { public void run() { schema.activateElement(a); } });
		idle(50);
		assertSame(a, schema.getActiveElement());
		assertTrue(a.isHighlighted());
		edt(new Task() { public void run() { field.requestFocusInWindow(); } });
		// The longer wait gives the focus change time to reach the schema before the active
		// element is read.
		idle(400);
		assertSame(b, schema.getActiveElement());
		assertTrue(b.isHighlighted());
		assertEquals("[true, false, true, false]", heard.toString());
	}
}
