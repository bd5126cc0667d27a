/*
 * Artifact for a type-level tag that caches the class name and package from TypeTagData and
 * forwards type questions to it.
 */
package com.ibm.zcc.ws.rd.annotations.core;

import org.eclipse.jdt.core.dom.TypeDeclaration;

public abstract class ClassAnnotationArtifact extends AnnotationArtifact {
	protected String className;
	protected String classPackage;
	
	public ClassAnnotationArtifact(TypeTagData ttd) throws IllegalArgumentException {
		super(ttd);
	}

	public String getClassName() {
		return className;
	}

		/**
		 * Called from the superclass constructor, so both fields are set before this class's
		 * constructor body runs. The cast throws if the data is not TypeTagData.
		 */
		public void initFrom(TagData tagData) {
			super.initFrom(tagData);
			TypeTagData ttd = (TypeTagData)tagData;
			className = ttd.getTypeName();
			classPackage = ttd.getTypePackage();
		}

	public String getClassPackage() {
		return classPackage;
	}
	
	/**
	 * The cast holds because the constructor accepts only TypeTagData.
	 */
	public TypeDeclaration getTypeDecl() {
		return ((TypeTagData)td).getTypeDeclaration();
	}
	
	public String getTypeSuperclass() {
		return ((TypeTagData)td).getTypeSuperclass();
	}

	public boolean typeIsA(String tyName) {
		return ((TypeTagData)td).typeIsA(tyName);
	}
}
