// Test stand-in plumbing, not a class of any service: what the loopback stand-in servers
// (NightscoutServer, DropboxServer) share. An HTTP server on the loopback address with an
// ephemeral port that records every call and lets a test wait until the app is done with it.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

abstract class LoopbackServer implements AutoCloseable {
    /** Every call, oldest first, as the server names it. */
    public final List<String> requests = new ArrayList<>();
    private final HttpServer server;
    private final AtomicInteger open = new AtomicInteger();
    private volatile long lastAnswer = System.currentTimeMillis();

    LoopbackServer(String context) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(context, this::handle);
        server.start();
    }

    /** host:port of the server. */
    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Waits until no call has been open for half a second, so the app is done with its answers. */
    public void awaitIdle() throws InterruptedException {
        while (open.get() > 0 || System.currentTimeMillis() - lastAnswer < 500) {
            Thread.sleep(50);
        }
    }

    /** Waits until the condition holds, checking it under the server's lock. */
    public void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            synchronized (this) {
                if (condition.getAsBoolean()) {
                    return;
                }
            }
        }
        throw new AssertionError(getClass().getSimpleName() + ": condition not reached; requests " + requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        open.incrementAndGet();
        try {
            respond(exchange);
        } finally {
            lastAnswer = System.currentTimeMillis();
            open.decrementAndGet();
        }
    }

    abstract void respond(HttpExchange exchange) throws IOException;

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
