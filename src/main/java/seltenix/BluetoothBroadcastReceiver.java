/*
 * Receives broadcasts and hands each one to managed code. The static block binds onReceive to its
 * native method, the constructor creates the managed object, and onReceive passes the context and
 * intent through unchanged.
 */
package seltenix;

public class BluetoothBroadcastReceiver
	extends android.content.BroadcastReceiver
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	// Registers this Java peer and its native method bindings with its managed type.
	static {
		// One entry, which binds onReceive's two-argument JNI signature to its handler.
		__md_methods = 
			"n_onReceive:(Landroid/content/Context;Landroid/content/Intent;)V:GetOnReceive_Landroid_content_Context_Landroid_content_Intent_Handler\n" +
			"";
		mono.android.Runtime.register ("PennFoodSafety.Droid.BluetoothBroadcastReceiver, PennFoodSafety.Android", BluetoothBroadcastReceiver.class, __md_methods);
	}


	public BluetoothBroadcastReceiver ()
	{
		super ();
		// Only the exact type activates its managed peer; subclasses do their own.
		if (getClass () == BluetoothBroadcastReceiver.class)
			mono.android.TypeManager.Activate ("PennFoodSafety.Droid.BluetoothBroadcastReceiver, PennFoodSafety.Android", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onReceive (android.content.Context context, android.content.Intent intent)
	{
		// onReceive returns only when n_onReceive does. For receivers registered without a
		// handler, this runs on the main thread, so slow managed work blocks it.
		n_onReceive (context, intent);
	}

	private native void n_onReceive (android.content.Context context, android.content.Intent intent);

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
