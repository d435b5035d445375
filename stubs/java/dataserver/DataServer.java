// Stand-in for the app's data server (https://s3.amazonaws.com/bastapp/), which can't be had here.
// Serves the files under stubs/data over HTTP on 127.0.0.1 as they are, except that "$SERVER/" in a
// JSON file becomes this server's own address; "<folder>.zip" is zipped from that folder when asked.
// Start it alone with: java stubs/java/dataserver/DataServer.java [port]
package dataserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DataServer {

    private final File root;
    private final HttpServer server;

    public DataServer(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        File file = new File(root, path);
        File folder = new File(root, path.replaceFirst("\\.zip$", ""));
        byte[] body = null;
        if (file.isFile()) {
            body = Files.readAllBytes(file.toPath());
            if (path.endsWith(".json")) {
                body = new String(body, StandardCharsets.UTF_8).replace("$SERVER/", url()).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            }
        } else if (path.endsWith(".zip") && folder.isDirectory()) {
            body = zip(folder);
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /** Entries are "<folder>/<file>", so unzipping gives the folder itself. */
    private static byte[] zip(File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File file : folder.listFiles()) {
                zip.putNextEntry(new ZipEntry(folder.getName() + "/" + file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        DataServer server = new DataServer(new File("stubs/data"), args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Data server at " + server.url());
    }
}
