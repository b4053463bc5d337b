/*
 * Builds the HTML table rows and select controls for report parameter forms: from/to date pickers,
 * a time filter, a vehicle class range and a QA tag filter. The shared options object holds the
 * user and a LocationContext, which supplies the current from/to times, the selected site, the
 * time filter and the report summary cache. printStandardParams reads a report's standard
 * parameters and appends rows in a fixed order: dates, time filter, class chooser, tag filter.
 * Every date picker goes through the public printTimeControl(Date, TimeControlDisplayOptions,
 * HTMLObjectList), which names each select as prefix + part + suffix. Methods that take a Writer
 * render their result only when it is non-null.
 */
package com.wellalin.traffic.tagext.laf;

import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLObjectList;
import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLSelect;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.Configuration_ProgramOptions;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.LocationContext;
import com.wellalin.traffic.common.TimeFilterGroupLevel;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.EnumExportEventFilters;
import com.wellalin.traffic.filters.VehicleClassifier;
import com.wellalin.traffic.queries.UDVCQuery;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.tagext.LanguageLabel;

import jakarta.servlet.http.HttpServletRequest;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Each instance serves one user. The HTML helpers read labels and time/place state from the
 * options field rather than taking them as arguments.
 */
public class ReportDateTagAndClassChooser {
   
   /**
    * Shared by every print method. Message lookups, the user and the LocationContext all come from
    * here.
    */
   public final ReportDateTagAndClassChooserOptions options;
   
   /**
    * Keeps the default LocationContext built by the field initializer in the options class, so
    * dates and site come from that fresh context, not from a request.
    */
   public ReportDateTagAndClassChooser(User user) {
      options = new ReportDateTagAndClassChooserOptions(user);
   }
   
   public ReportDateTagAndClassChooser(BIASServletRequestWrapper bsr) throws Exception {
      this(bsr.getUser());
      // Replaces the default context with the one refreshed from the request. It must run after
      // this(...) has built options.
      options._context = bsr.updateTimePlace();
   }
   
   /**
    * A non-static inner class, so it is bound to the outer instance. The outer class reads its
    * private _context directly.
    */
   public class ReportDateTagAndClassChooserOptions extends WidgetOptions {
      protected ReportDateTagAndClassChooserOptions(User u) {
         super(u);
      }
      private LocationContext _context = new LocationContext(WimnetWebHelper.getWimnetService());
      /**
       * When false, toDateChooser_NotXML emits only the "from" row.
       */
      public boolean printToDate = true;
   }
   
   /**
    * Returns null, not an empty list, when the report needs neither dates nor a class chooser.
    * This early return happens whatever needsTagFilter says, so callers must handle null.
    */
   public List<HTMLTableRow> printStandardParams(ReportInfo info
   ) throws Exception {
      if ((info.getStandardParameters().needsDates == false) && (info.getStandardParameters().needsClassChooser == false))
         return null;

      List<HTMLTableRow> rows = new ArrayList<HTMLTableRow>();
      if (info.getStandardParameters().needsDates) {
         toDateChooser_NotXML(rows);
         if (info.getStandardParameters().needsTimefilter) {
            // An empty filter from the context falls back to the configured default for the
            // report's timeFilterSelectDefault. In that case the selectable levels narrow to that
            // default's single standardLevel instead of all four.
            String timeFilter = options._context.getTimeFilter();
            TimeFilterGroupLevel[] levels = {TimeFilterGroupLevel.LOCATION, TimeFilterGroupLevel.STATION, TimeFilterGroupLevel.WORLD, TimeFilterGroupLevel.SECONDARY};
            if (timeFilter.equals("")) {
               Configuration_ProgramOptions.DefaultReportData conf = WimnetWebHelper.getWimnetService().getConfiguration().getProgramOptions().getDefaultReportData();
               
               if (info.getStandardParameters().timeFilterSelectDefault != null) {
                  timeFilter = conf.getTimeFilter (info.getStandardParameters().timeFilterSelectDefault);
                  levels = new TimeFilterGroupLevel[] {info.getStandardParameters().timeFilterSelectDefault.standardLevel};
               }
            }
            // Message 938 is the label, and "_timefilter" is the request name of the select.
            HTMLTableRow row = printTimefilter (
                  options.getMessage (938), 
                  "_timefilter", timeFilter, levels);
            rows.add(row);
         }
      }      
      if (info.getStandardParameters().needsClassChooser) {
         // The class chooser needs a station's classifier, so without a selected site no class
         // rows are added, even when the report asks for them.
         if (options._context.selected()) {
            TrafficMonitoringStation spn = options._context.getSite();
            printClassChooser(
                  info.getStandardParameters().classChooserUseNonCV, true, spn,
                  rows);
         }
      }
      if (info.getStandardParameters().needsTagFilter) {
         rows.add(printTagFilter());
      }
      
      return rows;
   }

