/*
 * Maps each named property of a section's annual statistics to code that reads it as display text,
 * reads it as a number, parses text back into the record and compares two segments by it. Each
 * constant overrides only the behaviour it needs and inherits the defaults in the enum body: no
 * traffic type, settable, a no-op setter, no numeric value, fixed units and a comparison that
 * ranks everything equal. Callers usually get the constants from the static filters, then call get
 * or asDouble to read and set or setWithUnits to write. The static helpers also join and split
 * pipe-separated source ID lists and sort segments by a chosen field.
 */
package com.wellalin.traffic.sectioncomp;

import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.HomogeneousTrafficSegment;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.ixnovia.io.StringTool;

import solvedex.gctraffic.segmentcomp.DFactor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Every constant must supply get, because it is abstract; the string passed to the constructor is
 * the description, and null there makes getDescription build one from the constant's name.
 */
public enum SegmentPropertyEnum implements NameDescriptionInterface
{
 lrs_id("LRS ID", null)
 {
    // Takes its label from the FormatMagic instance instead of the fixed "LRS ID", so the text
    // shown can vary with the formatter passed in.
    public String getDescription(FormatMagic fm)
    {
        return fm.LRS_ID;
    }

    public String get(SectionAnnualStats data, FormatMagic fm) throws Exception
    {
        return data.getLRSID();
    }

    @Override
 public void set(String v, SectionAnnualStats data) throws Exception
    {
        data.setLRSID(v);
    }        
 },
 
 lrs_id2("LRS ID 2", null)
 {
    public String getDescription(FormatMagic fm)
    {
        // Appends " 2" to the same formatter label, so both LRS columns follow any change to that
        // label.
        return fm.LRS_ID+" 2";
    }

    public String get(SectionAnnualStats data, FormatMagic fm) throws Exception
    {
        return data.getLRSID2();
    }

    @Override
 public void set(String v, SectionAnnualStats data) throws Exception
    {
        data.setLRSID2(v);
    }        
 },

 s_segmentid("Segment ID", null)
 {
    public Double asDouble(SectionAnnualStats data){
         // Widens the long ID to double; IDs above 2^53 lose precision here but not in get, which
         // prints the exact long.
         return (double)data.getSegmentID();
    }

    public String get(SectionAnnualStats data, FormatMagic fm) throws Exception
    {
        return Long.toString(data.getSegmentID());
    }
    @Override
    public void set(String v, SectionAnnualStats data) throws Exception
    {
        // A null input stores 0; text that is not a whole number throws NumberFormatException from
        // Long.parseLong.
        data.setSegmentID(v != null ? Long.parseLong(v) : 0L);
    }        
    @Override
    public int compareSegments(HomogeneousTrafficSegment o1, HomogeneousTrafficSegment o2)
    {
        // Uses < and == instead of subtraction, because the difference of two longs need not fit
        // the int this method returns.
        return o1.getSegmentID() < o2.getSegmentID() ? -1 : (o1.getSegmentID() == o2.getSegmentID() ? 0 : 1);
    }
 },
 
 s_region("Region", null)
 { 
    public String get(SectionAnnualStats data, FormatMagic fm) throws Exception { return data.regionDescription; }

    @Override
    public void set(String v, SectionAnnualStats data) throws Exception
    {
        // Writes the field directly and does no check, so null is stored as given.
        data.regionDescription = v;
    }
 },
 
 s_description("Description", null)
 { 
    public String get(SectionAnnualStats data, FormatMagic fm) throws Exception { return data.getDescription(); }

    @Override
    public void set(String v, SectionAnnualStats data) throws Exception
    {
        data.description = v;
    }
 },
 
 s_hwyid("Route ID", null)
 {
    public String get(SectionAnnualStats data, FormatMagic fm) throws Exception { return data.routeId; }

    @Override
    public void set(String v, SectionAnnualStats data) throws Exception
    {
        data.routeId = v;
    }
 },

 s_rfc("RFC", null)
 { 
    public Double asDouble(SectionAnnualStats data){
        return (double)data.rfc;
   }
    public String get(SectionAnnualStats data, FormatMagic fm) throws Exception
    {
        // The int is printed as is; no formatter or grouping is applied.
        return Integer.toString(data.rfc);
    }
    @Override
    public void set(String v, SectionAnnualStats data) throws Exception
    {
        // Null stores 0, so a missing value and an explicit 0 look the same once stored.
        data.rfc = v != null ? Integer.parseInt(v) : 0;
    }        
 },
 
