package com.ibm.zcc.ws.rd.annotations.tests;

import java.io.File;
import java.nio.file.Files;

import org.junit.runner.Description;
import org.junit.runner.Runner;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;

import host.Host;

/**
 * Runs a test class inside the headless Eclipse: starts the host once per JVM on a fresh
 * workspace and runs the class as loaded through the plug-in's test fragment.
 */
public class HostRunner extends Runner {

	private final Runner delegate;

	public HostRunner(Class<?> testClass) throws Exception {
		Host.start(Files.createTempDirectory("workspace").toFile(), null);
		Class<?> inHost = Host.bundle("com.ibm.zcc.ws.rapiddeploy.annotations.core").loadClass(testClass.getName());
		delegate = new BlockJUnit4ClassRunner(inHost);
	}

	public Description getDescription() {
		return delegate.getDescription();
	}

	public void run(RunNotifier notifier) {
		delegate.run(notifier);
	}
}
