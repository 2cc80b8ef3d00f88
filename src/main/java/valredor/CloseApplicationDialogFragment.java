/*
 * Java side of a support-library DialogFragment registered with the Mono runtime. Native code
 * builds the dialog through onCreateDialog, and onDestroy is forwarded the same way.
 */
package valredor;

public class CloseApplicationDialogFragment
	extends android.support.v4.app.DialogFragment
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onCreateDialog:(Landroid/os/Bundle;)Landroid/app/Dialog;:GetOnCreateDialog_Landroid_os_Bundle_Handler\n" +
			"n_onDestroy:()V:GetOnDestroyHandler\n" +
			"";
		mono.android.Runtime.register ("Mdc.MyScan.Shared.Droid.Dialogs.CloseApplicationDialogFragment, Mdc.MyScan.Shared.Droid", CloseApplicationDialogFragment.class, __md_methods);
	}


	public CloseApplicationDialogFragment ()
	{
		super ();
		// Managed activation happens only when this exact class is constructed, not a subclass.
		if (getClass () == CloseApplicationDialogFragment.class)
			mono.android.TypeManager.Activate ("Mdc.MyScan.Shared.Droid.Dialogs.CloseApplicationDialogFragment, Mdc.MyScan.Shared.Droid", "", this, new java.lang.Object[] {  });
	}


	public android.app.Dialog onCreateDialog (android.os.Bundle p0)
	{
		// The Dialog returned by native code goes back to the fragment framework unchanged.
		return n_onCreateDialog (p0);
	}

	private native android.app.Dialog n_onCreateDialog (android.os.Bundle p0);


	public void onDestroy ()
	{
		n_onDestroy ();
	}

	private native void n_onDestroy ();

	private java.util.ArrayList refList;
	/**
	 * The list is created on the first add, and clearing it keeps the list object.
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