   /**
    * Unlike printStandardParams, the time filter here gets no preselected value, and all four
    * group levels are offered.
    */
   public List<HTMLTableRow> printDateChooser (
      boolean printDateControls,
      boolean printTimeFilter,
      Writer out
   ) throws Exception {
      List<HTMLTableRow> rows = new ArrayList<HTMLTableRow>();
      
      if (printDateControls) toDateChooser_NotXML (rows);
      if (printTimeFilter) {
         TimeFilterGroupLevel[] levels = {TimeFilterGroupLevel.LOCATION, TimeFilterGroupLevel.STATION, TimeFilterGroupLevel.WORLD, TimeFilterGroupLevel.SECONDARY};
         rows.add(
            printTimefilter (
               options.getMessage(938), 
               "_timefilter", null, levels));
      }
      if (null != out)
         HTMLRenderer.renderTableRows (out, rows);
      return rows;
   }

   /**
    * Appends the from row, the optional to row and a warning row, in that order. Both date rows
    * get year, month and day selects with START/END options, limited by the context's report
    * summary cache.
    */
   private void toDateChooser_NotXML(List<HTMLTableRow> rows
   ) throws Exception {
      HTMLTableRow fromTime = new HTMLTableRow(2);
      fromTime.getCell(0).setValue(options.getMessage(463));
      fromTime.getCell(0).setTitle(options.getMessage(997));
      fromTime.getCell(0).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
      HTMLObjectList l1 = new HTMLObjectList();
      // The "from" suffix yields select names _yearfrom, _monthfrom and _dayfrom; the to row below
      // yields _yearto and so on.
      printTimeControl(new Date(options._context.getFromTime()), true, true, true, true, options._context.getReportSummaryCache(), "from", l1);
      fromTime.getCell(1).setValue(l1);
      fromTime.getCell(1).getCellStyle().textStyle.noWrap();
      rows.add(fromTime);
      if (options.printToDate)
      {
         HTMLTableRow toTime = new HTMLTableRow(2);
         toTime.getCell(0).setValue(options.getMessage(464));
         toTime.getCell(0).setTitle(options.getMessage(998));
         toTime.getCell(0).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
         HTMLObjectList l2 = new HTMLObjectList();
         printTimeControl(new Date(options._context.getToTime()), true, true, true, true, options._context.getReportSummaryCache(), "to", l2);
         toTime.getCell(1).setValue(l2);
         toTime.getCell(1).getCellStyle().textStyle.noWrap();
         rows.add(toTime);
      }
      // A selected site with a positive valid-date timestamp adds a row styled "rederror". It
      // shows message 948 filled with that date, formatted through options.uf.
      if (options._context.selected() && (options._context.getSite().getValidDate() > 0))
      {
         HTMLTableRow error = new HTMLTableRow(2);
         error.getCell(0).setStyleClass("rederror");
         error.setColSpan(LanguageLabel.getMessage(948, options.user, options.uf.formatDate(new Date(options._context.getSite().getValidDate()))));
         rows.add(error);
      }
   }
   
   /**
    * Builds a two-cell row: the right-aligned label, then the TimeFilterSelectWidget output for
    * the given levels. The two trailing print arguments are passed as null.
    */
   public HTMLTableRow printTimefilter (
         String label,
         String tfname, 
         String selectedValue, 
         TimeFilterGroupLevel[] levels) throws Exception {
      HTMLTableRow row = new HTMLTableRow(2);
      row.getCell(0).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
      row.getCell(0).setValue(label);
      TimeFilterSelectWidget tfsw = new TimeFilterSelectWidget(options.user);
      row.getCell(1).getCellStyle().textStyle.setTextAlign(CSS_Constants.left);
      row.getCell(1).setValue (
            tfsw.print (tfname, 
                        levels, 
                        selectedValue,
                        null,
                        null));
      return row;
   }
   
