/*
 * Command "editfilecomment" that sets the comment on a stored file: doPerform reads a numeric file
 * id and a comment string from the command parameters and passes them, with the calling user, to
 * the file-control service's updateComment, then returns null so there is no value to print.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;

public class EditFileComment extends WellalinSystemCommand
{
	@Override
	protected void initInfo(WellalinSystemCommandInfo result)
	{
		result.command = "editfilecomment";
		result.visibility = CommandVisibility.experimental;
		result.summaryInfo = "Edits comments in a raw file";
		result.isLongRunning = false;
		result.printResultOnCompletion = CompletionPrintOperation.printreturnvalue;
		result.returnValue = null;
	}

	@Override
    protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception
    {
		// Both parameters are positional; parameter 0 must parse as a long, and the comment is
		// passed through unaltered.
		long fileid = command.getParamAsLong(0);
		String comment = command.getParam(1);
		super.getService().getPs().getPsFileControl().updateComment(env.getUser(), fileid, comment);
		return null;
    }

	@Override
	public void printHelpUsage(User user, MonitorDisplay out)
	{
		out.printCommandSyntax(this.getCommand(), "fileid,comment");
        out.printHelpParameter("fileid", ParamRequiredStatus.always, "File id");
        out.printHelpParameter("comment", ParamRequiredStatus.always, "Comment");
	}
}
