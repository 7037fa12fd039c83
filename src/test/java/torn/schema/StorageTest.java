/*
 * Tests DefaultSchemaStorageHandler by storing schemas as text and loading them back. store writes
 * into a string, load reads into a fresh schema from lib, and reload combines the two, turning a
 * load failure into an assertion error that shows the stored text. sample builds a shared colour,
 * two named boxes and a pin docked to alpha with an arrow. The tests check the written format, the
 * rebuilt elements and references, the escaping of names and texts, and that bad texts are
 * refused.
 */
package torn.schema;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import torn.schema.fixture.Gui;
import torn.schema.fixture.TestLibrary;
import torn.schema.fixture.TestLibrary.Box;
import torn.schema.fixture.TestLibrary.Pin;
import torn.schema.util.DefaultSchema;
import torn.schema.util.DefaultSchemaStorageHandler;
import torn.schema.util.InteractionMode;
import torn.schema.util.SimplePropertiesAdapter;

/**
 * Storing a schema as text and loading it back.
 */
public class StorageTest {
	private final TestLibrary lib = new TestLibrary();
	private final List<SchemaException> errors = new ArrayList<SchemaException>();

	private static String store(Schema schema) throws SchemaException {
		StringWriter text = new StringWriter();
		PrintWriter writer = new PrintWriter(text);
		new DefaultSchemaStorageHandler().store(schema, writer);
		// Pushes anything the writer still holds into text before it is read.
		writer.flush();
		return text.toString();
	}

	private DefaultSchema load(String text) throws Exception {
		DefaultSchema schema = lib.createSchema(errors);
		new DefaultSchemaStorageHandler().load(schema, new StringReader(text));
		return schema;
	}

	private DefaultSchema reload(Schema schema) throws Exception {
		String text = store(schema);
		try {
			return load(text);
		} catch (SchemaLoadingException e) {
			// Reports the nested cause together with the stored text that could not be loaded.
			throw new AssertionError("cannot load:\n" + text + "\n" + e.getNestedException());
		}
	}

	/**
	 * Maps boxes by name and skips pins. A later box with the same name would replace an earlier
	 * one.
	 */
	private static Map<String, Box> boxes(Schema schema) {
		Map<String, Box> boxes = new HashMap<String, Box>();
		for (Element e : schema.getElements())
			if (e instanceof Box) boxes.put(((Box) e).getName(), (Box) e);
		return boxes;
	}

	private static Pin pin(Schema schema) {
		for (Element e : schema.getElements())
			if (e instanceof Pin) return (Pin) e;
		throw new AssertionError("no pin");
	}

	/**
	 * Puts the pin's start point at the box's centre and docks it. For alpha at (10,20,40,40) the
	 * centre is (30,40), which the reloaded pin must keep.
	 */
	private static Pin dockedPin(TestLibrary lib, Schema schema, Box box) throws SchemaException {
		Pin pin = new Pin(lib, schema);
		schema.addElement(pin);
		Rectangle r = box.getComponent().getBounds();
		pin.setStartPoint(new Point((int) r.getCenterX(), (int) r.getCenterY()));
		pin.tryDock();
		assertSame(box, pin.getDock().getOwner());
		return pin;
	}

	//-- two named boxes, alpha with a backslash in its text, a pin docked to alpha
	private DefaultSchema sample() throws SchemaException {
		DefaultSchema schema = lib.createSchema(errors);
		// Written out as "#010203", per storeWritesSharedPropertiesLibrariesAndElementsByName.
		schema.getSharedProperties().putValue("backgroundColor", new Color(1, 2, 3));
		Box alpha = lib.addBox(schema, "alpha", new Rectangle(10, 20, 40, 40));
		// The Java literal holds a single backslash, which storage must escape and restore.
		alpha.setText("C:\\dir");
		lib.addBox(schema, "beta", new Rectangle(200, 100, 60, 30));
		dockedPin(lib, schema, alpha).setArrow(lib.arrow);
		return schema;
	}

	@Test
	public void storeWritesSharedPropertiesLibrariesAndElementsByName() throws Exception {
		Gui.edt(new Gui.Task() {
			public void run() throws Exception {
				String text = store(sample());
				assertTrue(text, text.startsWith("schema {"));
				assertTrue(text, text.contains("backgroundColor = \"#010203\""));
				assertTrue(text, text.contains("library fixture = torn.schema.fixture.TestLibrary {}"));
				assertTrue(text, text.contains("element alpha = fixture.box {"));
				assertTrue(text, text.contains("element beta = fixture.box {"));
				// The unnamed pin is written under "@" followed by a digit.
				assertTrue(text, text.matches("(?s).*element @\\d = fixture\\.pin \\{.*"));
				assertTrue(text, text.contains("dock = \"alpha(middle)\""));
				assertTrue(text, text.contains("arrow = \"fixture.arrow\""));
				// While the pin is docked, its start point follows from the dock, so it is not
				// written. The load rebuilds it as (30,40).
				assertFalse("redundant while docked", text.contains("startPoint"));
			}
		});
	}

