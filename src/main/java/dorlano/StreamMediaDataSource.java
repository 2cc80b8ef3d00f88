/*
 * MediaDataSource that hands the media framework's reads to a managed peer. The player calls
 * getSize, readAt and close, and each forwards to a native method registered in the static block.
 * The byte[] constructor passes the array to the managed constructor that takes System.Byte[].
 */
package dorlano;

public class StreamMediaDataSource
	extends android.media.MediaDataSource
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_getSize:()J:GetGetSizeHandler\n" +
			"n_close:()V:GetCloseHandler\n" +
			"n_readAt:(J[BII)I:GetReadAt_JarrayBIIHandler\n" +
			"";
		mono.android.Runtime.register ("Mdc.MyScan.Shared.Droid.Advertisements.StreamMediaDataSource, Mdc.MyScan.Shared.Droid", StreamMediaDataSource.class, __md_methods);
	}
	public StreamMediaDataSource ()
	{
		super ();
		if (getClass () == StreamMediaDataSource.class)
			mono.android.TypeManager.Activate ("Mdc.MyScan.Shared.Droid.Advertisements.StreamMediaDataSource, Mdc.MyScan.Shared.Droid", "", this, new java.lang.Object[] {  });
	}
	public StreamMediaDataSource (byte[] data)
	{
		super ();
		if (getClass () == StreamMediaDataSource.class)
			mono.android.TypeManager.Activate ("Mdc.MyScan.Shared.Droid.Advertisements.StreamMediaDataSource, Mdc.MyScan.Shared.Droid", "System.Byte[], mscorlib", this, new java.lang.Object[] { data });
	}
	/**
	 * Under the MediaDataSource contract, a return of -1 means the size is unknown.
	 */
	public long getSize ()
	{
		return n_getSize ();
	}
	private native long n_getSize ();

	public void close ()
	{
		n_close ();
	}
	private native void n_close ();

	/**
	 * The caller expects up to size bytes from position copied into buffer at offset, with the
	 * count returned, or -1 at end of stream; for example, position 100 and size 50 on 120 bytes
	 * gives 20.
	 */
	public int readAt (long position, byte[] buffer, int offset, int size)
	{
		return n_readAt (position, buffer, offset, size);
	}
	private native int n_readAt (long position, byte[] buffer, int offset, int size);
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
