/*
 * Stand-in for the SDK's remote servers (app2.archiver.example, dl.archiver.example,
 * cache.example, api.gamebox.example, app2.appstore.example), which no machine here can reach.
 * One HTTPS server on 127.0.0.1 answers for all of them from its own data, stubs/api/data.properties,
 * and the files under stubs/api/files: the signed download request, file downloads with Range
 * resume, update details, the country, holiday dates and the real-name check of an id number.
 * The JVMs that talk to it map those names here with a hosts file and trust its self-signed
 * certificate (both made by the build). It prints each request it gets.
 * Alone: java stubs/java/com/mitanor/archiver/stub/ApiStub.java target/stub-key.p12 stubpass stubs
 */
package com.mitanor.archiver.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiStub {
    private static final Pattern JSON_FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static ApiStub running;

    /** Its data: apps (nonce, zip, vercode, update text, url), the country, holiday dates. */
    public final Properties data = new Properties();
    /** One line per request: method, host, path and any Range header. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private final File root;

    public ApiStub(File root, File keyStore, String password, int port) throws Exception {
        this.root = root;
        reset();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /**
     * The stand-in of this JVM on port 443, started on first use from the build's system
     * properties stub.root, stub.keystore and stub.storepass.
     */
    public static synchronized ApiStub startOnce() throws Exception {
        if (running == null) {
            running = new ApiStub(new File(System.getProperty("stub.root")),
                    new File(System.getProperty("stub.keystore")), System.getProperty("stub.storepass"), 443);
        }
        return running;
    }

    /** Reads the data file again and forgets the logged requests. */
    public void reset() throws IOException {
        data.clear();
        try (InputStream in = new FileInputStream(new File(root, "api/data.properties"))) {
            data.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
        }
        log.clear();
    }

    public static void main(String[] args) throws Exception {
        new ApiStub(new File(args[2]), new File(args[0]), args[1], args.length > 3 ? Integer.parseInt(args[3]) : 443);
        System.out.println("[ApiStub] https://127.0.0.1 ready");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        String line = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host") + path
                + (range == null ? "" : " Range: " + range);
        log.add(line);
        System.out.println("[ApiStub] " + line);
        try {
            switch (path) {
                case "/app_download_v2":
                    reply(exchange, download(body(exchange)));
                    break;
                case "/detail_id_sdk":
                    reply(exchange, detail(query(exchange).get("id")));
                    break;
                case "/get_country":
                    reply(exchange, ok("\"country\":" + quote(data.getProperty("country"))));
                    break;
                case "/config_holiday":
                    reply(exchange, holidays());
                    break;
                case "/user_no_real_name":
                    reply(exchange, realName(body(exchange)));
                    break;
                default:
                    serveFile(exchange, path, range);
            }
        } finally {
            exchange.close();
        }
    }

    /** ext must be MD5 of app_id, code, sign, time and the app's nonce, joined in that order. */
    private String download(Map<String, String> request) throws IOException {
        String appId = request.get("app_id");
        String nonce = data.getProperty("app." + appId + ".nonce");
        if (nonce == null) {
            return fail(0, "应用不存在");
        }
        String expected = md5(request.get("app_id") + request.get("code") + request.get("sign") + request.get("time") + nonce);
        if (!expected.equals(request.get("ext"))) {
            return fail(0, "签名校验失败，请联系客服");
        }
        String zip = data.getProperty("app." + appId + ".zip");
        File file = zip == null ? null : new File(root, "api/files/" + zip);
        if (file == null || !file.isFile()) {
            return fail(103, "资源不存在");
        }
        return ok("\"path\":" + quote("https://dl.archiver.example/" + zip) + ",\"size\":" + file.length());
    }

    private String detail(String id) {
        String vercode = data.getProperty("app." + id + ".vercode");
        if (vercode == null) {
            return fail(0, "应用不存在");
        }
        return ok("\"vercode\":" + Integer.parseInt(vercode)
                + ",\"update_des\":" + quote(data.getProperty("app." + id + ".update_des", ""))
                + ",\"url\":" + quote(data.getProperty("app." + id + ".url", "")));
    }

    private String holidays() {
        StringBuilder list = new StringBuilder();
        for (String day : data.getProperty("holidays", "").split(",")) {
            if (!day.trim().isEmpty()) {
                list.append(list.length() == 0 ? "" : ",").append(quote(day.trim()));
            }
        }
        return ok("\"holiday_periods\":[" + list + "]");
    }

    /**
     * An 18-character id number: 17 digits, then a check character over them (ISO 7064 MOD 11-2),
     * with the birth date yyyyMMdd at characters 7 to 14. The birthday is answered as epoch
     * seconds of that day's start in China.
     */
    private String realName(Map<String, String> request) {
        String name = request.get("name");
        String id = request.get("id_card");
        if (name == null || name.trim().isEmpty()) {
            return fail(0, "请输入真实姓名");
        }
        if (id == null || !id.matches("\\d{17}[\\dXx]")) {
            return fail(0, "身份证号码格式错误");
        }
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * weights[i];
        }
        if ("10X98765432".charAt(sum % 11) != Character.toUpperCase(id.charAt(17))) {
            return fail(0, "身份证号码校验失败");
        }
        LocalDate birthday;
        try {
            birthday = LocalDate.parse(id.substring(6, 14),
                    DateTimeFormatter.ofPattern("uuuuMMdd").withResolverStyle(ResolverStyle.STRICT));
        } catch (RuntimeException e) {
            return fail(0, "身份证号码出生日期错误");
        }
        long seconds = birthday.atStartOfDay(ZoneId.of("Asia/Shanghai")).toEpochSecond();
        return ok("\"birthday\":" + quote(String.valueOf(seconds)));
    }

    private void serveFile(HttpExchange exchange, String path, String range) throws IOException {
        File files = new File(root, "api/files").getCanonicalFile();
        File file = new File(files, path).getCanonicalFile();
        if (!"GET".equals(exchange.getRequestMethod()) || !file.isFile() || !file.getPath().startsWith(files.getPath())) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        int from = 0;
        if (range != null && range.matches("bytes=\\d+-")) {
            from = Integer.parseInt(range.substring(6, range.length() - 1));
            if (from >= bytes.length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, bytes.length - from);
        // Served at a limited rate, 2 KB every 10 ms, as over a real network.
        try (OutputStream out = exchange.getResponseBody()) {
            for (int at = from; at < bytes.length; at += 2048) {
                out.write(bytes, at, Math.min(2048, bytes.length - at));
                out.flush();
                Thread.sleep(10);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            System.out.println("[ApiStub] 客户端断开: " + path);
        }
    }

    private static Map<String, String> body(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> fields = new HashMap<>();
        Matcher matcher = JSON_FIELD.matcher(text);
        while (matcher.find()) {
            fields.put(matcher.group(1), matcher.group(2).replace("\\/", "/").replace("\\\"", "\"").replace("\\\\", "\\"));
        }
        return fields;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> fields = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return fields;
    }

    private static void reply(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String ok(String fields) {
        return "{\"code\":1,\"data\":{" + fields + "}}";
    }

    private static String fail(int code, String msg) {
        return "{\"code\":" + code + ",\"msg\":" + quote(msg) + "}";
    }

    private static String quote(String text) {
        return "\"" + (text == null ? "" : text.replace("\\", "\\\\").replace("\"", "\\\"")) + "\"";
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
