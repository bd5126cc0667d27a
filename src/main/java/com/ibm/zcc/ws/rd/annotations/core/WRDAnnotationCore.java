/*
 * Activator of the plug-in. start registers a WRDSaveParticipant with the workspace and passes it
 * the state saved in an earlier session; stop removes it. The instance made by the platform is
 * kept in a static field for getDefault and log.
 */
package com.ibm.zcc.ws.rd.annotations.core;

import com.ibm.zcc.ws.rd.save.WRDSaveParticipant;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

/**
 * The plug-in's activator.
 */
public class WRDAnnotationCore extends Plugin {

	public static final String PLUGIN_ID = "com.ibm.zcc.ws.rapiddeploy.annotations.core"; //$NON-NLS-1$

	private static WRDAnnotationCore plugin;

	private WRDSaveParticipant saveParticipant;

	/**
	 * The platform constructs the activator, and this assignment is what makes getDefault and log
	 * find it.
	 */
	public WRDAnnotationCore() {
		plugin = this;
	}

	public void start(BundleContext context) throws Exception {
		super.start(context);
		saveParticipant = new WRDSaveParticipant();
		// addSaveParticipant returns the state saved in an earlier session, or null when there is
		// none, and the participant receives it.
		saveParticipant.setSavedState(ResourcesPlugin.getWorkspace().addSaveParticipant(PLUGIN_ID, saveParticipant));
	}

	public void stop(BundleContext context) throws Exception {
		ResourcesPlugin.getWorkspace().removeSaveParticipant(PLUGIN_ID);
		super.stop(context);
	}

	public static WRDAnnotationCore getDefault() {
		return plugin;
	}

	public WRDSaveParticipant getSaveParticipant() {
		return saveParticipant;
	}

	/**
	 * Writes to the platform log under the plug-in's id.
	 */
	public static void log(int severity, String message, Throwable t) {
		// Before the activator exists, Platform.getLog for this class is used instead, so logging
		// still works.
		ILog log = plugin != null ? plugin.getLog() : Platform.getLog(WRDAnnotationCore.class);
		log.log(new Status(severity, PLUGIN_ID, 0, message, t));
	}
}
