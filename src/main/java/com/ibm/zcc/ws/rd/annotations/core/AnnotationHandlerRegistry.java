/*
 * Singleton that builds the ordered list of annotation tag handlers and records which tag sets
 * each handler serves. On class load, init reads the extension point, groups handlers by tag set,
 * and sorts the tag sets so that parent tag sets come before their dependents. It then builds
 * allHandlers in that order and logs a warning when a tag set's parent was not handled earlier.
 * registerTagHandler adds handlers later: calls made while init is running are queued and replayed
 * afterwards. insert places each handler next to its parent or dependents, and handlers whose
 * parent tag set is not yet handled wait in missingParentTagSetDependents.
 */
package com.ibm.zcc.ws.rd.annotations.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jem.util.logger.proxy.Logger;
import org.eclipse.jst.common.internal.annotations.registry.AnnotationTagsetRegistry;
import org.eclipse.jst.common.internal.annotations.registry.TagsetDescriptor;

public class AnnotationHandlerRegistry {
	
	/**
	 * Built and initialized in the static block, so the extension point is read the first time
	 * this class is loaded.
	 */
	public final static AnnotationHandlerRegistry INSTANCE = new AnnotationHandlerRegistry();
	static {
		INSTANCE.init();
	}

	/**
	 * Set only while init runs; while it is set, registerTagHandler queues the call instead of
	 * touching the handler lists during the scan.
	 */
	private boolean isInitializing = false;
	private List deferredTagHandlerRegistrations;
	
	/**
	 * Everything before the last dot is the tag set: "a.b.c" gives "a.b", and a name with no dot
	 * gives the empty string.
	 */
	public static String tagSetFromTagName (String name) {
		int idx = name.lastIndexOf('.');
		if (idx != -1) {
			return name.substring(0, idx);
		} else {
			return ""; //$NON-NLS-1$
		}
	}
	
	protected AnnotationHandlerRegistry() {
	}

	/**
	 * The finally block clears the flag even if the scan throws. Queued registrations are replayed
	 * after the scan so that they are ordered against the handlers declared on the extension
	 * point.
	 */
	public synchronized boolean init() {	
		try {
			isInitializing = true;
			boolean result = doInit();
			processDeferredRegistrations();
			return result;
		} finally {
			isInitializing = false;
		}
	}
	
	private void processDeferredRegistrations() {
		if (deferredTagHandlerRegistrations == null) {
			return;
		}
		for (int i = 0; i < deferredTagHandlerRegistrations.size(); i++) {
			doRegisterTagHandler((TagHandlerRegistrationInfo)deferredTagHandlerRegistrations.get(i));
		}
	}
	
