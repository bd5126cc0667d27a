/*
 * Checks the helpers that tag data and annotation artifacts give handler authors, using the tags
 * of one real source. Before each test, setUp writes SRC to h/Outer.java in the rule's project and
 * collects its tags. type(i) and method(i) index those lists, and the assertions show they follow
 * source order: type 0 is Outer and type 1 is Inner, and the methods are find, getItems and
 * setCount. The small Bean and Op artifacts drive the required, validEnum and bool checks, whose
 * failures become error messages and markers on the file.
 */
package com.ibm.zcc.ws.rd.annotations.core;

import static org.junit.Assert.*;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.ibm.zcc.ws.rd.annotations.builder.AnnotationProcessor;
import com.ibm.zcc.ws.rd.annotations.tests.HostRunner;
import com.ibm.zcc.ws.rd.annotations.tests.TestProject;
import com.ibm.zcc.ws.rd.annotations.util.ResourceErrorAccumulator;

/**
 * The helpers for handler authors, on tags collected from a real source.
 */
@RunWith(HostRunner.class)
public class HelpersTest {

	/**
	 * Each tag is shaped for a check. Outer's kind is lower-case "stateful", remote is "maybe" and
	 * there is no missing attribute. find throws two exceptions, getItems and setCount look like
	 * accessors, and the t.col tag sits on one declaration of two fields.
	 */
	static final String SRC = "package h;\nimport java.io.IOException;\n"
			+ "/**\n * Outer doc.\n * @t.bean name=\"O\" kind=\"stateful\" remote=\"maybe\"\n */\n"
			+ "public class Outer extends Base implements Runnable {\n  public void run() {}\n"
			+ "  /** @t.bean name=\"I\" */\n  static class Inner {}\n"
			+ "  /** @t.op id=\"f\" */\n  public String find(int n, String s) throws IOException, IllegalStateException { return s; }\n"
			+ "  /** @t.op id=\"g\" */\n  public java.util.List getItems() { return null; }\n"
			+ "  /** @t.op id=\"s\" */\n  public void setCount(int c) {}\n"
			+ "  /** @t.col column=\"c\" */\n  int a, b;\n}\n"
			+ "class Base implements java.io.Serializable {}\n";

	@Rule
	public TestProject tp = new TestProject();
	IFile file;
	ResourceTagRegistry tags;

	@Before
	public void setUp() throws Exception {
		file = tp.write("h/Outer.java", SRC);
		tags = TestProject.tags(file);
	}

	TypeTagData type(int i) {
		return (TypeTagData) tags.getTypes().get(i);
	}

	MethodTagData method(int i) {
		return (MethodTagData) tags.getMethods().get(i);
	}

	/**
	 * ok uses &=, and bool comes first in the last expression, so every check runs and records its
	 * message even after an earlier one fails. For Outer, missing is absent (error), "stateful"
	 * matches "Stateful" ignoring case (no error) and "maybe" is not a boolean (error), which
	 * gives two messages.
	 */
	static class Bean extends ClassAnnotationArtifact {
		Bean(TypeTagData td) {
			super(td);
		}

		public boolean isValid() {
			super.isValid();
			boolean ok = required(getTagData().get("missing"), "missing");
			ok &= validEnum(getTagData().get("kind"), "kind", new String[] { "Stateless", "Stateful" });
			return bool(getTagData().get("remote"), "remote") && ok;
		}
	}

	/**
	 * Only id "f" is allowed, so find's tag passes and getItems' tag (id "g") fails with one
	 * message.
	 */
	static class Op extends MethodAnnotationArtifact {
		Op(MethodTagData td) {
			super(td);
		}

		public boolean isValid() {
			super.isValid();
			return validEnum(getTagData().get("id"), "id", new String[] { "f" });
		}
	}

	/** Required, enum (any case), bool; a list takes the errors of its invalid artifacts. */
	@Test
	public void artifactsCheckValuesAndLists() throws Exception {
		Bean bean = new Bean(type(0));
		assertFalse(bean.isValid());
		assertEquals(2, bean.errorMsgs().size());
		bean.createProblemMarkers(AnnotationProcessor.ANNOT_PROB_MARKER);
		String msgs = java.util.Arrays.toString(java.util.Arrays.stream(TestProject.markers(file)).map(m -> m.getAttribute(IMarker.MESSAGE, "")).toArray());
		assertTrue(msgs, msgs.contains("The attribute missing is required."));
		assertTrue(msgs, msgs.contains("'remote' must be true or false."));
		assertEquals("Outer", bean.getClassName().substring(2));
		assertEquals("h", bean.getClassPackage());
		assertEquals("Base", bean.getTypeSuperclass());
		// Serializable comes through the superclass Base and Runnable directly from Outer;
		// Cloneable is on neither.
		assertTrue(bean.typeIsA("java.io.Serializable"));
		assertTrue(bean.typeIsA("java.lang.Runnable"));
		assertFalse(bean.typeIsA("java.lang.Cloneable"));

		// The list is valid while it holds only find's Op, and it takes the single error of
		// getItems' Op once that is added.
		AnnotationArtifactList list = new Bean(type(1)).createList();
		list.addArtifact(new Op(method(0)));
		assertTrue(list.isValid());
		list.addArtifact(new Op(method(1)));
		assertFalse(list.isValid());
		assertEquals(1, list.errorMsgs().size());
		assertEquals("find", new Op(method(0)).getMethodName());
	}

