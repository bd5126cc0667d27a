package com.ibm.zcc.ws.rd.annotations.tests;

import static org.junit.Assert.*;

import org.eclipse.core.resources.IFile;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.ibm.zcc.ws.rd.annotations.util.JavaSourceContainer;
import com.ibm.zcc.ws.rd.annotations.util.MergingJavaSourceContainer;

/**
 * Java source generation into gen/src.
 */
@RunWith(HostRunner.class)
public class SourceGenerationTest {

	@Rule
	public TestProject tp = new TestProject();


	JavaSourceContainer container(JavaSourceContainer c) {
		c.setDestinationProject(tp.project);
		return c;
	}

	static String text(IFile f) throws Exception {
		return new String(f.getContents().readAllBytes());
	}

	/** externalize creates a formatted unit, leaves identical contents alone and updates changed ones. */
	@Test
	public void externalizeCreatesUpdatesOrLeavesUnchanged() throws Exception {
		JavaSourceContainer c = container(new JavaSourceContainer("q.r.Out", "package q.r; public class Out { int a; }"));
		assertTrue(c.externalize());
		IFile f = tp.gen("q/r/Out.java");
		assertEquals(f, c.getDestinationFile());
		assertEquals("package q.r;\n\npublic class Out {\n\tint a;\n}", text(f).trim());
		assertTrue(tp.project.getFolder("gen").isDerived());

		long stamp = f.getModificationStamp();
		assertTrue(container(new JavaSourceContainer("q.r.Out", text(f))).externalize());
		assertEquals(stamp, f.getModificationStamp());

		assertTrue(container(new JavaSourceContainer("q.r.Out", "package q.r; public class Out { int b; }")).externalize());
		assertTrue(text(f).contains("\tint b;"));
	}

	/** The merge keeps what the user wrote and replaces or drops @generated members. */
	@Test
	public void mergeKeepsUserCode() throws Exception {
		String gen = "package q; public class M {\n/** @generated */\npublic int g() { return 1; }\n/** @generated */\npublic int old() { return 0; }\n}";
		assertTrue(container(new MergingJavaSourceContainer("q.M", gen)).externalize());
		IFile f = tp.gen("q/M.java");
		tp.write("../gen/src/q/M.java", text(f).replace("public class M {", "public class M {\npublic int mine() { return 7; }"));

		String regen = "package q; public class M {\n/** @generated */\npublic int g() { return 2; }\n/** @generated */\npublic int h() { return 3; }\n}";
		assertTrue(container(new MergingJavaSourceContainer("q.M", regen)).externalize());
		String merged = text(f);
		assertTrue(merged, merged.contains("return 7;"));
		assertTrue(merged, merged.contains("return 2;"));
		assertTrue(merged, merged.contains("int h()"));
		assertFalse(merged, merged.contains("return 1;"));
		assertFalse(merged, merged.contains("old()"));
	}
}
