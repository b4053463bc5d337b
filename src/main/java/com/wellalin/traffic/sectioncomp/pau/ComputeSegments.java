/*
 * Runs one stage of the annual segment traffic computation as a console command. The first
 * parameter names a SectionAnnualComputationProcessStage constant and the second a year, and
 * doPerform reads any stage-specific parameters by position. It passes them to the
 * SectionPubComputer taken from the service, then prints the result objects as tables through
 * ComputeSegmentsDebugPAU, which sends the inherited ComputeSegmentsDebug table output to the
 * MonitorDisplay. Most stages return a summary string directly, but the direct and copy stages end
 * by copying segments, so their result is the count from computeCopySegments. printHelpUsage
 * documents the same positional order that doPerform reads.
 */
package com.wellalin.traffic.sectioncomp.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions.pau.MonitorDisplay;
import com.wellalin.traffic.actions.pau.PAUCommandStructure;
import com.wellalin.traffic.actions.pau.ScriptExecutionEnvironment;
import com.wellalin.traffic.actions.pau.WellalinSystemCommand;
import com.wellalin.traffic.actions.pau.WellalinSystemCommandInfo;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.sectioncomp.ComputeSegment;
import com.wellalin.traffic.sectioncomp.SectionAnnualComputationProcessStage;
import com.wellalin.traffic.sectioncomp.SectionPubComputer;

import solvedex.gctraffic.segmentcomp.ComputeFutureValueResult;
import solvedex.gctraffic.segmentcomp.ComputeSegmentsDebug;
import solvedex.gctraffic.segmentcomp.ProcessClassResultInformation;
import solvedex.gctraffic.segmentcomp.SegmentPubClassComputer;
import solvedex.gctraffic.segmentcomp.SegmentPubVolumeComputer;

/**
 * Holds no fields, so each call to doPerform builds its own parameter object and debug printers
 * and nothing carries over between runs.
 */
public class ComputeSegments extends WellalinSystemCommand {
    
    @Override
    protected void initInfo(WellalinSystemCommandInfo result) {
        result.command = "computesegments";
        result.summaryInfo = "Compute annual traffic statistics for segments";
        result.visibility = CommandVisibility.ispublic;
        result.printResultOnCompletion = CompletionPrintOperation.printreturnvalue;
        result.since = 71;
    }

