package mono.android;

/**
 * Stand-in for the Xamarin.Android runtime's mono.android.TypeManager: instead of creating the
 * managed peer, Activate records each activation as { managed type, constructor signature, Java
 * peer, constructor arguments }.
 */
public class TypeManager
{
	public static final java.util.List<java.lang.Object[]> activations =
		java.util.Collections.synchronizedList (new java.util.ArrayList<java.lang.Object[]> ());

	public static void Activate (String typeName, String sig, java.lang.Object instance, java.lang.Object[] parameterList)
	{
		activations.add (new java.lang.Object[] { typeName, sig, instance, parameterList });
	}
}
