/*
 * A SurveyProjectsJSON built with its constructor flag set to true.
 */
package com.wellalin.traffic.actions.download.json;

public class UsersSurveyProjectsJSON extends SurveyProjectsJSON {
    public UsersSurveyProjectsJSON() {
        super(true);
    }
}
