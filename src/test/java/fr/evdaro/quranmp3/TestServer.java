package fr.evdaro.quranmp3;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * An HTTP server on 127.0.0.1 for the tests: each path answers a status, a type and a body.
 */
public final class TestServer implements AutoCloseable
{
    private final HttpServer server;

    public TestServer() throws IOException
    {
        // Port 0 asks the system for a free port; url reads back the real one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    public String serve(String path, final int status, final String type, final byte[] body)
    {
        // Each context matches its path as a prefix; registering the same path twice on one server
        // throws IllegalArgumentException.
        server.createContext(path, exchange ->
        {
            exchange.getResponseHeaders().set("Content-Type", type);
            // An empty body is sent with length -1, meaning no response body; otherwise the exact
            // length is declared.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        return url(path);
    }

    public String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close()
    {
        server.stop(0);
    }
}
