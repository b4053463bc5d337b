/*
 * Builds the form rows for a tally grid page and reads the same form back from the request.
 * getRows adds one two-cell row for each control enabled in options, labelled with localised
 * messages, and uses the values held in inputs to preselect each control. setInputs fills inputs
 * from request parameters whose names match those the rows emit, such as key_showday, _timefilter,
 * key_contrast and key_tallyproperty, so it is normally called before getRows. Options can be set
 * flag by flag or as a group through setupForReport and setupForQC.
 */
package com.wellalin.traffic.tagext.laf;

import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.htmlutils.HTMLInput;
import com.wellalin.htmlutils.HTMLObject;
import com.wellalin.htmlutils.HTMLSelect;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.EstimationProfile.FactorType;
import com.wellalin.traffic.common.LocationContext;
import com.wellalin.traffic.common.StandardTallyProperties.StandardMeteorologicalProperties;
import com.wellalin.traffic.common.TimeFilterGroupLevel;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.tagext.LanguageLabel;

import java.util.ArrayList;
import java.util.List;

public class TallyGridInput {
  public final TallyGridInputOptions options;
  public final TallyGridSelectedInputs inputs = new TallyGridSelectedInputs();
  
  public TallyGridInput(User user) {
    options = new TallyGridInputOptions(user);
  }
  
  /**
   * The location id is the context's own only when a single location is selected; otherwise -1 is
   * passed.
   */
  public void setInputs(BIASServletRequestWrapper bsr, LocationContext context) throws Exception {
    inputs.updateAll(bsr, context.getSite(), context.singleLocationSelected() ? context.getLocId() : -1);
  }
  
  /**
   * Row order is fixed by the sequence of checks below, whatever order the flags were set in; when
   * shown, the submit row is always last and gets the tdsubtitle1 style.
   */
  public List<HTMLTableRow> getRows() throws Exception {
    ArrayList<HTMLTableRow> result = new ArrayList<HTMLTableRow>();
    
    if(options.showTimeFilter) {
      result.add(getTimeFilter(inputs.timeFilter));
    }
    
    if(options.showDaySelect) {
      result.add(getShowDaySelect(inputs.showday));
    }
    
    
    if(options.showSelectLocation) {
      result.add(getShowLocation(inputs.station, inputs.selectedLocId));
    }
    
    if(options.showSubPeriods) {
      result.add(toSubPeriods(inputs.subPeriodsChecked));  
    }
    
    
    if(options.showTallyProperty) {
      result.add(toShowProperty(options.user, inputs.selectedTallyProperties, inputs.station, false, true, true, true, true, options.useMultiSelect));      
    }
    
    if(options.showAsDataType) {
      result.add(toShowAsDataType(inputs.displayType));
    }
        
    if(options.showContrast || options.showBrightness) {
      result.add(toContrastBrightness(inputs.contrast, inputs.brightness));
    }
    
    if(options.showSubmitButton) {
      HTMLTableRow sbRow = toSubmitButton();
      sbRow.setStyleClass("tdsubtitle1");      
      result.add(sbRow);        
    }
    return result;
  }
  
  /**
   * The select is named _locid, lists the station's logging positions and preselects
   * selectedLocId; updateAll takes the location from the context rather than from that parameter.
   */
  private HTMLTableRow getShowLocation(TrafficMonitoringStation site, int selectedLocId) {
    LocationSelectWidget lsW = new LocationSelectWidget(options.user, "_locid");
    HTMLObject locSelect = lsW.toSelectObjects(site.getLoggingPositions(), selectedLocId, true);
    return toRow(options.getMessage(396), locSelect);
  }
  
  /**
   * Option values are 0 for all, 8 and 9 for the week and weekend entries, then 1 to 7 labelled by
   * messages 205 to 211; updateAll reads key_showday with a default of 0, so a request without it
   * selects all.
   */
  private HTMLTableRow getShowDaySelect(int showday) {
    HTMLSelect selectShowday = new HTMLSelect("key_showday");           
    selectShowday.addItem(Integer.valueOf(0), options.getMessage(333), false); // all
    selectShowday.addItem(Integer.valueOf(8), options.getMessage(419), false); // week
    selectShowday.addItem(Integer.valueOf(9), options.getMessage(420), false); // weekend
    for(int x = 1; x < 8; x++)
      selectShowday.addItem(Integer.valueOf(x), options.getMessage(204+x), false);
    selectShowday.selectValue(showday);
    return toRow(options.getMessage(1689), selectShowday);
  }
  
