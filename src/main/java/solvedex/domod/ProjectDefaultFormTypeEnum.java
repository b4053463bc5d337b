package solvedex.domod;

/**
 * The form schema a new count project starts with, by the kind of count it collects.
 */
public enum ProjectDefaultFormTypeEnum
{
	midblock,
	intersection,
	video;

	public static ProjectDefaultFormTypeEnum getProjectDefaultSchemaID()
	{
		// The schema a new project gets when none is chosen.
		return midblock;
	}

	/**
	 * @param id the schema name, in any case
	 * @throws IllegalArgumentException when no schema has that name
	 */
	public static ProjectDefaultFormTypeEnum createFromID(String id)
	{
		for (ProjectDefaultFormTypeEnum e : values()) {
			// A null id matches no name, so it ends in the exception too.
			if (e.name().equalsIgnoreCase(id)) {
				return e;
			}
		}
		throw new IllegalArgumentException("Unknown project form type " + id);
	}
}
