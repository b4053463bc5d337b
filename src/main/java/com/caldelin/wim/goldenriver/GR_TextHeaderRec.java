/*
 * Holds the values read from a site header: plain text fields, the channel list with a heading
 * code per channel, bin boundary arrays and the interval-spec sequence. GR_HEADER_FIELD constants
 * fill it tag by tag, and later tags rely on earlier ones, since headings and the sequence feed
 * CHANNELS and LENBINS. setSequence also turns on the hasSpeedinfo-style flags, and the apply
 * methods check those flags and the bin arrays before copying bin layouts into tally definitions.
 * toStation builds a station from the site, road, channel count and classification name.
 */
package com.caldelin.wim.goldenriver;

import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.WimnetTally;

import solvedex.traffic.formats.ChannelDirEnum;
import solvedex.traffic.formats.ClassifiedLengthDef;
import solvedex.traffic.formats.ClassifiedSpeedDef;
import solvedex.traffic.formats.ClassifiedVehTypeDef;
import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.StationLabelElementField;
import solvedex.traffic.formats.StationLabels;
import solvedex.traffic.formats.WKClassificationSystemName;

import java.util.ArrayList;
import java.util.List;

/** Contains the header information about the traffic monitoring site.
 */
public class GR_TextHeaderRec
{
      /**
       * Compared case-sensitively in setClassificationsystem, while toStation compares the same
       * names ignoring case.
       */
      public static final String CLASS_EURO6 = "EUR6";
      public static final String CLASS_IXDALIN94 = "AUST13";
      
    private String format;
    private String formatter;
    public String getFormat()
    {
        return format;
    }
    public void setFormat(String newFormat)
    {
        format = newFormat;
    }
    /** The piece of software which originally wrote this file out.
     */
    public void setFormatter(String newFormatter)
    {
        this.formatter = newFormatter;
    }
    public String getFormatter()
    {
        return formatter;
    }
    
    private String instrument;
    public void setInstrument(String newInstrument)
    {
        instrument = newInstrument;
    }
    public String getInstrument()
    {
        return instrument;
    }
    
    private String instrumentSerial;
    public void setInstrumentSerial(String value) 
    {
        instrumentSerial = value;
    }
    
    public String getInstrumentSerial()
    {
        return instrumentSerial;
    }

    private String instrumentRelease;
    public void setInstrumentRelease(String newInstrumentRelease)
    {
        instrumentRelease = newInstrumentRelease;
    }
    public String getInstrumentRelease()
    {
        return instrumentRelease;
    }

    private String site;
    public void setSite(String newSite)
    {
        site = newSite;
    }
    public String getSite()
    {
        return site;
    }
    
    private String location;
    public void setLocation(String newLocation)
    {
        location = newLocation;
    }
    public String getLocation()
    {
        return location;
    }

    /** Start of recording, as HH:mm dd/MM/yy. */
    public String startrec;
    /** End of recording, as HH:mm dd/MM/yy. */
    public String stoprec;
    
    private int[]sequence;
    public int interval;                  
    public String dateForm;
    public String units;
    public String peakInt;
    public String peakTime;
    public String sensors;
    public String battery;
    /**
     * Direction texts from the text form of HEADINGS, looked up by channel position when CHANNELS
     * is parsed; kept apart from the channel list.
     */
    protected String[] directionCodes;
    
    /**
     * Order of addition sets the order of getChannelIDs and getHeadings; nothing stops the same
     * channel being added twice.
     */
    private final List<ChannelHeading> channels = new ArrayList<ChannelHeading>();
    
    public static class ChannelHeading
    {
      public int    channel; 
      int    heading;
      String name;
      
      public ChannelDirEnum getDir()
      {
          return ChannelDirEnum.fromCode(heading);
      }

      public int getDirectionCode()
      {
          return heading;
      }
      
      /**
       * Turns the odd codes from getHeadingCode back into two-letter text; -1 and any other code
       * give "??".
       */
      public String headingAsString()
      {
          switch (this.heading)
          {
              case 1: return "NB";  
              case 3: return "EB";
              case 5: return "SB";
              case 7: return "WB";
              default: return "??";
          }
      }
      
      public static int getHeadingCode(String dir)
      {
          // Only the first character counts and case matters: "NB" and "N" both give 1, "nb" gives
          // -1, and an empty string throws StringIndexOutOfBoundsException.
          int c = (int) dir.charAt(0);
          switch(c)
          {
              case 'N': return 1;
              case 'E': return 3;
              case 'S': return 5;
              case 'W': return 7;
              default : return -1;
          }
      }

    }

    private double[] speedbins;
    private double[] lengthbinsM;
    private int[]timebins;
    
