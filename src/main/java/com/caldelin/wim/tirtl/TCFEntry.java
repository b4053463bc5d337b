/*
 * Holds one name/value pair from a .tcf bracket as strings behind the Map.Entry interface. Helpers
 * compare keys ignoring case and read the value as text or as an int.
 */
package com.caldelin.wim.tirtl;

import java.util.Map;

/**
 * A name/value entry of a TCF file.
 */
class TCFEntry implements Map.Entry
{
    private String key;
    private String value;

    public TCFEntry(String n, String v)
    {
        key = n;
        value = v;
    }

    public Object getKey()
    {
        return key;
    }

    /**
     * Two null keys count as equal and a single null never matches. Otherwise case is ignored, so
     * "Name" matches "name".
     */
    public boolean keyEquals(String anotherKey)
    {
        if (key == null && anotherKey == null)
        {
            return true;
        }
        if (key == null || anotherKey == null)
        {
            return false;
        }
        return key.equalsIgnoreCase(anotherKey);
    }

    public Object getValue()
    {
        return value;
    }

    public Object setValue(Object v)
    {
        Object result = value;
        // Whatever object is passed in is stored as its string form.
        value = v.toString();
        return result;
    }

    public void setKey(Object value)
    {
        this.key = value.toString();
    }

    /**
     * The value "3" gives 3, while "3.5", blank text or a null value give defaultValue.
     */
    public int toInt(int defaultValue)
    {
        try
        {
            return Integer.parseInt(value.toString());
        }
        catch (Exception ex)
        {
            return defaultValue;
        }
    }

    /**
     * A null value makes toString throw, and the catch turns that into a null return.
     */
    public String toString()
    {
        try
        {
            return value.toString();
        }
        catch (Exception ex)
        {
            return null;
        }
    }
}
