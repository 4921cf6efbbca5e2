/*
 * Gives a managed entry renderer a Java identity as a subclass of EntryRenderer, with no Java
 * overrides beyond construction and reference keeping. The static block binds the class to its
 * managed type once, when the class loads. Each of the three constructors mirrors an Android View
 * constructor. Each one calls super before activation, so the managed object is created only after
 * the Java view exists.
 */
package quanotra;

public class BorderlessEntryRenderer
	extends crc643f46942d9dd1fff9.EntryRenderer
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	// Registers this Java peer with its managed type.
	static {
		// No overridden methods, so the native binding list is left empty.
		__md_methods = 
			"";
		mono.android.Runtime.register ("PennFoodSafety.Droid.Renderers.BorderlessEntryRenderer, PennFoodSafety.Android", BorderlessEntryRenderer.class, __md_methods);
	}


	public BorderlessEntryRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyle)
	{
		super (context, attrs, defStyle);
		// Only the exact type activates its managed peer; subclasses do their own.
		if (getClass () == BorderlessEntryRenderer.class)
			mono.android.TypeManager.Activate ("PennFoodSafety.Droid.Renderers.BorderlessEntryRenderer, PennFoodSafety.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyle });
	}


	/**
	 * The Activate signature lists one managed type per argument, separated by colons, matching
	 * the array order context, attrs.
	 */
	public BorderlessEntryRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		if (getClass () == BorderlessEntryRenderer.class)
			mono.android.TypeManager.Activate ("PennFoodSafety.Droid.Renderers.BorderlessEntryRenderer, PennFoodSafety.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}


	public BorderlessEntryRenderer (android.content.Context context)
	{
		super (context);
		if (getClass () == BorderlessEntryRenderer.class)
			mono.android.TypeManager.Activate ("PennFoodSafety.Droid.Renderers.BorderlessEntryRenderer, PennFoodSafety.Android", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}

	/**
	 * Holds added objects strongly, so they stay reachable from this instance until cleared.
	 */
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
		// Empties the list but keeps it allocated; it does nothing if no reference was ever added.
		if (refList != null)
			refList.clear ();
	}
}
