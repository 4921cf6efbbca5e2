// Stand-in for the managed runtime's IGCUserPeer: the interface every Java peer of a managed
// object implements, so the runtime can keep the Java objects that the managed side references.
package mono.android;

public interface IGCUserPeer {
	void monodroidAddReference(Object obj);

	void monodroidClearReferences();
}
