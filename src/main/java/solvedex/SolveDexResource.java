package solvedex;

/**
 * Constants are referenced by name, and their names appear in security exception messages, so
 * renaming one changes that output.
 */
public enum SolveDexResource{ //List of all the resource name (e.g. project, organization, etc.) 
	project, 
	organization,
	wb //workbook
}
