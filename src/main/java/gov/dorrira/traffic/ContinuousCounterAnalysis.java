/*
 * Runs a one-year analysis while holding a cached-data lock keyed by the template id, so two runs
 * with that id never overlap. It builds a new output folder inside the template's subfolder and
 * passes the folder's file layout to getAll. The inner structure fixes the two result file names
 * for the year and creates the folder when it is built.
 */
package gov.dorrira.traffic;

import com.wellalin.traffic.LockableOperation;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;

import java.io.File;

/**
 * Analyzes a year of data
 */
public class ContinuousCounterAnalysis
{
    private final File homeDir;
    private final String TEMPLATE_ID = "ccsanalysis";
    
    public ContinuousCounterAnalysis(File templateDir)
    {
        // The working folder is the template folder plus the fixed id, so every instance built
        // with the same templateDir shares this one folder.
        this.homeDir = new File(templateDir, TEMPLATE_ID);
    }
    
    public void analyze(int year, WimnetProgressMeter meter) throws Exception
    {
        // The lock is taken before the try, so the unlock in finally runs only once the lock is
        // held, and a failure inside still releases it.
        WimnetWebHelper.getWimnetService().getLockManager().lock(LockableOperation.cacheddata, TEMPLATE_ID, meter);
        try
        {
            // Each run gets a subfolder named from the service's uniqueId value plus the suffix
            // _0.
            File outputDir = new File(homeDir, WimnetWebHelper.getWimnetService().uniqueId() + "_0");
            CCSFileStructure resultFiles = new CCSFileStructure(outputDir, year);
            getAll(resultFiles, meter);
            
            
        }
        finally
        {
            WimnetWebHelper.getWimnetService().getLockManager().unlock(LockableOperation.cacheddata, TEMPLATE_ID);
        }
    }

    private void getAll(CCSFileStructure resultFiles, WimnetProgressMeter meter)
    {
    }
    
    class CCSFileStructure
    {
        public final File xlsRepresentativeDays;
        public final File jsonPermSeasonalFactors;
        
        private CCSFileStructure(File dir, int year)
        {
            this.xlsRepresentativeDays = new File(dir, year + "_ccs_analysis.xlsx");
            this.jsonPermSeasonalFactors = new File(dir, "traffic_" + year + "_seasonalfactors.json");
            // The folder and any missing parents are created here, before any result file is
            // written into it.
            dir.mkdirs();
        }
        
    }
}
