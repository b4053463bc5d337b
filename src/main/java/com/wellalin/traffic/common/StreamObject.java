/*
 * Pairs one logging position with an ADD or SUBTRACT code, as Stream's private add stores them.
 */
package com.wellalin.traffic.common;

class StreamObject
{
    public static final int ADD = 0;
    public static final int SUBTRACT = 1;

    private LoggingPosition lp;
    /**
     * Holds ADD (0) or SUBTRACT (1); the default 0 reads as ADD.
     */
    private int operation;

    public StreamObject()
    {
    }

    public LoggingPosition getLoggingPosition()
    {
        return lp;
    }

    public void setLoggingPosition(LoggingPosition lp)
    {
        this.lp = lp;
    }

    public int getOperation()
    {
        return operation;
    }

    public void setOperation(int op)
    {
        operation = op;
    }
}
