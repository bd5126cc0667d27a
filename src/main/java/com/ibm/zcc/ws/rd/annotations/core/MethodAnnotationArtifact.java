/*
 * Artifact for a method-level tag that exposes the method's declaration and simple name.
 */
package com.ibm.zcc.ws.rd.annotations.core;

import org.eclipse.jdt.core.dom.MethodDeclaration;

public class MethodAnnotationArtifact extends AnnotationArtifact {
	
	public MethodAnnotationArtifact(MethodTagData td) throws IllegalArgumentException {
		super(td);
	}

	/**
	 * The cast relies on the constructor accepting only MethodTagData.
	 */
	public MethodDeclaration getMethodDecl() {
		return ((MethodTagData)td).getMethodDeclaration();
	}
	
	public String getMethodName() {
		return getMethodDecl().getName().getIdentifier();
	}
}
