/*
 * Builds an HTML table of every QC rule for one permanent station, grouped by the kind of data
 * each rule affects, with each rule's benchmark values beneath it. toRuleTable fetches the
 * station-level and location-level alert lists allowed by the current license. It then walks the
 * AlertAffectedData values in order, writing an optional section header and the matching alerts
 * for each. addAlert writes one rule row and one row per benchmark parameter, tinting the whole
 * block pink when the rule is off. The options flags are read during rendering, so they must be
 * set before toRuleTable is called.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.TrafficServerLicense;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.DataStorageCode;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.qa.AlertAffectedData;
import com.wellalin.traffic.qa.PermanentQCChecklist;
import com.wellalin.traffic.qa.QualityAlert;
import com.wellalin.traffic.qa.QualityAlertList;
import com.wellalin.traffic.qa.atr.AlgorithmInfo;
import com.wellalin.traffic.qa.atr.PermanentQCBenchmarks;
import com.wellalin.traffic.qa.atr.QCBenchmarkParamEnum;
import com.wellalin.traffic.report.util.QualityOverviewReportResult;

public class QCForPermanentStationsRuleTable {

    /**
     * Render switches: addBenchmarkTags puts each benchmark's id in column 0 styled with
     * benchmarkStyleClass, and addDataTypeBreaks adds a subtitle row before each data-type
     * section.
     */
    public class QCForPermanentStationsRuleTableOptions extends WidgetOptions {

        private QCForPermanentStationsRuleTableOptions(User u) {
            super(u);
        }

        public boolean addBenchmarkTags = false;
        public boolean addDataTypeBreaks = true;
        public String benchmarkStyleClass = "tdalerttag";
    };

    public final QCForPermanentStationsRuleTableOptions options;

    public QCForPermanentStationsRuleTable(User u) {
        options = new QCForPermanentStationsRuleTableOptions(u);
    }

    public HTMLTable toRuleTable(TrafficMonitoringStation station) throws Exception {
        QualityAlertList stationLevel = new QualityAlertList();
        QualityAlertList locationLevel = new QualityAlertList();
        PermanentQCChecklist checklist = new PermanentQCChecklist();

        // Every check is enabled, so the selection below is narrowed only by the license, and the
        // table lists all rules the license allows rather than those chosen for this station.
        checklist.setAll(true);
        TrafficServerLicense lic = WimnetWebHelper.getWimnetService().getLicense();
        QualityOverviewReportResult.selectListOfChecksPerformed(stationLevel, locationLevel, checklist, lic);

        PermanentQCBenchmarks benchmarks = new PermanentQCBenchmarks(station);

        // Column 0 holds the rule description or benchmark tag, column 1 the benchmark
        // description, and column 2 the value or status message.
        HTMLTable result = new HTMLTable(3);
        result.setCaption("QC Rules for Station " + station.getClientID() + " [" + DataStorageCode.toCode(station) + "]");

        for (AlertAffectedData affectedData : AlertAffectedData.values()) { //foreach affected data
            if (options.addDataTypeBreaks) {
                HTMLTableRow row = result.addBodyRow();
                row.setStyleClass("tdsubtitle");
                row.setColSpan(0, 2, options.getMessage(affectedData));
                // Column 2 of the header shows either the anchor or message 1600; for VOLUME the
                // anchor wins, so a station without volume data gets no message in that header.
                if (affectedData == AlertAffectedData.VOLUME) //volume section gets a named anchor
                    row.getCell(2).setValue(HTMLAnchor.createAsName("a_" + station.getClientID()));
                else if (!affectedData.hasData(station))
                    row.getCell(2).setValue(options.getMessage(1600));
            }

            // Within each section, station-level alerts come before location-level ones, and an
            // alert is listed only in the section whose value equals its affected data.
            for (QualityAlert alert : stationLevel) { //foreach station-level alert
                if (alert.getAffectedData() == affectedData) { //relevant?
                    // Each alert is initialised with this user and the station's benchmarks before
                    // addAlert reads its description and algorithm.
                    alert.init(options.user, benchmarks, null, -1, null);
                    addAlert(alert, station, result);
                }
            }

            for (QualityAlert alert : locationLevel) { //foreach location-level alert
                if (alert.getAffectedData() == affectedData) { //relevant?
                    alert.init(options.user, benchmarks, null, -1, null);
                    addAlert(alert, station, result);
                }
            }
        }

        result.columnOperations(2).setTextAlign(CSS_Constants.right);
        StatusIcons.applyTableStyling(result, false);
        return result;
    }

    private void addAlert(QualityAlert alert, TrafficMonitoringStation station, HTMLTable result) throws Exception {
        // A rule counts as on only if the station has the alert's data type and the alert itself
        // is on; for example, an enabled class rule on a station without class data is still shown
        // as off.
        boolean isOn = alert.getAffectedData().hasData(station) && alert.isOn();

        HTMLTableRow row = result.addBodyRow();
        row.setColSpan(0, 2, alert.getDescription()); //rule-level
        row.getCell(0).setValue(alert.getDescription());
        row.getCell(0).setTitle(alert.getId());
        row.setStyleClass("tddataon");

        if (!isOn) {
            row.getRowStyle().backgroundStyle.setBackgroundColor("#FFE0E0");
            row.getCell(2).setValue(options.getMessage(1600));
        }

        // Each parameter from getStationQCRef becomes its own row under the rule, and its value in
        // column 2 is formatted for this station through options.uf.
        AlgorithmInfo alg = alert.getAlgorithm();
        QCBenchmarkParamEnum[] benchmarkEnum = alg.getStationQCRef();
        for (QCBenchmarkParamEnum param : benchmarkEnum) { //benchmarks at rule-level
            row = result.addBodyRow();
            row.setStyleClass("tddataoff");

            if (options.addBenchmarkTags) {
                row.getCell(0).setValue(param.getId());
                row.getCell(0).setStyleClass(options.benchmarkStyleClass);
            }

            row.getCell(1).setValue(param.getDescription());
            row.getCell(1).setTitle(param.getId());
            row.getCell(1).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
            row.getCell(2).setValue(param.niceFormat(station, options.uf));

            // Benchmark rows repeat the pink tint, so a rule that is off reads as off across its
            // whole block.
            if (!isOn)
                row.getRowStyle().backgroundStyle.setBackgroundColor("#FFE0E0");
        }
    }

}
