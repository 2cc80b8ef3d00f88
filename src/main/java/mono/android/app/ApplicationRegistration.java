package mono.android.app;

public class ApplicationRegistration {

	/**
	 * The name is "Type, Assembly"; PeersTest expects this registration exactly once.
	 */
	public static void registerApplications ()
	{
		// Application peers are registered when the runtime starts, before their onCreate runs;
		// MainApplication's static block does not register itself.
		mono.android.Runtime.register ("Calbera.MainApplication, Calbera", calbera.MainApplication.class, calbera.MainApplication.__md_methods);
	}
}
