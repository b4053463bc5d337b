/*
 * Declares the callbacks that supply text for tags the field sheet listeners cannot resolve
 * themselves, one for page or report fragments and one for survey fragments.
 */
package com.wellalin.traffic.actions.download.fieldsheets;

import com.wellalin.traffic.UserPreferences;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficSurvey;
import com.wellalin.traffic.tagext.laf.TaggedFile;

public interface FieldSheetTagConverter {
  String getPageTagData(TaggedFile.TagData tag, PageData pageData);
  String getSurveyTagData(TaggedFile.TagData tag, TrafficSurvey survey, TrafficMonitoringStation station, UserPreferences fieldTechInfo, PageData pageData);
}
