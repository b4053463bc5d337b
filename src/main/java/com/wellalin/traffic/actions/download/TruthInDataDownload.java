/*
 * Exports truth-in-data issues as XML inside a single <tidrecords> element. getFile lists either
 * every issue or only those of the type named by "rectype". The service passes each issue to
 * TruthReceiver.receive, and TruthInDataIO renders it as one <tidrecord>. The receiver must be
 * initialised before listing starts and is closed in finally.
 */
package com.wellalin.traffic.actions.download;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.CoreDataTypeEnum;
import com.wellalin.traffic.common.TruthInDataIssue;
import com.wellalin.traffic.ps.PsTruthInData;
import com.ixnovia.io.XMLWriter;

import java.io.File;
import java.io.PrintWriter;

public class TruthInDataDownload extends DownloadableItem
{

	protected DownloadableItemInfo getInfo() throws Exception
	{
		return new DownloadableItemInfo(MimeInfo.MIME_XML, "truth_in_data", false);
	}

	protected File getFile(DownloadableItemInfo downloadInfo, WimnetProgressMeter meter) throws Exception
	{
		String type = super.getRequest().getParameter("rectype");
		File tempFile = super.createTempFile(downloadInfo);
		TruthReceiver receiver = new TruthReceiver();
		receiver.init(tempFile);
		try
		{
			// With no "rectype" every issue is listed; otherwise the value must match a
			// CoreDataTypeEnum name exactly or valueOf throws.
			if (type == null)
			{
				WimnetWebHelper.getWimnetService().getPs().getPsTruthInData().listAll(receiver);
			}
			else
			{
				CoreDataTypeEnum t = CoreDataTypeEnum.valueOf(type);
				WimnetWebHelper.getWimnetService().getPs().getPsTruthInData().listByType(t, receiver);
			}
		}
		finally
		{
			// Closing in finally writes the closing root tag and releases the file even when
			// listing throws.
			receiver.close();
		}
		return tempFile;
	}

	class TruthInDataIO
	{
		public void printXML(PrintWriter out, TruthInDataIssue issue)
		{
			// A new XMLWriter wraps the shared PrintWriter for each issue and is flushed at the
			// end of the record.
			XMLWriter xml = new XMLWriter(out);
			xml.writeOpenTag("tidrecord");
			xml.writeTag("recordtype", issue.RecordType.name());
			xml.writeTag("timelogged", Long.toString(issue.DateLogged));
			xml.writeTag("analyst", notNull(issue.Analyst));
			xml.writeTag("recordid", notNull(issue.RecordId));
			xml.writeTag("description", notNull(issue.IssueDescription));
			xml.writeTag("ispublic", Boolean.toString(issue.isPublic));
			xml.writeTag("status", issue.Status.name());
			xml.writeTag("yearfrom", Integer.toString(issue.YearFrom));
			xml.writeTag("yearto", Integer.toString(issue.YearTo));
			xml.writeTag("otherrecs", notNull(issue.OtherAffectedRecords));
			xml.writeTag("publicinfo", notNull(issue.PublicExplanation));
			xml.writeTag("whatwedid", notNull(issue.WhatWeDid));
			xml.writeTag("influence", notNull(issue.PotentialInfluence));
			xml.writeCloseTag("tidrecord");
			xml.flush();
		}

		/**
		 * Null text fields become empty elements. Enum, number and boolean fields are written
		 * without this guard.
		 */
		private String notNull(String value)
		{
			return value != null ? value : "";
		}
	}

	//	<tidrecord>
	//	    <recordtype></recordtype>
	//	    <timelogged></timelogged>
	//	    <analyst></analyst>
	//	    <recordid></recordid>
	//	    <description></description>
	//	    <ispublic></ispublic>
	//	    <status></status>
	//	    <yearfrom></yearfrom>
	//	    <yearto></yearto>
	//	    <otherrecs></otherrecs>
	//	    <publicinfo></publicinfo>
	//	    <whatwedid></whatwedid>
	//	    <influence></influence>
	//	</tidrecord>

	class TruthReceiver implements PsTruthInData.TIDReceiver
	{
		private PrintWriter out;
		private TruthInDataIO io = new TruthInDataIO();

		public boolean receive(TruthInDataIssue issue)
		{
			io.printXML(out, issue);
			return false;
		}

		/**
		 * init must be called before receive or close, since out is null until then. It opens the
		 * file and writes the opening root tag.
		 */
		public void init(File f) throws Exception
		{
			out = new PrintWriter(f);
			out.println("<tidrecords>");
		}

		public void close()
		{
			out.println("</tidrecords>");
			out.flush();
			out.close();
		}
	}
}
