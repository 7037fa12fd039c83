/*
 * Exercises the schema's UI parts in shown frames. HandleFrame resizes and moves a panel through a
 * Resizeable callback. The Speed button, edit and label follow their box's highlight and the
 * schema's shared colours, and SpeedEdit rewrites text and restores it on Escape. TornGlassPane
 * routes a frame's mouse events to the component under the pointer through registered filters.
 * Each test shows its own frame, which tearDown disposes.
 */
package torn.schema;

import static org.junit.Assert.*;
import static torn.schema.fixture.Gui.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;
import javax.swing.event.MouseInputAdapter;

import org.junit.After;
import org.junit.Test;

import torn.schema.fixture.Gui.Task;
import torn.schema.fixture.TestLibrary;
import torn.schema.fixture.TestLibrary.Box;
import torn.schema.parts.HandleFrame;
import torn.schema.parts.SpeedButton;
import torn.schema.parts.SpeedEdit;
import torn.schema.parts.SpeedLabel;
import torn.schema.util.DefaultSchema;
import torn.schema.util.Resizeable;
import torn.schema.util.TornGlassPane;

public class PartsTest {
	final TestLibrary lib = new TestLibrary();
	final List<String> log = new ArrayList<String>();
	JFrame frame;

	@After public void tearDown() throws Exception {
		edt(new Task() { public void run() { frame.dispose(); } });
	}

	// ---- HandleFrame: a target inside a host, resized by the handles as a caller does

	JPanel host, target;
	HandleFrame handles;

	void showHandles() throws Exception {
		edt(new Task() { public void run() {
			host = new JPanel(null);
			host.setPreferredSize(new Dimension(400, 300));
			target = new JPanel(null);
			// The callback logs the handle code in hex and applies the bounds, so the target, and
			// the frame inside it, follow each step. The mask enables handles 0x20, 0x400 and
			// 0x1000, the three these tests reach.
			handles = new HandleFrame(target, new Resizeable() {
				public void resized(Rectangle r, int handle) {
					log.add(Integer.toHexString(handle));
					target.setBounds(r);
				}
			}, 0x0020 | 0x0400 | 0x1000);
			target.add(handles);
			host.add(target);
			// The target spans host x 50 to 150 and y 50 to 130. Host point (148, 70) therefore
			// lies on its right edge, and (148, 128) on its bottom-right corner.
			target.setBounds(50, 50, 100, 80);
		}});
		frame = show(host);
		edt(new Task() { public void run() { new TornGlassPane(frame).activate(true); } });
	}

	//-- the cursor the user sees: the glass pane's, it covers the frame
	int cursorAt(int x, int y) throws Exception {
		mouse(frame, MouseEvent.MOUSE_MOVED, host, x, y, 0, 0);
		return frame.getGlassPane().getCursor().getType();
	}

	//-- press at (x, y) of host, drag by (dx, dy) in two steps, release
	void drag(int x, int y, int dx, int dy) throws Exception {
		mouse(frame, MouseEvent.MOUSE_PRESSED, host, x, y, LEFT, 0);
		// The two drag steps make the callback report twice per drag, so each handle code appears
		// twice in the log.
		mouse(frame, MouseEvent.MOUSE_DRAGGED, host, x + dx / 2, y + dy / 2, LEFT, 0);
		mouse(frame, MouseEvent.MOUSE_DRAGGED, host, x + dx, y + dy, LEFT, 0);
		mouse(frame, MouseEvent.MOUSE_RELEASED, host, x + dx, y + dy, LEFT, 0);
		idle(50);
	}

	@Test public void handleFrameResizesByItsEdge() throws Exception {
		showHandles();
		assertEquals(new Rectangle(0, 0, 100, 80), handles.getBounds());
		int cursor = cursorAt(148, 70);
		// Dragging the right edge by (20, 10) widens the target from 100 to 120 and keeps its
		// height and position. Handle 0x400 shows the east resize cursor, and the handle frame
		// grows with its target.
		drag(148, 70, 20, 10);
		assertEquals(new Rectangle(50, 50, 120, 80), target.getBounds());
		assertEquals("[400, 400]", log.toString());
		assertEquals(new Rectangle(0, 0, 120, 80), handles.getBounds());
		assertEquals(Cursor.E_RESIZE_CURSOR, cursor);
	}

