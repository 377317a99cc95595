/*
 * Serves HTTP on a free local port for tests: every request, whatever its path, has its body kept
 * in requests and is answered with the current status and answer. A test points the app at url()
 * and closes the server when done.
 */
package org.cocos2dx.javascript;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A small HTTP server on 127.0.0.1 that keeps each request's body and answers with status and answer. */
public final class TestServer implements AutoCloseable {
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public volatile int status = 200;
    public volatile String answer = "";
    private final HttpServer server;

    public TestServer() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            // A length of -1 sends no body, so an empty answer gives the status alone.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/collect";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
