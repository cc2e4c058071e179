/*
 * Tests the equalizer screen's audio visualizer on EQActivity and on AudioActivity, with the
 * service running and music reported as playing. onEachScreen runs each test body on both screens.
 * The helpers reach the view's private mVisualizer and mRenderers fields by reflection, feed the
 * linked Visualizer through Robolectric's ShadowVisualizer, and draw into a bitmap so the recorded
 * lines can be checked. Permission requests, the settings dialog, full-screen mode,
 * VisualizerActivity and the timed hiding of the buttons are each driven through Robolectric
 * shadows. The static EQService.visualizer_index and the shared preferences outlive a screen, so
 * the helpers and tests reset them.
 */
package kx.com.app.equalizer;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.audiofx.Visualizer;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import androidx.test.platform.app.InstrumentationRegistry;

import io.bandelapps.bassboost.pay.R;
import kx.com.app.equalizer.visualizer.BarGraphRenderer;
import kx.com.app.equalizer.visualizer.CircleBarRenderer;
import kx.com.app.equalizer.visualizer.CircleRenderer;
import kx.com.app.equalizer.visualizer.LineRenderer;
import net.coocent.tool.visualizer.VisualizerActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.util.ReflectionHelpers;

/** The visualizer of EQActivity and AudioActivity. */
@RunWith(RobolectricTestRunner.class)
public class VisualizerTest {
    private static final String MIC = Manifest.permission.RECORD_AUDIO;
    /**
     * The line colour the renderers draw in while the colourful setting is off, as the colour test
     * asserts.
     */
    private static final int BLUE = Color.argb(255, 0, 184, 254);
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Declares Exception so test bodies written as lambdas can call helpers and platform methods
     * that throw checked exceptions.
     */
    interface Job {
        void run(Activity screen) throws Exception;
    }

    /** Starts the service, then runs the job on EQActivity and on AudioActivity, each launched fresh. */
    private void onEachScreen(boolean granted, Job job) throws Exception {
        AppHost.startService();
        // The renderer-cycling test relies on music being reported active for the whole run.
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(true);
        for (Class<? extends Activity> type : Arrays.<Class<? extends Activity>>asList(EQActivity.class, AudioActivity.class)) {
            // The permission state is set again for each screen because a job may grant it while
            // it runs on the first screen, and the second screen must start from the requested
            // state.
            if (granted) shadowOf(app).grantPermissions(MIC);
            else shadowOf(app).denyPermissions(MIC);
            // visualizer_index is static and is changed by taps, so it is reset before each
            // launch. Index 3 is the one the tests expect to show CircleRenderer.
            EQService.visualizer_index = 3;
            // EQActivity is opened through the launcher intent; AudioActivity is opened through a
            // plain explicit intent.
            Intent intent = type == EQActivity.class ? AppHost.launcherIntent() : new Intent(app, type);
            job.run(AppHost.launch(type, intent));
        }
    }

    private static View visualizer(Activity a) {
        return a.findViewById(R.id.visualizer);
    }

    /** The Visualizer a view is linked to, null when released. */
    private static Visualizer linked(View view) {
        // Read by reflection from the view's private field; the tests treat null as released.
        return ReflectionHelpers.getField(view, "mVisualizer");
    }

    private static Class<?> renderer(View view) {
        List<?> renderers = ReflectionHelpers.getField(view, "mRenderers");
        // Also checks that the view holds exactly one renderer, so a renderer added twice fails
        // here.
        assertEquals(1, renderers.size());
        return renderers.get(0).getClass();
    }

