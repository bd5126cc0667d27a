package com.ibm.zcc.ws.rd.annotations.builder;

import com.ibm.etools.common.internal.migration.framework.WorkspaceMigrationEngine;
import com.ibm.zcc.ws.rd.annotations.core.AnnotatedFileRegistry;
import com.ibm.zcc.ws.rd.annotations.core.AnnotationASTVisitor;
import com.ibm.zcc.ws.rd.annotations.core.AnnotationHandlerRegistry;
import com.ibm.zcc.ws.rd.annotations.core.AnnotationTagHandler;
import com.ibm.zcc.ws.rd.annotations.core.FieldTagData;
import com.ibm.zcc.ws.rd.annotations.core.IAnnotationProcessor;
import com.ibm.zcc.ws.rd.annotations.core.IWRDResources;
import com.ibm.zcc.ws.rd.annotations.core.MethodTagData;
import com.ibm.zcc.ws.rd.annotations.core.ResourceTagRegistry;
import com.ibm.zcc.ws.rd.annotations.core.TagData;
import com.ibm.zcc.ws.rd.annotations.core.TagDataImplRegistry;
import com.ibm.zcc.ws.rd.annotations.core.TagProcessingException;
import com.ibm.zcc.ws.rd.annotations.core.TypeTagData;
import com.ibm.zcc.ws.rd.annotations.core.WRDAnnotationController;
import com.ibm.zcc.ws.rd.annotations.core.WRDAnnotationCore;
import com.ibm.zcc.ws.rd.annotations.util.IJavaResourceHolder;
import com.ibm.zcc.ws.rd.annotations.util.ResourceErrorAccumulator;
import com.ibm.zcc.ws.rd.annotations.validation.TagValidator;
import com.ibm.zcc.ws.rd.io.IResourceHolder;
import com.ibm.zcc.ws.rd.resource.WRDDerivedNode;
import com.ibm.zcc.ws.rd.resource.WRDResourceHelper;
import com.ibm.zcc.ws.rd.resource.WRDResourceRegistry;
import com.ibm.zcc.ws.rd.resource.WRDResourceUtil;
import com.ibm.zcc.ws.rd.resource.javautil.DisabledTagSets;
import com.ibm.zcc.ws.rd.resource.javautil.WRDJavaFileUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IResourceProxy;
import org.eclipse.core.resources.IResourceProxyVisitor;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jst.common.internal.annotations.registry.AnnotationTagRegistry;

/**
 * Builder for annotated Java sources. Full builds arrive through the proxy visitor and incremental
 * builds through the delta visitor; the instance is also the IAnnotationProcessor that handlers
 * get in beginBuild and call back into while tags are handled.
 */
