package de.quaribex.iknixlib.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import de.quaribex.iknixlib.R;

/**
 * A RadioGroup styled as a segmented control: each button's background is chosen from its position
 * once the group has been inflated.
 */
public class SegmentRadioGroup extends RadioGroup {

    public SegmentRadioGroup(Context context) {
        super(context);
    }

    public SegmentRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Backgrounds are assigned only here, so buttons added after inflation keep whatever
        // background they already have.
        changeButtonsImages();
    }

    /**
     * changes the button backgrounds according to their position. A single button gets segment_button. With two or
     * more buttons, the first one gets segment_radio_left (segment_radio_top when vertical), the last one gets
     * segment_radio_right (segment_radio_bottom when vertical) and all others get segment_radio_middle.
     */
    private void changeButtonsImages() {
        int count = super.getChildCount();
        int orient = super.getOrientation();
        if (count > 1) {
            super.getChildAt(0).setBackgroundResource(orient == LinearLayout.VERTICAL ? R.drawable.segment_radio_top : R.drawable.segment_radio_left);
            for (int i = 1; i < count - 1; i++) {
                super.getChildAt(i).setBackgroundResource(R.drawable.segment_radio_middle);
            }
            super.getChildAt(count - 1).setBackgroundResource(orient == LinearLayout.VERTICAL ? R.drawable.segment_radio_bottom : R.drawable.segment_radio_right);
        } else if (count == 1) {
            super.getChildAt(0).setBackgroundResource(R.drawable.segment_button);
        }
    }

    /**
     * changes the button title at given index
     *
     * @param title the new title
     * @param index the button's index to modify
     */
    public void changeButtonsTitle(String title, int index) {
        ((RadioButton) super.getChildAt(index)).setText(title);
    }

    /**
     * tells if a button is checked or not
     *
     * @param pos the index of the button
     * @return return the state of the button
     */
    public boolean isChecked(int pos) {
        // Out-of-range positions report false instead of throwing. Every child is assumed to be a
        // RadioButton.
        return pos >= 0 && pos < super.getChildCount() ? ((RadioButton) super.getChildAt(pos)).isChecked() : false;
    }

    @Override
    public void setVisibility(int visibility) {
        // Only the buttons change visibility; the group's own visibility is left as it was.
        for (int i = 0; i < super.getChildCount(); i++) {
            super.getChildAt(i).setVisibility(visibility);
        }
    }

    /**
     * sets checked one of the button. You should use it instead of following code to avoid exception !
     * ((RadioButton)segmentRadioGroup.getChildAt(index)).setChecked(true);
     *
     * @param pos position of the button to check.
     */
    public void setChecked(int pos) {
        // Out-of-range positions are ignored without any effect.
        if (pos >= 0 && pos < super.getChildCount()) ((RadioButton) super.getChildAt(pos)).setChecked(true);
    }
}
