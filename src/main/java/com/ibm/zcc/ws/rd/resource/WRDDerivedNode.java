package com.ibm.zcc.ws.rd.resource;

import org.eclipse.core.resources.IResource;

/**
 * A source in WRDResourceRegistry; its adapter holds the files generated from it.
 */
public class WRDDerivedNode {

	private final IResource source;
	private final GeneratedPartsAdapter adapter = new GeneratedPartsAdapter();

	WRDDerivedNode(IResource source) {
		this.source = source;
	}

	public IResource getSource() {
		return source;
	}

	public GeneratedPartsAdapter getAdapter() {
		return adapter;
	}
}