 s_dir("Direction", null)
 { 
    public Double asDouble(SectionAnnualStats data){return (double)data.s_dir;}

    // The text comes from getDirectionString, so a negative code reads back as null instead of a
    // number.
    public String get(SectionAnnualStats data, FormatMagic fm) throws Exception { return getDirectionString(data); }

    @Override
    public void set(String v, SectionAnnualStats data) throws Exception
    {
        // Unlike the other integer setters this has no null guard, so a null input throws
        // NumberFormatException.
        data.s_dir = Integer.parseInt(v);
    }        
    @Override
    public int compareSegments(HomogeneousTrafficSegment o1, HomogeneousTrafficSegment o2)
    {
        // Subtraction gives the order directly; for example codes 3 and 7 give -4, so direction 3
        // sorts first.
        return o1.s_dir - o2.s_dir;
    }
 },
 
 s_cseg_id("Client Segment ID", null)
 { 
    public String getDescription(FormatMagic fm)
    {
        // Shows the formatter's Segment_ID label while the fixed description stays "Client Segment
        // ID".
        return fm.Segment_ID;
    }

    public String get(SectionAnnualStats data, FormatMagic fm) throws Exception
    {
        return data.getClientSegmentID();
    }

    @Override
 public void set(String v, SectionAnnualStats data) throws Exception
    {
        data.setClientSegmentID(v);
    }        
    @Override
    public int compareSegments(HomogeneousTrafficSegment o1, HomogeneousTrafficSegment o2)
    {
        // Checks identity first, which also returns 0 when both IDs are null, before the null
        // checks below.
        if (o1.getClientSegmentID() == o2.getClientSegmentID()) return 0;
        // A null ID ranks before any non-null ID; only two non-null IDs reach compareTo.
        if (o1.getClientSegmentID() == null) return -1;
        if (o2.getClientSegmentID() == null) return 1;
        return o1.getClientSegmentID().compareTo(o2.getClientSegmentID());
    }
 },
 
 s_sys("System ID", null)
 {
    public Double asDouble(SectionAnnualStats data){return (double)data.getRoadSystemID();}

    public String get(SectionAnnualStats data, FormatMagic fm) throws Exception
    {
        return Integer.toString(data.getRoadSystemID());
    }
    @Override
    public void set(String v, SectionAnnualStats data) throws Exception
    {
        // Assigns the field roadSystemID directly, although get and asDouble read it back through
        // getRoadSystemID.
        data.roadSystemID = v != null ? Integer.parseInt(v) : 0;
    }        
 },

 s_onsys("On or Off system", null)
 {
    public String get(SectionAnnualStats data, FormatMagic fm) throws Exception{return (data.s_onsys) ? "true" : "false";}
    
    @Override
    public void set(String v, SectionAnnualStats data) throws Exception
    {
        boolean value = false;
        // Matching ignores case, so "On" gives true and "oFF" false; any other text goes to
        // Boolean.parseBoolean, so "TRUE" gives true and "yes" gives false. The input must not be
        // null, since equalsIgnoreCase is called on it.
        if (v.equalsIgnoreCase("ON")) value = true;
        else if (v.equalsIgnoreCase("OFF")) value = false;
        else value = Boolean.parseBoolean(v);
        data.s_onsys = value;
    }
 },
 
 s_dfo_start("Start", null)
 {
    public String get(SectionAnnualStats data, FormatMagic fm) throws Exception
    {
        // Scales the stored start by 1000 before formatting, so 2.5 is passed as 2500, with 3 as
        // the second argument.
        return fm.uf.formatMajorDistance(data.StartKm*1000, 3); 
    }

    @Override
    public Double asDouble(SectionAnnualStats data)
    {
        return data.StartKm;
    }

    @Override
 public void set(String v, SectionAnnualStats data) throws Exception
    {
        // Replaces only the start and passes the current end back in, so the pair is always
        // written together through setSectionStartEndKm.
        data.setSectionStartEndKm(parseDouble(v), data.getKm_End());
    }        
    @Override
    public void setWithUnits(String s, SectionAnnualStats data, UnitFormatter f) throws Exception
    {
        // Parses the text with the given UnitFormatter instead of as a plain number, so the input
        // may be in the formatter's distance units.
        data.setSectionStartEndKm(f.parseMajorDistance(s), data.getKm_End());
    }        

    @Override
 public String getUnits(FormatMagic fm)
    {
        return fm.uf.getMajorDistanceUnits();
    }
    @Override
    public int compareSegments(HomogeneousTrafficSegment o1, HomogeneousTrafficSegment o2)
    {
        return Double.compare(o1.StartKm, o2.StartKm);
    }
 },
 
