/*
 * Renders a table of completed annual-statistics publication jobs, grouped by year. Each year gets
 * a subtitle row, followed by that year's jobs sorted by date. Each job row shows the run
 * parameter, formatted time, publisher, a preview link and, when the job's audit log file exists,
 * a download icon plus the algorithm and filter parsed from that log.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLImage;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.WimnetKeys;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.actions._PublishAnnualStatisticsDirectlyToDB;
import com.wellalin.traffic.adt.ADTFactory;
import com.wellalin.traffic.common.PublicationJob;
import com.wellalin.traffic.common.PublicationJobList;
import com.wellalin.traffic.tagext.LanguageLabel;

import java.io.File;
import java.util.Iterator;

public class AnnualStatsCompletedJobsTableWidget {
	public final AnnualStatsCompletedJobsTableWidgetOptions options;
	public AnnualStatsCompletedJobsTableWidget(User user) { this.options=new AnnualStatsCompletedJobsTableWidgetOptions(user); }
	public HTMLTable toTable(PublicationJobList jobs) {
		HTMLTable table=new HTMLTable("Year - Station Group","Date Run","Algorithm",
					"Filter","User",options.getMessage(497),"Log");
		table.setStyleClass("tablelist tbLogs");
		table.setCaption(options.getMessage(540)).setStyleClass("tdtitle");
		table.getHeaderRow(0).setStyleClass("tdsubtitle");
		boolean blink=true;
		// Row shading alternates between "tddataon" and "tddataoff" and is not reset per year, so
		// it continues across year groups.
		for (Iterator<Integer> years = jobs.getYears(false); years.hasNext(); ) {
			HTMLTableRow row=table.addBodyRow();
			row.setStyleClass("tdsubtitle");
			int year=years.next();
			row.setColSpan(Integer.valueOf(year));
			PublicationJobList jobsForYear = jobs.getYear(year);
			jobsForYear.sortByDate(false);
			for (PublicationJob job : jobsForYear) {
				row=table.addBodyRow();
				row.setStyleClass(blink ? "tddataon" : "tddataoff");
				row.getCell(0).setValue(job.getParameter().toString());
				row.getCell(1).setValue(options.uf.formatDate(job.time));
				row.getCell(4).setValue(job.publisher);
				HTMLAnchor ah=new HTMLAnchor(WimnetKeys.IP_JSP+"?actionid=previewannualpubdetailssimple&refresh=false&_key="+job.key,options.getMessage(497));
				row.getCell(5).setValue(ah);			
				File auditFile = WimnetWebHelper.getWimnetService().getConfiguration().getAnnualStatsJobLogFile(job.key);
				// Without an audit file, the algorithm, filter and log cells stay empty, because
				// all three come from that file.
				if (auditFile.exists()) {
					HTMLAnchor a = ViewStationHTMLAnchor.downloadAnnualStatsLog(job.key, null);
					HTMLImage imgLog= StatusIcons.getDownloadImage(options.getMessage(1170),a.getHref());
					row.getCell(6).setValue(imgLog);
					String[]methodOfComputationAndFilter = _PublishAnnualStatisticsDirectlyToDB.getComputationAndFilterMethodFromAuditFile(auditFile);
					row.getCell(2).setValue(this.interpretComputationMethod(methodOfComputationAndFilter[0]));
					row.getCell(3).setValue(methodOfComputationAndFilter[1]);
				}
				blink=!blink;
			}
		}		
		// Columns 4 and 5 (user and preview link) are centered.
		table.columnOperations(4).setTextAlign(CSS_Constants.center);
		table.columnOperations(5).setTextAlign(CSS_Constants.center);
		return table;
	}
	/**
	 * Maps the logged method name, upper-cased, onto an EST_METHOD constant and returns its
	 * localized label. If the name matches no constant, or any other exception occurs (including a
	 * null input), the input is returned unchanged.
	 */
	private String interpretComputationMethod(String methodOfComputation) {
		try {
			ADTFactory.EST_METHOD method = ADTFactory.EST_METHOD.valueOf(methodOfComputation.toUpperCase());
			return LanguageLabel.getMessage(method,this.options.user);
		} catch (Exception ex) { return methodOfComputation; }
	}
	public class AnnualStatsCompletedJobsTableWidgetOptions extends WidgetOptions {
		private AnnualStatsCompletedJobsTableWidgetOptions(User u) { super(u); }
	}
}
