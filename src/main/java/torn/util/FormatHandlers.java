/*
 * Shared, stateless handlers for colour, string, double and integer values. Every parse failure
 * becomes a ParseException at offset 0 with the message "Bad <type> format: <text>".
 */
package torn.util;

import java.awt.Color;
import java.text.ParseException;

/**
 * Format handlers of simple values.
 */
public final class FormatHandlers {
	private FormatHandlers() {}

	private static ParseException ex(String type, String text) {
		return new ParseException("Bad " + type + " format: " + text, 0);
	}

	private static final FormatHandler colorHandler = new FormatHandler() {
		public String format(Object object) {
			// Setting the alpha byte to ff makes the hex string always 8 digits, and substring(2)
			// drops that byte. Color(0,128,255) gives ff0080ff, which becomes #0080ff. Alpha is
			// lost.
			return "#" + Integer.toHexString(((Color) object).getRGB() | 0xff000000).substring(2);
		}

		public Object parse(String text) throws ParseException {
			// Color.decode goes through Integer.decode, so #, 0x and decimal forms are accepted,
			// and the result is always opaque.
			try { return Color.decode(text); }
			catch (NumberFormatException e) { throw ex("color", text); }
		}
	};

	private static final FormatHandler stringHandler = new FormatHandler() {
		// Any non-String value fails with ClassCastException.
		public String format(Object object) { return (String) object; }

		public Object parse(String text) { return text; }
	};

	private static final FormatHandler doubleHandler = new FormatHandler() {
		// Double.toString output parses back to the same value with Double.valueOf.
		public String format(Object object) { return object.toString(); }

		public Object parse(String text) throws ParseException {
			try { return Double.valueOf(text); }
			catch (NumberFormatException e) { throw ex("double", text); }
		}
	};

	private static final FormatHandler integerHandler = new FormatHandler() {
		public String format(Object object) { return object.toString(); }

		public Object parse(String text) throws ParseException {
			try { return Integer.valueOf(text); }
			catch (NumberFormatException e) { throw ex("integer", text); }
		}
	};

	public static FormatHandler colorFormatHandler() { return colorHandler; }

	public static FormatHandler stringFormatHandler() { return stringHandler; }

	public static FormatHandler doubleFormatHandler() { return doubleHandler; }

	public static FormatHandler integerFormatHandler() { return integerHandler; }
}