	@Test
	public void loadRebuildsElementsAndReferences() throws Exception {
		Gui.edt(new Gui.Task() {
			public void run() throws Exception {
				DefaultSchema schema = sample();
				Rectangle pinBounds = pin(schema).getComponent().getBounds();
				DefaultSchema copy = reload(schema);
				Map<String, Box> boxes = boxes(copy);
				assertEquals(3, copy.getElements().size());
				assertEquals(new Rectangle(10, 20, 40, 40), boxes.get("alpha").getBounds());
				assertEquals(new Rectangle(200, 100, 60, 30), boxes.get("beta").getBounds());
				assertEquals("C:\\dir", boxes.get("alpha").getText());
				Pin pin = pin(copy);
				assertSame(boxes.get("alpha"), pin.getDock().getOwner());
				assertEquals(new Point2D.Double(30, 40), pin.getStartPoint());
				assertEquals(pinBounds, pin.getComponent().getBounds());
				assertSame(lib.arrow, pin.getArrow());
				assertEquals(new Color(1, 2, 3), copy.getSharedProperties().getValue("backgroundColor"));
				assertTrue(errors.toString(), errors.isEmpty());
			}
		});
	}

	@Test
	public void escapedTextsAndNamesSurviveStorage() throws Exception {
		Gui.edt(new Gui.Task() {
			public void run() throws Exception {
				// Holds a backslash, double quotes, a newline, a tab and a literal backslash-n,
				// each of which must survive quoting.
				String text = "back\\slash \"quoted\"\nnext\tline\\n";
				// The second name, with parentheses, "=", braces and a backslash, is also the dock
				// target. So its name must be restored inside the dock text too.
				String[] names = { "my box", "f(x) = {a\\b}" };
				DefaultSchema schema = lib.createSchema(errors);
				for (int i = 0; i < names.length; i++)
					lib.addBox(schema, names[i], new Rectangle(100 * i, 0, 40, 40)).setText(text);
				dockedPin(lib, schema, boxes(schema).get(names[1]));
				DefaultSchema copy = reload(schema);
				Map<String, Box> boxes = boxes(copy);
				for (int i = 0; i < names.length; i++)
					assertEquals(text, boxes.get(names[i]).getText());
				assertSame(boxes.get(names[1]), pin(copy).getDock().getOwner());
			}
		});
	}

	@Test
	public void badTextsFailToLoad() throws Exception {
		Gui.edt(new Gui.Task() {
			public void run() throws Exception {
				String library = "library fixture = torn.schema.fixture.TestLibrary {}\n";
				// A minimal valid text loads, so each bad text below fails because of its own
				// flaw.
				assertEquals(1, load(library + "element a = fixture.box { name = \"a\" }").getElements().size());
				String[] bad = {
					"library fixture = no.such.Library {}\nelement a = fixture.box {}",
					library + "element a = other.box {}",
					library + "element a = fixture.nothing {}",
					library + "element a = fixture.box { name \"a\" }",
					library + "element a = fixture.box { name = \"a }",
					library + "elements a = fixture.box {}",
					library + "element a = fixture.box {}\nelement a = fixture.box {}",
					library + "element a = fixture.box { bounds = \"(1,2,3)\" }",
					library + "element a = fixture.box { size = \"1\" }",
				};
				List<String> loaded = new ArrayList<String>();
				final List<String> changed = new ArrayList<String>();
				// Loads every bad text into a fresh schema and records any that load without
				// SchemaLoadingException.
				for (String text : bad) {
					DefaultSchema schema = lib.createSchema(errors);
					try {
						new DefaultSchemaStorageHandler().load(schema, new StringReader(text));
						loaded.add(text);
					} catch (SchemaLoadingException e) {}
					//-- a failed load leaves no held back changes behind
					assertNotSame(text, InteractionMode.MASSIVE_CHANGES, schema.getInteractionMode());
					// A new box's text change must notify at once, showing the failed load left no
					// held-back changes.
					Box box = lib.addBox(schema, "late", new Rectangle(0, 0, 10, 10));
					new SimplePropertiesAdapter(schema, box.getProperties(), new SimplePropertiesAdapter.Delegate() {
						public void newPropertyValue(String property, boolean defined, Object value) { changed.add(property); }
					});
					// Clears entries from earlier iterations, since changed is shared across the
					// loop.
					changed.clear();
					box.setText("late");
					assertEquals(text, Arrays.asList("text"), changed);
				}
				assertTrue("loaded: " + loaded, loaded.isEmpty());
			}
		});
	}
}