	@Test public void handleFrameCornerAndMove() throws Exception {
		showHandles();
		int corner = cursorAt(148, 128);
		// The corner drag by (10, 20) grows the target to 110 by 100 through handle 0x20, whose
		// cursor is NW_RESIZE_CURSOR. A drag from the interior at (90, 90) moves the target by
		// (30, 16) to (80, 66) through handle 0x1000, with a hand cursor.
		drag(148, 128, 10, 20);
		assertEquals(new Rectangle(50, 50, 110, 100), target.getBounds());
		int move = cursorAt(90, 90);
		drag(90, 90, 30, 16);
		assertEquals(new Rectangle(80, 66, 110, 100), target.getBounds());
		assertEquals("[20, 20, 1000, 1000]", log.toString());
		assertEquals(Cursor.NW_RESIZE_CURSOR, corner);
		assertEquals(Cursor.HAND_CURSOR, move);
	}

	// ---- Speed parts inside a box of a shown schema

	DefaultSchema schema;
	Box box;

	void showBox(final Task parts) throws Exception {
		edt(new Task() { public void run() throws Exception {
			schema = lib.createSchema(new ArrayList<SchemaException>());
			box = lib.addBox(schema, "box", new Rectangle(20, 20, 200, 100));
			parts.run();
		}});
		frame = show(schema);
	}

	static Component put(Box box, Component c, int y) {
		// Places the part at x 10 and the given y, 150 by 20, inside the box's component.
		c.setBounds(10, y, 150, 20);
		box.getComponent().add(c);
		return c;
	}

	@Test public void speedPartsFollowOwnerHighlightAndSharedColours() throws Exception {
		final Component[] parts = new Component[3];
		showBox(new Task() { public void run() throws Exception {
			parts[0] = put(box, new SpeedButton(box, schema, "tip", null, false, true), 5);
			parts[1] = put(box, new SpeedEdit(box, schema, "edit"), 35);
			parts[2] = put(box, new SpeedLabel(box, schema, "label"), 65);
			// The shared colours set the resting foreground and background of all three parts.
			schema.getSharedProperties().putValue("foregroundColor", Color.gray);
			schema.getSharedProperties().putValue("focusedColor", Color.green);
			schema.getSharedProperties().putValue("backgroundColor", Color.yellow);
		}});
		for (Component c : parts) {
			assertEquals(Color.gray, c.getForeground());
			assertEquals(Color.yellow, c.getBackground());
		}
		// Hovering the edit highlights the box: every part's foreground turns to focusedColor and
		// the edit gets a green line border. Leaving and waiting 350 ms restores gray and drops
		// the line border.
		mouse(frame, MouseEvent.MOUSE_MOVED, parts[1], 5, 5, 0, 0);
		assertTrue(box.isHighlighted());
		for (Component c : parts) assertEquals(Color.green, c.getForeground());
		assertEquals(Color.green, ((LineBorder) ((SpeedEdit) parts[1]).getBorder()).getLineColor());
		mouse(frame, MouseEvent.MOUSE_MOVED, schema, 400, 300, 0, 0);
		idle(350);
		for (Component c : parts) assertEquals(Color.gray, c.getForeground());
		assertFalse(((SpeedEdit) parts[1]).getBorder() instanceof LineBorder);
	}

	void key(SpeedEdit edit, int id, int code, char c) throws Exception {
		// Builds a key event aimed at the edit and dispatches it from inside an edt task.
		final KeyEvent e = new KeyEvent(edit, id, System.currentTimeMillis(), 0, code, c);
		edt(new Task() { public void run() { e.getComponent().dispatchEvent(e); } });
	}

	@Test public void speedEditDocumentsAndEscape() throws Exception {
		final SpeedEdit[] edits = new SpeedEdit[3];
		showBox(new Task() { public void run() throws Exception {
			edits[0] = (SpeedEdit) put(box, new SpeedEdit(box, schema, "my name", new SpeedEdit.AllUpperDocument()), 5);
			edits[1] = (SpeedEdit) put(box, new SpeedEdit(box, schema, "My Name", new SpeedEdit.AllLowerDocument()), 35);
			edits[2] = (SpeedEdit) put(box, new SpeedEdit(box, schema, "my NAME", new SpeedEdit.FirstUpperDocument()), 65);
		}});
		// Each document rewrites its initial text with underscores for spaces: all upper gives
		// MY_NAME, all lower my_name, and first upper My_name.
		assertEquals("MY_NAME", edits[0].getText());
		assertEquals("my_name", edits[1].getText());
		assertEquals("My_name", edits[2].getText());
		edt(new Task() { public void run() { edits[0].requestFocusInWindow(); } });
		idle(100);
		// With the edit focused, typing x and a space leaves X_. Escape then restores the text it
		// held before, MY_NAME.
		key(edits[0], KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, 'x');
		key(edits[0], KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, ' ');
		assertEquals("X_", edits[0].getText());
		key(edits[0], KeyEvent.KEY_PRESSED, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED);
		assertEquals("MY_NAME", edits[0].getText());
	}

