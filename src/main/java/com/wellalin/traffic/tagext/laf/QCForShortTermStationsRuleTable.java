/*
 * Renders the short-term QC benchmarks of a site group as HTML tables, either grouped by rule or
 * as a flat parameter list, and either as form controls or as read-only labels. Each builder
 * accepts a SiteGroup, whose survey QC data is parsed from CSV into a ShortTermQCBenchmarks, or
 * the benchmarks directly. toRulesTable writes one header row per rule and one row per parameter,
 * placing each value in the warning or error column by its error level. toBenchmarkTable writes a
 * fixed list of parameters in two columns. Editable values all come from createControl, which
 * picks the control type from the runtime type of the stored value.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLControl;
import com.wellalin.htmlutils.HTMLInput;
import com.wellalin.htmlutils.HTMLInputType;
import com.wellalin.htmlutils.HTMLSelect;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.qa.AlertAffectedData;
import com.wellalin.traffic.qa.EnumQCErrorLevel;
import com.wellalin.traffic.qa.ShortTermQCBenchmarks;
import com.wellalin.traffic.qa.ShortTermQCParamData;
import com.wellalin.traffic.qa.ShortTermQCRule;

public class QCForShortTermStationsRuleTable {

    public class QCForShortTermStationsRuleTableOptions extends WidgetOptions {

        private QCForShortTermStationsRuleTableOptions(User u) {
            super(u);
        }

        /**
         * A null title leaves both kinds of table without a caption.
         */
        public String title = "QC Benchmarks";
        public String benchmarkStyleClass = "tdalerttag";
        /**
         * When true, values are written as text with their units as a tooltip instead of as input
         * controls; set it before building a table.
         */
        public boolean readOnly = false;
    };

    public final QCForShortTermStationsRuleTableOptions options;

    public QCForShortTermStationsRuleTable(User u) {
        options = new QCForShortTermStationsRuleTableOptions(u);
    }

    public HTMLTable toRulesTable(SiteGroup group) throws Exception {
        ShortTermQCBenchmarks sgBM = new ShortTermQCBenchmarks();
        // The group's stored survey QC data is parsed as CSV into fresh benchmarks, which then go
        // through the same rendering as directly supplied benchmarks.
        sgBM.setFromCSV(group.getSurveyQCData());
        return toRulesTable(sgBM);
    }

    public HTMLTable toRulesTable(ShortTermQCBenchmarks QCData) throws Exception {
        HTMLTable result = new HTMLTable(new String[] {"Rule", "Warning BM", "Error BM"});
        if (options.title != null)
            result.setCaption(options.title);

        // Sections come in a fixed order: rules with no affected data, then volume rules, then
        // class rules. A rule whose affected data is any other AlertAffectedData value appears in
        // none of them, and every section header is written even when it gets no rules.
        HTMLTableRow subTitle = result.addBodyRow();
        subTitle.setColSpan("General Rules");
        subTitle.getCell(0).setStyleClass("tdsubtitle1");

        for (ShortTermQCRule rule : ShortTermQCRule.values()) { //rules without any dependency on data type
            if (rule.getAffectedData() == null)
                addRuleRow(result, rule, QCData);
        }

        subTitle = result.addBodyRow();
        subTitle.setColSpan("Rules Affecting Volume");
        subTitle.getCell(0).setStyleClass("tdsubtitle1");
        for (ShortTermQCRule rule : ShortTermQCRule.values()) { //relevant?
            if (rule.getAffectedData() == AlertAffectedData.VOLUME)
                addRuleRow(result, rule, QCData);
        }

        subTitle = result.addBodyRow();
        subTitle.setColSpan("Rules Affecting Class");
        subTitle.getCell(0).setStyleClass("tdsubtitle1");
        for (ShortTermQCRule rule : ShortTermQCRule.values()) { //relevant?
            if (rule.getAffectedData() == AlertAffectedData.CLASS)
                addRuleRow(result, rule, QCData);
        }

        result.columnOperations(1).setTextAlign(CSS_Constants.right);
        result.columnOperations(2).setTextAlign(CSS_Constants.right);
        StatusIcons.applyTableStyling(result, false);
        return result;
    }

    private void addRuleRow(HTMLTable result, ShortTermQCRule rule, ShortTermQCBenchmarks bm) {
        // A rule reported as unavailable is left out entirely, parameters included.
        if (!rule.isAvailable())
            return;

        HTMLTableRow row = result.addBodyRow();
        row.setStyleClass("tddataon");
        row.setColSpan(rule.getDescription());

        // A rule with null params gets only its description row.
        ShortTermQCParamData params[] = rule.getParams();
        if (params != null)
            for (ShortTermQCParamData param : params) {
                HTMLTableRow paramrow = result.addBodyRow();
                paramrow.setStyleClass("tddataoff");
                paramrow.getCell(0).setValue(param.getDescription()); //simple italic + right justify
                paramrow.getCell(0).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
                paramrow.getCell(0).getCellStyle().fontStyle.setItalic();
                // Read-only placement: column 2 for the error level and column 1 otherwise. For a
                // level that is neither warning nor error, columns 1 and 2 are merged first so the
                // text spans both. For example, a warning value lands under "Warning BM" and an
                // error value under "Error BM".
                if (options.readOnly) { //plain label in the column of its level, or across both
                    int c = param.errorType == EnumQCErrorLevel.error ? 2 : 1;
                    if (param.errorType != EnumQCErrorLevel.error && param.errorType != EnumQCErrorLevel.warning)
                        paramrow.setColSpan(1, 2, null);
                    paramrow.getCell(c).setValue(param.get(bm).toString());
                    paramrow.getCell(c).setTitle(param.getUnits());
                } else if (param.errorType == EnumQCErrorLevel.warning) { //put value in 1st column
                    paramrow.getCell(1).setValue(createControl(param, bm));
                } else if (param.errorType == EnumQCErrorLevel.error) { //put value in 2nd column
                    paramrow.getCell(2).setValue(createControl(param, bm));
                } else { //put value in union of 2 columns
                    paramrow.setColSpan(1, 2, createControl(param, bm));
                }
            }
    }

    public HTMLTable toBenchmarkTable(SiteGroup group) throws Exception {
        ShortTermQCBenchmarks sgBM = new ShortTermQCBenchmarks();
        sgBM.setFromCSV(group.getSurveyQCData());
        return toBenchmarkTable(sgBM);
    }

    /**
     * Two columns (description, value) holding the fifteen parameters below in this fixed order,
     * whichever rules are available.
     */
    public HTMLTable toBenchmarkTable(ShortTermQCBenchmarks QCData) {
        HTMLTable result = new HTMLTable(2);
        if (options.title != null)
            result.setCaption(options.title);

        addParamRow(result.addBodyRow(), ShortTermQCParamData.minhours, QCData);
        addParamRow(result.addBodyRow(), ShortTermQCParamData.maxhourstol, QCData);
        addParamRow(result.addBodyRow(), ShortTermQCParamData.usefixedvals, QCData);
        addParamRow(result.addBodyRow(), ShortTermQCParamData.min_aadt, QCData);
        addParamRow(result.addBodyRow(), ShortTermQCParamData.max_chg_warn, QCData);
        addParamRow(result.addBodyRow(), ShortTermQCParamData.max_chg_err, QCData);
        addParamRow(result.addBodyRow(), ShortTermQCParamData.max_chg_trk_warn, QCData);
        addParamRow(result.addBodyRow(), ShortTermQCParamData.max_chg_trk_err, QCData);
        addParamRow(result.addBodyRow(), ShortTermQCParamData.max_frac_trk_warn, QCData);
        addParamRow(result.addBodyRow(), ShortTermQCParamData.max_spl_warn, QCData);
        addParamRow(result.addBodyRow(), ShortTermQCParamData.max_spl_err, QCData);
        addParamRow(result.addBodyRow(), ShortTermQCParamData.max_spl_trk_warn, QCData);
        addParamRow(result.addBodyRow(), ShortTermQCParamData.max_spl_trk_err, QCData);
        addParamRow(result.addBodyRow(), ShortTermQCParamData.max_err_frac_warn, QCData);
        addParamRow(result.addBodyRow(), ShortTermQCParamData.max_err_frac_err, QCData);
        result.columnOperations(1).setTextAlign(CSS_Constants.right);
        StatusIcons.applyTableStyling(result, true);
        return result;
    }

    /**
     * The readOnly option chooses between a text label with a units tooltip and an editable
     * control for the value cell.
     */
    private void addParamRow(HTMLTableRow row, ShortTermQCParamData param, ShortTermQCBenchmarks bm) {
        if (options.readOnly)
            addParamRowLabels(row, param, bm);
        else
            addParamRowEditor(row, param, bm);
    }

    private void addParamRowLabels(HTMLTableRow row, ShortTermQCParamData param, ShortTermQCBenchmarks bm) {
        row.getCell(0).setValue(param.getDescription());
        row.getCell(1).setValue(param.get(bm).toString());
        row.getCell(1).setTitle(param.getUnits());
    }

    private void addParamRowEditor(HTMLTableRow row, ShortTermQCParamData param, ShortTermQCBenchmarks bm) {
        row.getCell(0).setValue(param.getDescription());
        row.getCell(1).setValue(createControl(param, bm));
    }

    /**
     * Boolean values become a Yes/No select preselected to the value. Values whose text parses as
     * a double become a numeric input. Anything else becomes a select built from the parameter's
     * option lists if it has any, or a plain text input otherwise. Each control is named by the
     * parameter id.
     */
    private HTMLControl createControl(ShortTermQCParamData param, ShortTermQCBenchmarks bm) {
        Object value = param.get(bm);

        HTMLControl ed = null;
        if (value instanceof Boolean) {
            Boolean v = (Boolean) value;
            ed = HTMLSelect.createTrueFalse(param.getId(), "Yes", "No", v);
        } else {
            Number n = null;
            // A null value makes toString throw inside the try, so it is caught like unparseable
            // text, n stays null, and the value falls through to the option or text branch.
            try {
                n = Double.parseDouble(value.toString());
            } catch (Exception e) {}

            if (n != null) {
                // The text shown is the Double's string form, so a stored value of "24" is
                // displayed as "24.0".
                HTMLInput i = HTMLInput.newEdit(param.getId(), n.toString(), 4, -1);
                i.setType(HTMLInputType.NUMBER);
                i.getTextStyle().setTextAlign(CSS_Constants.right);
                ed = i;
            } else {
                String opts[][] = param.getOptions();
                if (opts != null) {
                    HTMLSelect s = new HTMLSelect(param.getId());
                    // opts[0] and opts[1] are passed as the two parallel item arrays, with the
                    // current value preselected when it is not null.
                    s.addItems(opts[0], opts[1], value != null ? value.toString() : null);
                    ed = s;
                } else {
                    ed = HTMLInput.newEdit(param.getId(), (value != null ? value.toString() : null), 4, -1);
                }
            }
        }

        // Every branch above assigns ed, so each control, whatever its type, gets the parameter's
        // units as its tooltip.
        ed.setTitle(param.getUnits());

        return ed;
    }

}
