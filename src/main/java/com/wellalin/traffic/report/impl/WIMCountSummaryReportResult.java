package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.report.util.ThreeDimArrayReportResult;

/**
 * WIMCountSummaryReportResult holds the WIMClassCountSummary report results.
 */
public class WIMCountSummaryReportResult extends ThreeDimArrayReportResult
{
    private int num_classes;

    /**
     * num_classes must be set before super.init(), since the setup may call getRows(). That is why
     * the no-argument super() is followed by a separate init.
     */
    public WIMCountSummaryReportResult(int num_classes) throws Exception
    {
        super();
        this.num_classes = num_classes;
        super.init();
    }

    public WIMCountSummaryReportResult()
    {
    }

    public void add(int row, int col, double value) throws Exception
    {
        // Everything is stored on sheet index 1, and classes from 1 are rows, so sheet 0 and row 0 stay unused.
        super.add(1, row, col, value);
    }

    public double getValue(int row, int col) throws Exception
    {
        return super.getValue(1, row, col);
    }

    /**
     * Takes the number of classes from the rows of the stored result.
     */
    protected void checkDimensionsFromResult(int sheets, int rows, int cols, double sheetstart, double rowstart, double colstart, double sheetwidth, double rowwidth, double colwidth) throws Exception
    {
        num_classes = rows - 1;
    }

    public int getRows()
    {
        return num_classes + 1;
    }

    public int getCols()
    {
        return 4;
    }

    public int getSheets() {
        return 2;
    }

} // WIMCountSummaryReportResult