 s_dfo_end("End", null)
 {
    public String get(SectionAnnualStats data, FormatMagic fm) throws Exception
    {
        return fm.uf.formatMajorDistance(data.getKm_End()*1000, 3); 
    }

    @Override
    public Double asDouble(SectionAnnualStats data)
    {
        return data.getKm_End();
    }

    @Override
 public void set(String v, SectionAnnualStats data) throws Exception
    {
        // Mirrors the start setter: the current start is passed back unchanged and only the end is
        // replaced.
        data.setSectionStartEndKm(data.getKm_Start(), parseDouble(v));
    }        
    @Override
    public void setWithUnits(String s, SectionAnnualStats data, UnitFormatter f) throws Exception
    {
        data.setSectionStartEndKm(data.getKm_Start(), f.parseMajorDistance(s));
    }        

    @Override
 public String getUnits(FormatMagic fm)
    {
        return fm.uf.getMajorDistanceUnits();
    }
    @Override
    public int compareSegments(HomogeneousTrafficSegment o1, HomogeneousTrafficSegment o2)
    {
        // Reads the EndKm field directly, while get and asDouble read the end through getKm_End.
        return Double.compare(o1.EndKm, o2.EndKm);
    }
 },

 s_length("Length", null)
 {
    public String get(SectionAnnualStats data, FormatMagic fm) throws Exception
    {
        // Length comes from getLengthKm and has no stored field of its own, which is why canSet
        // returns false and set keeps the default no-op.
        return fm.uf.formatMajorDistance(data.getLengthKm()*1000, 3);
    }

    @Override
    public Double asDouble(SectionAnnualStats data)
    {
        return data.getLengthKm();
    }

    @Override
 public String getUnits(FormatMagic fm)
    {
        return fm.uf.getMajorDistanceUnits();
    }
    @Override
    public int compareSegments(HomogeneousTrafficSegment o1, HomogeneousTrafficSegment o2)
    {
        return Double.compare(o1.getLengthKm(),o2.getLengthKm());
    }
    public boolean canSet()
    {
        return false;
    }
 },
 
 year("Year", null)
 {
    public String get(SectionAnnualStats data, FormatMagic fm) throws Exception
    {
        return Integer.toString(data.year);
    }

    @Override
    public Double asDouble(SectionAnnualStats data)
    {
        return (double)data.year;
    }

    @Override
 public void set(String v, SectionAnnualStats data) throws Exception
    {
        // Parsed as a double and then cast, so "2019.7" stores 2019; a null input stores 0 through
        // parseDouble.
        data.year = (int)parseDouble(v);
    }        
 },
 
 aadt(null, null)
 {
    // The constructor gets a null description, so getDescription derives "AADT" from the
    // constant's name.
    public Double asDouble(SectionAnnualStats data){return data.data_items.AADT;}
    @Override
    public VCW getTrafficType()
    {
        return VCW.V;
    }
    public String get(SectionAnnualStats data, FormatMagic fm) throws Exception
    {
        // Rounds half up before narrowing to int, for example 1234.5 prints as 1235 and 1234.4 as
        // 1234.
        return Integer.toString((int)Math.round(asDouble(data)));
    }

    @Override
 public void set(String v, SectionAnnualStats data) throws Exception
    {
        data.data_items.AADT = parseDouble(v);
    }        
 },

 aadt_f20("Future AADT", null)
 { 
    public Double asDouble(SectionAnnualStats data){return data.data_items.Future_AADT;}
    @Override
    public VCW getTrafficType()
    {
        return VCW.V;
    }

    public String get(SectionAnnualStats data, FormatMagic fm) throws Exception
    {
        return Integer.toString((int)Math.round(asDouble(data)));
    }

    @Override
 public void set(String v, SectionAnnualStats data) throws Exception
    {
        data.data_items.Future_AADT = parseDouble(v);
    }        
 },
 
 aadt_dhv(null, null)
 { 
    // The value comes from getAADTPeak and is read-only; the derived description is "AADT DHV",
    // since the underscore becomes a space.
    public Double asDouble(SectionAnnualStats data){return data.getAADTPeak();}
    @Override
    public VCW getTrafficType()
    {
        return VCW.V;
    }
    public String get(SectionAnnualStats data, FormatMagic fm) throws Exception
    {
        // Uses formatSigFig instead of the integer rounding of the other volume fields.
        return fm.formatSigFig(data.getAADTPeak());
    }
    public boolean canSet()
    {
        return false;
    }
 },

 kfactor("K Factor", "%")
 { 
    @Override
    public VCW getTrafficType()
    {
        return VCW.V;
    }
    public String get(SectionAnnualStats data, FormatMagic fm) throws Exception
    {
        // Shows the stored fraction as a percent; a stored 0.095 gives 9.5 through asDouble,
        // formatted with 3 as the precision argument.
        return fm.format(3, asDouble(data));
    }

    public Double asDouble(SectionAnnualStats data)
    {
        return data.data_items.K_Factor * 100;
    }
    @Override
    public void set(String v, SectionAnnualStats data) throws Exception
    {
        // Text is read as a percent and stored as a fraction: "9.5" stores 0.095, which asDouble
        // turns back into 9.5.
        data.data_items.K_Factor = parseDouble(v)/100;
    }
 },

