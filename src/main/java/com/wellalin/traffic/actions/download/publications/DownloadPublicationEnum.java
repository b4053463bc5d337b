/*
 * Enumerates the publication download kinds. Each constant writes its data to an output stream and
 * describes the resulting file through getInfo. The File overload of export opens a stream on the
 * file, hands it to the OutputStream overload and closes it. hpms overrides that overload and
 * passes the file to a custom download, found by id in the application customization factory.
 * Constants choose their output by comparing the format modifier, ignoring case, with names from
 * PublicationsDownload's format enum.
 */
package com.wellalin.traffic.actions.download.publications;

import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.ApplicationCustomizationFactory;
import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.actions.download.DownloadableItemInfo;
import com.wellalin.traffic.actions.download.MimeInfo;
import com.wellalin.traffic.common.DataFormatting;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationFieldEnum;
import com.wellalin.traffic.common.StationGroupCategory;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.publish.PublicationCSV;
import com.wellalin.traffic.publish.PublicationIO;
import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.wellalin.traffic.publish.PublishedValueKeys;
import com.wellalin.traffic.report.impl._BlanketCountReport;
import com.wellalin.traffic.thirdparty.esri.ShapeFileStationWriter;
import com.ixnovia.io.XMLWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

public enum DownloadPublicationEnum	
	{	
	/**
	 * Delegates to an application-supplied custom download. The format modifier carries the custom
	 * id, optionally followed by a bar and a secondary format that is passed on.
	 */
	hpms() {
		public void export(final String formatModifier, final BIASServletRequestWrapper request, final OutputStream out, final WimnetServiceImpl context, final WimnetProgressMeter progress) throws Exception 
			{
			// Not used: hpms exports through the File overload
			}
		// Overrides the base File overload, so no stream is opened here; the custom download
		// writes the file itself through printFile.
		public void export(final String formatModifier, final BIASServletRequestWrapper request, final File result, final WimnetServiceImpl context, final WimnetProgressMeter progress) throws Exception 
			{
			final String[] f=unpackCustomPrimarySecondaryFormats(formatModifier);
			exportCustomFormat(request,f[0],f[1],context,progress,result);
			}
		public DownloadableItemInfo getInfo(final String formatModifier, final BIASServletRequestWrapper request, final WimnetServiceImpl context) throws Exception 
			{
			final String[] f=unpackCustomPrimarySecondaryFormats(formatModifier);
			final ApplicationCustomizationFactory.CustomPublicationsDownload customDl=createCustomDownloadInstance(f[0],context);
			return customDl.getInfo(request,f[1]);
			}			
		// Splits at the first bar only: abc|x|y gives [abc, x|y], while abc gives [abc, null], so
		// the secondary format may be null.
		private String[] unpackCustomPrimarySecondaryFormats(final String formatKey) 
			{
			final String[] result={formatKey,null};			
			final int splitPoint=formatKey.indexOf('|');
			if (splitPoint>-1)
				{
				result[0]=formatKey.substring(0,splitPoint); result[1]=formatKey.substring(splitPoint+1);
				}
			return result;
			}
		private void exportCustomFormat(final BIASServletRequestWrapper request, final String primaryFormatkey, final String formatModifier, final WimnetServiceImpl context, final WimnetProgressMeter progress, final File result) throws Exception
			{
			// _yearfrom is read through assertInt. Rounding type defaults to the NONE ordinal and
			// the site group to an underscore. property is null when absent.
			final int year=request.assertInt("_yearfrom");
			final int roundingType=request.getParameter("_roundingtype",DataFormatting.RoundingTypes.NONE.ordinal());	
			final String stationGroup=request.getParameter("_sitegroup","_");
			final String userParam=request.getParameter("property");
			final ApplicationCustomizationFactory.CustomPublicationsDownload customDl=createCustomDownloadInstance(primaryFormatkey,context);
			customDl.printFile(year,roundingType,stationGroup,formatModifier,userParam,result,context,progress);
			}
		// Linear search over the registered exports by exact, case-sensitive id. Returns the first
		// match, or null when no id matches.
		private ApplicationCustomizationFactory.CustomPublicationsDownload createCustomDownloadInstance(final String formatId, final WimnetServiceImpl context)  throws Exception 
			{
			final ApplicationCustomizationFactory.CustomPublicationsDownload[] dl=context.getApplicationCustomizationFactory().getPublicationExports();
			for (int i=0;i<dl.length;i++)
				{
				if (dl[i].getId().equals(formatId))
					{
					return dl[i];
					}
				}
			return null;
			}
		},
	growthfactors() {
		public void export(final String formatModifier, final BIASServletRequestWrapper request, final OutputStream out, final WimnetServiceImpl context, final WimnetProgressMeter progress) throws Exception 
			{
			final int year=request.assertInt("_yearfrom");
			final int roundingType = request.getParameter("_roundingtype", DataFormatting.RoundingTypes.NONE.ordinal());	
			final String stationGroup=request.getParameter("_sitegroup","_");
			// The station group category is fixed to regn for this download, and actualOrAll is
			// passed as true.
			final StationGroupCategory cat=StationGroupCategory.regn;			
			// The PrintWriter is not closed here; BlanketCountReportGlue flushes after each row it
			// prints.
			exportGrowthFactors(cat,year,true, DataFormatting.createFromID(roundingType),stationGroup,request.getUser(),new PrintWriter(out),progress);
			}
			public void exportGrowthFactors(StationGroupCategory cat, int year, boolean actualOrAll, final DataFormatting rounding, final String stationGroupName, final User user, final PrintWriter pw, WimnetProgressMeter progress)
				throws Exception
				{
				// Passed as zero to reportAdjoiningCounts together with the aadt property, with
				// the glue as the report's filter.
				double percentageDiffernceThreshold=0; 
				_BlanketCountReport bcr=new _BlanketCountReport();
				bcr.reportAdjoiningCounts(year,"aadt",cat,stationGroupName,actualOrAll,percentageDiffernceThreshold,new BlanketCountReportGlue(pw,rounding),user,progress);
				}
			
		public DownloadableItemInfo getInfo(final String formatModifier, final BIASServletRequestWrapper request, final WimnetServiceImpl context) throws Exception 
			{
			final String fileName="growth_" + request.assertInt("_yearfrom");
			return new DownloadableItemInfo(MimeInfo.MIME_CSV, fileName, true);
			}			
		},
	loc() {
		public void export(final String formatModifier, final BIASServletRequestWrapper request, final OutputStream out, final WimnetServiceImpl context, final WimnetProgressMeter progress) throws Exception 
			{
			// ownersiteid is required and selects one station by station id.
			final String ownersiteid = request.assertString("ownersiteid");
			final TrafficMonitoringStation site = context.getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, ownersiteid, true);		
			final PrintWriter pw=new PrintWriter(out);
			// Only wimnetxml selects XML; any other modifier, including unknown ones, produces
			// CSV.
			if (formatModifier.equalsIgnoreCase(PublicationsDownload.PublicationsDownloadFormatEnum.wimnetxml.name()))
				exportSite_AsXML(site,pw,context);
			else
				exportSite_AsCSV(site,pw,context);
			// Flushed but not closed, so closing stays with the caller, such as the base File
			// overload.
			pw.flush();
			}
		public void exportSite_AsCSV(final TrafficMonitoringStation site, final PrintWriter pw, final WimnetServiceImpl context)
				throws Exception
				{
				PublicationCSV io = new PublicationCSV(pw);
				io.printHeader();
				final int currentYear = TimeUtils.currentYear();
				// Covers the twenty years before the current one: with current year Y, years Y-20
				// through Y-1, with Y itself excluded. One record per year is fetched by the
				// station's client id and printed.
				for (int year = currentYear - 20; year < currentYear; year++)
					{
					PublishedAnnualRecord par = context.getPs().getPsPublications().getRecord(site.getClientID(), year);
					io.print(par);
					}
				}
		public void exportSite_AsXML(final TrafficMonitoringStation site, final PrintWriter pw, final WimnetServiceImpl context)
				throws Exception
				{
				PublicationIO io = new PublicationIO();
				XMLWriter xmlWriter = new XMLWriter(pw);
				xmlWriter.writeOpenTag("annualstatistics");
				final int currentYear = TimeUtils.currentYear();
				// Same twenty-year window as the CSV export, with every record written inside one
				// annualstatistics element.
				for (int year = currentYear - 20; year < currentYear; year++)
					{
					PublishedAnnualRecord par = context.getPs().getPsPublications().getRecord(site.getClientID(), year);
					io.printAnnualXML_New(par, xmlWriter);
					}
				xmlWriter.writeCloseTag("annualstatistics");
				}
		public DownloadableItemInfo getInfo(final String formatModifier, final BIASServletRequestWrapper request, final WimnetServiceImpl context) throws Exception 
			{
			final String fileName=request.assertString("ownersiteid");
			return new DownloadableItemInfo(MimeInfo.MIME_CSV, fileName, MimeInfo.MIME_CSV.getExtension(), true, false, true);			
			}			
		},
	byyear() {
		public void export(final String formatModifier, final BIASServletRequestWrapper request, final OutputStream out, final WimnetServiceImpl context, final WimnetProgressMeter progress) throws Exception 
			{
			// Both _sitegroup and _yearfrom are required. A modifier matching none of the three
			// formats writes nothing.
			final String sitegroup=request.assertString("_sitegroup");
			final int year=request.assertInt("_yearfrom");
			if (formatModifier.equalsIgnoreCase(PublicationsDownload.PublicationsDownloadFormatEnum.wimnetxml.name()))
				{
				// Stations of the group are streamed into this filter, and doClose runs after all
				// stations. The XML branch passes 0 and false where the CSV branch passes 1 and
				// true.
				final _PrintOneYearOneStation filter=new _PrintOneYearOneStation(year,0,new PrintWriter(out),context.getPs().getPsPublications());
				context.getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUP,sitegroup,false,false,-1,filter);
				filter.doClose();
				return;
				}
			if (formatModifier.equalsIgnoreCase(PublicationsDownload.PublicationsDownloadFormatEnum.wimnetcsv.name()))
				{
				final _PrintOneYearOneStation filter=new _PrintOneYearOneStation(year,1,new PrintWriter(out),context.getPs().getPsPublications());
				context.getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUP,sitegroup,false,true,-1,filter);
				filter.doClose();
				return;
				}
			if (formatModifier.equalsIgnoreCase(PublicationsDownload.PublicationsDownloadFormatEnum.shapefile.name()))
				{
				exportGroupYear_AsSHP(sitegroup,year,out,context,progress);
				return;
				}    							
			}
		// Overrides the enum default, so this download does not require a user.
		public boolean needsUser()
			{
			return false;
			}
		public void exportGroupYear_AsSHP(String sitegroup, final int year, final OutputStream zipOut, final WimnetServiceImpl context, final WimnetProgressMeter progress) throws Exception
			{
			final SiteGroup stationGroup=context.getPs().getPsSitegroup().getSiteGroup(sitegroup);
			final StationFieldEnum[] stationRouteLRS={StationFieldEnum.stationId,StationFieldEnum.route,StationFieldEnum.LRSId};
			// Each shapefile record carries station id, route and LRS id, plus these published
			// values for the year, including PUB_K(30) and PUB_D(30).
			final String[] properties={"aadt","aadtt","aawt","axlepv",PublishedValueKeys.PUB_K(30),PublishedValueKeys.PUB_D(30)};
			final VehicleFilter filter=ShapeFileStationWriter.getPublishedAnnualRecordFilter(context,stationRouteLRS,"year",properties,sitegroup,zipOut);
			// The filter is closed in finally, so the writer over zipOut is closed even when the
			// query throws.
			try
				{
				context.getPs().getPsPublications().getPublicationByStationGroup(stationGroup,year,properties,false,filter);
				}
			finally
				{
				filter.close();
				} 
			}
		},
	by_jobkey() {
		public void export(final String formatModifier, final BIASServletRequestWrapper request, final OutputStream out, final WimnetServiceImpl context, final WimnetProgressMeter progress) throws Exception 
			{
			// Only wimnetxml selects XML; all other modifiers produce CSV. The required _key names
			// the job whose records are exported.
			if (formatModifier.equalsIgnoreCase(PublicationsDownload.PublicationsDownloadFormatEnum.wimnetxml.name()))
				exportJobs_AsXML(request.assertString("_key"),new PrintWriter(out),context);
			else 
				exportJobs_AsCSV(request.assertString("_key"),new PrintWriter(out),context);								
			}
		public void exportJobs_AsXML(final String jobkey, final PrintWriter pw, final WimnetServiceImpl context)	throws Exception
			{
			// openWriter with true gives an XML-writing filter. Closing it in finally runs even
			// when the query fails.
			final VehicleFilter xml=PublicationIO.openWriter(true,pw);
			try
				{
				context.getPs().getPsPublications().getRecordsByJob(jobkey,null,xml);
				}
			finally
				{
				xml.close();
				}
			}
		public void exportJobs_AsCSV(final String jobkey, final PrintWriter pw, final WimnetServiceImpl context)	throws Exception
			{
			// Same as the XML path but with openWriter false, giving a CSV-writing filter.
			final VehicleFilter csv=PublicationIO.openWriter(false,pw);
			try
				{
				context.getPs().getPsPublications().getRecordsByJob(jobkey,null,csv);
				}
			finally
				{
				csv.close();
				}
			}		
		};
	/**
	 * Default for every constant except byyear, which overrides it with false.
	 */
	public boolean needsUser()
		{
		return true;
		}
	public abstract void export(final String formatModifier, final BIASServletRequestWrapper request, final OutputStream out, final WimnetServiceImpl context, final WimnetProgressMeter progress) throws Exception;
	/**
	 * Owns the file stream: opens it, lets the constant write to it, and closes it even if export
	 * throws.
	 */
	public void export(final String formatModifier, final BIASServletRequestWrapper request, final File result, final WimnetServiceImpl context, final WimnetProgressMeter progress) throws Exception 
		{
		final FileOutputStream out=new FileOutputStream(result);
		try
			{
			export(formatModifier,request, out,context,progress);
			}
		finally
			{
			out.close();
			}
		}
	/**
	 * Shared mapping from format modifier to MIME type, with every file named publication; hpms,
	 * growthfactors and loc override it.
	 */
	public DownloadableItemInfo getInfo(final String formatModifier, final BIASServletRequestWrapper request, final WimnetServiceImpl context) throws Exception 
		{
		if (formatModifier.equalsIgnoreCase(PublicationsDownload.PublicationsDownloadFormatEnum.wimnetxml.name()))
			return new DownloadableItemInfo(MimeInfo.MIME_XML, "publication", true);
		else if (formatModifier.equalsIgnoreCase(PublicationsDownload.PublicationsDownloadFormatEnum.wimnetcsv.name()))
			return new DownloadableItemInfo(MimeInfo.MIME_CSV, "publication", true);
		else if (formatModifier.equalsIgnoreCase(PublicationsDownload.PublicationsDownloadFormatEnum.shapefile.name()))
			return new DownloadableItemInfo(MimeInfo.MIME_ZIP, "publication", "zip", true, false, true);
		else
			ThrowWimnetException.downloadFormatUnavailable(formatModifier);
		return null;
		}			
	}
