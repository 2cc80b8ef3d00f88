/*
 * Relays three DISResultListener callbacks to a managed peer. For audio and image reader results,
 * the managed code returns a List, while onResolved only delivers resolved content. The static
 * block registers all three native methods under one invoker type before use, and each public
 * method passes straight through to its native twin.
 */
package mono.com.talbemex.dis.interfaces;

public class DISResultListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.talbemex.dis.interfaces.DISResultListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// The ")Ljava/util/List;" ending of the first two signatures matches the declared return
		// type of n_onAudioResult and n_onImageResult.
		__md_methods = 
			"n_onAudioResult:(Lcom/talbemex/dms/readers/ReaderResult;)Ljava/util/List;:GetOnAudioResult_Lcom_talbemex_dms_readers_ReaderResult_Handler:Com.Talbemex.Dis.Interfaces.IDISResultListenerInvoker, TalbemexDMS\n" +
			"n_onImageResult:(Lcom/talbemex/dms/readers/ReaderResult;)Ljava/util/List;:GetOnImageResult_Lcom_talbemex_dms_readers_ReaderResult_Handler:Com.Talbemex.Dis.Interfaces.IDISResultListenerInvoker, TalbemexDMS\n" +
			"n_onResolved:(Lcom/talbemex/dms/resolver/ResolvedContent;)V:GetOnResolved_Lcom_talbemex_dms_resolver_ResolvedContent_Handler:Com.Talbemex.Dis.Interfaces.IDISResultListenerInvoker, TalbemexDMS\n" +
			"";
		mono.android.Runtime.register ("Com.Talbemex.Dis.Interfaces.IDISResultListenerImplementor, TalbemexDMS", DISResultListenerImplementor.class, __md_methods);
	}


	public DISResultListenerImplementor ()
	{
		super ();
		if (getClass () == DISResultListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Talbemex.Dis.Interfaces.IDISResultListenerImplementor, TalbemexDMS", "", this, new java.lang.Object[] {  });
	}


	public java.util.List onAudioResult (com.talbemex.dms.readers.ReaderResult p0)
	{
		// The list comes straight from the managed handler and is returned unchanged, so its
		// contents and mutability are decided there.
		return n_onAudioResult (p0);
	}

	private native java.util.List n_onAudioResult (com.talbemex.dms.readers.ReaderResult p0);


	public java.util.List onImageResult (com.talbemex.dms.readers.ReaderResult p0)
	{
		return n_onImageResult (p0);
	}

	private native java.util.List n_onImageResult (com.talbemex.dms.readers.ReaderResult p0);


	public void onResolved (com.talbemex.dms.resolver.ResolvedContent p0)
	{
		n_onResolved (p0);
	}

	private native void n_onResolved (com.talbemex.dms.resolver.ResolvedContent p0);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// refList holds objects only so they stay reachable from Java, and entries remain until
		// monodroidClearReferences runs.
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
