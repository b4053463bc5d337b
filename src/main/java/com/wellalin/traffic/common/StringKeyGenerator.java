package com.wellalin.traffic.common;

/**
 * Generate names with unique identifiers.
 *
 */
public class StringKeyGenerator implements Comparable<StringKeyGenerator>
{
	private String _name;
	private long keyTime;

	/**
	 * Caller must set key values before using this object
	 */
	private StringKeyGenerator()
	{
	}

	public StringKeyGenerator(String name, long time)
	{
		this.setName(name);
		this.keyTime = time;
	}

	/**
	 * Room kept for '_' and a 13-digit millisecond time.
	 */
	public final static int MIN_KEY_LENGTH = 14;

	/** Generate a key with the current system time, and truncate the name if necessary to
	  * fit in the maximum key length provided. */
	public StringKeyGenerator(String name, int maxLength) throws Exception
	{
		this.keyTime = System.currentTimeMillis();
		this.setName(name);

		// Zero or negative means no length limit.
		if (maxLength <= 0)
		{
			return;
		}

		if (maxLength <= MIN_KEY_LENGTH)
		{
			throw (new IllegalArgumentException("" + maxLength));
		}

		// With maxLength 20 and name "abcdefghij", the name is cut to 6 characters so the key
		// stays within 20.
		if ((this._name.length() + MIN_KEY_LENGTH) > maxLength)
		{
			this.setName(this._name.substring(0, maxLength-MIN_KEY_LENGTH));
		}
	}

	public long getTime()
	{
		return this.keyTime;
	}

	public String getName()
	{
		return this._name;
	}

	public void setName(String value)
	{
		if (value == null)
		{
			this._name = "unknown";
		}
		else if (value.length() == 0)
		{
			this._name = "unknown";
		}
		else
		{
			this._name = value;
		}
	}

	public String toString()
	{
		StringBuffer result = new StringBuffer(this._name);

		// A zero or negative time leaves only the name, which fromString then keeps whole.
		if (this.keyTime > 0)
		{
			result.append('_');
			result.append(this.keyTime);
		}

		return result.toString();
	}

	@Override
	public int compareTo(StringKeyGenerator o)
	{
		// Sorted by name, then by time.
		int descCompare = this._name.compareTo(o._name);

		if (descCompare != 0)
		{
			return descCompare;
		}

		if (this.keyTime > o.keyTime)
		{
			return 1;
		}
		else if (this.keyTime < o.keyTime)
		{
			return -1;
		}
		else
		{
			return 0;
		}
	}

	public static StringKeyGenerator fromString(String keyName)
	{
		try
		{
			// Splits on the last '_' so names may contain underscores; with no '_' or a
			// non-numeric tail the whole string becomes the name with time 0.
			int    pos = keyName.lastIndexOf('_');
			String name        = keyName.substring(0, pos);
			String timePortion = keyName.substring(pos+1);
			return new StringKeyGenerator(name, Long.parseLong(timePortion));
		}
		catch (Exception ex)
		{
			// Not in proper format, so just set _name
			StringKeyGenerator result = new StringKeyGenerator();
			result.setName(keyName);
			return result;
		}
	}
}
