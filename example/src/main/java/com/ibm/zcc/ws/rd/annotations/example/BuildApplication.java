/*
 * Runs as an Eclipse application that builds one project from the command line. Auto-building is
 * switched off first, so only the explicit build calls below run, and each runs once. The project
 * is then imported or reopened and refreshed. After the build it reports derived files under
 * gen/src and the annotation problem markers, with a line number worked out by line(). The
 * workspace is saved last, so the next run finds the project already imported.
 */
package com.ibm.zcc.ws.rd.annotations.example;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.eclipse.core.resources.IBuildConfiguration;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

import com.ibm.zcc.ws.rd.annotations.builder.AnnotationProcessor;

/**
 * Headless build of an Eclipse Java project folder: imports it into the workspace (or refreshes
 * it), builds it ("clean" as second argument: a clean build first), and prints the files of its
 * generated source folder and its annotation problem markers.
 */
public class BuildApplication implements IApplication {

	public Object start(IApplicationContext context) throws Exception {
		String[] args = (String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
		// A missing project folder prints the usage line and ends with exit value 2.
		if (args == null || args.length == 0) {
			System.err.println("usage: <project folder> [clean]");
			return Integer.valueOf(2);
		}
		File folder = new File(args[0]).getCanonicalFile();
		// Only the exact second argument "clean" selects the clean path; any other word gives an
		// incremental build.
		boolean clean = args.length > 1 && args[1].equals("clean");

		IWorkspace ws = ResourcesPlugin.getWorkspace();
		IWorkspaceDescription wd = ws.getDescription();
		// Without this, creating, opening or refreshing the project could start a workspace build
		// of its own before the explicit builds below.
		wd.setAutoBuilding(false);
		ws.setDescription(wd);
		IProjectDescription description = ws.loadProjectDescription(new Path(folder.getPath()).append(".project"));
		IProject project = ws.getRoot().getProject(description.getName());
		// The project is looked up by the name in .project, so an existing project of that name
		// keeps its recorded location and is only reopened.
		if (!project.exists()) {
			description.setLocation(new Path(folder.getPath()));
			project.create(description, null);
		}
		project.open(null);
		// Picks up files changed on disk outside the workspace since the last run, so the build
		// sees them.
		project.refreshLocal(IResource.DEPTH_INFINITE, null);

		IBuildConfiguration[] configs = { project.getActiveBuildConfig() };
		// A clean build empties the build state first, and the full build that follows then
		// regenerates everything.
		if (clean)
			ws.build(configs, IncrementalProjectBuilder.CLEAN_BUILD, true, null);
		ws.build(configs, clean ? IncrementalProjectBuilder.FULL_BUILD : IncrementalProjectBuilder.INCREMENTAL_BUILD, true, null);

		System.out.println((clean ? "Clean build of " : "Build of ") + project.getName());
		IResource gen = project.findMember("gen/src");
		if (gen != null) {
			gen.accept(r -> {
				// Only derived files are listed, so a file under gen/src that is not marked
				// derived is not printed.
				if (r.getType() == IResource.FILE && r.isDerived())
					System.out.println("generated: " + r.getProjectRelativePath());
				return true;
			});
		}
		for (IMarker m : project.findMarkers(AnnotationProcessor.ANNOT_PROB_MARKER, true, IResource.DEPTH_INFINITE)) {
			Map attrs = m.getAttributes();
			// A marker without a severity counts as an error; any other severity, info included,
			// prints as "warning".
			int severity = m.getAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
			System.out.println((severity == IMarker.SEVERITY_ERROR ? "error: " : "warning: ") + m.getResource().getProjectRelativePath()
					+ ":" + line((IFile) m.getResource(), m.getAttribute(IMarker.CHAR_START, 0)) + ": " + attrs.get(IMarker.MESSAGE));
		}
		ws.save(true, null);
		return IApplication.EXIT_OK;
	}

	private static int line(IFile file, int offset) throws Exception {
		try (InputStream in = file.getContents()) {
			String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			return text.substring(0, Math.min(offset, text.length())).split("\n", -1).length;
		}
	}

	public void stop() {
	}
}
