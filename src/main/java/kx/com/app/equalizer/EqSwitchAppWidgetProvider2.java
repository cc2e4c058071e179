package kx.com.app.equalizer;

import io.bandelapps.bassboost.pay.R;

/**
 * 2x1 widget showing whether the effect is on, in its own layout and art; it works as the 1x1
 * switch widget does.
 */
public class EqSwitchAppWidgetProvider2 extends EqSwitchAppWidgetProvider
{
	private static EqSwitchAppWidgetProvider2 sInstance;

	public static synchronized EqSwitchAppWidgetProvider2 getInstance()
	{
		if (sInstance == null)
			sInstance = new EqSwitchAppWidgetProvider2();
		return sInstance;
	}

	public EqSwitchAppWidgetProvider2()
	{
		super(R.layout.eq_switch_appwidget2, R.drawable.desktop_1and1_button02_on, R.drawable.desktop_1and1_button02_off);
	}

	@Override
	String command()
	{
		return "EqSwitchappwidgetupdate2";
	}
}
