/*
 * Command "editrawdata" that reads or replaces one line of a raw text file belonging to a data
 * source. doPerform resolves the data source from its description, maps the file name to both a
 * raw input file and a quarantine output file, and hands them to a TextFileEditor; the string the
 * editor returns is printed as the command's result.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.processor.DataSource;
import com.wellalin.traffic.processor.TextFileEditor;

import java.io.File;

public class EditRawFile extends WellalinSystemCommand
{
	@Override
    protected void initInfo(WellalinSystemCommandInfo result)
    {
		result.since = 81;
	    result.command = "editrawdata";
	    result.visibility = CommandVisibility.ispublic;
	    result.summaryInfo = "Edit a line in a raw text file";
	    result.returnValue = "Line";
	    result.printResultOnCompletion = CompletionPrintOperation.printreturnvalue;
    }

    @Override
    public void printHelpUsage(User user, MonitorDisplay out)
    {
    	out.printCommandSyntax(this.getCommand(), "dsdesc,filename,linenumber,newline");
        out.printHelpParameter("dsdesc", ParamRequiredStatus.always, "The description of the data source");
        out.printHelpParameter("filename", ParamRequiredStatus.always, "The address of the file to edit");
        out.printHelpParameter("linenumber", ParamRequiredStatus.always, "The line number to edit");
        out.printHelpParameter("newline", ParamRequiredStatus.always, "The replacement line. If this is null, the old line will be printed");
    }

    @Override
    protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception
    {
    	DataSource ds = super.getService().getDataloader().getDataSourceFromDescription(command.getParam(0));
    	File inFile = ds.getRawFile(command.getParam(1));
    	File outFile = ds.getQuarantineFile(command.getParam(1));
    	int linenumber = command.getParamAsInt(2);
    	// The fourth parameter is optional and defaults to null, which selects read-only mode
    	// instead of an edit.
    	String newline = command.getParam(3, null);
    	
    	TextFileEditor editor = new TextFileEditor();
    	// In edit mode editOneLine receives the raw file as input and the quarantine file as
    	// output.
    	if (newline == null)
    	    return editor.getLine(inFile, linenumber, newline);
    	else
    	    return editor.editOneLine(inFile, outFile, linenumber, newline);
    }
}
