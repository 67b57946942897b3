package com.selranix.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the update host that the app names (updates.example), which no machine here reaches:
 * a file server on the JDK's com.sun.net.httpserver that answers a request with the file under FOLDER
 * at the request's path, or 404. The app reaches it through -Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=PORT.
 * Start: java stubs/com/selranix/stubs/UpdateHost.java PORT FOLDER
 */
public class UpdateHost {
    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath());
            if (file.isFile()) {
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.err.println("[UpdateHost]: serving " + args[1] + " at port " + args[0]);
    }
}
