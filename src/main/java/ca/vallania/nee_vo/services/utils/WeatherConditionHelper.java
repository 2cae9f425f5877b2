package ca.vallania.nee_vo.services.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import ca.vallania.nee_vo.R;

/**
 * Picks the icon of a weather service condition id (weather[0].id): 2xx thunderstorm, 3xx
 * drizzle and 5xx rain, 6xx snow, 7xx mist or fog, 800 clear sky, 80x clouds.
 */
public class WeatherConditionHelper {

    public Drawable getWeatherIcon(Context context, int conditionId) {
        return ContextCompat.getDrawable(context, getWeatherIconResource(conditionId));
    }

    private int getWeatherIconResource(int conditionId) {
        if (conditionId == 800)
            return R.drawable.weather_clear;
        switch (conditionId / 100) {
            case 2:
                return R.drawable.weather_thunderstorm;
            case 3:
            case 5:
                return R.drawable.weather_rain;
            case 6:
                return R.drawable.weather_snow;
            case 7:
                return R.drawable.weather_fog;
            default:
                return R.drawable.weather_cloudy;
        }
    }
}