 dfactor("D Factor", "%")
 {
    @Override
    public VCW getTrafficType()
    {
        return VCW.V;
    }
    public String get(SectionAnnualStats data, FormatMagic fm) throws Exception
    {
        return fm.format(2, asDouble(data));
    }

    public Double asDouble(SectionAnnualStats data)
    {
        // Passes the stored fraction through DFactor.adjusted before scaling by 100, so reading
        // back a value just written returns 100 times the adjusted fraction, not the input itself.
        return DFactor.adjusted(data.data_items.D_Factor) * 100;
    }
    @Override
    public void set(String v, SectionAnnualStats data) throws Exception
    {
        // Stores the raw fraction with no adjustment; for example "55" stores 0.55.
        data.data_items.D_Factor = parseDouble(v)/100;
    }
 },

 
  growth("Change", "%")
 {
    @Override
    public VCW getTrafficType()
    {
        return VCW.V;
    }

    public String get(SectionAnnualStats data, FormatMagic fm) throws Exception{return fm.format(3, asDouble(data));}

    @Override
 public void set(String v, SectionAnnualStats data) throws Exception
    {
        // Same percent-to-fraction rule as the K factor: "2.5" stores 0.025 and asDouble reports
        // 2.5.
        data.growthFraction = parseDouble(v)/100;
    }
    @Override
    public Double asDouble(SectionAnnualStats data)
    {
        return 100 * data.growthFraction;
    }
 },
  
 pcmcycles("% MCycles", "%")
 {
    @Override
    public VCW getTrafficType()
    {
        return VCW.C;
    }

    public String get(SectionAnnualStats data, FormatMagic fm) throws Exception{return fm.format(2, asDouble(data));}
    @Override
    public void set(String v, SectionAnnualStats data) throws Exception
    {
        // The class percentages are stored as percents with no division by 100, unlike the K, D
        // and change fields.
        data.vehicle_summaries.Pct_MC = parseDouble(v);
    }
    public Double asDouble(SectionAnnualStats data)
    {
        return data.vehicle_summaries.Pct_MC;
    }
 },
 
 pctcar("% Car", "%")
 { 
    @Override
    public VCW getTrafficType()
    {
        return VCW.C;
    }
    public String get(SectionAnnualStats data, FormatMagic fm) throws Exception{return fm.format(2, asDouble(data));}
    @Override
    public void set(String v, SectionAnnualStats data) throws Exception
    {
        data.vehicle_summaries.Pct_Cars = parseDouble(v);
    }
    public Double asDouble(SectionAnnualStats data)
    {
        return data.vehicle_summaries.Pct_Cars;
    }
 },
 
pctlight("% Light", "%")
 { 
    @Override
    public VCW getTrafficType()
    {
        return VCW.C;
    }
    public String get(SectionAnnualStats data, FormatMagic fm) throws Exception{return fm.format(2, asDouble(data));}
    @Override
    public void set(String v, SectionAnnualStats data) throws Exception
    {
        data.vehicle_summaries.Pct_Lgt_Trucks = parseDouble(v);
    }
    public Double asDouble(SectionAnnualStats data)
    {
        return data.vehicle_summaries.Pct_Lgt_Trucks;
    }
 },
 
 pctbus("% Bus", "%")
 { 
    @Override
    public VCW getTrafficType()
    {
        return VCW.C;
    }
    public String get(SectionAnnualStats data, FormatMagic fm) throws Exception{return fm.format(2, asDouble(data));}
    @Override
    public void set(String v, SectionAnnualStats data) throws Exception
    {
        data.vehicle_summaries.Pct_Buses = parseDouble(v);
    }
    public Double asDouble(SectionAnnualStats data)
    {
        return data.vehicle_summaries.Pct_Buses;
    }
 },
 
 pctruck("% Trucks", "%")
 { 
    @Override
    public VCW getTrafficType()
    {
        return VCW.C;
    }
    public String get(SectionAnnualStats data, FormatMagic fm) throws Exception{return fm.format(2, asDouble(data));}
    @Override
    public Double asDouble(SectionAnnualStats data)
    {
        // The total truck percent comes from getPctTrucks and is read-only; the single and
        // combination shares are set separately below.
        return data.getPctTrucks();
    }
    public boolean canSet()
    {
        return false;
    }
 },