    private static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same time and at point (1,1) make the view register a click.
        // settle() then lets the work the click posted run.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        AppHost.settle();
    }

    private static void idle(int seconds) {
        // Advances the main looper's clock, which runs delayed messages such as the timers that
        // hide the buttons.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** One capture of the view's Visualizer: a square wave of the given level and a flat FFT. */
    private static void feed(View view, final int level) {
        ShadowVisualizer visualizer = shadowOf(linked(view));
        visualizer.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] b) {
                // The wave alternates above and below 128. With level 100, even bytes are
                // (byte)228, which is -28, and odd bytes are 28. With level 0, every byte is
                // (byte)128, which is -128.
                for (int i = 0; i < b.length; i++) b[i] = (byte) (128 + (i % 2 == 0 ? level : -level));
                return Visualizer.SUCCESS;
            }

            @Override
            public int getFft(byte[] b) {
                Arrays.fill(b, (byte) level);
                return Visualizer.SUCCESS;
            }
        });
        // Delivers a single capture through the source set above to the view's capture listener.
        visualizer.triggerDataCapture();
    }

    private static ShadowCanvas draw(View view) {
        // A fresh 200x200 bitmap for each call, so the ShadowCanvas records only the lines from
        // this one draw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return shadowOf(canvas);
    }

    /** Back from a screen started for a result: the result arrives, then onResume. */
    private static void returnFrom(Activity a, IntentForResult started) {
        // The platform delivers the result before onResume, so the activity is paused first, then
        // gets the result, then resumes. Code that relinks in onResume or in onActivityResult sees
        // the same order it would see on a device.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
        AppHost.settle();
    }

    @Test
    public void tapWithoutPermissionAsksForIt() throws Exception {
        onEachScreen(false, a -> {
            tap(visualizer(a));
            PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
            // Tapping without the permission requests only RECORD_AUDIO, with request code 44.
            assertEquals(44, request.requestCode);
            assertArrayEquals(new String[]{MIC}, request.requestedPermissions);
        });
    }

    @Test
    public void grantedItLinksAndDraws() throws Exception {
        onEachScreen(false, a -> {
            // Launching without the permission has already made a request, with code 45.
            assertEquals(45, shadowOf(a).getLastRequestedPermission().requestCode);
            View view = visualizer(a);
            Visualizer before = linked(view);
            shadowOf(app).grantPermissions(MIC);
            a.onRequestPermissionsResult(45, new String[]{MIC}, new int[]{PERMISSION_GRANTED});
            assertNotNull(linked(view));
            // Granting replaces whatever was linked before, which may be null, with a new
            // Visualizer.
            assertNotSame(before, linked(view));
            // Nothing is drawn until a capture arrives.
            assertEquals(0, draw(view).getLinePaintHistoryCount());
            feed(view, 100);
            assertTrue(draw(view).getLinePaintHistoryCount() > 0);
        });
    }

    @Test
    public void deniedOnTapTheDialogOffersTheAppSettings() throws Exception {
        onEachScreen(false, a -> {
            // a denial of the first-start request shows nothing
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            // The request made at first start is denied, and no new dialog appears.
            a.onRequestPermissionsResult(45, new String[]{MIC}, new int[]{PERMISSION_DENIED});
            assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

            tap(visualizer(a));
            // A denial of the request made by the tap shows the dialog. Its positive button opens
            // the app's details page in Settings with request code 108.
            a.onRequestPermissionsResult(44, new String[]{MIC}, new int[]{PERMISSION_DENIED});
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppHost.settle();
            IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
            assertEquals(108, started.requestCode);
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.intent.getAction());
            assertEquals("package:" + a.getPackageName(), started.intent.getDataString());

            // granted there, the view relinks on return
            View view = visualizer(a);
            Visualizer old = linked(view);
            shadowOf(app).grantPermissions(MIC);
            // Granting while away in Settings and then returning links a new Visualizer.
            returnFrom(a, started);
            assertNotNull(linked(view));
            assertNotSame(old, linked(view));
        });
    }

    @Test
    public void tapWhileMusicPlaysCyclesTheRenderers() throws Exception {
        // After the start at index 3, four taps move the index through 0, 1, 2 and back to 3. The
        // renderers follow in this order.
        Class<?>[] cycle = {BarGraphRenderer.class, CircleBarRenderer.class, LineRenderer.class, CircleRenderer.class};
        onEachScreen(true, a -> {
            View view = visualizer(a);
            assertEquals(CircleRenderer.class, renderer(view));
            for (int i = 0; i < 4; i++) {
                tap(view);
                assertEquals(i, EQService.visualizer_index);
                assertEquals(cycle[i], renderer(view));
            }
        });
    }

    @Test
    public void fullScreenMovesTheDrawingIntoThePopupAndBack() throws Exception {
        onEachScreen(true, a -> {
            View own = visualizer(a);
            a.findViewById(R.id.full).performClick();
            AppHost.settle();
            PopupWindow popup = shadowOf(app).getLatestPopupWindow();
            assertTrue(popup.isShowing());
            View inPopup = popup.getContentView().findViewById(R.id.visualizer);
            View unfull = popup.getContentView().findViewById(R.id.unfull);
            // While the popup shows, the screen's own view is released, so only the popup's view
            // captures.
            assertNull(linked(own));
            feed(inPopup, 100);
            assertTrue(draw(inPopup).getLinePaintHistoryCount() > 0);
            // unfull hides after 3 s; a tap brings it back without changing the style
            idle(4);
            assertEquals(View.GONE, unfull.getVisibility());
            tap(inPopup);
            assertEquals(View.VISIBLE, unfull.getVisibility());
            assertEquals(3, EQService.visualizer_index);

            unfull.performClick();
            AppHost.settle();
            assertFalse(popup.isShowing());
            // Closing the popup releases its view and relinks the screen's own view, which keeps
            // CircleRenderer.
            assertNull(linked(inPopup));
            assertNotNull(linked(own));
            assertEquals(CircleRenderer.class, renderer(own));
        });
    }

    @Test
    public void moreVisualizerOpensVisualizerActivityAndRelinksOnReturn() throws Exception {
        onEachScreen(true, a -> {
            View view = visualizer(a);
            a.findViewById(R.id.moreVisualBtn).performClick();
            IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
            assertEquals(VisualizerActivity.class.getName(), started.intent.getComponent().getClassName());
            // VisualizerActivity is started with session 0 in AUDIOSESSION_ID and request code
            // 101. The screen's view stays released until the result comes back.
            assertEquals(0, started.intent.getIntExtra("AUDIOSESSION_ID", -1));
            assertEquals(101, started.requestCode);
            assertNull(linked(view));
            returnFrom(a, started);
            assertNotNull(linked(view));
            assertEquals(CircleRenderer.class, renderer(view));
        });
    }

    @Test
    public void colorfulSettingSwitchesTheRenderersToColour() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        onEachScreen(true, a -> {
            View view = visualizer(a);
            feed(view, 100);
            assertEquals(BLUE, draw(view).getDrawnLine(0).paint.getColor());
            prefs.edit().putBoolean("enable_colorful_visualizer", true).commit();
            AppHost.settle();
            int first = draw(view).getDrawnLine(0).paint.getColor();
            // Once the colourful setting is on, the first line is no longer BLUE. Two draws in a
            // row give different colours.
            assertNotEquals(BLUE, first);
            assertNotEquals(first, draw(view).getDrawnLine(0).paint.getColor());
            // Preferences persist across both screens, so the setting is turned off again and the
            // second screen starts from BLUE.
            prefs.edit().putBoolean("enable_colorful_visualizer", false).commit();
        });
    }

    @Test
    public void theButtonsHideAgainAfterThreeSeconds() throws Exception {
        onEachScreen(true, a -> {
            View full = a.findViewById(R.id.full), more = a.findViewById(R.id.moreVisualBtn);
            // At 2 s both buttons are still visible; by 4 s both are GONE.
            idle(2);
            assertEquals(View.VISIBLE, full.getVisibility());
            assertEquals(View.VISIBLE, more.getVisibility());
            idle(2);
            assertEquals(View.GONE, full.getVisibility());
            assertEquals(View.GONE, more.getVisibility());
            // with the buttons hidden, a tap only shows them again
            tap(visualizer(a));
            // The tap only shows the buttons: the index stays 3. Four more seconds hide them
            // again.
            assertEquals(3, EQService.visualizer_index);
            assertEquals(View.VISIBLE, full.getVisibility());
            idle(4);
            assertEquals(View.GONE, full.getVisibility());
        });
    }

    @Test
    public void renderersDrawWhatIsCaptured() throws Exception {
        // Runs on EQActivity alone, with the same setup that onEachScreen does.
        AppHost.startService();
        shadowOf(app).grantPermissions(MIC);
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(true);
        View view = visualizer(AppHost.launch(EQActivity.class, AppHost.launcherIntent()));
        // One tap moves the index from 3 to 0, which selects BarGraphRenderer.
        tap(view); // bar graph, hanging from the top
        feed(view, 0);
        ShadowCanvas silent = draw(view);
        assertTrue(silent.getLinePaintHistoryCount() > 0);
        // With a silent frame, each bar is a line of zero height, with startY equal to stopY.
        for (int i = 0; i < silent.getLinePaintHistoryCount(); i++)
            assertEquals(silent.getDrawnLine(i).startY, silent.getDrawnLine(i).stopY, 0.01f);
        feed(view, 100);
        ShadowCanvas loud = draw(view);
        // A loud frame makes the first bar reach more than 1 px below its start.
        assertTrue(loud.getDrawnLine(0).stopY > loud.getDrawnLine(0).startY + 1);

        tap(view);
        // Two more taps move the index to 2, LineRenderer. No new capture is fed, so this draw
        // uses the level-100 frame: stroke 5. The silent frame that follows draws with stroke 1.
        tap(view); // line: a loud frame flashes, a quiet one does not
        assertEquals(5f, draw(view).getDrawnLine(0).paint.getStrokeWidth(), 0f);
        feed(view, 0);
        assertEquals(1f, draw(view).getDrawnLine(0).paint.getStrokeWidth(), 0f);
    }
}
