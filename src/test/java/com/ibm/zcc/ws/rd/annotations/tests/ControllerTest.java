/*
 * Exercises WRDAnnotationController on a project the test builds, covering two things: disabling
 * the annotations of a source for a model object, and processing sources on request. model()
 * creates a fresh EClass and puts its compilation unit, and optionally a tag set, into
 * TestAnnotationsProvider's static maps; through these the controller maps the model object to its
 * source. rebuild() clears EVENTS and runs an incremental build, so only that build's calls are
 * seen.
 */
package com.ibm.zcc.ws.rd.annotations.tests;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.jdt.core.JavaCore;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.ibm.zcc.ws.rd.annotations.core.WRDAnnotationController;

/**
 * Disabling annotations and processing on request through WRDAnnotationController, with model
 * objects mapped to sources by the test fragment's annotations provider.
 */
@RunWith(HostRunner.class)
public class ControllerTest {

	static final String A = BuilderTest.A.replace(" */\npublic class A", " * @tx.extra note=\"n\"\n */\npublic class A");

	@Rule
	public TestProject tp = new TestProject();
	WRDAnnotationController controller = WRDAnnotationController.getDefault();


	EObject model(IFile file, String tagset) {
		EObject model = EcoreFactory.eINSTANCE.createEClass();
		TestAnnotationsProvider.UNITS.put(model, JavaCore.createCompilationUnitFrom(file));
		if (tagset != null)
			TestAnnotationsProvider.TAGSETS.put(model, tagset);
		return model;
	}

	String rebuild() throws Exception {
		RecordingHandler.EVENTS.clear();
		tp.build(IncrementalProjectBuilder.INCREMENTAL_BUILD);
		return RecordingHandler.EVENTS.toString();
	}

	/** One tag set and its dependents, then the whole file; builds skip them. */
	@Test
	public void disabledAnnotationsAreSkipped() throws Exception {
		IFile a = tp.write("p/A.java", A);
		tp.build(IncrementalProjectBuilder.FULL_BUILD);
		// ofT names tag set t, while anyTagset names none and so covers the whole file.
		EObject ofT = model(a, "t"), anyTagset = model(a, null);
		assertEquals(a, controller.getEnabledAnnotationFile(ofT));

		assertTrue(controller.disableAnnotations(ofT, "t").isOK());
		// Disabling t writes a @disabledAnnotations tag into the source, and that tag also lists
		// tx, the set that depends on t.
		assertTrue(new String(a.getContents().readAllBytes()).contains("@disabledAnnotations t, tx"));
		assertNull(controller.getEnabledAnnotationFile(ofT));
		// The other model still finds the file, since only t and tx are off.
		assertEquals(a, controller.getEnabledAnnotationFile(anyTagset));
		String ev = rebuild();
		assertFalse(ev, ev.contains("RecordingHandler beginResource A.java"));
		assertFalse(ev, ev.contains("DependentHandler beginResource A.java"));
		// The handlers of t and tx now skip A, while QueuedHandler, of tq, still begins it.
		assertTrue(ev, ev.contains("QueuedHandler beginResource A.java"));

		assertTrue(controller.disableAnnotations(anyTagset).isOK());
		assertNull(controller.getEnabledAnnotationFile(anyTagset));
		ev = rebuild();
		assertFalse(ev, ev.contains("beginResource A.java"));

		IFile unread = tp.write("p/G.java", A.replace("class A", "class G"));
		EObject unreadModel = model(unread, "t");
		// The file is deleted on disk behind the workspace, so no working copy can be had and both
		// kinds of disabling report failure.
		unread.getLocation().toFile().delete();
		assertFalse("no working copy, nothing disabled", controller.disableAnnotations(unreadModel).isOK());
		assertFalse(controller.disableAnnotations(unreadModel, "t").isOK());
	}

	/** process(resource) and process(resources) run the handlers and return the generated files. */
	@Test
	public void processRunsHandlersOnRequest() throws Exception {
		IFile a = tp.write("p/A.java", A);
		IFile c = tp.write("p/C.java", BuilderTest.A.replace("class A", "class C").replace("\"A\"", "\"C\""));
		// A freshly written file counts as modified until process runs on it, and again after it
		// is rewritten.
		assertTrue(controller.hasCachedResourceBeenModified(a));
		IFile[] out = controller.process(a);
		assertEquals(Arrays.asList(tp.gen("p/AGen.java")), Arrays.asList(out));
		assertTrue(out[0].exists());
		assertTrue(RecordingHandler.EVENTS.contains("RecordingHandler beginResource A.java"));
		assertFalse(controller.hasCachedResourceBeenModified(a));
		tp.write("p/A.java", A + "\n");
		assertTrue(controller.hasCachedResourceBeenModified(a));

		// Processing several resources returns the generated files of all of them.
		Set<IFile> both = new HashSet<>(Arrays.asList(controller.process(new IResource[] { a, c })));
		assertEquals(new HashSet<>(Arrays.asList(tp.gen("p/AGen.java"), tp.gen("p/CGen.java"))), both);
		assertFalse(controller.hasCachedResourceBeenModified(c));
	}
}