  aadtt("% Trucks", "%")
 { 
    @Override
    public VCW getTrafficType()
    {
        return VCW.C;
    }
    public String get(SectionAnnualStats data, FormatMagic fm) throws Exception{return fm.format(2, asDouble(data));}
    @Override
    public Double asDouble(SectionAnnualStats data)
    {
        // Reads and writes its own aadtt field, independent of the derived value behind pctruck.
        return data.aadtt;
    }
    @Override
    public void set(String v, SectionAnnualStats data) throws Exception
    {
        data.aadtt = parseDouble(v);
    }

 },

 pctruck_single("% Single Trucks", "%")
 {
    @Override
    public VCW getTrafficType()
    {
        return VCW.C;
    }

    public String get(SectionAnnualStats data, FormatMagic fm) throws Exception{return fm.format(2, asDouble(data));}
    @Override
    public void set(String v, SectionAnnualStats data) throws Exception
    {
        data.vehicle_summaries.Pct_SU_Trucks = parseDouble(v);
    }
    public Double asDouble(SectionAnnualStats data)
    {
        return data.vehicle_summaries.Pct_SU_Trucks;
    }
 },
 
 pctruck_combo("% Combo Trucks", "%")
 {
    @Override
    public VCW getTrafficType()
    {
        return VCW.C;
    }
    public String get(SectionAnnualStats data, FormatMagic fm) throws Exception{return fm.format(2, asDouble(data));}
    public Double asDouble(SectionAnnualStats data)
    {
        return data.vehicle_summaries.Pct_CU_Trucks;
    }
    @Override
    public void set(String v, SectionAnnualStats data) throws Exception
    {
        data.vehicle_summaries.Pct_CU_Trucks = parseDouble(v);
    }
 },

 
 pcmcycles_dhv("% Motorcycles DHV", "%")
 {
    @Override
    public VCW getTrafficType()
    {
        return VCW.C;
    }

    public String get(SectionAnnualStats data, FormatMagic fm) throws Exception{return fm.format(2, asDouble(data));}
    public Double asDouble(SectionAnnualStats data)
    {
        // Derived from getPctMCPeak and read-only, while the motorcycle count in mcycles_dhv below
        // is stored and settable.
        return data.getPctMCPeak();
    }
    public boolean canSet()
    {
        return false;
    }
 },
 
 
 mcycles_dhv("Motorcycles DHV", null)
 {
    @Override
    public VCW getTrafficType()
    {
        return VCW.C;
    }

    public String get(SectionAnnualStats data, FormatMagic fm) throws Exception{return fm.format(2, asDouble(data));}
    public Double asDouble(SectionAnnualStats data)
    {
        // A count, not a percent, so its units are null even though it is formatted with 2 as the
        // precision argument like the percent fields.
        return data.motorcycles_peak;
    }
    @Override
    public void set(String v, SectionAnnualStats data) throws Exception
    {
        data.motorcycles_peak = parseDouble(v);
    }
 },
 
 pctruck_dhv("% Trucks DHV", "%")
 { 
    @Override
    public VCW getTrafficType()
    {
        return VCW.C;
    }
    public String get(SectionAnnualStats data, FormatMagic fm) throws Exception{return fm.format(2, asDouble(data));}
    public Double asDouble(SectionAnnualStats data)
    {
        // Derived from getPctTrucksPeak, so canSet is false; its single and combination parts are
        // stored fields that can be set.
        return data.getPctTrucksPeak();
    }
    public boolean canSet()
    {
        return false;
    }
 },

  pctruck_single_dhv("% Single Trucks DHV", "%")
 {
    @Override
    public VCW getTrafficType()
    {
        return VCW.C;
    }

    public String get(SectionAnnualStats data, FormatMagic fm) throws Exception{return fm.format(2, asDouble(data));}
    public Double asDouble(SectionAnnualStats data)
    {
        return data.data_items.Pct_Peak_Single;
    }
    @Override
    public void set(String v, SectionAnnualStats data) throws Exception
    {
        data.data_items.Pct_Peak_Single = parseDouble(v);
    }
 },
 
 pctruck_combo_dhv("% Combo Trucks DHV", "%")
 {
    @Override
    public VCW getTrafficType()
    {
        return VCW.C;
    }
    public String get(SectionAnnualStats data, FormatMagic fm) throws Exception{return fm.format(2, asDouble(data));}
    public Double asDouble(SectionAnnualStats data)
    {
        return data.data_items.Pct_Peak_Combination;
    }
    @Override
    public void set(String v, SectionAnnualStats data) throws Exception
    {
        data.data_items.Pct_Peak_Combination = parseDouble(v);
    }
 },

 
 // This section is for the weight fields 
 
