// Stand-in for the promotion SDK of the app's maker (not served by any registry): keeps the
// screens given to init for leaving the newest open one, rating the app and telling tablets apart.
package net.coocent.android.xmlparser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class PromotionSDK
{
	private static final List<Activity> sActivities = new ArrayList<Activity>();

	/**
	 * Keeps the activity until its onDes; context and xmlName (the promotion list) are not used here.
	 */
	public static void init(Context context, Activity activity, String xmlName)
	{
		sActivities.add(activity);
	}

	/** The newest kept screen that is still open, the one Back was pressed on. */
	private static Activity current()
	{
		for (int i = sActivities.size() - 1; i >= 0; i--)
		{
			Activity activity = sActivities.get(i);
			if (!activity.isFinishing() && !activity.isDestroyed())
			{
				return activity;
			}
		}
		return null;
	}

	public static boolean isTablet(Context context)
	{
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	/**
	 * Leaves the newest open screen given to init.
	 */
	public static void exitWithRate()
	{
		Activity activity = current();
		if (activity != null)
		{
			activity.finish();
		}
	}

	/**
	 * Opens the app's page in the store.
	 */
	public static void goToRate()
	{
		Activity activity = current();
		if (activity != null)
		{
			activity.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + activity.getPackageName())));
		}
	}

	/**
	 * Forgets the kept screens that are going away; those still alive stay kept.
	 */
	public static void onDes()
	{
		for (int i = sActivities.size() - 1; i >= 0; i--)
		{
			Activity activity = sActivities.get(i);
			if (activity.isFinishing() || activity.isDestroyed())
			{
				sActivities.remove(i);
			}
		}
	}
}
