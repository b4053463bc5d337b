package com.wellalin.traffic.tagext.laf;

import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.tagext.LanguageLabel;

/**
 * Data values and enumerations providing details of a page behaviour.
 */
public class PageDescriptor implements Comparable<PageDescriptor>
{
   /**
    * Lower-case constant names are kept as they are, since name() of these values may be matched
    * as text elsewhere.
    */
   public enum DefaultStationGroupContext
   {
      none,
      sg_perm,
      sg_wim,
      sg_review;
   }

   public enum ReportPatternScreen
   {
      NOT_A_REPORT, INPUT, OUTPUT;
   }
   
   public enum ScreenMenuGroup
   {
      PROCESSING, 
      NETWORK_OBJECTS, 
      QUALITY (IconSet.qcprocess),
      REPORTS_STATION (IconSet.report), 
      REPORTS_RAW (IconSet.report), 
      REPORTS_RAWW (IconSet.report), 
      REPORTS_PUBS(IconSet.report),
      REPORTS_OTHER (IconSet.report), 
      UTILITIES, 
      HELP, 
      MESSAGE;


      public final IconSet icon;
      
      /**
       * Only groups listed with an IconSet get a default menu icon; the rest fall back to the
       * no-argument constructor below.
       */
      private ScreenMenuGroup(IconSet ic)
      {
         icon = ic;
      }
      
      private ScreenMenuGroup()
      {
         icon = null;
      }
   }

   private DefaultStationGroupContext sg_changeContext = null;

   private ScreenMenuGroup pageGroup;
   private IconSet iconURL;
   private boolean isProtected;
   private String pageId;
   private int messid;
   private String[] params;
   private boolean changeContext;
   private boolean changeLanesInContext;
   private boolean showContext;
   private String reportName;
   private ReportPatternScreen reportPatternScreen;
   private String[] licenseRequirements;
   private boolean screenIsInReportDir;

   /**
    * 
    * @param pageGroup
    * @param useIcon
    *           the icon to force use for the page. May be null in which case a
    *           predefined icon for the menu will be selected.
    * @param isProtected
    * @param showContext
    * @param changeContext
    * @param defaultStationGroupContext
    * @param changeLanesInContext
    * @param messid
    * @param pageId
    * @param reportIsInputOrOutput
    * @param reportId
    * @param screenIsInReportDir
    */
   public PageDescriptor(ScreenMenuGroup pageGroup, IconSet useIcon, boolean isProtected, boolean showContext,
         boolean changeContext, DefaultStationGroupContext defaultStationGroupContext, boolean changeLanesInContext,
         int messid, String pageId, boolean reportIsInputOrOutput, String reportId, boolean screenIsInReportDir)
   {
      // The flag only picks between INPUT and OUTPUT, so this constructor always makes a report
      // page; params and licence requirements are left null.
      construct(pageGroup, useIcon, isProtected, showContext, changeContext, defaultStationGroupContext,
            changeLanesInContext, messid, pageId, reportId, screenIsInReportDir,
            reportIsInputOrOutput ? ReportPatternScreen.INPUT : ReportPatternScreen.OUTPUT, null, null);
   }

   public PageDescriptor(ScreenMenuGroup pageGroup, IconSet useIcon, boolean isProtected, boolean showContext,
         boolean changeContext, DefaultStationGroupContext defaultStationGroupContext, boolean changeLanesInContext,
         int messid, String pageId, boolean screenIsInReportDir, String[] params)
   {
      // Always NOT_A_REPORT with no report name, so getActionID returns the bare page id for these
      // pages.
      construct(pageGroup, useIcon, isProtected, showContext, changeContext, defaultStationGroupContext,
            changeLanesInContext, messid, pageId, null, screenIsInReportDir, ReportPatternScreen.NOT_A_REPORT, params, null);
   }

