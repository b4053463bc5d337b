package com.wellalin.traffic.report;

import com.wellalin.traffic.WimnetException;

/**
 * A report did not finish in time: the key names the cached report waited for, and waitedFor the
 * time waited, in milliseconds.
 */
public class ReportTimeoutException extends WimnetException {
    private static final long serialVersionUID = 1L;

    private String key;
    private long waitedFor;

    public ReportTimeoutException() {
        super(WimnetException.TrafficServerExceptionType.reportTimeout);
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setWaitedFor(long waitedFor) {
        this.waitedFor = waitedFor;
    }

    public String[] getParams() {
        // key is null until setKey is called, and waitedFor is 0 until set.
        return new String[] { key, Long.toString(waitedFor) };
    }

}
