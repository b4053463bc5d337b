/*
 * Writes raw traffic observations as Queensland Traffic Data Format text: a header block, one line
 * per vehicle, optional per-interval tally lines, then an [END] marker. Settings arrive as a
 * key/value map through accept(Map), which must run before accept(RawTrafficData, File) for them
 * to take effect. That file path calls write, which builds the header from the data's station with
 * any overrides from options.S. It then lets the QTDF_DATA formats render each vehicle or tally,
 * passing this encoder to them, and finally appends a checksum to the closed file. Vehicles
 * without axle groups are grouped on the way, and tallies are counted per interval, channel, class
 * and speed bin.
 */
package org.solrinix.wimnet;

import com.ixnovia.apputils.CopyUtils;
import com.ixnovia.apputils.Nullifier;

import solvedex.traffic.formats.AxleGroupRec;
import solvedex.traffic.formats.ChannelData;
import solvedex.traffic.formats.ChannelDirEnum;
import solvedex.traffic.formats.ChannelLaneData;
import solvedex.traffic.formats.LatLongCoordinate;
import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.RawTrafficDataHeader;
import solvedex.traffic.formats.RawTrafficDataStation;
import solvedex.traffic.formats.StationLabelElementField;
import solvedex.traffic.formats.TallyDurationEnum;
import solvedex.traffic.formats.VehicleRec;
import solvedex.traffic.formats.operators.aus.Ixdalin94Classifier;

import java.io.File;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.ToIntFunction;

/**Encoder for the Queensland Traffic Data Format.
 * 
 * Within PrintWriter, the default end-of-line delimiter is the (local) platform default.  This is reported
 * by System.getProperty("line.separator"). On windows, "\r\n"
 * 
 * This encoder ends lines with "\r\n" unless another EOLPrinter is chosen.
 */
public class QTDFEncoder implements BiConsumer<RawTrafficData, File>, Consumer<Map<String,Object>>
{
	final char ZERO='0';
	protected final char COMMA=',';
	/** the field separator of the vehicle records */
	protected final char fs=COMMA;
	/**
	 * These formats are encoder fields, and the encoder is passed as this to every QTDF_DATA
	 * render call, so all records share them; DecimalFormat and SimpleDateFormat keep internal
	 * state, so one encoder should write for one thread at a time.
	 */
	protected DecimalFormat dfa=new DecimalFormat("0000");
    protected final DecimalFormat df2_2=new DecimalFormat("00.00");
    protected DecimalFormat df3_2=new DecimalFormat("000.00");

	protected final String FIVE_ZEROS="00000";
	protected final SimpleDateFormat sdf_yyyyMMdd=RawFmtUtils.simpleDateFormat("yyyyMMdd");
	protected SimpleDateFormat sdf_HHmm=RawFmtUtils.simpleDateFormat("HHmm");
	protected final SimpleDateFormat sdf_HHmmssSSS=RawFmtUtils.simpleDateFormat("HHmmssSSS");
	
	/**
	 * Settings read by write and accept; the defaults give CRLF lines, a checksum, vehicle
	 * records, no tallies and header version "1.04".
	 */
	public static class QTDFEncoder_Options {
		protected int WM_MAX_GROUPS=9,WM_MAX_AXLES=25;
		/**
		 * Each channel keeps 1+MAX_VEHICLE_CLASS class rows, so with 12 the classes 0 to 12 are
		 * counted and any higher class is dropped.
		 */
		public int MAX_VEHICLE_CLASS=11+1;
		/**Output tallied data based on this interval. */
		public TallyDurationEnum TD=TallyDurationEnum.off;
		public EOLPrinter linefeed=EOLPrinter.CRLF;
		public boolean addChecksum=true,includeVehicleRecs=true;
		public boolean includeTallyRecs() { return this.TD!= TallyDurationEnum.off; }
		public int useVersion=4;
		/**Return quality code for this vehicle. */
		public ToIntFunction<VehicleRec> qcCheck;
		public Properties qcCheckParams;
		/**
		 * Eleven ascending boundaries in km/h give twelve speed bins: below 40, one bin per 10
		 * km/h step, and 140 or more in the last bin.
		 */
		public double speedBins_11[]=new double[]{40,50,60,70,80,90,100,110,120,130,140};
		private RawTrafficDataStation S;
		
