/*
 * SpannableStringBuilder subclass backed by a managed peer that overrides no methods. The
 * registration list is empty, so every editing call runs Android's own implementation, and the
 * constructors only create the peer. The sequence constructor lets super copy the text and its
 * spans before activation.
 */
package fenrifen;

public class CustomSpannableStringBuilder
	extends android.text.SpannableStringBuilder
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("Mdc.MyScan.Shared.Droid.Utils.CustomSpannableStringBuilder, Mdc.MyScan.Shared.Droid", CustomSpannableStringBuilder.class, __md_methods);
	}
	public CustomSpannableStringBuilder ()
	{
		super ();
		// A subclass constructor skips this branch, leaving peer activation to the most-derived
		// class.
		if (getClass () == CustomSpannableStringBuilder.class)
			mono.android.TypeManager.Activate ("Mdc.MyScan.Shared.Droid.Utils.CustomSpannableStringBuilder, Mdc.MyScan.Shared.Droid", "", this, new java.lang.Object[] {  });
	}
	public CustomSpannableStringBuilder (java.lang.CharSequence sequence)
	{
		super (sequence);
		// The signature string names the managed constructor to run; it must match the argument
		// array, one ICharSequence for the one sequence.
		if (getClass () == CustomSpannableStringBuilder.class)
			mono.android.TypeManager.Activate ("Mdc.MyScan.Shared.Droid.Utils.CustomSpannableStringBuilder, Mdc.MyScan.Shared.Droid", "Java.Lang.ICharSequence, Mono.Android", this, new java.lang.Object[] { sequence });
	}
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}
	/**
	 * Clearing keeps the list allocated for later adds, and the dropped objects are no longer held
	 * through this peer.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
