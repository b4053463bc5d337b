/*
 * Builds an HTML quality-check table for one day of permanent-station metrics and writes it, plus
 * hidden form inputs, to a Writer. printAll lays out the two header rows from HeaderGroup and
 * QCCols, then adds a block of rows per station: a station row, an optional group-comment row, an
 * optional station alert row and one row per lane. Each column's value comes from the QCCols
 * constant whose ordinal is its column index; getHRef and newReport build the report query strings
 * behind the cells. QualityAlertStrings merges a station's or lane's alerts by ID for printAlerts.
 * LABEL_CACHE is instance state that printAll must fill before printAlerts reads it.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLInput;
import com.wellalin.htmlutils.HTMLObject;
import com.wellalin.htmlutils.HTMLObjectList;
import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableCell;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.UserPreferences;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.MessageLabel;
import com.wellalin.traffic.common.PATRWorkflowData;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TimeFilterRule;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TimeUtils.DateTimeElements;
import com.wellalin.traffic.common.TimeUtils.YesterdayTodayTomorrow;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.traffic.qa.AlertAffectedData;
import com.wellalin.traffic.qa.QualityAlert;
import com.wellalin.traffic.qa.QualityAlert.QAInterpretation;
import com.wellalin.traffic.qa.QualityAlertList;
import com.wellalin.traffic.qa.StandardDailyQualityMetrics;
import com.wellalin.traffic.qa.StandardDailyQualityMetrics.LocationDailyQualityMetrics;
import com.wellalin.traffic.report.util.QualityOverviewReportResult;
import com.wellalin.traffic.tagext.LanguageLabel;

import java.io.Writer;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stateful renderer: options is fixed at construction, while LABEL_CACHE is overwritten on every
 * printAll call, so one instance should not render two tables at once.
 */
public class QCForPermanentStations {

	/**
	 * Link labels and tooltips for the alert table; printAll fills slots 1, 2 and 4 to 8, and
	 * printAlerts reads slots 1 and 4 to 8.
	 */
	private String[] LABEL_CACHE = new String[10];
	
	/**
	 * Public and mutable, so callers can change flags such as showLinks or colGroupsStyleClass
	 * between construction and printAll.
	 */
	public final QCForPermDisplayOptions options;
	
	/**
	 * Initializes the quality check table.
	 * @param user         The current user.
	 */
	public QCForPermanentStations(User user) {
		// Builds the display options for this user; the constructor does nothing else, and the
		// label cache stays empty until printAll runs.
		this.options = new QCForPermDisplayOptions(user);
	}
	
	/**
	 * Top header row groups; their column lists must follow QCCols order without gaps, because
	 * printAll places each group right after the one before it by adding up group sizes.
	 */
	static enum HeaderGroup implements MessageLabel {
		
		/**
		 * Columns 0 to 3 (Vol, Cls, Station_ID_Lane, Description); the next groups cover 4 to 10,
		 * 11 to 14 and 15 to 23.
		 */
		Reference(63, QCCols.Vol, QCCols.Cls, QCCols.Station_ID_Lane, QCCols.Description),
		Volume(1708, QCCols.Hours, QCCols.Dir_1_Vol, QCCols.Dir_2_Vol, QCCols.Total_Vol, QCCols.Last_Vol, QCCols.Pct_Split, QCCols.Pct_Split_Last),
		Class(1709, QCCols.Truck_Total, QCCols.Truck_Pct, QCCols.Truck_Last_Total, QCCols.Truck_Last_Pct),
		/**
		 * Nine columns starting at Lt_2_Axles (index 15); station rows merge this whole range into
		 * one empty cell, and lane rows fill it only when the station has a WIM-checked lane.
		 */
		Weight(528, QCCols.Lt_2_Axles, QCCols.Gt_9_Axles, QCCols.Ave_StWtCls9, QCCols.Ave_GWtCls9, QCCols.Ave_BCSpcCls9, QCCols.AxleWeightInRange, QCCols.InterAxleSpacing, QCCols.WBaseInRange, QCCols.MinAxlesByClass);
		
		/**
		 * Passed to LanguageLabel through MessageLabel, so the group title is looked up per user
		 * instead of stored as text.
		 */
		public int titleID;
		public final QCCols[] columns; 
		HeaderGroup(int titleID, QCCols ... cols) {
			this.titleID = titleID;
			this.columns = cols;
		}

		@Override
		public int getMessageID() {
			return titleID;
		}
		
		public int size() {
			return columns.length;
		}
		
		/**
		 * Its column index marks where a group starts; printColGroupSideBorder styles these cells
		 * to draw the group dividers.
		 */
		public QCCols getFirstCol() {
			return columns[0];
		}
		
		public QCCols getLastCol() {
			return columns[columns.length - 1];
		}
		
	}
	
	/**
	 * One constant per table column, in display order: getColID returns the ordinal, so reordering
	 * constants moves columns and changes every hard-coded span width below. getStationValue fills
	 * the station row and getLocationValue the lane rows; a null return leaves the cell empty.
	 */
	static enum QCCols {

