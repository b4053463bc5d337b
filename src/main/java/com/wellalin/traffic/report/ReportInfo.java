/*
 * Describes a report to the rest of the program: its id and version, the ids for its name and
 * description, which request types it accepts, and whether stations can be combined. It also holds
 * the standard form inputs it needs, its rendering options and its parameter list. Accepted
 * request types are kept in a three-slot boolean array indexed by the ReportRequest type
 * constants. The short constructor and createForPubs both delegate to the full constructor.
 */
package com.wellalin.traffic.report;

import com.wellalin.traffic.Configuration_ProgramOptions;
import com.wellalin.traffic.common.NameDescriptionInterface;

import java.util.ArrayList;
import java.util.List;

public class ReportInfo
{

	public String id;
	private String version;
	public int nameid, descriptionid;
	/**
	 * Only asXML and canPrint are set by the constructors. The other flags stay false unless a
	 * caller sets them.
	 */
	public final ReportRenderingOptions renderingOptions = new ReportRenderingOptions();
	// rendering options


	public class ReportStandardParameters
	{
		public boolean needsClassChooser;
		public boolean classChooserUseNonCV;
		public boolean needsTagFilter;
		public boolean needsDates;
		public boolean needsTimefilter;
		public boolean needsPubYear;
		public int PubYearLabel = 169;
		/**
		 * Replaces the year label value and presets the selected year. PubYearDefault stays 0
		 * until this is called or it is set directly.
		 */
		public void setYearAsFromYear(int selectedYear)
		{
			this.PubYearLabel = 278;
			this.PubYearDefault = selectedYear;
		}

		public int PubYearDefault = 0;
		public boolean needsPubNormalstatus;
		public boolean needsPubBands;

		public boolean needsPubGroupByStationProp = false;
		public boolean needsPubAnnualStatistic = false;
		public boolean needsDayOfWeek = false;
		public boolean needsWeekdaysOrAllDays = false;

		public int stationGroupSelectDefault = 0;
		public boolean stationGroupSelectAllStations = false;

		public Configuration_ProgramOptions.StandardTimeFilterEnum timeFilterSelectDefault = null;
	}

	private final ReportStandardParameters standardParams = new ReportStandardParameters();

	private boolean needsReportButton;

	public static ReportInfo createForPubs(String id, String version, boolean needsPubYear,
			boolean needsPubNormalstatus, boolean needsPubBands, boolean needsPubGroupByStationProp, int nameid,
			int descriptionid)
	{
		// Publication reports accept only site-group requests, need the report button and can
		// print. All other flags are false.
		ReportInfo result = new ReportInfo(id, version, null, false, false, false, true, false, true, false, false,
				false, false, false, false, true, nameid, descriptionid);
		result.getStandardParameters().needsPubYear = needsPubYear;
		result.getStandardParameters().needsPubNormalstatus = needsPubNormalstatus;
		result.getStandardParameters().needsPubBands = needsPubBands;
		result.getStandardParameters().needsPubGroupByStationProp = needsPubGroupByStationProp;
		return result;

	}

	public ReportInfo(String id, String version, boolean canReportNonSite, boolean canReportOneSite,
			boolean canReportSiteGroup, boolean canCombineChannels, boolean needsReportButton, boolean needsDates,
			boolean needsTimefilter, boolean needsStoretemplate, int nameid, int descriptionid)
	{
		// Not XML and printable, with no class chooser, non-CV chooser option or tag filter.
		this(id, version, null, false, canReportNonSite, canReportOneSite, canReportSiteGroup, canCombineChannels,
				needsReportButton, needsDates, needsTimefilter, false, false, false, needsStoretemplate, true, nameid,
				descriptionid);

	}

