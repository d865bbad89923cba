package com.dallalor.android.source;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * SegmentedGroup class overrides {@link RadioGroup} to show its radio buttons side by side as
 * segments: the checked one filled, the others outlined.
 */
public class SegmentedGroup extends RadioGroup {

    private static final int SEGMENT_COLOR = Color.rgb(0x1E, 0x6F, 0xB8);

    /**
     * Constructor with a parameter set.
     * @param context The {@link Context}
     * @param attrs The {@link AttributeSet}
     */
    public SegmentedGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * Styles the radio buttons from the layout once they are added: no radio circle, centred text,
     * white on the segment colour when checked, the segment colour on an outline otherwise.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        int stroke = Math.round(getResources().getDisplayMetrics().density);
        ColorStateList textColors = new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                new int[]{Color.WHITE, SEGMENT_COLOR});

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof RadioButton) {
                RadioButton button = (RadioButton) child;

                GradientDrawable checked = new GradientDrawable();
                checked.setColor(SEGMENT_COLOR);
                checked.setStroke(stroke, SEGMENT_COLOR);
                GradientDrawable unchecked = new GradientDrawable();
                unchecked.setColor(Color.TRANSPARENT);
                unchecked.setStroke(stroke, SEGMENT_COLOR);
                StateListDrawable background = new StateListDrawable();
                background.addState(new int[]{android.R.attr.state_checked}, checked);
                background.addState(new int[]{}, unchecked);

                button.setButtonDrawable(null);
                button.setBackground(background);
                button.setGravity(Gravity.CENTER);
                button.setTextColor(textColors);
            }
        }
    }
}
