package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.report.util.ThreeDimArrayReportResult;

/**
 * WIMCountSummaryReportResult holds the WIMClassCountSummary report results.
 */
class WIMCountSummaryReportResult extends ThreeDimArrayReportResult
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

    public void add(int row, int col, double value) throws Exception
    {
        // Everything is stored on sheet index 1, even though getSheets reports a single sheet.
        super.add(1, row, col, value);
    }

    public double getValue(int row, int col) throws Exception
    {
        return super.getValue(1, row, col);
    }

    /**
     * Left empty so that any result dimensions are accepted.
     */
    protected void checkDimensionsFromResult(int sheets, int rows, int cols, double sheetstart, double rowstart, double colstart, double sheetwidth, double rowwidth, double colwidth) throws Exception
    {
        // nothing to check
    }

    public int getRows()
    {
        return num_classes;
    }

    public int getCols()
    {
        return 4;
    }

    public int getSheets() {
        return 1;
    }

} // WIMCountSummaryReportResult
