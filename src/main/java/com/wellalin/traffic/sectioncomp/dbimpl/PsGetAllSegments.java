/*
 * Declares one query returning a maximum year, which may throw any exception.
 */
package com.wellalin.traffic.sectioncomp.dbimpl;

public interface PsGetAllSegments{
	int getMaxYear()throws Exception;
}
