/*
 * Stages of an import, from initiating through imported.
 */
package com.wellalin.traffic.actions.importwizard;

public enum ImportStatus 
{
	initiating,
	initiated,
	importing,
	imported
}
