/*
 * A stand-in for the PSI content server (its REST API under index.php/api/) and for the stream
 * servers' load balancer, neither of which can be had here. It is not the real server: it serves
 * the lists in its data folder and the files beside them, and the HLS edge on port 1935 is not
 * rebuilt.
 *
 * Run: java stubs/PsiServer.java [data folder, default stubs/data] [port, default 8080]
 *
 *   GET /index.php/api/channels/index  {"result":{"channels":[...]}}, the list in channels.json
 *   GET /index.php/api/banners         {"result":{"banners":[...]}}, the list in banners.json
 *   GET /loadbalancer                  redirect=ADDRESS, the address that the request reached
 *   GET /NAME                          the file NAME of the data folder (logos, banner images)
 *
 * Each list is read from its file at each request.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class PsiServer {

    public static void main(String[] args) throws IOException {
        Path data = Paths.get(args.length > 0 ? args[0] : "stubs/data").toAbsolutePath().normalize();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;

        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/index.php/api/channels/index", exchange -> list(exchange, data.resolve("channels.json"), "channels"));
        server.createContext("/index.php/api/banners", exchange -> list(exchange, data.resolve("banners.json"), "banners"));
        server.createContext("/loadbalancer", exchange -> reply(exchange, 200, "text/plain",
                ("redirect=" + exchange.getLocalAddress().getAddress().getHostAddress()).getBytes(StandardCharsets.UTF_8)));
        server.createContext("/", exchange -> {
            Path file = data.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (file.startsWith(data) && Files.isRegularFile(file)) {
                reply(exchange, 200, Files.probeContentType(file), Files.readAllBytes(file));
            } else {
                reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("PSI stand-in serving " + data + " on port " + port);
    }

    /** Answers {"result":{NAME:LIST}} with the list that the file holds now. */
    private static void list(HttpExchange exchange, Path file, String name) throws IOException {
        String json = "{\"result\":{\"" + name + "\":" + Files.readString(file) + "}}";
        reply(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
