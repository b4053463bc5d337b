/*
 * Status values a QC row can carry; unknown stands for unmatched text.
 */
package gov.dorrira.traffic;

public enum QC_Status_Enum {
    GOOD,
    BROKEN_HW,
    MULTI_UNIT_WAIT,
    BAD,
    ATYPICAL,
    unknown
}
