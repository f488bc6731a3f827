package com.tortavik.bsp_core.storage;

import com.tortavik.bsp_core.BSPCore;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;
import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The server-to-server bridge: a minimal RESP client over a raw socket.
 *
 * <p>Two connections, on purpose. SUBSCRIBE takes its connection over, so one socket cannot do
 * both: publishing and other commands share one socket that is kept open, and the subscribe thread
 * owns a long-lived one, answers its own idle windows with a PING, and reconnects with backoff.
 * Messages carry the sender's serverId and the subscriber ignores its own.</p>
 */
public final class RedisLink implements AutoCloseable {

    private final String host;
    private final int port;
    private final String password;
    private final boolean ssl;
    private final int db;
    private final String channel;
    private final String serverId;
    private final Consumer<String[]> onMessage;
    private volatile boolean closed;
    /** The one publishing socket, kept open across messages and reopened after a failure. */
    private volatile Socket pub;
    private InputStream pubIn;
    private OutputStream pubOut;
    private Thread subThread;
    private volatile Socket sub;
    /** Why the connection is down; empty while fine. */
    private volatile String lastError = "";
    /** True between subscribing and the subscriber dropping. */
    private volatile boolean subscribed;

    /** Read timeout while waiting for a single reply. */
    static final int REPLY_TIMEOUT_MS = 5_000;
    /** The subscriber's read window: a quiet window earns one PING, and a second silent window
     * is a dead connection to reconnect. */
    static final int LISTEN_TIMEOUT_MS = 45_000;

    public RedisLink(String host, int port, String password, boolean ssl, int db,
                     String channel, String serverId, Consumer<String[]> onMessage) {
        this.host = host;
        this.port = port;
        this.password = password;
        this.ssl = ssl;
        this.db = db;
        this.channel = channel;
        this.serverId = serverId;
        this.onMessage = onMessage;
    }

    public String describe() {
        return host + ":" + port + " channel \"" + channel + "\""
                + (subscribed ? ", listening" : lastError.isEmpty() ? ", connecting" : ", down: " + lastError);
    }

    /** Whether cross-server messages can reach this host right now. */
    public boolean listening() {
        return subscribed;
    }

    // ---- RESP -----------------------------------------------------------------------------

