package kx.com.app.equalizer;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * What the four home-screen widgets share: a placed widget shows its resting view and asks the
 * running EQService, through SERVICE_ACTION and its own command, to fill it in; EQService then
 * refreshes the placed widgets through notifyChange and performUpdate.
 */
public abstract class EQWidgetProvider extends AppWidgetProvider
{
	/** The "command" that EQService's receiver answers with performUpdate. */
	abstract String command();

	/** The widget's views, active (the effect on) or resting. */
	abstract RemoteViews buildViews(Context context, boolean active);

	boolean isActive(EQService service)
	{
		return service.getIsEffectOn();
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		appWidgetManager.updateAppWidget(appWidgetIds, buildViews(context, false));

		Intent updateIntent = new Intent(EQService.SERVICE_ACTION);
		updateIntent.putExtra(EQService.CMDNAME, command());
		updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		updateIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
		context.sendBroadcast(updateIntent);
	}

	/**
	 * Refreshes every placed widget of this kind; does nothing when none is placed.
	 */
	public void notifyChange(EQService service, String what)
	{
		int[] appWidgetIds = AppWidgetManager.getInstance(service).getAppWidgetIds(new ComponentName(service, getClass()));
		if (appWidgetIds != null && appWidgetIds.length > 0)
			performUpdate(service, appWidgetIds);
	}

	/**
	 * Pushes the service's state to the given widgets, or to all placed ones when appWidgetIds is null.
	 */
	public void performUpdate(EQService service, int[] appWidgetIds)
	{
		AppWidgetManager manager = AppWidgetManager.getInstance(service);
		if (appWidgetIds == null)
			appWidgetIds = manager.getAppWidgetIds(new ComponentName(service, getClass()));
		manager.updateAppWidget(appWidgetIds, buildViews(service, isActive(service)));
	}
}
