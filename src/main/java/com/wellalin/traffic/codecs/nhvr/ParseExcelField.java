/*
 * Small converters from text to numbers, flags, coordinates and timestamps, used to parse
 * spreadsheet-export columns. Each converter is a stateless nested class, and one shared instance
 * of each is exposed through a public field, so row mappers call for example
 * parse.asInt.applyAsInt(text). Most of them turn an empty string into 0 instead of throwing.
 * ParseInt, ParseLong, ParseDouble and ParseDateTime call length() first, so null throws there,
 * while ParseBoolean returns false for null.
 */
package com.wellalin.traffic.codecs.nhvr;

import solvedex.traffic.formats.RawFmtUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;
import java.util.function.ToIntFunction;
import java.util.function.ToLongFunction;

public class ParseExcelField
{
    public final ToLongFunction<String> asLong        = new ParseLong();
    /**
     * Typed as ParseDateTime2 rather than ToLongFunction so callers can reach its three-argument
     * overload, because the one-argument form always returns 0.
     */
    public final ParseDateTime2         asDateTime2   = new ParseDateTime2();
    public final ToIntFunction<String>  asInt         = new ParseInt();
    public final ToDoubleFunction<String> asDouble    = new ParseDouble();
    public final Predicate<String>        asBoolean   = new ParseBoolean();
    public final ToLongFunction<String> asDateTime    = new ParseDateTime();
    public final ToDoubleFunction<String> asDegrees   = new ParseDegrees();

    public static class ParseInt implements ToIntFunction<String>
    {
        @Override
        public int applyAsInt(String v)
        {
            if(v.length()==0) return 0;
            // Lower-casing first makes both x and X become 0, so "1X5" parses as 105; any other
            // non-numeric character still makes parseInt throw.
            v = v.toLowerCase().replace('x','0');
            return Integer.parseInt(v);
        }
    }
    public static class ParseLong implements ToLongFunction<String>
    {
        @Override
        public long applyAsLong(String v)
        {
            if(v.length()>0) return Long.parseLong(v);
            return 0;
        }
    }
    public static class ParseDouble implements ToDoubleFunction<String>
    {
        @Override
        public double applyAsDouble(String v)
        {
            if(v.length()>0) return Double.parseDouble(v);
            return 0;
        }
    }

    public static class ParseDegrees implements ToDoubleFunction<String>
    {
        @Override
        public double applyAsDouble(String v)
        {
            // degrees.minutes.seconds
            double[] deg_min_sec = RawFmtUtils.splitDouble(v,'.');
            // An empty split gives 0.0, but the lines below read indices 1 and 2, so fewer than
            // three parts throws ArrayIndexOutOfBoundsException.
            if(deg_min_sec.length==0) return 0.0;
            final boolean isPos = deg_min_sec[0] > 0.0;

            // The sign comes from the degrees part alone and is applied to the whole sum:
            // components -37, 30, 0 give -(37 + 0.5 + 0) = -37.5.
            final double result = Math.abs(deg_min_sec[0]) + deg_min_sec[1] / 60.0 + deg_min_sec[2] / 3600.0;
            return isPos ? result : -result;
        }
    }
    public static class ParseBoolean implements Predicate<String>
    {
        public boolean test(String v)
        {
            if(v==null)       return false;
            if(v.length()==0) return false;
            // Only the first character counts and the test is case-sensitive: "Yes" is true, while
            // "yes", "N" and any other text are false.
            if(v.charAt(0)=='N') return false;
            if(v.charAt(0)=='Y') return true;
            return false;
        }
    }

    public static class ParseDateTime2 implements ToLongFunction<String>
    {
        @Override
        public long applyAsLong(String value)
        {
            // The single-string form always yields 0, so timestamps must go through the date, hour
            // and minute-second overload.
            return 0;
        }

        public long applyAsLong(String date, int hour, String min_secStr)
        {
            // date is read as day, month, year (dmy[0], dmy[1], dmy[2]) and min_secStr as
            // minutes:seconds.fraction; if the fraction part is missing, minsecStr[1] throws.
            int[] dmy = RawFmtUtils.splitInt(date,'/');
            String[] minsecStr  = RawFmtUtils.split(min_secStr,'.');
            int[]    min_sec = RawFmtUtils.splitInt(minsecStr[0],':');
            int msecs = Integer.parseInt(minsecStr[1].trim());
            // A fraction above 1000 is divided by 1000, so 123456 becomes 123 before it is set as
            // milliseconds.
            if(msecs>1000) msecs=msecs/1000;

            // Calendar months are zero-based, hence dmy[1]-1: "05/03/2020" gives month index 2,
            // which is March.
            GregorianCalendar gc = RawFmtUtils.newGregorianCalendar(dmy[2], dmy[1]-1, dmy[0], hour);
            gc.set(Calendar.MINUTE, min_sec[0]);
            gc.set(Calendar.SECOND, min_sec[1]);
            gc.set(Calendar.MILLISECOND, msecs);
            return gc.getTimeInMillis();
        }
    }

    public static class ParseDateTime implements ToLongFunction<String>
    {
        @Override
        public long applyAsLong(String value)
        {
            // Strings shorter than 10 characters, including the empty string, map to 0 and are not
            // handed to the parser.
            if(value.length() < 10) return 0;
            return RawFmtUtils.parseUniversalDateTime23(value);
        }
    }

}
