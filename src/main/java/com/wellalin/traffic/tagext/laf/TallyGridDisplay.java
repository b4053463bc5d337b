/*
 * Renders hourly tallies as an HTML grid with one row per day and one column per hour, shading
 * each cell by its value; it can also write the same data as CSV, or hand off to a station XML
 * printer. The write methods wrap the grid in a form. Before it they can add a script that ticks
 * days failing a volume check, and after it a button. generateHTMLTable builds the header row, one
 * row per day through toHTML_TR, and a final row of hourly averages. The options object, the user
 * and workflow time filters, the value transform and the date formats are shared state, so their
 * setters must run before write.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLInput;
import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableCell;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.WimnetKeys;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.LocationContext;
import com.wellalin.traffic.common.PATRWorkflowData;
import com.wellalin.traffic.common.TimeFilter;
import com.wellalin.traffic.common.TimeFilterGroupLevel;
import com.wellalin.traffic.common.TimeFilterRule;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.report.util.HourlyTallyResult;
import com.wellalin.traffic.report.util.TallyResultCombined;
import com.wellalin.traffic.tagext.ConvertWriter;
import com.ixnovia.io.StringTool;
import com.ixnovia.io.XMLWriter;
import com.ixnovia.math.Histogram;
import com.ixnovia.math.TimeSeries;

import java.io.PrintWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;

/**
 * Display tallies in hour x day grid with intensity
 *
 */
public class TallyGridDisplay {
    
    /**
     * Created in the constructor with a back-reference to this display, so getNumCols can ask
     * whether a workflow filter is set.
     */
    public final DataGridDisplayOptions options;
    
    public static enum TallyGridUnitTransform {speed, temperature};
    
    private TallyGridDisplayValueTransform valueTransform = null;
    
    /**
     * Formats the checkbox values of the grid as yyyy/MM/dd, independent of the display format
     * held in sdf.
     */
    private final SimpleDateFormat sdfTF;
    
    public TallyGridDisplay(User user) {
        options = new DataGridDisplayOptions(user, this);
        // The default row label shows the date and a short weekday; setDateformat can replace it
        // before rendering.
        setDateformat( "yyyy-MM-dd EEE" );
        sdfTF = TimeUtils.simpleDateFormat("yyyy/MM/dd");
    }
    
    
    /**
     * Set transform to user-preferred units etc (speed, temperature)
     *
     */
    public void setValueTransform(TallyGridUnitTransform transform) {
        // Each enum constant picks one transform built from options.uf. generateHTMLTable applies
        // it to every hourly and sub-hourly value before the values are summed, shaded or
        // truncated to int. The CSV writer does not use it.
        TallyGridDisplayValueTransform value=null;
        switch (transform) {
            case speed: value=new SpeedDisplayTransform(options.uf);break;
            case temperature: value=new TemperatureDisplayTransform(options.uf);break;
        }
        this.valueTransform=value;
    }
    
    public interface TallyGridDisplayValueTransform {
        /**
         * Receives the hour of day (0-23) along with the raw value, so a conversion may depend on
         * the hour.
         */
        double convert(int hour, double value);
    }
    
    /**
     * Formats the date label, the date passed to the edit handler and the workflow last-action
     * title.
     */
    protected SimpleDateFormat sdf;
    
    public final void setDateformat(String value) {
        sdf=TimeUtils.simpleDateFormat(value);
    }
    
    /**
     * Has no effect.
     */
    public void setShowSubPeriods(boolean value) {
        
    }
    
    /**
     * The user filter decides which rows get a checked checkbox and which days are left out of the
     * averages in select mode. The workflow filter only feeds the WF column.
     */
    private TimeFilter userTimefilter;
    private TimeFilter wfTimefilter;
    
    
    public void setTimefilter(TimeFilter value) {
        userTimefilter = value;
    }
    
    protected TimeFilter getTimefilter() {
        return userTimefilter;
    }
    
    private boolean hasWorkflow() { return (wfTimefilter != null); }
    
    public void setWorkflowTimeFilter(TimeFilter tf) {
        wfTimefilter=tf;
    }
    
