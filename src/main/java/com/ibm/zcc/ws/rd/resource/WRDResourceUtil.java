package com.ibm.zcc.ws.rd.resource;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;

/**
 * Links between sources and the files generated from them.
 */
public class WRDResourceUtil {

	public static void linkGeneratedPart(IFile source, IFile generated) {
		WRDDerivedNode old = WRDResourceRegistry.nodeGenerating(generated);
		if (old != null && !old.getSource().equals(source))
			removeCachedGeneratedPart(generated);
		WRDResourceRegistry.fetchOrCreateNode(source).getAdapter().addMapping(generated);
	}

	/**
	 * Forgets the generated file; a source left without generated parts leaves the registry.
	 */
	public static void removeCachedGeneratedPart(IFile generated) {
		WRDDerivedNode node = WRDResourceRegistry.nodeGenerating(generated);
		if (node != null) {
			node.getAdapter().removeMapping(generated);
			if (!node.getAdapter().hasAnyMappings())
				WRDResourceRegistry.removeResource(node.getSource());
		}
	}

	/**
	 * The source the file was generated from, or null for a file nobody generated.
	 */
	public static IResource getParentResourceFromRoot(IFile generated) {
		WRDDerivedNode node = WRDResourceRegistry.nodeGenerating(generated);
		return node == null ? null : node.getSource();
	}
}
