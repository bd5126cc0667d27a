package com.ibm.zcc.ws.rd.resource;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;

/**
 * The record of which generated files came from which source, for the workspace session: one
 * WRDDerivedNode per source that has generated parts.
 */
public class WRDResourceRegistry {

	private static final Map nodes = new HashMap();

	public static synchronized WRDDerivedNode getDerivedNode(IResource source) {
		return (WRDDerivedNode) nodes.get(source);
	}

	public static synchronized void removeResource(IResource source) {
		nodes.remove(source);
	}

	static synchronized WRDDerivedNode fetchOrCreateNode(IResource source) {
		WRDDerivedNode node = (WRDDerivedNode) nodes.get(source);
		if (node == null) {
			node = new WRDDerivedNode(source);
			nodes.put(source, node);
		}
		return node;
	}

	/**
	 * The node of the source that generated the file, or null.
	 */
	static synchronized WRDDerivedNode nodeGenerating(IFile generated) {
		for (Iterator i = nodes.values().iterator(); i.hasNext();) {
			WRDDerivedNode node = (WRDDerivedNode) i.next();
			if (node.getAdapter().hasMapping(generated))
				return node;
		}
		return null;
	}
}