    // Set by setSequence when the matching data type appears in the sequence:
    private boolean classificationinfo = false;
    private boolean directioninfo      = false;
    private boolean speedinfo          = false;
    private boolean lengthinfo         = false;
    private boolean countinfo          = false;
    private boolean headwayinfo        = false;
    
    private String headerline;
    
    private String classificationsystem;
    /**
     * Stays 12 until setClassificationsystem gets one of the two known names.
     */
    private int numberofclasses = 12;
    
    public String fileName;
    public String gridRef;
    
    public GR_TextHeaderRec()
    {
    }
    
    /** Parses startrec using the pattern HH:mm dd/MM/yy. */
    public long getStartRec() throws Exception
    {
        // getTime gives milliseconds since the epoch; text that doesn't fit the pattern makes
        // parse throw.
        return RawFmtUtils.simpleDateFormat("HH:mm dd/MM/yy").parse(startrec).getTime();
    }
    public long getStopRec() throws Exception
    {
        return RawFmtUtils.simpleDateFormat("HH:mm dd/MM/yy").parse(stoprec).getTime();
    }
    

    public ChannelHeading addChannel(int ch, String directionCode)
    {
        // Keeps the original text as the channel name next to the code from its first letter;
        // unknown letters are stored as heading -1.
        int code = ChannelHeading.getHeadingCode(directionCode);
        ChannelHeading result = addChannel(ch, code);
        result.name = directionCode;
        return result;
    }

    public ChannelHeading addChannel(int ch, int directionCode)
    {
        // Always adds a new entry; the returned object lets the caller set more on it, as the
        // string overload does for name.
        ChannelHeading chH = new ChannelHeading();
        chH.channel = ch;
        chH.heading = directionCode;
        channels.add(chH);
        return chH;
    }
    
    public Iterable<ChannelHeading> getChannels()
    {
        return channels;
    }
    
    public int[] getChannelIDs()
    {
        int result[] = new int[channels.size()];
        for (int i=0; i<channels.size(); i++)
        {
            result[i] = channels.get(i).channel;
        }
        return result;
    }
    
    public String[] getHeadings()
    {
        String[] result = new String[channels.size()];
        for (int i=0; i<channels.size(); i++)
        {
            result[i] = channels.get(i).headingAsString();
        }
        return result;
    }


    public void setSpeedbins(double[] value)
    {
        speedbins = value;
    }
    
    public double[] getSpeedbins()
    {
        return speedbins;
    }
    
    public void setLengthbinsM(double[] value)
    {
        lengthbinsM = value;
    }
    
    public double[] getLengthbinsM()
    {
        return lengthbinsM;
    }
    
    
    public void setTimebins(int[] value)
    {
        timebins = value;
    }
    
    public int[] getTimebins()
    {
        return timebins;
    }
    
    
    /**
     * Each ID turns on its flags, and the combined IDs turn on two. Flags are never cleared, so a
     * later call, such as the one from LENBINS, keeps flags set earlier. The array is kept, not
     * copied.
     */
    public void setSequence(int[] value)
    {
        for (int i=0; i<value.length; i++)
        {
            if (value[i]==MarksmanHeaderDataType.CLS.INTSPEC_ID)
                    this.classificationinfo = true;
            if (value[i]==MarksmanHeaderDataType.DRN.INTSPEC_ID)
                    this.directioninfo = true;
            if (value[i]==MarksmanHeaderDataType.SPD.INTSPEC_ID)
                    this.speedinfo = true;
            if (value[i]==MarksmanHeaderDataType.CNT.INTSPEC_ID)
                    this.countinfo = true;
            if (value[i]==MarksmanHeaderDataType.HWY.INTSPEC_ID)
                    this.headwayinfo = true;
            if (value[i]==MarksmanHeaderDataType.CLS_MULT_DRN.INTSPEC_ID)
            {
                    this.classificationinfo = true;
                    this.directioninfo = true;
            }
            if (value[i]==MarksmanHeaderDataType.SPD_MULT_LEN.INTSPEC_ID)
            {
                    this.speedinfo = true;
                    this.lengthinfo = true;
            }
        }        
        sequence = value;
    }
    public int[] getSequence()
    {
        return sequence;
    }
    
    public boolean hasClassificationinfo()
    {
        return classificationinfo;
    }
    
