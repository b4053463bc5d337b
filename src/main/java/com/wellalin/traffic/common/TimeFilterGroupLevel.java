/*
 * Lists the levels a time filter group can have, each identified by one character that toString
 * writes and fromChar reads back. Four levels are primary, and SECONDARY is the only one for which
 * isSecondary is true. fromChar returns null for an unknown character, and fromString uses only
 * the first character.
 */
package com.wellalin.traffic.common;

public enum TimeFilterGroupLevel
{
	LOCATION('l', true, 714),
	STATION('s', true, 715),
	STATIONGROUP('g', true, 716),
	WORLD('w', true, 717),
	SECONDARY('c', false, 718);

	private char levelChar;
	private boolean isPrimary;
	public final int descriptionID;

	private TimeFilterGroupLevel(char c, boolean primaryOrSecondary, int descID)
	{
		levelChar = c;
		isPrimary = primaryOrSecondary;
		descriptionID = descID;
	}

	public boolean isSecondary()
	{
		return !isPrimary;
	}

	public boolean isPrimary()
	{
		return isPrimary;
	}

	public char getId()
	{
		return levelChar;
	}

	@Override
    public String toString()
	{
		return Character.toString(levelChar);
	}

	public static TimeFilterGroupLevel fromString(String value)
	{
		return fromChar(value.charAt(0));
	}

	public static TimeFilterGroupLevel fromChar(char levelId)
	{
		TimeFilterGroupLevel[] values = TimeFilterGroupLevel.values();
		for (int i=0; i < values.length; i++)
			if (values[i].getId() == levelId)
				return values[i];

		return null;
	}
}