 athwld_sin(null, null)
 {
    // The four fields from here to the batch ID report the W traffic type, so getTrafficFields
    // groups them apart from the V and C fields; with null descriptions their labels come from
    // their names, such as "ATHWLD SIN".
    @Override
    public VCW getTrafficType()
    {
        return VCW.W;
    }

    // Formats through the unit formatter's mass method with 1 as its second argument, so units
    // come from the formatter rather than the null units field.
    public String get(SectionAnnualStats data, FormatMagic fm) throws Exception{return fm.uf.formatMass(asDouble(data), 1);}
    public Double asDouble(SectionAnnualStats data)
    {
        return data.athwld_sin;
    }

    @Override
 public void set(String v, SectionAnnualStats data) throws Exception
    {
        data.athwld_sin = parseDouble(v);
    }        
 },
 
 athwld_tan(null, null)
 { 
    @Override
    public VCW getTrafficType()
    {
        return VCW.W;
    }

    public String get(SectionAnnualStats data, FormatMagic fm) throws Exception{return fm.uf.formatMass(asDouble(data), 1);}
    public Double asDouble(SectionAnnualStats data)
    {
        return data.athwld_tan;
    }
    @Override
    public void set(String v, SectionAnnualStats data) throws Exception
    {
        data.athwld_tan = parseDouble(v);
    }
 },

 flexk(null, null)
 {
    @Override
    public VCW getTrafficType()
    {
        return VCW.W;
    }
    public String get(SectionAnnualStats data, FormatMagic fm) throws Exception
    {
        // A plain number formatted with 2 as the precision argument; no unit conversion is
        // applied.
        return fm.format(2, asDouble(data));
    }

    public Double asDouble(SectionAnnualStats data)
    {
        return data.flexK;
    }
    @Override
    public void set(String v, SectionAnnualStats data) throws Exception
    {
        data.flexK = parseDouble(v);
    }
 },

 rigidk(null, null)
 {
    @Override
    public VCW getTrafficType()
    {
        return VCW.W;
    }
    public String get(SectionAnnualStats data, FormatMagic fm) throws Exception { return fm.format(2, asDouble(data)); }
    public Double asDouble(SectionAnnualStats data)
    {
        return data.rigidK;
    }
    @Override
    public void set(String v, SectionAnnualStats data) throws Exception
    {
        data.rigidK = parseDouble(v);
    }
 },
  
 batch_id("Batch ID", null)
 {
    public String get(SectionAnnualStats data, FormatMagic fm) throws Exception
    {
        // Has no set override, so it keeps the default no-op setter.
        return Long.toString(data.batchID);
    }    
    public Double asDouble(SectionAnnualStats data){return (double)data.batchID;}
 },
        
 status("Computation status", null)
 {
    // The text is the name of the enum returned by getStatus, while asDouble returns the raw int
    // code stored in status.
    public String get(SectionAnnualStats data, FormatMagic fm) throws Exception{return data.computation.getStatus().name();}
    public Double asDouble(SectionAnnualStats data){return (double)data.computation.status;}
    @Override
    public void set(String v, SectionAnnualStats data) throws Exception
    {
        // Stores the parsed int code directly; a null input throws NumberFormatException.
        data.computation.status = Integer.parseInt(v);
    }        
 },

 statuscomment("Comment", null)
  {
      // Plain text with no parsing; null is stored and returned as is.
      public String get(SectionAnnualStats data, FormatMagic fm) throws Exception{return data.computation.comment;}
    @Override
    public void set(String v, SectionAnnualStats data) throws Exception
    {
        data.computation.comment = v;
    }        
 },

 // these fields accept 'mangled' values that are pipe concatenated strings of source ids
 
 v_sid("Source ID for Volume", null)
 {
    public String get(SectionAnnualStats data, FormatMagic fm) throws Exception
    {
        // Joins the volume source IDs with '|'; an empty list gives null instead of an empty
        // string.
        return mangle(data.computation.v_sids);
    }
    @Override
    public void set(String v, SectionAnnualStats data) throws Exception
    {
        // The list held by the computation is cleared and refilled in place, not replaced.
        split(v, data.computation.v_sids);
    }        
 },
        
 c_sid("Source ID for Class", null)
 {
    public String get(SectionAnnualStats data, FormatMagic fm) throws Exception
    {
        return mangle(data.computation.c_sids);
    }
    @Override
    public void set(String v, SectionAnnualStats data) throws Exception
    {
        split(v, data.computation.c_sids);
    }        
 },
        
 w_sid("Source ID for Weight", null)
 {
    public String get(SectionAnnualStats data, FormatMagic fm) throws Exception
    {
        return mangle(data.computation.w_sids);
    }
    @Override
    public void set(String v, SectionAnnualStats data) throws Exception
    {
        split(v, data.computation.w_sids);
    }        
 },
 
