package com.ibm.zcc.ws.rd.io;

import org.eclipse.core.resources.IFile;

/**
 * A resource that a tag handler hands to IAnnotationProcessor.generateResource or deleteResource:
 * the file it is written to and how it writes itself there.
 */
public interface IResourceHolder {
	public String getParentTagSet();

	public void setParentTagSet(String tagSet);

	/**
	 * The file this resource is written to; it need not exist yet.
	 */
	public IFile getDestinationFile();

	/**
	 * Writes the resource to its destination file.
	 */
	public boolean externalize() throws Exception;
}
