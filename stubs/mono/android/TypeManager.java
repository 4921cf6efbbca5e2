// Stand-in for the managed runtime's TypeManager: Activate creates the managed peer of a Java
// object. Here it records and logs each activation (managed type, constructor signature, peer and
// arguments).
package mono.android;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TypeManager {
	public record Activation(String managedType, String signature, Object peer, Object[] args) {
	}

	public static final List<Activation> activations = new CopyOnWriteArrayList<>();

	private TypeManager() {
	}

	public static void Activate(String managedType, String signature, Object peer, Object[] args) {
		activations.add(new Activation(managedType, signature, peer, args));
		Runtime.log(String.format("activate %s (%s) for %s with %s", managedType, signature,
				peer.getClass().getName(), Arrays.deepToString(args)));
	}
}
