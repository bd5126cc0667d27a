package com.ibm.zcc.ws.rd.annotations.tests;

import com.ibm.zcc.ws.rd.annotations.core.AnnotationHandlerRegistry;

/**
 * Test handler created by the registry's initialization, during which it registers itself in code
 * for tag set tq under tx (contributed by the test fragment without tag sets).
 */
public class QueuedHandler extends RecordingHandler {

	public QueuedHandler() {
		AnnotationHandlerRegistry.INSTANCE.registerTagHandler(this, "tq", "tx");
	}
}
