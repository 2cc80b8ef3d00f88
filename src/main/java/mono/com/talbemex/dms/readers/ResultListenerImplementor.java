/*
 * Connects the reader ResultListener to managed code. onError and onReaderResult each pass a
 * ResultType along with either a ReaderError or a ReaderResult, so the managed side can tell which
 * kind of reading failed or succeeded. Registration in the static block happens at class
 * initialization, ahead of the first constructor and any native call.
 */
package mono.com.talbemex.dms.readers;

public class ResultListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.talbemex.dms.readers.ResultListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Nested types appear with '$' in JNI signatures; for example, BaseReader.ReaderError is
		// written as BaseReader$ReaderError.
		__md_methods = 
			"n_onError:(Lcom/talbemex/dms/readers/BaseReader$ReaderError;Lcom/talbemex/dms/readers/BaseReader$ResultType;)V:GetOnError_Lcom_talbemex_dms_readers_BaseReader_ReaderError_Lcom_talbemex_dms_readers_BaseReader_ResultType_Handler:Com.Talbemex.Dms.Readers.IResultListenerInvoker, TalbemexDMS\n" +
			"n_onReaderResult:(Lcom/talbemex/dms/readers/ReaderResult;Lcom/talbemex/dms/readers/BaseReader$ResultType;)V:GetOnReaderResult_Lcom_talbemex_dms_readers_ReaderResult_Lcom_talbemex_dms_readers_BaseReader_ResultType_Handler:Com.Talbemex.Dms.Readers.IResultListenerInvoker, TalbemexDMS\n" +
			"";
		mono.android.Runtime.register ("Com.Talbemex.Dms.Readers.IResultListenerImplementor, TalbemexDMS", ResultListenerImplementor.class, __md_methods);
	}


	public ResultListenerImplementor ()
	{
		super ();
		if (getClass () == ResultListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Talbemex.Dms.Readers.IResultListenerImplementor, TalbemexDMS", "", this, new java.lang.Object[] {  });
	}


	/**
	 * No check or conversion happens here, so null arguments reach the managed handler as they
	 * are.
	 */
	public void onError (com.talbemex.dms.readers.BaseReader.ReaderError p0, com.talbemex.dms.readers.BaseReader.ResultType p1)
	{
		n_onError (p0, p1);
	}

	private native void n_onError (com.talbemex.dms.readers.BaseReader.ReaderError p0, com.talbemex.dms.readers.BaseReader.ResultType p1);


	public void onReaderResult (com.talbemex.dms.readers.ReaderResult p0, com.talbemex.dms.readers.BaseReader.ResultType p1)
	{
		n_onReaderResult (p0, p1);
	}

	private native void n_onReaderResult (com.talbemex.dms.readers.ReaderResult p0, com.talbemex.dms.readers.BaseReader.ResultType p1);

	private java.util.ArrayList refList;
	/**
	 * The same object added twice is stored twice, since ArrayList keeps duplicates.
	 */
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
