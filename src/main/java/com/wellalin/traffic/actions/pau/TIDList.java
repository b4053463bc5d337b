/*
 * Implements the experimental, long-running "tidlist" command, which prints Truth In Data records
 * as a console table. doPerform builds a PsTruthInDataImpl receiver that uses the user's preferred
 * date format. It calls open to print the header, then hands the receiver to the Truth In Data
 * store to list either one record type or all records, then calls close to end the table. The
 * store pushes each issue into receive, which prints one body row.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.CoreDataTypeEnum;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TruthInDataIssue;
import com.wellalin.traffic.ps.PsTruthInData;

import java.text.SimpleDateFormat;

public class TIDList extends WellalinSystemCommand
{
  @Override
  protected void initInfo(WellalinSystemCommandInfo result)
  {
    result.command = "tidlist";
    result.visibility = CommandVisibility.experimental;
    result.isLongRunning = true;
    result.summaryInfo = "Lists Truth In Data records";
    result.printResultOnCompletion = CompletionPrintOperation.printnothing;
  }

  @Override
  protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception
  {
    // The date pattern comes from the calling user's preferences, so the Date Logged column
    // follows that user's own format.
    PsTruthInDataImpl receiver = new PsTruthInDataImpl(consoleOut, TimeUtils.simpleDateFormat(WimnetWebHelper.getUserPrefs(env.getUser()).getDateFormat()));
    receiver.open();
    // A given parameter must be the exact name of a CoreDataTypeEnum constant, because valueOf
    // throws for any other text; with no parameter every record type is listed.
    if (command.numberOfParams()>0)
    {
      super.getService().getPs().getPsTruthInData().listByType(CoreDataTypeEnum.valueOf(command.getParam(0)), receiver);
    }
    else
    super.getService().getPs().getPsTruthInData().listAll(receiver);

    receiver.close();
    // Returns null because printResultOnCompletion is printnothing; the table written through the
    // receiver is the only output.
    return null;
  }

  public void printHelpUsage(User user, MonitorDisplay out)
  {
    out.printCommandSyntax(getCommand(), "recordtype");
    out.printHelpParameter("recordtype", ParamRequiredStatus.notrequired, "The Truth In Data record type", "If you want to limit the output to a single record type, enter one of the values", CoreDataTypeEnum.values());
  }

  /**
   * The calls must come in order, open then any number of receive calls then close, to produce one
   * complete table.
   */
  class PsTruthInDataImpl implements PsTruthInData.TIDReceiver
  {
    private MonitorDisplay out;
    private SimpleDateFormat sdf;

    public PsTruthInDataImpl(MonitorDisplay consoleOut, SimpleDateFormat sdf)
    {
      out = consoleOut;
      this.sdf = sdf;
    }

    public void open()
    {
      out.printHeaderRow(new String[]{"Rec Type", "Record Id", "Visibility", "User", "Date Logged", "Status", "Description"});
    }

    public boolean receive(TruthInDataIssue issue)
    {
      boolean result = true;
      // Column order matches the header printed in open; isPublic is shown as Public or Private.
      // The method always returns true.
      out.printBodyRow(new Object[]{issue.RecordType.getId(), issue.RecordId, issue.isPublic?"Public":"Private", issue.Analyst, sdf.format(issue.DateLogged), issue.Status, issue.IssueDescription});
      return result;
    }

    public void close()
    {
      out.printCloseTable();
    }
  }
}
