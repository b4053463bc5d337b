/*
 * Builds HTML message boxes as a two-column table: an icon on the left, then a heading, optional
 * details and advice rows, a button row and an optional footer strip showing date, server name and
 * footer text. writeBox does all the layout, reading the shared options object. The error path
 * sets the heading red, adds a product footer and, when a throwable is present, appends a hidden
 * form with error data that the help button posts into a new window. The alert paths reset the
 * heading to black and leave out footer and help. smallError renders a compact one-row error table
 * instead.
 */
package com.wellalin.traffic.tagext.laf;

import bias.jsp.WebMessageInfo;
import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLImage;
import com.wellalin.htmlutils.HTMLInput;
import com.wellalin.htmlutils.HTMLInputButton;
import com.wellalin.htmlutils.HTMLObjectList;
import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.UserPreferences;
import com.wellalin.traffic.WimnetException;
import com.wellalin.traffic.WimnetKeys;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficSurveyStatus;
import com.wellalin.traffic.tagext.ConvertWriter;
import com.wellalin.traffic.tagext.LanguageLabel;
import com.wellalin.traffic.tagext.ProductWebSite;
import com.ixnovia.apputils.StackTrace;
import com.ixnovia.io.StringTool;

import java.io.PrintWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.util.Date;
import java.util.function.UnaryOperator;

import securityresponse.FixForJavacriptInjection;

public class MessageBox
{
    /**
     * Layout settings read by writeBox. Widths are in pixels, and a totalWidth of 0 or less leaves
     * the table width unset.
     */
    public static class MessageBoxOptions
    {
        public String color = "#D2D2CA";
        public String headingColor = "black";
        public String adviceColor = "green";
        public int footerFontSize = 9;
        public int borderWidth = 1;
        public String footerDateFormat = "MMM dd, HH:mm";
        public int buttonWidth = 90;
        public int buttonHeight = 24;
        public int totalWidth = 400;
        public int leftPanelWidth = 40;

        /**
         * With the defaults this gives 400 - 40 = 360. A non-positive totalWidth gives 0.
         */
        public int getCenterPanelWidth()
        {
            if (totalWidth > 0)
                return totalWidth - leftPanelWidth;
            else
                return 0;
        }
    }

    /**
     * Shared by every call on this instance. error sets headingColor to red and alert sets it back
     * to black, so the colour carries over to later direct writeBox calls.
     */
    public final MessageBoxOptions options = new MessageBoxOptions();

