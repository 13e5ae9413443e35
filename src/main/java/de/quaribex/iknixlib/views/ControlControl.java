/*
 * Shows one ControlActor as a row whose SeekBar carries the set value as primary progress and the
 * actual value as secondary progress, both offset by the actor's minimum. The actor-taking
 * constructor registers this view as the actor's listener, inflates an editable or read-only
 * layout and then lets fillLayout wire the widgets; the other constructors do none of this, so the
 * widget fields stay null for them. ActorNotification decodes each incoming item by data type and
 * hands the float to onSliderChanged or onActualChanged, which update the widgets on the UI
 * thread. User edits go back through mActor.setCurrent, either when a drag ends or when Enter is
 * pressed in the set-value field. mfSetVal and mfActVal are shared so that each update can compare
 * set against actual for the alarm highlight.
 */
package de.quaribex.iknixlib.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import de.quaribex.iknixlib.IKnixOptions;
import de.quaribex.iknixlib.R;
import de.quaribex.iknixlib.models.ActorListener;
import de.quaribex.iknixlib.models.ActorValueChangedEvent;
import de.quaribex.iknixlib.models.ControlActor;
import de.quaribex.iknixlib.models.KnixDataTypes;
import de.quaribex.iknixlib.server.ServerObjectItem;

import java.util.Date;

