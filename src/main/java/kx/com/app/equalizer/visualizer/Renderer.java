package kx.com.app.equalizer.visualizer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Base of the visualizer renderers. VisualizerView calls render() on each draw with the latest
 * capture; waveform bytes are unsigned 8-bit samples (128 is silence), fft bytes are the
 * Visualizer's FFT (fft[0] the DC part, then re/im pairs from fft[2]).
 */
public abstract class Renderer {
    // hue step per frame when colourful: a full turn every 60 frames
    private static final float HUE_STEP = 6f;
    // largest FFT magnitude of two signed bytes
    private static final double MAX_MAGNITUDE = Math.log10(1 + Math.hypot(128, 128));

    private final boolean mColorful;
    private final float[] mHsv = {0f, 1f, 1f};

    protected Renderer(boolean colorful) {
        mColorful = colorful;
    }

    public final void render(Canvas canvas, byte[] waveform, byte[] fft, Rect rect) {
        if (mColorful) {
            mHsv[0] = (mHsv[0] + HUE_STEP) % 360f;
        }
        onRender(canvas, waveform, fft, rect);
    }

    protected abstract void onRender(Canvas canvas, byte[] waveform, byte[] fft, Rect rect);

    /** When colourful, gives the paint this frame's hue (keeping its alpha); else leaves its colour. */
    protected void applyColor(Paint paint) {
        if (mColorful) {
            paint.setColor(Color.HSVToColor(paint.getAlpha(), mHsv));
        }
    }

    /** Log-scaled magnitude of FFT point k, from 0 to 1. */
    protected static float magnitude(byte[] fft, int k) {
        double hypot = k == 0 ? Math.abs(fft[0]) : Math.hypot(fft[2 * k], fft[2 * k + 1]);
        return (float) (Math.log10(1 + hypot) / MAX_MAGNITUDE);
    }

    /** Waveform sample i from -1 to 1. */
    protected static float sample(byte[] waveform, int i) {
        return ((waveform[i] & 0xff) - 128) / 128f;
    }
}
