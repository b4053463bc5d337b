/*
 * Categories used to tag MAGIC_CLASS constants.
 */
package com.caldelin.wim.hitrac;

public enum MAGIC_CLASS_NON_MT_Enum{
	UC
	,CYCLE
	,PED
	}