	/**
	 * Returns false only when the extension point is absent; a handler that fails to load is
	 * logged and skipped, and init still returns true.
	 */
	private boolean doInit() {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IExtensionPoint xp = registry.getExtensionPoint("com.ibm.zcc.ws.rapiddeploy.annotations.core", "annotation-taghandler");  //$NON-NLS-1$//$NON-NLS-2$
		if ( xp == null ) {
			return false;
		}
		Map tsToHand = new HashMap();
		Map idMap = new HashMap();
		IExtension[] extensions = xp.getExtensions();
		for (int j=0; j<extensions.length; j++) {
			IConfigurationElement extenders[] = extensions[j].getConfigurationElements();
			if (extenders == null || extenders.length == 0) {
				continue;
			}
			for (int i=0; i<extenders.length; i++) {
				IConfigurationElement extender = extenders[i];
				initExtender(tsToHand, extender, idMap);
			}
		}
		// Sorting puts parents before their dependents, so a handler's position in allHandlers
		// comes from the first tag set it serves in this order.
		String[] orderedTagsets = (String[])tsToHand.keySet().toArray(new String[tsToHand.size()]);
		TagSetComparator tsc = new TagSetComparator();
		Arrays.sort(orderedTagsets, tsc);
		for (int i=0; i<orderedTagsets.length; i++) {
			String tsName = orderedTagsets[i];
			Collection handlers = stringToSetFetchOrCreate(tsToHand, tsName);
			Iterator itr = handlers.iterator();
			handledSets.add(tsName);
			while (itr.hasNext()) {
				AnnotationTagHandler ath = (AnnotationTagHandler)itr.next();
				// A handler that serves several tag sets is added only once, at the position of
				// its earliest tag set.
				if (!allHandlers.contains(ath)) {
					allHandlers.add(ath);
				}
				objToSetFetchOrCreate(handlerToNames, ath).add(tsName);
			}
		}
		
		// soFar holds the tag sets handled earlier in allHandlers. A tag set whose parent is not
		// yet in soFar produces a warning, but the order is left unchanged. parentOf only knows
		// parents recorded while the comparator walked dependents.
		Set soFar = new HashSet();
		for (Iterator itr = allHandlers.iterator(); itr.hasNext();) {
			AnnotationTagHandler ath = (AnnotationTagHandler)itr.next();
			Set handled = (Set)handlerToNames.get(ath);
			for (Iterator handledItr = handled.iterator(); handledItr.hasNext();) {
				String ts = (String)handledItr.next();
				String tsp = tsc.parentOf(ts);
				if (tsp != null) {
					if (!soFar.contains(tsp)) {
						WRDAnnotationCore.log(IStatus.WARNING, IWRDResources.getResourceString("AnnotationHandlerRegistry.Handler_Dependency_Error", //$NON-NLS-1$
								new Object[] {tsp, ts, ath}), new Exception());
					}
				}
				soFar.add(ts);
			}
		}
		return true;
	}

	/**
	 * Handler order within each tag set: a handler without a parentTagHandler goes to the front; a
	 * handler whose parent id was already seen goes right after that parent; otherwise it goes to
	 * the end. A parent must therefore be read earlier in the scan to take effect. If creating or
	 * casting the handler fails, the extension's id is logged and the extension is skipped.
	 */
	private void initExtender(Map tsToHand, IConfigurationElement extender, Map idMap) {
		String extID = extender.getDeclaringExtension().getUniqueIdentifier();
		try {
			AnnotationTagHandler handler = (AnnotationTagHandler)extender.createExecutableExtension("class");  //$NON-NLS-1$
			String id = extender.getAttribute("id");  //$NON-NLS-1$
			if (id != null) {
				idMap.put(id, handler);
			}
			String parentHandlerId = extender.getAttribute("parentTagHandler");  //$NON-NLS-1$
			IConfigurationElement[] tagSpecs = extender.getChildren("tagSet");  //$NON-NLS-1$
			for (int k=0; k<tagSpecs.length; k++) {
				String tagSetName = tagSpecs[k].getAttribute("name");  //$NON-NLS-1$
				List handlers = (List)tsToHand.get(tagSetName);
				if (handlers == null) {
					handlers = new ArrayList();
					tsToHand.put(tagSetName, handlers);
				}
				if (parentHandlerId == null) {
					handlers.add(0, handler);
				} else {
					Object parentHandler = idMap.get(parentHandlerId);
					if (parentHandler == null) {
						handlers.add(handler);
					} else {
						int index = handlers.indexOf(parentHandler);
						if (index > -1) {
							handlers.add(index + 1, handler);
						} else {
							handlers.add(handler);
						}
					}
				}
			}
		} catch (Exception ex) {
			Logger.getLogger().logError(IWRDResources.getString("AnnotationHandlerRegistry.Registry_Error") + extID);  //$NON-NLS-1$
			Logger.getLogger().logError(ex);
		}
	}
	
