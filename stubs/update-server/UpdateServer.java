// Stand-in for the app's update server, for local runs and tests only: it is not the real server.
// It listens on 127.0.0.1 only and answers every GET with the update description read from FILE
// (JSON: version, changelog as a list of lines, downloadUrl), read afresh on each request.
// Run: java stubs/update-server/UpdateServer.java PORT FILE
// Point the app at it with the system property torsatec.update.url=http://127.0.0.1:PORT/update.json

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class UpdateServer {
    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java UpdateServer.java PORT FILE");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        Path file = Path.of(args[1]);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] body = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("update stand-in serving " + file + " on http://127.0.0.1:"
                + server.getAddress().getPort() + "/");
    }
}
