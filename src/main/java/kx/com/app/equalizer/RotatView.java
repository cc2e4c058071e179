package kx.com.app.equalizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The knob. Degree 0 points straight down and grows clockwise; the knob turns from minArc to
 * minArc + Arc, leaving a gap at the bottom (setArc).
 */
public class RotatView extends View
{
	public int Arc = 360;
	public int minArc = 0;

	private float degree = 0;
	private OnChangeListener mListener;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public interface OnChangeListener
	{
		void onChange(float degree);
	}

	public RotatView(Context context)
	{
		super(context);
	}

	public RotatView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * The knob turns from a to 360 - a degrees and is set back to a.
	 */
	public void setArc(int a)
	{
		minArc = a;
		Arc = 360 - 2 * a;
		degree = minArc;
	}

	public void setDegree(float d)
	{
		degree = Math.max(minArc, Math.min(minArc + Arc, d));
	}

	public float getDegree()
	{
		return degree;
	}

	/**
	 * The turned share of Arc, 0..1.
	 */
	public float getDeta_degree()
	{
		return (degree - minArc) / Arc;
	}

	public void setOnChangeListener(OnChangeListener listener)
	{
		mListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (!isEnabled())
		{
			return false;
		}
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE)
		{
			float dx = event.getX() - getWidth() / 2f;
			float dy = event.getY() - getHeight() / 2f;
			// Angle from straight down, clockwise on screen.
			float d = (float) Math.toDegrees(Math.atan2(-dx, dy));
			if (d < 0)
			{
				d += 360;
			}
			setDegree(d);
			invalidate();
			if (mListener != null)
			{
				mListener.onChange(degree);
			}
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// Leaves the outer ring free for the level arc drawn behind the knob.
		float r = Math.min(cx, cy) * 0.75f;
		boolean enabled = isEnabled();

		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(enabled ? Color.rgb(224, 224, 224) : Color.rgb(82, 82, 82));
		canvas.drawCircle(cx, cy, r, mPaint);

		double rad = Math.toRadians(degree);
		float px = cx - (float) Math.sin(rad) * r * 0.85f;
		float py = cy + (float) Math.cos(rad) * r * 0.85f;
		mPaint.setStrokeWidth(Math.max(3f, r / 10f));
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setColor(enabled ? Color.rgb(33, 150, 243) : Color.rgb(150, 150, 150));
		canvas.drawLine(cx, cy, px, py, mPaint);
	}
}
