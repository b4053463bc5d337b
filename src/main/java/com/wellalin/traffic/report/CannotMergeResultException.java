/*
 * Signals that a report result could not be merged, with a code for an incompatible class,
 * incompatible data or a result that is not available.
 */
package com.wellalin.traffic.report;

import com.wellalin.traffic.WimnetException;

public class CannotMergeResultException extends WimnetException {
    private static final long serialVersionUID = 1L;    
    
    public static final int CODE_INCOMPATIBLE_CLASS = 100;
    public static final int CODE_INCOMPATIBLE_DATA = 101;
    public static final int CODE_NOT_AVAILABLE = 102;
    
    private ReportResult reportResult;
    private int code;    

    public CannotMergeResultException(ReportResult result, int errorCode) {
        super(WimnetException.TrafficServerExceptionType.cannotMergeResult);
        setResult(result);
        setCode(errorCode);
    }

    public CannotMergeResultException() {
        super(WimnetException.TrafficServerExceptionType.cannotMergeResult);
    }

    
    //----------------------------------------------------------
    //                       getters/setters
    //----------------------------------------------------------
    
    public void setResult(ReportResult res) {
        // The result must not be null, since its report name is read at once and stored as the
        // parameter.
        reportResult = res;        
        setParam(reportResult.getReportName());
    }
    
    public ReportResult getResult() {
        return reportResult;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    /**
     * Returns the code as text and the result's info, so a result must have been set before this
     * is called.
     */
    public String[] getParams() {
        return new String[] { code+"", reportResult.getInfo() };
    }
    
}