	public ReportInfo(String id, String version, NameDescriptionInterface[] params, boolean isXML,
			boolean canReportNonSite, boolean canReportOneSite, boolean canReportSiteGroup, boolean canCombineChannels,
			boolean needsReportButton, boolean needsDates, boolean needsTimefilter, boolean needsClassChooser,
			boolean classChooserUseNonCV, boolean needsTagFilter, boolean needsStoretemplate, boolean canPrint,
			int nameid, int descriptionid)
	{
		this.id = id;
		// A null version becomes "n/a", so the version stamped into results is never null.
		this.version = version == null ? "n/a" : version;
		this.renderingOptions.asXML = isXML;
		this.nameid = nameid;
		this.descriptionid = descriptionid;
		// Each request type constant indexes the three-slot array, so the constants must lie in
		// 0..2.
		this.reportOperatesOn[ReportRequest.TYPE_NONSITES] = canReportNonSite;
		this.reportOperatesOn[ReportRequest.TYPE_SITEGROUP] = canReportSiteGroup;
		this.reportOperatesOn[ReportRequest.TYPE_ONESITE] = canReportOneSite;
		this.canCombineChannels = canCombineChannels;
		this.needsReportButton = needsReportButton;
		standardParams.needsDates = needsDates;
		standardParams.needsTimefilter = needsTimefilter;
		standardParams.needsClassChooser = needsClassChooser;
		standardParams.classChooserUseNonCV = classChooserUseNonCV;
		standardParams.needsTagFilter = needsTagFilter;
		this.needsStoretemplate = needsStoretemplate;
		this.renderingOptions.canPrint = canPrint;
		// Constructor parameters come first. addParameters appends after them.
		if (params != null)
		{
			for (NameDescriptionInterface ndi : params)
				this.params.add(ndi);

		}

	}

	public String getId()
	{
		return this.id;
	}

	public String getVersion()
	{
		return this.version;
	}

	public int getName()
	{
		return this.nameid;
	}

	public boolean isXML()
	{
		return this.renderingOptions.asXML;
	}

	public int getDescription()
	{
		return this.descriptionid;
	}

	public boolean needsReportbutton()
	{
		return this.needsReportButton;
	}

	public ReportStandardParameters getStandardParameters()
	{
		return this.standardParams;
	}

	private boolean needsStoretemplate;

	public boolean canTemplate()
	{
		return needsStoretemplate;
	}

	// indexed by request type
	private boolean[] reportOperatesOn = new boolean[3]; // site, sitegroup, none

	public boolean canReportSite()
	{
		return reportOperatesOn[ReportRequest.TYPE_ONESITE];
	}

	public boolean canReportSiteGroup()
	{
		return this.reportOperatesOn[ReportRequest.TYPE_SITEGROUP];
	}

	public boolean canReportNoSites()
	{
		return this.reportOperatesOn[ReportRequest.TYPE_NONSITES];
	}

	private boolean canCombineChannels;

	public boolean canCombineChannels()
	{
		return this.canCombineChannels;
	}

	public boolean canPrint()
	{
		return this.renderingOptions.canPrint;
	}

	private final ArrayList<NameDescriptionInterface> params = new ArrayList<NameDescriptionInterface>();

	/**
	 * Returns the live list, so changes by callers affect this report.
	 */
	public List<NameDescriptionInterface> getParameters()
	{
		return this.params;
	}

	/**
	 * Wraps each value in a ReportParam that has only its id set.
	 */
	public void addParameters(Object... values)
	{
		for (int i = 0; i < values.length; i++)
			this.params.add(new ReportParam(values[i]));
	}

	/**
	 * Parameter whose id can be any object. getId converts it with toString, so a null id throws
	 * NullPointerException.
	 */
	public static class ReportParam implements NameDescriptionInterface
	{
		public Object id;
		public String description;
		public String format;
		public boolean isRequired;

		public ReportParam(Object name)
		{
			this.id = name;
		}

		public ReportParam(Object name, String desc)
		{
			this.id = name;
			this.description = desc;
		}

		public String getId()
		{
			return id.toString();
		}

		public String getDescription()
		{
			return description;
		}

		public String getFormat()
		{
			return format;
		}

		public boolean isRequired()
		{
			return true;
		}
		/**
		 * Builds one ReportParam per value, e.g. createArray("from", "to") gives two params whose
		 * description and format are null.
		 */
		public static ReportParam[] createArray(Object...param)
		{
			ReportParam[] result = new ReportParam[param.length];
			for(int i=0;i<param.length;i++) result[i]=new ReportParam(param[i]);
			return result;
		}
	}
}
