/*
 * Maps one station's monthly quality-check outputs onto a directory tree,
 * root/STATIONID/DIRECTION_LANE/, and answers file locations and listings under it. Month-stamped
 * file names start with a year_month prefix, which lets clearMonth delete a whole month by prefix
 * and getAllMetrics find every month of one report by suffix. Station metadata goes to
 * station.properties through the text traffic encoder and is read back with the decoder. The
 * static methods scan the root for station directories and build one index per station to load its
 * station record.
 */
package com.wellalin.traffic.qa.wim;

import com.caldelin.wim.wellalin.WellalinPRNData;
import com.ixnovia.apputils.CopyUtils;

import solvedex.formats.io.RawTrafficDataFileTXTDecoder;
import solvedex.formats.io.RawTrafficDataFileTXTEncoder;
import solvedex.traffic.formats.ChannelData;
import solvedex.traffic.formats.ChannelDirEnum;
import solvedex.traffic.formats.ChannelLaneData;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.RawTrafficDataHeader;
import solvedex.traffic.formats.RawTrafficDataStation;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class MonthlyQCFileIndex 
    {
    private File stnDir;
    /**
     * Zero-pads the month to two digits, so month 3 gives "<year>_03" and month 11 gives
     * "<year>_11"; this makes every month prefix a fixed width.
     */
    private final String yr_mn_str(int year,int monthJanEq1)
        {
        String monthStr=monthJanEq1<10?("0"+monthJanEq1):Integer.toString(monthJanEq1);
        return year+"_"+monthStr;
        }
    public MonthlyQCFileIndex(File root,String stationID)
        {
        // The station ID is uppercased, so any letter case passed in resolves to the same
        // directory.
        stnDir=new File(root,stationID.toUpperCase());
        }
    public String getStationID() { return stnDir.getName(); }
    public File getRoot() { return stnDir.getParentFile(); }
    public static List<String> getAllStationIDs(File root)
        {
	ArrayList<String> result=new ArrayList<>();
        if (!root.exists()) return result;
        if (!root.isDirectory()) return result;
        // listFiles is only reached after the exists and isDirectory checks, so it does not return
        // null here.
        for (File sID:root.listFiles())
            {
            if (sID.isDirectory())
                result.add(sID.getName());
            }
	// Sorting gives a stable, alphabetical station order whatever order the file system lists
	// entries in.
	Collections.sort(result);
	return result;
        }
    public static List<RawTrafficDataStation> getAllStations(File root)
        {
	ArrayList<RawTrafficDataStation> result=new ArrayList<>();
	List<String> stationIDs=MonthlyQCFileIndex.getAllStationIDs(root);
	for (String stationID:stationIDs)
	    {
	    MonthlyQCFileIndex i=new MonthlyQCFileIndex(root,stationID);
	    result.add(i.getStation());
	    }
	return result;
        }
    public void storeChannelProperties(ChannelData SC) throws IOException
	{
	Properties p=new Properties();

	int locID=WellalinPRNData.getLocID(SC);
	p.setProperty("locid",Integer.toString(locID));
	File channelDir=getMonthlyChannelDir(SC.to1.getDir(),SC.to1.lane);
	File channelProps=new File(channelDir,"channel.properties");
	// getMonthlyChannelDir only creates the station directory, so the channel directory itself
	// must be created here before writing.
	channelProps.getParentFile().mkdirs();
	CopyUtils.storeProperties(p,channelProps,null);
	}
    public void storeStationProperties(RawTrafficDataStation S) throws Exception
	{
	File df=new File(stnDir,"station.properties");
	df.getParentFile().mkdirs();
	RawTrafficDataHeader header=new RawTrafficDataHeader();
	header.S.copyFrom(S);
	RawTrafficDataFileTXTEncoder.writeHeader(df,null,header);
	}
    private boolean setStationProperties(RawTrafficDataStation result)
	{
	File df=new File(stnDir,"station.properties");
	try
	    {
	    new RawTrafficDataFileTXTDecoder();
	    // Any read or parse failure, including a missing file, is caught below and reported as
	    // false, leaving the caller's station unchanged.
	    RawTrafficData rtd=RawTrafficDataFileTXTDecoder.loadFromFile(df,false);
	    result.copyFrom(rtd.header.S);
	    return true;
	    }
	catch (Exception e) { return false; }
	}
    public RawTrafficDataStation getStation()
        {
        RawTrafficDataStation result=new RawTrafficDataStation();
        // The load result is ignored: a station without a readable station.properties still comes
        // back with defaults.
        setStationProperties(result);
        // The station ID is set from the directory name after loading, so it overrides any ID
        // stored in the file.
        result.SI.set(stnDir.getName());
        return result;
        }
    public List<File> getAllMetrics(ChannelData SC,String reportID)
        {
        // Matches every file named "<year>_<month>.<reportID>.properties" as built by
        // getMonthlyMetrics, i.e. all months of one report for this channel.
        String suffix=reportID+".properties";
        File dir=getMonthlyChannelDir(SC.to1.getDir(),SC.to1.lane);
        ArrayList<File> result=new ArrayList<File>();
        if (!dir.exists()) return result;
        for (File f:dir.listFiles())
            {
            if (!f.getName().endsWith(suffix)) continue;
            result.add(f);
            }
        return result;
        }
    /**
     * Creates the directory d, not the returned file, so callers can write to the result right
     * away.
     */
    private File newFile(File d,String name)
	{
	File result=new File(d,name);
	d.mkdirs();
	return result;
	}
    private File getMonthlyChannelDir(ChannelDirEnum dir,ChannelLaneData ln)
        {
	// Directory name is the direction enum constant name, an underscore and the lane ID, all
	// uppercased.
	String n=dir.name()+"_"+ln.getId();
        return newFile(stnDir,n.toUpperCase());	
        }
    public File getMonthlyMetrics(ChannelDirEnum dir,ChannelLaneData ln,String reportID,int year,int monthJanEq1,String ext)
        {
	return newFile(getMonthlyChannelDir(dir,ln),yr_mn_str(year,monthJanEq1)+"."+reportID+"."+ext);
        }
    public File getMonthlyMetricsProps(ChannelData SC,String groupID,int year,int monthJanEq1)
        {
	return getMonthlyMetrics(SC.to1.getDir(),SC.to1.lane,groupID,year,monthJanEq1,"properties");
        }
    public void clearMonth(int year,int monthJanEq1)
        {
	if (!stnDir.exists()) return;
	String prefix=yr_mn_str(year,monthJanEq1);
	// Deletes prefix-matching files in the station directory and one level down (the channel
	// directories); deeper levels are not visited.
	for (File f1:stnDir.listFiles())
	    {
	    if (f1.isFile() && f1.getName().startsWith(prefix))
		f1.delete();
	    if (f1.isDirectory())
		{
		for (File f2:f1.listFiles())
		    {
		    if (f2.isFile() && f2.getName().startsWith(prefix))
			f2.delete();
		    }
		}
	    }
        }
    public List<File> getMonthlyMetricsProps(ChannelData SC,String groupID)
	{
	return getAllMetrics(SC,groupID);
	}
    public File getStationListJSON()
        {
	return newFile(getRoot(),"stations.json");
        }
    public File getAGroupMassHistogramTXT(String axleGroupType,int year,int monthJanEq1,boolean metricOrUSC)
	{
	// true selects kilograms, false pounds, matching the metricOrUSC flag used across this
	// package.
	String ext=(metricOrUSC)?".kg.txt":".lb.txt";
        //HACKALERT: not channel specific!!!!!!!!!!!!!!!!!!!!
	String fname=yr_mn_str(year,monthJanEq1)+".channel_count_"+axleGroupType+"mass";
	return newFile(stnDir,fname+ext);
	}
    public List<File> getAllAGroupMassHistogramTXT()
	{
	ArrayList<File> result=new ArrayList<>();
	return result;
	}
    }
