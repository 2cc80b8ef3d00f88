/*
 * Bridges the DISErrorListener callback into a managed .NET peer. The static block binds the
 * native n_onError to a managed handler, and the constructor creates the matching managed object.
 * onError forwards both arguments across, and the reference list keeps Java objects reachable
 * while the managed side needs them.
 */
package mono.com.talbemex.dis.interfaces;

public class DISErrorListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.talbemex.dis.interfaces.DISErrorListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each entry gives the native method name, its JNI signature, the managed handler getter
		// and the invoker type, and ends with a newline.
		__md_methods = 
			"n_onError:(Lcom/talbemex/dis/DMSDetectorView$DISError;Ljava/lang/String;)V:GetOnError_Lcom_talbemex_dis_DMSDetectorView_DISError_Ljava_lang_String_Handler:Com.Talbemex.Dis.Interfaces.IDISErrorListenerInvoker, TalbemexDMS\n" +
			"";
		mono.android.Runtime.register ("Com.Talbemex.Dis.Interfaces.IDISErrorListenerImplementor, TalbemexDMS", DISErrorListenerImplementor.class, __md_methods);
	}


	public DISErrorListenerImplementor ()
	{
		super ();
		// Activation runs only when this exact class is instantiated, not for a subclass.
		if (getClass () == DISErrorListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Talbemex.Dis.Interfaces.IDISErrorListenerImplementor, TalbemexDMS", "", this, new java.lang.Object[] {  });
	}


	public void onError (com.talbemex.dis.DMSDetectorView.DISError p0, java.lang.String p1)
	{
		n_onError (p0, p1);
	}

	private native void n_onError (com.talbemex.dis.DMSDetectorView.DISError p0, java.lang.String p1);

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
