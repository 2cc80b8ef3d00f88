/*
 * Dialog built on MediaPlayerDialog whose onCreate runs in managed code: the registration string
 * maps the native n_onCreate to its managed handler, and onCreate forwards its Bundle straight
 * there. onStop is not overridden here, so it dispatches through the parent class's registration.
 */
package dorlano;

public class ImageViewerDialog
	extends dorlano.MediaPlayerDialog
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"";
		mono.android.Runtime.register ("Mdc.MyScan.Shared.Droid.Advertisements.ImageViewerDialog, Mdc.MyScan.Shared.Droid", ImageViewerDialog.class, __md_methods);
	}
	public ImageViewerDialog (android.content.Context context)
	{
		super (context);
		if (getClass () == ImageViewerDialog.class)
			mono.android.TypeManager.Activate ("Mdc.MyScan.Shared.Droid.Advertisements.ImageViewerDialog, Mdc.MyScan.Shared.Droid", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}
	public void onCreate (android.os.Bundle bundle)
	{
		// The Bundle reaches the native method unchanged, including null when there is no saved
		// state.
		n_onCreate (bundle);
	}
	private native void n_onCreate (android.os.Bundle bundle);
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
