/*
 * Records a data-quality issue against a record, with the analyst, affected years, explanations,
 * status and whether the issue is public.
 */
package com.wellalin.traffic.common;

public class TruthInDataIssue {
	public transient long id;
	public long DateLogged;
	public String Analyst;
	public int YearFrom;
	public int YearTo;
	public CoreDataTypeEnum RecordType = CoreDataTypeEnum.Unknown;
	
	public String RecordId;
	public String OtherAffectedRecords;
	public String IssueDescription;
	public String PublicExplanation;
	public String WhatWeDid;
	public boolean isPublic;
	
	public boolean RecordIdMatches(String otherRecId)
	{
		// The same reference, including both null, counts as a match. Otherwise a single null
		// gives false, and the ids are compared with equals.
		if (this.RecordId == otherRecId) return true;
		if (this.RecordId == null || otherRecId == null) return false;
		return this.RecordId.equals(otherRecId);
	}
	
	public enum TIDRecordStatus {
		Unresolved,
		Corrected,
		Unchange_DataValid;
	}
	public TIDRecordStatus Status = TIDRecordStatus.Unresolved;
	public String PotentialInfluence;

}
