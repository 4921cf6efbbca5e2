/*
 * Backs an Activity whose onCreate and onStart run in managed code. The static block registers the
 * two native bindings, the constructor creates the managed object, and each lifecycle override
 * forwards directly to its native method. Android calls onCreate before onStart, so the native
 * side receives them in that order.
 */
package seltenix;

public class AuthLoginActivity
	extends android.app.Activity
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	// Registers this Java peer and its native method bindings with its managed type.
	static {
		// Each entry is a native name, its JNI signature and its handler name. The trailing empty
		// string closes the concatenation.
		__md_methods = 
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"n_onStart:()V:GetOnStartHandler\n" +
			"";
		mono.android.Runtime.register ("PennFoodSafety.Droid.AuthLoginActivity, PennFoodSafety.Android", AuthLoginActivity.class, __md_methods);
	}


	public AuthLoginActivity ()
	{
		super ();
		// Only the exact type activates its managed peer; subclasses do their own.
		if (getClass () == AuthLoginActivity.class)
			mono.android.TypeManager.Activate ("PennFoodSafety.Droid.AuthLoginActivity, PennFoodSafety.Android", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onCreate (android.os.Bundle bundle)
	{
		// This method makes no super call, and Android throws if super.onCreate is never reached,
		// so n_onCreate has to make that call.
		n_onCreate (bundle);
	}

	private native void n_onCreate (android.os.Bundle bundle);


	@Override
	public void onStart ()
	{
		n_onStart ();
	}

	private native void n_onStart ();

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
