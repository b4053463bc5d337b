/*
 * Maps traffic survey, field, file-load and station states to background colour codes, icon file
 * names and image markup for the web pages, and applies shared CSS classes to tables. Icons come
 * in two forms: HTMLImage objects built by newImageHTML, and raw img tag strings built by
 * getImageIconStr. Both forms prefix the file name with WimnetKeys.RES_DIR. Tooltip text for
 * survey statuses is looked up per user through LanguageLabel, so the survey icon methods call
 * getSurveyStatusText to fill alt and title. Every member is static, and the only shared data are
 * the constant colours, file names and style class names.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLImage;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableCell;
import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.WimnetKeys;
import com.wellalin.traffic.common.SurveyFieldStatus;
import com.wellalin.traffic.common.TrafficDataFile;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficSurvey;
import com.wellalin.traffic.common.TrafficSurveyFieldRetrieveTimeComputer;
import com.wellalin.traffic.common.TrafficSurveyStatus;
import com.wellalin.traffic.tagext.LanguageLabel;

import java.util.Date;

/**
 * Global status icon and colour utilities.
 */
public class StatusIcons {

    /**
     * Hex RGB colour strings that the colour methods below return as cell backgrounds; WHITE is
     * also the fallback for file load states.
     */
    public static final String RED = "#FFE0E0";
    public static final String YELLOW = "#FFFF99";
    public static final String GREEN = "#E0FFE0";
    public static final String DARKGREEN = "#A0FFA0";
    public static final String GRAY = "#606060";
    public static final String BLUE = "#E0E0FF";
    public static final String WHITE = "#FFFFFF";
    /**
     * Icon file names relative to WimnetKeys.RES_DIR; several constants share one file, e.g.
     * EXCLAMATION_ICON and GRAPH_ICON.
     */
    public static final String EXCLAMATION_ICON = "surveynoscheduled.gif";
    public static final String GRAPH_ICON = "surveynoscheduled.gif";
    public static final String QUESTION_ICON = "surveyscheduled.gif";
    public static final String DOWNLOAD_ICON = "download.gif";
    public static final String REPORT_ICON = "reporticon.png";
    public static final String STATIONFINDER_ICON = "stationfinder_sm.png";
    public static final String UPLOAD_ICON = "upload.gif";
    public static final String DOWNLOAD_SHP = "shp_file_download.png";
    public static final String HINT_ICON = "hinthelp.gif";
    public static final String OK_ICON = "ok.gif";
    public static final String ERROR_ICON = "error.gif";
    public static final String PRINT_ICON = "printicon.gif";
    public static final String TRAFFICMAP_ICON = "stationcontext2_btn.gif";
    public static final String GRAPH_BAR_ICON = "graph_bar.gif";
    public static final String GREEN_DOT = "greendot.gif";
    public static final String RED_DOT = "reddot.gif";
    public static final String BLUE_DOT = "bluedot.gif";
    public static final String GRAY_DOT = "blackdot.gif";
    public static final String WHEEL_ICON = "wheel.gif";
    public static final String LOADING_ICON = "ajax-loader.gif";
    /**
     * CSS class names; applyTableStyling applies the first four to the table, caption, header rows
     * and footer rows.
     */
    public static final String styletable = "tablelist";
    public static final String styletitle = "tdtitle";
    public static final String stylesubtitle = "tdsubtitle";
    public static final String stylesummary = "tdsubtitle1";
    public static final String styleerror = "rederror";
    public static final String styleweekend = "weekend";
    public static final String stylepeakhour = "peakhour";
    /**
     * HTML numeric character reference for a heavy check mark, ready to embed in markup.
     */
    public static final String CHECK_MARK = "&#10004;";

    /**
     * Get the product logo for a traffic server
     */
    public static final String TRAFFICSERVER_ICON(int release){
        // Builds the logo name from the release number, e.g. release 8 gives
        // traffic_server8_sm.png.
        return "traffic_server"+release+"_sm.png";
    }

