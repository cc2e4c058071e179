package kx.com.app.equalizer;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import io.bandelapps.bassboost.pay.R;

/**
 * 4x1 widget with three level bars. While the effect is on and music plays, EQService refreshes
 * it every 88 ms and each refresh moves the bars one step; otherwise they rest at the lowest level.
 * A tap opens EQActivity.
 */
public class VisualizerAppWidgetProvider extends AppWidgetProvider
{
	public static final String CMDAPPWIDGETUPDATE = "visualizerappwidgetupdate";

	private static final int[] LEVEL_IMAGES = {
			R.drawable.desktop_4and1_img01,
			R.drawable.desktop_4and1_img02,
			R.drawable.desktop_4and1_img03,
			R.drawable.desktop_4and1_img04,
			R.drawable.desktop_4and1_img05
	};
	// Up and down through the five levels; each bar starts at another point of it.
	private static final int[] LEVEL_STEPS = {0, 1, 2, 3, 4, 3, 2, 1};
	private static final int[] BAR_IDS = {R.id.vs1, R.id.vs2, R.id.vs3};

	private static VisualizerAppWidgetProvider sInstance;

	private int step = 0;

	public static synchronized VisualizerAppWidgetProvider getInstance()
	{
		if (sInstance == null)
			sInstance = new VisualizerAppWidgetProvider();
		return sInstance;
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		// Standing still until the running service fills in its state.
		appWidgetManager.updateAppWidget(appWidgetIds, buildViews(context, false));

		Intent updateIntent = new Intent(EQService.SERVICE_ACTION);
		updateIntent.putExtra(EQService.CMDNAME, CMDAPPWIDGETUPDATE);
		updateIntent.putExtra("appWidgetIds", appWidgetIds);
		updateIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
		context.sendBroadcast(updateIntent);
	}

	/**
	 * Refreshes every placed widget of this kind; does nothing when none is placed.
	 */
	public void notifyChange(EQService service, String what)
	{
		if (hasInstances(service))
			performUpdate(service, null);
	}

	private boolean hasInstances(Context context)
	{
		int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, getClass()));
		return appWidgetIds != null && appWidgetIds.length > 0;
	}

	/**
	 * Pushes the service's state to the given widgets, or to all placed ones when appWidgetIds is null.
	 */
	public void performUpdate(EQService service, int[] appWidgetIds)
	{
		AppWidgetManager manager = AppWidgetManager.getInstance(service);
		if (appWidgetIds == null)
			appWidgetIds = manager.getAppWidgetIds(new ComponentName(service, getClass()));
		manager.updateAppWidget(appWidgetIds, buildViews(service, service.getIsEffectOn() && EQService.IS_MUSIC_ON));
	}

	private RemoteViews buildViews(Context context, boolean moving)
	{
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.visualizer_appwidget);
		if (moving)
			step = (step + 1) % LEVEL_STEPS.length;
		for (int i = 0; i < BAR_IDS.length; i++)
		{
			int level = moving ? LEVEL_STEPS[(step + i * 3) % LEVEL_STEPS.length] : 0;
			views.setImageViewResource(BAR_IDS[i], LEVEL_IMAGES[level]);
		}

		Intent intent = new Intent(context, EQActivity.class);
		intent.setAction("music.bassbooster.equalizer.pay.EQActivity");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		views.setOnClickPendingIntent(R.id.visualizer_layout, PendingIntent.getActivity(context, 3, intent, 0));
		return views;
	}
}
