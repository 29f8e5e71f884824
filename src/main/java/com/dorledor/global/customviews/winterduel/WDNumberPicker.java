/*
 * Compound control showing a title, a number, and left and right arrows that step the number by
 * one between a minimum and a maximum. The limits, starting value and title come from XML
 * attributes at construction. Each arrow press reads the shown number, adjusts it and passes it
 * through setCurrentValue. That method clamps the value, hides the arrow at a reached limit,
 * updates the text and the field, and notifies the registered listener.
 */
package com.dorledor.global.customviews.winterduel;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dorledor.global.R;
import com.dorledor.global.utils.UnitLocale;

public class WDNumberPicker extends FrameLayout {

    int minValue = 0;
    int maxValue = 0;
    /**
     * Matches the number shown in numberTV once setCurrentValue or the attribute setup has run.
     */
    int currentValue = 0;

    OnNumberChangeListener onNumberChangeListener;

    TextView numberTV;
    TextView titleTV;
    ImageButton leftArrow;
    ImageButton rightArrow;

    /**
     * Called from setCurrentValue with the clamped value, even when that value did not change.
     */
    public interface OnNumberChangeListener{
        public void onNumberChanged(int number);
    }

    public WDNumberPicker(Context context) {
        super(context);
        init(null);
    }


    public WDNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public WDNumberPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = vi.inflate(R.layout.wd_number_picker, null);
        addView(v);

        // In the layout editor only the inflated layout is shown; no views are looked up and no
        // listeners are attached.
        if (isInEditMode()) {
            return;
        }

        numberTV = (TextView) findViewById(R.id.tv_number);
        titleTV = (TextView) findViewById(R.id.tv_title);
        leftArrow = (ImageButton) findViewById(R.id.ib_left_arrow);
        rightArrow = (ImageButton) findViewById(R.id.ib_right_arrow);

        if(attrs != null){
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.WDNumberPicker);
            titleTV.setText(a.getString(R.styleable.WDNumberPicker_title));
            if (UnitLocale.getDefault().equals(UnitLocale.Imperial)){
                // With imperial units, any KM in the title becomes MI, so a title from XML reads
                // in miles.
                titleTV.setText(titleTV.getText().toString().replace("KM", "MI"));
            }

            if(a.hasValue(R.styleable.WDNumberPicker_min_value)) {
                minValue = Integer.parseInt(a.getString(R.styleable.WDNumberPicker_min_value));
            }
            // Values are read as strings and parsed as decimal integers; min and current default
            // to 0 when they are absent.
            maxValue = Integer.parseInt(a.getString(R.styleable.WDNumberPicker_max_value));
            if(a.hasValue(R.styleable.WDNumberPicker_current_value)) {
                currentValue = Integer.parseInt(a.getString(R.styleable.WDNumberPicker_current_value));
            }

            // The start value is clamped into range and the arrow at a reached limit is hidden:
            // with min 1 and max 10, a current value of 0 becomes 1 and the left arrow is hidden.
            if (currentValue <= minValue) {
                leftArrow.setVisibility(View.INVISIBLE);
                currentValue = minValue;
            }
            if (currentValue >= maxValue) {
                rightArrow.setVisibility(View.INVISIBLE);
                currentValue = maxValue;
            }

            numberTV.setText(currentValue + "");
            a.recycle();
        }

        leftArrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int currValue = Integer.parseInt((String) numberTV.getText());
                --currValue;
                setCurrentValue(currValue);
            }
        });
        rightArrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int currValue = Integer.parseInt((String) numberTV.getText());
                ++currValue;
                setCurrentValue(currValue);
            }
        });
    }

    public void setCurrentValue(int newValue){
        // Both arrows are shown first, so moving away from a limit brings the hidden one back.
        leftArrow.setVisibility(View.VISIBLE);
        rightArrow.setVisibility(View.VISIBLE);
        if (newValue <= minValue) {
            newValue = minValue;
            leftArrow.setVisibility(View.INVISIBLE);
        }
        // The max check runs after the min check, so if min exceeded max the value would end at
        // max; with min equal to max, both arrows end up hidden.
        if (newValue >= maxValue) {
            newValue = maxValue;
            rightArrow.setVisibility(View.INVISIBLE);
        }
        numberTV.setText(newValue + "");
        this.currentValue = newValue;
        if(onNumberChangeListener != null){
            onNumberChangeListener.onNumberChanged(newValue);
        }
    }

    public int getCurrentValue(){
        return currentValue;
    }

    public void setOnNumberChangeListener(OnNumberChangeListener onNumberChangeListener) {
        this.onNumberChangeListener = onNumberChangeListener;
    }
}
