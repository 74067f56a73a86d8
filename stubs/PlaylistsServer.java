/*
 * Stand-in for the Aspec playlists server, which cannot be reached here: answers GET /playlists
 * with the JSON file named at start (re-read at each request), on 127.0.0.1 and the given port.
 * Run: java stubs/PlaylistsServer.java stubs/playlists.json 8080, then start the app with
 * -Daspec.api.base=http://127.0.0.1:8080
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class PlaylistsServer {

    /** Starts serving file on 127.0.0.1:port (0 picks a free port: see getAddress()). */
    public static HttpServer start(Path file, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/playlists", exchange -> {
            byte[] body;
            int status = 200;
            try {
                body = Files.readAllBytes(file);
            } catch (IOException e) {
                status = 500;
                body = e.toString().getBytes();
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Path.of(args[0]), Integer.parseInt(args[1]));
        System.out.println("Serving " + args[0] + " on http://127.0.0.1:"
                + server.getAddress().getPort() + "/playlists");
    }
}
