/*
 * Collects the parameters a report form shows: visible ones as labelled select boxes or edit
 * fields kept in insertion order, and hidden ones as name/value pairs. Labels are translated
 * through LanguageLabel for the user when each parameter is added. toVisibleRows hands the visible
 * list to ReportInputParamsDisplay for table rows. toHiddenInputs turns the hidden map into hidden
 * form inputs.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.HTMLInput;
import com.wellalin.htmlutils.HTMLObject;
import com.wellalin.htmlutils.HTMLSelect;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.LocationContext;
import com.wellalin.traffic.common.MeasurementUnits;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.tagext.LanguageLabel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Representation of the report parameters defined by the user
 * for generating a report.
 */
public class ReportInputParams {

    private User usr;

    public ReportInputParams(User usr) {
        this.usr = usr;
    }

    private ArrayList<VisibleReportInputParam> visible = new ArrayList<VisibleReportInputParam>();
    /**
     * Names are unique, so a later put with the same name replaces the earlier value. HashMap
     * iteration order is not insertion order, so the hidden inputs come out in no fixed order.
     */
    private HashMap<String,Object> hidden = new HashMap<String,Object>();

    /**
     * The value 0 means no title, and hasParamTitle treats any value below 1 the same way.
     */
    private int paramTitle;

    public void addHidden(String name, Object value) {
        // Null values are dropped, so a null never removes a value already stored under that name.
        if (value != null) {
            hidden.put(name, value);
        }
    }

    public void addHiddenReportKey(String name, Object value) {
        // Adds the "key_" prefix, so "station" becomes "key_station".
        addHidden("key_"+name,value);
    }

    public void addHidden(int requestType, boolean combine, int locId) {
        // These puts skip the null check and overwrite any earlier values for the three fixed
        // names.
        hidden.put("_requesttype",Integer.valueOf(requestType));
        hidden.put("combine",Boolean.valueOf(combine));
        hidden.put("_locid",Integer.valueOf(locId));
    }

    public VisibleReportInputParam addVisibleSelect(int languageId, HTMLSelect select) {
        VisibleReportInputParam param = new VisibleReportInputParam();
        param.label = LanguageLabel.getMessage(languageId, usr);
        // The parameter takes the select's current name, and toSelect later writes that name back
        // onto the select.
        param.name = select.getName();
        param.selectableValues = select;
        visible.add(param);
        return param;
    }

    public VisibleReportInputParam addVisibleSelect(int languageId, String selectInputName, Object defaultValue, Object[] selectValues, String[] selectLabels) {
        VisibleReportInputParam param = new VisibleReportInputParam();
        param.label = LanguageLabel.getMessage(languageId, usr);
        param.name = selectInputName;
        param.defaultValue = defaultValue;

        param.selectableValues = new HTMLSelect(selectInputName);
        // selectValues and selectLabels are parallel arrays. selectLabels must be at least as long
        // as selectValues, or the indexing throws.
        for (int i=0; i<selectValues.length; i++) {
            param.selectableValues.addItem(selectValues[i], selectLabels[i], false);
        }
        if (defaultValue != null) {
            // The default is matched by its string form, so an Integer 3 selects the item whose
            // value is "3".
            param.selectableValues.selectValue(defaultValue.toString());
        }
        visible.add(param);
        return param;
    }

    public VisibleReportInputParam addVisibleSelect(int languageId, String selectInputName, Object defaultValue, Object[] selectValues, int[] selectLabelIDs) {
        // Translates each label id first, then delegates, so both overloads build identical
        // parameters.
        String[] selectLabels = new String[selectLabelIDs.length];
        for (int i=0; i<selectLabels.length; i++) {
            selectLabels[i] = LanguageLabel.getMessage(selectLabelIDs[i], usr);
        }
        return addVisibleSelect(languageId, selectInputName, defaultValue, selectValues, selectLabels);
    }