		/**
		 * Both getters return null because addStandardDailyQualityMetricsRows fills this column
		 * and Cls with the checkbox, a check mark or the done marker itself.
		 */
		Vol("Vol", "Volume Time Filter", null) {
			@Override
			public Object getLocationValue(LocationDailyQualityMetrics wimItem, UnitFormatter format) {
				return null;
			}
			@Override
			public Object getStationValue(StandardDailyQualityMetrics item, UnitFormatter format) {
				return null;
			}
		},
		Cls("Cls", "Class Time Filter", null) {
			@Override
			public Object getLocationValue(LocationDailyQualityMetrics wimItem, UnitFormatter format) {
				return null;
			}
			@Override
			public Object getStationValue(StandardDailyQualityMetrics item, UnitFormatter format) {
				return null;
			}
		}, 
		/**
		 * Only column besides Vol and Cls whose cell gets a station-level link from the
		 * constructor argument; the lane row's cell in this column is filled directly with a lane
		 * label that links to the datagrid report.
		 */
		Station_ID_Lane("Station ID / Lane", null, ReportLink.siteview) { // use a link to site
			@Override
			public Object getLocationValue(LocationDailyQualityMetrics wimItem, UnitFormatter format) {
				return null;
			}
			// Escapes the ID, wraps it in italics for a virtual station and appends the logger
			// site ID on a second line in brackets; for example ID A1 with logger site L7 gives
			// "A1<br />[L7]".
			@Override
			public Object getStationValue(StandardDailyQualityMetrics item, UnitFormatter format) {
				String stationID = escapeHtml(item.getStationId());
				if (item.getStation().isVirtual())
					stationID = "<i>" + escapeHtml(item.getStationId()) + "</i>";
				if (item.getLoggerSiteId() != null)
					return stationID + "<br />[" + escapeHtml(item.getLoggerSiteId()) + "]";
				return stationID;
			}
			// Becomes the tooltip of the station ID cell; it is the raw logger site ID, or null
			// when there is none, in which case the cell gets no title.
			@Override
			public String getHint(StandardDailyQualityMetrics item, UnitFormatter format) {
				return (item.getLoggerSiteId());
			}
		},
		/**
		 * Built with a message ID, so its header is localized, it has no static hint and no
		 * station link.
		 */
		Description(217) {
			@Override
			public Object getLocationValue(LocationDailyQualityMetrics wimItem, UnitFormatter format) {
				return null;
			}
			
			// Skips null or blank parts and puts " - " only between parts, so a missing route
			// number does not leave a leading separator.
			private void addString(String add, StringBuilder result) {
				if (add == null)
					return;
				add = add.trim();
				if (add.length() == 0)
					return;
				if (result.length() > 0)
					result.append(" - ");
				result.append(escapeHtml(add));
			}
			
			// First line joins route, road and city, second line holds the station description;
			// for example route " 95 ", road "Main St", empty city and description "north" give
			// "95 - Main St<br />north".
			@Override
			public Object getStationValue(StandardDailyQualityMetrics item, UnitFormatter format) {
				StringBuilder[] lines = new StringBuilder[2];
				lines[0] = new StringBuilder();
				lines[1] = new StringBuilder();

				// The route number is appended without addString, so it always comes first when
				// present, and the separators are added by the later parts.
				if (item.getStation().getPostedRouteNumber() != null)
					lines[0].append(escapeHtml(item.getStation().getPostedRouteNumber().trim()));
				
				addString(item.getStation().getRoad(), lines[0]);
				addString(item.getStation().getCity(), lines[0]);
				
				if (item.getStation().getDescription() != null)
					lines[1].append(escapeHtml(item.getStation().getDescription().trim()));

				StringBuilder result = new StringBuilder();
				if (lines[0].length() > 0)
					result.append(lines[0]);

				// The line break is added only when both lines have text, so a station with no
				// route, road or city shows only the description, with no leading break.
				if (lines[1].length() > 0) {
					if (result.length() > 0)
						result.append("<br />");
					result.append(lines[1]);
				}

				return result.toString();
			}
		},
		Hours(1963) {
			@Override
			public Object getLocationValue(LocationDailyQualityMetrics wimItem, UnitFormatter format) {
				return null;
			}
			@Override
			public Object getStationValue(StandardDailyQualityMetrics item, UnitFormatter format) {
				return item.getHoursRecorded();
			}
		},
		Dir_1_Vol("Dir 1 Vol", null, null) {
			@Override
			public Object getLocationValue(LocationDailyQualityMetrics wimItem, UnitFormatter format) {
				return null;
			}
			@Override
			public Object getStationValue(StandardDailyQualityMetrics item, UnitFormatter format) {
				return item.getDir1Vol();
			}
		},
		Dir_2_Vol("Dir 2 Vol", null, null) {
			@Override
			public Object getLocationValue(LocationDailyQualityMetrics wimItem, UnitFormatter format) {
				return null;
			}
			@Override
			public Object getStationValue(StandardDailyQualityMetrics item, UnitFormatter format) {
				return item.getDir2Vol();
			}
		},
		/**
		 * Returns the raw value rather than a formatted string, leaving its display to the table
		 * renderer, and it is one of three columns with a value on lane rows as well.
		 */
		Total_Vol("Total Vol", null, ReportLink.volumesplitdaily) {
			@Override
			public Object getLocationValue(LocationDailyQualityMetrics wimItem, UnitFormatter format) {
				return wimItem.getTotalVolume();
			}
			@Override
			public Object getStationValue(StandardDailyQualityMetrics item, UnitFormatter format) {
				return item.getTotalVolume();
			}
		},
		Last_Vol("Last Vol", null, ReportLink.lastvol) {
			@Override
			public Object getLocationValue(LocationDailyQualityMetrics wimItem, UnitFormatter format) {
				return null;
			}
			@Override
			public Object getStationValue(StandardDailyQualityMetrics item, UnitFormatter format) {
				// Each call clones the shared pattern before formatting; "0" rounds to a whole
				// number, so 12.6 is shown as "13".
				return ((DecimalFormat) df0.clone()).format(item.getLastVol());
			}
		},
		Pct_Split("% Split", null, ReportLink.datagridratio) {
			@Override
			public Object getLocationValue(LocationDailyQualityMetrics wimItem, UnitFormatter format) {
				return null;
			}
			@Override
			public Object getStationValue(StandardDailyQualityMetrics item, UnitFormatter format) {
				// The stored split is a fraction scaled to a percentage with one decimal: 0.4567
				// becomes 45.67, shown as "45.7".
				return ((DecimalFormat) df1.clone()).format(item.getSplit() * 100);
			}
		},
		Pct_Split_Last("% Split Last", null, null) {
			@Override
			public Object getLocationValue(LocationDailyQualityMetrics wimItem, UnitFormatter format) {
				return null;
			}
			@Override
			public Object getStationValue(StandardDailyQualityMetrics item, UnitFormatter format) {
				return ((DecimalFormat) df1.clone()).format(item.getLastSplit() * 100);
			}
		},
		Truck_Total("Truck Total", null, ReportLink.classmixsplit) {
			@Override
			public Object getLocationValue(LocationDailyQualityMetrics wimItem, UnitFormatter format) {
				return wimItem.getTruckVolume();
			}
			@Override
			public Object getStationValue(StandardDailyQualityMetrics item, UnitFormatter format) {
				return ((DecimalFormat) df0.clone()).format(item.getTruckVolume());
			}
		},
		Truck_Pct("Truck %", null, null) {
			@Override
			public Object getLocationValue(LocationDailyQualityMetrics wimItem, UnitFormatter format) {
				// Lane rows show their own truck share with the same one-decimal percentage format
				// as the station row.
				return ((DecimalFormat) df1.clone()).format(wimItem.getTruckFraction() * 100);
			}
			@Override
			public Object getStationValue(StandardDailyQualityMetrics item, UnitFormatter format) {
				return ((DecimalFormat) df1.clone()).format(item.getTruckFraction() * 100);
			}
		},
		Truck_Last_Total("Truck Last Total", null, null) {
			@Override
			public Object getLocationValue(LocationDailyQualityMetrics wimItem, UnitFormatter format) {
				return null;
			}
			@Override
			public Object getStationValue(StandardDailyQualityMetrics item, UnitFormatter format) {
				return ((DecimalFormat) df0.clone()).format(item.getTruckLastTotal());
			}
		},
		Truck_Last_Pct("Truck Last %", null, null) {
			@Override
			public Object getLocationValue(LocationDailyQualityMetrics wimItem, UnitFormatter format) {
				return null;
			}
			@Override
			public Object getStationValue(StandardDailyQualityMetrics item, UnitFormatter format) {
				return ((DecimalFormat) df1.clone()).format(item.getTruckLastFraction() * 100);
			}
		},
		Lt_2_Axles("<2 Axles", null, null) {
			@Override
			public Object getLocationValue(LocationDailyQualityMetrics wimItem, UnitFormatter format) {
				return Integer.toString(wimItem.getVehiclesLessThan2Axles());
			}
			@Override
			public Object getStationValue(StandardDailyQualityMetrics item, UnitFormatter format) {
				return null;
			}
		},
		Gt_9_Axles(">9 Axles", null, null) {
			@Override
			public Object getLocationValue(LocationDailyQualityMetrics wimItem, UnitFormatter format) {
				return Integer.toString(wimItem.getVehiclesMoreThan9Axles());
			}
			@Override
			public Object getStationValue(StandardDailyQualityMetrics item, UnitFormatter format) {
				return null;
			}
		},
		/**
		 * This and the next two averages are shown only when the lane counted at least one class 9
		 * vehicle; with none they return null and the cell stays blank instead of showing an
		 * average over nothing.
		 */
		Ave_StWtCls9("Ave. Steer Weight Class 9s", null, null) {
			@Override
			public Object getLocationValue(LocationDailyQualityMetrics wimItem, UnitFormatter format) {
				if (wimItem.getClass9s() > 0)
					return format.formatMass(wimItem.getClass9_AverageSteerWeightTn(), 2);
				else
					return null;
			}
			@Override
			public Object getStationValue(StandardDailyQualityMetrics item, UnitFormatter format) {
				return null;
			}
		},
		Ave_GWtCls9("Ave. Gross Weight Class 9s", null, null) {
			@Override
			public Object getLocationValue(LocationDailyQualityMetrics wimItem, UnitFormatter format) {
				if (wimItem.getClass9s() > 0)
					return format.formatMass(wimItem.getClass9_AverageGrossWeight(), 2);
				else
					return null;
			}
			@Override
			public Object getStationValue(StandardDailyQualityMetrics item, UnitFormatter format) {
				return null;
			}
		},
		Ave_BCSpcCls9("Ave. BC Axle Space Class 9s", null, null) {
			@Override
			public Object getLocationValue(LocationDailyQualityMetrics wimItem, UnitFormatter format) {
				if (wimItem.getClass9s() > 0)
					return format.formatDistance(wimItem.getClass9_AverageBCSpacing(), 2);
				else
					return null;
			}
			@Override
			public Object getStationValue(StandardDailyQualityMetrics item, UnitFormatter format) {
				return null;
			}
		},
		
		
		
