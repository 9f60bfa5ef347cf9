// Stand-in for a SHOUTcast v1 server, for runs without a real one (JDK com.sun.net.httpserver only).
// Run: java stubs/ShoutcastServer.java PORT DIR
// - any path: the file of that name in DIR (for downloads), typed by extension;
// - /stream: the .mp3 files of DIR, in name order, over and over; each open GET is a listener;
// - /7.html: <html><body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>
//   with unique listeners by client address, max 100, bitrate 128, and the name of the file being streamed.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Serves files, an endless MP3 stream and a status line from one directory, unlike a real
 * SHOUTcast server, which relays one live source that every listener joins mid-broadcast.
 */
public class ShoutcastServer {
    static final List<String> listeners = new ArrayList<>();
    static int peak;
    static volatile String songTitle = "";

    public static void main(String[] args) throws IOException {
        Path dir = Paths.get(args[1]).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> serveFile(exchange, dir));
        server.createContext("/stream", exchange -> stream(exchange, dir));
        server.createContext("/7.html", exchange -> status(exchange, dir));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("SHOUTcast stand-in on port " + args[0] + ", stream /stream, status /7.html");
    }

    static List<Path> streamFiles(Path dir) throws IOException {
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(f -> f.toString().endsWith(".mp3")).sorted().collect(Collectors.toList());
        }
    }

    static void serveFile(HttpExchange exchange, Path dir) throws IOException {
        Path file = dir.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(dir) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "Not found");
            return;
        }
        String name = file.toString();
        String type = name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".wav") ? "audio/wav"
                : name.endsWith(".html") ? "text/html" : "application/octet-stream";
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, Files.size(file));
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file, out);
        }
    }

    static void stream(HttpExchange exchange, Path dir) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (listeners) {
            listeners.add(address);
            peak = Math.max(peak, listeners.size());
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-br", "128");
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.sendResponseHeaders(200, 0);
            // Each listener gets its own playback from the first file, and an Icy-MetaData request
            // header is ignored, so no inline song titles are sent as a real server would.
            for (List<Path> files = streamFiles(dir); !files.isEmpty(); files = streamFiles(dir)) {
                for (Path file : files) {
                    songTitle = file.getFileName().toString();
                    Files.copy(file, out);
                }
            }
        } finally {
            synchronized (listeners) {
                listeners.remove(address);
            }
        }
    }

    static void status(HttpExchange exchange, Path dir) throws IOException {
        String figures;
        synchronized (listeners) {
            // STREAMSTATUS only tells whether DIR holds .mp3 files, not whether a source is
            // connected, and SONGTITLE is whichever file any listener began last.
            figures = listeners.size() + "," + (streamFiles(dir).isEmpty() ? 0 : 1) + "," + peak + ",100,"
                    + new HashSet<>(listeners).size() + ",128," + songTitle;
        }
        send(exchange, 200, "text/html", "<html><body>" + figures + "</body></html>");
    }

    static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
