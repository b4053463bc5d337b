/*
 * Holds one user's current selection: a traffic monitoring station, a stream within it (a single
 * location, the whole site or a direction), a station group, a from/to time range and a time
 * filter. The update overloads read request parameters, build both dates, select the site, clamp
 * to the site's valid date, then apply the stream id, group and filter. Whenever the stored
 * station is replaced, the stream is reset to the station's first logging position and a new empty
 * report summary cache is created. Lookups go through the service in field s, or through
 * WimnetWebHelper when s is unset.
 */
package com.wellalin.traffic.common;

import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.Stream.STREAM_TYPE;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;

import jakarta.servlet.http.HttpServletRequest;

import java.io.Serializable;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class LocationContext implements Serializable {

	public final static long serialVersionUID=3;

	/**
	 * Prefix on a stream id that selects the direction-to stream. Any other non-numeric prefix,
	 * including DIR_FROM_KEY, selects direction-from. setStreamId strips the prefix before storing
	 * the id.
	 */
	public static final char DIR_TO_KEY='>';

	public static final char DIR_FROM_KEY='<';

	//not null, but definitely nothing
	public static final String NULL="";

	public static final String NO_GROUP_SELECTED="_";

	/**
	 * In setStreamId, a numeric id equal to this selects the whole site, and a lower id is
	 * ignored.
	 */
	private int NO_LOCATION_SELECTED=0;

	public static final int MAX_YEAR=10000;

	public static final int MIN_YEAR=1800;

	public static final String SITEID="_siteid";

	/**
	 * A new instance replaces this on every doSetStation, so cached summaries only ever describe
	 * the current station.
	 */
	private StationReportSummaryCache reportSummary;

	private TrafficMonitoringStation station;

	/** Id of the selected stream, as passed in the query parameter; for direction streams
	 *  the leading direction key is stripped */
	private String streamId=null;

	/**
	 * Used with streamId by getStream. SITE means the whole station with a null streamId.
	 */
	private STREAM_TYPE _streamType=STREAM_TYPE.LOCATION;

	private Date fromTime;

	private Date toTime;

	private String timeFilter;

	private SiteGroup siteGroup;

	/**
	 * Transient, so it is null after deserialization and getService then falls back to
	 * WimnetWebHelper.
	 */
	public transient WimnetServiceImpl s;

	private WimnetServiceImpl getService(){
		return s!=null ? s : WimnetWebHelper.getWimnetService();
	}

	public LocationContext(WimnetServiceImpl svc) {
		this.s=svc;
	}

	LocationContext() {
		this((WimnetServiceImpl)null);
	}

	/**
	 * Clears times and/or the whole location selection independently. Clearing locations also
	 * drops the group and creates a new report cache through doSetStation.
	 */
	public void reset(boolean times,boolean locations){
		if(times){
			fromTime=null;
			toTime=null;
		}
		if(locations){
			this.doSetStation(null);
			streamId=null;
			_streamType=STREAM_TYPE.LOCATION;
			siteGroup=null;
		}
	}

	/**
	 * Date parts missing from the request keep the current values, because the private update
	 * starts from the existing date. A missing _siteid yields -1, which setSite ignores. The site
	 * must be set before useValidDate, since the clamp uses the newly selected station's valid
	 * date.
	 */
	public void update(BIASServletRequestWrapper request) {
		this.fromTime=update(
				request.getParameter("_yearfrom"),
				request.getParameter("_monthfrom"),
				request.getParameter("_dayfrom"),
				request.getParameter("_hourfrom"),
				fromTime);
		this.toTime=update(
				request.getParameter("_yearto"),
				request.getParameter("_monthto"),
				request.getParameter("_dayto"),
				request.getParameter("_hourto"),
				toTime);
		/** the order of these 2 calls is important */
		this.setSite(request.getParameter("_siteid",-1));
		this.useValidDate(request.getParameter("usevaliddate"));
		// Checked after the clamp, which may have pulled toTime below fromTime. The Date object is
		// changed in place, so toTime is never earlier than fromTime.
		if(this.toTime.getTime()<this.fromTime.getTime())
			this.toTime.setTime(this.fromTime.getTime());
		try {
			this.setStreamId(request.getParameter("_locid"));
		} catch (Exception consumed) {
		}
		// Any exception from reading _sitegroup clears the group. The HttpServletRequest variant
		// instead keeps the group when the parameter is absent.
		try {
			this.setStationGroup(request.assertString("_sitegroup"));
		} catch(Exception causedByAssertString) {
			siteGroup=null;
		}
		this.setTimefilter(request.getParameter("_timefilter",null));
	}

	/**
	 * Same sequence as the BIAS variant. Here _siteid is only applied when present, and a
	 * non-numeric value throws NumberFormatException out of this method.
	 */
	public void update(HttpServletRequest request) {
		this.fromTime=update(
				request.getParameter("_yearfrom"),
				request.getParameter("_monthfrom"),
				request.getParameter("_dayfrom"),
				request.getParameter("_hourfrom"),
				fromTime);
		this.toTime=update(
				request.getParameter("_yearto"),
				request.getParameter("_monthto"),
				request.getParameter("_dayto"),
				request.getParameter("_hourto"),
				toTime);
		/** the order of these 2 calls is important */
		if(request.getParameter("_siteid")!=null)
			this.setSite(Integer.parseInt(request.getParameter("_siteid")));
		this.useValidDate(request.getParameter("usevaliddate"));
		if(this.toTime.getTime()<this.fromTime.getTime())
			this.toTime.setTime(this.fromTime.getTime());
		try {
			this.setStreamId(request.getParameter("_locid"));
		} catch (Exception consumed) {
		}
		this.setStationGroup(request.getParameter("_sitegroup"));
		this.setTimefilter(request.getParameter("_timefilter"));
	}

	/**
	 * A null name leaves the group unchanged, and the current group's name causes no reload. A
	 * name matching the virtual all-stations group builds that group locally; any other name is
	 * looked up through the service. Any failure clears the group.
	 */
	private void setStationGroup (String requestedSG) {
		if(requestedSG==null)
			return;
		try {
			if(siteGroup==null || !requestedSG.equals(siteGroup.getName())) {
				if(VirtualStationGroup_AllStations.matches(requestedSG))
					siteGroup=new VirtualStationGroup_AllStations();
				else
					siteGroup=getService().getPs().getPsSitegroup().getSiteGroup(requestedSG);
			}
		} catch(Exception ex) {
			siteGroup=null;
		}
	}

	/**
	 * Starts from current when it is positive, otherwise from epoch. If current is null, the
	 * calendar stays as newCalendar returned it. Each part that fails to parse leaves its field
	 * unchanged, so year "abc" keeps the current year. Month is the raw Calendar.MONTH value, so
	 * "0" means January. A null hour gives midnight, and minutes, seconds and milliseconds are
	 * always zeroed.
	 */
	private Date update(String year,String month,String day,String hour,Date current) {
		GregorianCalendar cal=TimeUtils.newCalendar();
		try {
			if(current.getTime()>0L)
				cal.setTimeInMillis(current.getTime());
			else
				cal.setTimeInMillis(0L);
		} catch(Exception consumed) {
		}
		try {
			cal.set(GregorianCalendar.YEAR,Integer.parseInt(year));
		} catch(Exception consumed) {
		}
		try {
			cal.set(GregorianCalendar.MONTH,Integer.parseInt(month));
		} catch(Exception consumed) {
		}
		try {
			cal.set(GregorianCalendar.DATE,Integer.parseInt(day));
		} catch(Exception consumed) {
		}
		try {
			if(hour==null)
				cal.set(GregorianCalendar.HOUR_OF_DAY,0);
			else
				cal.set(GregorianCalendar.HOUR_OF_DAY,Integer.parseInt(hour));
		} catch(Exception consumed) {
		}
		cal.set(GregorianCalendar.MINUTE,0);
		cal.set(GregorianCalendar.SECOND,0);
		cal.set(GregorianCalendar.MILLISECOND,0);
		return cal.getTime();
	}

	/**
	 * Only the exact string "true" triggers the clamp. toTime is lowered in place to the selected
	 * station's valid date when it is later than that date.
	 */
	private void useValidDate(String override) {
		if(override==null)
			return;
		if(!override.equals("true"))
			return;
		if(selected() && toTime!=null) {
			if(toTime.getTime()>station.getValidDate())
				toTime.setTime(station.getValidDate());
		}
	}

	public void update(Date date1,Date date2,TrafficMonitoringStation value) {
		this.doSetStation(value);
		this.updateDates(date1,date2);
	}

	/**
	 * Switches to the whole-site stream. If date2 precedes date1, toTime becomes the same Date
	 * object as fromTime.
	 */
	public void updateDates(Date date1,Date date2) {
		this._streamType=STREAM_TYPE.SITE;
		this.streamId=null;
		this.fromTime=date1;
		this.toTime=date2;
		if(this.toTime.getTime()<this.fromTime.getTime())
			this.toTime=this.fromTime;
	}

	/**
	 * The station is only changed here when none is selected, because setStreamId then loads the
	 * station that owns locId. Errors from setStreamId are swallowed.
	 */
	public void update(Date date1,Date date2,int locId) {
		this.fromTime=date1;
		this.toTime=date2;
		if(this.toTime.getTime()<this.fromTime.getTime())
			this.toTime=this.fromTime;
		try { this.setStreamId(Integer.toString(locId)); }catch(Exception consume){}
	}

	public String getStreamId() {
		return this.streamId;
	}

	/**
	 * Throws if no station is selected.
	 */
	public Stream getStream() throws Exception {
		return this.station.getStreams().getStream(_streamType, this.streamId);
	}

	public StationReportSummaryCache getReportSummaryCache() {
		return reportSummary;
	}

	public TrafficMonitoringStation getSite() {
		return this.station;
	}

	public int getSiteId() {
		return this.station.getId();
	}

	public boolean selected() {
		return this.station!=null;
	}

	/**
	 * True only for a selected station with LOCATION type and a non-null streamId.
	 */
	public boolean singleLocationSelected(){
		if( this.selected() && this._streamType==STREAM_TYPE.LOCATION)
			return streamId!=null;
		else
			return false;
	}

	/**
	 * Exposes the enum ordinal, so reordering STREAM_TYPE changes these numbers.
	 */
	public int getStreamType() {
		return this._streamType.ordinal();
	}

	public STREAM_TYPE getStreamTypeEnum() {
		return this._streamType;
	}

	public boolean stationSelected() {
		return this._streamType== STREAM_TYPE.SITE && this.station!=null;
	}

	public int getLocId() throws Exception {
		return getLocId(false);
	}

	/**
	 * Without a single selected location, and only when defaultToFirst is set, this picks the
	 * first logging position and stores it as the stream. Otherwise it returns the first location
	 * id of the current stream. If that lookup fails, streamId is cleared before rethrowing, so
	 * the bad id is not kept.
	 */
	public int getLocId(boolean defaultToFirst) throws Exception {
		if(!selected())
			ThrowWimnetException.locationNotFound(0);
		if(!this.singleLocationSelected()) {
			if(!defaultToFirst)
				ThrowWimnetException.locationNotFound(0);
			if(station.size()==0)
				ThrowWimnetException.locationNotFound(0);
			int locID = station.getLoggingPositions().getPosition(0).getId();
			this.setStreamId(Integer.toString(locID));
			return locID;
		} else try {
			return getStream().getLocationIds()[0];
		} catch(Exception ex) {
			this.streamId=null;
			throw ex;
		}
	}

	/**
	 * Any lookup exception counts as not found.
	 */
	public boolean hasSelectedLocation(int locid) {
		if(!selected())
			return false;
		else try {
			return getSite().getPositionById(locid)!=null;
		} catch (Exception ex) {
			return false;
		}
	}

	public SiteGroup getSiteGroup() {
		return siteGroup;
	}

	/**
	 * A null group raises an exception inside the try, so the result is NO_GROUP_SELECTED.
	 */
	public String getSiteGroupName() {
		try{
			return siteGroup.getName();
		} catch(Exception ex) {
			return NO_GROUP_SELECTED;
		}
	}

	/**
	 * A null argument leaves the filter unchanged, while an empty string clears it.
	 */
	public void setTimefilter( String tf ) {
		if(tf!=null) {
			if(tf.length()>0)
				timeFilter=tf;
			else
				timeFilter=null;
		}
	}

	public String getTimeFilter( ) {
		return timeFilter!=null?timeFilter:NULL;
	}

	public boolean hasSelectedTimeFilter() {
		return timeFilter!=null;
	}

	/**
	 * Checks run in this order. An equal id (ignoring case), a null or an empty value changes
	 * nothing. A station with exactly one position always selects that position. A numeric 0
	 * selects the whole site and a negative number is ignored. A positive id loads the owning
	 * station if none is selected, and is stored only if the station has that position, though the
	 * type becomes LOCATION either way.
	 */
	private void setStreamId(String valueStreamId) {
		if(this.streamId!=null && streamId.equalsIgnoreCase(valueStreamId))
			return;
		if(valueStreamId==null)
			return;
		if(valueStreamId.equals(NULL))
			return;
		if(selected() && station.size() == 1) {
			this._streamType = STREAM_TYPE.LOCATION;
			this.streamId = Integer.toString(station.getLoggingPositions().getPosition(0).getId());
			return;
		}
		try {
			int testValue = Integer.parseInt(valueStreamId);
			if(testValue==NO_LOCATION_SELECTED) {
				streamId=null;
				_streamType = STREAM_TYPE.SITE;
				return;
			}
			if(testValue<=NO_LOCATION_SELECTED)
				return;
			if(!selected())
				doSetStation(getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_LOCID,testValue,true));
			if(station.getPositionById(testValue)!=null)
				this.streamId=valueStreamId;
			this._streamType=STREAM_TYPE.LOCATION;
		} catch (NumberFormatException ex) {
			this._streamType=STREAM_TYPE.DIRECTION_FROM;
			if(valueStreamId.charAt(0) == DIR_TO_KEY)
				this._streamType=STREAM_TYPE.DIRECTION_TO;
			else if(valueStreamId.charAt(0) == DIR_FROM_KEY)
				this._streamType=STREAM_TYPE.DIRECTION_FROM;
			try {
				this.streamId=valueStreamId.substring(1);
				station.getStreams().getDirectionStream(this.streamId,this._streamType==STREAM_TYPE.DIRECTION_TO);
			} catch(Exception ex1) {
				this._streamType=STREAM_TYPE.LOCATION;
				if(station.size()>0)
					this.streamId= Integer.toString(station.getPosition(0).getId());
				else
					this.streamId=null;
			}
		} catch (Exception ex) {
			this.streamId=null;
			this._streamType = STREAM_TYPE.DIRECTION_TO;
		}
	}

	/**
	 * Returns true only when a different station was loaded and selected. A negative id or the
	 * same id returns false and changes nothing. A failed lookup clears the selection. The first
	 * public region group's description becomes the station's default primary region.
	 */
	public boolean setSite(int newsiteid) {
		if(newsiteid<0)
			return false;
		if(this.selected() && this.station.getId()==newsiteid)
			return false;//no change
		try {
			TrafficMonitoringStation s = this.getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_SITEID,newsiteid,true);
			SiteGroupList primaryGroups = this.getService().getPs().getPsSitegroup().getPublicStationGroups(newsiteid).getCategory(StationGroupCategory.regn);
			if(primaryGroups.size()>0) {
				s.setDefaultPrimaryRegion(primaryGroups.get(0).getDescription());
			}
			doSetStation(s);
			return true;
		} catch (Exception ex) {
			this.doSetStation(null);
			return false;
		}
	}

	/**
	 * Matches on the station's client id after trimming. Blank input or the current id changes
	 * nothing. Unlike setSite, a failed lookup keeps the current selection.
	 */
	public void setStationFromStationID(String newStationID){
		if(newStationID==null)
			return;
		newStationID=newStationID.trim();
		if(newStationID.length()==0)
			return;
		if(this.selected() && this.station.getClientID().equals(newStationID))
			return;//no change
		try {
			TrafficMonitoringStation s=getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, newStationID,true);
			SiteGroupList primaryGroups = this.getService().getPs().getPsSitegroup().getPublicStationGroups(s.getId()).getCategory(StationGroupCategory.regn);
			if(primaryGroups.size()>0) {
				s.setDefaultPrimaryRegion(primaryGroups.get(0).getDescription());
			}
			doSetStation(s);
		} catch(Exception ex) {
		}
	}

	/**
	 * Null is ignored here; reset(false,true) clears the station.
	 */
	public void setStation(TrafficMonitoringStation value) {
		if(value==null)return;
		doSetStation(value);
	}

	/**
	 * Always rebuilds the report cache, even for the same station. The default stream is the first
	 * position when one exists.
	 */
	private void doSetStation(TrafficMonitoringStation value) {
		this.streamId=null;
		this._streamType=STREAM_TYPE.LOCATION;
		station=value;
		reportSummary=new StationReportSummaryCache();
		if(station!=null && station.size()>0)
			this.streamId = Integer.toString(station.getPosition(0).getId());
	}

	/* Returns 0 rather than throwing an exception when the time is not set */
	public long getFromTime() {
		try {
			return fromTime.getTime();
		} catch(Exception ex) {
			return 0;
		}
	}

	public long getToTime() {
		try {
			return toTime.getTime();
		} catch(Exception ex) {
			return 0;
		}
	}

	/**
	 * Throws if fromTime is unset. The YMD arrays below use 0-based months from the calendar.
	 */
	public int getYear() {
		return TimeUtils.newCalendar(fromTime.getTime()).get(GregorianCalendar.YEAR);
	}

	public int[] getFromYMD() {
		GregorianCalendar gc = TimeUtils.newCalendar(fromTime.getTime());
		return new int[] {gc.get(GregorianCalendar.YEAR),gc.get(GregorianCalendar.MONTH),gc.get(GregorianCalendar.DAY_OF_MONTH)};
	}

	public int[] getToYMD() {
		GregorianCalendar gc = TimeUtils.newCalendar(toTime.getTime());
		return new int[] {gc.get(GregorianCalendar.YEAR),gc.get(GregorianCalendar.MONTH),gc.get(GregorianCalendar.DAY_OF_MONTH)};
	}


	public void debug(String context) {
		System.out.print(context);
		System.out.print("  sitegroup='"+getSiteGroupName());
		System.out.print("' stream id='"+this.streamId);
		System.out.print("' stream type='"+getStreamType());
		System.out.print("' site='");
		if(this.selected())
			System.out.print(this.getSite().getClientID());
		System.out.print("' time filter='"+timeFilter);
		System.out.println("'");
	}

	/**
	 * Slot i holds data for the year i years before the current year. The array length comes from
	 * the configured maximum years of actual data.
	 */
	public class StationReportSummaryCache implements Serializable {
		private static final long serialVersionUID = 2;
		public StationReportSummaryCache() {
			availableRawData=new StationAnnualReportSummary[getService().getConfiguration().getMaxYearsOfActualData()];
		}
		public final StationAnnualReportSummary [] availableRawData;
		/**
		 * Does nothing unless release-6 JSP compatibility is on. With current year Y, an entry for
		 * Y-2 fills slot 2. A future year gives a negative index and a year older than the array
		 * allows overflows it; both throw ArrayIndexOutOfBoundsException and are skipped. years
		 * and days_in_years are read pairwise by index.
		 */
		public void setAvailableRawDataDaysInYear(List<Integer> years,List<Integer> days_in_years) {
			if(!getService().getCompatibility().isRelease6_JSP())
				return;
			int currentYear=TimeUtils.currentYear();
			for(int i=0;i<years.size();i++) {
				final int index=currentYear-years.get(i);
				try {
					if(availableRawData[index]==null)
						availableRawData[index]=new StationAnnualReportSummary(years.get(i));
					availableRawData[index].numberOfDaysInYear=days_in_years.get(i);
				} catch(ArrayIndexOutOfBoundsException consumed) {
				}
			}
		}
	}

	public class StationAnnualReportSummary implements Serializable {

		private static final long serialVersionUID = 1;

		public StationAnnualReportSummary(int yr) {
			year=yr;
		}

		public final int year;
		public int numberOfDaysInYear;
		/**
		 * One entry per calendar month, indexed from 0.
		 */
		public final int[] numberOfDaysInMonth=new int[12];
	}

}
