/*
 * Holds one quality-check finding: the stored file it belongs to, the issue text, a field label
 * and a number. The constructor sets each field through its setter, so a change to a setter also
 * affects construction.
 */
package org.selvovan.trafload.quality;

import com.wellalin.traffic.mepdg.StoredFilesEnum;

public class TrafficFactorsFileWarning {

    private StoredFilesEnum dataobject;
    private String issue;
    private String fieldname;
    /**
     * For the class distribution check this is a percentage, and for the hourly check it is the
     * threshold rather than the field's own value.
     */
    private double fieldvalue;

    public TrafficFactorsFileWarning(StoredFilesEnum dataobject, String issue, String fieldname, double fieldvalue) {
        setDataobject(dataobject);
        setIssue(issue);
        setFieldname(fieldname);
        setFieldvalue(fieldvalue);
    }

    public StoredFilesEnum getDataobject() {
        return dataobject;
    }

    public void setDataobject(StoredFilesEnum dataobject) {
        this.dataobject = dataobject;
    }

    public String getIssue() {
        return issue;
    }

    public void setIssue(String issue) {
        this.issue = issue;
    }

    public String getFieldname() {
        return fieldname;
    }

    public void setFieldname(String fieldname) {
        this.fieldname = fieldname;
    }

    public double getFieldvalue() {
        return fieldvalue;
    }

    public void setFieldvalue(double fieldvalue) {
        this.fieldvalue = fieldvalue;
    }

}