    /**
     * Builds the box, renders it to out when out is non-null, and always returns the table. All
     * string arguments except buttonText may be null, and each null drops its row or element.
     */
    public HTMLTable writeBox(String title,
            String heading,
            String details,
            String advice,
            String footer,
            String buttonText,
            String helpText,
            String nextOnClick,
            String helpOnClick,
            String iconHref,
            java.io.Writer out) throws Exception
    {
        FixForJavacriptInjection injection = new FixForJavacriptInjection();
        if (nextOnClick == null)
        {
            // A null target makes the main button go back one page in browser history.
            nextOnClick = "javascript:history.back();";
        }

        HTMLImage icon = null;
        if (iconHref != null)
            icon = new HTMLImage(iconHref);
        // The third argument is 1 only when a footer is given, which matches the later
        // getFooterRow(0) call made only in that case.
        HTMLTable result = new HTMLTable(0, 1, (footer == null) ? 0 : 1, 2);

        result.setCaption(title).setStyleClass("tdtitle");
        result.setId("msgtableid");
        result.setStyleClass("tablelist");
        result.getTableStyle().boxStyle.setPadding(0);
        result.getTableStyle().boxStyle.setMargin(0);
        result.getTableStyle().boxStyle.borderStyle.setWidth(1);
        result.getTableStyle().boxStyle.borderStyle.collapse();
        result.getTableStyle().backgroundStyle.setBackgroundColor(options.color);

        // The width is only set when positive. Otherwise the browser sizes the table.
        if (options.totalWidth > 0)
            result.getTableStyle().boxStyle.setWidthPx(options.totalWidth);

        HTMLTableRow row = result.addBodyRow();
        // Every row gets the same column widths so the left icon column lines up down the box.
        setColSpacings(row);

        row.getCell(0).getCellStyle().textStyle.setTextAlign(CSS_Constants.center);
        row.getCell(0).setValue(icon);

        row.getCell(1).setId("msgheaderid");
        row.getCell(1).setValue(heading);
        row.getCell(1).getCellStyle().fontStyle.setBold();
        if (options.headingColor != null)
            row.getCell(1).getCellStyle().textStyle.setColor(options.headingColor);

        if (details != null)
        {
            row = result.addBodyRow();
            setColSpacings(row);
            row.getCell(0).setValue(" ");
            row.getCell(1).setId("msgdetailsid");
            // Details and advice pass through the injection filter, used as a raw UnaryOperator,
            // before going into the cell. The heading does not.
            row.getCell(1).setValue(((UnaryOperator) injection).apply(details));
            row.getCell(1).getCellStyle().textStyle.noWrap();
        }
        if (advice != null)
        {
            row = result.addBodyRow();
            row.getCell(0).setValue(" ");
            row.getCell(1).setId("msgadviceid");
            row.getCell(1).setValue(((UnaryOperator) injection).apply(advice));
            row.getCell(1).getCellStyle().textStyle.noWrap();
            row.getCell(1).getCellStyle().textStyle.setColor(options.adviceColor);
            row.getCell(1).getCellStyle().boxStyle.borderStyle.setOneBorder(0, 0, "solid", "black");
            setColSpacings(row);
        }

        //last row - buttons

        row = result.addBodyRow();
        // The button row leaves cell 0 empty and right-aligns the buttons in cell 1.
        row.getCell(1).getCellStyle().boxStyle.setPadding(20, 10, 20, 0);
        HTMLObjectList list = new HTMLObjectList();

        // The help button appears only when both its text and its click handler are given. It sits
        // before the main button with a right margin.
        if ((helpText != null) && (helpOnClick != null))
        {
            HTMLInputButton btnHelp = HTMLInput.newButton(helpText, helpOnClick);
            btnHelp.getButtonStyle().getBoxStyle().setWidthPx(options.buttonWidth);
            btnHelp.getButtonStyle().getBoxStyle().setHeightPx(options.buttonHeight);
            btnHelp.getButtonStyle().getBoxStyle().setMargin(0, 20, 0, 0);
            list.addHTML(btnHelp);
        }

        HTMLInputButton btnOk = HTMLInput.newButton(buttonText, nextOnClick);
        btnOk.getButtonStyle().getBoxStyle().setWidthPx(options.buttonWidth);
        btnOk.getButtonStyle().getBoxStyle().setHeightPx(options.buttonHeight);
        list.addHTML(btnOk);
        row.getCell(1).setValue(list);
        row.getCell(1).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
        setColSpacings(row);

        if (footer != null)
        {
            // A one-row, three-cell strip: date on the left, server name in the centre, and footer
            // text on the right.
            HTMLTable footerTable = new HTMLTable(0, 1, 0, 3);

            footerTable.getTableStyle().backgroundStyle.setBackgroundColor(options.color);
            footerTable.getTableStyle().fontStyle.setFontSizePx(options.footerFontSize);
            footerTable.getTableStyle().boxStyle.setWidthPx(options.totalWidth);
            footerTable.getTableStyle().boxStyle.borderStyle.setOneBorder(0, 1, "solid", "white");
            footerTable.getTableStyle().boxStyle.setMargin(0);
            footerTable.getTableStyle().boxStyle.setPadding(0);

            row = footerTable.getBodyRow(0);

            for (int c = 0; c < 3; c++)
            {
                row.getCell(c).getCellStyle().boxStyle.setMargin(0);
                row.getCell(c).getCellStyle().boxStyle.setPadding(0);
            }

            row.getCell(0).getCellStyle().boxStyle.borderStyle.setOneBorder(0, 1, "solid", "gray");
            row.getCell(1).getCellStyle().boxStyle.borderStyle.setOneBorder(0, 1, "solid", "gray");

            row.getCell(0).getCellStyle().textStyle.setTextAlign(CSS_Constants.left);
            row.getCell(0).getCellStyle().textStyle.noWrap();
            row.getCell(1).getCellStyle().textStyle.setTextAlign(CSS_Constants.center);
            row.getCell(2).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
            row.getCell(2).getCellStyle().textStyle.noWrap();

            String date = TimeUtils.simpleDateFormat(options.footerDateFormat).format(new Date(TimeUtils.now(true)));
            // getLocalHost can throw UnknownHostException, which is not caught here and leaves
            // writeBox. The host name is only a fallback for the configured server name below.
            String serverName = InetAddress.getLocalHost().getHostName();
            try
            {
                // If reading the configuration fails, the exception is ignored and the local host
                // name stays.
                serverName = WimnetWebHelper.getWimnetService().getConfiguration().getServername();
            }
            catch (Exception ignore)
            {
            }

            row.getCell(0).setValue(date);
            row.getCell(1).setValue(serverName);
            row.getCell(2).setValue(footer);

            // The whole footer strip goes into the single footer row, spanning both columns.
            result.getFooterRow(0).setColSpan(footerTable);
            result.getFooterRow(0).getCell(0).getCellStyle().boxStyle.setMargin(0);
            result.getFooterRow(0).getCell(0).getCellStyle().boxStyle.setPadding(0);

        }

        // With a null writer the table is only built and returned, which lets callers embed it
        // elsewhere.
        if (out != null)
            HTMLRenderer.render(out, result);

        return result;
    }

