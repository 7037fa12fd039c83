/*
 * Saves a schema as text and reads it back. Storing collects the distinct libraries of the
 * schema's elements and gives each library and element a text name through reference translators.
 * It then writes one schema block, one library line per library and one element block per element,
 * with property values formatted by each property's handler. Loading has two phases: a small
 * tokenizer parses the text into metadata objects, and that metadata is then executed against a
 * DefaultSchema. Elements are created first and properties filled in afterwards, so values that
 * name other elements can be resolved.
 */
package torn.schema.util;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import torn.schema.Element;
import torn.schema.LibraryAccessException;
import torn.schema.Properties;
import torn.schema.ReferenceTranslator;
import torn.schema.Schema;
import torn.schema.SchemaException;
import torn.schema.SchemaLoadingException;
import torn.schema.SymbolLibrary;

public final class DefaultSchemaStorageHandler implements SchemaConstants {

	// -----------------------------------------------------------------------

	private static final String LIBRARY = "library";
	private static final String SCHEMA = "schema";
	private static final String ELEMENT = "element";

	/**
	 * Maps a top-level keyword to the state used by the load loop: 0 for library, 1 for schema, 2
	 * for element, and -1 for anything else, which load reports as an error.
	 */
	private static int keyWord(String word) {
		if (LIBRARY.equals(word)) return 0;
		else if (SCHEMA.equals(word)) return 1;
		else if (ELEMENT.equals(word)) return 2;
		return -1;
	}

	/**
	 * Escapes space, the four control whitespace characters and backslash as two-character
	 * sequences that readWord turns back into the original characters. Each character listed in
	 * escapeChars gets a backslash prefix, so the reader takes it as literal text rather than as
	 * the end of the word.
	 */
	private static void writeWord(
		PrintWriter writer, String word, String escapeChars
	) {
		int length = word.length();
		for (int i = 0; i<length; i++) {
			char at = word.charAt(i);
			switch (at) {
				case ' ' : writer.write('\\'); writer.write(' '); break;
				case '\n': writer.write('\\'); writer.write('n'); break;
				case '\r': writer.write('\\'); writer.write('r'); break;
				case '\f': writer.write('\\'); writer.write('f'); break;
				case '\t': writer.write('\\'); writer.write('t'); break;
				case '\\': writer.write('\\'); writer.write('\\'); break;
				default:
					if (escapeChars.indexOf(at) != -1) {
						writer.write('\\');
					}
					writer.write(at);
			}
		}
	}

	/**
	 * Writes a value as a double-quoted literal, or the bare word null. Backslash and quote are
	 * escaped; a newline becomes \n, then the literal is closed, followed by " +", a line break,
	 * margin spaces and a new opening quote, so long multi-line values span several concatenated
	 * lines.
	 */
	private static void writeValue(
		PrintWriter writer, String value, int margin
	) {
		if (value == null) {
			writer.write("null");
			return;
		}
		writer.write('"');
		int length = value.length();
		for (int i = 0; i<length; i++) {
			char at = value.charAt(i);
			switch (at) {
				case '\\':
				case '\"':
					writer.write('\\');
					writer.write(at);
					break;
				case '\n':
					writer.println("\\n\" +");
					for (int n = 0; n<margin; n++) writer.write(' ');
					writer.write('"');
					break;
				default: writer.write(at);
			}
		}
		writer.write('"');
	}

	/**
	 * Writes an indented "key = value" pair. The continuation margin margin + 3 + key length puts
	 * the quotes of continued lines under the first one: with margin 2 and key "text" the opening
	 * quote is at column 9, and continuation lines get 9 spaces.
	 */
	private static void writeProperty(
		PrintWriter writer, int margin, String key, String value) {
		for (int i = margin; i>0; i--) writer.write(' ');
		writeWord(writer, key, "}=");
		writer.write(" = ");
		writeValue(writer, value, margin + 3 + key.length());
	}

