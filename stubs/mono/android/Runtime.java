// Stand-in for the managed runtime that loads the app's Java peers. register records the managed
// type and method list of each peer class; the agent (RuntimeAgent) binds every native n_* method
// of a peer to dispatch, where the managed peer logs the call and does what a managed override
// that only calls its base does: it runs the Java base class's method of the same name, without
// the n_ prefix, and returns its result (the default value where the base has none or it is
// abstract).
package mono.android;

import android.util.Log;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Runtime {
	public record Registration(String managedType, String methods) {
	}

	public record Call(Object peer, String managedType, String method, Object[] args) {
	}

	public static final Map<Class<?>, Registration> registrations = new ConcurrentHashMap<>();
	public static final List<Call> calls = new CopyOnWriteArrayList<>();

	private Runtime() {
	}

	public static void register(String managedType, Class<?> type, String methods) {
		registrations.put(type, new Registration(managedType, methods));
		log(String.format("register %s for %s: [%s]", managedType, type.getName(),
				methods.trim().replace('\n', ' ')));
	}

	/** The body that RuntimeAgent gives each native n_* method of a peer. */
	public static Object dispatch(Object peer, Class<?> declaring, String method, String descriptor,
			Object[] args) throws Throwable {
		Registration registration = registrations.get(declaring);
		String managedType = registration != null ? registration.managedType() : declaring.getName();
		calls.add(new Call(peer, managedType, method, args));
		log(String.format("call %s on %s with %s", method, managedType, Arrays.deepToString(args)));

		MethodType type = MethodType.fromMethodDescriptorString(descriptor, declaring.getClassLoader());
		String baseName = method.substring(2);
		Method base = findMethod(declaring.getSuperclass(), baseName, type.parameterArray());
		if (base == null || Modifier.isAbstract(base.getModifiers())) {
			return type.returnType() == void.class ? null : MethodHandles.zero(type.returnType()).invoke();
		}
		return MethodHandles.privateLookupIn(declaring, MethodHandles.lookup())
				.findSpecial(declaring.getSuperclass(), baseName, type, declaring)
				.bindTo(peer).invokeWithArguments(args);
	}

	private static Method findMethod(Class<?> type, String name, Class<?>[] parameters) {
		for (; type != null; type = type.getSuperclass()) {
			try {
				return type.getDeclaredMethod(name, parameters);
			} catch (NoSuchMethodException e) {
				// look further up
			}
		}
		return null;
	}

	public static void log(String message) {
		Log.i("MonoRuntime", message);
	}
}
