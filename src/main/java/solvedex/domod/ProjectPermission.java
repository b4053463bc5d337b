package solvedex.domod;

/**
 * What a user may do in a project.
 */
public enum ProjectPermission
{
	/**
	 * Each role in ProjectUserRole grants a set of these; manager grants all.
	 */
	view,
	upload,
	edit,
	manage
}