	/**
	 * Writes a brace-delimited property list, or "{}" when there is no property object or no
	 * names. Each non-null value is turned into text by that property's handler, which uses the
	 * two translators to write library and element references as names.
	 */
	private static void writePropertyAccess(
		PrintWriter writer, int margin, Properties access,
		ReferenceTranslator librariesTranslator,
		ReferenceTranslator elementsTranslator
	) throws SchemaException {
		if (access == null) {
			writer.write("{}");
			return;
		}
		Collection<String> names = access.getNames();
		if (names.size() == 0) {
			writer.write("{}");
			return;
		}
		writer.println('{');
		boolean was = false;
		for (String key : names) {
			// Redundant properties are left out, and the flag puts a comma and line break only
			// between written entries, never before the first one.
			if (access.isRedundant(key)) continue;
			if (was) writer.println(',');
			else was = true;
			Object value = access.getValue(key);
			writeProperty(writer, margin, key, value != null ?
				access.getHandler(key).format(
					librariesTranslator, elementsTranslator, value
				) : null
			);
		}
		writer.println();
		writer.write('}');
	}

	// -----------------------------------------------------------------------

	private void storeLibraries(
		SymbolLibrary[] libraries,
		ReferenceTranslator<SymbolLibrary> librariesTranslator,
		PrintWriter writer
	) {
		// Each library is written as "library <code> = <class name> {}"; the property block is
		// always empty here, and on load the class name is what finds the project's library
		// instance.
		for (SymbolLibrary library: libraries) {
			writer.println();
			writer.write(LIBRARY);
			writer.write(' ');
			writeWord(writer, librariesTranslator.getName(library), "=");
			writer.write(" = ");
			writeWord(writer, library.getClass().getName(), "{");
			writer.write(" {}");
			writer.println();
		}
	}

	/**
	 * Each element is written as "element <name> = <library code>.<element class> {properties}".
	 * The library code escapes '.', so the first unescaped dot separates library from class when
	 * loading. Elements are written from the last array entry to the first.
	 */
	private static void storeElements(
		Element[] elements, 
		ReferenceTranslator<SymbolLibrary> librariesTranslator,
		ReferenceTranslator<Element> elementsTranslator,
		PrintWriter writer
	) throws SchemaException {
		for (int i = elements.length - 1; i >= 0; i--) {
			writer.println();
			writer.write(ELEMENT);
			writer.write(' ');
			writeWord(
				writer, elementsTranslator.getName(elements[i]), "={"
			);
			writer.write(" = ");
			SymbolLibrary lib = elements[i].getLibrary();
			writeWord(writer, librariesTranslator.getName(lib), ".=");
			writer.write('.');
			writeWord(writer, elements[i].getElementClass(), "={");
			writer.write(' ');
			writePropertyAccess(
				writer, 2, elements[i].getProperties(),
				librariesTranslator, elementsTranslator
			);
			writer.println();
		}
	}

