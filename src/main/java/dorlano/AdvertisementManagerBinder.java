/*
 * Android Binder whose behavior lives in a managed .NET peer: the static block registers the class
 * with the Mono runtime, and each constructor activates the matching managed constructor. The
 * method list is empty, so no Java method calls into managed code; the binder only carries its
 * peer, and the second constructor passes the manager object across.
 */
package dorlano;

public class AdvertisementManagerBinder
	extends android.os.Binder
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("Mdc.MyScan.Shared.Droid.Advertisements.AdvertisementManagerBinder, Mdc.MyScan.Shared.Droid", AdvertisementManagerBinder.class, __md_methods);
	}
	public AdvertisementManagerBinder ()
	{
		super ();
		// A subclass that is being constructed skips this branch, so only the most-derived class
		// activates its managed peer.
		if (getClass () == AdvertisementManagerBinder.class)
			mono.android.TypeManager.Activate ("Mdc.MyScan.Shared.Droid.Advertisements.AdvertisementManagerBinder, Mdc.MyScan.Shared.Droid", "", this, new java.lang.Object[] {  });
	}
	public AdvertisementManagerBinder (com.myscan.advertisementmanager manager)
	{
		super ();
		if (getClass () == AdvertisementManagerBinder.class)
			mono.android.TypeManager.Activate ("Mdc.MyScan.Shared.Droid.Advertisements.AdvertisementManagerBinder, Mdc.MyScan.Shared.Droid", "Mdc.MyScan.Shared.Droid.Advertisements.AdvertisementManager, Mdc.MyScan.Shared.Droid", this, new java.lang.Object[] { manager });
	}
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		// Objects added here stay reachable from this peer until monodroidClearReferences empties
		// the list.
		refList.add (obj);
	}
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
