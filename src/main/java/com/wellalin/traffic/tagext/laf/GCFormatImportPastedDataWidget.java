/*
 * Declares a widget class that has no members.
 */
package com.wellalin.traffic.tagext.laf;

public class GCFormatImportPastedDataWidget {

}
