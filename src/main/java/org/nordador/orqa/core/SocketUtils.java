/*
 * Network helpers.
 */
package org.nordador.orqa.core;

import java.io.IOException;
import java.net.ServerSocket;

public class SocketUtils
{
	/** A TCP port that is free now (the system picks it). */
	public static int getFreePort() throws IOException
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}
}
