/*
 * A Function that calls one public method on a fixed target. The method is looked up by reflection
 * once, in the constructor, and a failed lookup becomes an IllegalArgumentException. invoke passes
 * its arguments straight to Method.invoke.
 */
package torn.dynamic;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import torn.util.Function;

/**
 * Invokes a public method, by its name, on the target.
 */
public class MethodInvocation implements Function {
	private final Object target;
	private final Method method;

	public MethodInvocation(Object target, String name) {
		this(target, name, new Class[0]);
	}

	public MethodInvocation(Object target, String name, Class[] parameterTypes) {
		this(target.getClass(), target, name, parameterTypes);
	}

	//-- parameterTypes null: the only public method of that name
	protected MethodInvocation(Class c, Object target, String name, Class[] parameterTypes) {
		this.target = target;
		try {
			// With null parameter types, find takes the first public method of that name in
			// getMethods order, which Java leaves unspecified, so an overloaded name picks any one
			// of them.
			method = parameterTypes != null ? c.getMethod(name, parameterTypes) : find(c, name);
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static Method find(Class c, String name) throws NoSuchMethodException {
		Method[] methods = c.getMethods();
		for (int i = 0; i < methods.length; i++)
			if (methods[i].getName().equals(name)) return methods[i];
		throw new NoSuchMethodException(c.getName() + '.' + name);
	}

	public Object invoke(Object... args) {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			// Unwraps the called method's failure: runtime exceptions and errors are rethrown as
			// they are, and checked ones are wrapped in RuntimeException.
			Throwable nested = e.getTargetException();
			if (nested instanceof RuntimeException) throw (RuntimeException) nested;
			if (nested instanceof Error) throw (Error) nested;
			throw new RuntimeException(nested);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}
