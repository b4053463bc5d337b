package solvedex.domod;

import java.util.EnumSet;
import java.util.Set;

/**
 * The role of a user in a project, each granting a fixed set of permissions.
 */
public enum ProjectUserRole
{
	viewer(EnumSet.of(ProjectPermission.view)),
	fieldworker(EnumSet.of(ProjectPermission.view, ProjectPermission.upload)),
	editor(EnumSet.of(ProjectPermission.view, ProjectPermission.upload, ProjectPermission.edit)),
	/**
	 * allOf, so a permission added to ProjectPermission goes to manager and to no other role.
	 */
	manager(EnumSet.allOf(ProjectPermission.class));

	private final Set<ProjectPermission> permissions;

	private ProjectUserRole(Set<ProjectPermission> permissions)
	{
		this.permissions = permissions;
	}

	public boolean can(ProjectPermission permission)
	{
		// A null permission is never contained, so the answer is false.
		return permissions.contains(permission);
	}
}
