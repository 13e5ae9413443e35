/*
 * Shows one light actor as a vertical control with a slider, up and down buttons, a percent
 * indicator and an optional button that opens a colour wheel. User input from the slider, buttons
 * and wheel turns into calls on the LightActor. Values the actor reports arrive through
 * ActorNotification and are applied on the UI thread. The shared fields color, savedColor,
 * mSliderValue and lastValue carry state in both directions. sliderBusy holds back incoming values
 * while the user drags, and wheelBusy throttles colour sends while the wheel is open.
 */
package de.quaribex.iknixlib.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import de.quaribex.iknixlib.IKnixOptions;
import de.quaribex.iknixlib.R;
import de.quaribex.iknixlib.models.ActorListener;
import de.quaribex.iknixlib.models.ActorValueChangedEvent;
import de.quaribex.iknixlib.models.LightActor;
import de.quaribex.iknixlib.server.ServerObjectItem;

import java.util.Date;
import java.util.Locale;

public class LightControl extends RelativeLayout implements ActorListener,
		ColorWheelDialog.OnColorChangedListener {
	/**
	 * How the slider acts: as a dimmer sending levels, as a two-state switch that snaps to 0 or
	 * 255, or, with SCTNone, as the brightness of the current colour.
	 */
	enum SliderControlType {
		SCTDimmer(2), SCTSwitch(1), SCTNone(0);

		private int code;

		private SliderControlType(int c) {
			this.code = c;
		}

		public int getSliderControlType() {
			return code;
		}

		public static SliderControlType getEnum(int c) {
			return c == 2 ? SCTNone : c == 1 ? SCTSwitch : SCTDimmer;
		}
	}

	/**
	 * How colour is written to the actor: CCTColor as three separate component writes, CCTCombine
	 * as one setColor call, CCTNone not at all.
	 */
	enum ColorControlType {
		CCTCombine(2), CCTColor(1), CCTNone(0);

		private int code;

		private ColorControlType(int c) {
			this.code = c;
		}

		public int getColorControlType() {
			return code;
		}

		/**
		 * Any code other than 0 and 1 gives CCTCombine.
		 */
		public static ColorControlType getEnum(int c) {
			return c == 0 ? CCTNone : c == 1 ? CCTColor : CCTCombine;
		}
	}

	VerticalSeekBar mSlider;
	TextView mIndicator;
	Button mButtonUp, mButtonDown, mButtonColor;
	private LightActor mActor;
	/**
	 * mSliderValue is the slider level clamped to 0..255, and lastValue is the settled switch
	 * state in SCTSwitch mode. initColor collects one bit per received component (1 red, 2 green,
	 * 4 blue) and becomes 8 after the first full set. color is the current RGB, and savedColor is
	 * the same hue at full brightness.
	 */
	int mSliderValue, lastValue = 0, initColor = 0, color = Color.BLACK,
			savedColor = Color.WHITE;
	/**
	 * sliderBusy runs from touch start until 120 ms after release and makes incoming actor values
	 * be ignored; wheelBusy is true while the colour dialog is open.
	 */
	boolean bContinuous = false, bPermanent = false, bLeft = false,
			sliderBusy, wheelBusy;
	SliderControlType scType;
	ColorControlType ccType;
	ColorWheelDialog mColorDialog;
	/**
	 * Times of the last sends, used to limit continuous updates to one per 350 ms for colour and
	 * one per 250 ms for the slider.
	 */
	Date lastSendColor = new Date();
	Date lastSendSlider = new Date();

	public LightControl(Context context) {
		super(context);
	}

	public LightControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LightControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Needs an Activity as context because the options are read through a cast. scType, ccType and
	 * the options must be set before fillLayout, which reads them. A dimmer type without a slider
	 * falls back to a switch.
	 */
	public LightControl(Context context, LightActor actor) {
		super(context);
		mActor = actor;
		mActor.addListener(this);
		mActor.onZoneInit();
		sliderBusy = false;
		wheelBusy = false;

		bContinuous = IKnixOptions.getLightSlideContinuous((Activity) context);
		bLeft = IKnixOptions.getLightIndicatorLeft((Activity) context);
		bPermanent = IKnixOptions.getIndicatorPermanent((Activity) context);
		scType = SliderControlType.getEnum(mActor.controlType);
		if (scType == SliderControlType.SCTDimmer && !mActor.slider)
			scType = SliderControlType.SCTSwitch;
		ccType = ColorControlType.CCTNone;
		// If both the green and blue data points are 0, colour goes out as one combined value
		// (code 2); otherwise as separate components (code 1).
		if (mActor.color) {
			ccType = ColorControlType.getEnum(mActor.dpBlue == 0
					&& mActor.dpGreen == 0 ? 2 : 1);
		}
		LayoutInflater li = LayoutInflater.from(context);
		li.inflate(R.layout.vertical_light_view, this);
		fillLayout();
		mColorDialog = null;
	}

	private void fillLayout() {
		mButtonUp = (Button) findViewById(R.id.top_btn);
		mButtonUp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Without a brightness slider the buttons switch by colour: on restores
				// savedColor, off sends black.
				if (scType == SliderControlType.SCTNone) {
					colorButtons(true);
					color = savedColor;
					sendColor(color);
				} else
					mActor.switchOn();
			}
		});
		mButtonDown = (Button) findViewById(R.id.down_btn);
		mButtonDown.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (scType == SliderControlType.SCTNone) {
					colorButtons(false);
					color = Color.BLACK;
					sendColor(color);
				} else
					mActor.switchOff();
			}
		});
		TextView name = (TextView) findViewById(R.id.light_name);
		name.setText(mActor.name);
		mSlider = (VerticalSeekBar) findViewById(R.id.slider);
		mSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (scType == SliderControlType.SCTDimmer)
					mActor.dimmToValue(mSliderValue);
				// In colour mode the release sets the HSV value of the current hue to the slider
				// level, e.g. level 128 gives 128/255 ≈ 0.5. Black is first replaced by
				// savedColor, since black has no hue to scale.
				if (scType == SliderControlType.SCTNone) {
					if (color == Color.BLACK)
						color = savedColor;
					float[] hsv = new float[3];
					Color.colorToHSV(color, hsv);
					hsv[2] = (float) mSliderValue / 255;
					sendColor(Color.HSVToColor(255, hsv));
					changeSliderColor(Color.HSVToColor(255, hsv));
					colorButtons(mSliderValue > 0);
				}
				// In switch mode the slider snaps to the 0 or 255 that onProgressChanged chose.
				if (scType == SliderControlType.SCTSwitch) {
					mSlider.setProgress(mSliderValue);
				}
				if (!bPermanent)
					mIndicator.setVisibility(INVISIBLE);
				// sliderBusy stays set a short while after release, so values arriving just after
				// the send are still ignored.
				mIndicator.postDelayed(new Runnable() {
					public void run() {
						sliderBusy = false;
					}
				}, 120);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				sliderBusy = true;
                if (scType != SliderControlType.SCTSwitch) {
                    mIndicator.setVisibility(VISIBLE);
                }
            }

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				mSliderValue = progress < 0 ? 0 : progress > 255 ? 255
						: progress;
				if (scType == SliderControlType.SCTSwitch) {
					if (fromUser) {
						// A switch only changes from a settled state: from 0 a drag past 127
						// switches on, and from 255 a drag below 128 switches off; otherwise the
						// level snaps back. lastValue then holds the raw progress, so no further
						// switch is sent until switched() sets it to 0 or 255.
						if (lastValue == 0) {
							if (progress > 127) {
								mActor.switchOn();
								lastValue = progress;
								mSliderValue = 255;
							} else {
								mSliderValue = 0;
							}
						} else if (lastValue == 255) {
							if (progress < 128) {
								mActor.switchOff();
								mSliderValue = 0;
								lastValue = progress;
							} else {
								mSliderValue = 255;
							}
						}
					}
				} else {
					if (fromUser) {
						// With continuous sliding, values are sent while dragging, at most one per
						// 250 ms; otherwise only the release sends.
						if (bContinuous) {
							Date upNow = new Date();
							long sliderDiff = (upNow.getTime() - lastSendSlider
									.getTime());
							if (sliderDiff > 250) {
								lastSendSlider = upNow;
								if (scType == SliderControlType.SCTNone) {
									if (color == Color.BLACK)
										color = savedColor;
									float[] hsv = new float[3];
									Color.colorToHSV(color, hsv);
									hsv[2] = (float) mSliderValue / 255;
									sendColor(Color.HSVToColor(255, hsv));
									changeSliderColor(Color.HSVToColor(255, hsv));
								} else
									mActor.dimmToValue(mSliderValue);
							}
						}
						updateIndicator();
					}
				}
			}

		});
		// The indicator goes on the side opposite the colour button, and the unused pair is
		// hidden.
		if (!bLeft) {
			mButtonColor = (Button) findViewById(R.id.color_btn_right);
			mIndicator = (TextView) findViewById(R.id.indicator_left);
			findViewById(R.id.indicator_right).setVisibility(View.INVISIBLE);
			findViewById(R.id.color_btn_left).setVisibility(View.INVISIBLE);
		} else {
			mButtonColor = (Button) findViewById(R.id.color_btn_left);
			mIndicator = (TextView) findViewById(R.id.indicator_right);
			findViewById(R.id.indicator_left).setVisibility(View.INVISIBLE);
			findViewById(R.id.color_btn_right).setVisibility(View.INVISIBLE);

		}
		if (scType == SliderControlType.SCTSwitch || !bPermanent)
			mIndicator.setVisibility(INVISIBLE);
		if (!mActor.color)
			mButtonColor.setVisibility(View.INVISIBLE);
		mButtonColor.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showColorWheel();
			}
		});
	}

	/**
	 * Replaces the progress layer with a clipped plain shape in the new colour; black is drawn as
	 * white.
	 */
	private void changeSliderColor(int newColor) {
		int oldSliderVal = mSlider.getProgress();
		LayerDrawable layer = (LayerDrawable) mSlider.getProgressDrawable();
		ShapeDrawable shape = new ShapeDrawable();
		shape.getPaint().setColor(newColor == Color.BLACK ? Color.WHITE
				: newColor);
		ClipDrawable progress = new ClipDrawable(shape, Gravity.LEFT,
				ClipDrawable.HORIZONTAL);
		layer.setDrawableByLayerId(android.R.id.progress, progress);
		mSlider.setProgressDrawable(layer);
		// Setting 0 and then the old value changes the progress, so the new layer is drawn at the
		// old level.
		mSlider.setProgress(0);
		mSlider.setProgress(oldSliderVal);
	}

	/**
	 * Re-reads the display options and re-picks the indicator and colour button for the chosen
	 * side; the colour button picked opens the colour wheel.
	 */
	public void changeControl() {
        bContinuous = IKnixOptions.getLightSlideContinuous((Activity) super.getContext());
        bLeft = IKnixOptions.getLightIndicatorLeft((Activity) super.getContext());
        bPermanent = IKnixOptions.getIndicatorPermanent((Activity) super.getContext());
		if (!bLeft) {
			mButtonColor = (Button) findViewById(R.id.color_btn_right);
			mIndicator = (TextView) findViewById(R.id.indicator_left);
			if (mActor.color) {
				mButtonColor.setVisibility(VISIBLE);
				findViewById(R.id.color_btn_left).setVisibility(View.INVISIBLE);
			}
		} else {
			mButtonColor = (Button) findViewById(R.id.color_btn_left);
			mIndicator = (TextView) findViewById(R.id.indicator_right);
			if (mActor.color) {
				mButtonColor.setVisibility(VISIBLE);
				findViewById(R.id.color_btn_right)
						.setVisibility(View.INVISIBLE);
			}
		}
		mButtonColor.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showColorWheel();
			}
		});
		mIndicator.setVisibility(VISIBLE);
		if (scType == SliderControlType.SCTSwitch || !bPermanent)
			mIndicator.setVisibility(INVISIBLE);
	}

	private void updateIndicator() {
		boolean isRTL;
		// Right-to-left is judged by the first character of the default locale's display name; in
		// that case the percent sign goes in front.
		if (Character.getDirectionality(Locale.getDefault().getDisplayName()
				.charAt(0)) == Character.DIRECTIONALITY_RIGHT_TO_LEFT
				|| Character.getDirectionality(Locale.getDefault()
						.getDisplayName().charAt(0)) == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) {
			isRTL = true;
		} else {
			isRTL = false;
		}
		// Percent from the 0..255 level, rounded down: 128 gives 50.
		String myText = String.format("%d", mSliderValue * 100 / 255);
		if (isRTL)
			myText = "% " + myText;
		else
			myText += " %";
		mIndicator.setText(myText);
		int topS = mSlider.getTop();
		int botS = mSlider.getBottom();
		int high = mIndicator.getHeight();
		// The indicator's bottom follows the level: with a 510 px slider and level 128, len is 256
		// and the text sits just above 256 px from the slider bottom.
		int len = (botS - topS) * mSliderValue / 255;
		mIndicator.setBottom(botS - len);
		mIndicator.setTop(botS - len - high);
	}

	private void showColorWheel() {
		wheelBusy = true;
		// The wheel starts from the current colour, or from white when the colour is black.
		mColorDialog = new ColorWheelDialog(getContext(), this,
				color == Color.BLACK ? Color.WHITE : color);
		mColorDialog.show();
	}

	private void colorButtons(Boolean isOn) {
		mButtonDown.setSelected(!isOn);
		mButtonUp.setSelected(isOn);
	}

	private void sendColor(int value) {
		color = value;
		// Components come from the packed RGB: for 0xFF804020, red is 0x80, green 0x40 and blue
		// 0x20.
		if (ccType == ColorControlType.CCTColor) {
			mActor.setRedToValue((value >> 16) & 0xFF);
			mActor.setGreenToValue((value >> 8) & 0xFF);
			mActor.setBlueToValue(value & 0xFF);
		} else if (ccType == ColorControlType.CCTCombine) {
			mActor.setColor((value >> 16) & 0xFF, (value >> 8) & 0xFF,
					value & 0xFF);
			// In combined mode a non-zero dimmer level is sent again after the colour.
			if (scType == SliderControlType.SCTDimmer && mSliderValue != 0)
				mActor.dimmToValue(mSliderValue);
		}
	}

	/**
	 * savedColor is the colour scaled so its largest component is 255, keeping the hue. For
	 * example, 0x804020 has br 128 and becomes red 255, green 127, blue 63. In colour mode br is
	 * also the slider level.
	 */
	private void saveColor() {
		int r = (color >> 16) & 0xFF;
		int g = (color >> 8) & 0xFF;
		int b = color & 0xFF;
		int br = Math.max(r, Math.max(g, b));
		if (color == Color.BLACK)
			savedColor = Color.WHITE;
		else
			savedColor = Color.argb(0xFF, r * 0xFF / br, g * 0xFF / br, b
					* 0xFF / br);
		if (scType == SliderControlType.SCTNone) {
			mSlider.setProgress(br);
			if (bPermanent)
				updateIndicator();
			colorButtons(br != 0);
		}
	}

	/**
	 * Takes the HSV value of color as the slider level, e.g. 0.5 gives 127, and treats 0 as off.
	 */
	private void changeBrightness() {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		mSlider.setProgress((int) (255 * hsv[2]));
		switched(hsv[2] == 0.0 ? false : true);
		if (bPermanent)
			updateIndicator();
	}

	/**
	 * Only in switch mode does the slider move and lastValue settle to 0 or 255, which re-arms the
	 * drag logic in onProgressChanged.
	 */
	private void switched(Boolean isOn) {
		colorButtons(isOn);
		if (isOn) {
			if (scType == SliderControlType.SCTSwitch) {
				mSlider.setProgress(255);
				lastValue = 255;
			}
		} else {
			if (scType == SliderControlType.SCTSwitch) {
				mSlider.setProgress(0);
				lastValue = 0;
			}
		}
	}

	@Override
	public void ActorNotification(ActorValueChangedEvent avce) {
		ServerObjectItem itm = avce.getData();
		String notifType = avce.getType();
		// Each byte is read as unsigned 0..255. A combined colour arrives as set_red with red,
		// green and blue in the first three bytes.
		byte[] werte = itm.getValues();
		if (notifType == "set_value") {
			if (werte.length != 0) {
				onSliderChanged(werte[0] & 0xFF);
			}
		} else if (notifType == "set_red") {
			if (werte.length != 0) {
				if (ccType == ColorControlType.CCTColor) {
					onRedChanged(werte[0] & 0xFF);
				} else if (ccType == ColorControlType.CCTCombine) {
					onRedChanged(werte[0] & 0xFF);
					onGreenChanged(werte[1] & 0xFF);
					onBlueChanged(werte[2] & 0xFF);
				}
			}
		} else if (notifType == "set_green") {
			if (werte.length != 0) {
				onGreenChanged(werte[0] & 0xFF);
			}
		} else if (notifType == "set_blue") {
			if (werte.length != 0) {
				onBlueChanged(werte[0] & 0xFF);
			}
		} else if (notifType == "switch_on")
			onSwitchedOn();
		else if (notifType == "switch_off")
			onSwitchedOff();
	}

	/**
	 * Each handler posts its work through runOnUiThread, which runs it at once when already on the
	 * UI thread, so view changes happen there.
	 */
	public void onSwitchedOn() {
		((Activity) getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switched(true);
			}
		});

	}

	public void onSwitchedOff() {
		((Activity) getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switched(false);
			}
		});

	}

	public void onSliderChanged(final int value) {
		((Activity) getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Ignored while the user drags. In combined mode the slider colour shows the hue
				// at the reported level.
				if (!sliderBusy) {
					mSlider.setProgress(value);
					// set slider color for brightness
					if (ccType == ColorControlType.CCTCombine) {
						float[] hsv = new float[3];
						Color.colorToHSV(color, hsv);
						hsv[2] = (float) mSlider.getProgress() / 255;
						changeSliderColor(Color.HSVToColor(255, hsv));
					}
					updateIndicator();
					switched(value == 0 ? false : true);
				}
			}
		});
	}

	public void onRedChanged(final int value) {
		((Activity) getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The arrival bit is set even while dragging, but the component itself is then
				// dropped.
				initColor |= 1;
				if (!sliderBusy) {
					// Clears the red byte and adds the new one; alpha and the other components
					// stay.
					color &= 0xFF00FFFF;
					color += (value << 16);
					changeSliderColor(color);
					if (scType == SliderControlType.SCTNone)
						changeBrightness();
					if (mColorDialog != null)
						mColorDialog.setColor(color);
					// all three components received once
					if (initColor == 7) {
						// Setting 8 makes saveColor run only for the first complete colour.
						initColor = 8;
						saveColor();
					}
				}
			}
		});
	}

	public void onGreenChanged(final int value) {
		((Activity) getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				initColor |= 2;
				if (!sliderBusy) {
					color &= 0xFFFF00FF;
					color += (value << 8);
					changeSliderColor(color);
					if (scType == SliderControlType.SCTNone)
						changeBrightness();
					if (mColorDialog != null)
						mColorDialog.setColor(color);
					// all three components received once
					if (initColor == 7) {
						initColor = 8;
						saveColor();
					}
				}
			}
		});
	}

	public void onBlueChanged(final int value) {
		((Activity) getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				initColor |= 4;
				if (!sliderBusy) {
					color &= 0xFFFFFF00;
					color += value;
					if (scType == SliderControlType.SCTNone)
						changeBrightness();
					changeSliderColor(color);
					if (mColorDialog != null)
						mColorDialog.setColor(color);
					// all three components received once
					if (initColor == 7) {
						initColor = 8;
						saveColor();
					}
				}
			}
		});
	}

	// ColorChangedListener

	@Override
	public void colorChanged(int value) {
		color = value;
		// While the wheel is open or the slider is held, a colour is sent only with continuous
		// sliding, and then at most one per 350 ms; colorFinishedTouch sends the final one.
		if (sliderBusy || wheelBusy) {
			if (bContinuous) {
				Date now = new Date();
				long Diff = (now.getTime() - lastSendColor.getTime());
				if ((now.getTime() - lastSendColor.getTime()) >= 350) {
					System.out.printf("sendColor: %d\n", Diff);
					lastSendColor = now;
					sendColor(color);
				}
			}
		} else
			sendColor(color);
	}

	@Override
	public void colorFinishedTouch(int value) {
		color = value;
		sendColor(color);
	}

	@Override
	public void colorFinished() {
		// Closing the wheel clears wheelBusy and stores the chosen colour as savedColor.
		mColorDialog.dismiss();
		mColorDialog = null;
		wheelBusy = false;
		saveColor();
	}
}