		/**
		 * A null value or an unknown key changes nothing; each key is compared in turn, so only
		 * the matching branch runs.
		 */
		public void setInitProperty(String key, Object value)
		{
			if ( value==null ) return;
			if ( key.equals("useVersion") ) this.useVersion=Integer.parseInt(value.toString());
			// The value must name a class with a public no-argument constructor whose instance is
			// a ToIntFunction<VehicleRec>; any failure is swallowed and qcCheck keeps its previous
			// value.
			if ( key.equals("qcCheck") ) {
				try {
					Object o=Class.forName(value.toString()).getConstructor().newInstance();
					this.qcCheck=(ToIntFunction<VehicleRec>) o;
				} catch (Throwable e) {}
			}
			// If the file cannot be read, the exception is swallowed before the assignment, so
			// qcCheckParams keeps its old value.
			if ( key.equals("qcCheckFile") ) {
				try {
					qcCheckParams=CopyUtils.loadProperties(new File(value.toString()));
				} catch (Throwable e) {}
			}
			if ( key.equals("S") ) this.S=(RawTrafficDataStation) value;
			// A comma-separated list such as "30,60,90" replaces the defaults, which sets the
			// number of speed bins to its length plus one.
			if ( key.equals("speedBins") ) this.speedBins_11=RawFmtUtils.splitDouble( value.toString(),',');
			if ( key.equals("tallyMinutes") ) this.TD= TallyDurationEnum.fromString( value.toString());
			// Matching ignores case, so "lf" selects LF; any other name makes valueOf throw
			// IllegalArgumentException.
			if ( key.equals("eol") ) this.linefeed=EOLPrinter.valueOf(value.toString().toUpperCase());
			if ( key.equals("includeVehicles") ) this.includeVehicleRecs=Boolean.parseBoolean(value.toString());
		}
	}
	public final QTDFEncoder_Options options=new QTDFEncoder_Options();
	
	@Override
	public void accept(Map<String,Object> t) {
		for (String key: t.keySet() ) {
			Object value=t.get(key);
			options.setInitProperty(key, value);
		}
	}
	
	@Override
	public void accept(RawTrafficData data, File output) {
		PrintWriter out = null;
		try { out = new PrintWriter(output); } catch (Exception e) {
			if ( out!=null) out.close();
			throw new RuntimeException(e);
		}
		// The writer is closed even if write throws; the checksum step runs only after this close,
		// once all text has reached the file.
		try {
			write(data, out);
		} finally { out.close(); }
		
		//#6. add checksum
		if ( !options.addChecksum) return;
		try {
			QTDFChecksum checksum=new QTDFChecksum();
			checksum.appendToFile(output);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}		
	}

	/**
	 * Fills in axle groups for a vehicle that has axles but no groups, using the grouper from
	 * Ixdalin94Classifier; a vehicle that already has groups is left untouched.
	 */
	static class DoRegroup implements Consumer<VehicleRec> {
		final Consumer<VehicleRec> grouper=Ixdalin94Classifier.createGrouper(3.2d);
		public DoRegroup() {}
		public void accept(VehicleRec v) {
			if ( v.axleGroups!=null && v.axleGroups.size()>0) return;
			if ( v.axles.size()==0) return;
			grouper.accept(v);
		}
	}
	