		/**
		 * The second argument becomes the header tooltip; the cell itself shows a failure count
		 * from the lane metrics, not a pass flag.
		 */
		AxleWeightInRange("Axle Weight in Range", "Every axle weight within acceptable range (1 - 50 kip)", null) {
			@Override
			public Object getLocationValue(LocationDailyQualityMetrics wimItem, UnitFormatter format) {
				return Integer.toString(wimItem.getTotalAxleWeightFailures());
			}
			@Override
			public Object getStationValue(StandardDailyQualityMetrics item, UnitFormatter format) {
				return null;
			}
		},
		
		InterAxleSpacing("Inter-Axle Spc in Range", "Every inter-axle spacing within acceptable range (1 - 50 in)", null) {
			@Override
			public Object getLocationValue(LocationDailyQualityMetrics wimItem, UnitFormatter format) {
				return Integer.toString(wimItem.getTotalAxleLengthFailures());
			}
			@Override
			public Object getStationValue(StandardDailyQualityMetrics item, UnitFormatter format) {
				return null;
			}
		},
		
		WBaseInRange("WBase in Range", "Sum of axle spacings by class within acceptable range", null) {
			@Override
			public Object getLocationValue(LocationDailyQualityMetrics wimItem, UnitFormatter format) {
				return Integer.toString(wimItem.getTotalWheelbaseFailures());
			}
			@Override
			public Object getStationValue(StandardDailyQualityMetrics item, UnitFormatter format) {
				return null;
			}
		},
		
		MinAxlesByClass("Min Axles by Class", "Minimum number of axles by vehicle class", null) {
			@Override
			public Object getLocationValue(LocationDailyQualityMetrics wimItem, UnitFormatter format) {
				return Integer.toString(wimItem.getTotalMinAxleFailures());
			}
			@Override
			public Object getStationValue(StandardDailyQualityMetrics item, UnitFormatter format) {
				return null;
			}
		}
		;
		
		/**
		 * Set only by the string constructor; constants built with a message ID keep this null and
		 * titleID above zero.
		 */
		private String title;
		private int titleID;
		private final String hint;
		public final ReportLink stationLevelLink;
		
		/**
		 * For literal titles: titleID stays 0, so getTitle returns the text as given.
		 */
		QCCols(String t, String h, ReportLink lnk) {
			title = t;
			hint = h;
			stationLevelLink = lnk;
		}
		
		/**
		 * For localized titles: title stays null, and getTitle must therefore take the message
		 * branch, which it does whenever tid is positive.
		 */
		QCCols(int tid) {
			titleID = tid;
			hint = null;
			stationLevelLink = null;
		}
		
		/**
		 * A positive ID selects the user's localized message; any other value falls back to the
		 * literal title.
		 */
		private String getTitle(User user) {
			if (titleID > 0)
				return LanguageLabel.getMessage(titleID, user);
			return title;
		}
		/**
		 * Each constant overrides both methods, returning null where the column has no value at
		 * that level.
		 */
		public abstract Object getLocationValue(LocationDailyQualityMetrics wimItem, UnitFormatter format);
		public abstract Object getStationValue(StandardDailyQualityMetrics item, UnitFormatter format);

		/**
		 * These static DecimalFormat instances are shared by every render, and DecimalFormat is
		 * not thread-safe, so each use formats with its own clone.
		 */
		private static DecimalFormat df0 = new DecimalFormat("0"); 
		private static DecimalFormat df1 = new DecimalFormat("0.0"); 
		
		
		/**
		 * The array index equals each constant's ordinal, so header[col.getColID()] gives that
		 * column's title; callers use it both for the header row and as cell tooltips.
		 */
		public static String[] allHeaders(User user) {
			String[] result = new String[QCCols.values().length];
			for (int i = 0; i < result.length; i++)
				result[i] = QCCols.values()[i].getTitle(user);
			return result;
		}
		public int getColID() {
			return ordinal();
		}
		/**
		 * Description, Hours and other message-ID columns return null here; Station_ID_Lane
		 * overrides it to return the per-station logger site ID.
		 */
		public String getHint(StandardDailyQualityMetrics item,
				UnitFormatter format) {
			return hint;
		}
	}
	
	/**
	 * Adds all StandardDailyQualityMetrics objects into the table. Also adds hidden inputs for submitting data to server.
	 */
	public void printAll(Writer out, QualityOverviewReportResult result, boolean reAnalyze, boolean printAllOrError) throws Exception {
		// Built once per call and handed to every station block; the shared day object anchors all
		// report links to the result's start time.
		SimpleDateFormat dowFormat = TimeUtils.simpleDateFormat("EEEE");
		YesterdayTodayTomorrow _dp = new YesterdayTodayTomorrow(result.getFromTime());
		
		// Must run before any row is built, because printAlerts reads these slots while the body
		// is built.
		LABEL_CACHE[1] = options.getMessage(710);
		LABEL_CACHE[2] = options.getMessage(497);
		LABEL_CACHE[4] = options.getMessage(72);
		LABEL_CACHE[5] = options.getMessage(472);
		LABEL_CACHE[6] = options.getMessage(570);
		LABEL_CACHE[7] = options.getMessage(102);
		LABEL_CACHE[8] = options.getMessage(368);
		
		// Localized once and reused for the header row and for each cell's tooltip.
		String[] header = QCCols.allHeaders(options.user);
		
		// initialize table
		HTMLTable table = new HTMLTable(2, 0, header.length);
		// The table's DOM id and style class come from the widget options, so several tables on
		// one page need distinct options.
		table.setId(options.domID);
		table.setStyleClass(options.tableStyleClass());
		table.getHeaderRow(0).setStyleClass("tdtitle");
		table.getHeaderRow(1).setStyleClass("tdsubtitle");
		table.getHeaderRow(1).getRowStyle().textStyle.setVerticalAlign(CSS_Constants.bottom);
		
		// build table header
		int startColID = 0;
		// Top row: each group spans its column count starting where the previous group ended,
		// giving spans at 0, 4, 11 and 15 for sizes 4, 7, 4 and 9.
		for (HeaderGroup hg : HeaderGroup.values()) {
			table.getHeaderRow(0).setColSpan(startColID, hg.size(), options.getMessage(hg));
			startColID += hg.size();
		}
		table.getHeaderRow(1).setCellValues(header);
		// Only columns with a static hint get a header tooltip; Station_ID_Lane's per-station hint
		// is used on body cells instead.
		for (QCCols qcCol : QCCols.values()) {
			if (qcCol.hint != null)
				table.getHeaderRow(1).getCell(qcCol.getColID()).setTitle(qcCol.hint);
		}

		// Draws the group dividers on the second header row; every body row calls the same method,
		// so the dividers run down the whole table.
		printColGroupSideBorder(table.getHeaderRow(1));
		
		// (optionally) reanalyze
		if (reAnalyze) {
			// Reanalysis reloads the stations for the result's site IDs in one query and then
			// reattaches them to the metrics before the checks run again.
			int[] siteIds = result.getSiteIds();
			StationList stations = new StationList();
			WimnetWebHelper.getWimnetService().getPs().getPsSite().getStations(PsSiteSearchKey.BY_SITEIDLIST,
					siteIds, true, false, -1, stations);

			// For each metric the loaded station replaces the one it held, after taking over the
			// group comment, and analyseStation then recomputes the alerts with the current user.
			for (int i = 0; i < result.size(); i++) {
				StandardDailyQualityMetrics item = result.getStationDayQualityChecks(i);
				TrafficMonitoringStation station = stations.getSiteFromClientId(item.getStationId());
				station.setCommentForGroupEntry(item.getCommentForGroupEntry());
				item.setStation(station);
				result.analyseStation(options.user, item);
			}
		}
		
		// Workflow state for the day, keyed by station ID; a station with no entry or an
		// unfinished entry still gets editable checkboxes.
		Map<Integer, PATRWorkflowData> wfd = WimnetWebHelper.getWimnetService().getQCForCCS().getDailyWorkflow().getDay(result.getFromTime());
		
		// build table body
		boolean colorOn = false;
		// colorOn flips on every station, so the rows of one station share a background and
		// neighbouring stations alternate.
		for (int i = 0; i < result.size(); i++) {
			colorOn = !colorOn;
			StandardDailyQualityMetrics item = result.getStationDayQualityChecks(i);
			
			// The printAllOrError argument, not the option field, decides whether stations without
			// a station-affecting alert are listed.
			if (item.hasAffectsStationAlert() || printAllOrError)
				addStandardDailyQualityMetricsRows(table, item, wfd.get(item.getStation().getId()), colorOn, _dp, header, dowFormat);
		}
		
		// print the table
		if (options.userPrefs.getUseTableScrolling() && options.useScrollingIfAvailable) {
			// Scrolling needs both the user's preference and the widget option; the container
			// height comes from the user's preferences.
			ScrollingTableContainer stc = new ScrollingTableContainer("scollingcontainer",  options.userPrefs.getHeightOfScrollingTables()); 
			HTMLObject div = stc.convertTable(table);
			HTMLRenderer.render(out, div);
		} else {
			HTMLRenderer.render(out, table);
		}
		
		// Each list holds the IDs already time-filtered among the listed stations, each followed
		// by a comma, so volume filters on stations 3 and 8 give "3,8,".
		StringBuilder TxtVol = new StringBuilder();
		StringBuilder TxtClass = new StringBuilder();
		StringBuilder TxtWIM = new StringBuilder();
		// Uses the same filter as the body loop, so the hidden lists name only stations and lanes
		// that were actually rendered.
		for (int i = 0; i < result.size(); i++) {
			StandardDailyQualityMetrics item = result.getStationDayQualityChecks(i);
			if (item.hasAffectsStationAlert() || printAllOrError) {
				if (item.timeFiltered_Vol) {
					TxtVol.append(item.getStation().getId()); TxtVol.append(',');
				}
				if (item.timeFiltered_Class) {
					TxtClass.append(item.getStation().getId()); TxtClass.append(',');
				}
				
				for (int w = 0; w < item.numberOfLanes(); w++) {
					LocationDailyQualityMetrics wimItem = item.getLaneCheck(w);
					if (wimItem.timeFiltered) {
						TxtWIM.append(wimItem.getId()); TxtWIM.append(',');
					}
				}
			}
		}
		
		// The three hidden inputs are written after the table, outside the scrolling container,
		// and carry the time-filter state as it was before editing.
		HTMLRenderer.render(out, HTMLInput.newHidden("existing_VOL", TxtVol.toString()));
		HTMLRenderer.render(out, HTMLInput.newHidden("existing_CLASS", TxtClass.toString()));
		HTMLRenderer.render(out, HTMLInput.newHidden("existing_WIM", TxtWIM.toString()));
	}

