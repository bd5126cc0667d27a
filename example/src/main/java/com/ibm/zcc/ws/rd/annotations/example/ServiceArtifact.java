/*
 * Validates an @ex.service tag's attributes, recording an error for each failed check, so the
 * handler can mark the source instead of generating from a bad tag.
 */
package com.ibm.zcc.ws.rd.annotations.example;

import com.ibm.zcc.ws.rd.annotations.core.ClassAnnotationArtifact;

/**
 * The handler's own check of an @ex.service tag, with the AnnotationArtifact helpers.
 */
public class ServiceArtifact extends ClassAnnotationArtifact {

	private static final String[] KINDS = { "local", "remote" };

	public ServiceArtifact(ServiceTagData td) {
		super(td);
	}

	public boolean isValid() {
		super.isValid();
		String kind = getTagData().get("kind");
		boolean ok = required(getTagData().get("name"), "name");
		// Because &= does not short-circuit, every check runs and reports its error. An absent
		// kind passes, but "global" fails.
		ok &= kind == null || validEnum(kind, "kind", KINDS);
		ok &= bool(getTagData().get("async"), "async");
		// Only reached when every earlier check passed, so name has already passed required.
		if (ok && !Character.isJavaIdentifierStart(getTagData().get("name").charAt(0))) {
			addErr("The service name must start a Java identifier.");
			ok = false;
		}
		return ok;
	}
}