   /**
    * Adds three rows (scheme description, low class select, high class select) for the site's
    * vehicle classifier. It then right-aligns column 0 of every row in the list, including rows
    * the caller added earlier.
    */
   public void printClassChooser(
      boolean printNonCV,
      boolean printCV,
      TrafficMonitoringStation spn,
      List<HTMLTableRow> rows
   ) throws Exception {
      String udvc = spn.getVehicleClassifier();
      String desc = null;
      UDVCQuery qry = WimnetWebHelper.getWimnetService().getUDVCQuery();
      VehicleClassifier classifier = qry.getClassifier(udvc); 
      // Any failure here, including a null classifier from the query, is swallowed. desc stays
      // null and the dictionary lookup of the classifier key supplies the text.
      try {desc = classifier.getDescription();} catch (Exception e) {}
      if (desc == null) desc = WimnetWebHelper.getWimnetService().getDictionary().lookup(options.user, udvc); 
      // The low select preselects its first entry and the high select its last, so the default
      // range covers every listed class.
      HTMLSelect selectClass1 = toVehClassSelect("key_vehclasslow", classifier, printNonCV, printCV, true);
      HTMLSelect selectClass2 = toVehClassSelect("key_vehclasshigh", classifier, printNonCV, printCV, false);

      HTMLTableRow row;
      row = new HTMLTableRow(2);
      rows.add(row);
      row.getCell(0).setValue("Scheme");
      row.getCell(1).setValue(desc);
      row.getCell(1).getCellStyle().fontStyle.setItalic();

      row = new HTMLTableRow(2);
      rows.add(row);
      row.getCell(0).setValue (options.getMessage(946));
      row.getCell(1).setValue (selectClass1);
      
      row = new HTMLTableRow(2);
      rows.add(row);
      row.getCell(0).setValue (options.getMessage(947));
      row.getCell(1).setValue (selectClass2);
      
      for (HTMLTableRow r : rows)
        r.getCell(0).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
   }

   /**
    * Walks class codes from getMinimum to getMaximum inclusive and keeps those whose commercial
    * flag matches the requested kinds. Example: with min 1, max 13, only CV requested and classes
    * 4 to 13 commercial, the items are 4..13, and the low select picks 4 while the high select
    * picks 13.
    */
   private HTMLSelect toVehClassSelect(
         String name, 
         VehicleClassifier classifier, 
         boolean printNonCV, 
         boolean printCV, 
         boolean printMinOrMax) throws Exception {
      ArrayList<String> names = new ArrayList<String>();
      ArrayList<String> values = new ArrayList<String>();
      // A null classifier leaves both lists empty, giving a select with no items and no selection.
      if (classifier != null)
      for (int i = classifier.getMinimum(); i < classifier.getMaximum() + 1; i++) {
         boolean isCV = classifier.isCommercial(i);
         if (
             (isCV && printCV)
             || ((!isCV) && printNonCV)) {
            // names carries each option's submitted value (the bare code) and values its label
            // ("code: description"); the two lists stay index-aligned for the loop below.
            names.add(Integer.toString(i));
            values.add(i + ": " + classifier.getVehicleDescription(i));               
         }
      }
      HTMLSelect vehClass = new HTMLSelect(name);
      for (int i = 0; i < names.size(); i++) {
         // printMinOrMax true selects index 0, false selects the last index.
         boolean selected = printMinOrMax ? (i == 0) : (i == names.size() - 1);
         vehClass.addItem(names.get(i), values.get(i), selected);
      }
      return vehClass;
   }

   /**
    * Hour values 0..23 take labels from messages 954 to 977. Only the optional null "all" entry is
    * preselected; without it no hour is selected.
    */
   public HTMLSelect printHourControl(String name, boolean addAllOption) throws Exception {      
      HTMLSelect hour = new HTMLSelect(name);
      if (addAllOption)
         hour.addItem(null, null, true);
      for (int i = 0; i < 24; i++) {
         hour.addItem(Integer.toString(i), options.getMessage(954 + i), false);            
      }
      return hour;
   }