	/**
	 * Returns the input's checkbox id.
	 * @param filterType_VCW: 'V'olume, 'C'lass or 'W'IM data.
	 * @param hasAlert: does the station/location have an alert?
	 * @param isTimeFiltered: is this location already time filtered?
	 */
	private String makeCheckboxId(char filterType_VCW, boolean hasAlert, boolean isTimeFiltered, int siteId) {
		// Encodes filter type, alert flag, current filter state and ID, for example 'V', alert,
		// not filtered, site 42 gives "TFV10_42".
		StringBuilder result = new StringBuilder();
		result.append("TF"); result.append(filterType_VCW); result.append(hasAlert ? 1 : 0);
		result.append(isTimeFiltered ? 1 : 0); result.append('_'); result.append(siteId);
		return result.toString();
	}
	
	/**
	 * Same scheme for lane rows: a WIM-checked lane with no alert that is already filtered,
	 * location 7, gives "TRW01_7".
	 */
	private String makeWIMRowId(boolean isWIMLane, boolean hasAlert, boolean isTimeFiltered, int locId) {
		StringBuilder result = new StringBuilder();
		result.append("TR"); result.append(isWIMLane ? 'W' : 'N');
		result.append(hasAlert ? 1 : 0);
		result.append(isTimeFiltered ? 1 : 0);
		result.append('_');
		result.append(locId);
		return result.toString();
	}
	
