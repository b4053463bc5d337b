/*
 * Renders a table of the variable-data directory with one row per entry returned by the
 * health-check scan. Each row shows file count, size, largest file and last change, and a footer
 * holds the totals. The scan runs under a progress meter, which is completed even if the scan
 * throws.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.actions.pau.HealthCheck;
import com.wellalin.traffic.common.NameDescriptionInterface;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

public class VarFolderSizeInfoTable
{
	public HTMLTable toTable(User user)
			throws Exception
	{
		// Index 0 sums file counts, index 1 sums bytes, and index 2 keeps the largest single file
		// seen.
		long[] totals = new long[3];
		UnitFormatter uf = UnitFormatter.create(user);
		DecimalFormat df1 = new DecimalFormat("0.0");

		HTMLTable sizes = new HTMLTable(1, 0, 1, 5);
		sizes.setStyleClass("tablelist");
		sizes.getTableStyle().textStyle.setTextAlign(CSS_Constants.right);
		sizes.setCaption("VAR Folder Size Analysis").setStyleClass("tdtitle");

		sizes.getHeaderRow(0).setCellValues(new String[] { "Dir", "Files", "Size (Mb)", "Largest (Mb)", "Last Modified"});
		sizes.getHeaderRow(0).setStyleClass("tdsubtitle");
		ArrayList<HealthCheck.DirFilterInfo> list = null;

		File var = new File(WimnetWebHelper.getWimnetService().getConfiguration().getVariableDataDir());
		WimnetProgressMeter meter = WimnetWebHelper.getWimnetService().newProgressMeter(this, user);
		try
		{
			list = HealthCheck.buildConfigFileDirInfo(var, meter);
		}
		finally
		{
			meter.completed();
		}
		boolean toggle = false;

		for(HealthCheck.DirFilterInfo info : list)
		{
			totals[0] += info.Files;
			totals[1] += info.Size;
			if(info.Largest > totals[2])
				totals[2] = info.Largest;

			HTMLTableRow row = sizes.addBodyRow();
			// Byte values show as decimal megabytes to one place, e.g. 1,234,567 gives 1.2. Zero
			// or negative values leave the cell empty.
			row.setCellValues(new String[]
					{
							info.Dir,
							Long.toString(info.Files),
							info.Size > 0 ? df1.format(info.Size / 1000000.0) : null,
							info.Largest > 0 ? df1.format(info.Largest / 1000000.0) : null,
							info.LastModified > 0 ? uf.formatDateTime(new Date(info.LastModified)) : null
					});

			NameDescriptionInterface recognizedDir = info.getRecognizedDir();
			if(recognizedDir != null)
				row.getCell(0).setTitle(recognizedDir.getDescription());

			// Rows alternate styles, starting with tddataoff.
			row.setStyleClass(toggle ? "tddataon" : "tddataoff");
			toggle = !toggle;
		}

		// The footer fills four of the five columns, since last-modified has no total.
		sizes.getFooterRow(0).setCellValues(new Object[]{"Totals", totals[0], df1.format(totals[1] / 1000000.0), df1.format(totals[2] / 1000000.0)});
		sizes.getFooterRow(0).setStyleClass("tdsubtitle1");
		sizes.columnOperations(0).setBodyStyleClass("tdsubtitle");

		return sizes;
	}


	@Override
	public String toString()
	{
		return "VarFolderSizeInfoTable";
	}
}
