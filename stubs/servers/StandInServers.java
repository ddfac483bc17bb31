/*
 * Stand-ins for the servers that the app calls, on Java's own HTTPS server, port 443 of this
 * machine (the hosts file stubs/hosts points the app's fixed names here, and the trust store that
 * the build makes with keytool holds this server's certificate):
 * - the vendor portal, a licence server: it always refuses. No code is ever activated and no
 *   credential is known to it, so /api/activate answers 403 and /api/profile 401, each with
 *   {"error": "..."}.
 * - the update server: GET /release.json and GET /downloads/<file>.apk, served from a folder that
 *   its caller gives; 404 for anything else.
 */
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServers implements AutoCloseable {
  private final HttpsServer server;

  /** Starts both stand-ins; `releases` holds release.json and downloads/. */
  public StandInServers(Path releases) throws Exception {
    char[] password = System.getProperty("stand-in.password").toCharArray();
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(Path.of(System.getProperty("stand-in.keystore")))) { store.load(in, password); }
    KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
    keys.init(store, password);
    SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
    tls.init(keys.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/api/", StandInServers::portal);
    server.createContext("/", exchange -> updates(exchange, releases));
    server.start();
  }

  private static void portal(HttpExchange exchange) throws IOException {
    // The body is only drained; its contents are never examined, so nothing the app sends can
    // change the answer.
    exchange.getRequestBody().readAllBytes();
    String path = exchange.getRequestURI().getPath(), method = exchange.getRequestMethod();
    if (path.equals("/api/activate") && method.equals("POST"))
      send(exchange, 403, "{\"error\":\"激活码未被接受 / Activation code not accepted\"}");
    else if (path.equals("/api/profile") && (method.equals("GET") || method.equals("PUT")))
      send(exchange, 401, "{\"error\":\"设备未激活 / Device not activated\"}");
    else send(exchange, 404, "{\"error\":\"Not found\"}");
  }

  private static void updates(HttpExchange exchange, Path releases) throws IOException {
    String path = exchange.getRequestURI().getPath();
    Path file = releases.resolve(path.substring(1));
    if (!exchange.getRequestMethod().equals("GET") || !(path.equals("/release.json") || path.matches("/downloads/[A-Za-z0-9.\\-]+\\.apk")) || !Files.isRegularFile(file)) {
      send(exchange, 404, "{\"error\":\"Not found\"}");
      return;
    }
    exchange.getResponseHeaders().set("Content-Type", path.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/json");
    exchange.sendResponseHeaders(200, Files.size(file));
    try (OutputStream out = exchange.getResponseBody()) { Files.copy(file, out); }
  }

  private static void send(HttpExchange exchange, int status, String json) throws IOException {
    byte[] body = json.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
  }

  @Override public void close() { server.stop(0); }
}
