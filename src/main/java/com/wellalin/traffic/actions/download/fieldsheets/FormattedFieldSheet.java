/*
 * Renders field sheets from a template directory. The constructor reads config.properties and the
 * header, footer, style, script and survey fragments into line lists. Each print call runs one
 * list through the shared TaggedFile parser and writes the result with the base class println.
 * Page and report fragments use PageHeaderFooterTagListener, survey fragments use
 * TrafficSurveyTagListener, and both choose a resolver by the tag's set. init must run before any
 * print, because the first page's header opens the html document that the last page's footer
 * closes.
 */
package com.wellalin.traffic.actions.download.fieldsheets;

import com.wellalin.traffic.CoBranding;
import com.wellalin.traffic.Configuration_ProgramOptions;
import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.UserPreferences;
import com.wellalin.traffic.WimnetKeys;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.OrganizationProperty;
import com.wellalin.traffic.common.StationFieldEnum;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficSurvey;
import com.wellalin.traffic.common.TrafficSurveyFieldEnum;
import com.wellalin.traffic.tagext.laf.TaggedFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class FormattedFieldSheet extends FieldSheetPrinter {
  /**
   * Each list holds one template file line by line, unparsed; a missing file leaves its list
   * empty.
   */
  private final List<String> stylesLines = new ArrayList<String>();
  private final List<String> scriptLines = new ArrayList<String>();
  private final List<String> reportHeaderLines = new ArrayList<String>();
  private final List<String> reportFooterLines = new ArrayList<String>();
  private final List<String> pageHeaderLines = new ArrayList<String>();
  private final List<String> pageFooterLines = new ArrayList<String>();
  private final List<String> surveyBody = new ArrayList<String>();

  /**
   * Raw config.properties entries, read once in the constructor and turned into options on each
   * getOptions call.
   */
  private final Properties config = new Properties();

  private final UnitFormatter uf;
  /**
   * The template directory's name, used as this printer's id.
   */
  private final String id;
  /**
   * Stays "not named" until updateOptions runs through getOptions; printPageHeader prints it
   * before the first getOptions call on that path.
   */
  private String desc = "not named";
  /**
   * One parser is shared by every print call, so fragments are parsed again on every page or
   * survey.
   */
  private final TaggedFile tf = new TaggedFile();
  private final Configuration_ProgramOptions po;
  /**
   * Either the class named in the constructor argument or _DefaultTagConverter; each listener
   * copies this reference when it is created.
   */
  protected final FieldSheetTagConverter defaultTagConverter; 
  
  public FormattedFieldSheet(File templateDir, UnitFormatter uf, Configuration_ProgramOptions po, String tagConverter) throws Exception {
    this.id = templateDir.getName();
    this.po=po;
    this.uf = uf;
    
    if (tagConverter!=null) {
      // The named class needs a public no-argument constructor and must implement
      // FieldSheetTagConverter, or the cast throws ClassCastException; a wrong name throws
      // ClassNotFoundException out of the constructor.
      defaultTagConverter=(FieldSheetTagConverter)Class.forName(tagConverter).newInstance();
    } else {
      // Built as an inner instance because _DefaultTagConverter is not static and needs this sheet
      // as its enclosing object.
      defaultTagConverter=new _DefaultTagConverter();
    }
    
    // A missing config file leaves config empty, so updateOptions falls back to every default.
    loadConfig(new File(templateDir, "config.properties"),config);

    loadLines(new File(templateDir, "reportheader.html"), reportHeaderLines);
    loadLines(new File(templateDir, "style.css"), stylesLines);
    loadLines(new File(templateDir, "script.js"), scriptLines);
    loadLines(new File(templateDir, "reportfooter.html"), reportFooterLines);
    loadLines(new File(templateDir, "pageheader.html"), pageHeaderLines);
    loadLines(new File(templateDir, "pagefooter.html"), pageFooterLines);
    loadLines(new File(templateDir, "survey.html"), surveyBody);
  }

  /**
   * Get the description of a template
   * 
   * @param templateDir
   * @return
   * @throws Exception
   */
  public static String getDescription(File templateDir) throws Exception {
    // Reads only config.properties, so a description is available without building a printer or
    // loading the template fragments.
    Properties props = new Properties();

    loadConfig(new File(templateDir, "config.properties"), props);

    // Returns null when the file or its description key is missing, unlike updateOptions, which
    // supplies a default text.
    return props.getProperty("description");
  }

  /**
   * Load a config file (if it exists)
   * 
   * @param options
   * @param props
   * @throws Exception
   */
  private static void loadConfig(File options, Properties props) throws Exception {
    // Skips missing files silently, so an absent file gives the same result as an empty one.
    if (options.exists()) {
      FileInputStream fis = new FileInputStream(options);
      try {
        props.load(fis);
      } finally {
        fis.close();
      }
    }
  }

  /**
   * Load the lines of a file to a list (if it exists)
   * 
   * @param f
   * @param result
   * @throws Exception
   */
  private void loadLines(File f, List<String> result) throws Exception {
    if (!f.exists()) {
      return;
    }

    BufferedReader reader = new BufferedReader(new FileReader(f));

    try {
      // Adds lines only while the reader reports ready, ending when that returns false.
      while (reader.ready()) {
        result.add(reader.readLine());
      }
    } finally {
      reader.close();
    }
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public String getDescription() {
    return desc;
  }

  @Override
  public void updateOptions(FieldSheetPrinterOptions options) {
    // Runs on every getOptions call, so desc is reassigned each time and every later
    // getDescription sees the configured text.
    desc = config.getProperty("description", "DESCRIPTION WAS NOT SET");
    options.version = config.getProperty("version", "N/A");
    options.creator = config.getProperty("creator", "N/A");
    options.fileMimeType = config.getProperty("mimetype", "text/html");
    options.needsLaneInformation = Boolean.parseBoolean(config.getProperty("needslaneinfo", "false"));
    options.needsFieldTechInformation = Boolean.parseBoolean(config.getProperty("needsuserinfo", "false"));
    options.needsAnnualStatsInformation = Boolean.parseBoolean(config.getProperty("needsannualstatsinfo", "false"));
    // A non-numeric value throws NumberFormatException out of getOptions; -1 is kept when the key
    // is absent.
    options.surveysPerPage = Integer.parseInt(config.getProperty("surveysperpage", "-1"));
    
    //copy the 'userdefined.' config entries into the user defined tag value map, without the prefix
    for (Map.Entry<Object,Object> e:config.entrySet()) {
      // For example, the entry userdefined.title=Weekly ends up as title=Weekly, because the first
      // 12 characters are the prefix and are cut off.
      if (e.getKey().toString().startsWith("userdefined.")) {
        String key=e.getKey().toString().substring("userdefined.".length());
        String value=e.getValue().toString();
        options.userDefined.setProperty(key, value);
      }
    }
    
  }

  @Override
  public final void printPageHeader(PageData pageData) throws Exception {
    // Only the first page opens the html document: the head with diagnostics, styles and scripts,
    // then the body and the report header.
    if (pageData.isFirstPage()) {
      // print the report header. we have to do this here because we are doing already parsed data, we 100% do not want to parse the tags twice !

      // -- Run through the reportHeaderLines and output as necessary
      final TaggedFile.TagListener reportListener = new ReportHeaderFooterTagListener(po, pageData, this);
      // The report header is parsed before any output, so a tag that throws here stops the page
      // before the html head is written.
      final List<String> reportLines = tf.parseTemplate(reportHeaderLines, reportListener);
      super.println("<html><head>");

      // print some nice diag info
      super.println("<!--");
      super.println("Description : " + desc);
      // Each getOptions call builds a new options object and reruns updateOptions, so these three
      // lines parse the config three more times.
      super.println("Version     : " + super.getOptions().version);
      super.println("Created by  : " + super.getOptions().creator);
      super.println("Created on  : " + new Date(System.currentTimeMillis()));
      super.println("Surveys per page : " + super.getOptions().surveysPerPage);
      super.println("-->");

      // The style and script blocks are left out entirely when their files were missing or empty.
      if (stylesLines.size() > 0) {
        super.println("<style>");
        for (String s : stylesLines) {
          super.println(s);
        }
        super.println("</style>");
      }

      if (scriptLines.size() > 0) {
        super.println("<script>");
        for (String s : scriptLines) {
          super.println(s);
        }
        super.println("</script>");
      }

      super.println("</head><body>");

      // -- Run through the reportHeaderLines and output as necessary
      for (String h : reportLines) {
        super.println(h);
      }

    }

    // -- Run through the pageheaderlines and output as necessary
    final TaggedFile.TagListener pageListener = new PageHeaderFooterTagListener(po, pageData, this);
    // The page header is written on every page, after the report header on the first page.
    final List<String> pageLines = tf.parseTemplate(pageHeaderLines, pageListener);
    for (String h : pageLines) {
      super.println(h);
    }

  }

  @Override
  public final void printPageFooter(PageData pageData) throws Exception {
    // -- Run through the pageFooterLines and output as necessary
    TaggedFile.TagListener pageListener = new PageHeaderFooterTagListener(po, pageData, this);
    // The page footer comes before the report footer, so on the last page the closing report text
    // follows the last page's footer.
    List<String> pageLines = tf.parseTemplate(pageFooterLines, pageListener);
    for (String h : pageLines) {
      super.println(h);
    }

    // Closes the document opened on the first page. A report whose single page is both first and
    // last gets both halves from one header and footer call.
    if (pageData.isLastPage()) {
      // print the report footer. we have to do this here because we are doing already parsed data, we 100% do not want to parse the tags twice !

      // -- Run through the reportFooterLines and output as necessary
      TaggedFile.TagListener reportListener = new ReportHeaderFooterTagListener(po, pageData, this);
      List<String> reportLines = tf.parseTemplate(reportFooterLines, reportListener);
      for (String h : reportLines) {
        super.println(h);
      }

      super.println("</body></html>");
    }
  }

  @Override
  public void printSurvey(TrafficSurvey survey, TrafficMonitoringStation station, UserPreferences fieldTech, PageData pageData) throws Exception {
    // Each survey gets a new listener bound to its own record, station, user and page data.
    TaggedFile.TagListener listener = new TrafficSurveyTagListener(survey, station, fieldTech, pageData, this);

    final List<String> bodyLines = tf.parseTemplate(surveyBody, listener);

    for (String h : bodyLines) {
      super.println(h);
    }
  }

  // ------------------------------------------------------------------------
  /*
   * See FieldSheetTagSet and the other values in the enumeration to see what happens to what   
   */
  
  
  private class PageHeaderFooterTagListener implements TaggedFile.TagListener {
    private final FieldSheetPrinter pw;
    private final Configuration_ProgramOptions po;
    private final PageData pageData;
    private final FieldSheetTagConverter fstc;
    private CoBranding coBrand; 
    
    protected PageHeaderFooterTagListener(Configuration_ProgramOptions programOptions, PageData pgD, FormattedFieldSheet pw) {
      this.po=programOptions;
      this.pw = pw;
      this.pageData = pgD;
      this.fstc=pw.defaultTagConverter;
      // The branding organization is looked up once per listener, which means once for each header
      // or footer fragment printed.
      this.coBrand=WimnetWebHelper.getWimnetService().getPs().getPsOrganizations().getOrganization(programOptions.getCurrentBranding(), true);
    }
    
    @Override
    public Object onTag(TaggedFile.TagData tagData) throws Exception {
      // Only the cb, po, pg and ud sets are resolved here. Any other set, such as us, goes to the
      // converter, which by default gives text like "us-name".
      if (tagData.set.equals(FieldSheetTagSet.cb.name())) {
        OrganizationProperty prop=OrganizationProperty.valueOf(tagData.variable);
        // valueOf throws IllegalArgumentException when the tag names no OrganizationProperty
        // constant, and the same holds for the other enum lookups below.
        return prop.get(coBrand);
      } else if (tagData.set.equals(FieldSheetTagSet.po.name())) {
        return ProgramOptions.valueOf(tagData.variable).getValue(tagData);
      } else if (tagData.set.equals(FieldSheetTagSet.pg.name())) {
        return PageInfo.valueOf(tagData.variable).getValue(pageData,tagData);
      } else if (tagData.set.equals(FieldSheetTagSet.ud.name())) {
        // Returns null when the user-defined key is absent, with no fallback to the converter,
        // unlike the survey listener.
        return pw.getOptions().userDefined.get(tagData.variable);        
      } else {
        return fstc.getPageTagData(tagData, pageData);
      }
    }
  }
  
  /**
   * Adds no behaviour, so report fragments resolve tags exactly as page fragments do.
   */
  private class ReportHeaderFooterTagListener extends PageHeaderFooterTagListener {

    protected ReportHeaderFooterTagListener(Configuration_ProgramOptions programOptions, PageData pgD, FormattedFieldSheet pw) {
      super(programOptions, pgD, pw);
    }
    
  }
  
  // ------------------------------------------------------------------------
  enum PageInfo {
    pagenumber {
      @Override
      public Object getValue(PageData pageData, TaggedFile.TagData tagData) {
        // The counters are read from the PageData passed in, so they reflect its state at the
        // moment the fragment is parsed.
        return pageData.currentPageCount;
      }
    },
    pagerecordnumber {
      @Override
      public Object getValue(PageData pageData, TaggedFile.TagData tagData) {
        return pageData.currentPageRecordCount;
      }
    },
    totalrecordnumber {
      @Override
      public Object getValue(PageData pageData, TaggedFile.TagData tagData) {
        return pageData.currentTotalRecordCount;
      }
    },
    year {
      public Object getValue(PageData pageData, TaggedFile.TagData tagData) {
        // extraData is an offset from the current year; a missing or non-numeric value leaves the
        // offset at 0. For example, "-1" gives the previous year.
        int result=TimeUtils.currentYear();
        int addition=0;
        try {
          addition=Integer.parseInt(tagData.extraData);
        } catch (Exception e) {
          
        }
        
        return result+addition;
      }
    },
    date {
      public Object getValue(PageData pageData, TaggedFile.TagData tagData) {
        try {
          // extraData is used as the date pattern. If building or applying the pattern fails, a
          // Date object is returned instead of formatted text.
          return TimeUtils.simpleDateFormat(tagData.extraData).format(new Date(TimeUtils.now(true)));
        } catch (Exception ex) {
          return new Date(TimeUtils.now(true));          
        }
      }
    };
    
    public abstract Object getValue(PageData pageData, TaggedFile.TagData tagData);
  }
  
  enum ProgramOptions {
    servicepath("Service URL") {
      @Override
      public Object getValue(TaggedFile.TagData tagData) {
        return WimnetWebHelper.getWimnetService().getConfiguration().getServiceUrl();
      }
    },
    exportpath("Data export URL") {
      @Override
      public Object getValue(TaggedFile.TagData tagData) {
        // Both paths are appended to the configured service URL, and tcdbpath also passes the
        // tag's extraData to TCDB_JSP.
        return WimnetWebHelper.getWimnetService().getConfiguration().getServiceUrl()+WimnetKeys.EXPORT_JSP;
      }
    },
    tcdbpath("TCDB URL") {
      @Override
      public Object getValue(TaggedFile.TagData tagData) {
        return WimnetWebHelper.getWimnetService().getConfiguration().getServiceUrl()+WimnetKeys.TCDB_JSP(tagData.extraData);
      }
    },
    serverid("Server ID") {
      @Override
      public Object getValue(TaggedFile.TagData tagData) {
        return WimnetWebHelper.getWimnetService().getConfiguration().getServerId();
      }
    }
    ;
    
    /**
     * Human-readable label for the option; tag lookups use the constant name, not this text.
     */
    private final String desc;
    
    ProgramOptions(String d) {
      desc=d;
    }
    
    public String getDescription() {
      return desc;
    }
    
    public abstract Object getValue(TaggedFile.TagData tagData);
  }
  
  
  
  // ------------------------------------------------------------------------
  private class TrafficSurveyTagListener implements TaggedFile.TagListener {
    private final TrafficSurvey ts;
    private final TrafficMonitoringStation sc;
    private final UserPreferences us;
    private final FieldSheetPrinter pw;
    private final PageData pg;
    private final UnitFormatter ufm;
    /**
     * Used only when a ud tag has no matching user-defined property.
     */
    private FieldSheetTagConverter udTC; // user defined tag converter
    
    private TrafficSurveyTagListener(TrafficSurvey trafficSurvey, TrafficMonitoringStation stationContext, UserPreferences fieldTechInfo, PageData pageData, FormattedFieldSheet pw) {
      this.ts = trafficSurvey;
      this.sc = stationContext;
      this.us = fieldTechInfo;
      this.pw = pw;
      this.udTC=pw.defaultTagConverter;
      this.pg = pageData;
      this.ufm = pw.uf;
    }

    @Override
    public Object onTag(TaggedFile.TagData tagData) throws Exception {
      // <ts.>, <sc.>, <us.> these use the enumeration
      // <ud.> this uses the user defined options first, then the tag converter

      if (tagData.set.equals(FieldSheetTagSet.ts.name())) {
        // ts and sc values are formatted through the sheet's UnitFormatter, unlike us, which is
        // read raw through its field enum.
        return TrafficSurveyFieldEnum.valueOf(tagData.variable).getFormattedValue(ts, ufm);
      } else if (tagData.set.equals(FieldSheetTagSet.sc.name())) {
        return StationFieldEnum.valueOf(tagData.variable).getFormattedValue(sc,ufm);
      } else if (tagData.set.equals(FieldSheetTagSet.po.name())) {
        return ProgramOptions.valueOf(tagData.variable).getValue(tagData);        
      } else if (tagData.set.equals(FieldSheetTagSet.us.name())) {
        return UserPreferences.UserPreferencesFieldEnum.valueOf(tagData.variable).get(us);
      } else if (tagData.set.equals(FieldSheetTagSet.pg.name())) {
        return PageInfo.valueOf(tagData.variable).getValue(pg, tagData);
      } else if (tagData.set.equals(FieldSheetTagSet.ud.name())) {
        // User-defined properties take priority, and the converter is asked only when the key is
        // missing.
        Object result=pw.getOptions().userDefined.get(tagData.variable);
        if (result!=null)
          return result;
        else
          return udTC.getSurveyTagData(tagData, ts, sc, us, pg);
      } else {
        // Unmatched sets, including cb, give null here rather than reaching the converter.
        return null;
      }
    }
  }

  // ------------------------------------------------------------------------
  public enum FieldSheetTagSet implements NameDescriptionInterface {
    /**
     * Constructor flags are, in order, usable in the survey body, the page header and footer, and
     * the report header and footer. For example, pg is true, true, false.
     */
    cb("Branding",false,true,true),
    ts("Traffic survey record",true,false,false),
    sc("Station record",true,false,false),
    po("Program options",true,true,true),
    us("Signed on user",true,true,true),
    pg("Current page information",true,true,false),
    ud("User defined",true,true,true);

    private final String desc;
    public final boolean available_in_survey;
    public final boolean available_in_page;
    public final boolean available_in_report;
    
    FieldSheetTagSet(String d, boolean surv, boolean pagehf, boolean rphf) {
      available_in_survey=surv;
      available_in_page=pagehf;
      available_in_report=rphf;
      desc=d;
    }
    
    @Override
    public String getId() {
      return name();
    }

    @Override
    public String getDescription() {
      return desc;
    }    
  }
  
  class _DefaultTagConverter implements FieldSheetTagConverter {

    @Override
    public String getPageTagData(TaggedFile.TagData tag, PageData pageData) {
      // Echoes the tag as set-variable, for example "ud-region", so unresolved tags show up in the
      // output instead of vanishing.
      return tag.set+"-"+tag.variable;
    }

    @Override
    public String getSurveyTagData(TaggedFile.TagData tag, TrafficSurvey survey, TrafficMonitoringStation station, UserPreferences fieldTechInfo, PageData pageData) {
      return tag.set+"-"+tag.variable;
    }
    
  }
}
