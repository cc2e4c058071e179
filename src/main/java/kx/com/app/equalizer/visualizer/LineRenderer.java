package kx.com.app.equalizer.visualizer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/** The waveform as a line across the middle; loud frames (a "flash") draw with the flash paint. */
public class LineRenderer extends Renderer {
    // mean low-band FFT magnitude above which a frame flashes
    private static final float FLASH_LEVEL = 0.5f;

    private final Paint mPaint;
    private final Paint mFlashPaint;

    public LineRenderer(Paint paint, Paint flashPaint, boolean colorful) {
        super(colorful);
        mPaint = paint;
        mFlashPaint = flashPaint;
    }

    @Override
    protected void onRender(Canvas canvas, byte[] waveform, byte[] fft, Rect rect) {
        // energy of the frame: mean magnitude of the lowest quarter of the FFT points
        int points = Math.max(1, fft.length / 8);
        float energy = 0;
        for (int k = 0; k < points; k++) {
            energy += magnitude(fft, k);
        }
        Paint paint = energy / points > FLASH_LEVEL ? mFlashPaint : mPaint;
        applyColor(paint);

        float mid = rect.exactCenterY();
        float half = rect.height() / 2f;
        int n = waveform.length;
        for (int i = 1; i < n; i++) {
            float x0 = rect.left + rect.width() * (i - 1) / (float) (n - 1);
            float x1 = rect.left + rect.width() * i / (float) (n - 1);
            canvas.drawLine(x0, mid - sample(waveform, i - 1) * half, x1, mid - sample(waveform, i) * half, paint);
        }
    }
}
