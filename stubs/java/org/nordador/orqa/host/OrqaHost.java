/*
 * Stand-in for the desktop product that loads this plug-in (the product cannot be had here): boots the
 * real Equinox framework in-process, once per JVM, installs every Eclipse/OSGi bundle of the class path
 * (with JNA, which org.eclipse.core.net imports) and the plug-in from its class folder (target/classes),
 * and starts them, as the product does.
 * Bundles load their classes from the loader of the framework (boot delegation to it), so bundles,
 * tests and the code share the same classes; BundleOfClass gives FrameworkUtil their bundles back.
 * Tests call start(); main is the start of the program: a window in place of the product's property page,
 * with a property editor and the web target picker.
 */
package org.nordador.orqa.host;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.nordador.orqa.automation.web.WebActivator;
import org.nordador.orqa.automation.web.WebSession;
import org.nordador.orqa.automation.web.WebSessionManager;
import org.nordador.orqa.automation.web.WebTargetPicker;
import org.nordador.orqa.automation.web.enums.BrowserChoice;
import org.nordador.orqa.core.Logger;
import org.nordador.orqa.core.ui.editors.PropertyEditor;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.connect.FrameworkUtilHelper;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.framework.wiring.FrameworkWiring;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class OrqaHost
{
	/** The system property naming the install area (osgi.install.area); the drivers cache lives under it. */
	public static final String INSTALL_AREA_PROPERTY = "orqa.host.installArea";

	private static final Logger LOG = Logger.getLogger(OrqaHost.class);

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
			// The product's workspace, where the file system keeps its cached copies of extension files.
			config.put("osgi.instance.area", installArea.resolve("workspace").toUri().toString());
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
			LOG.error("Bundle " + bundle.getSymbolicName() + " did not start", e);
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
			LOG.error("Equinox did not stop", e);
		}
	}

	/**
	 * The start of the program, as the product's property page: main [browser] [url] boots the host,
	 * starts a visible session of the browser (default CHROMIUM) on the URL (default: two small linked
	 * pages served on loopback), and shows a window with a property editor and a Pick button that
	 * picks an element of the page into the editor. Each picked value is printed; closing the window
	 * closes every session and stops the framework.
	 */
	public static void main(String[] args) throws Exception
	{
		start();
		HttpServer pages = null;
		Display display = null;
		// Everything after the start stops the framework on any error too, so the program ends.
		try
		{
			System.out.println("Equinox " + framework.getVersion() + " started; plug-in " + pluginBundle.getSymbolicName() + " is "
				+ (pluginBundle.getState() == Bundle.ACTIVE ? "ACTIVE" : "not active (state " + pluginBundle.getState() + ")"));
			System.out.println("WebActivator.getBundleContext(): " + WebActivator.getBundleContext()
				+ (WebActivator.getBundleContext() == pluginBundle.getBundleContext() ? " (the plug-in bundle's context)" : ""));
			System.out.println("Platform.getInstallLocation(): " + Platform.getInstallLocation().getURL());
			String browserName = args.length > 0 ? args[0] : "CHROMIUM";
			BrowserChoice browser = BrowserChoice.BrowserDriverChoiceList.INSTANCE.getChoices().stream()
				.filter(choice -> choice.getName().equalsIgnoreCase(browserName)).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("Unknown browser " + browserName + "; one of "
					+ BrowserChoice.BrowserDriverChoiceList.INSTANCE.getChoices()));
			String url;
			if (args.length > 1)
			{
				url = args[1];
			}
			else
			{
				pages = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
				pages.createContext("/", OrqaHost::servePage);
				pages.start();
				url = "http://127.0.0.1:" + pages.getAddress().getPort() + "/one";
			}
			display = new Display();
			WebSession session = WebSessionManager.startSession(null, browser, null, null, null, "", null, url, 2L * 60L * 1000L, null, null);
			WebSessionManager.INSTANCE.setLastSession(session);
			System.out.println(browser + " session " + session.getName() + " started on " + url);

			Shell shell = new Shell(display);
			shell.setText("Pick a target");
			shell.setLayout(new GridLayout(2, false));
			PropertyEditor<String> editor = new PropertyEditor<String>(shell);
			editor.getControl().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			editor.getControl().addModifyListener(event -> System.out.println("picked: " + editor.getValue()));
			Button pick = new Button(shell, SWT.PUSH);
			pick.setText("Pick");
			pick.addListener(SWT.Selection, event -> new WebTargetPicker().open(shell, editor, Map.of("target", editor)));
			shell.setSize(700, 90);
			shell.open();
			while (!shell.isDisposed())
			{
				if (!display.readAndDispatch())
				{
					display.sleep();
				}
			}
		}
		finally
		{
			if (display != null)
			{
				display.dispose();
			}
			WebSessionManager.INSTANCE.closeAllSessions(false);
			if (pages != null)
			{
				pages.stop(0);
			}
			stop(framework);
		}
	}

	/** The default pages: /one and /two, each with links to the other. */
	private static void servePage(HttpExchange exchange) throws IOException
	{
		String name = exchange.getRequestURI().getPath().equals("/two") ? "two" : "one";
		String other = name.equals("one") ? "two" : "one";
		byte[] page = ("<!DOCTYPE html><title>Page " + name + "</title><h1>Page " + name + "</h1>"
			+ "<p><a id=\"next\" href=\"/" + other + "\">To page " + other + "</a></p>"
			+ "<ul><li><a href=\"/" + other + "#a\">Link A</a></li><li><a href=\"/" + other + "#b\">Link B</a></li></ul>"
			+ "<button type=\"button\">A button</button>").getBytes(StandardCharsets.UTF_8);
		try (exchange)
		{
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
		}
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
