package gov.obdeza.traffic.trafficorder;

import com.wellalin.traffic.common.TimeUtils;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * 256 byte header of RTC
*/

public class RTCHeader implements Comparable<RTCHeader>
{

	public int RLOCN;
	private int RAREA;
	private int RSITEH;
	private int RSITEL;
	private int RDIRCH;
	private int RUNITH;
	private int RUNITL;
	private RTYPEEnum RTYPE;
	public enum CountIntervalEnum
	{
		DAY(24*60), HOUR_24(24*60), HOUR(60), MIN_15(15), MIN_5(5), MIN_1(1)
		;
		public final int Minutes;
		CountIntervalEnum(int min) { Minutes = min; }
	}
	private CountIntervalEnum RINTVL;
	public class CheckCounter
	{
		public int H; //x10000
		public int M; //x100
		public int L;
		
		public int getTotal()
		{
			return ( this.H  * 10000 ) + ( this.M * 100 ) + ( this.L );
		}
	}
	public final CheckCounter RCHK = new CheckCounter();
	private int RAXL1; //axle count for veh class = 1
	private int RAXL2; //axle count for veh class = 2
	private TrafficorderOperatingMode ROPER;

	private static class RTCDateData
	{
		public int CENT;
		public int YEAR;
		public int MNTH;
		public int DAY;
		public int HOUR;
		public int MIN;
		public int SECND;
		public int DECI;

		public GregorianCalendar toCalendar(boolean addSubHour)
		{
			if (addSubHour)
				return TimeUtils.newCalendar(getYear(), MNTH-1, DAY, HOUR, MIN, SECND, DECI*100);
			else
			    return TimeUtils.newCalendar(getYear(), MNTH-1, DAY, HOUR, 0, 0, 0);							
		}

		public int getYear()
		{
			return CENT * 100 + YEAR;
		}
		@Override
		public String toString(){
			return getYear() + "/" + MNTH +"/" + DAY + " " + HOUR +":" + MIN + ":" + SECND;
		}
	}

	private final RTCDateData R = new RTCDateData();
	private final RTCDateData RC = new RTCDateData();
	private final RTCDateData RE = new RTCDateData();

	private int RINTVE;
	private int RDIST;
	
	private int RCLASS;
	private int RSPEED;
	public final CheckCounter RVCNT = new CheckCounter();

	public int getADT()
	{
		double days = this.getHoursActive() / 24D;
		if (days == 0D) return 0;
		return (int) Math.rint(this.RVCNT.getTotal() / days);
	}
		

	public int RFREE; //freeway 

	private int RSCMTH;
	private int RSCDAY;
	private int RSCH[][] = new int[4][2];


	private int PROGRAM_XX;
	private int PROGRAM_YY;

	private final StringBuilder TEXT = new StringBuilder();
	private void fromByteArray(byte[] data)
	{
		RAREA = data[26];
		RSITEH = data[27];
		RSITEL = data[28];
		int i=128;
		while ( data[i] != 0 ) 
		{ 
			TEXT.append((char) data[i++]); 
			if (i > 250) break;
		}
	}

	public Date getDate() { return R.toCalendar(false).getTime(); }
	public GregorianCalendar getCountStartDate()
	{
		return RC.toCalendar(true);
	}
	public int getYearStarted() { return this.RC.getYear();}
	public GregorianCalendar getLastRecordEndDate()
	{
		return RE.toCalendar(true);
	}
	
	public long computeCountTime(int numTalliesReceived){
		GregorianCalendar gc = RC.toCalendar(false);
		return gc.getTimeInMillis() + ( (numTalliesReceived) * this.getCountInterval().Minutes * TimeUtils.MSEC_IN_MINUTE );
	}
	
	
	private int getSiteNumber(){
		return (( RSITEH * 100 ) + ( RSITEL ));
	}
	
	public int getUnitNumber(){
		return (( RUNITH * 100 ) + ( RUNITL ));
	}

	public int getHoursActive()
	{
		return TimeUtils.hoursDifference ( this.getCountStartDate().getTimeInMillis(), 
				this.getLastRecordEndDate().getTimeInMillis());
	}
	
	public long numberOfIntervals()
	{
		long DurationMSecs = this.getLastRecordEndDate().getTimeInMillis() - this.getCountStartDate().getTimeInMillis();
		return DurationMSecs / (this.RINTVL.Minutes * TimeUtils.MSEC_IN_MINUTE);
	}

	/**
	 * Returns road name, removing line feeds etc.
	 * */
	public String getRoadName(){
		return TEXT.toString().replace('\r', ' ').replace('\n', ' ').trim();
	}

	public int getSchedule(int schedID, boolean beginOrEnd){
		return beginOrEnd ? RSCH[schedID-1][0] : RSCH[schedID-1][1];
	}

	public RTCDirCode getDirectionCode(){
		return RTCDirCode.values()[RDIRCH];
	}

	private enum RTYPEEnum
	{
		Loop, Tube, Treadle, Piezo
	}