    /**
     * Writes to out in order: header, vehicle records, tally records, [END]. It neither opens nor
     * closes out; it only flushes it.
     */
    public void write(RawTrafficData data,PrintWriter out)
    {
    	QTDF_DATA DATA_V=null,DATA_V_fex=null,DATA_T[]=null;
    	if (options.includeVehicleRecs) {
    		//#1.  Vehicles data
    		DATA_V=QTDF_DATA.fromHeader_V(data.header);
    		// The exception format is derived from the plain vehicle format and exists only when
    		// vehicle records are on.
    		DATA_V_fex=DATA_V.getException();
    	}
    	if (options.includeTallyRecs()) {
    		//#2.  Tally data
    		DATA_T=QTDF_DATA.fromHeader_T(data.header);
    	}
    	

		//User has specified additional header information?
		String DESC=null;
		LatLongCoordinate COORD=new LatLongCoordinate();
		// The user station's description and coordinate are used first. Each incoming channel with
		// a user channel of the same ID takes that channel's from and to1 where they are defined,
		// which changes data.header's channels in place.
		if ( options.S!=null) {
			DESC=options.S.SL.getStationLabel( StationLabelElementField.description);
			COORD=options.S.SG.getCoordinate();
			for (ChannelData incomingCD : data.header.S.getAllChannels()) {
				ChannelData userDefined_CD=options.S.getChannel(incomingCD.getChannelID() );
				if ( userDefined_CD==null) continue;
				
				if ( userDefined_CD.from.isDefined() ) incomingCD.from.copyFrom(userDefined_CD.from);
				if ( userDefined_CD.to1.isDefined() ) incomingCD.to1.copyFrom(userDefined_CD.to1);
			}
		}

		// These fallbacks apply when no user station was set, or when it gave no description or an
		// unset coordinate.
		if ( DESC==null) DESC=data.header.S.SL.getStationLabel( StationLabelElementField.description);
		if ( !COORD.isSet() ) COORD=data.header.S.SG.getCoordinate();
		List<String> headerLines;
		// The version is "1.0" followed by useVersion, so 4 gives "1.04"; a useVersion of 0 or
		// less passes a null coordinate and so drops the GPSC line.
		headerLines=toHeader("1.0"+options.useVersion, data.header.S.SI.getValue(), DESC,
					data.header.S.SR.getStartTime(), data.header.S.SR.getEndTime(), 
					options.useVersion>0? COORD:null, 
					data.header.S.getNumberOfChannels(), data.header.S.getAllChannels(),
					DATA_V,DATA_V_fex,DATA_T);
		// Null entries from toHeader mark separator lines and go through Nullifier.notNull before
		// printing.
		for (String l : headerLines ) options.linefeed.println(out,Nullifier.notNull(l).toString());

		DoRegroup regrouper=new DoRegroup();
		//#3  Vehicle data
		if (options.includeVehicleRecs) { 
	    	for ( VehicleRec v:data.observations() ) {
	    		regrouper.accept(v);
	    		String line=null;
	    		// The QC result is stored on the vehicle. A code above 0 other than 100 selects
	    		// the exception format; 0, 100 or a negative code falls back to the plain vehicle
	    		// line.
	    		if ( DATA_V_fex!=null && options.qcCheck!=null) {
	    			v.otherClassifications.qc=options.qcCheck.applyAsInt(v);
	    			if ( v.otherClassifications.qc>0 && v.otherClassifications.qc!=100)
	    				line=DATA_V_fex.toString(v,this);
	    		}
	    		if ( line==null) line=DATA_V.toString(v,this);
		    	options.linefeed.println(out, line);
	    	}
		}
		
		//#4.  Tallied data
		if ( options.includeTallyRecs() ) {
			QTDFAllFileTallies allTallies=new QTDFAllFileTallies(data.header,options.speedBins_11,options.MAX_VEHICLE_CLASS,options.TD);
			for (VehicleRec v:data.observations() ) {
	    		// The tally pass walks the observations a second time, so regrouping here also
	    		// covers runs with vehicle records turned off.
	    		regrouper.accept(v);
				allTallies.accept(v);
			}

	    	// Intervals come out in ascending time, and each tally is offered to every format in
	    	// DATA_T order; a format returning null writes nothing for that interval.
	    	for (Long time: allTallies.allTimes() ) {
	    		QTDFTally tally=allTallies.tallies.get(time);
				for (QTDF_DATA d:DATA_T) {
	    			String[] lines=d.toStrings(tally,this);
	    			if ( lines==null) continue;
	    			for (String line : lines) options.linefeed.println(out, line);
	    		}
	    	}
	    }
		options.linefeed.println(out,"[END]");
		out.flush();
    }

