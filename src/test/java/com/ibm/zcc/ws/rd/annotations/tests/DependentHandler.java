package com.ibm.zcc.ws.rd.annotations.tests;

import org.eclipse.core.resources.IResource;

import com.ibm.zcc.ws.rd.annotations.core.TypeTagData;

/**
 * Test handler of tag set tx, which depends on t (contributed by the test fragment).
 */
public class DependentHandler extends RecordingHandler {

	public void handleTag(TypeTagData tagData, IResource resource) {
		TAGS.add(tagData);
		record("handleTag " + tagData.getName());
	}
}
