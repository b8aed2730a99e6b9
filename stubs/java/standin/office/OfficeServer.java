/*
 * Stand-in for the GaoChi office server (the app's backend at http://203.0.113.4:2180: the
 * endpoints of network/Api.kt, the H5 pages, the advert file and the update package) and for the
 * weather query (http://wthrcdn.etouch.cn/weather_mini). An HTTP server on 127.0.0.1 whose state
 * is seeded from a data file (stubs/data/office.json) and lives in memory until the next start.
 * The app points at it through the system properties gaochi.server and gaochi.weather.
 */
package standin.office;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class OfficeServer {
    private static final String DEFAULT_DATA = "stubs/data/office.json";
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern PART_NAME = Pattern.compile("[;\\s]name=\"([^\"]*)\"");
    private static final Pattern PART_FILE = Pattern.compile("filename=\"([^\"]*)\"");

    private final int port;
    private final String dataFile;
    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private JsonObject seed;
    private HttpServer http;
    private Office office;

    /** A server for the given port (0: a free one) and data file (a path, else a class-path resource). */
    public OfficeServer(int port, String dataFile) {
        this.port = port;
        this.dataFile = dataFile;
    }

    public OfficeServer(int port) {
        this(port, DEFAULT_DATA);
    }

    /** Starts the server on 127.0.0.1 and returns its base URL, e.g. http://127.0.0.1:8080. */
    public synchronized String start() throws IOException {
        seed = JsonParser.parseString(new String(resource(Paths.get(dataFile).getFileName().toString(), dataFile), StandardCharsets.UTF_8)).getAsJsonObject();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Throwable t) {
                Office.LOG.log(Level.WARNING, "request failed: " + exchange.getRequestURI(), t);
                send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "office-stand-in");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        reset();
        Office.LOG.info("GaoChi office stand-in at " + baseUrl());
        return baseUrl();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Drops everything stored since the start: the state is the data file's again. */
    public synchronized void reset() {
        office = new Office(seed, baseUrl());
    }

    public synchronized void stop() {
        if (http != null) http.stop(0);
        http = null;
    }

    /** Runs the server alone: {@code OfficeServer [port [data file]]}. */
    public static void main(String[] args) throws IOException {
        OfficeServer server = new OfficeServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? args[1] : DEFAULT_DATA);
        String base = server.start();
        System.out.println("GaoChi office stand-in: " + base + "  (app: -Dgaochi.server=" + base
                + " -Dgaochi.weather=" + base + "/weather_mini)");
    }

    // ---- requests -----------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        Map<String, String> params = new LinkedHashMap<>(query);
        Map<String, Office.Upload> files = new HashMap<>();
        if (ex.getRequestMethod().equals("POST")) {
            byte[] body = read(ex.getRequestBody());
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Matcher boundary = BOUNDARY.matcher(type);
            if (type.startsWith("multipart/") && boundary.find()) multipart(body, boundary.group(1), params, files);
            else form(new String(body, StandardCharsets.UTF_8)).forEach(params::putIfAbsent);
        }
        Office.LOG.fine(ex.getRequestMethod() + " " + path + " " + params.keySet());
        synchronized (this) {
            route(ex, path, query, params, files);
        }
    }

    private void route(HttpExchange ex, String path, Map<String, String> query, Map<String, String> params,
                       Map<String, Office.Upload> files) throws IOException {
        String relative = path.replaceFirst("^/+", "");
        if (path.endsWith(".php") || path.contains(".php/")) {
            Map<String, Object> wrapper = new LinkedHashMap<>();
            try {
                Office.Reply reply = office.call(path, params, files);
                wrapper.put("code", "200");
                wrapper.put("msg", reply.msg);
                wrapper.put("data", reply.data);
                wrapper.put("notnum", reply.notnum);
                wrapper.put("num", reply.num);
            } catch (Office.Refusal r) {
                wrapper.put("code", r.code);
                wrapper.put("msg", r.getMessage());
                wrapper.put("data", null);
                wrapper.put("notnum", 0);
                wrapper.put("num", 0);
            }
            json(ex, gson.toJsonTree(wrapper));
        } else if (path.equals("/h5") || path.equals("/h5/")) {
            send(ex, 200, "text/html; charset=utf-8", office.hashPage().getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/h5/")) {
            send(ex, 200, "text/html; charset=utf-8", office.page(path.substring(4), query).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/weather_mini")) {
            json(ex, office.weather(query.get("city")));
        } else if (path.startsWith("/download/") && office.versionOfFile(path.substring(10)) != null) {
            send(ex, 200, "application/vnd.android.package-archive", updatePackage(office.versionOfFile(path.substring(10))));
        } else if (office.uploads.containsKey(relative)) {
            send(ex, 200, contentType(relative), office.uploads.get(relative));
        } else if (office.asset(relative) != null) {
            send(ex, 200, contentType(relative), resource(office.asset(relative), null));
        } else if (office.textFile(relative) != null) {
            send(ex, 200, "text/plain; charset=utf-8", office.textFile(relative).getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 404, "text/plain; charset=utf-8", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The parts of a multipart/form-data body: text parts go to params, file parts to files. */
    private static void multipart(byte[] body, String boundary, Map<String, String> params, Map<String, Office.Upload> files) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) break;
            start += 2;
            int next = indexOf(body, delimiter, start), headersEnd = indexOf(body, blank, start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, next - 2));
            Matcher name = PART_NAME.matcher(headers), file = PART_FILE.matcher(headers);
            if (name.find()) {
                if (file.find()) files.put(name.group(1), new Office.Upload(file.group(1), content));
                else params.putIfAbsent(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
            at = next;
        }
    }

    private static int indexOf(byte[] data, byte[] wanted, int from) {
        outer:
        for (int i = from; i <= data.length - wanted.length; i++) {
            for (int j = 0; j < wanted.length; j++) if (data[i + j] != wanted[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** Fields of a query string or form body; the first of repeated names wins. */
    private static Map<String, String> form(String text) throws UnsupportedEncodingException {
        Map<String, String> out = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) return out;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            out.putIfAbsent(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return out;
    }

    // ---- answers ------------------------------------------------------------------------------

    private void json(HttpExchange ex, JsonElement body) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    private static String contentType(String path) {
        String p = path.toLowerCase();
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        if (p.endsWith(".mp4")) return "video/mp4";
        if (p.endsWith(".txt")) return "text/plain; charset=utf-8";
        return "application/octet-stream";
    }

    /** The update package of a version: a small zip (an apk is one) naming the version it stands for. */
    private static byte[] updatePackage(JsonObject version) throws IOException {
        // The package is a zip holding only README.txt, with no manifest or code, so it cannot be
        // installed the way a real Android update package (an APK) can, although it is served with
        // the APK content type.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("README.txt"));
            zip.write(("GaoChi " + Office.s(version, "version_num") + " (stand-in update package)\n"
                    + Office.s(version, "version_note") + "\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    /** A file beside the data file, or on the class path (stubs/data is a resource folder). */
    private byte[] resource(String name, String path) throws IOException {
        Path file = path != null ? Paths.get(path) : Paths.get(dataFile).resolveSibling(name);
        if (Files.isRegularFile(file)) return Files.readAllBytes(file);
        try (InputStream in = OfficeServer.class.getResourceAsStream("/" + name)) {
            if (in == null) throw new IOException("missing data file: " + file);
            return read(in);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
