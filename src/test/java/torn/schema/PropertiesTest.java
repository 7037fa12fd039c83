/*
 * Tests how element properties and property containers behave, and how property handlers turn
 * values into text and back. Each test runs its body through inSchema, which creates a fresh
 * schema from the test library on the Swing event thread, with schema errors collected in errors.
 * The tests cover properties bound to getter and setter methods, lookup through superclasses, the
 * order of listener notifications, refusals by restricted containers, and handlers that round-trip
 * values and reject malformed text.
 */
package torn.schema;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import torn.schema.fixture.Gui;
import torn.schema.fixture.TestLibrary;
import torn.schema.fixture.TestLibrary.Box;
import torn.schema.util.DefaultProperties;
import torn.schema.util.DefaultSchema;
import torn.schema.util.PropertyHandlers;
import torn.schema.util.ReferenceTranslatorFactory;
import torn.schema.util.RestrictedProperties;
import torn.schema.util.SimplePropertiesAdapter;
import torn.schema.util.SimplePropertiesAdapter2;

/**
 * Element properties, property containers, formats.
 */
public class PropertiesTest {
	private final TestLibrary lib = new TestLibrary();
	/**
	 * Collects the SchemaExceptions reported by schemas created from lib. JUnit builds a new test
	 * instance for each test method, so this list starts empty in every test.
	 */
	private final List<SchemaException> errors = new ArrayList<SchemaException>();

	//-- a box with a boolean property, read by isLocked
	public static class Lock extends Box {
		public Lock(SymbolLibrary library, Schema schema) throws SchemaException { super(library, schema); }

		private boolean locked;
		public boolean isLocked() { return locked; }
		public void setLocked(boolean value) { locked = value; }

		static {
			// Runs once, when Lock is initialised. It registers "locked" for Lock.class only, so a
			// plain Box does not list it and refuses it, as
			// propertiesAreLookedUpThroughSuperclasses checks.
			registerProperty("locked", PropertyHandlers.booleanPropertyHandler, Lock.class, true);
		}
	}

	/**
	 * Lets a test body throw checked exceptions from inside the event-thread task.
	 */
	private interface Body { void run(DefaultSchema schema) throws Exception; }

	/**
	 * Creates the schema inside the task, so creating it and running the body both happen on the
	 * event thread.
	 */
	private void inSchema(final Body body) throws Exception {
		Gui.edt(new Gui.Task() {
			public void run() throws Exception { body.run(lib.createSchema(errors)); }
		});
	}

	@Test
	public void elementPropertiesBindTheirMethods() throws Exception {
		inSchema(new Body() {
			public void run(DefaultSchema schema) throws Exception {
				Lock lock = new Lock(lib, schema);
				lock.putValue("locked", Boolean.TRUE);
				assertTrue(lock.isLocked());
				lock.setName("door");
				assertEquals("door", lock.getValue("name"));
				lock.putValue("bounds", new Rectangle(1, 2, 30, 40));
				assertEquals(new Rectangle(1, 2, 30, 40), lock.getComponent().getBounds());
				lock.getComponent().setBounds(5, 6, 7, 8);
				assertEquals(new Rectangle(5, 6, 7, 8), lock.getValue("bounds"));
				assertSame(PropertyHandlers.booleanPropertyHandler, lock.getHandler("locked"));
				assertSame(PropertyHandlers.rectanglePropertyHandler, lock.getHandler("bounds"));
				assertTrue(lock.isConcept("name"));
				assertFalse(lock.isConcept("text"));
			}
		});
	}

	/**
	 * Returns how many of the four name-based accessors throw SchemaException for name, so 4 means
	 * every accessor refuses it. The put uses a null value, so only the name can cause the
	 * refusal.
	 */
	private static int refusedUnknown(Properties p, String name) {
		int n = 0;
		try { p.getValue(name); } catch (SchemaException e) { n++; }
		try { p.putValue(name, null); } catch (SchemaException e) { n++; }
		try { p.getHandler(name); } catch (SchemaException e) { n++; }
		try { p.isConcept(name); } catch (SchemaException e) { n++; }
		return n;
	}

