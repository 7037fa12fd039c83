/*
 * Exception of schema and property operations, with factory methods that build the message for
 * each common failure.
 */
package torn.schema;

import java.text.ParseException;

/**
 * Exception of schema and property operations.
 */
public class SchemaException extends Exception {
	public SchemaException(String message) { super(message); }

	public SchemaException(String message, Throwable cause) { super(message, cause); }

	public static SchemaException noRights(String action, Object source, String property) {
		// For example: No rights to write 'name' of X.
		return new SchemaException("No rights to " + action + " '" + property + "' of " + source);
	}

	public static SchemaException propertyDoesNotExist(Object source, String property) {
		return new SchemaException("Property '" + property + "' does not exist in " + source);
	}

	public static SchemaException propertyAlreadyExists(Object source, String property) {
		return new SchemaException("Property '" + property + "' already exists in " + source);
	}

	public static SchemaException cannotParseProperty(Element element, String property, ParseException ex) {
		// Keeps the ParseException as the cause and copies its message into this one.
		return new SchemaException("Cannot parse property '" + property + "' of " + element + ": " + ex.getMessage(), ex);
	}
}
