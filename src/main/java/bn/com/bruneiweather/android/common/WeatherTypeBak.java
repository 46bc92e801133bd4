/*
 * Holds the same codes 0–7 and names as WeatherType, and maps a code plus user id to a drawable,
 * with ic_cancel for unknown codes. getWeatherRes returns _on icons for ids where
 * CommonTools.isAdminId is true and plain icons otherwise. getMapWeatherRes returns _admin and
 * _user icons exactly as WeatherType.getMapWeatherRes does.
 */
package bn.com.bruneiweather.android.common;

import android.content.Context;

import bn.com.bruneiweather.android.R;
import bn.com.bruneiweather.android.util.CommonTools;

import java.util.HashMap;

public class WeatherTypeBak {
    /**
     * The values match WeatherType's constants, so a code from either class names the same
     * weather.
     */
    public static final int Sunny = 0;
    public static final int Night = 1;
    public static final int Cloudy = 2;
    public static final int Rain = 3;
    public static final int Windy = 4;
    public static final int Haze = 5;
    public static final int Flood = 6;
    public static final int Thunderstorm = 7;

    /**
     * A separate map instance with entries identical to WeatherType's; get returns null for
     * unknown codes.
     */
    public static final HashMap<Integer, String> WeatherStringMap = new HashMap<Integer, String>() {
        {
            put(Sunny, "Sunny");
            put(Night, "Night");
            put(Cloudy, "Cloudy");
            put(Rain, "Rain");
            put(Windy, "Windy");
            put(Haze, "Haze");
            put(Flood, "Flood");
            put(Thunderstorm, "Thunderstorm");
        }
    };

    /**
     * Example: Flood (6) gives ic_flood_on for an admin id and ic_flood otherwise; a negative or
     * out-of-range type returns ic_cancel.
     */
    public static int getWeatherRes(final Context ctx, final int type, final int id) {
        if (CommonTools.isAdminId(id)) {
            switch(type) {
                case Sunny:
                    return R.drawable.ic_sunny_on;
                case Night:
                    return R.drawable.ic_night_on;
                case Cloudy:
                    return R.drawable.ic_cloudy_on;
                case Rain:
                    return R.drawable.ic_rain_on;
                case Windy:
                    return R.drawable.ic_windy_on;
                case Haze:
                    return R.drawable.ic_haze_on;
                case Flood:
                    return R.drawable.ic_flood_on;
                case Thunderstorm:
                    return R.drawable.ic_thunderstorm_on;
            }
        } else {
            switch(type) {
                case Sunny:
                    return R.drawable.ic_sunny;
                case Night:
                    return R.drawable.ic_night;
                case Cloudy:
                    return R.drawable.ic_cloudy;
                case Rain:
                    return R.drawable.ic_rain;
                case Windy:
                    return R.drawable.ic_windy;
                case Haze:
                    return R.drawable.ic_haze;
                case Flood:
                    return R.drawable.ic_flood;
                case Thunderstorm:
                    return R.drawable.ic_thunderstorm;
            }
        }

        return R.drawable.ic_cancel;
    }

    /**
     * Example: Night (1) gives ic_night_admin for an admin id and ic_night_user otherwise.
     */
    public static int getMapWeatherRes(final Context ctx, final int type, final int id) {
        if (CommonTools.isAdminId(id)) {
            switch(type) {
                case Sunny:
                    return R.drawable.ic_sunny_admin;
                case Night:
                    return R.drawable.ic_night_admin;
                case Cloudy:
                    return R.drawable.ic_cloudy_admin;
                case Rain:
                    return R.drawable.ic_rain_admin;
                case Windy:
                    return R.drawable.ic_windy_admin;
                case Haze:
                    return R.drawable.ic_haze_admin;
                case Flood:
                    return R.drawable.ic_flood_admin;
                case Thunderstorm:
                    return R.drawable.ic_thunderstorm_admin;
            }
        } else {
            switch(type) {
                case Sunny:
                    return R.drawable.ic_sunny_user;
                case Night:
                    return R.drawable.ic_night_user;
                case Cloudy:
                    return R.drawable.ic_cloudy_user;
                case Rain:
                    return R.drawable.ic_rain_user;
                case Windy:
                    return R.drawable.ic_windy_user;
                case Haze:
                    return R.drawable.ic_haze_user;
                case Flood:
                    return R.drawable.ic_flood_user;
                case Thunderstorm:
                    return R.drawable.ic_thunderstorm_user;
            }
        }

        // Fallback for any code outside 0–7, whatever the id.
        return R.drawable.ic_cancel;
    }

}
