/*
 * Manages short text messages shown in the web interface, each kept in one file whose location the
 * configuration derives from a screen key: "login", "allscreens", an action ID, or "hint_" plus a
 * number. A message counts as present when its file exists, is read back through getMessage, and
 * is written through createFile. createFile can first replace a "{0}" placeholder with the string
 * returned by the online support configuration. createConfigurationWarning turns a failure into an
 * HTML snippet and appends it to the login message, so successive startup problems collect on the
 * login screen.
 */
package com.wellalin.traffic;

import bias.jsp.WebMessageInfo;
import bias.security.User;

import com.wellalin.traffic.common.NameDescriptionInterface;
import com.ixnovia.io.StringTool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;

public class WarningMessageSystem
{
    /**
     * Source of the configuration; it is queried on every call, so a changed configuration takes
     * effect at once.
     */
    private WimnetServiceImpl impl;

    public WarningMessageSystem(WimnetServiceImpl service)
    {
        impl = service;
    }

    public boolean hasHint(int hintId)
    {
        // Hint 7 maps to the screen key "hint_7".
        return hasScreenMessage("hint_" + hintId);
    }

    public boolean hasScreenMessage(String screen)
    {
        // Checks existence only, so an empty file counts as a message even though getMessage
        // returns null for it.
        return impl.getConfiguration().getScreenMessage(screen).exists();
    }

    public boolean hasAllScreensMessage()
    {
        return hasScreenMessage("allscreens");
    }

    public String getAllScreensMessage()
    {
        return getMessage("allscreens");
    }

    public boolean hasLoginMessage()
    {
        return hasScreenMessage("login");
    }

    public String getMessage(String screen)
    {
        try
        {
            BufferedReader fr = new BufferedReader(new FileReader(impl.getConfiguration().getScreenMessage(screen)));
            try
            {
                StringBuffer message = new StringBuffer();
                // Lines are appended with nothing between them, so a file holding "a" and "b" on
                // two lines gives "ab".
                while (fr.ready())
                {
                    message.append(fr.readLine());
                }
                if (message.length() > 0)
                {
                    return message.toString();
                }
            }
            finally
            {
                fr.close();
            }
        }
        catch(Exception e)
        {
        }
        // Reached for a missing or unreadable file as well as an empty one, because the catch
        // above discards every exception.
        return null;
    }


    public String getHint(int hintId)
    {
       return getMessage("hint_" + hintId);
    }

    public boolean showHintsWithoutText()
    {
        return impl.getConfiguration().getProgramOptions().getPresentationOptions().showHintsWithoutText();
    }

    public void addHint(int hintId, String message) throws Exception
    {
        createFile("hint_" + hintId, true, message, false);
    }

    public void createInitializationPanicWarning(String system, Throwable th)
    {
        createConfigurationWarning("Error initializing " + system,
                                   "You may need to login and update the Program Options to correct this error",
                                   th);
    }

    public void createConfigurationWarning(String problem, String advice, Throwable th)
    {
        // interpret runs before the try, so only failures while building or writing the message
        // are caught and printed.
        WebMessageInfo wme = WimnetWebHelper.getExceptionHandler().interpret(th, (User)null);
		try
		{
            StringBuilder msg = new StringBuilder();
            // When a login message already exists, a rule separates the new warning from it;
            // otherwise the warning starts with a heading.
            if (impl.getConfiguration().getScreenMessage("login").exists())
            {
                msg.append("<hr />");
            }
            else
            {
                msg.append("<b>Service Startup Warnings</b><br />");
            }
            addToMessage(problem, msg);
            addToMessage(wme.getHeader(), msg);
            addToMessage(wme.getDetails(), msg);
            addToMessage(wme.getMessage(), msg);
            addToMessage(advice, msg);
			// Appends without placeholder replacement, so earlier warnings and any login message
			// stay, and a "{0}" in exception text stays literal.
			createFile("login", false, msg.toString(), true);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
    }

    private void addToMessage(String info, StringBuilder msg)
    {
        // Null parts are skipped; each other part ends with a line break tag.
        if (info != null)
        {
            msg.append(info);
            msg.append("<br />");
        }
    }

    /**
     * Replaces the file's contents after placeholder replacement; a null message passes through
     * replaceParams and PrintWriter writes the text "null".
     */
    public void createLoginFile(String message) throws Exception
    {
        createFile("login", true, message, false);
    }

    public void createAllScreensFile(String message) throws Exception
    {
        createFile("allscreens", true, message, false);
    }

    public void createOneScreenHint(String actionId, String message) throws Exception
    {
        createFile(actionId, true, message, false);
    }

    private void createFile(String screenId, boolean replaceParams, String message, boolean append) throws Exception
    {
        if (replaceParams)
        {
            message = replaceParams(message);
        }

        writeToFile(message, impl.getConfiguration().getScreenMessage(screenId), append);
    }

    private void writeToFile(String message, File file, boolean append) throws Exception
    {
        // In append mode a FileWriter opened for appending keeps the old text; otherwise
        // PrintWriter(File) truncates the file first.
        PrintWriter pw = append ? new PrintWriter(new FileWriter(file,true)) : new PrintWriter(file);
        try
        {
            pw.println(message);
        }
        finally
        {
            pw.flush();
            pw.close();
        }
    }

    public void removeScreenMessage(String actionId)
    {
        // Any exception is swallowed; a file that is already missing just makes delete return
        // false, which is ignored.
        try { impl.getConfiguration().getScreenMessage(actionId).delete(); } catch(Exception e){}
    }

    public void removeLoginAlert()
    {
        removeScreenMessage("login");
    }

    public void removeAllScreensAlert()
    {
        try { impl.getConfiguration().getScreenMessage("allscreens").delete(); } catch(Exception e){}
    }

    public void removeHint(int hintId)
    {
        // Unlike the other removers, exceptions from the configuration lookup reach the caller
        // here.
        impl.getConfiguration().getScreenMessage("hint_" + hintId).delete();
    }
    
    private String replaceParams(String message)
    {
        if (message == null)
        {
            return null;
        }
        // Only "{0}" is substituted: "See {0}" becomes "See " followed by the support string; if
        // fetching that string fails, the message is returned unchanged.
        if (message.contains("{0}"))
        {
            try
            {
                String supportSite = impl.getConfiguration().getOnlineSupport().getTechnicalNotes(null);
                message = StringTool.replaceAll(message, "{0}", supportSite);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        return message;
    }

    public static enum MessageParam
    {
        supportsite
    }

    /**
     * Kinds of places a message can be attached to; the ID is the constant's name and the
     * description is text for the user.
     */
    public static enum MsgAnchorType implements NameDescriptionInterface
    {
        login("The message appears as a warning notice on the login screen"),
        allscreens("The message appears as a warning notice on all screens, except the login screen"),
        onescreen("The message appears as a tip on one screen. Enter the screen's actionid to attach the hint to that screen"),
        hintid("The message appears as a tip associated with an ID. Enter an integer to refer to the hint's ID");

        private String desc;

        private MsgAnchorType(String d) { desc = d; }

        public String getId() { return name(); }
        public String getDescription() { return desc; }

        /**
         * Numbers give hintid, exact constant names give that constant, and anything else,
         * including null and "Login" (valueOf is case-sensitive), gives onescreen.
         */
        public static MsgAnchorType lookup(String name)
        {
            try
            {
                Integer.parseInt(name);
                return hintid;
            }
            catch(Exception ex1)
            {
            }

            try
            {
                return MsgAnchorType.valueOf(name);
            }
            catch(Exception ex2)
            {
            }

            return MsgAnchorType.onescreen;
        }
    }
}