    /** Encode a command the way redis reads it: an array of bulk strings. */
    public static byte[] encode(String... parts) {
        // Lengths count UTF-8 bytes, not chars, as RESP requires: encode("SET", "é") gives
        // "*2\r\n$3\r\nSET\r\n$2\r\né\r\n".
        StringBuilder sb = new StringBuilder("*").append(parts.length).append("\r\n");
        for (String p : parts) {
            byte[] b = p.getBytes(StandardCharsets.UTF_8);
            sb.append('$').append(b.length).append("\r\n").append(new String(b, StandardCharsets.UTF_8))
                    .append("\r\n");
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Read one reply. Strings come back as Strings, integers as Strings, nil as null, arrays as
     * Lists, errors throw. Only this subset of RESP is understood.
     */
    @Nullable
    public static Object decode(InputStream in) throws IOException {
        int type = in.read();
        if (type < 0) throw new IOException("connection closed");
        String line = readLine(in);
        switch (type) {
            case '+':
            case ':':
                return line;
            case '-':
                throw new IOException("Redis error: " + line);
            case '$': {
                int n = Integer.parseInt(line);
                // A length of -1 is the nil bulk string.
                if (n < 0) return null;
                byte[] buf = new byte[n];
                int read = 0;
                // A single read may return fewer bytes than asked, so loop until all n payload
                // bytes are in.
                while (read < n) {
                    int r = in.read(buf, read, n - read);
                    if (r < 0) throw new IOException("connection closed");
                    read += r;
                }
                readLine(in); // the trailing CRLF
                return new String(buf, StandardCharsets.UTF_8);
            }
            case '*': {
                int n = Integer.parseInt(line);
                if (n < 0) return null;
                List<Object> out = new ArrayList<>(n);
                // Elements are decoded recursively, so nested arrays come back as nested Lists.
                for (int i = 0; i < n; i++) out.add(decode(in));
                return out;
            }
            default:
                throw new IOException("unexpected RESP type " + (char) type);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        // Header bytes are taken one per char, which holds for ASCII lines only; bulk payload
        // bytes never pass through here.
        while ((c = in.read()) >= 0) {
            if (c == '\r') {
                in.read(); // the \n
                return sb.toString();
            }
            sb.append((char) c);
        }
        throw new IOException("connection closed");
    }

    /**
     * Split a pubsub message and drop our own. Messages are "kind:serverId:payload" with the
     * payload last, because it can contain colons that would otherwise cut it apart.
     */
    @Nullable
    public static String[] parse(String message, String self) {
        // Limit 3 keeps further colons in the payload: "chat:s1:a:b" becomes ["chat", "s1",
        // "a:b"]. A message with fewer than two colons is dropped.
        String[] p = message.split(":", 3);
        if (p.length < 3 || p[1].equals(self)) return null;
        return p;
    }

    // ---- connection -----------------------------------------------------------------------

    private Socket open() throws IOException {
        return open(REPLY_TIMEOUT_MS);
    }

    private Socket open(int readTimeoutMs) throws IOException {
        SocketFactory f = ssl ? SSLSocketFactory.getDefault() : SocketFactory.getDefault();
        Socket s = f.createSocket();
        if (s instanceof SSLSocket ssls) {
            // Check that the certificate names the host we connect to.
            SSLParameters params = ssls.getSSLParameters();
            params.setEndpointIdentificationAlgorithm("HTTPS");
            ssls.setSSLParameters(params);
        }
        try {
            // Fail within seconds when the host cannot be reached.
            s.connect(new InetSocketAddress(host, port), 4000);
            // The handshake always runs under the short reply timeout, even for the subscriber, so a
            // server that accepts but never answers AUTH or SELECT fails within seconds.
            s.setSoTimeout(REPLY_TIMEOUT_MS);
            s.setKeepAlive(true);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            // An empty password skips AUTH; a rejected AUTH or SELECT throws from decode before the
            // socket is returned, and the socket is closed.
            if (!password.isEmpty()) {
                out.write(encode("AUTH", password));
                out.flush();
                decode(in);
            }
            // Database 0 is skipped, since a new connection starts on it.
            if (db != 0) {
                out.write(encode("SELECT", String.valueOf(db)));
                out.flush();
                decode(in);
            }
            // The caller sets its own read window from here.
            s.setSoTimeout(readTimeoutMs);
            return s;
        } catch (IOException | RuntimeException e) {
            closeQuietly(s);
            throw e;
        }
    }

    /** Probe the bridge: connect, authenticate, ping. */
    public String ping() throws IOException {
        // A socket of its own, closed on return, so a probe never touches the shared publishing
        // socket.
        try (Socket s = open()) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            s.getOutputStream().write(encode("PING"));
            s.getOutputStream().flush();
            return String.valueOf(decode(in));
        }
    }

    /**
     * Publish "kind:serverId:payload" on our own channel. Never throws; a failed publish is
     * logged.
     */
    public synchronized void publish(String kind, String payload) {
        if (closed) return;
        // The serverId sits in the middle so every subscriber, this one included, can drop the
        // echo of its own message.
        if (!publishTo(channel, kind + ":" + serverId + ":" + payload)) {
            BSPCore.LOGGER.warn("BSP-Core redis: could not publish ({}); the database polling covers it",
                    lastError);
        }
    }

    /**
     * Publish a pre-built message on any channel over the shared socket, with one retry on a
     * fresh socket. Returns whether it was delivered.
     */
    public synchronized boolean publishTo(String toChannel, String message) {
        if (closed) return false;
        // Two attempts: the kept-open socket may have died while idle, which only shows on write
        // or read, so the second try opens a fresh one. Both failing returns false with lastError
        // set.
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                if (pub == null || pub.isClosed()) {
                    pub = open();
                    pubIn = new BufferedInputStream(pub.getInputStream());
                    pubOut = pub.getOutputStream();
                }
                pubOut.write(encode("PUBLISH", toChannel, message));
                pubOut.flush();
                // The reply must be consumed so the next command on the shared socket reads its
                // own reply.
                decode(pubIn);
                return true;
            } catch (IOException e) {
                lastError = e.getMessage() == null ? e.toString() : e.getMessage();
                closeQuietly(pub);
                pub = null;
            }
        }
        return false;
    }

