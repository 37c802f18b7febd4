/*
 * The product's internal HTTP server: a loopback server on a free port (started on first use) to
 * which page scripts and browser extensions post events. A POST of a JSON object to <path>/<uuid>
 * goes to the listener registered under that path and id; CORS preflights are answered so a page
 * of any origin may post.
 */
package org.nordador.orqa.webserver;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.nordador.orqa.core.Logger;
import org.openqa.selenium.json.Json;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class InternalHttpServer
{
	/** Told of each event posted to its endpoint. */
	public interface EventListener
	{
		void eventReceived(Map<String, Object> body, Map<String, String> headers);
	}

	private static final Logger LOG = Logger.getLogger(InternalHttpServer.class);
	private static InternalHttpServer instance;

	private final HttpServer server;
	/** Keyed by the endpoint path, <path>/<uuid>. */
	private final Map<String, EventListener> listeners = new ConcurrentHashMap<String, EventListener>();

	private InternalHttpServer() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool(runnable ->
		{
			Thread thread = new Thread(runnable, "InternalHttpServer");
			thread.setDaemon(true);
			return thread;
		}));
		// The dispatcher thread takes the daemon state of the thread that starts the server, so
		// it is started from a daemon thread: the server never keeps the JVM alive.
		Thread starter = new Thread(server::start);
		starter.setDaemon(true);
		starter.start();
		try
		{
			starter.join();
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	/** The server, started on first call. */
	public static synchronized InternalHttpServer getInstance()
	{
		if (instance == null)
		{
			try
			{
				instance = new InternalHttpServer();
			}
			catch (IOException e)
			{
				throw new UncheckedIOException(e);
			}
		}
		return instance;
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	/** path starts with '/', e.g. "/targetPicker"; events then go to <path>/<id>. */
	public void addListener(String path, UUID id, EventListener listener)
	{
		listeners.put(path + "/" + id, listener);
	}

	public void removeListener(String path, UUID id)
	{
		listeners.remove(path + "/" + id);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		try (exchange)
		{
			exchange.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
			String method = exchange.getRequestMethod();
			if (method.equals("OPTIONS"))
			{
				exchange.getResponseHeaders().set("Access-Control-Allow-Methods", "POST");
				exchange.getResponseHeaders().set("Access-Control-Allow-Headers", "Content-Type");
				// Chromium asks this before a public page may reach a loopback address.
				exchange.getResponseHeaders().set("Access-Control-Allow-Private-Network", "true");
				exchange.sendResponseHeaders(204, -1);
				return;
			}
			EventListener listener = listeners.get(exchange.getRequestURI().getPath());
			if (!method.equals("POST") || listener == null)
			{
				exchange.sendResponseHeaders(method.equals("POST") ? 404 : 405, -1);
				return;
			}
			Map<String, Object> body;
			try
			{
				body = new Json().toType(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), Json.MAP_TYPE);
			}
			catch (RuntimeException e)
			{
				LOG.debug("Unreadable event body", e);
				exchange.sendResponseHeaders(400, -1);
				return;
			}
			Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
			for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet())
			{
				headers.put(header.getKey(), String.join(",", header.getValue()));
			}
			// Answered before the listener runs, so the poster never waits on it.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
			try
			{
				listener.eventReceived(body, headers);
			}
			catch (RuntimeException e)
			{
				LOG.error(e.getLocalizedMessage(), e);
			}
		}
	}
}
