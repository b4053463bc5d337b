/*
 * Finds publication jobs that hold no statistics and either lists or deletes them, depending on
 * one boolean parameter. Each job's key is used to count its stats, and only jobs with a count of
 * zero are reported or deleted. The returned message gives how many such jobs were found.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.PublicationJob;
import com.wellalin.traffic.ps.PsPublications;

import java.util.Iterator;

public class DeleteEmptyPubJobs extends WellalinSystemCommand
{
  @Override
  protected void initInfo(WellalinSystemCommandInfo result)
  {
    result.command = "deleteemptypubjob";
    result.visibility = CommandVisibility.needsupport;
    result.summaryInfo = "Delets annual stat jobs with no stats";
    result.printResultOnCompletion = CompletionPrintOperation.printreturnvalue;
  }

  @Override
  protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception
  {
    // Defaults to true, which only lists. Deletion happens only when false is passed explicitly.
    boolean listOrDelete = command.getParamAsBoolean(0, true);
    int jobsDeleted = 0;
    PsPublications psPub = env.getService().getPs().getPsPublications();
    Iterator<PublicationJob> it = psPub.getPublicationJobs().iterator();
    while (it.hasNext())
    {
      PublicationJob job = it.next();
      int statsInJob = psPub.countStatByJob(job.key);
      if (statsInJob == 0)
      {
        if (!listOrDelete)
        {
          psPub.deleteStatByJobKey(env.getUser(), job.key);
          consoleOut.println("Deleting job " + job.key);
        }
        else
        {
          consoleOut.println("Job " + job.key + " has no stats");
        }
        // Every empty job is counted in both modes, so in list mode the total is the number of
        // jobs that would be deleted.
        jobsDeleted++;
      }
    }
    return jobsDeleted + " Empty jobs foud";
  }

  @Override
  public void printHelpUsage(User user, MonitorDisplay out)
  {
    out.printCommandSyntax(getCommand(), "listordelete");
    out.printHelpParameter("listordelete", ParamRequiredStatus.always, "If true, list the jobs with no statas.  False delete the jobs");

  }
}
