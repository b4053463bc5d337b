package com.caldelin.wim.inrix;

/*
 * The fourth character of the code identifies direction and segment sequence;
 * the remainder is parsed as the numeric code value.
 */
public class TMC_Code {
	public String value;
	public TMC_Identification.CodeDirSequenceInfo dirSeq;
	public int codeValue;

	/**
	 * Throws if v has fewer than four characters or its tail is not an int; dirSeq is null for an
	 * unknown fourth character.
	 */
	public void set(String v) {
		this.value = v;
		dirSeq = TMC_Identification.CodeDirSequenceInfo.fromID(v.charAt(3));
		codeValue = Integer.parseInt( v.substring(4) );
	}
}