	/**
	 * Adds this station's quality check information to the table.
	 * @param colorOn           Toggles background color.
	 * @param _dp               For the hyper-links.
	 */
	@SuppressWarnings("unused")
	private void addStandardDailyQualityMetricsRows(HTMLTable table, StandardDailyQualityMetrics item, PATRWorkflowData wfd, boolean colorOn, YesterdayTodayTomorrow _dp, String[] header, SimpleDateFormat dowFormat) {
		
		// Index 0 is the volume alert flag and index 1 the class alert flag, as the V and C
		// checkboxes below show.
		boolean[] affectsVolClassAlerts = item.affectsVolClass();
		
		// With no workflow entry for the station this is false, so the checkboxes stay editable.
		boolean isQCWorkflowDone = wfd != null && wfd.isCompleted();
		final String DONE = "X";
		
		// Passed into turnOnLocationTimeFilter for each lane, so one station-wide volume error can
		// pre-check all lane checkboxes when the option allows it.
		boolean volumeErrorEffectsStation = item.affectsVolumeAndNotLaneCheck();
		
		// The station row is added before its cells are filled, so it stays ahead of the comment,
		// alert and lane rows added after it.
		HTMLTableRow stationRow = table.addBodyRow();
		stationRow.setStyleClass(colorOn ? "tddataon" : "tddataoff");
		
		// The group comment gets its own row with only the Description cell filled and
		// highlighted; a null or empty comment adds no row.
		String stationCommentFromGroup = item.getCommentForGroupEntry();
		if (stationCommentFromGroup != null && stationCommentFromGroup.length() > 0) {
			HTMLTableRow stationCommentRow = table.addBodyRow();
			stationCommentRow.setStyleClass(colorOn ? "tddataon" : "tddataoff");
			stationCommentRow.getCell(QCCols.Description.getColID()).setValue(escapeHtml(stationCommentFromGroup));
			stationCommentRow.getCell(QCCols.Description.getColID()).getCellStyle().backgroundStyle.setBackgroundColor("#FFFF99");
			printColGroupSideBorder(stationCommentRow);
		}
		
		Object _cbVol = null, _cbClass = null;
		
		// Editable checkboxes exist only while the workflow is not finished; afterwards both cells
		// show the DONE marker.
		if (!isQCWorkflowDone) {
			// Pre-checked when the station has a volume alert; the value attribute carries the
			// alert flag as "true" or "false" so the form can tell an alert default from a manual
			// choice.
			HTMLInput cbVol = HTMLInput.newCheckbox("cbV_" + item.getStation().getId(), null, !isQCWorkflowDone && affectsVolClassAlerts[0]);
			cbVol.setId(makeCheckboxId('V', affectsVolClassAlerts[0], item.timeFiltered_Vol, item.getStation().getId()));
			cbVol.setValue("" + affectsVolClassAlerts[0]);
			_cbVol = cbVol;
			
			HTMLInput cbClass = HTMLInput.newCheckbox("cbC_" + item.getStation().getId(), null, affectsVolClassAlerts[1]);
			cbClass.setId(makeCheckboxId('C', affectsVolClassAlerts[1], item.timeFiltered_Class, item.getStation().getId()));
			cbClass.setValue("" + affectsVolClassAlerts[1]);
			_cbClass = cbClass;
		} else {
			_cbVol = DONE;
			_cbClass = DONE;
		}
		
		// The tfon style marks a filter already in effect, whatever the checkbox shows.
		if (item.timeFiltered_Vol) {
			// formatting for Volume data which have TF turned on
			stationRow.getCell(QCCols.Vol.getColID()).setStyleClass("tfon");
		}
		
		// With links on, the cell holds the checkbox or done marker; with links off it holds a
		// check mark only when the alert is set, giving a read-only view.
		if (options.showLinks) {
			stationRow.getCell(QCCols.Vol.getColID()).setValue(_cbVol);
		} else {
			if (affectsVolClassAlerts[0])
				stationRow.getCell(QCCols.Vol.getColID()).setValue("&#10004;");
		}
		
		if (item.timeFiltered_Class) {
			//formatting for Class data which have TF turned on
			stationRow.getCell(QCCols.Cls.getColID()).setStyleClass("tfon");
		}
		
		if (options.showLinks) {
			stationRow.getCell(QCCols.Cls.getColID()).setValue(_cbClass);
		} else {
			if (affectsVolClassAlerts[1])
				stationRow.getCell(QCCols.Cls.getColID()).setValue("&#10004;");
		}
		
		// The station ID cell is left-aligned and gets a site view link; its tooltip is set
		// afterwards because printCell only sets a title when given a popup.
		HTMLTableCell stationIDCell = printCell(stationRow, QCCols.Station_ID_Lane, true, QCCols.Station_ID_Lane.getStationValue(item, options.uf), getHRef(item, null, _dp, QCCols.Station_ID_Lane.stationLevelLink), null, true);
		stationIDCell.setTitle(QCCols.Station_ID_Lane.getHint(item, options.uf));
		
		printCell(stationRow, QCCols.Description, true, QCCols.Description.getStationValue(item, options.uf), null, null, true);

		// Numeric cells are right-aligned and use their column title as tooltip, so the meaning
		// stays visible after scrolling away from the header.
		printCell(stationRow, QCCols.Hours, true, QCCols.Hours.getStationValue(item, options.uf), null, header[QCCols.Hours.getColID()], false); 
		
		printCell(stationRow, QCCols.Dir_1_Vol, true, QCCols.Dir_1_Vol.getStationValue(item, options.uf), null, header[QCCols.Dir_1_Vol.getColID()], false);
		
		printCell(stationRow, QCCols.Dir_2_Vol, true, QCCols.Dir_2_Vol.getStationValue(item, options.uf), null, header[QCCols.Dir_2_Vol.getColID()], false);
		
		printCell(stationRow, QCCols.Total_Vol, true, QCCols.Total_Vol.getStationValue(item, options.uf), getHRef(item, null, _dp, QCCols.Total_Vol.stationLevelLink), header[QCCols.Total_Vol.getColID()], false);
		
		printCell(stationRow, QCCols.Last_Vol, true, QCCols.Last_Vol.getStationValue(item, options.uf), getHRef(item, null, _dp, QCCols.Last_Vol.stationLevelLink), header[QCCols.Last_Vol.getColID()], false);
		
		// No split report link when the station has no data, so the percentage shows as plain
		// text.
		printCell(stationRow, QCCols.Pct_Split, true, QCCols.Pct_Split.getStationValue(item, options.uf), item.hasNoData() ? null : getHRef(item, null, _dp, QCCols.Pct_Split.stationLevelLink), header[QCCols.Pct_Split.getColID()], false);
		
		printCell(stationRow, QCCols.Pct_Split_Last, true, QCCols.Pct_Split_Last.getStationValue(item, options.uf), null, header[QCCols.Pct_Split_Last.getColID()], false);
		
		printCell(stationRow, QCCols.Truck_Total, true, QCCols.Truck_Total.getStationValue(item, options.uf), getHRef(item, null, _dp, QCCols.Truck_Total.stationLevelLink), header[QCCols.Truck_Total.getColID()], false);
		
		printCell(stationRow, QCCols.Truck_Pct, true, QCCols.Truck_Pct.getStationValue(item, options.uf), null, header[QCCols.Truck_Pct.getColID()], false);
		
		printCell(stationRow, QCCols.Truck_Last_Total, true, QCCols.Truck_Last_Total.getStationValue(item, options.uf), null, header[QCCols.Truck_Last_Total.getColID()], false);
		
		printCell(stationRow, QCCols.Truck_Last_Pct, true, QCCols.Truck_Last_Pct.getStationValue(item, options.uf), null, header[QCCols.Truck_Last_Pct.getColID()], false);
		
		// The station row has no weight values, so the nine weight columns are merged into one
		// empty cell.
		stationRow.setColSpan(HeaderGroup.Weight.getFirstCol().getColID(), HeaderGroup.Weight.size(), null);

		printColGroupSideBorder(stationRow);
		
		// An alert row needs a volume or class alert and a station-affecting alert as well.
		if ((affectsVolClassAlerts[0] || affectsVolClassAlerts[1]) && item.hasAffectsStationAlert()) { 
			// only add this row if the station has an station-level alert
			HTMLTableRow alertRow = table.addBodyRow();
			alertRow.setStyleClass(colorOn ? "tddataon" : "tddataoff");

			// Hours (4) minus Station_ID_Lane (2) gives 2, so the alert cell spans the station ID
			// and description columns.
			int numColspan = QCCols.Hours.getColID() - QCCols.Station_ID_Lane.getColID();
			
			alertRow.setColSpan(QCCols.Station_ID_Lane.getColID(), numColspan, null);
			alertRow.getCell(QCCols.Station_ID_Lane.getColID()).setStyleClass("rederror");
			QualityAlertStrings allStationLevelAlerts = QualityAlertStrings.toStationLevelAlerts(item, options.addLocationErrorAffectingStationToStationTF);
			printAlerts(alertRow.getCell(QCCols.Station_ID_Lane.getColID()), !isQCWorkflowDone, allStationLevelAlerts, item.getStation().getId(), item, null, _dp);

			printColGroupSideBorder(alertRow);
		}
		
		// and one row for each lane in the station
		for (int w = 0; w < item.numberOfLanes(); w++) {
			// Each lane adds its own row below the station's rows, with its ID encoding whether
			// the station is WIM-checked, whether the lane has an alert and whether it is
			// filtered.
			LocationDailyQualityMetrics wimItem = item.getLaneCheck(w);
			HTMLTableRow wimRow = table.addBodyRow();
			wimRow.setId(makeWIMRowId(item.hasWIMCheckedLane(), wimItem.hasAffectsLocationAlert(), wimItem.timeFiltered, wimItem.getId())); // makes a locationID with a tag for [isWIM, hasAlert, timeFiltered]
			
			wimRow.setStyleClass(colorOn ? "tddataon" : "tddataoff");
			wimRow.getCell(QCCols.Vol.getColID()).getCellStyle().textStyle.setTextAlign(CSS_Constants.center);

			if (wimItem.timeFiltered) {
				wimRow.getCell(QCCols.Vol.getColID()).setStyleClass("tfon");
			}

			Object _cbWIM = null;
			// The lane checkbox's checked state follows turnOnLocationTimeFilter, but its value
			// and ID reflect only the lane's own alert.
			if (!isQCWorkflowDone) {
				// and if an alert for this lane was found, add TF
				HTMLInput cbWIM = HTMLInput.newCheckbox("cbW_" + wimItem.getId(), null, turnOnLocationTimeFilter(wimItem, affectsVolClassAlerts[0], volumeErrorEffectsStation, options.useLocationTimeFilterForVolume));
				cbWIM.setValue("" + wimItem.hasAffectsLocationAlert());
				cbWIM.setId(makeCheckboxId('W', wimItem.hasAffectsLocationAlert(), wimItem.timeFiltered, wimItem.getId()));
				_cbWIM = cbWIM;
			} else {
				_cbWIM = DONE;
			}
			
			if (options.showLinks) {
				// The count passed is Station_ID_Lane's index, 2, so the lane's checkbox cell
				// spans the Vol and Cls columns.
				wimRow.setColSpan(QCCols.Vol.getColID(), QCCols.Station_ID_Lane.getColID(), _cbWIM);
			} else {
				wimRow.setColSpan(QCCols.Vol.getColID(), QCCols.Station_ID_Lane.getColID(), wimItem.hasAffectsLocationAlert() ? "&#10004;" : null);
			}
			
			// The lane label links to the datagrid report for this lane; the label text comes from
			// LocationLabeling with the lane's purpose, number and direction.
			String laneDirLabel = makeDirLabel(wimItem);
			printCell(wimRow.getCell(QCCols.Station_ID_Lane.getColID()), true, laneDirLabel, getHRef(item, wimItem, _dp, ReportLink.datagrid), header[QCCols.Station_ID_Lane.getColID()], false);
			wimRow.getCell(QCCols.Total_Vol.getColID()).setValue(QCCols.Total_Vol.getLocationValue(wimItem, options.uf));
			wimRow.getCell(QCCols.Truck_Total.getColID()).setValue(QCCols.Truck_Total.getLocationValue(wimItem, options.uf));
			wimRow.getCell(QCCols.Truck_Pct.getColID()).setValue(QCCols.Truck_Pct.getLocationValue(wimItem, options.uf));
			// Lane alerts go in the Description cell, which spans Total_Vol (7) minus Description
			// (3) = 4 columns, covering Description to Dir_2_Vol.
			wimRow.getCell(QCCols.Description.getColID()).setStyleClass("rederror");
			wimRow.setColSpan(QCCols.Description.getColID(), QCCols.Total_Vol.getColID() - QCCols.Description.getColID(), null);
			wimRow.getCell(QCCols.Total_Vol.getColID()).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
			
			// Merges Last_Vol through Pct_Split_Last (11 minus 8 = 3 columns) because lanes have
			// no value there.
			wimRow.setColSpan(QCCols.Last_Vol.getColID(), QCCols.Truck_Total.getColID() - QCCols.Last_Vol.getColID(), null);
			
			wimRow.getCell(QCCols.Truck_Total.getColID()).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
			wimRow.getCell(QCCols.Truck_Pct.getColID()).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
			
			// Merges the two last-period truck columns (15 minus 13 = 2), leaving the weight group
			// to start at its own column.
			wimRow.setColSpan(QCCols.Truck_Last_Total.getColID(), QCCols.Lt_2_Axles.getColID() - QCCols.Truck_Last_Total.getColID(), null);
 
			// alerts
			printAlerts(wimRow.getCell(QCCols.Description.getColID()), !isQCWorkflowDone, QualityAlertStrings.toLaneLevelAlerts(wimItem), -1, item, wimItem, _dp);

			
			// weight columns
			if (item.hasWIMCheckedLane()) {	
				// Each weight column's lane value goes in its own cell; the Class 9 averages may
				// be null and stay blank.
				for (QCCols QCCol : HeaderGroup.Weight.columns)
					printCell(wimRow, QCCol, true, QCCol.getLocationValue(wimItem, options.uf), null, header[QCCol.getColID()], false);
			} else {
				wimRow.setColSpan(HeaderGroup.Weight.getFirstCol().getColID(), HeaderGroup.Weight.size(), null);
			}
			
			printColGroupSideBorder(wimRow);
		}
		
		// Marks the Hours cell pink when the station has no data; the cell's value is kept.
		if (item.hasNoData())
			stationRow.getCell(QCCols.Hours.getColID()).getCellStyle().backgroundStyle.setBackgroundColor("#FFE0E0");
	}
	
