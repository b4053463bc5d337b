/*
 * The types a form field can have, each with two flags: whether it takes a list of options and
 * whether it carries file content.
 */
package solvedex.domod;

public enum DynamicFormFieldType
{
	text,
	textarea,
	radio(false, true),
	select(false, true),
	checkbox,
	compass8(false, true),
	class0(false, true),
	number,
	date,
	time,
	datetime,
	
	shape(true, false),
	photo(true, false),
	file(true, false),
	;
	
	public final boolean hasOptions;
	public final boolean hasFileContent;

	/**
	 * The arguments come in the opposite order to the field declarations: radio(false, true) has
	 * options, while photo(true, false) has file content.
	 */
	DynamicFormFieldType(boolean hasFileContent, boolean hasOptions)
	{
		this.hasFileContent = hasFileContent;
		this.hasOptions = hasOptions;
	}

	DynamicFormFieldType()
	{
		this(false, false);
	}

	// Unknown names fall back to text
	public static DynamicFormFieldType fromString(String name)
	{
		// Lower-casing lets "Radio" match radio; a null name throws inside the try and also falls
		// back to text.
		try {
			return valueOf(name.toLowerCase());
		}catch (Exception ex) {
			return text;
		}
	}
}