   /** Prints a year control
   * The year control lists the years from the current year back to the configured
   * limit of years of actual data.
   * @param selectedyear the year to select; if not positive, the current year is selected
   * @param name the control name; if null, "_yearfrom" is used
   * @param addAllOption Will cause the control to have an option to select all years
   * @return an HTML object list containing the year control
   * @throws Exception
   */
   public HTMLObjectList printYearControl(int selectedyear, String name, boolean addAllOption) throws Exception {      
      // This local TimeControlDisplayOptions hides the outer options field for the rest of the
      // method.
      TimeControlDisplayOptions options = new ReportDateTagAndClassChooser.TimeControlDisplayOptions();
      options.printYear = true;
      // With no name, the default year part gives "_" + "year" + "from" = "_yearfrom". A given
      // name clears prefix and suffix, so it is used verbatim.
      if (name == null)
         options.setNamePrefixSuffix("_", "from");
      else
         options.setName(name, null, null);
      options.yearHasAllOption = addAllOption;
      Date selectedTime = null;
      // A positive year becomes 1 January of that year (month 0); otherwise the current date is
      // used and its year preselected.
      if (selectedyear > 0)
         selectedTime = TimeUtils.newCalendar(selectedyear, 0, 1).getTime();
      else
         selectedTime = TimeUtils.newCalendar().getTime();
      
      HTMLObjectList result = new HTMLObjectList();
      printTimeControl(selectedTime, options, result);
      return result;
   }

   /**
    * Reads back the values this form submitted under _yearfrom and _monthfrom. A missing or
    * non-numeric parameter leaves year 0 (current year) and month -1.
    */
   public HTMLObjectList printYearMonthControl(HttpServletRequest request, boolean addAllOptionYear, boolean addAllOptionMonth, Writer out) throws Exception {
      int defaultyear = 0;
      int defaultmonth = -1;      
      try { defaultyear = Integer.parseInt(request.getParameter("_yearfrom")); } catch (Exception e) {}
      try { defaultmonth = Integer.parseInt(request.getParameter("_monthfrom")); } catch (Exception e) {}
      HTMLSelect m = printMonthControl(defaultmonth, null, addAllOptionMonth);
      // For a negative month, printMonthControl has already selected the current month. This call
      // then asks the select for value -1, the JanToDec code when the all option is present.
      if (defaultmonth < 0)
         m.selectValue(defaultmonth);
      HTMLObjectList result = new HTMLObjectList();
      // The month select comes before the year select in the output.
      result.addHTML(m);
      HTMLObjectList l = printYearControl(defaultyear, null, addAllOptionYear);
      result.addHTML(l);
      if (out != null)
         HTMLRenderer.render(out, result);
      return result;
   }

   /**
    * Flags and naming for one date picker. Each flag only takes effect through the public
    * printTimeControl and the private toMonth.
    */
   public static class TimeControlDisplayOptions {
      public boolean printYear = false;
      public boolean printMonth = false;
      public boolean printDay = false;
      /** Applicable when printYear == true, indicates whether the year control should have a START option */
      public boolean yearHasStartOption = false;
      /** Applicable when printYear == true, indicates whether the year control should have an END option */
      public boolean yearHasEndOption = false;
      
      /** Applicable when printYear == true, indicates whether the year control should have an ALL option */
      public boolean yearHasAllOption = false;
      
      /** Applicable when printMonth == true, indicates whether the Month control should have a JanToDec option (multimonth option) */
      public boolean monthHasJanToDecOption = false;
      
      /** Applicable when printMonth == true, indicates whether the Month control should have a JanToJun option (multimonth option) */
      public boolean monthHasJanToJunOption = false;

      /** Applicable when printMonth == true, indicates whether the Month control should have a JulToDec option (multimonth option) */
      public boolean monthHasJulToDecOption = false;
      
      /**
       * Not called within this class; toMonth checks the three month-span flags one by one.
       */
      public boolean hasMultiMonthOption() {
         return
            monthHasJanToDecOption
            || monthHasJanToJunOption
            || monthHasJulToDecOption
         ;
      }

      
      /** Applicable when printDay == true, indicates whether the Day control should have an ALL option */
      public boolean dayHasAllOption = false;
      
      /** If supplied, the year control lists only the years of this data, without START and END options */
      public LocationContext.StationAnnualReportSummary availableData[] = null;
      
