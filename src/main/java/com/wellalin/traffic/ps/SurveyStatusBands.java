/*
 * Builds a fixed code table that sorts stations into survey-status bands (waiting, success or
 * failure), each coloured for display and using "surveystatus" as its default statistic.
 */
package com.wellalin.traffic.ps;

import com.wellalin.traffic.common.CodeTable;
import com.wellalin.traffic.common.TrafficSurveyStatus;

class SurveyStatusBands extends SystemDefinedStationCodeTable {
  public SurveyStatusBands() {
    super(CodeTable.CodeTableApplication.other,
            "Survey status",
            "Success or failure of short term surveys performed at selected stations");
    super.setDefaultStatistic("surveystatus");

    // success/failure status of short term surveys
    super.addGroup("Waiting", TrafficSurveyStatus.STATUS_WAITING.getStatusId() + 0.6).setSymbolColor("blue");
    // Each band value is its status id plus 0.6, so a status id of 2 would give 2.6.
    super.addGroup("Success", TrafficSurveyStatus.STATUS_SUCCESS.getStatusId() + 0.6).setSymbolColor("green");
    super.addGroup("Failure", TrafficSurveyStatus.STATUS_FAILURE.getStatusId() + 0.6).setSymbolColor("#dc0000");
  }
}
