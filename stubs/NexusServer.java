// Stand-in (not the product): the Nexus repository.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the Nexus repository, over HTTPS on loopback with a self-signed certificate: holds
 * APK files, each in a repository and a group with a lastModified, answers
 * GET /service/rest/v1/search/assets?repository=R&group=/G with the assets of exactly that group
 * ({"items":[{"downloadUrl","contentType","lastModified"}...]}) and serves the files its
 * downloadUrls name.
 *
 * <p>Run: java stubs/NexusServer.java PORT KEYSTORE BASE_URL [REPOSITORY GROUP LAST_MODIFIED APK ...]
 * (KEYSTORE is target/nexus.jks of the build, password changeit; BASE_URL is how the app reaches
 * it, https://nexus.vendor.example with that name resolved to 127.0.0.1 and PORT 443).
 */
public class NexusServer {
  private static final String APK_TYPE = "application/vnd.android.package-archive";

  private final HttpsServer server;
  private final String baseUrl;
  private final List<String[]> assets = new CopyOnWriteArrayList<>();

  public NexusServer(int port, Path keyStore, String baseUrl) throws IOException, GeneralSecurityException {
    char[] password = "changeit".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(keyStore.toFile())) {
      keys.load(in, password);
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keyManagers.getKeyManagers(), null, null);
    this.baseUrl = baseUrl;
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/service/rest/v1/search/assets", this::search);
    server.createContext("/repository/", this::download);
    server.start();
  }

  /** Holds the APK in the repository's group (such as /feature-x) with its lastModified. */
  public NexusServer add(String repository, String group, String lastModified, Path apk) {
    String path = "/repository/" + repository + group + "/" + apk.getFileName();
    assets.add(new String[] {repository, group, lastModified, path, apk.toString()});
    return this;
  }

  public String downloadUrl(String repository, String group, Path apk) {
    return baseUrl + "/repository/" + repository + group + "/" + apk.getFileName();
  }

  public void stop() {
    server.stop(0);
  }

  private void search(HttpExchange exchange) throws IOException {
    Map<String, String> query = new HashMap<>();
    String raw = exchange.getRequestURI().getRawQuery();
    for (String pair : raw == null ? new String[0] : raw.split("&")) {
      String[] keyValue = pair.split("=", 2);
      query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
    }
    StringBuilder items = new StringBuilder();
    for (String[] asset : assets) {
      if (asset[0].equals(query.get("repository")) && asset[1].equals(query.get("group"))) {
        items.append(items.length() == 0 ? "" : ",")
            .append("{\"downloadUrl\":\"").append(baseUrl).append(asset[3])
            .append("\",\"contentType\":\"").append(APK_TYPE)
            .append("\",\"lastModified\":\"").append(asset[2]).append("\"}");
      }
    }
    send(exchange, 200, "application/json", ("{\"items\":[" + items + "]}").getBytes(StandardCharsets.UTF_8));
  }

  private void download(HttpExchange exchange) throws IOException {
    for (String[] asset : assets) {
      if (asset[3].equals(exchange.getRequestURI().getPath())) {
        send(exchange, 200, APK_TYPE, Files.readAllBytes(Paths.get(asset[4])));
        return;
      }
    }
    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
    try (exchange; OutputStream out = exchange.getResponseBody()) {
      exchange.getResponseHeaders().set("Content-Type", type);
      exchange.sendResponseHeaders(code, body.length);
      out.write(body);
    }
  }

  public static void main(String[] args) throws Exception {
    NexusServer server = new NexusServer(Integer.parseInt(args[0]), Paths.get(args[1]), args[2]);
    for (int i = 3; i + 3 < args.length; i += 4) {
      server.add(args[i], args[i + 1], args[i + 2], Paths.get(args[i + 3]));
    }
    System.out.println("Nexus stand-in on port " + args[0] + " for " + args[2]);
  }
}
