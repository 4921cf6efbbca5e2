/*
 * Places a managed button renderer behind a Java view class so that Android can construct or
 * inflate it. Registration binds no native methods. Each of the three constructors mirrors a
 * ButtonRenderer constructor and then activates the managed peer with the same arguments. refList
 * keeps objects alive for that peer.
 */
package fenvador;

public class CircularButtonRenderer
	extends crc64720bb2db43a66fe9.ButtonRenderer
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// The empty table means no Java callback is overridden, so behavior comes from the
		// superclass and the managed peer.
		__md_methods = 
			"";
		mono.android.Runtime.register ("MobileComponents.Droid.CircularButtonRenderer, MobileComponents", CircularButtonRenderer.class, __md_methods);
	}


	public CircularButtonRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyle)
	{
		super (context, attrs, defStyle);
		if (this.getClass () == CircularButtonRenderer.class) {
			// The second string lists managed parameter types separated by colons, each given as
			// type and assembly. Here Context, IAttributeSet and Int32 match context, attrs and
			// defStyle in order, so the string and the argument array must change together.
			mono.android.TypeManager.Activate ("MobileComponents.Droid.CircularButtonRenderer, MobileComponents", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyle });
		}
	}


	public CircularButtonRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		if (this.getClass () == CircularButtonRenderer.class) {
			mono.android.TypeManager.Activate ("MobileComponents.Droid.CircularButtonRenderer, MobileComponents", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
		}
	}


	public CircularButtonRenderer (android.content.Context context)
	{
		super (context);
		if (this.getClass () == CircularButtonRenderer.class) {
			mono.android.TypeManager.Activate ("MobileComponents.Droid.CircularButtonRenderer, MobileComponents", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
		}
	}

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
