// Stand-in API for trying the test runner: the runner tests whatever HTTP API its user names, and
// none is at hand here. It keeps items in memory on 127.0.0.1 at the port given as its argument.
// Run it alone with the JDK: java stubs/ItemStore.java 8080
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * POST /items keeps the request body as sent and answers {"id": N}; GET, PUT and DELETE /items/N
 * read, replace and remove it. An id not kept answers 404.
 */
public class ItemStore {
    static final Map<Long, byte[]> items = new ConcurrentHashMap<>();
    static final AtomicLong lastId = new AtomicLong(0);

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/items", ItemStore::handle);
        server.start();
        System.out.println("ItemStore listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    static void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        if (path.equals("/items") && method.equals("POST")) {
            long id = lastId.incrementAndGet();
            items.put(id, body);
            send(ex, 200, "{\"id\": " + id + "}");
            return;
        }
        long id;
        try {
            id = Long.parseLong(path.substring("/items/".length()));
        } catch (RuntimeException e) {
            send(ex, 404, "{\"error\": \"no such path\"}");
            return;
        }
        if (!items.containsKey(id)) {
            send(ex, 404, "{\"error\": \"no item " + id + "\"}");
        } else if (method.equals("GET")) {
            ex.sendResponseHeaders(200, items.get(id).length);
            ex.getResponseBody().write(items.get(id));
            ex.close();
        } else if (method.equals("PUT")) {
            items.put(id, body);
            send(ex, 200, "{\"id\": " + id + "}");
        } else if (method.equals("DELETE")) {
            items.remove(id);
            ex.sendResponseHeaders(204, -1);
            ex.close();
        } else {
            send(ex, 405, "{\"error\": \"method " + method + " not allowed\"}");
        }
    }

    static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
