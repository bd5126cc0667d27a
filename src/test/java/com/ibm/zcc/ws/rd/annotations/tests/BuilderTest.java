/*
 * Drives the plug-in's builder through tp.build with the full, incremental and clean kinds, and
 * checks what it leaves behind. The evidence is the calls that RecordingHandler and its subclasses
 * log in EVENTS, the tag data in TAGS, the files generated under gen/src, the markers and the
 * entries in AnnotatedFileRegistry. events() reads and empties the log, so each step of a test
 * sees only the calls its own build caused. The static switches of RecordingHandler (failOn,
 * annotatedOutput) steer every handler instance during a build.
 */
package com.ibm.zcc.ws.rd.annotations.tests;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import com.ibm.zcc.ws.rd.annotations.core.AnnotatedFileRegistry;
import com.ibm.zcc.ws.rd.annotations.core.IAnnotationProcessor;
import com.ibm.zcc.ws.rd.annotations.core.WRDAnnotationController;
import com.ibm.zcc.ws.rd.annotations.core.TypeTagData;
import com.ibm.zcc.ws.rd.resource.WRDResourceUtil;

/**
 * Full build, incremental build and clean, through the builder in a project's build spec.
 */
@RunWith(HostRunner.class)
public class BuilderTest {

	/**
	 * A carries one tag of each kind for set t: t.bean on the type, t.col on field f and t.op on
	 * run. RecordingHandler turns the t.bean tag into p/AGen.java.
	 */
	static final String A = "package p;\n/**\n * A bean.\n * @t.bean name=\"A\" kind=\"Stateless\" remote=\"true\" home=\"java.lang.Runnable\"\n */\n"
			+ "public class A {\n  /** @t.col column=\"c1\" */\n  int f;\n  /** @t.op id=\"x\" */\n  public void run() {}\n}\n";

	@Rule
	public TestProject tp = new TestProject();


	/** Full build: handlers in order with the tag data, output written, derived, on the classpath and linked; markers. */
	@Test
	public void fullBuildCallsHandlersAndWritesOutput() throws Exception {
		IFile a = tp.write("p/A.java", A);
		IFile bad = tp.write("p/B.java", "package p;\n/** @t.bean kind=\"Odd\" */\npublic class B {}\n");
		tp.build(IncrementalProjectBuilder.FULL_BUILD);

		System.out.println(RecordingHandler.EVENTS);
		String events = RecordingHandler.EVENTS.toString();
		// Within a file the handler gets the type tag, then the field tag, then the method tag,
		// all between beginResource and endResource.
		assertTrue(events, events.contains("RecordingHandler beginResource A.java, RecordingHandler handleTag t.bean p.A, "
				+ "RecordingHandler handleTag t.col p.A.F.f, RecordingHandler handleTag t.op p.A.M.void run(), RecordingHandler endResource A.java"));
		assertTrue(events, events.indexOf("RecordingHandler beginBuild") < events.indexOf("beginResource A.java"));
		assertTrue(events, events.lastIndexOf("RecordingHandler endBuild") > events.indexOf("endResource A.java"));
		// B.java, which has no name and kind Odd, never reaches the handlers; its problems appear
		// as markers instead.
		assertFalse(events, events.contains("beginResource B.java"));

		TypeTagData bean = (TypeTagData) RecordingHandler.TAGS.get(0);
		assertEquals("Stateless", bean.get("kind"));
		String text = new String(a.getContents().readAllBytes());
		// The tag start is the offset of "@t.bean" in the file text, and 7 is that tag's length;
		// the javadoc text stops before the tag line.
		assertEquals("@t.bean", text.substring(bean.getTagStart(), bean.getTagStart() + 7));
		assertEquals("/**\n * A bean.", bean.getJavaDoc());

		IFile gen = tp.gen("p/AGen.java");
		assertTrue(gen.exists());
		assertTrue(gen.isDerived());
		assertTrue(gen.getParent().getParent().isDerived());
		// Generated output is linked back to the source it came from.
		assertEquals(a, WRDResourceUtil.getParentResourceFromRoot(gen));
		assertTrue(Arrays.stream(JavaCore.create(tp.project).getRawClasspath())
				.anyMatch(e -> e.getEntryKind() == IClasspathEntry.CPE_SOURCE && e.getPath().equals(tp.project.getFolder("gen/src").getFullPath())));

		IMarker[] markers = TestProject.markers(bad);
		assertEquals(2, markers.length);
		assertEquals(15, markers[0].getAttribute(IMarker.CHAR_START, -1));
		assertEquals(IMarker.SEVERITY_ERROR, markers[0].getAttribute(IMarker.SEVERITY, -1));
	}