public class AnnotationProcessor extends IncrementalProjectBuilder
		implements IResourceProxyVisitor, IResourceDeltaVisitor, IAnnotationProcessor {

	private static final String JAVA_EXTENSION = "java"; //$NON-NLS-1$
	private static final String WAS_DEPLOY_FOLDER_NAME = "websphere_deploy"; //$NON-NLS-1$
	private static final String STUB_DOT_JAVA = "_Stub.java"; //$NON-NLS-1$
	private static final String WAS_UNDERSCORE_EJS = "_EJS"; //$NON-NLS-1$
	private static final String WAS_EJS_PREFIX = "EJS"; //$NON-NLS-1$

	Map handlerMap;
	List allHandlers;
	List tagsProcessed = new ArrayList();
	List heldResources = new ArrayList();
	IFile curSource;
	TagData curTag;
	Map filesToBeProcessed = new HashMap();
	Set filesToBeDeleted;
	AnnotationWrapper wrapper;
	// Was a build occuring, or not.
	// THE FOLLOWING THREE FIELD ARE LINKED.
	// An endBuild occurs when a beginBuild was called previously and
	// the depth is back to the same level (back to the previous level).
	// If recursive building occurs then the depth should be higher that
	// the level where the current beginBuild occurred when an endBuild is
	// computed.
	boolean isBuilding;
	/**
	 * Starts at -1 so that the first fireBeginBuild raises it to 0. Only later, nested begins
	 * reach depth > 0, which isSecondaryProcessingPass reports.
	 */
	int depth = -1;
	/**
	 * True between a fired begin and the matching fireEndBuild. While set, further fireBeginBuild
	 * calls do nothing, so depth rises at most once per begin/end pair.
	 */
	boolean beginBuildFired = false;

	// Deferred processing.
	private Set deferredProcessing = new HashSet();
	private List deferredDeletes;

	public static final String ANNOT_PROB_MARKER = "com.ibm.zcc.ws.rapiddeploy.annotations.core.AnnotationProblemMarker"; //$NON-NLS-1$

	IProject currentProject;

	public static final String BUILDER_ID = "com.ibm.zcc.ws.rapiddeploy.annotations.core.AnnotationBuilder"; //$NON-NLS-1$

	// Don't call handlers that choke more than once during the build.
	private Set ignoreThisBuild = new HashSet();

	// building ASTs.
	private ASTParser jParser = ASTParser.newParser(AST.JLS3);

	// Exception and problem code base.
	private static final int ECODE_BASE = 1000;

	// Exception when basic annotation syntax validation fails.
	public static final int ECODE_BASIC_VALIDATION_FAIL = ECODE_BASE + 1;

	// Exception when a CU can not be parsed.
	public static final int ECODE_COULD_NOT_PARSE = ECODE_BASE + 2;

	public AnnotationProcessor() {
		super();
	}

	public AnnotationProcessor(AnnotationWrapper wrapper) {
		this.wrapper = wrapper;
	}

	private void commonBuildInit() {
		// Nothing done now, but need to be called in two places
		// where initialization tasks will be per-formed.
	}

	// A full or incremental build.
	protected IProject[] build(int kind, Map args, IProgressMonitor monitor) throws CoreException {
		// Don't do anything for projects that are not migrated.
		if (!WorkspaceMigrationEngine.instance().isMigratedProject(getProject())) {
			return null;
		}

		// Reset per builder run, so a depth left over from an earlier run cannot make the outer
		// pass look secondary.
		depth = -1;
		isBuilding = true;
		try {
			doBuild(getProject(), kind, monitor);
		} finally {
			// Once cleared, isProcessingProject compares against currentProject instead of
			// getProject(), as it does for API-driven runs.
			isBuilding = false;
		}
		return null;
	}

	protected IProject[] doBuild(IProject project, int kind, IProgressMonitor monitor) throws CoreException {
		commonBuildInit();
		// required so the handlers know what a "current" project is.
		// can not rely on getProject().
		currentProject = project;
		processBuildDelta(kind);
		// BEWARE HERE: processDeferredResources may cause deferred resource
		// processing which may call fireBeginBuild. If fireBeginBuild is
		// called by processDeferredResources then fireEndBuild MUST be called.
		// The beginBuildFired field linked to the depth is employed to ensure
		// that fireEndBuild is called after begin. Depth should not change if
		// begin was not
		// fired (usually).
		int depthPriorToProcessing = depth;
		try {
			// Deletes run before changed files. This lets a rename be handled once the whole delta
			// has been visited and both sides of the move are known.
			processDeferredDeletes();
			processDeferredResources();
		} finally {
			if (depthPriorToProcessing != depth) { // begin was fired.
				fireEndBuild();
			}
		}
		return null;
	}

	private void processBuildDelta(int kind) throws CoreException {
		switch (kind) {
		case FULL_BUILD:
			// A full build visits the whole project.
			currentProject.accept(this, IResource.NONE);
			break;
		default:
			IResourceDelta delta = getDelta(currentProject);
			if (delta == null) {
				// Without a delta, this falls back to visiting the whole project, as a full build
				// does.
				currentProject.accept(this, IResource.NONE);
			} else {
				delta.accept(this);
			}
			break;
		}
	}

	private void processDeferredResources() {
		if (deferredProcessing.isEmpty())
			return;
		try {
			Iterator iter = deferredProcessing.iterator();
			while (iter.hasNext()) {
				IResource res = (IResource) iter.next();
				doIt(res);
			}
		} finally {
			// Cleared even when a doIt call throws, so entries not yet reached are dropped rather
			// than carried into the next build.
			deferredProcessing.clear();
		}
	}

	protected void clean(IProgressMonitor monitor) throws CoreException {
		currentProject = getProject();
		// Nothing to clean for a missing or inaccessible project.
		if (currentProject == null || !currentProject.isAccessible())
			return;
		deleteDerivedGenFiles();
		// Annotation markers of the sources outside the generated folders go as well.
		currentProject.deleteMarkers(ANNOT_PROB_MARKER, true, IResource.DEPTH_INFINITE);
		cleanHandlers();
		TagValidator.getInstance().clean();
	}

	private void deleteDerivedGenFiles() {

		IFolder[] folders = getGeneratedSourceFolders(currentProject);
		for (int i = 0; i < folders.length; i++) {
			// The walk starts at the parent of each generated src folder, so derived files beside
			// src are removed as well.
			deleteDerivedFiles((IFolder) folders[i].getParent(), folders[i]);
		}
	}

	private void deleteDerivedFiles(IFolder folder, IFolder sourceFolder) {

		if (folder == null || !folder.isAccessible())
			return;

		IResource[] members = null;
		try {
			members = folder.members();
		} catch (CoreException e) {
			return;
		}

		for (int i = 0; i < members.length; i++) {
			IResource resource = members[i];
			switch (resource.getType()) {
			case IResource.FILE:
				deleteIfDerived((IFile) resource);
				break;
			case IResource.FOLDER:
				deleteDerivedFiles((IFolder) resource, sourceFolder);
				break;
			}
		}

		// The walk is post-order, so child folders are emptied before this check. The source
		// folder itself is kept even when empty, because a classpath entry names it.
		if (!folder.equals(sourceFolder)) {
			deleteIfEmpty(folder);
		}
	}

	private void deleteIfEmpty(IFolder folder) {
		try {
			if (folder.members().length == 0)
				folder.delete(true, null);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	private void deleteIfDerived(IFile file) {
		if (file == null || !file.isAccessible())
			return;

		if (file.isDerived()) {
			try {
				file.delete(true, null);
				// remove entry from cached structure that tracks
				// generated parts of files.
				WRDResourceUtil.removeCachedGeneratedPart(file);
			} catch (CoreException e) {
				WRDAnnotationCore.log(IStatus.ERROR,
						"Failed deleting an annotation generated file during a clean.", e); //$NON-NLS-1$
			}
		} else {
			// Must delete the problem markers.
			try {
				// Non-derived files are user sources. They keep their content and only lose
				// annotation problem markers.
				file.deleteMarkers(ANNOT_PROB_MARKER, false, IResource.DEPTH_ONE);
			} catch (CoreException e) {
				WRDAnnotationCore.log(IStatus.ERROR,
						"Failed deleting an annotation generated file during a clean.", e); //$NON-NLS-1$
			}
		}
	}

	private void cleanHandlers() {
		Iterator i = allHandlers.iterator();
		while (i.hasNext()) {
			AnnotationTagHandler handler = (AnnotationTagHandler) i.next();
			try {
				handler.clean(currentProject);
			} catch (TagProcessingException e) {
				String msg = mkHandlerExceptionMsg(handler, "Cleaning", null); //$NON-NLS-1$
				WRDAnnotationCore.log(IStatus.ERROR, msg, e);
			}
		}
	}

	public void //
	setInitializationData( //
			IConfigurationElement config, //
			String propertyName, Object data)//
			throws CoreException {
		super.setInitializationData(config, propertyName, data);
		// Handlers are loaded as soon as the platform configures the builder, before any build or
		// clean runs.
		initHandlers();
	}

	// Prepares the processor for working on the given project.
	public void initForOperation(IProject project) {
		initHandlers();
		currentProject = project;
	}

	////////////////////
	protected void setProcessorProject(IProject proj) {
		currentProject = proj;
	}

	////////////////////

	/***
	 * Initializes the handler map and the list of all handlers.
	 */
	private void initHandlers() {
		// Lazy and once per instance. Later registry changes are not picked up by this processor.
		if (handlerMap == null) {
			handlerMap = AnnotationHandlerRegistry.INSTANCE.getHandlerSets();
		}
		if (allHandlers == null) {
			allHandlers = AnnotationHandlerRegistry.INSTANCE.getAllHandlers();
		}
	}

	@Override
	public boolean visit(IResourceDelta res) throws CoreException {

		int kind = res.getKind();

		IResource resource = res.getResource();

		if (resource.getType() == IResource.FILE && shouldProcessFile((IFile) resource)) {
			// Any other kind, such as REMOVED (including a move away), goes to the deferred
			// deletes.
			if (kind == IResourceDelta.ADDED || kind == IResourceDelta.CHANGED) {
				// Process only if the cached resource was modified.
				if (WRDAnnotationController.getDefault().hasCachedResourceBeenModified(resource))
					addDeferredProcessing(resource);
				// The cache entry is dropped whether or not the file was queued, so the next
				// change is compared against a fresh state.
				WRDAnnotationController.getDefault().
					removeFromCache(resource);
			} else {
				// Remember though that files may have been renamed rather
				// than deleted. Delay deletion processing until other visits
				// are finished.
				addDeferredDelete(res);
			}
		}

		// Returning true makes the visitor descend into the children of folders and projects.
		return true;
	}

	private boolean shouldProcessFile(IFile file) {
		String ex = file.getFileExtension();
		// The extension test ignores case. The full-build proxy visitor matches a case-sensitive
		// ".java" suffix and applies no deploy-file filter.
		if (ex == null || !ex.equalsIgnoreCase("java") || smellsLikeDeployFile(file))
			return false;
		else
			return true;
	}

	private boolean smellsLikeDeployFile(IFile file) {

		String name = file.getName();
		// Files are skipped by deploy naming: "EJS..." or "_EJS..." prefixes, or a "_Stub.java"
		// suffix.
		if (name.startsWith(WAS_EJS_PREFIX) || name.startsWith(WAS_UNDERSCORE_EJS) || name.endsWith(STUB_DOT_JAVA))
			return true;
		String[] segments = file.getProjectRelativePath().segments();
		// Deal with segments = 'src' 'pkg1' 'websphere_deploy' 'filename.java'
		if (segments.length > 2 && //
				segments[segments.length - 2].equals(WAS_DEPLOY_FOLDER_NAME))
			return true;
		// Deal with segments = 'src' 'pkg1' 'pkg2' 'websphere_deploy' 'filename.java'
		if (segments.length > 3 && //
				segments[segments.length - 3].equals(WAS_DEPLOY_FOLDER_NAME))
			return true;
		return false;
	}

	private void notifyRenameOrDelete(IResourceDelta rdelta, IResource resource) {
		if (resource.getType() == IResource.FILE) {
			IFile file = (IFile) resource;
			// This call keeps the tag validator up to date.
			TagValidator.getInstance().fileRenamed(file);
			// This call keeps the annotation registry up to date.
			// Here, the main problem is to see if a rename occurred..
			if ((rdelta.getFlags() & IResourceDelta.MOVED_TO) != 0) {
				IPath dest = rdelta.getMovedToPath();
				IFile destFile = ResourcesPlugin.getWorkspace().getRoot().getFile(dest.makeAbsolute());
				if (destFile != null) {
					AnnotatedFileRegistry.getInstance().javaFileRenamed(file, destFile);
				}
			} else {
				AnnotatedFileRegistry.getInstance().javaFileDeleted(file);
			}
		}
	}

	private void addDeferredDelete(IResourceDelta delta) {
		if (deferredDeletes == null)
			deferredDeletes = new ArrayList();
		deferredDeletes.add(delta);
	}

	////////////////
	// IResourceProxyVisitor interface.
	////////////////

	// Probably treated entirely as "Added".
	public boolean visit(IResourceProxy proxy) {
		// Every Java file in the project is queued, and processing happens later in
		// processDeferredResources.
		if (proxy.getName().endsWith(".java")) { //$NON-NLS-1$
			IResource resource = proxy.requestResource();
			addDeferredProcessing(resource);
		}
		return true;
	}

	private static String kindString(int k) {
		switch (k) {
		case IClasspathEntry.CPE_CONTAINER:
			return "CONTAINER"; //$NON-NLS-1$
		case IClasspathEntry.CPE_LIBRARY:
			return "LIBRARY"; //$NON-NLS-1$
		case IClasspathEntry.CPE_PROJECT:
			return "PROJECT"; //$NON-NLS-1$
		case IClasspathEntry.CPE_SOURCE:
			return "SOURCE"; //$NON-NLS-1$
		case IClasspathEntry.CPE_VARIABLE:
			return "VAR"; //$NON-NLS-1$
		}
		return "HUH"; //$NON-NLS-1$
	}

	// classpath debugging.
	public static void debugInfo(IProject p) {
		IJavaProject jp = JavaCore.create(p);
		if (jp == null) {
			System.err.println("ADEBUG: Could not create java project for " + p.getName()); //$NON-NLS-1$
			return;
		}
		try {
			IClasspathEntry[] cpes = jp.getResolvedClasspath(false);
			StringBuffer buf = new StringBuffer(512);
			for (int i = 0; i < cpes.length; i++) {
				IClasspathEntry cpe = cpes[i];
				buf.append(kindString(cpe.getEntryKind()));
				buf.append('[');
				buf.append(cpe.getPath());
				buf.append("]:"); //$NON-NLS-1$
			}
			buf.deleteCharAt(buf.length() - 1);
			System.err.println("ADEBUG: dinf: " + buf.toString()); //$NON-NLS-1$
		} catch (JavaModelException ex) {
			System.err.println("ADEBUG: Resolve Exception"); //$NON-NLS-1$
			ex.printStackTrace();
		}
	}

	private IStatus callHandlers(IResource res, IStatus currentStatus, AnnotationASTVisitor visitor,
			boolean hasAnnotations, DisabledTagSets dts) {
		IStatus retval = currentStatus;
		Iterator i = allHandlers.iterator();
		while (i.hasNext()) {
			AnnotationTagHandler handler = (AnnotationTagHandler) i.next();
			if (ignoreThisBuild.contains(handler))
				continue;
			if (isAnyHandlerTagsetDisabled(handler, dts))
				continue;

			// Begin, process tags, end resource in a single try block.
			try {
				// Notify about the resource, then its tags, if any.
				handler.beginResource(res);
				if (hasAnnotations) {
					processTypes(handler, res, visitor.getTagRegistry());
					processFields(handler, res, visitor.getTagRegistry());
					processMethods(handler, res, visitor.getTagRegistry());
					curTag = null;
				}
				handler.endResource(res);
			} catch (Exception ex) {
				String msg = mkHandlerExceptionMsg(handler, "Processing", res); //$NON-NLS-1$
				// A failing handler is excluded for the rest of the build. Only the first failure
				// becomes the returned status, because later errors see a non-OK retval.
				ignoreThisBuild.add(handler);
				WRDAnnotationCore.log(IStatus.ERROR, msg, ex);
				if (retval == Status.OK_STATUS) {
					retval = new Status(IStatus.ERROR, "com.ibm.zcc.ws.rapiddeploy.annotations.core", 0, msg, ex); //$NON-NLS-1$
				}
			}
		}
		return retval;
	}

	private boolean isAnyHandlerTagsetDisabled(AnnotationTagHandler handler, DisabledTagSets dts) {

		// dts is never null here, because doIt returns before reaching the handlers when it is
		// null.
		if (dts.allTagsAreDisabled())
			return true;
		if (dts.noTagsAreDisabled())
			return false;

		// Is any tagset handled by the handler disabled?
		Map handlerTagSetMap = AnnotationHandlerRegistry.INSTANCE.getHandlerSets();
		Collection handlerTagSets = (Collection) handlerTagSetMap.get(handler);
		// A handler with no registered tag sets counts as disabled, but only when some (not all)
		// tag sets are disabled. When none are disabled it always runs.
		if (handlerTagSets == null) {
			return true;
		}

		Iterator it = handlerTagSets.iterator();
		while (it.hasNext()) {
			String tagset = (String) it.next();
			if (dts.isDisabled(tagset))
				return true;
		}

		return false;
	}

	private String mkHandlerExceptionMsg(AnnotationTagHandler handler, //
			String stage, // for individual methods
			IResource resource) { // may be null.
		StringBuffer b = new StringBuffer();
		b.append(IWRDResources.getString("AnnotationProcessor.Handler_Excn.1")); //$NON-NLS-1$
		b.append(stage).append(") '"); //$NON-NLS-1$
		b.append(handler.getClass().toString());
		if (resource != null) {
			b.append(IWRDResources.getString("AnnotationProcessor.Handler_Excn.2")); //$NON-NLS-1$
			b.append(resource.getLocation());
		}
		return b.toString();
	}

	public IStatus doIt(IResource res) {
		if (res.getType() != IResource.FILE) {
			return Status.OK_STATUS;
		}

		curSource = (IFile) res;
		curTag = null;

		// Fired before any early return, so handlers get beginBuild even when this file is later
		// skipped.
		fireBeginBuild();

		AnnotatedFileRegistry reg = AnnotatedFileRegistry.getInstance();

		// Has the file been annotated before?
		boolean hadAnnotations = reg.fileIsAnnotated(curSource);

		IJavaElement element = JavaCore.create(curSource);
		IStatus retval = Status.OK_STATUS;

		// Files that JavaCore does not map to a compilation unit, for example outside a source
		// folder, are skipped with OK.
		if (!(element instanceof ICompilationUnit))
			return retval;

		ICompilationUnit icu = (ICompilationUnit) element;
		// Remove all outstanding like-named markers right now.

		ResourceErrorAccumulator.removeAllAccumulatedProblemMarkers(curSource, ANNOT_PROB_MARKER);

		// Disabled tag sets are only read for accessible files.
		DisabledTagSets dts = curSource.isAccessible() ? WRDJavaFileUtil.INST.disabledFor(icu) : null;
		// An inaccessible file has no DisabledTagSets and is treated as fully disabled.
		boolean enabled = dts == null ? false : !dts.allTagsAreDisabled();

		if (!enabled)
			return retval;

		// Bindings must be set before each createAST, because the parser resets its settings after
		// every parse.
		jParser.setResolveBindings(true);
		jParser.setSource(icu);
		jParser.setKind(ASTParser.K_COMPILATION_UNIT);
		ASTNode cunode = jParser.createAST(null);
		if (cunode == null || cunode.getNodeType() != ASTNode.COMPILATION_UNIT) {
			String errMsg = IWRDResources.getString("AnnotationProcessor.Can_Not_Parse_CU") + res.getLocation(); //$NON-NLS-1$
			WRDAnnotationCore.log(IStatus.WARNING, errMsg, null);
			return new Status(IStatus.ERROR, "com.ibm.zcc.ws.rapiddeploy.annotations.core", ECODE_COULD_NOT_PARSE, errMsg, null); //$NON-NLS-1$
		}
		CompilationUnit cu = (CompilationUnit) cunode;
		// A malformed unit gets a warning and no handler calls. This means generated parts are
		// neither updated nor removed for that save.
		if ((cu.getFlags() & ASTNode.MALFORMED) != 0) {
			return new Status(//
					IStatus.WARNING, // status.
					"com.ibm.zcc.ws.rapiddeploy.annotations.core", // source plugin id. //$NON-NLS-1$
					ECODE_COULD_NOT_PARSE, // return code.
					IWRDResources.getString("AnnotationProcessor.CU_No_Parse_Warning") // msg prefix.
							+ res.getName() // msg middle
							+ IWRDResources.getString("AnnotationProcessor.No_Parse_Warning.2"),
					null);
		}

		AnnotationASTVisitor visitor = new AnnotationASTVisitor(curSource, icu, dts);

		try {
			cu.accept(visitor);

			// Were any annotations found?
			boolean hasAnnotations = visitor.encounteredAnnotations();

			// Tell the flat file registry what happened.
			reg = AnnotatedFileRegistry.getInstance();
			if (hasAnnotations) {
				reg.annotatedFileEncountered(curSource, visitor.tagsetsEncountered(), dts);
				ResourceTagRegistry rtr = visitor.getTagRegistry();
				// Recorded before validation, so problem markers for this registry are still
				// reported in doFireEndBuild even when validation fails.
				tagsProcessed.add(rtr);
				// Tag validator is used to check for valid values provided in
				// annotations. It needs to do it's own visiting, so tell it.
				TagValidator.getInstance().validationBegin(curSource);
				// Validate.
				try {
					// On failed validation, handlers are not called for this file. The finally
					// block still ends validation and disposes the visitor.
					if (!TagValidator.getInstance().validate(rtr)) {
						return new Status(//
								IStatus.WARNING, // severity
								"com.ibm.zcc.ws.rapiddeploy.annotations.core", // source plugin //$NON-NLS-1$
								ECODE_BASIC_VALIDATION_FAIL, // Result Code
								IWRDResources.getString("AnnotationProcessor.Tag_Validation_Problem") // message
										+ curSource.getLocation(), // full msg
								null);
					}
				} finally {
					TagValidator.getInstance().validationEnd(curSource);
				}
			} else {
				reg.unannotatedFileEncountered(curSource);
				// Force the handlers, to see if any of them need to remove a
				// pre-existing parts that might be a result of annotations
				// having
				// been removed. Java files without annotations that
				// never had them should not have parts generated.
				if (!hadAnnotations) {
					return Status.OK_STATUS; // return early.
				}
			}

			// Depending on the class of handler, call it, or not.
			retval = callHandlers(res, retval, visitor, hasAnnotations, dts);
		} finally {
			visitor.dispose();
		}

		return retval;
	}

	/**
	 * Strips the first source folder that contains the resource. For example, /P/src/a/B.java with
	 * source entry /P/src gives a/B.java. With no match, the project-relative path is used.
	 */
	protected IPath getPathForResource(IJavaProject jp, IResource res) {
		try {
			IPath relPath = res.getFullPath();
			IClasspathEntry[] cp = jp.getResolvedClasspath(false);
			for (int i = 0; i < cp.length; i++) {
				if (cp[i].getEntryKind() == IClasspathEntry.CPE_SOURCE) {
					IPath srcPath = cp[i].getPath();
					if (srcPath.isPrefixOf(relPath)) {
						return relPath.removeFirstSegments(srcPath.segmentCount());
					}
				}
			}
		} catch (JavaModelException e) {
			e.printStackTrace();
		}
		return res.getProjectRelativePath();
	}

	protected void processTypes(AnnotationTagHandler handler, IResource res, ResourceTagRegistry registry) {
		// Process the Type tags.
		Iterator i = registry.getTypes().iterator();
		TypeTagData td;
		while (i.hasNext()) {
			td = (TypeTagData) i.next();
			curTag = td;
			try {
				fireTypeHandler(handler, res, td);
			} catch (Exception ex) {
				ignoreThisBuild.add(handler);
				WRDAnnotationCore.log(IStatus.ERROR, mkHandlerExceptionMsg(handler, "processTypes", res), ex); //$NON-NLS-1$
				// Unlike fields and methods, the type loop stops the file at the first escaping
				// exception.
				return; // Done with this file somehow mangled.
			}
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////
	// Begin and end processing logic is complicated by the handling of build
	// initiated
	// by jobs. Essentially jobs can be triggered from within midst of a
	// non-transacted
	// build, and this is generally handled using "rules" that require
	// serialization of operations among the various jobs, and among the
	// non-transacted build.
	//
	// In the annotation build context it is important that a Job be performed
	// AFTER the a given build is complete. So here, the operative assumption is
	// that a paused build can be resumed. However, when the build is resumed a
	// new job may be discovered, and the end of a build associated with that job
	// may occur before the first operation discovered during resumption is
	// returned.
	// The result is a potential ending of a nested build and a beginning
	// followed by zero or more
	// resource visits, followed by an end call (WRONG).
	//
	// The key is to not have begin/end fired that are not matched to the same
	// Java nature project.

	protected final void fireBeginBuild() {

		// Nested begins are ignored while a build is open, so handlers see exactly one beginBuild
		// per matched end.
		if (beginBuildFired)
			return;

		depth++;

		// This logic needs to be untangled when it is determined how
		// to deal with nested building.
		try {
			doFireBeginBuild();
		} finally {
			// Set in finally so that a begin which threw still counts as fired. The following
			// fireEndBuild then pairs with it.
			beginBuildFired = true;
		}
	}

	protected void doFireBeginBuild() {

		commonBuildInit();

		tagsProcessed.clear();
		Iterator i = allHandlers.iterator();
		while (i.hasNext()) {
			AnnotationTagHandler handler = (AnnotationTagHandler) i.next();
			try {
				// Every handler gets beginBuild, even ones excluded earlier, and any that fail are
				// excluded until the end of the build.
				handler.beginBuild(this, currentProject);
			} catch (Exception e) {
				WRDAnnotationCore.log(IStatus.ERROR, //
						mkHandlerExceptionMsg(handler, "beginBuild", currentProject), //$NON-NLS-1$
						e);
				ignoreThisBuild.add(handler);
			}
		}
	}

	protected final void fireEndBuild() {
		try {
			if (beginBuildFired) {
				try {
					doFireEndBuild();
				} finally {
					beginBuildFired = false;
				}
			}

			// Runs even if no begin was fired. Generated files are handed on only for
			// currentProject; entries for other projects stay queued.
			processFiles(getFilesToBeProcessed(currentProject), getFilesToBeDeleted(), false /* markDirty */);
			ignoreThisBuild.clear();
		} finally {
			// Decrements unconditionally, so every call must pair with a depth increment made by
			// fireBeginBuild.
			depth--; // reduce regardless of error.
			tagsProcessed.clear();
		}
	}

	private IFile[] getFilesToBeDeleted() {
		IFile[] files = null;
		// Returns null when nothing is pending. Otherwise it takes a snapshot and empties the set,
		// so each file is handed over once.
		if (filesToBeDeleted != null && !filesToBeDeleted.isEmpty()) {
			files = new IFile[filesToBeDeleted.size()];
			filesToBeDeleted.toArray(files);
			filesToBeDeleted.clear();
		}
		return files;
	}

	private Collection getFilesToBeProcessed(IProject project) {
		// Removing the entry detaches the batch, so files queued for this project during
		// processing start a new batch.
		Collection files = (Collection) filesToBeProcessed.remove(project);
		if (files == null) {
			files = Collections.EMPTY_LIST;
		}
		return files;
	}

	private void processDeferredDeletes() {
		if (deferredDeletes == null || deferredDeletes.isEmpty())
			return;
		// Handlers get beginBuild before any delete notification.
		fireBeginBuild();
		IResourceDelta delta;
		IFile file;
		try {
			for (int i = 0; i < deferredDeletes.size(); i++) {
				delta = (IResourceDelta) deferredDeletes.get(i);
				file = (IFile) delta.getResource();
				// Handler cleanup must come before the registry is notified. It looks up handlers
				// by the tag sets still recorded for the deleted file.
				processDeleted(file);
				notifyRenameOrDelete(delta, file);
			}
		} finally {
			deferredDeletes.clear();
		}
	}

	/**
	 * Cause post delete processing scheduled by direct delete of resources as
	 * opposed to removal that can be noticed by the builder.
	 */
	protected void doDeletePostProcessing(IFile file) {
		// Handles deletes made directly through the API, which the builder does not see as deltas.
		fireBeginBuild();
		if (file.exists()) {
			deleteFile(file);
		}
		removeGeneratedParts(file);

		processDeletedForAnnotated(file);
		// remove entry from cached structure that tracks
		// generated parts of files.
		WRDResourceUtil.removeCachedGeneratedPart(file);
	}

	private void processDeleted(IFile file) {
		// Generated parts are removed only for an annotated source that was not itself a generated
		// part. A deleted generated part instead makes its source regenerate.
		boolean shouldRemoveGenerated = processDeletedForAnnotated(file);
		shouldRemoveGenerated &= !processDeletedForGeneratedPart(file);
		if (shouldRemoveGenerated)
			removeGeneratedParts(file);
	}

	private void removeGeneratedParts(IResource resource) {

		// Children go first. Annotated generated files are queued for the wrapper so their own
		// outputs are handled there. The rest are stripped recursively before this resource's
		// mapping is dropped.
		IResource[] genParts = WRDResourceHelper.getGeneratedParts(resource);
		if (genParts != null) {
			for (int i = 0; i < genParts.length; i++) {
				// recurse.
				if (genParts[i].getType() == IResource.FILE) {
					if (AnnotatedFileRegistry.getInstance().fileIsAnnotated((IFile) genParts[i])) {
						cacheDeletedFileToBeProcessed((IFile) genParts[i]);
					} else {
						removeGeneratedParts(genParts[i]);
					}
				} else {
					removeGeneratedParts(genParts[i]);
				}
			}
		}
		doRemovedGeneratedParts(resource);
	}

	private void doRemovedGeneratedParts(IResource resource) {

		WRDDerivedNode dNode = WRDResourceRegistry.getDerivedNode(resource);
		if (dNode == null)
			return;
		// The registry entry is dropped only once the adapter has removed its parts and holds no
		// mappings.
		if (dNode.getAdapter().removeGeneratedParts()) {
			if (!dNode.getAdapter().hasAnyMappings())
				WRDResourceRegistry.removeResource(resource);
		}
	}

	private boolean processDeletedForAnnotated(IFile file) {
		Collection tagsets = AnnotatedFileRegistry.getInstance().getTagsets(file);
		// A file with recorded tag sets gets an empty begin/end pass from the matching handlers,
		// so they discard what they generated for it.
		if (!tagsets.isEmpty()) {
			callNecessaryHandlersForDeletedAnnotatedFile(file, tagsets);
			return true;
		}
		return false;
	}

	private void callNecessaryHandlersForDeletedAnnotatedFile(IFile file, Collection tagsets) {
		Iterator i = allHandlers.iterator();
		Map handlerTagSetMap = AnnotationHandlerRegistry.INSTANCE.getHandlerSets();

		while (i.hasNext()) {
			AnnotationTagHandler handler = (AnnotationTagHandler) i.next();
			if (ignoreThisBuild.contains(handler))
				continue;

			Collection handlerTagSets = (Collection) handlerTagSetMap.get(handler);
			if (handlerTagSets != null && containsAny(handlerTagSets, tagsets)) {
				try {
					handler.beginResource(file);
					handler.endResource(file);
				} catch (Throwable ex) {
					String msg = mkHandlerExceptionMsg(handler, "Processing deleted", file); //$NON-NLS-1$
					ignoreThisBuild.add(handler);
					WRDAnnotationCore.log(IStatus.ERROR, msg, ex);
				}
			}
		}
	}

	private boolean containsAny(Collection handlerTagSets, Collection tagsets) {
		Iterator iter = tagsets.iterator();
		while (iter.hasNext()) {
			// An empty tagsets collection never matches, so no handler is called.
			if (handlerTagSets.contains(iter.next()))
				return true;
		}
		return false;
	}

	private boolean processDeletedForGeneratedPart(IFile file) {
		IResource genRoot = WRDResourceUtil.getParentResourceFromRoot(file);
		// genRoot is the source this file was generated from. While it still exists, its handlers
		// are told and it is queued to regenerate the deleted part.
		if (genRoot != null && genRoot.exists()) {
			callNecessaryHandlersForDeletedGenTarget(genRoot, file);
			// Remove the mapping entry for this generated part.
			WRDResourceUtil.removeCachedGeneratedPart(file);
			cacheParentRegenFileForProcessing(genRoot);
			return true;
		}
		return false;
	}

	private void callNecessaryHandlersForDeletedGenTarget(IResource genRoot, IFile generatedFile) {

		Collection tagsets = AnnotatedFileRegistry.getInstance().getTagsets((IFile) genRoot);
		Iterator i = allHandlers.iterator();
		Map handlerTagSetMap = AnnotationHandlerRegistry.INSTANCE.getHandlerSets();

		while (i.hasNext()) {
			AnnotationTagHandler handler = (AnnotationTagHandler) i.next();
			if (ignoreThisBuild.contains(handler))
				continue;

			Collection handlerTagSets = (Collection) handlerTagSetMap.get(handler);
			if (handlerTagSets != null && containsAny(handlerTagSets, tagsets)) {
				try {
					// Failures here are logged but, unlike other stages, do not exclude the
					// handler.
					handler.generatedResourceDeleted(generatedFile, genRoot);
				} catch (Throwable ex) {
					String msg = mkHandlerExceptionMsg(handler, "Handle parent regeneration.", genRoot); //$NON-NLS-1$
					WRDAnnotationCore.log(IStatus.ERROR, msg, ex);
				}
			}
		}
	}

	protected void doFireEndBuild() {
		// Cleared first, so generateResource without an explicit source file is rejected from
		// within endBuild.
		curSource = null;
		Iterator i = allHandlers.iterator();
		while (i.hasNext()) {
			AnnotationTagHandler handler = (AnnotationTagHandler) i.next();
			if (ignoreThisBuild.contains(handler))
				continue;
			try {
				handler.endBuild(currentProject);
				// Still here?
				writeAllHeldResources(currentProject);
			} catch (Exception ex) {
				WRDAnnotationCore.log(IStatus.ERROR, //
						mkHandlerExceptionMsg(handler, "endBuild", currentProject), //$NON-NLS-1$
						ex);
			}
		}

		// Writes output that is still held when an endBuild threw, or when every handler was
		// excluded.
		writeAllHeldResources(currentProject);

		// Validate the processed tag registries and report their problems.
		i = tagsProcessed.iterator();
		// Validation runs only after all output is written.
		while (i.hasNext()) {
			ResourceTagRegistry rtr = (ResourceTagRegistry) i.next();
			rtr.validateAndReportErrors(ANNOT_PROB_MARKER);
		}

	}

	private void processFiles(Collection generatedFiles, IFile[] deletedFiles, boolean markDirty) {
		IFile[] genResources = null;

		if (generatedFiles != null && !generatedFiles.isEmpty()) {
			// something to do?
			genResources = new IFile[generatedFiles.size()];
			generatedFiles.toArray(genResources);
			generatedFiles.clear();
		}

		// The wrapper is called only when there are generated or deleted files.
		if (genResources != null || deletedFiles != null && deletedFiles.length > 0) {
			if (wrapper == null) // Lazy off till it is needed.
				wrapper = new AnnotationWrapper(this);
			try {
				wrapper.doExecute(genResources, deletedFiles);
			} catch (CoreException e) {
				WRDAnnotationCore.log(IStatus.ERROR, //
						IWRDResources.getString("AnnotationProcessor.Problem_Processing_Generated_Files"), e); //$NON-NLS-1$
			}
			if (markDirty) {
				markResourcesDirty(genResources);
			}
		}
	}

	private void markResourcesDirty(IFile[] resources) {
		for (int i = 0; i < resources.length; i++) {
			IFile file = resources[i];
			try {
				file.touch(null);
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
	}

	protected void fireTypeHandler(AnnotationTagHandler handler, IResource res, TypeTagData td) {
		String tagName = td.getName();
		String tagSetName = td.getTagSet();
		// If the underlying tag data is an implementation replace,
		// with the implementation before making use of the tag.
		// That way only the handler needs to declare the tags it wants,
		// not both source tags and the actual class implementations.
		Set handlerCovers = (Set) handlerMap.get(handler);
		if (handlerCovers != null && handlerCovers.contains(tagSetName)) {
			if (AnnotationTagRegistry.isTypeTag(tagName)) {
				TypeTagData std = TagDataImplRegistry.INSTANCE.specializeType(td, handler);
				try {
					handler.handleTag(std, res);
				} catch (Exception ex) {
					ignoreThisBuild.add(handler);
					WRDAnnotationCore.log(//
							IStatus.ERROR, //
							mkHandlerExceptionMsg(handler, "typeHandler", res), ex); //$NON-NLS-1$
				}
			}
		}
	}

	protected void processFields(AnnotationTagHandler handler, IResource res, ResourceTagRegistry registry) {
		// Process the Field tags.
		// curSource is the resource.
		Iterator i = registry.getFields().iterator();
		FieldTagData fd;
		while (i.hasNext()) {
			fd = (FieldTagData) i.next();
			curTag = fd;
			fireFieldHandler(handler, res, fd);
		}
	}

	protected void fireFieldHandler(AnnotationTagHandler handler, IResource res, FieldTagData fd) {
		String tagName = fd.getName();
		String tagSetName = fd.getTagSet();
		// If the underlying tag data is an implementation replace,
		// with the implementation before making use of the tag.
		// That way only the handler needs to declare the tags it wants,
		// not both source tags and the actual class implementations.
		Set handlerCovers = (Set) handlerMap.get(handler);
		if (handlerCovers != null && handlerCovers.contains(tagSetName)) {
			if (AnnotationTagRegistry.isFieldTag(tagName)) {
				FieldTagData sfd = TagDataImplRegistry.INSTANCE.specializeField(fd, handler);
				try {
					handler.handleTag(sfd, res);
				} catch (Exception ex) {
					ignoreThisBuild.add(handler);
					WRDAnnotationCore.log(//
							IStatus.ERROR, //
							mkHandlerExceptionMsg(handler, "fieldHandler", res), ex); //$NON-NLS-1$
				}
			}
		}
	}

	protected void processMethods(AnnotationTagHandler handler, IResource res, ResourceTagRegistry registry) {
		// Process the Method tags.
		// curSource is the resource.
		Iterator i = registry.getMethods().iterator();
		MethodTagData md;
		while (i.hasNext()) {
			md = (MethodTagData) i.next();
			curTag = md;
			fireMethodHandler(handler, res, md);
		}
	}

	protected void fireMethodHandler(AnnotationTagHandler handler, IResource res, MethodTagData md) {
		String tagName = md.getName();
		String tagSetName = md.getTagSet();
		// If the underlying tag data is an implementation replace,
		// with the implementation before making use of the tag.
		// That way only the handler needs to declare the tags it wants,
		// not both source tags and the actual class implementations.
		Set handlerCovers = (Set) handlerMap.get(handler);
		if (handlerCovers != null && handlerCovers.contains(tagSetName)) {
			if (AnnotationTagRegistry.isMethodTag(tagName)) {
				MethodTagData smd = TagDataImplRegistry.INSTANCE.specializeMethod(md, handler);
				try {
					handler.handleTag(smd, res);
				} catch (Exception ex) {
					ignoreThisBuild.add(handler);
					WRDAnnotationCore.log(//
							IStatus.ERROR, //
							mkHandlerExceptionMsg(handler, "methodHandler", res), ex); //$NON-NLS-1$
				}
			}
		}
	}

	////////////////////////////////////////////////////////////////////
	// IAnnotationProcessor interface methods.
	////////////////////////////////////////////////////////////////////

	public void generateResource(IResourceHolder heldResource) {
		// curSource is set only while doIt is processing a file. Outside that, the resource has no
		// source and is logged, not held.
		if (curSource != null) {
			// Part of API: If resource holder does not know the tag set
			// do some musical tagset chairs. The current default is to set
			// the tagset to the tagset in which the call is made.
			// Remember not to prohibit a setting of a role of null for
			// this property. If null is checked for, this code will
			// not work. If the tagset is known, this code does no damage.
			if (heldResource.getParentTagSet() == null && curTag != null) {
				heldResource.setParentTagSet(curTag.getTagSet());
			}
			heldResources.add(new InternHeldResource(curSource, heldResource));
		} else {
			WRDAnnotationCore.log(IStatus.ERROR, IWRDResources.getString("AnnotationProcessor.EndOfBuild_Illegal_State"), new Exception()); //$NON-NLS-1$
		}
	}

	///////////////////////////////////

	public void generateResource(IResourceHolder heldResource, IFile sourceFile) {
		// Needs no current source, so this form works from endBuild as well.
		if (sourceFile != null) {
			heldResources.add(new InternHeldResource(sourceFile, heldResource));
		} else {
			WRDAnnotationCore.log(IStatus.ERROR, IWRDResources.getString("AnnotationProcessor.Null_Source_File"), new Exception()); //$NON-NLS-1$
		}
	}

	///////////////////////////////////

	public void deleteResource(IResourceHolder heldResource) {
		deleteResource(heldResource, curSource);
	}

	///////////////////////////////////

	public void deleteResource(IResourceHolder heldResource, IResource sourceResource) {
		IFile file = heldResource.getDestinationFile();
		if (file != null && file.exists()) {
			deleteResource(file);
		}
	}

	private void deleteResource(IFile file) {
		// resource referenced by an annotation? Process further.
		if (AnnotatedFileRegistry.getInstance().fileIsAnnotated(file)) {
			cacheDeletedFileToBeProcessed(file);
		} else { // just delete it.
			deleteFile(file);
			// remove generated part from cached generated part
			// structure.
			WRDResourceUtil.removeCachedGeneratedPart(file);
		}
	}

	private void cacheDeletedFileToBeProcessed(IFile file) {

		if (file != null && filesToBeDeleted == null) {
			filesToBeDeleted = new HashSet();
		}
		filesToBeDeleted.add(file);
	}

	private void deleteFile(IFile file) {
		try {
			file.delete(true /* force */, true /* keepHistory */, null);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	///////////////////////////////////

	public IFolder getGeneratedFolder(IProject proj) {
		return proj.getFolder("gen");
	}

	private IFolder[] getGeneratedSourceFolders(IProject proj) {
		IJavaProject jp = JavaCore.create(proj);
		List folders = new ArrayList();

		try {
			IClasspathEntry[] cpEntries = jp.getRawClasspath();

			for (int i = 0; i < cpEntries.length; i++) {
				IClasspathEntry entry = cpEntries[i];
				if (entry.getEntryKind() == IClasspathEntry.CPE_SOURCE) {
					// Raw source entries start with the project segment. For example, /P/gen/src
					// becomes gen/src. Only a derived src directly under a derived gen qualifies.
					if (entry.getPath().segmentCount() > 1) {
						IFolder folder = proj.getFolder(entry.getPath().removeFirstSegments(1));
						if (folder.isDerived() && folder.getName().equals("src") && folder.getParent().isDerived()
								&& folder.getParent().getName().equals("gen"))
							folders.add(folder);
					}
				}
			}
		} catch (JavaModelException e) {
			e.printStackTrace();
		}

		return (IFolder[]) folders.toArray(new IFolder[folders.size()]);
	}

	///////////////////////////////////

	private void writeAllHeldResources(IProject proj) {
		if (heldResources.isEmpty())
			return;

		Iterator i = heldResources.iterator();
		while (i.hasNext()) {
			InternHeldResource irh = (InternHeldResource) i.next();
			IFile destFile = irh.heldResource.getDestinationFile();
			boolean needsDerived = false;
			if (destFile != null) {
				// Checked before externalize creates the file. Only files this call creates are
				// marked derived, so an existing file at that path keeps its flag.
				needsDerived = !destFile.exists();
				if (wrapper != null) {
					wrapper.addGeneratedResource(destFile);
				}
				try {
					irh.heldResource.externalize();
				} catch (Exception e) {
					e.printStackTrace();
					continue;
				}
				if (needsDerived) {
					try {
						destFile.setDerived(true);
						IContainer parent = destFile.getParent();
						// Ancestors are marked up to the first one already derived.
						while (parent != null && !parent.isDerived()) {
							parent.setDerived(true);
							parent = parent.getParent();
						}
					} catch (CoreException e) {
						e.printStackTrace();
					}
				}
				// File generation and file-file linking must occur before
				// any
				// processing that may be called on the source file, as such
				// processing, e.g. start of a deferred file process might find
				// generated files.
				WRDResourceUtil.linkGeneratedPart(irh.sourceFile, destFile);
				cacheGeneratedFileForProcessing(destFile, irh.heldResource);
			}
		}
		heldResources.clear();
	}

	private void cacheGeneratedFileForProcessing(IFile file, IResourceHolder holder) {

		// filter on java for now. Eventually filter on holder that has
		// annotations.
		if ("java".equals(file.getFileExtension())) { //$NON-NLS-1$
			IProject fileProject = file.getProject();
			// Assumes every holder of a .java destination is an IJavaResourceHolder.
			IJavaResourceHolder jholder = (IJavaResourceHolder) holder;

			if (isProcessingProject(fileProject) && //
					jholder.hasAnnotations()) {
				// Only annotated Java output for the project being processed is queued; it is run
				// through the wrapper at fireEndBuild.
				cacheFileToBeProcessed(file);
			}
		}
	}

	private void cacheFileToBeProcessed(IFile file) {
		IProject project = file.getProject();
		Collection files = (Collection) filesToBeProcessed.get(project);
		if (files == null) {
			files = new HashSet();
			filesToBeProcessed.put(project, files);
		}
		files.add(file);
	}

	private boolean isProcessingProject(IProject fileProject) {
		IProject testProject = isBuilding ? getProject() // < builder
				: currentProject; // < something run at desk and started by API.
		// Projects are compared by identity.
		if (fileProject == testProject)
			return true;
		return false;
	}

	private void cacheParentRegenFileForProcessing(IResource file) {

		if ("java".equals(file.getFileExtension())) { //$NON-NLS-1$
			IProject fileProject = file.getProject();
			// Case 1: build of current project => direct processing
			if (currentProject.equals(fileProject)) {
				addDeferredProcessing(file);
			}
			// Case 2: is processing project => cache for processing
			else if (isProcessingProject(fileProject)) {
				cacheFileToBeProcessed((IFile) file);
			}
			// Case 3: other project => touch
			else {
				try {
					file.touch(null); // When a file is deleted having a
					// deferred file being regenerated, mark that
					// regenerated file dirty.
				} catch (CoreException e) {
					// skip it.
				}
			}
		}
	}

	/**
	 * Pairs each held resource with the source that was current when it was generated, so linking
	 * does not depend on curSource at write time.
	 */
	private class InternHeldResource {
		public IFile sourceFile;
		public IResourceHolder heldResource;

		public InternHeldResource(IFile src, IResourceHolder rh) {
			sourceFile = src;
			heldResource = rh;
		}
	}

	public Set getFilesAnnotatedWith(String tagsetName) {
		return AnnotatedFileRegistry.getInstance().filesAnnotatedWithTagSet(tagsetName);
	}

	public boolean isFileAnnotated(IFile javaSourceFile) {
		return AnnotatedFileRegistry.getInstance().fileIsAnnotated(javaSourceFile);
	}

	public Set allAnnotatedFiles() {
		return AnnotatedFileRegistry.getInstance().allAnnotatedFiles();
	}

	public void mapTypeTagToModel(AnnotationTagHandler ath, String tagName, Class typeTagDataSubclass) {
		TagDataImplRegistry.INSTANCE.registerType(tagName, ath, typeTagDataSubclass);
	}

	public void mapMethodTagToModel(AnnotationTagHandler ath, String tagName, Class methodTagDataSubclass) {
		TagDataImplRegistry.INSTANCE.registerMethod(tagName, ath, methodTagDataSubclass);
	}

	public void mapFieldTagToModel(AnnotationTagHandler ath, String tagName, Class fieldTagDataSubclass) {
		TagDataImplRegistry.INSTANCE.registerField(tagName, ath, fieldTagDataSubclass);
	}

	private void addDeferredProcessing(IResource res) {
		deferredProcessing.add(res);
	}

	public boolean isSecondaryProcessingPass() {
		// Depth 0 is the outer build. Higher values mean a nested begin within processing.
		if (depth > 0) {
			return true;
		}
		return false;
	}
}
