/*
 * Exports every station to a single-sheet XLSX workbook: a header row, then one row per station
 * with location and route columns, the latest published AADT with that year's AADTT, K30 and D30,
 * and the type of its first logging position. printFile writes the header, then calls
 * printRowStation and printRowStats for each station, passing the running cell index between them
 * so data cells line up under the 18 header columns. The export is offered under the single format
 * key "wvdoh_annual", and getInfo names the download after the station group request parameter.
 */
package gov.miteza.traffic;

import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.ApplicationCustomizationFactory;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.actions.download.DownloadableItemInfo;
import com.wellalin.traffic.actions.download.MimeInfo;
import com.wellalin.traffic.common.DataFormatting;
import com.wellalin.traffic.common.NameDescriptionInterfaceImpl;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.wellalin.traffic.publish.PublishedValueKeys;
import com.wellalin.traffic.publish.ResultNotPublishedException;
import com.wellalin.traffic.tagext.LanguageLabel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class WV_PubExport extends NameDescriptionInterfaceImpl implements ApplicationCustomizationFactory.CustomPublicationsDownload
{
	public WV_PubExport()
	{
		super("wv_annual_xlsx","West Virginia Excel");
	}
		
	@Override
	public String[] getFormatKeys()
	{
		return new String[] { "wvdoh_annual"};
	}
	
	@Override
	public String getFormatKeyDescription(String formatKey)
	{
		// Only the key from getFormatKeys has a description; any other key gives null, and a null
		// key throws.
		if (formatKey.equals("wvdoh_annual"))
		{
			return "WVDOH Annual Export";
		}
		
		return null;
	}
	
	@Override
	public DownloadableItemInfo getInfo(BIASServletRequestWrapper request, String formatKey) throws Exception
	{
		// assertInt makes the year parameter required; the download name itself is built from the
		// station group alone.
		int year = request.assertInt("_yearfrom");
		String stationGroup = request.getParameter("_sitegroup");
		
		return new DownloadableItemInfo(MimeInfo.MIME_XLSX, getFilename(stationGroup, year), true);
	}

	@Override
	public void printFile(int year, int roundingType, String stationGroup, String formatKey, String addInfo, File rawFile, WimnetServiceImpl wimnet, WimnetProgressMeter tracker) throws Exception
	{
		DataFormatting rounding = DataFormatting.createFromID(roundingType);
		
		// A NONE rounding type becomes null, which printRowStats reads as writing values
		// unrounded.
		if (rounding.roundingType==DataFormatting.RoundingTypes.NONE)
			rounding=null;
		
		StationList sl = new StationList();
		Workbook wb = new XSSFWorkbook();
		Sheet sh = wb.createSheet();
		// Fills sl with all stations; neither stationGroup nor year is passed to this query.
		wimnet.getPs().getPsSite().getStations(PsSiteSearchKey.ALL, null, true, true, -1, sl);
		
		// start at the top of the sheet
		int rowIdx = 0;
		
		// Row 0 holds the header; rowIdx++ hands out each next row, so stations start at row 1.
		Row r = sh.createRow(rowIdx++);

		// print header row
		printHeader(r);
		
		// print all rows for each station
		for(TrafficMonitoringStation tms:sl)
		{
			r = sh.createRow(rowIdx++);
			// printRowStation fills cells 0 to 11 and returns 12; printRowStats then fills or
			// skips exactly five cells, so the Road_Type cell lands at index 17 under its header.
			int cellIdx = printRowStation(tms,r);

			// print data
    			cellIdx = printRowStats(tms,r,cellIdx,rounding);
    		
			// print type of the first logging position
			if (tms.getLoggingPositions().size() > 0)
			{
				// Stations with no logging position get no Road_Type cell; otherwise the cell
				// holds the message text for the first position's MFR message id.
				String type = LanguageLabel.getMessage(tms.getLoggingPositions().getPosition(0).getMFR().getMessageID(), null);
				r.createCell(cellIdx++).setCellValue(type);
			}
		}
			
		// write out workbook
		saveWorkBook(wb,rawFile);
	}
	
	private void printHeader(Row r)
	{
		int cellIdx = 0;
		r.createCell(cellIdx++).setCellValue("Station_ID");
		r.createCell(cellIdx++).setCellValue("Latitude");
		r.createCell(cellIdx++).setCellValue("Longitude");
		r.createCell(cellIdx++).setCellValue("District");
		r.createCell(cellIdx++).setCellValue("County");
		r.createCell(cellIdx++).setCellValue("City");
		r.createCell(cellIdx++).setCellValue("MP");
		r.createCell(cellIdx++).setCellValue("Route_ID");
		r.createCell(cellIdx++).setCellValue("Route_Number");
		r.createCell(cellIdx++).setCellValue("Road_Name");
		r.createCell(cellIdx++).setCellValue("Sign_System");
		r.createCell(cellIdx++).setCellValue("FC");
		r.createCell(cellIdx++).setCellValue("Year_Latest");
		r.createCell(cellIdx++).setCellValue("AADT");
		r.createCell(cellIdx++).setCellValue("AADTT");
		r.createCell(cellIdx++).setCellValue("K_Factor");
		r.createCell(cellIdx++).setCellValue("D_Factor");
		r.createCell(cellIdx++).setCellValue("Road_Type");
	}
	
	private int printRowStation(TrafficMonitoringStation tms, Row r)
	{
		int cellIdx = 0;
		r.createCell(cellIdx++).setCellValue(tms.getClientID());
		// Index 0 of getLatLng goes under Latitude and index 1 under Longitude.
		r.createCell(cellIdx++).setCellValue(tms.getLatLng()[0]);
		r.createCell(cellIdx++).setCellValue(tms.getLatLng()[1]);
		r.createCell(cellIdx++).setCellValue(getDistrict(tms));
		r.createCell(cellIdx++).setCellValue(getCounty(tms));
		r.createCell(cellIdx++).setCellValue(tms.getCity());
		
		// print milepoint
		double lrsdfo = tms.getLRSDFO();
		
		// convert km values to miles
		lrsdfo = lrsdfo/1.609344;
		
		// E.g. an LRSDFO of 16.09344 is written as 10.0 in the MP column.
		r.createCell(cellIdx++).setCellValue(lrsdfo);
		
		r.createCell(cellIdx++).setCellValue(tms.getLRSId());
		r.createCell(cellIdx++).setCellValue(tms.getPostedRouteNumber());
		r.createCell(cellIdx++).setCellValue(tms.getRoad());
		r.createCell(cellIdx++).setCellValue(tms.get2001TMGProperty("37"));
		
		// get the FC code
		String rfc = WimnetWebHelper.getWimnetService().getApplicationCustomizationFactory().getRoadClassificationSystem().getRoadClass((tms.getRoadClassAsInt())).getPublicId();
		// FC is the public id that the application's road classification system gives for the
		// station's integer road class.
		r.createCell(cellIdx++).setCellValue(rfc);
		
		return cellIdx;
	}
	
	private int printRowStats(TrafficMonitoringStation tms, Row r, int cellIdx, DataFormatting rounder) throws Exception
	{
		// The most recent AADT publication fixes the year; AADTT, K30 and D30 are then fetched for
		// that same year, so all four values share one publication year.
		PublishedAnnualRecord parAADT = WimnetWebHelper.getWimnetService().getPs().getPsPublications().getMostRecentPublication(tms.getClientID(),"aadt");
		
		// find published values
		String[] stats = new String[] {"aadtt",PublishedValueKeys.PUB_K(30),PublishedValueKeys.PUB_D(30)};
		
		if (parAADT!=null)
		{
			// get analysis results for the year of the most recent publication of AADT
			PublishedAnnualRecord par = WimnetWebHelper.getWimnetService().getPs().getPsPublications().getPublication(tms.getClientID(), parAADT.getYear(), stats, false);
			
			// print publication year
			r.createCell(cellIdx++).setCellValue(parAADT.getYear());
						
			// get AADT
			try
			{
				// Each statistic has its own try, so one unpublished value writes an empty cell
				// without losing the others.
				double aadt = parAADT.getAnnualResult("aadt");
				
				// format returns text, which is parsed back to a double so the cell stays numeric;
				// this needs the formatted text to be a plain number.
				if (rounder!=null)
					aadt = Double.parseDouble(rounder.format(aadt));
				
				r.createCell(cellIdx++).setCellValue(aadt);
			}
			catch(ResultNotPublishedException rnpe)
			{
				r.createCell(cellIdx++).setCellValue("");
			}
			
			// get AADTT
			try
			{
				// AADTT, K30 and D30 come from par, the same-year lookup, not from parAADT.
				double aadtt = par.getAnnualResult("aadtt");
				
				if (rounder!=null)
					aadtt = Double.parseDouble(rounder.format(aadtt));
				
				r.createCell(cellIdx++).setCellValue(aadtt);
			}
			catch(ResultNotPublishedException rnpe)
			{
				r.createCell(cellIdx++).setCellValue("");
			}
			
			// get K30
			try
			{
				double k30 = par.getAnnualResult(PublishedValueKeys.PUB_K(30));
				
				if (rounder!=null)
					k30 = Double.parseDouble(rounder.format(k30));
				
				r.createCell(cellIdx++).setCellValue(k30);
			}
			catch(ResultNotPublishedException rnpe)
			{
				r.createCell(cellIdx++).setCellValue("");
			}
			
			// get D30
			try
			{
				double d30 = par.getAnnualResult(PublishedValueKeys.PUB_D(30));
				if (rounder!=null)
					d30 = Double.parseDouble(rounder.format(d30));
				
				r.createCell(cellIdx++).setCellValue(d30);
			}
			catch(ResultNotPublishedException rnpe)
			{
				r.createCell(cellIdx++).setCellValue("");
			}
		}
		else
		{
			// No AADT publication: the five cells for year, AADT, AADTT, K and D stay blank, and
			// skipping them keeps later cells under their headers.
			cellIdx+=5;
		}

		return cellIdx;
	}
	
	private void saveWorkBook(Workbook wb, File rawFile) throws IOException
	{
		OutputStream os=new FileOutputStream(rawFile);
		try
		{
			wb.write(os);
		}
		finally
		{	
			// The finally block flushes and closes the stream even when write throws, and the
			// IOException still propagates.
			os.flush();
			os.close();
		}
	}
	
	private int getDistrict(TrafficMonitoringStation tms)
	{
		try
		{
			// The same region group that getCounty reads; its description is matched to a primary
			// region whose parent gives the district code.
			SiteGroup sg = WimnetWebHelper.getWimnetService().getPs().getPsSitegroup().getRegionStationGroup(tms.getId());
			return WimnetWebHelper.getWimnetService().getApplicationCustomizationFactory().getRegionalHierarchy().getPrimaryRegion(sg.getDescription()).getParent().getCode();
		}
		catch(Exception e)
		{
			// Any failure along the chain, such as no group or no matching region, gives district
			// 0.
			return 0;
		}
	}
	
	private String getCounty(TrafficMonitoringStation tms)
	{
		try
		{
			return WimnetWebHelper.getWimnetService().getPs().getPsSitegroup().getRegionStationGroup(tms.getId()).getDescription();
		}
		catch(Exception e)
		{
			// Any failure to find the group gives an empty county cell.
			return "";
		}
	}
	
	private String getFilename(String stationgroup, int year)
	{
		// The download name is the station group as passed, with no year and no extension added
		// here.
		return stationgroup;
	}
}
