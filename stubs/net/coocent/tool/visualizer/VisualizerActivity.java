// Stands in for the visualizer screen of the maker's visualizer library, which no registry serves:
// a full-screen VisualizerView on the audio session passed in the "AUDIOSESSION_ID" extra.
package net.coocent.tool.visualizer;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;

import kx.com.app.equalizer.visualizer.BarGraphRenderer;
import kx.com.app.equalizer.visualizer.VisualizerView;

public class VisualizerActivity extends Activity {
    private VisualizerView mVisualizerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mVisualizerView = new VisualizerView(this);
        mVisualizerView.setBackgroundColor(Color.BLACK);
        setContentView(mVisualizerView);

        Paint paint = new Paint();
        paint.setStrokeWidth(3f);
        paint.setAntiAlias(true);
        paint.setColor(Color.rgb(0, 184, 254));
        mVisualizerView.addRenderer(new BarGraphRenderer(3, paint, false, false));
        mVisualizerView.link(getIntent().getIntExtra("AUDIOSESSION_ID", 0));
    }

    @Override
    protected void onDestroy() {
        // the caller links its own view again once this screen is gone
        mVisualizerView.release();
        super.onDestroy();
    }
}
