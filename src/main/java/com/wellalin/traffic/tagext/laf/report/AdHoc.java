/*
 * Builds the HTML table for an ad hoc annual publications report from request parameters. Columns
 * come from AdHocField subclasses: station properties from stnprop1 to stnprop99, a year column,
 * then publication statistics from property1 to property99. A station id link column is inserted
 * first when none was requested. After the headers, records are sorted by the optional groupby
 * station field, and primary regions are attached when a region column or grouping needs them.
 * Each cell is then filled from its field. Failures in parameters, lookups or single cells are
 * skipped rather than aborting the table.
 */
package com.wellalin.traffic.tagext.laf.report;

import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.DataFormatting;
import com.wellalin.traffic.common.PublicationSorter;
import com.wellalin.traffic.common.StationFieldEnum;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.ps.PsCodes;
import com.wellalin.traffic.ps.PsFactory;
import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.wellalin.traffic.publish.PublishedPropertyDefinition;
import com.wellalin.traffic.report.util.AnnualPublicationsReportResult;
import com.wellalin.traffic.tagext.LanguageLabel;
import com.wellalin.traffic.tagext.laf.StationGroupByRowAdder;
import com.wellalin.traffic.tagext.laf.StationLAFRec;
import com.wellalin.traffic.tagext.laf.StationLAFRec.FieldNameEnum;
import com.wellalin.traffic.tagext.laf.StatusIcons;
import com.wellalin.traffic.tagext.laf.ViewStationHTMLAnchor;

import java.util.ArrayList;

public class AdHoc extends ReportHTMLDisplay
{
	
	/**
	 * The service is obtained once per report object and reused for publication definitions, codes
	 * and region lookup.
	 */
	private final WimnetServiceImpl svc = WimnetWebHelper.getWimnetService();
	
	@Override
	public HTMLTable toTable(Object... params) throws Exception
	{
		// params[0] must be an AnnualPublicationsReportResult; any further arguments are ignored.
		return toTableResult((AnnualPublicationsReportResult) params[0]);
	}
	
	/**
	 * Records where the station id column sits and whether regions must be attached;
	 * stationIDField is always set before any row is built.
	 */
	class DataSearchFields
	{
		public boolean hasStationID;
		public boolean hasRegion;
		public int stationIDField = -1;
	}
	
