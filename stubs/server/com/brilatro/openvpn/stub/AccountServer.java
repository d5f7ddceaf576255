// Stand-in for the provider's account server, which can't be had here: a small HTTP server on
// 127.0.0.1 written from the app's calls. It keeps accounts, sessions, keys and routes in memory
// and builds each key's archive of .ovpn files. Sign-up makes free accounts only; a paid tariff is
// set by a test's own call to setPaid, which no request can reach.
// Start it on its own: java stubs/server/com/brilatro/openvpn/stub/AccountServer.java [port]
package com.brilatro.openvpn.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

/**
 * Each request first waits delayMillis, then handle merges the query string and the form body into
 * one map (a body value wins over a query value with the same name). Paths that start with
 * /clients/vpn_keys/s and end in .tar.gz get a key's archive, and any other path goes to answer,
 * which gives 404 for paths it doesn't know. A successful login or f_login sets a sid cookie, and
 * account_f needs that cookie to find the account before it issues a new key.
 */
public class AccountServer {
    public static final int FREE_TARIFF = 88;
    // country;kind;address;flag drawable name;route id ("ded" lines are left out of Quadro VPN)
    static final String[] SERVERS = {
        "Czech;std;127.0.0.11;flag_cz;11",
        "Canada;std;127.0.0.12;flag_ca;12",
        "Denmark;std;127.0.0.13;flag_dk;13",
        "Germany;std;127.0.0.14;flag_de;14",
        "USA;ded;127.0.0.16;flag_us;16",
        "Netherlands;std;127.0.0.15;flag_nl;15",
    };
    static final int FREE_SERVERS = 2;
    // the archive's files and the servers that they point at
    static final String[][] KEY_FILES = {{"Czech.ovpn", "127.0.0.11"}, {"Canada.ovpn", "127.0.0.12"}, {"Denmark.ovpn", "127.0.0.13"}};

    public static class Account {
        final String passMd5;
        public int tariff = FREE_TARIFF;
        public String balance = "0";
        public String subscriptionEnd = "unlim";
        public String key;
        public final Map<String, String> routes = new ConcurrentHashMap<String, String>();

        Account(String passMd5) {
            this.passMd5 = passMd5;
        }
    }

    // A test's own setting: how long each answer takes (a slow network)
    public volatile long delayMillis;
    private final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();
    private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
    private final HttpServer server;

