/*
 * Lets a user pick an element in a live browser page and writes that element's XPath into a
 * property editor. open picks a visible session (the last used one, else any live non-headless
 * one, else a newly started Firefox), registers a TargetPickerListener on the internal HTTP server
 * under a fresh UUID path, and starts a PersistentScriptInstaller that injects TargetPicker.js
 * with the server port and endpoint. When the page posts a picked element, the listener computes
 * its XPath and sets the editor value on the SWT UI thread. The installer and listener id are
 * static, so each open tears down the previous picker, and disposing the shell stops its
 * installer.
 */
package org.nordador.orqa.automation.web;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.nordador.orqa.automation.web.driver.IWebElement;
import org.nordador.orqa.automation.web.driver.impl.StandardBrowser;
import org.nordador.orqa.automation.web.enums.BrowserChoice;
import org.nordador.orqa.core.Logger;
import org.nordador.orqa.core.ui.editors.IEditorValuePicker;
import org.nordador.orqa.core.ui.editors.PropertyEditor;
import org.nordador.orqa.webserver.InternalHttpServer;

public class WebTargetPicker implements IEditorValuePicker
{
	// Inner class declarations.
	static class TargetPickerListener implements InternalHttpServer.EventListener
	{
		final PropertyEditor<?> editor;
		private final WebSession pickerSession;

		public TargetPickerListener(PropertyEditor<?> editor, WebSession pickerSession)
		{
			this.editor = editor;
			this.pickerSession = pickerSession;
		}

		/**
		 * Reads id, tagName and the list of frame element ids from the posted body before the try,
		 * so a missing key is not caught by its handler here.
		 */
		public void eventReceived(Map<String, Object> body, Map<String, String> headers)
		{
			String elementId = body.get("id").toString();
			String tagName = body.get("tagName").toString();
			@SuppressWarnings("unchecked")
			List<String> framePathIDs = (List<String>)body.get("framePath");
			List<IWebElement> framePath = new ArrayList<IWebElement>();
			for(String id : framePathIDs)
			{
				framePath.add(new WebElementWithId(pickerSession, id));
			}

			try
			{
				// A final holder lets the anonymous Runnable read the XPath computed here.
				final AtomicReference<String> xPath = new AtomicReference<String>();
				try
				{
					// The installer is paused only while getXPath runs against the session;
					// finally restarts it even when computing the XPath fails.
					activeScriptInstaller.pause();
					xPath.set(new WebElementRef(null, elementId, pickerSession, framePath, tagName, null).getXPath());
				}
				finally
				{
					activeScriptInstaller.start();
				}

				// Editor widgets may only be touched on the SWT display thread, so the value is
				// posted there; this HTTP callback thread does not wait for it.
				Display.getDefault().asyncExec(new Runnable()
				{
					public void run()
					{
						try
						{
							editor.setValue(xPath.get());
						}
						catch(SWTException e)
						{
							// Widget has been destroyed - ignore
							LOG.debug(e.getLocalizedMessage(), e);
						}
					}
				});
			}
			catch(Exception e)
			{
				LOG.error(e.getLocalizedMessage(), e);
			}
		}
	}

	// Static members
	static final Logger LOG = WebLogger.getLogger(WebTargetPicker.class);
	private static final String TARGET_PICKER_PATH = "/targetPicker";
	/**
	 * Two minutes, used as the launch timeout when a picker browser must be started.
	 */
	private static final long TARGET_PICKER_LAUNCH_TIMEOUT = 2L * 60L * 1000L;
	private static final BrowserChoice DEFAULT_PICKER_BROWSER = StandardBrowser.FIREFOX;
	/**
	 * Shared by all pickers: open replaces it, the listener pauses and restarts whichever one is
	 * current, and shell disposal shuts it down.
	 */
	private static PersistentScriptInstaller activeScriptInstaller;
	/**
	 * Id of the most recent picker's HTTP listener, used to unregister it when the next picker
	 * opens.
	 */
	private static UUID activeCaptureListenerId;

