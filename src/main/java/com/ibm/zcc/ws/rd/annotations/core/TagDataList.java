/*
 * Collects TagData objects under the tag name and source file of the constructor's TagData, which
 * is not itself added. Validity is checked through the inherited error accumulation.
 */
package com.ibm.zcc.ws.rd.annotations.core;

import com.ibm.zcc.ws.rd.annotations.util.ResourceErrorAccumulator;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;

/**
 * A simple list of TagData sharing the tag name and source file of the first one.
 */
public class TagDataList extends ResourceErrorAccumulator {
	
	IFile javaSource;
	String tagName;
	List contents;
	
	public TagDataList(TagData td) {
		contents = new ArrayList();
		javaSource = td.getSourceFile();
		tagName = td.getName();
	}
	
	public IFile getErringResource() {
		return javaSource;
	}

	public IFile getResource() {
		return javaSource;
	}
	
	/**
	 * Errors from an earlier check are cleared first, so only this run's results remain.
	 */
	public boolean isValid() {
		clearErrors();
		return areValid(contents);
	}
	
	public void addTag(TagData tag) {
		contents.add(tag);
	}

	public List getContents() {
		return contents;
	}
	
	public String getTagName() {
		return tagName;
	}
	
}
