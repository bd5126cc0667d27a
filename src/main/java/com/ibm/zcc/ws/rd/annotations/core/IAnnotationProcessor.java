/*
 * Services that a tag handler receives in beginBuild: generating and deleting resources, asking
 * which files are annotated, mapping tag names to model classes for each kind of tag, finding a
 * project's generated folder, and telling whether this is a secondary processing pass.
 */
package com.ibm.zcc.ws.rd.annotations.core;

import com.ibm.zcc.ws.rd.io.IResourceHolder;

import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;

public interface IAnnotationProcessor {

	public void generateResource(IResourceHolder resource);
	public void generateResource(IResourceHolder resource, IFile file);

	public Set getFilesAnnotatedWith(String tagSet);

	public boolean isFileAnnotated(IFile file);

	public Set allAnnotatedFiles();

	/**
	 * The three mapping methods differ only in the kind of tag: type, method or field.
	 */
	public void mapTypeTagToModel(AnnotationTagHandler handler, String tagName, Class type);
	public void mapMethodTagToModel(AnnotationTagHandler handler, String tagName, Class type);
	public void mapFieldTagToModel(AnnotationTagHandler handler, String tagName, Class type);

	public void deleteResource(IResourceHolder resource);
	public IFolder getGeneratedFolder(IProject project);

	public boolean isSecondaryProcessingPass();

}
