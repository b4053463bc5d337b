/*
 * Builds HTML tables of a station's published annual values in the layout picked by a
 * DisplayMethod, and can also render them straight to a Writer. The constructor gets the
 * publication and site services from WimnetWebHelper and creates the shared options object, which
 * every builder reads, so callers should adjust options before calling print or the public
 * builders. print hands off to a bar chart, to a fixed key-trends table, or to a widget with one
 * row per year and one column per source. The widget's sources are the station itself plus either
 * its virtual stations or its logging positions. Widget results go through printWidget, which
 * replaces a null or empty widget with a no-results message.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLObject;
import com.wellalin.htmlutils.HTMLObjectList;
import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.PublicationStationRecordList;
import com.wellalin.traffic.common.PublishedTrafficStatistic;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMath;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsPublications;
import com.wellalin.traffic.ps.PsSite;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.wellalin.traffic.publish.PublishedValueKeys;
import com.wellalin.traffic.publish.ResultNotPublishedException;
import com.wellalin.traffic.tagext.LanguageLabel;

import java.io.Writer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;

/** Displays a query for one or more published values of a station over a range of years. */
public class AnnualAdHocPubHistoryDisplayWidgetQuery { 
	private PsPublications psPubs; private PsSite psStation; 
	public static enum DisplayMethod { simplepub, keytrendstable, outsidestationpub, outsidelocationpub, insidelocationpub } 
	/**
	 * options is created first because the useTMG assignment below writes into it; useTMG follows
	 * whether the license reports FHWA.
	 */
	public AnnualAdHocPubHistoryDisplayWidgetQuery(User user) { this.options = new AAHPHDQOptions(user);
		this.psPubs = WimnetWebHelper.getWimnetService().getPs().getPsPublications();
		this.psStation = WimnetWebHelper.getWimnetService().getPs().getPsSite();
		this.options.useTMG = WimnetWebHelper.getWimnetService().getLicense().hasFHWA(); 
	}
	/**
	 * pubKeys is read only by the widget methods and, for simplepub, only at index 0. The
	 * key-trends table uses its own fixed key list and ignores both pubKeys and the station beyond
	 * its client ID.
	 */
	public HTMLObject print(DisplayMethod method, Writer writer, TrafficMonitoringStation station, int fromYear, int toYear, String[] pubKeys) throws Exception { 
		switch (method) { 
		case simplepub: return getSimplePubs(station.getClientID(), pubKeys[0], writer); 
		case keytrendstable: HTMLTableInfo table = this.getKeyTrendsPubsTable(station.getClientID(), fromYear, toYear); if (writer!=null) HTMLRenderer.render(writer, table.table); return table.table; 
		case outsidestationpub: AnnualAdHocPubHistoryDisplayWidget widget = this.getOutsideStationPubs(station, fromYear, toYear, pubKeys); 	return printWidget(widget, writer); 
		case outsidelocationpub: widget = this.getOutsideLocationPubs(station, fromYear, toYear, pubKeys); 	return printWidget(widget, writer); 
		case insidelocationpub: widget = this.getInsideLocationPubs(station, fromYear, toYear, pubKeys); 
			// The inside-location widget gets narrower default columns and the aadt_cell cell
			// class before it is turned into a table.
			widget.options.defaultColWidthPx=10; widget.options.defaultTableWidthPx=100; widget.options.cellStyleClass="aadt_cell";
			return printWidget(widget, writer); 
		default: return null; 
		} 
	}
	/**
	 * Returns either the widget's table or, when the widget is null or has no results, a DIV
	 * holding the options' no-results message styled "rederror". In both cases the object is
	 * rendered only when a writer is given.
	 */
	private HTMLObject printWidget(AnnualAdHocPubHistoryDisplayWidget widget, Writer writer) throws Exception { HTMLObject o = null; 
		if (widget!=null && widget.hasResults())   {
			o = widget.toTable(); 
		} else {
			HTMLObjectList l = new HTMLObjectList(); o=l;
			l.addDIV(null,this.options.getMessage(options.msgNoResultsId)).setStyleClass("rederror"); 
		} 
		if (writer!=null) HTMLRenderer.render(writer,o); 
		return o; 
	} 
	/** Shows the historical publications of a station as a bar chart. */
	public HTMLTable getSimplePubs(String stationID, String pubKey, Writer writer) throws Exception { 
		PublicationStationRecordList prl = psPubs.querySite(stationID, pubKey, false);
		SimplePubBarChartDisplay spbcd=new SimplePubBarChartDisplay(this.options.user);
		// highlightYear 0, the default, means no highlight, so the highlight value is passed on
		// only for a positive year.
		if (this.options.highlightYear>0) { 
			spbcd.options.highlightYear=this.options.highlightYear;
			 spbcd.options.highlightValue=this.options.highlightValue;
		}
		spbcd.options.showAltInColumn=this.options.showAltInColumn;
		 spbcd.options.addMissingYears=this.options.addMissingYears;
		 spbcd.options.barWidth=this.options.barWidth;
		 spbcd.options.error=this.options.getMessage(options.msgNoResultsId);
		 spbcd.options.hiddenYears.addAll(this.options.hiddenYears);
		HTMLTable table=spbcd.display(prl,writer);
		// display may return null, so the style class is applied only to a real table.
		if (table!=null) table.setStyleClass(this.options.tableCSS());
		return table; 
	} 
	/**
	 * Wraps the bar chart in a bordered frame whose header holds title message 1114 and a
	 * survey-history link.
	 */
	public HTMLTable getSimplePubsWithFraming(String stationId, String pubKey, Writer writer) throws Exception {
		HTMLTable aadtTable = new HTMLTable(1,1,1,2);
		aadtTable.getTableStyle().boxStyle.borderStyle.setAll(1,"solid","gray");
		aadtTable.getHeaderRow(0).setStyleClass("tdsubtitle");
		aadtTable.getHeaderRow(0).getCell(0).setValue(options.getMessage(1114)); 
		aadtTable.getBodyRow(0).getCell(0).getCellStyle().textStyle.setVerticalAlign(CSS_Constants.top);
		HTMLAnchor viewA = ViewStationHTMLAnchor.viewSurveyHistory(stationId,options.getMessage(497));
		aadtTable.getHeaderRow(0).getCell(1).setValue(viewA);
		try {
			HTMLTable showedVol = getSimplePubs(stationId,pubKey,writer);
			aadtTable.getBodyRow(0).setColSpan(showedVol);
		} catch (Exception exc) {}
		aadtTable.getFooterRow(0).setColSpan(" ");
		return aadtTable;
	}
	/**
	 * Returns the table together with title message 2126. A reversed range is reduced to the
	 * single year toYear.
	 */
	public HTMLTableInfo getKeyTrendsPubsTable(String stationID, int fromYear, int toYear) throws Exception { 
		if (fromYear>toYear) fromYear=toYear; 
		final String[] pubKeys=new String[] {"aadt","aadtt"
					,PublishedValueKeys.PUB_K(30)
					,PublishedValueKeys.PUB_D(30)
					,PublishedValueKeys.PUB_SPEEDPCTL(85)
					};
		// A true useMetricOrUSCustomary selects "METRIC" units; false selects "USA".
		final UnitFormatter uf = UnitFormatter.create("en", options.useMetricOrUSCustomary?"METRIC":"USA");						
		int colID=0;
		// Columns 0 and 2 use the title-only constructor and carry no statistic; their cells are
		// filled directly below and never through getValue.
		final KeyTrendCol[] cols=new KeyTrendCol[8];
		cols[colID++]=new KeyTrendCol("Year",uf,60);
		cols[colID++]=new KeyTrendCol(pubKeys[0],null,options.user,uf,60);
		cols[colID++]=new KeyTrendCol("% APR Change",uf,60);
		cols[colID++]=new KeyTrendCol(pubKeys[1],null,options.user,uf,60);
		cols[colID++]=new KeyTrendCol("pctcv",null,options.user,uf,50);
		cols[colID++]=new KeyTrendCol(pubKeys[2],null,options.user,uf,50);
		cols[colID++]=new KeyTrendCol(pubKeys[3],null,options.user,uf,50);
		cols[colID++]=new KeyTrendCol(pubKeys[4],"85th Pctl Speed",options.user,uf,50);
		HTMLTable tbKeyAnnualTrends = new HTMLTable();
		tbKeyAnnualTrends = new HTMLTable(KeyTrendCol.getTitles(cols),KeyTrendCol.getWidthsPx(cols)) ;
		tbKeyAnnualTrends.setStyleClass(options.tableCSS());
		tbKeyAnnualTrends.getHeaderRow(0).getRowStyle().textStyle.setVerticalAlign(CSS_Constants.bottom);
		//the following segregate out the values
		int[] years= new int[toYear-fromYear+1];
		double[] values= new double[toYear-fromYear+1];
		PublishedAnnualRecord[] pars= new PublishedAnnualRecord[toYear-fromYear+1];
		// Walks years newest to oldest while filling years and values oldest first and pars newest
		// first. For fromYear=10 and toYear=12: years=[10,11,12]; year 12 stores its aadt at
		// values[2] and its record at pars[0]; year 10 goes to values[0] and pars[2].
		for(int year=toYear; year>=fromYear; year--){
			years[toYear-year]=fromYear+toYear-year;
			int indexForValues=values.length-1+year-toYear;
			try {
				pars[toYear-year]=psPubs.getPublication(stationID, year, pubKeys, false);
				values[indexForValues]=pars[toYear-year].getOverallValue("aadt");
			} catch (ResultNotPublishedException rnpe) {values[indexForValues]=Double.NaN;}
		}
		for(int y=0;y<pars.length;y++){
			PublishedAnnualRecord par = pars[y];
			if (par==null) continue;
			HTMLTableRow row = tbKeyAnnualTrends.addBodyRow();
			// Rows follow pars order, newest year at the top; a year with no publication gets no
			// row.
			row.getCell(0).setValue(par.getYear());
			// A row for a hidden year keeps only its year cell.
			if (options.yearIsAvailable(par.getYear())) {
				row.getCell(1).setValue(cols[1].getValue(par));
				DecimalFormat df2 = new DecimalFormat("0.00");
				double[] changeFactors=TrafficMath.calculateGrowth(years, values);
				// Because rows are newest first, the growth for this row's year is read at the
				// mirrored oldest-first index, values.length-y-1, and written into this row.
				int indexForValues=values.length-y-1;
				if (!Double.isNaN(changeFactors[indexForValues])) {
					row.getCell(2)
						.setValue(df2.format(100*changeFactors[indexForValues])); 
				}
				row.getCell(3).setValue(cols[3].getValue(par));
				row.getCell(4).setValue(cols[4].getValue(par));
				row.getCell(5).setValue(cols[5].getValue(par));
				row.getCell(6).setValue(cols[6].getValue(par));
				row.getCell(7).setValue(cols[7].getValue(par));
				row.getCell(0).getCellStyle().fontStyle.setBold();
				for(int i=0;i<cols.length;i++) {
					row.getCell(i).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
					row.getCell(i).setStyleClass("aadt_cell");
				}
			}
		}
		HTMLTableInfo result=new HTMLTableInfo();
		result.title=options.getMessage(2126);
		result.table=tbKeyAnnualTrends;
		return result;
	}
	/**
	 * Describes one key-trends column: its header title, its width in pixels and, for data
	 * columns, the published key plus the matching known statistic when one exists.
	 */
	private static class KeyTrendCol {
		private final UnitFormatter uf; 
		public int widthPx; public String statistic; public final String title; public PublishedTrafficStatistic knownStat;
		public KeyTrendCol(String title, UnitFormatter uf,int widthPx) { this.uf=uf; this.title=title; this.widthPx=widthPx; }
		public KeyTrendCol(String pubKey, String defaultTitle, User user, UnitFormatter uf, int widthPx) { 
			this.uf=uf; this.widthPx =widthPx; statistic=pubKey; knownStat = PublishedTrafficStatistic.fromString(pubKey);
			// The title comes from the explicit defaultTitle if given, else from the localized
			// label of the known statistic, else from the raw key.
			this.title = defaultTitle!=null ? defaultTitle : (knownStat!=null ? LanguageLabel.getMessage(knownStat,user) : pubKey);
		}
		/**
		 * Known statistics are formatted with the column's unit formatter; others come back as a
		 * raw Double. Any exception gives null, which leaves the cell empty.
		 */
		public Object getValue(PublishedAnnualRecord par) throws Exception { 
			try { double annualKeyValue = par.getOverallValue(this.statistic);
				return this.knownStat!=null ? this.knownStat.formatData(annualKeyValue,this.uf) : Double.valueOf(annualKeyValue);  
			} catch (Exception rnpe) { return null; } 
		}
		public static String[] getTitles(KeyTrendCol[] cols) { String[] result = new String[cols.length]; for (int i=0;i<cols.length;i++) { result[i]=cols[i].title; } return result; }
		public static int[] getWidthsPx(KeyTrendCol[] cols) { int[] result = new int[cols.length]; for (int i=0;i<cols.length;i++) { result[i]=cols[i].widthPx; } return result; }
	}
	/**
	 * Column 0 ("Total") holds the station's own values, and column 1+i holds the i-th station
	 * found by the virtual location ID of any of the station's positions. Returns null when
	 * nothing could be shown.
	 */
	private AnnualAdHocPubHistoryDisplayWidget getOutsideStationPubs(TrafficMonitoringStation station, int fromYear, int toYear, String[] pubKeys) throws Exception {
		StationList virtStations = new StationList();
		virtStations.setFilterNormalOrUnique(false);
		for (int i=0;i<station.size();i++) { 
			int locid = station.getPosition(i).getId(); 
			psStation.getStations(PsSiteSearchKey.BY_VIRTUALLOCID,locid,false,false,-1,virtStations); 
		}
		// With no virtual stations and showNotAvailableIfNoStations set, null makes printWidget
		// show the no-results message.
		if (virtStations.size()==0 && this.options.showNotAvailableIfNoStations) return null;
		String[] columnTitles = new String[1+virtStations.size()];
		columnTitles[0]="Total"; 
		for (int i=0;i<virtStations.size();i++) { columnTitles[1+i] = virtStations.get(i).getClientID(); }
		AnnualAdHocPubHistoryDisplayWidget display = new AnnualAdHocPubHistoryDisplayWidget(columnTitles,pubKeys);
		display.options.fontSize = this.options.fontSize; 
		display.options.showStatsInHeader = this.options.showStatsInHeader;  
		for (int year=fromYear;year<=toYear;year++) { 
			if (this.options.yearIsAvailable(year)) { 
				PublishedAnnualRecord par = psPubs.getPublication(station.getClientID(), year, pubKeys, false);
				for (int p=0;p<pubKeys.length;p++) {
					try { double value = par.getAnnualResult(pubKeys[p]);
						if (this.canShowValue(value)) display.addYearStat(year,0,pubKeys[p],value); 
					} catch (ResultNotPublishedException e) { }
				}
				for (int columnId=0;columnId<virtStations.size();columnId++) { 
					par = psPubs.getPublication(virtStations.get(columnId).getClientID(), year, pubKeys, false);
					for (int p=0;p<pubKeys.length;p++) {
						try { double value = par.getAnnualResult(pubKeys[p]);
							if (this.canShowValue(value)) display.addYearStat(year,1+columnId,pubKeys[p],value); 
						} catch (ResultNotPublishedException e) { }
					}
				}
			}
		}		
		if (display.hasResults()) return display; else return null; 
	}
	private AnnualAdHocPubHistoryDisplayWidget getOutsideLocationPubs(TrafficMonitoringStation station, int fromYear, int toYear, String[] pubKeys) throws Exception {
		return null; // not currently supported
	}
	/**
	 * Column 0 is the station total and column 1+i is logging position i, read with getAnnualValue
	 * by position ID. Unlike the outside-station view, the widget is returned even when empty.
	 */
	private AnnualAdHocPubHistoryDisplayWidget getInsideLocationPubs(TrafficMonitoringStation station, int fromYear, int toYear, String[] pubKeys) throws Exception {
		if (station.size()==0 && this.options.showNotAvailableIfNoStations) return null;
		// Non-intersection stations get lane/direction titles; intersections get client-ID from/to
		// lane titles.
		boolean stationIsRoadOrIntersection = !station.isIntersection();
		String[] columnTitles = new String[1+station.size()]; columnTitles[0]="Total"; 
		for (int i=0;i<station.size();i++) { columnTitles[1+i] = this.getLocationTitle(station.getPosition(i), this.options.useTMG,stationIsRoadOrIntersection);  }
		AnnualAdHocPubHistoryDisplayWidget display = new AnnualAdHocPubHistoryDisplayWidget(columnTitles,pubKeys);
		display.options.fontSize = this.options.fontSize; 
		display.options.showStatsInHeader = this.options.showStatsInHeader;  
		for (int year=fromYear;year<=toYear;year++) {  if (!this.options.yearIsAvailable(year)) continue;
			PublishedAnnualRecord par = psPubs.getPublication(station.getClientID(), year, pubKeys, false);
			for (int p=0;p<pubKeys.length;p++) {
				try { double value = par.getAnnualResult(pubKeys[p]);
					if (this.canShowValue(value)) display.addYearStat(year,0,pubKeys[p],value); 
				} catch (ResultNotPublishedException e) { }
				for (int i=0;i<station.size();i++) { try { double value = par.getAnnualValue(station.getPosition(i).getId(), pubKeys[p]); 
						if (this.canShowValue(value)) display.addYearStat(year,1+i,pubKeys[p],value); 
					} catch (ResultNotPublishedException rnp) { } }
			}			
		}		
		return display;
	}
	/**
	 * Only finite numbers reach the widget; NaN and both infinities are dropped.
	 */
	private boolean canShowValue(double value) { return !Double.isNaN(value) && !Double.isInfinite(value); }
	private String getLocationTitle(LoggingPosition lp, boolean useTMG, boolean useRoadOrIntersectionStyle) { 
		if (useRoadOrIntersectionStyle) return LocationLabeling.getLaneDirString(lp,useTMG,this.options.user);
		else return LocationLabeling.getInfo_ClientIDFromTo_Lane(lp, this.options.user); 
	}
	/**
	 * Defaults shared by this query and copied into the chart and widget it builds; the table
	 * style class starts as "aadt_table".
	 */
	public class AAHPHDQOptions extends WidgetOptions {
		private AAHPHDQOptions(User u) { super(u);
			this.styleClass="aadt_table"; 
		}
		public int fontSize=8;
		public boolean useTMG=false;
		public boolean showStatsInHeader=true;
		public boolean showNotAvailableIfNoStations=false;
		public int msgNoResultsId=1773;
		public int highlightYear=0; public double highlightValue=0.0;
		public boolean addMissingYears=false;
		public boolean showAltInColumn=false;
		/**
		 * Years listed here are skipped by every view and are also passed to the bar chart.
		 */
		public final Collection<Integer> hiddenYears=new ArrayList<Integer>();
		public boolean yearIsAvailable(int year) { return !this.hiddenYears.contains(year); }
		public int barWidth=6;
		public String tableCSS() { return styleClass; }
		public boolean useMetricOrUSCustomary=true;
	}
	public final AAHPHDQOptions options;
}
