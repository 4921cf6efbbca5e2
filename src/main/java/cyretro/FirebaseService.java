/*
 * Bridges Firebase Cloud Messaging callbacks to a managed .NET type. The static block registers
 * the two native method bindings, and the constructor creates the matching managed peer. Each
 * overridden callback forwards its argument unchanged to a native method that the managed side
 * implements. The reference list keeps Java objects reachable on behalf of that peer.
 */
package cyretro;

public class FirebaseService
	extends com.google.firebase.messaging.FirebaseMessagingService
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onNewToken:(Ljava/lang/String;)V:GetOnNewToken_Ljava_lang_String_Handler\n" +
			"n_onMessageReceived:(Lcom/google/firebase/messaging/RemoteMessage;)V:GetOnMessageReceived_Lcom_google_firebase_messaging_RemoteMessage_Handler\n" +
			"";
		mono.android.Runtime.register ("PennFoodSafety.Droid.Services.FirebaseService, PennFoodSafety.Android", FirebaseService.class, __md_methods);
	}


	public FirebaseService ()
	{
		super ();
		// Activation runs only for this exact class, so a subclass instance is not activated as
		// this type here.
		if (this.getClass () == FirebaseService.class) {
			mono.android.TypeManager.Activate ("PennFoodSafety.Droid.Services.FirebaseService, PennFoodSafety.Android", "", this, new java.lang.Object[] {  });
		}
	}


	@Override
	public void onNewToken (java.lang.String token)
	{
		n_onNewToken (token);
	}

	private native void n_onNewToken (java.lang.String token);


	@Override
	public void onMessageReceived (com.google.firebase.messaging.RemoteMessage message)
	{
		n_onMessageReceived (message);
	}

	private native void n_onMessageReceived (com.google.firebase.messaging.RemoteMessage message);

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
