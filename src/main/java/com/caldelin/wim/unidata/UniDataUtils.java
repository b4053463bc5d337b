/*
 * Shared formatting helpers for the UniData readers and writers: the two timestamp patterns and
 * right-aligned padding of fields.
 */
package com.caldelin.wim.unidata;

import com.wellalin.traffic.common.TimeUtils;

import java.text.SimpleDateFormat;

public class UniDataUtils
{
    public static SimpleDateFormat newByLaneSDF()
    {
        return TimeUtils.simpleDateFormat("dd/MM/yyyy HH:mm");
    }

    public static SimpleDateFormat newRegularSDF()
    {
        return TimeUtils.simpleDateFormat("yyMMdd HHmm");
    }

    private static String padding = "                                                  ";

    /**
     * Right-aligns value in padAmount characters, so "42" in 6 gives four spaces then 42; a value
     * longer than padAmount, or a width over 50 plus its length, makes substring throw.
     */
    public static String pad(String value, int padAmount)
    {
        return padding.substring(0, padAmount - value.length()) + value;
    }

    public static String flushRight(int value, int fieldWidth)
    {
        return flushRight(Integer.toString(value), fieldWidth);
    }

    /**
     * Unlike pad, this never throws on a long value: a negative pad amount adds no spaces, so
     * flushRight(12345, 4) returns "12345".
     */
    public static String flushRight(String v, int fieldWidth)
    {
        StringBuffer result = new StringBuffer();

        int padAmount = fieldWidth - v.length();

        for (int i = 0; i < padAmount; i++)
        {
            result.append(' ');
        }
        result.append(v);

        return result.toString();
    }
}
