/*
 * Stand-in for an OAuth provider's sign-in pages, which cannot be reached here: a loopback HTTP
 * server walking one user through an e-mail page, a password page, a one-time-code page (checked
 * against its own RFC 6238 computation of the Base32 secret given at start, current or previous
 * 30 s step), an "Allow" page and a completion page. Plain HTML forms, state kept here.
 */
package org.nordador.orqa.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SignInPageServer
{
	private static final String EMAIL_FORM = "<form method=\"post\" action=\"/email\"><p>Email</p>"
			+ "<input type=\"email\" name=\"email\" autofocus> <button>Next</button></form>";
	private static final String PASSWORD_FORM = "<form method=\"post\" action=\"/password\"><p>Password</p>"
			+ "<input type=\"password\" name=\"password\" autofocus> <button>Sign in</button></form>";
	private static final String CODE_FORM = "<form method=\"post\" action=\"/otc\"><p>Enter the code from your authenticator app</p>"
			+ "<input name=\"otc\" type=\"tel\" autofocus> <button>Verify</button></form>";
	private static final String ALLOW_FORM = "<form method=\"post\" action=\"/allow\"><p>Example App would like to reach your account.</p>"
			+ "<button>Allow</button></form>";
	private static final String DONE = "<p>Authorisation complete. You may close this window.</p>";

	private final byte[] key;
	private final String username;
	private final String password;
	private final HttpServer server;
	/** The step the one user has reached: 0 e-mail, 1 password, 2 code, 3 allow, 4 done. */
	private int step;

	private SignInPageServer(String base32Secret, String username, String password) throws IOException
	{
		this.key = decodeBase32(base32Secret);
		this.username = username;
		this.password = password;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static SignInPageServer start(String base32Secret, String username, String password) throws IOException
	{
		return new SignInPageServer(base32Secret, username, password);
	}

	/** The start page (the e-mail page); opening it starts the flow over. */
	public String getUrl()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop()
	{
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
		{
			String[] parts = pair.split("=", 2);
			form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
		}
		String page;
		if (exchange.getRequestMethod().equals("GET") && path.equals("/"))
		{
			step = 0;
			page = EMAIL_FORM;
		}
		else if (!exchange.getRequestMethod().equals("POST"))
		{
			page = null;
		}
		else if (path.equals("/email") && step == 0)
		{
			boolean known = username.equals(form.get("email"));
			step = known ? 1 : 0;
			page = known ? PASSWORD_FORM : "<p>Unknown account</p>" + EMAIL_FORM;
		}
		else if (path.equals("/password") && step == 1)
		{
			boolean right = password.equals(form.get("password"));
			step = right ? 2 : 1;
			page = right ? CODE_FORM : "<p>Incorrect password</p>" + PASSWORD_FORM;
		}
		else if (path.equals("/otc") && step == 2)
		{
			long now = System.currentTimeMillis() / 1000 / 30;
			String code = form.getOrDefault("otc", "").trim();
			boolean right = code.equals(totp(now)) || code.equals(totp(now - 1));
			step = right ? 3 : 2;
			page = right ? ALLOW_FORM : "<p>Invalid code</p>" + CODE_FORM;
		}
		else if (path.equals("/allow") && step == 3)
		{
			step = 4;
			page = DONE;
		}
		else
		{
			page = null;
		}
		byte[] body = (page == null ? "<p>Not found</p>" : "<!DOCTYPE html><html><head><title>Sign in</title></head><body>" + page + "</body></html>")
				.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	/** RFC 6238 with HMAC-SHA1, 6 digits, for the 30 s step counter. */
	private String totp(long counter)
	{
		try
		{
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key, "HmacSHA1"));
			byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
			int offset = hash[19] & 0x0f;
			int binary = ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff;
			return String.format("%06d", binary % 1000000);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** RFC 4648 Base32; padding and case ignored. */
	private static byte[] decodeBase32(String text)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int buffer = 0;
		int bits = 0;
		for (char c : text.replace("=", "").toUpperCase().toCharArray())
		{
			buffer = (buffer << 5) | "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c);
			bits += 5;
			if (bits >= 8)
			{
				bits -= 8;
				out.write((buffer >> bits) & 0xff);
			}
		}
		return out.toByteArray();
	}
}
