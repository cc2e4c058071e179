package kx.com.app.equalizer;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import io.bandelapps.bassboost.pay.R;

/**
 * The settings screen. Each check box writes its key to the default SharedPreferences, where the
 * screens and EQService pick it up.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
