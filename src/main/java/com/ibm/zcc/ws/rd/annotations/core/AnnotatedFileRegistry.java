package com.ibm.zcc.ws.rd.annotations.core;

import com.ibm.zcc.ws.rd.resource.javautil.DisabledTagSets;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;

/**
 * Which Java sources hold annotations, and of which tag sets, as the builder last saw them.
 */
public class AnnotatedFileRegistry implements IAnnotatedFileRegistry {

	private static final AnnotatedFileRegistry INSTANCE = new AnnotatedFileRegistry();

	/** IFile to the Set of tag set names of its enabled annotations. */
	private final Map fileToTagsets = new HashMap();

	public static AnnotatedFileRegistry getInstance() {
		return INSTANCE;
	}

	public synchronized boolean fileIsAnnotated(IFile file) {
		return fileToTagsets.containsKey(file);
	}

	public synchronized Set filesAnnotatedWithTagSet(String tagset) {
		Set files = new HashSet();
		for (Iterator i = fileToTagsets.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			if (((Set) e.getValue()).contains(tagset))
				files.add(e.getKey());
		}
		return files;
	}

	public synchronized Set allAnnotatedFiles() {
		return new HashSet(fileToTagsets.keySet());
	}

	/**
	 * Records the tag sets found in the file, less those that dts disables.
	 */
	public synchronized void annotatedFileEncountered(IFile file, Collection tagsets, DisabledTagSets dts) {
		Set enabled = new HashSet();
		for (Iterator i = tagsets.iterator(); i.hasNext();) {
			String tagset = (String) i.next();
			if (dts == null || !dts.isDisabled(tagset))
				enabled.add(tagset);
		}
		if (enabled.isEmpty())
			fileToTagsets.remove(file);
		else
			fileToTagsets.put(file, enabled);
	}

	public synchronized void unannotatedFileEncountered(IFile file) {
		fileToTagsets.remove(file);
	}

	/**
	 * The tag sets recorded for the file; empty, never null, for a file without annotations.
	 */
	public synchronized Collection getTagsets(IFile file) {
		Set tagsets = (Set) fileToTagsets.get(file);
		return tagsets == null ? Collections.EMPTY_SET : new HashSet(tagsets);
	}

	public synchronized void javaFileRenamed(IFile from, IFile to) {
		Set tagsets = (Set) fileToTagsets.remove(from);
		if (tagsets != null)
			fileToTagsets.put(to, tagsets);
	}

	public synchronized void javaFileDeleted(IFile file) {
		fileToTagsets.remove(file);
	}
}
