package com.ibm.zcc.ws.rd.resource;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;

import com.ibm.zcc.ws.rd.annotations.core.WRDAnnotationCore;

/**
 * The files generated from one source.
 */
public class GeneratedPartsAdapter {

	private final Set parts = new LinkedHashSet();

	synchronized void addMapping(IFile generated) {
		parts.add(generated);
	}

	synchronized boolean removeMapping(IFile generated) {
		return parts.remove(generated);
	}

	synchronized boolean hasMapping(IFile generated) {
		return parts.contains(generated);
	}

	synchronized IFile[] getParts() {
		return (IFile[]) parts.toArray(new IFile[parts.size()]);
	}

	public synchronized boolean hasAnyMappings() {
		return !parts.isEmpty();
	}

	/**
	 * Deletes the generated files and drops their mappings; a file that cannot be deleted stays
	 * mapped and makes the result false.
	 */
	public synchronized boolean removeGeneratedParts() {
		boolean removed = true;
		for (Iterator i = parts.iterator(); i.hasNext();) {
			IFile part = (IFile) i.next();
			try {
				if (part.exists())
					part.delete(true, null);
				i.remove();
			} catch (CoreException e) {
				WRDAnnotationCore.log(IStatus.ERROR, e.getMessage(), e);
				removed = false;
			}
		}
		return removed;
	}
}
