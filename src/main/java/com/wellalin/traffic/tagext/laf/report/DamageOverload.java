/*
 * Renders a damage/overload report as a table with one row per time increment of the day. Each of
 * the seven days of the week gets three columns: loaded vehicles, all vehicles, and a one-decimal
 * ESAL figure. Three week-wide summary columns follow. The table is assembled with
 * StandardReportTableBuilder: columns are declared first, then header groups, body values, the
 * footer row and optional contouring, and generateHTMLTable then produces the result.
 */
package com.wellalin.traffic.tagext.laf.report;

import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.traffic.report.util.DamageOverloadReportResult;
import com.wellalin.traffic.tagext.laf.StandardReportTableBuilder;
import com.wellalin.traffic.tagext.laf.StandardReportTableBuilder.ContouringOptions;
import com.wellalin.traffic.tagext.laf.StandardReportTableBuilder.EnumStandardTableColumnType;
import com.wellalin.traffic.tagext.laf.StandardReportTableBuilder.StandardTableWizardColumn;

import java.text.DecimalFormat;

public class DamageOverload extends ReportHTMLDisplay {

    /**
     * Shared one-decimal formatter used by fraction.
     */
    private DecimalFormat df1 = new DecimalFormat("0.0");

    @Override
    public HTMLTable toTable (Object... params) throws Exception {
        return toTableResult((DamageOverloadReportResult) params[0]);
    }

    public HTMLTable toTableResult(DamageOverloadReportResult rep) throws Exception {

        // timeinc is both the number of time rows and the divisor for row start times; a missing
        // or non-numeric value throws a NumberFormatException.
        final int timeinc = Integer.parseInt(rep.getArgs().getProperty("timeinc"));

        StandardReportTableBuilder wizard = new StandardReportTableBuilder(options.user, timeinc);

        wizard.setBodyRowColoringScheme(1);

        StandardTableWizardColumn col = wizard.addStandardColumn(EnumStandardTableColumnType.TIME);

        // Eight groups of three give columns 1 to 24: days 0 to 6 fill columns 1 to 21, and the
        // last group, columns 22 to 24, holds the week-wide figures.
        for (int dow=0; dow<8; dow++) {
            col = wizard.addStandardColumn(EnumStandardTableColumnType.VEHCOUNT);
            col.setColumnHeaderLabelId(1829);
            col.setNumberOfDecimalPlaces(0);
            col = wizard.addStandardColumn(EnumStandardTableColumnType.VEHCOUNT);
            col.setColumnHeaderLabelId(174);
            col.setNumberOfDecimalPlaces(0);
            col = wizard.addStandardColumn(EnumStandardTableColumnType.DOUBLE);
            col.setColumnHeaderLabelId(341);
            col.setNumberOfDecimalPlaces(1);
        }
        wizard.addHeaderGroupRow();
        for (int dow=0; dow<7; dow++) {
            // Day groups start at column 1+dow*3, so day 2 spans columns 7 to 9; their header
            // texts come from consecutive message ids starting at 205.
            wizard.setHeaderGroup(1+dow*3,3,options.getMessage(205+dow));
        }
        wizard.setHeaderGroup(22,3,options.getMessage(1285));

        double overall_included = 0, overall_total = 0;
        for (int r=0; r<timeinc; r++) {
            double row_total = 0, row_included = 0;

            // Row start in minutes, computed in integer arithmetic: with timeinc 96, row 4 gives
            // 4*1440/96 = 60.
            wizard.setBodyCellValue(r,0,r*24*60/timeinc);

            for (int day=0; day<7; day++) {
                double included = rep.getVehicles_Loaded(day, r, true);
                double total = rep.getVehicles(day, r);

                row_included += included;
                row_total += total;
                overall_included += included;
                overall_total += total;

                wizard.setBodyCellValue(r,1+day*3, (int) included);
                wizard.setBodyCellValue(r,2+day*3, (int) total);
                // Calling fraction with a total of 1 just formats the ESAL value to one decimal
                // place.
                wizard.setBodyCellValue(r,3+day*3, fraction(rep.getESAL_Loaded(day, r, true),1));
            }

            // Columns 22 to 24 get the summary style; the call repeats on every row but always
            // targets the same columns.
            wizard.setBodyCellsInColumnStyle(22, wizard.SUMMARY_CLASS);
            wizard.setBodyCellsInColumnStyle(23, wizard.SUMMARY_CLASS);
            wizard.setBodyCellsInColumnStyle(24, wizard.SUMMARY_CLASS);

            wizard.setBodyCellValue(r,22, rep.getVehicles_LoadedInHour(r, true));
            wizard.setBodyCellValue(r,23, rep.getVehicles_InHour(r));
            // The hourly ESAL cell stays blank for rows where no vehicle was counted on any day.
            if (row_total > 0) {
                wizard.setBodyCellValue(r,24, fraction(rep.getESAL_LoadedInHour(r,true), 1));
            }
        }

        // The footer array covers the label and the 21 day columns only; the week-wide figures for
        // columns 22 to 24 are written through setBodyCellValue at row index timeinc, one past the
        // last time row.
        Object[] summaryRow = new Object[22];
        summaryRow[0] = options.getMessage(174);
        for (int day=0; day<7; day++) {
            double included = rep.getVehicles_LoadedInDay(day, true);
            double total = rep.getVehicles_InDay(day);
            summaryRow[1+day*3] = included;
            summaryRow[2+day*3] = total;
            summaryRow[3+day*3] = fraction(rep.getESAL_LoadedInDay(day,true), 1);
        }

        wizard.setBodyCellValue(timeinc, 22, rep.getVehicles(true));
        wizard.setBodyCellValue(timeinc, 23, rep.getVehicles());
        wizard.setBodyCellValue(timeinc, 24, fraction(rep.getESAL_Overload(), 1));

        wizard.addFooterRow(summaryRow);

        if (options.addContouring) {

            ContouringOptions contouringOptions = new ContouringOptions();
            // Contouring is scaled from zero up to the overall ESAL divided by the number of
            // increments.
            contouringOptions.floorCalculatedFromZero(rep.getESAL_Overload() / timeinc);

            // Contouring goes on every ESAL column (3, 6, … 24), including the week-wide one.
            for (int i=0; i<8; i++) {
                wizard.addBodyColumnContouring(3 + (i * 3), contouringOptions);
            }
        }
        return wizard.generateHTMLTable();
    }

    private String fraction(double included, double total) {

        // A zero total yields "0.0" instead of dividing by zero.
        if (total == 0) {
            return df1.format(0);
        } else {
            return df1.format(included / total);
        }
    }

}
