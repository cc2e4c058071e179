/*
 * Checks the ongoing notification the service posts as id 3 by inflating its remote views and
 * reading their text and switch image, and presses its buttons by clicking those views.
 * Robolectric only records the service intents those clicks start, so the tests pass each recorded
 * intent to onStartCommand themselves. They then compare the effects the service holds, read from
 * its fields by reflection, with what the open screens show. Other tests cover the three ways of
 * closing, the saved on/off choice across restarts, the page a notification tap opens and the
 * setting that hides the notification.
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
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.PresetReverb;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import io.bandelapps.bassboost.pay.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The ongoing notification, its switch and close button, and stopping the service. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    /**
     * The Robolectric application, used for intents, preferences and shadow lookups.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void notificationShowsPresetBassAndVirtualizerAfterBindAndFollowsChanges() {
        AppHost.startService();
        // No notification exists after a bare start; it appears once a screen has been launched.
        assertNull(note());
        EQActivity a = AppHost.launch(EQActivity.class, AppHost.launcherIntent());
        // Bands at 0 match the built-in "Flat"; bass and virtualizer start at 500 of 1000.
        assertEquals("EQ:Flat\nBass:50% - Virtual:50%", text());

        a.findViewById(R.id.eq_btn).performClick();
        AppHost.settle();
        a.findViewById(R.id.preset_tv).performClick();
        pickFromPopup(9); // Rock
        assertEquals("EQ:Rock\nBass:50% - Virtual:50%", text());
        // The bass knob at 270 degrees: (270 - 45) / 270 of 1000 = 833.
        AppHost.turn(a.findViewById(R.id.bassRotatView), 270);
        AppHost.settle();
        // The percentage is cut, not rounded: 833 of 1000 shows as 83%.
        assertEquals("EQ:Rock\nBass:83% - Virtual:50%", text());
        // The virtualizer knob at 90 degrees: 45 / 270 of 1000 = 166.
        AppHost.turn(a.findViewById(R.id.virtualizerRotatView), 90);
        AppHost.settle();
        // Likewise, 166 of 1000 shows as 16%.
        assertEquals("EQ:Rock\nBass:83% - Virtual:16%", text());
    }

    @Test
    public void notificationSwitchTurnsEffectsOffAndOnAndScreensFollow() {
        EQService service = AppHost.startService();
        EQActivity a = AppHost.launch(EQActivity.class, AppHost.launcherIntent());
        EqualizerActivity e = AppHost.launch(EqualizerActivity.class, new Intent(app, EqualizerActivity.class));
        assertEquals(R.drawable.desktop_1and1_button02_on, switchImage());
        // The effects held before switching off, kept so their release can be checked.
        List<AudioEffect> before = effects(service);

        // Switching off drops every effect field to null, swaps the notification image, and greys
        // the knob and swaps the button image on both open screens.
        sendFromNotification(service, R.id.eq_switch, EQService.EQ_SWITCH_ACTION);
        assertFalse(service.getIsEffectOn());
        assertEquals(0, effects(service).size());
        assertTrue(released(before));
        assertEquals(R.drawable.desktop_1and1_button02_off, switchImage());
        for (Activity s : new Activity[] {a, e}) {
            assertEquals(R.drawable.eq_off, imageOf(s.findViewById(R.id.eq_off_on_btn)));
            assertFalse(s.findViewById(R.id.bassRotatView).isEnabled());
        }

        // Switching on again creates three effects, each enabled; no reverb was chosen, so none is
        // held.
        sendFromNotification(service, R.id.eq_switch, EQService.EQ_SWITCH_ACTION);
        assertTrue(service.getIsEffectOn());
        List<AudioEffect> on = effects(service); // equalizer, bass boost, virtualizer
        assertEquals(3, on.size());
        for (AudioEffect effect : on)
            assertTrue(effect.getEnabled());
        assertEquals(R.drawable.desktop_1and1_button02_on, switchImage());
        for (Activity s : new Activity[] {a, e}) {
            assertEquals(R.drawable.eq_on, imageOf(s.findViewById(R.id.eq_off_on_btn)));
            assertTrue(s.findViewById(R.id.bassRotatView).isEnabled());
        }
    }

    @Test
    public void closeButtonLongPressAndStopBroadcastReleaseEffectsExitScreensAndStopService() {
        // Each round closes a different way: 0 with the notification's close button, 1 with a long
        // press on the screen's close button, 2 with the stop broadcast; each round starts its own
        // service and screens.
        for (int way = 0; way < 3; way++) {
            // Clearing toasts makes the later toast check see only this round's message.
            ShadowToast.reset();
            EQService service = AppHost.startService();
            EQActivity a = AppHost.launch(EQActivity.class, AppHost.launcherIntent());
            EqualizerActivity e = AppHost.launch(EqualizerActivity.class, new Intent(app, EqualizerActivity.class));
            // Reverb row 0 selects preset 1, so four effects are held before closing.
            a.findViewById(R.id.reverb).performClick();
            pickFromPopup(0); // reverb preset 1
            List<AudioEffect> before = effects(service);
            assertEquals(4, before.size()); // equalizer, bass boost, virtualizer and the reverb
            for (AudioEffect effect : before)
                if (effect instanceof PresetReverb)
                    assertEquals(1, ((PresetReverb) effect).getPreset());

            if (way == 0) {
                sendFromNotification(service, R.id.close, EQService.CLOSE_ACTION);
            } else if (way == 1) {
                // Started services are cleared so the next one read is the CLOSE_ACTION intent
                // sent by the long press.
                shadowOf(app).clearStartedServices();
                a.findViewById(R.id.close_btn).performLongClick();
                Intent started = shadowOf(app).getNextStartedService();
                assertEquals(EQService.CLOSE_ACTION, started.getAction());
                // The recorded intent is delivered by hand with start id 2, since the shadow only
                // records it.
                service.onStartCommand(started, 0, 2);
                AppHost.settle();
            } else {
                app.sendBroadcast(new Intent(EQService.STOP_SERVICE_ACTION));
                AppHost.settle();
            }
            // Every way must release all effects, finish both screens, show the stop toast and
            // have the service stop itself.
            assertEquals("way " + way, 0, effects(service).size());
            assertTrue(released(before));
            assertTrue(a.isFinishing());
            assertTrue(e.isFinishing());
            assertEquals(app.getString(R.string.toast_eq_stop), ShadowToast.getTextOfLatestToast());
            assertTrue(shadowOf(service).isStoppedBySelf());
            service.onDestroy(); // as Android does after stopSelf
            // The on/off choice is saved before onDestroy forces it off, so a restart turns it on.
            assertTrue(PreferenceManager.getDefaultSharedPreferences(app)
                    .getBoolean(app.getPackageName() + "is_eq_on", false));
        }
    }

    @Test
    public void firstSwitchAfterStartTurnsOnAndLaterSwitchesToggle() {
        // The saved on/off choice lives under the package name followed by is_eq_on.
        String key = app.getPackageName() + "is_eq_on";
        // commit writes synchronously, so the service reads false when it starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, false).commit();
        EQService service = AppHost.startService();
        assertFalse(service.getIsEffectOn());
        // Through the broadcast, the first switch turns the effects on and the second turns them
        // off again.
        app.sendBroadcast(new Intent(EQService.EQ_SWITCH_ACTION));
        AppHost.settle();
        assertTrue(service.getIsEffectOn());
        app.sendBroadcast(new Intent(EQService.EQ_SWITCH_ACTION));
        AppHost.settle();
        assertFalse(service.getIsEffectOn());
        service.onDestroy();

        // Restarted with the effect on and no screen bound, the first switch keeps it on.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, true).commit();
        service = AppHost.startService();
        // Start ids 2 and 3 keep the two commands distinct.
        service.onStartCommand(new Intent(app, EQService.class).setAction(EQService.EQ_SWITCH_ACTION), 0, 2);
        assertTrue(service.getIsEffectOn());
        service.onStartCommand(new Intent(app, EQService.class).setAction(EQService.EQ_SWITCH_ACTION), 0, 3);
        assertFalse(service.getIsEffectOn());
    }

    @Test
    public void tappingNotificationOpensEqActivityOnPageChosenBySetting() {
        AppHost.startService();
        AppHost.launch(EQActivity.class, AppHost.launcherIntent());
        // The tap intent is an activity PendingIntent whose action string resolves to EQActivity.
        Intent tap = shadowOf(note().contentIntent).getSavedIntent();
        assertTrue(shadowOf(note().contentIntent).isActivity());
        assertEquals("music.bassbooster.equalizer.pay.EQActivity", tap.getAction());
        assertEquals(EQActivity.class.getName(),
                app.getPackageManager().resolveActivity(tap, 0).activityInfo.name);

        // With the setting absent the screen opens on the audio page; setting
        // start_equalizer_from_notification to true opens it on the equalizer page.
        assertEquals(R.id.audio_layout, firstPage(tap));
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("start_equalizer_from_notification", true).commit();
        assertEquals(R.id.equalizer_layout, firstPage(tap));
    }

    @Test
    public void enableNotificationSettingRemovesAndRestoresNotification() {
        AppHost.startService();
        AppHost.launch(EQActivity.class, AppHost.launcherIntent());
        assertNotNull(note());
        // Turning enable_notification off removes notification 3; turning it back on posts it
        // again with the current text.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_notification", false).commit();
        AppHost.settle();
        assertNull(note());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_notification", true).commit();
        AppHost.settle();
        assertEquals("EQ:Flat\nBass:50% - Virtual:50%", text());
    }

    private Notification note() {
        // Notification id 3 from the shadow notification manager, or null when none is posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3);
    }

    private View content() {
        // Inflates the notification's remote views into a throwaway FrameLayout, so each call
        // reads the latest posted notification.
        return note().contentView.apply(app, new FrameLayout(app));
    }

    private String text() {
        return ((TextView) content().findViewById(R.id.notification_context)).getText().toString();
    }

    private int switchImage() {
        return imageOf(content().findViewById(R.id.eq_switch));
    }

    private static int imageOf(View v) {
        // The resource id the drawable was created from, compared with the on and off images.
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    /** Taps a notification button and hands the service intent it sends to the service. */
    private void sendFromNotification(EQService service, int button, String action) {
        // Clearing first makes getNextStartedService return the intent this click sent.
        shadowOf(app).clearStartedServices();
        content().findViewById(button).performClick();
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(action, sent.getAction());
        service.onStartCommand(sent, 0, 2);
        AppHost.settle();
    }

    private void pickFromPopup(int position) {
        ListView list = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.preset_list);
        // Clicks the row with a null view; the reverb and preset popups both list their rows under
        // preset_list.
        list.performItemClick(null, position, position);
        AppHost.settle();
    }

    /** The effects the service holds (Robolectric's own effect list misses them on SDK 35). */
    private static List<AudioEffect> effects(EQService service) {
        // Every declared EQService field of an AudioEffect type counts, and a null field means
        // that effect is not held.
        List<AudioEffect> list = new ArrayList<>();
        try {
            for (Field f : EQService.class.getDeclaredFields()) {
                f.setAccessible(true);
                if (AudioEffect.class.isAssignableFrom(f.getType()) && f.get(service) != null)
                    list.add((AudioEffect) f.get(service));
            }
        } catch (IllegalAccessException ex) {
            // A reflection failure fails the test.
            throw new AssertionError(ex);
        }
        return list;
    }

    /** A released effect refuses getEnabled. */
    private static boolean released(List<AudioEffect> effects) {
        // Returns false at the first effect still answering getEnabled; an empty list gives true,
        // so callers check the count separately.
        for (AudioEffect effect : effects) {
            try {
                effect.getEnabled();
                return false;
            } catch (IllegalStateException expected) {
            }
        }
        return true;
    }

    private int firstPage(Intent tap) {
        // The tap intent is copied and given an explicit class so Robolectric can build the
        // activity; the page shown first is the flipper's current child.
        EQActivity a = AppHost.launch(EQActivity.class, new Intent(tap).setClass(app, EQActivity.class));
        return ((ViewAnimator) a.findViewById(R.id.viewFlipper)).getCurrentView().getId();
    }
}
