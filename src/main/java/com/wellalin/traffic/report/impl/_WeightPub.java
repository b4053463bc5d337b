/*
 * Reuses the annual road use publication report, changing only its report info and the list of
 * published value keys it requests.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.publish.PublishedValueKeys;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;

public class _WeightPub extends _AnnualRoadUsePub
{

	public _WeightPub()
	{
	}

	public ReportInfo getInfo()
	{
		ReportInfo result=new ReportInfo("weightpub","1",false,false,true,false,true,false,false,false,250,251);
		return result;
	}
	
	protected String[] getProperties(ReportRequest request)
	{
	    // Keys are returned in this order; the ESAL average entry is built by PublishedValueKeys
	    // for class 9 rather than written as a literal.
	    return new String[] {
	    		"aadt",
	    		"aadtt",
	    		"wgtfrt",
	    		"wgtesal",
	    		PublishedValueKeys.PUB_ESALAVGCLASS(9),
	    		"wgtunl",	    		
	    		"wgtovlgvm",
	    		"wgtovlgrp"
	    		};	
	}

}