	private ReferenceTranslator createElementsTranslator(Element[] elements) {
		int size = elements.length;
		IdentityHashMap map = new IdentityHashMap(size);
		TreeSet watched = new TreeSet();
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i<size; i++) {
			String name;
			try {
				Object nameValue = elements[i].getProperties().getValue("name");
				name = nameValue != null ? nameValue.toString() : null;
			} catch (SchemaException ex) {
				name = null; // NOT IMPORTANT
			}
			// An element with no name, an empty name or a name starting with '@' gets "@" plus its
			// index. These generated names are not added to the watched set.
			if (name == null || name.length() == 0 || name.charAt(0) == '@') {
				buffer.delete(0, buffer.length());
				buffer.append('@');
				buffer.append(i);
				map.put(elements[i], buffer.toString());
			} else if (!watched.contains(name)) {
				map.put(elements[i], name);
				watched.add(name);
			} else {
				buffer.delete(0, buffer.length());
				buffer.append(name);
				buffer.append('@');
				buffer.append(i);
				String _name = buffer.toString();
				if (!watched.contains(_name)) {
					map.put(elements[i], _name);
					watched.add(_name);
				} else {
					buffer.delete(0, buffer.length());
					buffer.append(name);
					buffer.append('@');
					buffer.append(System.identityHashCode(elements[i]));
					_name = buffer.toString();
					if (!watched.contains(_name)) {
						map.put(elements[i], _name);
						watched.add(_name);
					} else {
						buffer.delete(0, buffer.length());
						buffer.append('@');
						buffer.append(i);
						map.put(elements[i], buffer.toString());
					}
				}
			}
		}
		return ReferenceTranslatorFactory.createFormatterTranslator(map);
	}

	/**
	 * Collects the distinct libraries of the elements in the order they are first seen, comparing
	 * by equals.
	 */
	private static SymbolLibrary[] getLibraries(Element[] elements) {
		if (elements.length == 0) return new SymbolLibrary[0];
		List<SymbolLibrary> libraries = new ArrayList<SymbolLibrary>(2);
		for (Element element: elements) {
			SymbolLibrary library = element.getLibrary();
			if (!libraries.contains(library)) libraries.add(library);
		}
		return libraries.toArray(new SymbolLibrary[libraries.size()]);
	}

	/**
	 * Uses the last segment of the library's package name as its code: a class in package
	 * x.y.shapes gets the code "shapes", and a package with no dot is used whole.
	 */
	private String getDefaultLibraryCode(SymbolLibrary library) {
		String name = library.getClass().getPackage().getName();
		int index = name.lastIndexOf('.');
		return (index != -1 ? name.substring(index + 1) : name);
	}

	/**
	 * Pairs each library with its default code by array position; the translator formats library
	 * references as these codes.
	 */
	private ReferenceTranslator createLibrariesTranslator(SymbolLibrary[] libs) {
		String[] names = new String[libs.length];
		for (int i = 0; i<libs.length; i++) names[i] = getDefaultLibraryCode(libs[i]);
		return ReferenceTranslatorFactory.createTranslatorForArray(names, libs);
	}

	/**
	 * Writes the schema's shared properties as "schema {...}" with an indent of two.
	 */
	private static void storeSchemaProperties(Schema access,
		ReferenceTranslator librariesTranslator,
		ReferenceTranslator elementsTranslator, PrintWriter writer
	) throws SchemaException {
		writer.write(SCHEMA);
		writer.write(' ');
		writePropertyAccess(writer, 2, access.getSharedProperties(),
			librariesTranslator, elementsTranslator);
		writer.println();
	}

	/**
	 * Both translators are built before anything is written, because formatting a property value
	 * may need the name of any element or library. The output order is the schema block, then
	 * libraries, then elements; the loader accepts the blocks in any order.
	 */
	public void store(Schema access, PrintWriter writer
	) throws SchemaException {
		Set<Element> set = access.getElements();
		Element[] elements = set.toArray(new Element[set.size()]);
		SymbolLibrary[] libraries = getLibraries(elements);
		ReferenceTranslator elementsTranslator = createElementsTranslator(elements);
		ReferenceTranslator librariesTranslator = createLibrariesTranslator(libraries);
		storeSchemaProperties(access, librariesTranslator, elementsTranslator, writer);
		storeLibraries(libraries, librariesTranslator, writer);
		storeElements(elements, librariesTranslator, elementsTranslator, writer);
	}

	// -----------------------------------------------------------------------

	public final static class TextParser {

		private static final String UNEXPECTED_END_OF_FILE =
			"Unexpected end of file.";

		private final Reader reader;
		/**
		 * One character of lookahead: c holds the next unread character, or -1 at end of input.
		 * Every read method starts from c and leaves c on the first character it did not consume.
		 */
		private int c;

		/**
		 * Always throws; a statement after a call to it is never reached. The offset is always 0.
		 */
		public final void throwEx(String message) throws ParseException {
			throw new ParseException(message, 0);
		}

		public TextParser(Reader reader) throws IOException {
			this.reader = reader;
			c = reader.read();
		}

		public final void skipWhitespace() throws IOException {
			while (c != -1) {
				if ((c == ' ') || (c == '\n') || (c == '\t') ||
					(c == '\r') || (c == '\f'))
					c = reader.read();
				else return;
			}
		}

		/**
		 * Shared by readWord and readValue, so the string a call returns must be taken before the
		 * next call clears the buffer.
		 */
		private final StringBuffer buffer = new StringBuffer(1024);

		/**
		 * Reads a word up to an unescaped space, control whitespace, a character from escapeChars,
		 * or end of input; the terminator is not consumed. A backslash escapes the next character.
		 * With escapeChars "=" the input a\ b=1 gives "a b" and leaves c on '='. Without text
		 * before the terminator the result is empty, which callers check.
		 */
		public final String readWord(String escapeChars)
			throws IOException, ParseException {
			if (c == -1) throwEx(UNEXPECTED_END_OF_FILE);
			buffer.delete(0, buffer.length());
			boolean slash = false;
			while (true) {
				switch (c) {
					case -1:
						return buffer.toString();
					case '\\':
						if (slash) buffer.append('\\');
						slash = !slash;
						break;
					case ' ':
						if (!slash) return buffer.toString();
						buffer.append(' ');
						slash = false;
						break;
					case 'n':
						buffer.append(slash ? '\n' : 'n');
						slash = false;
						break;
					case 'r':
						buffer.append(slash ? '\r' : 'r');
						slash = false;
						break;
					case 't':
						buffer.append(slash ? '\t' : 't');
						slash = false;
						break;
					case 'f':
						buffer.append(slash ? '\f' : 'f');
						slash = false;
						break;
					case '\r':
					case '\n':
					case '\t':
					case '\f':
						if (slash) throwEx("Unexpected whitespace character.");
						return buffer.toString();
					default:
						// Two cases meet here. An unescaped character from escapeChars ends the
						// word. A backslash before any character that is not in escapeChars and
						// has no case above is an error.
						if (slash == (escapeChars.indexOf(c) == -1)) {
							if (slash) throwEx("Unexpected character: " + ((char)c));
							return buffer.toString();
						}
						buffer.append((char)c);
						slash = false;
				}
				c = reader.read();
			}
		}

		/**
		 * Reads a double-quoted literal or the word null. Inside quotes only \\, \" and \n are
		 * escapes; a backslash before any other character is an error. After the closing quote c
		 * moves past it, so the caller sees what follows the literal.
		 */
		public final String readValue() throws IOException, ParseException {
			if (c == -1) throwEx(UNEXPECTED_END_OF_FILE);
			if (c == '\"') {
				c = reader.read();
				buffer.delete(0, buffer.length());
				boolean slash = false;
				while (true) {
					switch (c) {
						case -1:
							throwEx(UNEXPECTED_END_OF_FILE);
						case '\\':
							if (slash) buffer.append('\\');
							slash = !slash;
							break;
						case '\"':
							if (slash) {
								buffer.append('"');
								slash = false;
							} else {
								c = reader.read();
								return buffer.toString();
							}
							break;
						case 'n':
							buffer.append(slash ? '\n' : 'n');
							slash = false;
							break;
						default:
							if (slash) {
								throwEx("Unexpected character: " + c);
							}
							buffer.append((char)c);
					}
					c = reader.read();
				}
			} else if (c == 'n') {
				c = reader.read();
				if (c != 'u') throwEx("Character \" or 'null' expected.");   
				c = reader.read();
				if (c != 'l') throwEx("Character \" or 'null' expected.");   
				c = reader.read();
				if (c != 'l') throwEx("Character \" or 'null' expected.");   
				c = reader.read();
				return null;
			} else {
				throwEx("Character \" or 'null' expected.");   
				return null;
			}
		}

		/**
		 * Returns the current character without consuming it, and fails at end of input.
		 */
		public final char peak() throws ParseException {
			if (c == -1) throwEx(UNEXPECTED_END_OF_FILE);
			return (char)c;
		}

		public final void skip() throws IOException, ParseException {
			if (c == -1) throwEx(UNEXPECTED_END_OF_FILE);
			c = reader.read();
		}

		public final boolean end() {
			return c == -1;
		}
	}
	
	/**
	 * Metadata built by the parsing phase; display writes a readable dump of it to the given
	 * writer.
	 */
	private static abstract class MetaData {

		public abstract void display(Writer out) throws IOException;
		
	}

	/**
	 * Keeps keys and raw values in two parallel lists, in the order they were read. A repeated key
	 * stays in both lists; when executed, the later value overwrites the earlier.
	 */
	private static class PropertiesMetaData extends MetaData {
		
		private final ArrayList keys = new ArrayList();
		private final ArrayList values = new ArrayList();

		private PropertiesMetaData() {
		}

		public final boolean isEmpty() {
			return keys.isEmpty();
		}
		
		public final void putProperty(String key, String value) {
			keys.add(key);
			values.add(value);
		}
		
		public void display(Writer out) throws IOException {
			Iterator keyIterator = keys.iterator();
			Iterator valueIterator = values.iterator();
			while (keyIterator.hasNext()) {
				// Values are printed raw inside quotes, without escaping, so the dump is for
				// reading and is not meant to be loaded again.
				out.write(keyIterator.next() + " = \"" + valueIterator.next() + '"');
				out.write('\n');
			}
		}
		
		/**
		 * Parses each raw value with that property's handler and stores it; a null raw value is
		 * stored as null without calling the handler. A parse error is thrown again with the
		 * property key added to the message.
		 */
		public final void execute(Properties properties, 
			ReferenceTranslator librariesTranslator,
			ReferenceTranslator elementsTranslator
		) throws ParseException, SchemaException {
			int size = keys.size();
			for (int i = 0; i<size; i++) {
				String key = (String)keys.get(i);
				String _value = (String)values.get(i);
				Object value = null;
				try {
					if (_value != null) {
						value = properties.getHandler(key).parse(
							librariesTranslator, elementsTranslator, _value
						);
					}
				} catch (ParseException ex) {
					throw new ParseException("Property: " + key + '\n' + ex.getMessage(), 0);
				}
				properties.putValue(key, value);
			}
		}
	}
	
	/**
	 * A parsed library line: the code used by element types and the class name that must match a
	 * library of the project.
	 */
	private static final class LibraryMetaData extends PropertiesMetaData {
		
		private final String name, path;
		
		public LibraryMetaData(String name, String path) {
			this.name = name;
			this.path = path;
		}

		public final void display(Writer out) throws IOException {
			out.write(name + " = ");
			out.write(path);
			out.write(" {\n");
			super.display(out);
			out.write("}\n\n");
		}
		
		public final String getName() {
			return name;
		}

		public final String getPath() {
			return path;
		}
	}
	
	/**
	 * A parsed element block. The name is null when the element line had no "name =" part, and
	 * bounds is null when no word stood between the type and '{'.
	 */
	private static final class ElementMetaData extends PropertiesMetaData {
		
		private final String name, type, bounds;
		
		public ElementMetaData(String name, String type, String bounds) {
			this.name = name;
			this.type = type;
			this.bounds = bounds;
		}

		public final void display(Writer out) throws IOException {
			if (name != null) {
				out.write(name + " = ");
			}
			out.write(type);
			out.write(" {\n");
			super.display(out);
			out.write("}\n\n");
		}
		
		public final String getName() {
			return name;
		}

		public final String getType() {
			return type;
		}

		public final String getBounds() {
			return bounds;
		}
	}
	
	/**
	 * Root of the parsed document. Its own properties are the schema's shared properties, and it
	 * also holds the library and element entries in file order.
	 */
	private static final class SchemaMetaData extends PropertiesMetaData {
		
		private final ArrayList libraries = new ArrayList(2);
		private final ArrayList elements = new ArrayList(100);
		
		private SchemaMetaData() {
		}
		
		public final void addLibrary(LibraryMetaData meta) {
			libraries.add(meta);
		}
		
		public final void addElement(ElementMetaData meta) {
			elements.add(meta);
		}

		public final void display(Writer out) throws IOException {
			if (!isEmpty()) {
				out.write("schema {\n");
				super.display(out);
				out.write("}\n\n");
			}
			if (libraries.size() > 0) {
				out.write("libraries\n\n");
				for (Iterator i = libraries.iterator(); i.hasNext(); ) {
					((MetaData)i.next()).display(out);
				}
				out.write('\n');
			}
			if (elements.size() > 0) {
				out.write("elements\n\n");
				for (Iterator i = elements.iterator(); i.hasNext(); ) {
					((MetaData)i.next()).display(out);
				}
				out.write('\n');
			}
		}
		
		/**
		 * Builds the schema from the metadata. The interaction mode set first is reset to NORMAL
		 * by the public load method in a finally block. Libraries are resolved first, then all
		 * elements are created and named, then shared properties and element properties are
		 * parsed, so element references in any property can be found.
		 */
		public final void execute(DefaultSchema access
		) throws ParseException, LibraryAccessException, SchemaException {
			access.setInteractionMode(InteractionMode.MASSIVE_CHANGES);
			String[] libraryNames = new String[libraries.size()];
			SymbolLibrary[] libraryInstances = new SymbolLibrary[libraryNames.length];
			for (int i = 0; i<libraries.size(); i++) {
				LibraryMetaData meta = (LibraryMetaData)libraries.get(i);
				libraryNames[i] = meta.getName();
				// Library codes must be unique; each new code is compared with every earlier one.
				for (int j = 0; j<i; j++) {
					if (libraryNames[j].equals(libraryNames[i])) {
						throw new ParseException(
							"There is already library: " + libraryNames[i],
							0
						);
					}
				}
				SymbolLibrary foundLibrary = null;
				// Finds the project library whose class name equals the path; if several match,
				// the last one is used.
				for (SymbolLibrary library: access.getProject().getLibraries()) {
					if (library.getClass().getName().equals(meta.getPath())) {
						foundLibrary = library;
					}
				}
				if (foundLibrary == null) {
					throw new ParseException("Unknown library: " + meta.getPath(), 0);
				}
				libraryInstances[i] = foundLibrary;
			}
			ReferenceTranslator<SymbolLibrary> librariesTranslator = 
				ReferenceTranslatorFactory.createTranslatorForArray(
					libraryNames, libraryInstances
				);
			Element[] all = new Element[elements.size()];
			access.ensureCapacity(elements.size());
			Map<String, Element> map = new TreeMap<String, Element>();
			for (int i = 0, size = elements.size(); i < size; i++) {
				ElementMetaData meta = (ElementMetaData)elements.get(i);
				String type = meta.getType();
				// The type must have an unescaped '.' after at least one character, as in
				// shapes.Circle; index 0 or no dot at all is rejected.
				int index = SchemaUtils.indexOfEscapeChar(type, '.');
				if (index <= 0) throw new ParseException("Character '.' unexpected,", 0);
				SymbolLibrary lib = librariesTranslator.getObject(
					SchemaUtils.decodeQuick(type.substring(0, index), '.')
				);
				all[i] = lib.createElement(type.substring(index + 1), access);
				access.addElement(all[i]);
				// Bounds written between the type and '{' are parsed with the rectangle handler
				// and stored in the element's "bounds" property.
				if (meta.getBounds() != null) {
					all[i].getProperties().putValue(
						"bounds", PropertyHandlers.rectanglePropertyHandler.parse(
							null, null, meta.getBounds()
						)
					);
				}
				if (meta.getName() != null) {
					// Element names must be unique within the file; unnamed elements cannot be
					// referred to by name.
					if (map.containsKey(meta.getName())) {
						throw new ParseException(
							"There is already element: " + meta.getName(), 0
						);
					}
					map.put(meta.getName(), all[i]);
				}
			}
			ReferenceTranslator<Element> elementsTranslator = 
				ReferenceTranslatorFactory.createParserTranslator(map);
			// Shared properties are parsed only now, when every named element is in the map, and
			// errors are marked with "Schema.".
			try {
				execute(
					access.getAccessibleSharedProperties(),
					librariesTranslator, elementsTranslator
				);
			} catch (ParseException ex) {
				throw new ParseException("Schema.\n" + ex.getMessage(), 0);
			}
			// Metadata and created elements are in the same order, so n indexes the element that
			// matches each metadata entry.
			int n = 0;
			for (Iterator i = elements.iterator(); i.hasNext(); ) {
				ElementMetaData meta = (ElementMetaData)i.next();
				try {
					meta.execute(
						all[n].getProperties(), 
						librariesTranslator, elementsTranslator
					);
					n++;
				} catch (ParseException ex) {
					throw new ParseException(
						"Element: " + meta.getName() + '\n' + ex.getMessage(), 0
					);
				}
			}
		}
	}
	
	/**
	 * Parses "{ key = value, ... }". A value may be several literals joined with '+', as "ab\n" +
	 * "cd" giving ab, a newline and cd; null cannot take part in a join. A comma before the
	 * closing brace is accepted, because after a comma the loop checks for '}' again.
	 */
	private static void readPropertyAccess(
		TextParser parser, PropertiesMetaData properties
	) throws IOException, ParseException {
		parser.skipWhitespace();
		if (parser.peak() != '{') parser.throwEx("Character '{' exptected.");
		parser.skip();
		while (true) {
			parser.skipWhitespace();
			if (parser.peak() == '}') {
				parser.skip();
				return;
			}
			String key = parser.readWord("}=");
			// An empty key means the next character is neither a word character nor '}', for
			// example a stray '='.
			if (key.length() == 0) {
				parser.throwEx("Unexpected character: " + parser.peak());
			}
			parser.skipWhitespace();
			if (parser.peak() != '=') {
				parser.throwEx("Character '=' expected.");
			} else parser.skip();
			parser.skipWhitespace();
			String value = parser.readValue();
			parser.skipWhitespace();
			if (parser.peak() == '+') {
				if (value == null) {
					parser.throwEx("Cannot add anything to null value.");
				}
				do {
					parser.skip();
					parser.skipWhitespace();
					String _value = parser.readValue();
					if (_value == null) {
						parser.throwEx("Cannot add null value.");
					} else {
						value += _value;
					}
					parser.skipWhitespace();
				} while (parser.peak() == '+');
			}
			properties.putProperty(key, value);
			switch (parser.peak()) {
				case ',': parser.skip(); continue;
				case '}': parser.skip(); return;
				default:
					parser.throwEx("Unexpected character: " + parser.peak());
			}
		}
	}
	
	/**
	 * Parses the whole text into a SchemaMetaData using a small state machine. The state -1 reads
	 * a keyword, and the states 0, 1 and 2 read the body of a library, schema or element statement
	 * before going back to -1. End of input is checked only at the top of the loop, between
	 * tokens.
	 */
	private static SchemaMetaData load(Reader reader
	) throws IOException, ParseException {
		SchemaMetaData schema = new SchemaMetaData();
		TextParser parser = new TextParser(reader);
		int keyword = -1;
		String word;
		while (true) {
			parser.skipWhitespace();
			if (parser.end()) return schema;
			switch (keyword) {
				case -1:
					word = parser.readWord("{");
					keyword = keyWord(word);
					if (keyword == -1) {
						parser.throwEx("Unexpected '" + word + "'.");
					}
					break;
				case 0:
					word = parser.readWord("=");
					if (word.length() == 0) {
						parser.throwEx("Unexpected character: " + parser.peak());
					}
					parser.skipWhitespace();
					if (parser.peak() != '=') {
						parser.throwEx("Character '=' expected.");
					} else parser.skip();
					parser.skipWhitespace();
					String value = parser.readWord("{");
					if (value.length() == 0) {
						parser.throwEx("Unexpected character: " + parser.peak());
					}
					LibraryMetaData library = new LibraryMetaData(word, value);
					parser.skipWhitespace();
					schema.addLibrary(library);
					readPropertyAccess(parser, library);
					keyword = -1;
					break;
				case 1:
					readPropertyAccess(parser, schema);
					keyword = -1;
					break;
				// Accepts "element type bounds {…}" or "element name = type bounds {…}". The first
				// word is a name only when '=' follows it; otherwise it is the type itself.
				case 2:
					String name = null;
					word = parser.readWord("={");
					if (word.length() == 0) {
						parser.throwEx("Unexpected character: " + parser.peak());
					}
					parser.skipWhitespace();
					if (parser.peak() == '=') {
						name = word;
						parser.skip();
						parser.skipWhitespace();
						word = parser.readWord("{");
						if (word.length() == 0) {
							parser.throwEx("Unexpected character: " + parser.peak());
						}
						parser.skipWhitespace();
					}
					String type = word;
					// When '{' follows the type directly, readWord returns an empty string, which
					// means there are no bounds.
					String bounds = parser.readWord("{");
					if (bounds.length() == 0) {
						bounds = null;
					}
					ElementMetaData meta = new ElementMetaData(name, type, bounds);
					parser.skipWhitespace();
					schema.addElement(meta);
					readPropertyAccess(parser, meta);
					keyword = -1;
					break;
			}
		}
	}
	
	/**
	 * Parsing finishes before any schema change, so a syntax error leaves the schema as it was.
	 * Any failure is wrapped in SchemaLoadingException, including a ClassCastException when access
	 * is not a DefaultSchema.
	 */
	public final void load(Schema access, Reader in
	) throws SchemaLoadingException {
		try {
			LineNumberReader reader = new LineNumberReader(in);
			SchemaMetaData meta = load(reader);
			// Closing the LineNumberReader also closes the given reader.
			reader.close();
			try {
				meta.execute((DefaultSchema)access);
			} finally {
				((DefaultSchema)access).setInteractionMode(InteractionMode.NORMAL);
			}
		} catch (Exception ex) {
			throw new SchemaLoadingException(ex);
		}
	}

}