    /**
     * Adds a "name,value" line, or no line at all when value is null.
     */
    private void add(List<String> result,String name,String value) {
    	if (value==null) return;
		result.add(name+","+value);
    }

    
    /**
     * One QTDFTally is created per interval, on the first vehicle that falls into it, so an
     * interval without vehicles has no entry and no output.
     */
    static class QTDFAllFileTallies implements Consumer<VehicleRec>
    {
    	final List<Integer> sortedChannelIDs=new ArrayList<Integer>();
    	final TallyDurationEnum duration;
    	final double[] speedBins_11;
    	final int maxVehClass;
 
    	//key is the trimmed interval time, value is the tally for that interval.
    	final HashMap<Long,QTDFTally> tallies=new HashMap<Long,QTDFTally>();

    	QTDFAllFileTallies(RawTrafficDataHeader header, double[] speedBins_11, int maxVehClass,
        		TallyDurationEnum duration ) {
    		this.speedBins_11=speedBins_11;
    		this.maxVehClass=maxVehClass;
    		this.duration=duration;
	    	for (ChannelData cd: header.S.getAllChannels()) sortedChannelIDs.add( cd.getChannelID());
	    	Collections.sort(sortedChannelIDs);
    	}
    	public Collection<Long> allTimes() {
    		ArrayList<Long> result=new ArrayList<Long>();
    		result.addAll(tallies.keySet());
    		Collections.sort(result);
    		return result;
    	}
    	public void accept(VehicleRec v) {
    		// The key is the millisecond time of the calendar that duration.trim returns, so
    		// vehicles trimming to the same instant share one tally.
    		GregorianCalendar gc=duration.trim(v.getTime());
    		QTDFTally tly=tallies.get(gc.getTimeInMillis() );
    		if ( tly==null) {
    			tly=new QTDFTally(gc.getTimeInMillis(),this.sortedChannelIDs,this.maxVehClass,speedBins_11);
    			tallies.put(gc.getTimeInMillis(), tly);    			
    		}
    		tly.accept(v);
    	}
    }
    
    
    /**
     * Every header channel gets its counter up front, so a channel with zero vehicles still
     * appears in the tally.
     */
    static class QTDFTally implements Consumer<VehicleRec>
    {
    	public final long time;
    	final double speedBinBoundaries_11[];
    	final int maxVehClass;
    	//key is channel, value is the tally for that channel.
    	final HashMap<Integer,QTDFTally_ByChannel> byChannel=new HashMap<Integer,QTDFTally_ByChannel>();
    	private final List<Integer> channelIDs;
    	public QTDFTally(long time, List<Integer> sortedChannelIDs, int maxVehClass, double[] speedBinBoundaries_11 ) {
    		this.time=time;
    		this.speedBinBoundaries_11=speedBinBoundaries_11;
    		this.maxVehClass=maxVehClass;
    		for (Integer ch: sortedChannelIDs) {
    			byChannel.put( ch, new QTDFTally_ByChannel(ch,this));
    		}
    		channelIDs=sortedChannelIDs;
    	}
    	public void accept(VehicleRec veh) {
    		// The vehicle's channelID must be a header channel, because byChannel holds no other
    		// keys.
    		QTDFTally_ByChannel c=byChannel.get( veh.channelID);
    		c.inc( veh.getTCValue(), veh.getSpeedKph() );
    	}
    	public long getTime() { return time; }
    	public Collection<Integer> channelIDs() { return channelIDs; }
    }
    

    /**
     * Counts one channel's vehicles by class, and by class and speed bin together; each class row
     * has one bin more than there are speed boundaries.
     */
    static class QTDFTally_ByChannel
    {
    	final QTDFTally parent;
    	//[vehClass] --> vehicle count
    	final int[] classBins;
    	//[vehClass [speed bin]] --> vehicle count;
    	final int[][] classBySpeedBins;
    	public final int channelID;
    	QTDFTally_ByChannel(int ch,QTDFTally p) {
    		parent=p;
    		this.channelID=ch;
    		classBins=new int[1+p.maxVehClass];
    		classBySpeedBins=new int[1+p.maxVehClass][p.speedBinBoundaries_11.length+1];
    	}
    	public void inc(int TC,double kph) {
    		int sbin=-1;
    		// Stops at the first boundary above kph. With the default boundaries, 35 km/h lands in
    		// bin 0, exactly 40 in bin 1, and 150 runs past every boundary into bin 11.
    		for (sbin=0; sbin < parent.speedBinBoundaries_11.length; sbin++) {
    			if ( kph < parent.speedBinBoundaries_11[sbin]) {
    				break;
    			}
    		}
    		if (sbin<0) sbin=parent.speedBinBoundaries_11.length;
    		// A class outside 0..maxVehClass makes the first increment throw, and the exception is
    		// swallowed, so that vehicle is counted in neither array.
    		try {
    			classBins[TC]++;
    			classBySpeedBins[TC][sbin]++;
    		} catch (ArrayIndexOutOfBoundsException e) {
    			
    		}

    	}
    	public long getTime() { return parent.getTime(); }
    	
