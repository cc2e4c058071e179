// Stand-in for the gift (more apps) screen of the app maker's promotion SDK (not served by any
// registry): a plain screen with its title.
package net.coocent.android.xmlparser;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import io.bandelapps.bassboost.pay.R;

public class GiftActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		TextView title = new TextView(this);
		title.setText(R.string.gift_title);
		title.setGravity(Gravity.CENTER);
		title.setTextSize(20);
		setContentView(title);
	}
}
