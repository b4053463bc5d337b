/*
 * Script command "message" that emails another user. It reads the recipient, title, body and an
 * optional attachment path from the parsed command. It then passes these, together with the
 * script's user, to the service's mail sender, and the command returns null.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.TrafficServerDirectoryOffset;
import com.wellalin.traffic.WimnetProgressMeter;

import java.io.File;
import java.util.ArrayList;

public class SendMessage extends WellalinSystemCommand {

  @Override
  public void initInfo(WellalinSystemCommandInfo result) {
    result.command = "message";
    result.visibility = CommandVisibility.ispublic;
    result.summaryInfo = "Sends an email to another user";
    result.returnValue = null;
    result.printResultOnCompletion = CompletionPrintOperation.printok;
  }

  @Override
  public void printHelpUsage (User user, MonitorDisplay out) {
    out.printCommandSyntax(this.getCommand(), "username,method,title,body,attachment");
    out.printHelpParameter("username",  ParamRequiredStatus.always, "The recipient's user name");
    out.printHelpParameter("method",  ParamRequiredStatus.always, "The method used to send the email. In this version the only available option is 'email'");
    out.printHelpParameter("title",  ParamRequiredStatus.always, "The heading of the message as plain text");
    out.printHelpParameter("body",  ParamRequiredStatus.always, "The body of the message. This may be HTML formatted");
    out.printHelpParameter("attachment",  ParamRequiredStatus.notrequired, "The name of a file to attach. To include the current PAU log file, enter %LOG_FILE%");
  }

  
  @Override
  protected String doPerform(PAUCommandStructure command,
      ScriptExecutionEnvironment env, MonitorDisplay consoleOut,
      WimnetProgressMeter meter) throws Exception {
    // Parameters are read by position: 0 is the recipient, 2 the title, 3 the body and 4 the
    // attachment, which defaults to null when absent.
    String userName = command.getParam(0);
    String heading = command.getParam(2);
    String body = command.getParam(3);
    String attachment = command.getParam(4, null);

    ArrayList<String> bodyHTMLLines = new ArrayList<String>();
    // The body goes in as a single HTML line; if it is null, the list stays empty.
    if (body != null) {
      bodyHTMLLines.add(body);
    }
    
    File attachmentFile = null;
    // The path is resolved through TrafficServerDirectoryOffset. If the resolved file does not
    // exist, the mail is still sent, with no attachment and no error.
    if (attachment != null) {
      TrafficServerDirectoryOffset tsdo = new TrafficServerDirectoryOffset(super.getService(), attachment);
      File bodyFile = tsdo.getAbsoluteFile(); 
      if (bodyFile.exists()) {
        attachmentFile = bodyFile;
      }
    }

    super.getService().getSendMail().sendEmailWithReportAttachment(env.getUser(), userName, heading, bodyHTMLLines, attachmentFile);
    
    return null;

  }

}
