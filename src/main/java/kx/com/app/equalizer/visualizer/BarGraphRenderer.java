/*
 * Draws each frame's FFT as evenly spaced vertical lines in the given paint, tinted per frame when
 * colourful. Each line's length is the rect height times the log-scaled magnitude of its FFT
 * point, measured from the top or bottom edge.
 */
package kx.com.app.equalizer.visualizer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/** FFT magnitudes as vertical bars, one every `divisions` FFT points, hanging from the top or standing on the bottom. */
public class BarGraphRenderer extends Renderer {
    private final int mDivisions;
    private final Paint mPaint;
    private final boolean mTop;

    public BarGraphRenderer(int divisions, Paint paint, boolean top, boolean colorful) {
        super(colorful);
        mDivisions = divisions;
        mPaint = paint;
        mTop = top;
    }

    @Override
    protected void onRender(Canvas canvas, byte[] waveform, byte[] fft, Rect rect) {
        applyColor(mPaint);
        // Rounds up, so a partial last group still gets a bar: 1000 bytes give 500 points, and
        // with divisions 16 that makes 32 bars.
        int bars = (fft.length / 2 + mDivisions - 1) / mDivisions;
        for (int i = 0; i < bars; i++) {
            // Centres each bar in its slot; with 32 bars, bar 0 sits 1/64 of the width in.
            float x = rect.left + rect.width() * (i + 0.5f) / bars;
            // The magnitude stays within 0..1, so a bar never runs past the rect.
            float height = rect.height() * magnitude(fft, i * mDivisions);
            if (mTop) {
                canvas.drawLine(x, rect.top, x, rect.top + height, mPaint);
            } else {
                canvas.drawLine(x, rect.bottom, x, rect.bottom - height, mPaint);
            }
        }
    }
}
