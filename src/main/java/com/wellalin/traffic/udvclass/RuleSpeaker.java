/*
 * Renders UDV class rules as readable text. getName returns a label chosen only by rule type.
 * getDescription prints the rule's numbers in one of two styles picked by id: 0 gives a compact
 * math-like form and any other id gives a worded phrase. A script rule returns its script text,
 * and a rule type that matches none of the branches falls back to its fully qualified class name.
 */
package com.wellalin.traffic.udvclass;

public class RuleSpeaker
{
	/**
	 * The value 0 is the id that getDescription treats as the compact style.
	 */
	public static final int SPEAK_STYLE_HALFMATH = 0;
	
	public RuleSpeaker()
	{
	}
	
	/**
	 * Text-first order: text1, value1, text2, value2; the overload below appends value first, then
	 * text.
	 */
	private String fourParams( String text1, int value1, String text2, int value2 )
	{
		StringBuffer sb = new StringBuffer();
		sb.append( text1 );
		sb.append( value1 );
		sb.append( text2 );
		sb.append( value2 );
		return sb.toString();
	}

	private String fourParams( int value1, String text1, int value2, String text2 )
	{
		StringBuffer sb = new StringBuffer();
		sb.append( value1 );
		sb.append( text1 );
		sb.append( value2 );
		sb.append( text2 );
		return sb.toString();
	}
	
	/**
	 * Used by the worded style, where a closing word follows the second number.
	 */
	private String fiveParams( String text1, int value1, String text2, int value2, String text3 )
	{
		StringBuffer sb = new StringBuffer();
		sb.append( text1 );
		sb.append( value1 );
		sb.append( text2 );
		sb.append( value2 );
		sb.append( text3 );
		return sb.toString();
	}
	
	private String printByAxle0( UDVClassRule_ByAxle item )
	{
		// Example: 5 axles and minGroups 2 gives "axles = 5 groups >= 2".
		return fourParams( "axles = ", item.getNumAxles(), " groups >= ", item.getMinGroups() );
	}

	private String printByAxle1( UDVClassRule_ByAxle item )
	{
		// Example: the same rule gives "exactly 5 axles and at least 2 groups".
		return fiveParams( "exactly ", item.getNumAxles(), " axles and at least ", item.getMinGroups(), " groups" );
	}

	private String printByGroup0( UDVClassRule_ByGroup item )
	{
		return fourParams( "axles >= ", item.getMinAxles(), " groups = ", item.getNumGroups() );
	}

	private String printByGroup1( UDVClassRule_ByGroup item )
	{
		return fiveParams( "at least ", item.getMinAxles(), " axles and exactly ", item.getNumGroups(), " groups" );
	}

	private String printByAxleAndGroup0( UDVClassRule_ByAxleAndGroup item )
	{
		return fourParams( "axles = ", item.getNumAxles(), " groups = ", item.getNumGroups() );
	}

	private String printByAxleAndGroup1( UDVClassRule_ByAxleAndGroup item )
	{
		return fiveParams( "exactly ", item.getNumAxles(), " axles and exactly ", item.getNumGroups(), " groups" );
	}

	private String printByAxleAndGroupMin0( UDVClassRule_ByAxleAndGroupMin item )
	{
		return fourParams( "axles >= ", item.getMinAxles(), " groups >= ", item.getMinGroups() );
	}

	private String printByAxleAndGroupMin1( UDVClassRule_ByAxleAndGroupMin item )
	{
		return fiveParams( "at least ", item.getMinAxles(), " axles and at least ", item.getMinGroups(), " groups" );
	}
	
	/**
	 * Joins the pattern with '-', so {1, 2, 3} gives "pattern=1-2-3" and {4} gives "pattern=4".
	 * The pattern must hold at least one entry, because an empty one makes
	 * pattern[pattern.length-1] throw ArrayIndexOutOfBoundsException.
	 */
	private String printByGroupPattern0( UDVClassRule_ByGroupPattern item )
	{
		StringBuffer sb = new StringBuffer();
		sb.append( "pattern=" );
		int [] pattern = item.getPattern();
		for ( int i = 0; i < pattern.length-1; i++ )
		{
			sb.append( pattern[i] );
			sb.append( '-' );
		}
		sb.append( pattern[pattern.length-1] );
		return sb.toString();
	}

	/**
	 * Same join as the compact form, under the worded prefix.
	 */
	private String printByGroupPattern1( UDVClassRule_ByGroupPattern item )
	{
		StringBuffer sb = new StringBuffer();
		sb.append( "axle group pattern: " );
		int [] pattern = item.getPattern();
		for ( int i = 0; i < pattern.length-1; i++ )
		{
			sb.append( pattern[i] );
			sb.append( '-' );
		}
		sb.append( pattern[pattern.length-1] );
		return sb.toString();
	}

	/**
	 * The branches are tested in order and the first instanceof match wins.
	 */
	public String getName( UDVClassRule rule, int id )
	{
		if ( rule instanceof UDVClassRule_ByScript )
		{
			return "by script";
		}
		else if ( rule instanceof UDVClassRule_ByAxle )
		{
			return "by number of axles";
		}
		else if ( rule instanceof UDVClassRule_ByGroup )
		{
			return "by number of groups";
		}
		else if ( rule instanceof UDVClassRule_ByAxleAndGroup )
		{
			return "by number of axles and groups";
		}
		else if ( rule instanceof UDVClassRule_ByAxleAndGroupMin )
		{
			return "by minimum number of axles and groups";
		}
		else if ( rule instanceof UDVClassRule_ByGroupPattern )
		{
			return "by axle group pattern";
		}
		// A null rule fails every instanceof test, so it reaches this line and throws
		// NullPointerException.
		return rule.getClass().getName();
	}
	
	public String getDescription( UDVClassRule rule, int id )
	{
		if ( rule instanceof UDVClassRule_ByScript )
		{
			UDVClassRule_ByScript s = (UDVClassRule_ByScript)rule;
			// Script rules return their script text whatever the id.
			return s.getScript();
		}
		else if ( rule instanceof UDVClassRule_ByAxle )
		{
			if ( id == 0 )
			{
				return printByAxle0( (UDVClassRule_ByAxle)rule );
			}
			else
			{
				return printByAxle1( (UDVClassRule_ByAxle)rule );
			}
		}
		else if ( rule instanceof UDVClassRule_ByGroup )
		{
			if ( id == 0 )
			{
				return printByGroup0( (UDVClassRule_ByGroup)rule );
			}
			else
			{
				return printByGroup1( (UDVClassRule_ByGroup)rule );
			}
		}
		else if ( rule instanceof UDVClassRule_ByAxleAndGroup )
		{
			if ( id == 0 )
			{
				return printByAxleAndGroup0( (UDVClassRule_ByAxleAndGroup)rule );
			}
			else
			{
				return printByAxleAndGroup1( (UDVClassRule_ByAxleAndGroup)rule );
			}
		}
		else if ( rule instanceof UDVClassRule_ByAxleAndGroupMin )
		{
			if ( id == 0 )
			{
				return printByAxleAndGroupMin0( (UDVClassRule_ByAxleAndGroupMin)rule );
			}
			else
			{
				return printByAxleAndGroupMin1( (UDVClassRule_ByAxleAndGroupMin)rule );
			}
		}
		else if ( rule instanceof UDVClassRule_ByGroupPattern )
		{
			if ( id == 0 )
			{
				return printByGroupPattern0( (UDVClassRule_ByGroupPattern)rule );
			}
			else
			{
				return printByGroupPattern1( (UDVClassRule_ByGroupPattern)rule );
			}
		}
		return rule.getClass().getName();
	}

}
