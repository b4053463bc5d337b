/*
 * Implements the archiveimport console command, which is marked long-running and logged. doPerform
 * passes the single archive id parameter to the service's archive manager, prints the message of
 * each error collected in the import result and then returns ok.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.archive.ArchiveStructure;

public class DeArchive extends WellalinSystemCommand {

    @Override
    public void initInfo(WellalinSystemCommandInfo result) {
        result.command = "archiveimport";
        result.summaryInfo = "Imports a Traffic Server data archive";
        result.contextInfo = "The archive must be under the archive folder on the server";
        // No return value is declared; printok makes completion print ok instead of the returned
        // string.
        result.returnValue = null;
        result.isLongRunning = true;
        result.printResultOnCompletion = CompletionPrintOperation.printok;
        result.shouldLog = true;
    }
    
    @Override
    protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
        // Errors gathered in result.errors are printed but do not change the outcome, so ok is
        // still returned when some were recorded; an exception thrown by importArchive itself
        // propagates instead.
        ArchiveStructure result = this.getService().getArchiveManager().importArchive(command.getParam(0), meter);
        for (Exception ex: result.errors) {
            consoleOut.printError(ex.getMessage());
        }
        return "ok";
    }

    @Override
    public void printHelpUsage(User user, MonitorDisplay out) {
        out.printCommandSyntax(getCommand(), "archiveid");
        out.printHelpParameter("archiveid",ParamRequiredStatus.always,"Archive id");
    }
    
}
