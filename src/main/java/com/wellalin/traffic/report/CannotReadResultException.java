/*
 * Signals that a result could not be read, with a code for a result that is not available, a wrong
 * format or a zero-length file.
 */
package com.wellalin.traffic.report;

import com.wellalin.traffic.WimnetException;

public class CannotReadResultException extends WimnetException {
    private static final long serialVersionUID = 1L;    
    
    public static final int CODE_NOT_AVAILABLE = 100;
    public static final int CODE_INCORRECT_FORMAT = 101;
    public static final int CODE_FILE_LENGTH_ZERO = 102;
    
    private int code;
    
    public CannotReadResultException() {
        super(WimnetException.TrafficServerExceptionType.cannotReadResult);
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    /**
     * The only parameter is the code in decimal, which stays 0 unless setCode was called.
     */
    public String[] getParams() {
        return new String[] { ""+code };
    }
    
}
