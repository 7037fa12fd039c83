/*
 * Checks the schema utilities without a shown frame: DescendantListener installing into a
 * component tree, the document change listener, the reference translators, and the quick escape
 * codec. It also checks listeners that remove themselves while an event is being dispatched, both
 * in ListenerList and in a schema.
 */
package torn.schema;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.PlainDocument;

import org.junit.Test;

import torn.schema.event.SchemaAdapter;
import torn.schema.fixture.Gui;
import torn.schema.fixture.TestLibrary;
import torn.schema.util.DefaultSchema;
import torn.schema.util.DescendantListener;
import torn.schema.util.ListenerFactory;
import torn.schema.util.ReferenceTranslatorFactory;
import torn.schema.util.SchemaUtils;
import torn.util.EventDispatcher;
import torn.util.Function;
import torn.util.ListenerList;

/**
 * Helpers (AbstractTemplate is driven in CanvasTest), the quick escapes and listeners removed while called.
 */
public class HelpersTest {
	/**
	 * Records installs and uninstalls in the set. The asserts fail on a second install of the same
	 * component or on an uninstall of one never installed.
	 */
	private static DescendantListener.Delegate into(final Set<Component> installed) {
		return new DescendantListener.Delegate() {
			public void installToComponent(Component c) { assertTrue(installed.add(c)); }
			public void uninstallFromComponent(Component c) { assertTrue(installed.remove(c)); }
		};
	}

	private static Set<Component> set(Component... components) {
		return new HashSet<Component>(Arrays.asList(components));
	}

	@Test
	public void helpers() throws Exception {
		Gui.edt(new Gui.Task() {
			public void run() throws Exception {
				JPanel root = new JPanel(), child = new JPanel();
				JLabel leaf = new JLabel(), late = new JLabel();
				child.add(leaf);
				root.add(child);
				Set<Component> deep = new HashSet<Component>(), flat = new HashSet<Component>();
				// The deep listener (true) covers every descendant, including a label added later
				// under child; the flat one (false) covers direct children only. Removing child
				// uninstalls it with its whole subtree, re-adding installs it again, and dispose
				// uninstalls everything.
				DescendantListener deepListener = new DescendantListener(root, into(deep), true);
				new DescendantListener(root, into(flat), false);
				child.add(late);
				assertEquals(set(child, leaf, late), deep);
				assertEquals(set(child), flat);
				root.remove(child);
				assertEquals(set(), deep);
				assertEquals(set(), flat);
				root.add(child);
				assertEquals(set(child, leaf, late), deep);
				deepListener.dispose();
				assertEquals(set(), deep);

				final int[] changes = { 0 };
				PlainDocument document = new PlainDocument();
				// The insert and the remove each count as one change, giving 2.
				document.addDocumentListener(ListenerFactory.document_onChange(new Function() {
					public Object invoke(Object... args) { return ++changes[0]; }
				}));
				document.insertString(0, "abc", null);
				document.remove(0, 1);
				assertEquals(2, changes[0]);

				Object one = new Object(), two = new Object();
				// Names and objects pair by index; a name not in the array yields null.
				ReferenceTranslator<Object> array = ReferenceTranslatorFactory.createTranslatorForArray(
					new String[] { "one", "two" }, new Object[] { one, two });
				assertEquals("two", array.getName(two));
				assertSame(one, array.getObject("one"));
				assertNull(array.getObject("three"));
				// The formatter translator names objects from an object-to-name map; the parser
				// translator finds objects from a name-to-object map.
				assertEquals("one", ReferenceTranslatorFactory.createFormatterTranslator(
					Collections.singletonMap(one, "one")).getName(one));
				assertSame(two, ReferenceTranslatorFactory.createParserTranslator(
					Collections.singletonMap("two", two)).getObject("two"));
			}
		});
	}

	@Test
	public void quickEscapes() {
		// Each sample must round-trip, and encoding must leave no bare '(': with "(x)" appended,
		// the first unescaped '(' sits exactly at the end of the encoded text. The samples include
		// empty text, a trailing backslash and input that is already escaped.
		for (String s : new String[] { "", "plain", "a(b", "(", "back\\slash(", "end\\", "\\(\\\\(" }) {
			String encoded = SchemaUtils.encodeQuick(s, '(');
			assertEquals(s, SchemaUtils.decodeQuick(encoded, '('));
			assertEquals(s, encoded.length(), SchemaUtils.indexOfEscapeChar(encoded + "(x)", '('));
		}
		// Both '(' and a backslash get a backslash in front, so a(b\ encodes to a\(b\\.
		assertEquals("a\\(b\\\\", SchemaUtils.encodeQuick("a(b\\", '('));
		// Decoding keeps a backslash followed by neither '(' nor a backslash. indexOfEscapeChar
		// does not count an escaped '(', so it returns -1 here.
		assertEquals("a\\b", SchemaUtils.decodeQuick("a\\b", '('));
		assertEquals(-1, SchemaUtils.indexOfEscapeChar("a\\(b", '('));
	}

	@Test
	public void listenersRemovedWhileCalled() throws Exception {
		final List<String> calls = new ArrayList<String>();
		// In the first dispatch, last is still called after self removes itself, because dispatch
		// walks a copy. The second dispatch shows that the removal took effect.
		final ListenerList list = new ListenerList();
		list.add("first");
		list.add("self");
		list.add("last");
		EventDispatcher dispatcher = new EventDispatcher() {
			public void dispatchEvent(Object listener, EventObject event) {
				calls.add((String) listener);
				if ("self".equals(listener)) list.remove(listener);
			}
		};
		list.dispatchEvent(dispatcher, new EventObject(this));
		list.dispatchEvent(dispatcher, new EventObject(this));
		assertEquals(Arrays.asList("first", "self", "last", "first", "last"), calls);

		calls.clear();
		Gui.edt(new Gui.Task() {
			public void run() throws Exception {
				TestLibrary lib = new TestLibrary();
				DefaultSchema schema = lib.createSchema(new ArrayList<SchemaException>());
				Element a = lib.addBox(schema, "a", new Rectangle()), b = lib.addBox(schema, "b", new Rectangle());
				// A schema listener that removes itself while handling a's removal still lets the
				// other listener hear a, and hears nothing of b itself.
				schema.addSchemaListener(new SchemaAdapter() {
					public void elementRemoved(Schema s, Element e) {
						calls.add("self " + e);
						s.removeSchemaListener(this);
					}
				});
				schema.addSchemaListener(new SchemaAdapter() {
					public void elementRemoved(Schema s, Element e) { calls.add("other " + e); }
				});
				schema.removeElement(a);
				schema.removeElement(b);
				assertEquals(Arrays.asList("self a", "other a", "other b"), calls);
				assertTrue(schema.getElements().isEmpty());
			}
		});
	}
}
