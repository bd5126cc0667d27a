/*
 * Tests tag validation in two ways. The first writes one source that breaks each rule and one that
 * breaks none, runs a full build, and checks the text, severity and position of the resulting
 * markers. The second calls TagValidator directly, wrapping each file's validate in
 * validationBegin and validationEnd. It then checks that uniqueness spans files only for project
 * scope, and that fileRenamed and clean discard recorded values.
 */
package com.ibm.zcc.ws.rd.annotations.tests;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.ibm.zcc.ws.rd.annotations.core.ResourceTagRegistry;
import com.ibm.zcc.ws.rd.annotations.core.TagData;
import com.ibm.zcc.ws.rd.annotations.validation.TagValidator;

/**
 * Tag validation against the AnnotationTagInfo definitions of the test fragment.
 */
@RunWith(HostRunner.class)
public class ValidationTest {

	/**
	 * Class V's t.bean breaks the enum, boolean, type-name and known-attribute rules. Method m
	 * repeats id and role, field f repeats column, and class W has two t.bean tags, the first
	 * missing name and naming a type that does not exist.
	 */
	static final String V = "package v;\n/**\n * @t.bean name=\"V\" kind=\"Odd\" remote=\"maybe\" home=\"not a type!\" wrong=\"1\"\n */\n"
			+ "public class V {\n  /** @t.op id=\"same\" role=\"r\"\n   * @t.op id=\"same\" role=\"r\" */\n  public void m() {}\n"
			+ "  /** @t.col column=\"c\"\n   * @t.col column=\"c\" */\n  int f;\n}\n"
			+ "/** @t.bean home=\"no.Such\"\n * @t.bean name=\"W\" */\nclass W {}\n";

	@Rule
	public TestProject tp = new TestProject();


	/**
	 * Warning-severity markers get the prefix "W "; every other severity, including a missing one
	 * (-1), gets "E ".
	 */
	static List<String> messages(IFile file) throws Exception {
		List<String> list = new ArrayList<>();
		for (IMarker m : TestProject.markers(file))
			list.add((m.getAttribute(IMarker.SEVERITY, -1) == IMarker.SEVERITY_WARNING ? "W " : "E ") + m.getAttribute(IMarker.MESSAGE, ""));
		return list;
	}

	/**
	 * Matching by substring lets an assertion name only the start of a longer message.
	 */
	static boolean has(List<String> messages, String text) {
		return messages.stream().anyMatch(m -> m.contains(text));
	}

	/** Each rule is reported at its tag; enum values match ignoring case. */
	@Test
	public void buildReportsEachRuleAtTheTag() throws Exception {
		IFile v = tp.write("v/V.java", V);
		IFile ok = tp.write("v/Ok.java", "package v;\n/** @t.bean name=\"Ok\" kind=\"stateless\" remote=\"TRUE\" */\npublic class Ok {}\n");
		// Ok carries lowercase "stateless" and uppercase "TRUE", which must pass because enum and
		// boolean values match ignoring case.
		tp.build(IncrementalProjectBuilder.FULL_BUILD);

		List<String> msgs = messages(v);
		String all = msgs.toString();
		assertTrue(all, has(msgs, "E 'Odd' is not a valid value for the attribute kind. Valid values are: Stateless, Stateful"));
		assertTrue(all, has(msgs, "E The attribute remote must be true or false."));
		assertTrue(all, has(msgs, "W The attribute home does not name a Java type"));
		assertTrue(all, has(msgs, "E Unknown attributes: wrong"));
		assertTrue(all, has(msgs, "E The value of the attribute id must be unique in its type."));
		assertTrue(all, has(msgs, "E The value of the attribute role must be unique in its method."));
		assertTrue(all, has(msgs, "E The value of the attribute column must be unique in its field."));
		assertTrue(all, has(msgs, "E The attribute name of the tag t.bean is required."));
		assertTrue(all, has(msgs, "E The tag t.bean may occur only once per type; this is occurrence 2."));
		assertTrue(all, has(msgs, "W The type no.Such named by the attribute home cannot be found."));
		String text = new String(v.getContents().readAllBytes());
		IMarker enumMarker = java.util.Arrays.stream(TestProject.markers(v))
				.filter(m -> m.getAttribute(IMarker.MESSAGE, "").startsWith("'Odd'")).findFirst().get();
		// The marker starts at the offset of the tag text itself, not at the class declaration.
		assertEquals(text.indexOf("@t.bean name=\"V\""), enumMarker.getAttribute(IMarker.CHAR_START, -1));

		assertEquals(messages(ok).toString(), 0, messages(ok).size());
		// Shows that the build also passed the clean file to the recording handler.
		assertTrue(RecordingHandler.EVENTS.contains("RecordingHandler beginResource Ok.java"));
	}

	static TagData bean(ResourceTagRegistry tags) {
		// Each class in these sources has one type-level tag, the t.bean, so the first entry is
		// that tag.
		return (TagData) tags.getTypes().get(0);
	}

	/** Uniqueness per scope across files; a renamed file's values and a clean drop the recorded state. */
	@Test
	public void uniquenessFollowsScopesRenamesAndClean() throws Exception {
		// X and Y share this source, so both use name N and table T.
		String src = "package u;\n/** @t.bean name=\"N\" table=\"T\" */\npublic class X {}\n";
		IFile x = tp.write("u/X.java", src);
		IFile y = tp.write("u/Y.java", src.replace("class X", "class Y"));
		TagValidator tv = TagValidator.getInstance();
		ResourceTagRegistry tx = TestProject.tags(x), ty = TestProject.tags(y);
		for (ResourceTagRegistry r : new ResourceTagRegistry[] { tx, ty }) {
			tv.validationBegin(r.getSourceFile());
			assertTrue(tv.validate(r));
			tv.validationEnd(r.getSourceFile());
		}
		// A false result means a problem was found: name is unique per project, so Y's copy
		// clashes with X's, giving exactly one error.
		assertFalse("project scope spans files", tv.checkForUniquenessProblems(bean(tx)));
		assertEquals(1, bean(tx).errorMsgs().size());
		bean(tx).createProblemMarkers("com.ibm.zcc.ws.rapiddeploy.annotations.core.AnnotationProblemMarker");
		List<String> msgs = messages(x);
		assertTrue(msgs.toString(), has(msgs, "E The value of the attribute name must be unique in its project. It is used: At type u.Y"));
		// Table is unique only per file, so the same value in Y raises nothing on X.
		assertFalse("file scope does not span files", has(msgs, "attribute table"));

		tv.fileRenamed(y);
		// After the rename, Y's recorded values are gone, so X is free of conflicts until Y is
		// validated again.
		assertTrue(tv.checkForUniquenessProblems(bean(tx)));
		tv.validationBegin(y);
		tv.validate(ty);
		tv.validationEnd(y);
		assertFalse(tv.checkForUniquenessProblems(bean(tx)));
		// Clean drops all recorded values, so the clash with Y disappears once more.
		tv.clean();
		assertTrue(tv.checkForUniquenessProblems(bean(tx)));
	}
}
