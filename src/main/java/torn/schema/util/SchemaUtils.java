/*
 * Helpers shared by the schema code: colours read from shared properties by name, colour mixing,
 * clamping of bounds, backslash escaping of one separator character, and two dispatchers that
 * route events to listener methods for ListenerList.
 */
package torn.schema.util;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.EventObject;

import torn.schema.Schema;
import torn.schema.SchemaException;
import torn.schema.anchor.AnchorableListener;
import torn.schema.event.PropertiesEvent;
import torn.schema.event.PropertiesListener;
import torn.util.EventDispatcher;

/**
 * Helpers of the schema library.
 */
public final class SchemaUtils {
	private SchemaUtils() {}

	public static Color getBackgroundColor(Schema schema) throws SchemaException {
		// A value that is not a Color fails with ClassCastException.
		return (Color) schema.getSharedProperties().getValue("backgroundColor");
	}

	public static Color getForegroundColor(Schema schema) throws SchemaException {
		return (Color) schema.getSharedProperties().getValue("foregroundColor");
	}

	public static Color getFocusedColor(Schema schema) throws SchemaException {
		return (Color) schema.getSharedProperties().getValue("focusedColor");
	}

	public static Color mixColors(Color c1, Color c2) {
		// Each channel's average rounds down and alpha is not carried. Red (255,0,0) mixed with
		// blue (0,0,255) gives (127,0,127).
		return new Color(
			(c1.getRed() + c2.getRed()) / 2,
			(c1.getGreen() + c2.getGreen()) / 2,
			(c1.getBlue() + c2.getBlue()) / 2
		);
	}

	//-- the schema grows only right and down
	public static void validateBounds(Rectangle r) {
		// Only the origin moves; width and height are kept, so the rectangle shifts rather than
		// shrinks.
		if (r.x < 0) r.x = 0;
		if (r.y < 0) r.y = 0;
	}

	//-- escapes c and the backslash with a backslash
	public static String encodeQuick(String s, char c) {
		// With c ',', the text a,b\c becomes a\,b\\c.
		StringBuffer buffer = new StringBuffer(s.length() + 4);
		for (int i = 0; i < s.length(); i++) {
			char at = s.charAt(i);
			if (at == c || at == '\\') buffer.append('\\');
			buffer.append(at);
		}
		return buffer.toString();
	}

	public static String decodeQuick(String s, char c) {
		StringBuffer buffer = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char at = s.charAt(i);
			// A backslash is dropped only before c or another backslash; any other backslash,
			// including a trailing one, stays. Decoding an encoded string therefore gives back the
			// original.
			if (at == '\\' && i + 1 < s.length() && (s.charAt(i + 1) == c || s.charAt(i + 1) == '\\'))
				at = s.charAt(++i);
			buffer.append(at);
		}
		return buffer.toString();
	}

	//-- index of the first c that is not escaped, -1 if none
	public static int indexOfEscapeChar(String s, char c) {
		for (int i = 0; i < s.length(); i++) {
			char at = s.charAt(i);
			// Skips the character after any backslash. In a\,b,c with ',' the escaped comma at 2
			// is passed and 4 is returned.
			if (at == '\\') i++;
			else if (at == c) return i;
		}
		return -1;
	}

	public static final EventDispatcher propertiesEventDispatcher = new EventDispatcher() {
		public void dispatchEvent(Object _listener, EventObject _event) {
			PropertiesListener listener = (PropertiesListener) _listener;
			PropertiesEvent event = (PropertiesEvent) _event;
			// Ids outside 1..4 are ignored.
			switch (event.getID()) {
				case 1: listener.propertyChanged(event); break;
				case 2: listener.propertyAdded(event); break;
				case 3: listener.propertyRemoved(event); break;
				case 4: listener.propertiesChanged(event); break;
			}
		}
	};

	public static final EventDispatcher anchorableEventDispatcher = new EventDispatcher() {
		public void dispatchEvent(Object _listener, EventObject _event) {
			((AnchorableListener) _listener).anchorableChanged(_event);
		}
	};
}
