/*
 * Abstract base for map-service extensions that render map widgets into a Writer. Each public
 * final entry point checks a flag from capabilities(), and sometimes whether a return callback was
 * given, then wraps the writer with openPW and hands off to a protected do* method that a subclass
 * implements. When the flag is off, nothing is written. The nested types carry per-page options
 * and callbacks (JavascriptAppInterface), labeling strategies, and parallel arrays of station
 * data. Coordinates count as usable only when both components are nonzero; stations that fail this
 * test are replaced by a default location or dropped.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.traffic.ExtensionFrameworkComponent;
import com.wellalin.traffic.UserPreferences;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.sectioncomp.SectionAnnualStats;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.List;

public
abstract class GISWidget
	implements
		ExtensionFrameworkComponent
{
	// operations

	// init
		public
	void
	doInit()
		throws Exception
	{
		// this method may optionally be overridden
	}

		/**
		 * Display name of the concrete map; it is returned as the extension description and is
		 * printed in error blocks.
		 */
		public
	abstract
	String
	getName();

		public
	final
	String
	getExtensionName()
	{
		// Every subclass reports the same extension name because this method is final.
		return "Map Service";
	}

		@Override
		public
	final
	String
	getExtensionDescription()
	{
		// The description is whatever the subclass returns from getName().
		return getName();
	}
	@SuppressWarnings("static-method")
	public
	boolean
	isExtended()
	{
		return true;
	}

		/**
		 * Consulted on every gated call rather than cached here, so a subclass can change its
		 * flags between calls.
		 */
		public
	abstract
	GISWidgetCapabilities
	capabilities();
	/**
	 * A non-static inner class, so an instance can only be created with an enclosing GISWidget,
	 * typically inside a subclass's capabilities().
	 */
	public
	class GISWidgetCapabilities
	{
		/**
		 * Fields without an initializer start false, so an entry point stays silent until the
		 * subclass sets its matching flag.
		 */
		public boolean createSite, showSite, selectSite, showLocation;
		public boolean createSites, showSites, selectSites;
		public boolean showGroup, showAnnualStats;
		public boolean selectPolygon, drawPolygon;
		public boolean embedable, hasLayerControl;
		public boolean canShowLayers = false;
		public boolean highlightStation = false;
		/**
		 * Explicit default of 3000 applied to every new capabilities object.
		 */
		public int maximumNumberOfStations = 3000;
		public boolean showHide = false;
	}
	/**
	 * Emits a red error block naming the map and the failed operation; String.valueOf turns a null
	 * exception message into the text "null" instead of throwing.
	 */
	private final
	void
	printError(String operation, Exception ex, Writer writer)
		throws Exception
	{
		writer.write("<div class=\"rederror\">Error displaying map<br />");
		writer.write("Map: ");
		writer.write(getName());
		writer.write("<br />");
		writer.write("Operation: ");
		writer.write(operation);
		writer.write("<br />");
		writer.write(String.valueOf(ex.getMessage()));
		writer.write("</div>");
		// Flushes so the error text reaches the underlying output even though the caller catches
		// the exception and continues.
		writer.flush();
	}

	// create a point

		public
	final
	void
	createSite(
			double startLatitude,
			double startLongitude,
			String startFunction,
			String startText,
			String detailText,
			String returnFunction,
			User user,
			Writer writer
		)
		throws Exception
	{
		// you must call a GIS module
		if(capabilities().createSite && returnFunction != null){
			// Two gates: the createSite flag must be set and a return callback must exist; with
			// either missing the writer is left untouched.
			doCreateSite(startLatitude, startLongitude, startFunction, startText, detailText, returnFunction, user, openPW(writer));
		}
	}
		/**
		 * Create a GIS with an initial point.
		 * @param user
		 * @param writer
		 * @throws Exception
		 */
		protected abstract
		void
		doCreateSite(
				double startLatitude,
				double startLongitude,
				String startFunction,
				String startText,
				String detailText,
				String returnFunction,
				User user,
				Writer writer
			)
			throws Exception;

	// select site

		public
	final
	void
	selectSite(
			double startLatitude,
			double startLongitude,
			String startText,
			String detailText,
			String siteGroup,
			String returnFunction,
			User user,
			Writer writer
		)
		throws Exception
	{
		// The callback decides the mode: with a callback the user picks a point, without one the
		// point is only shown, and each mode has its own capability flag.
		if(returnFunction != null){
			if(capabilities().selectSite){
				// Arguments pass by position: siteGroup fills doSelectSite's returnFunction slot
				// and returnFunction fills returnValueID.
				doSelectSite(startLatitude, startLongitude, startText, detailText, siteGroup, returnFunction, user, openPW(writer));
			}
		}else{
			if(capabilities().showSite){
				// The read-only path has no group or callback, so siteGroup is not passed on.
				doShowSite(startLatitude, startLongitude, startText, detailText, user, openPW(writer));
			}
		}
	}
		/**
		 * Selecting or viewing a point.
		 * @param user
		 * @param writer
		 * @throws Exception
		 */
		protected abstract
		void
		doSelectSite(
			double startLatitude,
			double startLongitude,
			String startText,
			String detailText,
			String returnFunction,
			String returnValueID,
			User user,
			Writer writer
		)
		throws Exception;
		/**
		 * View-only counterpart of doSelectSite, reached when selectSite gets a null callback.
		 */
		protected abstract
		void
		doShowSite(
			double startLatitude,
			double startLongitude,
			String startText,
			String detailText,
			User user,
			Writer writer
		)
		throws Exception;
		public
		final
		void
		selectSite(
			TrafficMonitoringStation site,
			String siteGroup,
			String returnFunction,
			User user,
			Writer out
		)
		throws Exception
	{
		double[] ll = null;
		String title = null;
		String details = null;
		// A station with a zero coordinate, or a null station, ends up in the catch. The map then
		// opens at the configured default with the title "Select point", and details stays null.
		try{
			ll = assertLatLong(site);
			title = site.getClientID();
			details = site.getRoad();
		}catch(Exception ex){
			ll = getDefaultLatLong();
			title = "Select point";
		}
		selectSite(ll[0], ll[1], title, details, siteGroup, returnFunction, user, out);
	}
		private
		double[]
		getDefaultLatLong()
	{
		// Any failure reading the configured default gives {0,0}, a pair that assertLatLong would
		// itself reject.
		try{
			return WimnetWebHelper.getWimnetService().getConfiguration().getDefaultLatLong();
		}catch(Exception ex){
			return new double[]{0,0};
		}
	}
	// create a list of points

		public
	final
	void
	createSites(
			double startLatitude,
			double startLongitude,
			String startText,
			String detailsText,
			String title,
			String returnFunction,
			User user,
			Writer writer
		)
		throws Exception
	{
		// Same two gates as createSite; the title argument is not forwarded to doCreateSites.
		if(returnFunction != null && capabilities().createSites){
			doCreateSites(startLatitude, startLongitude, startText, detailsText, returnFunction, user, openPW(writer));
		}
	}
		/**
		 * Create site list.
		 * @param user
		 * @param writer
		 * @throws Exception
		 */
		protected abstract
		void
		doCreateSites(
				double startLatitude,
				double startLongitude,
				String startText,
				String detailsText,
				String returnFunction,
				User user,
				Writer writer
			)
			throws Exception;

	// select list of points

		public
	final
	void
	selectSites(
			StationList stations,
			String returnFunction,

			JavascriptAppInterface jscriptApp,
			Writer writer
		)
		throws Exception
	{
		// Same callback-driven split as selectSite. The select path reads title and user from
		// jscriptApp, so jscriptApp must be non-null there, while the show path passes the whole
		// object through.
		if(returnFunction != null){
			if(capabilities().selectSites){
				doSelectSites(stations, jscriptApp.title, returnFunction, jscriptApp.user, openPW(writer));
			}
		}else{
			if(capabilities().showSites){
				doShowSites(stations, jscriptApp, openPW(writer));
			}
		}
	}
		/**
		 * Select a site list.
		 * @param user
		 * @throws Exception
		 */
		protected
		void
		doSelectSites(
				StationList stations,
				String title,
				String returnFunction,
 User user, Writer out) throws Exception
		{
		// do nothing
	}
		/**
		 * Show a site list.
		 * @param writer
		 * @throws Exception
		 */
		protected abstract
		void
		doShowSites(
				StationList stations,
				JavascriptAppInterface jscriptApp,
				Writer writer
			)
			throws Exception;

	// select polygon of sites
		public
	final
	void
	selectPolygon(
			double startLatitude,
			double startLongitude,
			String startText,
			String detailsText,
			String returnFunction,
			User user,
			Writer writer
		)
		throws Exception
	{
		// you must call a GIS module
		if(capabilities().selectPolygon){
			// Only the capability is checked here, so returnFunction may be null when it reaches
			// doSelectPolygon.
			doSelectPolygon(startLatitude, startLongitude, startText, detailsText, returnFunction, user, openPW(writer));
		}
	}
		/**
		 * Select a polygon.
		 * @param user
		 * @param writer
		 * @throws Exception
		 */
		protected abstract
		void
		doSelectPolygon(
				double startLatitude,
				double startLongitude,
				String startText,
				String detailsText,
				String returnFunction,
				User user,
				Writer writer
			)
			throws Exception;

		public
	final
	void
	showEmbedded(double lat, double lng, GISWidget.JavascriptAppInterface jscript, Writer out) throws Exception
	{
		if(capabilities().embedable){
		}
	}
		public
	final
	void
	showEmbedded(TrafficMonitoringStation station, GISWidget.JavascriptAppInterface jscript, Writer out) throws Exception
	{
		if(capabilities().embedable){
			// Subclass failures are caught and rendered as an error block on the original writer,
			// so the caller never sees the exception.
			try{ doShowEmbedded(station, jscript, openPW(out));
			}catch(Exception ex){
				printError("showEmbedded(station)", ex, out);
			}
		}
	}
		public
	final
	void
	showEmbedded(LoggingPosition location, GISWidget.JavascriptAppInterface jscript, Writer out) throws Exception
	{
		if(capabilities().embedable){
			try{ doShowEmbedded(location, jscript, openPW(out));
			}catch(Exception ex){
				printError("showEmbedded(station)", ex, out);
			}
		}
	}
		public
	final
	void
	showEmbedded(SiteGroup stationGroup, GISWidget.JavascriptAppInterface jscriptApp, Writer out)
	throws Exception
	{
		if(capabilities().embedable){
			// Same error capture as the station overload, labelled with the group operation.
			try{ doShowEmbedded(stationGroup, jscriptApp, openPW(out));
			}catch(Exception ex){
				printError("showEmbedded(group)", ex, out);
			}
		}
	}

		/**
		 * Show embedded on the webpage.
		 */
		protected abstract
		void
		doShowEmbedded(TrafficMonitoringStation station, GISWidget.JavascriptAppInterface jscript, Writer writer)
		throws Exception;
		protected abstract
		void
		doShowEmbedded(LoggingPosition location, GISWidget.JavascriptAppInterface jscript, Writer writer)
		throws Exception;
		protected abstract
		void
		doShowEmbedded(SiteGroup stationGroup, GISWidget.JavascriptAppInterface jscriptApp, Writer writer)
				throws Exception
		;

		/**
		 * Centroid of a site group.
		 * On failure: 0 gives {0,0}, 1 gives the default location, anything else rethrows.
		 */
		protected
	final
	double[]
	getCentroid(String groupName, int whatToDoOnException)
		throws Exception
	{
		// This zeroed array is returned only in case 0; on success the service's own array is
		// returned directly.
		double[] result = new double[2];
		try{
			return WimnetWebHelper.getWimnetService().getPs().getPsSitegroup().getCentroid(groupName);
		}catch(Exception ex){
			switch(whatToDoOnException){
				case 0: return result;
				case 1: return getDefaultLatLong();
				// Any other code rethrows the original exception unchanged.
				default: throw ex;
			}
		}
	}

	// show a list of stations

		public
	final
	void
	showSegments(List<SectionAnnualStats> segments, GISWidget.JavascriptAppInterface jscript, Writer writer)
		throws Exception
	{
		// Turns each segment into a synthetic station, so segments can reuse the station-list
		// rendering and its showSites gate.
		StationList stations2 = new StationList();
		for(SectionAnnualStats segment : segments){
			TrafficMonitoringStation spn = new TrafficMonitoringStation(0);
			spn.setClientID(segment.getClientSegmentID());
			// The segment ID is narrowed to int by the cast.
			spn.setId((int)segment.getSegmentID());
			// getLatLng must return at least two elements; zero coordinates are not filtered here.
			double[]latLng = segment.getLatLng();
			spn.setLatLng(latLng[0], latLng[1]);
			spn.setPostedRouteNumber(segment.routeId);
			stations2.add(spn);
		}
		showSites(stations2, jscript, writer);
	}

	public
	final
	void
	showSites(SiteGroup stationGroup, JavascriptAppInterface jscriptApp, Writer writer)
		throws Exception
	{
		// Station groups use their own showGroup flag rather than showSites.
		if(!capabilities().showGroup) return;
		doShowStationGroup(stationGroup, jscriptApp, openPW(writer));
	}
		/**
		 * Show a station group.
		 * @param stationGroup
		 * @param jscriptApp
		 * @param out
		 * @throws Exception
		 */
		protected abstract
		void
		doShowStationGroup(
				SiteGroup stationGroup,
				GISWidget.JavascriptAppInterface jscriptApp,
				Writer out
			)
			throws Exception
			;

	/**
	 * Show a GIS layer.
	 * @param id
	 * @param layer
	 * @param jscript
	 */
	@SuppressWarnings("unused")
	public
	final void showLayer(String id, String url, int layer, boolean setExtent, JavascriptAppInterface jscript, Writer writer)
	{
		// Unlike the other entry points, this one swallows any failure from doShowLayer. Note that
		// setExtent and jscript swap positions between the two signatures.
		if(!capabilities().canShowLayers) return;
		try{
			doShowLayer(id, url, layer, jscript, setExtent, writer);
		}catch(Exception e){
		}
	}
	    protected abstract
	    void
	    doShowLayer(String id, String url, int layer, JavascriptAppInterface jscript, boolean setExtent, Writer writer)
		throws Exception;
	public
	final
	void
	showSites(
			StationList littleList,
			GISWidget.JavascriptAppInterface jscriptApp,
			Writer writer
		)
		throws Exception
	{
		// Both showSegments and the StationList-based callers arrive here, so the showSites flag
		// gates all of them.
		if(!capabilities().showSites) return;
		// A callback must be defined by the caller
		// {onClickStartDate, onClickStartDate_startDateSQL, onClickStartDate_endDateSQL, onClickStartDate_siteID, onClickStartDate_startTime, onClickStartDate_endTime}
		doShowSites(littleList, jscriptApp, openPW(writer));
	}
	/**
	 * Six parallel arrays where index i across all of them describes one station; length() reads
	 * the latitude array.
	 */
	public
	static
	class
	StationInfoArrays
	{
		final int[]siteIDs;
		final double[] latitudes;
		final double[] longitudes;
		final String[] startText;
		final String[]detailText;
		final int[]    moniType;


		/**
		 * All six arrays get the same length and start at 0 or null until filled.
		 */
		StationInfoArrays(int count)
		{
			siteIDs = new int[count];
			latitudes = new double[count];
			longitudes = new double[count];
			startText = new String[count];
			detailText = new String[count];
			moniType = new int[count];
		}


			public
		StationList
		toStationList()
		{
			// Only the ID and the coordinates are copied back; labels and the monitoring type are
			// not carried into the stations.
			StationList result = new StationList();
			for(int i = 0; i < length(); ++i){
				TrafficMonitoringStation spn = new TrafficMonitoringStation(0);
				spn.setId(siteIDs[i]);
				spn.setLatLng(latitudes[i], longitudes[i]);
				result.add(spn);
			}
			return result;
		}
		/**
		 * Keeps references to the caller's arrays rather than copying them. siteIDs is a fresh
		 * zero array sized by latitudes, so longitudes must be at least that long for
		 * toStationList.
		 */
		StationInfoArrays(
				final double[] latitudes,
				final double[] longitudes,
				final String[] startText,
				final String[] detailText,
				final int[]moniType
			)
		{
			this.latitudes = latitudes;
			this.longitudes = longitudes;
			this.startText = startText;
			this.detailText = detailText;
			this.moniType = moniType;
			siteIDs = new int[this.latitudes.length];
		}
		StationInfoArrays(StationList stations, final Labeling labels)
		{
			// The filter runs twice on fresh lists: first to size the arrays, then to fill them.
			// For example, five stations of which two have a zero coordinate give arrays of length
			// 3, filled at indices 0 to 2.
			this(getWithValidLatLng(stations, new StationList()).size());
			// Sites without valid coordinates are left out of the arrays.
			StationList valid = getWithValidLatLng(stations, new StationList());
			for(int i = 0; i < valid.size(); ++i){
				set(valid.get(i), i, labels);
			}
		}

		/**
		 * Fills slot i in order. If a getter or a label call throws, the fields already set stay
		 * and the rest keep their defaults; for example, a failing getDetail leaves the latitude
		 * and longitude at 0.0.
		 */
		private void set(TrafficMonitoringStation spn, int i, final Labeling labels)
		{
			try{
				siteIDs[i] = spn.getId();
				startText[i] = labels.getID(spn);
				detailText[i] = labels.getDetail(spn);
				moniType[i] = spn.getMethodOfTrafficVolumeCounting();
				final double[]latLong = GISWidget.assertLatLong(spn.getLatLng());
				latitudes[i] = latLong[0];
				longitudes[i] = latLong[1];
			}catch(Exception ex){
				// ignore the site; could not display it
			}
		}

			public
		int length()
		{
			return latitudes.length;
		}
	}
		/**
		 * Strategy that supplies the short label and the detail text for each station placed in
		 * StationInfoArrays.
		 */
		public
	static
	interface
	Labeling
	{
			String
			getID(TrafficMonitoringStation spn);

			String
			getDetail(TrafficMonitoringStation spn);
	}
	/**
	 * Default labeling by site id or by the owner's client id.
	 */
	public
	static
	class
	DefaultLabeling
		implements
			Labeling

	{
		private final boolean userOwnerIdForLabels;

		DefaultLabeling(boolean userOwnerIdForLabels){
			this.userOwnerIdForLabels = userOwnerIdForLabels;
		}

		@Override
		public
		String
		getID(TrafficMonitoringStation spn)
		{
			String userId = spn.getClientID();
			// With the flag set the client ID is used, which may be null; otherwise the numeric ID
			// is used, so ID 42 becomes "42".
			return userOwnerIdForLabels ? userId : Integer.toString(spn.getId());
		}

		@Override
			public
			String
			getDetail(TrafficMonitoringStation spn)
		{
			return getSimpleSiteText(spn);
		}

	    /** @return Text used to label a site */
			public
			static
			String
			getSimpleSiteText(TrafficMonitoringStation spn)
		{
			// Builds "clientID [desc]". The description is taken from road, then the posted route
			// number, then the description, and any value of length 0 or 1 counts as missing. For
			// example, client "A7" with road "" and route "I-90" gives "A7 [I-90]". With a null
			// client ID the result starts with " [".
			StringBuilder result = new StringBuilder();
			if(spn.getClientID() != null){
				result.append(spn.getClientID());
			}
			String desc = spn.getRoad();
			if(desc==null || desc.length() <= 1){
				desc = spn.getPostedRouteNumber();
			}
			if(desc==null || desc.length() <= 1){
				desc = spn.getDescription();
			}
			// A one-character description that survives the fallback chain is still appended,
			// because only null is checked here.
			if(desc != null){
				result.append(" [");
				result.append(desc);
				result.append("]");
			}
			return result.toString();
		}
	}
	public
	static
	class
	BlankLabels
		implements
			Labeling
	{
			public
			String
			getID(TrafficMonitoringStation spn)
		{
			// Both methods return null, so arrays built with these labels hold null text slots.
			return null;
		}

			@Override
			public
			String
			getDetail(TrafficMonitoringStation spn)
		{
			return null;
		}
	}
	/**
	 * Per-page options handed to the map: size, labels, JavaScript callback names and preferences.
	 * Preferences are built from the same user passed to the superclass.
	 */
	public
	static
	class
	JavascriptAppInterface
		extends
			WidgetOptions
	{
		public final UserPreferences prefs;
		public String title;
		public JavascriptAppInterface(User user){
			super(user);
			prefs = new UserPreferences(user);
		}
		// sizing, labeling
		public
		int
			sizeX = 600, sizeY = 500;
		// Labels are initially blank
		
		public Labeling labels = new BlankLabels();
		// callbacks
		public String onMapInitialize;
		public String onClickStation; // onClickStartDate_startDateSQL  onClickStartDate_endDateSQL   onClickStartDate_siteID onClickStartDate_startTime onClickStartDate_endTime
		public String onMapError;
		public String doHighlightStation;
		// alternate management methods
		public String doSetVisible;
		public String startDrawPoly;

		public
		void
		setDefaultLabeling(boolean useOwnerIDForForLabels)
		{
			// Swaps the initial blank labels for DefaultLabeling with the given ID choice.
			labels = new DefaultLabeling(useOwnerIDForForLabels);
		}

		/**
		 * Reads the preference on every call, passing 3 as the second argument.
		 */
		public int logLevel() { return prefs.getMapLogLevel(3);}
		public boolean showLayerControls = true;
		public boolean onNoStationsShowDefault = false;
	}
	public
	static
	class
	InvalidLatLongException
		extends
			Exception
	{
		private static final long serialVersionUID = 3503912869267743921L;

		public InvalidLatLongException(final double[] value)
		{
			// The message is the pair joined by a comma, such as "0.0,-93.2"; the array needs at
			// least two elements.
			super(value[0] + "," + value[1]);
		}
	}

	// utility
	protected static
	double[]
	assertLatLong(double[] value)
		throws InvalidLatLongException
	{
		// Both components must differ from 0.0. For example, {45.0, 0.0} throws, while NaN passes
		// because NaN != 0.0 is true. A null array raises NullPointerException instead.
		if(value[0] != 0.0 && value[1] != 0.0){
			return value;
		}
		throw new InvalidLatLongException(value);
	}
	protected
	double[]
	assertLatLong(TrafficMonitoringStation site)
		throws InvalidLatLongException
	{
		return assertLatLong(site.getLatLng());
	}
	protected
	static
	StationList
	getWithValidLatLng(StationList sites, StationList result)
	{
		// Appends valid stations to the supplied list in their original order and returns that
		// same list. Null entries are skipped too, because every exception is caught.
		for(int i = 0; i < sites.size(); ++i){
			TrafficMonitoringStation spn = sites.get(i);
			try{ assertLatLong(spn.getLatLng());
				result.add(spn);
			}catch(Exception ex){
				// skip the site
			}
		}
		return result;
	}
	protected
	String
	getColor(int moniType)
	{
		// Unknown monitoring types share the gray used for type 2.
		switch(moniType){
			case 0: return "red";
			case 1: return "blue";
			case 2: return "gray";
			case 3: return "green";
			default: return "gray";
		}
	}

	/**
	 * Coerce Writer to PrintWriter
	 *
	 * @param writer
	 * @return
	 */
	protected static
	PrintWriter openPW(final Writer writer)
	{
		// An existing PrintWriter is reused as is; any other writer gets a new wrapper.
		// PrintWriter methods report I/O errors through checkError rather than by throwing.
		return (writer instanceof PrintWriter) ? (PrintWriter)writer : new PrintWriter(writer);
	}
		protected
	String
	makeNice(String value, String defaultValue)
	{
		// A null or whitespace-only value yields the default. Otherwise commas become spaces so
		// the value cannot split a comma-joined list; for example, "Main St, North" becomes "Main
		// St  North".
		if(value == null) return defaultValue;
		if(value.trim().length() == 0) return defaultValue;
		return value.replace(',', ' ');
	}
	protected
	String
	toString(double[] values, String defaultValue)
	{
		// create simple options string
			StringBuffer result = new StringBuffer();
		// Joins with commas and no trailing comma, so {1.5, 2.0} gives "1.5,2.0" and an empty
		// array gives "".
		for(int i = 0; i < values.length - 1; ++i){
			result.append(values[i]);
			result.append(',');
		}
		if(values.length > 0){
			result.append(values[values.length - 1]);
		}

		return result.toString();
	}
	protected
	String
	toString(String[] values, String defaultValue)
	{
		// create simple options string
			StringBuffer result = new StringBuffer();
		// Each element passes through makeNice. With the default "-", the array {"a", null, "b,c"}
		// gives "a,-,b c".
		for(int i = 0; i < values.length - 1; ++i){
			result.append(makeNice(values[i], defaultValue));
			result.append(',');
		}
		if(values.length > 0){
			result.append(makeNice(values[values.length - 1], defaultValue));
		}

		return result.toString();
	}
			// create HTML widget for values
				protected
			String
			createHTMLField(String name, String value)
		{
			// Builds a hidden input, so name "lat" with value "45.1" gives <input type="hidden"
			// name="lat" value="45.1" />, and a null value leaves the value attribute empty.
			final StringBuffer result = new StringBuffer("<input type=\"hidden\" name=\"");
			result.append(name);
			result.append("\" value=\"");
			if(value != null) result.append(value);
			result.append("\" />");
			return result.toString();
		}
}
