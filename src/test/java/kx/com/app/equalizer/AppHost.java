package kx.com.app.equalizer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.PresetReverb;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part that Robolectric does not do by itself, for LaunchApp and the tests: it creates
 * EQService as Android would and lets bindService of EQService reach that service's binder.
 */
final class AppHost {
    private AppHost() {
    }

    /** Creates and starts EQService; a screen's bindService then reaches its binder. */
    static EQService startService() {
        // The app's statics outlive a test in Robolectric's sandbox; a new process starts clean.
        EQService.IS_EQSERVICE_ACTIVE = false;
        EQService.is_First_start_Service = true;
        EQService.IS_MUSIC_ON = false;
        EQService.PRESET_NAME = "";
        EQService.visualizer_index = 3;
        Application app = RuntimeEnvironment.getApplication();
        EQService service = Robolectric.buildService(EQService.class).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, EQService.class), service.onBind(null));
        return service;
    }

    /** The intent the launcher sends. */
    static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), EQActivity.class);
    }

    /** Starts a screen and lets it lay out and bind. */
    static <T extends Activity> T launch(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** Runs the main thread's queue for half a second of app time. */
    static void settle() {
        for (int i = 0; i < 10; i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * The live effect the service holds in a field (it nulls the field on release). Robolectric's
     * ShadowAudioEffect.getAudioEffects() stays empty on SDK 35: its native_setup has maxSdk 29.
     */
    static <T extends AudioEffect> T effect(EQService service, Class<T> type) {
        return ReflectionHelpers.getField(service, type == PresetReverb.class ? "reverb" : "m" + type.getSimpleName());
    }

    /** Touches the knob at DEGREE as RotatView measures it (0 straight down, clockwise), then lifts. */
    static void turn(View knob, double degree) {
        double rad = Math.toRadians(degree);
        float cx = knob.getWidth() / 2f, cy = knob.getHeight() / 2f, r = Math.min(cx, cy) / 3;
        float x = cx - r * (float) Math.sin(rad), y = cy + r * (float) Math.cos(rad);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
            knob.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    /** Saves what the screen shows as target/screens/NAME.png (needs native graphics). */
    static File save(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
