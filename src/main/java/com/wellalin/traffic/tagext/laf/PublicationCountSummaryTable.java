/*
 * Lays out PublicationCountSummaries as a grid of years by statistics under three monitoring
 * types, 1 to 3. Two header rows are built: the upper groups each type's statistic columns, the
 * lower names each statistic. There is one body row per year, from last down to first, so 4
 * statistics give 1 + 3 × 4 = 13 columns. Display names come from options.details, filled through
 * setStatName, and fall back to the raw statistic key.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.publish.PublicationCountSummaries;

import java.util.HashMap;

/**
 * Displays publication count summaries per year and per monitoring type.
 *
 */
public class PublicationCountSummaryTable {

	public final PublicationCountSummaryTableOptions options;

	public PublicationCountSummaryTable(User user) {
		this.options = new PublicationCountSummaryTableOptions(user);
	}

	public HTMLTable toTable(PublicationCountSummaries summaries) {

		String[] stats = summaries.getStats();
		final int MONITYPES = 3;

		int col = 0;
		HTMLTable result = new HTMLTable(2, 0, 0, 1 + MONITYPES * stats.length);

		result.getHeaderRow(1).getCell(col++).setValue(this.options.getMessage(169)); // Year

		for (int moniType = 1; moniType < MONITYPES + 1; moniType++) {
			// MonitoringType 1,2,3
			result.getHeaderRow(0).setColSpan(col, stats.length, this.options.getMessage(1460 + moniType));

			for (int s = 0; s < stats.length; s++) {

				String title = this.options.details.get(stats[s]);
				if (title == null) {
					title = stats[s];
				}

				result.getHeaderRow(1).getCell(col++).setValue(title);
			}
		}

		// body creation

		for (int year = summaries.getLastYear(); year >= summaries.getFirstYear(); year--) {

			HTMLTableRow row = result.addBodyRow();
			col = 0;
			row.getCell(col++).setValue(year); // first column

			for (int moniType = 1; moniType < MONITYPES + 1; moniType++) {

				for (String stat : stats) {
					row.getCell(col++).setValue(summaries.getValue(year, stat, moniType));
				}
			}
		}

		StatusIcons.applyTableStyling(result, true);

		return result;
	}

	public class PublicationCountSummaryTableOptions extends WidgetOptions {

		private PublicationCountSummaryTableOptions(User u) {
			super(u);
		}

		protected final HashMap<String, String> details = new HashMap<String, String>();

		public void setStatName(String stat, int msgID) {
			this.details.put(stat, super.getMessage(msgID));
		}
	}

}