    /**
     * One round trip on the shared socket, retried once on a connection failure. An error the
     * server actually sent is thrown at once, because the command already reached it.
     */
    public synchronized Object call(String... args) throws IOException {
        if (closed) throw new IOException("closed");
        IOException failed = null;
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                if (pub == null || pub.isClosed()) {
                    pub = open();
                    pubIn = new BufferedInputStream(pub.getInputStream());
                    pubOut = pub.getOutputStream();
                }
                pubOut.write(encode(args));
                pubOut.flush();
                return decode(pubIn);
            } catch (IOException e) {
                // The prefix matches the message decode builds for a '-' reply; such a reply was
                // read in full, so the socket stays in step and is kept. String.valueOf covers a
                // null message.
                if (String.valueOf(e.getMessage()).startsWith("Redis error")) throw e;
                failed = e;
                lastError = e.getMessage() == null ? e.toString() : e.getMessage();
                closeQuietly(pub);
                pub = null;
            }
        }
        // Reached only after both attempts failed, so failed is set.
        throw failed;
    }

    /** Why the link is down, blank while it is fine. */
    public String lastError() {
        return lastError;
    }

    // ---- subscribe ------------------------------------------------------------------------

    public void start() {
        subThread = new Thread(this::subscribeLoop, "BSP-Core redis");
        // Daemon, so the listener never keeps the JVM alive on shutdown.
        subThread.setDaemon(true);
        subThread.start();
    }

    private void subscribeLoop() {
        long backoff = 2_000;
        while (!closed) {
            try {
                // The long window keeps an idle channel from counting as a read failure every five
                // seconds.
                Socket s = open(LISTEN_TIMEOUT_MS);
                sub = s;
                InputStream in = new BufferedInputStream(s.getInputStream());
                s.getOutputStream().write(encode("SUBSCRIBE", channel));
                s.getOutputStream().flush();
                decode(in); // the subscription confirmation
                // Set only after the confirmation arrives, so listening() is true only once
                // messages can be received.
                subscribed = true;
                lastError = "";
                backoff = 2_000;
                BSPCore.LOGGER.info("BSP-Core redis: listening on {}:{} channel \"{}\"", host, port, channel);

                // A connection that went silent is either quiet or dead: a quiet window sends one
                // PING, and a second silent window drops the connection to reconnect.
                boolean pinged = false;
                while (!closed) {
                    Object v;
                    try {
                        v = decode(in);
                    } catch (SocketTimeoutException quiet) {
                        // A dead connection is noticed after at most two windows, about 90
                        // seconds.
                        if (pinged) throw new IOException("no answer to PING; reconnecting");
                        s.getOutputStream().write(encode("PING"));
                        s.getOutputStream().flush();
                        pinged = true;
                        continue;
                    }
                    // Any reply, the PING answer included, proves the connection alive.
                    pinged = false;
                    // Only ["message", channel, text] pushes are delivered; the PING answer and
                    // other replies fall through.
                    if (v instanceof List<?> l && l.size() == 3 && "message".equals(l.get(0)) && l.get(2) instanceof String text) {
                        String[] p = parse(text, serverId);
                        if (p != null) onMessage.accept(p);
                    }
                }
            } catch (IOException | RuntimeException e) {
                // RuntimeException is caught too, so a failing onMessage handler or a malformed
                // length reconnects instead of ending the thread.
                subscribed = false;
                lastError = e.getMessage() == null ? e.toString() : e.getMessage();
                if (!closed) {
                    BSPCore.LOGGER.warn("BSP-Core redis: subscriber dropped ({}); retrying in {} s",
                            lastError, backoff / 1000);
                }
            } finally {
                // Closing here frees the socket on every exit path, even when close() already
                // closed it.
                closeQuietly(sub);
                sub = null;
            }
            if (closed) return;
            try {
                Thread.sleep(backoff);
            } catch (InterruptedException e) {
                return;
            }
            // Backoff doubles up to a one-minute cap: 2, 4, 8, 16, 32, then 60 seconds.
            backoff = Math.min(60_000, backoff * 2);
        }
    }

    private static void closeQuietly(@Nullable Socket s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public void close() {
        // Set first so the subscriber, woken by its socket closing, exits instead of reconnecting.
        closed = true;
        // Closing the sockets makes any blocked read on them throw; the interrupt then cuts short
        // a backoff sleep.
        closeQuietly(pub);
        closeQuietly(sub);
        if (subThread != null) subThread.interrupt();
    }
}
