/*
 * Names which table, if any, an update should touch.
 */
package com.wellalin.traffic.ps;

enum UpdateWhatTable
{
	nothing,
	sites,
	siteprops;	
}
