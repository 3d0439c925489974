// Stand-in for the app's server, which can't be had: a small working replacement of its HTTPS API that runs on
// this machine (JDK HttpsServer and Gson). Its licence answer is always a refusal.
package stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

/**
 * Serves, on localhost over HTTPS:
 * <ul>
 * <li>token (POST form: grant_type=password&amp;userName=..&amp;password=.. or
 * grant_type=refresh_token&amp;refresh_token=..), see {@link Tokens};</li>
 * <li>api/... (every path in APIStrings), see {@link Api}; all but Register and AcceptInvitation need
 * "Authorization: Bearer &lt;access_token&gt;".</li>
 * </ul>
 * Beside it a plain TCP port only accepts connections (the diagnostics screen probes port 80).
 * <p>
 * Command line: --port N (HTTPS, default 443), --probe-port N (default 80), --data FILE (default
 * stubs/server/data.json). Tests: {@code new StubServer(dataFile)}, {@link #start(int)}, {@link #state},
 * {@link #stop()}, and {@link #clientSslContext()} to trust its certificate.
 */
public class StubServer {
    public static final String DEFAULT_DATA_FILE = "stubs/server/data.json";

    /**
     * What the server holds; lock on it to read while the server runs.
     */
    public final State state;
    /**
     * Lifetime of access tokens given from now on.
     */
    public int accessTokenSeconds = 3600;

    private final Tokens tokens;
    private final Api api;
    private HttpsServer server;
    private ExecutorService executor;
    private ServerSocket probe;

    public StubServer(String dataFile) throws IOException {
        state = State.load(Paths.get(dataFile));
        tokens = new Tokens(Certificates.DIR.resolve("tokens.json"));
        api = new Api(state);
    }

    /**
     * Starts HTTPS on localhost; 0 takes a free port.
     *
     * @return the bound port
     */
    public int start(int httpsPort) throws IOException {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpsPort), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(Certificates.serverContext()));
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        return getPort();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * Starts the plain TCP listener that accepts and closes connections; 0 takes a free port.
     *
     * @return the bound port
     */
    public int startProbe(int port) throws IOException {
        probe = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        ServerSocket socket = probe;
        Thread thread = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    // Accepting is all the probe needs.
                    socket.accept().close();
                } catch (IOException e) {
                    // Closed by stop().
                }
            }
        }, "stubserver-probe");
        thread.setDaemon(true);
        thread.start();
        return probe.getLocalPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
        if (probe != null) {
            try {
                probe.close();
            } catch (IOException ignored) {
            }
            probe = null;
        }
    }

    /**
     * A client context trusting only this server's certificate, e.g. for
     * HttpsURLConnection.setDefaultSSLSocketFactory(StubServer.clientSslContext().getSocketFactory()).
     */
    public static SSLContext clientSslContext() throws IOException {
        return Certificates.clientContext();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Api.Reply reply;
        String who = "-";
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (state) {
                int api = path.indexOf("/api/");
                if (path.endsWith("/token")) {
                    reply = "POST".equals(method)
                            ? tokens.grant(parse(body), state, accessTokenSeconds)
                            : new Api.Reply(405, Api.wrap(false, "token takes POST", null));
                } else if (api >= 0) {
                    String user = tokens.userOf(bearer(exchange));
                    who = user != null ? user : who;
                    reply = this.api.call(path.substring(api + "/api/".length()), method, user,
                            parse(exchange.getRequestURI().getRawQuery()), body);
                } else {
                    reply = new Api.Reply(404, Api.wrap(false, "No such path: " + path, null));
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = new Api.Reply(500, Api.wrap(false, "Server error: " + e, null));
        }
        send(exchange, reply);
        JsonObject body = reply.body;
        System.out.println(method + " " + path + " " + who + " -> " + reply.status
                + (body.has("Success") && !body.get("Success").getAsBoolean()
                ? " " + body.get("ResponseMessage").getAsString() : "")
                + (body.has("error_description") ? " " + body.get("error_description").getAsString() : ""));
    }

    private static void send(HttpExchange exchange, Api.Reply reply) throws IOException {
        byte[] bytes = State.GSON.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return null;
        }
        return header.substring(7).trim();
    }

    /**
     * Fields of a query or form body, URL-decoded, with case-insensitive names.
     */
    private static Map<String, String> parse(String encoded) {
        Map<String, String> fields = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (encoded == null) {
            return fields;
        }
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    public static void main(String[] args) throws Exception {
        int port = 443;
        int probePort = 80;
        String dataFile = DEFAULT_DATA_FILE;
        for (int i = 0; i < args.length; i++) {
            String value = i + 1 < args.length ? args[i + 1] : null;
            switch (args[i]) {
                case "--port":
                    port = Integer.parseInt(value);
                    i++;
                    break;
                case "--probe-port":
                    probePort = Integer.parseInt(value);
                    i++;
                    break;
                case "--data":
                    dataFile = value;
                    i++;
                    break;
                default:
                    System.err.println("Usage: StubServer [--port 443] [--probe-port 80] [--data " + DEFAULT_DATA_FILE + "]");
                    System.exit(2);
            }
        }

        StubServer stub = new StubServer(dataFile);
        int bound = stub.start(port);
        System.out.println("Stand-in server (not the real one) on https://localhost:" + bound + "/ with data from "
                + dataFile + "; trust store " + Certificates.TRUST_STORE + " (password " + Certificates.PASSWORD + ")");
        try {
            System.out.println("Probe port " + stub.startProbe(probePort) + " accepts TCP connections");
        } catch (IOException e) {
            System.out.println("Probe port " + probePort + " not available: " + e.getMessage());
        }
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            stub.stop();
            stopped.countDown();
        }));
        stopped.await();
    }
}