	/**
	 * Creates and stores an empty HashSet for a new key, so repeated adds of the same value
	 * collapse. A null map or key throws.
	 */
	protected static Collection objToSetFetchOrCreate(Map m, Object key) {
		if (m == null || key == null) {
			throw new IllegalArgumentException(IWRDResources.getResourceString("AnnotationHandlerRegistry.Null_Argument", new Object[] {key})); //$NON-NLS-1$
		}
		Collection val = (Collection)m.get(key);
		if (val == null) {
			val = new HashSet();
			m.put(key, val);
		}
		return val;
	}

	protected static Collection stringToSetFetchOrCreate(Map m, String key) {
		return objToSetFetchOrCreate(m, key);
	}
	

	/**
	 * Puts each tag set ahead of its transitive dependents and falls back to plain string order.
	 * For example, if "b" depends on "a", compare("a","b") finds "b" in the dependents of "a" and
	 * returns -1.
	 */
	private class TagSetComparator implements Comparator {
		Map tsToDeps = new HashMap();
		Map tsToParent = new HashMap();
		
		/**
		 * Adds the tag set itself and, recursively, every dependent, and records each dependent's
		 * direct parent for parentOf. A tag set with no descriptor adds nothing.
		 */
		private void recordAllDependents(String tagSetName, Set dependents) {
			TagsetDescriptor tsnd = AnnotationTagsetRegistry.INSTANCE.getDescriptor(tagSetName);
			if (tsnd != null) {
				dependents.add(tagSetName);
				TagsetDescriptor[] tsds = tsnd.getDirectDependents();
				for (int i=0; i<tsds.length; i++) {
					String tsName = tsds[i].getName();
					tsToParent.put(tsName, tagSetName);
					recordAllDependents(tsName, dependents);
				}
			}
		}

		public String parentOf(String tagSetName) {
			return (String)tsToParent.get(tagSetName);
		}
		/**
		 * The result is cached per tag set; for an unknown tag set it is an empty set.
		 */
		public Set dependentsFor(String tagSetName) {
			Set val = (Set)tsToDeps.get(tagSetName);
			if (val == null) {
				val = new HashSet();
				tsToDeps.put(tagSetName, val);
				recordAllDependents(tagSetName, val);
			}
			return val;
		}
		public int compare(Object o1, Object o2) {
			if (o1 == o2) {
				return 0;
			}
			String s1 = (String)o1;
			String s2 = (String)o2;
			if (s1.equals(s2)) {
				return 0;
			}
			Set deps = dependentsFor(s1);
			if (deps.contains(s2)) {
				return -1;
			}
			deps = dependentsFor(s2);
			if (deps.contains(s1)) {
				return 1;
			}
			return s1.compareTo(s2);
		}
	}
	
	/**
	 * Maps each handler to the set of tag set names it serves; handlesTagSet reads it to place
	 * handlers.
	 */
	private Map handlerToNames = new HashMap();
	/**
	 * Keyed by tag set name, and filled only by the registration path.
	 */
	private Map handlerNameToDisableWithParent = new HashMap();

	/**
	 * The order in which handlers are kept.
	 */
	private List allHandlers = new ArrayList();
	/**
	 * Tag sets known to have a handler; reorderForMissingParents checks it to release waiting
	 * handlers.
	 */
	private Set handledSets = new HashSet();
	
	
	/**
	 * Returns the live map, not a copy, so callers see later registrations and any change they
	 * make reaches the registry.
	 */
	public synchronized Map getHandlerSets() {
		return handlerToNames;
	}

	public synchronized List getAllHandlers() {
		return allHandlers;
	}
	
	public boolean isTagSetHandled(String tagSetName) {
		return handledSets.contains(tagSetName);
	}
	
	/**
	 * Defaults to true for tag sets that were never registered through registerTagHandler, which
	 * includes every tag set loaded from the extension point.
	 */
	public boolean shouldDisableWithParent(String tagSetName) {
		if (handlerNameToDisableWithParent.containsKey(tagSetName)) {
			return ((Boolean)handlerNameToDisableWithParent.get(tagSetName)).booleanValue();
		} else {
			return true;
		}
	}

