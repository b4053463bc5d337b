/*
 * Contract for a raw count data file that exposes its name, parsed filename, size, modification
 * time and validity, and lists its reports or fetches one by internal reference.
 */
package solvedex.domod;

import solvedex.traffic.formats.RawTrafficDataFilename;

import java.util.List;

public interface RawCountsFile {
    public String getName();
    public RawTrafficDataFilename getFilename();
    public void setStationID(String newValue);
    public long getSize();
    public long getModified() ;
    public boolean isValid();

    public List<? extends RawCountsReport> getReports() throws Exception;
    public RawCountsReport getReport(String internalReference) throws Exception;

}
