/*
 * Queries which files carry annotations, overall or for one tag set.
 */
package com.ibm.zcc.ws.rd.annotations.core;

import java.util.Set;

import org.eclipse.core.resources.IFile;

public interface IAnnotatedFileRegistry {
	public boolean fileIsAnnotated(IFile file);
	public Set filesAnnotatedWithTagSet(String tagset);
	public Set allAnnotatedFiles();
}
