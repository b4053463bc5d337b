/*
 * Renders traffic estimation factor profiles, and blanket count report results, as styled HTML
 * tables. printTable and toRowOfValuesOnly pick a table builder by factor type or profile period.
 * Each builder makes the header through standardTable, keeps profiles whose year matches (0 keeps
 * all), and fills rows through add*Row helpers. Those helpers call standardRow first for striping,
 * label, year and trailing link columns, then write factor cells coloured by TallyGridImaging and
 * optionally turned into inputs named "p" plus a number. The public methods that take a
 * BlanketCountReportResult build one row per sorted group key and return a
 * SeasonalDailyTableOutput. All builders share the options object (flags plus per-year process
 * rules) and the psG site group lookup, both set up in the constructor.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLInput;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableCell;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.adt.ACFAnalyzer;
import com.wellalin.traffic.adt.AnnualStationStatisticsYearHistory;
import com.wellalin.traffic.common.EstimationProfile;
import com.wellalin.traffic.common.EstimationProfileList;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.TrafficFactorSet;
import com.wellalin.traffic.common.TrafficFactorsVehClass;
import com.wellalin.traffic.ps.PsSiteGroup;
import com.wellalin.traffic.report.util.BlanketCountReportResult;

import java.text.DecimalFormat;
import java.util.List;

public class TrafficFactorDisplay {
    
    /**
     * df3 gives three decimals, so a factor of 1.2 prints as "1.200", and df5 gives five, as in
     * "1.20000". DecimalFormat is not synchronized, so one display instance should render on one
     * thread at a time.
     */
    private DecimalFormat df3 = new DecimalFormat("0.000");
    private DecimalFormat df5 = new DecimalFormat("0.00000");
    /**
     * Final but mutable: callers can switch addEditorLinks or addStationGroupLinks off after
     * construction and before rendering, and every later table reflects it.
     */
    public final TrafficFactorDisplayOptions options;
    
    /**
     * Loads the per-year process rules into options and the site group lookup into psG from the
     * service. Nearly every builder depends on both: row helpers call options.yearRules.getRules
     * and standardRow calls psG.
     */
    public TrafficFactorDisplay(User u) {
        options = new TrafficFactorDisplayOptions(u);
        options.yearRules = WimnetWebHelper.getWimnetService().getAnnualStationStatisticsComputer().getAnnualStationStatisticsRules();
        psG = WimnetWebHelper.getWimnetService().getPs().getPsSitegroup();
    }
    
    
    /**
     * Public read-only entry point. It always includes the title and link columns and never
     * produces input fields, whatever the factor type.
     */
    public HTMLTable printTable(EstimationProfile.FactorType factorType, int selectedYear, EstimationProfileList factors) {
        
        return toTable(factorType, selectedYear, factors, false);
    }

    /*
     * Renders a single profile as a table of its values only, without the title and link columns
     */
    public HTMLTable toRowOfValuesOnly(EstimationProfile profile, boolean shouldEdit) {
        // Wraps the single profile in a list so the list-based builders can be reused. Passing
        // selectedYear 0 turns off the year filter, so the profile is always rendered.
        EstimationProfileList factors = new EstimationProfileList();
        factors.add(profile);
        
        // Dispatches on the profile's period, not on a requested factor type, and passes addTitle
        // false so only value columns appear. For any period not listed the result is null, which
        // callers must handle.
        switch (profile.getPeriod()) {
            case ACF_And_Truck: return toACFAndTruckTable(factors, 0, true, false, shouldEdit);
            case SeasonalAndDaily: return toSeasonalDailyTable(factors, 0, false, shouldEdit);
            case Annual: return toAnnualTable(factors, 0, false, shouldEdit);
            case Phvdhv:    return toPhvDhvTable(factors, 0, false, shouldEdit);
            case HourByDow:    return toHourlyByDowyFactorTable(factors, 0, false, shouldEdit);
            case ClassFactors:    return toClassFactorTable(factors, 0, false, shouldEdit);
            default: return null;
        }

    }
    
    /**
     * Central dispatcher used by printTable. The combined types and ClassFactors honour
     * shouldEdit, while the plain ACF, Hourly, Daily and Seasonal builders take only the list and
     * year.
     */
    private HTMLTable toTable(EstimationProfile.FactorType factorType, int selectedYear, EstimationProfileList factors,boolean shouldEdit) {
        switch (factorType) {
            case ACF_And_Truck: return toACFAndTruckTable(factors, selectedYear, true, true, shouldEdit);
            case SeasonalAndDaily: return toSeasonalDailyTable(factors, selectedYear, true, shouldEdit);
            case Annual: return toAnnualTable(factors, selectedYear, true, shouldEdit);
            case Phvdhv: return toPhvDhvTable(factors, selectedYear, true, shouldEdit);
            case HourByDow: return toHourlyByDowyFactorTable(factors, selectedYear, true, shouldEdit);
            case ClassFactors: return toClassFactorTable(factors, selectedYear, true, shouldEdit);

            // ACF reuses the ACF-and-truck layout with addTrucks false, so each profile gets just
            // the ACF, pairs and alternate rows.
            case ACF: return toACFAndTruckTable(factors, selectedYear, false, true, shouldEdit);
            case Hourly: return toHourlyTable(factors, selectedYear);
            case Daily: return toDailyTable(factors, selectedYear);
            case Seasonal: return toSeasonalTable(factors, selectedYear);
            default: return null;
        }
    }
    
    /**
     * Returns the ratio of annual to period average traffic, for example aadt 1200 over a month
     * average of 1000 gives 1.2. A non-positive divisor yields 0.0, which callers show as "-"
     * instead of dividing by zero.
     */
    private double calcFactor(double aadt, double adtm) {
        if (adtm > 0.0) {
            return aadt/adtm;
        }
        return 0.0;
    }
    
    /**
     * Result of the report builders. totalResults sums station counts added per row, and
     * sortedKeySize is the number of group keys in the report, even when a group's row ends in
     * error.
     */
    public class SeasonalDailyTableOutput {
        public HTMLTable table;
        public int totalResults = 0;
        public int sortedKeySize = 0;
    }
    
    /**
     * Set only in the constructor and used for every site group lookup. Lookups that throw are
     * caught at each call site.
     */
    private PsSiteGroup psG;
    /**
     * Builds the seasonal-and-daily report from a blanket count result: one row per sorted group
     * key with the station count, twelve monthly factors and seven daily factors. Each factor is
     * aadt divided by that period's average. Rows are sorted on column 0 once all are added.
     */
    public SeasonalDailyTableOutput toSeasonalDailyTable(String title,BlanketCountReportResult result) throws Exception{
        int h = 0;
        // 23 columns: two leading headers, a blank spacer, 12 months, a second spacer and 7 days
        // (2+1+12+1+7). The null entries give the spacer columns, which are styled at the end.
        String[] headers = new String[23];
        headers [h++] = options.getMessage(1266); // Group code
        headers [h++] = options.getMessage(495);  // Group description
        headers[h++] = null;
        for (int month = 0; month < 12; month++){
            headers[h++] = options.getMessage(176+month);
        }
        headers[h++] = null;
        for (int dow = 0; dow < 7; dow++){
            headers[h++] = options.getMessage(205+dow);
        }
        SeasonalDailyTableOutput output = new SeasonalDailyTableOutput();
        output.table = standardTable(title, headers);
        // The footer row is created before the body rows so it stays the table's footer. Its
        // station total can only be written after the loop has added every group's count.
        HTMLTableRow footer = output.table.addFooterRow();
        footer.setStyleClass("tdsubtitle1");
        
        // getSortedKeys returns a raw List, so each key is turned into its group name with
        // toString.
        List keys = result.getSortedKeys();
        output.sortedKeySize = keys.size();
        for (int i =0; i < keys.size(); i++) {
            String group = keys.get(i).toString();
            String desc = group;
            String purpose = null;
            // If the site group cannot be found or read, the row falls back to the raw group key
            // as text and has no tooltip, and rendering goes on with the next step.
            try {
                SiteGroup sg = psG.getSiteGroup(group);
                desc = sg.getDescription();
                purpose = sg.getPurpose();
            } catch (Exception e) {}
            BlanketCountReportResult.NormalLineItem adtm = result.getValues(group);
            int c = 0;
            HTMLTableRow row = output.table.addBodyRow();

            row.getCell(c).setValue(desc);
            row.getCell(c).setTitle(purpose);
            c++;
            
            // Any failure while reading values for this group (a missing line item or short value
            // array) is caught below. It marks only this row, and the other groups still render.
            try {
                char[] color = new char[6];
                // currentValues holds the annual average at index 0, months 1 to 12 at indexes 1
                // to 12, and days at indexes 13 to 19. The station count is added to the total
                // before any factor is computed.
                double aadt = adtm.currentValues[0];
                int numberOfResults = adtm.currentNumberOfStationsUsed();
                output.totalResults  += numberOfResults;
                row.getCell(c++).setValue(numberOfResults);
                // Column 2 is the blank spacer, so month 1 lands in column 3 and month 12 in
                // column 14.
                c++;    // Starts on month 1

                // Looked up for the report's year, so the start month and year tooltips follow
                // that year's rules.
                AnnualStationStatisticsYearHistory.AnnualProcessRules yearRules = options.yearRules.getRules(result.getYear());
                for (int month = 1; month < 13; month++) {
                    
                    // A zero or missing monthly average makes calcFactor return 0.0, and the cell
                    // then shows "-" without background colour.
                    double f = calcFactor(aadt, adtm.currentValues[month]);
                    if (f > 0.0) {
                        boolean font = TallyGridImaging.getRedBlueScale(f, 1.0, 0.5, color);
                        row.getCell(c).setValue(df3.format(f));
                        row.getCell(c).getCellStyle().backgroundStyle.setBackgroundColor(color);
                        row.getCell(c).getCellStyle().textStyle.setColor(font ? "white" : "black");
                    }
                    else {
                        row.getCell(c).setValue("-");
                    }

                    // The loop runs from 1, but startMonthForSeasonalFactors and computeYear use a
                    // zero-based month, so month 1 is compared as 0.
                    int m = month - 1;
                    // Year tooltips are added only when the seasonal year does not start at month
                    // 0. Otherwise every month belongs to the same year and no title is set.
                    Object yearTitle = yearRules.startMonthForSeasonalFactors != 0 ? yearRules.computeYear(m) : null;

                    if (m == yearRules.startMonthForSeasonalFactors) {
                        row.getCell(c).getCellStyle().boxStyle.borderStyle.setOneBorder(3,3,"solid","black");
                    }
                    
                    if (yearTitle != null) {
                        row.getCell(c).setTitle(yearTitle.toString());
                    }
                    c++;
                }
                
                // Skips the second spacer at column 15, so the first day lands in column 16 and
                // the seventh in column 22.
                c++; // Blank cell
                // Daily
                for (int dow = 1; dow < 8; dow++) {
                    // Daily averages follow the twelve months, so dow 1 reads index 13 and dow 7
                    // reads index 19.
                    double f = calcFactor(aadt, adtm.currentValues[12+dow]);
                    if (f > 0.0) {
                        boolean font = TallyGridImaging.getRedBlueScale(f, 1.0, 0.5, color);
                        row.getCell(c).setValue(df3.format(f));
                        row.getCell(c).getCellStyle().backgroundStyle.setBackgroundColor(color);
                        row.getCell(c).getCellStyle().textStyle.setColor(font ? "white" : "black");
                    }
                    else {
                        row.getCell(c).setValue("-");
                    }                
                    c++;
                }
            }
            catch (Exception ex) {
                // The failure message goes into the first cell's tooltip and the row gets a pink
                // background and the "rederror" class. Cells filled before the failure keep their
                // values.
                row.getCell(0).setTitle("error: " + ex.getMessage());
                row.getCell(0).getCellStyle().backgroundStyle.setBackgroundColor("#FFE0E0");
                row.setStyleClass("rederror");
            }
            
        }        
        // Footer column 1 is the station-count column of the body rows. This sum is the total over
        // all groups that got as far as reading their count.
        footer.getCell(1).setValue(output.totalResults);
        // Sorting happens after the footer is filled and after every body row exists, so the
        // footer is unaffected and every group takes part in the sort.
        output.table.sortRows(0, true);
        output.table.getTableStyle().textStyle.setTextAlign(CSS_Constants.right);
        output.table.columnOperations(0).setBodyStyleClass("tdsubtitle");
        output.table.columnOperations(0).setTextAlign(CSS_Constants.left);
        // Columns 2 and 15 are the two null-header spacer columns. Styling them like headers
        // visually separates the month and day blocks.
        output.table.columnOperations(2).setBodyStyleClass("tdsubtitle");
        output.table.columnOperations(15).setBodyStyleClass("tdsubtitle");

        return output;        
    }  
    
    
    
    /**
     * Single-row-per-profile ACF view. Column 2 holds the factor, column 3 twice the factor, and
     * column 4 its reciprocal, all to three decimals. Profiles from other years are skipped unless
     * selectedYear is 0.
     */
    private HTMLTable toACFTable(EstimationProfileList factors, int selectedYear) {
        String[] headers = {
            options.getMessage(524),   // Group ID
            options.getMessage(169),       // Year
            options.getMessage(1093),           // ACF
            "(" + options.getMessage(1381) + ")",
            "(" + options.getMessage(1382) + ")",
            options.getMessage(391)    // Reference
        };

        HTMLTable result = standardTable(options.getMessage(EstimationProfile.FactorType.ACF.getTitleId()), headers);
        
        boolean ison = false;
        for (int i = 0; i < factors.size(); i++) {
            EstimationProfile profile = factors.get(i);
            if (profile.getYear() == selectedYear || selectedYear == 0) {
                
                HTMLTableRow row = result.addBodyRow();
                standardRow(profile, row, ison, true, true);
                row.getCell(2).setValue(df3.format(profile.getValue(0)));
                double pairs = 0.0;
                double alt   = 0.0;
                // If reading or computing a value throws, the derived columns keep their 0.0
                // defaults and show "0.000" rather than aborting the table.
                try {
                    pairs = profile.getValue(0)*2.0;
                    alt = 1/profile.getValue(0);
                }
                catch (Exception e) {}
                row.getCell(3).setValue(df3.format(pairs));
                row.getCell(4).setValue(df3.format(alt));
                ison = ! ison;
            }
        }        
        return result;
    }
    

    /**
     * In display mode the formatted text is shown and a non-null title becomes the tooltip. In
     * edit mode the cell gets a text input named name holding the same text, and the title is not
     * used.
     */
    private void setCellValue(HTMLTableCell cell, String value, Object title, boolean edit, String name) {
        if (! edit) {
            cell.setValue(value);
            if (title != null) cell.setTitle(title.toString());
        }
        
        else {
            // The input name is what identifies the factor when the form is submitted, so each
            // builder must give each editable value a distinct name.
            HTMLInput e = HTMLInput.newEdit(name, value, 5, 10);
            cell.setValue(e);
        }
        
    }
    

    /**
     * Each matching profile yields a block of 3 rows (ACF, pairs, alternate) or 7 with the four
     * truck rows. The profile's 20 factor columns follow a "Part" label column.
     */
    private HTMLTable toACFAndTruckTable(EstimationProfileList factors, int selectedYear, boolean addTrucks, boolean addTitle, boolean shouldEdit) {
        // With titles there are 5 fixed columns (group, year, part label, station group,
        // reference) plus 20 factor columns, so 25 headers. Without titles only the part label is
        // fixed, giving 21.
        int fixedCols = (addTitle ? 5 : 1);
        String[] headers = new String[fixedCols + 20];
        
        int i = 0;
        if (addTitle) {
            headers[i++] = options.getMessage(524);   // Group ID
            headers[i++] = options.getMessage(169);       // Year
        }
        
        headers[i++] = "Part";
        for (int period = 0; period < 20; period++) {
            headers[i++] = options.getMessage(1097) + " " + period;
        }
        if (addTitle) {
            headers[i++] = options.getMessage(224);           // Station group
            headers[i++] = options.getMessage(391);    // Reference
        }
        
        String title = addTitle ? options.getMessage(EstimationProfile.FactorType.ACF_And_Truck.getTitleId()) : null;
        HTMLTable result = standardTable(title, headers);

        boolean ison = false;
        // ison flips once per profile, not per row, so all rows in one profile's block share the
        // same stripe class.
        for (int col = 0; col < factors.size(); col++) {
            EstimationProfile profile = factors.get(col);
            if (profile.getYear() == selectedYear || selectedYear == 0) {
                addACFRows(profile, 20, result, addTrucks, shouldEdit, addTitle, ison);
                ison = ! ison;
            }
        }

        // If no profile matched the year, a single placeholder row is added so the table never
        // renders with an empty body.
        checkAndAddErrorIfNoData(result);
        return result;

    }
    
    /**
     * startCol is the label column (2 with title columns, else 0), and factor rfc goes in column
     * startCol+1+rfc. The per-class values come from the ClassCorrectionFactors view built over
     * the profile.
     */
    private void addACFRows(EstimationProfile profile, int NUMBER_OF_RFC, HTMLTable result, boolean addTrucks, boolean shouldEdit, boolean addStartAndEnd, boolean ison) {
        int startCol = addStartAndEnd ? 2 : 0;
        char[] color = new char[6];
        int factorId = 0;
        
        // Built from the profile, and queried per column below with getClassFactors(rfc, 0).
        TrafficFactorSet ccf = new ACFAnalyzer.ClassCorrectionFactors(profile);
            
        HTMLTableRow row_ACF = result.addBodyRow();
        HTMLTableRow row_PAIRS = result.addBodyRow();
        HTMLTableRow row_ALT = result.addBodyRow();
        HTMLTableRow row_TRUCKS = null;
        HTMLTableRow row_MCYCLES = null;
        HTMLTableRow row_SHORT_TRUCKS = null;
        HTMLTableRow row_COMBO_TRUCKS = null;

        if (addTrucks) {
            row_TRUCKS = result.addBodyRow();
            row_MCYCLES = result.addBodyRow();
            row_SHORT_TRUCKS = result.addBodyRow();
            row_COMBO_TRUCKS = result.addBodyRow();
        }

        // Only the first row of the block shows the description and links. The other rows show the
        // year only when titles are present and no inputs are being rendered.
        standardRow(profile, row_ACF, ison, addStartAndEnd, addStartAndEnd);
        standardRow(profile, row_PAIRS, ison, false, addStartAndEnd && ! shouldEdit);
        standardRow(profile, row_ALT, ison, false, addStartAndEnd && ! shouldEdit);
        
        if (addTrucks) {
            standardRow(profile, row_TRUCKS, ison, false, addStartAndEnd && ! shouldEdit);
            standardRow(profile, row_MCYCLES, ison, false, addStartAndEnd && ! shouldEdit);
            standardRow(profile, row_SHORT_TRUCKS, ison, false, addStartAndEnd && ! shouldEdit);
            standardRow(profile, row_COMBO_TRUCKS, ison, false, addStartAndEnd && ! shouldEdit);
        }

        row_ACF.getCell(startCol).setValue(options.getMessage(1093));
        row_PAIRS.getCell(startCol).setValue(options.getMessage(1381));
        row_ALT.getCell(startCol).setValue(options.getMessage(1382));
        
        if (addTrucks) {
            row_TRUCKS.getCell(startCol).setValue("Trucks");
            row_MCYCLES.getCell(startCol).setValue(options.getMessage(1388));
            row_SHORT_TRUCKS.getCell(startCol).setValue("Short");
            row_COMBO_TRUCKS.getCell(startCol).setValue("Combo");
        }
        
        // NUMBER_OF_RFC is 20 from the caller, matching the 20 header columns built there.
        for (int rfc = 0; rfc < NUMBER_OF_RFC; rfc++) {

            TrafficFactorsVehClass tfvc = ccf.getClassFactors(rfc, 0);

            // Colour and the pairs and alternate values are filled only for a positive ACF. Zero
            // columns stay blank in those rows unless edited.
            if (ccf.getClassFactors(rfc, 0).getACF().getValue(0) > 0.0) {
                boolean font = TallyGridImaging.getRedBlueScale(tfvc.getACF().getValue(),0.46,0.1, color);
                row_ACF.getCell(startCol+1+rfc).getCellStyle().backgroundStyle.setBackgroundColor(color);
                row_ACF.getCell(startCol+1+rfc).getCellStyle().textStyle.setColor(font ? "white" : "black"); 

                row_PAIRS.getCell(startCol+1+rfc).setValue(df5.format(tfvc.getACF().getACFAsPairs()));
                row_ALT.getCell(startCol+1+rfc).setValue(df5.format(tfvc.getACF().getAxlesPerVehicle()));
            }
            
            // factorId advances only when an input or value is written, and is embedded in the
            // name. With editing on every test passes, so the numbering is fixed: without trucks
            // rfc n gets "p" plus n.
            if (tfvc.getACF().getValue(0) > 0.0 || shouldEdit) setCellValue(row_ACF.getCell(startCol+1+rfc), df5.format(tfvc.getACF().getValue()), null, shouldEdit, "p" + factorId++);
            
            if (addTrucks) {
                if (tfvc.getFractionTrucks() > 0.0 || shouldEdit) setCellValue(row_TRUCKS.getCell(startCol+1+rfc), df3.format(tfvc.getFractionTrucks()), null,shouldEdit, "p" + factorId++);
                if (tfvc.getMCycles() > 0.0 || shouldEdit) setCellValue(row_MCYCLES.getCell(startCol+1+rfc), df3.format(tfvc.getMCycles()), null, shouldEdit, "p" + factorId++);
                if (tfvc.getShortTrucks() > 0.0 || shouldEdit) setCellValue(row_SHORT_TRUCKS.getCell(startCol+1+rfc), df3.format(tfvc.getShortTrucks()), null, shouldEdit, "p" + factorId++);
                // The combo row is written only when positive and is never an input. The extra
                // increment below still reserves a slot per class, so with editing class 0 uses p0
                // to p3 and class 1 starts at p5.
                if (tfvc.getComboTrucks() > 0.0) setCellValue(row_COMBO_TRUCKS.getCell(startCol+1+rfc), df3.format(tfvc.getComboTrucks()), null, false, null);
                factorId++;
            }
        }
        
    }
    
    private HTMLTable toHourlyTable(EstimationProfileList factors, int selectedYear) {
        HTMLTable result = new HTMLTable(1,1,25);
        return result;
    }
    
    /**
     * One row per matching profile, with the group label and year, seven daily factors in columns
     * 2 to 8, then the reference column.
     */
    private HTMLTable toDailyTable(EstimationProfileList factors, int selectedYear) {
        String[] headers = {
            options.getMessage(524),   // Group ID
            options.getMessage(169),       // Year
            options.getMessage(205),           
            options.getMessage(206),           
            options.getMessage(207),           
            options.getMessage(208),           
            options.getMessage(209),           
            options.getMessage(210),           
            options.getMessage(211),           
            options.getMessage(391)
            
        };


        HTMLTable result = standardTable(options.getMessage(EstimationProfile.FactorType.Daily.getTitleId()), headers);
        
        boolean ison = false;
        char[] color = new char[6];
        
        for (int i = 0; i < factors.size(); i++) {
            EstimationProfile profile = factors.get(i);
            
            if (profile.getYear() == selectedYear || selectedYear == 0) {

                HTMLTableRow row = result.addBodyRow();
                
                standardRow(profile, row, ison, true, true);
                double sum = 0.0;
                // Profile values 0 to 6 are the days, shown to three decimals on a background from
                // the red-blue scale with arguments 1.0 and 0.5.
                for (int c = 0; c < 7; c++) {
                    double f = profile.getValue(c);
                    boolean font = TallyGridImaging.getRedBlueScale(f,1.0,0.5, color);
                    row.getCell(2+c).setValue(df3.format(f));
                    row.getCell(2+c).getCellStyle().backgroundStyle.setBackgroundColor(color);
                    sum+=f;
                }

                ison = ! ison;
            }
        }        
        return result;
    }
    
    /**
     * Same shape as the daily table with twelve values: profile indexes 0 to 11 fill columns 2 to
     * 13 and the reference column follows.
     */
    private HTMLTable toSeasonalTable(EstimationProfileList factors, int selectedYear) {
        String[] headers = {
            options.getMessage(524),   // Group ID
            options.getMessage(169),   // Year
            options.getMessage(176),           
            options.getMessage(177),           
            options.getMessage(178),           
            options.getMessage(179),           
            options.getMessage(180),           
            options.getMessage(181),           
            options.getMessage(182),           
            options.getMessage(183),           
            options.getMessage(184),           
            options.getMessage(185),           
            options.getMessage(186),           
            options.getMessage(187),           
            options.getMessage(391) 
        };

        HTMLTable result = standardTable(options.getMessage(EstimationProfile.FactorType.Seasonal.getTitleId()), headers);
        
        boolean ison = false;
        char[] color = new char[6];
        for (int i = 0; i < factors.size(); i++) {
            EstimationProfile profile = factors.get(i);
            
            if (profile.getYear() == selectedYear || selectedYear == 0) {
                
                HTMLTableRow row = result.addBodyRow();
                
                standardRow(profile, row, ison, true, true);
                
                for (int c = 0; c < 12; c++) {
                    double f = profile.getValue(c);
                    boolean font = TallyGridImaging.getRedBlueScale(f,1.0,0.5, color);
                    row.getCell(2+c).setValue(df3.format(f));
                    row.getCell(2+c).getCellStyle().backgroundStyle.setBackgroundColor(color);
                }
                ison = ! ison;
            }
        }        
        return result;
    }
    
    /**
     * Combined table: twelve months, a blank spacer and seven days per profile, optionally framed
     * by group, year, station group and reference columns.
     */
    private HTMLTable toSeasonalDailyTable(EstimationProfileList factors, int selectedYear, boolean addTitle, boolean shouldEdit) {
        // With titles: group ID and year (2), station group only when addStationGroupLinks is set
        // (+1), and reference (+1), so 3 or 4 columns.
        int columnsForTitleFields = 0;
        if (addTitle) {
            columnsForTitleFields = 2;
            if (options.addStationGroupLinks) columnsForTitleFields++;
            columnsForTitleFields++;
        }
        
        // The 20 covers 12 months, 1 spacer and 7 days. Header order must match the cell positions
        // used in addSeasonalDailyRow.
        String[] headers = new String[20 + columnsForTitleFields];
        
        int i = 0;
        if (addTitle) {
            headers[i++] = options.getMessage(524);   // Group ID
            headers[i++] = options.getMessage(169);   // Year
        }
        for (int month = 0; month < 12; month++) {
            headers[i++] = options.getMessage(176+month);
        }
        headers[i++] = null;
        for (int dow = 0; dow < 7; dow++) {
            headers[i++] = options.getMessage(205+dow);
        }
        if (addTitle) {
            if (options.addStationGroupLinks) headers[i++] = options.getMessage(224);           // Station group
            headers[i++] = options.getMessage(391);    // Reference
        }
        
        String title = addTitle ? options.getMessage(EstimationProfile.FactorType.SeasonalAndDaily.getTitleId()) : null;
        HTMLTable result = standardTable(title, headers);

        boolean ison = false;
        // Reuses the header index i as the profile index, which is fine because header filling is
        // complete at this point.
        for (i = 0; i < factors.size(); i++) {
            EstimationProfile profile = factors.get(i);

            if (profile.getYear() == selectedYear || selectedYear == 0) {
                HTMLTableRow row = result.addBodyRow();
                addSeasonalDailyRow(profile, row, shouldEdit, addTitle, ison);
                ison = ! ison;
            }
        }
        checkAndAddErrorIfNoData(result);
        return result;
    }

    
    /**
     * Writes months to columns startCol to startCol+11 and days after a spacer, naming inputs p0
     * to p11 for months and p12 to p18 for days, so the names match the profile's value indexes.
     */
    private void addSeasonalDailyRow(EstimationProfile profile, HTMLTableRow row, boolean shouldEdit, boolean addStartAndEnd, boolean ison) {
        int startCol = addStartAndEnd ? 2 : 0;
        char[] color = new char[6];
        double sum = 0.0;
        int factorId = 0;
        
        // Called before the factor cells are written, so when no title columns are present the
        // factor written to cell 1 replaces the year standardRow put there.
        standardRow(profile, row, ison, addStartAndEnd, true);

        // Get Annual Process rules for this year
        AnnualStationStatisticsYearHistory.AnnualProcessRules yearRules = options.yearRules.getRules(profile.getYear());
        // Editing is switched off for years whose rules forbid editing station factors, even when
        // the caller asked for inputs.
        if (! yearRules.canEditStationFactors) 
            shouldEdit = false;
       
        for (int m = 0; m < 12; m++) {
            double f = profile.getValue(m);
            boolean font = TallyGridImaging.getRedBlueScale(f,1.0,0.5, color);
            HTMLTableCell cell = row.getCell(startCol+m);
            
            // When the seasonal year starts mid-calendar, each month's tooltip shows the year
            // computeYear assigns to it. For a start month of 0 no tooltip is set.
            Object yearTitle = yearRules.startMonthForSeasonalFactors != 0 ? yearRules.computeYear(m) : null;

            if (m == yearRules.startMonthForSeasonalFactors) {
                cell.getCellStyle().boxStyle.borderStyle.setOneBorder(3, 3, "solid", "black");
            }
            
            setCellValue(cell, df3.format(f), yearTitle, shouldEdit, "p" + factorId++);
            cell.getCellStyle().backgroundStyle.setBackgroundColor(color);
            cell.getCellStyle().textStyle.setColor(font ? "white" : "black");
        }

        // Daily factors follow a blank column after the months
        for (int c = 0; c < 7; c++) {
            double f = profile.getValue(c+12);
            boolean font = TallyGridImaging.getRedBlueScale(f,1.0,0.5, color);
            // Offset 13 skips the 12 month columns plus the spacer: with startCol 2 the first day
            // is column 15, and with startCol 0 it is column 13.
            HTMLTableCell cell = row.getCell(13+startCol+c);
            setCellValue(cell, df3.format(f), null, shouldEdit, "p"+factorId++);
            cell.getCellStyle().backgroundStyle.setBackgroundColor(color);
            cell.getCellStyle().textStyle.setColor(font ? "white" : "black");
            sum+=f;
        }
    }    
    
    
    /**
     * Growth-factor table: one row per matching profile with one column per Annual period, whose
     * headers come from the factor type's item descriptions.
     */
    private HTMLTable toAnnualTable(EstimationProfileList factors, int selectedYear, boolean addTitle, boolean shouldEdit) {
        EstimationProfile.FactorType growthFactor = EstimationProfile.FactorType.Annual;
        
        // The extra 4 columns are group, year, station group and reference. The station group
        // header is added regardless of addStationGroupLinks.
        String[] headers = new String[growthFactor.getNumberOfPeriods() + (addTitle ? 4 : 0)];
        
        int i = 0;
        if (addTitle) {
            headers[i++] = options.getMessage(524);   // Group ID
            headers[i++] = options.getMessage(169);       // Year
        }
        
        for (int period = 0; period < growthFactor.getNumberOfPeriods(); period++) {
            headers[i++] = growthFactor.getItemDescription(period);
        }
        if (addTitle) {
            headers[i++] = options.getMessage(224);           // Station group
            headers[i++] = options.getMessage(391);    // Reference
        }
        
        String title = addTitle ? options.getMessage(growthFactor.getTitleId()) : null;
        HTMLTable result = standardTable(title, headers);

        boolean ison = false;
        for (i = 0; i < factors.size(); i++) {
            EstimationProfile profile = factors.get(i);
            if (profile.getYear() == selectedYear || selectedYear == 0) {
                
                addAnnualRow(profile, result, shouldEdit, addTitle, ison);

                ison = ! ison;
                
            }
        }
        
        checkAndAddErrorIfNoData(result);
        return result;
    }
    
    /**
     * Adds the row itself, so callers pass the table rather than a row. Input names are "p" plus
     * the period index.
     */
    private void addAnnualRow(EstimationProfile profile, HTMLTable result, boolean shouldEdit, boolean addStartAndEnd, boolean ison) {
        EstimationProfile.FactorType growthFactor = EstimationProfile.FactorType.Annual;
        int startCol = addStartAndEnd ? 2 : 0;
        char[] color = new char[6];
        int factorId = 0;
        
        HTMLTableRow row = result.addBodyRow();
        standardRow(profile, row, ison, addStartAndEnd,true);

        for (int period = 0; period < growthFactor.getNumberOfPeriods(); period++) {
            double f = profile.getValue(period);
            
            // Only the background colour is used here. The text keeps its default colour because
            // the returned flag is not read.
            TallyGridImaging.getRedBlueScale(f,0.0, 0.06, color);
            
            // Shown as a percentage unless being edited
            double valueToShow = shouldEdit ? f : f*100;
            // A stored value of 0.025 displays as "2.50000" (percent) but is edited as "0.02500",
            // so submitted edits are raw fractions, not percentages.
            setCellValue(row.getCell(startCol+period), df5.format(valueToShow), null, shouldEdit, "p"+period);
            row.getCell(startCol+period).getCellStyle().backgroundStyle.setBackgroundColor(color);
            row.getCell(startCol+period).getCellStyle().textStyle.noWrap();
        }
                
    }    
    
    
    /**
     * Seven rows per matching profile, one per day, each holding that day's value for every month.
     */
    private HTMLTable toPhvDhvTable(EstimationProfileList factors, int selectedYear, boolean addTitle,boolean shouldEdit) {
        
        EstimationProfile.FactorType phvdhvfactors = EstimationProfile.FactorType.Phvdhv;
        
        // 17 = group, year, day label, 12 months, station group and reference. Without titles the
        // station group header is skipped and the last entry stays null.
        String[] headers = new String[17];
        
        int headerCol = 0;
        headers[headerCol++] = options.getMessage(524);   // Group ID
        headers[headerCol++] = options.getMessage(169);       // Year
        headers[headerCol++] = options.getMessage(1190);    // Day of the week
        
        for (int month = 0; month < 12; month ++) {
            headers[headerCol++] = options.getMessage(176+month);
        }

        if (addTitle) {
            headers[headerCol++] = options.getMessage(224);           // Station group
        }

        headers[headerCol++] = options.getMessage(391);    // Reference

        String title = addTitle ? options.getMessage(phvdhvfactors.getTitleId()) : null;
        HTMLTable result = standardTable(title, headers);
        for (int i = 0; i < factors.size(); i++) {
            EstimationProfile profile = factors.get(i);
            
            if (profile.getYear() == selectedYear || selectedYear == 0) {
                // Each row is built with titles and stripe fixed to true, so all rows use
                // "tddataon" and show labels regardless of addTitle.
                for(int dow=0; dow < 7; dow ++) {
                    HTMLTableRow row = result.addBodyRow();

                    addDHVPHVRow(profile,row,dow,shouldEdit,true,true);

                }
            }
        }

        checkAndAddErrorIfNoData(result);
        return result;
    }
    
    
    /**
     * Profile values are month-major with seven days per month, 84 values in total. startCol 3
     * leaves columns 0 to 2 for label, year and day name.
     */
    private void addDHVPHVRow(EstimationProfile profile, HTMLTableRow row, int dow, boolean shouldEdit, boolean addStartAndEnd, boolean ison) {
        int startCol = addStartAndEnd ? 3 : 0;
        char[] color = new char[6];
        double sum = 0.0;
        int factorId = 0;
        
        standardRow(profile, row, ison, addStartAndEnd, true);

        // Get Annual Process rules for this year
        AnnualStationStatisticsYearHistory.AnnualProcessRules yearRules = options.yearRules.getRules(profile.getYear());
        
        if (! yearRules.canEditStationFactors) 
            shouldEdit = false;
        
        // The day name is written into column 2 of every row, after standardRow has set the label
        // and year.
        HTMLTableCell cellDOW = row.getCell(2);
        cellDOW.setValue(options.getMessage(205+dow));
        
        for (int m = 0; m < 12; m++) {
            // Factors are stored month by month, seven days per month
            int factorIndex = m*7+dow;
            
            // For example month index 2 with dow 3 reads value 2*7+3 = 17, and an editable cell is
            // then named p17, matching the stored position.
            double f = profile.getValue(factorIndex);
            boolean font = TallyGridImaging.getRedBlueScale(f,1.0,0.5, color);
            HTMLTableCell cell = row.getCell(startCol+m);

            Object yearTitle = yearRules.startMonthForSeasonalFactors != 0 ? yearRules.computeYear(m) : null;
            

            if (m == yearRules.startMonthForSeasonalFactors) {
                cell.getCellStyle().boxStyle.borderStyle.setOneBorder(3, 3, "solid", "black");
            }
            
            // Like the seasonal rows, the tooltip gives the computed year only when the seasonal
            // year does not start at month 0.
            setCellValue(cell, df3.format(f), yearTitle, shouldEdit, "p"+factorIndex);
            cell.getCellStyle().backgroundStyle.setBackgroundColor(color);
            cell.getCellStyle().textStyle.setColor(font ? "white" : "black");
        }
    } 
    
    /**
     * Report version of the month-by-day table: seven rows per group, each with description,
     * station count, day name, a spacer and twelve monthly values.
     */
    public SeasonalDailyTableOutput toPhvDhvTable(String title, BlanketCountReportResult result) throws Exception {
        int h = 0;
        SeasonalDailyTableOutput resultOutput = new SeasonalDailyTableOutput();
        // 17 = code, description, day, spacer, 12 months and a trailing spacer. Body rows fill
        // only up to column 15.
        String[] headers = new String[17];
        headers[h++] = options.getMessage(1266); // Group code
        headers[h++] = options.getMessage(495);  // Group description
        headers[h++] = options.getMessage(1190);
        headers[h++] = null;
        for (int month = 0; month < 12; month++){
            headers[h++] = options.getMessage(176 + month);
        }
        headers[h++] = null;
        resultOutput.table = standardTable(title, headers); 
        
        HTMLTableRow footer = resultOutput.table.addFooterRow();
        footer.setStyleClass("tdsubtitle1");
        
        List keys = result.getSortedKeys();
        resultOutput.sortedKeySize = keys.size();
        char[] color = new char[6];
        for(int i = 0; i < keys.size(); i++) {
            String group = keys.get(i).toString();
            String desc = group;
            String purpose = null;
            
            try {
                SiteGroup sg = psG.getSiteGroup(group);
                desc = sg.getDescription();
                purpose = sg.getPurpose();
            }
            catch (Exception e) {}
            
            // Unlike the seasonal report, nothing here is wrapped in a try, so a missing line item
            // or short value array throws out of the whole method.
            BlanketCountReportResult.NormalLineItem adtm = result.getValues(group);
            
            for (int dow = 0; dow < 7; dow++) {
                
                int c = 0;
                HTMLTableRow row = resultOutput.table.addBodyRow();
                // Description, station count, day name, blank, values
                row.getCell(c).setValue(desc);
                row.getCell(c).setTitle(purpose);
                c++;
                // The count is added once per day row, so each group contributes its station count
                // seven times to totalResults.
                int numberOfResults = adtm.currentNumberOfStationsUsed();
                resultOutput.totalResults  += numberOfResults;
                row.getCell(c).setValue(numberOfResults);
                c++;
                
                row.getCell(c).setValue(options.getMessage(205+dow));
                c++;    // DOW name
                //Blank
                c++;    
                
                for (int month = 0; month < 12; month++) {
                     
                    // Same month-major layout as the profiles: month 5, dow 6 reads index 41.
                    double value = adtm.currentValues[(month*7+dow)];
                    HTMLTableCell cell = row.getCell(c);
                    boolean font = TallyGridImaging.getRedBlueScale(value,1.0,0.6, color);
                    // The raw double is set directly, not through df3, so its text form is
                    // whatever the cell's own conversion produces.
                    cell.setValue(value);
                    cell.getCellStyle().backgroundStyle.setBackgroundColor(color);
                    cell.getCellStyle().textStyle.setColor(font ? "white" : "black");
                    
                    c++;
                }

            }
            
        }
        return resultOutput;
        
    }
    
    
    /**
     * Seven rows per matching profile, each with 24 hourly values for that day.
     */
    private HTMLTable toHourlyByDowyFactorTable(EstimationProfileList factors, int selectedYear, boolean addTitle,boolean shouldEdit) {
        
        EstimationProfile.FactorType phvdhvfactors = EstimationProfile.FactorType.HourByDow;
        
        // 29 = group, year, day, 24 hours, station group and reference. Without titles the last
        // entry stays null.
        String[] headers = new String[29];
        
        int headerCol = 0;
        headers[headerCol++] = options.getMessage(524);   // Group ID
        headers[headerCol++] = options.getMessage(169);       // Year
        headers[headerCol++] = options.getMessage(1190);    // Day of the week
        
        for (int hour = 0; hour < 24; hour ++) {
            // Pads single-digit hours with a zero, so hour 7 gives "07:00" and hour 14 gives
            // "14:00".
            headers[headerCol++] = (hour < 10 ? "0" : "") + hour + ":00";
        }

        if (addTitle) {
            headers[headerCol++] = options.getMessage(224);           // Station group
        }

        headers[headerCol++] = options.getMessage(391);    // Reference

        String title = addTitle ? options.getMessage(phvdhvfactors.getTitleId()) : null;
        HTMLTable result = standardTable(title, headers);
        for (int i = 0; i < factors.size(); i++) {
            EstimationProfile profile = factors.get(i);
            
            if (profile.getYear() == selectedYear || selectedYear == 0) {
                for(int dow=0; dow < 7; dow ++) {
                    HTMLTableRow row = result.addBodyRow();

                    addHourByDOWRow(profile,row,dow,shouldEdit,true,true);
                }
                
            }
        }

        checkAndAddErrorIfNoData(result);
        return result;
    }
    
    /**
     * Report version of the hour-by-day table: seven rows per group, with the description, count,
     * day name and spacer in columns 0 to 3 and hours in columns 4 to 27.
     */
    public SeasonalDailyTableOutput toHourlyByDowyFactorTable(String title, BlanketCountReportResult result) throws Exception {
        SeasonalDailyTableOutput resultOutput = new SeasonalDailyTableOutput();
        String[] headers = new String[29];
        int h = 0;
        headers[h++] = options.getMessage(1266);  // Group code
        headers[h++] = options.getMessage(495);  // Group description
        headers[h++] = options.getMessage(1190);    // Day of week
        headers[h++] = null;
        
        for (int hour = 0; hour < 24; hour ++) {
            headers[h++] = (hour < 10 ? "0" : "") + hour + ":00";
        }
        
        headers[h++] = null;
        
        resultOutput.table = standardTable(title, headers); 
        
        HTMLTableRow footer = resultOutput.table.addFooterRow();
        footer.setStyleClass("tdsubtitle1");
        
        List keys = result.getSortedKeys();
        resultOutput.sortedKeySize = keys.size();
        char[] color = new char[6];
        for(int i = 0; i < keys.size(); i++) {
            String group = keys.get(i).toString();
            String desc = group;
            String purpose = null;
            
            try {
                SiteGroup sg = psG.getSiteGroup(group);
                desc = sg.getDescription();
                purpose = sg.getPurpose();
            }
            catch (Exception e) {}
            
            BlanketCountReportResult.NormalLineItem adtm = result.getValues(group);
            for (int dow = 0; dow < 7; dow++) {
                
                // Description, station count, day name, blank, values
                int c = 0;
                HTMLTableRow row = resultOutput.table.addBodyRow();
                row.getCell(c).setValue(desc);
                row.getCell(c).setTitle(purpose);
                c++;
                int numberOfResults = adtm.currentNumberOfStationsUsed();
                resultOutput.totalResults  += numberOfResults;
                row.getCell(c).setValue(numberOfResults);
                c++;
                
                row.getCell(c).setValue(options.getMessage(205+dow));
                c++;    // DOW name
                //Blank
                c++;    
                
                for (int hour = 0; hour < 24; hour++) {
                    
                    // Values are hour-major with seven days per hour, 168 in total: hour 8, dow 2
                    // reads index 58.
                    double value = adtm.currentValues[(hour*7+dow)];
                    HTMLTableCell cell = row.getCell(c);
                    boolean font = TallyGridImaging.getRedBlueScale(value,4.166, 4.0, color);
                    cell.setValue(df3.format(value));
                    cell.getCellStyle().backgroundStyle.setBackgroundColor(color);
                    cell.getCellStyle().textStyle.setColor(font ? "white" : "black");
                    
                    c++;
                }

            }
            
        }
        return resultOutput;        
    }    
    
    /**
     * Same layout as addDHVPHVRow, but with 24 hour columns from column 3 and no seasonal year
     * tooltips or start-month border.
     */
    private void addHourByDOWRow(EstimationProfile profile, HTMLTableRow row, int dow, boolean shouldEdit, boolean addStartAndEnd, boolean ison) {
        int startCol = addStartAndEnd ? 3 : 0;
        char[] color = new char[6];
        double sum = 0.0;
        int factorId = 0;
        
        standardRow(profile, row, ison, addStartAndEnd,true);
        
        // Get Annual Process rules for this year
        AnnualStationStatisticsYearHistory.AnnualProcessRules yearRules = options.yearRules.getRules(profile.getYear());
        
        if (! yearRules.canEditStationFactors) 
            shouldEdit = false;
        
        HTMLTableCell cellDOW = row.getCell(2);
        cellDOW.setValue(options.getMessage(205+dow));
        
        for (int hour = 0; hour < 24; hour++){

            // For hour 10 and dow 4 the index is 74, used both to read the value and to name its
            // input p74.
            int factorIndex = (hour)*7 + (dow);
            
            double f = profile.getValue(factorIndex);
            boolean font = TallyGridImaging.getRedBlueScale(f,4.166,4.0, color);
            HTMLTableCell cell = row.getCell(startCol+hour);
            
            // The empty non-null title makes display cells carry an empty tooltip.
            setCellValue(cell, df3.format(f), "", shouldEdit, "p"+factorIndex);
            cell.getCellStyle().backgroundStyle.setBackgroundColor(color);
            cell.getCellStyle().textStyle.setColor(font ? "white" : "black");
        }
    } 

    
    /**
     * Six rows per matching profile, one per vehicle class, each holding twelve monthly factors, a
     * spacer and seven daily factors.
     */
    private HTMLTable toClassFactorTable(EstimationProfileList factors, int selectedYear, boolean addTitle,boolean shouldEdit) {
        int columnsForTitleFields = 0;
        if (addTitle) {
            columnsForTitleFields = 2;
            if (options.addStationGroupLinks) columnsForTitleFields++;
            columnsForTitleFields++;
        }
        
        // Class label, 12 months, blank, 7 days
        String[] headers = new String[columnsForTitleFields + 1 + 12 + 1 + 7];
        
        int i = 0;
        if (addTitle) {
            headers[i++] = options.getMessage(524);   // Group ID
            headers[i++] = options.getMessage(169);   // Year
        }
        
        headers[i++] = options.getMessage(940); // Class
        
        for (int month = 0; month < 12; month++) {
            headers[i++] = options.getMessage(176+month);
        }
        headers[i++] = null;
        for (int dow = 0; dow < 7; dow++) {
            headers[i++] = options.getMessage(205+dow);
        }
        
        if (addTitle) {
            if (options.addStationGroupLinks) headers[i++] = options.getMessage(224);           // Station group
            headers[i++] = options.getMessage(391);    // Reference
        }
        
        String title = addTitle ? options.getMessage(EstimationProfile.FactorType.ClassFactors.getTitleId()) : null;
        HTMLTable result = standardTable(title, headers);

        // One row per vehicle class
        for (int idx = 0; idx < factors.size(); idx++) {
            EstimationProfile profile = factors.get(idx);
            
            if (profile.getYear() == selectedYear || selectedYear == 0) {
                // The six here must match the stride of six used for factorIndex in
                // addClassFactorRow.
                for(int vClass=0; vClass < 6; vClass ++) {
                    HTMLTableRow row = result.addBodyRow();

                    addClassFactorRow(profile,row,vClass,shouldEdit,addTitle,true);
                }
                
            }
        }

        checkAndAddErrorIfNoData(result);
        return result;
    }
    
    public SeasonalDailyTableOutput toClassFactorTable(String title, BlanketCountReportResult result) throws Exception {
        SeasonalDailyTableOutput resultOutput = new SeasonalDailyTableOutput();
        String[] headers = new String[1];
        headers[0] = "Class Factor Table";
        
        resultOutput.table = standardTable(title, headers); 
        
        return resultOutput;
    }       

    /**
     * Values are period-major with six classes per period: periods 0 to 11 are months and 12 to 18
     * are days, 114 values in total.
     */
    private void addClassFactorRow(EstimationProfile profile, HTMLTableRow row, int vClass, boolean shouldEdit, boolean addStartAndEnd, boolean ison) {
        // startCol is the first factor column. The class label sits just before it, at column 2
        // with titles or column 0 without.
        int startCol = addStartAndEnd ? 3 : 1;
        char[] color = new char[6];
        double sum = 0.0;
        int factorId = 0;
        
        standardRow(profile, row, ison, addStartAndEnd, addStartAndEnd);
        
        // Get Annual Process rules for this year
        AnnualStationStatisticsYearHistory.AnnualProcessRules yearRules = options.yearRules.getRules(profile.getYear());
        
        if (! yearRules.canEditStationFactors) 
            shouldEdit = false;
        
        // Labels read as the class message plus a one-based number, so vClass 0 shows as class 1.
        HTMLTableCell cellVclass = row.getCell(startCol - 1);
        cellVclass.setValue(options.getMessage(940)+" " + (vClass+1));
        
        // 12 months then 7 days, six classes per period
        for (int idx = 0; idx < 19; idx++){
            boolean isDOW = false;
            // For example period 13 (the second day) and vClass 2 give 13*6+2 = 80, which is also
            // the input name p80.
            int factorIndex = (idx*6) + vClass;

            if (idx >= 12) {
                isDOW = true;
            }

            double f = profile.getValue(factorIndex);
            boolean font = TallyGridImaging.getRedBlueScale(f,1.0,0.5, color);
            // Day periods shift right by one to skip the spacer column, so with startCol 3 months
            // fill 3 to 14 and days 16 to 22.
            HTMLTableCell cell = row.getCell(startCol + idx + (isDOW ? 1 : 0));

            Object yearTitle = yearRules.startMonthForSeasonalFactors != 0 ? yearRules.computeYear(0) : null;

            if (idx == yearRules.startMonthForSeasonalFactors) {
                cell.getCellStyle().boxStyle.borderStyle.setOneBorder(3, 3, "solid", "black");
            }

            setCellValue(cell, df3.format(f), yearTitle, shouldEdit, "p" + factorIndex);
            cell.getCellStyle().backgroundStyle.setBackgroundColor(color);
            cell.getCellStyle().textStyle.setColor(font ? "white" : "black");
        }
    }    
    
        
    /**
     * Applies the stripe class and right alignment to the row and styles cells 0 to 2. With
     * showLabels it also writes the label and both link columns at the row's end, so the header
     * array must reserve those trailing columns.
     */
    private void standardRow(EstimationProfile profile, HTMLTableRow row, boolean ison, boolean showLabels, boolean addYear) {
        row.setStyleClass(ison ? "tddataon" : "tddataoff");
        row.getRowStyle().textStyle.setTextAlign(CSS_Constants.right);
        if (showLabels) {
            // With addEditorLinks the label is an anchor to the factor editor, otherwise the
            // profile description as plain text.
            Object ahref = options.addEditorLinks ? toEditLink(profile) : profile.getDescription();
            row.getCell(0).setValue(ahref);
        }
        
        row.getCell(0).getCellStyle().textStyle.noWrap();
        row.getCell(0).getCellStyle().textStyle.setTextAlign(CSS_Constants.left);
        
        if (addYear) {
            row.getCell(1).setValue(profile.getYear());
            row.getCell(1).getCellStyle().textStyle.noWrap();
        }

        row.getCell(2).getCellStyle().textStyle.noWrap();

        // Link cells are filled only on labelled rows, so in multi-row blocks only the first row
        // carries them.
        if (showLabels) {
            String errText = options.getMessage(1047);
            Object[] links = new Object[2];
            
            try {
                // Both the site group and its per-device station counts must be found. If either
                // lookup throws, the fallback below is used.
                SiteGroup sg = psG.getSiteGroup(profile.getStationGroupName());
                int[] stationsByDevice = psG.getNumberOfStationsInGroupByDeviceType(profile.getStationGroupName());
                toViewStationGroupLinks(profile, sg, stationsByDevice, errText, links);
                
            }
            catch (Exception ex) {
                // When the station group cannot be resolved, the station group column shows a
                // delete prompt labelled with message 1047 and the reference column stays empty.
                links[0] = toDeleteLink(profile, errText);
            }

            // The station group link takes the second-to-last column only when that option is on.
            // The last column always receives links[1].
            if (options.addStationGroupLinks) {
                row.getCell(row.numberOfColumns()-2).setValue(links[0]);
                row.getCell(row.numberOfColumns()-2).getCellStyle().textStyle.noWrap();
                row.getCell(row.numberOfColumns()-2).getCellStyle().textStyle.setTextAlign(CSS_Constants.left);
            }

            row.getCell(row.numberOfColumns()-1).setValue(links[1]);
            row.getCell(row.numberOfColumns()-1).getCellStyle().textStyle.noWrap();

        }
        
    }
      
    /**
     * The profile name goes straight into the query string as the heading parameter, and the
     * description becomes the link text.
     */
    private HTMLAnchor toEditLink(EstimationProfile profile) {
        HTMLAnchor result = new HTMLAnchor("?actionid=edittrafficfactors&_heading=" + profile.getName(), profile.getDescription());
        return result;
    }
    
    /**
     * Fills the caller's two-element array in place and returns it: slot 0 gets the group view
     * link and slot 1 the station list link or 0.
     */
    private Object[] toViewStationGroupLinks(EstimationProfile profile, SiteGroup sg, int[] stationsByDevice, String errText, Object[] result) {
        // The first three device-type counts are summed as short-term and the fourth is taken as
        // permanent, so the array must have at least four entries.
        int shortTerm = stationsByDevice[0] + stationsByDevice[1] + stationsByDevice[2];
        int permanent = stationsByDevice[3];
        result[0] = ViewStationHTMLAnchor.viewStationGroup(sg);
        
        // The list link text is "short-term, permanent", for example "3, 4" for counts {2, 1, 0,
        // 4}. When both are zero the cell shows the number 0.
        if (shortTerm + permanent > 0) {
            result[1] = ViewStationHTMLAnchor.stationList(sg.getName(), shortTerm + ", " + permanent);
        }
        else {
            result[1] = 0;
        }
        return result;
    }

    /**
     * The link's click handler calls confirmDelete with the profile name and description, each
     * escaped for a single-quoted script string.
     */
    private HTMLAnchor toDeleteLink(EstimationProfile profile, String errtext) {
        return HTMLAnchor.createAsOnclick(errtext, "confirmDelete('" + escapeForScript(profile.getName()) + "', '" + escapeForScript(profile.getDescription()) + "')");
    }

    // Makes a value safe to place inside a single-quoted script string in an onclick attribute
    private String escapeForScript(Object value) {
        // A null value becomes the text "null" instead of throwing.
        String text = String.valueOf(value);
        // Backslashes are doubled first so the backslashes added by the later replacements are not
        // doubled again. For example "Main St's" becomes "Main St\'s".
        return text.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\x22")
                .replace("<", "\\x3C").replace(">", "\\x3E").replace("\n", "\\n").replace("\r", "\\r");
    }
  
    /**
     * Run after all rows are added. A table with no body rows gets one placeholder row built from
     * message 8 on a yellow background.
     */
    private void checkAndAddErrorIfNoData(HTMLTable result) {
        if (result.numberOfBodyRows() == 0) {
            HTMLTableRow row = result.addBodyRow();
            row.setColSpan(options.getMessage(8));
            row.getCell(0).getCellStyle().backgroundStyle.setBackgroundColor("#FFFF99");
        }
    }
    
    /**
     * Column count comes from the header array, and null entries become blank spacer columns.
     * Every header cell is set not to wrap.
     */
    private HTMLTable standardTable(String title, String[] headers) {
        HTMLTable result = new HTMLTable(headers);
        result.setStyleClass("tablelist");
        // The caption and its "tdtitle" class are set only when a title is given. Value-only
        // tables built for a single profile get none.
        if (title != null) result.setCaption(title).setStyleClass("tdtitle");
        result.getHeaderRow(0).setStyleClass("tdsubtitle");
        for (int i =0; i < headers.length; i++) {
            result.getHeaderRow(0).getCell(i).getCellStyle().textStyle.noWrap();
        }
        return result;
    }
    

    
    /**
     * Inner class with a private constructor, so only the enclosing display creates it, once per
     * display in the constructor.
     */
    public class TrafficFactorDisplayOptions extends WidgetOptions {
        private TrafficFactorDisplayOptions(User u) {
            super(u);
        }
        /**
         * Both links default to on. With addEditorLinks the row label becomes an edit anchor, and
         * with addStationGroupLinks the second-to-last column receives the station group link.
         */
        public boolean addEditorLinks = true;
        public boolean addStationGroupLinks = true;
        /**
         * Filled by the enclosing constructor. Row helpers and the seasonal report call
         * getRules(year) on it, so it must be set before any table is built.
         */
        public AnnualStationStatisticsYearHistory yearRules;
    }
    

}
