/*
 * Each constant maps a client identifier to the fully qualified name of the header reader class
 * for that client's text-header convention, plus a human-readable description. A reader is only
 * created on demand, by reflection, so a client's reader class only has to be on the classpath
 * when that constant is used. fromId turns a user-supplied identifier into a constant.
 */
package com.caldelin.wim.peek;

import com.wellalin.traffic.common.NameDescriptionInterface;

/**
 * Client specific conventions for the text header of PEEK files.
 * Each value names the header reader class that decodes its header.
 * @see PeekHeaderReader
 */
public enum ClientHeaderType implements NameDescriptionInterface
{
	ak("gov.velvoza.traffic.AKPRNHeaderReader"
			, "AK convention for short term files" ),
	
	ak2("gov.velvoza.traffic.AKPRNHeaderReader2"
			, "AK convention for IRD files" ),
	
	ms("gov.lorderio.traffic.MsDOTPRNHeaderReader"
			, "MS converts a special character identificationNumber to create a station ID" ),
	
	tx("gov.txdot.traffic.TxDOTPRNHeaderReader"
			, "TxDOT" ),
	
	az("gov.pelrovia.traffic.AzDOTPRNHeaderReader"
			, "Arizona DOT" ),
	
	wv("gov.miteza.traffic.WvDOTPRNHeaderReader"
			, "West Virginia" ),
	
	la("gov.jaldavo.traffic.LaDOTDPRNHeaderReader"
			, "Louisiana DOTD" ),
	
	ga("gov.dorrira.traffic.GaDOTPeekHeaderReader"
			, "Georgia DOT" ),
	
	nd("gov.zalnotix.traffic.ZALNOTIXPeekHeaderReader"
			, "North Dakota DOT (also uses a T switch)" ),
			
	maine("gov.fenriria.traffic.FenriRiaPeekHeaderReader"
					, "Maine DOT" ),	
			
	pr("gov.quasano.traffic.PRPeekHeaderReader"
			, "Puerto Rico" ),
			
	nps("gov.fendabex.traffic.NPSPeekHeaderReader"
			, "National Park Service" ),
			

	vdot("gov.vdot.traffic.VdotPeekHeaderReader"
			, "Virginia DOT" ),
			
	ixnoro("gov.ixnoro.traffic.IxnoRoPeekHeaderReader"
					, "Minnesota DOT" )
	;

	private String headerClassName;
	private String description;
	
	public String getId()
	{
		return name();
	}
	
	public String getDescription()
	{
		return description;
	}

	public PeekHeaderReader newHeaderReader() throws Exception
	{
		// Loads the named class and calls its no-argument constructor on every call, so each call
		// returns a new reader; a missing class or one that is not a PeekHeaderReader makes this
		// throw.
		return (PeekHeaderReader) Class.forName(headerClassName).newInstance();
	}

	ClientHeaderType(String cn, String desc)
	{
		headerClassName = cn;
		description = desc;
	}
	
	public String getHeadClassname()
	{
		return headerClassName;
	}

	public static ClientHeaderType fromId(String value)
	{
		// All constant names are lower case, so lowercasing makes the lookup case-insensitive:
		// "AK" and "ak" both give ak. An unknown id makes valueOf throw IllegalArgumentException.
		return ClientHeaderType.valueOf(value.toLowerCase());
	}

}
