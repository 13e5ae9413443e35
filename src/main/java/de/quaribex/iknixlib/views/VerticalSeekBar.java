/*
 * Turns a horizontal SeekBar on its side by swapping width and height when measuring and sizing,
 * and by rotating the canvas before drawing. Touches are handled here instead of by the base
 * class. trackTouch maps the y coordinate to a progress value and raises mFromUser around its
 * setProgress call. The listener wrapper installed in setOnSeekBarChangeListener reads that flag
 * and clears it.
 */
package de.quaribex.iknixlib.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar drawn and touched vertically, 0 at the bottom. setOrientation(true) flips it so that
 * 0 is at the top. Progress set by a touch reaches the listener with fromUser true.
 */
public class VerticalSeekBar extends SeekBar {

	private boolean mTopDown = false;
	private boolean mFromUser = false;
	private OnSeekBarChangeListener mListener;

	public VerticalSeekBar(Context context) {
		super(context);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * true puts 0 at the top, false (the default) at the bottom.
	 */
	public void setOrientation(boolean topDown) {
		mTopDown = topDown;
		invalidate();
	}

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		mListener = l;
		super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Cleared first, so a setProgress made by the listener itself is not the user's.
				boolean byTouch = mFromUser;
				mFromUser = false;
				if (mListener != null)
					mListener.onProgressChanged(seekBar, progress, fromUser || byTouch);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				if (mListener != null)
					mListener.onStartTrackingTouch(seekBar);
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				if (mListener != null)
					mListener.onStopTrackingTouch(seekBar);
			}
		});
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measures as a horizontal bar with the specs exchanged, then swaps the measured sizes
		// back, so the base bar's length runs along this view's height.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The base class lays out its track with width and height exchanged, to match the rotated
		// drawing.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		if (mTopDown) {
			// A +90 rotation turns the bar clockwise, and shifting by the width brings it back
			// into view, so progress grows downward.
			canvas.rotate(90);
			canvas.translate(0, -getWidth());
		} else {
			// A -90 rotation with a shift by the height keeps the bar in view with progress
			// growing upward.
			canvas.rotate(-90);
			canvas.translate(-getHeight(), 0);
		}
		super.onDraw(canvas);
	}

	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		// Re-runs the swapped size pass so the base class places its thumb for the new progress.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false leaves the touch unconsumed while the bar is disabled.
		if (!isEnabled())
			return false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setPressed(true);
			if (mListener != null)
				mListener.onStartTrackingTouch(this);
			trackTouch(event);
			break;
		case MotionEvent.ACTION_MOVE:
			trackTouch(event);
			break;
		case MotionEvent.ACTION_UP:
			trackTouch(event);
			setPressed(false);
			if (mListener != null)
				mListener.onStopTrackingTouch(this);
			break;
		case MotionEvent.ACTION_CANCEL:
			setPressed(false);
			if (mListener != null)
				mListener.onStopTrackingTouch(this);
			break;
		}
		return true;
	}

	private void trackTouch(MotionEvent event) {
		// The left and right paddings bound the sideways track. Example: height 220, paddings 10,
		// max 100 gives length 200. A touch at y 60 gives y 50, pos 150 bottom-up, and progress
		// round(100*150/200) = 75.
		int length = getHeight() - getPaddingLeft() - getPaddingRight();
		float y = event.getY() - getPaddingLeft();
		float pos = mTopDown ? y : length - y;
		// A bar with no room yields 0. The clamp below pins touches past either end to 0 or max.
		int value = length > 0 ? Math.round(getMax() * pos / length) : 0;
		mFromUser = true;
		setProgress(Math.max(0, Math.min(getMax(), value)));
		// Cleared again because setProgress with an unchanged value fires no callback, which would
		// leave the flag raised for a later programmatic change.
		mFromUser = false;
	}
}
