/*
 * Abstract action base whose decode parses a string into RawTrafficData through a PRN decoder call
 * with its flag set to true.
 */
package com.wellalin.traffic.actions;

import com.caldelin.wim.wellalin.WellalinPRNDecoder;

import solvedex.traffic.formats.RawTrafficData;

public abstract class GCDataAction extends WIMNetAction 
{
	protected RawTrafficData decode(String data) throws Exception
	{
		return WellalinPRNDecoder.loadFromString(data,true);
	}
}