  v_method("Method of computing volume", null)
 {
    public String get(SectionAnnualStats data, FormatMagic fm) throws Exception
    {
        // A null method is shown with the description of ignored, and asDouble below likewise
        // reports the code of ignored.
        return (data.computation.v_method != null) ? data.computation.v_method.getDescription() : ComputeSectionAlgorithmEnum.ignored.getDescription();
    }
    public Double asDouble(SectionAnnualStats data)
    {
        // Reports the enum's numeric code, again standing in ignored for null, so get and asDouble
        // agree on an unset method.
        return (double)((data.computation.v_method != null) ? data.computation.v_method : ComputeSectionAlgorithmEnum.ignored).getCode();
    }
    @Override
    public void set(String v, SectionAnnualStats data) throws Exception
    {
        // Null stores ignored explicitly; otherwise the text must be an int code accepted by
        // fromCode.
        if (v == null) data.computation.v_method = ComputeSectionAlgorithmEnum.ignored;
        else data.computation.v_method = ComputeSectionAlgorithmEnum.fromCode(Integer.parseInt(v));
    }        
  },
 
  c_method("Method of computing class", null)
 {
    public String get(SectionAnnualStats data, FormatMagic fm) throws Exception
    {
        // Same fallback as the volume method: an unset class method reads as ignored.
        return (data.computation.c_method != null) ? data.computation.c_method.getDescription() : ComputeSectionAlgorithmEnum.ignored.getDescription();
    }
    public Double asDouble(SectionAnnualStats data)
    {
        return (double)((data.computation.c_method != null) ? data.computation.c_method : ComputeSectionAlgorithmEnum.ignored).getCode();
    }
    @Override
    public void set(String v, SectionAnnualStats data) throws Exception
    {
        // Set parses the same int codes that asDouble reports, so a numeric value read out can be
        // written back.
        if (v == null) data.computation.c_method = ComputeSectionAlgorithmEnum.ignored;
        else data.computation.c_method = ComputeSectionAlgorithmEnum.fromCode(Integer.parseInt(v));
    }        
  },   

 w_method("Method of computing weight", null)
 {
    public String get(SectionAnnualStats data, FormatMagic fm) throws Exception
    {
        return (data.computation.w_method != null) ? data.computation.w_method.getDescription() : ComputeSectionAlgorithmEnum.ignored.getDescription();
    }
    public Double asDouble(SectionAnnualStats data)
    {
        return (double)((data.computation.w_method != null) ? data.computation.w_method : ComputeSectionAlgorithmEnum.ignored).getCode();
    }
    @Override
    public void set(String v, SectionAnnualStats data) throws Exception
    {
        // Null stores ignored; non-numeric text throws NumberFormatException before fromCode is
        // reached.
        if (v == null) data.computation.w_method = ComputeSectionAlgorithmEnum.ignored;
        else data.computation.w_method = ComputeSectionAlgorithmEnum.fromCode(Integer.parseInt(v));
    }        
  };
 
    /**
     * Null for the constants that pass no description; getDescription then builds one from the
     * name.
     */
    private String desc;
    /**
     * Fixed units per constant, "%" or null here; the distance fields override getUnits to ask the
     * formatter instead.
     */
    public final String units;
    /**
     * Always the constant's own name, for example "aadt_f20", set once in the constructor.
     */
    public final String databaseField;
    
    public VCW getTrafficType()
    {
        // The default null marks a constant as not a traffic field; only constants that override
        // this take part in getTrafficFields.
        return null;
    }
    public boolean isTrafficDataField()
    {
        return getTrafficType() != null;
    }
    SegmentPropertyEnum(String d, String units)
    {
        desc = d;
        this.units = units;
        databaseField = name();
    }

    public final String getId()
    {
        return name();
    }

    public final String getDescription()
    {
        if (desc != null) return desc; 
        // Replaces underscores and upper-cases the name, so pctruck_dhv would become "PCTRUCK
        // DHV"; only constants with a null description reach this.
        return name().replace('_', ' ').toUpperCase();
    }
    
    public String getDescription(FormatMagic fm)
    {
        // The default ignores the formatter; the LRS and client segment constants override it to
        // use formatter labels.
        return getDescription();
    }

    public boolean canSet()
    {
        // True unless a constant overrides it; getEditableValues relies on this alone and does not
        // check whether set is overridden.
        return true;
    }
    
    /**
     * The default accepts and discards the value, so constants without an override ignore writes
     * and throw nothing.
     */
    public void set(String v, SectionAnnualStats data) throws Exception
    {
    }