    protected TimeFilter getTimefilterWorkflow() {
        return wfTimefilter;
    }
    
    
    /**
     * A day with no values passes. A day with 1-23 hourly values fails. A full day fails when its
     * sum is below 20% or above 400% of the ADT. Example with ADT 1000: a sum of 150 fails, 2500
     * passes and 4100 fails.
     */
    private boolean dayPassQA(HourlyTallyResult reportresult,int day,double ADT) {
        int valuesInDay=reportresult.countValuesInDay(day);
        if (valuesInDay==0) return true;
        if (valuesInDay<24) return false;
        
        double adt=reportresult.sumValuesInDay(day);
        if (adt<(0.2d*ADT)) return false;
        if (adt>(4.0d*ADT)) return false;
        
        return true;
    }
    
    
    /**
     * Writes the script function selectPartialDays. For each shown day that fails dayPassQA, it
     * clicks that day's checkbox unless the box is already ticked. Clicking, rather than setting
     * checked, also fires the onclick handler attached in toHTML_TR. Checkbox names cbN use the
     * category index of the time series, which lines up with the counti index used when the rows
     * are built.
     */
    protected final void printTimeFilterSelectJavascriptTop(HourlyTallyResult reportresult,TimeFilter tf,PrintWriter out) throws Exception {
        GregorianCalendar cal=TimeUtils.newCalendar(0);
        
        TimeSeries tallies=reportresult.getTimeSeries_DontCallMe();
        
        out.println("<script>");
        out.println();
        
        out.println("  function selectPartialDays() {");
        out.println("    var fm = document.fmTimeFilter;");
        
        double ADT=reportresult.getADT();
        
        for (int day=0;day<tallies.numberOfCategories();day++){
            Histogram qa=tallies.getCategory(day);
            cal.setTimeInMillis(qa.getPeriodFrom());
            
            // Hidden weekdays have no checkbox in the grid, so no script line is written for them.
            if (!options.shouldShowday(cal.get(Calendar.DAY_OF_WEEK))) continue;
            
            boolean checkDay=dayPassQA(reportresult,day,ADT);
            
            if (!checkDay) {
                // The trailing script comment carries the period start in milliseconds, to help
                // identify the day when reading the page source.
                out.println("   if (!fm.cb"+day+".checked) fm.cb"+day+".click();  // "+qa.getPeriodFrom());
            }
            
        }
        out.println("    ");
        
        
        
        out.println("  }");
        out.println();
        out.println("</script>");
    }
    
    
    private void printUpdateTimeFilterButton(PrintWriter out,boolean disabled) {
		// The label is message 713. When disabled is true, the button is rendered inert.
		out.println("<input type=\"button\" onclick=\"updateTimeFilter()\" value=\""+options.getMessage(713)+"\""+(disabled?" disabled":"")+" />");
		out.flush();
    }    
    
    
    private void printAutoSuggestJavascriptBottom(boolean enabled,PrintWriter writer) throws Exception {
        // The label is message 1102. write enables this button only when a user time filter is
        // set.
        writer.println("<input type=\"button\" onclick=\"selectPartialDays()\" value=\""+options.getMessage(1102)+"\" "+(enabled?"":"disabled")+" />");
        
    }
    
    
    /**
     * Writes the update button and a hidden form, fmUpdateTimeFilter, that posts the date range
     * and the filter identity to the operation page. The button is enabled only when enabled is
     * true.
     */
    protected void printTimeFilterSelectJavascriptBottom(long datefrom,long dateto,boolean enabled,PrintWriter writer) throws Exception {
        
        printUpdateTimeFilterButton(writer,!enabled);
        
        SimpleDateFormat sdf2=TimeUtils.simpleDateFormat("yyyy/MM/dd");
        
        
        if (userTimefilter!=null) {
            writer.println("<script>");
            // The page must already define toggleTimeFilterCheckboxes, because this call runs as
            // soon as the script is parsed.
            writer.println("  toggleTimeFilterCheckboxes();");
            writer.println("</script>");
        }
        
        
        writer.println("<form name=\"fmUpdateTimeFilter\" action=\""+WimnetKeys.OPERATION_JSP+"\" enctype=\"multipart/form-data\" method=\"post\">");
        writer.println("  <input type=\"hidden\" name=\"actionid\" value=\""+options.actionid+"\" />");
        // Both dates use yyyy/MM/dd, the same format as the checkbox values, so the request sees
        // one date format.
        writer.println("  <input type=\"hidden\" name=\"fromdate\" value=\""+sdf2.format(new Date(datefrom))+"\" />");
        writer.println("  <input type=\"hidden\" name=\"todate\" value=\""+sdf2.format(new Date(dateto))+"\" />");
        
        if (userTimefilter!=null) {
            // The group name comes from data and goes inside an attribute value, so it is escaped.
            writer.println("  <input type=\"hidden\" name=\"_heading\" value=\""+escapeHtml(userTimefilter.getFilterGroupName())+"\" />");
            writer.println("  <input type=\"hidden\" name=\"objid\" value=\""+userTimefilter.getObjectId()+"\" />");
            writer.println("  <input type=\"hidden\" name=\"level\" value=\""+userTimefilter.getLevel()+"\" />");
        }
        
        // Written empty here; nothing in this method fills it.
        writer.println("  <input type=\"hidden\" name=\"rules\" value=\"\" />");
        
        writer.println("</form>");
	}    
    
    
    /**
     * Null input returns null. Each of the five HTML-special characters becomes an entity, so
     * a"b<c becomes a&quot;b&lt;c.
     */
    private static String escapeHtml(String s) {
        if (s==null) return null;
        StringBuilder sb=new StringBuilder(s.length());
        for (int i=0;i<s.length();i++) {
            char ch=s.charAt(i);
            switch (ch) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }
    
    
    /**
     * The colour array c comes from TallyGridImaging.getGrayScale. Its boolean result decides
     * whether the text is drawn in white for contrast. The colour is set even when the value is
     * left blank.
     */
    private void printCell(HTMLTableCell cell, char[] c,int value,boolean hasValue,boolean font) throws Exception {
		cell.getCellStyle().backgroundStyle.setBackgroundColor(c);
        if (font) cell.getCellStyle().textStyle.setColor("white");
        if (hasValue) cell.setValue(value);
	}

    
    public final int[] write(HourlyTallyResult reportresult, LocationContext context, Writer writer,boolean hasLink) throws Exception {
		// Passes null as the sub-period part, so the output has no sub-period rows.
		return write(new TallyResultCombined(reportresult,null),context,ConvertWriter.toPW(writer),hasLink);
	}
    
    
    public int[] write(TallyResultCombined reportresult, LocationContext context, Writer writer,boolean hasLink) throws Exception {
		return write(reportresult,context,ConvertWriter.toPW(writer),hasLink);
	}    

    
    /**
     * Returns the 24 hourly averages computed by generateHTMLTable. The form named fmTimeFilter is
     * what selectPartialDays reads as document.fmTimeFilter, which is how it reaches the cbN
     * checkboxes.
     */
    protected int[] write(TallyResultCombined reportresult, LocationContext context, PrintWriter writer,boolean hasLink) throws Exception {
		if (options.printSelect) printTimeFilterSelectJavascriptTop(reportresult.hres,userTimefilter,writer);
        
        // Only switches the link on. A later call with false leaves an earlier true in place.
        if (hasLink) options.hasLink=true;
        
        writer.println("<form name=\"fmTimeFilter\">");
        int[] result=new int[24];

        HTMLTable table=generateHTMLTable(result,reportresult,context);
        HTMLRenderer.render(writer,table);
    
        writer.println("</form>");
        

		if (options.printAutosuggest)  printAutoSuggestJavascriptBottom(userTimefilter!=null,writer);

		writer.flush();
		return result;
	}

    
    /**
     * Fills the caller's accumulatedVolumes in place: first with per-hour sums over the counted
     * days, then with their integer averages. The array must have 24 zeroed slots. Days are
     * counted only when they are not inside a user rule, or when select mode is off.
     */
    public HTMLTable generateHTMLTable(int[] accumulatedVolumes, TallyResultCombined reportresult,LocationContext context) throws Exception {
        int overallTotal=0;
        int accumulatedDays=0;
            
        boolean showSubPeriods=(reportresult.sres!=null);
        int days=reportresult.hres.getDays();

        int periodsPerHour=0;
        

        if (showSubPeriods) {
            // Example: 96 sub-periods give 4 per hour, and the sub-rows are then labelled 0, 15,
            // 30 and 45 minutes.
            periodsPerHour=reportresult.sres.getSubPeriods()/24;
        }
        
        int daysPerWeek=7;
        if (options.showDays!=0) {
            if (options.showDays<8) daysPerWeek=1;
            else if (options.showDays==8) daysPerWeek=5;
            else if (options.showDays>=9) daysPerWeek=2;
        }
        
        HTMLTable result=new HTMLTable(options.getNumCols());
        result.setStyleClass("tallygrid"); 
        
        HTMLTableRow tableRow=result.addBodyRow();
        
        int col=0;
        
        tableRow.setStyleClass("tallygridaxis");
        
        // The header cells must follow the same column order as toHTML_TR: checkbox, date, hours
        // 0-23, total, WF, edit. The edit column gets no heading, so col is only advanced for it.
        if (options.printSelect) tableRow.getCell(col++).cellValue="&nbsp;";
        
        HTMLTableCell tc=tableRow.getCell(col++);
        tc.cellValue="&nbsp;";
        tc.getCellStyle().boxStyle.setWidthPx(20);
        
        for (int i=0;i<24;i++) {
            tc=tableRow.getCell(col++);
            tc.cellValue=Integer.toString(i);
            tc.getCellStyle().boxStyle.setWidthPx(20);
        }
        
        if (options.dailyTotals) {
            tableRow.getCell(col++).cellValue=options.getMessage(174);
        }
        
        
        if (hasWorkflow()) {
            tableRow.getCell(col).cellValue="WF";
            tableRow.getCell(col).setTitle("Work flow");
            col++;
        }
        
        
        if (options.editDay!=null) {
            col++;
        }
        
        
        int counti=0;

        // col is reset here, but the average row further down sets it again before use.
        col=0;
        
        char[] c=new char[6];
        // Every row, including the sub-period rows and the average row, is shaded against this one
        // range, so the shading is comparable across the whole grid.
        double max=reportresult.hres.getMax();
        double min=reportresult.hres.getMin();

        int[] accumulatedHours=new int[24];

        GregorianCalendar cal=TimeUtils.newCalendar(reportresult.getFromTime());
        
        for (int day=0;day<days;day++) {
            // Hidden days still advance the calendar and counti, so later rows keep the date and
            // checkbox index that match their day in the result.
            if (!options.shouldShowday(cal.get(Calendar.DAY_OF_WEEK))) {
                cal.add(Calendar.DATE,1);
                counti++;
                continue;
            }


            double[] hourlyValues=new double[24];
            
            double[][] subHourlyValues=new double[periodsPerHour][24];
            
            
            TimeFilterRule tfuserrule=null;
            if (userTimefilter!=null) tfuserrule=userTimefilter.insideRule(cal.getTimeInMillis());
            // True when the day is outside every user rule, or when select mode is off. Only such
            // days go into the averages and the overall total.
            boolean isTimeFilterOn=(tfuserrule==null || (!options.printSelect));
            
            
            for (int hour=0;hour<24;hour++) {
                if (reportresult.hres.hasResult(day, hour)) {
                    double rawValue=reportresult.hres.get(day,hour).getNumber();
                    hourlyValues[hour]=(valueTransform!=null? valueTransform.convert(hour, rawValue) : rawValue);

                    if (showSubPeriods) {
                        for (int p=0;p<subHourlyValues.length;p++) {
                            // Sub-period p of hour h is read at index h*periodsPerHour+p. Example:
                            // with 4 periods per hour, hour 2 reads indexes 8-11. For an hour with
                            // no result these slots stay 0.0, not NaN, so the sub-rows show a zero
                            // there.
                            rawValue=reportresult.sres.get(day,hour*periodsPerHour+p).getNumber();
                            subHourlyValues[p][hour]=(valueTransform!=null? valueTransform.convert(hour, rawValue) : rawValue);
                        }
                    }

                    if (isTimeFilterOn) {
                        // The running sum is truncated to int at each step. Example: 10 plus 3.7
                        // gives 13.
                        accumulatedVolumes[hour]=(int)(accumulatedVolumes[hour]+hourlyValues[hour]);
                        accumulatedHours[hour]++;
                    }

                } else {
                    hourlyValues[hour]=Double.NaN;
                }
            }

            TimeFilterRule tfworkflowrule=null;
            if (wfTimefilter!=null) tfworkflowrule=wfTimefilter.insideRule(cal.getTimeInMillis());
            
            // The sub-period rows come before the day's main row. They carry no checkbox, date
            // link, rule, workflow or edit data; periodId and the minutes per period become the
            // row label.
            if (showSubPeriods && periodsPerHour>1) {
                  for (int p=0;p<periodsPerHour;p++) {
                      toHTML_TR(result.addBodyRow(), reportresult.getStreamId(), subHourlyValues[p], max, min, counti, cal, null, null, false, false, p, (60/periodsPerHour),context);
                  }
            }


            int dailyTotal=toHTML_TR(result.addBodyRow(), reportresult.getStreamId(), hourlyValues, max, min, counti, cal, tfuserrule, tfworkflowrule,options.hasLink,true,-1,-1,context);

            if (isTimeFilterOn) {
                overallTotal+=dailyTotal;
                // Only days with a positive total count toward the daily-total average, so empty
                // days do not pull it down.
                if (dailyTotal>0) accumulatedDays++;
            }

            cal.add(Calendar.DATE,1);
            counti++;



        } // loop over days aka rows


        int numCols=options.getNumCols();
        HTMLTableRow hr1=result.addBodyRow();
        // One cell spans every column to draw a divider line.
        hr1.setColSpan(0,numCols,"<hr />");



        HTMLTableCell cell=null;

        col=0;
        HTMLTableRow avgRow = result.addBodyRow();
        
        // Any exception while filling the average row is caught, and the table is returned with
        // that row ending where the exception happened. With dailyTotals on and no counted day,
        // the integer division below throws, so the total cell is missing.
        try {
            if (options.printSelect) {
                cell=avgRow.getCell(col++);
                cell.setValue("&nbsp;");
                cell.setStyleClass("tallygridaxis");
            }
            cell=avgRow.getCell(col++);
            cell.setValue(options.getMessage(736));
            cell.getCellStyle().textStyle.setTextAlign("right");
            cell.setStyleClass("tallygridaxis");

            for (int hour=0;hour<24;hour++) {
                
                boolean hasValue=(accumulatedHours[hour]>0);

                // Integer division. Example: a sum of 130 over 3 days averages to 43.
                if (hasValue) accumulatedVolumes[hour]/=accumulatedHours[hour];

                boolean font=TallyGridImaging.getGrayScale(accumulatedVolumes[hour],max,min,options.brightness,options.contrast,c);

                cell=avgRow.getCell(col++);
                printCell(cell,c,accumulatedVolumes[hour],hasValue,font);
            }

            if (options.dailyTotals) {
                cell=avgRow.getCell(col++);
                cell.setValue(overallTotal/accumulatedDays);
                cell.setStyleClass("tallygridaxis");
            }
            
            if (options.editDay!=null) {
                cell=avgRow.getCell(col++);
                cell.setValue("&nbsp;");
                cell.setStyleClass("tallygridaxis");
            }

        } catch (Exception e) {
            
        }
        return result;        
    }
    

    /**
     * Fills one grid row and returns the sum of its hourly values after each is truncated to int.
     * Example: 12.9 and 3.9 add up to 15. Date rows pass hasDate true. Sub-period rows pass false,
     * and their label is durationMinutes*periodId.
     */
    private int toHTML_TR(HTMLTableRow result, int locId, double[] hourlyValues,double max,double min,int dayIndex,GregorianCalendar cal,TimeFilterRule userRule,TimeFilterRule workflowStatus,boolean hasLink,boolean hasDate,int periodId,int durationMinutes,LocationContext context) throws Exception {
        result.getRowStyle().boxStyle.setHeightPx(20);
        int cid=0;
        
        String ruleData=null;
        // The rule description only goes on dated rows in select mode. The edit handler and the
        // location notes read it back.
        if (userRule!=null && options.printSelect && hasDate) ruleData=userRule.getDescription();
        
        if (options.printSelect) {
            HTMLInput cb = null;
            if (hasDate) {
                // The name cb plus the day index is what selectPartialDays clicks. The box starts
                // ticked when the day falls inside a user rule.
                cb = HTMLInput.newCheckbox("cb"+dayIndex,sdfTF.format(cal.getTime()),userRule!=null);
                cb.getActions().setOnClick(options.onTimeFilterSelect);

                // When printSelect is on and a user time filter is set, this reads its level for
                // every dated row. Rows at the SECONDARY level get a disabled checkbox.
                if (userTimefilter!=null && userTimefilter.getLevel()==TimeFilterGroupLevel.SECONDARY) cb.setDisabled();
            
                // The title is set on cell 0 because the edit link reads it back as
                // cells[0].title.
                if (ruleData!=null) result.getCell(cid).setTitle(ruleData);
            }
            result.getCell(cid).setStyleClass("tallygridaxis");
            // On sub-period rows cb stays null, which leaves an empty cell that keeps the columns
            // aligned.
            result.getCell(cid).setValue(cb);
            cid++;
        }
        
        result.getCell(cid).setStyleClass("tallygridaxis");
        result.getCell(cid).getCellStyle().textStyle.noWrap();
        // write date
        if (hasDate) {
            if (hasLink) {
                HTMLAnchor anchor = ViewStationHTMLAnchor.viewVolumeByHourReportSplit(cal,0,sdf.format(cal.getTime()));
                result.getCell(cid).setValue(anchor);
            } else {
                result.getCell(cid).setValue(sdf.format(cal.getTime()));
            }
        } else {
            result.getCell(cid).setValue(durationMinutes*periodId);
        }
        cid++;
        
        // write values from hour 0 to 23.
        int dailyTotal=0;
        char[] c=new char[6];
        
        boolean dayHasValue=false;
        for (int hour=0;hour<24;hour++) {
            
            // Missing hours are NaN and leave an empty cell. cid still advances for them, so later
            // hours stay in their own columns.
            boolean hasValue=!Double.isNaN(hourlyValues[hour]);
            
            if (hasValue) {
                dayHasValue=true;
                boolean font=TallyGridImaging.getGrayScale(hourlyValues[hour],max,min,options.brightness,options.contrast,c);

                int value=(int)hourlyValues[hour];

                dailyTotal+=value;
                printCell(result.getCell(cid),c,value,hasValue,font);
            }
            cid++;
        }
        
        if (options.dailyTotals) {
            result.getCell(cid).setStyleClass("tallygridaxis");
            // A day with no value at all leaves the total blank instead of showing 0.
            if (dayHasValue) {
                result.getCell(cid).setValue(dailyTotal);
            }
            result.getCell(cid).getCellStyle().textStyle.setTextAlign("right");
            cid++;
        }
        
        if (hasWorkflow()) {
            if (workflowStatus!=null) {
                HTMLTableCell cl=result.getCell(cid);
                // The rule description holds the encoded workflow state. The user name is escaped
                // before display, status codes 1 and 2 get their own background colours, and the
                // last-action date becomes the cell title when it is positive.
                PATRWorkflowData wf=PATRWorkflowData.parse(workflowStatus.getDescription());
                cl.setValue(escapeHtml(wf.userName));
                
                switch (wf.statusCode) {
                    case 1: cl.getCellStyle().backgroundStyle.setBackgroundColor("#FFFF99");break;
                    case 2: cl.getCellStyle().backgroundStyle.setBackgroundColor("#E0FFE0");break;
                }

                if (wf.actionDate>0) cl.setTitle("Last action: "+sdf.format(wf.actionDate));
            }
            // cid advances even without a rule, so the WF column stays aligned on every row.
            cid++;
        }
        
        
        if (options.editDay!=null) {
            StringBuilder href2 = new StringBuilder();

            // Builds a call to the page function named by editDay with these arguments: location
            // id, day start in milliseconds, the formatted date, the table row, the first hour
            // column, and the rule text or null. The anchor's parent is the cell, and that cell's
            // parent is the row.
            href2.append("javascript:"+options.editDay+"(");
            href2.append(locId); href2.append(", ");
            href2.append(cal.getTimeInMillis());href2.append(", '");
            href2.append(sdf.format(cal.getTime())); href2.append("', this.parentElement.parentElement, "+options.getFirstCountCol());
            if (ruleData!=null) {
                href2.append(", this.parentElement.parentElement.cells[0].title");
            } else {
                href2.append(", null");
            }
            href2.append(")");
            
            HTMLAnchor anchor  = HTMLAnchor.createAsOnclick(options.getMessage(428),href2.toString());

            result.getCell(cid).setStyleClass("tallygridaxis");
            result.getCell(cid).setValue(anchor);
            cid++;
            
            if (options.printSelect) {
                HashSet<Integer> locs = new HashSet<>();
                
                // Each piece of the rule text split on '|' may hold location ids between brackets.
                // The set removes repeats, so "a[3,5]|b[5]" gives {3,5}.
                String[] rules = StringTool.split(ruleData, '|');
                
                if (rules != null && rules.length > 0) {
                    for (String rule : rules) {
                        if (rule != null && rule.contains("[") && rule.contains("]")) {
                        
                            String locPart = rule.substring(rule.indexOf("[")+1, rule.indexOf("]"));

                            int[] ruleLocs = StringTool.splitInt(locPart, ",");
                            for (int loc : ruleLocs) {
                                locs.add(loc);
                            }
                        }
                    }
                    
                }

                if (ruleData != null && context != null) {
                    StringBuilder sb = new StringBuilder();
                    if (locs.size()>0){
                        for (int locError : locs){
                            // An id that matches one of the site's logging positions is reported
                            // by its channel. Any other id is reported as a bare location. Each
                            // entry ends with a comma.
                            TrafficMonitoringStation tms = context.getSite();

                            if(tms.getLoggingPositions().getPositionById(locError) != null){
                                sb.append("Issues with channels ");
                                sb.append("ch=");
                                sb.append(tms.getLoggingPositions().getPositionById(locError).getChannel());
                            }else {
                                sb.append("Issues with location ");
                                sb.append("loc=");
                                sb.append(locError);
                            }
                            sb.append(",");
                        }
                    }else {
                        // When no piece has bracketed ids, the raw rule text is shown as it is.
                        sb.append(ruleData);
                    }

                    result.getCell(cid).setValue(escapeHtml(sb.toString()) );
                }
                // The notes column advances even when it is left empty, so rows without a rule
                // keep the same width.
                cid++;
            }

            
        }
        
        return dailyTotal;
    }

    /**
     * Writes an XML declaration, an optional stylesheet instruction and a root element around the
     * station printout. The finally block closes the root even if printing throws, and the
     * exception still reaches the caller.
     */
    public void writeAsXML(HourlyTallyResult reportresult,LocationContext context,String styleSheet, PrintWriter writer) throws Exception {
		XMLWriter x = new XMLWriter(writer);
		x.writeXMLDescriptor("1.0", "UTF-8");
        if (styleSheet!=null) x.writeXSL(styleSheet);
		x.writeOpenTag("wellalin");

		x.flush();
		try {
            WimnetWebHelper.getWimnetService().getSytaTorForXML().printStation(context.getSite(),"0",false,null,options.user, x);
		} finally {
			x.writeCloseTag("wellalin");
			x.flush();
		}

	}
    
    /**
     * Writes the property name, a header row, one line per shown day and a final line of per-hour
     * integer averages. Unlike the grid, the CSV applies no value transform and averages every
     * shown day whatever the time filter says.
     */
    public void writeAsCSV(HourlyTallyResult reportresult,LocationContext context, PrintWriter writer) throws Exception {

	 	// The comma inside the pattern makes the date and the weekday two separate CSV fields,
	 	// matching the date and dayofweek headers.
	 	SimpleDateFormat sdf2=TimeUtils.simpleDateFormat("yyyy-MM-dd,EEE");
        
        int[] accumulatedVolumes=new int[24];
        int[] accumulatedHours=new int[24];
        
        GregorianCalendar cal=TimeUtils.newCalendar(reportresult.getFromTime());

        // write property name
        String property=reportresult.getRequest().getParameter("tallyproperty");
        writer.println("property,"+WimnetWebHelper.getWimnetService().getDictionary().lookup(options.user, property));


        
        writer.print("date,dayofweek,");
        for (int hour=0;hour<24;hour++) {
            writer.print(hour);
            writer.print(',');
        }
        if (options.dailyTotals) {
            writer.print("total,"); 
        }
        writer.println();
        
        writer.flush();
        
        
        for (int day=0;day<reportresult.getDays();day++) {
            if (options.shouldShowday(cal.get(Calendar.DAY_OF_WEEK))) {
                writer.print(sdf2.format(cal.getTime())); writer.print(',');

                int dailyTotal=0;

                for (int hour=0;hour<24;hour++) {
                    // Values are truncated to int before they are summed. Hours without a result
                    // become a single space, so every line keeps 24 hour fields.
                    int value=(int)reportresult.get(day, hour).getNumber();
                    boolean hasValue=reportresult.hasResult(day, hour);

                    if (hasValue) {
                        dailyTotal+=value;

                        accumulatedVolumes[hour]+=value;
                        accumulatedHours[hour]++;

                        writer.print(value);
                    } else {
                        writer.print(' ');
                    }
                    writer.print(',');
                }
                if (options.dailyTotals) { writer.print(dailyTotal); writer.print(','); }
                
                writer.println();
            
            }
            
            writer.flush();
            
            // The calendar advances for hidden days too, so it stays in step with the day index.
            cal.add(Calendar.DATE,1);                
        }
        
        
        // calculate and write accumulated averages
        writer.print(options.getMessage(736)); writer.print(", ,");

        for (int hour=0;hour<24;hour++) {

            boolean hasValue=(accumulatedHours[hour]>0);
            
            if (hasValue) {
                writer.print(accumulatedVolumes[hour]/accumulatedHours[hour]);
            } else {
                writer.print(' ');
            }
            writer.print(',');
        }
        // Fills the total column with a blank, because no average total is computed here.
        if (options.dailyTotals) writer.print(" ,");
        writer.println();
        
        
        writer.flush();
        
    }
    
    /**
     * An inner class, so each instance belongs to one display. getNumCols reads the parent's
     * workflow state through _parent.
     */
    public class DataGridDisplayOptions extends StandardReportTableFactory.ReportTableFormatOptions {
    
        public String img=WimnetKeys.RES_DIR+"greendot.gif";

        public boolean hasLink = false;
        public boolean printSelect=false;
        public boolean printAutosuggest=false;
        public String editDay=null;
        public boolean dailyTotals = false;
        
        /**
         * Script attached to each day checkbox's onclick. The clicks done by selectPartialDays
         * trigger it as well.
         */
        public String onTimeFilterSelect=null;

        private TallyGridDisplay _parent;
        
        public DataGridDisplayOptions(User user,TallyGridDisplay parent) {
            super(user);
            _parent=parent;
        }
        public int getNumCols() {
            // 25 counts the date column plus 24 hours. Select mode adds 2: the checkbox column and
            // the location notes column that toHTML_TR writes when editDay is also set. Example:
            // select on with totals gives 2+25+1 = 28.
            return (printSelect?2:0)+25+(dailyTotals?1:0)+(_parent.hasWorkflow()?1:0)+(editDay!=null?1:0);
        }
        
        public int getFirstCountCol() {
            // Index of the hour-0 column: 1 normally, 2 when a checkbox column comes first.
            return (printSelect?1:0)+1;
        }
        
        // 0: all days, 1-7: a single day of week, 8: weekdays, 9 and above: weekends
        public int showDays=0;
        
        public boolean showAllDays() { return (showDays==0); }
        
        /**
         * Takes a Calendar DAY_OF_WEEK value, where Sunday is 1 and Saturday is 7. With 8, Monday
         * to Friday (2-6) pass. With 9 or more, Sunday and Saturday pass. With 1-7, only that
         * weekday passes, so 3 shows only Tuesdays.
         */
        public boolean shouldShowday(int day) {
            if (showDays==0) return true;
            if (showDays==8) {
                if (day>1&&day<7) return true;
            } else if (showDays>=9) {
                if (day==1||day==7) return true;
            }
            return (day==showDays);
        }
        
        /**
         * Passed with brightness to TallyGridImaging.getGrayScale for every shaded cell.
         */
        public double contrast=1.0d;
        public double brightness=1.0d;
        
        /**
         * Posted as actionid by the fmUpdateTimeFilter form.
         */
        public String actionid="update_timefiltertally";
        
    }
    
    
        
}
