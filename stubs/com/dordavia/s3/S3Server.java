/*
 * Stand-in for the app's cloud storage (Amazon S3). It speaks the part of the S3 REST API that the
 * AWS SDK's AmazonS3Client and TransferUtility use, with path-style addresses
 * (http://localhost:<port>/<bucket>/<key>): PUT, GET and DELETE of an object.
 * Objects are kept as files in a folder (<folder>/<bucket>/<key>); the ETag is the hex MD5 of the
 * content. Signatures are not checked.
 *
 * Start alone: java -cp target/classes com.dordavia.s3.S3Server [port] [folder]
 * (defaults: the s3.port setting or 8090, and target/s3).
 */
package com.dordavia.s3;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class S3Server {

    public static final int DEFAULT_PORT = 8090;

    private static HttpServer server;
    private static File root;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("s3.port", DEFAULT_PORT);
        File folder = new File(args.length > 1 ? args[1] : "target/s3");
        start(port, folder);
        System.out.println("S3 stand-in on http://localhost:" + port + "/, objects in " + folder.getAbsolutePath());
    }

    /** Serves the objects kept under {@code folder} on loopback at {@code port}. */
    public static synchronized void start(int port, File folder) throws IOException {
        stop();
        root = folder;
        root.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", S3Server::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = URI.create(exchange.getRequestURI().getRawPath()).getPath();
            // "/bucket/key/with/slashes": the bucket is the first segment and the key the rest.
            String[] parts = path.substring(1).split("/", 2);
            if (parts.length < 2 || parts[0].isEmpty() || parts[1].isEmpty()) {
                error(exchange, 400, "InvalidRequest", "An object request needs /<bucket>/<key>");
                return;
            }
            File file = new File(new File(root, parts[0]), parts[1]);
            switch (exchange.getRequestMethod()) {
                case "PUT":
                    putObject(exchange, file);
                    break;
                case "GET":
                    getObject(exchange, file, parts[1]);
                    break;
                case "DELETE":
                    // S3 answers 204 whether or not the object was there.
                    Files.deleteIfExists(file.toPath());
                    exchange.sendResponseHeaders(204, -1);
                    break;
                default:
                    error(exchange, 405, "MethodNotAllowed", exchange.getRequestMethod());
                    break;
            }
        } finally {
            exchange.close();
        }
    }

    private static void putObject(HttpExchange exchange, File file) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String sha = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
        if (sha != null && sha.startsWith("STREAMING-")) {
            body = decodeChunks(body);
        }
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body);
        exchange.getResponseHeaders().set("ETag", etag(body));
        exchange.sendResponseHeaders(200, -1);
    }

    private static void getObject(HttpExchange exchange, File file, String key) throws IOException {
        if (!file.isFile()) {
            error(exchange, 404, "NoSuchKey", "The specified key does not exist: " + key);
            return;
        }
        byte[] content = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("ETag", etag(content));
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, content.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content);
        }
    }

    /**
     * Undoes the aws-chunked encoding of a signed streaming upload: each chunk is
     * "<hex size>;chunk-signature=<sig>\r\n<data>\r\n", ending with a chunk of size 0.
     */
    private static byte[] decodeChunks(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < body.length) {
            int lineEnd = indexOfCrLf(body, pos);
            String header = new String(body, pos, lineEnd - pos, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";")[0].trim(), 16);
            if (size == 0) {
                break;
            }
            out.write(body, lineEnd + 2, size);
            pos = lineEnd + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private static int indexOfCrLf(byte[] data, int from) {
        for (int i = from; i < data.length - 1; i++) {
            if (data[i] == '\r' && data[i + 1] == '\n') {
                return i;
            }
        }
        return data.length;
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        byte[] xml = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>"
                + message.replace("&", "&amp;").replace("<", "&lt;") + "</Message></Error>")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.sendResponseHeaders(status, xml.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(xml);
        }
    }

    private static String etag(byte[] content) {
        try {
            StringBuilder hex = new StringBuilder("\"");
            for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
                hex.append(String.format("%02x", b));
            }
            return hex.append('"').toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