public class ControlControl extends RelativeLayout implements
		ActorListener {
	
	/**
	 * Source of displayed values and target of user edits; it is null unless the actor constructor
	 * was used.
	 */
	private ControlActor mActor;
	int lastValue = 0;
	int initColor = 0;
	boolean bContinuous = false;
	boolean bLeft = false;
	Date lastSendSlider = new Date();
	
	/**
	 * Last actual value received; drawn as secondary progress and compared against mfSetVal for
	 * the alarm state.
	 */
	float mfActVal = 0;
	/**
	 * Last set value received; compared against mfActVal for the alarm state.
	 */
	float mfSetVal = 0;
	
	/**
	 * Value picked by dragging, in actor units; it is sent to the actor only when the drag ends.
	 */
	float mSliderValue;
	TextView mProgressBG;
	TextView mActValue;
	TextView mSetValue;
	SeekBar mSlider;
	
	/**
	 * Cleared when the actor has no actual-value datapoint, so slider moves then keep the
	 * secondary progress at 0.
	 */
	boolean hasActualValueShown = true;
	boolean hasPresetValueShown = true;

	public ControlControl(Context context) {
	    super(context);
	}

	public ControlControl(Context context, AttributeSet attrs) {
	    super(context, attrs);
	}

	public ControlControl(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	}

	/**
	 * The context must be an Activity, because it is cast here for the options and later for
	 * runOnUiThread.
	 */
	public ControlControl(Context context, ControlActor act) {
	    super(context);
	    mActor = act;
	    mActor.addListener(this);
	    mActor.onZoneInit();
	
	    bLeft = IKnixOptions.getLightIndicatorLeft((Activity)context);
	
	    LayoutInflater li = LayoutInflater.from(context);
	    
	    // Exactly one layout is inflated, chosen by isEditable; both layouts must provide every id
	    // that fillLayout looks up.
	    if (act.isEditable == false)
	    	li.inflate(R.layout.control_view, this);
		if (act.isEditable == true)
			li.inflate(R.layout.editable_control_view, this);
	    
	    fillLayout();
	}

	private void fillLayout() {
		TextView name = (TextView) findViewById(R.id.control_name);
		name.setText(mActor.name);
		
		mProgressBG = (TextView) findViewById(R.id.slider_bg);
		mProgressBG.setActivated(false);
	
		mSlider = (SeekBar) findViewById(R.id.slider);
		mSlider.bringToFront();
		
		mActValue = (TextView) findViewById(R.id.act_value);
		
		if (mActor.dpAct == 0) {
				mActValue.setVisibility(View.INVISIBLE);
				hasActualValueShown = false;
				mSlider.setActivated(true);
		} else {
				mActValue.setText(String.format("%.2f", mfActVal));
				mSlider.setActivated(true);
		}
		
		mSetValue = (TextView) findViewById(R.id.set_value);

		// With neither set datapoint, the thumb becomes a transparent drawable and the set text is
		// hidden, so only the actual-value bar remains visible.
		if (mActor.dpSet == 0 && mActor.dpSetRet == 0){
			mSlider.setThumb(new ColorDrawable(0x00FFFFFF));
			mSetValue.setVisibility(View.INVISIBLE);
			hasPresetValueShown = false;
		}
		
		TextView unit = (TextView) findViewById(R.id.actor_unit);
		unit.setText(mActor.unit);
		
		TextView min = (TextView) findViewById(R.id.actor_min);
		min.setText(String.format("%.0f", mActor.minVal));
		
		TextView max = (TextView) findViewById(R.id.actor_max);
		max.setText(String.format("%.0f", mActor.maxVal));
		
		// Progress runs from 0 to the rounded span, and progress p stands for p + minVal; for
		// example, min 10 and max 30 give a maximum of 20, and progress 5 means 15.
		mSlider.setMax(Math.round(mActor.maxVal-mActor.minVal));
		
		if (mActor.isEditable == true) {
			mSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
			    @Override
			    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			    {
			    	if (fromUser) {
			    		// Maps progress back to actor units and clamps the result to the range
			    		// minVal to maxVal.
			    		mSliderValue = progress < 0 ? mActor.minVal : progress > Math.round(mActor.maxVal-mActor.minVal) ? mActor.maxVal : progress+mActor.minVal;
			    		mSetValue.setText(String.format("%.2f", mSliderValue));
			    	}
			    	
			        // Redraws the actual value as secondary progress after every change; an offset
			        // that rounds to 0 or below leaves the bar empty.
			        if(hasActualValueShown){
						mSlider.setSecondaryProgress(0);
						if(Math.round(mfActVal-mActor.minVal)>0)
							mSlider.setSecondaryProgress(Math.round(mfActVal - mActor.minVal));
					}else{
						mSlider.setSecondaryProgress(0);
					}
			    }

			    @Override
			    public void onStartTrackingTouch(SeekBar seekBar)
			    {
			    }
			    
			    @Override
			    public void onStopTrackingTouch(SeekBar seekBar)
			    {
					mActor.setCurrent( mSliderValue );
			    }
			});
		} else {
			if(hasPresetValueShown)
				mProgressBG.setActivated(true);
			
			// Read-only: snap user drags back to the original position
			mSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				// Progress captured when a touch starts; every user move is reset to it.
				int originalProgress;
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					originalProgress = seekBar.getProgress();
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

			    @Override
			    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			    {
			    	// The programmatic setProgress re-enters this method with fromUser false, so
			    	// it does not loop.
			    	if (fromUser)
			    		mSlider.setProgress(originalProgress);
			    	
			    	if(hasActualValueShown){
						mSlider.setSecondaryProgress(0);
						if(Math.round(mfActVal - mActor.minVal)>0)
							mSlider.setSecondaryProgress(Math.round(mfActVal - mActor.minVal));
					}else{
						mSlider.setSecondaryProgress(0);
					}
					
			    }
			});
		}
		
		// On down or move, the parent is asked not to intercept, so a scrolling container does not
		// take the drag; returning false still lets the SeekBar handle the event.
		mSlider.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View view, MotionEvent ev) {
	            if(ev.getAction() == MotionEvent.ACTION_DOWN || ev.getAction() == MotionEvent.ACTION_MOVE) {
                    requestDisallowInterceptTouchEvent(true);
                }
	            return false;
	        }
	    });
		
		// Fetched once and captured by the key listener below so it can hide the keyboard.
		final InputMethodManager imm = (InputMethodManager)this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInputFromWindow(mSetValue.getWindowToken(), 0, 0);
		
		// Apply the edits!
		mSetValue.setOnKeyListener(new View.OnKeyListener() {
		    public boolean onKey(View view, int keyCode, KeyEvent event) {
		        boolean bHandled = false;
		        if (event.getAction() == KeyEvent.ACTION_DOWN
		                && keyCode == KeyEvent.KEYCODE_ENTER) {
		        	// Accepts a comma as decimal separator. Empty or non-numeric text sends nothing.
		        	float fToLoad;
		        	try {
		        		fToLoad = Float.parseFloat(mSetValue.getText().toString().replaceAll(",","."));
		        	} catch (NumberFormatException e) {
		        		return bHandled;
		        	}
		        	// Typed values are clamped to the actor range; for example, with min 0 and max
		        	// 100, "150" is sent as 100.
		        	if (fToLoad < mActor.minVal) 
		        		fToLoad = mActor.minVal;
		        	if (fToLoad > mActor.maxVal) 
		        		fToLoad = mActor.maxVal;
		        	
		        	mActor.setCurrent(fToLoad);
		            // Just to be sure, hide the keyboard
		            imm.hideSoftInputFromWindow(mSetValue.getWindowToken(), 0);
		            // Dropping focus ends editing, so later set-value updates are shown without
		            // the field still being active.
		            mSetValue.clearFocus();
		            bHandled = true;
		        }
		        return bHandled;
		    }
		});

	}

	@Override
	public void ActorNotification(ActorValueChangedEvent avce) {
		ServerObjectItem itm = avce.getData();
		String notifType = avce.getType();
		// Both notification types decode the same way; any other type is ignored.
		if ("set_value".equals(notifType)) {
			float value = 0;
			// The first byte is masked to 0..255. DTByteScale maps 255 to 100, and DTByteAngel
			// maps 255 to 360, so 128 gives about 180.7. A type that matches no branch leaves 0.
			if (mActor.dataType == KnixDataTypes.DTByte)
				value = (itm.getValues()[0] & 0xff);
			else if (mActor.dataType == KnixDataTypes.DTByteScale)
				value = (itm.getValues()[0] & 0xff) / 2.55f;
			else if (mActor.dataType == KnixDataTypes.DTByteAngel)
				value = (itm.getValues()[0] & 0xff) * 360 / 255.0f;
			else if (mActor.dataType == KnixDataTypes.DTFloat)
				value = itm.getFloatValue();
			else if (mActor.dataType == KnixDataTypes.DTMini_float)
				value = itm.getMiniFloatValue();
			else if (mActor.dataType == KnixDataTypes.DTFourByteS)
				value = (int)itm.getUnsignedValue();
			else if (mActor.dataType == KnixDataTypes.DTFourByteU)
				value = itm.getUnsignedValue();

			onSliderChanged(value);
		} else if ("set_actual".equals(notifType)) {
			float value = 0;
			if (mActor.dataType == KnixDataTypes.DTByte)
				value = (itm.getValues()[0] & 0xff);
			else if (mActor.dataType == KnixDataTypes.DTByteScale)
				value = (itm.getValues()[0] & 0xff) / 2.55f;
			else if (mActor.dataType == KnixDataTypes.DTByteAngel)
				value = (itm.getValues()[0] & 0xff) * 360 / 255.0f;
			else if (mActor.dataType == KnixDataTypes.DTFloat)
				value = itm.getFloatValue();
			else if (mActor.dataType == KnixDataTypes.DTMini_float)
				value = itm.getMiniFloatValue();
			else if (mActor.dataType == KnixDataTypes.DTFourByteS)
				value = (int)itm.getUnsignedValue();
			else if (mActor.dataType == KnixDataTypes.DTFourByteU)
				value = itm.getUnsignedValue();
			
			onActualChanged(value);
		}
	}

	/**
	 * Posts to the UI thread via the Activity, so it can be called from any thread.
	 */
	public void onSliderChanged(final float value) {
		((Activity) getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
					mfSetVal = value;
					mSetValue.setText(String.format("%.2f", value));
					
					// For a lower alarm, the row is selected while actual < set; otherwise it is
					// selected while actual >= set. Without an alarm it is never selected.
					if (mActor.isAlarm) {
						if (mActor.isAlarmLower) {
							if (mfActVal < value) {
								mSlider.setSelected(true);
								mActValue.setSelected(true);
							}else{
								mSlider.setSelected(false);
								mActValue.setSelected(false);
							}
						}else{
								if (mfActVal < value) {
									mSlider.setSelected(false);
									mActValue.setSelected(false);
								}else{
									mSlider.setSelected(true);
									mActValue.setSelected(true);
								}
						}
					}else{
						mSlider.setSelected(false);
						mActValue.setSelected(false);
					}
					
					// This setProgress reaches the slider listener with fromUser false, so the
					// typed or dragged set text is not overwritten there.
					mSlider.setProgress( Math.round( value - mActor.minVal ) );
				}
		});
	}

	/**
	 * Applies the same alarm rule as onSliderChanged, seen from the actual value's side, and keeps
	 * mfActVal current for slider redraws.
	 */
	public void onActualChanged(final float value) {
		((Activity) getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mfActVal = value;
				mActValue.setText(String.format("%.2f", value));
				
				mSlider.setActivated(false);
				
				if (mActor.isAlarm) {
					if (mActor.isAlarmLower) {
						if (mfSetVal > value) {
							mSlider.setSelected(true);
							mActValue.setSelected(true);
						}else{
							mSlider.setSelected(false);
							mActValue.setSelected(false);
						}
					}else{
						if (mfSetVal > value) {
							mSlider.setSelected(false);
							mActValue.setSelected(false);
						}else{
							mSlider.setSelected(true);
							mActValue.setSelected(true);
						}
					}
				}else{
					mSlider.setSelected(false);
					mActValue.setSelected(false);
				}
				
				// Cleared first, so a value below minVal (negative offset) leaves no stale bar.
				mSlider.setSecondaryProgress(0);
				mSlider.setSecondaryProgress( Math.round( value - mActor.minVal ) );
			}
	});
	}
}
