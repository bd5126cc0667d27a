package com.ibm.zcc.ws.rd.annotations.core;

/**
 * A special exception class to indicate a problem within the WRD AnnotationCore framework itself.
 */
public class TagProcessingException extends Exception {
	/**
	 * Kept at 1 so serialized instances stay readable while the fields are unchanged.
	 */
	private static final long serialVersionUID = 1L;
	public TagProcessingException() {
		super();
	}
	public TagProcessingException(String msg) {
		super(msg);
	}

}
