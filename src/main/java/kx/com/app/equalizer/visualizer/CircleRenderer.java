/*
 * Draws the waveform as a closed ring around the centre of the rect, one point per sample spread
 * evenly over the full turn. Each point is joined to the one before it, and a last line links the
 * final point back to the first. With colourful on, the paint takes each frame's hue.
 */
package kx.com.app.equalizer.visualizer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/** The waveform as a closed loop around a circle: each sample pushes the ring in or out. */
public class CircleRenderer extends Renderer {
    private final Paint mPaint;

    public CircleRenderer(Paint paint, boolean colorful) {
        super(colorful);
        mPaint = paint;
    }

    @Override
    protected void onRender(Canvas canvas, byte[] waveform, byte[] fft, Rect rect) {
        applyColor(mPaint);
        float cx = rect.exactCenterX();
        float cy = rect.exactCenterY();
        // A quarter of the shorter side, so the widest ring, 1.5 times this, stays inside the
        // rect.
        float radius = Math.min(rect.width(), rect.height()) / 4f;
        int n = waveform.length;
        float lastX = 0, lastY = 0, firstX = 0, firstY = 0;
        for (int i = 0; i < n; i++) {
            double angle = 2 * Math.PI * i / n;
            // Halving the sample keeps the ring between 0.5 and 1.5 times the radius; silence
            // (byte 128) lands exactly on the radius.
            float r = radius * (1 + sample(waveform, i) / 2);
            float x = cx + r * (float) Math.cos(angle);
            float y = cy + r * (float) Math.sin(angle);
            // The first point only starts the path and is kept for the closing line.
            if (i == 0) {
                firstX = x;
                firstY = y;
            } else {
                canvas.drawLine(lastX, lastY, x, y, mPaint);
            }
            lastX = x;
            lastY = y;
        }
        // close the loop
        canvas.drawLine(lastX, lastY, firstX, firstY, mPaint);
    }
}
