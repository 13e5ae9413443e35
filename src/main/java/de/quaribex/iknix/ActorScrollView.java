/*
 * Builds a grid of control widgets, one per actor, inside a RelativeLayout that it finds in a
 * parent ScrollView. The constructor reads the first actor's type and turns the screen width in
 * inches into a column count. It then calls the init method for that type. Each init method
 * creates controls of one class, numbers them from 1000 upward and chains RelativeLayout rules so
 * they fill rows left to right. refreshData and changeControl later work on the same actor list
 * and on the controls already placed in the parent's layout.
 */
package de.quaribex.iknix;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import de.quaribex.iknixlib.models.Actor;
import de.quaribex.iknixlib.models.ActorType;
import de.quaribex.iknixlib.models.AlarmActor;
import de.quaribex.iknixlib.models.AuxActor;
import de.quaribex.iknixlib.models.BlindActor;
import de.quaribex.iknixlib.models.ControlActor;
import de.quaribex.iknixlib.models.HeatActor;
import de.quaribex.iknixlib.models.LightActor;
import de.quaribex.iknixlib.models.WeatherActor;
import de.quaribex.iknixlib.models.WeatherForecastActor;
import de.quaribex.iknixlib.views.AlarmControl;
import de.quaribex.iknixlib.views.AuxControl;
import de.quaribex.iknixlib.views.ControlControl;
import de.quaribex.iknixlib.views.HeatControl;
import de.quaribex.iknixlib.views.HorizontalBlindControl;
import de.quaribex.iknixlib.views.HorizontalLightControl;
import de.quaribex.iknixlib.views.WeatherControl;
import de.quaribex.iknixlib.views.WeatherForecast;

import java.util.ArrayList;

public class ActorScrollView extends ScrollView {

	/**
	 * Every init method and changeControl look up R.id.relative_layout in this view, so the
	 * controls are added there and not to this ScrollView. Only the list constructor sets this
	 * field and mActors; after the other three constructors both stay null.
	 */
	private ScrollView mParent;
	private ArrayList<Actor> mActors;
	/**
	 * Controls per row. It stays at 1 for types the constructor does not size, such as ATScenes.
	 */
	private int itmCnt = 1;

	public ActorScrollView(Context context) {
		super(context);
	}
	
	public ActorScrollView(Context context, AttributeSet attrs)
	{
		super(context,attrs);
	}
	