    /**
     * Servers before release 7 use the generic stripes image.
     */
    public static final String TRAFFICSERVER_STRIPES(int release){
        // Release 7 and later get a release-specific name, e.g. release 7 yields
        // traffic_server7_stripes.png.
        if (release < 7){
            return "wellalin-stripes.png";
        }
        else{
            return "traffic_server"+release+"_stripes.png";
        }
    }

    /**
     * Builds a borderless HTMLImage whose src is the resource directory plus the file name;
     * altTitle becomes the title and may be null.
     */
    private static HTMLImage newImageHTML(String src, String altTitle){
        HTMLImage result = new HTMLImage();
        result.setSrc(WimnetKeys.RES_DIR+src);
        result.setTitle(altTitle);
        result.getImgStyle().noBorder();
        return result;
    }

    /**
     * Waiting and success carry the localised status text as title, failure and suspect get no
     * title, and any other status uses the exclamation icon with the default status text.
     */
    public static HTMLImage getSurveyStatusIconHTML(User user, TrafficSurveyStatus surveyStatus){
        switch (surveyStatus) {
            case STATUS_WAITING:
                return newImageHTML(QUESTION_ICON, getSurveyStatusText(user, surveyStatus));
            case STATUS_SUCCESS:
                return newImageHTML(OK_ICON, getSurveyStatusText(user, surveyStatus));
            case STATUS_FAILURE:
                return newImageHTML(ERROR_ICON, null);
            case STATUS_SUSPECT:
                return newImageHTML(QUESTION_ICON, null);
            default:
                return newImageHTML(EXCLAMATION_ICON, getSurveyStatusText(user, surveyStatus));
        }
    }

    /**
     * String counterpart of getSurveyStatusIconHTML; here failure is titled with the localised
     * text, and suspect goes to the default branch, giving the exclamation icon.
     */
    public static String getSurveyStatusIcon(User user, TrafficSurveyStatus surveyStatus){
        switch (surveyStatus) {
            case STATUS_WAITING:
                return getImageIconStr(QUESTION_ICON, getSurveyStatusText(user, surveyStatus));
            case STATUS_SUCCESS:
                return getOkIcon(getSurveyStatusText(user, surveyStatus));
            case STATUS_FAILURE:
                return getErrorIcon(getSurveyStatusText(user, surveyStatus));
            default:
                return getImageIconStr(EXCLAMATION_ICON, getSurveyStatusText(user, surveyStatus));
        }
    }

    /**
     * Every status other than waiting, success or failure, including suspect, gets the same
     * default label.
     */
    public static String getSurveyStatusText(User user, TrafficSurveyStatus surveyStatus){
        switch (surveyStatus) {
            case STATUS_WAITING:
                return LanguageLabel.getMessage(1128, user);
                      // Survey is waiting to be processed
            case STATUS_SUCCESS:
                return LanguageLabel.getMessage(506, user);
                      // Survey has completed
            case STATUS_FAILURE:
                return LanguageLabel.getMessage(1129, user);
                      // Survey failed with errors
            default:
                return LanguageLabel.getMessage(1271, user);
                    // Survey not scheduled
        }
    }

    /**
     * Returns the color to use for displaying status indicators.
     * @return Null if no additional color.
     */
    public static String getSurveyFieldStatusColor(SurveyFieldStatus fieldStatus){
        // A null fieldStatus throws NullPointerException at the switch; only PLACED,
        // SURVEY_COMPLETE and TIME_TO_GET get a colour.
        switch (fieldStatus){
            case PLACED:
                return BLUE;
            case SURVEY_COMPLETE:
                return GREEN;
            case TIME_TO_GET:
                return RED;
            default:
                return null;
        }
    }
    
