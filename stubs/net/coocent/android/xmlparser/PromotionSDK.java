// Stand-in for the promotion SDK of the app's maker (not served by any registry): keeps the
// screen given to init for leaving it, rating the app and telling tablets apart.
package net.coocent.android.xmlparser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class PromotionSDK
{
	private static Activity sActivity;

	/**
	 * Keeps the activity; context and xmlName (the promotion list) are not used here.
	 */
	public static void init(Context context, Activity activity, String xmlName)
	{
		sActivity = activity;
	}

	public static boolean isTablet(Context context)
	{
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	/**
	 * Leaves the screen given to init.
	 */
	public static void exitWithRate()
	{
		if (sActivity != null)
		{
			sActivity.finish();
		}
	}

	/**
	 * Opens the app's page in the store.
	 */
	public static void goToRate()
	{
		if (sActivity != null)
		{
			sActivity.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + sActivity.getPackageName())));
		}
	}

	/**
	 * Forgets the kept activity once it is going away. The next screen's init may already have
	 * run, so a screen that is still alive stays kept.
	 */
	public static void onDes()
	{
		if (sActivity != null && (sActivity.isFinishing() || sActivity.isDestroyed()))
		{
			sActivity = null;
		}
	}
}
