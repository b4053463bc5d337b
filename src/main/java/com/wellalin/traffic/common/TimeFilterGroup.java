/*
 * Describes a time filter group as a security resource: its name, level, owner, purpose and, for
 * secondary levels, a list of primary input groups. It converts to and from three text forms: a
 * WebContent with key parts under the tf, level and inputs labels, a resource named tf_ plus the
 * group name, and a content name of name and level each followed by '|'. fromContent and
 * fromContentName go through setName, so they store the shortened, underscored name.
 */
package com.wellalin.traffic.common;

import bias.app.contman.WebContent;
import bias.security.Resource;

import java.util.StringTokenizer;

public class TimeFilterGroup extends Resource
{
	private static final long serialVersionUID = 2L;
	public static final String TF_PREFIX = "tf";
	public static final String LEVEL = "level";
	public static final String OBJECTID = "objectid";
	public static final String PRIMARY_INPUTS = "inputs";
	protected static final char SEPARATOR = '|';

	private TimeFilterGroupPurpose purpose = TimeFilterGroupPurpose.text;
	private String owner;
	private TimeFilterGroupLevel level = null;
	private String[] primaryInputs;

	public TimeFilterGroup()
	{

	}

	public void setPurpose(TimeFilterGroupPurpose value)
	{
		if (value == null)
			value = TimeFilterGroupPurpose.text;
		this.purpose = value;
	}

	public TimeFilterGroupPurpose getPurpose()
	{
		return this.purpose;
	}

	/**
	 * Spaces become underscores and only the last 11 characters are kept: 'North Bridge Station'
	 * becomes 'dge_Station'.
	 */
	@Override
	public void setName(String value)
	{
		int maxlen = value.length();
		if (maxlen > 11)
			maxlen = 11;
		value = value.replace(' ', '_');
		if (value.length() > maxlen)
			value = value.substring(value.length() - maxlen, value.length());
		super.setName(value);
	}

	@Override
	public String getResourcename()
	{
		return TF_PREFIX + "_" + super.getName();
	}

	/**
	 * StringTokenizer skips empty tokens, so 'a||b|' yields [a, b] and an empty string yields an
	 * empty array; this reads back what toContent writes.
	 */
	public void setPrimaryinputs(String delimitedString)
	{
		StringTokenizer st = new StringTokenizer(delimitedString, Character.toString(SEPARATOR));
		primaryInputs = new String[st.countTokens()];
		int i = 0;
		while (st.hasMoreTokens())
		{
			primaryInputs[i] = st.nextToken();
			i++;
		}
	}

	public void setPrimaryinputs(String[] value)
	{
		primaryInputs = value;
	}

	public String[] getPrimaryinputs()
	{
		return primaryInputs;
	}

	public boolean hasPrimaryinput(String group)
	{
		if (primaryInputs == null)
			return false;
		for (int i=0; i < primaryInputs.length; i++)
			if (primaryInputs[i].equalsIgnoreCase(group))
				return true;
		return false;
	}
	
	/**
	 * Name and level, each followed by the separator.
	 */
	public String getContentName()
	{
		StringBuffer result = new StringBuffer();
		result.append(super.getName());
		result.append(SEPARATOR);
		result.append(level);
		result.append(SEPARATOR);
		return result.toString();
	}

	public String getOwner()
	{
		return owner;
	}

	public void setOwner(String value)
	{
		owner = value;
	}

	/**
	 * Only the first character counts; an unknown character leaves the level null, since fromChar
	 * returns null.
	 */
	public void setLevel(String value)
	{
		setLevel(TimeFilterGroupLevel.fromChar(value.charAt(0)));
	}

	public void setLevel(char levelId)
	{
		setLevel(TimeFilterGroupLevel.fromChar(levelId));
	}

	public void setLevel(TimeFilterGroupLevel l)
	{
		level = l;
	}

	public TimeFilterGroupLevel getLevel()
	{
		return level;
	}

	/**
	 * Needs a non-null level. Each primary input is followed by '|', so [a, b] gives 'a|b|'; no
	 * inputs give an empty part.
	 */
	public WebContent toContent()
	{
		WebContent wc = new WebContent();
		wc.setOwner(owner);
		wc.setName(super.getName());
		wc.setDescription(super.getDescription());
		wc.getKey().addPart(TF_PREFIX, TF_PREFIX + "_" + super.getName());
		wc.getKey().addPart(LEVEL, level.getId());
		if (primaryInputs != null)
		{
			String r = "";
			for (int i=0; i < primaryInputs.length; i++)
				r = r + primaryInputs[i] + SEPARATOR;
			wc.getKey().addPart(PRIMARY_INPUTS, r);
		}
		else
		{
			wc.getKey().addPart(PRIMARY_INPUTS, "");
		}

		return wc;
	}

	public void fromContent(WebContent wc)
	{
		setName(wc.getName());
		setLevel(wc.getKey().getPart(LEVEL));
		setDescription(wc.getDescription());
		if (wc.getKey().getPart(PRIMARY_INPUTS) != null)
			setPrimaryinputs(wc.getKey().getPart(PRIMARY_INPUTS));
	}

	/**
	 * Reverses getResourcename by cutting the 'tf_' prefix; the resource description starts with
	 * the level character, and for a secondary level its text from index 2 holds the '|'-separated
	 * primary inputs. The name bypasses this class's setName, so it is not shortened.
	 */
	public void assign(Resource res)
	{
		super.setName(res.getName().substring(TF_PREFIX.length() + 1));
		super.setDescription(super.getName());
		setLevel(res.getDescription().charAt(0));
		
		if (getLevel().isSecondary())
		{
			String pis = res.getDescription().substring(2);
			setPrimaryinputs(pis);
		}
	}
	
	/**
	 * Parses getContentName output: the name up to the first '|' and the level from the character
	 * right after it, so 'North|s|' gives North at STATION.
	 */
	public static TimeFilterGroup fromContentName(String name) throws Exception
	{
		TimeFilterGroup result = new TimeFilterGroup();

		int sepIndex = name.indexOf(SEPARATOR);
		name.indexOf(SEPARATOR, sepIndex + 1);
		result.setName(name.substring(0, sepIndex));
		result.setLevel(name.charAt(sepIndex+1));
		return result;
	}

	@Override
	public String toString()
	{
		return getContentName();
	}
}
