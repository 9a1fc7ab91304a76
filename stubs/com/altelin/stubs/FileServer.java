package com.altelin.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the mini-app store's download host (the server the download urls name):
 * a plain HTTP/1.1 file server on 127.0.0.1. GET /<name> answers 200 with the bytes of
 * <dir>/<name> and their Content-Length; a name not in <dir> answers 404.
 * Run: java -cp target/classes com.altelin.stubs.FileServer <port> <dir>
 */
public class FileServer {
    private final HttpServer server;

    public FileServer(int port, final File dir) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String name = ex.getRequestURI().getPath().substring(1);
                File file = new File(dir, name);
                boolean found = "GET".equals(ex.getRequestMethod()) && !name.isEmpty()
                        && file.isFile() && file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
                System.out.println("FileServer: " + ex.getRequestMethod() + " /" + name + (found ? " 200" : " 404"));
                byte[] body = found ? Files.readAllBytes(file.toPath()) : "not found".getBytes("UTF-8");
                ex.sendResponseHeaders(found ? 200 : 404, body.length);
                OutputStream out = ex.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        FileServer s = new FileServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("FileServer: serving " + new File(args[1]).getAbsolutePath() + " on http://127.0.0.1:" + s.getPort() + "/");
    }
}
