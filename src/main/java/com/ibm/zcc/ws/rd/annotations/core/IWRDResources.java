package com.ibm.zcc.ws.rd.annotations.core;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Access to the plug-in's messages (wrdresources.properties beside this class).
 */
public final class IWRDResources {

	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.ibm.zcc.ws.rd.annotations.core.wrdresources"); //$NON-NLS-1$

	private IWRDResources() {
	}

	/**
	 * The message for key as written; a missing key gives "!key!".
	 */
	public static String getString(String key) {
		try {
			return BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

	/**
	 * The message for key with {0}, {1}, ... filled in from args.
	 */
	public static String getResourceString(String key, Object[] args) {
		return MessageFormat.format(getString(key), args);
	}
}
