/*
 * Robolectric tests that drive the app's screens and check where each move lands. The screens are
 * EQActivity with its flipper pages, the full-screen AudioActivity and EqualizerActivity, and the
 * settings and rate targets. A move is a button click, a drawer item or back, and each check reads
 * the shown page, the class of the started intent, or whether the screen is finishing. Every test
 * starts the EQService in setUp and shares the default SharedPreferences. In them,
 * start_equalizer_first, start_equalizer_from_notification and full_screen_model steer the
 * outcome. The click, back and drawer helpers wrap their action in starts, so each returns only
 * the intent that action started, or null.
 */
package kx.com.app.equalizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.ViewAnimator;

import io.bandelapps.bassboost.pay.R;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The three screens and the moves between them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Bare, this is the action the notification case uses; with the suffixes .Bass and .Volume it
     * asks for the equalizer or the audio page.
     */
    private static final String ACTION = "music.bassbooster.equalizer.pay.EQActivity";

    /** EQActivity noting the layout it picks. */
    public static class LayoutProbe extends EQActivity {
        /**
         * Zero until setContentView runs, then the last layout resource passed to it.
         */
        int layout;

        @Override
        public void setContentView(int id) {
            // Stored before calling through, so the real layout still inflates and the same
            // activity serves for page checks too.
            layout = id;
            super.setContentView(id);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private EQService service;
    private AudioManager am;

    @Before
    public void setUp() {
        // A service per test; the knob test binds to this instance to read the bass and
        // virtualizer levels.
        service = AppHost.startService();
        // Gives the music stream volume for the knob test and the shadow whose music-active flag
        // soundState sets.
        am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    @Test
    public void eqAndBackButtonsFlipThePages() {
        EQActivity a = eq(null);
        // With default settings the launcher opens on the audio page.
        assertEquals(R.id.audio_layout, page(a));
        a.findViewById(R.id.eq_btn).performClick();
        AppHost.settle();
        assertEquals(R.id.equalizer_layout, page(a));
        a.findViewById(R.id.back_btn).performClick();
        AppHost.settle();
        assertEquals(R.id.audio_layout, page(a));
    }

    @Test
    public void actionsAndSettingsChooseTheFirstPage() {
        // With defaults the launcher gets the phone layout, portrait orientation and the audio
        // page.
        LayoutProbe a = eq(LayoutProbe.class, null);
        assertEquals(R.layout.main_audio_layout, a.layout);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        assertEquals(R.id.audio_layout, page(a));
        // The .Bass action opens the equalizer page even with start_equalizer_first still false.
        assertEquals(R.id.equalizer_layout, page(eq(ACTION + ".Bass")));
        // With start_equalizer_first set, the launcher opens the equalizer page, yet .Volume still
        // forces the audio page.
        prefs().edit().putBoolean("start_equalizer_first", true).commit();
        assertEquals(R.id.equalizer_layout, page(eq(null)));
        assertEquals(R.id.audio_layout, page(eq(ACTION + ".Volume")));
        // The notification's action follows its own setting only.
        assertEquals(R.id.audio_layout, page(eq(ACTION)));
        // Clearing start_equalizer_first and setting start_equalizer_from_notification moves only
        // the bare action to the equalizer page.
        prefs().edit().putBoolean("start_equalizer_first", false)
                .putBoolean("start_equalizer_from_notification", true).commit();
        assertEquals(R.id.equalizer_layout, page(eq(ACTION)));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletUsesTheTabletLayouts() {
        LayoutProbe a = eq(LayoutProbe.class, null);
        // The sw600dp qualifier selects the tab_ layouts, and orientation is left unspecified
        // instead of portrait.
        assertEquals(R.layout.tab_main_audio_layout, a.layout);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.getRequestedOrientation());
        a = eq(LayoutProbe.class, ACTION + ".Bass");
        assertEquals(R.layout.tab_main_equalizer_layout, a.layout);
        assertEquals(R.id.equalizer_layout, page(a));
    }

    @Test
    public void fullScreenButtonSendsTheLauncherToTheFullScreens() {
        EQActivity a = eq(null);
        // full_btn starts AudioActivity, finishes this screen and stores full_screen_model as
        // true.
        assertStarts(AudioActivity.class, click(a, R.id.full_btn));
        assertTrue(a.isFinishing());
        assertTrue(prefs().getBoolean("full_screen_model", false));
        // From here an EQActivity launch finishes and forwards; next() reads its start, since eq()
        // does not drain the queue.
        assertTrue(eq(null).isFinishing());
        assertStarts(AudioActivity.class, next());
        // The launcher follows start_equalizer_first to EqualizerActivity, while the bare action
        // stays on AudioActivity until start_equalizer_from_notification is set.
        prefs().edit().putBoolean("start_equalizer_first", true).commit();
        assertTrue(eq(null).isFinishing());
        assertStarts(EqualizerActivity.class, next());
        assertTrue(eq(ACTION).isFinishing());
        assertStarts(AudioActivity.class, next());
        prefs().edit().putBoolean("start_equalizer_from_notification", true).commit();
        assertTrue(eq(ACTION).isFinishing());
        assertStarts(EqualizerActivity.class, next());
    }

    @Test
    public void unfullscreenDrawerItemReturnsToTheWindowedScreen() {
        prefs().edit().putBoolean("full_screen_model", true).commit();
        AudioActivity a = open(AudioActivity.class);
        // The unfullscreen item starts EQActivity, finishes the full screen and clears
        // full_screen_model.
        Intent i = drawer(a, R.string.unfullscreen);
        assertStarts(EQActivity.class, i);
        assertTrue(a.isFinishing());
        assertFalse(prefs().getBoolean("full_screen_model", true));
        // Replaying that intent now keeps EQActivity open on its audio page, because the flag is
        // false.
        EQActivity e = AppHost.launch(EQActivity.class, i);
        assertFalse(e.isFinishing());
        assertEquals(R.id.audio_layout, page(e));

        // The same path, taken from EqualizerActivity with start_equalizer_first also set.
        prefs().edit().putBoolean("full_screen_model", true).putBoolean("start_equalizer_first", true).commit();
        EqualizerActivity q = open(EqualizerActivity.class);
        assertStarts(EQActivity.class, drawer(q, R.string.unfullscreen));
        assertTrue(q.isFinishing());
        assertFalse(prefs().getBoolean("full_screen_model", true));
    }

    @Test
    public void audioAndEqualizerScreensSwitchByDefault() {
        AudioActivity a = open(AudioActivity.class);
        // By default AudioActivity opens the equalizer over itself and stays open.
        assertStarts(EqualizerActivity.class, click(a, R.id.menu_eq_btn));
        assertStarts(EqualizerActivity.class, drawer(a, R.string.equalizer));
        assertFalse(a.isFinishing());

        EqualizerActivity q = open(EqualizerActivity.class);
        // EqualizerActivity goes back to AudioActivity and finishes, by its back button and by the
        // back key alike.
        assertStarts(AudioActivity.class, click(q, R.id.back_btn));
        assertTrue(q.isFinishing());
        q = open(EqualizerActivity.class);
        assertStarts(AudioActivity.class, back(q));
        assertTrue(q.isFinishing());
    }

    @Test
    public void audioAndEqualizerScreensSwitchInEqualizerFirstMode() {
        prefs().edit().putBoolean("start_equalizer_first", true).commit();
        EqualizerActivity q = open(EqualizerActivity.class);
        // In equalizer-first mode the roles swap: the visualizer item opens AudioActivity and the
        // equalizer screen stays.
        assertStarts(AudioActivity.class, drawer(q, R.string.visualizer));
        assertFalse(q.isFinishing());

        AudioActivity a = open(AudioActivity.class);
        // The audio screen hides menu_eq_btn here, and back leads to the equalizer.
        assertEquals(View.GONE, a.findViewById(R.id.menu_eq_btn).getVisibility());
        assertStarts(EqualizerActivity.class, click(a, R.id.back_btn));
        assertTrue(a.isFinishing());
        a = open(AudioActivity.class);
        assertStarts(EqualizerActivity.class, back(a));
        assertTrue(a.isFinishing());
    }

    @Test
    public void backLeavesThroughExitWithRate() {
        EQActivity e = eq(null);
        // Null means no activity started: leaving by back starts nothing, yet the screen finishes.
        assertNull(back(e));
        assertTrue(e.isFinishing());

        AudioActivity a = open(AudioActivity.class);
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.LEFT, false);
        // With the drawer open, back starts nothing and keeps the screen, so the drawer is what it
        // closes.
        assertNull(back(a));
        assertFalse(a.isFinishing());
        // Sixty 16 ms frames, about 960 ms, let the close animation run; computeScroll is called
        // by hand after each idle to step the drawer's scroller.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
        // Through the equalizer and back, a second AudioActivity comes and goes over the first.
        EqualizerActivity q = AppHost.launch(EqualizerActivity.class, click(a, R.id.menu_eq_btn));
        // The back intent from the equalizer is built into a second AudioActivity; backing out
        // finishes only it, and it is destroyed before the first is tried.
        ActivityController<AudioActivity> second = Robolectric.buildActivity(AudioActivity.class, back(q)).setup();
        assertNull(back(second.get()));
        assertTrue(second.get().isFinishing());
        second.pause().stop().destroy();
        // Only now does back finish the first AudioActivity.
        assertNull(back(a));
        assertTrue(a.isFinishing());

        prefs().edit().putBoolean("start_equalizer_first", true).commit();
        q = open(EqualizerActivity.class);
        // In equalizer-first mode back also leaves from EqualizerActivity with no new start.
        assertNull(back(q));
        assertTrue(q.isFinishing());
    }

    @Test
    public void settingsAndRateOpenTheirScreens() {
        assertStarts(SettingsActivity.class, click(eq(null), R.id.settings_btn));
        AudioActivity a = open(AudioActivity.class);
        assertStarts(SettingsActivity.class, drawer(a, R.string.settings));
        assertMarket(drawer(a, R.string.rate_for_us));
        assertFalse(a.isFinishing());

        prefs().edit().putBoolean("start_equalizer_first", true).commit();
        EqualizerActivity q = open(EqualizerActivity.class);
        assertStarts(SettingsActivity.class, drawer(q, R.string.settings));
        assertMarket(drawer(q, R.string.rate_for_us));
    }

    @Test
    public void playButtonOpensAMusicPlayerOrToasts() {
        // The launcher EQActivity and AudioActivity, both of which carry a play button.
        Activity[] screens = {eq(null), open(AudioActivity.class)};
        for (Activity s : screens)
            assertEquals(MediaStore.INTENT_ACTION_MUSIC_PLAYER, click(s, R.id.play).getAction());
        // No player installed: startActivity throws.
        shadowOf(app).checkActivities(true);
        // Here click returns null because nothing started, and each screen must show its own toast
        // text instead.
        for (Activity s : screens) {
            // Cleared so the latest toast belongs to this screen, not the one before.
            ShadowToast.reset();
            assertNull(click(s, R.id.play));
            assertEquals(app.getString(R.string.can_not_open_musicplayer), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void playButtonHidesWhileMusicPlays() {
        for (Activity s : new Activity[] {eq(null), open(AudioActivity.class)}) {
            View play = s.findViewById(R.id.play);
            assertEquals(View.VISIBLE, play.getVisibility());
            // soundState flips the shadow's music-active flag and broadcasts the change; play then
            // hides while full stays visible.
            soundState(true);
            assertEquals(View.GONE, play.getVisibility());
            assertEquals(View.VISIBLE, s.findViewById(R.id.full).getVisibility());
            soundState(false);
            assertEquals(View.VISIBLE, play.getVisibility());
        }
    }

    @Test
    public void knobsMapATurnToTheServiceValues() throws Exception {
        // Levels are read through the stub interface over this test's own binding.
        IEqualizerService s = IEqualizerService.Stub.asInterface(service.onBind(null));
        Callable<Integer> volume = () -> am.getStreamVolume(AudioManager.STREAM_MUSIC);
        // One entry per turn in turns(). Strength reads 500 at half the arc, 1000 past the far end
        // and 0 past the near end; volume reads 7, 15 and 0.
        int[] strength = {500, 1000, 0}, steps = {7, 15, 0};

        EQActivity e = eq(null);
        assertArrayEquals(steps, turns(e.findViewById(R.id.myRotatView), volume));
        // The bass and virtualizer knobs sit on the equalizer page, so the page is flipped first.
        e.findViewById(R.id.eq_btn).performClick();
        AppHost.settle();
        assertArrayEquals(strength, turns(e.findViewById(R.id.bassRotatView), s::getBassLevel));
        assertArrayEquals(strength, turns(e.findViewById(R.id.virtualizerRotatView), s::getVirtualizer));

        assertArrayEquals(steps, turns(open(AudioActivity.class).findViewById(R.id.myRotatView), volume));
        EqualizerActivity q = open(EqualizerActivity.class);
        assertArrayEquals(strength, turns(q.findViewById(R.id.bassRotatView), s::getBassLevel));
        assertArrayEquals(strength, turns(q.findViewById(R.id.virtualizerRotatView), s::getVirtualizer));

        // With the effect off the knob is disabled and ignores the finger.
        q.findViewById(R.id.eq_off_on_btn).performClick();
        AppHost.settle();
        // Only the halfway turn is checked: the level stays at the 0 that the earlier near-end
        // turn left.
        assertEquals(0, turns(q.findViewById(R.id.bassRotatView), s::getBassLevel)[0]);
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** EQActivity from the launcher (action null) or for an action. */
    private EQActivity eq(String action) {
        return eq(EQActivity.class, action);
    }

    private <T extends EQActivity> T eq(Class<T> type, String action) {
        // A null action takes the launcher intent; setClass pins the component, so a subclass such
        // as LayoutProbe is launched even for a custom action.
        Intent i = action == null ? AppHost.launcherIntent() : new Intent(action);
        return AppHost.launch(type, i.setClass(app, type));
    }

    private <T extends Activity> T open(Class<T> type) {
        return AppHost.launch(type, new Intent(app, type));
    }

    private static int page(Activity a) {
        // The id of the flipper's shown child, such as audio_layout or equalizer_layout.
        return ((ViewAnimator) a.findViewById(R.id.viewFlipper)).getCurrentView().getId();
    }

    /** The screen started last; forgets all started before. */
    private Intent next() {
        // Null when nothing started; the clear empties the queue so later calls see only later
        // starts.
        Intent i = shadowOf(app).getNextStartedActivity();
        shadowOf(app).clearNextStartedActivities();
        return i;
    }

    private Intent starts(Runnable r) {
        // Drains earlier starts first, so the result belongs to r alone, or is null if r started
        // nothing.
        next();
        r.run();
        return next();
    }

    private Intent click(Activity a, int id) {
        return starts(() -> a.findViewById(id).performClick());
    }

    private Intent back(Activity a) {
        return starts(a::onBackPressed);
    }

    /** Opens the drawer and taps the item with this title. */
    private Intent drawer(Activity a, int title) {
        ((DrawerLayout) a.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
        AppHost.settle();
        ListView list = a.findViewById(R.id.left_drawer);
        for (int i = 0; i < list.getCount(); i++) {
            // Each item is a map whose title entry holds the label text; n is a final copy of the
            // index for the lambda.
            int n = i;
            if (a.getString(title).equals(((Map<?, ?>) list.getItemAtPosition(i)).get("title")))
                return starts(() -> list.performItemClick(list.getChildAt(n), n, n));
        }
        // Fails the test when no item has this title.
        throw new AssertionError("no drawer item " + a.getString(title));
    }

    private static void assertStarts(Class<?> screen, Intent i) {
        // Compares the class name of the intent's explicit component.
        assertEquals(screen.getName(), i.getComponent().getClassName());
    }

    private void assertMarket(Intent i) {
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // On failure the message shows the actual data string.
        assertTrue(i.getDataString(), i.getDataString().startsWith("market://details?id="));
    }

    private void soundState(boolean playing) {
        shadowOf(am).setIsMusicActive(playing);
        // The broadcast is what makes the screens read the new music-active state.
        app.sendBroadcast(new Intent(EQService.SOUND_STATE_CHANGE_ACTION));
        AppHost.settle();
    }

    /** A finger turns the knob straight up (half its arc), past its far end, past its near end. */
    private static int[] turns(View knob, Callable<Integer> value) throws Exception {
        // The values read after each turn come back in this order, matching the strength and steps
        // arrays.
        double[] at = {180, 350, 10};
        int[] got = new int[at.length];
        for (int i = 0; i < at.length; i++) {
            AppHost.turn(knob, at[i]);
            got[i] = value.call();
        }
        return got;
    }
}
