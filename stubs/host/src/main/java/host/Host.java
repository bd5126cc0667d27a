package host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

/**
 * Stand-in for the Eclipse launcher. Starts a headless Equinox on a workspace folder and installs
 * every bundle found on the class path: the platform bundles from Maven Central, the 2007 WTP
 * annotation bundles with their Require-Bundle narrowed to what this platform holds, the stand-ins,
 * the plug-in, and the example or the test fragment. WST's emf bundle (2007, served) gives the JST
 * annotations adapter its CloneablePublic interface. org.apache.felix.scr is started first, then
 * the rest.
 *
 * main(workspace, application id, application arguments...) runs an Eclipse application (IApplication)
 * in that workspace and shuts the platform down afterwards, which saves the workspace.
 */
public final class Host {

	private static final Map<String, String> NARROWED_REQUIRES = Map.of(
			"org.eclipse.jem.util",
			"org.eclipse.core.runtime,org.eclipse.core.resources,org.eclipse.emf.ecore;resolution:=optional",
			"org.eclipse.wst.common.emf",
			"org.eclipse.core.runtime,org.eclipse.core.resources,org.eclipse.jem.util,org.eclipse.emf.ecore",
			"org.eclipse.jst.common.annotations.core",
			"org.eclipse.emf.ecore,org.eclipse.core.runtime,org.eclipse.jem.util,org.eclipse.jdt.core,org.eclipse.wst.common.emf",
			"org.eclipse.jst.common.annotations.controller",
			"org.eclipse.core.runtime,org.eclipse.core.resources,org.eclipse.emf.ecore,org.eclipse.jdt.core,"
					+ "org.eclipse.jem.util,org.eclipse.jst.common.annotations.core");

	private static BundleContext context;

	private Host() {
	}

	/** Starts the platform once per JVM on the workspace folder; later calls return the same context. */
	public static synchronized BundleContext start(File workspace, String application) throws Exception {
		if (context != null)
			return context;
		File config = Files.createTempDirectory("osgi-config").toFile();
		Map<String, String> props = new HashMap<>();
		props.put("osgi.instance.area", workspace.getAbsoluteFile().toURI().toString());
		props.put("osgi.configuration.area", config.toURI().toString());
		props.put("osgi.install.area", config.toURI().toString());
		props.put("osgi.noShutdown", "true");
		props.put("osgi.parentClassloader", "app");
		props.put("org.osgi.framework.bootdelegation", "org.junit,org.junit.*,junit.*,org.hamcrest,org.hamcrest.*");
		if (application == null) {
			props.put("eclipse.ignoreApp", "true");
		} else {
			props.put("eclipse.application", application);
		}
		EclipseStarter.setInitialProperties(props);
		BundleContext ctx = EclipseStarter.startup(new String[0], null);
		List<Bundle> installed = new ArrayList<>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			Bundle b = install(ctx, new File(entry));
			if (b != null)
				installed.add(b);
		}
		for (Bundle b : installed) {
			if ("org.apache.felix.scr".equals(b.getSymbolicName()))
				b.start();
		}
		for (Bundle b : installed) {
			if (b.getHeaders().get("Fragment-Host") == null && b.getState() != Bundle.ACTIVE) {
				try {
					b.start();
				} catch (BundleException e) {
					System.err.println("Host: " + b.getSymbolicName() + " not started: " + e.getMessage());
				}
			}
		}
		context = ctx;
		return ctx;
	}

	public static Bundle bundle(String symbolicName) {
		for (Bundle b : context.getBundles()) {
			if (symbolicName.equals(b.getSymbolicName()))
				return b;
		}
		throw new IllegalStateException("No bundle " + symbolicName);
	}

	private static Bundle install(BundleContext ctx, File file) throws Exception {
		Manifest mf = manifestOf(file);
		String bsn = mf == null ? null : mf.getMainAttributes().getValue("Bundle-SymbolicName");
		if (bsn == null)
			return null;
		bsn = bsn.split(";")[0].trim();
		if (bsn.equals("org.eclipse.osgi"))
			return null;
		String location = "reference:" + file.getAbsoluteFile().toURI();
		String requires = NARROWED_REQUIRES.get(bsn);
		if (requires == null)
			return ctx.installBundle(location);
		mf.getMainAttributes().putValue("Require-Bundle", requires);
		return ctx.installBundle(location, new java.io.ByteArrayInputStream(rewrite(file, mf)));
	}

	private static Manifest manifestOf(File file) throws Exception {
		if (file.isDirectory()) {
			File mf = new File(file, "META-INF/MANIFEST.MF");
			if (!mf.isFile())
				return null;
			try (InputStream in = Files.newInputStream(mf.toPath())) {
				return new Manifest(in);
			}
		}
		if (!file.isFile() || !file.getName().endsWith(".jar"))
			return null;
		try (JarFile jar = new JarFile(file)) {
			return jar.getManifest();
		}
	}

	/** Copies the jar with another manifest. */
	private static byte[] rewrite(File file, Manifest mf) throws Exception {
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (JarFile jar = new JarFile(file); JarOutputStream out = new JarOutputStream(bytes, mf)) {
			for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
				JarEntry entry = e.nextElement();
				if (entry.getName().equalsIgnoreCase("META-INF/MANIFEST.MF"))
					continue;
				out.putNextEntry(new JarEntry(entry.getName()));
				try (InputStream in = jar.getInputStream(entry)) {
					in.transferTo(out);
				}
				out.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: Host <workspace folder> <application id> [application arguments]");
			System.exit(2);
		}
		start(new File(args[0]), args[1]);
		String[] appArgs = java.util.Arrays.copyOfRange(args, 2, args.length);
		Object result;
		try {
			result = EclipseStarter.run(appArgs);
		} finally {
			EclipseStarter.shutdown();
		}
		System.exit(result instanceof Integer ? (Integer) result : 0);
	}
}
