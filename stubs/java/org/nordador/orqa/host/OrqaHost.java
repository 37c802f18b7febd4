/*
 * Stand-in for the desktop product that loads this plug-in (the product cannot be had here): boots the
 * real Equinox framework in-process, once per JVM, installs every Eclipse/OSGi bundle of the class path
 * (with JNA, which org.eclipse.core.net imports) and the plug-in from its class folder (target/classes),
 * and starts them, as the product does.
 * Bundles load their classes from the loader of the framework (boot delegation to it), so bundles,
 * tests and the code share the same classes; BundleOfClass gives FrameworkUtil their bundles back.
 * Tests call start(); main is the start of the program.
 */
package org.nordador.orqa.host;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.Platform;
import org.nordador.orqa.automation.web.WebActivator;
import org.nordador.orqa.core.Logger;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.connect.FrameworkUtilHelper;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.framework.wiring.FrameworkWiring;

public class OrqaHost
{
	/** The system property naming the install area (osgi.install.area); the drivers cache lives under it. */
	public static final String INSTALL_AREA_PROPERTY = "orqa.host.installArea";

	private static final Logger logger = Logger.getLogger(OrqaHost.class);

	private static Framework framework;
	private static Bundle pluginBundle;

	public static synchronized void start()
	{
		if (framework != null)
		{
			return;
		}
		try
		{
			Path installArea = Path.of(System.getProperty(INSTALL_AREA_PROPERTY, "target/orqa-install")).toAbsolutePath();
			Files.createDirectories(installArea);
			Map<String, String> config = new HashMap<>();
			config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("orqa-osgi").toString());
			config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
			config.put(Constants.FRAMEWORK_BOOTDELEGATION, "*");
			config.put("osgi.parentClassloader", "fwk");
			config.put("osgi.install.area", installArea.toUri().toString());
			// No Declarative Services runtime is on the class path: the system bundle stands in for the extender
			// that org.eclipse.core.contenttype (and through it org.eclipse.core.runtime) requires; DS components
			// (the content type manager) are not activated.
			config.put(Constants.FRAMEWORK_SYSTEMCAPABILITIES_EXTRA, "osgi.extender;osgi.extender=osgi.component;version:Version=\"1.5\"");
			framework = ServiceLoader.load(FrameworkFactory.class).findFirst().orElseThrow().newFramework(config);
			framework.start();
			Framework running = framework;
			Runtime.getRuntime().addShutdownHook(new Thread(() -> stop(running), "OrqaHost shutdown"));

			BundleContext context = framework.getBundleContext();
			// The product's launcher publishes the configuration area as a system property; code reads it there.
			System.setProperty("osgi.configuration.area", context.getProperty("osgi.configuration.area"));
			String pluginLocation = location(WebActivator.class.getProtectionDomain().getCodeSource().getLocation());
			List<Bundle> bundles = new ArrayList<>();
			Enumeration<URL> manifests = OrqaHost.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
			while (manifests.hasMoreElements())
			{
				URL manifest = manifests.nextElement();
				String name;
				try (InputStream in = manifest.openStream())
				{
					name = new Manifest(in).getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME);
				}
				name = name == null ? "" : name.split(";")[0].trim();
				// jar:file:/x.jar!/META-INF/MANIFEST.MF -> file:/x.jar; file:/dir/META-INF/MANIFEST.MF -> file:/dir/
				String root = manifest.toString().substring(0, manifest.toString().length() - "META-INF/MANIFEST.MF".length());
				if (root.startsWith("jar:"))
				{
					root = root.substring("jar:".length(), root.length() - "!/".length());
				}
				String location = location(URI.create(root).toURL());
				if ((name.startsWith("org.eclipse.") || name.startsWith("org.osgi.") || name.startsWith("com.sun.jna"))
					&& !name.equals("org.eclipse.osgi") && !name.startsWith("org.eclipse.swt") && !location.equals(pluginLocation))
				{
					bundles.add(context.installBundle(location));
				}
			}
			pluginBundle = context.installBundle(pluginLocation);

			// The bundles' classes come from the framework's loader, so lazy activation never fires: start each
			// bundle after the bundles it requires (their activators rely on one another).
			Set<Bundle> started = new HashSet<>();
			bundles.stream().filter(b -> b.getSymbolicName().equals("org.eclipse.equinox.common")).forEach(b -> startAfterRequired(b, started));
			framework.adapt(FrameworkWiring.class).resolveBundles(bundles);
			bundles.forEach(b -> startAfterRequired(b, started));
			pluginBundle.start();
		}
		catch (Exception e)
		{
			throw new IllegalStateException("The host stand-in could not start Equinox", e);
		}
	}

	public static Framework getFramework()
	{
		return framework;
	}

	public static Bundle getPluginBundle()
	{
		return pluginBundle;
	}

	/** The bundle location of a class-path entry: reference: and its file: URL, the same for jars and folders however the entry was named. */
	private static String location(URL codeSource) throws Exception
	{
		return "reference:" + Path.of(codeSource.toURI()).toUri();
	}

	/** Starts a bundle that is no fragment, once, after the bundles its wiring requires; a failure is logged. */
	private static void startAfterRequired(Bundle bundle, Set<Bundle> started)
	{
		if (bundle.getBundleId() == 0 || (bundle.adapt(BundleRevision.class).getTypes() & BundleRevision.TYPE_FRAGMENT) != 0
			|| !started.add(bundle))
		{
			return;
		}
		BundleWiring wiring = bundle.adapt(BundleWiring.class);
		if (wiring != null)
		{
			wiring.getRequiredWires(null).forEach(wire -> startAfterRequired(wire.getProvider().getBundle(), started));
		}
		try
		{
			bundle.start();
		}
		catch (Exception e)
		{
			logger.error("Bundle " + bundle.getSymbolicName() + " did not start", e);
		}
	}

	private static void stop(Framework running)
	{
		try
		{
			running.stop();
			running.waitForStop(10000);
		}
		catch (Exception e)
		{
			logger.error("Equinox did not stop", e);
		}
	}

	/** The start of the program: boots the host with the plug-in and says so. */
	public static void main(String[] args)
	{
		start();
		BundleContext context = WebActivator.getBundleContext();
		System.out.println("Equinox " + framework.getVersion() + " started; plug-in " + pluginBundle.getSymbolicName() + " is "
			+ (pluginBundle.getState() == Bundle.ACTIVE ? "ACTIVE" : "not active (state " + pluginBundle.getState() + ")"));
		System.out.println("WebActivator.getBundleContext(): " + context
			+ (context != null && context == pluginBundle.getBundleContext() ? " (the plug-in bundle's context)" : " (NOT the plug-in bundle's context)"));
		System.out.println("Platform.getInstallLocation(): " + Platform.getInstallLocation().getURL());
		// Nothing more to do yet: stop the framework so that its threads end and the program with them.
		stop(framework);
	}

	/** Gives FrameworkUtil.getBundle the installed bundle of a class that the framework's loader loaded (registered in META-INF/services). */
	public static class BundleOfClass implements FrameworkUtilHelper
	{
		@Override
		public Optional<Bundle> getBundle(Class<?> type)
		{
			BundleContext context = framework == null ? null : framework.getBundleContext();
			CodeSource codeSource = type.getProtectionDomain().getCodeSource();
			if (context == null || codeSource == null || codeSource.getLocation() == null)
			{
				return Optional.empty();
			}
			try
			{
				return Optional.ofNullable(context.getBundle(location(codeSource.getLocation())));
			}
			catch (Exception e)
			{
				return Optional.empty();
			}
		}
	}
}