	/** Names, nesting, member names, signatures, accessor field info and javadoc. */
	@Test
	public void tagDataDescribesItsDeclaration() {
		assertEquals("h.Outer", type(0).getTypeName());
		assertEquals("h.Outer.Inner", type(1).getTypeName());
		assertEquals("h", type(1).getTypePackage());
		assertEquals("h.Outer.Inner", type(1).getContainingTypeName());
		// A member name is the type name, a kind letter (M for methods, F for fields) and the
		// member, which here is the signature with fully qualified parameter types.
		assertEquals("h.Outer.M.java.lang.String find(int,java.lang.String)", method(0).memberName());
		// With true, the thrown types follow after a space, separated by commas; with none the
		// trailing space remains, as setCount shows.
		assertEquals("java.lang.String find(int,java.lang.String) java.io.IOException,java.lang.IllegalStateException",
				method(0).getSignature(true));
		assertEquals("void setCount(int) ", method(2).getSignature(true));
		FieldTagData field = (FieldTagData) tags.getFields().get(0);
		assertEquals("h.Outer.F.a", field.memberName());

		// getItems matches the get prefix, so the field name is the rest with a lower-case first
		// letter and the type is the return type. setCount takes its type from its parameter, and
		// find matches no prefix.
		assertEquals("get", method(1).getFieldInfo().prefixMatched);
		assertEquals("items", method(1).getFieldInfo().fieldName);
		assertEquals("java.util.List", method(1).getFieldInfo().fieldType);
		assertEquals("count", method(2).getFieldInfo().fieldName);
		assertEquals("int", method(2).getFieldInfo().fieldType);
		assertNull(method(0).getFieldInfo().prefixMatched);

		assertEquals("/**\n * Outer doc.\n*/", type(0).mkJavadoc());
		assertEquals("stateful", type(0).get("kind"));
		// Attribute values come back as written; "maybe" read as a boolean with default false
		// gives false.
		assertFalse(type(0).getBool("remote", false));
	}

	/** Errors and warnings, persistent ones, marker id override, shared lists, takeErrorsFrom. */
	@Test
	public void errorsAccumulateIntoMarkers() throws Exception {
		TagData td = type(0), other = type(1);
		td.addErr("e");
		td.addWarning("w");
		td.addPersistentErr("pe");
		td.addMarker("org.eclipse.core.resources.problemmarker", "override");
		assertTrue(td.hasErrors() && td.hasWarnings());
		td.createProblemMarkers(AnnotationProcessor.ANNOT_PROB_MARKER);
		IMarker[] markers = TestProject.markers(file);
		// The e, w and pe entries become three markers of the processor's type, and the addMarker
		// entry becomes one marker of its own type.
		assertEquals(3, markers.length);
		assertEquals(1, file.findMarkers("org.eclipse.core.resources.problemmarker", false, 0).length);
		for (IMarker m : markers) {
			// Each marker starts at the tag's start and names its tag; only the warning has
			// warning severity.
			assertEquals(td.getTagStart(), m.getAttribute(IMarker.CHAR_START, -1));
			assertEquals("t.bean", m.getAttribute(ResourceErrorAccumulator.TAG_NAME, ""));
			assertEquals(m.getAttribute(IMarker.MESSAGE, "").equals("w") ? IMarker.SEVERITY_WARNING : IMarker.SEVERITY_ERROR,
					m.getAttribute(IMarker.SEVERITY, -1));
		}
		assertEquals("persistent errors survive", 1, td.errorMsgs().size());

		// After sharing, other adds into td's list, so td holds pe and shared.
		other.shareErrorListWith(td);
		other.addErr("shared");
		assertEquals(2, td.errorMsgs().size());
		TagData third = method(0);
		// third receives both messages while td keeps one of them.
		third.takeErrorsFrom(td);
		assertEquals(2, third.errorMsgs().size());
		assertEquals(1, td.errorMsgs().size());
	}

	/** TagDataList validates its contents afresh on each call. */
	@Test
	public void tagDataListValidatesContents() {
		// isValid clears before adding, so repeated validation does not pile up "bad"; two isValid
		// calls on the list still leave one message.
		TagData bad = new TypeTagData(type(1)) {
			public boolean isValid() {
				clearErrors();
				addErr("bad");
				return false;
			}
		};
		TagDataList list = type(0).createList();
		list.addTag(type(0));
		list.addTag(bad);
		assertFalse(list.isValid());
		assertFalse(list.isValid());
		assertEquals(1, list.errorMsgs().size());
		assertEquals(file, list.getErringResource());
	}
}
