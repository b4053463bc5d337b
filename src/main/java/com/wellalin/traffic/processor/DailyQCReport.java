/*
 * Emails a QC report to every active data source that holds permanent data. For each such source
 * it writes an HTML report into the temp folder, then sends it as an attachment with a one-line
 * body to that source's email recipient.
 */
package com.wellalin.traffic.processor;

import bias.security.User;

import com.wellalin.traffic.bp.BusinessProcessTask;
import com.wellalin.traffic.bp.DailyBusinessProcessDefinition;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.tagext.laf.DatasourceIntegratedFileQC;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;

public class DailyQCReport extends DailyBusinessProcessDefinition {

	@Override
	public void doExecuteDay(User user, File tempFolder, int year,
			int month, int day, BusinessProcessTask.ProcessTaskData taskData) throws Exception {
		GregorianCalendar gc = TimeUtils.newCalendar(year, month, day);
		
		for( Iterator<String> it = super.getService().getDataloader().getDataSourceNames(); it.hasNext(); ) {
			DataSource ds = getService().getDataloader().getDataSource(it.next());
			if( ds.getProps().isActive() ) 
				if( ds.getProps().isPermData() ) {
					// Every data source reuses the same report.html, so each report overwrites the
					// previous one after that one has been mailed.
					File attachment = new File(tempFolder, "report.html" );
					buildReport(user, ds, gc, attachment);
					this.getService().getSendMail().sendEmailWithReportAttachment(ds.getProps().getEmailRecipient(), 
							"Daily QC Report: " + ds.getProps().getDescription(), buildMessageBody(user, ds), attachment );
				}
		}
	}

	private ArrayList<String> buildMessageBody(User user, DataSource ds) {
		ArrayList<String> result = new ArrayList<String>();
		result.add("Attached is the daily QC report for " + ds.getProps().getDescription());
		return result;
	}

	private void buildReport(User user, DataSource ds, GregorianCalendar gc, File attachment) throws Exception {

		DatasourceIntegratedFileQC iqc = new DatasourceIntegratedFileQC(user);
		PrintWriter pw = new PrintWriter(attachment);
		try {
			// Prints the data source's QC output for the current year into the attachment; the
			// finally block closes the file even if printing throws.
			iqc.printAll(ds.getName(), TimeUtils.currentYear(), 0, pw, null );
			pw.flush();
		}
		finally {
			pw.close();
		}
		
	}

	@Override
	public String getDescription() {
		return "Daily QC Report on data sources";
	}

}