  /**
   * Offers time filters grouped at station, location and secondary level under the parameter
   * _timefilter, with the current value preselected.
   */
  private HTMLTableRow getTimeFilter(String timeFilter) throws Exception {
    TimeFilterSelectWidget tfsw = new TimeFilterSelectWidget(options.user);
    HTMLObject select = tfsw.toSelect("_timefilter", new TimeFilterGroupLevel[]{TimeFilterGroupLevel.STATION ,TimeFilterGroupLevel.LOCATION, TimeFilterGroupLevel.SECONDARY}, timeFilter,"updateScreen");
    return toRow(options.getMessage(938), select);
  }
  
  private HTMLTableRow toSubPeriods(boolean showSubPeriods) {  
    HTMLInput cb = HTMLInput.newCheckbox("key_subperiods",null,showSubPeriods);
    return toRow(options.getMessage(1687), cb);
  }
  
  /**
   * Being static, it takes the user explicitly and looks up its label through LanguageLabel rather
   * than options; getRows calls it with addTrucks false and the other list flags true.
   */
  public static HTMLTableRow toShowProperty(User user, String[] selected, TrafficMonitoringStation site, boolean addTrucks, boolean addGeneral, boolean addVehClasses, boolean addLoggerSpecific, boolean addVendors, boolean useMultiSelect) throws Exception {
    TallyPropertyListWidget tplw = new TallyPropertyListWidget(user);
    HTMLSelect select = tplw.toSelect("key_tallyproperty", site, selected, addTrucks, addGeneral, addVehClasses, addLoggerSpecific, addVendors, useMultiSelect);
    return toRow(LanguageLabel.getMessage(538, user), select);             
  }
  
  /**
   * Only Hourly and Daily are offered, and the option values are the enum names, so
   * FactorType.valueOf in updateAll can read them back.
   */
  private HTMLTableRow toShowAsDataType(FactorType ft) {
    HTMLSelect select = new HTMLSelect("key_datatype");
    select.addItem(FactorType.Hourly.toString(), "Hour of day profiles", FactorType.Hourly == ft);
    select.addItem(FactorType.Daily.toString(), "Day of week profiles", FactorType.Daily == ft);
    return toRow(options.getMessage(1686), select);
  }
  
  /**
   * Items are marked by exact double equality with contrast, so a value outside these five, such
   * as 0.6, leaves none marked; the 0.75 default in updateAll selects "normal".
   */
  private HTMLTableRow toContrastBrightness(double contrast, double brightness) {
    HTMLSelect select = new HTMLSelect("key_contrast");          
    select.addItem("0.25","very low",contrast == 0.25);
    select.addItem("0.50","lower",contrast == 0.50);
    select.addItem("0.75","normal",contrast == 0.75);
    select.addItem("0.90","higher",contrast == 0.90);
    select.addItem("1.00","very high",contrast == 1.00);
    return toRow(options.getMessage(1688), select);
  }
  
  /**
   * The left cell holds the right-aligned label and the right cell the control.
   */
  private static HTMLTableRow toRow(String text, Object value) {
    HTMLTableRow result = new HTMLTableRow(2);
    result.getCell(0).setValue(text);
    result.getCell(0).getCellStyle().textStyle.setTextAlign("right");
    result.getCell(1).setValue(value);
    return result;
  }
  
  /**
   * The button goes into a two-cell row through setColSpan instead of into a label and value pair.
   */
  private HTMLTableRow toSubmitButton() {
    HTMLInput button = HTMLInput.newSubmitButton(options.getMessage(7), null);
    button.setSize(80);
    HTMLTableRow result = new HTMLTableRow(2);
    result.setColSpan(button);
    return result;
  }
  
