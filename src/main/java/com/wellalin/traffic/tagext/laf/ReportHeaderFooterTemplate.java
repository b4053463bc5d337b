/*
 * Builds the HTML header and footer lines for a report from template files kept under a template
 * root directory. The constructor gathers the report data into a context and resolves a file for
 * each of four slots (HTML and Excel header and footer). It looks first in a per-user reference
 * file, then in a "_default" reference file, then falls back to fixed file names, and parses the
 * two HTML templates with TaggedFile. While parsing, each tag goes to a listener that picks a
 * TemplateVariableSet by the tag's set name and returns the text that replaces the tag. That text
 * comes from user preferences, program options, branding, the report's station, station groups or
 * report details.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.HTMLObject;
import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.traffic.CoBranding;
import com.wellalin.traffic.Configuration_ProgramOptions;
import com.wellalin.traffic.TrafficCameraView;
import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.UserPreferences;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.actions._UpdateOptions;
import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.MessageLabel;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.NameDescriptionInterfaceImpl;
import com.wellalin.traffic.common.OrganizationProperty;
import com.wellalin.traffic.common.RegionalHierarchy;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationFieldEnum;
import com.wellalin.traffic.common.StationGroupCategory;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TurningMovementIntersection;
import com.wellalin.traffic.tagext.LanguageLabel;
import com.wellalin.traffic.tagext.laf.TaggedFile.TagData;
import com.wellalin.traffic.thirdparty.google.GoogleStaticMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ReportHeaderFooterTemplate {

	/**
	 * Fallback file names, resolved against rtDir, used for any slot that no reference file filled
	 * with an existing file.
	 */
	public static final String DEFAULT_HTML_HEADER_TEMPLATE = "header.html";
	public static final String DEFAULT_HTML_FOOTER_TEMPLATE = "footer.html";
	public static final String DEFAULT_EXCEL_HEADER_TEMPLATE = "header.xlsx";
	public static final String DEFAULT_EXCEL_FOOTER_TEMPLATE = "footer.xlsx";
	
	/**
	 * Filled once by locateTemplateOrigin during construction; it records the chosen file and,
	 * when a reference file supplied it, where it came from.
	 */
	private final TemplateOriginData originData = new TemplateOriginData();
	
	/**
	 * Parsed header lines. This is an empty list, never null, when no header template file exists.
	 */
	private final List<String> headerHTMLData;
	private final List<String> footerHTMLData;
	
	private File rtDir;
	
	private ReportHeaderTemplateContext context;
	
	/**
	 * The context must be built first, because template lookup needs its report id and user name
	 * and the tag listeners read from it while the templates are parsed.
	 */
	public ReportHeaderFooterTemplate(ReportHeaderFooterWidget.ReportHeaderFooterData data, File _rtDir, Configuration_ProgramOptions conf)
			throws Exception {
		this.rtDir = _rtDir;
		
		context = new ReportHeaderTemplateContext(data, conf);
		
		locateTemplateOrigin(context.getReportID(), context.getUser().getName(), originData);
		
		// exists() also rejects directories, so a slot resolved to a missing path or a folder
		// produces no header rather than a parse error.
		if (originData.headerHTML.exists()) {
			headerHTMLData = TaggedFile.parseTemplate(originData.headerHTML.templateFile, new TagListenerImpl(context));
		} else
			headerHTMLData = new ArrayList<>();
		
		if (originData.footerHTML.exists()) {
			footerHTMLData = TaggedFile.parseTemplate(originData.footerHTML.templateFile, new TagListenerImpl(context));
		} else
			footerHTMLData = new ArrayList<>();				
	}
	
	public List<String> getHTMLHeader() {
		return headerHTMLData;
	}
	
	public List<String> getHTMLFooter() {
		return footerHTMLData;
	}
	
	/**
	 * Lookup order sets priority: rtDir/<user name>/<report id> first, then rtDir/_default/<report
	 * id>. Later steps only fill slots that do not yet point at an existing file, so a user's
	 * entry overrides the report default, and both override the fixed names.
	 */
	private void locateTemplateOrigin(String reportID, String userName, TemplateOriginData result) throws IOException {
		File f = new File(new File(rtDir, userName), reportID);
		if (f.exists())
			getTemplateFilesFromReference(f, result, TemplateOrigin.userreport);
		
		f = new File(new File(rtDir, "_default"), reportID);
		if (f.exists())
			getTemplateFilesFromReference(f, result, TemplateOrigin.reportdefault);
		
		// Fallback paths are assigned without checking that they exist and without setting origin,
		// so the constructor's exists() test still decides whether anything is parsed.
		if (!result.headerHTML.exists())
			result.headerHTML.templateFile = new File(rtDir, DEFAULT_HTML_HEADER_TEMPLATE);
		if (!result.footerHTML.exists())
			result.footerHTML.templateFile = new File(rtDir, DEFAULT_HTML_FOOTER_TEMPLATE);
		if (!result.headerExcel.exists())
			result.headerExcel.templateFile = new File(rtDir, DEFAULT_EXCEL_HEADER_TEMPLATE);
		if (!result.footerExcel.exists())
			result.footerExcel.templateFile = new File(rtDir, DEFAULT_EXCEL_FOOTER_TEMPLATE);
	}
	
	/**
	 * A reference file lists template paths relative to rtDir, one per line, in the order HTML
	 * header, HTML footer, Excel header, Excel footer. For example, a two-line file sets only the
	 * two HTML slots, because readLine returns null past the end and null entries are skipped.
	 */
	private void getTemplateFilesFromReference(File reference, TemplateOriginData data, TemplateOrigin originIfFound) throws IOException {
		 String[] fileRefs = new String[4];
		 
		 BufferedReader br = new BufferedReader(new FileReader(reference));
		 try {
			 fileRefs[0]  = br.readLine();
			 // A read failure on lines two to four is swallowed, which leaves those entries null.
			 // A failure on the first line propagates to the caller.
			 try {
				 fileRefs[1] = br.readLine();
				 fileRefs[2] = br.readLine();
				 fileRefs[3] = br.readLine();
			 } catch (Exception ex) {
			 }
		 } finally {
			 br.close();
		 }
		 
		 // A slot is only overwritten when its current file is missing. A reference that names a
		 // nonexistent file therefore still lets the next lookup step or the fixed fallback take
		 // that slot.
		 if (!data.headerHTML.exists() && fileRefs[0] != null) {
			 data.headerHTML.templateFile = new File(rtDir, fileRefs[0]);
			 data.headerHTML.origin = originIfFound;
		 }
		 if (!data.footerHTML.exists() && fileRefs[1] != null) {
			 data.footerHTML.templateFile = new File(rtDir, fileRefs[1]);
			 data.footerHTML.origin = originIfFound;
		 }
		 if (!data.headerExcel.exists() && fileRefs[2] != null) {
			 data.headerExcel.templateFile = new File(rtDir, fileRefs[2]);
			 data.headerExcel.origin = originIfFound;
		 }
		 if (!data.footerExcel.exists() && fileRefs[3] != null) {
			 data.footerExcel.templateFile = new File(rtDir, fileRefs[3]);
			 data.footerExcel.origin = originIfFound;
		 }
	}
	
	enum TemplateOrigin {
		userreport, reportdefault, systemdefault
	}
	
	/**
	 * One slot's resolved template file plus the origin recorded when a reference file supplied
	 * it. Origin stays null for fixed fallbacks.
	 */
	class TemplateOriginDataItem {
		public TemplateOrigin origin;
		
		private File templateFile;
		
		/**
		 * True only for a non-null path naming an existing regular file.
		 */
		public boolean exists() {
			return this.templateFile != null && templateFile.exists() && templateFile.isFile();
		}
	};
	
	class TemplateOriginData {
		final TemplateOriginDataItem headerHTML = new TemplateOriginDataItem();
		final TemplateOriginDataItem footerHTML = new TemplateOriginDataItem();
		final TemplateOriginDataItem headerExcel= new TemplateOriginDataItem();
		final TemplateOriginDataItem footerExcel= new TemplateOriginDataItem();
	}
	
	private static class TagListenerImpl implements TaggedFile.TagListener {
		private ReportHeaderTemplateContext cont;
	
		private TagListenerImpl(ReportHeaderTemplateContext ct) {
			cont = ct;
		}
		/**
		 * The tag's set name must match a TemplateVariableSet constant exactly, otherwise
		 * Enum.valueOf throws IllegalArgumentException and the parse fails.
		 */
		public Object onTag(TagData tagData) throws Exception {
			TemplateVariableSet set = TemplateVariableSet.valueOf(tagData.set);
			return set.get(tagData, cont);
		}
	}
	
	/**
	 * Each constant turns a tag's variable name, and optionally its extra data, into replacement
	 * text. getOptions and getOptionLabels return the selectable variables, or null where a set
	 * lists none.
	 */
	public enum TemplateVariableSet implements NameDescriptionInterface {
		us("User profile") {
			public String get(TaggedFile.TagData tagData, ReportHeaderTemplateContext context) throws Exception {
				// The variable must name a UserPreferencesFieldEnum constant; it is read from the
				// report's user.
				return UserPreferences.UserPreferencesFieldEnum.valueOf(tagData.variable).get(context.reportData.user);
			}
			
			@Override
			public NameDescriptionInterface[] getOptions() {
				UserPreferences.UserPreferencesFieldEnum[] fields = UserPreferences.UserPreferencesFieldEnum.values();
				NameDescriptionInterface[] result = new NameDescriptionInterface[fields.length];
				for (int i = 0; i < fields.length; i++) {
					result[i] = new NameDescriptionInterfaceImpl(fields[i].name(),
							fields[i].name());
				}
				return result;
			}
		},
		po("Program options") {
			public String get(TagData tagData, ReportHeaderTemplateContext context) throws Exception{
				// Only state and pres_repdisc are resolved. Any other program option returns the
				// variable name itself as the text.
				_UpdateOptions.TSProgramOption option =_UpdateOptions.TSProgramOption.valueOf(tagData.variable);
				switch(option) {
				case state:
					return context.programOptions.getState();
				case pres_repdisc:
					return context.programOptions.getPresentationOptions().getReportDisclosure();
				default: return tagData.variable;
				}
			}
		},
		cb("Organizational Branding") {
			public String get(TaggedFile.TagData tagData, ReportHeaderTemplateContext context) {
				OrganizationProperty prop = OrganizationProperty.valueOf(tagData.variable);
				return prop.getAsString(context.organization);
			}
			
			public NameDescriptionInterface[] getOptions() {
				return OrganizationProperty.values();
			}
		},
		sc("Station context") {
			private StationFieldFormatting formatting = new StationFieldFormatting();
			// A variable is first tried as a StationLinks name, which yields an HTML fragment.
			// Otherwise it must be a StationFieldEnum field, formatted with the report user's
			// UnitFormatter.
			public String get(TaggedFile.TagData tagData, ReportHeaderTemplateContext context) throws Exception {
				StationLinks sl = null;
				try {
					sl = StationLinks.valueOf(tagData.variable);
				} catch (Exception ex) {
				}
				if (sl != null)
					return sl.getHTMLString(context.getStation(), context.getUser());

				StationFieldEnum field = StationFieldEnum.valueOf(tagData.variable);
				String result = field.getFormattedValue(context.getStation(), context.uf);
				// Extra data is treated as a numeric format id and only applied to a non-null
				// value, so an empty field is never reformatted.
				if (result != null && tagData.extraData != null) {
					return formatting.format(field, result, tagData.getExtraDataAsInt(), context);
				} else return result;
			}
			
			@Override
			public MessageLabel[] getOptionLabels() {
				return StationFieldEnum.values();
			}
		},
		gp("Station group") {
			@Override
			public String get(TagData tagData, ReportHeaderTemplateContext context) throws Exception {
				return StationGroupPropertyEnum.valueOf(tagData.variable).get(tagData, context);
			}
			
			@Override
			public NameDescriptionInterface[] getOptions() {
				return StationGroupPropertyEnum.values();
			}
		},
		rp("Report information") {
			@Override
			public String get(TagData tagData, ReportHeaderTemplateContext context) throws Exception {
				return TemplateVariableSet_ReportInfo.valueOf(tagData.variable).get(tagData, context);
			}
			
			@Override
			public NameDescriptionInterface[] getOptions() {
				return TemplateVariableSet_ReportInfo.values();
			}
		},
		rt("Report template") {
			@Override
			public String get(TagData tagData, ReportHeaderTemplateContext context) throws Exception {
				// Echoes the variable name unchanged, so the tag is replaced by its own variable
				// text.
				return tagData.variable;
			}
		};
		

		private final String desc;
		
		TemplateVariableSet(String description) {
			desc = description;
		}
		
		@Override
		public String getId() {
			return this.name();
		}
		
		@Override
		public String getDescription() {
			return this.desc;
		}
		
		public abstract String get(TaggedFile.TagData tagData, ReportHeaderTemplateContext context) throws Exception;
		
		/**
		 * Default for sets without a selectable list; us, cb, gp and rp override it.
		 */
		public NameDescriptionInterface[] getOptions() {
			return null;
		}
		
		public MessageLabel[] getOptionLabels() {
			return null;
		}
	}
	
	public static class StationFieldFormatting {
		/**
		 * For RFC, the value is parsed as an integer road class. Ids 1 to 5 then return its
		 * description, public id, short or long extended description, or category. For
		 * directionality, the value is parsed with Compass.fromString. Other fields are returned
		 * as given.
		 */
		public String format(StationFieldEnum field, String value, int formatID, ReportHeaderTemplateContext context) {
			switch(field) {
			case RFC:
				switch(formatID) {
				case 0: return value;
				case 1: return context.reportData.rfcs.getRoadClass(Integer.parseInt(value)).getDescription();
				case 2: return context.reportData.rfcs.getRoadClass(Integer.parseInt(value)).getPublicId();
				case 3: return context.reportData.rfcs.getRoadClass(Integer.parseInt(value)).getExtendedDescription(false);
				case 4: return context.reportData.rfcs.getRoadClass(Integer.parseInt(value)).getExtendedDescription(true);
				case 5: return context.reportData.rfcs.getRoadClass(Integer.parseInt(value)).getCategory();
				default: break;
				}
			case directionality:
				break;
			default: return value;
			}
			
			switch(formatID) {
			case 0:
				return value;
			case 1: 
			{
				Compass c = Compass.fromString(value); 
				return c.toString();
			}
			case 2: 
			{
				Compass c = Compass.fromString(value); 
				// The localized label id is 763 plus the compass code minus one, so a direction
				// with code 3 reads message 765.
				return LanguageLabel.getMessage(763 + c.code() - 1, context.getUser());
			}
			}
			return value;
		}
	}
	
	/**
	 * Station variables that render markup or an image reference instead of a plain field value.
	 */
	public enum StationLinks {
		mapimgurl {
			@Override
			public String getHTMLString(TrafficMonitoringStation station, User user)
					throws Exception {
				double[] ll = station.getLatLng();
				// Builds a 100 by 60 static map at zoom 12 centred on the station, with a tiny red
				// marker on it; getLatLng is read as latitude then longitude.
				GoogleStaticMap map = new GoogleStaticMap(ll[0], ll[1]);
				map.height = 60;
				map.width = 100;
				map.zoom  = 12;
				map.addMarker(ll[0], ll[1], "red", GoogleStaticMap.StaticMapMarkerSize.tiny);
				return map.toString();
			}
		},
		layoutimg {
			@Override
			public String getHTMLString(TrafficMonitoringStation station, User user)
					throws Exception {
				TurningMovementIntersection intersection = new TurningMovementIntersection(station);
				intersection.setShowInfo();
				TurningMovementDiagramFactory.TurningMovementDiagram diag = TurningMovementDiagramFactory.create();
				// The diagram side is fixed at 100 pixels so it fits in a report header.
				diag.getOptions().sideLengthPx = 100;
				HTMLObject result = diag.toObject(intersection); 
				return (HTMLRenderer.toString(result));
			}
		},
		cameraimg {
			@Override
			public String getHTMLString(TrafficMonitoringStation station, User user)
					throws Exception {
				// The camera is looked up for both the station and the user, then rendered through
				// CameraListTable's image view.
				TrafficCameraView cam = WimnetWebHelper. getWimnetService().getApplicationCustomizationFactory().getCameraNetwork().getCamera(station, user);
				CameraListTable clt = new CameraListTable();
				HTMLObject obj = clt.showImage(cam);
				return HTMLRenderer.toString(obj);
			}
		},
		regionimgurl {
			@Override
			public String getHTMLString(TrafficMonitoringStation station,
					User user) throws Exception {
				RegionalHierarchy hier = WimnetWebHelper. getWimnetService().getApplicationCustomizationFactory().getRegionalHierarchy();
				// Uses the thumbnail of the station's primary region as named by the station.
				RegionalHierarchy.RegionDefinition def = hier.getPrimaryRegion(station.getPrimaryRegionName());
				return hier.getThumbnailImg(def);
			}
			
		};	
		
		public abstract String getHTMLString(TrafficMonitoringStation station, User user) throws Exception;
	}
	
	/**
	 * Each constant reads the first group of its category among the groups defined for the year in
	 * which the report period starts, then returns one of its fields chosen by the tag's extra
	 * data.
	 */
	public enum StationGroupPropertyEnum implements NameDescriptionInterface {
		pattn(StationGroupCategory.pattn.getDescription()) {
			@Override
			public String get(TaggedFile.TagData tagData, ReportHeaderTemplateContext context) {
				int year = TimeUtils.getYear(context.reportData.reportFromTime);
				SiteGroup grp = context.reportData.allGroups.getByYear(year).getCategory(StationGroupCategory.pattn).getGroup(0);
				return getField(grp, tagData.getExtraDataAsInt());
			}
		},
		patta(StationGroupCategory.patta.getDescription()) {
			public String get(TaggedFile.TagData tagData, ReportHeaderTemplateContext context) {
				int year = TimeUtils.getYear(context.reportData.reportFromTime);
				SiteGroup grp = context.reportData.allGroups.getByYear(year).getCategory(StationGroupCategory.patta).getGroup(0);
				return getField(grp, tagData.getExtraDataAsInt());
			}
		},
		pattg(StationGroupCategory.pattg.getDescription()) {
			public String get(TaggedFile.TagData tagData, ReportHeaderTemplateContext context) {
				int year = TimeUtils.getYear(context.reportData.reportFromTime);
				SiteGroup grp = context.reportData.allGroups.getByYear(year).getCategory(StationGroupCategory.pattg).getGroup(0);
				// This constant ignores extra data and always returns the group description.
				return getField(grp, 0);
			}
		},
		twrg(StationGroupCategory.twrg.getDescription()) {
		    public String get(TagData tagData, ReportHeaderTemplateContext context) {
				int year = TimeUtils.getYear(context.reportData.reportFromTime);
				SiteGroup grp = context.reportData.allGroups.getByYear(year).getCategory(StationGroupCategory.twrg).getGroup(0);
				return getField(grp, tagData.getExtraDataAsInt());
			}
		};
		
		/**
		 * Index 0 gives the description, 1 the purpose, and any other value the name; for example,
		 * extra data 2 returns the group name.
		 */
		private static String getField(SiteGroup grp, int index) {
			switch(index) {
			case 0: return grp.getDescription();
			case 1: return grp.getPurpose();
			default: return grp.getName();
			}
		}
		
		private final String desc;
		
		abstract public String get(TaggedFile.TagData tagData, ReportHeaderTemplateContext context);
		
		StationGroupPropertyEnum(String description) {
			desc = description;
		}
		
		@Override
		public String getId() {
			return this.name();
		}

		@Override
		public String getDescription() {
			return desc;
		}
	}

	public enum TemplateVariableSet_ReportInfo implements NameDescriptionInterface {
		shortid {
			@Override
			public String get(TagData tagData, ReportHeaderTemplateContext context) {
				return context.reportData.reportShortId;
			}
		}, 
		title {
			@Override
			public String get(TagData tagData, ReportHeaderTemplateContext context) {
				return context.reportData.reportTitle;
			}
		},
		warnings {
			@Override
			public String get(TagData tagData, ReportHeaderTemplateContext context) {
				return context.reportData.reportWarning;
			}
			
		},
		/**
		 * With extra data, that text is used as a SimpleDateFormat pattern applied to the creation
		 * timestamp. Without it, the user's UnitFormatter chooses the date-time format.
		 */
		created {
			public String get(TaggedFile.TagData tagData, ReportHeaderTemplateContext context) {
				if (tagData.extraData != null) {
					SimpleDateFormat sdf = TimeUtils.simpleDateFormat(tagData.extraData);
					return sdf.format(context.reportData.reportCreated);
				} else {
					UnitFormatter uf = UnitFormatter.create(context.getUser());
					return uf.formatDateTime(new Date(context.reportData.reportCreated));
				}
			}
		},
		yearfrom {
			@Override
			public String get(TagData tagData, ReportHeaderTemplateContext context) {
				return Integer.toString(TimeUtils.getYear(context.reportData.reportFromTime));
			}
		},
		monthfrom {
			public String get(TaggedFile.TagData tagData, ReportHeaderTemplateContext context) {
				// The month label id is 176 plus TimeUtils.getMonth of the report start, so a
				// month value of 3 reads message 179.
				return LanguageLabel.getMessage(176 + TimeUtils.getMonth(context.reportData.reportFromTime), context.getUser());
			}
		};
		
		abstract public String get(TaggedFile.TagData tagData, ReportHeaderTemplateContext context);
		
		@Override
		public String getId() {
			return this.name();
		}

		/**
		 * These variables have no separate description, so the constant name doubles as its label.
		 */
		@Override
		public String getDescription() {
			return this.name();
		}

	}
	
	/**
	 * Per-report state shared by every tag listener for one template: the report data, program
	 * options, the user's unit formatter and the branding organization for the current branding.
	 */
	private class ReportHeaderTemplateContext {
		private CoBranding organization;
		
		
		public final UnitFormatter uf;
		public final ReportHeaderFooterWidget.ReportHeaderFooterData reportData;
		public final Configuration_ProgramOptions programOptions;
		
		public ReportHeaderTemplateContext(ReportHeaderFooterWidget.ReportHeaderFooterData data, Configuration_ProgramOptions po) throws Exception {
			this.programOptions = po;
			this.reportData = data;
			this.uf = UnitFormatter.create(reportData.user.getUserObject());
			// The organization is fetched once here with the current branding id, so every cb tag
			// in the header and footer reads the same record.
			this.organization = WimnetWebHelper. getWimnetService().getPs().getPsOrganizations().getOrganization(po.getCurrentBranding(), true);		
		}

		
		public User getUser() {
			return this.reportData.user.getUserObject();
		}
		
		public TrafficMonitoringStation getStation() {
			return reportData.station;
		}
		
		/**
		 * The report id is used as the reference file name during template lookup.
		 */
		public String getReportID() {
			return reportData.reportInfo.getId();
		}
	}
}
