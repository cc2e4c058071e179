/*
 * Builds the views of the 1x1 on/off widget that EQService pushes through performUpdate. The
 * layout and the on and off images come from the constructor, so a subclass can reuse buildViews
 * with its own art. A tap on the widget sends EQ_SWITCH_ACTION to EQService.
 */
package kx.com.app.equalizer;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import io.bandelapps.bassboost.pay.R;

/**
 * 1x1 widget showing whether the effect is on. A tap sends EQ_SWITCH_ACTION to EQService.
 */
public class EqSwitchAppWidgetProvider extends EQWidgetProvider
{
	/**
	 * Created lazily by getInstance and then shared.
	 */
	private static EqSwitchAppWidgetProvider sInstance;

	public static synchronized EqSwitchAppWidgetProvider getInstance()
	{
		if (sInstance == null)
			sInstance = new EqSwitchAppWidgetProvider();
		return sInstance;
	}

	/**
	 * Fixed at construction, so every buildViews call on one instance uses the same art.
	 */
	private final int mLayout, mOnImage, mOffImage;

	public EqSwitchAppWidgetProvider()
	{
		this(R.layout.eq_switch_appwidget, R.drawable.desktop_1and1_icon, R.drawable.desktop_1and1_icon_off);
	}

	/**
	 * Package-private so a subclass such as EqSwitchAppWidgetProvider2 can pass its own layout and
	 * images.
	 */
	EqSwitchAppWidgetProvider(int layout, int onImage, int offImage)
	{
		mLayout = layout;
		mOnImage = onImage;
		mOffImage = offImage;
	}

	@Override
	String command()
	{
		// Put into onUpdate's broadcast, where EQService's receiver uses it to pick this widget
		// for performUpdate.
		return "EqSwitchappwidgetupdate";
	}

	@Override
	RemoteViews buildViews(Context context, boolean active)
	{
		RemoteViews views = new RemoteViews(context.getPackageName(), mLayout);
		views.setImageViewResource(R.id.eq_switch, active ? mOnImage : mOffImage);
		views.setTextViewText(R.id.title, active ? "ON" : "OFF");

		// Starts EQService when it is not running; its onStartCommand toggles the effect.
		Intent intent = new Intent(context, EQService.class);
		intent.setAction(EQService.EQ_SWITCH_ACTION);
		// Request code 0 and an intent equal to the 4x1 widget's switch intent, so both widgets
		// resolve to one PendingIntent.
		views.setOnClickPendingIntent(R.id.eq_switch_layout, PendingIntent.getService(context, 0, intent, 0));
		return views;
	}
}
