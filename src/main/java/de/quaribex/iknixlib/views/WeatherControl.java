/*
 * Shows readings from a WeatherActor: brightness from east, west and south, plus wind, rain and
 * outside temperature. The actor constructor inflates weather_view_n, registers this view as a
 * listener and hides each reading whose data point is 0. ActorNotification routes each event type
 * to an on...Changed method, which picks an image or text and posts the change to the UI thread of
 * the hosting Activity. The last temperature is kept in currTemp, so changeControl can redraw it
 * after the Celsius option changes.
 */
package de.quaribex.iknixlib.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.quaribex.iknixlib.IKnixOptions;
import de.quaribex.iknixlib.R;
import de.quaribex.iknixlib.models.ActorListener;
import de.quaribex.iknixlib.models.ActorValueChangedEvent;
import de.quaribex.iknixlib.models.WeatherActor;
import de.quaribex.iknixlib.server.ServerObjectItem;

import java.util.Locale;

public class WeatherControl extends LinearLayout implements ActorListener {

    /**
     * Last temperature in Celsius from a set_temp notification; it stays 0 until one arrives.
     */
    float currTemp;

    private ImageView mImageViewEast;
    private ImageView mImageViewWest;
    private ImageView mImageViewSouth;
    private ImageView mImageViewRain;
    private ImageView mImageViewWind;
    private TextView mTextViewRain;
    private TextView mTextViewTemp;

    private WeatherActor mActor;
    /**
     * Read from IKnixOptions at construction and again in changeControl; it decides the unit of
     * every temperature shown.
     */
    Boolean isCelsius;

    public WeatherControl(Context context) {
        super(context);

    }