	public HTMLTable toTableResult(AnnualPublicationsReportResult rep) throws Exception
	{
		final DataFormatting df = DataFormatting.RoundingTypes.NONE.create();
		final UnitFormatter uf = UnitFormatter.create(user);

		final DataSearchFields searchFields = new DataSearchFields();
		
		StationFieldEnum groupByStationField = null;
		try
		{
			// A missing or unknown groupby value throws and is ignored, leaving no grouping.
			// Grouping by region also requires regions to be attached.
			groupByStationField = StationFieldEnum.valueOf(rep.getRequest().getParameter("groupby"));
			if (groupByStationField == StationFieldEnum.region)
			{
				searchFields.hasRegion = true;
			}
		}
		catch (Exception gbfe)
		{
		}
		
		final ArrayList<AdHocField> fields = new ArrayList<AdHocField>();
		
		// Reads stnprop1 to stnprop99 and skips any index that fails, so gaps are allowed:
		// stnprop1 and stnprop3 still give two columns, in that order.
		for (int i = 1; i < 100; i++)
		{
			try
			{
				final String st_i = rep.getRequest().assertString("stnprop" + i);
				FieldNameEnum fne = StationLAFRec.FieldNameEnum.fromID(st_i);
				if (fne == FieldNameEnum.stationId)
				{
					fields.add(new StationIDLinkField());
					searchFields.hasStationID = true;
					// Keeps the user-chosen position of the station id column for row styling.
					searchFields.stationIDField = fields.size() - 1;
				}
				else if (fne == FieldNameEnum.region)
				{
					searchFields.hasRegion = true;
					fields.add(new AdHocStationField(fne, uf));
				}
				else
				{
					fields.add(new AdHocStationField(fne, uf));
				}
			}
			catch (Exception e)
			{
				// ignore errors
			}
		}
		
		// The year column always follows the station columns and precedes the publication columns.
		fields.add(new FixedYearField());
		
		for (int i = 1; i < 100; i++)
		{
			try
			{
				final String property_i = rep.getRequest().assertString("property" + i);
				fields.add(new AdHocPubField(property_i, df, user, svc.getPs()));
			}
			catch (Exception e)
			{
				// ignore parameter errors
			}
		}
		
		// ensure station ID is always first, if not supplied by user.
		if (!searchFields.hasStationID)
		{
			// When the user chose no station id column, one is inserted at position 0 and the
			// other columns shift right.
			if (fields.size() > 0)
			{
				fields.add(0, new StationIDLinkField());
				
			}
			else
			{
				fields.add(new StationIDLinkField());
			}
			searchFields.stationIDField = 0;
		}
		
		final HTMLTable table = new HTMLTable(1, 0, 0, fields.size());
		
		for (int i = 0; i < fields.size(); i++)
		{
			// The header is the name, followed by a space and the units when units exist, e.g. "X
			// kg". The long label is set as the cell title.
			final StringBuilder field = new StringBuilder(fields.get(i).getFieldName(user));
			if (fields.get(i).getUnits() != null)
			{
				field.append(' ');
				field.append(fields.get(i).getUnits());
			}
			table.getHeaderRow(0).getCell(i).setValue(field.toString());
			table.getHeaderRow(0).getCell(i).setTitle(fields.get(i).getTitle(user));
		}
		
		// sort according to options.
		
		final PublicationSorter sorter = new PublicationSorter();
		// groupByStationField may be null here when no grouping was requested.
		final Iterable<PublishedAnnualRecord> sortedRecs = sorter.sortByStationProperty(rep.getResult(), groupByStationField);
		StationGroupByRowAdder groupByRowInserter = null;
		
		// init group by row insert mechanism.
		if (groupByStationField != null)
		{
			groupByRowInserter = new StationGroupByRowAdder(groupByStationField, user, null, table);
			groupByRowInserter.options.align = CSS_Constants.left;
		}
		
		if (searchFields.hasRegion)
		{
			attachPrimaryRegions(sortedRecs);
		}
		
		// now add all our values to the table.
		
		boolean toggle = true;
		for (final PublishedAnnualRecord par : sortedRecs)
		{
			if (groupByRowInserter != null)
			{
				// Checked before the row is added, so any group row the adder puts in the table
				// comes before this record's row.
				groupByRowInserter.checkStation(par.getStation());
			}
			final HTMLTableRow row = table.addBodyRow();
			
			row.getCell(searchFields.stationIDField).setStyleClass("tdsubtitle");
			// Rows alternate between tddataon and tddataoff, starting with tddataon.
			row.setStyleClass(toggle ? "tddataon" : "tddataoff");
			toggle = !toggle;
			
			for (int fieldID = 0; fieldID < fields.size(); fieldID++)
			{
				try
				{
					// A field that throws leaves only its own cell unset; the rest of the row is
					// still filled.
					row.getCell(fieldID).setValue(fields.get(fieldID).getValue(par));
				}
				catch (Exception valEx)
				{
					// ignore values that cannot be calculated.
				}
			}
		}
		
		// The loop starts at 1, so column 0 never gets right alignment here.
		for (int fieldID = 1; fieldID < fields.size(); fieldID++)
		{
			if (fields.get(fieldID).alignRight())
			{
				table.columnOperations(fieldID).setTextAlign(CSS_Constants.right);
			}
		}
		
		StatusIcons.applyTableStyling(table, false);
		return table;
	}
	
	private void attachPrimaryRegions(Iterable<PublishedAnnualRecord> sortedRecs)
	{
		// Collects every record's site and attaches primary regions in one call; any failure is
		// ignored and the table is built without them. sortedRecs is iterated here and again by
		// the row loop, so it must allow repeated iteration.
		final StationList stations = new StationList();
		try
		{
			for (PublishedAnnualRecord rec : sortedRecs)
			{
				stations.add(rec.getSite());
			}
			svc.getPs().getPsSitegroup().attachPrimaryRegions(stations);
		}
		catch (Exception e2)
		{
			// errors are ignored
		}
	}
	