  /**
   * By default the form shows location, day, time filter and submit; setupForReport and setupForQC
   * each overwrite every flag.
   */
  public class TallyGridInputOptions extends WidgetOptions {
    private TallyGridInputOptions(User user) {
      super(user);
    }
    
    public boolean showSelectLocation = true;
    public boolean showDaySelect = true;
    public boolean showTimeFilter = true;
    public boolean showTallyProperty = false;
    public boolean useMultiSelect = false;
    public boolean showSubPeriods = false;
    public boolean showAsDataType = false;
    public boolean showSubmitButton = true;
    public boolean showContrast = false;
    public boolean showBrightness = false;
    
    public void setupForReport(boolean isInputOrOutput) throws Exception {
      showSelectLocation = true;
      showDaySelect = true;
      showTimeFilter = true;
      showTallyProperty = true;
      
      
      
      // Whether the multi-select, sub-period and data-type rows appear depends on what the running
      // service reports as compatible or licensed.
      useMultiSelect = WimnetWebHelper.getWimnetService().getCompatibility().biasRequestShouldUseMultiselect();
      showSubPeriods = WimnetWebHelper.getWimnetService().getCompatibility().useSubPeriodTallyQueries();
      
      showAsDataType = WimnetWebHelper.getWimnetService().getLicense().hasSurveys();
      // When isInputOrOutput is true the submit button is hidden.
      showSubmitButton = !isInputOrOutput;
      showContrast = true;
      showBrightness = false;
    }
    
    public void setupForQC() throws Exception {
      showSelectLocation = true;
      showDaySelect = true;
      showTimeFilter = true;
      showTallyProperty = false;
      
      useMultiSelect = false;
      showSubPeriods = false;
      showAsDataType = false;
      showSubmitButton = true;
      showContrast = false;
      showBrightness = false;
    }
  }
  
  public class TallyGridSelectedInputs {
    public TrafficMonitoringStation station;
    public int selectedLocId;
    public int showday;
    public String timeFilter;
    public boolean subPeriodsChecked;
    public String[] selectedTallyProperties;
    public FactorType displayType;
    public double contrast;
    public double brightness;
    
    /**
     * True only when exactly one property is selected and it is average speed or wind speed; a
     * null or multiple selection gives false.
     */
    public boolean isSpeedInput() {
      return selectedTallyProperties != null && selectedTallyProperties.length == 1 && (selectedTallyProperties[0].equals("avgspeed") || selectedTallyProperties[0].equals(StandardMeteorologicalProperties.WIND_SPEED.getId()));
    }
    
    public boolean isTemperatureInput() {
      return selectedTallyProperties != null && selectedTallyProperties.length == 1 && (selectedTallyProperties[0].equals(StandardMeteorologicalProperties.TEMPERATURE.getId()) || selectedTallyProperties[0].equals(StandardMeteorologicalProperties.TEMPERATURE_SURFACE.getId()));
    }
    
    /**
     * Called from setInputs on the enclosing instance; a missing parameter takes the default given
     * here (showday 0, sub-periods off, contrast 0.75, brightness 1.00), while timeFilter and
     * selectedTallyProperties keep whatever the wrapper returns for an absent name.
     */
    private void updateAll(BIASServletRequestWrapper bsr, TrafficMonitoringStation stn, int locId) {
      station = stn;
      selectedLocId = locId;
      showday = bsr.getParameter("key_showday", 0);
      subPeriodsChecked = bsr.getParameter("key_subperiods", false);
      timeFilter = bsr.getParameter("_timefilter");
      
      contrast = bsr.getParameter("key_contrast", 0.75);
      brightness = bsr.getParameter("key_brightness", 1.00);
      
      selectedTallyProperties = bsr.getParameters("key_tallyproperty");
      
      // falls back to hourly profiles when the parameter is missing or unknown
      displayType = FactorType.Hourly;
      try {
        String dt = bsr.getParameter("key_datatype");
        displayType = FactorType.valueOf(dt);
      } catch(Exception e) {
      }      
    }
    
  } 
  
}
