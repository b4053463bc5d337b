/*
 * Stores a period as a yyyyMMdd date string and an HH:mm time string; setTime fills both from a
 * millisecond timestamp and getEndTime converts them back.
 */
package gov.obdeza.traffic.trafficorder;

import com.wellalin.traffic.common.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class GTFRecord{
    public String date;
    public String time;
    public String char1 = "I";
    public String char2 = "O";
    public int count;

    private SimpleDateFormat sdf = TimeUtils.simpleDateFormat("yyyyMMdd");

    /**
     * @return The end of the period as a proper time (Java)
     */
    public long getEndTime() throws Exception{
        // Adds the hours from characters 0-1 and the minutes from 3-4 to midnight of the parsed
        // date, so "07:45" adds 7 hours 45 minutes.
        return sdf.parse(date).getTime() + Integer.parseInt(time.substring(0,2))*TimeUtils.MSEC_IN_HOUR+Integer.parseInt(time.substring(3,5))*TimeUtils.MSEC_IN_MINUTE;
    }

    public void setTime(long dateTime){
        GregorianCalendar gc = TimeUtils.newCalendar(dateTime);
        date = sdf.format(gc.getTime());
        int hr = gc.get(Calendar.HOUR_OF_DAY);
        int mn = gc.get(Calendar.MINUTE);
        StringBuffer t = new StringBuffer();
        // Zero-padding keeps both fields two digits, matching those fixed offsets.
        if (hr<10)
            t.append('0');
        t.append(hr);
        t.append(':');
        if (mn<10)
            t.append('0');
        t.append(mn);
        time = t.toString();
    }
}
