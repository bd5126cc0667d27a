/*
 * Callback contract that the registry orders and the annotation build drives: hooks at build and
 * resource level, one tag hook for each kind of tag data, cleanup, notice of deleted generated
 * files, and a query for which projects a handler cares about.
 */
package com.ibm.zcc.ws.rd.annotations.core;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

public interface AnnotationTagHandler {
	public void beginBuild(IAnnotationProcessor processor, IProject project) throws TagProcessingException;
	public void endBuild(IProject project) throws TagProcessingException;
	public void beginResource(IResource resource) throws TagProcessingException;
	public void endResource(IResource resource) throws TagProcessingException;
	/**
	 * The three overloads are chosen at compile time by the tag data's static type: method, field
	 * or type.
	 */
	public void handleTag(MethodTagData tagData, IResource resource) throws TagProcessingException;
	public void handleTag(FieldTagData tagData, IResource resource) throws TagProcessingException;
	public void handleTag(TypeTagData tagData, IResource resource) throws TagProcessingException;
	public void clean(IProject project) throws TagProcessingException;
	public void generatedResourceDeleted(IFile file, IResource resource);
	public List getInterrestedProjects(IProject project);
	public boolean isInterrestedProject(IProject project);
}
