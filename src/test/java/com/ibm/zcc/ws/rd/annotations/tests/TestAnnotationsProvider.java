package com.ibm.zcc.ws.rd.annotations.tests;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jst.common.internal.annotations.core.IAnnotationsProvider;

/**
 * The caller's side of the controller: maps model objects to the annotated compilation unit and
 * the tag set they were made from, as a WTP tool would (contributed by the test fragment).
 */
public class TestAnnotationsProvider implements IAnnotationsProvider {

	public static final Map<EObject, ICompilationUnit> UNITS = new HashMap<>();
	public static final Map<EObject, String> TAGSETS = new HashMap<>();

	public boolean isAnnotated(EObject object) {
		return UNITS.containsKey(object);
	}

	public ICompilationUnit getPrimaryAnnotatedCompilationUnit(EObject object) {
		return UNITS.get(object);
	}

	public String getPrimaryTagset(EObject object) {
		return TAGSETS.get(object);
	}
}
