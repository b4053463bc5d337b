package com.wellalin.traffic.report;

import com.wellalin.traffic.WimnetException;

/**
 * A result could not be written; the code gives the cause (100: the result has no writer of its
 * own).
 */
public class CannotWriteResultException extends WimnetException {
    private static final long serialVersionUID = 1L;

    /**
     * The code is 0 until setCode is called.
     */
    private int code;

    public CannotWriteResultException() {
        super(WimnetException.TrafficServerExceptionType.cannotWriteResult);
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String[] getParams() {
        // The code is the only message parameter, passed as text.
        return new String[] { ""+code };
    }

}