	// Public methods
	public void open(Shell shell, final PropertyEditor<?> pickerEditor, final Map<String, PropertyEditor<?>> propertyPageEditorSet)
	{
		// Stays true when an existing session is reused, so its window is brought forward; a
		// freshly started browser is left as is.
		boolean flashBrowser = true;
		WebSession pickerSession = null;
		try
		{
			WebSession lastUsedSession = WebSessionManager.INSTANCE.getLastUsedSession();
			if(lastUsedSession == null || !lastUsedSession.isAlive() || lastUsedSession.isHeadless())
			{
				// getSessions(true) also moves sessions that are no longer alive into the dead
				// map.
				for(WebSession session : WebSessionManager.INSTANCE.getSessions(true))
				{
					if(session.isAlive() && !session.isHeadless())
					{
						pickerSession = session;
						break;
					}
				}

				if(pickerSession == null)
				{
					// Starts an unnamed Firefox session with default executables and profile,
					// empty args and an empty initial URL.
					pickerSession = WebSessionManager.startSession(null, DEFAULT_PICKER_BROWSER, null, null, null, "", null, "", TARGET_PICKER_LAUNCH_TIMEOUT, null, null);
					flashBrowser = false;
				}
			}
			else
			{
				pickerSession = lastUsedSession;
			}
		}
		catch(Exception e)
		{
			// If no session can be found or started, nothing is registered and the picker does
			// nothing.
			LOG.error(e.getClass().getSimpleName(), e);
			return;
		}

		// The previous picker's installer is stopped and joined and its listener removed, so only
		// one picker stays active.
		if(activeScriptInstaller != null)
		{
			try
			{
				activeScriptInstaller.shutdownAndJoin();
			}
			catch(InterruptedException e)
			{
				LOG.debug(e.getLocalizedMessage(), e);
			}
			InternalHttpServer.getInstance().removeListener(TARGET_PICKER_PATH, activeCaptureListenerId);
		}

		if(flashBrowser)
		{
			pickerSession.bringToFront();
		}

		try
		{
			// A fresh id per open makes the endpoint path unique, so posts to an earlier picker's
			// path no longer reach an editor once that listener is removed.
			final UUID captureListenerId = UUID.randomUUID();
			activeCaptureListenerId = captureListenerId;
			InternalHttpServer.getInstance().addListener(TARGET_PICKER_PATH, captureListenerId, new TargetPickerListener(pickerEditor, pickerSession));

			String installScript = ScriptManager.getScriptFile(ScriptManager.TARGET_PICKER_SCRIPT);
			String uninstallScript = "window.ORQA.removeTargetListener();";

			Map<String, Object> globalVariables = new HashMap<String, Object>();
			// These become page globals telling TargetPicker.js whether to use the callback
			// extension and where to post picks: the server port and the path /targetPicker/<id>.
			globalVariables.put("window.ORQA.useCallbackExtension", pickerSession.isCallbackExtensionInstalled());
			globalVariables.put("window.ORQA.targetPickerServerPort", InternalHttpServer.getInstance().getPort());
			globalVariables.put("window.ORQA.targetPickerServerEndpoint", TARGET_PICKER_PATH + "/" + captureListenerId);

			PersistentScriptInstaller scriptInstaller = new PersistentScriptInstaller(pickerSession, installScript, uninstallScript, globalVariables, false);
			scriptInstaller.start();
			activeScriptInstaller = scriptInstaller;
			shell.addDisposeListener(new DisposeListener()
			{
				public void widgetDisposed(DisposeEvent disposeEvent)
				{
					// Shuts down this open call's own installer and removes its own listener id.
					scriptInstaller.shutdown();
					InternalHttpServer.getInstance().removeListener(TARGET_PICKER_PATH, captureListenerId);
					shell.removeDisposeListener(this);
				}
			});
		}
		catch(Exception e)
		{
			LOG.error(e.getLocalizedMessage(), e);
		}
	}
}
