/*
 * Lists the class-factor quantity names, visible only within this package.
 */
package com.wellalin.traffic.adt;

enum ClassFactorValue {
	aadt,
	avg_axles,
	fraction_trucks,
	fraction_mcycles,
	fraction_short_trucks,
	fraction_combination_trucks
}
