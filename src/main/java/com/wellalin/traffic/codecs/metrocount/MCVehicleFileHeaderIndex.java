/*
 * Describes the column layouts of MetroCount vehicle text formats and converts between a
 * MetrocountVehicleRec and an array of column strings. One setup method picks the layout: it gives
 * each field object a column index, a width and a header text, and sets MAX_FIELDS. Fields it
 * leaves null are absent from that layout. fromVehicle fills each non-null field's slot with its
 * apply result, and toTitleLine fills it with its header. toVehicle reads values back by each
 * field's index, using the date and time parsers chosen by the setup. A setup method must run
 * first, because MAX_FIELDS starts at 0 and the parsers start null.
 */
package com.wellalin.traffic.codecs.metrocount;

import com.wellalin.traffic.common.TimeUtils;

import solvedex.traffic.formats.RawFmtUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.function.Function;

public class MCVehicleFileHeaderIndex {
    private DecimalFormat df1 = new DecimalFormat("0.0");
    /**
     * Parsers set by each setup method; toVehicle adds their parsed millis together.
     */
    private SimpleDateFormat sdfFormatCPDate;
    private SimpleDateFormat sdfFormatCPTime;
    
    public MCVehicleFileHeaderField ds = null;
    public MCVehicleFileHeaderField AxleNum = null;
    public MCVehicleFileHeaderField Ht = null;
    public MCVehicleFileHeaderField Date = null;
    public MCVehicleFileHeaderField Time = null;
    public MCVehicleFileHeaderField Dir = null;
    public MCVehicleFileHeaderField Speed = null;
    public MCVehicleFileHeaderField Wbase = null;
    public MCVehicleFileHeaderField Hdwy = null;
    public MCVehicleFileHeaderField Gap = null;
    public MCVehicleFileHeaderField Ax = null;
    public MCVehicleFileHeaderField Gp = null;
    public MCVehicleFileHeaderField Rho = null;
    public MCVehicleFileHeaderField Cl = null;
    public MCVehicleFileHeaderField Nm = null;
    public MCVehicleFileHeaderField Vehicle = null;

    /**
     * Size of the arrays made by fromVehicle and toTitleLine; it is 0 until a setup method sets
     * it.
     */
    public int MAX_FIELDS = 0;
    public MCVehicleFileHeaderIndex() {
    }
    
    /**
     * One column, which renders its text from a record through apply. index is its slot in the
     * string arrays, and length is the width used by flushRight and getField.
     */
    public static abstract class MCVehicleFileHeaderField implements Function<MetrocountVehicleRec,String> {
        
        public final int index;
        public int length;
        public String header;
        DecimalFormat df1 = new DecimalFormat("0.0");
        
        public MCVehicleFileHeaderField(int c, String header) {
            this(c,0,header);
        }
        
        public MCVehicleFileHeaderField(int c, int l, String header) {
            index=c;
            length=l;
            this.header = header;
        }
        
        /**
         * Returns length characters starting at charId; throws StringIndexOutOfBoundsException if
         * aStr is too short. With length 0 it returns an empty string.
         */
        public String getField(int charId, String aStr) {
            return aStr.substring(charId, charId + this.length);
        }
        
        protected String flushRight(int value, char pad) {
            return flushRight(Integer.toString(value),pad);
        }
        
        /**
         * Left-pads value to length with pad. A value already at or over length is returned as it
         * is, not cut. Example: length 6, pad ' ', "57.3" gives "  57.3".
         */
        protected String flushRight(String value, char pad) {
            if (value.length() >= this.length)
                return value;
            final char[] result = new char[this.length];
            final int start = result.length - value.length();
            for (int i = 0;i < start; i++) {
                result[i] = pad;
            }
            for(int i = 0; i< value.length(); i++) {
                result[start+i] = value.charAt(i);
            }
            return String.valueOf(result);
        }
    }
    
    static class _DS extends MCVehicleFileHeaderField {
        public _DS(int c, int l, String header) {
            super(c,l,header);
        }
        /**
         * The ds value, padded with zeros to the column width, so with width 2 a value of 3
         * becomes "03".
         */
        public String apply(MetrocountVehicleRec result) {
            return flushRight(result.ds,'0');
        }
    }
    

