/*
 * Wraps one annotation tag's TagData and checks its attribute values, recording every problem in
 * that TagData rather than in this object. The td field is the only shared state: the constructor
 * sets it through initFrom, and almost every other method forwards to it. Subclasses call the
 * protected helpers (required, validEnum, bool) from their isValid overrides to collect errors.
 * createList builds a list artifact over the same TagData, so both report into one error store.
 */
package com.ibm.zcc.ws.rd.annotations.core;

import com.ibm.zcc.ws.rd.annotations.util.IResourceErrorAccumulator;

import java.util.List;

import org.eclipse.core.resources.IFile;

public abstract class AnnotationArtifact implements IResourceErrorAccumulator {
	
	/**
	 * Holds the tag's data and error store; it is assigned only through initFrom.
	 */
	protected TagData td;
	boolean beenValidatedOnce = false;
	
	/**
	 * A null TagData is rejected before initFrom runs. initFrom is overridable and runs during
	 * construction, so an override runs before the subclass's own field initializers are applied.
	 */
	public AnnotationArtifact(TagData td) throws IllegalArgumentException {
		if (td == null) {
			throw new IllegalArgumentException(IWRDResources.getString("AnnotationArtifact.0"));
		}
		initFrom(td);
	}

	public AnnotationArtifactList createList() {
		return new AnnotationArtifactList(td);
	}
	
	public IFile getResource() {
		return td.getSourceFile();
	}
	
	public int getSourceStartPos() {
		return td.getTagStart();
	}
	
	public int getSourceEndPos() {
		return td.getTagEnd();
	}

	
	public void addErr(String msg) {
		td.addErr(msg);
	}

	
	/**
	 * Empty text counts as missing, the same as null; the error message names the attribute.
	 */
	protected boolean required(String val, String valName) {
		if ((val == null) || (val.length() == 0)) {
			addErr(IWRDResources.getString("AnnotationArtifact.1") + valName + IWRDResources.getString("AnnotationArtifact.2"));
			return false;
		}
		return true;
	}

	
	/**
	 * Returns the spelling stored in choices, not the caller's, so "post" against {"GET","POST"}
	 * gives "POST". val must not be null because equalsIgnoreCase is called on it, and null means
	 * no match.
	 */
	protected String pickFromChoices(String val, String[] choices) {
		for (int i=0; i<choices.length; i++) {
			String choice = choices[i];
			if (val.equalsIgnoreCase(choice)) {
				return choice;
			}
		}
		return null;
	}

	
	protected boolean validEnum(String val, String valName, String[] choices) {
		// The placeholder keeps pickFromChoices from being called on null and gives the error
		// message something to quote.
		if (val == null) {
			val = "<NULL>"; //$NON-NLS-1$
		}
		if (pickFromChoices(val, choices) == null) {
			// Builds a readable list of the allowed values, for example "GET, POST" for two
			// choices, with no separator after the last one.
			StringBuffer cbuf = new StringBuffer(128);
			for (int i=0; i<choices.length; i++) {
				cbuf.append(choices[i]);
				if (i != choices.length -1) {
					cbuf.append(", "); //$NON-NLS-1$
				}
			}
			addErr("'" + val + IWRDResources.getString("AnnotationArtifact.6") + valName + IWRDResources.getString("AnnotationArtifact.7") + cbuf.toString());
			return false;
		} else {
			return true;
		}
	}

	
	public boolean bool(String val, String valName) {
		// A null value counts as absent and is accepted; otherwise only "true" or "false", in any
		// case, pass. The error quotes the attribute name, not the bad value.
		if (val != null && !val.equalsIgnoreCase("true") && !val.equalsIgnoreCase("false")) { //$NON-NLS-1$ //$NON-NLS-2$
			addErr("'" + valName + IWRDResources.getString("AnnotationArtifact.11")); //$NON-NLS-1$
			return false;
		} else {
			return true;
		}
	}

	
	public IFile getTagSourceFile() {
		return td.getErringResource();
	}

	public IFile getErringResource() {
		return td.getErringResource();
	}

	public void addErr(String msg, int start, int end) {
		td.addErr(msg, start, end);
	}

	public void addErr(String msg, int start, int end, boolean persistent) {
		td.addErr(msg, start, end, persistent);
	}

	public void addWarning(String msg, int start, int end) {
		td.addWarning(msg, start, end);
	}

	public void addWarning(String msg, int start, int end, boolean persistent) {
		td.addWarning(msg, start, end, persistent);
	}

	public boolean hasWarnings() {
		return td.hasWarnings();
	}

	public boolean hasMessages() {
		return td.hasMessages();
	}

	public void takeErrorsFrom(IResourceErrorAccumulator errorAccumulator) {
		td.takeErrorsFrom(errorAccumulator);
	}

	public boolean areValid(List artifacts) {
		return td.areValid(artifacts);
	}

	public void clearErrors() {
		td.clearErrors();
	}

	
	public void createProblemMarkers(String markerId) {
		td.createProblemMarkers(markerId);
	}

	
	public List errorMsgs() {
		return td.errorMsgs();
	}

	/**
	 * Clears earlier errors, so overrides must call this before adding their own errors or the new
	 * errors are wiped.
	 */
	public boolean isValid() {
		beenValidatedOnce = true; //If this object has been validated, set that it has.
		td.clearErrors();
		return true;
	}
	
	public boolean beenValidatedOnce(){
		return beenValidatedOnce; //Allows clients to know this data object has been validated.
	}
	
	public void initFrom (TagData tagData) {
		this.td = tagData;
	}
	
	public boolean hasErrors() {
		return td.hasErrors();
	}
	public TagData getTagData() {
		return td;
	}
}
