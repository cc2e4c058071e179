/*
 * Tests the home-screen widgets against a running EQService. Widgets are placed on Robolectric's
 * AppWidgetManager, and the test reads their views back for text, drawable resource ids and
 * progress. A tap fires a widget's PendingIntent and the test takes the recorded intent. Switch
 * intents are handed to the service's onStartCommand by hand, while activity intents are only
 * checked or used to launch a screen. The visualizer widget is checked by stepping the main looper
 * clock and comparing its three bar images, with music state changed the way the service's polling
 * thread does it.
 */
package kx.com.app.equalizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.bandelapps.bassboost.pay.R;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The four home-screen widgets, placed on Robolectric's AppWidgetManager and driven through EQService. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's AppWidgetManager shadow, which creates widget views from a provider class and
     * a layout.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    /** Places a widget (onUpdate) and lets its update command reach the running service. */
    private int place(Class<? extends AppWidgetProvider> type, int layout) {
        // createWidget calls the provider's onUpdate. The command that onUpdate sends to the
        // service runs only after settle().
        int id = widgets.createWidget(type, layout);
        AppHost.settle();
        return id;
    }

    private String text(int id, int view) {
        return ((TextView) widgets.getViewFor(id).findViewById(view)).getText().toString();
    }

    private int image(int id, int view) {
        // Returns the resource id the drawable was created from, so it can be compared with
        // R.drawable ids.
        return shadowOf(((ImageView) widgets.getViewFor(id).findViewById(view)).getDrawable()).getCreatedFromResId();
    }

    /** Taps a part of a widget and returns the intent its PendingIntent sent. */
    private Intent tap(int id, int view, boolean service) {
        widgets.getViewFor(id).findViewById(view).performClick();
        // Reads from the queue of started services or of started activities, chosen by the flag.
        // Each read takes the next recorded intent off that queue.
        return service ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStartedActivity();
    }

    /** The service's live equalizer is on. */
    private static boolean equalizerOn(EQService service) {
        Equalizer equalizer = AppHost.effect(service, Equalizer.class);
        // False both when the service has no Equalizer and when its Equalizer is disabled.
        return equalizer != null && equalizer.getEnabled();
    }

    private void tapSwitch(EQService service, int id) {
        Intent intent = tap(id, R.id.eq_switch_layout, true);
        assertEquals(EQService.EQ_SWITCH_ACTION, intent.getAction());
        assertEquals(EQService.class.getName(), intent.getComponent().getClassName());
        // Robolectric records started services without running them, so the intent is delivered to
        // onStartCommand here, with start id 1.
        service.onStartCommand(intent, 0, 1);
        AppHost.settle();
    }

    @Test
    public void switchWidgetTurnsEffectOffAndEveryWidgetFollows() throws Exception {
        EQService service = AppHost.startService();
        int one = place(EqSwitchAppWidgetProvider.class, R.layout.eq_switch_appwidget);
        int two = place(EqSwitchAppWidgetProvider2.class, R.layout.eq_switch_appwidget2);
        int eq = place(EQAppWidgetProvider.class, R.layout.appwidget);
        // The service filled in its state (on) over the placed default (off).
        assertEquals("ON", text(one, R.id.title));
        // Each widget layout uses its own drawables for the same state, so each widget is checked
        // against its own set.
        assertEquals(R.drawable.desktop_1and1_icon, image(one, R.id.eq_switch));
        assertEquals(R.drawable.desktop_1and1_button02_on, image(two, R.id.eq_switch));
        assertEquals("ON", text(eq, R.id.title));

        assertTrue(equalizerOn(service));
        tapSwitch(service, one); // the first switch after a start always turns on
        assertTrue(equalizerOn(service));
        // The second tap turns the effect off. Every placed widget, not only the one tapped, then
        // shows OFF.
        tapSwitch(service, one);
        assertFalse(equalizerOn(service));
        assertEquals("OFF", text(one, R.id.title));
        assertEquals(R.drawable.desktop_1and1_icon_off, image(one, R.id.eq_switch));
        assertEquals("OFF", text(two, R.id.title));
        assertEquals(R.drawable.desktop_1and1_button02_off, image(two, R.id.eq_switch));
        assertEquals("OFF", text(eq, R.id.title));
        assertEquals(R.drawable.desktop_4and1_button01_off, image(eq, R.id.eq_switch));
    }

    @Test
    public void secondSwitchWidgetTurnsSavedOffEffectOn() throws Exception {
        // The saved state is read under a key made of the package name followed by is_eq_on.
        // Saving false before the start makes the service start with the effect off.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getPackageName() + "is_eq_on", false).commit();
        EQService service = AppHost.startService();
        int two = place(EqSwitchAppWidgetProvider2.class, R.layout.eq_switch_appwidget2);
        assertEquals("OFF", text(two, R.id.title));
        assertFalse(equalizerOn(service));

        tapSwitch(service, two);
        assertTrue(equalizerOn(service));
        assertEquals("ON", text(two, R.id.title));
        assertEquals(R.drawable.desktop_1and1_button02_on, image(two, R.id.eq_switch));
    }

    @Test
    public void eqWidgetFollowsVolumeAndPresetAndOpensTheScreens() throws Exception {
        EQService service = AppHost.startService();
        int eq = place(EQAppWidgetProvider.class, R.layout.appwidget);
        assertEquals("0", text(eq, R.id.volume_tv));

        // setVolume is called through the AIDL interface, as a bound client would. The widget then
        // shows 9 on a bar whose maximum is 15.
        IEqualizerService.Stub.asInterface(service.onBind(null)).setVolume(9);
        assertEquals("9", text(eq, R.id.volume_tv));
        ProgressBar level = (ProgressBar) widgets.getViewFor(eq).findViewById(R.id.volume_level);
        assertEquals(9, level.getProgress());
        assertEquals(15, level.getMax());

        // The volume part and the equalizer part each open EQActivity, with different actions.
        Intent volume = tap(eq, R.id.volume_layout, false);
        assertEquals("music.bassbooster.equalizer.pay.EQActivity.Volume", volume.getAction());
        assertEquals(EQActivity.class.getName(), volume.getComponent().getClassName());
        Intent bass = tap(eq, R.id.eq_layout, false);
        assertEquals("music.bassbooster.equalizer.pay.EQActivity.Bass", bass.getAction());
        assertEquals(EQActivity.class.getName(), bass.getComponent().getClassName());

        // The equalizer part opens the equalizer page, whose preset list sets the name.
        EQActivity screen = AppHost.launch(EQActivity.class, bass);
        String before = text(eq, R.id.preset_name);
        screen.findViewById(R.id.preset_tv).performClick();
        ListView list = (ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.preset_list);
        // Picking position 2 in the preset popup changes the name. The same name then appears on
        // the screen, in the static EQService.PRESET_NAME and on the widget.
        list.performItemClick(null, 2, 2);
        AppHost.settle();
        String name = ((TextView) screen.findViewById(R.id.preset_tv)).getText().toString();
        assertFalse(name.isEmpty() || name.equals(before));
        assertEquals(name, EQService.PRESET_NAME);
        assertEquals(name, text(eq, R.id.preset_name));
    }

    private int[] bars(int id) {
        // The image resource ids of the widget's three bars.
        return new int[] {image(id, R.id.vs1), image(id, R.id.vs2), image(id, R.id.vs3)};
    }

    private void music(boolean on) {
        // As the service's polling thread does when the music state changes.
        shadowOf((AudioManager) app.getSystemService(Application.AUDIO_SERVICE)).setIsMusicActive(on);
        EQService.IS_MUSIC_ON = on;
        // The service's static flag is set, then the broadcast is sent. idle() delivers the
        // broadcast so the widget reacts before the next assertion.
        app.sendBroadcast(new Intent(EQService.SOUND_STATE_CHANGE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertMoves(int vis) {
        int[] before = bars(vis);
        for (int i = 0; i < 4; i++) {
            // Each 88 ms step must change at least one bar compared with the step before. Four
            // steps cover four refreshes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(88));
            int[] now = bars(vis);
            assertFalse("refresh " + i + " did not move", Arrays.equals(before, now));
            before = now;
        }
    }

    private void assertStandsStill(int vis) {
        int[] rest = {R.drawable.desktop_4and1_img01, R.drawable.desktop_4and1_img01, R.drawable.desktop_4and1_img01};
        assertArrayEquals(rest, bars(vis));
        // All three bars show img01 at rest and still do after 88 * 4 = 352 ms. This means no
        // refresh ran.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(88 * 4));
        assertArrayEquals(rest, bars(vis));
    }

    @Test
    public void visualizerWidgetMovesOnlyWhileEffectOnAndMusicPlays() throws Exception {
        IEqualizerService binder = IEqualizerService.Stub.asInterface(AppHost.startService().onBind(null));
        int vis = place(VisualizerAppWidgetProvider.class, R.layout.visualizer_appwidget);
        // Right after placing, with no music yet, the bars stay still.
        assertStandsStill(vis);

        music(true);
        assertMoves(vis);
        // Turning the effect off through the binder stops the bars even though music still plays.
        // Turning it on starts them again.
        binder.setEqualizer(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertStandsStill(vis);
        binder.setEqualizer(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertMoves(vis);

        music(false);
        assertStandsStill(vis);
    }
}