    static class _AxleNum extends MCVehicleFileHeaderField {
        public _AxleNum(int c, int l, String header) {
            super(c,l,header);
        }
        public String apply(MetrocountVehicleRec result) {
            return result.axleNum;
        }
    }
    
    static class _Ht extends MCVehicleFileHeaderField {
        public _Ht(int c, int l, String header) {
            super(c,l,header);
        }
        public String apply(MetrocountVehicleRec result) {
            return Integer.toString(result.ht);
        }
    }
    
    static class _Date extends MCVehicleFileHeaderField {
        public _Date(int c, int l, String header) {
            super(c,l,header);
        }
        public String apply(MetrocountVehicleRec result) {
            return RawFmtUtils.ISO8601_DATEONLY_format(result.time);
        }
    }
    static class _Time extends MCVehicleFileHeaderField {
        public _Time(int c, int l, String header) {
            super(c,l,header);
        }
        public String apply(MetrocountVehicleRec result) {
            return RawFmtUtils.simpleDateFormat("HH:mm:ss").format(result.time);
        }
    }
    static class _Dir extends MCVehicleFileHeaderField {
        public _Dir(int c, int l, String header) {
            super(c,l,header);
        }
        public String apply(MetrocountVehicleRec result) {
            return result.direction.toString();
        }
    }
    static class _Speed extends MCVehicleFileHeaderField {
        public _Speed(int c, int l, String header) {
            super(c,l,header);
        }
        public String apply(MetrocountVehicleRec result) {
            // Formats the speed to one decimal place, then space-pads it; the same pattern is used
            // for headway and gap.
            return flushRight(df1.format(result.speed),' ');
        }
    }
    static class _Wbase extends MCVehicleFileHeaderField {
        public _Wbase(int c, int l, String header) {
            super(c,l,header);
        }
        public String apply(MetrocountVehicleRec result) {
            return Double.toString(result.wheelbase);
        }
    }
    static class _Hdwy extends MCVehicleFileHeaderField {
        public _Hdwy(int c, int l, String header) {
            super(c,l,header);
        }
        public String apply(MetrocountVehicleRec result) {
            return flushRight(df1.format(result.headway),' ');
        }
    }
    static class _Gap extends MCVehicleFileHeaderField {
        public _Gap(int c, int l, String header) {
            super(c,l,header);
        }
        public String apply(MetrocountVehicleRec result) {
            return flushRight(df1.format(result.gap),' ');
        }
    }
    static class _Ax extends MCVehicleFileHeaderField {
        public _Ax(int c, int l, String header) {
            super(c,l,header);
        }
        public String apply(MetrocountVehicleRec result) {
        	
            return flushRight(result.numberOfAxles,' ');
        }
    }
    static class _Gp extends MCVehicleFileHeaderField {
        public _Gp(int c, int l, String header) {
            super(c,l,header);
        }
        public String apply(MetrocountVehicleRec result) {
            return flushRight(result.numberOfGroups,' ');
        }
    }
    static class _Rho extends MCVehicleFileHeaderField {
        public _Rho(int c, int l, String header) {
            super(c,l,header);
        }
        public String apply(MetrocountVehicleRec result) {
            return Integer.toString(result.status.getCode());
        }
    }
    
    static class _Cl extends MCVehicleFileHeaderField {
        public _Cl(int c, int l, String header) {
            super(c,l,header);
        }
        public String apply(MetrocountVehicleRec result) {
            return flushRight(result.vehClass,' ');
        }
    }
    
    static class _Nm extends MCVehicleFileHeaderField {
        public _Nm(int c, int l, String header) {
            super(c,l,header);
        }
        public String apply(MetrocountVehicleRec result) {
            return flushRight(result.nm,'0');
        }
    }
    
