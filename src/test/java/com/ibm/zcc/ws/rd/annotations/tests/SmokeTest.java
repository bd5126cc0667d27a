package com.ibm.zcc.ws.rd.annotations.tests;

import static org.junit.Assert.*;

import org.eclipse.core.resources.ResourcesPlugin;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.ibm.zcc.ws.rd.annotations.core.AnnotationHandlerRegistry;
import com.ibm.zcc.ws.rd.annotations.core.IWRDResources;

@RunWith(HostRunner.class)
public class SmokeTest {
	@Test
	public void starts() throws Exception {
		assertNotNull(ResourcesPlugin.getWorkspace().getRoot());
		System.out.println(IWRDResources.getResourceString("TagValidator.Bad_Enum", new Object[] {"a","b","c"}));
		System.out.println(AnnotationHandlerRegistry.INSTANCE.getAllHandlers());
		for (org.osgi.framework.Bundle b : org.osgi.framework.FrameworkUtil.getBundle(getClass()).getBundleContext().getBundles())
			System.out.println(b.getSymbolicName() + " " + b.getState());
	}
}
