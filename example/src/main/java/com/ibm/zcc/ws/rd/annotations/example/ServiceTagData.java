/*
 * Typed view of an @ex.service tag's attributes that the generator reads.
 */
package com.ibm.zcc.ws.rd.annotations.example;

import java.util.Map;

import org.eclipse.jdt.core.dom.TypeDeclaration;

import com.ibm.zcc.ws.rd.annotations.core.TypeTagData;

/**
 * The model of an @ex.service tag (mapped through mapTypeTagToModel).
 */
public class ServiceTagData extends TypeTagData {

	public ServiceTagData(String name, Map data, TypeDeclaration td) {
		super(name, data, td);
	}

	public String getServiceName() {
		return get("name");
	}

	public boolean isRemote() {
		// A missing kind counts as local, and case is ignored, so "Remote" is remote.
		return "remote".equalsIgnoreCase(get("kind", "local"));
	}

	public boolean isAsync() {
		return getBool("async", false);
	}
}
