// Stand-in for the system bar helpers of the app maker's promotion SDK (not served by any
// registry): tints the status bar.
package net.coocent.android.xmlparser;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;

public class SystemUtil
{
	/**
	 * Transparent status bar, for screens drawn behind the system bars.
	 */
	public static void initSystemBar(Activity activity)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
		}
	}

	/**
	 * Black status bar, while a full-screen popup is up.
	 */
	public static void RedoSystemBar(Activity activity)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			activity.getWindow().setStatusBarColor(Color.BLACK);
		}
	}
}
