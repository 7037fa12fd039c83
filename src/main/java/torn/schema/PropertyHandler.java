package torn.schema;

import java.text.ParseException;

/**
 * Converts a property value to text and back; references to libraries
 * and elements go through the translators.
 */
public interface PropertyHandler {
	public String format(ReferenceTranslator libraries, ReferenceTranslator elements, Object object);

	public Object parse(ReferenceTranslator libraries, ReferenceTranslator elements, String text)
		throws ParseException;
}
