/*
 * Main activity built on FormsAppCompatActivity, with onCreate, startActivity,
 * onRequestPermissionsResult, onStart, onStop, onResume and onNewIntent all implemented in managed
 * code. The static block registers those seven bindings, a constructor activates the managed
 * object, and each override forwards its arguments straight to a native method without calling
 * super in Java. Android drives the lifecycle as onCreate, onStart, onResume and later onStop, and
 * the native side sees the calls in that order.
 */
package seltenix;

public class MainActivity
	extends crc643f46942d9dd1fff9.FormsAppCompatActivity
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	// Registers this Java peer and its native method bindings with its managed type.
	static {
		// Seven entries, one per override below, each pairing a native method with its JNI
		// signature and handler name.
		__md_methods = 
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"n_startActivity:(Landroid/content/Intent;)V:GetStartActivity_Landroid_content_Intent_Handler\n" +
			"n_onRequestPermissionsResult:(I[Ljava/lang/String;[I)V:GetOnRequestPermissionsResult_IarrayLjava_lang_String_arrayIHandler\n" +
			"n_onStart:()V:GetOnStartHandler\n" +
			"n_onStop:()V:GetOnStopHandler\n" +
			"n_onResume:()V:GetOnResumeHandler\n" +
			"n_onNewIntent:(Landroid/content/Intent;)V:GetOnNewIntent_Landroid_content_Intent_Handler\n" +
			"";
		mono.android.Runtime.register ("PennFoodSafety.Droid.MainActivity, PennFoodSafety.Android", MainActivity.class, __md_methods);
	}


	public MainActivity ()
	{
		super ();
		// Only the exact type activates its managed peer; subclasses do their own.
		if (getClass () == MainActivity.class)
			mono.android.TypeManager.Activate ("PennFoodSafety.Droid.MainActivity, PennFoodSafety.Android", "", this, new java.lang.Object[] {  });
	}


	/**
	 * The layout id goes to the base class. The int is boxed into the argument array to match the
	 * System.Int32 parameter in the signature.
	 */
	public MainActivity (int contentLayoutId)
	{
		super (contentLayoutId);
		if (getClass () == MainActivity.class)
			mono.android.TypeManager.Activate ("PennFoodSafety.Droid.MainActivity, PennFoodSafety.Android", "System.Int32, mscorlib", this, new java.lang.Object[] { contentLayoutId });
	}


	@Override
	public void onCreate (android.os.Bundle bundle)
	{
		n_onCreate (bundle);
	}

	private native void n_onCreate (android.os.Bundle bundle);


	@Override
	public void startActivity (android.content.Intent intent)
	{
		// Every startActivity(Intent) call on this activity goes through managed code, including
		// calls made from Java. Other startActivity overloads are not overridden here.
		n_startActivity (intent);
	}

	private native void n_startActivity (android.content.Intent intent);


	@Override
	public void onRequestPermissionsResult (int requestCode, java.lang.String[] permissions, int[] grantResults)
	{
		// permissions and grantResults are parallel arrays matched by index, and both are passed
		// through untouched.
		n_onRequestPermissionsResult (requestCode, permissions, grantResults);
	}

	private native void n_onRequestPermissionsResult (int requestCode, java.lang.String[] permissions, int[] grantResults);


	@Override
	public void onStart ()
	{
		n_onStart ();
	}

	private native void n_onStart ();


	@Override
	public void onStop ()
	{
		n_onStop ();
	}

	private native void n_onStop ();


	@Override
	public void onResume ()
	{
		n_onResume ();
	}

	private native void n_onResume ();


	@Override
	public void onNewIntent (android.content.Intent intent)
	{
		// Called when a running instance receives a new intent. getIntent still returns the
		// earlier one unless setIntent is called.
		n_onNewIntent (intent);
	}

	private native void n_onNewIntent (android.content.Intent intent);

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
