// Stand-in for the key server (a licence server) that KeyValidator posts to. It always refuses:
// POST /api/keys/validate answers 200 {"valid": false, "reason": ...}, anything else 404.
// Not part of the SDK. Run: java stubs/KeyServer.java PORT (it listens on 127.0.0.1).
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class KeyServer {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            boolean validate = exchange.getRequestMethod().equals("POST")
                    && exchange.getRequestURI().getPath().equals("/api/keys/validate");
            byte[] body = (validate ? "{\"valid\": false, \"reason\": \"Key refused by the key server.\"}"
                    : "{\"error\": \"Not found\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(validate ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Key server stand-in on http://127.0.0.1:" + port);
    }
}
