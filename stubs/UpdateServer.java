// Stand-in (not the product): the update server, an S3 bucket in production.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the update server (an S3 bucket in production), on loopback: answers HEAD and GET
 * for the files of a folder with Content-Length, Last-Modified, ETag (the file's MD5, quoted, taken
 * when the file is published, as the bucket stores it at upload), x-amz-meta-joltversion and
 * x-amz-meta-joltavailability, and 304 to an If-Modified-Since that the file is not newer than.
 *
 * <p>Run: java stubs/UpdateServer.java PORT FOLDER [FILE=VERSION:ROLLOUT_PERCENT ...]
 */
public class UpdateServer {
  private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.RFC_1123_DATE_TIME;

  private final HttpServer server;
  private final Path folder;
  private final Map<String, String[]> metadata = new ConcurrentHashMap<>();
  private final Map<String, String> etags = new ConcurrentHashMap<>();

  public UpdateServer(int port, Path folder) throws IOException {
    this.folder = folder.toAbsolutePath().normalize();
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  /** Records a file's version and rollout percent and takes its ETag now. */
  public UpdateServer publish(String name, String version, int rolloutPercent) throws IOException {
    metadata.put(name, new String[] {version, Integer.toString(rolloutPercent)});
    etags.put(name, md5(folder.resolve(name)));
    return this;
  }

  public String url(String name) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      String name = exchange.getRequestURI().getPath().substring(1);
      Path file = folder.resolve(name).normalize();
      boolean head = "HEAD".equals(exchange.getRequestMethod());
      if (!file.startsWith(folder) || !Files.isRegularFile(file)
          || !(head || "GET".equals(exchange.getRequestMethod()))) {
        exchange.sendResponseHeaders(404, -1);
        return;
      }
      Instant modified = Files.getLastModifiedTime(file).toInstant().truncatedTo(java.time.temporal.ChronoUnit.SECONDS);
      var headers = exchange.getResponseHeaders();
      headers.set("Last-Modified", HTTP_DATE.format(modified.atZone(ZoneOffset.UTC)));
      headers.set("ETag", '"' + etags.computeIfAbsent(name, n -> md5(file)) + '"');
      String[] meta = metadata.get(name);
      if (meta != null) {
        headers.set("x-amz-meta-joltversion", meta[0]);
        headers.set("x-amz-meta-joltavailability", meta[1]);
      }
      String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
      if (since != null && !modified.isAfter(ZonedDateTime.parse(since, HTTP_DATE).toInstant())) {
        exchange.sendResponseHeaders(304, -1);
        return;
      }
      long size = Files.size(file);
      if (head) {
        headers.set("Content-Length", Long.toString(size));
        exchange.sendResponseHeaders(200, -1);
        return;
      }
      exchange.sendResponseHeaders(200, size);
      try (OutputStream body = exchange.getResponseBody()) {
        Files.copy(file, body);
      }
    }
  }

  static String md5(Path file) {
    try {
      byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file));
      return String.format("%032x", new BigInteger(1, digest));
    } catch (IOException | NoSuchAlgorithmException e) {
      throw new IllegalStateException("cannot hash " + file, e);
    }
  }

  public static void main(String[] args) throws IOException {
    UpdateServer server = new UpdateServer(Integer.parseInt(args[0]), Paths.get(args[1]));
    for (int i = 2; i < args.length; i++) {
      String[] nameAndMeta = args[i].split("=", 2);
      String[] versionAndRollout = nameAndMeta[1].split(":", 2);
      server.publish(nameAndMeta[0], versionAndRollout[0], Integer.parseInt(versionAndRollout[1]));
    }
    System.out.println("Update server stand-in at " + server.url(""));
  }
}
