package com.ibm.zcc.ws.rd.annotations.builder;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

/**
 * Drives an AnnotationProcessor outside the builder, as one workspace operation: for resources
 * processed on request (WRDAnnotationController.process), and for the generated files and
 * deletes that the processor hands on at the end of a pass (a secondary pass).
 */
public class AnnotationWrapper {

	private IResource resource;
	private AnnotationProcessor processor;
	private Set generated = new LinkedHashSet();

	public AnnotationWrapper(IResource resource) {
		this.resource = resource;
	}

	public AnnotationWrapper(AnnotationProcessor processor) {
		this.processor = processor;
	}

	public IFile[] execute() throws CoreException {
		return execute(new IResource[] { resource });
	}

	/**
	 * Runs the handlers over the resources and returns the files they generated.
	 */
	public IFile[] execute(IResource[] resources) throws CoreException {
		processor = new AnnotationProcessor(this);
		processor.initForOperation(resource.getProject());
		List files = new ArrayList();
		for (int i = 0; i < resources.length; i++) {
			if (resources[i].getType() == IResource.FILE)
				files.add(resources[i]);
		}
		doExecute((IFile[]) files.toArray(new IFile[files.size()]), null);
		return (IFile[]) generated.toArray(new IFile[generated.size()]);
	}

	/**
	 * Processes the files (generated ones in a further pass) and deleted ones, then ends the pass.
	 */
	public void doExecute(final IFile[] generatedFiles, final IFile[] deletedFiles) throws CoreException {
		ResourcesPlugin.getWorkspace().run(new IWorkspaceRunnable() {
			public void run(org.eclipse.core.runtime.IProgressMonitor monitor) {
				boolean begun = false;
				for (int i = 0; deletedFiles != null && i < deletedFiles.length; i++) {
					processor.doDeletePostProcessing(deletedFiles[i]);
					begun = true;
				}
				for (int i = 0; generatedFiles != null && i < generatedFiles.length; i++) {
					processor.doIt(generatedFiles[i]);
					begun = true;
				}
				if (begun)
					processor.fireEndBuild();
			}
		}, null);
	}

	public void addGeneratedResource(IFile file) {
		generated.add(file);
	}
}