	/**
	 * Users can set some workflow options.
	 */
	private boolean turnOnLocationTimeFilter(LocationDailyQualityMetrics wimItem, boolean affectsVol, boolean volumeErrorEffectsStation, boolean addAllVolumeErrorsToLanes) {

		// With the option on, a lane is pre-checked for its own alert, for any station volume
		// alert when the lane has at least one check, or for a station-wide volume error; with it
		// off only the lane's own alert counts.
		if (addAllVolumeErrorsToLanes) {
			return wimItem.hasAffectsLocationAlert()
					|| (affectsVol && wimItem.getAllChecksOnThisLane().size() > 0) // any volume error, treat as lane-level
					|| volumeErrorEffectsStation;
		} else {
			return wimItem.hasAffectsLocationAlert();
		}
	}
	
	/**
	 * Generates the lane direction label.
	 */
	private String makeDirLabel(LocationDailyQualityMetrics wimItem) {
		return LocationLabeling.toLaneDirString(wimItem.getPurpose(), wimItem.getLaneAsInt(), wimItem.getDirection(), options.user);
	}
	
	/**
	 * Fills the row's cell for the given column and returns it.
	 * @param setCellStyling: if true, the default cell styling is applied
	 */
	private HTMLTableCell printCell(HTMLTableRow row, QCCols col, boolean setCellStyling, Object value, String href, String popup, boolean leftOrRightAlign) {
		// Looks the cell up by the column's ordinal and returns it so callers can add more, such
		// as a tooltip.
		HTMLTableCell cell = row.getCell(col.getColID());
		printCell(cell, setCellStyling, value, href, popup, leftOrRightAlign);
		return cell;
	}
	
	/**
	 * Default styling means class "me", no wrapping and left or right alignment; printAlerts
	 * passes false so its cells keep the error table's styling.
	 */
	private void printCell(HTMLTableCell cell, boolean setCellStyling, Object value, String href, String popup, boolean leftOrRightAlign) {
		if (setCellStyling) {
			// default cell styling
			cell.setStyleClass("me");
			cell.getCellStyle().textStyle.setTextAlign(leftOrRightAlign ? CSS_Constants.left : CSS_Constants.right);
			cell.getCellStyle().textStyle.noWrap();
		}
		
		// Any href is dropped when links are off, so the same code gives the read-only view; a
		// null href, as from lastvol with no data, also leaves plain text.
		Object v = value; 
		if (href != null && options.showLinks) {
			// add a hyper-link
			HTMLAnchor a = new HTMLAnchor(href, value);
			v = a;
		}
		if (popup != null)
			cell.setTitle(popup);
		
		cell.setValue(v);
	}
	