    	public int[] getTCBins() { return classBins; }
    	public int[] getSDBins(int TC) { return classBySpeedBins[TC]; }
    }
    
    
    
    static class ToDirCode implements ToIntFunction<ChannelDirEnum> {
    	/**QTDD code:<br>
    	  0=None or undefined</br>
    	  1=North</br>
    	  2=East</br>
    	  3=South</br>
    	  4=West</br>
    	  5=North-East</br>
    	  6=South-East</br>
    	  7=South-West</br>
    	  8=North-West
    	  
    	 */
    	@Override
    	public int applyAsInt(ChannelDirEnum input)
    	{
    		// Cardinal directions take codes 1 to 4 and diagonals 5 to 8; any value not listed
    		// maps to 0, like undefined.
    		switch (input) {
    		case undefined:
    			return 0;
    		case n:
    			return 1;
    		case ne:
    			return 5;
    		case e:
    			return 2;
    		case se:
    			return 6;
    		case s:
    			return 3;
    		case sw:
    			return 7;
    		case w:
    			return 4;
    		case nw:
    			return 8;
    		default:
    			return 0;
    		}
    	}
    }
    
    private final ToIntFunction<ChannelDirEnum> toDirCode=new ToDirCode();
    
    /** force channel number to two digits, lane number to 2 digits
     * Provide lane number 01 if no lane is defined for this channel.
     * Omit the direction code if this channel has no defined direction.
     */
    private String toString(ChannelData cd) {
    	// Channel 3 with an undefined lane and direction east gives "03,01,2"; with an undefined
    	// direction it gives just "03,01".
    	StringBuilder LANE=new StringBuilder();
		LANE.append( padZero(cd.getChannelID(),2) );
		LANE.append(COMMA);
		if ( cd.to1.lane== ChannelLaneData.undefined) LANE.append(padZero(1,2));
			else LANE.append( padZero(cd.to1.lane.getCode(),2));
		if ( cd.to1.getDir()!= ChannelDirEnum.undefined) {
			LANE.append(COMMA);
			LANE.append( toDirCode.applyAsInt( cd.to1.getDir() ));
		}
		return LANE.toString();
    }
    

