/*
 * Logs each handler callback as the runtime class's simple name plus the event, into one shared
 * list. DependentHandler, QueuedHandler and anonymous subclasses therefore share one ordered
 * record with this class. beginBuild must come before handleTag on a t.bean tag, because it stores
 * the processor through which the generated file is written. The static switches failOn and
 * annotatedOutput steer every instance at once.
 */
package com.ibm.zcc.ws.rd.annotations.tests;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

import com.ibm.zcc.ws.rd.annotations.core.AnnotationTagHandler;
import com.ibm.zcc.ws.rd.annotations.core.FieldTagData;
import com.ibm.zcc.ws.rd.annotations.core.IAnnotationProcessor;
import com.ibm.zcc.ws.rd.annotations.core.MethodTagData;
import com.ibm.zcc.ws.rd.annotations.core.TagData;
import com.ibm.zcc.ws.rd.annotations.core.TagProcessingException;
import com.ibm.zcc.ws.rd.annotations.core.TypeTagData;
import com.ibm.zcc.ws.rd.annotations.util.JavaSourceContainer;

/**
 * Test handler of tag set t (contributed by the test fragment): records every call in EVENTS and
 * TAGS, and generates gen/src/<package>/<Type>Gen.java for each t.bean tag.
 */
public class RecordingHandler implements AnnotationTagHandler {

	/**
	 * These lists are shared by all instances and read by the tests; the wrappers make each add,
	 * clear and toString synchronized.
	 */
	public static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());
	public static final List<TagData> TAGS = Collections.synchronizedList(new ArrayList<TagData>());
	/** When set, handleTag throws for tags of this name. */
	public static volatile String failOn;
	/** When set, generated classes carry an annotation tag of their own (a secondary pass). */
	public static volatile boolean annotatedOutput;

	/**
	 * This is null until beginBuild sets it.
	 */
	protected IAnnotationProcessor processor;
	/** The processor handed to the last beginBuild. */
	public static volatile IAnnotationProcessor lastProcessor;

	/**
	 * An anonymous subclass has an empty simple name, so its events start with a space.
	 */
	protected void record(String event) {
		EVENTS.add(getClass().getSimpleName() + ' ' + event);
	}

	public void beginBuild(IAnnotationProcessor processor, IProject project) {
		this.processor = processor;
		lastProcessor = processor;
		record("beginBuild" + (processor.isSecondaryProcessingPass() ? " secondary" : ""));
	}

	public void endBuild(IProject project) {
		record("endBuild");
	}

	public void beginResource(IResource resource) {
		record("beginResource " + resource.getName());
	}

	public void endResource(IResource resource) {
		record("endResource " + resource.getName());
	}

	private void tag(TagData td) throws TagProcessingException {
		// This throws before recording, so a failing tag leaves no handleTag event and no TAGS
		// entry.
		if (td.getName().equals(failOn))
			throw new TagProcessingException("failing on " + failOn);
		TAGS.add(td);
		record("handleTag " + td.getName() + " " + td.memberName());
	}

	public void handleTag(MethodTagData tagData, IResource resource) throws TagProcessingException {
		tag(tagData);
	}

	public void handleTag(FieldTagData tagData, IResource resource) throws TagProcessingException {
		tag(tagData);
	}

	public void handleTag(TypeTagData tagData, IResource resource) throws TagProcessingException {
		tag(tagData);
		if (!tagData.getName().equals("t.bean"))
			return;
		String pkg = tagData.getTypePackage();
		// The class is named from the type's identifier plus Gen, in the tag's package, so p.A
		// gives p.AGen. The tests find it as gen/src/p/AGen.java in the source's project.
		String name = tagData.getTypeDeclaration().getName().getIdentifier() + "Gen";
		String doc = annotatedOutput ? "/** @tx.extra note=\"n\" */ " : "";
		JavaSourceContainer jsc = new JavaSourceContainer(pkg + '.' + name,
				"package " + pkg + "; " + doc + "public class " + name + " { public int x() { return 1; } }");
		jsc.setDestinationProject(resource.getProject());
		jsc.setHasAnnotations(annotatedOutput);
		processor.generateResource(jsc);
	}

	public void clean(IProject project) {
		record("clean");
	}

	public void generatedResourceDeleted(IFile file, IResource resource) {
		record("generatedResourceDeleted " + file.getName() + " of " + resource.getName());
	}

	public List getInterrestedProjects(IProject project) {
		return null;
	}

	public boolean isInterrestedProject(IProject project) {
		return true;
	}
}
