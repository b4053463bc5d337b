/*
 * Converts between SolveDexTime values, epoch milliseconds and ISO-8601 text in UTC, and turns
 * doubles into short decimal strings. The SolveDexTime text is built field by field, with month
 * and day held zero-based and minutes kept only to the quarter hour. The parser reads the same
 * fixed character positions back.
 */
package solvedex.json;

import solvedex.domod.time.SolveDexTime;
import solvedex.domod.time.TimeCyclesEnum;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Formats and parses ISO timestamps and numbers
 */

public class SolveDexDocFormats {

    private DecimalFormat df1 = new DecimalFormat("0.0");
    private DecimalFormat df3 = new DecimalFormat("0.000");
    private DecimalFormat df6 = new DecimalFormat("0.000000");
    private final SimpleDateFormat isoTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    public SolveDexDocFormats() {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        isoTime.setTimeZone(tz);
    }

    public String toISOTimeStamp(SolveDexTime t, boolean addTime) {
        final StringBuilder result = new StringBuilder();
        result.append(t.get(TimeCyclesEnum.year));
        result.append('-');
        // Month and day are zero-based in SolveDexTime, hence the +1: month 0 and day 4 print as
        // 01-05.
        append2Digit(t.get(TimeCyclesEnum.month) + 1, result);
        result.append('-');
        append2Digit(t.get(TimeCyclesEnum.day) + 1, result);
        if (addTime) {
            result.append('T');
            append2Digit(t.get(TimeCyclesEnum.hour), result);
            result.append(':');
            // Minutes come from the quarter-hour index, so quarter 3 prints 45. Seconds and
            // milliseconds are always zero.
            append2Digit(t.get(TimeCyclesEnum.quarter_hour) * 15, result);
            result.append(":00.000Z");
        }
        return result.toString();
    }

    public String toISOTimeStamp(long date) {
        return isoTime.format(new Date(date));
    }

    public SolveDexTime fromISOTimeStamp(String time) {
        SolveDexTime result = SolveDexTime.createYear(0);
        fromISOTimeStamp(time, result);
        return result;
    }

    public void fromISOTimeStamp(String time, SolveDexTime result) {
        result.set(TimeCyclesEnum.year, Integer.parseInt(time.substring(0, 4)));
        result.set(TimeCyclesEnum.month, Integer.parseInt(time.substring(5, 7)) - 1);
        result.set(TimeCyclesEnum.day, Integer.parseInt(time.substring(8, 10)) - 1);
        result.set(TimeCyclesEnum.hour, Integer.parseInt(time.substring(11, 13)));
        // Minutes are truncated to a quarter: "T08:37" stores quarter 2, which prints back as
        // 08:30.
        result.set(TimeCyclesEnum.quarter_hour, Integer.parseInt(time.substring(14, 16)) / 15);
    }

    private void append2Digit(int positiveValue, StringBuilder result) {
        if (positiveValue < 10)
            result.append('0');
        result.append(positiveValue);
    }

    public Object formatDouble(double number) {
        if (number == 0)
            return "0.0";
        double abs = Math.abs(number);
        // Values above 1000 keep one decimal, e.g. 1234.567 gives 1234.6. Smaller nonzero values
        // keep three, e.g. 0.12345 gives 0.123.
        if (abs > 1000)
            return df1.format(number);
        if (abs > 0.0)
            return df3.format(number);
        return df6.format(number);
    }

}
