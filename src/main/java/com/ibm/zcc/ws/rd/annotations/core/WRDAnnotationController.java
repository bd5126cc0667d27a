package com.ibm.zcc.ws.rd.annotations.core;

import com.ibm.zcc.ws.rd.annotations.builder.AnnotationWrapper;
import com.ibm.zcc.ws.rd.resource.javautil.WRDJavaFileUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jst.common.internal.annotations.controller.AnnotationsController;
import org.eclipse.jst.common.internal.annotations.controller.AnnotationsControllerHelper;
import org.eclipse.jst.common.internal.annotations.registry.AnnotationTagsetRegistry;
import org.eclipse.jst.common.internal.annotations.registry.TagsetDescriptor;

/**
 * This class is the Controller class for the WRDAnnotationEngine that provides the APIs
 * required for Annotation Toggle 
 */
public class WRDAnnotationController implements AnnotationsController {

	private static WRDAnnotationController defAC = null;

	/**
	 * Static, so every controller instance shares one map from resource to the modification stamp
	 * seen when it was processed. Access is not synchronized.
	 */
	private static HashMap processedResourceCache = new HashMap();
	
	/**
	 * Method to add the Resource to the cache of Resources that have been processed to 
	 * handle Annotations.
	 * @param resource
	 */
	public void addToCache(IResource resource){
		long lastModified = resource.getModificationStamp();
		processedResourceCache.put(resource, new Long(lastModified));
	}
	
	
	/**
	 * Method to add the set of Resources to the cache of Resources that have been processed to 
	 * handle Annotations.
	 * @param resources the array of resources to add
	 */
	public void addToCache(IResource[] resources){
		for (int i = 0; i < resources.length; i++) {
			addToCache(resources[i]);
		}
	}
	
	/**
	 * Method used to remove a Resource from the cache of Resources that have been processed to 
	 * handle Annotations.
	 * @param resource the resource to remove
	 */
	public void removeFromCache(IResource resource){
		processedResourceCache.remove(resource);
	}
	
	/**
	 * Method to clear the cache of currently stored processed Resources
	 */
	public void clearProcessedResourceCache(){
		processedResourceCache.clear();
	}
	
	/**
	 * Checks to see if the specified Resource has been modified since being processed
	 * @param resource to check for
	 * @return true if the Resource has been modified, false otherwise
	 */
	public boolean hasCachedResourceBeenModified(IResource resource){
		Long stamp = (Long) processedResourceCache.get(resource);
		
		// A resource that was never processed, or was removed from the cache, counts as modified.
		if(stamp == null){
			return true;
		}
		
		long resourceStamp = resource.getModificationStamp();
		long storedModStamp = stamp.longValue();
		
		// Any difference counts, not only a newer stamp.
		if(resourceStamp != storedModStamp){
			return true;
		}
		
		return false;
	}
		
	
	/**
	 * Method to check for the installed Tag Handlers for a specified Tag Set name
	 * @param tagSetName the Tag Set name
	 * @return True if there are Tag Handlers installed for the Tag Set, False otherwise
	 */
	public boolean isTagHandlerInstalled(String tagSetName) {
		return AnnotationHandlerRegistry.INSTANCE.isTagSetHandled(tagSetName);
	}
	
	
	/**
	 * disables all annotations in the java file represented by the given EObject
	 * 
	 * @param modelObject a java class
	 * @return IStatus representing the success of the operation
	 */
	public IStatus disableAnnotations(EObject modelObject) {
		//find the compilation unit
		IStatus rv = Status.OK_STATUS;
		ICompilationUnit icu = AnnotationsControllerHelper.INSTANCE.getAnnotatedCU(modelObject);
		boolean hasWorkingCopy = false;
		if(icu != null){
			try {
				// hasWorkingCopy is set only after getWorkingCopy succeeds, so finally never
				// discards a copy that was not obtained. Any copy that was obtained is always
				// discarded.
				icu = (ICompilationUnit) icu.getWorkingCopy();
				hasWorkingCopy = true;
				rv = WRDJavaFileUtil.INST.disableAnnotations(icu);
			} catch (JavaModelException e) {
				rv = e.getStatus();
			} 
			finally{
				if(icu != null && hasWorkingCopy){
					try {
						icu.discardWorkingCopy();
					} catch (JavaModelException e) {
						//just discard the working copy
					}
				}
			}
		}
		return rv;
	}

