/*
 * Draws each frame's FFT as spokes around the centre of the rect in the given paint, tinted per
 * frame when colourful. Each spoke starts on a ring and reaches outward by that ring's radius
 * times the log magnitude of its FFT point.
 */
package kx.com.app.equalizer.visualizer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/** FFT magnitudes as bars pointing outward from a circle, one every `divisions` FFT points. */
public class CircleBarRenderer extends Renderer {
    private final Paint mPaint;
    private final int mDivisions;

    public CircleBarRenderer(Paint paint, int divisions, boolean colorful) {
        super(colorful);
        mPaint = paint;
        mDivisions = divisions;
    }

    @Override
    protected void onRender(Canvas canvas, byte[] waveform, byte[] fft, Rect rect) {
        applyColor(mPaint);
        float cx = rect.exactCenterX();
        float cy = rect.exactCenterY();
        // A quarter of the shorter side; with a magnitude of at most 1, the outer end reaches at
        // most half that side, so spokes stay inside the rect.
        float radius = Math.min(rect.width(), rect.height()) / 4f;
        // The bar count rounds up as it does in BarGraphRenderer.
        int bars = (fft.length / 2 + mDivisions - 1) / mDivisions;
        for (int i = 0; i < bars; i++) {
            // Angles start at 3 o'clock and, with y growing downward, run clockwise on screen.
            double angle = 2 * Math.PI * i / bars;
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);
            float outer = radius * (1 + magnitude(fft, i * mDivisions));
            canvas.drawLine(cx + radius * cos, cy + radius * sin, cx + outer * cos, cy + outer * sin, mPaint);
        }
    }
}
