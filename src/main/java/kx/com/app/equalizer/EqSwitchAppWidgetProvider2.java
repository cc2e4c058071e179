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
 * 2x1 widget showing whether the effect is on. A tap sends EQ_SWITCH_ACTION to EQService.
 */
public class EqSwitchAppWidgetProvider2 extends AppWidgetProvider
{
	public static final String CMDAPPWIDGETUPDATE = "EqSwitchappwidgetupdate2";

	private static EqSwitchAppWidgetProvider2 sInstance;

	public static synchronized EqSwitchAppWidgetProvider2 getInstance()
	{
		if (sInstance == null)
			sInstance = new EqSwitchAppWidgetProvider2();
		return sInstance;
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		// Off until the running service fills in its state.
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
		manager.updateAppWidget(appWidgetIds, buildViews(service, service.getIsEffectOn()));
	}

	private RemoteViews buildViews(Context context, boolean isEffectOn)
	{
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.eq_switch_appwidget2);
		views.setImageViewResource(R.id.eq_switch, isEffectOn ? R.drawable.desktop_1and1_button02_on : R.drawable.desktop_1and1_button02_off);
		views.setTextViewText(R.id.title, isEffectOn ? "ON" : "OFF");

		// Starts EQService when it is not running; its onStartCommand toggles the effect.
		Intent intent = new Intent(context, EQService.class);
		intent.setAction(EQService.EQ_SWITCH_ACTION);
		views.setOnClickPendingIntent(R.id.eq_switch_layout, PendingIntent.getService(context, 0, intent, 0));
		return views;
	}
}