    /**
     * Cell 1 gets totalWidth minus leftPanelWidth, or 0 when totalWidth is not positive.
     */
    private void setColSpacings(HTMLTableRow row)
    {
        row.getCell(0).getCellStyle().boxStyle.setWidthPx(options.leftPanelWidth);
        row.getCell(1).getCellStyle().boxStyle.setWidthPx(options.getCenterPanelWidth());
    }

    /**
     * Concatenates the fixed product name and version parts with a space and a dot.
     */
    private String standardFooter()
    {
        StringBuilder result = new StringBuilder();
        result.append("Traffic Server");
        result.append(' ');
        result.append("8.1");
        result.append('.');
        result.append(176900);
        return result.toString();
    }

    /**
     * Renders a red-headed error box with the standard footer and error icon. It then adds a
     * not-started notice if the service has not initialised, and, when a throwable is known, a
     * hidden form named errorForm that posts error details to helpURL.
     */
    private void error(User user, String title, String heading, String details, String advice,
            String nextUrl, String buttonText, String helpText, String helpURL, Throwable error, Writer writer) throws Exception
    {
        PrintWriter out = ConvertWriter.toPW(writer);

        // Changes the shared options. Later writeBox calls on this instance keep the red heading
        // until alert resets it.
        options.headingColor = "red";

        // A null nextUrl goes back in history, a URL starting with "javascript" is used as is, and
        // any other URL is escaped and opened with window.open. The help handler opens window
        // myWin and submits errorForm into it, and that form is written below.
        writeBox(title, heading, details, advice, standardFooter(), buttonText, helpText,
                (nextUrl == null) ? "javascript:history.back();" : (nextUrl.startsWith("javascript") ? nextUrl : "javascript:window.open('" + escapeJavascriptString(nextUrl) + "');"),
                "win=window.open('','myWin','width=800,height=600,toolbars=0');document.errorForm.submit();",
                WimnetKeys.RES_DIR + "error.gif", out);

        boolean hasinit = WimnetWebHelper.hasInit();

        // When the service has not started, its stored reason replaces the error, so the form
        // below reports that reason instead.
        if (!hasinit)
        {
            out.println("<br /><div class=\"rederror\">SERVICE NOT STARTED - CHECK LOGS<br />");
            if (WimnetWebHelper.notStartedReason != null)
            {
                out.println("Reason: " + WimnetWebHelper.notStartedReason);
                error = WimnetWebHelper.notStartedReason;
            }
            out.println("</div>");
        }

        if (error != null)
        {
            out.println("<form name=\"errorForm\" action=\"" + helpURL + "\" target=\"myWin\" method=\"post\">");
            out.println("  <input type=\"hidden\" name=\"actionid\" value=\"remoteaddcase\" />");
            String message = error.getMessage();
            // When the message is null, string concatenation writes the text "null" into the
            // value.
            out.println("  <input type=\"hidden\" name=\"_message\" value=\"" + (message == null ? null : HTMLSafe(message)) + "\" />");

            try
            {
                // If the license lookup fails, the _org field is left out.
                out.println("  <input type=\"hidden\" name=\"_org\" value=\"" + WimnetWebHelper.getWimnetService().getLicense().getCompany() + "\">");
            }
            catch (Exception ignore)
            {
            }

            if (error instanceof WimnetException)
            {
                WimnetException wex = (WimnetException) error;
                out.println("  <input type=\"hidden\" name=\"_errorid\" value=\"" + wex.getExceptionId() + "\">");
                out.println("  <input type=\"hidden\" name=\"_params\" value=\"" + HTMLSafe(convertParams(wex.getParams())) + "\">");
                String gen = null;
                // The generator is reported as a page id for PageDescriptor generators and as the
                // class name otherwise. If getGenerator returns null, getClass throws, the catch
                // leaves gen null, and "null" is written.
                if (wex.getGenerator() instanceof PageDescriptor)
                {
                    gen = ((PageDescriptor) wex.getGenerator()).getPageId();
                }
                else
                {
                    try
                    {
                        gen = wex.getGenerator().getClass().getName();
                    }
                    catch (Exception ignore)
                    {
                    }
                }

                out.println("  <input type=\"hidden\" name=\"_generator\" value=\"" + gen + "\">");
            }

            try
            {
                // The case management fields are written only when the user's preferences have
                // them. Any failure skips all three.
                UserPreferences up = new UserPreferences(user);
                UserPreferences.CaseManagement caseMan = up.getCaseManagement();
                if (caseMan != null)
                {
                    out.println("  <input type=\"hidden\" name=\"_username\" value=\"" + caseMan.userName + "\">");
                    out.println("  <input type=\"hidden\" name=\"_password\" value=\"" + caseMan.getPassword() + "\">");
                    out.println("  <input type=\"hidden\" name=\"_casestream\" value=\"" + caseMan.getStream() + "\">");
                }
            }
            catch (Exception ignore)
            {
            }

            out.print("  <input type=\"hidden\" name=\"_stacktrace\" value=\"");
            // The stack trace is made HTML-safe so it fits inside the attribute value.
            String trace = StackTrace.toString(error);
            trace = HTMLSafe(trace);
            out.print(trace);
            out.println("\">");
            out.println("</form>");
        }

        out.flush();
    }

