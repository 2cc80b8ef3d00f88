/*
 * Abstract Android Dialog whose onCreate and onStop callbacks run in a managed .NET peer. The
 * static block registers both native methods with their handler names, and each public override
 * forwards to its native counterpart. Subclasses such as ImageViewerDialog register their own
 * overrides again.
 */
package dorlano;

public abstract class MediaPlayerDialog
	extends android.app.Dialog
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"n_onStop:()V:GetOnStopHandler\n" +
			"";
		mono.android.Runtime.register ("Mdc.MyScan.Shared.Droid.Advertisements.MediaPlayerDialog, Mdc.MyScan.Shared.Droid", MediaPlayerDialog.class, __md_methods);
	}
	public MediaPlayerDialog (android.content.Context context)
	{
		super (context);
		// The class is abstract, so getClass() never equals MediaPlayerDialog.class and this
		// branch is never taken; the subclass constructor activates the peer.
		if (getClass () == MediaPlayerDialog.class)
			mono.android.TypeManager.Activate ("Mdc.MyScan.Shared.Droid.Advertisements.MediaPlayerDialog, Mdc.MyScan.Shared.Droid", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}
	public void onCreate (android.os.Bundle bundle)
	{
		n_onCreate (bundle);
	}
	private native void n_onCreate (android.os.Bundle bundle);
	public void onStop ()
	{
		n_onStop ();
	}
	private native void n_onStop ();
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
