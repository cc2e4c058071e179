/*
 * Drives the main and equalizer screens under Robolectric. It checks, through the service's binder
 * and the live audio effects the service holds, that bars, knobs, volume keys, the reverb list and
 * the on/off button reach the sound. Each test starts from the service started and bound in setUp,
 * so binder calls and effect lookups read the same instance the screens talk to. Several tests
 * stop the service with onDestroy and start another to show that values come back from storage. A
 * released effect is detected by getEnabled throwing IllegalStateException.
 */
package kx.com.app.equalizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import io.bandelapps.bassboost.pay.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The sound effects reach EQService from the screens. */
@RunWith(RobolectricTestRunner.class)
public class EffectsTest {
    /**
     * The five band seek bars in band order 0 to 4; assertControls expects every one of them to
     * follow the on/off state.
     */
    private static final int[] BARS = {R.id.eq_bar1, R.id.eq_bar2, R.id.eq_bar3, R.id.eq_bar4, R.id.eq_bar5};
    /**
     * The started service; tests that restart it reassign this field so effect lookups see the new
     * instance.
     */
    private EQService service;
    private IEqualizerService binder;

    @Before
    public void setUp() {
        // The binder returned by onBind with a null intent is wrapped in the same interface the
        // screens use.
        service = AppHost.startService();
        binder = IEqualizerService.Stub.asInterface(service.onBind(null));
    }

    @Test
    public void bandBarSetsEqualizerBandAndLabelsNameBands() throws Exception {
        // Bar progress is the level plus 15: progress 22 is level 7, which the equalizer holds as
        // 700 millibels on band 1 while band 0 stays at 0.
        EQActivity a = equalizerPage();
        ((SeekBar) a.findViewById(R.id.eq_bar2)).setProgress(22);

        assertEquals(7, binder.getBandLevel(1));
        Equalizer eq = effect(Equalizer.class);
        assertEquals(700, eq.getBandLevel((short) 1));
        assertEquals(0, eq.getBandLevel((short) 0));
        assertTrue(eq.getEnabled());
        assertEquals("7", text(a, R.id.bar2_bottom_tv));
        // The expected top labels are the five band frequencies, written in kHz from 3.6kHz up.
        String[] names = {"60Hz", "230Hz", "910Hz", "3.6kHz", "14kHz"};
        int[] labels = {R.id.bar1_top_tv, R.id.bar2_top_tv, R.id.bar3_top_tv, R.id.bar4_top_tv, R.id.bar5_top_tv};
        for (int i = 0; i < 5; i++)
            assertEquals(names[i], text(a, labels[i]));
    }

    @Test
    public void knobsSetBassAndVirtualizerAndComeBackOnNextBind() {
        EQActivity a = equalizerPage();
        AppHost.turn(a.findViewById(R.id.bassRotatView), 270); // (270 - 45) / 270 of 1000
        AppHost.turn(a.findViewById(R.id.virtualizerRotatView), 90); // 45 / 270 of 1000

        // 833 and 166 show the strength is cut, not rounded: 225/270 of 1000 is 833.3 and 45/270
        // of 1000 is 166.7.
        assertEquals(833, effect(BassBoost.class).getRoundedStrength());
        assertEquals(166, effect(Virtualizer.class).getRoundedStrength());
        // A second launch binds afresh and places each knob from the stored strength: 833 maps
        // back to 833/1000 × 270 + 45 ≈ 269.91 degrees, so the check allows 0.01 around that
        // value, not exactly 270.
        EQActivity next = AppHost.launch(EQActivity.class, AppHost.launcherIntent());
        assertEquals(833 / 1000f * 270 + 45, ((RotatView) next.findViewById(R.id.bassRotatView)).getDegree(), 0.01);
        assertEquals(166 / 1000f * 270 + 45, ((RotatView) next.findViewById(R.id.virtualizerRotatView)).getDegree(), 0.01);
    }