    public VisibleReportInputParam addVisibleEdit(int languageId, String inputName, Object defaultValue, int size) {
        // selectableValues stays null, so hasSelect is false and the display renders an edit field
        // of width size.
        VisibleReportInputParam param = new VisibleReportInputParam();
        param.label = LanguageLabel.getMessage(languageId, usr);
        param.name = inputName;
        param.defaultValue = defaultValue;
        param.size = size;
        visible.add(param);
        return param;
    }

    public VisibleReportInputParam addYearFrom(boolean addKeyTag, int defaultYear) {
        // A defaultYear below 1 falls back to the current year. With addKeyTag the name becomes
        // "key__yearfrom" (prefix plus the leading underscore); otherwise it is "_yearfrom".
        return addVisibleEdit(169,(addKeyTag ? "key_" : "")+"_yearfrom",defaultYear < 1 ? TimeUtils.currentYear() : defaultYear,4);
    }

    public VisibleReportInputParam addLocationSelector(TrafficMonitoringStation station, int selectedLocId) throws Exception {
        return addLocationSelector(station,selectedLocId,false);
    }
    public VisibleReportInputParam addLocationSelector(TrafficMonitoringStation station, int selectedLocId, boolean showStation) throws Exception {
        // Builds a location combo box for the station with lane-selection handling and approach
        // directions turned off. Station entries appear only when showStation is true. The box is
        // renamed "_locid" and preselected with the decimal string of selectedLocId.
        SiteHTMLFocusWidget shfw = new SiteHTMLFocusWidget(usr);
        shfw.options.onSelectLane = null;
        shfw.options.showStreams(showStation, true);
        shfw.options.showApproachDir = false;
        LocationContext context = new LocationContext(WimnetWebHelper.getWimnetService());
        context.setStation(station);
        HTMLSelect locSelect = shfw.toComboBox(context, true);
        locSelect.setName("_locid");
        locSelect.selectValue(String.valueOf(selectedLocId));
        return addVisibleSelect(396,locSelect);
    }

    public int numberOfVisible() {
        return visible.size();
    }

    public Iterator<VisibleReportInputParam> getVisible() {
        return visible.iterator();
    }

    public void setParamTitle(int value) {
        paramTitle = value;
    }

    public boolean hasParamTitle() {
        return paramTitle > 0;
    }
    public String getParamTitle() {
        return LanguageLabel.getMessage(paramTitle, usr);
    }

    public String getUnitsLabel(VisibleReportInputParam param) {
        // Requires param.units to be non-null; the display calls this only in that case.
        return LanguageLabel.getMessage(param.units.getUnitShortTermID(),usr);
    }

    public List<HTMLTableRow> toVisibleRows() {
        // Rows are built fresh on every call, so later additions show up in the next call.
        ReportInputParamsDisplay display = new ReportInputParamsDisplay();
        ArrayList<HTMLTableRow> result = new ArrayList<HTMLTableRow>();
        display.toRows(this, result);
        return result;
    }

    public List<HTMLInput> toHiddenInputs() {
        ArrayList<HTMLInput> result = new ArrayList<HTMLInput>();
        Iterator<Map.Entry<String,Object>> entries = hidden.entrySet().iterator();
        while(entries.hasNext()) {
            Map.Entry<String,Object> entry = entries.next();
            HTMLInput input = HTMLInput.newHidden(entry.getKey(), entry.getValue() != null ? entry.getValue().toString() : null);
            result.add(input);
        }
        return result;
    }

    public class VisibleReportInputParam {

        public String label;
        public String name;
        public Object defaultValue;

        public MeasurementUnits.DerivedUnitType units;
        public String unitsStr;
        public HTMLSelect selectableValues;
        public int size;
        public HTMLObject relatedObject;

        public boolean hasSelect() {
            return selectableValues != null;
        }

        public HTMLSelect toSelect() {
            // The name is written back on every call, so a name changed after adding takes effect
            // here.
            selectableValues.setName(name);
            return selectableValues;
        }

    }

    public class SelectableItem {
        public Object value;
        public String label;
    }

}