    public AccountServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        AccountServer stub = new AccountServer(args.length > 0 ? Integer.parseInt(args[0]) : 8480);
        System.out.println("account server stub on " + stub.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public Account account(String email) {
        return accounts.get(email);
    }

    // A test's own call: a paid account with its tariff, balance and subscription end
    public Account setPaid(String email, String password, int tariff, String balance, String subscriptionEnd) {
        Account account = accounts.computeIfAbsent(email, e -> new Account(md5(password)));
        account.tariff = tariff;
        account.balance = balance;
        account.subscriptionEnd = subscriptionEnd;
        return account;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Thread.sleep(delayMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Map<String, String> q = params(exchange.getRequestURI().getRawQuery());
        q.putAll(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        int status = 200;
        if (path.startsWith("/clients/vpn_keys/s") && path.endsWith(".tar.gz")) {
            body = keyArchive(path.substring("/clients/vpn_keys/s".length(), path.length() - ".tar.gz".length()));
            if (body == null) status = 404;
        } else {
            String answer = answer(path, q, exchange);
            if (answer == null) status = 404;
            body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(String path, Map<String, String> q, HttpExchange exchange) {
        switch (path) {
            case "/clients/vpn_client/freesignup":
                String email = q.getOrDefault("signup_email", "");
                if (email.isEmpty() || accounts.putIfAbsent(email, new Account(md5(q.getOrDefault("signup_pass", "")))) != null) return "bad";
                return "ok";
            case "/clients/vpn_client/login": {
                Account account = signIn(q.get("login"), q.get("pass"), exchange);
                if (account == null) return "bad";
                if ("get_keyh".equals(q.get("cmd"))) return account.key != null ? "OK-" + account.key : "please_gen";
                if (account.tariff == FREE_TARIFF) return "podpiska_end?f";
                return subscriptionRuns(account) ? "ok" : "podpiska_end";
            }
            case "/clients/vpn_client/f_login": {
                Account account = signIn(q.get("login"), q.get("pass"), exchange);
                if (account == null || account.tariff != FREE_TARIFF) return "bad";
                if (account.key == null) account.key = newKey();
                return "OK-" + account.key;
            }
            case "/clients/account_f": {
                Account account = accounts.get(sessions.getOrDefault(cookie(exchange), ""));
                if (account == null || !"key_generate".equals(q.get("cmd"))) return "bad";
                account.key = newKey();
                return "ok";
            }
            case "/clients/vpn_client/serv_base_en":
            case "/clients/vpn_client/serv_base_f":
                int count = path.endsWith("_f") ? FREE_SERVERS : SERVERS.length;
                return String.join("\n", Arrays.copyOf(SERVERS, count)) + "\n";
            case "/clients/vpn_client/cabinet": {
                Account account = find(q.get("apro_login"), q.get("apro_pass"));
                if (account == null) return "bad";
                return account.balance + ";" + account.tariff + ";" + account.subscriptionEnd;
            }
            case "/clients/vpn_client/time":
                return "\n" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            case "/clients/vpn_client/quad_save_route":
            case "/clients/vpn_client/double_save_route": {
                Account account = find(q.get("user"), q.get("pass"));
                if (account == null) return "bad";
                for (Map.Entry<String, String> p : q.entrySet()) {
                    if (p.getKey().matches("\\d+")) account.routes.put(path.contains("quad") ? "quad" : "double", p.getKey() + "=" + p.getValue());
                }
                return "ok";
            }
            default:
                return null;
        }
    }

    private Account find(String email, String passMd5) {
        Account account = email == null ? null : accounts.get(email);
        return account != null && account.passMd5.equals(passMd5) ? account : null;
    }

    private Account signIn(String email, String passMd5, HttpExchange exchange) {
        Account account = find(email, passMd5);
        if (account != null) {
            String session = UUID.randomUUID().toString();
            sessions.put(session, email);
            exchange.getResponseHeaders().add("Set-Cookie", "sid=" + session + "; Path=/");
        }
        return account;
    }

    private static String cookie(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header != null) {
            for (String part : header.split(";")) {
                if (part.trim().startsWith("sid=")) return part.trim().substring(4);
            }
        }
        return "";
    }

    private static boolean subscriptionRuns(Account account) {
        if (account.subscriptionEnd.equals("unlim")) return true;
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(account.subscriptionEnd).after(new Date());
        } catch (ParseException e) {
            return false;
        }
    }

    private static String newKey() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    // The key's .ovpn files in a tar.gz; the cert line names the key with five characters after it
    private byte[] keyArchive(String key) throws IOException {
        if (accounts.values().stream().noneMatch(a -> key.equals(a.key))) return null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream tar = new GZIPOutputStream(bytes)) {
            for (String[] file : KEY_FILES) {
                byte[] data = ("client\ndev tun\nproto udp\nremote " + file[1] + " 40138 udp\nauth-user-pass\nca ca.crt\ncert "
                        + key + ".cert\n").getBytes(StandardCharsets.UTF_8);
                byte[] header = new byte[512];
                put(header, 0, file[0]);
                put(header, 100, "0000644");
                put(header, 108, "0000000");
                put(header, 116, "0000000");
                put(header, 124, String.format("%011o", data.length));
                put(header, 136, String.format("%011o", System.currentTimeMillis() / 1000));
                Arrays.fill(header, 148, 156, (byte) ' ');
                header[156] = '0';
                put(header, 257, "ustar");
                put(header, 263, "00");
                int sum = 0;
                for (byte b : header) sum += b & 0xff;
                put(header, 148, String.format("%06o", sum));
                header[154] = 0;
                tar.write(header);
                tar.write(data);
                tar.write(new byte[(512 - data.length % 512) % 512]);
            }
            tar.write(new byte[1024]);
        }
        return bytes.toByteArray();
    }

    private static void put(byte[] header, int offset, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, header, offset, bytes.length);
    }

    private static Map<String, String> params(String encoded) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (encoded == null || encoded.isEmpty()) return params;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    static String md5(String text) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
