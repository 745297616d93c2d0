package server;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The stub server's port for http and https alike: the app turns links into https keeping host and
 * port, so both must be answered there. A connection whose first byte opens a TLS handshake (0x16)
 * goes on to an HttpsServer with the self-signed key pair of stub-tls.p12 (made by keytool during
 * the build, see pom.xml), any other to the plain HttpServer; both run the same handler.
 */
final class Tls {
    /** The key store's password; the test runs trust the same file through javax.net.ssl.trustStore. */
    static final char[] PASSWORD = "stub-tls".toCharArray();

    final ServerSocket front;
    final HttpsServer https;
    final int http;

    Tls(int port, int http, HttpHandler handler) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Tls.class.getResourceAsStream("stub-tls.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        https.createContext("/", handler);
        https.setExecutor(Executors.newCachedThreadPool(r -> daemon(r, false)));
        https.start();
        this.http = http;
        front = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        daemon(() -> {
            while (!front.isClosed()) {
                try {
                    Socket s = front.accept();
                    daemon(() -> join(s), true);
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, true);
    }

    int port() {
        return front.getLocalPort();
    }

    void close() {
        quietly(front);
        https.stop(0);
    }

    /** Pipes one client connection to the HttpsServer when it starts with a TLS handshake, else to the HttpServer. */
    void join(Socket s) {
        try {
            InputStream in = s.getInputStream();
            int first = in.read();
            if (first < 0) {
                s.close();
                return;
            }
            Socket back = new Socket(InetAddress.getByName("127.0.0.1"), first == 0x16 ? https.getAddress().getPort() : http);
            back.getOutputStream().write(first);
            daemon(() -> pipe(in, back, s), true);
            pipe(back.getInputStream(), s, back);
        } catch (IOException e) {
            quietly(s);
        }
    }

    /** Copies until either side ends, then closes both. */
    static void pipe(InputStream from, Socket to, Socket other) {
        try {
            from.transferTo(to.getOutputStream());
        } catch (IOException e) {
            // the other side closed
        }
        quietly(to);
        quietly(other);
    }

    static void quietly(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // already closed
        }
    }

    static Thread daemon(Runnable r, boolean start) {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        if (start) t.start();
        return t;
    }
}
