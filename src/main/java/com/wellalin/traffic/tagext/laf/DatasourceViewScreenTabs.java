package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.filters.TrafficFileDecoderInfo;
import com.wellalin.traffic.processor.DataSource;
import com.wellalin.traffic.processor.DataSourceProperties;
import com.wellalin.traffic.tagext.LanguageLabel;

import java.io.Writer;
import java.util.ArrayList;

/**
 * Build tabs for the view screen of datasource.
 * Facilitates button-like or hypertext-like customization
 */
public class DatasourceViewScreenTabs {

	/**
	 * Actual behavior of each tab. Determines if each tab will show a normal, an enabled-like
	 * disabled in-code hypertext tab or an invisible tab that wont show up at all.
	 * Example: not all decoders can store metadata
	 */
	public enum DatasourceViewScreenTabActiveStatus {
		/** The tab is not shown at all */ 
		invisible,
		/** The tab will not show a link */
		disabled, 
		/**The tab will show an enabled link */
		enabled
	}
	
	/**
	 * Valid options of the tabs
	 */
	public static class DatasourceViewScreenTabsOptions extends WidgetOptions
	{
		/**
		 * Default DOM id; print() copies it onto the tabbed widget, so change it before printing.
		 */
		private DatasourceViewScreenTabsOptions(User u) {
			super(u);
			this.domID = "dsViewScreenTabs";
		}

		/** The tab layout can be changed by specifying horizontal positions (true)
		 * or vertical positions (false). 
		 */
		public boolean horizontal_or_vertical = true;

		/** <b>TAB 1:</b>The properties tab can be a hypertext tab if you want<br/> 
		 * Shows a TAB with the properties of the datasource 
		 */
		public DatasourceViewScreenTabActiveStatus tab_properties = DatasourceViewScreenTabActiveStatus.enabled;
		
		/** <b>TAB 2:</b>Traffic data - Non loaded file list of the datasource (survey data only) */
		public DatasourceViewScreenTabActiveStatus tab_files_notloaded = DatasourceViewScreenTabActiveStatus.enabled;

		/** <b>TAB 3:</b> Traffic data - Loaded file list of the datasource  */
		public DatasourceViewScreenTabActiveStatus tab_files_loaded = DatasourceViewScreenTabActiveStatus.enabled;
				
		/**<b>TAB: </b> File summary for a datasource */
		public DatasourceViewScreenTabActiveStatus tab_summaries = DatasourceViewScreenTabActiveStatus.enabled;
		
		/**<b>TAB:</b> Survey/Data Analysis tab*/
		public DatasourceViewScreenTabActiveStatus tab_analysis = DatasourceViewScreenTabActiveStatus.enabled;
		
		/**<b>TAB:</b> Survey Project tab */
		public DatasourceViewScreenTabActiveStatus tab_survey_project = DatasourceViewScreenTabActiveStatus.enabled;

		/**<b>TAB:</b> Stations tab */
		public DatasourceViewScreenTabActiveStatus tab_stations = DatasourceViewScreenTabActiveStatus.enabled;

		/**<b>TAB:</b> Short term survey map tab - only for survey data */
		public DatasourceViewScreenTabActiveStatus tab_map = DatasourceViewScreenTabActiveStatus.enabled;

		/**<b>TAB:</b> Metadata combined for all loaded and non loaded data tab */
		public DatasourceViewScreenTabActiveStatus tab_metadata_all = DatasourceViewScreenTabActiveStatus.enabled;
		
		/**<b>TAB:</b> Metadata only for the not loaded data tab */
		public DatasourceViewScreenTabActiveStatus tab_metadata_notloaded = DatasourceViewScreenTabActiveStatus.enabled;

		/**<b>TAB:</b> Display All files in a raw manner from a tab - without filters
		 * Invisible by default */
		public DatasourceViewScreenTabActiveStatus tab_all_files = DatasourceViewScreenTabActiveStatus.invisible;

		/**<b>TAB:</b> Display contents of the file - graphical output */
		public DatasourceViewScreenTabActiveStatus tab_content = DatasourceViewScreenTabActiveStatus.enabled;

		
	}
	
	/**
	 * Callers adjust these public options after construction and before print(); toWidget reads
	 * them at print time.
	 */
	public final DatasourceViewScreenTabsOptions options;
	private final ArrayList<HTMLAnchor> customLinks = new ArrayList<HTMLAnchor>();
	private final WimnetServiceImpl service;
	private final Writer out;
	
