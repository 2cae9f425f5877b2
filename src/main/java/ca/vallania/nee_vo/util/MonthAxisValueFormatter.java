package ca.vallania.nee_vo.util;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.List;

/**
 * Labels the level chart's x axis with month names. The x values are reading indexes on the
 * fixed 0 to 90 axis of UnitFragment and UnitBrandedFragment, and the months (one per change of
 * month, oldest first) share that axis evenly: with [Jan, Feb, Mar], 0 to 30 is Jan, 31 to 60 Feb
 * and 61 to 90 Mar.
 */
public class MonthAxisValueFormatter extends ValueFormatter {

    static final float AXIS_LENGTH = 91f;

    private final List<String> months;

    public MonthAxisValueFormatter(List<String> months) {
        this.months = months;
    }

    @Override
    public String getFormattedValue(float value) {
        if (months.isEmpty() || value < 0)
            return "";
        int index = (int) (value * months.size() / AXIS_LENGTH);
        return months.get(Math.min(index, months.size() - 1));
    }
}
