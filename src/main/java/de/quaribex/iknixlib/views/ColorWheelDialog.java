/*
 * Shows a non-cancelable alert dialog holding a colour wheel: a touch picks hue and saturation,
 * and brightness comes from the last set colour. onCreate builds the wheel with a wrapper listener
 * that forwards to the caller's listener and schedules the initial colour for 300 ms later. After
 * super.onCreate it replaces the OK button's click handler, so OK reports colorFinished without
 * closing the dialog and the caller must dismiss it. The inner view maps between colours and
 * cursor positions from its size, which is known only after onSizeChanged.
 */
package de.quaribex.iknixlib.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import de.quaribex.iknixlib.R;

public class ColorWheelDialog extends AlertDialog {

    private OnColorChangedListener mListener;
    private int mInitialColor;
    private Button mAcceptButton;
    private View mView;


    public ColorWheelDialog(Context context, OnColorChangedListener listener, int initialColor) {
        super(context);
        mListener = listener;
        mInitialColor = initialColor;
        mView = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        // A listener is passed so that the positive button gets created. Its handling, including
        // the automatic dismiss, is replaced after super.onCreate.
        setButton(DialogInterface.BUTTON_POSITIVE, this.getContext().getString(R.string.lbl_ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        OnColorChangedListener l = new OnColorChangedListener() {
            @Override
            public void colorChanged(int color) {
                mListener.colorChanged(color);
            }

            @Override
            public void colorFinishedTouch(int color) {
                mListener.colorFinishedTouch(color);
            }

            @Override
            public void colorFinished() {
                mListener.colorFinished();
            }
        };
        mView = new ColorWheelView(getContext(), l, mInitialColor);
        setView(mView);

        // delay setting the initial color
        mView.postDelayed(new Runnable() {
            @Override
            public void run() {
                ((ColorWheelView) mView).setCurrentColor(mInitialColor, true);
            }
        }, 300);

        super.onCreate(savedInstanceState);

        // getButton returns null until the dialog is created, which is why this runs after
        // super.onCreate.
        mAcceptButton = getButton(DialogInterface.BUTTON_POSITIVE);

        // Click listener for the positive button
        mAcceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.colorFinished();
            }
        });
    }

    /**
     * Works only after onCreate has built the wheel; before that mView is null.
     */
    public void setColor(int col) {
        ((ColorWheelView) mView).setCurrentColor(col, true);
    }

    /**
     * colorChanged is called while dragging inside the wheel, colorFinishedTouch when a touch
     * lifts inside it, and colorFinished when OK is pressed.
     */
    public interface OnColorChangedListener {
        void colorChanged(int color);

        void colorFinishedTouch(int color);

        void colorFinished();
    }

    private static class ColorWheelView extends FrameLayout {
        private int mWidth = 0;
        private int mHeight = 0;
        /**
         * Half the difference between width and height, for example 50 for 200x300. moveCursor
         * subtracts it along the longer axis.
         */
        private int mDiffHalf = 0;
        /**
         * HSV value of the last set colour. colorFromPosition reuses it, so touches change only
         * hue and saturation.
         */
        private float mBrightness;
        private ImageView mCursor;
        private int mCurrentColor;
        private OnColorChangedListener mListener;


        ColorWheelView(Context c, OnColorChangedListener l, int color) {
            super(c);
            mListener = l;
            mCurrentColor = color;

            LayoutInflater li = LayoutInflater.from(c);
            li.inflate(R.layout.color_wheel_view, this);
            mCursor = (ImageView) findViewById(R.id.cursor);
        }

        /**
         * Hue becomes the angle and saturation the distance from the centre as a fraction of the
         * radius, half the shorter side. y is negated because screen y grows downward. In a
         * 200x300 view pure red (hue 0, saturation 1) puts the cursor at (200, 150). With
         * isUpdated false only the colour and brightness are stored.
         */
        protected void setCurrentColor(int col, boolean isUpdated) {
            mCurrentColor = col;

            float[] hsv = new float[3];
            Color.colorToHSV(col, hsv);

            if (isUpdated) {

                float centerX = mWidth / 2.f;
                float centerY = mHeight / 2.f;
                float r = mWidth < mHeight ? mWidth / 2.f : mHeight / 2.f;

                double angle = hsv[0] / 360d * 2d * Math.PI;
                float px = hsv[1] * r;

                moveCursor(centerX + Math.cos(angle) * px, centerY + Math.sin(angle) * px * -1);
            }

            mBrightness = hsv[2];
        }

        /**
         * Centres the cursor box on (x, y) by setting its edges directly from its measured size.
         */
        private void moveCursor(double x, double y) {
            int cursorHalfWidth = mCursor.getMeasuredWidth() / 2;
            int cursorHalfHeight = mCursor.getMeasuredHeight() / 2;
            if (mWidth < mHeight) {
                mCursor.setTop((int) y - cursorHalfHeight - mDiffHalf);
                mCursor.setBottom((int) y + cursorHalfHeight - mDiffHalf);

                mCursor.setLeft((int) x - cursorHalfWidth);
                mCursor.setRight((int) x + cursorHalfWidth);
            } else {
                mCursor.setTop((int) y - cursorHalfHeight);
                mCursor.setBottom((int) y + cursorHalfHeight);

                mCursor.setLeft((int) x - cursorHalfWidth - mDiffHalf);
                mCursor.setRight((int) x + cursorHalfWidth - mDiffHalf);
            }
        }

        /**
         * atan2 works in screen coordinates, so the angle as a fraction of a turn is flipped with
         * 1 - angle. A touch straight above the centre gives atan2 = -π/2, then -0.25, then 0.75
         * and hue 90, matching the negated y in setCurrentColor. Saturation is capped at 1 outside
         * the circle, and alpha is always 0xFF.
         */
        private int colorFromPosition(double x, double y) {
            double dx = x - mWidth / 2.f;
            double dy = y - mHeight / 2.f;

            float r = mWidth < mHeight ? mWidth / 2.f : mHeight / 2.f;

            float[] hsv = new float[3];
            double dist = Math.sqrt(dx * dx + dy * dy);
            dist /= r;
            double angle = Math.atan2(dy, dx) / 2 / Math.PI;

            if (angle < 0)
                angle += 1;

            hsv[0] = (float) (1 - angle) * 360.f;
            hsv[1] = (float) (dist <= 1 ? dist : 1);
            hsv[2] = mBrightness;

            int newColor = Color.HSVToColor(0xFF, hsv);
            return newColor;
        }

        @Override
        protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
            super.onSizeChanged(xNew, yNew, xOld, yOld);
            mWidth = xNew;
            mHeight = yNew;
            mDiffHalf = Math.abs(mWidth - mHeight) / 2;
            // Places the cursor again for the new size.
            setCurrentColor(mCurrentColor, true);
        }

        /**
         * Every path returns true, so the view keeps receiving the whole gesture. The cursor and
         * the listeners react only inside the circle.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {

            boolean isContained;

            double dx = event.getX() - mWidth / 2.f;
            double dy = event.getY() - mHeight / 2.f;
            float r = mWidth < mHeight ? mWidth / 2.f : mHeight / 2.f;
            isContained = (Math.sqrt(dx * dx + dy * dy) <= r);

            if (isContained) {
                moveCursor(event.getX(), event.getY());
                invalidate();
            }

            // The colour is stored even for touches outside the circle, with saturation capped,
            // but it is reported only on a later move or lift inside.
            setCurrentColor(colorFromPosition(event.getX(), event.getY()), false);

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (!isContained)
                        break;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (isContained)
                        mListener.colorChanged(mCurrentColor);
                    break;
                case MotionEvent.ACTION_UP:
                    if (isContained)
                        mListener.colorFinishedTouch(mCurrentColor);
                    break;
                default:
                    return true;
            }

            return true;
        }
    }
}
