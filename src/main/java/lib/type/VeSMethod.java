package lib.type;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A method of an object found by its name and parameter types, private ones included, to be run
 * later. Null parameter types mean a method without parameters. A method that does not exist
 * throws IllegalArgumentException at once, so a renamed method is found on construction.
 */
public class VeSMethod {
	private final Object io_target;
	private final Method io_method;

	public VeSMethod(Class<?> ao_class, Object ao_target, String as_name, Class<?>[] ao_parameter_type) {
		try {
			io_method = ao_class.getDeclaredMethod(as_name, ao_parameter_type);
		}
		catch (NoSuchMethodException lo_exception) {
			throw new IllegalArgumentException("Method " + as_name + " not found in " + ao_class.getName(), lo_exception);
		}
		io_method.setAccessible(true);
		io_target = ao_target;
	}

	/**
	 * Runs the method with the arguments (null for none) and returns its result. An exception the
	 * method throws comes out as it was thrown, not wrapped.
	 */
	public Object Invoke(Object[] ao_argument) throws Exception {
		try {
			return io_method.invoke(io_target, ao_argument);
		}
		catch (InvocationTargetException lo_exception) {
			if (lo_exception.getCause() instanceof Error)
				throw (Error) lo_exception.getCause();
			throw (Exception) lo_exception.getCause();
		}
	}
}