      /**
       * Prefix and suffix wrap each part name. With ("_", "to") the names become _yearto, _monthto
       * and _dayto.
       */
      public void setNamePrefixSuffix (String prefix, String suffix) {
         this.nPrefix = prefix;
         this.nSuffix = suffix;
      }
      /**
       * A null part contributes nothing, so setName(null, m, null) with no prefix or suffix gives
       * an empty year name and "m" as the month name.
       */
      public void setName(String year, String month, String day) {
         nYear = year; nMonth = month; nDay = day;
      }
      private String nPrefix = null;
      private String nSuffix = null;
      private String nYear = "year";
      private String nMonth = "month";
      private String nDay = "day";
      /**
       * Concatenates the non-null prefix, year part and suffix. The day and month getters below
       * follow the same rule.
       */
      public String getYearName() {
         StringBuilder result = new StringBuilder();
         if (nPrefix != null) result.append(nPrefix);
         if (nYear != null) result.append(nYear);
         if (nSuffix != null) result.append(nSuffix);
         return result.toString();
      }
      public String getMonthName() {
         StringBuilder result = new StringBuilder();
         if (nPrefix != null) result.append(nPrefix);
         if (nMonth != null) result.append(nMonth);
         if (nSuffix != null) result.append(nSuffix);
         return result.toString();
      }
      public String getDayName() {
         StringBuilder result = new StringBuilder();
         if (nPrefix != null) result.append(nPrefix);
         if (nDay != null) result.append(nDay);
         if (nSuffix != null) result.append(nSuffix);
         return result.toString();
      }
   }   
   
   /**
    * Passes no summary cache, so the year select never narrows to available data and shows
    * START/END when printYearStartAndEndOptions is true.
    */
   public HTMLObjectList printTimeControl(Writer pw, Date date, boolean printYear, boolean printMonth, boolean printDay, boolean printYearStartAndEndOptions, String name) throws Exception {
      HTMLObjectList result = new HTMLObjectList();
      printTimeControl(date, printYear, printMonth, printDay, printYearStartAndEndOptions, null, name, result);
      if (pw != null)
         HTMLRenderer.render(pw, result);
      return result;
   }

   /**
    * Maps the flag arguments onto a fresh display options object. The multi-month and all options
    * are left off, apart from the year START/END pair.
    */
   private void printTimeControl(Date date, boolean printYear, boolean printMonth, boolean printDay, boolean printYearStartAndEndOptions, 
         LocationContext.StationReportSummaryCache cache, String name, HTMLObjectList result
   ) throws Exception {
      TimeControlDisplayOptions options = new ReportDateTagAndClassChooser.TimeControlDisplayOptions();
      options.printYear = printYear;
      options.yearHasStartOption = printYearStartAndEndOptions;
      options.yearHasAllOption = false;
      options.yearHasEndOption = printYearStartAndEndOptions;
      options.printMonth = printMonth;
      options.monthHasJanToDecOption = false;
      options.printDay = printDay;
      options.dayHasAllOption = false;
      // availableRawData from the cache, when present, restricts the year list and suppresses
      // START/END.
      options.availableData = cache != null ? cache.availableRawData : null;
      // name acts as the suffix behind "_", so "from" gives _yearfrom.
      options.setNamePrefixSuffix("_", name);         
      printTimeControl(date, options, result);
   }
   
   /**
    * A given name becomes the full month control name with no prefix. addAllOption adds only the
    * JanToDec span. A month below 0 falls back to the current calendar month.
    */
   public HTMLSelect printMonthControl(int selectedmonth, String name, boolean addAllOption) throws Exception {      
      TimeControlDisplayOptions displayoptions = new ReportDateTagAndClassChooser.TimeControlDisplayOptions();
      displayoptions.printMonth = true;
      if (name == null)
         displayoptions.setNamePrefixSuffix("_", "from");
      else
         displayoptions.setName(null, name, null);
      displayoptions.monthHasJanToDecOption = addAllOption;
      if (selectedmonth > -1)
         return toMonth (displayoptions, selectedmonth);
      return toMonth (displayoptions, TimeUtils.newCalendar().get(Calendar.MONTH));
   }

