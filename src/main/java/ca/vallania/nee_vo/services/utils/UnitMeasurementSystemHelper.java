package ca.vallania.nee_vo.services.utils;

import java.util.Locale;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.services.WebProxy;
import ca.vallania.nee_vo.services.exception.MissingCredentialsException;
import ca.vallania.nee_vo.ui.activity.NeeVoActivity;

import io.reactivex.rxjava3.core.Single;

/**
 * The user's unit system, read from the user infos (WebProxy.getUserInfos) under the key
 * "UnitMeasurementSystem": 0 metric, 1 imperial. A missing key, no login or a failed call count
 * as metric. Volumes of the service (TankCapacity) are in litres; the imperial system shows them
 * in US gallons.
 */
public class UnitMeasurementSystemHelper {

    static final String USER_INFO_KEY = "UnitMeasurementSystem";
    static final double LITRES_PER_US_GALLON = 3.785411784;

    public enum UnitSystem {
        Metric(0),
        Imperial(1);

        private final int value;

        UnitSystem(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Unknown codes map to Metric.
         */
        public static UnitSystem fromInt(int value) {
            return value == Imperial.value ? Imperial : Metric;
        }
    }

    /**
     * Fetched once per helper, so every row of a list shares one call.
     */
    private Single<UnitSystem> unitSystem;

    /**
     * Never fails: whatever goes wrong gives Metric.
     */
    public Single<UnitSystem> getUnitSystem(NeeVoActivity activity) {
        if (unitSystem == null) {
            try {
                unitSystem = new WebProxy(activity).getUserInfos()
                        .map(response -> UnitSystem.fromInt(response.getJSONObject().optInt(USER_INFO_KEY, UnitSystem.Metric.getValue())))
                        .onErrorReturnItem(UnitSystem.Metric)
                        .cache();
            } catch (MissingCredentialsException e) {
                unitSystem = Single.just(UnitSystem.Metric);
            }
        }
        return unitSystem;
    }

    /**
     * A volume given in litres, shown in the unit system, e.g. "120 L" or "32 gal".
     */
    public String getMeasurementValueTextDisplay(UnitSystem system, long litres) {
        if (system == UnitSystem.Imperial)
            return String.format(Locale.getDefault(), "%d gal", Math.round(litres / LITRES_PER_US_GALLON));
        return String.format(Locale.getDefault(), "%d L", litres);
    }

    /**
     * The string resource holding the weather service's "units" value for a unit system code.
     */
    public int getUnitMeasurementForWeatherAPI(int unitSystemValue) {
        return UnitSystem.fromInt(unitSystemValue) == UnitSystem.Imperial
                ? R.string.weather_api_units_imperial
                : R.string.weather_api_units_metric;
    }
}
