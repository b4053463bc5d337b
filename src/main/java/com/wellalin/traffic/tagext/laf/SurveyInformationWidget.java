/*
 * Renders a survey as a two-column HTML table of labels and values, choosing which rows to show
 * from the options object. In edit and new-survey modes most values are form inputs whose names
 * (datatype, _yearfrom, projectid, surveydeviceid, duration, notes, fieldtech, surveyresult,
 * invoiceid) are what a submitting form receives. In view mode the same facts appear as plain
 * text. Office rows (notes, field technician, status, invoice, recount) appear only when the mode
 * is not newsurvey. Almost every row goes through setRowData, which pairs a LanguageLabel message
 * for the user with a value.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLInput;
import com.wellalin.htmlutils.HTMLObjectList;
import com.wellalin.htmlutils.HTMLSelect;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.htmlutils.HTMLTextArea;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficSurvey;
import com.wellalin.traffic.common.TrafficSurveyFieldEnum;
import com.wellalin.traffic.common.TrafficSurveyStatus;
import com.wellalin.traffic.ps.PsSurveySchedule;
import com.wellalin.traffic.tagext.LanguageLabel;

import java.util.Date;

public class SurveyInformationWidget 
{
    /**
     * view shows text only. Both edit and newsurvey count as editing, but newsurvey also drops the
     * office rows and sets sinceYear on the job category select.
     */
    public enum EditStatus { view, edit, newsurvey };
    
    /**
     * Inner, non-static class reached through the options field; callers change its fields before
     * calling toTable.
     */
    public class SurveyInformationWidgetOptions
    {
        public boolean showStationID = true;
        public boolean showCaption = true;
        public EditStatus editstatus = EditStatus.edit;
        
        public boolean isNew() { return editstatus == EditStatus.newsurvey; }
        public boolean isEditing() { return editstatus != EditStatus.view; }
    }
    
    public final SurveyInformationWidgetOptions options = new SurveyInformationWidgetOptions();

    /**
     * Creates a styled table, adds caption message 295 when showCaption is set, and fills it
     * through the three-argument overload.
     */
    public HTMLTable toTable(TrafficSurvey survey, User user) throws Exception
    {
        HTMLTable result = new HTMLTable(1, 0, 0, 2);
        result.setStyleClass("tablelist");
        
        if (options.showCaption)
            result.setCaption(LanguageLabel.getMessage(295, user));
        
        toTable(survey, user, result);
        return result;
    }
    
    /**
     * Appends rows to a table the caller supplies, so it can extend an existing table. The rows
     * come in a fixed order: survey ID, mode-specific rows, then office rows. The survey schedule
     * service is fetched up front for the survey type select.
     */
    public void toTable(TrafficSurvey survey, User user, HTMLTable result) throws Exception
    {
        PsSurveySchedule psSched = WimnetWebHelper.getWimnetService().getPs().getPsSurveySchedule();
        
        // A survey ID of zero or below gets no ID row.
        if (survey.getSurveyId() > 0)
        {
            setRowData(result, user, 1120, survey.getSurveyId());
        }
        
        // Element 0 fills the year box or year text, and in view mode element 1 is added to
        // message ID 176 to pick a label; for example, 3 gives message 179.
        int[] survey_scheduled_ymdh = survey.getScheduledStartTime_YMDH();
        
        if (options.isEditing())
        {
            if (options.showStationID)
            {
                HTMLAnchor aref = ViewStationHTMLAnchor.viewStation(survey.getStationId());
                setRowData(result, user, 293, aref);
            }
            
            // Survey type
            TrafficSurveyTypeSelect surveyTypeSelect = new TrafficSurveyTypeSelect(psSched, user);
            setRowData(result, user, 1116, surveyTypeSelect.toSelect("datatype", survey.getTypeOfSurvey()));
            
            // Start date
            ReportDateTagAndClassChooser rcc = new ReportDateTagAndClassChooser(user);
            // Built by hand because the label joins messages 169 and 170 with " / ". The value
            // cell holds the year box followed by the time controls.
            HTMLTableRow row = result.addBodyRow();
            row.getCell(0).setValue(LanguageLabel.getMessage(169, user)+" / "+LanguageLabel.getMessage(170, user));
            HTMLObjectList list = new HTMLObjectList();
            HTMLInput KEY_YEARFROM = HTMLInput.newEdit("_yearfrom", Integer.toString(survey_scheduled_ymdh[0]), 4, -1);
            KEY_YEARFROM.getTextStyle().setTextAlign(CSS_Constants.right);
            list.addHTML(KEY_YEARFROM);
            HTMLObjectList dateList = rcc.printTimeControl(
                    null, 
                    new Date(survey.getScheduledStartTime()), 
                    false, 
                    true, 
                    false, 
                    false, 
                    "from");
            list.addHTML(dateList);
            row.getCell(1).setValue(list);
            
            // Job Category
            StationGroupSelect sgst = new StationGroupSelect(user, "projectid");
            sgst.setSelectedGroupName(survey.getProjectId());
            // Only for new surveys, sinceYear is set to the current year minus two.
            if (options.isNew())
                sgst.options.sinceYear = TimeUtils.currentYear()-2;
            HTMLSelect s = sgst.printJustJobCategory();
            setRowData(result, user, 1017, s);
            
            // Device ID
            HTMLObjectList x = new HTMLObjectList();
            HTMLInput KEY_SURVEYDEVICEID = HTMLInput.newEdit("surveydeviceid", survey.field.getDeviceId(0), 10, -1);
            KEY_SURVEYDEVICEID.getTextStyle().setTextAlign(CSS_Constants.right);
            x.addHTML(KEY_SURVEYDEVICEID);
            // The search link is added only when a device ID exists; the edit box is added either
            // way.
            if (survey.field.getDeviceId(0) != null)
            {
                String href = StationFinderSelectionForm.getSimpleLinkForSearchBySurveyDeviceID(survey.field.getDeviceId(0));
                HTMLAnchor devID = new HTMLAnchor(href, LanguageLabel.getMessage(1140, user));
                x.addHTML(devID);
            }
            setRowData(result, user, 1715, x);
            
            // Duration
            HTMLObjectList y = new HTMLObjectList();
            // The duration shows as Double.toString prints it, for example 1.5 becomes "1.5",
            // followed by a spacer and unit message 1124.
            HTMLInput KEY_SURVEYDURATION = HTMLInput.newEdit("duration", Double.toString(survey.getDurationDays()), 2, -1);
            KEY_SURVEYDURATION.getTextStyle().setTextAlign(CSS_Constants.right);
            y.addHTML(KEY_SURVEYDURATION);
            y.addSpacer();
            y.addText(LanguageLabel.getMessage(1124, user));
            setRowData(result, user, 1123, y);
        }
        else // display 
        {
            if (options.showStationID)
                setRowData(result, user, 293, survey.getStationId());
            
            setRowData(result, user, TrafficSurveyFieldEnum.datatype.getMessageID(), survey.getTypeOfSurvey());
            
            HTMLTableRow row = result.addBodyRow();
            row.getCell(0).setValue(LanguageLabel.getMessage(169, user)+" / "+LanguageLabel.getMessage(170, user));
            row.getCell(1).setValue(survey_scheduled_ymdh[0] +" "+ LanguageLabel.getMessage(176+survey_scheduled_ymdh[1], user));
            
            setRowData(result, user, TrafficSurveyFieldEnum.projectid.getMessageID(), survey.getProjectId());
            setRowData(result, user, TrafficSurveyFieldEnum.deviceid.getMessageID(), survey.field.getDeviceId(0));
            
            TimeUtils.DateTimeElements dte = TimeUtils.convertDays(survey.getDurationDays(), 0.0, 0.0);
            // The day part is dropped when dte.day is 0. With day 0 and hour 6 the text is "6
            // hours"; with day 2 and hour 6 it is "2", message 1124, then "6 hours".
            setRowData(result, user, 1123, (dte.day > 0 ? dte.day +" "+ LanguageLabel.getMessage(1124, user) +" " : "") + dte.hour+ " hours");
        }
        
        // New surveys get no office rows.
        if (options.isNew() == false)
        {
            if (options.editstatus == EditStatus.edit)
            {
                HTMLTextArea notes = HTMLTextArea.newTextArea("notes", survey.getOfficeNotes(), 3, 30);
                setRowData(result, user, TrafficSurveyFieldEnum.notes.getMessageID(), notes);

                HTMLInput fieldtech = HTMLInput.newEdit("fieldtech", survey.field.tech_install, 20, -1);
                setRowData(result, user, TrafficSurveyFieldEnum.fieldtech.getMessageID(), fieldtech);

                // Offers the waiting, success and failure statuses, keyed by status ID, then
                // preselects the survey's current office status by its ID.
                HTMLSelect surveyStatus = new HTMLSelect("surveyresult");
                surveyStatus.addItem(Integer.valueOf(TrafficSurveyStatus.STATUS_WAITING.getStatusId()),
                    LanguageLabel.getMessage(TrafficSurveyStatus.STATUS_WAITING.getMessageID(), user), false);
                surveyStatus.addItem(Integer.valueOf(TrafficSurveyStatus.STATUS_SUCCESS.getStatusId()),
                    LanguageLabel.getMessage(TrafficSurveyStatus.STATUS_SUCCESS.getMessageID(), user), false);
                surveyStatus.addItem(Integer.valueOf(TrafficSurveyStatus.STATUS_FAILURE.getStatusId()),
                    LanguageLabel.getMessage(TrafficSurveyStatus.STATUS_FAILURE.getMessageID(), user), false);
                surveyStatus.selectValue(survey.getOfficeStatus().getStatusId());
                setRowData(result, user, TrafficSurveyFieldEnum.status.getMessageID(), surveyStatus);

                HTMLInput invoiceid = HTMLInput.newEdit("invoiceid", survey.getInvoiceID(), 20, -1);
                setRowData(result, user, TrafficSurveyFieldEnum.invoiceid.getMessageID(), invoiceid);
                
                if (survey.wasRecounted())
                {
                    // The link leads to the previous survey, with that survey's ID as its text.
                    HTMLAnchor recount = ViewStationHTMLAnchor.viewSurvey(
                            survey.getPreviousSurveyId(), 
                            Long.toString(survey.getPreviousSurveyId()));
                    
                    setRowData(result, user, 1122, recount);
                }
            }
            else // view -- editstatus == view
            {
                setRowData(result, user, TrafficSurveyFieldEnum.notes.getMessageID(), survey.getOfficeNotes());
                setRowData(result, user, TrafficSurveyFieldEnum.fieldtech.getMessageID(), survey.field.tech_install);
                TrafficSurveyStatus tss = null;
                // An ID that fromId rejects, or any lookup exception, leaves tss null, and the
                // status row is then added with a null value.
                try { tss = TrafficSurveyStatus.fromId(survey.getOfficeStatus().getStatusId()); } catch (Exception e) { };
                setRowData(result, user, TrafficSurveyFieldEnum.status.getMessageID(), (tss != null) ? tss.getDescription() : null);
                setRowData(result, user, TrafficSurveyFieldEnum.invoiceid.getMessageID(), survey.getInvoiceID());
                if (survey.wasRecounted())
                    setRowData(result, user, 1122, survey.getPreviousSurveyId());
            }
        }
    }
    
    // -- helpers
    
    private void setRowData(HTMLTable table, User user, int labelID, Object value)
    {
        // Adds one row per call, with the localized label in cell 0 and the value, of any type
        // including null, in cell 1.
        HTMLTableRow row = table.addBodyRow();
        row.getCell(0).setValue(LanguageLabel.getMessage(labelID, user));
        row.getCell(1).setValue(value);
    }
}
