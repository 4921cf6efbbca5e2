/*
 * Hands broadcast intents to a managed .NET receiver: the static block binds n_onReceive, the
 * constructor activates the managed peer, and onReceive passes the context and intent straight
 * through to it.
 */
package cyretro;

public class ScheduledAlarmHandler
	extends android.content.BroadcastReceiver
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each entry reads name:JNI signature:handler, so
		// (Landroid/content/Context;Landroid/content/Intent;)V means a Context and an Intent in
		// and void out; the trailing empty string ends the table.
		__md_methods = 
			"n_onReceive:(Landroid/content/Context;Landroid/content/Intent;)V:GetOnReceive_Landroid_content_Context_Landroid_content_Intent_Handler\n" +
			"";
		mono.android.Runtime.register ("PennFoodSafety.Droid.Services.ScheduledAlarmHandler, PennFoodSafety.Android", ScheduledAlarmHandler.class, __md_methods);
	}


	public ScheduledAlarmHandler ()
	{
		super ();
		if (this.getClass () == ScheduledAlarmHandler.class) {
			mono.android.TypeManager.Activate ("PennFoodSafety.Droid.Services.ScheduledAlarmHandler, PennFoodSafety.Android", "", this, new java.lang.Object[] {  });
		}
	}


	@Override
	public void onReceive (android.content.Context context, android.content.Intent intent)
	{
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