    public List<String> toHeader(String ver, String SITE, String DESC, long from, long to,
    		LatLongCoordinate GPSC,int LLCT, 
    		Iterable<ChannelData> channels,
    		QTDF_DATA DATA_V, QTDF_DATA DATA_V_fex, QTDF_DATA[] DATA_T)
	{
    	// Lines come in this order: title, separator (null), [HEADER], SITE, DESC, DATE, GPSC,
    	// LLCT, one LANE per channel, DATA for the vehicle, exception and tally formats,
    	// separator, [BEGIN].
    	ArrayList<String> result=new ArrayList<String>();
		result.add("[QTDF],"+ver+",Queensland Traffic Data Format Ver "+ver);
		result.add(null);
		result.add("[HEADER]");
		add(result,"SITE",SITE);
		// Commas become periods so the description stays a single field of the comma-separated
		// line.
		if ( DESC!=null) add(result,"DESC",DESC.replace(',', '.'));
		
		//DATE    start date,start time,end date,end time
		if ( from >0 && to>0) {
			String DATE=sdf_yyyyMMdd.format(from)+COMMA+sdf_HHmm.format(from)+
					COMMA+sdf_yyyyMMdd.format(to)+COMMA+sdf_HHmm.format(to);
			add(result,"DATE",DATE);
		}
				
		//GPSC lat,long,GDA94
		if ( GPSC!=null && GPSC.isSet()) {
			DecimalFormat df=new DecimalFormat("0.00000000");
			String line=df.format(GPSC.getLatitude())+COMMA+df.format(GPSC.getLongitude())+
					//Geodetic parameter code
					COMMA+"GDA94";
			add(result,"GPSC",line);
		}
		
		
		//LLCT    1-99      Local Lane Count.  Number of exposed vehicle detectors in this sample. 
		
		//LANE    nn,ee,dd  nn=2-digit channel number. ee=2-digit lane code.
		//                  dd omitted, or code for the Direction of travel this lane is on:
		//				  1=North, 2=East, 3=South, 4=West, 5=North-East, 6=South-East, 7=South-West, 8=North-West      
		add(result,"LLCT",padZero(LLCT,2) );
		for (ChannelData cd : channels) {
			add(result,"LANE",toString(cd) );
		}
		
		if (DATA_V!=null) add(result,"DATA",DATA_V.toHeaderString(null,this));
		if (DATA_V_fex!=null) add(result,"DATA",DATA_V_fex.toHeaderString(null,this));
		if ( DATA_T!=null) {
			for (QTDF_DATA t:DATA_T) {
				add(result,"DATA",t.toHeaderString(null,this));
	    	}
		}
		
		result.add(null);
		result.add("[BEGIN]");
		return result;
	}

	/**Version 1.00 header with a single channel.
	 */
    public List<String> toHeaderV100(String SITE,String DESC,long from, long to, int LANE,int CHANNEL, 
    		QTDF_DATA DATA_V, QTDF_DATA DATA_V_fex, QTDF_DATA[] DATA_T)
    {
    	// A fresh one-channel station is built only so toHeader can be reused; the coordinate
    	// comes from that new station, and the version is fixed at "1.00".
    	RawTrafficDataStation S=new RawTrafficDataStation();
    	S.addChannel(CHANNEL).to1.lane= ChannelLaneData.fromCode(LANE);
    	return toHeader("1.00",SITE,DESC,from, to,S.SG.getCoordinate(),S.getNumberOfChannels(),
    			S.getAllChannels(),  DATA_V, DATA_V_fex, DATA_T);
    }
    
    /**
     * Left-pads value to length characters and never truncates: padZero(7,2) gives "07", while
     * padZero(123,2) gives "123".
     */
    String padDigit(int value, int length,char pad)
    {
	    String str=Integer.toString(value);
	    StringBuilder result=new StringBuilder();
	    while ( result.length()<length-str.length()) result.append(pad);
	    result.append(str);
		return result.toString();
    }
    protected String padZero(int value, int length) { return padDigit(value,length,ZERO); }
    
    
    /**
     * DEFAULT ends lines with PrintWriter's platform separator. CRLF and LF write a fixed
     * terminator, and for a null value they write only the terminator.
     */
    public static enum EOLPrinter {
    	DEFAULT {
    		public void println(PrintWriter out, Object value) {out.println(value);}
    	}, 
    	CRLF {
	    	public void println(PrintWriter out, Object value) {
	    		if ( value!=null) out.print(value); 
	    		out.print("\r\n");
	    	}
    	}, LF {
	    	public void println(PrintWriter out, Object value) {
	    		if ( value!=null) out.print(value); 
	    		out.print("\n");
	    	}
    	};
    	public abstract void println(PrintWriter out, Object value);
    }
    

    /**
     * Joins the axle count of each group, so groups of 1, 2 and 3 axles give "123"; with no group
     * list the result is an empty string.
     */
    static class ToVehConfig implements Function<VehicleRec,String> {
		@Override
    	public String apply(VehicleRec vehicle) {
			StringBuilder result=new StringBuilder();
    		if (vehicle.axleGroups==null) return result.toString();
    		for (int ii=0; ii< vehicle.axleGroups.size(); ii++ ) result.append( vehicle.axleGroups.get(ii).naxles() );
    		return result.toString();
    	}
    };
    
}
