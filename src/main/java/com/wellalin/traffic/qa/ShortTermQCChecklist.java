package com.wellalin.traffic.qa;

/**
 * An aid to help when performing QA on a new STC to work out what errors have been found, without having to repeat the net QA string
 */
public class ShortTermQCChecklist
{
	/**
	 * One entry per ShortTermQCRule, indexed by getIndex, so that index must run from 0 to
	 * values().length - 1.
	 */
	private EnumQCErrorLevel[] errors;

	/** Create blank. */
	public ShortTermQCChecklist()
	{
		// Every rule starts as unknown, so a rule that was never checked counts as neither a
		// warning nor an error.
		errors = new EnumQCErrorLevel[ ShortTermQCRule.values().length ];
		for ( int i = 0; i < errors.length; i++ )
			errors[ i ] = EnumQCErrorLevel.unknown;
	}

	/** Specify an error level for the specified rule */
	public void set( ShortTermQCRule rule, EnumQCErrorLevel result )
	{
		errors[ rule.getIndex() ] = result;
	}

	/** Returns the error level of the requested rule */
	public EnumQCErrorLevel has( ShortTermQCRule rule )
	{
		return errors[ rule.getIndex() ];
	}

	/** Returns true only if any of the rules are labelled as warning or error */
	public boolean hasQCWarningOrError()
	{
		for ( int i = 0; i < errors.length; i++ )
		{
			// Errors count here too, so this is true whenever hasQCError is true.
			if ( errors[ i ] == EnumQCErrorLevel.warning || errors[ i ] == EnumQCErrorLevel.error )
				return true;
		}
		return false;
	}

	/** Returns true only if any of the rules are labelled as error */
	public boolean hasQCError()
	{
		for ( int i = 0; i < errors.length; i++ )
		{
			if ( errors[ i ] == EnumQCErrorLevel.error )
				return true;
		}
		return false;
	}

	/** Used to report the result */
	public String encodeResult()
	{
		StringBuilder result = new StringBuilder();

		// One ID per rule, in rule index order; the string is only readable if each ID has a fixed
		// width.
		for ( EnumQCErrorLevel l : errors )
			result.append( l.getID() );

		return result.toString();
	}

}