    @Test
    public void volumeKnobAndKeysSetMusicVolume() {
        EQActivity a = AppHost.launch(EQActivity.class, AppHost.launcherIntent());
        AppHost.turn(a.findViewById(R.id.myRotatView), 180); // half of the 296 degrees: 7 of 15
        assertEquals(7, musicVolume());
        assertEquals("7", text(a, R.id.volume_tv));

        // Each key press moves one step: 7 up to 8, then two downs to 6, and the volume label
        // follows.
        key(a, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(8, musicVolume());
        key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
        key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(6, musicVolume());
        assertEquals("6", text(a, R.id.volume_tv));
    }

    @Test
    public void reverbListAppliesPresetAndNoneRestoresBands() throws Exception {
        // Bar 1 at progress 20 is level 5, or 500 millibels, so the return to bar values after
        // None can be seen.
        EQActivity a = equalizerPage();
        ((SeekBar) a.findViewById(R.id.eq_bar1)).setProgress(20);

        // List row 2 selects reverb preset 3, "Large Room", so presets sit one above their row;
        // the pick also closes the popup.
        PopupWindow popup = pickReverb(a, 2);
        assertFalse(popup.isShowing());
        assertEquals("Large Room", text(a, R.id.reverb));
        assertEquals(3, binder.getReverb());
        assertEquals(3, effect(PresetReverb.class).getPreset());
        assertTrue(effect(PresetReverb.class).getEnabled());
        // While a reverb preset is active, the equalizer holds this curve instead of the bar
        // values.
        assertBands(1500, 1500, 1500, -1500, 1500);

        // The old reverb is kept so the test can check that choosing None releases it.
        PresetReverb old = effect(PresetReverb.class);
        // Row 6 is "None": reverb 0, no PresetReverb held, and the bands back at the bar values,
        // 500 on band 0.
        pickReverb(a, 6);
        assertReleased(old);
        assertEquals("None", text(a, R.id.reverb));
        assertEquals(0, binder.getReverb());
        assertNull(effect(PresetReverb.class));
        assertBands(500, 0, 0, 0, 0);
    }

    @Test
    public void onOffButtonReleasesAndRestoresEffectsAndGreysOpenScreens() {
        EQActivity a = equalizerPage();
        // A second screen is opened to show that the on/off state reaches every open screen, not
        // only the one clicked.
        Activity other = AppHost.launch(EqualizerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EqualizerActivity.class));
        ((SeekBar) a.findViewById(R.id.eq_bar1)).setProgress(20);

        // Held before switching off so its release can be checked after the service drops it.
        Equalizer old = effect(Equalizer.class);
        a.findViewById(R.id.eq_off_on_btn).performClick();
        AppHost.settle();
        assertFalse(service.getIsEffectOn());
        assertReleased(old);
        assertNull(effect(Equalizer.class));
        assertNull(effect(BassBoost.class));
        assertNull(effect(Virtualizer.class));
        assertControls(a, false);
        assertControls(other, false);

        // Switching on again rebuilds the effects from saved values: 500 on band 0, and the
        // starting 500 strength for bass and virtualizer because the knobs were not turned here.
        a.findViewById(R.id.eq_off_on_btn).performClick();
        AppHost.settle();
        assertTrue(service.getIsEffectOn());
        assertTrue(effect(Equalizer.class).getEnabled());
        assertBands(500, 0, 0, 0, 0);
        assertEquals(500, effect(BassBoost.class).getRoundedStrength());
        assertEquals(500, effect(Virtualizer.class).getRoundedStrength());
        assertControls(a, true);
        assertControls(other, true);
    }

    @Test
    public void valuesSurviveServiceRestart() throws Exception {
        // Bar 3 at progress 25 is level 10 on band 2, reverb row 0 is preset 1 "Small Room", and
        // the effects end switched off.
        EQActivity a = equalizerPage();
        ((SeekBar) a.findViewById(R.id.eq_bar3)).setProgress(25);
        AppHost.turn(a.findViewById(R.id.bassRotatView), 270);
        AppHost.turn(a.findViewById(R.id.virtualizerRotatView), 90);
        pickReverb(a, 0);
        a.findViewById(R.id.eq_off_on_btn).performClick();
        AppHost.settle();

        // onDestroy followed by a new start acts as a restart; every value, including the off
        // state, must come back from storage.
        service.onDestroy();
        binder = IEqualizerService.Stub.asInterface(AppHost.startService().onBind(null));
        assertEquals(10, binder.getBandLevel(2));
        assertEquals(833, binder.getBassLevel());
        assertEquals(166, binder.getVirtualizer());
        assertEquals(1, binder.getReverb());
        assertFalse(binder.getIsEqOn());
        // A new screen reads the values back: progress 25, the reverb name, and disabled controls
        // for the off state.
        EQActivity next = AppHost.launch(EQActivity.class, AppHost.launcherIntent());
        assertEquals(25, ((SeekBar) next.findViewById(R.id.eq_bar3)).getProgress());
        assertEquals("Small Room", text(next, R.id.reverb));
        assertControls(next, false);
    }

