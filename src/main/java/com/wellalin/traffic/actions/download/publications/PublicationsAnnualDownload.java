/*
 * Serves one station's annual publication records for an inclusive year range. getFile writes them
 * to a temp file as XML or CSV, while writeXML writes them straight into an XML report. Both paths
 * read request parameters, turn the comma-separated property list into an array, and fetch one
 * record per year from the publications store. XML goes through PublicationIO inside an
 * annualstatistics element; CSV goes through a PublicationIO writer filter.
 */
package com.wellalin.traffic.actions.download.publications;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions.download.DownloadableItem;
import com.wellalin.traffic.actions.download.DownloadableItemInfo;
import com.wellalin.traffic.actions.download.MimeInfo;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.ps.PsPublications;
import com.wellalin.traffic.publish.PublicationIO;
import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.wellalin.traffic.report.util.XMLReportResult;
import com.ixnovia.io.XMLWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Downloads the annual publication records of one station over a range of years,
 * as XML or CSV.
 */
public class PublicationsAnnualDownload extends DownloadableItem implements XMLReportResult	
	{
	public static final String VERSION="1.2";
	protected DownloadableItemInfo getInfo() throws Exception 	
		{
		return new DownloadableItemInfo(MimeInfo.MIME_XML, "annualpublication", true);
		}
	protected File getFile(final DownloadableItemInfo downloadInfo, final WimnetProgressMeter progress) throws Exception 
		{
		// Any _format other than wimnetxml, the default, yields CSV.
		final boolean xmlOrCsv = getRequest().getParameter("_format", "wimnetxml").equals("wimnetxml");
		final int fromYear =getRequest().assertInt("_yearfrom");
		// _yearto defaults to _yearfrom, giving a single year.
		final int toYear=getRequest().getParameter("_yearto",fromYear); 
		final String siteId=getRequest().assertString("siteid");
		final boolean normalStatus=getRequest().getParameter("normalstatus",true);
		final boolean getMonths=getRequest().getParameter("getmonths",true);
		// An absent properties parameter gives an empty list and so an empty array.
		final ArrayList<String> properties=csvToList(getRequest().getParameter("properties"));
		final File result = super.createTempFile(downloadInfo);
		if (xmlOrCsv)
			printAnnualXML2(siteId, fromYear,toYear,collectionToArray(properties), getMonths,normalStatus,result);
		else
			printAnnualCSV(siteId, fromYear,toYear, collectionToArray(properties), getMonths,normalStatus,result); 
		return result;
		}	
	public void printAnnualXML2(final String siteId, final int fromYear, final int toYear, final String[] properties, final boolean getMonths, final boolean normalStatus, final File file)	throws Exception
		{
		// The PrintWriter and the file stream are each closed in a finally block, the writer
		// first, so the file is released even when writing fails.
		final FileOutputStream fos = new FileOutputStream(file);
		try
			{
			final Writer out=new PrintWriter(fos);
			try
				{
				printAnnualXML2(siteId,fromYear,toYear,properties, getMonths, normalStatus, out);
				}
			finally
				{
				out.close();
				}
			}
		finally
			{
			fos.close();
			}
		}
	private void printAnnualXML2(final String stationId, final int fromYear, final int toYear, final String[] properties, final boolean getMonths, final boolean normalStatus, final Writer out) 
		throws Exception
		{
		final XMLWriter writer=new XMLWriter(out);
		final PublicationIO io=new PublicationIO();
		writer.writeOpenTag("annualstatistics");
		try
			{
			// Inclusive range: fromYear 5 to toYear 7 fetches three records, and a toYear below
			// fromYear leaves an empty annualstatistics element.
			for (int year=fromYear;year<toYear+1; year++)
				{
				final PublishedAnnualRecord rec=getService().getPs().getPsPublications().getPublication(stationId,year,properties,getMonths);				
				io.printAnnualXML_New(rec,writer);	
				}			
			}
		finally
			{
			// The close tag is written in finally, so the element is ended even if a fetch throws.
			writer.writeCloseTag("annualstatistics");	
			}
		writer.flush();						
		}
	
	/**
	 * Copies in iteration order; toString on a String returns the same value.
	 */
	private String[] collectionToArray(final Collection<String> r)
		{
		String[] result=new String[r.size()];
		Iterator<String> it=r.iterator();
		int i=0;
		while (it.hasNext())
			{
			result[i++]= it.next().toString();	
			}
		return result;	
		}
	private ArrayList<String> csvToList(final String properties)
		{
		if (properties==null)
			return new ArrayList<String>();
		// StringTokenizer skips empty tokens, so a,,b gives [a, b] and an empty string gives an
		// empty list.
		StringTokenizer st=new StringTokenizer(properties,",");
		ArrayList<String> result=new ArrayList<String>();
		while (st.hasMoreTokens())
			{
			result.add(st.nextToken());
			}
		return result;
		}
	private String[] csvToArray(final String properties)
		{
		ArrayList<String> r=csvToList(properties);
		String[] result=new String[r.size()];	
		r.toArray(result);
		return result;
		}
	public void writeXML(final PrintWriter out) throws Exception 
		{
		// _datatype defaults to schema, in which case nothing is written. Any other value writes
		// data, and then properties is required.
		final boolean schemaOrData = getRequest().getParameter("_datatype", "schema").equalsIgnoreCase("schema");
		if (!schemaOrData)
			{
			final int fromYear =getRequest().assertInt("_yearfrom");
			final int toYear=getRequest().getParameter("_yearto",fromYear); 
			final String siteId=getRequest().assertString("siteid");
			final boolean getMonths=getRequest().getParameter("getmonths",true);
			// normalStatus defaults to false here, unlike true in getFile.
			final boolean normalStatus = getRequest().getParameter("normalstatus", false);
			final String[] properties=csvToArray(getRequest().assertString("properties"));
			printAnnualXML2(siteId, fromYear,toYear,properties, getMonths,normalStatus,out); 
			}
		}
	public void printAnnualCSV(String stationId,int fromYear, int toYear, String[] properties,boolean getMonths, boolean nonNormalStatus, java.io.File file) throws Exception
		{
		final PsPublications psPubs=getService().getPs().getPsPublications();		
		// Opens a CSV-mode writer filter on the file. Each year's record is passed through
		// consumeOther, and the filter is closed even if a fetch fails.
		final VehicleFilter vf=PublicationIO.openWriter(false,file);		
		try
			{
			for (int year=fromYear; year<toYear+1; year++)
				{
				PublishedAnnualRecord p=psPubs.getPublication(stationId,year,properties, getMonths); 
				vf.consumeOther(p);
				}			
			}
		finally
			{
			vf.close();
			}
		}
	}
