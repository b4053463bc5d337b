/*
 * Defines the per-channel axle-load quality statistics, each giving a pound and a kilogram value
 * from the same stats object and a display label. Only aaw reads different values per unit; the
 * other constants return the same number for both. setValue and getValue(Properties) store and
 * read these values under keys "kg.<constant>" or "lb.<constant>", for example "kg.aaw".
 */
package com.wellalin.traffic.qa.wim;

import solvedex.formats.reports.numeric.channel_count_agroupmass.KeyQCStats_ChannelX;

import java.text.DecimalFormat;
import java.util.Properties;

public enum WIMQCStatsEnum 
    {
    plltmin
	{
        @Override public Number getLb(KeyQCStats_ChannelX s) { return s.pctMin(); }
        @Override public Number getKg(KeyQCStats_ChannelX s) { return s.pctMin(); }
        // The labels hold HTML entities, so they render as < and > when placed in markup.
        @Override public String getName(boolean metricOrUSC) { return "% loads &lt; "+((metricOrUSC)?"2.5 tonnes":"5 kips"); }
	}
    ,plgtmax
	{
        @Override public Number getLb(KeyQCStats_ChannelX s) { return s.pctMax(); }
        @Override public Number getKg(KeyQCStats_ChannelX s) { return s.pctMax(); }
        @Override public String getName(boolean metricOrUSC) { return "% loads &gt; "+((metricOrUSC)?"10 tonnes":"20 kips"); }
	}
    ,plb
	{
        @Override public Number getLb(KeyQCStats_ChannelX s) { return s.getPeakLoadBin(); }
        @Override public Number getKg(KeyQCStats_ChannelX s) { return s.getPeakLoadBin(); }
        @Override public String getName(boolean metricOrUSC) { return "Peak load bin"; }
	}
    ,plap
	{
        @Override public Number getLb(KeyQCStats_ChannelX s) { return s.getPeakLoadPct(); }
        @Override public Number getKg(KeyQCStats_ChannelX s) { return s.getPeakLoadPct(); }
        @Override public String getName(boolean metricOrUSC) { return "Pct of loads at peak"; }
	}
    ,aaw
	{
        @Override public Number getLb(KeyQCStats_ChannelX s) { return s.averageLb(); }
        @Override public Number getKg(KeyQCStats_ChannelX s) { return s.averageKg(); }
        @Override public String getName(boolean metricOrUSC) { return "Average axle weight"; }
	}
    ;
    abstract public Number getLb(KeyQCStats_ChannelX s);
    abstract public Number getKg(KeyQCStats_ChannelX s);
    abstract public String getName(boolean metricOrUSC);
    public final Number getValue(KeyQCStats_ChannelX s,boolean metricOrUSC)
	{ return (metricOrUSC)?(getKg(s)):(getLb(s)); }
    public String getValue(Properties props,boolean metricOrUSC)
	{ String prefix=(metricOrUSC)?"kg":"lb"; return props.getProperty(prefix+"."+name()); }
    public void setValue(KeyQCStats_ChannelX s,boolean metricOrUSC,DecimalFormat df3,Properties result)
	{
	String prefix=(metricOrUSC)?"kg.":"lb.";
	Number n=getValue(s,metricOrUSC);
	// Integer values are written unchanged; any other Number goes through the caller's formatter,
	// so a Double average is written with df3's precision.
	if (n instanceof Integer) result.setProperty(prefix+name(),n.toString());
	else result.setProperty(prefix+name(),df3.format(n.doubleValue()));
	}
    }
