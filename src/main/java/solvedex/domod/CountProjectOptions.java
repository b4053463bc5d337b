/*
 * Project publishing and data-intake flags; publish flags start false, intake flags true, and
 * shareEverything sets only the three publish flags.
 */
package solvedex.domod;

public class CountProjectOptions {
    
    public boolean canPublishGRIDReports;
    public boolean canPublishCountReports;
    public boolean canPublishSurveyForms;
    
    public boolean canReceiveRealtimeData = true;
    public boolean allowOverwriteRawCountFiles = true;
    
    
    public void shareEverything() {
        this.canPublishGRIDReports = true;
        this.canPublishCountReports = true;
        this.canPublishSurveyForms = true;
    }
}
