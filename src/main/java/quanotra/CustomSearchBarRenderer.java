/*
 * Bridges a managed search-bar renderer into Java as a SearchBarRenderer subclass, with no
 * overridden behavior beyond construction and reference keeping. When the class loads, the static
 * block registers it with its managed counterpart. Each constructor builds the Java view and then
 * activates the managed object with the same arguments.
 */
package quanotra;

public class CustomSearchBarRenderer
	extends crc643f46942d9dd1fff9.SearchBarRenderer
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	// Registers this Java peer with its managed type.
	static {
		// Left empty since no Java method here forwards to native code.
		__md_methods = 
			"";
		mono.android.Runtime.register ("PennFoodSafety.Droid.Renderers.CustomSearchBarRenderer, PennFoodSafety.Android", CustomSearchBarRenderer.class, __md_methods);
	}


	public CustomSearchBarRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyle)
	{
		super (context, attrs, defStyle);
		// Only the exact type activates its managed peer; subclasses do their own.
		if (getClass () == CustomSearchBarRenderer.class)
			mono.android.TypeManager.Activate ("PennFoodSafety.Droid.Renderers.CustomSearchBarRenderer, PennFoodSafety.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyle });
	}


	/**
	 * The signature string and the argument array must list the same parameters in the same order,
	 * here Context then AttributeSet.
	 */
	public CustomSearchBarRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		if (getClass () == CustomSearchBarRenderer.class)
			mono.android.TypeManager.Activate ("PennFoodSafety.Droid.Renderers.CustomSearchBarRenderer, PennFoodSafety.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}


	public CustomSearchBarRenderer (android.content.Context context)
	{
		super (context);
		if (getClass () == CustomSearchBarRenderer.class)
			mono.android.TypeManager.Activate ("PennFoodSafety.Droid.Renderers.CustomSearchBarRenderer, PennFoodSafety.Android", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}

	/**
	 * Stays null until monodroidAddReference first runs.
	 */
	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		// Adding the same object twice stores it twice. Clearing releases both.
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		// Keeps the list allocated for later adds and does nothing when it is still null.
		if (refList != null)
			refList.clear ();
	}
}
