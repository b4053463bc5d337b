/*
 * Checks that the segments for one year are ready for annual statistics by asking
 * SectionPubComputer to verify them, then prints any problem counts. It prints the number of
 * segments lacking a method for each VCW value, and the number lacking history, and returns "ok".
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
import com.wellalin.traffic.sectioncomp.SectionPubComputer;
import com.wellalin.traffic.sectioncomp.VCW;

public class VerifySegments extends WellalinSystemCommand {
    @Override
    protected void initInfo(WellalinSystemCommandInfo result) {
        result.command = "verifysegments";
        result.summaryInfo = "Verify segments are ready for computation of annual statistics";
        result.visibility = CommandVisibility.ispublic;
        result.printResultOnCompletion = CompletionPrintOperation.printreturnvalue;
        result.since = 86;
    }

    @Override
    public void printHelpUsage(User user, MonitorDisplay out) {
        out.printCommandSyntax(this.getCommand(), "year");
        out.printHelpParameter("year", ParamRequiredStatus.always, "The year of computation");
    }

    @Override
    protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay out, WimnetProgressMeter meter) throws Exception {
        // With no parameter, the year defaults to the current calendar year minus one.
        int year = command.getParam(0, TimeUtils.currentYear() - 1);
        SectionPubComputer spc = super.getService().getPs().getSectionPubComputer();
        SectionPubComputer.SegmentErrorData errData = spc.computeVerifySegments(year, meter);

        for (VCW vcw : VCW.values()) {
            // The counts array is indexed by VCW ordinal; a zero count produces no line.
            if (errData.segments_with_nomethod[vcw.ordinal()] > 0) {
                out.println(errData.segments_with_nomethod[vcw.ordinal()] + " segments with no " + vcw.getDescription() + " method");
            }
        }
        if (errData.segmentsWithNoHistory > 0) {
            out.println(errData.segmentsWithNoHistory + " segments with no history");
        }
        // This string is printed as the command's result because completion printing is set to
        // print the return value.
        return "ok";
    }
}
