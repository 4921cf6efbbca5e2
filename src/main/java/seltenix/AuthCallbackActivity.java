package seltenix;

/**
 * Activity peer that inherits all callback handling from its base; it binds no methods itself.
 */
public class AuthCallbackActivity
	extends crc64a0e0a82d0db9a07d.WebAuthenticatorCallbackActivity
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	// Registers this Java peer with its managed type.
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("PennFoodSafety.Droid.AuthCallbackActivity, PennFoodSafety.Android", AuthCallbackActivity.class, __md_methods);
	}


	/**
	 * Android needs a public no-argument constructor to start an activity; the empty signature
	 * string activates the managed default constructor.
	 */
	public AuthCallbackActivity ()
	{
		super ();
		// Only the exact type activates its managed peer; subclasses do their own.
		if (getClass () == AuthCallbackActivity.class)
			mono.android.TypeManager.Activate ("PennFoodSafety.Droid.AuthCallbackActivity, PennFoodSafety.Android", "", this, new java.lang.Object[] {  });
	}

	/**
	 * Holds references the managed side asks to keep alive; allocated only on the first add.
	 */
	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Drops every held reference at once; does nothing if none was ever added.
	 */
	@Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
