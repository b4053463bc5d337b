/*
 * Builds an HTML report, and optionally a CSV copy, for one data source over either one month or
 * one calendar year, listing each station's loaded files and its daily quality metrics. printAll
 * selects the files in the time range and groups them per station into
 * DatasourceMonthlyStationQCRecord objects. It then walks the range day by day, asking the quality
 * service for each station's metrics and slotting them by day number. Finally it writes styles,
 * script, a header row and one collapsible tbody per station to result.html in the user's report
 * folder, and copies that file to the writer. The reds field is fed every daily row that has
 * recorded hours, so it accumulates across all calls on one instance.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLImage;
import com.wellalin.htmlutils.HTMLInput;
import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLRenderer_TableCSV;
import com.wellalin.htmlutils.HTMLSelect;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.WimnetKeys;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficDataFile;
import com.wellalin.traffic.common.TrafficDataFileList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.processor.DataLoader;
import com.wellalin.traffic.processor.DataSource;
import com.wellalin.traffic.ps.PsQuality;
import com.wellalin.traffic.qa.QualityAlert;
import com.wellalin.traffic.qa.QualityAlertList;
import com.wellalin.traffic.qa.StandardDailyQualityMetrics;
import com.wellalin.traffic.report.util.QualityOverviewReportResult;
import com.ixnovia.apputils.CopyUtils;

import java.io.File;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DatasourceIntegratedFileQC
{
		/**
		 * Despite the name, this is the number of cells in every row, indexes 0 to 13, shared by
		 * the header, station and data rows so their columns line up.
		 */
		private int FIXED_ROWS = 14;
		/**
		 * These formatters are fields shared by every call on this instance, and SimpleDateFormat
		 * is not thread-safe, so one instance should serve one report at a time.
		 */
		private SimpleDateFormat sdfDOW = TimeUtils.simpleDateFormat("EEE");
		private SimpleDateFormat sdfDMY = TimeUtils.simpleDateFormat("MMM dd, yyyy");
		private DecimalFormat df1 = new DecimalFormat("0.0");
		/**
		 * Supplies the user whose report folder receives result.html, and builds the WIM message
		 * links in file rows.
		 */
		private final DatasourceFileInfoLink printFileInfo;
		
		/** 
		 * shared analysis state */
		private QualityOverviewReportResult reds = new QualityOverviewReportResult();	
		
		public DatasourceIntegratedFileQC(User u)
		{
				this.printFileInfo = new DatasourceFileInfoLink(u);
		}
		
		/** 
		 * Prints the integrated file and quality report for a data source */
		public void printAll(String dsName, int year, int month, Writer out, String downloadableCSVReportFile) throws Exception
		{
				PsQuality psQC = WimnetWebHelper.getWimnetService().getPs().getPsQuality();
				boolean hasWIM = WimnetWebHelper.getWimnetService().getLicense().hasWimnet();
				DataLoader mc = WimnetWebHelper.getWimnetService().getDataloader();
				DataSource ds = mc.getDataSource(dsName);
				boolean showLoadedLaneRecsAnProperties = false;
				TrafficDataFileList procstats = ds.getLoaded(showLoadedLaneRecsAnProperties, showLoadedLaneRecsAnProperties, null);
				// The report is always written to result.html in this "iqc" folder, so each run
				// overwrites the previous run's file before it is copied to the writer.
				File reportToFolder = WimnetWebHelper.getWimnetService().getConfiguration().makeUserReportFolder(printFileInfo.options.user, "iqc", true).reportToFolder;
				
				/* keep time low and high bounds */
				boolean useOneMonthOrOneYear = month > -1;
				// A month above -1 selects a one-month range; -1 selects the whole year starting
				// at the first month.
				GregorianCalendar gc = TimeUtils.newCalendar(year, useOneMonthOrOneYear ? month : 0, 1);
				// The Calendar field read on each day to pick the metrics slot: 1 to 31 within a
				// month, 1 to 366 within a year, both of which fit the 367-element array in the
				// record.
				int useWhatAsTheDateIndex = -1;
				long fromTime = gc.getTimeInMillis();
				if (useOneMonthOrOneYear)
				{
						useWhatAsTheDateIndex = GregorianCalendar.DAY_OF_MONTH;
						gc.add(GregorianCalendar.MONTH, 1);
				}
				else
				{
						useWhatAsTheDateIndex = GregorianCalendar.DAY_OF_YEAR;
						gc.add(GregorianCalendar.YEAR, 1);
				}// endif
				// This is an exclusive upper bound; for a year report it falls on the first
				// instant of the following year.
				long toTime = gc.getTimeInMillis();
				
				/* get all files that were sampled in the time range */
				TrafficDataFileList allFiles = procstats.getByDateRange(fromTime, toTime);
				
				/* assign files to stations */
				HashMap<String, DatasourceMonthlyStationQCRecord> recordsByStation = new HashMap();
				ArrayList<String> listOfStationIds = new ArrayList();
				// One record is created per distinct station id, in the order that station is
				// first met among the files.
				for (int i=0; i<allFiles.size(); i++)
				{
						TrafficDataFile fi = allFiles.getFile(i);

						String stationId = fi.getStationId();
						DatasourceMonthlyStationQCRecord qcRec = recordsByStation.get(stationId); 
						if (qcRec == null)
						{
								qcRec= new DatasourceMonthlyStationQCRecord();
								// The station is seeded from the first file's ids; add() later
								// replaces it with the station carried by the metrics.
								qcRec.station = new TrafficMonitoringStation(0);
								qcRec.station.setId(fi.getSiteId());
								qcRec.station.setClientID(stationId);
								qcRec.station.setLoggerSiteId(fi.getLoggerId());
								recordsByStation.put(stationId, qcRec);
								
								listOfStationIds.add(stationId); // because the HashMap does not preserve insertion order
						}// endif
						
						qcRec.files.add(fi);
				}// endfor
				
				/* now assign quality metrics to calendar days per station */
				gc = TimeUtils.newCalendar(fromTime);
				// Days run from fromTime up to, but not including, toTime, so every station is
				// queried once per day: about 30 calls per station for a month and 365 or 366 for
				// a year.
				while (gc.getTimeInMillis() < toTime)
				{
						Iterator<Map.Entry<String, DatasourceMonthlyStationQCRecord>> entries = recordsByStation.entrySet().iterator();
						while (entries.hasNext())
						{
								Map.Entry<String, DatasourceMonthlyStationQCRecord> entry = entries.next();
								String stationId = entry.getKey();
								DatasourceMonthlyStationQCRecord qcRec = entry.getValue();
								// The site id comes from the record's current station, which after
								// the first add() is the station taken from the metrics.
								ArrayList<StandardDailyQualityMetrics> QCMetricsOnThisDay = psQC.readDSQCFiles(entry.getValue().station.getId(), stationId, gc);
								for (int metid=0; metid<QCMetricsOnThisDay.size(); metid++)
								{
										StandardDailyQualityMetrics m = QCMetricsOnThisDay.get(metid);
										// The same day index for several metrics makes the record
										// overlay them into one daily entry rather than keep each
										// one.
										qcRec.add(m, gc.get(useWhatAsTheDateIndex));
								}// endfor
						}// endwhile
						
						// Stepping by DATE rather than adding 24 hours keeps each step on the next
						// calendar day.
						gc.add(GregorianCalendar.DATE, 1);
				}// endwhile
				
				/* sort records */
				Collections.sort(listOfStationIds);
				
				// With this false, getDailyMetricsRow returns null for days with no recorded
				// hours, so those days produce no row.
				boolean showRowsWithNoData = false;

				/* start html */
				File htmlFile = new File(reportToFolder, "result.html");
				// Opening the file creates or truncates it; the writers are closed in the finally
				// block below.
				PrintWriter pw = new PrintWriter(htmlFile);
				/* csv */
				PrintWriter csv = null;
				// The CSV is written only when the caller passes a target file name.
				if (downloadableCSVReportFile != null) csv = new PrintWriter(downloadableCSVReportFile);
				try
				{
						// Styles and script go first so the toggle handlers referenced by the
						// table images already exist.
						printJS(pw);

						// Incremented before each station, so the first station's tbody id is "s1"
						// and its arrow image id is "img_s1".
						int sid = 0; /* used to give station table an id so it can be toggled */
						pw.print("<table class=\"table_cell\">");
					
						/* put the header row in it */
						HTMLTableRow header = createHeaderRow(hasWIM);
						HTMLRenderer.render(pw, header);

						/* remember last desired shading parity */
						boolean shadingOnOrOff = true;

						/* loop through stations */
						for (int i=0; i<listOfStationIds.size(); i++)
						{
								/* rows to render per station */
								sid++;
								// Stations are visited in sorted id order, not in map order.
								DatasourceMonthlyStationQCRecord rec = recordsByStation.get(listOfStationIds.get(i));
								HTMLTableRowSortWrapperList rows = convertOneStationQCRecordToRows(dsName, sid, rec, printFileInfo.options.user, showRowsWithNoData, hasWIM);
								// Rows are sorted before being written to both the HTML and the
								// CSV, so both outputs follow the same order.
								rows.sort();
								
								/* render rows */
								printRowsAsHTML(rows, shadingOnOrOff, pw);
								
								/* csv too */
								if (csv != null)
								{
										// A fresh CSV renderer is created for each station,
										// appending that station's sorted rows to the shared
										// writer.
										HTMLRenderer_TableCSV r = new HTMLRenderer_TableCSV(csv);
										r.renderRows(rows.toHTMLTableRowList());
								}
								
								/* shading change */
								shadingOnOrOff = !shadingOnOrOff;
						}// endfor
						
						/* finish table */
						pw.print("</table>");
				}
				finally
				{
						// Both writers are closed even if rendering fails; the exception then
						// propagates and the HTML is not copied to the caller.
						pw.flush();
						pw.close();
						if (csv != null) csv.close();
				}// endtry

				/* copy out */
				CopyUtils.copyAsText(htmlFile, out);
		}
		
		/** 
		 * Creates HTML header row */
		private HTMLTableRow createHeaderRow(boolean showWIM)
		{
				// Cell 1 is left empty here; station rows use it for the file count and file rows
				// use it for a checkbox.
				HTMLTableRow header = new HTMLTableRow(FIXED_ROWS);
				header.setStyleClass("tdsubtitle");

				/* expand all button */
				HTMLImage toggle = new HTMLImage(WimnetKeys.RES_DIR + "downarrow2.gif");
				// This arrow collapses or expands every station at once.
				toggle.getActions().setOnClick("toggleViewAll(this);");
				header.getCell(0).setValue(toggle);
				header.getCell(0).setStyleClass("cell_toggle");
				
				/* labels */
				header.getCell(2).setValue("File name");
				header.getCell(3).setValue("Size");
				// Without a WIM license, cell 4 stays empty so the remaining columns keep their
				// positions.
				if (showWIM) header.getCell(4).setValue("WIM");
				header.getCell(5).setValue("DOW");
				header.getCell(6).setValue("Date");
				header.getCell(7).setValue("Hours");
				header.getCell(8).setValue("Dir 1 Vol");
				header.getCell(9).setValue("Dir 2 Vol");
				header.getCell(10).setValue("Total Vol");
				header.getCell(11).setValue("% Split");
				header.getCell(12).setValue("% Trucks");
				header.getCell(13).setValue("Messages");
				
				return header;
		}
		
		
		/** 
		 * Used to render the styles and JS used by the list */
		private void printJS(PrintWriter out)
		{
				out.println("<style>");
	      
				/* select styles */
				out.println(".select_error {");
				out.println("  font: 8pts normal;");
				out.println("  font-family: Verdana, \"Tahoma\", serif;");
				out.println("  background-color: #E0E0E0;");
				out.println("  color: red;");
				out.println("}");

				/* table styles */
				out.println(".cell_err {");
				out.println("  text-align: left;");
				out.println("  color: red;");
				out.println("}");
				out.println(".table_cell {");
				out.println("  margin: 0px;");
				out.println("  padding: 0px;");
				out.println("  font: 8pts normal;");
				out.println("  font-family: Verdana, \"Tahoma\", serif;");
				out.println("  text-align: right;");
				out.println("}");
				out.println(".cell_toggle {");
				out.println("  text-align: center;");
				out.println("  background-color: silver;");
				out.println("}");
				out.println("</style>");
				
				/* javascript */
				out.println("<script language=\"javascript\">");
				// Holds the expand-all state shared by every call to toggleViewAll; it starts true
				// because all stations are shown at first.
				out.println("var visibleState = true;");
				out.println("function toggleViewAll(arrow) {");
	      out.println("  var imgs = document.images;");
	      out.println("  for (i=0; i<imgs.length; i++) {");
				// Only images whose id starts with "img_" are station arrows; the rest of the id
				// is the tbody id, so "img_s1" toggles "s1".
				out.println("    if (imgs[i].id.substr(0, 4) == 'img_') {");
				out.println("      var obj = document.getElementById(imgs[i].id.substr(4));");
				out.println("      obj.style.display = visibleState ? 'none' : '';");
				out.println("      imgs[i].src = visibleState ? '" + WimnetKeys.RES_DIR + "rightarrow2.gif' : '" + WimnetKeys.RES_DIR + "downarrow2.gif';");
				out.println("    }");
				out.println("  }");
				out.println("  ");
				out.println("  arrow.src = visibleState ? '" + WimnetKeys.RES_DIR + "rightarrow2.gif' : '" + WimnetKeys.RES_DIR + "downarrow2.gif';");
				out.println("  arrow.alt = visibleState ? 'Expand all' : 'Collapse all';");
				out.println("  visibleState = !visibleState;");
				out.println("}");
				
				out.println("function toggleView(arrow, elementId) {");
				out.println("  var obj = document.getElementById(elementId);");
				// Reads the tbody's current display, so a single station flips correctly whatever
				// the expand-all state is.
				out.println("  var visibleState = !(obj.style.display == 'none');");
				out.println("  obj.style.display = visibleState ? 'none' : '';");
				out.println("  arrow.src = visibleState ? '" + WimnetKeys.RES_DIR + "rightarrow2.gif' : '" + WimnetKeys.RES_DIR + "downarrow2.gif';");
				out.println("}");
				out.println("</script>");
				
				out.flush();
		}
		
		
		
		/** 
		 * Creates a HTMLTableRow list */
		private HTMLTableRowSortWrapperList convertOneStationQCRecordToRows(String dsName, int id, DatasourceMonthlyStationQCRecord rec, User user, boolean showRowsWithNoData, boolean hasWIM) throws Exception
		{
				// Builds one station's unsorted data rows, then a separate station header row that
				// is stored on the list rather than added to it.
				DatasourceFileInfoLink.TableLabels labels = new DatasourceFileInfoLink.TableLabels(user);
				HTMLTableRowSortWrapperList rows = new HTMLTableRowSortWrapperList();

				/* render file list */
				if (rec.files.size() > 0)
				{
						for (int i=0; i<rec.files.size(); i++)
						{
								// The loop index is passed as the checkbox id, so checkbox names
								// restart at "cb_0" for each station.
								HTMLTableRowSortWrapper tr = getFileInfoRow(dsName, rec.files.get(i), i, hasWIM, labels); 
								rows.add(tr);
						}// endfor
				}// endif
				
				/* render quality info list */
				if (rec.numberOfMetricsAdded() > 0)
				{
						// Slot 0 is skipped because the Calendar day fields start at 1, and empty
						// slots are days with no metrics.
						for (int i=1; i<rec.blockOfMetrics.length; i++)
						{
								if (rec.blockOfMetrics[i] != null) 
								{
										HTMLTableRowSortWrapper tr = getDailyMetricsRow(rec.blockOfMetrics[i], showRowsWithNoData, hasWIM, user);
										// A null row means a day with no recorded hours while
										// empty days are not being shown.
										if (tr != null) rows.add(tr);
								}// endif
						}// endfor
				}// endif
			
				/* used for toggle */
				rows.sid = "s" + id;
				
				/* station header row */
				HTMLTableRow stationToggleRow = new HTMLTableRow(FIXED_ROWS);
				stationToggleRow.setStyleClass("tdsubtitle");

				HTMLImage toggle = new HTMLImage(WimnetKeys.RES_DIR + "downarrow2.gif");
				// This id and the tbody id written by printRowsAsHTML share the sid, which is how
				// both toggle scripts find the tbody.
				toggle.setId("img_" + rows.sid);
				toggle.getActions().setOnClick("toggleView(this, '" + rows.sid + "');");
				stationToggleRow.getCell(0).setValue(toggle);
				stationToggleRow.getCell(0).setStyleClass("cell_toggle");

				// Shows how many files the station has in the range.
				stationToggleRow.getCell(1).setValue(rec.files.size());
				stationToggleRow.getCell(1).getCellStyle().fontStyle.setFontSizePx(10);

				/* station id */
				HTMLAnchor a = ViewStationHTMLAnchor.viewStation(rec.station.getClientID());
				stationToggleRow.getCell(2).setValue(a);
				stationToggleRow.getCell(3).getCellStyle().textStyle.setTextAlign("left");
				// Cells 3 through 13 (FIXED_ROWS-3 = 11 cells) are merged to hold the station
				// description.
				stationToggleRow.setColSpan(3, FIXED_ROWS-3, toStationInfo(rec.station));
				
				rows.headerRow = stationToggleRow;		
				
				return rows; 
		}
		
		
		/**
		 * Gives the station header and every row in its tbody the same background, and the caller
		 * alternates the parity so adjacent stations differ: white, then #F0F0F0, then white.
		 */
		private void printRowsAsHTML(HTMLTableRowSortWrapperList rows, boolean shadingOnOrOff, PrintWriter out)
		{
				/* render this table, colour-highlighting scheme used to increase visibility */
				rows.headerRow.getRowStyle().backgroundStyle.setBackgroundColor(shadingOnOrOff ? "white" : "#F0F0F0");
				HTMLRenderer.render(out, rows.headerRow);

				/* start tbody */
  			out.println("<tbody id=\"" + rows.sid + "\">");

  			/* contents */
				for (int i=0; i<rows.size(); i++)
				{
						rows.get(i).getRowStyle().backgroundStyle.setBackgroundColor(shadingOnOrOff ? "white" : "#F0F0F0");
						HTMLRenderer.render(out, rows.get(i));
				}// endfor
				
				/** 
				 * end tbody */
				out.println("</tbody>");
				
				/* flush */
				out.flush();
		}
		
		private String toStationInfo(TrafficMonitoringStation station)
		{
				// Java string concatenation renders any null part as "null" in the description.
				return station.getPrimaryRegionName() + " " + station.getRoad() + " " + station.getDescription();
		}

		private HTMLAnchor linkToPopupReport(StandardDailyQualityMetrics metrics)
		{
				// Builds a link to the quick-report screen for the metrics' start day, labelled
				// with that date and opened in a popup window.
				GregorianCalendar gc = TimeUtils.newCalendar(metrics.fromDate);
				HTMLAnchor a = new HTMLAnchor();

				StringBuffer href = new StringBuffer();
				href.append(WimnetKeys.IPX_JSP);
				href.append("?screen=quickreports&");
				href.append("s=iqcrep&");
				href.append("ownersiteid");
				href.append("=");
				href.append(metrics.getStationId());
				href.append("&");
				href.append("_datefrom");
				href.append("=");
				href.append(gc.get(GregorianCalendar.DAY_OF_MONTH));
				href.append("&");
				href.append("_monthfrom");
				href.append("=");
				// GregorianCalendar.MONTH is zero-based, so March is sent as 2.
				href.append(gc.get(GregorianCalendar.MONTH));
				href.append("&");
				href.append("_yearfrom");
				href.append("=");
				href.append(gc.get(GregorianCalendar.YEAR));

		    a.setText(sdfDMY.format(new Date(metrics.fromDate)));
				
				int height = 700;
				int width = 850;
				int x = 500;
				int y = 50;
				// Opens the report in an 850 by 700 pixel window placed 500 pixels from the left
				// and 50 from the top.
				a.getActions().setOnClick("window.open('" + href.toString() + "', '_blank', 'location=no,menubar=no,resizable=yes,scrollbars=no,status=no,titlebar=no,toolbar=no,height=" + height + ",width=" + width + ",left=" + x + ",top=" + y + "')");
				return a;
		}
		
		/**
		 * Links the file name to the export page, passing the file's address and the data source
		 * name.
		 */
		private HTMLAnchor linkToDownloadRawData(String dsName, TrafficDataFile next)
		{
				StringBuffer href = new StringBuffer();
				href.append(WimnetKeys.EXPORT_JSP);
				href.append("?");
				href.append("source");
				href.append("=rawdata&");
				href.append("_filename");
				href.append("=");
				href.append(next.getAddress());
				href.append("&");
				href.append("datasource_name");
				href.append("=");
				href.append(dsName);
				// The file name is the link text, and the built URL is the link target.
				return new HTMLAnchor(href.toString(), next.getName());
		}
		
		/** 
		 * return a HTMLTableRow representation of a daily summary */
		private HTMLTableRowSortWrapper getDailyMetricsRow(StandardDailyQualityMetrics metrics, boolean returnIfNoData, boolean hasWIM, User user) throws Exception
		{
				// Days with recorded hours get full figures and possible alerts; other days give
				// either null or a "NO DATA" row, depending on returnIfNoData.
				HTMLTableRowSortWrapper tr = new HTMLTableRowSortWrapper(FIXED_ROWS, metrics);

				if (metrics.getHoursRecorded() > 0)
				{
						tr.getCell(1).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
						tr.getCell(5).setValue(sdfDOW.format(new Date(metrics.fromDate)));
						tr.getCell(6).setValue(linkToPopupReport(metrics));
						
						/* hours and volumes */
						tr.getCell(7).setValue(metrics.getHoursRecorded());
						tr.getCell(8).setValue(metrics.getDir1Vol());
						tr.getCell(9).setValue(metrics.getDir2Vol());
						tr.getCell(10).setValue(metrics.getTotalVolume());
						// Split and truck fraction are fractions scaled to percent with one
						// decimal, for example 0.523 becomes "52.3%".
						tr.getCell(11).setValue(df1.format(100d * metrics.getSplit()) + "%");
						tr.getCell(12).setValue(df1.format(100d * metrics.getTruckFraction()) + "%");
						
						/* analyse using other reports */
						reds.analyseStation(user, metrics);
						boolean [] affectsVolClassAlerts = metrics.affectsVolClass();
						// Alerts are shown only when at least one of the two flags from
						// affectsVolClass is set.
						if (!affectsVolClassAlerts[0] && !affectsVolClassAlerts[1]) 
						{
								// nothing
						}
						else
						{
								QualityAlertList alerts = metrics.getChecksStationAlerts();
								if (alerts.size() > 0)
								{
										// Several alerts go into a select list two lines tall,
										// with each option keyed by its index; a single alert is
										// shown as plain red text.
										if (alerts.size() > 1)
										{
												HTMLSelect select = new HTMLSelect();
												select.setStyleClass("select_error");
												select.setSize(2);
												for (int i=0; i<alerts.size(); i++)
												{
														QualityAlert qa = alerts.get(i);
														select.addItem(Integer.toString(i), qa.interpret().toString(), false);
												}// endfor
												tr.getCell(13).setValue(select);
										}
										else
										{
												QualityAlert qa = alerts.get(0);
												tr.getCell(13).setValue(qa.interpret());
												tr.getCell(13).setStyleClass("cell_err");						
										}// endif
								}// endif
						}// endif
				}
				else
				{
						if (!returnIfNoData)
						{
								// The caller skips null, so this day produces no row at all.
								return null;
						}
						else
						{
								// The full date goes in the DOW column and "NO DATA" in the date
								// column.
								tr.getCell(5).setValue(sdfDMY.format(new Date(metrics.fromDate)));
								tr.getCell(6).setValue("NO DATA");
						}// endif
				}// endif
				
				return tr;
		}
		
		
		/** 
		 * return a HTMLTableRow representation of a data file */
		private HTMLTableRowSortWrapper getFileInfoRow(String dsName, TrafficDataFile next, int cbId, boolean hasWIM, DatasourceFileInfoLink.TableLabels labels) throws Exception
		{
				// Builds one file's row: checkbox, download link, size, optional WIM link,
				// first-sample day and date, hours and ADT.
				HTMLTableRowSortWrapper tr = new HTMLTableRowSortWrapper(FIXED_ROWS, next);

				/* a check box for checking */
				tr.getCell(1).setValue(HTMLInput.newCheckbox("cb_" + cbId, next.getAddress(), false));
				// The checkbox is named from its per-station index, carries the file address as
				// its value and starts unchecked.
				tr.getCell(1).getCellStyle().textStyle.setTextAlign(CSS_Constants.left);
				
				tr.getCell(2).setValue(linkToDownloadRawData(dsName, next));
				tr.getCell(3).setValue(next.getLength());
				
				/* do we show wim */
				if (hasWIM)
				{
						tr.getCell(4).setValue(printFileInfo.getMessageFileLink(dsName, next, labels));
				}// endif
				
				// A first time of zero or less leaves the day and date cells empty.
				if (next.getFirstTime() > 0)
				{
						tr.getCell(5).setValue(sdfDOW.format(new Date(next.getFirstTime())));
						tr.getCell(6).setValue(sdfDMY.format(new Date(next.getFirstTime())));
				}// endif
				
				tr.getCell(7).setValue(next.getHoursInFile());
				// The file's ADT is shown in the Total Vol column, as files have no per-direction
				// volumes here.
				tr.getCell(10).setValue(next.getADT());
				if (next.getStatus() == TrafficDataFile.EnumLoadStatus.WAITING)
				{
				}
				else if (next.getStatus() == TrafficDataFile.EnumLoadStatus.COMPLETED) 
				{
				}
				else if (next.getStatus() == TrafficDataFile.EnumLoadStatus.QC_ERROR)
				{
				}
				else if (next.getStatus() == TrafficDataFile.EnumLoadStatus.LOAD_ERROR)
				{
				}
				else
				{
				}
				
				return tr;
		}
		
}// endclass