	/**
	 * disables all the annotations of a certain tag set and its dependent
	 * tag sets in the java class represented by the modelObject
	 * 
	 * @param modelObject the java class
	 * @param tagSet the tagset to disable
	 * @return the status from the disable operation
	 */
	public IStatus disableAnnotations(EObject modelObject, String tagSet) {
		IStatus rv = Status.OK_STATUS;
		ICompilationUnit icu = AnnotationsControllerHelper.INSTANCE.getAnnotatedCU(modelObject);
		boolean hasWorkingCopy = false;
		if(icu != null){
			try {
				List dependents = new ArrayList();
				// The list starts with tagSet itself if it has a descriptor, then adds,
				// recursively, each direct dependent that should be disabled with its parent. An
				// unknown tagSet gives an empty list.
				recordAllDependents(tagSet, dependents);
				String[] depArr = (String[]) dependents.toArray(new String[dependents.size()]);
				icu = (ICompilationUnit) icu.getWorkingCopy();
				hasWorkingCopy = true;
				rv = WRDJavaFileUtil.INST.disableAnnotations(icu, tagSet, depArr);
			} catch (JavaModelException e) {
				rv = e.getStatus();
			}
			finally{
				if(icu != null && hasWorkingCopy){
					try {
						icu.discardWorkingCopy();
					} catch (JavaModelException e) {
						//just discard the working copy
					}
				}
			}
		}
		return rv;
	}
	
	/**
	 * gets all the dependent tag set names listed in a tag set descriptor for a given
	 * tag set name
	 * @param tagSetName name of the tag set looking for dependencies on
	 * @param dependents list any dependent tag sets
	 */
	public void recordAllDependents(String tagSetName, List dependents) {
		TagsetDescriptor tsnd = AnnotationTagsetRegistry.INSTANCE.getDescriptor(tagSetName);
		if(tsnd != null){
			dependents.add(tagSetName);
			TagsetDescriptor[] tsds = tsnd.getDirectDependents();
			for(int i = 0; i < tsds.length; i++){
				if(AnnotationHandlerRegistry.INSTANCE.shouldDisableWithParent(tsds[i].getName())){
					recordAllDependents(tsds[i].getName(), dependents);
				}
			}
		}
	}
	
	/**
	 * This method tells if the annotations in a file is actually enabled
	 * 
	 * @param modelObject
	 * @return the IFile containing the EObject that has active annotations
	 */
	public IFile getEnabledAnnotationFile(EObject modelObject) {
		IFile rFile = null;
		if (AnnotationsControllerHelper.INSTANCE.isAnnotated(modelObject)) {
			String tagSet = AnnotationsControllerHelper.INSTANCE.getTagset(modelObject);
			if(tagSet == null){
				// "*" is passed on when the model object names no tag set.
				tagSet = "*";
			}
			ICompilationUnit icu = AnnotationsControllerHelper.INSTANCE.getAnnotatedCU(modelObject);
			if(icu != null){
				if(WRDJavaFileUtil.INST.isAnnotationEnabled(icu, tagSet)){
					rFile = (IFile) icu.getResource();
				}
			}
		}
		return rFile;
	}
	
	/**
	 * Method to process the specified resource using the registered
	 * Annotation Handlers.
	 * @param res: the resource to process Annotations in.
	 * @return the files returned by the annotation wrapper
	 * @throws CoreException
	 */
	public IFile[] process(IResource res) throws CoreException {
		AnnotationWrapper wrap = new AnnotationWrapper(res);
		IFile[] files = wrap.execute();
		// The stamp is recorded only after execute returns. A CoreException leaves the resource
		// uncached, so it still counts as modified.
		addToCache(res);
		return files;
	}
	
	/**
	 * Method to process the specified resources using the registered Annotation Handlers.
	 * @param resources: the resources to process Annotations in.
	 * @return the files returned by the annotation wrapper, or null if there are no resources
	 * @throws CoreException
	 */
	public IFile[] process(IResource[] resources) throws CoreException {
		if(resources != null && resources.length > 0){
			// The wrapper is built from the first resource but runs on the whole array.
			AnnotationWrapper wrap = new AnnotationWrapper(resources[0]);
			IFile[] files = wrap.execute(resources);
			addToCache(resources);
			return files;
		}
		else{
			return null;
		}
	}

	public void initialize(IProject project) {
	}
	
	public void dispose(){
	}
	
	/**
	 * Lazily creates one shared instance. The synchronized method keeps concurrent first calls
	 * from making two.
	 */
	public static synchronized WRDAnnotationController getDefault(){		
		if(defAC == null){
			defAC = new WRDAnnotationController();
		}	
		return defAC;
	}
	
	
}
