package com.ibm.zcc.ws.rd.utils;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

/**
 * Helpers for the generated source folder gen/src.
 */
public class AnnotationUtil {

	public static void addGeneratedSourceFolder(IFolder folder) throws CoreException {
		addGeneratedSourceFolder((IContainer) folder);
	}

	public static void addGeneratedSourceFolder(IProject project) throws CoreException {
		addGeneratedSourceFolder((IContainer) project);
	}

	/**
	 * Creates gen/src under the container when missing, marks gen and gen/src derived and adds
	 * gen/src to the raw classpath of the container's Java project when it is not there yet.
	 */
	private static void addGeneratedSourceFolder(IContainer container) throws CoreException {
		IFolder gen = container.getFolder(new Path("gen")); //$NON-NLS-1$
		IFolder src = gen.getFolder("src"); //$NON-NLS-1$
		if (!gen.exists())
			gen.create(true, true, null);
		if (!src.exists())
			src.create(true, true, null);
		gen.setDerived(true, null);
		src.setDerived(true, null);

		IJavaProject jp = JavaCore.create(container.getProject());
		IClasspathEntry[] cp = jp.getRawClasspath();
		for (int i = 0; i < cp.length; i++) {
			if (cp[i].getEntryKind() == IClasspathEntry.CPE_SOURCE && cp[i].getPath().equals(src.getFullPath()))
				return;
		}
		IClasspathEntry[] newCp = new IClasspathEntry[cp.length + 1];
		System.arraycopy(cp, 0, newCp, 0, cp.length);
		newCp[cp.length] = JavaCore.newSourceEntry(src.getFullPath());
		jp.setRawClasspath(newCp, null);
	}
}
