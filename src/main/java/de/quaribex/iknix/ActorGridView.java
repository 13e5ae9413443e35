/*
 * Builds a grid of actor controls inside a RelativeLayout that is found in a parent GridView, with
 * one control per actor; the type of the first actor picks the control class for the whole list.
 * The constructor first sets the column count from the screen width in inches, then calls one init
 * method, which reads that count to place each control with RelativeLayout rules: to the right of
 * the previous control and below the control one row up. Controls are identified by view ids
 * starting at 1000. Later calls to refreshData ask every actor to reload its zone, and
 * changeControl passes a switch request to the placed light, heat or weather controls.
 */
package de.quaribex.iknix;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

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

public class ActorGridView extends GridView {
    /**
     * Actors to show, in display order; every entry must be of the actor class that matches the
     * first entry's type, because each init method casts every element to that class.
     */
    private ArrayList<Actor> mActors;
    /**
     * Supplies the RelativeLayout with id relative_layout that receives the controls; the controls
     * are added there, not to this GridView.
     */
    private GridView mParent;
    /**
     * Columns per row, set in the constructor before any init method runs; the init methods wrap
     * to a new row once the column index reaches this value.
     */
    private int itmCnt = 1;
    private int rowCnt = 1;

    /**
     * The three standard view constructors leave mActors and mParent unset and build no controls;
     * only the constructor that takes actors and a parent does.
     */
    public ActorGridView(Context context) {
        super(context);
    }

    public ActorGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActorGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The actors list must hold at least one entry, because get(0) decides the layout and an empty
     * list throws IndexOutOfBoundsException.
     */
    public ActorGridView(Context context, ArrayList<Actor> actors, GridView parent) {

        super(context);
        mParent = parent;
        mActors = actors;

        WindowManager wManager;
        // Reads the display size in pixels and the density in dots per inch, so that width divided
        // by densityDpi gives the screen width in inches.
        wManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metr = new DisplayMetrics();
        wManager.getDefaultDisplay().getMetrics(metr);

        Point p = new Point();
        wManager.getDefaultDisplay().getSize(p);

        // Writes the measured size and metrics to standard output only; layout does not depend on
        // these lines.
        System.out.printf("act. Size = %d x %d\n", p.x, p.y);
        System.out.printf("act. Metrix = %d   %d x %d  %.2f x %.2f\n", metr.densityDpi, metr.widthPixels, metr.heightPixels,
                metr.xdpi, metr.ydpi);

        // Columns per row derive from the screen width in inches
        switch (mActors.get(0).type) {
            case ATLights:
                // Adding 0.5 rounds the width in inches, and halving it gives about one control
                // per two inches; for example, 2560 px at 320 dpi gives 8.0 + 0.5 = 8.5, then
                // 4.25, which truncates to 4 columns, while 1080 px at 480 dpi gives 2.75 / 2,
                // which truncates to 1.
                itmCnt = (int) (((float) p.x / metr.densityDpi + 0.5F) / 2.0F);
                rowCnt = 20;
                initLightControl();
                break;
            case ATBlinds:
                itmCnt = (int) (((float) p.x / metr.densityDpi + 0.5F) / 2.0F);
                rowCnt = 20;
                initBlindControl();
                break;
            case ATAux:
                // Aux buttons are narrower, so the count is not halved: 2560 px at 320 dpi gives
                // (int) 8.5 = 8 columns.
                itmCnt = (int) ((float) p.x / metr.densityDpi + 0.5F);
                rowCnt = 20;
                initAuxButtonControl();
                break;
            case ATSecAlarm:
                itmCnt = (int) ((float) p.x / metr.densityDpi + 0.5F);
                rowCnt = 20;
                initAlarmControl();
                break;
            // Scenes build no controls here and keep the field defaults of one column and one row.
            case ATScenes:
                break;
            case ATHeats:
                itmCnt = (int) (((float) p.x / metr.densityDpi + 0.5F) / 2.0F);
                rowCnt = 20;
                initHeatControl();
                break;
            case ATControls:
                itmCnt = (int) (((float) p.x / metr.densityDpi + 0.5F) / 2.0F);
                rowCnt = 20;
                initControlControl();
                break;
            case ATWeathers:
            case ATForecast:
                // Weather and forecast panels always stack in a single column.
                itmCnt = 1;
                rowCnt = 20;
                initWeatherControl();
                break;
            default:
                // Any other type falls back to light controls, so each actor in the list is cast
                // to LightActor.
                itmCnt = (int) (((float) p.x / metr.densityDpi + 0.5F) / 2.0F);
                rowCnt = 20;
                initLightControl();
                break;
        }
    }


