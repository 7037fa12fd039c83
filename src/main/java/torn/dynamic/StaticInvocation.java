package torn.dynamic;

/**
 * Invokes a public static method, by its name, of the class.
 */
public class StaticInvocation extends MethodInvocation {
	public StaticInvocation(Class c, String name) {
		super(c, null, name, null);
	}
}
