/*
 * Robolectric tests that tick each check box on SettingsActivity through its own list view, then
 * check what the rest of the app does. They cover vibration from knobs, bars and the effects
 * switch, notification 3, the PresetReverb on the running EQService and the reverb rows, the
 * renderers' colour flag, and which page or full-screen activity a launch opens. They also check
 * the service start on boot and each box's default and title. settings() opens the screen through
 * EQActivity's settings button when given a screen. tap() finds the preference's row by identity
 * and clicks it, so the preference's own click handling changes the stored value.
 */
package kx.com.app.equalizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.audiofx.PresetReverb;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import io.bandelapps.bassboost.pay.R;

import java.util.List;

import kx.com.app.equalizer.visualizer.Renderer;
import kx.com.app.equalizer.visualizer.VisualizerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

/** Each setting, ticked on SettingsActivity's own check boxes, and what the app then does. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Notifications are looked up by id 3 throughout.
     */
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** Opens the settings screen from the screen's settings button (directly when FROM is null). */
    private SettingsActivity settings(Activity from) {
        Intent intent = new Intent(app, SettingsActivity.class);
        if (from != null) {
            from.findViewById(R.id.settings_btn).performClick();
            // Launches the very intent the button started, rather than one built here.
            intent = shadowOf(from).getNextStartedActivity();
        }
        return AppHost.launch(SettingsActivity.class, intent);
    }

    /** Taps the check box of KEY in the settings list. */
    private static void tap(SettingsActivity settings, String key) {
        ListView list = settings.getListView();
        // Rows are matched by reference to this Preference object; if none matches, nothing is
        // clicked and the later assertion fails.
        Object box = settings.findPreference(key);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == box)
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        AppHost.settle();
    }

    private EQActivity launchMain() {
        // The service is started before the screen that uses it.
        AppHost.startService();
        return AppHost.launch(EQActivity.class, AppHost.launcherIntent());
    }

    private static boolean onEqualizerPage(EQActivity a) {
        return ((ViewAnimator) a.findViewById(R.id.viewFlipper)).getCurrentView().getId() == R.id.equalizer_layout;
    }

    /** Whether ACTION makes the device vibrate. */
    private boolean vibrates(Runnable action) {
        // Reset first so isVibrating reflects only this action.
        ShadowVibrator.reset();
        action.run();
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    @Test
    public void vibrationSettingSilencesKnobsBarsAndTheSwitch() {
        EQActivity main = launchMain();
        // The bass knob and the eq bars are on the equalizer page.
        main.findViewById(R.id.eq_btn).performClick();
        AppHost.settle();
        View bass = main.findViewById(R.id.bassRotatView);
        SeekBar bar = main.findViewById(R.id.eq_bar1);
        assertTrue("knob", vibrates(() -> AppHost.turn(bass, 90)));
        assertTrue("bar", vibrates(() -> bar.setProgress(20)));

        SettingsActivity settings = settings(main);
        // enable_vibration defaults to true, so the first tap turns it off.
        tap(settings, "enable_vibration");
        assertFalse("knob", vibrates(() -> AppHost.turn(bass, 180)));
        assertFalse("bar", vibrates(() -> bar.setProgress(10)));
        assertFalse("service switch", vibrates(() -> main.findViewById(R.id.eq_off_on_btn).performClick()));

        // The second tap turns vibration back on; the effects switch vibrates again.
        tap(settings, "enable_vibration");
        assertTrue("service switch", vibrates(() -> main.findViewById(R.id.eq_off_on_btn).performClick()));
    }

    @Test
    public void notificationSettingRemovesAndShowsTheNotification() {
        EQActivity main = launchMain();
        // Shown at launch, since enable_notification defaults to true.
        assertNotNull(shadowOf(nm).getNotification(3));
        SettingsActivity settings = settings(main);
        tap(settings, "enable_notification");
        assertNull(shadowOf(nm).getNotification(3));
        tap(settings, "enable_notification");
        assertNotNull(shadowOf(nm).getNotification(3));
    }

    @Test
    public void reverbSettingHidesTheRowAndSendsNoReverb() {
        // reverb 3 kept from an earlier run
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(app.getPackageName() + "reverb_value", 3).commit();
        // The service starts after the stored value is written, so it can pick up preset 3.
        EQService service = AppHost.startService();
        EQActivity main = AppHost.launch(EQActivity.class, AppHost.launcherIntent());
        // Both screens with a reverb row, so hiding and showing are checked on each.
        Activity eq = AppHost.launch(EqualizerActivity.class, new Intent(app, EqualizerActivity.class));
        SettingsActivity settings = settings(main);
        // Reverb is on by default, so the stored preset 3 is in effect.
        assertEquals(3, AppHost.effect(service, PresetReverb.class).getPreset());

        tap(settings, "enable_reverb");
        for (Activity screen : new Activity[] {main, eq}) {
            assertEquals(View.GONE, screen.findViewById(R.id.reverb_tv_layout).getVisibility());
            assertEquals(View.GONE, screen.findViewById(R.id.reverb).getVisibility());
        }
        // Unticking leaves the service with no PresetReverb, not one with a zero preset.
        assertNull(AppHost.effect(service, PresetReverb.class));

        tap(settings, "enable_reverb");
        for (Activity screen : new Activity[] {main, eq}) {
            assertEquals(View.VISIBLE, screen.findViewById(R.id.reverb_tv_layout).getVisibility());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.reverb).getVisibility());
        }
        assertEquals(3, AppHost.effect(service, PresetReverb.class).getPreset());

        // With the effects off, turning reverb back on only stores it for the next switch-on.
        main.findViewById(R.id.eq_off_on_btn).performClick();
        // Off, then on again, while the effects are switched off.
        tap(settings, "enable_reverb");
        tap(settings, "enable_reverb");
        assertNull(AppHost.effect(service, PresetReverb.class));
        main.findViewById(R.id.eq_off_on_btn).performClick();
        // Switching the effects back on brings back preset 3.
        assertEquals(3, AppHost.effect(service, PresetReverb.class).getPreset());
    }

    @Test
    public void colorfulSettingMakesTheRenderersColorful() {
        EQActivity main = launchMain();
        VisualizerView view = main.findViewById(R.id.visualizer);
        // Private fields mRenderers and mColorful are read by reflection, so these names must
        // match the view and renderer classes.
        List<Renderer> renderers = ReflectionHelpers.getField(view, "mRenderers");
        assertFalse(renderers.isEmpty());
        assertFalse(ReflectionHelpers.<Boolean>getField(renderers.get(0), "mColorful"));

        tap(settings(main), "enable_colorful_visualizer");
        // Read again after the tap, so a list rebuilt by the setting is covered too.
        renderers = ReflectionHelpers.getField(view, "mRenderers");
        assertFalse(renderers.isEmpty());
        for (Renderer r : renderers)
            assertTrue(ReflectionHelpers.<Boolean>getField(r, "mColorful"));
    }

    @Test
    public void startEqualizerFirstOpensTheEqualizerPageFromTheLauncher() {
        EQActivity main = launchMain();
        assertFalse(onEqualizerPage(main));
        tap(settings(main), "start_equalizer_first");
        // A fresh launcher start, so the stored setting picks the first page.
        assertTrue(onEqualizerPage(AppHost.launch(EQActivity.class, AppHost.launcherIntent())));
    }

    @Test
    public void equalizerFromNotificationOpensTheEqualizerPage() {
        EQActivity main = launchMain();
        // The notification's PendingIntent holds the intent it opens, and that intent must resolve
        // to EQActivity.
        Intent open = shadowOf(shadowOf(nm).getNotification(3).contentIntent).getSavedIntent();
        assertEquals(EQActivity.class.getName(), app.getPackageManager()
                .resolveActivity(open, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        // Launched from a copy, leaving the saved intent as it is.
        assertFalse(onEqualizerPage(AppHost.launch(EQActivity.class, new Intent(open))));

        tap(settings(main), "start_equalizer_from_notification");
        // Read again after the tap, so a notification posted anew is the one checked.
        open = shadowOf(shadowOf(nm).getNotification(3).contentIntent).getSavedIntent();
        assertTrue(onEqualizerPage(AppHost.launch(EQActivity.class, new Intent(open))));
    }

    @Test
    public void inFullScreenModeTheFirstPageSettingsPickTheFullScreenActivity() {
        EQActivity main = launchMain();
        Intent open = shadowOf(shadowOf(nm).getNotification(3).contentIntent).getSavedIntent();
        SettingsActivity settings = settings(main);
        // Full-screen mode is written straight to the preferences before the boxes are tapped.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("full_screen_model", true).commit();
        tap(settings, "start_equalizer_first");
        // With start_equalizer_first on, the launcher forwards to EqualizerActivity while the
        // notification still goes to AudioActivity.
        assertEquals(EqualizerActivity.class.getName(), forwardedTo(AppHost.launcherIntent()));
        assertEquals(AudioActivity.class.getName(), forwardedTo(new Intent(open)));
        // Swapping the two settings swaps the two targets.
        tap(settings, "start_equalizer_first");
        tap(settings, "start_equalizer_from_notification");
        assertEquals(AudioActivity.class.getName(), forwardedTo(AppHost.launcherIntent()));
        assertEquals(EqualizerActivity.class.getName(), forwardedTo(new Intent(open)));
    }

    private static String forwardedTo(Intent intent) {
        // In full-screen mode EQActivity finishes at once; the class it started is returned.
        EQActivity a = AppHost.launch(EQActivity.class, intent);
        assertTrue(a.isFinishing());
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void startOnBootSettingStartsTheServiceAtBoot() throws Exception {
        SettingsActivity settings = settings(null);
        // Clears any service started while opening settings, so only boot's start counts.
        shadowOf(app).clearStartedServices();
        boot();
        // auto_start_on_boot is off by default, so boot starts nothing.
        assertNull(shadowOf(app).getNextStartedService());

        tap(settings, "auto_start_on_boot");
        boot();
        assertEquals(new ComponentName(app, EQService.class), shadowOf(app).getNextStartedService().getComponent());
    }

    /** Hands BOOT_COMPLETED to the receivers the manifest registers for it. */
    private void boot() throws Exception {
        // Each receiver the manifest lists is created with its no-argument constructor and gets
        // onReceive directly; there must be at least one.
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        List<ResolveInfo> found = app.getPackageManager().queryBroadcastReceivers(boot, 0);
        assertFalse(found.isEmpty());
        for (ResolveInfo info : found)
            ((BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance()).onReceive(app, boot);
    }

    @Test
    public void checkBoxDefaultsMatchWhatTheCodeReads() {
        String[] keys = {"enable_vibration", "enable_notification", "enable_reverb", "enable_colorful_visualizer",
                "start_equalizer_first", "start_equalizer_from_notification", "auto_start_on_boot"};
        // Expected checked state at first open, in key order.
        boolean[] read = {true, true, true, false, false, false, false};
        // The vibration box is titled by the enable_shake string.
        int[] titles = {R.string.enable_shake, R.string.enable_notification, R.string.enable_reverb,
                R.string.colorful_visualizer, R.string.start_equalizer_first,
                R.string.start_equalizer_from_notification, R.string.auto_start_on_boot};
        SettingsActivity settings = settings(null);
        for (int i = 0; i < keys.length; i++) {
            CheckBoxPreference box = (CheckBoxPreference) settings.findPreference(keys[i]);
            assertEquals(keys[i], read[i], box.isChecked());
            assertEquals(keys[i], app.getString(titles[i]), box.getTitle().toString());
        }
    }

    @Test
    public void openingSettingsLeavesTheSoundAsItIs() {
        EQService service = AppHost.startService();
        EQActivity main = AppHost.launch(EQActivity.class, AppHost.launcherIntent());
        TextView reverb = main.findViewById(R.id.reverb);
        String shown = reverb.getText().toString();
        // With no stored reverb value the service has no PresetReverb; opening settings must
        // neither add one nor change the reverb text.
        assertNull(AppHost.effect(service, PresetReverb.class));
        settings(main);
        assertNull(AppHost.effect(service, PresetReverb.class));
        assertEquals(shown, reverb.getText().toString());
    }
}
