/*
 * Builds schemas from the test library inside Gui.edt tasks and checks pins against boxes. A pin
 * docks only within reach, follows a box that moves, and undocks after a long drag or when its box
 * is removed. The tests also check arrow geometry and that joined elements are removed together.
 */
package torn.schema;

import static org.junit.Assert.*;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import torn.schema.anchor.DefaultArrow;
import torn.schema.fixture.Gui;
import torn.schema.fixture.TestLibrary;
import torn.schema.fixture.TestLibrary.Box;
import torn.schema.fixture.TestLibrary.Pin;
import torn.schema.util.DefaultSchema;
import torn.schema.util.DefaultSchemaStorageHandler;

/**
 * Anchors docking to boxes, groups leaving together.
 */
public class AnchorTest {
	private final TestLibrary lib = new TestLibrary();
	private final List<SchemaException> errors = new ArrayList<SchemaException>();

	//-- a pin put at x, y as a template would put it
	private Pin pin(Schema schema, int x, int y) throws SchemaException {
		// The pin is added before its start point is set and only then asked to dock, so tryDock
		// judges the final position.
		Pin pin = new Pin(lib, schema);
		schema.addElement(pin);
		pin.setStartPoint(new Point(x, y));
		pin.tryDock();
		return pin;
	}

	//-- a drag of the pin's body by dx, dy, as its HandleFrame reports it
	private static void drag(Pin pin, int dx, int dy) {
		// Passing the shifted bounds with handle 0 lets the pin's own rules judge the new
		// position.
		Rectangle r = pin.getComponent().getBounds();
		r.translate(dx, dy);
		pin.resized(r, 0);
	}

	private static Point2D at(double x, double y) { return new Point2D.Double(x, y); }

	@Test
	public void anchorsDockToAnAcceptedTargetFollowItAndRotate() throws Exception {
		Gui.edt(new Gui.Task() {
			public void run() throws Exception {
				DefaultSchema schema = lib.createSchema(errors);
				Box left = lib.addBox(schema, "left", new Rectangle(100, 100, 40, 40));
				Box right = lib.addBox(schema, "right", new Rectangle(300, 100, 40, 40));
				Pin nearLeft = pin(schema, 128, 120), nearRight = pin(schema, 312, 120);
				assertSame(left, nearLeft.getDock().getOwner());
				assertSame(right, nearRight.getDock().getOwner());
				// The left box spans 100 to 140 on both axes, so the pin at (128, 120) snaps to
				// (120, 120). Moving the box down by 100 carries the pin to (120, 220).
				assertEquals(at(120, 120), nearLeft.getStartPoint());
				left.setBounds(new Rectangle(100, 200, 40, 40));
				assertEquals(at(120, 220), nearLeft.getStartPoint());
				assertTrue(nearLeft.getComponent().getBounds().contains(120, 220));
				assertSame(left, nearLeft.getDock().getOwner());

				DefaultArrow arrow = lib.arrow;
				Rectangle flat = arrow.getShape(0).getBounds(), upright = arrow.getShape(Math.PI / 2).getBounds();
				assertTrue(flat.width > flat.height && upright.height > upright.width);
				assertTrue(arrow.contains(0, 8, 0) && !arrow.contains(0, 0, 8));
				assertTrue(arrow.contains(Math.PI / 2, 0, 8) && !arrow.contains(Math.PI / 2, 8, 0));
				Pin free = pin(schema, 300, 300);
				free.setArrow(arrow);
				// The end point lies 10 from the start along the angle: (310, 300) at 0 and (300,
				// 310) at pi / 2, since screen y grows downward.
				assertEquals(at(310, 300), free.getEndPoint());
				free.setAngle(Math.PI / 2);
				assertEquals(at(300, 310), free.getEndPoint());
			}
		});
	}

	@Test
	public void aGroupLeavesWithItsMember() throws Exception {
		Gui.edt(new Gui.Task() {
			public void run() throws Exception {
				DefaultSchema schema = lib.createSchema(errors);
				Box a = lib.addBox(schema, "a", new Rectangle(0, 0, 10, 10));
				Box b = lib.addBox(schema, "b", new Rectangle(20, 0, 10, 10));
				Box c = lib.addBox(schema, "c", new Rectangle(40, 0, 10, 10));
				Box d = lib.addBox(schema, "d", new Rectangle(60, 0, 10, 10));
				// Only c is expected to remain: removing b takes a, which joined b, and d, which
				// joined a, but not c, which b joined.
				a.join(b);
				d.join(a);
				b.join(c);
				schema.removeElement(b);
				assertEquals(Collections.singleton(c), new HashSet<Element>(schema.getElements()));
			}
		});
	}

	@Test
	public void dockingAndUndockingDistances() throws Exception {
		Gui.edt(new Gui.Task() {
			public void run() throws Exception {
				DefaultSchema schema = lib.createSchema(errors);
				Box box = lib.addBox(schema, "box", new Rectangle(100, 100, 40, 40));
				// From the box centre (120, 120), a pin 33 away stays free and one 32 away docks.
				assertNull("beyond 32", pin(schema, 153, 120).getDock());
				Pin pin = pin(schema, 152, 120);
				assertSame(box, pin.getDock().getOwner());
				// A drag of 36 keeps the pin docked and snaps it back. A drag of 37 frees it at
				// (120, 157), and dragging back by 37 docks it again.
				drag(pin, 36, 0);
				assertTrue("within 36 of its dock", pin.isDocked());
				assertEquals(at(120, 120), pin.getStartPoint());
				drag(pin, 0, 37);
				assertFalse("beyond 36", pin.isDocked());
				assertEquals(at(120, 157), pin.getStartPoint());
				drag(pin, 0, -37);
				assertSame(box, pin.getDock().getOwner());

				// Storing the schema after its box is removed must add nothing to the error list.
				schema.removeElement(box);
				assertNull(pin.getDock());
				assertFalse(pin.isDocked());
				new DefaultSchemaStorageHandler().store(schema, new PrintWriter(new StringWriter()));
				assertTrue(errors.toString(), errors.isEmpty());
			}
		});
	}
}
