/*
 * Declares an empty public class with no fields or methods.
 */
package com.wellalin.traffic;

public class SurveyContractProcessDefinition {
}