    /**
     * Returns the text message to display to the user for a survey's field status.
     */
    public static String getSurveyFieldStatusText(TrafficSurvey survey, TrafficSurveyFieldRetrieveTimeComputer retrievalComputer, UnitFormatter uf) {
        // Asks the retrieval computer for the status, then formats the survey's actual start or
        // end time, wrapped in a Date, through the user's UnitFormatter; other states use the
        // status's own description.
        SurveyFieldStatus fieldStatus = retrievalComputer.getFieldStatus(survey);
        switch (fieldStatus) {
            case PLACED:
                return "Counting at " + uf.formatDateTime(new Date(survey.field.getActualStart()));
            case SURVEY_COMPLETE:
                return "Finished at " + uf.formatDateTime(new Date(survey.field.getActualEnd()));
            default:
                return fieldStatus.getDescription();
        }
    }

    public static void setSurveyFieldDistanceColor(HTMLTableCell cell, double distanceMeters, UnitFormatter uf) {
        String color = null;
        // Thresholds are strict: above 1000 m is red, above 100 m is yellow, otherwise green; e.g.
        // 250 m and exactly 1000 m both give YELLOW, and 100 m gives GREEN.
        if (distanceMeters > 1000){
            color = RED;
        }
        else if (distanceMeters > 100){
            color = YELLOW;
        }
        else{
            color = GREEN;
        }
        if (color != null){
            cell.getCellStyle().backgroundStyle.setBackgroundColor(color);
        }
        // Distances up to 1000 m show in the minor unit with no decimals; above that,
        // formatMajorDistance is called with 2 decimals and the major unit label, e.g. for 2500 m.
        String distunits = uf.getDistanceUnits();
        String distvalue = uf.formatDistance(distanceMeters, 0);
        if (distanceMeters > 1000.0){
            distunits = uf.getMajorDistanceUnits();
            distvalue = uf.formatMajorDistance(distanceMeters, 2);
        }
        cell.setValue(distvalue + " " + distunits);
    }

    
    public static String getLoadingIcon(long startTime, User user){
      return WimnetKeys.RES_DIR+LOADING_ICON;
    }
    
    public static String getDownloadIcon(User user, int altLabelId) {
        return getImageIcon(user, altLabelId, DOWNLOAD_ICON);
    }

    public static String getUploadIcon(User user, int altLabelId) {
        return getImageIcon(user, altLabelId, UPLOAD_ICON);
    }
    
    public static String getGeoTag(TrafficMonitoringStation station) {
        // The station counts as located when the first element of getLatLng is non-zero; otherwise
        // a non-breaking space is returned instead of an icon.
        if (station.getLatLng()[0] != 0d){
            return getImageIconStr("geotag_16.gif", null);
        }
        else{
            return "&nbsp;";
        }
    }

    public static String getErrorIcon(User user) {
        return getImageIconStr(ERROR_ICON, null);
    }

    public static HTMLImage getErrorImage(String alt){
        return newImageHTML(ERROR_ICON, alt);
    }

    public static String getErrorIcon(String text) {
        return getImageIconStr(ERROR_ICON, text);
    }

    public static String getOkIcon(String text) {
        return getImageIconStr(OK_ICON, text);
    }

    public static HTMLImage getOkImage(String alt){
        return newImageHTML(OK_ICON, alt);
    }

    public static HTMLImage getStationFinderIcon(String alt){
        return newImageHTML(STATIONFINDER_ICON, alt);
    }
    
    public static HTMLImage getPrintIcon(String text) {
        return newImageHTML(PRINT_ICON, text);
    }

    /**
     * Alt and title are added only for a non-null label and are copied into the attributes as is;
     * e.g. icon ok.gif with a null label gives <img src="RES_DIR + ok.gif" border="0" />.
     */
    private static String getImageIconStr(String icon, String altLabel) {
        StringBuilder result = new StringBuilder();
        result.append("<img src=\"");
        result.append(WimnetKeys.RES_DIR);
        result.append(icon);
        result.append("\" border=\"0\" ");
        if (altLabel != null) {
            result.append("alt=\"");
            result.append(altLabel);
            result.append("\" title=\"");
            result.append(altLabel);
            result.append("\" ");
        }
        result.append("/>");
        return result.toString();
    }