    @Override
    public void printHelpUsage(User user, MonitorDisplay out) {
        
        // Lists every stage constant first, then gives one syntax block per stage; the order of
        // parameters in each block must match the indexes doPerform reads, or the help would
        // describe the wrong positions.
        out.printHelpMultipleCommandSyntax(SectionAnnualComputationProcessStage.values(), true);

        out.printCommandSyntax(getCommand(), SectionAnnualComputationProcessStage.clear_current_traffic + ",year");
        out.printHelpConstant(SectionAnnualComputationProcessStage.clear_current_traffic);
        out.printHelpParameter("year",ParamRequiredStatus.always,"The year of computation");

        out.printCommandSyntax(getCommand(), SectionAnnualComputationProcessStage.attach_direct_stations + ",year,attach_adjacent_onlrs");
        out.printHelpConstant(SectionAnnualComputationProcessStage.attach_direct_stations);
        out.printHelpParameter("year",ParamRequiredStatus.always,"The year of computation");        
        out.printHelpParameter("attach_adjacent_onlrs",ParamRequiredStatus.notrequired,"Whether to also attach stations to segments on the same LRS. Defaults to false");            
        
        out.printCommandSyntax(getCommand(), SectionAnnualComputationProcessStage.compute_segments_direct + ",year,clientsegmentid");
        out.printHelpConstant(SectionAnnualComputationProcessStage.compute_segments_direct);
        out.printHelpParameter("year",ParamRequiredStatus.always,"The year of computation");        
        out.printHelpParameter("clientsegmentid",ParamRequiredStatus.notrequired,"Client segment ID. If you supply a clientsegmentid then only this segment will be computed, otherwise the whole set of segments will be computed");            
        out.printExample(getCommand(), SectionAnnualComputationProcessStage.compute_segments_direct.getId() + ",2016,AL100304", "Computes segment AL100304", null);
        
        out.printCommandSyntax(getCommand(), SectionAnnualComputationProcessStage.list_growth_regrfc + ",year,rfc,regionid,growth");
        out.printHelpConstant(SectionAnnualComputationProcessStage.list_growth_regrfc);
        out.printHelpParameter("year",ParamRequiredStatus.always,"The year of computation");        
        out.printHelpParameter("rfc",ParamRequiredStatus.always,"The road functional class");            
        out.printHelpParameter("regionid",ParamRequiredStatus.always,"The region ID");            
        out.printHelpParameter("growth",ParamRequiredStatus.always,"The growth factor as a fraction of 1");            
        out.printExample(getCommand(), SectionAnnualComputationProcessStage.list_growth_regrfc.getId() + ",2015,2,46,0.023", "Lists the AADT and growth for segments with road class 2 and region ID 46", "Regions are normally counties. Only segments that have not been computed are affected.");    
        
        out.printCommandSyntax(getCommand(), SectionAnnualComputationProcessStage.apply_growth_regrfc + ",year,rfc,regionid,growth");
        out.printHelpConstant(SectionAnnualComputationProcessStage.apply_growth_regrfc);
        out.printHelpParameter("year",ParamRequiredStatus.always,"The year of computation");        
        out.printHelpParameter("rfc",ParamRequiredStatus.always,"The road functional class");            
        out.printHelpParameter("regionid",ParamRequiredStatus.always,"The region ID");            
        out.printHelpParameter("growth",ParamRequiredStatus.always,"The growth factor as a fraction of 1");            
        out.printExample(getCommand(), SectionAnnualComputationProcessStage.apply_growth_regrfc.getId() + ",2015,2,46,0.023", "Assigns a growth factor of 2.3% to segments with road class 2 and region ID 46", "Regions are normally counties. Only segments that have not been computed are affected.");    

        // The fifth position is a placeholder that keeps applychanges at index 6, where doPerform
        // reads it for this stage.
        out.printCommandSyntax(getCommand(), SectionAnnualComputationProcessStage.compute_segments_growth + ",year,minsegs,maxrateseg,stationgrowthresultid,IGNORED,applychanges");        
        out.printHelpConstant(SectionAnnualComputationProcessStage.compute_segments_growth);
        out.printHelpParameter("year",ParamRequiredStatus.always,"The year of computation");        
        out.printHelpParameter("minsegs",ParamRequiredStatus.notrequired,"The minimum number of segments. Default is 2");
        out.printHelpParameter("maxrateseg",ParamRequiredStatus.notrequired,"The maximum absolute change rate (%) of any individual segment. Default is 100%");    
        out.printHelpParameter("stationgrowthresultid",ParamRequiredStatus.notrequired,"An optional result from the Compute Growth Factors report to use as the systemwide default growth factors");    
        out.printHelpParameter("IGNORED",ParamRequiredStatus.notrequired,"This parameter is ignored");
        out.printHelpParameterAsBoolean("applychanges", ParamRequiredStatus.notrequired, "Whether to apply AADT and growth values to the database", "Yes, apply to database", "No, print to the screen (default)");
        out.printExample(getCommand(), SectionAnnualComputationProcessStage.compute_segments_growth.getId() + ",2016,10,15.0", "Computes and applies growth factors to segments", "Minimum number of observations is 10. Max rate of any observation is 15.0%");            
        out.printExample(getCommand(), SectionAnnualComputationProcessStage.compute_segments_growth.getId() + ",2017,5, ,rep_1437034903198_0, ,false", "Computes and prints growth factors for segments", "Minimum number of observations is 5. Max rate of any observation is 100%. Uses system wide growth factors obtained from report result 'rep_1437034903198_0'");    

        out.printCommandSyntax(getCommand(), SectionAnnualComputationProcessStage.compute_segments_class + ",year,use_region_rfc_average_change,use_roll_last_known_history,use_rfc_average_change,use_rfc_average,applychanges");
        out.printHelpConstant(SectionAnnualComputationProcessStage.compute_segments_class);
        out.printHelpParameter("year",ParamRequiredStatus.always,"The year of computation");        
        out.printHelpParameterAsBoolean("use_region_rfc_average_change",ParamRequiredStatus.notrequired,SegmentPubClassComputer.ClassComputationAlg.region_rfc_average_change.description,"Yes (default)","No");
        out.printHelpParameterAsBoolean("use_roll_last_known_history",ParamRequiredStatus.notrequired,SegmentPubClassComputer.ClassComputationAlg.roll_last_known_history.description,"Yes (default)","No");
        out.printHelpParameterAsBoolean("use_rfc_average_change",ParamRequiredStatus.notrequired,SegmentPubClassComputer.ClassComputationAlg.rfc_average_change.description,"Yes (default)","No");
        out.printHelpParameterAsBoolean("use_rfc_average",ParamRequiredStatus.notrequired,SegmentPubClassComputer.ClassComputationAlg.rfc_average.description, "Yes","No (default)");        
        out.printHelpParameterAsBoolean("applychanges", ParamRequiredStatus.notrequired,"Whether to apply class values to the database", "Yes, apply to database", "No, print to the screen (default)");
        out.printExample(getCommand(), SectionAnnualComputationProcessStage.compute_segments_class.getId() + ",2016", null, null);            
        
        // A fresh params object supplies the defaults quoted below, so the help always shows the
        // same values the compute_segments_fv branch falls back to.
        compute_segments_fv_params p = new compute_segments_fv_params();
        out.printCommandSyntax(getCommand(), SectionAnnualComputationProcessStage.compute_segments_fv + ",year,minapr,maxapr,historyyears,applychanges");
        out.printHelpConstant(SectionAnnualComputationProcessStage.compute_segments_fv);
        out.printHelpParameter("year",ParamRequiredStatus.always,"The year of computation");
        out.printHelpParameter("minapr",ParamRequiredStatus.notrequired,"The minimum annual percentage rate change for a segment. Default is " + p.minapr +"%");            
        out.printHelpParameter("maxapr",ParamRequiredStatus.notrequired,"The maximum annual percentage rate change for a segment. Default is " + p.maxapr +"%");
        out.printHelpParameter("historyyears",ParamRequiredStatus.notrequired,"The number of years to refer to in the history for computing a line of best fit. Default is " + p.historyyears +" years");
        out.printHelpParameterAsBoolean("applychanges", ParamRequiredStatus.notrequired,"Whether to apply future values to the database", "Yes, apply to database", "No, print to the screen (default)");
        out.printExample(getCommand(), SectionAnnualComputationProcessStage.compute_segments_fv.getId() + ",2016", "Computes future values of segments starting at the 2016 value", "Prints results but does not write to the database");            
    }
    