	/** Creates the tabs with default options, printed to the given writer */
	public DatasourceViewScreenTabs(Writer jspWriter, User u)
	{
		this.options = new DatasourceViewScreenTabsOptions(u);
		service = WimnetWebHelper.getWimnetService();
		out = jspWriter;
	}
	
	
	/**
	 * 	Print the tabbed pages
	 * @param	ds Corresponding datasource
	 */
	public void print(DataSource ds) throws Exception {
		if (ds == null)
			return;
		
		// The decoder lookup may yield null; the metadata tabs later check for null before using
		// it.
		TrafficFileDecoderInfo decoderInfo = service.getFileReaders().getLicensed(ds.getProps().getDecoder());
		
		// Show the alltraffic data for Release 6.x
		if (service.getCompatibility().isRelease6_JSP()) {
			// This overwrites the public option and keeps the change for later calls, so on
			// Release 6 JSPs the raw-files tab shows even if the caller set it to invisible.
			options.tab_all_files = DatasourceViewScreenTabActiveStatus.enabled;
		}
		
		// The properties passed on are always the datasource's own props.
		print(ds,ds.getProps(),decoderInfo);
	}
	
	/**
	 * Add a in-action custom link to the tabs on the control 
	 * @param title Title of it
	 * @param onClick Custom action
	 */
	public void addCustomLink(String title, String onClick) {
		// The onClick text is placed after a "javascript:" href prefix, and title becomes the link
		// text. Custom links are always added as enabled, whatever the options say.
		HTMLAnchor anchor = new HTMLAnchor("javascript:" + onClick, title);
		this.customLinks.add(anchor);
	}
	
	/**
	 * Basic action 
	 * @param ds
	 * @param decoderInfo
	 * @throws Exception
	 */
	public void print(DataSource ds, DataSourceProperties dsProps, TrafficFileDecoderInfo decoderInfo) throws Exception {
	
		TabbedPagesWidget tpw = toWidget(ds,dsProps,decoderInfo);
		// Layout and DOM id are always copied onto the widget.
		tpw.options.horizontal_or_vertical = this.options.horizontal_or_vertical;
		tpw.options.domID = this.options.domID;
		
		// The style class is copied only when set, so a null keeps the widget's own default.
		if (this.options.styleClass != null) {
			tpw.options.styleClass = this.options.styleClass;
		}
		tpw.print(out);
	}