    /**
     * All init methods share one placement scheme and differ only in control class, margins and
     * gravity; ID holds the previous control's id for the RIGHT_OF rule and is never read while
     * col is 0.
     */
    private void initHeatControl() {
        RelativeLayout myLayout = (RelativeLayout) mParent.findViewById(R.id.relative_layout);
        int ID = -1;
        int row = 0;
        int col = 0;
        for (int ind= 0; ind<mActors.size(); ind++)
        {
            if (col >= itmCnt)
            {
                row += 1;
                col = 0;
            }
            // The cast throws ClassCastException if any actor is not a HeatActor.
            HeatControl btn = new HeatControl(super.getContext(), (HeatActor) mActors.get(ind));
            // Ids 1000 + index let the BELOW rule work out the id of the control above by
            // arithmetic; the tag is string concatenation, so index 5 gives "1005" and index 12
            // gives "10012".
            btn.setId(ind + 1000);
            btn.setTag("100"+ind);
            // addView must come before getLayoutParams, because adding the view to the
            // RelativeLayout gives it default RelativeLayout.LayoutParams, which the cast below
            // relies on.
            myLayout.addView(btn);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btn.getLayoutParams();
            if (col == 0)
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            else
                params.addRule(RelativeLayout.RIGHT_OF,ID);

            // Index minus itmCnt is the same column one row up; with 3 columns, index 4 sits at
            // row 1, column 1 and is placed below id 1001, the control at index 1.
            if (row == 0)
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            else
                params.addRule(RelativeLayout.BELOW,ind-itmCnt+1000);

            params.setMargins(20,20,20,20);
            // Setting the params again after addRule makes the layout pick up the changed rules
            // and margins.
            btn.setLayoutParams(params);

            ID = btn.getId();
            col += 1;
        }

    }

    private void initControlControl() {
        RelativeLayout myLayout = (RelativeLayout) mParent.findViewById(R.id.relative_layout);
        int ID = -1;
        int row = 0;
        int col = 0;
        for (int ind= 0; ind<mActors.size(); ind++)
        {
            if (col >= itmCnt)
            {
                row += 1;
                col = 0;
            }
            // Same scheme as the heat grid, with a ControlActor cast and margins of only 10 above
            // and below.
            ControlControl btn = new ControlControl(super.getContext(), (ControlActor) mActors.get(ind));
            btn.setId(ind + 1000);
            btn.setTag("100"+ind);
            myLayout.addView(btn);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btn.getLayoutParams();
            if (col == 0)
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            else
                params.addRule(RelativeLayout.RIGHT_OF,ID);

            if (row == 0)
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            else
                params.addRule(RelativeLayout.BELOW,ind-itmCnt+1000);

            params.setMargins(0,10,0,10);
            btn.setLayoutParams(params);

            ID = btn.getId();
            col += 1;
        }

    }

    private void initBlindControl() {
        RelativeLayout myLayout = (RelativeLayout) mParent.findViewById(R.id.relative_layout);
        int ID = -1;
        int row = 0;
        int col = 0;
        for (int ind= 0; ind<mActors.size(); ind++)
        {
            if (col >= itmCnt)
            {
                row += 1;
                col = 0;
            }
            // Each actor must be a BlindActor; blinds use the halved column count set for
            // ATBlinds.
            HorizontalBlindControl btn = new HorizontalBlindControl(super.getContext(), (BlindActor) mActors.get(ind));
            btn.setId(ind + 1000);
            btn.setTag("100"+ind);
            myLayout.addView(btn);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btn.getLayoutParams();
            if (col == 0)
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            else
                params.addRule(RelativeLayout.RIGHT_OF,ID);

            if (row == 0)
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            else
                params.addRule(RelativeLayout.BELOW,ind-itmCnt+1000);

            params.setMargins(0,10,0,10);
            btn.setLayoutParams(params);

            ID = btn.getId();
            col += 1;
        }

    }

    private void initWeatherControl() {
        RelativeLayout myLayout = (RelativeLayout) mParent.findViewById(R.id.relative_layout);


        int ID = -1;
        int row = 0;
        int col = 0;

        for (int ind= 0; ind<mActors.size(); ind++)
        {
            if (col >= itmCnt)
            {
                row += 1;
                col = 0;
            }
            // Declared as LinearLayout so that either a WeatherControl or a WeatherForecast can be
            // placed through the same code path, with gravity set at the end.
            LinearLayout btn;
            Actor actor = mActors.get(ind);

            // Any actor that is not a WeatherActor is cast to WeatherForecastActor, so a forecast
            // list and a weather list both pass through this method.
            if (actor instanceof WeatherActor)
                btn = new WeatherControl(super.getContext(), (WeatherActor) actor);
            else
                btn = new WeatherForecast(super.getContext(),(WeatherForecastActor) actor);

            // Unlike the other init methods, this one asks each weather actor to load its zone
            // data right after its control is created.
            actor.onZoneInit();

            btn.setId(ind + 1000);
            btn.setTag("100"+ind);
            myLayout.addView(btn);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btn.getLayoutParams();
            if (col == 0)
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            else
                params.addRule(RelativeLayout.RIGHT_OF,ID);

            if (row == 0)
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            else
                params.addRule(RelativeLayout.BELOW,ind-itmCnt+1000);

            params.setMargins(30,30,10,10);
            btn.setLayoutParams(params);
            btn.setGravity(Gravity.CENTER);

            ID = btn.getId();
            col += 1;
        }
    }

