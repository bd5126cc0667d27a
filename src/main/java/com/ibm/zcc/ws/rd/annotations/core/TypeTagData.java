/*
 * Represents the tag data of a type declaration, adding queries for the type's name, its written
 * superclass, and whether it extends or implements a given qualified type name.
 */
package com.ibm.zcc.ws.rd.annotations.core;

import java.util.Map;

import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;

/**
 * The TagData object to represent the tag groups for a type.
 */
public class TypeTagData extends TagData {
	
	public TypeTagData(String name, Map data, TypeDeclaration td) {
		super(name, data, td);
		initFrom(this);
	}
	
	public TypeTagData(TagData td) {
		super(td);
		initFrom(this);
	}
	
	public TypeDeclaration getTypeDeclaration() {
		return (TypeDeclaration)declaration;
	}
	
	public String getTypeName() {
		return getTypeNameFor(getDeclaration());
	}
	
	/**
	 * Returns the superclass as written in source, via the AST node's toString, not a resolved
	 * name. Returns null when there is no extends clause.
	 */
	public String getTypeSuperclass() {
		Type stype = getTypeDeclaration().getSuperclassType();
		if (stype != null) {
			return stype.toString();
		}
		else return null;
	}
	
	/**
	 * If resolving the binding throws or returns null, the answer is false rather than an
	 * exception.
	 */
	public boolean typeIsA(String tyName) {
		try {
			return typeIsA(getTypeDeclaration().resolveBinding(), tyName);
		}
		catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Checks the direct superclass and each direct interface by qualified name before recursing
	 * into them. For A extends B where B implements java.io.Serializable, the check misses at A's
	 * level, then succeeds on the recursion into B.
	 */
	private boolean typeIsA(ITypeBinding tbnd, String tyName) {
		if (tbnd != null) {
			ITypeBinding sc = tbnd.getSuperclass();
			if (sc != null && sc.getQualifiedName().equals(tyName))
				return true;
			ITypeBinding[] intf = tbnd.getInterfaces();
			for (int i = 0; i < intf.length; i++)
				if (intf[i].getQualifiedName().equals(tyName))
					return true;
			if (typeIsA(sc, tyName))
				return true;
			for (int i = 0; i < intf.length; i++)
				if (typeIsA(intf[i], tyName))
					return true;
			return false;
		}
		else return false;		
	}
	
	/**
	 * Empty; both constructors call it with the new object itself.
	 */
	public void initFrom(TypeTagData ttd) {
		
	}
	
	public boolean isTypeTag() {
	    return true;
	}
	
	public String memberName() {
		return getContainingTypeName();
	}

	public String scopeString() {
		return "type";
	}
	
	// COMPAT, these are identical to getTypeName and getTypePackage.
	public String getClassName() {
		return getTypeName();
	}

	public String getClassPackage() {
		return getTypePackage();
	}
	
	public TypeDeclaration getTypeDecl() {
		return getTypeDeclaration();
	}
	
}
