/*
 * Checks the order in which AnnotationHandlerRegistry keeps handlers, and how TagDataImplRegistry
 * swaps tag data for handler-specific subclasses. Both registries are reached through shared
 * INSTANCE fields. indexOf finds a handler by its exact class in the registry's list and returns
 * -1 when it is absent, so anonymous RecordingHandler subclasses registered elsewhere never match.
 */
package com.ibm.zcc.ws.rd.annotations.tests;

import static org.junit.Assert.*;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.ibm.zcc.ws.rd.annotations.core.AnnotationHandlerRegistry;
import com.ibm.zcc.ws.rd.annotations.core.FieldTagData;
import com.ibm.zcc.ws.rd.annotations.core.MethodTagData;
import com.ibm.zcc.ws.rd.annotations.core.TagDataImplRegistry;
import com.ibm.zcc.ws.rd.annotations.core.TypeTagData;
import com.ibm.zcc.ws.rd.annotations.core.WRDAnnotationController;

/**
 * The tag handler registry; and TagDataImplRegistry, which specializes tag data per handler.
 */
@RunWith(HostRunner.class)
public class RegistryTest {

	static final AnnotationHandlerRegistry REG = AnnotationHandlerRegistry.INSTANCE;

	@Rule
	public TestProject tp = new TestProject();

	static int indexOf(Class<?> c) {
		List all = REG.getAllHandlers();
		for (int i = 0; i < all.size(); i++)
			if (all.get(i).getClass() == c)
				return i;
		return -1;
	}

	/** Extension order with parentTagHandler and tag-set dependents; code registration queued during init. */
	@Test
	public void extensionHandlersAreOrderedByTheirTagSets() {
		int t = indexOf(RecordingHandler.class), tx = indexOf(DependentHandler.class), tq = indexOf(QueuedHandler.class);
		// A tag set's dependents come after its handler: t's handler comes before tx's.
		// QueuedHandler, registered in code while the registry was initializing, lands directly
		// after tx's handler.
		assertTrue(t >= 0 && t < tx);
		assertEquals("queued during init, placed after the parent's handler", tx + 1, tq);
		Map sets = REG.getHandlerSets();
		// The handler sets map each handler to its tag sets; QueuedHandler has only tq.
		assertEquals(Collections.singleton("tq"), sets.get(REG.getAllHandlers().get(tq)));
		assertTrue(new WRDAnnotationController().isTagHandlerInstalled("tx"));
		assertFalse(new WRDAnnotationController().isTagHandlerInstalled("nobody"));
	}

	/** A handler whose parent tag set is missing waits for it; one registered again goes after its parent. */
	@Test
	public void codeRegistrationWaitsForParentAndMovesOnReRegistration() {
		RecordingHandler child = new RecordingHandler() {}, parent = new RecordingHandler() {};
		// A child whose parent set is not registered yet already counts as handled, and it moves
		// to just after the parent once the parent is registered.
		REG.registerTagHandler(child, "w.child", "w.parent");
		assertTrue(REG.isTagSetHandled("w.child"));
		REG.registerTagHandler(parent, "w.parent", null);
		List all = REG.getAllHandlers();
		assertEquals(all.indexOf(parent) + 1, all.indexOf(child));

		RecordingHandler a = new RecordingHandler() {}, last = new RecordingHandler() {};
		REG.registerTagHandler(a, "r.a", null);
		// The list fetched above is read again after these calls, so the test relies on
		// getAllHandlers returning the registry's live list; last, registered with false, sits at
		// its end.
		REG.registerTagHandler(last, "r.last", null, false);
		assertEquals(all.size() - 1, all.indexOf(last));
		// Registering a again, under a new set whose parent is r.last, moves it to just after
		// last.
		REG.registerTagHandler(a, "r.b", "r.last");
		assertEquals("after the parent's handler, even when that one is last", all.indexOf(last) + 1, all.indexOf(a));

		// r.last was registered with false; a set that was never registered gives true.
		assertFalse(REG.shouldDisableWithParent("r.last"));
		assertTrue(REG.shouldDisableWithParent("never.registered"));
		try {
			REG.registerTagHandler(null, "x", null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	/**
	 * Specialization subclasses keep their base's (name, data, declaration) constructor.
	 */
	public static class Special extends TypeTagData {
		public Special(String name, Map data, org.eclipse.jdt.core.dom.TypeDeclaration td) {
			super(name, data, td);
		}
	}

	public static class Throwing extends MethodTagData {
		public Throwing(String name, Map data, org.eclipse.jdt.core.dom.MethodDeclaration md) {
			super(name, data, md);
			// This constructor fails on every construction.
			throw new IllegalStateException("no");
		}
	}

	/** Case-insensitive tag names per handler, missing and throwing constructors give null, unmapped tags stay. */
	@Test
	public void tagDataIsSpecializedPerHandler() throws Exception {
		IFile a = tp.write("p/A.java", BuilderTest.A);
		var tags = TestProject.tags(a);
		TypeTagData bean = (TypeTagData) tags.getTypes().get(0);
		RecordingHandler h = new RecordingHandler(), other = new RecordingHandler();
		TagDataImplRegistry reg = TagDataImplRegistry.INSTANCE;
		// The mapping is registered in upper case, yet it applies to the tag named t.bean.
		reg.registerType("T.BEAN", h, Special.class);
		TypeTagData s = reg.specializeType(bean, h);
		assertTrue(s instanceof Special);
		// The specialized copy keeps the tag start and the attributes; a handler with no mapping
		// gets the same object back.
		assertEquals(bean.getTagStart(), s.getTagStart());
		assertEquals("A", s.get("name"));
		assertSame(bean, reg.specializeType(bean, other));

		reg.registerMethod("t.op", h, Throwing.class);
		assertNull(reg.specializeMethod((MethodTagData) tags.getMethods().get(0), h));
		reg.registerField("t.col", h, Special.class);
		// Special has only the type-tag constructor, so as a field implementation it yields null.
		assertNull(reg.specializeField((FieldTagData) tags.getFields().get(0), h));
	}
}