    static class _Vehicle extends MCVehicleFileHeaderField {
        public _Vehicle(int c, int l, String header) {
            super(c,l,header);
        }
        public String apply(MetrocountVehicleRec result) {
            return flushRight(result.vehicleString,' ');
        }
    }
    
    
    /**
     * Nine columns at indexes 0 to 8, all of width 0, so flushRight leaves every value unpadded.
     * Dates are read as dd/MM/yy.
     */
    public void setupForCPFormat() {
		Date = new _Date(0,0,"YYYY-MM-DD");
		Time = new _Time(1,0,"hh:mm:ss");
		Dir = new _Dir(2,0,"Dr");
		Speed =    new _Speed(3,0,"Speed");
		Wbase = 	  new _Wbase(4,0,"Wb"); 
		Hdwy = 	  new _Hdwy(5,0,"Hdwy");
		Ax =   new _Ax(6,0,"Ax");
		Gp =     new _Gp(7,0,"Gp");
		Cl =   new _Cl(8,0,"Cl");
		sdfFormatCPDate = TimeUtils.simpleDateFormat("dd/MM/yy");
		sdfFormatCPTime = TimeUtils.simpleDateFormat("HH:mm:ss");		
		MAX_FIELDS =9;
    }
    
    
    /**
     * fid gives each field the next index in the order they are created, so this layout has 15
     * columns with no AxleNum. Headers carry their own leading spaces to fill the width.
     */
    public void setupForFormatVersion3TasmaniaVBV() {
		int fid=0;
		ds        = new _DS(fid++, 2  , "DS");
		Ht        = new _Ht(fid++, 2  , "Ht");
		Date      = new _Date(fid++, 10 , "    Date");
		Time      = new _Time(fid++, 8  , "-Time");
		Dir       = new _Dir(fid++, 3   , "Dir");
		Speed     =    new _Speed(fid++, 5  , "Speed");
		Wbase     =	  new _Wbase(fid++, 6  , "Wbase");
		Hdwy      =	  new _Hdwy(fid++, 6  , " Hdwy");
		Gap       =    new _Gap(fid++,6  , "   Gap");
		Ax        =  new _Ax(fid++,2  , "Ax");
		Gp        =    new _Gp(fid++,2  , "Gp");
		Rho       =     new _Rho(fid++,4  , " Rho");
		Cl        =  new _Cl(fid++,2  , "Cl");
		Nm        =  new _Nm(fid++,8  , "      Nm");
		Vehicle        =       new _Vehicle(fid++,10 , "Vehicle Pic");
		MAX_FIELDS=fid;
		sdfFormatCPDate = TimeUtils.simpleDateFormat("dd/MM/yy");
		sdfFormatCPTime = TimeUtils.simpleDateFormat("HH:mm:ss");	
    }
    
    /**
     * 16 columns, with AxleNum at index 1 pushing the rest along by one. Dates are read as
     * yyyy-MM-dd.
     */
    public void setupForFormatVersion3VBV() {
		int fid=0;
		ds        =       new _DS(fid++,2  , "DS");
		AxleNum   =          new _AxleNum(fid++,8  , "Axle Num");
		Ht        =       new _Ht(fid++,2  , "Ht");
		Date      =       new _Date(fid++,10 , "YYYY-MM-DD");
		Time      =        new _Time(fid++,8  , "hh:mm:ss");
		Dir       =      new _Dir(fid++,2  , "Dr");
		Speed     =    new _Speed(fid++,5  , "Speed");
		Wbase     =	  new _Wbase(fid++,5  , "   Wb");
		Hdwy      =	  new _Hdwy(fid++,6  , "  Hdwy");
		Gap       =    new _Gap(fid++,6  , "   Gap");
		Ax        =  new _Ax(fid++,2  , "Ax");
		Gp        =    new _Gp(fid++,2  , "Gp");
		Rho       =     new _Rho(fid++,4  , " Rho");
		Cl        =  new _Cl(fid++,2  , "Cl");
		Nm        =  new _Nm(fid++,8  , "Nm        ");
		Vehicle   =       new _Vehicle(fid++,8  , "Vehicle");
		MAX_FIELDS=fid;
		sdfFormatCPDate = TimeUtils.simpleDateFormat("yyyy-MM-dd");
		sdfFormatCPTime = TimeUtils.simpleDateFormat("HH:mm:ss");
    }

    public void setupForFormatVersion4VBV() {
    	// Must run before the changes below, because they edit the Speed and Wbase objects it
    	// creates.
    	setupForFormatVersion3VBV();
    	
    	// only difference between v3 and v4 is Speed/Wbase field length
    	Speed.header = " Speed";
    	Speed.length=6;
    	
    	Wbase.header = "    Wb";
    	Wbase.length = 6;
    	// All other fields are the same
    	
    }
    
