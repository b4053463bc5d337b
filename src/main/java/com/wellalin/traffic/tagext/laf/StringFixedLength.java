/*
 * Static helpers that cut strings to a maximum length or lay values out in fixed-width columns for
 * plain-text output.
 */
package com.wellalin.traffic.tagext.laf;

public class StringFixedLength
{
    /**
     * Cuts s to maxlength characters and, when ellipsis is set, adds '...', so 'abcdef' with 3
     * gives 'abc...', six characters long. Null or short strings come back unchanged.
     */
    public static String truncate(final String s, final int maxlength, final boolean ellipsis)
    {
        if (s != null && s.length() > maxlength)
        {
            StringBuilder result = new StringBuilder(s.substring(0, maxlength));
            if (ellipsis)
            {
                result.append("...");
            }
            return result.toString();
        }
        return s;
    }

    /**
     * Pads or cuts each field to length[f], treating null as empty, and puts the delimiter between
     * fields unless it is char 0. For example, ['ab', null] with widths [4, 3] and ';' gives 'ab
     * ;   '. length needs at least as many entries as fields.
     */
    public static String columnate(Object[] fields, int[] length, char delimiterChar)
    {
        int length_sum = 0;
        for (int _len : length)
        {
            length_sum += _len;
        }

        StringBuilder result = new StringBuilder(length_sum);

        for (int f = 0; f < fields.length; f++)
        {
            if (delimiterChar > 0 && f > 0)
            {
                result.append(delimiterChar);
            }
            result.append(padRight((fields[f] != null) ? fields[f].toString() : "", length[f]));
        }
        return result.toString();
    }

    private static String padRight(String s, int length)
    {
        if (s.length() > length)
        {
            return s.substring(0, length);
        }
        if (s.length() == length)
        {
            return s;
        }
        StringBuilder result = new StringBuilder(length);
        result.append(s);

        for (int i = s.length(); i < length; i++)
        {
            result.append(' ');
        }
        return result.toString();
    }
}
