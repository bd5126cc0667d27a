package com.ibm.zcc.ws.rd.annotations.tests;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.ibm.zcc.ws.rd.annotations.core.TagData;
import com.ibm.zcc.ws.rd.annotations.core.TypeTagData;
import com.ibm.zcc.ws.rd.resource.WRDResourceUtil;

/**
 * Jobs 1 to 3: full build, incremental build and clean, through the builder in a project's build spec.
 */
@RunWith(HostRunner.class)
public class BuildJobsTest {

	static final String A = "package p;\n/**\n * A bean.\n * @t.bean name=\"A\" kind=\"Stateless\" remote=\"true\" home=\"java.lang.Runnable\"\n */\n"
			+ "public class A {\n  /** @t.col column=\"c1\" */\n  int f;\n  /** @t.op id=\"x\" */\n  public void run() {}\n}\n";

	TestProject tp;

	@Before
	public void setUp() throws Exception {
		tp = new TestProject();
	}

	@After
	public void tearDown() throws Exception {
		tp.dispose();
	}

	/** Job 1: handlers in order with the tag data, output written, derived, on the classpath and linked; markers. */
	@Test
	public void fullBuildCallsHandlersAndWritesOutput() throws Exception {
		IFile a = tp.write("p/A.java", A);
		IFile bad = tp.write("p/B.java", "package p;\n/** @t.bean kind=\"Odd\" */\npublic class B {}\n");
		tp.build(IncrementalProjectBuilder.FULL_BUILD);

		System.out.println(RecordingHandler.EVENTS);
		String events = RecordingHandler.EVENTS.toString();
		assertTrue(events, events.contains("RecordingHandler beginResource A.java, RecordingHandler handleTag t.bean p.A, "
				+ "RecordingHandler handleTag t.col p.A.F.f, RecordingHandler handleTag t.op p.A.M.void run(), RecordingHandler endResource A.java"));
		assertTrue(events, events.indexOf("RecordingHandler beginBuild") < events.indexOf("beginResource A.java"));
		assertTrue(events, events.lastIndexOf("RecordingHandler endBuild") > events.indexOf("endResource A.java"));
		assertFalse(events, events.contains("beginResource B.java"));

		TypeTagData bean = (TypeTagData) RecordingHandler.TAGS.get(0);
		assertEquals("Stateless", bean.get("kind"));
		String text = new String(a.getContents().readAllBytes());
		assertEquals("@t.bean", text.substring(bean.getTagStart(), bean.getTagStart() + 7));
		assertEquals("/**\n * A bean.", bean.getJavaDoc());

		IFile gen = tp.gen("p/AGen.java");
		assertTrue(gen.exists());
		assertTrue(gen.isDerived());
		assertTrue(gen.getParent().getParent().isDerived());
		assertEquals(a, WRDResourceUtil.getParentResourceFromRoot(gen));
		assertTrue(Arrays.stream(JavaCore.create(tp.project).getRawClasspath())
				.anyMatch(e -> e.getEntryKind() == IClasspathEntry.CPE_SOURCE && e.getPath().equals(tp.project.getFolder("gen/src").getFullPath())));

		IMarker[] markers = TestProject.markers(bad);
		assertEquals(2, markers.length);
		for (IMarker m : markers)
			System.out.println(m.getAttributes());
	}
}
