/*
 * A JUnit rule that, before each test, turns off workspace auto-building and creates and opens a
 * fresh Java project named from a static counter. The project's build spec runs the annotation
 * builder and then the Java builder. Between setup and teardown, tests call write to put sources
 * under src/, build to run a build of a chosen kind, gen to reach files under gen/src/, and
 * markers and tags to inspect the results. After each test the project is deleted and the static
 * state of RecordingHandler is reset.
 */
package com.ibm.zcc.ws.rd.annotations.tests;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IBuildConfiguration;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;

import org.eclipse.jdt.core.ICompilationUnit;
import org.junit.rules.ExternalResource;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;

import com.ibm.zcc.ws.rd.annotations.builder.AnnotationProcessor;
import com.ibm.zcc.ws.rd.annotations.core.AnnotationASTVisitor;
import com.ibm.zcc.ws.rd.annotations.core.ResourceTagRegistry;
import com.ibm.zcc.ws.rd.resource.javautil.WRDJavaFileUtil;

/**
 * A Java project in the test workspace, made before each test and deleted after it (a JUnit rule),
 * whose build spec runs the annotation builder, then the Java builder; sources go to src/, the JRE
 * comes from jrt-fs.jar.
 */
public class TestProject extends ExternalResource {

	/**
	 * Static, so every instance in the JVM gets a new project name (P1, P2, ...) in the one shared
	 * workspace.
	 */
	private static int count;
	public IProject project;

	protected void before() throws CoreException {
		IWorkspace ws = ResourcesPlugin.getWorkspace();
		IWorkspaceDescription wd = ws.getDescription();
		// With auto-building off, builds run only when a test calls build, not whenever write
		// changes a file.
		wd.setAutoBuilding(false);
		ws.setDescription(wd);
		project = ws.getRoot().getProject("P" + (++count));
		project.create(null);
		project.open(null);
		IProjectDescription d = project.getDescription();
		d.setNatureIds(new String[] { JavaCore.NATURE_ID });
		ICommand annotations = d.newCommand();
		annotations.setBuilderName(AnnotationProcessor.BUILDER_ID);
		ICommand java = d.newCommand();
		java.setBuilderName(JavaCore.BUILDER_ID);
		// The workspace runs builders in the order of this array, so the annotation builder always
		// runs before the Java builder.
		d.setBuildSpec(new ICommand[] { annotations, java });
		project.setDescription(d, null);
		project.getFolder("src").create(true, true, null);
		// The only source folder is src, the JRE is the jrt-fs.jar under java.home, and output
		// goes to bin.
		JavaCore.create(project).setRawClasspath(new IClasspathEntry[] {
				JavaCore.newSourceEntry(project.getFullPath().append("src")),
				JavaCore.newLibraryEntry(new Path(System.getProperty("java.home")).append("lib/jrt-fs.jar"), null, null) },
				project.getFullPath().append("bin"), null);
	}

	/** Writes src/<path>, creating folders as needed. */
	public IFile write(String path, String content) throws CoreException {
		IFile file = project.getFile("src/" + path);
		ByteArrayInputStream in = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
		// An existing file is overwritten with force and without local history; a new one first
		// gets its missing parent folders.
		if (file.exists()) {
			file.setContents(in, true, false, null);
		} else {
			mkdirs(file.getParent());
			file.create(in, true, null);
		}
		return file;
	}

	/**
	 * Creates missing ancestors from the top down; recursion stops at the project, which exists,
	 * so the cast only meets folders.
	 */
	private static void mkdirs(IContainer c) throws CoreException {
		if (!c.exists()) {
			mkdirs(c.getParent());
			((IFolder) c).create(true, true, null);
		}
	}

	/**
	 * Builds only this project's active configuration; kind is an IncrementalProjectBuilder
	 * constant such as FULL_BUILD.
	 */
	public void build(int kind) throws CoreException {
		ResourcesPlugin.getWorkspace().build(new IBuildConfiguration[] { project.getActiveBuildConfig() }, kind, true, null);
	}

	/**
	 * Returns a handle only; the file may not exist yet.
	 */
	public IFile gen(String path) {
		return project.getFile("gen/src/" + path);
	}

	/**
	 * Includes subtypes of the marker type, at depth zero, so only markers on this file itself.
	 */
	public static IMarker[] markers(IFile file) throws CoreException {
		return file.findMarkers(AnnotationProcessor.ANNOT_PROB_MARKER, true, 0);
	}

	/** The tags of a source as the builder collects them, with their declarations. */
	public static ResourceTagRegistry tags(IFile file) {
		ICompilationUnit icu = JavaCore.createCompilationUnitFrom(file);
		ASTParser parser = ASTParser.newParser(AST.JLS3);
		// Bindings are resolved so the visitor can see type information for the declarations it
		// records.
		parser.setResolveBindings(true);
		parser.setSource(icu);
		AnnotationASTVisitor visitor = new AnnotationASTVisitor(file, icu, WRDJavaFileUtil.INST.disabledFor(icu));
		parser.createAST(null).accept(visitor);
		return visitor.getTagRegistry();
	}

	protected void after() {
		try {
			// The project and its contents are deleted with force; after cannot throw checked
			// exceptions, so a CoreException is rethrown unchecked.
			project.delete(true, true, null);
		} catch (CoreException e) {
			throw new IllegalStateException(e);
		}
		// The handler's fields are static and shared by all tests, so they are cleared here to
		// keep one test's events, tags and failure setting out of the next.
		RecordingHandler.EVENTS.clear();
		RecordingHandler.TAGS.clear();
		RecordingHandler.failOn = null;
		RecordingHandler.annotatedOutput = false;
	}
}
