/*
 * Tag data for a field declaration that names the field by its containing type and its first
 * declared variable.
 */
package com.ibm.zcc.ws.rd.annotations.core;

import java.util.List;
import java.util.Map;

import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

public class FieldTagData extends TagData {

	public FieldTagData(String name, Map data, FieldDeclaration fieldDecl) {
		super(name, data, fieldDecl);
		// Overload resolution picks the empty initFrom(FieldTagData) declared below, because this
		// has the static type FieldTagData.
		initFrom(this);	
	}
	
	public FieldTagData(TagData td) {
		super(td);
		initFrom(this);	
	}

	public FieldDeclaration getFieldDeclaration() {
		return (FieldDeclaration)declaration;		
	}
	
	public boolean isFieldTag() {
		return true;
	}

	/**
	 * Example: containing type "Order" and field "total" give "Order.F.total".
	 */
	public String memberName() {
		return getContainingTypeName() + ".F." + fieldName(); //$NON-NLS-1$
	}

	/**
	 * Only the first fragment counts, so for "int a, b;" the result is "a"; it is null when there
	 * are no fragments.
	 */
	public String fieldName() {
		List pieces = getFieldDeclaration().fragments();
		String vname = null;
		if (!pieces.isEmpty()) {
			VariableDeclarationFragment vdf = (VariableDeclarationFragment)pieces.get(0);
			vname = vdf.getName().getIdentifier();
		}
		return vname;
	}

	public String scopeString() {
		return "field"; //$NON-NLS-1$
	}
	
	public void initFrom (FieldTagData ftd) {
	}
}
