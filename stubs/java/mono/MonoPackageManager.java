package mono;

/**
 * Stand-in for the Xamarin.Android runtime's mono.MonoPackageManager: starts the runtime once
 * per class loader, loading stubs/native/monodroid.c's library and registering the app's
 * application class (no managed code runs).
 */
public class MonoPackageManager
{
	static boolean initialized;

	public static void setContext (android.content.Context context)
	{
		// Under Robolectric no provider starts the runtime before the application's onCreate.
		LoadApplication (context);
	}

	public static synchronized void LoadApplication (android.content.Context context)
	{
		if (initialized)
			return;
		try {
			System.loadLibrary ("monodroid");
		} catch (UnsatisfiedLinkError e) {
			// Another class loader (an earlier Robolectric sandbox) holds the library, and JNI binds
			// natives per class loader: load a copy of it for this one.
			java.io.File lib = null;
			for (String dir : System.getProperty ("java.library.path").split (java.io.File.pathSeparator))
				if (lib == null && new java.io.File (dir, System.mapLibraryName ("monodroid")).exists ())
					lib = new java.io.File (dir, System.mapLibraryName ("monodroid"));
			if (lib == null)
				throw e;
			try {
				java.io.File copy = java.io.File.createTempFile ("monodroid", ".so");
				copy.deleteOnExit ();
				java.nio.file.Files.copy (lib.toPath (), copy.toPath (), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				System.load (copy.getPath ());
			} catch (java.io.IOException io) {
				throw e;
			}
		}
		mono.android.app.ApplicationRegistration.registerApplications ();
		initialized = true;
	}
}