   /**
    * Span options use negative codes so they never clash with month values 0..11. Each label joins
    * the toMonth labels of its first and last month, for example 176+0 and 176+11 for JanToDec.
    */
   public enum MonthSpanOptionEnum {
      JanToDec(-1) {

         @Override
         public String getMessage(User user) {
            return LanguageLabel.getMessage(176, user) + " - " + LanguageLabel.getMessage(187, user);
         }
         
      },
      JanToJun(-2) {

         @Override
         public String getMessage(User user) {
            return LanguageLabel.getMessage(176, user) + " - " + LanguageLabel.getMessage(181, user);
         }
         
      },
      JulToDec(-3) {

         @Override
         public String getMessage(User user) {
            return LanguageLabel.getMessage(182, user) + " - " + LanguageLabel.getMessage(187, user);
         }
         
      },      
      
      
      ;

      /**
       * The numeric code posted by the month select; code() gives its string form used as the
       * option value.
       */
      public final int code;
      MonthSpanOptionEnum(int code) {
         this.code = code;
      }
      public String code() {
         return Integer.toString(code);
      }
      /**
       * Linear search over the three constants; an unknown code such as a plain month 0..11
       * returns null.
       */
      public final static MonthSpanOptionEnum fromCode(int code) {
         for (MonthSpanOptionEnum result : values())
           if (result.code == code) return result;
         return null;
      }
      public abstract String getMessage(User user);

   }   
   
   /**
    * Twelve month options with values 0..11 and labels from messages 176..187. A selected month
    * outside 0..11 leaves nothing selected.
    */
   public HTMLSelect toMonth(String controlName, int _selectedMonth) {
      HTMLSelect result = new HTMLSelect(controlName);
      for (int i = 0; i < 12; i++) {
         boolean selected = _selectedMonth == i;
         result.addItem(Integer.toString(i), options.getMessage(176 + i), selected);
      }
      return result;
   }

   /**
    * Any enabled span options come first, unselected, followed by the twelve months; only a month
    * matching _selectedMonth is selected.
    */
   private HTMLSelect toMonth(TimeControlDisplayOptions displayoptions, int _selectedMonth) {
      HTMLSelect month = new HTMLSelect (displayoptions.getMonthName());
      if (displayoptions.monthHasJanToDecOption)
         month.addItem(MonthSpanOptionEnum.JanToDec.code(), MonthSpanOptionEnum.JanToDec.getMessage(options.user), false);
      if (displayoptions.monthHasJanToJunOption)
         month.addItem(MonthSpanOptionEnum.JanToJun.code(), MonthSpanOptionEnum.JanToJun.getMessage(options.user), false);
      if (displayoptions.monthHasJulToDecOption)
         month.addItem(MonthSpanOptionEnum.JulToDec.code(), MonthSpanOptionEnum.JulToDec.getMessage(options.user), false);
      for (int i = 0; i < 12; i++) {
         boolean selected = _selectedMonth == i;
         month.addItem(Integer.toString(i), options.getMessage(176 + i), selected);
      }
      return month;
   }
   
