/*
 * Converts between Java millisecond times, calendars, Windows day-number serials, packed DOS date
 * and time words, and formatted text, and adds small holders and helpers built on them. Every
 * calendar comes from RawFmtUtils.newGregorianCalendar, so fields such as hour or day of week are
 * read in whatever zone that helper uses. The shared static state is the clock offset and local
 * zone set by setOffset, which now(true), currentYear, currentMonth, getYMD_HMS and
 * fixAppEventTime read. DateTimeElements caches a calendar that reCompute must rebuild after its
 * fields change, and TimedObjectMinuteAggregator groups time-ordered records into fixed-minute
 * buckets pushed one at a time.
 */
package com.wellalin.traffic.common;

import bias.app.log.ApplicationEvent;
import bias.security.User;

import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.TimedObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class TimeUtils {
    
	/**
	 * Fixed unit sizes in milliseconds: MSEC_IN_DAY is a flat 86,400,000 and MSEC_IN_YEAR a flat
	 * 365 days, with no daylight-saving or leap handling.
	 */
	static public long MSEC_IN_SECOND = 1000l;
    static public long MSEC_IN_MINUTE = 60*1000l;
    static public long MSEC_IN_HOUR   = MSEC_IN_MINUTE * 60l;
    static public long MSEC_IN_DAY    = MSEC_IN_HOUR * 24l;
    static public long MSEC_IN_YEAR   = MSEC_IN_DAY * 365l;

    public static final String ISO8601_DEFAULT_DATE = "yyyy-MM-dd";
    public static final String ISO8601_DEFAULT_DATETIME = "yyyy-MM-dd'T'HH:mm:ss.SSS";
    /**
     * Zero-offset zone that resetJVMTimeZone installs as the JVM default.
     */
    private static final TimeZone GMT = new SimpleTimeZone(0, "GMT+00:00");
    /**
     * Zone read by getOffsetFromLocal; it stays null until setOffset is called, and while null
     * that method returns 0.
     */
    private static TimeZone LOCAL_TIME_ZONE = null;
    
    /**
     * Full date-time pattern with milliseconds and a literal T, but with no zone designator.
     */
    public static SimpleDateFormat ISO8601() {
        return simpleDateFormat(ISO8601_DEFAULT_DATETIME);
    }
    
    /**
     * Built through newCalendar(int,int,int), so it is midnight on January 1 in that helper's
     * zone; the month is Calendar's zero-based constant.
     */
    public static GregorianCalendar TRAFFIC_COUNTING_EPOCH() {
    	return newCalendar(1930, Calendar.JANUARY, 1);
    }

    /**
     * getWindowsMSecs subtracts this serial so that serial days map straight onto epoch
     * milliseconds.
     */
    private static int JAVA_EPOCH = 25569;
    
    /**
     * Changes the process-wide default TimeZone, so every later calendar or formatter in the JVM
     * that relies on the default zone sees a zero offset.
     */
    public static void resetJVMTimeZone() {
        TimeZone.setDefault(GMT);
    }
    
    /**
     * Floors away the fraction of the day before the cast: 25569.75 gives 25569, and -0.5 gives
     * -1, so the result counts whole days toward earlier times.
     */
    public static int dateToWindowsDate( final Date value ) {
        double date = dateToWindowsDateTime( value );
        double floor = Math.floor( date );
        return ( int ) Math.round( floor );
    }
    
    /**
     * The 1900 start point is built through newCalendar, so the serial depends on the zone
     * RawFmtUtils gives that calendar, while getWindowsMSecs converts back by plain arithmetic on
     * the epoch.
     */
    public static double dateToWindowsDateTime(Date value) {
        GregorianCalendar startTime = newCalendar( 1900, Calendar.JANUARY, 1 );
        long msecs = value.getTime() - startTime.getTimeInMillis();
        // Dividing as a double keeps the fraction of the day. The +2 matches the Windows day count,
        // so 1970-01-01 is serial 25569 (JAVA_EPOCH).
        return ( (double) msecs / MSEC_IN_DAY + 2 );
    }

    /**
     * Returns 0 for Monday through 6 for Sunday: serial 25569, a Thursday, gives 25567 % 7 = 3.
     * Serials below 2 give negative results because Java's % keeps the sign of the dividend.
     */
    public static int windowsDateToDayOfWeek( int windowsdate ) {
        return ((windowsdate-2 ) % 7 );
    }

    /**
     * time is the fraction of a day, so 0.5 means noon.
     */
    public static Date windowsDateTimeToDate( int day, double time ) {
        return new Date( getWindowsMSecs( day, time ) );
    }
        
    public static Date windowsDateToDate( int value ) {
        return windowsDateTimeToDate( value, 0.0 );
    }
    
    public static Date windowsDateTimeToDate( double datetime ) {
        // The whole days give the date and the fraction the time of day: 100.75 is 18:00 on day 100.
        return windowsDateTimeToDate( (int)Math.floor( datetime ),
                                      datetime - Math.floor( datetime ) );
    }
    
    /**
     * Pure arithmetic with no calendar or zone: day 25570 with time 0.5 gives 86,400,000 +
     * 43,200,000 = 129,600,000 ms. Casting day to long before multiplying keeps large day counts
     * from overflowing int, and the fraction is rounded to the nearest millisecond.
     */
    private static long getWindowsMSecs( final int day, final double time ) {
        long msecsday = ((long) day - JAVA_EPOCH) * MSEC_IN_DAY;
        return msecsday + Math.round( time * MSEC_IN_DAY );
    }
    
    /**
     * Reads the time-of-day fields through a calendar, so the fraction follows the hour that
     * calendar's zone shows, not the time modulo one day.
     */
    public static double windowsTime( long time ) {
        GregorianCalendar gc = newCalendar( time );
        return windowsTime( gc.get( Calendar.HOUR_OF_DAY ),
                            gc.get( Calendar.MINUTE ),
                            gc.get( Calendar.SECOND ),
                            gc.get( Calendar.MILLISECOND ) );
    }

    /**
     * Counts milliseconds since midnight and divides by one day: 18:00:00.000 gives 64,800,000 /
     * 86,400,000 = 0.75. Only the hour term is computed in long; the minute and second terms stay
     * in int.
     */
    public static double windowsTime( int hour, int minute, int second, int msec ) {
        return (double)( hour * MSEC_IN_HOUR +
                minute * 60 * 1000 +
                second * 1000 +
                msec ) / MSEC_IN_DAY;
    }
    
    /**
     * Turns the fraction into milliseconds after the epoch and reads the fields back through
     * newCalendar: 0.75 becomes 64,800,000 ms, which reads as hour 18 when that calendar's zone
     * has zero offset. The cast truncates, so any part below a whole millisecond is lost.
     */
    public static TimeElements windowsTimeToArray( final double timeValue ) {
        long converted = (long)( timeValue * MSEC_IN_DAY );
        GregorianCalendar gc = newCalendar( converted );
        TimeElements result = new TimeElements();
        result.hour = gc.get( Calendar.HOUR_OF_DAY );
        result.minute = gc.get( Calendar.MINUTE );
        result.second = gc.get( Calendar.SECOND );
        result.millisecond = gc.get( Calendar.MILLISECOND );
        return result;
    }
    
    /**
     * Expects space-separated tokens: a time written as hours:minutes, an optional non-numeric
     * weekday, then day, month (number or name) and year. A comma and everything after it inside a
     * token is dropped, so a weekday written with a trailing comma still parses.
     */
    public static long parseWindowsDateFormat( final String dates ) {
        StringTokenizer st = new StringTokenizer( dates, " " );
        ArrayList<String> elements = new ArrayList<String>();
        while ( st.hasMoreTokens() ) {
            String tk = st.nextToken();
            int commaPos = tk.indexOf( ',' );
            if ( commaPos > -1 ) tk = tk.substring( 0, commaPos );
            elements.add( tk.trim() );
        }
        
        DateTimeElements dte = new DateTimeElements();

        // A token with no colon makes substring(0, -1) throw, and too few tokens make elements.get
        // throw; no failure is caught here.
        String timeStr = elements.get( 0 );
        int midPointTime = timeStr.indexOf( ':' );
        dte.hour = Integer.parseInt( timeStr.substring( 0, midPointTime ) );
        dte.minute = Integer.parseInt( timeStr.substring( midPointTime+1 ) );
        
        // A non-numeric second token is taken as a weekday name and skipped: with it, day, month
        // and year sit at indices 2 to 4; without it, at 1 to 3.
        boolean hasDay = ! isInteger( elements.get( 1 ) );
        
        int dateField = hasDay ? 2 : 1;
        int monthField = dateField+1;
        int yearField = monthField + 1;
                
        dte.day = Integer.parseInt( elements.get( dateField  ) );
        // A numeric month is one-based and is shifted to Calendar's zero-based form, so 3 becomes
        // 2, the same value convertMonth returns for Mar; an unknown name yields -1, which is
        // passed on unchanged.
        if ( isInteger( elements.get( monthField ) ) ) {
            dte.month = Integer.parseInt( elements.get( monthField )) -1;
        } else {
            dte.month = convertMonth( elements.get( monthField ) );
        }
        dte.year = Integer.parseInt( elements.get( yearField ) );
        // reCompute must run before getTimeInMillis because the result comes from the calendar it
        // builds; seconds and milliseconds stay at 0.
        dte.reCompute();
        return dte.getTimeInMillis();
    }
    
    /**
     * Any exception counts as not an integer, including a null value or a number outside the int
     * range.
     */
    private static boolean isInteger( final String value ) {
        try {
            Integer.parseInt( value );
            return true;
        } catch ( Exception ex ) {
            return false;
        }
    }
    
    /**
     * One clock offset in milliseconds for the whole JVM; setOffset sets it, and now(true) and
     * fixAppEventTime add it.
     */
    private static long OFFSET = 0L;

    public static Date fixAppEventTime(ApplicationEvent evt) {
        // The stored offset is added once to the event time.
        return new Date(evt.getTime().getTime() + getOffset());
    }

    /**
     * Gives the same 13 instants as firstDaysOfMonthInYear, as whole Windows serials, so vRes[m+1]
     * - vRes[m] is the length of month m, for example 31 for January.
     */
    public static int[] firstDaysOfMonthInYearWindows( final int year ) {
        Date[] vDates = firstDaysOfMonthInYear( year );
        int[] vRes = new int[13];
        for ( int i=0 ; i < 13 ; i++ ) {
            vRes[i] = dateToWindowsDate( vDates[i] );
        }
        return vRes;
    }

    /**
     * Moves to the given Calendar day-of-week constant within the same Sunday-to-Saturday week and
     * keeps the time of day. dayCounter can be negative or positive: asking for Monday (2) on a
     * Thursday (5) goes back 3 days, and asking for Friday (6) on a Thursday goes forward 1.
     */
    public static GregorianCalendar getFirstDayOfWeekBefore( final int startDayOfWeek, final long startingBefore ) {
        GregorianCalendar result = newCalendar( startingBefore );
        int dayCounter = startDayOfWeek - result.get(Calendar.DAY_OF_WEEK );
        result.add( Calendar.DATE, dayCounter );
        return result;
    }

    public static GregorianCalendar newCalendar() {
        return newCalendar(System.currentTimeMillis());
    }

    /**
     * Every calendar in this class comes from this call or from the field-based overload, so all
     * field reads share whatever zone RawFmtUtils applies.
     */
    public static GregorianCalendar newCalendar( final long time ) {
        return RawFmtUtils.newGregorianCalendar( time );
    }

    /**
     * Factory that passes on the exception DateBoundaryTrim throws when the range is too long.
     */
    public static DateBoundaryTrim newDateTrim(long _from, long _to, int maxDays) throws Exception {
        return new DateBoundaryTrim( _from, _to, maxDays );
    }
    
    /**
     * Month is zero-based as in Calendar. RawFmtUtils sets year, month, day and hour, and this
     * method then sets the minute, second and millisecond.
     */
    public static GregorianCalendar newCalendar( final int year, 
            final int month, 
            final int day, 
            final int hour,
            final int minute,
            final int second,
            final int millisecond ) {
        GregorianCalendar result = RawFmtUtils.newGregorianCalendar( year, month, day, hour );
        result.set( Calendar.MINUTE, minute );
        result.set( Calendar.SECOND, second );
        result.set( Calendar.MILLISECOND, millisecond );
        return result;
    }
    
    
    
    public static GregorianCalendar newCalendar( final int year, final int month, final int day ) {
        return newCalendar( year, month, day, 0, 0, 0, 0 );
    }
    
    /**
     * The reset methods chain from coarse to fine, so each one clears its own field and every
     * finer one: resetYear moves to January 1 at midnight, and resetMidnight to 00:00:00.000 of
     * the same day. Each one mutates the calendar passed in and returns its new millisecond time.
     */
    public static long resetYear( final GregorianCalendar cal ) {
        cal.set( Calendar.MONTH, Calendar.JANUARY );
        return resetMonth( cal );
    }
    
    public static long resetMonth( final GregorianCalendar cal ) {
        cal.set( Calendar.DAY_OF_MONTH, 1 );
        return resetMidnight( cal );
    }
    
    public static long resetMidnight( final GregorianCalendar cal ) {
        cal.set( Calendar.HOUR_OF_DAY, 0 );
        return resetHour( cal );
    } 
    
    /**
     * Calling getTimeInMillis after the sets makes the calendar recompute, so the returned value
     * already reflects the cleared fields.
     */
    public static long resetHour( final GregorianCalendar cal ) {
        cal.set( Calendar.MINUTE, 0 );
        cal.set( Calendar.SECOND, 0);
        cal.set( Calendar.MILLISECOND, 0 );
        return cal.getTimeInMillis();
    }
    
    /**
     * Starting from January 1 and adding one month per step gives 13 first-of-month instants; the
     * last is January 1 of the next year, which marks the end of December. Because each instant
     * falls on day 1, adding a month never has to clamp to a shorter month.
     */
    public static Date[] firstDaysOfMonthInYear( final int year ) {
        GregorianCalendar vCal = firstDayOfMonthInYear( year, 0 );
        Date[] vRes = new Date[13];
        for ( int i=0 ; i < 13 ; i++ ) {
            vRes[i] = new Date( vCal.getTimeInMillis() );
            vCal.add( Calendar.MONTH, 1 );
        }
        return vRes;
    }

    public static GregorianCalendar firstDayOfMonthInYear( int year, int month ) {
        return newCalendar( year, month, 1 );
    }
    
    /**
     * Calendar numbers Sunday as 1, so Monday to Thursday is the range 2 to 5.
     */
    public static boolean isMonThruThurs( long date ) {
        GregorianCalendar gc = newCalendar( date );
        int dow = gc.get( Calendar.DAY_OF_WEEK );
        return ( dow >= 2 && dow <= 5 );
    }
    
    /**
     * Any exception while reading the profile entry or building the format, such as a missing
     * user, a non-String value or a bad pattern, falls back to the yyyy-MM-dd pattern.
     */
    public static SimpleDateFormat simpleDateFormat(User user) {
        try {
            String fmt = (String)user.getProfile().get("dateformat");
            return simpleDateFormat( fmt );
        } catch (Exception ex) {
        }
        return simpleDateFormat( ISO8601_DEFAULT_DATE );
    }
    
    public static SimpleDateFormat simpleDateFormat( String format ) {
        return RawFmtUtils.simpleDateFormat( format );
    }
    
    /**
     * A formatting exception, such as one caused by a null value, gives an empty string instead of
     * propagating.
     */
    public static String formatDate( Date value ) {
        try {
            SimpleDateFormat v = simpleDateFormat( ISO8601_DEFAULT_DATE );
            return v.format( value );
        } catch ( Exception ex ) {
            return "";
        }
    }
    
    public static String formatDate( long value ) {
        return formatDate( new Date( value ) );
    }
    
    public static String formatTime( Date value ) {
        try {
            SimpleDateFormat v = simpleDateFormat( "HH:mm:ss" );
            return v.format( value );
        } catch ( Exception ex ) {
            return "";
        }
    }
    
    /**
     * Joins the date and time parts with one space to give yyyy-MM-dd HH:mm:ss text; if either
     * part fails, that part is empty and the space remains.
     */
    public static String formatDateTime( Date value ) {
        StringBuilder result = new StringBuilder( formatDate( value ) );
        result.append(' ');
        result.append( formatTime( value ) );
        return result.toString();
    }
    
    public static String formatDateTime( long value ) {
        return formatDateTime( new Date( value ) );
    }
    
    /**
     * The Z is appended as literal text after the pattern output; the pattern itself carries no
     * zone.
     */
    public static String formatAsISO8601( long value ) {
        return simpleDateFormat( ISO8601_DEFAULT_DATETIME ).format(new Date( value )) + "Z";
    }

    /**
     * Mutable holder for a time of day or a duration; TimeUtils methods fill it, and AM_PM.setHour
     * writes its hour field.
     */
    public static class TimeElements {
        public int hour;
        public int minute;
        public int second;
        public int millisecond;
        
        /**
         * No zero padding: 9 hours, 5 minutes and 3 seconds give 9:5:3.
         */
        public String toHMS() {
            return hour + ":" + minute + ":" + second;
        }
        
        public String toHM() {
            return hour + "hr " + minute + "min";
        }
        
        public String toHMSSuffix() {
        	return hour + "h " + minute + "m " + second + "s";
        }
        
        public void copyTo( TimeElements target ) {
            target.hour = hour;
            target.minute = minute;
            target.second = second;
            target.millisecond = millisecond;
        }
        
        /**
         * Milliseconds are ignored, so any value below one second reads as < 1 sec. Minutes appear
         * whenever hours do, even at zero: 1 h 0 m 7 s gives 1 hrs, 0 min, 7 sec, while 0 h 5 m 3
         * s gives 5 min, 3 sec.
         */
        public String toHMSExpanded() {
            if ( hour == 0 && minute == 0 && second == 0 ) {
                return "< 1 sec";
            }
            StringBuilder result = new StringBuilder();
            if ( hour > 0 ) {
                result.append(hour);result.append(" hrs, ");
            }
            if ( minute > 0 || hour > 0 ) {
                result.append( minute );result.append(" min, ");
            }
            result.append(second);
            result.append(" sec");
            return result.toString();
        }
    }
    
    /**
     * Applies a 12-hour clock suffix to an hour; NONE uses the default setHour, which stores the
     * hour unchanged.
     */
    public static enum AM_PM {
        NONE {},
        
        /**
         * 12 AM is midnight, so 12 becomes 0 and hours 1 to 11 pass through unchanged.
         */
        AM {
            public void setHour( int hour, TimeElements result ) {
                if ( hour == 12 )  {
                    result.hour = hour-12;
                } else { 
                    result.hour = hour;
                }
            }        
        }, 
        /**
         * Hours 1 to 11 gain 12, so 3 PM becomes 15, while 12 PM stays 12 as noon.
         */
        PM {
            public void setHour( int hour, TimeElements result ) {
                if ( hour != 12 ) {
                    result.hour = hour+12;
                } else {
                    result.hour = hour;
                }
            }        
        };
        
        /**
         * Case-insensitive name lookup; a null field, an unknown word or any other exception
         * yields NONE, and the word none also maps to NONE.
         */
        public static AM_PM fromString( final String field )  {
            try {
                return valueOf( field.toUpperCase() );
            } catch ( Exception e )  {
                return NONE;
            }
        }
        
        public void setHour( int hour, TimeElements result ) {
            result.hour = hour;
        }
    }
    
    
    /**
     * Adds a date to TimeElements and caches a calendar built from the public fields.
     * getTimeInMillis, getCalendarData and compareTo read only that cache, so reCompute must run
     * after any field changes; on a fresh instance gc is null and those calls throw
     * NullPointerException.
     */
    public static class DateTimeElements extends TimeElements implements Comparable<DateTimeElements> {
        public int year;
        public int month;
        public int day;
        
        private GregorianCalendar gc; 
        
        public void reCompute() {
            gc = TimeUtils.newCalendar( year, month, day, hour, minute, second, millisecond );
        }
        
        public long getTimeInMillis() {
            return gc.getTimeInMillis();
        }
        
        /**
         * Builds its own calendar from the fields, cut to the hour, without using the cached one,
         * so it sees field changes made without reCompute.
         */
        public long getHour() {
            GregorianCalendar hr = TimeUtils.newCalendar( year, month, day, hour, 0,0,0);
            return hr.getTimeInMillis();
        }

        public int getCalendarData(int calendarField) {
            return gc.get(calendarField);
        }
        
        public GregorianCalendar newCalendar() {
            return TimeUtils.newCalendar( year, month, day, hour, minute, second, millisecond );
        }

        @Override
        public int compareTo(DateTimeElements o) {
            // Orders by the instants of the cached calendars, so both objects must have run
            // reCompute or a setter that builds gc.
            return gc.compareTo( o.gc );
        }
        
        /**
         * Takes year, month, day and hour from the given calendar but keeps this object's current
         * minute, second and millisecond when rebuilding the cache.
         */
        public void setYMDH(final GregorianCalendar gc ) {
            year = gc.get( Calendar.YEAR );
            month = gc.get( Calendar.MONTH );
            day = gc.get( Calendar.DAY_OF_MONTH );
            hour = gc.get( Calendar.HOUR_OF_DAY );
            reCompute();
        }
        
        /**
         * Starts at midnight of the stored date and adds the fraction as whole minutes, rounded to
         * the nearest: 0.75 gives 1,080 minutes, which is 18:00, and 0.0104 gives 14.976, rounded
         * to 15, which is 00:15. The date fields are read back from the calendar, so a fraction of
         * 1.0 or more carries into the next day.
         */
        public void setHM( double dayFraction ) {
            gc = TimeUtils.newCalendar( year, month, day );
            double hours = dayFraction * 24;
            double mins = Math.rint( hours * 60 );
            gc.add( Calendar.MINUTE, (int)mins );
            year = gc.get( Calendar.YEAR );
            month = gc.get( Calendar.MONTH );
            day = gc.get( Calendar.DAY_OF_MONTH );
            hour = gc.get( Calendar.HOUR_OF_DAY );
            minute = gc.get( Calendar.MINUTE );
            millisecond = gc.get( Calendar.MILLISECOND );
        }
        
        /**
         * The createYMD overloads keep only the date; hour, minute, second and millisecond stay 0,
         * so the cached calendar sits at midnight of that day.
         */
        public static DateTimeElements createYMD( final long date ) {
            return createYMD( TimeUtils.newCalendar( date ) );
        }

        public static DateTimeElements createYMD(final GregorianCalendar gc) {
            return createYMD( gc.get( Calendar.YEAR ), gc.get( Calendar.MONTH ), gc.get( Calendar.DAY_OF_MONTH ) );
        }

        public static DateTimeElements createYMD(final int year, final int month, final int day) {
            DateTimeElements result = new DateTimeElements();
            result.year = year;
            result.month = month;
            result.day = day;
            result.reCompute();
            return result;
        }
    }

    /**
     * Combines the three inputs into fractional days, then splits off whole days only when
     * decimalDays itself exceeds 1.0: (2.5, 0, 0) gives day 2, hour 12, minute 0, but (1.0, 12, 0)
     * keeps days at 1.5 and gives hour 36. The result's calendar cache is not built here, so
     * reCompute is needed before its calendar methods.
     */
    public static DateTimeElements convertDays( double decimalDays, double hours, double mins ) {
        double days = decimalDays + (hours / 24) + ( mins / (24*60) );
        DateTimeElements result = new DateTimeElements();
        if ( decimalDays > 1.0 ) {
            double newdays = Math.floor( days );
            result.day = (int)newdays;
            days -= newdays;
        }

        if ( days > 0.0 ) {
            double newhours = days * 24;
            double flooredHours = Math.floor( newhours );
            result.hour = (int)flooredHours;
            double newmins = ( newhours - flooredHours ) * 60;
            result.minute = (int)Math.floor( newmins );
        }
        return result;
    }

    /**
     * Converts a 24-hour hour to 12-hour text: 0 gives 12 am, 12 gives 12 pm, and 13 with minute 5
     * gives 1:05 pm. Only the minutes are zero-padded.
     */
    public static String AM_PM_Time( int hours, int mins ) {
        StringBuilder sb = new StringBuilder();
        String ampm = "am";
        if ( hours == 0 ) {
            hours = 12;
        } else if ( hours >= 12 ) {
            if ( hours > 12 ) {
                hours -= 12;
            }
            ampm = "pm";
        }
        sb.append( hours );
        sb.append( ':' );
        if ( mins  < 10 ) sb.append('0');
        sb.append( mins );
        sb.append( ' ' );
        sb.append( ampm );
        return sb.toString();
    }

    /**
     * Computes four consecutive periods around a time in one pass over a single calendar. For
     * MONTH the anchor is the first of the month and for any other interval it is midnight of the
     * day; the calendar then steps by -1, +2 and +1 intervals, each step starting from the last
     * position. The constructor is private, so only classes nested in TimeUtils can extend this
     * one.
     */
    public abstract static class PreviousCurrentNext {
        public final DateTimeElements previous;
        public final long previousMSec;
        public final DateTimeElements current;
        public final long currentMSec;
        public final DateTimeElements next;
        public final long nextMSec;
        public final DateTimeElements nextAfterNext;
        public final long nextAfterNextMSec;

        private PreviousCurrentNext( final long currentTime, final int calendarInterval ) {
            GregorianCalendar gc = newCalendar( currentTime );
            if ( calendarInterval == Calendar.MONTH ) {
                resetMonth(gc);
            } else {
                resetMidnight(gc);
            }
            // Each DateTimeElements keeps only the date at midnight, while the matching MSec field
            // keeps the calendar's instant at the same step.
            current = DateTimeElements.createYMD(gc);
            currentMSec = gc.getTimeInMillis();
            gc.add( calendarInterval, -1 );
            previous = DateTimeElements.createYMD( gc );
            previousMSec = gc.getTimeInMillis();
            gc.add(calendarInterval, 2 );
            next = DateTimeElements.createYMD( gc );
            nextMSec = gc.getTimeInMillis();
            gc.add( calendarInterval, 1 );
            nextAfterNextMSec = gc.getTimeInMillis();
            nextAfterNext = DateTimeElements.createYMD( gc );
        }
    }

    /**
     * Steps by whole days; the calendar's add carries across month and year ends.
     */
    public static class YesterdayTodayTomorrow extends PreviousCurrentNext {
        public YesterdayTodayTomorrow( long currentTime ) {
            super( currentTime, Calendar.DAY_OF_MONTH);
        }
    }

    /**
     * Anchored at the first of the month, so all four entries are first days of their months.
     */
    public static class LastMonthThisMonthNextMonth extends PreviousCurrentNext {
        public LastMonthThisMonthNextMonth( long currentTime ) {
            super( currentTime, Calendar.MONTH );
        }
    }
    
    /**
     * Prefix match after lower-casing, so Sep, Sept and September all give Calendar.SEPTEMBER (8);
     * text that matches no month gives -1.
     */
    public static int convertMonth( String monthString ) {
        monthString = monthString.toLowerCase();
        if ( monthString.startsWith("jan") ) return Calendar.JANUARY;
        if ( monthString.startsWith("feb")) return Calendar.FEBRUARY;
        if ( monthString.startsWith("mar")) return Calendar.MARCH;
        if ( monthString.startsWith("apr") ) return Calendar.APRIL;
        if ( monthString.startsWith("may") ) return Calendar.MAY;
        if ( monthString.startsWith("jun") ) return Calendar.JUNE;
        if ( monthString.startsWith("jul") ) return Calendar.JULY;
        if ( monthString.startsWith("aug") ) return Calendar.AUGUST;
        if ( monthString.startsWith("sep") ) return Calendar.SEPTEMBER;
        if ( monthString.startsWith("oct") ) return Calendar.OCTOBER;
        if ( monthString.startsWith("nov") ) return Calendar.NOVEMBER;
        if ( monthString.startsWith("dec") ) return Calendar.DECEMBER;
        return -1;
    }

    /**
     * The long division truncates toward zero before Math.round sees it, so 36 hours gives 1 day
     * and minus 36 hours gives -1; the other difference methods behave the same at their own
     * units.
     */
    public static int daysDifference( long from, long to ) {
        return Math.round( (to-from) / MSEC_IN_DAY );
    }

    public static int hoursDifference( long from, long to ) {
        return Math.round( (to-from) / MSEC_IN_HOUR );
    }

    public static int minutesDifference( long from, long to ) {
        return Math.round( (to-from) / MSEC_IN_MINUTE );
    }

    public static int secondsDifference( long from, long to ) {
        return Math.round( (to-from) / MSEC_IN_SECOND );
    }
    
    public static class SortByTime implements Comparator<TimedObject> {
        public final boolean ascending;

        public SortByTime( boolean asc ) {
            ascending = asc;
        }

        public int compare( TimedObject oo1, TimedObject oo2 ) {
            // The ascending flag chooses between ascending and descending order.
            if ( oo1.getTime() > oo2.getTime() ) return ascending ? 1 : -1;
            if ( oo2.getTime() > oo1.getTime() ) return ascending ? -1 : 1;
            return 0;
        }
    }

    /**
     * Groups records into buckets of periodMinutes aligned to the hour and expects them in time
     * order. With 4 intervals per hour, records at 10:02 and 10:07 fill the bucket ending 10:15; a
     * record at 10:16 moves the cutoff to 10:30, moves both earlier records into lastList and
     * makes push return true, and returnList then gives the 10:00 start.
     */
    public static class TimedObjectMinuteAggregator {
        private long currentCutoffTime = -1L;
        private long lastCutoffTime;
        private final ArrayList<TimedObject> lastList = new ArrayList<TimedObject>();
        private final ArrayList<TimedObject> currentList = new ArrayList<TimedObject>();
        private final int periodMinutes;
        
        
        /**
         * Integer division: 4 gives 15 minutes, and 0 throws ArithmeticException.
         */
        public TimedObjectMinuteAggregator( int intervalsPerHour ) {
            periodMinutes = 60 / intervalsPerHour;
        }
        
        /**
         * Keeps the old cutoff as the end of the bucket being closed, then sets the new cutoff to
         * the end of the bucket that holds latestRecord: minute 37 with 15-minute buckets floors
         * to 30, so the cutoff is :45.
         */
        private void updateCutoffTime( final long latestRecord )  {
            lastCutoffTime = currentCutoffTime;
            GregorianCalendar gc = newCalendar( latestRecord );
            int latestMinute = gc.get( Calendar.MINUTE );
            int period = latestMinute / periodMinutes;
            GregorianCalendar gcFloor = newCalendar( gc.get( Calendar.YEAR ), 
                                                              gc.get( Calendar.MONTH ), 
                                                              gc.get( Calendar.DAY_OF_MONTH ), 
                                                              gc.get( Calendar.HOUR_OF_DAY ), 
                                                              period * periodMinutes, 
                                                              0, 
                                                              0 );
            currentCutoffTime = gcFloor.getTimeInMillis() + (periodMinutes * 60 * 1000);
        }
        
        /**
         * The first record always passes the check because currentCutoffTime starts at -1. A
         * record earlier than the cutoff, even one from an older bucket, simply joins the current
         * list.
         */
        public boolean push( final TimedObject rec ) {
            try {
                if ( rec.getTime() < currentCutoffTime ) {
                    return false;
                }
                updateCutoffTime( rec.getTime() );
                lastList.clear();
                lastList.addAll( currentList );
                currentList.clear();
                return lastList.size() > 0;
            } finally {
                // Runs on every path, so the record that opens a new bucket becomes the first
                // entry of the fresh currentList and not of the bucket being closed.
                currentList.add( rec );
            }
         }
        
        /**
         * Appends the last closed bucket without clearing it; the returned value is that bucket's
         * start, which is its end minus one period.
         */
        public long returnList( List<TimedObject> result ) {
            result.addAll( lastList );
            return lastCutoffTime - (periodMinutes * 60 * 1000);
        }
    }
    
    /**
     * Treats msecs as a duration: each whole day adds 24 hours and the rest is read from calendar
     * fields, so 90,061,000 ms (1 d 1 h 1 m 1 s) gives hour 25, minute 1 and second 1 when that
     * calendar's zone has zero offset.
     */
    public static TimeElements runTime( long msecs ) {
        int days = msecs > MSEC_IN_DAY ? 
                (int)Math.floor( msecs / (double)MSEC_IN_DAY ) : 0;
        GregorianCalendar gc = newCalendar( msecs );
        TimeElements result = new TimeElements();
        result.hour = gc.get( Calendar.HOUR_OF_DAY ) + (days * 24);
        result.minute = gc.get( Calendar.MINUTE );
        result.second = gc.get( Calendar.SECOND );
        result.millisecond = gc.get( Calendar.MILLISECOND );
        return result;
    }



    /**
     * Sets both shared values together; they are static, so the new offset and zone apply to every
     * later caller in the JVM.
     */
    public static void setOffset(long msecs, TimeZone localTime) {
        OFFSET = msecs;
        LOCAL_TIME_ZONE = localTime;
    }

    /**
     * Offset of LOCAL_TIME_ZONE at the given instant, so it includes daylight saving where that
     * zone observes it.
     */
    public static long getOffsetFromLocal(long time) {
        return LOCAL_TIME_ZONE != null ? LOCAL_TIME_ZONE.getOffset(time) : 0;
    }

    public static long getOffset() {
        return OFFSET;
    }

    /**
     * With addOffset true the stored OFFSET is added; currentYear, currentMonth and getYMD_HMS all
     * use this shifted clock.
     */
    public static long now( boolean addOffset ) {
        return System.currentTimeMillis() + ( addOffset ? OFFSET : 0 );
    }

    public static int currentYear() {
        return getFromCalendar( now(true),  Calendar.YEAR );
    }

    public static int currentMonth() {
        return getFromCalendar( now(true), Calendar.MONTH );
    }

    /**
     * Shifts the offset clock by the given number of days, then keeps only the date, so the
     * result's time fields are 0.
     */
    public static DateTimeElements getYMD_HMS( int days ) {
        GregorianCalendar gc = newCalendar( now( true ) );
        gc.add( Calendar.DATE, days );
        return DateTimeElements.createYMD( gc );
    }

    private static int getFromCalendar( long time, int calendarValue ) {
        return newCalendar( time ).get(calendarValue );
    }

    public static int getYear( long time ) {
        return getFromCalendar( time,  Calendar.YEAR );
    }

    public static int getMonth( long time ) {
        return getFromCalendar( time, Calendar.MONTH );
    }

    public static int getMinute( long time ) {
        return getFromCalendar( time, Calendar.MINUTE );
    }

    public static int getSecond( long time ) {
        return getFromCalendar( time,  Calendar.SECOND );
    }

    public static int getDayOfWeek( long time ) {
        return getFromCalendar( time, Calendar.DAY_OF_WEEK );
    }

    public static int getDayOfMonth( long time ) {
        return getFromCalendar( time, Calendar.DAY_OF_MONTH );
    }

    public static int getDayOfYear( long time ) {
        return getFromCalendar( time, Calendar.DAY_OF_YEAR );
    }

    /**
     * Returns 365 or 366, the calendar's largest day of the year for that year.
     */
    public static int daysInYear( long time )  {
        GregorianCalendar gc = newCalendar( time );
        return gc.getActualMaximum(Calendar.DAY_OF_YEAR);
    }

    public static int getHour( long time ) {
        return getFromCalendar( time,  Calendar.HOUR_OF_DAY );
    }

    /**
     * Two-digit years pivot at 85: 86 to 99 become 1986 to 1999, 0 to 85 become 2000 to 2085, and
     * anything above 1900 passes through.
     */
    public static int fixY2K( int year2D ) {
        if ( year2D > 1900 ) return year2D;
        if ( year2D > 85 ) return ( 1900 + year2D );

        return ( 2000 + year2D );
    }

    /**
     * Turns a four-digit year into display text: 2005 gives 05, 2015 gives 15, and 1999 gives 99.
     */
    public static String thunkY2K( int year4D ) {
        if ( year4D > 1999 ) {
            StringBuilder sb = new StringBuilder();
            if ( year4D < 2010 ) sb.append("0");
            sb.append( Integer.toString( year4D - 2000 ) );
            return sb.toString();
        } else {
            return Integer.toString( year4D - 1900 );
        }
    }

    /**
     * Decodes a packed DOS date word: bits 9 to 15 hold years since 1980, bits 5 to 8 the month
     * counted from 1, and bits 0 to 4 the day. 0x2821 gives year offset 20, month 1 and day 1; the
     * month is shifted to zero-based before the calendar is built at midnight.
     */
    public static long fromDosDate( int value ) {
        return newCalendar(
                ((value & 0xfe00) >> 9) + 1980,
                ((value & 0x1e0) >> 5) - 1,
                value & 0x1f ).getTimeInMillis();
    }

    /**
     * Decodes a packed DOS time word onto the given day: bits 11 to 15 hold the hour, bits 5 to 10
     * the minute and bits 0 to 4 the seconds halved, so only even seconds occur. 0x7A0F gives
     * 15:16:30, and the milliseconds of date are left unchanged.
     */
    public static long fromDosTime( long date, int time ) {
        int hour = (time & 0xf800) >> 11;
        int minute = (time & 0x7e0) >> 5;
        int second = ( time & 0x1f ) * 2;
        GregorianCalendar gc = newCalendar( date );
        gc.set( Calendar.HOUR_OF_DAY, hour );
        gc.set( Calendar.MINUTE, minute );
        gc.set( Calendar.SECOND, second );
        return gc.getTimeInMillis();
    }

    /**
     * Decodes the date word first, giving midnight, and then overlays hour, minute and second from
     * the time word.
     */
    public static long fromDosDateTime( int date, int time ) {
        return newCalendar(
               fromDosTime( fromDosDate( date ), time ) ).getTimeInMillis();
    }

    /**
     * Both instants are cut to midnight in the calendar's zone and then compared, so 23:59 and
     * 00:01 on the next day count as different days although they are two minutes apart.
     */
    public static boolean areSameDay( long date1, long date2 ) {
        GregorianCalendar gc1 = newCalendar( date1 );
        GregorianCalendar gc2 = newCalendar( date2 );
        return resetMidnight( gc1 ) == resetMidnight( gc2 );
    }

    /**
     * Clears minutes and everything finer, so 10:00 and 10:59 match while 10:59 and 11:00 differ.
     */
    public static boolean areSameHour( long date1, long date2 ) {
        GregorianCalendar gc1 = newCalendar( date1 );
        GregorianCalendar gc2 = newCalendar( date2 );
        return resetHour( gc1 ) == resetHour( gc2 );
    }

    /**
     * Normalizes a range to whole days and rejects it when the span is longer than maxDays.
     */
    public static class DateBoundaryTrim {
        public final long from;
        public final long to;
        public final int days;

        /**
         * Both ends move back to their own midnight before counting, so 23:00 on one day to 01:00
         * three days later counts 3 days; with maxDays 2 this throws, while a span equal to
         * maxDays is accepted.
         */
        public DateBoundaryTrim(long _from, long _to, int maxDays) throws Exception {
            GregorianCalendar gcFrom = newCalendar( _from );
            resetMidnight( gcFrom );
            GregorianCalendar gcTo = newCalendar( _to );
            resetMidnight( gcTo );
            this.from = gcFrom.getTimeInMillis();
            this.to = gcTo.getTimeInMillis();
            days = daysDifference( from, to );
            if ( days > maxDays ) throw new Exception( "Too much data. Maximum is " + maxDays + " : " + days );

        }

    }
}
