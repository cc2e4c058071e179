package kx.com.app.equalizer;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.RemoteViews;

import io.bandelapps.bassboost.pay.R;

/**
 * 4x1 widget: the on/off switch, the music volume and the preset name. The volume part opens
 * the volume screen, the equalizer part the equalizer screen.
 */
public class EQAppWidgetProvider extends AppWidgetProvider
{
	public static final String CMDAPPWIDGETUPDATE = "EQappwidgetupdate";

	private static EQAppWidgetProvider sInstance;

	public static synchronized EQAppWidgetProvider getInstance()
	{
		if (sInstance == null)
			sInstance = new EQAppWidgetProvider();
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
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget);
		views.setImageViewResource(R.id.eq_switch, isEffectOn ? R.drawable.desktop_4and1_button01_on : R.drawable.desktop_4and1_button01_off);
		views.setTextViewText(R.id.title, isEffectOn ? "ON" : "OFF");
		views.setTextViewText(R.id.preset_name, EQService.PRESET_NAME);

		// The level out of the stream's maximum, the same value EQService.MAXVOLUME holds.
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		views.setTextViewText(R.id.volume_tv, String.valueOf(volume));
		views.setProgressBar(R.id.volume_level, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume, false);

		// Starts EQService when it is not running; its onStartCommand toggles the effect.
		Intent switchIntent = new Intent(context, EQService.class);
		switchIntent.setAction(EQService.EQ_SWITCH_ACTION);
		views.setOnClickPendingIntent(R.id.eq_switch_layout, PendingIntent.getService(context, 0, switchIntent, 0));

		Intent volumeIntent = new Intent(context, EQActivity.class);
		volumeIntent.setAction("music.bassbooster.equalizer.pay.EQActivity.Volume");
		volumeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		views.setOnClickPendingIntent(R.id.volume_layout, PendingIntent.getActivity(context, 1, volumeIntent, 0));

		Intent eqIntent = new Intent(context, EQActivity.class);
		eqIntent.setAction("music.bassbooster.equalizer.pay.EQActivity.Bass");
		eqIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		views.setOnClickPendingIntent(R.id.eq_layout, PendingIntent.getActivity(context, 2, eqIntent, 0));
		return views;
	}
}
