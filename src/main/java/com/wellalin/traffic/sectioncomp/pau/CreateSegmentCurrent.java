/*
 * Creates one current traffic segment through PsSegmentsCurrent.createCurrentSegment from a client
 * segment ID, one or two LRS IDs and start and end measures in kilometres, then returns the
 * generated segment ID as text. Parameters are read by position in the order printHelpUsage
 * documents.
 */
package com.wellalin.traffic.sectioncomp.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions.pau.MonitorDisplay;
import com.wellalin.traffic.actions.pau.PAUCommandStructure;
import com.wellalin.traffic.actions.pau.ScriptExecutionEnvironment;
import com.wellalin.traffic.actions.pau.WellalinSystemCommand;
import com.wellalin.traffic.actions.pau.WellalinSystemCommandInfo;
import com.wellalin.traffic.sectioncomp.PsSegmentsCurrent;
import com.wellalin.traffic.sectioncomp.SectionAnnualStats;
import com.wellalin.traffic.sectioncomp.SegmentPropertyEnum;

public class CreateSegmentCurrent extends WellalinSystemCommand {

    @Override
    protected void initInfo(WellalinSystemCommandInfo result) {
        result.command = "createsegment";
        result.summaryInfo = "Create a current traffic segment";
        result.printResultOnCompletion = CompletionPrintOperation.printreturnvalue;
        result.visibility = CommandVisibility.ispublic;
        result.returnValue = "Database Key";
        result.since = 91;
    }
    
    @Override
    public void printHelpUsage(User user, MonitorDisplay out) {

        // These positions must match the indexes doPerform reads: 0 for the client ID, 1 and 2 for
        // the LRS IDs, 3 for the direction, and 4 and 5 for the measures.
        out.printCommandSyntax(getCommand(),"s_cseg_id,lrsid1,lrsid2,dir,measure_start,measure_end,other_properties");
        out.printHelpParameter("s_cseg_id",ParamRequiredStatus.always,"Client segment ID");
        out.printHelpParameter("lrsid1",ParamRequiredStatus.always,"LRS ID of primary direction");
        out.printHelpParameter("lrsid2",ParamRequiredStatus.notrequired,"LRS ID of opposite direction");
        out.printHelpParameter("dir",ParamRequiredStatus.always,"Value of primary direction: 1 = N, 3 = E, 5 = S, 7 = W");
        out.printHelpParameter("measure_start",ParamRequiredStatus.always,"Where along the LRS of primary direction the traffic segment starts, in Km");
        out.printHelpParameter("measure_end",ParamRequiredStatus.always,"Where along the LRS of primary direction the traffic segment ends, in Km");
        out.printHelpParameterAsProperties("other_properties",ParamRequiredStatus.notrequired,"Other segment properties",SegmentPropertyEnum.getEditableValues());
        
        out.printExample(getCommand(),  
                "abc,30835,30836,3,0.0,1.24","Create an East-bound segment called 'abc' attached to LRS ID 30835 (East) and 30836 (West)",null);
    }

    @Override
    protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
        
        String s_cseg_id = command.getParam(0);
        String lrsID1 = command.getParam(1);
        // Read with no default, even though the help marks the opposite-direction LRS as optional.
        String lrsID2 = command.getParam(2);  
        
        // Fixed values: every segment is created on-system with road system 0 and functional class
        // 0, and with no description, highway ID or region.
        boolean onSystem = true;
        int roadSystemID = 0;
        int dir = command.getParamAsInt(3);
        // Both measures are kilometres along the primary-direction LRS; the help example spans 0.0
        // to 1.24 km.
        double measure_startKm = command.getParamAsDouble(4);
        double measure_endKm = command.getParamAsDouble(5);
        String segmentDescription = null;
        String s_hwyid = null;
        String s_region = null;
        int rfc = 0;
            
        PsSegmentsCurrent ps = super.getService().getPs().getSectionPubComputer().getPsSegmentsCurrent();
        
        // In this argument order the measures come before the description, and the client segment
        // ID comes after the region, near the end; a swap would silently store values in the wrong
        // fields.
        SectionAnnualStats result = ps.createCurrentSegment(lrsID1,lrsID2,onSystem,roadSystemID,measure_startKm,measure_endKm,segmentDescription,s_hwyid,s_region, s_cseg_id, rfc);
                
        // The returned segment ID is the database key that initInfo declares as the command's
        // return value.
        return Long.toString(result.getSegmentID());
    }    
}
