package crc648d9adcc6b772c31e;

/**
 * Stand-in for MvvmCross's Java peer of MvxAppCompatApplication`2, the app's application base:
 * a plain Application.
 */
public class MvxAppCompatApplication_2
	extends android.app.Application
{
}
