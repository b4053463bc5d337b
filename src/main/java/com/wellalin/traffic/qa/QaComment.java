package com.wellalin.traffic.qa;

import bias.security.User;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.WimnetObject;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Captures a change comment to underlying traffic data.
 *
 * category: short string identifying the revisable class of object as well as
 * the nature of the change.
 *
 * details: free text details of the change
 *
 */
public class QaComment extends WimnetObject {

    private String category;	// identifies the change
    private String details;        // details of the change - free text

    private long objectid;	// identifies the revised object

    private User user;      // person responsible for revision

    public void setCategory(String cat) {
        category = cat;
    }

    public String getCategory() {
        return category;
    }

    public void setDetails(String det) {
        details = det;
    }

    public String getDetails() {
        return details;
    }

    public long getObjectId() {
        return objectid;
    }

    public void setObjectId(long id) {
        objectid = id;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * @return hour of change, as an int in range 0 to 23
     */
    public int getHour() {
        // The hour is taken from the calendar TimeUtils builds for getTime(), so it follows that
        // calendar's time zone and not necessarily the JVM default.
        GregorianCalendar gc = TimeUtils.newCalendar(getTime());
        return gc.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * convenience factory constructor for comments regarding edits to tally
     */
    public static QaComment editTally(User user, int locid, long tallyTime,
            long tallyId, int previousTally, int newTally) {
        QaComment result = new QaComment();
        // Category codes like "edtally" are stored as-is, so readers that match on these strings
        // break if any code is renamed.
        result.setCategory("edtally");
        result.setUser(user);
        result.setLocId(locid);
        result.setTime(tallyTime);
        result.setObjectId(tallyId);
        // Details hold "previous:new", e.g. an edit from 12 to 15 gives "12:15".
        result.setDetails(Integer.toString(previousTally)
                + ":" + Integer.toString(newTally));
        return result;
    }

    /**
     * convenience factory constructor for comments regarding deleted tally
     */
    public static QaComment deleteTally(User user, int locid, long tallyTime,
            long tallyId) {
        QaComment result = new QaComment();
        result.setCategory("deltally");
        result.setUser(user);
        result.setLocId(locid);
        result.setTime(tallyTime);
        // No details are set, so getDetails() returns null for a deleted tally.
        result.setObjectId(tallyId);
        return result;
    }

    /**
     * convenience factory constructor for comments regarding deleted day of
     * data
     *
     * @param time time stamp for day
     */
    public static QaComment deleteDay(User user, int locid, long time) {
        QaComment result = new QaComment();
        result.setCategory("delday");
        result.setUser(user);
        result.setLocId(locid);
        // No object id is set, so getObjectId() stays 0 for a deleted day.
        result.setTime(time);
        return result;
    }

    /**
     * convenience factory constructor for comments regarding deleted vehicle
     */
    public static QaComment deleteVehicle(User user, int locid, long vehicleTime,
            long vehicleId) {
        QaComment result = new QaComment();
        result.setCategory("delveh");
        result.setUser(user);
        result.setLocId(locid);
        result.setTime(vehicleTime);
        result.setObjectId(vehicleId);
        return result;
    }

    /**
     * convenience factory constructor for comments regarding altered mass
     * measurements; the algorithm used is stored as the details
     */
    public static QaComment alterMasses(User user, int locid, long fromDate,
            long toDate, String algorithm) {
        QaComment result = new QaComment();
        result.setCategory("altmass");
        result.setUser(user);
        result.setLocId(locid);
        // Only fromDate becomes the comment time, and the algorithm name goes into details
        // unchanged.
        result.setTime(fromDate);
        result.setDetails(algorithm);
        return result;
    }

    /**
     * convenience factory constructor for comments regarding altered times;
     * the details record the data type and the shift in seconds
     */
    public static QaComment alterTimes(User user, int locid, long fromDate,
            long toDate, long fromId, String dataType, int sec) {
        QaComment result = new QaComment();
        result.setCategory("alttime");
        result.setUser(user);
        result.setLocId(locid);
        result.setTime(fromDate);
        // Details hold "<dataType>:<sec> sec", e.g. a shift of -3600 gives "<dataType>:-3600 sec".
        // A negative shift keeps its minus sign.
        result.setDetails(dataType + ":" + sec + " sec");
        return result;
    }
}
