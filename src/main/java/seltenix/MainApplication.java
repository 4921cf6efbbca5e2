/*
 * Application subclass whose onCreate runs natively. Its constructor passes this instance to the
 * package manager before Android calls onCreate.
 */
package seltenix;

public class MainApplication
	extends androidx.multidex.MultiDexApplication
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		// Unlike the other classes, this block only assigns the method table and makes no register
		// call.
		__md_methods = 
			"n_onCreate:()V:GetOnCreateHandler\n" +
			"";
	}


	public MainApplication ()
	{
		super ();
		mono.MonoPackageManager.setContext (this);
	}


	@Override
	public void onCreate ()
	{
		n_onCreate ();
	}

	private native void n_onCreate ();

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