    private static String getImageIcon(User user, int altLabelId, String icon) {
        // Ids from 0 upward are resolved for the user through LanguageLabel; -1 or lower yields an
        // icon without alt or title.
        if (altLabelId > -1) {
            String altLabel = LanguageLabel.getMessage(altLabelId, user);
            return getImageIconStr(icon, altLabel);
        } else {
            return getImageIconStr(icon, null);
        }
    }

    public static HTMLImage getDownloadImage(String alt, String downloadURL){
        HTMLImage result = newImageHTML(DOWNLOAD_ICON, alt);
        // Attaches a click action, so clicking the image navigates to downloadURL.
        result.getActions().setOnClickNavigateTo(downloadURL);
        return result;
    }

    public static String getFileInfoStatusColor(TrafficDataFile.EnumLoadStatus status){
        // Null is answered with white before the switch, which would otherwise throw
        // NullPointerException; the registered, imported and completed states all share green.
        if (status == null){
            return StatusIcons.WHITE;
        }
        switch (status){
            case LOAD_ERROR:
                return StatusIcons.RED;
            case QC_ERROR:
                return StatusIcons.YELLOW;
            case WAITING:
                return StatusIcons.WHITE;
            case DB_REGISTERED:
                return StatusIcons.GREEN;
            case DB_IMPORTED:
                return StatusIcons.GREEN;
            case COMPLETED:
                return StatusIcons.GREEN;
            default:
                return WHITE;
        }
    }

    /**
     * Return background colour to add for a given station.
     */
    public static String getCellColorForStation(TrafficMonitoringStation spn){
      // Delegates with the station's counting method, WIM flag and archived flag.
      return getCellColorForStation(spn.getMethodOfTrafficVolumeCounting(), spn.
              isWIMStation(), spn.archived());
    }

    public static String getCellColorForStation(int methodOfTrafficVolumeCounting,
      boolean hasWIM, boolean isArchived) {
        // The archived flag wins over the counting method, so an archived method-3 station is
        // yellow. Methods 0 and 2 and any unknown value give null (no colour), method 1 gives
        // blue, and method 3 gives dark green with WIM and green without.
        if (isArchived) {
            return YELLOW;
        }
        switch (methodOfTrafficVolumeCounting) {
            case 0:
                return null;
            case 1:
                return BLUE;
            case 2:
                return null;
            case 3:
                return hasWIM
                        ? DARKGREEN
                        : GREEN;
            default:
                return null;
        }
    }

    public static void setCellStyle(HTMLTableCell cell, TrafficMonitoringStation station){
        // A null colour leaves the background untouched; virtual stations are also set italic and
        // right-aligned, and every cell gets nowrap.
        String cellcolor = StatusIcons.getCellColorForStation(station);
        if (cellcolor != null){
            cell.getCellStyle().backgroundStyle.setBackgroundColor(cellcolor);
        }
        if (station.isVirtual()){
            cell.getCellStyle().fontStyle.setItalic();
            cell.getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
        }
        cell.getCellStyle().textStyle.noWrap();
    }

    public static void applyTableStyling(HTMLTable table, boolean toggleRows){
        table.setStyleClass(styletable);
        if (table.hasCaption()){
            table.getCaption().setStyleClass(styletitle);
        }
        for (int row = 0; row < table.numberOfHeaderRows(); row++){
            table.getHeaderRow(row).setStyleClass(stylesubtitle);
        }
        for (int row = 0; row < table.numberOfFooterRows(); row++){
            table.getFooterRow(row).setStyleClass(stylesummary);
        }
        if (toggleRows){
            // Toggle starts true, so body rows 0, 2 and 4 get tddataon and rows 1 and 3 get
            // tddataoff.
            boolean toggle = true;
            for (int row = 0; row < table.numberOfBodyRows(); row++){
                table.getBodyRow(row).setStyleClass(toggle ? "tddataon" : "tddataoff");
                toggle = !toggle;
            }
        }

    }
}