    public WeatherControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WeatherControl(Context context, AttributeSet attrs,int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The context must be an Activity, because the Celsius option is read through it and every
     * update is posted with runOnUiThread.
     */
    public WeatherControl(Context context, WeatherActor actor) {
        super(context);
        isCelsius = IKnixOptions.getCelsiusActivated((Activity) context);
        this.mActor = actor;
        this.mActor.addListener(this);
        LayoutInflater li = LayoutInflater.from(context);
        li.inflate(R.layout.weather_view_n, this);

        mImageViewEast = (ImageView) findViewById(R.id.bright_east);
        // A data point of 0 marks a sensor that isn't configured, so its image and label are
        // hidden; INVISIBLE keeps their space in the layout.
        if (mActor.dpEast == 0) {
            mImageViewEast.setVisibility(INVISIBLE);
            findViewById(R.id.text_east).setVisibility(INVISIBLE);
        }
        mImageViewWest = (ImageView) findViewById(R.id.bright_west);
        if (mActor.dpWest == 0) {
            mImageViewWest.setVisibility(INVISIBLE);
            findViewById(R.id.text_west).setVisibility(INVISIBLE);
        }
        mImageViewSouth = (ImageView) findViewById(R.id.bright_south);
        if (mActor.dpSouth == 0) {
            mImageViewSouth.setVisibility(INVISIBLE);
            findViewById(R.id.text_south).setVisibility(INVISIBLE);
        }
        // For isNorth, the third brightness sensor keeps the south views but is labelled north
        // instead.
        if (mActor.isNorth) {
            ((TextView) findViewById(R.id.text_south)).setText(getContext().getString(R.string.lbl_north));
        }
        // Wind image and its label follow the same rule: hidden when dpWind is 0.
        mImageViewWind = (ImageView) findViewById(R.id.wind);
        if (mActor.dpWind == 0) {
            mImageViewWind.setVisibility(INVISIBLE);
            findViewById(R.id.textWind).setVisibility(INVISIBLE);
        }
        mImageViewRain = (ImageView) findViewById(R.id.rain);
        mTextViewRain = (TextView) findViewById(R.id.text_dry);
        // Rain image and its dry/rain text are hidden together when dpRain is 0.
        if (mActor.dpRain == 0) {
            mImageViewRain.setVisibility(INVISIBLE);
            mTextViewRain.setVisibility(INVISIBLE);
        }

        // Only the value text is hidden when dpTemp is 0.
        mTextViewTemp = (TextView) findViewById(R.id.curr_temp_value);
        if (mActor.dpTemp == 0) {
            mTextViewTemp.setVisibility(INVISIBLE);
        }
    }

    // maps a brightness value (lux) to one of the brightness images
    private int getLightImageResource(float val) {
        // Thresholds are exclusive upper bounds tested in rising order, so the first match wins.
        // Example: 750 is not below 100 or 500 but is below 1000, giving bt_helligkeit_2. Values
        // of 80000 and above give bt_helligkeit_10.
        int imageResource = R.drawable.bt_helligkeit_0;
        if (val<100) {
            imageResource = R.drawable.bt_helligkeit_0;
        }else if (val<500) {
            imageResource = R.drawable.bt_helligkeit_1;
        }else if (val<1000) {
            imageResource = R.drawable.bt_helligkeit_2;
        }else if (val<2500) {
            imageResource = R.drawable.bt_helligkeit_3;
        }else if (val<5000) {
            imageResource = R.drawable.bt_helligkeit_4;
        }else if (val<10000) {
            imageResource = R.drawable.bt_helligkeit_5;
        }else if (val<20000) {
            imageResource = R.drawable.bt_helligkeit_6;
        }else if (val<30000) {
            imageResource = R.drawable.bt_helligkeit_7;
        }else if (val<50000) {
            imageResource = R.drawable.bt_helligkeit_8;
        }else if (val<80000) {
            imageResource = R.drawable.bt_helligkeit_9;
        }else {
            imageResource = R.drawable.bt_helligkeit_10;
        }
        return imageResource;
    }

    /**
     * Re-reads the Celsius option and redraws the stored currTemp. Unlike the notification
     * handlers, it touches the view on the calling thread, so it belongs on the UI thread.
     */
    public void changeControl(){
        isCelsius= IKnixOptions.getCelsiusActivated((Activity) super.getContext());
        // Right-to-left is detected from the first character of the default locale's display name.
        // In that case the unit is written before the number, as C°21.5 instead of 21.5°C.
        Boolean isRTL=Character.getDirectionality(Locale.getDefault().getDisplayName().charAt(0)) == Character.DIRECTIONALITY_RIGHT_TO_LEFT||
                Character.getDirectionality(Locale.getDefault().getDisplayName().charAt(0)) == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
        float temp=currTemp;
        // Example: 20 °C becomes 1.8 * 20 + 32 = 68.0°F.
        if (isCelsius==false) {
            temp = (1.8f * currTemp) + 32;
        }
        if ( isRTL) {
            mTextViewTemp.setText(String.format("%s°%.1f",isCelsius?"C":"F", temp )  );
        } else {
            mTextViewTemp.setText(String.format("%.1f°%s", temp,isCelsius?"C":"F"));
        }
    }


    @Override
    public void ActorNotification(ActorValueChangedEvent avce) {
        ServerObjectItem itm= avce.getData();
        String notifType=avce.getType();
        // Brightness, temperature and wind arrive as mini floats, rain as a raw byte masked to
        // 0–255. Any type not matched here is treated as rain.
        if (notifType == "set_east") {
            onEastChanged(itm.getMiniFloatValue());
        }
        else if (notifType=="set_west") {
            onWestChanged(itm.getMiniFloatValue());
        }
        else if ( notifType=="set_south") {
            onSouthChanged(itm.getMiniFloatValue());
        }
        else if ( notifType=="set_temp") {
            // Stored before posting, so changeControl can later redraw the same value in another
            // unit.
            currTemp=itm.getMiniFloatValue();
            onTempChanged(itm.getMiniFloatValue());
        }
        else if ( notifType=="set_wind") {
            onWindChanged(itm.getMiniFloatValue());
        } else {
            onRainChanged( itm.getValues()[0] & 0xff);
        }
    }


    /**
     * Each brightness handler picks the image on the calling thread and posts only the
     * setImageResource call.
     */
    public void onEastChanged(float value){
        final int imageIndex=getLightImageResource(value);
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mImageViewEast.setImageResource(imageIndex);
            }
        });
    }

    public void onSouthChanged(float value){
        final int imageIndex = getLightImageResource(value);
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mImageViewSouth.setImageResource(imageIndex);

            }
        });
    }

    public void onWestChanged(float value) {
        final int imageIndex = getLightImageResource(value);
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mImageViewWest.setImageResource(imageIndex);
            }
        });
    }

    public void onWindChanged(final float val){
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Thirteen images for rising speeds, with exclusive bounds tested in order.
                // Example: 4.0 is not below 3.3 but is below 5.5, giving bt_wind_3. Values of 32.6
                // and above give bt_wind_12.
                if (val < 0.3) {
                    mImageViewWind.setImageResource(R.drawable.bt_wind_0);
                } else if (val < 1.5) {
                    mImageViewWind.setImageResource(R.drawable.bt_wind_1);
                } else if (val < 3.3) {
                    mImageViewWind.setImageResource(R.drawable.bt_wind_2);
                } else if (val < 5.5) {
                    mImageViewWind.setImageResource(R.drawable.bt_wind_3);
                } else if (val < 8.0) {
                    mImageViewWind.setImageResource(R.drawable.bt_wind_4);
                } else if (val < 10.8) {
                    mImageViewWind.setImageResource(R.drawable.bt_wind_5);
                } else if (val < 13.9) {
                    mImageViewWind.setImageResource(R.drawable.bt_wind_6);
                } else if (val < 17.2) {
                    mImageViewWind.setImageResource(R.drawable.bt_wind_7);
                } else if (val < 20.7) {
                    mImageViewWind.setImageResource(R.drawable.bt_wind_8);
                } else if (val < 24.5) {
                    mImageViewWind.setImageResource(R.drawable.bt_wind_9);
                } else if (val < 28.4) {
                    mImageViewWind.setImageResource(R.drawable.bt_wind_10);
                } else if (val < 32.6) {
                    mImageViewWind.setImageResource(R.drawable.bt_wind_11);
                } else {
                    mImageViewWind.setImageResource(R.drawable.bt_wind_12);
                }
            }
        });
    }

    public void onRainChanged(final int value) {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only 0 counts as dry, showing the not-raining image and the sun label; any other
                // value shows rain.
                if (value == 0) {
                    mImageViewRain.setImageResource(R.drawable.bt_nicht_regen);
                    mTextViewRain.setText(R.string.lbl_sun);
                } else {
                    mImageViewRain.setImageResource(R.drawable.bt_regen);
                    mTextViewRain.setText(R.string.lbl_rain);
                }

            }
        });
    }

    public void onTempChanged(final float temperature){
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same direction check and formatting as changeControl, but it uses the
                // temperature passed in and the isCelsius value held at that moment.
                Boolean isRTL = Character.getDirectionality(Locale.getDefault().getDisplayName().charAt(0)) == Character.DIRECTIONALITY_RIGHT_TO_LEFT ||
                        Character.getDirectionality(Locale.getDefault().getDisplayName().charAt(0)) == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
                float temp = temperature;
                if (!isCelsius) {
                    temp = (1.8f * temp) + 32;
                }
                if (isRTL) {
                    mTextViewTemp.setText(String.format("%s°%.1f", isCelsius ? "C" : "F", temp));
                } else {
                    mTextViewTemp.setText(String.format("%.1f°%s", temp, isCelsius ? "C" : "F"));
                }
            }
        });

    }
}