	/**
	 * Replaces the five HTML special characters with entities, so "a<b & 'c'" becomes "a&lt;b
	 * &amp; &#39;c&#39;"; null stays null, which later leaves the cell or line empty.
	 */
	private static String escapeHtml(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Does nothing unless a divider style class is set; it starts at group 1 because group 0
	 * starts at the table's left edge.
	 */
	private void printColGroupSideBorder(HTMLTableRow row) {
		if (options.colGroupsStyleClass == null)
			return;
		
		// Styles the first cell of the Volume, Class and Weight groups, columns 4, 11 and 15.
		for (int i = 1; i < HeaderGroup.values().length; i++) {
			QCCols qcCol = HeaderGroup.values()[i].getFirstCol();
			row.getCell(qcCol.getColID()).setStyleClass(options.colGroupsStyleClass);
		}
	}
	
	/**
	 * Link kinds for getHRef; datadrill and classmixsplithourly are handled there even though no
	 * shown column or alert selects them.
	 */
	static enum ReportLink {
		siteview, datadrill, datagridratio, volumesplitdaily, trucksplitdaily, annualroadusedetails, datagrid, classmixsplit, classmixsplithourly, lastvol,
		ratio_class1_class2, ratio_class13_class9, classmix, steers123, tandemdriveaxle
	}

	/**
	 * Creates hyper links for WIM traffic monitoring stations.
	 */
	private String getHRef(StandardDailyQualityMetrics item, LocationDailyQualityMetrics wimItem, YesterdayTodayTomorrow dp, ReportLink linkid) {

		// Returns a relative query string or null; a null href makes printCell leave the value as
		// plain text.
		switch (linkid) {
		case siteview: {
			HTMLAnchor a = ViewStationHTMLAnchor.viewStation(item.getStationId());
            return a.getHref();
		}

		// Needs the station to have at least one lane, since the location ID is taken from lane 0.
		case datadrill:
			DateTimeElements dte = new DateTimeElements();
			dte.year = item.year;
			dte.month = item.month;
			dte.day = item.dayOfMonth;

			// The day is passed twice, as report start and as key fields, taken from the metric's
			// year, month and day rather than from dp.
			return newReport("report_availdata_out", dte, null) + "&key_year=" + item.year + "&key_month=" + item.month + "&key_day=" + item.dayOfMonth + "&_updatecontext=true&key_datatype=day&_siteid=" + item.getStation().getId() + "&_locid=" + item.getLaneCheck(0).getId();

		// Ratio, grid and steer reports run from dp.previous to dp.nextAfterNext, while class mix
		// reports run from dp.current to dp.next.
		case datagridratio:
			return newReport("report_volumeratiodaily_out", dp.previous, dp.nextAfterNext) + "&_updatecontext=true&_siteid=" + item.getStation().getId();

		case volumesplitdaily:
			HTMLAnchor a = ViewStationHTMLAnchor.volumeSplitDailyReport(item.getStation().getId(), dp.previousMSec, dp.nextAfterNextMSec, null, null);
            return  a.getHref();
            
		case trucksplitdaily:
			HTMLAnchor b = ViewStationHTMLAnchor.volumeSplitDailyReport(item.getStation().getId(), dp.previousMSec, dp.nextAfterNextMSec, "numtrucks", null);
			return b.getHref();

		// Needs a lane, as wimItem is dereferenced; only lane rows ask for this link.
		case datagrid:
			return newReport("dayvolumes", dp.previous, dp.nextAfterNext) + "&_updatecontext=true&_locid=" + wimItem.getId() + "&_siteid=" + item.getStation().getId() + "&showday=0";

		case classmixsplit:
			return newReport("report_classmixsplit_out", dp.current, dp.next) + "&key_datasource=vehicletallies&key_classtype=0&_updatecontext=true&_siteid=" + item.getStation().getId() + "&_locid=0&combine=false&_requesttype=0";

		case classmixsplithourly:
			return newReport("report_classmixsplithourly_out", dp.current, dp.next) + "&key_datasource=vehicletallies&key_classtype=0&_updatecontext=true&_siteid=" + item.getStation().getId() + "&_locid=0&combine=false&_requesttype=0";

		// Links the previous year's annual report for this station only when a last volume exists;
		// otherwise the Last Vol cell shows plain text.
		case lastvol:
			if (item.getLastVol() > 0.0)
				return "?actionid=report_annualroadusedetails_out&reportname=annualroadusedetails_out&_requesttype=0&_yearfrom=" + (item.year - 1) + "&_yearto=" + (item.year - 1) + "&_siteid=" + item.getStation().getId() + "&key_ownersiteid=" + item.getStationId() + "&key_normalstatus=false";
			else
				return null;

		case ratio_class1_class2:
			return newReport("twoclasscomparison", dp.previous, dp.nextAfterNext) + "&daybinwidth=1&class1=1&class2=2&_updatecontext=true&_siteid=" + item.getStation().getId() + "&_locid=" + (wimItem != null ? wimItem.getId() : 0);
			
		case ratio_class13_class9:
			return newReport("twoclasscomparison", dp.previous, dp.nextAfterNext) + "&daybinwidth=1&class1=13&class2=9&_updatecontext=true&_siteid=" + item.getStation().getId() + "&_locid=" + (wimItem != null ? wimItem.getId() : 0);
			
		case classmix:
			return newReport("report_classmix_out", dp.current, dp.next) + "&key_datasource=vehicletallies&key_classtype=0&_updatecontext=true&_siteid=" + item.getStation().getId() + "&_locid=" + (wimItem != null ? wimItem.getId() : 0);
			
		case steers123:
			return newReport("steers123", dp.previous, dp.nextAfterNext) + "&daybinwidth=1&_updatecontext=true&targetvehicle=Class09&_siteid=" + item.getStation().getId() + "&_locid=" + (wimItem != null ? wimItem.getId() : 0);
			
		case tandemdriveaxle:
			return newReport("tandemdriveaxle", dp.previous, dp.nextAfterNext) + "&daybinwidth=1&_updatecontext=true&_siteid=" + item.getStation().getId() + "&_locid=" + (wimItem != null ? wimItem.getId() : 0);

		default:
			break;
		}
		return null;
	}

	/**
	 * Builds the report's base query; with a null timeTo only the start date is sent, for example
	 * actionid A from Y/M/D gives "?actionid=A&_yearfrom=Y&_monthfrom=M&_dayfrom=D".
	 */
	private String newReport(String actionID, DateTimeElements timeFrom, DateTimeElements timeTo) {
		String result = "?actionid=" + actionID + "&_yearfrom=" + timeFrom.year + "&_monthfrom=" + timeFrom.month + "&_dayfrom=" + timeFrom.day;
		if (timeTo != null)
			result += "&_yearto=" + timeTo.year + "&_monthto=" + timeTo.month + "&_dayto=" + timeTo.day;
		return result;
	}
	
	/**
	 * One alert ID as shown in an alert table, with the IDs of all locations that raised it.
	 */
	static class QualityAlertString {
		public final String ID;
		public final AlertAffectedData affecteddata;
		public QAInterpretation interpretation;
		/**
		 * Interpretation stays null when interpret throws, and printAlerts then leaves the summary
		 * cell blank.
		 */
		private QualityAlertString(QualityAlert qa) {
			ID = qa.getId();
			affecteddata = qa.getAffectedData();
			try {
				interpretation = qa.interpret();
			} catch (Exception e) {
				// do nothing here
			}
			// Field initializers run before the constructor body, so locids already exists here
			// even though it is declared below.
			if (qa.getLocationChecks() != null)
				locids.add(qa.getLocationChecks().getId());
		}
		public ArrayList<Integer> locids = new ArrayList<Integer>();
		
		/**
		 * Appends the location IDs in brackets, so ID x with locations 5 and 9 gives "x[5,9]";
		 * with none, only the ID is returned.
		 */
		public String getIDWithLocIDs() {
			StringBuilder result = new StringBuilder(ID);
			if (locids.size() > 0) {
				result.append('[');
				result.append(locids.get(0));
				for (int i = 1; i < locids.size(); i++) {
					result.append(',');
					result.append(locids.get(i));
				}
				result.append(']');
			}
			return result.toString();
		}
	}
	
	/**
	 * Groups alerts by ID in a HashMap, so order is not kept and each ID appears once however
	 * often it was raised.
	 */
	public static class QualityAlertStrings {
		
		private final HashMap<String, QualityAlertString> tags = new HashMap<String, QualityAlertString>();
		
		private QualityAlertStrings() { }
		/**
		 * The first alert with an ID creates the entry and takes affected data and interpretation
		 * from it; later ones only add their location ID, and duplicate location IDs are kept.
		 */
		private void add(QualityAlert qa) {
			QualityAlertString qas = tags.get(qa.getId());
			if (qas == null) {
				qas = new QualityAlertString(qa);
				tags.put(qa.getId(), qas);
			} else {
				if (qa.getLocationChecks() != null)
					qas.locids.add(qa.getLocationChecks().getId());
			}
		}
		
		/**
		 * Collects every check on one lane; printAlerts gets siteId -1 for these, so no hidden
		 * rule inputs are written.
		 */
		private static QualityAlertStrings toLaneLevelAlerts(LocationDailyQualityMetrics wimItem) {
			QualityAlertList qa = wimItem.getAllChecksOnThisLane();
			QualityAlertStrings result = new QualityAlertStrings();
			for (int i = 0; i < qa.size(); i++)
				result.add(qa.get(i));
			return result;
		}
		
		/**
		 * Starts from the station's own alerts and, when the option is set, adds station-affecting
		 * alerts that check a location, so their location IDs show in the station's rule list.
		 */
		public static QualityAlertStrings toStationLevelAlerts(StandardDailyQualityMetrics item, boolean addLocationErrorAffectingStationToStationTF) {
			QualityAlertList qaal = item.getChecksStationAlerts();
			final List<QualityAlert> data;
			List<QualityAlert> _data = new ArrayList<QualityAlert>();
			for (QualityAlert qa : qaal)
				_data.add(qa);
			if (addLocationErrorAffectingStationToStationTF) {
				for (QualityAlert alert : item.getAffectsStationAlerts()) {
					if (alert.checksLocation())
						_data.add(alert);
				}
				data = _data;
			} else {
				data = _data;
			}
			QualityAlertStrings result = new QualityAlertStrings();
			for (QualityAlert qa : data)
				result.add(qa);
			return result;
		}

		/**
		 * Returns the alert IDs.
		 */
		public String[] asStringArray() {
			// Returns one entry per distinct ID in the map's iteration order, which decides the
			// row order of the alert table.
			String[] result = new String[tags.size()];
			int i = 0;
			for (QualityAlertString qa : tags.values()) {
				result[i++] = qa.ID;
			}
			return result;
		}
		
		/**
		 * An unknown tag makes tags.get return null, so the field access throws; printAlerts
		 * catches that and leaves the summary cells empty.
		 */
		public QAInterpretation getInterpretation(String tag) {
			return tags.get(tag).interpretation;
		}

		/**
		 * Returns string arrays for client side time filters, and whether to append the location ID with the tag.
		 */
		private String[] getStringArray(AlertAffectedData ad, boolean addLocIDs) {
			// Affected data is compared by identity, which works for enum constants; with
			// addLocIDs each entry gets its bracketed location list.
			ArrayList<String> res = new ArrayList<String>();
			for (QualityAlertString qas : tags.values())
				if (qas.affecteddata == ad)
					res.add(addLocIDs ? qas.getIDWithLocIDs() : qas.ID);
			String[] result = new String[res.size()];
			res.toArray(result);
			return result;
		}
		
		/**
		 * Gathers the location IDs of all volume alerts; IDs raised under several alert IDs appear
		 * once per alert.
		 */
		public ArrayList<Integer> getVolumeLocIDs() {
			ArrayList<Integer> result = new ArrayList<Integer>();
			for (QualityAlertString qas : tags.values())
				if (qas.affecteddata == AlertAffectedData.VOLUME)
					result.addAll(qas.locids);
			return result;
		}

		/**
		 * A volume alert with no location ID counts as affecting the whole station.
		 */
		public boolean affectsWholeStation() {
			for (QualityAlertString qas : tags.values())
				if (qas.affecteddata == AlertAffectedData.VOLUME && qas.locids.size() == 0)
					return true;

			return false;
		}
		
		/**
		 * Lists those station-wide volume alert IDs, each followed by "|", so IDs a and b give
		 * "a|b|" and none gives an empty string.
		 */
		public String rulesAffectingWholeStation() {
			StringBuilder sb = new StringBuilder();
			for (QualityAlertString qas : tags.values())
				if (qas.affecteddata == AlertAffectedData.VOLUME && qas.locids.size() == 0) {
					sb.append(qas.ID);
					sb.append("|");
				}
			return sb.toString();
		}
		
		public String[] getVolumeStringArray() {
			return getStringArray(AlertAffectedData.VOLUME, false);
		}

		public String[] getClassStringArray() {
			return getStringArray(AlertAffectedData.CLASS, false);
		}

		public String[] getVolumeStringArrayWithLocationIds() {
			return getStringArray(AlertAffectedData.VOLUME, true);
		}

		public String[] getClassStringArrayWithLocationIds() {
			return getStringArray(AlertAffectedData.CLASS, true);
		}
	}
	/**
	 * Fills the cell with a three-column table of alert ID, interpretation and report link; a
	 * siteId of -1 means a lane, any other value adds the station's hidden rule inputs.
	 */
	private void printAlerts(HTMLTableCell cell, boolean redOrGreen, QualityAlertStrings qa, int siteId, StandardDailyQualityMetrics metrics, LocationDailyQualityMetrics wimItem, YesterdayTodayTomorrow _dp) {
		String[] args = qa.asStringArray();
		
		// One row per distinct alert ID; red styling while the workflow is open, the plain list
		// style once it is done.
		HTMLTable errorTable = new HTMLTable(args.length, 3);
		if (redOrGreen)
			errorTable.setStyleClass("rederror");
		else
			errorTable.setStyleClass("tablelist");
		errorTable.getTableStyle().boxStyle.borderStyle.collapse();
		
		// Each row's cells get zero margin and one-unit padding so the nested table stays compact
		// inside the cell.
		for(int i=0; i<args.length; i++) {
			HTMLTableRow errRow = errorTable.getBodyRow(i);
			for(int j=0; j<3; j++) {
				errRow.getCell(j).getCellStyle().boxStyle.setMargin(0);
				errRow.getCell(j).getCellStyle().boxStyle.setPadding(1);
			}
			errRow.getCell(0).setValue(args[i]);
			// The summary becomes the cell text and the details its tooltip; a missing
			// interpretation leaves both cells blank.
			try {
				QAInterpretation interpret = qa.getInterpretation(args[i]);
				errRow.getCell(1).setValue(interpret.summary);
				errRow.getCell(1).setTitle(interpret.details);
			} catch (Exception e) {
				// no interpretation available for this alert
			}
			HTMLTableCell errorCell = errRow.getCell(2);
			
			
			// Only these alert IDs get a link to a matching report; others leave the third cell
			// empty, and both truck alerts share the truck split report.
			if (args[i].equals("ratio_class1_class2")) {
				printCell(errorCell, false, LABEL_CACHE[1], getHRef(metrics, wimItem, _dp, ReportLink.ratio_class1_class2), LABEL_CACHE[5], true);
				
			} else if (args[i].equals("ratio_class13_class9")) {
				printCell(errorCell, false, LABEL_CACHE[1], getHRef(metrics, wimItem, _dp, ReportLink.ratio_class13_class9), LABEL_CACHE[5], true);
			    
			} else if(args[i].equals("ratio_classlong_short") || args[i].equals("zero_shortclass") || args[i].equals("zero_longclass")) {
				printCell(errorCell, false, LABEL_CACHE[1], getHRef(metrics, wimItem, _dp, ReportLink.classmix), LABEL_CACHE[4], true);
				
			} else if(args[i].equals("class9sawa")) {
				printCell(errorCell, false, LABEL_CACHE[1], getHRef(metrics, wimItem, _dp, ReportLink.steers123), LABEL_CACHE[7], true);
				
			} else if(args[i].equals("class9bcspacing")) {
				printCell(errorCell, false, LABEL_CACHE[1], getHRef(metrics, wimItem, _dp, ReportLink.tandemdriveaxle), LABEL_CACHE[6], true);
				
			} else if(args[i].equals("no_trucks_ln")) {
				printCell(errorCell, false, LABEL_CACHE[1], getHRef(metrics, wimItem, _dp, ReportLink.trucksplitdaily), LABEL_CACHE[8], true);
				
			} else if(args[i].equals("no_trucks")) {
				printCell(errorCell, false, LABEL_CACHE[1], getHRef(metrics, wimItem, _dp, ReportLink.trucksplitdaily), LABEL_CACHE[8], true);
				
			} 
		}
		
		// Hidden inputs rsV_ and rsC_ carry the station's volume and class rule IDs, joined by
		// TimeFilterRule, with location IDs when the option is set.
		if (siteId > -1) {
			HTMLObjectList list = new HTMLObjectList();
			HTMLInput hi_V = null, hi_C = null;
			if (options.addLocationErrorAffectingStationToStationTF) {
				hi_V = HTMLInput.newHidden("rsV_" + siteId, TimeFilterRule.toDescription_PIPEDELIM(qa.getVolumeStringArrayWithLocationIds()));
				hi_C = HTMLInput.newHidden("rsC_" + siteId, TimeFilterRule.toDescription_PIPEDELIM(qa.getClassStringArrayWithLocationIds()));
			} else {
				hi_V = HTMLInput.newHidden("rsV_" + siteId, TimeFilterRule.toDescription_PIPEDELIM(qa.getVolumeStringArray()));
				hi_C = HTMLInput.newHidden("rsC_" + siteId, TimeFilterRule.toDescription_PIPEDELIM(qa.getClassStringArray()));
			}
			
			list.addHTML(errorTable);
			list.addHTML(hi_V);
			list.addHTML(hi_C);
			cell.setValue(list);
		} else {
			cell.setValue(errorTable);
		}
	}

	/**
	 * Options shared by the renderer; most are public mutable flags that callers may set before
	 * printAll.
	 */
	public static class QCForPermDisplayOptions extends WidgetOptions {
		public final UserPreferences userPrefs;
		/**
		 * Links off also swaps the checkboxes for check marks, making the table read-only.
		 */
		public boolean showLinks = true;
		public boolean useScrollingIfAvailable = true;
		public boolean useLocationTimeFilterForVolume = false;
		public boolean addLocationErrorAffectingStationToStationTF = false;
		public String colGroupsStyleClass = null;
		/**
		 * true = prints all data; otherwise prints data with errors only
		 */
		public boolean printAllOrError = true;
		
		/**
		 * The user's preferences are loaded once here and decide scrolling and its height in
		 * printAll.
		 */
		public QCForPermDisplayOptions(User user) {
			super(user);
			userPrefs = WimnetWebHelper.getUserPrefs(user);
			styleClass = "tablelist";
		}
		/**
		 * Returns the style class set in the constructor, or whatever a caller assigned later.
		 */
		public String tableStyleClass() { return styleClass; }
	}
}
