/*
 * Stand-in for the push register server and the BI log endpoint that res/raw/push_settings.json
 * names (http://127.0.0.1:8090/register and /log): it prints each request, its method, path and
 * query, and body, and answers 200 with an empty JSON object. Beside a run:
 *   java -cp target/classes pushd.PushServer [address [port]]     127.0.0.1 and 8090 by default
 */
package pushd;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class PushServer {

    public static void main(String[] args) throws Exception {
        InetSocketAddress address = new InetSocketAddress(args.length > 0 ? args[0] : "127.0.0.1",
                args.length > 1 ? Integer.parseInt(args[1]) : 8090);
        HttpServer server = HttpServer.create(address, 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
            byte[] answer = "{}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        System.out.println("push and BI server on " + address.getHostString() + " port " + address.getPort());
    }
}