	@Test
	public void propertiesAreLookedUpThroughSuperclasses() throws Exception {
		inSchema(new Body() {
			public void run(DefaultSchema schema) throws Exception {
				Properties lock = new Lock(lib, schema), box = new Box(lib, schema);
				// Superclass properties come first: Box's bounds, name and text, then Lock's
				// locked.
				assertEquals(Arrays.asList("bounds", "name", "text", "locked"), new ArrayList<Object>(lock.getNames()));
				assertEquals(Arrays.asList("bounds", "name", "text"), new ArrayList<Object>(box.getNames()));
				assertEquals(4, refusedUnknown(lock, "nothing"));
				assertEquals("a subclass property is not the superclass's", 4, refusedUnknown(box, "locked"));
			}
		});
	}

	@Test
	public void propertyContainersNotifyTheirListeners() throws Exception {
		inSchema(new Body() {
			public void run(DefaultSchema schema) throws Exception {
				DefaultProperties properties = new DefaultProperties(null);
				// The three flags allow create, change and delete, in the same argument order that
				// restrictionsRefuse uses with its deciders. So every operation reaches
				// properties.
				RestrictedProperties restricted = new RestrictedProperties(properties, true, true, true);
				final List<String> seen = new ArrayList<String>();
				// Records each notification as "name=value", or "name gone" when the property is
				// no longer defined.
				new SimplePropertiesAdapter(schema, restricted, new SimplePropertiesAdapter.Delegate() {
					public void newPropertyValue(String property, boolean defined, Object value) {
						seen.add(property + (defined ? "=" + value : " gone"));
					}
				});
				AtomicInteger calls = new AtomicInteger();
				// Invokes the named method on calls for each notification, so calls counts them.
				// The assertion later expects the same 4 notifications that seen records.
				new SimplePropertiesAdapter2(properties, calls, "incrementAndGet");
				restricted.create("size", 1, PropertyHandlers.integerPropertyHandler);
				restricted.putValue("size", 2);
				assertEquals(2, properties.getValue("size"));
				restricted.delete("size", null);
				assertFalse(properties.containsProperty("size"));
				// The expected list holds a fourth notification, with a null property name and no
				// defined value, after size=1 from create, size=2 from the put, and the deletion.
				properties.completeChanges();
				assertEquals(Arrays.asList("size=1", "size=2", "size gone", "null gone"), seen);
				assertEquals(4, calls.get());
				// A deleted property is gone for good: putting to it is refused rather than
				// recreating it.
				try { properties.putValue("size", 3); fail("put to a deleted property"); } catch (SchemaException e) {}
				// Creating with a null value and a null handler is accepted. A second create of
				// the same name is refused and leaves the value null.
				properties.create("a", null, null);
				try { properties.create("a", 1, null); fail("created twice"); } catch (SchemaException e) {}
				assertNull(properties.getValue("a"));
				assertEquals("alpha", lib.addBox(schema, "alpha", new Rectangle()).toString());
			}
		});
	}

	@Test
	public void restrictionsRefuse() throws Exception {
		inSchema(new Body() {
			public void run(DefaultSchema schema) throws Exception {
				DefaultProperties properties = new DefaultProperties(null);
				properties.create("open", 1, PropertyHandlers.integerPropertyHandler);
				properties.create("fixed", 2, PropertyHandlers.integerPropertyHandler);
				// The arguments decide create, change and delete in that order. Create and delete
				// are always denied, and change is allowed only for "open".
				Properties restricted = new RestrictedProperties(properties, RestrictedProperties.ALWAYS_DENY,
					new RestrictedProperties.RestrictedAction() {
						public boolean allowAction(String property) { return "open".equals(property); }
					}, RestrictedProperties.ALWAYS_DENY);
				try { restricted.create("new", 0, null); fail("create"); } catch (SchemaException e) {}
				assertFalse(properties.containsProperty("new"));
				try { restricted.putValue("fixed", 3); fail("change"); } catch (SchemaException e) {}
				assertEquals(2, properties.getValue("fixed"));
				restricted.putValue("open", 3);
				assertEquals(3, properties.getValue("open"));
				try { restricted.delete("open", null); fail("delete"); } catch (SchemaException e) {}
				assertTrue(properties.containsProperty("open"));
				// The schema's shared properties refuse deletion as well.
				try { schema.getSharedProperties().delete("backgroundColor", null); fail("shared delete"); } catch (SchemaException e) {}
				Box box = lib.addBox(schema, "b", new Rectangle());
				// Element properties refuse both create and delete, so the "name" property keeps
				// its value.
				try { box.create("new", null, null); fail("element create"); } catch (SchemaException e) {}
				try { box.delete("name", null); fail("element delete"); } catch (SchemaException e) {}
				assertEquals("b", box.getValue("name"));
			}
		});
	}

