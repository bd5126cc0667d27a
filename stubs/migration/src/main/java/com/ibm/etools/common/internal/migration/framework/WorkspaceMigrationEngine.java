package com.ibm.etools.common.internal.migration.framework;

import org.eclipse.core.resources.IProject;

/**
 * Stand-in for the IDE's workspace migration engine, which no registry serves. It lets the
 * annotation builder run: every accessible project counts as migrated.
 */
public class WorkspaceMigrationEngine {

	private static final WorkspaceMigrationEngine INSTANCE = new WorkspaceMigrationEngine();

	public static WorkspaceMigrationEngine instance() {
		return INSTANCE;
	}

	public boolean isMigratedProject(IProject project) {
		return project != null && project.isAccessible();
	}
}
