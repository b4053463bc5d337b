/*
 * Produces HTML table rows listing each logging position of VBV stations with its database server,
 * directory and on-disk size, and keeps running totals. go picks the station source, and each
 * source feeds stations to doFilter, which asks printLoc for a row per position. printLoc and
 * printError both render through printVBV. The totals and the row-colour flag live on the
 * instance, so they build up across calls and are never reset.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLImage;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.DBRegistry;
import com.wellalin.traffic.WimnetKeys;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.LoggingPositionList;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsDBRegistry;
import com.wellalin.traffic.ps.PsSite;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.tagext.LanguageLabel;
import com.ixnovia.apputils.jdbc.DataSourceManager;
import com.ixnovia.apputils.jdbc.JdbcManager;

import java.io.File;
import java.text.DecimalFormat;
import java.util.List;

public class VBVDBWriterFilter
{
	PsDBRegistry dbReg;
	PsSite psSite;
	DecimalFormat df1 = new DecimalFormat("0.0");
	DecimalFormat df0 = new DecimalFormat("0");
	User user;

	/**
	 * Sum in megabytes of local database file sizes for positions that got a row. totalVBV counts
	 * every position examined, and totalVBVExist counts those whose size is above zero.
	 */
	public double totalSize = 0.0;
	public int totalVBV = 0;
	public int totalVBVExist = 0;
	/**
	 * Flips once per VBV station, so all rows of one station share a style and neighbouring
	 * stations alternate.
	 */
	private boolean color = false;

	public VBVDBWriterFilter(User user)
			throws Exception
	{
		this.user = user;
		dbReg = WimnetWebHelper.getWimnetService().getPs().getPsDBRegistry();
		psSite = WimnetWebHelper.getWimnetService().getPs().getPsSite();
	}


	private void addFromStations(List<HTMLTableRow> rows) throws Exception
	{
		StationList stations = new StationList();
		psSite.getStations(PsSiteSearchKey.BY_DEVTYPEID, TrafficMonitoringStation.DataStorageType.vbv.getId(), true, true, -1, stations);
		for(TrafficMonitoringStation station : stations)
		{
			doFilter(station, rows);
		}
	}


	private void addFromDbLocations(List<HTMLTableRow> rows) throws Exception
	{
		StationList cache = new StationList();
		// Several locations can belong to one station, so stations are kept once by id. A location
		// that fails to resolve adds an error row, and the loop goes on.
		int[] locs = dbReg.getVBVDB();
		for(int i = 0; i < locs.length; i++)
		{
			try
			{
				TrafficMonitoringStation spn = psSite.getStation(PsSiteSingleStationSearchKey.BY_LOCID, locs[i], true);
				if(!cache.hasSiteFromId(spn.getId()))
					cache.add(spn);
			}
			catch(Exception ex)
			{
				rows.add(printError(locs[i], ex));
			}
		}
		cache.sortByClientId();

		for(int i = 0; i < cache.size(); i++)
		{
			doFilter(cache.get(i), rows);
		}
	}



	public void go(int method, List<HTMLTableRow> result)throws Exception
	{
		// Method 1 reads stations from the registered VBV database locations. Any other value
		// queries stations by the VBV storage type.
		if(method == 1)
			addFromDbLocations(result);
		else
			addFromStations(result);
	}


	public void doFilter(TrafficMonitoringStation spn, List<HTMLTableRow> result)throws Exception
	{
		if(spn.isVBV())
		{
			LoggingPositionList lps = spn.getLoggingPositions();
			String stationID = spn.getClientID();

			for(int i = 0; i < lps.size(); i++)
			{
				LoggingPosition lp = lps.getPosition(i);
				DBRegistry dbr = dbReg.getDB(lp.getId());
				HTMLTableRow row = printLoc(stationID, lp, color, dbr);
				if(row != null)
					result.add(row);
				// Only the first position's row carries the station link; the station's later rows
				// leave that cell empty.
				stationID = null;
			}
			color = !color;
		}
	}

	private HTMLTableRow printError(int locid, Exception ex) throws Exception
	{
		DBRegistry dbr = dbReg.getDB(locid);
		// The exception message goes in the station slot, and with size 0 the row shows the merged
		// message cell.
		return printVBV(true, ex.getMessage(), dbr.getServerName(), locid, "", 0.0);
	}

	private HTMLTableRow printLoc(String stationID, LoggingPosition lp, boolean toggle, DBRegistry dbr) throws Exception
	{
		String dbrname = "";
		String server = null;
		double size = 0.0;
		totalVBV++;
		try
		{
			dbrname = dbr.getName();
			server = dbr.getServerName();
			// Only local databases get a file size, so other databases keep size 0 and show a
			// message instead of a bar. If dbr is null the exception leaves server null, and no
			// row is returned.
			if(dbr.isLocal())
			{
				server = "local";
				File f = dbr.getIBFile();
				dbrname = f.getName();
				// Bytes become decimal megabytes, e.g. 250,000,000 bytes gives 250.0.
				size = f.length() / 1000000.0;
			}
		}
		catch(NullPointerException e)
		{
		}
		if(size > 0.0)
			totalVBVExist++;
		JdbcManager jdbc = DataSourceManager.getJdbc(dbrname);
		int used = 0;
		int free = 0;
		if(jdbc != null)
		{
			used = jdbc.getUsed();
			free = jdbc.getFree();
		}

		if(server != null)
		{
			totalSize += size;
			return printVBV(toggle, stationID, server, lp.getId(), dbr.getDirectory().replace('\\', '/'), size);
		}
		else
		{
			return null;
		}
	}

	private HTMLTableRow printVBV(boolean _color, String stationID, String server, int locid, String dbrdir, double size) throws Exception
	{
		HTMLTableRow row = new HTMLTableRow(5);
		row.setStyleClass(_color ? "tddataon" : "tddataoff");

		if(stationID != null)
			row.getCell(0).setValue(ViewStationHTMLAnchor.viewStation(stationID));

		row.getCell(1).setValue(locid);
		row.getCell(1).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);

		row.getCell(2).setValue(server + "://" + dbrdir);

		if(size > 0.0)
		{
			HTMLAnchor a = HTMLAnchor.createAsOnclick(df1.format(size), "resetdb('" + locid + "')");
			row.getCell(3).setValue(a);
			row.getCell(3).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
			HTMLImage img = new HTMLImage(WimnetKeys.RES_DIR + "graph_bar.gif");
			img.setHeight(15);
			// The bar gets one pixel per 4 MB, so 250.0 MB gives a 62-pixel bar after truncation.
			img.setWidth((int) (size / 4.0));
			row.getCell(4).setValue(img);
		}
		else
		{
			// Without a size, the last two cells merge into one cell that holds a localized
			// message styled as an error.
			row.setColSpan(3, 2, LanguageLabel.getMessage(711, user));
			row.getCell(3).setStyleClass("rederror");
		}
		return row;
	}

}
