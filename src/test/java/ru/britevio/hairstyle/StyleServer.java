/*
 * Serves files from stubs/styles over HTTP on localhost, on the port named in a host string
 * resource, so downloads run against known files. Tests can count requests, make every answer fail
 * with 500, or set hold so each answer sends its first bytes and then waits. close opens any hold
 * before stopping, so waiting answers can finish.
 */
package ru.britevio.hairstyle;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** The style server on this machine, at the port of host_1 or host_2: serves stubs/styles. */
final class StyleServer implements AutoCloseable {
    /**
     * Counts every request, including those answered with 404 or 500.
     */
    final AtomicInteger requests = new AtomicInteger();
    /** Answers every request with a server error. */
    volatile boolean failing = false;
    /** When set, each answer stops after its first bytes until this opens. */
    volatile CountDownLatch hold = null;
    private final HttpServer server;

    StyleServer(int hostString) throws IOException {
        // Only the port of the resource's URL is used; the server always binds to localhost.
        int port = URI.create(Phone.context().getString(hostString)).getPort();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        // A cached pool lets a held answer wait without blocking the others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // The request path is appended to stubs/styles: /blonde/hf5.png reads
            // stubs/styles/blonde/hf5.png, the file Phone.servedStyle names.
            File file = new File("stubs/styles", exchange.getRequestURI().getPath());
            if (failing || !file.isFile()) {
                // Length −1 sends headers with no body.
                exchange.sendResponseHeaders(failing ? 500 : 404, -1);
                exchange.close();
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Read once, so one answer waits on one latch even if the field changes meanwhile.
                CountDownLatch wait = hold;
                int first = wait == null ? body.length : 100;
                out.write(body, 0, first);
                out.flush();
                if (wait != null) {
                    wait.await();
                }
                out.write(body, first, body.length - first);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
    }

    @Override
    public void close() {
        // Opens a held answer first so stop does not leave its thread waiting.
        if (hold != null) {
            hold.countDown();
        }
        server.stop(0);
    }
}
