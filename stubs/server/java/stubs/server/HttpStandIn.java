package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's HTTP servers (written from the app's calls; the real servers can't be had).
 * One server for every host the app names: stubs/hosts points those names at this machine, and the
 * routes are told apart by the "r" query parameter (index.php?r=user/login) or else by the path
 * (or its first part, for the files below it).
 * HTTPS uses the certificate build/tls.sh makes. Each area registers its routes with route().
 */
public class HttpStandIn {

    /** One request as the handlers see it. */
    public static class Call {
        public String method, host, path, route;
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, String> cookies = new HashMap<>();
        public final Map<String, Upload> files = new HashMap<>();
        public byte[] body = new byte[0];

        public String param(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }
    }

    /** A file part of a multipart form. */
    public static class Upload {
        public String fileName, contentType;
        public byte[] data;
    }

    /** Answers a call: a String (sent as JSON text) or a byte[]. */
    public interface Handler {
        Object handle(Call call) throws Exception;
    }

    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private final List<HttpServer> servers = new ArrayList<>();

    /** key: a route ("user/login") or a path ("/msg_server"). */
    public HttpStandIn route(String key, Handler handler) {
        routes.put(key, handler);
        return this;
    }

    public void start(int[] httpPorts, int[] httpsPorts, String keyStore) throws Exception {
        for (int port : httpPorts) {
            servers.add(serve(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50)));
        }
        if (httpsPorts.length > 0) {
            SSLContext ssl = sslContext(keyStore);
            for (int port : httpsPorts) {
                HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
                server.setHttpsConfigurator(new HttpsConfigurator(ssl));
                servers.add(serve(server));
            }
        }
    }

    /** The TLS context of the stand-ins' certificate (build/tls.sh). */
    static SSLContext sslContext(String keyStore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        servers.clear();
    }

    private HttpServer serve(HttpServer server) {
        server.createContext("/", this::exchange);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private void exchange(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
        }
        Reply reply = answer(call(exchange.getRequestMethod(), exchange.getRequestHeaders().getFirst("Host"),
                exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery(),
                exchange.getRequestHeaders().getFirst("Cookie"), exchange.getRequestHeaders().getFirst("Content-Type"),
                body.toByteArray()));
        if (reply.type != null) {
            exchange.getResponseHeaders().set("Content-Type", reply.type);
        }
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    /** The answer to one call: status, body and its content type (null for none). */
    public static class Reply {
        public int status = 200;
        public byte[] body;
        public String type;
    }

    /** Answers a call through its route, whichever server took it (see MeetStandIn's front on 443). */
    public Reply answer(Call call) {
        Reply reply = new Reply();
        try {
            Handler handler = call.route != null ? routes.get(call.route) : null;
            if (handler == null) {
                handler = routes.get(call.path);
            }
            if (handler == null && call.path.indexOf('/', 1) > 0) { // a file below a path (msfs/id/name)
                handler = routes.get(call.path.substring(0, call.path.indexOf('/', 1)));
            }
            if (handler == null) {
                reply.status = 404;
                System.err.println("stand-in: no route for " + call.method + " " + call.host + call.path + " r=" + call.route);
                reply.body = ("no stand-in route for " + call.host + call.path + " r=" + call.route).getBytes(StandardCharsets.UTF_8);
            } else {
                Object out = handler.handle(call);
                reply.body = out instanceof byte[] ? (byte[]) out : String.valueOf(out).getBytes(StandardCharsets.UTF_8);
                reply.type = out instanceof byte[] ? "application/octet-stream" : "application/json; charset=utf-8";
            }
        } catch (Exception e) {
            reply.status = 500;
            reply.body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        return reply;
    }

    /** A call from the parts of a request. */
    public static Call call(String method, String host, String path, String rawQuery, String cookie, String contentType,
                            byte[] body) throws IOException {
        Call call = new Call();
        call.method = method;
        call.host = String.valueOf(host).replaceAll(":\\d+$", "");
        call.path = path;
        parseForm(rawQuery, call.params);
        if (cookie != null) {
            for (String pair : cookie.split(";")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    call.cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
        }
        call.body = body;
        String type = String.valueOf(contentType);
        if (type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(call.body, StandardCharsets.UTF_8), call.params);
        } else if (type.startsWith("multipart/form-data")) {
            Multipart.parse(call.body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), call);
        }
        call.route = call.params.get("r");
        return call;
    }

    static void parseForm(String text, Map<String, String> into) throws IOException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }
}