    /**
     * Each non-null field writes at its own index, so the call order does not decide position.
     * Slots with no field stay null.
     */
    public String[] fromVehicle(MetrocountVehicleRec rec) throws Exception {
        
        String[] result = new String[this.MAX_FIELDS];
        addVehField(this.ds,rec,result);
        addVehField(this.AxleNum,rec,result);
        addVehField(this.Ht,rec,result);
        addVehField(this.Date,rec,result);
        addVehField(this.Time,rec,result);
        addVehField(this.Dir,rec,result);
        addVehField(this.Speed,rec,result);
        addVehField(this.Wbase,rec,result);
        addVehField(this.Hdwy,rec,result);
        addVehField(this.Gap,rec,result);
        addVehField(this.Ax,rec,result);
        addVehField(this.Gp,rec,result);
        addVehField(this.Rho,rec,result);
        addVehField(this.Cl,rec,result);
        addVehField(this.Nm,rec,result);
        addVehField(this.Vehicle,rec,result);
        
        return result;
    }

    /**
     * The date and the time of day are parsed on their own and their millis are summed.
     * result.time is always overwritten, and is 0 if neither field exists. A malformed date or
     * time throws ParseException. Malformed numbers become 0. ds, AxleNum, Ht, Gap, Rho, Nm and
     * Vehicle are written by fromVehicle but not read back here.
     */
    public void toVehicle(String[] fields,MetrocountVehicleRec result) throws Exception {

    	long datetime=0;
    	if (Date!=null) 
    		datetime+=sdfFormatCPDate.parse(fields[Date.index]).getTime();
    	if (Time!=null) 
    		datetime+=sdfFormatCPTime.parse(fields[Time.index]).getTime();
    	result.time = datetime;
    	
    	if (Dir!=null) result.setDirection(fields[Dir.index]);
    	if (Speed!=null) result.speed=parseDouble(fields[Speed.index]);
    	if (Wbase!=null) result.wheelbase=parseDouble(fields[Wbase.index]);
    	if (Hdwy!=null) result.headway=parseDouble(fields[Hdwy.index]);    
    	if (Ax!=null) result.numberOfAxles=parseInt(fields[Ax.index]);        	
    	if (Gp!=null) result.numberOfGroups=parseInt(fields[Gp.index]);            	
    	if (Cl!=null) result.vehClass=parseInt(fields[Cl.index]);    
    }

    /**
     * Puts each present column's header text at its index; the other slots stay null.
     */
    public String[] toTitleLine(boolean addPadding) {
    	String r[] = new String[MAX_FIELDS];
    	addColumn(ds,r);
        addColumn(AxleNum,r);
    	addColumn(Ht,r);
    	addColumn(Date,r);
    	addColumn(Time,r);
    	addColumn(Dir,r);
    	addColumn(Speed,r);
    	addColumn(Wbase,r);
    	addColumn(Hdwy,r);
    	addColumn(Gap,r);
    	addColumn(Ax,r);
    	addColumn(Gp,r);
    	addColumn(Rho,r);
    	addColumn(Cl,r);
    	addColumn(Nm,r);
    	addColumn(Vehicle,r);
    	return r;
    }
    
    private void addColumn(MCVehicleFileHeaderField col, String[] result) {
        if (col!=null) {
        	result[col.index]=col.header;       	
        }
    }
    private void addVehField(MCVehicleFileHeaderField col, MetrocountVehicleRec rec, String[] result ) {
        if (col!=null) {
        	result[col.index]=col.apply(rec);       	
        }
    }
    
    
    /**
     * Trims before parsing, e.g. " 57.3" gives 57.3. Blank, malformed or null input gives 0
     * instead of an exception, and parseInt below does the same.
     */
    private double parseDouble(String value) {
    	try {
    		return Double.parseDouble(value.trim());
    	} catch (Exception ex) {
    		return 0;
    	}
    }
    
    private int parseInt(String value) {
    	try {
    		return Integer.parseInt(value.trim());
    	} catch (Exception ex) {
    		return 0;
    	}
    }
    

}
