package torn.util;

import java.text.ParseException;

/**
 * Converts values to text and back.
 */
public interface FormatHandler {
	public String format(Object object);

	public Object parse(String text) throws ParseException;
}
