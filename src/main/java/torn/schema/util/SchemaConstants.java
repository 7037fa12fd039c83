package torn.schema.util;

/**
 * Marker of the classes of the schema library.
 */
public interface SchemaConstants {
}
