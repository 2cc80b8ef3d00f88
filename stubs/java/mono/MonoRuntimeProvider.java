/*
 * In this stub, attachInfo only loads the monodroid library and registers applications; every data
 * method throws UnsupportedOperationException.
 */
package mono;

/**
 * Stand-in for the Xamarin.Android runtime's mono.MonoRuntimeProvider: the provider an app
 * declares so the runtime starts before its application's onCreate. It serves no data.
 */
public class MonoRuntimeProvider
	extends android.content.ContentProvider
{
	@Override
	public void attachInfo (android.content.Context context, android.content.pm.ProviderInfo info)
	{
		MonoPackageManager.LoadApplication (context);
		super.attachInfo (context, info);
	}

	@Override
	public boolean onCreate ()
	{
		return true;
	}

	@Override
	public android.database.Cursor query (android.net.Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		throw new UnsupportedOperationException ();
	}

	@Override
	public String getType (android.net.Uri uri)
	{
		throw new UnsupportedOperationException ();
	}

	@Override
	public android.net.Uri insert (android.net.Uri uri, android.content.ContentValues values)
	{
		throw new UnsupportedOperationException ();
	}

	@Override
	public int delete (android.net.Uri uri, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException ();
	}

	@Override
	public int update (android.net.Uri uri, android.content.ContentValues values, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException ();
	}
}
