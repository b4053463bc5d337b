/*
 * Moves a named raw file of a data source into quarantine, back out of it, or deletes it from
 * quarantine. The data source is found by its description, and the third parameter picks the
 * operation through OpParam.fromP. The boolean result of the data source call is returned as
 * "true" or "false".
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.processor.DataSource;

public class QuarantineRawFile extends WellalinSystemCommand
{
	public void initInfo(WellalinSystemCommandInfo result)
	{
		result.since=80;
		result.command="quarantinerawdata";
		result.visibility=CommandVisibility.ispublic;
		result.summaryInfo="Place a raw file into quarantine";
		result.returnValue="File was moved";
		result.printResultOnCompletion=CompletionPrintOperation.printreturnvalue;
	}

	public void printHelpUsage(User user, MonitorDisplay out)
	{
		out.printCommandSyntax(this.getCommand(), "dsdesc,filename,op");
		out.printHelpParameter("dsdesc",ParamRequiredStatus.always,"The description of the data source");
		out.printHelpParameter("filename",ParamRequiredStatus.always,"The file to quarantine");
		out.printHelpParameter("op",ParamRequiredStatus.notrequired,"Determines which way to move the raw file","Operation to perform",OpParam.values());


	}
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception
	{
		// The optional third parameter selects the operation; when it is missing, the file is
		// moved into quarantine.
		OpParam p=QuarantineRawFile.OpParam.fromP(command.getParam(2));
		boolean result=this.operate(command.getParam(0),command.getParam(1),p);
		return Boolean.toString(result);
	}
	private boolean operate(String dsdesc, String offsetAddress,OpParam p) throws Exception
	{
		DataSource ds=super.getService().getDataloader().getDataSourceFromDescription(dsdesc);
		switch (p)
		{
		case in:
			// in and out call the same method and differ only in the second argument: true moves
			// the file into quarantine, false moves it back out.
			return ds.quarantineFile(offsetAddress,true,true);
		case out:
			return ds.quarantineFile(offsetAddress,false,true);
		case delete:
			return ds.quarantineFileDelete(offsetAddress);
		}
		return false;
	}

	enum OpParam implements NameDescriptionInterface
	{
		in("Moves the file into quarantine (default)"),
		out("Moves the file out of quarantine back into the data loader"),
		delete("Deletes the quarantined file");
		private final String desc;
		OpParam(String d)
		{
			this.desc=d;
		}
		/**
		 * Null or "true" (any case) gives in, and "false" gives out. Any other value goes to
		 * valueOf, which needs the exact constant name: "delete" works, while "DELETE" throws
		 * IllegalArgumentException.
		 */
		public static OpParam fromP(String p)
		{
			if(p==null)
			{
				return in;
			}
			if(p.equalsIgnoreCase("true"))
			{
				return in;
			}
			if(p.equalsIgnoreCase("false"))
			{
				return out;
			}
			return valueOf(p);
		}
		public String getId()
		{
			return this.name();
		}

		public String getDescription()
		{
			return this.desc;
		}

	}
}
