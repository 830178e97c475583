/*
 * Stand-in for HD Sync's two servers, which can't be had here: the auth server
 * (https://sync.example/auth-api-syncapp) and the upload server
 * (https://sync-service.example/upload-api-syncapp). One JDK HttpsServer on 127.0.0.1:443 serves
 * both; stubs/hosts points both names at it and its key comes from javax.net.ssl.keyStore.
 */
package syncserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;

public class SyncServer {
    private final HttpsServer server;
    private final List<String> tokens;
    private final File folder;

    private SyncServer(File folder, String... tokens) throws Exception {
        this.folder = folder;
        this.tokens = Arrays.asList(tokens);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/auth-api-syncapp", this::auth);
        server.createContext("/upload-api-syncapp", this::upload);
    }

    /** Serves both APIs, accepting the given tokens and storing uploaded logs in the folder. */
    public static SyncServer start(File folder, String... tokens) throws Exception {
        SyncServer stub = new SyncServer(folder, tokens);
        stub.server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    /** Replies exactly "OK" for a known token. */
    private void auth(HttpExchange exchange) throws IOException {
        reply(exchange, knownToken(exchange) ? "OK" : "ERROR: unknown token");
    }

    /** Takes the part "file", a gzipped log, and stores the log under its name less ".gz". */
    private void upload(HttpExchange exchange) throws IOException {
        // ISO-8859-1 maps each byte to one char, so the body can be searched as text.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String fileName = null;
        byte[] data = null;
        for (String part : body.split(boundary)) {
            int headersEnd = part.indexOf("\r\n\r\n");
            String headers = headersEnd < 0 ? "" : part.substring(0, headersEnd);
            if (!headers.contains("name=\"file\"")) {
                continue;
            }
            int nameStart = headers.indexOf("filename=\"") + 10;
            fileName = headers.substring(nameStart, headers.indexOf('"', nameStart));
            data = part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
        }
        if (!knownToken(exchange)) {
            reply(exchange, "Upload refused\nERROR: unknown token");
        } else if (data == null) {
            reply(exchange, "Upload refused\nERROR: no part named file");
        } else {
            try (GZIPInputStream log = new GZIPInputStream(new ByteArrayInputStream(data))) {
                byte[] bytes = log.readAllBytes();
                Files.write(new File(folder, fileName.replaceAll("\\.gz$", "")).toPath(), bytes);
                reply(exchange, "Received " + fileName + "\nSUCCESS");
            } catch (IOException e) {
                reply(exchange, "Upload refused\nERROR: " + fileName + " is not gzip");
            }
        }
    }

    private boolean knownToken(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String token = query.get("usertoken");
        return token != null && tokens.contains(token);
    }

    private static void reply(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
