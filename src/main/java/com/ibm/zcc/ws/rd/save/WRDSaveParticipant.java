package com.ibm.zcc.ws.rd.save;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.ISaveContext;
import org.eclipse.core.resources.ISaveParticipant;
import org.eclipse.core.resources.ISavedState;

/**
 * The plug-in's workspace save participant. Components register by name; the state the workspace
 * saved for the plug-in in its last session is kept for them to load. No registered component
 * writes state yet (TagValidator keeps its data in memory), so a save has nothing to write.
 */
public class WRDSaveParticipant implements ISaveParticipant {

	private final Set components = new HashSet();
	private ISavedState savedState;

	public void setSavedState(ISavedState state) {
		savedState = state;
	}

	public synchronized void registerSaveComponent(String name) {
		components.add(name);
	}

	/**
	 * The saved state of the last session for a registered component, or null when there is none.
	 */
	public synchronized ISavedState loadSaveComponentState(String name) {
		return components.contains(name) ? savedState : null;
	}

	public void prepareToSave(ISaveContext context) {
	}

	public void saving(ISaveContext context) {
	}

	public void doneSaving(ISaveContext context) {
	}

	public void rollback(ISaveContext context) {
	}
}
