/*
 * Java side of an activity type registered with the Mono runtime. The static block registers the
 * managed type name together with a native method table. Each lifecycle callback listed there is
 * forwarded unchanged to its native counterpart. refList keeps Java objects reachable until
 * cleared.
 */
package syrinix;

public abstract class BaseDrawerLayoutView_1
	extends crc648d9adcc6b772c31e.MvxAppCompatActivity_1
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each entry names a native method, its JNI signature and the handler that binds it;
		// entries must match the native declarations below.
		__md_methods = 
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"n_onStart:()V:GetOnStartHandler\n" +
			"n_onPause:()V:GetOnPauseHandler\n" +
			"n_onBackPressed:()V:GetOnBackPressedHandler\n" +
			"n_onRequestPermissionsResult:(I[Ljava/lang/String;[I)V:GetOnRequestPermissionsResult_IarrayLjava_lang_String_arrayIHandler\n" +
			"n_onStop:()V:GetOnStopHandler\n" +
			"n_onDestroy:()V:GetOnDestroyHandler\n" +
			"";
		mono.android.Runtime.register ("Mdc.MyScan.Shared.Droid.Views.BaseDrawerLayoutView`1, Mdc.MyScan.Shared.Droid", BaseDrawerLayoutView_1.class, __md_methods);
	}


	public BaseDrawerLayoutView_1 ()
	{
		super ();
		// Activation is skipped while a subclass is being constructed, so the managed object is
		// created here only for this exact type.
		if (getClass () == BaseDrawerLayoutView_1.class)
			mono.android.TypeManager.Activate ("Mdc.MyScan.Shared.Droid.Views.BaseDrawerLayoutView`1, Mdc.MyScan.Shared.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onCreate (android.os.Bundle p0)
	{
		n_onCreate (p0);
	}

	private native void n_onCreate (android.os.Bundle p0);


	public void onStart ()
	{
		n_onStart ();
	}

	private native void n_onStart ();


	public void onPause ()
	{
		n_onPause ();
	}

	private native void n_onPause ();


	public void onBackPressed ()
	{
		n_onBackPressed ();
	}

	private native void n_onBackPressed ();


	/**
	 * Request code, permissions and grant results reach native code as is.
	 */
	public void onRequestPermissionsResult (int p0, java.lang.String[] p1, int[] p2)
	{
		n_onRequestPermissionsResult (p0, p1, p2);
	}

	private native void n_onRequestPermissionsResult (int p0, java.lang.String[] p1, int[] p2);


	public void onStop ()
	{
		n_onStop ();
	}

	private native void n_onStop ();


	public void onDestroy ()
	{
		n_onDestroy ();
	}

	private native void n_onDestroy ();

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
