package com.privitix.darksavior.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the game's download server: a plain static file server on 127.0.0.1 that serves
 * the files of one folder (by default stubs/download: the list file and the zips it names).
 * Run: java com.privitix.darksavior.server.DownLoadServer [folder] [port]
 */
public final class DownLoadServer
{
	public static HttpServer Start(final File folder, int nPort) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", nPort), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException
			{
				File file = new File(folder, exchange.getRequestURI().getPath());
				boolean flagFound = file.isFile() && file.getCanonicalPath().startsWith(folder.getCanonicalPath());
				byte[] data = flagFound ? Files.readAllBytes(file.toPath()) : new byte[0];
				exchange.sendResponseHeaders(flagFound ? 200 : 404, flagFound ? data.length : -1);
				OutputStream out = exchange.getResponseBody();
				out.write(data);
				out.close();
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException
	{
		HttpServer server = Start(new File(args.length > 0 ? args[0] : "stubs/download"), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		System.out.println("serving on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}
}
