package mono.android;

/**
 * Stand-in for the Xamarin.Android runtime's mono.android.Runtime. Both methods are natives of
 * stubs/native/monodroid.c (loaded by MonoPackageManager): register binds each "n_*" entry of a
 * peer's __md_methods to a handler that returns nothing, 0 or null; record returns what the
 * library registered and each call its handlers received, one line each.
 */
public class Runtime
{
	public static native void register (String managedType, Class nativeClass, String methods);
	public static native String[] record ();
}
