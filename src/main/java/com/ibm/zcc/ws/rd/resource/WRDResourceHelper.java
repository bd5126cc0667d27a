package com.ibm.zcc.ws.rd.resource;

import org.eclipse.core.resources.IResource;

public class WRDResourceHelper {

	/**
	 * The files generated from the source, or null when there are none.
	 */
	public static IResource[] getGeneratedParts(IResource source) {
		WRDDerivedNode node = WRDResourceRegistry.getDerivedNode(source);
		return node == null || !node.getAdapter().hasAnyMappings() ? null : node.getAdapter().getParts();
	}
}