    /**
     * Turns double quotes into apostrophes and escapes angle brackets. It then drops every LF and
     * turns every CR into CRLF: "a\r\nb" becomes "a\rb" and then "a\r\nb", while "a\nb" becomes
     * "ab".
     */
    private String HTMLSafe(String in)
    {
        final String QUOTE = "\"";
        final String APOS = "'";
        final String GREATTHAN = ">";
        final String LESSTHAN = "<";
        final String NEWLINE = "\r\n";
        final String JUSTLF = "\n";
        final String JUSTLR = "\r";
        in = in.replace(QUOTE.charAt(0), APOS.charAt(0));
        in = StringTool.replaceAll(in, LESSTHAN, "&lt;");
        in = StringTool.replaceAll(in, GREATTHAN, "&gt;");
        in = StringTool.replaceAll(in, JUSTLF, "");
        in = StringTool.replaceAll(in, JUSTLR, NEWLINE);
        return in;
    }

    private static String escapeJavascriptString(String in)
    {
        StringBuilder sb = new StringBuilder(in.length());
        for (char c : in.toCharArray())
        {
            if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' || c < 0x20 || c == 0x2028 || c == 0x2029)
                sb.append(String.format("\\u%04x", (int) c));
            else
                sb.append(c);
        }
        return sb.toString();
    }