	// ---- TornGlassPane routing a frame's mouse events through filters

	class Recorder extends MouseInputAdapter {
		final String name;
		/**
		 * The event id this recorder consumes after logging. Mouse event ids start at 500, so 0
		 * matches none and such a recorder consumes nothing.
		 */
		final int consumed;
		Recorder(String name, int consumed) { this.name = name; this.consumed = consumed; }
		void note(MouseEvent e) {
			log.add(name + e.getID() % 500 + "@" + e.getX() + "," + e.getY());
			if (e.getID() == consumed) e.consume();
		}
		public void mousePressed(MouseEvent e) { note(e); }
		public void mouseReleased(MouseEvent e) { note(e); }
		public void mouseEntered(MouseEvent e) { note(e); }
		public void mouseExited(MouseEvent e) { note(e); }
	}

	JPanel parent, child;
	TornGlassPane glass;

	void showPanels() throws Exception {
		edt(new Task() { public void run() {
			parent = new JPanel(null);
			parent.setPreferredSize(new Dimension(300, 200));
			child = new JPanel(null);
			// child sits at (50, 40) inside parent, so a parent point equals a child point plus
			// (50, 40).
			child.setBounds(50, 40, 100, 80);
			child.addMouseListener(new Recorder("c", 0));
			parent.add(child);
		}});
		frame = show(parent);
		edt(new Task() { public void run() { glass = new TornGlassPane(frame); glass.activate(true); } });
	}

	@Test public void glassPaneRoutesToComponentUnderCursorThroughParentFilters() throws Exception {
		showPanels();
		// The parent filter sees each of child's events just before child does, in child's
		// coordinates. Moving to parent (5, 5) sends the exit at (-45, -35), which is 5 minus the
		// child offset. The filter then sees the enter for parent itself, which has no listener of
		// its own.
		glass.registerFilter(parent, new Recorder("P", 0));
		click(frame, child, 10, 20, LEFT, 0);
		mouse(frame, MouseEvent.MOUSE_MOVED, parent, 5, 5, 0, 0);
		// ids % 500: 1 pressed, 2 released, 4 entered, 5 exited
		assertEquals("[P4@10,20, c4@10,20, P1@10,20, c1@10,20, P2@10,20, c2@10,20, P5@-45,-35, c5@-45,-35, P4@5,5]",
			log.toString());
	}

	@Test public void glassPaneFilterConsumesEvents() throws Exception {
		showPanels();
		// Filters run from parent to child, then the component. The parent filter consumes the
		// release and the child filter consumes the press, so child hears only the enter, and a
		// consumed event goes no further.
		glass.registerFilter(parent, new Recorder("P", MouseEvent.MOUSE_RELEASED));
		glass.registerFilter(child, new Recorder("F", MouseEvent.MOUSE_PRESSED));
		click(frame, child, 10, 20, LEFT, 0);
		assertEquals("[P4@10,20, F4@10,20, c4@10,20, P1@10,20, F1@10,20, P2@10,20]", log.toString());
	}

	@Test public void glassPaneReactivatedTakesAPressBeforeAnyMove() throws Exception {
		showPanels();
		// After deactivating and reactivating, a press with no move before it still yields an
		// enter first. The click does not appear only because Recorder has no mouseClicked.
		edt(new Task() { public void run() { glass.activate(false); glass.activate(true); } });
		mouse(frame, MouseEvent.MOUSE_PRESSED, child, 10, 20, LEFT, 0);
		mouse(frame, MouseEvent.MOUSE_RELEASED, child, 10, 20, LEFT, 0);
		mouse(frame, MouseEvent.MOUSE_CLICKED, child, 10, 20, LEFT, 0);
		assertEquals("[c4@10,20, c1@10,20, c2@10,20]", log.toString());
	}
}
