package mono.android;

/**
 * Stand-in for the Xamarin.Android runtime's mono.android.IGCUserPeer: the interface every Java peer
 * implements so the runtime can hold and drop references on behalf of managed code.
 */
public interface IGCUserPeer
{
	void monodroidAddReference (java.lang.Object obj);
	void monodroidClearReferences ();
}