    @Test
    public void bandLevelsAndVolumeKeysStayInRangeAndBadBandsAreRejected() throws Exception {
        // Out-of-range levels are clamped to ±15 rather than rejected, then applied as ±1500
        // millibels.
        binder.setBandLevel(0, 20);
        binder.setBandLevel(4, -40);
        assertEquals(15, binder.getBandLevel(0));
        assertEquals(-15, binder.getBandLevel(4));
        assertBands(1500, 0, 0, 0, -1500);
        // Only bands 0 to 4 exist; -1 and 5 must throw IllegalArgumentException from both the
        // setter and the getter.
        for (int band : new int[]{-1, 5}) {
            try {
                binder.setBandLevel(band, 0);
                fail("setBandLevel " + band);
            } catch (IllegalArgumentException expected) {
            }
            try {
                binder.getBandLevel(band);
                fail("getBandLevel " + band);
            } catch (IllegalArgumentException expected) {
            }
        }

        EQActivity a = AppHost.launch(EQActivity.class, AppHost.launcherIntent());
        // From 14, two up presses stop at the maximum of 15; from 1, two down presses stop at 0,
        // and the label shows the clamped value.
        binder.setVolume(14);
        key(a, KeyEvent.KEYCODE_VOLUME_UP);
        key(a, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(15, musicVolume());
        assertEquals("15", text(a, R.id.volume_tv));
        binder.setVolume(1);
        key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
        key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(0, musicVolume());
        assertEquals("0", text(a, R.id.volume_tv));
    }

    @Test
    public void controlsLeaveTheSoundAloneOnceTheServiceIsGone() {
        EQActivity a = equalizerPage();
        // Disconnecting every bound connection leaves the screen without a service; after that,
        // keys, knobs and the on/off button must leave the volume, the effect strengths and the on
        // state unchanged.
        Application app = RuntimeEnvironment.getApplication();
        for (ServiceConnection c : shadowOf(app).getBoundServiceConnections())
            c.onServiceDisconnected(new ComponentName(app, EQService.class));
        // Read after the disconnect, so the later check compares against the volume the screen
        // last saw.
        int volume = musicVolume();

        key(a, KeyEvent.KEYCODE_VOLUME_UP);
        AppHost.turn(a.findViewById(R.id.myRotatView), 270);
        AppHost.turn(a.findViewById(R.id.bassRotatView), 270);
        AppHost.turn(a.findViewById(R.id.virtualizerRotatView), 90);
        a.findViewById(R.id.eq_off_on_btn).performClick();
        assertEquals(volume, musicVolume());
        assertEquals(500, effect(BassBoost.class).getRoundedStrength());
        assertEquals(500, effect(Virtualizer.class).getRoundedStrength());
        assertTrue(service.getIsEffectOn());
    }

    @Test
    public void destroyedServiceReleasesItsEffectsAndEndsItsPolling() throws Exception {
        // Threads alive before this second service starts, including any from the setUp service,
        // are left out of the search below.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        service = AppHost.startService();
        // Setting a reverb makes the service hold all four effects, so the release of each one can
        // be checked.
        IEqualizerService.Stub.asInterface(service.onBind(null)).setReverb(1);
        AudioEffect[] live = {effect(Equalizer.class), effect(BassBoost.class), effect(Virtualizer.class),
                effect(PresetReverb.class)};
        // The pause gives the new polling thread time to run, so its stack shows a frame of
        // EQService or one of its nested classes.
        Thread.sleep(100);
        List<Thread> polling = new ArrayList<>();
        // A new thread counts if any of its frames has a class name starting with EQService's
        // name; the break keeps it from being added twice.
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
            for (StackTraceElement frame : t.getValue())
                if (!before.contains(t.getKey()) && frame.getClassName().startsWith(EQService.class.getName())) {
                    polling.add(t.getKey());
                    break;
                }
        assertEquals(1, polling.size());

        service.onDestroy();
        for (AudioEffect e : live)
            assertReleased(e);
        // join waits up to 2 seconds, and the thread must have ended by then.
        polling.get(0).join(2000);
        assertFalse(polling.get(0).isAlive());
    }

    @Test
    public void serviceStartedWhileTheEqualizerIsTakenServesAndKeepsTheSavedValues() throws Exception {
        // Band 2 at 10 and bass at 700 are saved before the first service stops.
        binder.setBandLevel(2, 10);
        binder.setBassLevel(700);
        service.onDestroy();
        // With the device equalizer marked occupied, the service must still start and give the
        // screen its saved values: progress 25 is level 10 plus 15.
        ShadowDeviceEqualizer.occupied = true;
        try {
            service = AppHost.startService();
            EQActivity a = AppHost.launch(EQActivity.class, AppHost.launcherIntent());
            assertEquals(25, ((SeekBar) a.findViewById(R.id.eq_bar3)).getProgress());
            service.onDestroy();
        } finally {
            ShadowDeviceEqualizer.occupied = false;
        }
        // A normal start afterwards still reads 10 and 700, so the occupied run did not overwrite
        // the saved values.
        binder = IEqualizerService.Stub.asInterface(AppHost.startService().onBind(null));
        assertEquals(10, binder.getBandLevel(2));
        assertEquals(700, binder.getBassLevel());
    }

    /** The main screen as launched, flipped to its equalizer page. */
    private static EQActivity equalizerPage() {
        EQActivity a = AppHost.launch(EQActivity.class, AppHost.launcherIntent());
        a.findViewById(R.id.eq_btn).performClick();
        AppHost.settle();
        return a;
    }

    /**
     * Opens the reverb popup, asserts it shows, and clicks the given row with a real row view from
     * the adapter; the popup is returned so callers can check it closed.
     */
    private static PopupWindow pickReverb(Activity a, int position) {
        a.findViewById(R.id.reverb).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView list = popup.getContentView().findViewById(R.id.preset_list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return popup;
    }

    private static void key(Activity a, int code) {
        // Sends both down and up events, as a real press does; callers check the volume after the
        // pair.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    private static int musicVolume() {
        // The music stream volume, the one the volume knob and the keys are checked against.
        AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        return am.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The five bars, the bass and virtualizer knobs, and the reverb and preset labels must all be
     * enabled or all be disabled together.
     */
    private static void assertControls(Activity a, boolean enabled) {
        for (int id : BARS)
            assertEquals(enabled, a.findViewById(id).isEnabled());
        for (int id : new int[]{R.id.bassRotatView, R.id.virtualizerRotatView, R.id.reverb, R.id.preset_tv})
            assertEquals(enabled, a.findViewById(id).isEnabled());
    }

    /**
     * An effect counts as released only when getEnabled throws IllegalStateException; a normal
     * return fails the test.
     */
    private static void assertReleased(AudioEffect e) {
        try {
            e.getEnabled();
            fail("not released");
        } catch (IllegalStateException expected) {
        }
    }

    /**
     * Expects exactly five levels in millibels, one per band in order; passing fewer throws
     * ArrayIndexOutOfBoundsException.
     */
    private void assertBands(int... millibels) {
        Equalizer eq = effect(Equalizer.class);
        for (short i = 0; i < 5; i++)
            assertEquals("band " + i, millibels[i], eq.getBandLevel(i));
    }

    /**
     * The effect of the given type held by the current service; tests expect null once the service
     * has dropped it.
     */
    private <T extends AudioEffect> T effect(Class<T> type) {
        return AppHost.effect(service, type);
    }
}
