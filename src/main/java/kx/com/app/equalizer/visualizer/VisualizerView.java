package kx.com.app.equalizer.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.audiofx.Visualizer;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the sound of an audio session: link() starts a Visualizer on the session, and every
 * waveform / FFT capture is handed to the attached renderers on the next draw.
 */
public class VisualizerView extends View {
    private Visualizer mVisualizer;
    private byte[] mWaveform;
    private byte[] mFft;
    private final Rect mRect = new Rect();
    private final List<Renderer> mRenderers = new ArrayList<Renderer>();

    public VisualizerView(Context context) {
        super(context);
    }

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Starts capturing the given audio session (0 is the output mix). */
    public void link(int audioSessionId) {
        // a view holds one Visualizer: linking again drops the old one
        if (mVisualizer != null) {
            release();
        }
        mVisualizer = new Visualizer(audioSessionId);
        mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
        mVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            @Override
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
                mWaveform = waveform;
                invalidate();
            }

            @Override
            public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
                mFft = fft;
                invalidate();
            }
        }, Visualizer.getMaxCaptureRate() / 2, true, true);
        mVisualizer.setEnabled(true);
    }

    /** Stops capturing and frees the Visualizer. */
    public void release() {
        if (mVisualizer != null) {
            mVisualizer.setEnabled(false);
            mVisualizer.release();
            mVisualizer = null;
        }
    }

    public void clearRenderers() {
        mRenderers.clear();
        invalidate();
    }

    public void addRenderer(Renderer renderer) {
        mRenderers.add(renderer);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mWaveform == null || mFft == null) {
            return;
        }
        mRect.set(0, 0, getWidth(), getHeight());
        for (Renderer renderer : mRenderers) {
            renderer.render(canvas, mWaveform, mFft, mRect);
        }
    }
}