	private class TagHandlerRegistrationInfo {
		AnnotationTagHandler handler;
		String tagSet;
		String parentTagSet;
		boolean disableWithParent = true;
		/**
		 * Creating an instance records the disableWithParent flag at once, so a queued
		 * registration is visible to shouldDisableWithParent before it is replayed.
		 */
		TagHandlerRegistrationInfo(AnnotationTagHandler handler, String tagSet, String parentTagSet, boolean disableWithParent) {
			this.handler = handler;
			this.tagSet = tagSet;
			this.parentTagSet = parentTagSet;
			this.disableWithParent = disableWithParent;
			handlerNameToDisableWithParent.put(tagSet, new Boolean(disableWithParent));
		}
	}
	

	public void registerTagHandler(AnnotationTagHandler handler, String tagSet, String parentTagSet) {
		registerTagHandler(handler, tagSet, parentTagSet, true);
	}
	
	/**
	 * Both the handler and the tag set are required; the parent may be null.
	 */
	public void registerTagHandler(AnnotationTagHandler handler, String tagSet, String parentTagSet, boolean disableWithParent) {
		if (tagSet == null || handler == null) {
			throw new IllegalArgumentException(IWRDResources.getString("AnnotationHandlerRegistry.Register_Error"));  //$NON-NLS-1$
		}
		if (isInitializing) {
			queueTagHandlerRegister(handler, tagSet, parentTagSet, disableWithParent);
		} else {
			doRegisterTagHandler(handler, tagSet, parentTagSet, disableWithParent);
		}
	}

	private void queueTagHandlerRegister(AnnotationTagHandler handler, String tagSet, String parentTagSet, boolean disableWithParent) {
		if (deferredTagHandlerRegistrations == null) {
			deferredTagHandlerRegistrations = new ArrayList();
		}
		deferredTagHandlerRegistrations.add(new TagHandlerRegistrationInfo(handler, tagSet, parentTagSet, disableWithParent));
	}

	private void doRegisterTagHandler(TagHandlerRegistrationInfo info) {
		doRegisterTagHandler(info.handler, info.tagSet, info.parentTagSet, info.disableWithParent);
	}
	/**
	 * The handler's tag sets are recorded before insert because insert looks handlers up by tag
	 * set. reorderForMissingParents runs last so that this newly handled tag set can release
	 * handlers that were waiting on it.
	 */
	private void doRegisterTagHandler(AnnotationTagHandler handler, String tagSet, String parentTagSet, boolean disableWithParent) {
		this.handledSets.add(tagSet);
		handlerNameToDisableWithParent.put(tagSet, Boolean.valueOf(disableWithParent));
		Collection handlerNames = objToSetFetchOrCreate(handlerToNames, handler);
		handlerNames.add(tagSet);
		insert(handler, tagSet, parentTagSet, disableWithParent);
		reorderForMissingParents();
	}
	
	private boolean handlesTagSet(AnnotationTagHandler handler, String tagSet) {
		// The lookup also stores an empty set for a handler it has not seen before.
		Collection handlerNames = objToSetFetchOrCreate(handlerToNames, handler);
		return handlerNames.contains(tagSet);
	}
	