	/** Generated Java that holds annotations is processed in a secondary pass. */
	@Test
	public void generatedAnnotatedJavaGetsASecondaryPass() throws Exception {
		// AGen then carries a tx.extra tag and is flagged as annotated. The builder takes it up in
		// a secondary pass, in which DependentHandler, the tx handler, sees the generated file.
		RecordingHandler.annotatedOutput = true;
		tp.write("p/A.java", A);
		tp.build(IncrementalProjectBuilder.FULL_BUILD);
		String ev = events();
		assertTrue(ev, ev.contains("DependentHandler beginBuild secondary"));
		assertTrue(ev, ev.contains("DependentHandler beginResource AGen.java, DependentHandler handleTag tx.extra"));
		assertTrue(AnnotatedFileRegistry.getInstance().fileIsAnnotated(tp.gen("p/AGen.java")));
	}

	/** The annotated-file queries that handlers reach through their processor. */
	@Test
	public void handlersQueryAnnotatedFiles() throws Exception {
		IFile a = tp.write("p/A.java", A);
		// Plain holds only @author, and the test expects it not to count as annotated.
		IFile plain = tp.write("p/Plain.java", "package p;\n/** @author me */\npublic class Plain {}\n");
		tp.build(IncrementalProjectBuilder.FULL_BUILD);
		IAnnotationProcessor processor = RecordingHandler.lastProcessor;
		// Only A holds tags of set t, and no file here holds tx tags.
		assertEquals(Collections.singleton(a), ofThisProject(processor.getFilesAnnotatedWith("t")));
		assertTrue(ofThisProject(processor.getFilesAnnotatedWith("tx")).isEmpty());
		assertTrue(processor.isFileAnnotated(a));
		assertFalse(processor.isFileAnnotated(plain));
		assertTrue(processor.allAnnotatedFiles().contains(a));
		assertFalse(processor.allAnnotatedFiles().contains(plain));
	}

	/** The builder's skips: malformed units, inaccessible files; a handler that throws is left out for the rest of the build. */
	@Test
	public void builderSkipsMalformedUnitsAndFailingHandlers() throws Exception {
		// M's second class has no name, so the unit does not parse and none of its tags are
		// handled.
		tp.write("p/M.java", "package p;\n/** @t.bean name=\"M\" */\npublic class M {}\nclass { }\n");
		tp.write("p/A.java", A);
		tp.write("p/C.java", A.replace("class A", "class C").replace("\"A\"", "\"C\""));
		// RecordingHandler then throws on the first t.col tag it meets.
		RecordingHandler.failOn = "t.col";
		tp.build(IncrementalProjectBuilder.FULL_BUILD);
		String ev = events();
		assertFalse(ev, ev.contains("M.java"));
		// After the throw, the handler still gets the rest of that file (its t.op tag), but no
		// other file and no endBuild. DependentHandler still finishes the build.
		assertEquals(ev, 1, ev.split("RecordingHandler beginResource").length - 1);
		assertTrue(ev, ev.contains("RecordingHandler handleTag t.op"));
		assertFalse(ev, ev.contains("RecordingHandler endBuild"));
		assertTrue(ev, ev.contains("DependentHandler endBuild"));

		RecordingHandler.failOn = null;
		// Processing a file that does not exist returns no generated files and calls no handler.
		assertEquals(0, WRDAnnotationController.getDefault().process(tp.project.getFile("src/p/Missing.java")).length);
		assertFalse(events().contains("beginResource Missing.java"));
	}

	/**
	 * AnnotatedFileRegistry is reached through a shared instance, so the results are cut down to
	 * files of this test's project.
	 */
	Set<?> ofThisProject(Set<?> files) {
		return files.stream().filter(f -> ((IFile) f).getProject().equals(tp.project)).collect(Collectors.toSet());
	}

	static String events() {
		String events = RecordingHandler.EVENTS.toString();
		RecordingHandler.EVENTS.clear();
		return events;
	}

