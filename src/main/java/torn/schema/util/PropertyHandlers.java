/*
 * Provides shared PropertyHandler instances that turn element property values into text and back.
 * Plain values wrap a FormatHandler and ignore both translators. Element, dock and resource values
 * are references written by name through the element or library ReferenceTranslator, which
 * PropertyEditor supplies when it formats and parses.
 */
package torn.schema.util;

import java.text.ParseException;

import torn.schema.PropertyHandler;
import torn.schema.ReferenceTranslator;
import torn.schema.Resource;
import torn.schema.SymbolLibrary;
import torn.schema.anchor.AnchorTarget;
import torn.schema.anchor.Dock;
import torn.util.FormatHandler;
import torn.util.FormatHandlers;

/**
 * Standardowe obiekty {@link PropertyHandler} dla w&#322;a&#347;ciwo&#347;ci element&#243;w.
 */

public
final class PropertyHandlers
{
	/////////////////////////////////////////////////////////////////
	//
	//
	// referenced property handlers
	//
	//
	/////////////////////////////////////////////////////////////////

  private static
  final class DockPropertyHandler implements PropertyHandler {
    private static final String NAME = "dock";

    public String format(
      ReferenceTranslator librariesTranslator, ReferenceTranslator elementsTranslator, Object object)
    {
      // The text has the form target(dock): the owner's name from the element translator, with '('
      // handled by encodeQuick, then the dock as formatted by the owner's dock format handler.
      Dock dock = (Dock)object;

      // dock reference
      String _target = elementsTranslator.getName(dock.getOwner());
      String _dock = dock.getOwner().getDockFormatHandler().format(dock);
      return SchemaUtils.encodeQuick(_target, '(')+'('+_dock+')';
    }

    public Object parse(
      ReferenceTranslator librariesTranslator, ReferenceTranslator elementsTranslator, String text)
      throws ParseException
    {
      int len = text.length();
      // The text must end with a closing parenthesis; ex always throws, so the lines below run
      // only on text that passed.
      if(text.charAt(len-1) != ')')
        ex(NAME, text);

      int i = SchemaUtils.indexOfEscapeChar(text, '(');
      // A result below 1 means no separator or an empty target name.
      if(i < 1) ex(NAME, text);

      // get dock reference
      AnchorTarget target = (AnchorTarget)elementsTranslator.getObject(
        SchemaUtils.decodeQuick(text.substring(0, i), '('));

      // parse & return dock
      return target.getDockFormatHandler().parse(text.substring(i + 1, text.length() - 1));
    }
  }

  public static
  final class ResourcePropertyHandler implements PropertyHandler {
    private static final String NAME = "resource";

    public String format(
      ReferenceTranslator librariesTranslator, ReferenceTranslator elementsTranslator, Object object)
    {
      // Written as library.resource; library codes built by PropertyEditor are package names,
      // which contain dots, so the library part is encoded against '.' to keep them apart from the
      // separator.
      return SchemaUtils.encodeQuick(librariesTranslator.getName(((Resource)object).getLibrary()), '.')+
        '.'+((Resource)object).getLibrary().getResourcesTranslator().getName(object);
    }

    public Object parse(
      ReferenceTranslator librariesTranslator, ReferenceTranslator elementsTranslator, String text)
      throws ParseException
    {
      // resource: 'library.resource'
      int i = SchemaUtils.indexOfEscapeChar(text, '.');
      // -1 means no separator was found, which is a parse error.
      if(i == -1)
        ex(NAME, text);

      // parse & return resource
      SymbolLibrary library = (SymbolLibrary)librariesTranslator.getObject(
        SchemaUtils.decodeQuick(text.substring(0, i), '.'));
      // Everything after the separator is the resource name, looked up in that library's own
      // resources translator.
      return (Resource)library.getResourcesTranslator().getObject(text.substring(i + 1));
    }
  }

	/////////////////////////////////////////////////////////////////
	//
	//
	// privates
	//
	//
	/////////////////////////////////////////////////////////////////

	private static final class NotReferencePropertyHandler
		implements PropertyHandler
	{
		public
		NotReferencePropertyHandler(FormatHandler handler) {
			this.handler = handler;
		}

		public String
		format(ReferenceTranslator librariesTranslator, ReferenceTranslator elementsTranslator, Object object) {
			return handler.format(object);
		}

		public Object
		parse(ReferenceTranslator librariesTranslator, ReferenceTranslator elementsTranslator, String text) throws ParseException {
			// Any RuntimeException from the wrapped handler becomes a ParseException at offset 0,
			// so callers such as saveProperty see one checked failure type.
			try { return handler.parse(text); }
			catch (RuntimeException e) { throw new ParseException("Bad format: " + text, 0); }
		}

		private final FormatHandler handler;
	}

	private static final class ElementPropertyHandler
		implements PropertyHandler
	{
		public String
		format(ReferenceTranslator librariesTranslator, ReferenceTranslator elementsTranslator, Object object) {
			// An element reference is just the translator's name for the element, in both
			// directions.
			return elementsTranslator.getName(object);
		}

		public Object
		parse(ReferenceTranslator librariesTranslator, ReferenceTranslator elementsTranslator, String text) throws ParseException {
			return elementsTranslator.getObject(text);
		}
	}


	private static void
	ex(String property, String format) throws ParseException {
    // Always throws, so callers use it as a guard and nothing after a failing call runs.
    throw new ParseException("Bad "+property+" format: "+format, 0);
  }


  // handlers

	public static final PropertyHandler
		colorPropertyHandler = new NotReferencePropertyHandler(FormatHandlers.colorFormatHandler()),
		stringPropertyHandler = new NotReferencePropertyHandler(FormatHandlers.stringFormatHandler()),
		doublePropertyHandler = new NotReferencePropertyHandler(FormatHandlers.doubleFormatHandler()),
		integerPropertyHandler = new NotReferencePropertyHandler(FormatHandlers.integerFormatHandler()),
		pointPropertyHandler = new NotReferencePropertyHandler(SchemaHandlers.pointHandler),
		point2DPropertyHandler = new NotReferencePropertyHandler(SchemaHandlers.point2DHandler),
		booleanPropertyHandler = new NotReferencePropertyHandler(SchemaHandlers.booleanHandler),
		rectanglePropertyHandler = new NotReferencePropertyHandler(SchemaHandlers.rectangleHandler),
		elementPropertyHandler = new ElementPropertyHandler(),
    dockPropertyHandler = new DockPropertyHandler(),
    resourcePropertyHandler = new ResourcePropertyHandler();
}