	/**
	 * Inserts a handler into the list. 
	 * - if a parent is given, the handler is placed after the first handler in the list that handles the parent;
	 *    if no such handler exists yet, the handler is remembered until the parent tag set gets registered
	 * - if no parent is given, its direct dependents are looked up and the handler is placed
	 *    ahead of the earliest handler in the list that handles one of them
	 * - otherwise the handler keeps its old position, or is appended at the end
	 * 
	 * @param handler
	 * @param tagSet
	 * @param parentTagSet
	 * @param disableWithParent
	 */
	private void insert(AnnotationTagHandler handler, String tagSet, String parentTagSet,
			boolean disableWithParent) {
		int handlerInsertPosition = -1;
		
		// The handler is removed first so that positions are computed without it.
		int oldIndex = allHandlers.indexOf(handler);
		if (oldIndex != -1) {
			allHandlers.remove(oldIndex);
		}
		if (parentTagSet != null) {
			int i = 0;
			for (Iterator it = allHandlers.iterator(); it.hasNext();i++) {
				AnnotationTagHandler recordedHandler = (AnnotationTagHandler)it.next();
				if (handlesTagSet(recordedHandler, parentTagSet)) {
					handlerInsertPosition = i + 1;
					break;
				}
			}
			// No handler serves the parent yet, so the registration waits. The handler is still
			// placed below, at its old index or at the end.
			if (handlerInsertPosition == -1) {
				addMissingParentDependent(parentTagSet, new TagHandlerRegistrationInfo(handler, tagSet, parentTagSet, disableWithParent));
			}
		} else {
			TagsetDescriptor tsnd = AnnotationTagsetRegistry.INSTANCE.getDescriptor(tagSet);
			if (tsnd != null) {
				TagsetDescriptor[] tsds = tsnd.getDirectDependents();
				if (tsds != null && tsds.length > 0) {
					int lowestDependentPosition = allHandlers.size();
					// The search stops once position 0 is found, since nothing can be earlier.
					for (int i=0; i<tsds.length && lowestDependentPosition > 0; i++) {
						String dependentTagset = tsds[i].getName();
						int j = 0;
						for (Iterator it = allHandlers.iterator(); it.hasNext(); j++) {
							AnnotationTagHandler recordedHandler = (AnnotationTagHandler)it.next();
							if (handlesTagSet(recordedHandler, dependentTagset)) {
								lowestDependentPosition = Math.min(j, lowestDependentPosition);
								break;
							}
						}
					}
					if (lowestDependentPosition < allHandlers.size()) {
						// Example: with [A,B,C,D] where D serves a dependent, the lowest position
						// is 3, the insert position is 2, and the list becomes [A,B,H,C,D]; a
						// dependent at 0 gives 0.
						handlerInsertPosition = (lowestDependentPosition == 0) ? 0 : lowestDependentPosition - 1;
					}
				}
			}
		}
		// A moved handler only goes later than its old index; a position equal to the list size
		// appends it. Otherwise the handler returns to its old index or is appended.
		if (handlerInsertPosition > -1 && handlerInsertPosition <= allHandlers.size() && oldIndex < handlerInsertPosition) {
			allHandlers.add(handlerInsertPosition, handler);
		} else if (oldIndex != -1) {
			allHandlers.add(oldIndex, handler);
		} else {
			allHandlers.add(handler);			
		}
	}

	/**
	 * Maps a parent tag set name to the registrations waiting for a handler of that tag set.
	 */
	private Map missingParentTagSetDependents;
	
	private void addMissingParentDependent(String parentTagSet,
			TagHandlerRegistrationInfo info) {
		if (missingParentTagSetDependents == null) {
			missingParentTagSetDependents = new HashMap();
		}
		List handlers = (List)missingParentTagSetDependents.get(parentTagSet);
		if (handlers == null) {
			handlers = new ArrayList();
			missingParentTagSetDependents.put(parentTagSet, handlers);
		}
		handlers.add(info);
	}

	/**
	 * Each entry whose parent is now handled is re-inserted in its queued order and then removed
	 * through the iterator. Entries whose parent is still not handled stay for a later
	 * registration.
	 */
	private void reorderForMissingParents() {
		if (missingParentTagSetDependents == null || missingParentTagSetDependents.isEmpty()) {
			return;
		}
		for (Iterator it = missingParentTagSetDependents.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry)it.next();
			if (handledSets.contains(entry.getKey())) {
				List infos = (List)entry.getValue();
				for (int i=0; i<infos.size(); i++) {
					TagHandlerRegistrationInfo info = (TagHandlerRegistrationInfo)infos.get(i);
					insert(info.handler, info.tagSet, info.parentTagSet, info.disableWithParent);
				}
				it.remove();
			}
		}
	}
}
