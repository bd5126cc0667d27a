/*
 * A composite artifact that shares its parent's TagData and is valid only if it and every
 * collected child artifact are valid.
 */
package com.ibm.zcc.ws.rd.annotations.core;

import java.util.ArrayList;
import java.util.List;

public class AnnotationArtifactList extends AnnotationArtifact {

	private List contents = new ArrayList();
	public AnnotationArtifactList(TagData td) throws IllegalArgumentException {
		super(td);
	}

	public boolean isValid() {
		// The super call comes first because it clears the shared errors; areValid is still
		// evaluated even when the super call returns false.
		boolean sr = super.isValid();
		if (areValid(contents) && sr) {
			return true;
		} else {
			return false;
		}
	}

	public void addArtifact (AnnotationArtifact artifact) {
		contents.add (artifact);
	}
	
	public List getContents() {
		return contents;
	}
}
