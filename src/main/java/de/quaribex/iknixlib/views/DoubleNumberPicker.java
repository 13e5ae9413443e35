/*
 * Combines two NumberPickers into one decimal value: a whole part limited to min..max and a single
 * tenths digit from 0 to 9, neither of which wraps. Only the five-argument constructor inflates
 * and configures the pickers, so getValue needs that constructor.
 */
package de.quaribex.iknixlib.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import de.quaribex.iknixlib.R;

public class DoubleNumberPicker extends LinearLayout {

	private NumberPicker mNumber;
	private NumberPicker mKomma;

	public DoubleNumberPicker(Context context) {
		super(context);
	}

	public DoubleNumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DoubleNumberPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DoubleNumberPicker(Context context, int number, int tenths, int min, int max) {
		super(context);
		LayoutInflater li = LayoutInflater.from(context);
		li.inflate(R.layout.doublenumberpicker_view, this);
		
	    mNumber = (NumberPicker)findViewById(R.id.numberPicker1);
	    mNumber.setMinValue(min);
	    mNumber.setMaxValue(max);
	    mNumber.setValue(number);
	    mNumber.setWrapSelectorWheel(false);
	    
	    mKomma = (NumberPicker)findViewById(R.id.numberPicker2);
	    mKomma.setMinValue(0);
	    mKomma.setMaxValue(9);
	    mKomma.setValue(tenths);
	    mKomma.setWrapSelectorWheel(false);
	}

	public float getValue(){
		// The tenths digit is added as a fraction; for example, 21 and 5 give 21.5. The 10.f
		// divisor keeps the division in float.
		return mNumber.getValue()+(mKomma.getValue()/10.f);
	}
	
}
