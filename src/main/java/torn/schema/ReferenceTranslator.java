package torn.schema;

/**
 * Names objects and finds them by their names.
 */
public interface ReferenceTranslator<X> {
	public String getName(X object);

	public X getObject(String name);
}
