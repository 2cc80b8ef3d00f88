/*
 * Activity that also acts as the scanner library's result listener and error listener, with every
 * callback implemented by a managed peer. The static block registers four native methods, each
 * tagged with the invoker type of the interface it belongs to. Each public listener method
 * forwards its arguments and return value unchanged. onAudioResult and onImageResult hand the List
 * built on the managed side back to the library, while onResolved and onError return nothing.
 * Lifecycle methods such as onCreate are not overridden here, so Activity's own versions run.
 */
package draveria;

public class TalbemexBarcodeScanner
	extends android.app.Activity
	implements
		mono.android.IGCUserPeer,
		com.talbemex.dis.interfaces.DISResultListener,
		com.talbemex.dis.interfaces.DISErrorListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each entry gives the name, JNI signature, handler getter and managed interface invoker;
		// the trailing type tells the runtime to look up the handler on the listener interface
		// rather than on Activity.
		__md_methods = 
			"n_onAudioResult:(Lcom/talbemex/dms/readers/ReaderResult;)Ljava/util/List;:GetOnAudioResult_Lcom_talbemex_dms_readers_ReaderResult_Handler:Com.Talbemex.Dis.Interfaces.IDISResultListenerInvoker, TalbemexDMS\n" +
			"n_onImageResult:(Lcom/talbemex/dms/readers/ReaderResult;)Ljava/util/List;:GetOnImageResult_Lcom_talbemex_dms_readers_ReaderResult_Handler:Com.Talbemex.Dis.Interfaces.IDISResultListenerInvoker, TalbemexDMS\n" +
			"n_onResolved:(Lcom/talbemex/dms/resolver/ResolvedContent;)V:GetOnResolved_Lcom_talbemex_dms_resolver_ResolvedContent_Handler:Com.Talbemex.Dis.Interfaces.IDISResultListenerInvoker, TalbemexDMS\n" +
			"n_onError:(Lcom/talbemex/dis/DMSDetectorView$DISError;Ljava/lang/String;)V:GetOnError_Lcom_talbemex_dis_DMSDetectorView_DISError_Ljava_lang_String_Handler:Com.Talbemex.Dis.Interfaces.IDISErrorListenerInvoker, TalbemexDMS\n" +
			"";
		mono.android.Runtime.register ("Mdc.BarcodeScanner.Talbemex.TalbemexBarcodeScanner, Mdc.BarcodeScanner.Talbemex", TalbemexBarcodeScanner.class, __md_methods);
	}
	public TalbemexBarcodeScanner ()
	{
		super ();
		if (getClass () == TalbemexBarcodeScanner.class)
			mono.android.TypeManager.Activate ("Mdc.BarcodeScanner.Talbemex.TalbemexBarcodeScanner, Mdc.BarcodeScanner.Talbemex", "", this, new java.lang.Object[] {  });
	}
	public java.util.List onAudioResult (com.talbemex.dms.readers.ReaderResult result)
	{
		return n_onAudioResult (result);
	}
	private native java.util.List n_onAudioResult (com.talbemex.dms.readers.ReaderResult result);
	public java.util.List onImageResult (com.talbemex.dms.readers.ReaderResult result)
	{
		return n_onImageResult (result);
	}
	private native java.util.List n_onImageResult (com.talbemex.dms.readers.ReaderResult result);
	public void onResolved (com.talbemex.dms.resolver.ResolvedContent content)
	{
		n_onResolved (content);
	}
	private native void n_onResolved (com.talbemex.dms.resolver.ResolvedContent content);
	/**
	 * DISError is nested in DMSDetectorView, so it is written with a dot here and with $ in the
	 * registered signature.
	 */
	public void onError (com.talbemex.dis.DMSDetectorView.DISError error, java.lang.String message)
	{
		n_onError (error, message);
	}
	private native void n_onError (com.talbemex.dis.DMSDetectorView.DISError error, java.lang.String message);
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
