package com.wellalin.traffic.common;

import bias.app.contman.WebContent;
import bias.app.contman.WebContentList;

import java.util.GregorianCalendar;
import java.util.Objects;

/**
 * A half-open time range [from, to). Ordering uses the start only, so rules with equal starts
 * compare as 0 even when their ends differ.
 */
public class TimeFilterRule implements Comparable<TimeFilterRule>
{
	public transient long ID;
	private long from;
	private long to;
	private boolean exclude;
	private String description;
	private String filterGroupName;
	private String objectId;
	private TimeFilterGroupLevel level;

	protected void setBounds(long _from, long _to)
	{
		this.from = _from;
		this.to = _to;
	}

	public long getStarting()
	{
		return from;
	}

	public long getEnding()
	{
		return to;
	}

	public long getDuration()
	{
		return to - from;
	}

	public final String getDescription()
	{
		return description;
	}

	public final void setDescription(String value)
	{
		description = value;
	}

	/**
	 * if current description is null, then value becomes description.
	 * if current description is NOT null, and:
	 * 	ends with '|', append value followed by '|'
	 * else: append space followed by value
	 * @param value 
	 */
	public void addDescription(String value)
	{
		if (value == null || value.length() == 0)
			return;
		if (description == null || description.length() == 0)
			setDescription(value);
		else
		{
			StringBuilder sb = new StringBuilder();
			sb.append(description);
			if (description.charAt(description.length()-1) == '|')
			{
				sb.append(value);
				sb.append('|');
			}
			else
			{
				sb.append(' ');
				sb.append(value);
			}
			setDescription(sb.toString());
		}
	}

	/**
	 * assumes values do not contain pipe character
	 * @param values 
	 */
	public void setDescription_PIPEDELIM(Iterable<String> values)
	{
		StringBuilder result = new StringBuilder();
		for (String v : values)
		{
			result.append(v);
			result.append('|');
		}
		setDescription(result.toString());
	}


	/**
	 * assumes values do not contain pipe character
	 * @param values 
	 */
	public void setDescription_PIPEDELIM(String... values)
	{
		setDescription(toDescription_PIPEDELIM(values));
	}

	/**
	 * assumes values do not contain pipe character
	 * @param values 
	 */
	public static String toDescription_PIPEDELIM(String[] values)
	{
		StringBuilder result = new StringBuilder();
		for (String v : values)
		{
			result.append((v != null) ? v : "");
			result.append('|');
		}
		return result.toString();
	}

	/**
	 * if value is null or zero length:
	 *		description becomes null.
	 * if this.description is null or zero length:
	 *		value becomes description.
	 * otherwise value is appended to the description as '|'-delimited text.
	 * 	
	 * @param value 
	 */
	public void appendDescription_PIPEDELIM(String value)
	{
		if (value == null || value.length() == 0)
		{
			setDescription(null);
			return;
		}
		if (description == null || description.length() == 0)
			setDescription(value);
		else
		{
			StringBuilder sb = new StringBuilder();
			sb.append(description);
			if (description.charAt(description.length() - 1) != '|')
				sb.append('|');
			sb.append(value);
			sb.append('|');
			setDescription(sb.toString());
		}
	}

	public String getFilterGroupName()
	{
		return filterGroupName;
	}

	public void setFilterGroup(String filterGroupName, TimeFilterGroupLevel level)
	{
		this.filterGroupName = filterGroupName;
		this.level = level;
	}

	public String getObjectId()
	{
		return objectId;
	}

	public void setObjectId(String value)
	{
		this.objectId = value;
	}

	public void setObjectId(int value)
	{
		setObjectId(Integer.toString(value));
	}

	public TimeFilterGroupLevel getLevel()
	{
		return level;
	}

	protected boolean isInside(long time)
	{
		return time >= from && time < to;
	}
	
	@Override
	public int compareTo(TimeFilterRule obj)
	{
		if (obj.from > from)
			return -1;
		else if (obj.from < from)
			return 1;
		else
			return 0;
	}

	/**
	 * Ignores description and object id; two null group names count as equal. A non-rule
	 * argument throws ClassCastException. hashCode uses the same fields.
	 */
	@Override
	public boolean equals(Object tf)
	{
		TimeFilterRule obj = (TimeFilterRule) tf;
		if (obj.from == this.from && obj.to == this.to
			&& obj.level == this.level && Objects.equals(filterGroupName, obj.filterGroupName))
			return true;
		else
			return false;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(from, to, level, filterGroupName);
	}

	/**
	 * True only when the ranges touch exactly. An overlap does not count.
	 */
	public boolean immediatelyFollows(TimeFilterRule prevrule)
	{
		return prevrule.to == this.from;
	}

	public boolean immediatelyPrecedes(TimeFilterRule nextrule)
	{
		return this.to == nextrule.from;
	}
	
	/**
	 * One entry per calendar day from the start while still before the end, so a rule shorter than
	 * a day yields a single entry.
	 */
	public WebContentList toContentList()
	{
		GregorianCalendar gcFrom = TimeUtils.newCalendar();
		gcFrom.setTimeInMillis(this.getStarting());
		WebContentList list = new WebContentList();
		while (this.isInside(gcFrom.getTimeInMillis()))
		{
			WebContent wct = new WebContent();
			wct.setDate(gcFrom.getTime());
			list.add(wct);
			gcFrom.add(GregorianCalendar.DAY_OF_MONTH, 1);
		}
		return list;
	}
}
