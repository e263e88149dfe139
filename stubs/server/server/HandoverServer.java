// Replacement, on this machine, for the servers the app talks to: it starts the company's REST API
// and upload servlet (HandoverApi), a Google Directions XML stand-in (Directions) on the same HTTP
// port, and an SNTP time server (SntpServer). Loopback only.
package server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Usage: {@code HandoverServer <data.json> [uploadDir]}; tests call {@link #start(Path)} and
 * {@link #stop()}.
 */
public class HandoverServer {

    public static final int HTTP_PORT = 8089;
    public static final int SNTP_PORT = 8123;

    private final HttpServer http;
    private final ExecutorService pool;
    private final SntpServer sntp;
    private final HandoverApi api;

    private HandoverServer(Path dataFile, Path uploadDir) throws IOException {
        JsonObject data = JsonParser.parseString(Files.readString(dataFile, StandardCharsets.UTF_8)).getAsJsonObject();
        api = new HandoverApi(data, uploadDir);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, HTTP_PORT), 0);
        http.createContext("/TrackerTaxi/", api);
        http.createContext("/maps/api/directions/xml", new Directions());
        http.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        pool = Executors.newFixedThreadPool(4);
        http.setExecutor(pool);
        try {
            sntp = new SntpServer(loopback, SNTP_PORT);
        } catch (IOException e) {
            http.stop(0); // frees the HTTP port already bound, so a later start can bind it
            pool.shutdownNow();
            throw e;
        }
        http.start();
        sntp.start();
    }

    /** Starts HTTP on 127.0.0.1:8089 and SNTP on UDP 127.0.0.1:8123; uploads go to target/uploads. */
    public static HandoverServer start(Path dataFile) throws IOException {
        return start(dataFile, Path.of("target", "uploads"));
    }

    public static HandoverServer start(Path dataFile, Path uploadDir) throws IOException {
        return new HandoverServer(dataFile, uploadDir);
    }

    /** The folder where uploaded files are kept, as {@code <dir>/<user>/<file name>}. */
    public Path uploadDir() {
        return api.uploadDir();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        sntp.close();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: HandoverServer <data.json> [uploadDir]");
            System.exit(2);
        }
        HandoverServer server = args.length > 1 ? start(Path.of(args[0]), Path.of(args[1])) : start(Path.of(args[0]));
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("HandoverServer: HTTP http://127.0.0.1:" + HTTP_PORT + ", SNTP udp://127.0.0.1:" + SNTP_PORT
                + ", uploads in " + server.uploadDir().toAbsolutePath());
        Thread.currentThread().join();
    }
}