    /**
     * A comma follows every element, including the last: {"a","b"} gives "a,b,". A null array
     * gives an empty string.
     */
    private String convertParams(String[] args)
    {
        if (args == null)
        {
            return "";
        }

        StringBuffer result = new StringBuffer();

        for (int i = 0; i < args.length; i++)
        {
            result.append(args[i]);
            result.append(',');
        }

        return result.toString();
    }

    /**
     * Looks up the help page URL, which stays empty if the lookup fails. It then passes the
     * message info and the user's localised title, button and help labels to the full error
     * renderer.
     */
    public void error(WebMessageInfo info, Writer out) throws Exception
    {
        StringBuffer sb = new StringBuffer();
        try
        {
            ProductWebSite.getSiteRef(sb, "err-help", "");
        }
        catch (Exception ignore)
        {
        }
        error(info.getUser(),
                LanguageLabel.getMessage(125, info.getUser()),
                info.getHeader(),
                info.getDetails(),
                info.getMessage(),
                info.getNextUrl(),
                LanguageLabel.getMessage(291, info.getUser()),
                LanguageLabel.getMessage(292, info.getUser()),
                sb.toString(),
                info.getException(),
                out);
    }

    /**
     * Shows an informational box with a black heading and OK icon, using localised title and
     * button labels. It has no advice, footer or help button.
     */
    public HTMLTable alert(User user, int titleId,
            String heading,
            String details,
            int buttonTextId,
            String nextUrl,
            Writer out) throws Exception
    {
        // Resets the colour that error may have left red in the shared options.
        options.headingColor = "black";

        return writeBox(LanguageLabel.getMessage(titleId, user),
                heading,
                details,
                null, //advice
                null, //footer
                LanguageLabel.getMessage(buttonTextId, user),
                null, //helpText
                nextUrl,
                null, //helpOnClick
                WimnetKeys.RES_DIR + "ok.gif", //iconHref
                out);
    }

    /**
     * Short form using fixed title and button label ids. The message id is resolved into the
     * heading, with no details.
     */
    public void alert(User user, int messageid, String nextUrl, Writer out) throws Exception
    {
        alert(user, 712, LanguageLabel.getMessage(messageid, user), null, 285, nextUrl, out);

    }

    /**
     * Compact variant: one row of three cells holding a failure icon with the bold header, the
     * details, and the message. It is rendered straight to out without using options.
     */
    public void smallError(WebMessageInfo errorInfo, User user, Writer out)
    {
        final int COLSPAN = 3;
        final HTMLTable table = new HTMLTable(COLSPAN, 1);
        table.setStyleClass("rederror");

        final HTMLObjectList list = new HTMLObjectList();
        list.addHTML(StatusIcons.getSurveyStatusIconHTML(user, TrafficSurveyStatus.STATUS_FAILURE));
        list.addText(" " + errorInfo.getHeader());
        table.setBodyCell(0, 0, list);
        table.getBodyRow(0).getCell(0).getCellStyle().fontStyle.setBold();

        table.setBodyCell(1, 0, errorInfo.getDetails());
        table.setBodyCell(2, 0, errorInfo.getMessage());

        HTMLRenderer.render(out, table);
    }

}
