/*
 * Forwards the DISNotifyListener camera-available signal, which carries no data, to its managed
 * peer through the native n_onCameraAvailable, which the static block registers before any
 * instance exists.
 */
package mono.com.talbemex.dis.interfaces;

public class DISNotifyListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.talbemex.dis.interfaces.DISNotifyListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onCameraAvailable:()V:GetOnCameraAvailableHandler:Com.Talbemex.Dis.Interfaces.IDISNotifyListenerInvoker, TalbemexDMS\n" +
			"";
		mono.android.Runtime.register ("Com.Talbemex.Dis.Interfaces.IDISNotifyListenerImplementor, TalbemexDMS", DISNotifyListenerImplementor.class, __md_methods);
	}


	public DISNotifyListenerImplementor ()
	{
		super ();
		if (getClass () == DISNotifyListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Talbemex.Dis.Interfaces.IDISNotifyListenerImplementor, TalbemexDMS", "", this, new java.lang.Object[] {  });
	}


	public void onCameraAvailable ()
	{
		n_onCameraAvailable ();
	}

	private native void n_onCameraAvailable ();

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created on the first added reference, so a peer that never holds one
		// allocates nothing.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// The null check covers a list that was never created; otherwise the list is emptied and
		// kept for reuse.
		if (refList != null)
			refList.clear ();
	}
}
