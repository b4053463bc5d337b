/*
 * Holds one release entry of version, build, module, description and date, and orders entries by
 * build number, highest first.
 */
package com.wellalin.traffic;

public class WimnetChangeLogItem implements Comparable<WimnetChangeLogItem>
{
    private int build;
    private String module;
    private String description;
    private long date;
    private double version;

    public int getBuild()
    {
        return build;
    }

    public void setBuild(int value)
    {
        build = value;
    }

    public String getModule()
    {
        return module;
    }

    public void setModule(String value)
    {
        module = value;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String value)
    {
        description = value;
    }

    public long getDate()
    {
        return date;
    }

    public void setDate(long value)
    {
        date = value;
    }

    public double getVersion()
    {
        return version;
    }

    public void setVersion(double value)
    {
        version = value;
    }

    public int compareTo(WimnetChangeLogItem to)
    {
        // Subtracts this build from the other's: comparing build 10 with build 12 gives 2, so
        // build 12 sorts ahead of 10.
        return to.build - build;
    }
}
