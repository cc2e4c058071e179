package kx.com.app.equalizer;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import io.bandelapps.bassboost.pay.R;

/**
 * 4x1 widget with three level bars. While the effect is on and music plays, EQService refreshes
 * it every 88 ms and each refresh moves the bars one step; otherwise they rest at the lowest level.
 * A tap opens EQActivity.
 */
public class VisualizerAppWidgetProvider extends EQWidgetProvider
{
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
	String command()
	{
		return "visualizerappwidgetupdate";
	}

	@Override
	boolean isActive(EQService service)
	{
		return service.getIsEffectOn() && EQService.IS_MUSIC_ON;
	}

	@Override
	RemoteViews buildViews(Context context, boolean moving)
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
