/*
 * Launches the service and then each screen in turn under native graphics, saving a picture of
 * what each one shows and printing the saved file's path; it makes no assertions.
 */
package kx.com.app.equalizer;

import android.content.Intent;

import io.bandelapps.bassboost.pay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app on Robolectric as the launcher would, and saves what each screen shows under
 * target/screens/. Runs only when asked: mvn -B test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        AppHost.startService();
        EQActivity main = AppHost.launch(EQActivity.class, AppHost.launcherIntent());
        System.out.println("EQActivity, audio page: " + AppHost.save(main, "1-eq-audio-page").getAbsolutePath());
        // The main screen is saved twice, before and after eq_btn flips it to the equalizer page.
        main.findViewById(R.id.eq_btn).performClick();
        AppHost.settle();
        System.out.println("EQActivity, equalizer page: " + AppHost.save(main, "2-eq-equalizer-page").getAbsolutePath());

        // The other three screens open from explicit intents, and each is saved under a numbered
        // name so the files sort in launch order.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioActivity.class);
        System.out.println("AudioActivity: " + AppHost.save(AppHost.launch(AudioActivity.class, intent), "3-audio").getAbsolutePath());
        intent = new Intent(RuntimeEnvironment.getApplication(), EqualizerActivity.class);
        System.out.println("EqualizerActivity: " + AppHost.save(AppHost.launch(EqualizerActivity.class, intent), "4-equalizer").getAbsolutePath());
        intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class);
        System.out.println("SettingsActivity: " + AppHost.save(AppHost.launch(SettingsActivity.class, intent), "5-settings").getAbsolutePath());
    }
}