    /**
     * Without an override the formatter is ignored and the text is parsed as a plain value by set;
     * only the start and end fields use it.
     */
    public void setWithUnits(String s, SectionAnnualStats data, UnitFormatter f) throws Exception
    {
        set(s, data);
    }

    public abstract String get(SectionAnnualStats data, FormatMagic fm) throws Exception;

    /**
     * Null marks a field that has no numeric form, such as the text IDs and descriptions.
     */
    public Double asDouble(SectionAnnualStats data){return null;}
    
    // a null value gives 0
    protected double parseDouble(String s)
    {
        // Text that is not a number is not caught, so Double.parseDouble's NumberFormatException
        // reaches the caller of set; "12.5" gives 12.5.
        return s == null ? 0 : Double.parseDouble(s);
    }
    
    public String getUnits(FormatMagic fm)
    {
        // Fields that need formatter-dependent units override this; everything else returns the
        // constructor value.
        return units;
    }

    /**
     * Matches by identity in declaration order; passing null returns every constant that reports
     * no traffic type.
     */
    public static SegmentPropertyEnum[] getTrafficFields(VCW vcw)
    {
        ArrayList<SegmentPropertyEnum> list = new ArrayList<SegmentPropertyEnum>();
        for (SegmentPropertyEnum field : SegmentPropertyEnum.values()) 
        {
            if (field.getTrafficType() == vcw) list.add(field);
        }
        
        // Copies the list into an array of its exact size; an empty match gives an empty array,
        // never null.
        SegmentPropertyEnum[] result = new SegmentPropertyEnum[list.size()];
        list.toArray(result);
        return result;
    }
    
    /**
     * Collects every constant whose traffic type is non-null, whatever that type is, in
     * declaration order.
     */
    public static SegmentPropertyEnum[] getTrafficFields()
    {
        ArrayList<SegmentPropertyEnum> list = new ArrayList<SegmentPropertyEnum>();
        for (SegmentPropertyEnum field : SegmentPropertyEnum.values()) 
        {
            if (field.isTrafficDataField()) list.add(field);
        }
        
        SegmentPropertyEnum[] result = new SegmentPropertyEnum[list.size()];
        list.toArray(result);
        return result;
    }
    /**
     * Lists the constants whose canSet is true, including those whose set is the inherited no-op.
     */
    public static SegmentPropertyEnum[] getEditableValues()
    {
        ArrayList<SegmentPropertyEnum> list = new ArrayList<SegmentPropertyEnum>();
        for (SegmentPropertyEnum field : SegmentPropertyEnum.values()) 
        {
            if (field.canSet()) list.add(field);
        }
        
        SegmentPropertyEnum[] result = new SegmentPropertyEnum[list.size()];
        list.toArray(result);
        return result;
    }

    public static void split(String s, List<String> ids)
    {
        // The list is cleared before the null check, so a null input leaves it empty instead of
        // unchanged.
        ids.clear();
        if (s == null) return;
        String[] parts = StringTool.split(s, '|');
        for (String part : parts)
        {
            // Whitespace is trimmed and empty parts are dropped; for example "a| b ||c" leaves the
            // list as a, b, c.
            part = part.trim();
            if (part.length() > 0) ids.add(part);
        }
    }
    
    public static String mangle(List<String> sids)
    {
        // An empty list gives null, and split turns null back into an empty list, so an empty list
        // survives a round trip.
        if (sids.size() == 0) return null;
        StringBuilder result = new StringBuilder();
        for (int i=0; i<sids.size(); i++)
        {
            // A separator goes before every item but the first; a, b, c gives "a|b|c".
            if (i > 0) result.append('|');
            result.append(sids.get(i));
        }
        return result.toString();
    }

    public static String getDirectionString(HomogeneousTrafficSegment segment)
    {
        // Codes are handled by range: below 0 gives null, 0 gives "E/W", above 8 gives "N/S", and
        // only 1 to 8 reach Compass.fromCode; for example 9 gives "N/S".
        if (segment.s_dir < 0) return null;
        if (segment.s_dir == 0) return "E/W";
        if (segment.s_dir > 8) return "N/S";
        return Compass.fromCode(segment.s_dir).toString();
    }

    public int compareSegments(HomogeneousTrafficSegment o1, HomogeneousTrafficSegment o2)
    {
        // The default ranks every pair as equal; constants meant for sorting override this.
        return 0;
    }

    public static void sort(List<? extends HomogeneousTrafficSegment> segments, SegmentPropertyEnum field)
    {
        // Sorts the list in place with a SegmentComparator built for the field; Collections.sort
        // is stable, so segments the comparator ranks equal keep their input order.
        Collections.sort(segments, new SegmentComparator(field));
    }
 }
