package crc648d9adcc6b772c31e;

/**
 * Stand-in for MvvmCross's Java peer of MvxAppCompatActivity`1, the app's activity base: a
 * plain Activity.
 */
public class MvxAppCompatActivity_1
	extends android.app.Activity
{
}