   /**
    * Emits year, month and day selects, each only when its flag is set, into result in that order.
    * All three preselect from the same date.
    */
   public void printTimeControl(Date date, TimeControlDisplayOptions displayoptions, HTMLObjectList result) throws Exception {
      GregorianCalendar _currentcal = TimeUtils.newCalendar();
      boolean selected = false;
      GregorianCalendar _selectedCal = TimeUtils.newCalendar();
      // Both a null date and the epoch (time 0) mean "now".
      if (date == null)
         date = new Date();
      else
      if (date.getTime() == 0) {
         date = new Date();
      }
      _selectedCal.setTime(date);
      int _selectedYear = _selectedCal.get(Calendar.YEAR);
      // The clamp doubles as a sentinel: 1800 matches the START option and 10000 the END option. A
      // date whose year is 12000 clamps to 10000 and selects END.
      if (_selectedYear < 1800) _selectedYear = 1800;
      if (_selectedYear > 10000) _selectedYear = 10000;
      
      if (displayoptions.printYear)
      {
         HTMLSelect year = new HTMLSelect (displayoptions.getYearName());
         // The year ALL option takes the same value and label as the day ALL option below.
         if (displayoptions.yearHasAllOption)
            year.addItem(MonthSpanOptionEnum.JanToDec.code(), options.getMessage(1047), false);
         // Years run from the current year down to, but not including, START_YEAR. With a
         // configured limit of 10 years that lists exactly 10 years, and if the configuration
         // lookup throws, the floor stays at 1980.
         int currentyear = _currentcal.get(Calendar.YEAR);
         int START_YEAR = 1980;
         try {
            START_YEAR = currentyear - WimnetWebHelper.getWimnetService().getConfiguration().getMaxYearsOfActualData();
         } catch (Exception e) {}
         // END is first in the list, after any ALL item. Its value is one past the current year,
         // yet it is selected only for the clamped year 10000.
         if (displayoptions.yearHasEndOption && (displayoptions.availableData == null))
         {
            selected = _selectedYear == 10000;
            year.addItem(Integer.toString(currentyear + 1), options.getMessage(385), selected);
         }
         int numberOfYearsPrinted = 0;
         // Null entries in availableData are skipped and not counted.
         if (displayoptions.availableData != null)
         {
            for (LocationContext.StationAnnualReportSummary yearData : displayoptions.availableData)
            {
               if (yearData != null)
               {
                  selected = _selectedYear == yearData.year;
                  year.addItem(yearData.year, selected);
                  numberOfYearsPrinted++;
               }
            }
         }
         // When availableData is absent, empty or all null, the fixed range is listed instead, but
         // START/END remain suppressed whenever availableData is non-null.
         if (numberOfYearsPrinted == 0)
         {
            for (int i = currentyear; i > START_YEAR; i--) {
               selected = _selectedYear == i;         
               year.addItem(i, selected);            
            }
         }
         
         // START is always last, with value 1800, and is selected for any year clamped to 1800.
         if (displayoptions.yearHasStartOption && (displayoptions.availableData == null)) {
            selected = _selectedYear == 1800;
            year.addItem(Integer.toString(1800), options.getMessage(384), selected);
         }
         result.addHTML(year);
      }      
      if (displayoptions.printMonth)
      {
         HTMLSelect month = toMonth (displayoptions, _selectedCal.get(Calendar.MONTH));
         result.addHTML(month);
      }
      // Days 1..31 are listed whatever the month's length, with the selected date's day of month
      // preselected.
      if (displayoptions.printDay)
      {
         HTMLSelect day = new HTMLSelect (displayoptions.getDayName());
         if (displayoptions.dayHasAllOption) {
            day.addItem(MonthSpanOptionEnum.JanToDec.code(), options.getMessage(1047), selected);
         }
         for (int i = 1; i < 32; i++) {
            selected = _selectedCal.get(Calendar.DAY_OF_MONTH) == i;
            day.addItem(i, selected);            
         }
         result.addHTML(day);
      }

   }
   
   /**
    * Builds the QA filter row: an include select preset to "true", a text label, then a select of
    * export event filters.
    */
   public HTMLTableRow printTagFilter () throws Exception {
      HTMLSelect eventInclude = new HTMLSelect ("qafiltering");
      // Values "", "true" and "false" pair with messages 1048, 1026 and 1027; the final argument
      // "true" is the preselected value.
      eventInclude.addItems (new String[] {"", "true", "false"}, 
         new String[] {
           options.getMessage(1048),
           options.getMessage(1026),
           options.getMessage(1027),
         },
         "true");
      
      HTMLSelect eventFilter = new HTMLSelect ("_qafilter");
      eventFilter.addNullItem(true);
      // Only filters whose checkLicense passes for the service license's hasAus and hasFHWA flags
      // appear. Each one posts its id under "_qafilter".
      for (EnumExportEventFilters f : EnumExportEventFilters.values()) {
        if (f.checkLicense(WimnetWebHelper.getWimnetService().getLicense().hasAus()
                  ,
                 WimnetWebHelper.getWimnetService().getLicense().hasFHWA()
        ))
          eventFilter.addItem(f.getId(), options.getMessage (f.getMessageId()), false);
      }
      
      HTMLTableRow result = new HTMLTableRow(2);
      result.getCell(0).setValue (
            options.getMessage(1013));
      result.getCell(0).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
      result.getCell(1).getCellStyle().textStyle.setTextAlign(CSS_Constants.left);
      // Cell 1 holds both selects separated by spacers and the message 1039 text, so they render
      // side by side in one cell.
      HTMLObjectList l = new HTMLObjectList();
      l.addHTML(eventInclude);
      l.addSpacer();
      l.addText(options.getMessage(1039));
      l.addSpacer();
      l.addHTML(eventFilter);
      result.getCell(1).setValue(l);
      
      return result;
   }




}
