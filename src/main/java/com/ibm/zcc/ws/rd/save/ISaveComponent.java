package com.ibm.zcc.ws.rd.save;

import org.eclipse.core.resources.ISaveContext;
import org.eclipse.core.resources.ISavedState;
import org.eclipse.core.runtime.CoreException;

/**
 * A part of the plug-in whose state takes part in workspace saves through WRDSaveParticipant.
 */
public interface ISaveComponent {
	public String getID();

	public void prepareToSave(ISaveContext context) throws CoreException;

	public void saving(ISaveContext context) throws CoreException;

	public void doneSaving(ISaveContext context);

	public void rollback(ISaveContext context);

	public void load(ISavedState state);
}
