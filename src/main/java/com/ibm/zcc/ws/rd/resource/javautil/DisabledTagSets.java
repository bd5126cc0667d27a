package com.ibm.zcc.ws.rd.resource.javautil;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The tag sets whose annotations are disabled in one Java file: none, some named ones, or all.
 */
public class DisabledTagSets {

	private final boolean all;
	private final Set tagSets;

	DisabledTagSets(boolean all, Set tagSets) {
		this.all = all;
		this.tagSets = tagSets == null ? Collections.EMPTY_SET : new HashSet(tagSets);
	}

	public boolean allTagsAreDisabled() {
		return all;
	}

	public boolean noTagsAreDisabled() {
		return !all && tagSets.isEmpty();
	}

	public boolean isDisabled(String tagSet) {
		return all || tagSets.contains(tagSet);
	}

	Set getTagSets() {
		return tagSets;
	}
}
