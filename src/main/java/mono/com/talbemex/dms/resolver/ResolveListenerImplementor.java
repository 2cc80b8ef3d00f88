/*
 * Passes resolver outcomes to a managed peer: onPayloadResolved carries the ResolvedContent, and
 * onError carries the Payload that failed with its ResolveError. The static block binds both
 * native methods, and the constructor activates the managed object for a plain instance. The
 * reference list holds objects the managed peer keeps.
 */
package mono.com.talbemex.dms.resolver;

public class ResolveListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.talbemex.dms.resolver.ResolveListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// The list ends in an empty string, so every entry, the last included, ends with a
		// newline.
		__md_methods = 
			"n_onError:(Lcom/talbemex/dms/payload/Payload;Lcom/talbemex/dms/resolver/Resolver$ResolveError;)V:GetOnError_Lcom_talbemex_dms_payload_Payload_Lcom_talbemex_dms_resolver_Resolver_ResolveError_Handler:Com.Talbemex.Dms.Resolver.IResolveListenerInvoker, TalbemexDMS\n" +
			"n_onPayloadResolved:(Lcom/talbemex/dms/resolver/ResolvedContent;)V:GetOnPayloadResolved_Lcom_talbemex_dms_resolver_ResolvedContent_Handler:Com.Talbemex.Dms.Resolver.IResolveListenerInvoker, TalbemexDMS\n" +
			"";
		mono.android.Runtime.register ("Com.Talbemex.Dms.Resolver.IResolveListenerImplementor, TalbemexDMS", ResolveListenerImplementor.class, __md_methods);
	}


	public ResolveListenerImplementor ()
	{
		super ();
		if (getClass () == ResolveListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Talbemex.Dms.Resolver.IResolveListenerImplementor, TalbemexDMS", "", this, new java.lang.Object[] {  });
	}


	/**
	 * The payload arrives first and the error second, matching the order in the registered
	 * signature.
	 */
	public void onError (com.talbemex.dms.payload.Payload p0, com.talbemex.dms.resolver.Resolver.ResolveError p1)
	{
		n_onError (p0, p1);
	}

	private native void n_onError (com.talbemex.dms.payload.Payload p0, com.talbemex.dms.resolver.Resolver.ResolveError p1);


	public void onPayloadResolved (com.talbemex.dms.resolver.ResolvedContent p0)
	{
		n_onPayloadResolved (p0);
	}

	private native void n_onPayloadResolved (com.talbemex.dms.resolver.ResolvedContent p0);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// After clearing, the held objects are no longer kept reachable by this peer.
		if (refList != null)
			refList.clear ();
	}
}
