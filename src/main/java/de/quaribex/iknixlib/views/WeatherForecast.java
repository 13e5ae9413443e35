/*
 * Builds one forecast row as an Android view. The constructor that takes a WeatherForecastActor
 * inflates the forecast_view layout into this LinearLayout, finds each child TextView and fills it
 * from the actor's fields. Temperatures are shown in Celsius or converted to Fahrenheit according
 * to IKnixOptions. Each numeric value gets its unit before or after the number, depending on
 * whether the default locale's display name starts with a right-to-left character. changeControl
 * can be called later to redo the temperature texts, reusing the actor and view references the
 * constructor stored.
 */
package de.quaribex.iknixlib.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.quaribex.iknixlib.IKnixOptions;
import de.quaribex.iknixlib.R;
import de.quaribex.iknixlib.models.WeatherForecastActor;

import java.util.Locale;

public class WeatherForecast extends LinearLayout {

    /**
     * This is the source for every displayed field. It is set only by the actor constructor and is
     * read again by changeControl.
     */
    private WeatherForecastActor mActor;
    private TextView mImageDay;
    private TextView mImageNight;
    private TextView mTextViewWeekday;
    private TextView mTextViewMin;
    private TextView mTextViewMax;
    private TextView mTextViewWind;
    private TextView mTextViewHumid;
    private TextView mTextViewSunrise;
    private TextView mTextViewSunset;
    /**
     * Both flags are set in the actor constructor. changeControl refreshes isCelsius but never
     * isRTL.
     */
    Boolean isCelsius;
    Boolean isRTL;

    /**
     * The three framework constructors only create the empty LinearLayout. They inflate nothing
     * and leave the actor and the text views unset.
     */
    public WeatherForecast(Context context) {
        super(context);
    }

    public WeatherForecast(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WeatherForecast(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public WeatherForecast(Context context, WeatherForecastActor actor) {
        super(context);
        // The context must be an Activity, because it is cast for the options lookup.
        isCelsius = IKnixOptions.getCelsiusActivated((Activity) context);
        // Only the first character of the locale's display name is tested, against both
        // right-to-left directionality classes.
        isRTL = (Character.getDirectionality(Locale.getDefault().getDisplayName().charAt(0)) == Character.DIRECTIONALITY_RIGHT_TO_LEFT) ||
                (Character.getDirectionality(Locale.getDefault().getDisplayName().charAt(0)) == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC);
        this.mActor = actor;
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with this view as root attaches the layout's children here, so the
        // findViewById calls below search them.
        inflater.inflate(R.layout.forecast_view, this);

        mImageDay = (TextView) findViewById(R.id.day_icon);
        mImageDay.setBackgroundResource(getImageResource(mActor.dayIcon, false));
        mImageNight = (TextView) findViewById(R.id.night_icon);
        mImageNight.setBackgroundResource(getImageResource(mActor.nightIcon, true));


        mTextViewMin = (TextView) findViewById(R.id.min_val);
        // Integer.MAX_VALUE / 8 marks a missing temperature value
        if (mActor.low != Integer.MAX_VALUE / 8) {
            // With Fahrenheit selected, a low of 20 gives 1.8 × 20 + 32 = 68.0, shown as 68.0°F,
            // or as F°68.0 when isRTL. String.format uses the default locale, so the decimal
            // separator follows it.
            float temp = isCelsius ? mActor.low : 1.8f * mActor.low + 32f;
            if(isRTL)
                mTextViewMin.setText(String.format("%s°%.1f", isCelsius ? "C" : "F", temp));
            else
                mTextViewMin.setText(String.format("%.1f°%s",temp, isCelsius ? "C" : "F"));
        }
        mTextViewMax = (TextView) findViewById(R.id.max_val);
        if (mActor.high != Integer.MAX_VALUE / 8) {
            float temp = isCelsius ? mActor.high : 1.8f * mActor.high + 32f;
            if(isRTL)
                mTextViewMax.setText(String.format("%s°%.1f", isCelsius ? "C" : "F", temp));
            else
                mTextViewMax.setText(String.format("%.1f°%s",temp, isCelsius ? "C" : "F"));
        }

        mTextViewWind = (TextView) findViewById(R.id.wind_val);
        // A value of -1 marks a missing wind or humidity reading. In that case the text view keeps
        // whatever text the layout gives it.
        if (mActor.wind != -1) {
            String unit = "km/h";
            if(isRTL)
                mTextViewWind.setText(String.format("%s%d",unit+" ",mActor.wind));
            else
                mTextViewWind.setText(String.format("%d%s",mActor.wind," "+unit));
        }
        mTextViewHumid = (TextView) findViewById(R.id.humid_val);
        if (mActor.humid != -1) {
            String unit = "%";
            if(isRTL)
                mTextViewHumid.setText(String.format("%s%d", unit+" ",mActor.humid));
            else
                mTextViewHumid.setText(String.format("%d%s",mActor.humid," "+unit));
        }
        mTextViewSunrise = (TextView) findViewById(R.id.rise_val);
        // the sunrise field shows the air pressure instead
        String unit ="hPa";
        // Pressure has no missing-value check, so it is always written.
        if(isRTL)
            mTextViewSunrise.setText(String.format("%s%d",unit+" ",mActor.pressure));
        else
            mTextViewSunrise.setText(String.format("%d%s",mActor.pressure," "+unit));

        mTextViewSunset = (TextView) findViewById(R.id.set_val);
        mTextViewSunset.setText(mActor.sunset);
        // The sunset text is set but the view is hidden. INVISIBLE still reserves its space in the
        // layout.
        mTextViewSunset.setVisibility(View.INVISIBLE);

        mTextViewWeekday = (TextView) findViewById(R.id.weekday);
        mTextViewWeekday.setText(mActor.name);
    }

    /**
     * Builds a drawable name from the prefix plus the icon id, so id 3 at night gives
     * weather_small_3, and resolves it in this app's package. getIdentifier returns 0 when no
     * drawable has that name. The id must not be null, since toString is called on it.
     */
    private int getImageResource(Integer id, boolean night) {
        String prefix = "weather_";
        if (night == true)
        {
            prefix = "weather_small_";
        }
        String resourceName = prefix.concat(id.toString());
        Context context = super.getContext();
        return context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
    }
    /**
     * This re-reads the unit option and rewrites only min and max, each only when it is not
     * missing, as the constructor does. isRTL keeps the value it had at construction.
     */
    public void changeControl(){
        isCelsius = IKnixOptions.getCelsiusActivated((Activity) super.getContext());
        // Here temp is computed before the missing-value check, but it is used only when the value
        // is present.
        float temp = isCelsius ? mActor.low : 1.8f * mActor.low + 32f;
        if (mActor.low != Integer.MAX_VALUE / 8) {
            if(isRTL)
                mTextViewMin.setText(String.format("%s°%.1f",isCelsius ? "C" : "F", temp ));
            else
                mTextViewMin.setText(String.format("%.1f°%s", temp,isCelsius ? "C" : "F" ));
        }
        temp = isCelsius ? mActor.high : 1.8f * mActor.high + 32f;
        if (mActor.high != Integer.MAX_VALUE / 8) {
            if(isRTL)
                mTextViewMax.setText(String.format("%s°%.1f",isCelsius ? "C" : "F",temp));
            else
                mTextViewMax.setText(String.format("%.1f°%s",temp,isCelsius ? "C" : "F"));
        }
    }
}