	/**
	 * Resolves the library name "fixture" to lib, so library resources are written with that
	 * prefix, such as "fixture.arrow".
	 */
	private ReferenceTranslator libraries() {
		return ReferenceTranslatorFactory.createTranslatorForArray(new String[] { "fixture" }, new Object[] { lib });
	}

	/**
	 * Resolves the element name "alpha" to box, which the element and dock handlers need.
	 */
	private static ReferenceTranslator elements(Box box) {
		return ReferenceTranslatorFactory.createTranslatorForArray(new String[] { "alpha" }, new Object[] { box });
	}

	@Test
	public void handlersFormatAndParseBack() throws Exception {
		inSchema(new Body() {
			public void run(DefaultSchema schema) throws Exception {
				Box box = lib.addBox(schema, "alpha", new Rectangle(0, 0, 20, 20));
				ReferenceTranslator libraries = libraries(), elements = elements(box);
				Object[] cases = {
					PropertyHandlers.colorPropertyHandler, new Color(10, 200, 30),
					PropertyHandlers.stringPropertyHandler, "a text",
					PropertyHandlers.doublePropertyHandler, -2.5,
					PropertyHandlers.integerPropertyHandler, -7,
					PropertyHandlers.pointPropertyHandler, new Point(3, -4),
					PropertyHandlers.point2DPropertyHandler, new Point2D.Double(1.5, -2.25),
					PropertyHandlers.booleanPropertyHandler, Boolean.TRUE,
					PropertyHandlers.rectanglePropertyHandler, new Rectangle(1, 2, 3, 4),
					PropertyHandlers.elementPropertyHandler, box,
					PropertyHandlers.dockPropertyHandler, box.getDock(null),
					PropertyHandlers.resourcePropertyHandler, lib.arrow,
				};
				// cases holds pairs of handler and value. Each value is formatted, then parsed,
				// and must come back equal. The formatted text is the assertion message, so a
				// failure shows the text that was produced.
				for (int i = 0; i < cases.length; i += 2) {
					PropertyHandler handler = (PropertyHandler) cases[i];
					String text = handler.format(libraries, elements, cases[i + 1]);
					assertEquals(text, cases[i + 1], handler.parse(libraries, elements, text));
				}
			}
		});
	}

	@Test
	public void handlersRefuseBadTexts() throws Exception {
		inSchema(new Body() {
			public void run(DefaultSchema schema) throws Exception {
				Box box = lib.addBox(schema, "alpha", new Rectangle(0, 0, 20, 20));
				ReferenceTranslator libraries = libraries(), elements = elements(box);
				// Triples of label, handler and malformed text. Each must be refused through
				// ParseException.
				Object[] cases = {
					"color", PropertyHandlers.colorPropertyHandler, "#12345g",
					"color", PropertyHandlers.colorPropertyHandler, "",
					"double", PropertyHandlers.doublePropertyHandler, "1.2.3",
					"integer", PropertyHandlers.integerPropertyHandler, "1.5",
					"point", PropertyHandlers.pointPropertyHandler, "(1;2)",
					"point", PropertyHandlers.pointPropertyHandler, "(a,2)",
					"point", PropertyHandlers.pointPropertyHandler, "",
					"point2D", PropertyHandlers.point2DPropertyHandler, "(1.5,x)",
					"rectangle", PropertyHandlers.rectanglePropertyHandler, "(1,2,3)",
					"rectangle", PropertyHandlers.rectanglePropertyHandler, "(1,2,3,x)",
					"dock", PropertyHandlers.dockPropertyHandler, "alpha",
					"dock", PropertyHandlers.dockPropertyHandler, "alpha(top)",
					"resource", PropertyHandlers.resourcePropertyHandler, "arrow",
				};
				// Records each case that returned a value or threw a RuntimeException instead of
				// ParseException. The final assertion prints all such cases at once rather than
				// stopping at the first.
				List<String> wrong = new ArrayList<String>();
				for (int i = 0; i < cases.length; i += 3) {
					String what = cases[i] + " \"" + cases[i + 2] + "\"";
					try {
						wrong.add(what + " gave " + ((PropertyHandler) cases[i + 1]).parse(libraries, elements, (String) cases[i + 2]));
					} catch (ParseException e) {
					} catch (RuntimeException e) {
						wrong.add(what + " threw " + e.getClass().getSimpleName());
					}
				}
				assertTrue(wrong.toString(), wrong.isEmpty());
			}
		});
	}
}