    private void initAuxButtonControl() {
        RelativeLayout myLayout = (RelativeLayout) mParent.findViewById(R.id.relative_layout);


        int ID = -1;
        int row = 0;
        int col = 0;

        for (int ind= 0; ind<mActors.size(); ind++)
        {
            if (col >= itmCnt)
            {
                row += 1;
                col = 0;
            }
            // Aux buttons use the un-halved column count, so more of them fit per row than other
            // controls.
            AuxControl btn = new AuxControl(super.getContext(), (AuxActor)mActors.get(ind));
            btn.setId(ind + 1000);
            btn.setTag("100"+ind);
            myLayout.addView(btn);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btn.getLayoutParams();
            if (col == 0)
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            else
                params.addRule(RelativeLayout.RIGHT_OF,ID);

            if (row == 0)
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            else
                params.addRule(RelativeLayout.BELOW,ind-itmCnt+1000);

            params.setMargins(6,15,10,0);
            btn.setLayoutParams(params);
            btn.setGravity(Gravity.CENTER);
            ID = btn.getId();
            col += 1;
        }
    }

    private void initAlarmControl() {
        RelativeLayout myLayout = (RelativeLayout) mParent.findViewById(R.id.relative_layout);


        int ID = -1;
        int row = 0;
        int col = 0;

        for (int ind= 0; ind<mActors.size(); ind++)
        {
            if (col >= itmCnt)
            {
                row += 1;
                col = 0;
            }
            // Alarm controls share the aux column count and differ from aux only in having a
            // bottom margin and no gravity change.
            AlarmControl btn = new AlarmControl(super.getContext(), (AlarmActor)mActors.get(ind));
            btn.setId(ind + 1000);
            btn.setTag("100"+ind);
            myLayout.addView(btn);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btn.getLayoutParams();
            if (col == 0)
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            else
                params.addRule(RelativeLayout.RIGHT_OF,ID);

            if (row == 0)
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            else
                params.addRule(RelativeLayout.BELOW,ind-itmCnt+1000);

            params.setMargins(6,15,10,10);
            btn.setLayoutParams(params);
            ID = btn.getId();
            col += 1;
        }
    }

    private void initLightControl() {
        RelativeLayout myLayout = (RelativeLayout) mParent.findViewById(R.id.relative_layout);
        int ID = -1;
        int row = 0;
        int col = 0;

        for (int ind= 0; ind<mActors.size(); ind++)
        {
            if (col >= itmCnt)
            {
                row += 1;
                col = 0;
            }
            // Also used by the default case, so any unmatched actor type must still be a
            // LightActor.
            HorizontalLightControl btn = new HorizontalLightControl(super.getContext(), (LightActor) mActors.get(ind));
            btn.setId(ind + 1000);
            btn.setTag("100"+ind);
            myLayout.addView(btn);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btn.getLayoutParams();
            if (col == 0)
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            else
                params.addRule(RelativeLayout.RIGHT_OF,ID);

            if (row == 0)
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            else
                params.addRule(RelativeLayout.BELOW,ind-itmCnt+1000);
            // Adds horizontal centering on top of the left or right-of rule chosen above.
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.setMargins(0,10,0,10);
            btn.setLayoutParams(params);

            ID = btn.getId();
            col += 1;
        }
    }

    /**
     * Asks every actor, in list order, to reload its zone; the controls are not rebuilt or
     * re-placed.
     */
    public void refreshData() {
        for (int ind=0; ind<mActors.size(); ind++) {
            mActors.get(ind).onZoneInit();
        }

    }

    /**
     * Walks the RelativeLayout's children rather than mActors and calls changeControl only on
     * children of the matching control class, so other views in that layout are skipped.
     */
    public void changeControl() {
        RelativeLayout myLayout = (RelativeLayout) mParent.findViewById(R.id.relative_layout);
        switch (mActors.get(0).type) {
            // Only lights, heats and weathers respond; any other first actor type, ATForecast
            // included, makes this method do nothing.
            case ATLights:
                for (int ind = 0; ind < myLayout.getChildCount(); ind++) {
                    View v = myLayout.getChildAt(ind);
                    if (v instanceof HorizontalLightControl) {
                        ((HorizontalLightControl) v).changeControl();
                    }
                }
                break;
            case ATHeats:
                for (int ind = 0; ind < myLayout.getChildCount(); ind++) {
                    View v = myLayout.getChildAt(ind);
                    if (v instanceof HeatControl) {
                        ((HeatControl) v).changeControl();
                    }
                }
                break;
            // A weather list may also hold WeatherForecast panels, but only WeatherControl
            // children receive the call.
            case ATWeathers:
                for (int ind = 0; ind < myLayout.getChildCount(); ind++) {
                    View v = myLayout.getChildAt(ind);
                    if (v instanceof WeatherControl) {
                        ((WeatherControl) v).changeControl();
                    }
                }
                break;
        }
    }



}
