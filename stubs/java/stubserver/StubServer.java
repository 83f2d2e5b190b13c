/*
 * Stand-in for the game's servers, which cannot be had here; not the real servers. One program
 * serves on this machine every server that the project calls, each answer built from the request
 * and from what the server holds:
 * - gRPC services listen on the PayPort that src/main/assets/config.properties names;
 * - HTTP(S) servers are reached through a proxy that the run sets as the JVM's proxy
 *   (useFromThisJvm). The proxy terminates TLS with certificates of its own CA, which the run
 *   trusts; a host that no route names goes to the routes for any host (routeAnyHost).
 * Each server registers its routes in start(); its own file says what it stands for.
 */
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import io.grpc.BindableService;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;

public final class StubServer {
    private static final char[] PASSWORD = "stub".toCharArray();
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    private static final Map<String, Map<String, HttpHandler>> routes = new ConcurrentHashMap<>();
    private static final Map<String, HttpHandler> anyHostRoutes = new ConcurrentHashMap<>();
    private static final List<BindableService> services = new ArrayList<>();
    private static final Map<String, SSLContext> hostContexts = new HashMap<>();
    private static final AtomicLong serial = new AtomicLong(System.currentTimeMillis());
    private static final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    });

    private static boolean started;
    private static int httpPort;
    private static int proxyPort;
    private static KeyPair caKey;
    private static X509Certificate caCert;

    private StubServer() {
    }

    /** Starts every server once per JVM. */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        PlatformServer.register();

        UserAcquisitionServer.register();
        CouponServer.register();

        ActiveUserServer.register();
        AdultAuthServer.register();
        OtaServer.register();

        MercuryServer.register();
        OfferwallServer.register();
        PushServer.register();

        HiveIAPGatewayServer.register();
        LebiWalletServer.register();

        StoreBillingServer.register();

        LoginCenterServer.register();
        HubServer.register();

        SecurityGatewayServer.register();

        HttpServer http = HttpServer.create(new InetSocketAddress(LOOPBACK, 0), 0);
        http.createContext("/", StubServer::dispatch);
        http.setExecutor(pool);
        http.start();
        httpPort = http.getAddress().getPort();

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // The CA key and certificate exist only in memory, so each JVM run makes a new CA. After
        // useFromThisJvm, the default context trusts only that CA, so certificates from any other
        // CA are not accepted.
        caKey = generator.generateKeyPair();
        caCert = certificate(caKey.getPublic(), null);

        ServerSocket proxy = new ServerSocket(0, 50, LOOPBACK);
        proxyPort = proxy.getLocalPort();
        pool.execute(() -> acceptProxy(proxy));

        startGrpc();
        started = true;
    }

    /**
     * The run's setting: points this JVM's HTTP and HTTPS proxy at the stand-in and trusts its CA.
     * Requests to this machine itself (the gRPC ports) go direct, as http.nonProxyHosts says.
     */
    public static void useFromThisJvm() throws Exception {
        start();
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", LOOPBACK.getHostAddress());
            System.setProperty(scheme + ".proxyPort", String.valueOf(proxyPort));
        }
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("stub-ca", caCert);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    /** Serves host's requests whose path starts with pathPrefix (the longest prefix wins). */
    public static void route(String host, String pathPrefix, HttpHandler handler) {
        routes.computeIfAbsent(host, h -> new ConcurrentHashMap<>()).put(pathPrefix, handler);
    }

    /**
     * Serves, for every host that no route names, the requests whose path starts with pathPrefix:
     * for servers whose addresses the code hides, which the proxy learns only from the requests.
     */
    public static void routeAnyHost(String pathPrefix, HttpHandler handler) {
        anyHostRoutes.put(pathPrefix, handler);
    }

    /** Adds a gRPC service to the server on the configured port. */
    public static void grpc(BindableService service) {
        services.add(service);
    }

    // ---- helpers for the servers ----

    public static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    public static JsonObject json(HttpExchange exchange) throws IOException {
        return JsonParser.parseString(body(exchange)).getAsJsonObject();
    }

    /** Parses an application/x-www-form-urlencoded body or query. */
    public static Map<String, String> form(String encoded) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return fields;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    public static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void replyJson(HttpExchange exchange, Object json) throws IOException {
        reply(exchange, 200, "application/json; charset=utf-8", json.toString());
    }

    /** A data file of the stand-ins, in stubs/data. */
    public static String data(String name) throws IOException {
        return new String(Files.readAllBytes(Paths.get("stubs", "data", name)), StandardCharsets.UTF_8);
    }

    public static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- HTTP routing ----

    private static void dispatch(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String host = uri.getHost();
            if (host == null) {
                host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            }
            HttpHandler handler = null;
            int matched = -1;
            // A host with any route of its own never falls back to the any-host routes, even when
            // none of its prefixes match the path; such a request gets 404.
            for (Map.Entry<String, HttpHandler> route : routes.getOrDefault(host, anyHostRoutes).entrySet()) {
                if (uri.getPath().startsWith(route.getKey()) && route.getKey().length() > matched) {
                    handler = route.getValue();
                    matched = route.getKey().length();
                }
            }
            if (handler == null) {
                reply(exchange, 404, "text/plain", "not served: " + host + uri.getPath());
            } else {
                handler.handle(exchange);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    // ---- the proxy ----

    private static void acceptProxy(ServerSocket proxy) {
        while (true) {
            try {
                Socket client = proxy.accept();
                pool.execute(() -> tunnel(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void tunnel(Socket client) {
        try {
            byte[] head = readHead(client.getInputStream());
            String[] requestLine = new String(head, StandardCharsets.ISO_8859_1).split("\r\n", 2)[0].split(" ");
            boolean connect = requestLine[0].equals("CONNECT");
            String host = connect ? requestLine[1].replaceFirst(":\\d+$", "") : URI.create(requestLine[1]).getHost();
            Socket server = new Socket(LOOPBACK, httpPort);
            Socket inner = client;
            if (connect) {
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                client.getOutputStream().flush();
                inner = hostContext(host).getSocketFactory().createSocket(client, null, true);
            } else {
                server.getOutputStream().write(head);
            }
            Socket from = inner;
            pool.execute(() -> copy(from, server));
            copy(server, from);
        } catch (Exception e) {
            close(client);
        }
    }

    private static byte[] readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            head.write(b);
            byte[] bytes = head.toByteArray();
            int n = bytes.length;
            if (n >= 4 && bytes[n - 4] == '\r' && bytes[n - 3] == '\n' && bytes[n - 2] == '\r' && bytes[n - 1] == '\n') {
                break;
            }
        }
        return head.toByteArray();
    }

    private static void copy(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException ignored) {
            // the other side closed
        } finally {
            close(from);
            close(to);
        }
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    // ---- TLS ----

    private static synchronized SSLContext hostContext(String host) throws Exception {
        SSLContext context = hostContexts.get(host);
        if (context == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair key = generator.generateKeyPair();
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            store.setKeyEntry(host, key.getPrivate(), PASSWORD, new Certificate[] {certificate(key.getPublic(), host), caCert});
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, PASSWORD);
            context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            hostContexts.put(host, context);
        }
        return context;
    }

    // The CA's own certificate when host is null, else host's, signed by the CA.
    private static X509Certificate certificate(PublicKey key, String host) throws Exception {
        X500Name ca = new X500Name("CN=Stand-in server CA");
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(ca, BigInteger.valueOf(serial.incrementAndGet()),
                new Date(now - 86400000L), new Date(now + 30 * 86400000L), host == null ? ca : new X500Name("CN=" + host), key);
        if (host == null) {
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        } else {
            int type = host.matches("[0-9.]+") ? GeneralName.iPAddress : GeneralName.dNSName;
            builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(type, host)));
        }
        PrivateKey signer = caKey.getPrivate();
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
    }

    // ---- gRPC ----

    private static int configPort() throws IOException {
        Properties config = new Properties();
        try (InputStream in = new FileInputStream("src/main/assets/config.properties")) {
            config.load(in);
        }
        // PayPort must be present in the file. A missing key makes parseInt throw, so start fails
        // before started is set, although the HTTP server and the proxy are already running.
        return Integer.parseInt(config.getProperty("PayPort"));
    }

    private static void startGrpc() throws IOException {
        NettyServerBuilder builder = NettyServerBuilder.forPort(configPort());
        for (BindableService service : services) {
            builder.addService(service);
        }
        builder.build().start();
    }
}