    /**
     * Future-value settings whose field initialisers are the one source of defaults for both the
     * help text and doPerform; with no extra parameters the computation gets minapr 0, maxapr 20,
     * historyyears 10 and applychanges false.
     */
    public class compute_segments_fv_params {
        public double minapr = 0;
        public double maxapr = 20;
        public int historyyears = 10;
        /**
         * No initialiser, so it stays false until doPerform sets it from parameter index 5.
         */
        public boolean applychanges;
    }
    
    @Override
    protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay out, WimnetProgressMeter meter) throws Exception {
        // A stage name that does not match a constant exactly makes valueOf throw
        // IllegalArgumentException, so the command fails before any computation starts.
        SectionAnnualComputationProcessStage stage = SectionAnnualComputationProcessStage.valueOf(command.getParam(0));
        // The year defaults to the one before the current year; if currentYear returns 2017 and no
        // year is given, the stage works on 2016.
        int year = command.getParam(1, TimeUtils.currentYear() - 1);

        // Every stage delegates to this single computer object.
        SectionPubComputer spc = super.getService().getPs().getSectionPubComputer();

        // Branches that return end the command at once; the direct and copy branches break instead
        // and continue to the segment copy after the switch.
        switch (stage) {
            case clear_current_traffic:
                spc.computeClearCurrentStage(year,meter);
                return "ok";
                
            
            case attach_direct_stations: { 
                // Adjacent-LRS attachment is off unless the third parameter is true.
                boolean attachAdjacent = command.getParamAsBoolean(2, false);       
                int[] result = spc.computeAttachDirectStations(year, attachAdjacent, meter);
                // The two counts come back as "a/b", so a result of {12, 40} is reported as
                // "12/40"; the array must hold at least two elements.
                return result[0] + "/" + result[1];
            }
            
            case compute_segments_direct:
                // A null ID selects the batch over all segments, while a supplied ID, such as
                // AL100304 in the help example, limits the work to that one segment.
                String segmentID = command.getParam(2,null);
                ComputeSegment.BatchResult result = null;                
                if (segmentID != null) {
                    result = spc.computeSegmentDirectMethod(year,segmentID,meter);                    
                } else {
                    result = spc.computeSegmentsDirectMethod(year,meter);
                }
                
                // The null first heading belongs to the unnamed column that holds the running row
                // number i.
                out.printHeaderRow(new String[]{null,"Segment ID","AADT","Method","Vx","Cx"});
                // The finally block closes the table even if iteration or printing throws, so the
                // display is never left with an open table.
                try {                
                    int i = 0;
                    for (ComputeSegment.SegmentResult tr : result) {
                        // Incremented before printing, so row numbers start at 1.
                        i++;
                        out.printBodyRow(new Object[]{
                                i,
                                tr.getClientSegmentID(), 
                                tr.getAADTInt(), 
                                tr.volumeComputedOrAssigned ? "computed" : "assigned",
                                tr.volumeCountsUsed,tr.classCountsUsed});
                    }
                } finally {
                    out.printCloseTable();
                }                
                // break rather than return, so after the table is printed the segment copy below
                // the switch still runs.
                break;
                                            
            case compute_segments_copy:
                // No work is done here; the copy for this stage runs after the switch.
                break;
                            
            case compute_segments_growth: 
            {
                // Defaults to 2 segments; any value below 1 is passed to throwException before
                // anything is computed.
                int minSegs = command.getParam(2, 2);
                if (minSegs < 1) {
                    super.throwException("Invalid value for minimum segments", minSegs);
                }

                // Given in percent, for example 15.0, and divided by 100 in the call below, so it
                // reaches the computer as 0.15.
                double maxIndividualGrowthPct = command.getParam(3, 100.00);
                
                String stationGrowthResultID = command.getParam(4, null);
                
                String ignored = command.getParam(5,null);                                
                
                // Defaults to false, so results are only printed unless the seventh parameter is
                // true.
                boolean applyChanges = command.getParamAsBoolean(6, false);
                
                // The average-growth cap is set here rather than read from the command; after the
                // division below, 1000% becomes 10.0.
                double maxAvgGrowthPct = 1000.00;
                
                // Both growth limits are converted from percent to fractions, so with the defaults
                // the average cap is 10.0 and the individual cap is 1.0.
                SegmentPubVolumeComputer.ProcessVolumeResultInformation result3 = spc.computeSegmentsGrowth(year, minSegs, (maxAvgGrowthPct / 100), (maxIndividualGrowthPct / 100), stationGrowthResultID, applyChanges, meter);
               
                // One adapter prints the growth result twice: first by functional class and
                // region, then by route and region.
                ComputeSegmentsDebugPAU dbgPAU = new ComputeSegmentsDebugPAU(out); 
                                
                dbgPAU.printRFCRegionVolTable(result3);
                dbgPAU.printRouteRegionVolTable(result3);
                
                return result3.toString();
            }
            
            case compute_segments_class:
                // Positions 2 to 5 switch the four class algorithms. The first three default to on
                // and the plain RFC average to off, which matches the defaults stated in the help
                // text.
                boolean use_region_rfc_average_change = command.getParamAsBoolean(2,true);                
                boolean use_roll_last_known_history = command.getParamAsBoolean(3, true);                
                boolean use_rfc_average_change = command.getParamAsBoolean(4, true);
                boolean use_rfc_average = command.getParamAsBoolean(5, false);
                
                // Class values are written to the database only when position 6 is true.
                boolean applyChanges = command.getParamAsBoolean(6, false);

                ProcessClassResultInformation result4 = spc.computeSegmentsClass(year, use_region_rfc_average_change, use_roll_last_known_history, use_rfc_average_change, use_rfc_average, applyChanges, meter);   

                ComputeSegmentsDebugPAU dbgPAU2 = new ComputeSegmentsDebugPAU(out); 
                                
                // The same class result is printed as two tables, the second arranged by RFC.
                dbgPAU2.printClassTable(result4);
                dbgPAU2.printClassTable_ByRFC(result4);
                
                return result4.toString();

            case compute_segments_fv:
                // Each setting falls back to the value already held in the new object, so
                // "compute_segments_fv,2016" runs with 0%, 20%, 10 years and no database writes.
                compute_segments_fv_params p = new compute_segments_fv_params();

                p.minapr = command.getParam(2, p.minapr);
                p.maxapr = command.getParam(3, p.maxapr);
                p.historyyears = command.getParam(4, p.historyyears);
                p.applychanges = command.getParamAsBoolean(5, false);
                
                ComputeFutureValueResult result5 = spc.computeSegmentsFutureValues(year,p.minapr,p.maxapr,p.historyyears,p.applychanges,meter);
                
                ComputeSegmentsDebugPAU dbgPAU3 = new ComputeSegmentsDebugPAU(out);
                dbgPAU3.printFutureValues(result5);
                
                // Reports only how many future-value records came back, such as "Records: 250";
                // the records themselves were printed above.
                return "Records: " + result5.fvrecs.size();
                
            case compute_segments_avg: 
                // Runs the route-based computation and reports just "ok", with nothing printed.
                spc.computeSegmentsByRoute(year, meter);
                return "ok";
                
            case list_growth_regrfc: 
            {
                // Unlike the other stages, these three values are read with no defaults. Growth is
                // a fraction of 1, so 0.023 means 2.3%.
                int rfc = command.getParamAsInt(2);
                String regionID = command.getParam(3);
                double growth = command.getParamAsDouble(4);
                // Passing false makes this a listing: it is the same call as apply_growth_regrfc
                // but without writing, and the affected segments are printed.
                SegmentPubVolumeComputer.ProcessVolumeResultInformation result6 = spc.setSegmentGrowthForRFCAndRegion(year, rfc, regionID, growth, false, meter);
                
                ComputeSegmentsDebugPAU dbgPAU5 = new ComputeSegmentsDebugPAU(out); 
                
                dbgPAU5.printGrowthRFC(result6);
                
                return result6.toString();
            }
            
            case apply_growth_regrfc:
            {
                int rfc = command.getParamAsInt(2);
                String regionID = command.getParam(3);
                double growth = command.getParamAsDouble(4);
                // Passing true writes the growth; the returned information is summarised in the
                // result string but not printed as a table.
                SegmentPubVolumeComputer.ProcessVolumeResultInformation result6 = spc.setSegmentGrowthForRFCAndRegion(year, rfc, regionID, growth, true, meter);
                
                return result6.toString();
            }

            default:
                // Any stage without its own branch returns null and leaves the data untouched.
                return null;
        }

        // Reached by compute_segments_copy and after compute_segments_direct
        int result2 = spc.computeCopySegments(year,meter);                   
        // The number of copied segments becomes the command result for both stages that reach this
        // point.
        return Integer.toString(result2);
    }
    
    /**
     * Adapts the protected table-printing hooks of ComputeSegmentsDebug to a MonitorDisplay, so
     * the shared debug formatting writes to this command's output; each hook forwards its
     * arguments unchanged.
     */
    static class ComputeSegmentsDebugPAU extends ComputeSegmentsDebug {

        /**
         * Fixed at construction; each stage builds a new adapter around the display that was
         * passed to doPerform.
         */
        private final MonitorDisplay out;

        ComputeSegmentsDebugPAU(MonitorDisplay out) {
            super();
            this.out = out;
        }
                
        @Override
        protected void printSubtitle(String value) {
            out.printSubtitle(value);
        }

        @Override
        protected void printHeaderRow(Object[] values) {
            out.printHeaderRow(values);
        }

        @Override
        protected void printBodyRow(Object[] values) {
            out.printBodyRow(values);
        }

        @Override
        protected void printCloseTable() {
            out.printCloseTable();            
        }
    }
}
