/*
 * Signals that a report could not be combined, optionally with the report, whose id becomes the
 * message parameter.
 */
package com.wellalin.traffic.report;

import com.wellalin.traffic.WimnetException;

public class CannotCombineReportException extends WimnetException {
    private static final long serialVersionUID = 1L;    
    private Report report;

    public CannotCombineReportException(Report report) {
        this();
        setReport(report);
    }

    public CannotCombineReportException() {
        super(WimnetException.TrafficServerExceptionType.cannotCombineReport);
    }
    
    //----------------------------------------------------------
    //                       getters/setters
    //----------------------------------------------------------

    public Report getReport() {
        return report;
    }

    public void setReport(Report rep) {
        this.report = rep;
    }

    /**
     * Gives the report id when a report is set; otherwise it falls back to the superclass
     * parameters.
     */
    public String[] getParams() {
        if (report!=null) {
            return new String[] { report.getInfo().getId() };
        } else {
            return super.getParams();
        }        
    }
    
}