	public String getDetectorType(){
		if ( RTYPE == null)
			return "invalid dt";

		return RTYPE.name();
	}
	public int getSpeedOfLastVehicle(){
		return RSPEED;
	}
	private String statId_cache = null;
	public String getStationId()
	{
		return getStationId(true);
	}
	public String getStationId(boolean addDecimalPoint)
	{
		// only the decimal point form is cached
		if (addDecimalPoint && statId_cache != null) return statId_cache;
		StringBuilder result = new StringBuilder();
		if (this.RAREA < 10) result.append('0');
		result.append(this.RAREA); //no decimal places
		if (addDecimalPoint) result.append('.');
		int sn = getSiteNumber();
		if (sn < 100)
		{
			result.append('0');
			if (sn < 10)
				result.append('0');
		}
		result.append(sn);
		String id = result.toString();
		if (addDecimalPoint) statId_cache = id;
		return id;
	}

	public String getStationId_Dir(){
		return getStationId() + "-" + getDirectionCode().ordinal();
	}

	/**
	 * Add new header data from one split off header
	 * */
	public void read0to128(byte[] data)
	{
		R.CENT = data[16];
		R.YEAR = data[17];
		R.MNTH = data[18];
		R.DAY =  data[19];
		R.HOUR = data[20];
		R.MIN = data[21];
		R.SECND = data[22];
		R.DECI = data[23];
		RLOCN = data[25];
		RAREA = data[26];
		RSITEH = data[27];
		RSITEL = data[28];
		RDIRCH = data[29];

		RUNITH = data[30];
		RUNITL = data[31];

		try
		{
			RTYPE = RTYPEEnum.values()[data[32]];
		}
		catch (Exception ex) {
			RTYPE = null;
		}
		RINTVL = CountIntervalEnum.values()[data[33]];

		RCHK.H = data[39];
		RCHK.M = data[40];
		RCHK.L = data[41];
		
		RAXL1 = data[42];
		RAXL2 = data[43];

		ROPER = TrafficorderOperatingMode.values()[data[46]];

		RC.CENT =  data[47];
		RC.YEAR =  data[48];
		RC.MNTH =  data[49];
		RC.DAY =   data[50];
		RC.HOUR =  data[51];
		RC.MIN =   data[52];
		RE.CENT =  data[53];
		RE.YEAR =  data[54];
		RE.MNTH =  data[55];
		RE.DAY  =  data[56];
		RE.HOUR =  data[57];
		RE.MIN  =  data[58];

		RINTVE  =  data[59];
		RDIST   =  data[75];
		RCLASS  =  data[76];
		RSPEED=    data[77];

		RVCNT.H = data[78];
		RVCNT.M = data[79];
		RVCNT.L = data[80];

		this.RFREE = data[81];

		this.RSCMTH=data[90];
		this.RSCDAY=data[91];
		this.RSCH[0][0]=data[92];
		this.RSCH[0][1]=data[93];
		this.RSCH[1][0]=data[94];
		this.RSCH[1][1]=data[95];
		this.RSCH[2][0]=data[96];
		this.RSCH[2][1]=data[97];
		this.RSCH[3][0]=data[98];
		this.RSCH[3][1]=data[99];

		PROGRAM_XX = data[126];
		PROGRAM_YY = data[127];		
	}
	public void appendToText(byte[] data)
	{
		TEXT.append(byteArrayToString(data, 0, data.length));
	}
	private StringBuilder byteArrayToString( byte[] array,int startIndex,int length)
	{				
		StringBuilder result = new StringBuilder();
		for(int idx = startIndex; idx < length+startIndex; idx++)
		{		
			if ( array[idx] != '\u0000')
			result.append((char) array[idx]); 
								
		}		
		return result;		
	}

	private int endOfTextMessage;
	private int HEADER_END;

	public boolean has256Byte(){
		if 		( ( ( PROGRAM_XX == 1 ) && (PROGRAM_YY ==8 )) ||
				( ( PROGRAM_XX == 1 ) && (PROGRAM_YY == 9) )  ||
				( ( PROGRAM_XX == 2 ) && (PROGRAM_YY == 4) ))
			return true;
		else return false;
	}
	public boolean has192Bytes(){
		if 		( PROGRAM_XX <= 16 && PROGRAM_XX >= 15)
			return true;
		else return false;
	}
	public boolean has128Bytes(){
		if 		( ( ( PROGRAM_XX == 1 ) && (PROGRAM_YY == 3 ) ) ||
				( ( PROGRAM_XX == 1 ) && (PROGRAM_YY == 5) ))
			return true;

		else
			return false;
	}

	public TrafficorderOperatingMode getOperatingModeEnum()
	{
		return ROPER;
	}
	public int getOperatingMode() { return this.ROPER.ordinal(); }

	public CountIntervalEnum getCountInterval() { return this.RINTVL; }
	public int[] getAxleCounts(){
		return new int[] { this.RAXL1, this.RAXL2 };
	}

	public int compareTo(RTCHeader o)
	{
		int comp1 = getStationId_Dir().compareTo(o.getStationId_Dir());
		if (comp1 == 0)
			comp1 = getCountStartDate().compareTo(o.getCountStartDate());

		return comp1;
	}

	public boolean equalsHeader(RTCHeader o)
	{
		return compareTo(o)==0;
	}
}
