/*
 * Produces hint icons with popup notes, plus the page JavaScript that shows and hides those notes.
 * makeHintImg pairs an icon whose click calls openHint with a one-cell table whose id is derived
 * from the hint id and whose click calls doCloseHint. openHint makes that element visible and
 * issues the AJAX widget request for the hint content. The handler script must be printed on the
 * page for the icons' click actions to resolve.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.HTMLImage;
import com.wellalin.htmlutils.HTMLObjectList;
import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.traffic.WarningMessageSystem;
import com.wellalin.traffic.WimnetKeys;
import com.wellalin.traffic.WimnetWebHelper;

import java.io.PrintWriter;
import java.io.Writer;

public class HintPopup {

    private static final String HINT_CSS_TD = "hintdiv_td";
    public static final String HINT_CSS_RIGHT = "hintdiv_ltr",
            HINT_CSS_LEFT = "hintdiv_rtl";

    private AjaxConnAPI ajax;

    public HintPopup(User user, AjaxConnAPI ajax) {
        this.ajax = ajax;
    }

    public void printPageJavascriptHandler(Writer out) {
        PrintWriter pw = new PrintWriter(out);
        pw.println("function openHint(hintid, divid) {");
        pw.println("  var mydiv = document.getElementById(divid);");
        pw.println("  mydiv.style.visibility = 'visible';");
        // The quote fragments close and reopen string literals around hintid and divid, so the
        // emitted widget call uses the script's runtime values instead of the literal names.
        pw.println("  " + ajax.getHTMLWidget("hint", "hintid=' + hintid + '", "' + divid + '"));
        pw.println("}");
        pw.println("function doCloseHint(divid) {");
        pw.println("  var mydiv = document.getElementById(divid);");
        pw.println("  mydiv.style.visibility = 'hidden';");
        pw.println("}");
    }

    public void printIcon(Writer out, int hintId) throws Exception {

        WarningMessageSystem wms = WimnetWebHelper.getWimnetService().getWarningMessageSystem();
        // A hint without text prints nothing unless placeholders are enabled. The placeholder has
        // no click action, so it never opens a popup.
        if (!wms.hasHint(hintId)) {
            // optionally show a highlighted placeholder icon for hints without text
            if (wms.showHintsWithoutText()) {
                HTMLImage img = new HTMLImage(WimnetKeys.RES_DIR + "hinthelp.gif");
                img.getImgStyle().boxStyle.borderStyle.setAll(2, "solid", "#FFFF99");
                img.setTitle("Unassigned Hint #" + hintId);
                HTMLRenderer.render(out, img);
            }
        } else {

            // true selects the hintdiv_ltr style class for the note.
            HTMLObjectList hint = makeHintImg(Integer.toString(hintId), true);
            HTMLRenderer.render(out, hint);
        }
    }

    public static HTMLObjectList makeHintImg(String hintId, boolean alignNoteRightOrLeft) {

        HTMLObjectList result = new HTMLObjectList();

        // The icon's onClick and the table id share this id, for example hint 42 gives "hint_42",
        // so openHint and doCloseHint find the note element.
        String hintDiv = "hint_" + hintId;

        HTMLImage img = new HTMLImage(WimnetKeys.RES_DIR + "hinthelp.gif");
        img.setTitle("Hint #" + hintId);
        img.getActions().setOnClick("openHint('" + hintId + "', '" + hintDiv + "')");
        result.addHTML(img);

        HTMLTable tableNote = new HTMLTable(0, 1, 1);
        tableNote.setId(hintDiv);
        tableNote.getActions().setOnClick("doCloseHint('" + hintDiv + "')");

        // true picks HINT_CSS_RIGHT and false picks HINT_CSS_LEFT.
        tableNote.setStyleClass(alignNoteRightOrLeft ? HintPopup.HINT_CSS_RIGHT : HINT_CSS_LEFT);

        // The single body cell carries the cell style class, separate from the table's alignment
        // class.
        tableNote.getBodyRow(0).getCell(0).setStyleClass(HINT_CSS_TD);

        result.addHTML(tableNote);

        return result;
    }

}
