// Stand-in for the listings server, which cannot be had: a small HTTP server on this machine. It
// serves /houses.zip, made on each request from openhouses.xml in the folder it is given, and the
// pictures that this XML names, from the same folder. The app finds it through the string resource
// houses_zip_url (localhost and this server's port).
package com.garlalia.openhouse.feed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FeedServer {
    private final HttpServer mServer;

    public FeedServer(final File folder, int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String name = exchange.getRequestURI().getPath().substring(1);
                byte[] body = null;
                if (name.equals("houses.zip")) {
                    body = zip(new File(folder, "openhouses.xml"));
                } else if (!name.contains("/") && new File(folder, name).isFile() && new String(Files.readAllBytes(
                        new File(folder, "openhouses.xml").toPath()), "UTF-8").contains("/" + name + "<")) {
                    body = Files.readAllBytes(new File(folder, name).toPath());
                }
                if (body == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.sendResponseHeaders(200, body.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                }
                exchange.close();
            }
        });
        mServer.start();
    }

    private static byte[] zip(File xml) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("openhouses.xml"));
            zip.write(Files.readAllBytes(xml.toPath()));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Serves the folder given as the first argument on the port given as the second. */
    public static void main(String[] args) throws IOException {
        new FeedServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Serving " + args[0] + " on http://localhost:" + args[1] + "/houses.zip");
    }
}
