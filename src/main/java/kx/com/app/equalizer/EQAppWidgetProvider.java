package kx.com.app.equalizer;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.RemoteViews;

import io.bandelapps.bassboost.pay.R;

/**
 * 4x1 widget: the on/off switch, the music volume and the preset name. The volume part opens
 * the volume screen, the equalizer part the equalizer screen.
 */
public class EQAppWidgetProvider extends EQWidgetProvider
{
	private static EQAppWidgetProvider sInstance;

	public static synchronized EQAppWidgetProvider getInstance()
	{
		if (sInstance == null)
			sInstance = new EQAppWidgetProvider();
		return sInstance;
	}

	@Override
	String command()
	{
		return "EQappwidgetupdate";
	}

	@Override
	RemoteViews buildViews(Context context, boolean active)
	{
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget);
		views.setImageViewResource(R.id.eq_switch, active ? R.drawable.desktop_4and1_button01_on : R.drawable.desktop_4and1_button01_off);
		views.setTextViewText(R.id.title, active ? "ON" : "OFF");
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
