package ca.vallania.nee_vo.services.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    /**
     * The format of every date the web service sends, e.g. "2024-03-05T14:30:00".
     */
    private static final String SERVICE_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * Reads a date of the web service. With utc false the text is the device's local time, with
     * utc true it is UTC. A text in another format throws IllegalArgumentException.
     */
    public static Date parseString(String date, boolean utc) {
        SimpleDateFormat format = new SimpleDateFormat(SERVICE_DATE_FORMAT, Locale.US);
        if (utc)
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(date);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a service date: " + date, e);
        }
    }
}
