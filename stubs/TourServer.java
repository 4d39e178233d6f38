/*
 * Stand-in for the tour server, which no machine here reaches. It serves GET /build/<id>.zip as
 * the zip of folder <root>/<id> (tour.json, icons/<icon>.png, sequence-<n>-0.html, counter pages),
 * made on each request, and 404 for an unknown id. MenuActivity downloads from it when the Java
 * system property tours.url is http://127.0.0.1:<port>/build/.
 *
 * Run: java stubs/TourServer.java <root> [port]   (port 8080 by default)
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class TourServer {

    /** Starts serving root on 127.0.0.1:port (0 picks a free port). */
    public static HttpServer start(File root, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/build/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/build/".length());
            File tour = new File(root, name.replaceFirst("\\.zip$", ""));
            if (!name.matches("[\\w-]+\\.zip") || !tour.isDirectory()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = zip(tour);
                exchange.getResponseHeaders().set("Content-Type", "application/zip");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    private static byte[] zip(File tour) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            add(zip, tour, "");
        }
        return bytes.toByteArray();
    }

    /** Each folder's entry comes before its files, as the app's unzip makes folders from them. */
    private static void add(ZipOutputStream zip, File folder, String prefix) throws IOException {
        for (File file : folder.listFiles()) {
            String name = prefix + file.getName();
            if (file.isDirectory()) {
                zip.putNextEntry(new ZipEntry(name + "/"));
                zip.closeEntry();
                add(zip, file, name + "/");
            } else {
                zip.putNextEntry(new ZipEntry(name));
                Files.copy(file.toPath(), zip);
                zip.closeEntry();
            }
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Serving " + args[0] + " at http://127.0.0.1:" + server.getAddress().getPort() + "/build/");
    }
}