    public boolean hasDirectioninfo()
    {
        return directioninfo;
    }    
    public boolean hasSpeedinfo()
    {
        return speedinfo;
    }    
    public boolean hasLengthinfo()
    {
        return lengthinfo;
    }    
    public boolean hasCountinfo()
    {
        return countinfo;
    }    
    public boolean hasHeadwayinfo()
    {
        return headwayinfo;
    }    


/**
 * Sets the classification system name; EUR6 gives 6 classes, AUST13 gives 13,
 * anything else keeps the current number of classes.
 */
    public void setClassificationsystem(String newClassificationsystem)
    {
        this.classificationsystem = newClassificationsystem;
        // equals is case-sensitive here, so "eur6" leaves the class count unchanged.
        if (classificationsystem.equals(CLASS_EURO6))
                      numberofclasses = 6; //EUR6
        else if (classificationsystem.equals(CLASS_IXDALIN94))
                      numberofclasses = 13; //AUST13
    }
    
    public String getClassificationsystem()
    {
        return classificationsystem;
    }

    public void setHeaderline(String newHeaderline)
    {
        this.headerline = newHeaderline;
    }

    public String getHeaderline()
    {
        return headerline;
    }
    
    public int getNumberofclasses()
    {
        return numberofclasses;
    }
    
    public TrafficMonitoringStation toStation()
    {
        // One station slot per channel added so far, so channels must be parsed first.
        TrafficMonitoringStation result = new TrafficMonitoringStation(getChannelIDs().length);
        result.setClientID(getSite());
        result.setRoad(getLocation());
        // Only the two known system names set a classifier; any other name leaves it unset.
        if (getClassificationsystem().equalsIgnoreCase("AUST13"))
        {
            result.setVehicleClassifier("ixdalin94");
        }
        else if (getClassificationsystem().equalsIgnoreCase("EUR6"))
        {
            result.setVehicleClassifier("euro6");
        }
        
        return result;
    }
    
    public boolean applySpeedBins(WimnetTally target)
    {
        // Needs the speed flag from setSequence and at least three bin values.
        if (!speedinfo) return false;
        if (this.speedbins==null) return false;
        if (speedbins.length<3) return false;
        // Treats the bins as evenly spaced: {0, 10, 20, 30} gives count 4, width 20-10 = 10 and
        // first edge 10.
        target.setSpeedProperties(speedbins.length, speedbins[2]-speedbins[1], speedbins[1]);
        return true;
    }
    
        public boolean applySpeedBins(ClassifiedSpeedDef TS)
        {
            if (!speedinfo) return false;
            if (this.speedbins==null) return false;
            if (speedbins.length<3) return false;
            // Same derivation as the WimnetTally overload, with a null name passed to setFrom.
            TS.setFrom(null, speedbins.length, speedbins[2]-speedbins[1], speedbins[1]);
            return true;
        }

    public boolean applyLengthBins(WimnetTally target)
    {
        if (!lengthinfo) return false;
        if (this.lengthbinsM==null) return false;
        if (lengthbinsM.length<2) return false;
        // Stores the bin count, one less than the boundary count, so 5 boundaries give 4 bins here,
        // as in applyLengthBinsAsClass.
        target.getLengthTallies().setNumberOfBins(lengthbinsM.length-1);
        return true;
    }
    
    private String[] toLengthBinCols ()
    {
        // One slot per boundary, but labels start at index 1, so slot 0 stays null: {0.0, 5.2,
        // 11.0} gives [null, "0.0 to 5.2", "5.2 to 11.0"].
        final String[] cols = new String[lengthbinsM.length];
        for (int i=1;i<cols.length; i++)
        {
            cols[i] = Double.toString(lengthbinsM[i-1]) + " to " + Double.toString(lengthbinsM[i]);
        }
        return cols;
    }
    
    public boolean applyLengthBins(ClassifiedLengthDef TL, StationLabels SL)
    {
        if (!lengthinfo) return false;
        if (this.lengthbinsM==null) return false;
        if (lengthbinsM.length<2) return false;
        // Hands over the metre boundaries themselves rather than a bin count.
        TL.setFrom(null, getLengthbinsM());
        return true;
    }
    
    /** Converts the values assuming they are length bins in meters,
        to class bins for simplicity of treating the results as one
        dimension with named bins. */
    public boolean applyLengthBinsAsClass(ClassifiedVehTypeDef TC, StationLabels SL)
    {
        if (!lengthinfo) return false;
        if (this.lengthbinsM==null) return false;
        if (lengthbinsM.length<2) return false;
        int bins = this.lengthbinsM.length;
        String name = null;
        // Five boundaries are taken as the four-bin Ixdalin scheme.
        if (bins == 5)   name = WKClassificationSystemName._ixdalin4bin.getName();
        // The class count is one less than the boundary count; the name stays null except in the
        // five-boundary case.
        TC.setAll(name, lengthbinsM.length-1, 0);
        // Class labels come from toLengthBinCols, so the first label slot is null.
        StationLabelElementField.TC.setLabels(SL, toLengthBinCols());
        return true;
    }
    
    
}
