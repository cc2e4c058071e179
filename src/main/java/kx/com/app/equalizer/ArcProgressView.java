package kx.com.app.equalizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows its image only over the arc from straight down (degree 0, as RotatView) clockwise to
 * the degree given; 360 shows all of it.
 */
public class ArcProgressView extends ImageView
{
	private float degree = 0;
	private final Path mPath = new Path();
	private final RectF mOval = new RectF();

	public ArcProgressView(Context context)
	{
		super(context);
	}

	public ArcProgressView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setDegree(float degree)
	{
		this.degree = degree;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (degree >= 360)
		{
			super.onDraw(canvas);
			return;
		}
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// A circle reaching the corners, so the sector covers the whole image.
		float r = (float) Math.hypot(cx, cy);
		mOval.set(cx - r, cy - r, cx + r, cy + r);
		mPath.reset();
		mPath.moveTo(cx, cy);
		// Canvas angles start at 3 o'clock, so straight down is 90.
		mPath.arcTo(mOval, 90, Math.max(0, degree));
		mPath.close();
		canvas.save();
		canvas.clipPath(mPath);
		super.onDraw(canvas);
		canvas.restore();
	}
}
