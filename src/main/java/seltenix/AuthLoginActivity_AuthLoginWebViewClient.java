/*
 * Supplies a WebViewClient whose URL-loading decision is made in managed code. The static block
 * binds one native method. Either constructor activates the managed object, and
 * shouldOverrideUrlLoading returns whatever the native method decides.
 */
package seltenix;

public class AuthLoginActivity_AuthLoginWebViewClient
	extends android.webkit.WebViewClient
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	// Registers this Java peer and its native method bindings with its managed type.
	static {
		// A single entry maps the request-based shouldOverrideUrlLoading overload to its native
		// handler.
		__md_methods = 
			"n_shouldOverrideUrlLoading:(Landroid/webkit/WebView;Landroid/webkit/WebResourceRequest;)Z:GetShouldOverrideUrlLoading_Landroid_webkit_WebView_Landroid_webkit_WebResourceRequest_Handler\n" +
			"";
		mono.android.Runtime.register ("PennFoodSafety.Droid.AuthLoginActivity+AuthLoginWebViewClient, PennFoodSafety.Android", AuthLoginActivity_AuthLoginWebViewClient.class, __md_methods);
	}


	public AuthLoginActivity_AuthLoginWebViewClient ()
	{
		super ();
		// Only the exact type activates its managed peer; subclasses do their own.
		if (getClass () == AuthLoginActivity_AuthLoginWebViewClient.class)
			mono.android.TypeManager.Activate ("PennFoodSafety.Droid.AuthLoginActivity+AuthLoginWebViewClient, PennFoodSafety.Android", "", this, new java.lang.Object[] {  });
	}


	/**
	 * WebViewClient has only a no-argument constructor, so activity is not passed to super. It
	 * reaches only the managed constructor and is not stored on the Java side.
	 */
	public AuthLoginActivity_AuthLoginWebViewClient (android.app.Activity activity)
	{
		super ();
		if (getClass () == AuthLoginActivity_AuthLoginWebViewClient.class)
			mono.android.TypeManager.Activate ("PennFoodSafety.Droid.AuthLoginActivity+AuthLoginWebViewClient, PennFoodSafety.Android", "Android.App.Activity, Mono.Android", this, new java.lang.Object[] { activity });
	}


	@Override
	public boolean shouldOverrideUrlLoading (android.webkit.WebView view, android.webkit.WebResourceRequest request)
	{
		// True stops the WebView from loading the URL itself, and false lets it load normally.
		// Only this request-based overload is overridden, so the String-URL overload keeps the
		// base behavior.
		return n_shouldOverrideUrlLoading (view, request);
	}

	private native boolean n_shouldOverrideUrlLoading (android.webkit.WebView view, android.webkit.WebResourceRequest request);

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