	/** Incremental build: modified sources only, removed annotations, deleted generated part, rename, delete, deploy code. */
	@Test
	public void incrementalBuildFollowsTheDelta() throws Exception {
		IFile a = tp.write("p/A.java", A);
		tp.write("p/C.java", A.replace("class A", "class C").replace("\"A\"", "\"C\""));
		tp.build(IncrementalProjectBuilder.FULL_BUILD);
		IFile gen = tp.gen("p/AGen.java");
		assertTrue(gen.exists());
		events();

		// Only A changes here. The other new files look like deployment code (EJSDeploy, _EJSHome,
		// a _Stub suffix, a websphere_deploy package), and the builder passes them by, as it does
		// the untouched C.
		tp.write("p/A.java", A.replace("\"A\"", "\"A1\""));
		tp.write("p/EJSDeploy.java", A.replace("class A", "class EJSDeploy"));
		tp.write("p/_EJSHome.java", A.replace("class A", "class _EJSHome"));
		tp.write("p/Foo_Stub.java", A.replace("class A", "class Foo_Stub"));
		tp.write("p/websphere_deploy/D.java", A.replace("package p;", "package p.websphere_deploy;").replace("class A", "class D"));
		tp.build(IncrementalProjectBuilder.INCREMENTAL_BUILD);
		String ev = events();
		assertTrue(ev, ev.contains("beginResource A.java, RecordingHandler handleTag t.bean"));
		assertFalse(ev, ev.contains("C.java"));
		assertFalse(ev, ev.matches(".*(EJSDeploy|_EJSHome|Foo_Stub|D\\.java).*"));

		// Deleting generated output makes the builder tell the handler which source it came from,
		// and the rebuild writes the output again.
		gen.delete(true, null);
		tp.build(IncrementalProjectBuilder.INCREMENTAL_BUILD);
		assertTrue(events().contains("generatedResourceDeleted AGen.java of A.java"));
		assertTrue(gen.exists());

		// A rename moves the annotated mark to A2 and regenerates from it, while the old name gets
		// an empty beginResource/endResource pair.
		a.move(a.getParent().getFullPath().append("A2.java"), true, null);
		tp.build(IncrementalProjectBuilder.INCREMENTAL_BUILD);
		IFile a2 = tp.project.getFile("src/p/A2.java");
		assertTrue(AnnotatedFileRegistry.getInstance().fileIsAnnotated(a2));
		assertFalse(AnnotatedFileRegistry.getInstance().fileIsAnnotated(a));
		assertEquals("regenerated from the new name", a2, WRDResourceUtil.getParentResourceFromRoot(gen));
		assertTrue(events().contains("RecordingHandler beginResource A.java, RecordingHandler endResource A.java"));
		events();

		// @see is an ordinary javadoc tag, so A2 now has no annotations: the handler sees an empty
		// pair and the registry drops the file.
		tp.write("p/A2.java", "package p;\n/** Plain. @see Object */\npublic class A2 {}\n");
		tp.build(IncrementalProjectBuilder.INCREMENTAL_BUILD);
		ev = events();
		assertTrue(ev, ev.contains("RecordingHandler beginResource A2.java, RecordingHandler endResource A2.java"));
		assertFalse(AnnotatedFileRegistry.getInstance().fileIsAnnotated(a2));

		IFile c = tp.project.getFile("src/p/C.java");
		IFile cgen = tp.gen("p/CGen.java");
		assertTrue(cgen.exists());
		// Deleting a source gives its handler an empty pair and removes the file generated from
		// it.
		c.delete(true, null);
		tp.build(IncrementalProjectBuilder.INCREMENTAL_BUILD);
		assertTrue(events().contains("RecordingHandler beginResource C.java, RecordingHandler endResource C.java"));
		assertFalse(cgen.exists());
	}

	/** Clean: derived output and emptied folders go, markers go, handlers clean, validator state resets. */
	@Test
	public void cleanRemovesGeneratedFilesAndMarkers() throws Exception {
		IFile b = tp.write("p/B.java", "package p;\n/** @t.bean name=\"B\" kind=\"Odd\" */\npublic class B {}\n");
		tp.write("p/A.java", A);
		tp.build(IncrementalProjectBuilder.FULL_BUILD);
		assertTrue(tp.gen("p/AGen.java").exists());
		assertEquals(1, TestProject.markers(b).length);
		events();

		tp.build(IncrementalProjectBuilder.CLEAN_BUILD);
		assertFalse(tp.gen("p/AGen.java").exists());
		// Clean removes emptied package folders under gen/src, keeps gen/src itself and leaves
		// sources alone.
		assertFalse(tp.project.getFolder("gen/src/p").exists());
		assertTrue(tp.project.getFolder("gen/src").exists());
		assertEquals(0, TestProject.markers(b).length);
		assertTrue(events().contains("RecordingHandler clean"));
		assertTrue(b.exists());
	}
}