   /**
    * 
    * @param pageGroup
    * @param useIcon
    *           the icon to force use for the page. May be null in which case a
    *           predefined icon for the menu will be selected.
    * @param protection
    * @param showContext
    * @param changeContextIn
    * @param defaultStationGroupContext
    * @param changeLanesInContext
    * @param label
    *           an ID for the label text to show for the page (in the current
    *           language at run time)
    * @param pageKey
    * @param reportId
    * @param screenIsInReportDir
    * @param reportPatternScreen
    * @param labelParameters
    *           parameters to pass in to the message (will be replaced with the
    *           current attribute values of these parameters)
    * @param requiredLicenseFeatures
    *           licensing features required to display
    *           the options to do the requested behaviour (none if null or
    *           zero length)
    */
   private void construct(ScreenMenuGroup pageGroup, IconSet useIcon, boolean protection, boolean showContext,
         boolean changeContextIn, DefaultStationGroupContext defaultStationGroupContext, boolean changeLanesInContext,
         int label, String pageKey, String reportId, boolean screenIsInReportDir, ReportPatternScreen reportPatternScreen,
         String[] labelParameters, String[] requiredLicenseFeatures)
   {
      this.pageGroup = pageGroup;
      // A null context only gets a default for REPORTS_RAWW pages (sg_wim); for every other group
      // it stays null, and the getter returns null.
      if (defaultStationGroupContext == null)
      {
         if (pageGroup == ScreenMenuGroup.REPORTS_RAWW)
         {
            sg_changeContext = DefaultStationGroupContext.sg_wim;
         }
      }
      else
      {
         sg_changeContext = defaultStationGroupContext;
      }
      // An explicit icon wins over the group icon. Groups built with the no-argument enum
      // constructor have a null icon, so iconURL can end up null here.
      iconURL = (useIcon!=null) ? useIcon : pageGroup.icon;
      this.isProtected = protection;
      this.pageId = pageKey;
      this.messid = label;
      this.changeContext = changeContextIn;
      this.changeLanesInContext = changeLanesInContext;
      this.showContext = showContext;
      this.reportName = reportId;
      this.screenIsInReportDir = screenIsInReportDir;
      this.reportPatternScreen = reportPatternScreen;
      this.params = labelParameters;
      this.licenseRequirements = requiredLicenseFeatures;

   }   
   

   /**
    * Get whether an active directory user needs authorisation to select the requested
    * behaviour.
    * 
    * @return
    */
   public boolean isProtected()
   {
      return isProtected;
   }

   /**
    * Get whether the user is to be asked to provide new station.group
    * context values for the requested behaviour (typically only report scree values.
    * 
    * @return
    */
   public boolean changeContext()
   {
      return changeContext;
   }

   /**
    * Get whether the currently selected lanes are to be added
    * to the detail of the new network context (only applicable if changing network
    * context for the requested behaviour).
    * 
    * @return
    */
   public boolean changeLanesInContext()
   {
      return changeLanesInContext;
   }

   /**
    * Get whether the menu options for the requested behaviour are to be added
    * to the subgroup of menu items under the contextual site/lane options.
    * @return
    */
   public boolean showContext()
   {
      return showContext;
   }

  /**
    * Get the default station group or individual station to show selection tree for
    * (when the user is requested to change the network context) for the requested behaviour
    * @return
    */
   public DefaultStationGroupContext getDefaultStationGroupContext()
   {
      return sg_changeContext;
   }

   public ScreenMenuGroup getPageGroup()
   {
      return pageGroup;
   }

   public String getIconURL()
   {
      // Throws NullPointerException when no icon was set; check hasIcon() before calling.
      return iconURL.name();
   }

   public boolean hasIcon()
   {
      return iconURL != null;
   }


   /**
    * Get a label for the page that has been translated to the current language.
    * @param request
    * @return
    * @throws Exception 
    */
   public String getTitle(BIASServletRequestWrapper request) throws Exception
   {
      // Each entry in params names a request parameter, and that parameter's current value fills
      // the matching message slot. A parameter missing from the request passes null in its slot.
      if (params != null)
      {
         String[] messParams = new String[params.length];
         for (int i = 0; i < params.length; i++)
         {
            messParams[i] = request.getParameter(params[i]);
         }
         return LanguageLabel.getMessage(messid, request.getUser(), messParams);
      }
      return LanguageLabel.getMessage(messid, request.getUser());
   }

   public String getPageId()
   {
      return pageId;
   }
   
   public String getActionID()
   {
      // The prefix keeps report action ids apart from plain page ids, e.g. page "wim" gives
      // "report_wim".
      return isReportPage() ? "report_"+getPageId() : getPageId();
   }

   /**
    * Get whether a dynamically generated report definition screen
    * was used to generate the screen controlled by this object.
    * 
    * @return
    */
   public boolean getScreenIsInReportDir()
   {
      return screenIsInReportDir;
   }

   /**
    * Get the report pattern type of the page handled by this descriptor.
    * @return
    */
   public ReportPatternScreen getReportPageType()
   {
      return this.reportPatternScreen;
   }

   public String getReportname()
   {
      return reportName;
   }

   public boolean isReportPage()
   {
      // Both INPUT and OUTPUT count as report pages; only NOT_A_REPORT does not.
      return reportPatternScreen != ReportPatternScreen.NOT_A_REPORT;
   }

   /**
    * Get the unique ID for the text key to display
    * in the current language at runtime.
    * @return
    */
   public int getMessId()
   {
      return messid;
   }

   /**
    * Orders by pageId alone, so two descriptors with the same id compare as equal. A null pageId
    * throws NullPointerException.
    */
   @Override
   public int compareTo(PageDescriptor pd)
   {
      return pageId.compareTo(pd.getPageId());
   }

   public boolean isReportOutPage()
   {
      return ReportPatternScreen.OUTPUT == reportPatternScreen;
   }


   @Override
   public String toString()
   {
      return "Page ID: " + pageId + " Report Name: "+reportName;
   }
   
}