	/**
	 * Builds the tabbed pages widget for the datasource
	 * @return
	 */
	private TabbedPagesWidget toWidget(DataSource ds, DataSourceProperties dsProps, TrafficFileDecoderInfo decoderInfo) throws Exception {
		final String DS_NAME = dsProps.getName();
		
		TabbedPagesWidget tpw = TabbedPagesWidget.createSimple();
		
		// THE FIRST TAB IS ALWAYS THE NAME OF THE DS - to be overriden
		tpw.addTab("Datasource");
		
		// A null datasource gives counts of 0 instead of failing here.
		int filesLoaded = ds != null ? ds.getStatsSummary().getTotalLoaded() : 0;
		int filesNotLoaded = ds != null ? ds.getStatsSummary().getTotalNotLoaded() : 0;

		// TAB1 : Properties
		addLinkTab(tpw,options.tab_properties, ViewStationHTMLAnchor.viewDatasource(DS_NAME, options.getMessage(162)));
		
		
		// Show the summaries for the datasource
		if (!dsProps.isSurveyData()) {	
			// Non-survey datasources get a single summary tab. Survey datasources get the
			// not-loaded and loaded file tabs instead, with the count in the label, e.g. "Not
			// Loaded : 12".
			addLinkTab(tpw, options.tab_summaries,ViewStationHTMLAnchor.viewDSFilesSummary(DS_NAME,options.getMessage(2151)));
		}
		else {
			// TAB2 : Not Loaded files
			addLinkTab(tpw, options.tab_files_notloaded, ViewStationHTMLAnchor.viewDSFiles(DS_NAME, false, true, true,options.getMessage(1376) + " : " + filesNotLoaded));
			// TAB3 : Loaded files
			addLinkTab(tpw, options.tab_files_loaded, ViewStationHTMLAnchor.viewDSFiles(DS_NAME, true, false, false,options.getMessage(1377) + " : " + filesLoaded));
		}
		
		// TAB4 : LAB IDS SHOWING CONTENT
		addLinkTab(tpw, options.tab_content, ViewStationHTMLAnchor.viewDSFilesImages(DS_NAME, options.getMessage(2186)));
				
		// -- survey data
		if (service.getLicense().hasSurveys()) {

			// The project, analysis and map tabs need both the survey licence and a survey
			// datasource. The stations tab needs only the licence.
			if (dsProps.isSurveyData()) {
				// TAB : SURVEY PROJECT
				HTMLAnchor projectLink = ViewStationHTMLAnchor.viewSurveysForProject(ds.getProps().getSurveyProject(), ds.getName());
				projectLink.setText(options.getMessage(2215));
				addLinkTab(tpw, options.tab_survey_project, projectLink);
			
				// TAB : Data Analysis
				addLinkTab(tpw, options.tab_analysis, options.getMessage(1100), ViewStationHTMLAnchor.viewDSAnalysis(DS_NAME,null).getHref());
			
				// TAB : Short-term survey map
				HTMLAnchor mapLink = ViewStationHTMLAnchor.viewTrafficMapShortTermSurvey(DS_NAME,true);
				mapLink.setText(options.getMessage(1625));				
				addLinkTab(tpw, options.tab_map, mapLink); 
			} // end-if survey
			
			// TAB : Station list tab
			addLinkTab(tpw,options.tab_stations, options.getMessage(391), ViewStationHTMLAnchor.viewDSFilesStations(DS_NAME,null).getHref());
		}
				
		// TAB : Metadata tabs if the decoder can extract tabular metadata
		if (decoderInfo != null && decoderInfo.canExtractTabularMetaData) {
			
			// ALL METADATA - key by station id
			String labelAll = options.getMessage(1047);  // All
				
			// true lists all metadata and false only the not-loaded metadata. Both are keyed by
			// station id and rendered as html.
			HTMLAnchor allMetadataLink = ViewStationHTMLAnchor.viewDSMetaData(DS_NAME, "html", "bystationid", true,LanguageLabel.getMessage(1622, options.user, labelAll));
			addLinkTab(tpw, options.tab_metadata_all, allMetadataLink);

			//'Not loaded metadata (key by station id)'
			String labelNotLoaded = options.getMessage(1376);  // Not Loaded			
			HTMLAnchor notLoadedMetadataLink = ViewStationHTMLAnchor.viewDSMetaData(DS_NAME, "html", "bystationid", false, LanguageLabel.getMessage(1622, options.user, labelNotLoaded));
			addLinkTab(tpw, options.tab_metadata_notloaded, notLoadedMetadataLink);

		} // metadata
		
		// All raw files tab
		HTMLAnchor allFilesLink = ViewStationHTMLAnchor.viewDSAllRawFiles(DS_NAME, options.getMessage(2061));
		addLinkTab(tpw,options.tab_all_files, allFilesLink);
					
		// Add the custom links at the very end of the carousel
		for (HTMLAnchor cl : customLinks) {
			// Custom links go last, after every built-in tab, in the order they were added.
			addLinkTab(tpw,DatasourceViewScreenTabActiveStatus.enabled, cl);
		}
		
		return tpw;
	}
	
	/**
	 * Add a (html) link tab to the widget
	 * @param tpw Widget
	 * @param status Status (invisible, enabled, disabled)
	 * @param anchor Link
	 */
	private void addLinkTab(TabbedPagesWidget tpw, DatasourceViewScreenTabActiveStatus status, HTMLAnchor anchor) {
		// status must not be null, since a switch on a null enum throws NullPointerException. For
		// disabled, the href of the passed anchor itself is cleared, so the anchor is changed.
		switch (status) {
		case invisible:
			return;
		case disabled:
			anchor.setHref(null);
			tpw.addLinkTab(anchor);
			return;
		case enabled:
			tpw.addLinkTab(anchor);
			return;
		}
	}

	/**
	 * Add a (html) link tab to the widget
	 * @param tpw Widget
	 * @param status Status (invisible, enabled, disabled)
	 * @param label, href
	 */
	private void addLinkTab(TabbedPagesWidget tpw, DatasourceViewScreenTabActiveStatus status, Object label, String href) {
		// Same rules as the anchor overload: a disabled tab keeps its label but gets a null href.
		switch (status) {
		case invisible:
			return;
		case disabled:
			tpw.addLinkTab(label,null);
			return;
		case enabled:
			tpw.addLinkTab(label,href);
			return;
		}
		
	}

	/** Known tabs on the list */
	public enum TabToShow {
		stations, summaries, files, metadata, images
	}
	
}
