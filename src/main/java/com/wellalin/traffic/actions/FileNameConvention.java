/*
 * Defines the file name convention constants card and ltpp.
 */
package com.wellalin.traffic.actions;

enum FileNameConvention
{
	card,ltpp
}