	public ActorScrollView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context,attrs,defStyle);
	}

	/**
	 * The list is stored as passed. Each init method casts every entry to a single actor class, so
	 * all actors are expected to share the first one's type.
	 */
	public ActorScrollView(Context context, ArrayList<Actor> actors, ScrollView parent) {
		super(context);
		this.mParent = parent;
		this.mActors = actors;
		
		@SuppressWarnings("deprecation")
		WindowManager wManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// The density in dpi comes from here, and the pixel size comes from getSize below;
		// dividing one by the other gives the width in inches.
		final DisplayMetrics metr = new DisplayMetrics();
		wManager.getDefaultDisplay().getMetrics(metr);
		final Point p = new Point();

		wManager.getDefaultDisplay().getSize(p);
		// These lines only print the display values to standard output.
		System.out.printf("act. Size = %d x %d\n", p.x, p.y);
		System.out.printf("act. Metrix = %d   %d x %d  %.2f x %.2f\n", metr.densityDpi, metr.widthPixels, metr.heightPixels, metr.xdpi, metr.ydpi);
		
		ActorType at;
		// With an empty list the type is ATUndefined, which falls to the default branch, and that
		// loop runs zero times.
		if (mActors.size() != 0)
			at = mActors.get(0).type;
		else
			// In this case, no controls can/will be generated
			at = ActorType.ATUndefined; 

		switch (at) {
		case ATLights:
			// The width in inches is rounded and halved, giving about one column per two inches.
			// For 1080 px at 480 dpi: 2.25 + 0.5 = 2.75, and 2.75 / 2 = 1.375, truncated to 1
			// column. For 1920 px at 320 dpi: 6 + 0.5 = 6.5, and 6.5 / 2 = 3.25, giving 3 columns.
			itmCnt = (int) (((float) p.x / metr.densityDpi + 0.5f) / 2.f);
			initLightControl();
			break;
		case ATBlinds:
			itmCnt = (int) (((float) p.x / metr.densityDpi + 0.5f) / 2.f);
			initBlindControl();
			break;
		case ATHeats:
			itmCnt = (int) (((float) p.x / metr.densityDpi + 0.5f) / 2.f);
			initHeatControl();
			break;
		case ATWeathers:
		case ATForecast:
			itmCnt = 1;
			initWeatherControl();
			break;
		// No controls are built for scenes, and itmCnt keeps its initial 1.
		case ATScenes:

			break;
		case ATAux:
			// Aux and alarm controls are not halved, so there is roughly one column per inch. For
			// 1920 px at 320 dpi: 6 + 0.5 = 6.5, truncated to 6.
			itmCnt = (int) (((float) p.x / metr.densityDpi + 0.5f));
			initAuxButtonControl();
			break;
		case ATSecAlarm:
			itmCnt = (int) (((float) p.x / metr.densityDpi + 0.5f));
			initAlarmControl();
			break;
			
		case ATControls:
			itmCnt = (int) (((float) p.x / metr.densityDpi + 0.5f) / 2.0f);
			initControlControl();
			break;
		// Any other type, ATUndefined included, goes through the weather builder.
		default:
			itmCnt = 1;
			initWeatherControl();
			break;
		}
	}

	/**
	 * Places one HeatControl per actor in a grid of itmCnt columns. The other init methods use the
	 * same grid logic and differ only in control class, margins and gravity.
	 */
	private void initHeatControl() {
		RelativeLayout myLayout = (RelativeLayout) mParent
				.findViewById(R.id.relative_layout);
		// ID holds the previous control's id for the RIGHT_OF rule. Its start value of -1 is never
		// used, because column 0 aligns to the parent's left edge instead.
		int ID = -1, row = 0, col = 0;
		for (int ind = 0; ind < mActors.size(); ind++) {

			// The check runs before each control is placed, so a row is started only when another
			// actor remains.
			if (col >= itmCnt) {
				row++;
				col = 0;
			}

			HeatControl btn = new HeatControl(super.getContext(), (HeatActor) mActors.get(ind));

			// Because ids are index + 1000, any control's id can be worked out from its index,
			// which the BELOW rule relies on.
			btn.setId(ind + 1000);
			btn.setTag("100" + ind);
			// Adding the view first lets RelativeLayout supply its own LayoutParams when the
			// control has none. The cast below then gets a RelativeLayout.LayoutParams and not
			// null.
			myLayout.addView(btn);

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btn.getLayoutParams();

			if (col == 0) {
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			} else {
				params.addRule(RelativeLayout.RIGHT_OF, ID);
			}
			if (row == 0) {
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			} else {
				// This anchors the control under the one in the same column of the previous row.
				// With itmCnt 3, index 4 falls in row 1, column 1: it sits right of id 1003 and
				// below id 1001.
				params.addRule(RelativeLayout.BELOW, ind - itmCnt + 1000);
			}

			params.setMargins(20, 20, 20, 20);
			// The params are set again so that the added rules take effect.
			btn.setLayoutParams(params);

			ID = btn.getId();
			col++;
		}

	}

	/**
	 * Same grid as initHeatControl, using ControlControl views with vertical margins only.
	 */
	private void initControlControl() {
		RelativeLayout myLayout = (RelativeLayout) mParent
				.findViewById(R.id.relative_layout);
		int ID = -1, row = 0, col = 0;
		for (int ind = 0; ind < mActors.size(); ind++) {

			if (col >= itmCnt) {
				row++;
				col = 0;
			}

			ControlControl btn = new ControlControl(super.getContext(), (ControlActor) mActors.get(ind));

			btn.setId(ind + 1000);
			btn.setTag("100" + ind);
			myLayout.addView(btn);		

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btn.getLayoutParams();

			if (col == 0) {
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			} else {
				params.addRule(RelativeLayout.RIGHT_OF, ID);
			}
			if (row == 0) {
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			} else {
				params.addRule(RelativeLayout.BELOW, ind - itmCnt + 1000);
			}

			params.setMargins(0, 10, 0, 10);
			btn.setLayoutParams(params);

			ID = btn.getId();
			col++;
		}
	}

	/**
	 * Same grid as initHeatControl, using HorizontalBlindControl views.
	 */
	private void initBlindControl() {
		RelativeLayout myLayout = (RelativeLayout) mParent
				.findViewById(R.id.relative_layout);
		int ID = -1, row = 0, col = 0;
		for (int ind = 0; ind < mActors.size(); ind++) {

			if (col >= itmCnt) {
				row++;
				col = 0;
			}

			HorizontalBlindControl btn = new HorizontalBlindControl(
					super.getContext(), (BlindActor) mActors.get(ind));

			btn.setId(ind + 1000);
			btn.setTag("100" + ind);
			myLayout.addView(btn);
			

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btn
					.getLayoutParams();

			if (col == 0) {
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			} else {
				params.addRule(RelativeLayout.RIGHT_OF, ID);
			}
			if (row == 0) {
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			} else {
				params.addRule(RelativeLayout.BELOW, ind - itmCnt + 1000);
			}

			params.setMargins(0, 10, 0, 10);
			btn.setLayoutParams(params);

			ID = btn.getId();
			col++;
		}
	}

	/**
	 * Same grid as initHeatControl, but the view class is chosen per actor, and each actor gets
	 * onZoneInit after its view is created.
	 */
	private void initWeatherControl() {
		RelativeLayout myLayout = (RelativeLayout) mParent
				.findViewById(R.id.relative_layout);
		int ID = -1, row = 0, col = 0;
		for (int ind = 0; ind < mActors.size(); ind++) {

			if (col >= itmCnt) {
				row++;
				col = 0;
			}
			Actor actor = mActors.get(ind);
			LinearLayout btn;
			// Any actor that is not a WeatherActor is cast to WeatherForecastActor.
			if (actor instanceof WeatherActor)
				btn = new WeatherControl(super.getContext(), (WeatherActor) actor);
			else
				btn = new WeatherForecast(super.getContext(), (WeatherForecastActor) actor);
			
			actor.onZoneInit();

			btn.setId(ind + 1000);
			btn.setTag("100" + ind);
			myLayout.addView(btn);
			
						
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btn.getLayoutParams();

			if (col == 0) {
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			} else {
				params.addRule(RelativeLayout.RIGHT_OF, ID);
			}
			if (row == 0) {
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			} else {
				params.addRule(RelativeLayout.BELOW, ind - itmCnt + 1000);
			}

			params.setMargins(30, 30, 10, 10);
			btn.setLayoutParams(params);
			btn.setGravity(Gravity.CENTER);
			ID = btn.getId();
			col++;
		}

	}

	/**
	 * Same grid as initHeatControl, using AuxControl views centred by gravity.
	 */
	private void initAuxButtonControl() {
		RelativeLayout myLayout = (RelativeLayout) mParent
				.findViewById(R.id.relative_layout);
		int ID = -1, row = 0, col = 0;
		for (int ind = 0; ind < mActors.size(); ind++) {

			if (col >= itmCnt) {
				row++;
				col = 0;
			}

			AuxControl btn = new AuxControl(super.getContext(), (AuxActor) mActors.get(ind));

			btn.setId(ind + 1000);
			btn.setTag("100" + ind);
			myLayout.addView(btn);
			

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btn
					.getLayoutParams();

			if (col == 0) {
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			} else {
				params.addRule(RelativeLayout.RIGHT_OF, ID);
			}
			if (row == 0) {
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			} else {
				params.addRule(RelativeLayout.BELOW, ind - itmCnt + 1000);
			}

			params.setMargins(6, 15, 10, 0);
			btn.setLayoutParams(params);			
			btn.setGravity(Gravity.CENTER);

			ID = btn.getId();
			col++;
		}

	}

	/**
	 * Same grid as initHeatControl, using AlarmControl views.
	 */
	private void initAlarmControl() {
		RelativeLayout myLayout = (RelativeLayout) mParent
				.findViewById(R.id.relative_layout);
		int ID = -1, row = 0, col = 0;
		for (int ind = 0; ind < mActors.size(); ind++) {

			if (col >= itmCnt) {
				row++;
				col = 0;
			}

			AlarmControl btn = new AlarmControl(super.getContext(), (AlarmActor) mActors.get(ind));

			btn.setId(ind + 1000);
			btn.setTag("100" + ind);
			myLayout.addView(btn);

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btn
					.getLayoutParams();

			if (col == 0) {
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			} else {
				params.addRule(RelativeLayout.RIGHT_OF, ID);
			}
			if (row == 0) {
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			} else {
				params.addRule(RelativeLayout.BELOW, ind - itmCnt + 1000);
			}

			params.setMargins(6, 15, 10, 10);
			btn.setLayoutParams(params);

			ID = btn.getId();
			col++;
		}

	}

	/**
	 * Same grid as initHeatControl, using HorizontalLightControl views.
	 */
	private void initLightControl() {
		RelativeLayout myLayout = (RelativeLayout) mParent
				.findViewById(R.id.relative_layout);
		int ID = -1, row = 0, col = 0;
		for (int ind = 0; ind < mActors.size(); ind++) {

			if (col >= itmCnt) {
				row++;
				col = 0;
			}

			HorizontalLightControl btn = new HorizontalLightControl(
					super.getContext(), (LightActor) mActors.get(ind));

			btn.setId(ind + 1000);
			btn.setTag("100" + ind);
			myLayout.addView(btn);
			

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btn
					.getLayoutParams();

			if (col == 0) {
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			} else {
				params.addRule(RelativeLayout.RIGHT_OF, ID);
			}
			if (row == 0) {
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			} else {
				params.addRule(RelativeLayout.BELOW, ind - itmCnt + 1000);
			}

			// CENTER_HORIZONTAL is added on top of the left or right-of rule chosen above.
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			params.setMargins(0, 10, 0, 10);
			btn.setLayoutParams(params);

			ID = btn.getId();
			col++;
		}

	}

	/**
	 * Makes the same onZoneInit call on each actor that initWeatherControl makes, whatever the
	 * type, and does not touch the views.
	 */
	public void refreshData() {
		for (int ind = 0; ind < mActors.size(); ind++)
			mActors.get(ind).onZoneInit();
	}

	/**
	 * The first actor's type selects which child class gets changeControl, so the list must not be
	 * empty. Children of other classes are skipped, and types other than lights, heats and
	 * weathers do nothing.
	 */
	public void changeControl() {
		RelativeLayout myLayout = (RelativeLayout) mParent
				.findViewById(R.id.relative_layout);

		switch (mActors.get(0).type) {
		case ATLights:
			for (int ind = 0; ind < myLayout.getChildCount(); ind++) {
				View v = myLayout.getChildAt(ind);
				if (v instanceof HorizontalLightControl)
					((HorizontalLightControl) v).changeControl();
			}
			break;
		case ATHeats:
			for (int ind = 0; ind < myLayout.getChildCount(); ind++) {
				View v = myLayout.getChildAt(ind);
				if (v instanceof HeatControl)
					((HeatControl) v).changeControl();
			}
			break;
		// ATForecast is not listed here, so WeatherForecast views are not passed this call.
		case ATWeathers:
			for (int ind = 0; ind < myLayout.getChildCount(); ind++) {
				View v = myLayout.getChildAt(ind);
				if (v instanceof WeatherControl)
					((WeatherControl) v).changeControl();
			}
			break;
		default:

		}
	}

}
