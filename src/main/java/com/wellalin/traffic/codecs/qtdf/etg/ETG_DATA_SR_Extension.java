/*
 * Base for ETG status-report values. setValues parses the date and time in the first two raw
 * fields into epoch milliseconds, keeps the remaining fields, and hands them to the subclass's
 * set. The event string is rebuilt from TYPE and those kept fields, so setValues must run before
 * toEventString or toString.
 */
package com.wellalin.traffic.codecs.qtdf.etg;

import com.wellalin.traffic.codecs.qtdf.STATUSREPORTValue;

import solvedex.traffic.formats.RawFmtUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;

public abstract class ETG_DATA_SR_Extension implements STATUSREPORTValue.WK_SRValue {
    public long time;
    /**
     * Assigned by STATUSREPORTFactory.create after the no-argument construction.
     */
    protected int TYPE;
    private String[] nonTimeFields;

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public String toEventString() {
        StringBuilder result=new StringBuilder();
        result.append(this.TYPE);
        for (int i=0;i<nonTimeFields.length;i++) {
            result.append(' ');
            result.append(nonTimeFields[i]);
        }

        return result.toString();

    }

    public String toString() {
        return this.toEventString();
    }

    @Override
    public final void setValues(String[] fields) throws Exception {
        // Field 0 is read as yyyyMMdd, and field 1 as HHmmss followed by milliseconds; for
        // example, "14300512" gives 14:30:05 and 12 ms.
        int yyyy=Integer.parseInt(fields[0].substring(0,4));
        int MMJanEq1=Integer.parseInt(fields[0].substring(4,6));
        int date=Integer.parseInt(fields[0].substring(6,8));
        int HH=Integer.parseInt(fields[1].substring(0,2));
        int Minute=Integer.parseInt(fields[1].substring(2,4));
        int Second=Integer.parseInt(fields[1].substring(4,6));
        int MSec=Integer.parseInt(fields[1].substring(6));
        GregorianCalendar gc=RawFmtUtils.newGregorianCalendar(yyyy,MMJanEq1-1,date,HH);
        gc.set(Calendar.MINUTE,Minute);
        gc.set(Calendar.SECOND,Second);
        gc.set(Calendar.MILLISECOND,MSec);
        time=gc.getTimeInMillis();

        // With four raw fields, two are kept; for TYPE 5 with kept fields 21 and 18, toEventString
        // gives "5 21 18".
        nonTimeFields=new String[fields.length-2];
        for (int i=2;i<fields.length;i++) {
            nonTimeFields[i-2]=fields[i];
        }

        set(nonTimeFields);

    }

    /**
     *
     * @param nonTimeFields All fields, minus the first two
     *      representing date and time
     */
    public abstract void set(String[] nonTimeFields) throws Exception;


}