	/**
	 * Replaces the five HTML special characters with entities, e.g. a<b becomes a&lt;b; null stays
	 * null.
	 */
	private static String escapeHtml(String s)
	{
		if (s == null)
		{
			return null;
		}
		final StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			final char c = s.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * One table column: a header name, optional units and title, the cell value for a record, and
	 * whether to align right.
	 */
	private abstract class AdHocField
	{
		
		/**
		 * gets field name. Required
		 */
		public abstract String getFieldName(User u);
		
		/**
		 * gets descriptive long label.
		 */
		public abstract String getTitle(User u);
		
		/**
		 * gets all units (included with field names)
		 */
		public String getUnits()
		{
			return null;
		}
		
		/**
		 * gets value; returns null as no value available.
		 */
		public Object getValue(PublishedAnnualRecord par) throws Exception
		{
			return null;
		}
		
		/**
		 * flags when text should be aligned right
		 */
		public abstract boolean alignRight();
	}
	
	/**
	 * A station property column, formatted with the user's unit formatter.
	 */
	private class AdHocStationField extends AdHocField
	{
		
		private FieldNameEnum f;
		private UnitFormatter uf;
		
		public AdHocStationField(FieldNameEnum f, UnitFormatter uf)
		{
			this.f = f;
			this.uf = uf;
		}
		
		@Override
		public String getFieldName(User u)
		{
			return LanguageLabel.getMessage(f.getMessageID(), u);
		}
		
		@Override
		public String getTitle(User u)
		{
			return LanguageLabel.getMessage(f.getLongLabelID(), u);
		}
		
		@Override
		public Object getValue(PublishedAnnualRecord par) throws Exception
		{
			return f.getFormattedValue(par.getStation(), uf);
		}
		
		@Override
		public boolean alignRight()
		{
			return f.numberOrText;
		}
		
		@Override
		public String toString()
		{
			return f.name();
		}
		
	}
	
	private class AdHocPubField extends AdHocField
	{
		
		private String stat;
		private String desc; // description for titles.
		private DataFormatting df;
		private String units;
		
		/**
		 * The description is looked up in order: the custom annual publication definition (which
		 * also supplies units), then the published-areas system code, then the escaped statistic
		 * name. An error at either lookup just moves on to the next source.
		 */
		public AdHocPubField(String stat, DataFormatting df, User u, PsFactory ps)
		{
			this.df = df;
			this.stat = stat;
			
			try
			{
				
				PublishedPropertyDefinition customPubDef = ps.getPsPublications().getCustomAnnualPublications().getDefinition(stat);
				if (customPubDef != null)
				{
					desc = customPubDef.getDescription();
					units = customPubDef.getUnits();
				}
			}
			catch (Exception ppd)
			{
				
			}
			
			try
			{
				if (desc == null)
				{
					desc = ps.getPsCodes().getCode(u, PsCodes.SystemCode.CODE_PUBLISHEDAREAS.getId(), stat).getDescription();
				}
			}
			catch (Exception pubE)
			{
				
			}
			if (desc == null)
			{
				desc = escapeHtml(stat);
			}
		}
		
		@Override
		public String getFieldName(User u)
		{
			return escapeHtml(stat);
		}
		
		@Override
		public String getUnits()
		{
			return units;
		}
		
		@Override
		public String getTitle(User u)
		{
			return desc;
		}
		
		@Override
		public Object getValue(PublishedAnnualRecord par) throws Exception
		{
			// NaN yields null. Statistics whose names start with 'k' are returned as the raw
			// double; all others are formatted with df.
			final double value = par.getOverallValue(stat);
			if (!Double.isNaN(value))
			{
				if (isPercent(stat))
				{
					return value; // percent values are returned unformatted
				}
				else
				{
					return df.format(value);
				}
			}
			return null;
		}
		
		@Override
		public boolean alignRight()
		{
			return true;
		}
		
		private boolean isPercent(String st)
		{
			return st.startsWith("k");
		}
		
	}
	
	/**
	 * A station id column, rendered as a view-station link built from the record's client id; it
	 * has no title.
	 */
	private class StationIDLinkField extends AdHocField
	{
		@Override
		public String getFieldName(User u)
		{
			return LanguageLabel.getMessage(FieldNameEnum.stationId, u);
		}
		
		@Override
		public String getTitle(User u)
		{
			return null;
		}
		
		@Override
		public Object getValue(PublishedAnnualRecord par) throws Exception
		{
			return ViewStationHTMLAnchor.viewStation(par.getClientID());
		}
		
		@Override
		public boolean alignRight()
		{
			return true;
		}
	}
	
	/**
	 * A year column labelled with message 169 that shows each record's year.
	 */
	private class FixedYearField extends AdHocField
	{
		
		@Override
		public String getFieldName(User u)
		{
			return LanguageLabel.getMessage(169, u);
		}
		
		@Override
		public String getTitle(User u)
		{
			return null;
		}
		
		@Override
		public Object getValue(PublishedAnnualRecord par) throws Exception
		{
			return par.getYear();
		}
		
		@Override
		public boolean alignRight()
		{
			return true;
		}
	}
	
}
