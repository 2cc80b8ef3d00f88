/*
 * Java peer that the Mono runtime pairs with a managed type. The static block registers this class
 * with an empty method list, the constructor activates the managed instance, and refList holds
 * Java objects for the managed side.
 */
package com.myscan;

/**
 * Java peer of the managed AdvertisementManager, handed to AdvertisementManagerBinder.
 */
public class advertisementmanager
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("Mdc.MyScan.Shared.Droid.Advertisements.AdvertisementManager, Mdc.MyScan.Shared.Droid", advertisementmanager.class, __md_methods);
	}
	public advertisementmanager ()
	{
		super ();
		// Activation runs only for this exact class, so an instance of a subclass is not activated
		// here.
		if (getClass () == advertisementmanager.class)
			mono.android.TypeManager.Activate ("Mdc.MyScan.Shared.Droid.Advertisements.AdvertisementManager, Mdc.MyScan.Shared.Droid", "", this, new java.lang.Object[] {  });
	}
	/**
	 * Created on the first add and emptied, not dropped, by monodroidClearReferences; while an
	 * object sits here it stays reachable from Java.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
